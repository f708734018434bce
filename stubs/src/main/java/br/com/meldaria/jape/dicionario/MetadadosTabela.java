package br.com.meldaria.jape.dicionario;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.ConexaoBanco;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Part of the stand-in for the host's data dictionary: a table's columns (upper-cased names, types,
 * literal defaults) and primary key, read from the database metadata once per database and table.
 */
public final class MetadadosTabela {

    private static final Map<String, MetadadosTabela> CACHE = new ConcurrentHashMap<String, MetadadosTabela>();

    private final String tabela;
    private final Map<String, Coluna> colunas;
    private final String[] chave;

    private MetadadosTabela(String tabela, Map<String, Coluna> colunas, String[] chave) {
        this.tabela = tabela;
        this.colunas = colunas;
        this.chave = chave;
    }

    /** The metadata of the entity's table, over the current JapeSession's connection (or a connection of its own when none is open). */
    public static MetadadosTabela daEntidade(String entidade) throws SQLException {
        return daTabela(DicionarioDados.entidade(entidade).getTabela());
    }

    public static MetadadosTabela daTabela(String tabela) throws SQLException {
        String nome = tabela.toUpperCase();
        MetadadosTabela m = CACHE.get(ConexaoBanco.nomeBanco() + "." + nome);
        if (m != null) {
            return m;
        }
        if (JapeSession.temSessaoAberta()) {
            return de(JapeSession.conexaoAtual(), nome);
        }
        try (Connection c = ConexaoBanco.abrir()) {
            return de(c, nome);
        }
    }

    /** The metadata of the table, read over the given connection. */
    public static MetadadosTabela de(Connection con, String tabela) throws SQLException {
        String nome = tabela.toUpperCase();
        String chaveCache = con.getCatalog() + "." + nome;
        MetadadosTabela m = CACHE.get(chaveCache);
        if (m == null) {
            m = ler(con, nome);
            CACHE.put(chaveCache, m);
        }
        return m;
    }

    public static void limparCache() {
        CACHE.clear();
    }

    private static MetadadosTabela ler(Connection con, String tabela) throws SQLException {
        DatabaseMetaData md = con.getMetaData();
        String esquema = con.getSchema();
        String padrao = tabela.toLowerCase().replace("_", md.getSearchStringEscape() + "_");
        Map<String, Coluna> colunas = new LinkedHashMap<String, Coluna>();
        try (ResultSet rs = md.getColumns(con.getCatalog(), esquema, padrao, "%")) {
            while (rs.next()) {
                Coluna c = new Coluna(rs.getString("COLUMN_NAME").toUpperCase(), rs.getString("TYPE_NAME").toLowerCase(),
                        rs.getInt("DECIMAL_DIGITS"), rs.getString("COLUMN_DEF"));
                colunas.put(c.getNome(), c);
            }
        }
        if (colunas.isEmpty()) {
            throw new SQLException("Tabela " + tabela + " não existe no banco " + con.getCatalog());
        }
        Map<Integer, String> pk = new TreeMap<Integer, String>();
        try (ResultSet rs = md.getPrimaryKeys(con.getCatalog(), esquema, tabela.toLowerCase())) {
            while (rs.next()) {
                pk.put(rs.getInt("KEY_SEQ"), rs.getString("COLUMN_NAME").toUpperCase());
            }
        }
        return new MetadadosTabela(tabela, Collections.unmodifiableMap(colunas), pk.values().toArray(new String[0]));
    }

    public String getTabela() {
        return tabela;
    }

    /** The primary-key columns, in key order (empty for a table or view without one). */
    public String[] getChave() {
        return chave.clone();
    }

    public Collection<Coluna> getColunas() {
        return colunas.values();
    }

    /** The column of that name (any case), or null. */
    public Coluna getColuna(String nome) {
        return nome == null ? null : colunas.get(nome.toUpperCase());
    }

    /** The single numeric key column that the key generator fills, or null. */
    public Coluna getColunaAutoNumerada() {
        if (chave.length != 1) {
            return null;
        }
        Coluna c = colunas.get(chave[0]);
        return c != null && c.isNumerica() ? c : null;
    }

    /** One column: name, PostgreSQL type name, decimal digits and default expression. */
    public static final class Coluna {

        private static final List<String> NUMERICOS = java.util.Arrays.asList("numeric", "int2", "int4", "int8",
                "float4", "float8", "serial", "bigserial", "smallserial", "money");
        private static final List<String> TEXTOS = java.util.Arrays.asList("varchar", "bpchar", "char", "name", "citext");
        private static final List<String> DATAS = java.util.Arrays.asList("timestamp", "timestamptz", "date", "time", "timetz");

        private final String nome;
        private final String tipo;
        private final int decimais;
        private final String padrao;

        Coluna(String nome, String tipo, int decimais, String padrao) {
            this.nome = nome;
            this.tipo = tipo;
            this.decimais = decimais;
            this.padrao = padrao;
        }

        public String getNome() {
            return nome;
        }

        /** The PostgreSQL type name (numeric, varchar, text, timestamp, bytea, ...). */
        public String getTipo() {
            return tipo;
        }

        public int getDecimais() {
            return decimais;
        }

        public boolean isNumerica() {
            return isNumerico(tipo);
        }

        public boolean isTexto() {
            return TEXTOS.contains(tipo);
        }

        /** TEXT: the host's CLOB, read as char[]. */
        public boolean isClob() {
            return "text".equals(tipo);
        }

        public boolean isData() {
            return DATAS.contains(tipo);
        }

        public boolean isBinaria() {
            return "bytea".equals(tipo);
        }

        /** The column's default expression, or null when it has none. */
        public String getPadrao() {
            return padrao;
        }

        /** The default when it is a plain number or quoted text (casts dropped), else null. */
        public Object getPadraoLiteral() {
            if (padrao == null) {
                return null;
            }
            String s = padrao.trim();
            while (s.matches("(?s).*::[a-z ]+(\\([0-9, ]*\\))?")) {
                s = s.substring(0, s.lastIndexOf("::")).trim();
            }
            while (s.startsWith("(") && s.endsWith(")")) {
                s = s.substring(1, s.length() - 1).trim();
            }
            Object literal;
            if (s.length() >= 2 && s.startsWith("'") && s.endsWith("'")) {
                literal = s.substring(1, s.length() - 1).replace("''", "'");
            } else if (s.matches("-?[0-9]+(\\.[0-9]+)?")) {
                literal = s;
            } else {
                return null;
            }
            try {
                return Valores.paraColuna(literal, this);
            } catch (RuntimeException e) {
                return null;
            }
        }

        static boolean isNumerico(String tipo) {
            return NUMERICOS.contains(tipo);
        }

        static boolean isTextoSimples(String tipo) {
            return TEXTOS.contains(tipo);
        }

        static boolean isDataHora(String tipo) {
            return DATAS.contains(tipo);
        }

        @Override
        public String toString() {
            return nome + " " + tipo;
        }
    }

}
