package br.com.meldaria.logistica.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.DefaultReferenceProxy;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.VOProperty;
import br.com.meldaria.logistica.helper.EfreteHelper;
import br.com.meldaria.logistica.helper.IPamcardConstantes;
import br.com.meldaria.logistica.helper.PamcardHelper;
import br.com.meldaria.logistica.helper.SigaFacilHelper;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.nfe.SanNFeSession;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import org.jdom.Element;

public class IntegracaoService {

	/**
	 * Builds a preview of a Pamcard contract change: the items sent in the request are inserted,
	 * the freight values are recalculated, and everything is rolled back. Only the recalculated
	 * fields of the afretamento are returned to the caller.
	 */
	public void getResumoAlterarContratoPamcard() throws Exception {
		ServiceContext ctx = ServiceContext.getCurrent();
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			final BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
			final BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");
			final BigDecimal codAft = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codAft");
			@SuppressWarnings("unchecked")
			final List<Element> itensElem = paramsElem.getChildren("item");
			JapeSession.putProperty(CentralCertificacaoUtils.IGNORAR_REGRAS, Boolean.TRUE);
			PersistentLocalEntity persistentAfretamento = dwfEntityFacade.findEntityByPrimaryKey("TmsAfretamento",
					new Object[] { codEmp, ordemCarga, codAft });
			final DynamicVO afretamentoVO = (DynamicVO) persistentAfretamento.getValueObject();
			// Configuration row 1 is the global one. When USACONFEMPPAMCARD is "S" it is replaced
			// by the company's own row, so the CODEMP check below applies to whichever row ended
			// up in use.
			DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);
			if ("S".equals(configVO.asString("USACONFEMPPAMCARD"))) {
				Collection<DynamicVO> configsEmpresa = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsConfigEmpresas", "this.CHAVE = 1 AND this.CODEMP = ?", new Object[] { codEmp }));
				if (configsEmpresa.size() == 0) {
					throw new Exception(String.format("Não foi configurada a empresa %s para usar a Pamcard. Realize o cadastro na tela de TMS->Configurações->Configurações Empresas.", codEmp));
				}
				// If several company rows match, the first one returned is used.
				configVO = configsEmpresa.iterator().next();
			}
			if (configVO.asBigDecimal("CODEMP") == null) {
				throw new Exception("Não foi configurada a empresa que será utilizado nas integrações com a Pamcard. Verifique a tela de TMS->Configurações.");
			}
			// A contract can only be amended once Pamcard has issued one, and CODPGTO holds that
			// contract number.
			if (afretamentoVO.asBigDecimal("CODPGTO") == null) {
				throw new Exception("Afretamento sem número de contrato na Pamcard, não será possível alterar.");
			}
			try {
				hnd.execWithTX(new JapeSession.TXBlock() {

					@Override
					public void doWithTx() throws Exception {
						// Set inside the transaction so that TMS validations do not block the
						// temporary item inserts.
						JapeSession.putProperty("nao.validar.tms", Boolean.TRUE);
						for (Element itemElem : itensElem) {
							final BigDecimal codTipoCob = XMLUtils.getAttributeAsBigDecimal(itemElem, "CODTIPCOB");
							final BigDecimal valor = XMLUtils.getAttributeAsBigDecimal(itemElem, "VALOR");
							final String observacao = XMLUtils.getAttributeAsString(itemElem, "OBSERVACAO");
							DynamicVO itemVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("TmsItensAfretamento");
							itemVO.setProperty("CODEMP", codEmp);
							itemVO.setProperty("ORDEMCARGA", ordemCarga);
							itemVO.setProperty("CODAFT", codAft);
							itemVO.setProperty("CODTIPCOB", codTipoCob);
							itemVO.setProperty("VALOR", valor);
							itemVO.setProperty("OBSERVACAO", observacao);
							dwfEntityFacade.createEntity("TmsItensAfretamento", (EntityVO) itemVO);
						}
						PamcardHelper.calcularValoresAfretamento(afretamentoVO);
						// Always thrown on purpose: the items created above exist only inside this
						// transaction, so PamcardHelper.calcularValoresAfretamento can compute the
						// amended totals into afretamentoVO and the rollback then discards those
						// items. Only the values left in the in-memory VO survive.
						throw new ServiceCanceledException();
					}
				});
			} catch (ServiceCanceledException e) {
				/*Não fazer nada, ela é disparada para cancelar a transação.*/
			} catch (Exception e) {
				throw e;
			}
			// The response gets one CDATA element per filled property of the recalculated VO. Null
			// values and reference proxies to related entities are left out, so the caller only
			// sees plain fields.
			Iterator<VOProperty> ite = afretamentoVO.iterator();
			while (ite.hasNext()) {
				VOProperty prop = ite.next();
				String propName = prop.getName();
				Object propValue = prop.getValue();
				if ((!(prop.getValue() instanceof DefaultReferenceProxy)) && (propValue != null)) {
					XMLUtils.addCDATAContentElement(ctx.getBodyElement(), propName, propValue);
				}
			}
		} finally {
			// The NF-e session is closed before the Jape session, on both success and error.
			SanNFeSession.end();
			JapeSession.close(hnd);
		}
	}

	/**
	 * Emite um contrato de frete da Sigafacil
	 */
	public void emiteContratoSigaFacil() throws Exception {
		@SuppressWarnings("resource")
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			final ServiceContext ctx = ServiceContext.getCurrent();
			final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			final BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
			final BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");
			final BigDecimal codAft = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codAft");
			JapeSession.putProperty(CentralCertificacaoUtils.IGNORAR_REGRAS, Boolean.TRUE);
			PersistentLocalEntity persistentAfretamento = dwfEntityFacade.findEntityByPrimaryKey("TmsAfretamento",
					new Object[] { codEmp, ordemCarga, codAft });
			final DynamicVO afretamentoVO = (DynamicVO) persistentAfretamento.getValueObject();
			SigaFacilHelper helper = new SigaFacilHelper();
			helper.gerarViagem(afretamentoVO);
			XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "mensagem", "Contrato de frete gerado com sucesso.");
		} finally {
			// finally para eliminar o hnd
			JapeSession.close(hnd);
		}
	}

	/**
	 * Unlike the issue call, this does not set IGNORAR_REGRAS, and it hands the session handle to
	 * the helper.
	 */
	public void efetivarViagemSigaFacil() throws Exception {
		final ServiceContext ctx = ServiceContext.getCurrent();
		@SuppressWarnings("resource")
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			final BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
			final BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");
			final BigDecimal codAft = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codAft");
			PersistentLocalEntity persistentAfretamento = dwfEntityFacade.findEntityByPrimaryKey("TmsAfretamento",
					new Object[] { codEmp, ordemCarga, codAft });
			final DynamicVO afretamentoVO = (DynamicVO) persistentAfretamento.getValueObject();
			SigaFacilHelper helper = new SigaFacilHelper();
			helper.confirmarCarregamento(hnd, afretamentoVO);
			XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "mensagem", "Confirmação do contrato de frete realizado com sucesso.");
		} finally {
			// finally para eliminar o hnd
			JapeSession.close(hnd);
		}
	}

	public void cancelarViagemSigaFacil() throws Exception {
		@SuppressWarnings("resource")
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			final ServiceContext ctx = ServiceContext.getCurrent();
			final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			final BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
			final BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");
			final BigDecimal codAft = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codAft");
			PersistentLocalEntity persistentAfretamento = dwfEntityFacade.findEntityByPrimaryKey("TmsAfretamento",
					new Object[] { codEmp, ordemCarga, codAft });
			final DynamicVO afretamentoVO = (DynamicVO) persistentAfretamento.getValueObject();
			SigaFacilHelper helper = new SigaFacilHelper();
			helper.cancelarCarregamento(afretamentoVO);
			XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "mensagem", "Cancelamento do contrato de frete realizado com sucesso.");
		} finally {
			// finally para eliminar o hnd
			JapeSession.close(hnd);
		}
	}

	/**
	 * Issues a paid e-Frete CIOT. The final false passed to gerarCIOT separates this from the
	 * free-contract variant below.
	 */
	public void emiteContratoPagoEfrete() throws Exception {
		final ServiceContext ctx = ServiceContext.getCurrent();
		@SuppressWarnings("resource")
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			final BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
			final BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");
			final BigDecimal codAft = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codAft");
			JapeSession.putProperty(CentralCertificacaoUtils.IGNORAR_REGRAS, Boolean.TRUE);
			PersistentLocalEntity persistentAfretamento = dwfEntityFacade.findEntityByPrimaryKey("TmsAfretamento",
					new Object[] { codEmp, ordemCarga, codAft });
			final DynamicVO afretamentoVO = (DynamicVO) persistentAfretamento.getValueObject();
			EfreteHelper helper = new EfreteHelper();
			helper.gerarCIOT(ctx, hnd, afretamentoVO, false);
		} finally {
			// finally para eliminar o hnd
			JapeSession.close(hnd);
		}
	}

	/**
	 * Same flow as emiteContratoPagoEfrete, but passes true to gerarCIOT.
	 */
	public void emiteContratoGratuitoEfrete() throws Exception {
		final ServiceContext ctx = ServiceContext.getCurrent();
		@SuppressWarnings("resource")
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			final BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
			final BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");
			final BigDecimal codAft = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codAft");
			JapeSession.putProperty(CentralCertificacaoUtils.IGNORAR_REGRAS, Boolean.TRUE);
			PersistentLocalEntity persistentAfretamento = dwfEntityFacade.findEntityByPrimaryKey("TmsAfretamento",
					new Object[] { codEmp, ordemCarga, codAft });
			final DynamicVO afretamentoVO = (DynamicVO) persistentAfretamento.getValueObject();
			EfreteHelper helper = new EfreteHelper();
			helper.gerarCIOT(ctx, hnd, afretamentoVO, true);
		} finally {
			// finally para eliminar o hnd
			JapeSession.close(hnd);
		}
	}

	/**
	 * Cancels the e-Frete CIOT in its own transaction, then reverses every advance-payment item
	 * that has a financial record. The reversals run after that transaction, so a failure there
	 * leaves the CIOT already cancelled.
	 */
	public void cancelaContratoEfrete() throws Exception {
		final ServiceContext ctx = ServiceContext.getCurrent();
		@SuppressWarnings("resource")
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			final BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
			final BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");
			final BigDecimal codAft = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codAft");
			final String motivo = XMLUtils.getContentChildAsString(paramsElem, "motivo");
			final BigDecimal usuarioLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			PersistentLocalEntity persistentAfretamento = dwfEntityFacade.findEntityByPrimaryKey("TmsAfretamento",
					new Object[] { codEmp, ordemCarga, codAft });
			final DynamicVO afretamentoVO = (DynamicVO) persistentAfretamento.getValueObject();
			EfreteHelper helper = new EfreteHelper();
			hnd.execWithTX(new JapeSession.TXBlock() {

				@Override
				public void doWithTx() throws Exception {
					helper.cancelarCIOT(afretamentoVO, motivo);
				}
			});
			Collection<DynamicVO> itensAfretamentoAdiantamento = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsItensAfretamento", 
					"this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.CODAFT = ? AND this.CODTIPCOB = ?", 
				new Object[] { afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA"), 
				afretamentoVO.asBigDecimal("CODAFT"), IPamcardConstantes.ADIANTAMENTO_FRETE }));
			for (DynamicVO itemAftVO : itensAfretamentoAdiantamento) {
				// A NUFIN of zero or less means no financial record was generated for the item, so
				// there is nothing to reverse.
				if (itemAftVO.asInt("NUFIN") > 0) {
					DynamicVO finVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", itemAftVO.asBigDecimal("NUFIN"));
					EfreteHelper.estornar(hnd, dwfEntityFacade, jdbc, finVO, usuarioLogado, "adiantamento");
				}
			}
			XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "mensagem", "Cancelamento do contrato de frete realizado com sucesso.");
		} finally {
			// The JDBC wrapper is closed before the session that created it.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Sets the value of the first item of the given charge type on the afretamento and keeps the
	 * linked order and financial record in step with it. If no such item exists, nothing happens.
	 */
	public static void atualizarItemFrete(EntityFacade dwfEntityFacade, DynamicVO afretamentoVO, BigDecimal codTipoCobranca, BigDecimal novoValor) throws Exception {
		Collection<PersistentLocalEntity> persistents = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("TmsItensAfretamento", 
				"this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.CODAFT = ? AND this.CODTIPCOB = ?", 
			new Object[] { afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA"), 
			afretamentoVO.asBigDecimal("CODAFT"), codTipoCobranca }));
		if (persistents.size() > 0) {
			PersistentLocalEntity persistent = persistents.iterator().next();
			DynamicVO itemAfretamentoVO = (DynamicVO) persistent.getValueObject();
			itemAfretamentoVO.setProperty("VALOR", novoValor);
			BigDecimal nuNota = itemAfretamentoVO.asBigDecimal("NUNOTA");
			// A null value counts as zero. Zeroing an item cancels its order and unlinks NUNOTA
			// and NUFIN. With no order, the new value is not saved in this branch.
			if (BigDecimalUtil.getValueOrZero(novoValor).doubleValue() == 0) {
				if (nuNota != null) {
					BigDecimal usuarioLogado = ((AuthenticationInfo) ServiceContext.getCurrent().getAutentication()).getUserID();
					OrdemCargaTMSService.cancelarPedido(nuNota, usuarioLogado, dwfEntityFacade);
					itemAfretamentoVO.setProperty("NUNOTA", null);
					itemAfretamentoVO.setProperty("NUFIN", null);
					persistent.setValueObject((EntityVO) itemAfretamentoVO);
				}
			} else {
				if (nuNota != null) {
					Collection<DynamicVO> itens = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] { nuNota }));
					ArrayList<DynamicVO> itensToUpdate = new ArrayList<DynamicVO>();
					CACHelper cacHelper = new CACHelper();
					// Marks the change as coming from the purchase/sales central, so item
					// recalculation and the rule bus accept it.
					JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);
					for (DynamicVO itemVO : itens) {
						BigDecimal oldVlrUnit = itemVO.asBigDecimal("VLRUNIT");
						// Every line of the order gets the new unit price. The previous price is
						// passed in so recalculation starts from the old value; an empty string
						// stands in for a null price.
						itemVO.setProperty("VLRUNIT", novoValor);
						CentralItemNota centralItemNota = new CentralItemNota();
						centralItemNota.recalcularValores("VLRUNIT", StringUtils.getNullAsEmpty(oldVlrUnit), itemVO, nuNota);
						itensToUpdate.add(itemVO);
					}
					// All changed lines go through a single rule-bus call. Only the first error is
					// reported, and the rest are dropped.
					BarramentoRegra.DadosBarramento dadosBarramentoItem = cacHelper.incluirAlterarItem(nuNota, ServiceContext.getCurrent(), null, false, itensToUpdate);
					Collection<Exception> errosItem = dadosBarramentoItem.getErros();
					if (errosItem.size() > 0) {
						throw new Exception("Não foi possível atualizar o Lote do pedido. Erro solicitado: " + errosItem.iterator().next());
					}
					Collection<PersistentLocalEntity> financeiros = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro", "this.NUNOTA = ?", new Object[] { nuNota }));
					// The item is relinked to the first financial record of the order. If there is
					// none, the new VALOR is not saved in this branch.
					if (financeiros.size() > 0) {
						DynamicVO finVO = (DynamicVO) ((PersistentLocalEntity) financeiros.iterator().next()).getValueObject();
						itemAfretamentoVO.setProperty("NUFIN", finVO.asBigDecimal("NUFIN"));
						persistent.setValueObject((EntityVO) itemAfretamentoVO);
					}
				} else {
					// The item is saved first and then read again, so that gerarPedido gets the
					// entity in its updated state.
					persistent.setValueObject((EntityVO) itemAfretamentoVO);
					persistents = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("TmsItensAfretamento", 
							"this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.CODAFT = ? AND this.CODTIPCOB = ?", 
						new Object[] { afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA"), 
						afretamentoVO.asBigDecimal("CODAFT"), codTipoCobranca }));
					persistent = persistents.iterator().next();
					DynamicVO ordemCargaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemCarga", 
							new Object[] { afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA") });
					DynamicVO veiculoVO = ordemCargaVO.asDymamicVO("Veiculo");
					// Orders are only generated for vehicles not owned by the company (PROPRIO
					// other than "S").
					if (!"S".equals(veiculoVO.asString("PROPRIO"))) {
						DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);
						boolean gerarPedido = true;
						// Toll items only produce an order when FORMAPGTOPEDAGIO is "P" or "T".
						// Every other charge type always does.
						if (IPamcardConstantes.PEDAGIO_FRETE.equals(codTipoCobranca)) {
							if (("P".equals(afretamentoVO.asString("FORMAPGTOPEDAGIO"))) 
									|| ("T".equals(afretamentoVO.asString("FORMAPGTOPEDAGIO")))) {
								gerarPedido = true;
							} else {
								gerarPedido = false;
							}
						}
						if (gerarPedido) {
							OrdemCargaTMSService.gerarPedido(afretamentoVO, persistent, veiculoVO, ordemCargaVO, configVO);
						}
					}
				}
			}
		}
	}
}
