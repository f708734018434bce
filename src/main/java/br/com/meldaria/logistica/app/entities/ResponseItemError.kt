/*
 * Pairs a required classe string with a nullable mensagem; equality compares both values.
 */
package br.com.meldaria.logistica.app.entities

data class ResponseItemError(
    val classe: String,
    val mensagem: String?
)
