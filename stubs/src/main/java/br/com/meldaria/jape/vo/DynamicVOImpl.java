package br.com.meldaria.jape.vo;

import br.com.meldaria.jape.dao.SqlEntidade;
import br.com.meldaria.jape.dicionario.DicionarioDados;
import br.com.meldaria.jape.dicionario.MetadadosTabela;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in's DynamicVO: the entity name and its fields in a map. A field whose value is a
 * DynamicVO is a reference set by the caller; any other reference (asDymamicVO("Cidade"),
 * asString("Cidade.UnidadeFederativa.UF")) is read when first asked for, through the relation that
 * the data dictionary names, over the current JapeSession, and kept while its key fields stay the
 * same.
 */
public class DynamicVOImpl implements DynamicVO {

    private final String entidade;
    private final Map<String, Object> campos = new LinkedHashMap<String, Object>();
    private String[] camposChave;
    private boolean aceitaTransientes;
    /** References read through the dictionary: name -> {key values, value object or null}. */
    private final Map<String, Object[]> lidas = new HashMap<String, Object[]>();

    public DynamicVOImpl(String entidade) {
        this(entidade, null);
    }

    /** camposChave: the primary-key fields, or null when not known. */
    public DynamicVOImpl(String entidade, String[] camposChave) {
        this.entidade = entidade;
        this.camposChave = camposChave;
    }

    public String getEntidade() {
        return entidade;
    }


    public boolean isAceptTransientProperties() {
        return aceitaTransientes;
    }

    public Object getProperty(String campo) {
        int ponto = campo.indexOf('.');
        if (ponto > 0) {
            DynamicVO ref = asDymamicVO(campo.substring(0, ponto));
            return ref == null ? null : ref.getProperty(campo.substring(ponto + 1));
        }
        if (!campos.containsKey(campo) && relacao(campo) != null) {
            return asDymamicVO(campo);
        }
        return campos.get(campo);
    }

    public void setProperty(String campo, Object valor) {
        campos.put(campo, valor);
    }

    public boolean containsProperty(String campo) {
        return campos.containsKey(campo);
    }

    public DynamicVO asDymamicVO(String referencia) {
        int ponto = referencia.indexOf('.');
        if (ponto > 0) {
            DynamicVO ref = asDymamicVO(referencia.substring(0, ponto));
            return ref == null ? null : ref.asDymamicVO(referencia.substring(ponto + 1));
        }
        Object definida = campos.get(referencia);
        if (definida instanceof DynamicVO) {
            return (DynamicVO) definida;
        }
        DicionarioDados.Relacao rel = relacao(referencia);
        if (rel == null) {
            throw new IllegalArgumentException("Entidade " + entidade + " não tem a relação " + referencia
                    + " no dicionário de dados");
        }
        String[] nomes = rel.getCampos();
        Object[] chave = new Object[nomes.length];
        for (int i = 0; i < nomes.length; i++) {
            chave[i] = campos.get(nomes[i]);
            if (chave[i] == null) {
                return null;
            }
        }
        Object[] lida = lidas.get(referencia);
        if (lida != null && mesmaChave((Object[]) lida[0], chave)) {
            return (DynamicVO) lida[1];
        }
        try {
            // an absent row reads as null, as an optional reference does on the host
            DynamicVO ref = SqlEntidade.de(rel.getEntidade()).buscarReferencia(chave);
            lidas.put(referencia, new Object[] { chave, ref });
            return ref;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Erro ao ler a referência " + referencia + " de " + entidade + ": " + e.getMessage(), e);
        }
    }

    private DicionarioDados.Relacao relacao(String nome) {
        DicionarioDados.Entidade e = DicionarioDados.entidadeOuNull(entidade);
        return e == null ? null : e.getRelacao(nome);
    }

    private static boolean mesmaChave(Object[] a, Object[] b) {
        for (int i = 0; i < a.length; i++) {
            if (!a[i].equals(b[i]) && !(a[i] instanceof BigDecimal && b[i] instanceof BigDecimal
                    && ((BigDecimal) a[i]).compareTo((BigDecimal) b[i]) == 0)) {
                return false;
            }
        }
        return true;
    }

    public String asString(String campo) {
        Object v = getProperty(campo);
        if (v == null || v instanceof String) {
            return (String) v;
        }
        if (v instanceof char[]) {
            return new String((char[]) v);
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v.toString();
    }

    public BigDecimal asBigDecimal(String campo) {
        Object v = getProperty(campo);
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number || v instanceof String) {
            String s = v.toString().trim();
            return s.isEmpty() ? null : new BigDecimal(s);
        }
        throw new ClassCastException("Campo " + campo + " de " + entidade + " não é numérico: " + v);
    }

    public BigDecimal asBigDecimalOrZero(String campo) {
        BigDecimal v = asBigDecimal(campo);
        return v == null ? BigDecimal.ZERO : v;
    }

