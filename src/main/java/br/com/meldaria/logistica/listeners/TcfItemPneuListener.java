/*
 * Guards the tyre fire-number items of a note or order. Before each insert, update or delete it
 * loads the note header by NUNOTA and rejects the change when STATUSNOTA is "L", unless a session
 * property for that operation turns the check off. Insert and update then check the item's fire
 * number against the TCFPNU tyre stock according to the header's operation type. Delete skips the
 * block while the whole note is being cancelled or deleted.
 */
package br.com.meldaria.logistica.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;

public class TcfItemPneuListener extends PersistenceEventAdapter {

	private static final long serialVersionUID = 1L;

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		// Defaults to true, so the block applies unless the session explicitly sets this property
		// to false.
		boolean validar = JapeSession.getPropertyAsBoolean("validar.inclusao.pneus", true);

		DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { vo.asBigDecimal("NUNOTA") });

		if ("L".equals(cabVO.asString("STATUSNOTA")) && validar) {
			throw new Exception("Não é possível incluir números de fogo para pedidos/notas confirmadas.");
		}

		this.validatePneuExists(cabVO, vo);

	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		boolean validar = JapeSession.getPropertyAsBoolean("validar.alteracao.pneus", true);

		DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { vo.asBigDecimal("NUNOTA") });

		if ("L".equals(cabVO.asString("STATUSNOTA")) && validar) {
			throw new Exception("Não é possível alterar números de fogo para pedidos/notas confirmadas.");
		}

		this.validatePneuExists(cabVO, vo);

	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		// These two session flags mark a whole-note cancel or delete; in either case confirmed
		// items may still be removed, so the note itself can go.
		boolean cancelando = "S".equals(JapeSession.getProperty("br.com.meldaria.mgecom.centralnotas.NotaSendoCancelada"));
		boolean excluindo = "S".equals(JapeSession.getProperty("br.com.meldaria.mgecom.centralnotas.NotaSendoExcluida"));
		boolean validar = JapeSession.getPropertyAsBoolean("validar.exclusao.pneus", true);

		DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { vo.asBigDecimal("NUNOTA") });

		if ("L".equals(cabVO.asString("STATUSNOTA")) && validar && !(excluindo || cancelando)) {
			throw new Exception("Não é possível remover números de fogo para pedidos/notas confirmadas.");
		}
	}

	/**
	 * Picks the stock check by TIPATUALPNEU of the header's TipoOperacao: "E" rejects a fire
	 * number that already has a TCFPNU row with ESTOQUE above zero, "B" rejects one whose row has
	 * ESTOQUE of zero, and any other value checks nothing. The number is trimmed first, so " 123 "
	 * is matched as "123".
	 */
	private void validatePneuExists(DynamicVO cabVO, DynamicVO vo) throws Exception {

		DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");

		if ("E".equals(topVO.asString("TIPATUALPNEU"))) {
			BigDecimal qtdPneu = NativeSql.getBigDecimal("COUNT(1)", "TCFPNU", "NUMEROFOGO = ? AND ESTOQUE > 0", new Object[] { vo.asString("NUMEROFOGO").trim() });

			if (qtdPneu.intValue() > 0) {
				throw new Exception(String.format("Não será possível realizar a entrada no número de fogo %s, pois ele já existe no Estoque.", vo.asString("NUMEROFOGO").trim()));
			}
		} else if ("B".equals(topVO.asString("TIPATUALPNEU"))) {
			// A fire number with no TCFPNU row at all counts 0 here and so passes.
			BigDecimal qtdPneu = NativeSql.getBigDecimal("COUNT(1)", "TCFPNU", "NUMEROFOGO = ? AND ESTOQUE = 0", new Object[] { vo.asString("NUMEROFOGO").trim() });

			if (qtdPneu.intValue() > 0) {
				throw new Exception(String.format("Não será possível realizar a saída do Pneu (%s), pois ele não se encontra em Estoque.", vo.asString("NUMEROFOGO").trim()));
			}
		}
	}

}
