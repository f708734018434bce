package br.com.meldaria.logistica.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.logistica.helper.RepomHelper;
import br.com.meldaria.logistica.helper.SoapHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.util.Collection;
import org.jdom.Document;
import org.jdom.Element;

public class IntegracaoService {


    public void solicitarRoteiroRepom() throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            ServiceContext ctx = ServiceContext.getCurrent();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal codRota = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codRota");
            DynamicVO rotaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Rota", new Object[] { codRota });
            // The TMS configuration is read from the fixed key 1.
            DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);
            // Client code and signature are checked before the route fields, so a missing
            // configuration is reported even when the route is also incomplete.
            if (StringUtils.isEmpty(configVO.asString("CODCLIENTEREP"))) {
                throw new Exception("Código Cliente não configurado.");
            }
            if (StringUtils.isEmpty(configVO.asString("ASSINATURAREP"))) {
                throw new Exception("Assinatura Digital não configurada na rota.");
            }
            // asInt reports a null column as 0, so this one check catches both an empty city and a
            // zero city.
            if (rotaVO.asInt("CODCIDORIG") == 0) {
                throw new Exception("Cidade Origem não configurada na rota.");
            }
            if (rotaVO.asInt("CODCIDDEST") == 0) {
                throw new Exception("Cidade Destino não configurada.");
            }
            BigDecimal codCidOrig = rotaVO.asBigDecimal("CODCIDORIG");
            BigDecimal codCidDest = rotaVO.asBigDecimal("CODCIDDEST");
            BigDecimal getCodIBGEOrig = RepomHelper.getCodIBGE(codCidOrig);
            BigDecimal getCodIBGEDest = RepomHelper.getCodIBGE(codCidDest);
            // getValueOrZero makes a null IBGE code fail here, just like a zero one, before any
            // XML is built.
            if (BigDecimalUtil.getValueOrZero(getCodIBGEOrig).intValue() == 0) {
                throw new Exception("Código IBGE da Cidade Origem não configurada.");
            }
            if (BigDecimalUtil.getValueOrZero(getCodIBGEDest).intValue() == 0) {
                throw new Exception("Código IBGE da Cidade Destino não configurada.");
            }
            StringBuilder xmlBody = new StringBuilder();
            xmlBody.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:int=\"http://www.repom.com.br/RepomIntegracaoWs/Integracao\">");
            xmlBody.append("    <soapenv:Header/>");
            xmlBody.append("    <soapenv:Body>");
            xmlBody.append("\t\t<int:SolicitaRoteiro>");
            xmlBody.append("\t\t\t<int:strCliente>").append(configVO.asString("CODCLIENTEREP")).append("</int:strCliente>");
            xmlBody.append("\t\t\t<int:strAssinaturaDigital>").append(configVO.asString("ASSINATURAREP")).append("</int:strAssinaturaDigital>");
            xmlBody.append("\t\t\t<int:strXmlIn>");
            // The inner request travels as text inside CDATA in strXmlIn, so it is not parsed as
            // part of the SOAP envelope. Values appended into either part are not escaped.
            xmlBody.append("\t\t\t\t<![CDATA[<solicita_roteiros>");
            xmlBody.append("\t\t\t\t<roteiro>");
            xmlBody.append("\t\t\t\t\t<roteiro_codigo_cliente>").append(rotaVO.asBigDecimal("CODROTA")).append("</roteiro_codigo_cliente>");
            xmlBody.append("\t\t\t\t\t<cidade_origem_ibge>").append(getCodIBGEOrig).append("</cidade_origem_ibge>");
            xmlBody.append("\t\t\t\t\t<cidade_origem_cep />");
            xmlBody.append("\t\t\t\t\t<estado_origem>").append(RepomHelper.getNomeUF(codCidOrig)).append("</estado_origem>");
            xmlBody.append("\t\t\t\t\t<cidade_destino_ibge>").append(getCodIBGEDest).append("</cidade_destino_ibge>");
            xmlBody.append("\t\t\t\t\t<cidade_destino_cep />");
            xmlBody.append("\t\t\t\t\t<estado_destino>").append(RepomHelper.getNomeUF(codCidDest)).append("</estado_destino>");
            xmlBody.append("\t\t\t\t\t<tipo_processo_transporte>0</tipo_processo_transporte>");
            xmlBody.append("\t\t\t\t\t<tempo_previsto_viagem />");
            xmlBody.append("\t\t\t\t\t<tipo_local_quitacao />");
            xmlBody.append("\t\t\t\t\t<codigo_local_quitacao />");
            // ida_volta is 1 only when IDAEVOLTA holds exactly "IDAVOLTA". Any other value,
            // including null, sends 0.
            xmlBody.append("\t\t\t\t\t<ida_volta>").append("IDAVOLTA".equals(rotaVO.asString("IDAEVOLTA")) ? "1" : "0").append("</ida_volta>");
            // altera_roteiro is 1 when the route already has a CODROTAREPOM, so the request
            // updates the Repom route instead of creating a new one.
            xmlBody.append("\t\t\t\t\t<altera_roteiro>").append(rotaVO.asInt("CODROTAREPOM") == 0 ? "0" : "1").append("</altera_roteiro>");
            xmlBody.append("\t\t\t\t\t<observacao>").append(StringUtils.getNullAsEmpty(rotaVO.asString("OBS"))).append("</observacao>");
            xmlBody.append("\t\t\t\t\t<vias>");
            // The <vias> element is always sent. It holds one <via> only when ROTEIRO has text.
            if (!StringUtils.isEmpty(rotaVO.asString("ROTEIRO"))) {
                xmlBody.append("\t\t\t\t\t    <via>");
                xmlBody.append("\t\t\t\t\t\t    <via_descricao>").append(StringUtils.getNullAsEmpty(rotaVO.asString("ROTEIRO"))).append("</via_descricao>");
                xmlBody.append("\t\t\t\t\t    </via>");
            }
            xmlBody.append("\t\t\t\t\t</vias>");
            xmlBody.append("\t\t\t\t</roteiro>");
            xmlBody.append("\t\t\t\t</solicita_roteiros>]]>");
            xmlBody.append("\t\t\t</int:strXmlIn>");
            xmlBody.append("\t\t\t<int:strXmlErr/>");
            xmlBody.append("\t\t</int:SolicitaRoteiro>");
            xmlBody.append("    </soapenv:Body>");
            xmlBody.append("</soapenv:Envelope>");
            
       
            // With IMPXMLLOGREP = "S", the full envelope, including the digital signature, is
            // printed to standard output.
            if("S".equals(configVO.asString("IMPXMLLOGREP"))) {
                System.out.println("Envio SolicitaRoteiro: " + xmlBody.toString());
            }
            
            // AMBIENTEREP "P" selects the production endpoint. Any other value, including null,
            // selects the QA endpoint.
            String retorno = SoapHelper.sendSoapRequest(
                "P".equals(configVO.asString("AMBIENTEREP")) ? "https://www.repom.com.br/repomintegracaows/integracao/integracao.asmx" : "https://qa.repom.com.br/repomintegracaows/integracao/integracao.asmx",
                "http://www.repom.com.br/RepomIntegracaoWs/Integracao/SolicitaRoteiro", xmlBody.toString());
            if (retorno == null) {
                throw new Exception( "Não foi retornado resultado pelo Repom.");
            }
            if ("S".equals(configVO.asString("IMPXMLLOGREP"))) {
                System.out.println("Retorno SolicitaRoteiro: " + retorno);
            }
            Document response = XMLUtils.buildDocumentFromString(retorno);
            Element rootResponse = response.getRootElement();
            String result = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//SolicitaRoteiroResponse//SolicitaRoteiroResult");
            // Success is only the literal text "true" in SolicitaRoteiroResult. Anything else,
            // including a missing node, goes to error collection. If no erro nodes come back,
            // nothing is thrown and the call returns as if it had succeeded.
            if (!"true".equals(result)) {
                StringBuffer mensagem = new StringBuffer();
                Collection<Element> erros = XMLUtils.SimpleXPath.selectNodes(rootResponse, "//erros//erro");
                for (Element erro : erros) {
                    // The lookup path starts with //, so it is a document-wide search and not
                    // limited to this erro element.
                    String codigo = XMLUtils.SimpleXPath.getNodeText(erro, "//erro_codigo");
                    String descricao = XMLUtils.SimpleXPath.getNodeText(erro, "//erro_descricao");
                    mensagem.append(codigo).append("-").append(descricao).append("\n");
                }
                // The exception is raised only when at least one erro line was collected.
                if (StringUtils.getEmptyAsNull(mensagem.toString()) != null) {
                    throw new Exception( "Retorno Repom: " + mensagem.toString());
                }
            } 
        } 
        finally {
            // The session is closed on every path, including the validation exceptions above. A
            // null handle is passed when open() itself fails.
            JapeSession.close(hnd);
        }
    }

    /**
     * Queries the Repom routes between the origin and destination of the given route. The result
     * is written as <roteiros> into the service response, with a per-axle toll value for each
     * route.
     */
    public void consultarRoteiroRepom() throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            ServiceContext ctx = ServiceContext.getCurrent();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal codRota = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codRota");
            DynamicVO rotaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Rota", new Object[] { codRota });
            DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);
            // Unlike solicitarRoteiroRepom, this method does not check that the client code and
            // signature are set, so empty values are sent as they are.
            if (rotaVO.asInt("CODCIDORIG") == 0) {
                throw new Exception("Cidade Origem não configurada na rota.");
            }
            if (rotaVO.asInt("CODCIDDEST") == 0) {
                throw new Exception("Cidade Destino não configurada.");
            }
            BigDecimal codCidOrig = rotaVO.asBigDecimal("CODCIDORIG");
            BigDecimal codCidDest = rotaVO.asBigDecimal("CODCIDDEST");
            BigDecimal getCodIBGEOrig = RepomHelper.getCodIBGE(codCidOrig);
            BigDecimal getCodIBGEDest = RepomHelper.getCodIBGE(codCidDest);
            if (BigDecimalUtil.getValueOrZero(getCodIBGEOrig).intValue() == 0) {
                throw new Exception("Código IBGE da Cidade Origem não configurada.");
            }
            if (BigDecimalUtil.getValueOrZero(getCodIBGEDest).intValue() == 0) {
                throw new Exception("Código IBGE da Cidade Destino não configurada.");
            }
            StringBuilder xmlBody = new StringBuilder();
            xmlBody.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:int=\"http://www.repom.com.br/RepomIntegracaoWs/Integracao\">");
            xmlBody.append("    <soapenv:Header/>");
            xmlBody.append("    <soapenv:Body>");
            xmlBody.append("      <int:ConsultaRoteiros>");
            xmlBody.append("         <int:strCliente>").append(configVO.asString("CODCLIENTEREP")).append("</int:strCliente>");
            xmlBody.append("         <int:strAssinaturaDigital>").append(configVO.asString("ASSINATURAREP")).append("</int:strAssinaturaDigital>");
            xmlBody.append("         <int:strEstadoOrigem>").append(RepomHelper.getNomeUF(codCidOrig)).append("</int:strEstadoOrigem>");
            xmlBody.append("         <int:strCidadeOrigem/>");
            xmlBody.append("         <int:strCEPOrigem/>");
            xmlBody.append("         <int:strCodigoIBGEOrigem>").append(getCodIBGEOrig).append("</int:strCodigoIBGEOrigem>");
            xmlBody.append("         <int:strEstadoDestino>").append(RepomHelper.getNomeUF(codCidDest)).append("</int:strEstadoDestino>");
            xmlBody.append("         <int:strCidadeDestino/>");
            xmlBody.append("         <int:strCEPDestino/>");
            xmlBody.append("         <int:strCodigoIBGEDestino>").append(getCodIBGEDest).append("</int:strCodigoIBGEDestino>");
            xmlBody.append("      </int:ConsultaRoteiros>");
            xmlBody.append("    </soapenv:Body>");
            xmlBody.append("</soapenv:Envelope>");
            if("S".equals(configVO.asString("IMPXMLLOGREP"))) {
                System.out.println("Envio ConsultaRoteiros: " + xmlBody.toString());
            }
            String retorno = SoapHelper.sendSoapRequest(
                "P".equals(configVO.asString("AMBIENTEREP")) ? "https://www.repom.com.br/repomintegracaows/integracao/integracao.asmx" : "https://qa.repom.com.br/repomintegracaows/integracao/integracao.asmx",
                "http://www.repom.com.br/RepomIntegracaoWs/Integracao/ConsultaRoteiros", xmlBody.toString());
             Element roteirosElem = new Element("roteiros");
            if (retorno == null) {
                throw new Exception( "Não foi retornado resultado pelo Repom.");
            }
            if("S".equals(configVO.asString("IMPXMLLOGREP"))) {
            	System.out.println("Retorno ConsultaRoteiros: " + retorno);
            }
            Document response = XMLUtils.buildDocumentFromString(retorno);
            Element rootResponse = response.getRootElement();
            String result = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//ConsultaRoteirosResponse//ConsultaRoteirosResult");
            // Here a missing or non-"true" result goes to the error branch. If that branch finds
            // no erro nodes, an empty <roteiros> is still returned.
            if ("true".equals(result)) {
                // Each roteiro in the reply becomes one <roteiro> element under <roteiros>. An
                // empty list still adds an empty <roteiros> to the response body.
                Collection<Element> roteiros = XMLUtils.SimpleXPath.selectNodes(rootResponse, "//ConsultaRoteirosResponse//strXmlOut//roteiros//roteiro");
	        for (Element roteiro : roteiros) {
	        	Element roteiroElem = new Element("roteiro");
	            Collection<Element> fields = roteiro.getChildren();
	            BigDecimal codRotaRepom = null;
	            BigDecimal codPercurso = null;
	            for (Element item : fields) {
	            	// Every child of the returned roteiro is copied as a CDATA element under its
	            	// own name, so fields the caller does not know about still reach it. Only
	            	// roteiro_codigo and percurso_codigo are also read here.
	            	XMLUtils.addCDATAContentElement(roteiroElem,item.getName(),XMLUtils.getContentAsString(item));
	            	if("roteiro_codigo".equalsIgnoreCase(item.getName())){
	            		codRotaRepom = XMLUtils.getContentAsBigDecimal(item);
	            	}else if("percurso_codigo".equalsIgnoreCase(item.getName())) {
	            		codPercurso = XMLUtils.getContentAsBigDecimal(item);
	            	}
	            }
	            BigDecimal vlrPedagio = BigDecimal.ZERO;
	            // The toll lookup needs both the route code and the path code from the reply. If
	            // either is missing, valor_pedagio is written as 0.00 rather than failing the
	            // whole query.
	            if(codRotaRepom != null && codPercurso != null) {
		            //Integrar com o Pedágio da Repom,
	            	BigDecimal numEixos = BigDecimal.valueOf(2);
		            // The toll is requested for a fixed two axles and then divided by two, so the
		            // value sent back is per axle. For example, a returned 37.50 becomes 18.75. A
		            // null from the helper counts as zero, and zero divided by two stays zero.
		            vlrPedagio = BigDecimalUtil.getValueOrZero(RepomHelper.getValorPedagio(null,numEixos,codRotaRepom,codPercurso));
		            vlrPedagio = vlrPedagio.divide(numEixos,BigDecimalUtil.MATH_CTX);
                }
	           
               // The value is rounded to 2 decimal places only at output. The division above keeps
               // the precision of BigDecimalUtil.MATH_CTX.
               XMLUtils.addCDATAContentElement(roteiroElem, "valor_pedagio",BigDecimalUtil.getRounded(vlrPedagio,2));
               roteirosElem.addContent(roteiroElem);
	        }
            } else {
                StringBuffer mensagem = new StringBuffer();
                Collection<Element> erros = XMLUtils.SimpleXPath.selectNodes( rootResponse, "//erros//erro");
                for (Element erro : erros) {
                    String codigo = XMLUtils.SimpleXPath.getNodeText( erro, "//erro_codigo");
                    String descricao = XMLUtils.SimpleXPath.getNodeText( erro, "//erro_descricao");
                    mensagem.append(codigo).append("-").append(descricao).append("\n");
                }
                if (StringUtils.getEmptyAsNull(mensagem.toString()) != null) {
                    throw new Exception("Retorno Repom: " + mensagem.toString());
                }
            }
            ctx.getBodyElement().addContent(roteirosElem);
        }
        finally {
            JapeSession.close(hnd);
        }
    }
}
