/*
 * Provider stand-ins: e-Frete's SOAP services (sistema.efrete.com.br / dev.efrete.com.br, under
 * /Services/*.asmx), the operations the add-on calls. Login (Usuario, Senha) hands out a session
 * Token that every other operation sends; each reply is <Op>Response/<Op>Result with Sucesso
 * (true/false) and, on failure, Excecao/Codigo and Excecao/Mensagem. The password e-Frete issues to
 * user U is senhaDoUsuario(U); the token carries the user and the day and is checked by
 * recomputing it. CIOT, protocols and toll-voucher codes are derived from the request fields (the
 * voucher code carries plate, contract and total, so its receipt can be built from it); toll plazas
 * and their fares are computed from the route's CEPs and the vehicle's axles. The integrator id is
 * only required to be present (the add-on sends placeholder literals: it has no setting for it).
 */
package standin.provedor;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.jdom.Namespace;

public final class Efrete {

    public static final String ERRO_LOGIN = "1";
    public static final String ERRO_TOKEN = "2";
    public static final String ERRO_CAMPO = "3";
    public static final String ERRO_VALOR = "4";

    private Efrete() {
    }

    /** The password e-Frete issues to the user: "EF" and eight hexadecimal digits computed from the user name. */
    public static String senhaDoUsuario(String usuario) {
        // The password is computed from the user name, so every user name has a valid password
        // here. The real service checks the password it issued and keeps for that user.
        return String.format("EF%08X", ("efrete:" + usuario).hashCode());
    }

    /** Login(Usuario, Senha, Integrador): Token = user, day and a check computed from both. */
    public static Resposta login(Requisicao req) {
        Element resultado = resultado(req);
        if (!exigir(req, resultado, "Integrador", "Usuario", "Senha")) {
            return resposta(req, resultado);
        }
        String usuario = req.textoPreenchido("Usuario");
        if (!senhaDoUsuario(usuario).equals(req.textoPreenchido("Senha"))) {
            return resposta(req, falha(resultado, ERRO_LOGIN, "Usuário ou senha inválidos."));
        }
        resultado.addContent(new Element("Token", resultado.getNamespace()).setText(token(usuario, new Date())));
        return resposta(req, sucesso(resultado));
    }

    /** Logout(Token). */
    public static Resposta logout(Requisicao req) {
        Element resultado = resultado(req);
        // Logout only checks the token and changes nothing. The token is recomputed from user and
        // day, so it stays valid after logout until the day changes, unlike a real logout, which
        // ends the session.
        return resposta(req, sessao(req, resultado) ? sucesso(resultado) : resultado);
    }

    /** ProprietariosService Gravar: the owner's CNPJ/CPF, RNTRC, name and address. */
    public static Resposta gravarProprietario(Requisicao req) {
        return gravar(req, "CNPJ", "TipoPessoa", "RazaoSocial", "RNTRC", "CEP", "CodigoMunicipio");
    }

    /** MotoristasService Gravar: the driver's CPF, name, CNH, birth date and address. */
    public static Resposta gravarMotorista(Requisicao req) {
        return gravar(req, "CPF", "Nome", "CNH", "DataNascimento", "CEP", "CodigoMunicipio", "Celular");
    }

    /** VeiculosService Gravar: the vehicle's plate, RNTRC and axles. */
    public static Resposta gravarVeiculo(Requisicao req) {
        return gravar(req, "Placa", "RNTRC", "NumeroDeEixos", "CodigoMunicipio");
    }

    private static Resposta gravar(Requisicao req, String... campos) {
        Element resultado = resultado(req);
        if (!sessao(req, resultado) || !exigir(req, resultado, campos)) {
            return resposta(req, resultado);
        }
        return resposta(req, sucesso(resultado));
    }

