/*
 * When an MDF-e event with code "110112" is inserted, writes one TmsHistoricoMDFe row with status
 * "6" for each load order of the event's trip.
 */
package br.com.meldaria.logistica.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.util.Collection;

public class EventoMDFListener extends PersistenceEventAdapter {

	private static final long serialVersionUID = 1L;

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		if ("110112".equals(vo.asString("CODEVE"))) {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			
			// Load orders are matched only by the event's NUVIAG. A trip with no load orders
			// produces no history rows.
			Collection<DynamicVO> ordemCarga = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("OrdemCarga", "this.NUVIAG = " + vo.asBigDecimal("NUVIAG")));

			// Para cada ordem de carga da viagem, registra o encerramento do manifesto
			// no historico
			for (DynamicVO ordemCargaVO : ordemCarga) {
				// The manifest key comes from the event alone, so every iteration loads the same
				// manifest. Only CODEMP and ORDEMCARGA change from row to row.
				DynamicVO manifestoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Manifesto", new Object[] { vo.asBigDecimal("NUVIAG"), vo.asBigDecimal("SEQMDFE") });

				DynamicVO historicoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("TmsHistoricoMDFe");
				historicoVO.setProperty("NUVIAG", vo.asBigDecimal("NUVIAG"));
				historicoVO.setProperty("SEQMDFE", vo.asBigDecimal("SEQMDFE"));
				historicoVO.setProperty("CODEMP", ordemCargaVO.asBigDecimal("CODEMP"));
				historicoVO.setProperty("ORDEMCARGA", ordemCargaVO.asBigDecimal("ORDEMCARGA"));
				historicoVO.setProperty("CHAVEMDFE", manifestoVO.asString("CHAVEMDFE"));
				historicoVO.setProperty("NUMMDFE", manifestoVO.asBigDecimal("NUMMDFE"));
				historicoVO.setProperty("STATUSMDFE", "6");
				// Rows are created while the event row is still being inserted. If any creation
				// fails, the exception propagates out of beforeInsert.
				dwfEntityFacade.createEntity("TmsHistoricoMDFe", (EntityVO) historicoVO);
			}

		}

	}
}
