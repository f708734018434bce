package br.com.meldaria.modelcore.util;

import java.io.File;

/**
 * Stand-in for the host's ArquivoModeloUtils: files in the models directory, the one named by the
 * system parameter os.diretorio.modelos.
 */
public class ArquivoModeloUtils {

    public static File getFile(String caminho) throws Exception {
        String diretorio = (String) MGECoreParameter.getParameter("os.diretorio.modelos");
        if (diretorio == null || diretorio.trim().isEmpty()) {
            throw new Exception("Parâmetro 'os.diretorio.modelos' (diretório dos modelos) não informado.");
        }
        return new File(diretorio, caminho);
    }
}
