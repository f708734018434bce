package br.com.meldaria.nfe;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the host's SanNFeSession: the NF-e signing/transmission session bound to the calling thread. */
public class SanNFeSession {

    private static final ThreadLocal<SanNFeSession> atual = new ThreadLocal<SanNFeSession>();

    private final Map<String, Object> propriedades = new HashMap<String, Object>();

    private SanNFeSession() {
    }

    /** Abre uma sessão nova na thread; a anterior, se houver, é descartada. */
    public static void init() {
        atual.set(new SanNFeSession());
    }

    public static void end() {
        atual.remove();
    }

    public static SanNFeSession getCurrentSession() {
        SanNFeSession sessao = atual.get();
        if (sessao == null) {
            throw new IllegalStateException("Sessão NF-e não iniciada (SanNFeSession.init).");
        }
        return sessao;
    }

    static SanNFeSession getCurrentSessionOrNull() {
        return atual.get();
    }

    public void putProperty(String nome, Object valor) {
        propriedades.put(nome, valor);
    }
}
