/*
 * Converts invoice data from several sources into an XML reply used to fill a transport-document
 * import: uploaded NF-e XML elements, XML stored in an "EmailReciver" record, invoices already in
 * the system, every invoice of a load order, NOTFIS text files in three layouts, and a SEFAZ JSON
 * response. Each public processaDados* method requires preferenciasXml, builds or takes the
 * "retorno" element, turns each source into a ParsedNotaFiscal and hands it to processaNotaFiscal.
 * That method resolves or creates partners, vehicles and measures into an "entity" element and
 * fills empty fields of the shared paramsTela element from the preferences. Warnings pile up as
 * "avisos" children of xmlRetorno, so xmlRetorno must be assigned before any note is processed.
 * importarNFe later reads the "records" rows of paramsTela and persists them as TmsNotas and
 * TmsItensNota entities.
 */
package br.com.meldaria.logistica.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.io.BufferedReader;
import java.io.CharArrayReader;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.io.input.BOMInputStream;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.xml.sax.InputSource;

public class ImportacaoNfParaCteHelper
{
	
	/**
	 * Constant false: passed to parsearXML as its file flag, and OR-ed into the auto-create tests
	 * of setParcEmitente and setParcDestinatario, where it leaves partner creation to the
	 * CADASTRAPARCNFEAUTO setting alone.
	 */
	private static final boolean IS_FILE = false;
	
  /**
   * Parameter element supplied by the caller; validarTransportadora and the build* methods change
   * it in place and every reply appends it, so a value filled while processing the first note is
   * already present, and thus kept, when later notes of the same call are processed.
   */
  private Element paramsTela;
  /**
   * Import preferences; only the three-argument constructor sets them, and each processaDados*
   * method throws when they are null.
   */
  private Element preferenciasXml;
  private EntityFacade dwfEntityFacade;
  /**
   * Reply of the current call; setParc*, validarTransportadora, criarParceiro and the
   * duplicate-key check append "avisos" children to it, so it has to be set before
   * processaNotaFiscal runs.
   */
  private Element xmlRetorno;
  /**
   * Taken from ParsedNotaFiscalSistema.isParsedNFSistema() in the system-based paths; when true
   * getCodVeiculo uses the vehicle code already carried by the parsed note instead of searching
   * TGFVEI by plate. Other paths never assign it, so it keeps its previous value, false on a fresh
   * instance.
   */
  private boolean parsedNotaFiscalSistema;
  /**
   * Street-type prefixes stripped by getEndereco; each ends with a space so a name that merely
   * starts with the same letters, such as "RODA", does not match "ROD ".
   */
  private static final Collection<String> TIPOS_LOGRADOURO;
  
  static
  {
    // Insertion order matters because getEndereco stops at the first prefix that matches.
    TIPOS_LOGRADOURO = new ArrayList();
    TIPOS_LOGRADOURO.add("R ");
    TIPOS_LOGRADOURO.add("RUA ");
    TIPOS_LOGRADOURO.add("ROD ");
    TIPOS_LOGRADOURO.add("FAZ ");
    TIPOS_LOGRADOURO.add("TV ");
    TIPOS_LOGRADOURO.add("PC ");
    TIPOS_LOGRADOURO.add("PRC ");
  }
  
  /**
   * Only constructor that stores preferences, and therefore the one that the processaDados*
   * methods need.
   */
  public ImportacaoNfParaCteHelper(Element paramsTela, Element preferenciasXml, EntityFacade dwfEntityFacade)
  {
    this.preferenciasXml = preferenciasXml;
    inicializacaoComum(paramsTela, dwfEntityFacade);
  }
  
  /**
   * Leaves preferenciasXml null, so every processaDados* call throws; importarNFe and the static
   * helpers do not read preferences.
   */
  public ImportacaoNfParaCteHelper(Element paramsTela, EntityFacade dwfEntityFacade)
  {
    inicializacaoComum(paramsTela, dwfEntityFacade);
  }
  
  /**
   * A null facade falls back to the DWF facade from EntityFacadeFactory, so dwfEntityFacade is
   * non-null after either constructor.
   */
  private void inicializacaoComum(Element paramsTela, EntityFacade dwfEntityFacade)
  {
    this.paramsTela = paramsTela;
    if (dwfEntityFacade != null) {
      this.dwfEntityFacade = dwfEntityFacade;
    } else {
      this.dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    }
  }
  
  /**
   * Each element is parsed as a full ParsedXmlNotaCompra, then CFOP and predominant product are
   * read with ".//" searches, which take the first matching node anywhere in the element, so the
   * first item's description becomes the predominant product.
   */
  public Element processaDadosComXml(Collection<Element> xmlList)
    throws Exception
  {
    Element notasElem = null;
    if (this.preferenciasXml != null)
    {
      this.xmlRetorno = new Element("retorno");
      notasElem = new Element("entities");
      for (Element xmlElem : xmlList)
      {
        ParsedNotaFiscal xmlNota = new ParsedXmlNotaCompra(xmlElem);
        ((ParsedXmlNotaCompra)xmlNota).setParserStructureComplete(true);
        ((ParsedXmlNotaCompra)xmlNota).parsearXML(IS_FILE);
        xmlNota.setCfopNota(XMLUtils.SimpleXPath.selectSingleNode(xmlElem, ".//CFOP").getText());
        xmlNota.setProdPredominante(XMLUtils.SimpleXPath.selectSingleNode(xmlElem, ".//xProd").getText());      
        
        // A missing "mod" is accepted; a present value other than 55 aborts the whole batch,
        // including notes already added to notasElem, and a non-numeric value fails in the Integer
        // constructor.
        String modDoc = XMLUtils.SimpleXPath.getNodeText(xmlElem, "mod");
        if (modDoc != null)
        {
          Integer codModDoc = new Integer(modDoc);
          if ((codModDoc != null) && (codModDoc.intValue() != 55)) {
            throw new Exception("Existe nota fiscal com o modelo diferente de 55, verifique o arquivo importado.");
          }
        }
        notasElem.addContent(processaNotaFiscal(xmlNota));
      }
      // Insurance data is applied once, after all notes, and overwrites the screen values (see
      // buildInfSeguro).
      buildInfSeguro(this.paramsTela);
      
      // Entities are added before paramsTela, so the reply holds the note list first and the
      // updated parameters second.
      this.xmlRetorno.addContent(notasElem);
      this.xmlRetorno.addContent(this.paramsTela);
      return this.xmlRetorno;
    }
    // Reached only when preferences are absent; nothing has been built at this point.
    throw new Exception(
      "Preferências de importação NF-e para CT-e não encontrada. \nConfigure as preferências para que possa realizar importação.");
  }
  
  /**
   * Looks up the stored record by document key and uses only the first match; its XML column is
   * read as a char array and parsed in memory.
   */
  public Element processaDadosRecebidosPorEmail(String chaveDoc)
  throws Exception
{
	Element notasElem = null;
	if (this.preferenciasXml != null) {
		this.xmlRetorno = new Element("retorno");
    notasElem = new Element("entities");
    Collection<?> notas = this.dwfEntityFacade.findByDynamicFinderAsVO(
            new FinderWrapper("EmailReciver", "this.CHAVEDOC = ?", new Object[] { chaveDoc }));
	// With no stored record the reply only gets xmlNotFind="true": no entities, no insurance data
	// and no paramsTela.
	if (!notas.isEmpty())
		{
			DynamicVO ret = (DynamicVO)notas.iterator().next();
			char[] xml = (char[])(char[])ret.getProperty("XML");
			InputSource input = new InputSource(new CharArrayReader(xml));
	        SAXBuilder sax = new SAXBuilder();
	        // XML recebido externamente: entidades externas desabilitadas
	        sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        sax.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	         
	        // detachRootElement frees the root from its parsed Document so it can be used on its
	        // own by the parser classes.
	        Element xmlElem = sax.build(input).detachRootElement();
	        
	        ParsedNotaFiscal xmlNota = new ParsedXmlNotaCompra(xmlElem);
	        ((ParsedXmlNotaCompra)xmlNota).setParserStructureComplete(true);
	        ((ParsedXmlNotaCompra)xmlNota).parsearXML(IS_FILE);
	        
	        xmlNota.setCfopNota(XMLUtils.SimpleXPath.selectSingleNode(xmlElem, ".//CFOP").getText());
	        xmlNota.setProdPredominante(XMLUtils.SimpleXPath.selectSingleNode(xmlElem, ".//xProd").getText());      
	        
	        // Same model rule as processaDadosComXml: only a present value other than 55 stops the
	        // import.
	        String modDoc = XMLUtils.SimpleXPath.getNodeText(xmlElem, "mod");
	        if (modDoc != null)
	        {
	          Integer codModDoc = new Integer(modDoc);
	          if ((codModDoc != null) && (codModDoc.intValue() != 55)) {
	            throw new Exception("Existe nota fiscal com o modelo diferente de 55, verifique o arquivo importado.");
	          }
	        }

	        notasElem.addContent(processaNotaFiscal(xmlNota));
	        buildInfSeguro(this.paramsTela);
	        
	        this.xmlRetorno.addContent(notasElem);
	        this.xmlRetorno.addContent(this.paramsTela);
		}else {
			this.xmlRetorno.setAttribute("xmlNotFind", "true");
		}
      return this.xmlRetorno;
    }
    throw new Exception(
      "Preferências de importação NF-e para CT-e não encontrada. \nConfigure as preferências para que possa realizar importação.");
}
  
  /**
   * Builds one note from the invoice stored under nuNota; the vehicle flag is captured before
   * parsing so processaNotaFiscal resolves vehicles by code for this note.
   */
  public Element processaDadosComInfoSistema(BigDecimal nuNota)
    throws Exception
  {
    Element notasElem = null;
    if (this.preferenciasXml != null)
    {
      this.xmlRetorno = new Element("retorno");
      notasElem = new Element("entities");
      ParsedNotaFiscal parsedSistema = new ParsedNotaFiscalSistema(nuNota);
      this.parsedNotaFiscalSistema = ((ParsedNotaFiscalSistema)parsedSistema).isParsedNFSistema();
      ((ParsedNotaFiscalSistema)parsedSistema).parsearDoSistema();
      notasElem.addContent(processaNotaFiscal(parsedSistema));
      buildInfSeguro(this.paramsTela);
      this.xmlRetorno.addContent(notasElem);
      this.xmlRetorno.addContent(this.paramsTela);
      return this.xmlRetorno;
    }
    throw new Exception(
      "Preferências de importação NF-e para CT-e não encontrada. \nConfigure as preferências para que possa realizar importação.");
  }
  
