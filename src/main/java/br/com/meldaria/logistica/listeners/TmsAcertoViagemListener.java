/*
 * Protects closed trip settlements and links fuel records to them. A settlement whose SITUACAO was
 * F and stays F cannot be updated, and one in F cannot be deleted. After every insert or update,
 * the driver's fuel records dated within DTINICIO to DTFINAL are attached as
 * TmsAcertoAbastecimento rows, provided they are not yet linked to any settlement.
 */
package br.com.meldaria.logistica.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;

public class TmsAcertoViagemListener extends PersistenceEventAdapter {

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		DynamicVO oldVO = (DynamicVO) event.getOldVO();
		event.getModifingFields();
		
		// Both the old and the new SITUACAO are checked, so the update that closes a settlement
		// and one that moves it out of F are still allowed.
		if("F".equals(vo.asString("SITUACAO")) && "F".equals(oldVO.asString("SITUACAO"))) {
			throw new Exception("Não é possível alterar acerto fechado. Nro do acerto: "+vo.asBigDecimal("NUACERTO"));
		}
	}
	
	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		if ("F".equals(vo.asString("SITUACAO"))) {
			throw new Exception("Néo é possível remover acerto fechado.");
		}
	}
	
	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		importarAbastecimentos(vo);
	}
	
	@Override
	public void afterUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		importarAbastecimentos(vo);
	}
	
	private void importarAbastecimentos(DynamicVO vo) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		BigDecimal codMotorista = vo.asBigDecimal("CODMOTORISTA");
		Timestamp dtInicial = vo.asTimestamp("DTINICIO");
		Timestamp dtFinal = vo.asTimestamp("DTFINAL");
		
		// If the driver or either date is missing, no records are imported.
		if(codMotorista != null && dtInicial != null && dtFinal != null) {
			// The NOT EXISTS clause skips records already in TMSACVABT, so running this after
			// every update does not link the same record twice. truncDate compares dates only, so
			// records from any hour of the final day are included.
			Collection<DynamicVO> abastecimentos = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TcfAbastecimento", "this.CODPARCMOTORISTA = ? AND NOT EXISTS(SELECT 1 FROM TMSACVABT ABT WHERE ABT.IDABT = this.IDABT) AND truncDate(this.DHABT) >= ? AND truncDate(this.DHABT) <= ?", new Object[] {codMotorista, dtInicial, dtFinal}));
			
			for(DynamicVO abastecimentoVO:abastecimentos) {
				// Each link starts from the entity's default values and then receives the
				// settlement key and the fuel record key.
				DynamicVO abastecimentoAcertoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("TmsAcertoAbastecimento");
				abastecimentoAcertoVO.setProperty("NUACERTO", vo.asBigDecimal("NUACERTO"));
				abastecimentoAcertoVO.setProperty("IDABT", abastecimentoVO.asBigDecimal("IDABT"));
				dwfEntityFacade.createEntity("TmsAcertoAbastecimento", (EntityVO) abastecimentoAcertoVO);
			}
		}
	}
}
