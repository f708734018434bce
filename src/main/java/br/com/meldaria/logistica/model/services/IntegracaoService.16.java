package br.com.meldaria.logistica.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.logistica.helper.IPamcardConstantes;
import br.com.meldaria.logistica.helper.TargetHelper;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.util.print.PrintManager;
import br.com.meldaria.modelcore.comercial.util.print.model.PrintInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.sps.enumeration.DocTaste;
import br.com.meldaria.sps.enumeration.DocType;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.Base64Impl;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import org.jdom.Document;
import org.jdom.Element;

/**
 * Service endpoints that call the remote toll service over SOAP for a charter identified by
 * codEmp, ordemCarga and codAft.
 */
public class IntegracaoService {

	/**
	 * Confirms a previously bought toll purchase, then settles the linked financial record. The
	 * reply's Mensagem is returned to the caller inside a CDATA element.
	 */
	public void confirmarCompraPedagioTarget() throws Exception {

		JapeSession.SessionHandle hnd = null;

		try {

			hnd = JapeSession.open();

			ServiceContext ctx = ServiceContext.getCurrent();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
			BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");
			BigDecimal codAft = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codAft");

			BigDecimal usuarioLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

			PersistentLocalEntity persistentAfretamento = dwfEntityFacade.findEntityByPrimaryKey("TmsAfretamento",
					new Object[] { codEmp, ordemCarga, codAft });
			DynamicVO afretamentoVO = (DynamicVO) persistentAfretamento.getValueObject();

			// Configuration is always read from the single row with key 1, which supplies the
			// credentials and the environment.
			DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao",
					BigDecimal.ONE);

			// The charter must be CONFIRMADO and must already have a toll payment (CODPGTOPED)
			// before confirmation is sent.
			if (!"CONFIRMADO".equals(afretamentoVO.asString("STATUS"))) {
				throw new Exception("O afretamento deve estar confirmado.");
			}

			if (afretamentoVO.asBigDecimal("CODPGTOPED") == null) {
				throw new Exception(
						"Para confirmar a compra do pedágio é necessário realizar a compra antes.");
			}

			DynamicVO pagamentoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsPagamentoAfretamento",
					afretamentoVO.asBigDecimal("CODPGTOPED"));

			// Payments made with form "TG" cannot be confirmed here, so the method stops before
			// any remote call.
			if ("TG".equals(afretamentoVO.asString("FORMAPGTOPEDAGIO"))) {
				throw new Exception(
						"Não é possível confirmar compra pedágio que usou o cartão da Target. Apenas pedágios do Sem Parar podem ser confirmados.");
			}

			TargetHelper helper = new TargetHelper(configVO);

			StringBuffer xmlBody = new StringBuffer();

