package br.com.meldaria.util.troubleshooting;

/** Stand-in for the host's SKError: registers a coded error in the log and hands it back to be thrown. */
public class SKError {

    public static <T extends Throwable> T registry(TSLevel nivel, String codigo, T erro) {
        System.err.println("[" + nivel + "] " + codigo + ": " + erro.getMessage());
        return erro;
    }
}
