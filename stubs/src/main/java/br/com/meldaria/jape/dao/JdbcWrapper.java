package br.com.meldaria.jape.dao;

import br.com.meldaria.jape.core.JapeSession;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Stand-in for the host's JdbcWrapper: JDBC access over the current JapeSession's connection.
 * The connection belongs to the JapeSession, which closes it.
 */
public class JdbcWrapper {

    public static final int DIALETO_SQLSERVER = 1;
    public static final int DIALETO_ORACLE = 2;

    public void openSession() throws SQLException {
        getConnection();
    }

    /** Ends the caller's use; the connection stays with the JapeSession, which closes it. */
    public static void closeSession(JdbcWrapper jdbc) {
    }

    public Connection getConnection() throws SQLException {
        return JapeSession.conexaoAtual();
    }

    public PreparedStatement getPreparedStatement(String sql) throws SQLException {
        return getConnection().prepareStatement(sql);
    }

    /** The database dialect; the PostgreSQL database here stands in for the host's Oracle. */
    public int getDialect() {
        return DIALETO_ORACLE;
    }

    public String getUserName() throws SQLException {
        return getConnection().getMetaData().getUserName();
    }
}