  /**
   * Loads every CabecalhoNota of the company and load order that has an NF-e key, ordered by
   * NUMNOTA, and processes them in that order; with no such invoice the reply holds an empty
   * entities element plus paramsTela.
   */
  public Element processaDadosOrdemCarga(BigDecimal codEmp, BigDecimal ordemCarga)
    throws Exception
  {
    Element notasElem = null;
    if (this.preferenciasXml != null)
    {
      this.xmlRetorno = new Element("retorno");
      notasElem = new Element("entities");
      FinderWrapper finder = new FinderWrapper("CabecalhoNota", 
        "this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.CHAVENFE IS NOT NULL", 
        new Object[] { codEmp, ordemCarga });
      finder.setOrderBy("this.NUMNOTA");
      Collection<DynamicVO> notas = this.dwfEntityFacade.findByDynamicFinderAsVO(finder);
      for (DynamicVO notaVO : notas)
      {
        BigDecimal nuNota = notaVO.asBigDecimal("NUNOTA");
        ParsedNotaFiscal parsedSistema = new ParsedNotaFiscalSistema(nuNota);
        // Reassigned for each note right before that note is processed, so getCodVeiculo always
        // uses the flag of the note being handled.
        this.parsedNotaFiscalSistema = ((ParsedNotaFiscalSistema)parsedSistema).isParsedNFSistema();
        ((ParsedNotaFiscalSistema)parsedSistema).parsearDoSistema();
        notasElem.addContent(processaNotaFiscal(parsedSistema));
      }
      buildInfSeguro(this.paramsTela);
      this.xmlRetorno.addContent(notasElem);
      this.xmlRetorno.addContent(this.paramsTela);
      return this.xmlRetorno;
    }
    throw new Exception(
      "Preferências de importação NF-e para CT-e não encontrada. \nConfigure as preferências para que possa realizar importação.");
  }
  
  /**
   * Reads a NOTFIS 3.1 text file line by line and dispatches on the first three characters; lines
   * with any other identifier are ignored.
   */
  public Element processaDadosNotfis31(FileItem file)
    throws Exception
  {
    Element notasElem = null;
    if (this.preferenciasXml != null)
    {
      this.xmlRetorno = new Element("retorno");
      notasElem = new Element("entities");
      Collection<ParsedNotasNotfis.NotaNotfis> notas = new ArrayList();
      BufferedReader bufReader = null;
      try
      {
        // BOMInputStream drops a leading byte-order mark so the first line's identifier compares
        // equal to "000"; the reader uses the platform default charset.
        bufReader = new BufferedReader(new InputStreamReader(new BOMInputStream(file.getInputStream())));
        String linha = bufReader.readLine();
        ParsedNotasNotfis.NotaNotfis notaNotfis = new ParsedNotasNotfis.NotaNotfis();
        notaNotfis.versao = "3.1";
        // Header records (000, 310, 311, 312) update the current note; the first 313 fills
        // dadosNota and registers that object, and each later 313 starts a new note copying the
        // header fields, so following 333/314/315/316/317 lines attach to it. Example: 000, 310,
        // 311, 312, 313, 314, 313, 314 yields two notes sharing the headers, each with one 314
        // line.
        while (linha != null)
        {
          String identificador = StringUtils.copy(linha, 0, 3);
          if ("000".equals(identificador)) {
            notaNotfis.cabecalhoArquivo = linha;
          } else if ("310".equals(identificador)) {
            notaNotfis.cabecalhoDocumento = linha;
          } else if ("311".equals(identificador)) {
            notaNotfis.dadosEmbarcadora = linha;
          } else if ("312".equals(identificador)) {
            notaNotfis.dadosDestinatario = linha;
          } else if ("313".equals(identificador)) {
            // Uses dadosNota as the marker of whether the current object already holds a note
            // record.
            if (notaNotfis.dadosNota == null) {
              notaNotfis.dadosNota = linha;
              notas.add(notaNotfis);
            } else {
              ParsedNotasNotfis.NotaNotfis novaNotaNotfis = new ParsedNotasNotfis.NotaNotfis();
              novaNotaNotfis.versao = notaNotfis.versao;
              novaNotaNotfis.cabecalhoArquivo = notaNotfis.cabecalhoArquivo;
              novaNotaNotfis.cabecalhoDocumento = notaNotfis.cabecalhoDocumento;
              novaNotaNotfis.dadosEmbarcadora = notaNotfis.dadosEmbarcadora;
              novaNotaNotfis.dadosDestinatario = notaNotfis.dadosDestinatario;
              novaNotaNotfis.dadosNota = linha;
              notaNotfis = novaNotaNotfis;
              notas.add(notaNotfis);
            }
          } else if ("333".equals(identificador)) {
            notaNotfis.dadosComplementares = linha;
          } else if ("314".equals(identificador)) {
            // Goods lines accumulate, so one note can carry several 314 records.
            notaNotfis.dadosMercadorias.add(linha);
          } else if ("315".equals(identificador)) {
            notaNotfis.dadosConsignatario = linha;
          } else if ("316".equals(identificador)) {
            notaNotfis.dadosRedespacho = linha;
          } else if ("317".equals(identificador)) {
            notaNotfis.dadosResponsavelFrete = linha;
          }
          linha = bufReader.readLine();
        }
      }
      finally
      {
        if (bufReader != null) {
          bufReader.close();
        }
      }
      // Parsing runs only after the reader is closed; a file without any 313 line yields an empty
      // entities element.
      for (ParsedNotasNotfis.NotaNotfis nota : notas)
      {
        ParsedNotaFiscal parsedNotfis = new ParsedNotasNotfis(nota);
        ((ParsedNotasNotfis)parsedNotfis).parsearDoSistema();
        notasElem.addContent(processaNotaFiscal(parsedNotfis));
      }
      buildInfSeguro(this.paramsTela);
      this.xmlRetorno.addContent(notasElem);
      this.xmlRetorno.addContent(this.paramsTela);
      return this.xmlRetorno;
    }
    throw new Exception(
      "Preferências de importação NF-e para CT-e não encontrada. \nConfigure as preferências para que possa realizar importação.");
  }
  
  /**
   * Same grouping scheme as processaDadosNotfis31 with the 5xx identifiers: 505 opens a note and
   * the other records attach to the latest one.
   */
  public Element processaDadosNotfis50(FileItem file)
    throws Exception
  {
    Element notasElem = null;
    if (this.preferenciasXml != null)
    {
      this.xmlRetorno = new Element("retorno");
      notasElem = new Element("entities");
      Collection<ParsedNotasNotfis.NotaNotfis> notas = new ArrayList();
      BufferedReader bufReader = null;
      try
      {
        bufReader = new BufferedReader(new InputStreamReader(new BOMInputStream(file.getInputStream())));
        String linha = bufReader.readLine();
        ParsedNotasNotfis.NotaNotfis notaNotfis = new ParsedNotasNotfis.NotaNotfis();
        notaNotfis.versao = "3.1";
        while (linha != null)
        {
          String identificador = StringUtils.copy(linha, 0, 3);
          if ("000".equals(identificador)) {
            notaNotfis.cabecalhoArquivo = linha;
          } else if ("500".equals(identificador)) {
            notaNotfis.cabecalhoDocumento = linha;
          } else if ("501".equals(identificador)) {
            notaNotfis.dadosEmbarcadora = linha;
          } else if ("503".equals(identificador)) {
            notaNotfis.dadosDestinatario = linha;
          } else if ("505".equals(identificador)) {
            // The first 505 fills the initial object; each later one starts a copy that inherits
            // the file, document, shipper and recipient lines read so far.
            if (notaNotfis.dadosNota == null) {
              notaNotfis.dadosNota = linha;
              notas.add(notaNotfis);
            } else {
              ParsedNotasNotfis.NotaNotfis novaNotaNotfis = new ParsedNotasNotfis.NotaNotfis();
              novaNotaNotfis.versao = notaNotfis.versao;
              novaNotaNotfis.cabecalhoArquivo = notaNotfis.cabecalhoArquivo;
              novaNotaNotfis.cabecalhoDocumento = notaNotfis.cabecalhoDocumento;
              novaNotaNotfis.dadosEmbarcadora = notaNotfis.dadosEmbarcadora;
              novaNotaNotfis.dadosDestinatario = notaNotfis.dadosDestinatario;
              novaNotaNotfis.dadosNota = linha;
              notaNotfis = novaNotaNotfis;
              notas.add(notaNotfis);
            }
          } else if ("506".equals(identificador)) {
            notaNotfis.valoresNota = linha;
          } else if ("507".equals(identificador)) {
            notaNotfis.dadosComplementares = linha;
          } else if ("511".equals(identificador)) {
            notaNotfis.dadosMercadorias.add(linha);
          } else if ("513".equals(identificador)) {
            notaNotfis.dadosConsignatario = linha;
          } else if ("514".equals(identificador)) {
            notaNotfis.dadosRedespacho = linha;
          } else if ("515".equals(identificador)) {
            notaNotfis.dadosResponsavelFrete = linha;
          }
          linha = bufReader.readLine();
        }
      }
      finally
      {
        if (bufReader != null) {
          bufReader.close();
        }
      }
      for (ParsedNotasNotfis.NotaNotfis nota : notas)
      {
        ParsedNotaFiscal parsedNotfis = new ParsedNotasNotfis(nota);
        ((ParsedNotasNotfis)parsedNotfis).parsearDoSistema();
        notasElem.addContent(processaNotaFiscal(parsedNotfis));
      }
      buildInfSeguro(this.paramsTela);
      this.xmlRetorno.addContent(notasElem);
      this.xmlRetorno.addContent(this.paramsTela);
      return this.xmlRetorno;
    }
    throw new Exception(
      "Preferências de importação NF-e para CT-e não encontrada. \nConfigure as preferências para que possa realizar importação.");
  }
  
  /**
   * Same grouping as the 3.1 reader with a distinct version tag for ParsedNotasNotfis; here 315 is
   * stored as redelivery and 317 as consignee, and 314, 316 and 333 lines are ignored.
   */
  public Element processaDadosNotfis31Schneider(FileItem file)
    throws Exception
  {
    Element notasElem = null;
    if (this.preferenciasXml != null)
    {
      this.xmlRetorno = new Element("retorno");
      notasElem = new Element("entities");
      Collection<ParsedNotasNotfis.NotaNotfis> notas = new ArrayList();
      BufferedReader bufReader = null;
      try
      {
        bufReader = new BufferedReader(new InputStreamReader(new BOMInputStream(file.getInputStream())));
        String linha = bufReader.readLine();
        ParsedNotasNotfis.NotaNotfis notaNotfis = new ParsedNotasNotfis.NotaNotfis();
        notaNotfis.versao = "3.1SCHNEIDER";
        while (linha != null)
        {
          String identificador = StringUtils.copy(linha, 0, 3);
          if ("000".equals(identificador)) {
            notaNotfis.cabecalhoArquivo = linha;
          } else if ("310".equals(identificador)) {
            notaNotfis.cabecalhoDocumento = linha;
          } else if ("311".equals(identificador)) {
            notaNotfis.dadosEmbarcadora = linha;
          } else if ("312".equals(identificador)) {
            notaNotfis.dadosDestinatario = linha;
          } else if ("313".equals(identificador)) {
            if (notaNotfis.dadosNota == null) {
              notaNotfis.dadosNota = linha;
              notas.add(notaNotfis);
            } else {
              ParsedNotasNotfis.NotaNotfis novaNotaNotfis = new ParsedNotasNotfis.NotaNotfis();
              novaNotaNotfis.versao = notaNotfis.versao;
              novaNotaNotfis.cabecalhoArquivo = notaNotfis.cabecalhoArquivo;
              novaNotaNotfis.cabecalhoDocumento = notaNotfis.cabecalhoDocumento;
              novaNotaNotfis.dadosEmbarcadora = notaNotfis.dadosEmbarcadora;
              novaNotaNotfis.dadosDestinatario = notaNotfis.dadosDestinatario;
              novaNotaNotfis.dadosNota = linha;
              notaNotfis = novaNotaNotfis;
              notas.add(notaNotfis);
            }
          } else if ("315".equals(identificador)) {
            notaNotfis.dadosRedespacho = linha;
          } else if ("317".equals(identificador)) {
            notaNotfis.dadosConsignatario = linha;
          }
          linha = bufReader.readLine();
        }
      }
      finally
      {
        if (bufReader != null) {
          bufReader.close();
        }
      }
      for (ParsedNotasNotfis.NotaNotfis nota : notas)
      {
        ParsedNotaFiscal parsedNotfis = new ParsedNotasNotfis(nota);
        ((ParsedNotasNotfis)parsedNotfis).parsearDoSistema();
        notasElem.addContent(processaNotaFiscal(parsedNotfis));
      }
      buildInfSeguro(this.paramsTela);
      this.xmlRetorno.addContent(notasElem);
      this.xmlRetorno.addContent(this.paramsTela);
      return this.xmlRetorno;
    }
    throw new Exception(
      "Preferências de importação NF-e para CT-e não encontrada. \nConfigure as preferências para que possa realizar importação.");
  }
  
