package standin;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.ConexaoBanco;
import br.com.meldaria.jape.dicionario.DicionarioDados;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.io.IOUtils;

/**
 * Stands in for the host's database set-up (the host's installer creates its Oracle schema): creates
 * the PostgreSQL database named by ConexaoBanco, loads the host's and the add-on's DDL, runs SQL
 * files, and counts the rows of each table so that the runner can say what a command changed.
 */
final class Banco {

    static final String[] DDL = { "ddl/host.sql", "ddl/logistica.sql" };

    private Banco() {
    }

    /** Apaga e recria o banco e carrega a DDL do host e do add-on, nessa ordem. */
    static String init() throws Exception {
        String nome = ConexaoBanco.nomeBanco();
        if (!nome.matches("[A-Za-z_][A-Za-z0-9_]*")) {
            throw new IllegalArgumentException("Nome de banco inválido: " + nome);
        }
        try (Connection con = ConexaoBanco.abrir("postgres"); Statement st = con.createStatement()) {
            st.execute("DROP DATABASE IF EXISTS " + nome + " WITH (FORCE)");
            st.execute("CREATE DATABASE " + nome);
        }
        try (Connection con = ConexaoBanco.abrir(); Statement st = con.createStatement()) {
            for (String ddl : DDL) {
                st.execute(recurso(ddl));
            }
            DicionarioDados.recarregar();
            return "Banco " + nome + " criado; DDL carregada: " + String.join(", ", DDL);
        }
    }

    /** Executa o texto do arquivo como um comando só, na sessão do host. */
    static String sql(Path arquivo) throws Exception {
        String texto = new String(Files.readAllBytes(arquivo), StandardCharsets.UTF_8);
        Map<String, Long> antes = contagens();
        JapeSession.SessionHandle hnd = JapeSession.open();
        try {
            Connection con = EntityFacadeFactory.getDWFFacade().getJdbcWrapper().getConnection();
            hnd.execWithTX(() -> {
                try (Statement st = con.createStatement()) {
                    st.execute(texto);
                }
            });
        } finally {
            JapeSession.close(hnd);
        }
        return arquivo.getFileName() + " executado" + diferencas(antes, contagens());
    }

    static String recurso(String nome) throws Exception {
        try (InputStream in = Banco.class.getClassLoader().getResourceAsStream(nome)) {
            if (in == null) {
                throw new IllegalStateException("Recurso " + nome + " não encontrado no classpath");
            }
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }

    static List<String> tabelas(Connection con) throws Exception {
        List<String> tabelas = new ArrayList<String>();
        try (Statement st = con.createStatement();
                ResultSet rs = st.executeQuery("SELECT table_name FROM information_schema.tables"
                        + " WHERE table_schema = current_schema() AND table_type = 'BASE TABLE' ORDER BY 1")) {
            while (rs.next()) {
                tabelas.add(rs.getString(1));
            }
        }
        return tabelas;
    }

    /** O número de linhas de cada tabela (nome em maiúsculas), numa consulta só. */
    static Map<String, Long> contagens() throws Exception {
        Map<String, Long> contagens = new TreeMap<String, Long>();
        try (Connection con = ConexaoBanco.abrir(); Statement st = con.createStatement()) {
            StringBuilder sql = new StringBuilder();
            for (String t : tabelas(con)) {
                sql.append(sql.length() == 0 ? "" : " UNION ALL ")
                        .append("SELECT '").append(t.toUpperCase()).append("', COUNT(*) FROM ").append(t);
            }
            if (sql.length() > 0) {
                try (ResultSet rs = st.executeQuery(sql.toString())) {
                    while (rs.next()) {
                        contagens.put(rs.getString(1), rs.getLong(2));
                    }
                }
            }
        }
        return contagens;
    }

    /** As tabelas cujo número de linhas mudou, uma por linha. */
    static String diferencas(Map<String, Long> antes, Map<String, Long> depois) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Long> e : depois.entrySet()) {
            long anterior = antes.containsKey(e.getKey()) ? antes.get(e.getKey()) : 0L;
            if (anterior != e.getValue()) {
                sb.append("\n  ").append(e.getKey()).append(": ").append(anterior).append(" -> ")
                        .append(e.getValue()).append(" linhas");
            }
        }
        return sb.length() == 0 ? "\n  (nenhuma tabela mudou de número de linhas)" : sb.toString();
    }
}
