package br.com.meldaria.modelcore.financeiro.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;

/** Stand-in for the host's financial utilities used in settlement reversal and renegotiation. */
public class FinanceiroUtils {

    /** The TGFFIN fields a settlement writes and a reversal clears. */
    static final String[] CAMPOS_BAIXA = { "DHBAIXA", "VLRBAIXA", "CODTIPOPERBAIXA", "CODUSUBAIXA", "NUBCO" };

    /**
     * Removes the monthly tax titles a settlement generated. The stand-in's settlement
     * (BaixaHelper) generates no tax titles, so a movement has none to remove.
     */
    public static void removeImpostosMensais(BigDecimal nuBco) throws Exception {
    }

    /**
     * Reopens the titles settled by bank movement nuBco (clears their settlement fields) and
     * returns copies of them as they were before. The renegotiation number is not needed by the
     * stand-in.
     */
    public static Collection<DynamicVO> estornoFinanceirosPorNubco(BigDecimal nuReneg, BigDecimal nuBco) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        Collection<PersistentLocalEntity> titulos = dwfEntityFacade.findByDynamicFinder(
                new FinderWrapper("Financeiro", "this.NUBCO = ?", new Object[] { nuBco }));
        Collection<DynamicVO> copias = new ArrayList<DynamicVO>();
        for (PersistentLocalEntity titulo : titulos) {
            DynamicVO finVO = (DynamicVO) titulo.getValueObject();
            copias.add(finVO.buildClone());
            for (String campo : CAMPOS_BAIXA) {
                finVO.setProperty(campo, null);
            }
            titulo.setValueObject((EntityVO) finVO);
        }
        return copias;
    }

    /** Checks that every reversed title is open again and no title still holds the movement. */
    public static void ajustarEstorno(BigDecimal nuBco, EntityFacade dwfEntityFacade, Collection<?> copiasEstornadas) throws Exception {
        for (Object copia : copiasEstornadas) {
            BigDecimal nuFin = ((DynamicVO) copia).asBigDecimal("NUFIN");
            DynamicVO finVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", nuFin);
            if (finVO != null && finVO.asTimestamp("DHBAIXA") != null) {
                throw new Exception(String.format("Financeiro %s continua baixado após o estorno.", nuFin));
            }
        }
        Collection<DynamicVO> restantes = dwfEntityFacade.findByDynamicFinderAsVO(
                new FinderWrapper("Financeiro", "this.NUBCO = ?", new Object[] { nuBco }));
        if (!restantes.isEmpty()) {
            throw new Exception(String.format("Movimento bancário %s ainda possui títulos baixados.", nuBco));
        }
    }

    /** Receivables and payables can't be renegotiated together. */
    public static void validaReceitaDespesasOrig(Collection<DynamicVO> titulosOriginais) throws Exception {
        int sinal = 0;
        for (DynamicVO finVO : titulosOriginais) {
            int recDesp = finVO.asBigDecimalOrZero("RECDESP").signum();
            if (recDesp == 0) {
                throw new Exception(String.format("Financeiro %s não é receita nem despesa.", finVO.asBigDecimal("NUFIN")));
            }
            if (sinal != 0 && recDesp != sinal) {
                throw new Exception("Não é permitido renegociar receitas e despesas juntas.");
            }
            sinal = recDesp;
        }
    }
}
