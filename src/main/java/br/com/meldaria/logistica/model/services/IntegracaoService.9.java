package br.com.meldaria.logistica.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.nfe.AssinadorNFe;
import br.com.meldaria.nfe.SanNFe;
import br.com.meldaria.nfe.SanNFeSession;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.jdom.Document;
import org.jdom.Element;

public class IntegracaoService {

	public void cancelarViagemPamcard() throws Exception {
		ServiceContext ctx = ServiceContext.getCurrent();
	
		JapeSession.SessionHandle hnd = null;
		try{
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade= EntityFacadeFactory.getDWFFacade();
			
			SanNFe.getInstance().setReStart();

			SanNFe.getInstance();
			SanNFeSession.init();
			
			//1 - Capturar dados enviados
			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			final BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
			BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");
			BigDecimal codAft = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codAft");
			
			//2 - Buscar afretamento
			final PersistentLocalEntity persistentAfretamento = dwfEntityFacade.findEntityByPrimaryKey("TmsAfretamento", new Object []{codEmp, ordemCarga, codAft});
			final DynamicVO afretamentoVO = (DynamicVO) persistentAfretamento.getValueObject();
			// Only an affreightment with STATUS "CONFIRMADO" can be cancelled.
			if(!"CONFIRMADO".equals(afretamentoVO.asString("STATUS"))) {
				throw new Exception("O afretamento deve estar confirmado.");
			}
			
			//3 - Buscar config do TMS
			DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);
			//3.1 - Verificar se está configurado um certificado especifico por empresa
			if("S".equals(configVO.asString("USACONFEMPPAMCARD"))) {
				Collection<DynamicVO> configsEmpresa = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsConfigEmpresas", "this.CHAVE = 1 AND this.CODEMP = ?", new Object[] {codEmp}));
				if(configsEmpresa.size() == 0) {
					throw new Exception(String.format("Não foi configurada a empresa %s para usar a Pamcard. Realize o cadastro na tela de TMS->Configurações->Configurações Empresas.",codEmp));
				} else {
					// The per-company row replaces the global configuration, so AMBIENTE,
					// IMPRIMIRXMLLOG, CODEMP and CODEMPCERTIF are all read from it after this
					// point. Only the first matching row is used.
					configVO = (DynamicVO) configsEmpresa.iterator().next();
				}
			}
			
			//4 - Buscar dados da empresa do certificado
			BigDecimal codEmpCertificado = configVO.asBigDecimal("CODEMP");
			// CODEMPCERTIF is read only when the configuration row has that property and a
			// non-null value. Otherwise the certificate company falls back to CODEMP.
			if(configVO.containsProperty("CODEMPCERTIF")) {
				if(configVO.asBigDecimal("CODEMPCERTIF") != null) {
					codEmpCertificado = configVO.asBigDecimal("CODEMPCERTIF");
				}
			}
			DynamicVO empresaCertificadoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", codEmpCertificado);
			
			//5 - Montar xml do request
			Map<String, String> fields = new LinkedHashMap<String, String>();
						
			// CODPGTO is the trip id sent as "viagem.id.cliente", so it has to exist. Statuses VC
			// and CC (cancelled) and VF and CF (effective) block the call.
			if(afretamentoVO.asBigDecimal("CODPGTO") == null) {
				throw new Exception("Não foi localizado o nro da viagem/contrato do Pamcard para realizar o cancelamento.");
			} else if("VC".equals(afretamentoVO.asString("STATUSPGTO")) || "CC".equals(afretamentoVO.asString("STATUSPGTO"))) {
				throw new Exception("Viagem/contrato já está cancelado, não será possível cancelar novamente.");
			} else if("VF".equals(afretamentoVO.asString("STATUSPGTO")) || "CF".equals(afretamentoVO.asString("STATUSPGTO"))) {
				throw new Exception("Viagem/contrato já está efetivado, não será possível cancelar.");
			}
			
			fields.put("viagem.id.cliente", afretamentoVO.asBigDecimal("CODPGTO").toString());
			fields.put("viagem.contratante.documento.numero", empresaCertificadoVO.asString("CGC"));
			// The CIOT field is sent only when NUCIOT is non-empty. The LinkedHashMap keeps the
			// fields in insertion order inside the envelope.
			if(StringUtils.isNotEmpty(afretamentoVO.asString("NUCIOT"))) {
				fields.put("viagem.antt.ciot.numero", afretamentoVO.asString("NUCIOT"));
			}
			fields.put("viagem.antt.cancelamento.motivo", "Cancelamento de contrato/viagem.");
			
			StringBuilder xmlBody = new StringBuilder();
			xmlBody.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:web=\"http://webservice.pamcard.jee.pamcary.com.br\">");
			xmlBody.append("   <soapenv:Header/>");
			xmlBody.append("    <soapenv:Body>");
			xmlBody.append("        <web:execute>");
			xmlBody.append("            <arg0>");
			xmlBody.append("                <context>CancelTrip</context>");
			
