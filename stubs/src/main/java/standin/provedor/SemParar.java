/*
 * Provider stand-ins: SemParar's toll-voucher web service ValePedagio (apphom.viafacil.com.br:9443
 * and app.viafacil.com.br, path /wsvp/ValePedagio), the operations the add-on calls. Requests are
 * SOAP bodies without namespace; each reply is <op>Response/<op>Return holding a numeric status
 * (0 = success) and the operation's fields; cancelarViagem's Return is the status itself. A
 * failure is an HTTP 200 reply with a status other than 0 (the add-on maps each status to the text
 * of its TMSSTATUSSEMPR rows):
 *   1 CNPJ (14 digits with valid check digits), login or password missing or invalid
 *   2 session unknown (sessions are the ones autenticarUsuario gave in this JVM)
 *   3 route not in the client's routes       4 plate not AAA9A99 / AAA9999
 *   5 axles not 2 to 9                        6 validity not yyyy-MM-dd, end before start, start
 *                                               before 2024-01-01 or longer than 99 days
 *   7 trip number not one this service sells  8 trip already cancelled (known in this JVM only)
 *
 * Routes: every client (the session's login) has three routes, id 1 to 3, named "Rota N do
 * cliente LOGIN". Route N has N + 1 toll plazas; plaza K charges 2.50 + 1.10 * N + 0.65 * K per
 * axle. obterCustoRota and a trip's total: the sum of its plazas' tariffs times the axles.
 *
 * Trip numbers: the stand-in keeps what it sold in memory only while the JVM lives, and each
 * `stubs/run` is a new JVM, so a trip number carries what its receipt needs, in decimal digits
 * R E DDDD VV S: route id R, axles E, validity start DDDD (days since 2024-01-01), validity length
 * VV (days) and S the last digit of a purchase counter (so trips alike bought in one JVM differ;
 * the counter starts again in each JVM, so a trip alike bought in a later run gets the same number).
 * The add-on treats trip numbers as int, so they stay below 10^9. The plate and the purchase time
 * don't fit: a receipt of a trip sold by an earlier JVM gives the purchase date at 00:00 of the
 * validity start and leaves the plazas' plate empty; one sold by this JVM has both as sold.
 * No tag is ever known (trips are sold by plate), so the plazas' tag is empty.
 */
package standin.provedor;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jdom.Element;

public final class SemParar {

    public static final int OK = 0;
    public static final int ERRO_LOGIN = 1;
    public static final int ERRO_SESSAO = 2;
    public static final int ERRO_ROTA = 3;
    public static final int ERRO_PLACA = 4;
    public static final int ERRO_EIXOS = 5;
    public static final int ERRO_VIGENCIA = 6;
    public static final int ERRO_VIAGEM = 7;
    public static final int ERRO_CANCELADA = 8;

    private static final int ROTAS_POR_CLIENTE = 3;
    private static final LocalDate INICIO_DIAS = LocalDate.of(2024, 1, 1);

    /** The sessions given in this JVM: session id -> {cnpj, login}. */
    private static final Map<Long, String[]> SESSOES = new ConcurrentHashMap<Long, String[]>();
    /** The trips sold in this JVM: number -> {plate, purchase time}. */
    private static final Map<Long, String[]> VENDIDAS = new ConcurrentHashMap<Long, String[]>();
    private static final Map<Long, Boolean> CANCELADAS = new ConcurrentHashMap<Long, Boolean>();

    private SemParar() {
    }

    /** autenticarUsuario(cnpj, login, senha): a new session, or status 1 (session 0). */
    public static Resposta autenticarUsuario(Requisicao req) {
        String cnpj = req.textoPreenchido("cnpj");
        String login = req.textoPreenchido("login");
        String senha = req.textoPreenchido("senha");
        Element retorno = retorno(req);
        // Any login and password other than empty or the text "null" start a session, together
        // with a CNPJ that has valid check digits. The real service checks the credentials against
        // the client's account.
        if (!cnpjValido(cnpj) || login == null || "null".equals(login) || senha == null || "null".equals(senha)) {
            retorno.addContent(new Element("sessao").setText("0"));
            return resposta(req, retorno, ERRO_LOGIN);
        }
        long sessao = ServidorProvedores.proximo("semparar-sessao");
        SESSOES.put(sessao, new String[] {cnpj, login});
        retorno.addContent(new Element("sessao").setText(String.valueOf(sessao)));
        return resposta(req, retorno, OK);
    }

    /** obterCustoRota(nomeRota, placa, nEixos, inicioVigencia, fimVigencia, sessao): valor. */
    public static Resposta obterCustoRota(Requisicao req) {
        Element retorno = retorno(req);
        String[] cliente = SESSOES.get(numero(req.texto("sessao")));
        if (cliente == null) {
            return resposta(req, retorno, ERRO_SESSAO);
        }
        int[] compra = new int[4];
        int status = validarCompra(req, "nomeRota", cliente[1], compra);
        if (status == OK) {
            retorno.addContent(new Element("valor").setText(total(compra[0], compra[1]).toPlainString()));
        }
        return resposta(req, retorno, status);
    }

