/*
 * Fills a vehicle's TIPOROD and TIPOCAR. TIPOROD comes from the TIPRODMDFE of the TmsTipoRodado
 * row found by CODTIPRD, and TIPOCAR from the TIPCARMDFE of the TmsTipoCarroceria row found by
 * CODTIPCAR. Inserts look up whichever of these codes is non-null. Updates look up only the codes
 * being changed, so an update that touches neither keeps the stored values. A null code leaves its
 * matching field as it is.
 */
package br.com.meldaria.logistica.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

public class VeiculoListener extends PersistenceEventAdapter {

	private static final long serialVersionUID = 1L;

	@Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		if (vo.asString("CODTIPRD") != null) {
		    // CODTIPRD is read as a string key, while CODTIPCAR below is numeric, matching the
		    // asString and asBigDecimal reads.
		    DynamicVO tipoRodadoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsTipoRodado", vo.asString("CODTIPRD"));
		    vo.setProperty("TIPOROD", tipoRodadoVO.asString("TIPRODMDFE"));
		}

		if (vo.asBigDecimal("CODTIPCAR") != null) {
		    DynamicVO tipoCarroceriaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsTipoCarroceria", vo.asBigDecimal("CODTIPCAR"));
		    vo.setProperty("TIPOCAR", tipoCarroceriaVO.asString("TIPCARMDFE"));
		}
    }

    @Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
    	DynamicVO vo = (DynamicVO) event.getVo();
		ModifingFields modifing = event.getModifingFields();

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		if (modifing.isModifing("CODTIPRD") && vo.asString("CODTIPRD") != null) {
		    DynamicVO tipoRodadoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsTipoRodado", vo.asString("CODTIPRD"));
		    vo.setProperty("TIPOROD", tipoRodadoVO.asString("TIPRODMDFE"));
		    // Since the listener changed TIPOROD itself, the modifying-fields set is flagged for
		    // reevaluation; the same is done for TIPOCAR below.
		    modifing.setReavaliate(true);
		}

		if (modifing.isModifing("CODTIPCAR") && vo.asBigDecimal("CODTIPCAR") != null) {
		    DynamicVO tipoCarroceriaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsTipoCarroceria", vo.asBigDecimal("CODTIPCAR"));
		    vo.setProperty("TIPOCAR", tipoCarroceriaVO.asString("TIPCARMDFE"));
		    modifing.setReavaliate(true);
		}
	}
}
