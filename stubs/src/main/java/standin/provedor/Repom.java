/*
 * Provider stand-ins: Repom's web services (www.repom.com.br / qa.repom.com.br), the operations
 * the add-on calls. Repom's services take the client code (strCliente) and the digital signature
 * (strAssinaturaDigital), answer <Operacao>Result true or false, and carry their data and their
 * errors as XML text in the strXmlOut and strXmlErr out-parameters (escaped inside the envelope;
 * SoapHelper un-escapes it before parsing). Errors: <erros><erro><erro_codigo/><erro_descricao/>.
 * Requests with structured input carry it as XML text (CDATA) in strXmlIn / strXmlIn<Parte>.
 */
package standin.provedor;

import java.io.StringReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;

public final class Repom {

    public static final String ERRO_CLIENTE = "1";
    public static final String ERRO_ASSINATURA = "2";
    public static final String ERRO_CAMPO = "3";
    public static final String ERRO_XML = "4";
    public static final String ERRO_ANTT = "5";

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
        // The operations come from the client code alone (client 7 gets 701 and 702). The real
        // service lists only the operations registered for that client.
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
     * SolicitaRoteiro: asks Repom for a route between two cities. strXmlIn holds
     * solicita_roteiros/roteiro with roteiro_codigo_cliente, cidade_origem_ibge / estado_origem,
     * cidade_destino_ibge / estado_destino and ida_volta (1: round trip). The reply names the
     * route Repom gives those cities (see codigoRoteiro) and its path (percurso 1 one way, 2 round
     * trip); Repom's error when a field is missing.
     */
    public static Resposta solicitaRoteiro(Requisicao req) {
        Element erros = new Element("erros");
        if (validarCliente(req, erros) == null) {
            return resposta(req, false, null, erros);
        }
        Element entrada = xmlIn(req, "strXmlIn", erros);
        Element pedido = entrada == null ? null : entrada.getChild("roteiro");
        if (entrada != null && pedido == null) {
            erro(erros, ERRO_XML, "strXmlIn sem o elemento roteiro.");
        }
        if (pedido == null) {
            return resposta(req, false, null, erros);
        }
        String cliente = pedido.getChildTextTrim("roteiro_codigo_cliente");
        Long origem = cidade(pedido.getChildTextTrim("cidade_origem_ibge"), pedido.getChildTextTrim("estado_origem"), "origem", erros);
        Long destino = origem == null ? null : cidade(pedido.getChildTextTrim("cidade_destino_ibge"), pedido.getChildTextTrim("estado_destino"), "destino", erros);
        if (destino != null && (cliente == null || cliente.isEmpty())) {
            erro(erros, ERRO_CAMPO, "Campo obrigatório não informado: roteiro_codigo_cliente.");
        }
        if (!erros.getChildren().isEmpty()) {
            return resposta(req, false, null, erros);
        }
        Element roteiros = new Element("roteiros");
        Element roteiro = new Element("roteiro");
        roteiro.addContent(new Element("roteiro_codigo_cliente").setText(cliente));
        roteiro.addContent(new Element("roteiro_codigo").setText(String.valueOf(codigoRoteiro(origem, destino))));
        roteiro.addContent(new Element("percurso_codigo").setText("1".equals(pedido.getChildTextTrim("ida_volta")) ? "2" : "1"));
        roteiros.addContent(roteiro);
        return resposta(req, true, roteiros, null);
    }

