package br.com.meldaria.modelcore.util;

/** Stand-in for the host platform class I. */
public class I {
}
