package br.com.meldaria.logistica.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.DefaultReferenceProxy;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.VOProperty;
import br.com.meldaria.logistica.helper.EfreteHelper;
import br.com.meldaria.logistica.helper.IPamcardConstantes;
import br.com.meldaria.logistica.helper.PagBemHelper;
import br.com.meldaria.logistica.helper.PamcardHelper;
import br.com.meldaria.logistica.helper.RepomHelper;
import br.com.meldaria.logistica.helper.SemPararHelper;
import br.com.meldaria.logistica.helper.SigaFacilHelper;
import br.com.meldaria.logistica.helper.SoapHelper;
import br.com.meldaria.logistica.helper.TargetHelper;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.comercial.util.print.PrintManager;
import br.com.meldaria.modelcore.comercial.util.print.model.PrintInfo;
import br.com.meldaria.modelcore.facades.LimpadorArquivosTemporariosJobBean;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.Report;
import br.com.meldaria.modelcore.util.ReportManager;
import br.com.meldaria.modulemgr.MGESession;
import br.com.meldaria.nfe.AssinadorNFe;
import br.com.meldaria.nfe.SanNFe;
import br.com.meldaria.nfe.SanNFeSession;
import br.com.meldaria.sps.enumeration.DocTaste;
import br.com.meldaria.sps.enumeration.DocType;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.Base64Impl;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ExceptionNavigator;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.ResourceLock;
import com.meldaria.util.SessionFile;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.UIDGenerator;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.servlet.http.HttpSession;
import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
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
                    // This records the CIOT, the payment code, the contract id and status "CE" on
                    // the afretamento, and the CIOT and contract id on the payment. Because it runs in its own
                    // transaction, the link survives even if the settlement steps below fail.
                    hnd.execWithTX(new JapeSession.TXBlock() {
                        public void doWithTx() throws Exception {
                            afretamentoVO.setProperty("NUCIOT", ciot);
                            afretamentoVO.setProperty("CODPGTO", pagamentoFinalVO.asBigDecimal("CODIGO"));
                            afretamentoVO.setProperty("IDCONTRATOPGTO", codigo);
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
                    String codigo = XMLUtils.SimpleXPath.getNodeText(erro, "erro_codigo");
                    String descricao = XMLUtils.SimpleXPath.getNodeText(erro, "erro_descricao");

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

    public void validarAberturaContratoRepom() throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            ServiceContext ctx = ServiceContext.getCurrent();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
            BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");
            BigDecimal codAft = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codAft");
            BigDecimal operacao = XMLUtils.getAttributeAsBigDecimal(paramsElem, "operacao");
            // The logged-in user's name is sent in the usuario field of the request.
            BigDecimal usuarioLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

            // The integration settings are read from the single configuration row whose key is 1.
            DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);

            // The afretamento is looked up by company, load order and afretamento code, in that
            // key order.
            PersistentLocalEntity persistentAfretamento = dwfEntityFacade.findEntityByPrimaryKey("TmsAfretamento", new Object[] { codEmp, ordemCarga, codAft });
            DynamicVO afretamentoVO = (DynamicVO) persistentAfretamento.getValueObject();

            // The afretamento must be CONFIRMADO before any other lookup or remote call is made.
            if (!"CONFIRMADO".equals(afretamentoVO.asString("STATUS"))) {
                throw new Exception("O afretamento deve estar confirmado.");
            }

            DynamicVO ordemCargaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemCarga", new Object[] { codEmp, ordemCarga });
            DynamicVO motoristaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", ordemCargaVO.asBigDecimal("CODPARCMOTORISTA"));
            DynamicVO veiculoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", ordemCargaVO.asBigDecimal("CODVEICULO"));
            String placaCarreta = null;

            BigDecimal codCarreta = null;

            // The trailer plate is taken from the highest filled trailer slot: CODVEI3 wins over
            // CODVEI2, which wins over CODVEI1. If none is set, an empty carreta_placa is sent.
            if (ordemCargaVO.asBigDecimal("CODVEI3") != null) {
                codCarreta = ordemCargaVO.asBigDecimal("CODVEI3");
            }

            if (codCarreta == null) {
                if (ordemCargaVO.asBigDecimal("CODVEI2") != null) {
                    codCarreta = ordemCargaVO.asBigDecimal("CODVEI2");
                }
            }

            if (codCarreta == null) {
                if (ordemCargaVO.asBigDecimal("CODVEI1") != null) {
                    codCarreta = ordemCargaVO.asBigDecimal("CODVEI1");
                }
            }

            if (codCarreta != null) {
                DynamicVO carreta1VO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", codCarreta);
                placaCarreta = carreta1VO.asString("PLACA");
            }

            DynamicVO usuarioVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", usuarioLogado);

            // A missing route stops the process before the SOAP request is built or sent.
            if (ordemCargaVO.asBigDecimal("CODROTA") == null) {
                throw new Exception("Rota deve ser informada na Viagem.");
            }

            DynamicVO proprietarioVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", veiculoVO.asBigDecimal("CODPARCPROPANTT"));

            StringBuilder xmlBody = new StringBuilder();

            xmlBody.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:exp=\"http://www.repom.com.br/RepomWS/Expedicao\">");
            xmlBody.append("    <soapenv:Header/>");
            xmlBody.append("    <soapenv:Body>");
            xmlBody.append("\t\t<exp:ValidaAberturaContrato>");
            xmlBody.append("\t\t<exp:strCliente>").append(configVO.asString("CODCLIENTEREP")).append("</exp:strCliente>");
            xmlBody.append("\t\t<exp:strAssinaturaDigital>").append(configVO.asString("ASSINATURAREP")).append("</exp:strAssinaturaDigital>");
            // The inner request is sent as text inside CDATA, so the service receives it as a
            // string parameter and not as child XML elements of the SOAP body.
            xmlBody.append("\t\t<exp:strXmlIn><![CDATA[");
            xmlBody.append("\t\t\t<valida_abertura_contrato>");
            xmlBody.append("\t\t\t\t<cartao>").append(afretamentoVO.asString("NROCARTAOADIANT")).append("</cartao>");
            xmlBody.append("\t\t\t\t<contratado_cnpj_cpf>").append(proprietarioVO.asString("CGC_CPF")).append("</contratado_cnpj_cpf>");
            xmlBody.append("\t\t\t\t<veiculo_placa>").append(veiculoVO.asString("PLACA")).append("</veiculo_placa>");
            xmlBody.append("\t\t\t\t<motorista_cpf>").append(motoristaVO.asString("CGC_CPF")).append("</motorista_cpf>");
            xmlBody.append("\t\t\t\t<carreta_placa>").append(StringUtils.getNullAsEmpty(placaCarreta)).append("</carreta_placa>");
            // A vehicle with no axle count is sent as 0 instead of null.
            xmlBody.append("\t\t\t\t<veiculo_carreta_eixos>").append(veiculoVO.asBigDecimalOrZero("NUMEIXOS")).append("</veiculo_carreta_eixos>");
            xmlBody.append("\t\t\t\t<operacao>").append(operacao).append("</operacao>");
            xmlBody.append("\t\t\t\t<valor_adiantamento>").append(afretamentoVO.asBigDecimalOrZero("VLRADIANT")).append("</valor_adiantamento>");
            // When the company has no CODEMPREPOM, "0" is sent rather than the literal text
            // "null".
            xmlBody.append("\t\t\t\t<filial_codigo_cliente>").append(ordemCargaVO.asString("Empresa.CODEMPREPOM") == null ? "0" : ordemCargaVO.asString("Empresa.CODEMPREPOM")).append("</filial_codigo_cliente>");
            xmlBody.append("\t\t\t\t<usuario>").append(usuarioVO.asString("NOMEUSU")).append("</usuario>");
            xmlBody.append("\t\t\t</valida_abertura_contrato>");
            xmlBody.append("\t\t]]></exp:strXmlIn>");
            xmlBody.append("\t\t<exp:strXmlOut/>");
            xmlBody.append("\t\t<exp:strXmlErr/>");
            xmlBody.append("\t</exp:ValidaAberturaContrato>");
            xmlBody.append("    </soapenv:Body>");
            xmlBody.append("</soapenv:Envelope>");

            if ("S".equals(configVO.asString("IMPXMLLOGREP"))) {
                // The digital signature is masked so it does not end up in the log
                String logBody = xmlBody.toString();
                String assinatura = configVO.asString("ASSINATURAREP");
                if (!StringUtils.isEmpty(assinatura)) {
                    // An empty signature is skipped because replacing "" would insert "****"
                    // between every character. replace() masks every occurrence, not just the
                    // element inside strClient's sibling.
                    logBody = logBody.replace(assinatura, "****");
                }
                System.out.println("Envio ValidaAberturaContrato: " + logBody);
            }

            // Only AMBIENTEREP = "P" selects the production endpoint. Any other value, including
            // null, sends the request to the QA endpoint.
            String retorno = SoapHelper.sendSoapRequest("P".equals(configVO.asString("AMBIENTEREP"))
                            ? "https://www.repom.com.br/repomws/expedicao.asmx"
                            : "https://qa.repom.com.br/repomws/expedicao.asmx",
                    "http://www.repom.com.br/RepomWS/Expedicao/ValidaAberturaContrato", xmlBody.toString());

            // A null reply is treated as a failure, so parsing never runs on an empty response.
            if (retorno == null) {
                throw new Exception("Não foi retornado resultado pelo Repom.");
            }

            if ("S".equals(configVO.asString("IMPXMLLOGREP"))) {
                System.out.println("Retorno ValidaAberturaContrato: " + retorno);
            }

            Document response = XMLUtils.buildDocumentFromString(retorno);
            Element rootResponse = response.getRootElement();
            String resultado = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//ValidaAberturaContratoResponse//ValidaAberturaContratoResult");

            // Only the exact text "true" counts as success. Any other result, including a missing
            // node, falls through to the error branch.
            if ("true".equals(resultado)) {
                StringBuffer result = new StringBuffer();
                String cobraTaxaAtivacao = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//ValidaAberturaContratoResponse//strXmlOut//valida_abertura_contrato//cartao//cobra_taxa_ativacao");
                String taxaAtivacao = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//ValidaAberturaContratoResponse//strXmlOut//valida_abertura_contrato//cartao//valor_taxa_ativacao");

                // The service flags use "1" for yes. Any other value, or an absent node, is shown
                // as "Não".
                result.append("Cobra taxa de ativação: ").append("1".equals(cobraTaxaAtivacao) ? "Sim" : "Não");

                if (!StringUtils.isEmpty(taxaAtivacao) ) {
                    result.append("\nValor taxa de ativação: ").append(taxaAtivacao);
                }

                addErros(rootResponse, "//cartao//cartao_erros//cartao_erro", result, "cartão");

                String saldo = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//valida_abertura_contrato//saldo_repom_20//saldo_atual");
                String saldoSuficiente = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//valida_abertura_contrato//saldo_repom_20//saldo_atual_suficiente_emissao_contrato");

                // Balance and sufficiency are shown only when a current balance was returned. The
                // sufficiency flag alone is not reported.
                if (!StringUtils.isEmpty(saldo)) {
                    result.append("\n\nSaldo: ").append(saldo);
                    result.append("\nSaldo suficiente: ").append("1".equals(saldoSuficiente) ? "Sim" : "Não");
                }

                String contratadoValidado = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//ValidaAberturaContratoResponse//strXmlOut//valida_abertura_contrato//contratado//retorno_antt//validado_antt");
                String contratadoRntrc = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//ValidaAberturaContratoResponse//strXmlOut//valida_abertura_contrato//contratado//retorno_antt//rntrc_data_validade");

                result.append("\n\nContratado validado ANTT: ").append("1".equals(contratadoValidado) ? "Sim" : "Não");

                if (!StringUtils.isEmpty(contratadoRntrc)) {
                    result.append("\nContratado data validade: ").append(contratadoRntrc);
                }

                addErros(rootResponse, "//contratado//contratado_erros//contratado_erro", result, "contratado");
                addErros(rootResponse, "//motorista//motorista_erros//motorista_erro", result, "motorista");
                addErros(rootResponse, "//operacao//operacao_erros//operacao_erro", result, "operação");
                addErros(rootResponse, "//filial//filial_erros//filial_erro", result, "filial");

                String veiculoValidado = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//valida_abertura_contrato//veiculo//retorno_antt//validado_antt");

                result.append("\n\nVeículo validado ANTT: ").append("1".equals(veiculoValidado) ? "Sim" : "Não");

                addErros(rootResponse, "//veiculo//veiculo_erros//veiculo_erro", result, "veículo");

                String carretaValidado = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//valida_abertura_contrato//carreta//retorno_antt//validado_antt");

                result.append("\n\nCarreta validada ANTT: ").append("1".equals(carretaValidado) ? "Sim" : "Não");

                addErros(rootResponse, "//carreta//carreta_erros//carreta_erro", result, "carreta");

                // The summary goes back to the caller in a CDATA "mensagem" element so the line
                // breaks and accents survive intact.
                XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "mensagem", result.toString());
            } else {
                StringBuffer mensagem = new StringBuffer();
                Collection<Element> erros = XMLUtils.SimpleXPath.selectNodes(rootResponse, "//erros//erro");

                for (Element erro : erros) {
                    String codigo = XMLUtils.SimpleXPath.getNodeText(erro, "erro_codigo");
                    String descricao = XMLUtils.SimpleXPath.getNodeText(erro, "erro_descricao");

                    mensagem.append(codigo).append("-").append(descricao).append("\n");
                }

                // If the service reports failure but lists no erro entries, the message stays
                // empty. The method then returns normally without an exception and without a
                // "mensagem" element.
                if (StringUtils.getEmptyAsNull(mensagem.toString()) != null) {
                    throw new Exception("Retorno Repom: " + mensagem.toString());
                }
            }
        } finally {
            // The session opened at the start is always closed, including when validation or the
            // remote call throws.
            JapeSession.close(hnd);
        }
    }

    /**
     * Appends one line per error found at the given path, labelled with nomeErro, for example
     * "\nErro cartão: 12-Cartão bloqueado". Entries whose description is empty are left out even
     * when they have a code. A path with no matches adds nothing.
     */
    private void addErros(Element rootResponse, String path, StringBuffer result, String nomeErro) {
        Collection<Element> erros = XMLUtils.SimpleXPath.selectNodes(rootResponse, path);

        for (Element erro : erros) {
            String codigo = XMLUtils.SimpleXPath.getNodeText(erro, "erro_codigo");
            String descricao = XMLUtils.SimpleXPath.getNodeText(erro, "erro_descricao");

            if (!StringUtils.isEmpty(descricao)) {
                result.append(String.format("\nErro %s: %s-%s", nomeErro, codigo, descricao));
            }
        }
    }

    /**
     * Cancels the Repom payment contract of one freight hire (afretamento), keyed by the codEmp,
     * ordemCarga and codAft attributes of the params element. On success it marks the hire and its
     * payment as cancelled, then reverses the advance and toll financial entries.
     */
    public void cancelarContratoRepom() throws Exception {
        final ServiceContext ctx = ServiceContext.getCurrent();
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            hnd = JapeSession.open();
            final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();

            final Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

            final BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
            final BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");
            final BigDecimal codAft = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codAft");

            final PersistentLocalEntity persistentAfretamento = dwfEntityFacade.findEntityByPrimaryKey("TmsAfretamento", new Object[]{codEmp, ordemCarga, codAft});
            final DynamicVO afretamentoVO = (DynamicVO) persistentAfretamento.getValueObject();

            // This session flag is set before any check or remote call, so it stays in effect for
            // the reversals further down.
            JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);

            // Only a confirmed hire can be cancelled, and it must carry a payment code. That code
            // is sent as processo_cliente_codigo and is later the key of the payment record.
            if (!"CONFIRMADO".equals(afretamentoVO.asString("STATUS"))) {
                throw new Exception("O afretamento deve estar confirmado.");
            }

            if (afretamentoVO.asBigDecimal("CODPGTO") == null) {
                throw new Exception("Afretamento sem número de contrato, não será possível cancelar.");
            }

            final BigDecimal usuarioLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
            final DynamicVO usuarioVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", usuarioLogado);
            final DynamicVO ordemCargaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemCarga", new Object[]{codEmp, ordemCarga});
            final DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);

            final StringBuilder xmlBody = new StringBuilder();
            xmlBody.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:exp=\"http://www.repom.com.br/RepomWS/Expedicao\">");
            xmlBody.append("    <soapenv:Header/>");
            xmlBody.append("    <soapenv:Body>");
            xmlBody.append("        <exp:CancelaContrato>");
            // The client code and the signature are written into the envelope without escaping. A
            // value holding a markup character would make the request malformed.
            xmlBody.append("\t\t    <exp:strCliente>").append(configVO.asString("CODCLIENTEREP")).append("</exp:strCliente>");
            xmlBody.append("\t\t    <exp:strAssinaturaDigital>").append(configVO.asString("ASSINATURAREP")).append("</exp:strAssinaturaDigital>");
            // The contract is sent as text inside CDATA, so its tags are not part of the SOAP
            // envelope.
            xmlBody.append("\t\t\t<exp:strXmlIn><![CDATA[");
            xmlBody.append("\t\t\t    <Contrato>");

            xmlBody.append("\t\t\t        <cliente_codigo>").append(configVO.asString("CODCLIENTEREP")).append("</cliente_codigo>");
            xmlBody.append("\t\t\t        <processo_transporte_codigo>").append(afretamentoVO.asString("IDCONTRATOPGTO")).append("</processo_transporte_codigo>");
            xmlBody.append("\t\t\t        <processo_cliente_codigo>").append(afretamentoVO.asBigDecimal("CODPGTO").toString()).append("</processo_cliente_codigo>");
            // When the company of the load order has no Repom branch code, "0" is sent.
            xmlBody.append("\t\t\t        <filial_codigo_cliente>").append(ordemCargaVO.asString("Empresa.CODEMPREPOM") == null ? "0" : ordemCargaVO.asString("Empresa.CODEMPREPOM")).append("</filial_codigo_cliente>");
            xmlBody.append("\t\t\t        <login>").append(usuarioVO.asString("NOMEUSU")).append("</login>");
            xmlBody.append("\t\t\t    </Contrato>");

            xmlBody.append("\t\t\t]]></exp:strXmlIn>");
            xmlBody.append("\t\t\t<exp:strXmlOut/>");
            xmlBody.append("\t\t\t<exp:strXmlErr/>");
            xmlBody.append("\t\t</exp:CancelaContrato>");
            xmlBody.append("    </soapenv:Body>");
            xmlBody.append("</soapenv:Envelope>");

            // The signature is masked only in the logged copy. The request that is sent still
            // carries it.
            if ("S".equals(configVO.asString("IMPXMLLOGREP"))) {
                // the digital signature is a credential and is masked in the log
                String xmlLog = xmlBody.toString();
                String assinatura = configVO.asString("ASSINATURAREP");
                if (StringUtils.isNotEmpty(assinatura)) {
                    xmlLog = xmlLog.replace(assinatura, "****");
                }
                System.out.println("Envio CancelaContrato: " + xmlLog);
            }

            // AMBIENTEREP = "P" selects the production host. Any other value, including null,
            // selects the QA host.
            String retorno = SoapHelper.sendSoapRequest(
                    "P".equals(configVO.asString("AMBIENTEREP")) ? "https://www.repom.com.br/repomws/expedicao.asmx" : "https://qa.repom.com.br/repomws/expedicao.asmx",
                    "http://www.repom.com.br/RepomWS/Expedicao/CancelaContrato",
                    xmlBody.toString()
            );

            if (retorno == null) {
                throw new Exception("Não foi retornado resultado pelo Repom.");
            }

            if ("S".equals(configVO.asString("IMPXMLLOGREP"))) {
                System.out.println("Retorno CancelaContrato: " + retorno);
            }

            final Document response = XMLUtils.buildDocumentFromString(retorno);
            final Element rootResponse = response.getRootElement();

            final String resultado = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//CancelaContratoResponse//CancelaContratoResult");

            // When the result is not "true" but no erro node is found, the method returns without
            // error and changes nothing.
            if (!"true".equals(resultado)) {
                final StringBuffer mensagem = new StringBuffer();
                final Collection<Element> erros = XMLUtils.SimpleXPath.selectNodes(rootResponse, "//erros//erro");
                for (Element erro : erros) {
                    // Each line of the message is built as code-description of this erro node.
                    String codigo = XMLUtils.SimpleXPath.getNodeText(erro, "erro_codigo");
                    String descricao = XMLUtils.SimpleXPath.getNodeText(erro, "erro_descricao");
                    mensagem.append(codigo).append("-").append(descricao).append("\n");
                }

                if (StringUtils.getEmptyAsNull(mensagem.toString()) != null) {
                    throw new Exception("Retorno Repom: " + mensagem.toString());
                }
            } else {
                // The hire status and the payment cancel time are written in one transaction, and
                // only after Repom has confirmed the cancellation. The reversals below run outside
                // this transaction, so a failed reversal does not undo these two updates.
                hnd.execWithTX(new JapeSession.TXBlock() {
                    @Override
                    public void doWithTx() throws Exception {
                        afretamentoVO.setProperty("STATUSPGTO", "CC");
                        persistentAfretamento.setValueObject((EntityVO) afretamentoVO);

                        final PersistentLocalEntity persistentPagamento = dwfEntityFacade.findEntityByPrimaryKey("TmsPagamentoAfretamento", afretamentoVO.asBigDecimal("CODPGTO"));
                        final DynamicVO pagamentoVO = (DynamicVO) persistentPagamento.getValueObject();

                        pagamentoVO.setProperty("DHCANCELA", TimeUtils.getNow());
                        persistentPagamento.setValueObject((EntityVO) pagamentoVO);
                    }
                });

                // Advance items are reversed first and toll items second. Only items with a
                // positive NUFIN, meaning a linked financial entry, are reversed.
                Collection<DynamicVO> itensAfretamentoAdiantamento = dwfEntityFacade.findByDynamicFinderAsVO(
                        new FinderWrapper("TmsItensAfretamento", "this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.CODAFT = ? AND this.CODTIPCOB = ?",
                                new Object[]{afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA"), afretamentoVO.asBigDecimal("CODAFT"), IPamcardConstantes.ADIANTAMENTO_FRETE}));

                String mensagemProblema = "";

                for (DynamicVO itemAftVO : itensAfretamentoAdiantamento) {
                    if (itemAftVO.asInt("NUFIN") > 0) {
                        // A failed reversal does not stop the loop. Its last non-empty message is
                        // collected, so the remaining entries are still tried.
                        try {
                            final DynamicVO finVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", itemAftVO.asBigDecimal("NUFIN"));
                            RepomHelper.estornar(hnd, dwfEntityFacade, jdbc, finVO, usuarioLogado);
                        } catch (Exception e) {
                            e.printStackTrace();

                            if (StringUtils.isNotEmpty(mensagemProblema)) {
                                mensagemProblema = mensagemProblema + ", ";
                            }

                            mensagemProblema = mensagemProblema + ExceptionNavigator.getLastNotEmptyMessage(e);
                        }
                    }
                }

                // The same query is run again, this time for the toll charge type. Its results
                // reuse the advance variable.
                itensAfretamentoAdiantamento = dwfEntityFacade.findByDynamicFinderAsVO(
                        new FinderWrapper("TmsItensAfretamento", "this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.CODAFT = ? AND this.CODTIPCOB = ?",
                                new Object[]{afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA"), afretamentoVO.asBigDecimal("CODAFT"), IPamcardConstantes.PEDAGIO_FRETE}));

                for (DynamicVO itemAftVO : itensAfretamentoAdiantamento) {
                    if (itemAftVO.asInt("NUFIN") > 0) {
                        try {
                            final DynamicVO finVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", itemAftVO.asBigDecimal("NUFIN"));
                            RepomHelper.estornar(hnd, dwfEntityFacade, jdbc, finVO, usuarioLogado);
                        } catch (Exception e) {
                            e.printStackTrace();

                            if (StringUtils.isNotEmpty(mensagemProblema)) {
                                mensagemProblema = mensagemProblema + ", ";
                            }

                            mensagemProblema = mensagemProblema + ExceptionNavigator.getLastNotEmptyMessage(e);
                        }
                    }
                }

                // Every collected reversal failure is reported together, joined by ", ". The
                // status update above has already been committed by then.
                if (StringUtils.isNotEmpty(mensagemProblema)) {
                    throw new Exception(mensagemProblema);
                }
            }
        } finally {
            // The JDBC session is closed before the Jape session. Both closes are reached even
            // when the open or the lookups failed before these were assigned.
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Queries Repom for the client's operations and copies each operation into an operacoes
     * element in the service response. Every child field is copied as CDATA under its own name.
     */
    public void carregaOperacoesRepom() throws Exception {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();

            ServiceContext ctx = ServiceContext.getCurrent();

            final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            // Configuration always comes from the TmsConfiguracao record with key 1. This record
            // supplies the credentials, the environment and the log flag.
            final DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);

            final StringBuilder xmlBody = new StringBuilder();
            xmlBody.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:int=\"http://www.repom.com.br/RepomIntegracaoWs/Integracao\">");
            xmlBody.append("    <soapenv:Header/>");
            xmlBody.append("    <soapenv:Body>");
            xmlBody.append("        <int:ConsultaOperacoes>");
            xmlBody.append("\t\t    <int:strCliente>").append(configVO.asString("CODCLIENTEREP")).append("</int:strCliente>");
            xmlBody.append("\t\t    <int:strAssinaturaDigital>").append(configVO.asString("ASSINATURAREP")).append("</int:strAssinaturaDigital>");
            xmlBody.append("\t\t\t<int:strXmlOut/>");
            xmlBody.append("\t\t\t<int:strXmlErr/>");
            xmlBody.append("\t\t</int:ConsultaOperacoes>");
            xmlBody.append("    </soapenv:Body>");
            xmlBody.append("</soapenv:Envelope>");

            // The signature is masked only in the logged copy. The request that is sent still
            // carries it.
            if ("S".equals(configVO.asString("IMPXMLLOGREP"))) {
                // the digital signature is a credential and is masked in the log
                String xmlLog = xmlBody.toString();
                String assinatura = configVO.asString("ASSINATURAREP");
                if (StringUtils.isNotEmpty(assinatura)) {
                    xmlLog = xmlLog.replace(assinatura, "****");
                }
                System.out.println("Envio ConsultaOperacoes: " + xmlLog);
            }

            // AMBIENTEREP = "P" selects the production host. Any other value, including null,
            // selects the QA host.
            String retorno = SoapHelper.sendSoapRequest(
                    "P".equals(configVO.asString("AMBIENTEREP")) ? "https://www.repom.com.br/repomintegracaows/integracao/integracao.asmx" : "https://qa.repom.com.br/repomintegracaows/integracao/integracao.asmx",
                    "http://www.repom.com.br/RepomIntegracaoWs/Integracao/ConsultaOperacoes",
                    xmlBody.toString()
            );

            if (retorno == null) {
                throw new Exception("Não foi retornado resultado pelo Repom.");
            }

            if ("S".equals(configVO.asString("IMPXMLLOGREP"))) {
                System.out.println("Retorno ConsultaOperacoes: " + retorno);
            }

            final Document response = XMLUtils.buildDocumentFromString(retorno);
            final Element rootResponse = response.getRootElement();

            final String resultado = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//ConsultaOperacoesResponse//ConsultaOperacoesResult");

            if ("true".equals(resultado)) {
                // Only operacao nodes found under strXmlOut in the response are read. If none are
                // found, an empty operacoes element is still added.
                final Collection<Element> operacoes = XMLUtils.SimpleXPath.selectNodes(rootResponse, "//ConsultaOperacoesResponse//strXmlOut//operacoes//operacao");
                final Element operacoesElem = new Element("operacoes");
                for (Element operacao : operacoes) {
                    final Element operacaoElem = new Element("operacao");
                    final Collection<Element> fields = operacao.getChildren();
                    for (Element item : fields) {
                        XMLUtils.addCDATAContentElement(operacaoElem, item.getName(), XMLUtils.getContentAsString(item));
                    }

                    operacoesElem.addContent(operacaoElem);
                }

                // This step changes only the response body. No data is written to the database.
                ctx.getBodyElement().addContent(operacoesElem);
            } else {
                // As with the cancellation, a result other than "true" that has no erro nodes ends
                // quietly, with no operations added.
                final StringBuffer mensagem = new StringBuffer();
                final Collection<Element> erros = XMLUtils.SimpleXPath.selectNodes(rootResponse, "//erros//erro");
                for (Element erro : erros) {
                    String codigo = XMLUtils.SimpleXPath.getNodeText(erro, "erro_codigo");
                    String descricao = XMLUtils.SimpleXPath.getNodeText(erro, "erro_descricao");
                    mensagem.append(codigo).append("-").append(descricao).append("\n");
                }

                if (StringUtils.getEmptyAsNull(mensagem.toString()) != null) {
                    throw new Exception("Retorno Repom: " + mensagem.toString());
                }
            }
        } finally {
            JapeSession.close(hnd);
        }
    }


    public void solicitarRoteiroRepom() throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            ServiceContext ctx = ServiceContext.getCurrent();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal codRota = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codRota");
            DynamicVO rotaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Rota", new Object[] { codRota });
            // The TMS configuration is read from the fixed key 1.
            DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);
            // Client code and signature are checked before the route fields, so a missing
            // configuration is reported even when the route is also incomplete.
            if (StringUtils.isEmpty(configVO.asString("CODCLIENTEREP"))) {
                throw new Exception("Código Cliente não configurado.");
            }
            if (StringUtils.isEmpty(configVO.asString("ASSINATURAREP"))) {
                throw new Exception("Assinatura Digital não configurada na rota.");
            }
            // asInt reports a null column as 0, so this one check catches both an empty city and a
            // zero city.
            if (rotaVO.asInt("CODCIDORIG") == 0) {
                throw new Exception("Cidade Origem não configurada na rota.");
            }
            if (rotaVO.asInt("CODCIDDEST") == 0) {
                throw new Exception("Cidade Destino não configurada.");
            }
            BigDecimal codCidOrig = rotaVO.asBigDecimal("CODCIDORIG");
            BigDecimal codCidDest = rotaVO.asBigDecimal("CODCIDDEST");
            BigDecimal getCodIBGEOrig = RepomHelper.getCodIBGE(codCidOrig);
            BigDecimal getCodIBGEDest = RepomHelper.getCodIBGE(codCidDest);
            // getValueOrZero makes a null IBGE code fail here, just like a zero one, before any
            // XML is built.
            if (BigDecimalUtil.getValueOrZero(getCodIBGEOrig).intValue() == 0) {
                throw new Exception("Código IBGE da Cidade Origem não configurada.");
            }
            if (BigDecimalUtil.getValueOrZero(getCodIBGEDest).intValue() == 0) {
                throw new Exception("Código IBGE da Cidade Destino não configurada.");
            }
            StringBuilder xmlBody = new StringBuilder();
            xmlBody.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:int=\"http://www.repom.com.br/RepomIntegracaoWs/Integracao\">");
            xmlBody.append("    <soapenv:Header/>");
            xmlBody.append("    <soapenv:Body>");
            xmlBody.append("\t\t<int:SolicitaRoteiro>");
            xmlBody.append("\t\t\t<int:strCliente>").append(configVO.asString("CODCLIENTEREP")).append("</int:strCliente>");
            xmlBody.append("\t\t\t<int:strAssinaturaDigital>").append(configVO.asString("ASSINATURAREP")).append("</int:strAssinaturaDigital>");
            xmlBody.append("\t\t\t<int:strXmlIn>");
            // The inner request travels as text inside CDATA in strXmlIn, so it is not parsed as
            // part of the SOAP envelope. Values appended into either part are not escaped.
            xmlBody.append("\t\t\t\t<![CDATA[<solicita_roteiros>");
            xmlBody.append("\t\t\t\t<roteiro>");
            xmlBody.append("\t\t\t\t\t<roteiro_codigo_cliente>").append(rotaVO.asBigDecimal("CODROTA")).append("</roteiro_codigo_cliente>");
            xmlBody.append("\t\t\t\t\t<cidade_origem_ibge>").append(getCodIBGEOrig).append("</cidade_origem_ibge>");
            xmlBody.append("\t\t\t\t\t<cidade_origem_cep />");
            xmlBody.append("\t\t\t\t\t<estado_origem>").append(RepomHelper.getNomeUF(codCidOrig)).append("</estado_origem>");
            xmlBody.append("\t\t\t\t\t<cidade_destino_ibge>").append(getCodIBGEDest).append("</cidade_destino_ibge>");
            xmlBody.append("\t\t\t\t\t<cidade_destino_cep />");
            xmlBody.append("\t\t\t\t\t<estado_destino>").append(RepomHelper.getNomeUF(codCidDest)).append("</estado_destino>");
            xmlBody.append("\t\t\t\t\t<tipo_processo_transporte>0</tipo_processo_transporte>");
            xmlBody.append("\t\t\t\t\t<tempo_previsto_viagem />");
            xmlBody.append("\t\t\t\t\t<tipo_local_quitacao />");
            xmlBody.append("\t\t\t\t\t<codigo_local_quitacao />");
            // ida_volta is 1 only when IDAEVOLTA holds exactly "IDAVOLTA". Any other value,
            // including null, sends 0.
            xmlBody.append("\t\t\t\t\t<ida_volta>").append("IDAVOLTA".equals(rotaVO.asString("IDAEVOLTA")) ? "1" : "0").append("</ida_volta>");
            // altera_roteiro is 1 when the route already has a CODROTAREPOM, so the request
            // updates the Repom route instead of creating a new one.
            xmlBody.append("\t\t\t\t\t<altera_roteiro>").append(rotaVO.asInt("CODROTAREPOM") == 0 ? "0" : "1").append("</altera_roteiro>");
            xmlBody.append("\t\t\t\t\t<observacao>").append(StringUtils.getNullAsEmpty(rotaVO.asString("OBS"))).append("</observacao>");
            xmlBody.append("\t\t\t\t\t<vias>");
            // The <vias> element is always sent. It holds one <via> only when ROTEIRO has text.
            if (!StringUtils.isEmpty(rotaVO.asString("ROTEIRO"))) {
                xmlBody.append("\t\t\t\t\t    <via>");
                xmlBody.append("\t\t\t\t\t\t    <via_descricao>").append(StringUtils.getNullAsEmpty(rotaVO.asString("ROTEIRO"))).append("</via_descricao>");
                xmlBody.append("\t\t\t\t\t    </via>");
            }
            xmlBody.append("\t\t\t\t\t</vias>");
            xmlBody.append("\t\t\t\t</roteiro>");
            xmlBody.append("\t\t\t\t</solicita_roteiros>]]>");
            xmlBody.append("\t\t\t</int:strXmlIn>");
            xmlBody.append("\t\t\t<int:strXmlErr/>");
            xmlBody.append("\t\t</int:SolicitaRoteiro>");
            xmlBody.append("    </soapenv:Body>");
            xmlBody.append("</soapenv:Envelope>");
            
       
            // With IMPXMLLOGREP = "S", the full envelope, including the digital signature, is
            // printed to standard output.
            if("S".equals(configVO.asString("IMPXMLLOGREP"))) {
                System.out.println("Envio SolicitaRoteiro: " + xmlBody.toString());
            }
            
            // AMBIENTEREP "P" selects the production endpoint. Any other value, including null,
            // selects the QA endpoint.
            String retorno = SoapHelper.sendSoapRequest(
                "P".equals(configVO.asString("AMBIENTEREP")) ? "https://www.repom.com.br/repomintegracaows/integracao/integracao.asmx" : "https://qa.repom.com.br/repomintegracaows/integracao/integracao.asmx",
                "http://www.repom.com.br/RepomIntegracaoWs/Integracao/SolicitaRoteiro", xmlBody.toString());
            if (retorno == null) {
                throw new Exception( "Não foi retornado resultado pelo Repom.");
            }
            if ("S".equals(configVO.asString("IMPXMLLOGREP"))) {
                System.out.println("Retorno SolicitaRoteiro: " + retorno);
            }
            Document response = XMLUtils.buildDocumentFromString(retorno);
            Element rootResponse = response.getRootElement();
            String result = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//SolicitaRoteiroResponse//SolicitaRoteiroResult");
            // Success is only the literal text "true" in SolicitaRoteiroResult. Anything else,
            // including a missing node, goes to error collection. If no erro nodes come back,
            // nothing is thrown and the call returns as if it had succeeded.
            if (!"true".equals(result)) {
                StringBuffer mensagem = new StringBuffer();
                Collection<Element> erros = XMLUtils.SimpleXPath.selectNodes(rootResponse, "//erros//erro");
                for (Element erro : erros) {
                    String codigo = XMLUtils.SimpleXPath.getNodeText(erro, "erro_codigo");
                    String descricao = XMLUtils.SimpleXPath.getNodeText(erro, "erro_descricao");
                    mensagem.append(codigo).append("-").append(descricao).append("\n");
                }
                // The exception is raised only when at least one erro line was collected.
                if (StringUtils.getEmptyAsNull(mensagem.toString()) != null) {
                    throw new Exception( "Retorno Repom: " + mensagem.toString());
                }
            } 
        } 
        finally {
            // The session is closed on every path, including the validation exceptions above. A
            // null handle is passed when open() itself fails.
            JapeSession.close(hnd);
        }
    }

    /**
     * Queries the Repom routes between the origin and destination of the given route. The result
     * is written as <roteiros> into the service response, with a per-axle toll value for each
     * route.
     */
    public void consultarRoteiroRepom() throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            ServiceContext ctx = ServiceContext.getCurrent();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal codRota = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codRota");
            DynamicVO rotaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Rota", new Object[] { codRota });
            DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);
            // Unlike solicitarRoteiroRepom, this method does not check that the client code and
            // signature are set, so empty values are sent as they are.
            if (rotaVO.asInt("CODCIDORIG") == 0) {
                throw new Exception("Cidade Origem não configurada na rota.");
            }
            if (rotaVO.asInt("CODCIDDEST") == 0) {
                throw new Exception("Cidade Destino não configurada.");
            }
            BigDecimal codCidOrig = rotaVO.asBigDecimal("CODCIDORIG");
            BigDecimal codCidDest = rotaVO.asBigDecimal("CODCIDDEST");
            BigDecimal getCodIBGEOrig = RepomHelper.getCodIBGE(codCidOrig);
            BigDecimal getCodIBGEDest = RepomHelper.getCodIBGE(codCidDest);
            if (BigDecimalUtil.getValueOrZero(getCodIBGEOrig).intValue() == 0) {
                throw new Exception("Código IBGE da Cidade Origem não configurada.");
            }
            if (BigDecimalUtil.getValueOrZero(getCodIBGEDest).intValue() == 0) {
                throw new Exception("Código IBGE da Cidade Destino não configurada.");
            }
            StringBuilder xmlBody = new StringBuilder();
            xmlBody.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:int=\"http://www.repom.com.br/RepomIntegracaoWs/Integracao\">");
            xmlBody.append("    <soapenv:Header/>");
            xmlBody.append("    <soapenv:Body>");
            xmlBody.append("      <int:ConsultaRoteiros>");
            xmlBody.append("         <int:strCliente>").append(configVO.asString("CODCLIENTEREP")).append("</int:strCliente>");
            xmlBody.append("         <int:strAssinaturaDigital>").append(configVO.asString("ASSINATURAREP")).append("</int:strAssinaturaDigital>");
            xmlBody.append("         <int:strEstadoOrigem>").append(RepomHelper.getNomeUF(codCidOrig)).append("</int:strEstadoOrigem>");
            xmlBody.append("         <int:strCidadeOrigem/>");
            xmlBody.append("         <int:strCEPOrigem/>");
            xmlBody.append("         <int:strCodigoIBGEOrigem>").append(getCodIBGEOrig).append("</int:strCodigoIBGEOrigem>");
            xmlBody.append("         <int:strEstadoDestino>").append(RepomHelper.getNomeUF(codCidDest)).append("</int:strEstadoDestino>");
            xmlBody.append("         <int:strCidadeDestino/>");
            xmlBody.append("         <int:strCEPDestino/>");
            xmlBody.append("         <int:strCodigoIBGEDestino>").append(getCodIBGEDest).append("</int:strCodigoIBGEDestino>");
            xmlBody.append("      </int:ConsultaRoteiros>");
            xmlBody.append("    </soapenv:Body>");
            xmlBody.append("</soapenv:Envelope>");
            if("S".equals(configVO.asString("IMPXMLLOGREP"))) {
                System.out.println("Envio ConsultaRoteiros: " + xmlBody.toString());
            }
            String retorno = SoapHelper.sendSoapRequest(
                "P".equals(configVO.asString("AMBIENTEREP")) ? "https://www.repom.com.br/repomintegracaows/integracao/integracao.asmx" : "https://qa.repom.com.br/repomintegracaows/integracao/integracao.asmx",
                "http://www.repom.com.br/RepomIntegracaoWs/Integracao/ConsultaRoteiros", xmlBody.toString());
             Element roteirosElem = new Element("roteiros");
            if (retorno == null) {
                throw new Exception( "Não foi retornado resultado pelo Repom.");
            }
            if("S".equals(configVO.asString("IMPXMLLOGREP"))) {
            	System.out.println("Retorno ConsultaRoteiros: " + retorno);
            }
            Document response = XMLUtils.buildDocumentFromString(retorno);
            Element rootResponse = response.getRootElement();
            String result = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//ConsultaRoteirosResponse//ConsultaRoteirosResult");
            // Here a missing or non-"true" result goes to the error branch. If that branch finds
            // no erro nodes, an empty <roteiros> is still returned.
            if ("true".equals(result)) {
                // Each roteiro in the reply becomes one <roteiro> element under <roteiros>. An
                // empty list still adds an empty <roteiros> to the response body.
                Collection<Element> roteiros = XMLUtils.SimpleXPath.selectNodes(rootResponse, "//ConsultaRoteirosResponse//strXmlOut//roteiros//roteiro");
	        for (Element roteiro : roteiros) {
	        	Element roteiroElem = new Element("roteiro");
	            Collection<Element> fields = roteiro.getChildren();
	            BigDecimal codRotaRepom = null;
	            BigDecimal codPercurso = null;
	            for (Element item : fields) {
	            	// Every child of the returned roteiro is copied as a CDATA element under its
	            	// own name, so fields the caller does not know about still reach it. Only
	            	// roteiro_codigo and percurso_codigo are also read here.
	            	XMLUtils.addCDATAContentElement(roteiroElem,item.getName(),XMLUtils.getContentAsString(item));
	            	if("roteiro_codigo".equalsIgnoreCase(item.getName())){
	            		codRotaRepom = XMLUtils.getContentAsBigDecimal(item);
	            	}else if("percurso_codigo".equalsIgnoreCase(item.getName())) {
	            		codPercurso = XMLUtils.getContentAsBigDecimal(item);
	            	}
	            }
	            BigDecimal vlrPedagio = BigDecimal.ZERO;
	            // The toll lookup needs both the route code and the path code from the reply. If
	            // either is missing, valor_pedagio is written as 0.00 rather than failing the
	            // whole query.
	            if(codRotaRepom != null && codPercurso != null) {
		            //Integrar com o Pedágio da Repom,
	            	BigDecimal numEixos = BigDecimal.valueOf(2);
		            // The toll is requested for a fixed two axles and then divided by two, so the
		            // value sent back is per axle. For example, a returned 37.50 becomes 18.75. A
		            // null from the helper counts as zero, and zero divided by two stays zero.
		            vlrPedagio = BigDecimalUtil.getValueOrZero(RepomHelper.getValorPedagio(null,numEixos,codRotaRepom,codPercurso));
		            vlrPedagio = vlrPedagio.divide(numEixos,BigDecimalUtil.MATH_CTX);
                }
	           
               // The value is rounded to 2 decimal places only at output. The division above keeps
               // the precision of BigDecimalUtil.MATH_CTX.
               XMLUtils.addCDATAContentElement(roteiroElem, "valor_pedagio",BigDecimalUtil.getRounded(vlrPedagio,2));
               roteirosElem.addContent(roteiroElem);
	        }
            } else {
                StringBuffer mensagem = new StringBuffer();
                Collection<Element> erros = XMLUtils.SimpleXPath.selectNodes( rootResponse, "//erros//erro");
                for (Element erro : erros) {
                    String codigo = XMLUtils.SimpleXPath.getNodeText( erro, "erro_codigo");
                    String descricao = XMLUtils.SimpleXPath.getNodeText( erro, "erro_descricao");
                    mensagem.append(codigo).append("-").append(descricao).append("\n");
                }
                if (StringUtils.getEmptyAsNull(mensagem.toString()) != null) {
                    throw new Exception("Retorno Repom: " + mensagem.toString());
                }
            }
            ctx.getBodyElement().addContent(roteirosElem);
        }
        finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Interrupts the Repom contract of a confirmed freight (afretamento). It first checks the
     * freight and its payment, then sends InterrompeContrato. After a successful reply it records
     * the protocol, marks the payment status and reverses and settles the linked advance financial
     * entries. The outcome text is returned in the "mensagem" element of the response body.
     */
    public void interromperContratoRepom() throws Exception {

        ServiceContext ctx = ServiceContext.getCurrent();

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            hnd = JapeSession.open();

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();

            Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
            BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");
            BigDecimal codAft = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codAft");
            BigDecimal codMotivo = XMLUtils.getAttributeAsBigDecimal(paramsElem, "motivo");
            String observacao = XMLUtils.getContentChildAsString(paramsElem, "observacao");

            // The logged-in user is the one recorded on the reversal and the settlement.
            BigDecimal usuarioLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

            PersistentLocalEntity persistentAfretamento;
            DynamicVO afretamentoVO;
            persistentAfretamento = dwfEntityFacade.findEntityByPrimaryKey("TmsAfretamento",
                    new Object[] { codEmp, ordemCarga, codAft });
            afretamentoVO = (DynamicVO) persistentAfretamento.getValueObject();
            // Only confirmed freights with a payment record (CODPGTO) can be interrupted.
            if (!"CONFIRMADO".equals(afretamentoVO.asString("STATUS"))) {
                throw new Exception("O afretamento deve estar confirmado.");
            }
            if (afretamentoVO.asBigDecimal("CODPGTO") == null) {
                throw new Exception("Afretamento sem número de contrato, não será possível cancelar.");
            }

            PersistentLocalEntity persistentPagamento = dwfEntityFacade.findEntityByPrimaryKey("TmsPagamentoAfretamento",
                    afretamentoVO.asBigDecimal("CODPGTO"));
            DynamicVO pagamentoVO = (DynamicVO) persistentPagamento.getValueObject();
            // The payment record must be of type "CR". Other payment types are rejected here.
            if (!"CR".equals(pagamentoVO.asString("TIPO"))) {
                throw new Exception("Apenas contratos da Repom podem ser interrompido por esta opção.");
            }

            DynamicVO ordemCargaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemCarga",
                    new Object[] { codEmp, ordemCarga });
            // The integration settings are always read from the TmsConfiguracao row with key 1.
            DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao",
                    BigDecimal.ONE);

            // free text goes into the inner XML, so its markup characters are escaped
            String observacaoXml = observacao == null ? null
                    : observacao.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");

            StringBuilder xmlBody = new StringBuilder();
            xmlBody.append(
                    "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:int=\"http://www.repom.com.br/RepomIntegracaoWs/Integracao\">");
            xmlBody.append("    <soapenv:Header/>");
            xmlBody.append("    <soapenv:Body>");
            xmlBody.append("		<int:InterrompeContrato>");
            xmlBody.append("			<int:strCliente>").append(configVO.asString("CODCLIENTEREP"))
                    .append("</int:strCliente>");
            xmlBody.append("			<int:strAssinaturaDigital>").append(configVO.asString("ASSINATURAREP"))
                    .append("</int:strAssinaturaDigital>");
            xmlBody.append("			<int:strXmlIn>");
            // The inner request travels as text inside strXmlIn, so it is wrapped in CDATA rather
            // than sent as nested elements.
            xmlBody.append("				<![CDATA[<interrompe_contrato>");
            xmlBody.append("			        <processo_transporte_codigo>")
                    .append(afretamentoVO.asString("IDCONTRATOPGTO")).append("</processo_transporte_codigo>");
            xmlBody.append("			        <processo_cliente_codigo>")
                    .append(afretamentoVO.asBigDecimal("CODPGTO").toString()).append("</processo_cliente_codigo>");
            // A company without a Repom branch code is sent as "0".
            xmlBody.append("			        <processo_cliente_filial_codigo_cliente>")
                    .append(ordemCargaVO.asString("Empresa.CODEMPREPOM") == null ? "0"
                            : ordemCargaVO.asString("Empresa.CODEMPREPOM"))
                    .append("</processo_cliente_filial_codigo_cliente>");
            xmlBody.append("			        <motivo>").append(codMotivo).append("</motivo>");
            xmlBody.append("			        <observacao>").append(observacaoXml).append("</observacao>");
            xmlBody.append("				</interrompe_contrato>]]>");
            xmlBody.append("			</int:strXmlIn>");
            xmlBody.append("			<int:strXmlErr/>");
            xmlBody.append("		</int:InterrompeContrato>");
            xmlBody.append("    </soapenv:Body>");
            xmlBody.append("</soapenv:Envelope>");

            // Request logging is on only when IMPXMLLOGREP is "S". Every occurrence of the
            // signature value is replaced by "****" before printing.
            if ("S".equals(configVO.asString("IMPXMLLOGREP"))) {
                // the digital signature is masked before logging
                String assinatura = configVO.asString("ASSINATURAREP");
                String xmlLog = xmlBody.toString();
                if (assinatura != null && !assinatura.isEmpty()) {
                    xmlLog = xmlLog.replace(assinatura, "****");
                }
                System.out.println("Envio InterrompeContrato: " + xmlLog);
            }

            // AMBIENTEREP "P" selects the production host. Any other value, including null, goes
            // to the QA host.
            String retorno = SoapHelper.sendSoapRequest(
                    "P".equals(configVO.asString("AMBIENTEREP"))
                            ? "https://www.repom.com.br/repomintegracaows/integracao/integracao.asmx"
                            : "https://qa.repom.com.br/repomintegracaows/integracao/integracao.asmx",
                    "http://www.repom.com.br/RepomIntegracaoWs/Integracao/InterrompeContrato", xmlBody.toString());

            if (retorno == null) {
                throw new Exception("Não foi retornado resultado pelo Repom.");
            }
            if ("S".equals(configVO.asString("IMPXMLLOGREP"))) {
                System.out.println("Retorno InterrompeContrato: " + retorno);
            }

            final Document response = XMLUtils.buildDocumentFromString(retorno);
            final Element rootResponse = response.getRootElement();

            String result = XMLUtils.SimpleXPath.getNodeText(rootResponse,
                    "//InterrompeContratoResponse//InterrompeContratoResult");

            // Any result other than the literal "true" fails, including a missing node. If the
            // reply carries no erro nodes, the message after "Retorno Repom: " is empty.
            if (!"true".equals(result)) {
                StringBuffer mensagem = new StringBuffer();
                Collection<Element> erros = XMLUtils.SimpleXPath.selectNodes(rootResponse, "//erros//erro");
                for (Element erro : erros) {
                    String codigo = XMLUtils.SimpleXPath.getNodeText(erro, "erro_codigo");
                    String descricao = XMLUtils.SimpleXPath.getNodeText(erro, "erro_descricao");
                    mensagem.append(codigo).append("-").append(descricao).append("\n");
                }

                throw new Exception("Retorno Repom: " + mensagem.toString());

            }

            String strVltRecuperado = XMLUtils.SimpleXPath.getNodeText(rootResponse,
                    "//InterrompeContratoResponse//strXmlOut//interrompe_contrato//valor_recuperado");
            String dataPagamento = XMLUtils.SimpleXPath.getNodeText(rootResponse,
                    "//InterrompeContratoResponse//strXmlOut//interrompe_contrato//valor_recuperado_data_vencimento");
            String tipo = XMLUtils.SimpleXPath.getNodeText(rootResponse,
                    "//InterrompeContratoResponse//strXmlOut//interrompe_contrato//interrupcao_tipo");
            String protocolo = XMLUtils.SimpleXPath.getNodeText(rootResponse,
                    "//InterrompeContratoResponse//strXmlOut//interrompe_contrato//protocolo_interrupcao");

            final StringBuffer msgBuf = new StringBuffer();
            // The message uses <br> breaks. tipo "1" and "2" add a total or partial line, and any
            // other value adds none.
            msgBuf.append("Interrupção realizada.<br>Protocolo: " + protocolo);
            if ("1".equals(tipo)) {
                msgBuf.append("<br>Interrupção Total.");
            } else if ("2".equals(tipo)) {
                msgBuf.append("<br>Interrupção Parcial.");
            }
            msgBuf.append("<br>Valor recuperado: " + strVltRecuperado);
            msgBuf.append("<br>Data Pagamento: " + dataPagamento);

            // From here on the contract is already interrupted at Repom, so local failures are not
            // rethrown. Their message is appended to the reply instead, and the caller still sees
            // the protocol and the recovered value.
            try {
                // Final copies let the anonymous TXBlock capture these locals.
                final DynamicVO afretamentoVOf = afretamentoVO;
                final DynamicVO pagamentoVOf = pagamentoVO;
                final String protocoloStr = protocolo;
                final PersistentLocalEntity persistentPagamentof = persistentPagamento;
                final PersistentLocalEntity persistentAfretamentof = persistentAfretamento;

                // The payment message, the protocol and STATUSPGTO are saved in their own
                // transaction before the financial reversal runs. A failure in the reversal loop
                // below therefore leaves these updates in place.
                hnd.execWithTX(new JapeSession.TXBlock() {

                    @Override
                    public void doWithTx() throws Exception {

                        pagamentoVOf.setProperty("MENSAGEM", msgBuf.toString());
                        pagamentoVOf.setProperty("PROTOCOLOINTERRUP", protocoloStr);

                        persistentPagamentof.setValueObject((EntityVO) pagamentoVOf);

                        afretamentoVOf.setProperty("STATUSPGTO", "CI");

                        persistentAfretamentof.setValueObject((EntityVO) afretamentoVOf);

                    }
                });

                // This throws if valor_recuperado was absent or not numeric. The outer catch turns
                // that into the "falha ao realizar o estorno" note, after the status update has
                // already been saved.
                BigDecimal valorRecuperado = new BigDecimal(strVltRecuperado);

                final Collection<DynamicVO> itensAfretamentoAdiantamento = dwfEntityFacade
                        .findByDynamicFinderAsVO(new FinderWrapper("TmsItensAfretamento",
                                "this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.CODAFT = ? AND this.CODTIPCOB = ?",
                                new Object[] { afretamentoVO.asBigDecimal("CODEMP"),
                                        afretamentoVO.asBigDecimal("ORDEMCARGA"), afretamentoVO.asBigDecimal("CODAFT"),
                                        IPamcardConstantes.ADIANTAMENTO_FRETE }));

                for (DynamicVO itemAftVO : itensAfretamentoAdiantamento) {
                    // Only items with a financial entry (NUFIN above zero) are reversed and
                    // settled. Items without one are skipped.
                    if (itemAftVO.asInt("NUFIN") > 0) {
                        DynamicVO finVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro",
                                itemAftVO.asBigDecimal("NUFIN"));
                        // Each entry is reversed first and then settled again with the recovered
                        // amount. The same valorRecuperado is passed for every matching item, so
                        // two advance items would both be settled with, for example, 120.00.
                        RepomHelper.estornar(hnd, dwfEntityFacade, jdbc, finVO, usuarioLogado);

                        RepomHelper.baixarFinanceiro(hnd, itemAftVO.asBigDecimal("NUFIN"), usuarioLogado, configVO,
                                null, valorRecuperado);
                    }
                }

            } catch (Exception e) {
                msgBuf.append("<br><br>Contrato Interrompido, porém houve falha ao realizar o estorno do financeiro no meldaria, mensagem: "
                        + e.getMessage());
            }

            // Sent as CDATA because the message contains markup.
            XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "mensagem", msgBuf.toString());

        } finally {
            // The JDBC session is closed before the Jape session, on success and on failure alike.
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Authorizes payment of the freight's Repom contract through AutorizaPagamento. It applies the
     * same confirmed-status and payment-type checks as the interruption. Nothing is written
     * locally, and a successful call returns no content.
     */
    public void autorizaPagamentoRepom() throws Exception {

        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();

            ServiceContext ctx = ServiceContext.getCurrent();

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
            BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");
            BigDecimal codAft = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codAft");

            XMLUtils.getAttributeAsBigDecimal(paramsElem, "codMovimento");
            XMLUtils.getAttributeAsBigDecimal(paramsElem, "valorMovimento");

            PersistentLocalEntity persistentAfretamento;

            persistentAfretamento = dwfEntityFacade.findEntityByPrimaryKey("TmsAfretamento",
                    new Object[] { codEmp, ordemCarga, codAft });
            DynamicVO afretamentoVO = (DynamicVO) persistentAfretamento.getValueObject();
            if (!"CONFIRMADO".equals(afretamentoVO.asString("STATUS"))) {
                throw new Exception("O afretamento deve estar confirmado.");
            }
            if (afretamentoVO.asBigDecimal("CODPGTO") == null) {
                throw new Exception("Afretamento sem número de contrato, não será possível cancelar.");
            }

            DynamicVO pagamentoPamcardVO = (DynamicVO) dwfEntityFacade
                    .findEntityByPrimaryKeyAsVO("TmsPagamentoAfretamento", afretamentoVO.asBigDecimal("CODPGTO"));
            if (!"CR".equals(pagamentoPamcardVO.asString("TIPO"))) {
                throw new Exception("Apenas contratos da Repom podem ser interrompido por esta opção.");
            }

            BigDecimal usuarioLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

            DynamicVO usuarioVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", usuarioLogado);
            DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao",
                    BigDecimal.ONE);

            StringBuilder xmlBody = new StringBuilder();
            xmlBody.append(
                    "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:int=\"http://www.repom.com.br/RepomIntegracaoWs/Integracao\">");
            xmlBody.append("    <soapenv:Header/>");
            xmlBody.append("    <soapenv:Body>");
            xmlBody.append("		<int:AutorizaPagamento>");
            xmlBody.append("			<int:strCliente>").append(configVO.asString("CODCLIENTEREP"))
                    .append("</int:strCliente>");
            xmlBody.append("			<int:strAssinaturaDigital>").append(configVO.asString("ASSINATURAREP"))
                    .append("</int:strAssinaturaDigital>");
            xmlBody.append("			<int:strXmlIn>");
            xmlBody.append("				<![CDATA[<autoriza_contratos>");
            xmlBody.append("			        <autoriza_contrato>");
            // The contract is authorized with zero days.
            xmlBody.append("			            <dias>0</dias>");
            // The login name of the current user is sent as the authorizing user.
            xmlBody.append("			            <usuario>").append(usuarioVO.asString("NOMEUSU"))
                    .append("</usuario>");
            xmlBody.append("			            <contrato_codigo>").append(afretamentoVO.asString("IDCONTRATOPGTO"))
                    .append("</contrato_codigo>");
            xmlBody.append("			        </autoriza_contrato>");
            xmlBody.append("				</autoriza_contratos>]]>");
            xmlBody.append("			</int:strXmlIn>");
            xmlBody.append("			<int:strXmlErr/>");
            xmlBody.append("		</int:AutorizaPagamento>");
            xmlBody.append("    </soapenv:Body>");
            xmlBody.append("</soapenv:Envelope>");

            // Logging here also depends on IMPXMLLOGREP being "S", and the signature is masked the
            // same way as in the interruption.
            if ("S".equals(configVO.asString("IMPXMLLOGREP"))) {
                // the digital signature is masked before logging
                String assinatura = configVO.asString("ASSINATURAREP");
                String xmlLog = xmlBody.toString();
                if (assinatura != null && !assinatura.isEmpty()) {
                    xmlLog = xmlLog.replace(assinatura, "****");
                }
                System.out.println("Envio AutorizaPagamento: " + xmlLog);
            }

            String retorno = SoapHelper.sendSoapRequest(
                    "P".equals(configVO.asString("AMBIENTEREP"))
                            ? "https://www.repom.com.br/repomintegracaows/integracao/integracao.asmx"
                            : "https://qa.repom.com.br/repomintegracaows/integracao/integracao.asmx",
                    "http://www.repom.com.br/RepomIntegracaoWs/Integracao/AutorizaPagamento", xmlBody.toString());

            if (retorno == null) {
                throw new Exception("Não foi retornado resultado pelo Repom.");
            }
            if ("S".equals(configVO.asString("IMPXMLLOGREP"))) {
                System.out.println("Retorno AutorizaPagamento: " + retorno);
            }

            final Document response = XMLUtils.buildDocumentFromString(retorno);
            final Element rootResponse = response.getRootElement();

            String result = XMLUtils.SimpleXPath.getNodeText(rootResponse,
                    "//AutorizaPagamentoResponse//AutorizaPagamentoResult");

            if ("true".equals(result)) {
                XMLUtils.SimpleXPath.getNodeText(rootResponse,
                        "//AutorizaPagamentoResponse//strXmlOut//autoriza_contratos//autoriza_contrato//codigo_contrato");
                XMLUtils.SimpleXPath.getNodeText(rootResponse,
                        "//AutorizaPagamentoResponse//strXmlOut//autoriza_contratos//autoriza_contrato//valor_final");
                XMLUtils.SimpleXPath.getNodeText(rootResponse,
                        "//AutorizaPagamentoResponse//strXmlOut//autoriza_contratos//autoriza_contrato//data_pagamento");
            } else {

                StringBuffer mensagem = new StringBuffer();
                Collection<Element> erros = XMLUtils.SimpleXPath.selectNodes(rootResponse, "//erros//erro");
                for (Element erro : erros) {
                    String codigo = XMLUtils.SimpleXPath.getNodeText(erro, "erro_codigo");
                    String descricao = XMLUtils.SimpleXPath.getNodeText(erro, "erro_descricao");
                    mensagem.append(codigo).append("-").append(descricao).append("\n");
                }

                // A non-"true" result fails only when at least one error line was built. Without
                // erro nodes the call returns normally.
                if (StringUtils.getEmptyAsNull(mensagem.toString()) != null) {
                    throw new Exception("Retorno Repom: " + mensagem.toString());
                }

            }

        } finally {
            // Only the Jape session is opened here, so only it is closed.
            JapeSession.close(hnd);
        }
    }

    /**
     * Validates the freight's toll value against the toll Repom reports for the trip's route and
     * the vehicle's axle count. It only throws on a mismatch or missing setup and writes nothing.
     */
    public void consultarValorPedagioRepom() throws Exception {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();

            ServiceContext ctx = ServiceContext.getCurrent();

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
            BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");
            BigDecimal codAft = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codAft");

            DynamicVO afretamentoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsAfretamento",
                    new Object[] { codEmp, ordemCarga, codAft });

            DynamicVO ordemCargaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemCarga",
                    new Object[] { codEmp, ordemCarga });

            // The route is required before any other check, because the Repom route codes and the
            // toll lookup depend on it.
            if (ordemCargaVO.asBigDecimal("CODROTA") == null) {
                throw new Exception("Rota precisa ser informada na viagem antes.");
            }

            DynamicVO veiculoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo",
                    ordemCargaVO.asBigDecimal("CODVEICULO"));
            DynamicVO rotaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Rota",
                    ordemCargaVO.asBigDecimal("CODROTA"));

            // The itinerary rule is checked only when the trip has both NUPED and SEQROTEIRO. With
            // CALCULOPEDAGIO "NC", a positive toll is an error. A zero toll ends validation here,
            // before the Repom route association is checked.
            if (ordemCargaVO.asBigDecimal("NUPED") != null && ordemCargaVO.asBigDecimal("SEQROTEIRO") != null) {
                DynamicVO roteiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsRoteiro", new Object[] {
                        ordemCargaVO.asBigDecimal("NUPED"), ordemCargaVO.asBigDecimal("SEQROTEIRO") });
                if ("NC".equals(roteiroVO.asString("CALCULOPEDAGIO"))) {
                    if (afretamentoVO.asDouble("VLRPEDAGIO") > 0) {
                        throw new Exception(
                                "Roteiro não permite o pagamento de pedágio e existe valor informado para o pedágio. Não será possível gerar o contrato CIOT.");
                    } else {
                        return;
                    }
                }
            }

            // Both the Repom route code and the Repom path code must be filled on the route.
            if (rotaVO.asBigDecimal("CODROTAREPOM") == null
                    || rotaVO.asBigDecimal("CODPERCURSOREPOM") == null) {
                throw new Exception(String.format(
                        "Rota %s precisa estar associada às rotas da Repom antes.", rotaVO.asBigDecimal("CODROTA")));
            }

            // A freight with STATUSLIBSEGAFT "LIBERADO" and no toll skips the Repom comparison.
            if ("LIBERADO".equals(afretamentoVO.asString("STATUSLIBSEGAFT"))
                    && afretamentoVO.asDouble("VLRPEDAGIO") == 0) {
                return;
            }

            // A vehicle without NUMEIXOS is looked up with zero axles.
            BigDecimal vlrPedagio = RepomHelper.getValorPedagio(rotaVO,
                    veiculoVO.asBigDecimalOrZero("NUMEIXOS"), null, null);
            // The comparison is exact on double values, and a null Repom value counts as zero. A
            // freight toll of 150.00 against 150.00 passes, while 150.00 against 148.50 throws. A
            // toll of 150.00 with no Repom value also throws.
            if (afretamentoVO.asDouble("VLRPEDAGIO") != BigDecimalUtil.getValueOrZero(vlrPedagio).doubleValue()) {
                throw new Exception(String.format(
                        "O valor do pedágio para esta Rota na Repom (%s) é diferente do valor do pedágio configurado para este afretamento(%s). Ajuste o valor do pedágio no afretamento antes.",
                        BigDecimalUtil.toCurrency(vlrPedagio),
                        BigDecimalUtil.toCurrency(afretamentoVO.asBigDecimalOrZero("VLRPEDAGIO"))));
            }

        } finally {

            // The session is closed on the early returns too.
            JapeSession.close(hnd);

        }
    }

	/**
	 * Only looks up the current context. No purchase is made and nothing is added to the response.
	 */
	public void comprarPedagioCartaoRepom() throws Exception {
		ServiceContext.getCurrent();
	}

	public void obterCustoRotaSemParar() throws Exception {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			ServiceContext ctx = ServiceContext.getCurrent();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimalOrZero(paramsElem, "codEmp");
			BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimalOrZero(paramsElem, "ordemCarga");

			PersistentLocalEntity persistent = null;
			BigDecimal codRota = null;
			DynamicVO rotaVO = null;

			// A company and an order above zero take the route from the stored order. Otherwise
			// the request must carry codRota itself. Missing attributes read as zero, so omitting
			// both paths ends in one of the two exceptions.
			if ((codEmp.intValue() > 0) && (ordemCarga.intValue() > 0)) {
				persistent = dwfEntityFacade.findEntityByPrimaryKey("OrdemCarga", new Object[]{codEmp, ordemCarga});
				DynamicVO ordemCargaVO = (DynamicVO) persistent.getValueObject();
				codRota = ordemCargaVO.asBigDecimal("CODROTA");
				if ((codRota == null) || (codRota.intValue() == 0)) {
					throw new Exception("Rota deve ser informada na Viagem.");
				}
			} else {
				codRota = XMLUtils.getAttributeAsBigDecimalOrZero(paramsElem, "codRota");
				if (codRota.intValue() == 0) {
					throw new Exception("Nenhuma rota informada para obter custo.");
				}
			}

			rotaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Rota", new Object[]{codRota});

			Collection<DynamicVO> configuracoes = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TMSCONFSEMPARAR", "this.ATIVO = 'S'"));

			if (StringUtils.getEmptyAsNull(rotaVO.asString("AD_DESCRROTA")) == null) {
				throw new Exception("Nome da rota n\u00e3o informado para obter custo.");
			}

			Element custoElem = new Element("custo");
			// With no active configuration the response still holds an empty "custo" element
			// rather than an error. Callers must treat a missing "valor" as "no cost available".
			if ((configuracoes != null) && (!configuracoes.isEmpty())) {
				// When several rows are marked active, whichever one the finder returns first is
				// used. Every method in this class follows the same rule.
				DynamicVO configVO = (DynamicVO) configuracoes.iterator().next();
				String nomeRota = rotaVO.asString("AD_DESCRROTA");
				SemPararHelper semPararHelper = new SemPararHelper(dwfEntityFacade, configVO);
				BigDecimal custo = semPararHelper.obterCustoRota(nomeRota, configVO.asString("PLACADEF"), configVO.asInt("NEIXOSDEF"));
				XMLUtils.addCDATAContentElement(custoElem, "valor", custo);
			}

			ctx.getBodyElement().addContent(custoElem);

		} finally {
			JapeSession.close(hnd);
		}
	}

	public void importarRotasSemParar() throws Exception {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			ServiceContext ctx = ServiceContext.getCurrent();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			// Only checks that "params" is present. No attribute of it is read.
			XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			Collection<DynamicVO> configuracoes = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TMSCONFSEMPARAR", "this.ATIVO = 'S'"));

			Element custoElem = new Element("lista");
			if ((configuracoes != null) && (!configuracoes.isEmpty())) {
				DynamicVO configVO = (DynamicVO) configuracoes.iterator().next();
				SemPararHelper semPararHelper = new SemPararHelper(dwfEntityFacade, configVO);
				// The listed routes are not copied into the response. The "lista" element is
				// always sent empty.
				semPararHelper.listaRotas();
			}

			ctx.getBodyElement().addContent(custoElem);

		} finally {
			JapeSession.close(hnd);
		}
	}

	public void comprarViagemSemParar() throws Exception {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			ServiceContext ctx = ServiceContext.getCurrent();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			// These reads have no zero default, unlike the cost lookup, so the request must name a
			// valid order key for the lookup below.
			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
			BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");


			PersistentLocalEntity persistent = dwfEntityFacade.findEntityByPrimaryKey("OrdemCarga", new Object[]{codEmp, ordemCarga});
			DynamicVO ordemCargaVO = (DynamicVO) persistent.getValueObject();

			// Either test alone makes an existing receipt number block a new purchase: a non-null
			// value with no positive integer part still counts as already bought.
			if ((ordemCargaVO.asBigDecimal("AD_NUMCPAPEDAG") != null) || (ordemCargaVO.asInt("AD_NUMCPAPEDAG") > 0)) {
				throw new Exception("Viagem j\u00e1 possui Nro Recibo Ped\u00e1gio.");
			}

			if ((ordemCargaVO.asBigDecimal("CODROTA") == null) || (ordemCargaVO.asInt("CODROTA") == 0)) {
				throw new Exception("Rota deve ser informada na Viagem.");
			}

			DynamicVO rotaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Rota", new Object[]{ordemCargaVO.asBigDecimal("CODROTA")});
			if (StringUtils.getEmptyAsNull(rotaVO.asString("AD_DESCRROTA")) == null) {
				throw new Exception("Nome da rota deve ser informada na compra da viagem.");
			}

			String rota = rotaVO.asString("AD_DESCRROTA");
			String placaCarreta = null;
			BigDecimal nEixos = null;
			BigDecimal codCarreta = null;

			// The trailer is picked from CODVEI3, then CODVEI2, then CODVEI1, so the last filled
			// slot wins. Only when all three are null does the tractor from CODVEICULO supply the
			// plate and axle count.
			if (ordemCargaVO.asBigDecimal("CODVEI3") != null) {
				codCarreta = ordemCargaVO.asBigDecimal("CODVEI3");
			}
			if ((codCarreta == null) && (ordemCargaVO.asBigDecimal("CODVEI2") != null)) {
				codCarreta = ordemCargaVO.asBigDecimal("CODVEI2");
			}
			if ((codCarreta == null) && (ordemCargaVO.asBigDecimal("CODVEI1") != null)) {
				codCarreta = ordemCargaVO.asBigDecimal("CODVEI1");
			}

			Element compraElem = new Element("viagem");

			BigDecimal nroViagem = null;
			if (codCarreta != null) {
				DynamicVO carreta1VO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", codCarreta);
				placaCarreta = carreta1VO.asString("PLACA");
				nEixos = carreta1VO.asBigDecimalOrZero("NUMEIXOS");
			} else {
				DynamicVO veiculoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", ordemCargaVO.asBigDecimal("CODVEICULO"));
				codCarreta = veiculoVO.asBigDecimal("CODVEICULO");
				placaCarreta = veiculoVO.asString("PLACA");
				nEixos = veiculoVO.asBigDecimalOrZero("NUMEIXOS");
			}

			// Both a blank plate and a zero axle count stop the purchase before the provider is
			// called. NUMEIXOS read as null becomes zero, so a missing value is rejected here as
			// well.
			if ((StringUtils.getEmptyAsNull(placaCarreta) == null) || (nEixos.intValue() == 0)) {
				throw new Exception(String.format("Placa do Ve\u00EDculo (%s) e/ou Nro.Eixos (%f), s\u00e3o inv\u00e1lidos para comprar a viagem.", codCarreta, nEixos));
			}

			Collection<DynamicVO> configuracoes = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TMSCONFSEMPARAR", "this.ATIVO = 'S'"));

			if ((configuracoes != null) && (!configuracoes.isEmpty())) {
				DynamicVO configVO = (DynamicVO) configuracoes.iterator().next();

				BigDecimal codParcSemParar = configVO.asBigDecimalOrZero("CODPARC");

				if (codParcSemParar.intValue() == 0) {
					throw new Exception("Parceiro n\u00e3o informado nas Configura\u00e7\u00F5es do Sem Parar. Verifique!");
				}

				SemPararHelper semPararHelper = new SemPararHelper(dwfEntityFacade, configVO);
				nroViagem = semPararHelper.comprarViagem(rota, placaCarreta, nEixos.intValue());
				XMLUtils.addCDATAContentElement(compraElem, "numero", nroViagem);
				// The order is only updated when the provider returns a number above zero. The
				// returned number is echoed to the caller either way. This step writes the trip
				// number, the partner and the "TG" marker.
				if (nroViagem.intValue() > 0) {
					ordemCargaVO.setProperty("AD_NUMCPAPEDAG", nroViagem);
					ordemCargaVO.setProperty("AD_CODPARCPEDAG", codParcSemParar);
					ordemCargaVO.setProperty("AD_DISPPEDAG", "TG");
					persistent.setValueObject((EntityVO) ordemCargaVO);
				}
			}

			ctx.getBodyElement().addContent(compraElem);

		} finally {
			JapeSession.close(hnd);
		}
	}

	public void cancelarViagemSemParar() throws Exception {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			ServiceContext ctx = ServiceContext.getCurrent();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
			BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");

			PersistentLocalEntity persistent = dwfEntityFacade.findEntityByPrimaryKey("OrdemCarga", new Object[]{codEmp, ordemCarga});
			DynamicVO ordemCargaVO = (DynamicVO) persistent.getValueObject();

			BigDecimal viagem = ordemCargaVO.asBigDecimalOrZero("AD_NUMCPAPEDAG");

			// Zero, a negative number or a missing receipt number, which reads as zero, all mean
			// there is nothing to cancel.
			if (viagem.intValue() < 1) {
				throw new Exception("Nro Recibo Ped\u00e1gio n\u00e3o encontrado.");
			}

			Collection<DynamicVO> configuracoes = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TMSCONFSEMPARAR", "this.ATIVO = 'S'"));

			Element custoElem = new Element("lista");
			if ((configuracoes != null) && (!configuracoes.isEmpty())) {
				DynamicVO configVO = (DynamicVO) configuracoes.iterator().next();
				SemPararHelper semPararHelper = new SemPararHelper(dwfEntityFacade, configVO);
				// The order key goes to the helper along with the receipt number, so any update of
				// the order after cancelling happens there and not in this method.
				semPararHelper.cancelarViagem(viagem, codEmp, ordemCarga);
			}

			ctx.getBodyElement().addContent(custoElem);

		} finally {
			JapeSession.close(hnd);
		}
	}

	public void imprimirReciboSemParar() throws Exception {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			ServiceContext ctx = ServiceContext.getCurrent();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
			BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");

			PersistentLocalEntity persistent = dwfEntityFacade.findEntityByPrimaryKey("OrdemCarga", new Object[]{codEmp, ordemCarga});
			DynamicVO ordemCargaVO = (DynamicVO) persistent.getValueObject();

			BigDecimal nroRecibo = ordemCargaVO.asBigDecimalOrZero("AD_NUMCPAPEDAG");
			BigDecimal idSessao = null;

			if (nroRecibo.intValue() < 1) {
				throw new Exception("N\u00e3o foi encontrado o Nro de Recibo do Sem Parar nesta Viagem.");
			}

			Collection<DynamicVO> configuracoes = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TMSCONFSEMPARAR", "this.ATIVO = 'S'"));

			Element imprimirElem = new Element("imprimir");

			if ((configuracoes != null) && (!configuracoes.isEmpty())) {
				DynamicVO configVO = (DynamicVO) configuracoes.iterator().next();
				SemPararHelper semPararHelper = new SemPararHelper(dwfEntityFacade, configVO);
				idSessao = semPararHelper.getIdSessao();

				// The print link is only built when the helper opened a session. Without one the
				// "imprimir" element goes back empty and no error is raised.
				if ((nroRecibo.intValue() > 0) && (idSessao != null)) {
					String url = "https://apphom.viafacil.com.br:9443/vpnew/imprimirValePedagioSTP.do";
					// Only the exact value "PRO" selects the production host. Any other value,
					// null included, falls back to the homologation host.
					if ("PRO".equals(configVO.asString("AMBIENTE"))) {
						url = "https://app.viafacil.com.br/vpnew/imprimirValePedagioSTP.do";
					}
					XMLUtils.addCDATAContentElement(imprimirElem, "url", url);
					XMLUtils.addCDATAContentElement(imprimirElem, "sessao", idSessao);
					XMLUtils.addCDATAContentElement(imprimirElem, "viagem", nroRecibo);
				}
			}

			ctx.getBodyElement().addContent(imprimirElem);

		} finally {
			JapeSession.close(hnd);
		}
	}

	public void obterReciboViagem() throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();

			ServiceContext ctx = ServiceContext.getCurrent();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();

			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
			BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");

			PersistentLocalEntity persistent = dwfEntityFacade.findEntityByPrimaryKey("OrdemCarga", new Object[]{codEmp, ordemCarga});
			DynamicVO ordemCargaVO = (DynamicVO) persistent.getValueObject();

			BigDecimal viagem = ordemCargaVO.asBigDecimalOrZero("AD_NUMCPAPEDAG");

			if (viagem.intValue() < 1) {
				throw new Exception("N\u00e3o foi encontrado o Nro de Recibo do Sem Parar nesta Viagem.");
			}

			Collection<DynamicVO> configuracoes = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TMSCONFSEMPARAR", "this.ATIVO = 'S'"));

			if ((configuracoes != null) && (!configuracoes.isEmpty())) {
				DynamicVO configVO = (DynamicVO) configuracoes.iterator().next();

				// NURFERECIBO names the report model. A zero or missing value is rejected before
				// any call to the provider.
				BigDecimal nuRfe = configVO.asBigDecimalOrZero("NURFERECIBO");

				if (nuRfe.intValue() == 0) {
					throw new Exception("Modelo do relat\u00f3rio de recibo, n\u00e3o informado nas configura\u00e7\u00f5es do Sem Parar");
				}

				SemPararHelper semPararHelper = new SemPararHelper(dwfEntityFacade, configVO);
				JRDataSource dsRecibo = semPararHelper.obterReciboViagem(viagem, codEmp, ordemCarga);

				final ReportManager reportManager = ReportManager.getInstance();
				final Report reciboReport = reportManager.getReport(nuRfe, EntityFacadeFactory.getDWFFacade());
				// The report gets both the helper's data source and the open JDBC connection. That
				// is why the connection is kept in jdbc and closed in the finally block.
				final JasperPrint jasperPrint = reciboReport.buildJasperPrint(new HashMap<>(), dsRecibo, jdbc.getConnection());
				// A report with no pages is treated as cancelled, so no empty PDF file is ever
				// stored.
				if ((jasperPrint == null) || (jasperPrint.getPages().size() <= 0)) {
					throw new Exception("Impress\u00e3o cancelada.\nNenhuma p\u00e1gina a apresentar.");
				}

				byte[] bytes = null;
				// The file is created with no content. The PDF is written afterwards through its
				// output stream.
				SessionFile fileReport = SessionFile.createSessionFile("reciboViagem.pdf", "application/pdf", bytes);

				JasperExportManager.exportReportToPdfStream(jasperPrint, fileReport.getOutputStream());
				// The file is stored in the parent session under a freshly generated key. The same
				// key is registered for temporary-file cleanup and is returned as "chave" so the
				// client can fetch the PDF.
				HttpSession session = MGESession.getSessaoPai(ctx.getHttpRequest().getSession());
				String chaveSessaoArquivo = UIDGenerator.getNextID();
				session.setAttribute(chaveSessaoArquivo, fileReport);

				LimpadorArquivosTemporariosJobBean.TempFileUtil.addFile(chaveSessaoArquivo, fileReport);
				ctx.getBodyElement().setAttribute("chave", chaveSessaoArquivo);
			}

		} finally {
			// The JDBC session is closed before the Jape session, the reverse of the order in
			// which they were opened.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	public void emitirContratoPamcard() throws Exception {
 		JapeSession.SessionHandle hnd = null;
 		try {
 
 			hnd = JapeSession.open();
 
 			ServiceContext ctx = ServiceContext.getCurrent();
 			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
 
 			// NF-e session is restarted and opened here so the certificate chosen later by
 			// AssinadorNFe applies to the HTTPS call. The finally block closes it again.
 			SanNFe.getInstance().setReStart();
 			SanNFe.getInstance();
 			SanNFeSession.init();
 			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
 			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
 			BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");
 			BigDecimal codAft = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codAft");
 
 			// Session property set before any entity is loaded or changed here; every later find
 			// and write in this method runs with it.
 			JapeSession.putProperty(CentralCertificacaoUtils.IGNORAR_REGRAS, Boolean.TRUE);
 
 			PersistentLocalEntity persistentAfretamento = dwfEntityFacade.findEntityByPrimaryKey("TmsAfretamento", new Object[] { codEmp, ordemCarga, codAft });
 			DynamicVO afretamentoVO = (DynamicVO) persistentAfretamento.getValueObject();

 			// Only a charter in CONFIRMADO status can get a contract.
 			if (!"CONFIRMADO".equals(afretamentoVO.asString("STATUS"))) {
 				throw new Exception("O afretamento deve estar confirmado.");
 			}

 			DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);
 			// With per-company configuration on, the first company configuration row replaces the
 			// general one. Every later config field is read from that row.
 			if ("S".equals(configVO.asString("USACONFEMPPAMCARD"))) {
 				Collection<DynamicVO> configsEmpresa = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsConfigEmpresas", "this.CHAVE = 1 AND this.CODEMP = ?", new Object[] { codEmp }));
 				if (configsEmpresa.size() == 0) {
 					throw new Exception(String.format("Não foi configurada a empresa %s para usar a Pamcard. Realize o cadastro na tela de TMS->Configurações->Configurações Empresas.", codEmp));
 				}
 				configVO = (DynamicVO) configsEmpresa.iterator().next();
 			}

 			if (configVO.asBigDecimal("CODEMP") == null) {
 				throw new Exception("Não foi configurada a empresa que será utilizado nas integrações com a Pamcard. Verifique a tela de TMS->Configurações.");
 			}

 			Collection<DynamicVO> itensAfretamentoAdiantamento = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsItensAfretamento", "this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.CODAFT = ? AND this.CODTIPCOB = ?", new Object[] { afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA"), afretamentoVO.asBigDecimal("CODAFT"), IPamcardConstantes.ADIANTAMENTO_FRETE }));
 			boolean possuiFinanceiroAdiantamento = false;
 			if (itensAfretamentoAdiantamento.size() > 0) {
 				for (DynamicVO itemAftVO : itensAfretamentoAdiantamento) {
 					if (itemAftVO.asBigDecimal("NUFIN") != null) {
 						possuiFinanceiroAdiantamento = true;
 						break;
 					}
 				}
 			}

 			// The advance financial entry is required only when the configuration demands it and
 			// there is a positive advance value. Any one item with NUFIN is enough.
 			if ("S".equals(configVO.asString("EXIGEFINAFRE")) && !possuiFinanceiroAdiantamento && afretamentoVO.asDouble("VLRADIANT") > 0) {
 				throw new Exception("Não será possível realizar o pagamento pelo Pamcard, pois não foi localizado o financeiro de adiantamento. Para fazer o pagamento pelo Pamcard o Veículo deve ser de Terceiros.");
 			}

 			Collection<DynamicVO> itensAfretamentoSaldo = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsItensAfretamento", "this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.CODAFT = ? AND this.CODTIPCOB = ?", new Object[] { afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA"), afretamentoVO.asBigDecimal("CODAFT"), IPamcardConstantes.SALDO_FRETE }));
 			boolean possuiFinanceiroSaldo = false;
 			if (itensAfretamentoSaldo.size() > 0) {
 				for (DynamicVO itemAftVO : itensAfretamentoSaldo) {
 					if (itemAftVO.asBigDecimal("NUFIN") != null) {
 						possuiFinanceiroSaldo = true;
 						break;
 					}
 				}
 			}

 			// Same rule for the balance: a positive balance needs at least one balance item with a
 			// financial entry when EXIGEFINAFRE is "S".
 			if ("S".equals(configVO.asString("EXIGEFINAFRE")) && !possuiFinanceiroSaldo && afretamentoVO.asDouble("VLRSALDOFRETE") > 0) {
 				throw new Exception("Não será possível realizar o pagamento pelo Pamcard, pois não foi localizado o financeiro de saldo. Para fazer o pagamento pelo Pamcard o Veículo deve ser de Terceiros.");
 			}

 			DynamicVO ordemCargaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemCarga", new Object[] { codEmp, ordemCarga });
 			DynamicVO veiculoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", ordemCargaVO.asBigDecimal("CODVEICULO"));
 			if (veiculoVO.asString("CODTIPRD") == null) {
 				throw new Exception(String.format("Não será possível realizar o pagamento pelo Pamcard, pois não foi preenchido o campo 'Tipo de Rodado' para o Veículo %s-%s.", veiculoVO.asBigDecimal("CODVEICULO"), veiculoVO.asString("PLACA")));
 			}
 			DynamicVO tipoRodadoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsTipoRodado", veiculoVO.asString("CODTIPRD"));
 			if (ordemCargaVO.asBigDecimal("CODPARCPROPANTT") == null) {
 				throw new Exception("Não foi preenchido o campo Parceiro ANTT na tela da Viagem.");
 			}
 			DynamicVO proprietarioAnttVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", ordemCargaVO.asBigDecimal("CODPARCPROPANTT"));
 			DynamicVO motoristaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", ordemCargaVO.asBigDecimal("CODPARCMOTORISTA"));
 			BigDecimal codEmpCertificado = configVO.asBigDecimal("CODEMP");
 			// containsProperty is checked first because the company-specific row may not have this
 			// column.
 			if (configVO.containsProperty("CODEMPCERTIF") && configVO.asBigDecimal("CODEMPCERTIF") != null) {
 				codEmpCertificado = configVO.asBigDecimal("CODEMPCERTIF");
 			}

 			DynamicVO empresaCertificadoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", codEmpCertificado);

 			Collection<DynamicVO> composicoes = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsComposicao", "this.CODVEICULO = ?", new Object[] { veiculoVO.asBigDecimal("CODVEICULO") }));
 			if (composicoes.size() == 0) {
 				throw new Exception(String.format("Não foi localizado a composição para o Veículo %s. Configure este veículo na tela Composição de Veículos antes.", veiculoVO.asBigDecimal("CODVEICULO")));
 			}
 			// Only the first composition of the vehicle is used; its Pamcard category has priority
 			// over the wheel type category.
 			DynamicVO composicaoVO = (DynamicVO) composicoes.iterator().next();

 			// LinkedHashMap keeps insertion order, so fields go into the request in the order they
 			// are added below. The count keys (".qtde") follow the items they count.
 			Map<String, String> fields = new LinkedHashMap<String, String>();
 			String tipoTransportador = ordemCargaVO.asString("TIPOTRANSPORTADOR");
 			// For these carrier types, an existing freight letter blocks CIOT issuing.
 			if (("CTC".equals(tipoTransportador) || "ETCTAC".equals(tipoTransportador)) && (afretamentoVO.asBigDecimal("NUMCARTAFRETE") != null)) {
 				throw new Exception("Não será possível emitir CIOT, pois já foi gerado a Carta Frete.");
 			}

 			// A positive CODPGTO means a contract was already issued for this charter, so a second
 			// contract is refused. This check runs before the payment row is created.
 			if (afretamentoVO.asInt("CODPGTO") > 0) {
 				throw new Exception("Contrato já emitido para este afretamento.");
 			}

 			DynamicVO pagamentoPamcardVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("TmsPagamentoAfretamento");
 			pagamentoPamcardVO.setProperty("TIPO", "CP");
 			pagamentoPamcardVO.setProperty("DHINCLUSAO", TimeUtils.getNow());
 			pagamentoPamcardVO.setProperty("CODEMP", afretamentoVO.asBigDecimal("CODEMP"));
 			pagamentoPamcardVO.setProperty("ORDEMCARGA", afretamentoVO.asBigDecimal("ORDEMCARGA"));
 			pagamentoPamcardVO.setProperty("CODAFT", afretamentoVO.asBigDecimal("CODAFT"));

 			// The payment row is created before the request is sent so its generated CODIGO can go
 			// out as viagem.id.cliente. If the call or the response then fails, this row stays
 			// without IDCONTRATO.
 			PersistentLocalEntity persistentPamcard = dwfEntityFacade.createEntity("TmsPagamentoAfretamento",(EntityVO) pagamentoPamcardVO);
 			pagamentoPamcardVO = (DynamicVO) persistentPamcard.getValueObject();
 			fields.put("viagem.contratante.documento.numero", empresaCertificadoVO.asString("CGC")); // se não tiver a empresa certificada utilizar a empresa do configuracoes
 			fields.put("viagem.id.cliente", String.valueOf(pagamentoPamcardVO.asInt("CODIGO")));
 			fields.put("viagem.contrato.numero", String.valueOf(afretamentoVO.asInt("CODAFT")));
 			// Unit document type "1" is sent with the CNPJ of the requesting company, not the
 			// certificate company.
 			if ("S".equals(configVO.asString("EMPVIAGEMUNIDADE"))) {
 				DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", codEmp);
 				fields.put("viagem.unidade.documento.tipo", "1");
 				fields.put("viagem.unidade.documento.numero", empresaVO.asString("CGC"));
 			}

 			int qtdFavorecidos = 1;
 			if (afretamentoVO.asString("TIPOFAVORECIDOSALDO") == null) {
 				throw new Exception("Não foi localizado o favorecido para o pagamento do saldo do frete.");
 			}

 			// Two payees are sent when the balance payee type differs from a non-null advance
 			// payee type, or when the balance payee type is "3". Otherwise only the ANTT owner
 			// goes out. qtdFavorecidos ends as 1 or 2.
 			if (!afretamentoVO.asString("TIPOFAVORECIDOSALDO").equals(StringUtils.getNullAsEmpty(afretamentoVO.asString("TIPOFAVORECIDOADIANT"))) && afretamentoVO.asString("TIPOFAVORECIDOADIANT") != null) {

 				// Owner is always payee 1 with type "1". The driver, with type "3", is added as
 				// payee 2 only in the two-payee cases.
 				PamcardHelper.addFavorecido(dwfEntityFacade, configVO, fields, "1", proprietarioAnttVO, qtdFavorecidos, afretamentoVO);
 				qtdFavorecidos++;
 				PamcardHelper.addFavorecido(dwfEntityFacade, configVO, fields, "3", motoristaVO, qtdFavorecidos, afretamentoVO);

 			} else if ("3".equals(afretamentoVO.asString("TIPOFAVORECIDOSALDO"))) {

 				PamcardHelper.addFavorecido(dwfEntityFacade, configVO, fields, "1", proprietarioAnttVO, qtdFavorecidos, afretamentoVO);
 				qtdFavorecidos++;
 				PamcardHelper.addFavorecido(dwfEntityFacade, configVO, fields, "3", motoristaVO, qtdFavorecidos, afretamentoVO);

 			} else {

 				PamcardHelper.addFavorecido(dwfEntityFacade, configVO, fields,"1", proprietarioAnttVO, qtdFavorecidos, afretamentoVO);

 			}

 			// Count must match how many favorecido blocks addFavorecido wrote, since each block is
 			// numbered by qtdFavorecidos.
 			fields.put("viagem.favorecido.qtde", String.valueOf(qtdFavorecidos));

 			// A single vehicle is always sent, numbered 1.
 			int qtdVeiculos = 1;
 			fields.put("viagem.veiculo" + qtdVeiculos + ".placa", veiculoVO.asString("PLACA"));
 			fields.put("viagem.veiculo" + qtdVeiculos + ".rntrc", veiculoVO.asString("ANTT"));

 			fields.put("viagem.veiculo.qtde", String.valueOf(qtdVeiculos));
 			if (StringUtils.isNotEmpty(composicaoVO.asString("CODCATEGPAMCARD"))) {
 				fields.put("viagem.veiculo.categoria", composicaoVO.asString("CODCATEGPAMCARD"));
 			} else if (StringUtils.isNotEmpty(tipoRodadoVO.asString("CODCATEG"))) {
 				fields.put("viagem.veiculo.categoria", tipoRodadoVO.asString("CODCATEG"));
 			} else {
 				throw new Exception("Não foi informado a 'Categoria do Veículo Pamcard' na Composição do Veículo.");
 			}

 			String dataSaida = null;
 			// Departure is sent only when it is after today (by date only). A past or missing
 			// departure date is replaced by today's date.
 			if (StringUtils.isNotEmpty(ordemCargaVO.asTimestamp("DHSAIDA")) && TimeUtils.compareOnlyDates(ordemCargaVO.asTimestamp("DHSAIDA"), TimeUtils.getNow()) > 0) {
 				dataSaida = TimeUtils.formataDDMMYYYY(ordemCargaVO.asTimestamp("DHSAIDA"));
 			} else {
 				dataSaida = TimeUtils.formataDDMMYYYY(TimeUtils.getNow());
 			}

 			// Expected arrival is required because it is sent as the trip end date.
 			if (StringUtils.isEmpty(ordemCargaVO.asTimestamp("DHPREVCGD"))) {
 				throw new Exception("Para emitir o contrato com a Pamcard é necessário informar a data de previsão de chegada.");
 			}

 			fields.put("viagem.data.partida", dataSaida);
 			fields.put("viagem.data.termino", TimeUtils.formataDDMMYYYY(ordemCargaVO.asTimestamp("DHPREVCGD")));

 			String codIbgeOrigem = null;
 			String codIbgeDestino = null;
 			String cepOrigem = null;
 			String cepDestino = null;
 			BigDecimal codParcOrigem = ordemCargaVO.asBigDecimal("CODPARCREM");
 			BigDecimal codParcDestino = ordemCargaVO.asBigDecimalOrZero("CODPARCDEST");
 			BigDecimal distanciaPercorrida = ordemCargaVO.asBigDecimalOrZero("DISTANCIA");

 			// Base filter for the trip's documents. It keeps notes linked to a CT-e of this
 			// company and load order whose CT-e status is A or S, or whose operation type is
 			// configured for routing and either allows unconfirmed notes or has status L. The
 			// extra partner filters below are appended to it.
 			String strWhereBaseComposicao = "EXISTS(SELECT 1 FROM VMSCTE CTE WHERE CTE.NUNOTA = this.NUNOTA AND CTE.CODEMP = ? AND CTE.ORDEMCARGA = ? AND " +
 												  "(this.STATUSCTE IN ('A', 'S') OR EXISTS(SELECT 1 FROM TMSCONFTOP CONF WHERE CONF.TIPO = 'ROT' AND CONF.CODTIPOPER = this.CODTIPOPER AND (CONF.USASEMCONF = 'S' OR this.STATUSNOTA = 'L')))) ";

 			Collection<DynamicVO> composicaoManifesto = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("CabecalhoNota", strWhereBaseComposicao, new Object[] { codEmp, ordemCarga }));
 			if (StringUtils.isNotEmpty(ordemCargaVO.asBigDecimal("CODCIDORIGEM"))) {
 				DynamicVO cidadeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", ordemCargaVO.asBigDecimal("CODCIDORIGEM"));
 				if (cidadeVO.asInt("CODMUNFIS") > 0) {
 					codIbgeOrigem = String.valueOf(cidadeVO.asInt("CODMUNFIS"));
 				}
 			}

 			// The manifest city is used only when exactly one document is found; with none or
 			// several, the origin cannot be inferred and stays null.
 			if (codIbgeOrigem == null && composicaoManifesto.size() == 1) {
 				DynamicVO cabVO = (DynamicVO) composicaoManifesto.iterator().next();
 				DynamicVO cidadeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", cabVO.asBigDecimalOrZero("CODCIDINICTE"));
 				if (cidadeVO.asInt("CODMUNFIS") > 0) {
 					codIbgeOrigem = String.valueOf(cidadeVO.asInt("CODMUNFIS"));
 				}
 			}

 			if (codIbgeOrigem == null) {
 				throw new Exception("Não foi localizado a cidade de origem ou o campo 'Mun. domicílio fiscal' não foi configurado.");
 			}

 			if (StringUtils.isNotEmpty(ordemCargaVO.asBigDecimal("CODCIDDESTINO"))) {
 				DynamicVO cidadeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", ordemCargaVO.asBigDecimal("CODCIDDESTINO"));
 				if (cidadeVO.asInt("CODMUNFIS") > 0) {
 					codIbgeDestino = String.valueOf(cidadeVO.asInt("CODMUNFIS"));
 				}
 			}

 			// Same rule as for origin: the destination city is taken from the CT-e only when it is
 			// the single document in the manifest.
 			if (codIbgeDestino == null && composicaoManifesto.size() == 1) {
 				DynamicVO cabVO = (DynamicVO) composicaoManifesto.iterator().next();
 				DynamicVO cidadeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", cabVO.asBigDecimalOrZero("CODCIDFIMCTE"));
 				if (cidadeVO.asInt("CODMUNFIS") > 0) {
 					codIbgeDestino = String.valueOf(cidadeVO.asInt("CODMUNFIS"));
 				}
 			}

 			if (codIbgeDestino == null) {
 				throw new Exception("Não foi localizado a cidade de destino no manifesto ou o campo 'Mun. domicílio fiscal' não foi configurado.");
 			}

 			// When no sender partner is set on the trip, the origin partner is looked up among the
 			// trip's documents: first a consignee in the origin city, then a sender in that city.
 			// The first match wins.
 			if (codParcOrigem == null) {
 				if (ordemCargaVO.asBigDecimal("CODCIDORIGEM") == null) {
 					throw new Exception("Não foi informado a Cidade de Origem na viagem. Por favor verifique e preencha a cidade de origem da viagem.");
 				}
 				Collection<DynamicVO> composicaoManifesto2 = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("CabecalhoNota", strWhereBaseComposicao + " AND EXISTS(SELECT 1 FROM TGFPAR PAR WHERE PAR.CODPARC = this.CODPARCCONSIGNATARIO AND PAR.CODCID = ?)", new Object[] { codEmp, ordemCarga, ordemCargaVO.asBigDecimalOrZero("CODCIDORIGEM") }));
 				if (composicaoManifesto2.size() > 0) {
 					DynamicVO notaVO = (DynamicVO) composicaoManifesto2.iterator().next();
 					codParcOrigem = notaVO.asBigDecimal("CODPARCCONSIGNATARIO");
 				}
 				if (codParcOrigem == null) {
 					composicaoManifesto2 = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("CabecalhoNota", strWhereBaseComposicao + " AND EXISTS(SELECT 1 FROM TGFPAR PAR WHERE PAR.CODPARC = this.CODPARCREMETENTE AND PAR.CODCID = ?)", new Object[] { codEmp, ordemCarga, ordemCargaVO.asBigDecimalOrZero("CODCIDORIGEM") }));
 					if (composicaoManifesto2.size() > 0) {
 						DynamicVO notaVO = (DynamicVO) composicaoManifesto2.iterator().next();
 						codParcOrigem = notaVO.asBigDecimal("CODPARCREMETENTE");
 					}
 				}
 			}

 			// At this point every lookup failed. The error names the origin city so the user can
 			// fix the sender or the city.
 			if (codParcOrigem == null) {
 				if (ordemCargaVO.asBigDecimal("CODCIDORIGEM") == null) {
 					throw new Exception("Não foi informado a Cidade de Origem na viagem. Por favor verifique e preencha a cidade de origem da viagem.");
 				}
 				DynamicVO cidadeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", ordemCargaVO.asBigDecimal("CODCIDORIGEM"));
 				throw new Exception(String.format("Não foi localizado nenhum CT-e/NFS-e cujo remetente é na cidade %s-%s apontada como cidade origem na viagem. Por favor verifique o remetente ou a cidade de origem.", cidadeVO.asBigDecimal("CODCID"), cidadeVO.asString("NOMECID")));
 			}

 			DynamicVO parceiroRemetenteVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", codParcOrigem);
 			cepOrigem = parceiroRemetenteVO.asString("CEP");

 			// Destination partner uses zero instead of null (asBigDecimalOrZero), so emptiness is
 			// tested as value 0. The redispatch partner in the destination city is tried first,
 			// then the recipient.
 			if (BigDecimalUtil.getValueOrZero(codParcDestino).intValue() == 0) {
 				if (ordemCargaVO.asBigDecimal("CODCIDDESTINO") == null) {
 					throw new Exception("Não foi informado a Cidade de Destino na viagem. Por favor verifique e preencha a cidade de destino da viagem.");
 				}

 				Collection<DynamicVO> composicaoManifesto2 = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("CabecalhoNota", strWhereBaseComposicao + " AND EXISTS(SELECT 1 FROM TGFPAR PAR WHERE PAR.CODPARC = this.CODPARCREDESPACHO AND PAR.CODCID = ?)", new Object[] { codEmp, ordemCarga, ordemCargaVO.asBigDecimalOrZero("CODCIDDESTINO") }));
 				if (composicaoManifesto2.size() > 0) {
 					DynamicVO novaVO = (DynamicVO) composicaoManifesto2.iterator().next();
 					codParcDestino = novaVO.asBigDecimal("CODPARCREDESPACHO");
 				}
 				if (BigDecimalUtil.getValueOrZero(codParcDestino).intValue() == 0) {
 					composicaoManifesto2 = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("CabecalhoNota", strWhereBaseComposicao + " AND EXISTS(SELECT 1 FROM TGFPAR PAR WHERE PAR.CODPARC = this.CODPARCDEST AND PAR.CODCID = ?)", new Object[] { codEmp, ordemCarga, ordemCargaVO.asBigDecimalOrZero("CODCIDDESTINO") }));
 					if (composicaoManifesto2.size() > 0) {
 						DynamicVO novaVO = (DynamicVO) composicaoManifesto2.iterator().next();
 						codParcDestino = novaVO.asBigDecimal("CODPARCDEST");
 					}
 				}
 			}

 			if (BigDecimalUtil.getValueOrZero(codParcDestino).intValue() == 0) {
 				if (ordemCargaVO.asBigDecimal("CODCIDDESTINO") == null) {
 					throw new Exception("Não foi informado a Cidade de Destino na viagem. Por favor verifique e preencha a cidade de destino da viagem.");
 				}
 				DynamicVO cidadeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", ordemCargaVO.asBigDecimal("CODCIDDESTINO"));
 				throw new Exception(String.format("Não foi localizado nenhum CT-e/NFS-e cujo destinatário é na cidade %s-%s apontada como cidade destino na viagem. Por favor verifique os destinatários ou a cidade de destino.", cidadeVO.asBigDecimal("CODCID"), cidadeVO.asString("NOMECID")));
 			}

 			DynamicVO parceiroDestinoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", codParcDestino);
 			cepDestino = parceiroDestinoVO.asString("CEP");

 			// Distance comes from the trip, then from the route, then from the partner-to-partner
 			// route table. intValue() truncates, so 0.9 km counts as zero and the next source is
 			// tried.
 			if (distanciaPercorrida.intValue() == 0 && ordemCargaVO.asInt("CODROTA") > 0) {
 				DynamicVO rotaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Rota", ordemCargaVO.asBigDecimal("CODROTA"));
 				distanciaPercorrida = rotaVO.asBigDecimalOrZero("DISTANCIA");
 			}

 			if (distanciaPercorrida.intValue() == 0 && codParcOrigem != null && codParcDestino != null) {
 				Collection<DynamicVO> distancias = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("RotaCarga", "this.CODPARCORIG = ? AND this.CODPARCDEST = ?", new Object[] { codParcOrigem, codParcDestino }));
 				if (distancias.size() > 0) {
 					DynamicVO distanciaVO = (DynamicVO) distancias.iterator().next();
 					distanciaPercorrida = distanciaVO.asBigDecimalOrZero("DISTANCIA");
 				}
 			}

 			// Distance is left out when every source gave less than 1 km.
 			if (distanciaPercorrida.intValue() > 0) {
 				fields.put("viagem.distancia.km", distanciaPercorrida.toString());
 			}

 			fields.put("viagem.origem.cidade.ibge", codIbgeOrigem);
 			fields.put("viagem.origem.cidade.cep", cepOrigem);
 			fields.put("viagem.destino.cidade.ibge", codIbgeDestino);
 			fields.put("viagem.destino.cidade.cep", cepDestino);

 			// Intermediate stops are sent only when the charter asks for them. Mode "R" uses the
 			// route sequence and "N" uses the trip notes; any other mode sends none.
 			if ("S".equals(afretamentoVO.asString("USARPONTOSINTERMEDIARIOS"))) {
 				if ("R".equals(configVO.asString("TIPOENTREGAPAMCARD"))) { // Rota
 					if (ordemCargaVO.asInt("CODROTA") > 0) {

 						int qtdPontos = 0;
 						FinderWrapper finderPontos = new FinderWrapper("SequenciaEntrega", "this.CODROTA = ?", new Object[] {ordemCargaVO.asBigDecimal("CODROTA")});
 						finderPontos.setOrderBy("this.SEQUENCIA");
 						Collection<DynamicVO> sequenciaEntrega = dwfEntityFacade.findByDynamicFinderAsVO(finderPontos);
 						for (DynamicVO sequenciaVO : sequenciaEntrega) {
 							qtdPontos++;
 							DynamicVO cidadeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", sequenciaVO.asBigDecimal("CODCID"));
 							if (StringUtils.isNotEmpty(cidadeVO.asString("CEPCID"))) {
 								fields.put("viagem.ponto" + qtdPontos + ".cidade.cep", cidadeVO.asString("CEPCID"));
 							}
 							fields.put("viagem.ponto" + qtdPontos + ".cidade.nome", cidadeVO.asString("NOMECID"));
 							fields.put("viagem.ponto" + qtdPontos + ".estado.nome", cidadeVO.asString("UnidadeFederativa.DESCRICAO"));
 							fields.put("viagem.ponto" + qtdPontos + ".pais.nome", cidadeVO.asString("UnidadeFederativa.Pais.DESCRICAO"));
 							fields.put("viagem.ponto" + qtdPontos + ".cidade.ibge", StringUtils.getNullAsEmpty(cidadeVO.asBigDecimal("CODMUNFIS")));

 							// Coordinates are sent only for toll type "T" and only when both
 							// latitude and longitude are filled.
 							if ("T".equals(afretamentoVO.asString("FORMAPGTOPEDAGIO")) && StringUtils.isNotEmpty(cidadeVO.asString("LONGITUDE")) && StringUtils.isNotEmpty(cidadeVO.asString("LATITUDE"))) {
 								fields.put("viagem.ponto" + qtdPontos + ".cidade.latitude", cidadeVO.asString("LATITUDE"));
 								fields.put("viagem.ponto" + qtdPontos + ".cidade.longitude", cidadeVO.asString("LONGITUDE"));
 							}
 						}
 						// Stop count is written even when the route has no sequence, in which case
 						// it is "0".
 						fields.put("viagem.ponto.qtde", String.valueOf(qtdPontos));
 					}
 				} else if ("N".equals(configVO.asString("TIPOENTREGAPAMCARD"))) { // Notas
 					int qtdPontos = 0;
 					FinderWrapper finderEntregas = new FinderWrapper("TmsNotas", "this.CODEMP = ? AND this.ORDEMCARGA = ?", new Object[] {ordemCargaVO.asBigDecimal("CODEMP"), ordemCargaVO.asBigDecimal("ORDEMCARGA")});
 					finderEntregas.setOrderBy("SEQENTREGA");
 					Collection<DynamicVO> sequenciaEntrega = dwfEntityFacade.findByDynamicFinderAsVO(finderEntregas);
 					// List of recipients already added as stops, so several notes for the same
 					// recipient give one stop. Stops follow the first occurrence in SEQENTREGA
 					// order.
 					Collection<BigDecimal> parceirosIncluidos = new ArrayList<BigDecimal>();
 					for (DynamicVO notaVO : sequenciaEntrega) {
 						if (!parceirosIncluidos.contains(notaVO.asBigDecimal("CODPARCDEST"))) {
 							parceirosIncluidos.add(notaVO.asBigDecimal("CODPARCDEST"));
 							qtdPontos++;
 							DynamicVO parceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", notaVO.asBigDecimal("CODPARCDEST"));
 							DynamicVO cidadeVO = parceiroVO.asDymamicVO("Cidade");

 							fields.put("viagem.ponto" + qtdPontos + ".cidade.cep", parceiroVO.asString("CEP"));
 							fields.put("viagem.ponto" + qtdPontos + ".cidade.nome", cidadeVO.asString("NOMECID"));

 							fields.put("viagem.ponto" + qtdPontos + ".estado.nome", cidadeVO.asString("UnidadeFederativa.DESCRICAO"));
 							fields.put("viagem.ponto" + qtdPontos + ".pais.nome", cidadeVO.asString("UnidadeFederativa.Pais.DESCRICAO"));
 							fields.put("viagem.ponto" + qtdPontos + ".cidade.ibge", StringUtils.getNullAsEmpty(cidadeVO.asBigDecimal("CODMUNFIS")));

 							if ("T".equals(afretamentoVO.asString("FORMAPGTOPEDAGIO")) && StringUtils.isNotEmpty(cidadeVO.asString("LONGITUDE")) && StringUtils.isNotEmpty(cidadeVO.asString("LATITUDE"))) {
 								fields.put("viagem.ponto" + qtdPontos + ".cidade.latitude", cidadeVO.asString("LATITUDE"));
 								fields.put("viagem.ponto" + qtdPontos + ".cidade.longitude", cidadeVO.asString("LONGITUDE"));
 							}
 						}
 					}
 					fields.put("viagem.ponto.qtde", String.valueOf(qtdPontos));
 				}
 			}

 			// The toll block is sent only when a toll payee type is set. Card payment "P" also
 			// requires a card number, and tag payment "T" requires the tag issuer.
 			if (StringUtils.isNotEmpty(afretamentoVO.asString("TIPOFAVORECIDOPEDAGIO"))) {
 				if ("P".equals(afretamentoVO.asString("FORMAPGTOPEDAGIO"))) {
 					fields.put("viagem.pedagio.solucao.id", "5");
 					if (StringUtils.isEmpty(afretamentoVO.asString("NROCARTAOPEDAGIO"))) {
 						throw new Exception("Não foi informado o nro do cartão para pagar o pedágio.");
 					}
 					fields.put("viagem.pedagio.cartao.numero", afretamentoVO.asString("NROCARTAOPEDAGIO"));
 				} else if ("S".equals(afretamentoVO.asString("FORMAPGTOPEDAGIO"))) {
 					fields.put("viagem.pedagio.solucao.id", "4");
 				} else if ("DB".equals(afretamentoVO.asString("FORMAPGTOPEDAGIO"))) {
 					fields.put("viagem.pedagio.solucao.id", "1");
 				} else if ("T".equals(afretamentoVO.asString("FORMAPGTOPEDAGIO"))) {
 					fields.put("viagem.pedagio.solucao.id", "6");
 					if (afretamentoVO.asBigDecimal("CODEMISORPED") == null) {
 						throw new Exception("Para emitir o vale pedágio pela Pamcard, será necessário preencher o Emissor da tag do pedágio.");
 					}
 					fields.put("viagem.pedagio.tag.emissor.id", afretamentoVO.asBigDecimal("CODEMISORPED").toString());
 				}

 				if (!"S".equals(afretamentoVO.asString("ROTEIRIZAR"))) {
 					// The toll value is sent only when routing is not requested ("S"). Type 8
 					// items are summed, and a zero total stops the emission.
 					Collection<DynamicVO> itensAfretamento = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsItensAfretamento", "this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.CODAFT = ? AND this.CODTIPCOB = 8", new Object[] { codEmp, ordemCarga, codAft }));
 					BigDecimal valorPedagio = BigDecimal.ZERO;
 					for (DynamicVO pedagioVO : itensAfretamento) {
 						valorPedagio = valorPedagio.add(pedagioVO.asBigDecimalOrZero("VALOR"));
 					}
 					// Example: items of 12.50 and 7.50 give 20.00, which is sent as "20.00". Items
 					// that add up to 0 are rejected.
 					if (valorPedagio.doubleValue() == 0) {
 						throw new Exception("Foi informado as informações para fazer o pagamento do pedágio à Pamcard, mas não foi encontrado o item Vale pedágio.");
 					}
 					fields.put("viagem.pedagio.valor", BigDecimalUtil.getRounded(valorPedagio, 2).toString());
 				}

 				fields.put("viagem.pedagio.roteirizar.tipo", "1");
 				// Empty flags are sent as "N".
 				fields.put("viagem.pedagio.roteirizar", StringUtils.isEmpty(afretamentoVO.asString("ROTEIRIZAR")) ? "N" : afretamentoVO.asString("ROTEIRIZAR"));
 				fields.put("viagem.pedagio.status.id", "2");
 				fields.put("viagem.pedagio.idavolta", StringUtils.isEmpty(afretamentoVO.asString("PEDAGIOIDAVOLTA")) ? "N" : afretamentoVO.asString("PEDAGIOIDAVOLTA"));
 			}

 			DynamicVO prodPredominanteVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", ordemCargaVO.asBigDecimal("CODPROD"));
 			// Nature and cargo type of the main product are required; per-document nature is
 			// optional and is sent only when positive.
 			if (prodPredominanteVO.asInt("CODNATPAMCARD") == 0) {
 				throw new Exception(String.format("O campo 'Natureza do Produto Pamcard' no produto predomintante %s deve ser informado.", prodPredominanteVO.asBigDecimal("CODPROD")));
 			}
 			if (StringUtils.isEmpty(prodPredominanteVO.asString("TIPCARGAPAMCARD"))) {
 				throw new Exception(String.format("O campo 'Tipo de Carga Pamcard' no produto predomintante %s deve ser informado.", prodPredominanteVO.asBigDecimal("CODPROD")));
 			}
 			fields.put("viagem.carga.tipo", prodPredominanteVO.asString("TIPCARGAPAMCARD").trim());
 			// Nature code is left-padded to 4 digits, e.g. 12 becomes "0012". A value of 0 is
 			// rejected just above.
 			fields.put("viagem.carga.natureza", StringUtils.padl(String.valueOf(prodPredominanteVO.asInt("CODNATPAMCARD")), 4, '0'));
 			fields.put("viagem.carga.peso", BigDecimalUtil.getRounded(ordemCargaVO.asBigDecimalOrZero("PESOTOTAL"), 2).toString());

 			int qtdNotas = 0;
 			for (DynamicVO cteVO : composicaoManifesto) {
 				BigDecimal vlrMercadorias = BigDecimal.ZERO;
 				String tipoNf = null;
 				// Documents are numbered from 1 in the order of composicaoManifesto, the same set
 				// used to infer the cities.
 				qtdNotas++;
 				Collection<DynamicVO> configs = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsConfiguracoesTop", "this.CODTIPOPER = ?", new Object[] { cteVO.asBigDecimal("CODTIPOPER") }));
 				if (configs.size() > 0) {
 					DynamicVO configTopVO = (DynamicVO) configs.iterator().next();
 					tipoNf = configTopVO.asString("TIPDOCPAMCARD");
 				}
 				// A document type set on the operation's configuration has priority. Without it,
 				// CT-e status A or S gives "5" and keeps the goods value at zero before the linked
 				// notes are added.
 				if (tipoNf != null) {
 					vlrMercadorias = cteVO.asBigDecimalOrZero("VLRNOTA");
 					fields.put("viagem.documento" + qtdNotas + ".tipo", tipoNf);
 				} else if ("A".equals(cteVO.asString("STATUSCTE")) || "S".equals(cteVO.asString("STATUSCTE"))) {
 					fields.put("viagem.documento" + qtdNotas + ".tipo", "5");
 				} else if ("A".equals(cteVO.asString("STATUSNFSE"))) {
 					vlrMercadorias = cteVO.asBigDecimalOrZero("VLRNOTA");
 					fields.put("viagem.documento" + qtdNotas + ".tipo", "6");
 				} else if ("A".equals(cteVO.asString("STATUSNFE"))) {
 					vlrMercadorias = cteVO.asBigDecimalOrZero("VLRNOTA");
 					fields.put("viagem.documento" + qtdNotas + ".tipo", "6");
 				} else {
 					vlrMercadorias = cteVO.asBigDecimalOrZero("VLRNOTA");
 					fields.put("viagem.documento" + qtdNotas + ".tipo", "7");
 				}

 				fields.put("viagem.documento" + qtdNotas + ".numero", String.valueOf(cteVO.asInt("NUMNOTA")));
 				fields.put("viagem.documento" + qtdNotas + ".serie", cteVO.asString("SERIENOTA"));
 				fields.put("viagem.documento" + qtdNotas + ".quantidade", "0.00");

 				// The product of the document falls back to the trip's main product.
 				BigDecimal codProduto = cteVO.asBigDecimal("CODPRODPRED");
 				if (codProduto == null) {
 					codProduto = ordemCargaVO.asBigDecimal("CODPROD");
 				}
 				if (codProduto != null) {
 					DynamicVO prodPredominanteCteVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", codProduto);
 					if (prodPredominanteCteVO.asInt("CODNATPAMCARD") > 0) {
 						fields.put("viagem.documento" + qtdNotas + ".natureza", StringUtils.padl(String.valueOf(prodPredominanteCteVO.asInt("CODNATPAMCARD")), 4, '0'));
 					}
 				}

 				// Goods value is this document's own value (except in the CT-e case) plus the
 				// values of its linked notes. Example: 1000.00 plus linked notes of 250.00 and
 				// 50.00 gives "1300.00".
 				Collection<DynamicVO> notasConhecimento = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("NotaConhecimentoTransporte", "this.NUNOTA = ?", new Object[] { cteVO.asBigDecimal("NUNOTA") }));
 				for (DynamicVO notaCteVO : notasConhecimento) {
 					vlrMercadorias = vlrMercadorias.add(notaCteVO.asBigDecimalOrZero("VLRNOTA"));
 				}

 				fields.put("viagem.documento" + qtdNotas + ".mercadoria.valor", BigDecimalUtil.getRounded(vlrMercadorias, 2).toString());

 				int qtdPessoas = 0;
 				if (cteVO.asInt("CODPARCREMETENTE") > 0 || ordemCargaVO.asInt("CODPARCREM") > 0) {
 					qtdPessoas++;
 					DynamicVO parceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", (cteVO.asInt("CODPARCREMETENTE") > 0 ? cteVO.asBigDecimal("CODPARCREMETENTE") : ordemCargaVO.asBigDecimal("CODPARCREM")));
 					fields.put("viagem.documento" + qtdNotas + ".pessoafiscal" + qtdPessoas + ".tipo", "1");
 					// A partner whose document is all zeros is replaced by the consignee, or the
 					// collection partner, when one is set. Otherwise the type entry is written
 					// without the partner details.
 					if ("00000000000000".equals(parceiroVO.asString("CGC_CPF"))) {
 						if (cteVO.asInt("CODPARCCONSIGNATARIO") > 0 || ordemCargaVO.asInt("CODPARCCOL") > 0) {
 							DynamicVO coletaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", (cteVO.asInt("CODPARCCONSIGNATARIO") > 0 ? cteVO.asBigDecimal("CODPARCCONSIGNATARIO") : ordemCargaVO.asBigDecimal("CODPARCCOL")));
 							PamcardHelper.addInforParceiro(dwfEntityFacade, configVO, fields, coletaVO, qtdNotas, qtdPessoas);
 						}
 					} else {
 						PamcardHelper.addInforParceiro(dwfEntityFacade, configVO, fields, parceiroVO, qtdNotas, qtdPessoas);
 					}
 				}

 				if (cteVO.asInt("CODPARCDEST") > 0 || ordemCargaVO.asInt("CODPARCDEST") > 0) {
 					qtdPessoas++;
 					DynamicVO parceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", (cteVO.asInt("CODPARCDEST") > 0 ? cteVO.asBigDecimal("CODPARCDEST") : ordemCargaVO.asBigDecimal("CODPARCDEST")));
 					fields.put("viagem.documento" + qtdNotas + ".pessoafiscal" + qtdPessoas + ".tipo", "2");
 					if ("00000000000000".equals(parceiroVO.asString("CGC_CPF"))) {
 						if (cteVO.asInt("CODPARCREDESPACHO") > 0 || ordemCargaVO.asInt("CODPARCENT") > 0) {
 							DynamicVO entregaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", (cteVO.asInt("CODPARCREDESPACHO") > 0 ? cteVO.asBigDecimal("CODPARCREDESPACHO") : ordemCargaVO.asBigDecimal("CODPARCENT")));
 							PamcardHelper.addInforParceiro(dwfEntityFacade, configVO, fields, entregaVO, qtdNotas, qtdPessoas);
 						}
 					} else {
 						PamcardHelper.addInforParceiro(dwfEntityFacade, configVO, fields, parceiroVO, qtdNotas, qtdPessoas);
 					}
 				}

 				// A third person of type "3" is added when the note's partner is neither the
 				// sender nor the recipient. qtdPessoas is then 1 to 3.
 				if (cteVO.asInt("CODPARCREMETENTE") != cteVO.asInt("CODPARC") && cteVO.asInt("CODPARCDEST") != cteVO.asInt("CODPARC")) {
 					qtdPessoas++;
 					DynamicVO parceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", cteVO.asBigDecimal("CODPARC"));
 					fields.put("viagem.documento" + qtdNotas + ".pessoafiscal" + qtdPessoas + ".tipo", "3");
 					PamcardHelper.addInforParceiro(dwfEntityFacade, configVO, fields, parceiroVO, qtdNotas, qtdPessoas);
 				}

 				fields.put("viagem.documento" + qtdNotas + ".pessoafiscal.qtde", String.valueOf(qtdPessoas));
 			}

 			fields.put("viagem.documento.qtde", String.valueOf(qtdNotas));

 			int qtdParcelas = 0;

 			// These checks run after the whole request has been built, but before any installment
 			// is written, so a missing payee stops the emission before the call.
 			if (afretamentoVO.asString("TIPOFAVORECIDOADIANT") == null && afretamentoVO.asDouble("VLRADIANT") > 0) {
 				throw new Exception("Afretamento possui valor de adiantamento, mas não foi selecionado o favorecido do adiantamento.");
 			}

 			if (afretamentoVO.asString("TIPOFAVORECIDOSALDO") == null && afretamentoVO.asDouble("VLRSALDOFRETE") > 0) {
 				throw new Exception("Afretamento possui valor de saldo, mas não foi selecionado o favorecido do saldo.");
 			}

 			// Installments are numbered in order advance, fuel voucher, balance, counting only
 			// those present. For example, with no advance the fuel voucher becomes parcela1.
 			if (afretamentoVO.asString("TIPOFAVORECIDOADIANT") != null && afretamentoVO.asDouble("VLRADIANT") > 0) {
 				qtdParcelas++;
 				fields.put("viagem.parcela" + qtdParcelas + ".efetivacao.tipo", "1");
 				fields.put("viagem.parcela" + qtdParcelas + ".valor", BigDecimalUtil.getRounded(afretamentoVO.asBigDecimalOrZero("VLRADIANT"), 2).toString());
 				fields.put("viagem.parcela" + qtdParcelas + ".subtipo", "1");
 				fields.put("viagem.parcela" + qtdParcelas + ".data", TimeUtils.formataDDMMYYYY(TimeUtils.getNow()));
 				fields.put("viagem.parcela" + qtdParcelas + ".favorecido.tipo.id", afretamentoVO.asString("TIPOFAVORECIDOADIANT"));
 				fields.put("viagem.parcela" + qtdParcelas + ".numero.cliente", "2");
 				fields.put("viagem.parcela" + qtdParcelas + ".status.id", "2");
 			}

 			// The fuel voucher uses the advance payee and sends the configured charge type as
 			// numero.cliente, which is what ties it to the item skipped in the freight loop.
 			if (afretamentoVO.asDouble("VLRVALEABASTE") > 0) {
 				if (configVO.asBigDecimal("CODTIPCOBVALEABAST") == null) {
 					throw new Exception("Para utilizar o vale abastecimento é necessário configurar o campo 'Tipo Cobrança p/ Vale Abastecimento' na tela Configuração TMS.");
 				}

 				if (afretamentoVO.asString("TIPOFAVORECIDOADIANT") == null) {
 					throw new Exception("Para utilizar o vale abastecimento é necessário configurar o campo 'Tipo Favorecido' do Adiantamento.");
 				}

 				qtdParcelas++;
 				fields.put("viagem.parcela" + qtdParcelas + ".efetivacao.tipo", "1");
 				fields.put("viagem.parcela" + qtdParcelas + ".valor", BigDecimalUtil.getRounded(afretamentoVO.asBigDecimalOrZero("VLRVALEABASTE"), 2).toString());
 				fields.put("viagem.parcela" + qtdParcelas + ".subtipo", "5");
 				fields.put("viagem.parcela" + qtdParcelas + ".data", TimeUtils.formataDDMMYYYY(TimeUtils.getNow()));
 				fields.put("viagem.parcela" + qtdParcelas + ".favorecido.tipo.id", afretamentoVO.asString("TIPOFAVORECIDOADIANT"));
 				fields.put("viagem.parcela" + qtdParcelas + ".numero.cliente", configVO.asBigDecimal("CODTIPCOBVALEABAST").toString());
 				fields.put("viagem.parcela" + qtdParcelas + ".status.id", "2");
 			}

 			if (afretamentoVO.asString("TIPOFAVORECIDOSALDO") != null && afretamentoVO.asDouble("VLRSALDOFRETE") > 0) {
 				qtdParcelas++;
 				fields.put("viagem.parcela" + qtdParcelas + ".efetivacao.tipo", "1");
 				fields.put("viagem.parcela" + qtdParcelas + ".valor", BigDecimalUtil.getRounded(afretamentoVO.asBigDecimalOrZero("VLRSALDOFRETE"), 2).toString());
 				fields.put("viagem.parcela" + qtdParcelas + ".subtipo", "3");
 				// Balance installment is dated 30 days from now, while advance and fuel voucher
 				// are dated today.
 				fields.put("viagem.parcela" + qtdParcelas + ".data", TimeUtils.formataDDMMYYYY(new Timestamp(TimeUtils.add(TimeUtils.getNow().getTime(), 30, Calendar.DATE))));
 				fields.put("viagem.parcela" + qtdParcelas + ".favorecido.tipo.id", afretamentoVO.asString("TIPOFAVORECIDOSALDO"));
 				fields.put("viagem.parcela" + qtdParcelas + ".numero.cliente", "3");
 				fields.put("viagem.parcela" + qtdParcelas + ".status.id", "2");
 			}

 			fields.put("viagem.parcela.qtde", String.valueOf(qtdParcelas));
 			fields.put("viagem.frete.valor.bruto",BigDecimalUtil.getRounded(afretamentoVO.asBigDecimalOrZero("VLRFRTACERT"), 2).toString());

 			int qtdItemFrete = 0;
 			// Only charge types above 3 with a nonzero value are sent as freight items. Type 8 is
 			// left out because the toll total is sent separately as viagem.pedagio.valor.
 			FinderWrapper finder = new FinderWrapper("TmsItensAfretamento","this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.CODAFT = ? AND this.CODTIPCOB > 3 AND this.CODTIPCOB <> 8 AND nullValue(this.VALOR, 0) <> 0", new Object[] { afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA"), afretamentoVO.asBigDecimal("CODAFT") });
 			finder.setOrderBy("this.SEQUENCIA");
 			Collection<DynamicVO> itensAfretamento = dwfEntityFacade.findByDynamicFinderAsVO(finder);
 			for (DynamicVO itemAftVO : itensAfretamento) {
 				// Skipped here because the fuel voucher was already sent as its own installment;
 				// sending it as a freight item too would count it twice. Skipped items do not
 				// increase qtdItemFrete, so item numbers stay consecutive.
 				if (afretamentoVO.asDouble("VLRVALEABASTE") > 0 && configVO.asInt("CODTIPCOBVALEABAST") == itemAftVO.asInt("CODTIPCOB")) {
 					continue; // o item de Vale abastecimento ja foi incluido como parcela, por isso deve ser desconsiderado seu item de frete.
 				}
 				qtdItemFrete++;
 				DynamicVO tipoCobrancaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsTipoCobrancaAfretamento", itemAftVO.asBigDecimal("CODTIPCOB"));
 				if (tipoCobrancaVO.asInt("CODITEMPAMCARD") == 0) {
 					throw new Exception(String.format("Não foi localizado o código do item no Pamcard informado no tipo de cobrança para o afretamento %s-%s", tipoCobrancaVO.asBigDecimal("CODTIPCOB"), tipoCobrancaVO.asString("DESCRICAO")));
 				}
 				fields.put("viagem.frete.item" + qtdItemFrete + ".tipo", tipoCobrancaVO.asBigDecimal("CODITEMPAMCARD").toString());
 				fields.put("viagem.frete.item" + qtdItemFrete + ".valor", BigDecimalUtil.getRounded(itemAftVO.asBigDecimalOrZero("VALOR"), 2).toString());
 			}
 			fields.put("viagem.frete.item.qtde", String.valueOf(qtdItemFrete));

 			fields.put("viagem.veiculo.altodesempenho.indicador", "N");
 			// The CIOT issuer client is sent only for the company's own vehicles with a customer
 			// partner on the trip. Document type "2" is used for individuals ("F") and "1"
 			// otherwise.
 			if ("S".equals(veiculoVO.asString("PROPRIO")) && ordemCargaVO.asBigDecimal("CODPARCCLI") != null) {
 				DynamicVO parceiroPagadorVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", ordemCargaVO.asBigDecimal("CODPARCCLI"));
 				fields.put("viagem.ciot.emissor.cliente.documento.tipo", "F".equals(parceiroPagadorVO.asString("TIPPESSOA")) ? "2" : "1");
 				fields.put("viagem.ciot.emissor.cliente.documento.numero", parceiroPagadorVO.asString("CGC_CPF"));
 				// "&" in the name is replaced by "E" before sending. The general escaping in the
 				// loop below would otherwise turn it into an entity.
 				if ("R".equals(configVO.asString("CAMPONOMEPARCPAMC"))) {
 					fields.put("viagem.ciot.emissor.cliente.nome", StringUtils.getNullAsEmpty(parceiroPagadorVO.asString("RAZAOSOCIAL")).replaceAll("&", "E"));
 				} else {
 					fields.put("viagem.ciot.emissor.cliente.nome", StringUtils.getNullAsEmpty(parceiroPagadorVO.asString("NOMEPARC")).replaceAll("&", "E"));
 				}
 				if (StringUtils.isNotEmpty(parceiroPagadorVO.asString("RNTRC"))) {
 					fields.put("viagem.ciot.emissor.cliente.rntrc", parceiroPagadorVO.asString("RNTRC"));
 				}
 			}

 			StringBuilder xmlBody = new StringBuilder();
 			xmlBody.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:web=\"http://webservice.pamcard.jee.pamcary.com.br\">");
 			xmlBody.append("   <soapenv:Header/>");
 			xmlBody.append("    <soapenv:Body>");
 			xmlBody.append("        <web:execute>");
 			xmlBody.append("            <arg0>");
 			xmlBody.append("                <context>InsertFreightContract</context>");

 			// Each map entry becomes one key/value pair. A null value is appended as the text
 			// "null".
 			for (Map.Entry<String, String> field : fields.entrySet()) {
 				// escapa os caracteres reservados do XML no valor
 				String value = field.getValue() == null ? null : field.getValue().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
 				xmlBody.append("            <fields>");
 				xmlBody.append("                <key>").append(field.getKey()).append("</key>");
 				xmlBody.append("                <value>").append(value).append("</value>");
 				xmlBody.append("            </fields>");
 			}

 			xmlBody.append("            </arg0>");
 			xmlBody.append("        </web:execute>");
 			xmlBody.append("    </soapenv:Body>");
 			xmlBody.append("</soapenv:Envelope>");

 			// Request and response are logged to stdout only when IMPRIMIRXMLLOG is "S". The log
 			// holds every field sent, including partner documents.
 			if ("S".equals(configVO.asString("IMPRIMIRXMLLOG"))) {
 				System.out.println("Envio InsertFreightContract: " + xmlBody.toString());
 			}

 			// Certificate is picked by the CNPJ of the certificate company chosen above
 			// (CODEMPCERTIF when filled, else CODEMP of the configuration).
 			AssinadorNFe.getInstance(empresaCertificadoVO.asString("CGC"));
 			// Session property set right before the HTTPS post so it applies to that request.
 			SanNFeSession.getCurrentSession().putProperty("https.no.mutual.auth", "false");
 			HttpClient hc = new HttpClient();
 			// AMBIENTE "P" selects the production endpoint; any other value goes to
 			// pre-production.
 			PostMethod post = new PostMethod("P".equals(configVO.asString("AMBIENTE")) ? "https://www.roadcard.com.br/sistemapamcard/services/WSTransacional" : "https://preproducao.roadcard.com.br/sistemapamcard/services/WSTransacional");
 			post.addRequestHeader("Cache-Control", "no-cache");
 			post.addRequestHeader("Pragma", "no-cache");
 			post.addRequestHeader("SOAPAction", "");
 			post.setRequestEntity(new StringRequestEntity(xmlBody.toString(), "text/xml", "utf-8"));

 			String responseSoap;
 			Document docResponse = null;
 			int result = 0;
 			// A transport failure is rethrown with its message. An HTTP status other than 200 is
 			// reported separately below.
 			try {
 				result = hc.executeMethod(post);
 			} catch (Exception e) {
 				e.printStackTrace();
 				throw new Exception("Erro na chamada ao Pamcard: " + e.getMessage());
 			}
 
 			responseSoap = post.getResponseBodyAsString();

 			if ("S".equals(configVO.asString("IMPRIMIRXMLLOG"))) {
 				System.out.println("Retorno InsertFreightContract: " + responseSoap);
 			}

 			// Only status 200 is parsed. A SOAP fault usually comes back with another status and
 			// is reported as a connection failure with that code.
 			if (result == 200) {
 				try {
 					docResponse = XMLUtils.buildDocumentFromString(responseSoap);
 				} catch (Exception e) {
 					e.printStackTrace();
 					throw new RuntimeException("Erro no retorno do serviço. Não voi retornado um xml válido.", e);
 				}
 			} else {
 				throw new Exception(String.format("Não foi possível conectar ao serviço do Pamcard. Código retornardo %d", result));
 			}

 			Element rootResponse = docResponse.getRootElement();
 			Collection<Element> fieldsElem = XMLUtils.SimpleXPath.selectNodes(rootResponse, "//executeResponse//return//fields");
 			Map<String, String> fieldsKey = new HashMap<String, String>();
 			// Response fields are collected into a map. A repeated key keeps the last value.
 			for (Element fieldElem : fieldsElem) {
 				fieldsKey.put(XMLUtils.getContentChildAsString(fieldElem, "key"),XMLUtils.getContentChildAsString(fieldElem, "value"));
 			}

 			String descricao = fieldsKey.get("mensagem.descricao");
 			String codigo = fieldsKey.get("mensagem.codigo");
 			String viagemId = fieldsKey.get("viagem.id");
 			String digitoViagem = fieldsKey.get("viagem.digito");

 			StringBuffer msgRetorno = new StringBuffer();

 			// Code "0" means success; any other code shows the service description to the user and
 			// saves nothing on the charter.
 			if ("0".equals(codigo)) {

 				BigDecimal vlrPedagio = afretamentoVO.asBigDecimalOrZero("VLRPEDAGIO");
 				// A toll value returned by the service replaces the stored one, for example when
 				// it was computed by routing.
 				if (StringUtils.isNotEmpty(fieldsKey.get("viagem.pedagio.valor"))) {
 					vlrPedagio = new BigDecimal(fieldsKey.get("viagem.pedagio.valor")); // Se retornou o valor do pedágio, utilizar para corrigir o afretamento
 				}
 				// These writes run only when the service answered with code "0". CODPGTO is filled
 				// here, and a nonzero CODPGTO makes a later call stop at the "already issued"
 				// check.
 				afretamentoVO.setProperty("NUCIOT", fieldsKey.get("viagem.antt.ciot.numero"));
 				afretamentoVO.setProperty("CODPGTO", pagamentoPamcardVO.asBigDecimal("CODIGO"));
 				afretamentoVO.setProperty("STATUSPGTO", "CE");
 				persistentAfretamento.setValueObject((EntityVO) afretamentoVO);

 				// Comparison is done on doubles, so any difference between the stored toll value
 				// and the one the service returned, even in the last decimal, triggers the rewrite
 				// below.
 				if (afretamentoVO.asDouble("VLRPEDAGIO") != vlrPedagio.doubleValue()) {
 					// STATUS is cleared before changing VLRPEDAGIO and updating the toll item,
 					// then set back to CONFIRMADO at the end; those writes happen while the
 					// charter is not in the confirmed state.
 					afretamentoVO.setProperty("STATUS", null);
 					afretamentoVO.setProperty("VLRPEDAGIO", vlrPedagio);
 					persistentAfretamento.setValueObject((EntityVO) afretamentoVO);

 					// Session flag set before the item update so that update runs with this
 					// property on; it stays set for the rest of the session.
 					JapeSession.putProperty("nao.validar.tms", Boolean.TRUE);
 					atualizarItemFrete(dwfEntityFacade, afretamentoVO, IPamcardConstantes.PEDAGIO_FRETE, vlrPedagio);

 					// Entity is reloaded after atualizarItemFrete because that call can change the
 					// charter row; writing the older value object back could undo those changes.
 					persistentAfretamento = dwfEntityFacade.findEntityByPrimaryKey("TmsAfretamento", new Object[] { codEmp, ordemCarga, codAft });
 					afretamentoVO = (DynamicVO) persistentAfretamento.getValueObject();

 					afretamentoVO.setProperty("STATUS", "CONFIRMADO");
 					persistentAfretamento.setValueObject((EntityVO) afretamentoVO);
 				}
 				pagamentoPamcardVO.setProperty("NUCIOT", fieldsKey.get("viagem.antt.ciot.numero"));
 				pagamentoPamcardVO.setProperty("IDCONTRATO", viagemId);
 				pagamentoPamcardVO.setProperty("DIGITOCONTRATO", digitoViagem);
 				persistentPamcard.setValueObject((EntityVO) pagamentoPamcardVO);
 				msgRetorno.append(descricao);
 			} else {
 				msgRetorno.append("Não foi possível incluir o contrato do frete.\n\nMensagem retornada pelo Pamcard: ");
 				msgRetorno.append(descricao);
 			}

 			// The message goes into the response body in both cases, so a rejection by the service
 			// does not raise an exception here.
 			XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "mensagem", msgRetorno.toString());

 		} finally {
 			SanNFeSession.end();
 			JapeSession.close(hnd);
 		}
 	}

/**
 * Service endpoints that submit or settle a Pamcard trip payment for one freight contract, keyed
 * by codEmp, ordemCarga and codAft from the request's params element. Each endpoint opens a Jape
 * session and an NFe session and closes both in finally, even when an exception is thrown.
 */
    /**
     * Inclui uma viagem no pamcard.
     */
    public void incluirViagemPamcard() throws Exception {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            final ServiceContext ctx = ServiceContext.getCurrent();
            final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            // The NFe singleton is restarted and the session is initialised before any certificate
            // lookup, because AssinadorNFe and SanNFeSession.getCurrentSession() are used later to
            // send the HTTPS request.
            SanNFe.getInstance().setReStart();
            SanNFe.getInstance();
            SanNFeSession.init();

            final Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            final BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
            final BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");
            final BigDecimal codAft = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codAft");

            PersistentLocalEntity persistentAfretamento = dwfEntityFacade.findEntityByPrimaryKey("TmsAfretamento", new Object[]{codEmp, ordemCarga, codAft});
            DynamicVO afretamentoVO = (DynamicVO) persistentAfretamento.getValueObject();
            // Only contracts whose STATUS is exactly "CONFIRMADO" may emit a trip. The comparison
            // is case sensitive, and a null status is also rejected.
            if (!"CONFIRMADO".equals(afretamentoVO.asString("STATUS"))) {
                throw new Exception("O afretamento deve estar confirmado.");
            }

            DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);
            // When USACONFEMPPAMCARD is "S", the global configuration (key 1) is replaced by the
            // per-company row. From this point on, every config read, such as AMBIENTE,
            // IMPRIMIRXMLLOG and EMPVIAGEMUNIDADE, comes from that row. If several rows match, the
            // first one returned is used.
            if ("S".equals(configVO.asString("USACONFEMPPAMCARD"))) {
                Collection<DynamicVO> configsEmpresa = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsConfigEmpresas", "this.CHAVE = 1 AND this.CODEMP = ?", new Object[]{codEmp}));
                if (configsEmpresa.size() == 0) {
                    throw new Exception(String.format("Não foi configurada a empresa %s para usar a Pamcard. Realize o cadastro na tela de TMS->Configurações->Configurações Empresas.", codEmp));
                }
                configVO = configsEmpresa.iterator().next();
            }

            if (configVO.asBigDecimal("CODEMP") == null) {
                throw new Exception("Não foi configurada a empresa que será utilizado nas integrações com a Pamcard. Verifique a tela de TMS->Configurações.");
            }

            DynamicVO ordemCargaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemCarga", new Object[]{codEmp, ordemCarga});
            DynamicVO veiculoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", ordemCargaVO.asBigDecimal("CODVEICULO"));
            DynamicVO tipoRodadoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsTipoRodado", veiculoVO.asString("CODTIPRD"));
            BigDecimal codEmpCertificado = configVO.asBigDecimal("CODEMP");
            // The certificate company defaults to CODEMP. CODEMPCERTIF overrides it only when the
            // VO has that property and its value is not null, so per-company rows without the
            // column still work.
            if (configVO.containsProperty("CODEMPCERTIF") && configVO.asBigDecimal("CODEMPCERTIF") != null) {
                codEmpCertificado = configVO.asBigDecimal("CODEMPCERTIF");
            }

            DynamicVO empresaCertificadoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", codEmpCertificado);

            Map<String, String> fields = new LinkedHashMap<>();

            if ("S".equals(veiculoVO.asString("PROPRIO"))) {
                throw new Exception("Não é permitido usar esta forma de pagamento para veículos próprios.");
            }
            if ("TAC".equals(ordemCargaVO.asString("TIPOTRANSPORTADOR"))) {
                throw new Exception("Tipo de transportador TAC não pode usar Viagem.");
            }

            // A positive CODPGTO means a payment was already linked, so a second trip for the same
            // contract is refused.
            if (afretamentoVO.asInt("CODPGTO") > 0) {
                throw new Exception("Viagem já emitida para este afretamento.");
            }
            Collection<DynamicVO> itensAfretamento = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsItensAfretamento", "this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.CODAFT = ? AND this.CODTIPCOB = ?",
                    new Object[]{afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA"),
                            afretamentoVO.asBigDecimal("CODAFT"), IPamcardConstantes.ADIANTAMENTO_FRETE}));
            boolean possuiFinanceiroAdiantamento = false;
            // At least one advance-freight item must already have a financial record (NUFIN).
            // Having items without a NUFIN is not enough.
            if (itensAfretamento.size() > 0) {
                for (DynamicVO itemAftVO : itensAfretamento) {
                    if (itemAftVO.asBigDecimal("NUFIN") != null) {
                        possuiFinanceiroAdiantamento = true;
                        break;
                    }
                }
            }
            if (!possuiFinanceiroAdiantamento) {
                throw new Exception("Não será possível realizar o pagamento pelo Pamcard, pois não foi localizado o financeiro de adiantamento.");
            }


            DynamicVO pagamentoPamcardVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("TmsPagamentoAfretamento");
            pagamentoPamcardVO.setProperty("TIPO", "VP");
            pagamentoPamcardVO.setProperty("DHINCLUSAO", TimeUtils.getNow());
            pagamentoPamcardVO.setProperty("CODEMP", afretamentoVO.asBigDecimal("CODEMP"));
            pagamentoPamcardVO.setProperty("ORDEMCARGA", afretamentoVO.asBigDecimal("ORDEMCARGA"));
            pagamentoPamcardVO.setProperty("CODAFT", afretamentoVO.asBigDecimal("CODAFT"));
            // The payment row is persisted before the request is sent, because its generated
            // CODIGO becomes the client-side trip id, viagem.id.cliente.
            PersistentLocalEntity persistentPamcard = dwfEntityFacade.createEntity("TmsPagamentoAfretamento", (EntityVO) pagamentoPamcardVO);
            pagamentoPamcardVO = (DynamicVO) persistentPamcard.getValueObject();

            // LinkedHashMap keeps insertion order, so the SOAP fields go out in the same order
            // they are put here.
            fields.put("viagem.id.cliente", String.valueOf(pagamentoPamcardVO.asInt("CODIGO")));
            fields.put("viagem.contratante.documento.numero", empresaCertificadoVO.asString("CGC"));
            // Colocar se estiver marcado o param S
            if ("S".equals(configVO.asString("EMPVIAGEMUNIDADE"))) {
                DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", codEmp);
                fields.put("viagem.unidade.documento.tipo", "1");
                fields.put("viagem.unidade.documento.numero", empresaVO.asString("CGC"));
            }
            fields.put("viagem.documento1.tipo", "1");
            // The document number joins the three key parts with dashes. For example, company 1,
            // load 25 and contract 3 give "1-25-3".
            fields.put("viagem.documento1.numero", String.valueOf(codEmp) + "-" + String.valueOf(ordemCarga) + "-" + String.valueOf(codAft));
            fields.put("viagem.documento.qtde", "1");
            if (StringUtils.isEmpty(afretamentoVO.asString("NROCARTAOADIANT"))) {
                throw new Exception("Não foi informado o nro do cartão para pagar o adiantamento.");
            }
            fields.put("viagem.cartao.numero", afretamentoVO.asString("NROCARTAOADIANT"));
            if (StringUtils.isEmpty(tipoRodadoVO.asString("CODCATEG"))) {
                throw new Exception("Não foi informado a 'Categoria do Veículo Pamcard' no cadastro de Tipo de Rodado.");
            }
            fields.put("viagem.veiculo.placa", veiculoVO.asString("PLACA"));
            fields.put("viagem.veiculo.categoria", tipoRodadoVO.asString("CODCATEG"));
            String dataSaida = null;
            if (StringUtils.isNotEmpty(afretamentoVO.asTimestamp("DHSAIDA"))) {
                dataSaida = TimeUtils.formataDDMMYYYY(afretamentoVO.asTimestamp("DHSAIDA"));
            } else {
                dataSaida = TimeUtils.formataDDMMYYYY(TimeUtils.getNow());
            }
            fields.put("viagem.data.partida", dataSaida);
            String codIbgeOrigem = null;
            String codIbgeDestino = null;

            if (StringUtils.isNotEmpty(ordemCargaVO.asBigDecimal("CODCIDORIGEM"))) {
                DynamicVO cidadeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", ordemCargaVO.asBigDecimal("CODCIDORIGEM"));
                // A city whose CODMUNFIS is zero or less counts as not configured. The same
                // happens when the load has no origin city, and either case stops the request.
                if (cidadeVO.asInt("CODMUNFIS") > 0) {
                    codIbgeOrigem = String.valueOf(cidadeVO.asInt("CODMUNFIS"));
                }
            }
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
            // A VLRADIANT of exactly zero is rejected. Negative values are not caught by this
            // check.
            if(afretamentoVO.asDouble("VLRADIANT") == 0) {
                throw new Exception("Para utilizar a emissão de Viagem, o valor do adiantamento precisa ser maior do que zero.");
            }
            fields.put("viagem.origem.cidade.ibge", codIbgeOrigem);
            fields.put("viagem.destino.cidade.ibge", codIbgeDestino);
            fields.put("viagem.parcela.qtde", "1");
            fields.put("viagem.parcela1.efetivacao.tipo", "1"); // 1 - Adiantamento 2 Saldo
            // The advance is rounded to 2 decimals before being sent. For example, 150.456 becomes
            // "150.46".
            fields.put("viagem.parcela1.valor", BigDecimalUtil.getRounded(afretamentoVO.asBigDecimalOrZero("VLRADIANT"), 2).toString());
            fields.put("viagem.parcela1.tipo", "1"); // 1 - Dinheiro 2 Pedágio
            // The single installment is an advance paid in cash and sent blocked (status 2).
            // Releasing it is left to efetivarViagemPamcard.
            fields.put("viagem.parcela1.status.id", "2"); // 1 - Liberada 2 Bloqueada
            fields.put("viagem.parcela1.numero.cliente", "2");

            StringBuilder xmlBody = new StringBuilder();
            xmlBody.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:web=\"http://webservice.pamcard.jee.pamcary.com.br\">");
            xmlBody.append("   <soapenv:Header/>");
            xmlBody.append("    <soapenv:Body>");
            xmlBody.append("        <web:execute>");
            xmlBody.append("            <arg0>");
            xmlBody.append("                <context>InsertTrip</context>");
            // Each map entry becomes a key/value pair under arg0. Keys are appended without
            // escaping, so they must remain plain literals.
            for (Map.Entry<String, String> field : fields.entrySet()) {
                String value = field.getValue();
                xmlBody.append("            <fields>");
                xmlBody.append("                <key>").append(field.getKey()).append("</key>");
                // escape markup characters so field values cannot alter the SOAP document
                xmlBody.append("                <value>").append(value == null ? null
                        : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")).append("</value>");
                xmlBody.append("            </fields>");
            }
            xmlBody.append("            </arg0>");
            xmlBody.append("        </web:execute>");
            xmlBody.append("    </soapenv:Body>");
            xmlBody.append("</soapenv:Envelope>");

            if ("S".equals(configVO.asString("IMPRIMIRXMLLOG"))) {
                System.out.println("Envio InsertTrip: " + xmlBody.toString());
            }
            Document docResponse = null;
            // Loads the certificate of the certificate company, identified by its CGC, so the
            // HTTPS client can present it.
            AssinadorNFe.getInstance(empresaCertificadoVO.asString("CGC"));
            SanNFeSession.getCurrentSession().putProperty("https.no.mutual.auth", "false");
            HttpClient hc = new HttpClient();
            // AMBIENTE "P" selects production. Any other value, including null, selects
            // pre-production.
            PostMethod post = new PostMethod("P".equals(configVO.asString("AMBIENTE")) ? "https://www.roadcard.com.br/sistemapamcard/services/WSTransacional" : "https://preproducao.roadcard.com.br/sistemapamcard/services/WSTransacional");
            post.addRequestHeader("Cache-Control", "no-cache");
            post.addRequestHeader("Pragma", "no-cache");
            post.addRequestHeader("SOAPAction", "");
            post.setRequestEntity(new StringRequestEntity(xmlBody.toString(), "text/xml", "utf-8"));
            int result = 0;
            try {
                // Transport failures are rethrown as a plain Exception with the message only. The
                // stack trace goes to standard error.
                result = hc.executeMethod(post);
            } catch (Exception e) {
                e.printStackTrace();
                throw new Exception("Erro na chamada ao Pamcard: " + e.getMessage());
            }
            String responseSoap = post.getResponseBodyAsString();
            if ("S".equals(configVO.asString("IMPRIMIRXMLLOG"))) {
                System.out.println("Retorno InsertTrip: " + responseSoap);
            }
            // The body is read and optionally logged before the status is checked, so the log
            // still shows the body of a failed call.
            if (result != 200) {
                throw new Exception(String.format("Não foi possível conectar ao serviço do Pamcard. Código retornardo %d", result));
            }
            try {
                docResponse = XMLUtils.buildDocumentFromString(responseSoap);
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException("Erro no retorno do serviço. Não voi retornado um xml válido.", e);
            }
            final Element rootResponse = docResponse.getRootElement();
            // The XPath uses descendant steps, so the SOAP namespace prefix on executeResponse
            // does not affect matching. If a key appears more than once, the last occurrence wins.
            final Collection<Element> fieldsElem = XMLUtils.SimpleXPath.selectNodes(rootResponse, "//executeResponse//return//fields");
            Map<String, String> fieldsKey = new HashMap<>();
            for (Element fieldElem : fieldsElem) {
                fieldsKey.put(XMLUtils.getContentChildAsString(fieldElem, "key"), XMLUtils.getContentChildAsString(fieldElem, "value"));
            }
            StringBuffer msgRetorno = new StringBuffer();
            String descricao = fieldsKey.get("mensagem.descricao");
            String codigo = fieldsKey.get("mensagem.codigo");
            String viagemId = fieldsKey.get("viagem.id");
            // Any code other than "0", including a missing one, is treated as a failure. The
            // Pamcard description is shown to the user.
            if (!"0".equals(codigo)) {
                msgRetorno.append("Não foi possível incluir a viagem.\n\nMensagem retornada pelo Pamcard: ");
                msgRetorno.append(descricao);
                throw new Exception(msgRetorno.toString());
            }
            // The contract is marked as linked (CODPGTO) with status "VE" only after success. This
            // is what makes the duplicate check in the earlier step reject a repeat call.
            afretamentoVO.setProperty("CODPGTO", pagamentoPamcardVO.asBigDecimal("CODIGO"));
            afretamentoVO.setProperty("STATUSPGTO", "VE");
            persistentAfretamento.setValueObject((EntityVO) afretamentoVO);
            pagamentoPamcardVO.setProperty("IDCONTRATO", viagemId);

            persistentPamcard.setValueObject((EntityVO) pagamentoPamcardVO);
            msgRetorno.append(descricao);
            XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "mensagem", msgRetorno.toString());
        } finally {
            SanNFeSession.end();
            JapeSession.close(hnd);
        }

    }

    /**
     * Pays the trip advance through PamcardHelper.pagarAdiantamentoCIOT for the logged-in user.
     * The returned text is sent back as the response message.
     */
    public void efetivarViagemPamcard() throws Exception {
        final ServiceContext ctx = ServiceContext.getCurrent();

        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();

            SanNFe.getInstance().setReStart();
            SanNFe.getInstance();
            SanNFeSession.init();

            final Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            final BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
            final BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");
            final BigDecimal codAft = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codAft");

            BigDecimal usuarioLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

            XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "mensagem", PamcardHelper.pagarAdiantamentoCIOT(hnd, codEmp, ordemCarga, codAft, usuarioLogado));

        } finally {
            SanNFeSession.end();
            JapeSession.close(hnd);
        }
    }

    /**
     * Pays the toll through PamcardHelper.pagarPedagio for the logged-in user. It uses the same
     * session handling as efetivarViagemPamcard.
     */
    public void efetivarPedagioPamcard() throws Exception {
        final ServiceContext ctx = ServiceContext.getCurrent();

        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();

            SanNFe.getInstance().setReStart();
            SanNFe.getInstance();
            SanNFeSession.init();

            final Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            final BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
            final BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");
            final BigDecimal codAft = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codAft");

            BigDecimal usuarioLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

            XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "mensagem", PamcardHelper.pagarPedagio(hnd, codEmp, ordemCarga, codAft, usuarioLogado));

        } finally {
            SanNFeSession.end();
            JapeSession.close(hnd);
        }
    }

	public void cancelarViagemPamcard() throws Exception {
		ServiceContext ctx = ServiceContext.getCurrent();
	
		JapeSession.SessionHandle hnd = null;
		try{
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade= EntityFacadeFactory.getDWFFacade();
			
			SanNFe.getInstance().setReStart();

			SanNFe.getInstance();
			SanNFeSession.init();
			
			//1 - Capturar dados enviados
			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			final BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
			BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");
			BigDecimal codAft = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codAft");
			
			//2 - Buscar afretamento
			final PersistentLocalEntity persistentAfretamento = dwfEntityFacade.findEntityByPrimaryKey("TmsAfretamento", new Object []{codEmp, ordemCarga, codAft});
			final DynamicVO afretamentoVO = (DynamicVO) persistentAfretamento.getValueObject();
			// Only an affreightment with STATUS "CONFIRMADO" can be cancelled.
			if(!"CONFIRMADO".equals(afretamentoVO.asString("STATUS"))) {
				throw new Exception("O afretamento deve estar confirmado.");
			}
			
			//3 - Buscar config do TMS
			DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);
			//3.1 - Verificar se está configurado um certificado especifico por empresa
			if("S".equals(configVO.asString("USACONFEMPPAMCARD"))) {
				Collection<DynamicVO> configsEmpresa = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsConfigEmpresas", "this.CHAVE = 1 AND this.CODEMP = ?", new Object[] {codEmp}));
				if(configsEmpresa.size() == 0) {
					throw new Exception(String.format("Não foi configurada a empresa %s para usar a Pamcard. Realize o cadastro na tela de TMS->Configurações->Configurações Empresas.",codEmp));
				} else {
					// The per-company row replaces the global configuration, so AMBIENTE,
					// IMPRIMIRXMLLOG, CODEMP and CODEMPCERTIF are all read from it after this
					// point. Only the first matching row is used.
					configVO = (DynamicVO) configsEmpresa.iterator().next();
				}
			}
			
			//4 - Buscar dados da empresa do certificado
			BigDecimal codEmpCertificado = configVO.asBigDecimal("CODEMP");
			// CODEMPCERTIF is read only when the configuration row has that property and a
			// non-null value. Otherwise the certificate company falls back to CODEMP.
			if(configVO.containsProperty("CODEMPCERTIF")) {
				if(configVO.asBigDecimal("CODEMPCERTIF") != null) {
					codEmpCertificado = configVO.asBigDecimal("CODEMPCERTIF");
				}
			}
			DynamicVO empresaCertificadoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", codEmpCertificado);
			
			//5 - Montar xml do request
			Map<String, String> fields = new LinkedHashMap<String, String>();
						
			// CODPGTO is the trip id sent as "viagem.id.cliente", so it has to exist. Statuses VC
			// and CC (cancelled) and VF and CF (effective) block the call.
			if(afretamentoVO.asBigDecimal("CODPGTO") == null) {
				throw new Exception("Não foi localizado o nro da viagem/contrato do Pamcard para realizar o cancelamento.");
			} else if("VC".equals(afretamentoVO.asString("STATUSPGTO")) || "CC".equals(afretamentoVO.asString("STATUSPGTO"))) {
				throw new Exception("Viagem/contrato já está cancelado, não será possível cancelar novamente.");
			} else if("VF".equals(afretamentoVO.asString("STATUSPGTO")) || "CF".equals(afretamentoVO.asString("STATUSPGTO"))) {
				throw new Exception("Viagem/contrato já está efetivado, não será possível cancelar.");
			}
			
			fields.put("viagem.id.cliente", afretamentoVO.asBigDecimal("CODPGTO").toString());
			fields.put("viagem.contratante.documento.numero", empresaCertificadoVO.asString("CGC"));
			// The CIOT field is sent only when NUCIOT is non-empty. The LinkedHashMap keeps the
			// fields in insertion order inside the envelope.
			if(StringUtils.isNotEmpty(afretamentoVO.asString("NUCIOT"))) {
				fields.put("viagem.antt.ciot.numero", afretamentoVO.asString("NUCIOT"));
			}
			fields.put("viagem.antt.cancelamento.motivo", "Cancelamento de contrato/viagem.");
			
			StringBuilder xmlBody = new StringBuilder();
			xmlBody.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:web=\"http://webservice.pamcard.jee.pamcary.com.br\">");
			xmlBody.append("   <soapenv:Header/>");
			xmlBody.append("    <soapenv:Body>");
			xmlBody.append("        <web:execute>");
			xmlBody.append("            <arg0>");
			xmlBody.append("                <context>CancelTrip</context>");
			
			for (Map.Entry<String, String> field : fields.entrySet()) {
				xmlBody.append("            <fields>");
				// Keys and values go into the XML without escaping, so a value with "<" or "&"
				// would change the request document.
				xmlBody.append("                <key>").append(field.getKey()).append("</key>");
				xmlBody.append("                <value>").append(field.getValue()).append("</value>");
				xmlBody.append("            </fields>");
			}
			
			xmlBody.append("            </arg0>");
			xmlBody.append("        </web:execute>");
			xmlBody.append("    </soapenv:Body>");
	 		xmlBody.append("</soapenv:Envelope>");
			
			if("S".equals(configVO.asString("IMPRIMIRXMLLOG"))) {
				System.out.println("Envio CancelTrip: "+xmlBody.toString());
			}
			
			/*Aqui gerenciamos o certificado A1 - inicio*/
			AssinadorNFe.getInstance(empresaCertificadoVO.asString("CGC"));
			SanNFeSession.getCurrentSession().putProperty("https.no.mutual.auth","false");
			/*Aqui gerenciamos o certificado A1 - fim*/
			
			HttpClient hc = new HttpClient();
			// Only AMBIENTE "P" sends to the production endpoint. Every other value, null
			// included, goes to pre-production.
			PostMethod post = new PostMethod("P".equals(configVO.asString("AMBIENTE"))?"https://www.roadcard.com.br/sistemapamcard/services/WSTransacional":"https://preproducao.roadcard.com.br/sistemapamcard/services/WSTransacional");
			post.addRequestHeader("Cache-Control", "no-cache");
			post.addRequestHeader("Pragma", "no-cache");
			post.addRequestHeader("SOAPAction", "");
			post.setRequestEntity(new StringRequestEntity(xmlBody.toString(), "text/xml", "utf-8"));
			
			Document docResponse = null;
			int result = 0;
			String responseSoap = "";
			try {
				result = hc.executeMethod(post);						
			}catch (Exception e) {
				e.printStackTrace();
				throw new Exception("Erro na chamada ao Pamcard: " + e.getMessage());
			}
			responseSoap = post.getResponseBodyAsString();
			
			if("S".equals(configVO.asString("IMPRIMIRXMLLOG"))) {
				System.out.println("Retorno CancelTrip: "+responseSoap);
			}
			
			// The response body is read and logged before the status check, so a non-200 reply
			// still shows up in the log when IMPRIMIRXMLLOG is "S".
			if(result != HttpStatus.SC_OK) {
				throw new Exception(String.format("Não foi possível conectar ao serviço do Pamcard. Código retornardo %d",result));
			} else {
				try {
					docResponse = XMLUtils.buildDocumentFromString(responseSoap);
				} catch (Exception e) {
					e.printStackTrace();
					throw new RuntimeException("Erro no retorno do serviço. Não voi retornado um xml válido.", e);
				}
				
				Element rootResponse = docResponse.getRootElement();
				
				Collection<Element> fieldsElem = XMLUtils.SimpleXPath.selectNodes(rootResponse,"//executeResponse//return//fields");
				
				Map<String, String> fieldsKey = new HashMap<String, String>();
				for(Element fieldElem : fieldsElem){
					// If a key repeats in the response, the last one wins.
					fieldsKey.put(XMLUtils.getContentChildAsString(fieldElem, "key"), XMLUtils.getContentChildAsString(fieldElem, "value"));
				}
				
				StringBuffer msgRetorno = new StringBuffer();
				
				final String descricao = fieldsKey.get("mensagem.descricao");
				final String codigo = fieldsKey.get("mensagem.codigo");
				// Only the code string "0" counts as success. A missing "mensagem.codigo" key
				// gives null here, and the request is reported as failed with a null description.
				if("0".equals(codigo)) {
					msgRetorno.append(descricao);
					// The record update runs in its own transaction on the open session handle.
					hnd.execWithTX(new JapeSession.TXBlock() {
						
						@Override
						public void doWithTx() throws Exception {
							// CODPGTO and NUCIOT are cleared only after the service returns code
							// "0". A later cancel on the same record then fails the CODPGTO null
							// check instead of sending an empty trip id.
							afretamentoVO.setProperty("NUCIOT", null);
							afretamentoVO.setProperty("CODPGTO", null);
							// STATUSPGTO "CE" becomes "CC" and any other value becomes "VC", so
							// this line decides whether the contract or the trip side is marked
							// cancelled. Both values are rejected by the check before sending, so
							// a second cancel stops before any request goes out.
							afretamentoVO.setProperty("STATUSPGTO", "CE".equals(afretamentoVO.asString("STATUSPGTO"))?"CC":"VC");
							persistentAfretamento.setValueObject((EntityVO) afretamentoVO);
							
						}
					});
					
				} else {
					msgRetorno.append("Não foi possível incluir o contrato do frete.\n\nMensagem retornada pelo Pamcard: ");
					msgRetorno.append(descricao);
				}
				XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "mensagem", msgRetorno.toString());
			}
			
		} finally {
			// The NF-e session is ended and the Jape session closed on every path, including the
			// exceptions thrown above.
			SanNFeSession.end();
			JapeSession.close(hnd);
		}
	}

	/**
	 * Updates the Pamcard freight contract of a carrier assignment: adds the
	 * requested freight items, builds and sends the SOAP request, reads the
	 * reply and adjusts the freight items whose values changed.
	 */
	public void alterarContratoPamcard() throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			ServiceContext ctx = ServiceContext.getCurrent();
			EntityFacade dwfEntityFacade = EntityFacadeFactory
					.getDWFFacade();

			SanNFe.getInstance().setReStart();
			SanNFe.getInstance();
			SanNFeSession.init();

			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(),
					"params");
			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem,
					"codEmp");
			BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(
					paramsElem, "ordemCarga");
			BigDecimal codAft = XMLUtils.getAttributeAsBigDecimal(paramsElem,
					"codAft");
			List<Element> itensElem = paramsElem.getChildren("item");

			JapeSession.putProperty(CentralCertificacaoUtils.IGNORAR_REGRAS,
					Boolean.TRUE);

			PersistentLocalEntity persistentAfretamento = dwfEntityFacade
					.findEntityByPrimaryKey("TmsAfretamento",
							new Object[] { codEmp, ordemCarga, codAft });
			DynamicVO afretamentoVO = (DynamicVO) persistentAfretamento
					.getValueObject();
			DynamicVO ordemCargaVO = (DynamicVO) dwfEntityFacade
					.findEntityByPrimaryKeyAsVO("OrdemCarga", new Object[] {
							codEmp, ordemCarga });
			DynamicVO veiculoVO = (DynamicVO) dwfEntityFacade
					.findEntityByPrimaryKeyAsVO("Veiculo",
							ordemCargaVO.asBigDecimal("CODVEICULO"));
			DynamicVO configVO = (DynamicVO) dwfEntityFacade
					.findEntityByPrimaryKeyAsVO("TmsConfiguracao",
							BigDecimal.ONE);

			// When per-company configuration is enabled, the first TmsConfigEmpresas row for the
			// company replaces the global configuration for every later read, including AMBIENTE
			// and the log flag.
			if ("S".equals(configVO.asString("USACONFEMPPAMCARD"))) {
				Collection<DynamicVO> configsEmpresa = dwfEntityFacade
						.findByDynamicFinderAsVO(new FinderWrapper(
								"TmsConfigEmpresas",
								"this.CHAVE = 1 AND this.CODEMP = ?",
								new Object[] { codEmp }));
				if (configsEmpresa.size() == 0) {
					throw new Exception(String.format(
							"Não foi configurada a empresa %s para usar a Pamcard. Realize o cadastro na tela de TMS->Configurações->Configurações Empresas.",
							codEmp));
				}

				configVO = (DynamicVO) configsEmpresa.iterator().next();
			}

			if (configVO.asBigDecimal("CODEMP") == null) {
				throw new Exception(
						"Não foi configurada a empresa que será utilizado nas integrações com a Pamcard. Verifique a tela de TMS->Configurações.");
			}
			// The CNPJ sent to Pamcard and the certificate used for the HTTPS call come from
			// CODEMPCERTIF when that column exists and is filled, otherwise from CODEMP.
			BigDecimal codEmpCertificado = configVO.asBigDecimal("CODEMP");
			if (configVO.containsProperty("CODEMPCERTIF")
					&& configVO.asBigDecimal("CODEMPCERTIF") != null) {
				codEmpCertificado = configVO.asBigDecimal("CODEMPCERTIF");
			}
			DynamicVO empresaCertificadoVO = (DynamicVO) dwfEntityFacade
					.findEntityByPrimaryKeyAsVO("Empresa",
							codEmpCertificado);

			Collection<DynamicVO> itensAfretamentoSaldo = dwfEntityFacade
					.findByDynamicFinderAsVO(new FinderWrapper(
							"TmsItensAfretamento",
							"this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.CODAFT = ? AND this.CODTIPCOB = ?",
							new Object[] { afretamentoVO.asBigDecimal("CODEMP"),
									afretamentoVO.asBigDecimal("ORDEMCARGA"),
									afretamentoVO.asBigDecimal("CODAFT"),
									IPamcardConstantes.SALDO_FRETE }));
			// Only true when at least one balance item already has a financial record (NUFIN).
			boolean possuiFinanceiroSaldo = false;
			if (itensAfretamentoSaldo.size() > 0) {
				for (DynamicVO itemAftVO : itensAfretamentoSaldo) {
					if (itemAftVO.asBigDecimal("NUFIN") != null) {
						possuiFinanceiroSaldo = true;
						break;
					}
				}
			}
			// With EXIGEFINAFRE on, a positive balance without its financial record stops the
			// change before anything is written.
			if ("S".equals(configVO.asString("EXIGEFINAFRE"))
					&& !possuiFinanceiroSaldo
					&& afretamentoVO.asDouble("VLRSALDOFRETE") > 0) {
				throw new Exception(
						"Não será possível realizar o pagamento pelo Pamcard, pois não foi localizado o financeiro de saldo. Para fazer o pagamento pelo Pamcard o Veículo deve ser de Terceiros.");
			}

			if (afretamentoVO.asBigDecimal("CODPGTO") == null) {
				throw new Exception(
						"Afretamento sem número de contrato na Pamcard, não será possível alterar.");
			}
			DynamicVO pagamentoPamcardVO = (DynamicVO) dwfEntityFacade
					.findEntityByPrimaryKeyAsVO("TmsPagamentoAfretamento",
							afretamentoVO.asBigDecimal("CODPGTO"));

			// Set before the items are created so the inserts and the afretamento update below
			// skip the TMS validation for this session.
			JapeSession.putProperty("nao.validar.tms", Boolean.TRUE);

			// Captured before any item is added and before the recalculation; compared after the
			// Pamcard reply to decide which generated items to rewrite.
			BigDecimal oldVlrSaldoFrete = afretamentoVO
					.asBigDecimalOrZero("VLRSALDOFRETE");
			BigDecimal oldVlrINSS = afretamentoVO.asBigDecimalOrZero("VLRINSS");
			BigDecimal oldVlrIRRF = afretamentoVO.asBigDecimalOrZero("VLRIRRF");
			BigDecimal oldVlrSESTSENAT = afretamentoVO
					.asBigDecimalOrZero("VLRSESTSENAT");

			for (Element itemElem : itensElem) {
				BigDecimal codTipoCob = XMLUtils.getAttributeAsBigDecimal(
						itemElem, "CODTIPCOB");
				BigDecimal valor = XMLUtils.getAttributeAsBigDecimal(itemElem,
						"VALOR");
				String observacao = XMLUtils.getAttributeAsString(itemElem,
						"OBSERVACAO");
				DynamicVO itemVO = (DynamicVO) dwfEntityFacade
						.getDefaultValueObjectInstance("TmsItensAfretamento");
				itemVO.setProperty("CODEMP", codEmp);
				itemVO.setProperty("ORDEMCARGA", ordemCarga);
				itemVO.setProperty("CODAFT", codAft);
				itemVO.setProperty("CODTIPCOB", codTipoCob);
				itemVO.setProperty("VALOR", valor);
				itemVO.setProperty("OBSERVACAO", observacao);
				PersistentLocalEntity persistentItem = dwfEntityFacade
						.createEntity("TmsItensAfretamento",
								(EntityVO) itemVO);

				// Items on an own vehicle get no order unless USAPARCDIFAFT is on and the
				// afretamento has a partner; the item itself is still created.
				if ("S".equals(veiculoVO.asString("PROPRIO"))
						&& (!"S".equals(configVO
								.asString("USAPARCDIFAFT")) || afretamentoVO
								.asBigDecimal("CODPARC") == null))
					continue;
				OrdemCargaTMSService.gerarPedido(afretamentoVO,
						persistentItem, veiculoVO, ordemCargaVO, configVO);
			}

			// The recalculated values are saved first; STATUS is then set and saved in a second
			// write.
			PamcardHelper.calcularValoresAfretamento(afretamentoVO);
			persistentAfretamento.setValueObject(afretamentoVO);
			afretamentoVO.setProperty("STATUS", "CONFIRMADO");
			persistentAfretamento.setValueObject(afretamentoVO);

			// LinkedHashMap keeps insertion order, so the fields go into the envelope in the order
			// they are added here.
			Map<String, String> fields = new LinkedHashMap();
			fields.put("viagem.contratante.documento.numero",
					empresaCertificadoVO.asString("CGC"));
			fields.put("viagem.id", pagamentoPamcardVO.asString("IDCONTRATO"));
			fields.put("viagem.id.cliente",
					String.valueOf(pagamentoPamcardVO.asInt("CODIGO")));
			fields.put("viagem.antt.ciot.numero",
					pagamentoPamcardVO.asString("NUCIOT"));
			int qtdItemFrete = 0;
			// Only types above 3, except 8, with a non-zero value are sent as freight items,
			// numbered from 1 in SEQUENCIA order.
			FinderWrapper finder = new FinderWrapper(
					"TmsItensAfretamento",
					"this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.CODAFT = ? AND this.CODTIPCOB > 3 AND this.CODTIPCOB <> 8 AND nullValue(this.VALOR, 0) <> 0",
					new Object[] { afretamentoVO.asBigDecimal("CODEMP"),
							afretamentoVO.asBigDecimal("ORDEMCARGA"),
							afretamentoVO.asBigDecimal("CODAFT") });
			finder.setOrderBy("this.SEQUENCIA");
			Collection<DynamicVO> itensAfretamento = dwfEntityFacade
					.findByDynamicFinderAsVO(finder);
			for (DynamicVO itemAftVO : itensAfretamento) {
				// With a fuel voucher, its charge type is sent as a payment installment below, not
				// as a freight item, so it is skipped and not counted.
				if (afretamentoVO.asDouble("VLRVALEABASTE") > 0.0
						&& configVO.asInt("CODTIPCOBVALEABAST") == itemAftVO
								.asInt("CODTIPCOB")) {
					continue;
				}
				qtdItemFrete++;
				DynamicVO tipoCobrancaVO = (DynamicVO) dwfEntityFacade
						.findEntityByPrimaryKeyAsVO(
								"TmsTipoCobrancaAfretamento",
								itemAftVO.asBigDecimal("CODTIPCOB"));
				// A charge type with no Pamcard item code cannot be mapped, so the whole change is
				// refused.
				if (tipoCobrancaVO.asInt("CODITEMPAMCARD") == 0) {
					throw new Exception(
							String.format(
									"Não foi localizado o código do item no Pamcard informado no tipo de cobrança para o afretamento %s-%s",
									tipoCobrancaVO.asBigDecimal("CODTIPCOB"),
									tipoCobrancaVO.asString("DESCRICAO")));
				}
				fields.put("viagem.frete.item" + qtdItemFrete + ".tipo",
						tipoCobrancaVO.asBigDecimal("CODITEMPAMCARD")
								.toString());
				// Values go with two decimals, e.g. 1234.5 becomes "1234.50".
				fields.put("viagem.frete.item" + qtdItemFrete + ".valor",
						BigDecimalUtil
								.getRounded(
										itemAftVO.asBigDecimalOrZero("VALOR"),
										2).toString());
			}
			fields.put("viagem.frete.item.qtde",
					String.valueOf(qtdItemFrete));

			int qtdParcelas = 0;
			// A positive advance or balance needs its payee type; checked before any installment
			// is built.
			if (afretamentoVO.asString("TIPOFAVORECIDOADIANT") == null
					&& afretamentoVO.asDouble("VLRADIANT") > 0) {
				throw new Exception(
						"Afretamento possui valor de adiantamento, mas não foi selecionado o favorecido do adiantamento.");
			}
			if (afretamentoVO.asString("TIPOFAVORECIDOSALDO") == null
					&& afretamentoVO.asDouble("VLRSALDOFRETE") > 0) {
				throw new Exception(
						"Afretamento possui valor de saldo, mas não foi selecionado o favorecido do saldo.");
			}

			// Installments are numbered in the order advance, fuel voucher, balance, counting only
			// those present; with no advance the voucher becomes installment 1.
			if (afretamentoVO.asString("TIPOFAVORECIDOADIANT") != null
					&& afretamentoVO.asDouble("VLRADIANT") > 0.0) {
				qtdParcelas++;
				fields.put("viagem.parcela" + qtdParcelas + ".efetivacao.tipo",
						"1");
				fields.put("viagem.parcela" + qtdParcelas + ".valor",
						BigDecimalUtil.getRounded(
								afretamentoVO.asBigDecimalOrZero("VLRADIANT"),
								2).toString());
				// Type 1 is the advance; the voucher below uses type 5 and the balance type 3.
				fields.put("viagem.parcela" + qtdParcelas + ".tipo", "1");
				fields.put(
						"viagem.parcela" + qtdParcelas + ".data",
						TimeUtils.formataDDMMYYYY(TimeUtils
								.getNow()));
				fields.put(
						"viagem.parcela" + qtdParcelas + ".favorecido.id",
						afretamentoVO.asString("TIPOFAVORECIDOADIANT"));
				fields.put("viagem.parcela" + qtdParcelas + ".numero.cliente",
						"2");
				fields.put("viagem.parcela" + qtdParcelas + ".status.id", "2");
			}
			if (afretamentoVO.asDouble("VLRVALEABASTE") > 0.0) {
				if (configVO.asBigDecimal("CODTIPCOBVALEABAST") == null) {
					throw new Exception(
							"Para utilizar o vale abastecimento é necessário configurar o campo 'Tipo Cobrança p/ Vale Abastecimento' na tela Configuração TMS.");
				}
				if (afretamentoVO.asString("TIPOFAVORECIDOADIANT") == null) {
					throw new Exception(
							"Para utilizar o vale abastecimento é necessário configurar o campo 'Tipo Favorecido' do Adiantamento.");
				}
				qtdParcelas++;
				fields.put("viagem.parcela" + qtdParcelas + ".efetivacao.tipo",
						"1");
				fields.put(
						"viagem.parcela" + qtdParcelas + ".valor",
						BigDecimalUtil.getRounded(
								afretamentoVO
										.asBigDecimalOrZero("VLRVALEABASTE"),
								2).toString());
				fields.put("viagem.parcela" + qtdParcelas + ".tipo", "5");
				fields.put(
						"viagem.parcela" + qtdParcelas + ".data",
						TimeUtils.formataDDMMYYYY(TimeUtils
								.getNow()));
				fields.put(
						"viagem.parcela" + qtdParcelas + ".favorecido.id",
						afretamentoVO.asString("TIPOFAVORECIDOADIANT"));
				// The voucher installment takes the configured charge type as its client number;
				// the advance and balance use fixed numbers.
				fields.put(
						"viagem.parcela" + qtdParcelas + ".numero.cliente",
						configVO.asBigDecimal("CODTIPCOBVALEABAST")
								.toString());
				fields.put("viagem.parcela" + qtdParcelas + ".status.id", "2");
			}
			if ((afretamentoVO.asString("TIPOFAVORECIDOSALDO") != null)
					&& afretamentoVO.asDouble("VLRSALDOFRETE") > 0.0) {
				qtdParcelas++;
				fields.put("viagem.parcela" + qtdParcelas + ".efetivacao.tipo",
						"1");
				fields.put("viagem.parcela" + qtdParcelas + ".valor",
						BigDecimalUtil.getRounded(
								afretamentoVO
										.asBigDecimalOrZero("VLRSALDOFRETE"),
								2).toString());
				fields.put("viagem.parcela" + qtdParcelas + ".tipo", "3");
				// The balance date is today shifted by TimeUtils.add with 30 and field code 5; the
				// advance and voucher use today.
				fields.put(
						"viagem.parcela" + qtdParcelas + ".data",
						TimeUtils.formataDDMMYYYY(new Timestamp(
								TimeUtils.add(TimeUtils.getNow().getTime(),
										30, 5))));
				fields.put(
						"viagem.parcela" + qtdParcelas + ".favorecido.id",
						afretamentoVO.asString("TIPOFAVORECIDOSALDO"));
				fields.put("viagem.parcela" + qtdParcelas + ".numero.cliente",
						"3");
				fields.put("viagem.parcela" + qtdParcelas + ".status.id", "2");
			}
			fields.put("viagem.parcela.qtde", String.valueOf(qtdParcelas));

			fields.put(
					"viagem.frete.valor.bruto",
					BigDecimalUtil.getRounded(
							afretamentoVO.asBigDecimalOrZero("VLRFRTACERT"), 2)
							.toString());

			StringBuilder xmlBody = new StringBuilder();
			xmlBody.append(
					"<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:web=\"http://webservice.pamcard.jee.pamcary.com.br\">")
					.append("   <soapenv:Header/>");
			xmlBody.append("    <soapenv:Body>").append(
					"        <web:execute>").append(
					"            <arg0>");
			xmlBody.append(
					"                <context>UpdateValuesFreightContract</context>");
			// Keys and values are appended without XML escaping.
			for (Map.Entry<String, String> field : fields.entrySet()) {
				xmlBody.append("            <fields>");
				xmlBody.append("                <key>").append(field.getKey())
						.append("</key>");
				xmlBody.append("                <value>")
						.append(field.getValue()).append("</value>");
				xmlBody.append("            </fields>");
			}
			xmlBody.append("            </arg0>");
			xmlBody.append("        </web:execute>");
			xmlBody.append("    </soapenv:Body>").append("</soapenv:Envelope>");

			if ("S".equals(configVO.asString("IMPRIMIRXMLLOG"))) {
				System.out.println("Envio UpdateValuesFreightContract: "
						+ xmlBody.toString());
			}

			// Loads the certificate of the company whose CNPJ is sent, for the
			// client-authenticated HTTPS call below.
			AssinadorNFe.getInstance(
					empresaCertificadoVO.asString("CGC"));
			SanNFeSession.getCurrentSession().putProperty(
					"https.no.mutual.auth", "false");

			HttpClient hc = new HttpClient();
			// AMBIENTE "P" selects production; any other value, null included, goes to
			// pre-production.
			PostMethod post = new PostMethod(
					"P".equals(configVO.asString("AMBIENTE")) ? "https://www.roadcard.com.br/sistemapamcard/services/WSTransacional"
							: "https://preproducao.roadcard.com.br/sistemapamcard/services/WSTransacional");
			post.addRequestHeader("Cache-Control", "no-cache");
			post.addRequestHeader("Pragma", "no-cache");
			post.addRequestHeader("SOAPAction", "");
			post.setRequestEntity(new StringRequestEntity(xmlBody.toString(),
					"text/xml", "utf-8"));

			Document docResponse = null;
			int result = 0;
			try {
				// Only transport failures land here; a non-200 status is checked after the body is
				// read so the log can still show it.
				result = hc.executeMethod(post);
			} catch (Exception e) {
				e.printStackTrace();
				throw new Exception("Erro na chamada ao Pamcard: "
						+ e.getMessage());
			}
			String responseSoap = post.getResponseBodyAsString();

			if ("S".equals(configVO.asString("IMPRIMIRXMLLOG"))) {
				System.out.println("Retorno UpdateValuesFreightContract: "
						+ responseSoap);
			}

			if (result != 200) {
				throw new Exception(String.format(
						"Não foi possível conectar ao serviço do Pamcard. Código retornardo %d",
						result));
			}
			try {
				docResponse = XMLUtils.buildDocumentFromString(responseSoap);
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException(
						"Erro no retorno do serviço. Não voi retornado um xml válido.",
						e);
			}
			Element rootResponse = docResponse.getRootElement();

			// The reply is flattened into key/value pairs; a repeated key keeps its last value.
			Collection<Element> fieldsElem = (Collection<Element>) XMLUtils.SimpleXPath
					.selectNodes(rootResponse,
							"//executeResponse//return//fields");
			Map<String, String> fieldsKey = new HashMap();
			for (Element fieldElem : fieldsElem) {
				fieldsKey.put(XMLUtils.getContentChildAsString(fieldElem, "key"),
						XMLUtils.getContentChildAsString(fieldElem, "value"));
			}
			String descricao = fieldsKey.get("mensagem.descricao");
			String codigo = fieldsKey.get("mensagem.codigo");

			// Pamcard reports success as message code "0"; a missing code also fails, with a null
			// description in the message.
			if (!"0".equals(codigo)) {
				throw new Exception(
						"Não foi possível atualizar o contrato do frete.\n\nMensagem retornada pelo Pamcard: "
								+ descricao);
			}

			// The flag is already set above; it stays in force for the item updates that follow.
			JapeSession.putProperty("nao.validar.tms", Boolean.TRUE);

			// Only the items whose value changed in the recalculation are rewritten, each with its
			// new value or zero.
			if (oldVlrSaldoFrete.doubleValue() != afretamentoVO
					.asDouble("VLRSALDOFRETE")) {
				atualizarItemFrete(dwfEntityFacade, afretamentoVO,
						IPamcardConstantes.SALDO_FRETE,
						afretamentoVO.asBigDecimalOrZero("VLRSALDOFRETE"));
			}
			if (oldVlrINSS.doubleValue() != afretamentoVO.asDouble("VLRINSS")) {
				atualizarItemFrete(
						dwfEntityFacade,
						afretamentoVO,
						IPamcardConstantes.ITEM_INSS,
						afretamentoVO
								.asBigDecimalOrZero("VLRINSS"));
			}
			if (oldVlrIRRF.doubleValue() != afretamentoVO.asDouble("VLRIRRF")) {
				atualizarItemFrete(
						dwfEntityFacade,
						afretamentoVO,
						IPamcardConstantes.ITEM_IRRF,
						afretamentoVO
								.asBigDecimalOrZero("VLRIRRF"));
			}
			if (oldVlrSESTSENAT.doubleValue() != afretamentoVO
					.asDouble("VLRSESTSENAT")) {
				atualizarItemFrete(
						dwfEntityFacade,
						afretamentoVO,
						IPamcardConstantes.ITEM_SESTSENAT,
						afretamentoVO
								.asBigDecimalOrZero("VLRSESTSENAT"));
			}

			// The Pamcard description is returned to the caller inside CDATA.
			XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "mensagem",
					descricao);
		} finally {
			// Ended in finally so a failure at any step still releases the NFe session and the
			// Jape session opened at the start.
			SanNFeSession.end();
			JapeSession.close(hnd);
		}
	}

    public void consultarValorPedagioPamcard() throws Exception {
        JapeSession.SessionHandle hnd =  null;
        try {
            hnd = JapeSession.open();

            ServiceContext ctx = ServiceContext.getCurrent();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            // The signing engine is restarted and its session opened before any certificate is
            // loaded. The finally block always ends this session, even when validation throws.
            SanNFe.getInstance().setReStart();
            SanNFe.getInstance();
            SanNFeSession.init();

            Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
            BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");
            BigDecimal codAft = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codAft");

            JapeSession.putProperty(CentralCertificacaoUtils.IGNORAR_REGRAS, Boolean.TRUE);

            PersistentLocalEntity persistentAfretamento = dwfEntityFacade.findEntityByPrimaryKey("TmsAfretamento", new Object[]{codEmp, ordemCarga, codAft});
            DynamicVO afretamentoVO = (DynamicVO) persistentAfretamento.getValueObject();

            DynamicVO ordemCargaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemCarga", new Object[]{codEmp, ordemCarga});
            DynamicVO veiculoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", ordemCargaVO.asBigDecimal("CODVEICULO"));

            DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);
            // When per-company configuration is on, configVO is replaced by the company's row.
            // Every later read then comes from that row, including CODEMP, CODEMPCERTIF,
            // TIPOENTREGAPAMCARD, AMBIENTE and IMPRIMIRXMLLOG. If several rows match, only the
            // first is used.
            if ("S".equals(configVO.asString("USACONFEMPPAMCARD"))) {
                Collection<DynamicVO> configsEmpresa = dwfEntityFacade.findByDynamicFinderAsVO(
                        new FinderWrapper("TmsConfigEmpresas", "this.CHAVE = 1 AND this.CODEMP = ?", new Object[]{codEmp})
                );

                if (configsEmpresa.size() == 0) {
                    throw new Exception(String.format("Não foi configurada a empresa %s para usar a Pamcard. Realize o cadastro na tela de TMS->Configurações->Configurações Empresas.", codEmp));
                }

                configVO = (DynamicVO) configsEmpresa.iterator().next();
            }

            if (configVO.asBigDecimal("CODEMP") == null) {
                throw new Exception("Não foi configurada a empresa que será utilizado nas integrações com a Pamcard. Verifique a tela de TMS->Configurações.");
            }

            BigDecimal codEmpCertificado = configVO.asBigDecimal("CODEMP");
            // The column is probed first because configVO may be either the global row or the
            // per-company row, and the two may not share the same columns. When CODEMPCERTIF is
            // filled, it overrides CODEMP for the certificate and the contractor document.
            if (configVO.containsProperty("CODEMPCERTIF") && (configVO.asBigDecimal("CODEMPCERTIF") != null)) {
                codEmpCertificado = configVO.asBigDecimal("CODEMPCERTIF");
            }

            DynamicVO empresaCertificadoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", codEmpCertificado);

            String usarPontos = afretamentoVO.asString("USARPONTOSINTERMEDIARIOS");
            String idaEvolta = afretamentoVO.asString("PEDAGIOIDAVOLTA");
            if (StringUtils.isEmpty(idaEvolta)) {
                idaEvolta = "N";
            }

            DynamicVO tipoRodadoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsTipoRodado", veiculoVO.asString("CODTIPRD"));

            Collection<DynamicVO> composicoes = dwfEntityFacade.findByDynamicFinderAsVO(
                    new FinderWrapper("TmsComposicao", "this.CODVEICULO = ?", new Object[]{veiculoVO.asBigDecimal("CODVEICULO")})
            );
            if (composicoes.size() == 0) {
                throw new Exception(String.format("Não foi localizado a composição para o Veículo %s. Configure este veículo na tela Composição de Veículos antes.", veiculoVO.asBigDecimal("CODVEICULO")));
            }

            DynamicVO composicaoVO = composicoes.iterator().next();

            // Insertion order is kept, so the fields are sent in the same order they are put here.
            Map<String, String> fields = new LinkedHashMap<String, String>();
            fields.put("viagem.contratante.documento.numero", empresaCertificadoVO.asString("CGC"));

            // Only one vehicle is ever sent. With qtdVeiculos = 1 the keys become
            // "viagem.veiculo1.placa" and "viagem.veiculo1.rntrc".
            int qtdVeiculos = 1;

            fields.put("viagem.veiculo" + qtdVeiculos + ".placa", veiculoVO.asString("PLACA"));
            fields.put("viagem.veiculo" + qtdVeiculos + ".rntrc", veiculoVO.asString("ANTT"));

            fields.put("viagem.veiculo.qtde", String.valueOf(qtdVeiculos));

            // The composition's category wins over the wheel type's category. If both are empty,
            // the query is refused before any remote call.
            if (StringUtils.isNotEmpty(composicaoVO.asString("CODCATEGPAMCARD"))) {
                fields.put("viagem.veiculo.categoria", composicaoVO.asString("CODCATEGPAMCARD"));
            } else if (StringUtils.isNotEmpty(tipoRodadoVO.asString("CODCATEG"))) {
                fields.put("viagem.veiculo.categoria", tipoRodadoVO.asString("CODCATEG"));
            } else {
                throw new Exception("Não foi informado a 'Categoria do Veículo Pamcard' na Composição do Veículo.");
            }

            String codIbgeOrigem = null;
            String codIbgeDestino = null;
            String cepDestino = null;

            BigDecimal codParcOrigem = ordemCargaVO.asBigDecimal("CODPARCREM");
            // The destination partner is read as zero when missing, while the origin partner stays
            // null. That is why the destination checks below compare with zero through
            // getValueOrZero, and the origin checks compare with null.
            BigDecimal codParcDestino = ordemCargaVO.asBigDecimalOrZero("CODPARCDEST");

            BigDecimal distanciaPercorrida = ordemCargaVO.asBigDecimalOrZero("DISTANCIA");

            // This matches CT-e headers of this load that are authorized (A/S) or whose operation
            // type is configured as 'ROT'. Every query that extends this clause must keep codEmp
            // and ordemCarga as its first two parameters.
            String strWhereBaseComposicao = "EXISTS(SELECT 1 FROM VMSCTE CTE WHERE CTE.NUNOTA = this.NUNOTA AND CTE.CODEMP = ? AND CTE.ORDEMCARGA = ? AND " +
                    "(this.STATUSCTE IN ('A', 'S') OR EXISTS(SELECT 1 FROM TMSCONFTOP CONF WHERE CONF.TIPO = 'ROT' AND CONF.CODTIPOPER = this.CODTIPOPER AND (CONF.USASEMCONF = 'S' OR this.STATUSNOTA = 'L')))) ";

            Collection<DynamicVO> composicaoManifesto = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("CabecalhoNota", strWhereBaseComposicao, new Object[]{codEmp, ordemCarga}));

            // The load's own origin city takes precedence. A city whose CODMUNFIS is zero or less
            // counts as not found, and the manifest fallback is tried next.
            if (StringUtils.isNotEmpty(ordemCargaVO.asBigDecimal("CODCIDORIGEM"))) {
                DynamicVO cidadeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", ordemCargaVO.asBigDecimal("CODCIDORIGEM"));
                if (cidadeVO.asInt("CODMUNFIS") > 0) {
                    codIbgeOrigem = String.valueOf(cidadeVO.asInt("CODMUNFIS"));
                }
            }

            // The document's CT-e start city is used only when exactly one document matches. With
            // several documents there is no single origin, so the method fails below instead.
            if ((codIbgeOrigem == null) && (composicaoManifesto.size() == 1)) {
                DynamicVO cabVO = composicaoManifesto.iterator().next();
                DynamicVO cidadeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", cabVO.asBigDecimalOrZero("CODCIDINICTE"));
                if (cidadeVO.asInt("CODMUNFIS") > 0) {
                    codIbgeOrigem = String.valueOf(cidadeVO.asInt("CODMUNFIS"));
                }
            }
            if (codIbgeOrigem == null) {
                throw new Exception("Não foi localizado a cidade de origem ou o campo 'Mun. domicílio fiscal' não foi configurado.");
            }
            if (StringUtils.isNotEmpty(ordemCargaVO.asBigDecimal("CODCIDDESTINO"))) {
                DynamicVO cidadeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", ordemCargaVO.asBigDecimal("CODCIDDESTINO"));
                if (cidadeVO.asInt("CODMUNFIS") > 0) {
                    codIbgeDestino = String.valueOf(cidadeVO.asInt("CODMUNFIS"));
                }
            }
            // Same rule as for the origin: the CT-e end city is used only when the manifest has
            // exactly one document.
            if ((codIbgeDestino == null) && (composicaoManifesto.size() == 1)) {
                DynamicVO cabVO = composicaoManifesto.iterator().next();
                DynamicVO cidadeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", cabVO.asBigDecimalOrZero("CODCIDFIMCTE"));
                if (cidadeVO.asInt("CODMUNFIS") > 0) {
                    codIbgeDestino = String.valueOf(cidadeVO.asInt("CODMUNFIS"));
                }
            }
            if (codIbgeDestino == null) {
                throw new Exception("Não foi localizado a cidade de destino no manifesto ou o campo 'Mun. domicílio fiscal' não foi configurado.");
            }

            if (codParcOrigem == null) {
                // The origin partner is searched among documents whose consignee lives in the
                // origin city. Only if none is found is the remitter tried. The first match is
                // taken.
                Collection<DynamicVO> composicaoManifesto2 = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("CabecalhoNota", strWhereBaseComposicao + " AND EXISTS(SELECT 1 FROM TGFPAR PAR WHERE PAR.CODPARC = this.CODPARCCONSIGNATARIO AND PAR.CODCID = ?)", new Object[]{codEmp, ordemCarga, ordemCargaVO.asBigDecimal("CODCIDORIGEM")}));
                if (composicaoManifesto2.size() > 0) {
                    DynamicVO notaVO = composicaoManifesto2.iterator().next();
                    codParcOrigem = notaVO.asBigDecimal("CODPARCCONSIGNATARIO");
                }
                if (codParcOrigem == null) {
                    composicaoManifesto2 = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("CabecalhoNota", strWhereBaseComposicao + " AND EXISTS(SELECT 1 FROM TGFPAR PAR WHERE PAR.CODPARC = this.CODPARCREMETENTE AND PAR.CODCID = ?)", new Object[]{codEmp, ordemCarga, ordemCargaVO.asBigDecimal("CODCIDORIGEM")}));
                    if (composicaoManifesto2.size() > 0) {
                        DynamicVO notaVO = composicaoManifesto2.iterator().next();
                        codParcOrigem = notaVO.asBigDecimal("CODPARCREMETENTE");
                    }
                }
            }

            // At this point no origin partner exists. The message names the city when the load has
            // one, so the user can see which city failed to match.
            if (codParcOrigem == null) {
                if (ordemCargaVO.asBigDecimal("CODCIDORIGEM") == null) {
                    throw new Exception("Não foi informado a Cidade de Origem na viagem. Por favor verifique e preencha a cidade de origem da viagem.");
                }
                DynamicVO cidadeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", ordemCargaVO.asBigDecimal("CODCIDORIGEM"));
                throw new Exception(String.format("Não foi localizado nenhum CT-e/NFS-e cujo remetente é na cidade %s-%s apontada como cidade origem na viagem. Por favor verifique o remetente ou a cidade de origem.", cidadeVO.asBigDecimal("CODCID"), cidadeVO.asString("NOMECID")));
            }

            DynamicVO parceiroRemetenteVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", codParcOrigem);
            String cepOrigem = parceiroRemetenteVO.asString("CEP");

            if (BigDecimalUtil.getValueOrZero(codParcDestino).intValue() == 0) {
                // The destination partner is searched first among redispatch partners in the
                // destination city, then among recipients. The first match is taken.
                Collection<DynamicVO> composicaoManifesto2 = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("CabecalhoNota", strWhereBaseComposicao + " AND EXISTS(SELECT 1 FROM TGFPAR PAR WHERE PAR.CODPARC = this.CODPARCREDESPACHO AND PAR.CODCID = ?)", new Object[]{codEmp, ordemCarga, ordemCargaVO.asBigDecimalOrZero("CODCIDDESTINO")}));
                if (composicaoManifesto2.size() > 0) {
                    DynamicVO novaVO = composicaoManifesto2.iterator().next();
                    codParcDestino = novaVO.asBigDecimal("CODPARCREDESPACHO");
                }
                if (BigDecimalUtil.getValueOrZero(codParcDestino).intValue() == 0) {
                    composicaoManifesto2 = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("CabecalhoNota", strWhereBaseComposicao + " AND EXISTS(SELECT 1 FROM TGFPAR PAR WHERE PAR.CODPARC = this.CODPARCDEST AND PAR.CODCID = ?)", new Object[]{codEmp, ordemCarga, ordemCargaVO.asBigDecimalOrZero("CODCIDDESTINO")}));
                    if (composicaoManifesto2.size() > 0) {
                        DynamicVO novaVO = composicaoManifesto2.iterator().next();
                        codParcDestino = novaVO.asBigDecimal("CODPARCDEST");
                    }
                }
            }

            if (BigDecimalUtil.getValueOrZero(codParcDestino).intValue() == 0) {
                if (ordemCargaVO.asBigDecimal("CODCIDDESTINO") == null) {
                    throw new Exception("Não foi informado a Cidade de Destino na viagem. Por favor verifique e preencha a cidade de destino da viagem.");
                }
                DynamicVO cidadeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", ordemCargaVO.asBigDecimal("CODCIDDESTINO"));
                throw new Exception(String.format("Não foi localizado nenhum CT-e/NFS-e cujo destinatário é na cidade %s-%s apontada como cidade destino na viagem. Por favor verifique os destinatários ou a cidade de destino.", cidadeVO.asBigDecimal("CODCID"), cidadeVO.asString("NOMECID")));
            }

            DynamicVO parceiroDestinoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", codParcDestino);
            cepDestino = parceiroDestinoVO.asString("CEP");

            // The distance comes from the load first, then from the route, then from the
            // origin/destination partner pair. intValue truncates, so 0.6 km counts as zero, moves
            // on to the next source, and is not sent if all sources give less than 1.
            if ((distanciaPercorrida.intValue() == 0) && (ordemCargaVO.asInt("CODROTA") > 0)) {
                DynamicVO rotaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Rota", ordemCargaVO.asBigDecimal("CODROTA"));
                distanciaPercorrida = rotaVO.asBigDecimalOrZero("DISTANCIA");
            }

            if ((distanciaPercorrida.intValue() == 0) && (codParcOrigem != null) && (codParcDestino != null) ) {
                Collection<DynamicVO> distancias = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("RotaCarga", "this.CODPARCORIG = ? AND this.CODPARCDEST = ?", new Object[]{codParcOrigem, codParcDestino}));
                if (distancias.size() > 0) {
                    DynamicVO distanciaVO = distancias.iterator().next();
                    distanciaPercorrida = distanciaVO.asBigDecimalOrZero("DISTANCIA");
                }
            }
            
            // The distance key is left out entirely rather than sent as zero.
            if (distanciaPercorrida.intValue() > 0) {
                fields.put("viagem.distancia.km", distanciaPercorrida.toString());
            }

            // Routing defaults to "N" when the freight record leaves it empty, and round trip also
            // defaults to "N" above.
            fields.put("viagem.pedagio.roteirizar.tipo", "1");
            fields.put("viagem.pedagio.roteirizar", StringUtils.isEmpty(afretamentoVO.asString("ROTEIRIZAR")) ? "N" : afretamentoVO.asString("ROTEIRIZAR"));

            fields.put("viagem.origem.cidade.ibge", codIbgeOrigem);
            fields.put("viagem.origem.cidade.cep", cepOrigem);
            fields.put("viagem.destino.cidade.ibge", codIbgeDestino);
            fields.put("viagem.destino.cidade.cep", cepDestino);
            fields.put("viagem.pedagio.idavolta", idaEvolta);

            //Caso o service deva usar parceiros intermediários deve vir uma sequencia específica de entregas!
            if ("S".equals(usarPontos)) {
                // With "R", the stops are the cities of the route's delivery sequence, in
                // SEQUENCIA order. If the load has no route, no stop keys and no stop count are
                // sent.
                if ("R".equals(configVO.asString("TIPOENTREGAPAMCARD"))) {
                    if (ordemCargaVO.asInt("CODROTA") > 0) {
                        int qtdPontos = 0;
                        FinderWrapper finderPontos = new FinderWrapper("SequenciaEntrega", "this.CODROTA = ?", new Object[]{ordemCargaVO.asBigDecimal("CODROTA")});
                        finderPontos.setOrderBy("this.SEQUENCIA");
                        Collection<DynamicVO> sequenciaEntrega = dwfEntityFacade.findByDynamicFinderAsVO(finderPontos);
                        for (DynamicVO sequenciaVO : sequenciaEntrega) {
                            qtdPontos++;
                            DynamicVO cidadeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", sequenciaVO.asBigDecimal("CODCID"));
                            if (StringUtils.isNotEmpty(cidadeVO.asString("CEPCID"))) {
                                fields.put("viagem.ponto" + qtdPontos + ".cidade.cep", cidadeVO.asString("CEPCID"));
                            }
                            fields.put("viagem.ponto" + qtdPontos + ".cidade.nome", cidadeVO.asString("NOMECID"));
                            fields.put("viagem.ponto" + qtdPontos + ".estado.nome", cidadeVO.asString("UnidadeFederativa.DESCRICAO"));
                            fields.put("viagem.ponto" + qtdPontos + ".pais.nome", cidadeVO.asString("UnidadeFederativa.Pais.DESCRICAO"));
                            fields.put("viagem.ponto" + qtdPontos + ".cidade.ibge", StringUtils.getNullAsEmpty(cidadeVO.asBigDecimal("CODMUNFIS")));
                            // Coordinates are sent only for payment form "T", and only when both
                            // latitude and longitude are filled.
                            if ("T".equals(afretamentoVO.asString("FORMAPGTOPEDAGIO")) && StringUtils.isNotEmpty(cidadeVO.asString("LONGITUDE")) && StringUtils.isNotEmpty(cidadeVO.asString("LATITUDE"))) {
                                fields.put("viagem.ponto" + qtdPontos + ".cidade.latitude", cidadeVO.asString("LATITUDE"));
                                fields.put("viagem.ponto" + qtdPontos + ".cidade.longitude", cidadeVO.asString("LONGITUDE"));
                            }
                        }
                        // The count equals the last index used, so the receiver reads ponto1 to
                        // pontoN.
                        fields.put("viagem.ponto.qtde", String.valueOf(qtdPontos));
                    }
                } else if ("N".equals(configVO.asString("TIPOENTREGAPAMCARD"))) {
                    int qtdPontos = 0;

                    FinderWrapper finderEntregas = new FinderWrapper("TmsNotas", "this.CODEMP = ? AND this.ORDEMCARGA = ?", new Object[]{ordemCargaVO.asBigDecimal("CODEMP"), ordemCargaVO.asBigDecimal("ORDEMCARGA")});
                    finderEntregas.setOrderBy("SEQENTREGA");
                    Collection<DynamicVO> sequenciaEntrega = dwfEntityFacade.findByDynamicFinderAsVO(finderEntregas);

                    Collection<BigDecimal> parceirosIncluidos = new ArrayList<BigDecimal>();

                    for (DynamicVO notaVO : sequenciaEntrega) {
                        if (!parceirosIncluidos.contains(notaVO.asBigDecimal("CODPARCDEST"))) {
                            parceirosIncluidos.add(notaVO.asBigDecimal("CODPARCDEST"));
                            qtdPontos++;
                            DynamicVO parceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", notaVO.asBigDecimal("CODPARCDEST"));
                            DynamicVO cidadeVO = parceiroVO.asDymamicVO("Cidade");

                            fields.put("viagem.ponto" + qtdPontos + ".cidade.cep", parceiroVO.asString("CEP"));
                            fields.put("viagem.ponto" + qtdPontos + ".cidade.nome", cidadeVO.asString("NOMECID"));
                            fields.put("viagem.ponto" + qtdPontos + ".estado.nome", cidadeVO.asString("UnidadeFederativa.DESCRICAO"));
                            fields.put("viagem.ponto" + qtdPontos + ".pais.nome", cidadeVO.asString("UnidadeFederativa.Pais.DESCRICAO"));
                            fields.put("viagem.ponto" + qtdPontos + ".cidade.ibge", StringUtils.getNullAsEmpty(cidadeVO.asBigDecimal("CODMUNFIS")));

                            if ("T".equals(afretamentoVO.asString("FORMAPGTOPEDAGIO")) && StringUtils.isNotEmpty(parceiroVO.asString("LONGITUDE")) && StringUtils.isNotEmpty(parceiroVO.asString("LATITUDE"))) {
                                fields.put("viagem.ponto" + qtdPontos + ".cidade.latitude", parceiroVO.asString("LATITUDE"));
                                fields.put("viagem.ponto" + qtdPontos + ".cidade.longitude", parceiroVO.asString("LONGITUDE"));
                            }
                        }
                    }
                    fields.put("viagem.ponto.qtde", String.valueOf(qtdPontos));
                }
            }

            StringBuilder xmlBody = new StringBuilder();
            xmlBody.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:web=\"http://webservice.pamcard.jee.pamcary.com.br\">");
            xmlBody.append("   <soapenv:Header/>");
            xmlBody.append("    <soapenv:Body>");
            xmlBody.append("        <web:execute>");
            xmlBody.append("            <arg0>");
            xmlBody.append("                <context>Router</context>");
            for (Map.Entry<String, String> field : fields.entrySet()) {
                // Valores vindos do cadastro são escapados para não quebrar o XML enviado
                String fieldValue = field.getValue();
                if (fieldValue != null) {
                    // The ampersand is replaced first so the entities added afterwards are not
                    // escaped a second time.
                    fieldValue = fieldValue.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
                }
                xmlBody.append("            <fields>");
                xmlBody.append("                <key>").append(field.getKey()).append("</key>");
                xmlBody.append("                <value>").append(fieldValue).append("</value>");
                xmlBody.append("            </fields>");
            }
            xmlBody.append("            </arg0>");
            xmlBody.append("        </web:execute>");
            xmlBody.append("    </soapenv:Body>");
            xmlBody.append("</soapenv:Envelope>");

            if ("S".equals(configVO.asString("IMPRIMIRXMLLOG"))) {
                System.out.println("Envio Router: " + xmlBody.toString());
            }

            // This loads the certificate of the company chosen above, identified by its CGC. It
            // must run after SanNFeSession.init and before the HTTP call, so the request goes out
            // under that company's certificate.
            AssinadorNFe.getInstance(empresaCertificadoVO.asString("CGC"));

            // This is set on the current signing session right before the client is created, so
            // the HTTPS call runs with this session's settings.
            SanNFeSession.getCurrentSession().putProperty("https.no.mutual.auth", "false");
            HttpClient hc = new HttpClient();

            // AMBIENTE "P" selects the production endpoint. Any other value, including empty,
            // selects pre-production.
            PostMethod post = new PostMethod("P".equals(configVO.asString("AMBIENTE")) ? "https://www.roadcard.com.br/sistemapamcard/services/WSTransacional" : "https://preproducao.roadcard.com.br/sistemapamcard/services/WSTransacional");
            post.addRequestHeader("Cache-Control", "no-cache");
            post.addRequestHeader("Pragma", "no-cache");
            post.addRequestHeader("SOAPAction", "");

            post.setRequestEntity(new StringRequestEntity(xmlBody.toString(), "text/xml", "utf-8"));
            Document docResponse = null;
            int result = 0;

            // Transport failures are rethrown with only their message, so the user sees one plain
            // error.
            try {
                result = hc.executeMethod(post);
            } catch (Exception e) {
                e.printStackTrace();
                throw new Exception("Erro na chamada ao Pamcard: " + e.getMessage());
            }

            // The body is read before the status check, so the log also shows the responses of
            // failed calls.
            String responseSoap = post.getResponseBodyAsString();

            if ("S".equals(configVO.asString("IMPRIMIRXMLLOG"))) {
                System.out.println("Retorno Router: " + responseSoap);
            }

            // Any status other than 200 is reported with its code, and the body is not parsed.
            if (result != HttpStatus.SC_OK) {
                throw new Exception(String.format("Não foi possível conectar ao serviço do Pamcard. Código retornardo %d", result));
            } else {
                try {
                    docResponse = XMLUtils.buildDocumentFromString(responseSoap);
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new RuntimeException("Erro no retorno do serviço. Não voi retornado um xml válido.", e);
                }
            }

            Element rootResponse = docResponse.getRootElement();
            // Each returned key/value pair is collected into a map. If a key repeats, the last
            // value wins.
            Collection<Element> fieldsElem = (Collection<Element>) XMLUtils.SimpleXPath.selectNodes(rootResponse, "//executeResponse//return//fields");
            Map<String, String> fieldsKey = new HashMap<String, String>();
            for (Element fieldElem : fieldsElem) {
                fieldsKey.put(XMLUtils.getContentChildAsString(fieldElem, "key"), XMLUtils.getContentChildAsString(fieldElem, "value"));
            }

            String descricao = fieldsKey.get("mensagem.descricao");
            String codigo = fieldsKey.get("mensagem.codigo");


            StringBuffer msgRetorno = new StringBuffer();
            // Code "0" means success. The toll value is returned to the caller as the vlrPedagio
            // attribute, and the message asks the user whether to update. Any other code returns
            // only the service's description.
            if("0".equals(codigo)){
                msgRetorno.append("Distância: " + fieldsKey.get("viagem.pedagio.km")).append("\n");
                msgRetorno.append("Valor do Pedágio: " + fieldsKey.get("viagem.pedagio.valor"));
                msgRetorno.append("\n\nDeseja atualizar?");
                XMLUtils.addAttributeElement(ctx.getBodyElement(), "vlrPedagio", fieldsKey.get("viagem.pedagio.valor"));
            }else{
                msgRetorno.append("Não foi possível consultar o valor do pedágio.\n\n");
                msgRetorno.append(descricao);
            }
            XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "mensagem", msgRetorno.toString());
        }finally {
            SanNFeSession.end();
            JapeSession.close(hnd);
        }
    }

	/**
	 * Builds a preview of a Pamcard contract change: the items sent in the request are inserted,
	 * the freight values are recalculated, and everything is rolled back. Only the recalculated
	 * fields of the afretamento are returned to the caller.
	 */
	public void getResumoAlterarContratoPamcard() throws Exception {
		ServiceContext ctx = ServiceContext.getCurrent();
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			final BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
			final BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");
			final BigDecimal codAft = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codAft");
			@SuppressWarnings("unchecked")
			final List<Element> itensElem = paramsElem.getChildren("item");
			JapeSession.putProperty(CentralCertificacaoUtils.IGNORAR_REGRAS, Boolean.TRUE);
			PersistentLocalEntity persistentAfretamento = dwfEntityFacade.findEntityByPrimaryKey("TmsAfretamento",
					new Object[] { codEmp, ordemCarga, codAft });
			final DynamicVO afretamentoVO = (DynamicVO) persistentAfretamento.getValueObject();
			// Configuration row 1 is the global one. When USACONFEMPPAMCARD is "S" it is replaced
			// by the company's own row, so the CODEMP check below applies to whichever row ended
			// up in use.
			DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);
			if ("S".equals(configVO.asString("USACONFEMPPAMCARD"))) {
				Collection<DynamicVO> configsEmpresa = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsConfigEmpresas", "this.CHAVE = 1 AND this.CODEMP = ?", new Object[] { codEmp }));
				if (configsEmpresa.size() == 0) {
					throw new Exception(String.format("Não foi configurada a empresa %s para usar a Pamcard. Realize o cadastro na tela de TMS->Configurações->Configurações Empresas.", codEmp));
				}
				// If several company rows match, the first one returned is used.
				configVO = configsEmpresa.iterator().next();
			}
			if (configVO.asBigDecimal("CODEMP") == null) {
				throw new Exception("Não foi configurada a empresa que será utilizado nas integrações com a Pamcard. Verifique a tela de TMS->Configurações.");
			}
			// A contract can only be amended once Pamcard has issued one, and CODPGTO holds that
			// contract number.
			if (afretamentoVO.asBigDecimal("CODPGTO") == null) {
				throw new Exception("Afretamento sem número de contrato na Pamcard, não será possível alterar.");
			}
			try {
				hnd.execWithTX(new JapeSession.TXBlock() {

					@Override
					public void doWithTx() throws Exception {
						// Set inside the transaction so that TMS validations do not block the
						// temporary item inserts.
						JapeSession.putProperty("nao.validar.tms", Boolean.TRUE);
						for (Element itemElem : itensElem) {
							final BigDecimal codTipoCob = XMLUtils.getAttributeAsBigDecimal(itemElem, "CODTIPCOB");
							final BigDecimal valor = XMLUtils.getAttributeAsBigDecimal(itemElem, "VALOR");
							final String observacao = XMLUtils.getAttributeAsString(itemElem, "OBSERVACAO");
							DynamicVO itemVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("TmsItensAfretamento");
							itemVO.setProperty("CODEMP", codEmp);
							itemVO.setProperty("ORDEMCARGA", ordemCarga);
							itemVO.setProperty("CODAFT", codAft);
							itemVO.setProperty("CODTIPCOB", codTipoCob);
							itemVO.setProperty("VALOR", valor);
							itemVO.setProperty("OBSERVACAO", observacao);
							dwfEntityFacade.createEntity("TmsItensAfretamento", (EntityVO) itemVO);
						}
						PamcardHelper.calcularValoresAfretamento(afretamentoVO);
						// Always thrown on purpose: the items created above exist only inside this
						// transaction, so PamcardHelper.calcularValoresAfretamento can compute the
						// amended totals into afretamentoVO and the rollback then discards those
						// items. Only the values left in the in-memory VO survive.
						throw new ServiceCanceledException();
					}
				});
			} catch (ServiceCanceledException e) {
				/*Não fazer nada, ela é disparada para cancelar a transação.*/
			} catch (Exception e) {
				throw e;
			}
			// The response gets one CDATA element per filled property of the recalculated VO. Null
			// values and reference proxies to related entities are left out, so the caller only
			// sees plain fields.
			Iterator<VOProperty> ite = afretamentoVO.iterator();
			while (ite.hasNext()) {
				VOProperty prop = ite.next();
				String propName = prop.getName();
				Object propValue = prop.getValue();
				if ((!(prop.getValue() instanceof DefaultReferenceProxy)) && (propValue != null)) {
					XMLUtils.addCDATAContentElement(ctx.getBodyElement(), propName, propValue);
				}
			}
		} finally {
			// The NF-e session is closed before the Jape session, on both success and error.
			SanNFeSession.end();
			JapeSession.close(hnd);
		}
	}

	/**
	 * Emite um contrato de frete da Sigafacil
	 */
	public void emiteContratoSigaFacil() throws Exception {
		@SuppressWarnings("resource")
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			final ServiceContext ctx = ServiceContext.getCurrent();
			final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			final BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
			final BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");
			final BigDecimal codAft = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codAft");
			JapeSession.putProperty(CentralCertificacaoUtils.IGNORAR_REGRAS, Boolean.TRUE);
			PersistentLocalEntity persistentAfretamento = dwfEntityFacade.findEntityByPrimaryKey("TmsAfretamento",
					new Object[] { codEmp, ordemCarga, codAft });
			final DynamicVO afretamentoVO = (DynamicVO) persistentAfretamento.getValueObject();
			SigaFacilHelper helper = new SigaFacilHelper();
			helper.gerarViagem(afretamentoVO);
			XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "mensagem", "Contrato de frete gerado com sucesso.");
		} finally {
			// finally para eliminar o hnd
			JapeSession.close(hnd);
		}
	}

	/**
	 * Unlike the issue call, this does not set IGNORAR_REGRAS, and it hands the session handle to
	 * the helper.
	 */
	public void efetivarViagemSigaFacil() throws Exception {
		final ServiceContext ctx = ServiceContext.getCurrent();
		@SuppressWarnings("resource")
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			final BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
			final BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");
			final BigDecimal codAft = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codAft");
			PersistentLocalEntity persistentAfretamento = dwfEntityFacade.findEntityByPrimaryKey("TmsAfretamento",
					new Object[] { codEmp, ordemCarga, codAft });
			final DynamicVO afretamentoVO = (DynamicVO) persistentAfretamento.getValueObject();
			SigaFacilHelper helper = new SigaFacilHelper();
			helper.confirmarCarregamento(hnd, afretamentoVO);
			XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "mensagem", "Confirmação do contrato de frete realizado com sucesso.");
		} finally {
			// finally para eliminar o hnd
			JapeSession.close(hnd);
		}
	}

	public void cancelarViagemSigaFacil() throws Exception {
		@SuppressWarnings("resource")
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			final ServiceContext ctx = ServiceContext.getCurrent();
			final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			final BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
			final BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");
			final BigDecimal codAft = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codAft");
			PersistentLocalEntity persistentAfretamento = dwfEntityFacade.findEntityByPrimaryKey("TmsAfretamento",
					new Object[] { codEmp, ordemCarga, codAft });
			final DynamicVO afretamentoVO = (DynamicVO) persistentAfretamento.getValueObject();
			SigaFacilHelper helper = new SigaFacilHelper();
			helper.cancelarCarregamento(afretamentoVO);
			XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "mensagem", "Cancelamento do contrato de frete realizado com sucesso.");
		} finally {
			// finally para eliminar o hnd
			JapeSession.close(hnd);
		}
	}

	/**
	 * Issues a paid e-Frete CIOT. The final false passed to gerarCIOT separates this from the
	 * free-contract variant below.
	 */
	public void emiteContratoPagoEfrete() throws Exception {
		final ServiceContext ctx = ServiceContext.getCurrent();
		@SuppressWarnings("resource")
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			final BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
			final BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");
			final BigDecimal codAft = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codAft");
			JapeSession.putProperty(CentralCertificacaoUtils.IGNORAR_REGRAS, Boolean.TRUE);
			PersistentLocalEntity persistentAfretamento = dwfEntityFacade.findEntityByPrimaryKey("TmsAfretamento",
					new Object[] { codEmp, ordemCarga, codAft });
			final DynamicVO afretamentoVO = (DynamicVO) persistentAfretamento.getValueObject();
			EfreteHelper helper = new EfreteHelper();
			helper.gerarCIOT(ctx, hnd, afretamentoVO, false);
		} finally {
			// finally para eliminar o hnd
			JapeSession.close(hnd);
		}
	}

	/**
	 * Same flow as emiteContratoPagoEfrete, but passes true to gerarCIOT.
	 */
	public void emiteContratoGratuitoEfrete() throws Exception {
		final ServiceContext ctx = ServiceContext.getCurrent();
		@SuppressWarnings("resource")
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			final BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
			final BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");
			final BigDecimal codAft = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codAft");
			JapeSession.putProperty(CentralCertificacaoUtils.IGNORAR_REGRAS, Boolean.TRUE);
			PersistentLocalEntity persistentAfretamento = dwfEntityFacade.findEntityByPrimaryKey("TmsAfretamento",
					new Object[] { codEmp, ordemCarga, codAft });
			final DynamicVO afretamentoVO = (DynamicVO) persistentAfretamento.getValueObject();
			EfreteHelper helper = new EfreteHelper();
			helper.gerarCIOT(ctx, hnd, afretamentoVO, true);
		} finally {
			// finally para eliminar o hnd
			JapeSession.close(hnd);
		}
	}

	/**
	 * Cancels the e-Frete CIOT in its own transaction, then reverses every advance-payment item
	 * that has a financial record. The reversals run after that transaction, so a failure there
	 * leaves the CIOT already cancelled.
	 */
	public void cancelaContratoEfrete() throws Exception {
		final ServiceContext ctx = ServiceContext.getCurrent();
		@SuppressWarnings("resource")
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			final BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
			final BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");
			final BigDecimal codAft = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codAft");
			final String motivo = XMLUtils.getContentChildAsString(paramsElem, "motivo");
			final BigDecimal usuarioLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			PersistentLocalEntity persistentAfretamento = dwfEntityFacade.findEntityByPrimaryKey("TmsAfretamento",
					new Object[] { codEmp, ordemCarga, codAft });
			final DynamicVO afretamentoVO = (DynamicVO) persistentAfretamento.getValueObject();
			EfreteHelper helper = new EfreteHelper();
			hnd.execWithTX(new JapeSession.TXBlock() {

				@Override
				public void doWithTx() throws Exception {
					helper.cancelarCIOT(afretamentoVO, motivo);
				}
			});
			Collection<DynamicVO> itensAfretamentoAdiantamento = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsItensAfretamento", 
					"this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.CODAFT = ? AND this.CODTIPCOB = ?", 
				new Object[] { afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA"), 
				afretamentoVO.asBigDecimal("CODAFT"), IPamcardConstantes.ADIANTAMENTO_FRETE }));
			for (DynamicVO itemAftVO : itensAfretamentoAdiantamento) {
				// A NUFIN of zero or less means no financial record was generated for the item, so
				// there is nothing to reverse.
				if (itemAftVO.asInt("NUFIN") > 0) {
					DynamicVO finVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", itemAftVO.asBigDecimal("NUFIN"));
					EfreteHelper.estornar(hnd, dwfEntityFacade, jdbc, finVO, usuarioLogado, "adiantamento");
				}
			}
			XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "mensagem", "Cancelamento do contrato de frete realizado com sucesso.");
		} finally {
			// The JDBC wrapper is closed before the session that created it.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Sets the value of the first item of the given charge type on the afretamento and keeps the
	 * linked order and financial record in step with it. If no such item exists, nothing happens.
	 */
	public static void atualizarItemFrete(EntityFacade dwfEntityFacade, DynamicVO afretamentoVO, BigDecimal codTipoCobranca, BigDecimal novoValor) throws Exception {
		Collection<PersistentLocalEntity> persistents = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("TmsItensAfretamento", 
				"this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.CODAFT = ? AND this.CODTIPCOB = ?", 
			new Object[] { afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA"), 
			afretamentoVO.asBigDecimal("CODAFT"), codTipoCobranca }));
		if (persistents.size() > 0) {
			PersistentLocalEntity persistent = persistents.iterator().next();
			DynamicVO itemAfretamentoVO = (DynamicVO) persistent.getValueObject();
			itemAfretamentoVO.setProperty("VALOR", novoValor);
			BigDecimal nuNota = itemAfretamentoVO.asBigDecimal("NUNOTA");
			// A null value counts as zero. Zeroing an item cancels its order and unlinks NUNOTA
			// and NUFIN. With no order, the new value is not saved in this branch.
			if (BigDecimalUtil.getValueOrZero(novoValor).doubleValue() == 0) {
				if (nuNota != null) {
					BigDecimal usuarioLogado = ((AuthenticationInfo) ServiceContext.getCurrent().getAutentication()).getUserID();
					OrdemCargaTMSService.cancelarPedido(nuNota, usuarioLogado, dwfEntityFacade);
					itemAfretamentoVO.setProperty("NUNOTA", null);
					itemAfretamentoVO.setProperty("NUFIN", null);
					persistent.setValueObject((EntityVO) itemAfretamentoVO);
				}
			} else {
				if (nuNota != null) {
					Collection<DynamicVO> itens = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] { nuNota }));
					ArrayList<DynamicVO> itensToUpdate = new ArrayList<DynamicVO>();
					CACHelper cacHelper = new CACHelper();
					// Marks the change as coming from the purchase/sales central, so item
					// recalculation and the rule bus accept it.
					JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);
					for (DynamicVO itemVO : itens) {
						BigDecimal oldVlrUnit = itemVO.asBigDecimal("VLRUNIT");
						// Every line of the order gets the new unit price. The previous price is
						// passed in so recalculation starts from the old value; an empty string
						// stands in for a null price.
						itemVO.setProperty("VLRUNIT", novoValor);
						CentralItemNota centralItemNota = new CentralItemNota();
						centralItemNota.recalcularValores("VLRUNIT", StringUtils.getNullAsEmpty(oldVlrUnit), itemVO, nuNota);
						itensToUpdate.add(itemVO);
					}
					// All changed lines go through a single rule-bus call. Only the first error is
					// reported, and the rest are dropped.
					BarramentoRegra.DadosBarramento dadosBarramentoItem = cacHelper.incluirAlterarItem(nuNota, ServiceContext.getCurrent(), null, false, itensToUpdate);
					Collection<Exception> errosItem = dadosBarramentoItem.getErros();
					if (errosItem.size() > 0) {
						throw new Exception("Não foi possível atualizar o Lote do pedido. Erro solicitado: " + errosItem.iterator().next());
					}
					Collection<PersistentLocalEntity> financeiros = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro", "this.NUNOTA = ?", new Object[] { nuNota }));
					// The item is relinked to the first financial record of the order. If there is
					// none, the new VALOR is not saved in this branch.
					if (financeiros.size() > 0) {
						DynamicVO finVO = (DynamicVO) ((PersistentLocalEntity) financeiros.iterator().next()).getValueObject();
						itemAfretamentoVO.setProperty("NUFIN", finVO.asBigDecimal("NUFIN"));
						persistent.setValueObject((EntityVO) itemAfretamentoVO);
					}
				} else {
					// The item is saved first and then read again, so that gerarPedido gets the
					// entity in its updated state.
					persistent.setValueObject((EntityVO) itemAfretamentoVO);
					persistents = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("TmsItensAfretamento", 
							"this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.CODAFT = ? AND this.CODTIPCOB = ?", 
						new Object[] { afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA"), 
						afretamentoVO.asBigDecimal("CODAFT"), codTipoCobranca }));
					persistent = persistents.iterator().next();
					DynamicVO ordemCargaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemCarga", 
							new Object[] { afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA") });
					DynamicVO veiculoVO = ordemCargaVO.asDymamicVO("Veiculo");
					// Orders are only generated for vehicles not owned by the company (PROPRIO
					// other than "S").
					if (!"S".equals(veiculoVO.asString("PROPRIO"))) {
						DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);
						boolean gerarPedido = true;
						// Toll items only produce an order when FORMAPGTOPEDAGIO is "P" or "T".
						// Every other charge type always does.
						if (IPamcardConstantes.PEDAGIO_FRETE.equals(codTipoCobranca)) {
							if (("P".equals(afretamentoVO.asString("FORMAPGTOPEDAGIO"))) 
									|| ("T".equals(afretamentoVO.asString("FORMAPGTOPEDAGIO")))) {
								gerarPedido = true;
							} else {
								gerarPedido = false;
							}
						}
						if (gerarPedido) {
							OrdemCargaTMSService.gerarPedido(afretamentoVO, persistent, veiculoVO, ordemCargaVO, configVO);
						}
					}
				}
			}
		}
	}

/**
 * Service entry points for Target route lookup and e-Frete contract and toll operations. Each
 * method opens its own Jape session and closes it in finally, reads its arguments from the
 * "params" element of the request body, and writes its result into the response body.
 */

    /**
     * Lists the Target routes between two cities and returns them as "roteiro" elements under
     * "roteiros". The cities come from the route when codRota is given, otherwise from the load
     * order identified by codEmp and ordemCarga. When consultarValor is true, each route is priced
     * with a second call per route.
     */
    public void consultarRoteiroTarget() throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            ServiceContext ctx = ServiceContext.getCurrent();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
            BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");
            BigDecimal codRota = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codRota");
            boolean consultarValor = XMLUtils.getAttributeAsBoolean(paramsElem, "consultarValor");

            // Configuration is a single record keyed by 1; it supplies the Target credentials and
            // the environment flag.
            DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);

            BigDecimal codCidOrigem = BigDecimal.ZERO;
            BigDecimal codCidDestino = BigDecimal.ZERO;
            // Stays zero when codRota is given, because only the load order carries a vehicle.
            // With consultarValor set, the composition lookup then searches for vehicle 0 and
            // fails unless such a composition exists.
            BigDecimal codVeiculo = BigDecimal.ZERO;
            if (codRota != null) {
                DynamicVO rotaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Rota", new Object[]{codRota});
                codCidOrigem = rotaVO.asBigDecimalOrZero("CODCIDORIG");
                codCidDestino = rotaVO.asBigDecimalOrZero("CODCIDDEST");
            } else {
                DynamicVO ordemCargaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemCarga", new Object[]{codEmp, ordemCarga});
                codCidOrigem = ordemCargaVO.asBigDecimalOrZero("CODCIDORIGEM");
                codCidDestino = ordemCargaVO.asBigDecimalOrZero("CODCIDDESTINO");
                codVeiculo = ordemCargaVO.asBigDecimalOrZero("CODVEICULO");
            }
            // Zero covers both an unset column and a missing value, since asBigDecimalOrZero turns
            // null into 0.
            if (codCidOrigem.intValue() == 0) {
                throw new Exception("Cidade Origem não configurada.");
            }
            if (codCidDestino.intValue() == 0) {
                throw new Exception("Cidade Destino não configurada.");
            }
            DynamicVO cidadeOrigemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", codCidOrigem);
            DynamicVO cidadeDestinoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", codCidDestino);

            BigDecimal getCodIBGEOrig = cidadeOrigemVO.asBigDecimal("CODMUNFIS");
            BigDecimal getCodIBGEDest = cidadeDestinoVO.asBigDecimal("CODMUNFIS");
            // CODMUNFIS is sent as the IBGE municipality code in the request, so zero or null is
            // rejected before any remote call is made.
            if (BigDecimalUtil.getValueOrZero(getCodIBGEOrig).intValue() == 0) {
                throw new Exception("Código IBGE da Cidade Origem não configurada.");
            }
            if (BigDecimalUtil.getValueOrZero(getCodIBGEDest).intValue() == 0) {
                throw new Exception("Código IBGE da Cidade Destino não configurada.");
            }

            // Credentials are appended to the envelope as raw text without XML escaping. A user or
            // password containing '<' or '&' produces a malformed request.
            StringBuilder xmlBody = new StringBuilder();
            xmlBody.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:tms=\"http://tmsfrete.v2.targetmp.com.br\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">");
            xmlBody.append("   <soapenv:Header/>");
            xmlBody.append("   <soapenv:Body>");
            xmlBody.append("      <tms:ListarRotas>");
            xmlBody.append("         <tms:auth>");
            xmlBody.append("            <tms:Usuario>").append(configVO.asString("USUARIOTARGET")).append("</tms:Usuario>");
            xmlBody.append("            <tms:Senha>").append(configVO.asString("SENHATARGET")).append("</tms:Senha>");
            xmlBody.append("            <tms:Token i:nil=\"true\"/>");
            xmlBody.append("         </tms:auth>");
            xmlBody.append("         <tms:listarRotasRequest>");
            xmlBody.append("            <tms:CodigoIBGEOrigem>").append(cidadeOrigemVO.asBigDecimal("CODMUNFIS")).append("</tms:CodigoIBGEOrigem>");
            xmlBody.append("            <tms:CodigoIBGEDestino>").append(cidadeDestinoVO.asBigDecimal("CODMUNFIS")).append("</tms:CodigoIBGEDestino>");
            // Only the first page of 10 routes is requested. Any further routes the service holds
            // are not returned.
            xmlBody.append("            <tms:NumeroPagina>1</tms:NumeroPagina>");
            xmlBody.append("            <tms:QuantidadeItensPorPagina>10</tms:QuantidadeItensPorPagina>");
            xmlBody.append("         </tms:listarRotasRequest>");
            xmlBody.append("      </tms:ListarRotas>");
            xmlBody.append("   </soapenv:Body>");
            xmlBody.append("</soapenv:Envelope>");

            TargetHelper helper = new TargetHelper(configVO);
            // "P" in AMBIENTETARGET selects the production URL; any other value, including null,
            // selects homologation.
            String strRetorno = helper.post(
                    "P".equals(configVO.asString("AMBIENTETARGET")) ? TargetHelper.URL_PRODUCAO : TargetHelper.URL_HOMOLOGACAO,
                    "ListarRotas",
                    xmlBody.toString());

            Element roteirosElem = new Element("roteiros");
            // A null reply yields an empty "roteiros" element rather than an error.
            if (strRetorno != null) {
                Document response = XMLUtils.buildDocumentFromString(strRetorno);
                Element rootResponse = response.getRootElement();

                Element erroElem = XMLUtils.SimpleXPath.selectSingleNode(rootResponse, "//ListarRotasResponse//ListarRotasResult//Erro");
                // The presence of an Erro node is not enough to count as a failure. Only an Erro
                // with children is treated as a failure, so an empty Erro node in a successful
                // reply passes.
                if (erroElem != null && erroElem.getChildren().size() != 0) {
                    StringBuffer mensagem = new StringBuffer();
                    // These paths start with "//", so they may match from the document root rather
                    // than only inside erroElem.
                    String codigo = XMLUtils.SimpleXPath.getNodeText(erroElem, "//CodigoErro");
                    String descricao = XMLUtils.SimpleXPath.getNodeText(erroElem, "//MensagemErro");
                    mensagem.append(codigo).append("-").append(descricao).append("\n");
                    throw new Exception("Retorno Target: " + mensagem.toString());
                }

                Collection<Element> rotas = XMLUtils.SimpleXPath.selectNodes(rootResponse, "//ListarRotasResponse//ListarRotasResult//Itens//ListarRotasClienteResponse//Rotas//RotaResponse");
                for (Element rota : rotas) {
                    Element roteiroElem = new Element("roteiro");
                    Collection<Element> fields = rota.getChildren();
                    for (Element item : fields) {
                        // Distance is rounded to whole units. A value that does not parse is
                        // logged and its field is omitted from the roteiro, while the other fields
                        // are still kept.
                        if ("DistanciaPercorrida".equals(item.getName())) {
                            try {
                                XMLUtils.addCDATAContentElement(roteiroElem, item.getName(), BigDecimalUtil.getRounded(BigDecimalUtil.valueOf(XMLUtils.getContentAsString(item)), 0));
                            } catch (Exception ignore) {
                                ignore.printStackTrace();
                            }
                        } else {
                            XMLUtils.addCDATAContentElement(roteiroElem, item.getName(), XMLUtils.getContentAsString(item));
                        }
                    }

                    if (consultarValor) {
                        // Looked up again for every route although the result does not depend on
                        // the route. Only the first composition found is used.
                        Collection<DynamicVO> composicoes = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsComposicao", "this.CODVEICULO = ?", new Object[]{codVeiculo}));
                        if (composicoes.size() == 0) {
                            throw new Exception(String.format("Não foi localizado a composição para o Veículo %s. Configure este veículo na tela Composição de Veículos antes.", codVeiculo));
                        }

                        DynamicVO composicaoVO = (DynamicVO) composicoes.iterator().next();
                        if (StringUtils.isEmpty(composicaoVO.asString("CODCATEGTARGET"))) {
                            throw new Exception(String.format("Composição do veículo %s não possui o campo Categoria Veículo Target informado. Informe a Categoria antes.", codVeiculo));
                        }

                        StringBuilder xmlBodyValor = new StringBuilder();
                        xmlBodyValor.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:tms=\"http://tmsfrete.v2.targetmp.com.br\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">");
                        xmlBodyValor.append("   <soapenv:Header/>");
                        xmlBodyValor.append("   <soapenv:Body>");
                        xmlBodyValor.append("      <tms:ObterCustoRota>");
                        xmlBodyValor.append("         <tms:auth>");
                        xmlBodyValor.append("            <tms:Usuario>").append(configVO.asString("USUARIOTARGET")).append("</tms:Usuario>");
                        xmlBodyValor.append("            <tms:Senha>").append(configVO.asString("SENHATARGET")).append("</tms:Senha>");
                        xmlBodyValor.append("            <tms:Token i:nil=\"true\"/>");
                        xmlBodyValor.append("         </tms:auth>");
                        xmlBodyValor.append("         <tms:custoRotaRequest>");
                        xmlBodyValor.append("            <tms:CategoriaVeiculo>").append(composicaoVO.asString("CODCATEGTARGET")).append("</tms:CategoriaVeiculo>");
                        // The route id is read back from the roteiro already built, so it relies
                        // on the response having an IdRotaCliente child. If that child is missing,
                        // no id is available for the pricing request.
                        xmlBodyValor.append("            <tms:IdRotaModelo>").append(XMLUtils.getContentChildAsString(roteiroElem, "IdRotaCliente")).append("</tms:IdRotaModelo>");
                        xmlBodyValor.append("            <tms:ModoPagamentoRota>3</tms:ModoPagamentoRota>");
                        xmlBodyValor.append("         </tms:custoRotaRequest>");
                        xmlBodyValor.append("      </tms:ObterCustoRota>");
                        xmlBodyValor.append("   </soapenv:Body>");
                        xmlBodyValor.append("</soapenv:Envelope>");

                        String strRetornoValor = helper.post(
                                "P".equals(configVO.asString("AMBIENTETARGET")) ? TargetHelper.URL_PRODUCAO : TargetHelper.URL_HOMOLOGACAO,
                                "ObterCustoRota",
                                xmlBodyValor.toString());

                        // When the pricing reply is null, this roteiro is returned without a
                        // "valor" element.
                        if (strRetornoValor != null) {
                            Document responseValor = XMLUtils.buildDocumentFromString(strRetornoValor);
                            Element rootResponseValor = responseValor.getRootElement();
                            Element erroElemValor = XMLUtils.SimpleXPath.selectSingleNode(rootResponseValor, "//ObterCustoRotaResponse//ObterCustoRotaResult//Erro");
                            if (erroElemValor != null && erroElemValor.getChildren().size() != 0) {
                                StringBuffer mensagem = new StringBuffer();
                                String codigo = XMLUtils.SimpleXPath.getNodeText(erroElemValor, "//CodigoErro");
                                String descricao = XMLUtils.SimpleXPath.getNodeText(erroElemValor, "//MensagemErro");
                                mensagem.append(codigo).append("-").append(descricao).append("\n");
                                throw new Exception("Retorno Target: " + mensagem.toString());
                            }
                            // The total toll value is stored as "valor" in the roteiro.
                            String valorPedagio = XMLUtils.SimpleXPath.getNodeText(rootResponseValor, "//ObterCustoRotaResponse//ObterCustoRotaResult//ValorPedagioTotal");
                            XMLUtils.addCDATAContentElement(roteiroElem, "valor", valorPedagio);
                        }
                    }
                    roteirosElem.addContent(roteiroElem);
                }
            }
            ctx.getBodyElement().addContent(roteirosElem);

        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Closes the e-Frete CIOT of the charter identified by codEmp, ordemCarga and codAft, then
     * returns a success message. Any failure inside the helper propagates, so the message is
     * written only when closing succeeds.
     */
    public void encerrarContratoEfrete() throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            ServiceContext ctx = ServiceContext.getCurrent();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
            BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");
            BigDecimal codAft = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codAft");

            PersistentLocalEntity persistentAfretamento = dwfEntityFacade.findEntityByPrimaryKey("TmsAfretamento", new Object[]{codEmp, ordemCarga, codAft});
            DynamicVO afretamentoVO = (DynamicVO) persistentAfretamento.getValueObject();

            EfreteHelper helper = new EfreteHelper();
            helper.encerrarCIOT(afretamentoVO);

            XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "mensagem", "Encerramento do contrato de frete realizado com sucesso.");
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Pays the CIOT balance through the helper. The helper receives the open session handle so
     * that its work runs in this session.
     */
    public void pagarSaldoContratoEfrete() throws Exception {
        ServiceContext ctx = ServiceContext.getCurrent();
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
            BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");
            BigDecimal codAft = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codAft");

            PersistentLocalEntity persistentAfretamento = dwfEntityFacade.findEntityByPrimaryKey("TmsAfretamento", new Object[]{codEmp, ordemCarga, codAft});
            DynamicVO afretamentoVO = (DynamicVO) persistentAfretamento.getValueObject();

            EfreteHelper helper = new EfreteHelper();
            helper.pagarSaldoCIOT(ctx, hnd, afretamentoVO);

            XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "mensagem", "Saldo CIOT pago e financeiro baixado.");
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Returns the toll value for the charter as a "valorPedagio" attribute. The charter is read as
     * a VO only, because nothing is persisted here.
     */
    public void consultarPedagioEfrete() throws Exception {
        ServiceContext ctx = ServiceContext.getCurrent();
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
            BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");
            BigDecimal codAft = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codAft");

            DynamicVO afretamentoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsAfretamento", new Object[]{codEmp, ordemCarga, codAft});

            EfreteHelper helper = new EfreteHelper();
            BigDecimal valorPedagio = helper.consultarValorPedagio(afretamentoVO);

            XMLUtils.addAttributeElement(ctx.getBodyElement(), "valorPedagio", valorPedagio);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Issues the e-Frete toll voucher for the charter. The persistent entity is passed to the
     * helper along with the VO so that the helper can write the result back.
     */
    public void emitirValePedagioEfrete() throws Exception {
        ServiceContext ctx = ServiceContext.getCurrent();
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
            BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");
            BigDecimal codAft = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codAft");

            PersistentLocalEntity persistentAfretamento = dwfEntityFacade.findEntityByPrimaryKey("TmsAfretamento", new Object[]{codEmp, ordemCarga, codAft});
            DynamicVO afretamentoVO = (DynamicVO) persistentAfretamento.getValueObject();

            // A non-null CODPGTOPED marks a voucher already issued, which prevents a second
            // purchase for the same charter.
            if (afretamentoVO.asBigDecimal("CODPGTOPED") != null) {
                throw new Exception("Não é possível comprar pedágio, pois este afretamento já possui emissão de vale pedágio.");
            }

            EfreteHelper helper = new EfreteHelper();
            helper.emitirValePedagioEfrete(ctx, hnd, persistentAfretamento, afretamentoVO);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Fetches the toll voucher receipt. This works only for a charter whose CODPGTOPED is set.
     */
    public void obterReciboValePedagioEfrete() throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            ServiceContext ctx = ServiceContext.getCurrent();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
            BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");
            BigDecimal codAft = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codAft");

            PersistentLocalEntity persistentAfretamento = dwfEntityFacade.findEntityByPrimaryKey("TmsAfretamento", new Object[]{codEmp, ordemCarga, codAft});
            DynamicVO afretamentoVO = (DynamicVO) persistentAfretamento.getValueObject();

            if (afretamentoVO.asBigDecimal("CODPGTOPED") == null) {
                throw new Exception("Não é possível obter recibo do vale pedágio, pois este afretamento não possui emissão de vale pedágio.");
            }

            DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);
            // With USACONFEMPEFRETE = "S", the per-company configuration with CHAVE 1 replaces the
            // global one. A missing company configuration is an error rather than a reason to fall
            // back to the global record.
            if ("S".equals(configVO.asString("USACONFEMPEFRETE"))) {
                Collection<DynamicVO> configsEmpresa = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsConfigEmpresas", "this.CHAVE = 1 AND this.CODEMP = ?", new Object[]{codEmp}));
                if (configsEmpresa.size() == 0) {
                    throw new Exception(String.format("Não foi configurada a empresa %s para usar a e-Frete. Realize o cadastro na tela de TMS->Configurações->Configurações Empresas.", codEmp));
                }
                configVO = (DynamicVO) configsEmpresa.iterator().next();
            }
            DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", codEmp);

            EfreteHelper helper = new EfreteHelper();
            helper.obterReciboValePedagioEfrete(ctx, configVO, null, empresaVO, afretamentoVO);

        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Cancels the toll voucher with the reason text given in "motivo". The charter's state is left
     * for the helper to check and update.
     */
    public void cancelarValePedagioEfrete() throws Exception {
        ServiceContext ctx = ServiceContext.getCurrent();
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
            BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");
            BigDecimal codAft = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codAft");
            String motivo = XMLUtils.getAttributeAsString(paramsElem, "motivo");

            PersistentLocalEntity afretamentoPersistent = dwfEntityFacade.findEntityByPrimaryKey("TmsAfretamento", new Object[]{codEmp, ordemCarga, codAft});

            EfreteHelper helper = new EfreteHelper();
            helper.cancelarValePedagioEfrete(ctx, hnd, afretamentoPersistent, motivo);
        } finally {
            JapeSession.close(hnd);
        }
    }

	/**
	 * Registers the route given by the codRota request parameter at Target and stores the returned
	 * route ID and distance on that route. Throws when the origin or destination city or its IBGE
	 * code is missing, or when the route is already linked.
	 */
	public void cadastrarRoteiroTarget() throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			ServiceContext ctx = ServiceContext.getCurrent();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			// Recupera dados do parametro chamado em cadastrarRoteiroTarget
			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal codRota = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codRota");

			// Recupera a Rota atual para enviar para target
			PersistentLocalEntity rotaPersistent = dwfEntityFacade.findEntityByPrimaryKey("Rota", new Object[]{codRota});
			DynamicVO rotaVO = (DynamicVO) rotaPersistent.getValueObject();

			// Recupera a configuração do módulo (sempre o código 1)
			DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);

			// Validações obrigatórias
			if (rotaVO.asInt("CODCIDORIG") == 0) throw new Exception("Cidade Origem não configurada na rota.");
			if (rotaVO.asInt("CODCIDDEST") == 0) throw new Exception("Cidade Destino não configurada na rota.");
			// A route that already has a Target ID is rejected, so the same route is never
			// registered twice; clear CODROTATARGET before registering it again.
			if (rotaVO.asBigDecimal("CODROTATARGET") != null) throw new Exception("Rota já possui ID da target informado.");

			// Recupera Cidades de Origem & Destino
			DynamicVO cidadeOrigemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", rotaVO.asBigDecimal("CODCIDORIG"));
			DynamicVO cidadeDestinoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", rotaVO.asBigDecimal("CODCIDDEST"));
			BigDecimal getCodIBGEOrig = cidadeOrigemVO.asBigDecimal("CODMUNFIS");
			BigDecimal getCodIBGEDest = cidadeDestinoVO.asBigDecimal("CODMUNFIS");
			// A null IBGE code counts as zero, so both a missing and a zero municipal code stop
			// the request before anything is sent.
			if (BigDecimalUtil.getValueOrZero(getCodIBGEOrig).intValue() == 0) {
				throw new Exception("Código IBGE da Cidade Origem não configurada.");
			}
			if (BigDecimalUtil.getValueOrZero(getCodIBGEDest).intValue() == 0) {
				throw new Exception("Código IBGE da Cidade Destino não configurada.");
			}

			// Recupera as sequencias da rota que serão utilizadas para mandar para target
			FinderWrapper finder = new FinderWrapper("SequenciaEntrega", "this.CODROTA = ?", new Object[] { codRota });
			finder.setOrderBy("SEQUENCIA");
			Collection<DynamicVO> sequenciasRota = dwfEntityFacade.findByDynamicFinderAsVO(finder);

			// Estrutura a request para enviar para a target
			StringBuilder xmlBody = new StringBuilder();
			xmlBody.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:tms=\"http://tmsfrete.v2.targetmp.com.br\" xmlns:arr=\"http://schemas.microsoft.com/2003/10/Serialization/Arrays\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">");
			xmlBody.append("   <soapenv:Header/>");
			xmlBody.append("   <soapenv:Body>");
			xmlBody.append("      <tms:CadastrarRoteiro>");
			xmlBody.append("         <tms:auth>");
			// The user, password and route description are appended without XML escaping, so
			// characters such as "&" or "<" will produce a malformed request.
			xmlBody.append("            <tms:Usuario>").append(configVO.asString("USUARIOTARGET")).append("</tms:Usuario>");
			xmlBody.append("            <tms:Senha>").append(configVO.asString("SENHATARGET")).append("</tms:Senha>");
			xmlBody.append("            <tms:Token i:nil=\"true\"/>");
			xmlBody.append("         </tms:auth>");
			xmlBody.append("         <tms:roteiroRequest>");
			xmlBody.append("            <tms:NomeRoteiro>").append(rotaVO.asString("DESCRROTA")).append("</tms:NomeRoteiro>");
			// The vehicle category is fixed at 2 when registering, whereas the toll query takes
			// the category from the vehicle composition.
			xmlBody.append("            <tms:CategoriaVeiculo>2</tms:CategoriaVeiculo>");
			// The origin and destination appear only as their own elements; the intermediate stops
			// list does not repeat them unless a delivery sequence points at those cities.
			xmlBody.append("            <tms:CodigoIBGEMunicipioOrigem>").append(cidadeOrigemVO.asBigDecimal("CODMUNFIS")).append("</tms:CodigoIBGEMunicipioOrigem>");
			xmlBody.append("            <tms:CodigosIBGEMunicipioParadas>");
			// Stops are sent in SEQUENCIA order because of the finder's sort; a stop whose city
			// has no IBGE code is left out without an error, so the list can be shorter than the
			// route or empty.
			for (DynamicVO sequenciaVO : sequenciasRota) {
				BigDecimal codIBGE = sequenciaVO.asBigDecimal("Cidade.CODMUNFIS");
				if (codIBGE != null) {
					xmlBody.append("               <arr:int>").append(codIBGE).append("</arr:int>");
				}
			}
			xmlBody.append("            </tms:CodigosIBGEMunicipioParadas>");
			xmlBody.append("            <tms:CodigoIBGEMunicipioDestino>").append(cidadeDestinoVO.asBigDecimal("CODMUNFIS")).append("</tms:CodigoIBGEMunicipioDestino>");
			xmlBody.append("            <tms:RotaOtimizada>true</tms:RotaOtimizada>");
			xmlBody.append("         </tms:roteiroRequest>");
			xmlBody.append("      </tms:CadastrarRoteiro>");
			xmlBody.append("   </soapenv:Body>");
			xmlBody.append("</soapenv:Envelope>");

			// Dispara request para target
			TargetHelper helper = new TargetHelper(configVO);
			// The environment flag selects the endpoint: only the exact value "P" goes to
			// production; any other value, including null, goes to homologation.
			String strRetorno = helper.post("P".equals(configVO.asString("AMBIENTETARGET")) ? TargetHelper.URL_PRODUCAO : TargetHelper.URL_HOMOLOGACAO, "CadastrarRoteiro", xmlBody.toString());

			// Conforme o retorno, salva os dados na rota
			if (strRetorno != null) {
				Document response = XMLUtils.buildDocumentFromString(strRetorno);
				Element rootResponse = response.getRootElement();

				// Validação se a target retornou erro
				Element erroElem = XMLUtils.SimpleXPath.selectSingleNode(rootResponse, "//CadastrarRoteiroResponse//CadastrarRoteiroResult//Erro");
				// An Erro element with no children counts as success, so only a populated error
				// block aborts processing.
				if (erroElem != null && erroElem.getChildren().size() != 0) {
					StringBuffer mensagem = new StringBuffer();
					// These XPath expressions start with "//", so they may search the whole
					// document rather than only inside erroElem.
					String codigo = XMLUtils.SimpleXPath.getNodeText(erroElem, "//CodigoErro");
					String descricao = XMLUtils.SimpleXPath.getNodeText(erroElem, "//MensagemErro");
					mensagem.append(codigo).append("-").append(descricao).append("\n");

					// Se houver erro, exibe-o ao usuário e interrompe o processamento.
					throw new Exception("Retorno Target: " + mensagem.toString());
				}

				// Conforme as tags de retorno, recupera os dados e salva na rota
				String idRoteiro = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//CadastrarRoteiroResponse//CadastrarRoteiroResult//IdRoteiro");
				String distancia = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//CadastrarRoteiroResponse//CadastrarRoteiroResult//Distancia");

				// Salva os dados na rota
				rotaVO.setProperty("CODROTATARGET", BigDecimalUtil.valueOf(idRoteiro));
				// The distance is rounded to zero decimal places before saving, so for example
				// 152.6 is stored as 153.
				rotaVO.setProperty("DISTANCIA", BigDecimalUtil.getRounded(BigDecimalUtil.valueOf(distancia), 0));
				// The route changes are written only here, after the error check, so a Target
				// error leaves CODROTATARGET empty and the route can be sent again.
				rotaPersistent.setValueObject((EntityVO) rotaVO);
			}
		} finally {
			// Fecha a sessão (sempre, mesmo que dê erro)
			JapeSession.close(hnd);
		}
	}

	/**
	 * Asks Target for the toll cost of the route on the load order identified by codEmp and
	 * ordemCarga, and returns nomeRota and valorPedagio as attributes in the response body. The
	 * route must first be registered with cadastrarRoteiroTarget.
	 */
	public void consultarPedagioTarget() throws Exception {
		ServiceContext ctx = ServiceContext.getCurrent();
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			// Recupera dados do parametro chamado em consultarPedagioTarget
			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
			BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");

			// Recupera a Ordem de carga atual e pega a rota preenchida nela.
			DynamicVO ordemCargaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemCarga", new Object[] { codEmp, ordemCarga });
			if (ordemCargaVO.asBigDecimal("CODROTA") == null) {
				throw new Exception("Preencha a Rota na Viagem para realizar a consulta.");
			}

			// Recupera a Rota atual
			DynamicVO rotaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Rota", ordemCargaVO.asBigDecimal("CODROTA"));

			// Recupera a configuração do módulo (sempre o código 1)
			DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);

			// Validações obrigatórias
			if (rotaVO.asBigDecimal("CODROTATARGET") == null) {
				throw new Exception("Rota não vinculada com a Target. Para realizar a consulta é necessário cadastrar a rota na Target antes.");
			}

			// Obtém o veículo da viagem para pegar a categoria informada na composição dele
			BigDecimal codVeiculo = ordemCargaVO.asBigDecimal("CODVEICULO");
			Collection<DynamicVO> composicoes = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsComposicao", "this.CODVEICULO = ?", new Object[]{codVeiculo}));
			if (composicoes.size() == 0) {
				throw new Exception(String.format("Não foi localizado a composição para o Veículo %s. Configure este veículo na tela Composição de Veículos antes.", codVeiculo));
			}

			// Recupera a composição e valida o campo "Categoria Veículo" - Target preenchido
			DynamicVO composicaoVO = composicoes.iterator().next();
			if (StringUtils.isEmpty(composicaoVO.asString("CODCATEGTARGET"))) {
				throw new Exception(String.format("Composição do veículo %s não possui o campo Categoria Veículo Target informado. Informe a Categoria antes.", codVeiculo));
			}

			// Configura a request para consultar pedágio na target
			StringBuilder xmlBody = new StringBuilder();
			xmlBody.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:tms=\"http://tmsfrete.v2.targetmp.com.br\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">");
			xmlBody.append("   <soapenv:Header/>");
			xmlBody.append("   <soapenv:Body>");
			xmlBody.append("      <tms:ObterCustoRota>");
			xmlBody.append("         <tms:auth>");
			xmlBody.append("            <tms:Usuario>").append(configVO.asString("USUARIOTARGET")).append("</tms:Usuario>");
			xmlBody.append("            <tms:Senha>").append(configVO.asString("SENHATARGET")).append("</tms:Senha>");
			xmlBody.append("            <tms:Token i:nil=\"true\"/>");
			xmlBody.append("         </tms:auth>");
			xmlBody.append("         <tms:custoRotaRequest>");
			xmlBody.append("            <tms:CategoriaVeiculo>").append(composicaoVO.asString("CODCATEGTARGET")).append("</tms:CategoriaVeiculo>");
			// The Target route ID stored by cadastrarRoteiroTarget is sent as the model route
			// here.
			xmlBody.append("            <tms:IdRotaModelo>").append(rotaVO.asBigDecimal("CODROTATARGET")).append("</tms:IdRotaModelo>");
			xmlBody.append("            <tms:ModoPagamentoRota>3</tms:ModoPagamentoRota>");
			xmlBody.append("         </tms:custoRotaRequest>");
			xmlBody.append("      </tms:ObterCustoRota>");
			xmlBody.append("   </soapenv:Body>");
			xmlBody.append("</soapenv:Envelope>");

			// Dispara a request para target
			TargetHelper helper = new TargetHelper(configVO);
			String strRetorno = helper.post("P".equals(configVO.asString("AMBIENTETARGET")) ? TargetHelper.URL_PRODUCAO : TargetHelper.URL_HOMOLOGACAO, "ObterCustoRota", xmlBody.toString());

			// Trata o retorno da target
			if (strRetorno != null) {
				Document response = XMLUtils.buildDocumentFromString(strRetorno);
				Element rootResponse = response.getRootElement();

				// Validação se a target retornou erro
				Element erroElem = XMLUtils.SimpleXPath.selectSingleNode(rootResponse, "//ObterCustoRotaResponse//ObterCustoRotaResult//Erro");
				if (erroElem != null && erroElem.getChildren().size() != 0) {
					StringBuffer mensagem = new StringBuffer();
					String codigo = XMLUtils.SimpleXPath.getNodeText(erroElem, "//CodigoErro");
					String descricao = XMLUtils.SimpleXPath.getNodeText(erroElem, "//MensagemErro");
					mensagem.append(codigo).append("-").append(descricao).append("\n");

					// Se houver erro, exibe-o ao usuário e interrompe o processamento.
					throw new Exception("Retorno Target: " + mensagem.toString());
				}

				// Conforme as tags de retorno, recupera os dados
				String nomeRota = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//ObterCustoRotaResponse//ObterCustoRotaResult//NomeRotaCliente");
				String valorPedagio = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//ObterCustoRotaResponse//ObterCustoRotaResult//ValorPedagioTotal");

				// Adiciona o retorno no ctx (para exibir uma mensagem ao usuário)
				XMLUtils.addAttributeElement(ctx.getBodyElement(), "nomeRota", nomeRota);
				XMLUtils.addAttributeElement(ctx.getBodyElement(), "valorPedagio", valorPedagio);
			}
		} finally {
			// Fecha a sessão (sempre, mesmo que dê erro)
			JapeSession.close(hnd);
		}
	}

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

/**
 * Service endpoints that call the remote toll service over SOAP for a charter identified by
 * codEmp, ordemCarga and codAft.
 */

	/**
	 * Confirms a previously bought toll purchase, then settles the linked financial record. The
	 * reply's Mensagem is returned to the caller inside a CDATA element.
	 */
	public void confirmarCompraPedagioTarget() throws Exception {

		JapeSession.SessionHandle hnd = null;

		try {

			hnd = JapeSession.open();

			ServiceContext ctx = ServiceContext.getCurrent();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
			BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");
			BigDecimal codAft = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codAft");

			BigDecimal usuarioLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

			PersistentLocalEntity persistentAfretamento = dwfEntityFacade.findEntityByPrimaryKey("TmsAfretamento",
					new Object[] { codEmp, ordemCarga, codAft });
			DynamicVO afretamentoVO = (DynamicVO) persistentAfretamento.getValueObject();

			// Configuration is always read from the single row with key 1, which supplies the
			// credentials and the environment.
			DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao",
					BigDecimal.ONE);

			// The charter must be CONFIRMADO and must already have a toll payment (CODPGTOPED)
			// before confirmation is sent.
			if (!"CONFIRMADO".equals(afretamentoVO.asString("STATUS"))) {
				throw new Exception("O afretamento deve estar confirmado.");
			}

			if (afretamentoVO.asBigDecimal("CODPGTOPED") == null) {
				throw new Exception(
						"Para confirmar a compra do pedágio é necessário realizar a compra antes.");
			}

			DynamicVO pagamentoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsPagamentoAfretamento",
					afretamentoVO.asBigDecimal("CODPGTOPED"));

			// Payments made with form "TG" cannot be confirmed here, so the method stops before
			// any remote call.
			if ("TG".equals(afretamentoVO.asString("FORMAPGTOPEDAGIO"))) {
				throw new Exception(
						"Não é possível confirmar compra pedágio que usou o cartão da Target. Apenas pedágios do Sem Parar podem ser confirmados.");
			}

			TargetHelper helper = new TargetHelper(configVO);

			StringBuffer xmlBody = new StringBuffer();

			xmlBody.append(
					"<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:tms=\"http://tmsfrete.v2.targetmp.com.br\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">");
			xmlBody.append("   <soapenv:Header/>");
			xmlBody.append("   <soapenv:Body>");
			xmlBody.append("      <tms:ConfirmarPedagioTAG>");
			xmlBody.append("         <tms:auth>");
			xmlBody.append("            <tms:Usuario>").append(configVO.asString("USUARIOTARGET"))
					.append("</tms:Usuario>");
			xmlBody.append("            <tms:Senha>").append(configVO.asString("SENHATARGET")).append("</tms:Senha>");
			xmlBody.append("            <tms:Token i:nil=\"true\"/>");
			xmlBody.append("         </tms:auth>");
			xmlBody.append("         <tms:confirmacaoRequest>");
			// IDCONTRATO of the payment record is the remote purchase id being confirmed.
			xmlBody.append("            <tms:IdCompraValePedagioViaFacil>").append(pagamentoVO.asString("IDCONTRATO"))
					.append("</tms:IdCompraValePedagioViaFacil>");
			xmlBody.append("         </tms:confirmacaoRequest>");
			xmlBody.append("      </tms:ConfirmarPedagioTAG>");
			xmlBody.append("   </soapenv:Body>");
			xmlBody.append("</soapenv:Envelope>");

			// AMBIENTETARGET "P" selects the production URL; any other value, including null,
			// selects the homologation URL.
			String strRetorno = helper.post(
					"P".equals(configVO.asString("AMBIENTETARGET")) ? TargetHelper.URL_PRODUCAO
							: TargetHelper.URL_HOMOLOGACAO,
					"ConfirmarPedagioTAG", xmlBody.toString());

			// A null return means no reply was received and is reported as a failure. Otherwise
			// the reply is parsed and checked for errors.
			if (strRetorno != null) {
				Document response = XMLUtils.buildDocumentFromString(strRetorno);
				Element rootResponse = response.getRootElement();

				Element erroTransportadorElem = XMLUtils.SimpleXPath.selectSingleNode(rootResponse,
						"//ConfirmarPedagioTAGResponse//ConfirmarPedagioTAGResult//Erro");

				// An Erro element with no children means no error. Only an Erro element that has
				// children is treated as a failure.
				if (erroTransportadorElem != null && erroTransportadorElem.getChildren().size() != 0) {
					StringBuffer mensagem = new StringBuffer();

					// A path starting with "//" is resolved against the whole document, not just
					// the element passed in.
					String codigo = XMLUtils.SimpleXPath.getNodeText(erroTransportadorElem, "//CodigoErro");
					String descricao = XMLUtils.SimpleXPath.getNodeText(erroTransportadorElem, "//MensagemErro");

					mensagem.append(codigo).append("-").append(descricao).append("\n");

					throw new Exception("Falha ao Confirmar Compra Pedágio - TAG. Retorno Target: "
							+ mensagem.toString());
				}

				Collection<DynamicVO> itensAfretamentoAdiantamento = dwfEntityFacade
						.findByDynamicFinderAsVO(new FinderWrapper("TmsItensAfretamento",
								"this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.CODAFT = ? AND this.CODTIPCOB = ?",
								new Object[] { afretamentoVO.asBigDecimal("CODEMP"),
										afretamentoVO.asBigDecimal("ORDEMCARGA"), afretamentoVO.asBigDecimal("CODAFT"),
										IPamcardConstantes.PEDAGIO_FRETE }));
				BigDecimal nuFinPedagio = null;
				// The first payment item with NUFIN greater than 0 wins. If none has one,
				// nuFinPedagio stays null when passed to the settlement call.
				for (DynamicVO itemAftVO : itensAfretamentoAdiantamento) {
					if (itemAftVO.asInt("NUFIN") > 0) {
						nuFinPedagio = itemAftVO.asBigDecimal("NUFIN");
						break;
					}
				}

				// The purchase is already confirmed remotely at this point, so a failure here does
				// not undo it. Instead the responsible users are notified and the request fails
				// with a message carrying the company, load order and NUFIN for manual settlement.
				try {
					TargetHelper.baixarFinanceiroPedagio(hnd, nuFinPedagio, usuarioLogado, configVO);
				} catch (Exception e) {
					e.printStackTrace();
					String mensagem = String.format(
							"Foi realizado a compra do pedágio da Empresa %s e Ordem de carga %s na Target, porém não foi possível realizar a baixa do financeiro no sistema.\nA baixa precisará ser feita manualmente, número único financeiro %s.\nMensagem ao baixar: %s",
							afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA"),
							nuFinPedagio, e.getMessage());

					// The notification runs in its own transaction block so the queued emails are
					// written before the exception below aborts the request; the exception is
					// thrown only after this block returns.
					hnd.execWithTX(new JapeSession.TXBlock() {

						@Override
						public void doWithTx() throws Exception {
							// Recipients are all users with PODEALTERARPEF = 'S' whose EMAIL is
							// not blank.
							Collection<PersistentLocalEntity> persistentUsuarios = dwfEntityFacade
									.findByDynamicFinder(new FinderWrapper("Usuario", "this.PODEALTERARPEF = 'S'"));
							ArrayList<String> emails = new ArrayList<String>();
							BigDecimal codFila = null;
							for (PersistentLocalEntity persistent : persistentUsuarios) {
								DynamicVO usuarioVO = (DynamicVO) persistent.getValueObject();
								String email = usuarioVO.asString("EMAIL");
								if (StringUtils.getEmptyAsNull(email) != null) {
									emails.add(email);
								}
							}
							for (int i = 0; i < emails.size(); i++) {
								String email = emails.get(i);
								// Order matters: the first address becomes the queue row itself
								// and supplies CODFILA, and every later address is attached to
								// that row as an extra recipient. If there are no addresses,
								// nothing is queued.
								if (i == 0) {
									DynamicVO emailFilaVO = (DynamicVO) dwfEntityFacade
											.getDefaultValueObjectInstance("MSDFilaMensagem");
									emailFilaVO.setProperty("ASSUNTO", "Falha ao baixar financeiro de afretamento");
									emailFilaVO.setProperty("MENSAGEM",
											new String(mensagem.getBytes("ISO-8859-1"), "ISO-8859-1").toCharArray());
									emailFilaVO.setProperty("EMAIL", email.trim());
									emailFilaVO.setProperty("CODUSUREMET", usuarioLogado);
									emailFilaVO.setProperty("TIPOENVIO", "E");
									emailFilaVO.setProperty("CODCON", BigDecimal.ZERO);
									// The queue entry is marked Pendente with at most 3 send
									// attempts.
									emailFilaVO.setProperty("MAXTENTENVIO", BigDecimal.valueOf(3));
									emailFilaVO.setProperty("STATUS", "Pendente");
									PersistentLocalEntity emailEntity = dwfEntityFacade.createEntity("MSDFilaMensagem",
											(EntityVO) emailFilaVO);
									emailFilaVO = (DynamicVO) emailEntity.getValueObject();
									codFila = emailFilaVO.asBigDecimal("CODFILA");
								} else {
									DynamicVO emailCCVO = (DynamicVO) dwfEntityFacade
											.getDefaultValueObjectInstance("MSDDestFilaMensagem");
									emailCCVO.setProperty("CODFILA", codFila);
									emailCCVO.setProperty("EMAIL", email.trim());
									dwfEntityFacade.createEntity("MSDDestFilaMensagem", (EntityVO) emailCCVO);
								}
							}
						}
					});

					throw new Exception(mensagem);
				}

				// Reached only after both the remote confirmation and the local settlement
				// succeeded.
				String mensagem = XMLUtils.SimpleXPath.getNodeText(rootResponse,
						"//ConfirmarPedagioTAGResponse//ConfirmarPedagioTAGResult//Mensagem");
				XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "mensagem", mensagem);
			} else {
				throw new Exception("Falha ao Confirmar Compra Pedágio - TAG. Sem mensagem de retorno da Target.");
			}
		} finally {
			// Runs on every path, including when the session failed to open and hnd is still null.
			JapeSession.close(hnd);
		}
	}

	/**
	 * Requests the toll receipt document for the charter's payment and sends the returned PDF to
	 * the print manager.
	 */
	public void baixarReciboPedagioTarget() throws Exception {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			ServiceContext ctx = ServiceContext.getCurrent();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
			BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");
			BigDecimal codAft = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codAft");

			PersistentLocalEntity persistentAfretamento = dwfEntityFacade.findEntityByPrimaryKey("TmsAfretamento",
					new Object[] { codEmp, ordemCarga, codAft });
			DynamicVO afretamentoVO = (DynamicVO) persistentAfretamento.getValueObject();

			DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao",
					BigDecimal.ONE);

			if (!"CONFIRMADO".equals(afretamentoVO.asString("STATUS"))) {
				throw new Exception("O afretamento deve estar confirmado.");
			}

			if (afretamentoVO.asBigDecimal("CODPGTOPED") == null) {
				throw new Exception(
						"Não é possível emitir o recibo pois não possui o nro de recibo de pedágio gerado.");
			}

			// This lookup loads the entity rather than the value object directly; only its value
			// object is used.
			PersistentLocalEntity persistentPagamento = dwfEntityFacade.findEntityByPrimaryKey(
					"TmsPagamentoAfretamento", afretamentoVO.asBigDecimal("CODPGTOPED"));
			DynamicVO pagamentoVO = (DynamicVO) persistentPagamento.getValueObject();

			String idRecibo = pagamentoVO.asString("IDCONTRATO");

			TargetHelper helper = new TargetHelper(configVO);

			// The document type sent depends on the payment form: "3" for "TG" and "4" for
			// anything else.
			String tipoPagamento = "TG".equals(afretamentoVO.asString("FORMAPGTOPEDAGIO")) ? "3" : "4";

			StringBuffer xmlBody = new StringBuffer();

			xmlBody.append(
					"<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:tms=\"http://tmsfrete.v2.targetmp.com.br\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">");
			xmlBody.append("   <soapenv:Header/>");
			xmlBody.append("   <soapenv:Body>");
			xmlBody.append("      <tms:EmitirDocumento>");
			xmlBody.append("         <tms:auth>");
			xmlBody.append("            <tms:Usuario>").append(configVO.asString("USUARIOTARGET"))
					.append("</tms:Usuario>");
			xmlBody.append("            <tms:Senha>").append(configVO.asString("SENHATARGET")).append("</tms:Senha>");
			xmlBody.append("            <tms:Token i:nil=\"true\"/>");
			xmlBody.append("         </tms:auth>");
			xmlBody.append("         <tms:emissaoDocumento>");
			xmlBody.append("            <tms:Tipo>").append(tipoPagamento).append("</tms:Tipo>");
			xmlBody.append("            <tms:IdEntidade>").append(idRecibo).append("</tms:IdEntidade>");
			xmlBody.append("         </tms:emissaoDocumento>");
			xmlBody.append("      </tms:EmitirDocumento>");
			xmlBody.append("   </soapenv:Body>");
			xmlBody.append("</soapenv:Envelope>");

			String strRetorno = helper.post(
					"P".equals(configVO.asString("AMBIENTETARGET")) ? TargetHelper.URL_PRODUCAO
							: TargetHelper.URL_HOMOLOGACAO,
					"EmitirDocumento", xmlBody.toString());

			if (strRetorno == null) {
				throw new Exception("Falha ao Emitir Recibo Compra Pedágio. Sem mensagem de retorno da Target.");
			} else {
				Document response = XMLUtils.buildDocumentFromString(strRetorno);
				Element rootResponse = response.getRootElement();

				Element erroTransportadorElem = XMLUtils.SimpleXPath.selectSingleNode(rootResponse,
						"//EmitirDocumentoResponse//EmitirDocumentoResult//Erro");

				// Same error convention as in confirmation: only a non-empty Erro element is a
				// failure.
				if (erroTransportadorElem != null && erroTransportadorElem.getChildren().size() != 0) {
					StringBuffer mensagem = new StringBuffer();

					String codigo = XMLUtils.SimpleXPath.getNodeText(erroTransportadorElem, "//CodigoErro");
					String descricao = XMLUtils.SimpleXPath.getNodeText(erroTransportadorElem, "//MensagemErro");

					mensagem.append(codigo).append("-").append(descricao).append("\n");

					throw new Exception("Falha ao Emitir Recibo Compra Pedágio. Retorno Target: "
							+ mensagem.toString());
				}

				String documento = XMLUtils.SimpleXPath.getNodeText(rootResponse,
						"//EmitirDocumentoResponse//EmitirDocumentoResult//DocumentoBinario");

				// DocumentoBinario arrives Base64 encoded and is decoded into the raw document
				// bytes.
				byte[] pdf = Base64Impl.decode(documento);

				PrintManager printManager = PrintManager.getInstance();

				BigDecimal userId = AuthenticationInfo.getCurrent().getUserID();
				String userName = AuthenticationInfo.getCurrent().getName();

				// The document goes to the "SEM IMPRESSORA" destination as one copy, attributed to
				// the current user.
				PrintInfo printInfo = new PrintInfo(pdf, DocTaste.TEXT, DocType.OUTRO, "SEM IMPRESSORA", null,
						1, userId, userName, BigDecimal.ONE, null);

				printManager.print(printInfo);
			}
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Cancels the Target toll purchase for one charter, identified by company, load order and
	 * charter code. On success it unlinks the toll payment from the charter and stamps the
	 * payment's cancellation time.
	 */
	public void cancelarCompraPedagioTarget () throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			//Pega o contexto do servicço atual.
			ServiceContext ctx = ServiceContext.getCurrent();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			//Pega a tag com os parâmetros
			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			//Pega os parâmetros necessários
			BigDecimal codEmp       = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
			BigDecimal ordemCarga   = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");
			BigDecimal codAft        = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codAft");

			//Recupera os dados do afretamento
			PersistentLocalEntity persistentAfretamento = dwfEntityFacade.findEntityByPrimaryKey("TmsAfretamento", new Object[]{codEmp, ordemCarga, codAft});
			DynamicVO afretamentoVO = (DynamicVO) persistentAfretamento.getValueObject();
			
			//Recupera as configurações do sistema.
			DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);

			//Faz as validações
			if (!"CONFIRMADO".equals(afretamentoVO.asString("STATUS"))) {
				throw new Exception("O afretamento deve estar confirmado.");
			}

			// The toll payment code is needed to find the Target purchase id; without it nothing
			// is sent.
			if (afretamentoVO.asBigDecimal("CODPGTOPED") == null) {
				throw new Exception("Não é possível emitir o recibo pois não possui o nro de recibo de pedágio gerado.");
			}

			//Recupera os dados do pagamento de afretamento.
			PersistentLocalEntity persistentPagamento = dwfEntityFacade.findEntityByPrimaryKey("TmsPagamentoAfretamento", afretamentoVO.asBigDecimal("CODPGTOPED"));
			DynamicVO pagamentoVO = (DynamicVO) persistentPagamento.getValueObject();
			String idRecibo = pagamentoVO.asString("IDCONTRATO");


			TargetHelper helper = new TargetHelper(configVO);

			// ViaFacil is sent as "false" only when the toll payment form is TG; any other value,
			// including null, sends "true".
			String tipoPagamento = "TG".equals(afretamentoVO.asString("FORMAPGTOPEDAGIO")) ? "false" : "true";

			//Monta o corpo do request.
			StringBuffer xmlBody = new StringBuffer();
			xmlBody.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:tms=\"http://tmsfrete.v2.targetmp.com.br\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">");
				xmlBody.append("   <soapenv:Header/>");
				xmlBody.append("   <soapenv:Body>");
					xmlBody.append("      <tms:CancelarCompraValePedagio>");
						xmlBody.append("         <tms:auth>");
							xmlBody.append("            <tms:Usuario>").append(configVO.asString("USUARIOTARGET")).append("</tms:Usuario>");
							xmlBody.append("            <tms:Senha>").append(configVO.asString("SENHATARGET")).append("</tms:Senha>");
							xmlBody.append("            <tms:Token i:nil=\"true\"/>");
						xmlBody.append("         </tms:auth>");
						xmlBody.append("         <tms:cancelaVPRequest>");
							xmlBody.append("            <tms:IdCompraValePedagio>").append(idRecibo).append("</tms:IdCompraValePedagio>");
							xmlBody.append("            <tms:ViaFacil>").append(tipoPagamento).append("</tms:ViaFacil>");
						xmlBody.append("         </tms:cancelaVPRequest>");
					xmlBody.append("      </tms:CancelarCompraValePedagio>");
				xmlBody.append("   </soapenv:Body>");
			xmlBody.append("</soapenv:Envelope>");

			//Faz a requisição, capturando a resposta
			String strRetorno = helper.post( "P".equals(configVO.asString("AMBIENTETARGET"))?TargetHelper.URL_PRODUCAO:TargetHelper.URL_HOMOLOGACAO, "CancelarCompraValePedagio", xmlBody.toString());
			// A null reply is treated as a failure before any local data changes.
			if (strRetorno == null) {
				throw new Exception("Falha ao Cancelar Compra Pedágio. Sem mensagem de retorno da Target.");
			}

			//Trata o retorno da chamada.
			Document response = XMLUtils.buildDocumentFromString(strRetorno);
			Element rootResponse = response.getRootElement();

			//Saca o erro
			Element erroTransportadorElem = XMLUtils.SimpleXPath.selectSingleNode(rootResponse,"//CancelarCompraValePedagioResponse//CancelarCompraValePedagioResult//Erro");
			// An Erro element with no children counts as success, so an empty error block does not
			// stop the cancellation.
			if (erroTransportadorElem != null && erroTransportadorElem.getChildren().size() != 0) {
				StringBuffer mensagem = new StringBuffer();
				// These paths start with "//" and so search the whole document, not just inside
				// the error element.
				String codigo = XMLUtils.SimpleXPath.getNodeText(erroTransportadorElem, "//CodigoErro");
				String descricao = XMLUtils.SimpleXPath.getNodeText(erroTransportadorElem, "//MensagemErro");

				mensagem.append(codigo).append("-").append(descricao).append("\n");

				throw new Exception("Falha ao Cancelar Compra Pedágio. Retorno Target: " + mensagem.toString());
			}

			String mensagem = XMLUtils.SimpleXPath.getNodeText(rootResponse,"//CancelarCompraValePedagioResponse//CancelarCompraValePedagioResult//Mensagem");

			// The local fields are cleared only after the response shows no error, so a failed
			// cancellation leaves the charter still pointing at its toll payment.
			afretamentoVO.setProperty("NRORECIBOPEDAG", null);
			afretamentoVO.setProperty("CODPGTOPED", null);
			persistentAfretamento.setValueObject((EntityVO) afretamentoVO);
			
			// The payment record is kept and marked with its cancellation time rather than
			// removed.
			pagamentoVO.setProperty("DHCANCELA", TimeUtils.getNow());
			persistentPagamento.setValueObject((EntityVO) pagamentoVO);

			XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "mensagem", mensagem);

		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Creates or updates the Target transport operation for a charter through TargetHelper and
	 * reports success in the response body.
	 */
	public void emitirContratoTarget () throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			//Pega o contexto do servicço atual.
			ServiceContext ctx = ServiceContext.getCurrent();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			//Pega a tag com os parâmetros
			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			//Pega os parâmetros necessários
			BigDecimal codEmp       = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
			BigDecimal ordemCarga   = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");
			BigDecimal codAft        = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codAft");

			// Sets the session property named by CentralCertificacaoUtils.IGNORAR_REGRAS for the
			// rest of this session, before the helper writes data.
			JapeSession.putProperty(CentralCertificacaoUtils.IGNORAR_REGRAS, Boolean.TRUE);

			BigDecimal usuarioLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

			//Recupera os dados do afretamento.
			DynamicVO afretamentoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsAfretamento", new Object[]{codEmp, ordemCarga, codAft});

			//Recupera os dados das configurações do sitema
			DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);

			TargetHelper helper = new TargetHelper(configVO);
			helper.cadastrarAtualizarOperacaoTransporte(hnd, afretamentoVO, usuarioLogado);

			XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "mensagem", "Contrato de frete gerado com sucesso.");

		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Cancels the charter's Target freight contract. The reason text names the logged-in user.
	 */
	public void cancelarContratoTarget () throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			//Pega o contexto do servicço atual.
			ServiceContext ctx = ServiceContext.getCurrent();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			//Pega a tag com os parâmetros
			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			//Pega os parâmetros necessários
			BigDecimal codEmp       = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
			BigDecimal ordemCarga   = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");
			BigDecimal codAft        = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codAft");

			// Sets the same IGNORAR_REGRAS session property before the helper's cancellation
			// writes.
			JapeSession.putProperty(CentralCertificacaoUtils.IGNORAR_REGRAS, Boolean.TRUE);

			BigDecimal usuarioLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

			//Recupera os dados do afretamento.
			DynamicVO afretamentoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsAfretamento", new Object[]{codEmp, ordemCarga, codAft});

			//Recupera os dados das configurações do sitema
			DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);
			//Recupera os dados do usuário logado
			DynamicVO usuarioVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", usuarioLogado);

			TargetHelper helper = new TargetHelper(configVO);
			// The user's NOMEUSU is added to the cancellation reason sent with the request.
			helper.cancelarContrato(hnd, afretamentoVO, "Cancelamento solicitado pelo usuário " + usuarioVO.asString("NOMEUSU"), usuarioLogado);

			XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "mensagem", "Contrato de frete cancelado.");

		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Cancels a PagBem trip or contract. It then marks the charter as cancelled, clears the load
	 * order's toll receipt and reverses any freight advances already posted to finance.
	 */
	public void cancelarViagemPagBem () throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		ServiceContext ctx = ServiceContext.getCurrent();
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();

			//Pega a tag com os parâmetros
			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			//Pega os parâmetros necessários
			BigDecimal codEmp       = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
			BigDecimal ordemCarga   = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");
			BigDecimal codAft        = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codAft");
			String motivo = XMLUtils.getAttributeAsString(paramsElem, "motivo");
			String observacao = XMLUtils.getAttributeAsString(paramsElem, "observacao");

			BigDecimal usuarioLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

			PersistentLocalEntity persistenLocal = dwfEntityFacade.findEntityByPrimaryKey("OrdemCarga", new Object[] {codEmp, ordemCarga});
			DynamicVO ordemCargaVO = (DynamicVO) persistenLocal.getValueObject();

			PersistentLocalEntity persistentAfretamento = dwfEntityFacade.findEntityByPrimaryKey("TmsAfretamento", new Object[] {codEmp, ordemCarga, codAft});
			final DynamicVO afretamentoVO = (DynamicVO) persistentAfretamento.getValueObject();

			if (!"CONFIRMADO".equals(afretamentoVO.asString("STATUS"))) {
				throw new Exception("O afretamento deve estar confirmado.");
			}

			if (afretamentoVO.asBigDecimal("CODPGTO") == null) {
				throw new Exception("Não foi localizado o nro da viagem/contrato do Pagbem para realizar o cancelamento.");
			}

			// VC and CC mean already cancelled, and VF and CF mean already completed; in all four
			// cases the call ends before PagBem is contacted.
			if ("VC".equals(afretamentoVO.asString("STATUSPGTO")) || "CC".equals(afretamentoVO.asString("STATUSPGTO"))) {
				throw new Exception("Viagem/contrato já está cancelado, não será possível cancelar novamente.");
			}

			if ("VF".equals(afretamentoVO.asString("STATUSPGTO")) || "CF".equals(afretamentoVO.asString("STATUSPGTO"))) {
				throw new Exception("Viagem/contrato já está efetivado, não será possível cancelar.");
			}

			final DynamicVO pagamentoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsPagamentoAfretamento", afretamentoVO.asBigDecimal("CODPGTO"));
			// Only payments of type CPB or PPB may be cancelled here.
			if (!"CPB".equals(pagamentoVO.asString("TIPO")) && !"PPB".equals(pagamentoVO.asString("TIPO"))) {
				throw new Exception("Apenas contratos da Pagbem podem ser cancelados por esta opção.");
			}

			DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);

			String idViagem = pagamentoVO.asString("IDCONTRATO");
			PagBemHelper helper = new PagBemHelper(configVO, dwfEntityFacade);
			Map<String, Object> result = helper.cancelarViagem(idViagem, motivo, observacao);
			// Only a non-null result from the PagBem cancellation leads to any local change; on
			// null nothing is written and no reversal is made, so the call returns without error.
			if (result != null) {
				final PersistentLocalEntity persistentAfr = persistentAfretamento;
				final PersistentLocalEntity OrdemCarga = persistenLocal;
				final DynamicVO ordemCargaDVO = ordemCargaVO;
				// The status and receipt fields are written together in one transaction. The
				// financial reversal below runs after it, outside that block.
				hnd.execWithTX(new JapeSession.TXBlock() {
					@Override
					public void doWithTx() throws Exception {
						// NUCIOT is cleared only for CPB contracts and is left as is for PPB.
						if ("CPB".equals(pagamentoVO.asString("TIPO"))) {
							afretamentoVO.setProperty("NUCIOT", null);
						}
						afretamentoVO.setProperty("STATUSPGTO", "CC"); //status = cancelado
						persistentAfr.setValueObject((EntityVO) afretamentoVO);
						
						// The order's toll receipt and its partner are cleared together, and only
						// when a receipt number is present, so an order without one is not
						// rewritten.
						if (StringUtils.isNotEmpty(ordemCargaDVO.asString("NRORECIBOPEDAG"))) {
							ordemCargaDVO.setProperty("CODPARCPEDAG", null);
							ordemCargaDVO.setProperty("NRORECIBOPEDAG", null);
							OrdemCarga.setValueObject((EntityVO) ordemCargaDVO);
						}
					}
				});

				// The cost type filter depends on the payment type: "8" for PPB, otherwise the
				// freight advance constant. Changing how TIPO is read changes which items are
				// reversed.
				Collection<DynamicVO> itensAfretamentoAdiantamento = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsItensAfretamento", "this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.CODAFT = ? AND this.CODTIPCOB = ?", new Object[] {afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA"), afretamentoVO.asBigDecimal("CODAFT"), "PPB".equals(pagamentoVO.asString("TIPO"))?"8":IPamcardConstantes.ADIANTAMENTO_FRETE}));
				for (DynamicVO itemAftVO : itensAfretamentoAdiantamento) {
					// Only items with a positive NUFIN have a financial entry to reverse; the rest
					// are skipped.
					if (itemAftVO.asInt("NUFIN") > 0) { //significa que tem adiantamento de frete lançado no financeiro
						DynamicVO finVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", itemAftVO.asBigDecimal("NUFIN"));
						PagBemHelper.estornar(hnd, dwfEntityFacade, jdbc, finVO, usuarioLogado);
					}
				}
			}


		} finally {
			// The JDBC wrapper is closed before the session that provided it.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

// Emission of a freight contract with PagBem for a carrier shipment: validates the
// shipment, checks the related financial entries, opens the contract, executes the trip
// loading, and posts the follow-up settlements and failure notifications.

    public void emiteContratoPagBem() throws Exception {
        ServiceContext ctx = ServiceContext.getCurrent();
        
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
           
            final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
          
            Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            final BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
            final BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");
            final BigDecimal codAft = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codAft");
            final BigDecimal usuarioLogado = ((AuthenticationInfo)(ctx.getAutentication())).getUserID();


            // Validation rules are bypassed for the rest of this session, so the later reads and
            // writes run without them.
            JapeSession.putProperty(CentralCertificacaoUtils.IGNORAR_REGRAS, Boolean.TRUE);
            // The charter key is company, load order and charter code, all taken from the request
            // attributes.
            PersistentLocalEntity persistentAfretamento = dwfEntityFacade.findEntityByPrimaryKey ("TmsAfretamento", new Object[]{codEmp, ordemCarga, codAft});
            final DynamicVO afretamentoVO = (DynamicVO) persistentAfretamento.getValueObject();

            
            // Only a confirmed charter may be sent.
            if (!"CONFIRMADO".equals(afretamentoVO.asString("STATUS"))) {
                throw new Exception("O afretamento deve estar confirmado.");
            }

            // A positive CODPGTO means a payment is already linked, so a second contract is
            // refused.
            if (afretamentoVO.asInt("CODPGTO") > 0) {
                throw new Exception("Não é possível emitir contrato, pois este afretamento já possui contrato emitido.");
            }

            PersistentLocalEntity persistenLocal = dwfEntityFacade.findEntityByPrimaryKey ("OrdemCarga", new Object[]{codEmp, ordemCarga});
            final DynamicVO ordemCargaVO = (DynamicVO) persistenLocal.getValueObject();
            
            DynamicVO veiculoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", ordemCargaVO.asBigDecimal("CODVEICULO"));
            DynamicVO proprietarioAnttVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", veiculoVO.asBigDecimal("CODPARCPROPANTT"));
            DynamicVO motoristaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", ordemCargaVO.asBigDecimal("CODPARCMOTORISTA"));

            // A zero or missing route is rejected here, before the toll checks look up the route.
            if (ordemCargaVO.asInt("CODROTA") == 0) {
                throw new Exception("Rota deve ser informada na Viagem.");
            }

            DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);
            // When the per-company flag is set, a company configuration replaces the global one,
            // and the first match is used. A company without any configuration is an error.
            if ("S".equals(configVO.asString("USACONFEMPPAGBEM"))) {
                Collection<DynamicVO> configsEmpresa = dwfEntityFacade.findByDynamicFinderAsVO(
                        new FinderWrapper("TmsConfigEmpresas", "this.CHAVE = 1 AND this.CODEMP = ?", new Object[]{codEmp}));
                if (configsEmpresa.size() == 0) {
                    throw new Exception(String.format("Não foi configurada a empresa %s para usar a Pagbem. Realize o cadastro na tela de TMS->Configurações->Configurações Empresas.", codEmp));
                } else {
                    configVO = (DynamicVO)configsEmpresa.iterator().next();
                }
            }

            // The advance items are kept for the settlement loop that runs after the contract.
            Collection<DynamicVO> itensAfretamentoAdiantamento = dwfEntityFacade.findByDynamicFinderAsVO(
                    new FinderWrapper("TmsItensAfretamento",
                    "this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.CODAFT = ? AND this.CODTIPCOB = ?",
                    new Object[]{afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA"), afretamentoVO.asBigDecimal("CODAFT"),
                            IPamcardConstantes.ADIANTAMENTO_FRETE}));

            boolean possuiFinanceiroAdiantamento = false;
            // The advance counts as financed if at least one item carries a financial number.
            if (itensAfretamentoAdiantamento.size() > 0) {
                for (DynamicVO itemAftVO : itensAfretamentoAdiantamento) {
                    if (itemAftVO.asBigDecimal("NUFIN") != null) {
                        possuiFinanceiroAdiantamento = true;
                        break;
                    }
                }
            }

            // A missing advance entry blocks the emission only when the configuration demands it
            // and the charter has a positive advance value.
            if ("S".equals(configVO.asString("EXIGEFINAFREPB")) && !possuiFinanceiroAdiantamento && afretamentoVO.asDouble("VLRADIANT") > 0) {
                throw new Exception("Não será possível realizar o pagamento pelo Pagbem, pois não foi localizado o financeiro de adiantamento. Para fazer o pagamento pelo Pagbem o Veículo deve ser de Terceiros.");
            }
            
            Collection<DynamicVO> itensAfretamentoSaldo = dwfEntityFacade.findByDynamicFinderAsVO(
                    new FinderWrapper("TmsItensAfretamento",
                    "this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.CODAFT = ? AND this.CODTIPCOB = ?",
                    new Object[]{afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA"), afretamentoVO.asBigDecimal("CODAFT"),
                            IPamcardConstantes.SALDO_FRETE}));

            boolean possuiFinanceiroSaldo = false;
            if (itensAfretamentoSaldo.size() > 0) {
                for (DynamicVO itemAftVO : itensAfretamentoSaldo) {
                    if (itemAftVO.asBigDecimal("NUFIN") != null) {
                        possuiFinanceiroSaldo = true;
                        break;
                    }
                }
            }

            // The same rule applies to the freight balance and VLRSALDOFRETE.
            if ("S".equals(configVO.asString("EXIGEFINAFREPB")) && !possuiFinanceiroSaldo && afretamentoVO.asDouble("VLRSALDOFRETE") > 0) {
                throw new Exception("Não será possível realizar o pagamento pelo Pagbem, pois não foi localizado o financeiro de saldo. Para fazer o pagamento pelo Pagbem o Veículo deve ser de Terceiros.");
            }

            /* TRANSAÇÃO */
            final Map<String, Object> pagamentoFinal = new HashMap<String, Object>();
            // The payment record is created and committed in its own transaction before PagBem is
            // called, so its generated CODIGO exists for the later update. If any later step
            // fails, this record stays without a contract.
            hnd.execWithTX(new JapeSession.TXBlock() {
                public void doWithTx() throws Exception {
                    DynamicVO pagamentoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("TmsPagamentoAfretamento");
                    pagamentoVO.setProperty("TIPO", "CPB");
                    pagamentoVO.setProperty("DHINCLUSAO", TimeUtils.getNow());
                    pagamentoVO.setProperty("CODEMP", afretamentoVO.asBigDecimal("CODEMP"));
                    pagamentoVO.setProperty("ORDEMCARGA", afretamentoVO.asBigDecimal("ORDEMCARGA"));
                    pagamentoVO.setProperty("CODAFT", afretamentoVO.asBigDecimal("CODAFT"));
                    PersistentLocalEntity persistentPamcard = dwfEntityFacade.createEntity("TmsPagamentoAfretamento", (EntityVO) pagamentoVO);
                    pagamentoVO = (DynamicVO) persistentPamcard.getValueObject();

                    // A local variable cannot be reassigned inside the anonymous TXBlock, so the
                    // created value object is passed out through this map.
                    pagamentoFinal.put("pagamentoFinalVO", pagamentoVO);
                }
            });

            DynamicVO pagamentoFinalVO = (DynamicVO)pagamentoFinal.get("pagamentoFinalVO");

            // The helper uses whichever configuration was chosen above, global or per company.
            PagBemHelper helper = new PagBemHelper(configVO, dwfEntityFacade);

			if (afretamentoVO.asDouble("VLRPEDAGIO") > 0) {
				BigDecimal numEixosTotal = veiculoVO.asBigDecimalOrZero("NUMEIXOS"); 

				// Only axle counts from 2 to 9 inclusive pass. A missing value reads as zero and
				// is rejected.
				if (numEixosTotal.intValue() < 2 || numEixosTotal.intValue() > 9) {
					throw new Exception("Para Viagems o Nro de Eixos deve ser maior que 2 e menor que 9");
				}

				DynamicVO rotaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Rota", new Object[] { ordemCargaVO.asBigDecimalOrZero("CODROTA") });
				BigDecimal codRotaPagBem = rotaVO.asBigDecimalOrZero("CODROTAPAGBEM"); 

				// A route with no PagBem code reads as zero and stops the emission before any
				// remote call.
				if (codRotaPagBem.intValue() == 0) {
				    throw new Exception(String.format("Cód. Rota PagBem não informado para Rota %s", ordemCargaVO.asBigDecimalOrZero("CODROTA").toString()));
				}
				
				// consulta de tag
				if ("T".equals(afretamentoVO.asString("FORMAPGTOPEDAGIO"))) {

					// The plate is upper-cased before the query. When the query returns an empty
					// result, the tag check is skipped entirely.
					JsonObject rootObj = helper.consultarTagSemPararVeiculo(veiculoVO.asString("PLACA").toUpperCase());	
					if(!JsonUtils.isEmpty(rootObj)){

						JsonObject resultadoObj = rootObj.getAsJsonObject("resultado");
						JsonArray tagsObj = resultadoObj.getAsJsonArray("TAGs");
	
						// Every returned tag must be fit for toll. The first one that is not
						// aborts the emission, and PagBem's message is appended to the error.
						for(int i = 0; i < tagsObj.size(); i++){ 
	
							JsonElement tagElem = tagsObj.get(i);
							JsonObject tagObj = tagElem.getAsJsonObject();
	
							boolean isAptoPedagio = JsonUtils.getBoolean(tagObj, "isAptoPedagio");
							if(!isAptoPedagio){
								throw new Exception(String.format("Veículo %s não possui tag habilitada para vale pedágio. Mensagem retornada pela PagBem: ", veiculoVO.asString("PLACA")) + StringUtils.getNullAsEmpty(JsonUtils.getString(tagObj, "mensagem")));
							}	
						}

					}

				}



			}

	        Map<String, Object> result = helper.executarCarregamentoViagem(ordemCargaVO, afretamentoVO, proprietarioAnttVO, veiculoVO, motoristaVO);

	        // When there is no result, nothing is updated locally, and the payment record created
	        // above remains.
	        if (result != null) {
	            // The trip id is printed with no decimals, so a value such as 12345.0 becomes
	            // "12345". "%.0f" needs a floating-point or BigDecimal value here; any other type
	            // makes the format throw.
	            String idViagemPagBem = String.valueOf(String.format("%.0f", result.get("idViagem")));
	            String ciot = String.valueOf(result.get("CIOT"));
	            try {
	            	final DynamicVO configFinalVO = configVO;
	                // This block runs only after PagBem has accepted the trip. If it fails, the
	                // contract already exists remotely, so the rethrown message carries the CIOT
	                // and contract number for manual recording.
	                hnd.execWithTX(new JapeSession.TXBlock() {
	                    public void doWithTx() throws Exception {
	                        // The toll receipt and toll partner are filled in only when there is a
	                        // toll value and no receipt is recorded yet. An existing receipt
	                        // number is never overwritten.
	                        if (afretamentoVO.asDouble("VLRPEDAGIO") > 0 && ordemCargaVO.asString("NRORECIBOPEDAG") == null) {
	                            ordemCargaVO.setProperty("NRORECIBOPEDAG", idViagemPagBem);
	                            ordemCargaVO.setProperty("CODPARCPEDAG", configFinalVO.asBigDecimal("CODPARCPB"));
	                            persistenLocal.setValueObject ((EntityVO) ordemCargaVO);
	                        }
	
	                        afretamentoVO.setProperty("NUCIOT", ciot);
	                        // Linking CODPGTO here is what makes the "already has a contract"
	                        // check fail on any later call for this charter.
	                        afretamentoVO.setProperty("CODPGTO", pagamentoFinalVO.asBigDecimal("CODIGO"));
	                        afretamentoVO.setProperty("STATUSPGTO", "CE");
	
	                        persistentAfretamento.setValueObject((EntityVO) afretamentoVO);
	
	                        // The payment is reloaded by its key inside this transaction rather
	                        // than reusing the earlier instance, and then receives the same CIOT
	                        // and trip id as the charter.
	                        PersistentLocalEntity persistentPagamento = dwfEntityFacade.findEntityByPrimaryKey("TmsPagamentoAfretamento",
	                                pagamentoFinalVO.asBigDecimal("CODIGO"));
	                        final DynamicVO pagamentoVO = (DynamicVO) persistentPagamento.getValueObject();
	
	                        pagamentoVO.setProperty("NUCIOT", ciot);
	                        pagamentoVO.setProperty("IDCONTRATO", idViagemPagBem);
	
	                        persistentPagamento.setValueObject((EntityVO) pagamentoVO);
	                    }
	                });
	            } catch (Exception e) {
	                // The original cause is only printed. The caller receives the identifiers
	                // instead.
	                e.printStackTrace();
	                throw new Exception(String.format(
	                        "Falha ao alterar o afretamento. Número do CIOT para anotação: %s, Nro do contrato: %s",
	                        ciot, idViagemPagBem));
	            }

	            // A settlement runs only for items with a financial number and only when the
	            // configuration enables it. The first failure queues the notice and throws, which
	            // stops the loop. Entries settled before it stay settled.
	            for (DynamicVO itemAftVO : itensAfretamentoAdiantamento) {
	                if (itemAftVO.asBigDecimal("NUFIN") != null && "S".equals(configVO.asString("BAIXARFINADIANTPB"))) {
	                    try {
	                        helper.baixarAdiantamento(hnd, itemAftVO.asBigDecimal("NUFIN"), usuarioLogado, configVO);
	
	                    } catch (Exception e) {
	                        e.printStackTrace();
	                        final String mensagem = String.format("Foi efetivada a contrato da Empresa %s e Ordem de carga %s na Pagbem, porém não foi possível realizar a baixa no sistema.\nA baixa precisará ser feita manualmente, número único financeiro %s.\nMensagem ao baixar: %s", 
	                        		afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA"), itemAftVO.asBigDecimal("NUFIN"), e.getMessage());

	                        // The notice goes into its own transaction so it is committed before
	                        // the exception below leaves the method.
	                        hnd.execWithTX(new JapeSession.TXBlock() {
	                            public void doWithTx() throws Exception {
                                    Collection<PersistentLocalEntity> persistentUsuarios = dwfEntityFacade.findByDynamicFinder(
                                            new FinderWrapper("Usuario", "this.PODEALTERARPEF = 'S'"));

									ArrayList<String> emails = new ArrayList<>();
									BigDecimal codFila = null;
                                    
                                    for (PersistentLocalEntity persistent : persistentUsuarios) {
                                        DynamicVO usuarioVO = (DynamicVO) persistent.getValueObject();
                                        String email = usuarioVO.asString("EMAIL");
                                        if (StringUtils.getEmptyAsNull(email) != null) {
                                            emails.add(email);
                                        }
                                    }
									
									// The first address found becomes the main queue row and
									// supplies CODFILA. Every later address is attached to that
									// row as an extra recipient. With no addresses, nothing is
									// queued.
									for (int i = 0; i < emails.size(); i++) {
										String email = emails.get(i);
										if (i == 0) {
											DynamicVO emailFilaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("MSDFilaMensagem");
			                                emailFilaVO.setProperty("ASSUNTO", "Falha ao baixar financeiro de afretamento");
			                                // Encoding and decoding in ISO-8859-1 replaces any
			                                // character outside that charset with '?' before the
			                                // text is stored.
			                                emailFilaVO.setProperty("MENSAGEM", new String(mensagem.getBytes("ISO-8859-1"), "ISO-8859-1").toCharArray());
			                                emailFilaVO.setProperty("EMAIL", email.trim());
			                                emailFilaVO.setProperty("CODUSUREMET", usuarioLogado);
			                                emailFilaVO.setProperty("TIPOENVIO", "E");
			                                emailFilaVO.setProperty("CODCON", BigDecimal.ZERO);
			                                // The queue gives up after three send attempts.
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

	                        // The thrown message is the same text that was queued for the users.
	                        throw new Exception(mensagem);
	                    }
	                }
	            }

	            // The toll items are read only now, after the contract exists, and are settled
	            // with the same routine as the advance items.
	            Collection<DynamicVO> itensAfretamentoPedagio = dwfEntityFacade.findByDynamicFinderAsVO(
	                    new FinderWrapper("TmsItensAfretamento",
	                    "this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.CODAFT = ? AND this.CODTIPCOB = ?",
	                    new Object[]{afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA"), afretamentoVO.asBigDecimal("CODAFT"),
	                    		"8"}));

				    // This follows the same rules as the advance loop, but is enabled by its own
				    // configuration flag.
				    for (DynamicVO itemAftVO : itensAfretamentoPedagio) {
				        if (itemAftVO.asBigDecimal("NUFIN") != null && "S".equals(configVO.asString("BAIXARFINPEDAGPB"))) {
				            try {
				                helper.baixarAdiantamento(hnd, itemAftVO.asBigDecimal("NUFIN"), usuarioLogado, configVO);

				            } catch (Exception e) {
				                e.printStackTrace();
				                final String mensagem = String.format("Foi efetivada o pagamento do pedágio da Empresa %s e Ordem de carga %s na Pagbem, porém não foi possível realizar a baixa no sistema.\nA baixa precisará ser feita manualmente, número único financeiro %s.\nMensagem ao baixar: %s", 
				                		afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA"), itemAftVO.asBigDecimal("NUFIN"), e.getMessage());

				                hnd.execWithTX(new JapeSession.TXBlock() {
				                    public void doWithTx() throws Exception {
                                        Collection<PersistentLocalEntity> persistentUsuarios = dwfEntityFacade.findByDynamicFinder(
                                                new FinderWrapper("Usuario", "this.PODEALTERARPEF = 'S'"));

										ArrayList<String> emails = new ArrayList<>();
										BigDecimal codFila = null;
                                        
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
				                                emailFilaVO.setProperty("ASSUNTO", "Falha ao baixar financeiro de pedágio");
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

				                throw new Exception(mensagem);
				            }
				        }
				    }
	        }
		} finally {
            // The session is closed on every path, including validation errors.
            JapeSession.close(hnd);
        }
    }

/**
 * Integration service; among its operations are the toll-payment (pedagio)
 * ones that buy a toll voucher through PagBem and cancel one previously bought.
 */

	/**
	 * Buys a PagBem toll voucher for a confirmed charter with no voucher yet, links it to the
	 * charter and load order, then settles the advance financial entries of charge type 8 when
	 * configured.
	 */
	public void emitePedagioAvulsoPagBem() throws Exception {
		ServiceContext ctx = ServiceContext.getCurrent();
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
			BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");
			BigDecimal codAft = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codAft");
			BigDecimal usuarioLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

			// Business rules are switched off for this session so the updates below are not
			// blocked by them.
			JapeSession.putProperty(CentralCertificacaoUtils.IGNORAR_REGRAS, Boolean.TRUE);

			PersistentLocalEntity persistentAfretamento = dwfEntityFacade.findEntityByPrimaryKey("TmsAfretamento",
					new Object[] { codEmp, ordemCarga, codAft });
			DynamicVO afretamentoVO = (DynamicVO) persistentAfretamento.getValueObject();

			// Only confirmed charters may buy a toll voucher, and a set CODPGTOPED means one has
			// already been bought.
			if (!"CONFIRMADO".equals(afretamentoVO.asString("STATUS"))) {
				throw new Exception("O afretamento deve estar confirmado.");
			}
			if (afretamentoVO.asBigDecimal("CODPGTOPED") != null) {
				throw new Exception("Não é possível comprar pedágio, pois este afretamento já possui emissão de vale pedágio.");
			}
			PersistentLocalEntity persistenLocal = dwfEntityFacade.findEntityByPrimaryKey("OrdemCarga",
					new Object[] { codEmp, ordemCarga });
			DynamicVO ordemCargaVO = (DynamicVO) persistenLocal.getValueObject();
			DynamicVO veiculoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo",
					ordemCargaVO.asBigDecimal("CODVEICULO"));
			DynamicVO proprietarioAnttVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro",
					veiculoVO.asBigDecimal("CODPARCPROPANTT"));
			DynamicVO motoristaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro",
					ordemCargaVO.asBigDecimal("CODPARCMOTORISTA"));
			// asInt yields 0 when the route is empty, so a missing route is rejected here before
			// it is looked up.
			if (ordemCargaVO.asInt("CODROTA") == 0) {
				throw new Exception("Rota deve ser informada na Viagem.");
			}
			DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao",
					BigDecimal.ONE);
			// With per-company PagBem settings enabled, the first TmsConfigEmpresas row for the
			// company replaces the global configuration for all later steps, including the partner
			// and settlement flag.
			if ("S".equals(configVO.asString("USACONFEMPPAGBEM"))) {
				Collection<DynamicVO> configsEmpresa = dwfEntityFacade
						.findByDynamicFinderAsVO(new FinderWrapper("TmsConfigEmpresas",
								"this.CHAVE = 1 AND this.CODEMP = ?", new Object[] { codEmp }));
				if (configsEmpresa.size() == 0) {
					throw new Exception(String.format(
							"Não foi configurada a empresa %s para usar a Pagbem. Realize o cadastro na tela de TMS->Configurações->Configurações Empresas.",
							codEmp));
				} else {
					configVO = configsEmpresa.iterator().next();
				}
			}

			PagBemHelper helper = new PagBemHelper(configVO, dwfEntityFacade);
			if (afretamentoVO.asDouble("VLRPEDAGIO") == 0) {
				throw new Exception("Vlr do Pedágio deve ser maior do que zero.");
			}
			BigDecimal numEixosTotal = veiculoVO.asBigDecimalOrZero("NUMEIXOS");
			// Axle count must lie in 2 to 9 inclusive; a missing value counts as 0 and is
			// rejected.
			if (numEixosTotal.intValue() < 2 || numEixosTotal.intValue() > 9) {
				throw new Exception("Para Viagems o Nro de Eixos deve ser maior que 2 e menor que 9");
			}

			DynamicVO rotaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Rota",
					new Object[] { ordemCargaVO.asBigDecimalOrZero("CODROTA") });
			BigDecimal codRotaPagBem = rotaVO.asBigDecimalOrZero("CODROTAPAGBEM");
			if (codRotaPagBem.intValue() == 0) {
				throw new Exception(String.format("Cód. Rota PagBem não informado para Rota %s",
						ordemCargaVO.asBigDecimalOrZero("CODROTA").toString()));
			}
			// Validação de TAG do PagBem
			if ("T".equals(afretamentoVO.asString("FORMAPGTOPEDAGIO"))) {
				JsonObject rootObj = helper.consultarTagSemPararVeiculo(veiculoVO.asString("PLACA").toUpperCase());
				if (!JsonUtils.isEmpty(rootObj)) {
					JsonObject resultadoObj = rootObj.getAsJsonObject("resultado");
					JsonArray tagsObj = resultadoObj.getAsJsonArray("TAGs");
					for (int i = 0; i < tagsObj.size(); i++) {
						JsonElement tagElem = tagsObj.get(i);
						JsonObject tagObj = tagElem.getAsJsonObject();
						boolean isAptoPedagio = JsonUtils.getBoolean(tagObj, "isAptoPedagio");
						if (!isAptoPedagio) {
							throw new Exception(String.format(
									"Veículo %s não possui tag habilitada para vale pedágio. Mensagem retornada pela PagBem: %s",
									veiculoVO.asString("PLACA"), StringUtils.getNullAsEmpty(JsonUtils.getString(tagObj, "mensagem"))));
						}
					}
				}
			}
			final Map<String, Object> pagamentoFinal = new HashMap<String, Object>();
			// The payment row is created and committed in its own transaction before calling
			// PagBem, so its generated CODIGO exists even if the remote call or later steps fail.
			hnd.execWithTX(new JapeSession.TXBlock() {

				@Override
				public void doWithTx() throws Exception {
					DynamicVO pagamentoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("TmsPagamentoAfretamento");
					pagamentoVO.setProperty("TIPO", "PPB");
					pagamentoVO.setProperty("DHINCLUSAO", TimeUtils.getNow());
					pagamentoVO.setProperty("CODEMP", afretamentoVO.asBigDecimal("CODEMP"));
					pagamentoVO.setProperty("ORDEMCARGA", afretamentoVO.asBigDecimal("ORDEMCARGA"));
					pagamentoVO.setProperty("CODAFT", afretamentoVO.asBigDecimal("CODAFT"));

					PersistentLocalEntity persistentPamcard = dwfEntityFacade
							.createEntity("TmsPagamentoAfretamento", (EntityVO) pagamentoVO);
					pagamentoVO = (DynamicVO) persistentPamcard.getValueObject();
					pagamentoFinal.put("pagamentoFinalVO", pagamentoVO);
				}
			});
			final DynamicVO pagamentoFinalVO = (DynamicVO) pagamentoFinal.get("pagamentoFinalVO");
			helper.addComplCadastroMotorista(motoristaVO);
			Map<String, Object> result = helper.executarViagemPedagio(ordemCargaVO, afretamentoVO, proprietarioAnttVO,
					veiculoVO, motoristaVO);
			// A null result means no trip was created, so nothing is linked and the committed
			// payment row stays without IDCONTRATO.
			if (result == null)
				return;
			// The trip id comes back as a number and is formatted with no decimals, e.g. 12345.0
			// becomes "12345", and stored as text in NRORECIBOPEDAG and IDCONTRATO.
			final String idViagemPagBem = String.valueOf(String.format("%.0f", result.get("idViagem")));
			try {
				final DynamicVO configFinalVO = configVO;
				// This second transaction runs only after PagBem has accepted the trip, so a
				// failure here leaves a paid voucher with no local link; the message carries the
				// contract number so it can be reconciled by hand.
				hnd.execWithTX(new JapeSession.TXBlock() {
					@Override
					public void doWithTx() throws Exception {
						// An existing receipt number on the load order is kept; only an empty one
						// is filled with the PagBem trip id and partner.
						if (afretamentoVO.asDouble("VLRPEDAGIO") > 0 && ordemCargaVO.asString("NRORECIBOPEDAG") == null) {
							ordemCargaVO.setProperty("NRORECIBOPEDAG", idViagemPagBem);
							ordemCargaVO.setProperty("CODPARCPEDAG", configFinalVO.asBigDecimal("CODPARCPB"));
							persistenLocal.setValueObject((EntityVO) ordemCargaVO);
						}
						afretamentoVO.setProperty("CODPGTOPED", pagamentoFinalVO.asBigDecimal("CODIGO"));
						persistentAfretamento.setValueObject((EntityVO) afretamentoVO);
						PersistentLocalEntity persistentPagamento = dwfEntityFacade
								.findEntityByPrimaryKey("TmsPagamentoAfretamento", pagamentoFinalVO.asBigDecimal("CODIGO"));
						DynamicVO pagamentoVO = (DynamicVO) persistentPagamento.getValueObject();
						pagamentoVO.setProperty("IDCONTRATO", idViagemPagBem);
						persistentPagamento.setValueObject((EntityVO) pagamentoVO);
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				throw new Exception(String.format("Falha ao alterar o afretamento. Número do contrato: %s",
						idViagemPagBem));
			}
			Collection<DynamicVO> itensAfretamentoAdiantamento = dwfEntityFacade
					.findByDynamicFinderAsVO(new FinderWrapper("TmsItensAfretamento",
							"this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.CODAFT = ? AND this.CODTIPCOB = ?",
							new Object[] { afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA"),
									afretamentoVO.asBigDecimal("CODAFT"), "8" }));
			for (DynamicVO itemAftVO : itensAfretamentoAdiantamento) {
				// Only advances with a financial record are settled, and only when
				// BAIXARFINPEDAGPB is "S" in the configuration in use.
				if (itemAftVO.asBigDecimal("NUFIN") != null && "S".equals(configVO.asString("BAIXARFINPEDAGPB"))) {
					try {
						helper.baixarAdiantamento(hnd, itemAftVO.asBigDecimal("NUFIN"), usuarioLogado, configVO);
					} catch (Exception e) {
						e.printStackTrace();
						String mensagem = String.format(
								"Foi efetivada o pagamento do pedágio da Empresa %s e Ordem de carga %s na Pagbem, porém não foi possível realizar a baixa no sistema.\nA baixa precisará ser feita manualmente, número único financeiro %s.\nMensagem ao baixar: %s",
								afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA"),
								itemAftVO.asBigDecimal("NUFIN"), e.getMessage());
						// The notification is queued in its own transaction so it is persisted
						// even though the exception below aborts the service.
						hnd.execWithTX(new JapeSession.TXBlock() {

							@Override
							public void doWithTx() throws Exception {
								Collection<PersistentLocalEntity> persistentUsuarios = dwfEntityFacade
										.findByDynamicFinder(new FinderWrapper("Usuario", "this.PODEALTERARPEF = 'S'"));
								// If no user with PODEALTERARPEF = 'S' has an e-mail, nothing is
								// queued and only the exception reports the failure.
								ArrayList<String> emails = new ArrayList<String>();
								BigDecimal codFila = null;
								for (PersistentLocalEntity persistent : persistentUsuarios) {
									DynamicVO usuarioVO = (DynamicVO) persistent.getValueObject();
									String email = usuarioVO.asString("EMAIL");
									if (StringUtils.getEmptyAsNull(email) != null) {
										emails.add(email);
									}
								}
								// The first address becomes the queue message itself and its
								// CODFILA is reused; every later address is added as an extra
								// recipient of that same message.
								for (int i = 0; i < emails.size(); i++) {
									String email = emails.get(i);
									if (i == 0) {
										DynamicVO emailFilaVO = (DynamicVO) dwfEntityFacade
												.getDefaultValueObjectInstance("MSDFilaMensagem");
										emailFilaVO.setProperty("ASSUNTO", "Falha ao baixar financeiro de pedágio");

										// Encoding to ISO-8859-1 and back replaces characters
										// outside that charset with "?" before the text is stored.
										emailFilaVO.setProperty("MENSAGEM",
												new String(mensagem.getBytes("ISO-8859-1"), "ISO-8859-1")
														.toCharArray());

										emailFilaVO.setProperty("EMAIL", email.trim());
										emailFilaVO.setProperty("CODUSUREMET", usuarioLogado);
										emailFilaVO.setProperty("TIPOENVIO", "E");
										emailFilaVO.setProperty("CODCON", BigDecimal.ZERO);
										// Up to 3 delivery attempts are allowed for the queued
										// message.
										emailFilaVO.setProperty("MAXTENTENVIO", BigDecimal.valueOf(3));
										emailFilaVO.setProperty("STATUS", "Pendente");
										PersistentLocalEntity emailEntity = dwfEntityFacade
												.createEntity("MSDFilaMensagem", (EntityVO) emailFilaVO);
										emailFilaVO = (DynamicVO) emailEntity.getValueObject();
										codFila = emailFilaVO.asBigDecimal("CODFILA");
									} else {
										DynamicVO emailCCVO = (DynamicVO) dwfEntityFacade
												.getDefaultValueObjectInstance("MSDDestFilaMensagem");
										emailCCVO.setProperty("CODFILA", codFila);
										emailCCVO.setProperty("EMAIL", email.trim());
										dwfEntityFacade.createEntity("MSDDestFilaMensagem", (EntityVO) emailCCVO);
									}
								}
							}
						});
						// Rethrowing after queuing the e-mail stops the loop, so advance items
						// after the failed one are not settled in this call even though the
						// voucher is already bought.
						throw new Exception(mensagem);
					}
				}
			}
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Cancels a PagBem voucher bought by the method above, marks the payment as cancelled, unlinks
	 * it from the charter and load order, and reverses the advance financial entries.
	 */
	public void cancelarPedagioAvulso() throws Exception {
		ServiceContext ctx = ServiceContext.getCurrent();
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
			BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");
			BigDecimal codAft = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codAft");
			String motivo = XMLUtils.getAttributeAsString(paramsElem, "motivo");
			String observacao = XMLUtils.getAttributeAsString(paramsElem, "observacao");
			BigDecimal usuarioLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

			PersistentLocalEntity persistenLocal = dwfEntityFacade.findEntityByPrimaryKey("OrdemCarga",
					new Object[] { codEmp, ordemCarga });
			final DynamicVO ordemCargaVO = (DynamicVO) persistenLocal.getValueObject();
			PersistentLocalEntity persistentAfretamento = dwfEntityFacade.findEntityByPrimaryKey("TmsAfretamento",
					new Object[] { codEmp, ordemCarga, codAft });
			final DynamicVO afretamentoVO = (DynamicVO) persistentAfretamento.getValueObject();
			if (!"CONFIRMADO".equals(afretamentoVO.asString("STATUS"))) {
				throw new Exception("O afretamento deve estar confirmado.");
			}
			// Cancellation needs a linked payment of type PPB that is not already cancelled.
			if (afretamentoVO.asBigDecimal("CODPGTOPED") == null) {
				throw new Exception(
						"Não foi localizado o nro da contrato pedágio do Pagbem para realizar o cancelamento.");
			}
			DynamicVO pagamentoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsPagamentoAfretamento",
					afretamentoVO.asBigDecimal("CODPGTOPED"));
			if (!"PPB".equals(pagamentoVO.asString("TIPO"))) {
				throw new Exception("Apenas pedágios pagos pela Pagbem podem ser cancelados por esta opção.");
			}
			if (pagamentoVO.asTimestamp("DHCANCELA") != null) {
				throw new Exception("Contrato pedágio já está cancelado, não será possível cancelar novamente.");
			}
			DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao",
					BigDecimal.ONE);
			if ("S".equals(configVO.asString("USACONFEMPPAGBEM"))) {
				Collection<DynamicVO> configsEmpresa = dwfEntityFacade
						.findByDynamicFinderAsVO(new FinderWrapper("TmsConfigEmpresas",
								"this.CHAVE = 1 AND this.CODEMP = ?", new Object[] { codEmp }));
				if (configsEmpresa.size() == 0) {
					throw new Exception(String.format(
							"Não foi configurada a empresa %s para usar a Pagbem. Realize o cadastro na tela de TMS->Configurações->Configurações Empresas.",
							codEmp));
				} else {
					configVO = configsEmpresa.iterator().next();
				}
			}
			// IDCONTRATO holds the PagBem trip id saved when the voucher was bought.
			String idViagem = pagamentoVO.asString("IDCONTRATO");
			PagBemHelper helper = new PagBemHelper(configVO, dwfEntityFacade);
			Map<String, Object> result = helper.cancelarViagem(idViagem, motivo, observacao);
			// A null result means PagBem did not confirm the cancellation, so no local data
			// changes.
			if (result == null)
				return;
			// The payment is timestamped, not deleted, so it stays as a cancelled record while the
			// charter's CODPGTOPED is cleared to allow a new purchase.
			hnd.execWithTX(new JapeSession.TXBlock() {

				@Override
				public void doWithTx() throws Exception {
					PersistentLocalEntity persistentPagamento = dwfEntityFacade
							.findEntityByPrimaryKey("TmsPagamentoAfretamento", afretamentoVO.asBigDecimal("CODPGTOPED"));
					DynamicVO pagamentoVO = (DynamicVO) persistentPagamento.getValueObject();
					pagamentoVO.setProperty("DHCANCELA", TimeUtils.getNow());
					persistentPagamento.setValueObject((EntityVO) pagamentoVO);
					afretamentoVO.setProperty("CODPGTOPED", null);
					persistentAfretamento.setValueObject((EntityVO) afretamentoVO);
					// The load order is cleared only when it holds a receipt number.
					if (StringUtils.isNotEmpty(ordemCargaVO.asString("NRORECIBOPEDAG"))) {
						ordemCargaVO.setProperty("CODPARCPEDAG", null);
						ordemCargaVO.setProperty("NRORECIBOPEDAG", null);
						persistenLocal.setValueObject((EntityVO) ordemCargaVO);
					}
				}
			});
			Collection<DynamicVO> itensAfretamentoAdiantamento = dwfEntityFacade
					.findByDynamicFinderAsVO(new FinderWrapper("TmsItensAfretamento",
							"this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.CODAFT = ? AND this.CODTIPCOB = ?",
							new Object[] { afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA"),
									afretamentoVO.asBigDecimal("CODAFT"), "8" }));
			for (DynamicVO itemAftVO : itensAfretamentoAdiantamento) {
				// asInt gives 0 for an empty NUFIN, so items without a financial record are
				// skipped.
				if (itemAftVO.asInt("NUFIN") > 0) {
					DynamicVO finVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro",
							itemAftVO.asBigDecimal("NUFIN"));
					PagBemHelper.estornar(hnd, dwfEntityFacade, jdbc, finVO, usuarioLogado);
				}
			}
		} finally {
			// The JDBC session is closed before the Jape session that supplied it.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

/**
 * Web services that connect Rota/Ordem de Carga records to PagBem routing and toll pricing. Each
 * method reads "params" from the request, opens its own JapeSession, and writes its result into
 * the response body.
 */

    /**
     * Busca roteiros disponíveis no PagBem
     * 
     * @throws Exception
     */
    public void buscaRoteiroPagBem() throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();

            ServiceContext ctx = ServiceContext.getCurrent();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal codRota = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codRota");
            DynamicVO rotaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Rota", new Object[] { codRota });
            DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);

            // With USACONFEMPPAGBEM = "S", the PagBem credentials come from the TmsConfigEmpresas
            // row of the route's company instead of the global TmsConfiguracao row (key 1). The
            // same selection is repeated in each service and must stay in step across them.
            if ("S".equals(configVO.asString("USACONFEMPPAGBEM"))) {
                BigDecimal codEmp = rotaVO.asBigDecimal("CODEMPROTPB");
                if (codEmp == null) {
                    throw new Exception("Foi configurado para utilizar dados diferentes para cada empresa no Pagbem. Por isto será necessário informar a empresa vinculada ao cartão.");
                }

                Collection<DynamicVO> configsEmpresa = dwfEntityFacade.findByDynamicFinderAsVO(
                        new FinderWrapper("TmsConfigEmpresas", "this.CHAVE = 1 AND this.CODEMP = ?", new Object[] { codEmp }) );
                if (configsEmpresa.size() == 0) {
                    throw new Exception(String.format("Não foi configurada a empresa %s para usar a Pagbem. Realize o cadastro na tela de TMS->Configurações->Configurações Empresas.", codEmp));
                }

                // Only the first matching company configuration is used; any further rows for the
                // same company are ignored.
                configVO = configsEmpresa.iterator().next();
            }

            PagBemHelper helper = new PagBemHelper(configVO, dwfEntityFacade);
            JsonObject rootObj = helper.pesquisarRoteirosPagBem(rotaVO);
            Element roteirosElem = new Element("roteiros");
            if (!JsonUtils.isEmpty(rootObj)) {
                JsonObject resultado = rootObj.getAsJsonObject("resultado");
                JsonArray rotasArray = resultado.getAsJsonArray("rotas");
                for (int i = 0; i < rotasArray.size(); i++) {
                    JsonElement rotasJsonElem = rotasArray.get(i);
                    JsonObject rotasObj = rotasJsonElem.getAsJsonObject();

                    Element roteiroElem = new Element("roteiro");
                    JsonObject origemObj = rotasObj.getAsJsonObject("origem");
                    JsonObject destinoObj = rotasObj.getAsJsonObject("destino");
                    BigDecimal idRotaPagbem = JsonUtils.getBigDecimalOrZero(rotasObj, "idRota");

                    // Route id and distance are rounded to whole numbers; a missing value becomes
                    // 0.
                    XMLUtils.addCDATAContentElement(roteiroElem, "IDROTA", BigDecimalUtil.getRounded(idRotaPagbem, 0));
                    XMLUtils.addCDATAContentElement(roteiroElem, "NOMEROTA", JsonUtils.getString(rotasObj, "nomeRota"));
                    XMLUtils.addCDATAContentElement(roteiroElem, "DISTANCIAPERCORRIDA", BigDecimalUtil.getRounded(JsonUtils.getBigDecimalOrZero(rotasObj, "distanciaKM"), 0));
                    XMLUtils.addCDATAContentElement(roteiroElem, "ORIGEM", JsonUtils.getString(origemObj, "descricao"));
                    XMLUtils.addCDATAContentElement(roteiroElem, "DESTINO", JsonUtils.getString(destinoObj, "descricao"));

                    // The listing always prices at 2 axles and then halves the total, so VALOR is
                    // a per-axle toll for each route.
                    BigDecimal qtdEixos = BigDecimal.valueOf(2);
                    BigDecimal vlrPedagio = BigDecimal.ZERO;
                    JsonObject objPedagio = helper.calcularPedagioPagBem(idRotaPagbem, qtdEixos);
                    if (!JsonUtils.isEmpty(objPedagio)) {
                        JsonObject resultadoObj = objPedagio.getAsJsonObject("resultado");
                        vlrPedagio = JsonUtils.getBigDecimalOrZero(resultadoObj, "pedagioTotal");
                        if (vlrPedagio.doubleValue() > 0) {
                            // BigDecimal.divide without a MathContext throws ArithmeticException
                            // if the quotient has no exact decimal form; by 2 it always terminates
                            // (e.g. 15.35 / 2 = 7.675), so the per-axle value may keep one more
                            // decimal than the total.
                            vlrPedagio = vlrPedagio.divide(qtdEixos);
                        }
                    }

                    XMLUtils.addCDATAContentElement(roteiroElem, "VALOR", vlrPedagio);
                    roteirosElem.addContent(roteiroElem);
                }
            }
            // The "roteiros" element is added even when PagBem returns nothing, so callers receive
            // an empty list instead of a missing node.
            ctx.getBodyElement().addContent(roteirosElem);
        } finally {
            // Always closes the session, including after the validation exceptions thrown above.
            JapeSession.close(hnd);
        }
    }

    /**
     * Cria um roteiro no PagBem
     * 
     * @throws Exception
     */
    public void criarRoteiroPagBem() throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();

            ServiceContext ctx = ServiceContext.getCurrent();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal codRota = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codRota");
            PersistentLocalEntity persistent = dwfEntityFacade.findEntityByPrimaryKey("Rota", new Object[] { codRota });
            DynamicVO rotaVO = (DynamicVO) persistent.getValueObject();
            BigDecimal codRotaPagBem = rotaVO.asBigDecimalOrZero("CODROTAPAGBEM");

            // A route is created in PagBem only once; any positive stored code blocks a second
            // creation.
            if (codRotaPagBem.intValue() > 0) {
                throw new Exception(String.format("Está rota já possui um Cód. Rota PagBem %s", codRotaPagBem.toString()));
            }

            DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);

            if ("S".equals(configVO.asString("USACONFEMPPAGBEM"))) {
                BigDecimal codEmp = rotaVO.asBigDecimal("CODEMPROTPB");
                if (codEmp == null) {
                    throw new Exception("Foi configurado para utilizar dados diferentes para cada empresa no Pagbem. Por isto será necessário informar a empresa vinculada ao cartão.");
                }

                Collection<DynamicVO> configsEmpresa = dwfEntityFacade.findByDynamicFinderAsVO(
                        new FinderWrapper("TmsConfigEmpresas", "this.CHAVE = 1 AND this.CODEMP = ?", new Object[] { codEmp }) );
                if (configsEmpresa.size() == 0) {
                    throw new Exception(String.format("Não foi configurada a empresa %s para usar a Pagbem. Realize o cadastro na tela de TMS->Configurações->Configurações Empresas.", codEmp));
                }

                configVO = configsEmpresa.iterator().next();
            }

            PagBemHelper helper = new PagBemHelper(configVO, dwfEntityFacade);
            Map<String, Object> result = helper.criarRoteiroPagBem(rotaVO);
            if (result != null) {
                // The id is cast to Double, so idRota must arrive as a JSON number; it is rounded
                // to an integer before being stored in CODROTAPAGBEM.
                rotaVO.setProperty("CODROTAPAGBEM", BigDecimalUtil.getRounded(BigDecimal.valueOf((Double) result.get("idRota")), 0));
                // Writing the VO back through the entity found above persists the new code on the
                // Rota row; when result is null nothing is saved.
                persistent.setValueObject((EntityVO) rotaVO);
            }
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Calcula o custo de pedágio da Ordem de Carga/Rota
     * 
     * @throws Exception
     */
    public void calcularPedagioPagBem() throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();

            ServiceContext ctx = ServiceContext.getCurrent();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimalOrZero(paramsElem, "codEmp");
            BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimalOrZero(paramsElem, "ordemCarga");
            BigDecimal codRota = null;
            BigDecimal qtdEixos = BigDecimal.ZERO;
            DynamicVO ordemCargaVO = null;
            // Both codEmp and ordemCarga must be positive to price a trip using the vehicle's axle
            // count; otherwise the request falls back to a bare codRota with 2 axles.
            if (codEmp.intValue() > 0 && ordemCarga.intValue() > 0) {
                PersistentLocalEntity persistent = dwfEntityFacade.findEntityByPrimaryKey("OrdemCarga", new Object[] { codEmp, ordemCarga });
                ordemCargaVO = (DynamicVO) persistent.getValueObject();
                codRota = ordemCargaVO.asBigDecimalOrZero("CODROTA");
                if (codRota.intValue() == 0) {
                    throw new Exception("Rota deve ser informada na Viagem.");
                }

                DynamicVO veiculoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", ordemCargaVO.asBigDecimal("CODVEICULO"));
                BigDecimal numEixosTotal = veiculoVO.asBigDecimalOrZero("NUMEIXOS");
                // Accepts 2 through 9 axles inclusive, although the message says strictly between;
                // a missing NUMEIXOS reads as zero and is rejected here.
                if (numEixosTotal.intValue() < 2 || numEixosTotal.intValue() > 9) {
                    throw new Exception("Para Viagems o Nro de Eixos deve ser maior que 2 e menor que 9");
                }

                qtdEixos = numEixosTotal;
            } else {
                codRota = XMLUtils.getAttributeAsBigDecimalOrZero(paramsElem, "codRota");
                if (codRota.intValue() == 0) {
                    throw new Exception("Nenhuma Rota informada para obter custo da PagBem.");
                }

                qtdEixos = BigDecimal.valueOf(2);
            }

            DynamicVO rotaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Rota", new Object[] { codRota });
            BigDecimal codRotaPagBem = rotaVO.asBigDecimalOrZero("CODROTAPAGBEM");
            if (codRotaPagBem.intValue() == 0) {
                throw new Exception(String.format("Cód. Rota PagBem não informado para Rota %s", codRota.toString()));
            }

            Element custoElem = new Element("custo");
            DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);

            if ("S".equals(configVO.asString("USACONFEMPPAGBEM"))) {
                // codEmp is overwritten with the route's PagBem company, so the company of the
                // Ordem de Carga is not used to choose the configuration.
                codEmp = rotaVO.asBigDecimal("CODEMPROTPB");
                if (codEmp == null) {
                    throw new Exception("Foi configurado para utilizar dados diferentes para cada empresa no Pagbem. Por isto será necessário informar a empresa vinculada ao cartão.");
                }

                Collection<DynamicVO> configsEmpresa = dwfEntityFacade.findByDynamicFinderAsVO(
                        new FinderWrapper("TmsConfigEmpresas", "this.CHAVE = 1 AND this.CODEMP = ?", new Object[] { codEmp }) );
                if (configsEmpresa.size() == 0) {
                    throw new Exception(String.format("Não foi configurada a empresa %s para usar a Pagbem. Realize o cadastro na tela de TMS->Configurações->Configurações Empresas.", codEmp));
                }

                configVO = configsEmpresa.iterator().next();
            }

            PagBemHelper helper = new PagBemHelper(configVO, dwfEntityFacade);
            // Floor of 2 axles before calling PagBem; both branches above already yield at least
            // 2, so this only guards later changes to them.
            if (qtdEixos.intValue() < 2) {
                qtdEixos = new BigDecimal(2);
            }

            JsonObject rootObj = helper.calcularPedagioPagBem(codRotaPagBem, qtdEixos);
            BigDecimal custo = BigDecimal.ZERO;
            if (!JsonUtils.isEmpty(rootObj)) {
                JsonObject resultadoObj = rootObj.getAsJsonObject("resultado");
                // Unlike the listing in buscaRoteiroPagBem, this reads without a zero default, so
                // the doubleValue call below depends on "pedagioTotal" being present in the
                // result.
                custo = JsonUtils.getBigDecimal(resultadoObj, "pedagioTotal");
                // Only the plain-route request (no Ordem de Carga) at the default 2 axles is
                // turned into a per-axle value; a trip total is returned as reported. Example:
                // 31.50 / 2 = 15.75.
                if (ordemCargaVO == null && qtdEixos.intValue() == 2 && custo.doubleValue() > 0) {
                    custo = BigDecimalUtil.getRounded(custo.divide(qtdEixos, BigDecimalUtil.MATH_CTX), 2);
                }
            }
            XMLUtils.addCDATAContentElement(custoElem, "valor", custo);
            ctx.getBodyElement().addContent(custoElem);
        } finally {
            JapeSession.close(hnd);
        }
    }
}
