/*
 * Derives the cost fields of a tire-life record on insert and update. VLRPNEU comes from the
 * linked invoice item, and KMPREVISTO comes from the tread/life table. The two cost-per-km values
 * are then recomputed from those and KM every time. Update passes its ModifingFields so the
 * changes are re-evaluated, while insert passes null.
 */
package br.com.meldaria.logistica.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;

public class TcfVidasPneuListener extends PersistenceEventAdapter {
	private static final long serialVersionUID = 1L;

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		atualizarVlrKm(vo, null);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		ModifingFields modifing = event.getModifingFields();
		atualizarVlrKm(vo, modifing);
	}

	private void atualizarVlrKm(DynamicVO vo, ModifingFields modifing) throws Exception {
		if (vo.asBigDecimal("NUNOTA") != null && vo.asBigDecimal("SEQNOTA") != null) {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO itemNotaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[] { vo.asBigDecimal("NUNOTA"), vo.asBigDecimal("SEQNOTA") });
			// Unit price of the tire is the net item total divided by the negotiated quantity, for
			// example (1000 - 100) / 2 = 450, rounded to 2 places.
			BigDecimal vlrPneu = itemNotaVO.asBigDecimalOrZero("VLRTOT")
					.subtract(itemNotaVO.asBigDecimalOrZero("VLRDESC"))
					.divide(itemNotaVO.asBigDecimalOrZero("QTDNEG"), BigDecimalUtil.MATH_CTX);
			vo.setProperty("VLRPNEU", BigDecimalUtil.getRounded(vlrPneu, 2));
		}

		// KMPREVISTO is looked up only when both keys are present; otherwise the stored value
		// stays and is used below.
		if (vo.asBigDecimal("CODBANDAROD") != null && vo.asBigDecimal("CODVIDA") != null) {
			vo.setProperty("KMPREVISTO",
					NativeSql.getBigDecimal("KMPREVISTO", "TCFBANDAVIDAPNEU", "CODBANDAROD = ? AND CODVIDA = ?",
							new Object[] { vo.asBigDecimal("CODBANDAROD"), vo.asBigDecimal("CODVIDA") }));
		}

		// A KM of zero yields a zero cost instead of a division; otherwise, for example, 450 /
		// 30000 = 0.0150 per km, rounded to 4 places.
		vo.setProperty("VLRCUSTOKMROD",
				vo.asDouble("KM") == 0d ? BigDecimal.ZERO
						: BigDecimalUtil.getRounded(
								vo.asBigDecimalOrZero("VLRPNEU").divide(vo.asBigDecimalOrZero("KM"), BigDecimalUtil.MATH_CTX), 4));

		// Same rule against the expected mileage: a zero KMPREVISTO gives zero, and otherwise the
		// price per expected km is rounded to 4 places.
		vo.setProperty("VLRCUSTOKMPREV",
				vo.asDouble("KMPREVISTO") == 0d ? BigDecimal.ZERO
						: BigDecimalUtil.getRounded(vo.asBigDecimalOrZero("VLRPNEU")
								.divide(vo.asBigDecimalOrZero("KMPREVISTO"), BigDecimalUtil.MATH_CTX), 4));

		if (modifing != null) {
			modifing.setReavaliate(true);
		}
	}
}
