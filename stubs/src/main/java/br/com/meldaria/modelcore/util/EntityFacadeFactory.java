package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;

/** Stand-in for the host's EntityFacadeFactory: the EntityFacade over the current JapeSession. */
public class EntityFacadeFactory {

    public static EntityFacade getDWFFacade() {
        return new EntityFacade();
    }
}
