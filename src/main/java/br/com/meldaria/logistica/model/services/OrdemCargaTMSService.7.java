package br.com.meldaria.logistica.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.logistica.helper.IPamcardConstantes;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.CentralFaturamento;
import br.com.meldaria.modelcore.comercial.ConfirmacaoNotaHelper;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Collection;
import org.jdom.Element;

/**
 * Builds the purchase order for a confirmed freight-hire item and undoes it again. Both paths keep
 * TmsItensAfretamento.NUNOTA and NUFIN in step with the order and its financial titles.
 */
public class OrdemCargaTMSService {

	/**
	 * Creates, confirms and links an order for one freight-hire item. It does nothing unless the
	 * charge type has a CODTIPOPER, the item has no order yet and its VALOR is not zero, so
	 * calling it twice on the same item never creates a second order.
	 */
	public static void gerarPedido(DynamicVO afretamentoVO, PersistentLocalEntity itemAfretamento, DynamicVO veiculoVO, DynamicVO ordemCargaVO, DynamicVO configVO) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		DynamicVO itemAfretamentoVO = (DynamicVO) itemAfretamento.getValueObject();
		DynamicVO tipoCobrancaVO = itemAfretamentoVO.asDymamicVO("TmsTipoCobrancaAfretamento");
		SimpleDateFormat dhFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");
		if (tipoCobrancaVO.asBigDecimal("CODTIPOPER") != null && itemAfretamentoVO.asBigDecimal("NUNOTA") == null && itemAfretamentoVO.asDouble("VALOR") != 0) {
			// Caso seja pedagio, a configuração GERFINPEDROT esteja ativa e o afretamento não tiver sido solicitado através do modulo de roteirizar, sai do processo
			if (
					"S".equals(configVO.asString("GERFINPEDROT")) &&
					IPamcardConstantes.PEDAGIO_FRETE.equals(itemAfretamentoVO.asBigDecimal("CODTIPCOB")) &&
					!"S".equals(afretamentoVO.asString("ROTEIRIZAR"))) {
				// Toll items are left without an order when GERFINPEDROT is on and the hire did
				// not come from routing.
				return;
			}

			BigDecimal codParc = veiculoVO.asBigDecimal("CODPARCPROPANTT");
			// Caso a opção de configuração USAPARCDIFAFT esteja ativa
			// verifica na viagem afretada qual o parceiro será utilizado para cobrar o afretamento
			if ("S".equals(configVO.asString("USAPARCDIFAFT")) && afretamentoVO.asBigDecimal("CODPARC") != null) {
				// The partner from the hire replaces the vehicle's ANTT owner only when
				// USAPARCDIFAFT is "S" and the hire has a partner set.
				codParc = afretamentoVO.asBigDecimal("CODPARC");
			}
			
			// codParc must point to an existing partner, because TIPPESSOA, SIMPLES and MEIRJ are
			// read from it right after.
			DynamicVO proprietarioAntt = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[]{codParc});

