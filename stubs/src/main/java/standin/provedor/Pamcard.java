/*
 * Provider stand-ins: Pamcard's WSTransacional web service (www / preproducao.roadcard.com.br,
 * /sistemapamcard/services/WSTransacional), SOAP 1.1 with an empty SOAPAction. It has one operation,
 * execute(arg0): arg0 holds the context (what to do) and a list of fields {key, value} ("viagem.*").
 * The reply is executeResponse/return holding fields {key, value}: mensagem.codigo ("0" = done) and
 * mensagem.descricao, plus the values of that context. A request that lacks a field the context
 * needs, or sends one it cannot take, gets mensagem.codigo other than "0" and a description.
 *
 * Nothing is kept between calls: every answer comes from the request. The trip id is the client's
 * trip id (viagem.id.cliente) under a prefix, its check digit is the modulo 11 of that id, and the
 * CIOT is derived from the id and the contractor's CNPJ, so the same contract gets the same ids in
 * every run and a later call can check the CIOT it sends. Tolls are worked out from the route: the
 * distance (viagem.distancia.km, or from the two IBGE codes when not sent), one toll plaza per
 * PRACA_KM km, TARIFA_EIXO per axle at each plaza, the axles being the vehicle category (2 to 9),
 * twice for a round trip.
 */
package standin.provedor;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jdom.Element;
import org.jdom.Namespace;

public final class Pamcard {

    public static final String NAMESPACE = "http://webservice.pamcard.jee.pamcary.com.br";

    public static final String OK = "0";
    public static final String ERRO_CAMPO = "1";
    public static final String ERRO_VALOR = "2";
    public static final String ERRO_CIOT = "3";
    public static final String ERRO_CONTEXTO = "9";

    public static final int PRACA_KM = 100;
    public static final BigDecimal TARIFA_EIXO = new BigDecimal("4.90");

    private Pamcard() {
    }

    /** Refusal of a request: the reply's mensagem.codigo and mensagem.descricao. */
    private static final class Recusa extends Exception {
        private static final long serialVersionUID = 1L;
        final String codigo;

        Recusa(String codigo, String descricao) {
            super(descricao);
            this.codigo = codigo;
        }
    }

    /** execute: branches on arg0/context. */
    public static Resposta execute(Requisicao req) {
        Map<String, String> campos = campos(req);
        String contexto = req.textoPreenchido("context");
        Map<String, String> retorno = new LinkedHashMap<String, String>();
        try {
            if ("InsertFreightContract".equals(contexto)) {
                incluirContrato(campos, retorno);
            } else if ("InsertTrip".equals(contexto)) {
                incluirViagem(campos, retorno);
            } else if ("CancelTrip".equals(contexto)) {
                cancelarViagem(campos, retorno);
            } else if ("UpdateValuesFreightContract".equals(contexto)) {
                alterarValores(campos, retorno);
            } else if ("Router".equals(contexto)) {
                roteirizar(campos, retorno);
            } else if ("PayParcel".equals(contexto)) {
                pagarParcela(campos, retorno);
            } else if ("PayToll".equals(contexto)) {
                pagarPedagio(campos, retorno);
            } else if ("CloseFreightContract".equals(contexto)) {
                encerrarContrato(campos, retorno);
            } else {
                throw new Recusa(ERRO_CONTEXTO, "Contexto não atendido: " + contexto);
            }
        } catch (Recusa r) {
            retorno.clear();
            retorno.put("mensagem.codigo", r.codigo);
            retorno.put("mensagem.descricao", r.getMessage());
        }
        return resposta(req, retorno);
    }

    /** InsertFreightContract: the freight contract with its CIOT; toll worked out when routing is asked. */
    private static void incluirContrato(Map<String, String> c, Map<String, String> r) throws Recusa {
        String cnpj = exigir(c, "viagem.contratante.documento.numero");
        long id = inteiro(c, "viagem.id.cliente");
        int favorecidos = (int) inteiro(c, "viagem.favorecido.qtde");
        for (int i = 1; i <= favorecidos; i++) {
            exigir(c, "viagem.favorecido" + i + ".documento1.numero");
            exigir(c, "viagem.favorecido" + i + ".meio.pagamento");
        }
        exigir(c, "viagem.veiculo1.placa");
        exigir(c, "viagem.veiculo1.rntrc");
        int eixos = eixos(c);
        exigir(c, "viagem.carga.natureza");
        BigDecimal bruto = valor(c, "viagem.frete.valor.bruto");
        BigDecimal parcelas = somaParcelas(c, "efetivacao.tipo");
        if (parcelas.compareTo(bruto) > 0) {
            throw new Recusa(ERRO_VALOR, String.format("A soma das parcelas (%s) é maior que o valor bruto do frete (%s).", parcelas, bruto));
        }
        r.put("mensagem.codigo", OK);
        r.put("mensagem.descricao", "Contrato de frete incluído com sucesso.");
        r.put("viagem.id", idViagem(id));
        r.put("viagem.digito", digito(idViagem(id)));
        // The CIOT is worked out here from the id and the CNPJ. The real service gets it issued
        // through the ANTT register, so there it cannot be known before the call.
        r.put("viagem.antt.ciot.numero", ciot(cnpj, id));
        if (c.containsKey("viagem.pedagio.solucao.id")) {
            if ("S".equals(c.get("viagem.pedagio.roteirizar"))) {
                r.put("viagem.pedagio.valor", pedagio(c, eixos).toPlainString());
            } else {
                r.put("viagem.pedagio.valor", valor(c, "viagem.pedagio.valor").toPlainString());
            }
        }
    }

