package br.com.meldaria.jape.sql;

import br.com.meldaria.jape.dao.JdbcWrapper;

/**
 * Stand-in for the host's EasySQL: the SQL helper a report formula sees as $sql. A formula that
 * calls one of its query methods needs that method added here.
 */
public class EasySQL {

    private final JdbcWrapper jdbc;

    public EasySQL(JdbcWrapper jdbc) {
        this.jdbc = jdbc;
    }
}
