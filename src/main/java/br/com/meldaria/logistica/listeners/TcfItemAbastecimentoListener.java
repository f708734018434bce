/*
 * Validates and fills fueling items before they are saved. Insert, update and delete are all
 * refused once the parent fueling has a requisition note (NUNOTA), unless configuration flag
 * PERMALTABASTREQ is "S". On insert and update, a missing unit price is taken from the latest
 * released purchase when TIPOVLRUNITABT is "ULTCPA". MEDIA is set to the km since the previous
 * fueling of the same vehicle and product, divided by the liters. getUltimoKm is public and
 * static, so it can be used without a listener instance.
 */
package br.com.meldaria.logistica.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;

public class TcfItemAbastecimentoListener extends PersistenceEventAdapter {

    private static final long serialVersionUID = 1L;

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {

        DynamicVO vo = (DynamicVO) event.getVo();
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        // The parent fueling is loaded through the item's IDABT; its KM, CODEMP, CODVEICULO, DHABT
        // and NUNOTA drive every rule here.
        DynamicVO abastecimentoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TcfAbastecimento", vo.asBigDecimal("IDABT"));
        DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TcfConfiguracao", BigDecimal.ONE);

        if (!"S".equals(configVO.asString("PERMALTABASTREQ")) && abastecimentoVO.asBigDecimal("NUNOTA") != null) {
            throw new Exception("<br/><br/><b>Não é permitido incluir itens após a geração da requisição.</b><br/><br/>");
        }

        // A price already given is kept; only an empty VLRUNIT is filled.
        if (vo.asBigDecimal("CODPROD") != null && vo.asBigDecimal("VLRUNIT") == null && "ULTCPA".equals(configVO.asString("TIPOVLRUNITABT"))) {
            vo.setProperty("VLRUNIT", getUltimoVlrUnit(abastecimentoVO, vo));
        }

        // The positive-liters test also prevents a division by zero. Example: fueling KM 10500,
        // previous 10000, 50 liters gives MEDIA 10.00. With no previous fueling, the previous km
        // is zero, so the whole odometer reading is divided.
        if (vo.asDouble("QTDLITRO") > 0) {
            BigDecimal kmAtual = abastecimentoVO.asBigDecimalOrZero("KM");
            BigDecimal kmAnterior = getUltimoKm(abastecimentoVO, vo);

            // Average consumption: km driven since the previous fueling per liter
            vo.setProperty("MEDIA", BigDecimalUtil.getRounded(kmAtual.subtract(kmAnterior).divide(vo.asBigDecimal("QTDLITRO"), BigDecimalUtil.MATH_CTX), 2));
        }
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {

        DynamicVO vo = (DynamicVO) event.getVo();
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        ModifingFields modifing = event.getModifingFields();
        DynamicVO abastecimentoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TcfAbastecimento", vo.asBigDecimal("IDABT"));
        DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TcfConfiguracao", BigDecimal.ONE);

        if (!"S".equals(configVO.asString("PERMALTABASTREQ")) && abastecimentoVO.asBigDecimal("NUNOTA") != null) {
            throw new Exception("<br/><br/><b>Não é permitido alterações após a geração da requisição.</b><br/><br/>");
        }

        if (vo.asBigDecimal("CODPROD") != null && vo.asBigDecimal("VLRUNIT") == null && "ULTCPA".equals(configVO.asString("TIPOVLRUNITABT"))) {
            vo.setProperty("VLRUNIT", getUltimoVlrUnit(abastecimentoVO, vo));
            // VLRUNIT was changed inside the listener during an update, so the modified fields are
            // flagged for reevaluation.
            modifing.setReavaliate(true);
        }

        // When handz.atualizar.media is false, an update keeps the stored MEDIA; inserts always
        // compute it.
        boolean atualizarMedia = JapeSession.getPropertyAsBoolean("handz.atualizar.media", Boolean.TRUE);

        if (vo.asDouble("QTDLITRO") > 0 && atualizarMedia) {
            BigDecimal kmAtual = abastecimentoVO.asBigDecimalOrZero("KM");
            BigDecimal kmAnterior = getUltimoKm(abastecimentoVO, vo);

            vo.setProperty("MEDIA", BigDecimalUtil.getRounded(kmAtual.subtract(kmAnterior).divide(vo.asBigDecimal("QTDLITRO"), BigDecimalUtil.MATH_CTX), 2));
            modifing.setReavaliate(true);
        }
    }

    /**
     * Returns the item price from the highest NUNOTA among released ('L') purchase ('C') notes of
     * the fueling's company containing the product. A null product or company is passed as zero.
     */
    private BigDecimal getUltimoVlrUnit(DynamicVO abastecimentoVO, DynamicVO itemVO) throws Exception {

        StringBuffer strWhere = new StringBuffer();
        strWhere.append(" CAB.NUNOTA = ITE.NUNOTA ");
        strWhere.append(" AND ITE.CODPROD = ? ");
        strWhere.append(" AND CAB.TIPMOV = 'C' ");
        strWhere.append(" AND CAB.STATUSNOTA = 'L' ");
        strWhere.append(" AND CAB.CODEMP = ? ");
        strWhere.append(" AND CAB.NUNOTA = (SELECT MAX(CAB2.NUNOTA) ");
        strWhere.append("                   FROM TGFCAB CAB2, TGFITE ITE2 ");
        strWhere.append("                   WHERE CAB2.NUNOTA = ITE2.NUNOTA ");
        strWhere.append("                     AND ITE2.CODPROD = ITE.CODPROD ");
        strWhere.append("                     AND CAB2.TIPMOV = 'C' ");
        strWhere.append("                     AND CAB2.STATUSNOTA = 'L' ");
        strWhere.append("                     AND CAB2.CODEMP = CAB.CODEMP) ");

        return NativeSql.getBigDecimal("ITE.VLRUNIT", "TGFITE ITE, TGFCAB CAB", strWhere.toString(), new Object[] { itemVO.asBigDecimalOrZero("CODPROD"), abastecimentoVO.asBigDecimalOrZero("CODEMP") });
    }

    /**
     * Takes the highest KM among fuelings of the same vehicle with the same product at the latest
     * DHABT strictly before this fueling. The current fueling is therefore never its own previous
     * one, and MAX covers several fuelings sharing that timestamp. When there is no earlier
     * fueling, the result is zero.
     */
    public static BigDecimal getUltimoKm(DynamicVO abastecimentoVO, DynamicVO itemVO) throws Exception {

        StringBuffer strWhere = new StringBuffer();
        strWhere.append(" CAB.IDABT = ITE.IDABT ");
        strWhere.append(" AND ITE.CODPROD = ? ");
        strWhere.append(" AND CAB.CODVEICULO = ? ");
        strWhere.append(" AND CAB.DHABT = (SELECT MAX(CAB2.DHABT) ");
        strWhere.append("                   FROM TCFABT CAB2, TCFABTITE ITE2 ");
        strWhere.append("                   WHERE CAB2.IDABT = ITE2.IDABT ");
        strWhere.append("                     AND ITE2.CODPROD = ITE.CODPROD ");
        strWhere.append("                     AND CAB2.CODVEICULO = CAB.CODVEICULO ");
        strWhere.append("                     AND CAB2.DHABT < ?) ");

        return BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("MAX(CAB.KM)", "TCFABTITE ITE, TCFABT CAB", strWhere.toString(),
                new Object[] { itemVO.asBigDecimalOrZero("CODPROD"), abastecimentoVO.asBigDecimalOrZero("CODVEICULO"), abastecimentoVO.asTimestamp("DHABT") }));
    }

    @Override
    public void beforeDelete(PersistenceEvent event) throws Exception {

        DynamicVO vo = (DynamicVO) event.getVo();
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO abastecimentoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TcfAbastecimento", vo.asBigDecimal("IDABT"));
        DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TcfConfiguracao", BigDecimal.ONE);

        // Same lock as insert and update: once a requisition exists, items can't be removed unless
        // the flag allows it.
        if (!"S".equals(configVO.asString("PERMALTABASTREQ")) && abastecimentoVO.asBigDecimal("NUNOTA") != null) {
            throw new Exception("<br/><br/><b>Não é permitido remover itens após a geração da requisição.</b><br/><br/>");
        }
    }
}
