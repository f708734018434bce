package standin;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dicionario.MetadadosTabela;
import br.com.meldaria.jape.dicionario.MetadadosTabela.Coluna;
import br.com.meldaria.jape.dicionario.Valores;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.VOProperty;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.ObjectNotFoundException;

import standin.provedor.ServidorProvedores;

/**
 * Stands in for the host's record screens saving, deleting and duplicating a record: through the
 * EntityFacade, so that the listeners registered for the entity run. Values typed as text are
 * converted to the column's Java type, as the persistence stand-in reads it (MetadadosTabela, Valores).
 */
final class Gravacao {

    private final String entidade;
    private final MetadadosTabela tabela;
    private final List<String> chave;

    /** As colunas e a chave primária da tabela da entidade, pelo dicionário de dados e o banco. */
    Gravacao(String entidade) throws Exception {
        this.entidade = entidade;
        this.tabela = MetadadosTabela.daEntidade(entidade);
        this.chave = Arrays.asList(tabela.getChave());
    }

    /** save ENTIDADE CAMPO=VALOR...: altera o registro se a chave toda foi dada e ele existe; senão inclui. */
    static String save(String entidade, String[] pares) throws Exception {
        ServidorProvedores.iniciar();
        JapeSession.SessionHandle hnd = JapeSession.open();
        ServiceContext ctx = null;
        try {
            ctx = Host.entrar(null);
            EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
            Gravacao g = new Gravacao(entidade);
            Map<String, Object> valores = g.valores(pares);
            Object[] chaveDada = g.chaveDada(valores);
            boolean existe = chaveDada != null && g.existe(dwf, chaveDada);
            Object[][] salva = new Object[1][];
            hnd.execWithTX(() -> {
                PersistentLocalEntity registro;
                if (existe) {
                    registro = dwf.findEntityByPrimaryKey(entidade, chaveDada);
                    DynamicVO vo = (DynamicVO) registro.getValueObject();
                    valores.forEach(vo::setProperty);
                    registro.setValueObject((EntityVO) vo);
                } else {
                    DynamicVO vo = (DynamicVO) dwf.getDefaultValueObjectInstance(entidade);
                    valores.forEach(vo::setProperty);
                    registro = dwf.createEntity(entidade, (EntityVO) vo);
                }
                DynamicVO gravado = (DynamicVO) registro.getValueObject();
                Object[] k = new Object[g.chave.size()];
                for (int i = 0; i < k.length; i++) {
                    k[i] = gravado.getProperty(g.chave.get(i));
                }
                salva[0] = k;
            });
            DynamicVO lido = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO(entidade, salva[0]);
            return entidade + (existe ? " alterado" : " incluído") + listar(lido, null) + Host.eventosParaCliente(ctx);
        } catch (Exception e) {
            return perguntaOuErro(e, ctx);
        } finally {
            Host.sair(ctx);
            JapeSession.close(hnd);
        }
    }

    /** delete ENTIDADE CHAVE...: remove o registro pela chave primária. */
    static String delete(String entidade, String[] chaveTexto) throws Exception {
        ServidorProvedores.iniciar();
        JapeSession.SessionHandle hnd = JapeSession.open();
        ServiceContext ctx = null;
        try {
            ctx = Host.entrar(null);
            EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
            Gravacao g = new Gravacao(entidade);
            Object[] k = g.chaveDeTextos(chaveTexto);
            if (!g.existe(dwf, k)) {
                throw new IllegalArgumentException(entidade + " não encontrado: " + g.descreverChave(k));
            }
            hnd.execWithTX(() -> dwf.findEntityByPrimaryKey(entidade, k).remove());
            return entidade + " removido: " + g.descreverChave(k) + Host.eventosParaCliente(ctx);
        } catch (Exception e) {
            return perguntaOuErro(e, ctx);
        } finally {
            Host.sair(ctx);
            JapeSession.close(hnd);
        }
    }

    /**
     * copy ENTIDADE CHAVE... [CAMPO=VALOR...]: o que o botão Duplicar da tela faz. O registro é copiado
     * para um novo, com o último campo da chave vazio (o gerador de chave o numera, numa chave composta
     * dentro dos demais campos dela) e os demais campos mantidos, depois os CAMPO=VALOR;
     * é incluído pelo EntityFacade com as propriedades de sessão que o host põe ao duplicar:
     * is.copying.record (true) e copied.record.pk.field:CAMPO com cada valor da chave original.
     */
    static String copy(String entidade, String[] args) throws Exception {
        ServidorProvedores.iniciar();
        JapeSession.SessionHandle hnd = JapeSession.open();
        ServiceContext ctx = null;
        try {
            ctx = Host.entrar(null);
            EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
            Gravacao g = new Gravacao(entidade);
            int n = 0;
            while (n < args.length && args[n].indexOf('=') < 0) {
                n++;
            }
            Object[] k = g.chaveDeTextos(Arrays.copyOfRange(args, 0, n));
            Map<String, Object> valores = g.valores(Arrays.copyOfRange(args, n, args.length));
            if (!g.existe(dwf, k)) {
                throw new IllegalArgumentException(entidade + " não encontrado: " + g.descreverChave(k));
            }
            DynamicVO vo = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO(entidade, k);
            vo.clearReferences();
            vo.setProperty(g.chave.get(g.chave.size() - 1), null);
            valores.forEach(vo::setProperty);
            JapeSession.putProperty("is.copying.record", Boolean.TRUE);
            for (int i = 0; i < k.length; i++) {
                JapeSession.putProperty("copied.record.pk.field:" + g.chave.get(i), k[i]);
            }
            Object[][] nova = new Object[1][];
            hnd.execWithTX(() -> {
                DynamicVO gravado = (DynamicVO) dwf.createEntity(entidade, (EntityVO) vo).getValueObject();
                Object[] c = new Object[g.chave.size()];
                for (int i = 0; i < c.length; i++) {
                    c[i] = gravado.getProperty(g.chave.get(i));
                }
                nova[0] = c;
            });
            DynamicVO lido = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO(entidade, nova[0]);
            return entidade + " " + g.descreverChave(k) + " duplicado" + listar(lido, null) + Host.eventosParaCliente(ctx);
        } catch (Exception e) {
            return perguntaOuErro(e, ctx);
        } finally {
            Host.sair(ctx);
            JapeSession.close(hnd);
        }
    }

