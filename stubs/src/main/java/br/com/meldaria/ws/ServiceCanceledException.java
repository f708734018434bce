package br.com.meldaria.ws;

/**
 * Stand-in for the host's ServiceCanceledException: a service stops without error, usually after
 * sending the client an event (a question) to answer before calling again.
 */
public class ServiceCanceledException extends Exception {

    private static final long serialVersionUID = 1L;

    public ServiceCanceledException() {
        super("Serviço cancelado.");
    }
}