  /**
   * Unlike the other entry points, the reply element comes from the caller and is reused;
   * chaveAcesso is the key the caller asked for, read from the source element's attribute.
   */
  public Element processaDadosSefaz(JsonObject dadosNota, Element retorno, Element source)
    throws Exception
  {
    Element notasElem = null;
    String chaveAcesso = XMLUtils.getAttributeAsString(source, "chaveAcesso");
    if (this.preferenciasXml != null)
    {
      this.xmlRetorno = retorno;
      notasElem = new Element("entities");
      JsonElement dadosNFe = dadosNota.get("dadosNFe");
      // A JSON null for dadosNFe marks a failed query: only erroConsulta="true" is set and no
      // entities are added.
      if (dadosNFe.isJsonNull())
      {
        this.xmlRetorno.setAttribute("erroConsulta", "true");
      }
      else
      {
        ParsedNotaFiscalSefaz parsedSistema = new ParsedNotaFiscalSefaz(dadosNFe.getAsJsonObject());
        // A voided number sets nfInutilizada="true" and skips parsing; no entities, insurance data
        // or paramsTela are added.
        if (parsedSistema.isNfInutilizada())
        {
          this.xmlRetorno.setAttribute("nfInutilizada", "true");
        }
        else
        {
          parsedSistema.parsearDaSefaz();
          notasElem.addContent(processaNotaFiscal(parsedSistema));
          this.xmlRetorno.addContent(notasElem);
          // The parsed key must equal the requested one; on mismatch the exception is thrown after
          // the entities were already appended to the caller's reply element.
          if (!chaveAcesso.equals(parsedSistema.getInfNfeId())) {
            throw new Exception(
              "Não foi possível executar o serviço de consulta na Sefaz no momento.\nTente novamente em alguns segundos.");
          }
          buildInfSeguro(this.paramsTela);
          this.xmlRetorno.addContent(this.paramsTela);
          this.xmlRetorno.setAttribute("nfInutilizada", "false");
        }
      }
      return this.xmlRetorno;
    }
    throw new Exception(
      "Preferências de importação NF-e não encontrada. \nConfigure as preferências para que possa realizar importação.");
  }
  
  /**
   * Shared per-note step: records the carrier, resolves the four partners, copies values into a
   * new "entity" element and then fills empty screen defaults; the order keeps
   * validarTransportadora ahead of the partner lookups and the defaults last.
   */
  private Element processaNotaFiscal(ParsedNotaFiscal notaFiscal)
    throws Exception
  {
    ParsedNotaFiscal.DiversosNotaFiscal diversos = notaFiscal.getDiversos();
    ParsedNotaFiscal.Emitente emitente = notaFiscal.getEmitente();
    ParsedNotaFiscal.Destinatario destinatario = notaFiscal.getDestinatario();
    ParsedNotaFiscal.TransportadoraNotaFiscal transportadora = notaFiscal.getTransportadora();
    Element notaElem = new Element("entity");
    
    validarTransportadora(transportadora);
    setParcEmitente(notaElem, emitente);
    setParcDestinatario(notaElem, destinatario);
    setParcRetirada(notaElem, notaFiscal.getRetirada());
    setParcEntrega(notaElem, notaFiscal.getEntrega());
    XMLUtils.addContentElement(notaElem, "JSONNFE", notaFiscal.getJsonNF());
    
    // A note without an NF-e key stops the whole call, since the key is what identifies it in
    // TmsNotas.
    if (StringUtils.isEmpty(notaFiscal.getInfNfeId())) {
      throw new Exception("Não será possível utilizar esta nota, pois ela não possui Chave de NF-e.");
    }
    XMLUtils.addContentElement(notaElem, "NCT_SERIE", diversos.getSerieNota());
    XMLUtils.addContentElement(notaElem, "NCT_NUMERO", diversos.getNumNota());
    XMLUtils.addContentElement(notaElem, "NCT_CODMODDOC", diversos.getModDoc());
    XMLUtils.addContentElement(notaElem, "NCT_BASEICMS", diversos.getBaseIcms());
    XMLUtils.addContentElement(notaElem, "NCT_VLRICMS", diversos.getVlrIcms());
    XMLUtils.addContentElement(notaElem, "NCT_BASEST", diversos.getBaseSubstiT());
    XMLUtils.addContentElement(notaElem, "NCT_VLRST", diversos.getVlrSubst());
    XMLUtils.addContentElement(notaElem, "NCT_VLRTOTPROD", diversos.getVlrProd());
    XMLUtils.addContentElement(notaElem, "NCT_CHAVENFE", notaFiscal.getInfNfeId());
    XMLUtils.addContentElement(notaElem, "NCT_VLRNOTA", diversos.getVlrNota());
    XMLUtils.addContentElement(notaElem, "NCT_OBSERVACAO", diversos.getObservacao());
    XMLUtils.addContentElement(notaElem, "PAGADORFRETE", getPagadorFrete(transportadora.getModFrete()));
    
    // getDtNeg().toString() must begin in the yyyy-MM-dd HH:mm:ss pattern; DateFormat.parse reads
    // the leading text and ignores the rest, so a trailing fraction such as ".0" is dropped before
    // reformatting as dd/MM/yyyy HH:mm:ss.
    DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    DateFormat dffinal = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    XMLUtils.addContentElement(notaElem, "NCT_DTEMISSAO", dffinal.format(df.parse(diversos.getDtNeg().toString())));
    
    if (notaFiscal.getCfopNota() != null) {
      XMLUtils.addContentElement(notaElem, "NCT_CFOP", notaFiscal.getCfopNota());
    }
    // An existing TmsNotas row with the same key only adds a warning; the note is still returned.
    Collection<PersistentLocalEntity> notas = this.dwfEntityFacade.findByDynamicFinder(new FinderWrapper(
      "TmsNotas", "this.CHAVENFE = ?", new Object[] { notaFiscal.getInfNfeId() }));
    if (notas.size() > 0)
    {
      String msgAlert = "Chave NF-e: " + notaFiscal.getInfNfeId() + " já foi importada para o sistema.";
      XMLUtils.addContentElement(this.xmlRetorno, "avisos", msgAlert);
    }
    // These defaults fill only empty screen fields, so with several notes the first note's values
    // are kept for the whole call.
    buildProdPredominante(notaFiscal, this.paramsTela, this.preferenciasXml);

    buildPrevisaoEntrega(this.paramsTela, this.preferenciasXml);

    buildParceiroPrincipal(transportadora, emitente, destinatario, this.paramsTela);

    buildVeiculoReboquesVerificaDiferenca(this.paramsTela, transportadora);
    
    buildMedidas(transportadora, notaElem);
    
    buildDemaisPreferências(this.paramsTela, this.preferenciasXml);
    
    return notaElem;
  }
  
  /**
   * Maps the freight mode to a payer letter: "0" to "R", "1" to "D", "2" to "C"; any other value,
   * including null, gives an empty string. The 0 and 1 cases match ModalidadeFrete.EMITENTE and
   * DESTINATARIO.
   */
  private String getPagadorFrete(String modFrete)
  {
    if ("0".equals(modFrete)) {
      return "R";
    }
    if ("1".equals(modFrete)) {
      return "D";
    }
    if ("2".equals(modFrete)) {
      return "C";
    }
    return "";
  }
  
  /**
   * Copies the operation type and negotiation type from the preferences only when a preference
   * exists and the screen field is empty.
   */
  private void buildDemaisPreferências(Element paramsTela, Element preferenciasXml)
  {
    String prefCodTop = preferenciasXml.getChildText("CODTIPOP");
    if ((!StringUtils.isEmpty(prefCodTop)) && (StringUtils.isEmpty(paramsTela.getChildText("CAB_CODTOP")))) {
      XMLUtils.addContentElement(paramsTela, "CAB_CODTOP", prefCodTop);
    }
    String prefCodTipNeg = preferenciasXml.getChildText("CODTIPNEG");
    if ((!StringUtils.isEmpty(prefCodTipNeg)) && (StringUtils.isEmpty(paramsTela.getChildText("CAB_CODTIPNEG")))) {
      XMLUtils.addContentElement(paramsTela, "CAB_CODTIPNEG", prefCodTipNeg);
    }
  }
  
  /**
   * Acts only when the screen has no forecast; an existing empty element is removed first so at
   * most one CAB_DTPREVENT remains.
   */
  private void buildPrevisaoEntrega(Element paramsTela, Element preferenciasXml)
  {
    String dtPrevEntrega = paramsTela.getChildText("CAB_DTPREVENT");
    if (StringUtils.isEmpty(dtPrevEntrega))
    {
      if (dtPrevEntrega != null) {
        XMLUtils.removeChildIgnoringNameSpace(paramsTela, "CAB_DTPREVENT");
      }
      String dtPrevEntregaPref = preferenciasXml.getChildText("PREVISAOENTREGA");
      if (dtPrevEntregaPref != null)
      {
        String prevEntrega = "";
        // Preference "A" puts the current time in yyyy-MM-dd'T'HH:mm:ss form; any other present
        // value writes "I". With no preference nothing is added.
        if ("A".equals(dtPrevEntregaPref)) {
          prevEntrega = TimeUtils.getNow("yyyy-MM-dd'T'HH:mm:ss");
        } else {
          prevEntrega = "I";
        }
        XMLUtils.addContentElement(paramsTela, "CAB_DTPREVENT", prevEntrega);
      }
    }
  }
  
