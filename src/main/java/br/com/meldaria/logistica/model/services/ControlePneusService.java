/*
 * Serves tyre-control requests, reading a params element from the current service request and
 * writing results into the response body. It covers stock counts per location, a vehicle's
 * composition and axle layout, and moves of tyres between positions, stock, retread, scrap or
 * discard. It also handles ad-hoc events, fire-number generation and a conference report. Each
 * public method opens its own session and closes it in finally. The moving methods share one
 * pattern: find the tyre by fire number, validate its product with buildProdutoVO, create a
 * transfer note through ControlePneusHelper, require items on it, write paired exit and entry
 * history rows, settle kilometres, copy the new location fields onto the tyre and persist it, then
 * confirm the note when one was created.
 */
package br.com.meldaria.logistica.model.services;

import br.com.meldaria.dwf.services.ServiceUtils;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.logistica.helper.ControlePneusHelper;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modulemgr.MGESession;
import br.com.meldaria.report.JasperFacade;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.SessionFile;
import com.meldaria.util.StringUtils;
import com.meldaria.util.UIDGenerator;
import com.meldaria.util.XMLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

import me.handz.utils.ModuloJavaUtils;

import org.jdom.Element;

/**
 * Holds no fields; every method takes what it needs from ServiceContext.getCurrent() and
 * EntityFacadeFactory, so an instance carries no state between calls.
 */
public class ControlePneusService {

