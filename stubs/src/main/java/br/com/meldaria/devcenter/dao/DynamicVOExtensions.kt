// Stand-in for the host's Kotlin operators on DynamicVO: vo["CAMPO"] reads a field, vo["CAMPO"] = valor writes it.
package br.com.meldaria.devcenter.dao

import br.com.meldaria.jape.vo.DynamicVO

operator fun DynamicVO.get(campo: String): Any? = getProperty(campo)

operator fun DynamicVO.set(campo: String, valor: Any?) = setProperty(campo, valor)
