package br.com.meldaria.modelcore.financeiro.util;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * Stand-in for the host's settlement data of one financial title: what BaixaHelper.montaDadosBaixa
 * reads from the title and BaixaHelper.baixar writes back, grouped as the host groups it.
 */
public class DadosBaixa {

    private BigDecimal nuFin;
    private Timestamp dataBaixa;
    private final ValoresBaixa valoresBaixa = new ValoresBaixa();
    private final DadosAdicionais dadosAdicionais = new DadosAdicionais();
    private final DadosBancarios dadosBancarios = new DadosBancarios();
    private final DadosPendencia dadosPendencia = new DadosPendencia();
    private final DescisaoBaixa descisaoBaixa = new DescisaoBaixa();


    public void setNuFin(BigDecimal nuFin) {
        this.nuFin = nuFin;
    }

    public Timestamp getDataBaixa() {
        return dataBaixa;
    }

    public void setDataBaixa(Timestamp dataBaixa) {
        this.dataBaixa = dataBaixa;
    }

    public ValoresBaixa getValoresBaixa() {
        return valoresBaixa;
    }

    public DadosAdicionais getDadosAdicionais() {
        return dadosAdicionais;
    }

    public DadosBancarios getDadosBancarios() {
        return dadosBancarios;
    }

    public DadosPendencia getDadosPendencia() {
        return dadosPendencia;
    }

    public DescisaoBaixa getDescisaoBaixa() {
        return descisaoBaixa;
    }

    /** The amounts of the settlement. */
    public static class ValoresBaixa {

        private double vlrDesdob;
        private double vlrJuros;
        private double vlrMulta;
        private double vlrDesconto;
        private double vlrBaixa;
        private double vlrTotal;

        public double getVlrDesdob() {
            return vlrDesdob;
        }

        public void setVlrDesdob(double vlrDesdob) {
            this.vlrDesdob = vlrDesdob;
        }

        public double getVlrJuros() {
            return vlrJuros;
        }

        public void setVlrJuros(double vlrJuros) {
            this.vlrJuros = vlrJuros;
        }

        public double getVlrMulta() {
            return vlrMulta;
        }

        public void setVlrMulta(double vlrMulta) {
            this.vlrMulta = vlrMulta;
        }

        public double getVlrDesconto() {
            return vlrDesconto;
        }

        public void setVlrDesconto(double vlrDesconto) {
            this.vlrDesconto = vlrDesconto;
        }

        public double getVlrBaixa() {
            return vlrBaixa;
        }

        public void setVlrBaixa(double vlrBaixa) {
            this.vlrBaixa = vlrBaixa;
        }

        public double getVlrTotal() {
            return vlrTotal;
        }

        public void setVlrTotal(double vlrTotal) {
            this.vlrTotal = vlrTotal;
        }
    }

    /** The settlement's operation type. */
    public static class DadosAdicionais {

        private BigDecimal codTipoOperacao;

        public BigDecimal getCodTipoOperacao() {
            return codTipoOperacao;
        }

        public void setCodTipoOperacao(BigDecimal codTipoOperacao) {
            this.codTipoOperacao = codTipoOperacao;
        }
    }

    /** The bank account the settlement moves. */
    public static class DadosBancarios {

        private BigDecimal codConta;

        public BigDecimal getCodConta() {
            return codConta;
        }

        public void setCodConta(BigDecimal codConta) {
            this.codConta = codConta;
        }
    }

    /** The amount left pending when the settlement is partial. */
    public static class DadosPendencia {

        private double vlrTotal;

        public double getVlrTotal() {
            return vlrTotal;
        }

        public void setVlrTotal(double vlrTotal) {
            this.vlrTotal = vlrTotal;
        }
    }

    /** The decision code the settlement is made with. */
    public static class DescisaoBaixa {

        private int descisao;


        public void setDescisao(int descisao) {
            this.descisao = descisao;
        }
    }
}
