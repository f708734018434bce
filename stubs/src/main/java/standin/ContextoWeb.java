package standin;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiFunction;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import com.meldaria.util.SessionFile;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;

/**
 * Stands in for the web container's side of a service call: the HttpServletRequest the host gives
 * the ServiceContext, its HttpSession (the login's session, also the parent session here) and the
 * ServletContext of the add-on's web module. Only what the add-on calls answers (request:
 * getSession, getServletContext; session and servlet context: getAttribute, setAttribute;
 * session: getServletContext; servlet context: getResource); any other member fails with its name.
 * A resource "/X" (e.g. "/WEB-INF/reports/NrosFogo.jrxml") is the add-on's classpath resource "X"
 * (src/main/resources/WEB-INF/reports/NrosFogo.jrxml); a folder's URL ends with "/", so that
 * new URL(folder, "file") resolves inside it. A file the user uploaded is a FileItem in the session
 * under the key the upload gave it, as the host's upload leaves it.
 */
final class ContextoWeb {

    private final Map<String, Object> atributosSessao = new LinkedHashMap<String, Object>();
    private final Map<String, Object> atributosAplicacao = new HashMap<String, Object>();
    private final ServletContext aplicacao;
    private final HttpSession sessao;
    private final HttpServletRequest requisicao;

    ContextoWeb() {
        aplicacao = proxy(ServletContext.class, (metodo, args) -> {
            switch (metodo) {
                case "getAttribute":
                    return atributosAplicacao.get(args[0]);
                case "setAttribute":
                    // A null value is stored here; ServletContext.setAttribute treats null as
                    // removeAttribute.
                    atributosAplicacao.put((String) args[0], args[1]);
                    return null;
                case "getResource":
                    return recurso((String) args[0]);
                default:
                    return INDISPONIVEL;
            }
        });
        sessao = proxy(HttpSession.class, (metodo, args) -> {
            switch (metodo) {
                case "getAttribute":
                    return atributosSessao.get(args[0]);
                case "setAttribute":
                    // A null value is stored here; HttpSession.setAttribute treats null as
                    // removeAttribute.
                    atributosSessao.put((String) args[0], args[1]);
                    return null;
                case "getServletContext":
                    return aplicacao;
                default:
                    return INDISPONIVEL;
            }
        });
        requisicao = proxy(HttpServletRequest.class, (metodo, args) -> {
            switch (metodo) {
                case "getSession":
                    return sessao;
                case "getServletContext":
                    return aplicacao;
                default:
                    return INDISPONIVEL;
            }
        });
    }

    HttpServletRequest getRequisicao() {
        return requisicao;
    }

    /** Põe na sessão, sob a chave, o arquivo como o upload do host o deixa (FileItem). */
    void enviarArquivo(String chave, Path arquivo) throws Exception {
        FileItem item = new DiskFileItemFactory().createItem("arquivo", Files.probeContentType(arquivo), false,
                arquivo.getFileName().toString());
        try (OutputStream out = item.getOutputStream()) {
            Files.copy(arquivo, out);
        }
        atributosSessao.put(chave, item);
    }

    /**
     * Os atributos que a chamada pôs na sessão (os arquivos gerados para o cliente buscar), um por linha.
     * Um SessionFile é baixado como a tela o baixa: copiado, com o seu nome, para a pasta de downloads
     * (logistica.downloads ou LOGISTICA_DOWNLOADS; padrão: logistica-downloads em java.io.tmpdir).
     */
    String novosNaSessao(Map<String, Object> antes) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> a : atributosSessao.entrySet()) {
            if (antes.get(a.getKey()) != a.getValue()) {
                sb.append("\n  sessão: ").append(a.getKey()).append(" = ").append(a.getValue());
                if (a.getValue() instanceof SessionFile) {
                    sb.append(" -> ").append(((SessionFile) a.getValue()).baixar(pastaDownloads()));
                }
            }
        }
        return sb.toString();
    }

    private static File pastaDownloads() {
        String pasta = System.getProperty("logistica.downloads", System.getenv("LOGISTICA_DOWNLOADS"));
        if (pasta == null || pasta.trim().isEmpty()) {
            return new File(System.getProperty("java.io.tmpdir"), "logistica-downloads");
        }
        return new File(pasta);
    }

    Map<String, Object> atributosSessao() {
        return new HashMap<String, Object>(atributosSessao);
    }

    private static URL recurso(String caminho) {
        // A path without a leading "/" gives null here; ServletContext.getResource throws
        // MalformedURLException for it.
        if (caminho == null || !caminho.startsWith("/")) {
            return null;
        }
        // The path is resolved on the classpath, not against the web application's root as a
        // container does.
        URL url = ContextoWeb.class.getClassLoader().getResource(caminho.substring(1));
        try {
            if (url != null && "file".equals(url.getProtocol()) && new File(url.toURI()).isDirectory()
                    && !url.toString().endsWith("/")) {
                url = new URL(url + "/");
            }
        } catch (Exception e) {
            throw new IllegalStateException("Recurso " + caminho + ": " + e.getMessage(), e);
        }
        return url;
    }

    private static final Object INDISPONIVEL = new Object();

    /** Um objeto da interface que responde aos membros dados; os demais falham dizendo o nome. */
    private static <T> T proxy(Class<T> tipo, BiFunction<String, Object[], Object> membros) {
        return tipo.cast(Proxy.newProxyInstance(ContextoWeb.class.getClassLoader(), new Class<?>[] { tipo },
                (objeto, metodo, args) -> {
                    switch (metodo.getName()) {
                        case "toString":
                            return tipo.getSimpleName() + " do host stand-in";
                        case "hashCode":
                            return System.identityHashCode(objeto);
                        case "equals":
                            return objeto == args[0];
                        default:
                            Object r = membros.apply(metodo.getName(), args);
                            if (r == INDISPONIVEL) {
                                throw new UnsupportedOperationException(tipo.getSimpleName() + "." + metodo.getName()
                                        + " não está disponível no host stand-in");
                            }
                            return r;
                    }
                }));
    }
}