    /**
     * Answers qtdEstoque, qtdRecape and qtdSucata for one company by summing free quantity at the
     * three locations getCodLocal returns for the codes E, R and S of that company's row.
     */
    public void getInfoEstoque() throws Exception {
        ServiceContext ctx = ServiceContext.getCurrent();
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

            BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");

            // Without a codEmp attribute the counts are taken for company 1.
            if (codEmp == null) {
                codEmp = BigDecimal.ONE;
            }

            DynamicVO empresaDestVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", new Object[]{codEmp});

            BigDecimal codLocalEst = ControlePneusHelper.getCodLocal("E", empresaDestVO);
            BigDecimal codLocalRec = ControlePneusHelper.getCodLocal("R", empresaDestVO);
            BigDecimal codLocalSuc = ControlePneusHelper.getCodLocal("S", empresaDestVO);

            // Free quantity is ESTOQUE minus RESERVADO, summed only over products that have a row
            // in TCFPNU; for example rows of 10 minus 2 and 5 minus 0 give 13. A location with no
            // matching rows yields a null sum.
            BigDecimal qtdEstoque = NativeSql.getBigDecimal("SUM(EST.ESTOQUE - EST.RESERVADO)", "TGFEST EST", "EST.CODEMP = ? AND EST.CODLOCAL = ? AND EXISTS(SELECT 1 FROM TCFPNU P WHERE P.CODPROD = EST.CODPROD)", new Object[]{codEmp, codLocalEst});

            BigDecimal qtdRecape = NativeSql.getBigDecimal("SUM(EST.ESTOQUE - EST.RESERVADO)", "TGFEST EST", "EST.CODEMP = ? AND EST.CODLOCAL = ? AND EXISTS(SELECT 1 FROM TCFPNU P WHERE P.CODPROD = EST.CODPROD)", new Object[]{codEmp, codLocalRec});

            BigDecimal qtdSucata = NativeSql.getBigDecimal("SUM(EST.ESTOQUE - EST.RESERVADO)", "TGFEST EST", "EST.CODEMP = ? AND EST.CODLOCAL = ? AND EXISTS(SELECT 1 FROM TCFPNU P WHERE P.CODPROD = EST.CODPROD)", new Object[]{codEmp, codLocalSuc});

            // getValueOrZero turns a null sum into 0, so all three attributes are written even for
            // an empty location.
            XMLUtils.addAttributeElement(ctx.getBodyElement(), "qtdEstoque", BigDecimalUtil.getValueOrZero(qtdEstoque));
            XMLUtils.addAttributeElement(ctx.getBodyElement(), "qtdRecape", BigDecimalUtil.getValueOrZero(qtdRecape));
            XMLUtils.addAttributeElement(ctx.getBodyElement(), "qtdSucata", BigDecimalUtil.getValueOrZero(qtdSucata));
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Builds the data for the tyre map: a composicao element listing the head vehicle and its
     * trailers, and an eixos element with one pneu per position of the vehicle's CODTIPRD, filled
     * with the tyre mounted there when there is one.
     */
    public void getInfoVeiculo() throws Exception {
        ServiceContext ctx = ServiceContext.getCurrent();
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

            BigDecimal codVeiculo = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codVeiculo");
            // placa is optional; when absent, the plate of codVeiculo itself, which may be a
            // trailer, decides which veiculo element is marked as selected.
            String placaSelecionada = XMLUtils.getAttributeAsString(paramsElem, "placa");

            DynamicVO veiculoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", new Object[]{codVeiculo});

            String tipoRodado = veiculoVO.asString("CODTIPRD");

            // The axle and position layout is keyed by CODTIPRD, so a vehicle without it cannot be
            // laid out and the request fails here.
            if (tipoRodado == null) {
                throw new Exception("Veículo não possui tipo de rodado configurado.");
            }

            Element composicaoElem = new Element("composicao");

            // The vehicle is searched as the head CODVEICULO first, then as CARRETA1, CARRETA2 and
            // CARRETA3, stopping at the first column with a match, so a trailer finds the
            // composition it belongs to.
            Collection<DynamicVO> composicao = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsComposicao", "this.CODVEICULO = ?", new Object[]{codVeiculo}));

            if (composicao.size() == 0) {
                composicao = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsComposicao", "this.CARRETA1 = ?", new Object[]{codVeiculo}));
                if (composicao.size() == 0) {
                    composicao = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsComposicao", "this.CARRETA2 = ?", new Object[]{codVeiculo}));
                    if (composicao.size() == 0) {
                        composicao = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsComposicao", "this.CARRETA3 = ?", new Object[]{codVeiculo}));
                    }
                }
            }

            BigDecimal codCavalo = null;
            DynamicVO cavaloVO = null;
            DynamicVO composicaoVO = null;

            // Only the first composition found is used. Its CODVEICULO becomes the head vehicle;
            // with no composition the requested vehicle is its own head and only one veiculo
            // element is produced.
            if (composicao.size() > 0) {
                composicaoVO = (DynamicVO) composicao.iterator().next();
                codCavalo = composicaoVO.asBigDecimal("CODVEICULO");
                cavaloVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", new Object[]{codCavalo});
            } else {
                codCavalo = codVeiculo;
                cavaloVO = veiculoVO;
            }

            if (placaSelecionada == null) {
                placaSelecionada = getPlaca(codVeiculo, dwfEntityFacade);
            }

            // The head vehicle is added first, then the trailers in slot order; addComposicao
            // skips empty slots, so a composition with only CARRETA1 filled yields two veiculo
            // elements.
            addComposicao(dwfEntityFacade, composicaoElem, codCavalo, placaSelecionada, cavaloVO);

            if (composicaoVO != null) {
                addComposicao(dwfEntityFacade, composicaoElem, composicaoVO.asBigDecimal("CARRETA1"), placaSelecionada, cavaloVO);
                addComposicao(dwfEntityFacade, composicaoElem, composicaoVO.asBigDecimal("CARRETA2"), placaSelecionada, cavaloVO);
                addComposicao(dwfEntityFacade, composicaoElem, composicaoVO.asBigDecimal("CARRETA3"), placaSelecionada, cavaloVO);
            }

            // Axles come from the CODTIPRD of the vehicle that was asked for, not of the head
            // vehicle, ordered by SEQUENCIA.
            FinderWrapper finderEixos = new FinderWrapper("TcfEixo", "this.CODTIPRD = ?", new Object[]{tipoRodado});
            finderEixos.setOrderBy("this.SEQUENCIA");
            Collection<DynamicVO> eixos = dwfEntityFacade.findByDynamicFinderAsVO(finderEixos);

            Element eixosElem = new Element("eixos");

            for (DynamicVO eixoVO : eixos) {
                Element eixoElem = new Element("eixo");

                XMLUtils.addAttributeElement(eixoElem, "nome", eixoVO.asString("NOMEEIXO"));
                XMLUtils.addAttributeElement(eixoElem, "tipo", eixoVO.asString("TIPOEIXO"));

                FinderWrapper finderPosicoes = new FinderWrapper("TcfPosicao", "this.CODTIPRD = ? AND this.NOMEEIXO = ?", new Object[]{tipoRodado, eixoVO.asString("NOMEEIXO")});
                // Positions are listed in descending SEQUENCIA, and id numbers them from 1 within
                // each axle, restarting for the next axle; two axles of four positions both use
                // ids 1 to 4.
                finderPosicoes.setOrderBy("this.SEQUENCIA DESC");
                Collection<DynamicVO> posicoes = dwfEntityFacade.findByDynamicFinderAsVO(finderPosicoes);

                int id = 1;
                for (DynamicVO posicaoVO : posicoes) {
                    Element pneu = new Element("pneu");

                    // Mounted tyres are matched on the requested vehicle plus the axle and
                    // position names, not on the head vehicle.
                    Collection<DynamicVO> pneus = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TcfCadastroPneu", "this.CODVEICULO = ? AND this.NOMEEIXO = ? AND this.NOMEPOSICAO = ?", new Object[]{codVeiculo, eixoVO.asString("NOMEEIXO"), posicaoVO.asString("NOMEPOSICAO")}));

                    // Two tyres registered on one position abort the whole response with the
                    // combined axle and position name in the message.
                    if (pneus.size() > 1) {
                        String posicao = posicaoVO.asString("NOMEEIXO") + posicaoVO.asString("NOMEPOSICAO");

                        throw new Exception(String.format("Foi localizado mais de um pneu para a posição %s e veículo %s. Verifique.", posicao, codVeiculo));
                    } else if (pneus.size() == 1) {
                        DynamicVO pneuVO = (DynamicVO) pneus.iterator().next();

                        // The shown number appends the retread count when QTDREC is positive:
                        // NUMEROFOGO 123 with QTDREC 2 shows 123/2, while QTDREC 0 shows 123.
                        // mudarPosicao cuts everything from the slash before looking the tyre up.
                        XMLUtils.addAttributeElement(pneu, "numero", pneuVO.asString("NUMEROFOGO") + (pneuVO.asInt("QTDREC") > 0 ? "/" + pneuVO.asInt("QTDREC") : ""));
                        XMLUtils.addAttributeElement(pneu, "sulco", pneuVO.asBigDecimal("SULCO"));
                    }

                    // An empty position still gets a pneu element with eixo, posicao and id, only
                    // without numero and sulco.
                    XMLUtils.addAttributeElement(pneu, "eixo", posicaoVO.asString("NOMEEIXO"));
                    XMLUtils.addAttributeElement(pneu, "posicao", posicaoVO.asString("NOMEPOSICAO"));
                    XMLUtils.addAttributeElement(pneu, "id", id);

                    eixoElem.addContent(pneu);

                    ++id;
                }

                eixosElem.addContent(eixoElem);
            }

            // eixos is appended to the body before composicao.
            ctx.getBodyElement().addContent(eixosElem);
            ctx.getBodyElement().addContent(composicaoElem);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Appends one veiculo element for codVeiculo and does nothing when the trailer slot is null.
     * km and nroFrota are always read from cavaloVO, so every trailer reports the head vehicle's
     * KMATUAL and fleet number rather than its own.
     */
    private void addComposicao(EntityFacade dwfEntityFacade, Element composicaoElem, BigDecimal codVeiculo, String placaSelecionada, DynamicVO cavaloVO) throws Exception {
        if (codVeiculo != null) {
            String placa = getPlaca(codVeiculo, dwfEntityFacade);
            Element veiculo = new Element("veiculo");
            XMLUtils.addAttributeElement(veiculo, "codVeiculo", codVeiculo);
            XMLUtils.addAttributeElement(veiculo, "placa", placa);
            XMLUtils.addAttributeElement(veiculo, "km", cavaloVO.asBigDecimalOrZero("KMATUAL"));

            // The selected flag compares formatted plates, so a placaSelecionada sent in the
            // request must be in the form getPlaca returns, for example ABC-1234 rather than
            // abc1234, to mark anything.
            if (placaSelecionada.equals(placa)) {
                XMLUtils.addAttributeElement(veiculo, "selecionado", "S");
            }

            // AD_NUMFROTA is read only when the vehicle entity exposes that property and it holds
            // a value; otherwise nroFrota is simply left out.
            if (cavaloVO.containsProperty("AD_NUMFROTA") && cavaloVO.asBigDecimal("AD_NUMFROTA") != null) {
                XMLUtils.addAttributeElement(veiculo, "nroFrota", cavaloVO.asBigDecimal("AD_NUMFROTA"));
            }

            composicaoElem.addContent(veiculo);
        }
    }

    /**
     * Loads the vehicle's PLACA and returns it upper-cased; a seven-character plate gets a hyphen
     * after the third character, so abc1234 becomes ABC-1234, while plates of any other length
     * only change case.
     */
    private String getPlaca(BigDecimal codVeiculo, EntityFacade dwfEntityFacade) throws Exception {
        DynamicVO veiculoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", new Object[]{codVeiculo});
        String placa = veiculoVO.asString("PLACA");

        if (StringUtils.getNullAsEmpty(placa).length() == 7) {
            placa = placa.substring(0, 3) + "-" + placa.substring(3, 7);
        }

        return placa.toUpperCase();
    }

    /**
     * Applies each pneu child of params as a move of that tyre onto codVeiculo at the given eixo
     * and posicao, all with the same dtMovimentacao. A tyre whose estoque is -1 is taken out of a
     * stock-type location through a transfer note; any other tyre is moved between positions
     * without a note. Elements are handled in document order, and an exception on one of them
     * stops the loop for the rest.
     */
    public void mudarPosicao() throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();

            ServiceContext ctx = ServiceContext.getCurrent();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

            BigDecimal codVeiculo = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codVeiculo");
            Timestamp dtMovimentacao = XMLUtils.getAttributeAsTimestamp(paramsElem, "dtMovimentacao");

            List<Element> pneus = paramsElem.getChildren("pneu");

            for (Element pneuElem : pneus) {
                String numeroFogo = XMLUtils.getAttributeAsString(pneuElem, "numero");
                String eixo = XMLUtils.getAttributeAsString(pneuElem, "eixo");
                String posicaoEixo = XMLUtils.getAttributeAsString(pneuElem, "posicao");
                String estoque = XMLUtils.getAttributeAsString(pneuElem, "estoque");
                BigDecimal sulco = XMLUtils.getAttributeAsBigDecimal(pneuElem, "sulco");
                // km defaults to zero when absent, while sulco and the calibrations may stay null;
                // a null sulco is replaced below by the tyre's stored SULCO so the history never
                // loses the tread value.
                BigDecimal km = XMLUtils.getAttributeAsBigDecimalOrZero(pneuElem, "km");
                BigDecimal codMotivo = XMLUtils.getAttributeAsBigDecimal(pneuElem, "codMotivo");
                String obs = XMLUtils.getContentChildAsString(pneuElem, "obs");
                BigDecimal calibragemIni = XMLUtils.getAttributeAsBigDecimal(pneuElem, "calibragemIni");
                BigDecimal calibragemFin = XMLUtils.getAttributeAsBigDecimal(pneuElem, "calibragemFin");

                if (StringUtils.getEmptyAsNull(numeroFogo) == null) {
                    throw new Exception("Número de fogo não informado para este pneu.");
                }

                // Numbers shown as 123/2 by getInfoVeiculo are cut to 123 so they match
                // NUMEROFOGO.
                if (numeroFogo.contains("/")) {
                    numeroFogo = numeroFogo.substring(0, numeroFogo.indexOf("/"));
                }

                // Only the first tyre with this fire number is used when several share it.
                Collection<PersistentLocalEntity> pneusPersistent = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("TcfCadastroPneu", "this.NUMEROFOGO = ? ", new Object[]{numeroFogo}));

                if (pneusPersistent.size() == 0) {
                    throw new Exception(String.format("Não foi localizado o pneu %s.", numeroFogo));
                }

                PersistentLocalEntity persistentPneu = (PersistentLocalEntity) pneusPersistent.iterator().next();
                DynamicVO pneuVO = (DynamicVO) persistentPneu.getValueObject();

                // A tyre already sitting at the requested vehicle, axle and position is skipped;
                // the later pneu elements of the same request are still processed.
                if (codVeiculo.intValue() == pneuVO.asInt("CODVEICULO") && eixo.equals(pneuVO.asString("NOMEEIXO")) && posicaoEixo.equals(pneuVO.asString("NOMEPOSICAO"))) {
                    continue;
                }

                // buildProdutoVO runs before anything is written, so a tyre whose product is
                // missing or not set up for local, list-type stock fails before any note or
                // history row is created.
                DynamicVO produtoVO = buildProdutoVO(pneuVO.asBigDecimalOrZero("CODPROD"), dwfEntityFacade);

                // estoque equal to -1 marks a tyre coming from a location rather than from another
                // position; only that case creates and later confirms a transfer note.
                boolean baixarEstoque = "-1".equals(estoque);

                BigDecimal nuPneu = pneuVO.asBigDecimal("NUPNEU");
                BigDecimal nuNota = null;

                if (sulco == null) {
                    sulco = pneuVO.asBigDecimalOrZero("SULCO");
                }

                String newStatus = pneuVO.asString("STATUS");
                // codLocalDest starts as the tyre's current CODLOCAL and only the stock branch
                // replaces it, so position moves keep the tyre where it is.
                BigDecimal codLocalDest = pneuVO.asBigDecimal("CODLOCAL");

                // Mounting from stock ages the status: NOVO becomes USADO and REC. NOVO becomes
                // REC. USADO; other statuses, and every position-to-position move, keep the
                // current STATUS.
                if (baixarEstoque && "NOVO".equals(newStatus)) {
                    newStatus = "USADO";
                } else if (baixarEstoque && "REC. NOVO".equals(newStatus)) {
                    newStatus = "REC. USADO";
                }

                // The target vehicle's CODTIPRD drives the axle-type lookups in both branches
                // below.
                DynamicVO veiculoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", new Object[]{codVeiculo});

                String tipoRodado = veiculoVO.asString("CODTIPRD");

                BigDecimal codEmp = pneuVO.asBigDecimalOrZero("CODEMP");

                if (baixarEstoque) {
                    // A tyre taken from stock is refused while either NOMEEIXO or NOMEPOSICAO is
                    // still filled, since it is recorded as already mounted.
                    if (StringUtils.getEmptyAsNull(pneuVO.asString("NOMEEIXO")) != null || StringUtils.getEmptyAsNull(pneuVO.asString("NOMEPOSICAO")) != null) {
                        throw new Exception(String.format("Este pneu %s, já está colocado no veículo %s.", numeroFogo, pneuVO.asBigDecimalOrZero("CODVEICULO")));
                    }

                    if (codEmp.intValue() == 0) {
                        throw new Exception("Nenhuma empresa configurada para este pneu.");
                    }

                    DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", new Object[]{codEmp});

                    // ESTOQUE equal to zero means the fire number is not in stock, and the mount
                    // is refused with the trimmed stored number in the message.
                    if (pneuVO.asInt("ESTOQUE") == 0) {
                        throw new Exception(String.format("Não será possível incluir o pneu %s no veículo pois este nro de fogo não consta no Estoque.", pneuVO.asString("NUMEROFOGO").trim()));
                    }

                    BigDecimal evento = null;

                    // The exit event depends on which of the company's locations holds the tyre,
                    // the one for code E, S or R; any other CODLOCAL is rejected. The destination
                    // then becomes the location for code V.
                    if (pneuVO.asBigDecimalOrZero("CODLOCAL").equals(ControlePneusHelper.getCodLocal("E", empresaVO))) {
                        evento = ControlePneusHelper.EVENTO_SAIDA_ESTOQUE;
                    } else if (pneuVO.asBigDecimalOrZero("CODLOCAL").equals(ControlePneusHelper.getCodLocal("S", empresaVO))) {
                        evento = ControlePneusHelper.EVENTO_SAIDA_SUCATA;
                    } else if (pneuVO.asBigDecimalOrZero("CODLOCAL").equals(ControlePneusHelper.getCodLocal("R", empresaVO))) {
                        evento = ControlePneusHelper.EVENTO_SAIDA_RECAPE;
                    } else {
                        throw new Exception(String.format("Este pneu %s, não está em um local válido (Estoque, Sucata, Recape). Verifique!", numeroFogo));
                    }

                    codLocalDest = ControlePneusHelper.getCodLocal("V", empresaVO);

                    ControlePneusHelper controlePneusHelper = new ControlePneusHelper(dwfEntityFacade, ctx);

                    // The note moves the product from the current CODLOCAL to the V location,
                    // carrying old and new status and the target vehicle; its number links both
                    // history rows and is confirmed after the tyre is saved.
                    nuNota = controlePneusHelper.incluirTransferencia(produtoVO, codEmp, null, numeroFogo, pneuVO.asString("STATUS"), newStatus, pneuVO.asBigDecimal("CODLOCAL"), codLocalDest, codVeiculo);

                    // The note must have at least one ItemNota; otherwise the request fails before
                    // any history row is written.
                    Collection<PersistentLocalEntity> itemPersistent = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ? ", new Object[]{nuNota}));

                    if (itemPersistent.size() == 0) {
                        throw new Exception(String.format("Não foi encontrado itens para a transferência Nro.Único: %s. Verifique.", nuNota.toString()));
                    }

                    // Two history rows describe the move: the exit with the old location and
                    // status, then the entry into the position with the new location, the new
                    // status and the target vehicle, both tied to nuNota.
                    ControlePneusHelper.salvarHistoricoMovimento(nuPneu, evento, null, null, null, null, sulco, null, dtMovimentacao, null, null, nuNota, codEmp, pneuVO.asBigDecimal("CODLOCAL"), pneuVO.asString("STATUS"), null, null, null, null, calibragemIni, calibragemFin, null);
                    ControlePneusHelper.salvarHistoricoMovimento(nuPneu, ControlePneusHelper.EVENTO_ENTRADA_POSICAO, codMotivo, km, eixo, posicaoEixo, sulco, codVeiculo, dtMovimentacao, obs, null, nuNota, codEmp, codLocalDest, newStatus, null, null, null, null, calibragemIni, calibragemFin, null);

                    // The axle type is taken from the target axle eixo on the target vehicle's
                    // CODTIPRD.
                    FinderWrapper finderEixos = new FinderWrapper("TcfEixo", "this.CODTIPRD = ? AND this.NOMEEIXO = ?", new Object[]{tipoRodado, eixo});

                    Collection<DynamicVO> eixos = dwfEntityFacade.findByDynamicFinderAsVO(finderEixos);

                    boolean isEstepe = false;

                    if (eixos.size() > 0) {
                        DynamicVO eixoVO = (DynamicVO) eixos.iterator().next();

                        // An axle whose TIPOEIXO is ES or ED counts as isEstepe; only for other
                        // axles does KMANT start at the current km. When no axle row matches, the
                        // tyre counts as not on an estepe axle.
                        isEstepe = "ES".equals(eixoVO.asString("TIPOEIXO")) || "ED".equals(eixoVO.asString("TIPOEIXO"));
                    }

                    if (!isEstepe) {
                        pneuVO.setProperty("KMANT", km);
                    }
                } else {
                    // Position-to-position moves log the exit from the old axle and position and
                    // the entry into the new one; location and status stay the same and no note is
                    // created, so both rows pass null for it.
                    ControlePneusHelper.salvarHistoricoMovimento(nuPneu, ControlePneusHelper.EVENTO_SAIDA_POSICAO, null, km, pneuVO.asString("NOMEEIXO"), pneuVO.asString("NOMEPOSICAO"), sulco, codVeiculo, dtMovimentacao, null, null, null, codEmp, pneuVO.asBigDecimal("CODLOCAL"), pneuVO.asString("STATUS"), null, null, null, null, calibragemIni, calibragemFin, null);
                    ControlePneusHelper.salvarHistoricoMovimento(nuPneu, ControlePneusHelper.EVENTO_ENTRADA_POSICAO, codMotivo, km, eixo, posicaoEixo, sulco, codVeiculo, dtMovimentacao, obs, null, null, codEmp, pneuVO.asBigDecimal("CODLOCAL"), pneuVO.asString("STATUS"), null, null, null, null, calibragemIni, calibragemFin, null);

                    // The old axle is read before the tyre's fields are overwritten further down,
                    // so NOMEEIXO here is still the position being left.
                    FinderWrapper finderEixos = new FinderWrapper("TcfEixo", "this.CODTIPRD = ? AND this.NOMEEIXO = ?", new Object[]{tipoRodado, pneuVO.asString("NOMEEIXO")});
                    Collection<DynamicVO> eixos = dwfEntityFacade.findByDynamicFinderAsVO(finderEixos);

                    boolean estavaNoEstepe = false;
                    if (eixos.size() > 0) {
                        DynamicVO eixoVO = (DynamicVO) eixos.iterator().next();

                        estavaNoEstepe = "ES".equals(eixoVO.asString("TIPOEIXO")) || "ED".equals(eixoVO.asString("TIPOEIXO"));
                    }

                    // Leaving an ES or ED axle: KMANT is set to km when the new axle is a regular
                    // one, so counting resumes from here, and stays as it was when moving between
                    // ES or ED axles. Leaving a regular axle: setKMsPneu is called with km first,
                    // and KMANT is cleared when the new axle is ES or ED.
                    if (estavaNoEstepe) {
                        finderEixos = new FinderWrapper("TcfEixo", "this.CODTIPRD = ? AND this.NOMEEIXO = ?", new Object[]{tipoRodado, eixo});
                        eixos = dwfEntityFacade.findByDynamicFinderAsVO(finderEixos);

                        boolean isEstepe = false;
                        if (eixos.size() > 0) {
                            DynamicVO eixoVO = (DynamicVO) eixos.iterator().next();

                            isEstepe = "ES".equals(eixoVO.asString("TIPOEIXO")) || "ED".equals(eixoVO.asString("TIPOEIXO"));
                        }

                        if (!isEstepe) {
                            pneuVO.setProperty("KMANT", km);
                        }
                    } else {
                        ControlePneusHelper.setKMsPneu(dwfEntityFacade, pneuVO, km);

                        finderEixos = new FinderWrapper("TcfEixo", "this.CODTIPRD = ? AND this.NOMEEIXO = ?", new Object[]{tipoRodado, eixo});
                        eixos = dwfEntityFacade.findByDynamicFinderAsVO(finderEixos);

                        boolean isEstepe = false;
                        if (eixos.size() > 0) {
                            DynamicVO eixoVO = (DynamicVO) eixos.iterator().next();

                            isEstepe = "ES".equals(eixoVO.asString("TIPOEIXO")) || "ED".equals(eixoVO.asString("TIPOEIXO"));
                        }

                        if (isEstepe) {
                            pneuVO.setProperty("KMANT", null);
                        }
                    }
                }

                // Each tyre that is not skipped adds its own vehicle km row with its NUPNEU as
                // CODORIGEM, so a request moving three tyres writes three rows.
                salvarHistoricoKmVeiculo(km, codVeiculo, dtMovimentacao, nuPneu);

                // The tyre record is updated after its history; codLocalDest is still the old
                // CODLOCAL for position moves and the V location after a stock exit.
                pneuVO.setProperty("STATUS", newStatus);
                pneuVO.setProperty("CODVEICULO", codVeiculo);
                pneuVO.setProperty("NOMEEIXO", eixo);
                pneuVO.setProperty("NOMEPOSICAO", posicaoEixo);
                pneuVO.setProperty("SULCO", sulco);
                pneuVO.setProperty("CODLOCAL", codLocalDest);

                // setValueObject stores the changed VO back on the entity found by fire number
                // above.
                persistentPneu.setValueObject((EntityVO) pneuVO);

                // nuNota is set only in the estoque -1 branch, so only stock exits confirm a note,
                // and only after the tyre is saved.
                if (nuNota != null) {
                    ControlePneusHelper.confirmaNota(nuNota);
                }
            }

        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Sends one tyre to the E location of its company, or of codEmp when that names another
     * company, through a transfer note. A codEventoSaida greater than zero means the tyre leaves a
     * location under that event code; zero or absent means it comes off the vehicle it is mounted
     * on.
     */
    public void colocarNoEstoque() throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();

            ServiceContext ctx = ServiceContext.getCurrent();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

            String numeroFogo = XMLUtils.getAttributeAsString(paramsElem, "numeroPneu");
            BigDecimal sulco = XMLUtils.getAttributeAsBigDecimal(paramsElem, "sulco");
            BigDecimal km = XMLUtils.getAttributeAsBigDecimal(paramsElem, "km");
            BigDecimal novaCodEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
            BigDecimal codMotivo = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codMotivo");
            // A missing codEventoSaida reads as zero and selects the off-vehicle path.
            BigDecimal codEventoSaida = XMLUtils.getAttributeAsBigDecimalOrZero(paramsElem, "codEventoSaida");
            Timestamp dtMovimentacao = XMLUtils.getAttributeAsTimestamp(paramsElem, "dtMovimentacao");
            String obs = XMLUtils.getContentChildAsString(paramsElem, "obs");

            // Unlike mudarPosicao, a null numeroPneu is not rejected up front; it only skips this
            // trim and reaches the lookup as null.
            if (numeroFogo != null && numeroFogo.contains("/")) {
                numeroFogo = numeroFogo.substring(0, numeroFogo.indexOf("/"));
            }

            Collection<PersistentLocalEntity> pneusPersistent = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("TcfCadastroPneu", "this.NUMEROFOGO = ? ", new Object[]{numeroFogo}));

