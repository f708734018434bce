/*
 * Two independent helpers for calling SOAP services and handling the XML they return. Two public
 * entry points send a request: one sends a fixed set of headers through Commons HttpClient and
 * checks for status 200. The other picks sendHttps or sendHttp from the URL scheme, and both of
 * those decode entities in the response with literalToChar. getStringFromInputStream reads every
 * response body as UTF-8. getConfiguracao turns a system parameter holding JSON into a JsonObject.
 */
package br.com.meldaria.logistica.helper;

import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meldaria.util.XMLUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.jdom.Document;
import org.jdom.Element;

public class SoapHelper {

	/**
	 * Posts xmlBody as UTF-8 text/xml with an empty SOAPAction and returns the body only when the
	 * status is exactly 200. The body is read before the status check, so on a 500 it is printed
	 * and then an exception naming the URL and code is thrown.
	 */
	public static String sendSoapRequest(String url, String xmlBody) throws Exception {
		HttpClient hc = new HttpClient();

		PostMethod post = new PostMethod(url);
		post.addRequestHeader("Cache-Control", "no-cache");
		post.addRequestHeader("Pragma", "no-cache");
		post.addRequestHeader("SOAPAction", "");
		post.setRequestEntity(new StringRequestEntity(xmlBody.toString(), "text/xml", "utf-8"));

		// try to execute
		int result = 0;
		try {
			result = hc.executeMethod(post);
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("Erro na chamada de serviço: " + e.getMessage());
		}

		String responseSoap = getStringFromInputStream(post.getResponseBodyAsStream());

		if (result != 200) {
			System.out.println("Retorno request: " + responseSoap);
			throw new Exception(String.format("Não foi possível conectar ao serviço %s. Código retornardo %d", url, result));
		}

		return responseSoap;
	}

	public static String sendSoapRequest(String url, String soapAction, String reqXml) throws Exception {
		String resposta = null;
		if (url.toUpperCase().startsWith("HTTPS")) {
			resposta = sendHttps(url, soapAction, reqXml);
		} else {
			resposta = sendHttp(url, soapAction, reqXml);
		}

		return resposta;
	}

	private static String sendHttps(String url, String soapAction, String reqXml) throws Exception {

		// The context has null key and trust managers, so the JDK defaults are used.
		try {
			// Usa TLS 1.2 mantendo a validação padrão dos certificados
			SSLContext sc = SSLContext.getInstance("TLSv1.2");
			sc.init(null, null, new SecureRandom());
			// setDefaultSSLSocketFactory is static, so it changes the factory for every
			// HttpsURLConnection the JVM opens afterwards, not only this one.
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

		} catch (Exception ignored) {
			ignored.printStackTrace();
		}

		URL oURL = new URL(url);

		HttpsURLConnection con = (HttpsURLConnection) oURL.openConnection();
		con.setRequestMethod("POST");
		con.setRequestProperty("Content-type", "text/xml; charset=UTF-8");
		// Connect and read timeouts are 90000 ms each, so one call can wait up to about three
		// minutes in total.
		con.setConnectTimeout(90000);
		con.setReadTimeout(90000);
		if (soapAction != null) {
			con.setRequestProperty("SOAPAction", soapAction);
		}
		con.setRequestProperty("Content-lenght", String.valueOf(reqXml.length()));
		con.setDoOutput(true);
		OutputStream reqStream = con.getOutputStream();
		// getBytes uses UTF-8, matching the charset the header declares.
		reqStream.write(reqXml.getBytes(Charset.forName("UTF-8")));

		String resposta = "";
		InputStream inp;
		// HttpURLConnection.getInputStream throws on error statuses such as 404 or 500. The error
		// stream is read here so the server's body text ends up in the thrown message.
		try {
			inp = con.getInputStream();
		} catch (Exception e) {
			inp = con.getErrorStream();

			if (inp != null) {
				resposta = getStringFromInputStream(inp);
			}
			throw new Exception("Erro na comunicação com o servidor: " + resposta + " " + e.getMessage());
		}

		if (inp != null) {
			resposta = getStringFromInputStream(inp);
			inp.close();
		}

		// entidades escapadas na resposta são convertidas de volta em caracteres XML
		resposta = literalToChar(resposta);

		return resposta;
	}

