/*
 * Runs the Repom integration when a stored next-run date has been reached. The work happens under
 * a named ResourceLock and a low-priority JapeSession. It checks two flags on TmsConfiguracao row
 * 1 and reads the ParametroSistema row keyed DTPROXEXECREPOM. It then processes the movement date
 * one day before that stored date. RepomHelper's financial and accounting emissions each run in
 * their own transaction, and their outcomes are collected as text. A TmsMensagensRepom log row is
 * then written, and the parameter is moved to tomorrow. Throwables are printed; the finally block
 * closes the session and releases the lock when one was obtained.
 */
package br.com.meldaria.logistica.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.logistica.helper.RepomHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.ResourceLock;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;

public class IntegracaoRepomJob {

  /**
   * Equals the fully qualified name of IntegracaoRepomJobBean; every run of onTime requests this
   * one lock.
   */
  private static final String RESOURCE_LOCK_ID = "br.com.meldaria.logistica.model.services.IntegracaoRepomJobBean";
  /**
   * Key of the ParametroSistema row holding the next run date; the same constant is used to find
   * that row and to create it.
   */
  private static final String CHAVE_EXECUCAO = "DTPROXEXECREPOM";

  public void onTime() {
      
      // Declared before the try so the finally block can reach them; if getLock fails, lockHandle
      // stays null and its release is skipped.
      ResourceLock.LockHandle lockHandle = null;
      JapeSession.SessionHandle hnd = null;
      
      try {

          // Taken before the session opens and held until the finally block, so the checks,
          // integrations and rescheduling all run under it.
          lockHandle = ResourceLock.getLock(RESOURCE_LOCK_ID, true);
          hnd = JapeSession.open();
          hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
          EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

          // verifica se a integração Repom está habilitada
          final DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);
          // Both flags must be exactly "S". A null or any other value returns here, and the
          // finally block still closes the session and frees the lock.
          if (!"S".equals(configVO.asString("USAREPOM"))
                  || !"S".equals(configVO.asString("USAREPOMCONT")))
              return;

          // Localiza período para executar a rotina a partir do parâmetro de sistema
          Collection<PersistentLocalEntity> parametros = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ParametroSistema", "this.CHAVE = ?", new Object[]{ CHAVE_EXECUCAO}));
          Timestamp dtProximaExecRepom = null;
          // Only the first matching row is read. With none, the date stays null and the run
          // proceeds as a first run.
          if (parametros.size() > 0) {
              final PersistentLocalEntity param = parametros.iterator().next();
              final DynamicVO paramVO = (DynamicVO) param.getValueObject();
              dtProximaExecRepom = TimeUtils.clearTime(paramVO.asTimestamp("DATA"));
          }

          // Runs when no date is stored or when the stored value is earlier than now. A value
          // still in the future, such as the next date written by the last run, skips the whole
          // block until that moment passes.
          if ((dtProximaExecRepom == null) || (dtProximaExecRepom.compareTo(TimeUtils.getNow()) < 0)) {

              // For a first run, today is used as the stored date, so the movement date becomes
              // yesterday.
              if (dtProximaExecRepom == null) dtProximaExecRepom = new Timestamp(TimeUtils.getToday());
              // The inline note reads the offset as days. Example: stored day 5, run on day 10:
              // movement day is 4, and the last step then stores day 11, because that step counts
              // from today, not from the stored date.
              final Timestamp dataMovimento = new Timestamp(TimeUtils.add(dtProximaExecRepom.getTime(), -1 /* -1 dia */, 5));
              // Shared by the transaction blocks below. Each integration step adds its success or
              // error text, and the log step joins them.
              final Collection<String> mensagens = new ArrayList<>();
              // One helper serves both emission steps; its counters are read right after each step
              // to build that step's message.
              final RepomHelper integracaoHelper = new RepomHelper();

              // Inicia movimentacao financeira
              try {
                  // Each step has its own execWithTX, and its exception is caught here. A failed
                  // financial step therefore still lets the accounting step, the log and the
                  // rescheduling run.
                  hnd.execWithTX(
                          new JapeSession.TXBlock() {
                              public void doWithTx() throws Exception {
                                  // This inner handle shadows the outer hnd and is opened and
                                  // closed within this block only.
                                  JapeSession.SessionHandle hnd = null;
                                  try {
                                      hnd = JapeSession.open();
                                      integracaoHelper.emiteFinanceiro(configVO, dataMovimento);
                                      mensagens.add(String.format("Integração financeira processada. %d titulo(s) baixado(s).", integracaoHelper.getQtdFinanceiroBaixado()));
                                  } finally {
                                      JapeSession.close(hnd);
                                  }
                              }
                          });
              } catch (Exception e) {
                  // The error is printed, and its message becomes this step's entry in mensagens
                  // instead of ending the run.
                  e.printStackTrace();
                  mensagens.add("Integração financeira: "+e.getMessage());
              }

              // Inicia movimentação contábil
              try {
                  hnd.execWithTX(
                          new JapeSession.TXBlock() {
                              public void doWithTx() throws Exception {
                                  JapeSession.SessionHandle hnd = null;
                                  try {
                                      hnd = JapeSession.open();
                                      // Uses the same configVO and dataMovimento as the financial
                                      // step.
                                      integracaoHelper.emiteContabil(configVO, dataMovimento);
                                      mensagens.add(String.format("Integração contábil processada. %d titulo(s) baixado(s).", integracaoHelper.getQtdContabilBaixado()));
                                  } finally {
                                      JapeSession.close(hnd);
                                  }
                              }
                          });
              } catch (Exception e) {
                  e.printStackTrace();
                  mensagens.add("Integração contábil: "+e.getMessage());
              }

              // gera log da integração
              hnd.execWithTX(
                      new JapeSession.TXBlock() {
                          // Unlike the two steps above, this step has no catch of its own. A
                          // failure here jumps to the outer catch and skips the rescheduling
                          // block, so the stored date is not advanced and the next trigger repeats
                          // both integrations.
                          public void doWithTx() throws Exception {
                              JapeSession.SessionHandle hnd = null;
                              try {
                                  hnd = JapeSession.open();
                                  StringBuffer mensagem = new StringBuffer();
                                  for (String msg : mensagens) {
                                      // Entries are separated by "; " with no leading separator:
                                      // two entries "a" and "b" give "a; b".
                                      if (mensagem.length() > 0)
                                          mensagem.append("; ");
                                      mensagem.append(msg);
                                  }
                                  DynamicVO logVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("TmsMensagensRepom");
                                  // DHALTER gets the write time, and DTMOVIMENTO gets the movement
                                  // date both emission steps received.
                                  logVO.setProperty("DHALTER", TimeUtils.getNow());
                                  logVO.setProperty("DTMOVIMENTO", dataMovimento);
                                  logVO.setProperty("MENSAGEM", mensagem.toString());
                                  dwfEntityFacade.createEntity("TmsMensagensRepom", (EntityVO) logVO);
                              } finally {
                                  JapeSession.close(hnd);
                              }
                          }
                      });

              // Programa para executar no proximo dia
              hnd.execWithTX(
                      new JapeSession.TXBlock() {
                          public void doWithTx() throws Exception {
                              JapeSession.SessionHandle hnd = null;
                              try {
                                  hnd = JapeSession.open();

                                  // Reuses the collection found before the integrations. An
                                  // existing row is updated in place; otherwise one new row is
                                  // created.
                                  if (parametros.size() > 0) {

                                      // Atualiza o valor do parâmetro de sistema
                                      final PersistentLocalEntity persistentParam = parametros.iterator().next();
                                      final DynamicVO paramVO = (DynamicVO) persistentParam.getValueObject();
                                      // The next date is today plus one day per the inline note,
                                      // so a run on day 10 stores day 11 whatever the old value
                                      // was.
                                      paramVO.setProperty("DATA", new Timestamp(TimeUtils.add(TimeUtils.getToday(), 1 /* 1 dia */, 5)));
                                      persistentParam.setValueObject((EntityVO) paramVO);

                                  } else {

                                      // Adiciona o valor do parâmetro de sistema
                                      final DynamicVO parametroVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ParametroSistema");
                                      // A new row gets fixed values: CODUSU zero, TIPO "D", and
                                      // the same next date as the update branch.
                                      parametroVO.setProperty("CHAVE", CHAVE_EXECUCAO);
                                      parametroVO.setProperty("CODUSU", BigDecimal.ZERO);
                                      parametroVO.setProperty("DESCRICAO", "Parâmetro do sistema (não alterar)");
                                      parametroVO.setProperty("TIPO", "D");
                                      parametroVO.setProperty("DATA", new Timestamp(TimeUtils.add(TimeUtils.getToday(), 1 /* 1 dia */, 5)));
                                      dwfEntityFacade.createEntity("ParametroSistema", (EntityVO) parametroVO);

                                  }

                              } finally {
                                  JapeSession.close(hnd);
                              }
                          }
                      });

          }

      } catch (Throwable e) {
          // Any Throwable, including failures in the log or rescheduling steps, is only printed;
          // nothing is rethrown from onTime.
          e.printStackTrace();
      } finally {
          // Also runs after the early return; the lock is released only if getLock returned a
          // handle.
          JapeSession.close(hnd);
          if (lockHandle != null) lockHandle.release();
      }
  }

}
