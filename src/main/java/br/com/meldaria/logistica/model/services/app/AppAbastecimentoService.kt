/*
 * Handles two mobile-app service calls, each inside its own Jape session: saving abastecimento
 * records sent by a device, and checking an app login. incluirAbastecimento walks the submitted
 * array and validates each record against existing rows, partners and vehicles. It then creates a
 * header entity and one item entity for each record inside a transaction, and collects either an
 * id and status or an error chain per record in one response. loginApp gates access on SAS, a
 * licensed-product key and a trial-period check kept in system parameters, then writes the
 * matching user's fields into the current service response. The two private helpers read or create
 * those parameter rows.
 */
package br.com.meldaria.logistica.model.services.app

import br.com.meldaria.devcenter.dao.get
import br.com.meldaria.devcenter.dao.set
import br.com.meldaria.jape.EntityFacade
import br.com.meldaria.jape.PersistenceException
import br.com.meldaria.jape.core.JapeSession
import br.com.meldaria.jape.util.FinderWrapper
import br.com.meldaria.jape.vo.DynamicVO
import br.com.meldaria.logistica.app.entities.Abastecimento
import br.com.meldaria.logistica.app.entities.ResponseAbastecimento
import br.com.meldaria.logistica.app.entities.ResponseItemAbastecimento
import br.com.meldaria.logistica.app.entities.ResponseItemError
import br.com.meldaria.modelcore.util.EntityFacadeFactory
import br.com.meldaria.modelcore.util.MGEUtils
import br.com.meldaria.sascomm.SASComm
import br.com.meldaria.ws.ServiceContext
import com.meldaria.util.BigDecimalUtil
import com.meldaria.util.StringUtils
import com.meldaria.util.TimeUtils
import com.meldaria.util.XMLUtils
import java.math.BigDecimal
import java.sql.SQLException
import java.sql.Timestamp
import java.util.Base64
import org.apache.commons.codec.digest.DigestUtils

/**
 * Declares no fields; each public method opens its own session and closes it in a finally block,
 * so no state carries over between calls.
 */
class AppAbastecimentoService {

