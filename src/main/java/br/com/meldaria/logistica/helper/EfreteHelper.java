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
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Collection;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Integrates freight charters with the e-Frete SOAP services: emitting the CIOT contract, writing
 * off the advance payment and cancelling the contract.
 */
public class EfreteHelper {

	public static final String URL_PRODUCAO = "https://sistema.efrete.com.br";
	public static final String URL_HOMOLOGACAO = "https://dev.efrete.com.br";
	public static final SimpleDateFormat sdfNascimento = new SimpleDateFormat("yyyy-MM-dd'T00:00:00'");
	private static final SimpleDateFormat sdfyyyyMMdd = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	public static final String HASH_INTEGRADOR = "YOUR_EFRETE_INTEGRATOR_HASH";
	public static final String URL_LOGIN = "/Services/LogonService.asmx";
	public static final String URL_PROPRIETARIO = "/Services/ProprietariosService.asmx";
	public static final String URL_VEICULO = "/Services/VeiculosService.asmx";
	public static final String URL_MOTORISTA = "/Services/MotoristasService.asmx";
	public static final String URL_GERAR_PEF = "/Services/PefService.asmx";
	public static final String URL_VALE_PEDAGIO = "/Services/ValePedagioParceiroService.asmx";
	private static final BigDecimal TIPO_ADIANTAMENTO = BigDecimal.valueOf(2L);
	private static final BigDecimal TIPO_SALDO = BigDecimal.valueOf(3L);
	private static final int TIMEOUT_CONNECTION = 10000;
	private static final String VALE_PEDAGIO_EFRETE = "VPEF";

