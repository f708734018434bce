/*
 * Provider stand-ins: SigaFácil's WSFreteUnik SOAP service (wsfrete.unik.com.br /
 * wsfrete.pp.unik.com.br, namespace http://ws.rtkomp.com.br/), the operations the add-on calls.
 * Every operation but gerarToken takes the contracting party (cdContratante) and the day's password
 * (dsSenha) that gerarToken hands out DES-encrypted with the party's token; replies are
 * <op>Response/return with codResposta ("00" = done) and msgErro, plus the operation's fields.
 * The token SigaFácil issues to party C is "SF" + C in six digits (tokenDoContratante); the day's
 * password is computed from C and the date (senhaDoDia). Transporters and drivers integrated in this
 * JVM are known to getTransportador / validaMotorista; operation numbers, CIOT and protocols are
 * derived from the request fields.
 */
package standin.provedor;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.jdom.Element;
import org.jdom.Namespace;

public final class SigaFacil {

    public static final String OK = "00";
    public static final String ERRO_SENHA = "01";
    public static final String ERRO_CAMPO = "02";
    public static final String NAO_CADASTRADO = "10";
    public static final String CARTAO_INVALIDO = "20";
    public static final String OPERACAO_NAO_ENCONTRADA = "30";
    public static final String MOTORISTA_NAO_CADASTRADO = "41";

    /** Transporters and drivers integrated in this JVM, per contracting party. */
    private static final Map<String, Set<String>> CADASTROS = new ConcurrentHashMap<String, Set<String>>();

    private SigaFacil() {
    }

    /** The token SigaFácil issues to the contracting party: "SF" and the code in six digits (8 bytes, a DES key). */
    public static String tokenDoContratante(long contratante) {
        return String.format("SF%06d", contratante % 1000000);
    }

    /** The party's password for the day (8 digits, one DES block). */
    public static String senhaDoDia(String contratante, Date dia) {
        String base = contratante + ":" + new SimpleDateFormat("yyyyMMdd").format(dia);
        return String.format("%08d", Math.abs((long) base.hashCode()) % 100000000L);
    }

