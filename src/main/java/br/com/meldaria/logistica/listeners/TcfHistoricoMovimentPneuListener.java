/*
 * Guards and undoes tire movement history. Before a delete, it blocks removal of an entry whose
 * transfer note still exists, unless the session property validar.exclusao.pneus is false. After a
 * delete, if the removed entry had the highest SEQUENCIA for its tire, the tire record in
 * TcfCadastroPneu is restored from the newest remaining entry. That restore covers company,
 * location, status, vehicle and axle position, and rolls the km counters back by the km
 * difference.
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

import java.math.BigDecimal;
import java.util.Collection;

public class TcfHistoricoMovimentPneuListener extends PersistenceEventAdapter {

    private static final long serialVersionUID = 1L;

    @Override
    public void beforeDelete(PersistenceEvent event) throws Exception {

        DynamicVO vo = (DynamicVO) event.getVo();
        // When the session property is not set, it defaults to true, so the check runs.
        boolean validar = JapeSession.getPropertyAsBoolean("validar.exclusao.pneus", Boolean.TRUE);

        if (validar && vo.asBigDecimal("NUNOTAMOV") != null) {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            Collection<DynamicVO> notas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("CabecalhoNota", "this.NUNOTA = ?", new Object[] { vo.asBigDecimal("NUNOTAMOV") }));

            // Any note header with that NUNOTA blocks the delete; the message tells the user to
            // remove the transfer note first.
            if (notas.size() > 0) {
                throw new Exception("Para remover este histórico será necessário remover a nota de transferência nro único " + vo.asBigDecimal("NUNOTAMOV"));
            }
        }
    }

    @Override
    public void afterDelete(PersistenceEvent event) throws Exception {

        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO vo = (DynamicVO) event.getVo();

        // Looks for entries of the same tire after the removed one; if any exist, the removed
        // entry was not the latest and the tire is left as it is.
        Collection<PersistentLocalEntity> historicos = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("TcfHistoricoMovimentPneu", "this.NUPNEU = ? AND this.SEQUENCIA > ?", new Object[] { vo.asBigDecimal("NUPNEU"), vo.asBigDecimal("SEQUENCIA") }));

        // Only when the removed entry was the latest one: restore the tire from the newest remaining entry
        if (historicos.size() == 0) {
            FinderWrapper finder = new FinderWrapper("TcfHistoricoMovimentPneu", "this.NUPNEU = ?",new Object[] { vo.asBigDecimal("NUPNEU")});
            finder.setMaxResults(0);
            // Sorting by descending sequence makes the first element returned the newest remaining
            // entry.
            finder.setOrderBy("this.SEQUENCIA DESC");
            historicos = dwfEntityFacade.findByDynamicFinder(finder);

            if (historicos.size() > 0) {
                PersistentLocalEntity persistent = historicos.iterator().next();
                DynamicVO historicoVO = (DynamicVO) persistent.getValueObject();

                PersistentLocalEntity pneuPersistent = dwfEntityFacade.findEntityByPrimaryKey("TcfCadastroPneu", vo.asBigDecimal("NUPNEU"));
                DynamicVO pneuVO = (DynamicVO) pneuPersistent.getValueObject();

                // Location fields are copied only when the entry has a company; otherwise the tire
                // keeps its current company, location, status and vehicle.
                if (historicoVO.asBigDecimal("CODEMP") != null) {
                    pneuVO.setProperty("CODEMP", historicoVO.asBigDecimal("CODEMP"));
                    pneuVO.setProperty("CODLOCAL", historicoVO.asBigDecimal("CODLOCAL"));
                    pneuVO.setProperty("STATUS", historicoVO.asString("STATUS"));
                    pneuVO.setProperty("CODVEICULO", historicoVO.asBigDecimal("CODVEICULO"));
                    // The entry's NUMEIXO and POSEIXO fill the tire's NOMEEIXO and NOMEPOSICAO.
                    pneuVO.setProperty("NOMEEIXO", historicoVO.asString("NUMEIXO"));
                    pneuVO.setProperty("NOMEPOSICAO", historicoVO.asString("POSEIXO"));

                    // An entry without a vehicle means the tire is off a vehicle, so the axle and
                    // position copied just above are cleared.
                    if (historicoVO.asBigDecimal("CODVEICULO") == null) {
                        pneuVO.setProperty("NOMEEIXO", null);
                        pneuVO.setProperty("NOMEPOSICAO", null);
                    }
                }

                // Example: KMANT 50000 and newest remaining KMRODADO 48000 give a difference of
                // 2000, so KMANT becomes 48000 and KMACUM 120000 becomes 118000. The counter of
                // the current cycle also drops by 2000.
                if (pneuVO.asBigDecimal("KMANT") != null) {
                    BigDecimal kmAnteriorAtual = pneuVO.asBigDecimalOrZero("KMANT");
                    BigDecimal diferenca = kmAnteriorAtual.subtract(historicoVO.asBigDecimalOrZero("KMRODADO"));

                    pneuVO.setProperty("KMANT", historicoVO.asBigDecimal("KMRODADO"));
                    pneuVO.setProperty("KMACUM", pneuVO.asBigDecimalOrZero("KMACUM").subtract(diferenca));

                    // The difference is taken from the km counter of the current retread cycle
                    if (pneuVO.asInt("QTDREC") == 0) {
                        pneuVO.setProperty("KMORIG", pneuVO.asBigDecimalOrZero("KMORIG").subtract(diferenca));
                    } else if (pneuVO.asInt("QTDREC") == 1) {
                        pneuVO.setProperty("KMR1", pneuVO.asBigDecimalOrZero("KMR1").subtract(diferenca));
                    } else if (pneuVO.asInt("QTDREC") == 2) {
                        pneuVO.setProperty("KMR2", pneuVO.asBigDecimalOrZero("KMR2").subtract(diferenca));
                    } else {
                        // Every QTDREC value other than 0, 1 or 2 lands on KMR3.
                        pneuVO.setProperty("KMR3", pneuVO.asBigDecimalOrZero("KMR3").subtract(diferenca));
                    }
                }

                // The tire is saved even when neither branch changed it.
                pneuPersistent.setValueObject((EntityVO) pneuVO);
            }
        }
    }
}
