package br.com.meldaria.ws;

import br.com.meldaria.modelcore.auth.AuthenticationInfo;

import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.jdom.Element;

/**
 * Stand-in for the host's ServiceContext: one service call's request body (XML or JSON), response
 * body, logged-in user, HTTP request and client events, bound to the calling thread while current.
 */
public class ServiceContext {

    private static final ThreadLocal<ServiceContext> atual = new ThreadLocal<ServiceContext>();

    private HttpServletRequest httpRequest;
    private ServletContext servletContext;
    private AuthenticationInfo autenticacao;
    private Element requestBody;
    private Element bodyElement = new Element("responseBody");
    private JsonObject jsonRequestBody;
    private JsonObject jsonResponse;
    private final List<Element> clientEvents = new ArrayList<Element>();

    public ServiceContext(HttpServletRequest httpRequest) {
        this.httpRequest = httpRequest;
    }

    public static ServiceContext getCurrent() {
        return atual.get();
    }

    public void makeCurrent() {
        atual.set(this);
    }

    /** Tira este contexto da thread, se ele for o atual. */
    public void unregistry() {
        if (atual.get() == this) {
            atual.remove();
        }
    }

    public AuthenticationInfo getAutentication() {
        return autenticacao;
    }

    public void setAutentication(AuthenticationInfo autenticacao) {
        this.autenticacao = autenticacao;
    }

    public Element getRequestBody() {
        return requestBody;
    }

    public void setRequestBody(Element requestBody) {
        this.requestBody = requestBody;
    }

    /** O corpo da resposta, onde o serviço escreve o que devolve. */
    public Element getBodyElement() {
        return bodyElement;
    }


    public JsonObject getJsonRequestBody() {
        return jsonRequestBody;
    }

    public void setJsonRequestBody(JsonObject jsonRequestBody) {
        this.jsonRequestBody = jsonRequestBody;
    }

    public JsonObject getJsonResponse() {
        return jsonResponse;
    }

    public void setJsonResponse(JsonObject jsonResponse) {
        this.jsonResponse = jsonResponse;
    }

    public HttpServletRequest getHttpRequest() {
        return httpRequest;
    }


    public ServletContext getServletContext() {
        if (servletContext == null && httpRequest != null) {
            return httpRequest.getServletContext();
        }
        return servletContext;
    }


    /** A pasta dos arquivos temporários que o serviço gera. */
    public File getTempFolder() {
        return new File(System.getProperty("java.io.tmpdir"));
    }

    /** Guarda um evento para o cliente: o tipo e o conteúdo que a tela recebe com a resposta. */
    public void addClientEvent(String tipo, Element conteudo) {
        Element evento = new Element("clientEvent").setAttribute("type", tipo);
        if (conteudo != null) {
            evento.addContent((Element) conteudo.clone());
        }
        clientEvents.add(evento);
    }

    public List<Element> getClientEvents() {
        return clientEvents;
    }
}
