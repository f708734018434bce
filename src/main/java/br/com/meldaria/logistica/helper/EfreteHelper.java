/*
 * Drives a freight charter's CIOT contract and toll voucher through the e-Frete SOAP services. It
 * issues, cancels, closes and pays the balance of the contract; quotes, buys, fetches the receipt
 * of and cancels the voucher; and settles or reverses the linked financial records. Most public
 * operations load the TMS configuration, swapped for the company's row when USACONFEMPEFRETE is
 * 'S', log in for a token, build the envelope as plain text, pick the host from AMBIENTEEFRETE and
 * read Sucesso from the parsed reply. Results go back to TmsAfretamento and
 * TmsPagamentoAfretamento inside session transactions, and logout releases the token.
 */
package br.com.meldaria.logistica.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanceiroVO;
import br.com.meldaria.modelcore.financeiro.helper.BaixaHelper;
import br.com.meldaria.modelcore.financeiro.helper.EstornoHelper;
import br.com.meldaria.modelcore.financeiro.util.DadosBaixa;
import br.com.meldaria.modelcore.financeiro.util.FinanceiroUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modulemgr.MGESession;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.Base64Impl;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.SessionFile;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.UIDGenerator;
import com.meldaria.util.XMLUtils;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.servlet.http.HttpSession;

import org.jdom.Document;
import org.jdom.Element;

/*
 * Builds and sends the driver and vehicle registration requests to the e-Frete web services
 * and reads their replies.
 */
public class EfreteHelper {

	public static final String URL_PRODUCAO = "https://sistema.efrete.com.br";
	public static final String URL_HOMOLOGACAO = "https://dev.efrete.com.br";

	/**
	 * Formats a timestamp as its date followed by the literal text T00:00:00. The time part is
	 * quoted in the pattern rather than being a field, so the hour of the input is dropped. It is
	 * used for the driver's birth date, the trip's start and end dates, note issue dates and
	 * payment release dates.
	 */
	public final SimpleDateFormat sdfNascimento = new SimpleDateFormat("yyyy-MM-dd'T00:00:00'");

	/**
	 * Held by each EfreteHelper, as SimpleDateFormat is not thread-safe. The pattern carries a time
	 * part even though the name suggests a date only.
	 */
	private final SimpleDateFormat sdfyyyyMMdd = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

	public static final String HASH_INTEGRADOR = "YOUR_EFRETE_INTEGRATOR_HASH";
	public static final String URL_LOGIN = "/Services/LogonService.asmx";
	public static final String URL_PROPRIETARIO = "/Services/ProprietariosService.asmx";
	public static final String URL_VEICULO = "/Services/VeiculosService.asmx";
	public static final String URL_MOTORISTA = "/Services/MotoristasService.asmx";
	public static final String URL_GERAR_PEF = "/Services/PefService.asmx";
	public static final String URL_VALE_PEDAGIO = "/Services/ValePedagioParceiroService.asmx";
	
	/**
	 * Charge-type codes (CODTIPCOB) matched against TmsItensAfretamento when the contract is built
	 * and settled: 2 selects the advance item and 3 selects the balance item.
	 */
	private static final BigDecimal TIPO_ADIANTAMENTO = BigDecimal.valueOf(2);
	private static final BigDecimal TIPO_SALDO = BigDecimal.valueOf(3);

	private static final int TIMEOUT_CONNECTION = 10000;
	private static final String VALE_PEDAGIO_EFRETE = "VPEF";

