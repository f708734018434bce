/*
 * Listener for vehicle checklists that mirrors the inspection KM and date into TmsHistoricoKm rows
 * with ORIGEM 'CH', keyed by vehicle and CODCHECKLIST. Insert creates a row when configuration row
 * 1 has ATUALIZAKMVEICHECK "S", an update that changes KMVISTORIA or DTVISTORIA rewrites the
 * matching rows, and delete removes them.
 */
package br.com.meldaria.logistica.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.util.Collection;

@SuppressWarnings("rawtypes")
public class TcfChecklistListener extends PersistenceEventAdapter {

	private static final long serialVersionUID = 1L;

	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {

		DynamicVO vo = (DynamicVO) event.getVo();
		
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TcfConfiguracao", BigDecimal.ONE);
		// No check on KMVISTORIA here, so whatever the checklist holds, zero or null included, is
		// written as the KM.
		if (vo.asBigDecimal("CODVEICULO") != null && "S".equals(configVO.asString("ATUALIZAKMVEICHECK"))) {
			DynamicVO historicoMovimentoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("TmsHistoricoKm");
			historicoMovimentoVO.setProperty("CODVEICULO", vo.asBigDecimal("CODVEICULO"));
			historicoMovimentoVO.setProperty("ORIGEM", "CH");
			historicoMovimentoVO.setProperty("KM", vo.asBigDecimal("KMVISTORIA"));
			historicoMovimentoVO.setProperty("DHREFERENCIA", vo.asTimestamp("DTVISTORIA"));
			historicoMovimentoVO.setProperty("CODORIGEM", vo.asBigDecimal("CODCHECKLIST"));
			dwfEntityFacade.createEntity("TmsHistoricoKm", (EntityVO)historicoMovimentoVO);
		}
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {

		DynamicVO vo = (DynamicVO) event.getVo();
		ModifingFields modifing = event.getModifingFields();
		
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		// The configuration is not read on update; if no row was created at insert, the lookup
		// finds nothing and the loop does nothing. Rows are looked up with the vehicle currently
		// on the record.
		if (modifing.isModifingAny("KMVISTORIA,DTVISTORIA")) {
			Collection<PersistentLocalEntity> historicos = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("TmsHistoricoKm", "this.CODVEICULO = ? AND this.ORIGEM = 'CH' AND this.CODORIGEM = ?", new Object[] { vo.asBigDecimal("CODVEICULO"), vo.asBigDecimal("CODCHECKLIST") }));
			for (PersistentLocalEntity persistent : historicos) {
				DynamicVO historicoMovimentoVO = (DynamicVO) persistent.getValueObject();
				historicoMovimentoVO.setProperty("KM", vo.asBigDecimal("KMVISTORIA"));
				historicoMovimentoVO.setProperty("DHREFERENCIA", vo.asTimestamp("DTVISTORIA"));
				persistent.setValueObject((EntityVO)historicoMovimentoVO);
			}
		}
	}
	
	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		// Removal runs whatever the configuration says; when no matching rows exist, nothing is
		// removed.
		dwfEntityFacade.removeByCriteria(new FinderWrapper("TmsHistoricoKm", "this.CODVEICULO = ? AND this.ORIGEM = 'CH' AND this.CODORIGEM = ?", new Object[] { vo.asBigDecimal("CODVEICULO"), vo.asBigDecimal("CODCHECKLIST") }));
	}
}
