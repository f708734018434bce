/*
 * Validates the cron trigger expression in EXPGATILHO before a scheduler record is inserted or
 * updated, and stores the next fire time in DHPROXEXEC. The validation runs first, so an invalid
 * expression is rejected by the platform check before Quartz parses it.
 */
package br.com.meldaria.logistica.listeners;

import br.com.meldaria.acaoagendada.ScheduledActionsUtils;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.TimeUtils;

import java.sql.Timestamp;
import java.util.Date;

import org.quartz.impl.triggers.CronTriggerImpl;

public class TmsAgendadorProcedaListener extends PersistenceEventAdapter {
	private static final long serialVersionUID = 1L;
	/**
	 * Type code passed to the trigger validation together with the expression.
	 */
	private static final String EXPRESSAO_CRON = "C";
	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		validateExpression(vo);
		atualizarProximaExecucao(vo);
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		validateExpression(vo);
		atualizarProximaExecucao(vo);
	}
	
	private void validateExpression(DynamicVO vo) throws Exception {
		String expression = vo.asString("EXPGATILHO");
		ScheduledActionsUtils.validateTriggerExpression(expression, EXPRESSAO_CRON);
	}
	
	private void atualizarProximaExecucao(DynamicVO vo) throws Exception {
		// The trigger is used only to compute times and is never scheduled. getFireTimeAfter gives
		// the first firing strictly after now; for example, "0 0 2 * * ?" evaluated at 15:00
		// yields 02:00 the next day.
		CronTriggerImpl tr = new CronTriggerImpl();
		tr.setCronExpression(vo.asString("EXPGATILHO"));
		Date nextFireAt = tr.getFireTimeAfter(TimeUtils.getNow());
		vo.setProperty("DHPROXEXEC", new Timestamp(nextFireAt.getTime()));
	}
}