            if (pneusPersistent.size() == 0) {
                throw new Exception(String.format("Não foi localizado o pneu %s. Verifique.", numeroFogo));
            }

            PersistentLocalEntity persistentPneu = (PersistentLocalEntity) pneusPersistent.iterator().next();
            DynamicVO pneuVO = (DynamicVO) persistentPneu.getValueObject();

            DynamicVO produtoVO = buildProdutoVO(pneuVO.asBigDecimalOrZero("CODPROD"), dwfEntityFacade);

            BigDecimal nuPneu = pneuVO.asBigDecimal("NUPNEU");

            BigDecimal codEmp = pneuVO.asBigDecimalOrZero("CODEMP");

            // A CODEMP of zero or null means the tyre has no owning company, so no destination
            // location can be resolved.
            if (codEmp.intValue() == 0) {
                throw new Exception("Nenhuma empresa configurada para este pneu.");
            }

            DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", new Object[]{codEmp});

            // The destination defaults to the E location of the current company and is swapped for
            // the new company's E location on a company change; newStatus is never changed here,
            // so the tyre keeps its STATUS.
            BigDecimal codLocalDest = ControlePneusHelper.getCodLocal("E", empresaVO);

            String newStatus = pneuVO.asString("STATUS");

            if (novaCodEmp != null && !novaCodEmp.equals(codEmp)) {
                DynamicVO empresaDestVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", new Object[]{novaCodEmp});

                BigDecimal codLocalEst = ControlePneusHelper.getCodLocal("E", empresaDestVO);

                codLocalDest = codLocalEst;
            }

