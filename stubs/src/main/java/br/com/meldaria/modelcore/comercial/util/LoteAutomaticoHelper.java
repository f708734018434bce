package br.com.meldaria.modelcore.comercial.util;

/**
 * Stand-in for the host's automatic-lot listener of the purchase/sales central: registered on a
 * CACHelper so that items it includes get their lot (CONTROLE) assigned. The stand-in's central
 * keeps the CONTROLE each item is sent with.
 */
public class LoteAutomaticoHelper {
}
