package br.com.meldaria.devcenter.performance;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Stand-in for the host's PerformanceMonitor: runs a service or job block and logs how long it took. */
public class PerformanceMonitor {

    public static final PerformanceMonitor INSTANCE = new PerformanceMonitor();

    private static final Logger LOG = Logger.getLogger(PerformanceMonitor.class.getName());

    /** The measured block; what it throws reaches the caller of measureJava unchanged. */
    public interface Bloco {
        void executar() throws Exception;
    }

    private PerformanceMonitor() {
    }

    /** Runs the block, then logs the label with the elapsed milliseconds (also when it fails). */
    public void measureJava(String nome, Bloco bloco) throws Exception {
        long inicio = System.nanoTime();
        boolean ok = false;
        try {
            bloco.executar();
            ok = true;
        } finally {
            long ms = (System.nanoTime() - inicio) / 1000000L;
            LOG.log(Level.FINE, "{0}: {1} ms{2}", new Object[] {nome, ms, ok ? "" : " (falhou)"});
        }
    }
}
