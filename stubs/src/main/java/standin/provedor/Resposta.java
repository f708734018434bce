/*
 * Provider stand-ins: the HTTP reply of one operation (status, content type, body), with builders
 * for a SOAP envelope in the request's SOAP version, a SOAP fault, JSON and plain text.
 */
package standin.provedor;

import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class Resposta {

    private static final String SOAP12 = "http://www.w3.org/2003/05/soap-envelope";

    private final int status;
    private final String tipo;
    private final String corpo;

    public Resposta(int status, String tipo, String corpo) {
        this.status = status;
        this.tipo = tipo;
        this.corpo = corpo == null ? "" : corpo;
    }

    public int getStatus() {
        return status;
    }

    public String getTipo() {
        return tipo;
    }

    public String getCorpo() {
        return corpo;
    }

    /** HTTP 200 with a SOAP envelope (same SOAP version as the request) whose Body holds conteudo. */
    public static Resposta soap(Requisicao req, Element conteudo) {
        return envelope(req, 200, conteudo);
    }

    /** HTTP 500 with a SOAP fault carrying the message, as a SOAP service reports a failure. */
    public static Resposta soapFalha(Requisicao req, String mensagem) {
        Namespace ns = Namespace.getNamespace("soap", req.getNamespaceEnvelope());
        Element falha = new Element("Fault", ns);
        if (SOAP12.equals(ns.getURI())) {
            Element codigo = new Element("Code", ns);
            codigo.addContent(new Element("Value", ns).setText("soap:Receiver"));
            falha.addContent(codigo);
            Element motivo = new Element("Reason", ns);
            motivo.addContent(new Element("Text", ns).setText(mensagem));
            falha.addContent(motivo);
        } else {
            falha.addContent(new Element("faultcode").setText("soap:Server"));
            falha.addContent(new Element("faultstring").setText(mensagem));
        }
        return envelope(req, 500, falha);
    }

    private static Resposta envelope(Requisicao req, int status, Element conteudo) {
        Namespace ns = Namespace.getNamespace("soap", req.getNamespaceEnvelope());
        Element envelope = new Element("Envelope", ns);
        Element body = new Element("Body", ns);
        envelope.addContent(body);
        body.addContent(conteudo);
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + new XMLOutputter(Format.getCompactFormat()).outputString(envelope);
        String tipo = SOAP12.equals(ns.getURI()) ? "application/soap+xml; charset=utf-8" : "text/xml; charset=utf-8";
        return new Resposta(status, tipo, xml);
    }

    /** XML text as a plain (non-SOAP) XML reply. */
    public static Resposta xml(int status, String xml) {
        return new Resposta(status, "text/xml; charset=utf-8", xml);
    }

    public static Resposta json(int status, String json) {
        return new Resposta(status, "application/json; charset=utf-8", json);
    }

    public static Resposta texto(int status, String texto) {
        return new Resposta(status, "text/plain; charset=utf-8", texto);
    }

    /** An element as XML text, without declaration, as an out-parameter string carries it. */
    public static String paraTexto(Element elemento) {
        return new XMLOutputter(Format.getCompactFormat()).outputString(elemento);
    }
}
