package br.com.meldaria.logistica.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.logistica.helper.PamcardHelper;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ManifestoHelpper;
import br.com.meldaria.modelcore.financeiro.util.AdiantamentoEmprestimoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.nfe.SanNFeSession;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.jdom.Element;

public class OrdemCargaTMSService {

    /**
     * Creates a weekly advance for each "motorista" element (codParc, valor) in the request. Each
     * driver gets a TmsPagamentoAfretamento record, a receivable/payable pair, and, when
     * USAPAMCARD is "S", a card payment. One driver's failure does not stop the others.
     */
    public void realizarAdiantamentoMotoristas() throws Exception {
        ServiceContext ctx = ServiceContext.getCurrent();
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            SanNFeSession.init();

            Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal usuarioLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
            DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);
            Timestamp today = new Timestamp(TimeUtils.getToday());
            List<Element> motoristas = params.getChildren("motorista");
            String observacao = XMLUtils.getContentChildAsString(params, "observacao");
            // This session property is set once, before the loop. It stays in force for every
            // driver processed in this call.
            JapeSession.putProperty("ignorar.validacao.financeiro.pef", Boolean.TRUE);
            for (Element motorista : motoristas) {
                BigDecimal codParc = XMLUtils.getAttributeAsBigDecimal(motorista, "codParc");
                BigDecimal valor = XMLUtils.getAttributeAsBigDecimal(motorista, "valor");
                // Anonymous TXBlock classes cannot assign to local variables. This map carries the
                // created payment VO from the first transaction into the second one and into the
                // error handler.
                Map<String, Object> mapPagamento = new HashMap<>();

                // This first transaction commits the payment record on its own, so the record
                // survives even if the financial step below fails. The error handler relies on
                // that to mark the record with status E.
                hnd.execWithTX(new JapeSession.TXBlock() {
                    @Override
                    public void doWithTx() throws Exception {
                        DynamicVO pagamentoPamcardVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("TmsPagamentoAfretamento");
                        pagamentoPamcardVO.setProperty("CODPARC", codParc);
                        // The type depends only on the config flag: "AP" when USAPAMCARD is "S",
                        // otherwise "AM".
                        if ("S".equals(configVO.asString("USAPAMCARD"))) {
                            pagamentoPamcardVO.setProperty("TIPO", "AP");
                        } else {
                            pagamentoPamcardVO.setProperty("TIPO", "AM");
                        }
                        pagamentoPamcardVO.setProperty("DHPGTO", TimeUtils.getNow());
                        pagamentoPamcardVO.setProperty("CODUSU", usuarioLogado);
                        pagamentoPamcardVO.setProperty("OBSERVACAO", observacao);
                        //Criar o registro
                        PersistentLocalEntity persistentPamcard = dwfEntityFacade.createEntity("TmsPagamentoAfretamento", (EntityVO) pagamentoPamcardVO);
                        pagamentoPamcardVO = (DynamicVO) persistentPamcard.getValueObject();
                        mapPagamento.put("PGTO", pagamentoPamcardVO);
                    }
                });

                // Each driver runs in its own transaction. A failure rolls back only that driver's
                // financial titles and status change, records the error, and the loop moves on to
                // the next driver.
                try {
                    hnd.execWithTX(new JapeSession.TXBlock() {
                        @Override
                        public void doWithTx() throws Exception {
                            DynamicVO pagamentoPamcardVO = (DynamicVO) mapPagamento.get("PGTO");
                            // The record is reloaded inside this transaction so that the final
                            // setValueObject writes through an entity bound to the current
                            // transaction.
                            PersistentLocalEntity persistentPagamento = dwfEntityFacade.findEntityByPrimaryKey("TmsPagamentoAfretamento", new Object[]{pagamentoPamcardVO.asBigDecimal("CODIGO")});
                            pagamentoPamcardVO = (DynamicVO) persistentPagamento.getValueObject();
                            DynamicVO motoristaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[]{codParc});
                            Collection<DynamicVO> composicoes = dwfEntityFacade.findByDynamicFinderAsVO(
                                    new FinderWrapper("TmsComposicao", "this.CODMOTPRINC = ?", new Object[]{motoristaVO.asBigDecimal("CODPARC")}));
                            // Only the first composition where the partner is main driver is used;
                            // any others are ignored. With none, the driver fails with the "no
                            // vehicle" message.
                            if (composicoes.size() > 0) {
                                DynamicVO composicaoVO = composicoes.iterator().next();
                                pagamentoPamcardVO.setProperty("CODVEICULO", composicaoVO.asBigDecimal("CODVEICULO"));
                                Collection<DynamicVO> funcionarios = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Funcionario", "this.CODPARC = ? AND this.SITUACAO = '1'", new Object[]{codParc}));
                                // Exactly one active employee (SITUACAO '1') must exist for the
                                // partner. Zero or more than one aborts this driver, because the
                                // employee's CODEMP sets the company on both titles.
                                if (funcionarios.size() == 0) {
                                    throw new Exception("Não foi localizado um funcionário ativo cadastrado para o parceiro " + codParc);
                                } else if (funcionarios.size() > 1) {
                                    throw new Exception("Foi localizado mais de um funcionário ativo cadastrado para o parceiro " + codParc);
                                } else {
                                    DynamicVO funcionarioVO = funcionarios.iterator().next();
                                    BigDecimal codEmp = funcionarioVO.asBigDecimal("CODEMP");
                                    // The configured advance cost center is the default. The
                                    // company's AD_CODCENCUSFROTA replaces it only when that
                                    // column exists on the entity and is not null.
                                    BigDecimal codCencus = configVO.asBigDecimalOrZero("CODCENCUSADIANT");
                                    DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", new Object[]{codEmp});
                                    if (empresaVO.containsProperty("AD_CODCENCUSFROTA") && empresaVO.asBigDecimal("AD_CODCENCUSFROTA") != null) {
                                        codCencus = empresaVO.asBigDecimal("AD_CODCENCUSFROTA");
                                    }

                                    Collection<DynamicVO> titulosParcelamento = new ArrayList<>();
                                    DynamicVO finReceitaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Financeiro");
                                    // This receivable (RECDESP 1) is paired with the payable below
                                    // (RECDESP -1). Both carry the same value, partner, company,
                                    // nature and cost center, so the advance nets to zero and is
                                    // recovered through the receivable.
                                    finReceitaVO.setProperty("RECDESP", BigDecimal.ONE);
                                    finReceitaVO.setProperty("CODPARC", motoristaVO.asBigDecimalOrZero("CODPARC"));
                                    finReceitaVO.setProperty("CODCENCUS", codCencus);
                                    finReceitaVO.setProperty("CODEMP", codEmp);
                                    // With TIPOVENCADIANT "1", the receivable's due date comes
                                    // from adding to today and then setting a field. Any other
                                    // value derives it from today with an offset of 30. The
                                    // payable below is always due today.
                                    if ("1".equals(configVO.asString("TIPOVENCADIANT"))) {
                                        long longDtVenc = TimeUtils.getToday();
                                        longDtVenc = TimeUtils.add(longDtVenc, 1, 2);
                                        longDtVenc = TimeUtils.set(longDtVenc, 1, 5);
                                        finReceitaVO.setProperty("DTVENC", new Timestamp(longDtVenc));
                                    } else {
                                        finReceitaVO.setProperty("DTVENC", new Timestamp(TimeUtils.add(TimeUtils.getToday(), 30, 5)));
                                    }
                                    finReceitaVO.setProperty("DTNEG", today);
                                    finReceitaVO.setProperty("DTENTSAI", today);
                                    finReceitaVO.setProperty("CODNAT", configVO.asBigDecimalOrZero("CODNATADIANT"));
                                    finReceitaVO.setProperty("VLRDESDOB", valor);
                                    finReceitaVO.setProperty("DESDOBDUPL", "ZZ");
                                    // Both titles fall back to the same fixed history text when
                                    // HISTADIANT is empty or null.
                                    if (StringUtils.isNotEmpty(configVO.asString("HISTADIANT"))) {
                                        finReceitaVO.setProperty("HISTORICO", configVO.asString("HISTADIANT"));
                                    } else {
                                        finReceitaVO.setProperty("HISTORICO", "ADIANTAMENTO MOTORISTA SEMANAL");
                                    }
                                    finReceitaVO.setProperty("CODTIPTIT", configVO.asBigDecimalOrZero("CODTIPTIT"));
                                    finReceitaVO.setProperty("NUMNOTA", BigDecimal.ZERO);
                                    finReceitaVO.setProperty("CODCTABCOINT", configVO.asBigDecimalOrZero("CODCTABCOINT"));
                                    finReceitaVO.setProperty("CODTIPOPER", configVO.asBigDecimalOrZero("CODTIPOPERADIANT"));
                                    titulosParcelamento.add(finReceitaVO);

                                    DynamicVO finDespesaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Financeiro");
                                    finDespesaVO.setProperty("RECDESP", BigDecimal.ONE.negate());
                                    finDespesaVO.setProperty("CODPARC", motoristaVO.asBigDecimalOrZero("CODPARC"));
                                    finDespesaVO.setProperty("CODCENCUS", codCencus);
                                    finDespesaVO.setProperty("CODEMP", codEmp);
                                    finDespesaVO.setProperty("DTVENC", today);
                                    finDespesaVO.setProperty("DTENTSAI", today);
                                    finDespesaVO.setProperty("DTNEG", today);
                                    finDespesaVO.setProperty("CODNAT", configVO.asBigDecimalOrZero("CODNATADIANT"));
                                    finDespesaVO.setProperty("VLRDESDOB", valor);
                                    finDespesaVO.setProperty("DESDOBDUPL", "ZZ");
                                    if (StringUtils.isNotEmpty(configVO.asString("HISTADIANT"))) {
                                        finDespesaVO.setProperty("HISTORICO", configVO.asString("HISTADIANT"));
                                    } else {
                                        finDespesaVO.setProperty("HISTORICO", "ADIANTAMENTO MOTORISTA SEMANAL");
                                    }
                                    finDespesaVO.setProperty("CODTIPTIT", configVO.asBigDecimalOrZero("CODTIPTIT"));
                                    finDespesaVO.setProperty("NUMNOTA", BigDecimal.ZERO);
                                    finDespesaVO.setProperty("CODCTABCOINT", configVO.asBigDecimalOrZero("CODCTABCOINT"));
                                    finDespesaVO.setProperty("CODTIPOPER", configVO.asBigDecimalOrZero("CODTIPOPERADIANT"));
                                    titulosParcelamento.add(finDespesaVO);

                                    AdiantamentoEmprestimoHelper helper = new AdiantamentoEmprestimoHelper();
                                    // NUFIN is read from both VOs only after this save, so the
                                    // titles must be saved before the payment record is linked to
                                    // them.
                                    helper.salvarParcelamento(titulosParcelamento, usuarioLogado);

                                    pagamentoPamcardVO.setProperty("VALOR", valor);
                                    pagamentoPamcardVO.setProperty("NUFINREC", finReceitaVO.asBigDecimal("NUFIN"));
                                    pagamentoPamcardVO.setProperty("NUFINDESP", finDespesaVO.asBigDecimal("NUFIN"));
                                    //Caso o parametro da utilizacao de Pamcard seja "S", realizar o pagamento na conta
                                    if ("S".equals(configVO.asString("USAPAMCARD"))) {
                                        String msgRetorno = PamcardHelper.enviarAdiantamentoPamcard(motoristaVO, configVO, pagamentoPamcardVO, valor);
                                        pagamentoPamcardVO.setProperty("MENSAGEM", msgRetorno);
                                    }
                                    // STATUS "S" is reached only when every step above succeeded.
                                    pagamentoPamcardVO.setProperty("STATUS", "S");
                                    persistentPagamento.setValueObject((EntityVO) pagamentoPamcardVO);
                                }
                            } else {
                                // A driver with no composition is rejected before any financial
                                // title is created.
                                throw new Exception(String.format("Não foi localizado um veículo vinculado ao motorista %s-%s", motoristaVO.asBigDecimal("CODPARC"), motoristaVO.asString("NOMEPARC")));
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // The message can be null when the exception carries none. It is stored as-is
                    // in MENSAGEM.
                    String mensagemErro = e.getMessage();
                    hnd.execWithTX(new JapeSession.TXBlock() {
                        @Override
                        public void doWithTx() throws Exception {
                            DynamicVO pagamentoPamcardVO = (DynamicVO) mapPagamento.get("PGTO");
                            PersistentLocalEntity persistentPagamento = dwfEntityFacade.findEntityByPrimaryKey("TmsPagamentoAfretamento", new Object[]{pagamentoPamcardVO.asBigDecimal("CODIGO")});
                            pagamentoPamcardVO = (DynamicVO) persistentPagamento.getValueObject();
                            pagamentoPamcardVO.setProperty("MENSAGEM", mensagemErro);
                            pagamentoPamcardVO.setProperty("STATUS", "E");
                            persistentPagamento.setValueObject((EntityVO) pagamentoPamcardVO);
                            // The flag is added once per failed driver, so the response can hold
                            // several "houveErro" elements. Callers should test for presence, not
                            // count.
                            XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "houveErro", "S");
                        }
                    });
                }
            }
        } finally {
            // Both sessions are released even when the request parsing or the config lookup
            // throws.
            SanNFeSession.end();
            JapeSession.close(hnd);
        }
    }


