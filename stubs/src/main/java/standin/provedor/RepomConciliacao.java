/*
 * Provider stand-ins: Repom's Conciliação web service (/repomWS/Conciliacao.asmx, namespace
 * http://www.repom.com.br/RepomWS/IntegracaoArquivos), the two daily files IntegracaoRepomJob reads:
 * EmiteFinanceiro (what Repom paid on a movement day) and EmiteContabil (what it withheld). Both
 * answer <Op>Result and the file as fixed-width lines inside strXmlOut (<financeiro> / <contabil>),
 * or Repom's errors in strXmlErr (see Repom). EmiteFinanceiro takes Cliente, strAssinatura and
 * DataMovimento; EmiteContabil strCliente, strAssinaturaDigital and strDataMovimento (dd/MM/yyyy).
 *
 * The stand-in keeps no record of the contracts issued, so the day's file is computed from the
 * movement date D alone, by this rule:
 * - Repom settled one contract of the client on D: the one whose client code (processo_cliente_codigo,
 *   which the add-on sends from TmsPagamentoAfretamento.CODIGO and matches back to it and to
 *   TmsAfretamento.CODPGTO) is D written yyyyMMdd, e.g. 20250310 for 10/03/2025;
 * - its freight is 1000.00 times the day of the month of D (10000.00 on 10/03/2025), of which Repom
 *   paid 40% as advance, withheld INSS 2.2%, SEST 0.3%, SENAT 0.2% and IRRF 1.5% of it, and paid
 *   the rest as balance.
 * So an example whose contract has that code and titles of those values is the one Repom reports.
 *
 * Line layouts (positions from 1, as RepomHelper.copy reads them; fields the add-on does not read
 * are blank):
 * - financeiro (72): 1-3 record "001", 13-30 client code, 41-43 payment 001 advance / 003 balance,
 *   45-56 value, 57-64 movement date and 65-72 payment date (ddMMyyyy, both D).
 * - contabil (231): 13-30 client code, 54-78 SEST / SENAT / INSS / IRRF, 80-91 value, 92-105
 *   date ddMMyyyy (D). SEST comes before SENAT: the add-on adds it to the SENAT line.
 * Values are 12 characters, zero-padded, two decimals. The lines are joined by line breaks, which
 * the reply carries escaped (&#10;) as an XML writer that keeps them does: the add-on reads the
 * reply line by line and joins the lines without a separator.
 */