    public int asInt(String campo) {
        BigDecimal v = asBigDecimal(campo);
        return v == null ? 0 : v.intValue();
    }

    public double asDouble(String campo) {
        BigDecimal v = asBigDecimal(campo);
        return v == null ? 0 : v.doubleValue();
    }

    public Timestamp asTimestamp(String campo) {
        Object v = getProperty(campo);
        if (v == null || v instanceof Timestamp) {
            return (Timestamp) v;
        }
        if (v instanceof java.util.Date) {
            return new Timestamp(((java.util.Date) v).getTime());
        }
        throw new ClassCastException("Campo " + campo + " de " + entidade + " não é data: " + v);
    }

    public char[] asClob(String campo) {
        Object v = getProperty(campo);
        if (v == null || v instanceof char[]) {
            return (char[]) v;
        }
        if (v instanceof Clob) {
            try (Reader r = ((Clob) v).getCharacterStream()) {
                StringBuilder sb = new StringBuilder();
                char[] buf = new char[4096];
                for (int n; (n = r.read(buf)) > 0;) {
                    sb.append(buf, 0, n);
                }
                return sb.toString().toCharArray();
            } catch (Exception e) {
                throw new IllegalStateException("Erro ao ler o campo " + campo + " de " + entidade, e);
            }
        }
        return v.toString().toCharArray();
    }

    public Iterator<VOProperty> iterator() {
        List<VOProperty> props = new ArrayList<VOProperty>();
        for (Map.Entry<String, Object> e : campos.entrySet()) {
            if (!(e.getValue() instanceof DynamicVO)) {
                props.add(new VOProperty(e.getKey(), e.getValue()));
            }
        }
        return props.iterator();
    }

    public DynamicVO buildClone() {
        DynamicVOImpl clone = new DynamicVOImpl(entidade, camposChave);
        clone.campos.putAll(campos);
        clone.aceitaTransientes = aceitaTransientes;
        return clone;
    }

    public void clearReferences() {
        campos.values().removeIf(v -> v instanceof DynamicVO);
        lidas.clear();
    }

    /** null marks the value object as a new record (createEntity numbers it) and keeps its fields; the caller clears what it wants cleared. */
    public void setPrimaryKey(Object chave) {
        if (chave == null) {
            return;
        }
        if (camposChave == null) {
            try {
                camposChave = MetadadosTabela.daEntidade(entidade).getChave();
            } catch (SQLException e) {
                throw new IllegalStateException("Chave primária de " + entidade + " desconhecida: " + e.getMessage(), e);
            }
        }
        Object[] valores = chave instanceof Object[] ? (Object[]) chave : new Object[] { chave };
        for (int i = 0; i < camposChave.length; i++) {
            campos.put(camposChave[i], valores[i]);
        }
    }

    public void setAceptTransientProperties(boolean aceitar) {
        aceitaTransientes = aceitar;
    }

    /** getXXX() reads field XXX converted to the method's return type; setXXX(v) writes it. */
    @SuppressWarnings("unchecked")
    public <T> T wrapInterface(Class<T> tipo) {
        return (T) Proxy.newProxyInstance(tipo.getClassLoader(), new Class<?>[] { tipo }, (proxy, m, args) -> {
            String nome = m.getName();
            int nArgs = args == null ? 0 : args.length;
            if (m.getDeclaringClass() == Object.class || m.getDeclaringClass().isAssignableFrom(DynamicVO.class)) {
                return invocar(m, args);
            }
            if (nome.startsWith("get") && nArgs == 0) {
                return ler(nome.substring(3), m.getReturnType());
            }
            if (nome.startsWith("set") && nArgs == 1) {
                setProperty(nome.substring(3), args[0]);
                return null;
            }
            throw new UnsupportedOperationException(tipo.getSimpleName() + "." + nome);
        });
    }

    private Object invocar(Method m, Object[] args) throws Throwable {
        try {
            return m.invoke(this, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    private Object ler(String campo, Class<?> tipo) {
        if (tipo == String.class) {
            return asString(campo);
        } else if (tipo == BigDecimal.class) {
            return asBigDecimal(campo);
        } else if (tipo == Timestamp.class) {
            return asTimestamp(campo);
        } else if (tipo == int.class || tipo == Integer.class) {
            return asInt(campo);
        } else if (tipo == double.class || tipo == Double.class) {
            return asDouble(campo);
        } else if (tipo == char[].class) {
            return asClob(campo);
        }
        return getProperty(campo);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(entidade).append('{');
        String separador = "";
        for (Map.Entry<String, Object> e : campos.entrySet()) {
            Object v = e.getValue();
            sb.append(separador).append(e.getKey()).append('=');
            separador = ", ";
            sb.append(v instanceof char[] ? new String((char[]) v) : v instanceof byte[] ? "(" + ((byte[]) v).length + " bytes)" : v);
        }
        return sb.append('}').toString();
    }
}
