/*
 * Blocks changes to charter items in two cases: the item's TIPOVALOR is AUTOMATICO, or its parent
 * TmsAfretamento has STATUS CONFIRMADO. Both checks run before every insert, update and delete.
 * Both are skipped when the session property nao.validar.tms is true, which lets a caller change
 * such items. Updates are also refused whenever CODTIPCOB changes.
 */
package br.com.meldaria.logistica.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

public class TmsItensAfretamentoListener extends PersistenceEventAdapter {

	private static final long serialVersionUID = 1L;

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {

		DynamicVO vo = (DynamicVO) event.getVo();
		validaValorAutomatico(vo);
		validaAfretamentoConfirmado(vo);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {

		DynamicVO vo = (DynamicVO) event.getVo();
		ModifingFields modifing = event.getModifingFields();

		validaValorAutomatico(vo);
		validaAfretamentoConfirmado(vo);

		// This check runs after the other two and ignores nao.validar.tms, so CODTIPCOB can never
		// be changed through an update.
		if (modifing.isModifing("CODTIPCOB"))
			throw new Exception("Ação não permitida.\n\nNão é possível alterar o campo 'Cód. Tipo Cobrança'.");
	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {

		DynamicVO vo = (DynamicVO) event.getVo();
		validaValorAutomatico(vo);
		validaAfretamentoConfirmado(vo);
	}

	private void validaValorAutomatico(DynamicVO vo) throws Exception {

		// The default is false, so validation is on unless the session has set the property.
		boolean naoValidar = JapeSession.getPropertyAsBoolean("nao.validar.tms", Boolean.FALSE);

		if (!naoValidar && "AUTOMATICO".equals(vo.asString("TIPOVALOR")))
			throw new Exception(
					"Ação não permitida.\n\nNão é possível inserir, alterar ou excluir itens de afretamento cujo tipo de valor é Automático.");
	}

	private void validaAfretamentoConfirmado(DynamicVO vo) throws Exception {

		boolean naoValidar = JapeSession.getPropertyAsBoolean("nao.validar.tms", Boolean.FALSE);

		if (!naoValidar) {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO afretamentoVO;

			// The parent charter is found by the item's composite key CODEMP, ORDEMCARGA and
			// CODAFT.
			afretamentoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsAfretamento",
					new Object[] { vo.asBigDecimal("CODEMP"), vo.asBigDecimal("ORDEMCARGA"), vo.asBigDecimal("CODAFT") });

			if ("CONFIRMADO".equals(afretamentoVO.asString("STATUS")))
				throw new Exception("Ação não permitida.\n\nNão é possível alterar ou excluir afretamento confirmado.");
		}
	}

}
