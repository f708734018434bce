/*
 * Rejects inserting or updating a row where both VLRPESO and VLRFIXO are positive, so only one of
 * the two prices can be filled.
 */
package br.com.meldaria.logistica.listeners;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

public class TmsFaixaPesoTabelaFreteListener extends PersistenceEventAdapter {

	private static final long serialVersionUID = 1L;

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		// Only values above zero count, so a row passes when both are zero or when just one is
		// zero.
		if (vo.asDouble("VLRPESO") > 0 && vo.asDouble("VLRFIXO") > 0) {
			throw new Exception("Não é permitodo informar o valor no campo 'Vlr Fixo' e ao mesmo tempo no campo 'Vlr por Kg'. Informe apenas um deles.");
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		if (vo.asDouble("VLRPESO") > 0 && vo.asDouble("VLRFIXO") > 0) {
			throw new Exception("Não é permitodo informar o valor no campo 'Vlr Fixo' e ao mesmo tempo no campo 'Vlr por Kg'. Informe apenas um deles.");
		}
	}
}
