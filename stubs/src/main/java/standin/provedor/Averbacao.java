/*
 * Provider stand-in: the cargo insurer's averbação service (webserver.averba.com.br, /20/index.soap), the
 * operations the add-on calls. averbaCTe{usuario, senha, codatm, xmlCTe} (SOAPAction averbaCTe20) takes a
 * CT-e (cteProc, or the cteProc that the add-on builds for an NFS-e or an order) or a cancellation
 * (eventoCTe with evCancCTe, or retCancCTe); declaraMDFe{usuario, senha, codatm, xmlMDFe} an MDF-e or one
 * of its events (procEventoMDFe). The document travels as text (CDATA) inside the operation element.
 * The reply is <op>Response/Response holding Averbado {Protocolo, dhAverbacao, DadosSeguro
 * {NumeroAverbacao, ValorAverbado}} (Declarado {Protocolo, dhChancela} for MDF-e), or Erros/Erro
 * {Codigo, Descricao} (HTTP 200) when the request lacks what the operation needs.
 *
 * Nothing is kept between calls: the protocol is the document's key (the infCte / infMDFe Id, or CNPJ,
 * model, series and number of a document without one) followed by the operation (01 averbação, 02
 * cancellation, the event type and sequence), and the averbação number is the model, series and number,
 * so the same document gets the same answer in every run.
 */
package standin.provedor;

