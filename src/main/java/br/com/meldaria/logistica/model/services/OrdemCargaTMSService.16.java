package br.com.meldaria.logistica.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.logistica.helper.IPamcardConstantes;
import br.com.meldaria.logistica.helper.OrdemCargaTMSHelper;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import org.jdom.Element;

/**
 * Serves both the first cheque issue and reprints. A reprint needs an approved release, tracked
 * through the item's NUCHAVELIBCQ key.
 */
public class OrdemCargaTMSService {

	/**
	 * Handles the cheque payment request for a freight advance: it checks the
	 * advance item and its financial entry, creates or reads the release
	 * request for a reprint, and writes the financial entry, owner and driver
	 * details into the response.
	 */
	public void getFinanceiroCheque() throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {

			hnd = JapeSession.open();
			ServiceContext ctx = ServiceContext.getCurrent();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(params, "codEmp");
			BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(params, "ordemCarga");
			BigDecimal codAft = XMLUtils.getAttributeAsBigDecimal(params, "codAft");

			BigDecimal sequencia = XMLUtils.getAttributeAsBigDecimal(params, "sequencia");

			boolean reeimpressao = XMLUtils.getAttributeAsBoolean(params, "reeimpressao");
			boolean solicitaLiberacao = XMLUtils.getAttributeAsBoolean(params, "solicitaLiberacao");
			String observacao = XMLUtils.getContentChildAsString(params, "observacao");

			BigDecimal usuarioLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

			// Set on the Jape session for this call. It stays in effect until the session is
			// closed in the finally block.
			JapeSession.putProperty("nao.validar.tms", Boolean.TRUE);

			DynamicVO tmsConfiguracarDynamicVO = (DynamicVO) dwfEntityFacade
					.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);

			Collection<PersistentLocalEntity> itensAfretamento = dwfEntityFacade.findByDynamicFinder(
					new FinderWrapper("TmsItensAfretamento",
							"this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.CODAFT = ? AND this.SEQUENCIA = ?",
							new Object[] { codEmp, ordemCarga, codAft, sequencia }));

