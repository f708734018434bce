/*
 * Reacts to persistence events on a note header to keep the tyre register and linked fleet and
 * transport records in step with the note. On insert it fills the driver from a vehicle
 * composition. While a confirmation is in progress, beforeUpdate moves the note's fire-numbered
 * tyres into or out of stock or between locations and records their lives, and afterUpdate sends
 * tyres back to stock as retreaded through a generated transfer note. On delete it reverts tyre
 * stock, clears references to the note from other entities, and refuses the delete when tyres,
 * compositions or call centers still depend on it. Tyres live in TcfCadastroPneu, found by trimmed
 * NUMEROFOGO, and every tyre movement is written through
 * ControlePneusHelper.salvarHistoricoMovimento.
 */
package br.com.meldaria.logistica.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.logistica.helper.ControlePneusHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;

/**
 * Extends the persistence adapter, so only the four overridden events act; other events fall
 * through to the adapter's behaviour.
 */
public class CabecalhoNotaListener extends PersistenceEventAdapter{
    private static final long serialVersionUID = 1L;
    /**
     * Session flag set the first time beforeUpdate handles a confirmation. It is not keyed by
     * NUNOTA, so once it is set, every later header update in the same JapeSession skips the tyre
     * inclusion.
     */
    private static final String CHAVE_SESSAO_CONFIRMOU = "Handz.CabecalhoNotaListener.Confirmando.Nota";
    /**
     * Separate flag for afterUpdate, so the before and after stages are guarded independently and
     * each runs at most once per session.
     */
    private static final String CHAVE_SESSAO_AFTER_CONFIRMAR = "Handz.CabecalhoNotaListener.After.Confirmando.Nota";

