package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.util.Collection;

/**
 * Stand-in for the host's ConfiguracaoRecursoHelper: the saved configuration of a screen resource
 * (entity ConfiguracaoRecurso: CHAVE, CODUSU, CONFIG) for one user.
 */
public class ConfiguracaoRecursoHelper {

    /** A configuração do recurso para o usuário, ou null quando ele não tem uma. */
    public static PersistentLocalEntity getConfig(String chave, BigDecimal codUsu) throws Exception {
        Collection<PersistentLocalEntity> configs = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(
                new FinderWrapper("ConfiguracaoRecurso", "this.CHAVE = ? AND this.CODUSU = ?", new Object[] { chave, codUsu }));
        return configs.isEmpty() ? null : configs.iterator().next();
    }
}
