/*
 * Before each insert or update of a row, forces QTDEPAD to 1 when it is missing, zero or negative.
 */
package br.com.meldaria.logistica.listeners;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;

public class TcfProdNaoConformCheckListListener extends PersistenceEventAdapter {

	private static final long serialVersionUID = 1L;
	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		
		if(vo != null) {
			validarCampos(vo);
		}
		
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		
		if(vo != null) {
			validarCampos(vo);
		}
		
	}
	
	private void validarCampos(DynamicVO vo) throws Exception {
		// asBigDecimalOrZero turns null into 0 and intValue drops the fraction, so 0.5 also counts
		// as 0 and is replaced by 1.
		if(vo.asBigDecimalOrZero("QTDEPAD").intValue() <= 0) {
			vo.setProperty("QTDEPAD", BigDecimal.ONE);
		}
		
	}
	
}
