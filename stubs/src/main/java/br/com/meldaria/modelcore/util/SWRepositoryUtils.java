package br.com.meldaria.modelcore.util;

import java.io.File;

/**
 * Stand-in for the host's SWRepositoryUtils: files in the host's file repository, a directory
 * given by the setting sw.repositorio (system property, or environment SW_REPOSITORIO).
 */
public class SWRepositoryUtils {

    public static File getFile(String caminho) {
        String raiz = System.getProperty("sw.repositorio", System.getenv("SW_REPOSITORIO"));
        if (raiz == null || raiz.trim().isEmpty()) {
            throw new UnsupportedOperationException("SWRepositoryUtils.getFile(" + caminho
                    + "): o diretório do repositório (sw.repositorio) não está configurado.");
        }
        return new File(raiz, caminho);
    }
}
