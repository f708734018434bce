/*
 * Builds the HTML fragment of a pop-up from values set beforehand. The setters and addVariable
 * fill the fields, and builPopUp joins them in a fixed order: a sized div with the title, the HTML
 * file's text, then a script block that declares one JavaScript var per added variable followed by
 * the JS file's text. The two file setters read and close their stream, so they must run before
 * builPopUp, which uses whatever text they last stored.
 */
package br.com.meldaria.logistica.action;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * Monta o HTML de um pop-up: título e tamanho da janela, as variáveis passadas ao script
 * e o conteúdo dos arquivos HTML e JS do pop-up.
 */
public class ConstrutorPopUp {

    private int width;
    private int height;
    private String title;
    private String jsFile;
    private String htmlFile;
    /**
     * LinkedHashMap keeps insertion order, so the vars are declared in the order addVariable was
     * called; adding a name again replaces its value but keeps its first position.
     */
    private final Map<String, Object> variables = new LinkedHashMap<String, Object>();

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void addVariable(String nome, Object valor) {
        variables.put(nome, valor);
    }

    public void setJsFile(InputStream in) throws Exception {
        this.jsFile = ler(in, "JS");
    }

    public void setHtmlFile(InputStream in) throws Exception {
        this.htmlFile = ler(in, "HTML");
    }

    public String builPopUp() {
        StringBuilder html = new StringBuilder();
        html.append("<div class=\"popup\" title=\"").append(escapar(title)).append("\" style=\"width:")
                .append(width).append("px;height:").append(height).append("px\">\n");
        html.append(htmlFile).append("\n<script type=\"text/javascript\">\n");
        for (Map.Entry<String, Object> var : variables.entrySet()) {
            Object valor = var.getValue();
            // Null becomes the literal null and numbers are written bare through toString.
            // Anything else becomes a double-quoted JavaScript string with backslash, quote, CR,
            // LF, U+2028 and U+2029 escaped, so the text a"b yields "a\"b".
            String js = valor == null ? "null" : valor instanceof BigDecimal || valor instanceof Number
                    ? valor.toString() : "\"" + valor.toString().replace("\\", "\\\\").replace("\"", "\\\"")
                    .replace("\r", "\\r").replace("\n", "\\n").replace("\u2028", "\\u2028").replace("\u2029", "\\u2029") + "\"";
            html.append("var ").append(var.getKey()).append(" = ").append(js).append(";\n");
        }
        // The JS file comes after the declarations, so its code can read the variables.
        html.append(jsFile).append("\n</script>\n</div>");
        return html.toString();
    }

    /**
     * Throws with the file type in the message when the stream is null; otherwise reads it whole
     * as UTF-8 and closes it even if reading fails.
     */
    private static String ler(InputStream in, String tipo) throws Exception {
        if (in == null) {
            throw new Exception("Arquivo " + tipo + " do pop-up não encontrado.");
        }
        try {
            return IOUtils.toString(in, "UTF-8");
        } finally {
            in.close();
        }
    }

    private static String escapar(String texto) {
        // Replacing & first keeps the entities added afterwards from being escaped again; a null
        // title gives an empty attribute.
        return texto == null ? "" : texto.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }
}
