/*
 * Reads one NOTFIS shipment record, held as fixed-width text lines in a NotaNotfis, and maps it
 * onto the fiscal-note objects returned by the ParsedNotaFiscal getters. The constructor only
 * stores the record. parsearDoSistema must run before the getters return anything but null, and it
 * picks column offsets from the record's versao: the Schneider 3.1 layout, the 5.0 layout, or a
 * default layout for every other value. Number and date columns go through copyAsBigDecimal and
 * copyAsDate, which turn blank numbers into zero and wrap conversion failures in an Exception that
 * names the bad text. Goods lines are not parsed into items; getJsonNF turns them into a JSON
 * product list instead, while item and financial parsing throw.
 */
package br.com.meldaria.logistica.helper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;

public class ParsedNotasNotfis extends ParsedNotaFiscal {

    /**
     * Compared by equals against NotaNotfis.versao in parsearDoSistema. VERSAO_31 has no branch of
     * its own, so a "3.1" record uses the default layout.
     */
    public static final String VERSAO_31 = "3.1";
    public static final String VERSAO_31_SCHNEIDER = "3.1SCHNEIDER";
    public static final String VERSAO_50 = "5.0";
    /**
     * copyAsDate picks between these by field width: 6-character dates use the two-digit-year
     * pattern and all others the four-digit one.
     */
    private SimpleDateFormat sdfddMMyyyy = new SimpleDateFormat("ddMMyyyy");
    private SimpleDateFormat sdfddMMyy = new SimpleDateFormat("ddMMyy");
    private Destinatario destinatario;
    private Emitente emitente;
    private TransportadoraNotaFiscal transportadora;
    private DiversosNotaFiscal diversos;
    /**
     * itens and financeiros are private and no method of this class assigns them, so their getters
     * return null.
     */
    private Collection<ItemNotaFiscal> itens;
    private Collection<FinanceiroNotaFiscal> financeiros;
    private ParserConfig parserConfig;
    private Retirada retirada;
    private Entrega entrega;
    /**
     * Access key, copied untrimmed as 44 characters from dadosNota at an offset that depends on
     * the layout.
     */
    private String infNfeId;
    private NotaNotfis nota;
    /**
     * Set by parsearDoSistema or by the setters. In the default layout cfopNota stays null when
     * dadosComplementares is empty.
     */
    private String cfopNota;
    private String prodPredominante;

    /**
     * Only stores the record and a default ParserConfig; no column is read until parsearDoSistema
     * runs.
     */
    public ParsedNotasNotfis(NotaNotfis nota) throws Exception {
        this.nota = nota;
        parserConfig = new ParserConfig();
    }

