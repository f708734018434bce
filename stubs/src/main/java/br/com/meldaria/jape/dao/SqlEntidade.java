package br.com.meldaria.jape.dao;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dicionario.DicionarioDados;
import br.com.meldaria.jape.dicionario.MetadadosTabela;
import br.com.meldaria.jape.dicionario.MetadadosTabela.Coluna;
import br.com.meldaria.jape.dicionario.Valores;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.DynamicVOImpl;
import br.com.meldaria.jape.vo.VOProperty;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the persistence stand-in: the SQL of one entity's rows over the current JapeSession's
 * connection: SELECT by key or by a where clause (the table is aliased `this`), INSERT (a null
 * single numeric key gets the next number from STP_KEYGEN_TGFNUM), UPDATE and DELETE by key.
 * Listeners are not its concern (see EntityFacade and EntidadePersistente).
 */
public final class SqlEntidade {

    private final String entidade;
    private final MetadadosTabela meta;
    private final Connection con;

    private SqlEntidade(String entidade, MetadadosTabela meta, Connection con) {
        this.entidade = entidade;
        this.meta = meta;
        this.con = con;
    }

    public static SqlEntidade de(String entidade) throws SQLException {
        Connection con = JapeSession.conexaoAtual();
        return new SqlEntidade(entidade, MetadadosTabela.de(con, DicionarioDados.entidade(entidade).getTabela()), con);
    }