    /**
     * Runs before the header row is written, so a driver set here is saved with the insert itself
     * and needs no second update.
     */
    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        //Preenche motorista da composição
        if (vo.asDouble("CODVEICULO") > 0 && vo.asDouble("CODMOTORISTA") == 0) {
            // The vehicle code is matched against the tractor and all three trailer columns, so a
            // note for a trailer still finds its composition. Example: CODVEICULO 12 matches a
            // composition with CARRETA2 = 12.
            Collection<DynamicVO> composicoes = dwfEntityFacade.findByDynamicFinderAsVO(
                    new FinderWrapper("TmsComposicao",
                            "(this.CODVEICULO = ? OR this.CARRETA1 = ? OR this.CARRETA2 = ? OR this.CARRETA3 = ?)",
                            new Object[]{vo.asBigDecimal("CODVEICULO"), vo.asBigDecimal("CODVEICULO"), vo.asBigDecimal("CODVEICULO"),
                                    vo.asBigDecimal("CODVEICULO")}));

            // With several matching compositions, the first one the finder returns wins. With
            // none, CODMOTORISTA stays zero.
            if (composicoes.size() > 0) {
                DynamicVO composicaoVO = composicoes.iterator().next();
                vo.setProperty("CODMOTORISTA", composicaoVO.asBigDecimal("CODMOTPRINC"));
            }

        }

    }

    /**
     * Tyre inclusion happens here, before the confirmed header is saved, so a thrown exception
     * stops the confirmation and the user sees the message.
     */
    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        // Both conditions come from the session and not from the header VO: the confirmation flag
        // is put into the session by whoever starts the confirmation, and the listener only reads
        // it.
        boolean isConfirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", false);
        boolean passouAqui = JapeSession.getPropertyAsBoolean(CHAVE_SESSAO_CONFIRMOU, false);

        // Example: the first header update during a confirmation sees confirmando true and
        // passouAqui false and runs. Any later update in the same session sees passouAqui true and
        // does nothing.
        if (isConfirmando && !passouAqui) {

            // The flag is set before any work, so recursive header updates triggered by the entity
            // changes below do not re-enter this block, even if incluirPneus then throws.
            JapeSession.putProperty(CHAVE_SESSAO_CONFIRMOU, true);

            // Reads the single configuration row with primary key 1. When USAINCPNEUPERS is "S",
            // this listener adds no tyres.
            DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TcfConfiguracao", BigDecimal.ONE);

            if(!"S".equals(configVO.asString("USAINCPNEUPERS"))){
                incluirPneus(dwfEntityFacade, vo);
            }

        }
    }
    /**
     * Applies the tyre effect of the note's operation type to every fire-numbered item.
     * TIPATUALPNEU "E" registers or restocks tyres, "B" takes them out of stock, and "A" moves
     * them between locations. Each item must carry exactly as many fire numbers as its negotiated
     * quantity.
     */
    private void incluirPneus(EntityFacade dwfEntityFacade, DynamicVO vo) throws Exception {

        DynamicVO topVO = vo.asDymamicVO("TipoOperacao");
        DynamicVO empresaVO = vo.asDymamicVO("Empresa");

        // Session switch that only suppresses the "A" transfer branch; the entry and exit branches
        // ignore it.
        boolean isControlePneus = JapeSession.getPropertyAsBoolean("handz.controle.pneus", false);

        // A TOP without a tyre update type leaves the note's tyres untouched. Any value other than
        // E, B or A still runs the quantity check below but changes nothing.
        if (topVO.asString("TIPATUALPNEU") != null) {

            // Only positive sequences are read, so the negative-sequence destination lines of a
            // transfer are never processed as items of their own. The EXISTS clause keeps products
            // flagged USANROFOGO = 'S'.
            FinderWrapper finder = new FinderWrapper("ItemNota",
                    "this.NUNOTA = ? AND this.SEQUENCIA > 0 AND EXISTS(SELECT 1 FROM TGFPRO PRO WHERE PRO.CODPROD = this.CODPROD AND PRO.USANROFOGO = 'S')",
                    new Object[]{vo.asBigDecimal("NUNOTA")});
            // Passes -1 as the result limit, as is also done for the tyre rows of each item below.
            finder.setMaxResults(-1);
            Collection<DynamicVO> itens = dwfEntityFacade.findByDynamicFinderAsVO(finder);

            // Items are handled one at a time. An exception thrown part way leaves the tyres of
            // earlier items already changed in this call.
            for (DynamicVO itemVO : itens) {

                FinderWrapper finderItem = new FinderWrapper("TcfItemPneu", "this.NUNOTA = ? AND this.SEQUENCIA = ?",
                        new Object[]{itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA")});
                finderItem.setMaxResults(-1);
                Collection<DynamicVO> itensPneus = dwfEntityFacade.findByDynamicFinderAsVO(finderItem);

                // The count is compared with QTDNEG as a double. Example: QTDNEG 4 with three
                // TcfItemPneu rows throws, and a fractional quantity such as 2.5 can never match.
                if (itensPneus.size() != itemVO.asDouble("QTDNEG")) {
                    throw new Exception(String.format(
                            "Quantidade negociada (%s) é diferente da quantidade de números de fogo (%d) para o produto %s.",
                            itemVO.asBigDecimal("QTDNEG"), itensPneus.size(), itemVO.asString("Produto.DESCRPROD")));
                }

                //ENTRADA
                if ("E".equals(topVO.asString("TIPATUALPNEU"))) {

                    // The source location must be one of the company's configured locations, tried
                    // in order: CODLOCDES, CODLOCEST, CODLOCREC, CODLOCSUC, then
                    // AD_CODLOCALTRANSITO. Comparison uses BigDecimal.equals, so scale counts as
                    // well as value.
                    boolean localCorreto = false;
                    localCorreto = itemVO.asBigDecimal("CODLOCALORIG").equals(empresaVO.asBigDecimal("CODLOCDES"));

                    if (!localCorreto)
                        localCorreto = itemVO.asBigDecimal("CODLOCALORIG").equals(empresaVO.asBigDecimal("CODLOCEST"));
                    if (!localCorreto)
                        localCorreto = itemVO.asBigDecimal("CODLOCALORIG").equals(empresaVO.asBigDecimal("CODLOCREC"));
                    if (!localCorreto)
                        localCorreto = itemVO.asBigDecimal("CODLOCALORIG").equals(empresaVO.asBigDecimal("CODLOCSUC"));
                    // The transit location is consulted only when the company VO exposes that
                    // property, so companies without the column skip this candidate instead of
                    // failing.
                    if (!localCorreto && empresaVO.containsProperty("AD_CODLOCALTRANSITO"))
                        localCorreto = itemVO.asBigDecimal("CODLOCALORIG").equals(empresaVO.asBigDecimal("AD_CODLOCALTRANSITO"));
                    if (!localCorreto)
                        throw new Exception(String.format(
                                "Não será possível inserir o Pneu no local (%s), pois este local não está configurado no cadastro de Empresas.",
                                itemVO.asBigDecimal("CODLOCALORIG")));

                    // The product must keep stock by control list (TIPCONTEST = "S"), because
                    // CONTROLE on the item becomes the tyre STATUS and drives the retread counting
                    // below.
                    DynamicVO prodVO = itemVO.asDymamicVO("Produto");
                    if (!"S".equals(prodVO.asString("TIPCONTEST")))
                        throw new Exception(String.format(
                                "Não será possível inserir o Pneu (cód. produto: %s), pois este produto não possui controle adicional de estoque por lista.\n" +
                                        "Configure o produto para utilizar controle pela lista: NOVO, USADO, REC. NOVO, REC. USADO",
                                prodVO.asBigDecimal("CODPROD")));

                    for (DynamicVO voItemPneu : itensPneus) {

                        // Fire numbers are trimmed before lookup and before storing, so padded
                        // values on the item match the register. If several register rows share a
                        // number, the first returned is used.
                        Collection<PersistentLocalEntity> persistentPneus = dwfEntityFacade.findByDynamicFinder(
                                new FinderWrapper("TcfCadastroPneu", "this.NUMEROFOGO = ?",
                                        new Object[]{voItemPneu.asString("NUMEROFOGO").trim()}));

                        // Unknown fire number: a new tyre is registered with this note and item as
                        // its purchase reference (NUNOTACPA/ITEMNFCPA). That reference is what a
                        // later re-run and beforeDelete use to recognise it.
                        if (persistentPneus.size() == 0) {

                            DynamicVO pneuVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("TcfCadastroPneu");

                            pneuVO.setProperty("NUNOTACPA", voItemPneu.asBigDecimal("NUNOTA"));
                            pneuVO.setProperty("ITEMNFCPA", voItemPneu.asBigDecimal("SEQUENCIA"));

                            pneuVO.setProperty("CODPROD", voItemPneu.asBigDecimal("CODPROD"));
                            pneuVO.setProperty("CODLOCAL", itemVO.asBigDecimal("CODLOCALORIG"));
                            pneuVO.setProperty("STATUS", itemVO.asString("CONTROLE"));
                            pneuVO.setProperty("CODEMP", vo.asBigDecimal("CODEMP"));
                            pneuVO.setProperty("NUMEROFOGO", voItemPneu.asString("NUMEROFOGO").trim());
                            pneuVO.setProperty("DOT", voItemPneu.asString("DOT"));

                            pneuVO.setProperty("MARCA", prodVO.asString("MARCA"));
                            pneuVO.setProperty("CODMARCA", prodVO.asBigDecimal("CODMARCA"));
                            pneuVO.setProperty("CODDIMENSAO", prodVO.asBigDecimal("CODDIMENSAO"));
                            pneuVO.setProperty("MODELO", prodVO.asString("COMPLDESC"));

                            pneuVO.setProperty("ESTOQUE", BigDecimal.ONE);

                            pneuVO.setProperty("SULCO", voItemPneu.asBigDecimal("SULCO"));

                            // A NOVO or USADO tyre starts with zero retreads. Any other control
                            // value, such as REC. NOVO, is registered as already retreaded once.
                            if ("NOVO".equals(itemVO.asString("CONTROLE")) || "USADO".equals(itemVO.asString("CONTROLE")))
                                pneuVO.setProperty("QTDREC", BigDecimal.ZERO);
                            else
                                pneuVO.setProperty("QTDREC", BigDecimal.ONE);

                            // NUPNEU is read back from pneuVO right after createEntity, so the
                            // life and history rows take whatever key the VO holds once creation
                            // returns.
                            dwfEntityFacade.createEntity("TcfCadastroPneu", (EntityVO) pneuVO);

                            //Gravando a 1a vida
                            DynamicVO vidaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("TcfVidasPneu");
                            // Life 1 always points to this note item and its tread (CODBANDAROD).
                            vidaVO.setProperty("NUPNEU", pneuVO.asBigDecimal("NUPNEU"));
                            vidaVO.setProperty("CODVIDA", BigDecimal.ONE);
                            vidaVO.setProperty("NUNOTA", voItemPneu.asBigDecimal("NUNOTA"));
                            vidaVO.setProperty("SEQNOTA", voItemPneu.asBigDecimal("SEQUENCIA"));
                            vidaVO.setProperty("CODBANDAROD", voItemPneu.asBigDecimal("CODBANDAROD"));
                            dwfEntityFacade.createEntity("TcfVidasPneu", (EntityVO) vidaVO);

                            // A tyre registered with QTDREC 1 also gets life 2 on the same note
                            // item, so its number of lives equals QTDREC + 1 (1 retread gives
                            // lives 1 and 2).
                            if (pneuVO.asInt("QTDREC") > 0) {
                                //Gravando segunda vida já que foi recapado
                                vidaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("TcfVidasPneu");
                                vidaVO.setProperty("NUPNEU", pneuVO.asBigDecimal("NUPNEU"));
                                vidaVO.setProperty("CODVIDA", BigDecimal.valueOf(2));
                                vidaVO.setProperty("NUNOTA", voItemPneu.asBigDecimal("NUNOTA"));
                                vidaVO.setProperty("SEQNOTA", voItemPneu.asBigDecimal("SEQUENCIA"));
                                vidaVO.setProperty("CODBANDAROD", voItemPneu.asBigDecimal("CODBANDAROD"));
                                dwfEntityFacade.createEntity("TcfVidasPneu", (EntityVO) vidaVO);
                            }

                            // The history row uses the header company and note, the tyre's new
                            // location and status, and the entry event that the helper derives
                            // from that location.
                            BigDecimal codEmp = empresaVO.asBigDecimal("CODEMP");
                            BigDecimal nuNota = vo.asBigDecimal("NUNOTA");
                            Timestamp dtMovimentacao = TimeUtils.getNow();

                            BigDecimal nuPneu = pneuVO.asBigDecimal("NUPNEU");
                            BigDecimal codLocalOrig = pneuVO.asBigDecimal("CODLOCAL");
                            BigDecimal sulcoOrig = pneuVO.asBigDecimal("SULCO");
                            BigDecimal codEventoOrig = ControlePneusHelper.getEventoEntradaFromCodLocal(codLocalOrig, empresaVO);
                            String statusOrig = pneuVO.asString("STATUS");

                            ControlePneusHelper.salvarHistoricoMovimento(nuPneu, codEventoOrig, null, null, null, null,
                                    sulcoOrig, null, dtMovimentacao, null, null, nuNota, codEmp,
                                    codLocalOrig, statusOrig);

                        } else {

                            // Known fire number: the tyre is restocked instead of created.
                            PersistentLocalEntity persistentPneu = persistentPneus.iterator().next();
                            DynamicVO pneuVO = (DynamicVO) persistentPneu.getValueObject();

                            // When this very note item is already the tyre's purchase reference,
                            // the tyre is skipped. Without this, a repeated confirmation of the
                            // note would fail on the stock check below.
                            if (voItemPneu.asBigDecimal("NUNOTA").equals(pneuVO.asBigDecimal("NUNOTACPA"))
                                    && voItemPneu.asBigDecimal("SEQUENCIA").equals(pneuVO.asBigDecimal("ITEMNFCPA")))
                                continue;

                            // A tyre still in stock cannot be entered again. Only tyres that left
                            // stock (ESTOQUE 0) can come back.
                            if (pneuVO.asInt("ESTOQUE") > 0)
                                throw new Exception(String.format("Não será possível realizar a entrada no número de fogo %s, pois ele já existe no Estoque.",
                                        voItemPneu.asString("NUMEROFOGO").trim()));

                            pneuVO.setProperty("CODPROD", voItemPneu.asBigDecimal("CODPROD"));
                            pneuVO.setProperty("CODEMP", vo.asBigDecimal("CODEMP"));
                            pneuVO.setProperty("CODLOCAL", itemVO.asBigDecimal("CODLOCALORIG"));
                            pneuVO.setProperty("STATUS", itemVO.asString("CONTROLE"));

                            pneuVO.setProperty("MARCA", prodVO.asString("MARCA"));
                            pneuVO.setProperty("MODELO", prodVO.asString("COMPLDESC"));
                            pneuVO.setProperty("ESTOQUE", BigDecimal.ONE);


                            // DOT is overwritten only when the item supplies one, so a blank DOT
                            // does not erase the stored value.
                            if (StringUtils.isNotEmpty(voItemPneu.asString("DOT"))) {
                                pneuVO.setProperty("DOT", voItemPneu.asString("DOT"));
                            }

                            pneuVO.setProperty("SULCO", voItemPneu.asBigDecimal("SULCO"));


                            // With a NOVO or USADO item, the retread count is reset unless the
                            // note's TOP is registered as a tyre-transfer TOP. Registered TOPs
                            // keep the current count and lives.
                            if ("NOVO".equals(itemVO.asString("CONTROLE")) || "USADO".equals(itemVO.asString("CONTROLE"))) {
                                /* Caso esteja com o Controle do tipo NOVO ou USADO e possua uma trasnferência feita por esta
                                 rotina não devemos setar a QTDREC para 0 está válido para transferências de RECAPE -> ENTRADA NO ESTOQUE*/
                                Collection<DynamicVO> tops = dwfEntityFacade.findByDynamicFinderAsVO(
                                        new FinderWrapper("TcfTopTransferenciaPneus", "this.CODTIPOPER = ?", new Object[]{vo.asBigDecimal("CODTIPOPER")}));

                                // Resetting to zero retreads re-points life 1 at this note item.
                                // incluirAtualizarVidaPneu creates life 1 if it is missing.
                                if (tops.size() == 0) {
                                    pneuVO.setProperty("QTDREC", BigDecimal.ZERO);
                                    incluirAtualizarVidaPneu(dwfEntityFacade, voItemPneu, pneuVO, BigDecimal.ONE);
                                }
                            } else if ("REC. NOVO".equals(itemVO.asString("CONTROLE"))) {
                                // A REC. NOVO entry adds one retread. Control values not handled
                                // here, such as REC. USADO, leave QTDREC and the lives unchanged.
                                pneuVO.setProperty("QTDREC", pneuVO.asBigDecimalOrZero("QTDREC").add(BigDecimal.ONE));
                                // The life code is the new QTDREC plus one. Example: QTDREC 1
                                // becomes 2, and life 3 is created or updated for this note item.
                                incluirAtualizarVidaPneu(dwfEntityFacade, voItemPneu, pneuVO, pneuVO.asBigDecimalOrZero("QTDREC").add(BigDecimal.ONE));
                            }

                            // Writing the VO back through the persistent entity is what saves the
                            // changes. Setting properties on pneuVO alone is not enough.
                            persistentPneu.setValueObject((EntityVO) pneuVO);

                            BigDecimal codEmp = empresaVO.asBigDecimal("CODEMP");
                            BigDecimal nuNota = vo.asBigDecimal("NUNOTA");
                            Timestamp dtMovimentacao = TimeUtils.getNow();

                            BigDecimal nuPneu = pneuVO.asBigDecimal("NUPNEU");
                            BigDecimal codLocalOrig = pneuVO.asBigDecimal("CODLOCAL");
                            BigDecimal sulcoOrig = pneuVO.asBigDecimal("SULCO");
                            // The event is chosen from the tyre's new location, which was just set
                            // to the item's source location.
                            BigDecimal codEventoOrig = ControlePneusHelper.getEventoEntradaFromCodLocal(codLocalOrig, empresaVO);

                            String statusOrig = pneuVO.asString("STATUS");

                            ControlePneusHelper.salvarHistoricoMovimento(nuPneu, codEventoOrig, null, null, null, null,
                                    sulcoOrig, null, dtMovimentacao, null, null, nuNota, codEmp,
                                    codLocalOrig, statusOrig);

                        }
                    } //ENTRADA

                } else if ("B".equals(topVO.asString("TIPATUALPNEU"))) {  //SAIDA

                    // Exit branch: every fire number must already be registered, be in stock, be
                    // off any vehicle and sit at the item's location. Only then is it marked as
                    // left through this note item.
                    for (DynamicVO voItemPneu : itensPneus) {
                        Collection<PersistentLocalEntity> persistentPneus = dwfEntityFacade.findByDynamicFinder(
                                new FinderWrapper("TcfCadastroPneu", "this.NUMEROFOGO = ?",
                                        new Object[]{voItemPneu.asString("NUMEROFOGO").trim()}));

                        if (persistentPneus.size() == 0)
                            throw new Exception(String.format(
                                    "Não será possível realizar a saída do Pneu (%s), pois não foi localizado Pneu com este número de fogo.",
                                    voItemPneu.asString("NUMEROFOGO").trim()));

                        PersistentLocalEntity persistentPneu = persistentPneus.iterator().next();
                        DynamicVO pneuVO = (DynamicVO) persistentPneu.getValueObject();

                        // Same idempotence as on entry: a tyre whose exit reference is already
                        // this note item is skipped on a repeated confirmation.
                        if (voItemPneu.asBigDecimal("NUNOTA").equals(pneuVO.asBigDecimal("NUNOTASAI"))
                                && voItemPneu.asBigDecimal("SEQUENCIA").equals(pneuVO.asBigDecimal("ITEMNFSAI")))
                            continue;

                        // ESTOQUE 0 means the tyre already left stock, so a second exit is
                        // refused.
                        if (pneuVO.asInt("ESTOQUE") == 0)
                            throw new Exception(String.format("Não será possível realizar a saída do Pneu (%s), pois ele não se encontra em Estoque.",
                                    voItemPneu.asString("NUMEROFOGO").trim()));

                        // A tyre mounted on a vehicle (non-zero CODVEICULO) must be dismounted
                        // before it can leave through a note.
                        if (pneuVO.asInt("CODVEICULO") != 0)
                            throw new Exception(String.format("Não será possível realizar a saída do Pneu (%s), pois ele esta vinculado ao veículo %s.",
                                    voItemPneu.asString("NUMEROFOGO").trim(), pneuVO.asBigDecimal("CODVEICULO")));

                        // Both sides go through asBigDecimalOrZero, so a missing location on
                        // either side compares as zero instead of failing. Example: tyre at 0 and
                        // note at 0 pass the check.
                        if (!pneuVO.asBigDecimalOrZero("CODLOCAL").equals(itemVO.asBigDecimalOrZero("CODLOCALORIG"))) {
                            throw new Exception(String.format(
                                    "Não será possível realizar a saída do Pneu (%s), pois ele não se encontra no local informado na nota. Local do pneu: %s, local da nota/requisição: %s",
                                    voItemPneu.asString("NUMEROFOGO").trim(), pneuVO.asBigDecimalOrZero("CODLOCAL"),
                                    itemVO.asBigDecimalOrZero("CODLOCALORIG")));
                        }


                        // CODLOCAL is set to the value it was just checked to equal. The tyre
                        // keeps its location and only gains the exit reference.
                        pneuVO.setProperty("NUNOTASAI", voItemPneu.asBigDecimal("NUNOTA"));
                        pneuVO.setProperty("CODLOCAL", itemVO.asBigDecimal("CODLOCALORIG"));
                        pneuVO.setProperty("ITEMNFSAI", voItemPneu.asBigDecimal("SEQUENCIA"));

                        // ESTOQUE 0 is what lets a later entry note bring this tyre back (see the
                        // ESTOQUE > 0 check on entry).
                        pneuVO.setProperty("ESTOQUE", BigDecimal.ZERO);

                        persistentPneu.setValueObject((EntityVO) pneuVO);

                        BigDecimal codEmp = empresaVO.asBigDecimal("CODEMP");
                        BigDecimal nuNota = vo.asBigDecimal("NUNOTA");
                        Timestamp dtMovimentacao = TimeUtils.getNow();

                        BigDecimal nuPneu = pneuVO.asBigDecimal("NUPNEU");
                        BigDecimal codLocalDest = pneuVO.asBigDecimal("CODLOCAL");
                        BigDecimal sulcoDest = voItemPneu.asBigDecimal("SULCO");
                        BigDecimal codEventoDest = ControlePneusHelper.getEventoSaidaFromCodLocal(codLocalDest, empresaVO);
                        String statusDest = pneuVO.asString("STATUS");

                        ControlePneusHelper.salvarHistoricoMovimento(nuPneu, codEventoDest, null, null, null, null, sulcoDest,
                                null, dtMovimentacao, null, null, nuNota, codEmp,
                                codLocalDest, statusDest);
                    }
                } else if ("A".equals(topVO.asString("TIPATUALPNEU")) && !isControlePneus) { //TRANSFERENCIA

                    // Transfer branch, skipped while the session's tyre-control switch is on. The
                    // tyres move from the origin item's data to the destination item's location,
                    // status and company, and each move gets an exit and an entry history row.
                    DynamicVO itemDestinoVO = null;

                    BigDecimal codEmp = empresaVO.asBigDecimal("CODEMP");
                    BigDecimal nuNota = vo.asBigDecimal("NUNOTA");
                    Timestamp dtMovimentacao = TimeUtils.getNow();

                    /* O item de destino da transferência possui a sequência negativa do item de origem */
                    FinderWrapper finderDest = new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.SEQUENCIA = ?",
                            new Object[]{vo.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA").negate()});
                    // The destination line shares the note and carries the negated sequence.
                    // Example: origin item 3 is paired with item -3 of the same note.
                    Collection<DynamicVO> itensDest = dwfEntityFacade.findByDynamicFinderAsVO(finderDest);

                    // Without a destination line, the tyre is re-stamped with the origin item's
                    // own company, location and control.
                    if (itensDest.size() > 0) {
                        itemDestinoVO = itensDest.iterator().next();
                    }

                    // Fire numbers that are not registered are skipped silently here, unlike the
                    // exit branch, which throws.
                    for (DynamicVO voItemPneu : itensPneus) {

                        Collection<PersistentLocalEntity> persistentPneus = dwfEntityFacade.findByDynamicFinder(
                                new FinderWrapper("TcfCadastroPneu", "this.NUMEROFOGO = ?",
                                        new Object[]{voItemPneu.asString("NUMEROFOGO").trim()}));

                        if (persistentPneus.size() > 0) {

                            PersistentLocalEntity persistentPneu = persistentPneus.iterator().next();
                            DynamicVO pneuVO = (DynamicVO) persistentPneu.getValueObject();

                            // The origin values are captured before any setProperty below. They
                            // describe where the tyre was, for the exit history row.
                            BigDecimal nuPneu = pneuVO.asBigDecimal("NUPNEU");
                            BigDecimal codLocalOrig = pneuVO.asBigDecimal("CODLOCAL");
                            BigDecimal sulcoOrig = pneuVO.asBigDecimal("SULCO");
                            BigDecimal codEventoOrig = ControlePneusHelper.getEventoSaidaFromCodLocal(codLocalOrig, empresaVO);
                            String statusOrig = pneuVO.asString("STATUS");

                            // With a destination line, the tyre's company becomes CODEMPNEGOC from
                            // the header. Both history rows below still record the header company
                            // CODEMP.
                            if (itemDestinoVO != null) {
                                pneuVO.setProperty("CODEMP", vo.asBigDecimal("CODEMPNEGOC"));
                                pneuVO.setProperty("CODLOCAL", itemDestinoVO.asBigDecimal("CODLOCALORIG"));
                                pneuVO.setProperty("STATUS", itemDestinoVO.asString("CONTROLE"));

                            } else {
                                pneuVO.setProperty("CODEMP", vo.asBigDecimal("CODEMP"));
                                pneuVO.setProperty("CODLOCAL", itemVO.asBigDecimal("CODLOCALORIG"));
                                pneuVO.setProperty("STATUS", itemVO.asString("CONTROLE"));
                            }

                            // Read after the updates above, so these are the destination values
                            // used by the entry history row.
                            BigDecimal codLocalDest = pneuVO.asBigDecimal("CODLOCAL");
                            BigDecimal sulcoDest = voItemPneu.asBigDecimal("SULCO");
                            BigDecimal codEventoDest = ControlePneusHelper.getEventoEntradaFromCodLocal(codLocalDest, empresaVO);
                            String statusDest = pneuVO.asString("STATUS");

                            // The tyre is saved before the two history rows. The exit row then
                            // uses the captured origin values and the entry row the new ones, both
                            // with the same timestamp.
                            persistentPneu.setValueObject((EntityVO) pneuVO);

                            //Salvando movimento de saída do local anterior.
                            ControlePneusHelper.salvarHistoricoMovimento(nuPneu, codEventoOrig, null, null, null, null,
                                    sulcoOrig,
                                    null, dtMovimentacao, null, null, nuNota, codEmp,
                                    codLocalOrig, statusOrig);

                            //Salvando movimento de entrada do novo local.
                            ControlePneusHelper.salvarHistoricoMovimento(nuPneu, codEventoDest, null, null, null, null,
                                    sulcoDest,
                                    null, dtMovimentacao, null, null, nuNota, codEmp,
                                    codLocalDest, statusDest);

                        }
                    }//FOR

                } //TRANSFERENCIA
            } //FOR ITEM NOTA
        }
    }


    /**
     * Runs after the confirmed header is saved. It is guarded like beforeUpdate but with its own
     * session flag, so the transfer back to stock happens once per session.
     */
    @Override
    public void afterUpdate(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        boolean isConfirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", false);
        // Because CHAVE_SESSAO_AFTER_CONFIRMAR differs from CHAVE_SESSAO_CONFIRMOU, the
        // beforeUpdate flag does not block this stage, and the reverse also holds.
        boolean passouAqui = JapeSession.getPropertyAsBoolean(CHAVE_SESSAO_AFTER_CONFIRMAR, false);

        if (isConfirmando && !passouAqui) {

            // Set before transferirParaEstoque, whose generated transfer notes are confirmed and
            // updated within the same session.
            JapeSession.putProperty(CHAVE_SESSAO_AFTER_CONFIRMAR, true);

            transferirParaEstoque(dwfEntityFacade, vo);

        }
    }

    /**
     * For notes whose TOP is registered in TcfTopTransferenciaPneus, moves each of the note's
     * tyres to the company's entry location as REC. NOVO. It generates and confirms one transfer
     * note per tyre, records the exit and entry history, adds a retread and opens the next life.
     */
    private void transferirParaEstoque(EntityFacade dwfEntityFacade, DynamicVO vo) throws Exception {
        Collection<PersistentLocalEntity> tops = dwfEntityFacade.findByDynamicFinder(
                new FinderWrapper("TcfTopTransferenciaPneus", "this.CODTIPOPER = ?", new Object[]{vo.asBigDecimal("CODTIPOPER")}));

        // TOPs not registered for tyre transfer return here, and all checks below are skipped.
        if (tops.size() == 0)
            return;

        DynamicVO topVO = vo.asDymamicVO("TipoOperacao");
        // A TOP that postpones stock updates to confirmation (ADIARATUALEST = "S") is rejected
        // before anything is changed.
        if ("S".equals(topVO.asString("ADIARATUALEST")))
            throw new Exception(String.format(
                    "Para que a rotina de controle de pneus consiga realizar a transferência para o local correto a TOP %s precisa estar com o campo 'Atualizar Estoq.a partir da Confirmação' configurada como 'Não'",
                    topVO.asBigDecimal("CODTIPOPER")));

        DynamicVO empresaVO = vo.asDymamicVO("Empresa");

        // The destination is the location the helper returns for type "E" and this company. The
        // new status is always REC. NOVO.
        BigDecimal codLocalDest = ControlePneusHelper.getCodLocal("E", empresaVO);
        String newStatus = "REC. NOVO";

        BigDecimal codEmp = empresaVO.asBigDecimal("CODEMP");
        Timestamp dtMovimentacao = TimeUtils.getNow();


        // The note's TOP must differ from the company's CODTOPTRANSF, the TOP used for the
        // transfer notes generated below. Both sides are compared as int.
        if(topVO.asInt("CODTIPOPER") == empresaVO.asInt("CODTOPTRANSF")){
            throw new Exception(String.format(
                    "Não se deve configurar a TOP %s usada nas transferências na tela Configuração Gestão de Frotas, aba 'TOP's Gerar Transferência Pneus.'",
                    topVO.asBigDecimal("CODTIPOPER"))
            );
        }

        // Unlike incluirPneus, every item of the note is read, including negative sequences, with
        // no product filter. Items without TcfItemPneu rows simply produce no work.
        Collection<DynamicVO> itens = dwfEntityFacade.findByDynamicFinderAsVO(
                new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[]{vo.asBigDecimal("NUNOTA")})
        );
        // One helper instance, built with the current service context, generates every transfer
        // note in this loop.
        ControlePneusHelper controlePneusHelper = new ControlePneusHelper(dwfEntityFacade, ServiceContext.getCurrent());

        /* Para cada número de fogo dos itens, gera uma transferência do pneu para o local de estoque
        com o status REC. NOVO e atualiza a QTDREC deste pneu.
         */

        for (DynamicVO itemVO : itens) {

            // The fire numbers of each item come from TcfItemPneu by note and sequence.
            Collection<DynamicVO> pneus = dwfEntityFacade.findByDynamicFinderAsVO(
                    new FinderWrapper("TcfItemPneu", "this.NUNOTA = ? AND this.SEQUENCIA = ?", new Object[]{vo.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA")})
            );

            // The product is read once per item and passed to every transfer generated for that
            // item's tyres.
            DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{itemVO.asBigDecimal("CODPROD")});

            for (DynamicVO itemPneuVO : pneus) {

                String numeroFogo = itemPneuVO.asString("NUMEROFOGO");
                BigDecimal sulco = itemPneuVO.asBigDecimal("SULCO");

                // The lookup trims the fire number. The untrimmed value goes into the error
                // message and the transfer call below.
                Collection<PersistentLocalEntity> pneusPersistent = dwfEntityFacade.findByDynamicFinder(
                        new FinderWrapper("TcfCadastroPneu", "this.NUMEROFOGO = ? ", new Object[]{numeroFogo.trim()}));


                // Unlike the transfer branch of incluirPneus, a fire number missing from the
                // register aborts the whole operation here.
                if (pneusPersistent.size() == 0) {
                    throw new Exception(String.format("Não foi localizado o pneu %s. Verifique.", numeroFogo));
                }

                PersistentLocalEntity persistentPneu = pneusPersistent.iterator().next();
                DynamicVO pneuVO = (DynamicVO) persistentPneu.getValueObject();

                BigDecimal nuPneu = pneuVO.asBigDecimal("NUPNEU");

                // The transfer goes from the tyre's current status and location to REC. NOVO at
                // the entry location. The returned NUNOTA identifies the new transfer note, which
                // the history rows and the confirmation below refer to instead of the original
                // note.
                BigDecimal nuNota = controlePneusHelper.incluirTransferencia(produtoVO, codEmp, null, numeroFogo, pneuVO.asString("STATUS"), newStatus, pneuVO.asBigDecimal("CODLOCAL"), codLocalDest, null);

                Collection<PersistentLocalEntity> itemPersistent = dwfEntityFacade.findByDynamicFinder(
                        new FinderWrapper("ItemNota", "this.NUNOTA = ? ", new Object[]{nuNota})
                );

                // A generated transfer note without items is treated as a failure before any
                // history is written.
                if (itemPersistent.size() == 0)
                    throw new Exception(String.format("Não foi encontrado itens para a transferência Nro.Único: %s. Verifique.", nuNota.toString()));


                // The exit row records the tyre's old location and status. These are read from
                // pneuVO here, before the setProperty calls further down replace them.
                ControlePneusHelper.salvarHistoricoMovimento(nuPneu, ControlePneusHelper.EVENTO_SAIDA_RECAPE, null, null, null,
                        null, sulco, null, dtMovimentacao, null, null, nuNota, codEmp, pneuVO.asBigDecimal("CODLOCAL"), pneuVO.asString("STATUS"));

                ControlePneusHelper.salvarHistoricoMovimento(nuPneu, ControlePneusHelper.EVENTO_ENTRADA_ESTOQUE, null, null, null,
                        null, sulco, null, dtMovimentacao, null, null, nuNota, codEmp, codLocalDest, newStatus);

                // After the move, the tyre belongs to the header company and is detached from any
                // vehicle, axle, position and previous odometer reading.
                pneuVO.setProperty("CODEMP", codEmp);
                pneuVO.setProperty("STATUS", newStatus);
                pneuVO.setProperty("CODLOCAL", codLocalDest);
                pneuVO.setProperty("KMANT", null);
                pneuVO.setProperty("CODVEICULO", null);
                pneuVO.setProperty("NOMEEIXO", null);
                pneuVO.setProperty("NOMEPOSICAO", null);
                // Example: a tyre with QTDREC 2 ends with QTDREC 3, and the next line creates or
                // updates life 4 for this tyre item.
                pneuVO.setProperty("QTDREC", pneuVO.asBigDecimalOrZero("QTDREC").add(BigDecimal.ONE));

                // The life is tied to the original note's TcfItemPneu row (its NUNOTA, SEQUENCIA
                // and CODBANDAROD), not to the generated transfer note.
                incluirAtualizarVidaPneu(dwfEntityFacade, itemPneuVO, pneuVO, pneuVO.asBigDecimalOrZero("QTDREC").add(BigDecimal.ONE));

                persistentPneu.setValueObject((EntityVO) pneuVO);

                // The transfer note is confirmed only after the tyre register is saved, once per
                // tyre.
                ControlePneusHelper.confirmaNota(nuNota);

            }
        }
    }

    /**
     * Before a note is deleted, undoes its tyre stock effects, clears references to it from trips,
     * service orders, fuelings and call-center occurrences, and removes tyres, history and call
     * centers that belong only to it. Some checks throw only after earlier steps have already
     * changed rows.
     */
    @Override
    public void beforeDelete(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        // This session value is put in place before any TcfItemPneu row is removed below, so it is
        // in effect during those removals.
        JapeSession.putProperty("validar.exclusao.pneus", false);

        // Every fire-number row of the note is removed, whatever the TOP. Only the stock reversal
        // depends on TIPATUALPNEU.
        Collection<PersistentLocalEntity> pneus = dwfEntityFacade.findByDynamicFinder(
                new FinderWrapper("TcfItemPneu", "this.NUNOTA = ?", new Object[]{vo.asBigDecimal("NUNOTA")}));

        DynamicVO topVO = vo.asDymamicVO("TipoOperacao");

        for (PersistentLocalEntity persistentPneu : pneus) {

            DynamicVO itemPneuVO = (DynamicVO) persistentPneu.getValueObject();


            // Exit notes ("B") put their tyres back in stock. Entry notes ("E") take them out and
            // undo one retread when any is counted. Transfers ("A") change nothing on the
            // register.
            if (topVO.asString("TIPATUALPNEU") != null) {
                Collection<PersistentLocalEntity> cadastroPneus = dwfEntityFacade.findByDynamicFinder(
                        new FinderWrapper("TcfCadastroPneu", "this.NUMEROFOGO = ?", new Object[]{itemPneuVO.asString("NUMEROFOGO").trim()})
                );
                for (PersistentLocalEntity cadastroPneu : cadastroPneus) {

                    DynamicVO cadastroPneuVO = (DynamicVO) cadastroPneu.getValueObject();

                    // Every register row carrying the trimmed fire number is updated, not just the
                    // first.
                    if ("B".equals(topVO.asString("TIPATUALPNEU"))) {
                        cadastroPneuVO.setProperty("ESTOQUE", BigDecimal.ONE);
                        cadastroPneu.setValueObject((EntityVO) cadastroPneuVO);
                    } else if ("E".equals(topVO.asString("TIPATUALPNEU"))) {
                        // QTDREC never goes below zero. Example: 1 becomes 0, while 0 stays 0.
                        if (cadastroPneuVO.asInt("QTDREC") > 0) {
                            cadastroPneuVO.setProperty("QTDREC", cadastroPneuVO.asBigDecimalOrZero("QTDREC").subtract(BigDecimal.ONE));
                        }
                        cadastroPneuVO.setProperty("ESTOQUE", BigDecimal.ZERO);
                        cadastroPneu.setValueObject((EntityVO) cadastroPneuVO);
                    }
                }
            }

            // The fire-number row is removed after its register rows are adjusted, so its
            // NUMEROFOGO is still available for the lookup.
            persistentPneu.remove();
        }

        //Removendo o vínculo de nota e conhecimento na viagem (TmsNotas),
        Collection<PersistentLocalEntity> notasViagem = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("TmsNotas",
                "this.NUNOTACTE = ?", new Object[]{vo.asBigDecimal("NUNOTA")}));
        // This session value is put in place before the trip notes below are updated.
        JapeSession.putProperty("me.handz.pode.atualizar.valor.frete", false);

        // Trip records that reference this note through NUNOTACTE are kept and only unlinked.
        for (PersistentLocalEntity nota : notasViagem) {
            DynamicVO notaVO = (DynamicVO) nota.getValueObject();
            notaVO.setProperty("NUNOTACTE", null);
            nota.setValueObject((EntityVO) notaVO);
        }


        //Removendo vínculo com OS
        Collection<PersistentLocalEntity> ordemServico = dwfEntityFacade.findByDynamicFinder(
                new FinderWrapper("TcfOrdemServico", "this.NUNOTA = ?", new Object[]{vo.asBigDecimal("NUNOTA")}));

        // Service orders, their products and their services are all detached. Products and
        // services also lose their item sequence.
        Collection<PersistentLocalEntity> produtosOS = dwfEntityFacade.findByDynamicFinder(
                new FinderWrapper("TcfProdutos", "this.NUNOTA = ?", new Object[]{vo.asBigDecimal("NUNOTA")}));

        Collection<PersistentLocalEntity> servicosOS = dwfEntityFacade.findByDynamicFinder(
                new FinderWrapper("TcfServicos", "this.NUNOTA = ?", new Object[]{vo.asBigDecimal("NUNOTA")}));

        for (PersistentLocalEntity ordem : ordemServico) {
            DynamicVO ordemServVO = (DynamicVO) ordem.getValueObject();
            ordemServVO.setProperty("NUNOTA", null);
            ordem.setValueObject((EntityVO) ordemServVO);
        }

        for (PersistentLocalEntity produto : produtosOS) {
            DynamicVO prodOsVO = (DynamicVO) produto.getValueObject();
            prodOsVO.setProperty("NUNOTA", null);
            prodOsVO.setProperty("SEQNOTA", null);
            produto.setValueObject((EntityVO) prodOsVO);
        }

        for (PersistentLocalEntity servicos : servicosOS) {
            DynamicVO servOsVO = (DynamicVO) servicos.getValueObject();
            servOsVO.setProperty("NUNOTA", null);
            servOsVO.setProperty("SEQNOTA", null);
            servicos.setValueObject((EntityVO) servOsVO);
        }

        // Tyres whose purchase reference is this note are deleted only when this note is their
        // sole history. A tyre on a vehicle or with movements from other notes blocks the delete.
        Collection<PersistentLocalEntity> cadastroPneus = dwfEntityFacade.findByDynamicFinder(
                new FinderWrapper("TcfCadastroPneu", "this.NUNOTACPA = ?", new Object[]{vo.asBigDecimal("NUNOTA")})
        );

        for (PersistentLocalEntity pneu : cadastroPneus) {
            DynamicVO pneuVO = (DynamicVO) pneu.getValueObject();

            // A tyre mounted on a vehicle (CODVEICULO > 0) stops the delete before its history is
            // inspected.
            if (pneuVO.asInt("CODVEICULO") > 0)
                throw new Exception("Não será possível remover esta nota pois ela possui pneus vínculado a veículos.");

            // Looks for history rows from any other note. A single one keeps the tyre and aborts
            // the delete.
            Collection<PersistentLocalEntity> movimentacoes = dwfEntityFacade.findByDynamicFinder(
                    new FinderWrapper("TcfHistoricoMovimentPneu", "this.NUPNEU = ? AND this.NUNOTAMOV <> ?",
                            new Object[]{pneuVO.asBigDecimal("NUPNEU"), vo.asBigDecimal("NUNOTA")}));


            // The tyre's history from this note is removed before the tyre row itself.
            if (movimentacoes.size() == 0) {
                dwfEntityFacade.removeByCriteria(new FinderWrapper("TcfHistoricoMovimentPneu", "this.NUPNEU = ? AND this.NUNOTAMOV = ?",
                        new Object[]{pneuVO.asBigDecimal("NUPNEU"), vo.asBigDecimal("NUNOTA")}));
                pneu.remove();
            } else {
                throw new Exception(
                        String.format("Não será possível remover esta nota pois o pneu %s possui movimentações.",
                                pneuVO.asString("NUMEROFOGO")));
            }


        }

        // All remaining history rows written for this note, including those of tyres that are not
        // removed, are deleted newest sequence first.
        FinderWrapper finder = new FinderWrapper("TcfHistoricoMovimentPneu", "this.NUNOTAMOV = ?",
                new Object[]{vo.asBigDecimal("NUNOTA")});
        finder.setOrderBy("this.SEQUENCIA DESC");
        Collection<PersistentLocalEntity> transferencias = dwfEntityFacade.findByDynamicFinder(finder);
        for (PersistentLocalEntity transferencia : transferencias) {
            transferencia.remove();
        }

        //Impede a remoção quando o documento está vinculado à composição da viagem
        Collection<DynamicVO> composicao = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsComposicaoCte", "this.NUNOTA = ?",
                new Object[]{vo.asBigDecimal("NUNOTA")}));
        // Any composition row referencing the note aborts on the first row found. This happens
        // after the tyre and link changes above.
        for (DynamicVO composicaoVO: composicao) {
            throw new Exception(String.format("Não será possível cancelar/remover o documento pois ele esta vinculado na aba Composição da Viagem %s da empresa %s.",
                    composicaoVO.asBigDecimal("ORDEMCARGA"),
                    composicaoVO.asBigDecimal("CODEMP"))) ;
        }

        // Fuelings keep their data and only drop the note reference.
        Collection<PersistentLocalEntity> abastecimentos = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("TcfAbastecimento", "this.NUNOTA = ?",
                new Object[]{vo.asBigDecimal("NUNOTA")}));
        for (PersistentLocalEntity abastecimento : abastecimentos) {
            DynamicVO abastecimentoVO = (DynamicVO) abastecimento.getValueObject();
            abastecimentoVO.setProperty("NUNOTA", null);
            abastecimento.setValueObject((EntityVO) abastecimentoVO);
        }

        // Occurrences that reference the note as a complementary document are unlinked.
        Collection<PersistentLocalEntity> ocorrenciasCallCenter = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("TmsOcorrenciasCallCenter", "this.NUNOTACTECOMPL = ?",
                new Object[]{vo.asBigDecimal("NUNOTA")}));
        for (PersistentLocalEntity ocorrencia : ocorrenciasCallCenter) {
            DynamicVO ocorrenciaVO = (DynamicVO) ocorrencia.getValueObject();
            ocorrenciaVO.setProperty("NUNOTACTECOMPL", null);
            ocorrencia.setValueObject((EntityVO) ocorrenciaVO);
        }

        Collection<PersistentLocalEntity> callCenters = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("TmsCallCenter", "this.NUNOTA = ?",
                new Object[]{vo.asBigDecimal("NUNOTA")}));

        // Each call center tied to the note is removed unless one of its occurrences already has a
        // receivable (NUFINREC) or payable (NUFINDESP) financial entry. Any such entry aborts the
        // delete.
        for (PersistentLocalEntity persistentCall : callCenters) {
            DynamicVO callCenterVO = (DynamicVO) persistentCall.getValueObject();
            Collection<DynamicVO> ocorrencias = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsOcorrenciasCallCenter", "this.CODCAL = ?",
                    new Object[]{callCenterVO.asBigDecimal("CODCAL")}));
            for (DynamicVO ocorrenciaVO : ocorrencias) {
                // The receivable check comes first, so an occurrence with both entries reports the
                // receivable message.
                if(ocorrenciaVO.asBigDecimal("NUFINREC") != null)
                    throw new Exception(String.format("Não será possível cancelar/remover o documento pois ele esta vinculado a um Call Center que possui financeiro de Receita gerado. Call Center %s.",
                        callCenterVO.asBigDecimal("CODCAL")));
                if(ocorrenciaVO.asBigDecimal("NUFINDESP") != null)
                    throw new Exception(String.format("Não será possível cancelar/remover o documento pois ele esta vinculado a um Call Center que possui financeiro de Despesa gerado. Call Center %s.",
                            callCenterVO.asBigDecimal("CODCAL")));

            }
            // Removal happens only after every occurrence of this call center passes both checks.
            persistentCall.remove();
        }
    }


    /**
     * Upserts the life numbered codVida for the tyre, keyed by NUPNEU and CODVIDA. Either way the
     * life ends up pointing at the given tyre item's note, sequence and tread.
     */
    private void incluirAtualizarVidaPneu(EntityFacade dwfEntityFacade, DynamicVO voItemPneu, DynamicVO pneuVO, BigDecimal codVida) throws Exception {
        Collection<PersistentLocalEntity> persistents = dwfEntityFacade.findByDynamicFinder(
                new FinderWrapper("TcfVidasPneu", "this.NUPNEU = ? AND this.CODVIDA = ?", new Object[]{pneuVO.asBigDecimal("NUPNEU"), codVida}));
        // A missing life is created with the tyre item's note, sequence and tread.
        if (persistents.size() == 0) {
            DynamicVO vidaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("TcfVidasPneu");
            vidaVO.setProperty("NUPNEU", pneuVO.asBigDecimal("NUPNEU"));
            vidaVO.setProperty("CODVIDA", codVida);
            vidaVO.setProperty("NUNOTA", voItemPneu.asBigDecimal("NUNOTA"));
            vidaVO.setProperty("SEQNOTA", voItemPneu.asBigDecimal("SEQUENCIA"));
            vidaVO.setProperty("CODBANDAROD", voItemPneu.asBigDecimal("CODBANDAROD"));
            dwfEntityFacade.createEntity("TcfVidasPneu", (EntityVO) vidaVO);
        } else {
            // An existing life is re-pointed to this tyre item. If several rows match, only the
            // first returned is updated.
            PersistentLocalEntity persistentVida = persistents.iterator().next();
            DynamicVO vidaVO = (DynamicVO) persistentVida.getValueObject();
            vidaVO.setProperty("NUNOTA", voItemPneu.asBigDecimal("NUNOTA"));
            vidaVO.setProperty("SEQNOTA", voItemPneu.asBigDecimal("SEQUENCIA"));
            vidaVO.setProperty("CODBANDAROD", voItemPneu.asBigDecimal("CODBANDAROD"));
            persistentVida.setValueObject((EntityVO) vidaVO);
        }
    }
}
