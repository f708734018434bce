package br.com.meldaria.logistica.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.financeiro.helper.BaixaHelper;
import br.com.meldaria.modelcore.financeiro.util.DadosBaixa;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.URL;
import java.security.SecureRandom;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Collection;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.jdom.Document;
import org.jdom.Element;

public class TargetHelper {

    public static String URL_HOMOLOGACAO = "https://dev.servico-frete.example/frete/TMS/FreteService.svc";
    public static String URL_PRODUCAO = "https://www.servico-frete.example/frete/TMS/FreteService.svc";

    public static String TIPO_CARTAO_TARGET = "1";
    private static boolean mostrarInfoLog = true;
    /**
     * SimpleDateFormat is not thread-safe; this shared static instance assumes calls to format do
     * not run concurrently.
     */
    private static final SimpleDateFormat yyyyMMdd = new SimpleDateFormat("yyyy-MM-dd");

    private EntityFacade dwfEntityFacade;
    private DynamicVO configVO;

    public String comprarPedagioAvulso(DynamicVO ordemCargaVO, DynamicVO afretamentoVO, String tipoPagamento, BigDecimal codUsuOperador, BigDecimal idPagamento) throws Exception {
        DynamicVO rotaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Rota", ordemCargaVO.asBigDecimal("CODROTA"));
        DynamicVO veiculoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", ordemCargaVO.asBigDecimal("CODVEICULO"));
        DynamicVO parceiroAnttVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", ordemCargaVO.asBigDecimal("CODPARCPROPANTT"));
        DynamicVO parceiroMotoristaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", ordemCargaVO.asBigDecimal("CODPARCMOTORISTA"));
        BigDecimal codVeiculo = ordemCargaVO.asBigDecimal("CODVEICULO");
        Collection<DynamicVO> composicoes = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsComposicao", "this.CODVEICULO = ?", new Object[] { codVeiculo }));
        // Only the first composition registered for the vehicle is used for the toll category; if
        // the vehicle has none, next() throws NoSuchElementException before any request is built.
        DynamicVO composicaoVO = composicoes.iterator().next();

        StringBuilder xmlBody = new StringBuilder();
        xmlBody.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:tms=\"http://tmsfrete.v2.targetmp.com.br\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">");
        xmlBody.append("   <soapenv:Header/>");
        xmlBody.append("   <soapenv:Body>");
        xmlBody.append("      <tms:ComprarPedagioAvulso>");
        xmlBody.append("         <tms:auth>");
        // Values are appended without XML escaping, so a credential or name containing '<' or '&'
        // would produce an invalid envelope.
        xmlBody.append("            <tms:Usuario>").append(configVO.asString("USUARIOTARGET")).append("</tms:Usuario>");
        xmlBody.append("            <tms:Senha>").append(configVO.asString("SENHATARGET")).append("</tms:Senha>");
        xmlBody.append("            <tms:Token i:nil=\"true\"/>");
        xmlBody.append("         </tms:auth>");
        xmlBody.append("         <tms:compraRequest>");
        xmlBody.append("            <tms:IdModoCompraValePedagio>").append(tipoPagamento).append("</tms:IdModoCompraValePedagio>");
        xmlBody.append("            <tms:IdRotaModelo>").append(rotaVO.asBigDecimal("CODROTATARGET")).append("</tms:IdRotaModelo>");
        xmlBody.append("            <tms:CodigoCategoriaVeiculo>").append(composicaoVO.asString("CODCATEGTARGET")).append("</tms:CodigoCategoriaVeiculo>");
        xmlBody.append("            <tms:MunicipioOrigemCodigoIBGE i:nil=\"true\"/>");
        xmlBody.append("            <tms:MunicipioDestinoCodigoIBGE i:nil=\"true\"/>");
        xmlBody.append("            <tms:Placa>").append(StringUtils.getNullAsEmpty(veiculoVO.asString("PLACA")).trim()).append("</tms:Placa>");
        // The card number is sent only for card payment mode (TIPO_CARTAO_TARGET); every other
        // mode sends an explicit nil so the element is still present.
        if (TIPO_CARTAO_TARGET.equals(tipoPagamento)) {
            xmlBody.append("            <tms:NumeroCartao>").append(afretamentoVO.asString("NROCARTAOPEDAGIO")).append("</tms:NumeroCartao>");
        } else {
            xmlBody.append("            <tms:NumeroCartao i:nil=\"true\"/>");
        }
        xmlBody.append("            <tms:MotoristaNome>").append(parceiroMotoristaVO.asString("NOMEPARC")).append("</tms:MotoristaNome>");
        xmlBody.append("            <tms:MotoristaCPF>").append(parceiroMotoristaVO.asString("CGC_CPF")).append("</tms:MotoristaCPF>");
        // The driver's own RNTRC is preferred; when it is empty the RNTRC of the ANTT owner
        // partner is sent instead.
        xmlBody.append("            <tms:MotoristaRNTRC>").append(StringUtils.isEmpty(parceiroMotoristaVO.asString("RNTRC")) ? parceiroAnttVO.asString("RNTRC") : parceiroMotoristaVO.asString("RNTRC")).append("</tms:MotoristaRNTRC>");
        xmlBody.append("            <tms:IdIntegrador>").append(idPagamento).append("</tms:IdIntegrador>");
        xmlBody.append("            <tms:CodigoCentroDeCusto i:nil=\"true\"/>");
        // Picks the CT-e documents of this load order and company that are either authorized or
        // sent (STATUSCTE A or S) or whose operation type is configured as 'ROT'; ordered by
        // NUMNOTA so the lowest document number is sent as the shipment document.
        FinderWrapper finder = new FinderWrapper("CabecalhoNota", "EXISTS(SELECT 1 FROM VMSCTE CTE WHERE CTE.NUNOTA = this.NUNOTA AND CTE.CODEMP = ? AND CTE.ORDEMCARGA = ? AND (this.STATUSCTE IN ('A', 'S') OR EXISTS(SELECT 1 FROM TMSCONFTOP CONF WHERE CONF.TIPO = 'ROT' AND CONF.CODTIPOPER = this.CODTIPOPER)))", new Object[] { ordemCargaVO.asBigDecimal("CODEMP"), ordemCargaVO.asBigDecimal("ORDEMCARGA") });
        finder.setOrderBy("this.NUMNOTA");
        Collection<DynamicVO> ctes = dwfEntityFacade.findByDynamicFinderAsVO(finder);
        if (ctes.size() > 0) {
            DynamicVO cteVO = ctes.iterator().next();
            xmlBody.append("            <tms:NumeroDocumentoEmbarque>").append(cteVO.asBigDecimal("NUMNOTA")).append("</tms:NumeroDocumentoEmbarque>");
        } else {
            xmlBody.append("            <tms:NumeroDocumentoEmbarque i:nil=\"true\"/>");
        }
        xmlBody.append("            <tms:ItemFinanceiro i:nil=\"true\"/>");
        xmlBody.append("            <tms:InicioVigencia>").append(yyyyMMdd.format(TimeUtils.getNow())).append("</tms:InicioVigencia>");
        // Validity ends 15 days after today; the field code 5 passed to TimeUtils.add is taken
        // here as the day unit, matching the yyyy-MM-dd output. Start is today, so a purchase on
        // 2024-03-01 would run to 2024-03-16.
        xmlBody.append("            <tms:FimVigencia>").append(yyyyMMdd.format(new Timestamp(TimeUtils.add(TimeUtils.getToday(), 15, 5)))).append("</tms:FimVigencia>");
        xmlBody.append("            <tms:ValorPrevioCalculado>").append(afretamentoVO.asBigDecimalOrZero("VLRPEDAGIO")).append("</tms:ValorPrevioCalculado>");
        xmlBody.append("            <tms:CompraSimples>true</tms:CompraSimples>");
        if (StringUtils.isNotEmpty(afretamentoVO.asString("NUCIOT"))) {
            xmlBody.append("            <tms:IdOperacaoTransporte>").append(afretamentoVO.asString("NUCIOT")).append("</tms:IdOperacaoTransporte>");
        } else {
            xmlBody.append("            <tms:IdOperacaoTransporte i:nil=\"true\"/>");
        }
        DynamicVO usuarioVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", codUsuOperador);
        xmlBody.append("            <tms:DadosComplementares>");
        // The full name NOMEUSUCPLT is preferred; NOMEUSU is the fallback and is also always sent
        // as the login below, so a user with a null NOMEUSU throws here.
        xmlBody.append("               <tms:NomeUsuarioOperador>").append(StringUtils.isEmpty(usuarioVO.asString("NOMEUSUCPLT")) ? usuarioVO.asString("NOMEUSU").trim() : usuarioVO.asString("NOMEUSUCPLT").trim()).append("</tms:NomeUsuarioOperador>");
        if (StringUtils.isNotEmpty(usuarioVO.asString("CPF"))) {
            xmlBody.append("               <tms:CpfUsuarioOperador>").append(usuarioVO.asString("CPF")).append("</tms:CpfUsuarioOperador>");
        } else {
            xmlBody.append("               <tms:CpfUsuarioOperador i:nil=\"true\"/>");
        }
        xmlBody.append("               <tms:NomeFilialOperador i:nil=\"true\"/>");
        xmlBody.append("               <tms:CnpjFilialOperador i:nil=\"true\"/>");
        xmlBody.append("               <tms:LoginUsuarioOperador>").append(usuarioVO.asString("NOMEUSU").trim()).append("</tms:LoginUsuarioOperador>");
        xmlBody.append("            </tms:DadosComplementares>");
        xmlBody.append("            <tms:CargaDiferencial i:nil=\"true\"/>");
        xmlBody.append("         </tms:compraRequest>");
        xmlBody.append("      </tms:ComprarPedagioAvulso>");
        xmlBody.append("   </soapenv:Body>");
        xmlBody.append("</soapenv:Envelope>");

        // AMBIENTETARGET equal to "P" selects the production endpoint; any other value, including
        // null, falls back to the homologation endpoint.
        String responseSoap = post(("P".equals(configVO.asString("AMBIENTETARGET")) ? URL_PRODUCAO : URL_HOMOLOGACAO), "ComprarPedagioAvulso", xmlBody.toString());
        Document docResponse = null;
        try {
            docResponse = XMLUtils.buildDocumentFromString(responseSoap);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Erro no retorno do servi\u00e7o. N\u00e3o foi retornado um xml v\u00e1lido.", e);
        }

        Element rootResponse = docResponse.getRootElement();
        // A non-empty MensagemErro inside the result means the service rejected the purchase even
        // though HTTP returned 200, so it is turned into an exception and the raw response is
        // never returned in that case.
        String msgErro = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//ComprarPedagioAvulsoResponse//ComprarPedagioAvulsoResult//Erro//MensagemErro");
        if (StringUtils.isNotEmpty(msgErro)) {
            throw new Exception(new String(msgErro.getBytes("UTF-8"), "UTF-8"));
        }
        return responseSoap;
    }