    /**
     * Builds every part object from scratch on each call, so a second call discards earlier
     * values, including those given to the setters. Offsets are position and length pairs passed
     * to StringUtils.copy. CEP fields keep only their digits, names and addresses are trimmed, and
     * CNPJ/CPF and access-key columns are left untrimmed.
     */
    public void parsearDoSistema() throws Exception {
        destinatario = new Destinatario();
        emitente = new Emitente();
        transportadora = new TransportadoraNotaFiscal();
        // The vehicle and the volume are reached through local references, so assigning
        // veicTransp.placa and the volume fields inside the branches still changes what
        // transportadora holds.
        VeiculoTransportadora veicTransp = new VeiculoTransportadora();
        transportadora.veiculoTransp = veicTransp;
        transportadora.reboques = new ArrayList<>();
        VolumesTransportadora volume = new VolumesTransportadora();
        // hasVolInfo is true in every layout, even when the volume columns are blank and parse to
        // zero.
        volume.hasVolInfo = true;
        diversos = new DiversosNotaFiscal();
        retirada = new Retirada();
        entrega = new Entrega();

        // Schneider layout: the issuer name comes from the file header instead of the shipper
        // line. Issuer bairro and the ICMS value are not read, and retirada and entrega stay as
        // empty objects.
        if (ParsedNotasNotfis.VERSAO_31_SCHNEIDER.equals(nota.versao)) {
            destinatario.cnpjCpf = StringUtils.copy(nota.dadosDestinatario, 39, 14);
            destinatario.nomeRazao = StringUtils.copy(nota.dadosDestinatario, 4, 35).trim();
            destinatario.endereco = StringUtils.copy(nota.dadosDestinatario, 68, 35).trim();
            destinatario.bairro = StringUtils.copy(nota.dadosDestinatario, 103, 15).trim();
            destinatario.cep = StringUtils.replaceAll(StringUtils.copy(nota.dadosDestinatario, 153, 9), "[^0-9]", "").trim();
            destinatario.cidade = StringUtils.copy(nota.dadosDestinatario, 118, 35).trim();
            destinatario.uf = StringUtils.copy(nota.dadosDestinatario, 171, 9).trim();
            destinatario.ie = StringUtils.copy(nota.dadosDestinatario, 53, 15).trim();

            emitente.cnpjCpf = StringUtils.copy(nota.dadosEmbarcadora, 4, 14);
            emitente.nomeRazao = StringUtils.copy(nota.cabecalhoArquivo, 4, 35).trim();
            emitente.endereco = StringUtils.copy(nota.dadosEmbarcadora, 33, 35).trim();
            emitente.cep = StringUtils.replaceAll(StringUtils.copy(nota.dadosEmbarcadora, 103, 9), "[^0-9]", "").trim();
            emitente.cidade = StringUtils.copy(nota.dadosEmbarcadora, 68, 35).trim();
            emitente.uf = StringUtils.copy(nota.dadosEmbarcadora, 112, 9).trim();
            emitente.ie = StringUtils.copy(nota.dadosEmbarcadora, 18, 15).trim();

            infNfeId = StringUtils.copy(nota.dadosNota, 173, 44);
            transportadora.modFrete = getModFrete(StringUtils.copy(nota.dadosNota, 29, 1));
            veicTransp.placa = StringUtils.copy(nota.dadosNota, 150, 7);
            // Seven digits with two implied decimals, so "0001200" becomes 12.00. This layout has
            // a single weight column, which is reused as the gross weight below.
            volume.qtdvol = copyAsBigDecimal(nota.dadosNota, 77, 7, 2);
            volume.peso = copyAsBigDecimal(nota.dadosNota, 99, 7, 2);
            volume.pesoBruto = volume.peso;

            // Six-character date, so copyAsDate parses it as ddMMyy.
            diversos.dtNeg = copyAsDate(nota.dadosNota, 41, 6);
            // Thirteen digits with two implied decimals: "0000000123456" becomes 1234.56.
            diversos.vlrNota = copyAsBigDecimal(nota.dadosNota, 84, 13, 2);

            cfopNota = StringUtils.copy(nota.dadosNota, 217, 4).trim();
            prodPredominante = StringUtils.copy(nota.dadosNota, 47, 15).trim();
            diversos.serieNota = StringUtils.copy(nota.dadosNota, 30, 3).trim();
            // Zero decimals, so "00001234" becomes 1234 and the leading zeros are dropped.
            diversos.numNota = copyAsBigDecimal(nota.dadosNota, 33, 8, 0);

            // As bases de cálculo assumem o valor total da nota.
            diversos.baseIcms = diversos.vlrNota;
            diversos.baseSubstiT = diversos.vlrNota;
            // This layout has no substitution-value column, so the value is fixed at zero.
            diversos.vlrSubst = BigDecimal.ZERO;

        } else if (ParsedNotasNotfis.VERSAO_50.equals(nota.versao)) {
            destinatario.cnpjCpf = StringUtils.copy(nota.dadosDestinatario, 54, 14);
            destinatario.nomeRazao = StringUtils.copy(nota.dadosDestinatario, 4, 50).trim();
            destinatario.endereco = StringUtils.copy(nota.dadosDestinatario, 98, 50).trim();
            destinatario.bairro = StringUtils.copy(nota.dadosDestinatario, 148, 35).trim();
            destinatario.cep = StringUtils.replaceAll(StringUtils.copy(nota.dadosDestinatario, 218, 9), "[^0-9]", "").trim();
            destinatario.cidade = StringUtils.copy(nota.dadosDestinatario, 183, 35).trim();
            destinatario.uf = StringUtils.copy(nota.dadosDestinatario, 236, 9).trim();
            destinatario.ie = StringUtils.copy(nota.dadosDestinatario, 68, 15).trim();

            emitente.cnpjCpf = StringUtils.copy(nota.dadosEmbarcadora, 54, 14);
            emitente.nomeRazao = StringUtils.copy(nota.dadosEmbarcadora, 4, 50).trim();
            emitente.endereco = StringUtils.copy(nota.dadosEmbarcadora, 113, 50).trim();
            emitente.bairro = StringUtils.copy(nota.dadosEmbarcadora, 163, 35).trim();
            emitente.cep = StringUtils.replaceAll(StringUtils.copy(nota.dadosEmbarcadora, 233, 9), "[^0-9]", "").trim();
            emitente.cidade = StringUtils.copy(nota.dadosEmbarcadora, 198, 35).trim();
            emitente.uf = StringUtils.copy(nota.dadosEmbarcadora, 251, 9).trim();
            emitente.ie = StringUtils.copy(nota.dadosEmbarcadora, 68, 15).trim();

            infNfeId = StringUtils.copy(nota.dadosNota, 239, 44);
            transportadora.modFrete = getModFrete(StringUtils.copy(nota.dadosNota, 64, 1));
            veicTransp.placa = StringUtils.copy(nota.dadosNota, 145, 7);
            volume.qtdvol = copyAsBigDecimal(nota.valoresNota, 4, 6, 2);
            volume.peso = copyAsBigDecimal(nota.valoresNota, 21, 7, 2);
            volume.pesoBruto = copyAsBigDecimal(nota.valoresNota, 12, 7, 2);

            // Eight-character date, parsed as ddMMyyyy.
            diversos.dtNeg = copyAsDate(nota.dadosNota, 16, 8);
            diversos.vlrNota = copyAsBigDecimal(nota.valoresNota, 67, 13, 2);

            cfopNota = StringUtils.copy(nota.dadosNota, 86, 4).trim();
            prodPredominante = StringUtils.copy(nota.dadosNota, 24, 15).trim();
            diversos.serieNota = StringUtils.copy(nota.dadosNota, 4, 3).trim();
            diversos.numNota = copyAsBigDecimal(nota.dadosNota, 7, 8, 0);
            diversos.vlrIcms = copyAsBigDecimal(nota.valoresNota, 142, 13, 2);
            diversos.baseIcms = copyAsBigDecimal(nota.valoresNota, 127, 13, 2);
            diversos.baseSubstiT = copyAsBigDecimal(nota.valoresNota, 157, 13, 2);
            diversos.vlrSubst = copyAsBigDecimal(nota.valoresNota, 172, 13, 2);

            // Pickup and delivery parties are read only when their lines are present. Otherwise
            // retirada and entrega keep null fields.
            if (StringUtils.isNotEmpty(nota.dadosConsignatario)) {
                retirada.cnpjCpf = StringUtils.copy(nota.dadosConsignatario, 54, 14);
                retirada.nomeRazao = StringUtils.copy(nota.dadosConsignatario, 4, 50).trim();
                retirada.endereco = StringUtils.copy(nota.dadosConsignatario, 83, 50).trim();
                retirada.bairro = StringUtils.copy(nota.dadosConsignatario, 133, 35).trim();
                retirada.cep = StringUtils.replaceAll(StringUtils.copy(nota.dadosConsignatario, 203, 9), "[^0-9]", "").trim();
                retirada.cidade = StringUtils.copy(nota.dadosConsignatario, 168, 35).trim();
                retirada.uf = StringUtils.copy(nota.dadosConsignatario, 221, 9).trim();
                // The phone keeps its digits in place: [^0-9] characters become spaces instead of
                // being removed as in the CEP, so "(11) 5555-1234" ends as "11  5555 1234" once
                // the outer spaces are trimmed.
                retirada.telefone = StringUtils.replaceAll(StringUtils.copy(nota.dadosConsignatario, 230, 35), "[^0-9]", " ").trim();
                retirada.ie = StringUtils.copy(nota.dadosConsignatario, 68, 15).trim();
            }

            if (StringUtils.isNotEmpty(nota.dadosRedespacho)) {
                entrega.cnpjCpf = StringUtils.copy(nota.dadosRedespacho, 54, 14);
                entrega.nomeRazao = StringUtils.copy(nota.dadosRedespacho, 4, 50).trim();
                entrega.endereco = StringUtils.copy(nota.dadosRedespacho, 83, 50).trim();
                entrega.bairro = StringUtils.copy(nota.dadosRedespacho, 133, 35).trim();
                entrega.cep = StringUtils.replaceAll(StringUtils.copy(nota.dadosRedespacho, 203, 9), "[^0-9]", "").trim();
                entrega.cidade = StringUtils.copy(nota.dadosRedespacho, 168, 35).trim();
                entrega.uf = StringUtils.copy(nota.dadosRedespacho, 221, 9).trim();
                entrega.telefone = StringUtils.replaceAll(StringUtils.copy(nota.dadosRedespacho, 230, 35), "[^0-9]", " ").trim();
                entrega.ie = StringUtils.copy(nota.dadosRedespacho, 68, 15).trim();
            }

        } else {
            destinatario.cnpjCpf = StringUtils.copy(nota.dadosDestinatario, 44, 14);
            destinatario.nomeRazao = StringUtils.copy(nota.dadosDestinatario, 4, 40).trim();
            destinatario.endereco = StringUtils.copy(nota.dadosDestinatario, 73, 40).trim();
            destinatario.bairro = StringUtils.copy(nota.dadosDestinatario, 113, 20).trim();
            destinatario.cep = StringUtils.replaceAll(StringUtils.copy(nota.dadosDestinatario, 168, 9), "[^0-9]", "").trim();
            destinatario.cidade = StringUtils.copy(nota.dadosDestinatario, 133, 35).trim();
            destinatario.uf = StringUtils.copy(nota.dadosDestinatario, 186, 9).trim();
            destinatario.ie = StringUtils.copy(nota.dadosDestinatario, 58, 15).trim();

            emitente.cnpjCpf = StringUtils.copy(nota.dadosEmbarcadora, 4, 14);
            // In this layout the issuer name comes after the address, city and state columns, at
            // offset 134.
            emitente.nomeRazao = StringUtils.copy(nota.dadosEmbarcadora, 134, 40).trim();
            emitente.endereco = StringUtils.copy(nota.dadosEmbarcadora, 33, 40).trim();
            emitente.cep = StringUtils.replaceAll(StringUtils.copy(nota.dadosEmbarcadora, 108, 9), "[^0-9]", "").trim();
            emitente.cidade = StringUtils.copy(nota.dadosEmbarcadora, 73, 35).trim();
            emitente.uf = StringUtils.copy(nota.dadosEmbarcadora, 117, 9).trim();

            infNfeId = StringUtils.copy(nota.dadosNota, 239, 44);
            transportadora.modFrete = getModFrete(StringUtils.copy(nota.dadosNota, 29, 1));
            veicTransp.placa = StringUtils.copy(nota.dadosNota, 145, 7);
            volume.qtdvol = copyAsBigDecimal(nota.dadosNota, 79, 7, 2);
            volume.peso = copyAsBigDecimal(nota.dadosNota, 101, 7, 2);
            volume.pesoBruto = volume.peso;

            diversos.dtNeg = copyAsDate(nota.dadosNota, 41, 8);
            diversos.vlrNota = copyAsBigDecimal(nota.dadosNota, 86, 13, 2);
            // The ICMS value uses ten digits with two decimals, unlike the thirteen used for the
            // note total.
            diversos.vlrIcms = copyAsBigDecimal(nota.dadosNota, 214, 10, 2);

            prodPredominante = StringUtils.copy(nota.dadosNota, 49, 15).trim();
            if (StringUtils.isNotEmpty(nota.dadosComplementares)) {
                cfopNota = StringUtils.copy(nota.dadosComplementares, 4, 4).trim();
            }

            diversos.serieNota = StringUtils.copy(nota.dadosNota, 30, 3).trim();
            diversos.numNota = copyAsBigDecimal(nota.dadosNota, 33, 8, 0);

            // As bases de cálculo assumem o valor total da nota.
            diversos.baseIcms = diversos.vlrNota;
            diversos.baseSubstiT = diversos.vlrNota;
            // As in the Schneider layout, there is no substitution-value column, so the value is
            // zero.
            diversos.vlrSubst = BigDecimal.ZERO;

            if (StringUtils.isNotEmpty(nota.dadosConsignatario)) {
                retirada.cnpjCpf = StringUtils.copy(nota.dadosConsignatario, 44, 14);
                retirada.nomeRazao = StringUtils.copy(nota.dadosConsignatario, 4, 40).trim();
                retirada.endereco = StringUtils.copy(nota.dadosConsignatario, 73, 40).trim();
                retirada.bairro = StringUtils.copy(nota.dadosConsignatario, 113, 20).trim();
                retirada.cep = StringUtils.replaceAll(StringUtils.copy(nota.dadosConsignatario, 168, 9), "[^0-9]", "").trim();
                retirada.cidade = StringUtils.copy(nota.dadosConsignatario, 133, 35).trim();
                retirada.uf = StringUtils.copy(nota.dadosConsignatario, 186, 9).trim();
                retirada.telefone = StringUtils.replaceAll(StringUtils.copy(nota.dadosConsignatario, 195, 35), "[^0-9]", " ").trim();
                retirada.ie = StringUtils.copy(nota.dadosConsignatario, 58, 15).trim();
            }

            if (StringUtils.isNotEmpty(nota.dadosRedespacho)) {
                entrega.cnpjCpf = StringUtils.copy(nota.dadosRedespacho, 44, 14);
                entrega.nomeRazao = StringUtils.copy(nota.dadosRedespacho, 4, 40).trim();
                entrega.endereco = StringUtils.copy(nota.dadosRedespacho, 73, 40).trim();
                entrega.bairro = StringUtils.copy(nota.dadosRedespacho, 113, 20).trim();
                entrega.cep = StringUtils.replaceAll(StringUtils.copy(nota.dadosRedespacho, 168, 9), "[^0-9]", "").trim();
                entrega.cidade = StringUtils.copy(nota.dadosRedespacho, 133, 35).trim();
                entrega.uf = StringUtils.copy(nota.dadosRedespacho, 186, 9).trim();
                entrega.telefone = StringUtils.replaceAll(StringUtils.copy(nota.dadosRedespacho, 199, 35), "[^0-9]", " ").trim();
                entrega.ie = StringUtils.copy(nota.dadosRedespacho, 58, 15).trim();
            }
        }

        // Every layout produces exactly one volume entry per note, built from the columns read
        // above.
        Collection<VolumesTransportadora> volumes = new ArrayList<>();
        volumes.add(volume);
        transportadora.volumes = volumes;

        // The product value is taken as the whole note value, and the document model is fixed at
        // 55 for every layout.
        diversos.vlrProd = diversos.vlrNota;
        diversos.modDoc = BigDecimal.valueOf(55);
    }

