package com.meldaria.util;

import java.io.InputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.jdom.CDATA;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Stand-in for the host's XMLUtils over JDOM 1.x: parsing, building request/response elements and
 * typed reads of attributes and element content. Child names are matched by local name, whatever
 * the namespace.
 */
public class XMLUtils {

    public static Document buildDocumentFromString(String xml) throws Exception {
        return new SAXBuilder().build(new StringReader(xml));
    }

    public static Document buildDocumentFromStream(InputStream in) throws Exception {
        return new SAXBuilder().build(in);
    }

    /** The element and its content as XML text, as it stands (no declaration, no re-indenting). */
    public static String elementToString(Element elem) {
        return new XMLOutputter(Format.getRawFormat()).outputString(elem);
    }

    /** Adds &lt;nome&gt;valor&lt;/nome&gt; under pai; a null value gives an empty element. */
    public static void addContentElement(Element pai, String nome, Object valor) {
        Element filho = new Element(nome);
        if (valor != null) {
            filho.setText(texto(valor));
        }
        pai.addContent(filho);
    }

    /** Adds &lt;nome&gt; with the value as a CDATA section under pai; a null value gives an empty element. */
    public static void addCDATAContentElement(Element pai, String nome, Object valor) {
        Element filho = new Element(nome);
        if (valor != null) {
            filho.addContent(new CDATA(texto(valor)));
        }
        pai.addContent(filho);
    }

    /** Sets the attribute nome on elem; a null value leaves the attribute out. */
    public static void addAttributeElement(Element elem, String nome, Object valor) {
        if (valor == null) {
            elem.removeAttribute(nome);
        } else {
            elem.setAttribute(nome, texto(valor));
        }
    }

    /** Sets the attribute nome on elem; a null value is written as an empty attribute. */
    public static void setAttibuteValue(Element elem, String nome, Object valor) {
        elem.setAttribute(nome, valor == null ? "" : texto(valor));
    }

    /** Gives every element of the tree (elem included) the namespace given. */
    public static void setNamespaceRecursively(Element elem, Namespace ns) {
        elem.setNamespace(ns);
        for (Object filho : elem.getChildren()) {
            setNamespaceRecursively((Element) filho, ns);
        }
    }

    /** Removes every child named nome, in whatever namespace. */
    public static void removeChildIgnoringNameSpace(Element elem, String nome) {
        for (Iterator<?> it = elem.getChildren().iterator(); it.hasNext();) {
            if (nome.equals(((Element) it.next()).getName())) {
                it.remove();
            }
        }
    }

    /** The first child named nome (any namespace), or null. */
    public static Element getChild(Element elem, String nome) {
        if (elem == null) {
            return null;
        }
        for (Object filho : elem.getChildren()) {
            if (nome.equals(((Element) filho).getName())) {
                return (Element) filho;
            }
        }
        return null;
    }

    /** The first child named nome in the namespace uri given, or null. */
    public static Element getChild(Element elem, String nome, String uri) {
        return elem == null ? null : elem.getChild(nome, Namespace.getNamespace(uri));
    }

    public static Element getRequiredChild(Element elem, String nome) throws Exception {
        Element filho = getChild(elem, nome);
        if (filho == null) {
            throw new Exception("Elemento '" + nome + "' não informado.");
        }
        return filho;
    }

    public static String getAttributeAsString(Element elem, String nome) {
        return elem == null ? null : elem.getAttributeValue(nome);
    }

    public static String getRequiredAttributeAsString(Element elem, String nome) throws Exception {
        String valor = getAttributeAsString(elem, nome);
        if (valor == null || valor.length() == 0) {
            throw new Exception("Atributo '" + nome + "' não informado.");
        }
        return valor;
    }

    /** The attribute as a number; null when absent or empty. */
    public static BigDecimal getAttributeAsBigDecimal(Element elem, String nome) {
        return numero(getAttributeAsString(elem, nome));
    }

    public static BigDecimal getAttributeAsBigDecimalOrZero(Element elem, String nome) {
        return BigDecimalUtil.getValueOrZero(getAttributeAsBigDecimal(elem, nome));
    }

    public static BigDecimal getRequiredAttributeAsBigDecimal(Element elem, String nome) throws Exception {
        return numero(getRequiredAttributeAsString(elem, nome));
    }

    /** True for "true" or "S" (any case); false otherwise, absence included. */
    public static boolean getAttributeAsBoolean(Element elem, String nome) {
        String valor = getAttributeAsString(elem, nome);
        return valor != null && ("true".equalsIgnoreCase(valor.trim()) || "S".equalsIgnoreCase(valor.trim()));
    }

    /** The attribute as a date/time (texts as TimeUtils.buildTimestamp reads them); null when absent. */
    public static Timestamp getAttributeAsTimestamp(Element elem, String nome) {
        return TimeUtils.buildTimestamp(getAttributeAsString(elem, nome));
    }

    public static Timestamp getRequiredAttributeAsTimestamp(Element elem, String nome) throws Exception {
        return TimeUtils.buildTimestamp(getRequiredAttributeAsString(elem, nome));
    }

    /** The element's text; null for a null element. */
    public static String getContentAsString(Element elem) {
        return elem == null ? null : elem.getText();
    }

