package br.com.meldaria.jape.event;

/** Stand-in for the host's PersistenceEventAdapter: a listener of an entity's writes that does nothing until overridden. */
public class PersistenceEventAdapter {

    public void beforeInsert(PersistenceEvent event) throws Exception {
    }

    public void afterInsert(PersistenceEvent event) throws Exception {
    }

    public void beforeUpdate(PersistenceEvent event) throws Exception {
    }

    public void afterUpdate(PersistenceEvent event) throws Exception {
    }

    public void beforeDelete(PersistenceEvent event) throws Exception {
    }

    public void afterDelete(PersistenceEvent event) throws Exception {
    }
}