    /** InsertTrip: a trip paid on the card, with one or more parcels. */
    private static void incluirViagem(Map<String, String> c, Map<String, String> r) throws Recusa {
        exigir(c, "viagem.contratante.documento.numero");
        long id = inteiro(c, "viagem.id.cliente");
        exigir(c, "viagem.cartao.numero");
        exigir(c, "viagem.veiculo.placa");
        eixos(c);
        exigir(c, "viagem.origem.cidade.ibge");
        exigir(c, "viagem.destino.cidade.ibge");
        BigDecimal parcelas = somaParcelas(c, "valor");
        if (parcelas.signum() <= 0) {
            throw new Recusa(ERRO_VALOR, "A viagem deve ter ao menos uma parcela com valor.");
        }
        r.put("mensagem.codigo", OK);
        r.put("mensagem.descricao", String.format("Viagem incluída com sucesso. Valor das parcelas: %s.", parcelas));
        r.put("viagem.id", idViagem(id));
    }

    /** CancelTrip: cancels the trip or contract of the client's id; the CIOT sent must be its own. */
    private static void cancelarViagem(Map<String, String> c, Map<String, String> r) throws Recusa {
        long id = contrato(c);
        exigir(c, "viagem.antt.cancelamento.motivo");
        r.put("mensagem.codigo", OK);
        r.put("mensagem.descricao", String.format("Viagem %s cancelada com sucesso.", idViagem(id)));
        r.put("viagem.antt.cancelamento.protocolo", "CAN" + idViagem(id));
    }

    /**
     * UpdateValuesFreightContract: new parcels and freight items. The balance parcel may carry the
     * trip's other pending titles (tolls, additions) gathered into it, so parcels are not held to
     * the gross freight here.
     */
    private static void alterarValores(Map<String, String> c, Map<String, String> r) throws Recusa {
        long id = contrato(c);
        if (!c.containsKey("viagem.antt.ciot.numero")) {
            throw new Recusa(ERRO_CAMPO, "Campo obrigatório não informado: viagem.antt.ciot.numero");
        }
        // alterarContrato also sends Pamcard's own trip id: it must be the client's.
        if (c.containsKey("viagem.id") && !idViagem(id).equals(exigir(c, "viagem.id"))) {
            throw new Recusa(ERRO_VALOR, String.format("A viagem %s não pertence ao id do cliente %s.", c.get("viagem.id"), id));
        }
        BigDecimal bruto = valor(c, "viagem.frete.valor.bruto");
        BigDecimal parcelas = somaParcelas(c, "valor");
        int itens = (int) inteiro(c, "viagem.frete.item.qtde");
        for (int i = 1; i <= itens; i++) {
            exigir(c, "viagem.frete.item" + i + ".tipo");
            valor(c, "viagem.frete.item" + i + ".valor");
        }
        r.put("mensagem.codigo", OK);
        r.put("mensagem.descricao", String.format("Valores do contrato %s alterados: frete %s, parcelas %s, %d item(ns).", idViagem(id), bruto, parcelas, itens));
    }

    /** Router: distance and toll of the route for the vehicle's category. */
    private static void roteirizar(Map<String, String> c, Map<String, String> r) throws Recusa {
        exigir(c, "viagem.contratante.documento.numero");
        int eixos = eixos(c);
        exigir(c, "viagem.origem.cidade.ibge");
        exigir(c, "viagem.destino.cidade.ibge");
        r.put("mensagem.codigo", OK);
        r.put("mensagem.descricao", "Rota calculada.");
        r.put("viagem.pedagio.km", String.valueOf(km(c)));
        r.put("viagem.pedagio.valor", pedagio(c, eixos).toPlainString());
    }

