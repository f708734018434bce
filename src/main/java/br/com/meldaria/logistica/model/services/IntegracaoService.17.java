package br.com.meldaria.logistica.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.logistica.helper.IPamcardConstantes;
import br.com.meldaria.logistica.helper.PagBemHelper;
import br.com.meldaria.logistica.helper.TargetHelper;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;
import org.jdom.Document;
import org.jdom.Element;

public class IntegracaoService {

	/**
	 * Cancels the Target toll purchase for one charter, identified by company, load order and
	 * charter code. On success it unlinks the toll payment from the charter and stamps the
	 * payment's cancellation time.
	 */
	public void cancelarCompraPedagioTarget () throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			//Pega o contexto do servicço atual.
			ServiceContext ctx = ServiceContext.getCurrent();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			//Pega a tag com os parâmetros
			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			//Pega os parâmetros necessários
			BigDecimal codEmp       = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
			BigDecimal ordemCarga   = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");
			BigDecimal codAft        = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codAft");

			//Recupera os dados do afretamento
			PersistentLocalEntity persistentAfretamento = dwfEntityFacade.findEntityByPrimaryKey("TmsAfretamento", new Object[]{codEmp, ordemCarga, codAft});
			DynamicVO afretamentoVO = (DynamicVO) persistentAfretamento.getValueObject();
			