	/**
	 * Does the same as sendHttps over plain HTTP, without changing the socket factory.
	 */
	private static String sendHttp(String url, String soapAction, String reqXml) throws Exception {
		URL oURL = new URL(url);

		HttpURLConnection con = (HttpURLConnection) oURL.openConnection();
		con.setRequestMethod("POST");
		con.setRequestProperty("Content-type", "text/xml; charset=UTF-8");
		con.setConnectTimeout(90000);
		con.setReadTimeout(90000);
		if (soapAction != null) {
			con.setRequestProperty("SOAPAction", soapAction);
		}
		con.setRequestProperty("Content-lenght", String.valueOf(reqXml.length()));
		con.setDoOutput(true);
		OutputStream reqStream = con.getOutputStream();
		reqStream.write(reqXml.getBytes(Charset.forName("UTF-8")));

		String resposta = "";
		InputStream inp;
		try {
			inp = con.getInputStream();
		} catch (Exception e) {
			inp = con.getErrorStream();

			if (inp != null) {
				resposta = getStringFromInputStream(inp);
			}
			throw new Exception("Erro na comunicação com o servidor: " + resposta + " " + e.getMessage());
		}

		if (inp != null) {
			resposta = getStringFromInputStream(inp);
			inp.close();
		}

		// entidades escapadas na resposta são convertidas de volta em caracteres XML
		resposta = literalToChar(resposta);

		return resposta;
	}

	/**
	 * Decodes only these four entities; &amp; is replaced after &quot;, so "&amp;quot;" ends up as
	 * a bare quote.
	 */
	public static String literalToChar(String xml) {
		String xmlRetorno = "";
		// replaceAll takes a regex, but these patterns have no special characters, so they match
		// literally.
		xmlRetorno = xml.replaceAll("&quot;", "\"");
		xmlRetorno = xmlRetorno.replaceAll("&amp;", "&");
		xmlRetorno = xmlRetorno.replaceAll("&lt;", "<");
		xmlRetorno = xmlRetorno.replaceAll("&gt;", ">");
		return xmlRetorno;
	}

	public static JsonObject getConfiguracao(String chave) throws Exception {
		JsonObject jsonRepom = new JsonObject();

		try {
			String confRepom = (String) (MGECoreParameter.getParameter(chave));
			JsonParser parser = new JsonParser();

			jsonRepom = parser.parse(confRepom).getAsJsonObject();

		} catch (Exception e) {
			throw new Exception("Não foi possível localizar a configuração no parametro: " + chave);
		}

		return jsonRepom;
	}

	/**
	 * Escapes only &, < and >. & is replaced first so that the ampersands added by &lt; and &gt;
	 * are not escaped again: "a<b&c" becomes "a&lt;b&amp;c".
	 */
	public String charToLiteral(String xml) {
		String xmlRetorno = "";
		xmlRetorno = xml.replaceAll("&", "&amp;");
		xmlRetorno = xmlRetorno.replaceAll("<", "&lt;");
		xmlRetorno = xmlRetorno.replaceAll(">", "&gt;");

		return xmlRetorno;
	}

	/**
	 * With incluiTag set, returns the matched element serialized with its own tags, or "" when the
	 * path matches nothing; otherwise returns only the node's text.
	 */
	public String getElementXml(String returnXML, String tagXml, boolean incluiTag) throws Exception {

		// Parsing happens outside the try, so malformed XML reaches the caller without the "Erro
		// processamento xml" prefix.
		Document doc = XMLUtils.buildDocumentFromString(returnXML);
		
		try {
			Element element = doc.getRootElement();
			if (incluiTag) {
				Element tagInfo2 = XMLUtils.SimpleXPath.selectSingleNode(element, tagXml);
				if (tagInfo2 != null) {
					return XMLUtils.elementToString(tagInfo2);
				}
				return "";
			}
			return XMLUtils.SimpleXPath.getNodeText(element, tagXml);
		} catch (Exception e) {
			throw new Exception("Erro processamento xml" + e.getMessage());
		}

	}

	/**
	 * readLine drops line terminators and the lines are appended directly, so "a\nb" comes back as
	 * "ab". Closing the stream is part of the finally block.
	 */
	public static String getStringFromInputStream(InputStream is) throws Exception {

		BufferedReader br1 = null;

		StringBuilder sb = new StringBuilder();

		try {			
			br1 = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));

			String line;
			while ((line = br1.readLine()) != null) {
				sb.append(line);
			}

		} catch (IOException e) {
			throw new Exception("Erro ao ler da requisição: " + e.getMessage());
		} finally {
			if (br1 != null) {
				try {
					br1.close();
				} catch (IOException e) {

				}
			}
		}

		return sb.toString();

	}

}
