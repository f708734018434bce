package br.com.meldaria.logistica.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.logistica.helper.TargetHelper;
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

	/**
	 * Registers the route given by the codRota request parameter at Target and stores the returned
	 * route ID and distance on that route. Throws when the origin or destination city or its IBGE
	 * code is missing, or when the route is already linked.
	 */
	public void cadastrarRoteiroTarget() throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			ServiceContext ctx = ServiceContext.getCurrent();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			// Recupera dados do parametro chamado em cadastrarRoteiroTarget
			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal codRota = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codRota");

			// Recupera a Rota atual para enviar para target
			PersistentLocalEntity rotaPersistent = dwfEntityFacade.findEntityByPrimaryKey("Rota", new Object[]{codRota});
			DynamicVO rotaVO = (DynamicVO) rotaPersistent.getValueObject();

			// Recupera a configuração do módulo (sempre o código 1)
			DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);

			// Validações obrigatórias
			if (rotaVO.asInt("CODCIDORIG") == 0) throw new Exception("Cidade Origem não configurada na rota.");
			if (rotaVO.asInt("CODCIDDEST") == 0) throw new Exception("Cidade Destino não configurada na rota.");
			// A route that already has a Target ID is rejected, so the same route is never
			// registered twice; clear CODROTATARGET before registering it again.
			if (rotaVO.asBigDecimal("CODROTATARGET") != null) throw new Exception("Rota já possui ID da target informado.");

			// Recupera Cidades de Origem & Destino
			DynamicVO cidadeOrigemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", rotaVO.asBigDecimal("CODCIDORIG"));
			DynamicVO cidadeDestinoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", rotaVO.asBigDecimal("CODCIDDEST"));
			BigDecimal getCodIBGEOrig = cidadeOrigemVO.asBigDecimal("CODMUNFIS");
			BigDecimal getCodIBGEDest = cidadeDestinoVO.asBigDecimal("CODMUNFIS");
			// A null IBGE code counts as zero, so both a missing and a zero municipal code stop
			// the request before anything is sent.
			if (BigDecimalUtil.getValueOrZero(getCodIBGEOrig).intValue() == 0) {
				throw new Exception("Código IBGE da Cidade Origem não configurada.");
			}
			if (BigDecimalUtil.getValueOrZero(getCodIBGEDest).intValue() == 0) {
				throw new Exception("Código IBGE da Cidade Destino não configurada.");
			}

			// Recupera as sequencias da rota que serão utilizadas para mandar para target
			FinderWrapper finder = new FinderWrapper("SequenciaEntrega", "this.CODROTA = ?", new Object[] { codRota });
			finder.setOrderBy("SEQUENCIA");
			Collection<DynamicVO> sequenciasRota = dwfEntityFacade.findByDynamicFinderAsVO(finder);

			// Estrutura a request para enviar para a target
			StringBuilder xmlBody = new StringBuilder();
			xmlBody.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:tms=\"http://tmsfrete.v2.targetmp.com.br\" xmlns:arr=\"http://schemas.microsoft.com/2003/10/Serialization/Arrays\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">");
			xmlBody.append("   <soapenv:Header/>");
			xmlBody.append("   <soapenv:Body>");
			xmlBody.append("      <tms:CadastrarRoteiro>");
			xmlBody.append("         <tms:auth>");
			// The user, password and route description are appended without XML escaping, so
			// characters such as "&" or "<" will produce a malformed request.
			xmlBody.append("            <tms:Usuario>").append(configVO.asString("USUARIOTARGET")).append("</tms:Usuario>");
			xmlBody.append("            <tms:Senha>").append(configVO.asString("SENHATARGET")).append("</tms:Senha>");
			xmlBody.append("            <tms:Token i:nil=\"true\"/>");
			xmlBody.append("         </tms:auth>");
			xmlBody.append("         <tms:roteiroRequest>");
			xmlBody.append("            <tms:NomeRoteiro>").append(rotaVO.asString("DESCRROTA")).append("</tms:NomeRoteiro>");
			// The vehicle category is fixed at 2 when registering, whereas the toll query takes
			// the category from the vehicle composition.
			xmlBody.append("            <tms:CategoriaVeiculo>2</tms:CategoriaVeiculo>");
			// The origin and destination appear only as their own elements; the intermediate stops
			// list does not repeat them unless a delivery sequence points at those cities.
			xmlBody.append("            <tms:CodigoIBGEMunicipioOrigem>").append(cidadeOrigemVO.asBigDecimal("CODMUNFIS")).append("</tms:CodigoIBGEMunicipioOrigem>");
			xmlBody.append("            <tms:CodigosIBGEMunicipioParadas>");
			// Stops are sent in SEQUENCIA order because of the finder's sort; a stop whose city
			// has no IBGE code is left out without an error, so the list can be shorter than the
			// route or empty.
			for (DynamicVO sequenciaVO : sequenciasRota) {
				BigDecimal codIBGE = sequenciaVO.asBigDecimal("Cidade.CODMUNFIS");
				if (codIBGE != null) {
					xmlBody.append("               <arr:int>").append(codIBGE).append("</arr:int>");
				}
			}
			xmlBody.append("            </tms:CodigosIBGEMunicipioParadas>");
			xmlBody.append("            <tms:CodigoIBGEMunicipioDestino>").append(cidadeDestinoVO.asBigDecimal("CODMUNFIS")).append("</tms:CodigoIBGEMunicipioDestino>");
			xmlBody.append("            <tms:RotaOtimizada>true</tms:RotaOtimizada>");
			xmlBody.append("         </tms:roteiroRequest>");
			xmlBody.append("      </tms:CadastrarRoteiro>");
			xmlBody.append("   </soapenv:Body>");
			xmlBody.append("</soapenv:Envelope>");

			// Dispara request para target
			TargetHelper helper = new TargetHelper(configVO);
			// The environment flag selects the endpoint: only the exact value "P" goes to
			// production; any other value, including null, goes to homologation.
			String strRetorno = helper.post("P".equals(configVO.asString("AMBIENTETARGET")) ? TargetHelper.URL_PRODUCAO : TargetHelper.URL_HOMOLOGACAO, "CadastrarRoteiro", xmlBody.toString());

			// Conforme o retorno, salva os dados na rota
			if (strRetorno != null) {
				Document response = XMLUtils.buildDocumentFromString(strRetorno);
				Element rootResponse = response.getRootElement();

				// Validação se a target retornou erro
				Element erroElem = XMLUtils.SimpleXPath.selectSingleNode(rootResponse, "//CadastrarRoteiroResponse//CadastrarRoteiroResult//Erro");
				// An Erro element with no children counts as success, so only a populated error
				// block aborts processing.
				if (erroElem != null && erroElem.getChildren().size() != 0) {
					StringBuffer mensagem = new StringBuffer();
					// These XPath expressions start with "//", so they may search the whole
					// document rather than only inside erroElem.
					String codigo = XMLUtils.SimpleXPath.getNodeText(erroElem, "//CodigoErro");
					String descricao = XMLUtils.SimpleXPath.getNodeText(erroElem, "//MensagemErro");
					mensagem.append(codigo).append("-").append(descricao).append("\n");

					// Se houver erro, exibe-o ao usuário e interrompe o processamento.
					throw new Exception("Retorno Target: " + mensagem.toString());
				}

				// Conforme as tags de retorno, recupera os dados e salva na rota
				String idRoteiro = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//CadastrarRoteiroResponse//CadastrarRoteiroResult//IdRoteiro");
				String distancia = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//CadastrarRoteiroResponse//CadastrarRoteiroResult//Distancia");

				// Salva os dados na rota
				rotaVO.setProperty("CODROTATARGET", BigDecimalUtil.valueOf(idRoteiro));
				// The distance is rounded to zero decimal places before saving, so for example
				// 152.6 is stored as 153.
				rotaVO.setProperty("DISTANCIA", BigDecimalUtil.getRounded(BigDecimalUtil.valueOf(distancia), 0));
				// The route changes are written only here, after the error check, so a Target
				// error leaves CODROTATARGET empty and the route can be sent again.
				rotaPersistent.setValueObject((EntityVO) rotaVO);
			}
		} finally {
			// Fecha a sessão (sempre, mesmo que dê erro)
			JapeSession.close(hnd);
		}
	}

	/**
	 * Asks Target for the toll cost of the route on the load order identified by codEmp and
	 * ordemCarga, and returns nomeRota and valorPedagio as attributes in the response body. The
	 * route must first be registered with cadastrarRoteiroTarget.
	 */
	public void consultarPedagioTarget() throws Exception {
		ServiceContext ctx = ServiceContext.getCurrent();
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			// Recupera dados do parametro chamado em consultarPedagioTarget
			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
			BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");

			// Recupera a Ordem de carga atual e pega a rota preenchida nela.
			DynamicVO ordemCargaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemCarga", new Object[] { codEmp, ordemCarga });
			if (ordemCargaVO.asBigDecimal("CODROTA") == null) {
				throw new Exception("Preencha a Rota na Viagem para realizar a consulta.");
			}

			// Recupera a Rota atual
			DynamicVO rotaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Rota", ordemCargaVO.asBigDecimal("CODROTA"));

			// Recupera a configuração do módulo (sempre o código 1)
			DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);

			// Validações obrigatórias
			if (rotaVO.asBigDecimal("CODROTATARGET") == null) {
				throw new Exception("Rota não vinculada com a Target. Para realizar a consulta é necessário cadastrar a rota na Target antes.");
			}

			// Obtém o veículo da viagem para pegar a categoria informada na composição dele
			BigDecimal codVeiculo = ordemCargaVO.asBigDecimal("CODVEICULO");
			Collection<DynamicVO> composicoes = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsComposicao", "this.CODVEICULO = ?", new Object[]{codVeiculo}));
			if (composicoes.size() == 0) {
				throw new Exception(String.format("Não foi localizado a composição para o Veículo %s. Configure este veículo na tela Composição de Veículos antes.", codVeiculo));
			}

			// Recupera a composição e valida o campo "Categoria Veículo" - Target preenchido
			DynamicVO composicaoVO = composicoes.iterator().next();
			if (StringUtils.isEmpty(composicaoVO.asString("CODCATEGTARGET"))) {
				throw new Exception(String.format("Composição do veículo %s não possui o campo Categoria Veículo Target informado. Informe a Categoria antes.", codVeiculo));
			}

			// Configura a request para consultar pedágio na target
			StringBuilder xmlBody = new StringBuilder();
			xmlBody.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:tms=\"http://tmsfrete.v2.targetmp.com.br\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">");
			xmlBody.append("   <soapenv:Header/>");
			xmlBody.append("   <soapenv:Body>");
			xmlBody.append("      <tms:ObterCustoRota>");
			xmlBody.append("         <tms:auth>");
			xmlBody.append("            <tms:Usuario>").append(configVO.asString("USUARIOTARGET")).append("</tms:Usuario>");
			xmlBody.append("            <tms:Senha>").append(configVO.asString("SENHATARGET")).append("</tms:Senha>");
			xmlBody.append("            <tms:Token i:nil=\"true\"/>");
			xmlBody.append("         </tms:auth>");
			xmlBody.append("         <tms:custoRotaRequest>");
			xmlBody.append("            <tms:CategoriaVeiculo>").append(composicaoVO.asString("CODCATEGTARGET")).append("</tms:CategoriaVeiculo>");
			// The Target route ID stored by cadastrarRoteiroTarget is sent as the model route
			// here.
			xmlBody.append("            <tms:IdRotaModelo>").append(rotaVO.asBigDecimal("CODROTATARGET")).append("</tms:IdRotaModelo>");
			xmlBody.append("            <tms:ModoPagamentoRota>3</tms:ModoPagamentoRota>");
			xmlBody.append("         </tms:custoRotaRequest>");
			xmlBody.append("      </tms:ObterCustoRota>");
			xmlBody.append("   </soapenv:Body>");
			xmlBody.append("</soapenv:Envelope>");

			// Dispara a request para target
			TargetHelper helper = new TargetHelper(configVO);
			String strRetorno = helper.post("P".equals(configVO.asString("AMBIENTETARGET")) ? TargetHelper.URL_PRODUCAO : TargetHelper.URL_HOMOLOGACAO, "ObterCustoRota", xmlBody.toString());

			// Trata o retorno da target
			if (strRetorno != null) {
				Document response = XMLUtils.buildDocumentFromString(strRetorno);
				Element rootResponse = response.getRootElement();

				// Validação se a target retornou erro
				Element erroElem = XMLUtils.SimpleXPath.selectSingleNode(rootResponse, "//ObterCustoRotaResponse//ObterCustoRotaResult//Erro");
				if (erroElem != null && erroElem.getChildren().size() != 0) {
					StringBuffer mensagem = new StringBuffer();
					String codigo = XMLUtils.SimpleXPath.getNodeText(erroElem, "//CodigoErro");
					String descricao = XMLUtils.SimpleXPath.getNodeText(erroElem, "//MensagemErro");
					mensagem.append(codigo).append("-").append(descricao).append("\n");

					// Se houver erro, exibe-o ao usuário e interrompe o processamento.
					throw new Exception("Retorno Target: " + mensagem.toString());
				}

				// Conforme as tags de retorno, recupera os dados
				String nomeRota = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//ObterCustoRotaResponse//ObterCustoRotaResult//NomeRotaCliente");
				String valorPedagio = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//ObterCustoRotaResponse//ObterCustoRotaResult//ValorPedagioTotal");

				// Adiciona o retorno no ctx (para exibir uma mensagem ao usuário)
				XMLUtils.addAttributeElement(ctx.getBodyElement(), "nomeRota", nomeRota);
				XMLUtils.addAttributeElement(ctx.getBodyElement(), "valorPedagio", valorPedagio);
			}
		} finally {
			// Fecha a sessão (sempre, mesmo que dê erro)
			JapeSession.close(hnd);
		}
	}
}