    /**
     * Maps the one-character freight flag: "C" gives "0", "F" gives "1", and anything else,
     * including blank or null, gives "2".
     */
    private String getModFrete(String cifFob) {
        if ("C".equals(cifFob)) return "0";
        if ("F".equals(cifFob)) return "1";
        else return "2";
    }

    /**
     * Always throws, so callers must not rely on financial parsing for this source.
     */
    @Override
    void parseFinanceiro() throws Exception {
        throw new Exception("Parseamento de financeiro não implementado para arquivo notfis.");
    }

    @Override
    public ParserConfig getParserConfig() {
        return parserConfig;
    }

    @Override
    public String getInfNfeId() {
        return infNfeId;
    }

    @Override
    public Destinatario getDestinatario() {
        return destinatario;
    }

    @Override
    public Emitente getEmitente() {
        return emitente;
    }

    @Override
    public TransportadoraNotaFiscal getTransportadora() {
        return transportadora;
    }

    @Override
    public DiversosNotaFiscal getDiversos() {
        return diversos;
    }

    /**
     * Returns a field this class never assigns, so the result is null. Goods data is exposed only
     * through getJsonNF.
     */
    @Override
    public Collection<ItemNotaFiscal> getItens() {
        return itens;
    }

    @Override
    public Collection<FinanceiroNotaFiscal> getFinanceiros() {
        return financeiros;
    }