  /**
   * Fills CAB_PRODPRED only when it is empty and a preference exists; "P" takes the first xProd,
   * "F" the fixed text from PRODPREDOMINANTEFIXO, any other value "I".
   */
  private void buildProdPredominante(ParsedNotaFiscal dadosItens, Element paramsTela, Element preferenciasXml)
  {
    String prodPredominante = paramsTela.getChildText("CAB_PRODPRED");
    if (StringUtils.isEmpty(prodPredominante))
    {
      String prodPredominantePref = preferenciasXml.getChildText("PRODPREDOMINANTE");
      if (!StringUtils.isEmpty(prodPredominantePref))
      {
        if ("P".equals(prodPredominantePref))
        {
          String descrProd = dadosItens.getProdPredominante();
          if (descrProd != null)
          {
            // Caps the description at 60 characters, so a 75-character xProd keeps its first 60; a
            // null description leaves the screen's empty value in place.
            if (descrProd.length() > 60) {
              descrProd = descrProd.substring(0, 60);
            }
            prodPredominante = descrProd;
          }
        }
        else if ("F".equals(prodPredominantePref))
        {
          prodPredominante = preferenciasXml.getChildText("PRODPREDOMINANTEFIXO");
        }
        else
        {
          prodPredominante = "I";
        }
        // Removes the old element before adding, so the field ends up with one child even when the
        // chosen value is null.
        XMLUtils.removeChildIgnoringNameSpace(paramsTela, "CAB_PRODPRED");
        XMLUtils.addContentElement(paramsTela, "CAB_PRODPRED", prodPredominante);
      }
    }
  }
  
  /**
   * Sums volume count, net weight, gross weight and cubic metres over all transport volumes;
   * TmsConfiguracao row 1 decides where cubic metres come from. A null carrier adds nothing.
   */
  private void buildMedidas(ParsedNotaFiscal.TransportadoraNotaFiscal transportadora, Element notaElem)
    throws Exception
  {
    if (transportadora != null)
    {
      DynamicVO configVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);
      Collection<ParsedNotaFiscal.VolumesTransportadora> volumes = transportadora.getVolumes();
      BigDecimal somaVol = BigDecimal.ZERO;
      BigDecimal somaPesoLiq = BigDecimal.ZERO;
      BigDecimal somaPesoBruto = BigDecimal.ZERO;
      BigDecimal somaM3 = BigDecimal.ZERO;
      
      String unidadeVolume = this.preferenciasXml.getChildText("UNIDADEVOL");
      String unidadePesoLiq = this.preferenciasXml.getChildText("UNIDADEPESOLIQ");
      String unidadePesoBruto = this.preferenciasXml.getChildText("UNIDADEPESOBRUTO");
      for (ParsedNotaFiscal.VolumesTransportadora volume : volumes)
      {
        somaVol = somaVol.add(volume.getQtdvol());
        somaPesoLiq = somaPesoLiq.add(volume.getPeso());
        somaPesoBruto = somaPesoBruto.add(volume.getPesoBruto());
        // With USAMARCAM3 = "S" the volume mark holds the cubic metres; commas become dots, so
        // "1,5" adds 1.5. An empty or non-numeric mark raises NumberFormatException out of this
        // method.
        if ("S".equals(configVO.asString("USAMARCAM3")))
        {
          String marca = StringUtils.getNullAsEmpty(volume.getMarca());
          marca = marca.replaceAll(",", ".");
          BigDecimal qtdM3 = new BigDecimal(marca);
          somaM3 = somaM3.add(BigDecimalUtil.getValueOrZero(qtdM3));
        }
        else
        {
          // In this branch a bad numbering value is printed and skipped, so the volume adds
          // nothing to the cubic-metre total while its counts and weights are still summed.
          try
          {
            String numeroVolumes = StringUtils.getNullAsEmpty(volume.getNumeracaoVolumes());
            numeroVolumes = numeroVolumes.replaceAll(",", ".");
            BigDecimal qtdM3 = new BigDecimal(numeroVolumes);
            somaM3 = somaM3.add(BigDecimalUtil.getValueOrZero(qtdM3));
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
        }
      }
      String tipoMedidaVol = this.preferenciasXml.getChildText("TIPOMEDIDAVOL");
      // Unit and measure type go to paramsTela only when the total is positive, both preferences
      // are set, the unit is not "06" (UnidadeMedida.UNIDADE_NAO_INFORMAR) and both screen fields
      // are still empty.
      if ((BigDecimal.ZERO.compareTo(somaVol) < 0) && (!StringUtils.isEmpty(tipoMedidaVol)) && 
        (!StringUtils.isEmpty(unidadeVolume)) && (!"06".equals(unidadeVolume)))
      {
        String unidadeVolTela = this.paramsTela.getChildText("UNMEDVOL");
        String tipoMedidaVolTela = this.paramsTela.getChildText("TIPOMEDIDAVOL");
        if ((StringUtils.isEmpty(unidadeVolTela)) && (StringUtils.isEmpty(tipoMedidaVolTela)))
        {
          XMLUtils.addContentElement(this.paramsTela, "UNMEDVOL", unidadeVolume);
          XMLUtils.addContentElement(this.paramsTela, "TIPOMEDIDAVOL", tipoMedidaVol);
        }
      }
      // The total itself is written whenever positive, independent of the unit rule; for example
      // net weights 10.5 and 4.5 give QTDMEDPESOLIQ 15.0.
      if (somaVol.doubleValue() > 0.0D) {
        XMLUtils.addContentElement(notaElem, "QTDMEDVOL", somaVol);
      }
      String tipoMedidaPesoLiq = this.preferenciasXml.getChildText("TIPOMEDIDAPESOLIQ");
      if ((BigDecimal.ZERO.compareTo(somaPesoLiq) < 0) && (!StringUtils.isEmpty(tipoMedidaPesoLiq)) && 
        (!StringUtils.isEmpty(unidadePesoLiq)) && (!"06".equals(unidadePesoLiq)))
      {
        String unidadePesoLiqTela = this.paramsTela.getChildText("UNMEDPESOLIQ");
        String tipoMedidaPesoLiqTela = this.paramsTela.getChildText("TIPOMEDIDAPESOLIQ");
        if ((StringUtils.isEmpty(unidadePesoLiqTela)) && (StringUtils.isEmpty(tipoMedidaPesoLiqTela)))
        {
          XMLUtils.addContentElement(this.paramsTela, "UNMEDPESOLIQ", unidadePesoLiq);
          XMLUtils.addContentElement(this.paramsTela, "TIPOMEDIDAPESOLIQ", tipoMedidaPesoLiq);
        }
      }
      if (somaPesoLiq.doubleValue() > 0.0D) {
        XMLUtils.addContentElement(notaElem, "QTDMEDPESOLIQ", somaPesoLiq);
      }
      String tipoMedidaPesoBruto = this.preferenciasXml.getChildText("TIPOMEDIDAPESOBRUTO");
      if ((BigDecimal.ZERO.compareTo(somaPesoBruto) < 0) && (!StringUtils.isEmpty(tipoMedidaPesoBruto)) && 
        (!StringUtils.isEmpty(unidadePesoBruto)) && (!"06".equals(unidadePesoBruto)))
      {
        String unidadePesoBrutoTela = this.paramsTela.getChildText("UNMEDPESOBRUTO");
        String tipoMedidaPesoBrutoTela = this.paramsTela.getChildText("TIPOMEDIDAPESOBRUTO");
        if ((StringUtils.isEmpty(unidadePesoBrutoTela)) && (StringUtils.isEmpty(tipoMedidaPesoBrutoTela)))
        {
          XMLUtils.addContentElement(this.paramsTela, "UNMEDPESOBRUTO", unidadePesoBruto);
          XMLUtils.addContentElement(this.paramsTela, "TIPOMEDIDAPESOBRUTO", tipoMedidaPesoBruto);
        }
      }
      if (somaPesoBruto.doubleValue() > 0.0D) {
        XMLUtils.addContentElement(notaElem, "QTDMEDPESOBRUTO", somaPesoBruto);
      }
      // Cubic metres have no unit preference; the sum is written only when positive.
      if (somaM3.doubleValue() > 0.0D) {
        XMLUtils.addContentElement(notaElem, "QTDM3", somaM3);
      }
    }
  }
  
  /**
   * Unlike the other build* methods, each insurance field present in the preferences replaces the
   * screen value (remove then add) instead of filling only empty fields.
   */
  private void buildInfSeguro(Element paramsTela)
  {
    if (this.preferenciasXml != null)
    {
      if (!StringUtils.isEmpty(this.preferenciasXml.getChildText("RESPONSAVEL")))
      {
        // RESPONSAVEL must be numeric; the value 6 writes an empty RESPSEG, any other number is
        // written as is.
        Integer responsavel = Integer.valueOf(this.preferenciasXml.getChildText("RESPONSAVEL"));
        XMLUtils.removeChildIgnoringNameSpace(paramsTela, "RESPSEG");
        if (6 == responsavel.intValue()) {
          XMLUtils.addContentElement(paramsTela, "RESPSEG", "");
        } else {
          XMLUtils.addContentElement(paramsTela, "RESPSEG", responsavel);
        }
      }
      String seguradora = this.preferenciasXml.getChildText("SEGURADORA");
      if (!StringUtils.isEmpty(seguradora))
      {
        XMLUtils.removeChildIgnoringNameSpace(paramsTela, "NOMESEG");
        XMLUtils.addContentElement(paramsTela, "NOMESEG", seguradora);
      }
      String apolice = this.preferenciasXml.getChildText("APOLICE");
      if (!StringUtils.isEmpty(apolice))
      {
        XMLUtils.removeChildIgnoringNameSpace(paramsTela, "APOLICE");
        XMLUtils.addContentElement(paramsTela, "APOLICE", apolice);
      }
      String averbacao = this.preferenciasXml.getChildText("AVERBACAO");
      if (!StringUtils.isEmpty(averbacao))
      {
        XMLUtils.removeChildIgnoringNameSpace(paramsTela, "AVERBACAO");
        XMLUtils.addContentElement(paramsTela, "AVERBACAO", averbacao);
      }
    }
  }
  
  /**
   * Fills CODPARCPRINCIPAL only when empty: mode 0 uses the issuer's document, 1 the recipient's,
   * anything else the TOMADORSERVICO preference ("R" issuer, "D" recipient). Example: mode 2 with
   * TOMADORSERVICO "D" picks the recipient; any other preference leaves the field unset.
   */
  private void buildParceiroPrincipal(ParsedNotaFiscal.TransportadoraNotaFiscal transportadora, ParsedNotaFiscal.Emitente emitente, ParsedNotaFiscal.Destinatario destinatario, Element paramsTela)
    throws Exception
  {
    String codParcPrincipal = paramsTela.getChildText("CODPARCPRINCIPAL");
    Integer modFrete = Integer.valueOf(transportadora.getModFrete());
    if ((StringUtils.isEmpty(codParcPrincipal)) && (!StringUtils.isEmpty(modFrete)))
    {
      String cnpj = "";
      if (modFrete.intValue() == 0) {
        cnpj = emitente.cnpjCpf;
      } else if (modFrete.intValue() == 1) {
        cnpj = destinatario.cnpjCpf;
      } else {
        String tomadorServico = this.preferenciasXml.getChildText("TOMADORSERVICO");
        if ("R".equals(tomadorServico)) {
          cnpj = emitente.cnpjCpf;
        } else if ("D".equals(tomadorServico)) {
          cnpj = destinatario.cnpjCpf;
        }
      }
      if (!StringUtils.isEmpty(cnpj))
      {
        // Searches by document only, with no state registration filter.
        Parceiro parceiro = getCodParceiro(cnpj, null);
        if (!StringUtils.isEmpty(parceiro))
        {
          if (paramsTela.getChild("CODPARCPRINCIPAL") != null) {
            XMLUtils.removeChildIgnoringNameSpace(paramsTela, "CODPARCPRINCIPAL");
          }
          XMLUtils.addContentElement(paramsTela, "CODPARCPRINCIPAL", parceiro.getCodParc());
        }
      }
    }
  }
  
