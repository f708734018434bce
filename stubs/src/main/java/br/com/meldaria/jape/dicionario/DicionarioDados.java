package br.com.meldaria.jape.dicionario;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Part of the stand-in for the host's data dictionary: entity name to table and the entity's
 * relations, read once from every classpath resource META-INF/dicionario-host.xml and
 * META-INF/dicionario-logistica.xml:
 * <pre>
 * &lt;dicionario&gt;
 *   &lt;entidade nome="Veiculo" tabela="TGFVEI"&gt;
 *     &lt;relacao nome="Marca" entidade="MarcaVeiculo" campos="CODMARCA"/&gt;
 *   &lt;/entidade&gt;
 * &lt;/dicionario&gt;
 * </pre>
 * Columns, their types and the primary key come from the database ({@link MetadadosTabela}).
 */
public final class DicionarioDados {

    public static final String[] RECURSOS = { "META-INF/dicionario-host.xml", "META-INF/dicionario-logistica.xml" };

    private static volatile Map<String, Entidade> entidades;

    private DicionarioDados() {
    }

    /** The entity of that name; fails when the dictionary does not name it. */
    public static Entidade entidade(String nome) {
        Entidade e = entidades().get(nome);
        if (e == null) {
            throw new IllegalArgumentException("Entidade " + nome + " não está no dicionário de dados ("
                    + String.join(", ", RECURSOS) + ")");
        }
        return e;
    }

    /** The entity of that name, or null. */
    public static Entidade entidadeOuNull(String nome) {
        return nome == null ? null : entidades().get(nome);
    }

    /** Every entity, by name. */
    public static Map<String, Entidade> todas() {
        return Collections.unmodifiableMap(entidades());
    }

    /** Reads the resources again on next use (and forgets the table metadata). */
    public static synchronized void recarregar() {
        entidades = null;
        MetadadosTabela.limparCache();
    }

    private static Map<String, Entidade> entidades() {
        Map<String, Entidade> m = entidades;
        if (m == null) {
            synchronized (DicionarioDados.class) {
                if (entidades == null) {
                    entidades = carregar();
                }
                m = entidades;
            }
        }
        return m;
    }

    private static Map<String, Entidade> carregar() {
        Map<String, Entidade> mapa = new LinkedHashMap<String, Entidade>();
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) {
            cl = DicionarioDados.class.getClassLoader();
        }
        for (String recurso : RECURSOS) {
            try {
                Enumeration<URL> urls = cl.getResources(recurso);
                while (urls.hasMoreElements()) {
                    ler(urls.nextElement(), mapa);
                }
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException("Erro ao ler o dicionário de dados " + recurso + ": " + e.getMessage(), e);
            }
        }
        return mapa;
    }

    private static void ler(URL url, Map<String, Entidade> mapa) throws Exception {
        Element raiz;
        try (InputStream in = url.openStream()) {
            raiz = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        }
        NodeList nos = raiz.getElementsByTagName("entidade");
        for (int i = 0; i < nos.getLength(); i++) {
            Element el = (Element) nos.item(i);
            String nome = obrigatorio(el, "nome", url);
            Entidade e = new Entidade(nome, obrigatorio(el, "tabela", url).trim().toUpperCase());
            NodeList rels = el.getElementsByTagName("relacao");
            for (int j = 0; j < rels.getLength(); j++) {
                Element r = (Element) rels.item(j);
                List<String> campos = new ArrayList<String>();
                for (String c : obrigatorio(r, "campos", url).split(",")) {
                    campos.add(c.trim().toUpperCase());
                }
                Relacao rel = new Relacao(obrigatorio(r, "nome", url), obrigatorio(r, "entidade", url),
                        campos.toArray(new String[0]));
                e.relacoes.put(rel.getNome(), rel);
            }
            if (mapa.containsKey(nome)) {
                throw new IllegalStateException("Entidade " + nome + " declarada mais de uma vez no dicionário de dados (" + url + ")");
            }
            mapa.put(nome, e);
        }
    }

    private static String obrigatorio(Element el, String atributo, URL url) {
        String v = el.getAttribute(atributo);
        if (v == null || v.trim().isEmpty()) {
            throw new IllegalStateException("<" + el.getTagName() + "> sem o atributo " + atributo + " em " + url);
        }
        return v.trim();
    }

    /** An entity: its name, table and relations. */
    public static final class Entidade {

        private final String nome;
        private final String tabela;
        private final Map<String, Relacao> relacoes = new LinkedHashMap<String, Relacao>();

        Entidade(String nome, String tabela) {
            this.nome = nome;
            this.tabela = tabela;
        }

        public String getNome() {
            return nome;
        }

        public String getTabela() {
            return tabela;
        }

        /** The relation of that name, or null. */
        public Relacao getRelacao(String nome) {
            return relacoes.get(nome);
        }

    }

    /** A reference to another entity: this entity's fields that hold the referenced entity's key, in key order. */
    public static final class Relacao {

        private final String nome;
        private final String entidade;
        private final String[] campos;

        Relacao(String nome, String entidade, String[] campos) {
            this.nome = nome;
            this.entidade = entidade;
            this.campos = campos;
        }

        public String getNome() {
            return nome;
        }

        public String getEntidade() {
            return entidade;
        }

        public String[] getCampos() {
            return campos.clone();
        }
    }
}
