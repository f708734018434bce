package br.com.meldaria.modelcore.financeiro.util;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;

/**
 * Stand-in for the host's installment builder of a renegotiation: splits the total of the
 * original titles into new, not yet saved TGFFIN rows (saved by RenegociacaoHelper.renegociar).
 */
public class ParcelamentoRenegociacaoHelper {

    /**
     * Checks the titles' sales commissions. The stand-in host has no commission module, so no
     * title carries a commission to check.
     */
    public static void validaComissao(JdbcWrapper jdbc, Collection<DynamicVO> titulosOriginais) throws Exception {
    }

    /**
     * Checks the titles' withheld taxes other than the monthly ones. The stand-in host generates
     * no tax titles, so there is none to check.
     */
    public static void validaTitulosOutrosImpostos(JdbcWrapper jdbc, Collection<DynamicVO> titulosOriginais) throws Exception {
    }

    /**
     * The installments of the plan: qtdParcelas copies of the first original title, open and
     * without key, that share the originals' total (the last one takes the rounding remainder),
     * due monthly from the base due date. The originals' interest and fine are dropped when
     * zerarJuroMulta is set, otherwise added to the total; computing new interest on the
     * installments is not part of the stand-in.
     */
    public static Collection<DynamicVO> parcelar(DadosParcelamento dados, Collection<DynamicVO> titulosOriginais) throws Exception {
        if (dados.isCalcularJuros()) {
            throw new UnsupportedOperationException("Cálculo de juros no parcelamento não disponível no stand-in do host.");
        }
        if (dados.getQtdParcelas() <= 0) {
            throw new Exception("Quantidade de parcelas deve ser maior que zero.");
        }
        if (dados.getDataBaseVencimento() == null) {
            throw new Exception("Data base de vencimento não informada.");
        }
        if (titulosOriginais.isEmpty()) {
            throw new Exception("Nenhum título informado para o parcelamento.");
        }

        BigDecimal total = BigDecimal.ZERO;
        for (DynamicVO finVO : titulosOriginais) {
            BigDecimal nuFin = finVO.asBigDecimal("NUFIN");
            if (!dados.getTitulos().contains(nuFin)) {
                throw new Exception(String.format("Financeiro %s não consta no parcelamento.", nuFin));
            }
            if (finVO.asTimestamp("DHBAIXA") != null) {
                throw new Exception(String.format("Financeiro %s já está baixado e não pode ser renegociado.", nuFin));
            }
            total = total.add(finVO.asBigDecimalOrZero("VLRDESDOB"));
            if (!dados.isZerarJuroMulta()) {
                total = total.add(finVO.asBigDecimalOrZero("VLRJURO")).add(finVO.asBigDecimalOrZero("VLRMULTA"));
            }
        }
        total = total.setScale(2, RoundingMode.HALF_UP);

        int qtd = dados.getQtdParcelas();
        BigDecimal vlrParcela = total.divide(BigDecimal.valueOf(qtd), 2, RoundingMode.HALF_UP);
        DynamicVO modeloVO = titulosOriginais.iterator().next();
        Collection<DynamicVO> parcelas = new ArrayList<DynamicVO>();
        BigDecimal acumulado = BigDecimal.ZERO;
        for (int i = 0; i < qtd; i++) {
            BigDecimal valor = i == qtd - 1 ? total.subtract(acumulado) : vlrParcela;
            acumulado = acumulado.add(valor);

            DynamicVO parcelaVO = modeloVO.buildClone();
            parcelaVO.setProperty("NUFIN", null);
            parcelaVO.setProperty("NURENEG", null);
            for (String campo : FinanceiroUtils.CAMPOS_BAIXA) {
                parcelaVO.setProperty(campo, null);
            }
            if (!dados.isManterNunota()) {
                parcelaVO.setProperty("NUNOTA", null);
            }
            parcelaVO.setProperty("DESDOBRAMENTO", String.valueOf(i + 1));
            parcelaVO.setProperty("VLRDESDOB", valor);
            parcelaVO.setProperty("VLRDESC", BigDecimal.ZERO);
            parcelaVO.setProperty("VLRJURO", BigDecimal.ZERO);
            parcelaVO.setProperty("VLRMULTA", BigDecimal.ZERO);
            parcelaVO.setProperty("DTVENC", vencimento(dados.getDataBaseVencimento(), i));
            parcelas.add(parcelaVO);
        }
        return parcelas;
    }

    private static Timestamp vencimento(Timestamp dataBase, int meses) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(dataBase);
        cal.add(Calendar.MONTH, meses);
        return new Timestamp(cal.getTimeInMillis());
    }
}
