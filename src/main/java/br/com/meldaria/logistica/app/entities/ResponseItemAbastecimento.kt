/*
 * One item's outcome keyed by uuid, where idAbt, error and status default to null.
 */
package br.com.meldaria.logistica.app.entities

import java.math.BigDecimal

data class ResponseItemAbastecimento(val uuid: String, val idAbt: BigDecimal? = null, val error: Array<ResponseItemError>? = null, val status: String? = null)
