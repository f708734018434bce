package br.com.meldaria.logistica.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.DefaultReferenceProxy;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.VOProperty;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import org.jdom.Element;

/**
 * Classe utilizada para ações da tabela OrdemCarga.
 */
public class OrdemCargaTMSService {

    private static ArrayList<String> CAMPOS_NAO_COPIAR_OC = new ArrayList<String>();

    /**
     * Builds a trip (OrdemCarga) from a confirmed loading order (TmsOrdemCarregamento) given by
     * request attribute nuOrdem, links its CT-e documents and TMS notes to it, and writes codEmp
     * and ordemCarga of the new trip into the response body.
     */
    public void gerarViagemOrdemCarregamento() throws Exception {

        JapeSession.SessionHandle hnd = null;

        try {

            // The session is always closed in the finally block, including when any validation
            // below throws.
            hnd = JapeSession.open();

            ServiceContext ctx = ServiceContext.getCurrent();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal nuOrdem = XMLUtils.getAttributeAsBigDecimal(paramsElem, "nuOrdem");
            Timestamp dtPrevEntrega = XMLUtils.getRequiredAttributeAsTimestamp(paramsElem, "dtPrevEntrega");
            String tipoViagem = XMLUtils.getAttributeAsString(paramsElem, "tipoViagem");
            BigDecimal codTipoViagem = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codTipoViagem");

            PersistentLocalEntity persistent = dwfEntityFacade.findEntityByPrimaryKey("TmsOrdemCarregamento", new Object[] { nuOrdem });
            DynamicVO ordemCarregVO = (DynamicVO) persistent.getValueObject();

            // Only orders with STATUS "CONF" may produce a trip; any other status, null included,
            // is rejected before anything is written.
            if (!"CONF".equals(ordemCarregVO.asString("STATUS"))) {
                throw new Exception("Ordem de carregamento não esta confirmada.");
            }

            if (ordemCarregVO.asBigDecimal("CODVEICULO") == null) {
                throw new Exception("Veículo precisa ser informado para gerar a viagem.");
            }

            // Configuration is read from the single TmsConfiguracao row with key 1.
            DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);

            // Unless REUSAORDEMCARREG is "S", one loading order may yield at most one trip; the
            // message names the first trip found.
            if (!"S".equals(configVO.asString("REUSAORDEMCARREG"))) {
                Collection<DynamicVO> viagens = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("OrdemCarga", "this.NUORDEM = ?", new Object[] { nuOrdem }));
                if (viagens.size() > 0) {
                    DynamicVO viagemVO = viagens.iterator().next();
                    throw new Exception(String.format("<br><br><b>Não será possível gerar a viagem pois esta Ordem de Carregamento já gerou a viagem %s da empresa %s.</b>", viagemVO.asBigDecimal("ORDEMCARGA"), viagemVO.asBigDecimal("CODEMP")));
                }
            }

            DynamicVO ordemCargaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("OrdemCarga");

            if (ordemCarregVO.asBigDecimal("NUPED") != null) {
                DynamicVO pedidoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsPedido", new Object[] { ordemCarregVO.asBigDecimal("NUPED") });

                // Order fields are copied first, then route fields and last the loading order
                // itself, so for a field present in more than one source the later source wins.
                Iterator<VOProperty> ite = pedidoVO.iterator();
                while (ite.hasNext()) {
                    VOProperty prop = ite.next();
                    String propName = prop.getName();
                    // Reference proxies are skipped, as are names listed in CAMPOS_NAO_COPIAR_OC;
                    // only properties that OrdemCarga also has are copied.
                    if (!(prop.getValue() instanceof DefaultReferenceProxy) && ordemCargaVO.containsProperty(propName) && !CAMPOS_NAO_COPIAR_OC.contains(propName)) {
                        ordemCargaVO.setProperty(propName, prop.getValue());
                    }
                }

                if (ordemCarregVO.asBigDecimal("SEQROTEIRO") != null) {
                    DynamicVO roteiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsRoteiro", new Object[] { ordemCarregVO.asBigDecimal("NUPED"), ordemCarregVO.asBigDecimal("SEQROTEIRO") });
                    Iterator<VOProperty> ite1 = roteiroVO.iterator();
                    while (ite1.hasNext()) {
                        VOProperty prop = ite1.next();
                        String propName = prop.getName();
                        if (!(prop.getValue() instanceof DefaultReferenceProxy) && ordemCargaVO.containsProperty(propName) && !CAMPOS_NAO_COPIAR_OC.contains(propName)) {
                            ordemCargaVO.setProperty(propName, prop.getValue());
                        }
                    }
                }
            }

