package br.com.meldaria.logistica.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.logistica.helper.IPamcardConstantes;
import br.com.meldaria.logistica.helper.RepomHelper;
import br.com.meldaria.logistica.helper.SoapHelper;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ResourceLock;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import org.jdom.Document;
import org.jdom.Element;

public class IntegracaoService {
    private static final String URL_IMPRIMIR_RECIBO_HOMOLOGACAO = "https://apphom.viafacil.com.br:9443/vpnew/imprimirValePedagioSTP.do";
    private static final String URL_IMPRIMIR_RECIBO_PRODUCAO = "https://app.viafacil.com.br/vpnew/imprimirValePedagioSTP.do";
    private static final String RESOURCE_LOCK_ID = "me.handz.transporte.model.services.IntegracaoSPBean";

    public void emiteContratoRepom() throws Exception {
        ServiceContext ctx = ServiceContext.getCurrent();
        ResourceLock.LockHandle lockHandle = null;
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
            BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");
            BigDecimal codAft = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codAft");
            BigDecimal operacao = XMLUtils.getAttributeAsBigDecimal(paramsElem, "operacao");

            String chave = codEmp + "-" + ordemCarga + "-" + codAft;

            // The lock key is the service id plus "codEmp-ordemCarga-codAft", for example
            // "...IntegracaoSPBean1-250-3". This means only one issuance runs at a time for a
            // given afretamento. Calls for other afretamentos are not blocked.
            lockHandle = ResourceLock.getLock(RESOURCE_LOCK_ID + chave, true);

            // Business rules are switched off for every entity write made in this session.
            JapeSession.putProperty(CentralCertificacaoUtils.IGNORAR_REGRAS, Boolean.TRUE);

            SimpleDateFormat dfDate = new SimpleDateFormat("dd/MM/yyyy");
            SimpleDateFormat dfTime = new SimpleDateFormat("HH:mm");

            BigDecimal usuarioLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

            DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);

            PersistentLocalEntity persistentAfretamento = dwfEntityFacade.findEntityByPrimaryKey("TmsAfretamento", new Object[]{codEmp, ordemCarga, codAft});
            final DynamicVO afretamentoVO = (DynamicVO) persistentAfretamento.getValueObject();

            if (!"CONFIRMADO".equals(afretamentoVO.asString("STATUS"))) {
                throw new Exception("O afretamento deve estar confirmado.");
            }

            // CODPGTO is filled only after a successful issuance. A positive value therefore
            // blocks a second contract for the same afretamento.
            if (afretamentoVO.asInt("CODPGTO") > 0) {
                throw new Exception("Não é possível emitir contrato, pois este afretamento já possui contrato emitido.");
            }

