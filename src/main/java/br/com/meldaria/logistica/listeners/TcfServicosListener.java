/*
 * Guards and fills the service lines of a service order (TcfOrdemServico, keyed by NUOS) as they
 * are inserted, updated or deleted. Each before-hook that validates first rejects the change when
 * the order's STATUS is F, and update and delete also reject a line already tied to a requisition
 * note. Insert and update recompute VLRTOT and TEMPO from the line's own fields. A manual insert
 * also marks the line, and an order still in A, as E. When the session flag for automatic
 * insertion is true, insert skips all of this.
 */
package br.com.meldaria.logistica.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;

/**
 * Listener de persistência dos Serviços de uma Ordem de Serviço.
 */
public class TcfServicosListener extends PersistenceEventAdapter {
	private static final long serialVersionUID = 1L;
	private static final String STATUS_ABERTA = "A";
	private static final String STATUS_FECHADA = "F";
	private static final String STATUS_EM_EXECUCAO = "E";

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		// The property defaults to false, so ordinary inserts take the full path; only a caller
		// that sets it bypasses the closed-order check, the value recalculation and the status
		// change.
		boolean inserindoAutomaticamente = JapeSession.getPropertyAsBoolean("me.handz.inserindo.os.automaticamente", Boolean.FALSE);
		if (!inserindoAutomaticamente) {		
			validarOSFechada(vo);
			atualizaValores(vo);
			
			//O serviço inserido já inicia Em execução; a OS aberta também passa para Em execução.
			vo.setProperty("STATUS", STATUS_EM_EXECUCAO);
			vo.setProperty("DATAINI", TimeUtils.getNow());

			// The order is loaded as a persistent entity rather than a plain VO, so setValueObject
			// writes the new status back.
			PersistentLocalEntity persistentCab = dwfEntityFacade.findEntityByPrimaryKey("TcfOrdemServico", vo.asBigDecimal("NUOS"));
			DynamicVO cabVO = (DynamicVO) persistentCab.getValueObject();
			if (STATUS_ABERTA.equals(cabVO.asString("STATUS"))) {
				cabVO.setProperty("STATUS", STATUS_EM_EXECUCAO);
				persistentCab.setValueObject((EntityVO) cabVO);
			}
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		ModifingFields modifing = event.getModifingFields();

		validarOSFechada(vo);
		// The requisition check runs only when product, quantity or unit price change, so other
		// fields such as the dates stay editable after a requisition exists.
		if (modifing.isModifingAny("CODPROD,QTD,VLRUNIT")) {
			validarRequisicao(vo);
		}

		atualizaValores(vo);
		
		// Flags the modified fields for re-evaluation, since this hook has itself changed VLRTOT
		// and TEMPO.
		modifing.setReavaliate(true);
	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		validarOSFechada(vo);
		validarRequisicao(vo);
	}

	private void validarRequisicao(DynamicVO vo) throws Exception {
		// A line counts as requisitioned only when both NUNOTA and SEQNOTA are set; if either is
		// null the change goes through.
		if (vo.asBigDecimal("NUNOTA") != null && vo.asBigDecimal("SEQNOTA") != null) {
			throw new Exception("Não é permitido alterar nem excluir Serviços pois já existe requisição gerada.");
		}
	}

	private void validarOSFechada(DynamicVO vo) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TcfOrdemServico", vo.asBigDecimal("NUOS"));
		if (STATUS_FECHADA.equals(cabVO.asString("STATUS"))) {
			throw new Exception("Não é permitido alterar nem excluir Serviços para OS fechada");
		}
	}
	
	private void atualizaValores(DynamicVO vo) {
		// Both values must be positive; if either is zero or missing, VLRTOT keeps its earlier
		// value instead of being zeroed. For example, QTD 3 and VLRUNIT 12.50 give 37.50.
		if (vo.asDouble("VLRUNIT") > 0 && vo.asDouble("QTD") > 0) {
			vo.setProperty("VLRTOT", vo.asBigDecimalOrZero("QTD").multiply(vo.asBigDecimalOrZero("VLRUNIT")));
		}

		if (vo.asTimestamp("DATAINI") != null && vo.asTimestamp("DATAFIN") != null) {
			// Minutes from DATAINI to DATAFIN, turned into a time value by minutes2Time; for
			// example, 08:00 to 09:30 gives 90 minutes.
			long minutos = TimeUtils.getDifferenceInMinutes(vo.asTimestamp("DATAFIN"), vo.asTimestamp("DATAINI"));
			vo.setProperty("TEMPO", TimeUtils.minutes2Time(BigDecimal.valueOf(minutos)));
		}
	}
}
