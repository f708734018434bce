/*
 * Records the exit of a gate-control entry. It reads nuControle from the request's params element
 * and loads the TcfControlePortaria row with that key. It stamps DHSAI with the current time and
 * CODUSUSAI with the authenticated user's id, writes the value object back, and returns the key.
 * The Jape session opened first is closed in the finally block whether or not a step throws.
 */
package br.com.meldaria.logistica.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.jdom.Element;

public class ControlePortariaTCFService {
	
	public void efetuarSaida() throws Exception {
	    JapeSession.SessionHandle hnd = null;
		try {
	        hnd = JapeSession.open();
	        ServiceContext ctx = ServiceContext.getCurrent();
	         
	        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	        
	        Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
	        
	        BigDecimal nuControle = XMLUtils.getAttributeAsBigDecimal(paramsElem, "nuControle");
	        Timestamp agora = new Timestamp(System.currentTimeMillis());
	        BigDecimal usuarioLogado = ((AuthenticationInfo)ctx.getAutentication()).getUserID();
	        
	        PersistentLocalEntity persistent;
	        DynamicVO portariaVO;
	        
			// The key is passed as a one-element Object array, so nuControle alone identifies the
			// row.
			persistent = dwfEntityFacade.findEntityByPrimaryKey("TcfControlePortaria", new Object[] { nuControle });
			portariaVO = (DynamicVO) persistent.getValueObject();
			portariaVO.setProperty("DHSAI", agora);
			portariaVO.setProperty("CODUSUSAI", usuarioLogado);
			
			// The setProperty calls above only change the value object taken from the entity, and
			// this call hands that object back to the entity.
			persistent.setValueObject((EntityVO) portariaVO);
			
			Element result = new Element("result");
			
			// The response holds only the key, as CDATA under result/NUCONTROLE.
			XMLUtils.addCDATAContentElement(result, "NUCONTROLE", nuControle);
			
			ctx.getBodyElement().addContent(result);
		} finally {	    
	        JapeSession.close(hnd);
	    }
	}
}