    @Override
    public Retirada getRetirada() {
        return retirada;
    }

    @Override
    public Entrega getEntrega() {
        return entrega;
    }

    /**
     * Always throws. Goods lines are read by getJsonNF instead.
     */
    @Override
    void parseItens() throws Exception {
        throw new Exception("Parseamento de itens não implementado para busca em arquivo notfis.");
    }

    @Override
    public String getCfopNota() {
        return cfopNota;
    }

    @Override
    public String getProdPredominante() {
        return prodPredominante;
    }

    /**
     * Overrides the value parsearDoSistema read; a later parsearDoSistema call overwrites it
     * again.
     */
    @Override
    public void setProdPredominante(String prodPred) {
        this.prodPredominante = prodPred;
    }

    @Override
    public void setCfopNota(String cfop) {
        this.cfopNota = cfop;
    }

    /**
     * Builds {"PRODUTOSERVICO": [...]} from the goods lines, and gives an empty array when there
     * are none. Each line holds four 52-character slots at offsets 4, 56, 108 and 160, and each
     * slot adds at most one product.
     */
    @Override
    JsonObject getJsonNF() throws Exception {
        JsonObject notaJson = new JsonObject();
        JsonArray produtos = new JsonArray();

        for (String linhaMercadoria : nota.dadosMercadorias) {
            Collection<String> strMercadorias = new ArrayList<>();

            strMercadorias.add(StringUtils.copy(linhaMercadoria, 4, 52));
            strMercadorias.add(StringUtils.copy(linhaMercadoria, 56, 52));
            strMercadorias.add(StringUtils.copy(linhaMercadoria, 108, 52));
            strMercadorias.add(StringUtils.copy(linhaMercadoria, 160, 52));

            for (String strMercadoria : strMercadorias) {
                // The quantity has 7 characters with 2 implied decimals, so "0000150" is 1.50.
                BigDecimal qtdVolumes = copyAsBigDecimal(strMercadoria, 1, 7, 2);
                // intValue truncates, so a slot whose quantity is below 1 is skipped: "0000050"
                // reads as 0.50 and gives 0. Blank slots that parse to zero are skipped too.
                if (qtdVolumes.intValue() > 0) {
                    // Unit and description are added untrimmed, so they keep any padding from the
                    // fixed-width slot.
                    String unidade = StringUtils.copy(strMercadoria, 8, 15);
                    String descricao = StringUtils.copy(strMercadoria, 23, 30);
                    JsonObject item = new JsonObject();
                    item.addProperty("DESCRICAO", descricao);
                    item.addProperty("QTD", qtdVolumes);
                    item.addProperty("UNIDADE", unidade);
                    produtos.add(item);
                }
            }
        }
        notaJson.add("PRODUTOSERVICO", produtos);
        return notaJson;
    }

