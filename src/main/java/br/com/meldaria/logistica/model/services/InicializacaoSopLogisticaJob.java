/*
 * Seeds and refreshes setup data for the logistics module in a single transaction, and only when a
 * system parameter row asks for it. onTime builds a Jape session, an authenticated ServiceContext
 * and the session properties, then runs BatchTXBlock through execWithTX. BatchTXBlock returns at
 * once unless a ParametroSistema row with CHAVE 'EXECINISOPLOGIS' exists, and it deletes that row
 * before doing any work. It then upserts Gadget and Dashboard rows from embedded XML resources,
 * seeds empty entities from semicolon-separated files, adds TcfVidasPneu rows for tires that have
 * none, and fills KMATUAL on vehicles. Every step shares one DWF EntityFacade and the JDBC session
 * opened at the start of the block.
 */
package br.com.meldaria.logistica.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.logistica.files.resources.EmbeddedUtils;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.UsuarioVO;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ExceptionNavigator;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.invoke.MethodHandles;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.jdom.Element;

/**
 * onTime is the entry point; BatchTXBlock is an inner class, so its doWithTx calls the private
 * import methods of this same instance.
 */
public class InicializacaoSopLogisticaJob {
    /**
     * Returns nothing and never rethrows: any exception from setup or from the transaction block,
     * including ones rethrown by importarRegistrosPadroes, ends in printStackTrace.
     */
    public void onTime() {
        JapeSession.SessionHandle hnd = null;
        ServiceContext sctx = null;
        try {
            // The handle is opened first so the finally clause can always pass it to
            // JapeSession.close, even when a later step fails.
            hnd = JapeSession.open();

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            // The user ID comes from this AuthenticationInfo and the rest of the setup reads it,
            // so it is built and made current before the user lookup and the ServiceContext.
            AuthenticationInfo auth = new AuthenticationInfo("SUP", BigDecimal.ZERO, BigDecimal.ZERO, 0);
            auth.makeCurrent();

            // Loads the Usuario row whose primary key is the authentication's user ID; its CODEMP
            // feeds the "emp_usu_logado" property below, and the whole VO is stored as
            // "usuarioVO".
            UsuarioVO usuVO = ((DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[] {
                auth.getUserID()
            })).wrapInterface(UsuarioVO.class);

            // The ServiceContext is created with a null argument, given the same authentication
            // and made current; sctx stays null if anything before this line throws, which is why
            // the finally clause checks it before unregistering.
            sctx = new ServiceContext(null);
            sctx.setAutentication(auth);
            sctx.makeCurrent();

            // These session properties are set before execWithTX so that code running inside the
            // transaction can read the logged user, that user's company, the current timestamp and
            // today's date. "dh_atual" and "d_atual" are captured once here, not per record.
            JapeSessionContext.putProperty("usuario_logado", auth.getUserID());
            JapeSessionContext.putProperty("emp_usu_logado", BigDecimalUtil.getValueOrZero(usuVO.getCODEMP()));
            JapeSessionContext.putProperty("dh_atual", new Timestamp(System.currentTimeMillis()));
            JapeSessionContext.putProperty("d_atual", new Timestamp(TimeUtils.getToday()));
            JapeSessionContext.putProperty("usuarioVO", usuVO);
            JapeSessionContext.putProperty("authInfo", auth);

            // Runs the whole import inside one execWithTX call, so the parameter removal, the
            // gadget and dashboard writes and the three import methods all belong to the same
            // block.
            hnd.execWithTX(new BatchTXBlock());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Cleanup runs in reverse order of setup: service context, then authentication, then
            // the Jape session.
            if (sctx != null) {
                sctx.unregistry();
            }
            AuthenticationInfo.unregistry();
            JapeSession.close(hnd);
        }
    }

    /**
     * Transaction body run by onTime. It uses its own facade and JDBC wrapper, and the finally
     * clause closes the JDBC session whether the block returns early, finishes or throws.
     */
    class BatchTXBlock implements JapeSession.TXBlock {