            // Unlike the order and route copies, this copy ignores CAMPOS_NAO_COPIAR_OC, so every
            // matching loading-order field overwrites what came before.
            Iterator<VOProperty> ite = ordemCarregVO.iterator();
            while (ite.hasNext()) {
                VOProperty prop = ite.next();
                String propName = prop.getName();
                if (!(prop.getValue() instanceof DefaultReferenceProxy) && ordemCargaVO.containsProperty(propName)) {
                    ordemCargaVO.setProperty(propName, prop.getValue());
                }
            }

            BigDecimal qtdVolTotal = BigDecimal.ZERO;
            BigDecimal vlrSeguro = BigDecimal.ZERO;
            BigDecimal vlrFrete = BigDecimal.ZERO;
            BigDecimal vlrPedagio = BigDecimal.ZERO;
            BigDecimal vlrPedagioMotorista = BigDecimal.ZERO;

            // Toll values are computed only when the copied trip has both NUPED and SEQROTEIRO;
            // otherwise both stay zero before the CT-e totals are added.
            if (ordemCargaVO.asBigDecimal("NUPED") != null && ordemCargaVO.asBigDecimal("SEQROTEIRO") != null) {
                DynamicVO roteiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsRoteiro", new Object[] { ordemCargaVO.asBigDecimal("NUPED"), ordemCargaVO.asBigDecimal("SEQROTEIRO") });

                BigDecimal pesoTotal = ordemCarregVO.asBigDecimal("PESOSAIDA");
                BigDecimal codVeiculo = ordemCarregVO.asBigDecimal("CODVEICULO");
                BigDecimal codRota = roteiroVO.asBigDecimal("CODROTA");

                vlrPedagio = this.getVlrPedagio(roteiroVO, codVeiculo, pesoTotal, null, null, null, null, null, codRota);
                vlrPedagioMotorista = this.getVlrPedagioMotorista(roteiroVO, codVeiculo, pesoTotal, null, null, null, null, null, codRota);
            }

            //Buscar CT-E's
            Collection<DynamicVO> ctes = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsCteOrdemCarregamento", "this.NUORDEM = ?", new Object[] { (BigDecimal) nuOrdem }));

