/*
 * Serves the trip-closing payment operations: it lists and prints cheques for closed trips,
 * reprints or cancels a settled cheque once a limit-release request has been approved, and pays or
 * closes a hired vehicle's balance through the Pamcard, e-Frete, Repom, Pagbem and Target helpers.
 * Each public method reads a params element from the current ServiceContext request and writes its
 * answer into the response body. Each opens a JapeSession, and usually a JdbcWrapper session, and
 * closes them in finally. Several operations take two calls: the first queues a client event and
 * throws ServiceCanceledException, and the second call carries the user's answer. The balance
 * payers renegotiate several pending titles into one title before the helper settles it, then
 * change the statuses inside execWithTX blocks.
 */
package br.com.meldaria.logistica.model.services;

import br.com.meldaria.dwf.services.ServiceUtils;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.core.JapeSession.TXBlock;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.logistica.helper.EfreteHelper;
import br.com.meldaria.logistica.helper.PagBemHelper;
import br.com.meldaria.logistica.helper.PamcardHelper;
import br.com.meldaria.logistica.helper.RepomHelper;
import br.com.meldaria.logistica.helper.TargetHelper;
import br.com.meldaria.mgefin.model.services.ImpressaoChequeSP;
import br.com.meldaria.mgefin.model.services.ImpressaoChequeSPHome;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanceiroVO;
import br.com.meldaria.modelcore.financeiro.helper.EstornoHelper;
import br.com.meldaria.modelcore.financeiro.util.DadosParcelamento;
import br.com.meldaria.modelcore.financeiro.util.DadosRenegociacao;
import br.com.meldaria.modelcore.financeiro.util.FinanceiroUtils;
import br.com.meldaria.modelcore.financeiro.util.ParcelamentoRenegociacaoHelper;
import br.com.meldaria.modelcore.financeiro.util.RenegociacaoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.nfe.AssinadorNFe;
import br.com.meldaria.nfe.SanNFe;
import br.com.meldaria.nfe.SanNFeSession;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.jdom.Document;
import org.jdom.Element;

/**
 * Has no fields, so each call keeps its state only in the request, the database and the session
 * properties it sets. The public methods are independent service entry points. The private methods
 * build renegotiation data (one overload for cheques, one for the balance), build cheque-printing
 * parameters, and fetch new TGFFIN keys from a stored procedure.
 */
public class FechamentoViagemTMSService {

	/**
	 * Checks a batch of closed trips for a grouped cheque payment. It collects the unsettled
	 * expense titles of every trip and answers with their NUFINs, the single ANTT owner, the
	 * distinct drivers and the absolute total to pay. Any failed rule throws and ends the request.
	 */
	public void getFinanceirosChequeFechamento() throws Exception {
		ServiceContext ctx = ServiceContext.getCurrent();
		SessionHandle hnd = null;
		try {
			// The session must exist before any facade lookup. It is closed in finally even when a
			// validation below throws.
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			List<Element> fechamentos = paramsElem.getChildren("fechamento");
			Element responseElem = ctx.getBodyElement();

			Element financeirosElem = new Element("financeiros");
			responseElem.addContent(financeirosElem);

			BigDecimal vlrFechamento = BigDecimal.ZERO;
			BigDecimal codProprietarioAntt = null;
			// LinkedHashSet drops repeated driver codes and keeps first-seen order, so two trips
			// with the same driver give one motorista element, listed in the order of the
			// fechamento elements.
			HashSet<BigDecimal> motoristas = new LinkedHashSet<BigDecimal>();
			for (Element fechamento : fechamentos) {
				BigDecimal codFvm = XMLUtils.getAttributeAsBigDecimal(fechamento, "codFvm");
				DynamicVO fechamentoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsFechamentoViagem",
						new Object[] { codFvm });

				// Only STATUS 'F' is accepted, and the check runs per trip, so a single trip that
				// isn't closed rejects the whole batch.
				if (!"F".equals(fechamentoVO.asString("STATUS"))) {
					throw new Exception(
							"Viagem ainda não esta fehada. Realize o fechamento da viagem para emitir o cheque.");
				}

				// Pagamento agrupado só é permitido para viagens do mesmo proprietário ANTT
				if (codProprietarioAntt == null) {
					// The first trip sets the reference owner. If that trip has a null
					// CODPARCPROPANTT, the reference stays null and the next trip's owner becomes
					// the reference instead of being compared.
					codProprietarioAntt = fechamentoVO.asBigDecimal("CODPARCPROPANTT");
				} else if (!codProprietarioAntt.equals(fechamentoVO.asBigDecimal("CODPARCPROPANTT"))) {
					throw new Exception(
							"Foi localizado viagens de proprietários diferentes, por isto o pagamento agrupado"
									+ " das viagens não pode ser realizado");
				}

				motoristas.add(fechamentoVO.asBigDecimal("CODMOTORISTA"));

				// Titles are matched on the trip's company and load order. They must be linked
				// either to this trip's CODAFT or to CODAFT 0, so titles of other hirings on the
				// same load order are left out.
				Collection<DynamicVO> financeirosViewFechamento = dwfEntityFacade
						.findByDynamicFinderAsVO(new FinderWrapper("ViewVmsFinanceirosFechamento",
								"this.CODEMP = ? AND this.ORDEMCARGA = ?"
										+ " AND (this.CODAFT = ? OR this.CODAFT = 0)",
								new Object[] { fechamentoVO.asBigDecimal("CODEMP"),
										fechamentoVO.asBigDecimal("ORDEMCARGA"), fechamentoVO.asBigDecimal("CODAFT") }));

				// Considera apenas despesas ainda não baixadas
				for (DynamicVO financeiroVO : financeirosViewFechamento) {
					// A title counts only when DHBAIXA is null and RECDESP is exactly -1. Every
					// other row is skipped, and it is neither summed nor listed.
					if (financeiroVO.asTimestamp("DHBAIXA") != null || financeiroVO.asInt("RECDESP") != -1) {
						continue;
					}

					// VLRLIQUIDO keeps its sign. Two titles of -500 and -300 bring vlrFechamento
					// to -800.
					vlrFechamento = vlrFechamento.add(financeiroVO.asBigDecimalOrZero("VLRLIQUIDO"));

					Element financeiroElem = new Element("financeiro");
					XMLUtils.addAttributeElement(financeiroElem, "NUFIN", financeiroVO.asBigDecimal("NUFIN"));
					financeirosElem.addContent(financeiroElem);
				}
			}

			if (codProprietarioAntt != null) {
				DynamicVO parceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro",
						new Object[] { codProprietarioAntt });
				Element proprietarioElem = new Element("proprietario");
				XMLUtils.addContentElement(proprietarioElem, "CODPARC", parceiroVO.asBigDecimal("CODPARC"));
				XMLUtils.addCDATAContentElement(proprietarioElem, "NOMEPARC", parceiroVO.asString("NOMEPARC"));
				responseElem.addContent(proprietarioElem);
			}

