package br.com.meldaria.logistica.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.logistica.helper.ImportacaoNfParaCteHelper;
import br.com.meldaria.mgecomercial.model.utils.ImportacaoXmlUtils;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.helper.ConfiguracaoRecursoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modulemgr.MGESession;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.jdom.Document;
import org.jdom.Element;

public class OrdemCargaTMSService {

    public void processarNotaFiscalParaCte() throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            hnd = JapeSession.open();

            ServiceContext ctx = ServiceContext.getCurrent();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            Element source = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            // The screen parameters are detached so they can be handed to the helper without
            // remaining attached to the request body.
            Element paramsTela = (Element) XMLUtils.getChild(source, "paramsTela").detach();

            Element confPreferencias = XMLUtils.getChild(source, "config");

            // When the request carries no config element, the user's saved preferences are used,
            // then the ones saved under user zero. The call fails if neither exists.
            if (confPreferencias == null) {
                BigDecimal usuarioLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

                PersistentLocalEntity persistentConfig = ConfiguracaoRecursoHelper.getConfig("br.com.meldaria.mgecom.mov.selecaodedocumento.prefimportacaonfeparacte.config", usuarioLogado);

                if (persistentConfig == null) {
                    persistentConfig = ConfiguracaoRecursoHelper.getConfig("br.com.meldaria.mgecom.mov.selecaodedocumento.prefimportacaonfeparacte.config", BigDecimal.ZERO);
                }

                if (persistentConfig == null) {
                    throw new Exception("Não foi localizado a configuração das preferências para a importação das notas.");
                }

                DynamicVO confVO = (DynamicVO)persistentConfig.getValueObject();
                // CONFIG is stored as a char array holding an XML document, and its root element
                // becomes the preferences.
                Document doc = XMLUtils.buildDocumentFromString(new String((char[])((char[])confVO.getProperty("CONFIG"))));
                confPreferencias = doc.detachRootElement();
            }

            BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimal(source, "nunota");
            BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(source, "codEmp");
            BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(source, "ordemCarga");
            String fileKey = XMLUtils.getAttributeAsString(source, "fileKey");
            boolean isEmail = XMLUtils.getAttributeAsBoolean(source, "isEmail");

            String tipoImportador = XMLUtils.getAttributeAsString(source, "tipoImportador");
            String versaoNotfis = XMLUtils.getAttributeAsString(source, "versaoNotfis");
            ImportacaoNfParaCteHelper importarNfParaCte = new ImportacaoNfParaCteHelper(paramsTela, confPreferencias, dwfEntityFacade);
            Element retorno = null;
            // Only one source is processed, in this priority: note number, then company plus load
            // order, then a NOTFIS text upload, then an XML upload, then e-mail. A NOTFIS version
            // outside the three listed leaves the response empty.
            if (nuNota != null) {
                retorno = importarNfParaCte.processaDadosComInfoSistema(nuNota);
            } else if (codEmp != null && ordemCarga != null) {
                retorno = importarNfParaCte.processaDadosOrdemCarga(codEmp, ordemCarga);
            } else if ("N".equals(tipoImportador) && !StringUtils.isEmpty(fileKey)) {
                // The uploaded file is kept in the parent session under fileKey. Only a .txt name
                // is accepted for the NOTFIS import.
                HttpSession session = MGESession.getSessaoPai(ctx.getHttpRequest().getSession());
                FileItem file = (FileItem) session.getAttribute(fileKey);

                if (!file.getName().toLowerCase().endsWith(".txt")) {
                    throw (PersistenceException) SKError.registry(TSLevel.ERROR, "COM_E00188", new PersistenceException("Extensão válida: .txt"));
                }

                if ("3.1SCHNEIDER".equals(versaoNotfis)) {
                    retorno = importarNfParaCte.processaDadosNotfis31Schneider(file);
                } else if ("5.0".equals(versaoNotfis)) {
                    retorno = importarNfParaCte.processaDadosNotfis50(file);
                } else if ("3.1".equals(versaoNotfis)) {
                    retorno = importarNfParaCte.processaDadosNotfis31(file);
                }
            } else if (!StringUtils.isEmpty(fileKey)) {
                Collection<Element> xmlList = ImportacaoXmlUtils.importarArquivo(fileKey, ctx);
                retorno = importarNfParaCte.processaDadosComXml(xmlList);
            } else if (isEmail) {
                retorno = importarNfParaCte.processaDadosRecebidosPorEmail(XMLUtils.getAttributeAsString(source, "chaveAcesso"));
            }