    /** PayParcel: pays the parcel the client numbered 2 (advance) or 3 (balance), or its own number. */
    private static void pagarParcela(Map<String, String> c, Map<String, String> r) throws Recusa {
        long id = contrato(c);
        int qtde = (int) inteiro(c, "viagem.parcela.qtde");
        StringBuilder pagas = new StringBuilder();
        for (int i = 1; i <= qtde; i++) {
            String numero = exigir(c, "viagem.parcela" + i + ".numero.cliente");
            pagas.append(pagas.length() > 0 ? ", " : "").append("2".equals(numero) ? "adiantamento" : "3".equals(numero) ? "saldo" : "parcela " + numero);
        }
        r.put("mensagem.codigo", OK);
        r.put("mensagem.descricao", String.format("Pagamento efetuado na viagem %s: %s.", idViagem(id), pagas));
    }

    /** PayToll: loads the toll of the contract on the card or tag. */
    private static void pagarPedagio(Map<String, String> c, Map<String, String> r) throws Recusa {
        long id = contrato(c);
        r.put("mensagem.codigo", OK);
        r.put("mensagem.descricao", String.format("Pedágio da viagem %s efetivado.", idViagem(id)));
    }

    /** CloseFreightContract: closes the contract's CIOT; the cargo weight must be told. */
    private static void encerrarContrato(Map<String, String> c, Map<String, String> r) throws Recusa {
        long id = contrato(c);
        if (!c.containsKey("viagem.antt.ciot.numero")) {
            throw new Recusa(ERRO_CAMPO, "Campo obrigatório não informado: viagem.antt.ciot.numero");
        }
        BigDecimal peso = valor(c, "viagem.carga.peso");
        if (peso.signum() <= 0) {
            throw new Recusa(ERRO_VALOR, "O peso da carga deve ser informado no encerramento do CIOT.");
        }
        valor(c, "viagem.frete.valor.bruto");
        r.put("mensagem.codigo", OK);
        r.put("mensagem.descricao", String.format("CIOT %s encerrado. Peso: %s.", c.get("viagem.antt.ciot.numero"), peso));
        r.put("viagem.antt.encerramento.protocolo", "ENC" + idViagem(id));
    }

    /**
     * The client's id of an existing contract: contractor and id.cliente required; a CIOT sent
     * must be the one issued for them.
     */
    private static long contrato(Map<String, String> c) throws Recusa {
        String cnpj = exigir(c, "viagem.contratante.documento.numero");
        long id = inteiro(c, "viagem.id.cliente");
        String ciot = c.get("viagem.antt.ciot.numero");
        // No contract is looked up, so any id with no CIOT or a matching CIOT is taken, even one
        // never sent to InsertFreightContract. The real service refuses a trip it has not
        // registered.
        if (ciot != null && !ciot(cnpj, id).equals(ciot)) {
            throw new Recusa(ERRO_CIOT, String.format("O CIOT %s não pertence à viagem do cliente %s.", ciot, id));
        }
        return id;
    }

    /** The trip id Pamcard gives to the client's id. */
    public static String idViagem(long idCliente) {
        return String.valueOf(7000000 + idCliente);
    }

    /** Modulo 11 check digit of an id. */
    public static String digito(String numero) {
        int soma = 0;
        int peso = 2;
        for (int i = numero.length() - 1; i >= 0; i--) {
            soma += (numero.charAt(i) - '0') * peso;
            peso = peso == 9 ? 2 : peso + 1;
        }
        int resto = 11 - soma % 11;
        return String.valueOf(resto >= 10 ? 0 : resto);
    }

    /** The CIOT of the client's id: 12 digits, the id and the last four digits of the CNPJ's root. */
    public static String ciot(String cnpj, long idCliente) {
        String digitos = cnpj.replaceAll("[^\\d]", "");
        String raiz = digitos.length() >= 8 ? digitos.substring(0, 8) : digitos;
        return String.format("%08d%04d", idCliente, Long.parseLong("0" + raiz) % 10000);
    }

    /** Distance in km: viagem.distancia.km, or worked out from the origin and destination IBGE codes. */
    public static long km(Map<String, String> c) throws Recusa {
        String distancia = vazio(c.get("viagem.distancia.km"));
        if (distancia != null) {
            try {
                return new BigDecimal(distancia).setScale(0, RoundingMode.HALF_UP).longValue();
            } catch (NumberFormatException e) {
                throw new Recusa(ERRO_VALOR, "Valor inválido em viagem.distancia.km: " + distancia);
            }
        }
        long origem = inteiro(c, "viagem.origem.cidade.ibge");
        long destino = inteiro(c, "viagem.destino.cidade.ibge");
        return 50 + Math.abs(origem - destino) % 950;
    }

