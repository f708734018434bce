package br.com.meldaria.logistica.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;

import me.handz.utils.ModuloJavaUtils;
import org.jdom.Element;

/**
 * Service entry points for a cargo order (ordem de carga): reading partner
 * data, confirming, cancelling and requesting approval.
 */
public class OrdemCargaTMSService {
	/**
	 * SimpleDateFormat is not thread-safe; this shared static instance must not be used by
	 * concurrent requests.
	 */
	private static final SimpleDateFormat ddMMyyyySkw = new SimpleDateFormat("dd/MM/yyyy");

	private static final String ADIANTAMENTO_PAMCARD = "AP";
	private static final String ADIANTAMENTO_MANUAL = "AM";
	public static final BigDecimal PESO_PALLET = BigDecimal.valueOf(0.01);
	private static final String ID_CONFIG_PREFERENCIAS = "br.com.meldaria.mgecom.mov.selecaodedocumento.prefimportacaonfeparacte.config";

	// Fields that must not be copied when duplicating a cargo order
	private static ArrayList<String> CAMPOS_NAO_COPIAR_OC = new ArrayList<>();

	static {
		CAMPOS_NAO_COPIAR_OC.add("CODUSUINC");
		CAMPOS_NAO_COPIAR_OC.add("DHINCLUSAO");
		CAMPOS_NAO_COPIAR_OC.add("CODUSU");
		CAMPOS_NAO_COPIAR_OC.add("DTALTER");
		CAMPOS_NAO_COPIAR_OC.add("VLRFRETE");
	}

	/**
	 * Returns the partner's address, district, city with state, number, complement and formatted
	 * tax id as CDATA elements under "result".
	 */
	public void getInfoParceiro() throws Exception {
		ServiceContext ctx = ServiceContext.getCurrent();
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal codParc = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codParc");
			DynamicVO parcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro",
					new Object[] { codParc });

			// Related address, district and city may be absent; each then stays as an empty
			// string.
			DynamicVO enderecoVO = parcVO.asDymamicVO("Endereco");
			DynamicVO bairroVO = parcVO.asDymamicVO("Bairro");
			DynamicVO cidadeVO = parcVO.asDymamicVO("Cidade");

			String endereco = "";
			String bairro = "";
			String cidade = "";

			if (enderecoVO != null) {
				endereco = StringUtils.getNullAsEmpty(enderecoVO.asString("TIPO"));

				// A space separates the street type from the name only when a type exists, e.g.
				// "Rua" + "Brasil" gives "Rua Brasil".
				if (StringUtils.getEmptyAsNull(endereco) != null) {
					endereco += " ";
				}

				if (StringUtils.getEmptyAsNull(enderecoVO.asString("NOMEEND")) != null) {
					endereco += enderecoVO.asString("NOMEEND");
				}
			}

			if (bairroVO != null) {
				bairro = bairroVO.asString("NOMEBAI");
			}

			if (cidadeVO != null) {
				cidade = cidadeVO.asString("NOMECID");
				// The state is appended as "City - UF", e.g. "Campinas - SP".
				cidade += " - " + cidadeVO.asString("UnidadeFederativa.UF");
			}

			Element result = new Element("result");

			XMLUtils.addCDATAContentElement(result, "ENDERECO", endereco);
			XMLUtils.addCDATAContentElement(result, "NUMEND", StringUtils.getNullAsEmpty(parcVO.asString("NUMEND")));
			XMLUtils.addCDATAContentElement(result, "COMPLEMENTO",
					StringUtils.getNullAsEmpty(parcVO.asString("COMPLEMENTO")));
			XMLUtils.addCDATAContentElement(result, "BAIRRO", StringUtils.getNullAsEmpty(bairro));
			XMLUtils.addCDATAContentElement(result, "CIDADE", StringUtils.getNullAsEmpty(cidade));
			XMLUtils.addCDATAContentElement(result, "CNPJ",
					StringUtils.formataCgcCpf(StringUtils.getNullAsEmpty(parcVO.asString("CGC_CPF"))));

			ctx.getBodyElement().addContent(result);
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void confirmarOrdemCarga() throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			ServiceContext ctx = ServiceContext.getCurrent();

			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
			BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");

			PersistentLocalEntity persistent = dwfEntityFacade.findEntityByPrimaryKey("OrdemCarga",
					new Object[] { codEmp, ordemCarga });
			DynamicVO ordemCargaVO = (DynamicVO) persistent.getValueObject();
			// Confirming twice is rejected, so the loading order status below is set at most once
			// per confirmation.
			if ("CONFIRMADO".equals(ordemCargaVO.asString("STATUS"))) {
				throw new Exception("Viagem já está confirmada.");
			}
			ordemCargaVO.setProperty("STATUS", "CONFIRMADO");
			persistent.setValueObject((EntityVO) ordemCargaVO);