            if (retorno != null) {
                ctx.getBodyElement().addContent(retorno);
            }
        } finally {
            // The session is closed before JapeSession, the reverse of the order in which they
            // were opened.
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    public void importarNFe() throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            hnd = JapeSession.open();

            ServiceContext ctx = ServiceContext.getCurrent();

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();
            Element paramsTela = XMLUtils.getRequiredChild(ctx.getRequestBody(), "paramsTela");
            ImportacaoNfParaCteHelper importarXmlParaCte = new ImportacaoNfParaCteHelper(paramsTela, dwfEntityFacade);

            importarXmlParaCte.importarNFe();
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    public void atualizaOrdemCarregamento() throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();

            ServiceContext ctx = ServiceContext.getCurrent();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            Element paramsElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

            BigDecimal nuOrdem = XMLUtils.getAttributeAsBigDecimal(paramsElement, "nuOrdem");
            BigDecimal nuPed = XMLUtils.getAttributeAsBigDecimal(paramsElement, "nuPed");
            BigDecimal seqRoteiro = XMLUtils.getAttributeAsBigDecimal(paramsElement, "seqRoteiro");
            BigDecimal nroCarga = XMLUtils.getAttributeAsBigDecimal(paramsElement, "nroCarga");
            String tipoCarga = XMLUtils.getAttributeAsString(paramsElement, "tipoCarga");

            List<Element> notas = paramsElement.getChildren("nota");

            // With an order number, every listed note is linked to that order and load. NUPED and
            // SEQROTEIRO come from the request when both are given, otherwise from the order.
            // Order fields that are null leave the note's values unchanged.
            if (nuOrdem != null) {
                DynamicVO ordemCarregamentoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsOrdemCarregamento", new Object[]{nuOrdem});

                for (Element notaElem : notas) {
                    BigDecimal nroUnico = XMLUtils.getAttributeAsBigDecimal(notaElem, "nroUnico");
                    PersistentLocalEntity persistentNota = dwfEntityFacade.findEntityByPrimaryKey("TmsNotas", new Object[]{nroUnico});
                    DynamicVO notaVO = (DynamicVO) persistentNota.getValueObject();
                    if (nuPed != null && seqRoteiro != null) {
                        notaVO.setProperty("NUPED", nuPed);
                        notaVO.setProperty("SEQROTEIRO", seqRoteiro);
                    } else {
                        if (ordemCarregamentoVO.asBigDecimal("NUPED") != null) {
                            notaVO.setProperty("NUPED", ordemCarregamentoVO.asBigDecimal("NUPED"));
                        }
                        if (ordemCarregamentoVO.asBigDecimal("SEQROTEIRO") != null) {
                            notaVO.setProperty("SEQROTEIRO", ordemCarregamentoVO.asBigDecimal("SEQROTEIRO"));
                        }
                    }
                    // AD_TIPOCARGA is written only on installations where the note entity has that
                    // field.
                    if (notaVO.containsProperty("AD_TIPOCARGA")) {
                        notaVO.setProperty("AD_TIPOCARGA", tipoCarga);
                    }
                    notaVO.setProperty("NUORDEM", nuOrdem);
                    notaVO.setProperty("NROCARGA", nroCarga);
                    persistentNota.setValueObject((EntityVO) notaVO);
                }
            }
            // When NUPED and SEQROTEIRO are both given, the notes are updated a second time
            // without touching NUORDEM. This also covers requests that carry no order number.
            if (nuPed != null && seqRoteiro != null) {
                for (Element notaElem : notas) {
                    BigDecimal nroUnico = XMLUtils.getAttributeAsBigDecimal(notaElem, "nroUnico");
                    PersistentLocalEntity persistentNota = dwfEntityFacade.findEntityByPrimaryKey("TmsNotas", new Object[]{nroUnico});
                    DynamicVO notaVO = (DynamicVO) persistentNota.getValueObject();
                    notaVO.setProperty("NUPED", nuPed);
                    if (notaVO.containsProperty("AD_TIPOCARGA")) {
                        notaVO.setProperty("AD_TIPOCARGA", tipoCarga);
                    }
                    notaVO.setProperty("SEQROTEIRO", seqRoteiro);
                    notaVO.setProperty("NROCARGA", nroCarga);
                    persistentNota.setValueObject((EntityVO) notaVO);
                }
            }

        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    public void gerarFinanceirosCheques() throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            hnd = JapeSession.open();

            ServiceContext ctx = ServiceContext.getCurrent();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            // This method takes the wrapper but never opens a session on it. The finally block
            // still closes it, and the native query uses it.
            jdbc = dwfEntityFacade.getJdbcWrapper();

            Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
            BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");
            BigDecimal codAft = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codAft");
            BigDecimal sequencia = XMLUtils.getAttributeAsBigDecimal(paramsElem, "sequencia");

            List<Element> financeirosElement = paramsElem.getChildren("financeiro");

            Collection<DynamicVO> financeiros = new ArrayList<>();

            // Only an item with CODTIPCOB = 2 and the given sequence qualifies. If several match,
            // the first one returned is used.
            Collection<PersistentLocalEntity> itensAfretamento = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("TmsItensAfretamento", "this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.CODAFT = ? AND this.CODTIPCOB = 2 AND this.SEQUENCIA = ?", new Object[]{codEmp, ordemCarga, codAft, sequencia}));

            if (itensAfretamento.size() == 0) {
                throw new Exception("Utilize um item de adiantamento para realizar a emissão do cheque.");
            }

            PersistentLocalEntity itemAfretamento = itensAfretamento.iterator().next();
            DynamicVO itemAfretamentoVO = (DynamicVO) itemAfretamento.getValueObject();

            if (itemAfretamentoVO.asBigDecimal("NUFIN") == null) {
                throw new Exception("Não foi localizado financeiro para pagar esta parcela do adiantamento.");
            }

            BigDecimal vlrAdiantamento = itemAfretamentoVO.asBigDecimalOrZero("VALOR");
            // These session flags are set before any title or item is written. They apply to the
            // writes that follow.
            JapeSession.putProperty("nao.validar.tms", Boolean.TRUE);
            JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);

            // A zero advance is rejected before any title is changed.
            if (vlrAdiantamento.doubleValue() == 0.0D) {
                throw new Exception("Valor do adiantamento é zero. Não será possível gerar os cheques.");
            }

            // Configuration is always read from the TmsConfiguracao row with key 1.
            DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);

            BigDecimal vlrLimite = configVO.asBigDecimalOrZero("VLRLIMITECHEQUE");
            BigDecimal vlrMinimo = configVO.asBigDecimalOrZero("VLRMINIMOCHEQUE");

            PersistentLocalEntity persistentFinanceiro = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", itemAfretamentoVO.asBigDecimal("NUFIN"));
            DynamicVO financeiroVO = (DynamicVO) persistentFinanceiro.getValueObject();

            // The title type is switched only when CODTIPTITCHEQUE is configured. Otherwise the
            // title keeps its current type.
            if (configVO.asBigDecimal("CODTIPTITCHEQUE") != null) {
                financeiroVO.setProperty("CODTIPTIT", configVO.asBigDecimal("CODTIPTITCHEQUE"));
                persistentFinanceiro.setValueObject((EntityVO) financeiroVO);
            }

            BigDecimal vlrAcumulado = BigDecimal.ZERO;
            boolean primeiro = true;

            Set<String> numerosCheque = new HashSet<>();

            for (Element finElem : financeirosElement) {
                String nossoNum = XMLUtils.getAttributeAsString(finElem, "nossoNum");
                BigDecimal codParc = XMLUtils.getAttributeAsBigDecimal(finElem, "codParc");
                BigDecimal vlrDesdob = XMLUtils.getAttributeAsBigDecimalOrZero(finElem, "vlrDesdob");

                // The limit and minimum default to zero when unset. A zero limit rejects every
                // positive cheque. The comparison goes through double, so it is not exact decimal
                // arithmetic.
                if (vlrDesdob.doubleValue() > vlrLimite.doubleValue()) {
                    throw new Exception(String.format("Cheque %s de valor %s maior do que o permitido %s.", new Object[]{nossoNum, BigDecimalUtil.toCurrency(vlrDesdob), BigDecimalUtil.toCurrency(vlrLimite)}));
                }

                if (vlrDesdob.doubleValue() < vlrMinimo.doubleValue()) {
                    throw new Exception(String.format("Cheque %s de valor %s menor do que o permitido %s.", new Object[]{nossoNum, BigDecimalUtil.toCurrency(vlrDesdob), BigDecimalUtil.toCurrency(vlrMinimo)}));
                }

                // Cheque numbers must be unique within this request. Duplicates are caught only
                // here in memory, not against cheques already stored.
                if (numerosCheque.contains(nossoNum)) {
                    throw new Exception(String.format("Foi localizado número do cheque %s lançado para outro apontamento de cheque, por favor revisar o lançamento dos cheques.", new Object[]{nossoNum}));
                }

                numerosCheque.add(nossoNum);

                // The first cheque reuses the existing title and item by overwriting their number,
                // partner and value in place. Every later cheque gets a new title and a new
                // advance item. The item's VALOR is reset to that first cheque's value, so the
                // original advance amount survives only in vlrAdiantamento.
                if (primeiro) {
                    financeiroVO.setProperty("NOSSONUM", nossoNum);
                    financeiroVO.setProperty("CODPARC", codParc);
                    financeiroVO.setProperty("VLRDESDOB", vlrDesdob);

                    persistentFinanceiro.setValueObject((EntityVO) financeiroVO);

                    itemAfretamentoVO.setProperty("NUFIN", financeiroVO.asBigDecimal("NUFIN"));
                    itemAfretamentoVO.setProperty("VALOR", financeiroVO.asBigDecimalOrZero("VLRDESDOB"));
                    itemAfretamento.setValueObject((EntityVO) itemAfretamentoVO);
                } else {
                    NativeSql sql = new NativeSql(jdbc);
                    // The next DESDOBRAMENTO is the highest existing value for the same NUNOTA
                    // plus one. Null becomes '0' and an empty result falls back to "0". Example:
                    // existing values 1 and 2 give "3". new BigDecimal throws if the stored
                    // maximum is not numeric.
                    sql.appendSql("SELECT MAX(trim(nullValue(DESDOBRAMENTO, '0'))) FROM TGFFIN WHERE NUNOTA = :NUNOTA");
                    sql.setNamedParameter("NUNOTA", financeiroVO.asBigDecimal("NUNOTA"));

                    ResultSet rs = sql.executeQuery();
                    String desdobramento = "0";
                    if (rs.next()) {
                        desdobramento = StringUtils.isEmpty(rs.getString(1)) ? "0" : rs.getString(1);
                    }
                    rs.close();

                    // Each extra cheque is a clone of the previous title with its key and NUFIN
                    // cleared, so createEntity inserts a new row rather than overwriting one. The
                    // clone keeps every other field of the original title, such as NUNOTA and the
                    // CODTIPTIT set above.
                    financeiroVO = (DynamicVO) financeiroVO.buildClone();
                    financeiroVO.setPrimaryKey(null);
                    financeiroVO.setProperty("NUFIN", null);
                    financeiroVO.setProperty("NOSSONUM", nossoNum);
                    financeiroVO.setProperty("CODPARC", codParc);
                    financeiroVO.setProperty("VLRDESDOB", vlrDesdob);
                    financeiroVO.setProperty("DESDOBRAMENTO", new BigDecimal(desdobramento).add(BigDecimal.ONE).toString());
                    persistentFinanceiro = dwfEntityFacade.createEntity("Financeiro", (EntityVO) financeiroVO);
                    financeiroVO = (DynamicVO) persistentFinanceiro.getValueObject();


                    // The new advance item is a clone with SEQUENCIA and the key cleared, so a
                    // fresh sequence is assigned on insert. It points at the title just created,
                    // and its VALOR is that cheque's value.
                    itemAfretamentoVO = (DynamicVO) itemAfretamentoVO.buildClone();
                    itemAfretamentoVO.setPrimaryKey(null);
                    itemAfretamentoVO.setProperty("SEQUENCIA", null);
                    itemAfretamentoVO.setProperty("NUFIN", financeiroVO.asBigDecimal("NUFIN"));
                    itemAfretamentoVO.setProperty("VALOR", financeiroVO.asBigDecimalOrZero("VLRDESDOB"));
                    dwfEntityFacade.createEntity("TmsItensAfretamento", (EntityVO) itemAfretamentoVO);
                }

                primeiro = false;
                // financeiroVO now refers to the title that was saved. The response and the
                // running total use the saved VLRDESDOB, not the value from the request.
                financeiros.add(financeiroVO);
                vlrAcumulado = vlrAcumulado.add(financeiroVO.asBigDecimalOrZero("VLRDESDOB"));
            }

            // Both totals are rounded to two decimals before comparing, so a sub-cent difference
            // does not fail. Example: an advance of 1000.004 and cheques of 600 + 400 both become
            // 1000.00 and pass. The check runs only after every title has been written. Any
            // mismatch throws, which relies on the caller rolling back the updates and the new
            // rows.
            if (BigDecimalUtil.getRounded(vlrAdiantamento, 2).doubleValue() != BigDecimalUtil.getRounded(vlrAcumulado, 2).doubleValue()) {
                throw new Exception(String.format("Soma do valor dos cheques %s diferente do valor do adiantamento %s.", new Object[]{BigDecimalUtil.toCurrency(vlrAcumulado), BigDecimalUtil.toCurrency(vlrAdiantamento)}));
            }

            Element responseElem = ctx.getBodyElement();
            Element financeirosElem = new Element("financeiros");
            responseElem.addContent(financeirosElem);

            for (DynamicVO finVO : financeiros) {
                Element financeiroElem = new Element("financeiro");
                XMLUtils.addAttributeElement(financeiroElem, "NUFIN", finVO.asBigDecimal("NUFIN"));
                XMLUtils.addAttributeElement(financeiroElem, "VLRDESDOB", finVO.asBigDecimalOrZero("VLRDESDOB"));
                financeirosElem.addContent(financeiroElem);
            }
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }
}