    /**
     * PefService AdicionarOperacaoTransporte (Versao 7): CodigoIdentificacaoOperacao (the CIOT) = the
     * first 8 digits of MatrizCNPJ and IdOperacaoCliente in 8 digits. The payments (Pagamentos/Valor)
     * may not add up to more than TotalOperacao; a bank-transfer payment needs its bank account.
     */
    public static Resposta adicionarOperacaoTransporte(Requisicao req) {
        Element resultado = resultado(req);
        if (!sessao(req, resultado) || !exigir(req, resultado, "Versao", "MatrizCNPJ", "IdOperacaoCliente", "DataFimViagem",
                "DocumentoViagem", "CodigoMunicipioOrigem", "CodigoMunicipioDestino", "TotalOperacao", "NotaFiscal", "Contratado",
                "Motorista", "Veiculos", "Placa", "CodigoTipoCarga")) {
            return resposta(req, resultado);
        }
        if (!"7".equals(req.textoPreenchido("Versao"))) {
            return resposta(req, falha(resultado, ERRO_CAMPO, "Versão " + req.textoPreenchido("Versao") + " não suportada: use a versão 7."));
        }
        BigDecimal pagamentos = BigDecimal.ZERO;
        for (Element pagamento : filhos(req.getOperacaoSoap(), "Pagamentos")) {
            pagamentos = pagamentos.add(new BigDecimal(texto(pagamento, "Valor")));
            if ("TransferenciaBancaria".equals(texto(pagamento, "TipoPagamento")) && texto(pagamento, "Conta") == null) {
                return resposta(req, falha(resultado, ERRO_CAMPO, "Pagamento " + texto(pagamento, "Categoria")
                        + " por transferência bancária sem a conta do favorecido."));
            }
        }
        BigDecimal total = new BigDecimal(req.textoPreenchido("TotalOperacao"));
        if (pagamentos.compareTo(total) > 0) {
            return resposta(req, falha(resultado, ERRO_VALOR, "Os pagamentos (" + pagamentos + ") excedem o total da operação (" + total + ")."));
        }
        String cnpj = req.textoPreenchido("MatrizCNPJ").replaceAll("\\D", "");
        String ciot = cnpj.substring(0, Math.min(8, cnpj.length())) + String.format("%08d", Long.parseLong(req.textoPreenchido("IdOperacaoCliente")));
        resultado.addContent(new Element("CodigoIdentificacaoOperacao", resultado.getNamespace()).setText(ciot));
        return resposta(req, sucesso(resultado));
    }

    /** PefService CancelarOperacaoTransporte (CIOT, Motivo): Protocolo = "C" and the CIOT. */
    public static Resposta cancelarOperacaoTransporte(Requisicao req) {
        return protocoloDaOperacao(req, "C", "CodigoIdentificacaoOperacao", "Motivo");
    }

    /** PefService EncerrarOperacaoTransporte (CIOT, PesoCarga): Protocolo = "E" and the CIOT. */
    public static Resposta encerrarOperacaoTransporte(Requisicao req) {
        return protocoloDaOperacao(req, "E", "CodigoIdentificacaoOperacao", "PesoCarga");
    }

    /** PefService RegistrarQuantidadeDaMercadoriaNoDesembarque (CIOT, each note's unloaded quantity): Protocolo = "R" and the CIOT. */
    public static Resposta registrarQuantidadeDaMercadoriaNoDesembarque(Requisicao req) {
        return protocoloDaOperacao(req, "R", "CodigoIdentificacaoOperacao", "NotaFiscal", "QuantidadeDaMercadoriaNoDesembarque");
    }

