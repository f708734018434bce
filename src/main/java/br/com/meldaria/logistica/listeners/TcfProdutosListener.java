/*
 * Every insert, update and delete first loads the service order by NUOS and stops if it is closed.
 * Update, for the fields that tie a row to a requisition, and delete then refuse rows already
 * linked to one. Insert and update next fill a missing VLRUNIT from the product cost table, using
 * the cost column named in the configuration's TIPOVLRUNITPRODOS, and end by recomputing VLRTOT.
 */
package br.com.meldaria.logistica.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * Service order products: blocked when the order is closed, locked once a requisition exists,
 * priced from product cost when no unit value is given, and totalled (QTDNEG x VLRUNIT).
 */
public class TcfProdutosListener extends PersistenceEventAdapter {

	private static final long serialVersionUID = 1L;

	/**
	 * Value of the order's STATUS column that blocks any change to its products.
	 */
	private static final String STATUS_FECHADA = "F";

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {

		DynamicVO vo = (DynamicVO) event.getVo();

		this.validarOSFechada(vo);

		// Cost pricing applies only when no unit value was given; a VLRUNIT entered by the user,
		// even zero, is kept.
		if(vo.asBigDecimal("CODPROD") != null && vo.asBigDecimal("VLRUNIT") == null) {

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TcfConfiguracao", BigDecimal.ONE);
			DynamicVO ordemServicoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TcfOrdemServico", vo.asBigDecimal("NUOS"));

			// An empty TIPOVLRUNITPRODOS turns cost pricing off and leaves VLRUNIT as it was.
			if (StringUtils.isNotEmpty(configVO.asString("TIPOVLRUNITPRODOS"))) {
				vo.setProperty("VLRUNIT", this.getCustoVlrUnit(ordemServicoVO, vo, configVO.asString("TIPOVLRUNITPRODOS")));
			}
		}

		this.atualizaValorTotal(vo);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {

		DynamicVO vo = (DynamicVO) event.getVo();
		ModifingFields modifing = event.getModifingFields();

		this.validarOSFechada(vo);

		/*
		 * Impedir que seja alterado qualquer campo que influencie no vinculo com uma requisição.
		 */
		if (modifing.isModifingAny("CODPROD,QTDNEG,VLRUNIT,CONTROLE,CODLOCAL,CODVOL")) {
			// Changing product, quantity, price, batch, location or unit of a row already in a
			// requisition is refused; other fields stay editable.
			this.validarRequisicao(vo);
		}

		if(vo.asBigDecimal("CODPROD") != null && vo.asBigDecimal("VLRUNIT") == null) {

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TcfConfiguracao", BigDecimal.ONE);
			DynamicVO ordemServicoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TcfOrdemServico", vo.asBigDecimal("NUOS"));

			if (StringUtils.isNotEmpty(configVO.asString("TIPOVLRUNITPRODOS"))) {
				vo.setProperty("VLRUNIT", this.getCustoVlrUnit(ordemServicoVO, vo, configVO.asString("TIPOVLRUNITPRODOS")));
			}
		}

		this.atualizaValorTotal(vo);

		// Asks the framework to re-read the row, since VLRUNIT and VLRTOT may have been set here.
		modifing.setReavaliate(true);
	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {

		DynamicVO vo = (DynamicVO) event.getVo();

		this.validarOSFechada(vo);
		/*
		 * Impedir que seja excluido, pois está vinculo a uma requisição.
		 */
		this.validarRequisicao(vo);
	}

	/**
	 * Example: QTDNEG 3 and VLRUNIT 12.50 give VLRTOT 37.50.
	 */
	private void atualizaValorTotal(DynamicVO vo) {
		// As the services' total (TcfServicosListener): recalculated only when both values are
		// positive, otherwise the previous total is kept.
		if (vo.asDouble("VLRUNIT") > 0 && vo.asDouble("QTDNEG") > 0) {
			vo.setProperty("VLRTOT", vo.asBigDecimalOrZero("QTDNEG").multiply(vo.asBigDecimalOrZero("VLRUNIT")));
		}
	}

	private void validarRequisicao(DynamicVO vo) throws Exception {

		// A row counts as linked to a requisition only when both NUNOTA and SEQNOTA are set.
		if (vo.asBigDecimal("NUNOTA") != null && vo.asBigDecimal("SEQNOTA") != null) {
			throw new Exception("Não é permitido alterar nem excluir produtos pois já existe requisição gerada.");
		}
	}

	private void validarOSFechada(DynamicVO vo) throws Exception {

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TcfOrdemServico", vo.asBigDecimal("NUOS"));

		if (STATUS_FECHADA.equals(cabVO.asString("STATUS"))) {
			throw new Exception("Não é permitido alterar nem excluir produtos para OS fechada");
		}
	}

	/**
	 * Queries TGFCUS for the column named by coluna, matching the order's company, the product,
	 * its batch and, when the controla.custo.local parameter is on, its location, at the latest
	 * DTATUAL for that same key. Values go into parametros in the order their placeholders are
	 * appended; with location on they are CODEMP, CODPROD, CODLOCAL, CONTROLE, and moving an
	 * append without its parameter would bind the wrong values.
	 */
	private BigDecimal getCustoVlrUnit(DynamicVO ordemServicoVO, DynamicVO produtoVO, String coluna) throws Exception {

		StringBuffer strWhere = new StringBuffer();

		String controle = produtoVO.asString("CONTROLE");

		// An empty batch is looked up as a single space rather than as an empty string.
		if(StringUtils.isEmpty(controle)) {
			controle = " ";
		}

		boolean usaLocal = MGECoreParameter.getParameterAsBoolean("controla.custo.local");

		ArrayList<Object> parametros = new ArrayList<Object>();
		parametros.add(ordemServicoVO.asBigDecimalOrZero("CODEMP"));
		parametros.add(produtoVO.asBigDecimalOrZero("CODPROD"));

		strWhere.append("  CUS.CODEMP = ? ");
		strWhere.append("  AND CUS.CODPROD = ? ");

		if(usaLocal) {
			strWhere.append("  AND CUS.CODLOCAL = ? ");
			parametros.add(produtoVO.asBigDecimalOrZero("CODLOCAL"));
		}

		parametros.add(controle);
		strWhere.append("  AND CUS.CONTROLE = ? ");

		strWhere.append("  AND CUS.DTATUAL = (SELECT MAX(DTATUAL) ");
		strWhere.append("                     FROM TGFCUS CUS2 ");
		strWhere.append("                     WHERE CUS2.CODEMP = CUS.CODEMP ");
		strWhere.append("                       AND CUS2.CODPROD = CUS.CODPROD ");

		if(usaLocal) {
			// The subquery keys on the same columns as the outer filter, so the latest date is
			// taken per location only when location is part of the key.
			strWhere.append("                       AND CUS2.CODLOCAL = CUS.CODLOCAL ");
		}

		strWhere.append("                       AND CUS2.CONTROLE = CUS.CONTROLE) ");

		return NativeSql.getBigDecimal("CUS."+coluna, "TGFCUS CUS", strWhere.toString(), parametros.toArray());
	}

}