			DynamicVO topVO = null;
			BigDecimal codNat = null;
			// The order of these checks matters. A natural person is matched first, then Simples,
			// then MEI, then the default. So a natural person also flagged as Simples takes the
			// natural-person nature, not the Simples one.
			if ("F".equals(proprietarioAntt.asString("TIPPESSOA"))) {
				if (tipoCobrancaVO.asInt("CODTIPOPERSIMPLES") == 0) {
					throw new Exception("Não foi configurado a TOP para pessoa física e simples nacional no tipo de cobrança p/ afretamento " + tipoCobrancaVO.asInt("CODTIPCOB"));
				}
				if (tipoCobrancaVO.asInt("CODNATPFISICA") == 0) {
					throw new Exception("Não foi configurado a 'Natureza Pessoa Física' no tipo de cobrança p/ afretamento " + tipoCobrancaVO.asInt("CODTIPCOB"));
				}
				codNat = tipoCobrancaVO.asBigDecimalOrZero("CODNATPFISICA");
				Collection<DynamicVO> tops = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ? ", new Object[]{tipoCobrancaVO.asBigDecimal("CODTIPOPERSIMPLES")}));
				// This assumes the finder returns at least one operation type. If the code has no
				// row, next() throws NoSuchElementException.
				topVO = tops.iterator().next();
				
			} else if ("S".equals(proprietarioAntt.asString("SIMPLES"))) {
				if (tipoCobrancaVO.asInt("CODTIPOPERSIMPLES") == 0) {
					throw new Exception("Não foi configurado a TOP para pessoa física e simples nacional no tipo de cobrança p/ afretamento " + tipoCobrancaVO.asInt("CODTIPCOB"));
				}
				if (tipoCobrancaVO.asInt("CODNATSIMPLES") == 0) {
					throw new Exception("Não foi configurado a 'Natureza Optante Simples' no tipo de cobrança p/ afretamento " + tipoCobrancaVO.asInt("CODTIPCOB"));
				}
				codNat = tipoCobrancaVO.asBigDecimalOrZero("CODNATSIMPLES");
				Collection<DynamicVO> tops = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ? ", new Object[]{tipoCobrancaVO.asBigDecimal("CODTIPOPERSIMPLES")}));
				topVO = tops.iterator().next();
				
			} else if ("S".equals(proprietarioAntt.asString("MEIRJ"))) {
				if (tipoCobrancaVO.asInt("CODNATMEI") == 0) {
					throw new Exception("Não foi configurado a Natureza para o Parceiro do tipo MEI no tipo de cobrança p/ afretamento " + tipoCobrancaVO.asInt("CODTIPCOB"));
				}
				codNat = tipoCobrancaVO.asBigDecimalOrZero("CODNATMEI");
				// MEI partners keep the default operation type and change only the nature.
				Collection<DynamicVO> tops = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ? ", new Object[]{tipoCobrancaVO.asBigDecimal("CODTIPOPER")}));
				topVO = tops.iterator().next();
			
			} else {
				if (tipoCobrancaVO.asInt("CODNAT") == 0) {
					throw new Exception("Não foi configurado a Natureza para o tipo de cobrança p/ afretamento " + tipoCobrancaVO.asInt("CODTIPCOB"));
				}
				codNat = tipoCobrancaVO.asBigDecimalOrZero("CODNAT");
				Collection<DynamicVO> tops = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ? ", new Object[]{tipoCobrancaVO.asBigDecimal("CODTIPOPER")}));
				topVO = tops.iterator().next();
			}

			BigDecimal codTipVenda = tipoCobrancaVO.asBigDecimal("CODTIPVENDAAFT");
			if ("TAC".equals(ordemCargaVO.asString("TIPOTRANSPORTADOR"))) {
				// Carriers of type TAC use their own negotiation type. If that field is empty, the
				// check below stops the process even when CODTIPVENDAAFT is set.
				codTipVenda = tipoCobrancaVO.asBigDecimal("CODTIPVENDAAFTTAC");
			}
			if (codTipVenda == null) {
				throw new Exception("Não será possível confirmar o afretamento. É necessário configurar um Tipo de Negociação para o afretamento na tela 'Tipo de Cobrança p/ Afretamento' do TMS");
			}
			if (configVO.asBigDecimal("CODPRODAFT") == null) {
				throw new Exception("Não será possível confirmar o afretamento. É necessário configurar um Produto para o afretamento na tela 'Configuração TMS'");
			}

			Collection<DynamicVO> negociacoes = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TipoNegociacao", "this.CODTIPVENDA = ? ", new Object[]{codTipVenda}));
			DynamicVO negociacaoVO = negociacoes.iterator().next();