  /**
   * Needs a non-null pickup object; a known partner contributes only code and name, an unknown one
   * has its raw address copied into the entity plus a warning, so the screen can show or create
   * it.
   */
  private void setParcRetirada(Element notaElem, ParsedNotaFiscal.Retirada retirada)
    throws Exception
  {
    if (StringUtils.isNotEmpty(retirada.cnpjCpf))
    {
      Parceiro parcRetirada = getCodParceiro(retirada.cnpjCpf, retirada.ie);
      if (parcRetirada != null)
      {
        XMLUtils.addContentElement(notaElem, "CODPARCCOL", parcRetirada.getCodParc());
        XMLUtils.addContentElement(notaElem, "NOMEPARCCOL", parcRetirada.getDescrParc());
      }
      else
      {
        XMLUtils.addContentElement(notaElem, "NOMEPARCCOL", retirada.nomeRazao);
        XMLUtils.addContentElement(notaElem, "CNPJCPFCOL", retirada.cnpjCpf);
        XMLUtils.addContentElement(notaElem, "ENDERECOCOL", retirada.endereco);
        XMLUtils.addContentElement(notaElem, "BAIRROCOL", retirada.bairro);
        XMLUtils.addContentElement(notaElem, "CEPCOL", retirada.cep);
        XMLUtils.addContentElement(notaElem, "CIDADECOL", retirada.cidade);
        XMLUtils.addContentElement(notaElem, "TELEFONECOL", retirada.telefone);
        XMLUtils.addContentElement(notaElem, "UFCOL", retirada.uf);
        XMLUtils.addContentElement(notaElem, "PAISCOL", retirada.pais);
        XMLUtils.addContentElement(notaElem, "INSCESTADUALCOL", retirada.ie);
        
        String msgAlert = "CNPJ/CPF: " + retirada.cnpjCpf + 
          " da retirada não encontrado no cadastro de 'Parceiro'";
        XMLUtils.addContentElement(this.xmlRetorno, "avisos", msgAlert);
      }
    }
  }
  
  /**
   * Same scheme as setParcRetirada for the delivery location, writing the ENT-suffixed fields.
   */
  private void setParcEntrega(Element notaElem, ParsedNotaFiscal.Entrega entrega)
    throws Exception
  {
    if (StringUtils.isNotEmpty(entrega.cnpjCpf))
    {
      Parceiro parcEntrega = getCodParceiro(entrega.cnpjCpf, entrega.ie);
      if (parcEntrega != null)
      {
        XMLUtils.addContentElement(notaElem, "CODPARCENT", parcEntrega.getCodParc());
        XMLUtils.addContentElement(notaElem, "NOMEPARCENT", parcEntrega.getDescrParc());
      }
      else
      {
        XMLUtils.addContentElement(notaElem, "NOMEPARCENT", entrega.nomeRazao);
        XMLUtils.addContentElement(notaElem, "CNPJCPFENT", entrega.cnpjCpf);
        XMLUtils.addContentElement(notaElem, "ENDERECOENT", entrega.endereco);
        XMLUtils.addContentElement(notaElem, "BAIRROENT", entrega.bairro);
        XMLUtils.addContentElement(notaElem, "CEPENT", entrega.cep);
        XMLUtils.addContentElement(notaElem, "CIDADEENT", entrega.cidade);
        XMLUtils.addContentElement(notaElem, "TELEFONEENT", entrega.telefone);
        XMLUtils.addContentElement(notaElem, "UFENT", entrega.uf);
        XMLUtils.addContentElement(notaElem, "PAISENT", entrega.pais);
        XMLUtils.addContentElement(notaElem, "INSCESTADUALENT", entrega.ie);
        
        String msgAlert = "CNPJ/CPF: " + entrega.cnpjCpf + 
          " da entrega não encontrado no cadastro de 'Parceiro'";
        XMLUtils.addContentElement(this.xmlRetorno, "avisos", msgAlert);
      }
    }
  }
  
  /**
   * Runs only when the screen has no vehicle; trailers are looked up only after the main vehicle
   * resolves, and each must be a ReboqueTransportadora because of the cast.
   */
  private void buildVeiculoReboquesVerificaDiferenca(Element paramsTela, ParsedNotaFiscal.TransportadoraNotaFiscal transportadora)
    throws Exception
  {
    String placaVeicTransp = paramsTela.getChildText("CODVEICTRANSP");
    if (StringUtils.isEmpty(placaVeicTransp))
    {
      ParsedNotaFiscal.VeiculoTransportadora veicTransp = transportadora.getVeiculoTransp();
      if (veicTransp != null)
      {
        BigDecimal veiculo = getCodVeiculo(veicTransp);
        if (veiculo != null)
        {
          XMLUtils.addContentElement(paramsTela, "CODVEICTRANSP", veiculo);
          Collection<ParsedNotaFiscal.VeiculoTransportadora> reboques = transportadora.getReboques();
          for (ParsedNotaFiscal.VeiculoTransportadora reboqueTransp : reboques)
          {
            ParsedNotaFiscal.ReboqueTransportadora reboque = (ParsedNotaFiscal.ReboqueTransportadora)reboqueTransp;
            BigDecimal codReboque = getCodVeiculo(reboque);
            if (codReboque != null)
            {
              // The parameter name carries the trailer's sequence, so sequence 1 gives
              // CAB_REBOQUE1; trailers that do not resolve are skipped.
              String paramReboque = "CAB_REBOQUE" + reboque.getSequencia();
              XMLUtils.addContentElement(paramsTela, paramReboque, codReboque);
            }
          }
        }
      }
    }
  }
  
  /**
   * Returns the first partner whose CGC_CPF equals the document, or null when none is found or the
   * document is empty (no query runs).
   */
  private Parceiro getCodParceiro(String cnpj, String ie)
    throws Exception
  {
    JdbcWrapper jdbc = this.dwfEntityFacade.getJdbcWrapper();
    ResultSet rsParc = null;
    Parceiro parc = null;
    try
    {
      if (!StringUtils.isEmpty(cnpj))
      {
        NativeSql sqlParc = new NativeSql(jdbc);
        sqlParc.appendSql("SELECT CODPARC, NOMEPARC FROM TGFPAR WHERE CGC_CPF = :CGCCPF");
        // The state registration filter applies only to 11-character documents with a
        // registration, so two partners sharing such a document are told apart by it; 14-character
        // documents match on the document alone.
        if ((cnpj.length() == 11) && (StringUtils.isNotEmpty(ie)))
        {
          sqlParc.appendSql(" AND IDENTINSCESTAD = :INSCESTAD");
          sqlParc.setNamedParameter("INSCESTAD", ie);
        }
        sqlParc.setNamedParameter("CGCCPF", cnpj);
        rsParc = sqlParc.executeQuery();
        if (rsParc.next())
        {
          parc = new Parceiro();
          parc.codParc = rsParc.getBigDecimal("CODPARC");
          parc.descrParc = rsParc.getString("NOMEPARC");
        }
      }
    }
    finally
    {
      JdbcUtils.closeResultSet(rsParc);
    }
    return parc;
  }
  
  /**
   * Finds the company whose CGC equals the carrier's document and that also has an active TGFEMP
   * row; returns the first match or null.
   */
  private Empresa getCodEmpresa(ParsedNotaFiscal.TransportadoraNotaFiscal transp)
    throws Exception
  {
    JdbcWrapper jdbc = this.dwfEntityFacade.getJdbcWrapper();
    ResultSet rsEmp = null;
    Empresa empresa = null;
    try
    {
      String cnpj = transp.getCnpjCpf();
      if (!StringUtils.isEmpty(cnpj))
      {
        NativeSql sqlEmp = new NativeSql(jdbc);
        sqlEmp.appendSql("SELECT EMP.CODEMP, EMP.RAZAOSOCIAL ");
        sqlEmp.appendSql(" FROM TSIEMP EMP ");
        sqlEmp.appendSql(" WHERE EMP.CGC = :CGC ");
        sqlEmp.appendSql(" AND EXISTS( ");
        sqlEmp.appendSql(" SELECT 1 ");
        sqlEmp.appendSql(" FROM TGFEMP EMP1");
        sqlEmp.appendSql(" WHERE EMP1.CODEMP = EMP.CODEMP ");
        sqlEmp.appendSql("   AND EMP1.ATIVO = 'S'");
        sqlEmp.appendSql(" )");
        sqlEmp.setNamedParameter("CGC", cnpj);
        rsEmp = sqlEmp.executeQuery();
        if (rsEmp.next())
        {
          empresa = new Empresa();
          empresa.codEmp = rsEmp.getBigDecimal("CODEMP");
          empresa.descrEmp = rsEmp.getString("RAZAOSOCIAL");
        }
      }
    }
    finally
    {
      JdbcUtils.closeResultSet(rsEmp);
    }
    return empresa;
  }
  
  /**
   * Returns the vehicle code either straight from the parsed note (system-based notes) or from the
   * first TGFVEI row with the same plate; an empty plate gives null.
   */
  private BigDecimal getCodVeiculo(ParsedNotaFiscal.VeiculoTransportadora veicTransp)
    throws Exception
  {
    JdbcWrapper jdbc = this.dwfEntityFacade.getJdbcWrapper();
    ResultSet rsParc = null;
    BigDecimal codParc = null;
    try
    {
      if (this.parsedNotaFiscalSistema)
      {
        codParc = veicTransp.getCodVeiculo();
      }
      else
      {
        String placa = veicTransp.getPlaca();
        if (!StringUtils.isEmpty(placa))
        {
          NativeSql sqlParc = new NativeSql(jdbc);
          sqlParc.appendSql("SELECT CODVEICULO FROM TGFVEI WHERE PLACA = :PLACA");
          sqlParc.setNamedParameter("PLACA", placa);
          rsParc = sqlParc.executeQuery();
          if (rsParc.next()) {
            codParc = rsParc.getBigDecimal("CODVEICULO");
          }
        }
      }
    }
    finally
    {
      JdbcUtils.closeResultSet(rsParc);
    }
    return codParc;
  }
  
