package br.com.meldaria.jape.dao;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * The stand-in's database settings, in one place: system property logistica.db.host (or
 * environment LOGISTICA_DB_HOST), likewise .port, .user, .password and .name; defaults
 * 127.0.0.1, 5432, root, no password, logistica.
 */
public final class ConexaoBanco {

    private ConexaoBanco() {
    }

    public static String config(String nome, String padrao) {
        String v = System.getProperty("logistica.db." + nome);
        if (v == null || v.isEmpty()) {
            v = System.getenv("LOGISTICA_DB_" + nome.toUpperCase());
        }
        return v == null || v.isEmpty() ? padrao : v;
    }

    public static String nomeBanco() {
        return config("name", "logistica");
    }

    /**
     * The JDBC URL of the given database on the configured server. Two driver settings make
     * PostgreSQL behave as the host's Oracle does for the given SQL: text parameters are sent
     * untyped, so the server converts them to the column's type (stringtype=unspecified), and a
     * failed statement undoes only itself, not the whole transaction (autosave=always).
     */
    public static String url(String banco) {
        return "jdbc:postgresql://" + config("host", "127.0.0.1") + ":" + config("port", "5432") + "/" + banco
                + "?stringtype=unspecified&autosave=always&cleanupSavepoints=true";
    }

    public static Connection abrir() throws SQLException {
        return abrir(nomeBanco());
    }

    public static Connection abrir(String banco) throws SQLException {
        return DriverManager.getConnection(url(banco), config("user", "root"), config("password", ""));
    }
}
