/*
 * Validates freight charter records against their load order and their payment details. Insert,
 * update and delete all refuse the change when the load order (CODEMP, ORDEMCARGA) has STATUS
 * CANCELADO. Insert and update also check that the advance and the balance each carry the data
 * their payment form needs. Delete then removes the charter's item rows that share its three keys.
 */
package br.com.meldaria.logistica.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.StringUtils;

public class TmsAfretamentoListener extends PersistenceEventAdapter {
	private static final long serialVersionUID = 1L;

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		validar(vo);
		validarFormasPagamento(vo);
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		validar(vo);
		validarFormasPagamento(vo);
	}
	
	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		validar(vo);

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		// Items matching company, load order and charter code are removed in the before-delete
		// hook, ahead of the charter row itself.
		dwfEntityFacade.removeByCriteria(new FinderWrapper("TmsItensAfretamento", "this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.CODAFT = ?", new Object[] { vo.asBigDecimal("CODEMP"), vo.asBigDecimal("ORDEMCARGA"), vo.asBigDecimal("CODAFT") }));
	}
	
	private void validar(DynamicVO vo) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		// Composite key made of the company and the load order number.
		DynamicVO ordemCargaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemCarga", new Object[] { vo.asBigDecimal("CODEMP"), vo.asBigDecimal("ORDEMCARGA") });

		if ("CANCELADO".equals(ordemCargaVO.asString("STATUS"))) {
			throw new Exception("Ação não permitida.\n\nNão é possível inserir afretamento para Viagem Cancelada.");
		}
	}
	
	private void validarFormasPagamento(DynamicVO vo) throws Exception {
		// Form D (deposit) needs a bank code, branch, account and account type, and form C (card)
		// needs a card number. Any other value, including null, needs nothing.
		if("D".equals(vo.asString("FORMAPGTOADIANT"))) {
			if(StringUtils.isEmpty(vo.asBigDecimal("CODBCOADIANT")) || StringUtils.isEmpty(vo.asString("AGENCIAADIANT")) || StringUtils.isEmpty(vo.asString("CONTAADIANT")) || StringUtils.isEmpty(vo.asString("TIPOCONTAADIANT"))) {
				throw new Exception("Foi indicado a forma de pagamento Depósito para o adiantamento. Mas não foi informado os dados da conta para realizar o pagamento. Por favor verifique e tente novamente.");
			}
		}
		else if("C".equals(vo.asString("FORMAPGTOADIANT"))){
			if(StringUtils.isEmpty(vo.asString("NROCARTAOADIANT"))) {
				throw new Exception("Foi indicado a forma de pagamento Cartão para o adiantamento. Mas não foi informado o número do cartão para realizar o pagamento. Por favor verifique e tente novamente.");
			}
		}
		
		// The balance follows the same rules but is checked on its own, so the advance and the
		// balance may use different forms.
		if("D".equals(vo.asString("FORMAPGTOSALDO"))) {
			if(StringUtils.isEmpty(vo.asBigDecimal("CODBCOSALDO")) || StringUtils.isEmpty(vo.asString("AGENCIASALDO")) || StringUtils.isEmpty(vo.asString("CONTASALDO")) || StringUtils.isEmpty(vo.asString("TIPOCONTASALDO"))) {
				throw new Exception("Foi indicado a forma de pagamento Depósito para o saldo. Mas não foi informado os dados da conta para realizar o pagamento. Por favor verifique e tente novamente.");
			}
		}
		else if("C".equals(vo.asString("FORMAPGTOSALDO"))){
			if(StringUtils.isEmpty(vo.asString("NROCARTAOSALDO"))) {
				throw new Exception("Foi indicado a forma de pagamento Cartão para o saldo. Mas não foi informado o número do cartão para realizar o pagamento. Por favor verifique e tente novamente.");
			}
		}
	}
}