    /** A pergunta de um listener que cancelou a gravação (ela foi desfeita), ou o próprio erro. */
    private static String perguntaOuErro(Exception e, ServiceContext ctx) throws Exception {
        String pergunta = Host.pergunta(e, ctx, "A gravação foi desfeita; o usuário responde à pergunta e grava de novo.");
        if (pergunta == null) {
            throw e;
        }
        return pergunta;
    }

    /** Os CAMPO=VALOR dados, com os valores no tipo da coluna. */
    private Map<String, Object> valores(String[] pares) {
        Map<String, Object> valores = new LinkedHashMap<String, Object>();
        for (String par : pares) {
            int igual = par.indexOf('=');
            if (igual <= 0) {
                throw new IllegalArgumentException("Use CAMPO=VALOR: " + par);
            }
            String campo = par.substring(0, igual).trim().toUpperCase();
            valores.put(campo, converter(campo, par.substring(igual + 1)));
        }
        return valores;
    }

    /** Os valores da chave primária dados como texto, na ordem da chave. */
    Object[] chaveDeTextos(String[] textos) {
        if (textos.length != chave.size()) {
            throw new IllegalArgumentException("A chave de " + entidade + " tem " + chave.size() + " campo(s): "
                    + String.join(", ", chave));
        }
        Object[] k = new Object[textos.length];
        for (int i = 0; i < k.length; i++) {
            k[i] = converter(chave.get(i), textos[i]);
        }
        return k;
    }

    /** Os valores da chave primária entre os dados, ou null se falta algum. */
    private Object[] chaveDada(Map<String, Object> valores) {
        Object[] k = new Object[chave.size()];
        for (int i = 0; i < k.length; i++) {
            k[i] = valores.get(chave.get(i));
            if (k[i] == null) {
                return null;
            }
        }
        return k.length == 0 ? null : k;
    }

    private boolean existe(EntityFacade dwf, Object[] k) throws Exception {
        try {
            dwf.findEntityByPrimaryKeyAsVO(entidade, k);
            return true;
        } catch (ObjectNotFoundException e) {
            return false;
        }
    }

    private String descreverChave(Object[] k) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < k.length; i++) {
            sb.append(i == 0 ? "" : ", ").append(chave.get(i)).append("=").append(texto(k[i]));
        }
        return sb.toString();
    }

    /** O texto convertido para o tipo Java da coluna (BigDecimal, Timestamp, String, char[]); vazio é null. */
    Object converter(String campo, String valor) {
        Coluna coluna = tabela.getColuna(campo);
        if (coluna == null) {
            throw new IllegalArgumentException("A entidade " + entidade + " (tabela " + tabela.getTabela()
                    + ") não tem o campo " + campo);
        }
        return valor == null || valor.isEmpty() ? null : Valores.paraColuna(valor, coluna);
    }

    /** Os campos preenchidos do registro, um por linha; extras: nomes lidos com getProperty além dos campos. */
    static String listar(DynamicVO vo, Collection<String> extras) {
        StringBuilder sb = new StringBuilder();
        List<String> vistos = new ArrayList<String>();
        for (Iterator<VOProperty> it = vo.iterator(); it.hasNext();) {
            VOProperty p = it.next();
            vistos.add(p.getName());
            if (p.getValue() != null && !(p.getValue() instanceof DynamicVO)) {
                sb.append("\n  ").append(p.getName()).append(" = ").append(texto(p.getValue()));
            }
        }
        if (extras != null) {
            for (String nome : extras) {
                if (!vistos.contains(nome)) {
                    sb.append("\n  ").append(nome).append(" = ").append(texto(vo.getProperty(nome)));
                }
            }
        }
        return sb.toString();
    }

    static String texto(Object valor) {
        String s;
        if (valor == null) {
            s = "";
        } else if (valor instanceof char[]) {
            s = new String((char[]) valor);
        } else if (valor instanceof BigDecimal) {
            s = ((BigDecimal) valor).toPlainString();
        } else if (valor instanceof Date) {
            s = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format((Date) valor);
        } else if (valor instanceof byte[]) {
            s = "(" + ((byte[]) valor).length + " bytes)";
        } else {
            s = valor.toString();
        }
        s = s.replaceAll("\\s+", " ").trim();
        return s.length() > 100 ? s.substring(0, 97) + "..." : s;
    }
}
