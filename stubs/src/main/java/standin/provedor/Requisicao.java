/*
 * Provider stand-ins: one HTTP request as a provider's service receives it (method, host, path,
 * headers, body), with readers for the SOAP envelope (the operation element and its fields by
 * local name), JSON bodies and Basic credentials.
 */
package standin.provedor;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class Requisicao {

    private final String metodo;
    private final String host;
    private final String caminho;
    private final String consulta;
    private final HttpExchange troca;
    private final String corpo;
    private Document documento;
    private boolean documentoLido;

    Requisicao(HttpExchange troca) throws Exception {
        this.troca = troca;
        this.metodo = troca.getRequestMethod().toUpperCase();
        String h = troca.getRequestHeaders().getFirst("Host");
        this.host = h == null ? "" : h;
        this.caminho = troca.getRequestURI().getPath();
        this.consulta = troca.getRequestURI().getRawQuery();
        InputStream in = troca.getRequestBody();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int lidos;
        while ((lidos = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, lidos);
        }
        this.corpo = new String(bytes.toByteArray(), "UTF-8");
    }

    public String getMetodo() {
        return metodo;
    }

    /** The Host header as sent (name and, when not the default, ":port"). */
    public String getHost() {
        return host;
    }

    public String getCaminho() {
        return caminho;
    }

    /** The raw query string, or null. */
    public String getConsulta() {
        return consulta;
    }

    public String getCabecalho(String nome) {
        return troca.getRequestHeaders().getFirst(nome);
    }

    public String getCorpo() {
        return corpo;
    }

    /** The body parsed as XML, or null when it is not XML. */
    public Document getDocumento() {
        if (!documentoLido) {
            documentoLido = true;
            if (corpo.trim().startsWith("<")) {
                try {
                    documento = new SAXBuilder().build(new StringReader(corpo));
                } catch (Exception e) {
                    documento = null;
                }
            }
        }
        return documento;
    }

    public boolean isSoap() {
        Document doc = getDocumento();
        return doc != null && "Envelope".equals(doc.getRootElement().getName());
    }

    /** The SOAP envelope namespace URI of the request (1.1 or 1.2). */
    public String getNamespaceEnvelope() {
        return isSoap() ? getDocumento().getRootElement().getNamespaceURI() : "http://schemas.xmlsoap.org/soap/envelope/";
    }

    /** The first element inside the SOAP Body: the operation and its parameters; null if none. */
    public Element getOperacaoSoap() {
        if (!isSoap()) {
            return null;
        }
        for (Object o : getDocumento().getRootElement().getChildren()) {
            Element e = (Element) o;
            if ("Body".equals(e.getName())) {
                List<?> filhos = e.getChildren();
                return filhos.isEmpty() ? null : (Element) filhos.get(0);
            }
        }
        return null;
    }

    /**
     * The names this SOAP request may be registered under, most specific first: the SOAPAction
     * header (or the SOAP 1.2 content-type action), its last segment, the body's first element.
     */
    public List<String> getAcoesSoap() {
        List<String> acoes = new ArrayList<String>();
        String acao = getCabecalho("SOAPAction");
        String tipo = getCabecalho("Content-Type");
        if ((acao == null || acao.replace("\"", "").trim().isEmpty()) && tipo != null) {
            for (String parte : tipo.split(";")) {
                if (parte.trim().toLowerCase().startsWith("action=")) {
                    acao = parte.trim().substring("action=".length());
                }
            }
        }
        if (acao != null) {
            acao = acao.replace("\"", "").trim();
            if (!acao.isEmpty()) {
                acoes.add(acao);
                String ultimo = acao.substring(Math.max(acao.lastIndexOf('/'), acao.lastIndexOf('#')) + 1);
                if (!ultimo.isEmpty() && !acoes.contains(ultimo)) {
                    acoes.add(ultimo);
                }
            }
        }
        Element operacao = getOperacaoSoap();
        if (operacao != null && !acoes.contains(operacao.getName())) {
            acoes.add(operacao.getName());
        }
        return acoes;
    }

    /**
     * The trimmed text of the first element with this local name under the SOAP operation (or
     * under the root for plain XML); null when absent. Any namespace prefix is ignored.
     */
    public String texto(String nomeLocal) {
        Element base = isSoap() ? getOperacaoSoap() : (getDocumento() == null ? null : getDocumento().getRootElement());
        Element e = base == null ? null : procurar(base, nomeLocal);
        return e == null ? null : e.getTextTrim();
    }

    /** Like texto(nome), but null also for an empty text. */
    public String textoPreenchido(String nomeLocal) {
        String t = texto(nomeLocal);
        return t == null || t.isEmpty() ? null : t;
    }

    static Element procurar(Element base, String nomeLocal) {
        if (nomeLocal.equals(base.getName())) {
            return base;
        }
        for (Iterator<?> it = base.getChildren().iterator(); it.hasNext();) {
            Element achado = procurar((Element) it.next(), nomeLocal);
            if (achado != null) {
                return achado;
            }
        }
        return null;
    }

    /** The body parsed as JSON (gson); null when empty. */
    public JsonElement getJson() {
        return corpo.trim().isEmpty() ? null : JsonParser.parseString(corpo);
    }

    /** User and password of a Basic Authorization header, or null. */
    public String[] getCredenciaisBasic() throws Exception {
        String auth = getCabecalho("Authorization");
        if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        String par = new String(Base64.getDecoder().decode(auth.substring(6).trim()), "UTF-8");
        int i = par.indexOf(':');
        return i < 0 ? new String[] {par, ""} : new String[] {par.substring(0, i), par.substring(i + 1)};
    }
}
