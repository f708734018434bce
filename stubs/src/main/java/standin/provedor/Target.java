/*
 * Provider stand-ins: Target's freight service (dev. / www.transportesbra.com.br,
 * /frete/TMS/FreteService.svc, SOAPAction http://tmsfrete.v2.targetmp.com.br/FreteTMSService/<Op>)
 * and its annulment service (/targetservices/target/tms/TMSService.svc/soap, SOAPAction
 * http://tempuri.org/IOperacaoTransporteExternal/AnularOperacao), the operations the add-on calls.
 * Each request carries auth {Usuario, Senha, Token} and one request element; the reply is
 * <Op>Response/<Op>Result holding the data, or Erro {CodigoErro, MensagemErro} (HTTP 200) when the
 * request lacks what the operation needs. The add-on sends the text "null" for an empty setting or
 * field, refused like an empty one.
 *
 * Nothing is kept between calls: ids are derived from what is sent (IBGE codes, route ids, the
 * add-on's payment key IdIntegrador), tolls from the route id and the vehicle category, distances
 * from the IBGE codes, so the same request gets the same answer in every run.
 */
package standin.provedor;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import org.jdom.Element;
import org.jdom.Namespace;

public final class Target {

    public static final String NS = "http://tmsfrete.v2.targetmp.com.br";
    public static final String NS_ANULACAO = "http://tempuri.org/";

    public static final String ERRO_AUTENTICACAO = "1";
    public static final String ERRO_CAMPO = "2";
    public static final String ERRO_VALOR = "3";

    private Target() {
    }

    /** ListarRotas: the client's routes between two IBGE codes, two per pair (direct, and one 37.5 km longer). */
    public static Resposta listarRotas(Requisicao req) {
        Element result = result(req);
        Long origem = numero(req, result, "CodigoIBGEOrigem");
        Long destino = origem == null ? null : numero(req, result, "CodigoIBGEDestino");
        if (destino == null || !autenticado(req, result)) {
            return resposta(req, result);
        }
        long base = (origem * 31 + destino) % 90000 + 10000;
        Element rotas = new Element("Rotas", ns(req));
        for (int i = 1; i <= 2; i++) {
            Element rota = new Element("RotaResponse", ns(req));
            rota.addContent(new Element("IdRotaCliente", ns(req)).setText(String.valueOf(base * 10 + i)));
            rota.addContent(new Element("NomeRota", ns(req)).setText(String.format("%d x %d (%d)", origem, destino, i)));
            rota.addContent(new Element("DistanciaPercorrida", ns(req)).setText(distancia(origem, destino).add(new BigDecimal("37.5").multiply(BigDecimal.valueOf(i - 1))).toPlainString()));
            rotas.addContent(rota);
        }
        Element cliente = new Element("ListarRotasClienteResponse", ns(req));
        cliente.addContent(rotas);
        Element itens = new Element("Itens", ns(req));
        itens.addContent(cliente);
        result.addContent(itens);
        return resposta(req, result);
    }

    /** ObterCustoRota: the toll of the route for the vehicle category (1 to 9 axles): per-axle tariff times the category. */
    public static Resposta obterCustoRota(Requisicao req) {
        Element result = result(req);
        Long categoria = numero(req, result, "CategoriaVeiculo");
        Long rota = categoria == null ? null : numero(req, result, "IdRotaModelo");
        if (rota == null || !categoriaValida(categoria, result, req) || !autenticado(req, result)) {
            return resposta(req, result);
        }
        result.addContent(new Element("NomeRotaCliente", ns(req)).setText("Rota " + rota));
        result.addContent(new Element("ValorPedagioTotal", ns(req)).setText(pedagio(rota, categoria).toPlainString()));
        return resposta(req, result);
    }