package standin.provedor;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public final class RepomConciliacao {

    public static final String ERRO_DATA = "3";

    private static final BigDecimal FRETE_POR_DIA = new BigDecimal("1000.00");
    private static final BigDecimal ADIANTAMENTO = new BigDecimal("0.40");
    private static final String[] RETENCOES = {"SEST", "SENAT", "INSS", "IRRF"};
    private static final BigDecimal[] ALIQUOTAS = {new BigDecimal("0.003"), new BigDecimal("0.002"),
            new BigDecimal("0.022"), new BigDecimal("0.015")};

    private RepomConciliacao() {
    }

    /** EmiteFinanceiro: the advance (001) and the balance (003) Repom paid on D. */
    public static Resposta emiteFinanceiro(Requisicao req) {
        Element erros = new Element("erros");
        Date data = validar(req, "Cliente", "strAssinatura", "DataMovimento", erros);
        if (data == null) {
            return Repom.resposta(req, false, null, erros);
        }
        String contrato = new SimpleDateFormat("yyyyMMdd").format(data);
        String dia = new SimpleDateFormat("ddMMyyyy").format(data);
        BigDecimal frete = frete(data);
        BigDecimal adiantamento = percentual(frete, ADIANTAMENTO);
        BigDecimal saldo = frete.subtract(adiantamento);
        for (BigDecimal aliquota : ALIQUOTAS) {
            saldo = saldo.subtract(percentual(frete, aliquota));
        }
        List<String> linhas = new ArrayList<String>();
        linhas.add(linhaFinanceiro(contrato, "001", adiantamento, dia));
        linhas.add(linhaFinanceiro(contrato, "003", saldo, dia));
        return respostaComArquivo(req, "financeiro", linhas);
    }

    /** EmiteContabil: the SEST, SENAT, INSS and IRRF Repom withheld on D. */
    public static Resposta emiteContabil(Requisicao req) {
        Element erros = new Element("erros");
        Date data = validar(req, "strCliente", "strAssinaturaDigital", "strDataMovimento", erros);
        if (data == null) {
            return Repom.resposta(req, false, null, erros);
        }
        String contrato = new SimpleDateFormat("yyyyMMdd").format(data);
        String dia = new SimpleDateFormat("ddMMyyyy").format(data);
        BigDecimal frete = frete(data);
        List<String> linhas = new ArrayList<String>();
        for (int i = 0; i < RETENCOES.length; i++) {
            StringBuilder linha = new StringBuilder(espacos(231));
            colocar(linha, 13, 18, contrato);
            colocar(linha, 54, 25, RETENCOES[i]);
            colocar(linha, 80, 12, valor(percentual(frete, ALIQUOTAS[i])));
            colocar(linha, 92, 14, dia);
            linhas.add(linha.toString());
        }
        return respostaComArquivo(req, "contabil", linhas);
    }

    /**
     * The movement date when the client code is a positive integer, the signature is filled and
     * the date is dd/MM/yyyy; otherwise null, with the first failed check in erros (as
     * Repom.validarCliente, under this operation's parameter names).
     */
    private static Date validar(Requisicao req, String campoCliente, String campoAssinatura, String campoData, Element erros) {
        if (Repom.validarCliente(req, campoCliente, campoAssinatura, erros) == null) {
            return null;
        }
        String data = req.textoPreenchido(campoData);
        SimpleDateFormat formato = new SimpleDateFormat("dd/MM/yyyy");
        formato.setLenient(false);
        try {
            return formato.parse(data == null ? "" : data);
        } catch (ParseException e) {
            Repom.erro(erros, ERRO_DATA, data == null ? "Data do movimento não informada." : "Data do movimento inválida: " + data);
            return null;
        }
    }

    private static BigDecimal frete(Date data) {
        Calendar c = Calendar.getInstance();
        c.setTime(data);
        return FRETE_POR_DIA.multiply(BigDecimal.valueOf(c.get(Calendar.DAY_OF_MONTH)));
    }

    private static BigDecimal percentual(BigDecimal valor, BigDecimal aliquota) {
        return valor.multiply(aliquota).setScale(2, RoundingMode.HALF_UP);
    }

    private static String linhaFinanceiro(String contrato, String tipo, BigDecimal valor, String dia) {
        StringBuilder linha = new StringBuilder(espacos(72));
        colocar(linha, 1, 3, "001");
        colocar(linha, 13, 18, contrato);
        colocar(linha, 41, 3, tipo);
        colocar(linha, 45, 12, valor(valor));
        colocar(linha, 57, 8, dia);
        colocar(linha, 65, 8, dia);
        return linha.toString();
    }

    private static String valor(BigDecimal valor) {
        String texto = valor.setScale(2, RoundingMode.HALF_UP).toPlainString();
        return espacos(12 - texto.length()).replace(' ', '0') + texto;
    }

    private static String espacos(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(' ');
        }
        return sb.toString();
    }

    /** Writes texto at position pos (from 1), left-aligned in a field of tamanho characters. */
    private static void colocar(StringBuilder linha, int pos, int tamanho, String texto) {
        int n = Math.min(texto.length(), tamanho);
        linha.replace(pos - 1, pos - 1 + n, texto.substring(0, n));
    }

    /**
     * Result true and strXmlOut holding <arquivo> with the lines joined by line breaks. Written
     * raw (Repom.resposta's compact output would squeeze the lines' blanks), each line break as
     * &#10;.
     */
    private static Resposta respostaComArquivo(Requisicao req, String arquivo, List<String> linhas) {
        Element operacao = req.getOperacaoSoap();
        Namespace ns = Namespace.getNamespace(operacao.getNamespaceURI());
        Element resposta = new Element(operacao.getName() + "Response", ns);
        resposta.addContent(new Element(operacao.getName() + "Result", ns).setText("true"));
        Element conteudo = new Element(arquivo).setText(String.join("\n", linhas));
        resposta.addContent(new Element("strXmlOut", ns).setText(new XMLOutputter(Format.getRawFormat().setLineSeparator("\n")).outputString(conteudo)));
        resposta.addContent(new Element("strXmlErr", ns).setText(""));
        Namespace soap = Namespace.getNamespace("soap", req.getNamespaceEnvelope());
        Element envelope = new Element("Envelope", soap);
        Element body = new Element("Body", soap);
        envelope.addContent(body);
        body.addContent(resposta);
        XMLOutputter saida = new XMLOutputter(Format.getRawFormat().setLineSeparator("\n")) {
            @Override
            public String escapeElementEntities(String texto) {
                return super.escapeElementEntities(texto).replace("\n", "&#10;");
            }
        };
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + saida.outputString(envelope);
        String tipo = "http://www.w3.org/2003/05/soap-envelope".equals(soap.getURI()) ? "application/soap+xml; charset=utf-8" : "text/xml; charset=utf-8";
        return new Resposta(200, tipo, xml);
    }
}
