package br.com.meldaria.logistica.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.helper.ConfiguracaoRecursoHelper;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.util.Collection;
import org.jdom.Document;
import org.jdom.Element;

public class OrdemCargaTMSService {

	public static final BigDecimal PESO_PALLET = BigDecimal.valueOf(0.01);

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
}
