/*
 * Keeps CT-e headers and load orders in sync when CT-e composition rows are added to or removed
 * from a load order. On insert, it loads the CT-e header named by NUNOTA and points its ORDEMCARGA
 * at the composition's load order. If the CT-e belongs to another company, it instead uses a child
 * load order of that company under the parent order, creating one if none exists. On delete, it
 * clears the CT-e's ORDEMCARGA. Both paths then call atualizarPesoViagem, which rewrites the
 * weight and merchandise totals of the composition's own load order.
 */
package br.com.meldaria.logistica.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.util.Collection;

public class TmsComposicaoCteListener extends PersistenceEventAdapter {
    private static final long serialVersionUID = 1L;

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        BigDecimal nuNota = vo.asBigDecimal("NUNOTA");
        PersistentLocalEntity ctePersistent = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", nuNota);
        DynamicVO cteVO = (DynamicVO) ctePersistent.getValueObject();
        // CT-e de outra empresa: vincula a uma ordem de carga filha dessa empresa, criando-a se ainda não existir
        if (cteVO.asInt("CODEMP") != vo.asInt("CODEMP")) {
            Collection<DynamicVO> ordensFilha = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("OrdemCarga", "this.CODEMPPAI = ? AND this.ORDEMCARGAPAI = ? AND this.CODEMP = ?",
                new Object[]{vo.asBigDecimal("CODEMP"), vo.asBigDecimal("ORDEMCARGA"), cteVO.asBigDecimal("CODEMP")}));
            // If several child orders match, only the first one returned by the finder is used.
            if (ordensFilha.size() > 0) {
                DynamicVO ordemCargaFilhaVO = (DynamicVO) ordensFilha.iterator().next();
                cteVO.setProperty("ORDEMCARGA", ordemCargaFilhaVO.asBigDecimal("ORDEMCARGA"));
            } else {
                // The new child order takes its field defaults from the entity, and only the
                // company and parent links are filled here.
                DynamicVO ordemCargaFilhaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("OrdemCarga");
                ordemCargaFilhaVO.setProperty("CODEMP", cteVO.asBigDecimal("CODEMP"));
                ordemCargaFilhaVO.setProperty("CODEMPPAI", vo.asBigDecimal("CODEMP"));
                ordemCargaFilhaVO.setProperty("ORDEMCARGAPAI", vo.asBigDecimal("ORDEMCARGA"));
                PersistentLocalEntity persistent = dwfEntityFacade.createEntity("OrdemCarga", (EntityVO) ordemCargaFilhaVO);
                // ORDEMCARGA is read from the created entity's value object rather than from the
                // default instance passed to createEntity.
                ordemCargaFilhaVO = (DynamicVO) persistent.getValueObject();
                cteVO.setProperty("ORDEMCARGA", ordemCargaFilhaVO.asBigDecimal("ORDEMCARGA"));
            }
        } else {
            cteVO.setProperty("ORDEMCARGA", vo.asBigDecimal("ORDEMCARGA"));
        }
        // The header's value object is set back on the entity so the changed ORDEMCARGA is applied
        // to the stored CT-e.
        ctePersistent.setValueObject((EntityVO) cteVO);
        atualizarPesoViagem(dwfEntityFacade, vo);
    }

    @Override
    public void beforeDelete(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        BigDecimal nuNota = vo.asBigDecimal("NUNOTA");
        PersistentLocalEntity ctePersistent = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", nuNota);
        DynamicVO cteVO = (DynamicVO) ctePersistent.getValueObject();
        cteVO.setProperty("ORDEMCARGA", null);
        ctePersistent.setValueObject((EntityVO) cteVO);
        atualizarPesoViagem(dwfEntityFacade, vo);
    }

    @Override
    public void afterDelete(PersistenceEvent event) throws Exception {
    }

    // Recalcula peso total e valor das mercadorias da ordem de carga a partir das notas dos CT-es vinculados
    private void atualizarPesoViagem(EntityFacade dwfEntityFacade, DynamicVO vo) throws Exception {
        // Only the composition's own CODEMP/ORDEMCARGA is recalculated. A child order created for
        // another company above does not get its totals updated here.
        Collection<DynamicVO> ctes = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ViewTmsCTe", "this.CODEMP = ? AND this.ORDEMCARGA = ?",
            new Object[]{vo.asBigDecimal("CODEMP"), vo.asBigDecimal("ORDEMCARGA")}));

        BigDecimal pesoNotas = BigDecimal.ZERO;
        BigDecimal vlrMercadorias = BigDecimal.ZERO;
        for (DynamicVO cteVO : ctes) {
            Collection<DynamicVO> notasCte = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("NotaConhecimentoTransporte",
                "this.NUNOTA = ?", new Object[]{cteVO.asBigDecimal("NUNOTA")}));
            for (DynamicVO notaVO : notasCte) {
                vlrMercadorias = vlrMercadorias.add(notaVO.asBigDecimalOrZero("VLRNOTA"));
                pesoNotas = pesoNotas.add(notaVO.asBigDecimalOrZero("PESO"));
            }
        }

        PersistentLocalEntity persistent = dwfEntityFacade.findEntityByPrimaryKey("OrdemCarga", new Object[]{vo.asBigDecimal("CODEMP"), vo.asBigDecimal("ORDEMCARGA")});
        DynamicVO ordemCargaVO = (DynamicVO) persistent.getValueObject();
        // The totals replace the stored values instead of being added to them. With no matching
        // CT-es or notes, both totals become zero.
        ordemCargaVO.setProperty("PESOTOTAL", pesoNotas);
        ordemCargaVO.setProperty("VLRMERCADORIA", vlrMercadorias);
        persistent.setValueObject((EntityVO) ordemCargaVO);
    }
}