    private static Resposta protocoloDaOperacao(Requisicao req, String prefixo, String... campos) {
        Element resultado = resultado(req);
        if (!sessao(req, resultado) || !exigir(req, resultado, campos)) {
            return resposta(req, resultado);
        }
        String ciot = req.textoPreenchido("CodigoIdentificacaoOperacao");
        // Nothing is stored between calls, so any 16-digit CIOT counts as an existing operation.
        // The real service answers only for operations it registered, and cancelling or closing an
        // unknown one fails there.
        if (!ciot.matches("\\d{16}")) {
            return resposta(req, falha(resultado, ERRO_CAMPO, "Operação de transporte " + ciot + " não encontrada."));
        }
        resultado.addContent(new Element("Protocolo", resultado.getNamespace()).setText(prefixo + ciot));
        resultado.addContent(new Element("Data", resultado.getNamespace()).setText(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date())));
        return resposta(req, sucesso(resultado));
    }

    /**
     * ValePedagioParceiroService ConsultarPedagiosV2: one route through the points of interest (CEPs);
     * each leg from CEP a to CEP b crosses 1 + (|a - b| / 1000000) % 3 plazas; plaza k of a leg charges
     * (3.10 + 0.70 k) per axle (TarifaNormal), 5% less with a tag (TarifaUsoTag).
     */
    public static Resposta consultarPedagiosV2(Requisicao req) {
        Element resultado = resultado(req);
        if (!sessao(req, resultado) || !exigir(req, resultado, "ParceiroPedagio", "ClienteCpfCnpj", "NumeroEixos", "PontosInteresse")) {
            return resposta(req, resultado);
        }
        List<Long> ceps = new ArrayList<Long>();
        for (Element ponto : filhos(req.getOperacaoSoap(), "string")) {
            String cep = ponto.getTextTrim().replaceAll("\\D", "");
            if (cep.length() != 8) {
                return resposta(req, falha(resultado, ERRO_CAMPO, "Ponto de interesse inválido: '" + ponto.getTextTrim() + "' (informe o CEP)."));
            }
            ceps.add(Long.valueOf(cep));
        }
        if (ceps.size() < 2) {
            return resposta(req, falha(resultado, ERRO_CAMPO, "Informe ao menos a origem e o destino nos pontos de interesse."));
        }
        int eixos = new BigDecimal(req.textoPreenchido("NumeroEixos")).intValue();
        if (eixos <= 0) {
            return resposta(req, falha(resultado, ERRO_CAMPO, "Número de eixos inválido: " + eixos + "."));
        }
        Namespace ns = resultado.getNamespace();
        Element rota = new Element("RotaPedagio", ns);
        for (int i = 1; i < ceps.size(); i++) {
            long a = ceps.get(i - 1);
            long b = ceps.get(i);
            long pracas = 1 + (Math.abs(a - b) / 1000000) % 3;
            for (int k = 1; k <= pracas; k++) {
                BigDecimal normal = new BigDecimal("3.10").add(new BigDecimal("0.70").multiply(BigDecimal.valueOf(k)))
                        .multiply(BigDecimal.valueOf(eixos)).setScale(2, RoundingMode.HALF_UP);
                BigDecimal tag = normal.multiply(new BigDecimal("0.95")).setScale(2, RoundingMode.HALF_UP);
                Element praca = new Element("Praca", ns);
                praca.addContent(new Element("CodigoAntt", ns).setText(String.format("%03d%02d", a / 100000, (i - 1) * 3 + k)));
                praca.addContent(new Element("Sentido", ns).setText(b >= a ? "Crescente" : "Decrescente"));
                praca.addContent(new Element("TarifaNormal", ns).setText(normal.toPlainString()));
                praca.addContent(new Element("TarifaUsoTag", ns).setText(tag.toPlainString()));
                rota.addContent(praca);
            }
        }
        resultado.addContent(new Element("Rotas", ns).addContent(rota));
        return resposta(req, sucesso(resultado));
    }

    /**
     * ValePedagioParceiroService AdicionarValePedagioV2: the voucher for the plazas sent (each with
     * its Valor). CodigoValePedagio = plate, contract (CodigoContrato) in 6 digits and the total in
     * cents; ProtocoloInclusaoValePedagio = "P" and the contract and the total in cents.
     */
    public static Resposta adicionarValePedagioV2(Requisicao req) {
        Element resultado = resultado(req);
        if (!sessao(req, resultado) || !exigir(req, resultado, "ParceiroPedagio", "ClienteCpfCnpj", "Placa", "CodigoContrato",
                "NumeroEixos", "PracasPedagio")) {
            return resposta(req, resultado);
        }
        BigDecimal total = BigDecimal.ZERO;
        for (Element praca : filhos(req.getOperacaoSoap(), "PracasPedagio")) {
            String valor = texto(praca, "Valor");
            if (valor == null || !valor.matches("\\d+(\\.\\d+)?")) {
                return resposta(req, falha(resultado, ERRO_VALOR, "Valor inválido para a praça " + texto(praca, "CodigoAntt") + ": " + valor + "."));
            }
            total = total.add(new BigDecimal(valor));
        }
        long contrato = Long.parseLong(req.textoPreenchido("CodigoContrato"));
        long centavos = total.movePointRight(2).setScale(0, RoundingMode.HALF_UP).longValueExact();
        Namespace ns = resultado.getNamespace();
        resultado.addContent(new Element("ProtocoloInclusaoValePedagio", ns).setText(String.format("P%06d%d", contrato, centavos)));
        resultado.addContent(new Element("CodigoValePedagio", ns).setText(String.format("%s-%06d-%d", req.textoPreenchido("Placa"), contrato, centavos)));
        return resposta(req, sucesso(resultado));
    }

    /** ValePedagioParceiroService ObterReciboPdf: Pdf = base64 of a one-page PDF receipt built from the voucher code. */
    public static Resposta obterReciboPdf(Requisicao req) throws Exception {
        Element resultado = resultado(req);
        if (!sessao(req, resultado) || !exigir(req, resultado, "ClienteCpfCnpj", "CodigoValePedagio")) {
            return resposta(req, resultado);
        }
        String[] vale = vale(req.textoPreenchido("CodigoValePedagio"));
        if (vale == null) {
            return resposta(req, falha(resultado, ERRO_CAMPO, "Vale-pedágio " + req.textoPreenchido("CodigoValePedagio") + " não encontrado."));
        }
        byte[] pdf = pdf("Recibo de Vale-Pedágio",
                "Vale-pedágio: " + req.textoPreenchido("CodigoValePedagio"),
                "Cliente (CPF/CNPJ): " + req.textoPreenchido("ClienteCpfCnpj"),
                "Placa: " + vale[0],
                "Contrato: " + Long.parseLong(vale[1]),
                "Valor: R$ " + new BigDecimal(vale[2]).movePointLeft(2).toPlainString());
        resultado.addContent(new Element("Pdf", resultado.getNamespace()).setText(Base64.getEncoder().encodeToString(pdf)));
        return resposta(req, sucesso(resultado));
    }

    /** ValePedagioParceiroService CancelarValePedagio (code, Motivo): ProtocoloCancelamento = "CV" and the contract. */
    public static Resposta cancelarValePedagio(Requisicao req) {
        Element resultado = resultado(req);
        if (!sessao(req, resultado) || !exigir(req, resultado, "ClienteCpfCnpj", "CodigoValePedagio", "Motivo")) {
            return resposta(req, resultado);
        }
        String[] vale = vale(req.textoPreenchido("CodigoValePedagio"));
        if (vale == null) {
            return resposta(req, falha(resultado, ERRO_CAMPO, "Vale-pedágio " + req.textoPreenchido("CodigoValePedagio") + " não encontrado."));
        }
        resultado.addContent(new Element("ProtocoloCancelamento", resultado.getNamespace()).setText("CV" + vale[1]));
        return resposta(req, sucesso(resultado));
    }

    /** Plate, contract and cents of a voucher code (see adicionarValePedagioV2), or null. */
    private static String[] vale(String codigo) {
        // Any code shaped plate-six digits-digits counts as an issued voucher here, since no
        // voucher is stored. The real service finds only vouchers it created.
        String[] partes = codigo.split("-");
        return partes.length == 3 && partes[1].matches("\\d{6}") && partes[2].matches("\\d+") ? partes : null;
    }

    static String token(String usuario, Date dia) {
        String data = new SimpleDateFormat("yyyyMMdd").format(dia);
        return String.format("%s-%s-%08X", usuario, data, ("token:" + usuario + ":" + data).hashCode());
    }

    /** Whether the request's Token is today's token of its user (and Integrador is present); else the failure in resultado. */
    private static boolean sessao(Requisicao req, Element resultado) {
        if (!exigir(req, resultado, "Integrador", "Token")) {
            return false;
        }
        String token = req.textoPreenchido("Token");
        int fim = token.lastIndexOf('-');
        int meio = fim <= 0 ? -1 : token.lastIndexOf('-', fim - 1);
        if (meio <= 0 || !token.equals(token(token.substring(0, meio), new Date()))) {
            falha(resultado, ERRO_TOKEN, "Token inválido ou expirado. Faça o login novamente.");
            return false;
        }
        return true;
    }

    /** Whether every field is present (text, or an element with content); else the failure in resultado. */
    private static boolean exigir(Requisicao req, Element resultado, String... campos) {
        for (String campo : campos) {
            Element e = Requisicao.procurar(req.getOperacaoSoap(), campo);
            if (e == null || (e.getTextTrim().isEmpty() && e.getChildren().isEmpty()) || "null".equals(e.getTextTrim())) {
                falha(resultado, ERRO_CAMPO, "Campo obrigatório não informado: " + campo + ".");
                return false;
            }
        }
        return true;
    }

    private static List<Element> filhos(Element base, String nomeLocal) {
        List<Element> achados = new ArrayList<Element>();
        for (Iterator<?> it = base.getDescendants(); it.hasNext();) {
            Object o = it.next();
            if (o instanceof Element && nomeLocal.equals(((Element) o).getName())) {
                achados.add((Element) o);
            }
        }
        return achados;
    }

    private static String texto(Element base, String nomeLocal) {
        Element e = Requisicao.procurar(base, nomeLocal);
        return e == null || e.getTextTrim().isEmpty() ? null : e.getTextTrim();
    }

    /** <Op>Result in the operation's namespace, to be wrapped by resposta. */
    private static Element resultado(Requisicao req) {
        Element op = req.getOperacaoSoap();
        return new Element(op.getName() + "Result", Namespace.getNamespace(op.getNamespaceURI()));
    }

    private static Element sucesso(Element resultado) {
        resultado.addContent(0, new Element("Sucesso", resultado.getNamespace()).setText("true"));
        return resultado;
    }

    private static Element falha(Element resultado, String codigo, String mensagem) {
        Namespace ns = resultado.getNamespace();
        resultado.addContent(0, new Element("Sucesso", ns).setText("false"));
        Element excecao = new Element("Excecao", ns);
        excecao.addContent(new Element("Codigo", ns).setText(codigo));
        excecao.addContent(new Element("Mensagem", ns).setText(mensagem));
        resultado.addContent(excecao);
        return resultado;
    }

    private static Resposta resposta(Requisicao req, Element resultado) {
        Element op = req.getOperacaoSoap();
        Element resposta = new Element(op.getName() + "Response", Namespace.getNamespace(op.getNamespaceURI()));
        resposta.addContent(resultado);
        return Resposta.soap(req, resposta);
    }

    /** A one-page PDF (Helvetica, WinAnsi) with the lines given, the first as the title. */
    static byte[] pdf(String... linhas) throws Exception {
        StringBuilder texto = new StringBuilder("BT /F1 16 Tf 50 790 Td");
        for (int i = 0; i < linhas.length; i++) {
            if (i == 1) {
                texto.append(" /F1 11 Tf 0 -30 Td");
            } else if (i > 1) {
                texto.append(" 0 -18 Td");
            }
            texto.append(" (").append(linhas[i].replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj");
        }
        texto.append(" ET");
        byte[] conteudo = texto.toString().getBytes("ISO-8859-1");
        String[] objetos = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            null,
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>" };
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        pdf.write("%PDF-1.4\n".getBytes("ISO-8859-1"));
        long[] posicoes = new long[objetos.length];
        for (int i = 0; i < objetos.length; i++) {
            posicoes[i] = pdf.size();
            pdf.write(((i + 1) + " 0 obj\n").getBytes("ISO-8859-1"));
            if (objetos[i] == null) {
                pdf.write(("<< /Length " + conteudo.length + " >>\nstream\n").getBytes("ISO-8859-1"));
                pdf.write(conteudo);
                pdf.write("\nendstream".getBytes("ISO-8859-1"));
            } else {
                pdf.write(objetos[i].getBytes("ISO-8859-1"));
            }
            pdf.write("\nendobj\n".getBytes("ISO-8859-1"));
        }
        long xref = pdf.size();
        StringBuilder fim = new StringBuilder("xref\n0 ").append(objetos.length + 1).append("\n0000000000 65535 f \n");
        for (long p : posicoes) {
            fim.append(String.format("%010d 00000 n \n", p));
        }
        fim.append("trailer\n<< /Size ").append(objetos.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        pdf.write(fim.toString().getBytes("ISO-8859-1"));
        return pdf.toByteArray();
    }
}