        public void doWithTx() throws Exception {
            EntityFacade dwfEntityFacade = null;
            JdbcWrapper jdbc = null;

            try {
                dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                jdbc = dwfEntityFacade.getJdbcWrapper();
                // The JDBC session has to be open before any finder or write below; it is closed
                // only in the finally clause at the end of doWithTx.
                jdbc.openSession();

                // The ParametroSistema row with this key acts as a one-shot flag. With no such row
                // the method returns here, and the finally clause still closes the JDBC session.
                Collection<PersistentLocalEntity> parametros = dwfEntityFacade.findByDynamicFinder(new FinderWrapper(
                        "ParametroSistema", "this.CHAVE = 'EXECINISOPLOGIS'"));
                if (parametros.isEmpty()) {
                    return;
                }

                // Only the first matching row is removed. The flag is consumed before any import
                // work, so a later call finds no row and returns early unless the row is inserted
                // again.
                PersistentLocalEntity persistentParametro = parametros.iterator().next();
                persistentParametro.remove();

                // Set on the Jape session before any Gadget or Dashboard write, so code that reads
                // this property during those writes sees true; it is not reset anywhere in this
                // block.
                JapeSession.putProperty("br.com.meldaria.logistica.alterando.dashboard", true);

                // The resource name has no leading slash, so Class.getResourceAsStream resolves it
                // relative to this class's package.
                Element embeddedGadgetsElement = EmbeddedUtils.loadEmbeddedInfo(MethodHandles.lookup().lookupClass().getResourceAsStream(
                        "embedded-gadgets.xml"));
                Collection<Element> gadgets = XMLUtils.SimpleXPath.selectNodes(embeddedGadgetsElement, "//gadget");
                // Each gadget element is upserted by its "id" attribute: an existing Gadget with
                // that NUGDG is updated, otherwise a new one is created. Running the job again
                // overwrites the fields set below with the values from the XML.
                for (Element gadget : gadgets) {
                    BigDecimal id = XMLUtils.getAttributeAsBigDecimal(gadget, "id");
                    String title = XMLUtils.getAttributeAsString(gadget, "title");
                    String layoutResource = XMLUtils.getAttributeAsString(gadget, "config-resource");
                    String layoutResourceSqlServer = XMLUtils.getAttributeAsString(gadget, "config-resource-sql");
                    String description = XMLUtils.SimpleXPath.getNodeText(gadget, "description");

                    // The dialect code is compared with 1 to choose the SQL Server path. It is
                    // read again on every iteration, but the connection does not change inside the
                    // loop, so every gadget gets the same answer.
                    Boolean isSQLServer = jdbc.getDialect() == 1;

                    // The "config-resource-sql" file replaces "config-resource" only when both the
                    // attribute has text and the dialect check holds; on other databases the SQL
                    // variant is ignored even if it is present.
                    if (StringUtils.isNotEmpty(layoutResourceSqlServer) && isSQLServer) {
                        layoutResource = layoutResourceSqlServer;
                    }

                    Element layoutElement = EmbeddedUtils.loadEmbeddedInfo(MethodHandles.lookup().lookupClass().getResourceAsStream(
                            layoutResource));

                    // The layout is serialized back to a string so that placeholders can be
                    // replaced textually before it is stored in CONFIG.
                    String strConfig = XMLUtils.elementToString(layoutElement);

                    // On SQL Server every "OWNER" in the config becomes the JDBC user name, and
                    // every "TRUNCVLR" becomes that name plus ".SNK_TRUNC". For example, with user
                    // APP, "OWNER.TAB" becomes "APP.TAB" and "TRUNCVLR(X)" becomes
                    // "APP.SNK_TRUNC(X)". On other dialects the text is stored as is.
                    if (isSQLServer) {
                        strConfig = strConfig.replaceAll("OWNER", jdbc.getUserName());
                        strConfig = strConfig.replaceAll("TRUNCVLR", jdbc.getUserName() + ".SNK_TRUNC");
                    }

                    // The lookup by NUGDG decides between update and insert. If several rows
                    // match, only the first one from the iterator is updated.
                    Collection<PersistentLocalEntity> dashboardsPersistent = dwfEntityFacade.findByDynamicFinder(new FinderWrapper(
                            "Gadget", "this.NUGDG = ?", new Object[] {
                                id
                            }));

                    PersistentLocalEntity persistent = null;
                    DynamicVO gadgetVO = null;

                    // A new Gadget starts from the entity's default value object, so columns not
                    // set below keep their defaults; only NUGDG is taken from the XML id.
                    if (dashboardsPersistent.size() > 0) {
                        persistent = dashboardsPersistent.iterator().next();
                        gadgetVO = (DynamicVO) persistent.getValueObject();
                    } else {
                        gadgetVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Gadget");
                        gadgetVO.setProperty("NUGDG", id);
                    }

                    // These fields are set the same way on insert and update: the gadget is forced
                    // active, both user columns are set to zero and DHALTER gets the current time.
                    gadgetVO.setProperty("ATIVO", "S");
                    gadgetVO.setProperty("TITULO", title);
                    gadgetVO.setProperty("DESCRICAO", description);
                    // The config text is stored as a char array, not as a String.
                    gadgetVO.setProperty("CONFIG", strConfig.toCharArray());
                    gadgetVO.setProperty("CODUSUINC", BigDecimal.ZERO);
                    gadgetVO.setProperty("CODUSU", BigDecimal.ZERO);
                    gadgetVO.setProperty("DHALTER", TimeUtils.getNow());

                    // Existing entities are written back with setValueObject, and new ones are
                    // inserted with createEntity; persistent stays null only on the insert path.
                    if (persistent != null) {
                        persistent.setValueObject(gadgetVO);
                    } else {
                        dwfEntityFacade.createEntity("Gadget", gadgetVO);
                    }
                }

                // Dashboards follow the same upsert pattern as gadgets, keyed by NUDSB. Their
                // layout files are stored without the OWNER and TRUNCVLR replacement and without a
                // SQL Server variant.
                Element embeddedDashboardsElement = EmbeddedUtils.loadEmbeddedInfo(MethodHandles.lookup().lookupClass().getResourceAsStream(
                        "embedded-dashboards.xml"));
                Collection<Element> dashboards = XMLUtils.SimpleXPath.selectNodes(embeddedDashboardsElement, "//dashboard");
                // Each dashboard element supplies id, title, group, layout-resource and a
                // description child. Its layout resource is loaded before the database lookup, so
                // a missing or unreadable layout fails before any row for that dashboard is
                // touched.
                for (Element dashboard : dashboards) {
                    BigDecimal id = XMLUtils.getAttributeAsBigDecimal(dashboard, "id");
                    String title = XMLUtils.getAttributeAsString(dashboard, "title");
                    String group = XMLUtils.getAttributeAsString(dashboard, "group");
                    String layoutResource = XMLUtils.getAttributeAsString(dashboard, "layout-resource");
                    String description = XMLUtils.SimpleXPath.getNodeText(dashboard, "description");

                    Element layoutElement = EmbeddedUtils.loadEmbeddedInfo(MethodHandles.lookup().lookupClass().getResourceAsStream(
                            layoutResource));

                    Collection<PersistentLocalEntity> dashboardsPersistent = dwfEntityFacade.findByDynamicFinder(new FinderWrapper(
                            "Dashboard", "this.NUDSB = ?", new Object[] {
                                id
                            }));

                    PersistentLocalEntity persistent = null;
                    DynamicVO dashboardVO = null;

                    if (dashboardsPersistent.size() > 0) {
                        persistent = dashboardsPersistent.iterator().next();
                        dashboardVO = (DynamicVO) persistent.getValueObject();
                    } else {
                        dashboardVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Dashboard");
                        dashboardVO.setProperty("NUDSB", id);
                    }

                    // Unlike gadgets, dashboards get no ATIVO value here. A new row keeps whatever
                    // the default value object holds, and an existing row keeps its current value.
                    dashboardVO.setProperty("TITULO", title);
                    dashboardVO.setProperty("DESCRICAO", description);
                    dashboardVO.setProperty("GRUPO", group);
                    dashboardVO.setProperty("LAYOUT", XMLUtils.elementToString(layoutElement).toCharArray());
                    dashboardVO.setProperty("CODUSUINC", BigDecimal.ZERO);
                    dashboardVO.setProperty("CODUSU", BigDecimal.ZERO);
                    dashboardVO.setProperty("DHALTER", TimeUtils.getNow());

                    if (persistent != null) {
                        persistent.setValueObject(dashboardVO);
                    } else {
                        dwfEntityFacade.createEntity("Dashboard", dashboardVO);
                    }
                }

                // The three imports run in this order in the same transaction, after the gadgets
                // and dashboards. An exception in any of them leaves doWithTx and reaches the
                // catch in onTime.
                importarRegistrosPadroes(dwfEntityFacade);
                importarVidaPneus(dwfEntityFacade);
                importarKmAtualVeiculos(dwfEntityFacade);
            } finally {
                // Closes the session opened at the start of the block on every exit path,
                // including the early return when the flag row is absent.
                JdbcWrapper.closeSession(jdbc);
            }
        }
    }

