/*
 * Builds JSON request bodies from DynamicVO rows of the load order, charter, owner, vehicle,
 * driver and route, sends each through post, and returns the reply as a JsonObject or, through
 * getResultado, as a Gson-decoded map. post is the single network path and reads credentials and
 * environment from the configVO field, so every instance method that calls the service needs a
 * configuration with user and password filled. The settlement methods work on financial records
 * inside JapeSession transactions: baixar points the record at the configured bank account and
 * title type before running BaixaHelper, and estornar reverses a settlement and, when that fails,
 * queues an e-mail to users flagged PODEALTERARPEF before throwing. City and route lookups for
 * request bodies use the injected EntityFacade, while baixar fetches its own DWF facade.
 */
package br.com.meldaria.logistica.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanceiroVO;
import br.com.meldaria.modelcore.financeiro.helper.BaixaHelper;
import br.com.meldaria.modelcore.financeiro.helper.EstornoHelper;
import br.com.meldaria.modelcore.financeiro.util.DadosBaixa;
import br.com.meldaria.modelcore.financeiro.util.FinanceiroUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * Integrates freight charters with the PagBem JSON API: freight contracts (CIOT) and toll trips,
 * their cancellation and settlement, tag checks, routes and toll prices. Every request is a POST
 * of a JSON object authenticated with the user and password of the configuration row (global
 * TmsConfiguracao or the company's TmsConfigEmpresas); every reply is
 * {"sucesso": boolean, "mensagem": string, "resultado": {...}}, and a reply with sucesso false or
 * an HTTP status other than 2xx becomes an exception carrying the provider's mensagem.
 */
public class PagBemHelper {

    /**
     * post appends the endpoint path, such as /viagens/cancelar, to one of these two base URLs.
     */
    public static final String URL_PRODUCAO = "https://api.pagbem.com.br/v1";
    public static final String URL_HOMOLOGACAO = "https://api-homologacao.pagbem.com.br/v1";

    /**
     * Used for both the connect and the read timeout, in milliseconds, so each waits up to 30
     * seconds.
     */
    private static final int TIMEOUT_CONNECTION = 30000;

    /**
     * Read by post for USUARIOPB, SENHAPB and AMBIENTEPB; the static settlement methods take their
     * configuration as a parameter instead.
     */
    private DynamicVO configVO;

    /**
     * Serves the Cidade, Rota and SequenciaEntrega lookups that feed request bodies.
     */
    private EntityFacade dwfEntityFacade;

    public PagBemHelper(DynamicVO configVO, EntityFacade dwfEntityFacade) {
        this.configVO = configVO;
        this.dwfEntityFacade = dwfEntityFacade;
    }

    /**
     * Consulta as TAGs de pedágio do veículo. O retorno traz resultado.TAGs, cada uma com
     * isAptoPedagio e mensagem.
     */
    public JsonObject consultarTagSemPararVeiculo(String placa) throws Exception {
        JsonObject corpo = new JsonObject();
        corpo.addProperty("placa", placa);
        // post throws when the provider refuses, so a returned object never has sucesso false.
        return post("/tags/consultar", corpo);
    }

    /**
     * Emite o contrato de frete (CIOT) com as parcelas de adiantamento e saldo e, havendo valor de
     * pedágio, o vale pedágio da rota. Retorna o resultado com idViagem e CIOT.
     */
    public Map<String, Object> executarCarregamentoViagem(DynamicVO ordemCargaVO, DynamicVO afretamentoVO, DynamicVO proprietarioAnttVO, DynamicVO veiculoVO, DynamicVO motoristaVO) throws Exception {
        // The shared body is built first and the contract-only fields are added on top of it.
        JsonObject corpo = montarViagem(ordemCargaVO, afretamentoVO, proprietarioAnttVO, veiculoVO, motoristaVO);
        // getCodIbge turns the internal city code into its CODMUNFIS value and throws the given
        // message when the order has no city.
        corpo.addProperty("ibgeOrigem", getCodIbge(ordemCargaVO.asBigDecimal("CODCIDORIGEM"), "Não foi informado a cidade de origem na viagem."));
        corpo.addProperty("ibgeDestino", getCodIbge(ordemCargaVO.asBigDecimal("CODCIDDESTINO"), "Não foi informado a cidade de destino na viagem."));
        corpo.addProperty("pesoCarga", ordemCargaVO.asBigDecimalOrZero("PESOTOTAL"));
        // Money values are rounded to 2 decimals, while the cargo weight is sent as stored.
        corpo.addProperty("valorFrete", BigDecimalUtil.getRounded(afretamentoVO.asBigDecimalOrZero("VLRFRTACERT"), 2));
        corpo.addProperty("valorIRRF", BigDecimalUtil.getRounded(afretamentoVO.asBigDecimalOrZero("VLRIRRF"), 2));
        corpo.addProperty("valorINSS", BigDecimalUtil.getRounded(afretamentoVO.asBigDecimalOrZero("VLRINSS"), 2));
        corpo.addProperty("valorSestSenat", BigDecimalUtil.getRounded(afretamentoVO.asBigDecimalOrZero("VLRSESTSENAT"), 2));

        JsonArray parcelas = new JsonArray();
        // A parcel is sent only for a positive amount. Example: VLRADIANT 500 and VLRSALDOFRETE 0
        // give a single ADIANTAMENTO parcel; when both are zero the array goes out empty.
        if (afretamentoVO.asDouble("VLRADIANT") > 0) {
            parcelas.add(montarParcela(afretamentoVO, "ADIANTAMENTO", "VLRADIANT", "ADIANT"));
        }
        if (afretamentoVO.asDouble("VLRSALDOFRETE") > 0) {
            parcelas.add(montarParcela(afretamentoVO, "SALDO", "VLRSALDOFRETE", "SALDO"));
        }
        corpo.add("parcelas", parcelas);

        // getResultado yields null when the reply has no resultado object, so callers must allow
        // for it.
        return getResultado(post("/viagens/carregamento", corpo));
    }

    /**
     * Compra o vale pedágio avulso da viagem. Retorna o resultado com idViagem.
     */
    public Map<String, Object> executarViagemPedagio(DynamicVO ordemCargaVO, DynamicVO afretamentoVO, DynamicVO proprietarioAnttVO, DynamicVO veiculoVO, DynamicVO motoristaVO) throws Exception {
        JsonObject corpo = montarViagem(ordemCargaVO, afretamentoVO, proprietarioAnttVO, veiculoVO, motoristaVO);
        // Same body as the contract, without cities, values or parcels; the pedagio block is
        // present only when VLRPEDAGIO is positive.
        return getResultado(post("/viagens/pedagio", corpo));
    }

    /**
     * Envia os dados complementares do motorista (documentos, nascimento, filiação e contato),
     * exigidos pela PagBem antes da compra do vale pedágio.
     */
    public void addComplCadastroMotorista(DynamicVO motoristaVO) throws Exception {
        // Fails before building the body when the driver has no CPF.
        if (StringUtils.isEmpty(motoristaVO.asString("CGC_CPF"))) {
            throw new Exception(String.format("Motorista %s não possui CPF informado.", motoristaVO.asBigDecimal("CODPARC")));
        }
        JsonObject corpo = new JsonObject();
        corpo.addProperty("cpf", motoristaVO.asString("CGC_CPF"));
        corpo.addProperty("nome", motoristaVO.asString("NOMEPARC"));
        corpo.addProperty("rg", motoristaVO.asString("IDENTINSCESTAD"));
        corpo.addProperty("orgaoEmissorRg", motoristaVO.asString("EMISSORRG"));
        Timestamp dtNasc = motoristaVO.asTimestamp("DTNASC");
        // %tF formats the date as yyyy-MM-dd; a missing birth date is sent as JSON null.
        corpo.addProperty("dataNascimento", dtNasc == null ? null : String.format("%tF", dtNasc));
        corpo.addProperty("sexo", motoristaVO.asString("SEXO"));
        corpo.addProperty("email", motoristaVO.asString("EMAIL"));
        // Phones keep only digits, e.g. "(11) 9876-5432" becomes "1198765432"; null becomes empty
        // first so replaceAll is never called on null. The mobile number is taken from the FAX
        // column.
        corpo.addProperty("telefone", StringUtils.getNullAsEmpty(motoristaVO.asString("TELEFONE")).replaceAll("[^\\d]", ""));
        corpo.addProperty("celular", StringUtils.getNullAsEmpty(motoristaVO.asString("FAX")).replaceAll("[^\\d]", ""));
        // CNH and parents' names come from the related ComplementoParc record and are left out of
        // the body when it is absent.
        DynamicVO complementoVO = motoristaVO.asDymamicVO("ComplementoParc");
        if (complementoVO != null) {
            corpo.addProperty("cnh", complementoVO.asString("NROCNH"));
            corpo.addProperty("categoriaCnh", complementoVO.asString("CATEGORIACNH"));
            corpo.addProperty("nomeMae", complementoVO.asString("MAE"));
            corpo.addProperty("nomePai", complementoVO.asString("PAI"));
        }
        // The reply is discarded; only a failure, raised inside post, reaches the caller.
        post("/motoristas/complemento", corpo);
    }

    /**
     * Cancela a viagem (contrato ou vale pedágio) na PagBem. Retorna o resultado do cancelamento.
     */
    public Map<String, Object> cancelarViagem(String idViagem, String motivo, String observacao) throws Exception {
        JsonObject corpo = new JsonObject();
        // getIdViagem trims and parses the text id, so " 123 " is sent as the number 123.
        corpo.addProperty("idViagem", getIdViagem(idViagem));
        corpo.addProperty("motivo", motivo);
        corpo.addProperty("observacao", observacao);
        return getResultado(post("/viagens/cancelar", corpo));
    }

    /**
     * Pesquisa as rotas da PagBem entre as cidades de origem e destino da rota. O retorno traz
     * resultado.rotas, cada uma com idRota, nomeRota, distanciaKM, origem.descricao e
     * destino.descricao.
     */
    public JsonObject pesquisarRoteirosPagBem(DynamicVO rotaVO) throws Exception {
        JsonObject corpo = new JsonObject();
        corpo.addProperty("ibgeOrigem", getCodIbge(rotaVO.asBigDecimal("CODCIDORIG"), "Cidade Origem não configurada na rota."));
        corpo.addProperty("ibgeDestino", getCodIbge(rotaVO.asBigDecimal("CODCIDDEST"), "Cidade Destino não configurada na rota."));
        return post("/roteiros/pesquisar", corpo);
    }

    /**
     * Cria a rota na PagBem com origem, paradas (sequências de entrega) e destino. Retorna o
     * resultado com idRota.
     */
    public Map<String, Object> criarRoteiroPagBem(DynamicVO rotaVO) throws Exception {
        JsonObject corpo = new JsonObject();
        corpo.addProperty("nomeRota", rotaVO.asString("DESCRROTA"));
        corpo.addProperty("ibgeOrigem", getCodIbge(rotaVO.asBigDecimal("CODCIDORIG"), "Cidade Origem não configurada na rota."));
        corpo.addProperty("ibgeDestino", getCodIbge(rotaVO.asBigDecimal("CODCIDDEST"), "Cidade Destino não configurada na rota."));
        // True only for exactly "S"; null or any other value sends false.
        corpo.addProperty("idaVolta", "S".equals(rotaVO.asString("IDAEVOLTA")));

        // Stops are read in SEQUENCIA order, so the array keeps the delivery order.
        FinderWrapper finder = new FinderWrapper("SequenciaEntrega", "this.CODROTA = ?", new Object[] { rotaVO.asBigDecimal("CODROTA") });
        finder.setOrderBy("SEQUENCIA");
        Collection<DynamicVO> sequenciasRota = dwfEntityFacade.findByDynamicFinderAsVO(finder);
        JsonArray paradas = new JsonArray();
        for (DynamicVO sequenciaVO : sequenciasRota) {
            BigDecimal codIbge = sequenciaVO.asBigDecimal("Cidade.CODMUNFIS");
            // A stop whose city has no CODMUNFIS is skipped rather than rejected, unlike origin
            // and destination.
            if (codIbge != null) {
                paradas.add(codIbge);
            }
        }
        corpo.add("ibgeParadas", paradas);

        return getResultado(post("/roteiros/criar", corpo));
    }

    /**
     * Calcula o pedágio da rota PagBem para a quantidade de eixos. O retorno traz
     * resultado.pedagioTotal.
     */
    public JsonObject calcularPedagioPagBem(BigDecimal idRota, BigDecimal qtdEixos) throws Exception {
        JsonObject corpo = new JsonObject();
        // Both values are sent as given; a null one becomes JSON null.
        corpo.addProperty("idRota", idRota);
        corpo.addProperty("qtdEixos", qtdEixos);
        return post("/pedagio/calcular", corpo);
    }

    /**
     * Registra a entrega da documentação da viagem, liberando o pagamento do saldo com o desconto
     * informado. Retorna o resultado com idViagemEntregaDocumentacao.
     */
    public Map<String, Object> realizarQuitacao(String idViagem, BigDecimal pesoChegada, BigDecimal vlrDesconto, String observacao) throws Exception {
        JsonObject corpo = new JsonObject();
        corpo.addProperty("idViagem", getIdViagem(idViagem));
        corpo.addProperty("pesoChegada", pesoChegada);
        // A null discount is sent as 0, and any other value is rounded to 2 decimals.
        corpo.addProperty("valorDesconto", BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(vlrDesconto), 2));
        corpo.addProperty("observacao", observacao);
        return getResultado(post("/viagens/quitacao", corpo));
    }

    /**
     * Baixa o financeiro de adiantamento (ou pedágio) pago pela PagBem, com a conta bancária e o
     * tipo de título da PagBem e a TOP de baixa de adiantamento.
     */
    public void baixarAdiantamento(JapeSession.SessionHandle hnd, final BigDecimal nuFin, final BigDecimal usuarioLogado, final DynamicVO configVO) throws Exception {
        // Uses the configVO passed in, not the instance field, with the advance operation type
        // CODTIPOPERBADIANT.
        baixar(hnd, nuFin, configVO, usuarioLogado, configVO.asBigDecimal("CODTIPOPERBADIANT"), "Tipo Operação Baixa Adiantamento PEF");
    }

    /**
     * Baixa o financeiro de saldo pago pela PagBem, com a conta bancária e o tipo de título da
     * PagBem e a TOP de baixa de saldo.
     */
    public static void baixarSaldo(JapeSession.SessionHandle hnd, final BigDecimal nuFin, final DynamicVO configVO, final BigDecimal usuarioLogado) throws Exception {
        // Same path as the advance settlement, with the balance operation type CODTIPOPERSAL.
        baixar(hnd, nuFin, configVO, usuarioLogado, configVO.asBigDecimal("CODTIPOPERSAL"), "Tipo Operação Baixa Saldo PEF");
    }

    /**
     * Estorna a baixa do financeiro após o cancelamento na PagBem. Um financeiro sem DHBAIXA não é
     * alterado; em caso de falha os usuários que podem alterar PEF são avisados por e-mail.
     */
    public static void estornar(JapeSession.SessionHandle hnd, final EntityFacade dwfEntityFacade, final JdbcWrapper jdbc, final DynamicVO finVO, final BigDecimal usuarioLogado) throws Exception {
        // A record without a settlement date has nothing to reverse, so no transaction is opened.
        if (finVO.asTimestamp("DHBAIXA") == null) {
            return;
        }
        try {
            hnd.execWithTX(new JapeSession.TXBlock() {
                @Override
                public void doWithTx() throws Exception {
                    EstornoHelper helper = new EstornoHelper(dwfEntityFacade);
                    BigDecimal nuBco = finVO.asBigDecimal("NUBCO");
                    // The order matters: the helper is prepared from the bank movement, monthly
                    // taxes are removed, the records of that movement are reversed, and the
                    // collection that reversal returns is kept for ajustarEstorno at the end.
                    helper.preparaEstorno(nuBco, usuarioLogado);
                    FinanceiroUtils.removeImpostosMensais(nuBco);
                    Collection copyEstornos = FinanceiroUtils.estornoFinanceirosPorNubco(finVO.asBigDecimal("NURENEG"), nuBco);
                    // Recomposition runs only when the prepared helper reports one.
                    if (helper.isRecomposicao()) {
                        helper.efetuaRecomposicao(usuarioLogado);
                    }

                    // Uma renegociação que ficou com um único financeiro é desfeita nele.
                    BigDecimal nuReneg = BigDecimalUtil.getValue(finVO.asBigDecimal("NURENEG"), BigDecimalUtil.ZERO_VALUE);
                    if (nuReneg.intValue() != 0) {
                        // Rows under the number and under its negative are counted together.
                        // Example: NURENEG 15 counts rows with 15 or -15; a count of exactly 1
                        // clears NURENEG on that record, while 2 or more leave them linked.
                        PreparedStatement ps = jdbc.getPreparedStatement("SELECT COUNT(1) AS CONT FROM TGFFIN FIN WHERE FIN.NURENEG IN (?, ?)");
                        ps.setBigDecimal(1, nuReneg);
                        ps.setBigDecimal(2, nuReneg.negate());
                        ResultSet rs = ps.executeQuery();
                        if (rs.next() && rs.getInt(1) == 1) {
                            FinderWrapper finderFin = new FinderWrapper("Financeiro", null, "this.NURENEG IN (?, ?)", new Object[] { nuReneg, nuReneg.negate() });
                            Iterator iteFin = dwfEntityFacade.findByDynamicFinder(finderFin).iterator();
                            while (iteFin.hasNext()) {
                                PersistentLocalEntity entity = (PersistentLocalEntity) iteFin.next();
                                FinanceiroVO vo = (FinanceiroVO) ((DynamicVO) entity.getValueObject()).wrapInterface(FinanceiroVO.class);
                                // Writing the changed value object back through its entity is what
                                // stores the cleared NURENEG.
                                vo.setNURENEG(null);
                                entity.setValueObject((EntityVO) vo);
                            }
                        }
                    }

                    // Runs last, after any renegotiation change, with the reversal collection kept
                    // earlier.
                    FinanceiroUtils.ajustarEstorno(nuBco, dwfEntityFacade, copyEstornos);
                }
            });
        } catch (Exception e) {
            // Any failure inside the reversal transaction lands here; the message names company,
            // load order and NUFIN so the reversal can be done by hand.
            e.printStackTrace();
            final String mensagem = String.format("Foi feito o cancelamento da Empresa %s e Ordem de carga %s na Pagbem, porém não foi possível realizar o estorno do financeiro no sistema.\nO estorno precisará ser feito manualmente, número único financeiro %s.\nMensagem ao estornar: %s",
                    finVO.asBigDecimal("CODEMP"), finVO.asBigDecimal("ORDEMCARGA"), finVO.asBigDecimal("NUFIN"), e.getMessage());

            // O primeiro e-mail encontrado recebe a mensagem, os demais entram como cópia.
            hnd.execWithTX(new JapeSession.TXBlock() {
                @Override
                public void doWithTx() throws Exception {
                    // Set on the first pass and reused for every later recipient, so the queue row
                    // has to be created before any MSDDestFilaMensagem row.
                    BigDecimal codFila = null;
                    // Only users with PODEALTERARPEF 'S' and a non-empty EMAIL are notified; when
                    // none qualify no message is queued, but the exception below is still thrown.
                    Collection<PersistentLocalEntity> persistentUsuarios = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Usuario", "this.PODEALTERARPEF = 'S'"));
                    ArrayList<String> emails = new ArrayList<String>();
                    for (PersistentLocalEntity persistent : persistentUsuarios) {
                        DynamicVO usuarioVO = (DynamicVO) persistent.getValueObject();
                        String email = usuarioVO.asString("EMAIL");
                        if (StringUtils.getEmptyAsNull(email) != null) {
                            emails.add(email);
                        }
                    }
                    for (int i = 0; i < emails.size(); i++) {
                        String email = emails.get(i);
                        if (i == 0) {
                            DynamicVO emailFilaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("MSDFilaMensagem");
                            emailFilaVO.setProperty("ASSUNTO", "Falha ao estornar financeiro de afretamento");
                            // Encoding to ISO-8859-1 turns characters outside that charset into
                            // '?', and the text is stored as a char array.
                            emailFilaVO.setProperty("MENSAGEM", new String(mensagem.getBytes("ISO-8859-1"), "ISO-8859-1").toCharArray());
                            emailFilaVO.setProperty("EMAIL", email.trim());
                            emailFilaVO.setProperty("CODUSUREMET", usuarioLogado);
                            emailFilaVO.setProperty("TIPOENVIO", "E");
                            emailFilaVO.setProperty("CODCON", BigDecimal.ZERO);
                            emailFilaVO.setProperty("MAXTENTENVIO", BigDecimal.valueOf(3));
                            emailFilaVO.setProperty("STATUS", "Pendente");
                            // CODFILA is read back from the created entity's value object so the
                            // copy rows can point to it.
                            PersistentLocalEntity emailEntity = dwfEntityFacade.createEntity("MSDFilaMensagem", (EntityVO) emailFilaVO);
                            emailFilaVO = (DynamicVO) emailEntity.getValueObject();
                            codFila = emailFilaVO.asBigDecimal("CODFILA");
                        } else {
                            DynamicVO emailCCVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("MSDDestFilaMensagem");
                            emailCCVO.setProperty("CODFILA", codFila);
                            emailCCVO.setProperty("EMAIL", email.trim());
                            dwfEntityFacade.createEntity("MSDDestFilaMensagem", (EntityVO) emailCCVO);
                        }
                    }
                }
            });
            // Thrown after the e-mail transaction, so callers still see the reversal as failed.
            throw new Exception(mensagem);
        }
    }

    /**
     * Dados comuns ao contrato e ao vale pedágio: identificação da viagem, contratado (proprietário
     * ANTT), motorista, veículo e, havendo valor de pedágio, a rota PagBem e a forma de pagamento.
     */
    private JsonObject montarViagem(DynamicVO ordemCargaVO, DynamicVO afretamentoVO, DynamicVO proprietarioAnttVO, DynamicVO veiculoVO, DynamicVO motoristaVO) throws Exception {
        JsonObject corpo = new JsonObject();
        // Joins CODEMP, ORDEMCARGA and CODAFT with hyphens: company 1, load order 250 and charter
        // 3 give "1-250-3".
        corpo.addProperty("documento", String.format("%s-%s-%s", afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA"), afretamentoVO.asBigDecimal("CODAFT")));

        JsonObject contratado = new JsonObject();
        contratado.addProperty("cpfCnpj", proprietarioAnttVO.asString("CGC_CPF"));
        contratado.addProperty("nome", proprietarioAnttVO.asString("NOMEPARC"));
        contratado.addProperty("tipoPessoa", proprietarioAnttVO.asString("TIPPESSOA"));
        contratado.addProperty("rntrc", proprietarioAnttVO.asString("RNTRC"));
        corpo.add("contratado", contratado);

        JsonObject motorista = new JsonObject();
        motorista.addProperty("cpf", motoristaVO.asString("CGC_CPF"));
        motorista.addProperty("nome", motoristaVO.asString("NOMEPARC"));
        corpo.add("motorista", motorista);

        JsonObject veiculo = new JsonObject();
        // The plate is upper-cased; null becomes empty first.
        veiculo.addProperty("placa", StringUtils.getNullAsEmpty(veiculoVO.asString("PLACA")).toUpperCase());
        veiculo.addProperty("rntrc", veiculoVO.asString("ANTT"));
        veiculo.addProperty("qtdEixos", veiculoVO.asBigDecimalOrZero("NUMEIXOS"));
        corpo.add("veiculo", veiculo);

        // The route is found through the load order's CODROTA, and its CODROTAPAGBEM is sent as
        // idRota.
        if (afretamentoVO.asDouble("VLRPEDAGIO") > 0) {
            DynamicVO rotaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Rota", new Object[] { ordemCargaVO.asBigDecimalOrZero("CODROTA") });
            JsonObject pedagio = new JsonObject();
            pedagio.addProperty("idRota", rotaVO.asBigDecimalOrZero("CODROTAPAGBEM"));
            pedagio.addProperty("qtdEixos", veiculoVO.asBigDecimalOrZero("NUMEIXOS"));
            pedagio.addProperty("valor", BigDecimalUtil.getRounded(afretamentoVO.asBigDecimalOrZero("VLRPEDAGIO"), 2));
            pedagio.addProperty("idaVolta", "S".equals(afretamentoVO.asString("PEDAGIOIDAVOLTA")));
            // "T" paga pela TAG do veículo; qualquer outra forma, pelo cartão de pedágio.
            if ("T".equals(afretamentoVO.asString("FORMAPGTOPEDAGIO"))) {
                pedagio.addProperty("formaPagamento", "TAG");
            } else {
                pedagio.addProperty("formaPagamento", "CARTAO");
                pedagio.addProperty("cartao", afretamentoVO.asString("NROCARTAOPEDAGIO"));
            }
            corpo.add("pedagio", pedagio);
        }
        return corpo;
    }

    /**
     * Parcela do contrato: valor e forma de pagamento, cartão ("C") ou depósito ("D"), lidos das
     * colunas do afretamento com o sufixo ADIANT ou SALDO.
     */
    private JsonObject montarParcela(DynamicVO afretamentoVO, String tipo, String campoValor, String sufixo) throws Exception {
        JsonObject parcela = new JsonObject();
        parcela.addProperty("tipo", tipo);
        // asBigDecimal is enough here because the caller builds a parcel only after checking the
        // amount is positive.
        parcela.addProperty("valor", BigDecimalUtil.getRounded(afretamentoVO.asBigDecimal(campoValor), 2));
        // Column names come from the suffix: FORMAPGTOADIANT, NROCARTAOADIANT, CODBCOADIANT and so
        // on for the advance, the same with SALDO for the balance.
        String forma = afretamentoVO.asString("FORMAPGTO" + sufixo);
        if ("C".equals(forma)) {
            parcela.addProperty("formaPagamento", "CARTAO");
            parcela.addProperty("cartao", afretamentoVO.asString("NROCARTAO" + sufixo));
        } else if ("D".equals(forma)) {
            parcela.addProperty("formaPagamento", "DEPOSITO");
            parcela.addProperty("banco", afretamentoVO.asBigDecimal("CODBCO" + sufixo));
            parcela.addProperty("agencia", afretamentoVO.asString("AGENCIA" + sufixo));
            parcela.addProperty("conta", afretamentoVO.asString("CONTA" + sufixo));
            parcela.addProperty("tipoConta", afretamentoVO.asString("TIPOCONTA" + sufixo));
        } else {
            // Any other form, null included, aborts the whole contract; tipo is lower-cased in the
            // message, e.g. "adiantamento".
            throw new Exception(String.format("Afretamento possui %s e não foi informado a Forma de pagamento.", tipo.toLowerCase()));
        }
        return parcela;
    }

    /**
     * Rejects a null or zero city code with the caller's message, then loads the city and rejects
     * one whose CODMUNFIS is null or zero, naming the city. Example: a city with CODMUNFIS 1234567
     * returns 1234567.
     */
    private BigDecimal getCodIbge(BigDecimal codCid, String mensagem) throws Exception {
        if (BigDecimalUtil.getValueOrZero(codCid).intValue() == 0) {
            throw new Exception(mensagem);
        }
        DynamicVO cidadeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", codCid);
        if (BigDecimalUtil.getValueOrZero(cidadeVO.asBigDecimal("CODMUNFIS")).intValue() == 0) {
            throw new Exception(String.format("Código IBGE da Cidade %s não configurado.", cidadeVO.asString("NOMECID")));
        }
        return cidadeVO.asBigDecimal("CODMUNFIS");
    }

    /**
     * An empty id throws with its own message; non-numeric text fails in the BigDecimal
     * constructor with NumberFormatException.
     */
    private static BigDecimal getIdViagem(String idViagem) throws Exception {
        if (StringUtils.isEmpty(idViagem)) {
            throw new Exception("Não foi informado o nro da viagem da Pagbem.");
        }
        return new BigDecimal(idViagem.trim());
    }

    /**
     * O objeto resultado da resposta como mapa (números como Double), ou null quando a PagBem não
     * devolveu resultado.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> getResultado(JsonObject rootObj) {
        // A missing resultado, a JSON null, an array or a primitive all give null.
        JsonElement resultado = rootObj.get("resultado");
        if (resultado == null || !resultado.isJsonObject()) {
            return null;
        }
        return new Gson().fromJson(resultado, Map.class);
    }

    /**
     * Envia o JSON por POST ao serviço e devolve a resposta; um corpo vazio volta como objeto
     * vazio. O ambiente "P" usa a URL de produção, qualquer outro a de homologação.
     */
    private JsonObject post(String servico, JsonObject corpo) throws Exception {
        // Credentials are checked before any connection is opened.
        if (StringUtils.isEmpty(configVO.asString("USUARIOPB")) || StringUtils.isEmpty(configVO.asString("SENHAPB"))) {
            throw new Exception("Usuário e senha da Pagbem não configurados. Verifique a tela de TMS->Cadastro->Configuração TMS.");
        }
        // Example: AMBIENTEPB "P" with "/viagens/cancelar" targets the production base plus that
        // path; null or any other value targets the homologation base.
        String strUrl = ("P".equals(configVO.asString("AMBIENTEPB")) ? URL_PRODUCAO : URL_HOMOLOGACAO) + servico;
        // HTTP Basic credentials: user and password joined by a colon, encoded as UTF-8, then
        // Base64.
        String credenciais = Base64.getEncoder().encodeToString((configVO.asString("USUARIOPB") + ":" + configVO.asString("SENHAPB")).getBytes("UTF-8"));
        byte[] body = corpo.toString().getBytes("UTF-8");

        int statusHttp;
        String strResponse;
        HttpsURLConnection conn = null;
        try {
            conn = (HttpsURLConnection) new URL(strUrl).openConnection();
            // Output must be enabled before getOutputStream can send the body.
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            conn.setConnectTimeout(TIMEOUT_CONNECTION);
            conn.setReadTimeout(TIMEOUT_CONNECTION);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Authorization", "Basic " + credenciais);
            OutputStream os = conn.getOutputStream();
            try {
                os.write(body);
            } finally {
                os.close();
            }
            statusHttp = conn.getResponseCode();
            // HttpURLConnection throws from getInputStream on status 400 and above, so those
            // replies are read from the error stream; when that is null the response stays empty.
            InputStream is = statusHttp >= 400 ? conn.getErrorStream() : conn.getInputStream();
            ByteArrayOutputStream resposta = new ByteArrayOutputStream();
            if (is != null) {
                try {
                    // Copies the stream in 4 KB chunks until read returns -1, then decodes the
                    // bytes as UTF-8.
                    byte[] buffer = new byte[4096];
                    int lidos;
                    while ((lidos = is.read(buffer)) != -1) {
                        resposta.write(buffer, 0, lidos);
                    }
                } finally {
                    is.close();
                }
            }
            strResponse = new String(resposta.toByteArray(), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("Erro ao processar requisição Post: " + strUrl + " - " + e.getMessage());
        } finally {
            // disconnect runs in every case, including after an exception.
            if (conn != null) {
                conn.disconnect();
            }
        }

        // An empty body, or JSON that is not an object, leaves rootObj empty, which passes the
        // check below when the status is 2xx.
        JsonObject rootObj = new JsonObject();
        if (StringUtils.isNotEmpty(strResponse.trim())) {
            JsonElement rootElem = new JsonParser().parse(strResponse);
            if (rootElem.isJsonObject()) {
                rootObj = rootElem.getAsJsonObject();
            }
        }

        // A missing or JSON null sucesso counts as true; only an explicit false fails. Example:
        // status 200 with sucesso false and mensagem "Placa inválida" throws with that text;
        // status 500 with an empty body throws "retorno inválido 500" with the URL.
        boolean sucesso = !rootObj.has("sucesso") || rootObj.get("sucesso").isJsonNull() || rootObj.get("sucesso").getAsBoolean();
        if (statusHttp < 200 || statusHttp >= 300 || !sucesso) {
            String mensagem = JsonUtils.getString(rootObj, "mensagem");
            throw new Exception("Mensagem retornada pela Pagbem: " + (StringUtils.isEmpty(mensagem) ? String.format("retorno inválido %d (%s)", statusHttp, strUrl) : mensagem));
        }
        return rootObj;
    }

    /**
     * Baixa o financeiro com a conta bancária e o tipo de título da PagBem e a TOP informada. As
     * configurações são conferidas antes de abrir a transação.
     */
    private static void baixar(JapeSession.SessionHandle hnd, final BigDecimal nuFin, final DynamicVO configVO, final BigDecimal usuarioLogado, final BigDecimal codTipOper, String descrTipOper) throws Exception {
        // All three settings are checked before the transaction opens, so a missing one fails
        // without touching the record.
        if (configVO.asBigDecimal("CODCTABCOINTPB") == null) {
            throw new Exception("Não foi configurada a conta bancária que será utilizada nos financeiros da Pagbem. Verifique a tela de TMS->Cadastro->Configuração TMS.");
        }
        if (configVO.asBigDecimal("CODTIPTITPB") == null) {
            throw new Exception("Não foi configurado o tipo de título que será utilizado nos financeiros da Pagbem. Verifique a tela de TMS->Cadastro->Configuração TMS.");
        }
        if (codTipOper == null) {
            throw new Exception(String.format("Não foi configurado o '%s' que será utilizado nos financeiros da Pagbem. Verifique a tela de TMS->Cadastro->Configuração TMS.", descrTipOper));
        }

        hnd.execWithTX(new JapeSession.TXBlock() {
            @Override
            public void doWithTx() throws Exception {
                try {
                    Timestamp dtBaixa = TimeUtils.getNow();
                    // The flag is reset to FALSE in finally, so it is not left set in the session
                    // after a failed settlement.
                    JapeSession.putProperty("ignorar.validacao.financeiro.pef", Boolean.TRUE);

                    // The method is static and receives no facade, so it fetches the DWF one.
                    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                    DynamicVO ctaBancariaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[] { configVO.asBigDecimal("CODCTABCOINTPB") });

                    PersistentLocalEntity persistent = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", nuFin);
                    DynamicVO finVO = (DynamicVO) persistent.getValueObject();
                    // Title type, internal account and that account's bank are written to the
                    // record before the settlement data is built for the same nuFin; the account
                    // and operation type are then set on that data explicitly as well.
                    finVO.setProperty("CODTIPTIT", configVO.asBigDecimal("CODTIPTITPB"));
                    finVO.setProperty("CODCTABCOINT", ctaBancariaVO.asBigDecimal("CODCTABCOINT"));
                    finVO.setProperty("CODBCO", ctaBancariaVO.asBigDecimal("CODBCO"));
                    persistent.setValueObject((EntityVO) finVO);

                    BaixaHelper helper = new BaixaHelper(nuFin, usuarioLogado);
                    DadosBaixa dadosBaixa = helper.montaDadosBaixa(dtBaixa, false, false);
                    dadosBaixa.getDadosBancarios().setCodConta(ctaBancariaVO.asBigDecimal("CODCTABCOINT"));
                    DadosBaixa.DadosAdicionais dadosAdicionais = dadosBaixa.getDadosAdicionais();
                    dadosAdicionais.setCodTipoOperacao(codTipOper);
                    helper.baixar(dadosBaixa);

                    // A settlement that left limit releases pending is rejected by throwing inside
                    // the transaction block.
                    if (helper.hasLiberacoesPendentes()) {
                        throw new Exception("Não foi possível realizar a baixa do financeiro, pois foi solicitado liberação de limites.");
                    }
                } finally {
                    JapeSession.putProperty("ignorar.validacao.financeiro.pef", Boolean.FALSE);
                }
            }
        });
    }
}
