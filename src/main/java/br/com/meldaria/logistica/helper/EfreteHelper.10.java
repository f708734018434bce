package br.com.meldaria.logistica.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modulemgr.MGESession;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.Base64Impl;
import com.meldaria.util.SessionFile;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.UIDGenerator;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.util.Collection;
import javax.servlet.http.HttpSession;

import org.jdom.Document;
import org.jdom.Element;

public class EfreteHelper {
	
	public void obterReciboValePedagioEfrete(ServiceContext ctx, DynamicVO configVO, String token, DynamicVO empresaVO, DynamicVO afretamentoVO) throws Exception {
		// Tracks whether this method opened the e-Frete session itself; only then is it closed in
		// the finally block, so a caller-supplied token stays valid for the caller.
		boolean fezLogin = false;

		try {
			if (token == null) {
				fezLogin = true;
				token = login(configVO);
			}
			
			// Checked after login, so a missing receipt number still triggers the logout in the
			// finally block.
			if (afretamentoVO.asString("NRORECIBOPEDAG") == null) {
				throw new Exception("Não foi localizado o nro de Recibo do Vale Pedágio.");
			}
			
			StringBuilder xmlBody = new StringBuilder();
			xmlBody.append("<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:val=\"http://schemas.ipc.adm.br/efrete/valepedagioparceiro\" xmlns:obj=\"http://schemas.ipc.adm.br/efrete/valepedagioparceiro/objects\" xmlns:obj1=\"http://schemas.ipc.adm.br/efrete/objects\">");
			xmlBody.append("   <soap:Header/>");
			xmlBody.append("   <soap:Body>");
			xmlBody.append("      <val:ObterReciboPdf>");
			xmlBody.append("         <obj:ObterReciboPdfParceiroRequest>");
			xmlBody.append("            <obj1:Token>").append(token).append("</obj1:Token>");
			xmlBody.append("            <obj1:Integrador>").append("INTEGRADOR_ID_PLACEHOLDER").append("</obj1:Integrador>");
			xmlBody.append("            <obj1:Versao>1</obj1:Versao>");
			xmlBody.append("            <obj:ClienteCpfCnpj>").append(empresaVO.asString("CGC")).append("</obj:ClienteCpfCnpj>");
			xmlBody.append("            <obj:CodigoValePedagio>").append(afretamentoVO.asString("NRORECIBOPEDAG")).append("</obj:CodigoValePedagio>");
			xmlBody.append("         </obj:ObterReciboPdfParceiroRequest>");
			xmlBody.append("      </val:ObterReciboPdf>");
			xmlBody.append("   </soap:Body>");
			xmlBody.append("</soap:Envelope>");

			if ("S".equals(configVO.asString("IMPXMLLOGEFRETE"))) {
				System.out.println("[Integracao e-Frete]ObterReciboPdf Request: " + xmlBody.toString());
			}

			// Any value other than "P" in AMBIENTEEFRETE, including null, sends the request to the
			// development environment.
			String url = "P".equals(configVO.asString("AMBIENTEEFRETE"))?"https://sistema.efrete.com.br":"https://dev.efrete.com.br"; 
			
			String strRetorno = SoapHelper.sendSoapRequest(url + "/Services/ValePedagioParceiroService.asmx",
					"http://schemas.ipc.adm.br/efrete/valepedagioparceiro/ObterReciboPdf", xmlBody.toString());
			
			if ("S".equals(configVO.asString("IMPXMLLOGEFRETE"))) {
				System.out.println("[Integracao e-Frete]ObterReciboPdf Response: " + strRetorno);
			}
			
			if (strRetorno != null) {
				// strip the XML declaration and '&' characters so the response can be parsed
				strRetorno = strRetorno.replace("<?xml version=\"1.0\" standalone=\"yes\" ?>", "");
				strRetorno = strRetorno.replaceAll("&", "");
				Document docResponse = null;
				try {
					docResponse = XMLUtils.buildDocumentFromString(strRetorno);
				} catch (Exception e) {
					e.printStackTrace();
					throw new RuntimeException("Erro no retorno do serviço ObterReciboPdf. Não foi retornado um xml válido.", e);
				}

				Element rootResponse = docResponse.getRootElement();
				String sucesso = XMLUtils.SimpleXPath.getNodeText(rootResponse,
						"//ObterReciboPdfResponse//ObterReciboPdfResult//Sucesso");
				// Anything other than a literal "true", including a missing Sucesso node, is
				// treated as a failure and the service message is reported instead.
				if (!"true".equalsIgnoreCase(sucesso)) {
					String mensagem = XMLUtils.SimpleXPath.getNodeText(rootResponse,
							"//ObterReciboPdfResponse//ObterReciboPdfResult//Excecao//Mensagem");
					throw new Exception("Falha ao baixar recibo do vale pedágio. Retorno efrete: "+mensagem.toString());
				} else {
					String pdfValePedagio = XMLUtils.SimpleXPath.getNodeText(rootResponse,
							"//ObterReciboPdfResponse//ObterReciboPdfResult//Pdf");
					
					byte[] pdf = Base64Impl.decode(pdfValePedagio);
					// The file is registered under the fixed name "Recibo.pdf"; the client
					// retrieves it through the session key set on the response body below.
					SessionFile fileReport = SessionFile.createSessionFile("Recibo.pdf", "text/plain", pdf);

					// the file is stored in the parent session under a generated key returned to the client
					String chaveSessaoArquivo = UIDGenerator.getNextID();
					HttpSession session = MGESession.getSessaoPai(ctx.getHttpRequest().getSession());
					session.setAttribute(chaveSessaoArquivo, fileReport);
					ctx.getBodyElement().setAttribute("chave", chaveSessaoArquivo);
				}
			}
		} finally {
			// Logout failures are only printed so they never hide an exception already thrown from
			// the try block.
			if (fezLogin) {
				try {
					logout(configVO,token);
				} catch (Exception e) {
					e.printStackTrace();
				} 
			}
		}
	}
	
