package br.com.meldaria.jape.event;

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
 * Stand-in for the host's registration of persistence listeners: reads every classpath resource
 * META-INF/registro-logistica.xml (&lt;listener entidade=".." classe=".."/&gt; elements), creates
 * each listener once, and tells
 * the listeners of an entity about its writes, in registration order. A listener's exception
 * propagates and so aborts the write.
 */
public final class RegistroListeners {

    public static final String RECURSO = "META-INF/registro-logistica.xml";

    private static volatile Map<String, List<PersistenceEventAdapter>> listeners;
    private static final Map<String, RuntimeException> FALHAS = new java.util.concurrent.ConcurrentHashMap<String, RuntimeException>();

    private RegistroListeners() {
    }

    public static void beforeInsert(String entidade, PersistenceEvent e) throws Exception {
        for (PersistenceEventAdapter l : listeners(entidade)) {
            l.beforeInsert(e);
        }
    }

    public static void afterInsert(String entidade, PersistenceEvent e) throws Exception {
        for (PersistenceEventAdapter l : listeners(entidade)) {
            l.afterInsert(e);
        }
    }

    public static void beforeUpdate(String entidade, PersistenceEvent e) throws Exception {
        for (PersistenceEventAdapter l : listeners(entidade)) {
            l.beforeUpdate(e);
        }
    }

    public static void afterUpdate(String entidade, PersistenceEvent e) throws Exception {
        for (PersistenceEventAdapter l : listeners(entidade)) {
            l.afterUpdate(e);
        }
    }

    public static void beforeDelete(String entidade, PersistenceEvent e) throws Exception {
        for (PersistenceEventAdapter l : listeners(entidade)) {
            l.beforeDelete(e);
        }
    }

    public static void afterDelete(String entidade, PersistenceEvent e) throws Exception {
        for (PersistenceEventAdapter l : listeners(entidade)) {
            l.afterDelete(e);
        }
    }

    /** The listeners registered for the entity (empty when none). */
    public static List<PersistenceEventAdapter> listeners(String entidade) {
        Map<String, List<PersistenceEventAdapter>> m = listeners;
        if (m == null) {
            synchronized (RegistroListeners.class) {
                if (listeners == null) {
                    listeners = criar();
                }
                m = listeners;
            }
        }
        RuntimeException falha = FALHAS.get(entidade);
        if (falha != null) {
            throw falha;
        }
        List<PersistenceEventAdapter> l = m.get(entidade);
        return l == null ? Collections.<PersistenceEventAdapter>emptyList() : l;
    }

    private static Map<String, List<PersistenceEventAdapter>> criar() {
        Map<String, List<PersistenceEventAdapter>> m = new LinkedHashMap<String, List<PersistenceEventAdapter>>();
        Map<String, PersistenceEventAdapter> instancias = new LinkedHashMap<String, PersistenceEventAdapter>();
        for (String[] r : registros("listener")) {
            PersistenceEventAdapter l = instancias.get(r[1]);
            if (l == null) {
                try {
                    l = instanciar(r[0], r[1]);
                } catch (RuntimeException e) {
                    // only the writes of this entity fail, with this message
                    FALHAS.put(r[0], e);
                    continue;
                }
                instancias.put(r[1], l);
            }
            List<PersistenceEventAdapter> lista = m.get(r[0]);
            if (lista == null) {
                lista = new ArrayList<PersistenceEventAdapter>();
                m.put(r[0], lista);
            }
            lista.add(l);
        }
        return m;
    }

    private static PersistenceEventAdapter instanciar(String entidade, String classe) {
        try {
            Object o = Class.forName(classe, true, carregador()).getDeclaredConstructor().newInstance();
            if (!(o instanceof PersistenceEventAdapter)) {
                throw new IllegalStateException("Listener " + classe + " de " + entidade + " não estende PersistenceEventAdapter");
            }
            return (PersistenceEventAdapter) o;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Não foi possível criar o listener " + classe + " de " + entidade + ": " + e, e);
        }
    }

    /** Pairs {entidade, classe} of every element of that kind (listener, dynaform, crudlistener), in resource order. */
    public static List<String[]> registros(String elemento) {
        List<String[]> registros = new ArrayList<String[]>();
        try {
            Enumeration<URL> urls = carregador().getResources(RECURSO);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                Element raiz;
                try (InputStream in = url.openStream()) {
                    raiz = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
                }
                NodeList nos = raiz.getElementsByTagName(elemento);
                for (int i = 0; i < nos.getLength(); i++) {
                    Element el = (Element) nos.item(i);
                    String entidade = el.getAttribute("entidade").trim();
                    String classe = el.getAttribute("classe").trim();
                    if (entidade.isEmpty() || classe.isEmpty()) {
                        throw new IllegalStateException("<" + elemento + "> sem entidade ou classe em " + url);
                    }
                    registros.add(new String[] { entidade, classe });
                }
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Erro ao ler " + RECURSO + ": " + e.getMessage(), e);
        }
        return registros;
    }

    private static ClassLoader carregador() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        return cl != null ? cl : RegistroListeners.class.getClassLoader();
    }

    /** Reads the resources and creates the listeners again on next use. */
    public static synchronized void recarregar() {
        listeners = null;
        FALHAS.clear();
    }
}
