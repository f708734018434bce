/*
 * Cleans up records linked to an invoice item before the item is deleted, and after an item is
 * inserted, copies a control value onto its mirrored item. beforeDelete reads the JapeSession
 * cancel and delete flags to choose between two paths. The per-tyre path updates TcfCadastroPneu
 * stock according to the operation type before removing each TcfItemPneu row. The other path
 * bulk-removes the rows. Both paths then drop TmsRateioItemVeiculo rows and detach TcfProdutos and
 * TcfServicos rows from the item. afterInsert only acts on a transfer's first item and needs the
 * item with the negated sequence to exist already.
 */
package br.com.meldaria.logistica.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.util.Collection;

import javax.ejb.FinderException;

public class ItemNotaListener extends PersistenceEventAdapter {

    private static final long serialVersionUID = 1L;

    @Override
    public void beforeDelete(final PersistenceEvent event) throws Exception {
        final DynamicVO vo = (DynamicVO) event.getVo();
        final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        // Each flag counts as set only when the session property is exactly "S", so a null or any
        // other value takes the bulk-removal branch below.
        final boolean cancelando = "S".equals(JapeSession.getProperty("br.com.meldaria.mgecom.centralnotas.NotaSendoCancelada"));
        final boolean excluindo = "S".equals(JapeSession.getProperty("br.com.meldaria.mgecom.centralnotas.NotaSendoExcluida"));
        if (cancelando || excluindo) {

            // Tyre rows are matched on the item's full key (NUNOTA plus SEQUENCIA), so other items
            // of the same invoice are not touched.
            Collection<PersistentLocalEntity> pneus = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("TcfItemPneu", "this.NUNOTA = ? AND this.SEQUENCIA = ?", 
                                            new Object[] { vo.asBigDecimal("NUNOTA"), vo.asBigDecimal("SEQUENCIA") }));

            // The operation type is read once from the invoice header, because its TIPATUALPNEU
            // decides how every tyre of this item is handled.
            DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", vo.asBigDecimal("NUNOTA"));
            DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");

            for (PersistentLocalEntity persistentPneu : pneus) {
                final DynamicVO itemPneuVO = (DynamicVO) persistentPneu.getValueObject();

                // A null TIPATUALPNEU skips the stock update, but the tyre row is still removed
                // below; a value other than "B" or "E" looks up the records but changes nothing.
                if (topVO.asString("TIPATUALPNEU") != null) {
                    Collection<PersistentLocalEntity> cadastroPneus = dwfEntityFacade.findByDynamicFinder(
                                    new FinderWrapper("TcfCadastroPneu", "this.NUMEROFOGO = ?", new Object[] { itemPneuVO.asString("NUMEROFOGO").trim() }));

                    for (PersistentLocalEntity cadastroPneu : cadastroPneus) {
                        DynamicVO cadastroPneuVO = (DynamicVO) cadastroPneu.getValueObject();
                        if ("B".equals(topVO.asString("TIPATUALPNEU"))) {
                            cadastroPneuVO.setProperty("ESTOQUE", BigDecimal.ONE);
                            cadastroPneu.setValueObject((EntityVO) cadastroPneuVO);
                        } else if ("E".equals(topVO.asString("TIPATUALPNEU"))) {
                            // The decrement happens only while QTDREC is positive, so it never
                            // goes below zero: 2 becomes 1, while 0 stays 0. ESTOQUE is set to
                            // zero either way.
                            if (cadastroPneuVO.asInt("QTDREC") > 0) {
                                cadastroPneuVO.setProperty("QTDREC", cadastroPneuVO.asBigDecimalOrZero("QTDREC").subtract(BigDecimal.ONE));
                            }
                            cadastroPneuVO.setProperty("ESTOQUE", BigDecimal.ZERO);
                            cadastroPneu.setValueObject((EntityVO) cadastroPneuVO);
                        }
                    }

                }
                // The tyre row is removed only after its register entries are updated, one entity
                // at a time inside the loop.
                persistentPneu.remove();
            }
        } else {
            // Outside a cancel or delete, the tyre rows go in one criteria removal, and the tyre
            // register is left unchanged.
            dwfEntityFacade.removeByCriteria(new FinderWrapper("TcfItemPneu", "this.NUNOTA = ? AND this.SEQUENCIA = ?", 
                            new Object[] { vo.asBigDecimal("NUNOTA"), vo.asBigDecimal("SEQUENCIA") }));
        }

