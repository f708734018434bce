package br.com.meldaria.jape.core;

import br.com.meldaria.jape.dao.ConexaoBanco;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host's JapeSession: the persistence session of the current thread. Handles
 * opened inside an open session share it (one connection, one transaction, one set of session
 * properties); closing the last handle closes the connection.
 */
public class JapeSession {

    /** Priority hint of a background session; PostgreSQL has no session priority, so it is kept only. */
    public static final int LOW_PRIORITY = -1;

    private static final ThreadLocal<Estado> ESTADO = new ThreadLocal<Estado>();

    private static class Estado {
        final Map<String, Object> propriedades = new HashMap<String, Object>();
        Connection conexao;
        int handles;
        int nivelTx;
    }

    public static SessionHandle open() {
        Estado e = estado(true);
        e.handles++;
        return new SessionHandle(e);
    }

    public static void close(SessionHandle hnd) {
        if (hnd == null || hnd.fechado) {
            return;
        }
        hnd.fechado = true;
        Estado e = hnd.estado;
        if (--e.handles <= 0) {
            if (ESTADO.get() == e) {
                ESTADO.remove();
            }
            if (e.conexao != null) {
                try {
                    if (!e.conexao.getAutoCommit()) {
                        e.conexao.rollback();
                    }
                    e.conexao.close();
                } catch (SQLException ignorada) {
                    // the connection is being dropped anyway
                }
                e.conexao = null;
            }
        }
    }

    /** The connection of the current session, opened on first use. */
    public static Connection conexaoAtual() throws SQLException {
        Estado e = ESTADO.get();
        if (e == null || e.handles <= 0) {
            throw new IllegalStateException("Nenhuma JapeSession aberta nesta thread");
        }
        if (e.conexao == null || e.conexao.isClosed()) {
            e.conexao = ConexaoBanco.abrir();
            e.conexao.setAutoCommit(e.nivelTx == 0);
        }
        return e.conexao;
    }

    /** Whether the current thread has an open session. */
    public static boolean temSessaoAberta() {
        Estado e = ESTADO.get();
        return e != null && e.handles > 0;
    }

    public static Object getProperty(String nome) {
        Estado e = ESTADO.get();
        return e == null ? null : e.propriedades.get(nome);
    }

    public static Object getProperty(String nome, Object padrao) {
        Object v = getProperty(nome);
        return v == null ? padrao : v;
    }

    public static Boolean getPropertyAsBoolean(String nome, Boolean padrao) {
        Object v = getProperty(nome);
        if (v == null) {
            return padrao;
        }
        return v instanceof Boolean ? (Boolean) v : Boolean.valueOf("S".equals(v) || "true".equals(v));
    }

    public static BigDecimal getPropertyAsBigDecimal(String nome) {
        Object v = getProperty(nome);
        return v == null || v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public static void putProperty(String nome, Object valor) {
        estado(true).propriedades.put(nome, valor);
    }

    private static Estado estado(boolean criar) {
        Estado e = ESTADO.get();
        if (e == null && criar) {
            e = new Estado();
            ESTADO.set(e);
        }
        return e;
    }

    /** A handle on the thread's session. */
    public static class SessionHandle {

        private final Estado estado;
        private boolean fechado;
        private int prioridade;

        SessionHandle(Estado estado) {
            this.estado = estado;
        }

        public void setPriorityLevel(int prioridade) {
            this.prioridade = prioridade;
        }

        /**
         * Runs the block in a transaction: commits it, or rolls it back on an exception. Inside a
         * running transaction the block commits on its own too (what ran before it with it), and
         * a block that fails rolls back alone, to where it started.
         */
        public void execWithTX(TXBlock bloco) throws Exception {
            if (estado.nivelTx > 0) {
                Savepoint inicio = estado.conexao == null ? null : estado.conexao.setSavepoint();
                try {
                    bloco.doWithTx();
                } catch (Throwable t) {
                    if (estado.conexao != null) {
                        try {
                            if (inicio != null) {
                                estado.conexao.rollback(inicio);
                            } else {
                                estado.conexao.rollback();
                            }
                        } catch (SQLException pontoLiberado) {
                            // a block inside it committed, which released the savepoint: what is left to undo is the running transaction
                            estado.conexao.rollback();
                        }
                    }
                    throw t;
                }
                if (estado.conexao != null) {
                    estado.conexao.commit();
                }
                return;
            }
            estado.nivelTx++;
            try {
                if (estado.conexao != null) {
                    estado.conexao.setAutoCommit(false);
                }
                bloco.doWithTx();
                if (estado.conexao != null) {
                    estado.conexao.commit();
                }
            } catch (Throwable t) {
                // the block's own exception goes on unwrapped (ServiceCanceledException included)
                if (estado.conexao != null) {
                    try {
                        estado.conexao.rollback();
                    } catch (SQLException erroRollback) {
                        t.addSuppressed(erroRollback);
                    }
                }
                throw t;
            } finally {
                estado.nivelTx--;
                try {
                    if (estado.conexao != null && !estado.conexao.isClosed()) {
                        estado.conexao.setAutoCommit(true);
                    }
                } catch (SQLException ignorada) {
                    // a broken connection fails the next statement anyway
                }
            }
        }

        /** Runs the block in the running transaction, or in a new one when none runs. */
        public void execEnsuringTX(TXBlock bloco) throws Exception {
            if (estado.nivelTx > 0) {
                bloco.doWithTx();
            } else {
                execWithTX(bloco);
            }
        }
    }

    /** A unit of work run inside a transaction. */
    public interface TXBlock {
        void doWithTx() throws Exception;
    }
}
