package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.dao.JdbcWrapper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Stand-in for the host's I18nManager: "@res:CHAVE" resource keys and their translated text. */
public class I18nManager {

    private static final Pattern RES = Pattern.compile("@res:(\\w+)", Pattern.CASE_INSENSITIVE);

    private static final I18nManager instancia = new I18nManager();

    public static I18nManager getInstance() {
        return instancia;
    }

    /** A chave de um texto "@res:CHAVE", ou null quando o texto não é uma chave de recurso. */
    public static ResourceI18n parseResString(String texto) {
        if (texto == null) {
            return null;
        }
        Matcher m = RES.matcher(texto.trim());
        return m.matches() ? new ResourceI18n(m.group(1)) : null;
    }

    public String getDescricao(JdbcWrapper jdbc, ResourceI18n resource) throws Exception {
        throw new UnsupportedOperationException("I18nManager.getDescricao(" + resource.chave
                + "): a tabela de traduções do host ainda não está no stand-in.");
    }

    public static class ResourceI18n {

        private final String chave;

        ResourceI18n(String chave) {
            this.chave = chave;
        }

        @Override
        public String toString() {
            return chave;
        }
    }
}
