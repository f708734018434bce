package br.com.meldaria.sps.enumeration;

/** Stand-in for the host's print-server DocType: the kind of document printed. */
public enum DocType {
    OUTRO
}
