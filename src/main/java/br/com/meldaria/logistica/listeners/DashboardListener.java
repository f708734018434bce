/*
 * Stops users from updating or deleting built-in dashboards, which are those whose NUDSB is above
 * 1000000000. Internal code that sets the session flag is let through.
 */
package br.com.meldaria.logistica.listeners;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

public class DashboardListener extends PersistenceEventAdapter {

	private static final long serialVersionUID = 1L;

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		validar(vo);
	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		validar(vo);
	}

	private void validar(DynamicVO vo) throws Exception {
		// Se não foi definida a session property, significa que o usuário alterou
		// diretamente a tela. Não permite que seja alterado.
		boolean alterandoInternamente = JapeSession.getPropertyAsBoolean("br.com.meldaria.logistica.alterando.dashboard", Boolean.FALSE);

		// The comparison is strict, so NUDSB 1000000000 can still be edited and 1000000001 cannot.
		// The HTML tags format the message in the screen's error dialog.
		if (vo.asDouble("NUDSB") > 1000000000 && !alterandoInternamente) {
			throw new Exception("<br/><br/><b>Dashboard interno não pode ser alterado. Caso deseje duplique e realize as adequações necessárias.</b><br/><br/>");
		}
	}
}
