package br.com.meldaria.modelcore;

/** Stand-in for the host's MGEModelException: the business error a service or screen shows to the user. */
public class MGEModelException extends Exception {

    private static final long serialVersionUID = 1L;

    public MGEModelException(String message) {
        super(message);
    }

    /** Lança o erro como MGEModelException, com a mesma mensagem; um MGEModelException passa como está. */
    public static void throwMe(Throwable e) throws MGEModelException {
        if (e instanceof MGEModelException) {
            throw (MGEModelException) e;
        }
        MGEModelException ex = new MGEModelException(e.getMessage() != null ? e.getMessage() : e.toString());
        ex.initCause(e);
        throw ex;
    }
}
