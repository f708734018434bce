package br.com.meldaria.modelcore.financeiro.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Types;

/**
 * Part of the stand-in for the host's financial module: the next number of a financial
 * numbering (bank movement NUBCO, renegotiation NURENEG), from the host's key generator
 * STP_KEYGEN_TGFNUM.
 */
public final class NumeracaoFinanceiro {

    private NumeracaoFinanceiro() {
    }

    public static BigDecimal proximo(String tabela, String campo) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();
        jdbc.openSession();
        try {
            CallableStatement cstmt = jdbc.getConnection().prepareCall("{call STP_KEYGEN_TGFNUM(?,?,?,?,?,?)}");
            try {
                cstmt.setString(1, tabela);
                cstmt.setBigDecimal(2, BigDecimal.ONE);
                cstmt.setString(3, tabela);
                cstmt.setString(4, campo);
                cstmt.setInt(5, 0);
                cstmt.registerOutParameter(6, Types.NUMERIC);
                cstmt.execute();
                BigDecimal numero = cstmt.getBigDecimal(6);
                if (numero == null) {
                    throw new Exception(String.format("Não foi possível gerar o número de %s.%s.", tabela, campo));
                }
                return BigDecimal.valueOf(numero.longValue());
            } finally {
                cstmt.close();
            }
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }
}
