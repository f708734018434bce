package br.com.meldaria.logistica.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.DefaultReferenceProxy;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.VOProperty;
import br.com.meldaria.logistica.helper.IPamcardConstantes;
import br.com.meldaria.logistica.helper.ImportacaoNfParaCteHelper;
import br.com.meldaria.logistica.helper.OrdemCargaTMSHelper;
import br.com.meldaria.logistica.helper.PamcardHelper;
import br.com.meldaria.mgecomercial.model.utils.ImportacaoXmlUtils;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.CentralFaturamento;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import br.com.meldaria.modelcore.comercial.ClientEvent;
import br.com.meldaria.modelcore.comercial.ConfirmacaoNotaHelper;
import br.com.meldaria.modelcore.comercial.LiberacaoSolicitada;
import br.com.meldaria.modelcore.comercial.ManifestoHelpper;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.comercial.util.LoteAutomaticoHelper;
import br.com.meldaria.modelcore.financeiro.util.AdiantamentoEmprestimoHelper;
import br.com.meldaria.modelcore.helper.ConfiguracaoRecursoHelper;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modulemgr.MGESession;
import br.com.meldaria.nfe.SanNFeSession;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.servlet.http.HttpSession;

import me.handz.utils.ModuloJavaUtils;
import org.apache.commons.fileupload.FileItem;
import org.jdom.Document;
import org.jdom.Element;

/**
 * Service entry points for a cargo order (ordem de carga): reading partner
 * data, confirming, cancelling and requesting approval.
 *
 * Serviços da ordem de carga.
 *
 * Builds the purchase order for a confirmed freight-hire item and undoes it again. Both paths keep
 * TmsItensAfretamento.NUNOTA and NUFIN in step with the order and its financial titles.
 *
 * Classe utilizada para ações da tabela OrdemCarga.
 *
 * Service that turns a confirmed trip (OrdemCarga) into CT-e/NFS-e documents, one for each group
 * of notes built per route and per origin/destination key.
 *
 * Serves both the first cheque issue and reprints. A reprint needs an approved release, tracked
 * through the item's NUCHAVELIBCQ key.
 *
 * Service operations for freight orders and CT-e documents.
 */
public class OrdemCargaTMSService {
	/**
	 * SimpleDateFormat is not thread-safe; this shared static instance must not be used by
	 * concurrent requests.
	 *
	 * Shared pattern for the dates sent in the header (DTNEG and DTPREVENT), in the day/month/year
	 * form the central expects.
	 */
	private final SimpleDateFormat ddMMyyyySkw = new SimpleDateFormat("dd/MM/yyyy");

	private static final String ADIANTAMENTO_PAMCARD = "AP";
	private static final String ADIANTAMENTO_MANUAL = "AM";
	/**
	 * Fixed weight counted for each pallet note in place of that note's own weight, unless the
	 * route sets USAPESONOTAPALLET to 'S'.
	 */
	public static final BigDecimal PESO_PALLET = BigDecimal.valueOf(0.01);
	private static final String ID_CONFIG_PREFERENCIAS = "br.com.meldaria.mgecom.mov.selecaodedocumento.prefimportacaonfeparacte.config";

	// Fields that must not be copied when duplicating a cargo order
	/**
	 * Property names listed here are never copied from the order or route onto the load.
	 */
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

	/**
	 * Builds a transport order from the selected invoices: it creates the route and its
	 * delivery sequence, copies matching data into the order, and then links the invoices
	 * to the new order.
	 */
	public void gerarViagemNotas() throws Exception {
		ServiceContext ctx = ServiceContext.getCurrent();
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			final BigDecimal codEmp = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElem, "codEmp");
			final BigDecimal codVeiculo = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElem, "codVeiculo");
			final BigDecimal codTipoViagem = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElem, "codTipoViagem");
			final BigDecimal codGerRisco = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElem, "codGerRisco");

			final Timestamp dtPrevEntrega = XMLUtils.getRequiredAttributeAsTimestamp(paramsElem, "dtPrevisaoEntrega");
			final String tipoPedagio = XMLUtils.getAttributeAsString(paramsElem, "tipoPedagio");

			final List<Element> notasElem = paramsElem.getChildren("notas");
			final Collection<DynamicVO> notasVO = new ArrayList();
			// Single-slot array so the anonymous transaction block can hand the created order back
			// to the enclosing method, since a captured local must be effectively final.
			final DynamicVO[] ordemCargaCriada = new DynamicVO[1];

			// First transaction: create the route, its delivery sequence and the transport order.
			// The invoices are linked in a second transaction, so a failure while linking leaves
			// the route and order already committed.
			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					BigDecimal codParc = null;
					BigDecimal codParcRem = null;
					BigDecimal codParcDest = null;
					BigDecimal codProdPrincipal = null;
					BigDecimal maiorPeso = BigDecimal.ZERO;
					BigDecimal qtdVolTotal = BigDecimal.ZERO;
					BigDecimal vlrSeguro = BigDecimal.ZERO;
					BigDecimal vlrFrete = BigDecimal.ZERO;
					BigDecimal vlrPedagio = BigDecimal.ZERO;
					BigDecimal nuPed = null;
					BigDecimal seqRoteiro = null;
					BigDecimal nuOrdem = null;
					BigDecimal cidOrigem = null;
					BigDecimal cidDestino = null;
					// Starts above any expected delivery sequence so the first invoice always
					// becomes the earliest stop. A sequence of 10000 or more would never replace
					// it and would leave the origin city null.
					BigDecimal menorSeqEntrega = BigDecimal.valueOf(10000L);
					BigDecimal maiorSeqEntrega = BigDecimal.ZERO;
					boolean mesmoRemetente = true;
					boolean mesmoDestino = true;
					boolean mesmoParceiro = true;
					// Each flag stays true only while every invoice carries the same value. The
					// first invoice seeds the reference value and later ones compare against it.
					boolean mesmaOrdem = true;
					boolean mesmoPedido = true;
					boolean mesmaSequencia = true;
					Collection<DynamicVO> composicoes = dwfEntityFacade
							.findByDynamicFinderAsVO(new FinderWrapper("TmsComposicao", "this.CODVEICULO = ?",
									new Object[] { codVeiculo }));
					// The order needs the vehicle's composition for the trailers and main driver.
					// Only the first match is used when several exist.
					if (composicoes.size() == 0) {
						throw new Exception("Não foi localizado uma composição para este veículo.");
					}

					DynamicVO composicaoVO = (DynamicVO) composicoes.iterator().next();
					if (composicaoVO.asBigDecimal("CODMOTPRINC") == null) {
						throw new Exception("O motorista não foi informado na composição deste veículo.");
					}

					// The TMS configuration is read as the single row with key 1. It supplies the
					// product codes used to total insurance and freight.
					DynamicVO configTmsVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao",
							BigDecimal.ONE);
					Map<BigDecimal, BigDecimal> sequenciaEntregas = new LinkedHashMap();
					for (Element notaElem : notasElem) {
						// A missing SEQENTREGA attribute yields null, and the intValue comparisons
						// below would then throw.
						BigDecimal seqEntrega = XMLUtils.getAttributeAsBigDecimal(notaElem, "SEQENTREGA");
						PersistentLocalEntity persistentNota = dwfEntityFacade.findEntityByPrimaryKey("TmsNotas",
								XMLUtils.getAttributeAsBigDecimal(notaElem, "NROUNICO"));
						DynamicVO notaVO = (DynamicVO) persistentNota.getValueObject();
						notaVO.setProperty("SEQENTREGA", seqEntrega);
						persistentNota.setValueObject((EntityVO) notaVO);
						DynamicVO cteVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
								notaVO.asBigDecimal("NUNOTACTE"));
						qtdVolTotal = qtdVolTotal.add(notaVO.asBigDecimalOrZero("QTDVOL"));
						// The product of the heaviest invoice becomes the order's main product. A
						// tie keeps the earlier invoice.
						if (maiorPeso.doubleValue() < notaVO.asDouble("PESOTOT")) {
							maiorPeso = notaVO.asBigDecimalOrZero("PESOTOT");
							codProdPrincipal = cteVO.asBigDecimal("CODPRODPRED");
						}

						// The delivery partner overrides the addressee when it is set to a nonzero
						// value.
						BigDecimal codParcDestinatario = notaVO.asBigDecimalOrZero("CODPARCENT");
						if (codParcDestinatario.intValue() == 0) {
							codParcDestinatario = notaVO.asBigDecimal("CODPARCDEST");
						}

						DynamicVO parceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro",
								codParcDestinatario);
						// The earliest stop defines the origin city. The CT-e start city is used
						// first, then the sender's city; the collection partner takes precedence
						// over the sender.
						if (menorSeqEntrega.intValue() > seqEntrega.intValue()) {
							menorSeqEntrega = seqEntrega;
							BigDecimal codParcRemetente = notaVO.asBigDecimalOrZero("CODPARCCOL");
							if (codParcRemetente.intValue() == 0) {
								codParcRemetente = notaVO.asBigDecimal("CODPARCREM");
							}

							cidOrigem = cteVO.asBigDecimal("CODCIDINICTE");
							if (cidOrigem == null) {
								DynamicVO parceiroRemetenteVO = (DynamicVO) dwfEntityFacade
										.findEntityByPrimaryKeyAsVO("Parceiro", codParcRemetente);
								cidOrigem = parceiroRemetenteVO.asBigDecimal("CODCID");
							}
						}

						// The latest stop defines the destination city. The CT-e end city is used
						// first, then the delivery partner's city.
						if (maiorSeqEntrega.intValue() < seqEntrega.intValue()) {
							maiorSeqEntrega = seqEntrega;
							cidDestino = cteVO.asBigDecimal("CODCIDFIMCTE");
							if (cidDestino == null) {
								cidDestino = parceiroVO.asBigDecimal("CODCID");
							}
						}

						// Keyed by sequence, so two invoices with the same sequence keep only the
						// last city. Insertion order follows the request, not the sequence values.
						sequenciaEntregas.put(seqEntrega, parceiroVO.asBigDecimal("CODCID"));
						notasVO.add(notaVO);
						// A null value from the first invoice leaves the reference unset, so the
						// next invoice seeds it instead. A later null compares unequal and clears
						// the flag.
						if (codParcRem == null) {
							codParcRem = cteVO.asBigDecimal("CODPARCREMETENTE");
						} else if (!codParcRem.equals(cteVO.asBigDecimal("CODPARCREMETENTE"))) {
							mesmoRemetente = false;
						}

						if (codParcDest == null) {
							codParcDest = cteVO.asBigDecimal("CODPARCDEST");
						} else if (!codParcDest.equals(cteVO.asBigDecimal("CODPARCDEST"))) {
							mesmoDestino = false;
						}

						if (codParc == null) {
							codParc = cteVO.asBigDecimal("CODPARC");
						} else if (!codParc.equals(cteVO.asBigDecimal("CODPARC"))) {
							mesmoParceiro = false;
						}

						if (nuPed == null) {
							nuPed = notaVO.asBigDecimal("NUPED");
						} else if (!nuPed.equals(notaVO.asBigDecimal("NUPED"))) {
							mesmoPedido = false;
						}

						if (seqRoteiro == null) {
							seqRoteiro = notaVO.asBigDecimal("SEQROTEIRO");
						} else if (!seqRoteiro.equals(notaVO.asBigDecimal("SEQROTEIRO"))) {
							mesmaSequencia = false;
						}

						if (nuOrdem == null) {
							nuOrdem = notaVO.asBigDecimal("NUORDEM");
						} else if (!nuOrdem.equals(notaVO.asBigDecimal("NUORDEM"))) {
							mesmaOrdem = false;
						}

						// Insurance and freight are the net item totals of the CT-e lines whose
						// product matches the configured service. Example: VLRTOT 100, VLRDESC 10,
						// VLRREPRED 0, VLRSUBST 5 and VLRIPI 2 give 97. No matching lines count as
						// zero.
						vlrSeguro = vlrSeguro
								.add(BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal(
										"SUM(VLRTOT - VLRDESC - VLRREPRED + VLRSUBST + VLRIPI)", "TGFITE",
										"NUNOTA = ? AND CODPROD = ?", new Object[] { cteVO.asBigDecimal("NUNOTA"),
												configTmsVO.asBigDecimalOrZero("CODPRODSERVSEGURO") })));
						vlrFrete = vlrFrete
								.add(BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal(
										"SUM(VLRTOT - VLRDESC - VLRREPRED + VLRSUBST + VLRIPI)", "TGFITE",
										"NUNOTA = ? AND CODPROD = ?", new Object[] { cteVO.asBigDecimal("NUNOTA"),
												configTmsVO.asBigDecimalOrZero("CODPRODSERVFRETE") })));
					}

					DynamicVO cidadeOrigemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade",
							cidOrigem);
					DynamicVO cidadeDestinoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade",
							cidDestino);
					// A new route is created on every call, even when an identical route already
					// exists.
					DynamicVO rotaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Rota");
					rotaVO.setProperty("ATIVO", "S");
					rotaVO.setProperty("DESCRROTA",
							cidadeOrigemVO.asString("NOMECID") + "-" + cidadeOrigemVO.asString("UnidadeFederativa.UF")
									+ " para " + cidadeDestinoVO.asString("NOMECID") + "-"
									+ cidadeDestinoVO.asString("UnidadeFederativa.UF"));
					rotaVO.setProperty("CODCIDORIG", cidOrigem);
					rotaVO.setProperty("CODCIDDEST", cidDestino);
					// The round-trip flag is set only for the toll type "IV".
					rotaVO.setProperty("IDAEVOLTA", "IV".equals(tipoPedagio) ? "S" : "N");
					PersistentLocalEntity persistent = dwfEntityFacade.createEntity("Rota", (EntityVO) rotaVO);
					rotaVO = (DynamicVO) persistent.getValueObject();
					// Tracks cities already on the route so each city gets one stop. The origin is
					// stop 0 and later repeats are skipped.
					HashSet<BigDecimal> cidadesRota = new HashSet();
					cidadesRota.add(cidOrigem);
					DynamicVO entregaVO = (DynamicVO) dwfEntityFacade
							.getDefaultValueObjectInstance("SequenciaEntrega");
					entregaVO.setProperty("CODROTA", rotaVO.asBigDecimal("CODROTA"));
					entregaVO.setProperty("SEQUENCIA", BigDecimal.ZERO);
					entregaVO.setProperty("CODCID", cidOrigem);
					dwfEntityFacade.createEntity("SequenciaEntrega", (EntityVO) entregaVO);
					Iterator<Map.Entry<BigDecimal, BigDecimal>> entregasIte = sequenciaEntregas.entrySet().iterator();

					while (entregasIte.hasNext()) {
						Map.Entry<BigDecimal, BigDecimal> entry = entregasIte.next();
						if (!cidadesRota.contains(entry.getValue())) {
							cidadesRota.add(entry.getValue());
							entregaVO = (DynamicVO) dwfEntityFacade
									.getDefaultValueObjectInstance("SequenciaEntrega");
							entregaVO.setProperty("CODROTA", rotaVO.asBigDecimal("CODROTA"));
							entregaVO.setProperty("SEQUENCIA", entry.getKey());
							entregaVO.setProperty("CODCID", entry.getValue());
							dwfEntityFacade.createEntity("SequenciaEntrega", (EntityVO) entregaVO);
						}
					}

					BigDecimal codRota = rotaVO.asBigDecimal("CODROTA");
					DynamicVO ordemCargaVO = (DynamicVO) dwfEntityFacade
							.getDefaultValueObjectInstance("OrdemCarga");
					Iterator<VOProperty> ite;
					VOProperty prop;
					String propName;
					// Order of the copy blocks matters: the loading order overwrites the route,
					// which overwrites the order record. Non-null values from the later source
					// win.
					if (mesmoPedido) {
						DynamicVO pedidoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsPedido",
								new Object[] { nuPed });
						ite = pedidoVO.iterator();

						while (ite.hasNext()) {
							prop = ite.next();
							propName = prop.getName();
							// References, properties the transport order lacks, nulls and excluded
							// names are skipped. Only plain shared columns are copied.
							if (!(prop.getValue() instanceof DefaultReferenceProxy)
									&& ordemCargaVO.containsProperty(propName) && prop.getValue() != null
									&& !OrdemCargaTMSService.CAMPOS_NAO_COPIAR_OC.contains(propName)) {
								ordemCargaVO.setProperty(propName, prop.getValue());
							}
						}

						ordemCargaVO.setProperty("NUPED", nuPed);
					}

					// The route key also includes nuPed, so this lookup assumes a single order as
					// well.
					if (mesmaSequencia) {
						DynamicVO roteiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsRoteiro",
								new Object[] { nuPed, seqRoteiro });
						ite = roteiroVO.iterator();

						while (ite.hasNext()) {
							prop = ite.next();
							propName = prop.getName();
							if (!(prop.getValue() instanceof DefaultReferenceProxy)
									&& ordemCargaVO.containsProperty(propName) && prop.getValue() != null
									&& !OrdemCargaTMSService.CAMPOS_NAO_COPIAR_OC.contains(propName)) {
								ordemCargaVO.setProperty(propName, prop.getValue());
							}
						}

						ordemCargaVO.setProperty("SEQROTEIRO", seqRoteiro);
					}

					// The loading-order step is skipped when invoices have no NUORDEM at all.
					if (mesmaOrdem && nuOrdem != null) {
						DynamicVO ordemVO = (DynamicVO) dwfEntityFacade
								.findEntityByPrimaryKeyAsVO("TmsOrdemCarregamento", new Object[] { nuOrdem });
						ite = ordemVO.iterator();

						while (ite.hasNext()) {
							prop = ite.next();
							propName = prop.getName();
							if (!(prop.getValue() instanceof DefaultReferenceProxy)
									&& ordemCargaVO.containsProperty(propName) && prop.getValue() != null
									&& !OrdemCargaTMSService.CAMPOS_NAO_COPIAR_OC.contains(propName)) {
								ordemCargaVO.setProperty(propName, prop.getValue());
							}
						}

						ordemCargaVO.setProperty("NUORDEM", nuOrdem);
					}

					if (mesmoParceiro) {
						ordemCargaVO.setProperty("CODPARCCLI", codParc);
					}

					if (mesmoRemetente) {
						ordemCargaVO.setProperty("CODPARCREM", codParcRem);
					}

					if (mesmoDestino) {
						ordemCargaVO.setProperty("CODPARCDEST", codParcDest);
					}

					DynamicVO veiculoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", codVeiculo);
					ordemCargaVO.setProperty("CODEMP", codEmp);
					ordemCargaVO.setProperty("CODVEICULO", codVeiculo);
					ordemCargaVO.setProperty("CODCENCUS", veiculoVO.asBigDecimal("CODCENCUS"));
					ordemCargaVO.setProperty("CODVEI1", composicaoVO.asBigDecimal("CARRETA1"));
					ordemCargaVO.setProperty("CODVEI2", composicaoVO.asBigDecimal("CARRETA2"));
					ordemCargaVO.setProperty("CODVEI3", composicaoVO.asBigDecimal("CARRETA3"));
					ordemCargaVO.setProperty("CODPARCMOTORISTA", composicaoVO.asBigDecimal("CODMOTPRINC"));
					ordemCargaVO.setProperty("CODPROD", codProdPrincipal);
					// dtPrevEntrega is read with a required getter, so the fallback to the current
					// time applies only if that getter returns null.
					ordemCargaVO.setProperty("DHPREVCGD", dtPrevEntrega == null ? TimeUtils.getNow() : dtPrevEntrega);
					ordemCargaVO.setProperty("QTDTOT", qtdVolTotal);
					ordemCargaVO.setProperty("VLRSEGURO", vlrSeguro);
					// vlrPedagio is never added to, so the toll total is always zero here.
					ordemCargaVO.setProperty("VLRPEDAGIOTOT", vlrPedagio);
					ordemCargaVO.setProperty("VLRFRETE", vlrFrete);
					ordemCargaVO.setProperty("STATUS", "INCLUSO");
					ordemCargaVO.setProperty("CODCIDORIGEM", cidOrigem);
					ordemCargaVO.setProperty("CODCIDDESTINO", cidDestino);
					ordemCargaVO.setProperty("CODTIPOVIAGEM", codTipoViagem);
					ordemCargaVO.setProperty("CODROTA", codRota);
					ordemCargaVO.setProperty("TIPOPEDAGIOMOT", tipoPedagio);
					ordemCargaVO.setProperty("CODPARCGERRISCO", codGerRisco);
					// Insurance data comes from the customer partner, and the company is used only
					// when the customer supplied no insurer. asInt treats an absent customer as
					// not greater than zero.
					if (ordemCargaVO.asInt("CODPARCCLI") > 0) {
						DynamicVO parcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro",
								ordemCargaVO.asBigDecimal("CODPARCCLI"));
						ordemCargaVO.setProperty("CODPARCSEG", parcVO.asBigDecimal("CODPARCSEG"));
						ordemCargaVO.setProperty("APOLICE", parcVO.asString("APOLICE"));
						ordemCargaVO.setProperty("RESPONSAVELSEGURO", parcVO.asString("RESPONSAVELSEGURO"));
					}

					if (ordemCargaVO.asBigDecimal("CODPARCSEG") == null && ordemCargaVO.asInt("CODEMP") > 0) {
						DynamicVO empVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa",
								ordemCargaVO.asBigDecimal("CODEMP"));
						ordemCargaVO.setProperty("CODPARCSEG", empVO.asBigDecimal("CODPARCSEG"));
						ordemCargaVO.setProperty("APOLICE", empVO.asString("APOLICE"));
						ordemCargaVO.setProperty("RESPONSAVELSEGURO", empVO.asString("RESPONSAVELSEGURO"));
					}

					PersistentLocalEntity persistentOC = dwfEntityFacade.createEntity("OrdemCarga",
							(EntityVO) ordemCargaVO);
					// The value object is reloaded after create so that generated keys such as
					// ORDEMCARGA are available to the second transaction.
					ordemCargaVO = (DynamicVO) persistentOC.getValueObject();
					ordemCargaCriada[0] = ordemCargaVO;
				}
			});
			final DynamicVO ordemCargaVO = ordemCargaCriada[0];
			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					HashSet<BigDecimal> composicoesVinculadas = new HashSet();
					// This session flag is set to false before the linked records are updated. Any
					// listener that reads it is expected to skip freight recalculation.
					JapeSession.putProperty("me.handz.pode.atualizar.valor.frete", Boolean.FALSE);
					Iterator<DynamicVO> notasIte = notasVO.iterator();

					while (notasIte.hasNext()) {
						DynamicVO notaVO = notasIte.next();
						PersistentLocalEntity persistentCte = dwfEntityFacade.findEntityByPrimaryKey(
								"CabecalhoNota", notaVO.asBigDecimal("NUNOTACTE"));
						DynamicVO cteVO = (DynamicVO) persistentCte.getValueObject();
						// Several invoices can share one CT-e. Composition and call-center links
						// are created once per CT-e, while every invoice is still updated.
						if (!composicoesVinculadas.contains(notaVO.asBigDecimal("NUNOTACTE"))) {
							composicoesVinculadas.add(notaVO.asBigDecimal("NUNOTACTE"));
							DynamicVO composicaoCteVO = (DynamicVO) dwfEntityFacade
									.getDefaultValueObjectInstance("TmsComposicaoCte");
							composicaoCteVO.setProperty("CODEMP", codEmp);
							composicaoCteVO.setProperty("ORDEMCARGA",
									ordemCargaVO.asBigDecimal("ORDEMCARGA"));
							composicaoCteVO.setProperty("NUNOTA", cteVO.asBigDecimal("NUNOTA"));
							dwfEntityFacade.createEntity("TmsComposicaoCte", (EntityVO) composicaoCteVO);
							Collection<PersistentLocalEntity> callCenter = dwfEntityFacade
									.findByDynamicFinder(new FinderWrapper("TmsCallCenter", "this.NUNOTA = ?",
											new Object[] { cteVO.asBigDecimal("NUNOTA") }));
							Iterator<PersistentLocalEntity> callCenterIte = callCenter.iterator();

							while (callCenterIte.hasNext()) {
								PersistentLocalEntity persistentLocal = callCenterIte.next();
								DynamicVO callCenterVO = (DynamicVO) persistentLocal.getValueObject();
								callCenterVO.setProperty("ORDEMCARGA",
										ordemCargaVO.asBigDecimal("ORDEMCARGA"));
								callCenterVO.setProperty("CODPARCANTT",
										ordemCargaVO.asBigDecimal("CODPARCPROPANTT"));
								callCenterVO.setProperty("CODMOTORISTA",
										ordemCargaVO.asBigDecimal("CODPARCMOTORISTA"));
								callCenterVO.setProperty("CODVEICULO",
										ordemCargaVO.asBigDecimal("CODVEICULO"));
								persistentLocal.setValueObject((EntityVO) callCenterVO);
							}
						}

						PersistentLocalEntity persistentNota = dwfEntityFacade.findEntityByPrimaryKey("TmsNotas",
								notaVO.asBigDecimal("NROUNICO"));
						// The invoice is reloaded here, because the copy collected in the first
						// transaction is stale after that commit.
						notaVO = (DynamicVO) persistentNota.getValueObject();
						notaVO.setProperty("CODEMP", ordemCargaVO.asBigDecimal("CODEMP"));
						notaVO.setProperty("ORDEMCARGA", ordemCargaVO.asBigDecimal("ORDEMCARGA"));
						persistentNota.setValueObject((EntityVO) notaVO);
					}
				}
			});
			// The created order's company and number are returned to the caller in the response
			// body.
			XMLUtils.setAttibuteValue(ctx.getBodyElement(), "codEmp", ordemCargaVO.asBigDecimal("CODEMP"));
			XMLUtils.setAttibuteValue(ctx.getBodyElement(), "ordemCarga", ordemCargaVO.asBigDecimal("ORDEMCARGA"));
		} finally {
			JapeSession.close(hnd);
		}

	}

	public void gerarViagemCte() throws Exception {

		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			ServiceContext ctx = ServiceContext.getCurrent();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal codVeiculo = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElem, "codVeiculo");
			BigDecimal cidOrigem = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElem, "cidOrigem");
			BigDecimal cidDestino = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElem, "cidDestino");
			Timestamp dtPrevEntrega = XMLUtils.getRequiredAttributeAsTimestamp(paramsElem, "dtPrevEntrega");
			BigDecimal codEmp = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElem, "codEmp");
			String tipoViagem = XMLUtils.getAttributeAsString(paramsElem, "tipoViagem");
			List<Element> ctesElem = paramsElem.getChildren("cte");

			BigDecimal codParc = null;
			BigDecimal codParcRem = null;
			BigDecimal codParcDest = null;
			BigDecimal codProdPrincipal = null;
			BigDecimal maiorPeso = BigDecimal.ZERO;
			BigDecimal qtdVolTotal = BigDecimal.ZERO;
			BigDecimal vlrSeguro = BigDecimal.ZERO;
			BigDecimal vlrFrete = BigDecimal.ZERO;
			BigDecimal vlrPedagio = BigDecimal.ZERO;
			BigDecimal nuPed = null;
			BigDecimal seqRoteiro = null;
			BigDecimal nuOrdem = null;

			boolean mesmoRemetente = true;
			boolean mesmoDestino = true;
			boolean mesmoParceiro = true;
			boolean mesmaOrdem = true;
			boolean mesmoPedido = true;
			boolean mesmaSequencia = true;

			// Recupero composicao do veiculo
			Collection<DynamicVO> composicoes = dwfEntityFacade
					.findByDynamicFinderAsVO(new FinderWrapper("TmsComposicao", "this.CODVEICULO = ?", new Object[] { codVeiculo }));
			// Only the first composition found for the vehicle is used; it must name a main driver
			// before anything is created.
			if (composicoes.size() == 0) {
				throw new Exception("Não foi localizado uma composição para este veículo.");
			}

			DynamicVO composicaoVO = composicoes.iterator().next();
			if (composicaoVO.asBigDecimal("CODMOTPRINC") == null) {
				throw new Exception("O motorista não foi informado na composição deste veículo.");
			}

			// Adiciona todas as notas do ctes em uma unica coleção
			Collection<DynamicVO> notasVO = new ArrayList<DynamicVO>();

			// Recupero configuracao do TMS
			DynamicVO configTmsVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);

			for (Element cteElem : ctesElem) {

				// Recupera o CTE e suas notas
				DynamicVO cteVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
						XMLUtils.getAttributeAsBigDecimal(cteElem, "nuNota"));

				Collection<DynamicVO> notas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsNotas", "this.NUNOTACTE = ?",
						new Object[] { cteVO.asBigDecimal("NUNOTA") }));

				for (DynamicVO notaVO : notas) {
					qtdVolTotal = qtdVolTotal.add(notaVO.asBigDecimalOrZero("QTDVOL"));

					// Keeps the product of the CT-e whose note has the largest PESOTOT; ties keep
					// the first one seen, and only a strictly heavier note replaces it, e.g.
					// weights 50, 80, 80 keep the CT-e of the first 80.
					if (maiorPeso.doubleValue() < notaVO.asDouble("PESOTOT")) {
						maiorPeso = notaVO.asBigDecimalOrZero("PESOTOT");
						codProdPrincipal = cteVO.asBigDecimal("CODPRODPRED");
					}
				}

				notasVO.addAll(notas);
				
				// The first CT-e sets the reference value and any later CT-e with a different one
				// clears the flag; a null on a later CT-e also clears it, while a null on the
				// first leaves the slot open for the next CT-e.
				if (codParcRem == null) {
					codParcRem = cteVO.asBigDecimal("CODPARCREMETENTE");
				} else if (!codParcRem.equals(cteVO.asBigDecimal("CODPARCREMETENTE"))) {
					mesmoRemetente = false;
				}
				
				if (codParcDest == null) {
					codParcDest = cteVO.asBigDecimal("CODPARCDEST");
				} else if (!codParcDest.equals(cteVO.asBigDecimal("CODPARCDEST"))) {
					mesmoDestino = false;
				}
				
				if (codParc == null) {
					codParc = cteVO.asBigDecimal("CODPARC");
				} else if (!codParc.equals(cteVO.asBigDecimal("CODPARC"))) {
					mesmoParceiro = false;
				}
				
				// This walks the whole accumulated collection, not only the current CT-e's notes,
				// so notes from earlier CT-es are compared again on every pass; the flags still
				// end false as soon as any two notes differ.
				for (DynamicVO notaVO : notasVO) {

					if (nuPed == null) {
						nuPed = notaVO.asBigDecimal("NUPED");
					} else if (!nuPed.equals(notaVO.asBigDecimal("NUPED"))) {
						mesmoPedido = false;
					}
					
					if (seqRoteiro == null) {
						seqRoteiro = notaVO.asBigDecimal("SEQROTEIRO");
					} else if (!seqRoteiro.equals(notaVO.asBigDecimal("SEQROTEIRO"))) {
						mesmaSequencia = false;
					}
					
					if (nuOrdem == null) {
						nuOrdem = notaVO.asBigDecimal("NUORDEM");
					} else if (!nuOrdem.equals(notaVO.asBigDecimal("NUORDEM"))) {
						mesmaOrdem = false;
					}
				}

				// Recuperar valor do seguro
				vlrSeguro = vlrSeguro.add(BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("SUM(VLRTOT - VLRDESC - VLRREPRED + VLRSUBST + VLRIPI)", "TGFITE",
						"NUNOTA = ? AND CODPROD = ?", new Object[] { cteVO.asBigDecimal("NUNOTA"), configTmsVO.asBigDecimal("CODPRODSERVSEGURO") })));

				// Recuperar valor do Pedágio
				vlrPedagio = vlrPedagio.add(BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal(
						"SUM(VLRTOT - VLRDESC - VLRREPRED + VLRSUBST + VLRIPI)", "TGFITE", "NUNOTA = ? AND CODPROD = ?",
						new Object[] { cteVO.asBigDecimal("NUNOTA"), configTmsVO.asBigDecimal("CODPRODSERVPEDAGIO") })));

				// Recuperar valor do Frete
				vlrFrete = vlrFrete.add(BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("SUM(VLRTOT - VLRDESC - VLRREPRED + VLRSUBST + VLRIPI)", "TGFITE",
						"NUNOTA = ? AND CODPROD = ?", new Object[] { cteVO.asBigDecimal("NUNOTA"), configTmsVO.asBigDecimal("CODPRODSERVFRETE") })));

			}

			// criando ordem de carga
			DynamicVO ordemCargaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("OrdemCarga");
			ordemCargaVO.setProperty("CODEMP", codEmp);
			
			// With no CT-e elements nuPed stays null and the flag stays true, so the lookup runs
			// with a null key; every "mesmo" flag is only meaningful once at least one CT-e and
			// note were read.
			if (mesmoPedido) {
				DynamicVO pedidoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsPedido", new Object[] { nuPed });
				for (Iterator<VOProperty> ite = pedidoVO.iterator(); ite.hasNext();) {
					VOProperty prop = ite.next();
					String propName = prop.getName();
	
					// Reference proxies and null values are skipped so related entities are not
					// copied and a null never overwrites a default of the new VO; only properties
					// OrdemCarga also declares are copied.
					if (!(prop.getValue() instanceof DefaultReferenceProxy) && ordemCargaVO.containsProperty(propName) && prop.getValue() != null
							&& !CAMPOS_NAO_COPIAR_OC.contains(propName)) {
						ordemCargaVO.setProperty(propName, prop.getValue());
					}
				}
				// Set after the copy so the chosen pedido number wins over any NUPED taken from
				// the pedido VO.
				ordemCargaVO.setProperty("NUPED", nuPed);
			}
			
			if (mesmaSequencia) {
				// The roteiro key is pedido plus sequence, so this uses nuPed even when
				// mesmoPedido is false and the notes came from several pedidos.
				DynamicVO roteiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsRoteiro", new Object[] { nuPed, seqRoteiro });
				for (Iterator<VOProperty> ite = roteiroVO.iterator(); ite.hasNext();) {
					VOProperty prop = ite.next();
					String propName = prop.getName();
	
					if (!(prop.getValue() instanceof DefaultReferenceProxy) && ordemCargaVO.containsProperty(propName) && prop.getValue() != null
							&& !CAMPOS_NAO_COPIAR_OC.contains(propName)) {
						ordemCargaVO.setProperty(propName, prop.getValue());
					}
				}
				ordemCargaVO.setProperty("SEQROTEIRO", seqRoteiro);
			}
			
			if (mesmoParceiro) {
				ordemCargaVO.setProperty("CODPARCCLI", codParc);
			}
			
			if (mesmaOrdem) {
				ordemCargaVO.setProperty("NUORDEM", nuOrdem);
			}
			
			if (mesmoRemetente) {
				ordemCargaVO.setProperty("CODPARCREM", codParcRem);
			}
			
			if (mesmoDestino) {
				ordemCargaVO.setProperty("CODPARCDEST", codParcDest);
			}

			DynamicVO veiculoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", codVeiculo);
			ordemCargaVO.setProperty("CODVEICULO",codVeiculo);
			ordemCargaVO.setProperty("CODCENCUS", veiculoVO.asBigDecimal("CODCENCUS"));
			ordemCargaVO.setProperty("CODVEI1", composicaoVO.asBigDecimal("CARRETA1"));
			ordemCargaVO.setProperty("CODVEI2", composicaoVO.asBigDecimal("CARRETA2"));
			ordemCargaVO.setProperty("CODVEI3", composicaoVO.asBigDecimal("CARRETA3"));
			ordemCargaVO.setProperty("CODPARCMOTORISTA", composicaoVO.asBigDecimal("CODMOTPRINC"));
			ordemCargaVO.setProperty("CODPROD", codProdPrincipal);
			// Cannot be null in practice since the attribute is read as required, but the fallback
			// to now keeps the field filled.
			ordemCargaVO.setProperty("DHPREVCGD", dtPrevEntrega == null ? TimeUtils.getNow() : dtPrevEntrega);
			ordemCargaVO.setProperty("DHSAIDA", TimeUtils.getNow());
			ordemCargaVO.setProperty("QTDTOT", qtdVolTotal);
			ordemCargaVO.setProperty("VLRSEGURO", vlrSeguro);
			ordemCargaVO.setProperty("VLRPEDAGIOTOT",vlrPedagio);
			ordemCargaVO.setProperty("VLRFRETE", vlrFrete);
			ordemCargaVO.setProperty("STATUS", "INCLUSO");
			ordemCargaVO.setProperty("CODCIDORIGEM", cidOrigem);
			ordemCargaVO.setProperty("CODCIDDESTINO", cidDestino);
			ordemCargaVO.setProperty("TIPOVIAGEM", tipoViagem);
			
			// asInt yields zero when CODPARCCLI was not set, so insurance comes from the partner
			// only when all CT-es share one client.
			if (ordemCargaVO.asInt("CODPARCCLI") > 0) {
				DynamicVO parcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", ordemCargaVO.asBigDecimal("CODPARCCLI"));
				ordemCargaVO.setProperty("CODPARCSEG", parcVO.asBigDecimal("CODPARCSEG"));
				ordemCargaVO.setProperty("APOLICE", parcVO.asString("APOLICE"));
				ordemCargaVO.setProperty("RESPONSAVELSEGURO", parcVO.asString("RESPONSAVELSEGURO"));
			}

			// Falls back to the company's insurance data only when the partner gave no insurer, so
			// a partner insurer always takes precedence.
			if (ordemCargaVO.asBigDecimal("CODPARCSEG") == null && ordemCargaVO.asInt("CODEMP") > 0) {
				DynamicVO empVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", ordemCargaVO.asBigDecimal("CODEMP"));
				ordemCargaVO.setProperty("CODPARCSEG", empVO.asBigDecimal("CODPARCSEG"));
				ordemCargaVO.setProperty("APOLICE", empVO.asString("APOLICE"));
				ordemCargaVO.setProperty("RESPONSAVELSEGURO", empVO.asString("RESPONSAVELSEGURO"));
			}

			// The persisted VO is reread so ORDEMCARGA, assigned on creation, is available for the
			// links below.
			PersistentLocalEntity persistentOC = dwfEntityFacade.createEntity("OrdemCarga", (EntityVO) ordemCargaVO);
			ordemCargaVO = (DynamicVO) persistentOC.getValueObject();

			// Each CT-e is looked up again as a persistent entity, because the VOs read in the
			// first loop are detached copies.
			for (Element cteElem : ctesElem) {
	
				PersistentLocalEntity persistentCte = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota",
						XMLUtils.getAttributeAsBigDecimal(cteElem, "nuNota"));
				DynamicVO cteVO = (DynamicVO) persistentCte.getValueObject();

				// Atualizar o campo CODCENCUS com o centro de resultado do veículo
				cteVO.setProperty("CODCENCUS", veiculoVO.asBigDecimal("CODCENCUS"));
				persistentCte.setValueObject((EntityVO) cteVO);
	
				// Adicionar ordem de carga no CTE
				DynamicVO composicaoCteVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("TmsComposicaoCte");
				composicaoCteVO.setProperty("CODEMP", codEmp);
				composicaoCteVO.setProperty("ORDEMCARGA", ordemCargaVO.asBigDecimal("ORDEMCARGA"));
				composicaoCteVO.setProperty("NUNOTA", cteVO.asBigDecimal("NUNOTA"));
				dwfEntityFacade.createEntity("TmsComposicaoCte", (EntityVO) composicaoCteVO);
	
				Collection<PersistentLocalEntity> callCenter = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("TmsCallCenter", "this.NUNOTA = ?", new Object[] { cteVO.asBigDecimal("NUNOTA") }));
				
				// Adicionar ordem de carga no Call Center
				for (PersistentLocalEntity persistentLocal : callCenter) {
					DynamicVO callCenterVO = (DynamicVO) persistentLocal.getValueObject();
	
					callCenterVO.setProperty("ORDEMCARGA", ordemCargaVO.asBigDecimal("ORDEMCARGA"));
					// CODPARCPROPANTT is never set in this method, so it comes only from the
					// defaults, the pedido or roteiro copy, or creation.
					callCenterVO.setProperty("CODPARCANTT", ordemCargaVO.asBigDecimal("CODPARCPROPANTT"));
					callCenterVO.setProperty("CODMOTORISTA", ordemCargaVO.asBigDecimal("CODPARCMOTORISTA"));
					callCenterVO.setProperty("CODVEICULO", ordemCargaVO.asBigDecimal("CODVEICULO"));

					persistentLocal.setValueObject((EntityVO) callCenterVO);
				}
	
			}

			// Adicionando a ordem de carga nas notas
			for (DynamicVO notaVO : notasVO) {
				// Notes are reloaded by NROUNICO so the update writes to the stored row, not to
				// the VO collected earlier.
				PersistentLocalEntity persistentNota = dwfEntityFacade.findEntityByPrimaryKey("TmsNotas",
						notaVO.asBigDecimal("NROUNICO"));
				notaVO = (DynamicVO) persistentNota.getValueObject();
				notaVO.setProperty("CODEMP", ordemCargaVO.asBigDecimal("CODEMP"));
				notaVO.setProperty("ORDEMCARGA", ordemCargaVO.asBigDecimal("ORDEMCARGA"));

				persistentNota.setValueObject((EntityVO) notaVO);
			}

			// The company and the new ordem de carga number are returned in the response body to
			// the caller.
			XMLUtils.setAttibuteValue(ctx.getBodyElement(), "codEmp", ordemCargaVO.asBigDecimal("CODEMP"));
			XMLUtils.setAttibuteValue(ctx.getBodyElement(), "ordemCarga", ordemCargaVO.asBigDecimal("ORDEMCARGA"));

		} finally {
			// Closes the session on success and on every exception, including the validation
			// errors thrown above.
			JapeSession.close(hnd);
		}
	}

    /**
     * Generates CT-e documents for the notes in the request, grouping them by route
     * and delivery point and apportioning the fare and toll between the groups.
     */
    public void gerarCteNotas() throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            ServiceContext ctx = ServiceContext.getCurrent();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal codVeiculo = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codVeiculo");
            Timestamp dtPrevEntrega = XMLUtils.getAttributeAsTimestamp(paramsElem, "dtPrevEntrega");
            boolean podeRepetirNota = XMLUtils.getAttributeAsBoolean(paramsElem, "podeRepetirNota");
            BigDecimal codLocal = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codLocal");
            String chaveCte = XMLUtils.getAttributeAsString(paramsElem, "chaveCte");
            BigDecimal valorCte = XMLUtils.getAttributeAsBigDecimal(paramsElem, "valorCte");
            BigDecimal valorPedagio = XMLUtils.getAttributeAsBigDecimal(paramsElem, "valorPedagio");
            BigDecimal valorCteSub = XMLUtils.getAttributeAsBigDecimalOrZero(paramsElem, "valorCteSub");
            String observacao = XMLUtils.getContentChildAsString(paramsElem, "observacao");

            // Sets this session property to false before any document is generated.
            JapeSession.putProperty("me.handz.pode.atualizar.valor.frete", Boolean.FALSE);

            List<Element> notasElem = paramsElem.getChildren("nota");
            BigDecimal codEmp = null;
            BigDecimal codParc = null;
            BigDecimal codParcRem = null;
            BigDecimal codParcDest = null;

            // One entry per route, keyed "NUPED-SEQROTEIRO". HashMap iteration order is
            // unspecified, so documents are not produced in request order.
            Map<String, Map<String, Object>> roteiros = new HashMap<>();
            for (Element nota : notasElem) {
                DynamicVO notaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsNotas", XMLUtils.getAttributeAsBigDecimal(nota, "nroUnico"));

                BigDecimal nuPed = notaVO.asBigDecimal("NUPED");
                BigDecimal seqRoteiro = notaVO.asBigDecimal("SEQROTEIRO");

                // Both values are needed because the route is looked up by the composite key
                // (NUPED, SEQROTEIRO).
                if ((nuPed == null) || (seqRoteiro == null)) {
                    throw new Exception(String.format("Não será possível gerar o CT-e. Nota %s não possui pedido informado.", notaVO.asBigDecimal("NUMNOTA")));
                }

                DynamicVO pedidoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsPedido", new Object[] { nuPed });

                // A freight value in the request is accepted only when every note's order has
                // ALTERAFRETE set to "S". One order without it rejects the whole request.
                if ((valorCte != null) && (!("S".equals(pedidoVO.asString("ALTERAFRETE"))))) {
                    throw new Exception("Apenas é permitido informar o Valor do Frete para pedidos que tenham o campo 'Altera Frete Empresa' marcado.");
                }

                DynamicVO roteiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsRoteiro", new Object[] { nuPed, seqRoteiro });

                String chave = nuPed + "-" + seqRoteiro;
                if (!(roteiros.containsKey(chave))) {
                    Map<String, Object> roteiro = new HashMap<>();
                    Collection<DynamicVO> notas = new ArrayList<>();
                    notas.add(notaVO);
                    roteiro.put("ROTEIRO", roteiroVO);
                    roteiro.put("NOTAS", notas);
                    roteiros.put(chave, roteiro);
                } else {
                    Map<String, Object> roteiro = roteiros.get(chave);
                    Collection<DynamicVO> notas = (Collection<DynamicVO>) roteiro.get("NOTAS");
                    notas.add(notaVO);
                }

                // The first route's company becomes the reference; every later note must belong to
                // the same company.
                if (codEmp == null) {
                    codEmp = roteiroVO.asBigDecimal("CODEMP");
                } else if (!(codEmp.equals(roteiroVO.asBigDecimal("CODEMP")))) {
                    throw new Exception("Não é possível gerar a Viagem para notas de empresas diferentes.");
                }

                // Runs inside the first loop, before any document is created, so a note already
                // tied to a CT-e cancels the whole request with nothing generated. A MAX(NUNOTA)
                // above zero in TGFNCT for the same CHAVENFE counts as already linked; the client
                // event carries that document and note number.
                if (!podeRepetirNota) {
                    BigDecimal nunotaCte = NativeSql.getBigDecimal("MAX(NUNOTA)", "TGFNCT", "CHAVENFE = ?", new Object[] { notaVO.asString("CHAVENFE") });
                    if ((nunotaCte != null) && (nunotaCte.intValue() > 0)) {
                        Element elem = new Element("nota");
                        XMLUtils.setAttibuteValue(elem, "nuNotaCte", nunotaCte);
                        XMLUtils.setAttibuteValue(elem, "numNota", notaVO.asBigDecimal("NUMNOTA"));
                        ServiceContext.getCurrent().addClientEvent("me.handz.hnztms.nota.ja.vinculada", elem);
                        throw new ServiceCanceledException();
                    }
                }
            }

            Collection<BigDecimal> cteGerado = new ArrayList<>();
            for (Map.Entry<String, Map<String, Object>> entry : roteiros.entrySet()) {
                Map<String, Object> roteiro = entry.getValue();
                Collection<DynamicVO> notasRoteiro = (Collection<DynamicVO>) roteiro.get("NOTAS");
                DynamicVO roteiroVO = (DynamicVO) roteiro.get("ROTEIRO");
                DynamicVO pedidoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsPedido", new Object[] { roteiroVO.asBigDecimal("NUPED") });

                Map<String, Collection<DynamicVO>> notasOrigemDestino = new HashMap<>();
                Map<String, String> entregas = new HashMap<>();

                for (DynamicVO notaVO : notasRoteiro) {
                    BigDecimal codParceiroOrigem = notaVO.asBigDecimal("CODPARCREM");
                    BigDecimal codParceiroDestino = notaVO.asBigDecimal("CODPARCDEST");

                    // Collection and delivery partners replace sender and recipient when above
                    // zero. The key is origin-destination, for example "10-20".
                    if ((notaVO.asBigDecimalOrZero("CODPARCCOL")).intValue() > 0) {
                        codParceiroOrigem = notaVO.asBigDecimal("CODPARCCOL");
                    }
                    if ((notaVO.asBigDecimalOrZero("CODPARCENT")).intValue() > 0) {
                        codParceiroDestino = notaVO.asBigDecimal("CODPARCENT");
                    }
                    String chave = codParceiroOrigem + "-" + codParceiroDestino;
                    // Stored before the grouping key is changed, so entregas.size() is the number
                    // of distinct origin-destination pairs on the route, whatever grouping is
                    // chosen.
                    entregas.put(chave, "");

                    if (notaVO.asBigDecimal("CODPARCDEST") == null) {
                        throw new Exception("Não foi localizado parceiro de destinatário na nota " + notaVO.asBigDecimal("NUMNOTA"));
                    }

                    DynamicVO parceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", notaVO.asBigDecimal("CODPARCDEST"));
                    // Grouping precedence: the recipient partner's AD_UMCTEPORNOTA comes first,
                    // then the route's AGRUPANOTASCTE, which puts every note of the route in one
                    // group, then UMCTEPORNOTA. Adding NROUNICO to the key gives one group, and so
                    // one CT-e, per note. containsProperty guards the optional partner field.
                    if ((parceiroVO.containsProperty("AD_UMCTEPORNOTA")) && ("S".equals(parceiroVO.asString("AD_UMCTEPORNOTA")))) {
                        chave = chave + "-" + notaVO.asBigDecimal("NROUNICO");
                    } else if ("S".equals(roteiroVO.asString("AGRUPANOTASCTE"))) {
                        chave = "AGRUPANOTASCTE";
                    } else if ("S".equals(roteiroVO.asString("UMCTEPORNOTA"))) {
                        chave = chave + "-" + notaVO.asBigDecimal("NROUNICO");
                    }

                    Collection<DynamicVO> notasVO = notasOrigemDestino.get(chave);
                    if (notasVO == null) {
                        notasVO = new ArrayList<>();
                        notasOrigemDestino.put(chave, notasVO);
                    }
                    notasVO.add(notaVO);
                }

                BigDecimal vlrMercadoria = BigDecimal.ZERO;
                BigDecimal pesoTotal = BigDecimal.ZERO;
                BigDecimal qtdM3 = BigDecimal.ZERO;
                BigDecimal qtdVolTotal = BigDecimal.ZERO;
                BigDecimal aliquota = BigDecimal.ONE;
                BigDecimal aliquotaPedagio = BigDecimal.ONE;
                // Pallet notes skipped here add only PESO_PALLET to the weight and nothing to
                // goods value, cubic metres or volumes.
                for (DynamicVO notaVO : notasRoteiro) {
                    boolean usarNota = true;
                    if ((!("S".equals(roteiroVO.asString("USAPESONOTAPALLET")))) && ("S".equals(notaVO.asString("NOTAPALLET")))) {
                        usarNota = false;
                        pesoTotal = pesoTotal.add(PESO_PALLET);
                    }
                    if (usarNota) {
                        if ("LIQ".equals(roteiroVO.asString("TIPOPESO"))) {
                            pesoTotal = pesoTotal.add(notaVO.asBigDecimalOrZero("PESOLIQ"));
                        } else {
                            pesoTotal = pesoTotal.add(notaVO.asBigDecimalOrZero("PESOTOT"));
                        }

                        vlrMercadoria = vlrMercadoria.add(notaVO.asBigDecimalOrZero("VLRNOTA"));

                        qtdM3 = qtdM3.add(notaVO.asBigDecimalOrZero("QTDM3"));
                        qtdVolTotal = qtdVolTotal.add(notaVO.asBigDecimalOrZero("QTDVOL"));
                    }
                }

                // Without a value in the request, each route's own VLRFRETEEMPRESA is used. With
                // one, the route VO is set to CALCULARPOR "FI" before the freight is calculated.
                BigDecimal valorCteRoteiro = valorCte;
                if (valorCteRoteiro == null) {
                    valorCteRoteiro = roteiroVO.asBigDecimalOrZero("VLRFRETEEMPRESA");
                } else {
                    roteiroVO.setProperty("CALCULARPOR", "FI");
                }

                BigDecimal vlrFrete = OrdemCargaTMSHelper.getVlrFrete(dwfEntityFacade, roteiroVO, pesoTotal, null, valorCteRoteiro, vlrMercadoria, null, qtdM3, null, null, qtdVolTotal, null, null, null, notasRoteiro, entregas.size(), null);
                if (roteiroVO.asString("TIPRATFRETE") != null) {
                    if ("P".equals(roteiroVO.asString("TIPRATFRETE"))) {
                        // Freight rate per group. P gives freight per weight unit (500 freight
                        // over 250 weight gives 2), and V gives freight per unit of goods value.
                        // Both fall back to ONE when the base is zero, which also avoids dividing
                        // by zero.
                        aliquota = (pesoTotal.doubleValue() == 0.0D) ? BigDecimal.ONE : vlrFrete.divide(pesoTotal, BigDecimalUtil.MATH_CTX);
                    } else if ("V".equals(roteiroVO.asString("TIPRATFRETE"))) {
                        aliquota = (vlrMercadoria.doubleValue() == 0.0D) ? BigDecimal.ONE : vlrFrete.divide(vlrMercadoria, BigDecimalUtil.MATH_CTX);
                    } else if ("E".equals(roteiroVO.asString("TIPRATFRETE"))) {
                        BigDecimal qtdEntregas = BigDecimal.valueOf(notasOrigemDestino.size());
                        // E splits evenly across groups: 4 groups give 0.25 each.
                        aliquota = BigDecimal.ONE.divide(qtdEntregas, BigDecimalUtil.MATH_CTX);
                    } else if ("Q".equals(roteiroVO.asString("TIPRATFRETE"))) {
                        // Q gives freight per note: 300 freight over 3 notes gives 100. With no
                        // type, or an unknown one, the rate stays ONE.
                        aliquota = vlrFrete.divide(BigDecimal.valueOf(notasRoteiro.size()), BigDecimalUtil.MATH_CTX);
                    }
                }

                // Toll rate follows the same P, V and E rules as freight but has no Q option; it
                // stays ONE when no type is set.
                if (roteiroVO.asString("TIPRATPEDAG") != null) {
                    BigDecimal vlrPedagio = getVlrPedagio(roteiroVO, codVeiculo, pesoTotal, null, vlrMercadoria, vlrFrete, null, null, null);
                    if ("P".equals(roteiroVO.asString("TIPRATPEDAG"))) {
                        aliquotaPedagio = (pesoTotal.doubleValue() == 0.0D) ? BigDecimal.ONE : vlrPedagio.divide(pesoTotal, BigDecimalUtil.MATH_CTX);
                    } else if ("V".equals(roteiroVO.asString("TIPRATPEDAG"))) {
                        aliquotaPedagio = (vlrMercadoria.doubleValue() == 0.0D) ? BigDecimal.ONE : vlrPedagio.divide(vlrMercadoria, BigDecimalUtil.MATH_CTX);
                    } else if ("E".equals(roteiroVO.asString("TIPRATPEDAG"))) {
                        BigDecimal qtdEntregas = BigDecimal.valueOf(notasOrigemDestino.size());
                        aliquotaPedagio = BigDecimal.ONE.divide(qtdEntregas, BigDecimalUtil.MATH_CTX);
                    }
                }

                for (Map.Entry<String, Collection<DynamicVO>> entryNotas : notasOrigemDestino.entrySet()) {
                    Collection<DynamicVO> notasAgrupadas = entryNotas.getValue();

                    BigDecimal codParcRecebdor = null;

                    BigDecimal numPedidoRedespacho = null;
                    BigDecimal seqRoteiroRedespacho = null;

                    Collection<String> notasRepetidas = new ArrayList<>();

                    // All notes in one group must share the same redespacho partner, order number
                    // and route sequence. The same CHAVENFE may not appear twice in a group.
                    for (DynamicVO notaVO : notasAgrupadas) {
                        if ((codParcRecebdor == null) && (notaVO.containsProperty("AD_CODPARCREDESP"))) {
                            codParcRecebdor = notaVO.asBigDecimal("AD_CODPARCREDESP");
                        } else if ((codParcRecebdor != null) && (!(codParcRecebdor.equals(notaVO.asBigDecimal("AD_CODPARCREDESP"))))) {
                            throw new Exception(String.format("Não será possível gerar o CT-e para o cliente %s, pois foram encontradas notas com o parceiro redespacho diferente.", codParc));
                        }

                        if (notaVO.containsProperty("AD_NUMPEDREDESP")) {
                            if (numPedidoRedespacho == null) {
                                numPedidoRedespacho = notaVO.asBigDecimal("AD_NUMPEDREDESP");
                            } else if ((numPedidoRedespacho != null) && (!(numPedidoRedespacho.equals(notaVO.asBigDecimal("AD_NUMPEDREDESP"))))) {
                                throw new Exception(String.format("Não será possível gerar o CT-e para o cliente %s, pois foram encontradas notas com o nro do pedido do parceiro redespacho diferente.", codParc));
                            }

                            if (seqRoteiroRedespacho == null) {
                                seqRoteiroRedespacho = notaVO.asBigDecimal("AD_SEQROTREDESP");
                            } else if ((seqRoteiroRedespacho != null) && (!(seqRoteiroRedespacho.equals(notaVO.asBigDecimal("AD_SEQROTREDESP"))))) {
                                throw new Exception(String.format("Não será possível gerar o CT-e para o cliente %s, pois foram encontradas notas com a seq. do roteiro do parceiro redespacho diferente.", codParc));
                            }
                        }

                        if (notasRepetidas.contains(notaVO.asString("CHAVENFE"))) {
                            throw new Exception(String.format("Não será possível gerar o CT-e para o cliente %s, pois a nota %s esta repetida para a geração do CT-e.", codParc, notaVO.asBigDecimal("NUMNOTA")));
                        }

                        notasRepetidas.add(notaVO.asString("CHAVENFE"));
                    }

                    DynamicVO ordemCargaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("OrdemCarga");
                    // Allows setting properties beyond the entity's persistent fields.
                    ordemCargaVO.setAceptTransientProperties(true);

                    ordemCargaVO.setProperty("CODEMP", codEmp);
                    ordemCargaVO.setProperty("CODEMPNEGOC", codEmp);
                    ordemCargaVO.setProperty("CODPARCCLI", codParc);
                    ordemCargaVO.setProperty("CODPARCREM", codParcRem);
                    ordemCargaVO.setProperty("CODPARCDEST", codParcDest);
                    ordemCargaVO.setProperty("CODPROD", pedidoVO.asBigDecimal("CODPROD"));
                    ordemCargaVO.setProperty("ORDEMCARGA", null);
                    ordemCargaVO.setProperty("DHPREVCGD", dtPrevEntrega);
                    ordemCargaVO.setProperty("CODPARCMOTORISTA", null);
                    ordemCargaVO.setProperty("CODPARCENT", codParcRecebdor);
                    ordemCargaVO.setProperty("AD_NUMPEDREDESPACHO", numPedidoRedespacho);
                    ordemCargaVO.setProperty("AD_SEQROTREDESP", seqRoteiroRedespacho);
                    ordemCargaVO.setProperty("AD_CODLOCAL", codLocal);
                    ordemCargaVO.setProperty("CHAVECTEORIGEM", chaveCte);
                    ordemCargaVO.setProperty("CODCIDORIGEM", roteiroVO.asBigDecimal("CODCIDORIGEM"));
                    ordemCargaVO.setProperty("CODCIDDESTINO", roteiroVO.asBigDecimal("CODCIDDESTINO"));
                    ordemCargaVO.setProperty("VLRFRETEEMPRESA", valorCteRoteiro);
                    ordemCargaVO.setProperty("VLRPEDAGIOTOT", valorPedagio);
                    ordemCargaVO.setProperty("OBSERVACAO", observacao);
                    ordemCargaVO.setProperty("CODNAT", roteiroVO.asBigDecimal("CODNAT"));

                    DynamicVO veiculoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", codVeiculo);
                    ordemCargaVO.setProperty("CODVEICULO", codVeiculo);
                    ordemCargaVO.setProperty("CODCENCUS", veiculoVO.asBigDecimal("CODCENCUS"));

                    // Insurance data comes from the client partner first. The company is used only
                    // when CODPARCSEG is still null after that.
                    if (ordemCargaVO.asInt("CODPARCCLI") > 0) {
                        DynamicVO parcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", ordemCargaVO.asBigDecimal("CODPARCCLI"));
                        ordemCargaVO.setProperty("CODPARCSEG", parcVO.asBigDecimal("CODPARCSEG"));
                        ordemCargaVO.setProperty("APOLICE", parcVO.asString("APOLICE"));
                        ordemCargaVO.setProperty("RESPONSAVELSEGURO", parcVO.asString("RESPONSAVELSEGURO"));
                    }

                    if ((ordemCargaVO.asBigDecimal("CODPARCSEG") == null) && (ordemCargaVO.asInt("CODEMP") > 0)) {
                        DynamicVO empVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", ordemCargaVO.asBigDecimal("CODEMP"));
                        ordemCargaVO.setProperty("CODPARCSEG", empVO.asBigDecimal("CODPARCSEG"));
                        ordemCargaVO.setProperty("APOLICE", empVO.asString("APOLICE"));
                        ordemCargaVO.setProperty("RESPONSAVELSEGURO", empVO.asString("RESPONSAVELSEGURO"));
                    }

                    // Creates one document per group, using the route-level freight and toll
                    // rates.
                    BigDecimal nuNota = gerarCteNfse(ordemCargaVO, roteiroVO, notasAgrupadas, aliquota, aliquotaPedagio, 0, null, null, null);

                    // Substitute value: an optional percentage is applied first (1000 at 10% gives
                    // 100), the result is raised to VLRMINFRETEEMPRESA if below it, then
                    // VLRTAXACTE is added.
                    if (valorCteSub.doubleValue() > 0.0D) {
                        BigDecimal percSobreValor = roteiroVO.asBigDecimalOrZero("PERCVLRFRETESUB");
                        BigDecimal novoVlrFrete = valorCteSub;
                        if (percSobreValor.doubleValue() > 0.0D) {
                            novoVlrFrete = valorCteSub.multiply(percSobreValor).divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX);
                        }
                        if (novoVlrFrete.doubleValue() < roteiroVO.asDouble("VLRMINFRETEEMPRESA")) {
                            novoVlrFrete = roteiroVO.asBigDecimal("VLRMINFRETEEMPRESA");
                        }
                        if (roteiroVO.asDouble("VLRTAXACTE") > 0.0D) {
                            novoVlrFrete = novoVlrFrete.add(roteiroVO.asBigDecimal("VLRTAXACTE"));
                        }
                        // The recipient comes from the route, otherwise from the notes. A later
                        // note is accepted when either its CODPARCENT or its CODPARCDEST matches
                        // the recipient already found.
                        if (codParcDest == null) {
                            codParcDest = roteiroVO.asBigDecimalOrZero("CODPARCDEST");
                            if (codParcDest.intValue() == 0) {
                                for (DynamicVO notaVO : notasAgrupadas) {
                                    if (notaVO.asBigDecimal("CODPARCDEST") == null) {
                                        throw new Exception(String.format("Não será possível gerar o CT-e, não foi localizado o parceiro destinatário para a nota %s.", notaVO.asBigDecimal("NUMNOTA")));
                                    }
                                    if (codParcDest.intValue() == 0) {
                                        codParcDest = notaVO.asBigDecimalOrZero("CODPARCDEST");
                                    } else if ((!(codParcDest.equals(notaVO.asBigDecimalOrZero("CODPARCENT")))) && (!(codParcDest.equals(notaVO.asBigDecimalOrZero("CODPARCDEST"))))) {
                                        throw new Exception("Não será possível gerar o CT-e/NFs-e, pois localizamos mais de um destinatário para as notas.");
                                    }
                                }
                            }
                        }
                        // The TDE surcharge is a percentage of the new value, with VLRMINTAXATDE
                        // as a floor. It applies only when the recipient partner has USATDE set to
                        // "S".
                        if ((roteiroVO.asDouble("TAXATDE") > 0.0D) && (codParcDest != null)) {
                            DynamicVO parcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] { codParcDest });
                            if ("S".equals(parcVO.asString("USATDE"))) {
                                BigDecimal vlrTaxa = novoVlrFrete.multiply(roteiroVO.asBigDecimal("TAXATDE"), BigDecimalUtil.MATH_CTX).divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX);
                                if (vlrTaxa.doubleValue() < roteiroVO.asDouble("VLRMINTAXATDE")) {
                                    vlrTaxa = roteiroVO.asBigDecimal("VLRMINTAXATDE");
                                }
                                novoVlrFrete = novoVlrFrete.add(vlrTaxa);
                            }
                        }
                        // Overwrites the value of the document just generated with the substitute
                        // value.
                        alterarValorCte(nuNota, novoVlrFrete, null, roteiroVO);
                    }

                    cteGerado.add(nuNota);
                }
            }

            // The response holds the document number when exactly one was generated, and the count
            // otherwise, including 0 when there were no notes.
            if (cteGerado.size() == 1) {
                XMLUtils.setAttibuteValue(ctx.getBodyElement(), "nuNota", cteGerado.iterator().next());
            } else {
                XMLUtils.setAttibuteValue(ctx.getBodyElement(), "qtdGerado", cteGerado.size());
            }
        } finally {
            // The session is closed even when validation throws or the request is cancelled.
            JapeSession.close(hnd);
        }
    }

	public void gerarViagem() throws Exception {

		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			ServiceContext ctx = ServiceContext.getCurrent();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(),"params");

			BigDecimal codVeiculo = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElem, "codVeiculo");
			BigDecimal cidOrigem = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElem, "cidOrigem");
			BigDecimal cidDestino = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElem, "cidDestino");
			Timestamp dtPrevEntrega = XMLUtils.getRequiredAttributeAsTimestamp(paramsElem, "dtPrevEntrega");
			String tipoViagem = XMLUtils.getAttributeAsString(paramsElem, "tipoViagem");
			List<Element> notasElem = paramsElem.getChildren("nota");

			BigDecimal codEmp = null;
			BigDecimal codParc = null;
			BigDecimal codParcRem = null;
			BigDecimal codParcDest = null;
			BigDecimal codProdPrincipal = null;
			BigDecimal maiorPeso = BigDecimal.ZERO;
			BigDecimal pesoTotal = BigDecimal.ZERO;
			BigDecimal qtdVolTotal = BigDecimal.ZERO;
			BigDecimal vlrMercadoria = BigDecimal.ZERO;
			BigDecimal qtdM3 = BigDecimal.ZERO;
			BigDecimal nuOrdem = null;
			Map<String, Map<String, Object>> roteiros = new HashMap();

			boolean mesmoRemetente = true;
			boolean mesmoDestino = true;
			boolean mesmoParceiro = true;
			boolean mesmaOrdem = true;

			Collection<DynamicVO> composicoes = dwfEntityFacade.findByDynamicFinderAsVO(
					new FinderWrapper("TmsComposicao", "this.CODVEICULO = ?", new Object[]{codVeiculo}));

			// A vehicle must have a composition. When several exist, the first one found supplies
			// the trailers and the driver.
			if (composicoes.size() == 0) {
				throw new Exception("Não foi localizado uma composição para este veículo.");
			}

			DynamicVO composicaoVO = composicoes.iterator().next();
			if (composicaoVO.asBigDecimal("CODMOTPRINC") == null) {
				throw new Exception("O motorista não foi informado na composição deste veículo.");
			}

			for (Element nota : notasElem) {
				DynamicVO notaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsNotas",
						XMLUtils.getAttributeAsBigDecimal(nota, "nroUnico"));

				BigDecimal nuPed = notaVO.asBigDecimal("NUPED");
				BigDecimal seqRoteiro = notaVO.asBigDecimal("SEQROTEIRO");

				// Both the order and the route sequence are needed to find the route, so a note
				// missing either stops the whole trip.
				if (nuPed == null || seqRoteiro == null) {
					throw new Exception(String.format("Não será possível gerar a viagem. Nota %s não possui pedido informado.", notaVO.asBigDecimal("NUMNOTA")));
				}

				DynamicVO roteiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsRoteiro", new Object[]{nuPed, seqRoteiro});
				DynamicVO pedidoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsPedido", new Object[]{roteiroVO.asBigDecimal("NUPED")});

				// Notes are grouped by order and route sequence, so all notes of one route share
				// one entry and one cost calculation.
				String chave = nuPed + "-" + seqRoteiro;
				// The route's TIPOPESO decides whether net or gross weight counts toward the trip
				// total, and a missing weight counts as zero.
				if ("LIQ".equals(roteiroVO.asString("TIPOPESO"))) {
					pesoTotal = pesoTotal.add(notaVO.asBigDecimalOrZero("PESOLIQ"));
				} else {
					pesoTotal = pesoTotal.add(notaVO.asBigDecimalOrZero("PESOTOT"));
				}
				qtdVolTotal = qtdVolTotal.add(notaVO.asBigDecimalOrZero("QTDVOL"));
				vlrMercadoria = vlrMercadoria.add(notaVO.asBigDecimalOrZero("VLRNOTA"));
				qtdM3 = qtdM3.add(notaVO.asBigDecimalOrZero("QTDM3"));

				// The heaviest note is always judged by PESOTOT, even when the route weighs by
				// PESOLIQ. Its order's product becomes the load's CODPROD. Ties keep the earlier
				// note, and if no note weighs more than zero, CODPROD stays null.
				if (maiorPeso.doubleValue() < notaVO.asDouble("PESOTOT")) {
					maiorPeso = notaVO.asBigDecimalOrZero("PESOTOT");
					codProdPrincipal = pedidoVO.asBigDecimal("CODPROD");
				}

				if (!roteiros.containsKey(chave)) {
					Map<String, Object> roteiro = new HashMap();
					Collection<DynamicVO> notas = new ArrayList();

					notas.add(notaVO);

					roteiro.put("ROTEIRO", roteiroVO);
					roteiro.put("NOTAS", notas);

					roteiros.put(chave, roteiro);
				} else {
					Map<String, Object> roteiro = roteiros.get(chave);
					Collection<DynamicVO> notas = (Collection<DynamicVO>) roteiro.get("NOTAS");
					notas.add(notaVO);
				}

				// Every note must belong to the same company, which is fixed by the first note's
				// route.
				if (codEmp == null) {
					codEmp = roteiroVO.asBigDecimal("CODEMP");
				} else if (!codEmp.equals(roteiroVO.asBigDecimal("CODEMP"))) {
					throw new Exception("Não é possível gerar a Viagem para notas de empresas diferentes.");
				}

				// The route's sender wins, and the note's sender is used only when the route has
				// none. The same rule applies to the recipient below.
				BigDecimal codParcRemAux = roteiroVO.asBigDecimal("CODPARCREM");
				if (codParcRemAux == null) {
					codParcRemAux = notaVO.asBigDecimal("CODPARCREM");
				}

				if (codParcRem == null) {
					codParcRem = codParcRemAux;
				} else if (!codParcRem.equals(codParcRemAux)) {
					mesmoRemetente = false;
				}

				BigDecimal codParcDestAux = roteiroVO.asBigDecimal("CODPARCDEST");
				if (codParcDestAux == null) {
					codParcDestAux = notaVO.asBigDecimal("CODPARCDEST");
				}

				if (codParcDest == null) {
					codParcDest = codParcDestAux;
				} else if (!codParcDest.equals(codParcDestAux)) {
					mesmoDestino = false;
				}

				if (codParc == null) {
					codParc = roteiroVO.asBigDecimal("CODPARCCLI");
				} else if (!codParc.equals(roteiroVO.asBigDecimal("CODPARCCLI"))) {
					mesmoParceiro = false;
				}

				if (nuOrdem == null) {
					nuOrdem = notaVO.asBigDecimal("NUORDEM");
				} else if (!nuOrdem.equals(notaVO.asBigDecimal("NUORDEM"))) {
					mesmaOrdem = false;
				}
			}

			DynamicVO ordemCargaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("OrdemCarga");
			ordemCargaVO.setProperty("CODEMP", codEmp);
			// A party or order number is set on the load only when every note agreed on it.
			// Otherwise the field keeps its default.
			if (mesmoParceiro) {
				ordemCargaVO.setProperty("CODPARCCLI", codParc);
			}
			if (mesmaOrdem) {
				ordemCargaVO.setProperty("NUORDEM", nuOrdem);
			}
			if (mesmoRemetente) {
				ordemCargaVO.setProperty("CODPARCREM", codParcRem);
			}
			if (mesmoDestino) {
				ordemCargaVO.setProperty("CODPARCDEST", codParcDest);
			}

			ordemCargaVO.setProperty("CODVEICULO", codVeiculo);
			ordemCargaVO.setProperty("CODVEI1", composicaoVO.asBigDecimal("CARRETA1"));
			ordemCargaVO.setProperty("CODVEI2", composicaoVO.asBigDecimal("CARRETA2"));
			ordemCargaVO.setProperty("CODVEI3", composicaoVO.asBigDecimal("CARRETA3"));
			ordemCargaVO.setProperty("CODPARCMOTORISTA", composicaoVO.asBigDecimal("CODMOTPRINC"));
			ordemCargaVO.setProperty("CODPROD", codProdPrincipal);
			// The expected delivery time falls back to now when it is absent, and departure is
			// always stamped now.
			ordemCargaVO.setProperty("DHPREVCGD", dtPrevEntrega == null ? TimeUtils.getNow() : dtPrevEntrega);
			ordemCargaVO.setProperty("DHSAIDA", TimeUtils.getNow());
			ordemCargaVO.setProperty("QTDTOT", qtdVolTotal);
			ordemCargaVO.setProperty("TIPOVIAGEM", tipoViagem);

			// With no notes, the map is empty and this goes to the multi-route path, where all
			// totals stay zero.
			if (roteiros.size() == 1) {
				Map<String, Object> roteiro = roteiros.entrySet().iterator().next().getValue();

				DynamicVO roteiroVO = (DynamicVO) roteiro.get("ROTEIRO");
				Collection<DynamicVO> notas = (Collection<DynamicVO>) roteiro.get("NOTAS");
				DynamicVO pedidoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsPedido", new Object[]{roteiroVO.asBigDecimal("NUPED")});

				Map<String, String> entregas = new HashMap();

				Iterator<VOProperty> ite = pedidoVO.iterator();
				while (ite.hasNext()) {
					VOProperty prop = ite.next();
					String propName = prop.getName();

					// Order fields are copied onto the load first and route fields second, so a
					// non-null route value overwrites the order's. Both can also overwrite CODEMP,
					// the parties and other values set above. Only non-null, non-reference
					// properties that the load also has are copied, and names in
					// CAMPOS_NAO_COPIAR_OC are skipped.
					if (!(prop.getValue() instanceof DefaultReferenceProxy) && ordemCargaVO.containsProperty(propName) && prop.getValue() != null && !CAMPOS_NAO_COPIAR_OC.contains(propName)) {
						ordemCargaVO.setProperty(propName, prop.getValue());
					}
				}

				Iterator<VOProperty> ite1 = roteiroVO.iterator();
				while (ite1.hasNext()) {
					VOProperty prop = ite1.next();
					String propName = prop.getName();

					if (!(prop.getValue() instanceof DefaultReferenceProxy) && ordemCargaVO.containsProperty(propName) && prop.getValue() != null && !CAMPOS_NAO_COPIAR_OC.contains(propName)) {
						ordemCargaVO.setProperty(propName, prop.getValue());
					}
				}

				for (DynamicVO notaVO : notas) {
					// Deliveries are counted as distinct sender-to-recipient pairs taken from the
					// note fields. Two notes with the same pair count once, and a null side
					// becomes the text "null" in the key.
					String chave = notaVO.asBigDecimal("CODPARCREM") + "-" + notaVO.asBigDecimal("CODPARCDEST");

					entregas.put(chave, "");
				}

				// The rate is a percentage of the goods value. For example, 10000 at 0.5 gives
				// 10000 × 0.5 / 100 = 50.
				if (roteiroVO.asDouble("TAXASEGUROEMP") > 0) {
					ordemCargaVO.setProperty("VLRSEGURO",
							vlrMercadoria.multiply(roteiroVO.asBigDecimal("TAXASEGUROEMP"), BigDecimalUtil.MATH_CTX).divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX));
				}

				ordemCargaVO.setProperty("SEQROTEIRO", roteiroVO.asBigDecimal("SEQUENCIA"));
				// CODROTA and DISTANCIA are read from the load, so these calls must stay after the
				// copy loops that may fill them.
				ordemCargaVO.setProperty("VLRPEDAGIOTOT",
						getVlrPedagio(roteiroVO, codVeiculo, pesoTotal, pesoTotal, null, null, null, null, ordemCargaVO.asBigDecimal("CODROTA")));

				// VLRPEDAGIOTOTMOT is set only on this single-route path.
				ordemCargaVO.setProperty("VLRPEDAGIOTOTMOT",
						getVlrPedagioMotorista(roteiroVO, codVeiculo, pesoTotal, pesoTotal, null, null, null, null, ordemCargaVO.asBigDecimal("CODROTA")));

				// VLRSEGURO is read back from the load, so it is zero when the rate was not
				// positive and nothing was copied into it.
				ordemCargaVO.setProperty("VLRFRETE", OrdemCargaTMSHelper.getVlrFrete(dwfEntityFacade, roteiroVO, pesoTotal, pesoTotal, roteiroVO.asBigDecimalOrZero("VLRFRETEEMPRESA"),
																						vlrMercadoria, null, qtdM3, ordemCargaVO.asBigDecimalOrZero("VLRSEGURO"), ordemCargaVO.asBigDecimal("CODPARCREM"),
																						qtdVolTotal, ordemCargaVO.asBigDecimalOrZero("DISTANCIA"),
																						null, ordemCargaVO.asBigDecimal("CODTIPVEI"), notas, entregas.size(), ordemCargaVO));
			} else {
				BigDecimal vlrFrete = BigDecimal.ZERO;
				BigDecimal vlrPedagio = BigDecimal.ZERO;
				BigDecimal vlrSeguro = BigDecimal.ZERO;

				String pedagioInclusoMotorista = null;
				boolean usaPedagioInclusoMotorista = false;

				for (Map.Entry<String, Map<String, Object>> entry : roteiros.entrySet()) {
					Map<String, Object> roteiro = entry.getValue();

					DynamicVO roteiroVO = (DynamicVO) roteiro.get("ROTEIRO");
					Collection<DynamicVO> notas = (Collection<DynamicVO>) roteiro.get("NOTAS");

					Map<String, String> entregas = new HashMap();

					BigDecimal vlrMercadoriaNotas = BigDecimal.ZERO;
					BigDecimal pesoTotalNotas = BigDecimal.ZERO;
					BigDecimal seguroNotas = BigDecimal.ZERO;

					for (DynamicVO notaVO : notas) {
						vlrMercadoriaNotas = vlrMercadoriaNotas.add(notaVO.asBigDecimalOrZero("VLRNOTA"));
						if ("LIQ".equals(roteiroVO.asString("TIPOPESO"))) {
							pesoTotalNotas = pesoTotalNotas.add(notaVO.asBigDecimalOrZero("PESOLIQ"));
						} else {
							pesoTotalNotas = pesoTotalNotas.add(notaVO.asBigDecimalOrZero("PESOTOT"));
						}

						String chave = notaVO.asBigDecimal("CODPARCREM") + "-" + notaVO.asBigDecimal("CODPARCDEST");

						entregas.put(chave, "");
					}

					if (roteiroVO.asDouble("TAXASEGUROEMP") > 0) {
						seguroNotas = vlrMercadoriaNotas.multiply(roteiroVO.asBigDecimal("TAXASEGUROEMP"), BigDecimalUtil.MATH_CTX)
								.divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX);
					}

					// Toll, freight and insurance are computed per route from that route's own
					// notes and then summed. Volume and m³ stay whole-trip totals for every route.
					vlrPedagio = vlrPedagio.add(getVlrPedagio(roteiroVO, codVeiculo, pesoTotalNotas, pesoTotalNotas, null, null, null, null, ordemCargaVO.asBigDecimal("CODROTA")));

					vlrFrete = vlrFrete.add(OrdemCargaTMSHelper.getVlrFrete(dwfEntityFacade, roteiroVO, pesoTotalNotas, pesoTotalNotas, roteiroVO.asBigDecimalOrZero("VLRFRETEEMPRESA"),
																					vlrMercadoriaNotas, null, qtdM3, seguroNotas, ordemCargaVO.asBigDecimal("CODPARCREM"),
																					qtdVolTotal, ordemCargaVO.asBigDecimalOrZero("DISTANCIA"), null,
																					ordemCargaVO.asBigDecimal("CODTIPVEI"), notas, entregas.size(), ordemCargaVO));

					vlrSeguro = vlrSeguro.add(seguroNotas);

					// PEDAGIOINCLUSOMOT is only copied when all roteiros agree on it
					if (pedagioInclusoMotorista == null) {
						pedagioInclusoMotorista = roteiroVO.asString("PEDAGIOINCLUSOMOT");
						usaPedagioInclusoMotorista = true;
					} else if (!pedagioInclusoMotorista.equals(roteiroVO.asString("PEDAGIOINCLUSOMOT"))) {
						usaPedagioInclusoMotorista = false;
					}
				}

				// Insurance is set only when the summed value is positive, otherwise the default
				// or copied value is kept.
				if (vlrSeguro.doubleValue() > 0) {
					ordemCargaVO.setProperty("VLRSEGURO", vlrSeguro);
				}

				ordemCargaVO.setProperty("VLRPEDAGIOTOT", vlrPedagio);
				ordemCargaVO.setProperty("VLRFRETE", vlrFrete);

				// PEDAGIOINCLUSOMOT is written only when every route matched the first non-null
				// value seen.
				if (usaPedagioInclusoMotorista) {
					ordemCargaVO.setProperty("PEDAGIOINCLUSOMOT", pedagioInclusoMotorista);
				}
			}

			ordemCargaVO.setProperty("STATUS", "INCLUSO");

			ordemCargaVO.setProperty("CODCIDORIGEM", cidOrigem);
			ordemCargaVO.setProperty("CODCIDDESTINO", cidDestino);

			// Insurance data is taken from the client when the load has one.
			if (ordemCargaVO.asInt("CODPARCCLI") > 0) {
				DynamicVO parcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", ordemCargaVO.asBigDecimal("CODPARCCLI"));
				ordemCargaVO.setProperty("CODPARCSEG", parcVO.asBigDecimal("CODPARCSEG"));
				ordemCargaVO.setProperty("APOLICE", parcVO.asString("APOLICE"));
				ordemCargaVO.setProperty("RESPONSAVELSEGURO", parcVO.asString("RESPONSAVELSEGURO"));
			}

			// The company's insurer is used only when the client gave none.
			if (ordemCargaVO.asBigDecimal("CODPARCSEG") == null && ordemCargaVO.asInt("CODEMP") > 0) {
				DynamicVO empVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", ordemCargaVO.asBigDecimal("CODEMP"));
				ordemCargaVO.setProperty("CODPARCSEG", empVO.asBigDecimal("CODPARCSEG"));
				ordemCargaVO.setProperty("APOLICE", empVO.asString("APOLICE"));
				ordemCargaVO.setProperty("RESPONSAVELSEGURO", empVO.asString("RESPONSAVELSEGURO"));
			}

			// The created value object is read back so that the generated ORDEMCARGA number is
			// available for linking the notes.
			PersistentLocalEntity persistentOC = dwfEntityFacade.createEntity("OrdemCarga", (EntityVO) ordemCargaVO);
			ordemCargaVO = (DynamicVO) persistentOC.getValueObject();

			// Each note is fetched again as a persistent entity so that setting the company and
			// load number on it is saved.
			for (Element nota : notasElem) {
				PersistentLocalEntity persistentNota = dwfEntityFacade.findEntityByPrimaryKey("TmsNotas", XMLUtils.getAttributeAsBigDecimal(nota, "nroUnico"));
				DynamicVO notaVO = (DynamicVO) persistentNota.getValueObject();
				notaVO.setProperty("CODEMP", ordemCargaVO.asBigDecimal("CODEMP"));
				notaVO.setProperty("ORDEMCARGA", ordemCargaVO.asBigDecimal("ORDEMCARGA"));
				persistentNota.setValueObject((EntityVO) notaVO);
			}

			// The response returns the company and the new load number.
			XMLUtils.setAttibuteValue(ctx.getBodyElement(), "codEmp", ordemCargaVO.asBigDecimal("CODEMP"));
			XMLUtils.setAttibuteValue(ctx.getBodyElement(), "ordemCarga", ordemCargaVO.asBigDecimal("ORDEMCARGA"));
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Each matching header is stamped with the acting user before it is removed.
	 */
	public static void cancelarPedido(BigDecimal nuNota, BigDecimal usuarioLogado, EntityFacade dwfFacade) throws Exception {

		try {

			Collection<PersistentLocalEntity> notas = dwfFacade.findByDynamicFinder(
					new FinderWrapper("CabecalhoNota", "this.NUNOTA = ?", new Object[]{nuNota}));

			Iterator cabIterator = notas.iterator();
			while (cabIterator.hasNext()) {
				PersistentLocalEntity cabEntity = (PersistentLocalEntity) cabIterator.next();
				DynamicVO notaVO = (DynamicVO) cabEntity.getValueObject();
				notaVO.setProperty("CODUSU", usuarioLogado);
				cabEntity.setValueObject((EntityVO) notaVO);
				cabEntity.remove();
			}

		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Cancela a ordem de carregamento. Somente será possível quando não estiver
	 * vinculada a Viagem.
	 * body: BigDecimal nuOrdem
	 * body: String observacao - Motivo de cancelamento
	 * 
	 * @throws Exception
	 */
	public void cancelarOrdemCarregamento() throws Exception {
		// Handles are null until opened so the finally block can close whatever was acquired even
		// if opening fails.
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			ServiceContext ctx = ServiceContext.getCurrent();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();

			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nuOrdem = XMLUtils.getAttributeAsBigDecimal(paramsElem, "nuOrdem");
			String observacao = XMLUtils.getContentChildAsString(paramsElem, "observacao");
			PersistentLocalEntity persistent = dwfEntityFacade.findEntityByPrimaryKey("TmsOrdemCarregamento",
					new Object[] { nuOrdem });
			DynamicVO ordemCarregVO = ((DynamicVO) persistent.getValueObject());
			// Cancelling twice is rejected so the first cancellation reason in OBSCANCEL is not
			// overwritten.
			if ("CANC".equals(ordemCarregVO.asString("STATUS"))) {
				throw new Exception("Ordem de carregamento já está cancelada.");
			}

			// Any TGFORD row pointing to this order means it is tied to a trip; the first one
			// found is reported and the cancellation stops.
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT CODEMP, ORDEMCARGA ");
			sql.appendSql("  FROM TGFORD ");
			sql.appendSql(" WHERE NUORDEM = ?");
			sql.addParameter(ordemCarregVO.asBigDecimal("NUORDEM"));

			ResultSet rs = sql.executeQuery();
			if (rs.next()) {
				throw new Exception(String.format(
						"Não será possível cancelar pois está sendo utilizada na Viagem da empresa %s e nro viagem %s.",
						rs.getBigDecimal("CODEMP"), rs.getBigDecimal("ORDEMCARGA")));
			}
			// Status and reason are written together in one value object update, only after both
			// checks passed.
			ordemCarregVO.setProperty("STATUS", "CANC");
			ordemCarregVO.setProperty("OBSCANCEL", observacao);

			persistent.setValueObject((EntityVO) ordemCarregVO);
		} finally {
			// Runs even when validation throws, releasing the JDBC session before the Jape session
			// that produced it.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Calcula valores do Afretamento.
	 * body: BigDecimal codEmp
	 * body: BigDecimal ordemCarga
	 * body: BigDecimal codAft
	 * 
	 * @throws Exception
	 */
	public void calcularValoresAfretamento() throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			ServiceContext ctx = ServiceContext.getCurrent();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			// The session is opened explicitly because the raw connection below is used directly
			// for the stored procedure call.
			jdbc.openSession();

			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
			BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");
			BigDecimal codAft = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codAft");
			// The logged user goes first in the procedure call, followed by the charter key in the
			// same order as its primary key.
			BigDecimal usuarioLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

			Connection conn = jdbc.getConnection();
			CallableStatement cstmt = conn.prepareCall("{call STP_CALCULA_VLRSAFRETAMENTOOC (?, ?, ?, ?, ?)}");
			cstmt.setBigDecimal(1, usuarioLogado);
			cstmt.setBigDecimal(2, codEmp);
			cstmt.setBigDecimal(3, ordemCarga);
			cstmt.setBigDecimal(4, codAft);
			// The fifth parameter returns the procedure's message, which is sent back unchanged as
			// "mensagem".
			cstmt.registerOutParameter(5, java.sql.Types.VARCHAR);
			cstmt.execute();

			XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "mensagem", cstmt.getString(5));
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Confirma o Afretamento.
	 * body: BigDecimal codEmp
	 * body: BigDecimal ordemCarga
	 * body: BigDecimal codAft
	 * 
	 * @throws Exception
	 */
	public void confirmarAfretamento() throws Exception {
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

			PersistentLocalEntity persistentAfretamento = dwfEntityFacade.findEntityByPrimaryKey("TmsAfretamento",
					new Object[] { codEmp, ordemCarga, codAft });
			DynamicVO afretamentoVO = ((DynamicVO) persistentAfretamento.getValueObject());

			// The trip is looked up with the keys stored on the charter, not the request values,
			// which are the same primary key here.
			DynamicVO ordemCargaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemCarga",
					new Object[] { afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA") });
			// Global TMS configuration is kept in the single row with key 1.
			DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao",
					BigDecimal.ONE);

			// Checks run in this order so the first blocking reason is reported: trip status,
			// charter calculated, any denied release, each pending release, partial release,
			// negative net value.
			if (!"CONFIRMADO".equals(ordemCargaVO.asString("STATUS"))) {
				throw new Exception("Só é possível confirmar o Afretamento em Viagem confirmada.");
			}

			if (!"CALCULADO".equals(afretamentoVO.asString("STATUS"))) {
				throw new Exception(
						"Afretamento ainda não está confirmado.\nUtilize a opção Calcular Valores antes de confirmar.");
			}

			// A denial in any of the three release fields blocks confirmation before the pending
			// and partial checks are considered.
			if ("NEGADO".equals(afretamentoVO.asString("STATUSLIBMAXFRETE"))
					|| "NEGADO".equals(afretamentoVO.asString("STATUSLIBADIANTAMENTO"))
					|| "NEGADO".equals(afretamentoVO.asString("STATUSLIBSEGAFT"))) {
				throw new Exception("Afretamento com liberação negada, não é possível confirmar.");
			}

			if ("AGUARDANDO".equals(afretamentoVO.asString("STATUSLIBMAXFRETE"))) {
				throw new Exception(
						"Afretamento aguardando liberação de valor máximo frete, efetue a liberação antes de confirmar.");
			}

			if ("AGUARDANDO".equals(afretamentoVO.asString("STATUSLIBADIANTAMENTO"))) {
				throw new Exception(
						"Afretamento aguardando liberação de valor máximo de adiantamento, efetue a liberação antes de confirmar.");
			}

			if ("AGUARDANDO".equals(afretamentoVO.asString("STATUSLIBSEGAFT"))) {
				throw new Exception(
						"Afretamento aguardando liberação do 2º afretamento, efetue a liberação antes de confirmar.");
			}

			if ("LIBERPARCI".equals(afretamentoVO.asString("STATUSLIBMAXFRETE"))
					|| "LIBERPARCI".equals(afretamentoVO.asString("STATUSLIBADIANTAMENTO"))
					|| "LIBERPARCI".equals(afretamentoVO.asString("STATUSLIBSEGAFT"))) {
				throw new Exception(
						"Afretamento com liberação parcial, efetue o ajuste e recalcule os valores antes de confirmar.");
			}

			// Zero net value is accepted; only negative values are rejected.
			if (afretamentoVO.asDouble("VLRLIQ") < 0) {
				throw new Exception("Não é permitido confirmar afretamento com Vlr Líquido menor do que zero.");
			}

			// CT-e/NFS-e validation is required unless the order has both NUPED and SEQROTEIRO and
			// that route carries AD_PERMITECONFAFTSEMCTE = 'S'; a missing flag column keeps the
			// validation on.
			boolean validarCTe = true;
			if (ordemCargaVO.asBigDecimal("NUPED") != null
					&& ordemCargaVO.asBigDecimal("SEQROTEIRO") != null) {
				DynamicVO roteiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsRoteiro",
						new Object[] { ordemCargaVO.asBigDecimal("NUPED"),
								ordemCargaVO.asBigDecimal("SEQROTEIRO") });

				if (roteiroVO.containsProperty("AD_PERMITECONFAFTSEMCTE")
						&& "S".equals(roteiroVO.asString("AD_PERMITECONFAFTSEMCTE"))) {
					validarCTe = false;
				}
			}
			
			if (validarCTe) {
				// Accepts a CT-e whose STATUSCTE is 'A' or 'S', or one whose operation type is
				// configured in TMSCONFTOP for 'ROT' with USASEMCONF = 'S' or the CT-e itself
				// confirmed; one match for this company and trip is enough.
				Collection<DynamicVO> ctes = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ViewTmsCTe",
						"(this.STATUSCTE IN ('A', 'S') OR (EXISTS(SELECT 1 FROM TMSCONFTOP CONF WHERE CONF.TIPO = 'ROT' AND CONF.CODTIPOPER = this.CODTIPOPER AND (CONF.USASEMCONF = 'S' OR this.CONFIRMADA = 'S')))) AND this.CODEMP = ? AND this.ORDEMCARGA = ?",
						new Object[] { afretamentoVO.asBigDecimal("CODEMP"),
								afretamentoVO.asBigDecimal("ORDEMCARGA") }));
				if (ctes.size() == 0) {
					throw new Exception(
							"Não foi localizado CT-e/NFS-e aprovado para esta Viagem. Não será possível confirmar o Afretamento.");
				}
			}

			DynamicVO veiculoVO = ordemCargaVO.asDymamicVO("Veiculo");

			// Session flag read elsewhere; it is set before the order generation below and stays
			// on for the rest of this session.
			JapeSession.putProperty("nao.validar.tms", Boolean.TRUE);
			// Third-party vehicles always generate financials; an own vehicle (PROPRIO = 'S')
			// generates them only when the company whose CODEMP equals the vehicle's CODPARC
			// allows it via PERMTEAFTPROPRIO.
			boolean podeGerarFinanceiros = !"S".equals(veiculoVO.asString("PROPRIO"));

			if ("S".equals(veiculoVO.asString("PROPRIO"))) {
				BigDecimal codEmpVei = veiculoVO.asBigDecimal("CODPARC");
				Collection<DynamicVO> empresas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Empresa",
						"this.CODEMP = ?", new Object[] { codEmpVei }));
				// If no company matches, an own vehicle keeps podeGerarFinanceiros false and no
				// orders are generated on this branch.
				if (empresas.size() > 0) {
					DynamicVO empresaVO = empresas.iterator().next();
					podeGerarFinanceiros = "S".equals(empresaVO.asString("PERMTEAFTPROPRIO"));
				}
			}

			if (podeGerarFinanceiros) {
				if ("S".equals(configVO.asString("USACARTAFRETEAFT"))) {
					String tipoTransportador = ordemCargaVO.asString("TIPOTRANSPORTADOR");
					// With freight letters enabled, TAC must leave the letter number empty, while
					// any type other than TAC, CTC or ETCTAC must supply a non-zero one.
					if ("TAC".equals(tipoTransportador) && afretamentoVO.asBigDecimal("NUMCARTAFRETE") != null) {
						throw new Exception("Transportador TAC não pode preencher o campo 'Número Carta Frete'.");
					} else if (!"TAC".equals(tipoTransportador) && !"CTC".equals(tipoTransportador)
							&& !"ETCTAC".equals(tipoTransportador) && afretamentoVO.asInt("NUMCARTAFRETE") == 0) {
						throw new Exception(
								"Para confirmar, será necessário informar o 'Número Carta Frete' no Afretamento.");
					}

					// Tells the client to print the freight letter whenever a number is present,
					// independent of the transporter type.
					if (afretamentoVO.asBigDecimal("NUMCARTAFRETE") != null) {
						XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "imprimeCartaFrete", "S");
					}
				}

				Collection<PersistentLocalEntity> itensAfretamento = dwfEntityFacade.findByDynamicFinder(
						new FinderWrapper("TmsItensAfretamento",
								"this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.CODAFT = ?",
								new Object[] { afretamentoVO.asBigDecimal("CODEMP"),
										afretamentoVO.asBigDecimal("ORDEMCARGA"), afretamentoVO.asBigDecimal("CODAFT") }));

				for (PersistentLocalEntity itemAfretamento : itensAfretamento) {
					gerarPedido(afretamentoVO, itemAfretamento, veiculoVO, ordemCargaVO, configVO);
				}
			} else if ("S".equals(configVO.asString("USAPARCDIFAFT"))) {
				if (afretamentoVO.asBigDecimal("CODPARC") != null) {
					Collection<PersistentLocalEntity> itensAfretamento = dwfEntityFacade.findByDynamicFinder(
							new FinderWrapper("TmsItensAfretamento",
									"this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.CODAFT = ?",
									new Object[] { afretamentoVO.asBigDecimal("CODEMP"),
											afretamentoVO.asBigDecimal("ORDEMCARGA"),
											afretamentoVO.asBigDecimal("CODAFT") }));

					for (PersistentLocalEntity itemAfretamento : itensAfretamento) {
						gerarPedido(afretamentoVO, itemAfretamento, veiculoVO, ordemCargaVO, configVO);
					}
				}
			}

			// Reached only after every validation passed and all items produced their orders; any
			// exception earlier leaves the status unchanged.
			afretamentoVO.setProperty("STATUS", "CONFIRMADO");
			persistentAfretamento.setValueObject((EntityVO) afretamentoVO);

			XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "mensagem", "Afretamento confirmado.");
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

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

    // Confirms a loading order and, when requested, generates a cargo order from the
    // request, route and loading order data.
    public void confirmarOrdemCarregamento() throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            ServiceContext ctx = ServiceContext.getCurrent();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal nuOrdem = XMLUtils.getAttributeAsBigDecimal(paramsElem, "nuOrdem");
            boolean gerarViagem = XMLUtils.getAttributeAsBoolean(paramsElem, "gerarViagem");

            PersistentLocalEntity persistent = dwfEntityFacade.findEntityByPrimaryKey("TmsOrdemCarregamento", new Object[] { nuOrdem });
            DynamicVO ordemCarregVO = (DynamicVO)persistent.getValueObject();

            if ("CANC".equals(ordemCarregVO.asString("STATUS")))
                throw new Exception("Ordem de carregamento já está cancelada.");
            // Each status check throws before STATUS is set to CONF, so a rejected order is never
            // marked confirmed.
            if ("CONF".equals(ordemCarregVO.asString("STATUS")))
                throw new Exception("Ordem de carregamento já confirmada.");
            if (("NEGADO".equals(ordemCarregVO.asString("STATUSLIBTIPVEI"))) || ("LIBERPARCI"
                .equals(ordemCarregVO.asString("STATUSLIBTIPVEI"))))
                throw new Exception("Ordem de carregamento possui solicitação de liberação de diferente tipo de veículo negada. Não será possível confirmar.");
            // NEGADO is already rejected by the check above, so in practice this branch only fires
            // for AGUARDANDO.
            if (("AGUARDANDO".equals(ordemCarregVO.asString("STATUSLIBTIPVEI"))) || ("NEGADO"
                .equals(ordemCarregVO.asString("STATUSLIBTIPVEI"))))
                throw new Exception("Ordem de carregamento possui solicitação de liberação pendente. Não será possível confirmar.");
            if (("NEGADO".equals(ordemCarregVO.asString("STATUSLIBVLRFRETE"))) || ("LIBERPARCI"
                .equals(ordemCarregVO.asString("STATUSLIBVLRFRETE"))))
                throw new Exception("Ordem de carregamento possui solicitação de liberação para Vlr Frete negada ou com Vlr Frete menor liberado. Não será possível confirmar.");
            // As with the vehicle check, NEGADO never reaches here; only AGUARDANDO triggers this
            // message.
            if (("AGUARDANDO".equals(ordemCarregVO.asString("STATUSLIBVLRFRETE"))) || ("NEGADO"
                .equals(ordemCarregVO.asString("STATUSLIBVLRFRETE"))))
                throw new Exception("Ordem de carregamento possui solicitação de liberação pendente. Não será possível confirmar.");

            ordemCarregVO.setProperty("STATUS", "CONF");
            persistent.setValueObject((EntityVO)ordemCarregVO);

            if (gerarViagem) {
                DynamicVO pedidoVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsPedido",
                    new Object[] { ordemCarregVO.asBigDecimal("NUPED") });

                DynamicVO roteiroVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsRoteiro",
                    new Object[] { ordemCarregVO.asBigDecimal("NUPED"), ordemCarregVO.asBigDecimal("SEQROTEIRO") });

                DynamicVO ordemCargaVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("OrdemCarga");

                // Copy order follows precedence: request fields first, then route, then loading
                // order, so a later source overwrites any same-named field from an earlier one.
                Iterator<VOProperty> ite = pedidoVO.iterator();
                while (ite.hasNext()) {
                    VOProperty prop = ite.next();
                    String propName = prop.getName();
                    // Reference proxies are skipped so only plain column values are copied, and
                    // only names the cargo order also has and that are not excluded by
                    // CAMPOS_NAO_COPIAR_OC.
                    if ((!(prop.getValue() instanceof DefaultReferenceProxy)) &&
                        (ordemCargaVO.containsProperty(propName)) && (!CAMPOS_NAO_COPIAR_OC.contains(propName))) {
                        ordemCargaVO.setProperty(propName, prop.getValue());
                    }
                }

                Iterator<VOProperty> ite1 = roteiroVO.iterator();
                while (ite1.hasNext()) {
                    VOProperty prop = ite1.next();
                    String propName = prop.getName();
                    if ((!(prop.getValue() instanceof DefaultReferenceProxy)) &&
                        (ordemCargaVO.containsProperty(propName)) && (!CAMPOS_NAO_COPIAR_OC.contains(propName))) {
                        ordemCargaVO.setProperty(propName, prop.getValue());
                    }
                }

                Iterator<VOProperty> ite2 = ordemCarregVO.iterator();
                while (ite2.hasNext()) {
                    VOProperty prop = ite2.next();
                    String propName = prop.getName();
                    if ((!(prop.getValue() instanceof DefaultReferenceProxy)) &&
                        (ordemCargaVO.containsProperty(propName)) && (!CAMPOS_NAO_COPIAR_OC.contains(propName))) {
                        ordemCargaVO.setProperty(propName, prop.getValue());
                    }
                }

                // These fields are mapped explicitly because their names differ between the
                // loading order and the cargo order, so the generic copy cannot carry them.
                ordemCargaVO.setProperty("CODPARCMOTORISTA", ordemCarregVO.asBigDecimal("CODPARCMOT"));
                ordemCargaVO.setProperty("PESOTOTAL", ordemCarregVO.asBigDecimal("PESOSAIDA"));
                ordemCargaVO.setProperty("DHPREVCGD", TimeUtils.getNow());
                ordemCargaVO.setProperty("STATUS", "INCLUSO");
                // Insurance data comes from the client partner when one is set; a value of zero or
                // below counts as no client.
                if (ordemCargaVO.asInt("CODPARCCLI") > 0) {
                    DynamicVO parcVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro",
                        ordemCargaVO.asBigDecimal("CODPARCCLI"));
                    ordemCargaVO.setProperty("CODPARCSEG", parcVO.asBigDecimal("CODPARCSEG"));
                    ordemCargaVO.setProperty("APOLICE", parcVO.asString("APOLICE"));
                    ordemCargaVO.setProperty("RESPONSAVELSEGURO", parcVO.asString("RESPONSAVELSEGURO"));
                }

                // The company's insurance data is used only when the client gave none, so a
                // client's CODPARCSEG always wins over the company's.
                if ((ordemCargaVO.asBigDecimal("CODPARCSEG") == null) && (ordemCargaVO.asInt("CODEMP") > 0)) {
                    DynamicVO empVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa",
                        ordemCargaVO.asBigDecimal("CODEMP"));
                    ordemCargaVO.setProperty("CODPARCSEG", empVO.asBigDecimal("CODPARCSEG"));
                    ordemCargaVO.setProperty("APOLICE", empVO.asString("APOLICE"));
                    ordemCargaVO.setProperty("RESPONSAVELSEGURO", empVO.asString("RESPONSAVELSEGURO"));
                }

                PersistentLocalEntity persistentOC = dwfEntityFacade.createEntity("OrdemCarga",
                    (EntityVO)ordemCargaVO);
                // The value object is read back from the created entity so that values filled in
                // on creation, such as ORDEMCARGA, are available for the response.
                ordemCargaVO = (DynamicVO)persistentOC.getValueObject();

                // The company code and new cargo order number are returned in the response body
                // only when a cargo order was generated.
                XMLUtils.setAttibuteValue(ctx.getBodyElement(), "codEmp", ordemCargaVO.asBigDecimal("CODEMP"));
                XMLUtils.setAttibuteValue(ctx.getBodyElement(), "ordemCarga", ordemCargaVO.asBigDecimal("ORDEMCARGA"));
            }
        } finally {
            // The JDBC wrapper is closed before the session so the session it belongs to is still
            // open while it is released; both run even when a check throws.
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Builds a trip (OrdemCarga) from a confirmed loading order (TmsOrdemCarregamento) given by
     * request attribute nuOrdem, links its CT-e documents and TMS notes to it, and writes codEmp
     * and ordemCarga of the new trip into the response body.
     */
    public void gerarViagemOrdemCarregamento() throws Exception {

        JapeSession.SessionHandle hnd = null;

        try {

            // The session is always closed in the finally block, including when any validation
            // below throws.
            hnd = JapeSession.open();

            ServiceContext ctx = ServiceContext.getCurrent();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal nuOrdem = XMLUtils.getAttributeAsBigDecimal(paramsElem, "nuOrdem");
            Timestamp dtPrevEntrega = XMLUtils.getRequiredAttributeAsTimestamp(paramsElem, "dtPrevEntrega");
            String tipoViagem = XMLUtils.getAttributeAsString(paramsElem, "tipoViagem");
            BigDecimal codTipoViagem = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codTipoViagem");

            PersistentLocalEntity persistent = dwfEntityFacade.findEntityByPrimaryKey("TmsOrdemCarregamento", new Object[] { nuOrdem });
            DynamicVO ordemCarregVO = (DynamicVO) persistent.getValueObject();

            // Only orders with STATUS "CONF" may produce a trip; any other status, null included,
            // is rejected before anything is written.
            if (!"CONF".equals(ordemCarregVO.asString("STATUS"))) {
                throw new Exception("Ordem de carregamento não esta confirmada.");
            }

            if (ordemCarregVO.asBigDecimal("CODVEICULO") == null) {
                throw new Exception("Veículo precisa ser informado para gerar a viagem.");
            }

            // Configuration is read from the single TmsConfiguracao row with key 1.
            DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);

            // Unless REUSAORDEMCARREG is "S", one loading order may yield at most one trip; the
            // message names the first trip found.
            if (!"S".equals(configVO.asString("REUSAORDEMCARREG"))) {
                Collection<DynamicVO> viagens = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("OrdemCarga", "this.NUORDEM = ?", new Object[] { nuOrdem }));
                if (viagens.size() > 0) {
                    DynamicVO viagemVO = viagens.iterator().next();
                    throw new Exception(String.format("<br><br><b>Não será possível gerar a viagem pois esta Ordem de Carregamento já gerou a viagem %s da empresa %s.</b>", viagemVO.asBigDecimal("ORDEMCARGA"), viagemVO.asBigDecimal("CODEMP")));
                }
            }

            DynamicVO ordemCargaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("OrdemCarga");

            if (ordemCarregVO.asBigDecimal("NUPED") != null) {
                DynamicVO pedidoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsPedido", new Object[] { ordemCarregVO.asBigDecimal("NUPED") });

                // Order fields are copied first, then route fields and last the loading order
                // itself, so for a field present in more than one source the later source wins.
                Iterator<VOProperty> ite = pedidoVO.iterator();
                while (ite.hasNext()) {
                    VOProperty prop = ite.next();
                    String propName = prop.getName();
                    // Reference proxies are skipped, as are names listed in CAMPOS_NAO_COPIAR_OC;
                    // only properties that OrdemCarga also has are copied.
                    if (!(prop.getValue() instanceof DefaultReferenceProxy) && ordemCargaVO.containsProperty(propName) && !CAMPOS_NAO_COPIAR_OC.contains(propName)) {
                        ordemCargaVO.setProperty(propName, prop.getValue());
                    }
                }

                if (ordemCarregVO.asBigDecimal("SEQROTEIRO") != null) {
                    DynamicVO roteiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsRoteiro", new Object[] { ordemCarregVO.asBigDecimal("NUPED"), ordemCarregVO.asBigDecimal("SEQROTEIRO") });
                    Iterator<VOProperty> ite1 = roteiroVO.iterator();
                    while (ite1.hasNext()) {
                        VOProperty prop = ite1.next();
                        String propName = prop.getName();
                        if (!(prop.getValue() instanceof DefaultReferenceProxy) && ordemCargaVO.containsProperty(propName) && !CAMPOS_NAO_COPIAR_OC.contains(propName)) {
                            ordemCargaVO.setProperty(propName, prop.getValue());
                        }
                    }
                }
            }

            // Unlike the order and route copies, this copy ignores CAMPOS_NAO_COPIAR_OC, so every
            // matching loading-order field overwrites what came before.
            Iterator<VOProperty> ite = ordemCarregVO.iterator();
            while (ite.hasNext()) {
                VOProperty prop = ite.next();
                String propName = prop.getName();
                if (!(prop.getValue() instanceof DefaultReferenceProxy) && ordemCargaVO.containsProperty(propName)) {
                    ordemCargaVO.setProperty(propName, prop.getValue());
                }
            }

            BigDecimal qtdVolTotal = BigDecimal.ZERO;
            BigDecimal vlrSeguro = BigDecimal.ZERO;
            BigDecimal vlrFrete = BigDecimal.ZERO;
            BigDecimal vlrPedagio = BigDecimal.ZERO;
            BigDecimal vlrPedagioMotorista = BigDecimal.ZERO;

            // Toll values are computed only when the copied trip has both NUPED and SEQROTEIRO;
            // otherwise both stay zero before the CT-e totals are added.
            if (ordemCargaVO.asBigDecimal("NUPED") != null && ordemCargaVO.asBigDecimal("SEQROTEIRO") != null) {
                DynamicVO roteiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsRoteiro", new Object[] { ordemCargaVO.asBigDecimal("NUPED"), ordemCargaVO.asBigDecimal("SEQROTEIRO") });

                BigDecimal pesoTotal = ordemCarregVO.asBigDecimal("PESOSAIDA");
                BigDecimal codVeiculo = ordemCarregVO.asBigDecimal("CODVEICULO");
                BigDecimal codRota = roteiroVO.asBigDecimal("CODROTA");

                vlrPedagio = this.getVlrPedagio(roteiroVO, codVeiculo, pesoTotal, null, null, null, null, null, codRota);
                vlrPedagioMotorista = this.getVlrPedagioMotorista(roteiroVO, codVeiculo, pesoTotal, null, null, null, null, null, codRota);
            }

            //Buscar CT-E's
            Collection<DynamicVO> ctes = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsCteOrdemCarregamento", "this.NUORDEM = ?", new Object[] { (BigDecimal) nuOrdem }));

            // This reads the same configuration row as configVO above.
            DynamicVO configTmsVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);
            
            Collection<DynamicVO> notasVO = new ArrayList<DynamicVO>();
            // With no CT-e, notes are taken directly by NUORDEM; with CT-es, only the notes tied
            // to each CT-e through NUNOTACTE are linked.
            if(ctes.size() == 0){
            	notasVO.addAll(dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsNotas", "this.NUORDEM = ?", new Object[] { (BigDecimal) nuOrdem })));
            }

            for (DynamicVO cteVO : ctes) {
                //Buscar Notas
                Collection<DynamicVO> notas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsNotas", "this.NUNOTACTE = ?", new Object[] { (BigDecimal) cteVO.asBigDecimal("NUNOTA") }));
				notasVO.addAll(notas);

                for (DynamicVO notaVO : notas) {
                    // QTDTOT counts volumes only from notes reached through CT-es, so it stays
                    // zero when the loading order has no CT-e.
                    qtdVolTotal = qtdVolTotal.add(notaVO.asBigDecimalOrZero("QTDVOL"));
                }

                // Each value sums the CT-e item totals (VLRTOT - VLRDESC - VLRREPRED + VLRSUBST +
                // VLRIPI) for the product configured for that service; for example items of 100
                // total, 10 discount and 5 IPI add 95. A missing sum counts as zero.
                vlrSeguro = vlrSeguro.add(BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("SUM(VLRTOT - VLRDESC - VLRREPRED + VLRSUBST + VLRIPI)", "TGFITE", "NUNOTA = ? AND CODPROD = ?", new Object[] { (BigDecimal) cteVO.asBigDecimal("NUNOTA"), (BigDecimal) configTmsVO.asBigDecimal("CODPRODSERVSEGURO") })));

                // CT-e toll items are added on top of the toll computed from the route.
                vlrPedagio = vlrPedagio.add(BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("SUM(VLRTOT - VLRDESC - VLRREPRED + VLRSUBST + VLRIPI)", "TGFITE", "NUNOTA = ? AND CODPROD = ?", new Object[] { (BigDecimal) cteVO.asBigDecimal("NUNOTA"), (BigDecimal) configTmsVO.asBigDecimal("CODPRODSERVPEDAGIO") })));

                vlrFrete = vlrFrete.add(BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("SUM(VLRTOT - VLRDESC - VLRREPRED + VLRSUBST + VLRIPI)", "TGFITE", "NUNOTA = ? AND CODPROD = ?", new Object[] { (BigDecimal) cteVO.asBigDecimal("NUNOTA"), (BigDecimal) configTmsVO.asBigDecimal("CODPRODSERVFRETE") })));
            }

            ordemCargaVO.setProperty("CODPARCMOTORISTA", ordemCarregVO.asBigDecimal("CODPARCMOT"));
            ordemCargaVO.setProperty("PESOTOTAL", ordemCarregVO.asBigDecimal("PESOSAIDA"));
            // Without a forecast date the forecast falls back to the current time, and DHSAIDA is
            // always the current time.
            ordemCargaVO.setProperty("DHPREVCGD", dtPrevEntrega == null ? TimeUtils.getNow() : dtPrevEntrega);
            ordemCargaVO.setProperty("DHSAIDA", TimeUtils.getNow());
            ordemCargaVO.setProperty("QTDTOT", qtdVolTotal);
            ordemCargaVO.setProperty("VLRSEGURO", vlrSeguro);
            ordemCargaVO.setProperty("VLRPEDAGIOTOT", vlrPedagio);
            ordemCargaVO.setProperty("VLRPEDAGIOTOTMOT", vlrPedagioMotorista);
            ordemCargaVO.setProperty("VLRFRETE", vlrFrete);
            ordemCargaVO.setProperty("STATUS", "INCLUSO");
            ordemCargaVO.setProperty("TIPOVIAGEM", tipoViagem);
            ordemCargaVO.setProperty("CODTIPOVIAGEM", codTipoViagem);

            // Insurance data comes from the customer partner first; the company's data is used
            // only when the customer leaves CODPARCSEG empty.
            if (ordemCargaVO.asInt("CODPARCCLI") > 0) {
                DynamicVO parcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", ordemCargaVO.asBigDecimal("CODPARCCLI"));
                ordemCargaVO.setProperty("CODPARCSEG", parcVO.asBigDecimal("CODPARCSEG"));
                ordemCargaVO.setProperty("APOLICE", parcVO.asString("APOLICE"));
                ordemCargaVO.setProperty("RESPONSAVELSEGURO", parcVO.asString("RESPONSAVELSEGURO"));
            }

            if (ordemCargaVO.asBigDecimal("CODPARCSEG") == null && ordemCargaVO.asInt("CODEMP") > 0) {
                DynamicVO empVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", ordemCargaVO.asBigDecimal("CODEMP"));
                ordemCargaVO.setProperty("CODPARCSEG", empVO.asBigDecimal("CODPARCSEG"));
                ordemCargaVO.setProperty("APOLICE", empVO.asString("APOLICE"));
                ordemCargaVO.setProperty("RESPONSAVELSEGURO", empVO.asString("RESPONSAVELSEGURO"));
            }

            // The value object is read back after creation so that ORDEMCARGA and other values
            // filled in on insert are available for the links below.
            PersistentLocalEntity persistentOC = dwfEntityFacade.createEntity("OrdemCarga", (EntityVO) ordemCargaVO);

            ordemCargaVO = (DynamicVO) persistentOC.getValueObject();

            // Every CT-e is moved to the vehicle's cost center, so the vehicle must exist here.
            DynamicVO veiculoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", ordemCargaVO.asBigDecimal("CODVEICULO"));

            for (DynamicVO cteVO : ctes) {
                PersistentLocalEntity persistentCte = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", cteVO.asBigDecimal("NUNOTA"));

                //Atualizar centro de custo do ct-e
                cteVO = (DynamicVO) persistentCte.getValueObject();
                cteVO.setProperty("CODCENCUS", veiculoVO.asBigDecimal("CODCENCUS"));

                persistentCte.setValueObject((EntityVO) cteVO);

                // One TmsComposicaoCte row per CT-e ties the document to the new trip by CODEMP
                // and ORDEMCARGA.
                DynamicVO composicaoCteVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("TmsComposicaoCte");
                composicaoCteVO.setProperty("CODEMP", ordemCargaVO.asBigDecimal("CODEMP"));
                composicaoCteVO.setProperty("ORDEMCARGA", ordemCargaVO.asBigDecimal("ORDEMCARGA"));
                composicaoCteVO.setProperty("NUNOTA", cteVO.asBigDecimal("NUNOTA"));

                dwfEntityFacade.createEntity("TmsComposicaoCte", (EntityVO) composicaoCteVO);

                //Atualizar Controle de Viagens
                Collection<PersistentLocalEntity> callCenter = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("TmsCallCenter", "this.NUNOTA = ?", new Object[] { cteVO.asBigDecimal("NUNOTA") }));
                // Every call-center record of the CT-e receives the trip number, ANTT owner,
                // driver and vehicle of the new trip.
                for (PersistentLocalEntity persistentLocal : callCenter) {
                    DynamicVO callCenterVO = (DynamicVO) persistentLocal.getValueObject();
                    callCenterVO.setProperty("ORDEMCARGA", ordemCargaVO.asBigDecimal("ORDEMCARGA"));
                    callCenterVO.setProperty("CODPARCANTT", ordemCargaVO.asBigDecimal("CODPARCPROPANTT"));
                    callCenterVO.setProperty("CODMOTORISTA", ordemCargaVO.asBigDecimal("CODPARCMOTORISTA"));
                    callCenterVO.setProperty("CODVEICULO", ordemCargaVO.asBigDecimal("CODVEICULO"));

                    persistentLocal.setValueObject((EntityVO) callCenterVO);
                }
            }
            
            // Each note is reloaded by NROUNICO and stamped with the trip's company and number so
            // it belongs to this trip.
            for (DynamicVO notaVO : notasVO) {
                PersistentLocalEntity persistentNota = dwfEntityFacade.findEntityByPrimaryKey("TmsNotas", (BigDecimal) notaVO.asBigDecimal("NROUNICO"));

                //Vincular Nota TMS à viagem
                notaVO = (DynamicVO) persistentNota.getValueObject();
                notaVO.setProperty("CODEMP", ordemCargaVO.asBigDecimal("CODEMP"));
                notaVO.setProperty("ORDEMCARGA", ordemCargaVO.asBigDecimal("ORDEMCARGA"));

                persistentNota.setValueObject((EntityVO) notaVO);
            }

            XMLUtils.setAttibuteValue(ctx.getBodyElement(), "codEmp", ordemCargaVO.asBigDecimal("CODEMP"));
            XMLUtils.setAttibuteValue(ctx.getBodyElement(), "ordemCarga", ordemCargaVO.asBigDecimal("ORDEMCARGA"));
        }

        finally {
            JapeSession.close(hnd);
        }
    }

	/**
	 * Gera os CT-e/NFS-e das notas da viagem informada na requisição.
	 * 
	 * @throws Exception
	 */

	public void gerarCteNfse() throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {

			hnd = JapeSession.open();

			ServiceContext ctx = ServiceContext.getCurrent();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
			BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(paramsElem, "numOrdemCarga");

			// Desabilita a atualização do valor do frete nesta sessão
			JapeSession.putProperty("me.handz.pode.atualizar.valor.frete", Boolean.FALSE);

			DynamicVO ordemCargaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemCarga",
					new Object[] { codEmp, ordemCarga });

			// Only confirmed trips with a non-zero freight value may generate documents.
			if (!"CONFIRMADO".equals(ordemCargaVO.asString("STATUS"))) {
				throw new Exception("Viagem precisa estar confirmada para gerar o CT-e/NFS-e.");
			}

			if (ordemCargaVO.asDouble("VLRFRETE") == 0) {
				throw new Exception("Valor do Frete deve ser maior do que zero para gerar o CT-e/NFS-e.");
			}

			// Only notes not yet linked to a document (NUNOTACTE null) are processed, so running
			// this again skips notes that already have a document.
			Collection<DynamicVO> notas = dwfEntityFacade.findByDynamicFinderAsVO(
					new FinderWrapper("TmsNotas", "this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.NUNOTACTE IS NULL",
							new Object[] { codEmp, ordemCarga }));

			Collection<BigDecimal> cteGerado = new ArrayList<BigDecimal>();

			if (notas.size() == 0) {
				throw new Exception("Não será possível gerar o CT-e/NFS-e pois esta viagem não possui notas.");
			}

			BigDecimal vlrFreteMotorista = BigDecimal.ZERO;

			// The driver freight comes from the loading order when one is linked; otherwise it
			// stays at zero.
			if (ordemCargaVO.asBigDecimal("NUORDEM") != null) {
				DynamicVO ordemCarregamentoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsOrdemCarregamento", new Object[] { ordemCargaVO.asBigDecimal("NUORDEM") });

				vlrFreteMotorista = ordemCarregamentoVO.asBigDecimalOrZero("VLRFRETE");
			}

			Map<String, Map<String, Object>> roteiros = new HashMap<>();
			Map<String, Object> roteiro;

			for (DynamicVO notaVO : notas) {

				BigDecimal nuPed = notaVO.asBigDecimal("NUPED");
				BigDecimal seqRoteiro = notaVO.asBigDecimal("SEQROTEIRO");

				// Every note must have an order and a route sequence; a single missing one aborts
				// the whole run before anything is generated.
				if (nuPed != null && seqRoteiro != null) {

					// Notes are grouped per route using the key NUPED-SEQROTEIRO, for example
					// 15-2; the route record is read once for each new key.
					String chave = nuPed.toString() + "-" + seqRoteiro.toString();
					DynamicVO roteiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsRoteiro", new Object[] { nuPed, seqRoteiro });

					if (roteiros.containsKey(chave)) {

						roteiro = roteiros.get(chave);
						@SuppressWarnings("unchecked")
						Collection<DynamicVO> notasVO = (Collection<DynamicVO>) roteiro.get("NOTAS");

						notasVO.add(notaVO);

					} else {
						Collection<DynamicVO> notasVO = new ArrayList<DynamicVO>();
						notasVO.add(notaVO);

						roteiro = new HashMap<>();
						roteiro.put("ROTEIRO", roteiroVO);
						roteiro.put("NOTAS", notasVO);

						roteiros.put(chave, roteiro);

					}

				} else {
					throw new Exception(String.format(
							"Não será possível gerar o CT-e. Nota %s não possui pedido informado.",
							notaVO.asBigDecimal("NUMNOTA")));
				}
			}

			for (Map.Entry<String, Map<String, Object>> entry : roteiros.entrySet()) {

				roteiro = entry.getValue();

				@SuppressWarnings("unchecked")
				Collection<DynamicVO> notasRoteiro = (Collection<DynamicVO>) roteiro.get("NOTAS");
				DynamicVO roteiroVO = (DynamicVO) roteiro.get("ROTEIRO");

				DynamicVO pedidoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsPedido", new Object[] { roteiroVO.asBigDecimal("NUPED") });

				String chave;
				Map<String, Collection<DynamicVO>> notasOrigemDestino = new HashMap<>();
				Map<String, String> entregas = new HashMap<>();
				Map<BigDecimal, Collection<DynamicVO>> pagadores = new HashMap<>();

				for (DynamicVO notaVO : notasRoteiro) {

					// Delivery key is sender-receiver-collection-delivery partner codes;
					// collection and delivery fall back to 0, so a note without them still yields
					// a stable key. Example: 10-20-0-0. Distinct keys are counted as deliveries.
					chave = notaVO.asBigDecimal("CODPARCREM") + "-" + notaVO.asBigDecimal("CODPARCDEST") + "-" + notaVO.asBigDecimalOrZero("CODPARCCOL") + "-" + notaVO.asBigDecimalOrZero("CODPARCENT");
					entregas.put(chave, "");

					if (notaVO.asBigDecimal("CODPARCDEST") == null) {
						throw new Exception("Não foi localizado parceiro de destinatário na nota " + notaVO.asBigDecimal("NUMNOTA"));
					}

					DynamicVO parceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", notaVO.asBigDecimal("CODPARCDEST"));
					// Grouping precedence: the receiver partner's AD_UMCTEPORNOTA flag wins, then
					// the route's AGRUPANOTASCTE (all notes of the route in one document), then
					// UMCTEPORNOTA (one document per note, keyed by NROUNICO).
					if (parceiroVO.containsProperty("AD_UMCTEPORNOTA") && "S".equals(parceiroVO.asString("AD_UMCTEPORNOTA"))) {
						chave = chave + "-" + notaVO.asBigDecimal("NROUNICO");
					} else if ("S".equals(roteiroVO.asString("AGRUPANOTASCTE"))) {
						chave = "AGRUPANOTASCTE";
					} else if ("S".equals(roteiroVO.asString("UMCTEPORNOTA"))) {
						chave = chave + "-" + notaVO.asBigDecimal("NROUNICO");
					}

					Collection<DynamicVO> notasVO = notasOrigemDestino.get(chave);

					if (notasVO == null) {
						notasVO = new ArrayList<DynamicVO>();
						notasOrigemDestino.put(chave, notasVO);
					}

					notasVO.add(notaVO);
					
					// Agrupa notas pelo pagador
					Collection<DynamicVO> notaPagador = new ArrayList<DynamicVO>();
					notaPagador.add(notaVO);
					BigDecimal codParc = getPagador(ordemCargaVO, roteiroVO, notaPagador);
					Collection<DynamicVO> notasPagador = pagadores.get(codParc);
					
					if (notasPagador == null) {
						notasPagador = new ArrayList<DynamicVO>();
						pagadores.put(codParc, notasPagador);
					}

					notasPagador.add(notaVO);

				}

				BigDecimal vlrMercadoria = BigDecimal.ZERO;
				BigDecimal pesoTotal = ordemCargaVO.asBigDecimalOrZero("PESOTOTAL");
				BigDecimal pesoTotalNotas = BigDecimal.ZERO;
				BigDecimal qtdM3 = BigDecimal.ZERO;
				BigDecimal qtdVolTotal = BigDecimal.ZERO;
				BigDecimal aliquota = BigDecimal.ONE;
				BigDecimal aliquotaPedagio = BigDecimal.ONE;
				BigDecimal aliquotaAdicionalEntrega = BigDecimal.ONE;
				BigDecimal aliquotaSeguro = BigDecimal.ONE;
				BigDecimal aliquotaConsulta = BigDecimal.ONE;

				BigDecimal qtdEntregas = BigDecimal.valueOf(entregas.size());

				for (DynamicVO notaVO : notasRoteiro) {

					if ("LIQ".equals(roteiroVO.asString("TIPOPESO"))) {
						pesoTotalNotas = pesoTotalNotas.add(notaVO.asBigDecimalOrZero("PESOLIQ"));
					} else {
						pesoTotalNotas = pesoTotalNotas.add(notaVO.asBigDecimalOrZero("PESOTOT"));
					}

					vlrMercadoria = vlrMercadoria.add(notaVO.asBigDecimalOrZero("VLRNOTA"));
					qtdM3 = qtdM3.add(notaVO.asBigDecimalOrZero("QTDM3"));
					qtdVolTotal = qtdVolTotal.add(notaVO.asBigDecimalOrZero("QTDVOL"));

				}

				BigDecimal pesoTotalNotasPedagio = BigDecimal.ZERO;
				BigDecimal vlrMercadoriaPedagio = BigDecimal.ZERO;
				BigDecimal qtdEntregasPedagio = BigDecimal.ZERO;
				Map<String, String> entregasPedagio = new HashMap<>();
				DynamicVO parceiroRemVO, parceiroDestVO, parceiroColVO, parceiroEntVO;
				BigDecimal codCidOrigem, codCidDestino;

				// With USANFSERATPED the toll base is the whole route; otherwise only notes whose
				// origin city differs from the destination city count, and the collection and
				// delivery partners override the sender and receiver cities.
				if ("S".equals(roteiroVO.asString("USANFSERATPED"))) {
					pesoTotalNotasPedagio = pesoTotalNotas;
					vlrMercadoriaPedagio = vlrMercadoria;
					qtdEntregasPedagio = qtdEntregas;
				} else {
					for (DynamicVO notaVO : notasRoteiro) {

						if (notaVO.asBigDecimal("CODPARCREM") == null) {
							throw new Exception(String.format("Não será possível gerar o CT-e, não foi localizado o parceiro remetente para a nota %s.", notaVO.asBigDecimal("NUMNOTA")));
						}
						parceiroRemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] { notaVO.asBigDecimal("CODPARCREM") });
						codCidOrigem = parceiroRemVO.asBigDecimal("CODCID");

						if (notaVO.asBigDecimal("CODPARCCOL") != null) {
							parceiroColVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] { notaVO.asBigDecimal("CODPARCCOL") });
							codCidOrigem = parceiroColVO.asBigDecimal("CODCID");
						}

						if (notaVO.asBigDecimal("CODPARCDEST") == null) {
							throw new Exception(String.format("Não será possível gerar o CT-e, não foi localizado o parceiro destinatário para a nota %s.", notaVO.asBigDecimal("NUMNOTA")));
						}
						parceiroDestVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] { notaVO.asBigDecimal("CODPARCDEST") });
						codCidDestino = parceiroDestVO.asBigDecimal("CODCID");

						if (notaVO.asBigDecimal("CODPARCENT") != null) {
							parceiroEntVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] { notaVO.asBigDecimal("CODPARCENT") });
							codCidDestino = parceiroEntVO.asBigDecimal("CODCID");
						}

						// If the origin partner has no CODCID this comparison throws a
						// NullPointerException.
						if (!codCidOrigem.equals(codCidDestino)) {
							if ("LIQ".equals(roteiroVO.asString("TIPOPESO"))) {
								pesoTotalNotasPedagio = pesoTotalNotasPedagio.add(notaVO.asBigDecimalOrZero("PESOLIQ"));
							} else {
								pesoTotalNotasPedagio = pesoTotalNotasPedagio.add(notaVO.asBigDecimalOrZero("PESOTOT"));
							}

							vlrMercadoriaPedagio = vlrMercadoriaPedagio.add(notaVO.asBigDecimalOrZero("VLRNOTA"));
							chave = notaVO.asBigDecimal("CODPARCREM") + "-" + notaVO.asBigDecimal("CODPARCDEST") + "-" + notaVO.asBigDecimalOrZero("CODPARCCOL") + "-" + notaVO.asBigDecimalOrZero("CODPARCENT");
							entregasPedagio.put(chave, "");
						}
					}

					qtdEntregasPedagio = BigDecimal.valueOf(entregasPedagio.size());
				}

				// Unless the route uses the note weight, the trip's PESOTOTAL is replaced by the
				// summed note weight chosen by TIPOPESO.
				if (!"S".equals(roteiroVO.asString("USAPESONOTA"))) {
					pesoTotal = pesoTotalNotas;
				}

				BigDecimal vlrFreteEmpresa = roteiroVO.asBigDecimalOrZero("VLRFRETEEMPRESA");

				// The route's company freight is overridden by the trip's value when it is zero or
				// when the order allows freight changes.
				if (vlrFreteEmpresa.doubleValue() == 0 || "S".equals(pedidoVO.asString("ALTERAFRETE"))) {
					vlrFreteEmpresa = ordemCargaVO.asBigDecimalOrZero("VLRFRETEEMPRESA");
				}

				BigDecimal vlrFrete = OrdemCargaTMSHelper.getVlrFrete(dwfEntityFacade, roteiroVO, pesoTotal, null, vlrFreteEmpresa, vlrMercadoria, vlrFreteMotorista, qtdM3, null, null, qtdVolTotal, ordemCargaVO.asBigDecimalOrZero("DISTANCIA"), null, ordemCargaVO.asBigDecimal("CODTIPVEI"), notasRoteiro, entregas.size(), ordemCargaVO);
				BigDecimal vlrPedagio = getVlrPedagio(roteiroVO, ordemCargaVO.asBigDecimal("CODVEICULO"), pesoTotal, null, vlrMercadoria, vlrFrete, ordemCargaVO.asBigDecimal("VLRPEDAGIOTOT"), null, ordemCargaVO.asBigDecimal("CODROTA"));
				BigDecimal vlrAdicionalEntrega = getVlrAdicionalEntrega(roteiroVO, entregas.size(), pesoTotal, vlrMercadoria, null, vlrFrete);
				BigDecimal vlrSeguro = getVlrSeguro(roteiroVO, entregas.size(), pesoTotal, vlrMercadoria, null, vlrFrete);
				BigDecimal vlrConsulta = getVlrConsulta(roteiroVO, entregas.size(), pesoTotal, vlrMercadoria, null, vlrFrete);

				// Apportionment rates. P divides the value by weight, V by goods value, E by
				// delivery count; a zero base keeps the rate at 1. Example: freight 500 over 2000
				// kg gives 0.25 per kg. Q instead yields freight divided by note count, so 600
				// over 3 notes gives 200.
				if (roteiroVO.asString("TIPRATFRETE") != null) {
					if ("P".equals(roteiroVO.asString("TIPRATFRETE"))) {
						aliquota = pesoTotalNotas.doubleValue() == 0.0 ? BigDecimal.ONE : vlrFrete.divide(pesoTotalNotas, BigDecimalUtil.MATH_CTX);
					} else if ("V".equals(roteiroVO.asString("TIPRATFRETE"))) {
						aliquota = vlrMercadoria.doubleValue() == 0.0 ? BigDecimal.ONE : vlrFrete.divide(vlrMercadoria, BigDecimalUtil.MATH_CTX);
					} else if ("E".equals(roteiroVO.asString("TIPRATFRETE"))) {
						// qtdEntregas is at least 1 here, since the route always has at least one
						// note.
						aliquota = BigDecimal.ONE.divide(qtdEntregas, BigDecimalUtil.MATH_CTX);
					} else if ("Q".equals(roteiroVO.asString("TIPRATFRETE"))) {
						aliquota = vlrFrete.divide(BigDecimal.valueOf(notasRoteiro.size()), BigDecimalUtil.MATH_CTX);
					}
				}

				if (roteiroVO.asString("TIPRATPEDAG") != null) {
					if ("P".equals(roteiroVO.asString("TIPRATPEDAG"))) {
						aliquotaPedagio = pesoTotalNotasPedagio.doubleValue() == 0.0 ? BigDecimal.ONE : vlrPedagio.divide(pesoTotalNotasPedagio, BigDecimalUtil.MATH_CTX);
					} else if ("V".equals(roteiroVO.asString("TIPRATPEDAG"))) {
						aliquotaPedagio = vlrMercadoriaPedagio.doubleValue() == 0.0 ? BigDecimal.ONE : vlrPedagio.divide(vlrMercadoriaPedagio, BigDecimalUtil.MATH_CTX);
					} else if ("E".equals(roteiroVO.asString("TIPRATPEDAG"))) {
						// qtdEntregasPedagio can be zero when every note stays within one city;
						// BigDecimal.divide then throws ArithmeticException.
						aliquotaPedagio = BigDecimal.ONE.divide(qtdEntregasPedagio, BigDecimalUtil.MATH_CTX);
					}
				}

				if (roteiroVO.asString("TIPRATADICENT") != null) {
					if ("P".equals(roteiroVO.asString("TIPRATADICENT"))) {
						aliquotaAdicionalEntrega = pesoTotalNotas.doubleValue() == 0.0 ? BigDecimal.ONE : vlrAdicionalEntrega.divide(pesoTotalNotas, BigDecimalUtil.MATH_CTX);
					} else if ("V".equals(roteiroVO.asString("TIPRATADICENT"))) {
						aliquotaAdicionalEntrega = vlrMercadoria.doubleValue() == 0.0 ? BigDecimal.ONE : vlrAdicionalEntrega.divide(vlrMercadoria, BigDecimalUtil.MATH_CTX);
					}
				}

				if (roteiroVO.asString("TIPRATSEGUROEMP") != null) {
					if ("P".equals(roteiroVO.asString("TIPRATSEGUROEMP"))) {
						aliquotaSeguro = pesoTotalNotas.doubleValue() == 0.0 ? BigDecimal.ONE : vlrSeguro.divide(pesoTotalNotas, BigDecimalUtil.MATH_CTX);
					} else if ("V".equals(roteiroVO.asString("TIPRATSEGUROEMP"))) {
						aliquotaSeguro = vlrMercadoria.doubleValue() == 0.0 ? BigDecimal.ONE : vlrSeguro.divide(vlrMercadoria, BigDecimalUtil.MATH_CTX);
					} else if ("E".equals(roteiroVO.asString("TIPRATSEGUROEMP"))) {
						aliquotaSeguro = BigDecimal.ONE.divide(qtdEntregas, BigDecimalUtil.MATH_CTX);
					}
				}

				if (roteiroVO.asString("TIPRATCONSULTAEMP") != null) {
					if ("P".equals(roteiroVO.asString("TIPRATCONSULTAEMP"))) {
						aliquotaConsulta = pesoTotalNotas.doubleValue() == 0.0 ? BigDecimal.ONE : vlrConsulta.divide(pesoTotalNotas, BigDecimalUtil.MATH_CTX);
					} else if ("V".equals(roteiroVO.asString("TIPRATCONSULTAEMP"))) {
						aliquotaConsulta = vlrMercadoria.doubleValue() == 0.0 ? BigDecimal.ONE : vlrConsulta.divide(vlrMercadoria, BigDecimalUtil.MATH_CTX);
					} else if ("E".equals(roteiroVO.asString("TIPRATCONSULTAEMP"))) {
						aliquotaConsulta = BigDecimal.ONE.divide(qtdEntregas, BigDecimalUtil.MATH_CTX);
					}
				}

				Collection<DynamicVO> notasAgrupadas;
				// The trip's original receiver is kept so that each group first restores it before
				// any redispatch values are applied.
				BigDecimal codParcRecebdor = ordemCargaVO.asBigDecimal("CODPARCENT");

				for (Map.Entry<String, Collection<DynamicVO>> entryNotas : notasOrigemDestino.entrySet()) {

					notasAgrupadas = entryNotas.getValue();

					// ordemCargaVO is reused for every group, so CODPARCENT and the redispatch
					// fields are reset on each pass; otherwise one group's redispatch data would
					// leak into the next.
					ordemCargaVO.setAceptTransientProperties(true);
					ordemCargaVO.setProperty("CODPARCENT", codParcRecebdor);
					ordemCargaVO.setProperty("AD_NUMPEDREDESPACHO", null);
					ordemCargaVO.setProperty("AD_SEQROTREDESP", null);

					if(notasAgrupadas.size() >0) {
						
						// Redispatch data is read from the first note only; the other notes in the
						// group are assumed to share it.
						DynamicVO notaVO = notasAgrupadas.iterator().next();
						
						if(notaVO.containsProperty("AD_NUMPEDREDESP") && notaVO.asBigDecimal("AD_NUMPEDREDESP") != null) {
							ordemCargaVO.setProperty("CODPARCENT", notaVO.asBigDecimal("AD_CODPARCREDESP"));
							ordemCargaVO.setProperty("AD_NUMPEDREDESPACHO", notaVO.asBigDecimal("AD_NUMPEDREDESP"));
							ordemCargaVO.setProperty("AD_SEQROTREDESP", notaVO.asBigDecimal("AD_SEQROTREDESP"));
						}
					}

					// With USARATPEDTOMADOR the toll rate is recomputed from the notes of this
					// group's payer, and it overwrites the route-level rate for this and later
					// groups until it is recomputed again.
					if ("S".equals(roteiroVO.asString("USARATPEDTOMADOR"))) {
						
						// Atualiza alíquota de acordo com o agrupamento de pagador
						BigDecimal codParc = getPagador(ordemCargaVO, roteiroVO, notasAgrupadas);
						// This lookup relies on getPagador for the whole group returning a payer
						// that was also produced for some single note above; otherwise
						// notasPagador is null and the loop fails.
						Collection<DynamicVO> notasPagador = pagadores.get(codParc);
						
						BigDecimal pesoTotalNotasPagador = BigDecimal.ZERO;
						BigDecimal vlrMercadoriaPagador = BigDecimal.ZERO;
						Map<String, String> entregasPagador = new HashMap<>();
						
						for (DynamicVO notaPagadorVO : notasPagador) {
							if ("LIQ".equals(roteiroVO.asString("TIPOPESO"))) {
								pesoTotalNotasPagador = pesoTotalNotasPagador.add(notaPagadorVO.asBigDecimalOrZero("PESOLIQ"));
							} else {
								pesoTotalNotasPagador = pesoTotalNotasPagador.add(notaPagadorVO.asBigDecimalOrZero("PESOTOT"));
							}
							
							vlrMercadoriaPagador = vlrMercadoriaPagador.add(notaPagadorVO.asBigDecimalOrZero("VLRNOTA"));
							chave = notaPagadorVO.asBigDecimal("CODPARCREM") + "-" + notaPagadorVO.asBigDecimal("CODPARCDEST") + "-" + notaPagadorVO.asBigDecimalOrZero("CODPARCCOL") + "-" + notaPagadorVO.asBigDecimalOrZero("CODPARCENT");
							entregasPagador.put(chave, "");
						}
				
						if (roteiroVO.asString("TIPRATPEDAG") != null) {
							if ("P".equals(roteiroVO.asString("TIPRATPEDAG"))) {
								aliquotaPedagio = pesoTotalNotasPagador.doubleValue() == 0.0 ? BigDecimal.ONE : vlrPedagio.divide(pesoTotalNotasPagador, BigDecimalUtil.MATH_CTX);
							} else if ("V".equals(roteiroVO.asString("TIPRATPEDAG"))) {
								aliquotaPedagio = vlrMercadoriaPagador.doubleValue() == 0.0 ? BigDecimal.ONE : vlrPedagio.divide(vlrMercadoriaPagador, BigDecimalUtil.MATH_CTX);
							} else if ("E".equals(roteiroVO.asString("TIPRATPEDAG"))) {
								aliquotaPedagio = BigDecimal.ONE.divide(new BigDecimal(entregasPagador.size()), BigDecimalUtil.MATH_CTX);
							}
						}
						
					}

					cteGerado.add(gerarCteNfse(ordemCargaVO, roteiroVO, notasAgrupadas, aliquota, aliquotaPedagio, entregas.size(), aliquotaAdicionalEntrega, aliquotaSeguro, aliquotaConsulta));
				}
			}

			// With exactly one document generated the response carries its nuNota; with zero or
			// several it carries only the count in qtdGerado.
			if (cteGerado.size() == 1) {
				XMLUtils.setAttibuteValue(ctx.getBodyElement(), "nuNota", cteGerado.iterator().next());
			} else {
				XMLUtils.setAttibuteValue(ctx.getBodyElement(), "qtdGerado", cteGerado.size());
			}

		} finally {
			// The session is always closed, even when validation throws partway through
			// generation.
			JapeSession.close(hnd);
		}

	}

	/**
	 * One service line of the document, built in memory so it can be checked and rounded before it
	 * becomes an "item" XML element.
	 */
	private class ItemData {
		BigDecimal codProd;
		BigDecimal qtdNeg;
		BigDecimal vlrUnit;
		BigDecimal vlrTot;
	}

	/**
	 * Builds the CT-e, NFS-e or order for one trip. It resolves the parties and cities, creates
	 * the header through the commercial central, inserts the freight line plus toll,
	 * extra-delivery, insurance, query, ad valorem, TDE and distance-table lines, and then adds
	 * ICMS or ISS lines when the route does not include them. Returns the new NUNOTA. Any failed
	 * check throws, and the JDBC session is always closed.
	 */
	private BigDecimal gerarCteNfse(DynamicVO ordemCargaVO, DynamicVO roteiroVO, Collection<DynamicVO> notas,
			BigDecimal aliquotaRateio, BigDecimal aliquotaPedagio, int qtdEntregas, BigDecimal aliquotaAdicionalEntrega,
			BigDecimal aliquotaSeguro, BigDecimal aliquotaConsulta) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			BigDecimal codEmp = ordemCargaVO.asBigDecimal("CODEMP");
			BigDecimal ordemCarga = ordemCargaVO.asBigDecimal("ORDEMCARGA");
			DynamicVO configTmsVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao",
					BigDecimal.ONE);
			if (roteiroVO.asBigDecimal("CODTIPOPER") == null) {
				throw new Exception("Para gerar o CT-e/NFS-e, \u00e9 necess\u00e1rio informar informar o 'Tipo de Opera\u00e7\u00e3o' no Roteiro do pedido.");
			}
			// A trip may have only one document for this operation type, unless GERARMAISCTEVIAGEM
			// is 'S'. The check is skipped when the document has no ORDEMCARGA.
			if (!"S".equals(configTmsVO.asString("GERARMAISCTEVIAGEM")) && ordemCarga != null) {
				Collection ctes = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("CabecalhoNota",
						"this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.CODTIPOPER = ?",
						new Object[] { codEmp, ordemCarga, roteiroVO.asBigDecimal("CODTIPOPER") }));
				if (ctes.size() > 0) {
					throw new Exception("Viagem j\u00e1 possui CT-e/NFS-e Gerado. N\u00e3o \u00e9 permitido gerar mais de um CT-e/NFS-e para cada viagem.");
				}
			}
			DynamicVO topNFSeVO = null;
			DynamicVO topVO = roteiroVO.asDymamicVO("TipoOperacao");
			String serie = StringUtils.getNullAsEmpty(roteiroVO.asString("SERIE"));
			String serieNFSe = roteiroVO.asString("SERIENFSE");
			if (roteiroVO.asBigDecimal("CODTIPOPERNFSE") != null) {
				Collection<DynamicVO> tops = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TipoOperacao",
						"this.CODTIPOPER = ? ", new Object[] { roteiroVO.asBigDecimal("CODTIPOPERNFSE") }));
				// The first operation type found is used. If CODTIPOPERNFSE matches no row, next()
				// throws here.
				topNFSeVO = (DynamicVO) tops.iterator().next();
			}
			if (topVO == null) {
				throw new Exception("Para gerar o CT-e/NFS-e, \u00e9 necess\u00e1rio informar informar o 'Tipo de Opera\u00e7\u00e3o' v\u00e1lida no Roteiro do pedido.");
			}
			if (notas.size() == 0) {
				throw new Exception("N\u00e3o ser\u00e1 poss\u00edvel gerar o CT-e/NFS-e. N\u00e3o foi localizado nenhuma nota de mercadoria para esta viagem.");
			}
			BigDecimal nuNota = null;
			BigDecimal codParc = getPagador(ordemCargaVO, roteiroVO, notas);
			if (codParc == null) {
				throw new Exception("N\u00e3o ser\u00e1 poss\u00edvel gerar o CT-e/NFS-e. N\u00e3o localizamos parceiro pagador do CT-e/NFS-e.");
			}
			BigDecimal codTipNeg = roteiroVO.asBigDecimal("CODTIPVENDA");
			// A null or zero negotiation type counts as not set, so the payer's suggested outgoing
			// type is tried first. The config default for the document kind is tried later, at the
			// TIPMOV/NFSE branch.
			if (BigDecimalUtil.getValueOrZero(codTipNeg).intValue() == 0) {
				Collection<DynamicVO> complementos = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ComplementoParc",
						"this.CODPARC = ?", new Object[] { codParc }));
				if (complementos.size() > 0) {
					DynamicVO complementoVO = (DynamicVO) complementos.iterator().next();
					codTipNeg = complementoVO.asBigDecimal("SUGTIPNEGSAID");
				}
			}
			DynamicVO veiculoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo",
					ordemCargaVO.asBigDecimal("CODVEICULO"));
			// Runs before any record is written, so a failure here leaves nothing to undo.
			validarXMLCaramuru(dwfEntityFacade, ordemCargaVO, roteiroVO);
			BigDecimal codCidOrigem = null;
			BigDecimal codCidDestino = null;
			BigDecimal codParcRemetente = null;
			BigDecimal codParcDestino = null;
			BigDecimal codParcEntrega = null;
			BigDecimal codParcColeta = null;
			// With USAREMDESTROT = 'S' the trip's own parties are ignored and every party comes
			// from the route or the notes.
			if (!"S".equals(roteiroVO.asString("USAREMDESTROT"))) {
				codParcRemetente = ordemCargaVO.asBigDecimal("CODPARCREM");
				codParcDestino = ordemCargaVO.asBigDecimalOrZero("CODPARCDEST");
				codParcEntrega = ordemCargaVO.asBigDecimal("CODPARCENT");
				codParcColeta = ordemCargaVO.asBigDecimal("CODPARCCOL");
			}
			// Remetente: viagem, depois roteiro, depois notas (todas com o mesmo remetente)
			if (codParcRemetente == null) {
				codParcRemetente = roteiroVO.asBigDecimal("CODPARCREM");
				if (codParcRemetente == null) {
					// The first note sets the sender and the origin city. Every later note must
					// have the same sender, and a note with no sender fails the whole run.
					for (DynamicVO notaVO : notas) {
						if (notaVO.asBigDecimal("CODPARCREM") == null) {
							throw new Exception(String.format("N\u00e3o ser\u00e1 poss\u00edvel gerar o CT-e, n\u00e3o foi localizado o parceiro remetente para a nota %s.",
									notaVO.asBigDecimal("NUMNOTA")));
						}
						if (codParcRemetente == null) {
							codParcRemetente = notaVO.asBigDecimal("CODPARCREM");
							DynamicVO parceiroRemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro",
									new Object[] { codParcRemetente });
							codCidOrigem = parceiroRemVO.asBigDecimal("CODCID");
							continue;
						}
						if (!codParcRemetente.equals(notaVO.asBigDecimal("CODPARCREM"))) {
							throw new Exception("N\u00e3o ser\u00e1 poss\u00edvel gerar o CT-e/NFs-e, pois localizamos mais de um remetente para as notas.");
						}
					}
				} else {
					DynamicVO parceiroRemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro",
							new Object[] { codParcRemetente });
					codCidOrigem = parceiroRemVO.asBigDecimal("CODCID");
				}
			} else {
				DynamicVO parceiroRemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro",
						new Object[] { codParcRemetente });
				codCidOrigem = parceiroRemVO.asBigDecimal("CODCID");
			}
			// Destinatário: viagem, depois roteiro, depois notas
			if (codParcDestino != null && codParcDestino.intValue() != 0) {
				DynamicVO parceiroDestVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro",
						new Object[] { codParcDestino });
				codCidDestino = parceiroDestVO.asBigDecimal("CODCID");
			} else {
				codParcDestino = roteiroVO.asBigDecimalOrZero("CODPARCDEST");
				if (codParcDestino.intValue() == 0) {
					// Same rule as for the sender. A later note also passes if its delivery
					// partner (CODPARCENT) matches the chosen recipient.
					for (DynamicVO notaVO : notas) {
						if (notaVO.asBigDecimal("CODPARCDEST") == null) {
							throw new Exception(String.format("N\u00e3o ser\u00e1 poss\u00edvel gerar o CT-e, n\u00e3o foi localizado o parceiro destinat\u00e1rio para a nota %s.",
									notaVO.asBigDecimal("NUMNOTA")));
						}
						if (codParcDestino.intValue() == 0) {
							codParcDestino = notaVO.asBigDecimalOrZero("CODPARCDEST");
							DynamicVO parceiroDestVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro",
									new Object[] { codParcDestino });
							codCidDestino = parceiroDestVO.asBigDecimal("CODCID");
							continue;
						}
						// A note passes if either its delivery partner or its recipient equals the
						// recipient taken from the first note.
						if (!codParcDestino.equals(notaVO.asBigDecimalOrZero("CODPARCENT"))
								&& !codParcDestino.equals(notaVO.asBigDecimalOrZero("CODPARCDEST"))) {
							throw new Exception("N\u00e3o ser\u00e1 poss\u00edvel gerar o CT-e/NFs-e, pois localizamos mais de um destinat\u00e1rio para as notas.");
						}
					}
				} else {
					DynamicVO parceiroDestVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro",
							new Object[] { codParcDestino });
					codCidDestino = parceiroDestVO.asBigDecimal("CODCID");
				}
			}
			// Parceiro de coleta sobrepõe a cidade de origem
			if (codParcColeta == null) {
				codParcColeta = roteiroVO.asBigDecimal("CODPARCCOL");
				if (codParcColeta == null) {
					// Notes without a collection partner are skipped until one is found. After
					// that, every later note must carry that same partner, so a later null also
					// fails. The collection partner's city replaces the origin city.
					for (DynamicVO notaVO : notas) {
						if (codParcColeta == null) {
							codParcColeta = notaVO.asBigDecimal("CODPARCCOL");
							if (codParcColeta != null) {
								DynamicVO parceiroRemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro",
										new Object[] { codParcColeta });
								codCidOrigem = parceiroRemVO.asBigDecimal("CODCID");
							}
							continue;
						}
						if (!codParcColeta.equals(notaVO.asBigDecimal("CODPARCCOL"))) {
							throw new Exception("N\u00e3o ser\u00e1 poss\u00edvel gerar o CT-e/NFs-e, pois localizamos mais de um parceiro coleta para as notas.");
						}
					}
				} else {
					DynamicVO parceiroDestVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro",
							new Object[] { codParcColeta });
					codCidOrigem = parceiroDestVO.asBigDecimal("CODCID");
				}
			} else {
				DynamicVO parceiroDestVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro",
						new Object[] { codParcColeta });
				codCidOrigem = parceiroDestVO.asBigDecimal("CODCID");
			}
			// Parceiro de entrega sobrepõe a cidade de destino
			if (codParcEntrega == null) {
				codParcEntrega = roteiroVO.asBigDecimal("CODPARCENT");
				if (codParcEntrega == null) {
					// Same rule as for the collection partner. The delivery partner's city
					// replaces the destination city.
					for (DynamicVO notaVO : notas) {
						if (codParcEntrega == null) {
							codParcEntrega = notaVO.asBigDecimal("CODPARCENT");
							if (codParcEntrega != null) {
								DynamicVO parceiroRemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro",
										new Object[] { codParcEntrega });
								codCidDestino = parceiroRemVO.asBigDecimal("CODCID");
							}
							continue;
						}
						if (!codParcEntrega.equals(notaVO.asBigDecimal("CODPARCENT"))) {
							throw new Exception("N\u00e3o ser\u00e1 poss\u00edvel gerar o CT-e/NFs-e, pois localizamos mais de um parceiro entrega para as notas.");
						}
					}
				} else {
					DynamicVO parceiroRemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro",
							new Object[] { codParcEntrega });
					codCidDestino = parceiroRemVO.asBigDecimal("CODCID");
				}
			} else {
				DynamicVO parceiroRemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro",
						new Object[] { codParcEntrega });
				codCidDestino = parceiroRemVO.asBigDecimal("CODCID");
			}
			BigDecimal vlrMercadoria = BigDecimal.ZERO;
			BigDecimal pesoTotal = ordemCargaVO.asBigDecimalOrZero("PESOTOTAL");
			BigDecimal pesoNotas = BigDecimal.ZERO;
			BigDecimal qtdM3 = BigDecimal.ZERO;
			BigDecimal qtdVolTotal = BigDecimal.ZERO;
			Timestamp dtPrevChegada = null;
			BigDecimal seqEntrega = BigDecimal.ZERO;
			// Pallet notes (when the route does not weigh them) add only PESO_PALLET and are left
			// out of value, volume, m3 and dates. The earliest expected delivery date among the
			// notes is kept.
			for (DynamicVO notaVO : notas) {
				boolean usarNota = true;
				if (!"S".equals(roteiroVO.asString("USAPESONOTAPALLET")) && "S".equals(notaVO.asString("NOTAPALLET"))) {
					usarNota = false;
					pesoNotas = pesoNotas.add(PESO_PALLET);
				}
				if (usarNota) {
					// TIPOPESO 'LIQ' sums net weight. Any other value sums gross weight.
					if ("LIQ".equals(roteiroVO.asString("TIPOPESO"))) {
						pesoNotas = pesoNotas.add(notaVO.asBigDecimalOrZero("PESOLIQ"));
					} else {
						pesoNotas = pesoNotas.add(notaVO.asBigDecimalOrZero("PESOTOT"));
					}
					vlrMercadoria = vlrMercadoria.add(notaVO.asBigDecimalOrZero("VLRNOTA"));
					qtdM3 = qtdM3.add(notaVO.asBigDecimalOrZero("QTDM3"));
					qtdVolTotal = qtdVolTotal.add(notaVO.asBigDecimalOrZero("QTDVOL"));
					if (dtPrevChegada == null || notaVO.asTimestamp("DTPREVENT") != null
							&& notaVO.asTimestamp("DTPREVENT").compareTo(dtPrevChegada) < 0) {
						dtPrevChegada = notaVO.asTimestamp("DTPREVENT");
					}
					if (seqEntrega != null && seqEntrega.intValue() <= notaVO.asInt("SEQENTREGA")) {
						continue;
					}
					seqEntrega = notaVO.asBigDecimalOrZero("SEQENTREGA");
				}
			}
			// When USAPESONOTA is 'S' the trip's PESOTOTAL is kept. Otherwise the summed note
			// weight replaces it.
			if (!"S".equals(roteiroVO.asString("USAPESONOTA"))) {
				pesoTotal = pesoNotas;
			}
			if (dtPrevChegada == null) {
				dtPrevChegada = ordemCargaVO.asTimestamp("DHPREVCGD");
			}
			// When this config flag is on, cities set on the trip override every city derived from
			// the parties above.
			if ("S".equals(configTmsVO.asString("USAINIFINDAVIAGEM"))) {
				if (ordemCargaVO.asBigDecimal("CODCIDORIGEM") != null) {
					codCidOrigem = ordemCargaVO.asBigDecimal("CODCIDORIGEM");
				}
				if (ordemCargaVO.asBigDecimal("CODCIDDESTINO") != null) {
					codCidDestino = ordemCargaVO.asBigDecimal("CODCIDDESTINO");
				}
			}
			if (codCidOrigem == null || codCidDestino == null) {
				throw new Exception("N\u00e3o ser\u00e1 poss\u00edvel gerar o CT-e/NFS-e. \u00c9 necess\u00e1rio informar a Cidade de Origem e Destino na Viagem.");
			}
			// Transporte dentro da mesma cidade usa a TOP de NFS-e
			if (topNFSeVO != null && codCidOrigem.equals(codCidDestino)) {
				topVO = topNFSeVO;
				serie = serieNFSe;
				// Route toll is cleared for same-city NFS-e unless USANFSERATPED is 'S'.
				if (!"S".equals(roteiroVO.asString("USANFSERATPED"))) {
					aliquotaPedagio = BigDecimal.ZERO;
				}
			}
			BigDecimal codServFrete = null;
			BigDecimal codCencus = null;
			boolean validarCidade = true;
			// A custom AD_VALIDACIDCTENFSE column, when present, takes precedence over the
			// standard NAOVALCIDCTENFSE flag.
			if (configTmsVO.containsProperty("AD_VALIDACIDCTENFSE")) {
				validarCidade = "S".equals(configTmsVO.asString("AD_VALIDACIDCTENFSE"));
			} else {
				validarCidade = !"S".equals(configTmsVO.asString("NAOVALCIDCTENFSE"));
			}
			// TIPMOV 'P' uses the order settings; NFSE 'N' uses the NFS-e settings and requires
			// the two cities to be equal; anything else uses the CT-e settings and requires the
			// two cities to differ. In each branch the trip's cost center wins over the config
			// default.
			if ("P".equals(topVO.asString("TIPMOV"))) {
				if (BigDecimalUtil.getValueOrZero(codTipNeg).intValue() == 0) {
					codTipNeg = configTmsVO.asBigDecimal("CODTIPVENDAPED");
				}
				if (codTipNeg == null) {
					throw new Exception("N\u00e3o ser\u00e1 poss\u00edvel gerar o pedido. \u00c9 necess\u00e1rio configurar um o Tipo de Negocia\u00e7\u00e3o por parceiro(Sugest\u00e3o Sa\u00edda na aba Tipo Negocia\u00e7\u00e3o) ou o Tipo de Negocia\u00e7\u00e3o do Pedido na tela 'Configura\u00e7\u00e3o' do TMS.");
				}
				codCencus = ordemCargaVO.asBigDecimal("CODCENCUS");
				if (codCencus == null) {
					codCencus = configTmsVO.asBigDecimal("CODCENCUSPED");
					if (codCencus == null) {
						throw new Exception("N\u00e3o ser\u00e1 poss\u00edvel gerar o Pedido. \u00c9 necess\u00e1rio configurar o Centro de Resultado padr\u00e3o na tela 'Configura\u00e7\u00e3o' do TMS.");
					}
				}
				codServFrete = configTmsVO.asBigDecimal("CODPRODSERVFRETEPED");
				if (codServFrete == null) {
					throw new Exception("N\u00e3o ser\u00e1 poss\u00edvel gerar o Pedido. \u00c9 necess\u00e1rio configurar o 'Servi\u00e7o de Frete Pedido' na tela 'Configura\u00e7\u00f5es' do TMS .");
				}
			} else if ("N".equals(topVO.asString("NFSE"))) {
				if (BigDecimalUtil.getValueOrZero(codTipNeg).intValue() == 0) {
					codTipNeg = configTmsVO.asBigDecimal("CODTIPVENDANFSE");
				}
				if (codTipNeg == null) {
					throw new Exception("N\u00e3o ser\u00e1 poss\u00edvel gerar a NFS-e. \u00c9 necess\u00e1rio configurar um o Tipo de Negocia\u00e7\u00e3o por parceiro(Sugest\u00e3o Sa\u00edda na aba Tipo Negocia\u00e7\u00e3o) ou o Tipo de Negocia\u00e7\u00e3o da NFS-e na tela 'Configura\u00e7\u00e3o' do TMS.");
				}
				codCencus = ordemCargaVO.asBigDecimal("CODCENCUS");
				if (codCencus == null) {
					codCencus = configTmsVO.asBigDecimal("CODCENCUSNFSE");
					if (codCencus == null) {
						throw new Exception("N\u00e3o ser\u00e1 poss\u00edvel gerar o NFS-e. \u00c9 necess\u00e1rio configurar o Centro de Resultado padr\u00e3o na tela 'Configura\u00e7\u00e3o' do TMS.");
					}
				}
				codServFrete = configTmsVO.asBigDecimal("CODPRODSERVFRETENFSE");
				if (codServFrete == null) {
					throw new Exception("N\u00e3o ser\u00e1 poss\u00edvel gerar o NFS-e. \u00c9 necess\u00e1rio configurar o 'Servi\u00e7o de Frete NFS-e' na tela 'Configura\u00e7\u00f5es' do TMS .");
				}
				if (validarCidade && !codCidOrigem.equals(codCidDestino)) {
					throw new Exception("N\u00e3o ser\u00e1 poss\u00edvel gerar o NFS-e. A Cidade de Origem e Destino devem ser as mesmas.");
				}
			} else {
				if (BigDecimalUtil.getValueOrZero(codTipNeg).intValue() == 0) {
					codTipNeg = configTmsVO.asBigDecimal("CODTIPVENDA");
				}
				if (codTipNeg == null) {
					throw new Exception("N\u00e3o ser\u00e1 poss\u00edvel gerar o CT-e. \u00c9 necess\u00e1rio configurar um o Tipo de Negocia\u00e7\u00e3o por parceiro(Sugest\u00e3o Sa\u00edda na aba Tipo Negocia\u00e7\u00e3o) ou o Tipo de Negocia\u00e7\u00e3o do CT-e na tela 'Configura\u00e7\u00e3o' do TMS.");
				}
				codCencus = ordemCargaVO.asBigDecimal("CODCENCUS");
				if (codCencus == null) {
					codCencus = configTmsVO.asBigDecimal("CODCENCUS");
					if (codCencus == null) {
						throw new Exception("N\u00e3o ser\u00e1 poss\u00edvel gerar o CT-e. \u00c9 necess\u00e1rio configurar o Centro de Resultado padr\u00e3o na tela 'Configura\u00e7\u00e3o' do TMS.");
					}
				}
				codServFrete = configTmsVO.asBigDecimal("CODPRODSERVFRETE");
				if (codServFrete == null) {
					throw new Exception("N\u00e3o ser\u00e1 poss\u00edvel gerar o CT-e. \u00c9 necess\u00e1rio configurar o 'Servi\u00e7o de Frete' na tela 'Configura\u00e7\u00f5es' do TMS .");
				}
				if (validarCidade && codCidOrigem.equals(codCidDestino)) {
					throw new Exception("N\u00e3o ser\u00e1 poss\u00edvel gerar o CT-e. A Cidade de Origem e Destino devem ser diferentes.");
				}
			}
			if (ordemCargaVO.asBigDecimal("CODPROD") == null) {
				throw new Exception("N\u00e3o ser\u00e1 poss\u00edvel gerar o CT-e. O produto principal n\u00e3o foi informado na viagem.");
			}
			DynamicVO mercadoriaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto",
					new Object[] { ordemCargaVO.asBigDecimal("CODPROD") });
			BigDecimal codNat = ordemCargaVO.asBigDecimal("CODNAT");
			// When the trip has no nature code, it comes from the vehicle type, which therefore
			// must be set on the vehicle.
			if (codNat == null) {
				if (veiculoVO.asBigDecimal("CODTIPVEI") == null) {
					throw new Exception(String.format("N\u00e3o foi configurado o tipo de ve\u00edculo para o ve\u00edculo %s-%s.",
							veiculoVO.asBigDecimal("CODVEICULO"), veiculoVO.asString("PLACA")));
				}
				DynamicVO tipoVeiculoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsTipoVeiculo",
						veiculoVO.asBigDecimal("CODTIPVEI"));
				codNat = tipoVeiculoVO.asBigDecimal("CODNAT");
			}
			DynamicVO parceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro",
					new Object[] { codParc });
			// NUNOTA is left empty so the central creates a new header instead of changing an
			// existing one.
			Element elemCabecalho = new Element("Cabecalho");
			XMLUtils.addContentElement(elemCabecalho, "NUNOTA", "");
			XMLUtils.addContentElement(elemCabecalho, "CODEMP", codEmp);
			XMLUtils.addContentElement(elemCabecalho, "CODPARC", codParc);
			XMLUtils.addContentElement(elemCabecalho, "CODEMPNEGOC", ordemCargaVO.asBigDecimal("CODEMPNEGOC"));
			XMLUtils.addContentElement(elemCabecalho, "CODTIPOPER", topVO.asBigDecimal("CODTIPOPER"));
			XMLUtils.addContentElement(elemCabecalho, "SERIENOTA", serie);
			XMLUtils.addContentElement(elemCabecalho, "CODTIPVENDA", codTipNeg);
			XMLUtils.addContentElement(elemCabecalho, "CODVEND", BigDecimal.ZERO);
			XMLUtils.addContentElement(elemCabecalho, "DTNEG", ddMMyyyySkw.format(TimeUtils.getNow()));
			XMLUtils.addContentElement(elemCabecalho, "TIPMOV", topVO.asString("TIPMOV"));
			XMLUtils.addContentElement(elemCabecalho, "CODCENCUS", codCencus);
			XMLUtils.addContentElement(elemCabecalho, "CODNAT", codNat);
			XMLUtils.addContentElement(elemCabecalho, "CODPROJ", ordemCargaVO.asBigDecimal("CODPROJ"));
			XMLUtils.addContentElement(elemCabecalho, "ORDEMCARGA", ordemCargaVO.asBigDecimal("ORDEMCARGA"));
			XMLUtils.addContentElement(elemCabecalho, "CODPARCDEST", codParcDestino);
			XMLUtils.addContentElement(elemCabecalho, "CODCIDINICTE", codCidOrigem);
			XMLUtils.addContentElement(elemCabecalho, "CODCIDFIMCTE", codCidDestino);
			XMLUtils.addContentElement(elemCabecalho, "CODPARCREMETENTE", codParcRemetente);
			XMLUtils.addContentElement(elemCabecalho, "CODPARCTRANSP", ordemCargaVO.asBigDecimal("CODPARCTRANSP"));
			XMLUtils.addContentElement(elemCabecalho, "CODPARCCONSIGNATARIO", codParcColeta);
			XMLUtils.addContentElement(elemCabecalho, "CODPARCREDESPACHO", codParcEntrega);
			XMLUtils.addContentElement(elemCabecalho, "CODPRODPRED", mercadoriaVO.asBigDecimal("CODPROD"));
			XMLUtils.addContentElement(elemCabecalho, "PRODPRED", mercadoriaVO.asString("DESCRPROD"));
			XMLUtils.addContentElement(elemCabecalho, "CODVEICULO", ordemCargaVO.asBigDecimal("CODVEICULO"));
			XMLUtils.addContentElement(elemCabecalho, "REBOQUE1", veiculoVO.asBigDecimal("CODVEI1"));
			XMLUtils.addContentElement(elemCabecalho, "REBOQUE2", veiculoVO.asBigDecimal("CODVEI2"));
			XMLUtils.addContentElement(elemCabecalho, "REBOQUE3", veiculoVO.asBigDecimal("CODVEI3"));
			XMLUtils.addContentElement(elemCabecalho, "OBSERVACAO", ordemCargaVO.asString("OBSERVACAO"));
			XMLUtils.addContentElement(elemCabecalho, "CTEGLOBAL", roteiroVO.asString("CTEGLOBAL"));
			XMLUtils.addContentElement(elemCabecalho, "SEQCARGA", seqEntrega);
			// Every generated document is sent with CIF_FOB 'S'.
			XMLUtils.addContentElement(elemCabecalho, "CIF_FOB", "S");
			XMLUtils.addContentElement(elemCabecalho, "NUMCONTRATO", ordemCargaVO.asBigDecimal("NUMCONTRATO"));
			XMLUtils.addContentElement(elemCabecalho, "NUFOP", mercadoriaVO.asBigDecimal("NUFOP"));
			XMLUtils.addContentElement(elemCabecalho, "CODCIDPREST", codCidOrigem);
			XMLUtils.addContentElement(elemCabecalho, "CODCID", codCidOrigem);
			XMLUtils.addContentElement(elemCabecalho, "PESOBRUTO", pesoNotas);
			if (dtPrevChegada != null) {
				XMLUtils.addContentElement(elemCabecalho, "DTPREVENT", ddMMyyyySkw.format(dtPrevChegada));
			}
			// Insured cargo value is sent only when the trip's value is positive.
			if (ordemCargaVO.asDouble("VLRMERCADABERBACAO") > 0.0) {
				XMLUtils.addContentElement(elemCabecalho, "VLRCARGAAVERB",
						ordemCargaVO.asBigDecimal("VLRMERCADABERBACAO"));
			}
			if (parceiroVO.asString("RETEMISS") != null) {
				XMLUtils.addContentElement(elemCabecalho, "ISSRETIDO", parceiroVO.asString("RETEMISS"));
			}
			// Custom AD_ fields are copied only when the trip entity defines them, because reading
			// an undefined property is avoided by the containsProperty check.
			if (ordemCargaVO.containsProperty("AD_IDCONTROLE") && ordemCargaVO.asString("AD_IDCONTROLE") != null) {
				XMLUtils.addContentElement(elemCabecalho, "AD_IDCONTROLE", ordemCargaVO.asString("AD_IDCONTROLE"));
			}
			if (ordemCargaVO.containsProperty("AD_NUMPEDREDESPACHO")
					&& ordemCargaVO.asBigDecimal("AD_NUMPEDREDESPACHO") != null) {
				XMLUtils.addContentElement(elemCabecalho, "AD_NUMPEDREDESP",
						ordemCargaVO.asBigDecimal("AD_NUMPEDREDESPACHO"));
				XMLUtils.addContentElement(elemCabecalho, "AD_SEQROTREDESP",
						ordemCargaVO.asBigDecimal("AD_SEQROTREDESP"));
			}
			if (ordemCargaVO.containsProperty("AD_CODLOCAL") && ordemCargaVO.asBigDecimal("AD_CODLOCAL") != null) {
				XMLUtils.addContentElement(elemCabecalho, "AD_CODLOCALARMAZ", ordemCargaVO.asBigDecimal("AD_CODLOCAL"));
			}
			if (ordemCargaVO.containsProperty("AD_PIVOTCONT") && ordemCargaVO.asBigDecimal("AD_PIVOTCONT") != null) {
				XMLUtils.addContentElement(elemCabecalho, "AD_PIVOTCONT", ordemCargaVO.asBigDecimal("AD_PIVOTCONT"));
			}
			CACHelper cacHelper = new CACHelper();
			// Marks the session so header rules treat this insert as coming from the commercial
			// central.
			JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);
			BarramentoRegra barra = cacHelper.incluirAlterarCabecalho(ServiceContext.getCurrent(), elemCabecalho);
			// NUNOTA is read from the first primary key returned by the central. The position of
			// the NUNOTA field in the key descriptors gives its index in the key values.
			EntityPropertyDescriptor[] fds = barra.getState().getDao().getSQLProvider().getPkObjectUID()
					.getFieldDescriptors();
			Collection<EntityPrimaryKey> pksEnvolvidas = barra.getDadosBarramento().getPksEnvolvidas();
			EntityPrimaryKey cabKey = (EntityPrimaryKey) pksEnvolvidas.iterator().next();
			for (int i = 0; i < fds.length; i++) {
				EntityPropertyDescriptor cabEntity = fds[i];
				if ("NUNOTA".equals(cabEntity.getField().getName())) {
					nuNota = new BigDecimal(cabKey.getValues()[i].toString());
				}
			}
			if (nuNota == null) {
				throw new Exception("N\u00e3o foi poss\u00edvel gerar o CT-e");
			}
			// Clears cached headers so the lookups below see the header just created.
			dwfEntityFacade.clearSessionCache("CabecalhoNota");
			DynamicVO pedidoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsPedido",
					new Object[] { roteiroVO.asBigDecimal("NUPED") });
			inserirDadosCTe(dwfEntityFacade, pedidoVO, ordemCargaVO, nuNota, notas, pesoTotal, pesoNotas, qtdM3,
					configTmsVO, roteiroVO, codParc);
			// The driver is required only for documents tied to a trip. One driver row is linked
			// to the new NUNOTA.
			if (ordemCarga != null) {
				if (ordemCargaVO.asBigDecimal("CODPARCMOTORISTA") == null) {
					throw new Exception("N\u00e3o ser\u00e1 poss\u00edvel gerar o CT-e. \u00c9 necess\u00e1rio preencher o campo 'Parceiro Motorista' na tela Manifesto de Carga.");
				}
				DynamicVO motoristaCteVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("MotoristaCTe");
				motoristaCteVO.setProperty("NUNOTA", nuNota);
				motoristaCteVO.setProperty("CODPARC", ordemCargaVO.asBigDecimal("CODPARCMOTORISTA"));
				dwfEntityFacade.createEntity("MotoristaCTe", (EntityVO) motoristaCteVO);
			}
			cacHelper.addIncluirAlterarListener(new LoteAutomaticoHelper());
			// Marks the session so item rules treat the following inserts as coming from the
			// central.
			JapeSession.putProperty("ItemNota.incluindo.alterando.pela.central", Boolean.TRUE);
			Element itensElem = new Element("itens");
			// Items are sent without online update, so the central totals the whole batch at once.
			itensElem.setAttribute("ATUALIZACAO_ONLINE", "false");
			Collection<ItemData> itens = new ArrayList<>();
			BigDecimal codTabelaPauta = configTmsVO.asBigDecimal("CODTABPAUTA");
			BigDecimal nuTab = null;
			// Preço de pauta temporário do serviço de frete, removido ao final
			if (codTabelaPauta != null) {
				NativeSql sql = new NativeSql(jdbc);
				sql.appendSql(" SELECT MAX(NUTAB)");
				sql.appendSql(" FROM TGFTAB TAB");
				sql.appendSql(" WHERE TAB.CODTAB = ?");
				sql.appendSql("   AND DTVIGOR <= ?");
				sql.addParameter(codTabelaPauta);
				sql.addParameter(TimeUtils.getNow());
				ResultSet rs = sql.executeQuery();
				if (rs.next()) {
					nuTab = rs.getBigDecimal(1);
				}
				if (nuTab != null) {
					if (roteiroVO.asDouble("VLRPAUTA") > 0.0) {
						Collection<PersistentLocalEntity> precosProduto = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Excecao",
								"this.NUTAB = ? AND this.CODPROD = ?", new Object[] { nuTab, codServFrete }));
						BigDecimal vlrPauta = roteiroVO.asBigDecimal("VLRPAUTA")
								.divide(BigDecimal.valueOf(1000L), BigDecimalUtil.MATH_CTX);
						vlrPauta = BigDecimalUtil.getRounded(vlrPauta, 5);
						if (precosProduto.size() == 0) {
							DynamicVO precoProdutoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Excecao");
							precoProdutoVO.setProperty("NUTAB", nuTab);
							precoProdutoVO.setProperty("CODPROD", codServFrete);
							precoProdutoVO.setProperty("CODLOCAL", BigDecimal.ZERO);
							precoProdutoVO.setProperty("CONTROLE", " ");
							precoProdutoVO.setProperty("VLRVENDA", vlrPauta);
							dwfEntityFacade.createEntity("Excecao", (EntityVO) precoProdutoVO);
						} else {
							PersistentLocalEntity persistentPrecosProduto = (PersistentLocalEntity) precosProduto.iterator()
									.next();
							DynamicVO precoProdutoVO = (DynamicVO) persistentPrecosProduto.getValueObject();
							precoProdutoVO.setProperty("VLRVENDA", vlrPauta);
							persistentPrecosProduto.setValueObject((EntityVO) precoProdutoVO);
						}
					} else {
						dwfEntityFacade.removeByCriteria(new FinderWrapper("Excecao",
								"this.NUTAB = ? AND this.CODPROD = ?", new Object[] { nuTab, codServFrete }));
					}
				}
			}
			ItemData itemFrete = new ItemData();
			itemFrete.codProd = codServFrete;
			DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Servico",
					new Object[] { codServFrete });
			BigDecimal vlrFreteEmpresa = roteiroVO.asBigDecimalOrZero("VLRFRETEEMPRESA");
			BigDecimal vlrFreteMotorista = BigDecimal.ZERO;
			// The trip's company freight is used when the route has none, or when the order allows
			// freight changes (ALTERAFRETE = 'S').
			if (vlrFreteEmpresa.doubleValue() == 0.0 || "S".equals(pedidoVO.asString("ALTERAFRETE"))) {
				vlrFreteEmpresa = ordemCargaVO.asBigDecimalOrZero("VLRFRETEEMPRESA");
			}
			if (ordemCargaVO.asBigDecimal("NUORDEM") != null) {
				DynamicVO ordemCarregamentoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsOrdemCarregamento",
						new Object[] { ordemCargaVO.asBigDecimal("NUORDEM") });
				vlrFreteMotorista = ordemCarregamentoVO.asBigDecimalOrZero("VLRFRETE");
			}
			BigDecimal vlrFrete = OrdemCargaTMSHelper.getVlrFrete(dwfEntityFacade, roteiroVO, pesoTotal, pesoNotas,
					vlrFreteEmpresa, vlrMercadoria, vlrFreteMotorista, qtdM3, BigDecimal.ZERO, codParcDestino,
					qtdVolTotal, ordemCargaVO.asBigDecimalOrZero("DISTANCIA"), aliquotaRateio,
					ordemCargaVO.asBigDecimal("CODTIPVEI"), notas, qtdEntregas, ordemCargaVO);
			BigDecimal vlrPedagio = getVlrPedagio(roteiroVO, ordemCargaVO.asBigDecimal("CODVEICULO"), pesoTotal,
					pesoNotas, vlrMercadoria, vlrFrete, ordemCargaVO.asBigDecimal("VLRPEDAGIOTOT"), aliquotaPedagio,
					ordemCargaVO.asBigDecimal("CODROTA"));
			BigDecimal vlrTaxaTDE = BigDecimal.ZERO;
			BigDecimal vlrAdicionalEntregas = getVlrAdicionalEntrega(roteiroVO, qtdEntregas, pesoNotas, vlrMercadoria,
					aliquotaAdicionalEntrega, vlrFrete);
			BigDecimal vlrSeguro = getVlrSeguro(roteiroVO, qtdEntregas, pesoNotas, vlrMercadoria, aliquotaSeguro,
					vlrFrete);
			BigDecimal vlrConsulta = getVlrConsulta(roteiroVO, qtdEntregas, pesoNotas, vlrMercadoria, aliquotaConsulta,
					vlrFrete);
			BigDecimal vlrAdValorem = BigDecimal.ZERO;
			// Ad valorem is a percent of the goods value, with the route's fixed VLRADVALOREM as a
			// floor. For example, 100000.00 at 0.3% gives 300.00; with a floor of 350.00 the
			// result is 350.00.
			if (roteiroVO.asDouble("PERCADVALOREM") > 0.0) {
				vlrAdValorem = vlrMercadoria.multiply(roteiroVO.asBigDecimal("PERCADVALOREM"), BigDecimalUtil.MATH_CTX)
						.divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX);
			}
			if (roteiroVO.asDouble("VLRADVALOREM") > vlrAdValorem.doubleValue()) {
				vlrAdValorem = roteiroVO.asBigDecimalOrZero("VLRADVALOREM");
			}
			// CALCULOPEDAGIO 'NC' forbids toll, so any computed toll aborts the run.
			if ("NC".equals(roteiroVO.asString("CALCULOPEDAGIO")) && vlrPedagio.doubleValue() > 0.0) {
				throw new Exception("Roteiro n\u00e3o permite o pagamento de ped\u00e1gio e existe valor informado para o ped\u00e1gio. N\u00e3o ser\u00e1 poss\u00edvel gerar o CT-e.");
			}
			// TDE applies only when the recipient uses TDE and the config enables the TDE item. It
			// is a percent of the freight with VLRMINTAXATDE as a floor; for example, 2000.00 at
			// 10% gives 200.00.
			if (roteiroVO.asDouble("TAXATDE") > 0.0 && codParcDestino != null) {
				DynamicVO parcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro",
						new Object[] { codParcDestino });
				if ("S".equals(parcVO.asString("USATDE")) && "S".equals(configTmsVO.asString("USAITEMCTETDE"))) {
					vlrTaxaTDE = vlrFrete.multiply(roteiroVO.asBigDecimal("TAXATDE"), BigDecimalUtil.MATH_CTX)
							.divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX);
					if (vlrTaxaTDE.doubleValue() < roteiroVO.asDouble("VLRMINTAXATDE")) {
						vlrTaxaTDE = roteiroVO.asBigDecimalOrZero("VLRMINTAXATDE");
					}
				}
			}
			// For TN and PV the quantity is the weight and the unit price is the freight divided
			// by it; for example, 25000 kg and 5000.00 give 0.2. For value-based types (FI, VM,
			// M3, TF, TFD, TFDV) the quantity is the freight value itself at unit price 1. QV uses
			// the volume count as the quantity. In every case, toll and ad valorem marked as
			// included are first taken out of the freight because they get their own lines. Any
			// other CALCULARPOR code leaves the freight line's quantity and values unset.
			if (!"TN".equals(roteiroVO.asString("CALCULARPOR")) && !"PV".equals(roteiroVO.asString("CALCULARPOR"))) {
				if ("FI".equals(roteiroVO.asString("CALCULARPOR"))) {
					if ("S".equals(configTmsVO.asString("USAPEDAGIOITEM"))
							&& "S".equals(roteiroVO.asString("PEDAGIOINCLUSO"))) {
						vlrFrete = vlrFrete.subtract(vlrPedagio);
					}
					if ("S".equals(roteiroVO.asString("ADVALOREMINCLUSO"))) {
						vlrFrete = vlrFrete.subtract(vlrAdValorem);
					}
					itemFrete.qtdNeg = BigDecimalUtil.getRounded(vlrFrete, prodVO.asInt("DECQTD"));
					itemFrete.vlrTot = itemFrete.qtdNeg;
					itemFrete.vlrUnit = BigDecimal.ONE;
				} else if ("VM".equals(roteiroVO.asString("CALCULARPOR"))) {
					if ("S".equals(configTmsVO.asString("USAPEDAGIOITEM"))
							&& "S".equals(roteiroVO.asString("PEDAGIOINCLUSO"))) {
						vlrFrete = vlrFrete.subtract(vlrPedagio);
					}
					if ("S".equals(roteiroVO.asString("ADVALOREMINCLUSO"))) {
						vlrFrete = vlrFrete.subtract(vlrAdValorem);
					}
					itemFrete.qtdNeg = BigDecimalUtil.getRounded(vlrFrete, prodVO.asInt("DECQTD"));
					itemFrete.vlrTot = itemFrete.qtdNeg;
					itemFrete.vlrUnit = BigDecimal.ONE;
				} else if ("M3".equals(roteiroVO.asString("CALCULARPOR"))) {
					if ("S".equals(configTmsVO.asString("USAPEDAGIOITEM"))
							&& "S".equals(roteiroVO.asString("PEDAGIOINCLUSO"))) {
						vlrFrete = vlrFrete.subtract(vlrPedagio);
					}
					if ("S".equals(roteiroVO.asString("ADVALOREMINCLUSO"))) {
						vlrFrete = vlrFrete.subtract(vlrAdValorem);
					}
					itemFrete.qtdNeg = BigDecimalUtil.getRounded(vlrFrete, prodVO.asInt("DECQTD"));
					itemFrete.vlrTot = itemFrete.qtdNeg;
					itemFrete.vlrUnit = BigDecimal.ONE;
				} else if ("QV".equals(roteiroVO.asString("CALCULARPOR"))) {
					if ("S".equals(configTmsVO.asString("USAPEDAGIOITEM"))
							&& "S".equals(roteiroVO.asString("PEDAGIOINCLUSO"))) {
						vlrFrete = vlrFrete.subtract(vlrPedagio);
					}
					if ("S".equals(roteiroVO.asString("ADVALOREMINCLUSO"))) {
						vlrFrete = vlrFrete.subtract(vlrAdValorem);
					}
					itemFrete.qtdNeg = BigDecimalUtil.getRounded(qtdVolTotal, prodVO.asInt("DECQTD"));
					itemFrete.vlrTot = BigDecimalUtil.getRounded(vlrFrete, prodVO.asInt("DECVLR"));
					// A zero quantity gives a zero unit price instead of dividing by zero.
					if (itemFrete.qtdNeg.doubleValue() == 0.0) {
						itemFrete.vlrUnit = BigDecimal.ZERO;
					} else {
						itemFrete.vlrUnit = BigDecimalUtil.getRounded(itemFrete.vlrTot.divide(itemFrete.qtdNeg,
								BigDecimalUtil.MATH_CTX), prodVO.asInt("DECVLR"));
					}
				} else if ("TF".equals(roteiroVO.asString("CALCULARPOR"))
						|| "TFD".equals(roteiroVO.asString("CALCULARPOR"))
						|| "TFDV".equals(roteiroVO.asString("CALCULARPOR"))) {
					if ("S".equals(configTmsVO.asString("USAPEDAGIOITEM"))
							&& "S".equals(roteiroVO.asString("PEDAGIOINCLUSO"))) {
						vlrFrete = vlrFrete.subtract(vlrPedagio);
					}
					if ("S".equals(roteiroVO.asString("ADVALOREMINCLUSO"))) {
						vlrFrete = vlrFrete.subtract(vlrAdValorem);
					}
					itemFrete.qtdNeg = BigDecimalUtil.getRounded(vlrFrete, prodVO.asInt("DECQTD"));
					itemFrete.vlrTot = itemFrete.qtdNeg;
					itemFrete.vlrUnit = BigDecimal.ONE;
				}
			} else {
				BigDecimal qtdNeg = pesoTotal;
				if ("S".equals(configTmsVO.asString("USAPEDAGIOITEM"))
						&& "S".equals(roteiroVO.asString("PEDAGIOINCLUSO"))) {
					vlrFrete = vlrFrete.subtract(vlrPedagio);
				}
				if ("S".equals(roteiroVO.asString("ADVALOREMINCLUSO"))) {
					vlrFrete = vlrFrete.subtract(vlrAdValorem);
				}
				itemFrete.qtdNeg = BigDecimalUtil.getRounded(qtdNeg, prodVO.asInt("DECQTD"));
				itemFrete.vlrTot = BigDecimalUtil.getRounded(vlrFrete, prodVO.asInt("DECVLR"));
				// A zero weight gives a zero unit price instead of dividing by zero.
				if (itemFrete.qtdNeg.doubleValue() == 0.0) {
					itemFrete.vlrUnit = BigDecimal.ZERO;
				} else {
					itemFrete.vlrUnit = BigDecimalUtil.getRounded(itemFrete.vlrTot.divide(itemFrete.qtdNeg,
							BigDecimalUtil.MATH_CTX), prodVO.asInt("DECVLR"));
				}
			}
			itens.add(itemFrete);
			if (vlrPedagio.doubleValue() != 0.0) {
				if (configTmsVO.asBigDecimal("CODPRODSERVPEDAGIO") == null) {
					throw new Exception("N\u00e3o ser\u00e1 poss\u00edvel gerar o CT-e. \u00c9 necess\u00e1rio configurar o Servi\u00e7o de Ped\u00e1gio na tela 'Configura\u00e7\u00f5es' do TMS.");
				}
				ItemData itemPedagio = new ItemData();
				itemPedagio.codProd = configTmsVO.asBigDecimal("CODPRODSERVPEDAGIO");
				DynamicVO prodPedagioVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Servico",
						new Object[] { itemPedagio.codProd });
				// When the toll is not included in the freight, its quantity follows the
				// calculation basis: axles (EIXO), tons (TN, weight / 1000), or hundreds of kg
				// rounded to whole units (FR100, for example 2560 kg gives 26). Any other basis
				// gives one unit. An included toll becomes its own line only when USAPEDAGIOITEM
				// is 'S', matching the amount taken out of the freight above.
				if (!"S".equals(roteiroVO.asString("PEDAGIOINCLUSO"))) {
					if ("EIXO".equals(roteiroVO.asString("CALCULOPEDAGIO"))) {
						itemPedagio.qtdNeg = BigDecimalUtil.getRounded(veiculoVO.asBigDecimalOrZero("NUMEIXOS"),
								prodPedagioVO.asInt("DECQTD"));
						itemPedagio.vlrTot = BigDecimalUtil.getRounded(vlrPedagio, prodPedagioVO.asInt("DECVLR"));
						if (itemPedagio.qtdNeg.doubleValue() == 0.0) {
							itemPedagio.vlrUnit = BigDecimal.ZERO;
						} else {
							itemPedagio.vlrUnit = BigDecimalUtil.getRounded(itemPedagio.vlrTot.divide(itemPedagio.qtdNeg,
									BigDecimalUtil.MATH_CTX), prodPedagioVO.asInt("DECVLR"));
						}
					} else if ("TN".equals(roteiroVO.asString("CALCULOPEDAGIO"))) {
						itemPedagio.qtdNeg = BigDecimalUtil.getRounded(pesoTotal.divide(BigDecimalUtil.valueOf(1000L),
								BigDecimalUtil.MATH_CTX), prodPedagioVO.asInt("DECQTD"));
						itemPedagio.vlrTot = BigDecimalUtil.getRounded(vlrPedagio, prodPedagioVO.asInt("DECVLR"));
						if (itemPedagio.qtdNeg.doubleValue() == 0.0) {
							itemPedagio.vlrUnit = BigDecimal.ZERO;
						} else {
							itemPedagio.vlrUnit = BigDecimalUtil.getRounded(itemPedagio.vlrTot.divide(itemPedagio.qtdNeg,
									BigDecimalUtil.MATH_CTX), prodPedagioVO.asInt("DECVLR"));
						}
					} else if ("FR100".equals(roteiroVO.asString("CALCULOPEDAGIO"))) {
						itemPedagio.qtdNeg = BigDecimalUtil.getRounded(pesoTotal.divide(BigDecimalUtil.CEM_VALUE,
								BigDecimalUtil.MATH_CTX), 0);
						itemPedagio.vlrTot = BigDecimalUtil.getRounded(vlrPedagio, prodPedagioVO.asInt("DECVLR"));
						if (itemPedagio.qtdNeg.doubleValue() == 0.0) {
							itemPedagio.vlrUnit = BigDecimal.ZERO;
						} else {
							itemPedagio.vlrUnit = BigDecimalUtil.getRounded(itemPedagio.vlrTot.divide(itemPedagio.qtdNeg,
									BigDecimalUtil.MATH_CTX), prodPedagioVO.asInt("DECVLR"));
						}
					} else {
						itemPedagio.qtdNeg = BigDecimal.ONE;
						itemPedagio.vlrUnit = BigDecimalUtil.getRounded(vlrPedagio, prodPedagioVO.asInt("DECVLR"));
						itemPedagio.vlrTot = itemPedagio.vlrUnit;
					}
					itens.add(itemPedagio);
				} else if ("S".equals(configTmsVO.asString("USAPEDAGIOITEM"))) {
					itemPedagio.qtdNeg = BigDecimal.ONE;
					itemPedagio.vlrUnit = BigDecimalUtil.getRounded(vlrPedagio, prodPedagioVO.asInt("DECVLR"));
					itemPedagio.vlrTot = itemPedagio.vlrUnit;
					itens.add(itemPedagio);
				}
			}
			// Extra-delivery, insurance, query, ad valorem and TDE each become a single-unit line
			// only when positive, and each needs its service set in the TMS config.
			if (vlrAdicionalEntregas.doubleValue() > 0.0) {
				if (configTmsVO.asBigDecimal("CODPRODSERVADICENT") == null) {
					throw new Exception("N\u00e3o ser\u00e1 poss\u00edvel gerar o CT-e. \u00c9 necess\u00e1rio configurar o Servi\u00e7o de Adicional de Entrega na tela 'Configura\u00e7\u00f5es' do TMS.");
				}
				DynamicVO prodAdicionalVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Servico",
						new Object[] { configTmsVO.asBigDecimal("CODPRODSERVADICENT") });
				ItemData itemPedagio = new ItemData();
				itemPedagio.codProd = prodAdicionalVO.asBigDecimal("CODPROD");
				itemPedagio.qtdNeg = BigDecimal.ONE;
				itemPedagio.vlrUnit = BigDecimalUtil.getRounded(vlrAdicionalEntregas, prodAdicionalVO.asInt("DECVLR"));
				itemPedagio.vlrTot = itemPedagio.vlrUnit;
				itens.add(itemPedagio);
			}
			if (vlrSeguro.doubleValue() > 0.0) {
				if (configTmsVO.asBigDecimal("CODPRODSERVSEGURO") == null) {
					throw new Exception("N\u00e3o ser\u00e1 poss\u00edvel gerar o CT-e. \u00c9 necess\u00e1rio configurar o Servi\u00e7o de Seguro na tela 'Configura\u00e7\u00f5es' do TMS.");
				}
				DynamicVO prodSeguroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Servico",
						new Object[] { configTmsVO.asBigDecimal("CODPRODSERVSEGURO") });
				ItemData itemSeguro = new ItemData();
				itemSeguro.codProd = configTmsVO.asBigDecimal("CODPRODSERVSEGURO");
				itemSeguro.qtdNeg = BigDecimal.ONE;
				itemSeguro.vlrUnit = BigDecimalUtil.getRounded(vlrSeguro, prodSeguroVO.asInt("DECVLR"));
				itemSeguro.vlrTot = itemSeguro.vlrUnit;
				itens.add(itemSeguro);
			}
			if (vlrConsulta.doubleValue() > 0.0) {
				if (configTmsVO.asBigDecimal("CODPRODSERCONSULTA") == null) {
					throw new Exception("N\u00e3o ser\u00e1 poss\u00edvel gerar o CT-e. \u00c9 necess\u00e1rio configurar o Servi\u00e7o de Consulta na tela 'Configura\u00e7\u00f5es' do TMS.");
				}
				DynamicVO prodSeguroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Servico",
						new Object[] { configTmsVO.asBigDecimal("CODPRODSERCONSULTA") });
				ItemData itemConsulta = new ItemData();
				itemConsulta.codProd = configTmsVO.asBigDecimal("CODPRODSERCONSULTA");
				itemConsulta.qtdNeg = BigDecimal.ONE;
				itemConsulta.vlrUnit = BigDecimalUtil.getRounded(vlrConsulta, prodSeguroVO.asInt("DECVLR"));
				itemConsulta.vlrTot = itemConsulta.vlrUnit;
				itens.add(itemConsulta);
			}
			if (vlrAdValorem.doubleValue() > 0.0) {
				if (configTmsVO.asBigDecimal("CODPRODSERVADVALOREM") == null) {
					throw new Exception("N\u00e3o ser\u00e1 poss\u00edvel gerar o CT-e. \u00c9 necess\u00e1rio configurar o Servi\u00e7o de Ad Valorem na tela 'Configura\u00e7\u00f5es' do TMS.");
				}
				DynamicVO prodAdvaloremVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Servico",
						new Object[] { configTmsVO.asBigDecimal("CODPRODSERVADVALOREM") });
				ItemData itemAdValorem = new ItemData();
				itemAdValorem.codProd = prodAdvaloremVO.asBigDecimal("CODPROD");
				itemAdValorem.qtdNeg = BigDecimal.ONE;
				itemAdValorem.vlrUnit = BigDecimalUtil.getRounded(vlrAdValorem, prodAdvaloremVO.asInt("DECVLR"));
				itemAdValorem.vlrTot = itemAdValorem.vlrUnit;
				itens.add(itemAdValorem);
			}
			if (vlrTaxaTDE.doubleValue() > 0.0) {
				if (configTmsVO.asBigDecimal("CODPRODSERVTDE") == null) {
					throw new Exception("N\u00e3o ser\u00e1 poss\u00edvel gerar o CT-e. \u00c9 necess\u00e1rio configurar o Servi\u00e7o de TDE na tela 'Configura\u00e7\u00f5es' do TMS.");
				}
				DynamicVO prodTdeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Servico",
						new Object[] { configTmsVO.asBigDecimal("CODPRODSERVTDE") });
				ItemData itemTDE = new ItemData();
				itemTDE.codProd = prodTdeVO.asBigDecimal("CODPROD");
				itemTDE.qtdNeg = BigDecimal.ONE;
				itemTDE.vlrUnit = BigDecimalUtil.getRounded(vlrTaxaTDE, prodTdeVO.asInt("DECVLR"));
				itemTDE.vlrTot = itemTDE.vlrUnit;
				itens.add(itemTDE);
			}
			// Valores adicionais da tabela de frete por distância, agrupados por serviço
			if ("TFD".equals(roteiroVO.asString("CALCULARPOR"))) {
				Map<BigDecimal, BigDecimal> itensValor = new HashMap<>();
				DynamicVO primeiraNotaVO = (DynamicVO) notas.iterator().next();
				DynamicVO rotaVO = OrdemCargaTMSHelper.getRotaFromNota(dwfEntityFacade,
						roteiroVO.asBigDecimalOrZero("CODTABFRETEDIST"), roteiroVO, primeiraNotaVO);
				Collection<DynamicVO> itensAdicionais = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsValoresAdicTabelaFrete",
						"this.CODTABELA = ? AND this.SEQROTA = ?",
						new Object[] { rotaVO.asBigDecimal("CODTABELA"), rotaVO.asBigDecimal("SEQROTA") }));
				for (DynamicVO itemVO : itensAdicionais) {
					BigDecimal valorItem = BigDecimal.ZERO;
					// FIXO is a flat value. PERCVLR is a percent of the freight. PERCVLRNF is a
					// percent of the goods value. FRACAO and FRACAOM3 charge VALOR for each
					// started fraction of weight or m3.
					if ("FIXO".equals(itemVO.asString("TIPO"))) {
						valorItem = itemVO.asBigDecimalOrZero("VALOR");
					} else if ("PERCVLR".equals(itemVO.asString("TIPO"))) {
						BigDecimal vlrFreteNota = vlrFrete;
						valorItem = vlrFreteNota.multiply(itemVO.asBigDecimalOrZero("VALOR")
								.divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX));
					} else if ("FRACAO".equals(itemVO.asString("TIPO"))) {
						BigDecimal pesoKg = BigDecimalUtil.getValueOrZero(pesoTotal);
						// The client's m3-to-kg factor can raise the weight used for fractions;
						// the larger of real and converted weight is used.
						if (roteiroVO.asBigDecimal("CODPARCCLI") != null) {
							DynamicVO clienteVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro",
									roteiroVO.asBigDecimal("CODPARCCLI"));
							if (clienteVO.asDouble("FATORM3KG") > 0.0 && qtdM3.doubleValue() > 0.0) {
								BigDecimal pesoConvertidoKg = qtdM3.multiply(clienteVO.asBigDecimalOrZero("FATORM3KG"));
								if (pesoConvertidoKg.doubleValue() > pesoKg.doubleValue()) {
									pesoKg = pesoConvertidoKg;
								}
							}
						}
						// Below one fraction, a single VALOR is charged. Otherwise the fraction
						// count is rounded up; for example, 2500 kg over a 1000 kg fraction gives
						// 3, so 3 × VALOR.
						if (pesoKg.doubleValue() < itemVO.asDouble("FRACAO")) {
							valorItem = itemVO.asBigDecimalOrZero("VALOR");
						} else {
							BigDecimal qtdFracoes = pesoKg.divide(itemVO.asBigDecimalOrZero("FRACAO"),
									BigDecimalUtil.MATH_CTX);
							qtdFracoes = qtdFracoes.setScale(0, 0);
							valorItem = BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VALOR")
									.multiply(qtdFracoes), 2);
						}
					} else if ("FRACAOM3".equals(itemVO.asString("TIPO"))) {
						BigDecimal m3 = BigDecimalUtil.getValueOrZero(qtdM3);
						if (m3.doubleValue() < itemVO.asDouble("FRACAO")) {
							valorItem = itemVO.asBigDecimalOrZero("VALOR");
						} else {
							BigDecimal qtdFracoes = m3.divide(itemVO.asBigDecimalOrZero("FRACAO"),
									BigDecimalUtil.MATH_CTX);
							qtdFracoes = qtdFracoes.setScale(0, 0);
							valorItem = BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VALOR")
									.multiply(qtdFracoes), 2);
						}
					} else if ("PERCVLRNF".equals(itemVO.asString("TIPO"))) {
						valorItem = vlrMercadoria.multiply(itemVO.asBigDecimalOrZero("VALOR")
								.divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX));
					}
					// VLRMIN is a floor for each row. Rows with the same CODPROD are summed into a
					// single line.
					if (valorItem.doubleValue() < itemVO.asDouble("VLRMIN")) {
						valorItem = itemVO.asBigDecimalOrZero("VLRMIN");
					}
					BigDecimal vlrAnterior = BigDecimalUtil.getValueOrZero(itensValor.get(itemVO.asBigDecimalOrZero("CODPROD")));
					itensValor.put(itemVO.asBigDecimalOrZero("CODPROD"), vlrAnterior.add(valorItem));
				}
				for (Map.Entry<BigDecimal, BigDecimal> itemValor : itensValor.entrySet()) {
					DynamicVO prodAdicionalVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Servico",
							new Object[] { itemValor.getKey() });
					ItemData itemTDE = new ItemData();
					itemTDE.codProd = prodAdicionalVO.asBigDecimal("CODPROD");
					itemTDE.qtdNeg = BigDecimal.ONE;
					itemTDE.vlrUnit = BigDecimalUtil.getRounded(itemValor.getValue(), prodAdicionalVO.asInt("DECVLR"));
					itemTDE.vlrTot = itemTDE.vlrUnit;
					itens.add(itemTDE);
				}
			}
			// Operation types allowed to have a zero total, separated by comma, semicolon or
			// newline. Parsing stops at the first bad entry, keeping the ones read before it. A
			// missing parameter leaves the set empty.
			HashSet<Integer> topsQtdZero = new HashSet<>();
			String topQtdZero = (String) MGECoreParameter.getParameter("top.qtd.zero");
			try {
				for (String top : topQtdZero.replaceAll("\n", ",").replaceAll(";", ",").split(",")) {
					topsQtdZero.add(Integer.valueOf(top));
				}
			} catch (Exception e) {
				// parâmetro ausente ou inválido: nenhuma TOP liberada
			}
			for (ItemData item : itens) {
				DynamicVO prodItemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Servico",
						new Object[] { item.codProd });
				// A zero unit price is accepted only when both central parameters allow it.
				// Otherwise the line fails at the throw below.
				if (MGECoreParameter.getParameterAsBoolean("com.aceita.vlrunit.zero.venda")
						&& MGECoreParameter.getParameterAsBoolean("permite.valor.unitario.zero.cte")
						|| BigDecimalUtil.getValueOrZero(item.vlrUnit).doubleValue() != 0.0) {
					if (!MGECoreParameter.getParameterAsBoolean("aceita.vlr.zero.para.produtos")
							&& item.vlrTot.doubleValue() == 0.0) {
						throw new Exception(String.format("Valor total do servi\u00e7o %s-%s zerado.",
								prodItemVO.asBigDecimal("CODPROD"), prodItemVO.asString("DESCRPROD")));
					}
					// A zero total is also rejected unless the operation type is in the
					// top.qtd.zero list.
					if (!topsQtdZero.contains(topVO.asInt("CODTIPOPER")) && item.vlrTot.doubleValue() == 0.0) {
						throw new Exception(String.format("Valor total do servi\u00e7o %s-%s zerado",
								prodItemVO.asBigDecimal("CODPROD"), prodItemVO.asString("DESCRPROD")));
					}
					Element itemElem = new Element("item");
					XMLUtils.addContentElement(itemElem, "NUNOTA", nuNota);
					XMLUtils.addContentElement(itemElem, "SEQUENCIA", "");
					XMLUtils.addContentElement(itemElem, "CODPROD", item.codProd);
					XMLUtils.addContentElement(itemElem, "CODVOL", prodItemVO.asString("CODVOL"));
					XMLUtils.addContentElement(itemElem, "QTDNEG",
							BigDecimalUtil.getRounded(item.qtdNeg, prodItemVO.asInt("DECQTD")));
					XMLUtils.addContentElement(itemElem, "PERCDESC", BigDecimal.ZERO);
					XMLUtils.addContentElement(itemElem, "VLRDESC", BigDecimal.ZERO);
					XMLUtils.addContentElement(itemElem, "VLRUNIT",
							BigDecimalUtil.getRounded(item.vlrUnit, prodItemVO.asInt("DECVLR")));
					// The line total is always sent with 2 decimals, while quantity and unit price
					// follow the service's own decimals.
					XMLUtils.addContentElement(itemElem, "VLRTOT", BigDecimalUtil.getRounded(item.vlrTot, 2));
					itensElem.addContent(itemElem);
					continue;
				}
				throw new Exception(String.format("Valor unit\u00e1rio do servi\u00e7o %s-%s zerado.",
						prodItemVO.asBigDecimal("CODPROD"), prodItemVO.asString("DESCRPROD")));
			}
			// All collected lines go in one call. The freight line was added first, and the first
			// key returned is taken as its SEQUENCIA; the ICMS step reads the rate from it.
			BarramentoRegra.DadosBarramento dadosBarramento = cacHelper.incluirAlterarItem(nuNota,
					ServiceContext.getCurrent(), itensElem, false);
			EntityPropertyDescriptor[] fdsItem = dwfEntityFacade.getDAOInstance("ItemNota").getSQLProvider()
					.getPkObjectUID().getFieldDescriptors();
			Collection<EntityPrimaryKey> pksEnvolvidasItem = dadosBarramento.getPksEnvolvidas();
			BigDecimal sequencia = null;
			if (pksEnvolvidasItem != null && pksEnvolvidasItem.size() > 0) {
				EntityPrimaryKey itemKey = (EntityPrimaryKey) pksEnvolvidasItem.iterator().next();
				for (int i = 0; i < fdsItem.length; i++) {
					EntityPropertyDescriptor itemEntity = fdsItem[i];
					if ("SEQUENCIA".equals(itemEntity.getField().getName())) {
						sequencia = new BigDecimal(itemKey.getValues()[i].toString());
					}
				}
			}
			// Errors, release requests and client events from the central each abort the run,
			// because this flow cannot answer them.
			Collection<Exception> erros = dadosBarramento.getErros();
			if (erros.size() > 0) {
				throw (Exception) erros.iterator().next();
			}
			Collection<LiberacaoSolicitada> liberacoes = dadosBarramento.getLiberacoesSolicitadas();
			if (liberacoes.size() > 0) {
				throw new Exception("N\u00e3o foi poss\u00edvel gerar o CT-e. Solicita\u00e7\u00e3o de libera\u00e7\u00e3o gerada: "
						+ ((LiberacaoSolicitada) liberacoes.iterator().next()).getDescricao());
			}
			Collection<ClientEvent> clientEvents = dadosBarramento.getClientEvents();
			if (clientEvents.size() > 0) {
				throw new Exception("N\u00e3o foi poss\u00edvel gerar o CT-e. Evento solicitado: "
						+ ((ClientEvent) clientEvents.iterator().next()).getEventID());
			}
			// No item key means no line was inserted, so the document would be empty.
			if (sequencia == null) {
				throw new Exception("N\u00e3o foi poss\u00edvel gerar o CT-e. Nenhum item gerado.");
			}
			// ICMS não incluso: destaca o imposto em um item de serviço próprio
			if (!"S".equals(roteiroVO.asString("ICMSINCLUSO"))) {
				BigDecimal codServICMS = configTmsVO.asBigDecimal("CODPRODSERVICMS");
				if (codServICMS == null) {
					throw new Exception("N\u00e3o ser\u00e1 poss\u00edvel gerar o CT-e. \u00c9 necess\u00e1rio configurar o 'Servi\u00e7o Destacar ICMS' na tela 'Configura\u00e7\u00e3o' do TMS.");
				}
				itensElem = new Element("itens");
				itensElem.setAttribute("ATUALIZACAO_ONLINE", "false");
				DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
				DynamicVO itemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota",
						new Object[] { nuNota, sequencia });
				BigDecimal vlrNota = cabVO.asBigDecimalOrZero("VLRNOTA");
				BigDecimal aliquota = itemVO.asBigDecimalOrZero("ALIQICMS");
				// DEDUZIR takes the toll out of the ICMS base before the tax is grossed up.
				if ("DEDUZIR".equals(roteiroVO.asString("PEDAGIOBASEICMS"))) {
					vlrNota = vlrNota.subtract(vlrPedagio);
				}
				// Grosses up so the tax sits on top of the note. For example, 1000.00 at 12% gives
				// 1000 / 0.88 = 1136.36, and × 0.12 gives 136.36.
				BigDecimal vlrTotal = vlrNota.divide(BigDecimalUtil.CEM_VALUE.subtract(aliquota)
						.divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX), BigDecimalUtil.MATH_CTX);
				vlrTotal = BigDecimalUtil.getRounded(vlrTotal.multiply(aliquota.divide(BigDecimalUtil.CEM_VALUE,
						BigDecimalUtil.MATH_CTX)), 2);
				// The ICMS line is added only when the grossed-up tax is positive, so a zero rate
				// adds nothing.
				if (vlrTotal.doubleValue() > 0.0) {
					DynamicVO prodIcmsVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Servico",
							new Object[] { codServICMS });
					Element itemElem = new Element("item");
					XMLUtils.addContentElement(itemElem, "NUNOTA", nuNota);
					XMLUtils.addContentElement(itemElem, "SEQUENCIA", "");
					XMLUtils.addContentElement(itemElem, "CODPROD", codServICMS);
					XMLUtils.addContentElement(itemElem, "CODVOL", prodIcmsVO.asString("CODVOL"));
					XMLUtils.addContentElement(itemElem, "QTDNEG", BigDecimal.ONE);
					XMLUtils.addContentElement(itemElem, "PERCDESC", BigDecimal.ZERO);
					XMLUtils.addContentElement(itemElem, "VLRDESC", BigDecimal.ZERO);
					XMLUtils.addContentElement(itemElem, "VLRUNIT",
							BigDecimalUtil.getRounded(vlrTotal, prodIcmsVO.asInt("DECVLR")));
					XMLUtils.addContentElement(itemElem, "VLRTOT",
							BigDecimalUtil.getRounded(vlrTotal, prodIcmsVO.asInt("DECVLR")));
					XMLUtils.addContentElement(itemElem, "VLRICMS",
							BigDecimalUtil.getRounded(vlrTotal, prodIcmsVO.asInt("DECVLR")));
					itensElem.addContent(itemElem);
					dadosBarramento = cacHelper.incluirAlterarItem(nuNota, ServiceContext.getCurrent(), itensElem,
							false);
					erros = dadosBarramento.getErros();
					if (erros.size() > 0) {
						throw (Exception) erros.iterator().next();
					}
					liberacoes = dadosBarramento.getLiberacoesSolicitadas();
					if (liberacoes.size() > 0) {
						throw new Exception("N\u00e3o foi poss\u00edvel gerar o CT-e. Solicita\u00e7\u00e3o de libera\u00e7\u00e3o gerada: "
								+ ((LiberacaoSolicitada) liberacoes.iterator().next()).getDescricao());
					}
					clientEvents = dadosBarramento.getClientEvents();
					if (clientEvents.size() > 0) {
						throw new Exception("N\u00e3o foi poss\u00edvel gerar o CT-e. Evento solicitado: "
								+ ((ClientEvent) clientEvents.iterator().next()).getEventID());
					}
				}
			}
			List<DynamicVO> itensToUpdate = new ArrayList<>();
			// Ajusta a base de ICMS do item de frete conforme o pedágio
			if (StringUtils.getEmptyAsNull(roteiroVO.asString("PEDAGIOBASEICMS")) != null
					&& vlrPedagio.doubleValue() != 0.0) {
				Collection<DynamicVO> itensServicoFrete = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemNota",
						"this.NUNOTA = ? AND this.CODPROD = ?", new Object[] { nuNota, codServFrete }));
				if (itensServicoFrete.size() > 0) {
					DynamicVO itemVO = (DynamicVO) itensServicoFrete.iterator().next();
					BigDecimal novaBase = itemVO.asBigDecimal("BASEICMS");
					if ("SOMAR".equals(roteiroVO.asString("PEDAGIOBASEICMS"))) {
						Collection<DynamicVO> itensPedagioFrete = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemNota",
								"this.NUNOTA = ? AND this.CODPROD = ?",
								new Object[] { nuNota, configTmsVO.asBigDecimalOrZero("CODPRODSERVPEDAGIO") }));
						if (itensPedagioFrete.size() == 0) {
							novaBase = novaBase.add(vlrPedagio);
						}
					} else {
						novaBase = novaBase.subtract(vlrPedagio);
					}
					if (novaBase.doubleValue() < 0.0) {
						novaBase = BigDecimal.ZERO;
					}
					if (novaBase.doubleValue() != itemVO.asBigDecimal("BASEICMS").doubleValue()) {
						itemVO.setProperty("BASEICMS", novaBase);
						CentralItemNota centralItemNota = new CentralItemNota();
						centralItemNota.recalcularValores("BASEICMS", "0", itemVO, nuNota);
						itensToUpdate.add(itemVO);
					}
				}
			}
			// ISS não incluso: destaca o imposto em um item de serviço próprio
			if (!"S".equals(roteiroVO.asString("ISSINCLUSO"))) {
				itensElem = new Element("itens");
				itensElem.setAttribute("ATUALIZACAO_ONLINE", "false");
				DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
				// The ISS rate is taken from the first line with a positive ALIQISS. With no such
				// line the rate stays 0 and nothing is added.
				Collection<DynamicVO> itensCte = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemNota",
						"this.NUNOTA = ? AND nullValue(this.ALIQISS, 0) > 0", new Object[] { nuNota }));
				BigDecimal aliquota = BigDecimal.ZERO;
				if (itensCte.size() > 0) {
					DynamicVO itemVO = (DynamicVO) itensCte.iterator().next();
					aliquota = itemVO.asBigDecimalOrZero("ALIQISS");
				}
				// The current ISS is added back before grossing up. For example, a 1000.00 base at
				// 5% gives 1000 / 0.95 = 1052.63, and × 0.05 gives 52.63.
				BigDecimal vlrNota = cabVO.asBigDecimalOrZero("VLRNOTA").add(cabVO.asBigDecimalOrZero("VLRISS"));
				BigDecimal vlrTotal = vlrNota.divide(BigDecimalUtil.CEM_VALUE.subtract(aliquota)
						.divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX), BigDecimalUtil.MATH_CTX);
				if (aliquota.doubleValue() > 0.0 && vlrTotal.doubleValue() > 0.0) {
					BigDecimal codServISS = configTmsVO.asBigDecimal("CODPRODSERVISS");
					if (codServISS == null) {
						throw new Exception("N\u00e3o ser\u00e1 poss\u00edvel gerar o CT-e. \u00c9 necess\u00e1rio configurar o 'Servi\u00e7o Destacar ISS' na tela 'Configura\u00e7\u00e3o' do TMS.");
					}
					vlrTotal = BigDecimalUtil.getRounded(vlrTotal.multiply(aliquota.divide(BigDecimalUtil.CEM_VALUE,
							BigDecimalUtil.MATH_CTX)), 2);
					DynamicVO prodIssVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Servico",
							new Object[] { codServISS });
					Element itemElem = new Element("item");
					XMLUtils.addContentElement(itemElem, "NUNOTA", nuNota);
					XMLUtils.addContentElement(itemElem, "SEQUENCIA", "");
					XMLUtils.addContentElement(itemElem, "CODPROD", codServISS);
					XMLUtils.addContentElement(itemElem, "CODVOL", prodIssVO.asString("CODVOL"));
					XMLUtils.addContentElement(itemElem, "QTDNEG", BigDecimal.ONE);
					XMLUtils.addContentElement(itemElem, "PERCDESC", BigDecimal.ZERO);
					XMLUtils.addContentElement(itemElem, "VLRDESC", BigDecimal.ZERO);
					XMLUtils.addContentElement(itemElem, "VLRUNIT",
							BigDecimalUtil.getRounded(vlrTotal, prodIssVO.asInt("DECVLR")));
					XMLUtils.addContentElement(itemElem, "VLRTOT",
							BigDecimalUtil.getRounded(vlrTotal, prodIssVO.asInt("DECVLR")));
					XMLUtils.addContentElement(itemElem, "VLRICMS",
							BigDecimalUtil.getRounded(vlrTotal, prodIssVO.asInt("DECVLR")));
					itensElem.addContent(itemElem);
					dadosBarramento = cacHelper.incluirAlterarItem(nuNota, ServiceContext.getCurrent(), itensElem,
							false);
					erros = dadosBarramento.getErros();
					if (erros.size() > 0) {
						throw (Exception) erros.iterator().next();
					}
					liberacoes = dadosBarramento.getLiberacoesSolicitadas();
					if (liberacoes.size() > 0) {
						throw new Exception("N\u00e3o foi poss\u00edvel gerar o CT-e. Solicita\u00e7\u00e3o de libera\u00e7\u00e3o gerada: "
								+ ((LiberacaoSolicitada) liberacoes.iterator().next()).getDescricao());
					}
					clientEvents = dadosBarramento.getClientEvents();
					if (clientEvents.size() > 0) {
						throw new Exception("N\u00e3o foi poss\u00edvel gerar o CT-e. Evento solicitado: "
								+ ((ClientEvent) clientEvents.iterator().next()).getEventID());
					}
				}
			}
			// Base changes are saved only after the ICMS and ISS lines, in one update call.
			if (!itensToUpdate.isEmpty()) {
				dadosBarramento = cacHelper.incluirAlterarItem(nuNota, ServiceContext.getCurrent(), null, false,
						itensToUpdate);
				erros = dadosBarramento.getErros();
				if (erros.size() > 0) {
					throw new Exception("N\u00e3o foi poss\u00edvel gerar o CT-e. Erro solicitado: "
							+ erros.iterator().next());
				}
			}
			// Removes the freight price written to the price table at the start, so it does not
			// stay as a lasting price.
			if (nuTab != null) {
				dwfEntityFacade.removeByCriteria(new FinderWrapper("Excecao", "this.NUTAB = ? AND this.CODPROD = ?",
						new Object[] { nuTab, codServFrete }));
			}
			return nuNota;
		} finally {
			// Closes the JDBC session on both the success and the failure path.
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Retorna o código do parceiro pagador do frete.
	 */
	private BigDecimal getPagador(DynamicVO ordemCargaVO,DynamicVO roteiroVO,Collection<DynamicVO> notas) throws Exception {
		BigDecimal codParc = null;
		codParc = ordemCargaVO.asBigDecimal("CODPARCCLI");
		// Even when the load order has its own client, the route flag makes the notes override it.
		if("S".equals(roteiroVO.asString("USAPAGADORNOTAS"))) {
			codParc = null;
			for (DynamicVO notaVO : notas) {
				BigDecimal codParcPagador = null;
				if("R".equals(notaVO.asString("PAGADORFRETE"))) {
					codParcPagador = notaVO.asBigDecimal("CODPARCREM");
				} else if("D".equals(notaVO.asString("PAGADORFRETE"))) {
					codParcPagador = notaVO.asBigDecimal("CODPARCDEST");
				} else if("C".equals(notaVO.asString("PAGADORFRETE"))) {
					codParcPagador = notaVO.asBigDecimal("CODPARCCONSIG");
				}
				// The first note fixes the payer, and every later note is checked against it. A
				// null from the first note lets the next note set the payer instead.
				if(codParc == null) {
					codParc = codParcPagador;
				} else if(!codParc.equals(codParcPagador)){
					// All notes must resolve to one payer; a note with no recognised PAGADORFRETE
					// yields null, and a null after a non-null payer also counts as a conflict
					// here.
					throw new Exception("Não será possível gerar o CT-e/NFs-e, pois localizamos mais de um pagador de frete para as notas.");
				}
			}
			// If no note names a payer, fall back to the load order's client and then the route's
			// client, in that order.
			if(codParc == null) {
				codParc = ordemCargaVO.asBigDecimal("CODPARCCLI");
			}
			if(codParc == null) {
				codParc = roteiroVO.asBigDecimal("CODPARCCLI");
			}
		} else if(codParc == null) {
			codParc = roteiroVO.asBigDecimal("CODPARCCLI");
			if(codParc == null) {
				for (DynamicVO notaVO : notas) {
					BigDecimal codParcPagador = null;
					if("R".equals(notaVO.asString("PAGADORFRETE"))) {
						codParcPagador = notaVO.asBigDecimal("CODPARCREM");
					} else if("D".equals(notaVO.asString("PAGADORFRETE"))) {
						codParcPagador = notaVO.asBigDecimal("CODPARCDEST");
					} else if("C".equals(notaVO.asString("PAGADORFRETE"))) {
						codParcPagador = notaVO.asBigDecimal("CODPARCCONSIG");
					}
					if(codParc == null) {
						codParc = codParcPagador;
					} else if(!codParc.equals(codParcPagador)){
						throw new Exception("Não será possível gerar o CT-e/NFs-e, pois localizamos mais de um pagador de frete para as notas.");
					}
				}
			}
		} 
		return codParc;
	}

	/**
	 * Valida o XML da Caramuru
	 */
	private void validarXMLCaramuru(EntityFacade dwfEntityFacade,DynamicVO ordemCargaVO,DynamicVO roteiroVO) throws Exception {
		// The check runs only when the client partner has the validation flag set to "S".
		// Otherwise the method returns without doing anything.
		if(ordemCargaVO.asBigDecimal("CODPARCCLI") != null) {
			DynamicVO parceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro",ordemCargaVO.asBigDecimal("CODPARCCLI"));
			if(parceiroVO.containsProperty("AD_VALXMLCARAMURU") && "S".equals(parceiroVO.asString("AD_VALXMLCARAMURU"))) {
				String controle = ordemCargaVO.asString("AD_IDCONTROLE");
				String strArquivo = null;
				// With no control id yet, the file is found through the NF-e keys of the load
				// order's notes. With an existing id, it is looked up directly by that id.
				if(StringUtils.isEmpty(controle)) {
					Collection<DynamicVO> notas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsNotas","this.CODEMP = ? AND this.ORDEMCARGA = ?",new Object []{ordemCargaVO.asBigDecimal("CODEMP"),ordemCargaVO.asBigDecimal("ORDEMCARGA")}));
					// A load order with no notes cannot be checked, so it is rejected outright.
					if(notas.size() == 0) {
						throw new Exception("Não será possível gerar o CT-e. Não foi localizado nenhuma nota para esta viagem.");
					} else { 
						// Every note must have a downloaded file, or the whole check fails. The
						// control id and the file kept are those of the last note, because each
						// pass overwrites them.
						for (DynamicVO notaVO : notas) {
							String strWhere = "this.AD_CHAVESNFE LIKE ?";
							FinderWrapper finder = new FinderWrapper("TimpArquivosEmail",strWhere,new Object []{"%"+notaVO.asString("CHAVENFE")+"%"});
							// Newest download first, so only the most recent file matching the key
							// is used.
							finder.setOrderBy("this.DTDOWNLOAD DESC");
							Collection<DynamicVO> arquivos = dwfEntityFacade.findByDynamicFinderAsVO(finder);
							if(arquivos.size() > 0) {
								DynamicVO arquivoVO = arquivos.iterator().next();
								ordemCargaVO.setProperty("AD_IDCONTROLE",arquivoVO.asString("AD_IDCONTROLE"));
								// The control id is written both to the in-memory record and to
								// the persisted entity. Later reads of ordemCargaVO rely on the
								// in-memory copy.
								PersistentLocalEntity persistentOrdemCarga = dwfEntityFacade.findEntityByPrimaryKey("OrdemCarga",new Object[]{ordemCargaVO.asBigDecimal("CODEMP"),ordemCargaVO.asBigDecimal("ORDEMCARGA")});
								DynamicVO updOrdemCargaVO = (DynamicVO) persistentOrdemCarga.getValueObject();
								updOrdemCargaVO.setProperty("AD_IDCONTROLE",arquivoVO.asString("AD_IDCONTROLE"));
								persistentOrdemCarga.setValueObject((EntityVO) updOrdemCargaVO);
								strArquivo = new String(arquivoVO.asClob("ARQUIVO"));
							} else {
								throw new Exception(String.format("Não foi localizado arquivo de XML da Caramuru com a chave de NF-e '%s'.",notaVO.asString("CHAVENFE")));
							}
						}
					}
				} else {
					FinderWrapper finder = new FinderWrapper("TimpArquivosEmail","this.AD_IDCONTROLE = ?",new Object []{controle});
					finder.setOrderBy("this.DTDOWNLOAD DESC");
					Collection<DynamicVO> arquivos = dwfEntityFacade.findByDynamicFinderAsVO(finder);
					if(arquivos.size() > 0) {
						DynamicVO arquivoVO = arquivos.iterator().next();
						strArquivo = new String(arquivoVO.asClob("ARQUIVO"));
					} else {
						throw new Exception(String.format("Não foi localizado arquivo de XML da Caramuru com o Controle '%s'.",controle));
					}
				}
				Document response = XMLUtils.buildDocumentFromString(strArquivo);
				Element rootResponse = response.getRootElement();
				StringBuffer mensagem = new StringBuffer();
				// A control id starting with "AUT" is checked only on freight value. Any other id
				// is checked on gross weight and toll instead.
				if(ordemCargaVO.asString("AD_IDCONTROLE").startsWith("AUT")) {
					BigDecimal vlrFrete = BigDecimal.ZERO;
					// A missing or unparsable value in the file is treated as zero, so it reports
					// a difference rather than failing.
					try {
						String strVlrFrete = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//CONTROLE//VALORFRETE");
						vlrFrete = new BigDecimal(strVlrFrete);
					} catch (Exception e) {
					}
					// Both values are rounded to 2 decimals before comparing. For example,
					// 1500.004 and 1500.00 count as equal.
					if(BigDecimalUtil.getRounded(vlrFrete, 2).doubleValue() != BigDecimalUtil.getRounded(ordemCargaVO.asBigDecimal("VLRFRETEEMPRESA"), 2).doubleValue()) {
						mensagem.append("\nValor do Frete no XML(").append(BigDecimalUtil.toCurrency(vlrFrete)).append(") diferente do valor do CT-e(").append(BigDecimalUtil.toCurrency(ordemCargaVO.asBigDecimalOrZero("VLRFRETE"))).append(")");
					}
				} else {
					String strPesoTotal = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//CONTROLE//PESOBRUTOTOTAL");
					// Weight is compared only when the file has the node. Toll is always compared,
					// with zero when absent.
					if(strPesoTotal != null) {
						BigDecimal vlrPesoTotal = BigDecimal.ZERO;
						try {
							vlrPesoTotal = new BigDecimal(strPesoTotal);
						} catch (Exception e) {
						}
						
						// Exact double comparison with no rounding. For example, 1000.5 against
						// 1000.50 is equal, but 1000.501 is not.
						if(vlrPesoTotal.doubleValue() != ordemCargaVO.asDouble("PESOTOTAL")) {
							mensagem.append("\nPeso bruto total no XML(").append(vlrPesoTotal).append(") diferente do peso do CT-e(").append(ordemCargaVO.asBigDecimalOrZero("PESOTOTAL")).append(")");
						}
					}
					BigDecimal vlrPedagio = BigDecimal.ZERO;
					try {
						String strVlrPedagio = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//CONTROLE//VALORPEDAGIO");
						vlrPedagio = new BigDecimal(strVlrPedagio);
					} catch (Exception e) {
					}
					if(vlrPedagio.doubleValue() != ordemCargaVO.asDouble("VLRPEDAGIOTOT")) {
						mensagem.append("\nValor do Pedágio no XML(").append(BigDecimalUtil.toCurrency(vlrPedagio)).append(") diferente do valor do CT-e(").append(BigDecimalUtil.toCurrency(ordemCargaVO.asBigDecimalOrZero("VLRPEDAGIOTOT"))).append(")");
					}
				} 
				// The CNPJ is tried first, then the CPF when the CNPJ is empty.
				String cnpjTransportador = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//TRANSPORTADOR//CGC");
				if(StringUtils.isEmpty(cnpjTransportador)) {
					cnpjTransportador = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//TRANSPORTADOR//CPF");
				}
				DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa",new Object []{ordemCargaVO.asBigDecimal("CODEMP")});
				if(!empresaVO.asString("CGC").equals(cnpjTransportador)) {
					mensagem.append("\nCNPJ do Transportador no XML(").append(cnpjTransportador).append(") diferente do CNPJ do CT-e(").append(empresaVO.asString("CGC")).append(")");
				}
				// Each party's document from the file is normalised to "" so it can be compared
				// with "" when the load order has no partner in that role.
				String cnpjRemetente = StringUtils.getNullAsEmpty(XMLUtils.SimpleXPath.getNodeText(rootResponse, "//REMETENTE//CGC"));
				String cnpjRemetenteCTe = "";
				if(StringUtils.isEmpty(cnpjRemetente)) {
					cnpjRemetente = StringUtils.getNullAsEmpty(XMLUtils.SimpleXPath.getNodeText(rootResponse, "//REMETENTE//CPF"));
				}
				// With no partner code, the expected value stays "". A file that does name this
				// party then shows up as a difference.
				if(ordemCargaVO.asBigDecimal("CODPARCREM") != null) {
					DynamicVO remetenteVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro",new Object[] {ordemCargaVO.asBigDecimal("CODPARCREM")});
					cnpjRemetenteCTe = remetenteVO.asString("CGC_CPF");
				}
				if(!cnpjRemetenteCTe.equals(cnpjRemetente)) {
					mensagem.append("\nCNPJ do Remetente no XML(").append(cnpjRemetente).append(") diferente do CNPJ do CT-e(").append(cnpjRemetenteCTe).append(")");
				}
				String cnpjDestinatario = StringUtils.getNullAsEmpty(XMLUtils.SimpleXPath.getNodeText(rootResponse, "//DESTINATARIO//CGC"));
				String cnpjDestinatarioCTe = "";
				if(StringUtils.isEmpty(cnpjDestinatario)) {					
					cnpjDestinatario = StringUtils.getNullAsEmpty(XMLUtils.SimpleXPath.getNodeText(rootResponse, "//DESTINATARIO//CPF"));
				}
				if(ordemCargaVO.asBigDecimal("CODPARCDEST") != null) {
					DynamicVO destinatarioVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro",new Object[] {ordemCargaVO.asBigDecimal("CODPARCDEST")});
					cnpjDestinatarioCTe = destinatarioVO.asString("CGC_CPF");
				}
				if(!cnpjDestinatarioCTe.equals(cnpjDestinatario)) {
					mensagem.append("\nCNPJ do Destinatário no XML(").append(cnpjDestinatario).append(") diferente do CNPJ do CT-e(").append(cnpjDestinatarioCTe).append(")");
				}
				String cnpjExpedidor = StringUtils.getNullAsEmpty(XMLUtils.SimpleXPath.getNodeText(rootResponse, "//EXPEDIDOR//CGC"));
				String cnpjExpedidorCTe = "";
				if(StringUtils.isEmpty(cnpjExpedidor)) {
					cnpjExpedidor = StringUtils.getNullAsEmpty(XMLUtils.SimpleXPath.getNodeText(rootResponse, "//EXPEDIDOR//CPF"));
				}
				if(ordemCargaVO.asBigDecimal("CODPARCCOL") != null) {
					DynamicVO expedidorVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro",new Object[] {ordemCargaVO.asBigDecimal("CODPARCCOL")});
					cnpjExpedidorCTe = expedidorVO.asString("CGC_CPF");
				}
				if(!cnpjExpedidorCTe.equals(cnpjExpedidor)) {
					mensagem.append("\nCNPJ do Expedidor no XML(").append(cnpjExpedidor).append(") diferente do CNPJ do CT-e(").append(cnpjExpedidorCTe).append(")");
				}
				String cnpjRecebedor = StringUtils.getNullAsEmpty(XMLUtils.SimpleXPath.getNodeText(rootResponse, "//RECEBEDOR//CGC"));
				String cnpjRecebedorCTe = "";
				if(StringUtils.isEmpty(cnpjRecebedor)) {
					cnpjRecebedor = StringUtils.getNullAsEmpty(XMLUtils.SimpleXPath.getNodeText(rootResponse, "//RECEBEDOR//CPF"));
				}
				if(ordemCargaVO.asBigDecimal("CODPARCENT") != null) {
					DynamicVO recebedorVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro",new Object[] {ordemCargaVO.asBigDecimal("CODPARCENT")});
					cnpjRecebedorCTe = recebedorVO.asString("CGC_CPF");
				}
				if(!cnpjRecebedorCTe.equals(cnpjRecebedor)) {
					mensagem.append("\nCNPJ do Recebedor no XML(").append(cnpjRecebedor).append(") diferente do CNPJ do CT-e(").append(cnpjRecebedorCTe).append(")");
				}
				// Plates are compared only when the file gives one. The vehicle plate is formatted
				// first so both sides use the same layout.
				String placa1 = StringUtils.getNullAsEmpty(XMLUtils.SimpleXPath.getNodeText(rootResponse, "//CONTROLE//PLACA1"));
				if(StringUtils.isNotEmpty(placa1)) {
					String placa = "";
					if(ordemCargaVO.asBigDecimal("CODVEICULO") != null) {
						DynamicVO veiculoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo",new Object[] {ordemCargaVO.asBigDecimal("CODVEICULO")});
						placa = StringUtils.formataPlaca(veiculoVO.asString("PLACA"));
					}
					if(!placa1.equals(placa)) {
						mensagem.append("\nPlaca do veículo 1 no XML(").append(placa1).append(") diferente da placa do CT-e(").append(placa).append(")");
					}
				}
				String placa2 = StringUtils.getNullAsEmpty(XMLUtils.SimpleXPath.getNodeText(rootResponse, "//CONTROLE//PLACA2"));
				if(StringUtils.isNotEmpty(placa2)) {
					String placa = "";
					// Plate 2 maps to CODVEI1 and plate 3 to CODVEI2, one slot behind the plate
					// number.
					if(ordemCargaVO.asBigDecimal("CODVEI1") != null) {
						DynamicVO veiculoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo",new Object[] {ordemCargaVO.asBigDecimal("CODVEI1")});
						placa = StringUtils.formataPlaca(veiculoVO.asString("PLACA"));
					}
					if(!placa2.equals(placa)) {
						mensagem.append("\nPlaca do veículo 2 no XML(").append(placa2).append(") diferente da placa do CT-e(").append(placa).append(")");
					}
				}
				String placa3 = StringUtils.getNullAsEmpty(XMLUtils.SimpleXPath.getNodeText(rootResponse, "//CONTROLE//PLACA3"));
				if(StringUtils.isNotEmpty(placa3)) {
					String placa = "";
					if(ordemCargaVO.asBigDecimal("CODVEI2") != null) {
						DynamicVO veiculoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo",new Object[] {ordemCargaVO.asBigDecimal("CODVEI2")});
						placa = StringUtils.formataPlaca(veiculoVO.asString("PLACA"));
					}
					if(!placa3.equals(placa)) {
						mensagem.append("\nPlaca do veículo 3 no XML(").append(placa3).append(") diferente da placa do CT-e(").append(placa).append(")");
					}
				}
				// Each NF-e key listed in the file must exist among this load order's notes. Notes
				// in the order but absent from the file are not reported.
				Collection<Element> itens = XMLUtils.SimpleXPath.selectNodes(rootResponse, "//NOTAFISCAL//item");
				for (Element item : itens) {
					String chaveNFe = XMLUtils.SimpleXPath.getNodeText(item, ".//CHAVENF");
					Collection<DynamicVO> notas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsNotas", "this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.CHAVENFE = ?",new Object[] {ordemCargaVO.asBigDecimal("CODEMP"),ordemCargaVO.asBigDecimal("ORDEMCARGA"),chaveNFe}));
					if(notas.size() == 0) {
						mensagem.append("\nNo XML foi informado a chave NF-e '").append(chaveNFe).append("', porém não foi localizada no CT-e");
					}
				}
				// All differences are gathered first and raised together in one exception, so the
				// user sees every mismatch at once.
				if(mensagem.length() > 0) {
					mensagem.insert(0, "Foram encontradas diferenças entre o XML da CARAMURU e o CT-e:\n");
					throw new Exception(mensagem.toString());
				}
			}
		}
	}

	public void calculaValoresFrete() throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			ServiceContext ctx = ServiceContext.getCurrent();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			
			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nuPedido = XMLUtils.getAttributeAsBigDecimal(paramsElem, "nuPedido");
			BigDecimal sequencia = XMLUtils.getAttributeAsBigDecimal(paramsElem, "sequencia");
			BigDecimal codVeiculo = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codVeiculo");
			BigDecimal pesoTotal = XMLUtils.getAttributeAsBigDecimal(paramsElem, "pesoTotal");
			BigDecimal vlrFreteEmpresa = XMLUtils.getAttributeAsBigDecimal(paramsElem, "vlrFreteEmpresa");
			BigDecimal vlrMercadoria = XMLUtils.getAttributeAsBigDecimal(paramsElem, "vlrMercadoria");
			BigDecimal qtdM3 = XMLUtils.getAttributeAsBigDecimal(paramsElem, "qtdM3");
			BigDecimal qtdVolumes = XMLUtils.getAttributeAsBigDecimal(paramsElem, "qtdVolumes");
			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
			BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");
			BigDecimal distancia = XMLUtils.getAttributeAsBigDecimal(paramsElem, "distancia");
			BigDecimal codTipVei = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codTipVei");
			BigDecimal codRota = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codRota");
			BigDecimal vlrSeguro = BigDecimal.ZERO;
			BigDecimal codParcRem = null;
			BigDecimal vlrFreteMotorista = BigDecimal.ZERO;
			Collection<DynamicVO> notasViagem = new ArrayList<>();
			DynamicVO roteiroVO  = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsRoteiro", new Object[]{nuPedido, sequencia});
			DynamicVO ordemCargaVO = null;
			// The load order, its insurance, driver freight and notes are only read when both keys
			// are present. Otherwise insurance and driver freight stay zero, the note list stays
			// empty and ordemCargaVO is passed on as null.
			if (codEmp != null && ordemCarga != null) {
				ordemCargaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemCarga", new Object[]{codEmp, ordemCarga});
				vlrSeguro = ordemCargaVO.asBigDecimalOrZero("VLRSEGURO");
				codParcRem =  ordemCargaVO.asBigDecimal("CODPARCREM");
				// The driver freight comes from the linked loading order only when one is
				// referenced; otherwise it stays zero.
				if (ordemCargaVO.asBigDecimal("NUORDEM") != null) {
					DynamicVO ordemCarregamentoVO  = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsOrdemCarregamento", new Object[]{ordemCargaVO.asBigDecimal("NUORDEM")});
					vlrFreteMotorista = ordemCarregamentoVO.asBigDecimalOrZero("VLRFRETE");
				}
				
				notasViagem = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsNotas", "this.CODEMP = ? AND this.ORDEMCARGA = ?", new Object[]{codEmp, ordemCarga}));
			}
			
			Map<String, String> entregas = new HashMap<>();
			for (DynamicVO notaVO : notasViagem) {
				// Deliveries are counted as distinct sender-recipient pairs, so several notes
				// between the same two parties count once. A null code still forms a key, as the
				// text "null".
				String chave = notaVO.asBigDecimal("CODPARCREM") + "-" + notaVO.asBigDecimal("CODPARCDEST");
				entregas.put(chave, "");
			}

			Element valores = new Element("valores");
			XMLUtils.setAttibuteValue(valores, "VLRFRETE", OrdemCargaTMSHelper.getVlrFrete(dwfEntityFacade, roteiroVO, pesoTotal, null,
					vlrFreteEmpresa, vlrMercadoria, vlrFreteMotorista, qtdM3, vlrSeguro, codParcRem, qtdVolumes, distancia, null, codTipVei, notasViagem, entregas.size(), ordemCargaVO));
			XMLUtils.setAttibuteValue(valores, "VLRPEDAGIOTOT", getVlrPedagio(roteiroVO, codVeiculo, pesoTotal, null, null, null, null, null, codRota));
			XMLUtils.setAttibuteValue(valores, "VLRPEDAGIOTOTMOT", getVlrPedagioMotorista(roteiroVO, codVeiculo, pesoTotal, null, null, null, null, null, codRota));
			
			ctx.getBodyElement().addContent(valores);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	public void calcularValorFreteMotorista() throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			ServiceContext ctx = ServiceContext.getCurrent();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			
			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nuPedido = XMLUtils.getAttributeAsBigDecimal(paramsElem, "nuPedido");
			BigDecimal sequencia = XMLUtils.getAttributeAsBigDecimal(paramsElem, "sequencia");
			BigDecimal codVeiculo = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codVeiculo");
			BigDecimal pesoTotal = XMLUtils.getAttributeAsBigDecimal(paramsElem, "pesoTotal");
			BigDecimal distancia = XMLUtils.getAttributeAsBigDecimal(paramsElem, "distancia");
			BigDecimal codTipVei = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codTipVei");
			BigDecimal nuOrdem = XMLUtils.getAttributeAsBigDecimal(paramsElem, "nuOrdem");
			DynamicVO roteiroVO  = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsRoteiro", new Object[]{nuPedido, sequencia});
			Collection<DynamicVO> notas = new ArrayList<>();
			// Without nuOrdem the helper receives an empty collection. With one, the loading order
			// record itself is passed as the only element.
			if (nuOrdem != null) {
				DynamicVO ordemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsOrdemCarregamento", new Object[]{nuOrdem});
				notas.add(ordemVO);
			}
			
			Element valores = new Element("valores");
			XMLUtils.setAttibuteValue(valores, "VLRFRETE", OrdemCargaTMSHelper.getVlrFreteMotorista(dwfEntityFacade, roteiroVO, pesoTotal, distancia, codVeiculo, codTipVei, notas));
			
			ctx.getBodyElement().addContent(valores);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	public void getValorFreteMotoristaAfretamento() throws Exception {
		ServiceContext ctx = ServiceContext.getCurrent();
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
			BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");
			BigDecimal vlrFreteMotorista = XMLUtils.getAttributeAsBigDecimal(paramsElem, "vlrFreteMotorista");
			
			DynamicVO ordemCargaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemCarga", new Object[]{codEmp, ordemCarga});
			// The roteiro is reached through the load order's NUPED and SEQROTEIRO, so the load
			// order must exist and point to a roteiro.
			DynamicVO roteiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsRoteiro", new Object[]{ordemCargaVO.asBigDecimal("NUPED"), ordemCargaVO.asBigDecimal("SEQROTEIRO")});
			BigDecimal pesoTotal = ordemCargaVO.asBigDecimalOrZero("PESOTOTAL");
			// The driver toll takes priority; the general toll total is the fallback when the
			// driver field is null, and zero when both are null.
			BigDecimal vlrPedagio = ordemCargaVO.asBigDecimal("VLRPEDAGIOTOTMOT");
			if (vlrPedagio == null) {
				vlrPedagio = ordemCargaVO.asBigDecimalOrZero("VLRPEDAGIOTOT");
			}
			
			if ("TN".equals(roteiroVO.asString("CALCULARFRETEMOTPOR"))) {
				// TN treats vlrFreteMotorista as a rate per 1000 units of weight, rounded to 2
				// places: 50 with PESOTOTAL 2500 gives 50 * 2.5 = 125.00. The TN path has no null
				// guard on vlrFreteMotorista, so a request without that attribute fails here.
				vlrFreteMotorista = BigDecimalUtil.getRounded(vlrFreteMotorista.multiply(pesoTotal.divide(BigDecimal.valueOf(1000), BigDecimalUtil.MATH_CTX)), 2);
			} else if ("TF".equals(roteiroVO.asString("CALCULARFRETEMOTPOR")) && (roteiroVO.asBigDecimal("CODTAB") != null)) {
				DynamicVO tabelaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsTabelaFrete", roteiroVO.asBigDecimal("CODTAB"));
				// With TF, the per-1000 scaling only applies when the roteiro's freight table is
				// itself of type TN. Any other table type returns the requested value unscaled.
				if ("TN".equals(tabelaVO.asString("TIPOVLRFRETE"))) {
					BigDecimal peso = BigDecimalUtil.getValueOrZero(pesoTotal).divide(BigDecimal.valueOf(1000), BigDecimalUtil.MATH_CTX);
					vlrFreteMotorista = BigDecimalUtil.getRounded(vlrFreteMotorista.multiply(BigDecimalUtil.getValueOrZero(peso), BigDecimalUtil.MATH_CTX), 2);				
				}
			}

			// The toll is taken out of the driver's freight when it is already included in it. The
			// subtraction uses VLRPEDAGIOTOT, not the driver toll returned as vlrPedagio, and the
			// result can go negative.
			if ("S".equals(roteiroVO.asString("PEDAGIOINCLUSOMOT"))) {
				vlrFreteMotorista = vlrFreteMotorista.subtract(ordemCargaVO.asBigDecimalOrZero("VLRPEDAGIOTOT"));
			}
			
			
			// The advance is a percentage of the freight after toll deduction, rounded to 2
			// places: 1000 with PERCADIANTAMENTO 30 gives 300.00. A missing percentage yields
			// zero.
			BigDecimal vlrAdiantamento = BigDecimalUtil.getRounded(vlrFreteMotorista.multiply(roteiroVO.asBigDecimalOrZero("PERCADIANTAMENTO").divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX)), 2);
			
			Element valores = new Element("valores");
			XMLUtils.setAttibuteValue(valores, "vlrFrete", vlrFreteMotorista);
			XMLUtils.setAttibuteValue(valores, "vlrPedagio", vlrPedagio);
			XMLUtils.setAttibuteValue(valores, "vlrAdiant", vlrAdiantamento);
			ctx.getBodyElement().addContent(valores);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Computes the company toll from CALCULOPEDAGIO unless vlrPedagioCalc is given, then
	 * optionally apportions it. An unknown or null mode yields zero.
	 */
	private BigDecimal getVlrPedagio(DynamicVO roteiroVO, BigDecimal codVeiculo, BigDecimal pesoTotal, BigDecimal pesoNotas, BigDecimal vlrMercadoria, BigDecimal vlrFrete, BigDecimal vlrPedagioCalc, BigDecimal indicePedagio, BigDecimal codRota) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		BigDecimal vlrPedagio = BigDecimal.ZERO;
		if (vlrPedagioCalc == null) {
			// EIXO: the per-axle value times the vehicle's axle count, so the vehicle must be
			// given and have axles configured. A route with a positive per-axle value overrides
			// the roteiro value.
			if ("EIXO".equals(roteiroVO.asString("CALCULOPEDAGIO"))) {
				if (codVeiculo == null) {
					throw new Exception("O veículo precisa ser informado para que o valor do pedágio possa ser calculado.");
				}
				DynamicVO veiculoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", new Object[]{codVeiculo});
				if (veiculoVO.asInt("NUMEIXOS") == 0) {
					throw new Exception(String.format("Veículo %s-%s sem Número de eixos configurado.", codVeiculo, veiculoVO.asString("MARCAPLACA")));
				}
				BigDecimal nroEixos = veiculoVO.asBigDecimalOrZero("NUMEIXOS");
				BigDecimal vlrPedagioEixo = roteiroVO.asBigDecimalOrZero("VALORPEDAGIO");
				if (codRota != null) {
					DynamicVO rotaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Rota", codRota);
					if (rotaVO.asDouble("VLRPEDAGIOEIXO") > 0) {
						vlrPedagioEixo = rotaVO.asBigDecimalOrZero("VLRPEDAGIOEIXO");
					}
				}
				vlrPedagio = vlrPedagioEixo.multiply(nroEixos, BigDecimalUtil.MATH_CTX);
			} else if ("FIXO".equals(roteiroVO.asString("CALCULOPEDAGIO"))) {
				vlrPedagio = roteiroVO.asBigDecimalOrZero("VALORPEDAGIO");
			} else if ("TN".equals(roteiroVO.asString("CALCULOPEDAGIO"))) {
				// TN: VALORPEDAGIO per 1000 units of weight, so 2500 gives VALORPEDAGIO * 2.5.
				// pesoTotal must not be null here.
				vlrPedagio = roteiroVO.asBigDecimalOrZero("VALORPEDAGIO").multiply((pesoTotal.divide(BigDecimal.valueOf(1000), BigDecimalUtil.MATH_CTX)));
			} else if ("FR100".equals(roteiroVO.asString("CALCULOPEDAGIO"))) {
				// FR100: the value per fraction of 100, with the fraction rounded to a whole
				// number: 250 gives 2.5, rounded to 2 or 3 depending on BigDecimalUtil.getRounded.
				BigDecimal fracao = BigDecimalUtil.getRounded(pesoTotal.divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX), 0);
				vlrPedagio = roteiroVO.asBigDecimalOrZero("VALORPEDAGIO").multiply(fracao);
			}
		} else {
			vlrPedagio = vlrPedagioCalc;
		}
		
		//Atribuir o ratéio do pedágio.
		if ((roteiroVO.asString("TIPRATPEDAG") != null) && (indicePedagio != null)) {
			if ("P".equals(roteiroVO.asString("TIPRATPEDAG"))) {
				vlrPedagio = pesoNotas.multiply(indicePedagio);
			} else if ("V".equals(roteiroVO.asString("TIPRATPEDAG"))) {
				vlrPedagio = vlrMercadoria.multiply(indicePedagio);
			} else if ("E".equals(roteiroVO.asString("TIPRATPEDAG"))) {
				vlrPedagio = vlrPedagio.multiply(indicePedagio);
			}
		}
		
		return vlrPedagio;
	}
	
	/**
	 * Same as getVlrPedagio but driven by the driver fields (CALCULOPEDAGIOMOT, VALORPEDAGIOMOT),
	 * with no apportioning step.
	 */
	private BigDecimal getVlrPedagioMotorista(DynamicVO roteiroVO, BigDecimal codVeiculo, BigDecimal pesoTotal, BigDecimal pesoNotas, BigDecimal vlrMercadoria, BigDecimal vlrFrete, BigDecimal vlrPedagioCalc, BigDecimal indicePedagio, BigDecimal codRota) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		BigDecimal vlrPedagio = BigDecimal.ZERO;
		if (vlrPedagioCalc == null) {
			if ("EIXO".equals(roteiroVO.asString("CALCULOPEDAGIOMOT"))) {
				if (codVeiculo == null) {
					throw new Exception("O veículo precisa ser informado para que o valor do pedágio possa ser calculado.");
				}
				DynamicVO veiculoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", new Object[]{codVeiculo});
				if (veiculoVO.asInt("NUMEIXOS") == 0) {
					throw new Exception(String.format("Veículo %s-%s sem Número de eixos configurado.", codVeiculo, veiculoVO.asString("MARCAPLACA")));
				}
				BigDecimal nroEixos = veiculoVO.asBigDecimalOrZero("NUMEIXOS");
				BigDecimal vlrPedagioEixo = roteiroVO.asBigDecimalOrZero("VALORPEDAGIOMOT");
				if (codRota != null) {
					DynamicVO rotaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Rota", codRota);
					if (rotaVO.asDouble("VLRPEDAGIOEIXO") > 0) {
						vlrPedagioEixo = rotaVO.asBigDecimalOrZero("VLRPEDAGIOEIXO");
					}
				}
				vlrPedagio = vlrPedagioEixo.multiply(nroEixos, BigDecimalUtil.MATH_CTX);
			} else if ("FIXO".equals(roteiroVO.asString("CALCULOPEDAGIOMOT"))) {
				vlrPedagio = roteiroVO.asBigDecimalOrZero("VALORPEDAGIOMOT");
			} else if ("TN".equals(roteiroVO.asString("CALCULOPEDAGIOMOT"))) {
				vlrPedagio = roteiroVO.asBigDecimalOrZero("VALORPEDAGIOMOT").multiply((pesoTotal.divide(BigDecimal.valueOf(1000), BigDecimalUtil.MATH_CTX)));
			} else if ("FR100".equals(roteiroVO.asString("CALCULOPEDAGIOMOT"))) {
				BigDecimal fracao = BigDecimalUtil.getRounded(pesoTotal.divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX), 0);
				vlrPedagio = roteiroVO.asBigDecimalOrZero("VALORPEDAGIOMOT").multiply(fracao);
			}
		} else {
			vlrPedagio = vlrPedagioCalc;
		}
		
		return vlrPedagio;
	}
	
	/**
	 * The per-delivery surcharge comes either from a tiered table, as a percentage of freight, or
	 * as a fixed value per delivery beyond a free count.
	 */
	private BigDecimal getVlrAdicionalEntrega(DynamicVO roteiroVO, int qtdEntregas, BigDecimal pesoTotal, BigDecimal vlrMercadoria, BigDecimal aliquota, BigDecimal vlrFrete) throws Exception {
		BigDecimal vlrAdicional = BigDecimal.ZERO;
		if ("S".equals(roteiroVO.asString("USATABADICENTREGA"))) {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			// The tier chosen is the one with the smallest limit that is still at least
			// qtdEntregas. If none is large enough, no row is returned and the surcharge stays
			// zero.
			Collection<DynamicVO> faixas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper(
					"TmsFaixasAdicionalEntrega", 
					"this.NUPED = ? AND this.SEQROTEIRO = ? AND this.LIMQTDENTREGAS = (SELECT MIN(P.LIMQTDENTREGAS) FROM TMSFAIXAADICENTREGA P WHERE this.NUPED = P.NUPED AND this.SEQROTEIRO = P.SEQROTEIRO AND P.LIMQTDENTREGAS >= ?)", 
					new Object[]{roteiroVO.asBigDecimal("NUPED"), roteiroVO.asBigDecimal("SEQUENCIA"), qtdEntregas}));
			if (faixas.size() > 0) {
				DynamicVO faixaVO = faixas.iterator().next();
				vlrAdicional = faixaVO.asBigDecimalOrZero("PERCVALOR").multiply(BigDecimalUtil.getValueOrZero(vlrFrete)).divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX);
			}
		} else {
			if ((roteiroVO.asDouble("VLRADICENT") > 0) && (roteiroVO.asDouble("ADICENTAPOSENTR") < qtdEntregas)) {
				// Only deliveries above ADICENTAPOSENTR are charged: 7 deliveries, 5 free and a
				// value of 10 give (7 - 5) * 10 = 20.
				vlrAdicional = BigDecimal.valueOf(qtdEntregas).subtract(roteiroVO.asBigDecimalOrZero("ADICENTAPOSENTR")).multiply(roteiroVO.asBigDecimalOrZero("VLRADICENT"));
			}
		}
		
		//Atribuir o ratéio do adicional de entrega.
		if ((roteiroVO.asString("TIPRATADICENT") != null) && (aliquota != null)) {
			if ("P".equals(roteiroVO.asString("TIPRATADICENT"))) {
				vlrAdicional = pesoTotal.multiply(aliquota);
			} else if ("V".equals(roteiroVO.asString("TIPRATADICENT"))) {
				vlrAdicional = vlrMercadoria.multiply(aliquota);
			}
		}
		
		return vlrAdicional;
	}
	
	/**
	 * A fixed insurance value takes precedence. Otherwise a percentage of the merchandise value is
	 * used, with a minimum floor: 10000 at rate 0.5 gives 50, raised to VLRMINSEGUROEMP if that is
	 * higher.
	 */
	private BigDecimal getVlrSeguro(DynamicVO roteiroVO, int qtdEntregas, BigDecimal pesoNotas, BigDecimal vlrMercadoria, BigDecimal aliquota, BigDecimal vlrFrete) {
		BigDecimal vlrSeguro = BigDecimal.ZERO;
		if (roteiroVO.asDouble("VLRSEGUROEMP") > 0) {
			vlrSeguro = roteiroVO.asBigDecimalOrZero("VLRSEGUROEMP");
		} else if (roteiroVO.asDouble("TAXASEGUROEMP") > 0) {
			BigDecimal vlrTaxaSeguro = vlrMercadoria.multiply(roteiroVO.asBigDecimal("TAXASEGUROEMP"), BigDecimalUtil.MATH_CTX).divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX);
			
			if (vlrTaxaSeguro.doubleValue() < roteiroVO.asDouble("VLRMINSEGUROEMP")) {
				vlrTaxaSeguro = roteiroVO.asBigDecimalOrZero("VLRMINSEGUROEMP");
			}
			vlrSeguro = vlrTaxaSeguro;
		}
		//Atribuir o ratéio do seguro da empresa.
		if ((roteiroVO.asString("TIPRATSEGUROEMP") != null) && (aliquota != null)) {
			if ("P".equals(roteiroVO.asString("TIPRATSEGUROEMP"))) {
				vlrSeguro = pesoNotas.multiply(aliquota);
			} else if ("V".equals(roteiroVO.asString("TIPRATSEGUROEMP"))) {
				vlrSeguro = vlrMercadoria.multiply(aliquota);
			} else if ("E".equals(roteiroVO.asString("TIPRATSEGUROEMP"))) {
				vlrSeguro = vlrSeguro.multiply(aliquota);
			}
		}
		
		return vlrSeguro;
	}

	/**
	 * Starts from the route's VLRCONSULTAEMP when it is positive, otherwise zero. With a rate type
	 * and a non-null aliquota: P multiplies note weight, V multiplies goods value, and E
	 * multiplies that starting value. Any other type keeps the starting value. vlrFrete and
	 * qtdEntregas do not affect the result.
	 */
	private BigDecimal getVlrConsulta(DynamicVO roteiroVO, int qtdEntregas, BigDecimal pesoNotas, BigDecimal vlrMercadoria, BigDecimal aliquota, BigDecimal vlrFrete) {
		BigDecimal vlrConsulta = BigDecimal.ZERO;
		
		if(roteiroVO.asDouble("VLRCONSULTAEMP") > 0) {
			vlrConsulta = roteiroVO.asBigDecimalOrZero("VLRCONSULTAEMP");
		}
		
		if(roteiroVO.asString("TIPRATCONSULTAEMP") != null && aliquota != null) {
			if("P".equals(roteiroVO.asString("TIPRATCONSULTAEMP"))) { 
				vlrConsulta = pesoNotas.multiply(aliquota);
			} else if ("V".equals(roteiroVO.asString("TIPRATCONSULTAEMP"))) {
				vlrConsulta = vlrMercadoria.multiply(aliquota);
			} else if ("E".equals(roteiroVO.asString("TIPRATCONSULTAEMP"))) {
				vlrConsulta = vlrConsulta.multiply(aliquota);
			}
		}
		
		return vlrConsulta;
	}
	
	public void marcarCartaFreteImpressa() throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			ServiceContext ctx = ServiceContext.getCurrent();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
			BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");
			BigDecimal codAft = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codAft");

			// The key order is company, load order, charter. A lookup that finds no row is not
			// checked before getValueObject is called.
			PersistentLocalEntity persistentAfretamento = dwfEntityFacade.findEntityByPrimaryKey("TmsAfretamento", new Object[] {codEmp, ordemCarga, codAft});
			DynamicVO afretamentoVO = (DynamicVO) persistentAfretamento.getValueObject();
			// Marks the charter payment status as CFE and writes it back through the entity,
			// inside the session that is closed in finally.
			afretamentoVO.setProperty("STATUSPGTO", "CFE");
			persistentAfretamento.setValueObject((EntityVO) afretamentoVO);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * For each load order note, this creates a CT-e note row, then links the source TmsNotas row
	 * back through NUNOTACTE. The cargo value is the sum of the re-read VLRNOTA values, with nulls
	 * counted as zero.
	 */
	private void inserirNotasSeguroCTe(EntityFacade dwfEntityFacade, DynamicVO ordemCargaVO, BigDecimal nuNota, Collection<DynamicVO> notas) throws Exception {
		BigDecimal vlrCarga = BigDecimal.ZERO;

		FieldMetadata fieldNumero = DataDictionaryUtils.getFieldMetadata("NotaConhecimentoTransporte", "NUMERO");
		for (DynamicVO notaOrdemCargaVO : notas) {
			DynamicVO notaCteVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("NotaConhecimentoTransporte");
			notaCteVO.setProperty("NUNOTA", nuNota);
			notaCteVO.setProperty("CHAVENFE", notaOrdemCargaVO.asString("CHAVENFE"));
			notaCteVO.setProperty("SERIE", notaOrdemCargaVO.asString("SERIE"));

			// When the dictionary types NUMERO as a string, the number is written as text and a
			// null NUMNOTA becomes "0". Otherwise the raw value is passed, and it may be null.
			if ("S".equals(fieldNumero.getUserType())) {
				notaCteVO.setProperty("NUMERO", BigDecimalUtil.getValueOrZero(notaOrdemCargaVO.asBigDecimal("NUMNOTA")).toString());
			} else {
				notaCteVO.setProperty("NUMERO", notaOrdemCargaVO.asBigDecimal("NUMNOTA"));
			}

			notaCteVO.setProperty("DTEMISSAO", notaOrdemCargaVO.asTimestamp("DHEMIS"));
			notaCteVO.setProperty("CFOP", notaOrdemCargaVO.asBigDecimal("CFOP"));
			notaCteVO.setProperty("CODMODDOC", notaOrdemCargaVO.asBigDecimal("CODMOD"));
			notaCteVO.setProperty("BASEICMS", notaOrdemCargaVO.asBigDecimal("BASEICMS"));
			notaCteVO.setProperty("BASEST", notaOrdemCargaVO.asBigDecimal("BASEST"));
			notaCteVO.setProperty("VLRICMS", notaOrdemCargaVO.asBigDecimal("VLRICMS"));
			notaCteVO.setProperty("VLRNOTA", notaOrdemCargaVO.asBigDecimal("VLRNOTA"));
			notaCteVO.setProperty("VLRST", notaOrdemCargaVO.asBigDecimal("VLRST"));
			notaCteVO.setProperty("VLRTOTPROD", notaOrdemCargaVO.asBigDecimal("VLRTOTPROD"));
			notaCteVO.setProperty("PESO", notaOrdemCargaVO.asBigDecimal("PESOTOT"));
			notaCteVO.setProperty("PESOLIQ", notaOrdemCargaVO.asBigDecimal("PESOLIQ"));
			notaCteVO.setProperty("QTDVOL", notaOrdemCargaVO.asBigDecimal("QTDVOL"));
			notaCteVO.setProperty("CODPARCREM", notaOrdemCargaVO.asBigDecimal("CODPARCREM"));
			notaCteVO.setProperty("CODPARCDEST", notaOrdemCargaVO.asBigDecimal("CODPARCDEST"));
			notaCteVO.setProperty("NROUNICO", notaOrdemCargaVO.asBigDecimal("NROUNICO"));

			dwfEntityFacade.createEntity("NotaConhecimentoTransporte", (EntityVO) notaCteVO);

			PersistentLocalEntity persistentNotaOC = dwfEntityFacade.findEntityByPrimaryKey("TmsNotas", new Object[] {notaOrdemCargaVO.asBigDecimal("NROUNICO")});
			notaOrdemCargaVO = (DynamicVO) persistentNotaOC.getValueObject();

			notaOrdemCargaVO.setProperty("NUNOTACTE", nuNota);
			persistentNotaOC.setValueObject((EntityVO) notaOrdemCargaVO);

			vlrCarga = vlrCarga.add(notaOrdemCargaVO.asBigDecimalOrZero("VLRNOTA"));
		}

		// The insurance row is created only when the load order names an insurer partner.
		if (ordemCargaVO.asBigDecimal("CODPARCSEG") != null) {
			DynamicVO seguroTranspVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("SeguroTransporte");
			seguroTranspVO.setProperty("NUNOTA", nuNota);
			seguroTranspVO.setProperty("RESPSEG", ordemCargaVO.asString("RESPONSAVELSEGURO"));
			seguroTranspVO.setProperty("CODPARCSEG", ordemCargaVO.asBigDecimal("CODPARCSEG"));
			seguroTranspVO.setProperty("NUMAPO", ordemCargaVO.asString("APOLICE"));
			seguroTranspVO.setProperty("NUMAVE", ordemCargaVO.asString("AVERBACAO"));

			DynamicVO seguradoraVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] {ordemCargaVO.asBigDecimal("CODPARCSEG")});
			seguroTranspVO.setProperty("NOMESEG", seguradoraVO.asString("NOMEPARC"));

			// A positive declared insured goods value overrides the summed note values.
			if(ordemCargaVO.asDouble("VLRMERCADABERBACAO") > 0) {
				seguroTranspVO.setProperty("VLRCARGA", ordemCargaVO.asBigDecimal("VLRMERCADABERBACAO"));
			} else {
				seguroTranspVO.setProperty("VLRCARGA", vlrCarga);
			}
			
			dwfEntityFacade.createEntity("SeguroTransporte", (EntityVO) seguroTranspVO);
		}
	}

	private void inserirDadosCTe(EntityFacade dwfEntityFacade, DynamicVO pedidoVO, DynamicVO ordemCargaVO, BigDecimal nuNota, Collection<DynamicVO> notas, BigDecimal pesoTotal, BigDecimal pesoNotas, BigDecimal qtdM3, DynamicVO configTmsVO, DynamicVO roteiroVO, BigDecimal codParc) throws Exception {
		// Notes and insurance are written first, so the measure rows that follow belong to the
		// same nuNota.
		inserirNotasSeguroCTe(dwfEntityFacade, ordemCargaVO, nuNota, notas);
		
		// Dados para o Peso bruto
		String unidadeMedidaPesoBruto = pedidoVO.asString("CODVOLQTD");
		String unidadeMedidaPesoLiq = pedidoVO.asString("CODVOLQTD");
		String nomeTipoMedidaPesoBruto = "PESO BRUTO";
		String nomeTipoMedidaPesoLiq = "PESO LIQUIDO";
		String nomeTipoMedidaPesoCubado = "PESO CUBADO";
		String unidadeVolume = "03";
		String nomeTipoVolume = null;

		if("S".equals(configTmsVO.asString("USACONFMEDIDAS"))) {
			final BigDecimal userID = ((AuthenticationInfo) ServiceContext.getCurrent().getAutentication()).getUserID();
			PersistentLocalEntity persistentConfig = ConfiguracaoRecursoHelper.getConfig("br.com.meldaria.mgecom.mov.selecaodedocumento.prefimportacaonfeparacte.config", userID);

			// A per-user preference is tried first, then the one stored under user zero. If
			// neither exists, the import stops with an error.
			if (persistentConfig == null) {
				persistentConfig = ConfiguracaoRecursoHelper.getConfig("br.com.meldaria.mgecom.mov.selecaodedocumento.prefimportacaonfeparacte.config", BigDecimal.ZERO);
			}

			if (persistentConfig == null) {
				throw new Exception("Não foi localizado a configuração das preferências para a importação das notas.");
			}

			DynamicVO confVO = (DynamicVO) persistentConfig.getValueObject();

			// CONFIG holds the preference XML as a char array. Its root element is detached and
			// read for the unit and measure names that replace the order-based defaults.
			Document doc = XMLUtils.buildDocumentFromString(new String((char[]) (char[]) confVO.getProperty("CONFIG")));

			Element preferencias = doc.detachRootElement();

			unidadeMedidaPesoBruto = XMLUtils.getContentAsString(preferencias.getChild("UNIDADEPESOBRUTO"));
			nomeTipoMedidaPesoBruto = XMLUtils.getContentAsString(preferencias.getChild("TIPOMEDIDAPESOBRUTO"));
			unidadeMedidaPesoLiq = XMLUtils.getContentAsString(preferencias.getChild("UNIDADEPESOLIQ"));
			nomeTipoMedidaPesoLiq = XMLUtils.getContentAsString(preferencias.getChild("TIPOMEDIDAPESOLIQ"));
			unidadeVolume = XMLUtils.getContentAsString(preferencias.getChild("UNIDADEVOL"));
			nomeTipoVolume = XMLUtils.getContentAsString(preferencias.getChild("TIPOMEDIDAVOL"));
			
			// Only the gross weight unit is required to be filled. The other preference values may
			// come back empty and are written as they are.
			if(StringUtils.isEmpty(unidadeMedidaPesoBruto)) {
				throw new Exception("É necessário preencher o campo 'Unidade' na opção 'Preferências para importação de NF-e p/ CT-e'.");
			}
		} else if(StringUtils.isEmpty(unidadeMedidaPesoBruto)) {
			throw new Exception("É necessário preencher o campo 'Unid. Medida' do pedido.");	
		}

		// The gross weight row is written only when the route weighs by total (empty or TOT) and
		// the CT-e unit type is empty, PB or PLB. An empty TIPOUNDCTE therefore allows gross, net
		// and volume rows together.
		if ((StringUtils.isEmpty(roteiroVO.asString("TIPOPESO")) || "TOT".equals(roteiroVO.asString("TIPOPESO"))) && (StringUtils.isEmpty(configTmsVO.asString("TIPOUNDCTE")) || "PB".equals(configTmsVO.asString("TIPOUNDCTE")) || "PLB".equals(configTmsVO.asString("TIPOUNDCTE")))) {
			DynamicVO unMedVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("UnidadeMedida");
			unMedVO.setProperty("NUNOTA", nuNota);
			unMedVO.setProperty("UNMED", unidadeMedidaPesoBruto);
			unMedVO.setProperty("TIPMED", nomeTipoMedidaPesoBruto);
			
			if("S".equals(roteiroVO.asString("USAPESONOTA")) && ordemCargaVO.asDouble("PESONOTAS") > 0) {
				// QTDMED here scales pesoTotal by pesoNotas/PESONOTAS, rounded to 2 places; e.g.
				// pesoTotal 1200, PESONOTAS 800, pesoNotas 400 gives 1200/800*400 = 600.00. The
				// PESONOTAS > 0 test on the line above keeps the divide from hitting zero.
				unMedVO.setProperty("QTDMED", BigDecimalUtil.getRounded(pesoTotal.divide(ordemCargaVO.asBigDecimalOrZero("PESONOTAS"), BigDecimalUtil.MATH_CTX).multiply(pesoNotas), 2));	
			} else {
				unMedVO.setProperty("QTDMED", pesoTotal);
			}
			dwfEntityFacade.createEntity("UnidadeMedida", (EntityVO) unMedVO);
		}
		
		// Note weight gets its own PESONF row, in the gross weight unit, whenever the route uses
		// note weight and the value is positive.
		if ("S".equals(roteiroVO.asString("USAPESONOTA")) && BigDecimalUtil.getValueOrZero(pesoNotas).doubleValue() > 0) {
			DynamicVO unMedPesoNFVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("UnidadeMedida");
			unMedPesoNFVO.setProperty("NUNOTA", nuNota);
			unMedPesoNFVO.setProperty("UNMED", unidadeMedidaPesoBruto);
			unMedPesoNFVO.setProperty("TIPMED", "PESONF");
			unMedPesoNFVO.setProperty("QTDMED", pesoNotas);
			dwfEntityFacade.createEntity("UnidadeMedida", (EntityVO) unMedPesoNFVO);
		}

		BigDecimal quantidadeVolumes = BigDecimal.ZERO;
		BigDecimal pesoLiquido = BigDecimal.ZERO;

		for (DynamicVO notaVO : notas) {
			boolean usarNota = true;
			// When the route does not count pallet notes by weight, a note flagged NOTAPALLET adds
			// only the fixed PESO_PALLET to the net weight and none of its volumes; e.g. two
			// pallet notes add 0.02 and nothing to quantidadeVolumes.
			if (!"S".equals(roteiroVO.asString("USAPESONOTAPALLET")) && "S".equals(notaVO.asString("NOTAPALLET"))) {
				usarNota = false;
				pesoLiquido = pesoLiquido.add(PESO_PALLET);
			}
			if (usarNota) {
				quantidadeVolumes = quantidadeVolumes.add(notaVO.asBigDecimalOrZero("QTDVOL"));
				pesoLiquido = pesoLiquido.add(notaVO.asBigDecimalOrZero("PESOLIQ"));
			}
		}

		// Net weight is written for TIPOUNDCTE empty, PL or PLB, and only when it is above zero.
		if ((StringUtils.isEmpty(configTmsVO.asString("TIPOUNDCTE")) || "PL".equals(configTmsVO.asString("TIPOUNDCTE")) || "PLB".equals(configTmsVO.asString("TIPOUNDCTE"))) && BigDecimalUtil.getValueOrZero(pesoLiquido).doubleValue() > 0) {
			DynamicVO unMedLiqVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("UnidadeMedida");
			unMedLiqVO.setProperty("NUNOTA", nuNota);
			unMedLiqVO.setProperty("UNMED", unidadeMedidaPesoLiq);
			unMedLiqVO.setProperty("TIPMED", nomeTipoMedidaPesoLiq);
			unMedLiqVO.setProperty("QTDMED", pesoLiquido);
			dwfEntityFacade.createEntity("UnidadeMedida", (EntityVO) unMedLiqVO);
		}

		// Volume count is written only for TIPOUNDCTE empty or QTD, with a positive count and a
		// goods volume code on the order.
		if ((StringUtils.isEmpty(configTmsVO.asString("TIPOUNDCTE")) || "QTD".equals(configTmsVO.asString("TIPOUNDCTE"))) && quantidadeVolumes.doubleValue() > 0 && pedidoVO.asString("CODVOLMERC") != null) {
			// A volume type name from the preferences takes priority. Only when none was read is
			// the description of the order's CODVOLMERC volume used.
			if (nomeTipoVolume == null) {
				DynamicVO unidadeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Volume", new Object[] {pedidoVO.asString("CODVOLMERC")});
				nomeTipoVolume = unidadeVO.asString("DESCRVOL");
			}

			DynamicVO unMedVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("UnidadeMedida");
			unMedVO.setProperty("NUNOTA", nuNota);
			unMedVO.setProperty("UNMED", unidadeVolume);
			unMedVO.setProperty("TIPMED", nomeTipoVolume);
			unMedVO.setProperty("QTDMED", quantidadeVolumes);
			dwfEntityFacade.createEntity("UnidadeMedida", (EntityVO) unMedVO);
		}

		if (codParc != null) {
			DynamicVO clienteVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", codParc);
			// Cubed weight is qtdM3 times the partner's FATORM3KG, rounded to 2 places; e.g. 2.5
			// m3 with factor 300 gives 750.00. It is recorded under the gross weight unit.
			if (clienteVO.asDouble("FATORM3KG") > 0 && BigDecimalUtil.getValueOrZero(qtdM3).doubleValue() > 0) {
				BigDecimal pesoConvertidoKg = qtdM3.multiply(clienteVO.asBigDecimalOrZero("FATORM3KG"));

				DynamicVO unMedVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("UnidadeMedida");
				unMedVO.setProperty("NUNOTA", nuNota);
				unMedVO.setProperty("UNMED", unidadeMedidaPesoBruto);
				unMedVO.setProperty("TIPMED", nomeTipoMedidaPesoCubado);
				unMedVO.setProperty("QTDMED", BigDecimalUtil.getRounded(pesoConvertidoKg, 2));
				dwfEntityFacade.createEntity("UnidadeMedida", (EntityVO) unMedVO);
			}
		}

		DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
		// A consignee or redispatch partner code of 0 counts as absent. Each code that is present
		// adds one collection (C) or delivery (E) row.
		if (cabVO.asInt("CODPARCCONSIGNATARIO") != 0) {
			DynamicVO coletaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ColetaEntregaPorNota");
			coletaVO.setProperty("NUNOTA", nuNota);
			coletaVO.setProperty("TIPO", "C");
			coletaVO.setProperty("TIPOTRANSP", BigDecimal.ZERO);
			coletaVO.setProperty("CODPARC", cabVO.asBigDecimal("CODPARCCONSIGNATARIO"));
			dwfEntityFacade.createEntity("ColetaEntregaPorNota", (EntityVO) coletaVO);
		}

		if (cabVO.asInt("CODPARCREDESPACHO") != 0) {
			DynamicVO entregaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ColetaEntregaPorNota");
			entregaVO.setProperty("NUNOTA", nuNota);
			entregaVO.setProperty("TIPO", "E");
			entregaVO.setProperty("TIPOTRANSP", BigDecimal.ZERO);
			entregaVO.setProperty("CODPARC", cabVO.asBigDecimal("CODPARCREDESPACHO"));
			dwfEntityFacade.createEntity("ColetaEntregaPorNota", (EntityVO) entregaVO);
		}

		// The origin CT-e key on the load order and every TmsCteOrigem row for the same company
		// and load order are each written as a previous document. Duplicates between the two
		// sources are not filtered out.
		if (StringUtils.isNotEmpty(ordemCargaVO.asString("CHAVECTEORIGEM"))) {
			DynamicVO documentosVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("DocumentoAnterior");
			documentosVO.setProperty("NUNOTA", nuNota);
			documentosVO.setProperty("CODPARC", codParc);
			documentosVO.setProperty("CHAVEDANT", ordemCargaVO.asString("CHAVECTEORIGEM"));
			dwfEntityFacade.createEntity("DocumentoAnterior", (EntityVO) documentosVO);
		}

		Collection<DynamicVO> ctes = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsCteOrigem", "this.CODEMP = ? AND this.ORDEMCARGA = ?", new Object[] {ordemCargaVO.asBigDecimal("CODEMP"), ordemCargaVO.asBigDecimalOrZero("ORDEMCARGA")}));
		for (DynamicVO cteSubVO : ctes) {
			DynamicVO documentosVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("DocumentoAnterior");
			documentosVO.setProperty("NUNOTA", nuNota);
			documentosVO.setProperty("CODPARC", codParc);
			documentosVO.setProperty("CHAVEDANT", cteSubVO.asString("CHAVECTE"));
			dwfEntityFacade.createEntity("DocumentoAnterior", (EntityVO) documentosVO);
		}
	}

    public void processarNotaFiscalParaCte() throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            hnd = JapeSession.open();

            ServiceContext ctx = ServiceContext.getCurrent();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            Element source = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            // The screen parameters are detached so they can be handed to the helper without
            // remaining attached to the request body.
            Element paramsTela = (Element) XMLUtils.getChild(source, "paramsTela").detach();

            Element confPreferencias = XMLUtils.getChild(source, "config");

            // When the request carries no config element, the user's saved preferences are used,
            // then the ones saved under user zero. The call fails if neither exists.
            if (confPreferencias == null) {
                BigDecimal usuarioLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

                PersistentLocalEntity persistentConfig = ConfiguracaoRecursoHelper.getConfig("br.com.meldaria.mgecom.mov.selecaodedocumento.prefimportacaonfeparacte.config", usuarioLogado);

                if (persistentConfig == null) {
                    persistentConfig = ConfiguracaoRecursoHelper.getConfig("br.com.meldaria.mgecom.mov.selecaodedocumento.prefimportacaonfeparacte.config", BigDecimal.ZERO);
                }

                if (persistentConfig == null) {
                    throw new Exception("Não foi localizado a configuração das preferências para a importação das notas.");
                }

                DynamicVO confVO = (DynamicVO)persistentConfig.getValueObject();
                // CONFIG is stored as a char array holding an XML document, and its root element
                // becomes the preferences.
                Document doc = XMLUtils.buildDocumentFromString(new String((char[])((char[])confVO.getProperty("CONFIG"))));
                confPreferencias = doc.detachRootElement();
            }

            BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimal(source, "nunota");
            BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(source, "codEmp");
            BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(source, "ordemCarga");
            String fileKey = XMLUtils.getAttributeAsString(source, "fileKey");
            boolean isEmail = XMLUtils.getAttributeAsBoolean(source, "isEmail");

            String tipoImportador = XMLUtils.getAttributeAsString(source, "tipoImportador");
            String versaoNotfis = XMLUtils.getAttributeAsString(source, "versaoNotfis");
            ImportacaoNfParaCteHelper importarNfParaCte = new ImportacaoNfParaCteHelper(paramsTela, confPreferencias, dwfEntityFacade);
            Element retorno = null;
            // Only one source is processed, in this priority: note number, then company plus load
            // order, then a NOTFIS text upload, then an XML upload, then e-mail. A NOTFIS version
            // outside the three listed leaves the response empty.
            if (nuNota != null) {
                retorno = importarNfParaCte.processaDadosComInfoSistema(nuNota);
            } else if (codEmp != null && ordemCarga != null) {
                retorno = importarNfParaCte.processaDadosOrdemCarga(codEmp, ordemCarga);
            } else if ("N".equals(tipoImportador) && !StringUtils.isEmpty(fileKey)) {
                // The uploaded file is kept in the parent session under fileKey. Only a .txt name
                // is accepted for the NOTFIS import.
                HttpSession session = MGESession.getSessaoPai(ctx.getHttpRequest().getSession());
                FileItem file = (FileItem) session.getAttribute(fileKey);

                if (!file.getName().toLowerCase().endsWith(".txt")) {
                    throw (PersistenceException) SKError.registry(TSLevel.ERROR, "COM_E00188", new PersistenceException("Extensão válida: .txt"));
                }

                if ("3.1SCHNEIDER".equals(versaoNotfis)) {
                    retorno = importarNfParaCte.processaDadosNotfis31Schneider(file);
                } else if ("5.0".equals(versaoNotfis)) {
                    retorno = importarNfParaCte.processaDadosNotfis50(file);
                } else if ("3.1".equals(versaoNotfis)) {
                    retorno = importarNfParaCte.processaDadosNotfis31(file);
                }
            } else if (!StringUtils.isEmpty(fileKey)) {
                Collection<Element> xmlList = ImportacaoXmlUtils.importarArquivo(fileKey, ctx);
                retorno = importarNfParaCte.processaDadosComXml(xmlList);
            } else if (isEmail) {
                retorno = importarNfParaCte.processaDadosRecebidosPorEmail(XMLUtils.getAttributeAsString(source, "chaveAcesso"));
            }

            if (retorno != null) {
                ctx.getBodyElement().addContent(retorno);
            }
        } finally {
            // The session is closed before JapeSession, the reverse of the order in which they
            // were opened.
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    public void importarNFe() throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            hnd = JapeSession.open();

            ServiceContext ctx = ServiceContext.getCurrent();

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();
            Element paramsTela = XMLUtils.getRequiredChild(ctx.getRequestBody(), "paramsTela");
            ImportacaoNfParaCteHelper importarXmlParaCte = new ImportacaoNfParaCteHelper(paramsTela, dwfEntityFacade);

            importarXmlParaCte.importarNFe();
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    public void atualizaOrdemCarregamento() throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();

            ServiceContext ctx = ServiceContext.getCurrent();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            Element paramsElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

            BigDecimal nuOrdem = XMLUtils.getAttributeAsBigDecimal(paramsElement, "nuOrdem");
            BigDecimal nuPed = XMLUtils.getAttributeAsBigDecimal(paramsElement, "nuPed");
            BigDecimal seqRoteiro = XMLUtils.getAttributeAsBigDecimal(paramsElement, "seqRoteiro");
            BigDecimal nroCarga = XMLUtils.getAttributeAsBigDecimal(paramsElement, "nroCarga");
            String tipoCarga = XMLUtils.getAttributeAsString(paramsElement, "tipoCarga");

            List<Element> notas = paramsElement.getChildren("nota");

            // With an order number, every listed note is linked to that order and load. NUPED and
            // SEQROTEIRO come from the request when both are given, otherwise from the order.
            // Order fields that are null leave the note's values unchanged.
            if (nuOrdem != null) {
                DynamicVO ordemCarregamentoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsOrdemCarregamento", new Object[]{nuOrdem});

                for (Element notaElem : notas) {
                    BigDecimal nroUnico = XMLUtils.getAttributeAsBigDecimal(notaElem, "nroUnico");
                    PersistentLocalEntity persistentNota = dwfEntityFacade.findEntityByPrimaryKey("TmsNotas", new Object[]{nroUnico});
                    DynamicVO notaVO = (DynamicVO) persistentNota.getValueObject();
                    if (nuPed != null && seqRoteiro != null) {
                        notaVO.setProperty("NUPED", nuPed);
                        notaVO.setProperty("SEQROTEIRO", seqRoteiro);
                    } else {
                        if (ordemCarregamentoVO.asBigDecimal("NUPED") != null) {
                            notaVO.setProperty("NUPED", ordemCarregamentoVO.asBigDecimal("NUPED"));
                        }
                        if (ordemCarregamentoVO.asBigDecimal("SEQROTEIRO") != null) {
                            notaVO.setProperty("SEQROTEIRO", ordemCarregamentoVO.asBigDecimal("SEQROTEIRO"));
                        }
                    }
                    // AD_TIPOCARGA is written only on installations where the note entity has that
                    // field.
                    if (notaVO.containsProperty("AD_TIPOCARGA")) {
                        notaVO.setProperty("AD_TIPOCARGA", tipoCarga);
                    }
                    notaVO.setProperty("NUORDEM", nuOrdem);
                    notaVO.setProperty("NROCARGA", nroCarga);
                    persistentNota.setValueObject((EntityVO) notaVO);
                }
            }
            // When NUPED and SEQROTEIRO are both given, the notes are updated a second time
            // without touching NUORDEM. This also covers requests that carry no order number.
            if (nuPed != null && seqRoteiro != null) {
                for (Element notaElem : notas) {
                    BigDecimal nroUnico = XMLUtils.getAttributeAsBigDecimal(notaElem, "nroUnico");
                    PersistentLocalEntity persistentNota = dwfEntityFacade.findEntityByPrimaryKey("TmsNotas", new Object[]{nroUnico});
                    DynamicVO notaVO = (DynamicVO) persistentNota.getValueObject();
                    notaVO.setProperty("NUPED", nuPed);
                    if (notaVO.containsProperty("AD_TIPOCARGA")) {
                        notaVO.setProperty("AD_TIPOCARGA", tipoCarga);
                    }
                    notaVO.setProperty("SEQROTEIRO", seqRoteiro);
                    notaVO.setProperty("NROCARGA", nroCarga);
                    persistentNota.setValueObject((EntityVO) notaVO);
                }
            }

        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    public void gerarFinanceirosCheques() throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            hnd = JapeSession.open();

            ServiceContext ctx = ServiceContext.getCurrent();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            // This method takes the wrapper but never opens a session on it. The finally block
            // still closes it, and the native query uses it.
            jdbc = dwfEntityFacade.getJdbcWrapper();

            Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
            BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");
            BigDecimal codAft = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codAft");
            BigDecimal sequencia = XMLUtils.getAttributeAsBigDecimal(paramsElem, "sequencia");

            List<Element> financeirosElement = paramsElem.getChildren("financeiro");

            Collection<DynamicVO> financeiros = new ArrayList<>();

            // Only an item with CODTIPCOB = 2 and the given sequence qualifies. If several match,
            // the first one returned is used.
            Collection<PersistentLocalEntity> itensAfretamento = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("TmsItensAfretamento", "this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.CODAFT = ? AND this.CODTIPCOB = 2 AND this.SEQUENCIA = ?", new Object[]{codEmp, ordemCarga, codAft, sequencia}));

            if (itensAfretamento.size() == 0) {
                throw new Exception("Utilize um item de adiantamento para realizar a emissão do cheque.");
            }

            PersistentLocalEntity itemAfretamento = itensAfretamento.iterator().next();
            DynamicVO itemAfretamentoVO = (DynamicVO) itemAfretamento.getValueObject();

            if (itemAfretamentoVO.asBigDecimal("NUFIN") == null) {
                throw new Exception("Não foi localizado financeiro para pagar esta parcela do adiantamento.");
            }

            BigDecimal vlrAdiantamento = itemAfretamentoVO.asBigDecimalOrZero("VALOR");
            // These session flags are set before any title or item is written. They apply to the
            // writes that follow.
            JapeSession.putProperty("nao.validar.tms", Boolean.TRUE);
            JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);

            // A zero advance is rejected before any title is changed.
            if (vlrAdiantamento.doubleValue() == 0.0D) {
                throw new Exception("Valor do adiantamento é zero. Não será possível gerar os cheques.");
            }

            // Configuration is always read from the TmsConfiguracao row with key 1.
            DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);

            BigDecimal vlrLimite = configVO.asBigDecimalOrZero("VLRLIMITECHEQUE");
            BigDecimal vlrMinimo = configVO.asBigDecimalOrZero("VLRMINIMOCHEQUE");

            PersistentLocalEntity persistentFinanceiro = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", itemAfretamentoVO.asBigDecimal("NUFIN"));
            DynamicVO financeiroVO = (DynamicVO) persistentFinanceiro.getValueObject();

            // The title type is switched only when CODTIPTITCHEQUE is configured. Otherwise the
            // title keeps its current type.
            if (configVO.asBigDecimal("CODTIPTITCHEQUE") != null) {
                financeiroVO.setProperty("CODTIPTIT", configVO.asBigDecimal("CODTIPTITCHEQUE"));
                persistentFinanceiro.setValueObject((EntityVO) financeiroVO);
            }

            BigDecimal vlrAcumulado = BigDecimal.ZERO;
            boolean primeiro = true;

            Set<String> numerosCheque = new HashSet<>();

            for (Element finElem : financeirosElement) {
                String nossoNum = XMLUtils.getAttributeAsString(finElem, "nossoNum");
                BigDecimal codParc = XMLUtils.getAttributeAsBigDecimal(finElem, "codParc");
                BigDecimal vlrDesdob = XMLUtils.getAttributeAsBigDecimalOrZero(finElem, "vlrDesdob");

                // The limit and minimum default to zero when unset. A zero limit rejects every
                // positive cheque. The comparison goes through double, so it is not exact decimal
                // arithmetic.
                if (vlrDesdob.doubleValue() > vlrLimite.doubleValue()) {
                    throw new Exception(String.format("Cheque %s de valor %s maior do que o permitido %s.", new Object[]{nossoNum, BigDecimalUtil.toCurrency(vlrDesdob), BigDecimalUtil.toCurrency(vlrLimite)}));
                }

                if (vlrDesdob.doubleValue() < vlrMinimo.doubleValue()) {
                    throw new Exception(String.format("Cheque %s de valor %s menor do que o permitido %s.", new Object[]{nossoNum, BigDecimalUtil.toCurrency(vlrDesdob), BigDecimalUtil.toCurrency(vlrMinimo)}));
                }

                // Cheque numbers must be unique within this request. Duplicates are caught only
                // here in memory, not against cheques already stored.
                if (numerosCheque.contains(nossoNum)) {
                    throw new Exception(String.format("Foi localizado número do cheque %s lançado para outro apontamento de cheque, por favor revisar o lançamento dos cheques.", new Object[]{nossoNum}));
                }

                numerosCheque.add(nossoNum);

                // The first cheque reuses the existing title and item by overwriting their number,
                // partner and value in place. Every later cheque gets a new title and a new
                // advance item. The item's VALOR is reset to that first cheque's value, so the
                // original advance amount survives only in vlrAdiantamento.
                if (primeiro) {
                    financeiroVO.setProperty("NOSSONUM", nossoNum);
                    financeiroVO.setProperty("CODPARC", codParc);
                    financeiroVO.setProperty("VLRDESDOB", vlrDesdob);

                    persistentFinanceiro.setValueObject((EntityVO) financeiroVO);

                    itemAfretamentoVO.setProperty("NUFIN", financeiroVO.asBigDecimal("NUFIN"));
                    itemAfretamentoVO.setProperty("VALOR", financeiroVO.asBigDecimalOrZero("VLRDESDOB"));
                    itemAfretamento.setValueObject((EntityVO) itemAfretamentoVO);
                } else {
                    NativeSql sql = new NativeSql(jdbc);
                    // The next DESDOBRAMENTO is the highest existing value for the same NUNOTA
                    // plus one. Null becomes '0' and an empty result falls back to "0". Example:
                    // existing values 1 and 2 give "3". new BigDecimal throws if the stored
                    // maximum is not numeric.
                    sql.appendSql("SELECT MAX(trim(nullValue(DESDOBRAMENTO, '0'))) FROM TGFFIN WHERE NUNOTA = :NUNOTA");
                    sql.setNamedParameter("NUNOTA", financeiroVO.asBigDecimal("NUNOTA"));

                    ResultSet rs = sql.executeQuery();
                    String desdobramento = "0";
                    if (rs.next()) {
                        desdobramento = StringUtils.isEmpty(rs.getString(1)) ? "0" : rs.getString(1);
                    }
                    rs.close();

                    // Each extra cheque is a clone of the previous title with its key and NUFIN
                    // cleared, so createEntity inserts a new row rather than overwriting one. The
                    // clone keeps every other field of the original title, such as NUNOTA and the
                    // CODTIPTIT set above.
                    financeiroVO = (DynamicVO) financeiroVO.buildClone();
                    financeiroVO.setPrimaryKey(null);
                    financeiroVO.setProperty("NUFIN", null);
                    financeiroVO.setProperty("NOSSONUM", nossoNum);
                    financeiroVO.setProperty("CODPARC", codParc);
                    financeiroVO.setProperty("VLRDESDOB", vlrDesdob);
                    financeiroVO.setProperty("DESDOBRAMENTO", new BigDecimal(desdobramento).add(BigDecimal.ONE).toString());
                    persistentFinanceiro = dwfEntityFacade.createEntity("Financeiro", (EntityVO) financeiroVO);
                    financeiroVO = (DynamicVO) persistentFinanceiro.getValueObject();


                    // The new advance item is a clone with SEQUENCIA and the key cleared, so a
                    // fresh sequence is assigned on insert. It points at the title just created,
                    // and its VALOR is that cheque's value.
                    itemAfretamentoVO = (DynamicVO) itemAfretamentoVO.buildClone();
                    itemAfretamentoVO.setPrimaryKey(null);
                    itemAfretamentoVO.setProperty("SEQUENCIA", null);
                    itemAfretamentoVO.setProperty("NUFIN", financeiroVO.asBigDecimal("NUFIN"));
                    itemAfretamentoVO.setProperty("VALOR", financeiroVO.asBigDecimalOrZero("VLRDESDOB"));
                    dwfEntityFacade.createEntity("TmsItensAfretamento", (EntityVO) itemAfretamentoVO);
                }

                primeiro = false;
                // financeiroVO now refers to the title that was saved. The response and the
                // running total use the saved VLRDESDOB, not the value from the request.
                financeiros.add(financeiroVO);
                vlrAcumulado = vlrAcumulado.add(financeiroVO.asBigDecimalOrZero("VLRDESDOB"));
            }

            // Both totals are rounded to two decimals before comparing, so a sub-cent difference
            // does not fail. Example: an advance of 1000.004 and cheques of 600 + 400 both become
            // 1000.00 and pass. The check runs only after every title has been written. Any
            // mismatch throws, which relies on the caller rolling back the updates and the new
            // rows.
            if (BigDecimalUtil.getRounded(vlrAdiantamento, 2).doubleValue() != BigDecimalUtil.getRounded(vlrAcumulado, 2).doubleValue()) {
                throw new Exception(String.format("Soma do valor dos cheques %s diferente do valor do adiantamento %s.", new Object[]{BigDecimalUtil.toCurrency(vlrAcumulado), BigDecimalUtil.toCurrency(vlrAdiantamento)}));
            }

            Element responseElem = ctx.getBodyElement();
            Element financeirosElem = new Element("financeiros");
            responseElem.addContent(financeirosElem);

            for (DynamicVO finVO : financeiros) {
                Element financeiroElem = new Element("financeiro");
                XMLUtils.addAttributeElement(financeiroElem, "NUFIN", finVO.asBigDecimal("NUFIN"));
                XMLUtils.addAttributeElement(financeiroElem, "VLRDESDOB", finVO.asBigDecimalOrZero("VLRDESDOB"));
                financeirosElem.addContent(financeiroElem);
            }
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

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

    /**
     * Creates a weekly advance for each "motorista" element (codParc, valor) in the request. Each
     * driver gets a TmsPagamentoAfretamento record, a receivable/payable pair, and, when
     * USAPAMCARD is "S", a card payment. One driver's failure does not stop the others.
     */
    public void realizarAdiantamentoMotoristas() throws Exception {
        ServiceContext ctx = ServiceContext.getCurrent();
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            SanNFeSession.init();

            Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal usuarioLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
            DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);
            Timestamp today = new Timestamp(TimeUtils.getToday());
            List<Element> motoristas = params.getChildren("motorista");
            String observacao = XMLUtils.getContentChildAsString(params, "observacao");
            // This session property is set once, before the loop. It stays in force for every
            // driver processed in this call.
            JapeSession.putProperty("ignorar.validacao.financeiro.pef", Boolean.TRUE);
            for (Element motorista : motoristas) {
                BigDecimal codParc = XMLUtils.getAttributeAsBigDecimal(motorista, "codParc");
                BigDecimal valor = XMLUtils.getAttributeAsBigDecimal(motorista, "valor");
                // Anonymous TXBlock classes cannot assign to local variables. This map carries the
                // created payment VO from the first transaction into the second one and into the
                // error handler.
                Map<String, Object> mapPagamento = new HashMap<>();

                // This first transaction commits the payment record on its own, so the record
                // survives even if the financial step below fails. The error handler relies on
                // that to mark the record with status E.
                hnd.execWithTX(new JapeSession.TXBlock() {
                    @Override
                    public void doWithTx() throws Exception {
                        DynamicVO pagamentoPamcardVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("TmsPagamentoAfretamento");
                        pagamentoPamcardVO.setProperty("CODPARC", codParc);
                        // The type depends only on the config flag: "AP" when USAPAMCARD is "S",
                        // otherwise "AM".
                        if ("S".equals(configVO.asString("USAPAMCARD"))) {
                            pagamentoPamcardVO.setProperty("TIPO", "AP");
                        } else {
                            pagamentoPamcardVO.setProperty("TIPO", "AM");
                        }
                        pagamentoPamcardVO.setProperty("DHPGTO", TimeUtils.getNow());
                        pagamentoPamcardVO.setProperty("CODUSU", usuarioLogado);
                        pagamentoPamcardVO.setProperty("OBSERVACAO", observacao);
                        //Criar o registro
                        PersistentLocalEntity persistentPamcard = dwfEntityFacade.createEntity("TmsPagamentoAfretamento", (EntityVO) pagamentoPamcardVO);
                        pagamentoPamcardVO = (DynamicVO) persistentPamcard.getValueObject();
                        mapPagamento.put("PGTO", pagamentoPamcardVO);
                    }
                });

                // Each driver runs in its own transaction. A failure rolls back only that driver's
                // financial titles and status change, records the error, and the loop moves on to
                // the next driver.
                try {
                    hnd.execWithTX(new JapeSession.TXBlock() {
                        @Override
                        public void doWithTx() throws Exception {
                            DynamicVO pagamentoPamcardVO = (DynamicVO) mapPagamento.get("PGTO");
                            // The record is reloaded inside this transaction so that the final
                            // setValueObject writes through an entity bound to the current
                            // transaction.
                            PersistentLocalEntity persistentPagamento = dwfEntityFacade.findEntityByPrimaryKey("TmsPagamentoAfretamento", new Object[]{pagamentoPamcardVO.asBigDecimal("CODIGO")});
                            pagamentoPamcardVO = (DynamicVO) persistentPagamento.getValueObject();
                            DynamicVO motoristaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[]{codParc});
                            Collection<DynamicVO> composicoes = dwfEntityFacade.findByDynamicFinderAsVO(
                                    new FinderWrapper("TmsComposicao", "this.CODMOTPRINC = ?", new Object[]{motoristaVO.asBigDecimal("CODPARC")}));
                            // Only the first composition where the partner is main driver is used;
                            // any others are ignored. With none, the driver fails with the "no
                            // vehicle" message.
                            if (composicoes.size() > 0) {
                                DynamicVO composicaoVO = composicoes.iterator().next();
                                pagamentoPamcardVO.setProperty("CODVEICULO", composicaoVO.asBigDecimal("CODVEICULO"));
                                Collection<DynamicVO> funcionarios = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Funcionario", "this.CODPARC = ? AND this.SITUACAO = '1'", new Object[]{codParc}));
                                // Exactly one active employee (SITUACAO '1') must exist for the
                                // partner. Zero or more than one aborts this driver, because the
                                // employee's CODEMP sets the company on both titles.
                                if (funcionarios.size() == 0) {
                                    throw new Exception("Não foi localizado um funcionário ativo cadastrado para o parceiro " + codParc);
                                } else if (funcionarios.size() > 1) {
                                    throw new Exception("Foi localizado mais de um funcionário ativo cadastrado para o parceiro " + codParc);
                                } else {
                                    DynamicVO funcionarioVO = funcionarios.iterator().next();
                                    BigDecimal codEmp = funcionarioVO.asBigDecimal("CODEMP");
                                    // The configured advance cost center is the default. The
                                    // company's AD_CODCENCUSFROTA replaces it only when that
                                    // column exists on the entity and is not null.
                                    BigDecimal codCencus = configVO.asBigDecimalOrZero("CODCENCUSADIANT");
                                    DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", new Object[]{codEmp});
                                    if (empresaVO.containsProperty("AD_CODCENCUSFROTA") && empresaVO.asBigDecimal("AD_CODCENCUSFROTA") != null) {
                                        codCencus = empresaVO.asBigDecimal("AD_CODCENCUSFROTA");
                                    }

                                    Collection<DynamicVO> titulosParcelamento = new ArrayList<>();
                                    DynamicVO finReceitaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Financeiro");
                                    // This receivable (RECDESP 1) is paired with the payable below
                                    // (RECDESP -1). Both carry the same value, partner, company,
                                    // nature and cost center, so the advance nets to zero and is
                                    // recovered through the receivable.
                                    finReceitaVO.setProperty("RECDESP", BigDecimal.ONE);
                                    finReceitaVO.setProperty("CODPARC", motoristaVO.asBigDecimalOrZero("CODPARC"));
                                    finReceitaVO.setProperty("CODCENCUS", codCencus);
                                    finReceitaVO.setProperty("CODEMP", codEmp);
                                    // With TIPOVENCADIANT "1", the receivable's due date comes
                                    // from adding to today and then setting a field. Any other
                                    // value derives it from today with an offset of 30. The
                                    // payable below is always due today.
                                    if ("1".equals(configVO.asString("TIPOVENCADIANT"))) {
                                        long longDtVenc = TimeUtils.getToday();
                                        longDtVenc = TimeUtils.add(longDtVenc, 1, 2);
                                        longDtVenc = TimeUtils.set(longDtVenc, 1, 5);
                                        finReceitaVO.setProperty("DTVENC", new Timestamp(longDtVenc));
                                    } else {
                                        finReceitaVO.setProperty("DTVENC", new Timestamp(TimeUtils.add(TimeUtils.getToday(), 30, 5)));
                                    }
                                    finReceitaVO.setProperty("DTNEG", today);
                                    finReceitaVO.setProperty("DTENTSAI", today);
                                    finReceitaVO.setProperty("CODNAT", configVO.asBigDecimalOrZero("CODNATADIANT"));
                                    finReceitaVO.setProperty("VLRDESDOB", valor);
                                    finReceitaVO.setProperty("DESDOBDUPL", "ZZ");
                                    // Both titles fall back to the same fixed history text when
                                    // HISTADIANT is empty or null.
                                    if (StringUtils.isNotEmpty(configVO.asString("HISTADIANT"))) {
                                        finReceitaVO.setProperty("HISTORICO", configVO.asString("HISTADIANT"));
                                    } else {
                                        finReceitaVO.setProperty("HISTORICO", "ADIANTAMENTO MOTORISTA SEMANAL");
                                    }
                                    finReceitaVO.setProperty("CODTIPTIT", configVO.asBigDecimalOrZero("CODTIPTIT"));
                                    finReceitaVO.setProperty("NUMNOTA", BigDecimal.ZERO);
                                    finReceitaVO.setProperty("CODCTABCOINT", configVO.asBigDecimalOrZero("CODCTABCOINT"));
                                    finReceitaVO.setProperty("CODTIPOPER", configVO.asBigDecimalOrZero("CODTIPOPERADIANT"));
                                    titulosParcelamento.add(finReceitaVO);

                                    DynamicVO finDespesaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Financeiro");
                                    finDespesaVO.setProperty("RECDESP", BigDecimal.ONE.negate());
                                    finDespesaVO.setProperty("CODPARC", motoristaVO.asBigDecimalOrZero("CODPARC"));
                                    finDespesaVO.setProperty("CODCENCUS", codCencus);
                                    finDespesaVO.setProperty("CODEMP", codEmp);
                                    finDespesaVO.setProperty("DTVENC", today);
                                    finDespesaVO.setProperty("DTENTSAI", today);
                                    finDespesaVO.setProperty("DTNEG", today);
                                    finDespesaVO.setProperty("CODNAT", configVO.asBigDecimalOrZero("CODNATADIANT"));
                                    finDespesaVO.setProperty("VLRDESDOB", valor);
                                    finDespesaVO.setProperty("DESDOBDUPL", "ZZ");
                                    if (StringUtils.isNotEmpty(configVO.asString("HISTADIANT"))) {
                                        finDespesaVO.setProperty("HISTORICO", configVO.asString("HISTADIANT"));
                                    } else {
                                        finDespesaVO.setProperty("HISTORICO", "ADIANTAMENTO MOTORISTA SEMANAL");
                                    }
                                    finDespesaVO.setProperty("CODTIPTIT", configVO.asBigDecimalOrZero("CODTIPTIT"));
                                    finDespesaVO.setProperty("NUMNOTA", BigDecimal.ZERO);
                                    finDespesaVO.setProperty("CODCTABCOINT", configVO.asBigDecimalOrZero("CODCTABCOINT"));
                                    finDespesaVO.setProperty("CODTIPOPER", configVO.asBigDecimalOrZero("CODTIPOPERADIANT"));
                                    titulosParcelamento.add(finDespesaVO);

                                    AdiantamentoEmprestimoHelper helper = new AdiantamentoEmprestimoHelper();
                                    // NUFIN is read from both VOs only after this save, so the
                                    // titles must be saved before the payment record is linked to
                                    // them.
                                    helper.salvarParcelamento(titulosParcelamento, usuarioLogado);

                                    pagamentoPamcardVO.setProperty("VALOR", valor);
                                    pagamentoPamcardVO.setProperty("NUFINREC", finReceitaVO.asBigDecimal("NUFIN"));
                                    pagamentoPamcardVO.setProperty("NUFINDESP", finDespesaVO.asBigDecimal("NUFIN"));
                                    //Caso o parametro da utilizacao de Pamcard seja "S", realizar o pagamento na conta
                                    if ("S".equals(configVO.asString("USAPAMCARD"))) {
                                        String msgRetorno = PamcardHelper.enviarAdiantamentoPamcard(motoristaVO, configVO, pagamentoPamcardVO, valor);
                                        pagamentoPamcardVO.setProperty("MENSAGEM", msgRetorno);
                                    }
                                    // STATUS "S" is reached only when every step above succeeded.
                                    pagamentoPamcardVO.setProperty("STATUS", "S");
                                    persistentPagamento.setValueObject((EntityVO) pagamentoPamcardVO);
                                }
                            } else {
                                // A driver with no composition is rejected before any financial
                                // title is created.
                                throw new Exception(String.format("Não foi localizado um veículo vinculado ao motorista %s-%s", motoristaVO.asBigDecimal("CODPARC"), motoristaVO.asString("NOMEPARC")));
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // The message can be null when the exception carries none. It is stored as-is
                    // in MENSAGEM.
                    String mensagemErro = e.getMessage();
                    hnd.execWithTX(new JapeSession.TXBlock() {
                        @Override
                        public void doWithTx() throws Exception {
                            DynamicVO pagamentoPamcardVO = (DynamicVO) mapPagamento.get("PGTO");
                            PersistentLocalEntity persistentPagamento = dwfEntityFacade.findEntityByPrimaryKey("TmsPagamentoAfretamento", new Object[]{pagamentoPamcardVO.asBigDecimal("CODIGO")});
                            pagamentoPamcardVO = (DynamicVO) persistentPagamento.getValueObject();
                            pagamentoPamcardVO.setProperty("MENSAGEM", mensagemErro);
                            pagamentoPamcardVO.setProperty("STATUS", "E");
                            persistentPagamento.setValueObject((EntityVO) pagamentoPamcardVO);
                            // The flag is added once per failed driver, so the response can hold
                            // several "houveErro" elements. Callers should test for presence, not
                            // count.
                            XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "houveErro", "S");
                        }
                    });
                }
            }
        } finally {
            // Both sessions are released even when the request parsing or the config lookup
            // throws.
            SanNFeSession.end();
            JapeSession.close(hnd);
        }
    }


    public void pagarSaldoPamcard() throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();

            ServiceContext ctx = ServiceContext.getCurrent();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            SanNFeSession.init();

            Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
            XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");
            XMLUtils.getAttributeAsBigDecimalOrZero(paramsElem, "valorSaldo");
            XMLUtils.getAttributeAsBigDecimalOrZero(paramsElem, "codParc");
            XMLUtils.getAttributeAsString(paramsElem, "cartao");
            ((AuthenticationInfo) ctx.getAutentication()).getUserID();
            DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);
            new Timestamp(TimeUtils.getToday());
            paramsElem.getChildren("titulo");
            throw new Exception("Recurso ainda não disponível. Entrar em contato com Meldaria/Handz");
        } finally {
            SanNFeSession.end();
            JapeSession.close(hnd);
        }
    }

    /**
     * Sets the given NUVIAG on every child load order of the parent (codEmp, ordemCarga) and
     * generates a manifest for each one. With no children, nothing changes.
     */
    public void vincularOrdemCargaFilha() throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            ServiceContext ctx = ServiceContext.getCurrent();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "ordemCarga");
            BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
            BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");
            BigDecimal nuViag = XMLUtils.getAttributeAsBigDecimal(paramsElem, "nuViag");
            Collection<PersistentLocalEntity> ordensFilha = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("OrdemCarga", "this.CODEMPPAI = ? AND this.ORDEMCARGAPAI = ?", new Object[]{codEmp, ordemCarga}));
            for (PersistentLocalEntity ordem : ordensFilha) {
                DynamicVO ordemVO = (DynamicVO) ordem.getValueObject();
                ordemVO.setProperty("NUVIAG", nuViag);
                ordem.setValueObject((EntityVO) ordemVO);
                // Each child is saved with NUVIAG before its manifest is generated, since the
                // manifest is built from that VO.
                ManifestoHelpper helpper = new ManifestoHelpper();
                helpper.gerarManifesto(ordemVO, ctx);
            }
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Builds one trip (Viagem) for all child load orders of the given parent, attaches the driver,
     * and generates each child's manifest. The parent then stores the new trip in NUVIAGFILHO, and
     * the trip number is returned as attribute "nuViag".
     */
    public void criarManifestoOrdemCargaFilha() throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            ServiceContext ctx = ServiceContext.getCurrent();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();
            Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "ordemCarga");
            BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
            BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");
            PersistentLocalEntity persistentOrdemCarga = dwfEntityFacade.findEntityByPrimaryKey("OrdemCarga", new Object[]{codEmp, ordemCarga});
            DynamicVO ordemCargaVO = (DynamicVO) persistentOrdemCarga.getValueObject();
            //Antes de gerar o manifesto, validar se a configuração da exigência do número de CIOT está marcada e se o veículo não for próprio, deve ter o CIOT confirmado para a Ordem de carga sendo manifestada
            DynamicVO configTmsVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);
            // The CIOT rule applies only when EXIGECIOTTER is "S" and the order has a vehicle. Own
            // vehicles (PROPRIO "S") are exempt.
            if ("S".equals(configTmsVO.asString("EXIGECIOTTER")) && ordemCargaVO.asBigDecimal("CODVEICULO") != null) {
                DynamicVO veiculoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", ordemCargaVO.asBigDecimal("CODVEICULO"));
                if (!"S".equals(veiculoVO.asString("PROPRIO"))) {
                    // The count covers CONFIRMADO freight rows that have a CIOT. At least one is
                    // needed; zero or null blocks the manifest.
                    BigDecimal qtdAfretamentoSemCiot = NativeSql.getBigDecimal("COUNT(1)", "TMSORDAFT", "CODEMP = ? AND ORDEMCARGA = ? AND STATUS = 'CONFIRMADO' AND NUCIOT IS NOT NULL", new Object[]{ordemCargaVO.asBigDecimal("CODEMP"), ordemCargaVO.asBigDecimal("ORDEMCARGA")});
                    if (BigDecimalUtil.getValueOrZero(qtdAfretamentoSemCiot).intValue() == 0) {
                        throw new Exception("Para veículos de Terceiros é obrigatório o preenchimento do nro do CIOT para a geração MDF-e.");
                    }
                }
            }

            NativeSql sql = new NativeSql(jdbc);
            sql.loadSql(ManifestoHelpper.class, "queValidaNotasMDFe.sql");
            sql.removeSQLComment("ORDEM_CARGA");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("ORDEMCARGA", ordemCarga);
            ResultSet rs = sql.executeQuery();
            // The manifest is built only when the validation query returns no rows. Any returned
            // row means the notes failed validation, and the method ends without creating anything
            // or reporting a trip.
            if (!rs.next()) {
                Collection<PersistentLocalEntity> ordensFilha = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("OrdemCarga", "this.CODEMPPAI = ? AND this.ORDEMCARGAPAI = ?", new Object[]{codEmp, ordemCarga}));
                // With no child orders, no trip is created and the response gets no "nuViag".
                if (ordensFilha.size() > 0) {
                    //Criar registro de viagem antes de atualizar a ordem de carga
                    DynamicVO viagemVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Viagem");
                    viagemVO.setProperty("CODEMP", ordemCargaVO.asBigDecimal("CODEMP"));
                    viagemVO.setProperty("CODVEIPRIN", ordemCargaVO.asBigDecimal("CODVEICULO"));
                    viagemVO.setProperty("TIPMODALMDFE", "1");
                    DynamicVO empVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", ordemCargaVO.asBigDecimal("CODEMP"));
                    // "0" in TPAMBMDFE is rejected before the trip is created, so no partial trip
                    // is left behind.
                    if ("0".equals(empVO.asString("TPAMBMDFE"))) {
                        throw new Exception("Tipo de ambiente para envio do MDF-e não informado.");
                    }
                    viagemVO.setProperty("TIPAMB", empVO.asString("TPAMBMDFE"));
                    // The series is trimmed before storing because the trip's SERIE is compared as
                    // text.
                    viagemVO.setProperty("SERIE", getSerieViagemTransporte(ordemCargaVO.asBigDecimal("CODEMP")).trim());
                    DynamicVO newViagemVO = (DynamicVO) dwfEntityFacade.createEntity("Viagem", ((EntityVO) viagemVO)).getValueObject();
                    // The driver is optional. Without CODPARCMOTORISTA, the trip is created with
                    // no MotoristaMDF row.
                    if (ordemCargaVO.asBigDecimal("CODPARCMOTORISTA") != null) {
                        DynamicVO motoristaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("MotoristaMDF");
                        motoristaVO.setProperty("NUVIAG", newViagemVO.asBigDecimal("NUVIAG"));
                        motoristaVO.setProperty("CODPARC", ordemCargaVO.asBigDecimal("CODPARCMOTORISTA"));
                        dwfEntityFacade.createEntity("MotoristaMDF", (EntityVO) motoristaVO).getValueObject();
                    }
                    // Every child gets the same new NUVIAG before its manifest is generated.
                    for (PersistentLocalEntity ordem : ordensFilha) {
                        DynamicVO ordemVO = (DynamicVO) ordem.getValueObject();
                        ordemVO.setProperty("NUVIAG", newViagemVO.asBigDecimal("NUVIAG"));
                        ordem.setValueObject((EntityVO) ordemVO);
                        ManifestoHelpper helpper = new ManifestoHelpper();
                        helpper.gerarManifesto(ordemVO, ctx);
                    }

                    //Atualizar a Ordem de Carga com o nro da Viagem criado
                    ordemCargaVO.setProperty("NUVIAGFILHO", newViagemVO.asBigDecimal("NUVIAG"));
                    persistentOrdemCarga.setValueObject((EntityVO) ordemCargaVO);
                    XMLUtils.setAttibuteValue(ctx.getBodyElement(), "nuViag", newViagemVO.asBigDecimal("NUVIAG"));
                }
            }
            rs.close();
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

	/**
	 * Returns the single automatic series set up for the company's CT-e numbering, or an empty
	 * string when there is none or more than one.
	 */
	private String getSerieViagemTransporte(BigDecimal codEmp) throws Exception {
		JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
		ResultSet rs = null;
		String serie = "";
		NativeSql sql = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT SERIE FROM TGFNUM ");
			sql.appendSql("WHERE ARQUIVO = 'TGFMDFE'");
			sql.appendSql("AND CODEMP = :CODEMP ");
			sql.appendSql("AND AUTOMATICO = 'S'");
			sql.appendSql("AND CODMODDOC = 58");
			sql.appendSql("GROUP BY SERIE");
			sql.setNamedParameter("CODEMP", codEmp);
			rs = sql.executeQuery();
			if (rs.next()) {
				serie = rs.getString("SERIE");

				// More than one automatic series: no single series can be chosen
				if (rs.next()) {
					serie = "";
				}

			}
		} finally {
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(sql);
		}
		return serie;
	}
	
    /**
     * Builds one loading order from the CT-e list in the request, filling in totals and the fields
     * that every CT-e and note share, then links each CT-e to the new order and returns its
     * NUORDEM.
     */
    public void gerarOrdemCarregamentoCte() throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			ServiceContext ctx = ServiceContext.getCurrent();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
			BigDecimal cidOrigem = XMLUtils.getAttributeAsBigDecimal(paramsElem, "cidOrigem");
			BigDecimal cidDestino = XMLUtils.getAttributeAsBigDecimal(paramsElem, "cidDestino");
			Timestamp dtPrevColeta = XMLUtils.getAttributeAsTimestamp(paramsElem, "dtPrevColeta");

			List<Element> ctesElem = paramsElem.getChildren("cte");

			BigDecimal nuPed = null;
			BigDecimal seqRoteiro = null;
			BigDecimal codParc = null;
			BigDecimal codParcRem = null;
			BigDecimal codParcDest = null;

			BigDecimal codProdPrincipal = null;

			boolean mesmoRemetente = true;
			boolean mesmoDestino = true;
			boolean mesmoParceiro = true;
			boolean mesmoPedido = true;
			boolean mesmaSequencia = true;
			BigDecimal maiorPeso = BigDecimal.ZERO;

			BigDecimal qtdVolTotal = BigDecimal.ZERO;
			BigDecimal qtdPesoTotal = BigDecimal.ZERO;
			BigDecimal vlrNotaTotal = BigDecimal.ZERO;
			BigDecimal qtdM3Total = BigDecimal.ZERO;

			DynamicVO cteVO;
			DynamicVO notaVO;

			// With no cte elements the order is still created, with zero totals and without
			// product, partners, order or route sequence.
			for (Element cteElem : ctesElem) {
				cteVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
						XMLUtils.getAttributeAsBigDecimal(cteElem, "nuNota"));
				Collection<DynamicVO> notas = dwfEntityFacade.findByDynamicFinderAsVO(
						new FinderWrapper("TmsNotas", "this.NUNOTACTE = ?", new Object[]{cteVO.asBigDecimal("NUNOTA")}));

				for (DynamicVO nota : notas) {
					notaVO = nota;

					qtdVolTotal = qtdVolTotal.add(notaVO.asBigDecimalOrZero("QTDVOL"));
					qtdPesoTotal = qtdPesoTotal.add(notaVO.asBigDecimalOrZero("PESOTOT"));
					vlrNotaTotal = vlrNotaTotal.add(notaVO.asBigDecimalOrZero("VLRNOTA"));
					qtdM3Total = qtdM3Total.add(notaVO.asBigDecimalOrZero("QTDM3"));

					// Only a note heavier than every earlier one replaces the main product, so on
					// equal weights the first CT-e read wins. The product comes from the CT-e
					// header, not the note, so it is the same for every note of that CT-e.
					if (maiorPeso.doubleValue() < notaVO.asDouble("PESOTOT")) {
						maiorPeso = notaVO.asBigDecimalOrZero("PESOTOT");
						codProdPrincipal = cteVO.asBigDecimal("CODPRODPRED");
					}

					// The first note seen sets the reference order; any later note with a
					// different NUPED clears mesmoPedido and the order is left without NUPED. A
					// null NUPED on the first note makes the next note set the reference again.
					if (nuPed == null) {
						nuPed = notaVO.asBigDecimal("NUPED");
					} else if (!nuPed.equals(notaVO.asBigDecimal("NUPED"))) {
						mesmoPedido = false;
					}

					if (seqRoteiro == null) {
						seqRoteiro = notaVO.asBigDecimal("SEQROTEIRO");
					} else if (!seqRoteiro.equals(notaVO.asBigDecimal("SEQROTEIRO"))) {
						mesmaSequencia = false;
					}

				}

				// Remetente, destination and client partner are compared once per CT-e, not per
				// note; a field is copied to the order only when every CT-e carries the same
				// value.
				if (codParcRem == null) {
					codParcRem = cteVO.asBigDecimal("CODPARCREMETENTE");
				} else if (!codParcRem.equals(cteVO.asBigDecimal("CODPARCREMETENTE"))) {
					mesmoRemetente = false;
				}

				if (codParcDest == null) {
					codParcDest = cteVO.asBigDecimal("CODPARCDEST");
				} else if (!codParcDest.equals(cteVO.asBigDecimal("CODPARCDEST"))) {
					mesmoDestino = false;
				}

				if (codParc == null) {
					codParc = cteVO.asBigDecimal("CODPARC");
				} else if (!codParc.equals(cteVO.asBigDecimal("CODPARC"))) {
					mesmoParceiro = false;
				}

			}

			DynamicVO ordemVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("TmsOrdemCarregamento");
			ordemVO.setProperty("CODEMP", codEmp);
			ordemVO.setProperty("CODEMPNEGOC", codEmp);
			ordemVO.setProperty("CODCIDDESTINO", cidDestino);
			ordemVO.setProperty("CODCIDORIGEM", cidOrigem);
			ordemVO.setProperty("DHCOLETA", dtPrevColeta);
			ordemVO.setProperty("PESOSAIDA", qtdPesoTotal);
			ordemVO.setProperty("QUANTIDADESAIDA", qtdVolTotal);
			ordemVO.setProperty("CODPROD", codProdPrincipal);

			// Customizações
			if (ordemVO.containsProperty("AD_VLRMERCPROG"))
				ordemVO.setProperty("AD_VLRMERCPROG", vlrNotaTotal);
			if (ordemVO.containsProperty("AD_METCUBSAIDA"))
				ordemVO.setProperty("AD_METCUBSAIDA", qtdM3Total);
			if (ordemVO.containsProperty("AD_PESOPROGRAMADO"))
				ordemVO.setProperty("AD_PESOPROGRAMADO", qtdPesoTotal);

			if (mesmoParceiro) {
				ordemVO.setProperty("CODPARCCLI", codParc);
			}

			if (mesmoRemetente) {
				ordemVO.setProperty("CODPARCREM", codParcRem);
			}

			if (mesmoDestino) {
				ordemVO.setProperty("CODPARCDEST", codParcDest);
			}

			if (mesmoPedido) {
				ordemVO.setProperty("NUPED", nuPed);
			}

			if (mesmaSequencia) {
				ordemVO.setProperty("SEQROTEIRO", seqRoteiro);
			}

			PersistentLocalEntity persistentOrdem = dwfEntityFacade.createEntity("TmsOrdemCarregamento",
					(EntityVO) ordemVO);
			// The value object is read back after creation because NUORDEM is known only once the
			// entity is stored.
			ordemVO = (DynamicVO) persistentOrdem.getValueObject();

			// The links are created only after the order exists, since each one needs its NUORDEM.
			for (Element cteElem : ctesElem) {
				DynamicVO cteOrdemCargaVO = (DynamicVO) dwfEntityFacade
						.getDefaultValueObjectInstance("TmsCteOrdemCarregamento");
				cteOrdemCargaVO.setProperty("NUORDEM", ordemVO.asBigDecimal("NUORDEM"));
				cteOrdemCargaVO.setProperty("NUNOTA", XMLUtils.getAttributeAsBigDecimal(cteElem, "nuNota"));
				dwfEntityFacade.createEntity("TmsCteOrdemCarregamento", (EntityVO) cteOrdemCargaVO);
			}

			XMLUtils.setAttibuteValue(ctx.getBodyElement(), "nuOrdem", ordemVO.asBigDecimal("NUORDEM"));
		} finally {
			JapeSession.close(hnd);
		}
	}

    /**
     * Returns the freight value and the trimmed observation of a CT-e note. A null observation is
     * returned as an empty string.
     */
    public void getDadosCte() throws Exception {
		ServiceContext ctx = ServiceContext.getCurrent();
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimal(paramsElem, "nuNota");

			PersistentLocalEntity persistentNota = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota",
					new Object[]{ nuNota });
			DynamicVO notaVO = (DynamicVO) persistentNota.getValueObject();
			DynamicVO tipoOperacaoVO = notaVO.asDymamicVO("TipoOperacao");

			DynamicVO configTmsVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao",
					BigDecimal.ONE);

			// The ordered-freight service product is the default. It is replaced when the
			// operation type's CTE flag is N; only when CTE is not N does an NFSE flag of N pick
			// the NFS-e product.
			BigDecimal codServFrete = configTmsVO.asBigDecimal("CODPRODSERVFRETEPED");
			if ("N".equals(tipoOperacaoVO.asString("CTE"))) {
				codServFrete = configTmsVO.asBigDecimal("CODPRODSERVFRETE");
			} else if ("N".equals(tipoOperacaoVO.asString("NFSE"))) {
				codServFrete = configTmsVO.asBigDecimal("CODPRODSERVFRETENFSE");
			}

			// The freight is the net total of the note's items for that service product: for
			// example VLRTOT 100, VLRDESC 10, VLRREPRED 0, VLRSUBST 5 and VLRIPI 2 give 97. With
			// no matching items the sum is null and zero is returned.
			BigDecimal vlrFrete = BigDecimalUtil.getValueOrZero(
					NativeSql.getBigDecimal("SUM(VLRTOT - VLRDESC - VLRREPRED + VLRSUBST + VLRIPI)", "TGFITE",
							"NUNOTA = ? AND CODPROD = ?", new Object[]{ nuNota, codServFrete }));
			XMLUtils.setAttibuteValue(ctx.getBodyElement(), "vlrFrete", vlrFrete);
			XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "observacao",
					StringUtils.getNullAsEmpty(notaVO.asString("OBSERVACAO")).trim());

		} finally {
			JapeSession.close(hnd);
		}
	}

    /**
     * Updates the freight value and observation of a CT-e, using the route taken from the load
     * order's NUPED and SEQROTEIRO. A missing vlrFrete is read as zero.
     */
    public void alterarDadosCte() throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			ServiceContext ctx = ServiceContext.getCurrent();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
			BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");
			BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimal(paramsElem, "nuNota");
			BigDecimal vlrFrete = XMLUtils.getAttributeAsBigDecimalOrZero(paramsElem, "vlrFrete");
			String observacao = XMLUtils.getContentChildAsString(paramsElem, "observacao");

			// This session flag is set before the note is changed, so that the change runs within
			// that context.
			JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);

			DynamicVO ordemCargaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemCarga",
					new Object[]{ codEmp, ordemCarga });

			DynamicVO roteiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsRoteiro",
					new Object[]{ ordemCargaVO.asBigDecimal("NUPED"), ordemCargaVO.asBigDecimal("SEQROTEIRO") });

			alterarValorCte(nuNota, vlrFrete, observacao, roteiroVO);

			XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "mensagem", "Valores atualizado.");
		} finally {
			JapeSession.close(hnd);
		}
	}

    /**
     * Returns the insurer partner, policy and insurance responsible of a partner.
     */
    public void getInfoSeguro() throws Exception {
		ServiceContext ctx = ServiceContext.getCurrent();
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			BigDecimal codParc = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codParc");
			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");

			DynamicVO parcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", codParc);

			BigDecimal codParcSeg = parcVO.asBigDecimal("CODPARCSEG");
			String apolice = parcVO.asString("APOLICE");
			String responsavelSeguro = parcVO.asString("RESPONSAVELSEGURO");

			// Without partner insurance data, fall back to the company's
			if ((codParcSeg == null) && (codEmp != null)) {
				DynamicVO empVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", codEmp);
				codParcSeg = empVO.asBigDecimal("CODPARCSEG");
				apolice = empVO.asString("APOLICE");
				responsavelSeguro = empVO.asString("RESPONSAVELSEGURO");
			}

			XMLUtils.setAttibuteValue(ctx.getBodyElement(), "CODPARCSEG", codParcSeg);
			XMLUtils.setAttibuteValue(ctx.getBodyElement(), "APOLICE", apolice);
			XMLUtils.setAttibuteValue(ctx.getBodyElement(), "RESPONSAVELSEGURO", responsavelSeguro);
		} finally {
			JapeSession.close(hnd);
		}
	}

	private void alterarValorCte(BigDecimal nuNota, BigDecimal vlrFrete, String observacao, DynamicVO roteiroVO) throws Exception {
		//Vlr da nota
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		PersistentLocalEntity persistentNota = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[]{nuNota});
		DynamicVO notaVO = (DynamicVO)persistentNota.getValueObject();
		//verifica se é nfse
		DynamicVO tipoOperacaoVO = notaVO.asDymamicVO("TipoOperacao");
		// verifica se foi alterada a observação
		if( StringUtils.isNotEmpty(observacao) && !observacao.equals(notaVO.asString("OBSERVACAO")) ){
			// Stored trimmed, so the comparison above runs against the untrimmed input. A value
			// that differs only in surrounding spaces is written again.
			notaVO.setProperty("OBSERVACAO", observacao.trim());
			persistentNota.setValueObject((EntityVO) notaVO );
		}

		//Verifica se o vlr do frete esta diferente do original
		DynamicVO configTmsVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);
		BigDecimal codServFrete = configTmsVO.asBigDecimal("CODPRODSERVFRETEPED");
		if( "N".equals(tipoOperacaoVO.asString("CTE")) ){
			codServFrete = configTmsVO.asBigDecimal("CODPRODSERVFRETE");
		} else if( "N".equals(tipoOperacaoVO.asString("NFSE")) ){
			codServFrete = configTmsVO.asBigDecimal("CODPRODSERVFRETENFSE");
		}
		// Current freight as the summed net item value of the chosen freight service; if there is
		// no such item, the value is zero. The service code depends on the operation's CTE/NFSE
		// flags: the order default, then the CT-e service when CTE is "N", else the NFS-e service
		// when NFSE is "N".
		BigDecimal vlrFreteOrig = BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("SUM(VLRTOT - VLRDESC - VLRREPRED + VLRSUBST + VLRIPI)"
				, "TGFITE"
				, "NUNOTA = ? AND CODPROD = ?"
				, new Object[]{nuNota, codServFrete}));
		// Runs only when a positive freight differs from the current freight-item total. A zero,
		// negative or unchanged value leaves the items untouched; only the observation may change.
		if( vlrFrete.doubleValue() > 0 && !vlrFrete.equals(vlrFreteOrig) ){
			//Verifica se possui pedagio no cte
			BigDecimal vlrPedagio = BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("SUM(VLRTOT - VLRDESC - VLRREPRED + VLRSUBST + VLRIPI)"
					, "TGFITE"
					, "NUNOTA = ? AND CODPROD = ?"
					, new Object[]{nuNota, configTmsVO.asBigDecimal("CODPRODSERVPEDAGIO")}));

			// Calcula o valor do frete retirando o advalorem se ele já vier incluso
			if("S".equals(roteiroVO.asString("ADVALOREMINCLUSO"))){
				BigDecimal vlrAdValorem = BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("SUM(VLRTOT - VLRDESC - VLRREPRED + VLRSUBST + VLRIPI)"
						, "TGFITE"
						, "NUNOTA = ? AND CODPROD = ?"
						, new Object[]{nuNota, configTmsVO.asBigDecimal("CODPRODSERVADVALOREM")}));
				// When ad valorem is already included in the route price, the ad valorem item
				// value is subtracted here. This keeps it from being counted twice in the freight
				// unit price.
				vlrFrete = vlrFrete.subtract(vlrAdValorem);
			}

			CACHelper cacHelper = new CACHelper();

			// Altera o frete
			Collection<DynamicVO> itensServicoFrete = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemNota"
					, "this.NUNOTA = ? AND this.CODPROD = ?", new Object[]{nuNota, codServFrete}));
			if( itensServicoFrete.size() > 0 ){
				if( !"S".equals(roteiroVO.asString("ICMSINCLUSO")) ){
					//Remove o serviço do destaque do icms
					BigDecimal codServICMS = configTmsVO.asBigDecimal("CODPRODSERVICMS");
					if( codServICMS == null ){
						throw new Exception("Não será possível gerar o CT-e. É necessário configurar o 'Serviço Destacar ICMS' na tela 'Configuração' do TMS.");
					}
					// Removes the existing "destacar ICMS" item before the freight is changed. If
					// it were kept, the old tax would stay in VLRNOTA and be grossed up again
					// below.
					dwfEntityFacade.removeByCriteria(new FinderWrapper("ItemNota"
							, "this.NUNOTA = ? AND this.CODPROD = ?", new Object[]{nuNota, codServICMS}));
				}

				if( !"S".equals(roteiroVO.asString("ISSINCLUSO")) ){
					//Remove o serviço do destaque do iss
					BigDecimal codServISS = configTmsVO.asBigDecimal("CODPRODSERVISS");
					if( codServISS == null ){
						throw new Exception("Não será possível gerar o CT-e. É necessário configurar o 'Serviço Destacar ISS' na tela 'Configuração' do TMS.");
					}
					// Removes the existing "destacar ISS" item for the same reason. The configured
					// service must exist, otherwise the method throws before anything is removed.
					dwfEntityFacade.removeByCriteria(new FinderWrapper("ItemNota"
							, "this.NUNOTA = ? AND this.CODPROD = ?", new Object[]{nuNota, codServISS}));
				}

				// Only the first matching freight item is updated, to quantity 1 with unit price
				// vlrFrete. Any further items with the same service are left as they are.
				DynamicVO itemVO = (DynamicVO)itensServicoFrete.iterator().next();
				itemVO.setProperty("QTDNEG", BigDecimal.ONE);
				itemVO.setProperty("VLRUNIT", vlrFrete);
				CentralItemNota centralItemNota = new CentralItemNota();
				centralItemNota.recalcularValores("QTDNEG", "0", itemVO, nuNota);
				List<DynamicVO> itensToUpdate = new ArrayList<DynamicVO>();
				itensToUpdate.add(itemVO);
				BarramentoRegra.DadosBarramento dadosBarramento = cacHelper.incluirAlterarItem(nuNota, ServiceContext.getCurrent(), null,  false, itensToUpdate);
				Collection<Exception> erros = dadosBarramento.getErros();
				if( erros.size() > 0 ){
					throw new Exception("Não foi possível alterar o CT-e/NFS-e. Erro solicitado: " + erros.iterator().next());
				}

				// This runs only after the freight item has been saved, and the header is re-read
				// first. VLRNOTA must already reflect the new freight and the removal of the old
				// ICMS item, otherwise the tax would be computed on stale totals.
				if( !"S".equals(roteiroVO.asString("ICMSINCLUSO")) ){
					//Adiciona o ICMS
					BigDecimal codServICMS = configTmsVO.asBigDecimal("CODPRODSERVICMS");
					Element itensElem = new Element("itens");
					itensElem.setAttribute("ATUALIZACAO_ONLINE", "false");
					DynamicVO cabVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
					// Reloads the freight item by its SEQUENCIA, because ALIQICMS is only valid
					// after recalcularValores and incluirAlterarItem have run.
					itemVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[]{nuNota, itemVO.asBigDecimal("SEQUENCIA")});
					BigDecimal vlrNota = cabVO.asBigDecimalOrZero("VLRNOTA");
					BigDecimal aliquota = itemVO.asBigDecimalOrZero("ALIQICMS");
					// Deduz o valor do pedagio, se necessário
					if( "DEDUZIR".equals(roteiroVO.asString("PEDAGIOBASEICMS")) ){
						// With "DEDUZIR", the toll is taken out of the note value before the ICMS
						// gross-up.
						vlrNota = vlrNota.subtract(vlrPedagio);
					}
					// Grosses the note value up so the ICMS is computed "por dentro": total =
					// vlrNota / ((100 - aliquota) / 100). Example: vlrNota 880, aliquota 12 gives
					// 880 / 0.88 = 1000. An aliquota of 100 makes the divisor zero and the
					// division throws.
					BigDecimal vlrTotal = vlrNota.divide(BigDecimalUtil.CEM_VALUE.subtract(aliquota).divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX),BigDecimalUtil.MATH_CTX);
					// Applies the rate to the grossed-up total and rounds to 2 places. In the
					// example, 1000 * 0.12 = 120.00. A zero aliquota yields zero, and then no ICMS
					// item is added.
					vlrTotal = BigDecimalUtil.getRounded(vlrTotal.multiply(aliquota.divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX)), 2);
					if( vlrTotal.doubleValue() > 0 ){
						DynamicVO prodIcmsVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Servico", new Object[]{codServICMS});
						Element itemElem = new Element("item");
						XMLUtils.addContentElement(itemElem, "NUNOTA", nuNota);
						// An empty SEQUENCIA makes incluirAlterarItem insert a new item instead of
						// updating one.
						XMLUtils.addContentElement(itemElem, "SEQUENCIA", "");
						XMLUtils.addContentElement(itemElem, "CODPROD", codServICMS);
						XMLUtils.addContentElement(itemElem, "CODVOL", prodIcmsVO.asString("CODVOL"));
						XMLUtils.addContentElement(itemElem, "QTDNEG", BigDecimal.ONE);
						XMLUtils.addContentElement(itemElem, "PERCDESC", BigDecimal.ZERO);
						XMLUtils.addContentElement(itemElem, "VLRDESC", BigDecimal.ZERO);
						XMLUtils.addContentElement(itemElem, "VLRUNIT", BigDecimalUtil.getRounded(vlrTotal, prodIcmsVO.asInt("DECVLR")));
						XMLUtils.addContentElement(itemElem, "VLRTOT", BigDecimalUtil.getRounded(vlrTotal, prodIcmsVO.asInt("DECVLR")));
						// The tax value goes in VLRUNIT, VLRTOT and VLRICMS alike, each rounded to
						// the service's DECVLR decimals.
						XMLUtils.addContentElement(itemElem, "VLRICMS", BigDecimalUtil.getRounded(vlrTotal, prodIcmsVO.asInt("DECVLR")));
						itensElem.addContent(itemElem);

						dadosBarramento = cacHelper.incluirAlterarItem(nuNota, ServiceContext.getCurrent(), itensElem, false);
						erros = dadosBarramento.getErros();
						if( erros.size() > 0 ){
							// The first error from the rule bus is rethrown unchanged. Pending
							// releases or client events also abort the process, because the CT-e
							// cannot be finished without them.
							throw erros.iterator().next();
						}
						Collection<LiberacaoSolicitada> liberacoes = dadosBarramento.getLiberacoesSolicitadas();
						if( liberacoes.size() > 0 ){
							throw new Exception("Não foi possível gerar o CT-e. Solicitação de liberação gerada: " + ((LiberacaoSolicitada)liberacoes.iterator().next()).getDescricao());
						}
						Collection<ClientEvent> clientEvents = dadosBarramento.getClientEvents();
						if( clientEvents.size() > 0 ){
							throw new Exception("Não foi possível gerar o CT-e. Evento solicitado: " + ((ClientEvent)clientEvents.iterator().next()).getEventID());
						}
					}
				}

				// Se informou que deverá considerar o valor do pedágio na base do icms do frete
				if( StringUtils.getEmptyAsNull(roteiroVO.asString("PEDAGIOBASEICMS")) != null && vlrPedagio.doubleValue() != 0D ){
					//Localiza o serviço e altera a base do ICMS
					itensServicoFrete = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemNota"
							, "this.NUNOTA = ? AND this.CODPROD = ?", new Object[]{nuNota, codServFrete}));
					if( itensServicoFrete.size() > 0 ){
						itemVO = (DynamicVO)itensServicoFrete.iterator().next();
						BigDecimal novaBase = itemVO.asBigDecimal("BASEICMS");
						// With "SOMAR", the toll is added to the base unless a separate toll item
						// exists on the note. Any other non-empty value subtracts the toll.
						if( "SOMAR".equals(roteiroVO.asString("PEDAGIOBASEICMS")) ){
							//Se o serviço do pedagio tiver no ctr, não deve somar na base
							Collection<DynamicVO> itensPedagioFrete = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemNota"
									, "this.NUNOTA = ? AND this.CODPROD = ?", new Object[]{nuNota, configTmsVO.asBigDecimalOrZero("CODPRODSERVPEDAGIO")}));
							if( itensPedagioFrete.size() == 0 ){
								novaBase = novaBase.add(vlrPedagio);
							}
						} else {
							novaBase = novaBase.subtract(vlrPedagio);
						}
						// The base is clamped at zero, so subtracting the toll can never make it
						// negative.
						if( novaBase.doubleValue() < 0 ){
							novaBase = BigDecimal.ZERO;
						}
						// Recalculates and saves only when the base has actually changed, which
						// avoids an extra round trip through the rule bus.
						if( novaBase.doubleValue() != itemVO.asBigDecimal("BASEICMS").doubleValue() ){
							itemVO.setProperty("BASEICMS", novaBase);
							centralItemNota = new CentralItemNota();
							centralItemNota.recalcularValores("BASEICMS", "0", itemVO, nuNota);
							itensToUpdate = new ArrayList<DynamicVO>();
							itensToUpdate.add(itemVO);
							dadosBarramento = cacHelper.incluirAlterarItem(nuNota, ServiceContext.getCurrent(), null, false, itensToUpdate);
							erros = dadosBarramento.getErros();
							if( erros.size() > 0 ){
								throw new Exception("Não foi possível gerar o CT-e. Erro solicitado: " + erros.iterator().next());
							}
						}
					}
				}

				if( !"S".equals(roteiroVO.asString("ISSINCLUSO")) ){
					//Adiciona o iss
					Element itensElem = new Element("itens");
					itensElem.setAttribute("ATUALIZACAO_ONLINE", "false");

					DynamicVO cabVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
					Collection<DynamicVO> itensCte = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemNota"
							, "this.NUNOTA = ? AND nullValue(this.ALIQISS, 0) > 0", new Object[]{nuNota}));
					// Stays zero when no item has ALIQISS > 0. The guard below then skips adding
					// the ISS item, and no exception is raised.
					BigDecimal aliquota = BigDecimal.ZERO;
					if( itensCte.size() > 0 ){
						itemVO = (DynamicVO)itensCte.iterator().next();
						aliquota = itemVO.asBigDecimalOrZero("ALIQISS");
					}
					BigDecimal vlrNota = cabVO.asBigDecimalOrZero("VLRNOTA").add(cabVO.asBigDecimalOrZero("VLRISS"));
					// Same gross-up as for ICMS, but VLRISS is added back into the note value
					// first. Example: 950 + 0 at 5% gives 950 / 0.95 = 1000, and then 1000 * 0.05
					// = 50.00 further down.
					BigDecimal vlrTotal = vlrNota.divide(BigDecimalUtil.CEM_VALUE.subtract(aliquota).divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX),BigDecimalUtil.MATH_CTX);
					if( aliquota.doubleValue() > 0 && vlrTotal.doubleValue() > 0 ){
						BigDecimal codServISS = configTmsVO.asBigDecimal("CODPRODSERVISS");
						if( codServISS == null ){
							throw new Exception("Não será possível gerar o CT-e. É necessário configurar o 'Serviço Destacar ISS' na tela 'Configuração' do TMS.");
						}
						vlrTotal = BigDecimalUtil.getRounded(vlrTotal.multiply(aliquota.divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX)), 2);

						DynamicVO prodIssVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Servico", new Object[]{codServISS});

						Element itemElem = new Element("item");
						XMLUtils.addContentElement(itemElem, "NUNOTA", nuNota);
						XMLUtils.addContentElement(itemElem, "SEQUENCIA", "");
						XMLUtils.addContentElement(itemElem, "CODPROD", codServISS);
						XMLUtils.addContentElement(itemElem, "CODVOL", prodIssVO.asString("CODVOL"));
						XMLUtils.addContentElement(itemElem, "QTDNEG", BigDecimal.ONE);
						XMLUtils.addContentElement(itemElem, "PERCDESC", BigDecimal.ZERO);
						XMLUtils.addContentElement(itemElem, "VLRDESC", BigDecimal.ZERO);
						XMLUtils.addContentElement(itemElem, "VLRUNIT", BigDecimalUtil.getRounded(vlrTotal, prodIssVO.asInt("DECVLR")));
						XMLUtils.addContentElement(itemElem, "VLRTOT", BigDecimalUtil.getRounded(vlrTotal, prodIssVO.asInt("DECVLR")));
						XMLUtils.addContentElement(itemElem, "VLRICMS", BigDecimalUtil.getRounded(vlrTotal, prodIssVO.asInt("DECVLR")));
						itensElem.addContent(itemElem);

						dadosBarramento = cacHelper.incluirAlterarItem(nuNota, ServiceContext.getCurrent(), itensElem, false);
						erros = dadosBarramento.getErros();
						if( erros.size() > 0 ){
							throw erros.iterator().next();
						}
						Collection<LiberacaoSolicitada> liberacoes = dadosBarramento.getLiberacoesSolicitadas();
						if( liberacoes.size() > 0 ){
							throw new Exception("Não foi possível gerar o CT-e. Solicitação de liberação gerada: " + ((LiberacaoSolicitada)liberacoes.iterator().next()).getDescricao());
						}
						Collection<ClientEvent> clientEvents = dadosBarramento.getClientEvents();
						if( clientEvents.size() > 0 ){
							throw new Exception("Não foi possível gerar o CT-e. Evento solicitado: " + ((ClientEvent)clientEvents.iterator().next()).getEventID());
						}
					}
				}
			} else {
				// Fails when the note has no item of the configured freight service, because there
				// is nothing to reprice.
				throw new Exception("Não foi localizado serviço de transporte de frete para o ct-e/NFS-e selecionado.");
			}
		}
	}
}
