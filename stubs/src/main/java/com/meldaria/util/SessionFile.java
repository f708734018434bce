package com.meldaria.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in for the host's SessionFile: a file kept in the HTTP session for the client to fetch
 * by key. Its content lives in a temporary file, deleted when the JVM exits.
 */
public class SessionFile {

    private final String nome;
    private final String contentType;
    private final File arquivo;

    private SessionFile(String nome, String contentType, File arquivo) {
        this.nome = nome;
        this.contentType = contentType;
        this.arquivo = arquivo;
    }

    /** A session file with the name, content type (may be null) and content (may be null: empty) given. */
    public static SessionFile createSessionFile(String nome, String contentType, byte[] conteudo) throws IOException {
        File arquivo = File.createTempFile("sessionfile", ".tmp");
        arquivo.deleteOnExit();
        SessionFile sf = new SessionFile(nome, contentType, arquivo);
        if (conteudo != null) {
            OutputStream out = sf.getOutputStream();
            try {
                out.write(conteudo);
            } finally {
                out.close();
            }
        }
        return sf;
    }

    /** A stream that replaces the file's content with what is written to it. */
    public OutputStream getOutputStream() throws IOException {
        return new FileOutputStream(arquivo);
    }

    /** Copies the content into the folder under the file's name, as the host's download hands it to the user. */
    public File baixar(File pasta) throws IOException {
        pasta.mkdirs();
        File destino = new File(pasta, nome);
        Files.copy(arquivo.toPath(), destino.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return destino;
    }

    @Override
    public String toString() {
        return "SessionFile[" + nome + ", " + contentType + ", " + arquivo.length() + " bytes]";
    }
}
