package br.com.meldaria.logistica.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.logistica.helper.IPamcardConstantes;
import br.com.meldaria.logistica.helper.TargetHelper;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.ExceptionNavigator;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import org.jdom.Document;
import org.jdom.Element;

public class IntegracaoService {

    // Buys a toll voucher through Target for a freight booking, checking the booking, route and vehicle data first.
    public void comprarPedagioCartaoTarget() throws Exception {
        ServiceContext sctx = ServiceContext.getCurrent();
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            BigDecimal codEmp = null;
            BigDecimal ordemCarga = null;
            BigDecimal codAft = null;
            Element contentPedagio = sctx.getRequestBody();
            Element paramsPedagio = XMLUtils.getRequiredChild(contentPedagio, "params");
            codEmp = XMLUtils.getAttributeAsBigDecimal(paramsPedagio, "codEmp");
            ordemCarga = XMLUtils.getAttributeAsBigDecimal(paramsPedagio, "ordemCarga");
            codAft = XMLUtils.getAttributeAsBigDecimal(paramsPedagio, "codAft");
            BigDecimal usuarioLogado = ((AuthenticationInfo)sctx.getAutentication()).getUserID();

            DynamicVO ordemCargaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemCarga",
                    new Object[]{codEmp, ordemCarga});


            PersistentLocalEntity persistentAfretamento = dwfEntityFacade.findEntityByPrimaryKey("TmsAfretamento",
                    new Object[]{codEmp, ordemCarga, codAft});

            DynamicVO afretamentoVO = (DynamicVO) persistentAfretamento.getValueObject();

            if (!"CONFIRMADO".equals(afretamentoVO.asString("STATUS"))) {
                throw new Exception("O afretamento deve estar confirmado.");
            }

            if (StringUtils.isEmpty(afretamentoVO.asString("FORMAPGTOPEDAGIO"))) {
                throw new Exception("Informe o tipo do pagamento (Target ou Sem Parar).");
            }
            // Only the Target card ("TG") needs a card number; any other non-empty payment form is
            // treated as the Sem Parar tag below.
            if ("TG".equals(afretamentoVO.asString("FORMAPGTOPEDAGIO")) && StringUtils.isEmpty(afretamentoVO.asString("NROCARTAOPEDAGIO"))) {
                throw new Exception("Não é possível comprar pedágio, pois o número do cartão não foi informado.");
            }

            String tipoPagamento;
            tipoPagamento = "TG".equals(afretamentoVO.asString("FORMAPGTOPEDAGIO")) ? TargetHelper.TIPO_CARTAO_TARGET : TargetHelper.TIPO_CARTAO_TAG_SEMPRAR;

            // A receipt number or a linked payment code means a voucher was already bought; both
            // checks stop duplicate purchases.
            if (StringUtils.isNotEmpty(afretamentoVO.asString("NRORECIBOPEDAG"))) {
                throw new Exception("Não é possível comprar pedágio, pois este afretamento já possui nro de recibo de pedágio.");
            }

            if (afretamentoVO.asBigDecimal("CODPGTOPED") != null) {
                throw new Exception("Não é possível comprar pedágio, pois este afretamento já possui emissão de vale pedágio.");
            }

            if (ordemCargaVO.asBigDecimal("CODROTA") == null) {
                throw new Exception("Preencha a Rota na Viagem para realizar a consulta.");
            }

            final DynamicVO rotaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Rota", ordemCargaVO.asBigDecimal("CODROTA"));

            DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);

            if (rotaVO.asBigDecimal("CODROTATARGET") == null) {
                throw new Exception("Rota não vinculada com a Target. Para emitir o pedágio é necessário cadastrar a rota na Target antes.");
            }

            BigDecimal codVeiculo = ordemCargaVO.asBigDecimal("CODVEICULO");
            Collection<DynamicVO> composicoes = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsComposicao", "this.CODVEICULO = ?", new Object[]{codVeiculo}));
            if (composicoes.size() == 0) {
                throw new Exception(String.format("Não foi localizado a composição para o Veículo %s. Configure este veículo na tela Composição de Veículos antes.", codVeiculo));
            }
            // When a vehicle has several compositions, whichever the finder returns first is used.
            DynamicVO composicaoVO = (DynamicVO) composicoes.iterator().next();
            if (StringUtils.isEmpty(composicaoVO.asString("CODCATEGTARGET"))) {
                throw new Exception(String.format("Composição do veículo %s não possui o campo Categoria Veículo Target informado. Informe a Categoria antes.", codVeiculo));
            }

            // A zero toll value is rejected; a null value would also be read as 0.0 here.
            if (afretamentoVO.asDouble("VLRPEDAGIO") == 0.0) {
                throw new Exception("Não será possível realizar o pagamento do pedágio, pois não foi localizado valor de pedágio para este afretamento.");
            }

            Collection<DynamicVO> itensAfretamentoAdiantamento = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsItensAfretamento", "this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.CODAFT = ? AND this.CODTIPCOB = ?",
                    new Object[]{afretamentoVO.asBigDecimal("CODEMP"),
                            afretamentoVO.asBigDecimal("ORDEMCARGA"),
                            afretamentoVO.asBigDecimal("CODAFT"),
                            IPamcardConstantes.PEDAGIO_FRETE}));

            BigDecimal nuFinPedagio = null;
            // Only the first toll freight item with a positive NUFIN is used; items without a
            // financial record are skipped.
            for (DynamicVO itemAftVO : itensAfretamentoAdiantamento) {
                if (itemAftVO.asInt("NUFIN") > 0) {
                    nuFinPedagio = itemAftVO.asBigDecimal("NUFIN");
                    break;
                }
            }
            if (nuFinPedagio == null) {
                throw new Exception("Não será possível realizar o pagamento do pedágio, pois não foi localizado o financeiro de pedágio. Para fazer o pagamento do pedágio o Veículo deve ser de Terceiros.");
            }

            final DynamicVO financeiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", nuFinPedagio);

            if (financeiroVO.asTimestamp("DHBAIXA") != null) {
                throw new Exception(String.format("Não será possível realizar o pagamento do pedágio, pois o financeiro %s do pedágio já esta baixado.", nuFinPedagio));
            }

            TargetHelper helper = new TargetHelper(configVO);
            DynamicVO parceiroProprietarioVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro",
                    ordemCargaVO.asBigDecimal("CODPARCPROPANTT"));
            // Carriers treated as TAC get their voucher when the CIOT is generated, so a separate
            // purchase is refused here.
            boolean transportadorIsTac = helper.transportadorIsTac(parceiroProprietarioVO);
            if (transportadorIsTac) {
                throw new Exception(String.format("Parceiro %s-%s é equiparado a TAC. Não será possível gerar vale pedágio avulso. O vale pedágio será emitido quando gerar o CIOT.",
                        parceiroProprietarioVO.asBigDecimal("CODPARC"), parceiroProprietarioVO.asString("NOMEPARC")));
            }

            // Carrier and driver must be registered or updated at Target before the purchase; each
            // failure is rethrown with the last non-empty message from the cause chain.
            try {
                helper.cadastrarAtualizarTransportador(ordemCargaVO, null);
            } catch (Exception e) {
                e.printStackTrace();
                throw new Exception("Falha ao cadastrar/atualizar parceiro ANTT. Retorno Target: " + ExceptionNavigator.getLastNotEmptyMessage(e));
            }

            try {
                helper.cadastrarAtualizarMotorista(ordemCargaVO, null);
            } catch (Exception e) {
                e.printStackTrace();
                throw new Exception("Falha ao cadastrar/atualizar motorista. Retorno Target: " + ExceptionNavigator.getLastNotEmptyMessage(e));
            }

            // The map carries the generated id out of the lambda, since a local variable assigned
            // inside it could not be read afterwards.
            final Map<String, BigDecimal> pagamento = new HashMap<>();
            // The payment row is created and committed in its own transaction before calling
            // Target, so its generated CODIGO can be sent as the purchase id and a record survives
            // even if the call fails.
            hnd.execWithTX(() -> {
                DynamicVO pagamentoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("TmsPagamentoAfretamento");
                pagamentoVO.setProperty("TIPO", TargetHelper.VALE_PEDAGIO_TARGET);
                pagamentoVO.setProperty("DHINCLUSAO", TimeUtils.getNow());
                pagamentoVO.setProperty("CODEMP", afretamentoVO.asBigDecimal("CODEMP"));
                pagamentoVO.setProperty("ORDEMCARGA", afretamentoVO.asBigDecimal("ORDEMCARGA"));
                pagamentoVO.setProperty("CODAFT", afretamentoVO.asBigDecimal("CODAFT"));
                pagamentoVO.setProperty("VALOR", afretamentoVO.asBigDecimalOrZero("VLRPEDAGIO"));
                PersistentLocalEntity persistentPamcard = dwfEntityFacade.createEntity("TmsPagamentoAfretamento",
                        (EntityVO) pagamentoVO);
                pagamentoVO = (DynamicVO) persistentPamcard.getValueObject();
                pagamento.put("ID",pagamentoVO.asBigDecimal("CODIGO"));
            });
            BigDecimal idPagamento = pagamento.get("ID");
            // This call runs outside any transaction opened here; a failure thrown from it leaves
            // the payment row created above with no STATUS update.
            String strRetornoPedagio = helper.comprarPedagioAvulso(ordemCargaVO, afretamentoVO, tipoPagamento, usuarioLogado, idPagamento);

            if (strRetornoPedagio != null) {
                Document responsePedagio = XMLUtils.buildDocumentFromString(strRetornoPedagio);
                Element rootResponsePedagio = responsePedagio.getRootElement();
                Element erroPedagioElem = XMLUtils.SimpleXPath.selectSingleNode(rootResponsePedagio,
                        "//ComprarPedagioAvulsoResponse" +
                                "//ComprarPedagioAvulsoResult" +
                                "//Erro");
                // An Erro element with no children counts as success, so only a populated error
                // block marks the payment as failed.
                if (erroPedagioElem != null && erroPedagioElem.getChildren().size() != 0) {
                    StringBuffer mensagem = new StringBuffer();
                    String codigo = XMLUtils.SimpleXPath.getNodeText(erroPedagioElem, "//CodigoErro");
                    String descricao = XMLUtils.SimpleXPath.getNodeText(erroPedagioElem, "//MensagemErro");
                    mensagem.append(codigo).append("-").append(descricao).append("\n");

                    // The failure is committed in a separate transaction before the exception is
                    // thrown, so STATUS "E" and the Target message are kept even though the
                    // request ends in error.
                    hnd.execWithTX(() -> {
                        PersistentLocalEntity persistent = dwfEntityFacade.findEntityByPrimaryKey("TmsPagamentoAfretamento",
                                idPagamento);
                        DynamicVO pagamentoVO = (DynamicVO) persistent.getValueObject();
                        pagamentoVO.setProperty("STATUS", "E");
                        pagamentoVO.setProperty("MENSAGEM", mensagem.toString());
                        persistent.setValueObject((EntityVO) pagamentoVO);
                    });

                    throw new Exception("Falha ao comprar pedágio avulso. Retorno Target: " + mensagem.toString());
                }

                String idCompraValePedagio = XMLUtils.SimpleXPath.getNodeText(rootResponsePedagio,
                        "//ComprarPedagioAvulsoResponse" +
                                "//ComprarPedagioAvulsoResult" +
                                "//IdCompraValePedagio");
                String mensagem = XMLUtils.SimpleXPath.getNodeText(rootResponsePedagio,
                        "//ComprarPedagioAvulsoResponse" +
                                "//ComprarPedagioAvulsoResult" +
                                "//Mensagem");
                // The booking and the payment row are updated together, so CODPGTOPED and
                // NRORECIBOPEDAG are set only alongside STATUS "S"; once set, the checks above
                // block a second purchase for this booking.
                hnd.execWithTX(() -> {
                    afretamentoVO.setProperty("CODPGTOPED", idPagamento);
                    afretamentoVO.setProperty("NRORECIBOPEDAG", idCompraValePedagio);
                    persistentAfretamento.setValueObject((EntityVO) afretamentoVO);

                    PersistentLocalEntity persistent = dwfEntityFacade.findEntityByPrimaryKey("TmsPagamentoAfretamento",
                            idPagamento);
                    DynamicVO pagamentoVO = (DynamicVO) persistent.getValueObject();
                    pagamentoVO.setProperty("IDCONTRATO", idCompraValePedagio);
                    pagamentoVO.setProperty("STATUS", "S");
                    persistent.setValueObject((EntityVO) pagamentoVO);
                });
                // Target's Mensagem text is returned to the caller inside a CDATA element.
                XMLUtils.addCDATAContentElement(sctx.getBodyElement(), "mensagem", mensagem);
            } else {
                throw new Exception("Falha ao comprar pedágio avulso. Sem mensagem de retorno da Target.");
            }
        } finally {
            // The session is always closed, including when a validation exception is thrown.
            JapeSession.close(hnd);
        }
    }
}
