/*
 * Reads an NF-e XML document with JDOM and fills the inherited ParsedNotaFiscal structures:
 * recipient, issuer, carrier, general data, items with lots and taxes, and installments.
 * parsearXML must run first. It locates the infNFe element, sets the layout version flags and
 * fills the header objects. parseItens, parseFinanceiro and getJsonNF all read the infNFe element
 * it stores. parseItens walks each det element and, depending on flags in the instance's
 * ParserConfig, can deduct freight and other-expense amounts from the IPI, ICMS and ST bases, then
 * recompute the tax values and the unreduced bases. The getters only return what the parse methods
 * stored, so they return null until the matching parse call has run.
 */
package br.com.meldaria.logistica.helper;

import static br.com.meldaria.nfe.util.Constants.NAMESPACE;

import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.io.File;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Each parse call overwrites the fields it owns. The flags parserStructureComplete, ehVersaoNFe3
 * and ehVersaoNFe4, set before or during parsearXML, steer the later parse calls, so one instance
 * should be parsed in the order parsearXML, then parseItens and parseFinanceiro.
 */
public class ParsedXmlNotaCompra extends ParsedNotaFiscal {
	
	/**
	 * Source file, read only when parsearXML runs with isFile true.
	 */
	private File xmlNota;
	/**
	 * Set by parsearXML and read by every later parse method and getJsonNF, so those calls require
	 * parsearXML to have completed without an exception.
	 */
	private Element infNfe;
	
	private String infNfeId;
	private ParsedNotaFiscal.Destinatario destinatario;
	private ParsedNotaFiscal.Emitente emitente;
	private ParsedNotaFiscal.TransportadoraNotaFiscal transportadora;
	private ParsedNotaFiscal.DiversosNotaFiscal diversos;
	private Collection<ParsedNotaFiscal.ItemNotaFiscal> itens;
	private Collection<ParsedNotaFiscal.FinanceiroNotaFiscal> financeiros;
	/**
	 * Holds the isDigitaImposto switch and the proporcionaliza* flags that decide whether freight
	 * and other expenses are taken out of the tax bases in parseItens.
	 */
	private ParsedNotaFiscal.ParserConfig parserConfig;
	
	/**
	 * Sixteen significant digits with half-up rounding for every intermediate tax multiplication
	 * and division; final amounts are rounded to 2 decimals separately through
	 * BigDecimalUtil.getRounded.
	 */
	private final MathContext MATH_CTX = new MathContext(16, RoundingMode.HALF_UP);
	/**
	 * Read once per instance, when the object is constructed, from the core parameter; when true,
	 * parseFinanceiro puts the invoice number nNF in every installment instead of each dup's own
	 * nDup.
	 */
	private final boolean usaNumeroNotaDuplicata = (boolean) MGECoreParameter.getParameter("com.importacao.nfe.usa.numnota.financeiro");
	/**
	 * Set in parsearXML from the infNFe versao attribute: "3.10" or "3.00" sets the first and
	 * "4.00" the second. Both stay false when ide has no mod, which sends the issue date to the
	 * dEmi branch and the lots to the med elements.
	 */
	boolean ehVersaoNFe3;
	boolean ehVersaoNFe4;
	
	/**
	 * Either passed to the Element constructor or replaced by the document root when parsearXML
	 * reads a file.
	 */
	private Element root;
	
	/**
	 * Defaults to false and is changed only through setParserStructureComplete. When true,
	 * parsearXML reads CPF fallbacks for recipient and issuer, every volume, the vehicle,
	 * trailers, pick-up and delivery; when false it reads only CNPJ and the first volume.
	 */
	private boolean parserStructureComplete;	
	
	/**
	 * Filled only when parserStructureComplete is true; otherwise they stay null and their getters
	 * return null.
	 */
	private ParsedNotaFiscal.Retirada retirada;
	private ParsedNotaFiscal.Entrega entrega;	
	/**
	 * No parse method in this class writes these; only their setters do.
	 */
	private String cfopNota;
	private String prodPredominante;
	
	/**
	 * Pairs with parsearXML() or parsearXML(true), which read and parse this file.
	 */
	public ParsedXmlNotaCompra(File fileItem) throws Exception {
		this.xmlNota = fileItem;
		// Both constructors create a ParserConfig.
		this.parserConfig = new ParserConfig();
	}
	
	/**
	 * Pairs with parsearXML(false), which uses this already-built element instead of reading a
	 * file.
	 */
	public ParsedXmlNotaCompra(Element root) throws Exception {		
		this.root = root;
		this.parserConfig = new ParserConfig();
	}

	/**
	 * Shortcut for the file-based path; an instance built from an Element needs parsearXML(false)
	 * instead.
	 */
	public void parsearXML() throws Exception {
		parsearXML(true);
	}
	
	@SuppressWarnings("unchecked")
	public void parsearXML(boolean isFile) throws Exception {
		if (isFile) {
			SAXBuilder builder = new SAXBuilder();
			// no external entities or DTDs are resolved from the file
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document document =  builder.build(xmlNota);
			root = document.getRootElement();
		}else if(root == null) {
			throw new Exception("Não é possível parsear xml, elemento não encontrado.");
		}
		// The root may be the NFe element itself or a wrapper whose NFe child holds infNFe. Any
		// failure here, including a null NFe child, surfaces as the single "NFe não encontrada"
		// exception, so the caller cannot tell the cases apart.
		try {
			if (root.getName().equals("NFe")) {				
				this.infNfe = root.getChild("infNFe", NAMESPACE);
			}else {
				this.infNfe = root.getChild("NFe", NAMESPACE).getChild("infNFe", NAMESPACE);
			}
			if (this.infNfe == null){ 
				throw new Exception();
			}
		} catch (Exception e) {
			throw new Exception("NFe não encontrada no arquivo.");
		}
		
		// Keeps the part of the Id attribute that StringUtils.copy returns for the arguments 4 and
		// 44.
		this.infNfeId = StringUtils.copy(XMLUtils.getAttributeAsString(this.infNfe, "Id"), 4, 44);
		
		Element ide = XMLUtils.SimpleXPath.selectSingleNode(this.infNfe, "ide");
		// mod is optional here: when it is absent, codModDoc stays null, no version flag is set,
		// and diversos.modDoc ends up null.
		String strCodModDoc = XMLUtils.SimpleXPath.getNodeText(ide, "mod");
		BigDecimal codModDoc = null;
		if (strCodModDoc != null) {
			codModDoc = new BigDecimal(strCodModDoc);
			
			if (codModDoc != null) {
				// Model 65 documents are rejected before any header object is built, so nothing
				// from them reaches the getters.
				if (codModDoc.intValue() ==  65) {
					throw new Exception("Importação de NFC-e (documento modelo 65) não suportada!");
				}
				// The version is read only when mod is present; any versao other than the three
				// listed leaves both flags false.
				String versao = XMLUtils.getAttributeAsString(this.infNfe, "versao");
				ehVersaoNFe3 = "3.10".equals(versao) || "3.00".equals(versao);
				ehVersaoNFe4 = "4.00".equals(versao);
			}
		}
		
		// From here on the dest, emit, enderDest, enderEmit and transp elements are dereferenced
		// without null checks, so the document must contain them.
		this.destinatario = new ParsedNotaFiscal.Destinatario();
		Element empresaElement = infNfe.getChild("dest", NAMESPACE);
		
		this.destinatario.ie = StringUtils.getNullAsEmpty(XMLUtils.getContentAsString(empresaElement.getChild("IE", NAMESPACE)));
		this.destinatario.nomeRazao = StringUtils.getNullAsEmpty(XMLUtils.getContentAsString(empresaElement.getChild("xNome", NAMESPACE)));
		// In complete mode, an empty CNPJ falls back to CPF; in the default mode only CNPJ is
		// read, so the value may be an empty string for a person.
		if(this.parserStructureComplete) {
			this.destinatario.cnpjCpf = StringUtils.getNullAsEmpty(XMLUtils.getContentAsString(empresaElement.getChild("CNPJ", NAMESPACE)));
			if(StringUtils.isEmpty(this.destinatario.cnpjCpf)) {
				this.destinatario.cnpjCpf = StringUtils.getNullAsEmpty(XMLUtils.getContentAsString(empresaElement.getChild("CPF", NAMESPACE)));
			}
		}else {
			this.destinatario.cnpjCpf = StringUtils.getNullAsEmpty(XMLUtils.getContentAsString(empresaElement.getChild("CNPJ", NAMESPACE)));
		}
		Element enderDest = empresaElement.getChild("enderDest", NAMESPACE);
		this.destinatario.endereco = StringUtils.getNullAsEmpty(XMLUtils.getContentAsString(enderDest.getChild("xLgr", NAMESPACE)));
		this.destinatario.numero = StringUtils.getNullAsEmpty(XMLUtils.getContentAsString(enderDest.getChild("nro", NAMESPACE)));
		this.destinatario.complemento = StringUtils.getNullAsEmpty(XMLUtils.getContentAsString(enderDest.getChild("xCpl", NAMESPACE)));
		this.destinatario.bairro = StringUtils.getNullAsEmpty(XMLUtils.getContentAsString(enderDest.getChild("xBairro", NAMESPACE)));
		this.destinatario.cidade = StringUtils.getNullAsEmpty(XMLUtils.getContentAsString(enderDest.getChild("xMun", NAMESPACE)));
		// The municipality code becomes zero when cMun is missing, while every text field of the
		// address defaults to an empty string.
		this.destinatario.codMunFis = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(enderDest.getChild("cMun",NAMESPACE)));
		this.destinatario.uf = StringUtils.getNullAsEmpty(XMLUtils.getContentAsString(enderDest.getChild("UF", NAMESPACE)));
		this.destinatario.cep = StringUtils.getNullAsEmpty(XMLUtils.getContentAsString(enderDest.getChild("CEP", NAMESPACE)));
		