			Element cabecalhoElem = new Element("cabecalho");
			cabecalhoElem.addContent(new Element("NUNOTA").setText(null));
			if ("S".equals(configVO.asString("USANROCARTAOPEDAFT"))) {
				if ("C".equals(afretamentoVO.asString("FORMAPGTOADIANT")) && IPamcardConstantes.ADIANTAMENTO_FRETE.equals(tipoCobrancaVO.asBigDecimal("CODTIPCOB"))) {
					String nroCartao = StringUtils.getNullAsEmpty(afretamentoVO.asString("NROCARTAOADIANT"));
					// Keeps only the last 7 characters of the card number as the note number. For
					// example, "1234567890" becomes "4567890". Shorter or empty values are kept as
					// they are.
					nroCartao = nroCartao.length() > 7 ? nroCartao.substring(nroCartao.length() - 7) : nroCartao;
					cabecalhoElem.addContent(new Element("NUMNOTA").setText(nroCartao));
				} else if ("C".equals(afretamentoVO.asString("FORMAPGTOSALDO")) && IPamcardConstantes.SALDO_FRETE.equals(tipoCobrancaVO.asBigDecimal("CODTIPCOB"))) {
					String nroCartao = StringUtils.getNullAsEmpty(afretamentoVO.asString("NROCARTAOSALDO"));
					nroCartao = nroCartao.length() > 7 ? nroCartao.substring(nroCartao.length() - 7) : nroCartao;
					cabecalhoElem.addContent(new Element("NUMNOTA").setText(nroCartao));
				} else {
					// Any other combination, including a card payment whose charge type does not
					// match, falls back to note number "0".
					cabecalhoElem.addContent(new Element("NUMNOTA").setText("0"));
				}
			} else {
				cabecalhoElem.addContent(new Element("NUMNOTA").setText("0"));
			}
			cabecalhoElem.addContent(new Element("SERIENOTA").setText(""));
			cabecalhoElem.addContent(new Element("CODEMP").setText(itemAfretamentoVO.asBigDecimal("CODEMP").toString()));
			cabecalhoElem.addContent(new Element("CODPARC").setText(codParc.toString()));
			cabecalhoElem.addContent(new Element("CODNAT").setText(codNat.toString()));
				cabecalhoElem.addContent(new Element("CODCENCUS").setText(ordemCargaVO.asBigDecimalOrZero("CODCENCUS").toString()));
			cabecalhoElem.addContent(new Element("CODPROJ").setText(tipoCobrancaVO.asBigDecimalOrZero("CODPROJ").toString()));
			// The negotiation date is the hire's inclusion date without the time, while DHTIPVENDA
			// below uses date and time, so the negotiation version in force is the one picked.
			cabecalhoElem.addContent(new Element("DTNEG").setText(dtFormat.format(afretamentoVO.asTimestamp("DHINCLUSAOAFRETAMENTO"))));
			cabecalhoElem.addContent(new Element("CODTIPOPER").setText(topVO.asBigDecimal("CODTIPOPER").toString()));
			cabecalhoElem.addContent(new Element("TIPMOV").setText(topVO.asString("TIPMOV")));
			cabecalhoElem.addContent(new Element("CODTIPVENDA").setText(negociacaoVO.asBigDecimal("CODTIPVENDA").toString()));
			cabecalhoElem.addContent(new Element("DHTIPVENDA").setText(dhFormat.format(negociacaoVO.asTimestamp("DHALTER"))));
			cabecalhoElem.addContent(new Element("ORDEMCARGA").setText(afretamentoVO.asBigDecimal("ORDEMCARGA").toString()));
			cabecalhoElem.addContent(new Element("CODVEICULO").setText(veiculoVO.asBigDecimal("CODVEICULO").toString()));
			cabecalhoElem.addContent(new Element("OBSERVACAO").setText(tipoCobrancaVO.asString("DESCRICAO")));
			cabecalhoElem.addContent(new Element("CODAFT").setText(afretamentoVO.asBigDecimal("CODAFT").toString()));

