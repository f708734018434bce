package br.com.meldaria.logistica.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.logistica.helper.IPamcardConstantes;
import br.com.meldaria.logistica.helper.PamcardHelper;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.nfe.AssinadorNFe;
import br.com.meldaria.nfe.SanNFe;
import br.com.meldaria.nfe.SanNFeSession;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.jdom.Document;
import org.jdom.Element;

public class IntegracaoService {

	/**
	 * Updates the Pamcard freight contract of a carrier assignment: adds the
	 * requested freight items, builds and sends the SOAP request, reads the
	 * reply and adjusts the freight items whose values changed.
	 */
	public void alterarContratoPamcard() throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			ServiceContext ctx = ServiceContext.getCurrent();
			EntityFacade dwfEntityFacade = EntityFacadeFactory
					.getDWFFacade();

			SanNFe.getInstance().setReStart();
			SanNFe.getInstance();
			SanNFeSession.init();

			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(),
					"params");
			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem,
					"codEmp");
			BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(
					paramsElem, "ordemCarga");
			BigDecimal codAft = XMLUtils.getAttributeAsBigDecimal(paramsElem,
					"codAft");
			List<Element> itensElem = paramsElem.getChildren("item");

			JapeSession.putProperty(CentralCertificacaoUtils.IGNORAR_REGRAS,
					Boolean.TRUE);

			PersistentLocalEntity persistentAfretamento = dwfEntityFacade
					.findEntityByPrimaryKey("TmsAfretamento",
							new Object[] { codEmp, ordemCarga, codAft });
			DynamicVO afretamentoVO = (DynamicVO) persistentAfretamento
					.getValueObject();
			DynamicVO ordemCargaVO = (DynamicVO) dwfEntityFacade
					.findEntityByPrimaryKeyAsVO("OrdemCarga", new Object[] {
							codEmp, ordemCarga });
			DynamicVO veiculoVO = (DynamicVO) dwfEntityFacade
					.findEntityByPrimaryKeyAsVO("Veiculo",
							ordemCargaVO.asBigDecimal("CODVEICULO"));
			DynamicVO configVO = (DynamicVO) dwfEntityFacade
					.findEntityByPrimaryKeyAsVO("TmsConfiguracao",
							BigDecimal.ONE);

			// When per-company configuration is enabled, the first TmsConfigEmpresas row for the
			// company replaces the global configuration for every later read, including AMBIENTE
			// and the log flag.
			if ("S".equals(configVO.asString("USACONFEMPPAMCARD"))) {
				Collection<DynamicVO> configsEmpresa = dwfEntityFacade
						.findByDynamicFinderAsVO(new FinderWrapper(
								"TmsConfigEmpresas",
								"this.CHAVE = 1 AND this.CODEMP = ?",
								new Object[] { codEmp }));
				if (configsEmpresa.size() == 0) {
					throw new Exception(String.format(
							"Não foi configurada a empresa %s para usar a Pamcard. Realize o cadastro na tela de TMS->Configurações->Configurações Empresas.",
							codEmp));
				}

				configVO = (DynamicVO) configsEmpresa.iterator().next();
			}

			if (configVO.asBigDecimal("CODEMP") == null) {
				throw new Exception(
						"Não foi configurada a empresa que será utilizado nas integrações com a Pamcard. Verifique a tela de TMS->Configurações.");
			}
			// The CNPJ sent to Pamcard and the certificate used for the HTTPS call come from
			// CODEMPCERTIF when that column exists and is filled, otherwise from CODEMP.
			BigDecimal codEmpCertificado = configVO.asBigDecimal("CODEMP");
			if (configVO.containsProperty("CODEMPCERTIF")
					&& configVO.asBigDecimal("CODEMPCERTIF") != null) {
				codEmpCertificado = configVO.asBigDecimal("CODEMPCERTIF");
			}
			DynamicVO empresaCertificadoVO = (DynamicVO) dwfEntityFacade
					.findEntityByPrimaryKeyAsVO("Empresa",
							codEmpCertificado);

			Collection<DynamicVO> itensAfretamentoSaldo = dwfEntityFacade
					.findByDynamicFinderAsVO(new FinderWrapper(
							"TmsItensAfretamento",
							"this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.CODAFT = ? AND this.CODTIPCOB = ?",
							new Object[] { afretamentoVO.asBigDecimal("CODEMP"),
									afretamentoVO.asBigDecimal("ORDEMCARGA"),
									afretamentoVO.asBigDecimal("CODAFT"),
									IPamcardConstantes.SALDO_FRETE }));
			// Only true when at least one balance item already has a financial record (NUFIN).
			boolean possuiFinanceiroSaldo = false;
			if (itensAfretamentoSaldo.size() > 0) {
				for (DynamicVO itemAftVO : itensAfretamentoSaldo) {
					if (itemAftVO.asBigDecimal("NUFIN") != null) {
						possuiFinanceiroSaldo = true;
						break;
					}
				}
			}
			// With EXIGEFINAFRE on, a positive balance without its financial record stops the
			// change before anything is written.
			if ("S".equals(configVO.asString("EXIGEFINAFRE"))
					&& !possuiFinanceiroSaldo
					&& afretamentoVO.asDouble("VLRSALDOFRETE") > 0) {
				throw new Exception(
						"Não será possível realizar o pagamento pelo Pamcard, pois não foi localizado o financeiro de saldo. Para fazer o pagamento pelo Pamcard o Veículo deve ser de Terceiros.");
			}

			if (afretamentoVO.asBigDecimal("CODPGTO") == null) {
				throw new Exception(
						"Afretamento sem número de contrato na Pamcard, não será possível alterar.");
			}
			DynamicVO pagamentoPamcardVO = (DynamicVO) dwfEntityFacade
					.findEntityByPrimaryKeyAsVO("TmsPagamentoAfretamento",
							afretamentoVO.asBigDecimal("CODPGTO"));

			// Set before the items are created so the inserts and the afretamento update below
			// skip the TMS validation for this session.
			JapeSession.putProperty("nao.validar.tms", Boolean.TRUE);

			// Captured before any item is added and before the recalculation; compared after the
			// Pamcard reply to decide which generated items to rewrite.
			BigDecimal oldVlrSaldoFrete = afretamentoVO
					.asBigDecimalOrZero("VLRSALDOFRETE");
			BigDecimal oldVlrINSS = afretamentoVO.asBigDecimalOrZero("VLRINSS");
			BigDecimal oldVlrIRRF = afretamentoVO.asBigDecimalOrZero("VLRIRRF");
			BigDecimal oldVlrSESTSENAT = afretamentoVO
					.asBigDecimalOrZero("VLRSESTSENAT");

			for (Element itemElem : itensElem) {
				BigDecimal codTipoCob = XMLUtils.getAttributeAsBigDecimal(
						itemElem, "CODTIPCOB");
				BigDecimal valor = XMLUtils.getAttributeAsBigDecimal(itemElem,
						"VALOR");
				String observacao = XMLUtils.getAttributeAsString(itemElem,
						"OBSERVACAO");
				DynamicVO itemVO = (DynamicVO) dwfEntityFacade
						.getDefaultValueObjectInstance("TmsItensAfretamento");
				itemVO.setProperty("CODEMP", codEmp);
				itemVO.setProperty("ORDEMCARGA", ordemCarga);
				itemVO.setProperty("CODAFT", codAft);
				itemVO.setProperty("CODTIPCOB", codTipoCob);
				itemVO.setProperty("VALOR", valor);
				itemVO.setProperty("OBSERVACAO", observacao);
				PersistentLocalEntity persistentItem = dwfEntityFacade
						.createEntity("TmsItensAfretamento",
								(EntityVO) itemVO);

				// Items on an own vehicle get no order unless USAPARCDIFAFT is on and the
				// afretamento has a partner; the item itself is still created.
				if ("S".equals(veiculoVO.asString("PROPRIO"))
						&& (!"S".equals(configVO
								.asString("USAPARCDIFAFT")) || afretamentoVO
								.asBigDecimal("CODPARC") == null))
					continue;
				OrdemCargaTMSService.gerarPedido(afretamentoVO,
						persistentItem, veiculoVO, ordemCargaVO, configVO);
			}

			// The recalculated values are saved first; STATUS is then set and saved in a second
			// write.
			PamcardHelper.calcularValoresAfretamento(afretamentoVO);
			persistentAfretamento.setValueObject(afretamentoVO);
			afretamentoVO.setProperty("STATUS", "CONFIRMADO");
			persistentAfretamento.setValueObject(afretamentoVO);

			// LinkedHashMap keeps insertion order, so the fields go into the envelope in the order
			// they are added here.
			Map<String, String> fields = new LinkedHashMap();
			fields.put("viagem.contratante.documento.numero",
					empresaCertificadoVO.asString("CGC"));
			fields.put("viagem.id", pagamentoPamcardVO.asString("IDCONTRATO"));
			fields.put("viagem.id.cliente",
					String.valueOf(pagamentoPamcardVO.asInt("CODIGO")));
			fields.put("viagem.antt.ciot.numero",
					pagamentoPamcardVO.asString("NUCIOT"));
			int qtdItemFrete = 0;
			// Only types above 3, except 8, with a non-zero value are sent as freight items,
			// numbered from 1 in SEQUENCIA order.
			FinderWrapper finder = new FinderWrapper(
					"TmsItensAfretamento",
					"this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.CODAFT = ? AND this.CODTIPCOB > 3 AND this.CODTIPCOB <> 8 AND nullValue(this.VALOR, 0) <> 0",
					new Object[] { afretamentoVO.asBigDecimal("CODEMP"),
							afretamentoVO.asBigDecimal("ORDEMCARGA"),
							afretamentoVO.asBigDecimal("CODAFT") });
			finder.setOrderBy("this.SEQUENCIA");
			Collection<DynamicVO> itensAfretamento = dwfEntityFacade
					.findByDynamicFinderAsVO(finder);
			for (DynamicVO itemAftVO : itensAfretamento) {
				// With a fuel voucher, its charge type is sent as a payment installment below, not
				// as a freight item, so it is skipped and not counted.
				if (afretamentoVO.asDouble("VLRVALEABASTE") > 0.0
						&& configVO.asInt("CODTIPCOBVALEABAST") == itemAftVO
								.asInt("CODTIPCOB")) {
					continue;
				}
				qtdItemFrete++;
				DynamicVO tipoCobrancaVO = (DynamicVO) dwfEntityFacade
						.findEntityByPrimaryKeyAsVO(
								"TmsTipoCobrancaAfretamento",
								itemAftVO.asBigDecimal("CODTIPCOB"));
				// A charge type with no Pamcard item code cannot be mapped, so the whole change is
				// refused.
				if (tipoCobrancaVO.asInt("CODITEMPAMCARD") == 0) {
					throw new Exception(
							String.format(
									"Não foi localizado o código do item no Pamcard informado no tipo de cobrança para o afretamento %s-%s",
									tipoCobrancaVO.asBigDecimal("CODTIPCOB"),
									tipoCobrancaVO.asString("DESCRICAO")));
				}
				fields.put("viagem.frete.item" + qtdItemFrete + ".tipo",
						tipoCobrancaVO.asBigDecimal("CODITEMPAMCARD")
								.toString());
				// Values go with two decimals, e.g. 1234.5 becomes "1234.50".
				fields.put("viagem.frete.item" + qtdItemFrete + ".valor",
						BigDecimalUtil
								.getRounded(
										itemAftVO.asBigDecimalOrZero("VALOR"),
										2).toString());
			}
			fields.put("viagem.frete.item.qtde",
					String.valueOf(qtdItemFrete));

			int qtdParcelas = 0;
			// A positive advance or balance needs its payee type; checked before any installment
			// is built.
			if (afretamentoVO.asString("TIPOFAVORECIDOADIANT") == null
					&& afretamentoVO.asDouble("VLRADIANT") > 0) {
				throw new Exception(
						"Afretamento possui valor de adiantamento, mas não foi selecionado o favorecido do adiantamento.");
			}
			if (afretamentoVO.asString("TIPOFAVORECIDOSALDO") == null
					&& afretamentoVO.asDouble("VLRSALDOFRETE") > 0) {
				throw new Exception(
						"Afretamento possui valor de saldo, mas não foi selecionado o favorecido do saldo.");
			}

			// Installments are numbered in the order advance, fuel voucher, balance, counting only
			// those present; with no advance the voucher becomes installment 1.
			if (afretamentoVO.asString("TIPOFAVORECIDOADIANT") != null
					&& afretamentoVO.asDouble("VLRADIANT") > 0.0) {
				qtdParcelas++;
				fields.put("viagem.parcela" + qtdParcelas + ".efetivacao.tipo",
						"1");
				fields.put("viagem.parcela" + qtdParcelas + ".valor",
						BigDecimalUtil.getRounded(
								afretamentoVO.asBigDecimalOrZero("VLRADIANT"),
								2).toString());
				// Type 1 is the advance; the voucher below uses type 5 and the balance type 3.
				fields.put("viagem.parcela" + qtdParcelas + ".tipo", "1");
				fields.put(
						"viagem.parcela" + qtdParcelas + ".data",
						TimeUtils.formataDDMMYYYY(TimeUtils
								.getNow()));
				fields.put(
						"viagem.parcela" + qtdParcelas + ".favorecido.id",
						afretamentoVO.asString("TIPOFAVORECIDOADIANT"));
				fields.put("viagem.parcela" + qtdParcelas + ".numero.cliente",
						"2");
				fields.put("viagem.parcela" + qtdParcelas + ".status.id", "2");
			}
			if (afretamentoVO.asDouble("VLRVALEABASTE") > 0.0) {
				if (configVO.asBigDecimal("CODTIPCOBVALEABAST") == null) {
					throw new Exception(
							"Para utilizar o vale abastecimento é necessário configurar o campo 'Tipo Cobrança p/ Vale Abastecimento' na tela Configuração TMS.");
				}
				if (afretamentoVO.asString("TIPOFAVORECIDOADIANT") == null) {
					throw new Exception(
							"Para utilizar o vale abastecimento é necessário configurar o campo 'Tipo Favorecido' do Adiantamento.");
				}
				qtdParcelas++;
				fields.put("viagem.parcela" + qtdParcelas + ".efetivacao.tipo",
						"1");
				fields.put(
						"viagem.parcela" + qtdParcelas + ".valor",
						BigDecimalUtil.getRounded(
								afretamentoVO
										.asBigDecimalOrZero("VLRVALEABASTE"),
								2).toString());
				fields.put("viagem.parcela" + qtdParcelas + ".tipo", "5");
				fields.put(
						"viagem.parcela" + qtdParcelas + ".data",
						TimeUtils.formataDDMMYYYY(TimeUtils
								.getNow()));
				fields.put(
						"viagem.parcela" + qtdParcelas + ".favorecido.id",
						afretamentoVO.asString("TIPOFAVORECIDOADIANT"));
				// The voucher installment takes the configured charge type as its client number;
				// the advance and balance use fixed numbers.
				fields.put(
						"viagem.parcela" + qtdParcelas + ".numero.cliente",
						configVO.asBigDecimal("CODTIPCOBVALEABAST")
								.toString());
				fields.put("viagem.parcela" + qtdParcelas + ".status.id", "2");
			}
			if ((afretamentoVO.asString("TIPOFAVORECIDOSALDO") != null)
					&& afretamentoVO.asDouble("VLRSALDOFRETE") > 0.0) {
				qtdParcelas++;
				fields.put("viagem.parcela" + qtdParcelas + ".efetivacao.tipo",
						"1");
				fields.put("viagem.parcela" + qtdParcelas + ".valor",
						BigDecimalUtil.getRounded(
								afretamentoVO
										.asBigDecimalOrZero("VLRSALDOFRETE"),
								2).toString());
				fields.put("viagem.parcela" + qtdParcelas + ".tipo", "3");
				// The balance date is today shifted by TimeUtils.add with 30 and field code 5; the
				// advance and voucher use today.
				fields.put(
						"viagem.parcela" + qtdParcelas + ".data",
						TimeUtils.formataDDMMYYYY(new Timestamp(
								TimeUtils.add(TimeUtils.getNow().getTime(),
										30, 5))));
				fields.put(
						"viagem.parcela" + qtdParcelas + ".favorecido.id",
						afretamentoVO.asString("TIPOFAVORECIDOSALDO"));
				fields.put("viagem.parcela" + qtdParcelas + ".numero.cliente",
						"3");
				fields.put("viagem.parcela" + qtdParcelas + ".status.id", "2");
			}
			fields.put("viagem.parcela.qtde", String.valueOf(qtdParcelas));

			fields.put(
					"viagem.frete.valor.bruto",
					BigDecimalUtil.getRounded(
							afretamentoVO.asBigDecimalOrZero("VLRFRTACERT"), 2)
							.toString());

			StringBuilder xmlBody = new StringBuilder();
			xmlBody.append(
					"<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:web=\"http://webservice.pamcard.jee.pamcary.com.br\">")
					.append("   <soapenv:Header/>");
			xmlBody.append("    <soapenv:Body>").append(
					"        <web:execute>").append(
					"            <arg0>");
			xmlBody.append(
					"                <context>UpdateValuesFreightContract</context>");
			// Keys and values are appended without XML escaping.
			for (Map.Entry<String, String> field : fields.entrySet()) {
				xmlBody.append("            <fields>");
				xmlBody.append("                <key>").append(field.getKey())
						.append("</key>");
				xmlBody.append("                <value>")
						.append(field.getValue()).append("</value>");
				xmlBody.append("            </fields>");
			}
			xmlBody.append("            </arg0>");
			xmlBody.append("        </web:execute>");
			xmlBody.append("    </soapenv:Body>").append("</soapenv:Envelope>");

			if ("S".equals(configVO.asString("IMPRIMIRXMLLOG"))) {
				System.out.println("Envio UpdateValuesFreightContract: "
						+ xmlBody.toString());
			}

			// Loads the certificate of the company whose CNPJ is sent, for the
			// client-authenticated HTTPS call below.
			AssinadorNFe.getInstance(
					empresaCertificadoVO.asString("CGC"));
			SanNFeSession.getCurrentSession().putProperty(
					"https.no.mutual.auth", "false");

			HttpClient hc = new HttpClient();
			// AMBIENTE "P" selects production; any other value, null included, goes to
			// pre-production.
			PostMethod post = new PostMethod(
					"P".equals(configVO.asString("AMBIENTE")) ? "https://www.roadcard.com.br/sistemapamcard/services/WSTransacional"
							: "https://preproducao.roadcard.com.br/sistemapamcard/services/WSTransacional");
			post.addRequestHeader("Cache-Control", "no-cache");
			post.addRequestHeader("Pragma", "no-cache");
			post.addRequestHeader("SOAPAction", "");
			post.setRequestEntity(new StringRequestEntity(xmlBody.toString(),
					"text/xml", "utf-8"));

			Document docResponse = null;
			int result = 0;
			try {
				// Only transport failures land here; a non-200 status is checked after the body is
				// read so the log can still show it.
				result = hc.executeMethod(post);
			} catch (Exception e) {
				e.printStackTrace();
				throw new Exception("Erro na chamada ao Pamcard: "
						+ e.getMessage());
			}
			String responseSoap = post.getResponseBodyAsString();

			if ("S".equals(configVO.asString("IMPRIMIRXMLLOG"))) {
				System.out.println("Retorno UpdateValuesFreightContract: "
						+ responseSoap);
			}

			if (result != 200) {
				throw new Exception(String.format(
						"Não foi possível conectar ao serviço do Pamcard. Código retornardo %d",
						result));
			}
			try {
				docResponse = XMLUtils.buildDocumentFromString(responseSoap);
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException(
						"Erro no retorno do serviço. Não voi retornado um xml válido.",
						e);
			}
			Element rootResponse = docResponse.getRootElement();

			// The reply is flattened into key/value pairs; a repeated key keeps its last value.
			Collection<Element> fieldsElem = (Collection<Element>) XMLUtils.SimpleXPath
					.selectNodes(rootResponse,
							"//executeResponse//return//fields");
			Map<String, String> fieldsKey = new HashMap();
			for (Element fieldElem : fieldsElem) {
				fieldsKey.put(XMLUtils.getContentChildAsString(fieldElem, "key"),
						XMLUtils.getContentChildAsString(fieldElem, "value"));
			}
			String descricao = fieldsKey.get("mensagem.descricao");
			String codigo = fieldsKey.get("mensagem.codigo");

			// Pamcard reports success as message code "0"; a missing code also fails, with a null
			// description in the message.
			if (!"0".equals(codigo)) {
				throw new Exception(
						"Não foi possível atualizar o contrato do frete.\n\nMensagem retornada pelo Pamcard: "
								+ descricao);
			}

			// The flag is already set above; it stays in force for the item updates that follow.
			JapeSession.putProperty("nao.validar.tms", Boolean.TRUE);

			// Only the items whose value changed in the recalculation are rewritten, each with its
			// new value or zero.
			if (oldVlrSaldoFrete.doubleValue() != afretamentoVO
					.asDouble("VLRSALDOFRETE")) {
				atualizarItemFrete(dwfEntityFacade, afretamentoVO,
						IPamcardConstantes.SALDO_FRETE,
						afretamentoVO.asBigDecimalOrZero("VLRSALDOFRETE"));
			}
			if (oldVlrINSS.doubleValue() != afretamentoVO.asDouble("VLRINSS")) {
				atualizarItemFrete(
						dwfEntityFacade,
						afretamentoVO,
						IPamcardConstantes.ITEM_INSS,
						afretamentoVO
								.asBigDecimalOrZero("VLRINSS"));
			}
			if (oldVlrIRRF.doubleValue() != afretamentoVO.asDouble("VLRIRRF")) {
				atualizarItemFrete(
						dwfEntityFacade,
						afretamentoVO,
						IPamcardConstantes.ITEM_IRRF,
						afretamentoVO
								.asBigDecimalOrZero("VLRIRRF"));
			}
			if (oldVlrSESTSENAT.doubleValue() != afretamentoVO
					.asDouble("VLRSESTSENAT")) {
				atualizarItemFrete(
						dwfEntityFacade,
						afretamentoVO,
						IPamcardConstantes.ITEM_SESTSENAT,
						afretamentoVO
								.asBigDecimalOrZero("VLRSESTSENAT"));
			}

			// The Pamcard description is returned to the caller inside CDATA.
			XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "mensagem",
					descricao);
		} finally {
			// Ended in finally so a failure at any step still releases the NFe session and the
			// Jape session opened at the start.
			SanNFeSession.end();
			JapeSession.close(hnd);
		}
	}

}
