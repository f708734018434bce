package br.com.meldaria.modelcore.facades;

import com.meldaria.util.SessionFile;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the host's temporary-file cleaner job: the register of session files it will remove. */
public class LimpadorArquivosTemporariosJobBean {

    public static class TempFileUtil {

        private static final Map<String, SessionFile> arquivos = new ConcurrentHashMap<String, SessionFile>();

        /** Registra o arquivo guardado na sessão sob a chave, para a limpeza dos temporários. */
        public static void addFile(String chave, SessionFile arquivo) {
            arquivos.put(chave, arquivo);
        }
    }
}