    /** The rows that match: where and orderBy may name the table `this`; max &lt;= 0 means no limit. */
    public List<DynamicVO> buscar(String where, Object[] parametros, String orderBy, int max) throws SQLException {
        StringBuilder sql = new StringBuilder("SELECT this.* FROM ").append(meta.getTabela()).append(" this");
        if (where != null && !where.trim().isEmpty()) {
            sql.append(" WHERE ").append(where);
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            sql.append(" ORDER BY ").append(orderBy);
        }
        if (max > 0) {
            sql.append(" LIMIT ").append(max);
        }
        try (PreparedStatement ps = con.prepareStatement(sql.toString())) {
            for (int i = 0; parametros != null && i < parametros.length; i++) {
                Valores.vincular(ps, i + 1, parametros[i]);
            }
            List<DynamicVO> vos = new ArrayList<DynamicVO>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    vos.add(lerLinha(rs));
                }
            }
            return vos;
        } catch (SQLException e) {
            throw new SQLException(e.getMessage() + "\n  (entidade " + entidade + ": " + sql + ")", e.getSQLState(), e);
        }
    }

    /** The row with that key (one value or Object[] / EntityPrimaryKey in key order), or null. */
    public DynamicVO buscarPorChave(Object chave) throws Exception {
        Object[] valores = valoresChave(chave);
        for (Object v : valores) {
            if (v == null) {
                return null;
            }
        }
        List<DynamicVO> vos = buscar(condicaoChave("this."), valores, null, 0);
        return vos.isEmpty() ? null : vos.get(0);
    }

    /**
     * The row a reference names: by its whole key, or, when the reference holds only the leading key
     * fields (an operation type named by CODTIPOPER alone), the row with the greatest remaining key
     * fields: the version in force.
     */
    public DynamicVO buscarReferencia(Object[] valores) throws Exception {
        String[] colunas = chave();
        if (valores.length >= colunas.length) {
            return buscarPorChave(valores);
        }
        StringBuilder where = new StringBuilder();
        StringBuilder ordem = new StringBuilder();
        Object[] convertidos = new Object[valores.length];
        for (int i = 0; i < colunas.length; i++) {
            if (i < valores.length) {
                where.append(i == 0 ? "" : " AND ").append("this.").append(colunas[i]).append(" = ?");
                convertidos[i] = Valores.paraColuna(valores[i], meta.getColuna(colunas[i]));
            } else {
                ordem.append(ordem.length() == 0 ? "" : ", ").append("this.").append(colunas[i]).append(" DESC");
            }
        }
        List<DynamicVO> vos = buscar(where.toString(), convertidos, ordem.toString(), 1);
        return vos.isEmpty() ? null : vos.get(0);
    }

    /** The key values converted to the key columns' types. */
    public Object[] valoresChave(Object chave) throws PersistenceException {
        String[] colunas = chave();
        Object[] valores;
        if (chave instanceof EntityPrimaryKey) {
            valores = ((EntityPrimaryKey) chave).getValues();
        } else if (chave instanceof Object[]) {
            valores = (Object[]) chave;
        } else if (chave instanceof Collection) {
            valores = ((Collection<?>) chave).toArray();
        } else {
            valores = new Object[] { chave };
        }
        if (valores.length != colunas.length) {
            throw new PersistenceException("Chave de " + entidade + " tem " + colunas.length + " campo(s) ("
                    + String.join(", ", colunas) + "), mas foram informados " + valores.length + " valor(es)");
        }
        Object[] convertidos = new Object[valores.length];
        for (int i = 0; i < valores.length; i++) {
            convertidos[i] = Valores.paraColuna(valores[i], meta.getColuna(colunas[i]));
        }
        return convertidos;
    }

    /** The key values of the value object. */
    public Object[] chaveDe(DynamicVO vo) throws PersistenceException {
        String[] colunas = chave();
        Object[] valores = new Object[colunas.length];
        for (int i = 0; i < colunas.length; i++) {
            valores[i] = Valores.paraColuna(vo.getProperty(colunas[i]), meta.getColuna(colunas[i]));
        }
        return valores;
    }

    /**
     * Gives a null single numeric key the next number of the host's key generator, and a null last
     * numeric column of a composite key the next number within the other key values.
     */
    public void gerarChave(DynamicVO vo) throws SQLException, PersistenceException {
        Coluna auto = meta.getColunaAutoNumerada();
        if (auto != null && vo.getProperty(auto.getNome()) == null) {
            vo.setProperty(auto.getNome(), proximoNumero(meta.getTabela(), auto.getNome()));
            return;
        }
        String[] chave = meta.getChave();
        if (chave.length < 2 || vo.getProperty(chave[chave.length - 1]) != null
                || !meta.getColuna(chave[chave.length - 1]).isNumerica()) {
            return;
        }
        Object[] outros = new Object[chave.length - 1];
        StringBuilder sql = new StringBuilder("SELECT COALESCE(MAX(").append(chave[chave.length - 1])
                .append("), 0) + 1 FROM ").append(meta.getTabela()).append(" WHERE ");
        for (int i = 0; i < outros.length; i++) {
            outros[i] = Valores.paraColuna(vo.getProperty(chave[i]), meta.getColuna(chave[i]));
            if (outros[i] == null) {
                return;
            }
            sql.append(i == 0 ? "" : " AND ").append(chave[i]).append(" = ?");
        }
        try (PreparedStatement ps = con.prepareStatement(sql.toString())) {
            vincular(ps, 1, java.util.Arrays.asList(outros));
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                vo.setProperty(chave[chave.length - 1], rs.getBigDecimal(1));
            }
        }
    }

    /** The next number of tabela.campo, as the add-on asks for it: {call STP_KEYGEN_TGFNUM(arquivo, codemp, tabela, campo, dsync, OUT ultcod)}. */
    public BigDecimal proximoNumero(String tabela, String campo) throws SQLException, PersistenceException {
        try (CallableStatement cs = con.prepareCall("{call STP_KEYGEN_TGFNUM(?,?,?,?,?,?)}")) {
            cs.setString(1, tabela);
            cs.setBigDecimal(2, BigDecimal.ONE);
            cs.setString(3, tabela);
            cs.setString(4, campo);
            cs.setInt(5, JapeSession.getPropertyAsBoolean("br.com.datasync.is.sync.database", Boolean.FALSE) ? 1 : 0);
            cs.registerOutParameter(6, Types.NUMERIC);
            cs.execute();
            BigDecimal n = cs.getBigDecimal(6);
            if (n == null) {
                throw new PersistenceException("STP_KEYGEN_TGFNUM não gerou número para " + tabela + "." + campo);
            }
            return BigDecimal.valueOf(n.longValue());
        }
    }

    /** Inserts the value object's fields and fills it with the row as saved (generated values and defaults included). */
    public void inserir(DynamicVO vo) throws Exception {
        Map<String, Object> campos = campos(vo);
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(meta.getTabela());
        if (campos.isEmpty()) {
            sql.append(" DEFAULT VALUES");
        } else {
            sql.append(" (").append(String.join(", ", campos.keySet())).append(") VALUES (");
            for (int i = 0; i < campos.size(); i++) {
                sql.append(i == 0 ? "?" : ", ?");
            }
            sql.append(")");
        }
        sql.append(" RETURNING *");
        try (PreparedStatement ps = con.prepareStatement(sql.toString())) {
            vincular(ps, 1, campos.values());
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                ResultSetMetaData md = rs.getMetaData();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    vo.setProperty(Valores.nomeColuna(md, i), Valores.ler(rs, i));
                }
            }
        } catch (SQLException e) {
            throw erro("Erro ao incluir " + entidade, e);
        }
    }

    /** The columns of novo whose values differ from antigo's, with the new values converted to the column types. */
    public Map<String, Object> alterados(DynamicVO antigo, DynamicVO novo) throws PersistenceException {
        Map<String, Object> alterados = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, Object> e : campos(novo).entrySet()) {
            Object velho = Valores.paraColuna(antigo.getProperty(e.getKey()), meta.getColuna(e.getKey()));
            if (!Valores.iguais(velho, e.getValue())) {
                alterados.put(e.getKey(), e.getValue());
            }
        }
        return alterados;
    }

    public void atualizar(Object[] chave, Map<String, Object> campos) throws Exception {
        StringBuilder sql = new StringBuilder("UPDATE ").append(meta.getTabela()).append(" SET ");
        int n = 0;
        for (String c : campos.keySet()) {
            sql.append(n++ == 0 ? "" : ", ").append(c).append(" = ?");
        }
        sql.append(" WHERE ").append(condicaoChave(""));
        try (PreparedStatement ps = con.prepareStatement(sql.toString())) {
            int i = vincular(ps, 1, campos.values());
            vincular(ps, i, java.util.Arrays.asList(chave));
            if (ps.executeUpdate() != 1) {
                throw new PersistenceException("Registro de " + entidade + " não encontrado para alterar: " + java.util.Arrays.toString(chave));
            }
        } catch (SQLException e) {
            throw erro("Erro ao alterar " + entidade, e);
        }
    }

    public void excluir(Object[] chave) throws Exception {
        String sql = "DELETE FROM " + meta.getTabela() + " WHERE " + condicaoChave("");
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            vincular(ps, 1, java.util.Arrays.asList(chave));
            if (ps.executeUpdate() != 1) {
                throw new PersistenceException("Registro de " + entidade + " não encontrado para excluir: " + java.util.Arrays.toString(chave));
            }
        } catch (SQLException e) {
            throw erro("Erro ao excluir " + entidade, e);
        }
    }

    /** A new value object of a row just read. */
    private DynamicVO lerLinha(ResultSet rs) throws SQLException {
        DynamicVOImpl vo = new DynamicVOImpl(entidade, meta.getChave());
        ResultSetMetaData md = rs.getMetaData();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            vo.setProperty(Valores.nomeColuna(md, i), Valores.ler(rs, i));
        }
        return vo;
    }

    /** The value object's column fields, converted; a field that is no column fails, unless the value object accepts transient fields. */
    private Map<String, Object> campos(DynamicVO vo) throws PersistenceException {
        boolean aceitaTransientes = vo instanceof DynamicVOImpl && ((DynamicVOImpl) vo).isAceptTransientProperties();
        Map<String, Object> campos = new LinkedHashMap<String, Object>();
        for (Iterator<VOProperty> it = vo.iterator(); it.hasNext();) {
            VOProperty p = it.next();
            Coluna c = meta.getColuna(p.getName());
            if (c == null) {
                if (aceitaTransientes) {
                    continue;
                }
                throw new PersistenceException("Campo " + p.getName() + " não existe na tabela " + meta.getTabela()
                        + " (entidade " + entidade + ")");
            }
            try {
                campos.put(c.getNome(), Valores.paraColuna(p.getValue(), c));
            } catch (IllegalArgumentException e) {
                throw new PersistenceException(e.getMessage() + " (entidade " + entidade + ")");
            }
        }
        return campos;
    }

    private String[] chave() throws PersistenceException {
        String[] chave = meta.getChave();
        if (chave.length == 0) {
            throw new PersistenceException("Tabela " + meta.getTabela() + " (entidade " + entidade + ") não tem chave primária no banco");
        }
        return chave;
    }

    private String condicaoChave(String prefixo) throws PersistenceException {
        StringBuilder sb = new StringBuilder();
        for (String c : chave()) {
            sb.append(sb.length() == 0 ? "" : " AND ").append(prefixo).append(c).append(" = ?");
        }
        return sb.toString();
    }

    private static int vincular(PreparedStatement ps, int inicio, Collection<Object> valores) throws SQLException {
        int i = inicio;
        for (Object v : valores) {
            Valores.vincular(ps, i++, v);
        }
        return i;
    }

    private static Exception erro(String mensagem, SQLException e) {
        PersistenceException p = new PersistenceException(mensagem + ": " + e.getMessage());
        p.initCause(e);
        return p;
    }
}