    /**
     * ConsultaRoteiros: the routes Repom holds between two cities, given by state and IBGE code
     * (strEstadoOrigem / strCodigoIBGEOrigem, strEstadoDestino / strCodigoIBGEDestino). Between two
     * cities there is one route (see codigoRoteiro) with two paths: 1 one way, 2 round trip.
     */
    public static Resposta consultaRoteiros(Requisicao req) {
        Element erros = new Element("erros");
        if (validarCliente(req, erros) == null) {
            return resposta(req, false, null, erros);
        }
        String ufOrigem = req.textoPreenchido("strEstadoOrigem");
        String ufDestino = req.textoPreenchido("strEstadoDestino");
        Long origem = cidade(req.textoPreenchido("strCodigoIBGEOrigem"), ufOrigem, "origem", erros);
        Long destino = origem == null ? null : cidade(req.textoPreenchido("strCodigoIBGEDestino"), ufDestino, "destino", erros);
        if (destino == null) {
            return resposta(req, false, null, erros);
        }
        long codigo = codigoRoteiro(origem, destino);
        Element roteiros = new Element("roteiros");
        for (int percurso = 1; percurso <= 2; percurso++) {
            Element roteiro = new Element("roteiro");
            roteiro.addContent(new Element("roteiro_codigo").setText(String.valueOf(codigo)));
            roteiro.addContent(new Element("percurso_codigo").setText(String.valueOf(percurso)));
            roteiro.addContent(new Element("roteiro_descricao").setText(ufOrigem + " " + origem + " - " + ufDestino + " " + destino));
            roteiro.addContent(new Element("percurso_descricao").setText(percurso == 1 ? "Ida" : "Ida e volta"));
            roteiros.addContent(roteiro);
        }
        return resposta(req, true, roteiros, null);
    }

    /**
     * RoteiroValorTotalVPRs: the toll (vale-pedágio) of a route's path for a number of axles.
     * strXmlIn holds roteiro with roteiro_codigo, percurso_codigo (1 or 2) and numero_eixos. The
     * value per axle one way is 4.00 + (roteiro_codigo % 4000) / 100, twice that for the round
     * trip; valor_total_vpr is that times the axles.
     */
    public static Resposta roteiroValorTotalVPRs(Requisicao req) {
        Element erros = new Element("erros");
        if (validarCliente(req, erros) == null) {
            return resposta(req, false, null, erros);
        }
        Element roteiro = xmlIn(req, "strXmlIn", erros);
        if (roteiro == null) {
            return resposta(req, false, null, erros);
        }
        Long codigo = numero(roteiro.getChildTextTrim("roteiro_codigo"));
        Long percurso = numero(roteiro.getChildTextTrim("percurso_codigo"));
        Long eixos = numero(roteiro.getChildTextTrim("numero_eixos"));
        if (codigo == null || codigo <= 0) {
            erro(erros, ERRO_CAMPO, "Código do roteiro não informado.");
        } else if (percurso == null || percurso < 1 || percurso > 2) {
            erro(erros, ERRO_CAMPO, "Percurso " + roteiro.getChildTextTrim("percurso_codigo") + " não encontrado no roteiro " + codigo + ".");
        } else if (eixos == null || eixos <= 0) {
            erro(erros, ERRO_CAMPO, "Número de eixos não informado.");
        }
        if (!erros.getChildren().isEmpty()) {
            return resposta(req, false, null, erros);
        }
        BigDecimal porEixo = new BigDecimal(400 + codigo % 4000).movePointLeft(2).multiply(BigDecimal.valueOf(percurso));
        Element valor = new Element("valor_vpr");
        valor.addContent(new Element("roteiro_codigo").setText(String.valueOf(codigo)));
        valor.addContent(new Element("percurso_codigo").setText(String.valueOf(percurso)));
        valor.addContent(new Element("numero_eixos").setText(String.valueOf(eixos)));
        valor.addContent(new Element("valor_total_vpr").setText(porEixo.multiply(BigDecimal.valueOf(eixos)).toPlainString()));
        return resposta(req, true, valor, null);
    }