            Collection<DynamicVO> itensAfretamentoAdiantamento = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsItensAfretamento",
                    "this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.CODAFT = ? AND this.CODTIPCOB = ?", new Object[]{afretamentoVO.asBigDecimal("CODEMP"),
                    afretamentoVO.asBigDecimal("ORDEMCARGA"), afretamentoVO.asBigDecimal("CODAFT"), IPamcardConstantes.ADIANTAMENTO_FRETE}));


            // The adiantamento check fails only when EXIGEFINAFRE is "S", VLRADIANT is positive,
            // and none of the adiantamento items has a NUFIN greater than zero. When there are no
            // items at all, the flag stays false.
            boolean possuiFinanceiroAdiantamento = false;
            if (itensAfretamentoAdiantamento.size() > 0) {
                for (DynamicVO itemAftVO : itensAfretamentoAdiantamento) {
                    if (itemAftVO.asInt("NUFIN") > 0) {
                        possuiFinanceiroAdiantamento = true;
                        break;
                    }
                }
            }

            if ("S".equals(configVO.asString("EXIGEFINAFRE")) && !possuiFinanceiroAdiantamento && afretamentoVO.asDouble("VLRADIANT") > 0) {
                throw new Exception("Não será possível realizar o pagamento pelo Repom, pois não foi localizado o financeiro de adiantamento. Para fazer o pagamento pelo Repom o Veículo deve ser de Terceiros.");
            }

            Collection<DynamicVO> itensAfretamentoSaldo = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsItensAfretamento",
                    "this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.CODAFT = ? AND this.CODTIPCOB = ?", new Object[]{afretamentoVO.asBigDecimal("CODEMP"),
                    afretamentoVO.asBigDecimal("ORDEMCARGA"), afretamentoVO.asBigDecimal("CODAFT"), IPamcardConstantes.SALDO_FRETE}));

            // This is the same rule applied to the saldo items and VLRSALDOFRETE.
            boolean possuiFinanceiroSaldo = false;
            if (itensAfretamentoSaldo.size() > 0) {
                for (DynamicVO itemAftVO : itensAfretamentoSaldo) {
                    if (itemAftVO.asInt("NUFIN") > 0) {
                        possuiFinanceiroSaldo = true;
                        break;
                    }
                }
            }

            if ("S".equals(configVO.asString("EXIGEFINAFRE")) && !possuiFinanceiroSaldo && afretamentoVO.asDouble("VLRSALDOFRETE") > 0) {
                throw new Exception("Não será possível realizar o pagamento pelo Repom, pois não foi localizado o financeiro de saldo. Para fazer o pagamento pelo Repom o Veículo deve ser de Terceiros.");
            }

            DynamicVO ordemCargaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemCarga", new Object[]{codEmp, ordemCarga});

            DynamicVO veiculoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", ordemCargaVO.asBigDecimal("CODVEICULO"));
            if (ordemCargaVO.asBigDecimal("CODROTA") == null) {
                throw new Exception("Rota deve ser informada na Viagem.");
            }

            if ("S".equals(veiculoVO.asString("PROPRIO"))) {
                throw new Exception("Não é permitido usar esta forma de pagamento para veículos próprios.");
            }

            DynamicVO rotaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Rota", ordemCargaVO.asBigDecimal("CODROTA"));
            DynamicVO usuarioVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", usuarioLogado);
            DynamicVO motoristaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", ordemCargaVO.asBigDecimal("CODPARCMOTORISTA"));
            DynamicVO proprietarioVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", veiculoVO.asBigDecimal("CODPARCPROPANTT"));
            DynamicVO produtoPrincipalVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", ordemCargaVO.asBigDecimal("CODPROD"));
            DynamicVO pedidoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsPedido", ordemCargaVO.asBigDecimal("NUPED"));

            if (StringUtils.isEmpty(pedidoVO.asString("CODVOLMERC"))) {
                throw new Exception("Espécie da Mercadoria precisa ser informado na tela Pedidos/Contrato de transporte");
            }

            DynamicVO especieMercadoria = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Volume", pedidoVO.asString("CODVOLMERC"));
            if (StringUtils.isEmpty(especieMercadoria.asString("UNIDADEREPOM"))) {
                throw new Exception(String.format("Unidade Repom precisa estar cadastrada na Espécie da Mercadoria %s do pedido.", pedidoVO.asString("CODVOLMERC")));
            }

            if (rotaVO.asBigDecimal("CODROTAREPOM") == null || rotaVO.asBigDecimal("CODPERCURSOREPOM") == null) {
                throw new Exception(String.format("Rota %s precisa estar associada às rotas da Repom antes.", ordemCargaVO.asBigDecimal("CODROTA")));
            }

            if (StringUtils.isEmpty(produtoPrincipalVO.asString("TIPCARGAREPOM"))) {
                throw new Exception(String.format("Tipo de Carga Repom não foi localizado para o produto %s-%s.", produtoPrincipalVO.asBigDecimal("CODPROD"), produtoPrincipalVO.asString("DESCRPROD")));
            }

            Timestamp dataSaida = ordemCargaVO.asTimestamp("DHSAIDA");
            // A missing or past departure time is replaced by the current time, so the date sent
            // is never earlier than now.
            if (dataSaida == null || dataSaida.getTime() < TimeUtils.getNow().getTime()) {
                dataSaida = TimeUtils.getNow();
            }

            // Dados de placa e ANTT
            String placaCarreta = null;
            String anttCarreta = null;
            BigDecimal numEixos = BigDecimal.ZERO;

            BigDecimal ultimaCarreta = null;
            if (ordemCargaVO.asBigDecimal("CODVEI3") != null) {
                DynamicVO carretaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", ordemCargaVO.asBigDecimal("CODVEI3"));

                if (carretaVO.asString("CODTIPRD") != null) {
                    DynamicVO tipoRodadoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsTipoRodado", new Object[]{carretaVO.asString("CODTIPRD")});

                    numEixos = numEixos.add(tipoRodadoVO.asBigDecimalOrZero("NUMEIXO"));
                }
                // The highest filled slot is taken as the last trailer. Its plate and the owner's
                // RNTRC are what gets sent. The lower slots never override it.
                ultimaCarreta = ordemCargaVO.asBigDecimal("CODVEI3");
            }

            if (ordemCargaVO.asBigDecimal("CODVEI2") != null) {
                DynamicVO carretaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", ordemCargaVO.asBigDecimal("CODVEI2"));

                if (carretaVO.asString("CODTIPRD") != null) {
                    DynamicVO tipoRodadoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsTipoRodado", new Object[]{carretaVO.asString("CODTIPRD")});

                    numEixos = numEixos.add(tipoRodadoVO.asBigDecimalOrZero("NUMEIXO"));
                }

                if (ultimaCarreta == null) {
                    ultimaCarreta = ordemCargaVO.asBigDecimal("CODVEI2");
                }
            }

            if (ordemCargaVO.asBigDecimal("CODVEI1") != null) {
                DynamicVO carretaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", ordemCargaVO.asBigDecimal("CODVEI1"));

                if (carretaVO.asString("CODTIPRD") != null) {
                    DynamicVO tipoRodadoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsTipoRodado", new Object[]{carretaVO.asString("CODTIPRD")});

                    numEixos = numEixos.add(tipoRodadoVO.asBigDecimalOrZero("NUMEIXO"));
                }

                if (ultimaCarreta == null) {
                    ultimaCarreta = ordemCargaVO.asBigDecimal("CODVEI1");
                }
            }

            if (ultimaCarreta != null) {
                DynamicVO carretaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", ultimaCarreta);

                placaCarreta = carretaVO.asString("PLACA");

                if (carretaVO.asBigDecimal("CODPARCPROPANTT") != null) {
                    DynamicVO proprietarioCarretaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", carretaVO.asBigDecimal("CODPARCPROPANTT"));

                    anttCarreta = proprietarioCarretaVO.asString("RNTRC");
                }
            }

            String codIbgeOrigem = null;
            String codIbgeDestino = null;
            String cepOrigem = null;
            String cepDestino = null;

            BigDecimal codParcOrigem = ordemCargaVO.asBigDecimal("CODPARCREM");
            BigDecimal codParcDestino = ordemCargaVO.asBigDecimalOrZero("CODPARCDEST");

            BigDecimal distanciaPercorrida = ordemCargaVO.asBigDecimalOrZero("DISTANCIA");

            if (StringUtils.isNotEmpty(ordemCargaVO.asBigDecimal("CODCIDORIGEM"))) {
                DynamicVO cidadeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", ordemCargaVO.asBigDecimal("CODCIDORIGEM"));

                if (cidadeVO.asInt("CODMUNFIS") > 0) {
                    codIbgeOrigem = String.valueOf(cidadeVO.asInt("CODMUNFIS"));
                }
            }

            // An origin city without a positive CODMUNFIS is treated the same as having no origin
            // city, and the call is rejected.
            if (codIbgeOrigem == null) {
                throw new Exception("Não foi localizado a cidade de origem ou o campo 'Mun. domicílio fiscal' não foi configurado.");
            }

            if (StringUtils.isNotEmpty(ordemCargaVO.asBigDecimal("CODCIDDESTINO"))) {
                DynamicVO cidadeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", ordemCargaVO.asBigDecimal("CODCIDDESTINO"));

                if (cidadeVO.asInt("CODMUNFIS") > 0) {
                    codIbgeDestino = String.valueOf(cidadeVO.asInt("CODMUNFIS"));
                }
            }

            if (codIbgeDestino == null) {
                throw new Exception("Não foi localizado a cidade de destino no manifesto ou o campo 'Mun. domicílio fiscal' não foi configurado.");
            }

            // When the trip has no sender, it is looked up from the trip's notes whose document is
            // in CTE status 'A' or 'S', or which is a released 'P' movement. The consignee located
            // in the origin city is tried first, then the sender. The first row returned is the
            // one used.
            if (codParcOrigem == null) {
                Collection<DynamicVO> composicaoManifesto = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("CabecalhoNota",
                        "EXISTS(SELECT 1 FROM VMSCTE CTE WHERE CTE.NUNOTA = this.NUNOTA AND CTE.CODEMP = ? " +
                                "AND CTE.ORDEMCARGA = ? AND (CTE.STATUSCTE IN ('A', 'S') OR (this.TIPMOV = 'P' AND this.STATUSNOTA = 'L'))) " +
                                "AND EXISTS(SELECT 1 FROM TGFPAR PAR WHERE PAR.CODPARC = this.CODPARCCONSIGNATARIO AND PAR.CODCID = ?)",
                        new Object[]{codEmp, ordemCarga, ordemCargaVO.asBigDecimal("CODCIDORIGEM")}));

                if (composicaoManifesto.size() > 0) {
                    DynamicVO notaVO = composicaoManifesto.iterator().next();
                    codParcOrigem = notaVO.asBigDecimal("CODPARCCONSIGNATARIO");
                }

                if (codParcOrigem == null) {
                    composicaoManifesto = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("CabecalhoNota",
                            "EXISTS(SELECT 1 FROM VMSCTE CTE WHERE CTE.NUNOTA = this.NUNOTA AND CTE.CODEMP = ? " +
                                    "AND CTE.ORDEMCARGA = ? AND (CTE.STATUSCTE IN ('A', 'S') OR (this.TIPMOV = 'P' AND this.STATUSNOTA = 'L'))) " +
                                    "AND EXISTS(SELECT 1 FROM TGFPAR PAR WHERE PAR.CODPARC = this.CODPARCREMETENTE AND PAR.CODCID = ?)",
                            new Object[]{codEmp, ordemCarga, ordemCargaVO.asBigDecimal("CODCIDORIGEM")}));

                    if (composicaoManifesto.size() > 0) {
                        DynamicVO notaVO = composicaoManifesto.iterator().next();
                        codParcOrigem = notaVO.asBigDecimal("CODPARCREMETENTE");
                    }
                }
            }

            if (codParcOrigem == null) {
                DynamicVO cidadeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", ordemCargaVO.asBigDecimal("CODCIDORIGEM"));
                throw new Exception(String.format(
                        "Não foi localizado nenhum CT-e/NFS-e cujo remetente é na cidade %s-%s apontada como cidade origem na viagem. " +
                                "Por favor verifique o remetente ou a cidade de origem.", cidadeVO.asBigDecimal("CODCID"), cidadeVO.asString("NOMECID")));
            }

            DynamicVO parceiroRemetenteVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", codParcOrigem);
            cepOrigem = parceiroRemetenteVO.asString("CEP");

            // A destination of zero or null is treated as missing. The lookup then tries the
            // redispatch party first and the recipient second, both located in the destination
            // city.
            if (BigDecimalUtil.getValueOrZero(codParcDestino).intValue() == 0) {
                Collection<DynamicVO> composicaoManifesto = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("CabecalhoNota",
                        "EXISTS(SELECT 1 FROM VMSCTE CTE WHERE CTE.NUNOTA = this.NUNOTA AND CTE.CODEMP = ? " +
                                "AND CTE.ORDEMCARGA = ? AND (CTE.STATUSCTE IN ('A', 'S') OR (this.TIPMOV = 'P' AND this.STATUSNOTA = 'L'))) " +
                                "AND EXISTS(SELECT 1 FROM TGFPAR PAR WHERE PAR.CODPARC = this.CODPARCREDESPACHO AND PAR.CODCID = ?)",
                        new Object[]{codEmp, ordemCarga, ordemCargaVO.asBigDecimal("CODCIDDESTINO")}));

                if (composicaoManifesto.size() > 0) {
                    DynamicVO novaVO = composicaoManifesto.iterator().next();
                    codParcDestino = novaVO.asBigDecimal("CODPARCREDESPACHO");
                }

                if (BigDecimalUtil.getValueOrZero(codParcDestino).intValue() == 0) {
                    composicaoManifesto = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("CabecalhoNota",
                            "EXISTS(SELECT 1 FROM VMSCTE CTE WHERE CTE.NUNOTA = this.NUNOTA AND CTE.CODEMP = ? " +
                                    "AND CTE.ORDEMCARGA = ? AND (CTE.STATUSCTE IN ('A', 'S') OR (this.TIPMOV = 'P' AND this.STATUSNOTA = 'L'))) " +
                                    "AND EXISTS(SELECT 1 FROM TGFPAR PAR WHERE PAR.CODPARC = this.CODPARCDEST AND PAR.CODCID = ?)",
                            new Object[]{codEmp, ordemCarga, ordemCargaVO.asBigDecimal("CODCIDDESTINO")}));

                    if (composicaoManifesto.size() > 0) {
                        DynamicVO novaVO = composicaoManifesto.iterator().next();
                        codParcDestino = novaVO.asBigDecimal("CODPARCDEST");
                    }
                }
            }

            if (BigDecimalUtil.getValueOrZero(codParcDestino).intValue() == 0) {
                DynamicVO cidadeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", ordemCargaVO.asBigDecimal("CODCIDDESTINO"));

                throw new Exception(String.format(
                        "Não foi localizado nenhum CT-e/NFS-e cujo destinatário é na cidade %s-%s apontada como cidade destino na viagem. " +
                                "Por favor verifique os destinatários ou a cidade de destino.", cidadeVO.asBigDecimal("CODCID"), cidadeVO.asString("NOMECID")));
            }

            DynamicVO parceiroDestinoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", codParcDestino);
            cepDestino = parceiroDestinoVO.asString("CEP");

            // Distance is taken from the first source that is not zero: the trip itself, then the
            // route, then the first RotaCarga row for the origin and destination pair. If all are
            // zero, 0 is sent.
            if (distanciaPercorrida.intValue() == 0 && ordemCargaVO.asInt("CODROTA") > 0) {
                distanciaPercorrida = rotaVO.asBigDecimalOrZero("DISTANCIA");
            }

            if (distanciaPercorrida.intValue() == 0 && codParcOrigem != null && codParcDestino != null) {
                Collection<DynamicVO> distancias = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("RotaCarga",
                        "this.CODPARCORIG = ? AND this.CODPARCDEST = ?", new Object[]{codParcOrigem, codParcDestino}));

                if (distancias.size() > 0) {
                    DynamicVO distanciaVO = distancias.iterator().next();

                    distanciaPercorrida = distanciaVO.asBigDecimalOrZero("DISTANCIA");
                }
            }

            final Map<String, Object> result = new HashMap<String, Object>();

            // The payment row is created and committed in its own transaction before the remote
            // call, so its generated CODIGO exists and can be sent as processo_cliente_codigo. If
            // the remote call later fails, this row stays committed.
            hnd.execWithTX(new JapeSession.TXBlock() {
                public void doWithTx() throws Exception {
                    DynamicVO pagamentoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("TmsPagamentoAfretamento");
                    pagamentoVO.setProperty("TIPO", "CR");
                    pagamentoVO.setProperty("DHINCLUSAO", TimeUtils.getNow());
                    pagamentoVO.setProperty("CODEMP", afretamentoVO.asBigDecimal("CODEMP"));
                    pagamentoVO.setProperty("ORDEMCARGA", afretamentoVO.asBigDecimal("ORDEMCARGA"));
                    pagamentoVO.setProperty("CODAFT", afretamentoVO.asBigDecimal("CODAFT"));

                    PersistentLocalEntity persistentPamcard = dwfEntityFacade.createEntity("TmsPagamentoAfretamento", (EntityVO) pagamentoVO);
                    final DynamicVO pagamentoFinalVO = (DynamicVO) persistentPamcard.getValueObject();

                    result.put("pagamentoFinalVO", pagamentoFinalVO);
                }
            });
            final DynamicVO pagamentoFinalVO = (DynamicVO) result.get("pagamentoFinalVO");

            StringBuilder xmlBody = new StringBuilder();

            xmlBody.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:exp=\"http://www.repom.com.br/RepomWS/Expedicao\">");
            xmlBody.append("    <soapenv:Header/>");
            xmlBody.append("    <soapenv:Body>");
            xmlBody.append("        <exp:EmiteContrato>");
            xmlBody.append("\t\t    <exp:strCliente>").append(configVO.asString("CODCLIENTEREP")).append("</exp:strCliente>");
            xmlBody.append("\t\t    <exp:strAssinaturaDigital>").append(configVO.asString("ASSINATURAREP")).append("</exp:strAssinaturaDigital>");
            xmlBody.append("\t\t\t<exp:strXmlIn><![CDATA[");
            xmlBody.append("\t\t\t\t<processo_transporte>");
            xmlBody.append("\t\t\t\t\t<dados_operacionais>");
            xmlBody.append("\t\t\t\t\t\t<operacao_codigo>").append(operacao).append("</operacao_codigo>");
            xmlBody.append("\t\t\t\t\t\t<solicitacao_roteiro_codigo />");
            xmlBody.append("\t\t\t\t\t\t<roteiro_codigo>").append(rotaVO.asBigDecimalOrZero("CODROTAREPOM")).append("</roteiro_codigo>");
            xmlBody.append("\t\t\t\t\t\t<percurso_codigo>").append(rotaVO.asBigDecimalOrZero("CODPERCURSOREPOM")).append("</percurso_codigo>");

            // The toll payment code depends only on whether VLRPEDAGIO is positive.
            if (afretamentoVO.asDouble("VLRPEDAGIO") > 0) {
                xmlBody.append("\t\t\t\t\t\t<roteiro_pagamento_pedagio>0</roteiro_pagamento_pedagio>");
            } else {
                xmlBody.append("\t\t\t\t\t\t<roteiro_pagamento_pedagio>2</roteiro_pagamento_pedagio>");
            }
            xmlBody.append("\t\t\t\t\t\t<filial_codigo_cliente>").append(ordemCargaVO.asString("Empresa.CODEMPREPOM") == null ? "0" : ordemCargaVO.asString("Empresa.CODEMPREPOM")).append("</filial_codigo_cliente>");
            xmlBody.append("\t\t\t\t\t\t<processo_cliente_codigo>").append(String.valueOf(pagamentoFinalVO.asInt("CODIGO"))).append("</processo_cliente_codigo>");
            xmlBody.append("\t\t\t\t\t\t<cartao_codigo>").append(afretamentoVO.asString("NROCARTAOADIANT")).append("</cartao_codigo>");
            xmlBody.append("\t\t\t\t\t\t<usuario>").append(usuarioVO.asString("NOMEUSU")).append("</usuario>");
            xmlBody.append("\t\t\t\t\t\t<cep_origem>").append(StringUtils.getNullAsEmpty(cepOrigem)).append("</cep_origem>");
            xmlBody.append("\t\t\t\t\t\t<cep_destino>").append(StringUtils.getNullAsEmpty(cepDestino)).append("</cep_destino>");
            xmlBody.append("\t\t\t\t\t\t<distancia_percorrida>").append(distanciaPercorrida).append("</distancia_percorrida>");
            xmlBody.append("\t\t\t\t\t</dados_operacionais>");
            xmlBody.append("\t\t\t\t\t<configuracoes_viagem>");
            xmlBody.append("\t\t\t\t\t\t<data_saida>").append(dfDate.format(dataSaida)).append("</data_saida>");
            xmlBody.append("\t\t\t\t\t\t<hora_saida>").append(dfTime.format(dataSaida)).append("</hora_saida>");
            xmlBody.append("\t\t\t\t\t</configuracoes_viagem>");
            xmlBody.append("\t\t\t\t\t<documentos_integrados>");
            xmlBody.append("\t\t\t\t\t\t<conhecimentos>");

            BigDecimal vlrMercadorias = BigDecimal.ZERO;

            // All notes of this trip whose CT-e is in status 'A' or 'S', or whose operation type
            // is configured as 'ROT', are listed as documents. Their VLRNOTA values add up to
            // carga_valor.
            Collection<DynamicVO> composicaoManifesto = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("CabecalhoNota",
                    "EXISTS(SELECT 1 FROM VMSCTE CTE WHERE CTE.NUNOTA = this.NUNOTA AND CTE.CODEMP = ? " +
                            "AND CTE.ORDEMCARGA = ? AND (this.STATUSCTE IN ('A', 'S') OR EXISTS(SELECT 1 FROM TMSCONFTOP CONF WHERE CONF.TIPO = 'ROT' AND CONF.CODTIPOPER = this.CODTIPOPER)))",
                    new Object[]{codEmp, ordemCarga}));
            for (DynamicVO cteVO : composicaoManifesto) {
                xmlBody.append("\t\t\t\t\t\t\t<conhecimento>");
                xmlBody.append("\t\t\t\t\t\t\t\t<ctrc_codigo>").append(cteVO.asBigDecimal("NUMNOTA")).append("</ctrc_codigo>");
                xmlBody.append("\t\t\t\t\t\t\t\t<ctrc_serie>").append(cteVO.asString("SERIENOTA")).append("</ctrc_serie>");
                xmlBody.append("\t\t\t\t\t\t\t\t<ctrc_filial_codigo_cliente>").append(cteVO.asString("Empresa.CODEMPREPOM") == null ? "0" : cteVO.asString("Empresa.CODEMPREPOM")).append("</ctrc_filial_codigo_cliente>");

                // documento_tipo is written only for CT-e status 'A' or 'S', or NFS-e status 'A'.
                // Any other case leaves the element out.
                if ("A".equals(cteVO.asString("STATUSCTE")) || "S".equals(cteVO.asString("STATUSCTE"))) {
                    xmlBody.append("\t\t\t\t\t\t\t\t<documento_tipo>").append("0").append("</documento_tipo>");
                } else if ("A".equals(cteVO.asString("STATUSNFSE"))) {
                    xmlBody.append("\t\t\t\t\t\t\t\t<documento_tipo>").append("21").append("</documento_tipo>");
                }

                xmlBody.append("\t\t\t\t\t\t\t\t<nfs>");

                FinderWrapper finder = new FinderWrapper("NotaConhecimentoTransporte", "this.NUNOTA = ?", new Object[]{cteVO.asBigDecimal("NUNOTA")});
                finder.setOrderBy("this.NUNOTA");

                Collection<DynamicVO> notasCte = dwfEntityFacade.findByDynamicFinderAsVO(finder);
                for (DynamicVO notaVO : notasCte) {
                    if (notaVO.asBigDecimal("CODPARCREM") == null) {
                        throw new Exception("Não foi localizado o Remetente na nota do CT-e.");
                    } else if (notaVO.asBigDecimal("CODPARCDEST") == null) {
                        throw new Exception("Não foi localizado o Destinatário na nota do CT-e.");
                    }

                    DynamicVO remetenteNotaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", notaVO.asBigDecimal("CODPARCREM"));
                    DynamicVO destinatarioNotaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", notaVO.asBigDecimal("CODPARCDEST"));

                    xmlBody.append("\t\t\t\t\t\t\t\t\t<nf>");
                    xmlBody.append("\t\t\t\t\t\t\t\t\t\t<nf_codigo>").append(notaVO.asString("NUMERO")).append("</nf_codigo>");
                    xmlBody.append("\t\t\t\t\t\t\t\t\t\t<nf_serie>").append(notaVO.asString("SERIE")).append("</nf_serie>");
                    xmlBody.append("\t\t\t\t\t\t\t\t\t\t<nf_remetente_cnpj>").append(remetenteNotaVO.asString("CGC_CPF")).append("</nf_remetente_cnpj>");
                    // Company names are cut to 40 characters and every '&' is replaced with "E",
                    // so the embedded XML stays well formed.
                    xmlBody.append("\t\t\t\t\t\t\t\t\t\t<nf_remetente_razao>").append(StringUtils.copySemPadr(remetenteNotaVO.asString("RAZAOSOCIAL"), 0, 40).replaceAll("&", "E")).append("</nf_remetente_razao>");
                    xmlBody.append("\t\t\t\t\t\t\t\t\t\t<nf_destinatario_cnpj>").append(destinatarioNotaVO.asString("CGC_CPF")).append("</nf_destinatario_cnpj>");
                    xmlBody.append("\t\t\t\t\t\t\t\t\t\t<nf_destinatario_razao>").append(StringUtils.copySemPadr(destinatarioNotaVO.asString("RAZAOSOCIAL"), 0, 40).replaceAll("&", "E")).append("</nf_destinatario_razao>");
                    xmlBody.append("\t\t\t\t\t\t\t\t\t</nf>");

                    vlrMercadorias = vlrMercadorias.add(notaVO.asBigDecimalOrZero("VLRNOTA"));
                }

                xmlBody.append("\t\t\t\t\t\t\t\t</nfs>");
                xmlBody.append("\t\t\t\t\t\t\t</conhecimento>");
            }

            xmlBody.append("\t\t\t\t\t\t</conhecimentos>");
            xmlBody.append("\t\t\t\t\t</documentos_integrados>");
            xmlBody.append("\t\t\t\t\t<dados_contratado>");
            xmlBody.append("\t\t\t\t\t\t<contratado_cnpj_cpf>").append(proprietarioVO.asString("CGC_CPF")).append("</contratado_cnpj_cpf>");
            xmlBody.append("\t\t\t\t\t\t<motorista_cpf>").append(motoristaVO.asString("CGC_CPF")).append("</motorista_cpf>");
            xmlBody.append("\t\t\t\t\t\t<cavalo_placa>").append(veiculoVO.asString("PLACA")).append("</cavalo_placa>");
            xmlBody.append("\t\t\t\t\t\t<carreta_placa>").append(StringUtils.getNullAsEmpty(placaCarreta)).append("</carreta_placa>");
            xmlBody.append("\t\t\t\t\t\t<carreta_rntrc>").append(StringUtils.getNullAsEmpty(anttCarreta)).append("</carreta_rntrc>");
            xmlBody.append("\t\t\t\t\t\t<carreta_numero_eixos>").append(numEixos).append("</carreta_numero_eixos>");
            xmlBody.append("\t\t\t\t\t</dados_contratado>");
            xmlBody.append("\t\t\t\t\t<dados_carga>");
            xmlBody.append("\t\t\t\t\t\t<carga_destinatario_cpf_cnpj>").append(parceiroDestinoVO.asString("CGC_CPF")).append("</carga_destinatario_cpf_cnpj>");
            xmlBody.append("\t\t\t\t\t\t<carga_destinatario_nome_razao_social>").append(StringUtils.copySemPadr(parceiroDestinoVO.asString("RAZAOSOCIAL"), 0, 40).replaceAll("&", "E")).append("</carga_destinatario_nome_razao_social>");
            // Only the first 4 characters of the NCM are sent.
            xmlBody.append("\t\t\t\t\t\t<antt_ncm_codigo_classificacao_mercadoria>").append(StringUtils.copySemPadr(produtoPrincipalVO.asString("NCM"), 0, 4).replaceAll("&", "E")).append("</antt_ncm_codigo_classificacao_mercadoria>");
            xmlBody.append("\t\t\t\t\t\t<carga_peso>").append(StringUtils.getNullAsEmpty(ordemCargaVO.asBigDecimal("PESOTOTAL"))).append("</carga_peso>");
            xmlBody.append("\t\t\t\t\t\t<carga_volume>").append(ordemCargaVO.asBigDecimalOrZero("QTDTOT")).append("</carga_volume>");
            // The goods value is rounded to 2 decimals. For example, 1200.455 plus 300.1 gives
            // 1500.56 at 2 places.
            xmlBody.append("\t\t\t\t\t\t<carga_valor>").append(BigDecimalUtil.getRounded(vlrMercadorias, 2)).append("</carga_valor>");
            xmlBody.append("\t\t\t\t\t    <carga_unidade_codigo>").append(especieMercadoria.asString("UNIDADEREPOM")).append("</carga_unidade_codigo>");
            xmlBody.append("\t\t\t\t\t    <codigo_tipo_carga>").append(StringUtils.getNullAsEmpty(produtoPrincipalVO.asString("TIPCARGAREPOM"))).append("</codigo_tipo_carga>");
            xmlBody.append("\t\t\t\t\t</dados_carga>");
            xmlBody.append("\t\t\t\t\t<dados_frete>");
            xmlBody.append("\t\t\t\t\t\t<valor_frete>").append(afretamentoVO.asBigDecimalOrZero("VLRFRTACERT")).append("</valor_frete>");
            xmlBody.append("\t\t\t\t\t\t<valor_adiantamento>").append(afretamentoVO.asBigDecimalOrZero("VLRADIANT")).append("</valor_adiantamento>");
            xmlBody.append("\t\t\t\t\t</dados_frete>");
            xmlBody.append("\t\t\t\t\t<movimentos>");

            // Movements include only items with CODTIPCOB above 3 and not 8, with operation SOMAR
            // or SUBTRAIR, and a positive value, sorted by SEQUENCIA. SUBTRAIR is sent as Debito
            // and SOMAR as Credito.
            FinderWrapper finder = new FinderWrapper("TmsItensAfretamento",
                    "this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.CODAFT = ? AND this.CODTIPCOB > 3 AND this.CODTIPCOB <> 8 AND this.TIPOPER IN ('SOMAR', 'SUBTRAIR') AND nullValue(this.VALOR, 0) > 0",
                    new Object[]{afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA"), afretamentoVO.asBigDecimal("CODAFT")});
            finder.setOrderBy("this.SEQUENCIA");

            Collection<DynamicVO> itensAfretamento = dwfEntityFacade.findByDynamicFinderAsVO(finder);
            for (DynamicVO itemAftVO : itensAfretamento) {
                DynamicVO tipoCobrancaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsTipoCobrancaAfretamento", itemAftVO.asBigDecimal("CODTIPCOB"));
                xmlBody.append("\t\t\t\t\t<movimento>");
                // The Repom item code is used when the charge type has one. Otherwise the local
                // CODTIPCOB is sent.
                if (tipoCobrancaVO.asBigDecimal("CODITEMREPOM") != null) {
                    xmlBody.append("\t\t\t\t\t\t<movimento_codigo_cliente>").append(tipoCobrancaVO.asBigDecimal("CODITEMREPOM")).append("</movimento_codigo_cliente>");
                } else {
                    xmlBody.append("\t\t\t\t\t\t<movimento_codigo_cliente>").append(itemAftVO.asBigDecimal("CODTIPCOB")).append("</movimento_codigo_cliente>");
                }
                xmlBody.append("\t\t\t\t\t\t<movimento_descricao>").append(tipoCobrancaVO.asString("DESCRICAO")).append("</movimento_descricao>");
                xmlBody.append("\t\t\t\t\t\t<valor>").append(itemAftVO.asBigDecimalOrZero("VALOR")).append("</valor>");

                if ("SUBTRAIR".equals(itemAftVO.asString("TIPOPER"))) {
                    xmlBody.append("\t\t\t\t\t\t<tipo>Debito</tipo>");
                } else if ("SOMAR".equals(itemAftVO.asString("TIPOPER"))) {
                    xmlBody.append("\t\t\t\t\t\t<tipo>Credito</tipo>");
                }

                xmlBody.append("\t\t\t\t\t</movimento>");
            }

            xmlBody.append("\t\t\t\t\t</movimentos>");
            xmlBody.append("\t\t\t\t</processo_transporte>");
            xmlBody.append("\t\t\t]]></exp:strXmlIn>");
            xmlBody.append("\t\t\t<exp:strXmlOut/>");
            xmlBody.append("\t\t\t<exp:strXmlErr/>");
            xmlBody.append("\t\t</exp:EmiteContrato>");
            xmlBody.append("    </soapenv:Body>");
            xmlBody.append("</soapenv:Envelope>");

            // Logging is controlled by IMPXMLLOGREP. Every occurrence of the signature is replaced
            // with "****" before the request is printed.
            if ("S".equals(configVO.asString("IMPXMLLOGREP"))) {
                // A assinatura digital é mascarada antes de ir para o log
                String xmlLog = xmlBody.toString();
                String assinatura = configVO.asString("ASSINATURAREP");
                if (assinatura != null && !assinatura.isEmpty()) {
                    xmlLog = xmlLog.replace(assinatura, "****");
                }
                System.out.println("Envio EmiteContrato: " + xmlLog);
            }

            // The production endpoint is used only when AMBIENTEREP is "P". Any other value,
            // including null, goes to the QA endpoint.
            String retorno = SoapHelper.sendSoapRequest(
                    "P".equals(configVO.asString("AMBIENTEREP")) ? "https://www.repom.com.br/repomws/expedicao.asmx" : "https://qa.repom.com.br/repomws/expedicao.asmx",
                    "http://www.repom.com.br/RepomWS/Expedicao/EmiteContrato",
                    xmlBody.toString()
            );

            if (retorno == null) {
                throw new Exception("Não foi retornado resultado pelo Repom.");
            }

            if ("S".equals(configVO.asString("IMPXMLLOGREP"))) {
                System.out.println("Retorno EmiteContrato: " + retorno);
            }

            Document response = XMLUtils.buildDocumentFromString(retorno);
            Element rootResponse = response.getRootElement();

            String resultado = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//EmiteContratoResponse//EmiteContratoResult");
            // Only the exact text "true" counts as success. Any other result goes to the error
            // branch. If that branch finds no error text, the method returns without raising
            // anything.
            if ("true".equals(resultado)) {
                final String ciot = XMLUtils.SimpleXPath.getNodeText(rootResponse,
                        "//EmiteContratoResponse//strXmlOut//processo_transporte//dados_viagem//ciot");
                final String codigo = XMLUtils.SimpleXPath.getNodeText(rootResponse,
                        "//EmiteContratoResponse//strXmlOut//processo_transporte//processo_transporte_codigo");

                // The contract already exists remotely once this point is reached. Any failure
                // below is therefore turned into a message that carries the CIOT and contract
                // number, so they can be recorded by hand.
                try {
                    // This records the CIOT, the payment code and status "CE" on the afretamento,
                    // and the CIOT and contract id on the payment. Because it runs in its own
                    // transaction, the link survives even if the settlement steps below fail.
                    hnd.execWithTX(new JapeSession.TXBlock() {
                        public void doWithTx() throws Exception {
                            afretamentoVO.setProperty("NUCIOT", ciot);
                            afretamentoVO.setProperty("CODPGTO", pagamentoFinalVO.asBigDecimal("CODIGO"));
                            afretamentoVO.setProperty("STATUSPGTO", "CE");

                            persistentAfretamento.setValueObject((EntityVO) afretamentoVO);

                            PersistentLocalEntity persistentPagamento = dwfEntityFacade.findEntityByPrimaryKey("TmsPagamentoAfretamento", pagamentoFinalVO.asBigDecimal("CODIGO"));
                            DynamicVO pagamentoVO = (DynamicVO) persistentPagamento.getValueObject();
                            pagamentoVO.setProperty("NUCIOT", ciot);
                            pagamentoVO.setProperty("IDCONTRATO", codigo);

                            persistentPagamento.setValueObject((EntityVO) pagamentoVO);
                        }
                    });

                    // Financial adjustment and settlement run only when USAREPOMCONT is not "S".
                    if (!"S".equals(configVO.asString("USAREPOMCONT"))) {
                        // Errors while retagging the saldo financial records are printed and
                        // swallowed, so settlement is still attempted.
                        try {
                            hnd.execWithTX(new JapeSession.TXBlock() {
                                public void doWithTx() throws Exception {
                                    Collection<DynamicVO> itensAfretamentoAdiantamento = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsItensAfretamento",
                                            "this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.CODAFT = ? AND this.CODTIPCOB = ?", new Object[]{afretamentoVO.asBigDecimal("CODEMP"),
                                            afretamentoVO.asBigDecimal("ORDEMCARGA"), afretamentoVO.asBigDecimal("CODAFT"), IPamcardConstantes.SALDO_FRETE}));
                                    for (DynamicVO itemAftVO : itensAfretamentoAdiantamento) {
                                        if (itemAftVO.asInt("NUFIN") > 0) {
                                            // This session flag is set before each financial
                                            // record is changed, and it stays set for the rest of
                                            // the session.
                                            JapeSession.putProperty("ignorar.validacao.financeiro.pef", Boolean.TRUE);
                                            DynamicVO ctaBancariaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[]{configVO.asBigDecimal("CODCTABCOINTBAIREPOM")});
                                            PersistentLocalEntity persistent = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", itemAftVO.asBigDecimal("NUFIN"));
                                            DynamicVO finVO = (DynamicVO) persistent.getValueObject();
                                            finVO.setProperty("CODTIPTIT", configVO.asBigDecimal("CODTIPTITREPOM"));
                                            finVO.setProperty("CODCTABCOINT", ctaBancariaVO.asBigDecimal("CODCTABCOINT"));
                                            finVO.setProperty("CODBCO", ctaBancariaVO.asBigDecimal("CODBCO"));

                                            persistent.setValueObject((EntityVO) finVO);
                                        }
                                    }
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The adiantamento and pedágio items are queried again here, after the
                        // updates above, to choose which records to settle.
                        itensAfretamentoAdiantamento = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsItensAfretamento",
                                "this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.CODAFT = ? AND this.CODTIPCOB IN (?, ?)", new Object[]{afretamentoVO.asBigDecimal("CODEMP"),
                                afretamentoVO.asBigDecimal("ORDEMCARGA"), afretamentoVO.asBigDecimal("CODAFT"), IPamcardConstantes.ADIANTAMENTO_FRETE,
                                IPamcardConstantes.PEDAGIO_FRETE}));

                        StringBuffer strMensagem = new StringBuffer();

                        for (DynamicVO itemAftVO : itensAfretamentoAdiantamento) {
                            if (itemAftVO.asInt("NUFIN") > 0) {
                                // Each settlement failure is handled on its own. The loop keeps
                                // going, e-mails the users who can change PEF, and collects a
                                // message. All messages are raised together after the loop.
                                try {
                                    RepomHelper.baixarFinanceiro(hnd, itemAftVO.asBigDecimal("NUFIN"), usuarioLogado, configVO);
                                } catch (Exception e) {
                                    e.printStackTrace();

                                    String mensagem = String.format(
                                            "Foi efetivada a viagem/contrato da Empresa %s e Ordem de carga %s no Repom, porém não foi possível realizar a baixa no sistema.\n" +
                                                    "A baixa precisará ser feita manualmente, número único financeiro %s.\nMensagem ao baixar: %s",
                                            afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA"), itemAftVO.asBigDecimal("NUFIN"),
                                            e.getMessage());

                                    hnd.execWithTX(new JapeSession.TXBlock() {
                                        public void doWithTx() throws Exception {
                                            Collection<PersistentLocalEntity> persistentUsuarios = dwfEntityFacade.findByDynamicFinder(
                                                    new FinderWrapper("Usuario", "this.PODEALTERARPEF = 'S'"));

                                            ArrayList<String> emails = new ArrayList<String>();
                                            BigDecimal codFila = null;

                                            for (PersistentLocalEntity persistent : persistentUsuarios) {
                                                DynamicVO usuarioVO = (DynamicVO) persistent.getValueObject();
                                                String email = usuarioVO.asString("EMAIL");
                                                if (StringUtils.getEmptyAsNull(email) != null) {
                                                    emails.add(email);
                                                }
                                            }

                                            // The first address with an e-mail becomes the queue
                                            // entry and supplies CODFILA. Every later address is
                                            // added as an extra recipient of that same entry. If
                                            // there are no addresses, nothing is queued.
                                            for (int i = 0; i < emails.size(); i++) {
                                                String email = emails.get(i);
                                                if (i == 0) {
                                                    DynamicVO emailFilaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("MSDFilaMensagem");
                                                    emailFilaVO.setProperty("ASSUNTO", "Falha ao baixar financeiro de afretamento");
                                                    emailFilaVO.setProperty("MENSAGEM", new String(mensagem.getBytes("ISO-8859-1"), "ISO-8859-1").toCharArray());
                                                    emailFilaVO.setProperty("EMAIL", email.trim());
                                                    emailFilaVO.setProperty("CODUSUREMET", usuarioLogado);
                                                    emailFilaVO.setProperty("TIPOENVIO", "E");
                                                    emailFilaVO.setProperty("CODCON", BigDecimal.ZERO);
                                                    emailFilaVO.setProperty("MAXTENTENVIO", BigDecimal.valueOf(3));
                                                    emailFilaVO.setProperty("STATUS", "Pendente");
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
                                    strMensagem.append(mensagem);
                                }
                            }
                        }
                        // The collected messages are raised here. The outer catch then replaces
                        // them with the generic CIOT and contract message.
                        if (StringUtils.isNotEmpty(strMensagem.toString())) {
                            throw new Exception(strMensagem.toString());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new Exception(String.format("Falha ao alterar o afretamento. Número do CIOT para anotação: %s, Nro do contrato: %s",
                            ciot, codigo));
                }
            } else {
                StringBuffer mensagem = new StringBuffer();

                Collection<Element> erros = XMLUtils.SimpleXPath.selectNodes(rootResponse, "//erros//erro");
                for (Element erro : erros) {
                    String codigo = XMLUtils.SimpleXPath.getNodeText(erro, "//erro_codigo");
                    String descricao = XMLUtils.SimpleXPath.getNodeText(erro, "//erro_descricao");

                    mensagem.append(codigo).append("-").append(descricao).append("\n");
                }

                if (StringUtils.getEmptyAsNull(mensagem.toString()) != null) {
                    throw new Exception("Retorno Repom: " + mensagem.toString());
                }
            }
        } finally {
            JapeSession.close(hnd);
            if (lockHandle != null) {
                lockHandle.release();
            }
        }
    }

}
