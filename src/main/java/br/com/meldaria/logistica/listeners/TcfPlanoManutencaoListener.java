/*
 * Finishes the duplication of a maintenance plan. After a plan is inserted, if the session holds
 * an old plan's number under "old.plano.manutencao.duplicando", each vehicle row and then each
 * service row of that old plan is created again under the new plan's NUPLANO. An ordinary insert,
 * with that property absent, does nothing.
 */
package br.com.meldaria.logistica.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;

public class TcfPlanoManutencaoListener extends PersistenceEventAdapter {

	private static final long serialVersionUID = 1L;

	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		// The session property carries the source plan's number; null means this insert is not a
		// duplication.
		BigDecimal nuPlano = JapeSession.getPropertyAsBigDecimal("old.plano.manutencao.duplicando");

		if (nuPlano != null) {

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			/* Copia os veículos do plano antigo para o novo plano */

			Collection<DynamicVO> veiculosVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TcfManutencaoVeiculo", "this.NUPLANO = ?", nuPlano));

			Iterator<DynamicVO> veiculoIterator = veiculosVO.iterator();

			while (veiculoIterator.hasNext()) {
				DynamicVO veiculoVO = veiculoIterator.next();
				// Only NUPLANO is switched; every other field of the old row is passed to
				// createEntity as read.
				veiculoVO.setProperty("NUPLANO", vo.asBigDecimal("NUPLANO"));

				dwfEntityFacade.createEntity("TcfManutencaoVeiculo", (EntityVO) veiculoVO);
			}

			/* Adiciona os antigos serviços para o novo plano */

			Collection<DynamicVO> servicosVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TcfManutencaoServico", "this.NUPLANO = ?", nuPlano));

			Iterator<DynamicVO> servicoIterator = servicosVO.iterator();

			while (servicoIterator.hasNext()) {
				DynamicVO servicoVO = servicoIterator.next();
				servicoVO.setProperty("NUPLANO", vo.asBigDecimal("NUPLANO"));

				dwfEntityFacade.createEntity("TcfManutencaoServico", (EntityVO) servicoVO);
			}
		}
	}

}
