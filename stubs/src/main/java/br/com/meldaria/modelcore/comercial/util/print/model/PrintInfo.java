package br.com.meldaria.modelcore.comercial.util.print.model;

import br.com.meldaria.sps.enumeration.DocTaste;
import br.com.meldaria.sps.enumeration.DocType;

import java.math.BigDecimal;

/** Stand-in for the host's print job description: the document, where and how to print it, and who asks. */
public class PrintInfo {

    private final byte[] documento;
    private final DocTaste formato;
    private final DocType tipo;
    private final String impressora;
    private final String nomeDocumento;
    private final int copias;
    private final BigDecimal codUsu;
    private final String nomeUsu;
    private final BigDecimal codEmp;
    private final String observacao;

    public PrintInfo(byte[] documento, DocTaste formato, DocType tipo, String impressora, String nomeDocumento, int copias,
            BigDecimal codUsu, String nomeUsu, BigDecimal codEmp, String observacao) {
        this.documento = documento;
        this.formato = formato;
        this.tipo = tipo;
        this.impressora = impressora;
        this.nomeDocumento = nomeDocumento;
        this.copias = copias;
        this.codUsu = codUsu;
        this.nomeUsu = nomeUsu;
        this.codEmp = codEmp;
        this.observacao = observacao;
    }

    public byte[] getDocumento() {
        return documento;
    }


    public DocType getTipo() {
        return tipo;
    }

    public String getImpressora() {
        return impressora;
    }


    public int getCopias() {
        return copias;
    }

    public BigDecimal getCodUsu() {
        return codUsu;
    }


    public BigDecimal getCodEmp() {
        return codEmp;
    }

    public String getObservacao() {
        return observacao;
    }
}