    /**
     * IntegraDadosCadastroNacionalANTT: registers the hired party (strXmlInContratado), driver
     * (strXmlInMotorista), vehicle (strXmlInVeiculo) and last trailer (strXmlInCarreta, may be
     * empty) and answers the ANTT check of each: contratado, veiculo and carreta each with
     * retorno_antt/validado_antt (1 or 0) and its X_erros_antt/X_erro_antt. The check looks at the
     * documents sent: a CPF or CNPJ with valid check digits, an RNTRC of digits, a plate of three
     * letters and four characters (old or Mercosul form); rntrc_data_validade is the contratado's
     * rntrc_data_vencimento. A missing contratado, motorista or veiculo (empty or the text "null"),
     * or a driver without a valid CPF, is Repom's error: Result false.
     */
    public static Resposta integraDadosCadastroNacionalANTT(Requisicao req) {
        Element erros = new Element("erros");
        if (validarCliente(req, erros) == null) {
            return resposta(req, false, null, erros);
        }
        Element contratado = parte(req, "strXmlInContratado", "contratado", erros);
        Element motorista = parte(req, "strXmlInMotorista", "motorista", erros);
        Element veiculo = parte(req, "strXmlInVeiculo", "veiculo", erros);
        Element carreta = req.textoPreenchido("strXmlInCarreta") == null ? null : parte(req, "strXmlInCarreta", "carreta", erros);
        if (motorista != null && erros.getChildren().isEmpty() && !documentoValido(motorista.getChildTextTrim("cpf"))) {
            erro(erros, ERRO_ANTT, "CPF do motorista inválido: " + motorista.getChildTextTrim("cpf") + ".");
        }
        Element retorno = new Element("cadastro_antt");
        if (contratado != null) {
            List<String> falhas = new ArrayList<String>();
            if (!documentoValido(contratado.getChildTextTrim("contratado_cnpj_cpf"))) {
                falhas.add("CPF/CNPJ do contratado inválido: " + contratado.getChildTextTrim("contratado_cnpj_cpf") + ".");
            }
            // Only the form of the RNTRC is checked here. Repom's real ANTT check also looks the
            // RNTRC up in the ANTT register, so a well-formed RNTRC that is not registered passes
            // in this stub but not there.
            rntrc(contratado.getChildTextTrim("rntrc_codigo"), "contratado", falhas);
            retorno.addContent(retornoAntt("contratado", falhas, contratado.getChildTextTrim("rntrc_data_vencimento")));
        }
        if (veiculo != null) {
            List<String> falhas = new ArrayList<String>();
            placa(veiculo.getChildTextTrim("placa"), "veículo", falhas);
            rntrc(veiculo.getChildTextTrim("rntrc_veiculo"), "veículo", falhas);
            retorno.addContent(retornoAntt("veiculo", falhas, null));
        }
        if (carreta != null) {
            List<String> falhas = new ArrayList<String>();
            placa(carreta.getChildTextTrim("placa"), "carreta", falhas);
            rntrc(carreta.getChildTextTrim("rntrc_codigo"), "carreta", falhas);
            retorno.addContent(retornoAntt("carreta", falhas, null));
        }
        boolean resultado = erros.getChildren().isEmpty();
        return resposta(req, resultado, retorno, resultado ? null : erros);
    }

    /** The RNTRC check: filled, digits only. */
    private static void rntrc(String rntrc, String nome, List<String> falhas) {
        if (rntrc == null || rntrc.isEmpty() || "null".equals(rntrc)) {
            falhas.add("RNTRC do " + nome + " não informado.");
        } else if (!rntrc.matches("[0-9]+")) {
            falhas.add("RNTRC do " + nome + " inválido: " + rntrc + ".");
        }
    }

    /** The plate check: AAA9999 or AAA9A99. */
    private static void placa(String placa, String nome, List<String> falhas) {
        if (placa == null || !placa.toUpperCase().matches("[A-Z]{3}[0-9][A-Z0-9][0-9]{2}")) {
            falhas.add("Placa da " + nome + " inválida: " + placa + ".");
        }
    }

    /** X/retorno_antt with validado_antt, rntrc_data_validade (when given) and X_erros_antt. */
    private static Element retornoAntt(String nome, List<String> falhas, String validade) {
        Element retornoAntt = new Element("retorno_antt");
        retornoAntt.addContent(new Element("validado_antt").setText(falhas.isEmpty() ? "1" : "0"));
        if (validade != null && !validade.isEmpty()) {
            retornoAntt.addContent(new Element("rntrc_data_validade").setText(validade));
        }
        Element errosAntt = new Element(nome + "_erros_antt");
        for (String falha : falhas) {
            Element erro = new Element(nome + "_erro_antt");
            erro.addContent(new Element("erro_codigo").setText(ERRO_ANTT));
            erro.addContent(new Element("erro_descricao").setText(falha));
            errosAntt.addContent(erro);
        }
        retornoAntt.addContent(errosAntt);
        return new Element(nome).addContent(retornoAntt);
    }

