package br.com.meldaria.jape.dao;

/**
 * Stand-in for the host's DefaultReferenceProxy: the host's value of a reference field that is not
 * loaded. The stand-in's DynamicVO leaves references out of its iterator, so none is ever made.
 */
public class DefaultReferenceProxy {
}