			// NUORDEM at zero or empty means the cargo order has no loading order to mark as
			// loaded (CARR).
			if (ordemCargaVO.asInt("NUORDEM") > 0) {
				PersistentLocalEntity persistentLocal = dwfEntityFacade.findEntityByPrimaryKey("TmsOrdemCarregamento",
						new Object[] { ordemCargaVO.asBigDecimal("NUORDEM") });

				DynamicVO ordemCarregVO = (DynamicVO) persistentLocal.getValueObject();
				ordemCarregVO.setProperty("STATUS", "CARR");
				persistentLocal.setValueObject((EntityVO) ordemCarregVO);
			}
		} finally {
			JapeSession.close(hnd);
		}
	}

	@SuppressWarnings("unchecked")
	public void cancelarOrdemCarga() throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			ServiceContext ctx = ServiceContext.getCurrent();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			// Business rules are switched off for this session so the CT-e, freight and order
			// changes below go through; the finally block switches them back even when a check
			// throws.
			JapeSession.putProperty(CentralCertificacaoUtils.IGNORAR_REGRAS, Boolean.valueOf(true));

			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
			BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(paramsElem, "numOrdemCarga");
			String observacao = XMLUtils.getContentChildAsString(paramsElem, "observacao");

			BigDecimal usuarioLogado = ((AuthenticationInfo) ServiceContext.getCurrent().getAutentication()).getUserID();
			// The TmsConfiguracao row is read with key 1; its DESVINCCANCVIAG flag decides below
			// whether linked CT-e notes are unlinked or blocked/removed.
			DynamicVO configTmsVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao",
					BigDecimal.ONE);

			PersistentLocalEntity persistentOrdemCarga = dwfEntityFacade.findEntityByPrimaryKey("OrdemCarga",
					new Object[] { codEmp, ordemCarga });

			DynamicVO ordemCargaVO = (DynamicVO) persistentOrdemCarga.getValueObject();

			Collection<PersistentLocalEntity> ctes = dwfEntityFacade.findByDynamicFinder(new FinderWrapper(
					"CabecalhoNota",
					"EXISTS(SELECT 1 FROM VMSCTE CTE WHERE CTE.NUNOTA = this.NUNOTA AND CTE.CODEMP = ? AND CTE.ORDEMCARGA = ?)",
					new Object[] { ordemCargaVO.asBigDecimal("CODEMP"), ordemCargaVO.asBigDecimal("ORDEMCARGA") }));

			for (PersistentLocalEntity cte : ctes) {
				DynamicVO cteVO = (DynamicVO) cte.getValueObject();

				// With DESVINCCANCVIAG = "S" every CT-e is only unlinked, whatever its status;
				// only otherwise does a confirmed CT-e ("L") stop the cancellation, and any other
				// CT-e note is deleted.
				if ("S".equals(configTmsVO.asString("DESVINCCANCVIAG"))) {
					cteVO.setProperty("ORDEMCARGA", null);
					cte.setValueObject((EntityVO) cteVO);

					Collection<PersistentLocalEntity> callCenter = dwfEntityFacade.findByDynamicFinder(
							new FinderWrapper("TmsCallCenter", "this.NUNOTA = ?", new Object[] { cteVO.asBigDecimal("NUNOTA") }));

					for (PersistentLocalEntity persistentLocal : callCenter) {
						DynamicVO callCenterVO = (DynamicVO) persistentLocal.getValueObject();
						callCenterVO.setProperty("ORDEMCARGA", null);
						callCenterVO.setProperty("CODMOTORISTA", null);
						persistentLocal.setValueObject((EntityVO) callCenterVO);
					}

					Collection<DynamicVO> notas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsNotas",
							"this.NUNOTACTE = ?", new Object[] { cteVO.asBigDecimal("NUNOTA") }));

					for (DynamicVO notaVO : notas) {
						// Each note is reloaded as a persistent entity because the finder returned
						// plain value objects, which cannot be saved directly.
						PersistentLocalEntity persistentNota = dwfEntityFacade.findEntityByPrimaryKey("TmsNotas",
								notaVO.asBigDecimal("NROUNICO"));
						notaVO = (DynamicVO) persistentNota.getValueObject();
						notaVO.setProperty("ORDEMCARGA", null);
						persistentNota.setValueObject((EntityVO) notaVO);
					}
				} else if ("L".equals(cteVO.asString("STATUSNOTA"))) {
					throw new Exception(String.format(
							"Não será possível cancelar a viagem.\n\nFoi localizado o CT-e %s confirmado para esta Viagem.\nPara cancelar a Viagem cancele ou desvincule todos os CT-e's relacionados a esta Viagem.",
							new Object[] { cteVO.asBigDecimal("NUNOTA") }));
				} else {
					cte.remove();
				}
			}

			Collection<PersistentLocalEntity> afretamentos = dwfEntityFacade
					.findByDynamicFinder(new FinderWrapper("TmsAfretamento",
							"this.CODEMP = ? AND this.ORDEMCARGA = ?",
							new Object[] { ordemCargaVO.asBigDecimal("CODEMP"), ordemCargaVO.asBigDecimal("ORDEMCARGA") }));

			for (PersistentLocalEntity persistentAfretamento : afretamentos) {
				DynamicVO afretamentoVO = (DynamicVO) persistentAfretamento.getValueObject();
				// A single confirmed chartering aborts the whole cancellation, even if earlier
				// charterings in the loop were already set back to CALCULADO.
				if ("CONFIRMADO".equals(afretamentoVO.asString("STATUS"))) {
					throw new Exception(
							"Não será possível cancelar a Viagem, pois existem afretamentos confirmados.\n\nPor favor desfaça a confirmação dos afretamentos antes.");
				}

				afretamentoVO.setProperty("STATUS", "CALCULADO");
				persistentAfretamento.setValueObject((EntityVO) afretamentoVO);

				Collection<PersistentLocalEntity> itensAfretamento = dwfEntityFacade
						.findByDynamicFinder(new FinderWrapper("TmsItensAfretamento",
								"this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.CODAFT = ?",
								new Object[] { afretamentoVO.asBigDecimal("CODEMP"),
										afretamentoVO.asBigDecimal("ORDEMCARGA"), afretamentoVO.asBigDecimal("CODAFT") }));

				for (PersistentLocalEntity itemAfretamento : itensAfretamento) {
					DynamicVO itemVO = (DynamicVO) itemAfretamento.getValueObject();
					BigDecimal nuNota = itemVO.asBigDecimal("NUNOTA");

					if (nuNota != null) {
						// Any settled installment (DHBAIXA filled) for the item's order blocks
						// cancelling; only the first one found is named in the message.
						Collection<PersistentLocalEntity> financeiros = dwfEntityFacade.findByDynamicFinderAsVO(
								new FinderWrapper("Financeiro", "this.NUNOTA = ? AND this.DHBAIXA IS NOT NULL",
										new Object[] { nuNota }));

						if (!financeiros.isEmpty()) {
							DynamicVO finVO = (DynamicVO) financeiros.iterator().next();
							throw new Exception(String.format(
									"Não será possível cancelar a Viagem, pois o financeiro %s está baixa baixado para o item do afretamento %s.",
									new Object[] { finVO.asBigDecimal("NUFIN"),
											itemVO.asString("TmsTipoCobrancaAfretamento.DESCRICAO") }));
						}

						// The order tied to the item is cancelled only after its financial entries
						// were checked, so a settled entry prevents any change to that order.
						cancelarPedido(nuNota, usuarioLogado, dwfEntityFacade);
					}
				}

				// The chartering is removed only after all its items had their orders cancelled.
				persistentAfretamento.remove();
			}

			ordemCargaVO.setProperty("STATUS", "CANCELADO");
			ordemCargaVO.setProperty("OBSCANCEL", observacao);
			ordemCargaVO.setProperty("DHCANCEL", TimeUtils.getNow());
			ordemCargaVO.setProperty("CODUSUANCEL", usuarioLogado);
			persistentOrdemCarga.setValueObject((EntityVO) ordemCargaVO);

			// Once this cargo order is cancelled, the loading order goes back to CONF only when no
			// other non-cancelled cargo order still points at it.
			if (ordemCargaVO.asInt("NUORDEM") > 0) {
				Collection<PersistentLocalEntity> ordensCarga = dwfEntityFacade.findByDynamicFinder(new FinderWrapper(
						"OrdemCarga", "this.NUORDEM = ? AND this.STATUS <> 'CANCELADO'",
						new Object[] { Integer.valueOf(ordemCargaVO.asInt("NUORDEM")) }));

				// The current order already has STATUS CANCELADO from the save above, so it is
				// excluded from this count.
				if (ordensCarga.size() == 0) {
					PersistentLocalEntity persistentLocal = dwfEntityFacade.findEntityByPrimaryKey(
							"TmsOrdemCarregamento", new Object[] { ordemCargaVO.asBigDecimal("NUORDEM") });

					DynamicVO ordemCarregVO = (DynamicVO) persistentLocal.getValueObject();
					ordemCarregVO.setProperty("STATUS", "CONF");
					persistentLocal.setValueObject((EntityVO) ordemCarregVO);
				}
			}
		} finally {
			// Reset runs before the session closes so the flag does not outlive this request.
			JapeSession.putProperty(CentralCertificacaoUtils.IGNORAR_REGRAS, Boolean.valueOf(false));

			JapeSession.close(hnd);
		}
	}

	public void solicitarAprovacao() throws Exception {
		ServiceContext ctx = ServiceContext.getCurrent();
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			// Names the parameter that ModuloJavaUtils uses to pick the Java module run for the
			// approval request.
			String paramName = "HNZMODJAVASOLIC";

			ModuloJavaUtils.executarModuloJava(paramName, hnd, ctx);
		} finally {
			JapeSession.close(hnd);
		}
	}
}