  /**
   * For an empty or all-zero issuer document, with CODEMP and ORDEMCARGA on screen and
   * SUGEREPARCVIAGEMESTRA = "S", the sender comes from the load order's CODPARCREM and the method
   * returns. Otherwise it falls through: a document lookup, then optional creation, then raw
   * fields plus a warning.
   */
  private void setParcEmitente(Element notaElem, ParsedNotaFiscal.Emitente emitente)
    throws Exception
  {
    DynamicVO configVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", 
      BigDecimal.ONE);
    if ((StringUtils.isEmpty(emitente.cnpjCpf)) || ("00000000000".equals(emitente.cnpjCpf)) || ("00000000000000".equals(emitente.cnpjCpf)))
    {
      BigDecimal codEmp = XMLUtils.getContentChildAsBigDecimal(this.paramsTela, "CODEMP");
      BigDecimal ordemCarga = XMLUtils.getContentChildAsBigDecimal(this.paramsTela, "ORDEMCARGA");
      // When this suggestion finds no row the method continues; getCodParceiro and criarParceiro
      // both return null for an empty or all-zero document, so the raw-fields branch is reached.
      if ((codEmp != null) && (ordemCarga != null) && ("S".equals(configVO.asString("SUGEREPARCVIAGEMESTRA"))))
      {
        JdbcWrapper jdbc = this.dwfEntityFacade.getJdbcWrapper();
        NativeSql sqlParc = new NativeSql(jdbc);
        sqlParc.appendSql(" SELECT PAR.CODPARC, PAR.NOMEPARC ");
        sqlParc.appendSql(" FROM TGFPAR PAR, TGFORD ORD ");
        sqlParc.appendSql(" WHERE PAR.CODPARC = ORD.CODPARCREM ");
        sqlParc.appendSql("   AND ORD.CODPARCREM > 0 ");
        sqlParc.appendSql("   AND ORD.CODEMP = ? ");
        sqlParc.appendSql("   AND ORD.ORDEMCARGA = ? ");
        sqlParc.addParameter(codEmp);
        sqlParc.addParameter(ordemCarga);
        
        ResultSet rs = sqlParc.executeQuery();
        if (rs.next())
        {
          XMLUtils.addContentElement(notaElem, "CODPARCREMETENTE", rs.getBigDecimal(1));
          XMLUtils.addContentElement(notaElem, "NOMEPARCREMETENTE", rs.getString(2));
          return;
        }
      }
    }
    Parceiro parcEmit = getCodParceiro(emitente.cnpjCpf, emitente.ie);
    if (parcEmit != null)
    {
      XMLUtils.addContentElement(notaElem, "CODPARCREMETENTE", parcEmit.getCodParc());
      XMLUtils.addContentElement(notaElem, "NOMEPARCREMETENTE", parcEmit.getDescrParc());
    }
    else
    {
    	BigDecimal codParc = null;
    	// Automatic registration depends on CADASTRAPARCNFEAUTO; criarParceiro reports its own
    	// failures as warnings and returns null, which leads to the raw-fields branch.
    	if (IS_FILE || "S".equals(configVO.asString("CADASTRAPARCNFEAUTO")))
    	{
    		codParc = criarParceiro(emitente.nomeFantasia, emitente.nomeRazao, 
            emitente.cnpjCpf, emitente.endereco, emitente.numero, 
            emitente.complemento, emitente.bairro, emitente.cidade, emitente.codMunFis, 
            emitente.uf, emitente.cep, 
            emitente.telefone, emitente.ie);
    	}
      if (codParc != null)
      {
        XMLUtils.addContentElement(notaElem, "CODPARCREMETENTE", codParc);
        // The shown name prefers the trade name and falls back to the legal name, matching the
        // NOMEPARC rule in criarParceiro.
        XMLUtils.addContentElement(notaElem, "NOMEPARCREMETENTE", 
          StringUtils.isEmpty(emitente.nomeFantasia) ? emitente.nomeRazao : emitente.nomeFantasia);
      }
      else
      {
        XMLUtils.addContentElement(notaElem, "NOMEPARCREMETENTE", emitente.nomeRazao);
        XMLUtils.addContentElement(notaElem, "NOMEFANTASIAREMETENTE", emitente.nomeFantasia);
        XMLUtils.addContentElement(notaElem, "CNPJCPFREMETENTE", emitente.cnpjCpf);
        XMLUtils.addContentElement(notaElem, "ENDERECOREMETENTE", emitente.endereco);
        XMLUtils.addContentElement(notaElem, "BAIRROREMETENTE", emitente.bairro);
        XMLUtils.addContentElement(notaElem, "CEPREMETENTE", emitente.cep);
        XMLUtils.addContentElement(notaElem, "CIDADEREMETENTE", emitente.cidade);
        XMLUtils.addContentElement(notaElem, "TELEFONEREMETENTE", emitente.telefone);
        XMLUtils.addContentElement(notaElem, "UFREMETENTE", emitente.uf);
        XMLUtils.addContentElement(notaElem, "PAISREMETENTE", emitente.pais);
        XMLUtils.addContentElement(notaElem, "INSCESTADUALREMETENTE", emitente.ie);
        XMLUtils.addContentElement(notaElem, "NUMENDREMETENTE", emitente.numero);
        XMLUtils.addContentElement(notaElem, "COMPLEMENTOREMETENTE", emitente.complemento);
        
        String msgAlert = "CNPJ/CPF: " + emitente.cnpjCpf + 
          " do emitente não encontrado no cadastro de 'Parceiro'";
        XMLUtils.addContentElement(this.xmlRetorno, "avisos", msgAlert);
      }
    }
  }
  
  /**
   * Mirrors setParcEmitente for the recipient, using CODPARCDEST from the load order and the
   * DEST-suffixed fields.
   */
  private void setParcDestinatario(Element notaElem, ParsedNotaFiscal.Destinatario destinatario)
    throws Exception
  {
    DynamicVO configVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", 
      BigDecimal.ONE);
    if ((StringUtils.isEmpty(destinatario.cnpjCpf)) || ("00000000000".equals(destinatario.cnpjCpf)) || ("00000000000000".equals(destinatario.cnpjCpf)))
    {
      BigDecimal codEmp = XMLUtils.getContentChildAsBigDecimal(this.paramsTela, "CODEMP");
      BigDecimal ordemCarga = XMLUtils.getContentChildAsBigDecimal(this.paramsTela, "ORDEMCARGA");
      if ((codEmp != null) && (ordemCarga != null) && ("S".equals(configVO.asString("SUGEREPARCVIAGEMESTRA"))))
      {
        JdbcWrapper jdbc = this.dwfEntityFacade.getJdbcWrapper();
        NativeSql sqlParc = new NativeSql(jdbc);
        sqlParc.appendSql(" SELECT PAR.CODPARC, PAR.NOMEPARC ");
        sqlParc.appendSql(" FROM TGFPAR PAR, TGFORD ORD ");
        sqlParc.appendSql(" WHERE PAR.CODPARC = ORD.CODPARCDEST ");
        sqlParc.appendSql("   AND ORD.CODPARCDEST > 0 ");
        sqlParc.appendSql("   AND ORD.CODEMP = ? ");
        sqlParc.appendSql("   AND ORD.ORDEMCARGA = ? ");
        sqlParc.addParameter(codEmp);
        sqlParc.addParameter(ordemCarga);
        
        ResultSet rs = sqlParc.executeQuery();
        if (rs.next())
        {
          XMLUtils.addContentElement(notaElem, "CODPARCDEST", rs.getBigDecimal(1));
          XMLUtils.addContentElement(notaElem, "NOMEPARCDEST", rs.getString(2));
          return;
        }
      }
    }
    Parceiro parcDest = getCodParceiro(destinatario.cnpjCpf, destinatario.ie);
    if (parcDest != null)
    {
      XMLUtils.addContentElement(notaElem, "CODPARCDEST", parcDest.getCodParc());
      XMLUtils.addContentElement(notaElem, "NOMEPARCDEST", parcDest.getDescrParc());
    }
    else
    {
    	BigDecimal codParc = null;
    	if (IS_FILE || "S".equals(configVO.asString("CADASTRAPARCNFEAUTO")))
    	{
    		// The legal name is passed as both names, so the created partner gets it as NOMEPARC
    		// and RAZAOSOCIAL.
    		codParc = criarParceiro(destinatario.nomeRazao, destinatario.nomeRazao, 
            destinatario.cnpjCpf, destinatario.endereco, destinatario.numero, 
            destinatario.complemento, destinatario.bairro, destinatario.cidade, destinatario.codMunFis, 
            destinatario.uf, destinatario.cep, 
            destinatario.telefone, destinatario.ie);
    	}
      if (codParc != null)
      {
        XMLUtils.addContentElement(notaElem, "CODPARCDEST", codParc);
        XMLUtils.addContentElement(notaElem, "NOMEPARCDEST", destinatario.nomeRazao);
      }
      else
      {
        XMLUtils.addContentElement(notaElem, "NOMEPARCDEST", destinatario.nomeRazao);
        XMLUtils.addContentElement(notaElem, "CNPJCPFDEST", destinatario.cnpjCpf);
        XMLUtils.addContentElement(notaElem, "ENDERECODEST", destinatario.endereco);
        XMLUtils.addContentElement(notaElem, "BAIRRODEST", destinatario.bairro);
        XMLUtils.addContentElement(notaElem, "CEPDEST", destinatario.cep);
        XMLUtils.addContentElement(notaElem, "CIDADEDEST", destinatario.cidade);
        XMLUtils.addContentElement(notaElem, "TELEFONEDEST", destinatario.telefone);
        XMLUtils.addContentElement(notaElem, "UFDEST", destinatario.uf);
        XMLUtils.addContentElement(notaElem, "PAISDEST", destinatario.pais);
        XMLUtils.addContentElement(notaElem, "INSCESTADUALDEST", destinatario.ie);
        XMLUtils.addContentElement(notaElem, "EMAILDEST", destinatario.email);
        XMLUtils.addContentElement(notaElem, "NUMEND", destinatario.numero);
        XMLUtils.addContentElement(notaElem, "COMPLEMENTO", destinatario.complemento);
        
        String msgAlert = "CNPJ/CPF: " + destinatario.cnpjCpf + 
          " do destinatário não encontrado no cadastro de 'Parceiro'";
        XMLUtils.addContentElement(this.xmlRetorno, "avisos", msgAlert);
      }
    }
  }
  
  /**
   * Puts the note's carrier document into an empty screen field, or an empty element when the
   * field is absent, and warns when a screen value that existed before this call differs from the
   * note's.
   */
  private void validarTransportadora(ParsedNotaFiscal.TransportadoraNotaFiscal transportadora)
  {
    String cnpjTransp = this.paramsTela.getChildText("TRANSPORTADORA");
    if ((StringUtils.isEmpty(cnpjTransp)) && (!StringUtils.isEmpty(transportadora.getCnpjCpf())))
    {
      XMLUtils.removeChildIgnoringNameSpace(this.paramsTela, "TRANSPORTADORA");
      XMLUtils.addContentElement(this.paramsTela, "TRANSPORTADORA", 
        transportadora.getCnpjCpf());
    }
    else if (cnpjTransp == null)
    {
      XMLUtils.addContentElement(this.paramsTela, "TRANSPORTADORA", "");
    }
    // Compares with the value read before the update. Example: screen holds an empty element and
    // the note's carrier is "X": the field is set to "X", yet "" differs from "X", so the warning
    // is still added; a later note with another carrier also warns.
    if ((cnpjTransp != null) && 
      (!cnpjTransp.equals(StringUtils.getNullAsEmpty(transportadora.getCnpjCpf()))))
    {
      String msgAlert = "A nota importada possui transportadora diferente.";
      XMLUtils.addContentElement(this.xmlRetorno, "avisos", msgAlert);
    }
  }
  
  /**
   * Creates a Parceiro entity and returns its code; an empty or all-zero document returns null
   * without touching the database, and any exception is turned into a warning with null returned.
   */
  private BigDecimal criarParceiro(String nomeParc, String razaoSocial, String cgcCpf, String endereco, 
		  String numero, String complemento, String bairro, String cidade, BigDecimal codMunFis, String estado, String cep, 
		  String telefone, String ieRg)
		    throws Exception
  {
    BigDecimal codParc = null;
    try
    {
      if ((StringUtils.isEmpty(cgcCpf)) || ("00000000000".equals(cgcCpf)) || ("00000000000000".equals(cgcCpf))) {
        return codParc;
      }
      BigDecimal codCid = getCidade(cidade, codMunFis, estado);
      // A city that cannot be resolved, for example an empty city name, throws here and is caught
      // below as a "Falha ao cadastrar parceiro" warning.
      if (codCid == null) {
        throw new Exception(String.format("Não foi localizado uma cidade com o nome %s-%s ou Mun. domicílio fiscal %s.", new Object[] { cidade, estado, codMunFis }));
      }
      DynamicVO parceiroVO = (DynamicVO)this.dwfEntityFacade.getDefaultValueObjectInstance("Parceiro");
      parceiroVO.setProperty("NOMEPARC", StringUtils.isEmpty(nomeParc) ? razaoSocial : nomeParc);
      parceiroVO.setProperty("RAZAOSOCIAL", StringUtils.isEmpty(razaoSocial) ? nomeParc : razaoSocial);
      // A 14-character document makes a legal entity ("J"); every other length, including 11,
      // makes an individual ("F").
      parceiroVO.setProperty("TIPPESSOA", StringUtils.getNullAsEmpty(cgcCpf).length() == 14 ? "J" : "F");
      parceiroVO.setProperty("CEP", cep);
      parceiroVO.setProperty("CGC_CPF", cgcCpf);
      parceiroVO.setProperty("CODEND", getEndereco(endereco));
      parceiroVO.setProperty("NUMEND", numero);
      parceiroVO.setProperty("COMPLEMENTO", StringUtils.left(complemento, 40));
      parceiroVO.setProperty("CODBAI", getBairro(bairro));
      parceiroVO.setProperty("CODCID", codCid);
      parceiroVO.setProperty("TELEFONE", telefone);
      parceiroVO.setProperty("IDENTINSCESTAD", ieRg);
      parceiroVO.setProperty("CLIENTE", "S");
      parceiroVO.setProperty("ATIVO", "S");
      parceiroVO.setProperty("CLASSIFICMS", "C");
      
      PersistentLocalEntity parceiroPersistent = this.dwfEntityFacade.createEntity("Parceiro", (EntityVO)parceiroVO);
      parceiroVO = (DynamicVO)parceiroPersistent.getValueObject();
      codParc = parceiroVO.asBigDecimal("CODPARC");
    }
    catch (Exception e)
    {
      String msgAlert = "Falha ao cadastrar parceiro '" + (StringUtils.isEmpty(nomeParc) ? razaoSocial : nomeParc) + 
        "': " + e.getMessage();
      XMLUtils.addContentElement(this.xmlRetorno, "avisos", msgAlert);
    }
    return codParc;
  }
  
  /**
   * Normalises the street (accents removed, first 40 characters, upper case, trimmed), splits off
   * a known type prefix, and returns the code of the first Endereco with that type and name,
   * creating one when none exists. Example: "AV B" matches no prefix, so type "RUA" and name "AV
   * B" are used.
   */
  private BigDecimal getEndereco(String logradouro)
    throws Exception
  {
    BigDecimal codEnd = null;
    if (StringUtils.isNotEmpty(logradouro))
    {
      String tipo = null;
      logradouro = StringUtils.left(StringUtils.replaceAccentuatedChars(logradouro), 40).toUpperCase().trim();
      for (String strTipo : TIPOS_LOGRADOURO) {
        if (logradouro.startsWith(strTipo))
        {
          tipo = strTipo.trim();
          // Removes the prefix text from the name, so "RUA A" becomes type "RUA" and name "A".
          logradouro = logradouro.replace(strTipo, "").trim();
          break;
        }
      }
      // The type is cut to three characters; without a recognised prefix it defaults to "RUA".
      tipo = StringUtils.left(StringUtils.replaceAccentuatedChars(StringUtils.getNullAsEmpty(tipo)), 3).toUpperCase().trim();
      if (StringUtils.isEmpty(tipo)) {
        tipo = "RUA";
      }
      Collection<DynamicVO> enderecos = this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Endereco", 
        "UPPER(TRIM(this.TIPO)) = ? AND UPPER(TRIM(this.NOMEEND)) = ?", new Object[] { tipo, logradouro }));
      if (enderecos.size() == 0)
      {
        DynamicVO enderecoVO = (DynamicVO)this.dwfEntityFacade.getDefaultValueObjectInstance("Endereco");
        enderecoVO.setProperty("NOMEEND", logradouro);
        enderecoVO.setProperty("TIPO", tipo);
        PersistentLocalEntity persistent = this.dwfEntityFacade.createEntity("Endereco", (EntityVO)enderecoVO);
        enderecoVO = (DynamicVO)persistent.getValueObject();
        codEnd = enderecoVO.asBigDecimal("CODEND");
        return codEnd;
      }
      DynamicVO enderecoVO = (DynamicVO)enderecos.iterator().next();
      codEnd = enderecoVO.asBigDecimal("CODEND");
      return codEnd;
    }
    return codEnd;
  }
  
  /**
   * Normalises the district to 20 upper-case characters and returns the first matching Bairro
   * code, creating the row when none exists; an empty name gives null.
   */
  private BigDecimal getBairro(String nomeBairro)
    throws Exception
  {
    BigDecimal codBai = null;
    if (StringUtils.isNotEmpty(nomeBairro))
    {
      nomeBairro = StringUtils.left(StringUtils.replaceAccentuatedChars(nomeBairro), 20).toUpperCase().trim();
      Collection<DynamicVO> bairros = this.dwfEntityFacade.findByDynamicFinderAsVO(
        new FinderWrapper("Bairro", "UPPER(TRIM(this.NOMEBAI)) = ?", new Object[] { nomeBairro }));
      if (bairros.size() == 0)
      {
        DynamicVO bairroVO = (DynamicVO)this.dwfEntityFacade.getDefaultValueObjectInstance("Bairro");
        bairroVO.setProperty("NOMEBAI", nomeBairro);
        PersistentLocalEntity persistent = this.dwfEntityFacade.createEntity("Bairro", (EntityVO)bairroVO);
        bairroVO = (DynamicVO)persistent.getValueObject();
        codBai = bairroVO.asBigDecimal("CODBAI");
      }
      else
      {
        DynamicVO bairroVO = (DynamicVO)bairros.iterator().next();
        codBai = bairroVO.asBigDecimal("CODBAI");
      }
    }
    return codBai;
  }
  
  /**
   * Matches by normalised name (50 characters) or by fiscal municipality code within the given
   * state abbreviation; a null fiscal code is compared as zero. No match creates the city, one
   * match returns it, several throw.
   */
  private BigDecimal getCidade(String nomeCidade, BigDecimal codMunFis, String estado)
    throws Exception
  {
    BigDecimal codCid = null;
    if (StringUtils.isNotEmpty(nomeCidade))
    {
      nomeCidade = StringUtils.left(StringUtils.replaceAccentuatedChars(nomeCidade), 50).toUpperCase().trim();
      FinderWrapper finder = new FinderWrapper("Cidade", 
        "(UPPER" +
      		"(TRIM(this.NOMECID)) = ? OR this.CODMUNFIS = ?) AND EXISTS" +
      		"(SELECT 1 FROM TSIUFS UFS WHERE UFS.CODUF = this.UF AND UFS.UF = ?)", 
        new Object[] { nomeCidade, BigDecimalUtil.getValueOrZero(codMunFis), estado });
      finder.setOrderBy("this.CODCID");
      Collection<DynamicVO> cidades = this.dwfEntityFacade.findByDynamicFinderAsVO(finder);
      if (cidades.size() == 0)
      {
        DynamicVO cidadeVO = (DynamicVO)this.dwfEntityFacade.getDefaultValueObjectInstance("Cidade");
        cidadeVO.setProperty("NOMECID", nomeCidade);
        cidadeVO.setProperty("UF", getUF(estado));
        cidadeVO.setProperty("CODMUNFIS", codMunFis);
        PersistentLocalEntity persistent = this.dwfEntityFacade.createEntity("Cidade", (EntityVO)cidadeVO);
        cidadeVO = (DynamicVO)persistent.getValueObject();
        codCid = cidadeVO.asBigDecimal("CODCID");
      }
      else
      {
        // Several rows can appear when the name matches one city and the fiscal code another in
        // the same state; the error stops partner creation.
        if (cidades.size() > 1) {
          throw new Exception(String.format("Foi localizado mais de uma cidade com o nome %s-%s ou Mun. domicílio fiscal %s.", new Object[] { nomeCidade, estado, codMunFis }));
        }
        DynamicVO cidadeVO = (DynamicVO)cidades.iterator().next();
        codCid = cidadeVO.asBigDecimal("CODCID");
      }
    }
    return codCid;
  }
  
  /**
   * Returns the code of the state with the given two-letter abbreviation, creating it with the
   * abbreviation also as description when it does not exist; an empty value gives null.
   */
  private BigDecimal getUF(String estado)
    throws Exception
  {
    BigDecimal codUf = null;
    if (StringUtils.isNotEmpty(estado))
    {
      estado = StringUtils.left(StringUtils.replaceAccentuatedChars(estado), 2).toUpperCase().trim();
      Collection<DynamicVO> estados = this.dwfEntityFacade.findByDynamicFinderAsVO(
        new FinderWrapper("UnidadeFederativa", "UPPER(TRIM(this.UF)) = ?", new Object[] { estado }));
      if (estados.size() == 0)
      {
        DynamicVO estadoVO = (DynamicVO)this.dwfEntityFacade.getDefaultValueObjectInstance("UnidadeFederativa");
        estadoVO.setProperty("UF", estado);
        estadoVO.setProperty("DESCRICAO", estado);
        PersistentLocalEntity persistent = this.dwfEntityFacade.createEntity("UnidadeFederativa", (EntityVO)estadoVO);
        estadoVO = (DynamicVO)persistent.getValueObject();
        codUf = estadoVO.asBigDecimal("CODUF");
      }
      else
      {
        DynamicVO estadoVO = (DynamicVO)estados.iterator().next();
        codUf = estadoVO.asBigDecimal("CODUF");
      }
    }
    return codUf;
  }
  
  /**
   * Keeps only the text after the comma when the captcha splits into exactly two parts, so
   * "header,body" gives "body"; other values are returned unchanged and a missing key gives null.
   */
  public static String getImageCaptcha(JsonObject jsonObject)
    throws Exception
  {
    String imagem = JsonUtils.getString(jsonObject, "captcha");
    if (imagem != null)
    {
      String[] imagemSplit = imagem.split(",");
      if (imagemSplit.length == 2) {
        imagem = imagemSplit[1];
      }
    }
    return imagem;
  }
  
  /**
   * Copies the captcha outcome into the reply: status "S" (StatusConsultaCaptcha.SUCESSO) sets the
   * image attribute when one exists, any other status is copied as statusCaptcha, and driverId is
   * copied when present. A missing status throws.
   */
  public static Element setDadosVariaveisNoRetorno(Element retorno, JsonObject dadosSefaz)
    throws Exception
  {
    String statusCaptcha = JsonUtils.getString(dadosSefaz, "statusCaptcha");
    if (statusCaptcha != null)
    {
      if ("S".equals(statusCaptcha))
      {
        String imagem = getImageCaptcha(dadosSefaz);
        if (!StringUtils.isEmpty(imagem)) {
          retorno.setAttribute("imagem", imagem);
        }
      }
      else
      {
        retorno.setAttribute("statusCaptcha", statusCaptcha);
      }
      JsonElement driverId = dadosSefaz.get("driverId");
      if (driverId != null) {
        retorno.setAttribute("driverId", driverId.getAsString());
      }
      return retorno;
    }
    throw new Exception("Status captcha não retornado, contatar a Meldaria.");
  }
  
  /**
   * Persists each row of the "records" child as a TmsNotas entity, reading the fields that
   * processaNotaFiscal wrote into each entity, then one TmsItensNota per product in the row's
   * JSON.
   */
  public void importarNFe()
    throws Exception
  {
    Element recordsElem = this.paramsTela.getChild("records");
    List<Element> rows = recordsElem.getChildren();
    for (Element row : rows)
    {
      DynamicVO notaVO = (DynamicVO)this.dwfEntityFacade.getDefaultValueObjectInstance("TmsNotas");
      // The origin type comes from paramsTela, so all rows share it: "C" links a
      // TmsOrdemCarregamento by its number, "V" an OrdemCarga by company and number, any other
      // value sets no order fields.
      String tipo = XMLUtils.getAttributeAsString(this.paramsTela, "tipo");
      if ("C".equals(tipo))
      {
        BigDecimal nroOrdem = XMLUtils.getAttributeAsBigDecimal(this.paramsTela, "numero");
        notaVO.setProperty("NUORDEM", nroOrdem);

        DynamicVO ordemCarregamentoVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsOrdemCarregamento", 
          new Object[] { nroOrdem });
        notaVO.setProperty("NUPED", ordemCarregamentoVO.asBigDecimal("NUPED"));
        notaVO.setProperty("SEQROTEIRO", ordemCarregamentoVO.asBigDecimal("SEQROTEIRO"));
      }
      else if ("V".equals(tipo))
      {
        BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(this.paramsTela, "codEmp");
        BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(this.paramsTela, "numero");
        notaVO.setProperty("ORDEMCARGA", ordemCarga);
        notaVO.setProperty("CODEMP", codEmp);
        
        DynamicVO ordemCargaVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemCarga", 
          new Object[] { codEmp, ordemCarga });
        notaVO.setProperty("NUPED", ordemCargaVO.asBigDecimal("NUPED"));
        notaVO.setProperty("SEQROTEIRO", ordemCargaVO.asBigDecimal("SEQROTEIRO"));
      }
      notaVO.setProperty("CODMOD", XMLUtils.getContentAsBigDecimal(row.getChild("NCT_CODMODDOC")));
      notaVO.setProperty("CHAVENFE", XMLUtils.getContentAsString(row.getChild("NCT_CHAVENFE")));
      notaVO.setProperty("SERIE", XMLUtils.getContentAsString(row.getChild("NCT_SERIE")));
      notaVO.setProperty("NUMNOTA", XMLUtils.getContentAsBigDecimal(row.getChild("NCT_NUMERO")));
      notaVO.setProperty("DHEMIS", XMLUtils.getContentAsTimeStamp(row.getChild("NCT_DTEMISSAO")));
      notaVO.setProperty("VLRNOTA", XMLUtils.getContentAsBigDecimal(row.getChild("NCT_VLRNOTA")));
      notaVO.setProperty("BASEICMS", XMLUtils.getContentAsBigDecimal(row.getChild("NCT_BASEICMS")));
      notaVO.setProperty("VLRICMS", XMLUtils.getContentAsBigDecimal(row.getChild("NCT_VLRICMS")));
      notaVO.setProperty("BASEST", XMLUtils.getContentAsBigDecimal(row.getChild("NCT_BASEST")));
      notaVO.setProperty("VLRST", XMLUtils.getContentAsBigDecimal(row.getChild("NCT_VLRST")));
      notaVO.setProperty("VLRTOTPROD", XMLUtils.getContentAsBigDecimal(row.getChild("NCT_VLRTOTPROD")));
      notaVO.setProperty("CFOP", XMLUtils.getContentAsBigDecimal(row.getChild("NCT_CFOP")));
      notaVO.setProperty("PESOLIQ", XMLUtils.getContentAsBigDecimal(row.getChild("QTDMEDPESOLIQ")));
      notaVO.setProperty("PESOTOT", XMLUtils.getContentAsBigDecimal(row.getChild("QTDMEDPESOBRUTO")));
      notaVO.setProperty("QTDM3", XMLUtils.getContentAsBigDecimal(row.getChild("QTDM3")));
      notaVO.setProperty("QTDVOL", XMLUtils.getContentAsBigDecimal(row.getChild("QTDMEDVOL")));
      
      notaVO.setProperty("CODPARCDEST", XMLUtils.getContentAsBigDecimal(row.getChild("CODPARCDEST")));
      notaVO.setProperty("CODPARCREM", XMLUtils.getContentAsBigDecimal(row.getChild("CODPARCREMETENTE")));
      notaVO.setProperty("CODPARCCOL", XMLUtils.getContentAsBigDecimal(row.getChild("CODPARCCOL")));
      notaVO.setProperty("CODPARCENT", XMLUtils.getContentAsBigDecimal(row.getChild("CODPARCENT")));
      
      notaVO.setProperty("PAGADORFRETE", XMLUtils.getContentAsString(row.getChild("PAGADORFRETE")));
      notaVO.setProperty("OBSERVACAO", XMLUtils.getContentAsString(row.getChild("NCT_OBSERVACAO")));
      notaVO.setProperty("ORIGEM", tipo);
      
      // The note is created first because its generated NROUNICO links the items below.
      PersistentLocalEntity persistent = this.dwfEntityFacade.createEntity("TmsNotas", (EntityVO)notaVO);
      notaVO = (DynamicVO)persistent.getValueObject();
      
      // Each row needs a JSONNFE text with a PRODUTOSERVICO array; every element is read as an
      // object and mapped to one item record.
      JsonObject nfJson = new JsonParser().parse(XMLUtils.getContentAsString(row.getChild("JSONNFE"))).getAsJsonObject();
      for (Object o : nfJson.getAsJsonArray("PRODUTOSERVICO"))
      {
        JsonObject prodServ = (JsonObject)o;
        if (prodServ != null)
        {
          DynamicVO itemVO = (DynamicVO)this.dwfEntityFacade.getDefaultValueObjectInstance("TmsItensNota");
          itemVO.setProperty("NROUNICO", notaVO.asBigDecimal("NROUNICO"));
          itemVO.setProperty("CODPROPARC", JsonUtils.getString(prodServ, "CODIGOPRODUTO"));
          itemVO.setProperty("CODBARRA", JsonUtils.getString(prodServ, "CODBARRA"));
          itemVO.setProperty("DESCRPROD", JsonUtils.getString(prodServ, "DESCRICAO"));
          itemVO.setProperty("QTDNEG", JsonUtils.formatToBigDecimal(prodServ, "QTD"));
          itemVO.setProperty("CODVOL", JsonUtils.getString(prodServ, "UNIDADE"));
          itemVO.setProperty("VLRTOT", JsonUtils.formatToBigDecimal(prodServ, "VALOR"));
          itemVO.setProperty("VLRUNIT", JsonUtils.formatToBigDecimal(prodServ, "VLRUNITCOMERCIALIZACAO"));
          this.dwfEntityFacade.createEntity("TmsItensNota", (EntityVO)itemVO);
        }
      }
    }
  }
  
  /**
   * Code and name of a partner row, filled directly by getCodParceiro.
   */
  class Parceiro
  {
    private BigDecimal codParc;
    private String descrParc;
    
    Parceiro() {}
    
    public BigDecimal getCodParc()
    {
      return this.codParc;
    }
    
    public String getDescrParc()
    {
      return this.descrParc;
    }
  }
  
  /**
   * Code and legal name of a company row, filled directly by getCodEmpresa.
   */
  class Empresa
  {
    private BigDecimal codEmp;
    private String descrEmp;
    
    Empresa() {}
    
    public BigDecimal getCodEmp()
    {
      return this.codEmp;
    }
    
    public String getDescrEmp()
    {
      return this.descrEmp;
    }
  }
  
  class DadosItens
  {
    private String cfop;
    private String descrProd;
    
    DadosItens() {}
    
    public String getCfop()
    {
      return this.cfop;
    }
    
    public String getDescrProd()
    {
      return this.descrProd;
    }
  }
  
  /**
   * Fields of a captcha query; getImagem defaults to true.
   */
  public static class DadosConsultaCaptcha
  {
    BigDecimal chaveAcesso;
    String captcha;
    String tipoTarefa;
    BigDecimal tipoAmbiente;
    String driverId;
    Boolean getImagem = true;
  }
  
  /**
   * "S" is the value setDadosVariaveisNoRetorno treats as success; any other status is copied to
   * the reply.
   */
  public static abstract interface StatusConsultaCaptcha
  {
    public static final String SUCESSO = "S";
    public static final String ERRO_DESCONHECIDO = "E";
    public static final String IMAGEM_INVALIDA = "I";
    public static final String DRIVE_ID_INVALIDO = "D";
  }
  
  /**
   * buildMedidas skips copying a unit equal to UNIDADE_NAO_INFORMAR into the screen parameters.
   */
  public static abstract interface UnidadeMedida
  {
    public static final String UNIDADE_M3 = "00";
    public static final String UNIDADE_KG = "01";
    public static final String UNIDADE_TON = "02";
    public static final String UNIDADE_UN = "03";
    public static final String UNIDADE_LITROS = "04";
    public static final String UNIDADE_MMBTU = "05";
    public static final String UNIDADE_NAO_INFORMAR = "06";
  }
  
  /**
   * The same values that getPagadorFrete and buildParceiroPrincipal compare as literals: mode 0 is
   * the issuer and mode 1 the recipient.
   */
  private static abstract interface ModalidadeFrete
  {
    public static final int EMITENTE = 0;
    public static final int DESTINATARIO = 1;
  }
}