        // This runs on both paths, so vehicle apportionment rows never outlive the item.
        dwfEntityFacade.removeByCriteria(new FinderWrapper("TmsRateioItemVeiculo", "this.NUNOTA = ? AND this.SEQUENCIA = ?", new Object[] { vo.asBigDecimal("NUNOTA"), vo.asBigDecimal("SEQUENCIA") }));

        // Service-order products and services store the item sequence in SEQNOTA rather than
        // SEQUENCIA, so the finder maps the item's SEQUENCIA onto that column.
        final Collection<PersistentLocalEntity> produtosOS = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("TcfProdutos", "this.NUNOTA = ? AND this.SEQNOTA = ?", 
                                        new Object[] { vo.asBigDecimal("NUNOTA"), vo.asBigDecimal("SEQUENCIA") }));
        final Collection<PersistentLocalEntity> servicosOS = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("TcfServicos", "this.NUNOTA = ? AND this.SEQNOTA = ?", 
                                        new Object[] { vo.asBigDecimal("NUNOTA"), vo.asBigDecimal("SEQUENCIA") }));

        // These rows are unlinked rather than deleted: clearing NUNOTA and SEQNOTA keeps the
        // service-order records while removing their reference to the item.
        for (final PersistentLocalEntity produto : produtosOS) {
            final DynamicVO prodOsVO = (DynamicVO) produto.getValueObject();
            prodOsVO.setProperty("NUNOTA", null);
            prodOsVO.setProperty("SEQNOTA", null);
            produto.setValueObject((EntityVO) prodOsVO);
        }
        for (final PersistentLocalEntity servicos : servicosOS) {
            final DynamicVO servOsVO = (DynamicVO) servicos.getValueObject();
            servOsVO.setProperty("NUNOTA", null);
            servOsVO.setProperty("SEQNOTA", null);
            servicos.setValueObject((EntityVO) servOsVO);
        }
    }

    public void afterInsert(final PersistenceEvent event) throws Exception {
        final DynamicVO vo = (DynamicVO) event.getVo();

        final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        final DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", vo.asBigDecimal("NUNOTA"));
        
        final DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", new Object[] { cabVO.asBigDecimal("CODEMP") });

        // All three must hold: the header's operation type equals the company's CODTOPTRANSF, the
        // item is sequence 1, and it carries a CONTROLEDESTTMS value.
        if (cabVO.asInt("CODTIPOPER") == empresaVO.asInt("CODTOPTRANSF") && vo.asInt("SEQUENCIA") == 1 && vo.asString("CONTROLEDESTTMS") != null) {
            
            // the mirrored item of a transfer uses the negated sequence
            final BigDecimal sequenciaEspelho = vo.asBigDecimal("SEQUENCIA").multiply(BigDecimalUtil.valueOf(-1L));

            try {
                // With SEQUENCIA fixed at 1 by the check above, the lookup is always for sequence
                // -1 on the same NUNOTA, and this matches the error message below.
                final PersistentLocalEntity itemEntity = dwfEntityFacade.findEntityByPrimaryKey("ItemNota", new Object[] { vo.asBigDecimal("NUNOTA"), sequenciaEspelho });
                final DynamicVO itemEspelhoVO = (DynamicVO) itemEntity.getValueObject();
                itemEspelhoVO.setProperty("CONTROLE", vo.asString("CONTROLEDESTTMS"));
                itemEntity.setValueObject((EntityVO) itemEspelhoVO);
            } catch (FinderException e) {
                // A missing mirror item becomes a plain Exception, so the insert fails instead of
                // leaving CONTROLE unset.
                throw new Exception("Não encontramos a sequencia -1");
            }
        }
    }
}
