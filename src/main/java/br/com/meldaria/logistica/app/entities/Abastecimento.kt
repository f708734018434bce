/*
 * Immutable record of one fuelling, with vehicle, driver, place and price values, compared and
 * copied by value as a Kotlin data class.
 */
package br.com.meldaria.logistica.app.entities

import java.math.BigDecimal
import java.sql.Timestamp

/**
 * Only idAbt, horimetro, latitude, longitude, status and foto accept null, so every other value
 * must be supplied when building it.
 */
data class Abastecimento(val uuid: String, val idAbt: BigDecimal?, val horimetro: BigDecimal?, val km: BigDecimal, val codPosto: BigDecimal, val codParcMotorista: BigDecimal
                , val codVeiculo: BigDecimal, val numAbt: BigDecimal, val completo: Boolean, val tpInclusao: String, val dhAbt: Timestamp
                , val latitude:String?, val longitude: String?, val status: String?, val foto: String?, val codProd: BigDecimal, val vlrTotal: BigDecimal,
                  val vlrDesc: BigDecimal, val vlrUnit: BigDecimal, val qtdLitro: BigDecimal, val codUsuInc: BigDecimal)
