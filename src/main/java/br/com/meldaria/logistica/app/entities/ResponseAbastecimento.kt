/*
 * Pairs one deviceUuid with a mutable list of per-item results.
 */
package br.com.meldaria.logistica.app.entities

data class ResponseAbastecimento (val deviceUuid: String, val abastecimentos: MutableList<ResponseItemAbastecimento>)