    /** gerarToken(cdContratante, nrCNPJ): return = hex of DES/ECB/NoPadding(day's password, key = the party's token). */
    public static Resposta gerarToken(Requisicao req) throws Exception {
        Long contratante = numero(req.textoPreenchido("cdContratante"));
        String cnpj = digitos(req.textoPreenchido("nrCNPJ"));
        if (contratante == null) {
            return Resposta.soapFalha(req, "cdContratante não informado ou inválido.");
        }
        if (cnpj == null || cnpj.length() != 14) {
            return Resposta.soapFalha(req, "nrCNPJ não informado ou inválido.");
        }
        Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(tokenDoContratante(contratante).getBytes("US-ASCII"), "DES"));
        byte[] cifrada = des.doFinal(senhaDoDia(String.valueOf(contratante), new Date()).getBytes("US-ASCII"));
        StringBuilder hex = new StringBuilder();
        for (byte b : cifrada) {
            hex.append(String.format("%02X", b & 0xFF));
        }
        Element op = req.getOperacaoSoap();
        Element resposta = new Element(op.getName() + "Response", Namespace.getNamespace("ns2", op.getNamespaceURI()));
        resposta.addContent(new Element("return").setText(hex.toString()));
        return Resposta.soap(req, resposta);
    }

    /** getTransportador: 00 with the transporter when it was integrated, else 10. */
    public static Resposta getTransportador(Requisicao req) {
        Element ret = new Element("return");
        String contratante = validarSenha(req, ret);
        if (contratante == null) {
            return resposta(req, ret);
        }
        String cpfCnpj = exigir(req, ret, "cpfCnpjTransportador");
        if (cpfCnpj == null) {
            return resposta(req, ret);
        }
        if (!cadastros(contratante).contains("T" + cpfCnpj)) {
            return resposta(req, codigo(ret, NAO_CADASTRADO, "Transportador " + cpfCnpj + " não cadastrado."));
        }
        ret.addContent(new Element("cpfCnpj").setText(cpfCnpj));
        return resposta(req, codigo(ret, OK, null));
    }

    /** integrarTransportador: the transporter (cpfCnpj, razaoSocial, rntrc) becomes known. */
    public static Resposta integrarTransportador(Requisicao req) {
        Element ret = new Element("return");
        String contratante = validarSenha(req, ret);
        String cpfCnpj = contratante == null ? null : exigir(req, ret, "cpfCnpj", "razaoSocial", "rntrc", "data", "hora");
        if (cpfCnpj == null) {
            return resposta(req, ret);
        }
        cadastros(contratante).add("T" + cpfCnpj);
        return resposta(req, codigo(ret, OK, null));
    }

    /** validaMotorista: 00 when the driver was integrated, else 41. */
    public static Resposta validaMotorista(Requisicao req) {
        Element ret = new Element("return");
        String contratante = validarSenha(req, ret);
        String cpf = contratante == null ? null : exigir(req, ret, "cpfMotorista");
        if (cpf == null) {
            return resposta(req, ret);
        }
        if (!cadastros(contratante).contains("M" + cpf)) {
            return resposta(req, codigo(ret, MOTORISTA_NAO_CADASTRADO, "Motorista " + cpf + " não cadastrado."));
        }
        return resposta(req, codigo(ret, OK, null));
    }

    /** integrarMotorista: the driver (cpf, nome, nmMae, dtNascimento, ierg) becomes known. */
    public static Resposta integrarMotorista(Requisicao req) {
        Element ret = new Element("return");
        String contratante = validarSenha(req, ret);
        String cpf = contratante == null ? null : exigir(req, ret, "cpf", "nome", "nmMae", "dtNascimento", "ierg", "idestado");
        if (cpf == null) {
            return resposta(req, ret);
        }
        cadastros(contratante).add("M" + cpf);
        return resposta(req, codigo(ret, OK, null));
    }

    /** consultaCartao: a card is a 16-digit number; 00 with the card and its holder, else 20. */
    public static Resposta consultaCartao(Requisicao req) {
        Element ret = new Element("return");
        String contratante = validarSenha(req, ret);
        String portador = contratante == null ? null : exigir(req, ret, "nrDocPortador", "nrCartao");
        if (portador == null) {
            return resposta(req, ret);
        }
        String cartao = req.textoPreenchido("nrCartao");
        if (!cartao.matches("\\d{16}")) {
            return resposta(req, codigo(ret, CARTAO_INVALIDO, "Cartão " + cartao + " não encontrado para o portador " + portador + "."));
        }
        ret.addContent(new Element("nrCartao").setText(cartao));
        ret.addContent(new Element("nrDocPortador").setText(portador));
        return resposta(req, codigo(ret, OK, null));
    }

    /** validarTransportador: the transporter, vehicle, driver and card of the trip; RNTRC of 8 or 9 digits. */
    public static Resposta validarTransportador(Requisicao req) {
        Element ret = new Element("return");
        String contratante = validarSenha(req, ret);
        String cpfCnpj = contratante == null ? null
                : exigir(req, ret, "cpfCnpjTransportador", "rntrcTransportador", "placa", "cpfMotorista", "nrCartaoAssociacao");
        if (cpfCnpj == null) {
            return resposta(req, ret);
        }
        String rntrc = req.textoPreenchido("rntrcTransportador");
        if (!rntrc.matches("\\d{8,9}")) {
            ret.addContent(new Element("sucesso").setText("false"));
            return resposta(req, codigo(ret, ERRO_CAMPO, "RNTRC " + rntrc + " inválido para o transportador " + cpfCnpj + "."));
        }
        ret.addContent(new Element("sucesso").setText("true"));
        return resposta(req, codigo(ret, OK, null));
    }

    /**
     * carregarViagemCTRC: the trip with its CTRCs. nrContrato = the party's code and numeroViagem in six
     * digits; codigoIdentificacaoOperacao (CIOT) = the party in four digits and numeroViagem in eight.
     * Also returns the sum of the CTRCs' valorFrete.
     */
    public static Resposta carregarViagemCTRC(Requisicao req) {
        Element ret = new Element("return");
        String contratante = validarSenha(req, ret);
        String numeroViagem = contratante == null ? null
                : exigir(req, ret, "numeroViagem", "cpfMotorista", "cpfCnpjContratado", "rntrcContratado", "cpfCnpjContratante",
                        "codigoMunicipioOrigem", "codigoMunicipioDestino", "placa", "listaCTRC", "numeroCTRC", "valorFrete");
        if (numeroViagem == null) {
            return resposta(req, ret);
        }
        Long viagem = numero(numeroViagem);
        if (viagem == null) {
            return resposta(req, codigo(ret, ERRO_CAMPO, "numeroViagem inválido: " + numeroViagem + "."));
        }
        BigDecimal frete = BigDecimal.ZERO;
        Element viagemElem = Requisicao.procurar(req.getOperacaoSoap(), "carregarViagem");
        for (Object o : viagemElem == null ? Collections.emptyList() : viagemElem.getChildren("listaCTRC")) {
            frete = frete.add(new BigDecimal(((Element) o).getChildTextTrim("valorFrete")));
        }
        ret.addContent(new Element("codigoIdentificacaoOperacao").setText(ciot(contratante, viagem)));
        ret.addContent(new Element("nrContrato").setText(contrato(contratante, viagem)));
        ret.addContent(new Element("valorTotalFrete").setText(frete.toPlainString()));
        return resposta(req, codigo(ret, OK, null));
    }

    /** confirmarCarregamento: numeroOperacao must be a contract number of the party (see carregarViagemCTRC). */
    public static Resposta confirmarCarregamento(Requisicao req) {
        Element ret = new Element("return");
        String contratante = validarSenha(req, ret);
        String operacao = contratante == null ? null : exigir(req, ret, "numeroOperacao", "data", "hora");
        if (operacao == null) {
            return resposta(req, ret);
        }
        if (!contratoDoContratante(contratante, operacao)) {
            return resposta(req, codigo(ret, OPERACAO_NAO_ENCONTRADA, "Operação " + operacao + " não encontrada para o contratante " + contratante + "."));
        }
        return resposta(req, codigo(ret, OK, null));
    }

    /** cancelamento: numeroOperacao (a contract of the party), the trip and the reason; protocol = "C" + the contract. */
    public static Resposta cancelamento(Requisicao req) {
        Element ret = new Element("return");
        String contratante = validarSenha(req, ret);
        String operacao = contratante == null ? null
                : exigir(req, ret, "numeroOperacao", "numeroViagemNumeroCTRC", "motivoCancelamento", "data", "hora");
        if (operacao == null) {
            return resposta(req, ret);
        }
        if (!contratoDoContratante(contratante, operacao)) {
            return resposta(req, codigo(ret, OPERACAO_NAO_ENCONTRADA, "Operação " + operacao + " não encontrada para o contratante " + contratante + "."));
        }
        ret.addContent(new Element("protocolo").setText("C" + operacao));
        return resposta(req, codigo(ret, OK, null));
    }

    static String ciot(String contratante, long viagem) {
        return String.format("%04d%08d", Long.parseLong(contratante) % 10000, viagem);
    }

    static String contrato(String contratante, long viagem) {
        return contratante + String.format("%06d", viagem);
    }

    private static boolean contratoDoContratante(String contratante, String operacao) {
        return operacao.matches("\\d+") && operacao.length() == contratante.length() + 6 && operacao.startsWith(contratante);
    }

    /** The party's code when cdContratante is a number and dsSenha is its password for today; else null, with the error in ret. */
    private static String validarSenha(Requisicao req, Element ret) {
        Long contratante = numero(req.textoPreenchido("cdContratante"));
        if (contratante == null) {
            codigo(ret, ERRO_SENHA, "Contratante não informado ou inválido.");
            return null;
        }
        if (!senhaDoDia(String.valueOf(contratante), new Date()).equals(req.textoPreenchido("dsSenha"))) {
            codigo(ret, ERRO_SENHA, "Senha inválida para o contratante " + contratante + ".");
            return null;
        }
        return String.valueOf(contratante);
    }

    /** The first field's text when every field is filled; else null, with the error (and an excecao) in ret. */
    private static String exigir(Requisicao req, Element ret, String... campos) {
        for (String campo : campos) {
            if (req.textoPreenchido(campo) == null && (Requisicao.procurar(req.getOperacaoSoap(), campo) == null
                    || Requisicao.procurar(req.getOperacaoSoap(), campo).getChildren().isEmpty())) {
                codigo(ret, ERRO_CAMPO, "Campo obrigatório não informado: " + campo + ".");
                Element excecao = new Element("excecao");
                excecao.addContent(new Element("codigo").setText(ERRO_CAMPO));
                excecao.addContent(new Element("mensagem").setText("Campo obrigatório não informado: " + campo));
                ret.addContent(excecao);
                return null;
            }
        }
        String primeiro = req.textoPreenchido(campos[0]);
        return primeiro == null ? campos[0] : primeiro;
    }

    private static Element codigo(Element ret, String codigo, String mensagem) {
        ret.addContent(0, new Element("codResposta").setText(codigo));
        ret.addContent(1, new Element("msgErro").setText(mensagem == null ? "" : mensagem));
        return ret;
    }

    private static Set<String> cadastros(String contratante) {
        return CADASTROS.computeIfAbsent(contratante, c -> ConcurrentHashMap.newKeySet());
    }

    /** <op>Response (in the operation's namespace) holding the return element. */
    private static Resposta resposta(Requisicao req, Element ret) {
        Element op = req.getOperacaoSoap();
        Element resposta = new Element(op.getName() + "Response", Namespace.getNamespace("ns2", op.getNamespaceURI()));
        resposta.addContent(ret);
        return Resposta.soap(req, resposta);
    }

    private static Long numero(String texto) {
        try {
            return texto == null ? null : Long.valueOf(texto);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String digitos(String texto) {
        return texto == null ? null : texto.replaceAll("\\D", "");
    }
}
