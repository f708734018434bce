package br.com.meldaria.logistica.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.logistica.helper.PagBemHelper;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import org.jdom.Element;

/**
 * Integration service; among its operations are the toll-payment (pedagio)
 * ones that buy a toll voucher through PagBem and cancel one previously bought.
 */
public class IntegracaoService {

	/**
	 * Buys a PagBem toll voucher for a confirmed charter with no voucher yet, links it to the
	 * charter and load order, then settles the advance financial entries of charge type 8 when
	 * configured.
	 */
	public void emitePedagioAvulsoPagBem() throws Exception {
		ServiceContext ctx = ServiceContext.getCurrent();
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
			BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");
			BigDecimal codAft = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codAft");
			BigDecimal usuarioLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

			// Business rules are switched off for this session so the updates below are not
			// blocked by them.
			JapeSession.putProperty(CentralCertificacaoUtils.IGNORAR_REGRAS, Boolean.TRUE);

			PersistentLocalEntity persistentAfretamento = dwfEntityFacade.findEntityByPrimaryKey("TmsAfretamento",
					new Object[] { codEmp, ordemCarga, codAft });
			DynamicVO afretamentoVO = (DynamicVO) persistentAfretamento.getValueObject();

			// Only confirmed charters may buy a toll voucher, and a set CODPGTOPED means one has
			// already been bought.
			if (!"CONFIRMADO".equals(afretamentoVO.asString("STATUS"))) {
				throw new Exception("O afretamento deve estar confirmado.");
			}
			if (afretamentoVO.asBigDecimal("CODPGTOPED") != null) {
				throw new Exception("Não é possível comprar pedágio, pois este afretamento já possui emissão de vale pedágio.");
			}
			PersistentLocalEntity persistenLocal = dwfEntityFacade.findEntityByPrimaryKey("OrdemCarga",
					new Object[] { codEmp, ordemCarga });
			DynamicVO ordemCargaVO = (DynamicVO) persistenLocal.getValueObject();
			DynamicVO veiculoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo",
					ordemCargaVO.asBigDecimal("CODVEICULO"));
			DynamicVO proprietarioAnttVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro",
					veiculoVO.asBigDecimal("CODPARCPROPANTT"));
			DynamicVO motoristaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro",
					ordemCargaVO.asBigDecimal("CODPARCMOTORISTA"));
			// asInt yields 0 when the route is empty, so a missing route is rejected here before
			// it is looked up.
			if (ordemCargaVO.asInt("CODROTA") == 0) {
				throw new Exception("Rota deve ser informada na Viagem.");
			}
			DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao",
					BigDecimal.ONE);
			// With per-company PagBem settings enabled, the first TmsConfigEmpresas row for the
			// company replaces the global configuration for all later steps, including the partner
			// and settlement flag.
			if ("S".equals(configVO.asString("USACONFEMPPAGBEM"))) {
				Collection<DynamicVO> configsEmpresa = dwfEntityFacade
						.findByDynamicFinderAsVO(new FinderWrapper("TmsConfigEmpresas",
								"this.CHAVE = 1 AND this.CODEMP = ?", new Object[] { codEmp }));
				if (configsEmpresa.size() == 0) {
					throw new Exception(String.format(
							"Não foi configurada a empresa %s para usar a Pagbem. Realize o cadastro na tela de TMS->Configurações->Configurações Empresas.",
							codEmp));
				} else {
					configVO = configsEmpresa.iterator().next();
				}
			}

			PagBemHelper helper = new PagBemHelper(configVO, dwfEntityFacade);
			if (afretamentoVO.asDouble("VLRPEDAGIO") == 0) {
				throw new Exception("Vlr do Pedágio deve ser maior do que zero.");
			}
			BigDecimal numEixosTotal = veiculoVO.asBigDecimalOrZero("NUMEIXOS");
			// Axle count must lie in 2 to 9 inclusive; a missing value counts as 0 and is
			// rejected.
			if (numEixosTotal.intValue() < 2 || numEixosTotal.intValue() > 9) {
				throw new Exception("Para Viagems o Nro de Eixos deve ser maior que 2 e menor que 9");
			}

			DynamicVO rotaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Rota",
					new Object[] { ordemCargaVO.asBigDecimalOrZero("CODROTA") });
			BigDecimal codRotaPagBem = rotaVO.asBigDecimalOrZero("CODROTAPAGBEM");
			if (codRotaPagBem.intValue() == 0) {
				throw new Exception(String.format("Cód. Rota PagBem não informado para Rota %s",
						ordemCargaVO.asBigDecimalOrZero("CODROTA").toString()));
			}
			// Validação de TAG do PagBem
			if ("T".equals(afretamentoVO.asString("FORMAPGTOPEDAGIO"))) {
				JsonObject rootObj = helper.consultarTagSemPararVeiculo(veiculoVO.asString("PLACA").toUpperCase());
				if (!JsonUtils.isEmpty(rootObj)) {
					JsonObject resultadoObj = rootObj.getAsJsonObject("resultado");
					JsonArray tagsObj = resultadoObj.getAsJsonArray("TAGs");
					for (int i = 0; i < tagsObj.size(); i++) {
						JsonElement tagElem = tagsObj.get(i);
						JsonObject tagObj = tagElem.getAsJsonObject();
						boolean isAptoPedagio = JsonUtils.getBoolean(tagObj, "isAptoPedagio");
						if (!isAptoPedagio) {
							throw new Exception(String.format(
									"Veículo %s não possui tag habilitada para vale pedágio. Mensagem retornada pela PagBem: %s",
									veiculoVO.asString("PLACA"), StringUtils.getNullAsEmpty(JsonUtils.getString(tagObj, "mensagem"))));
						}
					}
				}
			}
			final Map<String, Object> pagamentoFinal = new HashMap<String, Object>();
			// The payment row is created and committed in its own transaction before calling
			// PagBem, so its generated CODIGO exists even if the remote call or later steps fail.
			hnd.execWithTX(new JapeSession.TXBlock() {

				@Override
				public void doWithTx() throws Exception {
					DynamicVO pagamentoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("TmsPagamentoAfretamento");
					pagamentoVO.setProperty("TIPO", "PPB");
					pagamentoVO.setProperty("DHINCLUSAO", TimeUtils.getNow());
					pagamentoVO.setProperty("CODEMP", afretamentoVO.asBigDecimal("CODEMP"));
					pagamentoVO.setProperty("ORDEMCARGA", afretamentoVO.asBigDecimal("ORDEMCARGA"));
					pagamentoVO.setProperty("CODAFT", afretamentoVO.asBigDecimal("CODAFT"));

					PersistentLocalEntity persistentPamcard = dwfEntityFacade
							.createEntity("TmsPagamentoAfretamento", (EntityVO) pagamentoVO);
					pagamentoVO = (DynamicVO) persistentPamcard.getValueObject();
					pagamentoFinal.put("pagamentoFinalVO", pagamentoVO);
				}
			});
			final DynamicVO pagamentoFinalVO = (DynamicVO) pagamentoFinal.get("pagamentoFinalVO");
			helper.addComplCadastroMotorista(motoristaVO);
			Map<String, Object> result = helper.executarViagemPedagio(ordemCargaVO, afretamentoVO, proprietarioAnttVO,
					veiculoVO, motoristaVO);
			// A null result means no trip was created, so nothing is linked and the committed
			// payment row stays without IDCONTRATO.
			if (result == null)
				return;
			// The trip id comes back as a number and is formatted with no decimals, e.g. 12345.0
			// becomes "12345", and stored as text in NRORECIBOPEDAG and IDCONTRATO.
			final String idViagemPagBem = String.valueOf(String.format("%.0f", result.get("idViagem")));
			try {
				final DynamicVO configFinalVO = configVO;
				// This second transaction runs only after PagBem has accepted the trip, so a
				// failure here leaves a paid voucher with no local link; the message carries the
				// contract number so it can be reconciled by hand.
				hnd.execWithTX(new JapeSession.TXBlock() {
					@Override
					public void doWithTx() throws Exception {
						// An existing receipt number on the load order is kept; only an empty one
						// is filled with the PagBem trip id and partner.
						if (afretamentoVO.asDouble("VLRPEDAGIO") > 0 && ordemCargaVO.asString("NRORECIBOPEDAG") == null) {
							ordemCargaVO.setProperty("NRORECIBOPEDAG", idViagemPagBem);
							ordemCargaVO.setProperty("CODPARCPEDAG", configFinalVO.asBigDecimal("CODPARCPB"));
							persistenLocal.setValueObject((EntityVO) ordemCargaVO);
						}
						afretamentoVO.setProperty("CODPGTOPED", pagamentoFinalVO.asBigDecimal("CODIGO"));
						persistentAfretamento.setValueObject((EntityVO) afretamentoVO);
						PersistentLocalEntity persistentPagamento = dwfEntityFacade
								.findEntityByPrimaryKey("TmsPagamentoAfretamento", pagamentoFinalVO.asBigDecimal("CODIGO"));
						DynamicVO pagamentoVO = (DynamicVO) persistentPagamento.getValueObject();
						pagamentoVO.setProperty("IDCONTRATO", idViagemPagBem);
						persistentPagamento.setValueObject((EntityVO) pagamentoVO);
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				throw new Exception(String.format("Falha ao alterar o afretamento. Número do contrato: %s",
						idViagemPagBem));
			}
			Collection<DynamicVO> itensAfretamentoAdiantamento = dwfEntityFacade
					.findByDynamicFinderAsVO(new FinderWrapper("TmsItensAfretamento",
							"this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.CODAFT = ? AND this.CODTIPCOB = ?",
							new Object[] { afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA"),
									afretamentoVO.asBigDecimal("CODAFT"), "8" }));
			for (DynamicVO itemAftVO : itensAfretamentoAdiantamento) {
				// Only advances with a financial record are settled, and only when
				// BAIXARFINPEDAGPB is "S" in the configuration in use.
				if (itemAftVO.asBigDecimal("NUFIN") != null && "S".equals(configVO.asString("BAIXARFINPEDAGPB"))) {
					try {
						helper.baixarAdiantamento(hnd, itemAftVO.asBigDecimal("NUFIN"), usuarioLogado, configVO);
					} catch (Exception e) {
						e.printStackTrace();
						String mensagem = String.format(
								"Foi efetivada o pagamento do pedágio da Empresa %s e Ordem de carga %s na Pagbem, porém não foi possível realizar a baixa no sistema.\nA baixa precisará ser feita manualmente, número único financeiro %s.\nMensagem ao baixar: %s",
								afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA"),
								itemAftVO.asBigDecimal("NUFIN"), e.getMessage());
						// The notification is queued in its own transaction so it is persisted
						// even though the exception below aborts the service.
						hnd.execWithTX(new JapeSession.TXBlock() {

							@Override
							public void doWithTx() throws Exception {
								Collection<PersistentLocalEntity> persistentUsuarios = dwfEntityFacade
										.findByDynamicFinder(new FinderWrapper("Usuario", "this.PODEALTERARPEF = 'S'"));
								// If no user with PODEALTERARPEF = 'S' has an e-mail, nothing is
								// queued and only the exception reports the failure.
								ArrayList<String> emails = new ArrayList<String>();
								BigDecimal codFila = null;
								for (PersistentLocalEntity persistent : persistentUsuarios) {
									DynamicVO usuarioVO = (DynamicVO) persistent.getValueObject();
									String email = usuarioVO.asString("EMAIL");
									if (StringUtils.getEmptyAsNull(email) != null) {
										emails.add(email);
									}
								}
								// The first address becomes the queue message itself and its
								// CODFILA is reused; every later address is added as an extra
								// recipient of that same message.
								for (int i = 0; i < emails.size(); i++) {
									String email = emails.get(i);
									if (i == 0) {
										DynamicVO emailFilaVO = (DynamicVO) dwfEntityFacade
												.getDefaultValueObjectInstance("MSDFilaMensagem");
										emailFilaVO.setProperty("ASSUNTO", "Falha ao baixar financeiro de pedágio");

										// Encoding to ISO-8859-1 and back replaces characters
										// outside that charset with "?" before the text is stored.
										emailFilaVO.setProperty("MENSAGEM",
												new String(mensagem.getBytes("ISO-8859-1"), "ISO-8859-1")
														.toCharArray());

										emailFilaVO.setProperty("EMAIL", email.trim());
										emailFilaVO.setProperty("CODUSUREMET", usuarioLogado);
										emailFilaVO.setProperty("TIPOENVIO", "E");
										emailFilaVO.setProperty("CODCON", BigDecimal.ZERO);
										// Up to 3 delivery attempts are allowed for the queued
										// message.
										emailFilaVO.setProperty("MAXTENTENVIO", BigDecimal.valueOf(3));
										emailFilaVO.setProperty("STATUS", "Pendente");
										PersistentLocalEntity emailEntity = dwfEntityFacade
												.createEntity("MSDFilaMensagem", (EntityVO) emailFilaVO);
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
						// Rethrowing after queuing the e-mail stops the loop, so advance items
						// after the failed one are not settled in this call even though the
						// voucher is already bought.
						throw new Exception(mensagem);
					}
				}
			}
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Cancels a PagBem voucher bought by the method above, marks the payment as cancelled, unlinks
	 * it from the charter and load order, and reverses the advance financial entries.
	 */
	public void cancelarPedagioAvulso() throws Exception {
		ServiceContext ctx = ServiceContext.getCurrent();
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
			BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");
			BigDecimal codAft = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codAft");
			String motivo = XMLUtils.getAttributeAsString(paramsElem, "motivo");
			String observacao = XMLUtils.getAttributeAsString(paramsElem, "observacao");
			BigDecimal usuarioLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

			PersistentLocalEntity persistenLocal = dwfEntityFacade.findEntityByPrimaryKey("OrdemCarga",
					new Object[] { codEmp, ordemCarga });
			final DynamicVO ordemCargaVO = (DynamicVO) persistenLocal.getValueObject();
			PersistentLocalEntity persistentAfretamento = dwfEntityFacade.findEntityByPrimaryKey("TmsAfretamento",
					new Object[] { codEmp, ordemCarga, codAft });
			final DynamicVO afretamentoVO = (DynamicVO) persistentAfretamento.getValueObject();
			if (!"CONFIRMADO".equals(afretamentoVO.asString("STATUS"))) {
				throw new Exception("O afretamento deve estar confirmado.");
			}
			// Cancellation needs a linked payment of type PPB that is not already cancelled.
			if (afretamentoVO.asBigDecimal("CODPGTOPED") == null) {
				throw new Exception(
						"Não foi localizado o nro da contrato pedágio do Pagbem para realizar o cancelamento.");
			}
			DynamicVO pagamentoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsPagamentoAfretamento",
					afretamentoVO.asBigDecimal("CODPGTOPED"));
			if (!"PPB".equals(pagamentoVO.asString("TIPO"))) {
				throw new Exception("Apenas pedágios pagos pela Pagbem podem ser cancelados por esta opção.");
			}
			if (pagamentoVO.asTimestamp("DHCANCELA") != null) {
				throw new Exception("Contrato pedágio já está cancelado, não será possível cancelar novamente.");
			}
			DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao",
					BigDecimal.ONE);
			if ("S".equals(configVO.asString("USACONFEMPPAGBEM"))) {
				Collection<DynamicVO> configsEmpresa = dwfEntityFacade
						.findByDynamicFinderAsVO(new FinderWrapper("TmsConfigEmpresas",
								"this.CHAVE = 1 AND this.CODEMP = ?", new Object[] { codEmp }));
				if (configsEmpresa.size() == 0) {
					throw new Exception(String.format(
							"Não foi configurada a empresa %s para usar a Pagbem. Realize o cadastro na tela de TMS->Configurações->Configurações Empresas.",
							codEmp));
				} else {
					configVO = configsEmpresa.iterator().next();
				}
			}
			// IDCONTRATO holds the PagBem trip id saved when the voucher was bought.
			String idViagem = pagamentoVO.asString("IDCONTRATO");
			PagBemHelper helper = new PagBemHelper(configVO, dwfEntityFacade);
			Map<String, Object> result = helper.cancelarViagem(idViagem, motivo, observacao);
			// A null result means PagBem did not confirm the cancellation, so no local data
			// changes.
			if (result == null)
				return;
			// The payment is timestamped, not deleted, so it stays as a cancelled record while the
			// charter's CODPGTOPED is cleared to allow a new purchase.
			hnd.execWithTX(new JapeSession.TXBlock() {

				@Override
				public void doWithTx() throws Exception {
					PersistentLocalEntity persistentPagamento = dwfEntityFacade
							.findEntityByPrimaryKey("TmsPagamentoAfretamento", afretamentoVO.asBigDecimal("CODPGTOPED"));
					DynamicVO pagamentoVO = (DynamicVO) persistentPagamento.getValueObject();
					pagamentoVO.setProperty("DHCANCELA", TimeUtils.getNow());
					persistentPagamento.setValueObject((EntityVO) pagamentoVO);
					afretamentoVO.setProperty("CODPGTOPED", null);
					persistentAfretamento.setValueObject((EntityVO) afretamentoVO);
					// The load order is cleared only when it holds a receipt number.
					if (StringUtils.isNotEmpty(ordemCargaVO.asString("NRORECIBOPEDAG"))) {
						ordemCargaVO.setProperty("CODPARCPEDAG", null);
						ordemCargaVO.setProperty("NRORECIBOPEDAG", null);
						persistenLocal.setValueObject((EntityVO) ordemCargaVO);
					}
				}
			});
			Collection<DynamicVO> itensAfretamentoAdiantamento = dwfEntityFacade
					.findByDynamicFinderAsVO(new FinderWrapper("TmsItensAfretamento",
							"this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.CODAFT = ? AND this.CODTIPCOB = ?",
							new Object[] { afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA"),
									afretamentoVO.asBigDecimal("CODAFT"), "8" }));
			for (DynamicVO itemAftVO : itensAfretamentoAdiantamento) {
				// asInt gives 0 for an empty NUFIN, so items without a financial record are
				// skipped.
				if (itemAftVO.asInt("NUFIN") > 0) {
					DynamicVO finVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro",
							itemAftVO.asBigDecimal("NUFIN"));
					PagBemHelper.estornar(hnd, dwfEntityFacade, jdbc, finVO, usuarioLogado);
				}
			}
		} finally {
			// The JDBC session is closed before the Jape session that supplied it.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

}
