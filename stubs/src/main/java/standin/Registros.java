package standin;

import br.com.meldaria.jape.event.RegistroListeners;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

import javax.ejb.SessionContext;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.filter.ElementFilter;
import org.jdom.input.SAXBuilder;

/**
 * Stands in for the host's deployment: reads what the add-on registers (META-INF/ejb-jar.xml,
 * META-INF/registro-logistica.xml), creates beans as the EJB container does
 * and finds the add-on's classes by name.
 */
final class Registros {

    static final String PACOTE = "br.com.meldaria.logistica";

    private Registros() {
    }

    /** Os documentos XML de mesmo nome no classpath (add-on e stand-in). */
    static List<Element> xml(String recurso) throws Exception {
        List<Element> raizes = new ArrayList<Element>();
        Enumeration<URL> urls = Registros.class.getClassLoader().getResources(recurso);
        while (urls.hasMoreElements()) {
            try (InputStream in = urls.nextElement().openStream()) {
                Document doc = new SAXBuilder().build(in);
                raizes.add(doc.getRootElement());
            }
        }
        return raizes;
    }

    /** Os elementos de um nome em qualquer nível e namespace. */
    @SuppressWarnings("unchecked")
    static List<Element> elementos(List<Element> raizes, String nome) {
        List<Element> achados = new ArrayList<Element>();
        for (Element raiz : raizes) {
            if (raiz.getName().equals(nome)) {
                achados.add(raiz);
            }
            Iterator<Element> it = raiz.getDescendants(new ElementFilter(nome));
            while (it.hasNext()) {
                achados.add(it.next());
            }
        }
        return achados;
    }

    /** A ejb-class do bean registrado com esse ejb-name em META-INF/ejb-jar.xml. */
    static String classeBean(String ejbName) throws Exception {
        for (Element sessao : elementos(xml("META-INF/ejb-jar.xml"), "session")) {
            if (ejbName.equals(sessao.getChildTextTrim("ejb-name", sessao.getNamespace()))) {
                return sessao.getChildTextTrim("ejb-class", sessao.getNamespace());
            }
        }
        throw new IllegalArgumentException("Bean " + ejbName + " não registrado em META-INF/ejb-jar.xml");
    }

    /** Cria o bean como o container: a classe de ejb-class, setSessionContext e ejbCreate. */
    static Object criarBean(String ejbName, SessionContext contexto) throws Exception {
        Class<?> classe = Class.forName(classeBean(ejbName));
        Object bean = nova(classe);
        metodo(classe, "setSessionContext", SessionContext.class).invoke(bean, contexto);
        // A bean without ejbCreate is still created here, while an EJB 2.x container rejects such
        // a session bean at deployment.
        Method ejbCreate = metodoOuNulo(classe, "ejbCreate");
        if (ejbCreate != null) {
            Host.invocar(ejbCreate, bean);
        }
        return bean;
    }

    /** A classe registrada para a entidade em META-INF/registro-logistica.xml (tipo: listener, dynaform, crudlistener), ou null. */
    static String registrado(String tipo, String entidade) throws Exception {
        for (String[] r : RegistroListeners.registros(tipo)) {
            if (entidade.equals(r[0])) {
                return r[1];
            }
        }
        return null;
    }

    /** A classe de um registro do tipo pelo nome completo ou simples; fora dos registros, procura pelo nome. */
    static Class<?> classeRegistrada(String tipo, String nome) throws Exception {
        for (String[] r : RegistroListeners.registros(tipo)) {
            String classe = r[1];
            if (classe.equals(nome) || classe.endsWith("." + nome)) {
                return Class.forName(classe);
            }
        }
        return classe(nome);
    }

    /** Uma instância da classe pelo construtor sem argumentos, como o host cria helpers e listeners. */
    static Object nova(Class<?> classe) throws Exception {
        // Any declared no-argument constructor is used here, even a private one, while an EJB
        // container needs a public one.
        Constructor<?> construtor = classe.getDeclaredConstructor();
        construtor.setAccessible(true);
        return construtor.newInstance();
    }

    /**
     * A classe pelo nome completo, pelo nome sob br.com.meldaria.logistica (action.InformarNumerosFogo)
     * ou pelo nome simples, procurada nos pacotes do add-on.
     */
    static Class<?> classe(String nome) throws Exception {
        for (String candidato : new String[] { nome, PACOTE + "." + nome }) {
            try {
                return Class.forName(candidato);
            } catch (ClassNotFoundException e) {
                // tenta o próximo
            }
        }
        String sufixo = "/" + nome.replace('.', '/') + ".class";
        Enumeration<URL> urls = Registros.class.getClassLoader().getResources(PACOTE.replace('.', '/'));
        while (urls.hasMoreElements()) {
            URL url = urls.nextElement();
            if (!"file".equals(url.getProtocol())) {
                continue;
            }
            Path base = Paths.get(url.toURI());
            try (Stream<Path> arquivos = Files.walk(base)) {
                for (Path p : (Iterable<Path>) arquivos::iterator) {
                    String relativo = "/" + base.relativize(p).toString().replace('\\', '/');
                    if (relativo.endsWith(sufixo)) {
                        String classe = PACOTE + relativo.substring(0, relativo.length() - ".class".length()).replace('/', '.');
                        return Class.forName(classe);
                    }
                }
            }
        }
        throw new ClassNotFoundException("Classe " + nome + " não encontrada em " + PACOTE);
    }

    static Method metodo(Class<?> classe, String nome, Class<?>... tipos) throws NoSuchMethodException {
        for (Class<?> c = classe; c != null; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod(nome, tipos);
                m.setAccessible(true);
                return m;
            } catch (NoSuchMethodException e) {
                // procura na superclasse
            }
        }
        throw new NoSuchMethodException(classe.getSimpleName() + " não tem o método " + nome);
    }

    static Method metodoOuNulo(Class<?> classe, String nome, Class<?>... tipos) {
        try {
            return metodo(classe, nome, tipos);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }
}
