/*
 * Turns tyre moves into commercial notes and keeps each tyre's mileage and movement history. A
 * transfer goes through incluirTransferencia, which resolves vehicle, driver, cost centre and
 * company settings, then calls incluirCabecalho to create the note header and incluirItem to add
 * the item lines and the tyre link. Both steps go through the commercial central (CACHelper) and
 * need the session flags set just before them. The static helpers map company location codes to
 * event codes, build and confirm a one-item note, add kilometres to tyre lives and write history
 * rows, each with its own facade or service context.
 */
package br.com.meldaria.logistica.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.CentralFaturamento;
import br.com.meldaria.modelcore.comercial.ConfirmacaoNotaHelper;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Collection;

import org.jdom.Element;

public class ControlePneusHelper {
	
	/**
	 * Single-letter location keys read by getCodLocal; each letter selects one location field of
	 * the company record.
	 */
	public static final String LOCAL_ESTOQUE = "E";
	public static final String LOCAL_SUCATA = "S";
	public static final String LOCAL_DESCARTE = "D";
	public static final String LOCAL_RECAPE = "R";
	public static final String LOCAL_VEICULO = "V";
	public static final String ATUAL_TRANSF_BEM = "T";
	
	/**
	 * Event codes returned by getEventoEntradaFromCodLocal and getEventoSaidaFromCodLocal. Entry
	 * and exit codes come in pairs per location, but the sucata and descarte pairs interleave
	 * (1007/1009 and 1008/1010).
	 */
	public static final BigDecimal EVENTO_ENTRADA_ESTOQUE = BigDecimal.valueOf(1001);
	public static final BigDecimal EVENTO_SAIDA_ESTOQUE = BigDecimal.valueOf(1002);
	
	public static final BigDecimal EVENTO_ENTRADA_POSICAO = BigDecimal.valueOf(1003);
	public static final BigDecimal EVENTO_SAIDA_POSICAO = BigDecimal.valueOf(1004);
	
	public static final BigDecimal EVENTO_ENTRADA_RECAPE = BigDecimal.valueOf(1005);
	public static final BigDecimal EVENTO_SAIDA_RECAPE = BigDecimal.valueOf(1006);
	
	public static final BigDecimal EVENTO_ENTRADA_SUCATA = BigDecimal.valueOf(1007);
	public static final BigDecimal EVENTO_SAIDA_SUCATA = BigDecimal.valueOf(1009);
	
	public static final BigDecimal EVENTO_ENTRADA_DESCARTE = BigDecimal.valueOf(1008);
	public static final BigDecimal EVENTO_SAIDA_DESCARTE = BigDecimal.valueOf(1010);
	
	/**
	 * Accepted tyre statuses; buildControlePneu rejects anything else and passes these strings on
	 * unchanged as the item's CONTROLE value.
	 */
	public static final String STATUS_NOVO = "NOVO";
	public static final String STATUS_USADO = "USADO";
	public static final String STATUS_RECAPADO_NOVO = "REC. NOVO";
	public static final String STATUS_RECAPADO_USADO = "REC. USADO";
	
	public static final String TIPO_ESTEPE_SIMPLES = "ES";
	public static final String TIPO_ESTEPE_DUPLO= "ED";
	
	/**
	 * Facade and service context for the instance methods only; the static methods take a facade
	 * argument, fetch one from EntityFacadeFactory, or use ServiceContext.getCurrent().
	 */
	private EntityFacade dwfEntityFacade;
	private ServiceContext ctx;
	
	/**
	 * SimpleDateFormat is not thread-safe, so every use below formats with a clone rather than the
	 * shared instance.
	 */
	private final static SimpleDateFormat ddMMyyyy = new SimpleDateFormat("dd/MM/yyyy");
	private final static SimpleDateFormat frmDataHora = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	
	public ControlePneusHelper(EntityFacade dwfEntityFacade, ServiceContext ctx) {
		this.ctx = ctx;
		this.dwfEntityFacade = dwfEntityFacade;
	}
	
	/**
	 * Shorter form with no driver and no discount data; the driver then comes from the vehicle
	 * record, and the AD_ discount fields and CODEMPNEGOC logic depend only on the arguments
	 * given.
	 */
	public BigDecimal incluirTransferencia(DynamicVO produtoVO, BigDecimal codEmp, BigDecimal novaCodEmp,
			String numeroFogo, String statusPneu, String statusTransf, 
			BigDecimal codLocalOrig, BigDecimal codLocalDest,
			BigDecimal codVeiculo) throws Exception {
		return incluirTransferencia(produtoVO, codEmp, novaCodEmp, numeroFogo, statusPneu, statusTransf,
				codLocalOrig, codLocalDest, codVeiculo, null, null, null, null);
	}	
	
