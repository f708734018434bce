package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.LiberacaoSolicitada;
import br.com.meldaria.modelcore.financeiro.util.DadosBaixa;
import br.com.meldaria.modelcore.financeiro.util.NumeracaoFinanceiro;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Stand-in for the host's settlement (baixa) of one financial title: builds the settlement data
 * from the TGFFIN row and writes the settlement fields back to it (DHBAIXA, VLRBAIXA, interest,
 * fine, discount, operation type, account, user and a new bank-movement number NUBCO). The
 * stand-in host has no limit rules, so a settlement never requests a limit release.
 */
public class BaixaHelper {

    private final BigDecimal nuFin;
    private final BigDecimal codUsu;
    private final Collection<LiberacaoSolicitada> liberacoes = new ArrayList<LiberacaoSolicitada>();

    public BaixaHelper(BigDecimal nuFin, BigDecimal codUsu) {
        this.nuFin = nuFin;
        this.codUsu = codUsu;
    }

    /** The partner's fine rate (PERCMULTA, percent); zero when the partner has none. */
    public static double getTaxaMulta(DynamicVO parceiroVO) throws Exception {
        BigDecimal percMulta = parceiroVO.asBigDecimal("PERCMULTA");
        return percMulta == null ? 0d : percMulta.doubleValue();
    }

    /**
     * The settlement data of the title on dtBaixa: its value, interest, fine and discount, its
     * operation type and bank account. Working out late interest and fine is not part of the
     * stand-in.
     */
    public DadosBaixa montaDadosBaixa(Timestamp dtBaixa, boolean calcularJuros, boolean calcularMulta) throws Exception {
        if (calcularJuros || calcularMulta) {
            throw new UnsupportedOperationException("Cálculo de juros/multa por atraso na baixa não disponível no stand-in do host.");
        }
        DynamicVO finVO = (DynamicVO) getFinanceiro().getValueObject();
        DadosBaixa dados = new DadosBaixa();
        dados.setNuFin(nuFin);
        dados.setDataBaixa(dtBaixa);

        DadosBaixa.ValoresBaixa valores = dados.getValoresBaixa();
        valores.setVlrDesdob(finVO.asBigDecimalOrZero("VLRDESDOB").doubleValue());
        valores.setVlrJuros(finVO.asBigDecimalOrZero("VLRJURO").doubleValue());
        valores.setVlrMulta(finVO.asBigDecimalOrZero("VLRMULTA").doubleValue());
        valores.setVlrDesconto(finVO.asBigDecimalOrZero("VLRDESC").doubleValue());
        double vlrBaixa = valores.getVlrDesdob() + valores.getVlrJuros() + valores.getVlrMulta() - valores.getVlrDesconto();
        valores.setVlrBaixa(vlrBaixa);
        valores.setVlrTotal(vlrBaixa);

        dados.getDadosAdicionais().setCodTipoOperacao(finVO.asBigDecimal("CODTIPOPER"));
        dados.getDadosBancarios().setCodConta(finVO.asBigDecimal("CODCTABCOINT"));
        return dados;
    }

    /**
     * Settles the title with the given data. A title already settled is refused; a partial
     * settlement that leaves a pending remainder is not part of the stand-in.
     */
    public void baixar(DadosBaixa dados) throws Exception {
        PersistentLocalEntity financeiro = getFinanceiro();
        DynamicVO finVO = (DynamicVO) financeiro.getValueObject();
        if (finVO.asTimestamp("DHBAIXA") != null) {
            throw new Exception(String.format("Financeiro %s já está baixado.", nuFin));
        }
        if (dados.getDadosPendencia().getVlrTotal() > 0d) {
            throw new UnsupportedOperationException("Baixa parcial com pendência (desmembramento do título) não disponível no stand-in do host.");
        }
        if (dados.getDataBaixa() == null) {
            throw new Exception("Data da baixa não informada.");
        }

        DadosBaixa.ValoresBaixa valores = dados.getValoresBaixa();
        finVO.setProperty("DHBAIXA", dados.getDataBaixa());
        finVO.setProperty("VLRBAIXA", valor(valores.getVlrBaixa()));
        finVO.setProperty("VLRJURO", valor(valores.getVlrJuros()));
        finVO.setProperty("VLRMULTA", valor(valores.getVlrMulta()));
        finVO.setProperty("VLRDESC", valor(valores.getVlrDesconto()));
        finVO.setProperty("CODTIPOPERBAIXA", dados.getDadosAdicionais().getCodTipoOperacao());
        if (dados.getDadosBancarios().getCodConta() != null) {
            finVO.setProperty("CODCTABCOINT", dados.getDadosBancarios().getCodConta());
        }
        finVO.setProperty("CODUSUBAIXA", codUsu);
        finVO.setProperty("NUBCO", NumeracaoFinanceiro.proximo("TGFMBC", "NUBCO"));

        // The host marks the session while a settlement writes the title; listeners read it.
        JapeSessionContext.putProperty("mov.financeiro.baixando", Boolean.TRUE);
        try {
            financeiro.setValueObject((EntityVO) finVO);
        } finally {
            JapeSessionContext.putProperty("mov.financeiro.baixando", Boolean.FALSE);
        }
    }

    /** Whether the last settlement requested limit releases. */
    public boolean hasLiberacoesPendentes() {
        return !liberacoes.isEmpty();
    }

    private PersistentLocalEntity getFinanceiro() throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        PersistentLocalEntity financeiro = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", nuFin);
        if (financeiro == null) {
            throw new Exception(String.format("Financeiro %s não encontrado.", nuFin));
        }
        return financeiro;
    }

    private static BigDecimal valor(double valor) {
        return BigDecimal.valueOf(valor).setScale(2, RoundingMode.HALF_UP);
    }
}