import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public final class Averbacao {

    public static final String ERRO_AUTENTICACAO = "001";
    public static final String ERRO_XML = "002";
    public static final String ERRO_CAMPO = "003";

    private Averbacao() {
    }

    /**
     * averbaCTe: the CT-e's cargo value (vCarga) is averbado under its key; a cancellation (chCTe)
     * is registered under the key of the CT-e it cancels.
     */
    public static Resposta averbaCTe(Requisicao req) {
        Element response = new Element("Response");
        Element doc = documento(req, "xmlCTe", response);
        if (doc == null) {
            return resposta(req, "averbaCTeResponse", response);
        }
        Element averbado = new Element("Averbado");
        if (Requisicao.procurar(doc, "evCancCTe") != null || "retCancCTe".equals(doc.getName())) {
            String chave = campo(doc, "chCTe", response);
            if (chave == null) {
                return resposta(req, "averbaCTeResponse", response);
            }
            averbado.addContent(new Element("Protocolo").setText(chave + "02"));
            averbado.addContent(new Element("dhAverbacao").setText(agora()));
        } else {
            Element ide = Requisicao.procurar(doc, "ide");
            String modelo = ide == null ? null : campo(ide, "mod", response);
            String serie = modelo == null ? null : campo(ide, "serie", response);
            String numero = serie == null ? null : campo(ide, "nCT", response);
            Element emit = numero == null ? null : Requisicao.procurar(doc, "emit");
            String cnpj = numero == null ? null : emit == null ? falta("emit", response) : campo(emit, "CNPJ", response);
            Element carga = cnpj == null ? null : Requisicao.procurar(doc, "infCarga");
            String valor = cnpj == null ? null : carga == null ? falta("infCarga", response) : campo(carga, "vCarga", response);
            if (valor == null) {
                return resposta(req, "averbaCTeResponse", response);
            }
            String documento = zeros(modelo, 2) + zeros(serie, 3) + zeros(numero, 9);
            Element infCte = Requisicao.procurar(doc, "infCte");
            String id = infCte == null ? null : infCte.getAttributeValue("Id");
            String chave = id != null && !id.trim().isEmpty() ? id.trim().replaceFirst("^CTe", "") : cnpj + documento;
            averbado.addContent(new Element("Protocolo").setText(chave + "01"));
            averbado.addContent(new Element("dhAverbacao").setText(agora()));
            Element seguro = new Element("DadosSeguro");
            seguro.addContent(new Element("NumeroAverbacao").setText(documento));
            seguro.addContent(new Element("ValorAverbado").setText(new BigDecimal(valor).setScale(2, RoundingMode.HALF_UP).toPlainString()));
            averbado.addContent(seguro);
        }
        response.addContent(averbado);
        return resposta(req, "averbaCTeResponse", response);
    }

    /** declaraMDFe: the MDF-e is declared under its key (infMDFe Id), an event under chMDFe, its type and sequence. */
    public static Resposta declaraMDFe(Requisicao req) {
        Element response = new Element("Response");
        Element doc = documento(req, "xmlMDFe", response);
        if (doc == null) {
            return resposta(req, "declaraMDFeResponse", response);
        }
        String protocolo;
        if ("procEventoMDFe".equals(doc.getName()) || Requisicao.procurar(doc, "chMDFe") != null) {
            String chave = campo(doc, "chMDFe", response);
            String tipo = chave == null ? null : campo(doc, "tpEvento", response);
            String sequencia = tipo == null ? null : campo(doc, "nSeqEvento", response);
            if (sequencia == null) {
                return resposta(req, "declaraMDFeResponse", response);
            }
            protocolo = chave + tipo + zeros(sequencia, 2);
        } else {
            Element infMdfe = Requisicao.procurar(doc, "infMDFe");
            String id = infMdfe == null ? null : infMdfe.getAttributeValue("Id");
            if (id == null || id.trim().isEmpty()) {
                falta("infMDFe/@Id", response);
                return resposta(req, "declaraMDFeResponse", response);
            }
            protocolo = id.trim().replaceFirst("^MDFe", "") + "01";
        }
        Element declarado = new Element("Declarado");
        declarado.addContent(new Element("Protocolo").setText(protocolo));
        declarado.addContent(new Element("dhChancela").setText(agora()));
        response.addContent(declarado);
        return resposta(req, "declaraMDFeResponse", response);
    }

    /** The document sent in the field, parsed; null (with the error added) when the credentials or the XML are missing. */
    private static Element documento(Requisicao req, String campo, Element response) {
        // This stub accepts any usuario, senha and codatm that are filled in, while the real
        // service checks them against the client's account.
        for (String credencial : new String[] {"usuario", "senha", "codatm"}) {
            String valor = req.textoPreenchido(credencial);
            if (valor == null || "null".equals(valor)) {
                erro(response, ERRO_AUTENTICACAO, "Usuário, senha ou código do cliente (" + credencial + ") não informado.");
                return null;
            }
        }
        String xml = req.textoPreenchido(campo);
        if (xml == null) {
            erro(response, ERRO_XML, "XML do documento (" + campo + ") não informado.");
            return null;
        }
        try {
            return new SAXBuilder().build(new StringReader(xml)).getRootElement();
        } catch (Exception e) {
            erro(response, ERRO_XML, "XML do documento inválido: " + e.getMessage());
            return null;
        }
    }

    /** The text of the first element with that local name under base; null (with the error added) when absent or empty. */
    private static String campo(Element base, String nome, Element response) {
        Element e = Requisicao.procurar(base, nome);
        if (e == null || e.getTextTrim().isEmpty()) {
            return falta(nome, response);
        }
        return e.getTextTrim();
    }

    private static String falta(String nome, Element response) {
        erro(response, ERRO_CAMPO, "Campo obrigatório não informado no XML: " + nome + ".");
        return null;
    }

    private static void erro(Element response, String codigo, String descricao) {
        Element erros = new Element("Erros");
        Element erro = new Element("Erro");
        erro.addContent(new Element("Codigo").setText(codigo));
        erro.addContent(new Element("Descricao").setText(descricao));
        erros.addContent(erro);
        response.addContent(erros);
    }

    private static String zeros(String valor, int tamanho) {
        StringBuilder s = new StringBuilder(valor.trim());
        while (s.length() < tamanho) {
            s.insert(0, '0');
        }
        return s.toString();
    }

    private static String agora() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
    }

    private static Resposta resposta(Requisicao req, String operacao, Element response) {
        Element resposta = new Element(operacao);
        resposta.addContent(response);
        return Resposta.soap(req, resposta);
    }
}
