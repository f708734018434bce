/*
 * Refuses to delete a routing row while TmsNotas or OrdemCarga rows still point at it. Those rows
 * are matched by the routing row's NUPED, and by its SEQUENCIA stored in their SEQROTEIRO.
 * Throwing from beforeDelete aborts the deletion with the given message.
 */
package br.com.meldaria.logistica.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.util.Collection;

public class TmsRoteiroListener extends PersistenceEventAdapter {

    private static final long serialVersionUID = 1L;

    public void beforeDelete(PersistenceEvent event) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		DynamicVO vo = (DynamicVO) event.getVo();
		
		Collection<PersistentLocalEntity> notas = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("TmsNotas", "this.NUPED = ? AND this.SEQROTEIRO = ?", new Object[] { vo.asBigDecimal("NUPED"), vo.asBigDecimal("SEQUENCIA") }));
		// Notes are checked first, so if both kinds of link exist, only the notes message is
		// raised.
		if (notas.size() > 0) {
			throw new Exception("Não é permitido remover este roteiro pois existem notas vinculadas a ele.");
		}
		
		// The key pair is the same as in the notes check, so a trip blocks the delete only when no
		// note matched first.
		Collection<PersistentLocalEntity> viagens = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("OrdemCarga", "this.NUPED = ? AND this.SEQROTEIRO = ?", new Object[] { vo.asBigDecimal("NUPED"), vo.asBigDecimal("SEQUENCIA") }));
		if (viagens.size() > 0) {
			throw new Exception("Não é permitido remover este roteiro pois existem viagens vinculadas a ele.");
		}
	}

}