    /** Toll: one plaza per PRACA_KM km, TARIFA_EIXO per axle, doubled for a round trip. */
    public static BigDecimal pedagio(Map<String, String> c, int eixos) throws Recusa {
        long pracas = km(c) / PRACA_KM;
        BigDecimal valor = TARIFA_EIXO.multiply(BigDecimal.valueOf(eixos * pracas));
        if ("S".equals(c.get("viagem.pedagio.idavolta"))) {
            valor = valor.multiply(BigDecimal.valueOf(2));
        }
        return valor.setScale(2, RoundingMode.HALF_UP);
    }

    /** The axles of viagem.veiculo.categoria: Pamcard's categories 2 to 9 are the axle count. */
    private static int eixos(Map<String, String> c) throws Recusa {
        String categoria = exigir(c, "viagem.veiculo.categoria");
        int eixos;
        try {
            eixos = Integer.parseInt(categoria.trim());
        } catch (NumberFormatException e) {
            eixos = 0;
        }
        if (eixos < 2 || eixos > 9) {
            throw new Recusa(ERRO_VALOR, "Categoria de veículo inválida: " + categoria);
        }
        return eixos;
    }

    /** Sum of viagem.parcelaN.valor for N up to viagem.parcela.qtde; each parcel needs the given field too. */
    private static BigDecimal somaParcelas(Map<String, String> c, String campoExigido) throws Recusa {
        int qtde = (int) inteiro(c, "viagem.parcela.qtde");
        BigDecimal soma = BigDecimal.ZERO;
        for (int i = 1; i <= qtde; i++) {
            exigir(c, "viagem.parcela" + i + "." + campoExigido);
            soma = soma.add(valor(c, "viagem.parcela" + i + ".valor"));
        }
        return soma.setScale(2, RoundingMode.HALF_UP);
    }

    private static String exigir(Map<String, String> c, String chave) throws Recusa {
        String valor = vazio(c.get(chave));
        if (valor == null) {
            throw new Recusa(ERRO_CAMPO, "Campo obrigatório não informado: " + chave);
        }
        return valor;
    }

    private static long inteiro(Map<String, String> c, String chave) throws Recusa {
        String valor = exigir(c, chave);
        try {
            return Long.parseLong(valor.trim());
        } catch (NumberFormatException e) {
            throw new Recusa(ERRO_VALOR, "Valor inválido em " + chave + ": " + valor);
        }
    }

    private static BigDecimal valor(Map<String, String> c, String chave) throws Recusa {
        String valor = exigir(c, chave);
        try {
            BigDecimal numero = new BigDecimal(valor.trim());
            if (numero.signum() < 0) {
                throw new Recusa(ERRO_VALOR, "Valor negativo em " + chave + ": " + valor);
            }
            return numero;
        } catch (NumberFormatException e) {
            throw new Recusa(ERRO_VALOR, "Valor inválido em " + chave + ": " + valor);
        }
    }

    /** Null for an absent, empty or "null" value (the add-on writes a null field as the text "null"). */
    private static String vazio(String valor) {
        return valor == null || valor.trim().isEmpty() || "null".equals(valor.trim()) ? null : valor;
    }

    /** The fields of arg0, in request order. */
    private static Map<String, String> campos(Requisicao req) {
        Map<String, String> campos = new LinkedHashMap<String, String>();
        Element arg0 = Requisicao.procurar(req.getOperacaoSoap(), "arg0");
        if (arg0 != null) {
            for (Object o : arg0.getChildren()) {
                Element campo = (Element) o;
                if ("fields".equals(campo.getName())) {
                    Element chave = Requisicao.procurar(campo, "key");
                    Element valor = Requisicao.procurar(campo, "value");
                    if (chave != null) {
                        campos.put(chave.getTextTrim(), valor == null ? null : valor.getTextTrim());
                    }
                }
            }
        }
        return campos;
    }

    private static Resposta resposta(Requisicao req, Map<String, String> retorno) {
        Element resposta = new Element("executeResponse", Namespace.getNamespace("ns2", NAMESPACE));
        Element corpo = new Element("return");
        resposta.addContent(corpo);
        for (Map.Entry<String, String> campo : retorno.entrySet()) {
            Element fields = new Element("fields");
            fields.addContent(new Element("key").setText(campo.getKey()));
            fields.addContent(new Element("value").setText(campo.getValue()));
            corpo.addContent(fields);
        }
        return Resposta.soap(req, resposta);
    }
}