			for (Map.Entry<String, String> field : fields.entrySet()) {
				xmlBody.append("            <fields>");
				// Keys and values go into the XML without escaping, so a value with "<" or "&"
				// would change the request document.
				xmlBody.append("                <key>").append(field.getKey()).append("</key>");
				xmlBody.append("                <value>").append(field.getValue()).append("</value>");
				xmlBody.append("            </fields>");
			}
			
			xmlBody.append("            </arg0>");
			xmlBody.append("        </web:execute>");
			xmlBody.append("    </soapenv:Body>");
	 		xmlBody.append("</soapenv:Envelope>");
			
			if("S".equals(configVO.asString("IMPRIMIRXMLLOG"))) {
				System.out.println("Envio CancelTrip: "+xmlBody.toString());
			}
			
			/*Aqui gerenciamos o certificado A1 - inicio*/
			AssinadorNFe.getInstance(empresaCertificadoVO.asString("CGC"));
			SanNFeSession.getCurrentSession().putProperty("https.no.mutual.auth","false");
			/*Aqui gerenciamos o certificado A1 - fim*/
			
			HttpClient hc = new HttpClient();
			// Only AMBIENTE "P" sends to the production endpoint. Every other value, null
			// included, goes to pre-production.
			PostMethod post = new PostMethod("P".equals(configVO.asString("AMBIENTE"))?"https://www.roadcard.com.br/sistemapamcard/services/WSTransacional":"https://preproducao.roadcard.com.br/sistemapamcard/services/WSTransacional");
			post.addRequestHeader("Cache-Control", "no-cache");
			post.addRequestHeader("Pragma", "no-cache");
			post.addRequestHeader("SOAPAction", "");
			post.setRequestEntity(new StringRequestEntity(xmlBody.toString(), "text/xml", "utf-8"));
			
			Document docResponse = null;
			int result = 0;
			String responseSoap = "";
			try {
				result = hc.executeMethod(post);						
			}catch (Exception e) {
				e.printStackTrace();
				throw new Exception("Erro na chamada ao Pamcard: " + e.getMessage());
			}
			responseSoap = post.getResponseBodyAsString();
			
			if("S".equals(configVO.asString("IMPRIMIRXMLLOG"))) {
				System.out.println("Retorno CancelTrip: "+responseSoap);
			}
			
			// The response body is read and logged before the status check, so a non-200 reply
			// still shows up in the log when IMPRIMIRXMLLOG is "S".
			if(result != HttpStatus.SC_OK) {
				throw new Exception(String.format("Não foi possível conectar ao serviço do Pamcard. Código retornardo %d",result));
			} else {
				try {
					docResponse = XMLUtils.buildDocumentFromString(responseSoap);
				} catch (Exception e) {
					e.printStackTrace();
					throw new RuntimeException("Erro no retorno do serviço. Não voi retornado um xml válido.", e);
				}
				
				Element rootResponse = docResponse.getRootElement();
				
				Collection<Element> fieldsElem = XMLUtils.SimpleXPath.selectNodes(rootResponse,"//executeResponse//return//fields");
				
				Map<String, String> fieldsKey = new HashMap<String, String>();
				for(Element fieldElem : fieldsElem){
					// If a key repeats in the response, the last one wins.
					fieldsKey.put(XMLUtils.getContentChildAsString(fieldElem, "key"), XMLUtils.getContentChildAsString(fieldElem, "value"));
				}
				
				StringBuffer msgRetorno = new StringBuffer();
				
				final String descricao = fieldsKey.get("mensagem.descricao");
				final String codigo = fieldsKey.get("mensagem.codigo");
				// Only the code string "0" counts as success. A missing "mensagem.codigo" key
				// gives null here, and the request is reported as failed with a null description.
				if("0".equals(codigo)) {
					msgRetorno.append(descricao);
					// The record update runs in its own transaction on the open session handle.
					hnd.execWithTX(new JapeSession.TXBlock() {
						
						@Override
						public void doWithTx() throws Exception {
							// CODPGTO and NUCIOT are cleared only after the service returns code
							// "0". A later cancel on the same record then fails the CODPGTO null
							// check instead of sending an empty trip id.
							afretamentoVO.setProperty("NUCIOT", null);
							afretamentoVO.setProperty("CODPGTO", null);
							// STATUSPGTO "CE" becomes "CC" and any other value becomes "VC", so
							// this line decides whether the contract or the trip side is marked
							// cancelled. Both values are rejected by the check before sending, so
							// a second cancel stops before any request goes out.
							afretamentoVO.setProperty("STATUSPGTO", "CE".equals(afretamentoVO.asString("STATUSPGTO"))?"CC":"VC");
							persistentAfretamento.setValueObject((EntityVO) afretamentoVO);
							
						}
					});
					
				} else {
					msgRetorno.append("Não foi possível incluir o contrato do frete.\n\nMensagem retornada pelo Pamcard: ");
					msgRetorno.append(descricao);
				}
				XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "mensagem", msgRetorno.toString());
			}
			
		} finally {
			// The NF-e session is ended and the Jape session closed on every path, including the
			// exceptions thrown above.
			SanNFeSession.end();
			JapeSession.close(hnd);
		}
	}

}