		this.emitente = new ParsedNotaFiscal.Emitente();
		Element emit = infNfe.getChild("emit", NAMESPACE);
		
		this.emitente.ie = StringUtils.getNullAsEmpty(XMLUtils.getContentAsString(emit.getChild("IE", NAMESPACE)));
		this.emitente.nomeFantasia = StringUtils.getNullAsEmpty(XMLUtils.getContentAsString(emit.getChild("xFant", NAMESPACE)));
		this.emitente.nomeRazao = StringUtils.getNullAsEmpty(XMLUtils.getContentAsString(emit.getChild("xNome", NAMESPACE)));
		if(this.parserStructureComplete) {
			this.emitente.cnpjCpf = StringUtils.getNullAsEmpty(XMLUtils.getContentAsString(emit.getChild("CNPJ", NAMESPACE)));
			if(StringUtils.isEmpty(this.emitente.cnpjCpf)) {
				this.emitente.cnpjCpf = StringUtils.getNullAsEmpty(XMLUtils.getContentAsString(emit.getChild("CPF", NAMESPACE)));
			}
		}else {
			this.emitente.cnpjCpf = StringUtils.getNullAsEmpty(XMLUtils.getContentAsString(emit.getChild("CNPJ", NAMESPACE)));
		}
		Element enderEmit = emit.getChild("enderEmit", NAMESPACE);
		this.emitente.endereco = StringUtils.getNullAsEmpty(XMLUtils.getContentAsString(enderEmit.getChild("xLgr", NAMESPACE)));
		this.emitente.numero = StringUtils.getNullAsEmpty(XMLUtils.getContentAsString(enderEmit.getChild("nro", NAMESPACE)));
		this.emitente.complemento = StringUtils.getNullAsEmpty(XMLUtils.getContentAsString(enderEmit.getChild("xCpl", NAMESPACE)));
		this.emitente.bairro = StringUtils.getNullAsEmpty(XMLUtils.getContentAsString(enderEmit.getChild("xBairro", NAMESPACE)));
		this.emitente.cidade = StringUtils.getNullAsEmpty(XMLUtils.getContentAsString(enderEmit.getChild("xMun", NAMESPACE)));
		this.emitente.codMunFis = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(enderEmit.getChild("cMun", NAMESPACE)));
		this.emitente.uf = StringUtils.getNullAsEmpty(XMLUtils.getContentAsString(enderEmit.getChild("UF", NAMESPACE)));
		this.emitente.cep = StringUtils.getNullAsEmpty(XMLUtils.getContentAsString(enderEmit.getChild("CEP", NAMESPACE)));
		
		this.transportadora = new ParsedNotaFiscal.TransportadoraNotaFiscal();
		Element transp = infNfe.getChild("transp", NAMESPACE);
		
		// Maps modFrete "1" to "F", "3" to "R" and "4" to "D"; every other value, including a
		// missing element, becomes "C".
		String modFrete = XMLUtils.getContentAsString(transp.getChild("modFrete", NAMESPACE));
		if ("1".equals(modFrete)) {
			this.transportadora.cifFob = "F";
		} else if ("3".equals(modFrete)) {
			this.transportadora.cifFob = "R";
		} else if ("4".equals(modFrete)) {
			this.transportadora.cifFob = "D";
		} else {
			this.transportadora.cifFob = "C";
		}
		
		// Retained-transport values are set only when retTransp exists. vServ and vICMSRet default
		// to zero, but vBCRet is not defaulted and may stay null.
		Element retTransp = transp.getChild("retTransp", NAMESPACE);
		if (retTransp != null) {
			transportadora.hasRetTranspInfo  = true;
			transportadora.vlrFrete = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(retTransp.getChild("vServ", NAMESPACE)));
			transportadora.baseIcmsFrete = XMLUtils.getContentAsBigDecimal(retTransp.getChild("vBCRet", NAMESPACE));
			transportadora.icmsFrete = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(retTransp.getChild("vICMSRet", NAMESPACE)));
		}
		// Complete mode keeps the raw modFrete text and builds one VolumesTransportadora per vol
		// element in document order, each flagged hasVolInfo.
		if(this.parserStructureComplete) {
			transportadora.modFrete = modFrete;
			List<ParsedNotaFiscal.VolumesTransportadora> volumes = new ArrayList<>();
			List<Element> volsElem = transp.getChildren("vol",NAMESPACE);
			for(Element vol : volsElem) {
				ParsedNotaFiscal.VolumesTransportadora volume = new ParsedNotaFiscal.VolumesTransportadora();
				volume.hasVolInfo = true;
				volume.qtdvol = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(vol.getChild("qVol", NAMESPACE)));
				volume.volume = XMLUtils.getContentAsString(vol.getChild("esp", NAMESPACE));
				volume.marca = XMLUtils.getContentAsString(vol.getChild("marca", NAMESPACE));
				volume.numeracaoVolumes = XMLUtils.getContentAsString(vol.getChild("nVol", NAMESPACE));
				volume.peso = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(vol.getChild("pesoL", NAMESPACE))); 
				volume.pesoBruto = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(vol.getChild("pesoB", NAMESPACE)));
				volume.lacres = XMLUtils.getContentAsString(vol.getChild("lacres", NAMESPACE)); 
				volumes.add(volume);
			}
			transportadora.volumes = volumes;
			// The vehicle object is created even without veicTransp, so in complete mode
			// veiculoTransp is never null, although its fields may be.
			ParsedNotaFiscal.VeiculoTransportadora veicTransp = new ParsedNotaFiscal.VeiculoTransportadora();
			Element veicTranspElem = transp.getChild("veicTransp", NAMESPACE);
			if(veicTranspElem != null) {
				veicTransp.placa = XMLUtils.getContentAsString(veicTranspElem.getChild("placa",NAMESPACE));
				veicTransp.uf = XMLUtils.getContentAsString(veicTranspElem.getChild("UF", NAMESPACE));
				veicTransp.rntc = XMLUtils.getContentAsString(veicTranspElem.getChild("RNTC", NAMESPACE));
			}
			transportadora.veiculoTransp = veicTransp;
			Collection<VeiculoTransportadora> reboques = new ArrayList<>();
			List<Element> reboquesElem = transp.getChildren("reboque",NAMESPACE);	
			// Trailers are numbered 1, 2, 3 and so on in document order, and seq is the only
			// source of sequencia.
			int seq = 1;
			for(Element reboqueElem : reboquesElem) {
				ParsedNotaFiscal.VeiculoTransportadora reboque = new ParsedNotaFiscal.ReboqueTransportadora();
				((ParsedNotaFiscal.ReboqueTransportadora)reboque).sequencia = seq++;
				reboque.placa = XMLUtils.getContentAsString(reboqueElem.getChild("placa",NAMESPACE));
				reboque.uf = XMLUtils.getContentAsString(reboqueElem.getChild("UF", NAMESPACE));
				reboque.rntc = XMLUtils.getContentAsString(reboqueElem.getChild("RNTC", NAMESPACE));
				reboques.add(reboque);
			}
			transportadora.reboques = reboques;					
			// In complete mode retirada and entrega are always non-null objects whose fields stay
			// unset when the element is absent; their identity uses CNPJ and falls back to CPF
			// when that is empty.
			this.retirada = new ParsedNotaFiscal.Retirada();
			Element retiradaElem = XMLUtils.SimpleXPath.selectSingleNode(infNfe, "retirada");
			if(retiradaElem != null) {
				this.retirada.cnpjCpf = XMLUtils.getContentAsString(retiradaElem.getChild("CNPJ", NAMESPACE));
				if(StringUtils.isEmpty(this.retirada.cnpjCpf)) {
					this.retirada.cnpjCpf = XMLUtils.getContentAsString(retiradaElem.getChild("CPF", NAMESPACE));
				}
				this.retirada.ie = StringUtils.getNullAsEmpty(XMLUtils.getContentAsString(retiradaElem.getChild("IE", NAMESPACE)));
				this.retirada.nomeRazao = StringUtils.getNullAsEmpty(XMLUtils.getContentAsString(retiradaElem.getChild("xNome", NAMESPACE)));
				this.retirada.endereco = StringUtils.getNullAsEmpty(XMLUtils.getContentAsString(retiradaElem.getChild("xLgr", NAMESPACE)));
				this.retirada.numero = StringUtils.getNullAsEmpty(XMLUtils.getContentAsString(retiradaElem.getChild("nro", NAMESPACE)));
				this.retirada.bairro = StringUtils.getNullAsEmpty(XMLUtils.getContentAsString(retiradaElem.getChild("xBairro", NAMESPACE)));
				this.retirada.cidade = StringUtils.getNullAsEmpty(XMLUtils.getContentAsString(retiradaElem.getChild("xMun", NAMESPACE)));
				this.retirada.uf = StringUtils.getNullAsEmpty(XMLUtils.getContentAsString(retiradaElem.getChild("UF", NAMESPACE)));
				this.retirada.cep = StringUtils.getNullAsEmpty(XMLUtils.getContentAsString(retiradaElem.getChild("CEP", NAMESPACE)));
				this.retirada.pais = StringUtils.getNullAsEmpty(XMLUtils.getContentAsString(retiradaElem.getChild("xPais", NAMESPACE)));
			}
			this.entrega = new ParsedNotaFiscal.Entrega();
			Element entregaElem = XMLUtils.SimpleXPath.selectSingleNode(infNfe, "entrega");
			if(entregaElem != null) {
				this.entrega.cnpjCpf = XMLUtils.getContentAsString(entregaElem.getChild("CNPJ", NAMESPACE));
				if(StringUtils.isEmpty(this.entrega.cnpjCpf)) {
					this.entrega.cnpjCpf = XMLUtils.getContentAsString(entregaElem.getChild("CPF", NAMESPACE));
				}
				this.entrega.ie = StringUtils.getNullAsEmpty(XMLUtils.getContentAsString(entregaElem.getChild("IE", NAMESPACE)));
				this.entrega.nomeRazao = StringUtils.getNullAsEmpty(XMLUtils.getContentAsString(entregaElem.getChild("xNome", NAMESPACE)));
				this.entrega.endereco = StringUtils.getNullAsEmpty(XMLUtils.getContentAsString(entregaElem.getChild("xLgr", NAMESPACE)));
				this.entrega.numero = StringUtils.getNullAsEmpty(XMLUtils.getContentAsString(entregaElem.getChild("nro", NAMESPACE)));
				this.entrega.bairro = StringUtils.getNullAsEmpty(XMLUtils.getContentAsString(entregaElem.getChild("xBairro", NAMESPACE)));
				this.entrega.cidade = StringUtils.getNullAsEmpty(XMLUtils.getContentAsString(entregaElem.getChild("xMun", NAMESPACE)));
				this.entrega.uf = StringUtils.getNullAsEmpty(XMLUtils.getContentAsString(entregaElem.getChild("UF", NAMESPACE)));
				this.entrega.cep = StringUtils.getNullAsEmpty(XMLUtils.getContentAsString(entregaElem.getChild("CEP", NAMESPACE)));
				this.entrega.pais = StringUtils.getNullAsEmpty(XMLUtils.getContentAsString(entregaElem.getChild("xPais", NAMESPACE)));
			}
		}else {
			// Default mode copies only the first vol element onto the carrier object itself; any
			// further vol elements are ignored.
			List<Element> vols =  transp.getChildren("vol", NAMESPACE);
			if(vols != null && !vols.isEmpty()) {
				Element vol = vols.get(0);				
				transportadora.hasVolInfo = true;
				transportadora.qtdvol = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(vol.getChild("qVol", NAMESPACE)));
				transportadora.volume = XMLUtils.getContentAsString(vol.getChild("esp", NAMESPACE));
				transportadora.marca = XMLUtils.getContentAsString(vol.getChild("marca", NAMESPACE));
				transportadora.numeracaoVolumes = XMLUtils.getContentAsString(vol.getChild("nVol", NAMESPACE));
				transportadora.peso = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(vol.getChild("pesoL", NAMESPACE))); 
				transportadora.pesoBruto = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(vol.getChild("pesoB", NAMESPACE)));
				transportadora.lacres = XMLUtils.getContentAsString(vol.getChild("lacres", NAMESPACE)); 
			}					
		}							
		
		// The carrier identity always uses the CNPJ-then-CPF fallback, in both modes; without a
		// transporta element these fields are left unset.
		Element transporta = transp.getChild("transporta", NAMESPACE);
		if(transporta != null) {
			this.transportadora.cnpjCpf = XMLUtils.getContentAsString(transporta.getChild("CNPJ", NAMESPACE));
			if(StringUtils.isEmpty(this.transportadora.cnpjCpf)) {
				this.transportadora.cnpjCpf = XMLUtils.getContentAsString(transporta.getChild("CPF",NAMESPACE));	
			}
			this.transportadora.nome  = StringUtils.getNullAsEmpty(XMLUtils.getContentAsString(transporta.getChild("xNome", NAMESPACE)));
			this.transportadora.cidade  = StringUtils.getNullAsEmpty(XMLUtils.getContentAsString(transporta.getChild("xMun", NAMESPACE)));
			this.transportadora.uf = StringUtils.getNullAsEmpty(XMLUtils.getContentAsString(transporta.getChild("UF", NAMESPACE)));
		}
		this.diversos = new ParsedNotaFiscal.DiversosNotaFiscal();
		Element ideElement = infNfe.getChild("ide", NAMESPACE);
		
		// Layouts 3 and 4 carry dhEmi with a time part, so only the text before "T" is kept and
		// midnight is appended, which drops the time of issue. Other layouts read the date-only
		// dEmi through buildTimestamp.
		if (ehVersaoNFe3 || ehVersaoNFe4) {
			String dataXML = XMLUtils.SimpleXPath.getNodeText(ideElement, "dhEmi");
			
			if (dataXML != null) {
				String[] splitedData = dataXML.split("T");
				
				String parsedData = splitedData[0] + " 00:00:00";
				
				this.diversos.dtNeg = Timestamp.valueOf(parsedData);
			}
		}else {
			this.diversos.dtNeg = buildTimestamp(XMLUtils.getContentAsString(ideElement.getChild("dEmi", NAMESPACE)));
		}
		// numNota and numAleatorio default to zero, while serieNota may be null.
		this.diversos.serieNota = XMLUtils.getContentAsString(ideElement.getChild("serie", NAMESPACE));
		this.diversos.numNota = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(ideElement.getChild("nNF", NAMESPACE)));
		this.diversos.numAleatorio = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(ideElement.getChild("cNF", NAMESPACE)));
		
		Element diversosElement = infNfe.getChild("infAdic", NAMESPACE);
		if(diversosElement != null) {
			// infAdFisco is appended directly after infCpl with no separator; if only one of the
			// two exists, it alone becomes the observation.
			this.diversos.observacao = XMLUtils.getContentAsString(diversosElement.getChild("infCpl", NAMESPACE));
			String infAdFisco = XMLUtils.getContentAsString(diversosElement.getChild("infAdFisco", NAMESPACE));
			if(infAdFisco != null) {
				if(this.diversos.observacao != null) {
					this.diversos.observacao = new StringBuilder().append(this.diversos.observacao).append(infAdFisco).toString();
				}else {
					this.diversos.observacao = infAdFisco;
				}
			}
		}				
		Element totalElement = infNfe.getChild("total", NAMESPACE);
		// ICMSTot is expected inside total. vFrete, vSeg, vIPI, vOutro and vProd default to zero,
		// while vBC, vICMS, vBCST, vST and vNF stay null when absent.
		if(totalElement != null) {
			Element icmsElement = totalElement.getChild("ICMSTot", NAMESPACE);		
			this.diversos.vlrFrete = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icmsElement.getChild("vFrete", NAMESPACE)));
			this.diversos.vlrSeg = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icmsElement.getChild("vSeg", NAMESPACE)));
			this.diversos.vlrIpi = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icmsElement.getChild("vIPI", NAMESPACE)));
			this.diversos.vlrDestaque = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icmsElement.getChild("vOutro", NAMESPACE)));
			this.diversos.baseIcms = XMLUtils.getContentAsBigDecimal(icmsElement.getChild("vBC", NAMESPACE));
			this.diversos.vlrIcms = XMLUtils.getContentAsBigDecimal(icmsElement.getChild("vICMS", NAMESPACE));
			this.diversos.baseSubstiT = XMLUtils.getContentAsBigDecimal(icmsElement.getChild("vBCST", NAMESPACE));
			this.diversos.vlrSubst = XMLUtils.getContentAsBigDecimal(icmsElement.getChild("vST", NAMESPACE));
			this.diversos.vlrNota = XMLUtils.getContentAsBigDecimal(icmsElement.getChild("vNF", NAMESPACE));
			this.diversos.vlrProd = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icmsElement.getChild("vProd", NAMESPACE)));
		}
		// Null when ide had no mod element.
		this.diversos.modDoc = codModDoc;
	}
	
	/**
	 * Builds a new item list on each call from every det element in infNFe; it needs parsearXML
	 * first for infNfe and for the version flag that selects the lot elements.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void parseItens() throws Exception {
		List<Element> itensElement = this.infNfe.getChildren("det", NAMESPACE);
		itens = new ArrayList<ParsedNotaFiscal.ItemNotaFiscal>();
		
		for (Element itemElement : itensElement) {
			ParsedNotaFiscal.ItemNotaFiscal itemXmlCompra = new ParsedNotaFiscal.ItemNotaFiscal();
			Element prodElement = itemElement.getChild("prod", NAMESPACE);
			// The item number comes from the nItem attribute, not from the position in the list.
			itemXmlCompra.sequencia = XMLUtils.getAttributeAsBigDecimal(itemElement, "nItem");
			// The default location is looked up in the core parameter for every item and becomes
			// zero when unset.
			itemXmlCompra.localPadrao = BigDecimalUtil.getValueOrZero( (BigDecimal) MGECoreParameter.getParameter("com.local.padrao"));
			itemXmlCompra.unidade = StringUtils.getNullAsEmpty(XMLUtils.getContentAsString(prodElement.getChild("uCom", NAMESPACE)));
			itemXmlCompra.qtdneg = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(prodElement.getChild("qCom", NAMESPACE)));
			itemXmlCompra.vlrUnit = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(prodElement.getChild("vUnCom", NAMESPACE)));
			itemXmlCompra.vlrTot = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(prodElement.getChild("vProd", NAMESPACE)));
			itemXmlCompra.vlrDesc = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(prodElement.getChild("vDesc", NAMESPACE)));
			itemXmlCompra.vlrFrete = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(prodElement.getChild("vFrete", NAMESPACE)));
			itemXmlCompra.codCfo  = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(prodElement.getChild("CFOP", NAMESPACE)));
			itemXmlCompra.gtinNfe = StringUtils.getNullAsEmpty(XMLUtils.getContentAsString(prodElement.getChild("cEAN", NAMESPACE)));
			itemXmlCompra.produtoNfe = StringUtils.getNullAsEmpty(XMLUtils.getContentAsString(prodElement.getChild("cProd", NAMESPACE)));
			itemXmlCompra.produto = StringUtils.getNullAsEmpty(XMLUtils.getContentAsString(prodElement.getChild("xProd", NAMESPACE)));
			itemXmlCompra.vlrDestaque = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(prodElement.getChild("vOutro", NAMESPACE)));
			itemXmlCompra.codFci = StringUtils.getNullAsEmpty(XMLUtils.getContentAsString(prodElement.getChild("nFCI", NAMESPACE)));
			itemXmlCompra.observacao = StringUtils.getNullAsEmpty(XMLUtils.getContentAsString(itemElement.getChild("infAdProd", NAMESPACE)));
			List<Element> lotesElement = null;
			
			// Layout 4.00 carries lots in rastro elements and other layouts in med elements;
			// controle records how many were found.
			if (ehVersaoNFe4) {
				lotesElement = prodElement.getChildren("rastro", NAMESPACE);
			} else {
				lotesElement = prodElement.getChildren("med", NAMESPACE);
			}
			
			itemXmlCompra.controle = lotesElement.size();
			// Both lot lists are created only when at least one lot element exists; otherwise they
			// stay null on the item.
			if(lotesElement.size() > 0) {
				itemXmlCompra.lotes = new ArrayList<LoteNotaFiscal>();
				itemXmlCompra.lotesSemQuantidade = new ArrayList<LoteNotaFiscal>();
			}
			for(Element loteElement : lotesElement) {
				ParsedNotaFiscal.LoteNotaFiscal loteXmlCompra = new ParsedNotaFiscal.LoteNotaFiscal();
				loteXmlCompra.qtd = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(loteElement.getChild("qLote", NAMESPACE)));
				loteXmlCompra.lote = StringUtils.getNullAsEmpty(XMLUtils.getContentAsString(loteElement.getChild("nLote", NAMESPACE)));
				loteXmlCompra.dtVal = buildTimestamp(XMLUtils.getContentAsString(loteElement.getChild("dVal", NAMESPACE)));
				loteXmlCompra.dtFab = buildTimestamp(XMLUtils.getContentAsString(loteElement.getChild("dFab", NAMESPACE)));
				
				// Lots with a nonzero quantity go to lotes, and zero-quantity lots, including
				// those with no qLote, go to lotesSemQuantidade.
				if(loteXmlCompra.qtd.doubleValue() != 0) itemXmlCompra.lotes.add(loteXmlCompra);
				else itemXmlCompra.lotesSemQuantidade.add(loteXmlCompra);
			}
			
			// IPI must be read before buildIcms, because the ICMS and ST adjustments read the
			// aliqIpi set here.
			Element impostoElement = itemElement.getChild("imposto", NAMESPACE);
			if (impostoElement != null) {
				Element ipiElement = impostoElement.getChild("IPI", NAMESPACE);
				if (ipiElement != null) {
					Element ipiTribElement = ipiElement.getChild("IPITrib", NAMESPACE);
					if (ipiTribElement != null) {
						itemXmlCompra.cstIpi = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(ipiTribElement.getChild("CST", NAMESPACE)));
						// When vBC is present, the values are taken as given and then reduced for
						// freight and other expenses. Example: baseIpi 100, vlrFrete 10 and
						// aliqIpi 10 give baseIpi 90 and vlrIpi 9.00 when the freight flag
						// applies.
						if (XMLUtils.getContentAsBigDecimal(ipiTribElement.getChild("vBC", NAMESPACE)) != null) {
							itemXmlCompra.baseIpi = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(ipiTribElement.getChild("vBC", NAMESPACE)));
							itemXmlCompra.vlrIpi = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(ipiTribElement.getChild("vIPI", NAMESPACE)));
							itemXmlCompra.aliqIpi = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(ipiTribElement.getChild("pIPI", NAMESPACE)));
							
							ajustarProporcionalizacaoIPI(itemXmlCompra, itemXmlCompra.vlrFrete, parserConfig.proporcionalizaIPIFrete);
							ajustarProporcionalizacaoIPI(itemXmlCompra, itemXmlCompra.vlrDestaque, parserConfig.proporcionalizaIPIDestaque);
						} else {
							// Without vBC, the base is the item total and the rate is derived from
							// it. Example: vlrTot 200 and vIPI 10 give baseIpi 200.00 and aliqIpi
							// 10 / 200 * 100 = 5.00; no freight or expense adjustment runs on this
							// path.
							itemXmlCompra.baseIpi = BigDecimalUtil.getRounded(itemXmlCompra.vlrTot, 2);		
							itemXmlCompra.vlrIpi = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(ipiTribElement.getChild("vIPI", NAMESPACE)));
							itemXmlCompra.aliqIpi = BigDecimalUtil.getRounded((itemXmlCompra.vlrIpi.divide(itemXmlCompra.baseIpi, MATH_CTX)).multiply(BigDecimalUtil.CEM_VALUE, MATH_CTX), 2);
						}
					} else if (ipiElement.getChild("IPINT", NAMESPACE) != null) {
						itemXmlCompra.cstIpi = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(ipiElement.getChild("IPINT", NAMESPACE).getChild("CST",NAMESPACE)));
					}
				}
				// ICMS is optional per item; without the element, buildIcms is not called and no
				// ICMS field is set.
				Element icmsElement = impostoElement.getChild("ICMS", NAMESPACE);
				if (icmsElement != null) {
					buildIcms(itemXmlCompra, icmsElement);
				}
			}
			itens.add(itemXmlCompra);
		}
	}
	
	/**
	 * Uses the first ICMS group found, in a fixed order, and copies its fields onto the item; a
	 * group not listed here leaves the ICMS fields untouched. Taxed groups then run the
	 * proportional adjustments, ICMS before ST, because the ST step reads the base and value that
	 * the ICMS step has just recomputed.
	 */
	private void buildIcms(ParsedNotaFiscal.ItemNotaFiscal itemXmlNotaCompra, Element icmsElement) throws Exception {
		Element icms2Element = null;

		if (icmsElement.getChild("ICMS00", NAMESPACE) != null) {
			icms2Element = icmsElement.getChild("ICMS00", NAMESPACE);			
			itemXmlNotaCompra.codTrib = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("CST",NAMESPACE)));
			itemXmlNotaCompra.baseIcms = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("vBC", NAMESPACE)));
			itemXmlNotaCompra.aliqIcms = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("pICMS", NAMESPACE)));
			itemXmlNotaCompra.vlrIcms = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("vICMS", NAMESPACE)));
			itemXmlNotaCompra.percRedBaseIcms = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("pRedBC", NAMESPACE)));
			
			// Freight first, then other expenses: the second call starts from the base the first
			// call already reduced, and baseIcmsCheia ends up reflecting both.
			ajustarProporcionalizacaoIcms(itemXmlNotaCompra, itemXmlNotaCompra.vlrFrete, parserConfig.proporcionalizaIcmsFrete);
			ajustarProporcionalizacaoIcms(itemXmlNotaCompra, itemXmlNotaCompra.vlrDestaque, parserConfig.proporcionalizaIcmsDestaque);
		}else if (icmsElement.getChild("ICMS10", NAMESPACE) != null) {
			icms2Element = icmsElement.getChild("ICMS10", NAMESPACE);
			itemXmlNotaCompra.codTrib = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("CST",NAMESPACE)));
			itemXmlNotaCompra.baseIcms = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("vBC", NAMESPACE)));
			itemXmlNotaCompra.aliqIcms = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("pICMS", NAMESPACE)));
			itemXmlNotaCompra.aliqIcmsST = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("pICMSST", NAMESPACE)));
			itemXmlNotaCompra.vlrIcms = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("vICMS", NAMESPACE)));
			itemXmlNotaCompra.baseSubstiT = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("vBCST", NAMESPACE)));
			itemXmlNotaCompra.vlrSubst = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("vICMSST", NAMESPACE)));
			itemXmlNotaCompra.percRedBaseIcms = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("pRedBC", NAMESPACE)));
			itemXmlNotaCompra.percRedBaseIcmsST = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("pRedBCST", NAMESPACE)));
			itemXmlNotaCompra.percMVAST = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("pMVAST", NAMESPACE)));
			
			ajustarProporcionalizacaoIcms(itemXmlNotaCompra, itemXmlNotaCompra.vlrFrete, parserConfig.proporcionalizaIcmsFrete);
			ajustarProporcionalizacaoIcms(itemXmlNotaCompra, itemXmlNotaCompra.vlrDestaque, parserConfig.proporcionalizaIcmsDestaque);
			ajustarProporcionalizacaoST(itemXmlNotaCompra, itemXmlNotaCompra.vlrFrete, parserConfig.proporcionalizaIcmsStFrete, parserConfig.proporcionalizaIcmsFrete, parserConfig.proporcionalizaIPIFrete);
			ajustarProporcionalizacaoST(itemXmlNotaCompra, itemXmlNotaCompra.vlrDestaque, parserConfig.proporcionalizaIcmsStDestaque, parserConfig.proporcionalizaIcmsDestaque, parserConfig.proporcionalizaIPIDestaque);
		}else if (icmsElement.getChild("ICMSPart",NAMESPACE) != null) {
			icms2Element = icmsElement.getChild("ICMSPart", NAMESPACE);
			itemXmlNotaCompra.codTrib = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("CST",NAMESPACE)));
			// Only CST 10 or 90 is accepted under ICMSPart; any other CST aborts the whole
			// parseItens call, and no further item is read.
			if(itemXmlNotaCompra.codTrib.intValue() != 10 && itemXmlNotaCompra.codTrib.intValue() != 90) {
				throw new Exception("ICMSPart com CST diferente de 10 e de 90.");
			}
			itemXmlNotaCompra.baseIcms = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("vBC", NAMESPACE)));
			itemXmlNotaCompra.aliqIcms = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("pICMS", NAMESPACE)));
			itemXmlNotaCompra.aliqIcmsST = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("pICMSST", NAMESPACE)));
			itemXmlNotaCompra.vlrIcms = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("vICMS", NAMESPACE)));
			itemXmlNotaCompra.baseSubstiT = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("vBCST", NAMESPACE)));
			itemXmlNotaCompra.vlrSubst = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("vICMSST", NAMESPACE)));
			itemXmlNotaCompra.percRedBaseIcms = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("pRedBC", NAMESPACE)));
			itemXmlNotaCompra.percRedBaseIcmsST = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("pRedBCST", NAMESPACE)));
			itemXmlNotaCompra.percMVAST = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("pMVAST", NAMESPACE)));
			
			ajustarProporcionalizacaoIcms(itemXmlNotaCompra, itemXmlNotaCompra.vlrFrete, parserConfig.proporcionalizaIcmsFrete);
			ajustarProporcionalizacaoIcms(itemXmlNotaCompra, itemXmlNotaCompra.vlrDestaque, parserConfig.proporcionalizaIcmsDestaque);
			ajustarProporcionalizacaoST(itemXmlNotaCompra, itemXmlNotaCompra.vlrFrete, parserConfig.proporcionalizaIcmsStFrete, parserConfig.proporcionalizaIcmsFrete, parserConfig.proporcionalizaIPIFrete);
			ajustarProporcionalizacaoST(itemXmlNotaCompra, itemXmlNotaCompra.vlrDestaque, parserConfig.proporcionalizaIcmsStDestaque, parserConfig.proporcionalizaIcmsDestaque, parserConfig.proporcionalizaIPIDestaque);
		}else if (icmsElement.getChild("ICMS20",NAMESPACE) != null) {
			icms2Element = icmsElement.getChild("ICMS20", NAMESPACE);
			itemXmlNotaCompra.codTrib = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("CST",NAMESPACE)));
			itemXmlNotaCompra.baseIcms = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("vBC", NAMESPACE)));
			itemXmlNotaCompra.aliqIcms = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("pICMS", NAMESPACE)));
			itemXmlNotaCompra.vlrIcms = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("vICMS", NAMESPACE)));
			itemXmlNotaCompra.percRedBaseIcms = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("pRedBC", NAMESPACE)));
			// The relief value and its reason code are copied only when motDesICMS holds a
			// positive code.
			BigDecimal codMotivoDesoneracao = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("motDesICMS", NAMESPACE)));
			if(codMotivoDesoneracao.intValue() > 0) {
				itemXmlNotaCompra.vlrRepRed = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("vICMSDeson", NAMESPACE)));
				itemXmlNotaCompra.codMotDesoneraIcms = codMotivoDesoneracao;
			}	
			
			ajustarProporcionalizacaoIcms(itemXmlNotaCompra, itemXmlNotaCompra.vlrFrete, parserConfig.proporcionalizaIcmsFrete);
			ajustarProporcionalizacaoIcms(itemXmlNotaCompra, itemXmlNotaCompra.vlrDestaque, parserConfig.proporcionalizaIcmsDestaque);
		}else if (icmsElement.getChild("ICMS30",NAMESPACE) != null) {
			icms2Element = icmsElement.getChild("ICMS30", NAMESPACE);
			// ICMS30 carries only ST data, so only the ST adjustment runs and baseIcmsCheia is not
			// set for this group.
			itemXmlNotaCompra.aliqIcmsST = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("pICMSST", NAMESPACE)));
			itemXmlNotaCompra.codTrib = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("CST",NAMESPACE)));			
			itemXmlNotaCompra.baseSubstiT = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("vBCST", NAMESPACE)));
			itemXmlNotaCompra.vlrSubst = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("vICMSST", NAMESPACE)));
			itemXmlNotaCompra.percRedBaseIcmsST = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("pRedBCST", NAMESPACE)));
			itemXmlNotaCompra.percMVAST = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("pMVAST", NAMESPACE)));
			BigDecimal codMotivoDesoneracao = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("motDesICMS", NAMESPACE)));
			if(codMotivoDesoneracao.intValue() > 0) {
				itemXmlNotaCompra.vlrRepRed = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("vICMSDeson", NAMESPACE)));
				itemXmlNotaCompra.codMotDesoneraIcms = codMotivoDesoneracao;
			}	
			
			ajustarProporcionalizacaoST(itemXmlNotaCompra, itemXmlNotaCompra.vlrFrete, parserConfig.proporcionalizaIcmsStFrete, parserConfig.proporcionalizaIcmsFrete, parserConfig.proporcionalizaIPIFrete);
			ajustarProporcionalizacaoST(itemXmlNotaCompra, itemXmlNotaCompra.vlrDestaque, parserConfig.proporcionalizaIcmsStDestaque, parserConfig.proporcionalizaIcmsDestaque, parserConfig.proporcionalizaIPIDestaque);
		}else if (icmsElement.getChild("ICMS40",NAMESPACE) != null) {
			// Only the CST is kept for this group, and no adjustment runs.
			icms2Element = icmsElement.getChild("ICMS40", NAMESPACE);
			itemXmlNotaCompra.codTrib = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("CST",NAMESPACE)));
		}else if (icmsElement.getChild("ICMS51",NAMESPACE) != null) {
			icms2Element = icmsElement.getChild("ICMS51", NAMESPACE);
			itemXmlNotaCompra.codTrib = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("CST",NAMESPACE)));
			itemXmlNotaCompra.baseIcms = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("vBC", NAMESPACE)));
			itemXmlNotaCompra.aliqIcms = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("pICMS", NAMESPACE)));
			itemXmlNotaCompra.vlrIcms = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("vICMS", NAMESPACE)));
			itemXmlNotaCompra.percRedBaseIcms = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("pRedBC", NAMESPACE)));
			BigDecimal codMotivoDesoneracao = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("motDesICMS", NAMESPACE)));
			if(codMotivoDesoneracao.intValue() > 0) {
				itemXmlNotaCompra.vlrRepRed = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("vICMSDeson", NAMESPACE)));
				itemXmlNotaCompra.codMotDesoneraIcms = codMotivoDesoneracao;
			}	
			
			ajustarProporcionalizacaoIcms(itemXmlNotaCompra, itemXmlNotaCompra.vlrFrete, parserConfig.proporcionalizaIcmsFrete);
			ajustarProporcionalizacaoIcms(itemXmlNotaCompra, itemXmlNotaCompra.vlrDestaque, parserConfig.proporcionalizaIcmsDestaque);
		}else if (icmsElement.getChild("ICMS60",NAMESPACE) != null) {
			icms2Element = icmsElement.getChild("ICMS60", NAMESPACE);
			itemXmlNotaCompra.codTrib = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("CST",NAMESPACE)));			
			itemXmlNotaCompra.baseSubstiT = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("vBCST", NAMESPACE)));
			itemXmlNotaCompra.vlrSubst = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("vICMSST", NAMESPACE)));
			// For CST 60 with a zero vBCST, the retained fields vBCSTRet and vICMSSTRet are used
			// instead.
			if(itemXmlNotaCompra.codTrib.intValue() == 60 && itemXmlNotaCompra.baseSubstiT.intValue() == 0) {
				itemXmlNotaCompra.baseSubstiT = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("vBCSTRet", NAMESPACE)));
				itemXmlNotaCompra.vlrSubst = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("vICMSSTRet", NAMESPACE)));				
			}	
		}else if (icmsElement.getChild("ICMS70",NAMESPACE) != null) {
			icms2Element = icmsElement.getChild("ICMS70", NAMESPACE);			
			itemXmlNotaCompra.codTrib = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("CST",NAMESPACE)));
			itemXmlNotaCompra.baseIcms = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("vBC", NAMESPACE)));
			itemXmlNotaCompra.aliqIcms = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("pICMS", NAMESPACE)));
			itemXmlNotaCompra.aliqIcmsST = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("pICMSST", NAMESPACE)));
			itemXmlNotaCompra.vlrIcms = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("vICMS", NAMESPACE)));
			itemXmlNotaCompra.baseSubstiT = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("vBCST", NAMESPACE)));
			itemXmlNotaCompra.vlrSubst = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("vICMSST", NAMESPACE)));
			itemXmlNotaCompra.percRedBaseIcms = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("pRedBC", NAMESPACE)));
			itemXmlNotaCompra.percRedBaseIcmsST = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("pRedBCST", NAMESPACE)));
			itemXmlNotaCompra.percMVAST = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("pMVAST", NAMESPACE)));
			BigDecimal codMotivoDesoneracao = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("motDesICMS", NAMESPACE)));
			if(codMotivoDesoneracao.intValue() > 0) {
				itemXmlNotaCompra.vlrRepRed = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("vICMSDeson", NAMESPACE)));
				itemXmlNotaCompra.codMotDesoneraIcms = codMotivoDesoneracao;
			}	
			
			//AJUSTA A PERCENTUAL DE REDUCAO DE BASE CASO O MESMO NAO VENHA NO XML
			BigDecimal baseIcmsCalculada = itemXmlNotaCompra.vlrTot.add(itemXmlNotaCompra.vlrFrete).add(itemXmlNotaCompra.vlrDestaque);
			BigDecimal redBaseCalculada = null;
			if(baseIcmsCalculada.doubleValue() != 0) {
				redBaseCalculada = BigDecimalUtil.getRounded(100-(100*itemXmlNotaCompra.getBaseIcms().doubleValue())/baseIcmsCalculada.doubleValue(), 2);
			}
			// The derived percentage is used only when neither pRedBC nor pRedBCST came in the XML
			// and the result is nonzero; a zero total leaves it null, and the check then skips it.
			if(itemXmlNotaCompra.percRedBaseIcms.doubleValue() == 0 && itemXmlNotaCompra.percRedBaseIcmsST.doubleValue() == 0 && 
					BigDecimalUtil.getValueOrZero(redBaseCalculada).doubleValue() != 0) {
				itemXmlNotaCompra.percRedBaseIcms = redBaseCalculada;
			}
			
			ajustarProporcionalizacaoIcms(itemXmlNotaCompra, itemXmlNotaCompra.vlrFrete, parserConfig.proporcionalizaIcmsFrete);
			ajustarProporcionalizacaoIcms(itemXmlNotaCompra, itemXmlNotaCompra.vlrDestaque, parserConfig.proporcionalizaIcmsDestaque);
			ajustarProporcionalizacaoST(itemXmlNotaCompra, itemXmlNotaCompra.vlrFrete, parserConfig.proporcionalizaIcmsStFrete, parserConfig.proporcionalizaIcmsFrete, parserConfig.proporcionalizaIPIFrete);
			ajustarProporcionalizacaoST(itemXmlNotaCompra, itemXmlNotaCompra.vlrDestaque, parserConfig.proporcionalizaIcmsStDestaque, parserConfig.proporcionalizaIcmsDestaque, parserConfig.proporcionalizaIPIDestaque);
		}else if (icmsElement.getChild("ICMS90",NAMESPACE) != null) {
			icms2Element = icmsElement.getChild("ICMS90", NAMESPACE);			
			itemXmlNotaCompra.codTrib = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("CST",NAMESPACE)));
			itemXmlNotaCompra.baseIcms = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("vBC", NAMESPACE)));
			itemXmlNotaCompra.aliqIcms = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("pICMS", NAMESPACE)));
			itemXmlNotaCompra.aliqIcmsST = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("pICMSST", NAMESPACE)));
			itemXmlNotaCompra.vlrIcms = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("vICMS", NAMESPACE)));
			itemXmlNotaCompra.baseSubstiT = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("vBCST", NAMESPACE)));
			itemXmlNotaCompra.vlrSubst = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("vICMSST", NAMESPACE)));
			itemXmlNotaCompra.percRedBaseIcms = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("pRedBC", NAMESPACE)));
			itemXmlNotaCompra.percRedBaseIcmsST = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("pRedBCST", NAMESPACE)));
			itemXmlNotaCompra.percMVAST = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("pMVAST", NAMESPACE)));
			BigDecimal codMotivoDesoneracao = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("motDesICMS", NAMESPACE)));
			if(codMotivoDesoneracao.intValue() > 0) {
				itemXmlNotaCompra.vlrRepRed = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("vICMSDeson", NAMESPACE)));
				itemXmlNotaCompra.codMotDesoneraIcms = codMotivoDesoneracao;
			}	
			
			ajustarProporcionalizacaoIcms(itemXmlNotaCompra, itemXmlNotaCompra.vlrFrete, parserConfig.proporcionalizaIcmsFrete);
			ajustarProporcionalizacaoIcms(itemXmlNotaCompra, itemXmlNotaCompra.vlrDestaque, parserConfig.proporcionalizaIcmsDestaque);
			ajustarProporcionalizacaoST(itemXmlNotaCompra, itemXmlNotaCompra.vlrFrete, parserConfig.proporcionalizaIcmsStFrete, parserConfig.proporcionalizaIcmsFrete, parserConfig.proporcionalizaIPIFrete);
			ajustarProporcionalizacaoST(itemXmlNotaCompra, itemXmlNotaCompra.vlrDestaque, parserConfig.proporcionalizaIcmsStDestaque, parserConfig.proporcionalizaIcmsDestaque, parserConfig.proporcionalizaIPIDestaque);
		}else if (icmsElement.getChild("ICMSSN201",NAMESPACE) != null) {
			icms2Element = icmsElement.getChild("ICMSSN201", NAMESPACE);			
			// ICMSSN201 and ICMSSN202 are stored with codTrib 10 and ICMSSN203 with 30; only the
			// ST base and value are copied, and no adjustment runs.
			itemXmlNotaCompra.codTrib = BigDecimal.valueOf(10);			
			itemXmlNotaCompra.baseSubstiT = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("vBCST", NAMESPACE)));
			itemXmlNotaCompra.vlrSubst = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("vICMSST", NAMESPACE)));
		}else if (icmsElement.getChild("ICMSSN202",NAMESPACE) != null) {
			icms2Element = icmsElement.getChild("ICMSSN202", NAMESPACE);			
			itemXmlNotaCompra.codTrib = BigDecimal.valueOf(10);			
			itemXmlNotaCompra.baseSubstiT = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("vBCST", NAMESPACE)));
			itemXmlNotaCompra.vlrSubst = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("vICMSST", NAMESPACE)));
		}else if (icmsElement.getChild("ICMSSN203",NAMESPACE) != null) {
			icms2Element = icmsElement.getChild("ICMSSN203", NAMESPACE);			
			itemXmlNotaCompra.codTrib = BigDecimal.valueOf(30);			
			itemXmlNotaCompra.baseSubstiT = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("vBCST", NAMESPACE)));
			itemXmlNotaCompra.vlrSubst = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("vICMSST", NAMESPACE)));
		}
		
	}
	
	/**
	 * Deducts an amount (freight or other expenses) from the ICMS base only when isDigitaImposto
	 * and the given flag are on, the amount is positive and the item has an ICMS rate. Example:
	 * valor 10 with aliqIpi 10 and ipiIncideIcms gives 11, and pRedBC 40 subtracts 10 * 40 / 100 =
	 * 4, leaving 7. baseIcms 100 then becomes 93.00, and at rate 18 vlrIcms becomes 16.74.
	 */
	private void ajustarProporcionalizacaoIcms(ParsedNotaFiscal.ItemNotaFiscal itemXmlNotaCompra, BigDecimal valor, boolean proporcionalizaIcms) {
		if (parserConfig.isDigitaImposto() && proporcionalizaIcms && valor.doubleValue() > 0 && itemXmlNotaCompra.aliqIcms.doubleValue() > 0) {
			BigDecimal base = valor;
			if (parserConfig.ipiIncideIcms && itemXmlNotaCompra.aliqIpi != null && itemXmlNotaCompra.aliqIpi.doubleValue() > 0) {
				base = base.add(calcularProporcao(base, itemXmlNotaCompra.aliqIpi), MATH_CTX);
			}
			if (BigDecimalUtil.getValueOrZero(itemXmlNotaCompra.percRedBaseIcms).doubleValue() > 0) {				
				// The reduction percentage is applied to the original amount, not to the amount
				// plus IPI.
				base = base.subtract(calcularProporcao(valor, itemXmlNotaCompra.percRedBaseIcms), MATH_CTX);
			}
			// The reduced base replaces the XML's vBC, and the ICMS value is recomputed from it,
			// overwriting the vICMS read from the document.
			itemXmlNotaCompra.baseIcms = BigDecimalUtil.getRounded(itemXmlNotaCompra.baseIcms.subtract(base, MATH_CTX), 2);
			itemXmlNotaCompra.vlrIcms = calcularProporcao(itemXmlNotaCompra.baseIcms, itemXmlNotaCompra.aliqIcms);
		}
		// Runs on every call, whether or not a deduction happened: the unreduced base is baseIcms
		// / (1 - pRedBC / 100). For example, 60 with 40 gives 60 / 0.6 = 100.00. A reduction of
		// 100 makes the divisor zero and leaves baseIcmsCheia as it was.
		if (BigDecimalUtil.getValueOrZero(itemXmlNotaCompra.percRedBaseIcms).doubleValue() > 0) {
			BigDecimal divisor = BigDecimal.ONE.subtract(itemXmlNotaCompra.percRedBaseIcms .divide((BigDecimalUtil.CEM_VALUE)));
			
			if (divisor.doubleValue() != 0) {
				itemXmlNotaCompra.baseIcmsCheia = BigDecimalUtil.getRounded(itemXmlNotaCompra.baseIcms.divide(divisor,MATH_CTX),2);
			}
		} else {
			itemXmlNotaCompra.baseIcmsCheia = itemXmlNotaCompra.baseIcms;
		}
	}
	/**
	 * Does the same deduction on the ST base and is always called after the ICMS adjustment. The
	 * amount, plus IPI when that flag is on, is scaled by an MVA index before it is subtracted.
	 * Example: valor 10, no IPI and pMVAST 40 give index 1.4 and 14.00. baseSubstiT 140 becomes
	 * 126.00, which at rate 18 gives 22.68, and subtracting vlrIcms 12 leaves vlrSubst 10.68.
	 */
	private void ajustarProporcionalizacaoST(ParsedNotaFiscal.ItemNotaFiscal itemXmlNotaCompra,
							   BigDecimal valor,
							   boolean proporcionalizaIcmsSt,
							   boolean proporcionalizaIcms,
							   boolean proporcionalizaIpi) {
		if (parserConfig.isDigitaImposto() && proporcionalizaIcmsSt && valor.doubleValue() > 0 && itemXmlNotaCompra.aliqIcmsST.doubleValue() > 0) {				
			BigDecimal base = valor;
			if (proporcionalizaIpi && itemXmlNotaCompra.aliqIpi != null && itemXmlNotaCompra.aliqIpi.doubleValue() > 0) {
				base = base.add(calcularProporcao(base, itemXmlNotaCompra.aliqIpi), MATH_CTX);
			}
			
			// An index is applied only if pMVAST is positive or one can be derived from positive
			// ST and ICMS bases; otherwise the bare amount is subtracted.
			if (itemXmlNotaCompra.percMVAST.doubleValue() > 0 ||
					(itemXmlNotaCompra.baseSubstiT != null && itemXmlNotaCompra.baseSubstiT.doubleValue() > 0 &&
					itemXmlNotaCompra.baseIcms != null && itemXmlNotaCompra.baseIcms.doubleValue() > 0)) {
				
				BigDecimal indiceMVAST = null;
				
				// Without pMVAST, the index is baseSubstiT divided by the ICMS base. When ICMS
				// proportioning is on and the item has an ICMS rate, the amount (with IPI if
				// added) is first added back to that base, which the ICMS step has already
				// reduced.
				if (itemXmlNotaCompra.percMVAST.doubleValue() == 0) {
					BigDecimal baseICMS = itemXmlNotaCompra.baseIcms;
					if (proporcionalizaIcms && itemXmlNotaCompra.aliqIcms.doubleValue() > 0) {
						baseICMS = baseICMS.add(base, MATH_CTX);
					}
					
					indiceMVAST = itemXmlNotaCompra.baseSubstiT.divide(baseICMS, MATH_CTX);									
				} else {		
					indiceMVAST = itemXmlNotaCompra.percMVAST.divide(BigDecimalUtil.CEM_VALUE, MATH_CTX).add(BigDecimal.ONE,MATH_CTX); 
				}
				
				base = BigDecimalUtil.getRounded(base.multiply(indiceMVAST,MATH_CTX),2);	
			}
			
			// pRedBCST shrinks the scaled amount itself before it is taken off the ST base.
			if (itemXmlNotaCompra.percRedBaseIcmsST.doubleValue() > 0) {
				base = base.subtract(calcularProporcao(base, itemXmlNotaCompra.percRedBaseIcmsST));
			}
			
			// The new ST base is rounded to 2 decimals and replaces the XML's vBCST; the ST value
			// is then recomputed from it at the ST rate.
			itemXmlNotaCompra.baseSubstiT = BigDecimalUtil.getRounded(itemXmlNotaCompra.baseSubstiT.subtract(base, MATH_CTX), 2);
			itemXmlNotaCompra.vlrSubst = calcularProporcao(itemXmlNotaCompra.baseSubstiT, itemXmlNotaCompra.aliqIcmsST);
			// The item's ICMS value, already recomputed by the ICMS step, is taken off the ST
			// value, so swapping the order of the two adjustments would change vlrSubst.
			if (itemXmlNotaCompra.vlrIcms != null && itemXmlNotaCompra.vlrIcms.doubleValue() > 0) {
				itemXmlNotaCompra.vlrSubst = BigDecimalUtil.getRounded(itemXmlNotaCompra.vlrSubst.doubleValue() - itemXmlNotaCompra.vlrIcms.doubleValue(), 2);
			}
		}
		
		// Follows the same unreduced-base rule as ICMS, using pRedBCST and baseSubstiT, and runs
		// even when no deduction happened.
		if (itemXmlNotaCompra.percRedBaseIcmsST.doubleValue() > 0) {
			BigDecimal divisor = BigDecimal.ONE.subtract(itemXmlNotaCompra.percRedBaseIcmsST.divide(BigDecimalUtil.CEM_VALUE));				
			if (divisor.doubleValue() != 0) {
				itemXmlNotaCompra.baseSubstitCheia = BigDecimalUtil.getRounded(itemXmlNotaCompra.baseSubstiT.divide(divisor, MATH_CTX), 2);					
			}
		} else {
			itemXmlNotaCompra.baseSubstitCheia = itemXmlNotaCompra.baseSubstiT;
		}
	}
	/**
	 * Subtracts the amount straight from the IPI base, with no tax-on-amount step, and recomputes
	 * vlrIpi only when the rate is positive; a zero rate leaves vlrIpi unchanged.
	 */
	private void ajustarProporcionalizacaoIPI(ParsedNotaFiscal.ItemNotaFiscal itemXmlNotaCompra, BigDecimal valor, boolean proporcionalizaIPI) {
		if (parserConfig.isDigitaImposto() && proporcionalizaIPI && valor.doubleValue() > 0 && itemXmlNotaCompra.baseIpi.doubleValue() > 0) {
			itemXmlNotaCompra.baseIpi = itemXmlNotaCompra.baseIpi.subtract(valor,MATH_CTX);
			if (itemXmlNotaCompra.aliqIpi.doubleValue() > 0) {
				itemXmlNotaCompra.vlrIpi = calcularProporcao(itemXmlNotaCompra.baseIpi, itemXmlNotaCompra.aliqIpi);
			}
		}
	}
	
	/**
	 * Builds one installment per dup element under cobr, in document order; with no cobr the list
	 * is empty rather than null. It needs parsearXML first for infNfe.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void parseFinanceiro() {
		financeiros = new ArrayList<ParsedNotaFiscal.FinanceiroNotaFiscal>();
		Element finanElement = infNfe.getChild("cobr", NAMESPACE);
		if(finanElement != null) {
			List<Element> dupElements = finanElement.getChildren("dup",NAMESPACE);		
			int i = 0;
			for(Element dup : dupElements) {
				ParsedNotaFiscal.FinanceiroNotaFiscal financeiro = new ParsedNotaFiscal.FinanceiroNotaFiscal();
				// desdob is built from the 1-based position passed to StringUtils.stringZero with
				// the width argument 2.
				financeiro.desdob = StringUtils.stringZero(i + 1, 2);
				// When the parameter is on, every installment carries the same number, the nNF
				// from ide.
				if(usaNumeroNotaDuplicata) {
					Element ideElement = infNfe.getChild("ide", NAMESPACE);
					financeiro.dup = StringUtils.getNullAsEmpty(XMLUtils.getContentAsString(ideElement.getChild("nNF", NAMESPACE)));
				}else {
					financeiro.dup = StringUtils.getNullAsEmpty(XMLUtils.getContentAsString(dup.getChild("nDup", NAMESPACE)));
				}						
				// dVenc must be date-only text for buildTimestamp; a missing dVenc gives a null
				// due date, and a missing vDup gives zero.
				financeiro.dtVenc = buildTimestamp(XMLUtils.getContentAsString(dup.getChild("dVenc", NAMESPACE)));
				financeiro.valor = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(dup.getChild("vDup", NAMESPACE)));
				i++;
				financeiros.add(financeiro);				
			}
		}
	}
	
	/**
	 * Appends midnight to date-only text and parses it with Timestamp.valueOf, so the input must
	 * be in yyyy-mm-dd form; text that already has a time part makes valueOf throw
	 * IllegalArgumentException. Null input returns null.
	 */
	private Timestamp buildTimestamp(String s) {
		if (s == null) {
			return null;
		}
		s = s+ " 00:00:00";
		Timestamp dtGeracao = Timestamp.valueOf(s);
		return dtGeracao;
	}

	/**
	 * Returns a percentage of a value, rounded to 2 decimals: 200 at 12 gives 200 * 12 / 100 =
	 * 24.00.
	 */
	private BigDecimal calcularProporcao(BigDecimal vlr, BigDecimal aliq) {
		return BigDecimalUtil.getRounded(vlr.multiply(aliq, MATH_CTX).divide(BigDecimalUtil.CEM_VALUE, MATH_CTX), 2);
	}

	/**
	 * Returns the configuration created in the constructor, which the adjustment methods in
	 * parseItens read.
	 */
	@Override
	public ParserConfig getParserConfig() {
		return this.parserConfig;
	}

	@Override
	public String getInfNfeId() {
		return infNfeId;
	}

	@Override
	public ParsedNotaFiscal.Destinatario getDestinatario() {
		return destinatario;
	}

	@Override
	public ParsedNotaFiscal.Emitente getEmitente() {
		return emitente;
	}

	@Override
	public ParsedNotaFiscal.TransportadoraNotaFiscal getTransportadora() {
		return transportadora;
	}

	@Override
	public ParsedNotaFiscal.DiversosNotaFiscal getDiversos() {
		return diversos;
	}

	@Override
	public Collection<ParsedNotaFiscal.ItemNotaFiscal> getItens() {
		return itens;
	}

	@Override
	public Collection<ParsedNotaFiscal.FinanceiroNotaFiscal> getFinanceiros() {
		return financeiros;
	}
	
	/**
	 * Takes effect only if called before parsearXML, which is the only place that reads the flag.
	 */
	public void setParserStructureComplete(boolean parserStructureComplete) {
		this.parserStructureComplete = parserStructureComplete;
	}

	@Override
	public ParsedNotaFiscal.Retirada getRetirada() {
		return retirada;
	}

	@Override
	public ParsedNotaFiscal.Entrega getEntrega() {
		return entrega;
	}

	/**
	 * No parse method fills this; it holds only what setProdPredominante stored.
	 */
	@Override
	public String getProdPredominante() {
		return prodPredominante;
	}

	@Override
	public void setProdPredominante(String prodPred) {
		this.prodPredominante = prodPred;
	}

	@Override
	public String getCfopNota() {
		return cfopNota;
	}

	@Override
	public void setCfopNota(String cfop) {
		this.cfopNota = cfop;
	}

	/**
	 * Builds a JSON object with one PRODUTOSERVICO array entry per det element. Each entry reads
	 * code, description, quantity, unit, total, unit price and barcode straight from prod, with
	 * missing numbers becoming zero and missing texts empty strings. It reads infNfe directly, so
	 * it needs parsearXML but not parseItens, and no tax adjustment affects its values.
	 */
	@Override
	JsonObject getJsonNF() throws Exception {
        List<Element> itensElement = infNfe.getChildren("det", NAMESPACE);
        JsonObject nota = new JsonObject();
        JsonArray produtos = new JsonArray();
        for (Element itemElement : itensElement) {
            Element prodElement = itemElement.getChild("prod", NAMESPACE);
            JsonObject item = new JsonObject();
            
            item.addProperty("CODIGOPRODUTO", StringUtils.getNullAsEmpty(XMLUtils.getContentAsString(prodElement.getChild("cProd", NAMESPACE))));
            item.addProperty("DESCRICAO", StringUtils.getNullAsEmpty(XMLUtils.getContentAsString(prodElement.getChild("xProd", NAMESPACE))));
            item.addProperty("QTD", BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(prodElement.getChild("qCom", NAMESPACE))));
            item.addProperty("UNIDADE", StringUtils.getNullAsEmpty(XMLUtils.getContentAsString(prodElement.getChild("uCom", NAMESPACE))));
            item.addProperty("VALOR", BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(prodElement.getChild("vProd", NAMESPACE))));
            item.addProperty("VLRUNITCOMERCIALIZACAO", BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(prodElement.getChild("vUnCom", NAMESPACE))));
            item.addProperty("CODBARRA", StringUtils.getNullAsEmpty(XMLUtils.getContentAsString(prodElement.getChild("cEAN", NAMESPACE))));

            produtos.add(item);
        }
        nota.add("PRODUTOSERVICO", produtos);
		return nota;
	}

	
}