    /** CadastrarRoteiro: a new route from origin through the stops to destination; id from the cities, distance summed leg by leg. */
    public static Resposta cadastrarRoteiro(Requisicao req) {
        Element result = result(req);
        String nome = texto(req, result, "NomeRoteiro");
        Long origem = nome == null ? null : numero(req, result, "CodigoIBGEMunicipioOrigem");
        Long destino = origem == null ? null : numero(req, result, "CodigoIBGEMunicipioDestino");
        if (destino == null || !autenticado(req, result)) {
            return resposta(req, result);
        }
        List<Long> cidades = new ArrayList<Long>();
        cidades.add(origem);
        long somaParadas = 0;
        Element paradas = Requisicao.procurar(req.getOperacaoSoap(), "CodigosIBGEMunicipioParadas");
        if (paradas != null) {
            for (Object o : paradas.getChildren()) {
                long parada = Long.parseLong(((Element) o).getTextTrim());
                cidades.add(parada);
                somaParadas += parada;
            }
        }
        cidades.add(destino);
        BigDecimal total = BigDecimal.ZERO;
        for (int i = 1; i < cidades.size(); i++) {
            total = total.add(distancia(cidades.get(i - 1), cidades.get(i)));
        }
        long id = ((origem * 31 + destino + somaParadas * 7) % 90000 + 10000) * 10 + 5;
        result.addContent(new Element("IdRoteiro", ns(req)).setText(String.valueOf(id)));
        result.addContent(new Element("Distancia", ns(req)).setText(total.toPlainString()));
        return resposta(req, result);
    }

    /**
     * ConsultarSituacaoTransportadorAntt: an individual (11-digit CPF) is equated to a TAC, a
     * company (CNPJ) is not; the RNTRC is active when it is all digits.
     */
    public static Resposta consultarSituacaoTransportadorAntt(Requisicao req) {
        Element result = result(req);
        String documento = texto(req, result, "CPFCNPJ");
        String rntrc = documento == null ? null : texto(req, result, "RNTRC");
        if (rntrc == null || !autenticado(req, result)) {
            return resposta(req, result);
        }
        result.addContent(new Element("RNTRC", ns(req)).setText(rntrc));
        result.addContent(new Element("RNTRCAtivo", ns(req)).setText(String.valueOf(rntrc.matches("\\d+"))));
        result.addContent(new Element("EquiparadoTAC", ns(req)).setText(String.valueOf(documento.replaceAll("\\D", "").length() == 11)));
        return resposta(req, result);
    }

    /** CadastrarAtualizarTransportador: needs the RNTRC, the CPF/CNPJ and the IBGE city; answers the carrier's id (its document). */
    public static Resposta cadastrarAtualizarTransportador(Requisicao req) {
        return cadastro(req, "IdTransportador", "CPFCNPJ", "RNTRC", "CPFCNPJ", "CodigoIBGEMunicipio");
    }

    /** CadastrarAtualizarMotorista: needs the driver's CPF and name and the carrier's document. */
    public static Resposta cadastrarAtualizarMotorista(Requisicao req) {
        return cadastro(req, "IdMotorista", "CPF", "CPFCNPJTransportador", "CPF", "Nome");
    }

    /** CadastrarAtualizarParticipante: needs the CPF/CNPJ, the name and the IBGE city. */
    public static Resposta cadastrarAtualizarParticipante(Requisicao req) {
        return cadastro(req, "IdParticipante", "CPFCNPJ", "CPFCNPJ", "Nome", "MunicipioCodigoIBGE");
    }

    /**
     * ComprarPedagioAvulso: buys the toll voucher of the route for the category; a Target card
     * purchase (IdModoCompraValePedagio 1) needs the card number. The purchase id is derived
     * from the add-on's key IdIntegrador; Mensagem tells the value.
     */
    public static Resposta comprarPedagioAvulso(Requisicao req) {
        Element result = result(req);
        Long modo = numero(req, result, "IdModoCompraValePedagio");
        Long rota = modo == null ? null : numero(req, result, "IdRotaModelo");
        Long categoria = rota == null ? null : numero(req, result, "CodigoCategoriaVeiculo");
        String placa = categoria == null ? null : texto(req, result, "Placa");
        Long integrador = placa == null ? null : numero(req, result, "IdIntegrador");
        if (integrador == null || !categoriaValida(categoria, result, req)
                || (modo == 1 && texto(req, result, "NumeroCartao") == null) || !autenticado(req, result)) {
            return resposta(req, result);
        }
        long id = 700000 + integrador;
        result.addContent(new Element("IdCompraValePedagio", ns(req)).setText(String.valueOf(id)));
        result.addContent(new Element("Mensagem", ns(req)).setText(String.format("Vale pedágio %d comprado para a placa %s: R$ %s (%s).", id, placa,
                pedagio(rota, categoria).toPlainString(), modo == 1 ? "cartão Target" : "TAG Sem Parar")));
        return resposta(req, result);
    }