	/**
	 * Cancels the toll voucher at e-Frete, then records the cancellation protocol on the payment,
	 * clears the voucher link on the charter and reverses the related financial entry.
	 */
	public void cancelarValePedagioEfrete(ServiceContext ctx, JapeSession.SessionHandle hnd, PersistentLocalEntity persistentAfretamento, String motivo) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbc = null;
		String token = null;
		DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao",BigDecimal.ONE);
		DynamicVO afretamentoVO = (DynamicVO) persistentAfretamento.getValueObject();
		BigDecimal usuarioLogado = ((AuthenticationInfo)ctx.getAutentication()).getUserID();
		
		// Only a confirmed charter with a generated payment record may be cancelled; both checks
		// run before any login, so no remote session is opened for rejected input.
		if(!"CONFIRMADO".equals(afretamentoVO.asString("STATUS"))){
			throw new Exception("O afretamento deve estar confirmado.");
		}
		
		if(afretamentoVO.asBigDecimal("CODPGTOPED") == null) {
			throw new Exception("Não é possível cancelar o recibo pois não possui o nro de recibo de pedágio gerado.");
		}		
		
		PersistentLocalEntity persistentPagamento = dwfEntityFacade.findEntityByPrimaryKey("TmsPagamentoAfretamento",afretamentoVO.asBigDecimal("CODPGTOPED"));
		DynamicVO pagamentoVO = (DynamicVO) persistentPagamento.getValueObject();
		
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			
			BigDecimal codEmp = afretamentoVO.asBigDecimal("CODEMP");
			// When per-company configuration is enabled, the company row replaces the global
			// configuration for login, environment and logging, and a company without a row is
			// rejected.
			if ("S".equals(configVO.asString("USACONFEMPEFRETE"))) {
				Collection<DynamicVO> configsEmpresa = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsConfigEmpresas",
						"this.CHAVE = 1 AND this.CODEMP = ?", new Object[] { codEmp }));
				if (configsEmpresa.size() == 0) {
					throw new Exception(String.format("Não foi configurada a empresa %s para usar a e-Frete. Realize o cadastro na tela de TMS->Configurações->Configurações Empresas.", codEmp));
				}
				configVO = configsEmpresa.iterator().next();
			}
			
			// The token is assigned before the request is built so the finally block can log out
			// even if a later step fails; if login itself throws, token stays null at logout.
			token = login(configVO);
						
	        DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa",codEmp);

			// the reason is free text, so it is escaped before going into the SOAP body
			String motivoXml = motivo == null ? null
					: motivo.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
			
			StringBuilder xmlBody = new StringBuilder();
			xmlBody.append("<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:val=\"http://schemas.ipc.adm.br/efrete/valepedagioparceiro\" xmlns:obj=\"http://schemas.ipc.adm.br/efrete/valepedagioparceiro/objects\" xmlns:obj1=\"http://schemas.ipc.adm.br/efrete/objects\">");
			xmlBody.append("   <soap:Header/>");
			xmlBody.append("   <soap:Body>");
			xmlBody.append("      <val:CancelarValePedagio>");
			xmlBody.append("         <obj:CancelarValePedagioParceiroRequest>");
			xmlBody.append("            <obj1:Token>").append(token).append("</obj1:Token>");
			xmlBody.append("            <obj1:Integrador>").append("INTEGRADOR_ID_PLACEHOLDER").append("</obj1:Integrador>");
			xmlBody.append("            <obj1:Versao>1</obj1:Versao>");
			xmlBody.append("            <obj:ClienteCpfCnpj>").append(empresaVO.asString("CGC")).append("</obj:ClienteCpfCnpj>");
			// Both the local voucher number and the escaped reason go into the body; a null reason
			// is appended as the text "null".
			xmlBody.append("            <obj:CodigoValePedagio>").append(afretamentoVO.asString("NRORECIBOPEDAG")).append("</obj:CodigoValePedagio>");
			xmlBody.append("            <obj:Motivo>").append(motivoXml).append("</obj:Motivo>");
			xmlBody.append("         </obj:CancelarValePedagioParceiroRequest>");
			xmlBody.append("      </val:CancelarValePedagio>");
			xmlBody.append("   </soap:Body>");
			xmlBody.append("</soap:Envelope>");

			if ("S".equals(configVO.asString("IMPXMLLOGEFRETE"))) {
				System.out.println("[Integracao e-Frete]CancelarValePedagio Request: " + xmlBody.toString());
			}

			// As in the receipt download, anything other than "P" targets the development
			// environment.
			String url = "P".equals(configVO.asString("AMBIENTEEFRETE"))?"https://sistema.efrete.com.br":"https://dev.efrete.com.br"; 
			
			String strRetorno = SoapHelper.sendSoapRequest(url + "/Services/ValePedagioParceiroService.asmx",
					"http://schemas.ipc.adm.br/efrete/valepedagioparceiro/CancelarValePedagio", xmlBody.toString());
			
			if ("S".equals(configVO.asString("IMPXMLLOGEFRETE"))) {
				System.out.println("[Integracao e-Frete]CancelarValePedagio Response: " + strRetorno);
			}
			
			// A null response skips every local update, so the charter keeps its voucher data and
			// no message is added.
			if (strRetorno != null) {
				// strip the XML declaration and '&' characters so the response can be parsed
				strRetorno = strRetorno.replace("<?xml version=\"1.0\" standalone=\"yes\" ?>", "");
				strRetorno = strRetorno.replaceAll("&", "");
				Document docResponse = null;
				try {
					docResponse = XMLUtils.buildDocumentFromString(strRetorno);
				} catch (Exception e) {
					e.printStackTrace();
					throw new RuntimeException("Erro no retorno do serviço CancelarValePedagio. Não foi retornado um xml válido.", e);
				}

				Element rootResponse = docResponse.getRootElement();
				String sucesso = XMLUtils.SimpleXPath.getNodeText(rootResponse,
						"//CancelarValePedagioResponse//CancelarValePedagioResult//Sucesso");
				if (!"true".equalsIgnoreCase(sucesso)) {
					String mensagem = XMLUtils.SimpleXPath.getNodeText(rootResponse,
							"//CancelarValePedagioResponse//CancelarValePedagioResult//Excecao//Mensagem");
					throw new Exception("Falha ao baixar recibo do vale pedágio. Retorno efrete: "+mensagem.toString());
				} 
				String ProtocoloCancelamento = XMLUtils.SimpleXPath.getNodeText(rootResponse,
						"//CancelarValePedagioResponse//CancelarValePedagioResult//ProtocoloCancelamento");
				
				// The payment and charter rows are cleared only after e-Frete confirms the
				// cancellation, so a failed remote call leaves the local records untouched.
				hnd.execWithTX(new JapeSession.TXBlock() {
					@Override
					public void doWithTx() throws Exception {
						afretamentoVO.setProperty("NRORECIBOPEDAG", null);
						afretamentoVO.setProperty("CODPGTOPED", null);
						persistentAfretamento.setValueObject((EntityVO) afretamentoVO);
						
						pagamentoVO.setProperty("PROTOCOLOCAN", ProtocoloCancelamento);
						pagamentoVO.setProperty("DHCANCELA", TimeUtils.getNow());
						persistentPagamento.setValueObject((EntityVO) pagamentoVO);
					}
				});
				
				// Looks up the charter items of the toll charge type to find the financial entry
				// to reverse.
				Collection<DynamicVO> itensAfretamentoAdiantamento = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsItensAfretamento", 
						"this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.CODAFT = ? AND this.CODTIPCOB = ?", new Object[] {
								afretamentoVO.asBigDecimal("CODEMP"),
								afretamentoVO.asBigDecimal("ORDEMCARGA"),
								afretamentoVO.asBigDecimal("CODAFT"),
								IPamcardConstantes.PEDAGIO_FRETE
								}));
				
				BigDecimal nuFinPedagio = null;
				
				// The first item with a positive NUFIN wins; if none has one, no reversal is made.
				for(DynamicVO itemAftVO : itensAfretamentoAdiantamento) {
					if(itemAftVO.asInt("NUFIN") > 0) {
						nuFinPedagio = itemAftVO.asBigDecimal("NUFIN");
						break;
					}
				}
				
				if(nuFinPedagio != null) {
					DynamicVO financeiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", nuFinPedagio);
					// The reversal runs after the transaction above has committed, so the charter
					// and payment remain updated even if the reversal fails.
					estornar(hnd, dwfEntityFacade, jdbc, financeiroVO, usuarioLogado, "vale pedágio");
				}
				
				XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "mensagem", "Vale pedágio cancelado.");
			}
		}finally {
			// Logout is always attempted here, unlike the receipt download, because this method
			// always logs in itself.
			try {
				logout(configVO,token);
			} catch (Exception e) {
				e.printStackTrace();
			}
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
}
