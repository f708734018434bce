package br.com.meldaria.devcenter.dao;

import br.com.meldaria.modelcore.MGEModelException;
import javax.ejb.SessionContext;

/** Stand-in for the host's JapeContext: how a service bean fails its container transaction. */
public class JapeContext {

    /** Marks the container transaction for rollback and rethrows e as the message the user sees. */
    public static void throwExceptionRollingBack(Throwable e, SessionContext ctx) throws MGEModelException {
        if (ctx != null) {
            ctx.setRollbackOnly();
        }
        if (e instanceof MGEModelException) {
            throw (MGEModelException) e;
        }
        MGEModelException erro = new MGEModelException(e.getMessage() != null ? e.getMessage() : e.toString());
        erro.initCause(e);
        throw erro;
    }
}