    public void pagarSaldoPamcard() throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();

            ServiceContext ctx = ServiceContext.getCurrent();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            SanNFeSession.init();

            Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
            XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");
            XMLUtils.getAttributeAsBigDecimalOrZero(paramsElem, "valorSaldo");
            XMLUtils.getAttributeAsBigDecimalOrZero(paramsElem, "codParc");
            XMLUtils.getAttributeAsString(paramsElem, "cartao");
            ((AuthenticationInfo) ctx.getAutentication()).getUserID();
            DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);
            new Timestamp(TimeUtils.getToday());
            paramsElem.getChildren("titulo");
            throw new Exception("Recurso ainda não disponível. Entrar em contato com Meldaria/Handz");
        } finally {
            SanNFeSession.end();
            JapeSession.close(hnd);
        }
    }

    /**
     * Sets the given NUVIAG on every child load order of the parent (codEmp, ordemCarga) and
     * generates a manifest for each one. With no children, nothing changes.
     */
    public void vincularOrdemCargaFilha() throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            ServiceContext ctx = ServiceContext.getCurrent();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "ordemCarga");
            BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
            BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");
            BigDecimal nuViag = XMLUtils.getAttributeAsBigDecimal(paramsElem, "nuViag");
            Collection<PersistentLocalEntity> ordensFilha = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("OrdemCarga", "this.CODEMPPAI = ? AND this.ORDEMCARGAPAI = ?", new Object[]{codEmp, ordemCarga}));
            for (PersistentLocalEntity ordem : ordensFilha) {
                DynamicVO ordemVO = (DynamicVO) ordem.getValueObject();
                ordemVO.setProperty("NUVIAG", nuViag);
                ordem.setValueObject((EntityVO) ordemVO);
                // Each child is saved with NUVIAG before its manifest is generated, since the
                // manifest is built from that VO.
                ManifestoHelpper helpper = new ManifestoHelpper();
                helpper.gerarManifesto(ordemVO, ctx);
            }
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Builds one trip (Viagem) for all child load orders of the given parent, attaches the driver,
     * and generates each child's manifest. The parent then stores the new trip in NUVIAGFILHO, and
     * the trip number is returned as attribute "nuViag".
     */
    public void criarManifestoOrdemCargaFilha() throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            ServiceContext ctx = ServiceContext.getCurrent();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();
            Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "ordemCarga");
            BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
            BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");
            PersistentLocalEntity persistentOrdemCarga = dwfEntityFacade.findEntityByPrimaryKey("OrdemCarga", new Object[]{codEmp, ordemCarga});
            DynamicVO ordemCargaVO = (DynamicVO) persistentOrdemCarga.getValueObject();
            //Antes de gerar o manifesto, validar se a configuração da exigência do número de CIOT está marcada e se o veículo não for próprio, deve ter o CIOT confirmado para a Ordem de carga sendo manifestada
            DynamicVO configTmsVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);
            // The CIOT rule applies only when EXIGECIOTTER is "S" and the order has a vehicle. Own
            // vehicles (PROPRIO "S") are exempt.
            if ("S".equals(configTmsVO.asString("EXIGECIOTTER")) && ordemCargaVO.asBigDecimal("CODVEICULO") != null) {
                DynamicVO veiculoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", ordemCargaVO.asBigDecimal("CODVEICULO"));
                if (!"S".equals(veiculoVO.asString("PROPRIO"))) {
                    // The count covers CONFIRMADO freight rows that have a CIOT. At least one is
                    // needed; zero or null blocks the manifest.
                    BigDecimal qtdAfretamentoSemCiot = NativeSql.getBigDecimal("COUNT(1)", "TMSORDAFT", "CODEMP = ? AND ORDEMCARGA = ? AND STATUS = 'CONFIRMADO' AND NUCIOT IS NOT NULL", new Object[]{ordemCargaVO.asBigDecimal("CODEMP"), ordemCargaVO.asBigDecimal("ORDEMCARGA")});
                    if (BigDecimalUtil.getValueOrZero(qtdAfretamentoSemCiot).intValue() == 0) {
                        throw new Exception("Para veículos de Terceiros é obrigatório o preenchimento do nro do CIOT para a geração MDF-e.");
                    }
                }
            }

            NativeSql sql = new NativeSql(jdbc);
            sql.loadSql(ManifestoHelpper.class, "queValidaNotasMDFe.sql");
            sql.removeSQLComment("ORDEM_CARGA");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("ORDEMCARGA", ordemCarga);
            ResultSet rs = sql.executeQuery();
            // The manifest is built only when the validation query returns no rows. Any returned
            // row means the notes failed validation, and the method ends without creating anything
            // or reporting a trip.
            if (!rs.next()) {
                Collection<PersistentLocalEntity> ordensFilha = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("OrdemCarga", "this.CODEMPPAI = ? AND this.ORDEMCARGAPAI = ?", new Object[]{codEmp, ordemCarga}));
                // With no child orders, no trip is created and the response gets no "nuViag".
                if (ordensFilha.size() > 0) {
                    //Criar registro de viagem antes de atualizar a ordem de carga
                    DynamicVO viagemVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Viagem");
                    viagemVO.setProperty("CODEMP", ordemCargaVO.asBigDecimal("CODEMP"));
                    viagemVO.setProperty("CODVEIPRIN", ordemCargaVO.asBigDecimal("CODVEICULO"));
                    viagemVO.setProperty("TIPMODALMDFE", "1");
                    DynamicVO empVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", ordemCargaVO.asBigDecimal("CODEMP"));
                    // "0" in TPAMBMDFE is rejected before the trip is created, so no partial trip
                    // is left behind.
                    if ("0".equals(empVO.asString("TPAMBMDFE"))) {
                        throw new Exception("Tipo de ambiente para envio do MDF-e não informado.");
                    }
                    viagemVO.setProperty("TIPAMB", empVO.asString("TPAMBMDFE"));
                    // The series is trimmed before storing because the trip's SERIE is compared as
                    // text.
                    viagemVO.setProperty("SERIE", getSerieViagemTransporte(ordemCargaVO.asBigDecimal("CODEMP")).trim());
                    DynamicVO newViagemVO = (DynamicVO) dwfEntityFacade.createEntity("Viagem", ((EntityVO) viagemVO)).getValueObject();
                    // The driver is optional. Without CODPARCMOTORISTA, the trip is created with
                    // no MotoristaMDF row.
                    if (ordemCargaVO.asBigDecimal("CODPARCMOTORISTA") != null) {
                        DynamicVO motoristaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("MotoristaMDF");
                        motoristaVO.setProperty("NUVIAG", newViagemVO.asBigDecimal("NUVIAG"));
                        motoristaVO.setProperty("CODPARC", ordemCargaVO.asBigDecimal("CODPARCMOTORISTA"));
                        dwfEntityFacade.createEntity("MotoristaMDF", (EntityVO) motoristaVO).getValueObject();
                    }
                    // Every child gets the same new NUVIAG before its manifest is generated.
                    for (PersistentLocalEntity ordem : ordensFilha) {
                        DynamicVO ordemVO = (DynamicVO) ordem.getValueObject();
                        ordemVO.setProperty("NUVIAG", newViagemVO.asBigDecimal("NUVIAG"));
                        ordem.setValueObject((EntityVO) ordemVO);
                        ManifestoHelpper helpper = new ManifestoHelpper();
                        helpper.gerarManifesto(ordemVO, ctx);
                    }

                    //Atualizar a Ordem de Carga com o nro da Viagem criado
                    ordemCargaVO.setProperty("NUVIAGFILHO", newViagemVO.asBigDecimal("NUVIAG"));
                    persistentOrdemCarga.setValueObject((EntityVO) ordemCargaVO);
                    XMLUtils.setAttibuteValue(ctx.getBodyElement(), "nuViag", newViagemVO.asBigDecimal("NUVIAG"));
                }
            }
            rs.close();
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

}