    /**
     * Processes every record independently, so one failing record does not stop the rest. The
     * returned response holds exactly one entry per input record, in input order, keyed by the
     * record's uuid. An entry carries either the generated IDABT and STATUS or an error list.
     */
    fun incluirAbastecimento(abastecimentos: Array<Abastecimento>, deviceUuid: String): ResponseAbastecimento {

        var hnd: JapeSession.SessionHandle? = null

        val resp = ResponseAbastecimento(deviceUuid, arrayListOf())

        try {
            hnd = JapeSession.open()

            val dwfEntityFacade = EntityFacadeFactory.getDWFFacade()
            v@ for (abastecimento in abastecimentos) {

                // A record that already has an id is treated as an edit request, which is answered
                // with an error entry and never touches the database.
                if (abastecimento.idAbt != null) {
                    run {
                        resp.abastecimentos.add(
                            ResponseItemAbastecimento(
                                abastecimento.uuid,
                                error = arrayOf(ResponseItemError("", "Edição de abastecimentos não implementada."))
                            )
                        )
                    }
                    continue@v
                }

                try {
                    // Sentinel values returned in the response when the transaction block does not
                    // finish, e.g. id -1 and status "?" if the posto check throws.
                    var idAbt: BigDecimal = BigDecimal(-1)
                    var status = "?"

                    try {
                        // All lookups and both inserts for one record run in one transaction
                        // block; any exception thrown here propagates out to the catch below.
                        hnd.execEnsuringTX {
                            val abastecimentosExistentes = dwfEntityFacade.findByDynamicFinder(
                                FinderWrapper(
                                    "TcfAbastecimento",
                                    "a",
                                    "this.APP_DEVICEUUID = ? AND this.APP_UUID = ?",
                                    arrayOf(deviceUuid, abastecimento.uuid)
                                )
                            )
                            // The pair of device uuid and app uuid identifies a submission, so
                            // resending the same record from the same device is rejected instead
                            // of creating a second row.
                            if (abastecimentosExistentes.isNotEmpty()) {
                                throw Exception("Abastecimento já cadastrado!")
                            }

                            // The posto must be an existing partner flagged POSTO = 'S'; a missing
                            // partner and a partner without the flag give the same error.
                            val postoVO =
                                dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", abastecimento.codPosto) as DynamicVO?
                            if (postoVO == null || postoVO["POSTO"] != "S") {
                                throw Exception("Posto inválido!")
                            }

                            val motoristaVO = dwfEntityFacade.findEntityByPrimaryKeyAsVO(
                                "Parceiro",
                                abastecimento.codParcMotorista
                            ) as DynamicVO?
                            if (motoristaVO == null || motoristaVO["MOTORISTA"] != "S") {
                                throw Exception("Motorista inválido!")
                            }

                            val veiculoVO = dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", abastecimento.codVeiculo)
                            if (veiculoVO == null) {
                                throw Exception("Veículo inválido!")
                            }

                            var abastecimentoVO =
                                dwfEntityFacade.getDefaultValueObjectInstance("TcfAbastecimento") as DynamicVO

                            abastecimentoVO["APP_DEVICEUUID"] = deviceUuid
                            abastecimentoVO["APP_UUID"] = abastecimento.uuid
                            abastecimentoVO["APP_LATITUDE"] = abastecimento.latitude
                            abastecimentoVO["APP_LONGITUDE"] = abastecimento.longitude
                            // Maps the boolean flag to the 'S'/'N' text convention used by the
                            // other flag columns checked in this file.
                            abastecimentoVO["COMPLETO"] = if (abastecimento.completo) "S" else "N"
                            abastecimentoVO["HORIMETRO"] = abastecimento.horimetro
                            abastecimentoVO["CODPOSTO"] = abastecimento.codPosto
                            abastecimentoVO["CODPARCMOTORISTA"] = abastecimento.codParcMotorista
                            abastecimentoVO["CODVEICULO"] = abastecimento.codVeiculo
                            abastecimentoVO["NUMABT"] = abastecimento.numAbt
                            abastecimentoVO["KM"] = abastecimento.km
                            abastecimentoVO["DHABT"] = abastecimento.dhAbt
                            abastecimentoVO["TPINCLUSAO"] = abastecimento.tpInclusao
                            abastecimentoVO["CODUSUINC"] = abastecimento.codUsuInc

                            // New records always start with STATUS 'N', whatever the device sent;
                            // that value is what gets echoed back in the response.
                            abastecimentoVO["STATUS"] = "N"

                            // A null or empty photo is simply skipped. Otherwise the text must be
                            // standard base64 (4 characters become 3 bytes), and a decode failure
                            // is rewrapped with a readable message, keeping the decoder error as
                            // its cause.
                            if (!abastecimento.foto.isNullOrEmpty()) {
                                try {
                                    abastecimentoVO["APP_FOTO"] = Base64.getDecoder().decode(abastecimento.foto)
                                } catch (x: Exception) {
                                    throw Exception("Foto em formato inválido! Esperado base64.", x)
                                }
                            }

                            // Reassigned from the created entity so that the generated IDABT is
                            // available for the item row and the response.
                            abastecimentoVO = dwfEntityFacade.createEntity("TcfAbastecimento", abastecimentoVO)
                                .valueObject as DynamicVO

                            var itemVO =
                                dwfEntityFacade.getDefaultValueObjectInstance("TcfItemAbastecimento") as DynamicVO

                            // Stock location comes from the posto's company (CODLOCEST). It stays
                            // null when the posto has no CODEMP or that company is not found.
                            val codLocal: BigDecimal? = if (postoVO["CODEMP"] != null) {
                                val empVO =
                                    dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", postoVO["CODEMP"]) as DynamicVO?
                                empVO?.get("CODLOCEST") as BigDecimal?
                            } else {
                                null
                            }

                            // Links the single item row to the header just created; the item must
                            // be created after the header for this id to exist.
                            itemVO["IDABT"] = abastecimentoVO["IDABT"]
                            itemVO["CODLOCAL"] = codLocal
                            itemVO["CODPROD"] = abastecimento.codProd
                            itemVO["VLRTOTAL"] = abastecimento.vlrTotal
                            itemVO["VLRDESC"] = abastecimento.vlrDesc
                            itemVO["VLRUNIT"] = abastecimento.vlrUnit
                            itemVO["QTDLITRO"] = abastecimento.qtdLitro

                            itemVO = dwfEntityFacade.createEntity("TcfItemAbastecimento", itemVO)
                                .valueObject as DynamicVO

                            // Copied out of the block only after both inserts succeed, so the
                            // response never shows an id for a half-saved record.
                            idAbt = abastecimentoVO.get("IDABT") as BigDecimal
                            status = abastecimentoVO.get("STATUS") as String
                        }
                    } finally {
                        // Runs on success and on failure alike. On failure it adds an entry with
                        // the sentinel values, which the catch below then replaces.
                        resp.abastecimentos.add(
                            ResponseItemAbastecimento(
                                abastecimento.uuid,
                                idAbt,
                                status = status
                            )
                        )
                    }
                } catch (e: Exception) {
                    // Removes every entry with this uuid, including the sentinel entry added by
                    // the finally block, before the error entry is appended.
                    resp.abastecimentos.removeIf { it?.uuid == abastecimento.uuid }
                    e.printStackTrace();
                    var exception: Throwable = e;
                    val msgErro = mutableListOf<ResponseItemError>()
                    // The outer exception's message is always reported, even if empty. For
                    // example, a bad photo gives the wrapper message first and then the decoder's
                    // message.
                    msgErro.add(
                        ResponseItemError(
                            exception.javaClass.name, exception.message ?: ""
                        )
                    );
                    // Walks the full cause chain; causes with null or blank messages are skipped.
                    while (exception.cause != null) {
                        exception = exception.cause!!
                        if (!exception.message.isNullOrBlank()) {
                            // Persistence and SQL causes are left out of the list, so only the
                            // outer message and other non-blank causes reach the device.
                            if (exception !is PersistenceException && exception !is SQLException) {
                                msgErro.add(
                                    ResponseItemError(
                                        exception.javaClass.name, exception.message
                                    )
                                )
                            }
                        }
                    }

                    resp.abastecimentos.add(
                        ResponseItemAbastecimento(
                            abastecimento.uuid, error = msgErro.toTypedArray()
                        )
                    )
                }
            }
        } finally {
            // Closes the session even when the loop throws outside the per-record catch.
            JapeSession.close(hnd)
        }

        return resp
    }

