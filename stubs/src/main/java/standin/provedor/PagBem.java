/*
 * Provider stand-ins: PagBem's JSON API (api-homologacao.pagbem.com.br / api.pagbem.com.br, /v1/...),
 * the paths PagBemHelper posts to. Every request is a POST of a JSON object with Basic credentials;
 * every reply is {"sucesso": boolean, "mensagem": string, "resultado": {...}}: HTTP 401 with
 * sucesso false when the credentials are missing, HTTP 400 with sucesso false and the message when
 * the body lacks a field the operation needs.
 *
 * Nothing is kept between calls: trip ids come from the request's documento
 * ("CODEMP-ORDEMCARGA-CODAFT": empresa * 100000 + ordem * 100 + afretamento, times ten, plus 1 for a
 * freight contract, 2 for a toll trip), route ids from the IBGE codes, the toll from the route id
 * and the axles, so the same request gets the same answer in every run.
 */
package standin.provedor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class PagBem {

    public static final long CONTRATO = 1;
    public static final long PEDAGIO = 2;

    private PagBem() {
    }

    /** /tags/consultar: the vehicle's toll tag; a plate of 7 letters and digits has one fit for toll. */
    public static Resposta consultarTags(Requisicao req) throws Exception {
        JsonObject corpo = corpo(req);
        String placa = texto(corpo, "placa");
        if (!autenticado(req) || placa == null) {
            return recusa(req, "placa");
        }
        boolean apta = placa.matches("[A-Z0-9]{7}");
        JsonObject tag = new JsonObject();
        tag.addProperty("placa", placa);
        tag.addProperty("numeroTag", apta ? String.format("%016d", Math.abs((long) placa.hashCode())) : null);
        tag.addProperty("isAptoPedagio", apta);
        tag.addProperty("mensagem", apta ? "TAG ativa." : "Placa " + placa + " sem TAG ativa.");
        JsonArray tags = new JsonArray();
        tags.add(tag);
        JsonObject resultado = new JsonObject();
        resultado.add("TAGs", tags);
        return sucesso(resultado);
    }

    /** /roteiros/pesquisar: two routes between the IBGE codes (direct, and one 42 km longer). */
    public static Resposta pesquisarRoteiros(Requisicao req) throws Exception {
        JsonObject corpo = corpo(req);
        Long origem = numero(corpo, "ibgeOrigem");
        Long destino = numero(corpo, "ibgeDestino");
        if (!autenticado(req) || origem == null || destino == null) {
            return recusa(req, origem == null ? "ibgeOrigem" : "ibgeDestino");
        }
        JsonArray rotas = new JsonArray();
        for (int i = 1; i <= 2; i++) {
            JsonObject rota = new JsonObject();
            rota.addProperty("idRota", ((origem * 17 + destino) % 9000 + 1000) * 10 + i);
            rota.addProperty("nomeRota", String.format("%d x %d (%d)", origem, destino, i));
            rota.addProperty("distanciaKM", Target.distancia(origem, destino).add(BigDecimal.valueOf(42 * (i - 1))));
            rota.add("origem", municipio(origem));
            rota.add("destino", municipio(destino));
            rotas.add(rota);
        }
        JsonObject resultado = new JsonObject();
        resultado.add("rotas", rotas);
        return sucesso(resultado);
    }

    /** /roteiros/criar: a new route from origin through the stops to destination; its id from the cities (last digit 9 there and back). */
    public static Resposta criarRoteiro(Requisicao req) throws Exception {
        JsonObject corpo = corpo(req);
        String nome = texto(corpo, "nomeRota");
        Long origem = numero(corpo, "ibgeOrigem");
        Long destino = numero(corpo, "ibgeDestino");
        if (!autenticado(req) || nome == null || origem == null || destino == null) {
            return recusa(req, nome == null ? "nomeRota" : origem == null ? "ibgeOrigem" : "ibgeDestino");
        }
        long somaParadas = 0;
        long distancia = 0;
        long anterior = origem;
        if (corpo.has("ibgeParadas") && corpo.get("ibgeParadas").isJsonArray()) {
            for (JsonElement parada : corpo.getAsJsonArray("ibgeParadas")) {
                somaParadas += parada.getAsLong();
                distancia += Target.distancia(anterior, parada.getAsLong()).longValue();
                anterior = parada.getAsLong();
            }
        }
        distancia += Target.distancia(anterior, destino).longValue();
        boolean idaVolta = corpo.has("idaVolta") && corpo.get("idaVolta").getAsBoolean();
        JsonObject resultado = new JsonObject();
        resultado.addProperty("idRota", ((origem * 17 + destino + somaParadas * 7) % 9000 + 1000) * 10 + (idaVolta ? 9 : 8));
        resultado.addProperty("nomeRota", nome);
        resultado.addProperty("distanciaKM", idaVolta ? distancia * 2 : distancia);
        return sucesso(resultado);
    }

    /** /pedagio/calcular: the route's toll for 2 to 9 axles: per-axle tariff 5.40 + (idRota % 19) * 1.35 times the axles. */
    public static Resposta calcularPedagio(Requisicao req) throws Exception {
        JsonObject corpo = corpo(req);
        Long rota = numero(corpo, "idRota");
        Long eixos = numero(corpo, "qtdEixos");
        if (!autenticado(req) || rota == null || eixos == null) {
            return recusa(req, rota == null ? "idRota" : "qtdEixos");
        }
        if (eixos < 2 || eixos > 9) {
            return falha(400, "Quantidade de eixos deve ser entre 2 e 9: " + eixos);
        }
        JsonObject resultado = new JsonObject();
        resultado.addProperty("idRota", rota);
        resultado.addProperty("qtdEixos", eixos);
        resultado.addProperty("valorEixo", tarifa(rota));
        resultado.addProperty("pedagioTotal", pedagio(rota, eixos));
        return sucesso(resultado);
    }

    /** /motoristas/complemento: the driver's documents; CPF, name and CNH (number and category) are required. */
    public static Resposta complementarMotorista(Requisicao req) throws Exception {
        JsonObject corpo = corpo(req);
        String campoFaltando = null;
        for (String campo : new String[] {"cpf", "nome", "cnh", "categoriaCnh"}) {
            if (campoFaltando == null && texto(corpo, campo) == null) {
                campoFaltando = campo;
            }
        }
        if (!autenticado(req) || campoFaltando != null) {
            return recusa(req, campoFaltando);
        }
        JsonObject resultado = new JsonObject();
        resultado.addProperty("cpf", texto(corpo, "cpf"));
        resultado.addProperty("atualizado", true);
        return sucesso(resultado);
    }

    /** /viagens/carregamento: the freight contract with its parcels: the trip id and the CIOT; the parcels' total must not exceed the freight. */
    public static Resposta carregamento(Requisicao req) throws Exception {
        JsonObject corpo = corpo(req);
        Resposta recusa = validarViagem(req, corpo);
        if (recusa != null) {
            return recusa;
        }
        BigDecimal frete = numeroDecimal(corpo, "valorFrete");
        if (frete == null || !corpo.has("parcelas")) {
            return recusa(req, frete == null ? "valorFrete" : "parcelas");
        }
        BigDecimal parcelas = BigDecimal.ZERO;
        for (JsonElement parcela : corpo.getAsJsonArray("parcelas")) {
            parcelas = parcelas.add(parcela.getAsJsonObject().get("valor").getAsBigDecimal());
        }
        if (parcelas.compareTo(frete) > 0) {
            return falha(400, String.format("Parcelas (%s) maiores que o valor do frete (%s).", parcelas.toPlainString(), frete.toPlainString()));
        }
        long idViagem = idViagem(corpo, CONTRATO);
        JsonObject resultado = new JsonObject();
        resultado.addProperty("idViagem", idViagem);
        resultado.addProperty("CIOT", Target.ciot(idViagem));
        resultado.addProperty("valorParcelas", parcelas);
        return sucesso(resultado);
    }

    /** /viagens/pedagio: a toll trip; the toll (pedagio) is required. */
    public static Resposta viagemPedagio(Requisicao req) throws Exception {
        JsonObject corpo = corpo(req);
        Resposta recusa = validarViagem(req, corpo);
        if (recusa != null) {
            return recusa;
        }
        if (!corpo.has("pedagio") || !corpo.get("pedagio").isJsonObject()) {
            return recusa(req, "pedagio");
        }
        JsonObject resultado = new JsonObject();
        resultado.addProperty("idViagem", idViagem(corpo, PEDAGIO));
        resultado.addProperty("valorPedagio", corpo.getAsJsonObject("pedagio").get("valor").getAsBigDecimal());
        return sucesso(resultado);
    }

    /** /viagens/cancelar: cancels a contract or toll trip (ids ending in 1 or 2) for the reason given. */
    public static Resposta cancelarViagem(Requisicao req) throws Exception {
        JsonObject corpo = corpo(req);
        Long idViagem = numero(corpo, "idViagem");
        String motivo = texto(corpo, "motivo");
        if (!autenticado(req) || idViagem == null || motivo == null) {
            return recusa(req, idViagem == null ? "idViagem" : "motivo");
        }
        // Nothing is stored between calls, so any id ending in 1 or 2 counts as an existing trip,
        // even one never created. The real API answers only for trips it registered.
        if (idViagem % 10 != CONTRATO && idViagem % 10 != PEDAGIO) {
            return falha(404, "Viagem " + idViagem + " não encontrada.");
        }
        JsonObject resultado = new JsonObject();
        resultado.addProperty("idViagem", idViagem);
        resultado.addProperty("cancelada", true);
        resultado.addProperty("protocolo", "CAN" + Target.ciot(idViagem));
        return sucesso(resultado);
    }

    /** /viagens/quitacao: the delivery of the trip's documents (arrival weight, discount) that releases the balance. */
    public static Resposta quitacao(Requisicao req) throws Exception {
        JsonObject corpo = corpo(req);
        Long idViagem = numero(corpo, "idViagem");
        BigDecimal peso = numeroDecimal(corpo, "pesoChegada");
        if (!autenticado(req) || idViagem == null || peso == null) {
            return recusa(req, idViagem == null ? "idViagem" : "pesoChegada");
        }
        if (idViagem % 10 != CONTRATO) {
            return falha(404, "Contrato " + idViagem + " não encontrado.");
        }
        JsonObject resultado = new JsonObject();
        resultado.addProperty("idViagemEntregaDocumentacao", String.valueOf(idViagem * 10 + 5));
        resultado.addProperty("pesoChegada", peso);
        resultado.addProperty("valorDesconto", numeroDecimal(corpo, "valorDesconto"));
        return sucesso(resultado);
    }

    public static BigDecimal tarifa(long rota) {
        return new BigDecimal("5.40").add(new BigDecimal("1.35").multiply(BigDecimal.valueOf(rota % 19)));
    }

    public static BigDecimal pedagio(long rota, long eixos) {
        return tarifa(rota).multiply(BigDecimal.valueOf(eixos)).setScale(2, RoundingMode.HALF_UP);
    }

    /** Common to contract and toll trip: documento, the hired party's document, the driver's CPF and the vehicle's plate. */
    private static Resposta validarViagem(Requisicao req, JsonObject corpo) throws Exception {
        if (!autenticado(req)) {
            return recusa(req, null);
        }
        if (texto(corpo, "documento") == null || !texto(corpo, "documento").matches("\\d+-\\d+-\\d+")) {
            return recusa(req, "documento");
        }
        if (!corpo.has("contratado") || texto(corpo.getAsJsonObject("contratado"), "cpfCnpj") == null) {
            return recusa(req, "contratado.cpfCnpj");
        }
        if (!corpo.has("motorista") || texto(corpo.getAsJsonObject("motorista"), "cpf") == null) {
            return recusa(req, "motorista.cpf");
        }
        if (!corpo.has("veiculo") || texto(corpo.getAsJsonObject("veiculo"), "placa") == null) {
            return recusa(req, "veiculo.placa");
        }
        return null;
    }

    private static long idViagem(JsonObject corpo, long tipo) {
        String[] partes = texto(corpo, "documento").split("-");
        return (Long.parseLong(partes[0]) * 100000 + Long.parseLong(partes[1]) * 100 + Long.parseLong(partes[2])) * 10 + tipo;
    }

    private static JsonObject municipio(long ibge) {
        JsonObject municipio = new JsonObject();
        municipio.addProperty("ibge", ibge);
        municipio.addProperty("descricao", "Município IBGE " + ibge);
        return municipio;
    }

    /**
     * Any non-empty user and password pass. The real API rejects credentials it did not issue.
     */
    private static boolean autenticado(Requisicao req) throws Exception {
        String[] credenciais = req.getCredenciaisBasic();
        return credenciais != null && !credenciais[0].isEmpty() && !credenciais[1].isEmpty();
    }

    /** The refusal of a request without credentials (401), or without the field named (400). */
    private static Resposta recusa(Requisicao req, String campo) throws Exception {
        if (!autenticado(req)) {
            return falha(401, "Usuário ou senha inválidos.");
        }
        return falha(400, "Campo obrigatório não informado: " + campo + ".");
    }

    private static JsonObject corpo(Requisicao req) {
        JsonElement json = req.getJson();
        return json != null && json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
    }

    private static String texto(JsonObject obj, String campo) {
        JsonElement valor = obj == null ? null : obj.get(campo);
        if (valor == null || valor.isJsonNull() || valor.getAsString().trim().isEmpty()) {
            return null;
        }
        return valor.getAsString().trim();
    }

    private static Long numero(JsonObject obj, String campo) {
        BigDecimal valor = numeroDecimal(obj, campo);
        return valor == null ? null : valor.longValue();
    }

    private static BigDecimal numeroDecimal(JsonObject obj, String campo) {
        String valor = texto(obj, campo);
        try {
            return valor == null ? null : new BigDecimal(valor);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Resposta sucesso(JsonObject resultado) {
        JsonObject resposta = new JsonObject();
        resposta.addProperty("sucesso", true);
        resposta.addProperty("mensagem", "OK");
        resposta.add("resultado", resultado);
        return Resposta.json(200, resposta.toString());
    }

    private static Resposta falha(int status, String mensagem) {
        JsonObject resposta = new JsonObject();
        resposta.addProperty("sucesso", false);
        resposta.addProperty("mensagem", mensagem);
        return Resposta.json(status, resposta.toString());
    }
}
