package standin;

import br.com.meldaria.jape.dao.ConexaoBanco;

import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/** Test helper: a fresh database (init) with example rows of stubs/exemplos, and one-value queries. */
final class BancoExemplo {

    /** What a trip closing's renegotiated balance title (parameter: CODFECHAMENTO) was settled with. */
    static final String SALDO_RENEGOCIADO = "SELECT F.VLRBAIXA FROM TGFFIN F JOIN TMSFECHVIAG C ON C.NURENEG = F.NURENEG"
            + " WHERE C.CODFECHAMENTO = ? AND F.RECDESP <> 0";

    private BancoExemplo() {
    }

    /** init, then `sql stubs/exemplos/ARQUIVO` for each file named. */
    static void criar(String... exemplos) throws Exception {
        // init runs first, so every call starts from an empty database. Files then load in the
        // order given, and a later file can change an earlier file's rows.
        Host.executar("init");
        for (String exemplo : exemplos) {
            Host.executar("sql", Paths.get("stubs", "exemplos", exemplo).toString());
        }
    }

    /** The first column of the first row of the query, or null. */
    static Object valor(String sql, Object... parametros) throws Exception {
        try (Connection con = ConexaoBanco.abrir(); PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < parametros.length; i++) {
                ps.setObject(i + 1, parametros[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                // Only the first row is read. The type comes from the driver: COUNT(*) arrives as
                // Long (hence 5L in the tests) and numeric columns arrive as BigDecimal.
                return rs.next() ? rs.getObject(1) : null;
            }
        }
    }
}