	/**
	 * Returns the new note number (NUNOTA). Throws before any note is written if the status, the
	 * transfer TOP or the transfer nature is invalid; after the header exists, item errors are
	 * thrown as well.
	 */
	public BigDecimal incluirTransferencia(DynamicVO produtoVO, BigDecimal codEmp, BigDecimal novaCodEmp,
			String numeroFogo, String statusPneu, String statusTransf, 
			BigDecimal codLocalOrig, BigDecimal codLocalDest,
			BigDecimal codVeiculo, BigDecimal codMotorista,
			String tipoDesconto, BigDecimal vlrDesconto, BigDecimal qtdParcelas) throws Exception {
		
		// codProjeto is never assigned, so the header always carries a null CODPROJ.
		BigDecimal codCencus = null;
		BigDecimal codProjeto = null;
		
		// Without a vehicle, the cost centre can only come from the company and the driver only
		// from the caller.
		if(codVeiculo!=null) {
			
			// Se o veículo faz parte de uma composição, usa o cavalo (CODVEICULO) da composição
			Collection<DynamicVO> composicao = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsComposicao",
					"this.CODVEICULO = ? OR this.CARRETA1 = ? OR this.CARRETA2 = ? OR this.CARRETA3 = ?",
					new Object[] { codVeiculo, codVeiculo, codVeiculo, codVeiculo }));
			// When the vehicle is a trailer or lead vehicle of a composition, the first match's
			// CODVEICULO replaces it. Example: trailer 55 in a composition whose CODVEICULO is 10
			// means vehicle 10 supplies cost centre, driver and the header's CODVEICULO.
			if (composicao.size() > 0) {
				DynamicVO composicaoVO = composicao.iterator().next();
				codVeiculo = composicaoVO.asBigDecimal("CODVEICULO");
			}
			
