package br.com.meldaria.logistica.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.util.Collection;

import org.jdom.Document;
import org.jdom.Element;

public class TargetHelper {

	public static String URL_HOMOLOGACAO = "https://dev.transportesbra.com.br/frete/TMS/FreteService.svc";
	public static String URL_PRODUCAO = "https://www.transportesbra.com.br/frete/TMS/FreteService.svc";

	private EntityFacade dwfEntityFacade;

	private DynamicVO configVO;


	/**
	 * Closes the freight operation with the service and records the returned closing protocol on
	 * the payment row. When FORMAPGTOSALDO is "C", it then finalizes the operation. Any lookup
	 * failure or service error message is raised as an exception before anything is saved locally.
	 */
	public void encerrarOperacao(JapeSession.SessionHandle hnd, DynamicVO afretamentoVO, String idContrato, BigDecimal pesoChegada, BigDecimal vlrDescontos, BigDecimal nuFin, BigDecimal usuarioLogado) throws Exception {
		//encerramento-viagem

		DynamicVO ordemCargaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemCarga", new Object[]{afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA")});
		DynamicVO cidadeOrigVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", ordemCargaVO.asBigDecimal("CODCIDORIGEM"));
		DynamicVO cidadeDestVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", ordemCargaVO.asBigDecimal("CODCIDDESTINO"));
		DynamicVO prodPredominanteVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", ordemCargaVO.asBigDecimal("CODPROD"));
		// A zero value, which asInt also returns for a missing field, stops the process before any
		// remote call. This value is sent as the NCM element.
		if (prodPredominanteVO.asInt("CODNATPAMCARD") == 0){
			throw new Exception(String.format("O campo 'Natureza Produto Receita Federal' no produto predomintante %s deve ser informado.",prodPredominanteVO.asBigDecimal("CODPROD")));
		}

		BigDecimal codParcOrigem = ordemCargaVO.asBigDecimal("CODPARCREM");
		BigDecimal codParcDestino = ordemCargaVO.asBigDecimalOrZero("CODPARCDEST");

		BigDecimal codEmp = ordemCargaVO.asBigDecimalOrZero("CODEMP");
		BigDecimal ordemCarga = ordemCargaVO.asBigDecimalOrZero("ORDEMCARGA");

		// Código do remetente não informado na ordem de Carga, verificar em composição da viagem
		String strWhereBaseComposicao = "EXISTS(SELECT 1 FROM VMSCTE CTE WHERE CTE.NUNOTA = this.NUNOTA AND CTE.CODEMP = ? AND CTE.ORDEMCARGA = ? AND (this.STATUSCTE IN ('A', 'S') OR EXISTS(SELECT 1 FROM TMSCONFTOP CONF WHERE CONF.TIPO = 'ROT' AND CONF.CODTIPOPER = this.CODTIPOPER AND (CONF.USASEMCONF = 'S' OR this.STATUSNOTA = 'L')))) ";
		// When the load order has no sender partner, the sender is looked up among the trip's
		// notes whose partner lives in the origin city. The consignee is tried first and then the
		// sender. When several notes match, the first one returned wins.
		if (codParcOrigem == null) {
			Collection<DynamicVO> composicaoManifesto = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("CabecalhoNota", strWhereBaseComposicao + " AND EXISTS(SELECT 1 FROM TGFPAR PAR WHERE PAR.CODPARC = this.CODPARCCONSIGNATARIO AND PAR.CODCID = ?)", new Object[]{codEmp, ordemCarga, ordemCargaVO.asBigDecimal("CODCIDORIGEM")}));
			if (composicaoManifesto.size() > 0) {
				DynamicVO notaVO = composicaoManifesto.iterator().next();
				codParcOrigem = notaVO.asBigDecimal("CODPARCCONSIGNATARIO");
			}

			if (codParcOrigem == null) {
				composicaoManifesto = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("CabecalhoNota", strWhereBaseComposicao + " AND EXISTS(SELECT 1 FROM TGFPAR PAR WHERE PAR.CODPARC = this.CODPARCREMETENTE AND PAR.CODCID = ?)", new Object[]{codEmp, ordemCarga, ordemCargaVO.asBigDecimal("CODCIDORIGEM")}));
				if (composicaoManifesto.size() > 0) {
					DynamicVO notaVO = composicaoManifesto.iterator().next();
					codParcOrigem = notaVO.asBigDecimal("CODPARCREMETENTE");
				}
			}
		}


		//verificando se o remetente foi localizado
		if(codParcOrigem==null){
			//se a cidade de origem é nula, daremos prioridade para esta informação
			if (ordemCargaVO.asBigDecimal("CODCIDORIGEM") == null){
				throw new Exception("Não foi informado a Cidade de Origem na viagem. Por favor verifique e preencha a cidade de origem da viagem.");
			}
			DynamicVO cidadeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade",ordemCargaVO.asBigDecimal("CODCIDORIGEM"));

			//não foi localizado, enviar mensagem
			throw new Exception(String.format("Não foi localizado nenhum CT-e/NFS-e cujo remetente é na cidade %s-%s apontada como cidade origem na viagem. Por favor verifique o remetente ou a cidade de origem.",cidadeVO.asBigDecimal("CODCID"),cidadeVO.asString("NOMECID")));
		}

		DynamicVO parceiroRemetenteVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", codParcOrigem);
		parceiroRemetenteVO.asString("CEP");


		//Código do destinatário não informado na ordem de Carga, verificar em composição da viagem
		if (BigDecimalUtil.getValueOrZero(codParcDestino).intValue() == 0) {
			Collection<DynamicVO> composicaoManifesto = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("CabecalhoNota", strWhereBaseComposicao + " AND EXISTS(SELECT 1 FROM TGFPAR PAR WHERE PAR.CODPARC = this.CODPARCREDESPACHO AND PAR.CODCID = ?)", new Object[]{codEmp, ordemCarga, ordemCargaVO.asBigDecimalOrZero("CODCIDDESTINO")}));
			if (composicaoManifesto.size() > 0) {
				DynamicVO novaVO = composicaoManifesto.iterator().next();
				codParcDestino = novaVO.asBigDecimal("CODPARCREDESPACHO");
			}

			if (BigDecimalUtil.getValueOrZero(codParcDestino).intValue() == 0) {
				composicaoManifesto = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("CabecalhoNota", strWhereBaseComposicao + " AND EXISTS(SELECT 1 FROM TGFPAR PAR WHERE PAR.CODPARC = this.CODPARCDEST AND PAR.CODCID = ?)", new Object[]{codEmp, ordemCarga, ordemCargaVO.asBigDecimalOrZero("CODCIDDESTINO")}));
				if (composicaoManifesto.size() > 0) {
					DynamicVO novaVO = composicaoManifesto.iterator().next();
					codParcDestino = novaVO.asBigDecimal("CODPARCDEST");
				}
			}
		}


		//verificando se o destinatário foi localizado
		if (BigDecimalUtil.getValueOrZero(codParcDestino).intValue() == 0) {
			//se a cidade de destino é nula, daremos prioridade para esta informação
			if (ordemCargaVO.asBigDecimal("CODCIDDESTINO") == null){
				throw new Exception("Não foi informado a Cidade de Destino na viagem. Por favor verifique e preencha a cidade de destino da viagem.");
			}

			DynamicVO cidadeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", ordemCargaVO.asBigDecimal("CODCIDDESTINO"));


			//não foi localizado, enviar mensagem
			throw new Exception(String.format("Não foi localizado nenhum CT-e/NFS-e cujo destinatário é na cidade %s-%s apontada como cidade destino na viagem. Por favor verifique os destinatários ou a cidade de destino.", cidadeVO.asBigDecimal("CODCID"), cidadeVO.asString("NOMECID")));
		}

		DynamicVO parceiroDestinoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", codParcDestino);
		parceiroDestinoVO.asString("CEP");

		//encerramento-viagem
		StringBuilder xmlBody = new StringBuilder();
		xmlBody.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:tms=\"http://tmsfrete.v2.targetmp.com.br\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">");
		xmlBody.append("  <soapenv:Header/>");
		xmlBody.append("  <soapenv:Body>");
		xmlBody.append("    <tms:EncerrarOperacaoTransporte>");
		xmlBody.append("      <tms:auth>");
		xmlBody.append("            <tms:Usuario>").append(configVO.asString("USUARIOTARGET")).append("</tms:Usuario>");
		xmlBody.append("            <tms:Senha>").append(configVO.asString("SENHATARGET")).append("</tms:Senha>");
		xmlBody.append("            <tms:Token i:nil=\"true\"/>");
		xmlBody.append("      </tms:auth>");
		xmlBody.append("      <tms:encerramentoRequest>");
		xmlBody.append("        <tms:CodigoOperacao>").append(idContrato).append("</tms:CodigoOperacao>");
		xmlBody.append("        <tms:Viagens>");
		xmlBody.append("          <tms:OperacaoTransporteViagemRequest>");
		xmlBody.append("            <tms:MunicipioOrigemCodigoIBGE>").append(cidadeOrigVO.asBigDecimal("CODMUNFIS")).append("</tms:MunicipioOrigemCodigoIBGE>");
		xmlBody.append("            <tms:MunicipioDestinoCodigoIBGE>").append(cidadeDestVO.asBigDecimal("CODMUNFIS")).append("</tms:MunicipioDestinoCodigoIBGE>");
		xmlBody.append("            <tms:NCM>").append(prodPredominanteVO.asInt("CODNATPAMCARD")).append("</tms:NCM>");
		xmlBody.append("             <tms:PesoCarga>").append(ordemCargaVO.asBigDecimalOrZero("PESOTOTAL")).append("</tms:PesoCarga>");
		// Each closing always reports exactly one trip.
		xmlBody.append("            <tms:QuantidadeViagens>1</tms:QuantidadeViagens>");
		xmlBody.append("          </tms:OperacaoTransporteViagemRequest>");
		xmlBody.append("        </tms:Viagens>");
		// A rectification block is sent only when there are discounts above zero or the arrival
		// weight differs from PESOTOTAL. The comparison uses BigDecimal.equals, which also
		// compares scale, so 1000 and 1000.00 count as different and still produce a Retificacao.
		// pesoChegada must not be null here.
		if ((BigDecimalUtil.getValueOrZero(vlrDescontos).doubleValue() > 0) || (!pesoChegada.equals(ordemCargaVO.asBigDecimalOrZero("PESOTOTAL")))) {
			xmlBody.append("        <tms:Retificacao>");
			xmlBody.append("          <tms:PesoCarga>").append(pesoChegada).append("</tms:PesoCarga>");
			if (BigDecimalUtil.getValueOrZero(vlrDescontos).doubleValue() > 0) {
				xmlBody.append("          <tms:Valores>");
				// Amounts are rounded to 2 decimals, for example 1234.567 becomes 1234.57, though
				// the rounding mode is left to the helper.
				xmlBody.append("            <tms:ValorFrete>").append(BigDecimalUtil.getRounded(afretamentoVO.asBigDecimalOrZero("VLRFRTACERT"), 2)).append("</tms:ValorFrete>");
				xmlBody.append("            <tms:ValorAjusteOutros>").append(BigDecimalUtil.getRounded(vlrDescontos, 2)).append("</tms:ValorAjusteOutros>");
				xmlBody.append("            <tms:DeduzirImpostos>true</tms:DeduzirImpostos>");
				xmlBody.append("          </tms:Valores>");
			}
			xmlBody.append("        </tms:Retificacao>");
		}
		xmlBody.append("      </tms:encerramentoRequest>");
		xmlBody.append("    </tms:EncerrarOperacaoTransporte>");
		xmlBody.append("  </soapenv:Body>");
		xmlBody.append("</soapenv:Envelope>");

		// AMBIENTETARGET "P" selects the production endpoint. Any other value, including null,
		// goes to the homologation endpoint.
		final String responseSoap = post(("P".equals(configVO.asString("AMBIENTETARGET"))) ? URL_PRODUCAO : URL_HOMOLOGACAO, "EncerrarOperacaoTransporte", xmlBody.toString());

		Document docResponse = null;

		// A response that is not XML is wrapped as a RuntimeException, while service-reported
		// errors are raised as checked Exceptions.
		try {
			docResponse = XMLUtils.buildDocumentFromString(responseSoap);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("Erro no retorno do serviço. Não foi retornado um xml válido.", e);
		}

		Element rootResponse = docResponse.getRootElement();
		// The response is treated as successful whenever this node is absent or empty.
		String msgErro = XMLUtils.SimpleXPath.getNodeText(rootResponse,
				"//EncerrarOperacaoTransporteResponse//EncerrarOperacaoTransporteResult//Erro//MensagemErro");

		// A non-empty MensagemErro in the response is raised as-is, and nothing is written
		// locally.
		if (StringUtils.isNotEmpty(msgErro)) {
			throw new Exception(msgErro);
		} else {
			//conseguiu enviar, atualizar o protocoloencerramento
			final String protocoloEncerramento = XMLUtils.SimpleXPath.getNodeText(rootResponse,
					"//EncerrarOperacaoTransporteResponse//EncerrarOperacaoTransporteResult//ProtocoloEncerramento");


			// The service has already accepted the closing at this point, so a failure while
			// saving locally cannot undo it. The user is e-mailed and the exception says the
			// remote side was closed but the local row was not updated.
			try {
				hnd.execWithTX(new JapeSession.TXBlock() {
					@Override
					public void doWithTx() throws Exception {
						PersistentLocalEntity persistent = dwfEntityFacade.findEntityByPrimaryKey("TmsPagamentoAfretamento",
								afretamentoVO.asBigDecimal("CODPGTO"));

						DynamicVO pagamentoVO = (DynamicVO) persistent.getValueObject();

						// DHENCERRAR and PROTOCOLOENCE are written in a single transaction, so
						// either both are saved or neither is.
						pagamentoVO.setProperty("DHENCERRAR", TimeUtils.getNow());
						pagamentoVO.setProperty("PROTOCOLOENCE", protocoloEncerramento);

						persistent.setValueObject((EntityVO) pagamentoVO);
					}
				});
			} catch (Exception e) {
				e.printStackTrace();

				String mensagem = String.format("Foi realizado o Encerramento na Target, Empresa %s e Ordem de carga %s na Target, porém não foi possível atualizar o fechamento no sistema.\nMensagem ao alterar: %s", afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA"), e.getMessage());
				enviarEmail(hnd, mensagem, usuarioLogado);
				throw new Exception(mensagem);
			}

			// Finalization runs only after the local update has succeeded, so a payment is never
			// finalized remotely while its closing protocol is still unsaved.
			if ("C".equals(afretamentoVO.asString("FORMAPGTOSALDO")))
				finalizarOperacao(hnd, afretamentoVO, idContrato, nuFin, usuarioLogado);
		}
	}


	/**
	 * Finalizes the operation with the service. Only on success does it settle the financial
	 * record nuFin locally. If the remote call succeeds but the local settlement fails, the user
	 * is e-mailed with nuFin so it can be settled manually.
	 */
	public void finalizarOperacao(JapeSession.SessionHandle hnd,DynamicVO afretamentoVO,String idContrato,BigDecimal nuFin,BigDecimal usuarioLogado) throws Exception {
		//finalizacao-operacao

		StringBuilder xmlBody = new StringBuilder();
		xmlBody.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:tms=\"http://tmsfrete.v2.targetmp.com.br\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">");
		xmlBody.append("  <soapenv:Header/>");
		xmlBody.append("  <soapenv:Body>");
		xmlBody.append("    <tms:FinalizarOperacaoTransporte>");
		xmlBody.append("      <tms:auth>");
		xmlBody.append("        <tms:Usuario>").append(configVO.asString("USUARIOTARGET")).append("</tms:Usuario>");
		xmlBody.append("        <tms:Senha>").append(configVO.asString("SENHATARGET")).append("</tms:Senha>");
		xmlBody.append("        <tms:Token i:nil=\"true\"/>");
		xmlBody.append("      </tms:auth>");
		xmlBody.append("      <tms:finalizacaoOperacaoRequest>");
		xmlBody.append("        <tms:IdOperacaoTransporte>").append(idContrato).append("</tms:IdOperacaoTransporte>");
		xmlBody.append("      </tms:finalizacaoOperacaoRequest>");
		xmlBody.append("    </tms:FinalizarOperacaoTransporte>");
		xmlBody.append("  </soapenv:Body>");
		xmlBody.append("</soapenv:Envelope>");

		// The endpoint is selected by the same AMBIENTETARGET rule used for the closing.
		final String responseSoap = post(("P".equals(configVO.asString("AMBIENTETARGET"))) ? URL_PRODUCAO : URL_HOMOLOGACAO, "FinalizarOperacaoTransporte", xmlBody.toString());

		Document docResponse = null;
		try {
			docResponse = XMLUtils.buildDocumentFromString(responseSoap);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("Erro no retorno do serviço. Não foi retornado um xml válido.", e);
		}

		Element rootResponse = docResponse.getRootElement();
		String msgErro = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//FinalizarOperacaoTransporteResponse//FinalizarOperacaoTransporteResult//Erro//MensagemErro");

		// An error reply stops processing before the financial settlement, so nothing is settled
		// locally when the service refuses.
		if (StringUtils.isNotEmpty(msgErro)) {
			throw new Exception(msgErro);
		} else {
				//baixa do financeiro no sistema
			try {
				// This runs only after the remote finalization has been accepted, and that step
				// cannot be rolled back from here.
				baixarFinanceiro(hnd,nuFin,usuarioLogado);
			} catch (Exception e) {
				e.printStackTrace();
				String mensagem = String.format("Foi encerrado o contrato CIOT da Empresa %s e Ordem de carga %s na Target, porém não foi possível realizar a baixa no sistema.\nA baixa precisará ser feita manualmente, número único financeiro %s.\nMensagem ao baixar: %s", afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA"),nuFin, e.getMessage());
				enviarEmail(hnd, mensagem, usuarioLogado);
				throw new Exception(mensagem);
			}
		}
	}

}