            BigDecimal nuNota = null;
            ControlePneusHelper controlePneusHelper = new ControlePneusHelper(dwfEntityFacade, ctx);

            // On the location path the note's last argument is null; on the off-vehicle path it
            // carries the tyre's current CODVEICULO.
            if (codEventoSaida.intValue() > 0) {
                nuNota = controlePneusHelper.incluirTransferencia(produtoVO, codEmp, novaCodEmp, numeroFogo, pneuVO.asString("STATUS"), newStatus, pneuVO.asBigDecimal("CODLOCAL"), codLocalDest, null);
            } else {
                nuNota = controlePneusHelper.incluirTransferencia(produtoVO, codEmp, novaCodEmp, numeroFogo, pneuVO.asString("STATUS"), newStatus, pneuVO.asBigDecimal("CODLOCAL"), codLocalDest, pneuVO.asBigDecimal("CODVEICULO"));
            }

            Collection<PersistentLocalEntity> itemPersistent = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ? ", new Object[]{nuNota}));

            if (itemPersistent.size() == 0) {
                throw new Exception(String.format("Não foi encontrado itens para a transferência Nro.Único: %s. Verifique.", nuNota.toString()));
            }

            // Each path writes a pair: the exit, either the given codEventoSaida or
            // EVENTO_SAIDA_POSICAO with the old axle, position and vehicle, then
            // EVENTO_ENTRADA_ESTOQUE under the destination company, novaCodEmp when sent, and
            // location.
            if (codEventoSaida.intValue() > 0) {
                ControlePneusHelper.salvarHistoricoMovimento(nuPneu, codEventoSaida, null, km, null, null, sulco, null, dtMovimentacao, null, null, nuNota, codEmp, pneuVO.asBigDecimal("CODLOCAL"), pneuVO.asString("STATUS"));
                ControlePneusHelper.salvarHistoricoMovimento(nuPneu, ControlePneusHelper.EVENTO_ENTRADA_ESTOQUE, codMotivo, km, null, null, sulco, null, dtMovimentacao, obs, null, nuNota, novaCodEmp != null ? novaCodEmp : codEmp, codLocalDest, newStatus);
            } else {
                ControlePneusHelper.salvarHistoricoMovimento(nuPneu, ControlePneusHelper.EVENTO_SAIDA_POSICAO, null, km, pneuVO.asString("NOMEEIXO"), pneuVO.asString("NOMEPOSICAO"), sulco, pneuVO.asBigDecimal("CODVEICULO"), dtMovimentacao, null, null, nuNota, codEmp, pneuVO.asBigDecimal("CODLOCAL"), pneuVO.asString("STATUS"));
                ControlePneusHelper.salvarHistoricoMovimento(nuPneu, ControlePneusHelper.EVENTO_ENTRADA_ESTOQUE, codMotivo, km, null, null, sulco, null, dtMovimentacao, obs, null, nuNota, novaCodEmp != null ? novaCodEmp : codEmp, codLocalDest, newStatus);

                // Only the off-vehicle path reads a vehicle, taken from the tyre's CODVEICULO;
                // setKMsPneu runs with km unless the tyre sat on an ES or ED axle.
                DynamicVO veiculoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", new Object[]{pneuVO.asBigDecimal("CODVEICULO")});

                String tipoRodado = veiculoVO.asString("CODTIPRD");
                FinderWrapper finderEixos = new FinderWrapper("TcfEixo", "this.CODTIPRD = ? AND this.NOMEEIXO = ?", new Object[]{tipoRodado, pneuVO.asString("NOMEEIXO")});
                Collection<DynamicVO> eixos = dwfEntityFacade.findByDynamicFinderAsVO(finderEixos);

                boolean estaNoEstepe = false;
                if (eixos.size() > 0) {
                    DynamicVO eixoVO = (DynamicVO) eixos.iterator().next();

                    estaNoEstepe = "ES".equals(eixoVO.asString("TIPOEIXO")) || "ED".equals(eixoVO.asString("TIPOEIXO"));
                }

                if (!estaNoEstepe) {
                    ControlePneusHelper.setKMsPneu(dwfEntityFacade, pneuVO, km);
                }

                salvarHistoricoKmVeiculo(km, pneuVO.asBigDecimal("CODVEICULO"), dtMovimentacao, nuPneu);

                // On a company change this path writes two more rows, an exit and an entry at the
                // destination location under the new company, and codEmp switches so CODEMP is
                // saved with it. The location path never reassigns codEmp, so there CODEMP keeps
                // the old company.
                if (novaCodEmp != null && !novaCodEmp.equals(codEmp)) {
                    codEmp = novaCodEmp;

                    ControlePneusHelper.salvarHistoricoMovimento(nuPneu, ControlePneusHelper.EVENTO_SAIDA_ESTOQUE, null, km, null, null, sulco, null, dtMovimentacao, obs, null, nuNota, codEmp, codLocalDest, newStatus);
                    ControlePneusHelper.salvarHistoricoMovimento(nuPneu, ControlePneusHelper.EVENTO_ENTRADA_ESTOQUE, null, km, null, null, sulco, null, dtMovimentacao, obs, null, nuNota, codEmp, codLocalDest, newStatus);
                }
            }

