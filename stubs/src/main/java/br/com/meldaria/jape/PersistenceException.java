package br.com.meldaria.jape;

/** Stand-in for the host's PersistenceException: a failed read or write of an entity. */
public class PersistenceException extends Exception {

    public PersistenceException(String message) {
        super(message);
    }
}