			//Recupera as configurações do sistema.
			DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);

			//Faz as validações
			if (!"CONFIRMADO".equals(afretamentoVO.asString("STATUS"))) {
				throw new Exception("O afretamento deve estar confirmado.");
			}

			// The toll payment code is needed to find the Target purchase id; without it nothing
			// is sent.
			if (afretamentoVO.asBigDecimal("CODPGTOPED") == null) {
				throw new Exception("Não é possível emitir o recibo pois não possui o nro de recibo de pedágio gerado.");
			}

			//Recupera os dados do pagamento de afretamento.
			PersistentLocalEntity persistentPagamento = dwfEntityFacade.findEntityByPrimaryKey("TmsPagamentoAfretamento", afretamentoVO.asBigDecimal("CODPGTOPED"));
			DynamicVO pagamentoVO = (DynamicVO) persistentPagamento.getValueObject();
			String idRecibo = pagamentoVO.asString("IDCONTRATO");


			TargetHelper helper = new TargetHelper(configVO);

			// ViaFacil is sent as "false" only when the toll payment form is TG; any other value,
			// including null, sends "true".
			String tipoPagamento = "TG".equals(afretamentoVO.asString("FORMAPGTOPEDAGIO")) ? "false" : "true";

			//Monta o corpo do request.
			StringBuffer xmlBody = new StringBuffer();
			xmlBody.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:tms=\"http://tmsfrete.v2.targetmp.com.br\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">");
				xmlBody.append("   <soapenv:Header/>");
				xmlBody.append("   <soapenv:Body>");
					xmlBody.append("      <tms:CancelarCompraValePedagio>");
						xmlBody.append("         <tms:auth>");
							xmlBody.append("            <tms:Usuario>").append(configVO.asString("USUARIOTARGET")).append("</tms:Usuario>");
							xmlBody.append("            <tms:Senha>").append(configVO.asString("SENHATARGET")).append("</tms:Senha>");
							xmlBody.append("            <tms:Token i:nil=\"true\"/>");
						xmlBody.append("         </tms:auth>");
						xmlBody.append("         <tms:cancelaVPRequest>");
							xmlBody.append("            <tms:IdCompraValePedagio>").append(idRecibo).append("</tms:IdCompraValePedagio>");
							xmlBody.append("            <tms:ViaFacil>").append(tipoPagamento).append("</tms:ViaFacil>");
						xmlBody.append("         </tms:cancelaVPRequest>");
					xmlBody.append("      </tms:CancelarCompraValePedagio>");
				xmlBody.append("   </soapenv:Body>");
			xmlBody.append("</soapenv:Envelope>");

			//Faz a requisição, capturando a resposta
			String strRetorno = helper.post( "P".equals(configVO.asString("AMBIENTETARGET"))?TargetHelper.URL_PRODUCAO:TargetHelper.URL_HOMOLOGACAO, "CancelarCompraValePedagio", xmlBody.toString());
			// A null reply is treated as a failure before any local data changes.
			if (strRetorno == null) {
				throw new Exception("Falha ao Cancelar Compra Pedágio. Sem mensagem de retorno da Target.");
			}

			//Trata o retorno da chamada.
			Document response = XMLUtils.buildDocumentFromString(strRetorno);
			Element rootResponse = response.getRootElement();

			//Saca o erro
			Element erroTransportadorElem = XMLUtils.SimpleXPath.selectSingleNode(rootResponse,"//CancelarCompraValePedagioResponse//CancelarCompraValePedagioResult//Erro");
			// An Erro element with no children counts as success, so an empty error block does not
			// stop the cancellation.
			if (erroTransportadorElem != null && erroTransportadorElem.getChildren().size() != 0) {
				StringBuffer mensagem = new StringBuffer();
				// These paths start with "//" and so search the whole document, not just inside
				// the error element.
				String codigo = XMLUtils.SimpleXPath.getNodeText(erroTransportadorElem, "//CodigoErro");
				String descricao = XMLUtils.SimpleXPath.getNodeText(erroTransportadorElem, "//MensagemErro");

				mensagem.append(codigo).append("-").append(descricao).append("\n");

				throw new Exception("Falha ao Cancelar Compra Pedágio. Retorno Target: " + mensagem.toString());
			}

			String mensagem = XMLUtils.SimpleXPath.getNodeText(rootResponse,"//CancelarCompraValePedagioResponse//CancelarCompraValePedagioResult//Mensagem");

			// The local fields are cleared only after the response shows no error, so a failed
			// cancellation leaves the charter still pointing at its toll payment.
			afretamentoVO.setProperty("NRORECIBOPEDAG", null);
			afretamentoVO.setProperty("CODPGTOPED", null);
			persistentAfretamento.setValueObject((EntityVO) afretamentoVO);
			
			// The payment record is kept and marked with its cancellation time rather than
			// removed.
			pagamentoVO.setProperty("DHCANCELA", TimeUtils.getNow());
			persistentPagamento.setValueObject((EntityVO) pagamentoVO);

			XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "mensagem", mensagem);

		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Creates or updates the Target transport operation for a charter through TargetHelper and
	 * reports success in the response body.
	 */
	public void emitirContratoTarget () throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			//Pega o contexto do servicço atual.
			ServiceContext ctx = ServiceContext.getCurrent();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			//Pega a tag com os parâmetros
			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			//Pega os parâmetros necessários
			BigDecimal codEmp       = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
			BigDecimal ordemCarga   = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");
			BigDecimal codAft        = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codAft");

			// Sets the session property named by CentralCertificacaoUtils.IGNORAR_REGRAS for the
			// rest of this session, before the helper writes data.
			JapeSession.putProperty(CentralCertificacaoUtils.IGNORAR_REGRAS, Boolean.TRUE);

			BigDecimal usuarioLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

			//Recupera os dados do afretamento.
			DynamicVO afretamentoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsAfretamento", new Object[]{codEmp, ordemCarga, codAft});

			//Recupera os dados das configurações do sitema
			DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);

			TargetHelper helper = new TargetHelper(configVO);
			helper.cadastrarAtualizarOperacaoTransporte(hnd, afretamentoVO, usuarioLogado);

			XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "mensagem", "Contrato de frete gerado com sucesso.");

		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Cancels the charter's Target freight contract. The reason text names the logged-in user.
	 */
	public void cancelarContratoTarget () throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			//Pega o contexto do servicço atual.
			ServiceContext ctx = ServiceContext.getCurrent();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			//Pega a tag com os parâmetros
			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			//Pega os parâmetros necessários
			BigDecimal codEmp       = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
			BigDecimal ordemCarga   = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");
			BigDecimal codAft        = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codAft");

			// Sets the same IGNORAR_REGRAS session property before the helper's cancellation
			// writes.
			JapeSession.putProperty(CentralCertificacaoUtils.IGNORAR_REGRAS, Boolean.TRUE);

			BigDecimal usuarioLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

			//Recupera os dados do afretamento.
			DynamicVO afretamentoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsAfretamento", new Object[]{codEmp, ordemCarga, codAft});

			//Recupera os dados das configurações do sitema
			DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);
			//Recupera os dados do usuário logado
			DynamicVO usuarioVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", usuarioLogado);

			TargetHelper helper = new TargetHelper(configVO);
			// The user's NOMEUSU is added to the cancellation reason sent with the request.
			helper.cancelarContrato(hnd, afretamentoVO, "Cancelamento solicitado pelo usuário " + usuarioVO.asString("NOMEUSU"), usuarioLogado);

			XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "mensagem", "Contrato de frete cancelado.");

		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Cancels a PagBem trip or contract. It then marks the charter as cancelled, clears the load
	 * order's toll receipt and reverses any freight advances already posted to finance.
	 */
	public void cancelarViagemPagBem () throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		ServiceContext ctx = ServiceContext.getCurrent();
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();

			//Pega a tag com os parâmetros
			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			//Pega os parâmetros necessários
			BigDecimal codEmp       = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
			BigDecimal ordemCarga   = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");
			BigDecimal codAft        = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codAft");
			String motivo = XMLUtils.getAttributeAsString(paramsElem, "motivo");
			String observacao = XMLUtils.getAttributeAsString(paramsElem, "observacao");

			BigDecimal usuarioLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

			PersistentLocalEntity persistenLocal = dwfEntityFacade.findEntityByPrimaryKey("OrdemCarga", new Object[] {codEmp, ordemCarga});
			DynamicVO ordemCargaVO = (DynamicVO) persistenLocal.getValueObject();

			PersistentLocalEntity persistentAfretamento = dwfEntityFacade.findEntityByPrimaryKey("TmsAfretamento", new Object[] {codEmp, ordemCarga, codAft});
			final DynamicVO afretamentoVO = (DynamicVO) persistentAfretamento.getValueObject();

			if (!"CONFIRMADO".equals(afretamentoVO.asString("STATUS"))) {
				throw new Exception("O afretamento deve estar confirmado.");
			}

			if (afretamentoVO.asBigDecimal("CODPGTO") == null) {
				throw new Exception("Não foi localizado o nro da viagem/contrato do Pagbem para realizar o cancelamento.");
			}

			// VC and CC mean already cancelled, and VF and CF mean already completed; in all four
			// cases the call ends before PagBem is contacted.
			if ("VC".equals(afretamentoVO.asString("STATUSPGTO")) || "CC".equals(afretamentoVO.asString("STATUSPGTO"))) {
				throw new Exception("Viagem/contrato já está cancelado, não será possível cancelar novamente.");
			}

			if ("VF".equals(afretamentoVO.asString("STATUSPGTO")) || "CF".equals(afretamentoVO.asString("STATUSPGTO"))) {
				throw new Exception("Viagem/contrato já está efetivado, não será possível cancelar.");
			}

			final DynamicVO pagamentoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsPagamentoAfretamento", afretamentoVO.asBigDecimal("CODPGTO"));
			// Only payments of type CPB or PPB may be cancelled here.
			if (!"CPB".equals(pagamentoVO.asString("TIPO")) && !"PPB".equals(pagamentoVO.asString("TIPO"))) {
				throw new Exception("Apenas contratos da Pagbem podem ser cancelados por esta opção.");
			}

			DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);

			String idViagem = pagamentoVO.asString("IDCONTRATO");
			PagBemHelper helper = new PagBemHelper(configVO, dwfEntityFacade);
			Map<String, Object> result = helper.cancelarViagem(idViagem, motivo, observacao);
			// Only a non-null result from the PagBem cancellation leads to any local change; on
			// null nothing is written and no reversal is made, so the call returns without error.
			if (result != null) {
				final PersistentLocalEntity persistentAfr = persistentAfretamento;
				final PersistentLocalEntity OrdemCarga = persistenLocal;
				final DynamicVO ordemCargaDVO = ordemCargaVO;
				// The status and receipt fields are written together in one transaction. The
				// financial reversal below runs after it, outside that block.
				hnd.execWithTX(new JapeSession.TXBlock() {
					@Override
					public void doWithTx() throws Exception {
						// NUCIOT is cleared only for CPB contracts and is left as is for PPB.
						if ("CPB".equals(pagamentoVO.asString("TIPO"))) {
							afretamentoVO.setProperty("NUCIOT", null);
						}
						afretamentoVO.setProperty("STATUSPGTO", "CC"); //status = cancelado
						persistentAfr.setValueObject((EntityVO) afretamentoVO);
						
						// The order's toll receipt and its partner are cleared together, and only
						// when a receipt number is present, so an order without one is not
						// rewritten.
						if (StringUtils.isNotEmpty(ordemCargaDVO.asString("NRORECIBOPEDAG"))) {
							ordemCargaDVO.setProperty("CODPARCPEDAG", null);
							ordemCargaDVO.setProperty("NRORECIBOPEDAG", null);
							OrdemCarga.setValueObject((EntityVO) ordemCargaDVO);
						}
					}
				});

				// The cost type filter depends on the payment type: "8" for PPB, otherwise the
				// freight advance constant. Changing how TIPO is read changes which items are
				// reversed.
				Collection<DynamicVO> itensAfretamentoAdiantamento = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsItensAfretamento", "this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.CODAFT = ? AND this.CODTIPCOB = ?", new Object[] {afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA"), afretamentoVO.asBigDecimal("CODAFT"), "PPB".equals(pagamentoVO.asString("TIPO"))?"8":IPamcardConstantes.ADIANTAMENTO_FRETE}));
				for (DynamicVO itemAftVO : itensAfretamentoAdiantamento) {
					// Only items with a positive NUFIN have a financial entry to reverse; the rest
					// are skipped.
					if (itemAftVO.asInt("NUFIN") > 0) { //significa que tem adiantamento de frete lançado no financeiro
						DynamicVO finVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", itemAftVO.asBigDecimal("NUFIN"));
						PagBemHelper.estornar(hnd, dwfEntityFacade, jdbc, finVO, usuarioLogado);
					}
				}
			}


		} finally {
			// The JDBC wrapper is closed before the session that provided it.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
}
