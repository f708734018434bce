package br.com.meldaria.util.troubleshooting;

/** Stand-in for the host's troubleshooting TSLevel: the level of a registered error. */
public enum TSLevel {
    ERROR
}