    /**
     * Returns nothing: on success it writes user fields into the current ServiceContext body, and
     * any failed check throws an Exception whose message is the reason.
     */
    fun loginApp(deviceUuid: String, userName: String) {

        var hnd: JapeSession.SessionHandle? = null

        try {
            val ctx = ServiceContext.getCurrent()
            hnd = JapeSession.open()

            val dwfEntityFacade = EntityFacadeFactory.getDWFFacade()

            if (!MGEUtils.isSasPresent()) {
                throw Exception("SAS não iniciado!")
            }

            // Access requires this key among the products SAS reports as licensed; the key itself
            // is only compared, never interpreted here.
            if (!SASComm.getLicensedProducts().containsKey("2997026")) {
                throw Exception("Modulo não autorizado!")
            }

            // Time is cleared so the trial dates below compare and hash at day precision.
            val dhNow = TimeUtils.clearTime(TimeUtils.getNow())

            var dhConfig: Timestamp? = null;
            val config = dwfEntityFacade.findEntityByPrimaryKey("TmsConfiguracao", BigDecimal.ONE)
            val configVO = config.valueObject as DynamicVO

            dhConfig = configVO.asTimestamp("DHCONFIG")

            var expiration = false

            // Trial period: the expiration date is kept as an MD5 hash of the formatted date
            val diasDegustacao = BigDecimalUtil.valueOf(21)

            // Trial length in days is read from an integer parameter, and that parameter is
            // created with 21 when missing. An existing value wins, so changing the 21 here does
            // not affect installations that already have the row.
            val diasDegustacaoParamVO = createIntParamIfNotExists(dwfEntityFacade, "ISSUELOG342DG","Issue LOG-342 DG MeldariaOm",diasDegustacao)

            var hashDegustacaoParamVO: DynamicVO? = null

            var strDtExpiration: String
            var dtExpiration: Timestamp
            // The stored text is an MD5 hex digest of the formatted expiration date, i.e. DHCONFIG
            // day plus the configured days. Access is refused when the digest is empty while
            // DHCONFIG is set, or when it no longer matches a digest recomputed from those inputs.
            try {
                hashDegustacaoParamVO = dwfEntityFacade.findEntityByPrimaryKeyAsVO(
                    "ParametroSistema",
                    arrayOf("ISSUELOG342", BigDecimal.ZERO) as Array<Any>
                ) as DynamicVO?

                strDtExpiration = hashDegustacaoParamVO!!.asString("TEXTO")

                // When DHCONFIG is null, neither branch runs and expiration stays false.
                if (dhConfig != null && strDtExpiration.isEmpty()) {
                    expiration = true
                } else if (dhConfig != null && strDtExpiration.isNotEmpty()) {
                    dtExpiration = TimeUtils.dataAddDay(TimeUtils.clearTime(dhConfig), diasDegustacaoParamVO.asInt("INTEIRO"))

                    val strDtExpirationComparable = StringUtils.toHexString(DigestUtils.md5(TimeUtils.formataDDMMYYYY(dtExpiration)))

                    // Example: DHCONFIG on day D with 21 days gives D+21. Editing DHCONFIG or the
                    // day count changes the recomputed digest, so it no longer equals the stored
                    // text.
                    if (strDtExpiration != strDtExpirationComparable) {
                        expiration = true
                    }

                }
            } catch (e: Exception) {
                // Reached when the text parameter is missing (the !! throws) or any lookup above
                // fails. The trial then starts today: the digest of today plus the configured days
                // is stored, and DHCONFIG is set to today.
                dtExpiration = TimeUtils.dataAddDay(TimeUtils.clearTime(dhNow), diasDegustacaoParamVO.asInt("INTEIRO"))
                strDtExpiration = StringUtils.toHexString(DigestUtils.md5(TimeUtils.formataDDMMYYYY(dtExpiration)))
                createStringParam(dwfEntityFacade, "ISSUELOG342","Issue LOG-342 MeldariaOm", strDtExpiration)
                configVO.setProperty("DHCONFIG", dhNow)
                config.valueObject = configVO
            }

            // Only a mismatch or empty digest reaches here; the first call, which takes the catch
            // path, never throws.
            if (expiration) {
                throw Exception("[#SOP001]Tempo de utilização expirou. Por favor entre em contato através do e-mail: suporte@fornecedor.example")
            }

            // Matches the user name against CPF, and only users with a partner code above zero and
            // an app profile of 'M' or 'F' qualify.
            val usuarioList = dwfEntityFacade.findByDynamicFinderAsVO(
                FinderWrapper(
                    "Usuario",
                    "this.CPF= ? AND this.CODPARC > 0 AND this.APP_PERFILACESSO IN ('M','F')",
                    arrayOf<Any>(userName)
                )
            )

            if (usuarioList.isEmpty()) {
                throw Exception("Usuário não encontrado no MeldariaOm")
            }

            // If several users share the CPF, the first one returned by the finder is used.
            val usuarioVO = usuarioList.iterator().next() as DynamicVO;

            val perfilAcesso = usuarioVO.asString("APP_PERFILACESSO")

            // Profile 'M' must also map to a partner flagged MOTORISTA = 'S'; profile 'F' skips
            // this check.
            if ("M" == perfilAcesso) {

                val motoristaVO = dwfEntityFacade.findEntityByPrimaryKeyAsVO(
                    "Parceiro",
                    usuarioVO.asBigDecimal("CODPARC")
                ) as DynamicVO?
                if (motoristaVO == null || motoristaVO["MOTORISTA"] != "S") {
                    throw Exception("Parceiro motorista inválido!")
                }
            }

            // CODUSU is written as a child element, while the other fields are set as attributes
            // on the same body element.
            val resultElem = ctx.bodyElement
            XMLUtils.addContentElement(resultElem, "CODUSU", usuarioVO["CODUSU"])
            XMLUtils.setAttibuteValue(resultElem, "NOMEUSU", usuarioVO["NOMEUSU"])
            XMLUtils.setAttibuteValue(
                resultElem,
                "CODEMP",
                usuarioVO["CODEMP"]
            )
            XMLUtils.setAttibuteValue(
                resultElem,
                "EMAIL",
                usuarioVO["EMAIL"]
            )
            XMLUtils.setAttibuteValue(
                resultElem,
                "CODPARC",
                usuarioVO["CODPARC"]
            )
            XMLUtils.setAttibuteValue(
                resultElem,
                "NOMEUSUCPLT",
                usuarioVO["NOMEUSUCPLT"]
            )
            XMLUtils.setAttibuteValue(
                resultElem,
                "APP_PERFILACESSO",
                usuarioVO["APP_PERFILACESSO"]
            )

        } finally {
            JapeSession.close(hnd)
        }

    }