            // On every path the tyre ends unmounted: vehicle, axle and position cleared, KMANT
            // cleared, CODLOCAL set to the destination and SULCO to the request value.
            pneuVO.setProperty("SULCO", sulco);
            pneuVO.setProperty("CODEMP", codEmp);
            pneuVO.setProperty("KMANT", null);
            pneuVO.setProperty("CODLOCAL", codLocalDest);
            pneuVO.setProperty("CODVEICULO", null);
            pneuVO.setProperty("NOMEEIXO", null);
            pneuVO.setProperty("NOMEPOSICAO", null);

            persistentPneu.setValueObject((EntityVO) pneuVO);

            // The note is confirmed only after the tyre has been persisted, as in the other moves.
            if (nuNota != null) {
                ControlePneusHelper.confirmaNota(nuNota);
            }
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Follows the flow of colocarNoEstoque with the R location as destination and
     * EVENTO_ENTRADA_RECAPE as entry event. The entry row also carries the invoice data nroNF,
     * serieNF, valorNF and codParcNF, the calibrations and destino, through the longer
     * salvarHistoricoMovimento form.
     */
    public void colocarNoRecape() throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            ServiceContext ctx = ServiceContext.getCurrent();

            Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            String numeroFogo = XMLUtils.getAttributeAsString(paramsElem, "numeroPneu");
            BigDecimal km = XMLUtils.getAttributeAsBigDecimal(paramsElem, "km");
            BigDecimal novaCodEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
            BigDecimal codMotivo = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codMotivo");
            BigDecimal sulco = XMLUtils.getAttributeAsBigDecimal(paramsElem, "sulco");
            Timestamp dtMovimentacao = XMLUtils.getAttributeAsTimestamp(paramsElem, "dtMovimentacao");
            String obs = XMLUtils.getContentChildAsString(paramsElem, "obs");
            BigDecimal codEventoSaida = XMLUtils.getAttributeAsBigDecimalOrZero(paramsElem, "codEventoSaida");

            BigDecimal nroNF = XMLUtils.getAttributeAsBigDecimal(paramsElem, "nroNF");
            String serieNF = XMLUtils.getAttributeAsString(paramsElem, "serieNF");
            BigDecimal valorNF = XMLUtils.getAttributeAsBigDecimal(paramsElem, "valorNF");
            BigDecimal codParcNF = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codParcNF");

            BigDecimal calibragemIni = XMLUtils.getAttributeAsBigDecimal(paramsElem, "calibragemIni");
            BigDecimal calibragemFin = XMLUtils.getAttributeAsBigDecimal(paramsElem, "calibragemFin");
            String destino = XMLUtils.getAttributeAsString(paramsElem, "destino");

            if (numeroFogo != null && numeroFogo.contains("/")) {
                numeroFogo = numeroFogo.substring(0, numeroFogo.indexOf("/"));
            }

