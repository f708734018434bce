package br.com.meldaria.jape.sql;

import br.com.meldaria.jape.dao.JdbcWrapper;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/**
 * Stand-in for the host's NativeSql: SQL text built piece by piece, with `?` parameters (in
 * addParameter order) and `:NAME` parameters (setNamedParameter), run over JDBC.
 */
public class NativeSql {

    private final JdbcWrapper jdbc;
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> parametros = new ArrayList<Object>();
    private final Map<String, Object> nomeados = new HashMap<String, Object>();
    private final List<Statement> abertos = new ArrayList<Statement>();

    public NativeSql(JdbcWrapper jdbc) {
        this.jdbc = jdbc;
    }

    /** Starts from the SQL text in the resource beside the class. */
    public NativeSql(JdbcWrapper jdbc, Class<?> base, String recurso) throws Exception {
        this(jdbc);
        loadSql(base, recurso);
    }

    /** Appends a piece of SQL, on a new line. */
    public NativeSql appendSql(String trecho) {
        if (sql.length() > 0) {
            sql.append('\n');
        }
        sql.append(trecho);
        return this;
    }

    public void loadSql(Class<?> base, String recurso) throws Exception {
        InputStream in = base.getResourceAsStream(recurso);
        if (in == null) {
            throw new FileNotFoundException("SQL não encontrado: " + recurso + " junto de " + base.getName());
        }
        try (Scanner s = new Scanner(in, "UTF-8")) {
            appendSql(s.useDelimiter("\\A").hasNext() ? s.next() : "");
        }
    }

    /** Turns on an optional part: drops the markers of each comment whose text starts with the name. */
    public void removeSQLComment(String nome) {
        String inicio = "/*" + nome;
        int i;
        while ((i = sql.indexOf(inicio)) >= 0) {
            int fim = sql.indexOf("*/", i);
            if (fim < 0) {
                throw new IllegalStateException("Comentário " + nome + " sem fim no SQL");
            }
            sql.delete(fim, fim + 2);
            sql.delete(i, i + inicio.length());
        }
    }

    public void addParameter(Object valor) {
        parametros.add(valor);
    }

    public void setNamedParameter(String nome, Object valor) {
        nomeados.put(nome.toUpperCase(), valor);
    }

    public ResultSet executeQuery() throws Exception {
        return preparar(sql.toString()).executeQuery();
    }

    /** Runs the SQL; returns the number of rows it changed. */
    public int executeUpdate() throws Exception {
        return executeUpdate(sql.toString());
    }

    /** Runs the given SQL text with this object's parameters. */
    public int executeUpdate(String texto) throws Exception {
        PreparedStatement ps = preparar(texto);
        try {
            return ps.executeUpdate();
        } finally {
            abertos.remove(ps);
            ps.close();
        }
    }

    /** Closes the statements (and so the result sets) this object opened. */
    public static void releaseResources(NativeSql nativeSql) {
        if (nativeSql == null) {
            return;
        }
        for (Statement st : nativeSql.abertos) {
            try {
                st.close();
            } catch (SQLException ignorada) {
                // closing is best effort
            }
        }
        nativeSql.abertos.clear();
    }

    public static BigDecimal getBigDecimal(String coluna, String tabela, String where) throws Exception {
        return getBigDecimal(coluna, tabela, where, new Object[0]);
    }

    public static BigDecimal getBigDecimal(String coluna, String tabela, String where, Object[] params) throws Exception {
        Object v = valorUnico(coluna, tabela, where, params);
        return v == null || v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public static String getString(String coluna, String tabela, String where) throws Exception {
        return getString(coluna, tabela, where, new Object[0]);
    }

    public static String getString(String coluna, String tabela, String where, Object[] params) throws Exception {
        Object v = valorUnico(coluna, tabela, where, params);
        return v == null ? null : v.toString();
    }

    public static Timestamp getTimestamp(String coluna, String tabela, String where, Object[] params) throws Exception {
        Object v = valorUnico(coluna, tabela, where, params);
        return v == null || v instanceof Timestamp ? (Timestamp) v : new Timestamp(((java.util.Date) v).getTime());
    }

    /** The first row's value of `SELECT coluna FROM tabela WHERE where`, or null without rows. */
    private static Object valorUnico(String coluna, String tabela, String where, Object[] params) throws Exception {
        NativeSql ns = new NativeSql(new JdbcWrapper());
        ns.appendSql("SELECT " + coluna + " FROM " + tabela + " WHERE " + where);
        for (Object p : params == null ? new Object[0] : params) {
            ns.addParameter(p);
        }
        try {
            ResultSet rs = ns.executeQuery();
            return rs.next() ? rs.getObject(1) : null;
        } finally {
            releaseResources(ns);
        }
    }

    /** Replaces `:NAME` by `?`, binds the values in text order and keeps the statement. */
    private PreparedStatement preparar(String texto) throws SQLException {
        StringBuilder saida = new StringBuilder();
        List<Object> valores = new ArrayList<Object>();
        int posicional = 0;
        char aspa = 0;
        for (int i = 0; i < texto.length(); i++) {
            char c = texto.charAt(i);
            if (aspa != 0) {
                if (c == aspa) {
                    aspa = 0;
                }
            } else if (c == '\'' || c == '"') {
                aspa = c;
            } else if (texto.startsWith("--", i) || texto.startsWith("/*", i)) {
                int fim = texto.startsWith("--", i) ? texto.indexOf('\n', i) : texto.indexOf("*/", i) + 1;
                fim = fim <= 0 ? texto.length() - 1 : fim;
                saida.append(texto, i, fim + 1);
                i = fim;
                continue;
            } else if (c == '?') {
                if (posicional >= parametros.size()) {
                    throw new SQLException("Falta o parâmetro " + (posicional + 1) + " do SQL: " + texto);
                }
                valores.add(parametros.get(posicional++));
            } else if (c == ':' && i + 1 < texto.length() && texto.charAt(i + 1) == ':') {
                saida.append(c);
                c = texto.charAt(++i);
            } else if (c == ':' && i + 1 < texto.length() && Character.isLetter(texto.charAt(i + 1))) {
                int fim = i + 1;
                while (fim < texto.length() && (Character.isLetterOrDigit(texto.charAt(fim)) || texto.charAt(fim) == '_')) {
                    fim++;
                }
                String nome = texto.substring(i + 1, fim).toUpperCase();
                if (!nomeados.containsKey(nome)) {
                    throw new SQLException("Parâmetro :" + nome + " sem valor no SQL: " + texto);
                }
                valores.add(nomeados.get(nome));
                saida.append('?');
                i = fim - 1;
                continue;
            }
            saida.append(c);
        }
        PreparedStatement ps = jdbc.getConnection().prepareStatement(saida.toString());
        abertos.add(ps);
        for (int i = 0; i < valores.size(); i++) {
            Object v = valores.get(i);
            if (v instanceof Timestamp) {
                ps.setObject(i + 1, ((Timestamp) v).toLocalDateTime());
            } else if (v instanceof java.util.Date) {
                ps.setObject(i + 1, new Timestamp(((java.util.Date) v).getTime()).toLocalDateTime());
            } else if (v instanceof char[]) {
                ps.setString(i + 1, new String((char[]) v));
            } else {
                ps.setObject(i + 1, v);
            }
        }
        return ps;
    }
}
