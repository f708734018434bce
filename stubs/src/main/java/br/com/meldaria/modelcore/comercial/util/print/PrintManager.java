package br.com.meldaria.modelcore.comercial.util.print;

import br.com.meldaria.modelcore.comercial.util.print.model.PrintInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the host's print manager: instead of the print server it spools each copy of the
 * document as a file into the directory named by the setting meldaria.print.dir (system property
 * or environment MELDARIA_PRINT_DIR; default: meldaria-print under java.io.tmpdir). The file name
 * holds a sequence number, the printer and the user.
 */
public class PrintManager {

    private static final PrintManager INSTANCIA = new PrintManager();

    private final AtomicLong sequencia = new AtomicLong();

    private PrintManager() {
    }

    public static PrintManager getInstance() {
        return INSTANCIA;
    }

    public void print(PrintInfo info) throws Exception {
        if (info.getDocumento() == null || info.getDocumento().length == 0) {
            throw new Exception("Documento vazio: nada a imprimir.");
        }
        File dir = getDiretorio();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Não foi possível criar o diretório de impressão " + dir);
        }
        int copias = Math.max(1, info.getCopias());
        for (int i = 1; i <= copias; i++) {
            String nome = String.format("%d-%06d-%s-%s-%d.prn", System.currentTimeMillis(), sequencia.incrementAndGet(),
                    limpar(info.getImpressora()), info.getCodUsu(), i);
            OutputStream out = new FileOutputStream(new File(dir, nome));
            try {
                out.write(info.getDocumento());
            } finally {
                out.close();
            }
        }
    }

    private static File getDiretorio() {
        String dir = System.getProperty("meldaria.print.dir");
        if (dir == null || dir.trim().isEmpty()) {
            dir = System.getenv("MELDARIA_PRINT_DIR");
        }
        if (dir == null || dir.trim().isEmpty()) {
            return new File(System.getProperty("java.io.tmpdir"), "meldaria-print");
        }
        return new File(dir);
    }

    private static String limpar(String texto) {
        return texto == null ? "padrao" : texto.replaceAll("[^A-Za-z0-9]+", "_");
    }
}
