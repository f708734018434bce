package br.com.meldaria.mgecomercial.model.utils;

import br.com.meldaria.modulemgr.MGESession;
import br.com.meldaria.ws.ServiceContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Stand-in for the host's XML import of the commercial module: reads the file the user uploaded
 * (kept in the HTTP session under fileKey) and returns the root element of each XML document in
 * it: the file itself, or every .xml entry of a .zip file.
 */
public class ImportacaoXmlUtils {

    public static Collection<Element> importarArquivo(String fileKey, ServiceContext ctx) throws Exception {
        if (ctx == null || ctx.getHttpRequest() == null) {
            throw new Exception("Importação de arquivo sem requisição HTTP: o arquivo enviado não está disponível.");
        }
        HttpSession session = MGESession.getSessaoPai(ctx.getHttpRequest().getSession());
        Object arquivo = session.getAttribute(fileKey);
        if (!(arquivo instanceof FileItem)) {
            throw new Exception(String.format("Arquivo '%s' não encontrado na sessão.", fileKey));
        }
        FileItem file = (FileItem) arquivo;
        Collection<Element> xmls = new ArrayList<Element>();
        if (file.getName() != null && file.getName().toLowerCase().endsWith(".zip")) {
            ZipInputStream zip = new ZipInputStream(file.getInputStream());
            try {
                ZipEntry entrada;
                while ((entrada = zip.getNextEntry()) != null) {
                    if (!entrada.isDirectory() && entrada.getName().toLowerCase().endsWith(".xml")) {
                        xmls.add(lerXml(new ByteArrayInputStream(ler(zip))));
                    }
                }
            } finally {
                zip.close();
            }
        } else {
            InputStream in = file.getInputStream();
            try {
                xmls.add(lerXml(in));
            } finally {
                in.close();
            }
        }
        if (xmls.isEmpty()) {
            throw new Exception(String.format("Nenhum XML encontrado no arquivo %s.", file.getName()));
        }
        return xmls;
    }

    private static Element lerXml(InputStream in) throws Exception {
        Document documento = new SAXBuilder().build(in);
        return (Element) documento.getRootElement().detach();
    }

    private static byte[] ler(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int lidos;
        while ((lidos = in.read(buffer)) > 0) {
            out.write(buffer, 0, lidos);
        }
        return out.toByteArray();
    }
}
