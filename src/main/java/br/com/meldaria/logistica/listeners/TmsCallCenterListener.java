/*
 * Fills a call-center record from its invoice header on insert and blocks deletion when any linked
 * occurrence already has financial entries. Insert copies company, parties, vehicle, dates,
 * numbers and load order from CabecalhoNota, sums PESO from TGFNCT and sets STATUS to E. When
 * there is a load order, insert also takes the driver, the ANTT owner and the departure time from
 * OrdemCarga. Delete checks every occurrence with the record's CODCAL.
 */
package br.com.meldaria.logistica.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.util.Collection;

public class TmsCallCenterListener extends PersistenceEventAdapter {
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		// Filling runs only for a record that has an invoice but no company yet, so a record whose
		// CODEMP is already set keeps the values it was given.
		if (vo.asBigDecimal("NUNOTA") != null && vo.asBigDecimal("CODEMP") == null) {
			EntityFacade dwfEntidyFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO notaVO = (DynamicVO) dwfEntidyFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", vo.asBigDecimal("NUNOTA"));

			// getValueOrZero turns a null sum, such as when no rows match, into zero.
			BigDecimal peso = BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("SUM(PESO)", "TGFNCT", "NUNOTA = ?", new Object[] { vo.asBigDecimal("NUNOTA") }));

			vo.setProperty("CHAVECTE", notaVO.asString("CHAVECTE"));
			vo.setProperty("CODEMP", notaVO.asBigDecimal("CODEMP"));
			vo.setProperty("CODEMPNEGOC", notaVO.asBigDecimal("CODEMPNEGOC"));
			vo.setProperty("CODPARC", notaVO.asBigDecimal("CODPARC"));
			vo.setProperty("CODPARCDEST", notaVO.asBigDecimal("CODPARCDEST"));
			vo.setProperty("CODPARCREMETENTE", notaVO.asBigDecimal("CODPARCREMETENTE"));
			vo.setProperty("CODVEICULO", notaVO.asBigDecimal("CODVEICULO"));
			vo.setProperty("DTNEG", notaVO.asTimestamp("DTNEG"));
			vo.setProperty("NUMNOTA", notaVO.asBigDecimal("NUMNOTA"));
			vo.setProperty("ORDEMCARGA", notaVO.asBigDecimal("ORDEMCARGA"));
			vo.setProperty("PESO", peso);
			vo.setProperty("STATUS", "E");

			// asInt treats a load order of 0 as none, which skips the OrdemCarga lookup.
			if (notaVO.asInt("ORDEMCARGA") > 0) {
				DynamicVO ordemCargaVO = (DynamicVO) dwfEntidyFacade.findEntityByPrimaryKeyAsVO("OrdemCarga", new Object[] { notaVO.asBigDecimal("CODEMP"), notaVO.asBigDecimalOrZero("ORDEMCARGA") });
				vo.setProperty("CODMOTORISTA", ordemCargaVO.asBigDecimal("CODPARCMOTORISTA"));
				vo.setProperty("CODPARCANTT", ordemCargaVO.asBigDecimal("CODPARCPROPANTT"));
				vo.setProperty("DTSAIDA", ordemCargaVO.asTimestamp("DHSAIDA"));
			}
		}
	}

	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		EntityFacade dwfEntidyFacade = EntityFacadeFactory.getDWFFacade();
		Collection<DynamicVO> ocorrencias = dwfEntidyFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsOcorrenciasCallCenter", "this.CODCAL = ?", new Object[] { vo.asBigDecimal("CODCAL") }));

		// Receivable is checked before expense, so an occurrence with both entries reports the
		// receivable message; the first occurrence with either entry stops the delete.
		for (DynamicVO ocorrenciaVO : ocorrencias) {
			if (ocorrenciaVO.asBigDecimal("NUFINREC") != null) {
				throw new Exception(String.format("Não será possível remover o documento pois ele esta vinculado a uma Ocorrência que possui financeiro de Receita gerado. Call Center %s.", vo.asBigDecimal("CODCAL")));
			}
			else if (ocorrenciaVO.asBigDecimal("NUFINDESP") != null) {
				throw new Exception(String.format("Não será possível remover o documento pois ele esta vinculado a uma Ocorrência que possui financeiro de Despesa gerado. Call Center %s.", vo.asBigDecimal("CODCAL")));
			}
		}
	}
}
