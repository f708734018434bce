package com.meldaria.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host's ResourceLock: named locks inside this JVM, so two runs of the same job
 * or two issues for the same key never overlap. A thread may take a name it already holds.
 */
public class ResourceLock {

    private static final Map<String, Posse> POSSES = new HashMap<String, Posse>();

    /**
     * Takes the lock named id. With espera the call blocks until the name is free; without it,
     * a busy name gives null.
     */
    public static LockHandle getLock(String id, boolean espera) {
        Thread eu = Thread.currentThread();
        synchronized (POSSES) {
            while (true) {
                Posse posse = POSSES.get(id);
                if (posse == null) {
                    POSSES.put(id, new Posse(eu));
                    return new LockHandle(id);
                }
                if (posse.dono == eu) {
                    posse.contagem++;
                    return new LockHandle(id);
                }
                if (!espera) {
                    return null;
                }
                try {
                    POSSES.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException("Interrompido aguardando o recurso " + id, e);
                }
            }
        }
    }

    private static void liberar(String id) {
        synchronized (POSSES) {
            Posse posse = POSSES.get(id);
            if (posse != null && --posse.contagem == 0) {
                POSSES.remove(id);
                POSSES.notifyAll();
            }
        }
    }

    private static class Posse {
        final Thread dono;
        int contagem = 1;

        Posse(Thread dono) {
            this.dono = dono;
        }
    }

    /** One hold of a named lock; release gives it back (a second release does nothing). */
    public static class LockHandle {
        private final String id;
        private boolean liberado;

        private LockHandle(String id) {
            this.id = id;
        }

        public synchronized void release() {
            if (!liberado) {
                liberado = true;
                liberar(id);
            }
        }
    }
}
