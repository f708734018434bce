package br.com.meldaria.modelcore.financeiro.util;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host's data of one renegotiation: its number, options, the original titles and
 * the new installments (read by RenegociacaoHelper.renegociar, which also sets the number).
 */
public class DadosRenegociacao {

    private BigDecimal nureneg;
    private int descontoMultasJuros;
    private boolean manterNossoNumero;
    private boolean renegContatoDif;
    private boolean atualizaMetas;
    private boolean copiarRateio;
    private final List<Financeiro> titOriginais = new ArrayList<Financeiro>();
    private final List<DynamicVO> titParcelados = new ArrayList<DynamicVO>();

    public BigDecimal getNureneg() {
        return nureneg;
    }

    public void setNureneg(BigDecimal nureneg) {
        this.nureneg = nureneg;
    }


    public void setDescontoMultasJuros(int descontoMultasJuros) {
        this.descontoMultasJuros = descontoMultasJuros;
    }


    public void setManterNossoNumero(boolean manterNossoNumero) {
        this.manterNossoNumero = manterNossoNumero;
    }


    public void setRenegContatoDif(boolean renegContatoDif) {
        this.renegContatoDif = renegContatoDif;
    }


    public void setAtualizaMetas(boolean atualizaMetas) {
        this.atualizaMetas = atualizaMetas;
    }


    public void setCopiarRateio(boolean copiarRateio) {
        this.copiarRateio = copiarRateio;
    }

    public void addTitOriginal(Financeiro financeiro) {
        titOriginais.add(financeiro);
    }

    public List<Financeiro> getTitOriginais() {
        return titOriginais;
    }

    public void addTitParcelado(DynamicVO parcelaVO) {
        titParcelados.add(parcelaVO);
    }

    public List<DynamicVO> getTitParcelados() {
        return titParcelados;
    }

    /** An original title of the renegotiation, with its interest and fine. */
    public static class Financeiro {

        private final BigDecimal nufin;
        private final BigDecimal vlrJuro;
        private final BigDecimal vlrMulta;

        public Financeiro(BigDecimal nufin, BigDecimal vlrJuro, BigDecimal vlrMulta) {
            this.nufin = nufin;
            this.vlrJuro = vlrJuro;
            this.vlrMulta = vlrMulta;
        }

        public BigDecimal getNufin() {
            return nufin;
        }


        public BigDecimal getVlrMulta() {
            return vlrMulta;
        }
    }
}
