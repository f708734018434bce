package br.com.meldaria.jape;

import br.com.meldaria.jape.bmp.EntidadePersistente;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.DaoEntidade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.dao.SqlEntidade;
import br.com.meldaria.jape.dicionario.DicionarioDados;
import br.com.meldaria.jape.dicionario.MetadadosTabela;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.RegistroListeners;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.DynamicVOImpl;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.VOProperty;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.ObjectNotFoundException;

/**
 * Stand-in for the host's EntityFacade: reads and writes entities over the current JapeSession's
 * connection. Entity names map to tables through the data dictionary (DicionarioDados), keys and
 * column types come from the database (MetadadosTabela), and every write tells the entity's
 * registered listeners (RegistroListeners). A row not found by its key throws ObjectNotFoundException,
 * the FinderException that the add-on catches.
 */
public class EntityFacade {

    private final JdbcWrapper jdbc = new JdbcWrapper();

    public JdbcWrapper getJdbcWrapper() {
        return jdbc;
    }

    /** A new value object of the entity with every column: its plain literal default, or null (a column with another default is left out, so the database fills it). */
    public EntityVO getDefaultValueObjectInstance(String entidade) {
        if (DicionarioDados.entidadeOuNull(entidade) == null) {
            return new DynamicVOImpl(entidade);
        }
        try {
            MetadadosTabela meta = MetadadosTabela.daEntidade(entidade);
            DynamicVOImpl vo = new DynamicVOImpl(entidade, meta.getChave());
            for (MetadadosTabela.Coluna c : meta.getColunas()) {
                if (c.getPadrao() == null || c.getPadraoLiteral() != null) {
                    vo.setProperty(c.getNome(), c.getPadraoLiteral());
                }
            }
            return vo;
        } catch (SQLException e) {
            throw new IllegalStateException("Erro ao ler os metadados de " + entidade + ": " + e.getMessage(), e);
        }
    }

    /** The stand-in keeps no entity cache, so there is nothing to clear. */
    public void clearSessionCache(String entidade) {
    }

    /** chave: the single key value, or an Object[] with the key fields in order. */
    public PersistentLocalEntity findEntityByPrimaryKey(String entidade, Object chave) throws Exception {
        return new EntidadePersistente(entidade, (DynamicVO) findEntityByPrimaryKeyAsVO(entidade, chave));
    }

    public EntityVO findEntityByPrimaryKeyAsVO(String entidade, Object chave) throws Exception {
        DynamicVO vo = SqlEntidade.de(entidade).buscarPorChave(chave);
        if (vo == null) {
            throw new ObjectNotFoundException("Registro de " + entidade + " não encontrado: "
                    + (chave instanceof Object[] ? java.util.Arrays.toString((Object[]) chave) : chave));
        }
        return vo;
    }

    public Collection<PersistentLocalEntity> findByDynamicFinder(FinderWrapper finder) throws Exception {
        List<PersistentLocalEntity> entidades = new ArrayList<PersistentLocalEntity>();
        for (DynamicVO vo : buscar(finder)) {
            entidades.add(new EntidadePersistente(finder.getEntidade(), vo));
        }
        return entidades;
    }

    /** The value objects of the rows found (DynamicVO). */
    @SuppressWarnings("rawtypes")
    public Collection findByDynamicFinderAsVO(FinderWrapper finder) throws Exception {
        return buscar(finder);
    }

    /** Removes each row found, one by one, so that the listeners hear of each. */
    public void removeByCriteria(FinderWrapper finder) throws Exception {
        for (PersistentLocalEntity e : findByDynamicFinder(finder)) {
            e.remove();
        }
    }

    /**
     * Inserts the value object as a new row: a null single numeric key first gets the next number
     * (STP_KEYGEN_TGFNUM); then beforeInsert, INSERT, afterInsert. The value object is filled with
     * the row as saved and is the new entity's value object.
     */
    public PersistentLocalEntity createEntity(String entidade, EntityVO vo) throws Exception {
        DynamicVO dvo = (DynamicVO) vo;
        SqlEntidade sql = SqlEntidade.de(entidade);
        sql.gerarChave(dvo);
        Map<String, Object> campos = new LinkedHashMap<String, Object>();
        for (Iterator<VOProperty> it = dvo.iterator(); it.hasNext();) {
            campos.put(it.next().getName(), null);
        }
        PersistenceEvent evento = new PersistenceEvent(dvo, null, new ModifingFields(campos));
        RegistroListeners.beforeInsert(entidade, evento);
        sql.inserir(dvo);
        RegistroListeners.afterInsert(entidade, evento);
        return new EntidadePersistente(entidade, dvo);
    }

    public EntityDAO getDAOInstance(String entidade) {
        try {
            return new DaoEntidade(entidade, MetadadosTabela.daEntidade(entidade));
        } catch (SQLException e) {
            throw new IllegalStateException("Erro ao ler os metadados de " + entidade + ": " + e.getMessage(), e);
        }
    }

    private static List<DynamicVO> buscar(FinderWrapper f) throws Exception {
        return SqlEntidade.de(f.getEntidade()).buscar(f.getWhere(), f.getParametros(), f.getOrderBy(), f.getMaxResults());
    }
}
