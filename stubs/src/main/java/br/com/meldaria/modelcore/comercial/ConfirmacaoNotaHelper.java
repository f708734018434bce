package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.util.Collection;

/**
 * Stand-in for the host's note confirmation: sets the header's STATUSNOTA to 'L' (with the
 * session flag "CabecalhoNota.confirmando.nota" on while the header is written, as the host does)
 * and generates the note's financial title (FinanceiroNota) and its stock moves (EstoqueNota). The
 * stand-in applies no confirmation rules beyond that.
 */
public class ConfirmacaoNotaHelper {

    public static PrePersistEntityState confirmarNota(BigDecimal nuNota, BarramentoRegra barramento) throws Exception {
        return confirmarNota(nuNota, barramento, false);
    }

    /**
     * Confirms the note. With acumularErros a failure is added to the rule bus's errors instead of
     * being thrown. Returns the header as it ends up (STATUSNOTA 'L' when confirmed).
     */
    public static PrePersistEntityState confirmarNota(BigDecimal nuNota, BarramentoRegra barramento, boolean acumularErros)
            throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        try {
            confirmar(dwfEntityFacade, nuNota);
        } catch (Exception e) {
            if (!acumularErros) {
                throw e;
            }
            barramento.getErros().add(e);
        }
        DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
        barramento.setState(new PrePersistEntityState(dwfEntityFacade.getDAOInstance("CabecalhoNota"), cabVO));
        return barramento.getState();
    }

    private static void confirmar(EntityFacade dwfEntityFacade, BigDecimal nuNota) throws Exception {
        PersistentLocalEntity cabecalhoNota = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", nuNota);
        if (cabecalhoNota == null) {
            throw new Exception(String.format("Nota %s não encontrada.", nuNota));
        }
        DynamicVO cabVO = (DynamicVO) cabecalhoNota.getValueObject();
        if ("L".equals(cabVO.asString("STATUSNOTA"))) {
            throw new Exception(String.format("Nota %s já está confirmada.", nuNota));
        }
        Collection<?> itens = dwfEntityFacade.findByDynamicFinderAsVO(
                new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] { nuNota }));
        if (itens.isEmpty()) {
            throw new Exception(String.format("Nota %s não possui itens.", nuNota));
        }

        JapeSession.putProperty("CabecalhoNota.confirmando.nota", Boolean.TRUE);
        try {
            cabVO.setProperty("STATUSNOTA", "L");
            cabecalhoNota.setValueObject((EntityVO) cabVO);
        } finally {
            JapeSession.putProperty("CabecalhoNota.confirmando.nota", Boolean.FALSE);
        }
        EstoqueNota.atualizar(dwfEntityFacade, (DynamicVO) cabecalhoNota.getValueObject());
        FinanceiroNota.gerar(dwfEntityFacade, (DynamicVO) cabecalhoNota.getValueObject());
    }
}