            Collection<PersistentLocalEntity> pneusPersistent = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("TcfCadastroPneu", "this.NUMEROFOGO = ? ", new Object[]{numeroFogo}));

            if (pneusPersistent.size() == 0) {
                throw new Exception(String.format("Não foi localizado o pneu %s. Verifique.", numeroFogo));
            }

            PersistentLocalEntity persistentPneu = (PersistentLocalEntity) pneusPersistent.iterator().next();
            DynamicVO pneuVO = (DynamicVO) persistentPneu.getValueObject();

            DynamicVO produtoVO = buildProdutoVO(pneuVO.asBigDecimalOrZero("CODPROD"), dwfEntityFacade);

            BigDecimal nuPneu = pneuVO.asBigDecimal("NUPNEU");

            BigDecimal codEmp = pneuVO.asBigDecimalOrZero("CODEMP");

            if (codEmp.intValue() == 0) {
                throw new Exception("Nenhuma empresa configurada para este pneu.");
            }

            DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", new Object[]{codEmp});

            BigDecimal codLocalDest = ControlePneusHelper.getCodLocal("R", empresaVO);

            String newStatus = pneuVO.asString("STATUS");

            if (novaCodEmp != null && !novaCodEmp.equals(codEmp)) {
                DynamicVO empresaDestVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", new Object[]{novaCodEmp});

                BigDecimal codLocalEst = ControlePneusHelper.getCodLocal("R", empresaDestVO);

                codLocalDest = codLocalEst;
            }

            ControlePneusHelper controlePneusHelper = new ControlePneusHelper(dwfEntityFacade, ctx);

            // Unlike colocarNoEstoque, the note always carries the tyre's CODVEICULO, even when
            // codEventoSaida is given.
            BigDecimal nuNota = controlePneusHelper.incluirTransferencia(produtoVO, codEmp, novaCodEmp, numeroFogo, pneuVO.asString("STATUS"), newStatus, pneuVO.asBigDecimal("CODLOCAL"), codLocalDest, pneuVO.asBigDecimal("CODVEICULO"));

            Collection<PersistentLocalEntity> itemPersistent = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ? ", new Object[]{nuNota}));

            if (itemPersistent.size() == 0) {
                throw new Exception(String.format("Não foi encontrado itens para devolução de requisição Nro.Único: %s. Verifique!", nuNota.toString()));
            }

            if (codEventoSaida.intValue() > 0) {
                ControlePneusHelper.salvarHistoricoMovimento(nuPneu, codEventoSaida, null, km, null, null, sulco, null, dtMovimentacao, null, null, nuNota, codEmp, pneuVO.asBigDecimal("CODLOCAL"), pneuVO.asString("STATUS"));
                // The entry row uses novaCodEmp whenever it is sent, even if it equals the current
                // company.
                ControlePneusHelper.salvarHistoricoMovimento(nuPneu, ControlePneusHelper.EVENTO_ENTRADA_RECAPE, codMotivo, km, null, null, sulco, null, dtMovimentacao, obs, null, nuNota, novaCodEmp == null ? codEmp : novaCodEmp, codLocalDest, newStatus, nroNF, serieNF, valorNF, codParcNF, calibragemIni, calibragemFin, destino);
            } else {
                ControlePneusHelper.salvarHistoricoMovimento(nuPneu, ControlePneusHelper.EVENTO_SAIDA_POSICAO, null, km, pneuVO.asString("NOMEEIXO"), pneuVO.asString("NOMEPOSICAO"), sulco, pneuVO.asBigDecimal("CODVEICULO"), dtMovimentacao, null, null, nuNota, codEmp, pneuVO.asBigDecimal("CODLOCAL"), pneuVO.asString("STATUS"));
                ControlePneusHelper.salvarHistoricoMovimento(nuPneu, ControlePneusHelper.EVENTO_ENTRADA_RECAPE, codMotivo, km, null, null, sulco, null, dtMovimentacao, obs, null, nuNota, novaCodEmp == null ? codEmp : novaCodEmp, codLocalDest, newStatus, nroNF, serieNF, valorNF, codParcNF, calibragemIni, calibragemFin, destino);

                DynamicVO veiculoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", new Object[]{pneuVO.asBigDecimal("CODVEICULO")});

                String tipoRodado = veiculoVO.asString("CODTIPRD");
                FinderWrapper finderEixos = new FinderWrapper("TcfEixo", "this.CODTIPRD = ? AND this.NOMEEIXO = ?", new Object[]{tipoRodado, pneuVO.asString("NOMEEIXO")});
                Collection<DynamicVO> eixos = dwfEntityFacade.findByDynamicFinderAsVO(finderEixos);

                boolean estaNoEstepe = false;
                if (eixos.size() > 0) {
                    DynamicVO eixoVO = (DynamicVO) eixos.iterator().next();

                    estaNoEstepe = "ES".equals(eixoVO.asString("TIPOEIXO")) || "ED".equals(eixoVO.asString("TIPOEIXO"));
                }

                if (!estaNoEstepe) {
                    ControlePneusHelper.setKMsPneu(dwfEntityFacade, pneuVO, km);
                }

                salvarHistoricoKmVeiculo(km, pneuVO.asBigDecimal("CODVEICULO"), dtMovimentacao, nuPneu);

                // A company change adds the same pair of stock rows as in colocarNoEstoque, here
                // recorded against the R destination of the new company.
                if (novaCodEmp != null && !novaCodEmp.equals(codEmp)) {
                    codEmp = novaCodEmp;

                    ControlePneusHelper.salvarHistoricoMovimento(nuPneu, ControlePneusHelper.EVENTO_SAIDA_ESTOQUE, null, km, null, null, sulco, null, dtMovimentacao, obs, null, nuNota, codEmp, codLocalDest, newStatus);
                    ControlePneusHelper.salvarHistoricoMovimento(nuPneu, ControlePneusHelper.EVENTO_ENTRADA_ESTOQUE, null, km, null, null, sulco, null, dtMovimentacao, obs, null, nuNota, codEmp, codLocalDest, newStatus);
                }
            }

            // The tyre is left unmounted at codLocalDest with the request's sulco.
            pneuVO.setProperty("SULCO", sulco);
            pneuVO.setProperty("CODEMP", codEmp);
            pneuVO.setProperty("KMANT", null);
            pneuVO.setProperty("CODLOCAL", codLocalDest);
            pneuVO.setProperty("CODVEICULO", null);
            pneuVO.setProperty("NOMEEIXO", null);
            pneuVO.setProperty("NOMEPOSICAO", null);

            persistentPneu.setValueObject((EntityVO) pneuVO);

            if (nuNota != null) {
                ControlePneusHelper.confirmaNota(nuNota);
            }
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Records one event, codEvento, against a tyre at its current vehicle, axle, position,
     * company, location and status, changing only SULCO and, off ES or ED axles, its kilometres.
     * No note is created; a nuNota sent in the request is only stored on the history row.
     */
    public void registrarEvento() throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            ServiceContext ctx = ServiceContext.getCurrent();

            Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            String numeroFogo = XMLUtils.getAttributeAsString(paramsElem, "numeroPneu");
            BigDecimal km = XMLUtils.getAttributeAsBigDecimal(paramsElem, "km");
            BigDecimal sulco = XMLUtils.getAttributeAsBigDecimal(paramsElem, "sulco");
            BigDecimal codEvento = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEvento");
            BigDecimal codMotivo = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codMotivo");
            BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimal(paramsElem, "nuNota");
            Timestamp dtMovimentacao = XMLUtils.getAttributeAsTimestamp(paramsElem, "dtMovimentacao");
            String obs = XMLUtils.getContentChildAsString(paramsElem, "obs");

            if (numeroFogo != null && numeroFogo.contains("/")) {
                numeroFogo = numeroFogo.substring(0, numeroFogo.indexOf("/"));
            }

            Collection<PersistentLocalEntity> pneusPersistent = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("TcfCadastroPneu", "this.NUMEROFOGO = ? ", new Object[]{numeroFogo}));

            if (pneusPersistent.size() == 0) {
                throw new Exception(String.format("Não foi localizado o pneu %s. Verifique.", numeroFogo));
            }

            PersistentLocalEntity persistentPneu = (PersistentLocalEntity) pneusPersistent.iterator().next();
            DynamicVO pneuVO = (DynamicVO) persistentPneu.getValueObject();

            BigDecimal nuPneu = pneuVO.asBigDecimal("NUPNEU");

            // SULCO is overwritten with the request value, null included, before the history row
            // is written.
            pneuVO.setProperty("SULCO", sulco);

            ControlePneusHelper.salvarHistoricoMovimento(nuPneu, codEvento, codMotivo, km, pneuVO.asString("NOMEEIXO"), pneuVO.asString("NOMEPOSICAO"), sulco, pneuVO.asBigDecimal("CODVEICULO"), dtMovimentacao, obs, null, nuNota, pneuVO.asBigDecimal("CODEMP"), pneuVO.asBigDecimal("CODLOCAL"), pneuVO.asString("STATUS"));

            // The axle type comes from the tyre's own vehicle and axle; with no matching axle row
            // the tyre does not count as on an estepe axle and setKMsPneu runs.
            DynamicVO veiculoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", new Object[]{pneuVO.asBigDecimal("CODVEICULO")});

            String tipoRodado = veiculoVO.asString("CODTIPRD");
            FinderWrapper finderEixos = new FinderWrapper("TcfEixo", "this.CODTIPRD = ? AND this.NOMEEIXO = ?", new Object[]{tipoRodado, pneuVO.asString("NOMEEIXO")});
            Collection<DynamicVO> eixos = dwfEntityFacade.findByDynamicFinderAsVO(finderEixos);

            boolean estaNoEstepe = false;
            if (eixos.size() > 0) {
                DynamicVO eixoVO = (DynamicVO) eixos.iterator().next();

                estaNoEstepe = "ES".equals(eixoVO.asString("TIPOEIXO")) || "ED".equals(eixoVO.asString("TIPOEIXO"));
            }

            if (!estaNoEstepe) {
                ControlePneusHelper.setKMsPneu(dwfEntityFacade, pneuVO, km);
            }

            // The tyre is saved before the vehicle km row here, the reverse of mudarPosicao, which
            // writes the km row first.
            persistentPneu.setValueObject((EntityVO) pneuVO);

            salvarHistoricoKmVeiculo(km, pneuVO.asBigDecimal("CODVEICULO"), dtMovimentacao, nuPneu);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Moves a tyre to the S location when codEvento equals EVENTO_ENTRADA_SUCATA, and to the D
     * location for any other codEvento, which is also used as the entry event. An optional driver
     * discount travels on the transfer note.
     */
    public void colocarNaSucataDescarte() throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            ServiceContext ctx = ServiceContext.getCurrent();

            Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            String numeroFogo = XMLUtils.getAttributeAsString(paramsElem, "numeroPneu");
            BigDecimal km = XMLUtils.getAttributeAsBigDecimal(paramsElem, "km");
            BigDecimal novaCodEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
            BigDecimal codEvento = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEvento");
            BigDecimal codMotivo = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codMotivo");
            BigDecimal sulco = XMLUtils.getAttributeAsBigDecimal(paramsElem, "sulco");
            Timestamp dtMovimentacao = XMLUtils.getAttributeAsTimestamp(paramsElem, "dtMovimentacao");
            String obs = XMLUtils.getContentChildAsString(paramsElem, "obs");
            BigDecimal codEventoSaida = XMLUtils.getAttributeAsBigDecimalOrZero(paramsElem, "codEventoSaida");

            if (numeroFogo != null && numeroFogo.contains("/")) {
                numeroFogo = numeroFogo.substring(0, numeroFogo.indexOf("/"));
            }

            String tipoDesconto = XMLUtils.getContentChildAsString(paramsElem, "tipoDesconto");
            BigDecimal codMotorista = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codMotorista");
            BigDecimal vlrDesconto = XMLUtils.getAttributeAsBigDecimal(paramsElem, "vlrDesconto");
            BigDecimal qtdParcelas = XMLUtils.getAttributeAsBigDecimal(paramsElem, "qtdParcelas");

            // tipoDesconto turns the discount on, and then motorista, value and instalment count
            // are all required; without tipoDesconto they are passed on to the note unchecked.
            if (tipoDesconto != null) {
                if (codMotorista == null) {
                    throw new Exception("Para realizar o desconto, é necessário informar o Motorista.");
                }

                if (vlrDesconto == null) {
                    throw new Exception("Para realizar o desconto, é necessário informar o Valor do Desconto.");
                }

                if (qtdParcelas == null) {
                    throw new Exception("Para realizar o desconto, é necessário informar a Qtd de Parcelas.");
                }
            }

            Collection<PersistentLocalEntity> pneusPersistent = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("TcfCadastroPneu", "this.NUMEROFOGO = ? ", new Object[]{numeroFogo}));

            if (pneusPersistent.size() == 0) {
                throw new Exception(String.format("Não foi localizado o pneu %s. Verifique.", numeroFogo));
            }

            PersistentLocalEntity persistentPneu = (PersistentLocalEntity) pneusPersistent.iterator().next();
            DynamicVO pneuVO = (DynamicVO) persistentPneu.getValueObject();

            DynamicVO produtoVO = buildProdutoVO(pneuVO.asBigDecimalOrZero("CODPROD"), dwfEntityFacade);

            BigDecimal nuPneu = pneuVO.asBigDecimal("NUPNEU");

            BigDecimal codEmp = pneuVO.asBigDecimalOrZero("CODEMP");

            if (codEmp.intValue() == 0) {
                throw new Exception("Nenhuma empresa configurada para este pneu.");
            }

            DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", new Object[]{codEmp});

            String newStatus = pneuVO.asString("STATUS");

            // codEvento equal to EVENTO_ENTRADA_SUCATA picks code S; any other value picks D, both
            // for the current company and for the new one below.
            BigDecimal codLocalDest = ControlePneusHelper.getCodLocal(ControlePneusHelper.EVENTO_ENTRADA_SUCATA.equals(codEvento) ? "S" : "D", empresaVO);

            if (novaCodEmp != null && !novaCodEmp.equals(codEmp)) {
                DynamicVO empresaDestVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", new Object[]{novaCodEmp});

                BigDecimal codLocalEst = ControlePneusHelper.getCodLocal(ControlePneusHelper.EVENTO_ENTRADA_SUCATA.equals(codEvento) ? "S" : "D", empresaDestVO);

                codLocalDest = codLocalEst;
            }

            ControlePneusHelper controlePneusHelper = new ControlePneusHelper(dwfEntityFacade, ctx);

            // The status is passed as both old and new, so scrap and discard never change STATUS;
            // this longer form adds the motorista and discount fields.
            BigDecimal nuNota = controlePneusHelper.incluirTransferencia(produtoVO, codEmp, novaCodEmp, numeroFogo, newStatus, newStatus, pneuVO.asBigDecimal("CODLOCAL"), codLocalDest, pneuVO.asBigDecimal("CODVEICULO"), codMotorista, tipoDesconto, vlrDesconto, qtdParcelas);

            Collection<PersistentLocalEntity> itemPersistent = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ? ", new Object[]{nuNota}));

            if (itemPersistent.size() == 0) {
                throw new Exception(String.format("Não foi encontrado itens para nota Nro.Único: %s. Verifique.", nuNota.toString()));
            }

            if (codEventoSaida.intValue() > 0) {
                ControlePneusHelper.salvarHistoricoMovimento(nuPneu, codEventoSaida, null, km, null, null, sulco, null, dtMovimentacao, null, null, nuNota, codEmp, pneuVO.asBigDecimal("CODLOCAL"), newStatus);
                ControlePneusHelper.salvarHistoricoMovimento(nuPneu, codEvento, codMotivo, km, null, null, sulco, null, dtMovimentacao, obs, null, nuNota, novaCodEmp == null ? codEmp : novaCodEmp, codLocalDest, newStatus);
            } else {
                ControlePneusHelper.salvarHistoricoMovimento(nuPneu, ControlePneusHelper.EVENTO_SAIDA_POSICAO, null, km, pneuVO.asString("NOMEEIXO"), pneuVO.asString("NOMEPOSICAO"), sulco, pneuVO.asBigDecimal("CODVEICULO"), dtMovimentacao, null, null, nuNota, codEmp, pneuVO.asBigDecimal("CODLOCAL"), newStatus);
                ControlePneusHelper.salvarHistoricoMovimento(nuPneu, codEvento, codMotivo, km, null, null, sulco, null, dtMovimentacao, obs, null, nuNota, novaCodEmp == null ? codEmp : novaCodEmp, codLocalDest, newStatus);

                DynamicVO veiculoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", new Object[]{pneuVO.asBigDecimal("CODVEICULO")});

                String tipoRodado = veiculoVO.asString("CODTIPRD");
                FinderWrapper finderEixos = new FinderWrapper("TcfEixo", "this.CODTIPRD = ? AND this.NOMEEIXO = ?", new Object[]{tipoRodado, pneuVO.asString("NOMEEIXO")});
                Collection<DynamicVO> eixos = dwfEntityFacade.findByDynamicFinderAsVO(finderEixos);

                boolean estaNoEstepe = false;
                if (eixos.size() > 0) {
                    DynamicVO eixoVO = (DynamicVO) eixos.iterator().next();

                    estaNoEstepe = "ES".equals(eixoVO.asString("TIPOEIXO")) || "ED".equals(eixoVO.asString("TIPOEIXO"));
                }

                if (!estaNoEstepe) {
                    ControlePneusHelper.setKMsPneu(dwfEntityFacade, pneuVO, km);
                }

                salvarHistoricoKmVeiculo(km, pneuVO.asBigDecimal("CODVEICULO"), dtMovimentacao, nuPneu);

                if (novaCodEmp != null && !novaCodEmp.equals(codEmp)) {
                    codEmp = novaCodEmp;

                    ControlePneusHelper.salvarHistoricoMovimento(nuPneu, ControlePneusHelper.EVENTO_SAIDA_ESTOQUE, null, km, null, null, sulco, null, dtMovimentacao, obs, null, nuNota, codEmp, codLocalDest, newStatus);
                    ControlePneusHelper.salvarHistoricoMovimento(nuPneu, ControlePneusHelper.EVENTO_ENTRADA_ESTOQUE, null, km, null, null, sulco, null, dtMovimentacao, obs, null, nuNota, codEmp, codLocalDest, newStatus);
                }
            }

            // Unlike the stock and retread moves, SULCO is not written back to the tyre; the
            // request's sulco goes only into the history rows.
            pneuVO.setProperty("CODEMP", codEmp);
            pneuVO.setProperty("KMANT", null);
            pneuVO.setProperty("CODLOCAL", codLocalDest);
            pneuVO.setProperty("CODVEICULO", null);
            pneuVO.setProperty("NOMEEIXO", null);
            pneuVO.setProperty("NOMEPOSICAO", null);

            persistentPneu.setValueObject((EntityVO) pneuVO);

            if (nuNota != null) {
                ControlePneusHelper.confirmaNota(nuNota);
            }
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Loads the tyre's product and checks it can carry a located movement: it must exist, have a
     * non-zero CODPROD, not have USALOCAL equal to N, and have TIPCONTEST equal to S. A tyre
     * without product searches for CODPROD 0 and fails with the same message as a missing product.
     */
    private DynamicVO buildProdutoVO(BigDecimal codProd, EntityFacade dwfEntityFacade) throws Exception {
        Collection<DynamicVO> produto = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Produto", "this.CODPROD = ?", new Object[]{codProd}));

        DynamicVO produtoVO = produto.isEmpty() ? null : (DynamicVO) produto.iterator().next();

        if (produtoVO == null) {
            throw new Exception("Produto não informado neste pneu.");
        }

        BigDecimal codProdImob = produtoVO.asBigDecimal("CODPROD");

        if (codProdImob.intValue() == 0) {
            throw new Exception("Produto não informado neste pneu.");
        }

        // USALOCAL is rejected only when it is exactly N, so a null passes, whereas TIPCONTEST
        // must be exactly S and a null fails.
        if ("N".equals(produtoVO.asString("USALOCAL"))) {
            throw new Exception(String.format("Produto %s, não esta configurado para usar local. Verifique.", codProdImob.toString()));
        }

        if (!"S".equals(produtoVO.asString("TIPCONTEST"))) {
            throw new Exception(String.format("Produto %s, não está configurado com o controle do tipo lista. Verifique.", codProdImob.toString()));
        }

        return produtoVO;
    }

    /**
     * Writes one TmsHistoricoKm row for the vehicle with ORIGEM N and the tyre number as
     * CODORIGEM, starting from the entity's default values. It fetches its own facade and runs
     * inside the session the calling method opened.
     */
    private void salvarHistoricoKmVeiculo(BigDecimal km, BigDecimal codVeiculo, Timestamp dtMovimentacao, BigDecimal nuPneu) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        DynamicVO historicoMovimentoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("TmsHistoricoKm");

        historicoMovimentoVO.setProperty("CODVEICULO", codVeiculo);
        historicoMovimentoVO.setProperty("ORIGEM", "N");
        historicoMovimentoVO.setProperty("KM", km);
        historicoMovimentoVO.setProperty("DHREFERENCIA", dtMovimentacao);
        historicoMovimentoVO.setProperty("CODORIGEM", nuPneu);

        dwfEntityFacade.createEntity("TmsHistoricoKm", (EntityVO) historicoMovimentoVO);
    }

    /**
     * Creates qtdNroFogo TcfItemPneu rows for one note item, numbered consecutively from
     * nroInicial and stored as text; nroInicial 500 with qtdNroFogo 3 creates 500, 501 and 502.
     */
    public void gerarNumerosFogo() throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            ServiceContext ctx = ServiceContext.getCurrent();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

            BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimal(paramsElem, "nuNota");
            BigDecimal sequencia = XMLUtils.getAttributeAsBigDecimal(paramsElem, "sequencia");
            BigDecimal codProd = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codProd");
            BigDecimal nroInicial = XMLUtils.getAttributeAsBigDecimal(paramsElem, "nroInicial");
            BigDecimal qtdNroFogo = XMLUtils.getAttributeAsBigDecimal(paramsElem, "qtdNroFogo");

            // Zero or negative counts are refused; the count is truncated by intValue, so 2.9
            // creates two rows and 0.5 is refused.
            if (qtdNroFogo.intValue() <= 0) {
                throw new Exception(String.format("Quantidade (%s) de números de fogo a serem gerados é inválida.", qtdNroFogo));
            }

            for (int i = 0; i < qtdNroFogo.intValue(); i++) {
                DynamicVO pneuItemVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("TcfItemPneu");

                pneuItemVO.setProperty("NUNOTA", nuNota);
                pneuItemVO.setProperty("SEQUENCIA", sequencia);
                pneuItemVO.setProperty("CODPROD", codProd);
                // toString keeps the BigDecimal's scale, so an nroInicial sent as 500.0 stores
                // 500.0, 501.0 and so on.
                pneuItemVO.setProperty("NUMEROFOGO", nroInicial.toString());

                dwfEntityFacade.createEntity("TcfItemPneu", (EntityVO) pneuItemVO);

                nroInicial = nroInicial.add(BigDecimal.ONE);
            }
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Suggests the next fire number as the highest stored NUMEROFOGO plus one, returned as
     * nroInicial; with no tyres registered it answers 2.
     */
    public void getUltimoNumerosFogo() throws Exception {
        ServiceContext ctx = ServiceContext.getCurrent();
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            FinderWrapper finder = new FinderWrapper("TcfCadastroPneu", "1=1");
            // The first row under descending NUMEROFOGO order is taken as the highest number.
            finder.setOrderBy("this.NUMEROFOGO DESC");
            finder.setMaxResults(0);

            Collection<DynamicVO> pneus = dwfEntityFacade.findByDynamicFinderAsVO(finder);

            BigDecimal ultimoNroFogo = BigDecimal.ONE;

            // Any parse failure surfaces with the outer message about text fire numbers, because
            // the outer catch also catches the inner throw. A top value of A10 fails, while a
            // padded 0999 parses as 999 and gives 1000.
            try {
                if (pneus.size() > 0) {
                    DynamicVO pneuVO = (DynamicVO) pneus.iterator().next();

                    try {
                        ultimoNroFogo = new BigDecimal(StringUtils.getNullAsEmpty(pneuVO.asString("NUMEROFOGO")).trim());
                    } catch (Exception e) {
                        throw new Exception(String.format("Último número de fogo (%s) cadastrado não é um número válido.\nNão será possível gerar os próximos números.", pneuVO.asString("NUMEROFOGO")));
                    }
                }
            } catch (Exception e) {
                throw new Exception("Há números de fogo no formato texto, não será possível determinar o próximo número de fogo automaticamente.");
            }

            XMLUtils.addAttributeElement(ctx.getBodyElement(), "nroInicial", ultimoNroFogo.add(BigDecimal.ONE));
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Marks every tyre on codVeiculo as checked: each gets a history row with no event and the
     * note CONFERIDO. at its current place, and off ES or ED axles setKMsPneu runs with km and the
     * tyre is saved. A vehicle with no tyres fails.
     */
    public void marcaPneusConferido() throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();

            ServiceContext ctx = ServiceContext.getCurrent();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

            BigDecimal codVeiculo = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codVeiculo");
            BigDecimal km = XMLUtils.getAttributeAsBigDecimal(paramsElem, "km");
            Timestamp dtMovimentacao = XMLUtils.getAttributeAsTimestamp(paramsElem, "dtMovimentacao");

            DynamicVO veiculoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", new Object[]{codVeiculo});

            Collection<PersistentLocalEntity> pneusPersistent = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("TcfCadastroPneu", "this.CODVEICULO = ? ", new Object[]{codVeiculo}));

            if (pneusPersistent.size() == 0) {
                throw new Exception(String.format("Não foi localizado pneus para o veículo %s. Verifique.", codVeiculo));
            }

            BigDecimal nuPneu = null;

            for (PersistentLocalEntity persistentPneu : pneusPersistent) {

                DynamicVO pneuVO = (DynamicVO) persistentPneu.getValueObject();

                nuPneu = pneuVO.asBigDecimal("NUPNEU");

                // The history row copies the tyre's own SULCO, company, location and status, so a
                // check changes none of them.
                ControlePneusHelper.salvarHistoricoMovimento(nuPneu, null, null, km, pneuVO.asString("NOMEEIXO"), pneuVO.asString("NOMEPOSICAO"), pneuVO.asBigDecimal("SULCO"), pneuVO.asBigDecimal("CODVEICULO"), dtMovimentacao, "CONFERIDO.", null, null, pneuVO.asBigDecimal("CODEMP"), pneuVO.asBigDecimal("CODLOCAL"), pneuVO.asString("STATUS"));

                String tipoRodado = veiculoVO.asString("CODTIPRD");
                FinderWrapper finderEixos = new FinderWrapper("TcfEixo", "this.CODTIPRD = ? AND this.NOMEEIXO = ?", new Object[]{tipoRodado, pneuVO.asString("NOMEEIXO")});
                Collection<DynamicVO> eixos = dwfEntityFacade.findByDynamicFinderAsVO(finderEixos);

                boolean estaNoEstepe = false;
                if (eixos.size() > 0) {
                    DynamicVO eixoVO = (DynamicVO) eixos.iterator().next();

                    estaNoEstepe = "ES".equals(eixoVO.asString("TIPOEIXO")) || "ED".equals(eixoVO.asString("TIPOEIXO"));
                }

                // Tyres on ES or ED axles are neither recalculated nor saved.
                if (!estaNoEstepe) {
                    ControlePneusHelper.setKMsPneu(dwfEntityFacade, pneuVO, km);

                    persistentPneu.setValueObject((EntityVO) pneuVO);
                }
            }

            // Only one vehicle km row is written per call, tagged with the NUPNEU of the last tyre
            // the loop visited.
            salvarHistoricoKmVeiculo(km, codVeiculo, dtMovimentacao, nuPneu);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Produces the tyre conference PDF for codVeiculo, or hands the whole request to the Java
     * module named by parameter DEVCENTERPNEU when that parameter is filled. The PDF is placed in
     * the parent HTTP session and only its key is returned, in the chave attribute.
     */
    public void baixarRelatorio() throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();

            ServiceContext ctx = ServiceContext.getCurrent();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            // A JDBC session is opened here to read the dialect, and finally closes it before the
            // entity session.
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

            BigDecimal codVeiculo = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codVeiculo");
            String mostrarNroFogo = XMLUtils.getAttributeAsString(paramsElem, "mostrarNroFogo");

            String paramName = "DEVCENTERPNEU";
            String paramGerarCte = (String) MGECoreParameter.getParameter(paramName);

            // Any non-empty parameter value sends the request, with the session handle and
            // context, to executarModuloJava, and nothing else is done here.
            if (StringUtils.isNotEmpty(paramGerarCte)) {
                ModuloJavaUtils.executarModuloJava(paramName, hnd, ctx);
            } else {
                HttpSession session = ServiceUtils.getMGESession();
                ServletContext servletContext = session.getServletContext();
                String chaveServletContext = getClass().getName();

                // The JasperFacade is cached in the servlet context under this class's name, so
                // images are copied and report URLs set only on the first call; later calls reuse
                // that facade, including the sub-report chosen for the dialect seen at that time.
                JasperFacade jasperFacade = (JasperFacade) servletContext.getAttribute(chaveServletContext);

                // dialeto 1 = SQL Server
                Boolean isSQLServer = jdbc.getDialect() == 1;

                // tempdirPath ends with the file separator, so it serves as SUBREPORT_DIR and
                // appending images names a folder directly inside the temp dir.
                StringBuffer tempdirPath = new StringBuffer(System.getProperty("java.io.tmpdir"));
                tempdirPath.append(System.getProperty("file.separator"));

                if (jasperFacade == null) {
                    URL urlImagens = ctx.getServletContext().getResource("/WEB-INF/images");
                    copyImagesTempFolder(urlImagens, tempdirPath + "images");

                    jasperFacade = new JasperFacade(tempdirPath.toString(), "java:/MGEDS");

                    URL urlRelatorios = ctx.getServletContext().getResource("/WEB-INF/reports");
                    jasperFacade.setMainReportUrl(new URL(urlRelatorios, "NrosFogo.jrxml"));

                    // Each dialect has its own chassis sub-report: the _sql file for dialect 1,
                    // the plain file otherwise.
                    if (isSQLServer) {
                        jasperFacade.addSubReportUrl(new URL(urlRelatorios, "NrosFogo_chassis_sql.jrxml"));
                    } else {
                        jasperFacade.addSubReportUrl(new URL(urlRelatorios, "NrosFogo_chassis.jrxml"));
                    }

                    servletContext.setAttribute(chaveServletContext, jasperFacade);
                }

                // The logged user's NOMEUSU is passed to the report as P_NOMEUSU.
                BigDecimal usuarioLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
                DynamicVO usuarioVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", usuarioLogado);

                Map<String, Object> parametrosRelatorio = new HashMap<>();
                parametrosRelatorio.put("SUBREPORT_DIR", tempdirPath.toString());
                // P_IMAGES_DIR always ends with a forward slash after images, whatever the
                // platform separator.
                parametrosRelatorio.put("P_IMAGES_DIR", tempdirPath + "images/");
                parametrosRelatorio.put("P_CODVEICULO", codVeiculo);
                parametrosRelatorio.put("P_MOSTRARNRO", mostrarNroFogo);
                parametrosRelatorio.put("P_NOMEUSU", usuarioVO.asString("NOMEUSU"));

                // buildPdf fills the report with these parameters, and the bytes are wrapped as a
                // session file named Conferencia with the PDF content type.
                SessionFile sessionFile = SessionFile.createSessionFile("Conferencia", "application/pdf", jasperFacade.buildPdf(parametrosRelatorio));

                String chave = "Conferencia_" + UIDGenerator.getNextID();

                // The file is stored in the parent session returned by getSessaoPai under a key
                // built from Conferencia_ and UIDGenerator.getNextID(); the response carries only
                // that key.
                HttpSession httpSessionPai = MGESession.getSessaoPai(ctx.getHttpRequest().getSession());

                httpSessionPai.setAttribute(chave, sessionFile);

                ctx.getBodyElement().setAttribute("chave", chave);
            }
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Copies every entry of the images resource folder into tempdirPath, deleting any file of the
     * same name first. The URL must resolve to a directory on the file system, since it is turned
     * into a File through toURI.
     */
    private void copyImagesTempFolder(URL urlImagens, String tempdirPath) throws Exception {
        File dirImagens = new File(urlImagens.toURI());
        File destinationDir = new File(tempdirPath);

        if (!destinationDir.exists()) {
            // mkdir creates only the last folder, which is enough because tempdirPath sits
            // directly in the existing temp dir.
            destinationDir.mkdir();
        }

        for (File imgFile : dirImagens.listFiles()) {
            File destination = new File(tempdirPath, imgFile.getName());

            if (destination.exists()) {
                destination.delete();
            }

            FileChannel sourceChannel = null;
            FileChannel destinationChannel = null;

            try {
                sourceChannel = (new FileInputStream(imgFile)).getChannel();
                destinationChannel = (new FileOutputStream(destination)).getChannel();
                // transferTo copies from offset 0 for the source's full size in one call; closing
                // each channel in finally also closes the stream it came from.
                sourceChannel.transferTo(0L, sourceChannel.size(), destinationChannel);
            } finally {
                if ((sourceChannel != null) && (sourceChannel.isOpen())) {
                    sourceChannel.close();
                }

                if ((destinationChannel != null) && (destinationChannel.isOpen())) {
                    destinationChannel.close();
                }
            }
        }
    }
}
