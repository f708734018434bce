/*
 * Before each insert or update of a freight-letter record, recomputes its freight, weight-shortage
 * charges and balance in place on the record being saved. Both hooks hand the record to calcular,
 * which reads the configuration entity with primary key 1 on every call. The weight-based
 * recalculation runs only when PESOSAIDA is set and the configuration's USAVLRFRETEFIXOCF flag is
 * not "S". VLRSALDOFRETE is recomputed on every call.
 */
package br.com.meldaria.logistica.listeners;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;

public class TmsCartaFreteListener extends PersistenceEventAdapter {
    private static final long serialVersionUID = 1L;

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        calcular(vo);
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        calcular(vo);
        event.getModifingFields().setReavaliate(true);
    }

    private void calcular(DynamicVO vo) throws Exception {
        BigDecimal vlrQuebraMerc = BigDecimal.ZERO;
        BigDecimal vlrQuebraPeso = BigDecimal.ZERO;
        BigDecimal vlrMercadoriaUnitaria = BigDecimal.ZERO;
        // Used as is when the weight branch is skipped, so a fixed or manually entered freight is
        // preserved. The two shortage values then stay zero in the balance and are not read from
        // the record.
        BigDecimal vlrFrete = vo.asBigDecimalOrZero("VLRFRETE");
        BigDecimal pesoTolerancia = BigDecimal.ZERO;
        DynamicVO configVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);
        // Frete e quebras só são recalculados pelo peso quando a configuração não usa valor de frete fixo
        if (vo.asBigDecimal("PESOSAIDA") != null && !"S".equals(configVO.asString("USAVLRFRETEFIXOCF"))) {
                // PESOSAIDA is the divisor here and at the freight unit price below, so a zero
                // departure weight makes BigDecimal.divide throw ArithmeticException.
                vlrMercadoriaUnitaria = vo.asBigDecimalOrZero("VLRMERCADORIA").divide(vo.asBigDecimal("PESOSAIDA"), BigDecimalUtil.MATH_CTX);
                // The rate is per 1000 weight units and applies to the arrival weight. For
                // example, 29800 arriving at a rate of 100 gives 29800 × 100 / 1000 = 2980.00.
                vlrFrete = BigDecimalUtil.getRounded(vo.asBigDecimalOrZero("PESOCHEGADA").multiply(vo.asBigDecimalOrZero("VLRFRETEPPT")).divide(BigDecimal.valueOf(1000), BigDecimalUtil.MATH_CTX),2);
                // PERCTOLERANCIA is a percentage of the departure weight. For example, 0.5% of
                // 30000 gives 150.00.
                pesoTolerancia = BigDecimalUtil.getRounded(vo.asBigDecimal("PESOSAIDA").multiply(vo.asBigDecimalOrZero("PERCTOLERANCIA")).divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX),2);
                BigDecimal pesoQuebraVlr = vo.asBigDecimal("PESOSAIDA").subtract(vo.asBigDecimalOrZero("PESOCHEGADA"));
                BigDecimal pesoQuebraFrete = vo.asBigDecimal("PESOSAIDA").subtract(vo.asBigDecimalOrZero("PESOCHEGADA"));
                // Only the shortage beyond the tolerance is charged at merchandise value. With
                // 30000 leaving and 29800 arriving, the shortage is 200, of which 50 is charged.
                // At VLRMERCADORIA 60000 the unit value is 2, so VLRQUEBRAMERC becomes 100.00.
                if (pesoQuebraVlr.doubleValue() > pesoTolerancia.doubleValue()) {
                    pesoQuebraVlr = pesoQuebraVlr.subtract(pesoTolerancia);
                } else {
                    pesoQuebraVlr = BigDecimal.ZERO;
                }
                vlrQuebraMerc = BigDecimalUtil.getRounded(pesoQuebraVlr.multiply(vlrMercadoriaUnitaria), 2);
                // The freight shortage ignores the tolerance and is only clamped at zero when more
                // weight arrives than left. In the example, 200 × (2980 / 30000) ≈ 19.87.
                if (pesoQuebraFrete.doubleValue() < 0) {
                    pesoQuebraFrete = BigDecimal.ZERO;
                }

                BigDecimal vlrFreteUnitario = vlrFrete.divide(vo.asBigDecimal("PESOSAIDA"), BigDecimalUtil.MATH_CTX);
                vlrQuebraPeso = BigDecimalUtil.getRounded(pesoQuebraFrete.multiply(vlrFreteUnitario), 2);
                vo.setProperty("PESOTOLERANCIA", pesoTolerancia);
                vo.setProperty("VLRFRETE", vlrFrete);
                vo.setProperty("VLRUNITMERCADORIA", BigDecimalUtil.getRounded(vlrMercadoriaUnitaria, 2));
                vo.setProperty("VLRQUEBRAMERC", vlrQuebraMerc);
                vo.setProperty("VLRQUEBRAPESO", vlrQuebraPeso);
        }
        BigDecimal vlrAdiantamento = vo.asBigDecimalOrZero("VLRADIANTAMENTO");
        BigDecimal vlrOutros = vo.asBigDecimalOrZero("VLROUTROSDESCONTOS");
        BigDecimal vlrSeguro = vo.asBigDecimalOrZero("VLRSEGURO");
        BigDecimal vlrCredito = vo.asBigDecimalOrZero("VLROUTROSCREDITOS");

        // Balance = freight − advance − both shortage charges − other discounts − insurance +
        // other credits, rounded to 2 places.
        vo.setProperty("VLRSALDOFRETE", BigDecimalUtil.getRounded(vlrFrete.subtract(vlrAdiantamento)
            .subtract(vlrQuebraPeso).subtract(vlrQuebraMerc).subtract(vlrOutros).subtract(vlrSeguro).add(vlrCredito), 2));
    }
}
