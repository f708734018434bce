package br.com.meldaria.modelcore.comercial;

/** Stand-in for the host's client event: a question a rule sends back to the user's screen. */
public class ClientEvent {

    private final String eventID;

    public ClientEvent(String eventID) {
        this.eventID = eventID;
    }

    public String getEventID() {
        return eventID;
    }
}
