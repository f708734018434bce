/*
 * Declares averbação (cargo insurance declarations) for transport notes and manifest events
 * against a SOAP service, and records each attempt. transmitirDocumento builds or loads a note's
 * XML according to tipo, and transmitirMdfe loads a manifest record's XML. Both wrap it in an
 * envelope with the configuration's credentials. Before sending, a TmsHistAverbacao row is
 * created, and its sequence is the key for the later updates. Those updates store the reply, flag
 * the source row and, on an accepted declaration, write the protocol and date back. Errors in a
 * reply can be queued as e-mails and system notices, and the static entry points run one helper
 * per active configuration.
 */
package br.com.meldaria.logistica.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.core.JapeSession.TXBlock;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.nfe.util.Constants;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ExceptionNavigator;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.lang.invoke.MethodHandles;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class AverbacaoHelper {

	/**
	 * Endpoint chosen by both transmit methods when the configuration's AMBIENTE is exactly PRO.
	 */
	private static final String URL_PRODUCAO = "https://webserver.averba.com.br/20/index.soap";

	/**
	 * Endpoint used for any AMBIENTE other than PRO, including null.
	 */
	private static final String URL_HOMOLOGACAO = "https://webserver.averba.com.br/20/index.soap";

	/**
	 * Values of tipo. They select which XML is built, which key the history row stores, which
	 * table the reply flags and which heading the returned text uses. They are also written to
	 * TmsHistAverbacao.TIPO and matched inside finder queries, so changing a value breaks lookups
	 * of existing rows.
	 */
	public static final String TIPO_CTE = "CTE";
	public static final String TIPO_CANCELAMENTO_CTE = "CAN";

	public static final String TIPO_NFSE = "NFSE";
	public static final String TIPO_CANCELAMENTO_NFSE = "CANNFSE";

	public static final String TIPO_PEDIDO = "PED";
	public static final String TIPO_CANCELAMENTO_PEDIDO = "CANPED";

	/**
	 * Manifest tipos, handled by transmitMdfe and the Mdfe history methods. The three event tipos
	 * always take the same event-table paths and carry SEQEVE and CODEVE.
	 */
	public static final String TIPO_MDFE = "MDFE";
	public static final String TIPO_ENCERRAMENTO_MDFE = "ENCMDFE";
	public static final String TIPO_CANCELAMENTO_MDFE = "CANMDFE";
	public static final String TIPO_INCLUSAO_CONDUTOR_MDFE = "INCMDFE";

	/**
	 * Formats emission and receipt times without an offset. SimpleDateFormat keeps internal state,
	 * so one helper instance must not be used from several threads at once.
	 */
	private final DateFormat yyyyMMddTHHmmssHifenFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

	private static final Locale ENGLISH = new Locale("en", "US");
	private static final DecimalFormatSymbols DS_POINT = new DecimalFormatSymbols(ENGLISH);
	/**
	 * Always writes a point as decimal separator whatever the server locale, with exactly two
	 * decimals and no grouping. For example, 1234.5 becomes 1234.50 and zero becomes 0.00.
	 * DecimalFormat rounds half-even, so 2.345 becomes 2.34 and 2.355 becomes 2.36.
	 */
	private final DecimalFormat dfValor2_en = new DecimalFormat( "#0.00", DS_POINT );

	/**
	 * These four fields are set only by the four-argument constructor. The no-argument constructor
	 * leaves them null, and every transmit method reads them, so only instances built with the
	 * other constructor can transmit.
	 */
	private JapeSession.SessionHandle hnd;
	private EntityFacade dwfEntityFacade;
	/**
	 * When true, every caught failure in the transactional helpers prints its stack trace. When
	 * false, a trace prints only if the deepest message is empty or the literal text null.
	 */
	private boolean mostrarErrosNoLog;
	/**
	 * One TmsConfAverbacao row. It supplies USUARIO, SENHA, CODIGOCLIENTE, AMBIENTE,
	 * GRAVAXMLENVIO, EMAILERROS and CAMPONUMNFSE, and its CODIGO is the first half of every
	 * history key.
	 */
	private DynamicVO configVO;

	public AverbacaoHelper() {
		super();
	}

	public AverbacaoHelper(JapeSession.SessionHandle hnd, EntityFacade dwfEntityFacade, boolean mostrarErrosNoLog, DynamicVO configVO) {
		super();
		this.hnd = hnd;
		this.dwfEntityFacade = dwfEntityFacade;
		this.mostrarErrosNoLog = mostrarErrosNoLog;
		this.configVO = configVO;
	}

	/**
	 * Returns user-facing text instead of throwing for service-level problems. A transport failure
	 * gives a failure line plus the deepest message; a reply adds a success block, then info
	 * lines, then error lines, in that order. Exceptions still escape from XML building, the
	 * history insert and the database updates. tipo must be one of the six note tipos, because for
	 * any other value xmlNota is still null when the infCTeSupl strip runs.
	 */
	public String transmitirDocumento(DynamicVO notaVO, String tipo, boolean enviarNotificacoes) throws Exception {

		String xmlNota = null;
		StringBuffer retorno = new StringBuffer();


		// notaVO here is the cancelled-note record from cancelarAverbacaoCTe. Its NUNOTA keys
		// ArquivoCTe, and the stored cancellation XML is sent as it is.
		if (TIPO_CANCELAMENTO_CTE.equals(tipo)) {
			DynamicVO arquivoCTeVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("ArquivoCTe", notaVO.asBigDecimal("NUNOTA"));
			xmlNota = new String(arquivoCTeVO.asClob("XMLENVCLICANC"));
		}
		else if (TIPO_CTE.equals(tipo)) {
			// The stored CTe is wrapped in a new cteProc whose versao is copied from infCte. The
			// authorisation protocol is appended under protCTe only when XMLPROTAUTCTE is not
			// null.
			DynamicVO arquivoCTeVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("ArquivoCTe", notaVO.asBigDecimal("NUNOTA"));
			xmlNota = new String(arquivoCTeVO.asClob("XML"));
			Element cteElem = XMLUtils.buildDocumentFromString(xmlNota).detachRootElement();
			Element infCteElement = XMLUtils.getChild(cteElem, "infCte", "http://www.portalfiscal.inf.br/cte");
			String versao = XMLUtils.getAttributeAsString(infCteElement, "versao");
			Element cteProc = new Element("cteProc");
			XMLUtils.setAttibuteValue(cteProc, "versao", versao);
			cteProc.addContent(cteElem);
			if(arquivoCTeVO.asClob("XMLPROTAUTCTE") != null) {
				Element protCTe = new Element("protCTe", Constants.NAMESPACE_CTE);
				XMLUtils.setAttibuteValue(protCTe, "versao", versao);
				String xmlProt = new String(arquivoCTeVO.asClob("XMLPROTAUTCTE"));
				Element protElem = XMLUtils.buildDocumentFromString(xmlProt).detachRootElement();
				protCTe.addContent(protElem);
				cteProc.addContent(protCTe);
			}
			// Puts the whole tree, including the unqualified cteProc created above, into the CTe
			// namespace before it is serialised.
			XMLUtils.setNamespaceRecursively(cteProc, Constants.NAMESPACE_CTE);
			// Compact format writes the document on one line, which is what lets the single-line
			// infCTeSupl pattern below match.
			XMLOutputter xmlOut = new XMLOutputter(Format.getCompactFormat());
			xmlNota = xmlOut.outputString(new Document(cteProc));
		}
		else if (TIPO_NFSE.equals(tipo)) {
			// NFS-e has no stored CTe, so a CTe-shaped document is assembled from the note with
			// ide, compl, emit, rem, dest and infCTeNorm appended in that order. tpAmb is the
			// company's EmpresaFinanceiro.NFSE and the model is fixed. usaParceiro is true, so
			// CODPARC is the last fallback for both parties.
			DynamicVO empresaVO = notaVO.asDymamicVO("Empresa");
			Element cteProc = new Element("cteProc");
			Element cte = new Element("CTe");
			cteProc.addContent(cte);
			Element infCte = new Element("infCte");
			cte.addContent(infCte);
			infCte.addContent(getIde(notaVO, empresaVO.asString("EmpresaFinanceiro.NFSE"), "98", true));
			infCte.addContent(getComplemento(notaVO));
			infCte.addContent(getEmitente(notaVO));
			infCte.addContent(getRemetente(notaVO, true));
			infCte.addContent(getDestinatario(notaVO, true));
			infCte.addContent(getInfoCTe(notaVO));
			XMLOutputter xmlOut = new XMLOutputter(Format.getCompactFormat());
			xmlNota = xmlOut.outputString(new Document(cteProc));
		}
		else if (TIPO_CANCELAMENTO_NFSE.equals(tipo)) {
			// Requires an earlier NFS-e history row that has a protocol. The first row the finder
			// returns is used, and its protocol fills both chCTe and nProt of a synthetic
			// retCancCTe.
			DynamicVO empresaVO = notaVO.asDymamicVO("Empresa");

			Collection<DynamicVO> historicoAverbacao = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsHistAverbacao", "this.NUNOTA = ? AND this.TIPO = '" + TIPO_NFSE + "' AND this.PROTOCOLO IS NOT NULL", new Object[] {notaVO.asBigDecimal("NUNOTA")}));
			// With no such row the method stops here, before any history row is written or
			// anything is sent.
			if (historicoAverbacao.size() == 0) {
				throw new Exception(String.format("Não será possível cancelar a NFS-e %s pois não foi localizado protocolo da averbação.", notaVO.asBigDecimal("NUNOTA")));
			}
			DynamicVO historicoVO = historicoAverbacao.iterator().next();

			Element retCancCTe = new Element("retCancCTe", "http://www.portalfiscal.inf.br/cte");
			XMLUtils.addAttributeElement(retCancCTe, "versao", "1.04");
			Element infCanc = new Element("infCanc");
			retCancCTe.addContent(infCanc);
			XMLUtils.addContentElement(infCanc, "tpAmb", empresaVO.asString("EmpresaFinanceiro.NFSE"));
			XMLUtils.addContentElement(infCanc, "cUF", empresaVO.asInt("Cidade.UnidadeFederativa.CODIBGE"));
			XMLUtils.addContentElement(infCanc, "verAplic", "99");
			XMLUtils.addContentElement(infCanc, "cStat", "101");
			XMLUtils.addContentElement(infCanc, "xMotivo", "Cancelamento de CT-e homologado");
			XMLUtils.addContentElement(infCanc, "chCTe", historicoVO.asString("PROTOCOLO"));
			XMLUtils.addContentElement(infCanc, "nProt", historicoVO.asString("PROTOCOLO"));
			// dhRecbto is the time of this call, not a time taken from the earlier declaration.
			XMLUtils.addContentElement(infCanc, "dhRecbto", yyyyMMddTHHmmssHifenFormat.format(TimeUtils.getNow()));
			XMLOutputter xmlOut = new XMLOutputter(Format.getCompactFormat());
			xmlNota = xmlOut.outputString(new Document(retCancCTe));
		}
		else if (TIPO_PEDIDO.equals(tipo)) {
			// Same shape as the NFS-e branch, with three differences. tpAmb follows the
			// configuration (PRO gives 1, anything else 2), the model comes from the operation
			// type's MODDOCATM, and usaParceiro is false. As a result, a missing sender or
			// recipient throws instead of falling back to CODPARC.
			DynamicVO tipoOperacaoVO = notaVO.asDymamicVO("TipoOperacao");
			Element cteProc = new Element("cteProc");
			Element cte = new Element("CTe");
			cteProc.addContent(cte);
			Element infCte = new Element("infCte");
			cte.addContent(infCte);
			infCte.addContent(getIde(notaVO, "PRO".equals(configVO.asString("AMBIENTE")) ? "1" : "2", tipoOperacaoVO.asString("MODDOCATM"), false));
			infCte.addContent(getComplemento(notaVO));
			infCte.addContent(getEmitente(notaVO));
			infCte.addContent(getRemetente(notaVO, false));
			infCte.addContent(getDestinatario(notaVO, false));
			infCte.addContent(getInfoCTe(notaVO));
			XMLOutputter xmlOut = new XMLOutputter(Format.getCompactFormat());
			xmlNota = xmlOut.outputString(new Document(cteProc));
		}
		else if (TIPO_CANCELAMENTO_PEDIDO.equals(tipo)) {
			// Mirrors the NFS-e cancellation, but it looks up PED history rows and takes tpAmb
			// from the configuration rather than from the company.
			DynamicVO empresaVO = notaVO.asDymamicVO("Empresa");

			Collection<DynamicVO> historicoAverbacao = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsHistAverbacao", "this.NUNOTA = ? AND this.TIPO = '" + TIPO_PEDIDO + "' AND this.PROTOCOLO IS NOT NULL", new Object[] {notaVO.asBigDecimal("NUNOTA")}));
			if (historicoAverbacao.size() == 0) {
				throw new Exception(String.format("Não será possível cancelar o pedido %s pois não foi localizado protocolo da averbação.", notaVO.asBigDecimal("NUNOTA")));
			}
			DynamicVO historicoVO = historicoAverbacao.iterator().next();

			Element retCancCTe = new Element("retCancCTe", "http://www.portalfiscal.inf.br/cte");
			XMLUtils.addAttributeElement(retCancCTe, "versao", "1.04");
			Element infCanc = new Element("infCanc");
			retCancCTe.addContent(infCanc);
			XMLUtils.addContentElement(infCanc, "tpAmb", "PRO".equals(configVO.asString("AMBIENTE")) ? "1" : "2");
			XMLUtils.addContentElement(infCanc, "cUF", empresaVO.asInt("Cidade.UnidadeFederativa.CODIBGE"));
			XMLUtils.addContentElement(infCanc, "verAplic", "99");
			XMLUtils.addContentElement(infCanc, "cStat", "101");
			XMLUtils.addContentElement(infCanc, "xMotivo", "Cancelamento de CT-e homologado");
			XMLUtils.addContentElement(infCanc, "chCTe", historicoVO.asString("PROTOCOLO"));
			XMLUtils.addContentElement(infCanc, "nProt", historicoVO.asString("PROTOCOLO"));
			XMLUtils.addContentElement(infCanc, "dhRecbto", yyyyMMddTHHmmssHifenFormat.format(TimeUtils.getNow()));
			XMLOutputter xmlOut = new XMLOutputter(Format.getCompactFormat());
			xmlNota = xmlOut.outputString(new Document(retCancCTe));
		}


		// Removes every infCTeSupl block before sending. Without DOTALL the dot does not cross
		// line breaks, so a block spread over several lines is not removed; the branches that use
		// the compact format always produce a single line.
		xmlNota = xmlNota.replaceAll("<infCTeSupl>.*?</infCTeSupl>", "");

		// The document travels inside a CDATA section, so its markup needs no escaping. User,
		// password and client code are appended from the configuration without escaping.
		StringBuilder xmlBody = new StringBuilder();
		xmlBody.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">");
		xmlBody.append("    <soapenv:Header/>");
		xmlBody.append("    <soapenv:Body>");
		xmlBody.append("        <averbaCTe>");
		xmlBody.append("\t\t    <usuario>").append(configVO.asString("USUARIO")).append("</usuario>");
		xmlBody.append("\t\t    <senha>").append(configVO.asString("SENHA")).append("</senha>");
		xmlBody.append("\t\t    <codatm>").append(configVO.asString("CODIGOCLIENTE")).append("</codatm>");
		xmlBody.append("\t\t\t<xmlCTe><![CDATA[");
		xmlBody.append(xmlNota);
		xmlBody.append("\t\t\t]]></xmlCTe>");
		xmlBody.append("\t\t</averbaCTe>");
		xmlBody.append("    </soapenv:Body>");
		xmlBody.append("</soapenv:Envelope>");

		// The history row is written before the call, so a transport failure can still be recorded
		// against its sequence. That sequence, together with configVO's CODIGO, is the key that
		// every later update of this attempt uses.
		BigDecimal sequenciaHistorico = gravarEnvio(hnd, dwfEntityFacade, configVO, notaVO, xmlBody.toString(), mostrarErrosNoLog, tipo);

		String strRetorno = null;
		try {
			// Only the literal PRO selects the production constant; any other value, including
			// null, keeps the homologation one.
			String url = URL_HOMOLOGACAO;
			if("PRO".equals(configVO.asString("AMBIENTE"))) {
				url = URL_PRODUCAO;
			}
			strRetorno = SoapHelper.sendSoapRequest(url, "averbaCTe20", xmlBody.toString());
		}
		catch(Exception e) {
			String mensagem = ExceptionNavigator.getLastNotEmptyMessage(e);
			gravarXMLRetorno(hnd, dwfEntityFacade, configVO, notaVO, mensagem, sequenciaHistorico, mostrarErrosNoLog, tipo);
			retorno.append("Falha ao transmitir a averbação").append("\n\n");
			retorno.append(mensagem);
		}

		if(strRetorno != null) {
			// The XML declaration is removed by exact text match. A declaration with other
			// attributes or quoting reaches the parser unchanged.
			strRetorno = strRetorno.replace("<?xml version=\"1.0\" standalone=\"yes\" ?>", "");
			Document response = XMLUtils.buildDocumentFromString(strRetorno);
			Element rootResponse = response.getRootElement();

			// Only the Response subtree is kept, pretty-printed, in the history row.
			// gravarXMLRetorno flags the source row here whether or not the reply reports success.
			Element resultATM = XMLUtils.SimpleXPath.selectSingleNode(rootResponse, "//averbaCTeResponse//Response");
			String prettyXML = new XMLOutputter(Format.getPrettyFormat()).outputString(resultATM);
			gravarXMLRetorno(hnd, dwfEntityFacade, configVO, notaVO, prettyXML, sequenciaHistorico, mostrarErrosNoLog, tipo);

			// Averbado marks an accepted declaration. Without it, no protocol or date is written
			// back and only the info and error blocks reach the result.
			Element averbadoElem = XMLUtils.SimpleXPath.selectSingleNode(resultATM, "//Averbado");
			if (averbadoElem != null) {
				String nroProtocolo = XMLUtils.SimpleXPath.getNodeText(averbadoElem, "//Protocolo");
				String dataAverbacao = XMLUtils.SimpleXPath.getNodeText(averbadoElem, "//dhAverbacao");

				// SimpleDateFormat.parse reads the leading pattern and ignores trailing text such
				// as fractions or an offset, so the time is taken in the JVM's default zone. A
				// missing dhAverbacao makes parse throw, and the exception leaves the method after
				// the reply has already been stored.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				SimpleDateFormat sdfddMMyyy = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
				Timestamp dhAvervacao = new Timestamp(sdf.parse(dataAverbacao).getTime());

				// DadosSeguro is optional. When present, its NumeroAverbacao is stored and insurer
				// details are listed; when absent, the protocol is stored with an empty averbação
				// number.
				Element dadosSeguroElem = XMLUtils.SimpleXPath.selectSingleNode(resultATM, "//DadosSeguro");
				// The heading follows tipo. TIPO_CTE and any unmatched value both fall to the
				// final CT-e text.
				if(TIPO_CANCELAMENTO_CTE.equals(tipo)) {
					retorno.append("Averbação do CT-e cancelada");
				}
				else if(TIPO_CANCELAMENTO_NFSE.equals(tipo)) {
					retorno.append("Averbação de NFS-e cancelada");
				}
				else if(TIPO_NFSE.equals(tipo)) {
					retorno.append("NFS-e averbada");
				}
				else if(TIPO_PEDIDO.equals(tipo)) {
					retorno.append("Pedido averbado");
				}
				else if(TIPO_CANCELAMENTO_PEDIDO.equals(tipo)) {
					retorno.append("Averbação de pedido cancelada");
				}
				else {
					retorno.append("CT-e averbado");
				}
				retorno.append("\n\n");

				if (dadosSeguroElem != null) {
					String nroAverbacao = XMLUtils.SimpleXPath.getNodeText(dadosSeguroElem, "//NumeroAverbacao");
					String nomeSeguradora = XMLUtils.SimpleXPath.getNodeText(dadosSeguroElem, "//NomeSeguradora");
					String nroApolice = XMLUtils.SimpleXPath.getNodeText(dadosSeguroElem, "//NumApolice");
					String valorAverbado = XMLUtils.SimpleXPath.getNodeText(dadosSeguroElem, "//ValorAverbado");

					// Runs before the text is assembled, so a database failure throws out of the
					// method instead of returning a success message.
					atualizarDadosAverbacao(hnd, dwfEntityFacade, notaVO.asBigDecimal("NUNOTA"), nroProtocolo, nroAverbacao, dhAvervacao, mostrarErrosNoLog, configVO, sequenciaHistorico, tipo);

					retorno.append("Nro Averbação: ").append(nroAverbacao).append("\n");
					// Each insurer detail is listed only if its node was found; NumeroAverbacao is
					// always printed, even when null.
					if (nomeSeguradora != null) {
						retorno.append("Nome Seguradora: ").append(nomeSeguradora).append("\n");
					}
					if (nroApolice != null) {
						retorno.append("Nro Apólice: ").append(nroApolice).append("\n");
					}
					if (valorAverbado != null) {
						retorno.append("Valor Averbado: ").append(valorAverbado).append("\n");
					}
				}
				else {
					atualizarDadosAverbacao(hnd, dwfEntityFacade, notaVO.asBigDecimal("NUNOTA"), nroProtocolo, "", dhAvervacao, mostrarErrosNoLog, configVO, sequenciaHistorico, tipo);
				}

				retorno.append("Nro Protocolo: ").append(nroProtocolo).append("\n");
				retorno.append("Data Averbação: ").append(sdfddMMyyy.format(dhAvervacao)).append("\n");
			}

			// Info entries are informational. They are appended after a blank line, with a heading
			// naming the note's NUMNOTA, and they never trigger notifications.
			Element infoElem = XMLUtils.SimpleXPath.selectSingleNode(resultATM, "//Infos");
			if (infoElem != null) {
				// The "//Info" path searches the whole document, so Info nodes outside Infos are
				// collected too.
				Collection<Element> infos = XMLUtils.SimpleXPath.selectNodes(infoElem, "//Info");
				StringBuffer mensagemInfo = new StringBuffer();
				// Each entry becomes Codigo-Descricao, one per line. For example, two entries with
				// codes 10 and 20 give "10-A", a newline, then "20-B".
				for (Element info : infos) {
					if (mensagemInfo.length() > 0) {
						mensagemInfo.append("\n");
					}
					mensagemInfo.append(XMLUtils.SimpleXPath.getNodeText(info, ".//Codigo")).append("-");
					mensagemInfo.append(XMLUtils.SimpleXPath.getNodeText(info, ".//Descricao"));
				}
				if (mensagemInfo.length() > 0) {
					if(TIPO_CANCELAMENTO_CTE.equals(tipo)) {
						mensagemInfo.insert(0, String.format("\nInformação durante o cancelamento da averbação do CT-e %s:\n", notaVO.asBigDecimal("NUMNOTA")));
					}
					else if(TIPO_CANCELAMENTO_NFSE.equals(tipo)) {
						mensagemInfo.insert(0, String.format("\nInformação durante o cancelamento da averbação da NFS-e %s:\n", notaVO.asBigDecimal("NUMNOTA")));
					}
					else if(TIPO_NFSE.equals(tipo)) {
						mensagemInfo.insert(0, String.format("\nInformação durante a averbação da NFS-e %s:\n", notaVO.asBigDecimal("NUMNOTA")));
					}
					else if(TIPO_PEDIDO.equals(tipo)) {
						mensagemInfo.insert(0, String.format("\nInformação durante a averbação do Pedido %s:\n", notaVO.asBigDecimal("NUMNOTA")));
					}
					else if(TIPO_CANCELAMENTO_PEDIDO.equals(tipo)) {
						mensagemInfo.insert(0, String.format("\nInformação durante o cancelamento da averbação do Pedido %s:\n", notaVO.asBigDecimal("NUMNOTA")));
					}
					else {
						mensagemInfo.insert(0, String.format("\nInformação durante a averbação do CT-e %s:\n", notaVO.asBigDecimal("NUMNOTA")));
					}
					retorno.append(mensagemInfo.toString());
				}
			}

			// Error entries are collected like info entries but also drive the e-mail and notice.
			// They can appear together with Averbado, in which case the success block and the
			// error block are both returned.
			Element erroElem = XMLUtils.SimpleXPath.selectSingleNode(resultATM, "//Erros");
			if (erroElem != null) {
				Collection<Element> erros = XMLUtils.SimpleXPath.selectNodes(erroElem, "//Erro");
				StringBuffer mensagemErro = new StringBuffer();
				for (Element erro : erros) {
					if (mensagemErro.length() > 0) {
						mensagemErro.append("\n");
					}
					mensagemErro.append(XMLUtils.SimpleXPath.getNodeText(erro, ".//Codigo")).append("-");
					mensagemErro.append(XMLUtils.SimpleXPath.getNodeText(erro, ".//Descricao"));
				}
				if (mensagemErro.length() > 0) {
					if(TIPO_CANCELAMENTO_CTE.equals(tipo)) {
						mensagemErro.insert(0, String.format("Erro(s) durante o cancelamento da averbação do CT-e %s:\n", notaVO.asBigDecimal("NUMNOTA")));
					}
					else if(TIPO_CANCELAMENTO_NFSE.equals(tipo)) {
						mensagemErro.insert(0, String.format("Erro(s) durante o cancelamento da averbação da NFS-e %s:\n", notaVO.asBigDecimal("NUMNOTA")));
					}
					else if(TIPO_NFSE.equals(tipo)) {
						mensagemErro.insert(0, String.format("Erro(s) durante a averbação do NFS-e %s:\n", notaVO.asBigDecimal("NUMNOTA")));
					}
					else if(TIPO_PEDIDO.equals(tipo)) {
						mensagemErro.insert(0, String.format("Erro(s) durante a averbação do Pedido %s:\n", notaVO.asBigDecimal("NUMNOTA")));
					}
					else if(TIPO_CANCELAMENTO_PEDIDO.equals(tipo)) {
						mensagemErro.insert(0, String.format("Erro(s) durante o cancelamento da averbação do Pedido %s:\n", notaVO.asBigDecimal("NUMNOTA")));
					}
					else {
						mensagemErro.insert(0, String.format("Erro(s) durante a averbação do CT-e %s:\n", notaVO.asBigDecimal("NUMNOTA")));
					}
					// The subject names CT-e for every tipo handled here, including NFS-e and
					// order tipos.
					String assunto = "Erro ao averbar CT-e";
					// Notifications are sent only when the caller asks for them, and both static
					// entry points pass false. The e-mail also needs a non-empty EMAILERROS, while
					// the system notice is created whenever notifications are on.
					if(enviarNotificacoes) {
						if(!StringUtils.isEmpty(configVO.asString("EMAILERROS"))) {
							enviarEmails(hnd, dwfEntityFacade, notaVO.asBigDecimal("NUNOTA"), configVO.asString("EMAILERROS"), assunto, mensagemErro.toString(), mostrarErrosNoLog);
						}
						enviarAviso(hnd, dwfEntityFacade, notaVO, assunto, mensagemErro.toString(), mostrarErrosNoLog, tipo);
					}
					retorno.append(assunto).append("\n\n");
					retorno.append(mensagemErro.toString());
				}
			}
		}

		return retorno.toString();
	}

	/**
	 * Follows the flow of transmitirDocumento for a manifest record, with three differences. The
	 * XML comes from stored columns, the history row is keyed by trip and manifest sequence, and
	 * success updates the manifest or event table. For a tipo outside the four manifest tipos,
	 * xmlMdfe stays empty and an envelope with no document is still recorded and sent.
	 */
	public String transmitirMdfe(DynamicVO manifestoVO, String tipo, boolean enviarNotificacoes) throws Exception {

		StringBuffer xmlMdfe = new StringBuffer();
		StringBuffer retorno = new StringBuffer();

		if(TIPO_MDFE.equals(tipo)) {
			xmlMdfe.append(new String(manifestoVO.asClob("XMLENVCLI")));
		}
		else if(TIPO_ENCERRAMENTO_MDFE.equals(tipo) || TIPO_CANCELAMENTO_MDFE.equals(tipo) || TIPO_INCLUSAO_CONDUTOR_MDFE.equals(tipo)) {
			xmlMdfe.append("<procEventoMDFe>");
			xmlMdfe.append(new String(manifestoVO.asClob("XML")));
			xmlMdfe.append(new String(manifestoVO.asClob("XMLPROT")));
			xmlMdfe.append("</procEventoMDFe>");
		}

		String strXml = xmlMdfe.toString();
		// Stored CDATA markers are removed because an inner "]]>" would close the envelope's CDATA
		// early. The second replace removes every "]]>" in the text, not only those that close a
		// CDATA section.
		strXml = strXml.replaceAll("<!\\[CDATA\\[", "");
		strXml = strXml.replaceAll("]]>", "");

		StringBuilder xmlBody = new StringBuilder();
		xmlBody.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">");
		xmlBody.append("    <soapenv:Header/>");
		xmlBody.append("    <soapenv:Body>");
		xmlBody.append("        <declaraMDFe>");
		xmlBody.append("\t\t    <usuario>").append(configVO.asString("USUARIO")).append("</usuario>");
		xmlBody.append("\t\t    <senha>").append(configVO.asString("SENHA")).append("</senha>");
		xmlBody.append("\t\t    <codatm>").append(configVO.asString("CODIGOCLIENTE")).append("</codatm>");
		xmlBody.append("\t\t\t<xmlMDFe><![CDATA[");
		xmlBody.append(strXml);
		xmlBody.append("\t\t\t]]></xmlMDFe>");
		xmlBody.append("\t\t</declaraMDFe>");
		xmlBody.append("    </soapenv:Body>");
		xmlBody.append("</soapenv:Envelope>");

		// replaceAccentuatedChars is applied both to the stored copy and to the body that is sent,
		// so the history matches what was transmitted. The CT-e path sends its body without this
		// step.
		BigDecimal sequenciaHistorico = gravarEnvioMdfe(hnd, dwfEntityFacade, configVO, manifestoVO, StringUtils.replaceAccentuatedChars(xmlBody.toString()), mostrarErrosNoLog, tipo);

		String strRetorno = null;
		try {
			String url = URL_HOMOLOGACAO;
			if("PRO".equals(configVO.asString("AMBIENTE"))) {
				url = URL_PRODUCAO;
			}
			strRetorno = SoapHelper.sendSoapRequest(url, "declaraMDFe", StringUtils.replaceAccentuatedChars(xmlBody.toString()));
		}
		catch(Exception e) {
			String mensagem = ExceptionNavigator.getLastNotEmptyMessage(e);
			gravarXMLRetorno(hnd, dwfEntityFacade, configVO, manifestoVO, mensagem, sequenciaHistorico, mostrarErrosNoLog, tipo);
			retorno.append("Falha ao transmitir a averbação").append("\n\n");
			retorno.append(mensagem);
		}



		// Reply handling mirrors transmitirDocumento. Declarado plays the role of Averbado, and
		// the time is read from dhChancela.
		if(strRetorno != null) {
			strRetorno = strRetorno.replace("<?xml version=\"1.0\" standalone=\"yes\" ?>", "");
			Document response = XMLUtils.buildDocumentFromString(strRetorno);
			Element rootResponse = response.getRootElement();

			Element resultATM = XMLUtils.SimpleXPath.selectSingleNode(rootResponse, "//declaraMDFeResponse//Response");
			String prettyXML = new XMLOutputter(Format.getPrettyFormat()).outputString(resultATM);
			gravarXMLRetorno(hnd, dwfEntityFacade, configVO, manifestoVO, prettyXML, sequenciaHistorico, mostrarErrosNoLog, tipo);

			Element declaradoElem = XMLUtils.SimpleXPath.selectSingleNode(resultATM, "//Declarado");
			if (declaradoElem != null) {
				String nroProtocolo = XMLUtils.SimpleXPath.getNodeText(declaradoElem, "//Protocolo");
				String dataAverbacao = XMLUtils.SimpleXPath.getNodeText(declaradoElem, "//dhChancela");

				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				SimpleDateFormat sdfddMMyyy = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
				// Parsing follows the same rules as the note path: trailing text is ignored, and a
				// missing dhChancela throws after the reply has been stored.
				Timestamp dhAvervacao = new Timestamp(sdf.parse(dataAverbacao).getTime());

				if(TIPO_INCLUSAO_CONDUTOR_MDFE.equals(tipo)) {
					retorno.append("Inclusão de Condutor do MDF-e averbado");
				}
				else if(TIPO_CANCELAMENTO_MDFE.equals(tipo)) {
					retorno.append("Cancelamento do MDF-e averbado");
				}
				else if(TIPO_ENCERRAMENTO_MDFE.equals(tipo)) {
					retorno.append("Encerramento do MDF-e averbado");
				}
				else {
					retorno.append("MDF-e averbado");
				}
				retorno.append("\n\n");

				// Runs before the protocol lines are appended, so a database failure throws
				// instead of returning a success message.
				atualizarDadosAverbacaoMdfe(hnd, dwfEntityFacade, manifestoVO, nroProtocolo, dhAvervacao, mostrarErrosNoLog, configVO, sequenciaHistorico, tipo);

				retorno.append("Nro Protocolo: ").append(nroProtocolo).append("\n");
				retorno.append("Data Averbação: ").append(sdfddMMyyy.format(dhAvervacao)).append("\n");
			}

			Element infoElem = XMLUtils.SimpleXPath.selectSingleNode(resultATM, "//Infos");
			if (infoElem != null) {
				Collection<Element> infos = XMLUtils.SimpleXPath.selectNodes(infoElem, "//Info");
				StringBuffer mensagemInfo = new StringBuffer();
				for (Element info : infos) {
					if (mensagemInfo.length() > 0) {
						mensagemInfo.append("\n");
					}
					mensagemInfo.append(XMLUtils.SimpleXPath.getNodeText(info, ".//Codigo")).append("-");
					mensagemInfo.append(XMLUtils.SimpleXPath.getNodeText(info, ".//Descricao"));
				}
				if (mensagemInfo.length() > 0) {
					// Only TIPO_MDFE gets a heading. For event tipos the code lines are appended
					// without one, and the same applies to the error block below.
					if(TIPO_MDFE.equals(tipo)) {
						mensagemInfo.insert(0, String.format("\nInformação durante a averbação do MDF-e %s:\n", manifestoVO.asBigDecimal("NUMMDFE")));
					}
					retorno.append(mensagemInfo.toString());
				}
			}

			Element erroElem = XMLUtils.SimpleXPath.selectSingleNode(resultATM, "//Erros");
			if (erroElem != null) {
				Collection<Element> erros = XMLUtils.SimpleXPath.selectNodes(erroElem, "//Erro");
				StringBuffer mensagemErro = new StringBuffer();
				for (Element erro : erros) {
					if (mensagemErro.length() > 0) {
						mensagemErro.append("\n");
					}
					mensagemErro.append(XMLUtils.SimpleXPath.getNodeText(erro, ".//Codigo")).append("-");
					mensagemErro.append(XMLUtils.SimpleXPath.getNodeText(erro, ".//Descricao"));
				}
				if (mensagemErro.length() > 0) {
					if(TIPO_MDFE.equals(tipo)) {
						mensagemErro.insert(0, String.format("Erro(s) durante a averbação do MDF-e %s:\n", manifestoVO.asBigDecimal("NUMMDFE")));
					}
					String assunto = "Erro ao averbar MDF-e";
					if(enviarNotificacoes) {
						if(!StringUtils.isEmpty(configVO.asString("EMAILERROS"))) {
							// NUVIAG is passed where the note path passes NUNOTA; it only appears
							// in the failure message of enviarEmails.
							enviarEmails(hnd, dwfEntityFacade, manifestoVO.asBigDecimal("NUVIAG"), configVO.asString("EMAILERROS"), assunto, mensagemErro.toString(), mostrarErrosNoLog);
						}
						enviarAviso(hnd, dwfEntityFacade, manifestoVO, assunto, mensagemErro.toString(), mostrarErrosNoLog, tipo);
					}
					retorno.append(assunto).append("\n\n");
					retorno.append(mensagemErro.toString());
				}
			}
		}

		return retorno.toString();
	}

	/**
	 * Builds infCTeNorm with the total cargo value and one seg block per SeguroTransporte row.
	 * vCarga is the sum of VLRNOTA over the linked NotaConhecimentoTransporte rows: notes of 100
	 * and 250.5 give 350.50, and no linked notes give 0.00.
	 */
	private Element getInfoCTe(DynamicVO notaVO) throws Exception {
		BigDecimal vlrCarga = BigDecimal.ZERO;
		Collection<DynamicVO> notas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("NotaConhecimentoTransporte", "this.NUNOTA = ?", new Object[] {notaVO.asBigDecimal("NUNOTA")}));
		for (DynamicVO nota : notas) {
			// BigDecimal.add rejects a null argument, so every linked note needs a VLRNOTA value.
			vlrCarga = vlrCarga.add(nota.asBigDecimal("VLRNOTA"));
		}

		Element infCTeNorm = new Element("infCTeNorm");

		Element infCarga = new Element("infCarga");
		infCTeNorm.addContent(infCarga);
		XMLUtils.addContentElement(infCarga, "vCarga", dfValor2_en.format(vlrCarga));

		Collection<DynamicVO> seguros = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("SeguroTransporte", "this.NUNOTA = ?", new Object[] {notaVO.asBigDecimal("NUNOTA")}));
		// Each insurance row adds its own seg element with RESPSEG and its own VLRCARGA, formatted
		// with the same two-decimal pattern. With no rows, only infCarga is present.
		for (DynamicVO seguroVO : seguros) {
			Element seg = new Element("seg");
			infCTeNorm.addContent(seg);
			XMLUtils.addContentElement(seg, "respSeg", seguroVO.asString("RESPSEG"));
			XMLUtils.addContentElement(seg, "vCarga", dfValor2_en.format(seguroVO.asBigDecimal("VLRCARGA")));
		}

		return infCTeNorm;
	}

	/**
	 * Resolves the recipient in this order: CODPARCREDESPACHO, then CODPARCDEST, then (only when
	 * usaParceiro is true) CODPARC. Null and zero both count as missing. For example, with
	 * redespacho null, destination 0 and CODPARC 15, the result is 15 when usaParceiro is true and
	 * an exception when it is false.
	 */
	private Element getDestinatario(DynamicVO notaVO, boolean usaParceiro) throws Exception {
		BigDecimal codParcDest = notaVO.asBigDecimal("CODPARCREDESPACHO");
		if (BigDecimalUtil.getValueOrZero(codParcDest).intValue() == 0) {
			codParcDest = notaVO.asBigDecimal("CODPARCDEST");
		}
		if (usaParceiro && BigDecimalUtil.getValueOrZero(codParcDest).intValue() == 0) {
			codParcDest = notaVO.asBigDecimal("CODPARC");
		}
		if (BigDecimalUtil.getValueOrZero(codParcDest).intValue() == 0) {
			throw new Exception("Parceiro Destinatário não foi informado.");
		}
		// Both lookups use the resolved partner. A partner without CODCID leads to a lookup of
		// city key 0.
		DynamicVO parcDestVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] {codParcDest});
		DynamicVO cidParcDestVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", new Object[] {parcDestVO.asBigDecimalOrZero("CODCID")});

		Element dest = new Element("dest");
		// TIPPESSOA J writes the document number as CNPJ. Any other value, including null, writes
		// it as CPF.
		if ("J".equals(parcDestVO.asString("TIPPESSOA"))) {
			XMLUtils.addContentElement(dest, "CNPJ", parcDestVO.asString("CGC_CPF"));			
		}
		else {
			XMLUtils.addContentElement(dest, "CPF", parcDestVO.asString("CGC_CPF"));			
		}
		Element enderDest = new Element("enderDest");
		dest.addContent(enderDest);
		XMLUtils.addContentElement(enderDest, "cMun", cidParcDestVO.asInt("CODMUNFIS"));
		XMLUtils.addContentElement(enderDest, "UF", cidParcDestVO.asString("UnidadeFederativa.UF"));
		XMLUtils.addContentElement(enderDest, "cPais", StringUtils.stringZero(cidParcDestVO.asInt("UnidadeFederativa.Pais.CODPAISFIS"), 4));
		return dest;
	}

	/**
	 * Resolves the sender in this order: CODPARCCONSIGNATARIO, then CODPARCREMETENTE, then (only
	 * when usaParceiro is true) CODPARC. Null and zero both count as missing, and throwing an
	 * exception is the only result when all are missing. Output follows getDestinatario, with
	 * enderReme as the address element.
	 */
	private Element getRemetente(DynamicVO notaVO, boolean usaParceiro) throws Exception {
		BigDecimal codParcRem = notaVO.asBigDecimal("CODPARCCONSIGNATARIO");
		if (BigDecimalUtil.getValueOrZero(codParcRem).intValue() == 0) {
			codParcRem = notaVO.asBigDecimal("CODPARCREMETENTE");
		}
		if (usaParceiro && BigDecimalUtil.getValueOrZero(codParcRem).intValue() == 0) {
			codParcRem = notaVO.asBigDecimal("CODPARC");
		}
		if (BigDecimalUtil.getValueOrZero(codParcRem).intValue() == 0) {
			throw new Exception("Parceiro Remetente não foi informado.");
		}
		DynamicVO parcRemVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] {codParcRem});
		DynamicVO cidParcRemVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", new Object[] {parcRemVO.asBigDecimalOrZero("CODCID")});

		Element rem = new Element("rem");
		if ("J".equals(parcRemVO.asString("TIPPESSOA"))) {
			XMLUtils.addContentElement(rem, "CNPJ", parcRemVO.asString("CGC_CPF"));			
		}
		else {
			XMLUtils.addContentElement(rem, "CPF", parcRemVO.asString("CGC_CPF"));			
		}
		Element enderEmit = new Element("enderReme");
		rem.addContent(enderEmit);
		XMLUtils.addContentElement(enderEmit, "cMun", cidParcRemVO.asInt("CODMUNFIS"));
		XMLUtils.addContentElement(enderEmit, "UF", cidParcRemVO.asString("UnidadeFederativa.UF"));
		XMLUtils.addContentElement(enderEmit, "cPais", StringUtils.stringZero(cidParcRemVO.asInt("UnidadeFederativa.Pais.CODPAISFIS"), 4));
		return rem;
	}

	/**
	 * Takes the issuer from the note's Empresa relation and its Cidade, without any database call.
	 * Unlike rem and dest, it has no CPF branch and no country code.
	 */
	private Element getEmitente(DynamicVO notaVO) {

		DynamicVO empresaVO = notaVO.asDymamicVO("Empresa");
		DynamicVO cidEmpresaVO = empresaVO.asDymamicVO("Cidade");

		Element emit = new Element("emit");
		XMLUtils.addContentElement(emit, "CNPJ", empresaVO.asString("CGC"));
		Element enderEmit = new Element("enderEmit");
		emit.addContent(enderEmit);
		XMLUtils.addContentElement(enderEmit, "cMun", cidEmpresaVO.asInt("CODMUNFIS"));
		XMLUtils.addContentElement(enderEmit, "UF", cidEmpresaVO.asString("UnidadeFederativa.UF"));
		return emit;
	}

	/**
	 * Runs the optional SQL held in a system parameter and turns each row into an ObsCont element.
	 * When the parameter is blank, an empty compl is returned.
	 */
	private Element getComplemento(DynamicVO notaVO) throws Exception {

		Element compl = new Element("compl");

		// getEmptyAsNull turns a blank parameter into null, which skips the query entirely.
		String queInfoAdicional = StringUtils.getEmptyAsNull((String)MGECoreParameter.getParameter("com.cte.query.infoadicional.xmlnota"));
		JdbcWrapper jdbc = null;
		try {
			// The JDBC wrapper is obtained even when there is no query, and it is always closed in
			// finally.
			jdbc = dwfEntityFacade.getJdbcWrapper();
			if(queInfoAdicional != null) {
				NativeSql infoAdicionalQuery = new NativeSql(jdbc);
				infoAdicionalQuery.appendSql(queInfoAdicional);
				// The configured SQL must use a named parameter NUNOTA and return the columns
				// XCAMPO and XTEXTO. Each row produces one ObsCont whose xCampo attribute and
				// xTexto child come from those columns.
				infoAdicionalQuery.setNamedParameter("NUNOTA", notaVO.asBigDecimal("NUNOTA"));
				ResultSet rs = infoAdicionalQuery.executeQuery();
				while(rs.next()) {
					Element obsContEl = new Element("ObsCont");
					obsContEl.setAttribute("xCampo", rs.getString("XCAMPO"));
					XMLUtils.addContentElement(obsContEl, "xTexto", rs.getString("XTEXTO"));
					compl.addContent(obsContEl);
				}
				rs.close();
			}
		}
		catch(Exception e) {
			// Any failure, including a missing column or bad SQL, is rethrown with a fixed prefix
			// and the original message only; the cause is not attached.
			throw new Exception("Erro ao executar a query do parametro QUEINFADCXMLCTE.\n" + e.getMessage());
		}
		finally {
			JdbcWrapper.closeSession(jdbc);
		}

		return compl;
	}

	/**
	 * Builds ide from the note and the caller's ambiente and modelo, then adds start and end
	 * municipality and state from the resolved sender and recipient, and finally the toma3 block.
	 */
	private Element getIde(DynamicVO notaVO, String ambiente, String modelo, boolean usaParceiro) throws Exception {
		String strNroNfse = null;
		// CAMPONUMNFSE names a notaVO property that replaces NUMNOTA as the number source; when
		// blank, NUMNOTA is used.
		if (StringUtils.isEmpty(configVO.asString("CAMPONUMNFSE"))) {
			strNroNfse = StringUtils.getNullAsEmpty(notaVO.asBigDecimal("NUMNOTA")).toString();
		}
		else {
			strNroNfse = StringUtils.getNullAsEmpty(notaVO.getProperty(configVO.asString("CAMPONUMNFSE"))).toString();
		}
		// Only the last nine characters are kept. For example, 1234567890 becomes 234567890, and a
		// number of nine characters or fewer is unchanged.
		if (StringUtils.getNullAsEmpty(strNroNfse).length() > 9) {
			strNroNfse = strNroNfse.substring(strNroNfse.length() - 9, strNroNfse.length());
		}

		Element ide = new Element("ide");
		XMLUtils.addContentElement(ide, "mod", modelo);
		// A series that is not numeric is written as 0.
		XMLUtils.addContentElement(ide, "serie", StringUtils.isNumeric(notaVO.asString("SERIENOTA")) ? notaVO.asString("SERIENOTA") : "0");
		XMLUtils.addContentElement(ide, "nCT", strNroNfse);
		// dhEmi is the transmission time, not the note's own date.
		XMLUtils.addContentElement(ide, "dhEmi", yyyyMMddTHHmmssHifenFormat.format(TimeUtils.getNow()));
		XMLUtils.addContentElement(ide, "tpAmb", ambiente);
		XMLUtils.addContentElement(ide, "tpCTe", "0");
		XMLUtils.addContentElement(ide, "modal", "1");
		XMLUtils.addContentElement(ide, "tpServ", "0");

		// This resolution repeats the logic of getRemetente and getDestinatario, so cMunIni/UFIni
		// and cMunFim/UFFim come from the same partners as the rem and dest blocks. A change to
		// the order in one place must be made in all three.
		BigDecimal codParcRem = notaVO.asBigDecimal("CODPARCCONSIGNATARIO");
		if (BigDecimalUtil.getValueOrZero(codParcRem).intValue() == 0) {
			codParcRem = notaVO.asBigDecimal("CODPARCREMETENTE");
		}
		if (usaParceiro && BigDecimalUtil.getValueOrZero(codParcRem).intValue() == 0) {
			codParcRem = notaVO.asBigDecimal("CODPARC");
		}
		if (BigDecimalUtil.getValueOrZero(codParcRem).intValue() == 0) {
			throw new Exception("Parceiro Remetente não foi informado.");
		}

		BigDecimal codParcDest = notaVO.asBigDecimal("CODPARCREDESPACHO");
		if (BigDecimalUtil.getValueOrZero(codParcDest).intValue() == 0) {
			codParcDest = notaVO.asBigDecimal("CODPARCDEST");
		}
		if (usaParceiro && BigDecimalUtil.getValueOrZero(codParcDest).intValue() == 0) {
			codParcDest = notaVO.asBigDecimal("CODPARC");
		}
		if (BigDecimalUtil.getValueOrZero(codParcDest).intValue() == 0) {
			throw new Exception("Parceiro Destinatário não foi informado.");
		}

		DynamicVO parcRemVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] {codParcRem});
		DynamicVO cidParcRemVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", new Object[] {parcRemVO.asBigDecimalOrZero("CODCID")});
		XMLUtils.addContentElement(ide, "cMunIni", cidParcRemVO.asBigDecimalOrZero("CODMUNFIS"));
		XMLUtils.addContentElement(ide, "UFIni", cidParcRemVO.asString("UnidadeFederativa.UF"));

		DynamicVO parcDestVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] {codParcDest});
		DynamicVO cidParcDestVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", new Object[] {parcDestVO.asBigDecimalOrZero("CODCID")});
		XMLUtils.addContentElement(ide, "cMunFim", cidParcDestVO.asBigDecimalOrZero("CODMUNFIS"));
		XMLUtils.addContentElement(ide, "UFFim", cidParcDestVO.asString("UnidadeFederativa.UF"));

		Element toma3 = new Element("toma3");
		ide.addContent(toma3);
		// toma is 0 when CODPARC equals CODPARCREMETENTE and 3 when it equals CODPARCDEST. Any
		// other case also leaves 0; for example, CODPARC 15, sender 20 and destination 15 give 3.
		int vlrToma = 0;
		if (notaVO.asInt("CODPARC") == notaVO.asInt("CODPARCREMETENTE")) {
			vlrToma = 0;	
		}
		else if (notaVO.asInt("CODPARC") == notaVO.asInt("CODPARCDEST")) {
			vlrToma = 3;	
		}
		XMLUtils.addContentElement(toma3, "toma", vlrToma);

		return ide;
	}

	/**
	 * Stores the reply, or the transmit failure text, with its time on the history row keyed by
	 * configuration CODIGO and sequence, then flags the source row for the tipo. It runs in a
	 * transaction from hnd with its own JapeSession and JDBC session, both closed in finally. Both
	 * transmit methods call it on the failure path and on the response path.
	 */
	private void gravarXMLRetorno(SessionHandle hnd, final EntityFacade dwfEntityFacade, final DynamicVO configVO, final DynamicVO documentoVO, final String xml, final BigDecimal sequencia, final boolean mostrarErrosNoLog, final String tipo) throws Exception {
		hnd.execWithTX(new TXBlock() {
			@Override
			public void doWithTx() throws Exception {
				JdbcWrapper jdbc = null;
				SessionHandle hnd2 = null;
				try {
					hnd2 = JapeSession.open();

					jdbc = dwfEntityFacade.getJdbcWrapper();
					jdbc.openSession();

					PersistentLocalEntity persistent = dwfEntityFacade.findEntityByPrimaryKey("TmsHistAverbacao", new Object[] {configVO.asBigDecimal("CODIGO"), sequencia});
					DynamicVO historicoVO = (DynamicVO)persistent.getValueObject();

					historicoVO.setProperty("DHRETORNO", TimeUtils.getNow());
					historicoVO.setProperty("XMLRETORNO", xml);

					persistent.setValueObject(historicoVO);

					// Cancellation tipos flag TGFCAN by NUNOTA and note tipos flag TGFCAB. MDFE
					// flags the manifest row by trip and sequence, and the event tipos flag the
					// event row, which also needs SEQEVE and CODEVE.
					if(TIPO_CANCELAMENTO_CTE.equals(tipo) || TIPO_CANCELAMENTO_NFSE.equals(tipo) || TIPO_CANCELAMENTO_PEDIDO.equals(tipo)) {
						NativeSql sql = new NativeSql(jdbc);
						sql.appendSql(" UPDATE TGFCAN SET AVERBADOTMSCANC = 'S' WHERE NUNOTA = ?");
						sql.addParameter(documentoVO.asBigDecimal("NUNOTA"));
						sql.executeUpdate();
					}
					else if(TIPO_CTE.equals(tipo) || TIPO_NFSE.equals(tipo) || TIPO_PEDIDO.equals(tipo)) {
						NativeSql sql = new NativeSql(jdbc);
						sql.appendSql(" UPDATE TGFCAB SET AVERBADOTMS = 'S' WHERE NUNOTA = ?");
						sql.addParameter(documentoVO.asBigDecimal("NUNOTA"));
						sql.executeUpdate();
					}
					else if(TIPO_MDFE.equals(tipo)) {
						NativeSql sql = new NativeSql(jdbc);
						sql.appendSql(" UPDATE TGFMDFE SET AVERBADOTMS = 'S' WHERE NUVIAG = ? AND SEQMDFE = ?");
						sql.addParameter(documentoVO.asBigDecimal("NUVIAG"));
						sql.addParameter(documentoVO.asBigDecimal("SEQMDFE"));
						sql.executeUpdate();
					}
					else if(TIPO_ENCERRAMENTO_MDFE.equals(tipo) || TIPO_CANCELAMENTO_MDFE.equals(tipo) || TIPO_INCLUSAO_CONDUTOR_MDFE.equals(tipo)) {
						NativeSql sql = new NativeSql(jdbc);
						sql.appendSql(" UPDATE TGFEMDF SET AVERBADOTMS = 'S' WHERE NUVIAG = ? AND SEQMDFE = ? AND SEQEVE = ? AND CODEVE = ?");
						sql.addParameter(documentoVO.asBigDecimal("NUVIAG"));
						sql.addParameter(documentoVO.asBigDecimal("SEQMDFE"));
						sql.addParameter(documentoVO.asBigDecimal("SEQEVE"));
						sql.addParameter(documentoVO.asString("CODEVE"));
						sql.executeUpdate();
					}
				}
				catch(Exception e) {
					// A stack trace prints when the message is empty, the text null, or logging is
					// on. The rethrown message names NUVIAG for manifest tipos and NUNOTA
					// otherwise.
					String mensagem = ExceptionNavigator.getLastNotEmptyMessage(e);
					if (StringUtils.getEmptyAsNull(mensagem) == null || "null".equals(mensagem) || mostrarErrosNoLog) {
						e.printStackTrace();
					}
					if(TIPO_MDFE.equals(tipo) || TIPO_ENCERRAMENTO_MDFE.equals(tipo) || TIPO_CANCELAMENTO_MDFE.equals(tipo) || TIPO_INCLUSAO_CONDUTOR_MDFE.equals(tipo)) {
						throw new Exception(String.format("Mensagem ao incluir histórico de retorno da averbação do MDF-e de nro único %s: ", documentoVO.asBigDecimal("NUVIAG")) + mensagem);
					}
					else {
						throw new Exception(String.format("Mensagem ao incluir histórico de retorno da averbação para o CT-e de nro único %s: ", documentoVO.asBigDecimal("NUNOTA")) + mensagem);
					}
				}
				finally {
					JdbcWrapper.closeSession(jdbc);
					JapeSession.close(hnd2);
				}
			}
		});
	}

	/**
	 * Creates the history row for a note transmission inside a transaction and returns the
	 * SEQUENCIA that the entity layer assigned on insert. Its own session and JDBC wrapper are
	 * closed in finally.
	 */
	private BigDecimal gravarEnvio(SessionHandle hnd, final EntityFacade dwfEntityFacade, final DynamicVO configVO, final DynamicVO notaVO, final String xml, final boolean mostrarErrosNoLog, final String tipo) throws Exception {

		// A final map carries the sequence out of the anonymous TXBlock, because doWithTx cannot
		// assign to a local variable of this method.
		final Map<String, BigDecimal> retorno = new HashMap<String, BigDecimal>();

		hnd.execWithTX(new TXBlock() {
			@Override
			public void doWithTx() throws Exception {
				JdbcWrapper jdbc = null;
				SessionHandle hnd2 = null;
				try {
					hnd2 = JapeSession.open();

					jdbc = dwfEntityFacade.getJdbcWrapper();
					jdbc.openSession();

					// The stored key depends on tipo. CT-e and CT-e cancellation use CHAVECTE,
					// NFS-e uses CHAVENFSE, NFS-e cancellation uses PROTCANCNFSE, and both order
					// tipos use NUMNOTA as text.
					String chave = notaVO.asString("CHAVECTE");
					if(TIPO_NFSE.equals(tipo)) {
						chave = notaVO.asString("CHAVENFSE");
					}
					else if(TIPO_CANCELAMENTO_NFSE.equals(tipo)) {
						chave = notaVO.asString("PROTCANCNFSE");
					}
					else if(TIPO_PEDIDO.equals(tipo)) {
						chave = StringUtils.getNullAsEmpty(notaVO.asBigDecimal("NUMNOTA"));
					}
					else if(TIPO_CANCELAMENTO_PEDIDO.equals(tipo)) {
						chave = StringUtils.getNullAsEmpty(notaVO.asBigDecimal("NUMNOTA"));
					}

					DynamicVO historicoVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("TmsHistAverbacao");
					historicoVO.setProperty("CODIGO", configVO.asBigDecimal("CODIGO"));
					historicoVO.setProperty("NUNOTA", notaVO.asBigDecimal("NUNOTA"));
					historicoVO.setProperty("DHENVIO", TimeUtils.getNow());
					historicoVO.setProperty("CHAVECTE", chave);
					historicoVO.setProperty("CODEMP", notaVO.asBigDecimal("CODEMP"));
					historicoVO.setProperty("TIPO", tipo);
					// The full envelope, credentials included, is stored only when GRAVAXMLENVIO
					// is exactly S.
					if("S".equals(configVO.asString("GRAVAXMLENVIO"))) {
						historicoVO.setProperty("XMLENVIADO", xml.toCharArray());
					}
					PersistentLocalEntity persistent = dwfEntityFacade.createEntity("TmsHistAverbacao", historicoVO);
					// The value object is read back after createEntity because SEQUENCIA is only
					// known once the row exists.
					historicoVO = (DynamicVO)persistent.getValueObject();

					retorno.put("SEQ", historicoVO.asBigDecimal("SEQUENCIA"));

				}
				catch(Exception e) {
					String mensagem = ExceptionNavigator.getLastNotEmptyMessage(e);
					if (StringUtils.getEmptyAsNull(mensagem) == null || "null".equals(mensagem) || mostrarErrosNoLog) {
						e.printStackTrace();
					}
					throw new Exception(String.format("Mensagem ao incluir histórico de envio do averbação %s: ", notaVO.asBigDecimal("NUNOTA")) + mensagem);
				}
				finally {
					JdbcWrapper.closeSession(jdbc);
					JapeSession.close(hnd2);
				}
			}
		});

		return retorno.get("SEQ");
	}

	/**
	 * Creates the history row for a manifest transmission. Instead of NUNOTA it stores the
	 * manifest key CHAVEMDFE, NUVIAG and SEQMDFE, and returns the assigned SEQUENCIA the same way
	 * gravarEnvio does.
	 */
	private BigDecimal gravarEnvioMdfe(SessionHandle hnd, final EntityFacade dwfEntityFacade, final DynamicVO configVO, final DynamicVO documentoVO, final String xml, final boolean mostrarErrosNoLog, final String tipo) throws Exception {

		final Map<String, BigDecimal> retorno = new HashMap<String, BigDecimal>();

		hnd.execWithTX(new TXBlock() {
			@Override
			public void doWithTx() throws Exception {
				JdbcWrapper jdbc = null;
				SessionHandle hnd2 = null;
				try {
					hnd2 = JapeSession.open();

					jdbc = dwfEntityFacade.getJdbcWrapper();
					jdbc.openSession();

					DynamicVO historicoVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("TmsHistAverbacao");
					historicoVO.setProperty("CODIGO", configVO.asBigDecimal("CODIGO"));
					historicoVO.setProperty("CHAVECTE", documentoVO.asString("CHAVEMDFE"));
					historicoVO.setProperty("NUVIAG", documentoVO.asBigDecimal("NUVIAG"));
					historicoVO.setProperty("SEQMDFE", documentoVO.asBigDecimal("SEQMDFE"));
					// SEQEVE is stored only for the three event tipos, so the history row can be
					// matched to a specific event.
					if(TIPO_ENCERRAMENTO_MDFE.equals(tipo) || TIPO_CANCELAMENTO_MDFE.equals(tipo) || TIPO_INCLUSAO_CONDUTOR_MDFE.equals(tipo)) {
						historicoVO.setProperty("SEQEVE", documentoVO.asBigDecimal("SEQEVE"));
					}

					// CODEMP is read from the Viagem keyed by NUVIAG, because a manifest record
					// carries no company of its own here.
					DynamicVO viagemVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Viagem", new Object[] {documentoVO.asBigDecimal("NUVIAG")});			
					historicoVO.setProperty("DHENVIO", TimeUtils.getNow());
					historicoVO.setProperty("CODEMP", viagemVO.asBigDecimal("CODEMP"));
					historicoVO.setProperty("TIPO", tipo);
					if("S".equals(configVO.asString("GRAVAXMLENVIO"))) {
						historicoVO.setProperty("XMLENVIADO", xml.toCharArray());
					}
					PersistentLocalEntity persistent = dwfEntityFacade.createEntity("TmsHistAverbacao", historicoVO);
					historicoVO = (DynamicVO)persistent.getValueObject();

					retorno.put("SEQ", historicoVO.asBigDecimal("SEQUENCIA"));

				}
				catch(Exception e) {
					String mensagem = ExceptionNavigator.getLastNotEmptyMessage(e);
					if (StringUtils.getEmptyAsNull(mensagem) == null || "null".equals(mensagem) || mostrarErrosNoLog) {
						e.printStackTrace();
					}
					throw new Exception(String.format("Mensagem ao incluir histórico de envio do averbação do MDF-e %s: ", documentoVO.asBigDecimal("NUVIAG")) + mensagem);
				}
				finally {
					JdbcWrapper.closeSession(jdbc);
					JapeSession.close(hnd2);
				}
			}
		});

		return retorno.get("SEQ");
	}

	/**
	 * On an accepted manifest declaration, writes the protocol and its time to the event row (for
	 * event tipos) or to the manifest row (for MDFE and any other value). It then marks the
	 * history row found by CODIGO and sequence as successful.
	 */
	private void atualizarDadosAverbacaoMdfe(SessionHandle hnd, final EntityFacade dwfEntityFacade, final DynamicVO manifestoVO, final String nroProtocolo, final Timestamp dataProtoc, final boolean mostrarErrosNoLog, final DynamicVO configVO, final BigDecimal sequencia, final String tipo) throws Exception {
		hnd.execWithTX(new TXBlock() {
			@Override
			public void doWithTx() throws Exception {
				JdbcWrapper jdbc = null;
				SessionHandle hnd2 = null;
				try {
					hnd2 = JapeSession.open();

					jdbc = dwfEntityFacade.getJdbcWrapper();
					jdbc.openSession();

					if(TIPO_ENCERRAMENTO_MDFE.equals(tipo) || TIPO_CANCELAMENTO_MDFE.equals(tipo) || TIPO_INCLUSAO_CONDUTOR_MDFE.equals(tipo)) {
						NativeSql sql = new NativeSql(jdbc);
						sql.appendSql(" UPDATE TGFEMDF SET PROTOCOLO = ?, ");
						sql.appendSql("   DHPROTOCOLO = ? ");
						sql.appendSql(" WHERE NUVIAG = ? ");
						sql.appendSql("   AND SEQMDFE = ?");
						sql.appendSql("   AND SEQEVE = ?");
						sql.appendSql("   AND CODEVE = ?");
						sql.addParameter(nroProtocolo);
						sql.addParameter(dataProtoc);
						sql.addParameter(manifestoVO.asBigDecimal("NUVIAG"));
						sql.addParameter(manifestoVO.asBigDecimal("SEQMDFE"));
						sql.addParameter(manifestoVO.asBigDecimal("SEQEVE"));
						sql.addParameter(manifestoVO.asString("CODEVE"));
						sql.executeUpdate();
					}
					else {
						NativeSql sql = new NativeSql(jdbc);
						sql.appendSql(" UPDATE TGFMDFE SET PROTOCOLO = ?, ");
						sql.appendSql("   DHPROTOCOLO = ? ");
						sql.appendSql(" WHERE NUVIAG = ? ");
						sql.appendSql("   AND SEQMDFE = ?");
						sql.addParameter(nroProtocolo);
						sql.addParameter(dataProtoc);
						sql.addParameter(manifestoVO.asBigDecimal("NUVIAG"));
						sql.addParameter(manifestoVO.asBigDecimal("SEQMDFE"));
						sql.executeUpdate();
					}

					// The history row is updated in the same transaction as the manifest tables,
					// after them.
					PersistentLocalEntity persistent = dwfEntityFacade.findEntityByPrimaryKey("TmsHistAverbacao", new Object[] {configVO.asBigDecimal("CODIGO"), sequencia});
					DynamicVO historicoVO = (DynamicVO)persistent.getValueObject();

					historicoVO.setProperty("SUCESSO", "S");
					historicoVO.setProperty("PROTOCOLO", nroProtocolo);
					historicoVO.setProperty("DHPROTOCOLO", dataProtoc);

					persistent.setValueObject(historicoVO);
				}
				catch(Exception e) {
					String mensagem = ExceptionNavigator.getLastNotEmptyMessage(e);
					if (StringUtils.getEmptyAsNull(mensagem) == null || "null".equals(mensagem) || mostrarErrosNoLog) {
						e.printStackTrace();
					}
					throw new Exception(String.format("Mensagem ao atualizar manifesto %s: ", manifestoVO.asBigDecimal("NUVIAG")) + mensagem);
				}
				finally {
					JdbcWrapper.closeSession(jdbc);
					JapeSession.close(hnd2);
				}
			}
		});
	}

	/**
	 * On an accepted note declaration, the table written depends on tipo. Cancellation tipos get
	 * protocol, date and the cancellation flag in TGFCAN; every other tipo gets the averbação
	 * number and date on an insurance row. Either way, the history row is then marked successful
	 * with number, protocol and time.
	 */
	private void atualizarDadosAverbacao(SessionHandle hnd, final EntityFacade dwfEntityFacade, final BigDecimal nuNota, final String nroProtocolo, final String nroAverbacao, final Timestamp dataProtoc, final boolean mostrarErrosNoLog, final DynamicVO configVO, final BigDecimal sequencia, final String tipo) throws Exception {
		hnd.execWithTX(new TXBlock() {
			@Override
			public void doWithTx() throws Exception {
				JdbcWrapper jdbc = null;
				SessionHandle hnd2 = null;
				try {
					hnd2 = JapeSession.open();

					jdbc = dwfEntityFacade.getJdbcWrapper();
					jdbc.openSession();

					if(TIPO_CANCELAMENTO_CTE.equals(tipo) || TIPO_CANCELAMENTO_NFSE.equals(tipo) || TIPO_CANCELAMENTO_PEDIDO.equals(tipo)) {
						NativeSql sql = new NativeSql(jdbc);
						sql.appendSql(" UPDATE TGFCAN SET PROTOCCANAVERBA = ?, ");
						sql.appendSql("   DHCANAVERBA = ?, ");
						sql.appendSql("   AVERBADOTMSCANC = 'S' ");
						sql.appendSql(" WHERE NUNOTA = ? ");
						sql.addParameter(nroProtocolo);
						sql.addParameter(dataProtoc);
						sql.addParameter(nuNota);
						sql.executeUpdate();
					}
					else {
						NativeSql sql = new NativeSql(jdbc);
						sql.appendSql(" UPDATE TGFSEG SET NUMAVE = ?, ");
						sql.appendSql("   DHAVE = ? ");
						sql.appendSql(" WHERE NUNOTA = ? ");
						// Only the insurance row with the highest SEQSEG for the note is updated;
						// with rows 1 and 2, only row 2 receives NUMAVE and DHAVE. nuNota is bound
						// twice, once for the outer filter and once for the subquery.
						sql.appendSql("   AND SEQSEG = (SELECT MAX(S.SEQSEG) FROM TGFSEG S WHERE S.NUNOTA = ?)");
						sql.addParameter(nroAverbacao);
						sql.addParameter(dataProtoc);
						sql.addParameter(nuNota);
						sql.addParameter(nuNota);
						sql.executeUpdate();
					}


					PersistentLocalEntity persistent = dwfEntityFacade.findEntityByPrimaryKey("TmsHistAverbacao", new Object[] {configVO.asBigDecimal("CODIGO"), sequencia});
					DynamicVO historicoVO = (DynamicVO)persistent.getValueObject();

					historicoVO.setProperty("SUCESSO", "S");
					// nroAverbacao is empty when the reply had no DadosSeguro, and that value is
					// stored as it is.
					historicoVO.setProperty("NUMAVE", nroAverbacao);
					historicoVO.setProperty("PROTOCOLO", nroProtocolo);
					historicoVO.setProperty("DHPROTOCOLO", dataProtoc);

					persistent.setValueObject(historicoVO);
				}
				catch(Exception e) {
					String mensagem = ExceptionNavigator.getLastNotEmptyMessage(e);
					if (StringUtils.getEmptyAsNull(mensagem) == null || "null".equals(mensagem) || mostrarErrosNoLog) {
						e.printStackTrace();
					}
					throw new Exception(String.format("Mensagem ao atualizar cte %s: ", nuNota) + mensagem);
				}
				finally {
					JdbcWrapper.closeSession(jdbc);
					JapeSession.close(hnd2);
				}
			}
		});
	}

	/**
	 * Queues one e-mail for a semicolon-separated recipient list. The first address goes on the
	 * MSDFilaMensagem row and each further address becomes an MSDDestFilaMensagem row linked by
	 * CODFILA. Nothing is written when the list holds no usable address.
	 */
	public void enviarEmails(SessionHandle hnd, final EntityFacade dwfEntityFacade, final BigDecimal nuNota, String strEmails, final String assunto, final String mensagem, final boolean mostrarErrosNoLog) throws Exception {

		final ArrayList<String> emails = new ArrayList<String>();
		// split drops trailing empty parts, and isEmpty filters inner ones. For example,
		// "a@x;;b@y;" yields a@x and b@y.
		for(String email : strEmails.split(";")) {
			if(!StringUtils.isEmpty(email)) {
				emails.add(email.trim());
			}
		}

		if(emails.size() > 0) {
			hnd.execWithTX(new TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					SessionHandle hnd2 = null;
					try {
						hnd2 = JapeSession.open();
						BigDecimal codFila = null;

						for(int i=0; i< emails.size(); i++) {
							String email = emails.get(i);
							// Index 0 must be handled first, because the later rows need the
							// CODFILA that this insert produces.
							if(i == 0) {
								String strMensagem = mensagem;
								if (StringUtils.isEmpty(strMensagem)) {
									strMensagem = "SEM MENSAGEM";
								}

								DynamicVO emailFilaVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("MSDFilaMensagem");
								emailFilaVO.setProperty("ASSUNTO", assunto);
								// The ISO-8859-1 round trip replaces any character outside Latin-1
								// with a question mark, so a euro sign arrives as "?".
								emailFilaVO.setProperty("MENSAGEM", new String(StringUtils.getNullAsEmpty(strMensagem).getBytes("ISO-8859-1"), "ISO-8859-1").toCharArray());
								emailFilaVO.setProperty("EMAIL", email.trim());
								emailFilaVO.setProperty("CODUSUREMET", BigDecimal.ZERO);
								emailFilaVO.setProperty("TIPOENVIO", "E");
								emailFilaVO.setProperty("CODCON", BigDecimal.ZERO);
								emailFilaVO.setProperty("MAXTENTENVIO", BigDecimal.valueOf(3));
								emailFilaVO.setProperty("STATUS", "Pendente");

								PersistentLocalEntity emailEntity = dwfEntityFacade.createEntity("MSDFilaMensagem", emailFilaVO);
								emailFilaVO = (DynamicVO)emailEntity.getValueObject();
								codFila = emailFilaVO.asBigDecimal("CODFILA");
							}
							else {
								DynamicVO emailCCVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("MSDDestFilaMensagem");
								emailCCVO.setProperty("CODFILA", codFila);
								emailCCVO.setProperty("EMAIL", email.trim());
								dwfEntityFacade.createEntity("MSDDestFilaMensagem", emailCCVO);
							}
						}
					}
					catch(Exception e) {
						String mensagem = ExceptionNavigator.getLastNotEmptyMessage(e);
						if (StringUtils.getEmptyAsNull(mensagem) == null || "null".equals(mensagem) || mostrarErrosNoLog) {
							e.printStackTrace();
						}
						throw new Exception(String.format("Mensagem ao enviar emails com os erros da averbação %s: ", nuNota) + mensagem);
					}
					finally {
						JapeSession.close(hnd2);
					}
				}
			});
		}
	}

	/**
	 * Creates one AvisoSistema notice for the user of the document. It runs in its own transaction
	 * and session, and any failure is rethrown with the document's number.
	 */
	public void enviarAviso(SessionHandle hnd, final EntityFacade dwfEntityFacade, final DynamicVO documentoVO, final String assunto, final String mensagem, final boolean mostrarErrosNoLog, final String tipo) throws Exception {
		hnd.execWithTX(new TXBlock() {
			@Override
			public void doWithTx() throws Exception {
				SessionHandle hnd2 = null;
				BigDecimal nroUnico = null;
				// Manifest tipos identify the document by NUVIAG and all others by NUNOTA; this
				// value only appears in the failure message.
				if(TIPO_MDFE.equals(tipo) || TIPO_ENCERRAMENTO_MDFE.equals(tipo) || TIPO_CANCELAMENTO_MDFE.equals(tipo) || TIPO_INCLUSAO_CONDUTOR_MDFE.equals(tipo)) {
					nroUnico = documentoVO.asBigDecimal("NUVIAG");
				}
				else {
					nroUnico = documentoVO.asBigDecimal("NUNOTA");
				}
				try {
					hnd2 = JapeSession.open();

					BigDecimal codUsu = null;
					// For cancellation tipos the user comes from the excluded-note relation,
					// defaulting to zero. For other tipos it is the record's own CODUSU.
					if(TIPO_CANCELAMENTO_CTE.equals(tipo) || TIPO_CANCELAMENTO_NFSE.equals(tipo) || TIPO_CANCELAMENTO_PEDIDO.equals(tipo)) {
						codUsu = documentoVO.asBigDecimalOrZero("CabecalhoNotaExcluida.CODUSU");
					}
					else {
						codUsu = documentoVO.asBigDecimal("CODUSU");
					}

					// Each newline becomes "</br>" so the text keeps its line breaks in the
					// notice. For example, "A" and "B" on separate lines become "A</br>B".
					String strMensagem = StringUtils.getNullAsEmpty(mensagem).replaceAll("\\\n", "</br>");
					if (StringUtils.isEmpty(strMensagem)) {
						strMensagem = "SEM MENSAGEM";
					}

					DynamicVO avisoSistemaVo = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("AvisoSistema");
					avisoSistemaVo.setProperty("CODUSU", codUsu);
					avisoSistemaVo.setProperty("TITULO", assunto);
					avisoSistemaVo.setProperty("DESCRICAO", strMensagem);
					avisoSistemaVo.setProperty("IDENTIFICADOR", "PERSONALIZADO");
					avisoSistemaVo.setProperty("DHCRIACAO", TimeUtils.getNow());
					dwfEntityFacade.createEntity("AvisoSistema", avisoSistemaVo);
				}
				catch(Exception e) {
					String mensagem = ExceptionNavigator.getLastNotEmptyMessage(e);
					if (StringUtils.getEmptyAsNull(mensagem) == null || "null".equals(mensagem) || mostrarErrosNoLog) {
						e.printStackTrace();
					}
					throw new Exception(String.format("Mensagem ao enviar notificação com os erros da averbação %s: ", nroUnico) + mensagem);
				}
				finally {
					JapeSession.close(hnd2);
				}
			}
		});
	}

	/**
	 * Opens a session, loads the note by primary key, and transmits it as TIPO_CTE once per active
	 * configuration with notifications off. It throws when no configuration is active and always
	 * closes the session.
	 */
	public static String averbarCTe(BigDecimal nuNota) throws Exception {
		SessionHandle hnd = null;
		String mensagem = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO notaVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
			Collection<DynamicVO> configuracoes = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsConfAverbacao", "this.ATIVO = 'S' AND this.TIPO = 'ATM'"));
			if (configuracoes.size() == 0) {
				throw new Exception("Não foi localizado configuração de integração com a AT&M ativa.");
			}
			// Every active configuration transmits, and each call overwrites mensagem, so only the
			// last configuration's text is returned.
			for (DynamicVO configVO : configuracoes) {
				AverbacaoHelper helper = new AverbacaoHelper(hnd, dwfEntityFacade, false, configVO);
				mensagem = helper.transmitirDocumento(notaVO, TIPO_CTE, false);
			}
		}
		finally {
			JapeSession.close(hnd);
		}
		return mensagem;
	}

	/**
	 * Same flow as averbarCTe for a cancelled note. The record comes from NotaCancelada, the first
	 * match is used, and it is transmitted as TIPO_CANCELAMENTO_CTE for each active configuration.
	 */
	public static String cancelarAverbacaoCTe(BigDecimal nuNota) throws Exception {
		SessionHandle hnd = null;
		String mensagem = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Collection<DynamicVO> notas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("NotaCancelada", "this.NUNOTA = ? ", new Object[] {nuNota}));
			// When no cancelled record exists, a message is returned instead of an exception, and
			// nothing is recorded or sent.
			if(notas.size() > 0) {
				DynamicVO notaVO = notas.iterator().next();
				Collection<DynamicVO> configuracoes = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsConfAverbacao", "this.ATIVO = 'S' AND this.TIPO = 'ATM'"));
				if (configuracoes.size() == 0) {
					throw new Exception("Não foi localizado configuração de integração com a AT&M ativa.");
				}
				for (DynamicVO configVO : configuracoes) {
					AverbacaoHelper helper = new AverbacaoHelper(hnd, dwfEntityFacade, false, configVO);
					mensagem = helper.transmitirDocumento(notaVO, TIPO_CANCELAMENTO_CTE, false);
				}
			}
			else {
				mensagem = "Não foi localizado o CT-e cancelado " + nuNota;
			}
		}
		finally {
			JapeSession.close(hnd);
		}
		return mensagem;
	}

	/**
	 * Loads an XML resource through the class found by MethodHandles, which is AverbacaoHelper. A
	 * name without a leading slash resolves relative to this class's package.
	 */
	private Document getXMLTemplate(String resourceName) throws Exception {
		Document xmlDoc = null;

		xmlDoc = XMLUtils.buildDocumentFromStream(MethodHandles.lookup().lookupClass().getResourceAsStream(resourceName));

		return xmlDoc;
	}

	/**
	 * Sets the text of the first element matching xPath, converting the value with getNullAsEmpty.
	 * It throws IllegalStateException when nothing matches, so a path mismatch never passes
	 * silently.
	 */
	private void setElementText(Element rootElem, String xPath, Object value) throws Exception {
		Element elem = XMLUtils.SimpleXPath.selectSingleNode(rootElem, xPath);
		if (elem == null) {
			throw new IllegalStateException("Não foi encontrado o elemento no xml, pela query: " + xPath);
		}
		String text = StringUtils.getNullAsEmpty(value);
		elem.setText(text);
	}
}