			// incluir cabeçalho do pedido
			CACHelper cacHelper = new CACHelper();
			// The header has to exist before the item, because the item is added under the NUNOTA
			// that comes back here.
			BarramentoRegra barramento = cacHelper.incluirAlterarCabecalho(ServiceContext.getCurrent(), cabecalhoElem);
			DynamicVO cabecalhoNotaVO = (DynamicVO) barramento.getState().getNewVO();
			BigDecimal nuNota = cabecalhoNotaVO.asBigDecimal("NUNOTA");

			// incluir item do pedido
			Element itensElem = new Element("itens");
			BigDecimal codProd = configVO.asBigDecimal("CODPRODAFT");
			// A product set on the charge type takes priority over the product from the TMS
			// configuration.
			if (tipoCobrancaVO.asBigDecimal("CODPRODPED") != null) {
				codProd = tipoCobrancaVO.asBigDecimal("CODPRODPED");
			}

			Element itemElem = new Element("item");
			itemElem.addContent(new Element("NUNOTA").setText(null));
			itemElem.addContent(new Element("SEQUENCIA").setText("1"));
			itemElem.addContent(new Element("CODPROD").setText(codProd.toString()));
			itemElem.addContent(new Element("QTDNEG").setText("1"));
			// A single item with quantity 1 and unit value equal to the hire value, so the order
			// total is VALOR.
			itemElem.addContent(new Element("VLRUNIT").setText(itemAfretamentoVO.asBigDecimalOrZero("VALOR").toString()));
			itensElem.addContent(itemElem);

			cacHelper.incluirAlterarItem(nuNota, ServiceContext.getCurrent(), itensElem, true);

			// confirma o pedido
			BarramentoRegra barramentoConfirmacao = BarramentoRegra.build(CentralFaturamento.class, "regrasConfirmacaoSilenciosa.xml", AuthenticationInfo.getCurrent());
			// Confirmation runs with silent validation, using the silent rule set.
			barramentoConfirmacao.setValidarSilencioso(true);
			ConfirmacaoNotaHelper.confirmarNota(nuNota, barramentoConfirmacao);

