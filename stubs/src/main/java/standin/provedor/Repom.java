/*
 * Provider stand-ins: Repom's web services (www.repom.com.br / qa.repom.com.br), the operations
 * the add-on calls. Repom's services take the client code (strCliente) and the digital signature
 * (strAssinaturaDigital), answer <Operacao>Result true or false, and carry their data and their
 * errors as XML text in the strXmlOut and strXmlErr out-parameters (escaped inside the envelope;
 * SoapHelper un-escapes it before parsing). Errors: <erros><erro><erro_codigo/><erro_descricao/>.
 */
package standin.provedor;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.jdom.Namespace;

public final class Repom {

    public static final String ERRO_CLIENTE = "1";
    public static final String ERRO_ASSINATURA = "2";

    private Repom() {
    }

    /**
     * ConsultaOperacoes: the client's transport operations. The client code must be a positive
     * integer and the signature must be present; otherwise Result false and the errors. Client C
     * has 1 + C % 3 operations, codes C * 100 + 1, C * 100 + 2, ... (see operacoesDoCliente).
     */
    public static Resposta consultaOperacoes(Requisicao req) {
        Element erros = new Element("erros");
        Long cliente = validarCliente(req, erros);
        if (cliente == null) {
            return resposta(req, false, null, erros);
        }
        Element operacoes = new Element("operacoes");
        int sequencia = 0;
        for (Long codigo : operacoesDoCliente(cliente)) {
            sequencia++;
            Element operacao = new Element("operacao");
            operacao.addContent(new Element("operacao_codigo").setText(String.valueOf(codigo)));
            operacao.addContent(new Element("operacao_descricao").setText("Operação " + sequencia + " do cliente " + cliente));
            operacoes.addContent(operacao);
        }
        return resposta(req, true, operacoes, null);
    }

    /** The operation codes Repom holds for a client; later operations check operacao_codigo against it. */
    public static List<Long> operacoesDoCliente(long cliente) {
        List<Long> codigos = new ArrayList<Long>();
        for (long i = 1; i <= 1 + cliente % 3; i++) {
            codigos.add(cliente * 100 + i);
        }
        return codigos;
    }

    /**
     * The strCliente of the request when it is a positive integer and strAssinaturaDigital is
     * filled; otherwise null, with the first failed check added to erros (one erro per reply: the
     * add-on reads each erro's fields with an absolute "//erro_codigo", which only ever sees the
     * first). The add-on sends the text "null" for an empty setting, refused like an empty one.
     */
    public static Long validarCliente(Requisicao req, Element erros) {
        String cliente = req.textoPreenchido("strCliente");
        String assinatura = req.textoPreenchido("strAssinaturaDigital");
        Long codigo;
        try {
            codigo = cliente == null ? null : Long.valueOf(cliente);
        } catch (NumberFormatException e) {
            codigo = null;
        }
        if (codigo == null || codigo <= 0) {
            erro(erros, ERRO_CLIENTE, cliente == null || "null".equals(cliente) ? "Código do cliente não informado." : "Código do cliente inválido: " + cliente);
            return null;
        }
        if (assinatura == null || "null".equals(assinatura)) {
            erro(erros, ERRO_ASSINATURA, "Assinatura digital não informada.");
            return null;
        }
        return codigo;
    }

    public static void erro(Element erros, String codigo, String descricao) {
        Element erro = new Element("erro");
        erro.addContent(new Element("erro_codigo").setText(codigo));
        erro.addContent(new Element("erro_descricao").setText(descricao));
        erros.addContent(erro);
    }

    /**
     * The reply of a Repom operation X: XResponse in the request's namespace, holding XResult
     * (true/false), strXmlOut and strXmlErr (the given elements as XML text, or empty).
     */
    public static Resposta resposta(Requisicao req, boolean resultado, Element xmlOut, Element xmlErr) {
        Element operacao = req.getOperacaoSoap();
        Namespace ns = Namespace.getNamespace(operacao.getNamespaceURI());
        Element resposta = new Element(operacao.getName() + "Response", ns);
        resposta.addContent(new Element(operacao.getName() + "Result", ns).setText(String.valueOf(resultado)));
        resposta.addContent(new Element("strXmlOut", ns).setText(xmlOut == null ? "" : Resposta.paraTexto(xmlOut)));
        resposta.addContent(new Element("strXmlErr", ns).setText(xmlErr == null ? "" : Resposta.paraTexto(xmlErr)));
        return Resposta.soap(req, resposta);
    }
}