			if (motoristas.size() > 0) {
				Element motoristasElem = new Element("motoristas");
				responseElem.addContent(motoristasElem);

				for (BigDecimal codParc : motoristas) {
					DynamicVO parceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro",
							new Object[] { codParc });
					Element motoristaElem = new Element("motorista");
					XMLUtils.addContentElement(motoristaElem, "CODPARC", parceiroVO.asBigDecimal("CODPARC"));
					XMLUtils.addCDATAContentElement(motoristaElem, "NOMEPARC", parceiroVO.asString("NOMEPARC"));
					motoristasElem.addContent(motoristaElem);
				}
			}

			// Checked after all trips are read, so trips whose titles are all settled only cause
			// an error when no trip in the batch contributed a title.
			if (financeirosElem.getChildren().size() == 0) {
				throw new Exception("Não foi localizado nenhum financeiro pendente para fazer o pagamento.");
			}

			// The total must come out negative. -800 passes, while 0 or +50 fails, because a zero
			// or positive sum leaves nothing to pay by cheque.
			if (vlrFechamento.doubleValue() >= 0) {
				throw new Exception("Não foi localizado valores financeiros para fazer o pagamento.");
			}

			// Sent without the sign, so the -800 example goes out as 800.
			XMLUtils.addAttributeElement(responseElem, "vlrFechamento", vlrFechamento.abs());
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Prints cheques for the titles listed as financeiroOrig, using the cheques described as
	 * financeiro. When there is one title and one cheque, that title is edited in place. In every
	 * other case the titles are renegotiated into one new title per cheque. The resulting titles
	 * go to the ImpressaoChequeSP facade together with the parameters built by
	 * buildParametrosImpressao.
	 */
	public void imprimirChequesFechamento() throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();

			ServiceContext ctx = ServiceContext.getCurrent();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			// The JDBC session is needed by the renegotiation validations that receive jdbc. It is
			// closed in finally before the Jape session.
			jdbc.openSession();

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal contaBancaria = XMLUtils.getAttributeAsBigDecimal(params, "contaBancaria");
			boolean baixarAutomatico = XMLUtils.getAttributeAsBoolean(params, "baixarAutomatico");
			Timestamp dataCheque = XMLUtils.getAttributeAsTimestamp(params, "dataCheque");

			BigDecimal usuarioLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

			// The configuration row with key 1 supplies the cheque value limits and every print
			// setting used later.
			DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao",
					BigDecimal.ONE);

			// A missing limit reads as zero. A missing VLRLIMITECHEQUE therefore makes every
			// cheque above zero fail the maximum check, and a missing minimum lets any
			// non-negative cheque pass.
			BigDecimal vlrLimite = configVO.asBigDecimalOrZero("VLRLIMITECHEQUE");
			BigDecimal vlrMinimo = configVO.asBigDecimalOrZero("VLRMINIMOCHEQUE");

			// The bank account's CODBCO, when present, is copied onto the title in the
			// single-cheque branch and onto every parcel in the renegotiation.
			DynamicVO contaBcaVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
					.findEntityByPrimaryKeyAsVO("ContaBancaria", contaBancaria);

			// financeiroOrig carries the NUFIN of each title being paid. financeiro describes each
			// cheque with nossoNum, codParc and, in the multi-cheque branch, vlrDesdob.
			List<Element> financeirosOrigElem = params.getChildren("financeiroOrig");
			List<Element> financeirosElem = params.getChildren("financeiro");

			Collection<PersistentLocalEntity> financeirosOrig = new ArrayList<PersistentLocalEntity>();
			Collection<DynamicVO> financeirosDestVO = new ArrayList<DynamicVO>();

			BigDecimal vlrTotalLiquidoCheques = BigDecimal.ZERO;
			BigDecimal vlrTotalCheques = BigDecimal.ZERO, vlrTotalDesc = BigDecimal.ZERO, vlrTotalJuro = BigDecimal.ZERO, vlrTotalMulta = BigDecimal.ZERO;

			for (Element financeiroOrig : financeirosOrigElem) {
				BigDecimal nuFin = XMLUtils.getAttributeAsBigDecimal(financeiroOrig, "NUFIN");
				PersistentLocalEntity financeiro = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", nuFin);

				DynamicVO financeiroVO = (DynamicVO) financeiro.getValueObject();

				// The net value of a title is VLRDESDOB - VLRDESC + VLRJURO + VLRMULTA. For
				// example, 1000 - 10 + 0 + 0 = 990. This total is the base for splitting discount,
				// interest and penalty across the cheques.
				vlrTotalLiquidoCheques = vlrTotalLiquidoCheques.add(financeiroVO.asBigDecimalOrZero("VLRDESDOB")
						.subtract(financeiroVO.asBigDecimalOrZero("VLRDESC"))
						.add(financeiroVO.asBigDecimalOrZero("VLRJURO")).add(financeiroVO.asBigDecimalOrZero("VLRMULTA")));

				// The gross, discount, interest and penalty totals are kept separately so each one
				// can be split by the same index in the multi-cheque branch.
				vlrTotalCheques = vlrTotalCheques.add(financeiroVO.asBigDecimalOrZero("VLRDESDOB"));
				vlrTotalDesc = vlrTotalDesc.add(financeiroVO.asBigDecimalOrZero("VLRDESC"));
				vlrTotalJuro = vlrTotalJuro.add(financeiroVO.asBigDecimalOrZero("VLRJURO"));
				vlrTotalMulta = vlrTotalMulta.add(financeiroVO.asBigDecimalOrZero("VLRMULTA"));

				financeirosOrig.add(financeiro);
			}

			// Um título para um cheque: altera o próprio título; caso contrário, renegocia em vários cheques
			if (financeirosOrig.size() == 1 && financeirosElem.size() == 1) {

				// This session property is set only in the in-place branch, before the edited
				// title is written at setValueObject.
				JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);

				Element finElem = financeirosElem.iterator().next();
				String nossoNum = XMLUtils.getAttributeAsString(finElem, "nossoNum");
				BigDecimal codParc = XMLUtils.getAttributeAsBigDecimal(finElem, "codParc");

				PersistentLocalEntity financeiro = financeirosOrig.iterator().next();
				DynamicVO financeiroVO = (DynamicVO) financeiro.getValueObject();
				// In this branch the limits are checked against the original title's VLRDESDOB.
				// The request's vlrDesdob is not read here.
				BigDecimal vlrDesdob = financeiroVO.asBigDecimalOrZero("VLRDESDOB");

				// These changes live only in the VO until setValueObject runs. A limit exception
				// below therefore leaves the stored title unchanged.
				financeiroVO.setProperty("CODPARC", codParc);
				financeiroVO.setProperty("NOSSONUM", nossoNum);
				financeiroVO.setProperty("PROVISAO", "N");

				if (contaBcaVO.asBigDecimal("CODBCO") != null) {
					financeiroVO.setProperty("CODBCO", contaBcaVO.asBigDecimal("CODBCO"));
				}

				if (vlrDesdob.doubleValue() > vlrLimite.doubleValue()) {
					throw new Exception(String.format("Cheque %s de valor %s maior do que o permitido %s.", nossoNum,
							BigDecimalUtil.toCurrency(vlrDesdob), BigDecimalUtil.toCurrency(vlrLimite)));
				}

				if (vlrDesdob.doubleValue() < vlrMinimo.doubleValue()) {
					throw new Exception(String.format("Cheque %s de valor %s menor do que o permitido %s.", nossoNum,
							BigDecimalUtil.toCurrency(vlrDesdob), BigDecimalUtil.toCurrency(vlrMinimo)));
				}

				// Writes the edited title back, and that same VO becomes the only title handed to
				// printing.
				financeiro.setValueObject((EntityVO) financeiroVO);
				financeirosDestVO.add(financeiroVO);
			} else {
				// Splits the originals into one renegotiated title per cheque. Each cheque is
				// validated before any renegotiation happens, so a bad cheque stops the request
				// with nothing written.
				RenegociacaoHelper helper = new RenegociacaoHelper();

				ArrayList<DynamicVO> financeirosCheques = new ArrayList<DynamicVO>();

				// Catches a repeated cheque number within this request only. Numbers already used
				// on other titles are not checked here.
				Set<String> numerosCheque = new HashSet<String>();
				BigDecimal vlrAcumDesc = BigDecimal.ZERO, vlrAcumJuro = BigDecimal.ZERO,
						vlrAcumMulta = BigDecimal.ZERO;

				// index counts from 1, so index equals financeirosElem.size() exactly on the last
				// cheque, which absorbs the rounding difference.
				int index = 0;
				for (Element finElem : financeirosElem) {
					index++;

					// A missing vlrDesdob reads as zero. It then passes the maximum check and
					// fails the minimum check whenever the configured minimum is positive.
					BigDecimal vlrDesdob = XMLUtils.getAttributeAsBigDecimalOrZero(finElem, "vlrDesdob");
					String nossoNum = XMLUtils.getAttributeAsString(finElem, "nossoNum");

					if (vlrDesdob.doubleValue() > vlrLimite.doubleValue()) {
						throw new Exception(String.format("Cheque %s de valor %s maior do que o permitido %s.",
								nossoNum, BigDecimalUtil.toCurrency(vlrDesdob), BigDecimalUtil.toCurrency(vlrLimite)));
					}

					if (vlrDesdob.doubleValue() < vlrMinimo.doubleValue()) {
						throw new Exception(String.format("Cheque %s de valor %s menor do que o permitido %s.",
								nossoNum, BigDecimalUtil.toCurrency(vlrDesdob), BigDecimalUtil.toCurrency(vlrMinimo)));
					}

					// The number is added to the set only after all checks pass (numerosCheque.add
					// further down). A duplicate is therefore reported at its second occurrence.
					if (numerosCheque.contains(nossoNum)) {
						throw new Exception(String.format("Foi localizado número do cheque %s lançado para outro "
								+ "apontamento de cheque, por favor revisar o lançamento dos cheques.", nossoNum));
					}

					// A default, unsaved Financeiro VO used only to carry the cheque's values into
					// buildDadosRenegociacao. It is never created as an entity here.
					DynamicVO finVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Financeiro");
					finVO.setProperty("CODPARC", XMLUtils.getAttributeAsBigDecimal(finElem, "codParc"));
					finVO.setProperty("NOSSONUM", nossoNum);

					// Rateia desconto, juro e multa proporcionalmente ao valor de cada cheque
					BigDecimal indice = vlrDesdob.divide(vlrTotalLiquidoCheques, BigDecimalUtil.MATH_CTX);

					// The shares are rounded to 2 decimals. Example: three cheques of 330 against
					// a net total of 990 give an index of 0.3333… each, so a discount total of 10
					// becomes 3.33 per cheque.
					BigDecimal vlrDesc = BigDecimalUtil.getRounded(vlrTotalDesc.multiply(indice), 2);
					BigDecimal vlrJuro = BigDecimalUtil.getRounded(vlrTotalJuro.multiply(indice), 2);
					BigDecimal vlrMulta = BigDecimalUtil.getRounded(vlrTotalMulta.multiply(indice), 2);

					// O último cheque recebe a diferença de arredondamento
					if (financeirosElem.size() == index) {
						// Continuing the example, the third cheque gets 10 - (3.33 + 3.33) = 3.34,
						// so the three shares add up to exactly 10.
						vlrDesc = vlrTotalDesc.subtract(vlrAcumDesc);
						vlrJuro = vlrTotalJuro.subtract(vlrAcumJuro);
						vlrMulta = vlrTotalMulta.subtract(vlrAcumMulta);
					}

					finVO.setProperty("VLRDESC", vlrDesc);
					finVO.setProperty("VLRJURO", vlrJuro);
					finVO.setProperty("VLRMULTA", vlrMulta);

					// Converts the cheque's net value back to a gross value, the inverse of the
					// formula used for vlrTotalLiquidoCheques. In the example the gross values are
					// 333.33, 333.33 and 333.34, which sum to the original 1000.
					finVO.setProperty("VLRDESDOB", vlrDesdob.add(vlrDesc).subtract(vlrJuro).subtract(vlrMulta));

					vlrAcumDesc = vlrAcumDesc.add(vlrDesc);
					vlrAcumJuro = vlrAcumJuro.add(vlrJuro);
					vlrAcumMulta = vlrAcumMulta.add(vlrMulta);

					numerosCheque.add(nossoNum);

					financeirosCheques.add(finVO);
				}

				// The current time is passed as both negotiation date and due date. Each parcel is
				// paired with the cheque at the same position.
				DadosRenegociacao dadosRenegociacao = buildDadosRenegociacao(dwfEntityFacade, jdbc, financeirosOrig,
						financeirosCheques, TimeUtils.getNow(), contaBcaVO);

				helper.setCodigoUsuario(usuarioLogado);
				helper.setDadosRenegociacao(dadosRenegociacao);
				// Renegotiates the original titles with the prepared data. The new titles get the
				// parcels' values.
				helper.renegociar(financeirosOrig, true);

				// If the renegotiation raised limit-release requests, no cheque is printed, and
				// the exception ends the request.
				if (helper.getLiberacoesSolicitadas() != null && helper.getLiberacoesSolicitadas().size() > 0) {
					throw new Exception("Não será possível imprimir os cheques, liberação de limites solicitada.");
				}

				// Reads the renegotiation number from the same DadosRenegociacao object after
				// renegociar. It was set to zero before the call.
				BigDecimal nuReneg = dadosRenegociacao.getNureneg();

				// Loads the renegotiation's titles with RECDESP other than zero, which are the
				// cheque titles to print. This replaces the empty list used by the single-cheque
				// branch.
				financeirosDestVO = dwfEntityFacade
						.findByDynamicFinderAsVO(new FinderWrapper("Financeiro", "this.NURENEG = "
								+ " ? AND this.RECDESP <> 0", new Object[] { nuReneg }));
			}

			// The print parameters are appended to the request body before buildImpressao, because
			// that call receives only the ServiceContext.
			ctx.getRequestBody()
					.addContent(buildParametrosImpressao(configVO, contaBancaria, baixarAutomatico, financeirosDestVO, dataCheque));

			// Looks up the cheque-printing session facade by its registered name and home
			// interface.
			ImpressaoChequeSP impressaoCheque = (ImpressaoChequeSP) ServiceUtils.getStatelessFacade(
					"mge/financeiro/ejb/session/ImpressaoChequeSP", ImpressaoChequeSPHome.class);

			impressaoCheque.buildImpressao(ctx);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	// Monta a renegociação dos títulos originais em uma parcela por cheque
	private DadosRenegociacao buildDadosRenegociacao(EntityFacade dwfEntityFacade, JdbcWrapper jdbc,
			Collection<PersistentLocalEntity> financeiros, ArrayList<DynamicVO> chequesVO, Timestamp dtNeg,
			DynamicVO contaBcaVO) throws Exception {
		// A renegotiation number of zero is the starting value. Callers read the real number back
		// with getNureneg after renegociar.
		DadosRenegociacao dadosRenegociacao = new DadosRenegociacao();
		dadosRenegociacao.setNureneg(BigDecimal.ZERO);
		// The renegotiation and parcelling settings are fixed. Interest and penalty rates are
		// zero, calcularJuros is false and zerarJuroMulta is true, so a parcel's amounts come only
		// from the values set after parcelar.
		dadosRenegociacao.setDescontoMultasJuros(2);
		dadosRenegociacao.setManterNossoNumero(false);
		dadosRenegociacao.setRenegContatoDif(false);
		dadosRenegociacao.setAtualizaMetas(false);
		dadosRenegociacao.setCopiarRateio(true);

		DadosParcelamento dadosParcelamento = new DadosParcelamento();
		dadosParcelamento.setTaxaJuros(0.0d);
		dadosParcelamento.setTaxaMulta(0.0d);
		dadosParcelamento.setTipoCalcDescMulta(1);
		dadosParcelamento.setTipoParcelamento(0);
		dadosParcelamento.setTipoBaseNegociacao(2);
		dadosParcelamento.setTipoBaseVencimento(3);
		dadosParcelamento.setDataBaseVencimento(dtNeg);
		dadosParcelamento.setJurosEmbutido(false);
		dadosParcelamento.setMultaEmbutido(false);
		dadosParcelamento.setJurosNegoc(false);
		dadosParcelamento.setMultaNegoc(false);
		dadosParcelamento.setTipoFrequencia(5);
		dadosParcelamento.setCopiarRateioParcelas(true);
		// Asks for one parcel per cheque. The loop below pairs parcels with chequesVO by position,
		// so parcelar must return at least as many parcels as there are cheques.
		dadosParcelamento.setQtdParcelas(chequesVO.size());
		dadosParcelamento.setZerarJuroMulta(true);
		dadosParcelamento.setCalcularJuros(false);
		dadosParcelamento.setManterNunota(false);

		Collection<DynamicVO> titulosOriginaisVO = new ArrayList<DynamicVO>();

		// Each original title adds its NUFIN to the parcelling and a juro/multa record to the
		// renegotiation's list of originals.
		for (PersistentLocalEntity financeiro : financeiros) {
			DynamicVO finVO = (DynamicVO) financeiro.getValueObject();

			titulosOriginaisVO.add(finVO);

			dadosParcelamento.addTitulo(finVO.asBigDecimal("NUFIN"));

			BigDecimal nufin = finVO.asBigDecimal("NUFIN");
			BigDecimal vlrJuro = finVO.asBigDecimalOrZero("VLRJURO");
			BigDecimal vlrMulta = finVO.asBigDecimalOrZero("VLRMULTA");

			dadosRenegociacao.addTitOriginal(new DadosRenegociacao.Financeiro(nufin, vlrJuro, vlrMulta));
		}

		// These validations run over the full set of originals before parcelling, and any of them
		// can throw and stop the print.
		ParcelamentoRenegociacaoHelper.validaComissao(jdbc, titulosOriginaisVO);

		FinanceiroUtils.validaReceitaDespesasOrig(titulosOriginaisVO);

		ParcelamentoRenegociacaoHelper.validaTitulosOutrosImpostos(jdbc, titulosOriginaisVO);

		// The values parcelar assigns are overwritten below with the values of the matching
		// cheque.
		Collection<DynamicVO> parcelasVO = ParcelamentoRenegociacaoHelper.parcelar(dadosParcelamento,
				titulosOriginaisVO);

		int index = 0;
		for (DynamicVO parcelaVO : parcelasVO) {
			DynamicVO chequeVO = chequesVO.get(index);
			// Loads the cheque's partner so its name can become the parcel's HISTORICO.
			DynamicVO parcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro",
					new Object[] { chequeVO.asBigDecimal("CODPARC") });

			parcelaVO.setProperty("ORIGEM", "F");
			parcelaVO.setProperty("PROVISAO", "N");
			parcelaVO.setProperty("NOSSONUM", chequeVO.asString("NOSSONUM"));
			// Takes the gross value computed for the cheque, which replaces whatever split
			// parcelar produced. The parcels therefore add up to the originals' gross total.
			parcelaVO.setProperty("VLRDESDOB", chequeVO.asBigDecimal("VLRDESDOB"));
			parcelaVO.setProperty("HISTORICO", parcVO.asString("NOMEPARC"));
			// TIPMARCCHEQ 'G' is also the first key of the ordemQuebra sent in the print
			// parameters.
			parcelaVO.setProperty("TIPMARCCHEQ", "G");
			// The negotiation date and due date are both dtNeg, so every cheque title falls due on
			// the day it is created.
			parcelaVO.setProperty("DTNEG", dtNeg);
			parcelaVO.setProperty("DTVENC", dtNeg);
			parcelaVO.setProperty("VLRDESC", chequeVO.asBigDecimalOrZero("VLRDESC"));
			parcelaVO.setProperty("VLRMULTA", chequeVO.asBigDecimalOrZero("VLRMULTA"));
			parcelaVO.setProperty("VLRJURO", chequeVO.asBigDecimalOrZero("VLRJURO"));

			// CODBCO is replaced only when the account has a bank code. Otherwise the parcel keeps
			// the value parcelar gave it.
			if (contaBcaVO.asBigDecimal("CODBCO") != null) {
				parcelaVO.setProperty("CODBCO", contaBcaVO.asBigDecimal("CODBCO"));
			}

			dadosRenegociacao.addTitParcelado(parcelaVO);

			index++;
		}

		return dadosRenegociacao;
	}

	/**
	 * Builds the parametrosImpressao element that ImpressaoChequeSP reads: the value and date
	 * mode, the account, numbering and settlement options taken from the configuration, and one
	 * titulo element per title to print.
	 */
	private Element buildParametrosImpressao(DynamicVO configVO, BigDecimal contaBancaria,
			boolean baixarAutomatico, Collection<DynamicVO> financeirosDestVO, Timestamp dataCheque) throws Exception {
		Element parametrosImpressao = new Element("parametrosImpressao");
		XMLUtils.addAttributeElement(parametrosImpressao, "tipoValor", 1);
		// A fixed cheque date is used only when the configuration allows it and dataCheque was
		// sent. reimprimirCheque passes null, so a reprint always takes the else branch.
		if ("S".equals(configVO.asString("INFORMADATACHEQUE")) && dataCheque != null) {
			XMLUtils.addAttributeElement(parametrosImpressao, "tipoData", "0");
			XMLUtils.addAttributeElement(parametrosImpressao, "valorDataFixa", TimeUtils.formataDDMMYYYY(dataCheque));
		} else {
			// Otherwise the date type comes from TIPODTIMPRESSA, and valorDataFixa is still filled
			// with today's date.
			XMLUtils.addAttributeElement(parametrosImpressao, "tipoData", configVO.asString("TIPODTIMPRESSA"));
			XMLUtils.addAttributeElement(parametrosImpressao, "valorDataFixa",
					TimeUtils.formataDDMMYYYY(TimeUtils.getNow()));
		}
		XMLUtils.addAttributeElement(parametrosImpressao, "numeroConta", contaBancaria);
		// No cheque numbers are generated, because each title already carries its number in
		// NOSSONUM.
		XMLUtils.addAttributeElement(parametrosImpressao, "gerarNumeroCheque", false);
		XMLUtils.addAttributeElement(parametrosImpressao, "numeroProximoCheque", 0);
		// The title type changes only when CODTIPTITCHEQUE is positive. novoTipoTitulo is sent
		// either way.
		XMLUtils.addAttributeElement(parametrosImpressao, "alterarTipoTitulo",
				configVO.asInt("CODTIPTITCHEQUE") > 0);
		XMLUtils.addAttributeElement(parametrosImpressao, "novoTipoTitulo", configVO.asBigDecimal("CODTIPTITCHEQUE"));
		XMLUtils.addAttributeElement(parametrosImpressao, "baixarAutomatico", baixarAutomatico);
		XMLUtils.addAttributeElement(parametrosImpressao, "lancamentoBaixa", configVO.asBigDecimal("CODLANCCHEQUE"));
		XMLUtils.addAttributeElement(parametrosImpressao, "topReceita", 0);
		XMLUtils.addAttributeElement(parametrosImpressao, "topDespesa", configVO.asBigDecimal("CODTIPOPERCHEQUE"));
		XMLUtils.addAttributeElement(parametrosImpressao, "gerarCopia", "S".equals(configVO.asString("GERARCOPIA")));
		XMLUtils.addAttributeElement(parametrosImpressao, "gravarNumeracao",
				"S".equals(configVO.asString("GRAVARNUMERACAO")));
		XMLUtils.addAttributeElement(parametrosImpressao, "usaSps",
				MGECoreParameter.getParameterAsBoolean("mge.print.server.active"));
		// Orders the titles by TIPMARCCHEQ first and then by NOSSONUM.
		XMLUtils.addAttributeElement(parametrosImpressao, "ordemQuebra", "TIPMARCCHEQ,NOSSONUM");

		// Adds one titulo per destination title, in the collection's iteration order.
		for (DynamicVO finVO : financeirosDestVO) {
			XMLUtils.addContentElement(parametrosImpressao, "titulo", finVO.asBigDecimal("NUFIN"));
		}

		return parametrosImpressao;
	}

	/**
	 * Reprints a settled cheque only after a limit release has been approved, over several calls.
	 * The first call finds no NUCHAVELIBREIMPCH and either queues a client event or, with
	 * solicitaLiberacao, creates a release request. Later calls check that request and reprint
	 * once it is approved.
	 */
	public void reimprimirCheque() throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();

			ServiceContext ctx = ServiceContext.getCurrent();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
			BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");
			BigDecimal contaBancaria = XMLUtils.getAttributeAsBigDecimal(paramsElem, "contaBancaria");
			// A missing nuFin reads as zero, and that zero is then used as the primary key to look
			// up.
			BigDecimal nuFin = XMLUtils.getAttributeAsBigDecimalOrZero(paramsElem, "nuFin");
			boolean solicitaLiberacao = XMLUtils.getAttributeAsBoolean(paramsElem, "solicitaLiberacao");
			String observacao = XMLUtils.getContentChildAsString(paramsElem, "observacao");

			BigDecimal usuarioLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

			DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao",
					BigDecimal.ONE);

			PersistentLocalEntity financeiroPersistent = dwfEntityFacade.findEntityByPrimaryKey("Financeiro",
					new Object[] { nuFin });
			DynamicVO financeiroVO = (DynamicVO) financeiroPersistent.getValueObject();

			// Only settled titles can be reprinted. A title without DHBAIXA has to go through
			// cheque emission instead.
			if (financeiroVO.asTimestamp("DHBAIXA") == null) {
				throw new Exception("Financeiro não está baixado. Utilize a opção de emitir cheque.");
			}

			if (financeiroVO.asBigDecimal("NUCHAVELIBREIMPCH") == null) {

				if (solicitaLiberacao) {
					// Cria um título auxiliar zerado que serve de chave para a liberação de limite
					BigDecimal newNuFin = getId(jdbc, "TGFFIN", "NUFIN");
					NativeSql sqlFin = new NativeSql(jdbc);

					// The auxiliary title has VLRDESDOB 0, RECDESP 0 and CODNAT 0, and takes its
					// partner and cost centre from the cheque. NUMNOTA and ORDEMCARGA both take
					// the request's ordemCarga.
					sqlFin.appendSql(" INSERT INTO TGFFIN(NUFIN, CODEMP, CODCENCUS, CODNAT, "
							+ "NUMNOTA, DTNEG, DHMOV, CODPARC, VLRDESDOB, RECDESP, CODUSU, DTALTER, ORDEMCARGA) ");

					sqlFin.appendSql(" VALUES (:NUFIN, :CODEMP, :CODCENCUS, 0, :ORDEMCARGA, :DTNEG, :DTNEG, "
							+ ":CODPARC, 0, 0, :CODUSU, :DTALTER, :ORDEMCARGA) ");

					sqlFin.setNamedParameter("NUFIN", newNuFin);
					sqlFin.setNamedParameter("CODEMP", codEmp);
					// DTNEG takes today's date without a time, while DTALTER takes the current
					// time.
					sqlFin.setNamedParameter("DTNEG", new Timestamp(TimeUtils.getToday()));
					sqlFin.setNamedParameter("DTALTER", TimeUtils.getNow());
					sqlFin.setNamedParameter("CODCENCUS", financeiroVO.asBigDecimal("CODCENCUS"));
					sqlFin.setNamedParameter("ORDEMCARGA", ordemCarga);
					sqlFin.setNamedParameter("CODPARC", financeiroVO.asBigDecimal("CODPARC"));
					sqlFin.setNamedParameter("CODUSU", usuarioLogado);
					sqlFin.executeUpdate();

					NativeSql sqlLib = new NativeSql(jdbc);

					sqlLib.appendSql(
							" INSERT INTO TSILIB (NUCHAVE, TABELA, EVENTO, CODUSUSOLICIT, "
									+ "DHSOLICIT, VLRLIMITE, VLRATUAL, VLRLIBERADO, CODUSULIB, OBSERVACAO, PERCLIMITE,"
									+ " SEQUENCIA, REPROVADO, SUPLEMENTO, ANTECIPACAO, TRANSF, CODCENCUS, CODTIPOPER,"
									+ " SEQCASCATA, NUCLL) ");

					// The request starts with VLRLIMITE 1, VLRATUAL 1 and VLRLIBERADO 0. The later
					// check treats VLRLIBERADO of at least 1 as approved, so a new request is
					// pending. SEQUENCIA, SEQCASCATA and NUCLL are 0 to match the finder in the
					// else branch.
					sqlLib.appendSql(" VALUES (:NUCHAVE, 'TGFFIN', 1005, :CODUSU, :DTALTER, 1, 1, 0, 0, :OBS, 0, 0, "
							+ "'N', 'N', 'N', 'N', :CODCENCUS, NULL, 0, 0) ");

					sqlLib.setNamedParameter("NUCHAVE", newNuFin);
					sqlLib.setNamedParameter("CODUSU", usuarioLogado);
					sqlLib.setNamedParameter("ORDEMCARGA", ordemCarga);
					sqlLib.setNamedParameter("DTALTER", TimeUtils.getNow());
					sqlLib.setNamedParameter("CODCENCUS", financeiroVO.asBigDecimal("CODCENCUS"));
					// The observation carries the cheque number, its value in currency format and
					// the user's reason, for whoever decides the release.
					sqlLib.setNamedParameter("OBS",
							String.format("Fechamento de viagem, cheque %s, valor R$ %s, motivo: %s",
									financeiroVO.asString("NOSSONUM"),
									BigDecimalUtil.toCurrency(financeiroVO.asBigDecimal("VLRDESDOB")), observacao));
					sqlLib.executeUpdate();

					// Storing the auxiliary key on the cheque marks a request as pending. The next
					// call therefore takes the else branch instead of creating another request.
					financeiroVO.setProperty("NUCHAVELIBREIMPCH", newNuFin);
					financeiroPersistent.setValueObject((EntityVO) financeiroVO);

					XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "mensagem",
							"Solicitação de liberação realizada.");
				} else {
					// Nothing is written on this path. The client event is queued, and
					// ServiceCanceledException ends the call.
					ServiceContext.getCurrent().addClientEvent("me.handz.hnztms.solicitar.liberacao.fechamento",
							new Element("cheque"));

					throw new ServiceCanceledException();
				}

			} else {
				// Finds the request through the stored key and a fixed event, using the same
				// SEQUENCIA, SEQCASCATA and NUCLL values written at creation.
				Collection<PersistentLocalEntity> liberacoes = dwfEntityFacade
						.findByDynamicFinder(new FinderWrapper("LiberacaoLimite",
								"this.NUCHAVE = ? AND this.TABELA = 'TGFFIN' AND this.EVENTO = "
										+ "1005 AND this.SEQUENCIA = 0 AND this.SEQCASCATA = 0 AND this.NUCLL = 0",
								new Object[] { financeiroVO.asBigDecimal("NUCHAVELIBREIMPCH") }));

				// If the request row is missing, this is an error, and NUCHAVELIBREIMPCH stays
				// set.
				if (liberacoes.size() == 0) {
					throw new Exception(
							"Não foi localizado a liberação " + financeiroVO.asBigDecimal("NUCHAVELIBREIMPCH"));
				}

				PersistentLocalEntity persistentLiberacao = liberacoes.iterator().next();
				DynamicVO liberacaoVO = (DynamicVO) persistentLiberacao.getValueObject();

				// A rejection throws without clearing the key, so repeated calls keep hitting this
				// same rejection.
				if ("S".equals(liberacaoVO.asString("REPROVADO"))) {
					throw new Exception("Não será possível reimprimir o cheque,"
							+ " liberação da reimpressão foi negada.");
				}

				// Not approved yet: the method answers with a message and returns without
				// printing, and the key stays set.
				if (liberacaoVO.asDouble("VLRLIBERADO") < 1) {
					XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "mensagem",
							"Solicitação de liberação ainda não foi aprovada.");

					return;
				}

				// The approval is used up here. Clearing the key means the next reprint needs a
				// new request.
				financeiroVO.setProperty("NUCHAVELIBREIMPCH", null);
				financeiroPersistent.setValueObject((EntityVO) financeiroVO);

				Collection<DynamicVO> financeirosDestVO = new ArrayList<DynamicVO>();
				financeirosDestVO.add(financeiroVO);

				// baixarAutomatico is false and no date is given, so the reprint doesn't settle
				// the title again and uses the configured date type.
				ctx.getRequestBody().addContent(
						buildParametrosImpressao(configVO, contaBancaria, false, financeirosDestVO, null));

				ImpressaoChequeSP impressaoCheque = (ImpressaoChequeSP) ServiceUtils.getStatelessFacade(
						"mge/financeiro/ejb/session/ImpressaoChequeSP", ImpressaoChequeSPHome.class);

				impressaoCheque.buildImpressao(ctx);
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Cancels a settled cheque with the same request-then-approve flow as reimprimirCheque. Here
	 * the release event comes from the configuration, and the reason is also stored in
	 * MOTIVOCANCHEQ. Once approved, the settlement is reversed, and the title is unlinked from its
	 * renegotiation when it is the last title left there.
	 */
	public void cancelarCheque() throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();

			ServiceContext ctx = ServiceContext.getCurrent();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nuFin = XMLUtils.getAttributeAsBigDecimalOrZero(paramsElem, "nuFin");
			boolean isAfretamento = XMLUtils.getAttributeAsBoolean(paramsElem, "isAfretamento");
			boolean solicitaLiberacao = XMLUtils.getAttributeAsBoolean(paramsElem, "solicitaLiberacao");
			String observacao = XMLUtils.getContentChildAsString(paramsElem, "observacao");
			BigDecimal usuarioLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

			PersistentLocalEntity financeiroPersistent = dwfEntityFacade.findEntityByPrimaryKey("Financeiro",
					new Object[] { nuFin });

			DynamicVO financeiroVO = (DynamicVO) financeiroPersistent.getValueObject();

			DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao",
					BigDecimal.ONE);

			// The release event is configurable and required. Without it no request can be created
			// or found, so the method stops before any other check.
			BigDecimal eventoCancelarCheque = configVO.asBigDecimal("EVENTOLIBCANCH");

			if (eventoCancelarCheque == null) {
				throw new Exception(
						"Por favor configurar o campo " + "'Evento Liberação Cancelar Cheque'");
			}

			if (financeiroVO.asTimestamp("DHBAIXA") == null) {
				throw new Exception("Financeiro não está baixado. Utilize a opção de emitir cheque.");
			}

			// A null NOSSONUM marks a title that is not a cheque, and only cheques can be
			// cancelled.
			if (financeiroVO.asString("NOSSONUM") == null) {
				throw new Exception("Financeiro não é cheque. É possível cancelar apenas cheques.");
			}

			if (financeiroVO.asBigDecimal("NUCHAVELIBCANCH") == null) {
				if (solicitaLiberacao) {
					// Cria um título auxiliar zerado que serve de chave para a liberação de limite
					BigDecimal newNuFin = getId(jdbc, "TGFFIN", "NUFIN");
					NativeSql sqlFin = new NativeSql(jdbc);

					sqlFin.appendSql(" INSERT INTO TGFFIN(NUFIN, CODEMP, CODCENCUS, CODNAT, "
							+ "NUMNOTA, DTNEG, DHMOV, CODPARC, VLRDESDOB, RECDESP, CODUSU, DTALTER, ORDEMCARGA) ");

					sqlFin.appendSql(" VALUES (:NUFIN, :CODEMP, :CODCENCUS, 0, :ORDEMCARGA, :DTNEG, :DTNEG, "
							+ ":CODPARC, 0, 0, :CODUSU, :DTALTER, :ORDEMCARGA) ");

					sqlFin.setNamedParameter("NUFIN", newNuFin);
					// Unlike the reprint flow, CODEMP and ORDEMCARGA for the auxiliary title come
					// from the cheque title itself rather than from request parameters.
					sqlFin.setNamedParameter("CODEMP", financeiroVO.asBigDecimal("CODEMP"));
					sqlFin.setNamedParameter("CODCENCUS", financeiroVO.asBigDecimal("CODCENCUS"));
					sqlFin.setNamedParameter("ORDEMCARGA", financeiroVO.asBigDecimal("ORDEMCARGA"));
					sqlFin.setNamedParameter("CODPARC", financeiroVO.asBigDecimal("CODPARC"));
					sqlFin.setNamedParameter("CODUSU", usuarioLogado);
					sqlFin.setNamedParameter("DTNEG", new Timestamp(TimeUtils.getToday()));
					sqlFin.setNamedParameter("DTALTER", TimeUtils.getNow());
					sqlFin.executeUpdate();

					NativeSql sqlLib = new NativeSql(jdbc);

					sqlLib.appendSql(
							" INSERT INTO TSILIB (NUCHAVE, TABELA, EVENTO, CODUSUSOLICIT, "
									+ "DHSOLICIT, VLRLIMITE, VLRATUAL, VLRLIBERADO, CODUSULIB, OBSERVACAO, PERCLIMITE,"
									+ " SEQUENCIA, REPROVADO, SUPLEMENTO, ANTECIPACAO, TRANSF, CODCENCUS, CODTIPOPER,"
									+ " SEQCASCATA, NUCLL) ");

					sqlLib.appendSql(" VALUES (:NUCHAVE, 'TGFFIN', :EVENTO, :CODUSU, :DTALTER, 1, 1, 0, 0, "
							+ ":OBS, 0, 0, 'N', 'N', 'N', 'N', :CODCENCUS, NULL, 0, 0) ");

					sqlLib.setNamedParameter("NUCHAVE", newNuFin);
					sqlLib.setNamedParameter("EVENTO", eventoCancelarCheque);
					sqlLib.setNamedParameter("DTALTER", TimeUtils.getNow());
					sqlLib.setNamedParameter("CODUSU", usuarioLogado);
					sqlLib.setNamedParameter("ORDEMCARGA", financeiroVO.asBigDecimal("ORDEMCARGA"));
					sqlLib.setNamedParameter("CODCENCUS", financeiroVO.asBigDecimal("CODCENCUS"));
					// The observation's prefix depends on isAfretamento. The cheque number, value
					// and reason follow.
					sqlLib.setNamedParameter("OBS", String.format("%s, cheque %s, valor R$ %s, motivo: %s",
							(isAfretamento ? "Afretamento" : "Fechamento de viagem"),
							financeiroVO.asString("NOSSONUM"), BigDecimalUtil.toCurrency(financeiroVO.asBigDecimal("VLRDESDOB")),
							observacao));
					sqlLib.executeUpdate();

					// The stored key marks the pending request, and the reason is kept on the
					// cheque for later reference.
					financeiroVO.setProperty("NUCHAVELIBCANCH", newNuFin);
					financeiroVO.setProperty("MOTIVOCANCHEQ", observacao);
					financeiroPersistent.setValueObject((EntityVO) financeiroVO);

					XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "mensagem",
							"Solicitação de liberação realizada.");
				} else {
					ServiceContext.getCurrent().addClientEvent("me.handz.hnztms.solicitar.liberacao.cancelamento",
							new Element("cheque"));

					throw new ServiceCanceledException();
				}
			} else {
				// The request is matched by both the stored key and the configured event. If
				// EVENTOLIBCANCH changes between the request and the check, the request is no
				// longer found.
				Collection<PersistentLocalEntity> liberacoes = dwfEntityFacade
						.findByDynamicFinder(new FinderWrapper("LiberacaoLimite",
								"this.NUCHAVE = ? AND this.TABELA = 'TGFFIN' AND this.EVENTO = "
										+ "? AND this.SEQUENCIA = 0 AND this.SEQCASCATA = 0 AND this.NUCLL = 0",
								new Object[] { financeiroVO.asBigDecimal("NUCHAVELIBCANCH"), eventoCancelarCheque }));

				if (liberacoes.size() == 0) {
					throw new Exception(
							"Não foi localizado a liberação " + financeiroVO.asBigDecimal("NUCHAVELIBCANCH"));
				}

				PersistentLocalEntity persistentLiberacao = liberacoes.iterator().next();
				DynamicVO liberacaoVO = (DynamicVO) persistentLiberacao.getValueObject();

				if ("S".equals(liberacaoVO.asString("REPROVADO"))) {
					throw new Exception("Não será possível cancelar o cheque,"
							+ " liberação da cancelamento foi negada.");
				}

				if (liberacaoVO.asDouble("VLRLIBERADO") < 1) {
					XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "mensagem",
							"Solicitação de liberação ainda não foi aprovada.");

					return;
				}

				// Clears the key before the reversal starts, so each approval allows exactly one
				// cancellation attempt.
				financeiroVO.setProperty("NUCHAVELIBCANCH", null);
				financeiroPersistent.setValueObject((EntityVO) financeiroVO);

				EstornoHelper helper = new EstornoHelper(dwfEntityFacade);

				// NUBCO is the bank movement of the cheque's settlement, and every reversal step
				// below works from it.
				BigDecimal nuBco = financeiroVO.asBigDecimal("NUBCO");

				// The order matters: prepare the reversal, remove the monthly taxes, reverse the
				// titles of the movement, optionally recompose, unlink the renegotiation, and
				// finally adjust using the copies captured before these steps.
				helper.preparaEstorno(nuBco, usuarioLogado);

				FinanceiroUtils.removeImpostosMensais(nuBco);

				// The copies returned here are kept so that ajustarEstorno at the end receives the
				// state as it was when the reversal ran.
				Collection copyEstornos = FinanceiroUtils
						.estornoFinanceirosPorNubco(financeiroVO.asBigDecimal("NURENEG"), nuBco);

				// Recomposition runs only when preparaEstorno flagged it.
				if (helper.isRecomposicao()) {
					helper.efetuaRecomposicao(usuarioLogado);
				}

				// A null NURENEG becomes zero, and the unlink block is skipped.
				BigDecimal nuReneg = BigDecimalUtil.getValue(financeiroVO.asBigDecimal("NURENEG"),
						BigDecimalUtil.ZERO_VALUE);

				// Se restou apenas um título da renegociação, desfaz o vínculo com ela
				if (nuReneg.intValue() != 0) {
					// Counts the titles that carry the renegotiation number or its negative.
					StringBuffer buf = new StringBuffer("SELECT COUNT(1) AS CONT FROM TGFFIN FIN ");

					buf.append(" WHERE FIN.NURENEG IN (?, ?)");

					PreparedStatement ps = jdbc.getPreparedStatement(buf.toString());
					ps.setBigDecimal(1, nuReneg);
					ps.setBigDecimal(2, nuReneg.negate());

					ResultSet rs = ps.executeQuery();

					if (rs.next()) {
						// Exactly one title left means the renegotiation has a single member, so
						// that title's NURENEG is set to null. Example: renegotiation 55 with one
						// title at 55 and none at -55 gives a count of 1 and unlinks it. Two or
						// more titles are left unchanged.
						if (rs.getInt(1) == 1) {

							FinderWrapper finderFin = new FinderWrapper("Financeiro", null, "this.NURENEG IN (?, ?)",
									new Object[] { nuReneg, nuReneg.negate() });

							Iterator iteFin = dwfEntityFacade.findByDynamicFinder(finderFin).iterator();

							while (iteFin.hasNext()) {
								PersistentLocalEntity entity = (PersistentLocalEntity) iteFin.next();
								FinanceiroVO vo = (FinanceiroVO) ((DynamicVO) entity.getValueObject())
										.wrapInterface(FinanceiroVO.class);

								vo.setNURENEG(null);
								entity.setValueObject(vo);
							}
						}
					}
				}

				// The final adjustment runs after the unlink and uses the copies captured before
				// the reversal.
				FinanceiroUtils.ajustarEstorno(nuBco, dwfEntityFacade, copyEstornos);
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Pays a closed trip's hiring balance through PamcardHelper. It validates the trip and hiring,
	 * asks the client to confirm the total, and collapses several pending titles into one
	 * renegotiated title. It then calls the helper and finally updates the statuses in a separate
	 * transaction block.
	 */
	public void pagarSaldoCIOTPamcard() throws Exception {
		ServiceContext ctx = ServiceContext.getCurrent();
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			// Restarts the SanNFe instance and opens its session before any certificate work.
			// SanNFeSession.end in finally closes that session on every path.
			SanNFe.getInstance().setReStart();
			SanNFe.getInstance();
			SanNFeSession.init();

			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal codFechamento = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codFechamento");
			String podePagar = XMLUtils.getAttributeAsString(paramsElem, "podePagar");

			BigDecimal usuarioLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao",
					BigDecimal.ONE);

			// This session property is set before any title is read or renegotiated, so it applies
			// to every financial write in this call.
			JapeSession.putProperty("ignorar.validacao.financeiro.pef", Boolean.TRUE);

			PersistentLocalEntity persistentFechamento = dwfEntityFacade.findEntityByPrimaryKey("TmsFechamentoViagem",
					new Object[] { codFechamento });

			DynamicVO fechamentoVO = (DynamicVO) persistentFechamento.getValueObject();

			BigDecimal vlrFechamento = BigDecimal.ZERO;

			// STATUS 'P' is rejected as already paid, and any status other than 'F' is rejected as
			// not closed.
			if ("P".equals(fechamentoVO.asString("STATUS"))) {
				throw new Exception("Fechamento já esta com o saldo no Pamcard pago.");
			} else if (!"F".equals(fechamentoVO.asString("STATUS"))) {
				throw new Exception("Para realizar o pagamento do saldo no Pamcard a" + " viagem precisa estar fechada.");
			}

			// CODAFT is required because it is the third part of the TmsAfretamento key looked up
			// next.
			if (fechamentoVO.asBigDecimal("CODAFT") == null) {
				throw new Exception("Para realizar o pagamento do saldo no Pamcard "
						+ "é necessário informar o afretamento.");
			}

			PersistentLocalEntity persistentAfretamento = dwfEntityFacade.findEntityByPrimaryKey("TmsAfretamento",
					new Object[] { fechamentoVO.asBigDecimal("CODEMP"), fechamentoVO.asBigDecimal("ORDEMCARGA"),
							fechamentoVO.asBigDecimal("CODAFT") });

			DynamicVO afretamentoVO = (DynamicVO) persistentAfretamento.getValueObject();

			// The hiring must have STATUSPGTO 'CF'. 'CR' gets its own message, and every other
			// value is refused.
			if ("CR".equals(afretamentoVO.asString("STATUSPGTO"))) {
				throw new Exception("Afretamento já esta finalizado, não é possível pagar o saldo novamente.");
			}

			if (!"CF".equals(afretamentoVO.asString("STATUSPGTO"))) {
				throw new Exception("Somente registros do Pamcard podem ser pagos por este fechamento.");
			}

			// Here the unsettled filter is part of the query, and every RECDESP value is included.
			// getFinanceirosChequeFechamento instead filters in its loop.
			Collection<DynamicVO> financeiros = dwfEntityFacade
					.findByDynamicFinderAsVO(new FinderWrapper("ViewVmsFinanceirosFechamento",
							"this.CODEMP = ?" + " AND this.ORDEMCARGA = ?"
									+ " AND (this.CODAFT = ? OR this.CODAFT = 0)" + " AND this.DHBAIXA IS NULL",
							new Object[] { fechamentoVO.asBigDecimal("CODEMP"), fechamentoVO.asBigDecimal("ORDEMCARGA"),
									fechamentoVO.asBigDecimal("CODAFT") }));

			// Every pending title must carry CODTIPCOB, which the renegotiation block later groups
			// by. VLRLIQUIDO is summed with its sign.
			for (DynamicVO finVO : financeiros) {
				BigDecimal tipoCobranca = finVO.asBigDecimal("CODTIPCOB");

				if (tipoCobranca == null) {
					throw new Exception("Não será possível realizar o pagamento pelo pamcard"
							+ " pois existem financeiros sem vínculo de ocorrência de afretamento");
				}

				vlrFechamento = vlrFechamento.add(finVO.asBigDecimalOrZero("VLRLIQUIDO"));
			}

			// First call: the client is asked to confirm the absolute total, and the call ends.
			// The confirmed second call sends podePagar 'S'. The CODTIPCOB check above runs on
			// both calls.
			if (!"S".equals(podePagar)) {
				Element pergunta = new Element("pergunta");
				pergunta.addContent(String
						.format("Será realizado o pagamento do saldo no Pamcard no valor de %s.\n\nDeseja continuar?",
								BigDecimalUtil.toCurrency(vlrFechamento.abs())));
				ServiceContext.getCurrent().addClientEvent("me.handz.hnztms.fechamento.viagem.pergunta", pergunta);

				throw new ServiceCanceledException();
			}

			DynamicVO financeiroSaldoVO = null;
			// The zero-title check runs only after confirmation, so with nothing pending the user
			// is first asked to confirm a zero amount and then gets this error.
			if (financeiros.size() == 0) {
				throw new Exception("Não será possível realizar o pagamento pelo Pamcard pois "
						+ "não foi encontrato financeiro pendente para realizar o pagamento.");
			} else if (financeiros.size() > 1) {
				// Vários financeiros pendentes: ajusta os itens do afretamento e renegocia em um único saldo
				final BigDecimal vlrFechamentoFinal = vlrFechamento;
				final Collection<DynamicVO> finalArrayFin = new ArrayList<DynamicVO>();

				// Runs the item rewrite and the renegotiation in one transaction block, with its
				// own Jape and JDBC sessions opened and closed inside.
				hnd.execWithTX(new TXBlock() {

					@Override
					public void doWithTx() throws Exception {
						SessionHandle hnd = null;
						JdbcWrapper jdbc = null;
						try {
							hnd = JapeSession.open();

							EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
							jdbc = dwfEntityFacade.getJdbcWrapper();
							jdbc.openSession();

							// The balance items are rewritten on a confirmed hiring: skip the TMS item validation.
							JapeSession.putProperty("nao.validar.tms", Boolean.TRUE);

							NativeSql sqlItens = new NativeSql(jdbc);

							// Sums the pending net values per charge type for the same trip filter
							// used above.
							sqlItens.appendSql(" SELECT CODTIPCOB, SUM(VLRLIQUIDO) ");
							sqlItens.appendSql(" FROM VMSFINFVM ");
							sqlItens.appendSql(" WHERE CODEMP = ?");
							sqlItens.appendSql("   AND ORDEMCARGA = ?");
							sqlItens.appendSql("   AND (CODAFT = ? OR CODAFT = 0)");
							sqlItens.appendSql("   AND DHBAIXA IS NULL ");
							sqlItens.appendSql(" GROUP BY CODTIPCOB ");

							sqlItens.addParameter(afretamentoVO.asBigDecimal("CODEMP"));
							sqlItens.addParameter(afretamentoVO.asBigDecimal("ORDEMCARGA"));
							sqlItens.addParameter(afretamentoVO.asBigDecimal("CODAFT"));

							ResultSet rs = sqlItens.executeQuery();
							while (rs.next()) {
								BigDecimal tipoCobranca = rs.getBigDecimal(1);
								BigDecimal valor = rs.getBigDecimal(2);

								// The existing CODTIPCOB 3 item gets the grand total of all
								// groups, not just its own group. Every other group gets a new
								// item. Example: groups 3 → -700 and 5 → -300 set item 3 to -1000
								// and create a type 5 item of -300.
								if (tipoCobranca.intValue() == 3) {
									Collection<PersistentLocalEntity> persistents = dwfEntityFacade
											.findByDynamicFinder(new FinderWrapper("TmsItensAfretamento",
													"this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.CODAFT "
															+ "= ? AND this.CODTIPCOB = 3",
													new Object[] { afretamentoVO.asBigDecimal("CODEMP"),
															afretamentoVO.asBigDecimal("ORDEMCARGA"),
															afretamentoVO.asBigDecimal("CODAFT") }));

									PersistentLocalEntity persistentSaldo = persistents.iterator().next();
									DynamicVO itemVO = (DynamicVO) persistentSaldo.getValueObject();

									itemVO.setProperty("VALOR", vlrFechamentoFinal);
									persistentSaldo.setValueObject((EntityVO) itemVO);
								} else {
									// A new item takes TIPOPER from the charge type, and TIPVALOR
									// is copied into the item's TIPOVALOR.
									DynamicVO tipoCobrancaVO = (DynamicVO) dwfEntityFacade
											.findEntityByPrimaryKeyAsVO("TmsTipoCobrancaAfretamento", tipoCobranca);

									DynamicVO itemVO = (DynamicVO) dwfEntityFacade
											.getDefaultValueObjectInstance("TmsItensAfretamento");

									itemVO.setProperty("CODEMP", afretamentoVO.asBigDecimal("CODEMP"));
									itemVO.setProperty("ORDEMCARGA", afretamentoVO.asBigDecimal("ORDEMCARGA"));
									itemVO.setProperty("CODAFT", afretamentoVO.asBigDecimal("CODAFT"));
									itemVO.setProperty("CODTIPCOB", tipoCobranca);
									itemVO.setProperty("VALOR", valor);
									itemVO.setProperty("TIPOPER", tipoCobrancaVO.asString("TIPOPER"));
									itemVO.setProperty("TIPOVALOR", tipoCobrancaVO.asString("TIPVALOR"));

									dwfEntityFacade.createEntity("TmsItensAfretamento", (EntityVO) itemVO);
								}
							}

							RenegociacaoHelper helper = new RenegociacaoHelper();

							Collection<PersistentLocalEntity> financeirosFechamento = new ArrayList<PersistentLocalEntity>();

							// Reloads each pending title as a persistent entity by NUFIN, because
							// renegociar and buildDadosRenegociacao work on entities rather than
							// on view rows.
							for (DynamicVO finVO : financeiros) {
								financeirosFechamento.addAll(dwfEntityFacade.findByDynamicFinder(
										new FinderWrapper("Financeiro", "this.NUFIN  = ?", new Object[] { finVO.asBigDecimal("NUFIN") })));
							}

							// Uses the single-parcel overload, whose parcel value is the absolute
							// total, for example 1000 for a -1000 total.
							DadosRenegociacao dadosRenegociacao = buildDadosRenegociacao(dwfEntityFacade, jdbc,
									financeirosFechamento, TimeUtils.getNow(), vlrFechamentoFinal);

							helper.setCodigoUsuario(usuarioLogado);
							helper.setDadosRenegociacao(dadosRenegociacao);
							helper.renegociar(financeirosFechamento, true);

							if (helper.getLiberacoesSolicitadas() != null && helper.getLiberacoesSolicitadas().size() > 0) {
								throw new Exception("Não foi possível concluir a renegociação, foi"
										+ " solicitado liberação de limites solicitada.");
							}

							BigDecimal nuReneg = dadosRenegociacao.getNureneg();

							// The renegotiation number is saved on the closing.
							// efetivarSaldoPamcard later uses it to find the balance title.
							fechamentoVO.setProperty("NURENEG", nuReneg);
							persistentFechamento.setValueObject((EntityVO) fechamentoVO);

							Collection<PersistentLocalEntity> financeirosReneg = dwfEntityFacade
									.findByDynamicFinder(new FinderWrapper("Financeiro", "this.RECDESP <> 0 AND this.NURENEG = ?",
											new Object[] { nuReneg }));

							// Exactly one title with RECDESP other than zero must carry the new
							// number, and that title becomes the balance.
							if (financeirosReneg.size() != 1) {
								throw new Exception("Não foi localizado o financeiro de renegociação corretamente.");
							}

							PersistentLocalEntity persistent = financeirosReneg.iterator().next();
							finalArrayFin.add((DynamicVO) persistent.getValueObject());
						} finally {
							JdbcWrapper.closeSession(jdbc);
							JapeSession.close(hnd);
						}
					}
				});

				// The renegotiated title filled in inside the block becomes the balance passed to
				// the helper.
				financeiroSaldoVO = finalArrayFin.iterator().next();
			} else {
				// With a single pending title there is no renegotiation. The title is loaded from
				// Financeiro by NUFIN, and the closing's NURENEG is left untouched.
				DynamicVO finViewVO = financeiros.iterator().next();
				financeiroSaldoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro",
						new Object[] { finViewVO.asBigDecimal("NUFIN") });
			}

			// The helper runs outside any TXBlock here. If it throws, the status block below never
			// runs, and the closing keeps STATUS 'F'.
			String msgRetorno = PamcardHelper.pagarSaldoCIOTPamcard(hnd, dwfEntityFacade, afretamentoVO,
					configVO, financeiroSaldoVO);

			hnd.execWithTX(new TXBlock() {

				@Override
				public void doWithTx() throws Exception {
					SessionHandle hnd = null;
					JdbcWrapper jdbc = null;
					try {
						hnd = JapeSession.open();

						EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
						jdbc = dwfEntityFacade.getJdbcWrapper();
						jdbc.openSession();

						// With USAACESSOPGTOPAMCARD 'S', the hiring stays 'CF' and the closing
						// stays 'F', which is the state efetivarSaldoPamcard requires. Otherwise
						// the hiring becomes 'CR' and the closing 'P' right away.
						if (!"S".equals(configVO.asString("USAACESSOPGTOPAMCARD"))) {
							afretamentoVO.setProperty("STATUSPGTO", "CR");
							persistentAfretamento.setValueObject((EntityVO) afretamentoVO);
						}

						// The closing is reloaded inside the block's own session instead of
						// reusing the VO read earlier.
						PersistentLocalEntity persistentFechamento = dwfEntityFacade.findEntityByPrimaryKey(
								"TmsFechamentoViagem", new Object[] { codFechamento });

						DynamicVO fechamentoVO = (DynamicVO) persistentFechamento.getValueObject();
						if ("S".equals(configVO.asString("USAACESSOPGTOPAMCARD"))) {
							fechamentoVO.setProperty("STATUS", "F");
						} else {
							fechamentoVO.setProperty("STATUS", "P");
						}

						persistentFechamento.setValueObject((EntityVO) fechamentoVO);
					} finally {
						JdbcWrapper.closeSession(jdbc);
						JapeSession.close(hnd);
					}
				}
			});

			XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "mensagem", msgRetorno);
		} finally {
			SanNFeSession.end();
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Completes a balance payment through PamcardHelper.efetivarSaldoPamcard. It is reached when
	 * pagarSaldoCIOTPamcard left the closing at 'F' and the hiring at 'CF'. It picks the balance
	 * title and calls the helper with the certificate company, then sets the hiring to 'CR' and
	 * the closing to 'P'.
	 */
	public void efetivarSaldoPamcard() throws Exception {
		ServiceContext ctx = ServiceContext.getCurrent();
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			SanNFe.getInstance().setReStart();
			SanNFe.getInstance();
			SanNFeSession.init();

			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal codFechamento = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codFechamento");

			PersistentLocalEntity persistentFechamento = dwfEntityFacade.findEntityByPrimaryKey("TmsFechamentoViagem",
					new Object[] { codFechamento });

			DynamicVO fechamentoVO = (DynamicVO) persistentFechamento.getValueObject();

			// 'E' is rejected as already completed, and anything other than 'F' is rejected as not
			// closed.
			if ("E".equals(fechamentoVO.asString("STATUS"))) {
				throw new Exception("Fechamento já esta com o pagamento efetivado.");
			} else if (!"F".equals(fechamentoVO.asString("STATUS"))) {
				throw new Exception("Para efetivar o pagamento do saldo no Pamcard a" + " viagem precisa estar fechada.");
			}

			if (fechamentoVO.asBigDecimal("CODAFT") == null) {
				throw new Exception("Para realizar o pagamento do saldo no Pamcard "
						+ "é necessário informar o afretamento.");
			}

			PersistentLocalEntity persistentAfretamento = dwfEntityFacade.findEntityByPrimaryKey("TmsAfretamento",
					new Object[] { fechamentoVO.asBigDecimal("CODEMP"), fechamentoVO.asBigDecimal("ORDEMCARGA"),
							fechamentoVO.asBigDecimal("CODAFT") });

			DynamicVO afretamentoVO = (DynamicVO) persistentAfretamento.getValueObject();

			if ("CR".equals(afretamentoVO.asString("STATUSPGTO"))) {
				throw new Exception("Afretamento já esta finalizado, não é possível pagar o saldo novamente.");
			}

			if (!"CF".equals(afretamentoVO.asString("STATUSPGTO"))) {
				throw new Exception("Somente registros do Pamcard podem ser pagos por este fechamento.");
			}

			DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao",
					BigDecimal.ONE);

			// The certificate company defaults to the configuration's CODEMP. CODEMPCERTIF
			// replaces it only when that property exists on the VO and is not null, so a
			// configuration without the column still works.
			BigDecimal codEmpCertificado = configVO.asBigDecimal("CODEMP");
			if (configVO.containsProperty("CODEMPCERTIF") && configVO.asBigDecimal("CODEMPCERTIF") != null) {
				codEmpCertificado = configVO.asBigDecimal("CODEMPCERTIF");
			}

			DynamicVO empresaCertificadoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa",
					codEmpCertificado);

			// A NURENEG on the closing means pagarSaldoCIOTPamcard renegotiated several titles,
			// and exactly one renegotiated title must then exist. Without it, the first pending
			// title from the view is used.
			BigDecimal nuReneg = fechamentoVO.asBigDecimal("NURENEG");
			DynamicVO finSaldoVO = null;
			if (nuReneg != null) {
				Collection<PersistentLocalEntity> financeirosReneg = dwfEntityFacade
						.findByDynamicFinder(new FinderWrapper("Financeiro", "this.RECDESP <> 0 AND this.NURENEG = ?",
								new Object[] { nuReneg }));

				if (financeirosReneg.size() != 1) {
					throw new Exception("Não foi localizado o financeiro de renegociação corretamente.");
				}

				PersistentLocalEntity persistent = financeirosReneg.iterator().next();
				finSaldoVO = (DynamicVO) persistent.getValueObject();

			} else {
				Collection<DynamicVO> financeiros = dwfEntityFacade
						.findByDynamicFinderAsVO(new FinderWrapper("ViewVmsFinanceirosFechamento",
								"this.CODEMP = ?" + " AND this.ORDEMCARGA = ?"
										+ " AND (this.CODAFT = ? OR this.CODAFT = 0)" + " AND this.DHBAIXA IS NULL",
								new Object[] { fechamentoVO.asBigDecimal("CODEMP"), fechamentoVO.asBigDecimal("ORDEMCARGA"),
										fechamentoVO.asBigDecimal("CODAFT") }));

				if (financeiros.size() == 0) {
					throw new Exception("Não será possível realizar o pagamento pelo Pamcard pois "
							+ "não foi encontrato financeiro pendente de saldo para realizar o pagamento.");
				}
				// Takes the first row in the finder's order and ignores any other pending rows.
				finSaldoVO = financeiros.iterator().next();
			}

			// The helper's message is returned only if the status block below also succeeds.
			String msgRetorno = PamcardHelper.efetivarSaldoPamcard(hnd, dwfEntityFacade, afretamentoVO,
					configVO, empresaCertificadoVO, finSaldoVO);

			hnd.execWithTX(new TXBlock() {

				@Override
				public void doWithTx() throws Exception {
					SessionHandle hnd = null;
					JdbcWrapper jdbc = null;
					try {
						hnd = JapeSession.open();

						EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
						jdbc = dwfEntityFacade.getJdbcWrapper();
						jdbc.openSession();

						// The statuses change only after the helper returns, inside a separate
						// transaction block.
						afretamentoVO.setProperty("STATUSPGTO", "CR");
						persistentAfretamento.setValueObject((EntityVO) afretamentoVO);

						PersistentLocalEntity persistentFechamento = dwfEntityFacade.findEntityByPrimaryKey(
								"TmsFechamentoViagem", new Object[] { codFechamento });

						DynamicVO fechamentoVO = (DynamicVO) persistentFechamento.getValueObject();
						fechamentoVO.setProperty("STATUS", "P");

						persistentFechamento.setValueObject((EntityVO) fechamentoVO);
					} finally {
						JdbcWrapper.closeSession(jdbc);
						JapeSession.close(hnd);
					}
				}
			});

			XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "mensagem", msgRetorno);
		} finally {
			SanNFeSession.end();
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Closes the freight contract at Pamcard over SOAP. It collects the hiring's charge items into
	 * numbered key/value fields and signs the HTTPS call with the certificate company. When the
	 * answer's code is "0", it marks the hiring 'CEN' and the closing 'CE'. Any other answer only
	 * produces a message.
	 */
	public void encerrarContratoFretePamcard() throws Exception {
		ServiceContext ctx = ServiceContext.getCurrent();
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			SanNFe.getInstance().setReStart();
			SanNFe.getInstance();
			SanNFeSession.init();

			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal codFechamento = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codFechamento");

			PersistentLocalEntity persistentFechamento = dwfEntityFacade.findEntityByPrimaryKey("TmsFechamentoViagem",
					new Object[] { codFechamento });

			DynamicVO fechamentoVO = (DynamicVO) persistentFechamento.getValueObject();

			// The contract can be closed from STATUS 'P' or 'F'. 'CE' is rejected as already
			// closed, and every other status is refused.
			if ("CE".equals(fechamentoVO.asString("STATUS"))) {
				throw new Exception("Fechamento já esta com o contrato encerrado.");
			} else if (!"P".equals(fechamentoVO.asString("STATUS")) && !"F".equals(fechamentoVO.asString("STATUS"))) {
				throw new Exception("Para encerrar o contrato de frete na Pamcard a"
						+ " viagem precisa estar Fechada ou Fechada e Paga.");
			}

			if (fechamentoVO.asBigDecimal("CODAFT") == null) {
				throw new Exception("Para realizar o encerramento do CIOT na Pamcard, "
						+ "é necessário informar o afretamento.");
			}

			PersistentLocalEntity persistentAfretamento = dwfEntityFacade.findEntityByPrimaryKey("TmsAfretamento",
					new Object[] { fechamentoVO.asBigDecimal("CODEMP"), fechamentoVO.asBigDecimal("ORDEMCARGA"),
							fechamentoVO.asBigDecimal("CODAFT") });

			DynamicVO afretamentoVO = (DynamicVO) persistentAfretamento.getValueObject();
			DynamicVO ordemCargaVO = (DynamicVO) dwfEntityFacade
					.findEntityByPrimaryKeyAsVO("OrdemCarga",
							new Object[] { fechamentoVO.asBigDecimal("CODEMP"),
									fechamentoVO.asBigDecimal("ORDEMCARGA") });

			// A hiring already at 'CEN' cannot be closed again, whatever the closing's status.
			if ("CEN".equals(afretamentoVO.asString("STATUSPGTO"))) {
				throw new Exception("Afretamento já esta encerrado, não é possível encerrar novamente.");
			}

			DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao",
					BigDecimal.ONE);

			BigDecimal codEmpCertificado = configVO.asBigDecimal("CODEMP");
			if (configVO.containsProperty("CODEMPCERTIF") && configVO.asBigDecimal("CODEMPCERTIF") != null) {
				codEmpCertificado = configVO.asBigDecimal("CODEMPCERTIF");
			}

			DynamicVO empresaCertificadoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa",
					codEmpCertificado);

			// LinkedHashMap keeps insertion order, so the fields appear in the SOAP body in the
			// order they are put here.
			Map<String, String> fields = new LinkedHashMap<String, String>();

			fields.put("viagem.id.cliente", afretamentoVO.asBigDecimal("CODPGTO").toString());
			fields.put("viagem.contratante.documento.numero", empresaCertificadoVO.asString("CGC"));

			// The CIOT number is sent only when the hiring has a non-empty NUCIOT.
			if (StringUtils.isNotEmpty(afretamentoVO.asString("NUCIOT"))) {
				fields.put("viagem.antt.ciot.numero", afretamentoVO.asString("NUCIOT"));
			}

			int qtdItemFrete = 0;
			// Selects the items with CODTIPCOB above 3 and not 8 whose value is not zero, ordered
			// by SEQUENCIA so their numbering is stable.
			FinderWrapper finder = new FinderWrapper("TmsItensAfretamento", "this.CODEMP = ? AND"
					+ " this.ORDEMCARGA = ? AND this.CODAFT = ? AND this.CODTIPCOB > 3 AND this.CODTIPCOB <> 8"
					+ " AND nullValue(this.VALOR, 0) <> 0",
					new Object[] { afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA"),
							afretamentoVO.asBigDecimal("CODAFT") });
			finder.setOrderBy("this.SEQUENCIA");
			Collection<DynamicVO> itensAfretamento = dwfEntityFacade.findByDynamicFinderAsVO(finder);
			for (DynamicVO itemAftVO : itensAfretamento) {

				// O vale abastecimento não é enviado como item do frete
				if (afretamentoVO.asDouble("VLRVALEABASTE") > 0 && configVO.asInt("CODTIPCOBVALEABAST") == itemAftVO.asInt("CODTIPCOB")) {
					continue;
				}
				// The counter grows only for items that are sent, so the keys stay contiguous.
				// Example: types 4, 5 and 6, where 5 is the skipped fuel-voucher type, become
				// item1 = type 4 and item2 = type 6, with qtde 2.
				qtdItemFrete++;

				DynamicVO tipoCobrancaVO = (DynamicVO) dwfEntityFacade
						.findEntityByPrimaryKeyAsVO("TmsTipoCobrancaAfretamento", itemAftVO.asBigDecimal("CODTIPCOB"));

				// A charge type without CODITEMPAMCARD, read as 0, stops the call and names the
				// type code and description.
				if (tipoCobrancaVO.asInt("CODITEMPAMCARD") == 0) {
					throw new Exception(String.format("Não foi localizado o código do item no Pamcard "
							+ "informado no tipo de cobrança para o afretamento %s-%s",
							tipoCobrancaVO.asBigDecimal("CODTIPCOB"), tipoCobrancaVO.asString("DESCRICAO")));
				}

				fields.put("viagem.frete.item" + qtdItemFrete + ".tipo",
						tipoCobrancaVO.asBigDecimal("CODITEMPAMCARD").toString());
				fields.put("viagem.frete.item" + qtdItemFrete + ".valor",
						BigDecimalUtil.getRounded(itemAftVO.asBigDecimalOrZero("VALOR"), 2).toString());
			}

			// The quantity equals the number of items actually added. The gross freight and the
			// load weight follow, each rounded to 2 decimals.
			fields.put("viagem.frete.item.qtde", String.valueOf(qtdItemFrete));
			fields.put("viagem.frete.valor.bruto",
					BigDecimalUtil.getRounded(afretamentoVO.asBigDecimalOrZero("VLRFRTACERT"), 2).toString());
			fields.put("viagem.carga.peso",
					BigDecimalUtil.getRounded(ordemCargaVO.asBigDecimalOrZero("PESOTOTAL"), 2).toString());

			// Builds the envelope text by hand. Each map entry becomes one fields element with a
			// key and a value under the CloseFreightContract context.
			StringBuilder xmlBody = new StringBuilder();
			xmlBody.append(
					"<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:web=\"http://webservice.pamcard.jee.pamcary.com.br\">");
			xmlBody.append("   <soapenv:Header/>");
			xmlBody.append("    <soapenv:Body>");
			xmlBody.append("        <web:execute>");
			xmlBody.append("            <arg0>");
			xmlBody.append("                <context>CloseFreightContract</context>");

			for (Entry<String, String> field : fields.entrySet()) {
				xmlBody.append("            <fields>");
				xmlBody.append("                <key>").append(field.getKey()).append("</key>");
				xmlBody.append("                <value>").append(field.getValue()).append("</value>");
				xmlBody.append("            </fields>");
			}
			xmlBody.append("            </arg0>");
			xmlBody.append("        </web:execute>");
			xmlBody.append("    </soapenv:Body>");
			xmlBody.append("</soapenv:Envelope>");

			// The request is printed to standard output only when IMPRIMIRXMLLOG is 'S'. The
			// response is logged the same way below.
			if ("S".equals(configVO.asString("IMPRIMIRXMLLOG"))) {
				System.out.println("Envio PayParcel: " + xmlBody.toString());
			}

			// Carrega o certificado da empresa para a chamada HTTPS
			AssinadorNFe.getInstance(empresaCertificadoVO.asString("CGC"));

			// This property is set on the SanNFe session after the certificate is loaded and
			// before the HTTP call.
			SanNFeSession.getCurrentSession().putProperty("https.no.mutual.auth", "false");

			HttpClient hc = new HttpClient();
			// AMBIENTE 'P' selects the production endpoint, and any other value selects the
			// pre-production one.
			PostMethod post = new PostMethod((("P".equals(configVO.asString("AMBIENTE")))
					? "https://www.roadcard.com.br/sistemapamcard/services/WSTransacional"
					: "https://preproducao.roadcard.com.br/sistemapamcard/services/WSTransacional"));

			post.addRequestHeader("Cache-Control", "no-cache");
			post.addRequestHeader("Pragma", "no-cache");
			post.addRequestHeader("SOAPAction", "");

			// The body is sent as text/xml in UTF-8, with an empty SOAPAction header.
			post.setRequestEntity(new StringRequestEntity(xmlBody.toString(), "text/xml", "utf-8"));

			Document docResponse = null;
			int result = 0;
			try {
				// Transport failures are printed and rethrown with the original message under a
				// fixed prefix.
				result = hc.executeMethod(post);
			} catch (Exception ex) {
				ex.printStackTrace();
				throw new Exception("Erro na chamada ao Pamcard: " + ex.getMessage());
			}

			// The body is read before the status check, so an error response is still logged when
			// logging is on.
			String responseSoap = post.getResponseBodyAsString();

			if ("S".equals(configVO.asString("IMPRIMIRXMLLOG"))) {
				System.out.println("Retorno PayParcel: " + responseSoap);
			}

			// Any status other than 200 stops the call, and no state is changed.
			if (result != 200) {
				throw new Exception(String
						.format("Não foi possível conectar ao serviço do Pamcard. Código retornardo %d", result));
			}

			try {
				// A body that cannot be parsed as XML becomes a RuntimeException wrapping the
				// parse error.
				docResponse = XMLUtils.buildDocumentFromString(responseSoap);
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException("Erro no retorno do serviço. Não voi retornado um xml válido.", e);
			}

			Element rootResponse = docResponse.getRootElement();
			// Collects every fields element under executeResponse/return. A key that appears more
			// than once keeps its last value in the HashMap.
			Collection<Element> fieldsElem = XMLUtils.SimpleXPath.selectNodes(rootResponse, "//executeResponse//return//fields");

			Map<String, String> fieldsKey = new HashMap<String, String>();
			for (Element fieldElem : fieldsElem) {
				fieldsKey.put(XMLUtils.getContentChildAsString(fieldElem, "key"),
						XMLUtils.getContentChildAsString(fieldElem, "value"));
			}

			String descricao = fieldsKey.get("mensagem.descricao");
			String codigo = fieldsKey.get("mensagem.codigo");

			StringBuffer msgRetorno = new StringBuffer();

			// Code "0" is success: statuses change in a separate block, and the returned message
			// stays empty. Any other code leaves the statuses unchanged and returns the service's
			// description, without throwing.
			if ("0".equals(codigo)) {
				hnd.execWithTX(new TXBlock() {

					@Override
					public void doWithTx() throws Exception {
						SessionHandle hnd = null;
						JdbcWrapper jdbc = null;
						try {
							hnd = JapeSession.open();

							EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
							jdbc = dwfEntityFacade.getJdbcWrapper();
							jdbc.openSession();

							afretamentoVO.setProperty("STATUSPGTO", "CEN");
							persistentAfretamento.setValueObject((EntityVO) afretamentoVO);

							PersistentLocalEntity persistentFechamento = dwfEntityFacade.findEntityByPrimaryKey(
									"TmsFechamentoViagem", new Object[] { codFechamento });

							DynamicVO fechamentoVO = (DynamicVO) persistentFechamento.getValueObject();
							fechamentoVO.setProperty("STATUS", "CE");

							persistentFechamento.setValueObject((EntityVO) fechamentoVO);
						} finally {
							JdbcWrapper.closeSession(jdbc);
							JapeSession.close(hnd);
						}
					}
				});
			} else {
				msgRetorno.append("Não foi possível incluir o contrato do frete.");
				msgRetorno.append("\n\nMensagem retornada pelo Pamcard: ");
				msgRetorno.append(descricao);
			}

			XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "mensagem", msgRetorno.toString());
		} finally {
			SanNFeSession.end();
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Pays the hiring balance through EfreteHelper. The checks, confirmation round trip and
	 * renegotiation follow pagarSaldoCIOTPamcard, but the hiring is validated by its payment row's
	 * TIPO 'CE' and not by STATUSPGTO. This method changes no status after the helper returns.
	 */
	public void pagarSaldoCIOTEfrete() throws Exception {
		ServiceContext ctx = ServiceContext.getCurrent();
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			SanNFe.getInstance().setReStart();
			SanNFe.getInstance();
			SanNFeSession.init();

			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal codFechamento = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codFechamento");
			String podePagar = XMLUtils.getAttributeAsString(paramsElem, "podePagar");

			BigDecimal usuarioLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao",
					BigDecimal.ONE);

			JapeSession.putProperty("ignorar.validacao.financeiro.pef", Boolean.TRUE);

			PersistentLocalEntity persistentFechamento = dwfEntityFacade.findEntityByPrimaryKey("TmsFechamentoViagem",
					new Object[] { codFechamento });

			DynamicVO fechamentoVO = (DynamicVO) persistentFechamento.getValueObject();

			BigDecimal vlrFechamento = BigDecimal.ZERO;

			if ("P".equals(fechamentoVO.asString("STATUS"))) {
				throw new Exception("Fechamento já esta com o saldo pago.");
			} else if (!"F".equals(fechamentoVO.asString("STATUS"))) {
				throw new Exception("Para realizar o pagamento do saldo no e-Frete a" + " viagem precisa estar fechada.");
			}

			if (fechamentoVO.asBigDecimal("CODAFT") == null) {
				throw new Exception("Para realizar o pagamento do saldo no e-Frete "
						+ "é necessário informar o afretamento.");
			}

			PersistentLocalEntity persistentAfretamento = dwfEntityFacade.findEntityByPrimaryKey("TmsAfretamento",
					new Object[] { fechamentoVO.asBigDecimal("CODEMP"), fechamentoVO.asBigDecimal("ORDEMCARGA"),
							fechamentoVO.asBigDecimal("CODAFT") });

			DynamicVO afretamentoVO = (DynamicVO) persistentAfretamento.getValueObject();

			// CODPGTO is the key of the payment row checked next, so without it the payment type
			// cannot be read.
			if (afretamentoVO.asBigDecimal("CODPGTO") == null) {
				throw new Exception("Não foi possível localizar o número cliente do CIOT para o encerramento.");
			}

			DynamicVO pagamentoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsPagamentoAfretamento",
					new Object[] { afretamentoVO.asBigDecimal("CODPGTO") });

			// Only payment rows of TIPO 'CE' go through this method.
			if (!"CE".equals(pagamentoVO.asString("TIPO"))) {
				throw new Exception("Somente registros do e-Frete podem ser pagos por este fechamento.");
			}

			Collection<DynamicVO> financeiros = dwfEntityFacade
					.findByDynamicFinderAsVO(new FinderWrapper("ViewVmsFinanceirosFechamento",
							"this.CODEMP = ?" + " AND this.ORDEMCARGA = ?"
									+ " AND (this.CODAFT = ? OR this.CODAFT = 0)" + " AND this.DHBAIXA IS NULL",
							new Object[] { fechamentoVO.asBigDecimal("CODEMP"), fechamentoVO.asBigDecimal("ORDEMCARGA"),
									fechamentoVO.asBigDecimal("CODAFT") }));

			for (DynamicVO finVO : financeiros) {
				BigDecimal tipoCobranca = finVO.asBigDecimal("CODTIPCOB");

				if (tipoCobranca == null) {
					throw new Exception("Não será possível realizar o pagamento pelo e-Frete"
							+ " pois existem financeiros sem vínculo de ocorrência de afretamento");
				}

				vlrFechamento = vlrFechamento.add(finVO.asBigDecimalOrZero("VLRLIQUIDO"));
			}

			// Same confirmation round trip as the Pamcard flow. The absolute pending total is
			// shown before anything is written.
			if (!"S".equals(podePagar)) {
				Element pergunta = new Element("pergunta");
				pergunta.addContent(String
						.format("Será realizado o pagamento do saldo no e-Frete no valor de %s.\n\nDeseja continuar?",
								BigDecimalUtil.toCurrency(vlrFechamento.abs())));
				ServiceContext.getCurrent().addClientEvent("me.handz.hnztms.fechamento.viagem.pergunta", pergunta);

				throw new ServiceCanceledException();
			}

			DynamicVO financeiroSaldoVO = null;
			if (financeiros.size() == 0) {
				throw new Exception("Não será possível realizar o pagamento pelo e-Frete pois "
						+ "não foi encontrato financeiro pendente para realizar o pagamento.");
			} else if (financeiros.size() > 1) {
				final BigDecimal vlrFechamentoFinal = vlrFechamento;
				final Collection<DynamicVO> finalArrayFin = new ArrayList<DynamicVO>();

				// Same transaction block as the Pamcard flow. It rewrites the charge items,
				// renegotiates the pending titles into one title and stores the NURENEG on the
				// closing.
				hnd.execWithTX(new TXBlock() {

					@Override
					public void doWithTx() throws Exception {
						SessionHandle hnd = null;
						JdbcWrapper jdbc = null;
						try {
							hnd = JapeSession.open();

							EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
							jdbc = dwfEntityFacade.getJdbcWrapper();
							jdbc.openSession();

							// The balance items are rewritten on a confirmed hiring: skip the TMS item validation.
							JapeSession.putProperty("nao.validar.tms", Boolean.TRUE);

							NativeSql sqlItens = new NativeSql(jdbc);

							sqlItens.appendSql(" SELECT CODTIPCOB, SUM(VLRLIQUIDO) ");
							sqlItens.appendSql(" FROM VMSFINFVM ");
							sqlItens.appendSql(" WHERE CODEMP = ?");
							sqlItens.appendSql("   AND ORDEMCARGA = ?");
							sqlItens.appendSql("   AND (CODAFT = ? OR CODAFT = 0)");
							sqlItens.appendSql("   AND DHBAIXA IS NULL ");
							sqlItens.appendSql(" GROUP BY CODTIPCOB ");

							sqlItens.addParameter(afretamentoVO.asBigDecimal("CODEMP"));
							sqlItens.addParameter(afretamentoVO.asBigDecimal("ORDEMCARGA"));
							sqlItens.addParameter(afretamentoVO.asBigDecimal("CODAFT"));

							ResultSet rs = sqlItens.executeQuery();
							while (rs.next()) {
								BigDecimal tipoCobranca = rs.getBigDecimal(1);
								BigDecimal valor = rs.getBigDecimal(2);

								// The CODTIPCOB 3 item gets the grand total, and every other group
								// is created as a new item with its own sum.
								if (tipoCobranca.intValue() == 3) {
									Collection<PersistentLocalEntity> persistents = dwfEntityFacade
											.findByDynamicFinder(new FinderWrapper("TmsItensAfretamento",
													"this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.CODAFT "
															+ "= ? AND this.CODTIPCOB = 3",
													new Object[] { afretamentoVO.asBigDecimal("CODEMP"),
															afretamentoVO.asBigDecimal("ORDEMCARGA"),
															afretamentoVO.asBigDecimal("CODAFT") }));

									PersistentLocalEntity persistentSaldo = persistents.iterator().next();
									DynamicVO itemVO = (DynamicVO) persistentSaldo.getValueObject();

									itemVO.setProperty("VALOR", vlrFechamentoFinal);
									persistentSaldo.setValueObject((EntityVO) itemVO);
								} else {
									DynamicVO tipoCobrancaVO = (DynamicVO) dwfEntityFacade
											.findEntityByPrimaryKeyAsVO("TmsTipoCobrancaAfretamento", tipoCobranca);

									DynamicVO itemVO = (DynamicVO) dwfEntityFacade
											.getDefaultValueObjectInstance("TmsItensAfretamento");

									itemVO.setProperty("CODEMP", afretamentoVO.asBigDecimal("CODEMP"));
									itemVO.setProperty("ORDEMCARGA", afretamentoVO.asBigDecimal("ORDEMCARGA"));
									itemVO.setProperty("CODAFT", afretamentoVO.asBigDecimal("CODAFT"));
									itemVO.setProperty("CODTIPCOB", tipoCobranca);
									itemVO.setProperty("VALOR", valor);
									itemVO.setProperty("TIPOPER", tipoCobrancaVO.asString("TIPOPER"));
									itemVO.setProperty("TIPOVALOR", tipoCobrancaVO.asString("TIPVALOR"));

									dwfEntityFacade.createEntity("TmsItensAfretamento", (EntityVO) itemVO);
								}
							}

							RenegociacaoHelper helper = new RenegociacaoHelper();

							Collection<PersistentLocalEntity> financeirosFechamento = new ArrayList<PersistentLocalEntity>();

							for (DynamicVO finVO : financeiros) {
								financeirosFechamento.addAll(dwfEntityFacade.findByDynamicFinder(
										new FinderWrapper("Financeiro", "this.NUFIN  = ?", new Object[] { finVO.asBigDecimal("NUFIN") })));
							}

							DadosRenegociacao dadosRenegociacao = buildDadosRenegociacao(dwfEntityFacade, jdbc,
									financeirosFechamento, TimeUtils.getNow(), vlrFechamentoFinal);

							helper.setCodigoUsuario(usuarioLogado);
							helper.setDadosRenegociacao(dadosRenegociacao);
							helper.renegociar(financeirosFechamento, true);

							if (helper.getLiberacoesSolicitadas() != null && helper.getLiberacoesSolicitadas().size() > 0) {
								throw new Exception("Não foi possível concluir a renegociação, foi"
										+ " solicitado liberação de limites solicitada.");
							}

							BigDecimal nuReneg = dadosRenegociacao.getNureneg();

							fechamentoVO.setProperty("NURENEG", nuReneg);
							persistentFechamento.setValueObject((EntityVO) fechamentoVO);

							Collection<PersistentLocalEntity> financeirosReneg = dwfEntityFacade
									.findByDynamicFinder(new FinderWrapper("Financeiro", "this.RECDESP <> 0 AND this.NURENEG = ?",
											new Object[] { nuReneg }));

							// Exactly one renegotiated title with RECDESP other than zero must
							// exist, and it becomes the balance handed to EfreteHelper.
							if (financeirosReneg.size() != 1) {
								throw new Exception("Não foi localizado o financeiro de renegociação corretamente.");
							}

							PersistentLocalEntity persistent = financeirosReneg.iterator().next();
							finalArrayFin.add((DynamicVO) persistent.getValueObject());
						} finally {
							JdbcWrapper.closeSession(jdbc);
							JapeSession.close(hnd);
						}
					}
				});

				financeiroSaldoVO = finalArrayFin.iterator().next();

			} else {
				DynamicVO finViewVO = financeiros.iterator().next();
				financeiroSaldoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro",
						new Object[] { finViewVO.asBigDecimal("NUFIN") });
			}

			// The helper receives the context and the outer session. A fixed message is written
			// only if it returns without an exception.
			EfreteHelper helper = new EfreteHelper();
			helper.pagarSaldoCIOT(ctx, hnd, afretamentoVO, financeiroSaldoVO);

			XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "mensagem", "Saldo CIOT pago e financeiro baixado.");
		} finally {
			SanNFeSession.end();
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Pays the hiring balance through RepomHelper. It follows the Pamcard flow without the SanNFe
	 * session and accepts only payment rows of TIPO 'CR'. After the helper it always sets the
	 * hiring to 'CR' and the closing to 'P'.
	 */
	public void pagarSaldoCIOTRepom() throws Exception {
		ServiceContext ctx = ServiceContext.getCurrent();
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal codFechamento = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codFechamento");
			String podePagar = XMLUtils.getAttributeAsString(paramsElem, "podePagar");

			BigDecimal usuarioLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao",
					BigDecimal.ONE);

			JapeSession.putProperty("ignorar.validacao.financeiro.pef", Boolean.TRUE);

			PersistentLocalEntity persistentFechamento = dwfEntityFacade.findEntityByPrimaryKey("TmsFechamentoViagem",
					new Object[] { codFechamento });

			DynamicVO fechamentoVO = (DynamicVO) persistentFechamento.getValueObject();

			BigDecimal vlrFechamento = BigDecimal.ZERO;

			if ("P".equals(fechamentoVO.asString("STATUS"))) {
				throw new Exception("Fechamento já está com o saldo pago.");
			} else if (!"F".equals(fechamentoVO.asString("STATUS"))) {
				throw new Exception("Para realizar o pagamento do saldo no Repom a" + " viagem precisa estar fechada.");
			}

			if (fechamentoVO.asBigDecimal("CODAFT") == null) {
				throw new Exception("Para realizar o pagamento do saldo no Repom "
						+ "é necessário informar o afretamento.");
			}

			PersistentLocalEntity persistentAfretamento = dwfEntityFacade.findEntityByPrimaryKey("TmsAfretamento",
					new Object[] { fechamentoVO.asBigDecimal("CODEMP"), fechamentoVO.asBigDecimal("ORDEMCARGA"),
							fechamentoVO.asBigDecimal("CODAFT") });

			DynamicVO afretamentoVO = (DynamicVO) persistentAfretamento.getValueObject();

			// 'CR' on the hiring means the balance was already finished, and it is refused before
			// the payment row is read.
			if ("CR".equals(afretamentoVO.asString("STATUSPGTO"))) {
				throw new Exception("Afretamento já esta finalizado, não é possível pagar o saldo novamente.");
			}

			DynamicVO pagamentoPamcardVO = (DynamicVO) dwfEntityFacade
					.findEntityByPrimaryKeyAsVO("TmsPagamentoAfretamento", afretamentoVO.asBigDecimal("CODPGTO"));

			// The payment row must have TIPO 'CR'.
			if (!"CR".equals(pagamentoPamcardVO.asString("TIPO"))) {
				throw new Exception("Apenas contratos da Repom podem ser quitados por esta opção.");
			}

			Collection<DynamicVO> financeiros = dwfEntityFacade
					.findByDynamicFinderAsVO(new FinderWrapper("ViewVmsFinanceirosFechamento",
							"this.CODEMP = ?" + " AND this.ORDEMCARGA = ?"
									+ " AND (this.CODAFT = ? OR this.CODAFT = 0)" + " AND this.DHBAIXA IS NULL",
							new Object[] { fechamentoVO.asBigDecimal("CODEMP"), fechamentoVO.asBigDecimal("ORDEMCARGA"),
									fechamentoVO.asBigDecimal("CODAFT") }));

			for (DynamicVO finVO : financeiros) {
				BigDecimal tipoCobranca = finVO.asBigDecimal("CODTIPCOB");

				if (tipoCobranca == null) {
					throw new Exception("Não será possível realizar o pagamento pelo pamcard"
							+ " pois existem financeiros sem vínculo de ocorrência de afretamento");
				}

				vlrFechamento = vlrFechamento.add(finVO.asBigDecimalOrZero("VLRLIQUIDO"));
			}

			// Confirmation round trip as in the other balance flows. The value is shown without
			// its sign.
			if (!"S".equals(podePagar)) {
				Element pergunta = new Element("pergunta");
				pergunta.addContent(String
						.format("Será realizado o pagamento do saldo no Repom no valor de %s.\n\nDeseja continuar?",
								BigDecimalUtil.toCurrency(vlrFechamento.abs())));
				ServiceContext.getCurrent().addClientEvent("me.handz.hnztms.fechamento.viagem.pergunta", pergunta);

				throw new ServiceCanceledException();
			}

			DynamicVO financeiroSaldoVO = null;
			if (financeiros.size() == 0) {
				throw new Exception("Não será possível realizar o pagamento pelo Repom pois "
						+ "não foi encontrato financeiro pendente para realizar o pagamento.");
			} else if (financeiros.size() > 1) {
				final BigDecimal vlrFechamentoFinal = vlrFechamento;
				final Collection<DynamicVO> finalArrayFin = new ArrayList<DynamicVO>();

				// Rewrites the items and renegotiates into one balance title in its own
				// transaction block, as in the Pamcard flow.
				hnd.execWithTX(new TXBlock() {

					@Override
					public void doWithTx() throws Exception {
						SessionHandle hnd = null;
						JdbcWrapper jdbc = null;
						try {
							hnd = JapeSession.open();

							EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
							jdbc = dwfEntityFacade.getJdbcWrapper();
							jdbc.openSession();

							// The balance items are rewritten on a confirmed hiring: skip the TMS item validation.
							JapeSession.putProperty("nao.validar.tms", Boolean.TRUE);

							NativeSql sqlItens = new NativeSql(jdbc);

							sqlItens.appendSql(" SELECT CODTIPCOB, SUM(VLRLIQUIDO) ");
							sqlItens.appendSql(" FROM VMSFINFVM ");
							sqlItens.appendSql(" WHERE CODEMP = ?");
							sqlItens.appendSql("   AND ORDEMCARGA = ?");
							sqlItens.appendSql("   AND (CODAFT = ? OR CODAFT = 0)");
							sqlItens.appendSql("   AND DHBAIXA IS NULL ");
							sqlItens.appendSql(" GROUP BY CODTIPCOB ");

							sqlItens.addParameter(afretamentoVO.asBigDecimal("CODEMP"));
							sqlItens.addParameter(afretamentoVO.asBigDecimal("ORDEMCARGA"));
							sqlItens.addParameter(afretamentoVO.asBigDecimal("CODAFT"));

							ResultSet rs = sqlItens.executeQuery();
							while (rs.next()) {
								BigDecimal tipoCobranca = rs.getBigDecimal(1);
								BigDecimal valor = rs.getBigDecimal(2);

								// The CODTIPCOB 3 item gets the overall total, and each other
								// charge type gets a newly created item.
								if (tipoCobranca.intValue() == 3) {
									Collection<PersistentLocalEntity> persistents = dwfEntityFacade
											.findByDynamicFinder(new FinderWrapper("TmsItensAfretamento",
													"this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.CODAFT "
															+ "= ? AND this.CODTIPCOB = 3",
													new Object[] { afretamentoVO.asBigDecimal("CODEMP"),
															afretamentoVO.asBigDecimal("ORDEMCARGA"),
															afretamentoVO.asBigDecimal("CODAFT") }));

									PersistentLocalEntity persistentSaldo = persistents.iterator().next();
									DynamicVO itemVO = (DynamicVO) persistentSaldo.getValueObject();

									itemVO.setProperty("VALOR", vlrFechamentoFinal);
									persistentSaldo.setValueObject((EntityVO) itemVO);
								} else {
									DynamicVO tipoCobrancaVO = (DynamicVO) dwfEntityFacade
											.findEntityByPrimaryKeyAsVO("TmsTipoCobrancaAfretamento", tipoCobranca);

									DynamicVO itemVO = (DynamicVO) dwfEntityFacade
											.getDefaultValueObjectInstance("TmsItensAfretamento");

									itemVO.setProperty("CODEMP", afretamentoVO.asBigDecimal("CODEMP"));
									itemVO.setProperty("ORDEMCARGA", afretamentoVO.asBigDecimal("ORDEMCARGA"));
									itemVO.setProperty("CODAFT", afretamentoVO.asBigDecimal("CODAFT"));
									itemVO.setProperty("CODTIPCOB", tipoCobranca);
									itemVO.setProperty("VALOR", valor);
									itemVO.setProperty("TIPOPER", tipoCobrancaVO.asString("TIPOPER"));
									itemVO.setProperty("TIPOVALOR", tipoCobrancaVO.asString("TIPVALOR"));

									dwfEntityFacade.createEntity("TmsItensAfretamento", (EntityVO) itemVO);
								}
							}

							RenegociacaoHelper helper = new RenegociacaoHelper();

							Collection<PersistentLocalEntity> financeirosFechamento = new ArrayList<PersistentLocalEntity>();

							for (DynamicVO finVO : financeiros) {
								financeirosFechamento.addAll(dwfEntityFacade.findByDynamicFinder(
										new FinderWrapper("Financeiro", "this.NUFIN  = ?", new Object[] { finVO.asBigDecimal("NUFIN") })));
							}

							DadosRenegociacao dadosRenegociacao = buildDadosRenegociacao(dwfEntityFacade, jdbc,
									financeirosFechamento, TimeUtils.getNow(), vlrFechamentoFinal);

							helper.setCodigoUsuario(usuarioLogado);
							helper.setDadosRenegociacao(dadosRenegociacao);
							helper.renegociar(financeirosFechamento, true);

							if (helper.getLiberacoesSolicitadas() != null && helper.getLiberacoesSolicitadas().size() > 0) {
								throw new Exception("Não foi possível concluir a renegociação, foi"
										+ " solicitado liberação de limites solicitada.");
							}

							BigDecimal nuReneg = dadosRenegociacao.getNureneg();

							fechamentoVO.setProperty("NURENEG", nuReneg);
							persistentFechamento.setValueObject((EntityVO) fechamentoVO);

							Collection<PersistentLocalEntity> financeirosReneg = dwfEntityFacade
									.findByDynamicFinder(new FinderWrapper("Financeiro", "this.RECDESP <> 0 AND this.NURENEG = ?",
											new Object[] { nuReneg }));

							if (financeirosReneg.size() != 1) {
								throw new Exception("Não foi localizado o financeiro de renegociação corretamente.");
							}

							PersistentLocalEntity persistent = financeirosReneg.iterator().next();
							finalArrayFin.add((DynamicVO) persistent.getValueObject());
						} finally {
							JdbcWrapper.closeSession(jdbc);
							JapeSession.close(hnd);
						}
					}
				});

				financeiroSaldoVO = finalArrayFin.iterator().next();
			} else {
				DynamicVO finViewVO = financeiros.iterator().next();
				financeiroSaldoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro",
						new Object[] { finViewVO.asBigDecimal("NUFIN") });
			}

			// The helper's call happens before the status block, so a helper failure leaves the
			// closing at 'F'.
			String msgRetorno = RepomHelper.pagarSaldoCIOT(hnd, dwfEntityFacade, afretamentoVO,
					configVO, financeiroSaldoVO);

			hnd.execWithTX(new TXBlock() {

				@Override
				public void doWithTx() throws Exception {
					SessionHandle hnd = null;
					JdbcWrapper jdbc = null;
					try {
						hnd = JapeSession.open();

						EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
						jdbc = dwfEntityFacade.getJdbcWrapper();
						jdbc.openSession();

						// Unlike the Pamcard flow, no configuration flag applies here, and success
						// always sets 'CR' and 'P'.
						afretamentoVO.setProperty("STATUSPGTO", "CR");
						persistentAfretamento.setValueObject((EntityVO) afretamentoVO);

						PersistentLocalEntity persistentFechamento = dwfEntityFacade.findEntityByPrimaryKey(
								"TmsFechamentoViagem", new Object[] { codFechamento });

						DynamicVO fechamentoVO = (DynamicVO) persistentFechamento.getValueObject();
						fechamentoVO.setProperty("STATUS", "P");

						persistentFechamento.setValueObject((EntityVO) fechamentoVO);
					} finally {
						JdbcWrapper.closeSession(jdbc);
						JapeSession.close(hnd);
					}
				}
			});

			XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "mensagem", msgRetorno);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Pays the hiring balance at Pagbem. After the shared checks, confirmation and renegotiation,
	 * it sends the arrival weight and the remaining freight value to
	 * PagBemHelper.realizarQuitacao, stores the returned delivery id and settles the balance
	 * title. If that local step fails after the payment, every user allowed to change the PEF is
	 * e-mailed and the error is rethrown.
	 */
	public void pagarSaldoCIOTPagbem() throws Exception {
        ServiceContext ctx = ServiceContext.getCurrent();
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();
            SanNFe.getInstance().setReStart();
            SanNFe.getInstance();
            SanNFeSession.init();

            Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal codFechamento = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codFechamento");
            String podePagar = XMLUtils.getAttributeAsString(paramsElem, "podePagar");

            BigDecimal usuarioLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
            DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);

            JapeSession.putProperty("ignorar.validacao.financeiro.pef", Boolean.TRUE);

            PersistentLocalEntity persistentFechamento = dwfEntityFacade.findEntityByPrimaryKey("TmsFechamentoViagem", new Object[]{codFechamento});

            DynamicVO fechamentoVO = (DynamicVO) persistentFechamento.getValueObject();

            BigDecimal vlrFechamento = BigDecimal.ZERO;

            if ("P".equals(fechamentoVO.asString("STATUS"))) {
                throw new Exception("Fechamento já esta com o saldo pago.");
            } else if (!"F".equals(fechamentoVO.asString("STATUS"))) {
                throw new Exception("Para realizar o pagamento do saldo na Pagbem a" +
                        " viagem precisa estar fechada.");
            }

            if (fechamentoVO.asBigDecimal("CODAFT") == null) {
                throw new Exception("Para realizar o pagamento do saldo na Pagbem " +
                        "é necessário informar o afretamento.");
            }

            PersistentLocalEntity persistentAfretamento = dwfEntityFacade.findEntityByPrimaryKey("TmsAfretamento", new Object[]{
                    fechamentoVO.asBigDecimal("CODEMP"),
                    fechamentoVO.asBigDecimal("ORDEMCARGA"),
                    fechamentoVO.asBigDecimal("CODAFT")
            });

            DynamicVO afretamentoVO = (DynamicVO) persistentAfretamento.getValueObject();

            if (afretamentoVO.asBigDecimal("CODPGTO") == null) {
                throw new Exception("Não foi possível localizar o número cliente do CIOT para o encerramento.");
            }

            DynamicVO pagamentoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsPagamentoAfretamento", new Object[]{
                    afretamentoVO.asBigDecimal("CODPGTO")
            });

            // Only payment rows of TIPO 'CPB' go through this method.
            if  (!"CPB".equals(pagamentoVO.asString("TIPO"))){
                throw new Exception("Somente registros da Pagbem podem ser pagos por este fechamento.");
            }


		   Collection<DynamicVO> financeiros = dwfEntityFacade.findByDynamicFinderAsVO(
                    new FinderWrapper("ViewVmsFinanceirosFechamento",
                    "this.CODEMP = ?" +
                            " AND this.ORDEMCARGA = ?" +
                            " AND (this.CODAFT = ? OR this.CODAFT = 0)" +
                            " AND this.DHBAIXA IS NULL",
					  new Object[]{
                            fechamentoVO.asBigDecimal("CODEMP"),
                            fechamentoVO.asBigDecimal("ORDEMCARGA"),
                            fechamentoVO.asBigDecimal("CODAFT")
                    }));

            for (DynamicVO finVO : financeiros) {
                BigDecimal tipoCobranca = finVO.asBigDecimal("CODTIPCOB");

                if (tipoCobranca == null) {
                    throw new Exception("Não será possível realizar o pagamento pela Pagbem pois existem financeiros sem vínculo de ocorrência de afretamento");
                }

                vlrFechamento = vlrFechamento.add(finVO.asBigDecimalOrZero("VLRLIQUIDO"));
            }

            // First call asks for confirmation of the absolute pending total. The second call must
            // send podePagar 'S'.
            if (!"S".equals(podePagar)) {
                Element pergunta = new Element("pergunta");
                pergunta.addContent(String.format("Será realizado o pagamento do saldo na Pagbem no valor de %s.\n\nDeseja continuar?",
                        BigDecimalUtil.toCurrency(vlrFechamento.abs())));
                ServiceContext.getCurrent().addClientEvent("me.handz.hnztms.fechamento.viagem.pergunta", pergunta);

                throw new ServiceCanceledException();
            }

            DynamicVO financeiroSaldoVO = null;
            if (financeiros.size() == 0) {
                throw new Exception("Não será possível realizar o pagamento pela Pagbem pois " +
                        "não foi encontrato financeiro pendente para realizar o pagamento.");
            } else if (financeiros.size() > 1) {
                final BigDecimal vlrFechamentoFinal = vlrFechamento;
                final Collection<DynamicVO> finalArrayFin = new ArrayList<DynamicVO>();

                // Same rewrite-and-renegotiate transaction block as the other balance flows, with
                // its own sessions.
                hnd.execWithTX(new JapeSession.TXBlock() {
                    public void doWithTx() throws Exception {
                        SessionHandle hnd = null;
                        JdbcWrapper jdbc = null;
                        try {
                            hnd = JapeSession.open();

                            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                            jdbc = dwfEntityFacade.getJdbcWrapper();
                            jdbc.openSession();

                            // The balance items are rewritten on a confirmed hiring: skip the TMS item validation.
                            JapeSession.putProperty("nao.validar.tms", Boolean.TRUE);

                            NativeSql sqlItens = new NativeSql(jdbc);

                            sqlItens.appendSql(" SELECT CODTIPCOB, SUM(VLRLIQUIDO) ");
                            sqlItens.appendSql(" FROM VMSFINFVM ");
                            sqlItens.appendSql(" WHERE CODEMP = ?");
                            sqlItens.appendSql("   AND ORDEMCARGA = ?");
                            sqlItens.appendSql("   AND (CODAFT = ? OR CODAFT = 0)");
                            sqlItens.appendSql("   AND DHBAIXA IS NULL ");
                            sqlItens.appendSql(" GROUP BY CODTIPCOB ");

                            sqlItens.addParameter(afretamentoVO.asBigDecimal("CODEMP"));
                            sqlItens.addParameter(afretamentoVO.asBigDecimal("ORDEMCARGA"));
                            sqlItens.addParameter(afretamentoVO.asBigDecimal("CODAFT"));

                            ResultSet rs = sqlItens.executeQuery();
                            while (rs.next()) {
                                BigDecimal tipoCobranca = rs.getBigDecimal(1);
                                BigDecimal valor = rs.getBigDecimal(2);

                                // The CODTIPCOB 3 item gets the total of all pending groups, and
                                // other groups become new items.
                                if (tipoCobranca.intValue() == 3) {
                                    Collection<PersistentLocalEntity> persistents = dwfEntityFacade.
                                            findByDynamicFinder(new FinderWrapper("TmsItensAfretamento",
                                                    "this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.CODAFT = ? AND this.CODTIPCOB = 3",
                                                    new Object[]{
                                                            afretamentoVO.asBigDecimal("CODEMP"),
                                                            afretamentoVO.asBigDecimal("ORDEMCARGA"),
                                                            afretamentoVO.asBigDecimal("CODAFT")
                                                    }));

                                    PersistentLocalEntity persistentSaldo = persistents.iterator().next();
                                    DynamicVO itemVO = (DynamicVO) persistentSaldo.getValueObject();

                                    itemVO.setProperty("VALOR", vlrFechamentoFinal);
                                    persistentSaldo.setValueObject((EntityVO) itemVO);
                                } else {
                                    DynamicVO tipoCobrancaVO = (DynamicVO) dwfEntityFacade.
                                            findEntityByPrimaryKeyAsVO("TmsTipoCobrancaAfretamento", tipoCobranca);

                                    DynamicVO itemVO = (DynamicVO) dwfEntityFacade.
                                            getDefaultValueObjectInstance("TmsItensAfretamento");

                                    itemVO.setProperty("CODEMP", afretamentoVO.asBigDecimal("CODEMP"));
                                    itemVO.setProperty("ORDEMCARGA", afretamentoVO.asBigDecimal("ORDEMCARGA"));
                                    itemVO.setProperty("CODAFT", afretamentoVO.asBigDecimal("CODAFT"));
                                    itemVO.setProperty("CODTIPCOB", tipoCobranca);
                                    itemVO.setProperty("VALOR", valor);
                                    itemVO.setProperty("TIPOPER", tipoCobrancaVO.asString("TIPOPER"));
                                    itemVO.setProperty("TIPOVALOR", tipoCobrancaVO.asString("TIPVALOR"));

                                    dwfEntityFacade.createEntity("TmsItensAfretamento", (EntityVO) itemVO);
                                }
                            }

                            RenegociacaoHelper helper = new RenegociacaoHelper();

                            Collection<PersistentLocalEntity> financeirosFechamento = new ArrayList<PersistentLocalEntity>();

                            for (DynamicVO finVO : financeiros) {
                                financeirosFechamento.addAll(dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro",
                                        "this.NUFIN  = ?", new Object[]{finVO.asBigDecimal("NUFIN")})));
                            }

                            DadosRenegociacao dadosRenegociacao = buildDadosRenegociacao(dwfEntityFacade, jdbc, financeirosFechamento, TimeUtils.getNow(), vlrFechamentoFinal);

                            helper.setCodigoUsuario(usuarioLogado);
                            helper.setDadosRenegociacao(dadosRenegociacao);
                            helper.renegociar(financeirosFechamento, true);

                            if (helper.getLiberacoesSolicitadas() != null && helper.getLiberacoesSolicitadas().size() > 0) {
                                throw new Exception("Não foi possível concluir a renegociação, foi" +
                                        " solicitado liberação de limites solicitada.");
                            }

                            BigDecimal nuReneg = dadosRenegociacao.getNureneg();

                            fechamentoVO.setProperty("NURENEG", nuReneg);
                            persistentFechamento.setValueObject((EntityVO) fechamentoVO);

                            Collection<PersistentLocalEntity> financeirosReneg = dwfEntityFacade.findByDynamicFinder(
                                    new FinderWrapper("Financeiro",
                                            "this.RECDESP <> 0 AND this.NURENEG = ?",
                                            new Object[]{nuReneg}));

                            // The single renegotiated title found here is the balance whose
                            // VLRDESDOB is subtracted below.
                            if (financeirosReneg.size() != 1){
                                throw new Exception("Não foi localizado o financeiro de renegociação corretamente.");
                            }

                            PersistentLocalEntity persistent = financeirosReneg.iterator().next();
                            finalArrayFin.add((DynamicVO) persistent.getValueObject());
                        } finally {
                            JdbcWrapper.closeSession(jdbc);
                            JapeSession.close(hnd);
                        }
                    }
                });

                financeiroSaldoVO = finalArrayFin.iterator().next();
            } else {
                DynamicVO finViewVO = financeiros.iterator().next();
                financeiroSaldoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro",
                        new Object[]{
                                finViewVO.asBigDecimal("NUFIN")
                        });
            }

			// IDCONTRATO on the payment row identifies the trip at Pagbem.
			String idViagem = pagamentoVO.asString("IDCONTRATO");

            // Settlement data is required. The arrival weight sent is the sum of PESOCHEGADA over
            // every row of the load order, with missing values counted as zero.
            Collection<DynamicVO> dadosQuitacao = dwfEntityFacade.findByDynamicFinderAsVO(
                    new FinderWrapper("ViewTmsDadosQuitacao", "this.CODEMP = ? AND this.ORDEMCARGA = ?",
					new Object[]{fechamentoVO.asBigDecimal("CODEMP"), fechamentoVO.asBigDecimal("ORDEMCARGA")}));
            if (dadosQuitacao.size() == 0){
                throw new Exception("Não foi localizado os dados da quitação, não será possível realizar o pagamento do saldo do frete.");
            }

            BigDecimal pesoChegada = BigDecimal.ZERO;
            for (DynamicVO dadosQuitacaoVO: dadosQuitacao){
                pesoChegada = pesoChegada.add(dadosQuitacaoVO.asBigDecimalOrZero("PESOCHEGADA"));
            }

            PagBemHelper helper = new PagBemHelper(configVO, dwfEntityFacade);
            // The amount sent is the hiring's VLRSALDOFRETE minus the balance title's VLRDESDOB.
            // For example, 1200 - 1000 = 200. This call sits outside the try below, so a failure
            // here leaves nothing to undo locally.
            Map<String, Object> resultado = helper.realizarQuitacao(idViagem, pesoChegada, afretamentoVO.asBigDecimalOrZero("VLRSALDOFRETE").subtract(financeiroSaldoVO.asBigDecimalOrZero("VLRDESDOB")), "");

			// The delivery-documentation id is taken from the helper's result map and stored on
			// the payment row.
			final String idEntregaDocumentacao = resultado.get("idViagemEntregaDocumentacao").toString();

			// From here on the external settlement has already happened. Any failure while
			// recording the id or settling the title is caught, reported by e-mail and rethrown.
			try {
				hnd.execWithTX(new TXBlock() {

					public void doWithTx() throws Exception {
						// Unlike the other blocks, this one opens no new session and uses the
						// outer facade and the captured hiring VO.
						PersistentLocalEntity persistent = dwfEntityFacade.findEntityByPrimaryKey("TmsPagamentoAfretamento", afretamentoVO.asBigDecimal("CODPGTO"));
						DynamicVO pagamentoVO = (DynamicVO) persistent.getValueObject();

						pagamentoVO.setProperty("IDENTREGADOC", idEntregaDocumentacao);

						persistent.setValueObject((EntityVO) pagamentoVO);
					}
				});

				// The balance title is settled only after the delivery id has been stored.
				PagBemHelper.baixarSaldo(hnd, financeiroSaldoVO.asBigDecimal("NUFIN"), configVO, usuarioLogado);
			} catch (Exception e) {
				e.printStackTrace();

				// O saldo já foi pago na Pagbem; avisa por e-mail os usuários que podem ajustar o PEF
				final String mensagem = String.format("Foi feito o pagamento do saldo da Empresa %s e Ordem de carga %s na Pagbem, porém não foi possível realizar a baixa do saldo no sistema.\n"
						+ "A baixa precisará ser feita manualmente, número único financeiro %s.\n"
						+ "Mensagem ao baixar: %s",
						afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA"), financeiroSaldoVO.asBigDecimal("NUFIN"), e.getMessage());

				hnd.execWithTX(new TXBlock() {

					@SuppressWarnings("unchecked")
					@Override
					public void doWithTx() throws Exception {
						// Every user with PODEALTERARPEF 'S' and a non-blank EMAIL receives the
						// failure notice. If there is none, nothing is queued.
						BigDecimal codFila = null;
						Collection<PersistentLocalEntity> persistentUsuarios = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Usuario", "this.PODEALTERARPEF = 'S'"));

						ArrayList<String> emails = new ArrayList<String>();

						for (PersistentLocalEntity persistent : persistentUsuarios) {
							DynamicVO usuarioVO = (DynamicVO) persistent.getValueObject();
							String email = usuarioVO.asString("EMAIL");

							if (StringUtils.getEmptyAsNull(email) != null) {
								emails.add(email);
							}
						}

						// O primeiro e-mail cria a mensagem na fila; os demais entram como destinatários adicionais
						for (int i = 0; i < emails.size(); i++) {
							String email = emails.get(i);

							DynamicVO emailFilaVO;
							if (i == 0) {
								emailFilaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("MSDFilaMensagem");
								emailFilaVO.setProperty("ASSUNTO", "Falha ao baixar financeiro de afretamento");
								// Encoding to ISO-8859-1 and decoding back turns any character
								// outside that charset into '?'. The result is stored as a char
								// array.
								emailFilaVO.setProperty("MENSAGEM", new String(mensagem.getBytes("ISO-8859-1"), "ISO-8859-1").toCharArray());
								emailFilaVO.setProperty("EMAIL", email.trim());
								emailFilaVO.setProperty("CODUSUREMET", usuarioLogado);
								emailFilaVO.setProperty("TIPOENVIO", "E");
								emailFilaVO.setProperty("CODCON", BigDecimal.ZERO);
								// The message is queued as an e-mail with status 'Pendente' and up
								// to 3 send attempts.
								emailFilaVO.setProperty("MAXTENTENVIO", BigDecimal.valueOf(3));
								emailFilaVO.setProperty("STATUS", "Pendente");

								PersistentLocalEntity emailEntity = dwfEntityFacade.createEntity("MSDFilaMensagem", (EntityVO) emailFilaVO);

								emailFilaVO = (DynamicVO) emailEntity.getValueObject();
								// CODFILA is read from the created entity, so every later address
								// is attached to that same queued message as an extra recipient.
								// This works only because index 0 always runs first.
								codFila = emailFilaVO.asBigDecimal("CODFILA");
							} else {
								DynamicVO emailCCVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("MSDDestFilaMensagem");

								emailCCVO.setProperty("CODFILA", codFila);
								emailCCVO.setProperty("EMAIL", email.trim());

								dwfEntityFacade.createEntity("MSDDestFilaMensagem", (EntityVO) emailCCVO);
							}
						}
					}
				});

				// The notice is queued in its own block before this rethrow, and the caller gets
				// the same text as the e-mail.
				throw new Exception(mensagem);
			}

            XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "mensagem", "Saldo CIOT pago e financeiro baixado.");
        } finally {
            SanNFeSession.end();
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

	/**
	 * Pays the hiring balance through TargetHelper.encerrarOperacao. It follows the shared checks,
	 * confirmation and renegotiation, and accepts only payment rows of TIPO 'CT'. It sends the
	 * arrival weight and the remaining freight value with the balance title's NUFIN, and changes
	 * no status in this method.
	 */
	public void pagarSaldoCIOTTarget() throws Exception {
		ServiceContext ctx = ServiceContext.getCurrent();
		SessionHandle hnd = null;
		// Only a Jape session is opened here. The renegotiation block opens and closes its own
		// JDBC session.
		try {
			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal codFechamento = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codFechamento");
			String podePagar = XMLUtils.getAttributeAsString(paramsElem, "podePagar");

			BigDecimal usuarioLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);

			JapeSession.putProperty("ignorar.validacao.financeiro.pef", Boolean.TRUE);

			PersistentLocalEntity persistentFechamento = dwfEntityFacade.findEntityByPrimaryKey("TmsFechamentoViagem", new Object[]{codFechamento});

			DynamicVO fechamentoVO = (DynamicVO) persistentFechamento.getValueObject();

			BigDecimal vlrFechamento = BigDecimal.ZERO;

			if ("P".equals(fechamentoVO.asString("STATUS"))) {
				throw new Exception("Fechamento já esta com o saldo pago.");
			} else if (!"F".equals(fechamentoVO.asString("STATUS"))) {
				throw new Exception("Para realizar o pagamento do saldo na Target a" +
						" viagem precisa estar fechada.");
			}

			if (fechamentoVO.asBigDecimal("CODAFT") == null) {
				throw new Exception("Para realizar o pagamento do saldo na Pagbem " +
						"é necessário informar o afretamento.");
			}

			PersistentLocalEntity persistentAfretamento = dwfEntityFacade.findEntityByPrimaryKey("TmsAfretamento", new Object[]{
					fechamentoVO.asBigDecimal("CODEMP"),
					fechamentoVO.asBigDecimal("ORDEMCARGA"),
					fechamentoVO.asBigDecimal("CODAFT")
			});

			DynamicVO afretamentoVO = (DynamicVO) persistentAfretamento.getValueObject();

			if (afretamentoVO.asBigDecimal("CODPGTO") == null) {
				throw new Exception("Não foi possível localizar o número cliente do CIOT para o encerramento.");
			}

			DynamicVO pagamentoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsPagamentoAfretamento", new Object[]{
					afretamentoVO.asBigDecimal("CODPGTO")
			});

			// Only payment rows of TIPO 'CT' are accepted.
			if (!"CT".equals(pagamentoVO.asString("TIPO"))) {
				throw new Exception("Somente registros da Pagbem podem ser pagos por este fechamento.");
			}


			Collection<DynamicVO> financeiros = dwfEntityFacade.findByDynamicFinderAsVO(
					new FinderWrapper("ViewVmsFinanceirosFechamento",
							"this.CODEMP = ?" +
									" AND this.ORDEMCARGA = ?" +
									" AND (this.CODAFT = ? OR this.CODAFT = 0)" +
									" AND this.DHBAIXA IS NULL",
							new Object[]{
									fechamentoVO.asBigDecimal("CODEMP"),
									fechamentoVO.asBigDecimal("ORDEMCARGA"),
									fechamentoVO.asBigDecimal("CODAFT")
							}));

			for (DynamicVO finVO : financeiros) {
				BigDecimal tipoCobranca = finVO.asBigDecimal("CODTIPCOB");

				if (tipoCobranca == null) {
					throw new Exception("Não será possível realizar o pagamento pela Target pois existem financeiros sem vínculo de ocorrência de afretamento");
				}

				vlrFechamento = vlrFechamento.add(finVO.asBigDecimalOrZero("VLRLIQUIDO"));
			}

			// Confirmation round trip as in the other balance flows, showing the absolute total.
			if (!"S".equals(podePagar)) {
				Element pergunta = new Element("pergunta");
				pergunta.addContent(String.format("Será realizado o pagamento do saldo na Target no valor de %s.\n\nDeseja continuar?",
						BigDecimalUtil.toCurrency(vlrFechamento.abs())));
				ServiceContext.getCurrent().addClientEvent("me.handz.hnztms.fechamento.viagem.pergunta", pergunta);

				throw new ServiceCanceledException();
			}

			DynamicVO financeiroSaldoVO = null;
			if (financeiros.size() == 0) {
				throw new Exception("Não será possível realizar o pagamento pela Target pois " +
						"não foi encontrato financeiro pendente para realizar o pagamento.");
			} else if (financeiros.size() > 1) {
				final BigDecimal vlrFechamentoFinal = vlrFechamento;
				final Collection<DynamicVO> finalArrayFin = new ArrayList<DynamicVO>();

				// Rewrites the charge items and renegotiates the pending titles into one balance
				// title in a separate transaction block.
				hnd.execWithTX(new JapeSession.TXBlock() {
					public void doWithTx() throws Exception {
						SessionHandle hnd = null;
						JdbcWrapper jdbc = null;
						try {
							hnd = JapeSession.open();

							EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
							jdbc = dwfEntityFacade.getJdbcWrapper();
							jdbc.openSession();

							// The balance items are rewritten on a confirmed hiring: skip the TMS item validation.
							JapeSession.putProperty("nao.validar.tms", Boolean.TRUE);

							NativeSql sqlItens = new NativeSql(jdbc);

							sqlItens.appendSql(" SELECT CODTIPCOB, SUM(VLRLIQUIDO) ");
							sqlItens.appendSql(" FROM VMSFINFVM ");
							sqlItens.appendSql(" WHERE CODEMP = ?");
							sqlItens.appendSql("   AND ORDEMCARGA = ?");
							sqlItens.appendSql("   AND (CODAFT = ? OR CODAFT = 0)");
							sqlItens.appendSql("   AND DHBAIXA IS NULL ");
							sqlItens.appendSql(" GROUP BY CODTIPCOB ");

							sqlItens.addParameter(afretamentoVO.asBigDecimal("CODEMP"));
							sqlItens.addParameter(afretamentoVO.asBigDecimal("ORDEMCARGA"));
							sqlItens.addParameter(afretamentoVO.asBigDecimal("CODAFT"));

							ResultSet rs = sqlItens.executeQuery();
							while (rs.next()) {
								BigDecimal tipoCobranca = rs.getBigDecimal(1);
								BigDecimal valor = rs.getBigDecimal(2);

								// The CODTIPCOB 3 item gets the grand total. Every other type gets
								// a new item with that group's sum.
								if (tipoCobranca.intValue() == 3) {
									Collection<PersistentLocalEntity> persistents = dwfEntityFacade.
											findByDynamicFinder(new FinderWrapper("TmsItensAfretamento",
													"this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.CODAFT = ? AND this.CODTIPCOB = 3",
													new Object[]{
															afretamentoVO.asBigDecimal("CODEMP"),
															afretamentoVO.asBigDecimal("ORDEMCARGA"),
															afretamentoVO.asBigDecimal("CODAFT")
													}));

									PersistentLocalEntity persistentSaldo = persistents.iterator().next();
									DynamicVO itemVO = (DynamicVO) persistentSaldo.getValueObject();

									itemVO.setProperty("VALOR", vlrFechamentoFinal);
									persistentSaldo.setValueObject((EntityVO) itemVO);
								} else {
									DynamicVO tipoCobrancaVO = (DynamicVO) dwfEntityFacade.
											findEntityByPrimaryKeyAsVO("TmsTipoCobrancaAfretamento", tipoCobranca);

									DynamicVO itemVO = (DynamicVO) dwfEntityFacade.
											getDefaultValueObjectInstance("TmsItensAfretamento");

									itemVO.setProperty("CODEMP", afretamentoVO.asBigDecimal("CODEMP"));
									itemVO.setProperty("ORDEMCARGA", afretamentoVO.asBigDecimal("ORDEMCARGA"));
									itemVO.setProperty("CODAFT", afretamentoVO.asBigDecimal("CODAFT"));
									itemVO.setProperty("CODTIPCOB", tipoCobranca);
									itemVO.setProperty("VALOR", valor);
									itemVO.setProperty("TIPOPER", tipoCobrancaVO.asString("TIPOPER"));
									itemVO.setProperty("TIPOVALOR", tipoCobrancaVO.asString("TIPVALOR"));

									dwfEntityFacade.createEntity("TmsItensAfretamento", (EntityVO) itemVO);
								}
							}

							RenegociacaoHelper helper = new RenegociacaoHelper();

							Collection<PersistentLocalEntity> financeirosFechamento = new ArrayList<PersistentLocalEntity>();

							for (DynamicVO finVO : financeiros) {
								financeirosFechamento.addAll(dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro",
										"this.NUFIN  = ?", new Object[]{finVO.asBigDecimal("NUFIN")})));
							}

							DadosRenegociacao dadosRenegociacao = buildDadosRenegociacao(dwfEntityFacade, jdbc, financeirosFechamento, TimeUtils.getNow(), vlrFechamentoFinal);

							helper.setCodigoUsuario(usuarioLogado);
							helper.setDadosRenegociacao(dadosRenegociacao);
							helper.renegociar(financeirosFechamento, true);

							if (helper.getLiberacoesSolicitadas() != null && helper.getLiberacoesSolicitadas().size() > 0) {
								throw new Exception("Não foi possível concluir a renegociação, foi" +
										" solicitado liberação de limites solicitada.");
							}

							BigDecimal nuReneg = dadosRenegociacao.getNureneg();

							fechamentoVO.setProperty("NURENEG", nuReneg);
							persistentFechamento.setValueObject((EntityVO) fechamentoVO);

							Collection<PersistentLocalEntity> financeirosReneg = dwfEntityFacade.findByDynamicFinder(
									new FinderWrapper("Financeiro",
											"this.RECDESP <> 0 AND this.NURENEG = ?",
											new Object[]{nuReneg}));

							// Exactly one renegotiated title is expected, and its NUFIN and
							// VLRDESDOB are used in the helper call below.
							if (financeirosReneg.size() != 1) {
								throw new Exception("Não foi localizado o financeiro de renegociação corretamente.");
							}

							PersistentLocalEntity persistent = financeirosReneg.iterator().next();
							finalArrayFin.add((DynamicVO) persistent.getValueObject());
						} finally {
							JdbcWrapper.closeSession(jdbc);
							JapeSession.close(hnd);
						}
					}
				});

				financeiroSaldoVO = finalArrayFin.iterator().next();
			} else {
				DynamicVO finViewVO = financeiros.iterator().next();
				financeiroSaldoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro",
						new Object[]{
								finViewVO.asBigDecimal("NUFIN")
						});
			}

			Collection<DynamicVO> dadosQuitacao = dwfEntityFacade.findByDynamicFinderAsVO(
					new FinderWrapper("ViewTmsDadosQuitacao", "this.CODEMP = ? AND this.ORDEMCARGA = ?",
							new Object[]{fechamentoVO.asBigDecimal("CODEMP"), fechamentoVO.asBigDecimal("ORDEMCARGA")}));
			if (dadosQuitacao.size() == 0){
				throw new Exception("Não foi localizado os dados da quitação, não será possível realizar o pagamento do saldo do frete.");
			}

			// Sums PESOCHEGADA over all settlement rows of the load order, with missing values as
			// zero.
			BigDecimal pesoChegada = BigDecimal.ZERO;
			for (DynamicVO dadosQuitacaoVO: dadosQuitacao){
				pesoChegada = pesoChegada.add(dadosQuitacaoVO.asBigDecimalOrZero("PESOCHEGADA"));
			}

			TargetHelper helper = new TargetHelper(configVO);
			// The remaining value is VLRSALDOFRETE minus the balance title's VLRDESDOB, computed
			// as in the Pagbem flow. The helper also receives the session, NUFIN and user so it
			// can settle the title itself.
			helper.encerrarOperacao(hnd, afretamentoVO, pagamentoVO.asString("IDCONTRATO"), pesoChegada,
					afretamentoVO.asBigDecimalOrZero("VLRSALDOFRETE").subtract(financeiroSaldoVO.asBigDecimalOrZero("VLRDESDOB")),
					financeiroSaldoVO.asBigDecimal("NUFIN"), usuarioLogado);

			XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "mensagem", "Saldo CIOT pago.");
		} finally {
			JapeSession.close(hnd);
		}
	}

	// Monta a renegociação dos títulos pendentes em uma única parcela com o valor do saldo
	private DadosRenegociacao buildDadosRenegociacao(EntityFacade dwfEntityFacade, JdbcWrapper jdbc,
			Collection<PersistentLocalEntity> financeiros, Timestamp dtNeg, BigDecimal vlrFechamento) throws Exception {
		// Same fixed renegotiation settings as the cheque overload, except that there is one
		// parcel holding the whole balance and its HISTORICO is a fixed text.
		DadosRenegociacao dadosRenegociacao = new DadosRenegociacao();
		dadosRenegociacao.setNureneg(BigDecimal.ZERO);
		dadosRenegociacao.setDescontoMultasJuros(2);
		dadosRenegociacao.setManterNossoNumero(false);
		dadosRenegociacao.setRenegContatoDif(false);
		dadosRenegociacao.setAtualizaMetas(false);
		dadosRenegociacao.setCopiarRateio(true);

		DadosParcelamento dadosParcelamento = new DadosParcelamento();
		dadosParcelamento.setTaxaJuros(0.0d);
		dadosParcelamento.setTaxaMulta(0.0d);
		dadosParcelamento.setTipoCalcDescMulta(1);
		dadosParcelamento.setTipoParcelamento(0);
		dadosParcelamento.setTipoBaseNegociacao(2);
		dadosParcelamento.setTipoBaseVencimento(3);
		dadosParcelamento.setDataBaseVencimento(dtNeg);
		dadosParcelamento.setJurosEmbutido(false);
		dadosParcelamento.setMultaEmbutido(false);
		dadosParcelamento.setJurosNegoc(false);
		dadosParcelamento.setMultaNegoc(false);
		dadosParcelamento.setTipoFrequencia(5);
		dadosParcelamento.setCopiarRateioParcelas(true);
		// A single parcel receives every original title. pagarSaldo callers then expect exactly
		// one renegotiated title.
		dadosParcelamento.setQtdParcelas(1);
		dadosParcelamento.setZerarJuroMulta(true);
		dadosParcelamento.setCalcularJuros(false);
		dadosParcelamento.setManterNunota(false);

		Collection<DynamicVO> titulosOriginaisVO = new ArrayList<DynamicVO>();

		for (PersistentLocalEntity financeiro : financeiros) {
			DynamicVO finVO = (DynamicVO) financeiro.getValueObject();

			titulosOriginaisVO.add(finVO);

			dadosParcelamento.addTitulo(finVO.asBigDecimal("NUFIN"));

			BigDecimal nufin = finVO.asBigDecimal("NUFIN");
			BigDecimal vlrJuro = finVO.asBigDecimalOrZero("VLRJURO");
			BigDecimal vlrMulta = finVO.asBigDecimalOrZero("VLRMULTA");

			dadosRenegociacao.addTitOriginal(new DadosRenegociacao.Financeiro(nufin, vlrJuro, vlrMulta));
		}

		ParcelamentoRenegociacaoHelper.validaComissao(jdbc, titulosOriginaisVO);

		FinanceiroUtils.validaReceitaDespesasOrig(titulosOriginaisVO);

		ParcelamentoRenegociacaoHelper.validaTitulosOutrosImpostos(jdbc, titulosOriginaisVO);

		Collection<DynamicVO> parcelasVO = ParcelamentoRenegociacaoHelper.parcelar(dadosParcelamento,
				titulosOriginaisVO);

		int index = 0;
		for (DynamicVO parcelaVO : parcelasVO) {
			parcelaVO.setProperty("ORIGEM", "F");
			parcelaVO.setProperty("PROVISAO", "N");
			// Every caller of this overload gets the same fixed HISTORICO, whichever payment
			// service it uses.
			parcelaVO.setProperty("HISTORICO", "PAGAMENTO SALDO PAMCARD");
			parcelaVO.setProperty("DTNEG", dtNeg);
			parcelaVO.setProperty("DTVENC", dtNeg);
			// Discount, penalty and interest are zeroed on the parcel, so its value is just the
			// balance amount set next.
			parcelaVO.setProperty("VLRDESC", BigDecimal.ZERO);
			parcelaVO.setProperty("VLRMULTA", BigDecimal.ZERO);
			parcelaVO.setProperty("VLRJURO", BigDecimal.ZERO);
			// The absolute value is used: a signed total of -1000 from the pending titles becomes
			// a parcel of 1000.
			parcelaVO.setProperty("VLRDESDOB", vlrFechamento.abs());

			dadosRenegociacao.addTitParcelado(parcelaVO);

			index++;
		}

		return dadosRenegociacao;
	}
	
	// Obtém a próxima chave da tabela pela procedure de geração de números
	private BigDecimal getId(JdbcWrapper jdbc, String nomeTabela, String nomeCampo) throws Exception {
		// Gets the next key for a table and column from the STP_KEYGEN_TGFNUM procedure on the
		// session's connection. Both auxiliary-title inserts use it to obtain a NUFIN before
		// writing TGFFIN.
		Connection conn = jdbc.getConnection();

		CallableStatement cstmt = conn.prepareCall("{call STP_KEYGEN_TGFNUM(?,?,?,?,?,?)}");

		// The timeout comes from a system property, defaulting to 120 seconds. A value of 0 or
		// less leaves the driver's default, and a non-numeric value throws NumberFormatException.
		int timeout = Integer.parseInt(System.getProperty("sw.stp.keygen.timeout.secs", "120"));
		if (timeout > 0) {
			cstmt.setQueryTimeout(timeout);
		}

		// Arguments in order: the table name, 1, the table name again, the column name and a sync
		// flag. The key comes back in the sixth parameter.
		cstmt.setString(1, nomeTabela);
		cstmt.setBigDecimal(2, BigDecimal.ONE);
		cstmt.setString(3, nomeTabela);
		cstmt.setString(4, nomeCampo);
		// The flag is 1 when the session property for a synchronised database is true, and 0 when
		// it is false or missing.
		cstmt.setInt(5, JapeSession
				.getPropertyAsBoolean("br.com.datasync.is.sync.database", Boolean.valueOf(false)).booleanValue() ? 1
						: 0);
		cstmt.registerOutParameter(6, 2);
		cstmt.execute();

		BigDecimal result = cstmt.getBigDecimal(6);
		// The returned key is cut to its integer part through longValue. A null result stays null.
		BigDecimal id = result == null ? null : BigDecimal.valueOf(result.longValue());

		return id;
	}
}
