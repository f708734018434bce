package br.com.meldaria.sps.enumeration;

/** Stand-in for the host's print-server DocTaste: how a document is sent to print. */
public enum DocTaste {
    TEXT
}