    /**
     * Fills KMATUAL only for vehicles where it is null and that have at least one TMSVEIHKM
     * history row; vehicles that already have a value are not touched.
     */
    private void importarKmAtualVeiculos(EntityFacade dwfEntityFacade) throws Exception {
        FinderWrapper finder = new FinderWrapper("Veiculo", "this.KMATUAL IS NULL AND EXISTS(SELECT 1 FROM TMSVEIHKM H WHERE H.CODVEICULO = this.CODVEICULO)");
        finder.setMaxResults(-1);

        Collection<PersistentLocalEntity> persistents = dwfEntityFacade.findByDynamicFinder(finder);

        for (PersistentLocalEntity persistent : persistents) {
            DynamicVO veiculoVO = (DynamicVO) persistent.getValueObject();

            BigDecimal codVeiculo = veiculoVO.asBigDecimal("CODVEICULO");
            // Takes the highest KM among the vehicle's history rows that share its latest
            // DHREFERENCIA, so codVeiculo is bound twice, once for the outer filter and once for
            // the subquery. For example, rows (t1, 1000), (t2, 1500) and (t2, 1480) give t2 as the
            // latest date and 1500 as the result.
            BigDecimal kmAtual = BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("MAX(H.KM)", "TMSVEIHKM H",
                    "H.CODVEICULO = ? AND H.DHREFERENCIA = (SELECT MAX(H2.DHREFERENCIA) FROM TMSVEIHKM H2 WHERE H2.CODVEICULO = ?)", new Object[] {
                        codVeiculo, codVeiculo
                    }));

            veiculoVO.setProperty("KMATUAL", kmAtual);

            // Each vehicle is written back on its own inside the loop; there is no batch update.
            persistent.setValueObject(veiculoVO);
        }
    }

    /**
     * Seeds each entity listed in embedded-entity.xml from its CSV-like file, but only when that
     * entity has no rows at all. An entity that already holds even one record is skipped
     * completely.
     */
    private void importarRegistrosPadroes(EntityFacade dwfEntityFacade) throws Exception {
        Element embeddedDashboardsElement = EmbeddedUtils.loadEmbeddedInfo(MethodHandles.lookup().lookupClass().getResourceAsStream(
                "embedded-entity.xml"));
        Collection<Element> entidades = XMLUtils.SimpleXPath.selectNodes(embeddedDashboardsElement, "//entity");
        for (Element entidade : entidades) {
            String entityName = XMLUtils.getAttributeAsString(entidade, "name");
            String filePath = XMLUtils.getAttributeAsString(entidade, "file");

            // The "1=1" finder loads every row of the entity just to test whether it is empty.
            // This test runs before anything is inserted for the entity.
            Collection<PersistentLocalEntity> registros = dwfEntityFacade.findByDynamicFinder(new FinderWrapper(entityName, "1=1"));

            if (registros.size() == 0) {
                BufferedReader bufReader = null;
                try {
                    // Files are decoded as ISO-8859-1. If the resource is missing,
                    // getResourceAsStream returns null and the InputStreamReader constructor
                    // throws NullPointerException, which the catch below logs with the file path
                    // and rethrows.
                    bufReader = new BufferedReader(new InputStreamReader(MethodHandles.lookup().lookupClass().getResourceAsStream(
                            filePath), Charset.forName("ISO-8859-1")));

                    String linha = bufReader.readLine();
                    int numLinha = 1;
                    String[] campos = new String[0];
                    // The loop ends when readLine returns null at end of input or when
                    // getEmptyAsNull yields null for the current line, so any lines after that
                    // point are never read.
                    while (StringUtils.getEmptyAsNull(linha) != null) {

                        if (numLinha == 1) {
                            campos = linha.split(";");
                        } else {
                            DynamicVO entidadeVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance(entityName);
                            // Each data line becomes one new entity instance, started from the
                            // default value object. If a line has fewer values than the header has
                            // names, valores[i] throws ArrayIndexOutOfBoundsException, which is
                            // logged and rethrown below.
                            String[] valores = linha.split(";", -1);

                            for (int i = 0; i < campos.length; i++) {
                                String nomeCampo = campos[i];
                                // Every header field needs a value on each data line. String.split
                                // with a negative limit keeps trailing empty strings, so a line
                                // ending in ";" still yields a value for each field.
                                String strValor = valores[i];
                                Object valor = null;

                                // Field metadata is looked up by the entity name for each column.
                                // Column names that are not in the metadata are skipped, so the
                                // entity keeps the default value for that field.
                                Map<String, FieldMetadata> fields = DataDictionaryUtils.getFieldsMetadataByName(entityName);
                                FieldMetadata field = fields.get(nomeCampo);

                                // Each value is converted by the metadata entity type. For
                                // example, with header "CODIGO;DESCRICAO" and line "7;Item", a
                                // type-2 CODIGO becomes a BigDecimal 7 and a type-1 DESCRICAO
                                // stays the string "Item". Any other type leaves valor null, and
                                // null is still set on the property.
                                if (field != null) {
                                    switch (field.getEntityType()) {
                                        // data/hora
                                        case 0:
                                            valor = TimeUtils.buildTimestamp(strValor);
                                            break;

                                        // texto
                                        case 1:
                                            valor = strValor;
                                            break;

                                        // número
                                        case 2:
                                            valor = BigDecimalUtil.valueOf(strValor);
                                            break;
                                    }

                                    entidadeVO.setProperty(nomeCampo, valor);
                                }
                            }

                            // Rows are inserted one by one as the lines are read, so a failure on
                            // a later line throws after the earlier rows have already been passed
                            // to createEntity.
                            dwfEntityFacade.createEntity(entityName, entidadeVO);
                        }

                        linha = bufReader.readLine();
                        numLinha++;
                    }
                } catch (Exception e) {
                    // The message shown is the last non-empty one found while navigating the
                    // exception. It goes to standard error together with the file path, and the
                    // original exception is rethrown unchanged.
                    String mensagem = ExceptionNavigator.getLastNotEmptyMessage(e);

                    // to enviando o log para a console
                    System.err.println(String.format("Erro ao importar arquivo: %s, mensagem: %s", filePath, mensagem));
                    throw e;
                } finally {
                    // The reader is closed only if it was built; when its construction fails there
                    // is nothing to close.
                    if (bufReader != null)
                        bufReader.close();
                }
            }
        }
    }

    @SuppressWarnings("unused")
    private void removerIconePersonalizado(JdbcWrapper jdbc) throws Exception {
        // apagando os ícones personalizados do TRDCON
        StringBuffer strUpdate = new StringBuffer();

        strUpdate.append("UPDATE TRDCON SET CONTROLE = NULL WHERE NOME IN ('br.com.meldaria.frame.sop.logistica',");
        strUpdate.append("'br.com.meldaria.soplogistica',");
        strUpdate.append("'br.com.meldaria.soplogistica.auditoria.fretes',");
        strUpdate.append("'br.com.meldaria.soplogistica.auditoria.config',");
        strUpdate.append("'br.com.meldaria.soplogistica.gestao.frotas',");
        strUpdate.append("'br.com.meldaria.soplogistica.TiposAutuacoes',");
        strUpdate.append("'br.com.meldaria.soplogistica.gf.combustiveis',");
        strUpdate.append("'br.com.meldaria.soplogistica.gf.multas.documentos',");
        strUpdate.append("'br.com.meldaria.soplogistica.gf.os',");
        strUpdate.append("'br.com.meldaria.soplogistica.gf.pneus',");
        strUpdate.append("'br.com.meldaria.soplogistica.gf.portaria',");
        strUpdate.append("'br.com.meldaria.soplogistica.gf.veiculos',");
        strUpdate.append("'br.com.meldaria.soplogistica.tms',");
        strUpdate.append("'br.com.meldaria.soplogistica.ConfiguracaoTms',");
        strUpdate.append("'br.com.meldaria.soplogistica.tms.MarcaVeiculo',");
        strUpdate.append("'br.com.meldaria.soplogistica.BandasRodagem',");
        strUpdate.append("'br.com.meldaria.soplogistica.CadastroPneus',");
        strUpdate.append("'br.com.meldaria.soplogistica.Abastecimento',");
        strUpdate.append("'br.com.meldaria.soplogistica.EventosPneu',");
        strUpdate.append("'br.com.meldaria.soplogistica.MotivoEventodePneu',");
        strUpdate.append("'br.com.meldaria.soplogistica.Documentos',");
        strUpdate.append("'br.com.meldaria.soplogistica.TipodeDocumento',");
        strUpdate.append("'br.com.meldaria.soplogistica.PlanodeManutenção',");
        strUpdate.append("'br.com.meldaria.soplogistica.ConfiguracaoGf',");
        strUpdate.append("'br.com.meldaria.soplogistica.MarcaVeiculo',");
        strUpdate.append("'br.com.meldaria.soplogistica.ModeloVeiculo',");
        strUpdate.append("'br.com.meldaria.soplogistica.TipoCarroceria',");
        strUpdate.append("'br.com.meldaria.soplogistica.TipoVeiculo',");
        strUpdate.append("'br.com.meldaria.soplogistica.TipoRodado',");
        strUpdate.append("'br.com.meldaria.soplogistica.Multas',");
        strUpdate.append("'br.com.meldaria.soplogistica.OrdemServico',");
        strUpdate.append("'br.com.meldaria.soplogistica.MovimentacaoPortaria',");
        strUpdate.append("'br.com.meldaria.soplogistica.Checklist',");
        strUpdate.append("'br.com.meldaria.soplogistica.ComposicaoVeiculos',");
        strUpdate.append("'br.com.meldaria.soplogistica.tms.veiculos',");
        strUpdate.append("'br.com.meldaria.soplogistica.tms.ModeloVeiculo',");
        strUpdate.append("'br.com.meldaria.soplogistica.tms.TipoCarroceria',");
        strUpdate.append("'br.com.meldaria.soplogistica.tms.TipoRodado',");
        strUpdate.append("'br.com.meldaria.soplogistica.tms.TipoVeiculo',");
        strUpdate.append("'br.com.meldaria.soplogistica.tms.ComposicaoVeiculos',");
        strUpdate.append("'br.com.meldaria.Dashboards',");
        strUpdate.append("'br.com.meldaria.soplogistica.Viagem',");
        strUpdate.append("'br.com.meldaria.soplogistica.Pedidos',");
        strUpdate.append("'br.com.meldaria.soplogistica.OrdemCarreg',");
        strUpdate.append("'br.com.meldaria.soplogistica.tms.Viagem',");
        strUpdate.append("'br.com.meldaria.soplogistica.MDFe',");
        strUpdate.append("'br.com.meldaria.soplogistica.ControleViagem',");
        strUpdate.append("'br.com.meldaria.soplogistica.CallCenter',");
        strUpdate.append("'br.com.meldaria.soplogistica.FechamentoViagem',");
        strUpdate.append("'br.com.meldaria.soplogistica.AcertoViagem',");
        strUpdate.append("'br.com.meldaria.soplogistica.Protocolos',");
        strUpdate.append("'br.com.meldaria.soplogistica.FreteRetorno',");
        strUpdate.append("'br.com.meldaria.soplogistica.ApontamentoTicket',");
        strUpdate.append("'br.com.meldaria.soplogistica.Rotinas',");
        strUpdate.append("'br.com.meldaria.soplogistica.FormacaoViagem',");
        strUpdate.append("'br.com.meldaria.soplogistica.FormacaoCargasNotas',");
        strUpdate.append("'br.com.meldaria.soplogistica.cadastro',");
        strUpdate.append("'br.com.meldaria.soplogistica.TiposViagem',");
        strUpdate.append("'br.com.meldaria.soplogistica.CotacaoFrete',");
        strUpdate.append("'br.com.meldaria.soplogistica.GrupoParceiros',");
        strUpdate.append("'br.com.meldaria.soplogistica.TabelaFretDistribuicao',");
        strUpdate.append("'br.com.meldaria.soplogistica.Regioes',");
        strUpdate.append("'br.com.meldaria.soplogistica.EmissorTAGPedagio',");
        strUpdate.append("'br.com.meldaria.soplogistica.ItensFreteRepom',");
        strUpdate.append("'br.com.meldaria.soplogistica.CategoriasVeiTarget',");
        strUpdate.append("'br.com.meldaria.soplogistica.MotivosInterrupRepom',");
        strUpdate.append("'br.com.meldaria.soplogistica.TabelaFrete',");
        strUpdate.append("'br.com.meldaria.soplogistica.Rotas',");
        strUpdate.append("'br.com.meldaria.soplogistica.ItensFretePamcard',");
        strUpdate.append("'br.com.meldaria.soplogistica.NaturezaProdutoPamcard',");
        strUpdate.append("'br.com.meldaria.soplogistica.CategoriasVeiPamcard',");
        strUpdate.append("'br.com.meldaria.soplogistica.EstoquePneus',");
        strUpdate.append("'br.com.meldaria.soplogistica.MovimentacaoPneus',");
        strUpdate.append("'br.com.meldaria.soplogistica.ImpostosAfretamento',");
        strUpdate.append("'br.com.meldaria.soplogistica.OcorrenciasCTe',");
        strUpdate.append("'br.com.meldaria.soplogistica.ConfiguracaoAverbacao')");

        NativeSql sqlUpdate = new NativeSql(jdbc);

        sqlUpdate.executeUpdate(strUpdate.toString());
    }

    @SuppressWarnings("unused")
    private void atualizarListaExtensoesHTML5(JdbcWrapper jdbc, EntityFacade dwfEntityFacade) throws Exception {
        String strTexto = NativeSql.getString("TEXTO", "TSIPAR", "CHAVE = 'IDEXTHTML5'");

        Collection<String> listaResourceIDLogistica = new ArrayList<String>();
        listaResourceIDLogistica.add("br.com.meldaria.soplogistica.cad.abastecimento");
        listaResourceIDLogistica.add("br.com.meldaria.soplogistica.cad.bandas.rodagem");
        listaResourceIDLogistica.add("br.com.meldaria.soplogistica.cad.cadastro.pneus");
        listaResourceIDLogistica.add("br.com.meldaria.soplogistica.cad.categoria.vei.pamcard");
        listaResourceIDLogistica.add("br.com.meldaria.soplogistica.cad.categoria.vei.target");
        listaResourceIDLogistica.add("br.com.meldaria.soplogistica.cad.config.averbacao");
        listaResourceIDLogistica.add("br.com.meldaria.soplogistica.cad.configuracao");
        listaResourceIDLogistica.add("br.com.meldaria.soplogistica.cad.configuracao.gestao");
        listaResourceIDLogistica.add("br.com.meldaria.soplogistica.cad.documentos");
        listaResourceIDLogistica.add("br.com.meldaria.soplogistica.cad.emissor.pedagio");
        listaResourceIDLogistica.add("br.com.meldaria.soplogistica.cad.evento.pneus");
        listaResourceIDLogistica.add("br.com.meldaria.soplogistica.cad.grupo.produtos");
        listaResourceIDLogistica.add("br.com.meldaria.soplogistica.cad.impostos.afretamento");
        listaResourceIDLogistica.add("br.com.meldaria.soplogistica.cad.itens.frete.pamcard");
        listaResourceIDLogistica.add("br.com.meldaria.soplogistica.cad.itens.frete.repom");
        listaResourceIDLogistica.add("br.com.meldaria.soplogistica.cad.marca.veiculo");
        listaResourceIDLogistica.add("br.com.meldaria.soplogistica.cad.modelo.veiculo");
        listaResourceIDLogistica.add("br.com.meldaria.soplogistica.cad.motivo.evento.pneus");
        listaResourceIDLogistica.add("br.com.meldaria.soplogistica.cad.motivo.interrupcao.contrato");
        listaResourceIDLogistica.add("br.com.meldaria.soplogistica.cad.multas");
        listaResourceIDLogistica.add("br.com.meldaria.soplogistica.cad.natureza.prod.pamcard");
        listaResourceIDLogistica.add("br.com.meldaria.soplogistica.cad.ocorrencia.cte");
        listaResourceIDLogistica.add("br.com.meldaria.soplogistica.cad.ordem.carregamento");
        listaResourceIDLogistica.add("br.com.meldaria.soplogistica.cad.pedido");
        listaResourceIDLogistica.add("br.com.meldaria.soplogistica.cad.plano.manutencao");
        listaResourceIDLogistica.add("br.com.meldaria.soplogistica.cad.regioes");
        listaResourceIDLogistica.add("br.com.meldaria.soplogistica.cad.rotas");
        listaResourceIDLogistica.add("br.com.meldaria.soplogistica.cad.tabela.frete");
        listaResourceIDLogistica.add("br.com.meldaria.soplogistica.cad.tabela.frete.distribuicao");
        listaResourceIDLogistica.add("br.com.meldaria.soplogistica.cad.tipo.carroceria");
        listaResourceIDLogistica.add("br.com.meldaria.soplogistica.cad.tipo.documento");
        listaResourceIDLogistica.add("br.com.meldaria.soplogistica.cad.tipo.rodado");
        listaResourceIDLogistica.add("br.com.meldaria.soplogistica.cad.tipo.veiculo");
        listaResourceIDLogistica.add("br.com.meldaria.soplogistica.cad.tipo.viagem");
        listaResourceIDLogistica.add("br.com.meldaria.soplogistica.cad.tms.marcaveiculo");
        listaResourceIDLogistica.add("br.com.meldaria.soplogistica.cad.tms.modelo.veiculo");
        listaResourceIDLogistica.add("br.com.meldaria.soplogistica.cad.tms.tipo.carroceria");
        listaResourceIDLogistica.add("br.com.meldaria.soplogistica.cad.tms.tipo.rodado");
        listaResourceIDLogistica.add("br.com.meldaria.soplogistica.cad.tms.tipo.veiculo");
        listaResourceIDLogistica.add("br.com.meldaria.soplogistica.mov.acerto.viagem");
        listaResourceIDLogistica.add("br.com.meldaria.soplogistica.mov.apontamento.ticket.viagem");
        listaResourceIDLogistica.add("br.com.meldaria.soplogistica.mov.callcenter");
        listaResourceIDLogistica.add("br.com.meldaria.soplogistica.mov.checklist");
        listaResourceIDLogistica.add("br.com.meldaria.soplogistica.mov.composicao");
        listaResourceIDLogistica.add("br.com.meldaria.soplogistica.mov.controle.pneus");
        listaResourceIDLogistica.add("br.com.meldaria.soplogistica.mov.controle.portaria");
        listaResourceIDLogistica.add("br.com.meldaria.soplogistica.mov.frete.retorno");
        listaResourceIDLogistica.add("br.com.meldaria.soplogistica.mov.mdfe");
        listaResourceIDLogistica.add("br.com.meldaria.soplogistica.mov.multas");
        listaResourceIDLogistica.add("br.com.meldaria.soplogistica.mov.ordem.servicos");
        listaResourceIDLogistica.add("br.com.meldaria.soplogistica.mov.protocolos");
        listaResourceIDLogistica.add("br.com.meldaria.soplogistica.mov.tms.composicao");
        listaResourceIDLogistica.add("br.com.meldaria.soplogistica.mov.viagem");

        for (String resourceID : listaResourceIDLogistica) {
            if (!(!StringUtils.isEmpty(strTexto) && strTexto.indexOf(StringUtils.getNullAsEmpty(resourceID)) != -1)) {
                if (StringUtils.getNullAsEmpty(strTexto).length() == 0)
                    strTexto = resourceID;
                else
                    strTexto += "," + resourceID;
            }
        }

        NativeSql sqlupdate = new NativeSql(jdbc);
        sqlupdate.appendSql("UPDATE TSIPAR SET TEXTO = ? WHERE CHAVE = 'IDEXTHTML5'");
        sqlupdate.addParameter(strTexto);
        sqlupdate.executeUpdate();
    }

    /**
     * Creates TcfVidasPneu rows for tires that have at least one positive km column and no
     * TCFPNUVIDA rows yet. Because of the NOT EXISTS filter, running it again skips tires that
     * were already handled.
     */
    private void importarVidaPneus(EntityFacade dwfEntityFacade) throws Exception {
        // nullValue maps null km columns to 0, so a tire whose four columns are all null or zero
        // is not selected at all.
        FinderWrapper finder = new FinderWrapper("TcfCadastroPneu", "(nullValue(this.KMORIG, 0) > 0 OR nullValue(this.KMR1, 0) > 0 OR nullValue(this.KMR2, 0) > 0 OR nullValue(this.KMR3, 0) > 0) AND NOT EXISTS(SELECT 1 FROM TCFPNUVIDA V WHERE V.NUPNEU = this.NUPNEU)");
        finder.setMaxResults(-1);

        Collection<DynamicVO> pneus = dwfEntityFacade.findByDynamicFinderAsVO(finder);

        // Each tire yields up to four life rows, one per positive column: KMORIG gives CODVIDA 1,
        // KMR1 gives 2, KMR2 gives 3 and KMR3 gives 4. For example, KMORIG 40000, KMR1 0 and KMR2
        // 25000 give two rows, with CODVIDA 1 and 3.
        for (DynamicVO pneuVO : pneus) {
            // CODVIDA 1 takes its band from CODBANDARODORIG and its km from KMORIG.
            if (pneuVO.asInt("KMORIG") > 0) {
                DynamicVO vidaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("TcfVidasPneu");

                vidaVO.setProperty("NUPNEU", pneuVO.asBigDecimal("NUPNEU"));
                vidaVO.setProperty("CODVIDA", BigDecimal.valueOf(1));
                // Only the CODVIDA 1 row carries the purchase document, taken from NUNOTACPA and
                // ITEMNFCPA. The rows created from KMR1, KMR2 and KMR3 leave NUNOTA and SEQNOTA at
                // their defaults.
                vidaVO.setProperty("NUNOTA", pneuVO.asBigDecimal("NUNOTACPA"));
                vidaVO.setProperty("SEQNOTA", pneuVO.asBigDecimal("ITEMNFCPA"));
                vidaVO.setProperty("CODBANDAROD", pneuVO.asBigDecimal("CODBANDARODORIG"));
                vidaVO.setProperty("KM", pneuVO.asBigDecimalOrZero("KMORIG"));

                dwfEntityFacade.createEntity("TcfVidasPneu", vidaVO);
            }

            // CODVIDA 2 pairs KMR1 with CODBANDAROD1; the same numbered pairing is used for KMR2
            // and KMR3 below.
            if (pneuVO.asInt("KMR1") > 0) {
                DynamicVO vidaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("TcfVidasPneu");

                vidaVO.setProperty("NUPNEU", pneuVO.asBigDecimal("NUPNEU"));
                vidaVO.setProperty("CODVIDA", BigDecimal.valueOf(2));
                vidaVO.setProperty("CODBANDAROD", pneuVO.asBigDecimal("CODBANDAROD1"));
                vidaVO.setProperty("KM", pneuVO.asBigDecimalOrZero("KMR1"));

                dwfEntityFacade.createEntity("TcfVidasPneu", vidaVO);
            }

            if (pneuVO.asInt("KMR2") > 0) {
                DynamicVO vidaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("TcfVidasPneu");

                vidaVO.setProperty("NUPNEU", pneuVO.asBigDecimal("NUPNEU"));
                vidaVO.setProperty("CODVIDA", BigDecimal.valueOf(3));
                vidaVO.setProperty("CODBANDAROD", pneuVO.asBigDecimal("CODBANDAROD2"));
                vidaVO.setProperty("KM", pneuVO.asBigDecimalOrZero("KMR2"));

                dwfEntityFacade.createEntity("TcfVidasPneu", vidaVO);
            }

            // CODVIDA 4 is the last of the four; no other km column is read, so a tire can never
            // get more than four rows here.
            if (pneuVO.asInt("KMR3") > 0) {
                DynamicVO vidaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("TcfVidasPneu");

                vidaVO.setProperty("NUPNEU", pneuVO.asBigDecimal("NUPNEU"));
                vidaVO.setProperty("CODVIDA", BigDecimal.valueOf(4));
                vidaVO.setProperty("CODBANDAROD", pneuVO.asBigDecimal("CODBANDAROD3"));
                vidaVO.setProperty("KM", pneuVO.asBigDecimalOrZero("KMR3"));

                dwfEntityFacade.createEntity("TcfVidasPneu", vidaVO);
            }
        }
    }
}