    /**
     * Despite creating the row when absent, an existing row is returned unchanged and its TEXTO is
     * not overwritten. The lookup is by CHAVE alone, so any row with that key counts.
     */
    private fun createStringParam(dwfEntityFacade: EntityFacade, chave: String, descricao: String, texto: String): DynamicVO {
        val param = dwfEntityFacade.findByDynamicFinderAsVO(
            FinderWrapper("ParametroSistema", "this.CHAVE = ?", arrayOf<Any>(chave))
        )
        var paramVO: DynamicVO
        // New rows are created as text parameters owned by user 0, the same pair the login code
        // uses as primary key.
        if (param == null || param.isEmpty()) {
            paramVO = dwfEntityFacade.getDefaultValueObjectInstance("ParametroSistema") as DynamicVO
            paramVO.setProperty("CHAVE",chave)
            paramVO.setProperty("DESCRICAO",descricao)
            paramVO.setProperty("CODUSU",BigDecimal.ZERO)
            paramVO.setProperty("TIPO","T")
            paramVO.setProperty("MODULO","E")
            paramVO.setProperty("ABA","Diversas")
            paramVO.setProperty("LOGICO","N")
            paramVO.setProperty("TEXTO",texto)

            paramVO = dwfEntityFacade.createEntity("ParametroSistema", paramVO).valueObject as DynamicVO
        } else {
            // Returns the first matching row when several exist.
            paramVO = param.iterator().next() as DynamicVO
        }
        return paramVO
    }

