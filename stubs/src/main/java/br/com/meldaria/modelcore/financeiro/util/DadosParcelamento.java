package br.com.meldaria.modelcore.financeiro.util;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host's installment plan of a renegotiation: the titles it splits and how the
 * installments are formed (read by ParcelamentoRenegociacaoHelper.parcelar).
 */
public class DadosParcelamento {

    private final List<BigDecimal> titulos = new ArrayList<BigDecimal>();
    private double taxaJuros;
    private double taxaMulta;
    private int tipoCalcDescMulta;
    private int tipoParcelamento;
    private int tipoBaseNegociacao;
    private int tipoBaseVencimento;
    private int tipoFrequencia;
    private int qtdParcelas;
    private Timestamp dataBaseVencimento;
    private boolean jurosEmbutido;
    private boolean multaEmbutido;
    private boolean jurosNegoc;
    private boolean multaNegoc;
    private boolean copiarRateioParcelas;
    private boolean zerarJuroMulta;
    private boolean calcularJuros;
    private boolean manterNunota;

    public void addTitulo(BigDecimal nuFin) {
        titulos.add(nuFin);
    }

    public List<BigDecimal> getTitulos() {
        return titulos;
    }


    public void setTaxaJuros(double taxaJuros) {
        this.taxaJuros = taxaJuros;
    }

    public double getTaxaMulta() {
        return taxaMulta;
    }

    public void setTaxaMulta(double taxaMulta) {
        this.taxaMulta = taxaMulta;
    }


    public void setTipoCalcDescMulta(int tipoCalcDescMulta) {
        this.tipoCalcDescMulta = tipoCalcDescMulta;
    }


    public void setTipoParcelamento(int tipoParcelamento) {
        this.tipoParcelamento = tipoParcelamento;
    }


    public void setTipoBaseNegociacao(int tipoBaseNegociacao) {
        this.tipoBaseNegociacao = tipoBaseNegociacao;
    }


    public void setTipoBaseVencimento(int tipoBaseVencimento) {
        this.tipoBaseVencimento = tipoBaseVencimento;
    }


    public void setTipoFrequencia(int tipoFrequencia) {
        this.tipoFrequencia = tipoFrequencia;
    }

    public int getQtdParcelas() {
        return qtdParcelas;
    }

    public void setQtdParcelas(int qtdParcelas) {
        this.qtdParcelas = qtdParcelas;
    }

    public Timestamp getDataBaseVencimento() {
        return dataBaseVencimento;
    }

    public void setDataBaseVencimento(Timestamp dataBaseVencimento) {
        this.dataBaseVencimento = dataBaseVencimento;
    }


    public void setJurosEmbutido(boolean jurosEmbutido) {
        this.jurosEmbutido = jurosEmbutido;
    }


    public void setMultaEmbutido(boolean multaEmbutido) {
        this.multaEmbutido = multaEmbutido;
    }


    public void setJurosNegoc(boolean jurosNegoc) {
        this.jurosNegoc = jurosNegoc;
    }


    public void setMultaNegoc(boolean multaNegoc) {
        this.multaNegoc = multaNegoc;
    }


    public void setCopiarRateioParcelas(boolean copiarRateioParcelas) {
        this.copiarRateioParcelas = copiarRateioParcelas;
    }

    public boolean isZerarJuroMulta() {
        return zerarJuroMulta;
    }

    public void setZerarJuroMulta(boolean zerarJuroMulta) {
        this.zerarJuroMulta = zerarJuroMulta;
    }

    public boolean isCalcularJuros() {
        return calcularJuros;
    }

    public void setCalcularJuros(boolean calcularJuros) {
        this.calcularJuros = calcularJuros;
    }

    public boolean isManterNunota() {
        return manterNunota;
    }

    public void setManterNunota(boolean manterNunota) {
        this.manterNunota = manterNunota;
    }
}
