/*
 * Guards and maintains the odometer history in TMSVEIHKM for each vehicle. Before an insert or
 * update, validarKm rejects a future reference day. For vehicles flagged CAVALO it also checks
 * that the new KM fits between the neighbouring readings and within the configured percentage
 * above the previous one. After an insert, update or delete, atualizarMediaKmDiario rebuilds the
 * vehicle's daily average and current KM from the whole history and writes both back onto the
 * Veiculo entity.
 */
package br.com.meldaria.logistica.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class TmsHistoricoKmListener extends PersistenceEventAdapter {

	private static final long serialVersionUID = 1L;

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {

		DynamicVO vo = (DynamicVO) event.getVo();
		validarKm(vo);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {

		DynamicVO vo = (DynamicVO) event.getVo();
		validarKm(vo);
	}

	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {

		DynamicVO vo = (DynamicVO) event.getVo();
		atualizarMediaKmDiario(vo);
	}

	@Override
	public void afterUpdate(PersistenceEvent event) throws Exception {

		DynamicVO vo = (DynamicVO) event.getVo();
		atualizarMediaKmDiario(vo);
	}

	@Override
	public void afterDelete(PersistenceEvent event) throws Exception {

		DynamicVO vo = (DynamicVO) event.getVo();
		atualizarMediaKmDiario(vo);
	}

	/**
	 * Throws with a user-facing message on the first rule broken and returns normally otherwise.
	 */
	private void validarKm(DynamicVO vo) throws Exception {

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO configVO;
		BigDecimal km, ultimoKm, proximoKm;
		Timestamp dtReferencia;

		// The configuration row is read by primary key 1, and only its PERCMAXDIFKM is used below.
		configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TcfConfiguracao", BigDecimal.ONE);

		// A missing KM is checked as zero.
		km = vo.asBigDecimalOrZero("KM");
		dtReferencia = vo.asTimestamp("DHREFERENCIA");

		// A missing date is taken as now, so the neighbours are searched around the present
		// moment. The comparison clears the time part, so any time on today passes and only a
		// later day is rejected.
		if (dtReferencia == null) {
			dtReferencia = TimeUtils.getNow();
		} else if (TimeUtils.clearTime(dtReferencia).compareTo(new Timestamp(TimeUtils.getToday())) > 0) {
			throw new Exception("Não é possível registrar lançamentos com data futura.");
		}

		DynamicVO veiculoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", vo.asBigDecimal("CODVEICULO"));
		// Only vehicles with CAVALO equal to "S" get the KM checks; other vehicles only go through
		// the date check above.
		if ("S".equals(veiculoVO.asString("CAVALO"))) {
			// Procura o último Km registrado até a data informada
			ultimoKm = BigDecimalUtil
				.getValueOrZero(NativeSql.getBigDecimal("MAX(H.KM)", "TMSVEIHKM H",
					"H.CODVEICULO = ? AND H.SEQUENCIA <> ? AND H.DHREFERENCIA = (SELECT MAX(H2.DHREFERENCIA) FROM TMSVEIHKM H2 WHERE H2.CODVEICULO = H.CODVEICULO AND H2.DHREFERENCIA <= ? AND H2.SEQUENCIA <> ?)",
					new Object[] {
							vo.asBigDecimal("CODVEICULO"),
							vo.asBigDecimalOrZero("SEQUENCIA"),
							dtReferencia,
							vo.asBigDecimalOrZero("SEQUENCIA") }));

			// Procura o próximo Km registrado a partir da data informada
			proximoKm = BigDecimalUtil
				.getValueOrZero(NativeSql.getBigDecimal("MIN(H.KM)", "TMSVEIHKM H",
					"H.CODVEICULO = ? AND H.SEQUENCIA <> ? AND H.DHREFERENCIA = (SELECT MIN(H2.DHREFERENCIA) FROM TMSVEIHKM H2 WHERE H2.CODVEICULO = H.CODVEICULO AND H2.DHREFERENCIA >= ? AND H2.SEQUENCIA <> ?)",
					new Object[] {
							vo.asBigDecimal("CODVEICULO"),
							vo.asBigDecimalOrZero("SEQUENCIA"),
							dtReferencia,
							vo.asBigDecimalOrZero("SEQUENCIA") }));

			// The row being edited is left out of both searches through SEQUENCIA, with zero used
			// when it has none yet. When several readings share the nearest date, the highest KM
			// counts as previous and the lowest as next. A previous value of zero means no earlier
			// reading and skips both lower-side checks.
			if(ultimoKm.doubleValue() != 0 ) {
				if (km.doubleValue() < ultimoKm.doubleValue()) {
					throw new Exception(String.format("Não será possível realizar o lançamento. O Km informado(%s) não pode ser inferior ao último Km registrado(%s).", km, ultimoKm));
				} else if ( configVO.asDouble("PERCMAXDIFKM") > 0) {
					BigDecimal diferencaAceita;

					// The allowed increase is a percentage of the previous reading. With a
					// previous KM of 10000 and PERCMAXDIFKM 5, it is 10000 * 5 / 100 = 500, so
					// 10500 passes and 10501 is rejected.
					diferencaAceita = ultimoKm.multiply(configVO.asBigDecimal("PERCMAXDIFKM")).divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX);

					if (km.doubleValue() > ultimoKm.add(diferencaAceita).doubleValue())
						throw new Exception(String.format("Não será possível realizar o lançamento. O Km informado(%s) esta superior ao percentual máximo aceito em relação ao último Km lançado(%s).", km, ultimoKm));
				}
			}

			// The next reading bounds the value from above, and an equal KM is accepted.
			if ( proximoKm.doubleValue() != 0 && km.doubleValue() > proximoKm.doubleValue() ) {
				throw new Exception(String.format("Não será possível realizar o lançamento. O Km informado(%s) não pode ser superior ao último Km registrado(%s).", km, proximoKm));
			}
		}
	}

	private void atualizarMediaKmDiario(DynamicVO vo) throws Exception {

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		PersistentLocalEntity persistent;
		DynamicVO veiculoVO;
		BigDecimal kmAtual;
		BigDecimal codVeiculo = vo.asBigDecimal("CODVEICULO");

		// The persistent entity is loaded, not just a VO, so the values set below can be written
		// back at the end.
		persistent = dwfEntityFacade.findEntityByPrimaryKey("Veiculo", codVeiculo);
		veiculoVO = (DynamicVO) persistent.getValueObject();

		Timestamp dtMenorReferencia = NativeSql
			.getTimestamp("MIN(DHREFERENCIA)", "TMSVEIHKM", "CODVEICULO = ?", new Object[] { codVeiculo });

		Timestamp dtMaiorReferencia = NativeSql
			.getTimestamp("MAX(DHREFERENCIA)", "TMSVEIHKM", "CODVEICULO = ?", new Object[] { codVeiculo });

		// Both dates are null only when the vehicle has no history left, for example after its
		// last row is deleted. In that case KMRODADODIA keeps its previous value.
		if ((dtMenorReferencia != null) && (dtMaiorReferencia != null)) {
			BigDecimal kmMediaDia;

			BigDecimal menorKm = BigDecimalUtil.getValueOrZero(
				NativeSql.getBigDecimal("MIN(KM)", "TMSVEIHKM", "CODVEICULO = ? AND DHREFERENCIA = ?", new Object[] { codVeiculo, dtMenorReferencia }));

			BigDecimal maiorKm = BigDecimalUtil.getValueOrZero(
				NativeSql.getBigDecimal("MAX(KM)", "TMSVEIHKM", "CODVEICULO = ? AND DHREFERENCIA = ?", new Object[] { codVeiculo, dtMaiorReferencia }));

			// The span runs from the earliest reading to the latest, taking the lowest KM on the
			// first date and the highest on the last. If the difference is 30 and the readings are
			// 1000 and 1600, the average is 600 / 30 = 20.00.
			BigDecimal qtdDiasPeriodo = BigDecimalUtil.valueOf(TimeUtils.getDifference(dtMaiorReferencia, dtMenorReferencia));

			BigDecimal qtdKmPeriodo = maiorKm.subtract(menorKm);

			// A zero span, such as every reading on one date, skips the division and leaves the
			// average unchanged. Because intValue truncates, a span below 1 also counts as zero.
			if (qtdDiasPeriodo.intValue() != 0) {

				kmMediaDia = BigDecimalUtil
					.getRounded(qtdKmPeriodo.divide(qtdDiasPeriodo, BigDecimalUtil.MATH_CTX), 2);

				veiculoVO.setProperty("KMRODADODIA", kmMediaDia);
			}

		}

		// Procura o último Km registrado
		kmAtual = BigDecimalUtil
			.getValueOrZero(NativeSql.getBigDecimal("MAX(H.KM)", "TMSVEIHKM H",
				"H.CODVEICULO = ? AND H.DHREFERENCIA = (SELECT MAX(H2.DHREFERENCIA) FROM TMSVEIHKM H2 WHERE H2.CODVEICULO = ?)",
				new Object[] { codVeiculo, codVeiculo }));

		// With no history this sets KMATUAL to zero.
		veiculoVO.setProperty("KMATUAL", kmAtual);

		// Setting the value object back is what stores KMRODADODIA and KMATUAL on the vehicle.
		persistent.setValueObject((EntityVO) veiculoVO);
	}

}
