/*
 * Looks up a vehicle composition by the codVeiculo request parameter and passes it to
 * RepomHelper.integrarDadosCadastroNacionalANTT. The helper's returned text is written to the
 * response body as a CDATA element named mensagem. The JapeSession opened at the start is closed
 * in finally whether or not the lookup or integration succeeds.
 */
package br.com.meldaria.logistica.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.logistica.helper.RepomHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;

import org.jdom.Element;

public class ComposicaoService
{
  public void validarComposicaoRepom()
    throws Exception
  {
    JapeSession.SessionHandle hnd = null;
    
    try {
      hnd = JapeSession.open();
      ServiceContext ctx = ServiceContext.getCurrent();
      EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
      
      Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
      BigDecimal codVeiculo = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElem, "codVeiculo");
      
      // The primary-key array holds only codVeiculo, so TmsComposicao is looked up by the vehicle
      // code alone.
      DynamicVO composicaoVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsComposicao", new Object[] { codVeiculo });
      RepomHelper repomHelper = new RepomHelper();
      String mensagem = repomHelper.integrarDadosCadastroNacionalANTT(composicaoVO);

      // CDATA keeps characters such as < and & in the message as literal text in the XML response.
      XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "mensagem", mensagem);
    } finally {
      
      JapeSession.close(hnd);
    } 
  }
}
