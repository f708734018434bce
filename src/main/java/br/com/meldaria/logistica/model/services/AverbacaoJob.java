/*
 * Registers insurance averbações for transport documents and their cancellations, once for each
 * active averbação configuration. onTime takes a named resource lock, opens a low-priority Jape
 * session and reads two system parameters. It then walks every active TmsConfAverbacao row and
 * dispatches on TIPO: ATM runs the CT-e, NFS-e and order steps, and ATMMDFE runs the MDF-e
 * emission and event steps. Each step builds a where clause, fetches at most MAX_NOTAS_PROCESSADAS
 * records in date order and hands each one to an AverbacaoHelper, reporting a failing record
 * through the same helper while the batch goes on. The session handle, the error-logging flag and
 * the configuration row go down to every step, and finally blocks release the session and the
 * lock.
 */
package br.com.meldaria.logistica.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.logistica.helper.AverbacaoHelper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.ResourceLock;
import com.meldaria.util.StringUtils;

import java.util.Collection;

/**
 * Job utilizado para averbar e cancelar averbações (CT-e, NFS-e, pedidos e MDF-e) do TMS
 */
public class AverbacaoJob {

	/**
	 * Key passed to ResourceLock.getLock in onTime; only runs that use this exact string share the
	 * lock.
	 */
	private final static String RESOURCE_LOCK_ID =  "br.com.meldaria.logistica.model.services.AverbacaoJobBean";
	/**
	 * Cap applied through setMaxResults in every step, per step and per configuration. An ATM
	 * configuration can therefore fetch up to 6 × 100 = 600 records in one run, and an ATMMDFE
	 * configuration up to 4 × 100 = 400.
	 */
	private final static int MAX_NOTAS_PROCESSADAS = 100;

