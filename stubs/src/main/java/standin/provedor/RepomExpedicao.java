/*
 * Provider stand-ins: Repom's freight-contract life cycle, the operations the add-on calls on
 * Expedição (/repomws/expedicao.asmx: ValidaAberturaContrato, EmiteContrato, CancelaContrato) and
 * on Integração (/repomintegracaows/integracao/integracao.asmx: InterrompeContrato,
 * AutorizaPagamento, IncluiMovimento, QuitaContrato). The request's data travels as XML text in
 * strXmlIn; the reply as in Repom (Result, strXmlOut, strXmlErr with erros/erro).
 *
 * Repom's contract number (processo_transporte_codigo) is derived from the client code and the
 * client's own process number (processo_cliente_codigo): client C, process P -> C * 1000000 + P;
 * its CIOT is that number with 12 digits. So each run gives the same numbers, and a later
 * operation can tell whether a contract number belongs to the client and process it names.
 */
package standin.provedor;

import java.io.StringReader;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public final class RepomExpedicao {

    public static final String ERRO_XML = "3";
    public static final String ERRO_CAMPO = "4";
    public static final String ERRO_CONTRATO = "5";
    public static final String ERRO_OPERACAO = "6";
    public static final String ERRO_VALIDACAO = "7";

    private static final long PROCESSOS_POR_CLIENTE = 1000000L;

    private RepomExpedicao() {
    }

    /**
     * ValidaAberturaContrato: checks what a new contract would carry. Per part: the card must be
     * given, the hired party's document must have 11 (CPF) or 14 (CNPJ) digits, the driver's CPF
     * 11, the plates the Brazilian pattern, the operation one of the client's (ConsultaOperacoes).
     * A part that passes is validado_antt 1; one that fails carries its X_erros/X_erro. No trailer
     * plate: carreta validado_antt 0 without error.
     */
    public static Resposta validaAberturaContrato(Requisicao req) {
        Element erros = new Element("erros");
        Long cliente = Repom.validarCliente(req, erros);
        Element entrada = cliente == null ? null : entrada(req, "valida_abertura_contrato", erros);
        if (entrada == null) {
            return Repom.resposta(req, false, null, erros);
        }
        Element saida = new Element("valida_abertura_contrato");

        Element cartao = new Element("cartao");
        cartao.addContent(new Element("cobra_taxa_ativacao").setText("0"));
        if (preenchido(entrada, "cartao") == null) {
            parteErro(cartao, "cartao", "Cartão não informado.");
        }
        saida.addContent(cartao);

        String documento = digitos(preenchido(entrada, "contratado_cnpj_cpf"));
        boolean contratadoValido = documento.length() == 11 || documento.length() == 14;
        Element contratado = parteAntt("contratado", contratadoValido);
        if (!contratadoValido) {
            parteErro(contratado, "contratado", "CPF/CNPJ do contratado inválido: " + texto(entrada, "contratado_cnpj_cpf"));
        }
        saida.addContent(contratado);

        Element motorista = new Element("motorista");
        if (digitos(preenchido(entrada, "motorista_cpf")).length() != 11) {
            parteErro(motorista, "motorista", "CPF do motorista inválido: " + texto(entrada, "motorista_cpf"));
        }
        saida.addContent(motorista);

        Element operacao = new Element("operacao");
        Long codOperacao = numero(preenchido(entrada, "operacao"));
        if (codOperacao == null || !Repom.operacoesDoCliente(cliente).contains(codOperacao)) {
            parteErro(operacao, "operacao", "Operação " + texto(entrada, "operacao") + " não cadastrada para o cliente " + cliente + ".");
        }
        saida.addContent(operacao);

        boolean veiculoValido = placaValida(preenchido(entrada, "veiculo_placa"));
        Element veiculo = parteAntt("veiculo", veiculoValido);
        if (!veiculoValido) {
            parteErro(veiculo, "veiculo", "Placa do veículo inválida: " + texto(entrada, "veiculo_placa"));
        }
        saida.addContent(veiculo);

        String placaCarreta = preenchido(entrada, "carreta_placa");
        Element carreta = parteAntt("carreta", placaCarreta != null && placaValida(placaCarreta));
        if (placaCarreta != null && !placaValida(placaCarreta)) {
            parteErro(carreta, "carreta", "Placa da carreta inválida: " + placaCarreta);
        }
        saida.addContent(carreta);
        return Repom.resposta(req, true, saida, null);
    }

    /**
     * EmiteContrato: opens the transport process. Needs the client's process number, one of the
     * client's operations, the route (roteiro_codigo, percurso_codigo), the hired party, the
     * tractor plate and the freight value. Replies processo_transporte with the contract number,
     * the client's process number and dados_viagem/ciot.
     */
    public static Resposta emiteContrato(Requisicao req) {
        Element erros = new Element("erros");
        Long cliente = Repom.validarCliente(req, erros);
        Element entrada = cliente == null ? null : entrada(req, "processo_transporte", erros);
        if (entrada == null) {
            return Repom.resposta(req, false, null, erros);
        }
        Long processo = numeroObrigatorio(entrada, "processo_cliente_codigo", erros);
        Long codOperacao = numeroObrigatorio(entrada, "operacao_codigo", erros);
        if (codOperacao != null && !Repom.operacoesDoCliente(cliente).contains(codOperacao)) {
            Repom.erro(erros, ERRO_OPERACAO, "Operação " + codOperacao + " não cadastrada para o cliente " + cliente + ".");
        }
        for (String campo : new String[] {"roteiro_codigo", "percurso_codigo"}) {
            Long codigo = numeroObrigatorio(entrada, campo, erros);
            if (codigo != null && codigo <= 0) {
                Repom.erro(erros, ERRO_CAMPO, "Campo " + campo + " não informado.");
            }
        }
        obrigatorio(entrada, "contratado_cnpj_cpf", erros);
        obrigatorio(entrada, "cavalo_placa", erros);
        obrigatorio(entrada, "valor_frete", erros);
        if (!erros.getChildren().isEmpty()) {
            return Repom.resposta(req, false, null, erros);
        }
        long contrato = contrato(cliente, processo);
        Element saida = new Element("processo_transporte");
        saida.addContent(new Element("processo_transporte_codigo").setText(String.valueOf(contrato)));
        saida.addContent(new Element("processo_cliente_codigo").setText(String.valueOf(processo)));
        Element viagem = new Element("dados_viagem");
        viagem.addContent(new Element("ciot").setText(String.format("%012d", contrato)));
        saida.addContent(viagem);
        return Repom.resposta(req, true, saida, null);
    }

    /** CancelaContrato: the contract of Contrato/processo_cliente_codigo; status 7 (cancelado). */
    public static Resposta cancelaContrato(Requisicao req) {
        return alterarStatus(req, "Contrato", "7");
    }

    /**
     * InterrompeContrato: interrupts the contract of interrompe_contrato/processo_cliente_codigo
     * for the motivo given. The stand-in holds no card balance, so nothing is recovered
     * (valor_recuperado 0.00, due today) and the interruption is total (tipo 1); the protocol is
     * the contract number followed by the motivo.
     */
    public static Resposta interrompeContrato(Requisicao req) {
        Element erros = new Element("erros");
        Long cliente = Repom.validarCliente(req, erros);
        Element entrada = cliente == null ? null : entrada(req, "interrompe_contrato", erros);
        if (entrada == null) {
            return Repom.resposta(req, false, null, erros);
        }
        Long contrato = contratoDoProcesso(cliente, entrada, erros);
        Long motivo = numeroObrigatorio(entrada, "motivo", erros);
        if (contrato == null || motivo == null) {
            return Repom.resposta(req, false, null, erros);
        }
        Element saida = new Element("interrompe_contrato");
        saida.addContent(new Element("processo_transporte_codigo").setText(String.valueOf(contrato)));
        saida.addContent(new Element("valor_recuperado").setText("0.00"));
        saida.addContent(new Element("valor_recuperado_data_vencimento").setText(data(new Date(), 0)));
        saida.addContent(new Element("interrupcao_tipo").setText("1"));
        saida.addContent(new Element("protocolo_interrupcao").setText(contrato + "-" + motivo));
        return Repom.resposta(req, true, saida, null);
    }

    /**
     * AutorizaPagamento: authorizes each autoriza_contrato's contract_codigo (a contract of this
     * client) to be paid after dias days (today + dias).
     */
    public static Resposta autorizaPagamento(Requisicao req) {
        Element erros = new Element("erros");
        Long cliente = Repom.validarCliente(req, erros);
        Element entrada = cliente == null ? null : entrada(req, "autoriza_contratos", erros);
        if (entrada == null) {
            return Repom.resposta(req, false, null, erros);
        }
        Element saida = new Element("autoriza_contratos");
        for (Object o : entrada.getChildren("autoriza_contrato")) {
            Element autoriza = (Element) o;
            Long contrato = contratoDoCliente(cliente, autoriza, "contrato_codigo", erros);
            Long dias = numeroObrigatorio(autoriza, "dias", erros);
            if (contrato == null || dias == null) {
                continue;
            }
            Element autorizado = new Element("autoriza_contrato");
            autorizado.addContent(new Element("codigo_contrato").setText(String.valueOf(contrato)));
            autorizado.addContent(new Element("data_pagamento").setText(data(new Date(), dias.intValue())));
            saida.addContent(autorizado);
        }
        if (saida.getChildren().isEmpty() && erros.getChildren().isEmpty()) {
            Repom.erro(erros, ERRO_CAMPO, "Campo autoriza_contrato não informado.");
        }
        if (!erros.getChildren().isEmpty()) {
            return Repom.resposta(req, false, null, erros);
        }
        return Repom.resposta(req, true, saida, null);
    }

    /**
     * IncluiMovimento: adds a Debito or Credito movement (movimento_codigo, valor) to the contract
     * movimento/processo_transporte_codigo; replies the movement as registered.
     */
    public static Resposta incluiMovimento(Requisicao req) {
        Element erros = new Element("erros");
        Long cliente = Repom.validarCliente(req, erros);
        Element entrada = cliente == null ? null : entrada(req, "movimento", erros);
        if (entrada == null) {
            return Repom.resposta(req, false, null, erros);
        }
        Long contrato = contratoDoCliente(cliente, entrada, "processo_transporte_codigo", erros);
        Long movimento = numeroObrigatorio(entrada, "movimento_codigo", erros);
        String valor = obrigatorio(entrada, "valor", erros);
        String tipo = obrigatorio(entrada, "tipo_operacao", erros);
        if (valor != null && decimal(valor) == null) {
            Repom.erro(erros, ERRO_CAMPO, "Valor do movimento inválido: " + valor);
        }
        if (tipo != null && !"Debito".equals(tipo) && !"Credito".equals(tipo)) {
            Repom.erro(erros, ERRO_CAMPO, "Tipo de operação inválido: " + tipo);
        }
        if (!erros.getChildren().isEmpty() || contrato == null || movimento == null) {
            return Repom.resposta(req, false, null, erros);
        }
        Element saida = new Element("movimento");
        saida.addContent(new Element("processo_transporte_codigo").setText(String.valueOf(contrato)));
        saida.addContent(new Element("movimento_codigo").setText(String.valueOf(movimento)));
        saida.addContent(new Element("valor").setText(decimal(valor).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()));
        saida.addContent(new Element("tipo_operacao").setText(tipo));
        return Repom.resposta(req, true, saida, null);
    }

    /**
     * QuitaContrato: settles the contract of processo_transporte/processo_cliente_codigo; the
     * receipt (recibo_quitacao) carries the process with status 6 (pago).
     */
    public static Resposta quitaContrato(Requisicao req) {
        Element erros = new Element("erros");
        Long cliente = Repom.validarCliente(req, erros);
        Element entrada = cliente == null ? null : entrada(req, "processo_transporte", erros);
        Long contrato = entrada == null ? null : contratoDoProcesso(cliente, entrada, erros);
        if (contrato == null) {
            return Repom.resposta(req, false, null, erros);
        }
        Element recibo = new Element("recibo_quitacao");
        recibo.addContent(processo(contrato, entrada.getChildTextTrim("processo_cliente_codigo"), "6"));
        return Repom.resposta(req, true, recibo, null);
    }

    private static Resposta alterarStatus(Requisicao req, String raiz, String status) {
        Element erros = new Element("erros");
        Long cliente = Repom.validarCliente(req, erros);
        Element entrada = cliente == null ? null : entrada(req, raiz, erros);
        Long contrato = entrada == null ? null : contratoDoProcesso(cliente, entrada, erros);
        if (contrato == null) {
            return Repom.resposta(req, false, null, erros);
        }
        return Repom.resposta(req, true, processo(contrato, entrada.getChildTextTrim("processo_cliente_codigo"), status), null);
    }

    private static Element processo(long contrato, String processoCliente, String status) {
        Element processo = new Element("processo_transporte");
        processo.addContent(new Element("processo_transporte_codigo").setText(String.valueOf(contrato)));
        processo.addContent(new Element("processo_cliente_codigo").setText(processoCliente));
        processo.addContent(new Element("processo_transporte_status").setText(status));
        return processo;
    }

    /**
     * The root element of the XML in strXmlIn when it is the one expected; otherwise null, with
     * Repom's error added.
     */
    private static Element entrada(Requisicao req, String raiz, Element erros) {
        String xml = req.textoPreenchido("strXmlIn");
        if (xml == null) {
            Repom.erro(erros, ERRO_XML, "Campo strXmlIn não informado.");
            return null;
        }
        try {
            Element elemento = new SAXBuilder().build(new StringReader(xml)).getRootElement();
            if (!raiz.equals(elemento.getName())) {
                Repom.erro(erros, ERRO_XML, "strXmlIn deve conter o elemento " + raiz + ", recebido " + elemento.getName() + ".");
                return null;
            }
            return elemento;
        } catch (Exception e) {
            Repom.erro(erros, ERRO_XML, "strXmlIn não é um XML válido: " + e.getMessage());
            return null;
        }
    }

    /**
     * The contract of the client's process number (processo_cliente_codigo). A contract number
     * sent along (processo_transporte_codigo) must be that same contract.
     */
    private static Long contratoDoProcesso(long cliente, Element entrada, Element erros) {
        Long processo = numeroObrigatorio(entrada, "processo_cliente_codigo", erros);
        if (processo == null) {
            return null;
        }
        long contrato = contrato(cliente, processo);
        String enviado = preenchido(entrada, "processo_transporte_codigo");
        if (enviado != null && !"null".equals(enviado) && !String.valueOf(contrato).equals(enviado)) {
            Repom.erro(erros, ERRO_CONTRATO, "Contrato " + enviado + " não corresponde ao processo " + processo + " do cliente " + cliente + ".");
            return null;
        }
        return contrato;
    }

    /** A contract number given in campo, which must be one of the client's contracts. */
    private static Long contratoDoCliente(long cliente, Element entrada, String campo, Element erros) {
        Long contrato = numeroObrigatorio(entrada, campo, erros);
        if (contrato == null) {
            return null;
        }
        if (contrato / PROCESSOS_POR_CLIENTE != cliente || contrato % PROCESSOS_POR_CLIENTE == 0) {
            Repom.erro(erros, ERRO_CONTRATO, "Contrato " + contrato + " não encontrado para o cliente " + cliente + ".");
            return null;
        }
        return contrato;
    }

    private static long contrato(long cliente, long processo) {
        return cliente * PROCESSOS_POR_CLIENTE + processo;
    }

    private static Element parteAntt(String nome, boolean validado) {
        Element parte = new Element(nome);
        Element antt = new Element("retorno_antt");
        antt.addContent(new Element("validado_antt").setText(validado ? "1" : "0"));
        parte.addContent(antt);
        return parte;
    }

    private static void parteErro(Element parte, String nome, String descricao) {
        Element lista = new Element(nome + "_erros");
        Element erro = new Element(nome + "_erro");
        erro.addContent(new Element("erro_codigo").setText(ERRO_VALIDACAO));
        erro.addContent(new Element("erro_descricao").setText(descricao));
        lista.addContent(erro);
        parte.addContent(lista);
    }

    private static String obrigatorio(Element entrada, String campo, Element erros) {
        String valor = preenchido(entrada, campo);
        if (valor == null) {
            Repom.erro(erros, ERRO_CAMPO, "Campo " + campo + " não informado.");
        }
        return valor;
    }

    private static Long numeroObrigatorio(Element entrada, String campo, Element erros) {
        String valor = obrigatorio(entrada, campo, erros);
        if (valor == null) {
            return null;
        }
        Long numero = numero(valor);
        if (numero == null) {
            Repom.erro(erros, ERRO_CAMPO, "Campo " + campo + " inválido: " + valor);
        }
        return numero;
    }

    /** The trimmed text of the first descendant named campo; null when absent, empty or "null". */
    private static String preenchido(Element entrada, String campo) {
        String valor = texto(entrada, campo);
        return valor == null || valor.isEmpty() || "null".equals(valor) ? null : valor;
    }

    private static String texto(Element entrada, String campo) {
        Element e = Requisicao.procurar(entrada, campo);
        return e == null ? null : e.getTextTrim();
    }

    private static Long numero(String valor) {
        try {
            return valor == null ? null : Long.valueOf(valor);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static BigDecimal decimal(String valor) {
        try {
            return new BigDecimal(valor);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String digitos(String valor) {
        return valor == null ? "" : valor.replaceAll("\\D", "");
    }

    private static boolean placaValida(String placa) {
        return placa != null && placa.toUpperCase().replace("-", "").matches("[A-Z]{3}[0-9][A-Z0-9][0-9]{2}");
    }

    private static String data(Date base, int dias) {
        Calendar c = Calendar.getInstance();
        c.setTime(base);
        c.add(Calendar.DAY_OF_MONTH, dias);
        return new SimpleDateFormat("dd/MM/yyyy").format(c.getTime());
    }
}
