package br.com.meldaria.jape.bmp;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.SqlEntidade;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.RegistroListeners;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The stand-in's PersistentLocalEntity: one saved row. getValueObject gives its value object;
 * setValueObject saves the fields that differ from the saved row (UPDATE), remove deletes it;
 * both tell the entity's registered listeners (before: may change the value object or abort by
 * throwing; after).
 */
public class EntidadePersistente implements PersistentLocalEntity {

    private final String entidade;
    private DynamicVO vo;
    private DynamicVO gravado;

    /** vo: the row as saved; getValueObject gives it, gravado keeps a copy to compare against. */
    public EntidadePersistente(String entidade, DynamicVO vo) {
        this.entidade = entidade;
        this.vo = vo;
        this.gravado = vo.buildClone();
    }

    public String getEntidade() {
        return entidade;
    }

    public EntityVO getValueObject() {
        return vo;
    }

    public void setValueObject(EntityVO novo) throws Exception {
        DynamicVO novoVO = (DynamicVO) novo;
        SqlEntidade sql = SqlEntidade.de(entidade);
        // Compared with the row as stored now, as the host reloads an entity in each transaction: a
        // block rolled back after saving this entity leaves the row as it was, not as last saved.
        DynamicVO atual = sql.buscarPorChave(sql.chaveDe(gravado));
        if (atual != null) {
            gravado = atual;
        }
        Map<String, Object> alterados = sql.alterados(gravado, novoVO);
        if (alterados.isEmpty()) {
            vo = novoVO;
            return;
        }
        Map<String, Object> antigos = new LinkedHashMap<String, Object>();
        ModifingFields modificados = new ModifingFields(antigos);
        anotarAntigos(antigos, alterados);
        PersistenceEvent evento = new PersistenceEvent(novoVO, gravado.buildClone(), modificados);

        RegistroListeners.beforeUpdate(entidade, evento);
        // the listeners may have changed more fields
        alterados = sql.alterados(gravado, novoVO);
        anotarAntigos(antigos, alterados);
        Object[] chave = sql.chaveDe(gravado);
        if (!alterados.isEmpty()) {
            sql.atualizar(chave, alterados);
        }
        DynamicVO salvo = gravado.buildClone();
        ValueObjectManager.getSingleton().copyValueObject(novoVO, salvo);
        DynamicVO relido = sql.buscarPorChave(sql.chaveDe(salvo));
        gravado = relido != null ? relido : salvo;
        vo = novoVO;

        RegistroListeners.afterUpdate(entidade, evento);
    }

    public void remove() throws Exception {
        SqlEntidade sql = SqlEntidade.de(entidade);
        PersistenceEvent evento = new PersistenceEvent(gravado, null, new ModifingFields(new HashMap<String, Object>()));
        RegistroListeners.beforeDelete(entidade, evento);
        if ("CabecalhoNota".equals(entidade)) {
            // the host's central removes the note's items and financial titles with it
            Object[] nuNota = new Object[] { gravado.getProperty("NUNOTA") };
            EntityFacade dwf = new EntityFacade();
            dwf.removeByCriteria(new FinderWrapper("ItemNota", "this.NUNOTA = ?", nuNota));
            dwf.removeByCriteria(new FinderWrapper("Financeiro", "this.NUNOTA = ?", nuNota));
        }
        sql.excluir(sql.chaveDe(gravado));
        RegistroListeners.afterDelete(entidade, evento);
    }

    private void anotarAntigos(Map<String, Object> antigos, Map<String, Object> alterados) {
        for (String campo : alterados.keySet()) {
            if (!antigos.containsKey(campo)) {
                antigos.put(campo, gravado.getProperty(campo));
            }
        }
    }

    @Override
    public String toString() {
        return "EntidadePersistente " + vo;
    }
}