	/**
	 * Entry point of the job. Failures inside the body are caught and printed rather than thrown,
	 * so one bad run does not raise to the scheduler through this method.
	 */
	public void onTime() throws MGEModelException {
		ResourceLock.LockHandle lockHandle = null;
		try {
			// The lock is taken before the session opens and is released last, in the outer
			// finally, so it covers the whole run including session cleanup.
			lockHandle = ResourceLock.getLock(RESOURCE_LOCK_ID, true);

			// hnd and sctx are declared outside the inner try so that its finally block can reach
			// them.
			JapeSession.SessionHandle hnd = null;
			ServiceContext sctx = null;
			try {
				hnd = JapeSession.open();
				// Priority is set right after opening, before any query below runs on this
				// session.
				hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);

				// This facade serves only the parameter and configuration lookups here; each step
				// fetches its own facade again.
				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

				//Verifica se deve logar erros
				Collection<DynamicVO> parametro = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ParametroSistema", "this.CHAVE = 'ERROSLOGIMPORT'"));
				// Defaults to false when no ERROSLOGIMPORT row exists.
				boolean mostrarErrosNoLog = false;
				if( !parametro.isEmpty()) {
					// Only an exact uppercase "S" enables logging. Because equals is called on the
					// literal, a null LOGICO gives false instead of an exception.
					mostrarErrosNoLog = "S".equals(parametro.iterator().next().asString("LOGICO")) ? true : false;
				}
				
				//Parametro TESTANDOAVERB: quando ligado, o job não processa nada
				parametro = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ParametroSistema", "this.CHAVE = 'TESTANDOAVERB'"));
				// A missing TESTANDOAVERB row behaves like "N", and the job goes on.
				if( !parametro.isEmpty()) {
					if("S".equals(parametro.iterator().next().asString("LOGICO"))) {
						// Returning here still runs both finally blocks, so the session is closed
						// and the lock released even when the job skips its work.
						return;
					}
					    
				}
				
				//Realizar a averbação para todas as configurações de averbação do TMS ativas
				Collection<DynamicVO> configuracoes = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsConfAverbacao", "this.ATIVO = 'S'"));
				// Configurations are processed one after another in the same session. A TIPO other
				// than ATM or ATMMDFE matches no branch and is skipped without notice.
				for(DynamicVO configVO: configuracoes) {
					// Within ATM each document kind is averbado before its cancellation step runs:
					// CT-e, then NFS-e, then orders. An exception thrown by a step itself, such as
					// a failed query, leaves the loop and skips every remaining step and
					// configuration for this run.
					if("ATM".equals(configVO.asString("TIPO"))) {
						averbarCTE(hnd, sctx, configVO, mostrarErrosNoLog);
						cancelarAverbacao(hnd, sctx, configVO, mostrarErrosNoLog);	
						averbarNFSe(hnd, sctx, configVO, mostrarErrosNoLog);
						cancelarAverbacaoNFSe(hnd, sctx, configVO, mostrarErrosNoLog);	
						averbarPedidos(hnd, sctx, configVO, mostrarErrosNoLog);
						cancelarAverbacaoPedidos(hnd, sctx, configVO, mostrarErrosNoLog);
					} else if("ATMMDFE".equals(configVO.asString("TIPO"))) {
						// MDF-e configurations run emission first, then the three event kinds:
						// closure, cancellation and driver inclusion.
						averbarMDFe(hnd, sctx, configVO, mostrarErrosNoLog);
						averbarEncerramentoMdfe(hnd, sctx, configVO, mostrarErrosNoLog);
						averbarCancelamentoMdfe(hnd, sctx, configVO, mostrarErrosNoLog);
						averbarInclusaoCondutorMdfe(hnd, sctx, configVO, mostrarErrosNoLog);
					}
				}
			} catch (Exception e) {
				// Reaching this catch ends the run for all remaining configurations, but the
				// finally below still performs cleanup.
				e.printStackTrace();
			} finally {
				// The service context is unregistered only when one was assigned. Authentication
				// info is unregistered in every case, and the session is closed last, with hnd
				// passed even if JapeSession.open failed.
				if (sctx != null) {
					sctx.unregistry();
				}
				AuthenticationInfo.unregistry();
				JapeSession.close(hnd);
			}
		} catch (Throwable e) {
			// Catching Throwable here also covers errors from getLock and from the inner finally
			// block.
			e.printStackTrace();
		} finally {
			// lockHandle stays null when getLock threw, so release is only attempted on a lock
			// that was obtained.
			if (lockHandle != null) {
				lockHandle.release();
			}
		}
	}

	/**
	 * Selects CabecalhoNota rows whose CT-e status is A or S and that are not yet flagged
	 * AVERBADOTMS. It skips notes with an insurance record that already holds an averbação number
	 * and keeps only notes whose operation type version has AVERBAR = S. Up to 100 are taken,
	 * earliest DTNEG first, and each is transmitted with kind CTE.
	 */
	private void averbarCTE(JapeSession.SessionHandle hnd, ServiceContext sctx, DynamicVO configVO, boolean mostrarErrosNoLog) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		// Buscar no CabecalhoNota onde o Status da NF está como
		// A = Aprovado
		// S = Liberado Parcial
		// Deve averbar somente uma vez(non duplicate)

		StringBuffer filtro = new StringBuffer();
		// Every fragment starts or ends with a space so the appended pieces never run together in
		// the final where clause.
		filtro.append(" this.STATUSCTE IN ('A', 'S') ");
		// nullValue makes a null AVERBADOTMS count as "N", so notes never flagged are included.
		filtro.append(" AND nullValue(this.AVERBADOTMS, 'N') = 'N'");
		//- Não deve existir um seguro com numero de averbacao em seguro relacionado a nota.
		filtro.append(" AND NOT EXISTS(SELECT 1");
		filtro.append("            FROM TGFSEG S ");
		filtro.append("            WHERE S.NUNOTA = this.NUNOTA ");
		// A single TGFSEG row with NUMAVE filled excludes the note, even when its other insurance
		// rows lack one.
		filtro.append("              AND S.NUMAVE IS NOT NULL) ");
		//- A TOP da nota, na versão usada, deve estar marcada para averbar
		filtro.append(" AND EXISTS(SELECT 1");
		filtro.append("            FROM TGFTOP TP");
		filtro.append("            WHERE TP.CODTIPOPER = this.CODTIPOPER");
		// Matching DHALTER to the note's DHTIPOPER ties the check to the exact version recorded on
		// the note. A later change to AVERBAR on a newer version does not alter which older notes
		// qualify.
		filtro.append("              AND TP.DHALTER = this.DHTIPOPER");
		filtro.append("              AND TP.AVERBAR = 'S') ");
		
		//Filtros adicionais
		if(!StringUtils.isEmpty(configVO.asString("FILTRO"))) {
			filtro.append(" AND (");
			filtro.append(configVO.asString("FILTRO"));
			filtro.append(" )");
		}

		FinderWrapper finder = new FinderWrapper("CabecalhoNota", filtro.toString());
		// Ordering is applied before the limit, so the 100 earliest-dated matches are the ones
		// returned.
		finder.setOrderBy("this.DTNEG");
		finder.setMaxResults(MAX_NOTAS_PROCESSADAS);
		Collection<PersistentLocalEntity> notasAprovadas = dwfEntityFacade.findByDynamicFinder(finder);
		// One helper is built per step and reused for every note in the batch, with the same
		// session, facade, logging flag and configuration.
		AverbacaoHelper helper = new AverbacaoHelper(hnd, dwfEntityFacade, mostrarErrosNoLog, configVO);
		for (PersistentLocalEntity nota : notasAprovadas) {
			DynamicVO notaVO = (DynamicVO) nota.getValueObject();			
			// The per-note try keeps a failed transmission from stopping the rest of the batch.
			try {
				helper.transmitirDocumento(notaVO, "CTE", true);
			} catch(Exception e) {
				e.printStackTrace();
				try {
					// getMessage can return null, and in that case null is what gets passed on as
					// the message.
					String mensagemErro = e.getMessage();
					String assunto = "Erro ao averbar CT-e";
					//Enviar e-mails
					if(!StringUtils.isEmpty(configVO.asString("EMAILERROS"))) {
						helper.enviarEmails(hnd, dwfEntityFacade, notaVO.asBigDecimal("NUNOTA"), configVO.asString("EMAILERROS"),
								assunto, mensagemErro, mostrarErrosNoLog);
					}
					helper.enviarAviso(hnd, dwfEntityFacade, notaVO, assunto, mensagemErro, mostrarErrosNoLog, "CTE");
				} catch(Exception ignore) {
					ignore.printStackTrace();
				}
			}
		}
	}

	/**
	 * Selects NotaCancelada rows that have a CT-e key and are not yet flagged AVERBADOTMSCANC.
	 * Each must also have a CT-e entry in TMSAVERBHIST and a TGFNCTE row with XMLENVCLICANC
	 * filled. Up to 100 are taken, earliest DTNEG first, and each is transmitted with kind CAN.
	 */
	private void cancelarAverbacao(JapeSession.SessionHandle hnd, ServiceContext sctx, DynamicVO configVO, boolean mostrarErrosNoLog) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		// Buscar nas notas canceladas onde existe CT-e
		// Deve averbar somente uma vez

		StringBuffer filtro = new StringBuffer();
		filtro.append("this.CHAVECTE IS NOT NULL ");
		// The cancellation flag is separate from AVERBADOTMS, so a note averbada earlier can still
		// be picked here once it is cancelled.
		filtro.append(" AND nullValue(this.AVERBADOTMSCANC, 'N') = 'N' ");
		//- Deve existir histórico de averbação do CT-e para a nota.
		filtro.append(" AND EXISTS(SELECT 1 ");
		filtro.append("            FROM TMSAVERBHIST HIST ");
		filtro.append("            WHERE HIST.NUNOTA = this.NUNOTA ");
		filtro.append("              AND HIST.TIPO = 'CTE') ");
		//- Deve possuir um retorno no CTe de cancelamento (TGFNCTE)
		filtro.append(" AND EXISTS(SELECT 1 ");
		filtro.append("            FROM TGFNCTE NCT ");
		filtro.append("            WHERE NCT.NUNOTA = this.NUNOTA ");
		filtro.append("              AND NCT.XMLENVCLICANC IS NOT NULL) ");
		
		//Filtros adicionais
		if(!StringUtils.isEmpty(configVO.asString("FILTROCAN"))) {
			filtro.append(" AND (");
			filtro.append(configVO.asString("FILTROCAN"));
			filtro.append(" )");
		}

		// The query targets the NotaCancelada entity, so every this.* field above refers to the
		// cancelled-note record rather than CabecalhoNota.
		FinderWrapper finder = new FinderWrapper("NotaCancelada", filtro.toString());
		finder.setOrderBy("this.DTNEG");
		finder.setMaxResults(MAX_NOTAS_PROCESSADAS);
		Collection<PersistentLocalEntity> notasCanceladas = dwfEntityFacade.findByDynamicFinder(finder);
		AverbacaoHelper helper = new AverbacaoHelper(hnd, dwfEntityFacade, mostrarErrosNoLog, configVO);
		for (PersistentLocalEntity nota : notasCanceladas) {
			DynamicVO notaCancVO = (DynamicVO) nota.getValueObject();
			
			try {
				// Kind CAN tells the helper this is a CT-e cancellation. Failures are reported
				// under a cancellation subject with the same kind.
				helper.transmitirDocumento(notaCancVO, "CAN", true);
			} catch(Exception e) {
				e.printStackTrace();
				try {
					String mensagemErro = e.getMessage();
					String assunto = "Erro ao cancelar averbação CT-e";
					//Enviar e-mails
					if(!StringUtils.isEmpty(configVO.asString("EMAILERROS"))) {
						helper.enviarEmails(hnd, dwfEntityFacade, notaCancVO.asBigDecimal("NUNOTA"), configVO.asString("EMAILERROS"),
								assunto, mensagemErro, mostrarErrosNoLog);
					}
					helper.enviarAviso(hnd, dwfEntityFacade, notaCancVO, assunto, mensagemErro, mostrarErrosNoLog, "CAN");
				} catch(Exception ignore) {
					ignore.printStackTrace();
				}
			}
		}
	}

	/**
	 * Mirrors averbarCTE but selects on STATUSNFSE = A, takes FILTRONFSE as the extra filter and
	 * transmits with kind NFSE.
	 */
	private void averbarNFSe(JapeSession.SessionHandle hnd, ServiceContext sctx, DynamicVO configVO, boolean mostrarErrosNoLog) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		// Buscar no CabecalhoNota onde o Status da NFS-e está como 
		// A = Autorizado
		// Deve averbar somente uma vez (non duplicate)

		StringBuffer filtro = new StringBuffer();
		filtro.append(" this.STATUSNFSE = 'A' ");
		// This step tests the same AVERBADOTMS column as the CT-e and order steps, so a note
		// flagged by any of them is excluded from all three.
		filtro.append(" AND nullValue(this.AVERBADOTMS, 'N') = 'N'");
		//- Não deve existir um seguro com numero de averbacao em seguro relacionado a nota.
		filtro.append(" AND NOT EXISTS(SELECT 1");
		filtro.append("            FROM TGFSEG S ");
		filtro.append("            WHERE S.NUNOTA = this.NUNOTA ");
		filtro.append("              AND S.NUMAVE IS NOT NULL) ");
		//- A TOP da nota, na versão usada, deve estar marcada para averbar
		filtro.append(" AND EXISTS(SELECT 1");
		filtro.append("            FROM TGFTOP TP");
		filtro.append("            WHERE TP.CODTIPOPER = this.CODTIPOPER");
		filtro.append("              AND TP.DHALTER = this.DHTIPOPER");
		filtro.append("              AND TP.AVERBAR = 'S') ");
		
		//Filtros adicionais
		if(!StringUtils.isEmpty(configVO.asString("FILTRONFSE"))) {
			filtro.append(" AND (");
			filtro.append(configVO.asString("FILTRONFSE"));
			filtro.append(" )");
		}

		FinderWrapper finder = new FinderWrapper("CabecalhoNota", filtro.toString());
		finder.setOrderBy("this.DTNEG");
		finder.setMaxResults(MAX_NOTAS_PROCESSADAS);
		Collection<PersistentLocalEntity> notasAprovadas = dwfEntityFacade.findByDynamicFinder(finder);
		AverbacaoHelper helper = new AverbacaoHelper(hnd, dwfEntityFacade, mostrarErrosNoLog, configVO);
		for (PersistentLocalEntity nota : notasAprovadas) {
			DynamicVO notaVO = (DynamicVO) nota.getValueObject();
			
			try {
				// Kind NFSE is also what the aviso below receives on failure.
				helper.transmitirDocumento(notaVO, "NFSE", true);
			} catch(Exception e) {
				e.printStackTrace();
				try {
					String mensagemErro = e.getMessage();
					String assunto = "Erro ao averbar NFS-e";
					//Enviar e-mails
					if(!StringUtils.isEmpty(configVO.asString("EMAILERROS"))) {
						helper.enviarEmails(hnd, dwfEntityFacade, notaVO.asBigDecimal("NUNOTA"), configVO.asString("EMAILERROS"),
								assunto, mensagemErro, mostrarErrosNoLog);
					}
					helper.enviarAviso(hnd, dwfEntityFacade, notaVO, assunto, mensagemErro, mostrarErrosNoLog, "NFSE");
				} catch(Exception ignore) {
					ignore.printStackTrace();
				}
			}
		}
	}

	/**
	 * Selects released notes (STATUSNOTA = L) under the same flag, insurance and operation type
	 * conditions as the CT-e step, narrowed by FILTROPED, and transmits each with kind PED.
	 */
	private void averbarPedidos(JapeSession.SessionHandle hnd, ServiceContext sctx, DynamicVO configVO, boolean mostrarErrosNoLog) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		// Buscar no CabecalhoNota onde a nota está Liberada e não possui número de averbação
		// Sem filtro de pedidos configurado, nada é averbado

		if(StringUtils.isEmpty(configVO.asString("FILTROPED"))) {
			return;
		}
		StringBuffer filtro = new StringBuffer();
		// Status is checked on STATUSNOTA rather than on a CT-e or NFS-e status column.
		filtro.append(" this.STATUSNOTA = 'L' ");
		filtro.append(" AND nullValue(this.AVERBADOTMS, 'N') = 'N'");
		//- Não deve existir um seguro com numero de averbacao em seguro relacionado a nota.
		filtro.append(" AND NOT EXISTS(SELECT 1");
		filtro.append("            FROM TGFSEG S ");
		filtro.append("            WHERE S.NUNOTA = this.NUNOTA ");
		filtro.append("              AND S.NUMAVE IS NOT NULL) ");
		//- A TOP da nota, na versão usada, deve estar marcada para averbar
		filtro.append(" AND EXISTS(SELECT 1");
		filtro.append("            FROM TGFTOP TP");
		filtro.append("            WHERE TP.CODTIPOPER = this.CODTIPOPER");
		filtro.append("              AND TP.DHALTER = this.DHTIPOPER");
		filtro.append("              AND TP.AVERBAR = 'S') ");
		
		//Filtros adicionais
		if(!StringUtils.isEmpty(configVO.asString("FILTROPED"))) {
			filtro.append(" AND (");
			filtro.append(configVO.asString("FILTROPED"));
			filtro.append(" )");
		}

		FinderWrapper finder = new FinderWrapper("CabecalhoNota", filtro.toString());
		finder.setOrderBy("this.DTNEG");
		finder.setMaxResults(MAX_NOTAS_PROCESSADAS);
		Collection<PersistentLocalEntity> notasAprovadas = dwfEntityFacade.findByDynamicFinder(finder);
		AverbacaoHelper helper = new AverbacaoHelper(hnd, dwfEntityFacade, mostrarErrosNoLog, configVO);
		for (PersistentLocalEntity nota : notasAprovadas) {
			DynamicVO notaVO = (DynamicVO) nota.getValueObject();

			try {
				// Kind PED is used for both transmission and the failure aviso.
				helper.transmitirDocumento(notaVO, "PED", true);
			} catch(Exception e) {
				e.printStackTrace();
				try {
					String mensagemErro = e.getMessage();
					String assunto = "Erro ao averbar Pedido";
					//Enviar e-mails
					if(!StringUtils.isEmpty(configVO.asString("EMAILERROS"))) {
						helper.enviarEmails(hnd, dwfEntityFacade, notaVO.asBigDecimal("NUNOTA"), configVO.asString("EMAILERROS"),
								assunto, mensagemErro, mostrarErrosNoLog);
					}
					helper.enviarAviso(hnd, dwfEntityFacade, notaVO, assunto, mensagemErro, mostrarErrosNoLog, "PED");
				} catch(Exception ignore) {
					ignore.printStackTrace();
				}
			}
		}
	}
	
	
	/**
	 * Selects cancelled notes not yet flagged AVERBADOTMSCANC that have an NFSE history row
	 * holding a protocol. Up to 100 are taken, earliest DTNEG first, and each is transmitted with
	 * kind CANNFSE.
	 */
	private void cancelarAverbacaoNFSe(JapeSession.SessionHandle hnd, ServiceContext sctx, DynamicVO configVO, boolean mostrarErrosNoLog) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		// Buscar nas notas canceladas onde existe NFS-e averbada
		// Deve averbar somente uma vez

		StringBuffer filtro = new StringBuffer();
		// Unlike the CT-e cancellation, there is no CHAVECTE or TGFNCTE condition; the history row
		// is the only link to an earlier averbação.
		filtro.append(" nullValue(this.AVERBADOTMSCANC, 'N') = 'N' ");
		//- Deve existir histórico de averbação da NFS-e com protocolo.
		filtro.append(" AND EXISTS(SELECT 1 ");
		filtro.append("            FROM TMSAVERBHIST HIST ");
		filtro.append("            WHERE HIST.NUNOTA = this.NUNOTA ");
		filtro.append("              AND HIST.TIPO = 'NFSE' ");
		// An NFSE history row with a null PROTOCOLO does not qualify the note.
		filtro.append("              AND HIST.PROTOCOLO IS NOT NULL) "); 
				
		//Filtros adicionais
		if(!StringUtils.isEmpty(configVO.asString("FILTROCANNFSE"))) {
			filtro.append(" AND (");
			filtro.append(configVO.asString("FILTROCANNFSE"));
			filtro.append(" )");
		}

		FinderWrapper finder = new FinderWrapper("NotaCancelada", filtro.toString());
		finder.setOrderBy("this.DTNEG");
		finder.setMaxResults(MAX_NOTAS_PROCESSADAS);
		Collection<PersistentLocalEntity> notasCanceladas = dwfEntityFacade.findByDynamicFinder(finder);
		AverbacaoHelper helper = new AverbacaoHelper(hnd, dwfEntityFacade, mostrarErrosNoLog, configVO);
		for (PersistentLocalEntity nota : notasCanceladas) {
			DynamicVO notaCancVO = (DynamicVO) nota.getValueObject();
			
			try {
				// Kind CANNFSE is used for both transmission and the failure aviso.
				helper.transmitirDocumento(notaCancVO, "CANNFSE", true);
			} catch(Exception e) {
				e.printStackTrace();
				try {
					String mensagemErro = e.getMessage();
					String assunto = "Erro ao cancelar averbação de NFS-e";
					//Enviar e-mails
					if(!StringUtils.isEmpty(configVO.asString("EMAILERROS"))) {
						helper.enviarEmails(hnd, dwfEntityFacade, notaCancVO.asBigDecimal("NUNOTA"), configVO.asString("EMAILERROS"),
								assunto, mensagemErro, mostrarErrosNoLog);
					}
					helper.enviarAviso(hnd, dwfEntityFacade, notaCancVO, assunto, mensagemErro, mostrarErrosNoLog, "CANNFSE");
				} catch(Exception ignore) {
					ignore.printStackTrace();
				}
			}
		}
	}
	
	
	/**
	 * Same as the NFS-e cancellation but driven by PED history rows, with FILTROCANPED as the
	 * extra filter and CANPED as the kind.
	 */
	private void cancelarAverbacaoPedidos(JapeSession.SessionHandle hnd, ServiceContext sctx, DynamicVO configVO, boolean mostrarErrosNoLog) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		// Buscar nas notas canceladas onde existe pedido averbado
		// Deve averbar somente uma vez

		StringBuffer filtro = new StringBuffer();
		// Shares the AVERBADOTMSCANC flag with the other cancellation steps on NotaCancelada.
		filtro.append(" nullValue(this.AVERBADOTMSCANC, 'N') = 'N' ");
		//- Deve existir histórico de averbação do pedido.
		filtro.append(" AND EXISTS(SELECT 1 ");
		filtro.append("            FROM TMSAVERBHIST HIST ");
		filtro.append("            WHERE HIST.NUNOTA = this.NUNOTA ");
		// Any PED history row qualifies, whether or not it holds a protocol.
		filtro.append("              AND HIST.TIPO = 'PED') ");
				
		//Filtros adicionais
		if(!StringUtils.isEmpty(configVO.asString("FILTROCANPED"))) {
			filtro.append(" AND (");
			filtro.append(configVO.asString("FILTROCANPED"));
			filtro.append(" )");
		}

		FinderWrapper finder = new FinderWrapper("NotaCancelada", filtro.toString());
		finder.setOrderBy("this.DTNEG");
		finder.setMaxResults(MAX_NOTAS_PROCESSADAS);
		Collection<PersistentLocalEntity> notasCanceladas = dwfEntityFacade.findByDynamicFinder(finder);
		AverbacaoHelper helper = new AverbacaoHelper(hnd, dwfEntityFacade, mostrarErrosNoLog, configVO);
		for (PersistentLocalEntity nota : notasCanceladas) {
			DynamicVO notaCancVO = (DynamicVO) nota.getValueObject();
			
			try {
				// Kind CANPED is used for both transmission and the failure aviso.
				helper.transmitirDocumento(notaCancVO, "CANPED", true);
			} catch(Exception e) {
				e.printStackTrace();
				try {
					String mensagemErro = e.getMessage();
					String assunto = "Erro ao cancelar averbação do pedido";
					//Enviar e-mails
					if(!StringUtils.isEmpty(configVO.asString("EMAILERROS"))) {
						helper.enviarEmails(hnd, dwfEntityFacade, notaCancVO.asBigDecimal("NUNOTA"), configVO.asString("EMAILERROS"),
								assunto, mensagemErro, mostrarErrosNoLog);
					}
					helper.enviarAviso(hnd, dwfEntityFacade, notaCancVO, assunto, mensagemErro, mostrarErrosNoLog, "CANPED");
				} catch(Exception ignore) {
					ignore.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Selects Manifesto rows with STATUSMDFE '3' that are not yet flagged AVERBADOTMS and have no
	 * TGFEMDF row for the same trip and sequence. Up to 100 are taken, earliest DHEMISS first, and
	 * each is sent through transmitirMdfe with kind MDFE.
	 */
	private void averbarMDFe(JapeSession.SessionHandle hnd, ServiceContext sctx, DynamicVO configVO, boolean mostrarErrosNoLog) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		// Buscar no Manifesto de Viagem onde o Status do MDF-e está como 
		// 3 = Autorizado
		// Deve averbar somente uma vez (non duplicate)

		StringBuffer filtro = new StringBuffer();
		filtro.append(" this.STATUSMDFE = '3' ");
		filtro.append(" AND nullValue(this.AVERBADOTMS, 'N') = 'N'");
		//- Não deve existir registro em TGFEMDF para o manifesto de viagem (viagem/seq).
		filtro.append(" AND NOT EXISTS(SELECT 1 ");
		// The match needs both NUVIAG and SEQMDFE, so a TGFEMDF row for another sequence of the
		// same trip does not exclude this manifest.
		filtro.append("                FROM TGFEMDF E ");
		filtro.append("                WHERE E.NUVIAG = this.NUVIAG ");
		filtro.append("                  AND E.SEQMDFE = this.SEQMDFE) ");
		
		//Filtros adicionais
		if(!StringUtils.isEmpty(configVO.asString("FILTROMDFE"))) {
			filtro.append(" AND (");
			filtro.append(configVO.asString("FILTROMDFE"));
			filtro.append(" )");
		}

		FinderWrapper finder = new FinderWrapper("Manifesto", filtro.toString());
		// Ordered by DHEMISS, so the earliest-emitted manifests fill the 100 slots first.
		finder.setOrderBy("this.DHEMISS");
		finder.setMaxResults(MAX_NOTAS_PROCESSADAS);
		Collection<PersistentLocalEntity> mdfeAutorizados = dwfEntityFacade.findByDynamicFinder(finder);
		AverbacaoHelper helper = new AverbacaoHelper(hnd, dwfEntityFacade, mostrarErrosNoLog, configVO);
		for (PersistentLocalEntity manifesto : mdfeAutorizados) {
			DynamicVO manifestoVO = (DynamicVO) manifesto.getValueObject();
			try {
				// Manifests go through transmitirMdfe, not transmitirDocumento, which the
				// note-based steps use.
				helper.transmitirMdfe(manifestoVO, "MDFE", true);
			} catch(Exception e) {
				e.printStackTrace();
				try {
					String mensagemErro = e.getMessage();
					// The subject carries the manifest's NUVIAG, and the same NUVIAG replaces
					// NUNOTA as the identifier given to enviarEmails.
					String assunto = "Erro ao averbar MDF-e de Nro Único: " + manifestoVO.asBigDecimal("NUVIAG");
					//Enviar e-mails
					if(!StringUtils.isEmpty(configVO.asString("EMAILERROS"))) {
						helper.enviarEmails(hnd, dwfEntityFacade, manifestoVO.asBigDecimal("NUVIAG"), configVO.asString("EMAILERROS"),
								assunto, mensagemErro, mostrarErrosNoLog);
					}
					helper.enviarAviso(hnd, dwfEntityFacade, manifestoVO, assunto, mensagemErro, mostrarErrosNoLog, "CTE");
				} catch(Exception ignore) {
					ignore.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Reads EventoMDF rows for event code '110112' that are not yet flagged AVERBADOTMS and
	 * already hold a protocol XML. Up to 100 are taken, earliest DHRECIBO first, and each is sent
	 * with kind ENCMDFE.
	 */
	private void averbarEncerramentoMdfe(JapeSession.SessionHandle hnd, ServiceContext sctx, DynamicVO configVO, boolean mostrarErrosNoLog) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		// Buscar os eventos de encerramento do MDF-e (110112) já autorizados
		// Deve averbar somente uma vez (non duplicate)

		StringBuffer filtro = new StringBuffer();
		filtro.append(" this.CODEVE = '110112' ");
		filtro.append(" AND nullValue(this.AVERBADOTMS, 'N') = 'N'");		
		// A null XMLPROT keeps the event out, so only events with a stored protocol are
		// transmitted.
		filtro.append(" AND this.XMLPROT IS NOT NULL ");
		
		//Filtros adicionais
		if(!StringUtils.isEmpty(configVO.asString("FILTROENCMDFE"))) {
			filtro.append(" AND (");
			filtro.append(configVO.asString("FILTROENCMDFE"));
			filtro.append(" )");
		}

		FinderWrapper finder = new FinderWrapper("EventoMDF", filtro.toString());
		// Events are ordered by DHRECIBO, their receipt time, instead of a note or emission date.
		finder.setOrderBy("this.DHRECIBO");
		finder.setMaxResults(MAX_NOTAS_PROCESSADAS);
		Collection<PersistentLocalEntity> mdfeEncerrados = dwfEntityFacade.findByDynamicFinder(finder);
		AverbacaoHelper helper = new AverbacaoHelper(hnd, dwfEntityFacade, mostrarErrosNoLog, configVO);
		for (PersistentLocalEntity evento : mdfeEncerrados) {
			DynamicVO eventoVO = (DynamicVO) evento.getValueObject();
			try {
				helper.transmitirMdfe(eventoVO, "ENCMDFE", true);
			} catch(Exception e) {
				e.printStackTrace();
				try {
					String mensagemErro = e.getMessage();
					// NUVIAG is read from the event row itself, both for the subject and for the
					// e-mail identifier.
					String assunto = "Erro ao averbar Encerramento do MDF-e de Nro Único: " + eventoVO.asBigDecimal("NUVIAG");
					//Enviar e-mails
					if(!StringUtils.isEmpty(configVO.asString("EMAILERROS"))) {
						helper.enviarEmails(hnd, dwfEntityFacade, eventoVO.asBigDecimal("NUVIAG"), configVO.asString("EMAILERROS"),
								assunto, mensagemErro, mostrarErrosNoLog);
					}
					helper.enviarAviso(hnd, dwfEntityFacade, eventoVO, assunto, mensagemErro, mostrarErrosNoLog, "CTE");
				} catch(Exception ignore) {
					ignore.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Same selection and reporting as the closure step, but for event code '110111', with
	 * FILTROCANMDFE as the extra filter and kind CANMDFE.
	 */
	private void averbarCancelamentoMdfe(JapeSession.SessionHandle hnd, ServiceContext sctx, DynamicVO configVO, boolean mostrarErrosNoLog) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		// Buscar os eventos de cancelamento do MDF-e (110111) já autorizados
		// Deve averbar somente uma vez (non duplicate)

		StringBuffer filtro = new StringBuffer();
		filtro.append(" this.CODEVE = '110111' ");
		filtro.append(" AND nullValue(this.AVERBADOTMS, 'N') = 'N'");
		// As in the other event steps, only events with a protocol XML are selected.
		filtro.append(" AND this.XMLPROT IS NOT NULL ");
		
		//Filtros adicionais
		if(!StringUtils.isEmpty(configVO.asString("FILTROCANMDFE"))) {
			filtro.append(" AND (");
			filtro.append(configVO.asString("FILTROCANMDFE"));
			filtro.append(" )");
		}

		FinderWrapper finder = new FinderWrapper("EventoMDF", filtro.toString());
		finder.setOrderBy("this.DHRECIBO");
		finder.setMaxResults(MAX_NOTAS_PROCESSADAS);
		Collection<PersistentLocalEntity> mdfeEncerrados = dwfEntityFacade.findByDynamicFinder(finder);
		AverbacaoHelper helper = new AverbacaoHelper(hnd, dwfEntityFacade, mostrarErrosNoLog, configVO);
		for (PersistentLocalEntity evento : mdfeEncerrados) {
			DynamicVO eventoVO = (DynamicVO) evento.getValueObject();
			try {
				// Kind CANMDFE tells transmitirMdfe this is a cancellation event.
				helper.transmitirMdfe(eventoVO, "CANMDFE", true);
			} catch(Exception e) {
				e.printStackTrace();
				try {
					String mensagemErro = e.getMessage();
					String assunto = "Erro ao averbar Cancelamento do MDF-e de Nro Único: " + eventoVO.asBigDecimal("NUVIAG");
					//Enviar e-mails
					if(!StringUtils.isEmpty(configVO.asString("EMAILERROS"))) {
						helper.enviarEmails(hnd, dwfEntityFacade, eventoVO.asBigDecimal("NUVIAG"), configVO.asString("EMAILERROS"),
								assunto, mensagemErro, mostrarErrosNoLog);
					}
					helper.enviarAviso(hnd, dwfEntityFacade, eventoVO, assunto, mensagemErro, mostrarErrosNoLog, "CTE");
				} catch(Exception ignore) {
					ignore.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Same pattern for event code '110114', with FILTROINCCONDMDFE as the extra filter and kind
	 * INCMDFE.
	 */
	private void averbarInclusaoCondutorMdfe(JapeSession.SessionHandle hnd, ServiceContext sctx, DynamicVO configVO, boolean mostrarErrosNoLog) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		// Buscar os eventos de inclusão de condutor do MDF-e (110114) já autorizados
		// Deve averbar somente uma vez (non duplicate)

		StringBuffer filtro = new StringBuffer();
		filtro.append(" this.CODEVE = '110114' ");
		filtro.append(" AND nullValue(this.AVERBADOTMS, 'N') = 'N' ");
		// An event without a protocol is left for a later run until its XMLPROT is filled.
		filtro.append(" AND this.XMLPROT IS NOT NULL ");
		
		//Filtros adicionais
		if(!StringUtils.isEmpty(configVO.asString("FILTROINCCONDMDFE"))) {
			filtro.append(" AND (");
			filtro.append(configVO.asString("FILTROINCCONDMDFE"));
			filtro.append(" )");
		}

		FinderWrapper finder = new FinderWrapper("EventoMDF", filtro.toString());
		finder.setOrderBy("this.DHRECIBO");
		finder.setMaxResults(MAX_NOTAS_PROCESSADAS);
		Collection<PersistentLocalEntity> mdfeEncerrados = dwfEntityFacade.findByDynamicFinder(finder);
		AverbacaoHelper helper = new AverbacaoHelper(hnd, dwfEntityFacade, mostrarErrosNoLog, configVO);
		for (PersistentLocalEntity evento : mdfeEncerrados) {
			DynamicVO eventoVO = (DynamicVO) evento.getValueObject();
			try {
				// Kind INCMDFE tells transmitirMdfe this is a driver inclusion event.
				helper.transmitirMdfe(eventoVO, "INCMDFE", true);
			} catch(Exception e) {
				e.printStackTrace();
				try {
					String mensagemErro = e.getMessage();
					String assunto = "Erro ao averbar Inclusão do Condutor para o MDF-e de Nro Único: " + eventoVO.asBigDecimal("NUVIAG");
					//Enviar e-mails
					if(!StringUtils.isEmpty(configVO.asString("EMAILERROS"))) {
						helper.enviarEmails(hnd, dwfEntityFacade, eventoVO.asBigDecimal("NUVIAG"), configVO.asString("EMAILERROS"),
								assunto, mensagemErro, mostrarErrosNoLog);
					}
					helper.enviarAviso(hnd, dwfEntityFacade, eventoVO, assunto, mensagemErro, mostrarErrosNoLog, "CTE");
				} catch(Exception ignore) {
					ignore.printStackTrace();
				}
			}
		}
	}
	
}