    /** comprarViagem(rota, placa, nEixos, inicioVigencia, fimVigencia, sessao): numero. */
    public static Resposta comprarViagem(Requisicao req) {
        Element retorno = retorno(req);
        String[] cliente = SESSOES.get(numero(req.texto("sessao")));
        if (cliente == null) {
            return resposta(req, retorno, ERRO_SESSAO);
        }
        int[] compra = new int[4];
        int status = validarCompra(req, "rota", cliente[1], compra);
        if (status == OK) {
            long numero = compra[0] * 100000000L + compra[1] * 10000000L + compra[2] * 1000L + compra[3] * 10L
                    + ServidorProvedores.proximo("semparar-viagem") % 10;
            VENDIDAS.put(numero, new String[] {req.texto("placa"),
                    LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS"))});
            CANCELADAS.remove(numero);
            retorno.addContent(new Element("numero").setText(String.valueOf(numero)));
        }
        return resposta(req, retorno, status);
    }

    /** cancelarViagem(viagem, sessao): the Return is the status. */
    public static Resposta cancelarViagem(Requisicao req) {
        int status;
        Long viagem = numero(req.texto("viagem"));
        if (SESSOES.get(numero(req.texto("sessao"))) == null) {
            status = ERRO_SESSAO;
        } else if (viagem == null || !vendida(viagem)) {
            status = ERRO_VIAGEM;
        } else if (CANCELADAS.putIfAbsent(viagem, Boolean.TRUE) != null) {
            status = ERRO_CANCELADA;
        } else {
            status = OK;
        }
        Element resposta = new Element(req.getOperacaoSoap().getName() + "Response");
        resposta.addContent(new Element(req.getOperacaoSoap().getName() + "Return").setText(String.valueOf(status)));
        return Resposta.soap(req, resposta);
    }

    /** listarRotas(sessao): one listarRotasReturn per route (status, id, nome), inside listarRotasReturn. */
    public static Resposta listarRotas(Requisicao req) {
        Element lista = new Element("listarRotasReturn");
        String[] cliente = SESSOES.get(numero(req.texto("sessao")));
        if (cliente == null) {
            lista.addContent(new Element("listarRotasReturn").addContent(new Element("status").setText(String.valueOf(ERRO_SESSAO))));
        } else {
            // Every session gets the same three generated routes, named after its login. The real
            // service lists only the routes registered for the client.
            for (int id = 1; id <= ROTAS_POR_CLIENTE; id++) {
                Element rota = new Element("listarRotasReturn");
                rota.addContent(new Element("status").setText(String.valueOf(OK)));
                rota.addContent(new Element("id").setText(String.valueOf(id)));
                rota.addContent(new Element("nome").setText(nomeRota(id, cliente[1])));
                lista.addContent(rota);
            }
        }
        return Resposta.soap(req, new Element("listarRotasResponse").addContent(lista));
    }

    /** obterReciboViagem(viagem, sessao): the receipt of a trip it sold (see the top comment). */
    public static Resposta obterReciboViagem(Requisicao req) {
        Element retorno = retorno(req);
        String[] cliente = SESSOES.get(numero(req.texto("sessao")));
        Long viagem = numero(req.texto("viagem"));
        if (cliente == null) {
            return resposta(req, retorno, ERRO_SESSAO);
        } else if (viagem == null || !vendida(viagem)) {
            return resposta(req, retorno, ERRO_VIAGEM);
        } else if (CANCELADAS.containsKey(viagem)) {
            return resposta(req, retorno, ERRO_CANCELADA);
        }
        int rota = (int) (viagem / 100000000L);
        int eixos = (int) (viagem / 10000000L % 10);
        LocalDate inicio = INICIO_DIAS.plusDays(viagem / 1000L % 10000);
        LocalDate fim = inicio.plusDays(viagem / 10L % 100);
        String[] venda = VENDIDAS.get(viagem);
        String placa = venda == null ? "" : venda[0];
        String dataCompra = venda == null ? inicio + "T00:00:00.000" : venda[1];

        retorno.addContent(new Element("tipo").setText("Vale-Pedágio"));
        retorno.addContent(new Element("nomeEmissor").setText("ValePedagio (stand-in)"));
        retorno.addContent(new Element("cnpjEmissor").setText(""));
        retorno.addContent(new Element("nomeTransp").setText(cliente[1]));
        retorno.addContent(new Element("cnpjTransp").setText(cliente[0]));
        retorno.addContent(new Element("dataCompra").setText(dataCompra));
        retorno.addContent(new Element("dataViagem").setText(inicio.toString()));
        retorno.addContent(new Element("dataExp").setText(fim.toString()));
        retorno.addContent(new Element("catVeiculo").setText("Comercial " + eixos + " eixos"));
        retorno.addContent(new Element("nomeRota").setText(nomeRota(rota, cliente[1])));
        retorno.addContent(new Element("total").setText(total(rota, eixos).toPlainString()));
        retorno.addContent(new Element("obs").setText(""));
        Element pracas = new Element("pracas");
        for (int k = 1; k <= rota + 1; k++) {
            Element praca = new Element("pracas");
            praca.addContent(new Element("nomePraca").setText("Praça " + k + " da rota " + rota));
            praca.addContent(new Element("nomeRodovia").setText("Rodovia " + (100 * rota + k)));
            praca.addContent(new Element("nomeConcessionaria").setText("Concessionária " + rota));
            praca.addContent(new Element("placa").setText(placa));
            praca.addContent(new Element("tag").setText(""));
            praca.addContent(new Element("tarifa").setText(tarifa(rota, k).multiply(BigDecimal.valueOf(eixos)).toPlainString()));
            pracas.addContent(praca);
        }
        retorno.addContent(pracas);
        return resposta(req, retorno, OK);
    }

    /**
     * The checks of a cost quote or a purchase: the route (element campoRota) among the client's,
     * the plate, the axles and the validity. Fills compra with route id, axles, validity start
     * (days since 2024-01-01) and length (days); returns the status.
     */
    private static int validarCompra(Requisicao req, String campoRota, String login, int[] compra) {
        String nome = req.texto(campoRota);
        compra[0] = 0;
        for (int id = 1; id <= ROTAS_POR_CLIENTE; id++) {
            if (nomeRota(id, login).equals(nome)) {
                compra[0] = id;
            }
        }
        if (compra[0] == 0) {
            return ERRO_ROTA;
        }
        String placa = req.texto("placa");
        if (placa == null || !placa.matches("[A-Z]{3}[0-9][A-Z0-9][0-9]{2}")) {
            return ERRO_PLACA;
        }
        Long eixos = numero(req.texto("nEixos"));
        if (eixos == null || eixos < 2 || eixos > 9) {
            return ERRO_EIXOS;
        }
        compra[1] = eixos.intValue();
        try {
            LocalDate inicio = LocalDate.parse(req.texto("inicioVigencia"));
            LocalDate fim = LocalDate.parse(req.texto("fimVigencia"));
            long dias = ChronoUnit.DAYS.between(INICIO_DIAS, inicio);
            long duracao = ChronoUnit.DAYS.between(inicio, fim);
            if (dias < 0 || dias > 9999 || duracao < 0 || duracao > 99) {
                return ERRO_VIGENCIA;
            }
            compra[2] = (int) dias;
            compra[3] = (int) duracao;
        } catch (Exception e) {
            return ERRO_VIGENCIA;
        }
        return OK;
    }

    /** Whether the number has the form of a trip this service sells (route 1 to 3, axles 2 to 9). */
    private static boolean vendida(long viagem) {
        long rota = viagem / 100000000L;
        long eixos = viagem / 10000000L % 10;
        return rota >= 1 && rota <= ROTAS_POR_CLIENTE && eixos >= 2;
    }

    private static String nomeRota(int id, String login) {
        return "Rota " + id + " do cliente " + login;
    }

    private static BigDecimal tarifa(int rota, int praca) {
        return new BigDecimal("2.50").add(new BigDecimal("1.10").multiply(BigDecimal.valueOf(rota)))
                .add(new BigDecimal("0.65").multiply(BigDecimal.valueOf(praca))).setScale(2, RoundingMode.HALF_UP);
    }

    private static BigDecimal total(int rota, int eixos) {
        BigDecimal soma = BigDecimal.ZERO;
        for (int k = 1; k <= rota + 1; k++) {
            soma = soma.add(tarifa(rota, k).multiply(BigDecimal.valueOf(eixos)));
        }
        return soma.setScale(2, RoundingMode.HALF_UP);
    }

    /** A CNPJ of 14 digits whose two check digits are right. */
    private static boolean cnpjValido(String cnpj) {
        String d = cnpj == null ? "" : cnpj.replaceAll("[./-]", "");
        if (!d.matches("[0-9]{14}")) {
            return false;
        }
        return d.charAt(12) - '0' == digitoCnpj(d, 12) && d.charAt(13) - '0' == digitoCnpj(d, 13);
    }

    private static int digitoCnpj(String d, int n) {
        int soma = 0;
        int peso = n - 7;
        for (int i = 0; i < n; i++) {
            soma += (d.charAt(i) - '0') * peso;
            peso = peso == 2 ? 9 : peso - 1;
        }
        int resto = soma % 11;
        return resto < 2 ? 0 : 11 - resto;
    }

    private static Long numero(String texto) {
        try {
            return texto == null ? null : Long.valueOf(texto.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The <op>Return element of the request's operation. */
    private static Element retorno(Requisicao req) {
        return new Element(req.getOperacaoSoap().getName() + "Return");
    }

    /** <op>Response holding the Return with the status first. */
    private static Resposta resposta(Requisicao req, Element retorno, int status) {
        retorno.addContent(0, new Element("status").setText(String.valueOf(status)));
        return Resposta.soap(req, new Element(req.getOperacaoSoap().getName() + "Response").addContent(retorno));
    }
}
