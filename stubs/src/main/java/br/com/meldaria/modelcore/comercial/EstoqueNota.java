package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;
import java.util.Collection;

/**
 * Part of the stand-in for the host's note confirmation: the stock (TGFEST) a confirmed note moves.
 * Each item with ATUALESTOQUE 1 (in) or -1 (out) adds QTDNEG times it to the stock of its product at
 * the note's company, the item's CODLOCALORIG and its CONTROLE (blank when none); other items move
 * nothing. The stand-in applies no stock rules (negative stock, reservations, lots).
 */
public final class EstoqueNota {

    private EstoqueNota() {
    }

    public static void atualizar(EntityFacade dwfEntityFacade, DynamicVO cabVO) throws Exception {
        Collection<DynamicVO> itens = dwfEntityFacade.findByDynamicFinderAsVO(
                new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] { cabVO.asBigDecimal("NUNOTA") }));
        for (DynamicVO itemVO : itens) {
            BigDecimal sentido = itemVO.asBigDecimalOrZero("ATUALESTOQUE");
            if (sentido.signum() == 0 || itemVO.asBigDecimal("CODLOCALORIG") == null) {
                continue;
            }
            String controle = itemVO.asString("CONTROLE") == null || itemVO.asString("CONTROLE").isEmpty() ? " "
                    : itemVO.asString("CONTROLE");
            JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();
            NativeSql sql = new NativeSql(jdbc);
            try {
                sql.appendSql("INSERT INTO TGFEST (CODEMP, CODLOCAL, CODPROD, CONTROLE, ESTOQUE, RESERVADO) VALUES (?, ?, ?, ?, ?, 0)"
                        + " ON CONFLICT (CODEMP, CODLOCAL, CODPROD, CONTROLE) DO UPDATE SET ESTOQUE = TGFEST.ESTOQUE + EXCLUDED.ESTOQUE");
                sql.addParameter(cabVO.asBigDecimal("CODEMP"));
                sql.addParameter(itemVO.asBigDecimal("CODLOCALORIG"));
                sql.addParameter(itemVO.asBigDecimal("CODPROD"));
                sql.addParameter(controle);
                sql.addParameter(itemVO.asBigDecimalOrZero("QTDNEG").multiply(BigDecimal.valueOf(sentido.signum())));
                sql.executeUpdate();
            } finally {
                NativeSql.releaseResources(sql);
                JdbcWrapper.closeSession(jdbc);
            }
        }
    }
}