    /** The element's text as a number; null for a null element or empty text. */
    public static BigDecimal getContentAsBigDecimal(Element elem) {
        return numero(getContentAsString(elem));
    }

    public static Timestamp getContentAsTimeStamp(Element elem) {
        return TimeUtils.buildTimestamp(getContentAsString(elem));
    }

    /** The text of the child named nome; null when there is no such child. */
    public static String getContentChildAsString(Element elem, String nome) {
        return getContentAsString(getChild(elem, nome));
    }

    public static BigDecimal getContentChildAsBigDecimal(Element elem, String nome) {
        return getContentAsBigDecimal(getChild(elem, nome));
    }

    private static BigDecimal numero(String valor) {
        if (valor == null || valor.trim().length() == 0) {
            return null;
        }
        return new BigDecimal(valor.trim());
    }

    private static String texto(Object valor) {
        if (valor instanceof BigDecimal) {
            return ((BigDecimal) valor).toPlainString();
        }
        return String.valueOf(valor);
    }

    /**
     * Path selection over JDOM elements with a small XPath subset: steps separated by "/" (child)
     * or "//" (descendant), names matched by local name ("*" for any). A path starting with "/" or
     * "//" is taken from the root of the whole tree the element belongs to (as in XPath); one
     * starting with a name or "./" or ".//" is taken from the element itself.
     */
    public static class SimpleXPath {

        /** Keeps or drops each selected element. */
        public interface Filter {
            boolean accept(Element elem);
        }

        public static Collection<Element> selectNodes(Element contexto, String caminho) {
            return selecionar(contexto, caminho, null);
        }

        private static List<Element> selecionar(Element contexto, String caminho, Filter filtro) {
            List<Element> resultado = new ArrayList<Element>();
            for (Element e : avaliar(contexto, caminho)) {
                if (filtro == null || filtro.accept(e)) {
                    resultado.add(e);
                }
            }
            return resultado;
        }

        /** The first selected element, or null. */
        public static Element selectSingleNode(Element contexto, String caminho) {
            return selectSingleNode(contexto, caminho, null);
        }

        public static Element selectSingleNode(Element contexto, String caminho, Filter filtro) {
            List<Element> selecionados = selecionar(contexto, caminho, filtro);
            return selecionados.isEmpty() ? null : selecionados.get(0);
        }

        /** The text of the first selected element, or null when nothing is selected. */
        public static String getNodeText(Element contexto, String caminho) {
            Element e = selectSingleNode(contexto, caminho);
            return e == null ? null : e.getText();
        }

        private static List<Element> avaliar(Element contexto, String caminho) {
            if (contexto == null || caminho == null) {
                return Collections.emptyList();
            }
            String p = caminho.trim();
            List<Element> atuais;
            boolean descendente;
            if (p.startsWith("/")) {
                // From the document node: its only child is the root element of the tree.
                Element raiz = contexto;
                while (raiz.getParentElement() != null) {
                    raiz = raiz.getParentElement();
                }
                descendente = p.startsWith("//");
                p = p.substring(descendente ? 2 : 1);
                String[] passo = proximoPasso(p);
                List<Element> primeiros = new ArrayList<Element>();
                if (confere(raiz, passo[0])) {
                    primeiros.add(raiz);
                }
                if (descendente) {
                    descendentes(raiz, passo[0], primeiros);
                }
                atuais = primeiros;
                p = passo[1];
            } else {
                atuais = new ArrayList<Element>();
                atuais.add(contexto);
                if (p.startsWith("./")) {
                    p = p.substring(1);
                } else if (p.equals(".")) {
                    return atuais;
                } else {
                    p = "/" + p;
                }
            }
            while (p.length() > 0 && !atuais.isEmpty()) {
                descendente = p.startsWith("//");
                p = p.substring(descendente ? 2 : 1);
                String[] passo = proximoPasso(p);
                Map<Element, Boolean> vistos = new IdentityHashMap<Element, Boolean>();
                List<Element> proximos = new ArrayList<Element>();
                for (Element e : atuais) {
                    List<Element> achados = new ArrayList<Element>();
                    if (descendente) {
                        descendentes(e, passo[0], achados);
                    } else {
                        for (Object f : e.getChildren()) {
                            if (confere((Element) f, passo[0])) {
                                achados.add((Element) f);
                            }
                        }
                    }
                    for (Element a : achados) {
                        if (vistos.put(a, Boolean.TRUE) == null) {
                            proximos.add(a);
                        }
                    }
                }
                atuais = proximos;
                p = passo[1];
            }
            return atuais;
        }

        /** Splits "name/rest" into the name and "/rest". */
        private static String[] proximoPasso(String p) {
            int fim = p.indexOf('/');
            return fim < 0 ? new String[] {p, ""} : new String[] {p.substring(0, fim), p.substring(fim)};
        }

        private static void descendentes(Element e, String nome, List<Element> achados) {
            for (Object f : e.getChildren()) {
                Element filho = (Element) f;
                if (confere(filho, nome)) {
                    achados.add(filho);
                }
                descendentes(filho, nome, achados);
            }
        }

        private static boolean confere(Element e, String nome) {
            return "*".equals(nome) || nome.equals(e.getName());
        }
    }
}
