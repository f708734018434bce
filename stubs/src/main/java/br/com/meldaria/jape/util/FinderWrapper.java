package br.com.meldaria.jape.util;

import java.math.BigDecimal;

/**
 * Stand-in for the host's FinderWrapper: a search of an entity's rows: a where clause that names
 * the entity's table `this`, its `?` parameters, an order and a row limit.
 */
public class FinderWrapper {

    private final String entidade;
    private final String apelido;
    private final String where;
    private final Object[] parametros;
    private String orderBy;
    private int maxResults;
    private boolean ignorarCriterioEntidade;

    public FinderWrapper(String entidade, String where) {
        this(entidade, null, where, new Object[0]);
    }

    public FinderWrapper(String entidade, String where, Object[] parametros) {
        this(entidade, null, where, parametros);
    }

    public FinderWrapper(String entidade, String where, BigDecimal parametro) {
        this(entidade, null, where, new Object[] { parametro });
    }

    /** apelido: a name the caller gives the search; the where clause still says `this`. */
    public FinderWrapper(String entidade, String apelido, String where, Object[] parametros) {
        this.entidade = entidade;
        this.apelido = apelido;
        this.where = where;
        this.parametros = parametros == null ? new Object[0] : parametros;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    /** 0: no limit. */
    public void setMaxResults(int maxResults) {
        this.maxResults = maxResults;
    }

    /** Leaves out the entity's own fixed criteria, if it has any. */
    public void setIgnoreEntityCriteria(boolean ignorar) {
        this.ignorarCriterioEntidade = ignorar;
    }

    public String getEntidade() {
        return entidade;
    }


    public String getWhere() {
        return where;
    }

    public Object[] getParametros() {
        return parametros;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public int getMaxResults() {
        return maxResults;
    }

}
