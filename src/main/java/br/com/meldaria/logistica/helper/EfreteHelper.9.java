package br.com.meldaria.logistica.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;

public class EfreteHelper {
	/**
	 * Shared by every call on every thread; SimpleDateFormat is not thread-safe, so concurrent
	 * calls can garble the DataValidade text. The pattern carries a time part even though the name
	 * suggests a date only.
	 */
	private static final SimpleDateFormat sdfyyyyMMdd = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

	/**
	 * Buys an e-Frete toll voucher for one chartering, checks and records it, settles the toll
	 * financial entry and fetches the receipt. Any check that fails throws before the local
	 * payment row is created; the session token is always released in the finally block.
	 */
	public void emitirValePedagioEfrete(final ServiceContext ctx, final JapeSession.SessionHandle hnd,
			final PersistentLocalEntity persistentAfretamento, final DynamicVO afretamentoVO) throws Exception {
		final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		String token = null;
		// Loaded before the try so that the finally block can read it for logout, even when the
		// per-company lookup below fails.
		DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);
		try {
			final BigDecimal codEmp = afretamentoVO.asBigDecimal("CODEMP");
			final BigDecimal ordemCarga = afretamentoVO.asBigDecimal("ORDEMCARGA");
			Collection<Element> pracas = getPracas(afretamentoVO);
			BigDecimal vlrPedagio = BigDecimal.ZERO;
			if ("S".equals(configVO.asString("USACONFEMPEFRETE"))) {
				Collection<DynamicVO> configsEmpresa = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper(
						"TmsConfigEmpresas", "this.CHAVE = 1 AND this.CODEMP = ?", new Object[] { codEmp }));
				if (configsEmpresa.size() == 0)
					throw new Exception(String.format(
							"Não foi configurada a empresa %s para usar a e-Frete. Realize o cadastro na tela de TMS->Configurações->Configurações Empresas.",
							new Object[] { codEmp }));
				// When per-company configuration is enabled, it replaces the global row for login,
				// logging, environment choice, settlement and logout. Only the first matching row
				// is used.
				configVO = configsEmpresa.iterator().next();
			}
			token = login(configVO);
			// Sum the route's toll, preferring the tag tariff over the normal one for each plaza
			for (Element praca : pracas) {
				BigDecimal vlrPedagioPraca = (StringUtils.isEmpty(XMLUtils.SimpleXPath.getNodeText(praca,
						"TarifaUsoTag"))) ? null : BigDecimalUtil.valueOf((String) XMLUtils.SimpleXPath
								.getNodeText(praca, "TarifaUsoTag"));
				if (vlrPedagioPraca == null)
					vlrPedagioPraca = (StringUtils.isEmpty(XMLUtils.SimpleXPath.getNodeText(praca, "TarifaNormal")))
							? null : BigDecimalUtil.valueOf((String) XMLUtils.SimpleXPath
									.getNodeText(praca, "TarifaNormal"));
				vlrPedagio = vlrPedagio.add(BigDecimalUtil.getValueOrZero(vlrPedagioPraca));
			}
			// Compared as doubles, so a value stored with a different scale but the same amount
			// still matches. A null VLRPEDAGIO makes asDouble's result decide, while the message
			// shows it as zero.
			if (afretamentoVO.asDouble("VLRPEDAGIO") != vlrPedagio.doubleValue())
				throw new Exception(String.format(
						"Valor do pedágio informado no Afretamento (%s) não corresponde ao valor da rota no Efrete (%s). Atualize o valor do pedágio e tente novamente.",
						new Object[] { afretamentoVO.asBigDecimalOrZero("VLRPEDAGIO"), vlrPedagio }));
			Collection<DynamicVO> itensAfretamentoAdiantamento = dwfEntityFacade.findByDynamicFinderAsVO(
					new FinderWrapper("TmsItensAfretamento",
							"this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.CODAFT = ? AND this.CODTIPCOB = ?",
							new Object[] { afretamentoVO.asBigDecimal("CODEMP"),
									afretamentoVO.asBigDecimal("ORDEMCARGA"), afretamentoVO.asBigDecimal("CODAFT"),
									IPamcardConstantes.PEDAGIO_FRETE }));
			BigDecimal nuFinPedagio = null;
			// The first item with a positive NUFIN wins. Items with NUFIN zero or null are
			// skipped, because asInt must be above zero.
			for (DynamicVO itemAftVO : itensAfretamentoAdiantamento) {
				if (itemAftVO.asInt("NUFIN") > 0) {
					nuFinPedagio = itemAftVO.asBigDecimal("NUFIN");
					break;
				}
			}
			if (nuFinPedagio == null)
				throw new Exception(
						"Não será possível realizar o pagamento do pedágio, pois não foi localizado o financeiro de pedágio. Para fazer o pagamento do pedágio o Veículo deve ser de Terceiros.");
			DynamicVO financeiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro",
					nuFinPedagio);
			// A toll entry that is already settled is refused before anything is written or sent
			// to e-Frete, so no voucher is bought twice for it.
			if (financeiroVO.asTimestamp("DHBAIXA") != null)
				throw new Exception(String.format(
						"Não será possível realizar o pagamento do pedágio, pois o financeiro %s do pedágio já esta baixado.",
						new Object[] { nuFinPedagio }));
			final DynamicVO ordemCargaVO = (DynamicVO) dwfEntityFacade
					.findEntityByPrimaryKeyAsVO("OrdemCarga", new Object[] { codEmp, ordemCarga });
			final DynamicVO veiculoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo",
					ordemCargaVO.asBigDecimal("CODVEICULO"));
			final DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", codEmp);
			final DynamicVO proprietarioAnttVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro",
					veiculoVO.asBigDecimal("CODPARCPROPANTT"));
			final Map<String, BigDecimal> pagamento = new HashMap<String, BigDecimal>();
			final BigDecimal usuarioLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			// The payment row is committed in its own transaction before the remote call. Its
			// generated CODIGO is sent as CodigoContrato, so the row remains as a record even when
			// the remote call fails. The map only carries the key out of the anonymous block.
			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					DynamicVO pagamentoVO = (DynamicVO) dwfEntityFacade
							.getDefaultValueObjectInstance("TmsPagamentoAfretamento");
					pagamentoVO.setProperty("TIPO", "VPEF");
					pagamentoVO.setProperty("DHINCLUSAO", TimeUtils.getNow());
					pagamentoVO.setProperty("CODEMP", afretamentoVO.asBigDecimal("CODEMP"));
					pagamentoVO.setProperty("ORDEMCARGA", afretamentoVO.asBigDecimal("ORDEMCARGA"));
					pagamentoVO.setProperty("CODAFT", afretamentoVO.asBigDecimal("CODAFT"));
					pagamentoVO.setProperty("VALOR", afretamentoVO.asBigDecimalOrZero("VLRPEDAGIO"));
					PersistentLocalEntity persistentPamcard = dwfEntityFacade
							.createEntity("TmsPagamentoAfretamento", (EntityVO) pagamentoVO);
					pagamentoVO = (DynamicVO) persistentPamcard.getValueObject();
					pagamento.put("ID", pagamentoVO.asBigDecimal("CODIGO"));
				}
			});
			final BigDecimal idPagamento = pagamento.get("ID");
			StringBuilder xmlBody = new StringBuilder();
			xmlBody.append(
					"<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:val=\"http://schemas.ipc.adm.br/efrete/valepedagioparceiro\" xmlns:obj=\"http://schemas.ipc.adm.br/efrete/valepedagioparceiro/objects\" xmlns:obj1=\"http://schemas.ipc.adm.br/efrete/objects\">");
			xmlBody.append("   <soapenv:Header/>");
			xmlBody.append("   <soapenv:Body>");
			xmlBody.append("      <val:AdicionarValePedagioV2>");
			xmlBody.append("         <obj:AdicionarValePedagioParceiroV2Request>");
			xmlBody.append("            <obj1:Token>").append(token).append("</obj1:Token>");
			xmlBody.append("            <obj1:Integrador>").append("INTEGRADOR-ID-PLACEHOLDER")
					.append("</obj1:Integrador>");
			xmlBody.append("            <obj1:Versao>1</obj1:Versao>");
			xmlBody.append("            <obj:ParceiroPedagio>")
					.append(this.getParceiroPedagio(dwfEntityFacade, afretamentoVO)).append("</obj:ParceiroPedagio>");
			xmlBody.append("            <obj:ClienteCpfCnpj>").append(empresaVO.asString("CGC"))
					.append("</obj:ClienteCpfCnpj>");
			xmlBody.append("            <obj:EmbarcadorCpfCnpj>").append(proprietarioAnttVO.asString("CGC_CPF"))
					.append("</obj:EmbarcadorCpfCnpj>");
			// Validity is today shifted by 15 in the TimeUtils unit given by 5, then written with
			// the full timestamp pattern.
			xmlBody.append("            <obj:DataValidade>")
					.append(sdfyyyyMMdd.format(new Timestamp(TimeUtils.add(TimeUtils.getToday(), 15, 5))))
					.append("</obj:DataValidade>");
			xmlBody.append("            <obj:TipoVeiculo>Caminhao</obj:TipoVeiculo>");
			xmlBody.append("            <obj:NumeroEixos>").append(veiculoVO.asBigDecimalOrZero("NUMEIXOS"))
					.append("</obj:NumeroEixos>");
			xmlBody.append("            <obj:TipoRodagem>Dupla</obj:TipoRodagem>");
			xmlBody.append("            <obj:Placa>").append(veiculoVO.asString("PLACA")).append("</obj:Placa>");
			xmlBody.append("            <obj:CodigoContrato>").append(idPagamento).append("</obj:CodigoContrato>");
			// Uses the same tag-first, normal-second rule as the sum above, so each value sent
			// adds up to the total that was checked. A plaza with neither tariff is sent with the
			// text "null".
			for (Element praca : pracas) {
				String vlrPedagioPraca = (StringUtils.isEmpty(XMLUtils.SimpleXPath.getNodeText(praca,
						"TarifaUsoTag"))) ? null : XMLUtils.SimpleXPath.getNodeText(praca, "TarifaUsoTag");
				if (vlrPedagioPraca == null)
					vlrPedagioPraca = (StringUtils.isEmpty(XMLUtils.SimpleXPath.getNodeText(praca, "TarifaNormal")))
							? null : XMLUtils.SimpleXPath.getNodeText(praca, "TarifaNormal");
				xmlBody.append("            <obj:PracasPedagio>");
				xmlBody.append("               <obj:CodigoAntt>")
						.append(XMLUtils.SimpleXPath.getNodeText(praca, "CodigoAntt")).append("</obj:CodigoAntt>");
				xmlBody.append("               <obj:Sentido>")
						.append(XMLUtils.SimpleXPath.getNodeText(praca, "Sentido")).append("</obj:Sentido>");
				xmlBody.append("               <obj:Valor>").append(vlrPedagioPraca).append("</obj:Valor>");
				xmlBody.append("            </obj:PracasPedagio>");
			}
			xmlBody.append("            <obj:InformacoesAdicionais></obj:InformacoesAdicionais>");
			xmlBody.append("        </obj:AdicionarValePedagioParceiroV2Request>");
			xmlBody.append("      </val:AdicionarValePedagioV2>");
			xmlBody.append("   </soapenv:Body>");
			xmlBody.append("</soapenv:Envelope>");
			// Only when IMPXMLLOGEFRETE is "S". With an empty token nothing is replaced, so the
			// request is logged as built.
			if ("S".equals(configVO.asString("IMPXMLLOGEFRETE")))
				// The session token is masked in the logged request
				System.out.println("[Integracao e-Frete]AdicionarValePedagioV2 Request: "
						+ (StringUtils.isEmpty(token) ? xmlBody.toString() : xmlBody.toString().replace(token, "****")));
			// Any value other than "P", null included, targets the development host.
			String url = "P".equals(configVO.asString("AMBIENTEEFRETE")) ? "https://sistema.efrete.com.br"
					: "https://dev.efrete.com.br";
			String strRetorno = SoapHelper.sendSoapRequest(url + "/Services/ValePedagioParceiroService.asmx",
					"http://schemas.ipc.adm.br/efrete/valepedagioparceiro/AdicionarValePedagioV2",
					xmlBody.toString());
			if ("S".equals(configVO.asString("IMPXMLLOGEFRETE")))
				System.out.println("[Integracao e-Frete]AdicionarValePedagioV2 Response: " + strRetorno);
			if (strRetorno != null) {
				// The declaration is stripped, and every '&' is dropped before parsing so that
				// stray unescaped ampersands do not break the parser. Escaped entities in the
				// reply lose their '&' as well.
				strRetorno = strRetorno.replace("<?xml version=\"1.0\" standalone=\"yes\" ?>", "");
				strRetorno = strRetorno.replaceAll("&", "");
				Document docResponse = null;
				try {
					docResponse = XMLUtils.buildDocumentFromString(strRetorno);
				} catch (Exception e) {
					e.printStackTrace();
					throw new RuntimeException(
							"Erro no retorno do serviço AdicionarValePedagioV2. Não foi retornado um xml válido.", e);
				}
				Element rootResponse = docResponse.getRootElement();
				String sucesso = XMLUtils.SimpleXPath.getNodeText(rootResponse,
						"//AdicionarValePedagioV2Response//AdicionarValePedagioV2Result//Sucesso");
				// Anything other than a case-insensitive "true", including a missing node, is
				// treated as a failure.
				if ("true".equalsIgnoreCase(sucesso)) {
					final String protocoloValePedagio = XMLUtils.SimpleXPath.getNodeText(rootResponse,
							"//AdicionarValePedagioV2Response//AdicionarValePedagioV2Result//ProtocoloInclusaoValePedagio");
					final String codigoValePedagio = XMLUtils.SimpleXPath.getNodeText(rootResponse,
							"//AdicionarValePedagioV2Response//AdicionarValePedagioV2Result//CodigoValePedagio");
					// The voucher link on the chartering and the success status on the payment row
					// are committed together, before settlement is tried. A later settlement
					// failure therefore leaves the purchase recorded.
					hnd.execWithTX(new JapeSession.TXBlock() {
						public void doWithTx() throws Exception {
							afretamentoVO.setProperty("CODPGTOPED", idPagamento);
							afretamentoVO.setProperty("NRORECIBOPEDAG", codigoValePedagio);
							persistentAfretamento.setValueObject((EntityVO) afretamentoVO);
							PersistentLocalEntity persistent = dwfEntityFacade
									.findEntityByPrimaryKey("TmsPagamentoAfretamento", idPagamento);
							DynamicVO pagamentoVO = (DynamicVO) persistent.getValueObject();
							pagamentoVO.setProperty("IDCONTRATO", protocoloValePedagio);
							pagamentoVO.setProperty("STATUS", "S");
							persistent.setValueObject((EntityVO) pagamentoVO);
						}
					});

					// The voucher has already been bought at this point, so a settlement failure
					// is not rolled back remotely. Users are alerted instead so they can settle
					// the entry by hand.
					try {
						baixarAdiantamento(hnd, nuFinPedagio, usuarioLogado, configVO);
					} catch (Exception e) {
						e.printStackTrace();
						final String mensagem = String.format(
								"Foi realizado a compra do pedágio da Empresa %s e Ordem de carga %s na e-Frete, porém não foi possível realizar a baixa do financeiro no sistema.\nA baixa precisará ser feita manualmente, número único financeiro %s.\nMensagem ao baixar: %s",
								new Object[] { afretamentoVO.asBigDecimal("CODEMP"),
										afretamentoVO.asBigDecimal("ORDEMCARGA"), nuFinPedagio, e.getMessage() });
						// Queue an e-mail to every user allowed to change PEF: the first one is the main
						// recipient, the others are added as extra recipients of the same queue entry
						hnd.execWithTX(new JapeSession.TXBlock() {
							public void doWithTx() throws Exception {
								Collection<PersistentLocalEntity> persistentUsuarios = dwfEntityFacade
										.findByDynamicFinder(new FinderWrapper("Usuario", "this.PODEALTERARPEF = 'S'"));
								ArrayList<String> emails = new ArrayList<String>();
								BigDecimal codFila = null;
								for (PersistentLocalEntity persistent : persistentUsuarios) {
									DynamicVO usuarioVO = (DynamicVO) persistent.getValueObject();
									String email = usuarioVO.asString("EMAIL");
									if (StringUtils.getEmptyAsNull(email) != null)
										emails.add(email);
								}
								// When no user has an e-mail address, no queue entry is created
								// and only the exception reports the failure. The recipient rows
								// reuse the CODFILA of the first entry, which is why index 0 must
								// be handled first.
								for (int i = 0; i < emails.size(); i++) {
									String email = emails.get(i);
									if (i == 0) {
										DynamicVO emailFilaVO = (DynamicVO) dwfEntityFacade
												.getDefaultValueObjectInstance("MSDFilaMensagem");
										emailFilaVO.setProperty("ASSUNTO", "Falha ao baixar financeiro de afretamento");
										// Encoding to ISO-8859-1 and decoding back turns
										// characters outside that charset into '?'.
										emailFilaVO.setProperty("MENSAGEM", new String(
												mensagem.getBytes("ISO-8859-1"), "ISO-8859-1").toCharArray());
										emailFilaVO.setProperty("EMAIL", email.trim());
										emailFilaVO.setProperty("CODUSUREMET", usuarioLogado);
										emailFilaVO.setProperty("TIPOENVIO", "E");
										emailFilaVO.setProperty("CODCON", BigDecimal.ZERO);
										emailFilaVO.setProperty("MAXTENTENVIO", BigDecimal.valueOf(3L));
										emailFilaVO.setProperty("STATUS", "Pendente");
										PersistentLocalEntity emailEntity = dwfEntityFacade.createEntity(
												"MSDFilaMensagem", (EntityVO) emailFilaVO);
										emailFilaVO = (DynamicVO) emailEntity.getValueObject();
										codFila = emailFilaVO.asBigDecimal("CODFILA");
										continue;
									}
									DynamicVO emailCCVO = (DynamicVO) dwfEntityFacade
											.getDefaultValueObjectInstance("MSDDestFilaMensagem");
									emailCCVO.setProperty("CODFILA", codFila);
									emailCCVO.setProperty("EMAIL", email.trim());
									dwfEntityFacade.createEntity("MSDDestFilaMensagem", (EntityVO) emailCCVO);
								}
							}
						});
						// Rethrown after the e-mails are queued, so the receipt step below never
						// runs when settlement fails.
						throw new Exception(mensagem);
					}
					// The anonymous block needs effectively final copies, because token and
					// configVO are reassigned above.
					final String tokenFinal = token;
					final DynamicVO configFinalVO = configVO;
					hnd.execWithTX(new JapeSession.TXBlock() {
						public void doWithTx() throws Exception {
							EfreteHelper.this.obterReciboValePedagioEfrete(ctx, configFinalVO, tokenFinal, empresaVO,
									afretamentoVO);
						}
					});
				} else {
					// When no Mensagem node is present, the later toString calls depend on what
					// getNodeText returns for a missing node.
					final String mensagem = XMLUtils.SimpleXPath.getNodeText(rootResponse,
							"//AdicionarValePedagioV2Response//AdicionarValePedagioV2Result//Excecao//Mensagem");
					// Marks the committed payment row with error status "E" and stores the remote
					// message before throwing, so the failed attempt stays on record.
					hnd.execWithTX(new JapeSession.TXBlock() {
						public void doWithTx() throws Exception {
							PersistentLocalEntity persistent = dwfEntityFacade
									.findEntityByPrimaryKey("TmsPagamentoAfretamento", idPagamento);
							DynamicVO pagamentoVO = (DynamicVO) persistent.getValueObject();
							pagamentoVO.setProperty("STATUS", "E");
							pagamentoVO.setProperty("MENSAGEM", mensagem.toString());
							persistent.setValueObject((EntityVO) pagamentoVO);
						}
					});
					throw new Exception("Falha ao comprar pedágio avulso. Retorno efrete: " + mensagem.toString());
				}
			} else {
				throw new Exception("Retorno inválido.");
			}
		} finally {
			// A logout failure is only printed, so it never hides the outcome or exception of the
			// main work. When login never ran, the token is still null here.
			try {
				logout(configVO, token);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