            // This reads the same configuration row as configVO above.
            DynamicVO configTmsVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);
            
            Collection<DynamicVO> notasVO = new ArrayList<DynamicVO>();
            // With no CT-e, notes are taken directly by NUORDEM; with CT-es, only the notes tied
            // to each CT-e through NUNOTACTE are linked.
            if(ctes.size() == 0){
            	notasVO.addAll(dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsNotas", "this.NUORDEM = ?", new Object[] { (BigDecimal) nuOrdem })));
            }

            for (DynamicVO cteVO : ctes) {
                //Buscar Notas
                Collection<DynamicVO> notas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsNotas", "this.NUNOTACTE = ?", new Object[] { (BigDecimal) cteVO.asBigDecimal("NUNOTA") }));
				notasVO.addAll(notas);

                for (DynamicVO notaVO : notas) {
                    // QTDTOT counts volumes only from notes reached through CT-es, so it stays
                    // zero when the loading order has no CT-e.
                    qtdVolTotal = qtdVolTotal.add(notaVO.asBigDecimalOrZero("QTDVOL"));
                }

                // Each value sums the CT-e item totals (VLRTOT - VLRDESC - VLRREPRED + VLRSUBST +
                // VLRIPI) for the product configured for that service; for example items of 100
                // total, 10 discount and 5 IPI add 95. A missing sum counts as zero.
                vlrSeguro = vlrSeguro.add(BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("SUM(VLRTOT - VLRDESC - VLRREPRED + VLRSUBST + VLRIPI)", "TGFITE", "NUNOTA = ? AND CODPROD = ?", new Object[] { (BigDecimal) cteVO.asBigDecimal("NUNOTA"), (BigDecimal) configTmsVO.asBigDecimal("CODPRODSERVSEGURO") })));

                // CT-e toll items are added on top of the toll computed from the route.
                vlrPedagio = vlrPedagio.add(BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("SUM(VLRTOT - VLRDESC - VLRREPRED + VLRSUBST + VLRIPI)", "TGFITE", "NUNOTA = ? AND CODPROD = ?", new Object[] { (BigDecimal) cteVO.asBigDecimal("NUNOTA"), (BigDecimal) configTmsVO.asBigDecimal("CODPRODSERVPEDAGIO") })));

                vlrFrete = vlrFrete.add(BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("SUM(VLRTOT - VLRDESC - VLRREPRED + VLRSUBST + VLRIPI)", "TGFITE", "NUNOTA = ? AND CODPROD = ?", new Object[] { (BigDecimal) cteVO.asBigDecimal("NUNOTA"), (BigDecimal) configTmsVO.asBigDecimal("CODPRODSERVFRETE") })));
            }

            ordemCargaVO.setProperty("CODPARCMOTORISTA", ordemCarregVO.asBigDecimal("CODPARCMOT"));
            ordemCargaVO.setProperty("PESOTOTAL", ordemCarregVO.asBigDecimal("PESOSAIDA"));
            // Without a forecast date the forecast falls back to the current time, and DHSAIDA is
            // always the current time.
            ordemCargaVO.setProperty("DHPREVCGD", dtPrevEntrega == null ? TimeUtils.getNow() : dtPrevEntrega);
            ordemCargaVO.setProperty("DHSAIDA", TimeUtils.getNow());
            ordemCargaVO.setProperty("QTDTOT", qtdVolTotal);
            ordemCargaVO.setProperty("VLRSEGURO", vlrSeguro);
            ordemCargaVO.setProperty("VLRPEDAGIOTOT", vlrPedagio);
            ordemCargaVO.setProperty("VLRPEDAGIOTOTMOT", vlrPedagioMotorista);
            ordemCargaVO.setProperty("VLRFRETE", vlrFrete);
            ordemCargaVO.setProperty("STATUS", "INCLUSO");
            ordemCargaVO.setProperty("TIPOVIAGEM", tipoViagem);
            ordemCargaVO.setProperty("CODTIPOVIAGEM", codTipoViagem);

            // Insurance data comes from the customer partner first; the company's data is used
            // only when the customer leaves CODPARCSEG empty.
            if (ordemCargaVO.asInt("CODPARCCLI") > 0) {
                DynamicVO parcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", ordemCargaVO.asBigDecimal("CODPARCCLI"));
                ordemCargaVO.setProperty("CODPARCSEG", parcVO.asBigDecimal("CODPARCSEG"));
                ordemCargaVO.setProperty("APOLICE", parcVO.asString("APOLICE"));
                ordemCargaVO.setProperty("RESPONSAVELSEGURO", parcVO.asString("RESPONSAVELSEGURO"));
            }

            if (ordemCargaVO.asBigDecimal("CODPARCSEG") == null && ordemCargaVO.asInt("CODEMP") > 0) {
                DynamicVO empVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", ordemCargaVO.asBigDecimal("CODEMP"));
                ordemCargaVO.setProperty("CODPARCSEG", empVO.asBigDecimal("CODPARCSEG"));
                ordemCargaVO.setProperty("APOLICE", empVO.asString("APOLICE"));
                ordemCargaVO.setProperty("RESPONSAVELSEGURO", empVO.asString("RESPONSAVELSEGURO"));
            }

            // The value object is read back after creation so that ORDEMCARGA and other values
            // filled in on insert are available for the links below.
            PersistentLocalEntity persistentOC = dwfEntityFacade.createEntity("OrdemCarga", (EntityVO) ordemCargaVO);

            ordemCargaVO = (DynamicVO) persistentOC.getValueObject();

            // Every CT-e is moved to the vehicle's cost center, so the vehicle must exist here.
            DynamicVO veiculoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", ordemCargaVO.asBigDecimal("CODVEICULO"));

            for (DynamicVO cteVO : ctes) {
                PersistentLocalEntity persistentCte = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", cteVO.asBigDecimal("NUNOTA"));

                //Atualizar centro de custo do ct-e
                cteVO = (DynamicVO) persistentCte.getValueObject();
                cteVO.setProperty("CODCENCUS", veiculoVO.asBigDecimal("CODCENCUS"));

                persistentCte.setValueObject((EntityVO) cteVO);

                // One TmsComposicaoCte row per CT-e ties the document to the new trip by CODEMP
                // and ORDEMCARGA.
                DynamicVO composicaoCteVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("TmsComposicaoCte");
                composicaoCteVO.setProperty("CODEMP", ordemCargaVO.asBigDecimal("CODEMP"));
                composicaoCteVO.setProperty("ORDEMCARGA", ordemCargaVO.asBigDecimal("ORDEMCARGA"));
                composicaoCteVO.setProperty("NUNOTA", cteVO.asBigDecimal("NUNOTA"));

                dwfEntityFacade.createEntity("TmsComposicaoCte", (EntityVO) composicaoCteVO);

                //Atualizar Controle de Viagens
                Collection<PersistentLocalEntity> callCenter = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("TmsCallCenter", "this.NUNOTA = ?", new Object[] { cteVO.asBigDecimal("NUNOTA") }));
                // Every call-center record of the CT-e receives the trip number, ANTT owner,
                // driver and vehicle of the new trip.
                for (PersistentLocalEntity persistentLocal : callCenter) {
                    DynamicVO callCenterVO = (DynamicVO) persistentLocal.getValueObject();
                    callCenterVO.setProperty("ORDEMCARGA", ordemCargaVO.asBigDecimal("ORDEMCARGA"));
                    callCenterVO.setProperty("CODPARCANTT", ordemCargaVO.asBigDecimal("CODPARCPROPANTT"));
                    callCenterVO.setProperty("CODMOTORISTA", ordemCargaVO.asBigDecimal("CODPARCMOTORISTA"));
                    callCenterVO.setProperty("CODVEICULO", ordemCargaVO.asBigDecimal("CODVEICULO"));

                    persistentLocal.setValueObject((EntityVO) callCenterVO);
                }
            }
            
            // Each note is reloaded by NROUNICO and stamped with the trip's company and number so
            // it belongs to this trip.
            for (DynamicVO notaVO : notasVO) {
                PersistentLocalEntity persistentNota = dwfEntityFacade.findEntityByPrimaryKey("TmsNotas", (BigDecimal) notaVO.asBigDecimal("NROUNICO"));

                //Vincular Nota TMS à viagem
                notaVO = (DynamicVO) persistentNota.getValueObject();
                notaVO.setProperty("CODEMP", ordemCargaVO.asBigDecimal("CODEMP"));
                notaVO.setProperty("ORDEMCARGA", ordemCargaVO.asBigDecimal("ORDEMCARGA"));

                persistentNota.setValueObject((EntityVO) notaVO);
            }

            XMLUtils.setAttibuteValue(ctx.getBodyElement(), "codEmp", ordemCargaVO.asBigDecimal("CODEMP"));
            XMLUtils.setAttibuteValue(ctx.getBodyElement(), "ordemCarga", ordemCargaVO.asBigDecimal("ORDEMCARGA"));
        }

        finally {
            JapeSession.close(hnd);
        }
    }

}
