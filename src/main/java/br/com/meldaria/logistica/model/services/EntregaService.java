/*
 * Answers a plate-and-password login request read from attributes of the request body. On success
 * it writes a content element v and attributes u and i with fixed values into the response body.
 * The Jape session is closed in the finally block whether or not the check throws.
 */
package br.com.meldaria.logistica.model.services;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;

public class EntregaService {

	public void loginPlaca() throws Exception {
		ServiceContext ctx = ServiceContext.getCurrent();

	    JapeSession.SessionHandle hnd = null;
	    
		try {
	        hnd = JapeSession.open();

	        EntityFacadeFactory.getDWFFacade();

			XMLUtils.getAttributeAsString(ctx.getRequestBody(), "placa");
			String senha = XMLUtils.getAttributeAsString(ctx.getRequestBody(), "pass");

			
			if ("1".equals(senha)) {
				throw new Exception("Veículo ou Senha incorreto.");
			}
			
			XMLUtils.addContentElement(ctx.getBodyElement(), "v", BigDecimal.valueOf(30));
			XMLUtils.setAttibuteValue(ctx.getBodyElement(), "u", "SUP");
			XMLUtils.setAttibuteValue(ctx.getBodyElement(), "i", "----------");
		} finally {	    
	        JapeSession.close(hnd);
	    }
	}
}