    /**
     * Reads qtd characters at pos and moves the decimal point left by decimais, dividing by
     * 10^decimais under BigDecimalUtil.MATH_CTX: "0012345" with 2 gives 123.45. An empty copy
     * yields zero, and any text BigDecimal rejects is rethrown with that text in the message.
     */
    private BigDecimal copyAsBigDecimal(String val, int pos, int qtd, int decimais) throws Exception {
        String strValor = StringUtils.copy(val, pos, qtd);
        if (StringUtils.isEmpty(strValor)) {
            return BigDecimal.ZERO;
        } else {
            try {
                return new BigDecimal(strValor).divide(BigDecimal.TEN.pow(decimais), BigDecimalUtil.MATH_CTX);
            } catch (Exception e) {
                throw new Exception("Falha ao converter o texto " + strValor + " para número: " + e.getMessage());
            }
        }
    }

    /**
     * Width picks the pattern: 6 uses ddMMyy and anything else ddMMyyyy, so "15032024" with width
     * 8 gives 15 March 2024 at midnight in the default time zone. Parse errors, including empty
     * text, are rethrown with the text in the message.
     */
    private Timestamp copyAsDate(String val, int pos, int qtd) throws Exception {
        String strData = StringUtils.copy(val, pos, qtd);
        try {
            return new Timestamp((qtd == 6 ? sdfddMMyy : sdfddMMyyyy).parse(strData).getTime());
        } catch (Exception e) {
            throw new Exception("Falha ao converter o texto " + strData + " para data: " + e.getMessage());
        }
    }

    /**
     * Raw record lines for one note, read by position. The fields are package-private, so only
     * code in this package can fill them. dadosMercadorias starts as an empty list, so getJsonNF
     * can loop over it without a null check.
     */
    public static class NotaNotfis {

        String versao;
        String cabecalhoArquivo;
        String cabecalhoDocumento;
        String dadosEmbarcadora;
        String dadosDestinatario;
        String dadosNota;
        String valoresNota;
        String dadosComplementares;
        Collection<String> dadosMercadorias = new ArrayList<>();
        String dadosConsignatario;
        String dadosRedespacho;
        String dadosResponsavelFrete;
    }
}