			xmlBody.append(
					"<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:tms=\"http://tmsfrete.v2.targetmp.com.br\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">");
			xmlBody.append("   <soapenv:Header/>");
			xmlBody.append("   <soapenv:Body>");
			xmlBody.append("      <tms:ConfirmarPedagioTAG>");
			xmlBody.append("         <tms:auth>");
			xmlBody.append("            <tms:Usuario>").append(configVO.asString("USUARIOTARGET"))
					.append("</tms:Usuario>");
			xmlBody.append("            <tms:Senha>").append(configVO.asString("SENHATARGET")).append("</tms:Senha>");
			xmlBody.append("            <tms:Token i:nil=\"true\"/>");
			xmlBody.append("         </tms:auth>");
			xmlBody.append("         <tms:confirmacaoRequest>");
			// IDCONTRATO of the payment record is the remote purchase id being confirmed.
			xmlBody.append("            <tms:IdCompraValePedagioViaFacil>").append(pagamentoVO.asString("IDCONTRATO"))
					.append("</tms:IdCompraValePedagioViaFacil>");
			xmlBody.append("         </tms:confirmacaoRequest>");
			xmlBody.append("      </tms:ConfirmarPedagioTAG>");
			xmlBody.append("   </soapenv:Body>");
			xmlBody.append("</soapenv:Envelope>");

			// AMBIENTETARGET "P" selects the production URL; any other value, including null,
			// selects the homologation URL.
			String strRetorno = helper.post(
					"P".equals(configVO.asString("AMBIENTETARGET")) ? TargetHelper.URL_PRODUCAO
							: TargetHelper.URL_HOMOLOGACAO,
					"ConfirmarPedagioTAG", xmlBody.toString());

			// A null return means no reply was received and is reported as a failure. Otherwise
			// the reply is parsed and checked for errors.
			if (strRetorno != null) {
				Document response = XMLUtils.buildDocumentFromString(strRetorno);
				Element rootResponse = response.getRootElement();

				Element erroTransportadorElem = XMLUtils.SimpleXPath.selectSingleNode(rootResponse,
						"//ConfirmarPedagioTAGResponse//ConfirmarPedagioTAGResult//Erro");

				// An Erro element with no children means no error. Only an Erro element that has
				// children is treated as a failure.
				if (erroTransportadorElem != null && erroTransportadorElem.getChildren().size() != 0) {
					StringBuffer mensagem = new StringBuffer();

					// A path starting with "//" is resolved against the whole document, not just
					// the element passed in.
					String codigo = XMLUtils.SimpleXPath.getNodeText(erroTransportadorElem, "//CodigoErro");
					String descricao = XMLUtils.SimpleXPath.getNodeText(erroTransportadorElem, "//MensagemErro");

					mensagem.append(codigo).append("-").append(descricao).append("\n");

					throw new Exception("Falha ao Confirmar Compra Pedágio - TAG. Retorno Target: "
							+ mensagem.toString());
				}

				Collection<DynamicVO> itensAfretamentoAdiantamento = dwfEntityFacade
						.findByDynamicFinderAsVO(new FinderWrapper("TmsItensAfretamento",
								"this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.CODAFT = ? AND this.CODTIPCOB = ?",
								new Object[] { afretamentoVO.asBigDecimal("CODEMP"),
										afretamentoVO.asBigDecimal("ORDEMCARGA"), afretamentoVO.asBigDecimal("CODAFT"),
										IPamcardConstantes.PEDAGIO_FRETE }));
				BigDecimal nuFinPedagio = null;
				// The first payment item with NUFIN greater than 0 wins. If none has one,
				// nuFinPedagio stays null when passed to the settlement call.
				for (DynamicVO itemAftVO : itensAfretamentoAdiantamento) {
					if (itemAftVO.asInt("NUFIN") > 0) {
						nuFinPedagio = itemAftVO.asBigDecimal("NUFIN");
						break;
					}
				}

				// The purchase is already confirmed remotely at this point, so a failure here does
				// not undo it. Instead the responsible users are notified and the request fails
				// with a message carrying the company, load order and NUFIN for manual settlement.
				try {
					TargetHelper.baixarFinanceiroPedagio(hnd, nuFinPedagio, usuarioLogado, configVO);
				} catch (Exception e) {
					e.printStackTrace();
					String mensagem = String.format(
							"Foi realizado a compra do pedágio da Empresa %s e Ordem de carga %s na Target, porém não foi possível realizar a baixa do financeiro no sistema.\nA baixa precisará ser feita manualmente, número único financeiro %s.\nMensagem ao baixar: %s",
							afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA"),
							nuFinPedagio, e.getMessage());

					// The notification runs in its own transaction block so the queued emails are
					// written before the exception below aborts the request; the exception is
					// thrown only after this block returns.
					hnd.execWithTX(new JapeSession.TXBlock() {

						@Override
						public void doWithTx() throws Exception {
							// Recipients are all users with PODEALTERARPEF = 'S' whose EMAIL is
							// not blank.
							Collection<PersistentLocalEntity> persistentUsuarios = dwfEntityFacade
									.findByDynamicFinder(new FinderWrapper("Usuario", "this.PODEALTERARPEF = 'S'"));
							ArrayList<String> emails = new ArrayList<String>();
							BigDecimal codFila = null;
							for (PersistentLocalEntity persistent : persistentUsuarios) {
								DynamicVO usuarioVO = (DynamicVO) persistent.getValueObject();
								String email = usuarioVO.asString("EMAIL");
								if (StringUtils.getEmptyAsNull(email) != null) {
									emails.add(email);
								}
							}
							for (int i = 0; i < emails.size(); i++) {
								String email = emails.get(i);
								// Order matters: the first address becomes the queue row itself
								// and supplies CODFILA, and every later address is attached to
								// that row as an extra recipient. If there are no addresses,
								// nothing is queued.
								if (i == 0) {
									DynamicVO emailFilaVO = (DynamicVO) dwfEntityFacade
											.getDefaultValueObjectInstance("MSDFilaMensagem");
									emailFilaVO.setProperty("ASSUNTO", "Falha ao baixar financeiro de afretamento");
									emailFilaVO.setProperty("MENSAGEM",
											new String(mensagem.getBytes("ISO-8859-1"), "ISO-8859-1").toCharArray());
									emailFilaVO.setProperty("EMAIL", email.trim());
									emailFilaVO.setProperty("CODUSUREMET", usuarioLogado);
									emailFilaVO.setProperty("TIPOENVIO", "E");
									emailFilaVO.setProperty("CODCON", BigDecimal.ZERO);
									// The queue entry is marked Pendente with at most 3 send
									// attempts.
									emailFilaVO.setProperty("MAXTENTENVIO", BigDecimal.valueOf(3));
									emailFilaVO.setProperty("STATUS", "Pendente");
									PersistentLocalEntity emailEntity = dwfEntityFacade.createEntity("MSDFilaMensagem",
											(EntityVO) emailFilaVO);
									emailFilaVO = (DynamicVO) emailEntity.getValueObject();
									codFila = emailFilaVO.asBigDecimal("CODFILA");
								} else {
									DynamicVO emailCCVO = (DynamicVO) dwfEntityFacade
											.getDefaultValueObjectInstance("MSDDestFilaMensagem");
									emailCCVO.setProperty("CODFILA", codFila);
									emailCCVO.setProperty("EMAIL", email.trim());
									dwfEntityFacade.createEntity("MSDDestFilaMensagem", (EntityVO) emailCCVO);
								}
							}
						}
					});

					throw new Exception(mensagem);
				}

				// Reached only after both the remote confirmation and the local settlement
				// succeeded.
				String mensagem = XMLUtils.SimpleXPath.getNodeText(rootResponse,
						"//ConfirmarPedagioTAGResponse//ConfirmarPedagioTAGResult//Mensagem");
				XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "mensagem", mensagem);
			} else {
				throw new Exception("Falha ao Confirmar Compra Pedágio - TAG. Sem mensagem de retorno da Target.");
			}
		} finally {
			// Runs on every path, including when the session failed to open and hnd is still null.
			JapeSession.close(hnd);
		}
	}

	/**
	 * Requests the toll receipt document for the charter's payment and sends the returned PDF to
	 * the print manager.
	 */
	public void baixarReciboPedagioTarget() throws Exception {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			ServiceContext ctx = ServiceContext.getCurrent();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
			BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");
			BigDecimal codAft = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codAft");

			PersistentLocalEntity persistentAfretamento = dwfEntityFacade.findEntityByPrimaryKey("TmsAfretamento",
					new Object[] { codEmp, ordemCarga, codAft });
			DynamicVO afretamentoVO = (DynamicVO) persistentAfretamento.getValueObject();

			DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao",
					BigDecimal.ONE);

			if (!"CONFIRMADO".equals(afretamentoVO.asString("STATUS"))) {
				throw new Exception("O afretamento deve estar confirmado.");
			}

			if (afretamentoVO.asBigDecimal("CODPGTOPED") == null) {
				throw new Exception(
						"Não é possível emitir o recibo pois não possui o nro de recibo de pedágio gerado.");
			}

			// This lookup loads the entity rather than the value object directly; only its value
			// object is used.
			PersistentLocalEntity persistentPagamento = dwfEntityFacade.findEntityByPrimaryKey(
					"TmsPagamentoAfretamento", afretamentoVO.asBigDecimal("CODPGTOPED"));
			DynamicVO pagamentoVO = (DynamicVO) persistentPagamento.getValueObject();

			String idRecibo = pagamentoVO.asString("IDCONTRATO");

			TargetHelper helper = new TargetHelper(configVO);

			// The document type sent depends on the payment form: "3" for "TG" and "4" for
			// anything else.
			String tipoPagamento = "TG".equals(afretamentoVO.asString("FORMAPGTOPEDAGIO")) ? "3" : "4";

			StringBuffer xmlBody = new StringBuffer();

			xmlBody.append(
					"<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:tms=\"http://tmsfrete.v2.targetmp.com.br\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">");
			xmlBody.append("   <soapenv:Header/>");
			xmlBody.append("   <soapenv:Body>");
			xmlBody.append("      <tms:EmitirDocumento>");
			xmlBody.append("         <tms:auth>");
			xmlBody.append("            <tms:Usuario>").append(configVO.asString("USUARIOTARGET"))
					.append("</tms:Usuario>");
			xmlBody.append("            <tms:Senha>").append(configVO.asString("SENHATARGET")).append("</tms:Senha>");
			xmlBody.append("            <tms:Token i:nil=\"true\"/>");
			xmlBody.append("         </tms:auth>");
			xmlBody.append("         <tms:emissaoDocumento>");
			xmlBody.append("            <tms:Tipo>").append(tipoPagamento).append("</tms:Tipo>");
			xmlBody.append("            <tms:IdEntidade>").append(idRecibo).append("</tms:IdEntidade>");
			xmlBody.append("         </tms:emissaoDocumento>");
			xmlBody.append("      </tms:EmitirDocumento>");
			xmlBody.append("   </soapenv:Body>");
			xmlBody.append("</soapenv:Envelope>");

			String strRetorno = helper.post(
					"P".equals(configVO.asString("AMBIENTETARGET")) ? TargetHelper.URL_PRODUCAO
							: TargetHelper.URL_HOMOLOGACAO,
					"EmitirDocumento", xmlBody.toString());

			if (strRetorno == null) {
				throw new Exception("Falha ao Emitir Recibo Compra Pedágio. Sem mensagem de retorno da Target.");
			} else {
				Document response = XMLUtils.buildDocumentFromString(strRetorno);
				Element rootResponse = response.getRootElement();

				Element erroTransportadorElem = XMLUtils.SimpleXPath.selectSingleNode(rootResponse,
						"//EmitirDocumentoResponse//EmitirDocumentoResult//Erro");

				// Same error convention as in confirmation: only a non-empty Erro element is a
				// failure.
				if (erroTransportadorElem != null && erroTransportadorElem.getChildren().size() != 0) {
					StringBuffer mensagem = new StringBuffer();

					String codigo = XMLUtils.SimpleXPath.getNodeText(erroTransportadorElem, "//CodigoErro");
					String descricao = XMLUtils.SimpleXPath.getNodeText(erroTransportadorElem, "//MensagemErro");

					mensagem.append(codigo).append("-").append(descricao).append("\n");

					throw new Exception("Falha ao Emitir Recibo Compra Pedágio. Retorno Target: "
							+ mensagem.toString());
				}

				String documento = XMLUtils.SimpleXPath.getNodeText(rootResponse,
						"//EmitirDocumentoResponse//EmitirDocumentoResult//DocumentoBinario");

				// DocumentoBinario arrives Base64 encoded and is decoded into the raw document
				// bytes.
				byte[] pdf = Base64Impl.decode(documento);

				PrintManager printManager = PrintManager.getInstance();

				BigDecimal userId = AuthenticationInfo.getCurrent().getUserID();
				String userName = AuthenticationInfo.getCurrent().getName();

				// The document goes to the "SEM IMPRESSORA" destination as one copy, attributed to
				// the current user.
				PrintInfo printInfo = new PrintInfo(pdf, DocTaste.TEXT, DocType.OUTRO, "SEM IMPRESSORA", null,
						1, userId, userName, BigDecimal.ONE, null);

				printManager.print(printInfo);
			}
		} finally {
			JapeSession.close(hnd);
		}
	}
}
