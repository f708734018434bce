package br.com.meldaria.jape;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVOImpl;
import br.com.meldaria.jape.vo.EntityVO;
import java.util.Collection;

/**
 * Stand-in for the host's EntityFacade: reads and writes entities over the current JapeSession's
 * connection. Entity reads and writes need the entity-to-table data dictionary and the listener
 * registry, which come with the start; until then they throw UnsupportedOperationException.
 */
public class EntityFacade {

    private final JdbcWrapper jdbc = new JdbcWrapper();

    public JdbcWrapper getJdbcWrapper() {
        return jdbc;
    }

    /** A new, empty value object of the entity. */
    public EntityVO getDefaultValueObjectInstance(String entidade) {
        return new DynamicVOImpl(entidade);
    }

    /** The stand-in keeps no entity cache, so there is nothing to clear. */
    public void clearSessionCache(String entidade) {
    }

    /** chave: the single key value, or an Object[] with the key fields in order. */
    public PersistentLocalEntity findEntityByPrimaryKey(String entidade, Object chave) throws Exception {
        throw semDicionario("findEntityByPrimaryKey", entidade);
    }

    public EntityVO findEntityByPrimaryKeyAsVO(String entidade, Object chave) throws Exception {
        throw semDicionario("findEntityByPrimaryKeyAsVO", entidade);
    }

    public Collection<PersistentLocalEntity> findByDynamicFinder(FinderWrapper finder) throws Exception {
        throw semDicionario("findByDynamicFinder", finder.getEntidade());
    }

    /** The value objects of the rows found (DynamicVO). */
    @SuppressWarnings("rawtypes")
    public Collection findByDynamicFinderAsVO(FinderWrapper finder) throws Exception {
        throw semDicionario("findByDynamicFinderAsVO", finder.getEntidade());
    }

    public void removeByCriteria(FinderWrapper finder) throws Exception {
        throw semDicionario("removeByCriteria", finder.getEntidade());
    }

    public PersistentLocalEntity createEntity(String entidade, EntityVO vo) throws Exception {
        throw semDicionario("createEntity", entidade);
    }

    public EntityDAO getDAOInstance(String entidade) {
        throw semDicionario("getDAOInstance", entidade);
    }

    private static UnsupportedOperationException semDicionario(String metodo, String entidade) {
        return new UnsupportedOperationException("EntityFacade." + metodo + "(" + entidade
                + "): o dicionário de dados das entidades ainda não existe no stand-in");
    }
}