    /** ConfirmarPedagioTAG: confirms a TAG purchase made by ComprarPedagioAvulso (ids from 700001). */
    public static Resposta confirmarPedagioTAG(Requisicao req) {
        Element result = result(req);
        Long id = compra(req, result, "IdCompraValePedagioViaFacil");
        if (id == null || !autenticado(req, result)) {
            return resposta(req, result);
        }
        result.addContent(new Element("Mensagem", ns(req)).setText(String.format("Compra de vale pedágio %d confirmada na TAG.", id)));
        return resposta(req, result);
    }

    /** CancelarCompraValePedagio: cancels a purchase made by ComprarPedagioAvulso. */
    public static Resposta cancelarCompraValePedagio(Requisicao req) {
        Element result = result(req);
        Long id = compra(req, result, "IdCompraValePedagio");
        if (id == null || !autenticado(req, result)) {
            return resposta(req, result);
        }
        result.addContent(new Element("Mensagem", ns(req)).setText(String.format("Compra de vale pedágio %d cancelada.", id)));
        return resposta(req, result);
    }

    /** EmitirDocumento: the document of type Tipo (3 card receipt, 4 TAG receipt) of the entity, as a PDF in base64. */
    public static Resposta emitirDocumento(Requisicao req) {
        Element result = result(req);
        Long tipo = numero(req, result, "Tipo");
        Long id = tipo == null ? null : numero(req, result, "IdEntidade");
        if (id == null || !autenticado(req, result)) {
            return resposta(req, result);
        }
        String titulo = tipo == 3 ? "Recibo de vale pedagio - cartao Target" : "Recibo de vale pedagio - TAG";
        byte[] pdf = pdf(titulo, "Compra de vale pedagio " + id, "Documento tipo " + tipo);
        result.addContent(new Element("DocumentoBinario", ns(req)).setText(Base64.getEncoder().encodeToString(pdf)));
        return resposta(req, result);
    }

    /**
     * CadastrarAtualizarOperacaoTransporte: registers the transport operation; needs the hired
     * party, the driver, the integrator key and at least one parcel. The id is the integrator key
     * times ten, plus one when a toll voucher is bought with it (IdRotaModelo sent).
     */
    public static Resposta cadastrarAtualizarOperacaoTransporte(Requisicao req) {
        Element result = result(req);
        String contratado = texto(req, result, "CPFCNPJContratado");
        String motorista = contratado == null ? null : texto(req, result, "CPFMotorista");
        Long integrador = motorista == null ? null : numero(req, result, "IdIntegrador");
        if (integrador == null || !autenticado(req, result)) {
            return resposta(req, result);
        }
        Element parcelas = Requisicao.procurar(req.getOperacaoSoap(), "Parcelas");
        if (parcelas == null || parcelas.getChildren().isEmpty()) {
            erro(result, req, ERRO_CAMPO, "Parcelas não informadas.");
            return resposta(req, result);
        }
        long id = integrador * 10 + (req.textoPreenchido("IdRotaModelo") != null ? 1 : 0);
        result.addContent(new Element("IdOperacaoTransporte", ns(req)).setText(String.valueOf(id)));
        return resposta(req, result);
    }