			Collection<PersistentLocalEntity> financeiros = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro", "this.NUNOTA = ?", new Object[]{nuNota}));
			// NUNOTA is written to the item before the titles are read, so the item stays linked
			// even when no title is generated.
			itemAfretamentoVO.setProperty("NUNOTA", nuNota);
			itemAfretamento.setValueObject((EntityVO) itemAfretamentoVO);
			if (financeiros.size() > 0) {
				boolean isFirst = true;
				// The first title reuses the existing item and takes its NUFIN and split value.
				// For example, a value of 1000 split into 600 and 400 leaves this item at 600.
				for (PersistentLocalEntity financeiro : financeiros) {
					DynamicVO finVO = (DynamicVO) financeiro.getValueObject();
					finVO.setProperty("HISTORICO", tipoCobrancaVO.asString("DESCRICAO"));
					financeiro.setValueObject((EntityVO) finVO);
					if (isFirst) {
						itemAfretamentoVO.setProperty("NUFIN", finVO.asBigDecimal("NUFIN"));
						itemAfretamentoVO.setProperty("VALOR", finVO.asBigDecimal("VLRDESDOB"));
						itemAfretamento.setValueObject((EntityVO) itemAfretamentoVO);
						isFirst = false;
					} else {
						//Criar um item no afretamento por parcela do financeiro gerado.
						itemAfretamentoVO = itemAfretamentoVO.buildClone();
						itemAfretamentoVO.setPrimaryKey(null);
						itemAfretamentoVO.setProperty("SEQUENCIA", null);
						itemAfretamentoVO.setProperty("NUFIN", finVO.asBigDecimal("NUFIN"));
						itemAfretamentoVO.setProperty("VALOR", finVO.asBigDecimal("VLRDESDOB"));
						dwfEntityFacade.createEntity("TmsItensAfretamento", (EntityVO) itemAfretamentoVO);
					}
				}
			}
		}
	}

	/**
	 * Service call that reverses a confirmed hire. It reads codEmp, ordemCarga and codAft from the
	 * params element of the request.
	 */
	public void desfazerConfirmacaoAfretamento() throws Exception {
		JapeSession.SessionHandle hnd = null;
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
			BigDecimal codAft = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codAft");
			BigDecimal usuarioLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

			// These session flags are set before any entity change, so the TMS validations and the
			// purchase/sales central rules treat the updates below accordingly.
			JapeSession.putProperty("nao.validar.tms", Boolean.TRUE);
			JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);

			PersistentLocalEntity persistentAfretamento = dwfEntityFacade.findEntityByPrimaryKey("TmsAfretamento", new Object[]{codEmp, ordemCarga, codAft});
			DynamicVO afretamentoVO = (DynamicVO) persistentAfretamento.getValueObject();

			// Only CONFIRMED hires whose payment has not been issued (VE, CE) or made effective
			// (VF, CF) can be reversed.
			if (!"CONFIRMADO".equals(afretamentoVO.asString("STATUS"))) {
				throw new Exception("Só é possível desfazer afretamentos confirmados.");
			} else if ("VF".equals(afretamentoVO.asString("STATUSPGTO")) || "CF".equals(afretamentoVO.asString("STATUSPGTO"))) {
				throw new Exception("Viagem/contrato já está efetivado, não será possível cancelar.");
			} else if ("VE".equals(afretamentoVO.asString("STATUSPGTO")) || "CE".equals(afretamentoVO.asString("STATUSPGTO"))) {
				throw new Exception("Viagem/contrato já emitido, não será possível cancelar.");
			}

			// The hire status is cleared before the items are processed. Any exception further
			// down stops the whole process after this change has been made.
			afretamentoVO.setProperty("STATUS", null);
			afretamentoVO.setProperty("STATUSPGTO", null);
			persistentAfretamento.setValueObject((EntityVO) afretamentoVO);

			Collection<PersistentLocalEntity> itensAfretamento = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("TmsItensAfretamento", "this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.CODAFT = ?",
					new Object[]{afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA"), afretamentoVO.asBigDecimal("CODAFT")}));
			for (PersistentLocalEntity itemAfretamento : itensAfretamento) {
				DynamicVO itemVO = (DynamicVO) itemAfretamento.getValueObject();
				BigDecimal nuNota = itemVO.asBigDecimal("NUNOTA");
				if (nuNota != null) {
					// One settled title on any order blocks the reversal. The error names the
					// title and the charge type of the item.
					Collection<PersistentLocalEntity> financeiros = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Financeiro", "this.NUNOTA = ? AND this.DHBAIXA IS NOT NULL", new Object[]{nuNota}));
					if (!financeiros.isEmpty()) {
						DynamicVO finVO = (DynamicVO) financeiros.iterator().next();
						throw new Exception(String.format(
								"Não será possível desfazer a confirmação do afretamento, pois já existe o financeiro %s baixado para o item do afretamento %s.",
								finVO.asBigDecimal("NUFIN"),
								itemVO.asString("TmsTipoCobrancaAfretamento.DESCRICAO")
						));
					}
					// Cloned installment items share the same NUNOTA, so the same order can reach
					// cancelarPedido once for each of those items.
					cancelarPedido(nuNota, usuarioLogado, dwfEntityFacade);
					
					itemVO.setProperty("NUNOTA", null);
					itemVO.setProperty("NUFIN", null);
					itemAfretamento.setValueObject((EntityVO) itemVO);
				}
			}
			XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "mensagem", "Confirmação desfeita.");
		} finally {
			// The JDBC session is closed before the Jape session, and both are closed even when
			// validation fails.
			JdbcWrapper.closeSession(jdbc); 
			JapeSession.close(hnd);
		}
	}
}