	/**
	 * Issues the CIOT for a confirmed charter. It first checks the charter and the configuration.
	 * It then logs in and registers the owner, driver and vehicle, in that order. The contract
	 * itself is built and sent by gerarCiot inside a session transaction. Afterwards, unless
	 * isGratuito is set, unsettled advance financial records are settled when
	 * BAIXARFINADIANTEEFRETE is 'S'. The outcome text goes into the service body as the 'mensagem'
	 * element.
	 */
	public void gerarCIOT(ServiceContext ctx, JapeSession.SessionHandle hnd, DynamicVO afretamentoVO, boolean isGratuito) throws Exception {

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		// The order, vehicle, ANTT owner and driver are read once here and handed to the three
		// registration calls and to gerarCiot, so every request describes the same people and
		// vehicle.
		DynamicVO ordemCargaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemCarga", new Object[] { afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA") });
		DynamicVO veiculoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", ordemCargaVO.asBigDecimal("CODVEICULO"));
		DynamicVO proprietarioAnttVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", ordemCargaVO.asBigDecimal("CODPARCPROPANTT"));
		DynamicVO parcMotoristaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] { ordemCargaVO.asBigDecimal("CODPARCMOTORISTA") });
		// Global TMS configuration, read with key 1. When per-company settings are on it is
		// replaced just below, and every later check and call uses the replacement.
		DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);

		BigDecimal codEmp = afretamentoVO.asBigDecimal("CODEMP");

		// With per-company settings on, the first TmsConfigEmpresas row with CHAVE = 1 for the
		// charter's company takes over. If the company has no row, the call stops before any
		// remote request and tells the user which screen to fill.
		if ("S".equals(configVO.asString("USACONFEMPEFRETE"))) {
			Collection<DynamicVO> configsEmpresa = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsConfigEmpresas", "this.CHAVE = 1 AND this.CODEMP = ?", new Object[] { codEmp }));

			if (configsEmpresa.size() == 0) {
				throw new Exception(String.format("Não foi configurada a empresa %s para usar a e-Frete. Realize o cadastro na tela de TMS->Configurações->Configurações Empresas.", new Object[] { codEmp }));
			}

			configVO = configsEmpresa.iterator().next();
		}

		if (!"CONFIRMADO".equals(afretamentoVO.asString("STATUS"))) {
			throw new Exception("O afretamento deve estar confirmado.");
		}

		// A positive CODPGTO means a payment record was already linked by an earlier issue,
		// because gerarCiot stores that link on success, so issuing twice is refused.
		if (afretamentoVO.asInt("CODPGTO") > 0) {
			throw new Exception("Contrato já emitido para este afretamento.");
		}

		if ("S".equals(veiculoVO.asString("PROPRIO"))) {
			throw new Exception("Não é permitido usar esta forma de pagamento para veículos próprios.");
		}

		// Looks for an advance item (IPamcardConstantes.ADIANTAMENTO_FRETE) that already carries a
		// financial record number. When EXIGEFINAFREEFRETE is 'S' and VLRADIANT is above zero, at
		// least one such item is required; the balance check below applies the same rule with
		// VLRSALDOFRETE. With the flag off, or with a zero amount, the contract can go out without
		// financial records.
		Collection<DynamicVO> itensAfretamentoAdiantamento = dwfEntityFacade.findByDynamicFinderAsVO(
				new FinderWrapper("TmsItensAfretamento", "this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.CODAFT = ? AND this.CODTIPCOB = ?",
						new Object[] { afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA"), afretamentoVO.asBigDecimal("CODAFT"),
								IPamcardConstantes.ADIANTAMENTO_FRETE }));
		boolean possuiFinanceiroAdiantamento = false;
		if (itensAfretamentoAdiantamento.size() > 0) {
			for (DynamicVO itemAftVO : itensAfretamentoAdiantamento) {
				if (itemAftVO.asBigDecimal("NUFIN") != null) {
					possuiFinanceiroAdiantamento = true;
					break;
				}
			}
		}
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
		if (("S".equals(configVO.asString("EXIGEFINAFREEFRETE"))) && (!possuiFinanceiroSaldo) && (afretamentoVO.asDouble("VLRSALDOFRETE") > 0.0D)) {
			throw new Exception("Não será possível realizar o pagamento pelo e-Frete, pois não foi localizado o financeiro de saldo. Para fazer o pagamento pelo e-Frete o Veículo deve ser de Terceiros.");
		}

		// The token obtained here is shared by the three registrations and the contract call, and
		// it is released at the end of this method.
		String token = login(configVO);

		JapeSession.getPropertyAsBoolean("nao.validar.afretamento.tms", Boolean.TRUE);
		JapeSession.getPropertyAsBoolean("nao.validar.afretamento.item.tms", Boolean.TRUE);

		// Owner, driver and vehicle are registered one after another, outside the transaction
		// opened below. A rejection raises e-Frete's code and message before any payment record is
		// created.
		gravarProprietario(configVO, proprietarioAnttVO, token);
		gravarMotorista(configVO, parcMotoristaVO, token);
		gravarVeiculo(configVO, veiculoVO, token);

		// Copied into a new local because configVO is reassigned above, and the anonymous block
		// can capture only effectively final variables.
		DynamicVO configFinalVO = configVO;
		// gerarCiot runs inside one session transaction. It creates the payment record, sends the
		// contract and, on success, writes the CIOT number and status 'CE' to the charter and to
		// the payment record.
		hnd.execWithTX(new JapeSession.TXBlock() {
			@Override
			public void doWithTx() throws Exception {
				EfreteHelper.this.gerarCiot(configFinalVO, ordemCargaVO, proprietarioAnttVO, parcMotoristaVO, veiculoVO, afretamentoVO, token, isGratuito);
			}
		});

		// baixou is set when at least one advance record gets settled, and it only selects which
		// closing message is returned.
		boolean baixou = false;

		// Free issues skip settlement. Otherwise each advance item (code 2) that has a financial
		// record is settled through baixarAdiantamento, but only when BAIXARFINADIANTEEFRETE is
		// 'S' and the record has no settlement time yet. The logged-in user is taken from the
		// service context.
		if (!isGratuito) {
			Collection<DynamicVO> itensAfretamento = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsItensAfretamento",
					"this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.CODAFT = ? AND this.CODTIPCOB = ?",
					new Object[] { afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA"), afretamentoVO.asBigDecimal("CODAFT"), TIPO_ADIANTAMENTO }));
			for (DynamicVO itemAftVO : itensAfretamento) {
				if ((itemAftVO.asBigDecimal("NUFIN") != null) && ("S".equals(configVO.asString("BAIXARFINADIANTEEFRETE")))) {
					DynamicVO finVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", itemAftVO.asBigDecimal("NUFIN"));
					if (finVO.asTimestamp("DHBAIXA") == null) {
						try {
							BigDecimal usuarioLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
							baixarAdiantamento(hnd, itemAftVO.asBigDecimal("NUFIN"), usuarioLogado, configVO);
							baixou = true;
						} catch (Exception e) {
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

		// A logout failure is printed and swallowed, so the issued contract is reported as a
		// success anyway.
		try {
			logout(configVO, token);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Cancels an issued CIOT in e-Frete with a free-text reason. The charter needs a CIOT number
	 * and a payment record of type 'CE', and its STATUSPGTO must not already be 'CC'. On success
	 * the charter gets STATUSPGTO 'CC' and the payment record gets the cancel time and protocol. A
	 * rejected call raises e-Frete's message, and an empty reply raises a fixed one.
	 */
	public void cancelarCIOT(DynamicVO afretamentoVO, String motivo) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		if (StringUtils.isEmpty(afretamentoVO.asString("NUCIOT"))) {
			throw new Exception("Afretamento não possui nro do CIOT para o cancelamento.");
		}

		if (afretamentoVO.asBigDecimal("CODPGTO") == null) {
			throw new Exception("Não foi possível localizar o número cliente do CIOT para o cancelamento.");
		}

		// The payment record named by CODPGTO decides whether this is an e-Frete contract. 'CE' is
		// the type that gerarCiot writes when it creates the record.
		DynamicVO pagamentoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsPagamentoAfretamento", new Object[] { afretamentoVO.asBigDecimal("CODPGTO") });

		if (!"CE".equals(pagamentoVO.asString("TIPO"))) {
			throw new Exception("Forma de pagamento não é do e-Frete, não será possível cancelar.");
		}

		if ("CC".equals(afretamentoVO.asString("STATUSPGTO"))) {
			throw new Exception("Contrato já está cancelado, não será possível cancelar novamente.");
		}

		// Uses the same configuration choice as gerarCIOT: key 1, or the company's row when
		// USACONFEMPEFRETE is 'S'.
		DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);

		BigDecimal codEmp = afretamentoVO.asBigDecimal("CODEMP");

		if ("S".equals(configVO.asString("USACONFEMPEFRETE"))) {
			Collection<DynamicVO> configsEmpresa = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsConfigEmpresas", "this.CHAVE = 1 AND this.CODEMP = ?", new Object[] { codEmp }));

			if (configsEmpresa.size() == 0) {
				throw new Exception(String.format("Não foi configurada a empresa %s para usar a e-Frete. Realize o cadastro na tela de TMS->Configurações->Configurações Empresas.", new Object[] { codEmp }));
			}

			configVO = configsEmpresa.iterator().next();
		}

		String token = login(configVO);

		// the reason is free text and must not break the SOAP envelope
		String motivoXml = motivo == null ? null : motivo.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");

		// Envelope fields: session token, integrator id, version 1, the CIOT number as the
		// operation code, and the escaped reason. A null reason is appended by StringBuilder as
		// the text null.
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

		// Request and reply are printed to standard output only when IMPXMLLOGEFRETE is 'S'.
		if ("S".equals(configVO.asString("IMPXMLLOGEFRETE"))) {
			// the session token is masked in the log
			String xmlLog = (token == null || token.isEmpty()) ? xmlBody.toString() : xmlBody.toString().replace(token, "****");
			System.out.println("[Integracao e-Frete]Cancelar CIOT Request: " + xmlLog);
		}

		// 'P' in AMBIENTEEFRETE selects the production host. Any other value, null included,
		// selects the test host. Every call in this class makes the same choice.
		String url = "P".equals(configVO.asString("AMBIENTEEFRETE")) ? "https://sistema.efrete.com.br" : "https://dev.efrete.com.br";
		// Sent through SoapHelper with the PefService path and the CancelarOperacaoTransporte
		// action. A null reply falls through to the 'no content' error at the end.
		String strRetorno = SoapHelper.sendSoapRequest(url + "/Services/PefService.asmx", "http://schemas.ipc.adm.br/efrete/pef/CancelarOperacaoTransporte", xmlBody.toString());

		if ("S".equals(configVO.asString("IMPXMLLOGEFRETE"))) {
			System.out.println("[Integracao e-Frete]Cancelar CIOT Response: " + strRetorno);
		}

		if (strRetorno != null) {
			strRetorno = strRetorno.replace("<?xml version=\"1.0\" standalone=\"yes\" ?>", "");
			strRetorno = strRetorno.replaceAll("&", "");
			Document docResponse = null;
			try {
				// A reply that does not parse is rethrown as a RuntimeException that carries the
				// parser error.
				docResponse = XMLUtils.buildDocumentFromString(strRetorno);
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException("Erro no retorno do serviço CancelarOperacaoTransporte. Não foi retornado um xml válido.", e);
			}
			Element rootResponse = docResponse.getRootElement();

			// Success is read only from Sucesso under CancelarOperacaoTransporteResult. Anything
			// other than 'true', in any letter case, is treated as failure, and the message is
			// then taken from Excecao.
			String sucesso = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//CancelarOperacaoTransporteResponse//CancelarOperacaoTransporteResult//Sucesso");
			if ("true".equalsIgnoreCase(sucesso)) {
				String protocolo = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//CancelarOperacaoTransporteResponse//CancelarOperacaoTransporteResult//Protocolo");
				XMLUtils.SimpleXPath.getNodeText(rootResponse, "//CancelarOperacaoTransporteResponse//CancelarOperacaoTransporteResult//Data");

				try {
					// The charter is reloaded by its key so the update works on the stored row
					// rather than the VO passed in. If a write fails, the cancel protocol is put
					// in the error so the remote cancellation can be recorded by hand.
					PersistentLocalEntity persistentAfretamento = dwfEntityFacade.findEntityByPrimaryKey("TmsAfretamento",
							new Object[] { afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA"), afretamentoVO.asBigDecimal("CODAFT") });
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

				// On this path logout runs only after both records have been updated, and its
				// errors are only printed.
				try {
					logout(configVO, token);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				String mensagem = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//CancelarOperacaoTransporteResponse//Excecao//Mensagem");
				throw new Exception(mensagem);
			}
		} else {
			throw new Exception("Falha ao obter resultado do cancelamento no e-Frete: Não foi retornado conteúdo.");
		}
	}

  /**
   * Closes an issued CIOT, sending the total cargo weight and the withheld taxes. It requires a
   * CIOT number, a payment record of type 'CE' and STATUSPGTO 'CE', so a contract already
   * cancelled ('CC') or already closed ('CR') is refused. On success STATUSPGTO becomes 'CR', and
   * the payment record gets DHENCERRAR and PROTOCOLOENCE.
   */
  public void encerrarCIOT(DynamicVO afretamentoVO) throws Exception {
    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    if (StringUtils.isEmpty(afretamentoVO.asString("NUCIOT")))
      throw new Exception("Afretamento não possui nro do CIOT para o encerramento."); 
    if (afretamentoVO.asBigDecimal("CODPGTO") == null)
      throw new Exception("Não foi possível localizar o número cliente do CIOT para o encerramento."); 
    DynamicVO pagamentoVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsPagamentoAfretamento", new Object[] { afretamentoVO.asBigDecimal("CODPGTO") });
    if (!"CE".equals(pagamentoVO.asString("TIPO"))) {
      throw new Exception("Forma de pagamento não é do e-Frete, não será possível encerramento.");
    }
    if (!"CE".equals(afretamentoVO.asString("STATUSPGTO")))
      throw new Exception("Contrato precisa estar emitido para encerrar."); 
    DynamicVO configVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);
    BigDecimal codEmp = afretamentoVO.asBigDecimal("CODEMP");

    // Same company-configuration swap as the other operations. The login below uses whichever
    // configuration results.
    if ("S".equals(configVO.asString("USACONFEMPEFRETE"))) {
      Collection<DynamicVO> configsEmpresa = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsConfigEmpresas", "this.CHAVE = 1 AND this.CODEMP = ?", new Object[] { codEmp }));
      if (configsEmpresa.size() == 0)
        throw new Exception(String.format("Não foi configurada a empresa %s para usar a e-Frete. Realize o cadastro na tela de TMS->Configurações->Configurações Empresas.", new Object[] { codEmp })); 
      configVO = configsEmpresa.iterator().next();
    } 
    String token = login(configVO);
    // Adds the weight of every note linked to the order's CT-e documents with status A or S,
    // rounding each note to two places first. Notes of 1200.456 and 800.004 give 1200.46 + 800.00
    // = 2000.46. With no matching CT-e the weight stays at zero and no error is raised here.
    BigDecimal pesoTotal = BigDecimal.ZERO;
    FinderWrapper finderCte = new FinderWrapper("CabecalhoNota", "EXISTS(SELECT 1 FROM VMSCTE CTE WHERE CTE.NUNOTA = this.NUNOTA AND CTE.CODEMP = ? AND CTE.ORDEMCARGA = ? AND CTE.STATUSCTE IN ('A', 'S'))", new Object[] { afretamentoVO
          .asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA") });
    Collection<DynamicVO> ctes = dwfEntityFacade.findByDynamicFinderAsVO(finderCte);

    // Each CT-e header leads to its NotaConhecimentoTransporte rows through NUNOTA, and those rows
    // carry the weights.
    for (DynamicVO cteVO : ctes) {
      Collection<DynamicVO> notas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("NotaConhecimentoTransporte", "this.NUNOTA = ?", new Object[] { cteVO.asBigDecimal("NUNOTA") }));

      for (DynamicVO notaVO : notas) {
        pesoTotal = pesoTotal.add(BigDecimalUtil.getRounded(notaVO.asBigDecimalOrZero("PESO"), 2));
      } 
    } 

    // The taxes come from the charter, rounded to two places, with zero for missing values. ISSQN
    // is sent as the literal 0.00.
    StringBuilder xmlBody = new StringBuilder();
    xmlBody.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:pef=\"http://schemas.ipc.adm.br/efrete/pef\" xmlns:obj=\"http://schemas.ipc.adm.br/efrete/pef/objects\" xmlns:obj1=\"http://schemas.ipc.adm.br/efrete/objects\" xmlns:enc=\"http://schemas.ipc.adm.br/efrete/pef/EncerrarOperacaoTransporte\">");
    xmlBody.append("  <soapenv:Body>");
    xmlBody.append("    <pef:EncerrarOperacaoTransporte>");
    xmlBody.append("      <obj:EncerrarOperacaoTransporteRequest>");
    xmlBody.append("        <obj1:Token>").append(token).append("</obj1:Token>");
    xmlBody.append("        <obj1:Integrador>").append("EFRETE_INTEGRADOR_ID").append("</obj1:Integrador>");
    xmlBody.append("        <obj1:Versao>1</obj1:Versao>");
    xmlBody.append("        <obj:CodigoIdentificacaoOperacao>").append(afretamentoVO.asString("NUCIOT")).append("</obj:CodigoIdentificacaoOperacao>");
    xmlBody.append("        <obj:PesoCarga>").append(BigDecimalUtil.getRounded(pesoTotal, 2).toString()).append("</obj:PesoCarga>");
    xmlBody.append("        <obj:Impostos>");
    xmlBody.append("          <obj:IRRF>").append(BigDecimalUtil.getRounded(afretamentoVO.asBigDecimalOrZero("VLRIRRF"), 2)).append("</obj:IRRF>");
    xmlBody.append("          <obj:SestSenat>").append(BigDecimalUtil.getRounded(afretamentoVO.asBigDecimalOrZero("VLRSESTSENAT"), 2)).append("</obj:SestSenat>");
    xmlBody.append("          <obj:INSS>").append(BigDecimalUtil.getRounded(afretamentoVO.asBigDecimalOrZero("VLRINSS"), 2)).append("</obj:INSS>");
    xmlBody.append("          <obj:ISSQN>0.00</obj:ISSQN>");
    xmlBody.append("        </obj:Impostos>");
    xmlBody.append("      </obj:EncerrarOperacaoTransporteRequest>");
    xmlBody.append("    </pef:EncerrarOperacaoTransporte>");
    xmlBody.append("  </soapenv:Body>");
    xmlBody.append("</soapenv:Envelope>");

    if ("S".equals(configVO.asString("IMPXMLLOGEFRETE"))) {
      // The session token is masked before logging the request
      String logBody = (token == null || token.isEmpty()) ? xmlBody.toString() : xmlBody.toString().replace(token, "***");
      System.out.println("[Integracao e-Frete]Encerrar CIOT Request: " + logBody);
    }
    // Host choice as in cancelarCIOT. The close goes to PefService with the
    // EncerrarOperacaoTransporte action.
    String url = ("P".equals(configVO.asString("AMBIENTEEFRETE"))) ? "https://sistema.efrete.com.br" : "https://dev.efrete.com.br";
    String strRetorno = SoapHelper.sendSoapRequest(url + "/Services/PefService.asmx", "http://schemas.ipc.adm.br/efrete/pef/EncerrarOperacaoTransporte", xmlBody.toString());

    if ("S".equals(configVO.asString("IMPXMLLOGEFRETE"))) {
      System.out.println("[Integracao e-Frete]Encerrar CIOT Response: " + strRetorno);
    }
    if (strRetorno != null) {
      strRetorno = strRetorno.replace("<?xml version=\"1.0\" standalone=\"yes\" ?>", "");
      strRetorno = strRetorno.replaceAll("&", "");
      Document docResponse = null;
      try {
        docResponse = XMLUtils.buildDocumentFromString(strRetorno);
      } catch (Exception e) {
        e.printStackTrace();
        throw new RuntimeException("Erro no retorno do serviço EncerrarOperacaoTransporte. Não foi retornado um xml válido.", e);
      } 

      Element rootResponse = docResponse.getRootElement();
      // Success is read under EncerrarOperacaoTransporteResult. On failure, Mensagem is read from
      // the Excecao element directly under the response instead.
      String sucesso = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//EncerrarOperacaoTransporteResponse//EncerrarOperacaoTransporteResult//Sucesso");

      if ("true".equalsIgnoreCase(sucesso)) {
        String protocolo = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//EncerrarOperacaoTransporteResponse//EncerrarOperacaoTransporteResult//Protocolo");

        try {
          // The charter is reloaded by its key and set to 'CR'. Its unchanged CODPGTO then locates
          // the payment record. A failed write reports the closing protocol so it can be recorded
          // by hand.
          PersistentLocalEntity persistentAfretamento = dwfEntityFacade.findEntityByPrimaryKey("TmsAfretamento", new Object[] { afretamentoVO
                .asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA"), afretamentoVO.asBigDecimal("CODAFT") });
          afretamentoVO = (DynamicVO)persistentAfretamento.getValueObject();
          afretamentoVO.setProperty("STATUSPGTO", "CR");
          persistentAfretamento.setValueObject((EntityVO)afretamentoVO);

          PersistentLocalEntity persistentPagamento = dwfEntityFacade.findEntityByPrimaryKey("TmsPagamentoAfretamento", new Object[] { afretamentoVO
                .asBigDecimal("CODPGTO") });
          pagamentoVO = (DynamicVO)persistentPagamento.getValueObject();
          pagamentoVO.setProperty("DHENCERRAR", TimeUtils.getNow());
          pagamentoVO.setProperty("PROTOCOLOENCE", protocolo);
          persistentPagamento.setValueObject((EntityVO)pagamentoVO);
        } catch (Exception e) {
          e.printStackTrace();
          throw new Exception(String.format("Falha ao alterar o afretamento. Número do protocolo de encerramento do CIOT para anotação: %s", new Object[] { protocolo }));
        } 

        try {
          logout(configVO, token);
        } catch (Exception e) {
          e.printStackTrace();
        } 

        // This return keeps the success path away from the failure throws that follow.
        return;
      } 
      String mensagem = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//EncerrarOperacaoTransporteResponse//Excecao//Mensagem");

      throw new Exception(mensagem);
    } 

    throw new Exception("Falha ao obter resultado do encerramento do CIOT: Não foi retornado conteúdo.");
  }

  /**
   * Reverses the settlement of a financial record inside a session transaction. A record without
   * DHBAIXA is left alone and nothing is raised. The reversal works from the bank movement NUBCO:
   * prepare it, drop monthly taxes, reverse the records tied to the movement, recompose when the
   * helper asks for it, unlink a renegotiation reduced to one record, then adjust. Any failure
   * queues an e-mail to the users allowed to change PEF and rethrows a message naming the record;
   * tipo names the cancelled item in that message.
   */
  public static void estornar(JapeSession.SessionHandle hnd, EntityFacade dwfEntityFacade, JdbcWrapper jdbc, final DynamicVO finVO, final BigDecimal usuarioLogado, final String tipo) throws Exception {
    if (finVO.asTimestamp("DHBAIXA") != null) {
      try {
        JapeSession.TXBlock myTX = new JapeSession.TXBlock()
          {
            @Override
            public void doWithTx() throws Exception {
              // EstornoHelper is built on the facade passed in. preparaEstorno receives the
              // record's NUBCO and the user who asked for the reversal.
              EstornoHelper helper = new EstornoHelper(dwfEntityFacade);
              BigDecimal nuBco = finVO.asBigDecimal("NUBCO");
              helper.preparaEstorno(nuBco, usuarioLogado);
              FinanceiroUtils.removeImpostosMensais(nuBco);
              // The returned copies of the reversed records are kept until ajustarEstorno uses
              // them at the end of the block.
              Collection copyEstornos = FinanceiroUtils.estornoFinanceirosPorNubco(finVO.asBigDecimal("NURENEG"), nuBco);

              // Recomposition runs only when the helper reports one after preparaEstorno.
              if (helper.isRecomposicao()) {
                helper.efetuaRecomposicao(usuarioLogado);
              }

              // A null NURENEG reads as zero and skips this step. Rows are matched on the number
              // and on its negation, so for 57 the query counts NURENEG 57 and -57.
              BigDecimal nuReneg = BigDecimalUtil.getValue(finVO.asBigDecimal("NURENEG"), BigDecimalUtil.ZERO_VALUE);
              if (nuReneg.intValue() != 0) {
                StringBuffer buf = new StringBuffer("SELECT COUNT(1) AS CONT FROM TGFFIN FIN ");

                buf.append(" WHERE FIN.NURENEG IN (?, ?)");
                PreparedStatement ps = jdbc.getPreparedStatement(buf.toString());

                ps.setBigDecimal(1, nuReneg);
                ps.setBigDecimal(2, nuReneg.negate());
                ResultSet rs = ps.executeQuery();
                // A renegotiation left with a single entry is undone on that entry
                if (rs.next() && rs.getInt(1) == 1) {
                  // Clears NURENEG on the remaining row. The row is found again through the entity
                  // finder with the same two values, so the change goes through the entity layer
                  // rather than plain SQL.
                  FinderWrapper finderFin = new FinderWrapper("Financeiro", null, "this.NURENEG IN (?, ?)", new Object[] { nuReneg, nuReneg.negate() });

                  Iterator iteFin = dwfEntityFacade.findByDynamicFinder(finderFin).iterator();

                  while (iteFin.hasNext()) {
                    PersistentLocalEntity entity = (PersistentLocalEntity)iteFin.next();

                    FinanceiroVO vo = (FinanceiroVO)((DynamicVO)entity.getValueObject()).wrapInterface(FinanceiroVO.class);

                    vo.setNURENEG(null);
                    entity.setValueObject((EntityVO)vo);
                  } 
                } 
              } 

              // The final adjustment runs for every reversal, renegotiated or not, and uses the
              // copies kept above.
              FinanceiroUtils.ajustarEstorno(nuBco, dwfEntityFacade, copyEstornos);
            }
          };
        hnd.execWithTX(myTX);
      } catch (Exception e) {
        e.printStackTrace();
        // tipo is joined into the format pattern itself rather than passed as an argument, so any
        // '%' it contains is read by String.format.
        final String mensagemFinal = String.format("Foi feito o cancelamento do " + tipo + " da Empresa %s e Ordem de carga %s no Efrete, porém não foi possível realizar o estorno do financeiro no sistema.\nO estorno precisará ser feita manualmente, número único financeiro %s.\nMensagem ao baixar: %s", new Object[] { finVO
                .asBigDecimal("CODEMP"), finVO.asBigDecimal("ORDEMCARGA"), finVO.asBigDecimal("NUFIN"), e.getMessage() });

        // Queues an e-mail to the users allowed to change PEF: the first one is the recipient, the others get copies
        hnd.execWithTX(new JapeSession.TXBlock()
            {
              @Override
              public void doWithTx() throws Exception {
                // codFila links the copy recipients to the queue entry created for the first
                // address. When no user has an address, nothing is queued.
                BigDecimal codFila = null;

                // Every user with PODEALTERARPEF = 'S' is a candidate. Empty addresses are
                // dropped, and the rest keep the finder's order.
                Collection<PersistentLocalEntity> persistentUsuarios = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Usuario", "this.PODEALTERARPEF = 'S'"));

                ArrayList<String> emails = new ArrayList<>();
                for (PersistentLocalEntity persistent : persistentUsuarios) {
                  DynamicVO usuarioVO = (DynamicVO)persistent.getValueObject();
                  String email = usuarioVO.asString("EMAIL");
                  if (StringUtils.getEmptyAsNull(email) != null)
                    emails.add(email); 
                } 
                for (int i = 0; i < emails.size(); i++) {
                  String email = emails.get(i);
                  if (i == 0) {
                    DynamicVO emailFilaVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("MSDFilaMensagem");
                    emailFilaVO.setProperty("ASSUNTO", "Falha ao baixar financeiro de afretamento");
                    // The round trip through ISO-8859-1 turns any character outside that set into
                    // '?'. The text is stored as a char array.
                    emailFilaVO.setProperty("MENSAGEM", (new String(mensagemFinal.getBytes("ISO-8859-1"), "ISO-8859-1")).toCharArray());
                    emailFilaVO.setProperty("EMAIL", email.trim());
                    // The queue entry is sent by the logged-in user, with send type 'E', at most
                    // three attempts and status 'Pendente'.
                    emailFilaVO.setProperty("CODUSUREMET", usuarioLogado);
                    emailFilaVO.setProperty("TIPOENVIO", "E");
                    emailFilaVO.setProperty("CODCON", BigDecimal.ZERO);
                    emailFilaVO.setProperty("MAXTENTENVIO", BigDecimal.valueOf(3L));
                    emailFilaVO.setProperty("STATUS", "Pendente");

                    PersistentLocalEntity emailEntity = dwfEntityFacade.createEntity("MSDFilaMensagem", (EntityVO)emailFilaVO);
                    emailFilaVO = (DynamicVO)emailEntity.getValueObject();
                    codFila = emailFilaVO.asBigDecimal("CODFILA");
                  } else {
                    // Each further address becomes an MSDDestFilaMensagem row on the same queue
                    // entry instead of a separate message.
                    DynamicVO emailCCVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("MSDDestFilaMensagem");
                    emailCCVO.setProperty("CODFILA", codFila);
                    emailCCVO.setProperty("EMAIL", email.trim());

                    dwfEntityFacade.createEntity("MSDDestFilaMensagem", (EntityVO)emailCCVO);
                  } 
                } 
              }
            });
        // Thrown after the e-mail transaction, so the caller still sees the failure with the
        // record number.
        throw new Exception(mensagemFinal);
      } 
    }
  }

    /**
     * Area code and number as parsed by getTelefone. Both are ints, so leading zeros are lost and
     * the number must fit in an int.
     */
    private static class Telefone {
        int ddd;
        int telefone;

        Telefone(int ddd, int telefone) {
            this.ddd = ddd;
            this.telefone = telefone;
        }
    }

    /**
     * Returns the session token for the configured e-Frete user. USUARIOEFRETE and TOKENEFRETE
     * must both be filled; TOKENEFRETE goes in the Senha field. Unlike the other calls, this one
     * posts through the class's own sendSoapRequest. A reply whose Sucesso is not 'true' raises
     * the Excecao message with a login prefix.
     */
    private String login(DynamicVO configVO) throws Exception {
        if (!StringUtils.isEmpty(configVO.asString("USUARIOEFRETE")) && !StringUtils.isEmpty(configVO.asString("TOKENEFRETE"))) {
            StringBuilder xmlBody = new StringBuilder();
            xmlBody.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:log=\"http://schemas.ipc.adm.br/efrete/logon\" xmlns:obj=\"http://schemas.ipc.adm.br/efrete/logon/objects\">");
            xmlBody.append("  <soapenv:Body>");
            xmlBody.append("    <log:Login>");
            xmlBody.append("      <obj:LoginRequest>");
            xmlBody.append("        <obj:Integrador>").append("EFRETE_INTEGRADOR_ID").append("</obj:Integrador>");
            xmlBody.append("        <obj:Versao>1</obj:Versao>");
            xmlBody.append("        <obj:Usuario>").append(configVO.asString("USUARIOEFRETE")).append("</obj:Usuario>");
            xmlBody.append("        <obj:Senha>").append(configVO.asString("TOKENEFRETE")).append("</obj:Senha>");
            xmlBody.append("      </obj:LoginRequest>");
            xmlBody.append("    </log:Login>");
            xmlBody.append("  </soapenv:Body>");
            xmlBody.append("</soapenv:Envelope>");
            if ("S".equals(configVO.asString("IMPXMLLOGEFRETE"))) {
                // The password is masked before the request is logged
                String logRequest = xmlBody.toString().replace(
                        "<obj:Senha>" + configVO.asString("TOKENEFRETE") + "</obj:Senha>",
                        "<obj:Senha>****</obj:Senha>");
                System.out.println("[Integracao e-Frete]Login Request: " + logRequest);
            }

            String url = ("P".equals(configVO.asString("AMBIENTEEFRETE")) ? "https://sistema.efrete.com.br" : "https://dev.efrete.com.br");
            // The private sendSoapRequest throws on any status other than 200, so a reply reaching
            // this point came with HTTP 200.
            String strRetorno = sendSoapRequest(url + "/Services/LogonService.asmx",
                "http://schemas.ipc.adm.br/efrete/logon/Login",
                xmlBody.toString()
            );
            if ("S".equals(configVO.asString("IMPXMLLOGEFRETE"))) {
                System.out.println("[Integracao e-Frete]Login response: " + strRetorno);
            }

            if (strRetorno != null) {
                strRetorno = strRetorno.replace("<?xml version=\"1.0\" standalone=\"yes\" ?>", "");
                // Every '&' is removed so that stray ampersands cannot fail the parse. This also
                // corrupts legitimate entities: "&amp;" becomes "amp;" in the returned text.
                strRetorno = strRetorno.replaceAll("&", "");
                Document docResponse = null;
                try {
                    docResponse = XMLUtils.buildDocumentFromString(strRetorno);
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new RuntimeException("Erro no retorno do serviço. Não foi retornado um xml válido.", e);
                }

                Element rootResponse = docResponse.getRootElement();
                // Success is read under LoginResult. The Token node beside it holds the session id
                // that every later request embeds.
                String sucesso = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//LoginResponse//LoginResult//Sucesso");
                if ("true".equalsIgnoreCase(sucesso)) {
                    return XMLUtils.SimpleXPath.getNodeText(rootResponse, "//LoginResponse//LoginResult//Token");
                } else {
                    String mensagem = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//LoginResponse//LoginResult//Excecao//Mensagem");
                    throw new Exception("Falha ao realizar o login no e-Frete: " + mensagem);
                }
            } else {
                throw new Exception("Falha ao realizar o login no e-Frete: Não foi retornado conteúdo.");
            }
        } else {
            throw new Exception("Não será possível emitir o contrato do CIOT pois não foi configurado os dados de login.");
        }
    }

    /**
     * Ends the session for a token. A null token, as when login never ran or failed, returns at
     * once, which lets finally blocks call this without checking first. Every caller in this class
     * catches and prints what it throws.
     */
    private void logout(DynamicVO configVO, String token) throws Exception {
        if (token == null) {
            return;
        }

        StringBuilder xmlBody = new StringBuilder();
        xmlBody.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:log=\"http://schemas.ipc.adm.br/efrete/logon\" xmlns:obj=\"http://schemas.ipc.adm.br/efrete/logon/objects\" xmlns:obj1=\"http://schemas.ipc.adm.br/efrete/objects\">");
        xmlBody.append("  <soapenv:Body>");
        xmlBody.append("    <log:Logout>");
        xmlBody.append("      <obj:LogoutRequest>");
        xmlBody.append("        <obj1:Token>").append(token).append("</obj1:Token>");
        xmlBody.append("        <obj1:Integrador>").append("EFRETE_INTEGRADOR_ID").append("</obj1:Integrador>");
        xmlBody.append("        <obj1:Versao>1</obj1:Versao>");
        xmlBody.append("      </obj:LogoutRequest>");
        xmlBody.append("    </log:Logout>");
        xmlBody.append("  </soapenv:Body>");
        xmlBody.append("</soapenv:Envelope>");

        if ("S".equals(configVO.asString("IMPXMLLOGEFRETE"))) {
            System.out.println("[Integracao e-Frete]Logout request: " + xmlBody.toString());
        }

        String url = ("P".equals(configVO.asString("AMBIENTEEFRETE")) ? "https://sistema.efrete.com.br" : "https://dev.efrete.com.br");
        String strRetorno = SoapHelper.sendSoapRequest(url + "/Services/LogonService.asmx",
            "http://schemas.ipc.adm.br/efrete/logon/Logout",
            xmlBody.toString()
        );
        if ("S".equals(configVO.asString("IMPXMLLOGEFRETE"))) {
            System.out.println("[Integracao e-Frete]Logout response: " + strRetorno);
        }

        // The reply is handled like the others. Only a failure produces an exception, prefixed
        // with the logout text.
        if (strRetorno != null) {
            strRetorno = strRetorno.replace("<?xml version=\"1.0\" standalone=\"yes\" ?>", "");
            strRetorno = strRetorno.replaceAll("&", "");
            Document docResponse = null;
            try {
                docResponse = XMLUtils.buildDocumentFromString(strRetorno);
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException("Erro no retorno do serviço. Não foi retornado um xml válido.", e);
            }

            Element rootResponse = docResponse.getRootElement();
            String sucesso = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//LogoutResponse//LogoutResult//Sucesso");
            if (!"true".equalsIgnoreCase(sucesso)) {
                String mensagem = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//LogoutResponse//LogoutResult//Excecao//Mensagem");
                throw new Exception("Falha ao realizar o logout no e-Frete: " + mensagem);
            }
        } else {
            throw new Exception("Falha ao realizar o logout no e-Frete: Não foi retornado conteúdo.");
        }
    }

    /**
     * Registers or updates the vehicle's ANTT owner (service version 3). RNTRC, address, district
     * and CEP must be filled on the partner. Text fields pass through removeCaracteres. The
     * partner's FAX is sent as the mobile phone and TELEFONE as the landline, each split by
     * getTelefone. A rejection raises e-Frete's code and message joined by a hyphen.
     */
    private void gravarProprietario(DynamicVO configVO, DynamicVO parceiroVO, String token) throws Exception {
        if (StringUtils.isEmpty(parceiroVO.asString("RNTRC"))) {
            throw new Exception(String.format("Parceiro %s-%s não possui o campo Nº RNTRC preenchido.", parceiroVO.asBigDecimal("CODPARC"), parceiroVO.asString("NOMEPARC")));
        }

        if (parceiroVO.asBigDecimal("CODEND") == null) {
            throw new Exception(String.format("Parceiro %s-%s não possui o Endereço preenchido.", parceiroVO.asBigDecimal("CODPARC"), parceiroVO.asString("NOMEPARC")));
        }
        if (parceiroVO.asBigDecimal("CODBAI") == null) {
            throw new Exception(String.format("Parceiro %s-%s não possui o Bairro preenchido.", parceiroVO.asBigDecimal("CODPARC"), parceiroVO.asString("NOMEPARC")));
        }
        if (parceiroVO.asString("CEP") == null) {
            throw new Exception(String.format("Parceiro %s-%s não possui o CEP preenchido.", parceiroVO.asBigDecimal("CODPARC"), parceiroVO.asString("NOMEPARC")));
        }
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

        DynamicVO enderecoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Endereco", parceiroVO.asBigDecimal("CODEND"));
        // The street line is the address type, a space and the name, so 'RUA' and 'DAS FLORES'
        // give 'RUA DAS FLORES'. Without a type, only the name is used.
        String nomeRua = "";
        if (StringUtils.isNotEmpty(enderecoVO.asString("TIPO"))) {
            nomeRua = enderecoVO.asString("TIPO");
            nomeRua += " ";
        }
        nomeRua += enderecoVO.asString("NOMEEND");

        // City and district come from the partner's linked Cidade and Bairro. The city's CODMUNFIS
        // is sent as the municipality code, or zero when it is missing.
        DynamicVO cidadeVO = parceiroVO.asDymamicVO("Cidade");
        DynamicVO bairroVO = parceiroVO.asDymamicVO("Bairro");

        StringBuilder xmlBody = new StringBuilder();
        xmlBody.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:prop=\"http://schemas.ipc.adm.br/efrete/proprietarios\" xmlns:obj=\"http://schemas.ipc.adm.br/efrete/proprietarios/objects\" xmlns:obj1=\"http://schemas.ipc.adm.br/efrete/objects\">");
        xmlBody.append("  <soapenv:Body>");
        xmlBody.append("    <prop:Gravar>");
        xmlBody.append("      <obj:GravarRequest>");
        xmlBody.append("        <obj1:Integrador>").append("EFRETE_INTEGRADOR_ID").append("</obj1:Integrador>");
        // The token is optional in this envelope. gerarCIOT calls this only after a successful
        // login.
        if (token != null) {
            xmlBody.append("        <obj1:Token>").append(token).append("</obj1:Token>");
        }
        xmlBody.append("        <obj1:Versao>3</obj1:Versao>");
        xmlBody.append("        <obj:CNPJ>").append(parceiroVO.asString("CGC_CPF")).append("</obj:CNPJ>");
        // TIPPESSOA 'F' gives Fisica; anything else, null included, gives Juridica.
        xmlBody.append("        <obj:TipoPessoa>").append(("F".equals(parceiroVO.asString("TIPPESSOA")) ? "Fisica" : "Juridica")).append("</obj:TipoPessoa>");
        xmlBody.append("        <obj:RazaoSocial>").append(removeCaracteres(parceiroVO.asString("RAZAOSOCIAL"))).append("</obj:RazaoSocial>");
        xmlBody.append("        <obj:RNTRC>").append(parceiroVO.asString("RNTRC")).append("</obj:RNTRC>");
        xmlBody.append("        <obj:Endereco>");
        xmlBody.append("          <obj1:Bairro>").append(removeCaracteres(bairroVO.asString("NOMEBAI"))).append("</obj1:Bairro>");
        xmlBody.append("          <obj1:Rua>").append(removeCaracteres(nomeRua)).append("</obj1:Rua>");
        // An empty address number is sent as S/N.
        xmlBody.append("          <obj1:Numero>").append((StringUtils.isEmpty(parceiroVO.asString("NUMEND")) ? "S/N" : removeCaracteres(parceiroVO.asString("NUMEND")))).append("</obj1:Numero>");
        if (StringUtils.isNotEmpty(parceiroVO.asString("COMPLEMENTO"))) {
            xmlBody.append("          <obj1:Complemento>").append(removeCaracteres(parceiroVO.asString("COMPLEMENTO"))).append("</obj1:Complemento>");
        }
        xmlBody.append("          <obj1:CEP>").append(parceiroVO.asString("CEP")).append("</obj1:CEP>");
        xmlBody.append("          <obj1:CodigoMunicipio>").append(cidadeVO.asBigDecimalOrZero("CODMUNFIS")).append("</obj1:CodigoMunicipio>");
        xmlBody.append("        </obj:Endereco>");
        // The phone block is written only when at least one number exists. A number that
        // getTelefone cannot split stops the registration with its exception.
        if (StringUtils.isNotEmpty(parceiroVO.asString("FAX")) || StringUtils.isNotEmpty(parceiroVO.asString("TELEFONE"))) {
            xmlBody.append("        <obj:Telefones>");
            if (StringUtils.isNotEmpty(parceiroVO.asString("FAX"))) {
                Telefone cel = getTelefone(parceiroVO.asString("FAX"));
                xmlBody.append("          <obj1:Celular>");
                xmlBody.append("            <obj1:DDD>").append(cel.ddd).append("</obj1:DDD>");
                xmlBody.append("            <obj1:Numero>").append(cel.telefone).append("</obj1:Numero>");
                xmlBody.append("          </obj1:Celular>");
            }
            if (StringUtils.isNotEmpty(parceiroVO.asString("TELEFONE"))) {
                Telefone tel = getTelefone(parceiroVO.asString("TELEFONE"));
                xmlBody.append("          <obj1:Fixo>");
                xmlBody.append("            <obj1:DDD>").append(tel.ddd).append("</obj1:DDD>");
                xmlBody.append("            <obj1:Numero>").append(tel.telefone).append("</obj1:Numero>");
                xmlBody.append("          </obj1:Fixo>");
            }
            xmlBody.append("        </obj:Telefones>");
        }
        xmlBody.append("      </obj:GravarRequest>");
        xmlBody.append("    </prop:Gravar>");
        xmlBody.append("  </soapenv:Body>");
        xmlBody.append("</soapenv:Envelope>");

        if ("S".equals(configVO.asString("IMPXMLLOGEFRETE"))) {
            System.out.println("[Integracao e-Frete]Gravar Proprietario Request: " + xmlBody.toString());
        }

        // The owner is posted to ProprietariosService with the Gravar action.
        String url = ("P".equals(configVO.asString("AMBIENTEEFRETE")) ? "https://sistema.efrete.com.br" : "https://dev.efrete.com.br");
        String strRetorno = SoapHelper.sendSoapRequest(url + "/Services/ProprietariosService.asmx",
            "http://schemas.ipc.adm.br/efrete/proprietarios/Gravar",
            xmlBody.toString()
        );
        if ("S".equals(configVO.asString("IMPXMLLOGEFRETE"))) {
            System.out.println("[Integracao e-Frete]Gravar Proprietario Response: " + strRetorno);
        }

        if (strRetorno != null) {
            strRetorno = strRetorno.replace("<?xml version=\"1.0\" standalone=\"yes\" ?>", "");
            strRetorno = strRetorno.replaceAll("&", "");
            Document docResponse = null;
            try {
                docResponse = XMLUtils.buildDocumentFromString(strRetorno);
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException("Erro no retorno do serviço GravarRequest. Não foi retornado um xml válido.", e);
            }

            Element rootResponse = docResponse.getRootElement();
            // Here success is read from any Sucesso below GravarResponse, without the Result level
            // used by the contract services.
            String sucesso = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//GravarResponse//Sucesso");
            if (!"true".equalsIgnoreCase(sucesso)) {
                String codigo = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//GravarResponse//Excecao//Codigo");
                String mensagem = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//GravarResponse//Excecao//Mensagem");
                throw new Exception(codigo + "-" + mensagem);
            }
        } else {
            throw new Exception(String.format("Falha ao obter proprietário %s-%s no e-Frete: Não foi retornado conteúdo.", parceiroVO.asBigDecimal("CODPARC"), parceiroVO.asString("NOMEPARC")));
        }
    }

	/**
	 * Registers or updates the driver (service version 2). Besides address, district and CEP, the
	 * driver needs a birth date, a mobile number in FAX, and a CNH number in the partner's
	 * complement. The mobile is parsed before the CNH is checked, so a bad phone number is
	 * reported first. The birth date goes out through sdfNascimento, and the mother's name comes
	 * from the complement.
	 */
	private void gravarMotorista(DynamicVO configVO, DynamicVO parceiroVO, String token)
			throws Exception {
		if (parceiroVO.asBigDecimal("CODEND") == null) {
			throw new Exception(String.format(
					"Parceiro Motorista %s-%s não possui o Endereço preenchido.",
					parceiroVO.asBigDecimal("CODPARC"), parceiroVO.asString("NOMEPARC")));
		}
		if (parceiroVO.asBigDecimal("CODBAI") == null) {
			throw new Exception(String.format(
					"Parceiro Motorista %s-%s não possui o Bairro preenchido.",
					parceiroVO.asBigDecimal("CODPARC"), parceiroVO.asString("NOMEPARC")));
		}
		if (parceiroVO.asString("CEP") == null) {
			throw new Exception(String.format(
					"Parceiro Motorista %s-%s não possui o CEP preenchido.",
					parceiroVO.asBigDecimal("CODPARC"), parceiroVO.asString("NOMEPARC")));
		}
		if (parceiroVO.asTimestamp("DTNASC") == null) {
			throw new Exception(String.format(
					"Parceiro Motorista %s-%s não possui Data de Nascimento preenchido.",
					parceiroVO.asBigDecimal("CODPARC"), parceiroVO.asString("NOMEPARC")));
		}
		// The mobile is mandatory for the driver, unlike the owner and the recipient, because it
		// is always written in the Telefones block below.
		if (StringUtils.isEmpty(parceiroVO.asString("FAX"))) {
			throw new Exception(String.format(
					"Parceiro Motorista %s-%s não possui Celular preenchido.",
					parceiroVO.asBigDecimal("CODPARC"), parceiroVO.asString("NOMEPARC")));
		}

		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		DynamicVO enderecoVO;
		enderecoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Endereco",
				parceiroVO.asBigDecimal("CODEND"));

		String nomeRua = "";
		if (StringUtils.isNotEmpty(enderecoVO.asString("TIPO"))) {
			nomeRua = enderecoVO.asString("TIPO");
			nomeRua += " ";
		}
		nomeRua += enderecoVO.asString("NOMEEND");

		DynamicVO cidadeVO = parceiroVO.asDymamicVO("Cidade");

		DynamicVO bairroVO = parceiroVO.asDymamicVO("Bairro");

		// ComplementoParc holds the CNH number and the mother's name. Its CNH must be filled.
		DynamicVO complementoVO = parceiroVO.asDymamicVO("ComplementoParc");

		Telefone cel = getTelefone(parceiroVO.asString("FAX"));

		if (StringUtils.isEmpty(complementoVO.asString("NROCNH"))) {
			throw new Exception(String.format(
					"Parceiro Motorista %s-%s não possui a CNH preenchida.",
					parceiroVO.asBigDecimal("CODPARC"), parceiroVO.asString("NOMEPARC")));
		}

		StringBuilder xmlBody = new StringBuilder();
		xmlBody.append(
				"<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:mot=\"http://schemas.ipc.adm.br/efrete/motoristas\" xmlns:obj=\"http://schemas.ipc.adm.br/efrete/motoristas/objects\" xmlns:obj1=\"http://schemas.ipc.adm.br/efrete/objects\">");
		xmlBody.append("  <soapenv:Body>");
		xmlBody.append("    <mot:Gravar>");
		xmlBody.append("      <obj:GravarRequest>");
		xmlBody.append("        <obj1:Integrador>").append("YOUR_EFRETE_INTEGRATOR_ID")
				.append("</obj1:Integrador>");
		xmlBody.append("        <obj1:Versao>2</obj1:Versao>");
		if (token != null) {
			xmlBody.append("        <obj1:Token>").append(token).append("</obj1:Token>");
		}
		xmlBody.append("        <obj:CPF>").append(parceiroVO.asString("CGC_CPF"))
				.append("</obj:CPF>");
		xmlBody.append("        <obj:Nome>")
				.append(removeCaracteres(parceiroVO.asString("NOMEPARC"))).append("</obj:Nome>");
		xmlBody.append("        <obj:CNH>").append(complementoVO.asString("NROCNH"))
				.append("</obj:CNH>");
		// The birth date is sent as a date with a fixed midnight time.
		xmlBody.append("        <obj:DataNascimento>")
				.append(sdfNascimento.format(parceiroVO.asTimestamp("DTNASC")))
				.append("</obj:DataNascimento>");
		xmlBody.append("        <obj:NomeDeSolteiraDaMae>")
				.append(removeCaracteres(complementoVO.asString("MAE")))
				.append("</obj:NomeDeSolteiraDaMae>");
		xmlBody.append("        <obj:Endereco>");
		xmlBody.append("          <obj1:Bairro>")
				.append(removeCaracteres(bairroVO.asString("NOMEBAI"))).append("</obj1:Bairro>");
		xmlBody.append("          <obj1:Rua>").append(removeCaracteres(nomeRua)).append("</obj1:Rua>");
		xmlBody.append("          <obj1:Numero>")
				.append(StringUtils.isEmpty(parceiroVO.asString("NUMEND")) ? "S/N"
						: removeCaracteres(parceiroVO.asString("NUMEND")))
				.append("</obj1:Numero>");
		if (StringUtils.isNotEmpty(parceiroVO.asString("COMPLEMENTO"))) {
			xmlBody.append("          <obj1:Complemento>")
					.append(removeCaracteres(parceiroVO.asString("COMPLEMENTO")))
					.append("</obj1:Complemento>");
		}
		xmlBody.append("          <obj1:CEP>").append(parceiroVO.asString("CEP")).append("</obj1:CEP>");
		xmlBody.append("          <obj1:CodigoMunicipio>")
				.append(cidadeVO.asBigDecimalOrZero("CODMUNFIS")).append("</obj1:CodigoMunicipio>");
		xmlBody.append("        </obj:Endereco>");
		// The landline is added beside the mobile only when TELEFONE is filled.
		xmlBody.append("        <obj:Telefones>");
		xmlBody.append("          <obj1:Celular>");
		xmlBody.append("            <obj1:DDD>").append(cel.ddd).append("</obj1:DDD>");
		xmlBody.append("            <obj1:Numero>").append(cel.telefone).append("</obj1:Numero>");
		xmlBody.append("          </obj1:Celular>");
		if (StringUtils.isNotEmpty(parceiroVO.asString("TELEFONE"))) {
			Telefone tel = getTelefone(parceiroVO.asString("TELEFONE"));
			xmlBody.append("          <obj1:Fixo>");
			xmlBody.append("            <obj1:DDD>").append(tel.ddd).append("</obj1:DDD>");
			xmlBody.append("            <obj1:Numero>").append(tel.telefone)
					.append("</obj1:Numero>");
			xmlBody.append("          </obj1:Fixo>");
		}
		xmlBody.append("        </obj:Telefones>");
		xmlBody.append("      </obj:GravarRequest>");
		xmlBody.append("    </mot:Gravar>");
		xmlBody.append("  </soapenv:Body>");
		xmlBody.append("</soapenv:Envelope>");

		if ("S".equals(configVO.asString("IMPXMLLOGEFRETE"))) {
			// the access token is masked in the logged request
			String xmlLog = StringUtils.isNotEmpty(token) ? xmlBody.toString().replace(token, "****")
					: xmlBody.toString();
			System.out.println("[Integracao e-Frete]Gravar Motorista Request: " + xmlLog);
		}

		String url;
		if ("P".equals(configVO.asString("AMBIENTEEFRETE")))
			url = "https://sistema.efrete.com.br";
		else
			url = "https://dev.efrete.com.br";

		String strRetorno = SoapHelper.sendSoapRequest(url + "/Services/MotoristasService.asmx",
				"http://schemas.ipc.adm.br/efrete/motoristas/Gravar", xmlBody.toString());

		if ("S".equals(configVO.asString("IMPXMLLOGEFRETE")))
			System.out.println(
					"[Integracao e-Frete]Gravar Motorista Response: " + strRetorno);

		if (strRetorno != null) {
			// The reply's XML declaration is removed before parsing. Every ampersand is also
			// dropped, so entities such as &amp; do not survive, and any text in Sucesso, Codigo
			// or Mensagem loses that character.
			strRetorno = strRetorno.replace("<?xml version=\"1.0\" standalone=\"yes\" ?>", "");
			strRetorno = strRetorno.replaceAll("&", "");

			Document docResponse = null;
			try {
				docResponse = XMLUtils.buildDocumentFromString(strRetorno);
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException(
						"Erro no retorno do serviço GravarMotorista. Não foi retornado um xml válido.", e);
			}

			Element rootResponse = docResponse.getRootElement();
			String sucesso = XMLUtils.SimpleXPath.getNodeText(rootResponse,
					"//GravarResponse//Sucesso");
			// A rejection raises the code and message joined by a hyphen, as in the owner
			// registration.
			if (!"true".equalsIgnoreCase(sucesso)) {
				String codigo = XMLUtils.SimpleXPath.getNodeText(rootResponse,
						"//GravarResponse//Excecao//Codigo");
				String mensagem = XMLUtils.SimpleXPath.getNodeText(rootResponse,
						"//GravarResponse//Excecao//Mensagem");
				throw new Exception(codigo + "-" + mensagem);
			}
		} else {
			throw new Exception(String.format(
					"Falha ao gravar motorista %s-%s no e-Frete: Não foi retornado conteúdo.",
					parceiroVO.asBigDecimal("CODPARC"), parceiroVO.asString("NOMEPARC")));
		}
	}

	/**
	 * Registers or updates the vehicle (service version 1). The TIPOROD and TIPOCAR codes become
	 * e-Frete names, with NaoAplicavel for any other code. Missing RENAVAM, chassis and RNTRC go
	 * as empty text and missing numbers as zero. Brand and model come from their own tables. A
	 * rejection raises only the Excecao message.
	 */
	private void gravarVeiculo(DynamicVO configVO, DynamicVO veiculoVO, String token)
			throws Exception {
		// The vehicle's linked Cidade gives the municipality code of registration.
		DynamicVO cidadeEmplacamentoVO = veiculoVO.asDymamicVO("Cidade");

		String strTipoRodado = "NaoAplicavel";
		String strTipoCarroceria = "NaoAplicavel";
		// 01 - Truck; 02 - Toco; 03 - Cavalo
		if ("01".equals(veiculoVO.asString("TIPOROD"))) {
			strTipoRodado = "Truck";
		} else if ("02".equals(veiculoVO.asString("TIPOROD"))) {
			strTipoRodado = "Toco";
		} else if ("03".equals(veiculoVO.asString("TIPOROD"))) {
			strTipoRodado = "Cavalo";
		}
		// 01 - Aberta; 02 - Fechada/Baú; 03 - Granelera; 04 - Porta Container;
		// 05 - Sider
		if ("01".equals(veiculoVO.asString("TIPOCAR"))) {
			strTipoCarroceria = "Aberta";
		} else if ("02".equals(veiculoVO.asString("TIPOCAR"))) {
			strTipoCarroceria = "FechadaOuBau";
		} else if ("03".equals(veiculoVO.asString("TIPOCAR"))) {
			strTipoCarroceria = "Granelera";
		} else if ("04".equals(veiculoVO.asString("TIPOCAR"))) {
			strTipoCarroceria = "PortaContainer";
		} else if ("05".equals(veiculoVO.asString("TIPOCAR"))) {
			strTipoCarroceria = "Sider";
		}

		StringBuilder xmlBody = new StringBuilder();
		xmlBody.append(
				"<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:veic=\"http://schemas.ipc.adm.br/efrete/veiculos\" xmlns:obj=\"http://schemas.ipc.adm.br/efrete/veiculos/objects\" xmlns:obj1=\"http://schemas.ipc.adm.br/efrete/objects\">");
		xmlBody.append("  <soapenv:Body>");
		xmlBody.append("    <veic:Gravar>");
		xmlBody.append("      <obj:GravarRequest>");
		if (token != null) {
			xmlBody.append("        <obj1:Token>").append(token).append("</obj1:Token>");
		}
		xmlBody.append("        <obj1:Integrador>").append("YOUR_EFRETE_INTEGRATOR_ID")
				.append("</obj1:Integrador>");
		xmlBody.append("        <obj1:Versao>1</obj1:Versao>");
		xmlBody.append("        <obj:Veiculo>");
		xmlBody.append("          <obj:Placa>").append(veiculoVO.asString("PLACA"))
				.append("</obj:Placa>");
		xmlBody.append("          <obj:Renavam>")
				.append(StringUtils.getNullAsEmpty(veiculoVO.asString("RENAVAM")))
				.append("</obj:Renavam>");
		xmlBody.append("          <obj:Chassi>")
				.append(StringUtils.getNullAsEmpty(veiculoVO.asString("CHASSIS")))
				.append("</obj:Chassi>");
		xmlBody.append("          <obj:RNTRC>")
				.append(StringUtils.getNullAsEmpty(veiculoVO.asString("ANTT"))).append("</obj:RNTRC>");
		xmlBody.append("          <obj:NumeroDeEixos>")
				.append(veiculoVO.asBigDecimalOrZero("NUMEIXOS")).append("</obj:NumeroDeEixos>");
		xmlBody.append("          <obj:CodigoMunicipio>")
				.append(cidadeEmplacamentoVO.asBigDecimalOrZero("CODMUNFIS"))
				.append("</obj:CodigoMunicipio>");
		// Brand and model are empty text when the vehicle has no code for them, and they are
		// stripped like any other free text.
		xmlBody.append("          <obj:Marca>").append(removeCaracteres(getMarcaVei(veiculoVO))).append("</obj:Marca>");
		xmlBody.append("          <obj:Modelo>").append(removeCaracteres(getModeloVei(veiculoVO)))
				.append("</obj:Modelo>");
		xmlBody.append("          <obj:AnoFabricacao>")
				.append(veiculoVO.asBigDecimalOrZero("ANOFABRIC")).append("</obj:AnoFabricacao>");
		xmlBody.append("          <obj:AnoModelo>").append(veiculoVO.asBigDecimalOrZero("ANOMOD"))
				.append("</obj:AnoModelo>");
		xmlBody.append("          <obj:Cor>").append(removeCaracteres(veiculoVO.asString("COR")))
				.append("</obj:Cor>");
		xmlBody.append("          <obj:Tara>").append(veiculoVO.asBigDecimalOrZero("TARA"))
				.append("</obj:Tara>");
		xmlBody.append("          <obj:CapacidadeKg>").append(veiculoVO.asBigDecimalOrZero("PESOMAX"))
				.append("</obj:CapacidadeKg>");
		// Only the integer part of the volume capacity is sent: 45.9 m3 goes out as 45.
		xmlBody.append("          <obj:CapacidadeM3>")
				.append(veiculoVO.asBigDecimalOrZero("M3MAX").intValue())
				.append("</obj:CapacidadeM3>");
		xmlBody.append("          <obj:TipoRodado>").append(removeCaracteres(strTipoRodado))
				.append("</obj:TipoRodado>");
		xmlBody.append("          <obj:TipoCarroceria>").append(removeCaracteres(strTipoCarroceria))
				.append("</obj:TipoCarroceria>");
		xmlBody.append("        </obj:Veiculo>");
		xmlBody.append("      </obj:GravarRequest>");
		xmlBody.append("    </veic:Gravar>");
		xmlBody.append("  </soapenv:Body>");
		xmlBody.append("</soapenv:Envelope>");

		if ("S".equals(configVO.asString("IMPXMLLOGEFRETE"))) {
			// the access token is masked in the logged request
			String xmlLog = StringUtils.isNotEmpty(token) ? xmlBody.toString().replace(token, "****")
					: xmlBody.toString();
			System.out.println("[Integracao e-Frete]Gravar Veiculo Request: " + xmlLog);
		}

		String url;
		if ("P".equals(configVO.asString("AMBIENTEEFRETE")))
			url = "https://sistema.efrete.com.br";
		else
			url = "https://dev.efrete.com.br";

		String strRetorno = SoapHelper.sendSoapRequest(url + "/Services/VeiculosService.asmx",
				"http://schemas.ipc.adm.br/efrete/veiculos/Gravar", xmlBody.toString());

		if ("S".equals(configVO.asString("IMPXMLLOGEFRETE")))
			System.out.println("[Integracao e-Frete]Gravar Veiculo Response: " + strRetorno);

		if (strRetorno != null) {

			strRetorno = strRetorno.replace("<?xml version=\"1.0\" standalone=\"yes\" ?>", "");
			strRetorno = strRetorno.replaceAll("&", "");

			Document docResponse = null;
			try {
				docResponse = XMLUtils.buildDocumentFromString(strRetorno);
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException(
						"Erro no retorno do serviço GravarRequest. Não foi retornado um xml válido.", e);
			}

			Element rootResponse = docResponse.getRootElement();
			String sucesso = XMLUtils.SimpleXPath.getNodeText(rootResponse,
					"//GravarResponse//Sucesso");
			// A rejected vehicle raises only the message. The code is not read here.
			if (!"true".equalsIgnoreCase(sucesso)) {
				String mensagem = XMLUtils.SimpleXPath.getNodeText(rootResponse,
						"//GravarResponse//Excecao//Mensagem");
				throw new Exception(mensagem);
			}
		} else {
			throw new Exception(String.format(
					"Falha ao gravar veículo %s no e-Frete: Não foi retornado conteúdo.",
					veiculoVO.asString("PLACA")));
		}

	}
	
	/**
	 * Builds and sends the AdicionarOperacaoTransporte request (version 7) and stores the returned
	 * CIOT number. It runs inside the transaction opened by gerarCIOT. Trip partners, cargo weight
	 * and the document list come from the order's approved notes. Payments come from the charter's
	 * first advance item and first balance item, and both items must exist. A payment record is
	 * created first so its CODIGO can serve as the client operation id.
	 */
	private void gerarCiot(DynamicVO configVO, DynamicVO ordemCargaVO, DynamicVO proprietarioVO, DynamicVO motoristaVO, DynamicVO veiculoVO, DynamicVO afretamentoVO, String token, boolean isGratuito) throws Exception {
		EntityFacade dwfEntityFacade =  EntityFacadeFactory.getDWFFacade();
		
		DynamicVO complementoMotoristaVO = motoristaVO.asDymamicVO("ComplementoParc");
		
		// Matches notes of this order that are CT-e with status A or S, or whose operation type
		// has a ROT entry in TMSCONFTOP with USASEMCONF 'S' or STATUSNOTA 'L'. They are sorted by
		// NUMNOTA so the document list is in order.
		FinderWrapper finder = new FinderWrapper("CabecalhoNota", "EXISTS(SELECT 1 FROM VMSCTE CTE WHERE CTE.NUNOTA = this.NUNOTA AND CTE.CODEMP = ? AND CTE.ORDEMCARGA = ? AND (CTE.STATUSCTE IN ('A', 'S') OR EXISTS(SELECT 1 FROM TMSCONFTOP CONF WHERE CONF.TIPO = 'ROT' AND CONF.CODTIPOPER = this.CODTIPOPER AND (CONF.USASEMCONF = 'S' OR this.STATUSNOTA = 'L'))))", new Object[]{ordemCargaVO.asBigDecimal("CODEMP"), ordemCargaVO.asBigDecimal("ORDEMCARGA")});
        finder.setOrderBy("this.NUMNOTA");
		
       	Collection<DynamicVO> ctes = dwfEntityFacade.findByDynamicFinderAsVO(finder);

       	// Without at least one such note there is nothing to declare, and the method stops before
       	// creating the payment record.
       	if(ctes.size() == 0) {
       		throw new Exception("Não foram encontratos CT-e's ou NFS-e's aprovados para esta ordem de carga.");
       	}

       	BigDecimal pesoTotal = BigDecimal.ZERO;
		StringBuffer strCtes = new StringBuffer();
		// Origin, destination and client start from the order: the collection point, else the
		// sender, for origin; the delivery point, else the recipient, for destination; CODPARCCLI
		// for the client. A value still zero is filled in the loop from the first note that has
		// one: consignee then sender for origin, redispatch then recipient for destination, and
		// CODPARC for the client.
		BigDecimal codParcIni = ordemCargaVO.asBigDecimalOrZero("CODPARCCOL");
		BigDecimal codParcFin = ordemCargaVO.asBigDecimalOrZero("CODPARCENT");
		BigDecimal codParc = ordemCargaVO.asBigDecimalOrZero("CODPARCCLI");
       	
		Collection<DynamicVO> notasViagem = new ArrayList<DynamicVO>();
		
       	if(codParcIni.intValue() == 0) {
			codParcIni = ordemCargaVO.asBigDecimalOrZero("CODPARCREM");
		}
       	
       	if(codParcFin.intValue() == 0) {
			codParcFin = ordemCargaVO.asBigDecimalOrZero("CODPARCDEST");
		}
		
		for (DynamicVO cteVO : ctes) {
			// Builds the document list as 'number / series' joined by commas, for example '1501 /
			// 1, 1502 / 1'. It is reused as the trip document, as each payment's document and in
			// the note to the contractor.
			if(strCtes.length() > 0) {
				strCtes.append(", ");
			}
			
			strCtes.append(cteVO.asBigDecimal("NUMNOTA")).append(" / ").append(cteVO.asString("SERIENOTA"));

			if(codParcIni.intValue() == 0) {
				codParcIni = cteVO.asBigDecimalOrZero("CODPARCCONSIGNATARIO");	
				if(codParcIni.intValue() == 0) {
					codParcIni = cteVO.asBigDecimalOrZero("CODPARCREMETENTE");	
				}
			}
			
			if(codParcFin.intValue() == 0) {
				codParcFin = cteVO.asBigDecimalOrZero("CODPARCREDESPACHO");
				if(codParcFin.intValue() == 0) {
					codParcFin = cteVO.asBigDecimalOrZero("CODPARCDEST");
				}
			}
			
			if(codParc.intValue() == 0) {
				codParc = cteVO.asBigDecimalOrZero("CODPARC");			
			}
			
			// The weight adds each linked note rounded to two places, and the notes are kept for
			// the NotasFiscais block.
			Collection<DynamicVO> notas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("NotaConhecimentoTransporte", "this.NUNOTA = ?", new Object[]{cteVO.asBigDecimal("NUNOTA")}));
			
			for (DynamicVO notaVO : notas) {
				pesoTotal = pesoTotal.add(BigDecimalUtil.getRounded(notaVO.asBigDecimalOrZero("PESO"), 2));
			}
			
			notasViagem.addAll(notas);
		}
		
		// When the company has a head office (CODEMPMATRIZ), the head office's CNPJ, RNTRC and
		// address are used throughout.
		DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", ordemCargaVO.asBigDecimal("CODEMP"));
		
		if(empresaVO.asBigDecimal("CODEMPMATRIZ") != null) {
			empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", empresaVO.asBigDecimal("CODEMPMATRIZ"));
		}
		
		//Cria um pagamento para gerar o ID do CE
		DynamicVO pagamentoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("TmsPagamentoAfretamento");
		pagamentoVO.setProperty("TIPO", "CE");
		pagamentoVO.setProperty("DHINCLUSAO", TimeUtils.getNow());
		pagamentoVO.setProperty("CODEMP", afretamentoVO.asBigDecimal("CODEMP"));
		pagamentoVO.setProperty("ORDEMCARGA", afretamentoVO.asBigDecimal("ORDEMCARGA"));
		pagamentoVO.setProperty("CODAFT", afretamentoVO.asBigDecimal("CODAFT"));
		
		// The record is created before any of the partner and field checks below, inside the
		// caller's transaction. Its generated CODIGO is read from the stored value object.
		PersistentLocalEntity persistentPamcard = dwfEntityFacade.createEntity("TmsPagamentoAfretamento", (EntityVO) pagamentoVO);
		pagamentoVO = (DynamicVO) persistentPamcard.getValueObject();
		
		// Each of the three partners must have been found by now, from the order or from a note.
		if(codParcIni.intValue() == 0) {
			throw new Exception("Não foi localizado Parceiro de origem para a viagem.");
		}
		
		if(codParcFin.intValue() == 0) {
			throw new Exception("Não foi localizado Parceiro de destino para a viagem.");
		}
		
		if(codParc.intValue() == 0) {
			throw new Exception("Não foi localizado Parceiro Cliente para a viagem.");
		}
		
		// The service taker starts as the client partner. The recipient replaces it when the
		// client's document is all zeros.
		DynamicVO parceiroIniVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", codParcIni);
		DynamicVO parceiroDestVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", codParcFin);
		DynamicVO parceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", codParc);
		
		//Caso o CPF/CNPJ do parceiro cliente esteja zerado, utiliza o destinatario como tomador
		if("00000000000000".equals(parceiroVO.asString("CGC_CPF"))||"00000000000".equals(parceiroVO.asString("CGC_CPF"))) {
			parceiroVO = parceiroDestVO;
		}
		
		StringBuilder xmlBody = new StringBuilder();
		xmlBody.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:pef=\"http://schemas.ipc.adm.br/efrete/pef\" xmlns:obj=\"http://schemas.ipc.adm.br/efrete/pef/objects\" xmlns:obj1=\"http://schemas.ipc.adm.br/efrete/objects\" xmlns:adic=\"http://schemas.ipc.adm.br/efrete/pef/AdicionarOperacaoTransporte\">");
		xmlBody.append("  <soapenv:Body>");
		xmlBody.append("    <pef:AdicionarOperacaoTransporte>");
		xmlBody.append("      <obj:AdicionarOperacaoTransporteRequest>");
		xmlBody.append("        <obj1:Integrador>").append( "INTEGRADOR_ID_PLACEHOLDER").append("</obj1:Integrador>");
		xmlBody.append("        <obj1:Versao>7</obj1:Versao>");
		xmlBody.append("        <obj:TipoViagem>Padrao</obj:TipoViagem>");
		xmlBody.append("        <obj:EmissaoGratuita>").append(isGratuito).append("</obj:EmissaoGratuita>");
			
		// A free issue sends TransferenciaBancaria as the payment type, otherwise eFRETE. The same
		// choice is repeated in the trip block and in each payment block.
		if(isGratuito) {
			xmlBody.append("          <obj:TipoPagamento>TransferenciaBancaria</obj:TipoPagamento>");
		}else {
			xmlBody.append("          <obj:TipoPagamento>eFRETE</obj:TipoPagamento>");	
		}
		
		xmlBody.append("        <obj:BloquearNaoEquiparado>false</obj:BloquearNaoEquiparado>");
		xmlBody.append("        <obj1:Token>").append(token).append("</obj1:Token>");
		
		// Outside production, head office and branch CNPJ are a fixed literal rather than the
		// company's own.
		if("P".equals(configVO.asString("AMBIENTEEFRETE"))) {
			xmlBody.append("        <obj:MatrizCNPJ>").append(empresaVO.asString("CGC")).append("</obj:MatrizCNPJ>");
			xmlBody.append("        <obj:FilialCNPJ>").append(empresaVO.asString("CGC")).append("</obj:FilialCNPJ>");
		}else {
			xmlBody.append("        <obj:MatrizCNPJ>11222333000181</obj:MatrizCNPJ>");
			xmlBody.append("        <obj:FilialCNPJ>11222333000181</obj:FilialCNPJ>");
		}
				
		// The new payment record's CODIGO is the client operation id, which ties the e-Frete
		// operation to that record.
		xmlBody.append("        <obj:IdOperacaoCliente>").append(pagamentoVO.asInt("CODIGO")).append("</obj:IdOperacaoCliente>");		
		
		// The start date is the planned departure only when its date is after today; otherwise it
		// is now. A departure planned for tomorrow goes out as tomorrow at T00:00:00, and one
		// planned for yesterday goes out as today. The same date releases the advance.
		Timestamp dataSaida = null;
		
		if(StringUtils.isNotEmpty(ordemCargaVO.asTimestamp("DTPREVSAIDA")) && TimeUtils.compareOnlyDates(ordemCargaVO.asTimestamp("DTPREVSAIDA"), TimeUtils.getNow()) > 0){
			dataSaida = ordemCargaVO.asTimestamp("DTPREVSAIDA");
		}else {
			dataSaida = TimeUtils.getNow();
		}
		
		xmlBody.append("        <obj:DataInicioViagem>").append(sdfNascimento.format(dataSaida)).append("</obj:DataInicioViagem>");
		
		// A planned arrival in DHPREVCGD is required. It becomes the trip end date and the release
		// date of the balance.
		if(StringUtils.isEmpty(ordemCargaVO.asTimestamp("DHPREVCGD"))){
			throw new Exception("Para emitir o contrato com a e-Frete é necessário informar a data de previsão de chegada."); 
		}
		
		DynamicVO prodPredominanteVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", ordemCargaVO.asBigDecimal("CODPROD"));
		DynamicVO especieMercadoria = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Volume", prodPredominanteVO.asString("CODVOL"));
		
		// The packaging type is UNIDADEEFRETE of the predominant product's unit, or 'Indefinido'
		// when it is null.
		String unidade = especieMercadoria.asString("UNIDADEEFRETE");
		
		if(unidade == null) {
			unidade = "Indefinido";
		}
		
		// The distance falls back in order: the order's DISTANCIA, the route's DISTANCIA when
		// CODROTA is set, then the first RotaCarga row for the origin and destination partners.
		// intValue makes a distance below 1, such as 0.6, count as missing too.
		BigDecimal distanciaPercorrida = ordemCargaVO.asBigDecimalOrZero("DISTANCIA");
		
		if(distanciaPercorrida.intValue() == 0 && ordemCargaVO.asInt("CODROTA") > 0) {
			DynamicVO rotaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Rota", ordemCargaVO.asBigDecimal("CODROTA"));
			distanciaPercorrida = rotaVO.asBigDecimalOrZero("DISTANCIA");
		}
		
		if(distanciaPercorrida.intValue() == 0 && codParcIni != null && codParcFin != null) {
			Collection<DynamicVO> distancias = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("RotaCarga", "this.CODPARCORIG = ? AND this.CODPARCDEST = ?", new Object[] {codParcIni, codParcFin}));
			if(distancias.size() > 0) {
				DynamicVO distanciaVO = distancias.iterator().next();
				distanciaPercorrida = distanciaVO.asBigDecimalOrZero("DISTANCIA");
			}
		}
		
		xmlBody.append("        <obj:DataFimViagem>").append(sdfNascimento.format(ordemCargaVO.asTimestamp("DHPREVCGD"))).append("</obj:DataFimViagem>");
		xmlBody.append("        <obj:CodigoNCMNaturezaCarga>0001</obj:CodigoNCMNaturezaCarga>");
		xmlBody.append("        <obj:PesoCarga>").append(BigDecimalUtil.getRounded(pesoTotal, 2).toString()).append("</obj:PesoCarga>");
		xmlBody.append("        <obj:TipoEmbalagem>").append(unidade).append("</obj:TipoEmbalagem>");
		xmlBody.append("        <adic:Viagens>");
		xmlBody.append("          <adic:DocumentoViagem>").append(strCtes.toString()).append("</adic:DocumentoViagem>");
		// Municipality codes are read through the partners' Cidade link, and the CEPs are the
		// partners' own.
		xmlBody.append("          <adic:CodigoMunicipioOrigem>").append(parceiroIniVO.asBigDecimal("Cidade.CODMUNFIS")).append("</adic:CodigoMunicipioOrigem>");
		xmlBody.append("          <adic:CodigoMunicipioDestino>").append(parceiroDestVO.asBigDecimal("Cidade.CODMUNFIS")).append("</adic:CodigoMunicipioDestino>");
		xmlBody.append("          <adic:CepOrigem>").append(parceiroIniVO.asString("CEP")).append("</adic:CepOrigem>");
		xmlBody.append("          <adic:CepDestino>").append(parceiroDestVO.asString("CEP")).append("</adic:CepDestino>");
		xmlBody.append("          <adic:DistanciaPercorrida>").append(distanciaPercorrida).append("</adic:DistanciaPercorrida>");
		
		if(isGratuito) {
			xmlBody.append("          <obj:TipoPagamento>TransferenciaBancaria</obj:TipoPagamento>");
		}else {
			xmlBody.append("          <obj:TipoPagamento>eFRETE</obj:TipoPagamento>");	
		}
		xmlBody.append("          <obj:Valores>");
		// Totals come from the charter: VLRLIQ for the operation, VLRFRTACERT for the trip,
		// VLRADIANT and VLRSALDOFRETE for advance and settlement, VLRPEDAGIO for toll, and
		// VLRACRES and VLRDESC for other credits and debits. Each is rounded to two places. Fuel
		// and insurance are 0.00.
		xmlBody.append("            <obj:TotalOperacao>").append(BigDecimalUtil.getRounded(afretamentoVO.asBigDecimalOrZero("VLRLIQ"), 2)).append("</obj:TotalOperacao>");
		xmlBody.append("            <obj:TotalViagem>").append(BigDecimalUtil.getRounded(afretamentoVO.asBigDecimalOrZero("VLRFRTACERT"), 2)).append("</obj:TotalViagem>");

		xmlBody.append("            <obj:TotalDeAdiantamento>").append(BigDecimalUtil.getRounded(afretamentoVO.asBigDecimalOrZero("VLRADIANT"), 2)).append("</obj:TotalDeAdiantamento>");
		xmlBody.append("            <obj:TotalDeQuitacao>").append(BigDecimalUtil.getRounded(afretamentoVO.asBigDecimalOrZero("VLRSALDOFRETE"), 2)).append("</obj:TotalDeQuitacao>");
		xmlBody.append("            <obj:Combustivel>0.00</obj:Combustivel>");
		xmlBody.append("            <obj:Pedagio>").append(BigDecimalUtil.getRounded(afretamentoVO.asBigDecimalOrZero("VLRPEDAGIO"), 2)).append("</obj:Pedagio>");
		xmlBody.append("            <obj:OutrosCreditos>").append(BigDecimalUtil.getRounded(afretamentoVO.asBigDecimalOrZero("VLRACRES"), 2)).append("</obj:OutrosCreditos>");
		
		// With extra credits, the justification lists the descriptions of the charter's manual add
		// items (TIPOPER SOMAR, TIPOVALOR M), comma separated. The debit block below does the same
		// with SUBTRAIR items.
		if(afretamentoVO.asDouble("VLRACRES") > 0) {
			Collection<DynamicVO> itensAfretamentoCredito = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsItensAfretamento", "this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.CODAFT = ? AND this.TIPOPER = 'SOMAR' AND this.TIPOVALOR = 'M'", new Object[] {afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA"), afretamentoVO.asBigDecimal("CODAFT")}));
			
			StringBuffer strCreditos = new StringBuffer();
			
			for (DynamicVO itemVO : itensAfretamentoCredito) {
				if(strCreditos.length() > 0) {
					strCreditos.append(", ");
				}
				
				strCreditos.append(itemVO.asString("TmsTipoCobrancaAfretamento.DESCRICAO"));
			}
			
			xmlBody.append("            <obj:JustificativaOutrosCreditos>").append(strCreditos).append("</obj:JustificativaOutrosCreditos>");	
		}
		
		xmlBody.append("            <obj:Seguro>0.00</obj:Seguro>");
		xmlBody.append("            <obj:OutrosDebitos>").append(BigDecimalUtil.getRounded(afretamentoVO.asBigDecimalOrZero("VLRDESC"), 2)).append("</obj:OutrosDebitos>");
		
		if(afretamentoVO.asDouble("VLRDESC") > 0) {
			Collection<DynamicVO> itensAfretamentoDesconto = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsItensAfretamento", "this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.CODAFT = ? AND this.TIPOPER = 'SUBTRAIR' AND this.TIPOVALOR = 'M'", new Object[] {afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA"), afretamentoVO.asBigDecimal("CODAFT")}));
			
			StringBuffer strDescontos = new StringBuffer();
			
			for (DynamicVO itemVO : itensAfretamentoDesconto) {
				if(strDescontos.length() > 0) {
					strDescontos.append(", ");
				}
				
				strDescontos.append(itemVO.asString("TmsTipoCobrancaAfretamento.DESCRICAO"));
			}
			xmlBody.append("            <obj:JustificativaOutrosDebitos>").append(strDescontos).append("</obj:JustificativaOutrosDebitos>");
		}
		
		xmlBody.append("          </obj:Valores>");
		xmlBody.append("          <adic:NotasFiscais>");
		
		// Writes one NotaFiscal per note of the trip. The loss rule is looked up for each note,
		// but always by the order's client and product, so every note gets the same rule. TIPOCOB
		// 'T' gives QuebraIntegral, 'P' gives QuebraSomenteUltrapassado, and anything else or no
		// row gives SemQuebra, with PERCTOL as the percentage tolerance.
		for (DynamicVO notaVO : notasViagem) {
			BigDecimal codParcCli = ordemCargaVO.asBigDecimalOrZero("CODPARCCLI");
			
			Collection<DynamicVO> quebraProdutos = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsQuebraProduto", "this.CODPARC = ? AND this.CODPROD = ?", new Object[] {codParcCli, ordemCargaVO.asBigDecimal("CODPROD")}));
			
			String quebraTipoCobranca = "SemQuebra";
			
			BigDecimal percTolerancia = BigDecimal.ZERO;
			
			if(quebraProdutos.size() > 0) {
				DynamicVO quebraProdutosVO = quebraProdutos.iterator().next();
				
				if("T".equals(quebraProdutosVO.asString("TIPOCOB"))) {
					quebraTipoCobranca = "QuebraIntegral";
				}else if("P".equals(quebraProdutosVO.asString("TIPOCOB"))) {
					quebraTipoCobranca = "QuebraSomenteUltrapassado";
				}
				
				percTolerancia = quebraProdutosVO.asBigDecimalOrZero("PERCTOL");
			}
			
			xmlBody.append("            <adic:NotaFiscal>");
			
			xmlBody.append("              <adic:Numero>").append(notaVO.asString("NUMERO")).append("</adic:Numero>");
			xmlBody.append("              <adic:Serie>").append(notaVO.asString("SERIE")).append("</adic:Serie>");
			xmlBody.append("              <adic:Data>").append(sdfNascimento.format(notaVO.asTimestamp("DTEMISSAO"))).append("</adic:Data>");
			xmlBody.append("              <adic:ValorTotal>").append(notaVO.asBigDecimalOrZero("VLRNOTA")).append("</adic:ValorTotal>");
			// Value per unit is the note value divided by its weight. For example, 1000 / 250 =
			// 4.00. A note with zero or missing weight is sent with 0.00 per unit. The freight
			// per unit below divides the charter's whole net value by each note's weight in the
			// same way.
			BigDecimal pesoNota = notaVO.asBigDecimalOrZero("PESO");
			xmlBody.append("              <adic:ValorDaMercadoriaPorUnidade>").append(BigDecimalUtil.getRounded(pesoNota.signum() == 0 ? BigDecimal.ZERO : notaVO.asBigDecimalOrZero("VLRNOTA").divide(pesoNota, BigDecimalUtil.MATH_CTX), 2).toString()).append("</adic:ValorDaMercadoriaPorUnidade>");
			xmlBody.append("              <adic:CodigoNCMNaturezaCarga>0001</adic:CodigoNCMNaturezaCarga>");
			xmlBody.append("              <adic:UnidadeDeMedidaDaMercadoria>Kg</adic:UnidadeDeMedidaDaMercadoria>");
			xmlBody.append("              <adic:TipoDeCalculo>").append(quebraTipoCobranca).append("</adic:TipoDeCalculo>");
			xmlBody.append("              <adic:ValorDoFretePorUnidadeDeMercadoria>").append(BigDecimalUtil.getRounded(pesoNota.signum() == 0 ? BigDecimal.ZERO : afretamentoVO.asBigDecimalOrZero("VLRLIQ").divide(pesoNota, BigDecimalUtil.MATH_CTX), 2).toString()).append("</adic:ValorDoFretePorUnidadeDeMercadoria>");
	        // The quantity at loading is the note's weight in kg, rounded to two places.
	        // pagarSaldoCIOT later reports the same weight as the quantity unloaded.
	        xmlBody.append("              <adic:QuantidadeDaMercadoriaNoEmbarque>").append(BigDecimalUtil.getRounded(notaVO.asBigDecimalOrZero("PESO"), 2).toString()).append("</adic:QuantidadeDaMercadoriaNoEmbarque>"); 
			xmlBody.append("              <adic:ToleranciaDePerdaDeMercadoria>");
			xmlBody.append("                <adic:Tipo>Porcentagem</adic:Tipo>");
			xmlBody.append("                <adic:Valor>").append(BigDecimalUtil.getRounded(percTolerancia, 2).toString()).append("</adic:Valor>");
			xmlBody.append("              </adic:ToleranciaDePerdaDeMercadoria>");
			xmlBody.append("            </adic:NotaFiscal>");
		}

		xmlBody.append("          </adic:NotasFiscais>");
		xmlBody.append("        </adic:Viagens>");
		xmlBody.append("        <obj:Impostos>");
		xmlBody.append("          <obj:IRRF>").append(BigDecimalUtil.getRounded(afretamentoVO.asBigDecimalOrZero("VLRIRRF"), 2)).append("</obj:IRRF>");
		xmlBody.append("          <obj:SestSenat>").append(BigDecimalUtil.getRounded(afretamentoVO.asBigDecimalOrZero("VLRSESTSENAT"), 2)).append("</obj:SestSenat>");
		xmlBody.append("          <obj:INSS>").append(BigDecimalUtil.getRounded(afretamentoVO.asBigDecimalOrZero("VLRINSS"), 2)).append("</obj:INSS>");

		xmlBody.append("          <obj:ISSQN>0.00</obj:ISSQN>");
		xmlBody.append("        </obj:Impostos>");
	
		// Only the first advance item is used. A zero or negative VALOR omits its Pagamentos
		// block, but the item must still exist, or the method ends with the advance error and
		// nothing is sent.
		Collection<DynamicVO> itensAfretamentoAdiantamento = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsItensAfretamento", "this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.CODAFT = ? AND this.CODTIPCOB = ?", new Object[] {afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA"), afretamentoVO.asBigDecimal("CODAFT"), TIPO_ADIANTAMENTO}));	
		
		DynamicVO itemAdiantamentoVO = null;
		DynamicVO itemSaldoVO = null;
		if(itensAfretamentoAdiantamento.size() > 0) {
		 itemAdiantamentoVO = itensAfretamentoAdiantamento.iterator().next();
		 
		 if(itemAdiantamentoVO.asDouble("VALOR") > 0) {
			 xmlBody.append("        <adic:Pagamentos>");
			 // IdPagamentoCliente is the item's financial record number, and the payment is
			 // released on the trip start date.
			 xmlBody.append("          <adic:IdPagamentoCliente>").append(itemAdiantamentoVO.asBigDecimal("NUFIN")).append("</adic:IdPagamentoCliente>");
				
			 xmlBody.append("          <adic:DataDeLiberacao>").append(sdfNascimento.format(dataSaida)).append("</adic:DataDeLiberacao>");
			 xmlBody.append("          <adic:Valor>").append(BigDecimalUtil.getRounded(itemAdiantamentoVO.asBigDecimalOrZero("VALOR"), 2)).append("</adic:Valor>");
			
			 xmlBody.append("          <obj:Categoria>Adiantamento</obj:Categoria>");
			 xmlBody.append("          <adic:Documento>").append(strCtes).append("</adic:Documento>");
			
			 if(isGratuito) {
				xmlBody.append("          <obj:TipoPagamento>TransferenciaBancaria</obj:TipoPagamento>");
			 }else {
				xmlBody.append("          <obj:TipoPagamento>eFRETE</obj:TipoPagamento>");	
			 }
			
			// For free issues the advance goes by transfer to the charter's advance account: bank
			// code, agency with its digit after a hyphen (for example 1234-5), account and account
			// type. Type 'CP' is refused, 'P' becomes ContaPoupanca, and any other filled type
			// becomes ContaCorrente. Empty fields are left out.
			if(isGratuito) {
				xmlBody.append("          <obj:InformacoesBancarias>");
				if(afretamentoVO.asBigDecimal("CODBCOADIANT") != null) {
					xmlBody.append("            <obj:InstituicaoBancaria>").append(afretamentoVO.asBigDecimal("CODBCOADIANT")).append("</obj:InstituicaoBancaria>");	
				}
				
				if(StringUtils.isNotEmpty(afretamentoVO.asString("AGENCIAADIANT"))) {
					xmlBody.append("            <obj:Agencia>").append(afretamentoVO.asString("AGENCIAADIANT") + ((StringUtils.isEmpty(afretamentoVO.asString("DIGITOADIANT"))?"":"-"+afretamentoVO.asString("DIGITOADIANT")))).append("</obj:Agencia>");				
				}
				
				if(StringUtils.isNotEmpty(afretamentoVO.asString("CONTAADIANT"))) {
					xmlBody.append("            <obj:Conta>").append(afretamentoVO.asString("CONTAADIANT")).append("</obj:Conta>");
				}
			
				if(StringUtils.isNotEmpty(afretamentoVO.asString("TIPOCONTAADIANT"))) {
					String conta = "ContaCorrente";
					
					// 'CP' stops the build with an error before anything is sent to e-Frete.
					if("CP".equals(afretamentoVO.asString("TIPOCONTAADIANT"))) {
						throw new Exception("A Efrete não possui suporta para conta de conta de pagamento. Altere o tipo da conta de adiantamento.");
					}else if("P".equals(afretamentoVO.asString("TIPOCONTAADIANT"))) {
						conta = "ContaPoupanca";
					}
					xmlBody.append("            <obj:TipoConta>").append(conta).append("</obj:TipoConta>");						
				}
			
				xmlBody.append("          </obj:InformacoesBancarias>");
			}
			
			xmlBody.append("        </adic:Pagamentos>");
		 }

		// Balance items are looked up the same way and only the first is used. The rest of the
		// request is built only when a balance item exists; otherwise the method ends with the
		// balance error.
		Collection<DynamicVO> itensAfretamentoSaldo = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsItensAfretamento", "this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.CODAFT = ? AND this.CODTIPCOB = ?", new Object[] {afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA"), afretamentoVO.asBigDecimal("CODAFT"), TIPO_SALDO}));	
		
		if(itensAfretamentoSaldo.size() > 0) {
			itemSaldoVO = itensAfretamentoSaldo.iterator().next();
			
			if(itemSaldoVO.asDouble("VALOR") > 0) {
				xmlBody.append("        <adic:Pagamentos>");
				xmlBody.append("          <adic:IdPagamentoCliente>").append(itemSaldoVO.asBigDecimal("NUFIN")).append("</adic:IdPagamentoCliente>");
				
				// The balance is released on the planned arrival date rather than on the start
				// date. Its bank details for free issues follow the same rules as the advance's.
				xmlBody.append("          <adic:DataDeLiberacao>").append(sdfNascimento.format(ordemCargaVO.asTimestamp("DHPREVCGD"))).append("</adic:DataDeLiberacao>");
				xmlBody.append("          <adic:Valor>").append(BigDecimalUtil.getRounded(itemSaldoVO.asBigDecimalOrZero("VALOR"), 2)).append("</adic:Valor>");
				
				xmlBody.append("          <obj:Categoria>Quitacao</obj:Categoria>");
				xmlBody.append("          <adic:Documento>").append(strCtes).append("</adic:Documento>");

				if(isGratuito) {
					xmlBody.append("          <obj:TipoPagamento>TransferenciaBancaria</obj:TipoPagamento>");
				}else {
					xmlBody.append("          <obj:TipoPagamento>eFRETE</obj:TipoPagamento>");	
				}
				
				if(isGratuito) {
					xmlBody.append("          <obj:InformacoesBancarias>");
					if(afretamentoVO.asBigDecimal("CODBCOSALDO") != null) {
						xmlBody.append("            <obj:InstituicaoBancaria>").append(afretamentoVO.asBigDecimal("CODBCOSALDO")).append("</obj:InstituicaoBancaria>");	
					}
					
					if(StringUtils.isNotEmpty(afretamentoVO.asString("AGENCIASALDO"))) {
						xmlBody.append("            <obj:Agencia>").append(afretamentoVO.asString("AGENCIASALDO") + ((StringUtils.isEmpty(afretamentoVO.asString("DIGITOSALDO"))?"":"-"+afretamentoVO.asString("DIGITOSALDO")))).append("</obj:Agencia>");				
					}
					
					if(StringUtils.isNotEmpty(afretamentoVO.asString("CONTASALDO"))) {
						xmlBody.append("            <obj:Conta>").append(afretamentoVO.asString("CONTASALDO")).append("</obj:Conta>");
					}
					
					if(StringUtils.isNotEmpty(afretamentoVO.asString("TIPOCONTASALDO"))) {
						String conta = "ContaCorrente";
						
						if("CP".equals(afretamentoVO.asString("TIPOCONTASALDO"))) {
							throw new Exception("A Efrete não possui suporta para conta de conta de pagamento. Altere o tipo da conta de saldo.");
						}else if("P".equals(afretamentoVO.asString("TIPOCONTASALDO"))) {
							conta = "ContaPoupanca";
						}
						
						xmlBody.append("            <obj:TipoConta>").append(conta).append("</obj:TipoConta>");						
					}
					
					xmlBody.append("          </obj:InformacoesBancarias>");
				}				
				
				xmlBody.append("        </adic:Pagamentos>");		
			}
			
			// The contractor is the vehicle's ANTT owner, identified by document and RNTRC, as
			// registered earlier by gravarProprietario.
			xmlBody.append("        <adic:Contratado>");
			xmlBody.append("          <adic:CpfOuCnpj>").append(proprietarioVO.asString("CGC_CPF")).append("</adic:CpfOuCnpj>");
			xmlBody.append("          <adic:RNTRC>").append(proprietarioVO.asString("RNTRC")).append("</adic:RNTRC>");
			xmlBody.append("        </adic:Contratado>");
		
			// The driver block carries the CPF, the CNH and, when FAX is filled, the mobile phone.
			xmlBody.append("        <adic:Motorista>");
			xmlBody.append("          <adic:CpfOuCnpj>").append(motoristaVO.asString("CGC_CPF")).append("</adic:CpfOuCnpj>");
			xmlBody.append("          <adic:CNH>").append(complementoMotoristaVO.asString("NROCNH")).append("</adic:CNH>");
	
			if(StringUtils.isNotEmpty(motoristaVO.asString("FAX"))) {
				Telefone cel = getTelefone(motoristaVO.asString("FAX"));
				xmlBody.append("          <obj:Celular>");
				xmlBody.append("            <obj1:DDD>").append(cel.ddd).append("</obj1:DDD>");
				xmlBody.append("            <obj1:Numero>").append(cel.telefone).append("</obj1:Numero>");
				xmlBody.append("          </obj:Celular>");
			}
			
			xmlBody.append("        </adic:Motorista>");
		
			// The recipient must have an address, district and CEP. Its street line is built the
			// same way as in the registrations.
			if(parceiroDestVO.asBigDecimal("CODEND") == null) {
				throw new Exception(String.format("Destinatário %s-%s não possui o Endereço preenchido.", parceiroDestVO.asBigDecimal("CODPARC"), parceiroDestVO.asString("NOMEPARC")));		
			}
			
			if(parceiroDestVO.asBigDecimal("CODBAI") == null) {
				throw new Exception(String.format("Destinatário %s-%s não possui o Bairro preenchido.", parceiroDestVO.asBigDecimal("CODPARC"), parceiroDestVO.asString("NOMEPARC")));
			}

			if(parceiroDestVO.asString("CEP") == null) {
				throw new Exception(String.format("Destinatário %s-%s não possui o CEP preenchido.", parceiroDestVO.asBigDecimal("CODPARC"), parceiroDestVO.asString("NOMEPARC")));
			}
			
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO enderecoDestVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Endereco", parceiroDestVO.asBigDecimal("CODEND"));
			
			String nomeRuaDest = "";
			
			if(StringUtils.isNotEmpty(enderecoDestVO.asString("TIPO"))) {
				nomeRuaDest = enderecoDestVO.asString("TIPO");
				nomeRuaDest += " ";
			}
			
			nomeRuaDest += enderecoDestVO.asString("NOMEEND");
			
			DynamicVO cidadeDestVO = parceiroDestVO.asDymamicVO("Cidade");
			DynamicVO bairroDestVO = parceiroDestVO.asDymamicVO("Bairro");
			
			xmlBody.append("        <obj:Destinatario>");
			xmlBody.append("          <obj:NomeOuRazaoSocial>").append(removeCaracteres(parceiroDestVO.asString("RAZAOSOCIAL"))).append("</obj:NomeOuRazaoSocial>");
			xmlBody.append("          <obj:CpfOuCnpj>").append(parceiroDestVO.asString("CGC_CPF")).append("</obj:CpfOuCnpj>");
			// Recipient and service taker are sent with ResponsavelPeloPagamento false. Only the
			// contracting company is marked true.
			xmlBody.append("          <obj:ResponsavelPeloPagamento>false</obj:ResponsavelPeloPagamento>");
			
			if(StringUtils.isNotEmpty(parceiroDestVO.asString("EMAIL"))) {
				xmlBody.append("          <obj:EMail>").append(removeCaracteres(parceiroDestVO.asString("EMAIL"))).append("</obj:EMail>");
			}
			
			xmlBody.append("          <obj:Endereco>");
			xmlBody.append("            <obj1:Bairro>").append(removeCaracteres(bairroDestVO.asString("NOMEBAI"))).append("</obj1:Bairro>");
			xmlBody.append("            <obj1:Rua>").append(removeCaracteres(nomeRuaDest)).append("</obj1:Rua>");
			xmlBody.append("            <obj1:Numero>").append(StringUtils.isEmpty(parceiroDestVO.asString("NUMEND"))?"S/N":removeCaracteres(parceiroDestVO.asString("NUMEND"))). append("</obj1:Numero>");
         
         	if(StringUtils.isNotEmpty(parceiroDestVO.asString("COMPLEMENTO"))) {
				xmlBody.append("            <obj1:Complemento>").append(removeCaracteres(parceiroDestVO.asString("COMPLEMENTO"))).append("</obj1:Complemento>");
         	}
         
			xmlBody.append("            <obj1:CEP>").append(parceiroDestVO.asString("CEP")).append("</obj1:CEP>");
			xmlBody.append("            <obj1:CodigoMunicipio>").append(cidadeDestVO.asBigDecimalOrZero("CODMUNFIS")).append("</obj1:CodigoMunicipio>");
			
			xmlBody.append("          </obj:Endereco>");
			
			// The recipient's phones follow the owner's rule: FAX as mobile, TELEFONE as landline,
			// and the block only when one of them exists.
			if(StringUtils.isNotEmpty(parceiroDestVO.asString("FAX")) || StringUtils.isNotEmpty(parceiroDestVO.asString("TELEFONE"))) {
				xmlBody.append("          <obj:Telefones>");
				
				if(StringUtils.isNotEmpty(parceiroDestVO.asString("FAX"))) {
					Telefone cel = getTelefone(parceiroDestVO.asString("FAX"));
					xmlBody.append("            <obj1:Celular>");
					xmlBody.append("              <obj1:DDD>").append(cel.ddd).append("</obj1:DDD>");
					xmlBody.append("              <obj1:Numero>").append(cel.telefone).append("</obj1:Numero>");
					xmlBody.append("            </obj1:Celular>");
				}
				
				if(StringUtils.isNotEmpty(parceiroDestVO.asString("TELEFONE"))) {
					Telefone tel = getTelefone(parceiroDestVO.asString("TELEFONE"));
					xmlBody.append("            <obj1:Fixo>");
					xmlBody.append("              <obj1:DDD>").append(tel.ddd).append("</obj1:DDD>");
					xmlBody.append("              <obj1:Numero>").append(tel.telefone).append("</obj1:Numero>");
					xmlBody.append("            </obj1:Fixo>");
				}
				
				xmlBody.append("          </obj:Telefones>");
			}
			
			xmlBody.append("        </obj:Destinatario>");
		
			// These company checks run in both environments, although only production sends the
			// company's own data.
			if(empresaVO.asString("RNTRC") == null) {
				throw new Exception(String.format("Empresa %s-%s não possui o RNTRC preenchido.", empresaVO.asBigDecimal("CODEMP"), empresaVO.asString("RAZAOSOCIAL")));		
			}
		
			if(empresaVO.asBigDecimal("CODEND") == null) {
					throw new Exception(String.format("Empresa %s-%s não possui o Endereço preenchido.", empresaVO.asBigDecimal("CODEMP"), empresaVO.asString("RAZAOSOCIAL")));		
			}
		
			if(empresaVO.asBigDecimal("CODBAI") == null) {
				throw new Exception(String.format("Empresa %s-%s não possui o Bairro preenchido.", empresaVO.asBigDecimal("CODEMP"), empresaVO.asString("RAZAOSOCIAL")));
			}

			if(empresaVO.asString("CEP") == null) {
				throw new Exception(String.format("Empresa %s-%s não possui o CEP preenchido.", empresaVO.asBigDecimal("CODEMP"), empresaVO.asString("RAZAOSOCIAL")));
			}			
			
			DynamicVO enderecoEmpVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Endereco", empresaVO.asBigDecimal("CODEND"));
			
			String nomeRuaEmp = "";
			
			if(StringUtils.isNotEmpty(enderecoEmpVO.asString("TIPO"))) {
				nomeRuaEmp = enderecoEmpVO.asString("TIPO");
				nomeRuaEmp += " ";
			}
			
			nomeRuaEmp += enderecoEmpVO.asString("NOMEEND");
			
			DynamicVO cidadeEmpVO = empresaVO.asDymamicVO("Cidade");
			DynamicVO bairroEmpVO = empresaVO.asDymamicVO("Bairro");
			
			// In production the contracting party is the company, or its head office, with its
			// trimmed RNTRC and its own address and landline.
			if("P".equals(configVO.asString("AMBIENTEEFRETE"))) {
				xmlBody.append("        <obj:Contratante>");
				xmlBody.append("          <obj:NomeOuRazaoSocial>").append(removeCaracteres(empresaVO.asString("RAZAOSOCIAL"))).append("</obj:NomeOuRazaoSocial>");
				xmlBody.append("          <obj:CpfOuCnpj>").append(empresaVO.asString("CGC")).append("</obj:CpfOuCnpj>");
				xmlBody.append("          <obj:RNTRC>").append(empresaVO.asString("RNTRC").trim()).append("</obj:RNTRC>");
				xmlBody.append("          <obj:ResponsavelPeloPagamento>true</obj:ResponsavelPeloPagamento>");
				if(StringUtils.isNotEmpty(empresaVO.asString("EMAIL"))) {
					xmlBody.append("          <obj:EMail>").append(removeCaracteres(empresaVO.asString("EMAIL")).trim()).append("</obj:EMail>");
				}
				
				xmlBody.append("          <obj:Endereco>");
				xmlBody.append("            <obj1:Bairro>").append(removeCaracteres(bairroEmpVO.asString("NOMEBAI"))).append("</obj1:Bairro>");
				xmlBody.append("            <obj1:Rua>").append(removeCaracteres(nomeRuaEmp)).append("</obj1:Rua>");
				xmlBody.append("            <obj1:Numero>").append(StringUtils.isEmpty(empresaVO.asString("NUMEND"))?"S/N":removeCaracteres(empresaVO.asString("NUMEND"))).append("</obj1:Numero>");
			   
				if(StringUtils.isNotEmpty(empresaVO.asString("COMPLEMENTO"))) {
					xmlBody.append("            <obj1:Complemento>").append(removeCaracteres(empresaVO.asString("COMPLEMENTO"))).append("</obj1:Complemento>");
				}
			   
				xmlBody.append("            <obj1:CEP>").append(empresaVO.asString("CEP")).append("</obj1:CEP>");
				xmlBody.append("            <obj1:CodigoMunicipio>").append(cidadeEmpVO.asBigDecimalOrZero("CODMUNFIS")).append("</obj1:CodigoMunicipio>");
				xmlBody.append("          </obj:Endereco>");
				
				if(StringUtils.isNotEmpty(empresaVO.asString("TELEFONE"))) {
					Telefone telefone = getTelefone(empresaVO.asString("TELEFONE"));
               
					xmlBody.append("          <obj:Telefones>");
					xmlBody.append("            <obj1:Fixo>");
					xmlBody.append("              <obj1:DDD>").append(telefone.ddd).append("</obj1:DDD>"); 
					xmlBody.append("              <obj1:Numero>").append(telefone.telefone).append("</obj1:Numero>");
					xmlBody.append("            </obj1:Fixo>");
					xmlBody.append("          </obj:Telefones>"); 
				}
				
				xmlBody.append("        </obj:Contratante>");
			}else {
				xmlBody.append("        <obj:Contratante>");
				xmlBody.append("          <obj:NomeOuRazaoSocial>EMPRESA EXEMPLO SA</obj:NomeOuRazaoSocial>");
				xmlBody.append("          <obj:CpfOuCnpj>11222333000181</obj:CpfOuCnpj>");
				xmlBody.append("          <obj:ResponsavelPeloPagamento>true</obj:ResponsavelPeloPagamento>");
				xmlBody.append("          <obj:EMail>contato@empresa.example</obj:EMail>");
				xmlBody.append("          <obj:Endereco>");
				xmlBody.append("            <obj1:Bairro>BAIRRO EXEMPLO</obj1:Bairro>");
				xmlBody.append("            <obj1:Rua>RUA EXEMPLO</obj1:Rua>");
				xmlBody.append("            <obj1:Numero>S/N</obj1:Numero>");
				xmlBody.append("            <obj1:Complemento>BLOCO A</obj1:Complemento>");
				xmlBody.append("            <obj1:CEP>01000000</obj1:CEP>");
				xmlBody.append("            <obj1:CodigoMunicipio>5201405</obj1:CodigoMunicipio>");
				xmlBody.append("          </obj:Endereco>");
				xmlBody.append("          <obj:Telefones>"); 
				xmlBody.append("            <obj1:Fixo>");
				xmlBody.append("              <obj1:DDD>11</obj1:DDD>"); 
				xmlBody.append("              <obj1:Numero>30000000</obj1:Numero>");
				xmlBody.append("            </obj1:Fixo>");
				xmlBody.append("          </obj:Telefones>"); 
				xmlBody.append("        </obj:Contratante>");
			}

			// The service taker is the client partner, or the recipient when the client's document
			// is all zeros. It needs an address, district and CEP.
			if(parceiroVO.asBigDecimal("CODEND") == null) {
				throw new Exception(String.format("Parceiro %s-%s não possui o Endereço preenchido.", parceiroVO.asBigDecimal("CODPARC"), parceiroVO.asString("NOMEPARC")));		
			}
		
			if(parceiroVO.asBigDecimal("CODBAI") == null) {
				throw new Exception(String.format("Parceiro %s-%s não possui o Bairro preenchido.", parceiroVO.asBigDecimal("CODPARC"), parceiroVO.asString("NOMEPARC")));
			}

			if(parceiroVO.asString("CEP") == null) {
				throw new Exception(String.format("Parceiro %s-%s não possui o CEP preenchido.", parceiroVO.asBigDecimal("CODPARC"), parceiroVO.asString("NOMEPARC")));
			}
			
			DynamicVO enderecoParcVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Endereco", parceiroVO.asBigDecimal("CODEND"));
			
			String nomeRuaParc = "";
			
			if(StringUtils.isNotEmpty(enderecoParcVO.asString("TIPO"))) {
				nomeRuaParc = enderecoParcVO.asString("TIPO");
				nomeRuaParc += " ";
			}
			
			nomeRuaParc += enderecoParcVO.asString("NOMEEND");
			
			DynamicVO cidadeParcVO = parceiroVO.asDymamicVO("Cidade");
			DynamicVO bairroParcVO = parceiroVO.asDymamicVO("Bairro");		
		
			xmlBody.append("        <obj:TomadorServico>");
			xmlBody.append("          <obj:NomeOuRazaoSocial>").append(removeCaracteres(parceiroVO.asString("RAZAOSOCIAL"))).append("</obj:NomeOuRazaoSocial>");
			xmlBody.append("          <obj:CpfOuCnpj>").append(parceiroVO.asString("CGC_CPF")).append("</obj:CpfOuCnpj>");
        
			if(StringUtils.isNotEmpty(parceiroVO.asString("EMAIL"))) {
				xmlBody.append("          <obj:EMail>").append(removeCaracteres(parceiroVO.asString("EMAIL"))).append("</obj:EMail>");
			}  
			
			xmlBody.append("          <obj:ResponsavelPeloPagamento>false</obj:ResponsavelPeloPagamento>");
			xmlBody.append("          <obj:Endereco>");
			xmlBody.append("            <obj1:Bairro>").append(removeCaracteres(bairroParcVO.asString("NOMEBAI"))).append("</obj1:Bairro>");
			xmlBody.append("            <obj1:Rua>").append(removeCaracteres(nomeRuaParc)).append("</obj1:Rua>");
			xmlBody.append("            <obj1:Numero>").append(StringUtils.isEmpty(parceiroVO.asString("NUMEND"))?"S/N":removeCaracteres(parceiroVO.asString("NUMEND"))).append("</obj1:Numero>");
         
			if(StringUtils.isNotEmpty(parceiroVO.asString("COMPLEMENTO"))) {
				xmlBody.append("            <obj1:Complemento>").append(removeCaracteres(parceiroVO.asString("COMPLEMENTO"))).append("</obj1:Complemento>");
			}
         
			xmlBody.append("            <obj1:CEP>").append(parceiroVO.asString("CEP")).append("</obj1:CEP>");
			xmlBody.append("            <obj1:CodigoMunicipio>").append(cidadeParcVO.asBigDecimalOrZero("CODMUNFIS")).append("</obj1:CodigoMunicipio>");
			xmlBody.append("          </obj:Endereco>");
	     
			if(StringUtils.isNotEmpty(parceiroVO.asString("FAX")) || StringUtils.isNotEmpty(parceiroVO.asString("TELEFONE"))) {
				xmlBody.append("          <obj:Telefones>");
				
				if(StringUtils.isNotEmpty(parceiroVO.asString("FAX"))) {
					Telefone cel = getTelefone(parceiroVO.asString("FAX"));
					xmlBody.append("            <obj1:Celular>");
					xmlBody.append("              <obj1:DDD>").append(cel.ddd).append("</obj1:DDD>");
					xmlBody.append("              <obj1:Numero>").append(cel.telefone).append("</obj1:Numero>");
					xmlBody.append("            </obj1:Celular>");
				}
				
				if(StringUtils.isNotEmpty(parceiroVO.asString("TELEFONE"))) {
					Telefone tel = getTelefone(parceiroVO.asString("TELEFONE"));
					xmlBody.append("            <obj1:Fixo>");
					xmlBody.append("              <obj1:DDD>").append(tel.ddd).append("</obj1:DDD>");
					xmlBody.append("              <obj1:Numero>").append(tel.telefone).append("</obj1:Numero>");
					xmlBody.append("            </obj1:Fixo>");
				}			
				
				xmlBody.append("          </obj:Telefones>");
			}
				
			xmlBody.append("        </obj:TomadorServico>");		
			// Only the order's main vehicle plate is listed.
			xmlBody.append("        <adic:Veiculos>");
			xmlBody.append("          <adic:Placa>").append(veiculoVO.asString("PLACA")).append("</adic:Placa>");
			xmlBody.append("        </adic:Veiculos>");
			
			xmlBody.append("        <obj:ObservacoesAoCredenciado>");
			xmlBody.append("          <obj:string>RETER CANHOTO CT-E ").append(strCtes).append("</obj:string>");		
			xmlBody.append("        </obj:ObservacoesAoCredenciado>");
	
			// Four withdrawals and four transfers are requested on every contract this method
			// sends.
			xmlBody.append("        <obj:QuantidadeSaques>4</obj:QuantidadeSaques>");
			xmlBody.append("        <obj:QuantidadeTransferencias>4</obj:QuantidadeTransferencias>");

			//O tipo de carga e-Frete do produto predominante e obrigatorio
			if(StringUtils.isEmpty(prodPredominanteVO.asString("TIPCARGAEFRETE"))){
				throw new Exception(String.format("Tipo de Carga e-Frete não foi localizado para o produto %s-%s.", prodPredominanteVO.asBigDecimal("CODPROD"), prodPredominanteVO.asString("DESCRPROD")));
			}else {
				// The product's e-Frete cargo type is sent as given, once the check above confirms
				// it is filled.
				xmlBody.append("        <obj:CodigoTipoCarga>").append(prodPredominanteVO.asString("TIPCARGAEFRETE")).append("</obj:CodigoTipoCarga>");
			}
		
			xmlBody.append("        <obj:AltoDesempenho>false</obj:AltoDesempenho>");
			xmlBody.append("        <obj:DestinacaoComercial>false</obj:DestinacaoComercial>");
			xmlBody.append("        <obj:FreteRetorno>false</obj:FreteRetorno>");
			
			xmlBody.append("      </obj:AdicionarOperacaoTransporteRequest>");
			xmlBody.append("    </pef:AdicionarOperacaoTransporte>");
			xmlBody.append("  </soapenv:Body>");
			xmlBody.append("</soapenv:Envelope>");
			
			if("S".equals(configVO.asString("IMPXMLLOGEFRETE"))) {
				//O token nao e exibido no log
				String xmlLog = StringUtils.isEmpty(token) ? xmlBody.toString() : xmlBody.toString().replace(token, "*****");
				System.out.println("[Integracao e-Frete]Adicionar Operacao Request: "+ xmlLog);
			}
			
			String url = "P".equals(configVO.asString("AMBIENTEEFRETE"))?"https://sistema.efrete.com.br":"https://dev.efrete.com.br"; 
			
			// The contract goes to PefService with the AdicionarOperacaoTransporte action.
			String strRetorno = SoapHelper.sendSoapRequest(url+"/Services/PefService.asmx", "http://schemas.ipc.adm.br/efrete/pef/AdicionarOperacaoTransporte", xmlBody.toString());
			
			if("S".equals(configVO.asString("IMPXMLLOGEFRETE"))) {
				System.out.println("[Integracao e-Frete]Adicionar Operacao Response: "+ strRetorno);
			}
			
			if(strRetorno != null){
				strRetorno = strRetorno.replace("<?xml version=\"1.0\" standalone=\"yes\" ?>", "");
				
				strRetorno = strRetorno.replaceAll("&", "");			
				
				Document docResponse = null;
				
				try {
					docResponse = XMLUtils.buildDocumentFromString(strRetorno);
				}catch (Exception e) {
					e.printStackTrace();
					throw new RuntimeException("Erro no retorno do serviço AdicionarOperacaoTransporte. Não foi retornado um xml válido.", e);
				}
				
				Element rootResponse = docResponse.getRootElement();
				
				String sucesso = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//AdicionarOperacaoTransporteResponse//AdicionarOperacaoTransporteResult//Sucesso");
				
				// On failure, Mensagem is read from any Excecao under the response and thrown. The
				// exception propagates out of gerarCIOT's transaction block.
				if(!"true".equalsIgnoreCase(sucesso)) {
					String mensagem = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//AdicionarOperacaoTransporteResponse//Excecao//Mensagem");
					throw new Exception(mensagem);
				}else {
					// CodigoIdentificacaoOperacao is the CIOT number. It is written to the charter
					// together with CODPGTO and STATUSPGTO 'CE', and then to the payment record.
					// If a write fails, the number is put in the error so it can be recorded by
					// hand.
					String nroCiot = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//AdicionarOperacaoTransporteResponse//AdicionarOperacaoTransporteResult//CodigoIdentificacaoOperacao");
					
					try {
						//Como foi retornado sucesso, salva o ID do CIOT no afretamento
						PersistentLocalEntity persistentAfretamento = dwfEntityFacade.findEntityByPrimaryKey("TmsAfretamento", new Object[] {afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA"), afretamentoVO.asBigDecimal("CODAFT")});
						afretamentoVO = (DynamicVO) persistentAfretamento.getValueObject();
						afretamentoVO.setProperty("CODPGTO", pagamentoVO.asBigDecimal("CODIGO"));
						afretamentoVO.setProperty("NUCIOT", nroCiot);
						afretamentoVO.setProperty("STATUSPGTO", "CE");
						
						persistentAfretamento.setValueObject((EntityVO)afretamentoVO);
						
						//Atualizando o numero do CIOT no pagamento
						PersistentLocalEntity persistentPagamento = dwfEntityFacade.findEntityByPrimaryKey("TmsPagamentoAfretamento", new Object[] {pagamentoVO.asBigDecimal("CODIGO")});
						pagamentoVO = (DynamicVO) persistentPagamento.getValueObject();
						pagamentoVO.setProperty("NUCIOT", nroCiot);
						persistentPagamento.setValueObject((EntityVO)pagamentoVO);

					} catch (Exception e) {
						e.printStackTrace();
						throw new Exception(String.format("Falha ao alterar o afretamento. Número do CIOT para anotação: %s", nroCiot));
					}						
				}
				
			}else {
				throw new Exception("Falha ao obter resultado de gerar o CIOT no e-Frete: Não foi retornado conteúdo.");	
			}
		}else {
			// Reached when the charter has no balance item, before anything is sent.
			throw new Exception("Não foi localizado o item de afretamento referente ao saldo.");
		}	
		}else {
			// Reached when the charter has no advance item, before anything is sent.
			throw new Exception("Não foi localizado o item de afretamento referente ao adiantamento.");
		}
	}

	/**
	 * Settles one financial record in its own session transaction. It is used for the charter
	 * advance and for the toll voucher. When set in the configuration, the title type and the
	 * internal bank account with its bank are first replaced by the e-Frete ones. The settlement
	 * is dated now, and CODTIPOPERBADIANT, when set, becomes its operation type.
	 */
	private void baixarAdiantamento(JapeSession.SessionHandle hnd, final BigDecimal nuFin, final BigDecimal usuarioLogado,
			final DynamicVO configVO) throws Exception {
		
		hnd.execWithTX(new JapeSession.TXBlock() {
			@Override
			public void doWithTx() throws Exception {
				try {					
					Timestamp dtBaixa = TimeUtils.getNow();
					// The session flag ignorar.validacao.financeiro.pef is set for the whole block
					// and cleared in finally, even when settlement throws.
					JapeSession.putProperty("ignorar.validacao.financeiro.pef", Boolean.TRUE);
					EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
					PersistentLocalEntity persistent = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", nuFin);
					DynamicVO finVO = (DynamicVO) persistent.getValueObject();
					if(configVO.asBigDecimal("CODTIPTITEFRETE") != null) {
						finVO.setProperty("CODTIPTIT", configVO.asBigDecimal("CODTIPTITEFRETE"));
					}
					if(configVO.asBigDecimal("CODCTABCOINTEFRETE") != null) {
						DynamicVO ctaBancariaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria",  new Object[] { configVO.asBigDecimal("CODCTABCOINTEFRETE") });
						finVO.setProperty("CODCTABCOINT", ctaBancariaVO.asBigDecimal("CODCTABCOINT"));
						finVO.setProperty("CODBCO", ctaBancariaVO.asBigDecimal("CODBCO"));
					}
					// The changed record is saved before BaixaHelper is built on its number, so
					// the settlement starts from the e-Frete title type and account.
					persistent.setValueObject((EntityVO) finVO);
					
					BaixaHelper helper = new BaixaHelper(nuFin, usuarioLogado);
					DadosBaixa dadosBaixa = helper.montaDadosBaixa(dtBaixa, false, false);
					
					// Without CODTIPOPERBADIANT, the operation type that montaDadosBaixa chose is
					// kept.
					if(configVO.asBigDecimal("CODTIPOPERBADIANT") != null) {
						DadosBaixa.DadosAdicionais dadosAdicionais = dadosBaixa.getDadosAdicionais();
						dadosAdicionais.setCodTipoOperacao(configVO.asBigDecimal("CODTIPOPERBADIANT"));
					}
					
					helper.baixar(dadosBaixa);
				} finally {
					JapeSession.putProperty("ignorar.validacao.financeiro.pef", Boolean.FALSE);
				}
			}			
		});
	}
	
	
	/**
	 * Returns the description of the vehicle's brand from TmsMarcaVeiculo, or empty text when
	 * CODMARCAVEI is null.
	 */
	private String getMarcaVei(DynamicVO veiculoVO) throws Exception {
		String marca = null;
		
		if(veiculoVO.asBigDecimal("CODMARCAVEI") != null) {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO marcaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("TmsMarcaVeiculo", veiculoVO.asBigDecimal("CODMARCAVEI"));
			marca = marcaVO.asString("DESCRICAO");
		}
		
		return StringUtils.getNullAsEmpty(marca);
	}
	
	
	/**
	 * Returns the description of the vehicle's model from TmsModeloVeiculo, or empty text when
	 * CODMODELOVEI is null.
	 */
	private String getModeloVei(DynamicVO veiculoVO) throws Exception {
		String modelo = null;
		
		if(veiculoVO.asBigDecimal("CODMODELOVEI") != null) {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO modeloVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("TmsModeloVeiculo", veiculoVO.asBigDecimal("CODMODELOVEI"));
			modelo = modeloVO.asString("DESCRICAO");
		}
		
		return StringUtils.getNullAsEmpty(modelo);
	}
	
	
	/**
	 * Posts a SOAP body over HTTPS and returns the reply text; in this class only login uses it. A
	 * status other than 200, a connect timeout after 10 seconds or any I/O error is rethrown as
	 * 'Erro na chamada ao e-Frete' with the cause's message. The reader and the output stream are
	 * closed in finally, and errors while closing are only printed.
	 */
	private String sendSoapRequest(String strUrl, String soapAction, String xmlBody) throws Exception {
		HttpsURLConnection conn = null;
		BufferedReader reader = null;
		DataOutputStream dos = null;
		String responseSoap;
		
		try {
			URL url = new URL(strUrl);
			conn = (HttpsURLConnection) url.openConnection();
			
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setUseCaches(false);
			conn.setConnectTimeout(10000);
			
			conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			conn.setRequestProperty("Content-Length", String.valueOf(xmlBody.getBytes("UTF-8").length));
			conn.connect();

			dos = new DataOutputStream(conn.getOutputStream());
			dos.writeBytes(xmlBody);
			dos.flush();
			
			// The status check sits inside the try, so its message reaches the caller wrapped in
			// the generic prefix.
			int statusHttp = conn.getResponseCode();
			if (statusHttp != 200) {
				throw new Exception(String.format("Não foi possível conectar ao serviço do e-Frete. Código %d, mensagem '%s'.", statusHttp, conn.getResponseMessage()));
			}
			
			reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			StringBuffer body = new StringBuffer();
			String input;
			// readLine drops line breaks, so a reply spread over several lines comes back as one
			// line.
			while ((input = reader.readLine()) != null) {
				body.append(input);
			}
			responseSoap = body.toString();
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("Erro na chamada ao e-Frete: " + e.getMessage());
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (dos != null) {
				try {
					dos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return responseSoap;
	}
	
	
	/**
	 * Prepares free text for the hand-built XML: angle brackets are removed, '&' becomes 'E', and
	 * accented letters go through StringUtils.replaceAccentuatedChars. 'A&B <Ltda>' becomes 'AEB
	 * Ltda'. Null or empty input gives empty text.
	 */
	public static String removeCaracteres(String valor) {
		String result = "";
		if(StringUtils.isNotEmpty(valor)) {
			result = valor.replaceAll("<", "");
			result = result.replaceAll(">", "");
			result = result.replaceAll("&", "E");
			result = StringUtils.replaceAccentuatedChars(result);
		}
		return result;
	}
	
	
	private void disableSSL() throws Exception {
		TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
			@Override
			public X509Certificate[] getAcceptedIssuers() {return null;}
			@Override
			public void checkClientTrusted(X509Certificate[] arg0, String arg1) throws CertificateException {}
			@Override
			public void checkServerTrusted(X509Certificate[] arg0, String arg1) throws CertificateException {}
		} };
		
		SSLContext sc = SSLContext.getInstance("SSL");
		sc.init(null, trustAllCerts, new SecureRandom());
		HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
	}


	private String literalToChar(String xml) {
		String xmlRetorno = "";
		xmlRetorno = xml.replaceAll("&quot;","\"");
		xmlRetorno = xmlRetorno.replaceAll("&amp;","&");
		xmlRetorno = xmlRetorno.replaceAll("&lt;","<");
		xmlRetorno = xmlRetorno.replaceAll("&gt;",">");
		return xmlRetorno;
	}
	
	
	/**
	 * Splits a phone number into area code and number. Non-digits and leading zeros are removed,
	 * and a leading 55 is dropped when more than 11 digits remain. With eleven or ten digits the
	 * first two are the area code: '+55 (11) 3333-4444' gives 551133334444, then 1133334444, so
	 * area 11 and number 33334444. Any other length becomes the number with area code 0. Input of
	 * one digit or none gives 0 and 0.
	 */
	private Telefone getTelefone(String telefoneOriginal) throws Exception {
		String telefone = StringUtils.getNullAsEmpty(telefoneOriginal).trim();
		telefone = telefone.replaceAll("[^0-9]", "");
			
		String novoTelefone = "0";
		String ddd = "0";
		
		if (telefone.length() > 1) {
			while(telefone.startsWith("0")){
				telefone = telefone.substring(1,  telefone.length()) ;
			}
			
			// drops the country code 55 when the number carries it
			if(telefone.startsWith("55")){
				if( telefone.length() > 11){
					telefone = telefone.substring(2);
				}
			}
			
			// Eleven digits leave a nine-digit number and ten digits leave an eight-digit one.
			// Nine or eight digits keep area code 0.
			if (telefone.length() == 11) {
				ddd = telefone.substring(0, 2);
				novoTelefone = telefone.substring(2, 11);
			} else if (telefone.length() == 10) {
				ddd = telefone.substring(0, 2);
				novoTelefone = telefone.substring(2, 10);
			} else if (telefone.length() == 9) {
				novoTelefone = telefone.substring(0, 9);
			} else if (telefone.length() == 8) {
				novoTelefone = telefone.substring(0, 8);
			} else {
				novoTelefone = telefone;
			}
		}
		
		// Conversion fails when the digits do not fit in an int or nothing is left, as with '00'.
		// Twelve digits that do not start with 55 also land here. The method then throws, naming
		// the original text.
		Telefone telefoneObj = null;
		try {
			int dddInt = Integer.valueOf(ddd).intValue();
			int telefoneInt = Integer.valueOf(novoTelefone).intValue();
			telefoneObj = new Telefone(dddInt, telefoneInt);
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("[EfreteHelper]" + telefoneOriginal);
			throw new Exception("Não foi possível separar o ddd e o número do telefone para o número: " + telefoneOriginal);
		}
		return telefoneObj;
	}

	/**
	 * Liquida o saldo de um CIOT na e-Frete.
	 */
	public void pagarSaldoCIOT(ServiceContext ctx, JapeSession.SessionHandle hnd, DynamicVO afretamentoVO) throws Exception {
		// Passing null makes the other overload read the balance item's own financial record.
		pagarSaldoCIOT(ctx, hnd, afretamentoVO, null);
	}

	/**
	 * Liquida o saldo de um CIOT na e-Frete e baixa o financeiro de saldo informado (o da
	 * renegociação do fechamento), ou, sem ele, o do item de saldo do afretamento.
	 */
	public void pagarSaldoCIOT(ServiceContext ctx, JapeSession.SessionHandle hnd, DynamicVO afretamentoVO, DynamicVO financeiroSaldoVO) throws Exception {
		// Reports the unloaded quantity of each trip note to e-Frete and then settles the balance
		// record. A balance item with a financial record must exist even when financeiroSaldoVO is
		// given, and the record to settle must have no DHBAIXA. Unlike encerrarCIOT, this method
		// neither checks nor changes STATUSPGTO.
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		// Verifica se é um CIOT
		if (StringUtils.isEmpty(afretamentoVO.asString("NUCIOT")))
			throw new Exception("Afretamento não possui nro do CIOT para o encerramento.");
		
		// Verifica se número cliente é existente
		if (afretamentoVO.asBigDecimal("CODPGTO") == null)
			throw new Exception("Não foi possível localizar o número cliente do CIOT para o encerramento.");

		// Verifica o tipo de pagamento
		DynamicVO pagamentoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsPagamentoAfretamento", new Object[] { afretamentoVO.asBigDecimal("CODPGTO") });
		// Only payment records of type 'CE' qualify, as in cancelarCIOT.
		if (!"CE".equals(pagamentoVO.asString("TIPO"))) {
			throw new Exception("Forma de pagamento não é do e-Frete, não será possível encerramento.");
		}

		// Localiza o financeiro de saldo
		Collection<DynamicVO> itensAfretamentoSaldo = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsItensAfretamento",
				"this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.CODAFT = ? AND this.CODTIPCOB = ?",
				new Object[] { afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA"), afretamentoVO.asBigDecimal("CODAFT"),
						IPamcardConstantes.SALDO_FRETE }));
		BigDecimal nuFinSaldo = null;
		if (itensAfretamentoSaldo.size() > 0) {
			for (DynamicVO itemAftVO : itensAfretamentoSaldo) {
				// The first balance item whose NUFIN reads as a positive number is taken.
				if (itemAftVO.asInt("NUFIN") > 0) {
					nuFinSaldo = itemAftVO.asBigDecimal("NUFIN");
					break;
				}
			}
		}
		if (nuFinSaldo == null) {
			throw new Exception("Não será possível realizar o pagamento do saldo, pois não foi localizado o financeiro de saldo.");
		}
		// When a record is given, it is the one checked and settled; nuFinSaldo only proves that
		// the item has one.
		DynamicVO financeiroVO = financeiroSaldoVO != null ? financeiroSaldoVO
				: (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", nuFinSaldo);
		// A record already settled is refused before login, so e-Frete is not called.
		if (financeiroVO.asTimestamp("DHBAIXA") != null) {
			throw new Exception("Não será possível realizar o pagamento do saldo, pois o financeiro de saldo já esta baixado.");
		}

		DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);
		
		BigDecimal codEmp = afretamentoVO.asBigDecimal("CODEMP");
		// Same company-configuration swap as the other operations. The swapped configuration also
		// supplies the account, title type and operation used by baixarSaldo.
		if("S".equals(configVO.asString("USACONFEMPEFRETE"))) {
			// Utilizando configuração das empresas, então busca a conf da empresa atual
			Collection<DynamicVO> configsEmpresa = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsConfigEmpresas", "this.CHAVE = 1 AND this.CODEMP = ?", new Object[] {codEmp}));
			if(configsEmpresa.size() == 0)
				throw new Exception(String.format("Não foi configurada a empresa %s para usar a e-Frete. Realize o cadastro na tela de TMS->Configurações->Configurações Empresas.", codEmp));
			
			// Utiliza as configurações da empresa
			configVO = (DynamicVO) configsEmpresa.iterator().next();
		}
		
		// Realizar login para obter token de utilização
		String token = login(configVO);

		// Procura Ctes para esta viagem e checa o status emitido
		FinderWrapper finder = new FinderWrapper("CabecalhoNota", "EXISTS(SELECT 1 FROM VMSCTE CTE WHERE CTE.NUNOTA = this.NUNOTA AND CTE.CODEMP = ? AND CTE.ORDEMCARGA = ? AND CTE.STATUSCTE IN ('A', 'S'))", new Object[] { afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA")});
		// Same approved CT-e filter as encerrarCIOT (status A or S), ordered by note number. With
		// no such note the call stops before sending.
		finder.setOrderBy("this.NUMNOTA");
		Collection<DynamicVO> ctes = dwfEntityFacade.findByDynamicFinderAsVO(finder);
		if (ctes.size() == 0)
			throw new Exception("Não foram encontratos CT-e's ou NFS-e's aprovados para esta ordem de carga.");

		// The notes of all those CT-e are gathered in document order for the request.
		Collection<DynamicVO> notasViagem = new ArrayList<>();
		for (DynamicVO cteVO : ctes) {
			Collection<DynamicVO> notas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("NotaConhecimentoTransporte", "this.NUNOTA = ?", new Object[] { cteVO.asBigDecimal("NUNOTA") }));
			notasViagem.addAll(notas);
		}

		// Each note is reported with its weight, rounded to two places, as the unloaded quantity.
		// That is the same value gerarCiot sent as the quantity loaded.
		StringBuilder xmlBody = new StringBuilder();
		xmlBody.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:pef=\"http://schemas.ipc.adm.br/efrete/pef\" xmlns:obj=\"http://schemas.ipc.adm.br/efrete/pef/objects\" xmlns:obj1=\"http://schemas.ipc.adm.br/efrete/objects\" xmlns:reg=\"http://schemas.ipc.adm.br/efrete/pef/objects/RegistrarQuantidadeDaMercadoriaNoDesembarque\">");
		xmlBody.append("   <soapenv:Header/>");
		xmlBody.append("   <soapenv:Body>");
		xmlBody.append("      <pef:RegistrarQuantidadeDaMercadoriaNoDesembarque>");
		xmlBody.append("         <obj:RegistrarQuantidadeDaMercadoriaNoDesembarqueRequest>");
		xmlBody.append("            <obj1:Token>").append(token).append("</obj1:Token>");
		xmlBody.append("            <obj1:Integrador>").append("INTEGRADOR_ID_PLACEHOLDER").append("</obj1:Integrador>");
		xmlBody.append("            <obj1:Versao>1</obj1:Versao>");
		xmlBody.append("            <obj:CodigoIdentificacaoOperacao>").append(afretamentoVO.asString("NUCIOT")).append("</obj:CodigoIdentificacaoOperacao>");
		xmlBody.append("            <reg:NotasFiscais>");
		for (DynamicVO notaVO : notasViagem) {
			xmlBody.append("                <reg:NotaFiscal>");
			xmlBody.append("                  <reg:Numero>").append(notaVO.asString("NUMERO")).append("</reg:Numero>");
			xmlBody.append("                  <reg:Serie>").append(notaVO.asString("SERIE")).append("</reg:Serie>");
			xmlBody.append("                  <reg:QuantidadeDaMercadoriaNoDesembarque>").append(BigDecimalUtil.getRounded(notaVO.asBigDecimalOrZero("PESO"), 2).toString()).append("</reg:QuantidadeDaMercadoriaNoDesembarque>");
			xmlBody.append("               </reg:NotaFiscal>");
		}
		xmlBody.append("            </reg:NotasFiscais>");
		xmlBody.append("         </obj:RegistrarQuantidadeDaMercadoriaNoDesembarqueRequest>");
		xmlBody.append("      </pef:RegistrarQuantidadeDaMercadoriaNoDesembarque>");
		xmlBody.append("   </soapenv:Body>");
		xmlBody.append("</soapenv:Envelope>");
		if("S".equals(configVO.asString("IMPXMLLOGEFRETE"))) {
			// O token de acesso não é exibido no log
			String xmlLog = StringUtils.isEmpty(token) ? xmlBody.toString() : xmlBody.toString().replace(token, "****");
			System.out.println("[Integracao e-Frete]RegistrarQuantidadeDaMercadoriaNoDesembarque CIOT Request: " + xmlLog);
		}
		String url = "P".equals(configVO.asString("AMBIENTEEFRETE")) ? "https://sistema.efrete.com.br" : "https://dev.efrete.com.br";
		String strRetorno = SoapHelper.sendSoapRequest(url + "/Services/PefService.asmx", "http://schemas.ipc.adm.br/efrete/pef/RegistrarQuantidadeDaMercadoriaNoDesembarque", xmlBody.toString());
		if("S".equals(configVO.asString("IMPXMLLOGEFRETE"))) {
			System.out.println("[Integracao e-Frete]RegistrarQuantidadeDaMercadoriaNoDesembarque CIOT Response: " + strRetorno);
		}
		if (strRetorno != null) {
			strRetorno = strRetorno.replace("<?xml version=\"1.0\" standalone=\"yes\" ?>", "");
			strRetorno = strRetorno.replaceAll("&", "");

			Document docResponse = null;
			try {
				docResponse = XMLUtils.buildDocumentFromString(strRetorno);
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException("Erro no retorno do serviço RegistrarQuantidadeDaMercadoriaNoDesembarque. Não foi retornado um xml válido.", e);
			}

			Element rootResponse = docResponse.getRootElement();

			// Success is read under the Result element, and a failure's message from Excecao
			// directly under the response.
			String sucesso = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//RegistrarQuantidadeDaMercadoriaNoDesembarqueResponse//RegistrarQuantidadeDaMercadoriaNoDesembarqueResult//Sucesso");
			if ("true".equalsIgnoreCase(sucesso)) {
				// Encerramento do CIOT retornou sucesso, então baixa o saldo
				BigDecimal usuarioLogado = ((AuthenticationInfo)ServiceContext.getCurrent().getAutentication()).getUserID();
				try {
					// Settles the record in financeiroVO through baixarSaldo, which needs the
					// e-Frete account, title type and CODTIPOPERSAL in the configuration. The user
					// comes from the current service context rather than from ctx.
					baixarSaldo(hnd, financeiroVO.asBigDecimal("NUFIN"), configVO, usuarioLogado);
				} catch (Exception e) {
					e.printStackTrace();
					
					// A baixa do financeiro pendente precisará ser feita manualmente.
					// Envia e-mail aos usuários PEF com a falha ao baixar o financeiro
					String mensagem = String.format("Foi feito o pagamento do saldo da Empresa %s e Ordem de carga %s no Efrete, porém não foi possível realizar a baixa do saldo no sistema.\n"
							+ "A baixa precisará ser feita manualmente, número único financeiro %s.\n"
							+ "Mensagem ao baixar: %s", afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA"), financeiroVO.asBigDecimal("NUFIN"), e.getMessage());
					
					// Same e-mail queue as in estornar: the first address receives the message and
					// the rest are copies. The exception with the record number is thrown
					// afterwards.
					hnd.execWithTX(new JapeSession.TXBlock() {
						public void doWithTx() throws Exception {
							BigDecimal codFila = null;
							Collection<PersistentLocalEntity> persistentUsuarios = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Usuario", "this.PODEALTERARPEF = 'S'"));
							ArrayList<String> emails = new ArrayList<>();
							for (PersistentLocalEntity persistent : persistentUsuarios) {
								DynamicVO usuarioVO = (DynamicVO) persistent.getValueObject();
								String email = usuarioVO.asString("EMAIL");
								if (StringUtils.getEmptyAsNull(email) != null)
									emails.add(email);
							}

							DynamicVO emailFilaVO;
							for (int i = 0; i < emails.size(); i++) {
								String email = emails.get(i);
								if (i == 0) {
									// Primeiro email será o responsável
									emailFilaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("MSDFilaMensagem");
									emailFilaVO.setProperty("ASSUNTO", "Falha ao baixar financeiro de afretamento");
									emailFilaVO.setProperty("MENSAGEM", new String(mensagem.getBytes("ISO-8859-1"), "ISO-8859-1").toCharArray());
									emailFilaVO.setProperty("EMAIL", email.trim());
									emailFilaVO.setProperty("CODUSUREMET", usuarioLogado);
									emailFilaVO.setProperty("TIPOENVIO", "E");
									emailFilaVO.setProperty("CODCON", BigDecimal.ZERO);
									emailFilaVO.setProperty("MAXTENTENVIO", BigDecimal.valueOf(3L));
									emailFilaVO.setProperty("STATUS", "Pendente");
									PersistentLocalEntity emailEntity = dwfEntityFacade.createEntity("MSDFilaMensagem", (EntityVO) emailFilaVO);
									emailFilaVO = (DynamicVO) emailEntity.getValueObject();
									codFila = emailFilaVO.asBigDecimal("CODFILA");
								} else {
									// Demais e-mail serão adicionadas como cópia
									emailFilaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("MSDDestFilaMensagem");
									emailFilaVO.setProperty("CODFILA", codFila);
									emailFilaVO.setProperty("EMAIL", email.trim());
									dwfEntityFacade.createEntity("MSDDestFilaMensagem", (EntityVO) emailFilaVO);
								}
							}
						}
					});
					
					throw new Exception(mensagem);
				}
				
				// Logout runs here only after the balance has been settled.
				try
				{
					// Faz logout na e-Frete
					logout(configVO, token);
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			} else {
				// Erro ao encerrar CIOT
				String mensagem = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//RegistrarQuantidadeDaMercadoriaNoDesembarqueResponse//Excecao//Mensagem");
				throw new Exception(mensagem);
			}
		} else {
			throw new Exception("Falha ao obter resultado do RegistrarQuantidadeDaMercadoriaNoDesembarque do CIOT: Não foi retornado conteúdo.");
		}
	}

	/**
	 * Settles the balance record. The bank account, the title type and the balance operation type
	 * must all be configured, and this is checked before the transaction opens. Inside it, the
	 * record gets the e-Frete title type and account, and the settlement data get the same account
	 * and CODTIPOPERSAL as the operation. The validation flag is handled as in baixarAdiantamento.
	 */
	private static void baixarSaldo(JapeSession.SessionHandle hnd, final BigDecimal nuFin, final DynamicVO configVO, final BigDecimal usuarioLogado) throws Exception {
		if (configVO.asBigDecimal("CODCTABCOINTEFRETE") == null)
			throw new Exception("Não foi configurada a conta bancária que será utilizado nos financeiros do Efrete. Verifique a tela de TMS->Cadastro->Configuração TMS.");

		if (configVO.asBigDecimal("CODTIPTITEFRETE") == null)
			throw new Exception("Não foi configurado o tipo de título que será utilizado nos financeiros do Efrete. Verifique a tela de TMS->Cadastro->Configuração TMS.");
		
		if (configVO.asBigDecimal("CODTIPOPERSAL") == null)
			throw new Exception("Não foi configurado o 'Tipo Operação Baixa Saldo PEF' que será utilizado nos financeiros do Efrete. Verifique a tela de TMS->Cadastro->Configuração TMS.");

		hnd.execWithTX(new JapeSession.TXBlock() {
			public void doWithTx() throws Exception {
				try {
					Timestamp dtBaixa = TimeUtils.getNow();
					JapeSession.putProperty("ignorar.validacao.financeiro.pef", Boolean.TRUE);

					EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
					DynamicVO ctaBancariaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[] { configVO.asBigDecimal("CODCTABCOINTEFRETE") });

					PersistentLocalEntity persistent = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", nuFin);
					DynamicVO finVO = (DynamicVO) persistent.getValueObject();
					finVO.setProperty("CODTIPTIT", configVO.asBigDecimal("CODTIPTITEFRETE"));
					finVO.setProperty("CODCTABCOINT", ctaBancariaVO.asBigDecimal("CODCTABCOINT"));
					finVO.setProperty("CODBCO", ctaBancariaVO.asBigDecimal("CODBCO"));
					persistent.setValueObject((EntityVO) finVO);

					BaixaHelper helper = new BaixaHelper(nuFin, usuarioLogado);
					DadosBaixa dadosBaixa = helper.montaDadosBaixa(dtBaixa, false, false);
					// The account is set both on the record and on the settlement's bank data, so
					// both sides agree.
					dadosBaixa.getDadosBancarios().setCodConta(ctaBancariaVO.asBigDecimal("CODCTABCOINT"));
					
					// Operação de baixa de saldo
					DadosBaixa.DadosAdicionais dadosAdicionais = dadosBaixa.getDadosAdicionais();
					dadosAdicionais.setCodTipoOperacao(configVO.asBigDecimal("CODTIPOPERSAL"));
					helper.baixar(dadosBaixa);
				} finally {
					JapeSession.putProperty("ignorar.validacao.financeiro.pef", Boolean.FALSE);
				}
			}
		});
	}

	/**
	 * Asks e-Frete for the toll plazas on the trip's route and returns the Praca elements. The
	 * route runs from the sender's CEP, through optional intermediate points, to the recipient's
	 * CEP. It uses the axle count of the order's vehicle and the toll tag issuer named on the
	 * charter. It logs in on its own and logs out in finally.
	 */
	private Collection<Element> getPracas(DynamicVO afretamentoVO) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);
		// token starts as null so that the finally block's logout does nothing when an error comes
		// before login.
		String token = null;
		try {
			BigDecimal codEmp = afretamentoVO.asBigDecimal("CODEMP");
			BigDecimal ordemCarga = afretamentoVO.asBigDecimal("ORDEMCARGA");
			if ("S".equals(configVO.asString("USACONFEMPEFRETE"))) {
				Collection<DynamicVO> configsEmpresa = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsConfigEmpresas", "this.CHAVE = 1 AND this.CODEMP = ?", new Object[] { codEmp }));
				if (configsEmpresa.size() == 0) {
					throw new Exception(String.format("Não foi configurada a empresa %s para usar a e-Frete. Realize o cadastro na tela de TMS->Configurações->Configurações Empresas.", codEmp));
				} else {
					configVO = configsEmpresa.iterator().next();  
				}
			}

			token = login(configVO);

			DynamicVO ordemCargaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemCarga", new Object[]{ codEmp, afretamentoVO.asBigDecimal("ORDEMCARGA")});
			DynamicVO veiculoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", ordemCargaVO.asBigDecimal("CODVEICULO"));			
			DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", codEmp);			

			// The toll tag issuer is required, and getParceiroPedagio maps it to e-Frete's name.
			if (afretamentoVO.asBigDecimal("CODEMISORPED") == null) {
				throw new Exception("Para emitir o vale pedágio pela Efrete, será necessário preencher o Emissor da tag do pedágio.");
			}

			String usarPontos = afretamentoVO.asString("USARPONTOSINTERMEDIARIOS");
			boolean idaEvolta = "S".equals(afretamentoVO.asString("PEDAGIOIDAVOLTA"));

			// Origin partner: the order's sender, then its collection point, then the first note's
			// consignee located in the order's origin city, then the first note's sender in that
			// city.
			BigDecimal codParcOrigem = ordemCargaVO.asBigDecimal("CODPARCREM");
			BigDecimal codParcDestino = ordemCargaVO.asBigDecimalOrZero("CODPARCDEST");
			// The base filter matches notes tied to the order through VMSCTE. Each origin or
			// destination lookup appends a condition that puts one partner column in the order's
			// city.
			String strWhereBaseComposicao = "EXISTS(SELECT 1 FROM VMSCTE CTE WHERE CTE.NUNOTA = this.NUNOTA AND CTE.CODEMP = ? AND CTE.ORDEMCARGA = ? AND (this.STATUSCTE IN ('A', 'S') OR EXISTS(SELECT 1 FROM TMSCONFTOP CONF WHERE CONF.TIPO = 'ROT' AND CONF.CODTIPOPER = this.CODTIPOPER AND (CONF.USASEMCONF = 'S' OR this.STATUSNOTA = 'L')))) ";

			if (codParcOrigem == null) {
				codParcOrigem = ordemCargaVO.asBigDecimal("CODPARCCOL");
			}
			if (codParcOrigem == null) {
				Collection<DynamicVO> composicaoManifesto = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("CabecalhoNota", strWhereBaseComposicao + " AND EXISTS(SELECT 1 FROM TGFPAR PAR WHERE PAR.CODPARC = this.CODPARCCONSIGNATARIO AND PAR.CODCID = ?)", new Object[] { codEmp, ordemCarga, ordemCargaVO.asBigDecimal("CODCIDORIGEM") }));
				if (composicaoManifesto.size() > 0) {
					DynamicVO notaVO = composicaoManifesto.iterator().next();
					codParcOrigem = notaVO.asBigDecimal("CODPARCCONSIGNATARIO");
				}
				
				if (codParcOrigem == null) {
					composicaoManifesto = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("CabecalhoNota", strWhereBaseComposicao + " AND EXISTS(SELECT 1 FROM TGFPAR PAR WHERE PAR.CODPARC = this.CODPARCREMETENTE AND PAR.CODCID = ?)", new Object[] { codEmp, ordemCarga, ordemCargaVO.asBigDecimal("CODCIDORIGEM") }));
					if (composicaoManifesto.size() > 0) {
						DynamicVO notaVO = composicaoManifesto.iterator().next();
						codParcOrigem = notaVO.asBigDecimal("CODPARCREMETENTE");
					}
				}
			}
			// When no origin partner is found, the error names the origin city, or asks for one
			// when the order has none.
			if (codParcOrigem == null) {
				if (ordemCargaVO.asBigDecimal("CODCIDORIGEM") == null) {
					throw new Exception("Não foi informado a Cidade de Origem na viagem. Por favor verifique e preencha a cidade de origem da viagem.");
				} else {
					DynamicVO cidadeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", ordemCargaVO.asBigDecimal("CODCIDORIGEM"));
					throw new Exception(String.format("Não foi localizado nenhum CT-e/NFS-e cujo remetente é na cidade %s-%s apontada como cidade origem na viagem. Por favor verifique o remetente ou a cidade de origem.", cidadeVO.asBigDecimal("CODCID"), cidadeVO.asString("NOMECID")));
				}
			} else {
				DynamicVO parceiroRemetenteVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", codParcOrigem);
				String cepOrigem = parceiroRemetenteVO.asString("CEP");
				
				// The destination is found the same way: recipient, delivery point, then the first
				// note's redispatch partner or recipient in the destination city. Zero and null
				// both count as missing here.
				if (BigDecimalUtil.getValueOrZero(codParcDestino).intValue() == 0) {
					codParcDestino = ordemCargaVO.asBigDecimalOrZero("CODPARCENT");
				}
				if (BigDecimalUtil.getValueOrZero(codParcDestino).intValue() == 0) {
					Collection<DynamicVO> composicaoManifesto = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("CabecalhoNota", strWhereBaseComposicao + " AND EXISTS(SELECT 1 FROM TGFPAR PAR WHERE PAR.CODPARC = this.CODPARCREDESPACHO AND PAR.CODCID = ?)", new Object[] { codEmp, ordemCarga, ordemCargaVO.asBigDecimalOrZero("CODCIDDESTINO") }));
					if (composicaoManifesto.size() > 0) {
						DynamicVO novaVO = composicaoManifesto.iterator().next();
						codParcDestino = novaVO.asBigDecimal("CODPARCREDESPACHO");
					}

					if (BigDecimalUtil.getValueOrZero(codParcDestino).intValue() == 0) {
						composicaoManifesto = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("CabecalhoNota", strWhereBaseComposicao + " AND EXISTS(SELECT 1 FROM TGFPAR PAR WHERE PAR.CODPARC = this.CODPARCDEST AND PAR.CODCID = ?)", new Object[] { codEmp, ordemCarga, ordemCargaVO.asBigDecimalOrZero("CODCIDDESTINO") }));
						if (composicaoManifesto.size() > 0) {
							DynamicVO novaVO = composicaoManifesto.iterator().next();
							codParcDestino = novaVO.asBigDecimal("CODPARCDEST");
						}
					}
				}
				if (BigDecimalUtil.getValueOrZero(codParcDestino).intValue() == 0) {
					if (ordemCargaVO.asBigDecimal("CODCIDDESTINO") == null) {
						throw new Exception("Não foi informado a Cidade de Destino na viagem. Por favor verifique e preencha a cidade de destino da viagem.");
					} else {
						DynamicVO cidadeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", ordemCargaVO.asBigDecimal("CODCIDDESTINO"));
						throw new Exception(String.format("Não foi localizado nenhum CT-e/NFS-e cujo destinatário é na cidade %s-%s apontada como cidade destino na viagem. Por favor verifique os destinatários ou a cidade de destino.", cidadeVO.asBigDecimal("CODCID"), cidadeVO.asString("NOMECID")));
					}
				} else {
					DynamicVO parceiroDestinoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", codParcDestino);
					String cepDestino = parceiroDestinoVO.asString("CEP");

					// The envelope asks for a truck with double wheels, the company's CNPJ as
					// client, and the points of interest in travel order.
					StringBuilder xmlBody = new StringBuilder();
					xmlBody.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:val=\"http://schemas.ipc.adm.br/efrete/valepedagioparceiro\" xmlns:obj=\"http://schemas.ipc.adm.br/efrete/valepedagioparceiro/objects\" xmlns:obj1=\"http://schemas.ipc.adm.br/efrete/objects\">");
					xmlBody.append("   <soapenv:Header/>");
					xmlBody.append("   <soapenv:Body>");
					xmlBody.append("      <val:ConsultarPedagiosV2>");
					xmlBody.append("         <obj:ConsultarPedagiosParceiroV2Request>");
					xmlBody.append("            <obj1:Token>").append(token).append("</obj1:Token>");
					xmlBody.append("            <obj1:Integrador>").append("YOUR_EFRETE_INTEGRATOR_ID").append("</obj1:Integrador>");
					xmlBody.append("            <obj1:Versao>1</obj1:Versao>");
					xmlBody.append("            <obj:ParceiroPedagio>").append(getParceiroPedagio(dwfEntityFacade, afretamentoVO)).append("</obj:ParceiroPedagio>");
					xmlBody.append("            <obj:ClienteCpfCnpj>").append(empresaVO.asString("CGC")).append("</obj:ClienteCpfCnpj>");
					xmlBody.append("            <obj:TipoVeiculo>Caminhao</obj:TipoVeiculo>");
					xmlBody.append("            <obj:NumeroEixos>").append(veiculoVO.asBigDecimalOrZero("NUMEIXOS")).append("</obj:NumeroEixos>");
					xmlBody.append("            <obj:TipoRodagem>Dupla</obj:TipoRodagem>");
					xmlBody.append("            <obj:PontosInteresse>");
					xmlBody.append("               <obj:string>").append(cepOrigem).append("</obj:string>");
					// Intermediate points are added only when the charter's
					// USARPONTOSINTERMEDIARIOS is 'S'. With TIPOENTREGAPAMCARD 'R', each city in
					// the route's delivery sequence is added in order, by CEPCID or else by
					// municipality code. With 'N', each distinct recipient of the order's notes is
					// added by CEP in delivery order. Any other value adds none.
					if ("S".equals(usarPontos)) {
						if ("R".equals(configVO.asString("TIPOENTREGAPAMCARD"))) {
							if (ordemCargaVO.asInt("CODROTA") > 0) {
								int qtdPontos = 0;
								FinderWrapper finderPontos = new FinderWrapper("SequenciaEntrega", "this.CODROTA = ?", new Object[] { ordemCargaVO.asBigDecimal("CODROTA") });
								finderPontos.setOrderBy("this.SEQUENCIA");
								Collection<DynamicVO> sequenciaEntrega = dwfEntityFacade.findByDynamicFinderAsVO(finderPontos);
								for (DynamicVO sequenciaVO : sequenciaEntrega) {
									qtdPontos++;
									DynamicVO cidadeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", sequenciaVO.asBigDecimal("CODCID"));
									if (StringUtils.isNotEmpty(cidadeVO.asString("CEPCID"))) {
										xmlBody.append("               <obj:string>").append(cidadeVO.asString("CEPCID")).append("</obj:string>");
									} else {
										xmlBody.append("               <obj:string>").append(StringUtils.getNullAsEmpty(cidadeVO.asBigDecimal("CODMUNFIS"))).append("</obj:string>");
									}
								}
							}
						} else if ("N".equals(configVO.asString("TIPOENTREGAPAMCARD"))) {
							int qtdPontos = 0;
							FinderWrapper finderEntregas = new FinderWrapper("TmsNotas", "this.CODEMP = ? AND this.ORDEMCARGA = ?", new Object[] { ordemCargaVO.asBigDecimal("CODEMP"), ordemCargaVO.asBigDecimal("ORDEMCARGA") });
							finderEntregas.setOrderBy("SEQENTREGA");
							Collection<DynamicVO> sequenciaEntrega = dwfEntityFacade.findByDynamicFinderAsVO(finderEntregas);
							Collection<BigDecimal> parceirosIncluidos = new ArrayList<>();
							for (DynamicVO notaVO : sequenciaEntrega) {
								// parceirosIncluidos stops a recipient's CEP from being added
								// twice when several notes go to it.
								if (!parceirosIncluidos.contains(notaVO.asBigDecimal("CODPARCDEST"))) {
									parceirosIncluidos.add(notaVO.asBigDecimal("CODPARCDEST"));
									qtdPontos++;
									DynamicVO parceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", notaVO.asBigDecimal("CODPARCDEST"));
									xmlBody.append("               <obj:string>").append(parceiroVO.asString("CEP")).append("</obj:string>");
								}
							}
						}
					}
					// The destination CEP always closes the list, after any intermediate points.
					xmlBody.append("               <obj:string>").append(cepDestino).append("</obj:string>");
					xmlBody.append("            </obj:PontosInteresse>");
					xmlBody.append("            <obj:RetornarRotasAlternativas>false</obj:RetornarRotasAlternativas>");
					xmlBody.append("            <obj:RetornarImagemRota>").append(idaEvolta).append("</obj:RetornarImagemRota>");
					xmlBody.append("            <obj:InformacoesAdicionais></obj:InformacoesAdicionais>");
					xmlBody.append("         </obj:ConsultarPedagiosParceiroV2Request>");
					xmlBody.append("      </val:ConsultarPedagiosV2>");
					xmlBody.append("   </soapenv:Body>");
					xmlBody.append("</soapenv:Envelope>");

					if ("S".equals(configVO.asString("IMPXMLLOGEFRETE"))) {
						// the session token is masked so it does not end up in the log
						String xmlLog = StringUtils.isEmpty(token) ? xmlBody.toString() : xmlBody.toString().replace(token, "***");
						System.out.println("[Integracao e-Frete]ConsultarPedagiosV2 CIOT Request: " + xmlLog);
					}

					String url = "P".equals(configVO.asString("AMBIENTEEFRETE")) ? "https://sistema.efrete.com.br" : "https://dev.efrete.com.br";
					String strRetorno = SoapHelper.sendSoapRequest(url + "/Services/ValePedagioParceiroService.asmx", "http://schemas.ipc.adm.br/efrete/valepedagioparceiro/ConsultarPedagiosV2", xmlBody.toString());


					if ("S".equals(configVO.asString("IMPXMLLOGEFRETE"))) {
						System.out.println("[Integracao e-Frete]ConsultarPedagiosV2 CIOT Response: " + strRetorno);
					}

					// A null reply is reported as invalid, and the finally block still logs out.
					if (strRetorno == null) throw new Exception("Retorno inválido.");


					strRetorno = strRetorno.replace("<?xml version=\"1.0\" standalone=\"yes\" ?>", "");
					// Every "&" is dropped, entities included, before parsing, so a value such as
					// "&amp;" in the response arrives as "amp;" in the parsed text.
					strRetorno = strRetorno.replaceAll("&", "");
					Document docResponse = null;
					try {
						docResponse = XMLUtils.buildDocumentFromString(strRetorno);
					} catch (Exception e) {
						e.printStackTrace();
						throw new RuntimeException("Erro no retorno do serviço ConsultarPedagiosV2. Não foi retornado um xml válido.", e);
					}

					Element rootResponse = docResponse.getRootElement();
					// Success and error message are both read under ConsultarPedagiosV2Result.
					String sucesso = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//ConsultarPedagiosV2Response//ConsultarPedagiosV2Result//Sucesso");

					if (!"true".equalsIgnoreCase(sucesso)) {
						String mensagem = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//ConsultarPedagiosV2Response//ConsultarPedagiosV2Result//Excecao//Mensagem");
						throw new Exception(mensagem);
					}
					
					// Returns the Praca nodes of every route in the reply. The logout in finally
					// still runs after this return.
					return XMLUtils.SimpleXPath.selectNodes(rootResponse, "//ConsultarPedagiosV2Response//ConsultarPedagiosV2Result//Rotas//RotaPedagio//Praca");
				}
			}
		} finally {
			try {
				logout(configVO, token);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Maps the issuer's description to e-Frete's name after removing spaces and lowercasing: 'Sem
	 * Parar' becomes 'semparar' and then 'SemParar'. Only Sem Parar, ConectCar, Move Mais and
	 * Veloe are accepted; anything else throws.
	 */
	private String getParceiroPedagio(EntityFacade dwfEntityFacade, DynamicVO afretamentoVO) throws Exception {
		DynamicVO emissorVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsEmissorPedagio", afretamentoVO.asBigDecimal("CODEMISORPED"));
		String emissorPedagio = emissorVO.asString("DESCRICAO");
		emissorPedagio = emissorPedagio.replaceAll(" ", "").toLowerCase();

		String parceiroPedagio = "";
		if ("semparar".equals(emissorPedagio)) {
			parceiroPedagio = "SemParar";
		} else if ("conectcar".equals(emissorPedagio)) {
			parceiroPedagio = "ConectCar";
		} else if ("movemais".equals(emissorPedagio)) {
			parceiroPedagio = "MoveMais";
		} else if ("veloe".equals(emissorPedagio)) {
			parceiroPedagio = "Veloe";
		} else {
			throw new Exception("Não foi informado um emissor de pedágio válido. Valores aceitos: Sem Parar, Conect Car, Move Mais ou Veloe.");
		}

		return parceiroPedagio;
	}

	/**
	 * Quotes the toll for the charter's route. Each plaza adds its tag tariff, or its normal
	 * tariff when the tag one is empty, or zero when both are empty. A plaza at 5.40 by tag and
	 * one at 7.10 with only a normal tariff give 12.50.
	 */
	public BigDecimal consultarValorPedagio(DynamicVO afretamentoVO) throws Exception {
		Collection<Element> pracas = getPracas(afretamentoVO);
		BigDecimal vlrPedagio = BigDecimal.ZERO;
		for (Element praca : pracas) {
			BigDecimal vlrPedagioPraca = StringUtils.isEmpty(XMLUtils.SimpleXPath.getNodeText(praca, "TarifaUsoTag")) ? null : BigDecimalUtil.valueOf(XMLUtils.SimpleXPath.getNodeText(praca, "TarifaUsoTag"));
			if (vlrPedagioPraca == null) {
				vlrPedagioPraca = StringUtils.isEmpty(XMLUtils.SimpleXPath.getNodeText(praca, "TarifaNormal")) ? null : BigDecimalUtil.valueOf(XMLUtils.SimpleXPath.getNodeText(praca, "TarifaNormal"));
			}
			vlrPedagio = vlrPedagio.add(BigDecimalUtil.getValueOrZero(vlrPedagioPraca));
		}

		return vlrPedagio;
	}

	/**
	 * Buys the toll voucher for the charter's route. The route is quoted first and its total must
	 * equal VLRPEDAGIO, and the toll financial record must exist and be unsettled. A 'VPEF'
	 * payment record is created in its own transaction, and its CODIGO is sent as the contract
	 * code. On success the voucher ids are saved, the toll record is settled and the receipt PDF
	 * is fetched. On rejection the payment record is marked 'E' with e-Frete's message.
	 */
	public void emitirValePedagioEfrete(final ServiceContext ctx, final JapeSession.SessionHandle hnd,
			final PersistentLocalEntity persistentAfretamento, final DynamicVO afretamentoVO) throws Exception {
		final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		String token = null;
		DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);
		try {
			final BigDecimal codEmp = afretamentoVO.asBigDecimal("CODEMP");
			final BigDecimal ordemCarga = afretamentoVO.asBigDecimal("ORDEMCARGA");
			// The plazas are fetched once and serve both the total check and the per-plaza lines
			// of the purchase. getPracas opens and closes its own session before the login below.
			Collection<Element> pracas = getPracas(afretamentoVO);
			BigDecimal vlrPedagio = BigDecimal.ZERO;
			if ("S".equals(configVO.asString("USACONFEMPEFRETE"))) {
				Collection<DynamicVO> configsEmpresa = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper(
						"TmsConfigEmpresas", "this.CHAVE = 1 AND this.CODEMP = ?", new Object[] { codEmp }));
				if (configsEmpresa.size() == 0)
					throw new Exception(String.format(
							"Não foi configurada a empresa %s para usar a e-Frete. Realize o cadastro na tela de TMS->Configurações->Configurações Empresas.",
							new Object[] { codEmp }));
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
			// Compared as doubles, so 12.50 and 12.5 match, while 12.50 against 12.49 throws. The
			// user then has to update the charter's toll to the route total.
			if (afretamentoVO.asDouble("VLRPEDAGIO") != vlrPedagio.doubleValue())
				throw new Exception(String.format(
						"Valor do pedágio informado no Afretamento (%s) não corresponde ao valor da rota no Efrete (%s). Atualize o valor do pedágio e tente novamente.",
						new Object[] { afretamentoVO.asBigDecimalOrZero("VLRPEDAGIO"), vlrPedagio }));
			// The toll item has code IPamcardConstantes.PEDAGIO_FRETE. The first one with a
			// positive NUFIN gives the record that is settled after the purchase.
			Collection<DynamicVO> itensAfretamentoAdiantamento = dwfEntityFacade.findByDynamicFinderAsVO(
					new FinderWrapper("TmsItensAfretamento",
							"this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.CODAFT = ? AND this.CODTIPCOB = ?",
							new Object[] { afretamentoVO.asBigDecimal("CODEMP"),
									afretamentoVO.asBigDecimal("ORDEMCARGA"), afretamentoVO.asBigDecimal("CODAFT"),
									IPamcardConstantes.PEDAGIO_FRETE }));
			BigDecimal nuFinPedagio = null;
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
			if (financeiroVO.asTimestamp("DHBAIXA") != null)
				throw new Exception(String.format(
						"Não será possível realizar o pagamento do pedágio, pois o financeiro %s do pedágio já esta baixado.",
						new Object[] { nuFinPedagio }));
			final DynamicVO ordemCargaVO = (DynamicVO) dwfEntityFacade
					.findEntityByPrimaryKeyAsVO("OrdemCarga", new Object[] { codEmp, ordemCarga });
			final DynamicVO veiculoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo",
					ordemCargaVO.asBigDecimal("CODVEICULO"));
			final DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", codEmp);
			// The embarcador document is the ANTT owner read from the vehicle's CODPARCPROPANTT,
			// whereas gerarCIOT reads the owner from the order.
			final DynamicVO proprietarioAnttVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro",
					veiculoVO.asBigDecimal("CODPARCPROPANTT"));
			// The map carries the generated CODIGO out of the anonymous transaction block, because
			// that block cannot assign a local variable of this method.
			final Map<String, BigDecimal> pagamento = new HashMap<String, BigDecimal>();
			final BigDecimal usuarioLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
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
			// Validity is computed from today through TimeUtils.add and formatted with
			// sdfyyyyMMdd, which keeps the time part of the result.
			xmlBody.append("            <obj:DataValidade>")
					.append(sdfyyyyMMdd.format(new Timestamp(TimeUtils.add(TimeUtils.getToday(), 15, 5))))
					.append("</obj:DataValidade>");
			xmlBody.append("            <obj:TipoVeiculo>Caminhao</obj:TipoVeiculo>");
			xmlBody.append("            <obj:NumeroEixos>").append(veiculoVO.asBigDecimalOrZero("NUMEIXOS"))
					.append("</obj:NumeroEixos>");
			xmlBody.append("            <obj:TipoRodagem>Dupla</obj:TipoRodagem>");
			xmlBody.append("            <obj:Placa>").append(veiculoVO.asString("PLACA")).append("</obj:Placa>");
			xmlBody.append("            <obj:CodigoContrato>").append(idPagamento).append("</obj:CodigoContrato>");
			// Each plaza is sent with its ANTT code, its direction and the same tariff choice used
			// for the total, copied as text from the quote reply.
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
			if ("S".equals(configVO.asString("IMPXMLLOGEFRETE")))
				// The session token is masked in the logged request
				System.out.println("[Integracao e-Frete]AdicionarValePedagioV2 Request: "
						+ (StringUtils.isEmpty(token) ? xmlBody.toString() : xmlBody.toString().replace(token, "****")));
			String url = "P".equals(configVO.asString("AMBIENTEEFRETE")) ? "https://sistema.efrete.com.br"
					: "https://dev.efrete.com.br";
			String strRetorno = SoapHelper.sendSoapRequest(url + "/Services/ValePedagioParceiroService.asmx",
					"http://schemas.ipc.adm.br/efrete/valepedagioparceiro/AdicionarValePedagioV2",
					xmlBody.toString());
			if ("S".equals(configVO.asString("IMPXMLLOGEFRETE")))
				System.out.println("[Integracao e-Frete]AdicionarValePedagioV2 Response: " + strRetorno);
			// The reply is checked under AdicionarValePedagioV2Result for both success and
			// message.
			if (strRetorno != null) {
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
				if ("true".equalsIgnoreCase(sucesso)) {
					final String protocoloValePedagio = XMLUtils.SimpleXPath.getNodeText(rootResponse,
							"//AdicionarValePedagioV2Response//AdicionarValePedagioV2Result//ProtocoloInclusaoValePedagio");
					final String codigoValePedagio = XMLUtils.SimpleXPath.getNodeText(rootResponse,
							"//AdicionarValePedagioV2Response//AdicionarValePedagioV2Result//CodigoValePedagio");
					// The voucher code goes to the charter's NRORECIBOPEDAG, and CODPGTOPED points
					// to the payment record. The protocol is stored as IDCONTRATO and the record
					// is marked 'S'. The persistent entity passed in is written directly.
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

					try {
						// The toll record is settled with baixarAdiantamento, using the same title
						// type, account and operation settings as an advance.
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
								for (int i = 0; i < emails.size(); i++) {
									String email = emails.get(i);
									if (i == 0) {
										DynamicVO emailFilaVO = (DynamicVO) dwfEntityFacade
												.getDefaultValueObjectInstance("MSDFilaMensagem");
										emailFilaVO.setProperty("ASSUNTO", "Falha ao baixar financeiro de afretamento");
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
						throw new Exception(mensagem);
					}
					// Finals for the anonymous block, since token and configVO are reassigned in
					// this method. The receipt call reuses this session's token, so
					// obterReciboValePedagioEfrete neither logs in nor out.
					final String tokenFinal = token;
					final DynamicVO configFinalVO = configVO;
					hnd.execWithTX(new JapeSession.TXBlock() {
						public void doWithTx() throws Exception {
							EfreteHelper.this.obterReciboValePedagioEfrete(ctx, configFinalVO, tokenFinal, empresaVO,
									afretamentoVO);
						}
					});
				} else {
					// A rejection is stored on the payment record, as STATUS 'E' with the message,
					// in its own transaction before the error is thrown.
					final String mensagem = XMLUtils.SimpleXPath.getNodeText(rootResponse,
							"//AdicionarValePedagioV2Response//AdicionarValePedagioV2Result//Excecao//Mensagem");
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
			try {
				// Runs for every outcome, including after getPracas or the value check fails, when
				// token is still null and logout returns at once.
				logout(configVO, token);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Downloads the voucher's receipt PDF and places it in the parent HTTP session, returning its
	 * key as the 'chave' attribute of the body. A null token makes the method log in and then log
	 * out in finally; a token passed in is left open. NRORECIBOPEDAG must be set. The request uses
	 * the SOAP 1.2 envelope namespace, unlike the other calls here.
	 */
	public void obterReciboValePedagioEfrete(ServiceContext ctx, DynamicVO configVO, String token, DynamicVO empresaVO, DynamicVO afretamentoVO) throws Exception {
		boolean fezLogin = false;

		try {
			if (token == null) {
				fezLogin = true;
				token = login(configVO);
			}
			
			// The recibo number written by emitirValePedagioEfrete is the voucher code that
			// e-Frete expects.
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

			String url = "P".equals(configVO.asString("AMBIENTEEFRETE"))?"https://sistema.efrete.com.br":"https://dev.efrete.com.br"; 
			
			String strRetorno = SoapHelper.sendSoapRequest(url + "/Services/ValePedagioParceiroService.asmx",
					"http://schemas.ipc.adm.br/efrete/valepedagioparceiro/ObterReciboPdf", xmlBody.toString());
			
			if ("S".equals(configVO.asString("IMPXMLLOGEFRETE"))) {
				System.out.println("[Integracao e-Frete]ObterReciboPdf Response: " + strRetorno);
			}
			
			// When no reply comes back, the method ends without setting a key or raising an error.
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
				if (!"true".equalsIgnoreCase(sucesso)) {
					String mensagem = XMLUtils.SimpleXPath.getNodeText(rootResponse,
							"//ObterReciboPdfResponse//ObterReciboPdfResult//Excecao//Mensagem");
					throw new Exception("Falha ao baixar recibo do vale pedágio. Retorno efrete: "+mensagem.toString());
				} else {
					String pdfValePedagio = XMLUtils.SimpleXPath.getNodeText(rootResponse,
							"//ObterReciboPdfResponse//ObterReciboPdfResult//Pdf");
					
					// The Pdf node holds the file as Base64 text. The decoded bytes are wrapped in
					// a session file named Recibo.pdf.
					byte[] pdf = Base64Impl.decode(pdfValePedagio);
					SessionFile fileReport = SessionFile.createSessionFile("Recibo.pdf", "text/plain", pdf);

					// the file is stored in the parent session under a generated key returned to the client
					String chaveSessaoArquivo = UIDGenerator.getNextID();
					// The file is attached to the parent of the request's session, found through
					// MGESession.
					HttpSession session = MGESession.getSessaoPai(ctx.getHttpRequest().getSession());
					session.setAttribute(chaveSessaoArquivo, fileReport);
					ctx.getBodyElement().setAttribute("chave", chaveSessaoArquivo);
				}
			}
		} finally {
			// fezLogin limits logout to sessions opened by this method.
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
	 * Cancels the charter's toll voucher in e-Frete and reverses the settlement of the toll
	 * financial record. The charter must be confirmed and have CODPGTOPED. On success the voucher
	 * code and payment link are cleared from the charter, and the payment record gets the cancel
	 * protocol and time. estornar then reverses the first toll record with a positive NUFIN, if
	 * there is one.
	 */
	public void cancelarValePedagioEfrete(ServiceContext ctx, JapeSession.SessionHandle hnd, PersistentLocalEntity persistentAfretamento, String motivo) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbc = null;
		String token = null;
		DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao",BigDecimal.ONE);
		DynamicVO afretamentoVO = (DynamicVO) persistentAfretamento.getValueObject();
		BigDecimal usuarioLogado = ((AuthenticationInfo)ctx.getAutentication()).getUserID();
		
		if(!"CONFIRMADO".equals(afretamentoVO.asString("STATUS"))){
			throw new Exception("O afretamento deve estar confirmado.");
		}
		
		if(afretamentoVO.asBigDecimal("CODPGTOPED") == null) {
			throw new Exception("Não é possível cancelar o recibo pois não possui o nro de recibo de pedágio gerado.");
		}		
		
		// The payment record is loaded before the remote call and updated after it through the
		// same persistent entity.
		PersistentLocalEntity persistentPagamento = dwfEntityFacade.findEntityByPrimaryKey("TmsPagamentoAfretamento",afretamentoVO.asBigDecimal("CODPGTOPED"));
		DynamicVO pagamentoVO = (DynamicVO) persistentPagamento.getValueObject();
		
		try {
			// A JDBC session is opened for the renegotiation count inside estornar, and it is
			// closed in finally after logout.
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			
			BigDecimal codEmp = afretamentoVO.asBigDecimal("CODEMP");
			if ("S".equals(configVO.asString("USACONFEMPEFRETE"))) {
				Collection<DynamicVO> configsEmpresa = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsConfigEmpresas",
						"this.CHAVE = 1 AND this.CODEMP = ?", new Object[] { codEmp }));
				if (configsEmpresa.size() == 0) {
					throw new Exception(String.format("Não foi configurada a empresa %s para usar a e-Frete. Realize o cadastro na tela de TMS->Configurações->Configurações Empresas.", codEmp));
				}
				configVO = configsEmpresa.iterator().next();
			}
			
			// The login happens after the company configuration is resolved, so the token belongs
			// to that company's user.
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
			// The voucher is identified by the code stored at purchase together with the company's
			// CNPJ.
			xmlBody.append("            <obj:CodigoValePedagio>").append(afretamentoVO.asString("NRORECIBOPEDAG")).append("</obj:CodigoValePedagio>");
			xmlBody.append("            <obj:Motivo>").append(motivoXml).append("</obj:Motivo>");
			xmlBody.append("         </obj:CancelarValePedagioParceiroRequest>");
			xmlBody.append("      </val:CancelarValePedagio>");
			xmlBody.append("   </soap:Body>");
			xmlBody.append("</soap:Envelope>");

			if ("S".equals(configVO.asString("IMPXMLLOGEFRETE"))) {
				System.out.println("[Integracao e-Frete]CancelarValePedagio Request: " + xmlBody.toString());
			}

			String url = "P".equals(configVO.asString("AMBIENTEEFRETE"))?"https://sistema.efrete.com.br":"https://dev.efrete.com.br"; 
			
			String strRetorno = SoapHelper.sendSoapRequest(url + "/Services/ValePedagioParceiroService.asmx",
					"http://schemas.ipc.adm.br/efrete/valepedagioparceiro/CancelarValePedagio", xmlBody.toString());
			
			if ("S".equals(configVO.asString("IMPXMLLOGEFRETE"))) {
				System.out.println("[Integracao e-Frete]CancelarValePedagio Response: " + strRetorno);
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
				
				// Charter and payment updates run in one transaction, and both value objects were
				// loaded before the remote call.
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
				
				Collection<DynamicVO> itensAfretamentoAdiantamento = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsItensAfretamento", 
						"this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.CODAFT = ? AND this.CODTIPCOB = ?", new Object[] {
								afretamentoVO.asBigDecimal("CODEMP"),
								afretamentoVO.asBigDecimal("ORDEMCARGA"),
								afretamentoVO.asBigDecimal("CODAFT"),
								IPamcardConstantes.PEDAGIO_FRETE
								}));
				
				BigDecimal nuFinPedagio = null;
				
				for(DynamicVO itemAftVO : itensAfretamentoAdiantamento) {
					if(itemAftVO.asInt("NUFIN") > 0) {
						nuFinPedagio = itemAftVO.asBigDecimal("NUFIN");
						break;
					}
				}
				
				// estornar does nothing to a record without a settlement time, so an unpaid toll
				// record is left untouched.
				if(nuFinPedagio != null) {
					DynamicVO financeiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", nuFinPedagio);
					estornar(hnd, dwfEntityFacade, jdbc, financeiroVO, usuarioLogado, "vale pedágio");
				}
				
				// The message is added only when e-Frete replied. A null reply ends the method
				// with no message and no error.
				XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "mensagem", "Vale pedágio cancelado.");
			}
		}finally {
			try {
				logout(configVO,token);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Closes the JDBC session opened above. It runs after logout even when the
			// cancellation failed.
			JdbcWrapper.closeSession(jdbc);
		}
	}

}