			DynamicVO veiculoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", new Object[] {codVeiculo});
			codCencus = veiculoVO.asBigDecimal("CODCENCUS");
			// A driver passed in by the caller wins over the vehicle's own driver.
			if(codMotorista==null) {
				codMotorista = veiculoVO.asBigDecimal("CODMOTORISTA");
			}
			
		}
		
		DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", new Object[] { codEmp });
		
		// OrZero turns missing settings into zero, which the checks below treat as not configured.
		BigDecimal codTopTransf = empresaVO.asBigDecimalOrZero("CODTOPTRANSF");
		BigDecimal codNat = empresaVO.asBigDecimalOrZero("CODNATTRANSF");
		
		// A company transfer cost centre, when present, overrides the vehicle's cost centre.
		BigDecimal centroResultado = empresaVO.asBigDecimal("CODCENCUSTRANSF");
		if(centroResultado!=null) {
			codCencus = centroResultado;
		}
		
		// Both statuses are validated here, so an unknown status is reported before any missing
		// TOP or nature.
		String controle = buildControlePneu(statusPneu);
		String controleDest = buildControlePneu(statusTransf);
		
		if (codTopTransf.intValue()==0) {
			throw new Exception(String.format("TOP de transferência não configurada para Empresa %s, Verifique.", codEmp.toString()));	
		}
		
		if (codNat.intValue()==0) {
			throw new Exception(String.format("Natureza não configurada para Empresa %s, Verifique.", codEmp.toString()));	
		}
		
		CACHelper cacHelper = new CACHelper();
		
		// These flags go into the session context before the first central call, so they are
		// already set for both the header and the item inclusion.
		JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE); 
		JapeSessionContext.putProperty("me.handz.transporte.ControlePneusHelper", Boolean.TRUE);
		
		BigDecimal nuNota = incluirCabecalho(cacHelper, codEmp, novaCodEmp, codTopTransf, codCencus, codNat, codMotorista, codProjeto, codVeiculo, 
				tipoDesconto, vlrDesconto, qtdParcelas);
		
		// incluirCabecalho returns null only when the header key has no NUNOTA field.
		if (nuNota==null) {
			throw new Exception("Não foi possível incluir a nota de transferência.");
		}
		
		incluirItem(cacHelper, nuNota, produtoVO.asBigDecimal("CODPROD"), numeroFogo, produtoVO.asString("CODVOL"), codLocalOrig, codLocalDest, controle, controleDest);
		
		return nuNota;
	}
	

	/**
	 * Builds the header XML with an empty NUNOTA so the central assigns the number, sends it
	 * through CACHelper, and reads the new number back from the primary key the central reports.
	 */
	private BigDecimal incluirCabecalho(CACHelper cacHelper, BigDecimal codEmp, BigDecimal novaCodEmp, BigDecimal codTop, BigDecimal codCR,
			BigDecimal codNat, BigDecimal codMotorista, BigDecimal codProjeto, BigDecimal codVeiculo,
			String tipoDesconto, BigDecimal vlrDesconto, BigDecimal qtdParcelas) throws Exception {
		
		// Takes the first TOP found; if none matches codTop, iterator().next() throws
		// NoSuchElementException.
		Collection<DynamicVO> topsVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?", new Object[] {codTop}));
		DynamicVO topVO = topsVO.iterator().next();
		
		Element elemCabecalho = new Element("Cabecalho");
		XMLUtils.addContentElement(elemCabecalho, "NUNOTA", "");
		XMLUtils.addContentElement(elemCabecalho, "CODEMP", codEmp);
		XMLUtils.addContentElement(elemCabecalho, "CODTIPVENDA", BigDecimal.ZERO);
		XMLUtils.addContentElement(elemCabecalho, "CODPARC", BigDecimal.ZERO);
		XMLUtils.addContentElement(elemCabecalho, "CODMOTORISTA", codMotorista);
		XMLUtils.addContentElement(elemCabecalho, "DTNEG", ((SimpleDateFormat) ddMMyyyy.clone()).format(TimeUtils.getNow()));
		XMLUtils.addContentElement(elemCabecalho, "CODTIPOPER", topVO.asBigDecimal("CODTIPOPER"));
		// DHTIPOPER carries the TOP's DHALTER timestamp, formatted with date and time, alongside
		// CODTIPOPER.
		XMLUtils.addContentElement(elemCabecalho, "DHTIPOPER", ((SimpleDateFormat) frmDataHora.clone()).format(topVO.asTimestamp("DHALTER")));
		XMLUtils.addContentElement(elemCabecalho, "CODVEND", BigDecimal.ZERO);
		XMLUtils.addContentElement(elemCabecalho, "TIPMOV", topVO.asString("TIPMOV"));
		XMLUtils.addContentElement(elemCabecalho, "CODCENCUS", codCR);
		XMLUtils.addContentElement(elemCabecalho, "CODNAT", codNat);
		XMLUtils.addContentElement(elemCabecalho, "CODPROJ", codProjeto);
		XMLUtils.addContentElement(elemCabecalho, "CODVEICULO", codVeiculo);
		// Optional fields are added only when non-null, so their elements are absent from the XML
		// rather than empty.
		if(tipoDesconto!=null) {
			XMLUtils.addContentElement(elemCabecalho, "AD_TIPODESCONTO", tipoDesconto);
		}
		
		if(vlrDesconto!=null) {
			XMLUtils.addContentElement(elemCabecalho, "AD_VLRDESCONTO", vlrDesconto);
		}
		
		if(qtdParcelas!=null) {
			XMLUtils.addContentElement(elemCabecalho, "AD_QTDPARCELAS", qtdParcelas);
		}
		
		// novaCodEmp goes into CODEMPNEGOC; the note itself stays under codEmp.
		if(novaCodEmp!=null) {
			XMLUtils.addContentElement(elemCabecalho, "CODEMPNEGOC", novaCodEmp);
		}
		
		BarramentoRegra barra = cacHelper.incluirAlterarCabecalho(this.ctx, elemCabecalho);
		EntityPropertyDescriptor[] fds = barra.getState().getDao().getSQLProvider().getPkObjectUID().getFieldDescriptors();
		Collection<EntityPrimaryKey> pksEnvolvidas = barra.getDadosBarramento().getPksEnvolvidas();
		
		// Localiza o NUNOTA gerado entre os campos da chave primária do cabeçalho
		EntityPrimaryKey cabKey = pksEnvolvidas.iterator().next();
		// Finds the position of NUNOTA among the key's field descriptors and reads the value at
		// the same position in the first involved key. Example: descriptors [NUNOTA] and values
		// [4512] give 4512.
		for(int  i = 0; i < fds.length; i++) {
			EntityPropertyDescriptor cabEntity = fds[i];
			if("NUNOTA".equals(cabEntity.getField().getName())) {
				return new BigDecimal(cabKey.getValues()[i].toString());
			}
		}
		
		return null;
	}
	
	
	/**
	 * Adds the items of note nuNota, raises the first error the central reports, and then links
	 * the tyre's fire number to the note.
	 */
	private void incluirItem(CACHelper cacHelper, BigDecimal nuNota, BigDecimal codProdImob, 
			String numeroFogo, String codVol, 
			BigDecimal codLocalOrig, BigDecimal codLocalDest,
			String controle, String controleDest) throws Exception {

		// Set in JapeSession, unlike the two flags set earlier in JapeSessionContext.
		JapeSession.putProperty("ItemNota.incluindo.alterando.pela.central", Boolean.TRUE);
		
		// The note is reloaded because its TIPMOV chooses the item layout and its STATUSNOTA is
		// copied below.
		DynamicVO notaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
		
		Element itensElem = new Element("itens");
		itensElem.setAttribute("ATUALIZACAO_ONLINE", "false");
		
		// With TIPMOV "F" the move is sent as two lines: one from the origin location with the old
		// status and ATUALESTOQUE -1, and one carrying the destination location and new status
		// with ATUALESTOQUE 1. Both use the CODLOCALORIG tag.
		if("F".equals(notaVO.asString("TIPMOV"))) {
		
			Element itemElem = new Element("item");
			XMLUtils.addContentElement(itemElem, "SEQUENCIA", "");
			XMLUtils.addContentElement(itemElem, "NUNOTA", nuNota);
			XMLUtils.addContentElement(itemElem, "CODPROD", codProdImob);
			XMLUtils.addContentElement(itemElem, "CODVOL", codVol);
			XMLUtils.addContentElement(itemElem, "QTDNEG", BigDecimalUtil.valueOf(1.0));
			XMLUtils.addContentElement(itemElem, "PERCDESC", "0");
			XMLUtils.addContentElement(itemElem, "VLRDESC", "0");
			XMLUtils.addContentElement(itemElem, "CONTROLE", controle);
			XMLUtils.addContentElement(itemElem, "CODLOCALORIG", codLocalOrig);
			XMLUtils.addContentElement(itemElem, "USOPROD", "M");
			XMLUtils.addContentElement(itemElem, "ATUALESTOQUE", "-1");
			itensElem.addContent(itemElem);
			
			itemElem = new Element("item");
			XMLUtils.addContentElement(itemElem, "SEQUENCIA", "");
			XMLUtils.addContentElement(itemElem, "NUNOTA", nuNota);
			XMLUtils.addContentElement(itemElem, "CODPROD", codProdImob);
			XMLUtils.addContentElement(itemElem, "CODVOL", codVol);
			XMLUtils.addContentElement(itemElem, "QTDNEG", BigDecimalUtil.valueOf(1.0));
			XMLUtils.addContentElement(itemElem, "PERCDESC", "0");
			XMLUtils.addContentElement(itemElem, "VLRDESC", "0");
			XMLUtils.addContentElement(itemElem, "CONTROLE", controleDest);
			XMLUtils.addContentElement(itemElem, "CODLOCALORIG", codLocalDest);
			XMLUtils.addContentElement(itemElem, "USOPROD", "V");
			XMLUtils.addContentElement(itemElem, "ATUALESTOQUE", "1");
			itensElem.addContent(itemElem);
			
			// Only the first error is thrown; any further ones are dropped.
			BarramentoRegra.DadosBarramento dadosBarramento = cacHelper.incluirAlterarItem(nuNota, this.ctx, itensElem, true);
			Collection<Exception> erros = dadosBarramento.getErros();
			
			if (erros.size() <= 0) {
				
				// Links sequence 1 to sequence 2 of the same note. The values are fixed, so they
				// match the two lines only if the central numbers them 1 and 2 in the order sent.
				DynamicVO compraVendavariosPedidoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("CompraVendavariosPedido");
				compraVendavariosPedidoVO.setProperty("NUNOTA", nuNota);
				compraVendavariosPedidoVO.setProperty("NUNOTAORIG", nuNota);
				compraVendavariosPedidoVO.setProperty("SEQUENCIA", BigDecimal.valueOf(1));
				compraVendavariosPedidoVO.setProperty("SEQUENCIAORIG", BigDecimal.valueOf(2));
				compraVendavariosPedidoVO.setProperty("QTDATENDIDA", BigDecimal.ZERO);
				compraVendavariosPedidoVO.setProperty("CUSATEND", BigDecimal.ZERO);
				compraVendavariosPedidoVO.setProperty("ORDEMPROD", BigDecimal.ZERO);
				compraVendavariosPedidoVO.setProperty("STATUSNOTA", notaVO.asString("STATUSNOTA"));
				dwfEntityFacade.createEntity("CompraVendavariosPedido", (EntityVO)compraVendavariosPedidoVO);
			} else {
				throw (Exception) erros.iterator().next();
			}
			
		} else {

			// Any other TIPMOV sends a single line that carries origin and destination locations
			// and both statuses.
			Element itemElem = new Element("item");
			XMLUtils.addContentElement(itemElem, "SEQUENCIA", "");
			XMLUtils.addContentElement(itemElem, "NUNOTA", nuNota);
			XMLUtils.addContentElement(itemElem, "CODPROD", codProdImob);
			XMLUtils.addContentElement(itemElem, "CODVOL", codVol);
			XMLUtils.addContentElement(itemElem, "QTDNEG", BigDecimalUtil.valueOf(1.0));
			XMLUtils.addContentElement(itemElem, "CONTROLE", controle);
			XMLUtils.addContentElement(itemElem, "CODLOCALORIG", codLocalOrig);
			XMLUtils.addContentElement(itemElem, "CONTROLEDEST", controleDest);
			XMLUtils.addContentElement(itemElem, "CONTROLEDESTTMS", controleDest);
			XMLUtils.addContentElement(itemElem, "CODLOCALDEST", codLocalDest);
			itensElem.addContent(itemElem);
			
			BarramentoRegra.DadosBarramento dadosBarramento = cacHelper.incluirAlterarItem(nuNota, this.ctx, itensElem, true);
			Collection<Exception> erros = dadosBarramento.getErros();
			
			if (erros.size() > 0) {
				throw (Exception) erros.iterator().next();
			}
		}
		
		// The tyre link is always written with SEQUENCIA 1, whichever branch ran.
		DynamicVO itemPneuVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("TcfItemPneu");
		itemPneuVO.setProperty("NUNOTA", nuNota);
		itemPneuVO.setProperty("SEQUENCIA", BigDecimal.ONE);
		itemPneuVO.setProperty("NUMEROFOGO", numeroFogo);
		itemPneuVO.setProperty("CODPROD", codProdImob);
		
		dwfEntityFacade.createEntity("TcfItemPneu", (EntityVO)itemPneuVO);
		
	}
	
	/**
	 * Checks the company's location fields in a fixed order and returns the entry event of the
	 * first one equal to codLocal, or null when none match. Example: CODLOCEST 100 and CODLOCREC
	 * 200 with codLocal 200 give 1005. BigDecimal.equals is scale-sensitive, so 200 and 200.0 do
	 * not match. Unset fields read as zero, so a zero codLocal matches the first unset one. A null
	 * codLocal throws NullPointerException.
	 */
	public static BigDecimal getEventoEntradaFromCodLocal(BigDecimal codLocal, DynamicVO empresaVO) throws Exception {
		BigDecimal codEvento = null;
		
		if(codLocal.equals(empresaVO.asBigDecimalOrZero("CODLOCEST"))) {
			codEvento = EVENTO_ENTRADA_ESTOQUE;
		} else if(codLocal.equals(empresaVO.asBigDecimalOrZero("CODLOCREC"))) {
			codEvento = EVENTO_ENTRADA_RECAPE;
		} else if(codLocal.equals(empresaVO.asBigDecimalOrZero("CODLOCSUC"))) {
			codEvento = EVENTO_ENTRADA_SUCATA;
		} else if(codLocal.equals(empresaVO.asBigDecimalOrZero("CODLOCDES"))) {
			codEvento = EVENTO_ENTRADA_DESCARTE;
		} else if(codLocal.equals(empresaVO.asBigDecimalOrZero("CODLOCVEI"))) {
			codEvento = EVENTO_ENTRADA_POSICAO;
		}
		
		return codEvento;
	}
	
	/**
	 * Same lookup order and matching rules as getEventoEntradaFromCodLocal, returning the exit
	 * event instead.
	 */
	public static BigDecimal getEventoSaidaFromCodLocal(BigDecimal codLocal, DynamicVO empresaVO) throws Exception {
		BigDecimal codEvento = null;
		
		if(codLocal.equals(empresaVO.asBigDecimalOrZero("CODLOCEST"))) {
			codEvento = EVENTO_SAIDA_ESTOQUE;
		} else if(codLocal.equals(empresaVO.asBigDecimalOrZero("CODLOCREC"))) {
			codEvento = EVENTO_SAIDA_RECAPE;
		} else if(codLocal.equals(empresaVO.asBigDecimalOrZero("CODLOCSUC"))) {
			codEvento = EVENTO_SAIDA_SUCATA;
		} else if(codLocal.equals(empresaVO.asBigDecimalOrZero("CODLOCDES"))) {
			codEvento = EVENTO_SAIDA_DESCARTE;
		} else if(codLocal.equals(empresaVO.asBigDecimalOrZero("CODLOCVEI"))) {
			codEvento = EVENTO_SAIDA_POSICAO;
		}
		
		return codEvento;
	}
	
	/**
	 * Maps a location letter to the company's location code and throws when the result is zero.
	 * Example: "R" with CODLOCREC unset throws the Recape message. An unrecognised letter also
	 * leaves zero and throws, with no location name in the message.
	 */
	public static BigDecimal getCodLocal(String local, DynamicVO empresaVO) throws Exception {
		BigDecimal codLocal = BigDecimal.ZERO;
		String descrLoc = "";
		
		if(LOCAL_ESTOQUE.equals(local)) {
			codLocal = empresaVO.asBigDecimalOrZero("CODLOCEST"); 
			descrLoc = "Estoque";
		} else if(LOCAL_RECAPE.equals(local)) {
			codLocal = empresaVO.asBigDecimalOrZero("CODLOCREC");
			descrLoc = "Recape";
		} else if(LOCAL_SUCATA.equals(local)) {
			codLocal = empresaVO.asBigDecimalOrZero("CODLOCSUC");
			descrLoc = "Sucata";
		} else if(LOCAL_DESCARTE.equals(local)) {
			codLocal = empresaVO.asBigDecimalOrZero("CODLOCDES");
			descrLoc = "Descarte";
		} else if(LOCAL_VEICULO.equals(local)) {
			codLocal = empresaVO.asBigDecimalOrZero("CODLOCVEI");
			descrLoc = "Veículo";
		}
		
		if (codLocal.intValue()==0) {
			throw new Exception(String.format("Local %s não configurado para Empresa %s, Verifique.", descrLoc, 
					empresaVO.asBigDecimal("CODEMP").toString()));	
		}
		
		return codLocal;
	}
	
	/**
	 * Returns the status unchanged when it is one of the four constants; null or any other value
	 * throws.
	 */
	private String buildControlePneu(String statusPneu) throws Exception {
		String controle = "";
		
		if(STATUS_NOVO.equals(statusPneu)) {
			controle = STATUS_NOVO;
		} else if(STATUS_USADO.equals(statusPneu)) {
			controle = STATUS_USADO;
		} else if(STATUS_RECAPADO_NOVO.equals(statusPneu)) {
			controle = STATUS_RECAPADO_NOVO;
		} else if(STATUS_RECAPADO_USADO.equals(statusPneu)) {
			controle = STATUS_RECAPADO_USADO;
		} else {
			throw new Exception(String.format("Status %s não cadastrado para o controle de pneus.", statusPneu));	
		}
		
		return controle;
	}
	
	/**
	 * Creates, fills and confirms a one-item note in a single call, using
	 * ServiceContext.getCurrent() rather than an instance context. Unlike incluirCabecalho, it
	 * takes the first value of the first involved key as NUNOTA without checking field names. Its
	 * single line has only an origin location. An unknown codTop throws NoSuchElementException at
	 * the TOP lookup.
	 */
	public static BigDecimal incluiNotaPneu2(EntityFacade dwfEntityFacade, BigDecimal codEmp, BigDecimal codTop, BigDecimal codTipVenda, 
			BigDecimal codCR, BigDecimal codNat, BigDecimal codProjeto, DynamicVO produtoVO, BigDecimal codLocalOrig, String controle) throws Exception {
	
		Collection<DynamicVO> topsVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?", new Object[] {codTop}));
		DynamicVO topVO = topsVO.iterator().next();
		
		Element elemCabecalho = new Element("Cabecalho");
		XMLUtils.addContentElement(elemCabecalho, "NUNOTA", "");
		XMLUtils.addContentElement(elemCabecalho, "CODEMP", codEmp);
		XMLUtils.addContentElement(elemCabecalho, "CODTIPVENDA", codTipVenda);
		XMLUtils.addContentElement(elemCabecalho, "CODPARC", BigDecimal.ZERO);
		XMLUtils.addContentElement(elemCabecalho, "DTNEG", ((SimpleDateFormat) ddMMyyyy.clone()).format(TimeUtils.getNow()));
		XMLUtils.addContentElement(elemCabecalho, "CODTIPOPER", topVO.asBigDecimal("CODTIPOPER"));
		XMLUtils.addContentElement(elemCabecalho, "CODVEND", BigDecimal.ZERO);
		XMLUtils.addContentElement(elemCabecalho, "TIPMOV", topVO.asString("TIPMOV"));
		XMLUtils.addContentElement(elemCabecalho, "CODCENCUS", codCR);
		XMLUtils.addContentElement(elemCabecalho, "CODNAT", codNat);
		XMLUtils.addContentElement(elemCabecalho, "CODPROJ", codProjeto);
		
		CACHelper cacHelper = new CACHelper();
		
		JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);
		JapeSessionContext.putProperty("me.handz.transporte.ControlePneusHelper", Boolean.TRUE);
		BarramentoRegra barra = cacHelper.incluirAlterarCabecalho(ServiceContext.getCurrent(), elemCabecalho);
		Collection<EntityPrimaryKey> pksEnvolvidas = barra.getDadosBarramento().getPksEnvolvidas();
		EntityPrimaryKey cabKey = pksEnvolvidas.iterator().next();
		BigDecimal nuNota = new BigDecimal(cabKey.getValues()[0].toString());
		
		JapeSession.putProperty("ItemNota.incluindo.alterando.pela.central", Boolean.TRUE);
		
		Element itensElem = new Element("itens");
		itensElem.setAttribute("ATUALIZACAO_ONLINE", "false");
		
		Element itemElem = new Element("item");
		XMLUtils.addContentElement(itemElem, "SEQUENCIA", "");
		XMLUtils.addContentElement(itemElem, "NUNOTA", nuNota);
		XMLUtils.addContentElement(itemElem, "CODPROD", produtoVO.asBigDecimal("CODPROD"));
		XMLUtils.addContentElement(itemElem, "CODVOL", produtoVO.asString("CODVOL"));
		XMLUtils.addContentElement(itemElem, "CONTROLE", controle);
		XMLUtils.addContentElement(itemElem, "QTDNEG", BigDecimal.ONE);
		XMLUtils.addContentElement(itemElem, "CODLOCALORIG", codLocalOrig);
		itensElem.addContent(itemElem);
		
		BarramentoRegra.DadosBarramento dadosBarramento = cacHelper.incluirAlterarItem(nuNota, ServiceContext.getCurrent(), itensElem, true);
		Collection<Exception> erros = dadosBarramento.getErros();
		
		// The note is confirmed only when the central reports no item errors; otherwise the first
		// error is thrown and the note stays unconfirmed.
		if (erros.size() <= 0) {
		
			confirmaNota(nuNota);
			
		} else {
			throw (Exception) erros.iterator().next();
		}
		
		return nuNota;
	}
	
	
	/**
	 * Sets the tyre-control flag in JapeSession, then confirms the note through a rule bus built
	 * from the silent-confirmation rules of CentralFaturamento for the current user.
	 */
	public static void confirmaNota(final BigDecimal nuNota) throws Exception {
		
		JapeSession.putProperty("handz.controle.pneus", Boolean.valueOf(true));
		BarramentoRegra barramento = BarramentoRegra.build(CentralFaturamento.class, "regrasConfirmacaoSilenciosa.xml",
				AuthenticationInfo.getCurrent());
		ConfirmacaoNotaHelper.confirmarNota(nuNota, barramento);
		
	}
	
	/**
	 * Acts only when km is greater than KMANT; an equal or lower reading changes nothing. The
	 * difference goes to the current life (QTDREC + 1), then KMACUM is recomputed from all lives.
	 * Example: KMANT 1000, km 1500, QTDREC 1 adds 500 to life 2. If the lives then sum to 8000 and
	 * KMACUM was null with KMINICIAL 200, KMACUM becomes 8200. Only pneuVO's values change here;
	 * this method does not save it.
	 */
	public static void setKMsPneu(EntityFacade dwfEntityFacade, DynamicVO pneuVO, BigDecimal km) throws Exception {
		BigDecimal kmAnterior = pneuVO.asBigDecimalOrZero("KMANT");
		
		if(kmAnterior.doubleValue()< km.doubleValue()) {
			pneuVO.setProperty("KMANT", km);
			
			BigDecimal diferenca = km.subtract(kmAnterior);
			
			incluirAtualizarKmVidaPneu(dwfEntityFacade, pneuVO, pneuVO.asBigDecimalOrZero("QTDREC").add(BigDecimal.ONE), diferenca);
			
			// The life is updated before this SUM, so that the total can include this reading's
			// difference.
			BigDecimal kmAcumulado = BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("SUM(KM)", "TCFPNUVIDA", "NUPNEU = ?", 
					new Object[] { pneuVO.asBigDecimal("NUPNEU") }));
			
			// KMINICIAL is added only while KMACUM is still null, so it is counted once. Later
			// calls sum the lives alone.
			if(pneuVO.asBigDecimal("KMACUM") == null) {
				kmAcumulado = kmAcumulado.add(pneuVO.asBigDecimalOrZero("KMINICIAL"));
			}
			
			pneuVO.setProperty("KMACUM", kmAcumulado);
		}
	}
	
	/**
	 * Adds diferencaKm to the life record of NUPNEU and codVida. A missing record is created with
	 * the tyre's purchase note, item and original tread, and the difference as its KM. If several
	 * records match, only the first one is updated.
	 */
	private static void incluirAtualizarKmVidaPneu(EntityFacade dwfEntityFacade, DynamicVO pneuVO, BigDecimal codVida, BigDecimal diferencaKm) throws Exception {
		
		Collection<PersistentLocalEntity> persistents = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("TcfVidasPneu", 
				"this.NUPNEU = ? AND this.CODVIDA = ?", 
				new Object[] {pneuVO.asBigDecimal("NUPNEU"), codVida}));
		
		if(persistents.size()==0) {
			DynamicVO vidaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("TcfVidasPneu");
			vidaVO.setProperty("NUPNEU", pneuVO.asBigDecimal("NUPNEU"));
			vidaVO.setProperty("CODVIDA", codVida);
			vidaVO.setProperty("NUNOTA", pneuVO.asBigDecimal("NUNOTACPA"));
			vidaVO.setProperty("SEQNOTA", pneuVO.asBigDecimal("ITEMNFCPA"));
			vidaVO.setProperty("CODBANDAROD", pneuVO.asBigDecimal("CODBANDARODORIG"));
			vidaVO.setProperty("KM", diferencaKm);
			dwfEntityFacade.createEntity("TcfVidasPneu", (EntityVO)vidaVO);
		} else {
			PersistentLocalEntity persistentVida = persistents.iterator().next();
			DynamicVO vidaVO = (DynamicVO)persistentVida.getValueObject();
			vidaVO.setProperty("KM", (vidaVO.asBigDecimalOrZero("KM").add(diferencaKm)));
			persistentVida.setValueObject((EntityVO)vidaVO);
		}
	}
	
	/**
	 * Shorter form that leaves the invoice, calibration and destination fields null.
	 */
	public static void salvarHistoricoMovimento(BigDecimal nuPneu, BigDecimal codEvento, BigDecimal codMotivo, BigDecimal km, String eixo, String posicaoEixo,
			BigDecimal sulco, BigDecimal codVeiculo, Timestamp dtMovimentacao, String obs, BigDecimal nuNota,
			BigDecimal nuNotaMov, BigDecimal codEmp, BigDecimal codLocal, String status) throws Exception {
		salvarHistoricoMovimento(nuPneu, codEvento, codMotivo, km, eixo, posicaoEixo,
				sulco, codVeiculo, dtMovimentacao, obs, nuNota, nuNotaMov, codEmp, codLocal, status,
				null, null, null, null, null, null, null);
	}
	
	/**
	 * Writes one history row through the factory's facade, not an instance facade. CODVEICULO is
	 * stored as given; the composition lookup below changes only the vehicle the driver is read
	 * from.
	 */
	public static void salvarHistoricoMovimento(BigDecimal nuPneu, BigDecimal codEvento, BigDecimal codMotivo, BigDecimal km, String eixo, String posicaoEixo,
			BigDecimal sulco, BigDecimal codVeiculo, Timestamp dtMovimentacao, String obs, BigDecimal nuNota,
			BigDecimal nuNotaMov, BigDecimal codEmp, BigDecimal codLocal, String status,
			BigDecimal nroNF, String serieNF, BigDecimal valorNF, BigDecimal codParcNF, BigDecimal calibragemIni, BigDecimal calibragemFin, String destino) throws Exception {
		
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		DynamicVO historicoMovimentoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("TcfHistoricoMovimentPneu");
		historicoMovimentoVO.setProperty("NUPNEU", nuPneu);
		historicoMovimentoVO.setProperty("DHMOV", dtMovimentacao);
		historicoMovimentoVO.setProperty("KMRODADO", km);
		historicoMovimentoVO.setProperty("SULCO", sulco);
		historicoMovimentoVO.setProperty("CODEVENTO", codEvento);
		historicoMovimentoVO.setProperty("CODMOTIVO", codMotivo);
		historicoMovimentoVO.setProperty("CODVEICULO", codVeiculo);
		historicoMovimentoVO.setProperty("NUMEIXO", eixo);
		historicoMovimentoVO.setProperty("POSEIXO", posicaoEixo);
		historicoMovimentoVO.setProperty("OBSERVACAO", obs);
		historicoMovimentoVO.setProperty("NUNOTA", nuNota);
		historicoMovimentoVO.setProperty("NUNOTAMOV", nuNotaMov);
		historicoMovimentoVO.setProperty("CODEMP", codEmp);
		historicoMovimentoVO.setProperty("CODLOCAL", codLocal);
		historicoMovimentoVO.setProperty("STATUS", status);
		historicoMovimentoVO.setProperty("NRONF", nroNF);
		historicoMovimentoVO.setProperty("SERIENF", serieNF);
		historicoMovimentoVO.setProperty("VALORNF", valorNF);
		historicoMovimentoVO.setProperty("CODPARCNF", codParcNF);
		historicoMovimentoVO.setProperty("CALIBRAGEMINI", calibragemIni);
		historicoMovimentoVO.setProperty("CALIBRAGEMFIN", calibragemFin);
		historicoMovimentoVO.setProperty("DESTINO", destino);
		
		// When the vehicle belongs to a composition, the driver comes from the composition's
		// CODVEICULO, while the row keeps the vehicle that was passed in. With no vehicle,
		// CODMOTORISTA is not set.
		if (codVeiculo!= null) {
			
			Collection<DynamicVO> composicao = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsComposicao", 
					"this.CODVEICULO = ? OR this.CARRETA1 = ? OR this.CARRETA2 = ? OR this.CARRETA3 = ?", 
					new Object[]{ codVeiculo, codVeiculo, codVeiculo, codVeiculo } ) );
			if ( composicao.size() > 0 ) {
				DynamicVO composicaoVO = composicao.iterator().next();
				codVeiculo = composicaoVO.asBigDecimal( "CODVEICULO" );
			}
			
			DynamicVO veiculoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", new Object[] {codVeiculo});
			historicoMovimentoVO.setProperty("CODMOTORISTA", veiculoVO.asBigDecimal("CODMOTORISTA"));
		}
		
		dwfEntityFacade.createEntity("TcfHistoricoMovimentPneu", (EntityVO)historicoMovimentoVO);
	}
	
}
