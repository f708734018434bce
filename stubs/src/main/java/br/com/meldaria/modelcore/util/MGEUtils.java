package br.com.meldaria.modelcore.util;

/** Stand-in for the host's MGEUtils: tells whether the licence server (SAS) is there. */
public class MGEUtils {

    /**
     * The licence server stand-in (br.com.meldaria.sascomm.SASComm) is always part of this host, so
     * the licence checks of the callers always run (and it licenses nothing).
     */
    public static boolean isSasPresent() {
        return true;
    }
}
