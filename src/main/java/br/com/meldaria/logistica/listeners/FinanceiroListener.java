/*
 * Protects financial titles whose type is one of the two PEF types in TmsConfiguracao (key 1).
 * beforeUpdate blocks settling them, outside compensation, and blocks changing the type of a PEF
 * title. afterUpdate blocks compensations that mix PEF and non-PEF titles. beforeDelete clears
 * call-center references to the deleted title. If CODTIPTIT in the configuration is 0, the PEF
 * checks do nothing, as they also do for users flagged PODEALTERARPEF = "S". The session property
 * "ignorar.validacao.financeiro.pef" turns off both update checks.
 */
package br.com.meldaria.logistica.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.util.Collection;

public class FinanceiroListener extends PersistenceEventAdapter {

    private static final long serialVersionUID = 1L;

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {

        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        DynamicVO vo = (DynamicVO) event.getVo();
        DynamicVO oldVO = (DynamicVO) event.getOldVO();
        ModifingFields modifing = event.getModifingFields();

        DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);

        // Returning early here means the later "!= 0" checks on configuration CODTIPTIT always
        // pass. Only CODTIPTITSG can still be 0.
        if (configVO.asInt("CODTIPTIT") == 0 || usuarioPodeAlterarPef()) {
            return;
        }

       boolean ignoraValidacao = JapeSession.getPropertyAsBoolean("ignorar.validacao.financeiro.pef",Boolean.FALSE);
       // The settling flag is read from JapeSessionContext, while the other two flags come from
       // JapeSession.
       boolean baixando = (Boolean) JapeSessionContext.getProperty("mov.financeiro.baixando",Boolean.FALSE);
       boolean ehCompensacao = (Boolean) JapeSession.getProperty("br.com.meldaria.fin.CompensacaoFinanceira", Boolean.FALSE);

        if (!ignoraValidacao) {
            // Example with configuration CODTIPTIT 50 and CODTIPTITSG 60: a settlement outside
            // compensation of a title whose CODTIPTIT is 50 or 60 throws. The same settlement
            // during compensation, or of a title with type 10, passes.
            if(baixando && !ehCompensacao &&
            ((configVO.asInt("CODTIPTIT") != 0) && (vo.asInt("CODTIPTIT") == configVO.asInt("CODTIPTIT")) ||
            ((configVO.asInt("CODTIPTITSG") != 0) && (vo.asInt("CODTIPTIT") == configVO.asInt("CODTIPTITSG"))))) {
                throw new Exception("(TMS) Não é possível baixar financeiro com tipo de título PEF.");
            }
            else if(modifing.isModifing("CODTIPTIT") &&
            ((configVO.asInt("CODTIPTIT") != 0) && (oldVO.asInt("CODTIPTIT") == configVO.asInt("CODTIPTIT")) ||
            ((configVO.asInt("CODTIPTITSG") != 0) && (oldVO.asInt("CODTIPTIT") == configVO.asInt("CODTIPTITSG"))))) {
                throw new Exception("(TMS) Não é possível alterar financeiro com tipo de título PEF.");
            }
        }
    }

    @Override
    public void beforeDelete(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();

        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        // A title may be linked to an occurrence as a receivable (NUFINREC) or as an expense
        // (NUFINDESP), so each column is searched and nulled in its own pass. Writing through
        // setValueObject persists the cleared link.
        Collection<PersistentLocalEntity> ocorrenciasCallCenter = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("TmsOcorrenciasCallCenter",
                "this.NUFINREC = ?", new Object[] { vo.asBigDecimal("NUFIN") }));

        for (PersistentLocalEntity ocorrencia : ocorrenciasCallCenter) {
            DynamicVO ocorrenciaVO = (DynamicVO) ocorrencia.getValueObject();
            ocorrenciaVO.setProperty("NUFINREC", null);
            ocorrencia.setValueObject((EntityVO) ocorrenciaVO);
        }

        ocorrenciasCallCenter = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("TmsOcorrenciasCallCenter",
                "this.NUFINDESP = ?", new Object[] { vo.asBigDecimal("NUFIN") }));

        for (PersistentLocalEntity ocorrencia : ocorrenciasCallCenter) {
            DynamicVO ocorrenciaVO = (DynamicVO) ocorrencia.getValueObject();
            ocorrenciaVO.setProperty("NUFINDESP", null);
            ocorrencia.setValueObject((EntityVO) ocorrenciaVO);
        }
    }

    @Override
    public void afterUpdate(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();

        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        boolean ignoraValidacao = JapeSession.getPropertyAsBoolean("ignorar.validacao.financeiro.pef",Boolean.FALSE);
        boolean ehCompensacao = (Boolean) JapeSession.getProperty("br.com.meldaria.fin.CompensacaoFinanceira", Boolean.FALSE);

        DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao",BigDecimal.ONE);

        if (configVO.asInt("CODTIPTIT") == 0 || usuarioPodeAlterarPef()) {
            return;
        }

        // Runs only for rows already settled with a compensation number. The whole compensation
        // group is then split by the two PEF types. Example: in compensation 7, a title of type 50
        // alongside a title of type 10 throws; two titles of type 50 or 60 pass.
        if(!ignoraValidacao &&
           ehCompensacao && vo.asTimestamp("DHBAIXA") != null && vo.asBigDecimal("NUCOMPENS") != null) {
            // When CODTIPTITSG is 0, the IN list becomes (CODTIPTIT, 0).
            Collection<DynamicVO> financeirosPef = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Financeiro",
              "this.CODTIPTIT IN(?, ?) AND this.NUCOMPENS = ?",
               new Object[] { configVO.asInt("CODTIPTIT"), configVO.asInt("CODTIPTITSG"), vo.asBigDecimal("NUCOMPENS") }));

            Collection<DynamicVO> financeirosSemPef = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Financeiro",
              "this.CODTIPTIT NOT IN(?, ?) AND this.NUCOMPENS = ?",
               new Object[] { configVO.asInt("CODTIPTIT"), configVO.asInt("CODTIPTITSG"), vo.asBigDecimal("NUCOMPENS") }));

            if(financeirosPef.size() > 0 && financeirosSemPef.size() > 0) {
                throw new Exception("(TMS)Não é possível realizar a compensação.\n\nQuando um financeiro possui o tipo de título como PEF, o outro também deve ser PEF.");
            }
        }

    }

    /**
     * getRequiredProperty requires a logged-in user code in the session context. Only the exact
     * value "S" grants the bypass.
     */
    private boolean usuarioPodeAlterarPef() throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        BigDecimal codUsuLogado = (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado");
        DynamicVO usuarioVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", codUsuLogado);
        return "S".equals(usuarioVO.asString("PODEALTERARPEF"));
    }

}