    /** One part of IntegraDadosCadastroNacionalANTT: its XML, or null with Repom's error. */
    private static Element parte(Requisicao req, String parametro, String nome, Element erros) {
        String texto = req.textoPreenchido(parametro);
        if (texto == null || "null".equals(texto)) {
            if (erros.getChildren().isEmpty()) {
                erro(erros, ERRO_CAMPO, "Dados do " + nome + " não informados (" + parametro + ").");
            }
            return null;
        }
        Element parte = xmlIn(req, parametro, erros);
        return parte != null && nome.equals(parte.getName()) ? parte : null;
    }

    /** A CPF (11 digits) or CNPJ (14 digits) with valid check digits. */
    static boolean documentoValido(String documento) {
        if (documento == null || !documento.matches("[0-9]{11}|[0-9]{14}") || documento.matches("(.)\\1+")) {
            return false;
        }
        int n = documento.length() - 2;
        for (int d = 0; d < 2; d++, n++) {
            int soma = 0;
            for (int i = 0; i < n; i++) {
                int peso = documento.length() == 11 ? n + 1 - i : (n - 1 - i) % 8 + 2;
                soma += (documento.charAt(i) - '0') * peso;
            }
            int digito = soma % 11 < 2 ? 0 : 11 - soma % 11;
            if (digito != documento.charAt(n) - '0') {
                return false;
            }
        }
        return true;
    }

    /**
     * A city as Repom takes it: its IBGE code within the state (a number) and the state's
     * abbreviation; null with Repom's error when either is missing.
     */
    private static Long cidade(String ibge, String uf, String nome, Element erros) {
        Long codigo = numero(ibge);
        if (codigo == null || codigo <= 0) {
            erro(erros, ERRO_CAMPO, "Código IBGE da cidade de " + nome + " não informado.");
            return null;
        }
        if (uf == null || !uf.matches("[A-Za-z]{2}")) {
            erro(erros, ERRO_CAMPO, "Estado da cidade de " + nome + " não informado.");
            return null;
        }
        return codigo;
    }

    /**
     * The Repom route between two cities: origin code * 100000 + destination code (each the
     * IBGE code within its state, as the add-on sends it).
     */
    public static long codigoRoteiro(long origem, long destino) {
        return origem * 100000 + destino;
    }

    private static Long numero(String texto) {
        try {
            return texto == null || texto.isEmpty() ? null : Long.valueOf(texto);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The XML text of an input parameter (strXmlIn, ...) parsed; null with Repom's error. */
    private static Element xmlIn(Requisicao req, String parametro, Element erros) {
        String texto = req.textoPreenchido(parametro);
        if (texto == null) {
            erro(erros, ERRO_XML, parametro + " não informado.");
            return null;
        }
        try {
            return (Element) new SAXBuilder().build(new StringReader(texto)).getRootElement().detach();
        } catch (Exception e) {
            erro(erros, ERRO_XML, parametro + " não é um XML válido: " + e.getMessage());
            return null;
        }
    }

    /**
     * The strCliente of the request when it is a positive integer and strAssinaturaDigital is
     * filled; otherwise null, with the first failed check added to erros (one erro per reply: the
     * add-on reads each erro's fields with an absolute "//erro_codigo", which only ever sees the
     * first). The add-on sends the text "null" for an empty setting, refused like an empty one.
     */
    public static Long validarCliente(Requisicao req, Element erros) {
        return validarCliente(req, "strCliente", "strAssinaturaDigital", erros);
    }

    /** As validarCliente, for an operation whose client and signature parameters have other names. */
    public static Long validarCliente(Requisicao req, String campoCliente, String campoAssinatura, Element erros) {
        String cliente = req.textoPreenchido(campoCliente);
        String assinatura = req.textoPreenchido(campoAssinatura);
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
