/*
 * Client for a SOAP toll-voucher web service that authenticates when constructed and then quotes,
 * buys, cancels and fetches receipts for trips, and imports routes. Each public call builds its
 * envelope by string concatenation and posts it through SoapHelper. The endpoint is picked from
 * the AMBIENTE config value. The reply is parsed with JDOM and XPath, and its status code is
 * checked by validarStatus against the TMSSTATUSSEMPR table. The session from autenticarUsuario is
 * saved to AD_TMSCONFSEMPARAR and to configVO's IDSESSAO. Four calls read IDSESSAO from configVO,
 * while obterReciboViagem sends the idSessao field instead.
 */
package br.com.meldaria.logistica.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.ArquivoModeloUtils;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class SemPararHelper {

	/**
	 * Chosen only when AMBIENTE is exactly "PRO"; any other value, null included, makes every call
	 * use URL_HOMOLOGACAO.
	 */
	private static final String URL_PRODUCAO = "https://app.viafacil.com.br/wsvp/ValePedagio";	
	private static final String URL_HOMOLOGACAO = "https://apphom.viafacil.com.br:9443/wsvp/ValePedagio";

	/**
	 * A SimpleDateFormat is not thread-safe, and this one is static and shared by every instance,
	 * so obterReciboViagem synchronizes on it while formatting.
	 */
	private static final SimpleDateFormat ddMMyyyy_FORMAT = new SimpleDateFormat("dd/MM/yyyy");

	/**
	 * Supplies the JDBC wrappers and entity finders used to persist the session, look up status
	 * codes, import routes and store receipt XML.
	 */
	private EntityFacade dwfEntityFacade;
	/**
	 * Configuration row supplying CNPJ, LOGIN, SENHA, AMBIENTE, CODIGO, CAMINHOLOGOREC and
	 * IDSESSAO. autenticarUsuario writes IDSESSAO back into this same object, so the caller's VO
	 * is changed too.
	 */
	private DynamicVO configVO;
	
	/**
	 * Session from the last authentication reply; it stays null if no reply came back. Only
	 * obterReciboViagem and getIdSessao read it.
	 */
	private BigDecimal idSessao;
	
	/**
	 * Authenticates at once, so a rejected status throws out of the constructor. A transport
	 * failure is only printed, leaving the helper without a session.
	 */
	public SemPararHelper(EntityFacade dwfEntityFacade, DynamicVO configVO) throws Exception {
		this.dwfEntityFacade = dwfEntityFacade;
		this.configVO = configVO;
		
		this.autenticarUsuario();
	}
	
	/**
	 * Sends the CNPJ, login and password from configVO and parses sessao and status from the
	 * reply. Once the status validates, it persists the session and stores it in configVO and
	 * idSessao for the later calls.
	 */
	public void autenticarUsuario() throws Exception {
		boolean isSuccess = false;
		StringBuilder xmlBody = new StringBuilder();
		xmlBody.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">");
        xmlBody.append("    <soapenv:Header/>");
        xmlBody.append("    <soapenv:Body>");
        xmlBody.append("        <autenticarUsuario>");
		xmlBody.append("\t\t    <cnpj>").append( configVO.asString("CNPJ") ).append("</cnpj>");
		xmlBody.append("\t\t    <login>").append( configVO.asString("LOGIN") ).append("</login>");
		xmlBody.append("\t\t    <senha>").append( configVO.asString("SENHA") ).append("</senha>");		
        xmlBody.append("\t\t</autenticarUsuario>");
        xmlBody.append("    </soapenv:Body>");
        xmlBody.append("</soapenv:Envelope>");

		String strRetorno = null;
		try {
			String url = URL_HOMOLOGACAO;
			// The same endpoint choice is repeated in every request method, so a change to the
			// environment rule must be made in each of them.
			if ("PRO".equals( configVO.asString("AMBIENTE") )) {
				url = URL_PRODUCAO;
			}
			// Any transport exception is printed and swallowed, leaving strRetorno null. The
			// method then returns without a session and without throwing.
			strRetorno = SoapHelper.sendSoapRequest(url, "autenticarUsuario", xmlBody.toString());
		}
		catch(Exception e) {
			e.printStackTrace();
		}

		if(strRetorno != null) {
			// Only this exact declaration text is removed before parsing; a declaration written
			// any other way is passed to the parser unchanged.
			strRetorno = strRetorno.replace("<?xml version=\"1.0\" standalone=\"yes\" ?>", "");
			Document response = XMLUtils.buildDocumentFromString(strRetorno);
			Element rootResponse = response.getRootElement();

			Element resultAuth = (Element)XMLUtils.SimpleXPath.selectSingleNode(rootResponse, "//autenticarUsuarioResponse//autenticarUsuarioReturn");
			BigDecimal sessao = BigDecimalUtil.valueOf( XMLUtils.SimpleXPath.getNodeText(resultAuth, "//sessao") );
			BigDecimal status = BigDecimalUtil.valueOf( XMLUtils.SimpleXPath.getNodeText(resultAuth, "//status") );				
			// validarStatus either returns true or throws, so execution continues past this line
			// only for a status configured with code zero.
			isSuccess = this.validarStatus(status);
			
			if( isSuccess ) {
				// The session is persisted before configVO is updated; if the update fails, the
				// exception propagates and configVO keeps its old IDSESSAO.
				this.saveSession( sessao );
				configVO.setProperty("IDSESSAO", sessao);
			}
			this.idSessao = sessao;
		}
	}

	/**
	 * Quotes a route for a plate and axle count over a window from today to 14 days ahead. The
	 * value returned by the service is halved. ZERO is returned when no reply arrives.
	 */
	public BigDecimal obterCustoRota(String nomeRota, String placa, int nEixos) throws Exception {		
		long dateNow = System.currentTimeMillis();
		String strInicioVigencia = buildDateVigencia(dateNow, 0);
		String strFimVigencia = buildDateVigencia(dateNow, 14);

		StringBuilder xmlBody = new StringBuilder();
		xmlBody.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">");
        xmlBody.append("    <soapenv:Header/>");
        xmlBody.append("    <soapenv:Body>");
        xmlBody.append("        <obterCustoRota>");
		xmlBody.append("\t\t    <nomeRota>").append( nomeRota ).append("</nomeRota>");
		xmlBody.append("\t\t    <placa>").append( placa ).append("</placa>");
		xmlBody.append("\t\t    <nEixos>").append( nEixos ).append("</nEixos>");
		xmlBody.append("\t\t    <inicioVigencia>").append( strInicioVigencia ).append("</inicioVigencia>");
		xmlBody.append("\t\t    <fimVigencia>").append( strFimVigencia ).append("</fimVigencia>");
		xmlBody.append("\t\t    <sessao>").append( configVO.asBigDecimal("IDSESSAO") ).append("</sessao>");
        xmlBody.append("\t\t</obterCustoRota>");
        xmlBody.append("    </soapenv:Body>");
        xmlBody.append("</soapenv:Envelope>");

		String strRetorno = null;
		try {
			String url = URL_HOMOLOGACAO;
			if ("PRO".equals( configVO.asString("AMBIENTE") )) {
				url = URL_PRODUCAO;
			}
			strRetorno = SoapHelper.sendSoapRequest(url, "obterCustoRota", xmlBody.toString());
		}
		catch(Exception e) {
			e.printStackTrace();
		}

		BigDecimal valor = BigDecimal.ZERO;
		if(strRetorno != null) {
			strRetorno = strRetorno.replace("<?xml version=\"1.0\" standalone=\"yes\" ?>", "");
			Document response = XMLUtils.buildDocumentFromString(strRetorno);
			Element rootResponse = response.getRootElement();

			Element resultCusto = (Element)XMLUtils.SimpleXPath.selectSingleNode(rootResponse, "//obterCustoRotaResponse//obterCustoRotaReturn");
			BigDecimal status = BigDecimalUtil.valueOf( XMLUtils.SimpleXPath.getNodeText(resultCusto, "//status") );				
			if( this.validarStatus(status) ) {
				valor = BigDecimalUtil.valueOf( XMLUtils.SimpleXPath.getNodeText(resultCusto, "//valor") );
				// The division keeps the dividend's scale and rounds half up. For example, 25.35
				// becomes 12.68 (from 12.675), and 7 becomes 4 (from 3.5).
				valor = valor.divide(new BigDecimal(2), RoundingMode.HALF_UP);
			}
		}
		return valor;
	}	

	/**
	 * Buys a trip for a window one day longer than the quote window (today to 15 days ahead). It
	 * returns the trip number from the reply, or ZERO when no reply arrives.
	 */
	public BigDecimal comprarViagem(String rota, String placa, int nEixos) throws Exception {	
		long dateNow = System.currentTimeMillis();
		String strInicioVigencia = buildDateVigencia(dateNow, 0);
		String strFimVigencia = buildDateVigencia(dateNow, 15);

		StringBuilder xmlBody = new StringBuilder();
		xmlBody.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">");
        xmlBody.append("    <soapenv:Header/>");
        xmlBody.append("    <soapenv:Body>");
        xmlBody.append("        <comprarViagem>");
		xmlBody.append("\t\t    <rota>").append( rota ).append("</rota>");
		xmlBody.append("\t\t    <placa>").append( placa ).append("</placa>");
		xmlBody.append("\t\t    <nEixos>").append( nEixos ).append("</nEixos>");
		xmlBody.append("\t\t    <inicioVigencia>").append( strInicioVigencia ).append("</inicioVigencia>");
		xmlBody.append("\t\t    <fimVigencia>").append( strFimVigencia ).append("</fimVigencia>");
		xmlBody.append("\t\t    <sessao>").append( configVO.asBigDecimal("IDSESSAO") ).append("</sessao>");
        xmlBody.append("\t\t</comprarViagem>");
        xmlBody.append("    </soapenv:Body>");
        xmlBody.append("</soapenv:Envelope>");

		String strRetorno = null;
		try {
			String url = URL_HOMOLOGACAO;
			if ("PRO".equals( configVO.asString("AMBIENTE") )) {
				url = URL_PRODUCAO;
			}
			strRetorno = SoapHelper.sendSoapRequest(url, "comprarViagem", xmlBody.toString());
		}
		catch(Exception e) {
			e.printStackTrace();
		}

		BigDecimal numero = BigDecimal.ZERO;
		if(strRetorno != null) {
			strRetorno = strRetorno.replace("<?xml version=\"1.0\" standalone=\"yes\" ?>", "");
			Document response = XMLUtils.buildDocumentFromString(strRetorno);
			Element rootResponse = response.getRootElement();

			Element resultComprarViagem = (Element)XMLUtils.SimpleXPath.selectSingleNode(rootResponse, "//comprarViagemResponse//comprarViagemReturn");
			BigDecimal status = BigDecimalUtil.valueOf( XMLUtils.SimpleXPath.getNodeText(resultComprarViagem, "//status") );				
			
			if( this.validarStatus(status) ) {
				numero = BigDecimalUtil.valueOf( XMLUtils.SimpleXPath.getNodeText(resultComprarViagem,"//numero") );
			}
		}
		return numero;
	}
	
	/**
	 * Cancels a trip and, on success, clears the receipt XML stored for the load order identified
	 * by codEmp and ordemCarga.
	 */
	public void cancelarViagem(BigDecimal viagem, BigDecimal codEmp, BigDecimal ordemCarga) throws Exception {
		StringBuilder xmlBody = new StringBuilder();
		xmlBody.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">");
        xmlBody.append("    <soapenv:Header/>");
        xmlBody.append("    <soapenv:Body>");
        xmlBody.append("        <cancelarViagem>");
		xmlBody.append("\t\t    <viagem>").append( viagem ).append("</viagem>");
		xmlBody.append("\t\t    <sessao>").append( configVO.asBigDecimal("IDSESSAO") ).append("</sessao>");		
        xmlBody.append("\t\t</cancelarViagem>");
        xmlBody.append("    </soapenv:Body>");
        xmlBody.append("</soapenv:Envelope>");

		String strRetorno = null;
		try {
			String url = URL_HOMOLOGACAO;
			if ("PRO".equals( configVO.asString("AMBIENTE") )) {
				url = URL_PRODUCAO;
			}
			strRetorno = SoapHelper.sendSoapRequest(url, "cancelarViagem", xmlBody.toString());
		}
		catch(Exception e) {
			e.printStackTrace();
		}

		if(strRetorno != null) {
			strRetorno = strRetorno.replace("<?xml version=\"1.0\" standalone=\"yes\" ?>", "");
			Document response = XMLUtils.buildDocumentFromString(strRetorno);
			Element rootResponse = response.getRootElement();

			Element resultCancelViagem = (Element)XMLUtils.SimpleXPath.selectSingleNode(rootResponse, "//cancelarViagemResponse");
			// In this reply the status is the text of cancelarViagemReturn itself, not a nested
			// status element as in the other operations.
			BigDecimal status = BigDecimalUtil.valueOf( XMLUtils.SimpleXPath.getNodeText(resultCancelViagem, "//cancelarViagemReturn") );				
           
			if( this.validarStatus(status) ) {
				JdbcWrapper jdbc = null;
				try {	
					jdbc = dwfEntityFacade.getJdbcWrapper();
					jdbc.openSession();	
					
					NativeSql sql = new NativeSql(jdbc);
					// Clears the same column that gravarXMLRetorno fills, so a cancelled trip no
					// longer has a stored receipt.
					sql.appendSql(" UPDATE TGFORD SET AD_XMLRECVIAGEM = NULL WHERE CODEMP = ? AND ORDEMCARGA = ?");
					sql.addParameter(codEmp);
					sql.addParameter(ordemCarga);					
					sql.executeUpdate();				
				}
				catch(Exception e) {
					// falha ao limpar o XML do recibo é ignorada
				}
				finally {
					JdbcWrapper.closeSession(jdbc);
				}
			}
		}
	}	

	/**
	 * Fetches every route registered with the service and passes each one whose status validates
	 * to importarRota. It throws when the reply contains no route elements.
	 */
	public void listaRotas() throws Exception {
		StringBuilder xmlBody = new StringBuilder();
		xmlBody.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">");
        xmlBody.append("    <soapenv:Header/>");
        xmlBody.append("    <soapenv:Body>");
        xmlBody.append("        <listarRotas>");
		xmlBody.append("\t\t    <sessao>").append( configVO.asBigDecimal("IDSESSAO") ).append("</sessao>");
        xmlBody.append("\t\t</listarRotas>");
        xmlBody.append("    </soapenv:Body>");
        xmlBody.append("</soapenv:Envelope>");

		String strRetorno = null;
		try {
			String url = URL_HOMOLOGACAO;
			if ("PRO".equals( configVO.asString("AMBIENTE") )) {
				url = URL_PRODUCAO;
			}
			strRetorno = SoapHelper.sendSoapRequest(url, "listarRotas", xmlBody.toString());
		}
		catch(Exception e) {
			e.printStackTrace();
		}

		if(strRetorno != null) {
			strRetorno = strRetorno.replace("<?xml version=\"1.0\" standalone=\"yes\" ?>", "");
			Document response = XMLUtils.buildDocumentFromString(strRetorno);
			Element rootResponse = response.getRootElement();
			
			// Route entries sit in a listarRotasReturn nested inside another listarRotasReturn,
			// hence the repeated step.
			Collection<Element> resultListarRotas = XMLUtils.SimpleXPath.selectNodes(rootResponse, "//listarRotasResponse//listarRotasReturn//listarRotasReturn");
			if(resultListarRotas == null || resultListarRotas.isEmpty()) {
				throw new Exception( "Nenhuma rota para ser importada no Sem Parar." );
			}
			for(Element rotasElem : resultListarRotas) {
				BigDecimal status = BigDecimalUtil.valueOf( XMLUtils.SimpleXPath.getNodeText(rotasElem, "status") );				
				// validarStatus throws for a nonzero code, so one rejected route stops the loop.
				// Routes already imported stay imported.
				if( this.validarStatus(status) ) {
					BigDecimal idRota = BigDecimalUtil.valueOf( XMLUtils.SimpleXPath.getNodeText(rotasElem, "id") );
					String nomeRota = XMLUtils.SimpleXPath.getNodeText(rotasElem, "nome");
					
					this.importarRota(idRota, nomeRota);
				}				
			}
		}
	}
	
    /**
     * Fetches a trip receipt and returns a one-row report data source whose map holds header
     * fields, formatted dates and a SUB_PRACAS_DS sub-source of toll plazas. On success it also
     * stores the receipt XML for the load order. When there is no reply, an empty data source is
     * returned.
     */
    public JRDataSource obterReciboViagem(BigDecimal viagem, BigDecimal codEmp, BigDecimal ordemCarga) throws Exception {
		StringBuilder xmlBody = new StringBuilder();
		xmlBody.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">");
        xmlBody.append("    <soapenv:Header/>");
        xmlBody.append("    <soapenv:Body>");
        xmlBody.append("        <obterReciboViagem>");
		xmlBody.append("\t\t    <viagem>").append(viagem).append("</viagem>");
		// This is the only request that sends the idSessao field instead of configVO's IDSESSAO.
		xmlBody.append("\t\t    <sessao>").append(idSessao).append("</sessao>");
        xmlBody.append("\t\t</obterReciboViagem>");
        xmlBody.append("    </soapenv:Body>");
        xmlBody.append("</soapenv:Envelope>");

		String strRetorno = null;
		Collection<Map<String, ?>> dataSource = new ArrayList<Map<String, ?>>();
		try {
			String url = URL_HOMOLOGACAO;
			if ("PRO".equals( configVO.asString("AMBIENTE") )) {
				url = URL_PRODUCAO;
			}
			strRetorno = SoapHelper.sendSoapRequest(url, "obterReciboViagem", xmlBody.toString());
		}
		catch(Exception e) {
			e.printStackTrace();
		}

		if(strRetorno != null) {			
			strRetorno = strRetorno.replace("<?xml version=\"1.0\" standalone=\"yes\" ?>", "");
			
			Document response = XMLUtils.buildDocumentFromString(strRetorno);
			Element rootResponse = response.getRootElement();
		
			Element reciboElem = (Element)XMLUtils.SimpleXPath.selectSingleNode(rootResponse, "//obterReciboViagemResponse//obterReciboViagemReturn");
			BigDecimal status = BigDecimalUtil.valueOf( XMLUtils.SimpleXPath.getNodeText(reciboElem, "//status") );				
			if( this.validarStatus(status) ) {

				Map<String, Object> reciboParams = new HashMap<String, Object>();
				reciboParams.put("ARQUIVO_LOGO", this.getPathLogotipo());
				reciboParams.put("VIAGEM", viagem);				
				reciboParams.put("PDIR_MODELO", (String) MGECoreParameter.getParameter("os.diretorio.modelos"));
				reciboParams.put("TIPO", XMLUtils.SimpleXPath.getNodeText(reciboElem, "//tipo"));
				reciboParams.put("NOMEEMISSOR", XMLUtils.SimpleXPath.getNodeText(reciboElem, "//nomeEmissor"));
				reciboParams.put("CNPJEMISSOR", XMLUtils.SimpleXPath.getNodeText(reciboElem, "//cnpjEmissor"));
				reciboParams.put("NOMETRANSP", XMLUtils.SimpleXPath.getNodeText(reciboElem, "//nomeTransp"));
				reciboParams.put("CNPJTRANSP", XMLUtils.SimpleXPath.getNodeText(reciboElem, "//cnpjTransp"));		

				// dataCompra arrives with time and milliseconds, while dataViagem and dataExp are
				// date only, hence the two patterns. New formatters are created here because
				// parserAsDate does not synchronize.
				SimpleDateFormat sdfCompra = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
				Timestamp dtCompra = parserAsDate( XMLUtils.SimpleXPath.getNodeText(reciboElem, "//dataCompra"), sdfCompra );
				
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				Timestamp dtViagem = parserAsDate( XMLUtils.SimpleXPath.getNodeText(reciboElem, "//dataViagem"), sdf );
				Timestamp dtExp = parserAsDate( XMLUtils.SimpleXPath.getNodeText(reciboElem, "//dataExp"), sdf );
				// Locks the shared static formatter so concurrent receipts cannot corrupt each
				// other's output.
				synchronized (ddMMyyyy_FORMAT) {
					reciboParams.put("DATACOMPRA", ddMMyyyy_FORMAT.format(dtCompra));		
					reciboParams.put("DATAVIAGEM", ddMMyyyy_FORMAT.format(dtViagem));		
					reciboParams.put("DATAEXP", ddMMyyyy_FORMAT.format(dtExp));		
				}

				reciboParams.put("CATVEICULO", XMLUtils.SimpleXPath.getNodeText(reciboElem, "//catVeiculo"));
				reciboParams.put("NOMEROTA", XMLUtils.SimpleXPath.getNodeText(reciboElem, "//nomeRota"));
				reciboParams.put("TOTAL", BigDecimalUtil.valueOf( XMLUtils.SimpleXPath.getNodeText(reciboElem, "//total") ));			
				reciboParams.put("OBS", XMLUtils.SimpleXPath.getNodeText(reciboElem, "//obs"));
							
				Collection<Map<String, ?>> pracasDS = new ArrayList<Map<String, ?>>();		
				
				// Each nested pracas element becomes one row of the toll-plaza sub-report, with
				// its tariff parsed as a BigDecimal.
				Collection<Element> resultPracasElem = XMLUtils.SimpleXPath.selectNodes(rootResponse, "//pracas//pracas");
				for(Element resultPracaElem : resultPracasElem) {
					Map<String, Object> linePracas = new HashMap<String, Object>();
					linePracas.put("NOMEPRACA", XMLUtils.SimpleXPath.getNodeText(resultPracaElem, "nomePraca"));
					linePracas.put("NOMERODOVIA", XMLUtils.SimpleXPath.getNodeText(resultPracaElem, "nomeRodovia"));
					linePracas.put("NOMECONCESSIONARIA", XMLUtils.SimpleXPath.getNodeText(resultPracaElem, "nomeConcessionaria"));
					linePracas.put("PLACA", XMLUtils.SimpleXPath.getNodeText(resultPracaElem, "placa"));
					linePracas.put("TAG", XMLUtils.SimpleXPath.getNodeText(resultPracaElem, "tag"));
					linePracas.put("TARIFA", BigDecimalUtil.valueOf( XMLUtils.SimpleXPath.getNodeText(resultPracaElem, "tarifa") ));
					
					pracasDS.add(linePracas);
				}
				// The sub-report source is stored as a parameter of the single main row, where the
				// report reads it.
				reciboParams.put("SUB_PRACAS_DS", new JRMapCollectionDataSource(pracasDS));
				
				dataSource.add(reciboParams);
				
				// Only the return element is pretty-printed and stored, not the whole SOAP
				// envelope.
				XMLOutputter xmlOutput = new XMLOutputter(Format.getPrettyFormat());
				String prettyXML = xmlOutput.outputString( XMLUtils.SimpleXPath.selectSingleNode(rootResponse, "//obterReciboViagemResponse//obterReciboViagemReturn") );
				gravarXMLRetorno(prettyXML, codEmp, ordemCarga);
			}
		}
		return new JRMapCollectionDataSource(dataSource);
	}

	/**
	 * Writes the receipt XML to the TGFORD row keyed by company and load order. Every exception is
	 * swallowed, so a storage failure never prevents the receipt from being returned.
	 */
	private void gravarXMLRetorno(String prettyXML, BigDecimal codEmp, BigDecimal ordemCarga) {
		JdbcWrapper jdbc = null;
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql(" UPDATE TGFORD SET AD_XMLRECVIAGEM = ? WHERE CODEMP = ? AND ORDEMCARGA = ?");
			sql.addParameter(prettyXML);
			sql.addParameter(codEmp);
			sql.addParameter(ordemCarga);
			sql.executeUpdate();			
		}
		catch(Exception e) {

		}
		finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Matches a route by service id or trimmed name. If the first match has the same non-empty
	 * AD_DESCRROTA, its AD_CODIGOSEMPARAR is updated. If the first match differs in AD_DESCRROTA,
	 * it is left untouched. With no match, a new Rota is created with DESCRROTA and AD_DESCRROTA
	 * both set to the name.
	 */
	private void importarRota(BigDecimal idRota, String nomeRota) throws Exception {		
		Collection<DynamicVO> rotasList = this.dwfEntityFacade.findByDynamicFinderAsVO( new FinderWrapper("Rota", 
				"this.AD_CODIGOSEMPARAR = ? OR this.AD_DESCRROTA = ?",
				new Object[] { idRota, nomeRota.trim() }));
		
		DynamicVO rotaVO = null;
		if(rotasList != null && !rotasList.isEmpty()) {
			rotaVO = rotasList.iterator().next();			
			// Only the first match is examined. For example, a row found by id 12 whose stored
			// name differs from the incoming name is left unchanged.
			if( StringUtils.getEmptyAsNull( rotaVO.asString("AD_DESCRROTA") ) != null && rotaVO.asString("AD_DESCRROTA").equals(nomeRota.trim()) ) {
				PersistentLocalEntity persistent = this.dwfEntityFacade.findEntityByPrimaryKey("Rota", new Object[] { rotaVO.asBigDecimal("CODROTA") });
				rotaVO.setProperty("AD_CODIGOSEMPARAR", idRota);
				persistent.setValueObject((EntityVO)rotaVO);
				return;
			}
		}
		else {
			// The new entity receives the name untrimmed, although the lookup above compared the
			// trimmed name.
			rotaVO = (DynamicVO)this.dwfEntityFacade.getDefaultValueObjectInstance("Rota");
			rotaVO.setProperty("AD_CODIGOSEMPARAR", idRota);
			rotaVO.setProperty("DESCRROTA", nomeRota);			
			rotaVO.setProperty("AD_DESCRROTA", nomeRota);			
			this.dwfEntityFacade.createEntity("Rota", (EntityVO)rotaVO);
		}
	}

	/**
	 * Stores the session in the AD_TMSCONFSEMPARAR row keyed by configVO's CODIGO, inside its own
	 * JapeSession. Unlike the other database writes, failures here propagate to the caller.
	 */
	private void saveSession(BigDecimal newSession) throws Exception {
		JdbcWrapper jdbc = null;		
		JapeSession.SessionHandle hnd2 = null;
		try {
			hnd2 = JapeSession.open();
			jdbc = this.dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql(" UPDATE AD_TMSCONFSEMPARAR SET IDSESSAO = ? WHERE CODIGO = ?");
			sql.addParameter(newSession);
			sql.addParameter(configVO.asBigDecimal("CODIGO"));
			sql.executeUpdate();
		}
		finally {
			JdbcWrapper.closeSession(jdbc);
			// The JDBC session is closed before the JapeSession it was opened inside.
			JapeSession.close(hnd2);
		}
	}

	/**
	 * Looks up the (CODIGO, status) pair in TMSSTATUSSEMPR. It returns true only when the pair is
	 * found and its STATUS is zero. A found nonzero code throws with the configured DESCRICAO, and
	 * an unconfigured code throws naming the number; for example, an unconfigured 3 gives "Status
	 * 3, não encontrato...".
	 */
	private boolean validarStatus(BigDecimal status) throws Exception {
		Collection<DynamicVO> statusList = this.dwfEntityFacade.findByDynamicFinderAsVO( new FinderWrapper("TMSSTATUSSEMPR", 
				"this.CODIGO = ? AND this.STATUS = ?",
				new Object[] { configVO.asBigDecimal("CODIGO"), status }));
		
		if(statusList != null && !statusList.isEmpty()) {
			DynamicVO statusVO = statusList.iterator().next();
			// The finder matched on STATUS, so this equals the status argument; a configured row
			// is needed only to supply DESCRICAO.
			int codigo = statusVO.asInt("STATUS");
			if(codigo != 0) {
				String descricao = statusVO.asString("DESCRICAO");
				throw new Exception(descricao);
			}
			return true;
		}
		throw new Exception( String.format("Status %d, não encontrato nas configurações do SemParar.", status.intValue() ));

	}

	/**
	 * Returns null for null or empty text and otherwise parses with the caller's formatter. A
	 * parse failure is rethrown with the offending value in the message. The formatter is not
	 * synchronized here, so callers must not share one across threads.
	 */
	public static Timestamp parserAsDate(String val, SimpleDateFormat sdf) throws Exception {
		if(StringUtils.getEmptyAsNull(val) != null) {
			try {
				return new Timestamp( sdf.parse(val).getTime() );
			}
			catch(Exception e) {
				throw new Exception( String.format("Erro ao converter texto em data. Valor: %s", val));
			}			
		}
		return null;
	}

	/**
	 * Resolves CAMINHOLOGOREC to a canonical file path for the receipt logo. It returns null when
	 * the path is not configured or cannot be resolved, since the exception is swallowed.
	 */
	private String getPathLogotipo() {
		String arquivoLogoPath = null;
		if( !StringUtils.isEmpty(configVO.asString("CAMINHOLOGOREC")) ) {
			try {
				File arquivoLogoMeldariaW = ArquivoModeloUtils.getFile(configVO.asString("CAMINHOLOGOREC"));
				arquivoLogoPath = arquivoLogoMeldariaW.getCanonicalPath();
			} catch (Exception e) {

			}
		}
		return arquivoLogoPath;	
	}
	
	/**
	 * Adds a number of days to the given instant in the default time zone and formats it as
	 * yyyy-MM-dd. The calendar rolls over month and year ends; for example, an amount of 14 gives
	 * the date two weeks after the given instant.
	 */
	private static String buildDateVigencia(long time, int amount) {
		Calendar c = new GregorianCalendar();

		c.setTimeInMillis(time);
		c.add(Calendar.DATE, amount);
		c.clear(Calendar.HOUR);
		c.clear(Calendar.MINUTE);
		c.clear(Calendar.SECOND);
		c.clear(Calendar.MILLISECOND);

	    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		return sdf.format(c.getTime());
	}

	/**
	 * Null when authentication got no reply from the service.
	 */
	public BigDecimal getIdSessao() {
		return idSessao;
	}	
}
