/*
 * Runs a BeanShell script given as text against a database session and returns the script's result
 * as a string.
 */
package br.com.meldaria.logistica.utils;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.EasySQL;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import bsh.Interpreter;

public class RelatorioUtils {


    public static String getResultadoFormula(String formula) throws Exception {

        JdbcWrapper jdbc = null;

        try{
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            // The session is opened before EasySQL wraps it, and the finally block closes it
            // whether evaluation succeeds or throws.
            jdbc.openSession();

            Interpreter bsh1 = new Interpreter();
            bsh1.eval("import com.meldaria.util.*");
            bsh1.eval("import java.sql.*");
            bsh1.eval("import java.util.*");
            EasySQL easySQL = new EasySQL(jdbc);
            // Scripts reach the query helper through the variable named $sql.
            bsh1.set("$sql", easySQL);
            Object ret = bsh1.eval(formula);

            // A null result is returned as null, and any non-string value, such as an Integer 5,
            // becomes "5" through toString.
            if (ret == null) {
                ret = null;
            } else if (ret instanceof String) {
                ret = (String)ret;
            } else{
                ret = ret.toString();
            }

            return (String) ret;

        } finally {

            JdbcWrapper.closeSession(jdbc);

        }

    }

}