    /** DeclararOperacaoTransporte: declares the operation to the ANTT: the CIOT, and the toll purchase when the operation bought one. */
    public static Resposta declararOperacaoTransporte(Requisicao req) {
        Element result = result(req);
        Long id = numero(req, result, "IdOperacaoTransporte");
        if (id == null || !autenticado(req, result)) {
            return resposta(req, result);
        }
        result.addContent(new Element("NumeroCIOT", ns(req)).setText(ciot(id)));
        if (id % 10 == 1) {
            result.addContent(new Element("IdCompraValePedagio", ns(req)).setText(String.valueOf(800000 + id / 10)));
        }
        return resposta(req, result);
    }

    /** CancelarOperacaoTransporte: cancels the operation for the reason given: protocol, cancellation id and date. */
    public static Resposta cancelarOperacaoTransporte(Requisicao req) {
        Element result = result(req);
        Long id = numero(req, result, "IdOperacao");
        String motivo = id == null ? null : texto(req, result, "MotivoCancelamento");
        if (motivo == null || !autenticado(req, result)) {
            return resposta(req, result);
        }
        result.addContent(new Element("ProtocoloCancelamento", ns(req)).setText("CAN" + ciot(id)));
        result.addContent(new Element("IdCancelamentoOperacaoTransporte", ns(req)).setText(String.valueOf(900000 + id)));
        result.addContent(new Element("DataCancelamento", ns(req)).setText(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date())));
        return resposta(req, result);
    }

    /** EncerrarOperacaoTransporte: closes the operation with its trips (and a rectified weight): the closing protocol. */
    public static Resposta encerrarOperacaoTransporte(Requisicao req) {
        Element result = result(req);
        Long id = numero(req, result, "CodigoOperacao");
        if (id == null || !autenticado(req, result)) {
            return resposta(req, result);
        }
        if (Requisicao.procurar(req.getOperacaoSoap(), "OperacaoTransporteViagemRequest") == null) {
            erro(result, req, ERRO_CAMPO, "Viagens não informadas.");
            return resposta(req, result);
        }
        result.addContent(new Element("ProtocoloEncerramento", ns(req)).setText("ENC" + ciot(id)));
        return resposta(req, result);
    }

    /** FinalizarOperacaoTransporte: releases the balance of a closed operation. */
    public static Resposta finalizarOperacaoTransporte(Requisicao req) {
        Element result = result(req);
        Long id = numero(req, result, "IdOperacaoTransporte");
        if (id == null || !autenticado(req, result)) {
            return resposta(req, result);
        }
        result.addContent(new Element("Mensagem", ns(req)).setText(String.format("Operação %d finalizada.", id)));
        return resposta(req, result);
    }

    /** AnularOperacao (annulment service, credentials in the SOAP header): annuls a registered, undeclared operation. */
    public static Resposta anularOperacao(Requisicao req) {
        Element result = result(req);
        Long id = numero(req, result, "IdOperacaoTransporte");
        if (id != null) {
            result.addContent(new Element("Sucesso", ns(req)).setText("true"));
            result.addContent(new Element("Mensagem", ns(req)).setText(String.format("Operação %d anulada.", id)));
        }
        return resposta(req, result);
    }

    /** Toll of route rota for category (axles): the per-axle tariff 4.80 + (rota % 23) * 1.15 times the category. */
    public static BigDecimal pedagio(long rota, long categoria) {
        BigDecimal tarifa = new BigDecimal("4.80").add(new BigDecimal("1.15").multiply(BigDecimal.valueOf(rota % 23)));
        return tarifa.multiply(BigDecimal.valueOf(categoria)).setScale(2, RoundingMode.HALF_UP);
    }

    /** Road distance between two IBGE codes: 40 km plus the codes' difference modulo 1200, one decimal. */
    public static BigDecimal distancia(long a, long b) {
        return BigDecimal.valueOf(40 + Math.abs(a - b) % 1200).add(BigDecimal.valueOf((a + b) % 10, 1));
    }

    /** The CIOT of an operation id: 12 digits and a 4-digit check. */
    public static String ciot(long id) {
        return String.format("%012d%04d", id, id % 9973);
    }

    private static Resposta cadastro(Requisicao req, String campoId, String campoValor, String... obrigatorios) {
        Element result = result(req);
        for (String campo : obrigatorios) {
            if (texto(req, result, campo) == null) {
                return resposta(req, result);
            }
        }
        if (!autenticado(req, result)) {
            return resposta(req, result);
        }
        result.addContent(new Element(campoId, ns(req)).setText(req.textoPreenchido(campoValor).replaceAll("\\D", "")));
        return resposta(req, result);
    }

    private static Long compra(Requisicao req, Element result, String campo) {
        Long id = numero(req, result, campo);
        if (id != null && id <= 700000) {
            erro(result, req, ERRO_VALOR, String.format("Compra de vale pedágio %d não encontrada.", id));
            return null;
        }
        return id;
    }

    private static boolean categoriaValida(long categoria, Element result, Requisicao req) {
        if (categoria < 1 || categoria > 9) {
            erro(result, req, ERRO_VALOR, "Categoria de veículo inválida: " + categoria);
            return false;
        }
        return true;
    }

    /** Usuario and Senha of auth must be filled. The annulment service carries them in the header instead. */
    private static boolean autenticado(Requisicao req, Element result) {
        if (texto(req, result, "Usuario") == null || texto(req, result, "Senha") == null) {
            return false;
        }
        return true;
    }

    /** The field's text, or null with an Erro added when it is missing, empty or "null". */
    private static String texto(Requisicao req, Element result, String campo) {
        String valor = req.textoPreenchido(campo);
        if (valor == null || "null".equals(valor)) {
            if (result.getChild("Erro", ns(req)) == null) {
                erro(result, req, "Usuario".equals(campo) || "Senha".equals(campo) ? ERRO_AUTENTICACAO : ERRO_CAMPO,
                        "Usuario".equals(campo) || "Senha".equals(campo) ? "Usuário ou senha não informados." : campo + " não informado.");
            }
            return null;
        }
        return valor;
    }

    /** The field as a whole number, or null with an Erro added. */
    private static Long numero(Requisicao req, Element result, String campo) {
        String valor = texto(req, result, campo);
        if (valor == null) {
            return null;
        }
        try {
            return Long.valueOf(valor);
        } catch (NumberFormatException e) {
            erro(result, req, ERRO_VALOR, campo + " inválido: " + valor);
            return null;
        }
    }

    public static void erro(Element result, Requisicao req, String codigo, String mensagem) {
        Element erro = new Element("Erro", ns(req));
        erro.addContent(new Element("CodigoErro", ns(req)).setText(codigo));
        erro.addContent(new Element("MensagemErro", ns(req)).setText(mensagem));
        result.addContent(erro);
    }

    private static Namespace ns(Requisicao req) {
        return Namespace.getNamespace(req.getOperacaoSoap().getNamespaceURI());
    }

    private static Element result(Requisicao req) {
        return new Element(req.getOperacaoSoap().getName() + "Result", ns(req));
    }

    /** <Op>Response holding <Op>Result, in the request's namespace. */
    private static Resposta resposta(Requisicao req, Element result) {
        Element resposta = new Element(req.getOperacaoSoap().getName() + "Response", ns(req));
        resposta.addContent(result);
        return Resposta.soap(req, resposta);
    }

    /** A one-page PDF (Helvetica) with the lines given. */
    static byte[] pdf(String... linhas) {
        StringBuilder texto = new StringBuilder("BT /F1 14 Tf 50 780 Td 18 TL");
        for (String linha : linhas) {
            texto.append(" (").append(linha.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") '");
        }
        texto.append(" ET");
        String[] objetos = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
            "<< /Length " + texto.length() + " >>\nstream\n" + texto + "\nendstream"
        };
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] posicoes = new int[objetos.length];
        for (int i = 0; i < objetos.length; i++) {
            posicoes[i] = pdf.length();
            pdf.append(i + 1).append(" 0 obj\n").append(objetos[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objetos.length + 1).append("\n0000000000 65535 f \n");
        for (int posicao : posicoes) {
            pdf.append(String.format("%010d 00000 n \n", posicao));
        }
        pdf.append("trailer\n<< /Size ").append(objetos.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
