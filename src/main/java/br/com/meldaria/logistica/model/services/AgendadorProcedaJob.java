/*
 * Runs one pass over the active TmsAgendadorProceda schedulers that are due, exporting rows newer
 * than each one's last run through ProcedaHelper into its configured directory. The pass holds a
 * ResourceLock and a low-priority JapeSession, both released in finally. Each scheduler runs in
 * its own transaction and gets its status, error log, elapsed seconds and next cron run written
 * back, so one scheduler's failure doesn't stop the others.
 */
package br.com.meldaria.logistica.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.logistica.helper.ProcedaHelper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SWRepositoryUtils;

import com.meldaria.util.ExceptionNavigator;
import com.meldaria.util.ResourceLock;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

import org.quartz.impl.triggers.CronTriggerImpl;

public class AgendadorProcedaJob {

	/**
	 * Same key for every run, so overlapping calls to onTime contend for one lock.
	 */
	private static final String RESOURCE_LOCK_ID = AgendadorProcedaJob.class.getName();

	public void onTime() throws MGEModelException {
		ResourceLock.LockHandle lockHandle = null;
		JapeSession.SessionHandle hnd = null;
		try {

			// Taken before the session opens; if this call throws, lockHandle stays null and the
			// finally skips the release.
			lockHandle = ResourceLock.getLock(RESOURCE_LOCK_ID, true);

			//Open jape session
			hnd = JapeSession.open();

			//Set priority level to lowest
			hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			// Captured once: it selects the due schedulers, becomes DHULTEXEC on success, starts
			// the elapsed-time count and seeds the next fire time.
			Timestamp dtExecucao = TimeUtils.getNow();
			Collection<PersistentLocalEntity> agendadores = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("TmsAgendadorProceda", "this.ATIVO = 'S' AND this.DHPROXEXEC <= ?", new Object[] {dtExecucao}));
			for(PersistentLocalEntity agendador : agendadores) {
				DynamicVO agendadorVO = (DynamicVO) agendador.getValueObject();

				try {
				hnd.execWithTX(() -> {
					try {
						String versao = agendadorVO.asString("VERSAO");
						String tipo = agendadorVO.asString("TIPO");

						// Busca os registro
						Collection<DynamicVO> linhas = new ArrayList();
						// With no recorded last run the window starts one day back, e.g. now 10:00
						// gives rows strictly after 10:00 yesterday.
						Timestamp dtUltimaExecucao = agendadorVO.asTimestamp("DHULTEXEC");
						if (dtUltimaExecucao == null) {
							dtUltimaExecucao = TimeUtils.getNow();
							dtUltimaExecucao = new Timestamp(TimeUtils.add(dtUltimaExecucao.getTime(), -1, Calendar.DAY_OF_MONTH));
						}

						// TIPO picks the entity, date column and order, and FILTRO, when set, is
						// ANDed in parentheses. Any other TIPO leaves linhas empty, so no file is
						// written and the run still ends as 'S'.
						if ("CONEMB".equals(tipo)) {
							// buscar novos CTe
							String strWhere = "EXISTS(SELECT 1 FROM VMSCTE CTE WHERE CTE.NUNOTA = this.NUNOTA AND (this.STATUSCTE IN ('A', 'S') OR EXISTS(SELECT 1 FROM TMSCONFTOP CONF WHERE CONF.TIPO = 'ROT' AND CONF.CODTIPOPER = this.CODTIPOPER))) AND this.DTMOV > ? ";
							if (StringUtils.isNotEmpty(agendadorVO.asString("FILTRO")))
								strWhere += " AND (" + agendadorVO.asString("FILTRO") + ")";
							FinderWrapper finder = new FinderWrapper("CabecalhoNota", strWhere, new Object[]{dtUltimaExecucao});
							finder.setMaxResults(-1);
							finder.setOrderBy("NUNOTA");
							linhas = dwfEntityFacade.findByDynamicFinderAsVO(finder);
						} else if ("DOCCOB".equals(tipo)) {
							// buscar titulos no financeiro
							String strWhere = "this.RECDESP = 1 AND this.NUMDUPL IS NOT NULL AND this.DHBAIXA IS NULL AND this.DTNEG > ? ";
							if (StringUtils.isNotEmpty(agendadorVO.asString("FILTRO")))
								strWhere += " AND (" + agendadorVO.asString("FILTRO") + ")";
							FinderWrapper finder = new FinderWrapper("Financeiro", strWhere, new Object[]{dtUltimaExecucao});
							finder.setMaxResults(-1);
							finder.setOrderBy("NUFIN");
							linhas = dwfEntityFacade.findByDynamicFinderAsVO(finder);
						} else if ("OCOREN".equals(tipo)) {
							// buscar ocorrencias
							String strWhere = "EXISTS(SELECT 1 FROM TMSOCO OCO WHERE OCO.NUOCOR = this.CODOCORRENCIA AND OCO.CODOCOPROCEDA IS NOT NULL) AND EXISTS(SELECT 1 FROM TMSCAL CAL WHERE CAL.CODCAL = this.CODCAL AND CAL.DTNEG > ?) ";
							if (StringUtils.isNotEmpty(agendadorVO.asString("FILTRO")))
								strWhere += " AND (" + agendadorVO.asString("FILTRO") + ")";
							FinderWrapper finder = new FinderWrapper("TmsOcorrenciasCallCenter", strWhere, new Object[]{ dtUltimaExecucao });
							finder.setMaxResults(-1);
							finder.setOrderBy("CODCAL,SEQOCOR");
							linhas = dwfEntityFacade.findByDynamicFinderAsVO(finder);
						}

						// With no rows the directory and version checks are skipped and only the
						// bookkeeping below runs.
						if (linhas.size() > 0) {
							ProcedaHelper procedaHelper = new ProcedaHelper();

							// Diretório destino
							String diretorioDestino = agendadorVO.asString("DESTINOARQUIVO");
							File diretorio = null;
							if (diretorioDestino.toUpperCase().startsWith("REPO://"))
								diretorio = SWRepositoryUtils.getFile(diretorioDestino.substring(5));
							else
								diretorio = new File(diretorioDestino);

							// Errors thrown here land in the catch below and become STATUS 'F'.
							if (!diretorio.exists()) {
								throw new Exception("Diretório configurado não encontrado: " + diretorioDestino);
							}

							if ("3.1".equals(versao)) {
								if ("CONEMB".equals(tipo))
									procedaHelper.gerarArquivoConemb31(linhas, diretorio);
								else if ("DOCCOB".equals(tipo))
									procedaHelper.gerarArquivoDoccob31(linhas, diretorio);
								else if ("OCOREN".equals(tipo))
									procedaHelper.gerarArquivoOcoren31(linhas, diretorio);
								else
									throw new Exception("Tipo não suportado: " + tipo);
							} else if ("5.0".equals(versao)) {
								if ("CONEMB".equals(tipo))
									procedaHelper.gerarArquivoConemb50(linhas, diretorio);
								else if ("DOCCOB".equals(tipo))
									procedaHelper.gerarArquivoDoccob50(linhas, diretorio);
								else if ("OCOREN".equals(tipo))
									procedaHelper.gerarArquivoOcoren50(linhas, diretorio);
								else
									throw new Exception("Tipo não suportado: " + tipo);
							} else {
								throw new Exception("Versão não suportada: " + versao);
							}
						}
						// Reached only without an exception, so a failed run keeps the old
						// DHULTEXEC and the same window is retried next time.
						agendadorVO.setProperty("DHULTEXEC", dtExecucao);

						agendadorVO.setProperty("STATUS", "S");
						agendadorVO.setProperty("LOGERRO", null);

					} catch (Exception e1) {
						String mensagem = ExceptionNavigator.getLastNotEmptyMessage(e1);
						// Stores the last non-empty message of the exception chain as a char
						// array.
						agendadorVO.setProperty("LOGERRO", mensagem.toCharArray());

						agendadorVO.setProperty("STATUS", "F");
					}

					long l1 = dtExecucao.getTime();
					long l2 = TimeUtils.getNow().getTime();

					// Each time is truncated to seconds before subtracting, e.g. 10.900 s to
					// 12.100 s gives 12 - 10 = 2.
					int result = (int)(l2 / 1000 - l1 / 1000);
					agendadorVO.setProperty("TEMPOPROCESSAMENTO", BigDecimal.valueOf(result));

					// criar CronTriggerImpl para calcular proxima data
					CronTriggerImpl tr = new CronTriggerImpl();

					tr.setCronExpression(agendadorVO.asString("EXPGATILHO"));
					// Based on dtExecucao rather than the old DHPROXEXEC, so fire times that
					// passed before this run are skipped, not replayed.
					Date nextFireAt = tr.getFireTimeAfter(dtExecucao);
					agendadorVO.setProperty("DHPROXEXEC", new Timestamp(nextFireAt.getTime()));

					agendador.setValueObject((EntityVO)agendadorVO);
				});
				} catch (Exception e2) {
					// A failure in one scheduler is only printed, so the remaining schedulers still run.
					e2.printStackTrace();
				}
			}
		} catch (Throwable e) {
			// Lock, session or query failures are printed and not rethrown.
			e.printStackTrace();
		} finally {
			// Runs on every exit; the session is closed before the lock is released.
			JapeSession.close(hnd);
			if (lockHandle != null) {lockHandle.release();}
		}
	}
}