	/**
	 * Emits the CIOT for a confirmed charter of a third-party vehicle. Every local check runs
	 * before login, so a rejected charter never contacts e-Frete. The owner, driver and vehicle
	 * are then registered remotely, and only the contract generation runs inside a transaction.
	 */
	public void gerarCIOT(ServiceContext ctx, JapeSession.SessionHandle hnd, DynamicVO afretamentoVO, boolean isGratuito) throws Exception {

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		DynamicVO ordemCargaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemCarga", new Object[] { afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA") });
		DynamicVO veiculoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", ordemCargaVO.asBigDecimal("CODVEICULO"));
		DynamicVO proprietarioAnttVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", ordemCargaVO.asBigDecimal("CODPARCPROPANTT"));
		DynamicVO parcMotoristaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] { ordemCargaVO.asBigDecimal("CODPARCMOTORISTA") });
		DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);

		BigDecimal codEmp = afretamentoVO.asBigDecimal("CODEMP");

		// With per-company configuration on, the rows of TmsConfigEmpresas replace the global
		// TmsConfiguracao row (key 1) for the rest of the flow, including the environment and the
		// log flags.
		if ("S".equals(configVO.asString("USACONFEMPEFRETE"))) {
			Collection<DynamicVO> configsEmpresa = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsConfigEmpresas", "this.CHAVE = 1 AND this.CODEMP = ?", new Object[] { codEmp }));

			if (configsEmpresa.size() == 0) {
				throw new Exception(String.format("Não foi configurada a empresa %s para usar a e-Frete. Realize o cadastro na tela de TMS->Configurações->Configurações Empresas.", new Object[] { codEmp }));
			}

			// If several rows match the company, the first one the finder returns is used. If none
			// match, an error is raised.
			configVO = configsEmpresa.iterator().next();
		}

		if (!"CONFIRMADO".equals(afretamentoVO.asString("STATUS"))) {
			throw new Exception("O afretamento deve estar confirmado.");
		}

		// A positive CODPGTO means a payment contract already exists, so this check blocks a
		// second emission.
		if (afretamentoVO.asInt("CODPGTO") > 0) {
			throw new Exception("Contrato já emitido para este afretamento.");
		}

		if ("S".equals(veiculoVO.asString("PROPRIO"))) {
			throw new Exception("Não é permitido usar esta forma de pagamento para veículos próprios.");
		}

		Collection<DynamicVO> itensAfretamentoAdiantamento = dwfEntityFacade.findByDynamicFinderAsVO(
				new FinderWrapper("TmsItensAfretamento", "this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.CODAFT = ? AND this.CODTIPCOB = ?",
						new Object[] { afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA"), afretamentoVO.asBigDecimal("CODAFT"),
								IPamcardConstantes.ADIANTAMENTO_FRETE }));
		// This is true as soon as any advance item has a financial entry (NUFIN). With no items it
		// stays false.
		boolean possuiFinanceiroAdiantamento = false;
		if (itensAfretamentoAdiantamento.size() > 0) {
			for (DynamicVO itemAftVO : itensAfretamentoAdiantamento) {
				if (itemAftVO.asBigDecimal("NUFIN") != null) {
					possuiFinanceiroAdiantamento = true;
					break;
				}
			}
		}
		// The missing-entry rule applies only when EXIGEFINAFREEFRETE is "S" and the advance value
		// is above zero. A charter with no advance passes even without items.
		if (("S".equals(configVO.asString("EXIGEFINAFREEFRETE"))) && (!possuiFinanceiroAdiantamento) && (afretamentoVO.asDouble("VLRADIANT") > 0.0D)) {
			throw new Exception(
					"Não será possível realizar o pagamento pelo e-Frete, pois não foi localizado o financeiro de adiantamento. Para fazer o pagamento pelo e-Frete o Veículo deve ser de Terceiros.");
		}

		Collection<DynamicVO> itensAfretamentoSaldo = dwfEntityFacade.findByDynamicFinderAsVO(
				new FinderWrapper("TmsItensAfretamento", "this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.CODAFT = ? AND this.CODTIPCOB = ?",
						new Object[] { afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA"), afretamentoVO.asBigDecimal("CODAFT"),
								IPamcardConstantes.SALDO_FRETE }));
		boolean possuiFinanceiroSaldo = false;
		if (itensAfretamentoSaldo.size() > 0) {
			for (DynamicVO itemAftVO : itensAfretamentoSaldo) {
				if (itemAftVO.asBigDecimal("NUFIN") != null) {
					possuiFinanceiroSaldo = true;
					break;
				}
			}
		}
		// The same rule applies to the balance, and it is checked only when VLRSALDOFRETE is above
		// zero.
		if (("S".equals(configVO.asString("EXIGEFINAFREEFRETE"))) && (!possuiFinanceiroSaldo) && (afretamentoVO.asDouble("VLRSALDOFRETE") > 0.0D)) {
			throw new Exception("Não será possível realizar o pagamento pelo e-Frete, pois não foi localizado o financeiro de saldo. Para fazer o pagamento pelo e-Frete o Veículo deve ser de Terceiros.");
		}

		String token = login(configVO);

		JapeSession.getPropertyAsBoolean("nao.validar.afretamento.tms", Boolean.TRUE);
		JapeSession.getPropertyAsBoolean("nao.validar.afretamento.item.tms", Boolean.TRUE);

		// Owner, driver and vehicle are registered in that order with the same token. A failure
		// here stops the flow before any contract is generated.
		gravarProprietario(configVO, proprietarioAnttVO, token);
		gravarMotorista(configVO, parcMotoristaVO, token);
		gravarVeiculo(configVO, veiculoVO, token);

		// This copy is effectively final so the anonymous block can use it. configVO itself is
		// reassigned above.
		DynamicVO configFinalVO = configVO;
		// Only the contract generation and its local writes share this transaction. The remote
		// registrations before it are not rolled back if it fails.
		hnd.execWithTX(new JapeSession.TXBlock() {
			@Override
			public void doWithTx() throws Exception {
				EfreteHelper.this.gerarCiot(configFinalVO, ordemCargaVO, proprietarioAnttVO, parcMotoristaVO, veiculoVO, afretamentoVO, token, isGratuito);
			}
		});

		boolean baixou = false;

		// A free contract skips the write-off entirely, so the message reports only the emission.
		if (!isGratuito) {
			Collection<DynamicVO> itensAfretamento = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsItensAfretamento",
					"this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.CODAFT = ? AND this.CODTIPCOB = ?",
					new Object[] { afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA"), afretamentoVO.asBigDecimal("CODAFT"), TIPO_ADIANTAMENTO }));
			for (DynamicVO itemAftVO : itensAfretamento) {
				if ((itemAftVO.asBigDecimal("NUFIN") != null) && ("S".equals(configVO.asString("BAIXARFINADIANTEEFRETE")))) {
					DynamicVO finVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", itemAftVO.asBigDecimal("NUFIN"));
					// Only entries still open (no DHBAIXA) are written off, so a repeated call
					// does not write off an entry twice.
					if (finVO.asTimestamp("DHBAIXA") == null) {
						try {
							BigDecimal usuarioLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
							baixarAdiantamento(hnd, itemAftVO.asBigDecimal("NUFIN"), usuarioLogado, configVO);
							baixou = true;
						} catch (Exception e) {
							// By this point the contract already exists at e-Frete and is not
							// undone. The error carries the NUFIN so the write-off can be done by
							// hand.
							throw new Exception(String.format(
									"Foi efetivada o contrato no e-Frete, porém não foi possível realizar a baixa no sistema.\nA baixa precisará ser feita manualmente, número único financeiro %s.\nMensagem ao baixar: %s",
									new Object[] { itemAftVO.asBigDecimal("NUFIN"), e.getMessage() }));
						}
					}
				}
			}
		}

		if (baixou) {
			XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "mensagem", "CIOT Emitido. Financeiro(s) de adiantamento baixado(s)");
		} else {
			XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "mensagem", "CIOT Emitido.");
		}

		// Logout runs last and its failure is only printed. It never turns a successful emission
		// into an error.
		try {
			logout(configVO, token);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Cancels an e-Frete CIOT. It requires a CIOT number, a payment of type "CE" and a status
	 * other than "CC". On success it marks the charter "CC" and stores the cancellation time and
	 * protocol on the payment.
	 */
	public void cancelarCIOT(DynamicVO afretamentoVO, String motivo) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		if (StringUtils.isEmpty(afretamentoVO.asString("NUCIOT"))) {
			throw new Exception("Afretamento não possui nro do CIOT para o cancelamento.");
		}

		if (afretamentoVO.asBigDecimal("CODPGTO") == null) {
			throw new Exception("Não foi possível localizar o número cliente do CIOT para o cancelamento.");
		}

		DynamicVO pagamentoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsPagamentoAfretamento", new Object[] { afretamentoVO.asBigDecimal("CODPGTO") });

		if (!"CE".equals(pagamentoVO.asString("TIPO"))) {
			throw new Exception("Forma de pagamento não é do e-Frete, não será possível cancelar.");
		}

		if ("CC".equals(afretamentoVO.asString("STATUSPGTO"))) {
			throw new Exception("Contrato já está cancelado, não será possível cancelar novamente.");
		}

		DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);

		BigDecimal codEmp = afretamentoVO.asBigDecimal("CODEMP");

		if ("S".equals(configVO.asString("USACONFEMPEFRETE"))) {
			Collection<DynamicVO> configsEmpresa = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsConfigEmpresas", "this.CHAVE = 1 AND this.CODEMP = ?", new Object[] { codEmp }));

			if (configsEmpresa.size() == 0) {
				throw new Exception(String.format("Não foi configurada a empresa %s para usar a e-Frete. Realize o cadastro na tela de TMS->Configurações->Configurações Empresas.", new Object[] { codEmp }));
			}

			configVO = configsEmpresa.iterator().next();
		}

		// The token is obtained only after every local check passes.
		String token = login(configVO);

		// the reason is free text and must not break the SOAP envelope
		String motivoXml = motivo == null ? null : motivo.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");

		StringBuilder xmlBody = new StringBuilder();
		xmlBody.append(
				"<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:pef=\"http://schemas.ipc.adm.br/efrete/pef\" xmlns:obj=\"http://schemas.ipc.adm.br/efrete/pef/objects\" xmlns:obj1=\"http://schemas.ipc.adm.br/efrete/objects\">");
		xmlBody.append("  <soapenv:Body>");
		xmlBody.append("    <pef:CancelarOperacaoTransporte>");
		xmlBody.append("      <obj:CancelarOperacaoTransporteRequest>");
		xmlBody.append("        <obj1:Token>").append(token).append("</obj1:Token>");
		xmlBody.append("        <obj1:Integrador>").append("YOUR_EFRETE_INTEGRATOR_HASH").append("</obj1:Integrador>");
		xmlBody.append("        <obj1:Versao>1</obj1:Versao>");
		xmlBody.append("        <obj:CodigoIdentificacaoOperacao>").append(afretamentoVO.asString("NUCIOT")).append("</obj:CodigoIdentificacaoOperacao>");
		xmlBody.append("        <obj:Motivo>").append(motivoXml).append("</obj:Motivo>");
		xmlBody.append("      </obj:CancelarOperacaoTransporteRequest>");
		xmlBody.append("    </pef:CancelarOperacaoTransporte>");
		xmlBody.append("  </soapenv:Body>");
		xmlBody.append("</soapenv:Envelope>");

		// The request is printed only when IMPXMLLOGEFRETE is "S". An empty or null token skips
		// the masking, because replacing an empty string would affect every position.
		if ("S".equals(configVO.asString("IMPXMLLOGEFRETE"))) {
			// the session token is masked in the log
			String xmlLog = (token == null || token.isEmpty()) ? xmlBody.toString() : xmlBody.toString().replace(token, "****");
			System.out.println("[Integracao e-Frete]Cancelar CIOT Request: " + xmlLog);
		}

		// Only "P" selects production. Any other value, including null, sends the request to the
		// homologation host.
		String url = "P".equals(configVO.asString("AMBIENTEEFRETE")) ? "https://sistema.efrete.com.br" : "https://dev.efrete.com.br";
		String strRetorno = SoapHelper.sendSoapRequest(url + "/Services/PefService.asmx", "http://schemas.ipc.adm.br/efrete/pef/CancelarOperacaoTransporte", xmlBody.toString());

		if ("S".equals(configVO.asString("IMPXMLLOGEFRETE"))) {
			System.out.println("[Integracao e-Frete]Cancelar CIOT Response: " + strRetorno);
		}

		if (strRetorno != null) {
			// The XML declaration is removed and every '&' is stripped before parsing. A parse
			// failure is raised as a RuntimeException.
			strRetorno = strRetorno.replace("<?xml version=\"1.0\" standalone=\"yes\" ?>", "");
			strRetorno = strRetorno.replaceAll("&", "");
			Document docResponse = null;
			try {
				docResponse = XMLUtils.buildDocumentFromString(strRetorno);
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException("Erro no retorno do serviço CancelarOperacaoTransporte. Não foi retornado um xml válido.", e);
			}
			Element rootResponse = docResponse.getRootElement();

			String sucesso = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//CancelarOperacaoTransporteResponse//CancelarOperacaoTransporteResult//Sucesso");
			// Any value other than "true", including a missing node, is treated as a failure and
			// handled by the exception branch.
			if ("true".equalsIgnoreCase(sucesso)) {
				String protocolo = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//CancelarOperacaoTransporteResponse//CancelarOperacaoTransporteResult//Protocolo");
				XMLUtils.SimpleXPath.getNodeText(rootResponse, "//CancelarOperacaoTransporteResponse//CancelarOperacaoTransporteResult//Data");

				// The remote cancellation has already succeeded here. If the local update fails,
				// the protocol is put in the error message so it can be recorded by hand.
				try {
					PersistentLocalEntity persistentAfretamento = dwfEntityFacade.findEntityByPrimaryKey("TmsAfretamento",
							new Object[] { afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA"), afretamentoVO.asBigDecimal("CODAFT") });
					// The entity is reloaded so the status is written over its current state
					// instead of the caller's copy.
					afretamentoVO = (DynamicVO) persistentAfretamento.getValueObject();
					afretamentoVO.setProperty("STATUSPGTO", "CC");
					persistentAfretamento.setValueObject((EntityVO) afretamentoVO);

					PersistentLocalEntity persistentPagamento = dwfEntityFacade.findEntityByPrimaryKey("TmsPagamentoAfretamento", new Object[] { afretamentoVO.asBigDecimal("CODPGTO") });
					pagamentoVO = (DynamicVO) persistentPagamento.getValueObject();
					pagamentoVO.setProperty("DHCANCELA", TimeUtils.getNow());
					pagamentoVO.setProperty("PROTOCOLOCAN", protocolo);
					persistentPagamento.setValueObject((EntityVO) pagamentoVO);
				} catch (Exception e) {
					e.printStackTrace();
					throw new Exception(String.format("Falha ao alterar o afretamento. Número do protocolo de cancelamento do CIOT para anotação: %s", new Object[] { protocolo }));
				}

				// Logout happens only on the success path, and its failure is just printed.
				try {
					logout(configVO, token);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// The exception text comes from the service. If the node is absent, the message
				// may be empty.
				String mensagem = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//CancelarOperacaoTransporteResponse//Excecao//Mensagem");
				throw new Exception(mensagem);
			}
		} else {
			// A null response means no content came back, which is reported as a failure distinct
			// from an invalid XML response.
			throw new Exception("Falha ao obter resultado do cancelamento no e-Frete: Não foi retornado conteúdo.");
		}
	}

}