    public String post(String strUrl, String soapAction, String xmlBody) throws Exception {
        return post(strUrl, soapAction, xmlBody, "http://tmsfrete.v2.targetmp.com.br/FreteTMSService/");
    }

    public String post(String strUrl, String soapAction, String xmlBody, String urlSoapAction) throws Exception {
        HttpsURLConnection conn = null;
        BufferedReader reader = null;
        DataOutputStream dos = null;
        String strResponse = null;
        // Installs a TLS 1.2 socket factory as the JVM-wide default for every HttpsURLConnection,
        // not just this one, before the connection is opened.
        setSSLHttps();
        try {
            if (StringUtils.isEmpty(strUrl)) {
                throw new Exception("URL de acesso deve ser configurada.");
            }

            if (mostrarInfoLog) {
                // the password is masked in the log
                System.out.println(String.format("Post Request: (%s) - %s, conte\u00fado: %s", strUrl, soapAction,
                        xmlBody.replaceAll("<tms:Senha>.*?</tms:Senha>", "<tms:Senha>***</tms:Senha>")));
            }
            URL url = new URL(strUrl);
            conn = (HttpsURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            conn.setConnectTimeout(30000);
            conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            // Content-Length is the UTF-8 byte count, not the char count, so accented names are
            // measured correctly; the body below is written with the same encoding.
            conn.setRequestProperty("Content-Length", String.valueOf(xmlBody.getBytes("UTF-8").length));
            conn.setRequestProperty("SOAPAction", urlSoapAction + soapAction);
            conn.connect();
            dos = new DataOutputStream(conn.getOutputStream());
            dos.write(xmlBody.getBytes("UTF-8"));
            dos.flush();
            int statusHttp = conn.getResponseCode();
            // Any status other than 200 aborts, including SOAP faults returned as 500, and the
            // response body is not read in that case.
            if (statusHttp != HttpsURLConnection.HTTP_OK) {
                throw new Exception(String.format("Erro ao processar URL Post (%s) retorno inv\u00e1lido %d. Resposta: %s", strUrl, statusHttp, conn.getResponseMessage()));
            }
            // The response is decoded with the platform default charset and the line breaks are
            // dropped by readLine, so the returned string is the body joined on one line.
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuffer body = new StringBuffer();
            String input;
            while ((input = reader.readLine()) != null) {
                body.append(input);
            }
            strResponse = body.toString();

            if (mostrarInfoLog) {
                System.out.println(String.format("Post Response: (%s) - %s, resposta: %s", strUrl, soapAction, strResponse));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The original exception is reduced to its message; the cause and stack trace are only
            // printed to the console.
            throw new Exception("Erro ao processar requisi\u00e7\u00e3o Post: " + strUrl + " - " + e.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (dos != null) {
                try {
                    dos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return strResponse;
    }

    public static void baixarFinanceiroPedagio(JapeSession.SessionHandle hnd, final BigDecimal nuFin, final BigDecimal usuarioLogado, final DynamicVO configVO) throws Exception {
        // Everything below runs in one transaction, so a failure at any step, including pending
        // limit approvals at the end, rolls back the changed title and the write-off together.
        hnd.execWithTX(new JapeSession.TXBlock() {
            public void doWithTx() throws Exception {
                try {
                    Timestamp dtBaixa = TimeUtils.getNow();
                    // The flag disables a financial validation only for this write-off; the
                    // finally block always resets it to FALSE so later operations in the same
                    // session are validated again.
                    JapeSession.putProperty("ignorar.validacao.financeiro.pef", Boolean.TRUE);
                    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                    // Verificações dos campos de configurações
                    if (configVO.asBigDecimal("CODCTABCOINTPEDTAR") == null) {
                        throw new Exception("Conta banc\u00e1ria para pagamento de ped\u00e1gio n\u00e3o configurada na tela Configura\u00e7\u00e3o TMS, aba Target");
                    }
                    if (configVO.asBigDecimal("CODTIPOPERBAIPEDTAR") == null) {
                        throw new Exception("TOP de Baixa para pagamento de ped\u00e1gio n\u00e3o configurada na tela Configura\u00e7\u00e3o TMS, aba Target");
                    }
                    if (configVO.asBigDecimal("CODTIPTITPEDTAR") == null) {
                        throw new Exception("Tipo de T\u00edtulo para pagamento de ped\u00e1gio n\u00e3o configurada na tela Configura\u00e7\u00e3o TMS, aba Target");
                    }
                    // The bank account is loaded to copy both its account code and its bank code
                    // onto the title, keeping the two consistent.
                    DynamicVO ctaBancariaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[] { configVO
                            .asBigDecimal("CODCTABCOINTPEDTAR") });
                    PersistentLocalEntity persistent = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", nuFin);
                    DynamicVO finVO = (DynamicVO) persistent.getValueObject();
                    finVO.setProperty("CODTIPTIT", configVO.asBigDecimal("CODTIPTITPEDTAR"));
                    finVO.setProperty("CODCTABCOINT", ctaBancariaVO.asBigDecimal("CODCTABCOINT"));
                    finVO.setProperty("CODBCO", ctaBancariaVO.asBigDecimal("CODBCO"));
                    // The title's type, account and bank are saved before BaixaHelper is created
                    // so that montaDadosBaixa reads the updated values.
                    persistent.setValueObject((EntityVO) finVO);
                    BaixaHelper helper = new BaixaHelper(nuFin, usuarioLogado);
                    DadosBaixa dadosBaixa = helper.montaDadosBaixa(dtBaixa, false, false);
                    DadosBaixa.DadosAdicionais dadosAdicionais = dadosBaixa.getDadosAdicionais();
                    dadosAdicionais.setCodTipoOperacao(configVO.asBigDecimal("CODTIPOPERBAIPEDTAR"));
                    // This check always passes, since a null account was already rejected above.
                    if (configVO.asBigDecimal("CODCTABCOINTPEDTAR") != null) {
                        dadosBaixa.getDadosBancarios().setCodConta(configVO.asBigDecimal("CODCTABCOINTPEDTAR"));
                    }
                    helper.baixar(dadosBaixa);
                    // Limit approvals requested during the write-off are treated as failure, and
                    // the exception rolls back the transaction.
                    if (helper.hasLiberacoesPendentes()) {
                        throw new Exception("N\u00e3o foi poss\u00edvel realizar a baixa do financeiro, pois foi solicitado libera\u00e7\u00e3o de limites.");
                    }
                } finally {
                    JapeSession.putProperty("ignorar.validacao.financeiro.pef", Boolean.FALSE);
                }
            }
        });
    }

    private void setSSLHttps() {
        try {
            // TLS 1.2 with the platform's default certificate validation
            SSLContext sc = SSLContext.getInstance("TLSv1.2");
            // Null key and trust managers make init use the platform defaults.
            sc.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
        }
    }

    private static String getNomeCidade(BigDecimal codCid) throws Exception {
        if (codCid != null) {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            // A code with no matching city would make cidade null here and throw on asString.
            DynamicVO cidade = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Cidade", codCid);
            return StringUtils.getNullAsEmpty(cidade.asString("NOMECID"));
        }
        return "";
    }

    private static String getNomePais(BigDecimal codPais) throws Exception {
        if (codPais != null) {
            // A code of zero is treated as Brazil without a lookup; a null code returns an empty
            // string.
            if (BigDecimalUtil.getValueOrZero(codPais).intValue() == 0) {
                return "BRASIL";
            }
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            DynamicVO pais = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Pais", codPais);
            return StringUtils.getNullAsEmpty(pais.asString("DESCRICAO"));
        }
        return "";
    }
}