			if (itensAfretamento.size() == 0) {
				throw new Exception("Item de afretamento não encontrado.");
			} else {
				// Only the first matching item is used; the finder's four-column filter is
				// expected to select a single row.
				PersistentLocalEntity itemAfretamentoPersist = itensAfretamento.iterator().next();
				DynamicVO itemAfretamentoVO = (DynamicVO) itemAfretamentoPersist.getValueObject();
				// The item qualifies either as a freight advance charge type or when its charge
				// type allows cheque printing.
				if (itemAfretamentoVO.asInt("CODTIPCOB") == IPamcardConstantes.ADIANTAMENTO_FRETE.intValue()
						|| "S".equals(itemAfretamentoVO.asString("TmsTipoCobrancaAfretamento.PODEIMPCHEQUE"))) {

					DynamicVO ordemCargaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemCarga",
							new Object[] { codEmp, ordemCarga });

					BigDecimal nuFin = itemAfretamentoVO.asBigDecimalOrZero("NUFIN");

					if (nuFin != null) {
						DynamicVO financeiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro",
								nuFin);

						// A reprint is only allowed once the advance is settled (DHBAIXA filled).
						// A first issue is only allowed while it is not.
						if (reeimpressao) {
							if (financeiroVO.asTimestamp("DHBAIXA") != null) {

								// With no pending release key, the caller must either request a
								// release now or be prompted to give a reason.
								if (itemAfretamentoVO.asBigDecimal("NUCHAVELIBCQ") == null) {
									if (solicitaLiberacao) {

										// The new id becomes both the TGFFIN key and the TSILIB
										// NUCHAVE, which ties the release request to this entry.
										BigDecimal newNuFin = OrdemCargaTMSHelper.getId(jdbc, "TGFFIN", "NUFIN");

										NativeSql sql = new NativeSql(jdbc);

										sql.appendSql(
												" INSERT INTO TGFFIN(NUFIN, CODEMP, CODCENCUS, CODNAT, NUMNOTA, DTNEG, DHMOV, CODPARC, VLRDESDOB, RECDESP, CODUSU, DTALTER, ORDEMCARGA) ");
										sql.appendSql(
												" VALUES (:NUFIN, :CODEMP, :CODCENCUS, 0, :ORDEMCARGA, TRUNC(:DATA), TRUNC(:DATA), :CODPARC, 0, 0, :CODUSU, :DATA, :ORDEMCARGA) ");
										sql.setNamedParameter("NUFIN", newNuFin);
										sql.setNamedParameter("CODEMP", codEmp);
										sql.setNamedParameter("CODCENCUS", ordemCargaVO.asBigDecimal("CODCENCUS"));
										sql.setNamedParameter("ORDEMCARGA", ordemCarga);
										sql.setNamedParameter("CODPARC", ordemCargaVO.asBigDecimal("CODPARCPROPANTT"));
										sql.setNamedParameter("CODUSU", usuarioLogado);
										sql.setNamedParameter("DATA", TimeUtils.getNow());

										sql.executeUpdate();

										sql = new NativeSql(jdbc);
										// SEQUENCIA, SEQCASCATA and NUCLL are written as 0 and
										// EVENTO as 1005. The lookup at line 145 filters on
										// exactly these values, so they must change together.
										sql.appendSql(
												" INSERT INTO TSILIB (NUCHAVE, TABELA, EVENTO, CODUSUSOLICIT, DHSOLICIT, VLRLIMITE, VLRATUAL, VLRLIBERADO, CODUSULIB, OBSERVACAO, PERCLIMITE, SEQUENCIA, REPROVADO, SUPLEMENTO, ANTECIPACAO, TRANSF, CODCENCUS, CODTIPOPER, SEQCASCATA, NUCLL) ");
										// VLRLIMITE is 1, so the release counts as approved once
										// VLRLIBERADO reaches 1 (see line 164).
										sql.appendSql(
												" VALUES (:NUCHAVE, 'TGFFIN', 1005, :CODUSU, :DATA, 1, 1, 0, 0, :OBS, 0, 0, 'N', 'N', 'N', 'N', :CODCENCUS, NULL, 0, 0) ");
										sql.setNamedParameter("NUCHAVE", newNuFin);
										sql.setNamedParameter("CODUSU", usuarioLogado);
										sql.setNamedParameter("ORDEMCARGA", ordemCarga);
										sql.setNamedParameter("CODCENCUS", ordemCargaVO.asBigDecimal("CODCENCUS"));
										// The observation records the cheque number, the formatted
										// amount and the caller's reason.
										sql.setNamedParameter(
												"OBS", String.format(
														"Afretamento de viagem, cheque %s, valor R$ %s, motivo: %s",
														financeiroVO.asString("NOSSONUM"),
														BigDecimalUtil.toCurrency(
																financeiroVO.asBigDecimal("VLRDESDOB")),
														observacao));
										sql.setNamedParameter("DATA", TimeUtils.getNow());
										sql.executeUpdate();

										// Storing the key on the item makes the next reprint call
										// check this release instead of creating another.
										itemAfretamentoVO.setProperty("NUCHAVELIBCQ", newNuFin);
										itemAfretamentoPersist.setValueObject((EntityVO) itemAfretamentoVO);

										XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "mensagem",
												"Solicitação de liberação realizada.");

										// Returns with only a message; no cheque data is sent
										// until the release is approved.
										return;
									} else {
										// Asks the client to collect a reason, then cancels the
										// service without an error message. A new request with
										// solicitaLiberacao set will create the release.
										ctx.addClientEvent("me.handz.hnztms.solicitar.liberacao",
												new Element("cheque"));
										throw new ServiceCanceledException();
									}
								} else {
									Collection<PersistentLocalEntity> liberacoes = dwfEntityFacade.findByDynamicFinder(
											new FinderWrapper("LiberacaoLimite",
													"this.NUCHAVE = ? AND this.TABELA = 'TGFFIN' AND this.EVENTO = 1005 AND this.SEQUENCIA = 0 AND this.SEQCASCATA = 0 AND this.NUCLL = 0",
													new Object[] { itemAfretamentoVO.asBigDecimal("NUCHAVELIBCQ") }));

									// A key stored on the item with no matching TSILIB row is
									// treated as an error rather than starting a new request.
									if (liberacoes.size() == 0) {
										throw new Exception("Não foi localizado a liberação "
												+ itemAfretamentoVO.asBigDecimal("NUCHAVELIBCQ"));
									} else {
										PersistentLocalEntity persistentLiberacao = (PersistentLocalEntity) liberacoes
												.iterator().next();

										DynamicVO liberacaoVO = (DynamicVO) persistentLiberacao.getValueObject();

										if ("S".equals(liberacaoVO.asString("REPROVADO"))) {
											throw new Exception(
													"Não será possível reimprimir o cheque, liberação da reimpressão foi negada.");
										}

										// An approval is used up by a single reprint. Clearing the
										// key means the next reprint needs a new release request.
										if (liberacaoVO.asDouble("VLRLIBERADO") >= 1) {
											itemAfretamentoVO.setProperty("NUCHAVELIBCQ", null);
											itemAfretamentoPersist.setValueObject((EntityVO) itemAfretamentoVO);
										} else {
											// A pending release stops the call here with only a
											// message, and the key stays on the item.
											XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "mensagem",
													"Solicitação de liberação ainda não foi aprovada.");
											return;
										}
									}
								}
							} else {
								throw new Exception(
										"Financeiro de adiantamento não está baixado. Utilize a opção de emitir cheque.");
							}
						} else {
							if (financeiroVO.asTimestamp("DHBAIXA") != null) {
								throw new Exception(
										"Financeiro de adiantamento já está baixado. Não é possível realizar novo pagamento.");
							}
						}

						// Reached for a first issue or an approved reprint. Writes the entry,
						// owner and drivers into the response body.
						Element formularios = ctx.getBodyElement();

						Element auxElement = new Element("financeiros");
						formularios.addContent(auxElement);

						Element financeiro = new Element("financeiro");
						auxElement.addContent(financeiro);

						XMLUtils.addAttributeElement(financeiro, "NUFIN", financeiroVO.asBigDecimal("NUFIN"));
						XMLUtils.addAttributeElement(financeiro, "VLRDESDOB",
								financeiroVO.asBigDecimalOrZero("VLRDESDOB"));

						Element proprietario = new Element("proprietario");
						formularios.addContent(proprietario);

						// The owner element is always added but stays empty when the load order
						// has no owner partner.
						if (ordemCargaVO.asBigDecimal("CODPARCPROPANTT") != null) {

							DynamicVO parceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro",
									new Object[] { ordemCargaVO.asBigDecimal("CODPARCPROPANTT") });

							XMLUtils.addContentElement(proprietario, "CODPARC", parceiroVO.asBigDecimal("CODPARC"));
							XMLUtils.addCDATAContentElement(proprietario, "NOMEPARC", parceiroVO.asString("NOMEPARC"));
						}

						Element motoristas = new Element("motoristas");
						formularios.addContent(motoristas);

						// Insertion order puts the load order's driver first. The set drops the
						// financial partner when it is the same code.
						HashSet<BigDecimal> codParcMotoristas = new LinkedHashSet<BigDecimal>();
						if (ordemCargaVO.asBigDecimal("CODPARCMOTORISTA") != null) {
							codParcMotoristas.add(ordemCargaVO.asBigDecimal("CODPARCMOTORISTA"));
						}
						// Controlled by the USAPARCFINCHEQ flag on configuration row 1, which is
						// read at line 64.
						if ("S".equals(tmsConfiguracarDynamicVO.asString("USAPARCFINCHEQ"))) {
							codParcMotoristas.add(financeiroVO.asBigDecimal("CODPARC"));
						}

						for (BigDecimal codParc : codParcMotoristas) {
							DynamicVO parceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro",
									new Object[] { codParc });

							Element motorista = new Element("motorista");

							XMLUtils.addContentElement(motorista, "CODPARC", parceiroVO.asBigDecimal("CODPARC"));
							XMLUtils.addCDATAContentElement(motorista, "NOMEPARC", parceiroVO.asString("NOMEPARC"));

							motoristas.addContent(motorista);
						}
					} else {
						throw new Exception("Financeiro não encontrado para o item de adiantamento.");
					}
				} else {
					throw new Exception("Selecione um item de adiantamento.");
				}
			}

		} finally {
			// Runs on every exit, including the early returns and the service cancellation, so the
			// JDBC and Jape sessions are always closed.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
}
