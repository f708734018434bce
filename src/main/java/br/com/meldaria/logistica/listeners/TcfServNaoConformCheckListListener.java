/*
 * Before each insert or update, fills defaults on the row: QTDEPAD becomes 1 when missing or below
 * 1, and ATIVO becomes "N" when getEmptyAsNull finds it empty.
 */
package br.com.meldaria.logistica.listeners;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;

public class TcfServNaoConformCheckListListener extends PersistenceEventAdapter {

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
		// intValue drops the fraction, so a QTDEPAD of 0.5 counts as 0 and is replaced by 1.
		if(vo.asBigDecimalOrZero("QTDEPAD").intValue() <= 0) {
			vo.setProperty("QTDEPAD", BigDecimal.ONE);
		}
		
		if(StringUtils.getEmptyAsNull(vo.asString("ATIVO")) == null) {
			vo.setProperty("ATIVO", "N");
		}
		
	}
}