    /**
     * Any failure of the primary-key lookup is treated as "not found" and leads to creating the
     * row.
     */
    private fun createIntParamIfNotExists(dwfEntityFacade: EntityFacade, chave: String, descricao: String, inteiro: BigDecimal): DynamicVO {
        var paramVO: DynamicVO
        try {
            // A missing row makes the lookup return null, and the cast to a non-null DynamicVO
            // then throws, which sends control to the catch.
            paramVO = dwfEntityFacade.findEntityByPrimaryKeyAsVO(
                "ParametroSistema",
                arrayOf(chave, BigDecimal.ZERO) as Array<Any>
            ) as DynamicVO
        } catch (e: Exception) {
                // The new row is an integer parameter for user 0 whose INTEIRO is the given
                // default, e.g. 21 from loginApp.
                paramVO = dwfEntityFacade.getDefaultValueObjectInstance("ParametroSistema") as DynamicVO
                paramVO.setProperty("CHAVE",chave)
                paramVO.setProperty("DESCRICAO",descricao)
                paramVO.setProperty("CODUSU",BigDecimal.ZERO)
                paramVO.setProperty("TIPO","I")
                paramVO.setProperty("MODULO","E")
                paramVO.setProperty("ABA","Diversas")
                paramVO.setProperty("LOGICO","N")
                paramVO.setProperty("INTEIRO",inteiro)

                paramVO = dwfEntityFacade.createEntity("ParametroSistema", paramVO).valueObject as DynamicVO
            }
        return paramVO
    }
}
