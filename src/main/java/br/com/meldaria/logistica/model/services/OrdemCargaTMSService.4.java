package br.com.meldaria.logistica.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.logistica.helper.OrdemCargaTMSHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.jdom.Element;

public class OrdemCargaTMSService {

    /**
     * Fixed weight counted for each pallet note in place of that note's own weight, when the route
     * is not set to use pallet note weight.
     */
    public static final BigDecimal PESO_PALLET = BigDecimal.valueOf(0.01);

    /**
     * Generates CT-e documents for the notes in the request, grouping them by route
     * and delivery point and apportioning the fare and toll between the groups.
     */
    public void gerarCteNotas() throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            ServiceContext ctx = ServiceContext.getCurrent();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal codVeiculo = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codVeiculo");
            Timestamp dtPrevEntrega = XMLUtils.getAttributeAsTimestamp(paramsElem, "dtPrevEntrega");
            boolean podeRepetirNota = XMLUtils.getAttributeAsBoolean(paramsElem, "podeRepetirNota");
            BigDecimal codLocal = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codLocal");
            String chaveCte = XMLUtils.getAttributeAsString(paramsElem, "chaveCte");
            BigDecimal valorCte = XMLUtils.getAttributeAsBigDecimal(paramsElem, "valorCte");
            BigDecimal valorPedagio = XMLUtils.getAttributeAsBigDecimal(paramsElem, "valorPedagio");
            BigDecimal valorCteSub = XMLUtils.getAttributeAsBigDecimalOrZero(paramsElem, "valorCteSub");
            String observacao = XMLUtils.getContentChildAsString(paramsElem, "observacao");

            // Sets this session property to false before any document is generated.
            JapeSession.putProperty("me.handz.pode.atualizar.valor.frete", Boolean.FALSE);

            List<Element> notasElem = paramsElem.getChildren("nota");
            BigDecimal codEmp = null;
            BigDecimal codParc = null;
            BigDecimal codParcRem = null;
            BigDecimal codParcDest = null;

            // One entry per route, keyed "NUPED-SEQROTEIRO". HashMap iteration order is
            // unspecified, so documents are not produced in request order.
            Map<String, Map<String, Object>> roteiros = new HashMap<>();
            for (Element nota : notasElem) {
                DynamicVO notaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsNotas", XMLUtils.getAttributeAsBigDecimal(nota, "nroUnico"));

                BigDecimal nuPed = notaVO.asBigDecimal("NUPED");
                BigDecimal seqRoteiro = notaVO.asBigDecimal("SEQROTEIRO");

                // Both values are needed because the route is looked up by the composite key
                // (NUPED, SEQROTEIRO).
                if ((nuPed == null) || (seqRoteiro == null)) {
                    throw new Exception(String.format("Não será possível gerar o CT-e. Nota %s não possui pedido informado.", notaVO.asBigDecimal("NUMNOTA")));
                }

                DynamicVO pedidoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsPedido", new Object[] { nuPed });

                // A freight value in the request is accepted only when every note's order has
                // ALTERAFRETE set to "S". One order without it rejects the whole request.
                if ((valorCte != null) && (!("S".equals(pedidoVO.asString("ALTERAFRETE"))))) {
                    throw new Exception("Apenas é permitido informar o Valor do Frete para pedidos que tenham o campo 'Altera Frete Empresa' marcado.");
                }

                DynamicVO roteiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsRoteiro", new Object[] { nuPed, seqRoteiro });

                String chave = nuPed + "-" + seqRoteiro;
                if (!(roteiros.containsKey(chave))) {
                    Map<String, Object> roteiro = new HashMap<>();
                    Collection<DynamicVO> notas = new ArrayList<>();
                    notas.add(notaVO);
                    roteiro.put("ROTEIRO", roteiroVO);
                    roteiro.put("NOTAS", notas);
                    roteiros.put(chave, roteiro);
                } else {
                    Map<String, Object> roteiro = roteiros.get(chave);
                    Collection<DynamicVO> notas = (Collection<DynamicVO>) roteiro.get("NOTAS");
                    notas.add(notaVO);
                }

                // The first route's company becomes the reference; every later note must belong to
                // the same company.
                if (codEmp == null) {
                    codEmp = roteiroVO.asBigDecimal("CODEMP");
                } else if (!(codEmp.equals(roteiroVO.asBigDecimal("CODEMP")))) {
                    throw new Exception("Não é possível gerar a Viagem para notas de empresas diferentes.");
                }

                // Runs inside the first loop, before any document is created, so a note already
                // tied to a CT-e cancels the whole request with nothing generated. A MAX(NUNOTA)
                // above zero in TGFNCT for the same CHAVENFE counts as already linked; the client
                // event carries that document and note number.
                if (!podeRepetirNota) {
                    BigDecimal nunotaCte = NativeSql.getBigDecimal("MAX(NUNOTA)", "TGFNCT", "CHAVENFE = ?", new Object[] { notaVO.asString("CHAVENFE") });
                    if ((nunotaCte != null) && (nunotaCte.intValue() > 0)) {
                        Element elem = new Element("nota");
                        XMLUtils.setAttibuteValue(elem, "nuNotaCte", nunotaCte);
                        XMLUtils.setAttibuteValue(elem, "numNota", notaVO.asBigDecimal("NUMNOTA"));
                        ServiceContext.getCurrent().addClientEvent("me.handz.hnztms.nota.ja.vinculada", elem);
                        throw new ServiceCanceledException();
                    }
                }
            }

            Collection<BigDecimal> cteGerado = new ArrayList<>();
            for (Map.Entry<String, Map<String, Object>> entry : roteiros.entrySet()) {
                Map<String, Object> roteiro = entry.getValue();
                Collection<DynamicVO> notasRoteiro = (Collection<DynamicVO>) roteiro.get("NOTAS");
                DynamicVO roteiroVO = (DynamicVO) roteiro.get("ROTEIRO");
                DynamicVO pedidoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsPedido", new Object[] { roteiroVO.asBigDecimal("NUPED") });

                Map<String, Collection<DynamicVO>> notasOrigemDestino = new HashMap<>();
                Map<String, String> entregas = new HashMap<>();

                for (DynamicVO notaVO : notasRoteiro) {
                    BigDecimal codParceiroOrigem = notaVO.asBigDecimal("CODPARCREM");
                    BigDecimal codParceiroDestino = notaVO.asBigDecimal("CODPARCDEST");

                    // Collection and delivery partners replace sender and recipient when above
                    // zero. The key is origin-destination, for example "10-20".
                    if ((notaVO.asBigDecimalOrZero("CODPARCCOL")).intValue() > 0) {
                        codParceiroOrigem = notaVO.asBigDecimal("CODPARCCOL");
                    }
                    if ((notaVO.asBigDecimalOrZero("CODPARCENT")).intValue() > 0) {
                        codParceiroDestino = notaVO.asBigDecimal("CODPARCENT");
                    }
                    String chave = codParceiroOrigem + "-" + codParceiroDestino;
                    // Stored before the grouping key is changed, so entregas.size() is the number
                    // of distinct origin-destination pairs on the route, whatever grouping is
                    // chosen.
                    entregas.put(chave, "");

                    if (notaVO.asBigDecimal("CODPARCDEST") == null) {
                        throw new Exception("Não foi localizado parceiro de destinatário na nota " + notaVO.asBigDecimal("NUMNOTA"));
                    }

                    DynamicVO parceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", notaVO.asBigDecimal("CODPARCDEST"));
                    // Grouping precedence: the recipient partner's AD_UMCTEPORNOTA comes first,
                    // then the route's AGRUPANOTASCTE, which puts every note of the route in one
                    // group, then UMCTEPORNOTA. Adding NROUNICO to the key gives one group, and so
                    // one CT-e, per note. containsProperty guards the optional partner field.
                    if ((parceiroVO.containsProperty("AD_UMCTEPORNOTA")) && ("S".equals(parceiroVO.asString("AD_UMCTEPORNOTA")))) {
                        chave = chave + "-" + notaVO.asBigDecimal("NROUNICO");
                    } else if ("S".equals(roteiroVO.asString("AGRUPANOTASCTE"))) {
                        chave = "AGRUPANOTASCTE";
                    } else if ("S".equals(roteiroVO.asString("UMCTEPORNOTA"))) {
                        chave = chave + "-" + notaVO.asBigDecimal("NROUNICO");
                    }

                    Collection<DynamicVO> notasVO = notasOrigemDestino.get(chave);
                    if (notasVO == null) {
                        notasVO = new ArrayList<>();
                        notasOrigemDestino.put(chave, notasVO);
                    }
                    notasVO.add(notaVO);
                }

                BigDecimal vlrMercadoria = BigDecimal.ZERO;
                BigDecimal pesoTotal = BigDecimal.ZERO;
                BigDecimal qtdM3 = BigDecimal.ZERO;
                BigDecimal qtdVolTotal = BigDecimal.ZERO;
                BigDecimal aliquota = BigDecimal.ONE;
                BigDecimal aliquotaPedagio = BigDecimal.ONE;
                // Pallet notes skipped here add only PESO_PALLET to the weight and nothing to
                // goods value, cubic metres or volumes.
                for (DynamicVO notaVO : notasRoteiro) {
                    boolean usarNota = true;
                    if ((!("S".equals(roteiroVO.asString("USAPESONOTAPALLET")))) && ("S".equals(notaVO.asString("NOTAPALLET")))) {
                        usarNota = false;
                        pesoTotal = pesoTotal.add(PESO_PALLET);
                    }
                    if (usarNota) {
                        if ("LIQ".equals(roteiroVO.asString("TIPOPESO"))) {
                            pesoTotal = pesoTotal.add(notaVO.asBigDecimalOrZero("PESOLIQ"));
                        } else {
                            pesoTotal = pesoTotal.add(notaVO.asBigDecimalOrZero("PESOTOT"));
                        }

                        vlrMercadoria = vlrMercadoria.add(notaVO.asBigDecimalOrZero("VLRNOTA"));

                        qtdM3 = qtdM3.add(notaVO.asBigDecimalOrZero("QTDM3"));
                        qtdVolTotal = qtdVolTotal.add(notaVO.asBigDecimalOrZero("QTDVOL"));
                    }
                }

                // Without a value in the request, the route's VLRFRETEEMPRESA is used. With one,
                // the route VO is set to CALCULARPOR "FI" before the freight is calculated.
                if (valorCte == null) {
                    valorCte = roteiroVO.asBigDecimalOrZero("VLRFRETEEMPRESA");
                } else {
                    roteiroVO.setProperty("CALCULARPOR", "FI");
                }

                BigDecimal vlrFrete = OrdemCargaTMSHelper.getVlrFrete(dwfEntityFacade, roteiroVO, pesoTotal, null, valorCte, vlrMercadoria, null, qtdM3, null, null, qtdVolTotal, null, null, null, notasRoteiro, entregas.size(), null);
                if (roteiroVO.asString("TIPRATFRETE") != null) {
                    if ("P".equals(roteiroVO.asString("TIPRATFRETE"))) {
                        // Freight rate per group. P gives freight per weight unit (500 freight
                        // over 250 weight gives 2), and V gives freight per unit of goods value.
                        // Both fall back to ONE when the base is zero, which also avoids dividing
                        // by zero.
                        aliquota = (pesoTotal.doubleValue() == 0.0D) ? BigDecimal.ONE : vlrFrete.divide(pesoTotal, BigDecimalUtil.MATH_CTX);
                    } else if ("V".equals(roteiroVO.asString("TIPRATFRETE"))) {
                        aliquota = (vlrMercadoria.doubleValue() == 0.0D) ? BigDecimal.ONE : vlrFrete.divide(vlrMercadoria, BigDecimalUtil.MATH_CTX);
                    } else if ("E".equals(roteiroVO.asString("TIPRATFRETE"))) {
                        BigDecimal qtdEntregas = BigDecimal.valueOf(notasOrigemDestino.size());
                        // E splits evenly across groups: 4 groups give 0.25 each.
                        aliquota = BigDecimal.ONE.divide(qtdEntregas, BigDecimalUtil.MATH_CTX);
                    } else if ("Q".equals(roteiroVO.asString("TIPRATFRETE"))) {
                        // Q gives freight per note: 300 freight over 3 notes gives 100. With no
                        // type, or an unknown one, the rate stays ONE.
                        aliquota = vlrFrete.divide(BigDecimal.valueOf(notasRoteiro.size()), BigDecimalUtil.MATH_CTX);
                    }
                }

                // Toll rate follows the same P, V and E rules as freight but has no Q option; it
                // stays ONE when no type is set.
                if (roteiroVO.asString("TIPRATPEDAG") != null) {
                    BigDecimal vlrPedagio = getVlrPedagio(roteiroVO, codVeiculo, pesoTotal, null, vlrMercadoria, vlrFrete, null, null, null);
                    if ("P".equals(roteiroVO.asString("TIPRATPEDAG"))) {
                        aliquotaPedagio = (pesoTotal.doubleValue() == 0.0D) ? BigDecimal.ONE : vlrPedagio.divide(pesoTotal, BigDecimalUtil.MATH_CTX);
                    } else if ("V".equals(roteiroVO.asString("TIPRATPEDAG"))) {
                        aliquotaPedagio = (vlrMercadoria.doubleValue() == 0.0D) ? BigDecimal.ONE : vlrPedagio.divide(vlrMercadoria, BigDecimalUtil.MATH_CTX);
                    } else if ("E".equals(roteiroVO.asString("TIPRATPEDAG"))) {
                        BigDecimal qtdEntregas = BigDecimal.valueOf(notasOrigemDestino.size());
                        aliquotaPedagio = BigDecimal.ONE.divide(qtdEntregas, BigDecimalUtil.MATH_CTX);
                    }
                }

                for (Map.Entry<String, Collection<DynamicVO>> entryNotas : notasOrigemDestino.entrySet()) {
                    Collection<DynamicVO> notasAgrupadas = entryNotas.getValue();

                    BigDecimal codParcRecebdor = null;

                    BigDecimal numPedidoRedespacho = null;
                    BigDecimal seqRoteiroRedespacho = null;

                    Collection<String> notasRepetidas = new ArrayList<>();

                    // All notes in one group must share the same redespacho partner, order number
                    // and route sequence. The same CHAVENFE may not appear twice in a group.
                    for (DynamicVO notaVO : notasAgrupadas) {
                        if ((codParcRecebdor == null) && (notaVO.containsProperty("AD_CODPARCREDESP"))) {
                            codParcRecebdor = notaVO.asBigDecimal("AD_CODPARCREDESP");
                        } else if ((codParcRecebdor != null) && (!(codParcRecebdor.equals(notaVO.asBigDecimal("AD_CODPARCREDESP"))))) {
                            throw new Exception(String.format("Não será possível gerar o CT-e para o cliente %s, pois foram encontradas notas com o parceiro redespacho diferente.", codParc));
                        }

                        if (notaVO.containsProperty("AD_NUMPEDREDESP")) {
                            if (numPedidoRedespacho == null) {
                                numPedidoRedespacho = notaVO.asBigDecimal("AD_NUMPEDREDESP");
                            } else if ((numPedidoRedespacho != null) && (!(numPedidoRedespacho.equals(notaVO.asBigDecimal("AD_NUMPEDREDESP"))))) {
                                throw new Exception(String.format("Não será possível gerar o CT-e para o cliente %s, pois foram encontradas notas com o nro do pedido do parceiro redespacho diferente.", codParc));
                            }

                            if (seqRoteiroRedespacho == null) {
                                seqRoteiroRedespacho = notaVO.asBigDecimal("AD_SEQROTREDESP");
                            } else if ((seqRoteiroRedespacho != null) && (!(seqRoteiroRedespacho.equals(notaVO.asBigDecimal("AD_SEQROTREDESP"))))) {
                                throw new Exception(String.format("Não será possível gerar o CT-e para o cliente %s, pois foram encontradas notas com a seq. do roteiro do parceiro redespacho diferente.", codParc));
                            }
                        }

                        if (notasRepetidas.contains(notaVO.asString("CHAVENFE"))) {
                            throw new Exception(String.format("Não será possível gerar o CT-e para o cliente %s, pois a nota %s esta repetida para a geração do CT-e.", codParc, notaVO.asBigDecimal("NUMNOTA")));
                        }

                        notasRepetidas.add(notaVO.asString("CHAVENFE"));
                    }

                    DynamicVO ordemCargaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("OrdemCarga");
                    // Allows setting properties beyond the entity's persistent fields.
                    ordemCargaVO.setAceptTransientProperties(true);

                    ordemCargaVO.setProperty("CODEMP", codEmp);
                    ordemCargaVO.setProperty("CODEMPNEGOC", codEmp);
                    ordemCargaVO.setProperty("CODPARCCLI", codParc);
                    ordemCargaVO.setProperty("CODPARCREM", codParcRem);
                    ordemCargaVO.setProperty("CODPARCDEST", codParcDest);
                    ordemCargaVO.setProperty("CODPROD", pedidoVO.asBigDecimal("CODPROD"));
                    ordemCargaVO.setProperty("ORDEMCARGA", null);
                    ordemCargaVO.setProperty("DHPREVCGD", dtPrevEntrega);
                    ordemCargaVO.setProperty("CODPARCMOTORISTA", null);
                    ordemCargaVO.setProperty("CODPARCENT", codParcRecebdor);
                    ordemCargaVO.setProperty("AD_NUMPEDREDESPACHO", numPedidoRedespacho);
                    ordemCargaVO.setProperty("AD_SEQROTREDESP", seqRoteiroRedespacho);
                    ordemCargaVO.setProperty("AD_CODLOCAL", codLocal);
                    ordemCargaVO.setProperty("CHAVECTEORIGEM", chaveCte);
                    ordemCargaVO.setProperty("CODCIDORIGEM", roteiroVO.asBigDecimal("CODCIDORIGEM"));
                    ordemCargaVO.setProperty("CODCIDDESTINO", roteiroVO.asBigDecimal("CODCIDDESTINO"));
                    ordemCargaVO.setProperty("VLRFRETEEMPRESA", valorCte);
                    ordemCargaVO.setProperty("VLRPEDAGIOTOT", valorPedagio);
                    ordemCargaVO.setProperty("OBSERVACAO", observacao);
                    ordemCargaVO.setProperty("CODNAT", roteiroVO.asBigDecimal("CODNAT"));

                    DynamicVO veiculoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", codVeiculo);
                    ordemCargaVO.setProperty("CODVEICULO", codVeiculo);
                    ordemCargaVO.setProperty("CODCENCUS", veiculoVO.asBigDecimal("CODCENCUS"));

                    // Insurance data comes from the client partner first. The company is used only
                    // when CODPARCSEG is still null after that.
                    if (ordemCargaVO.asInt("CODPARCCLI") > 0) {
                        DynamicVO parcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", ordemCargaVO.asBigDecimal("CODPARCCLI"));
                        ordemCargaVO.setProperty("CODPARCSEG", parcVO.asBigDecimal("CODPARCSEG"));
                        ordemCargaVO.setProperty("APOLICE", parcVO.asString("APOLICE"));
                        ordemCargaVO.setProperty("RESPONSAVELSEGURO", parcVO.asString("RESPONSAVELSEGURO"));
                    }

                    if ((ordemCargaVO.asBigDecimal("CODPARCSEG") == null) && (ordemCargaVO.asInt("CODEMP") > 0)) {
                        DynamicVO empVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", ordemCargaVO.asBigDecimal("CODEMP"));
                        ordemCargaVO.setProperty("CODPARCSEG", empVO.asBigDecimal("CODPARCSEG"));
                        ordemCargaVO.setProperty("APOLICE", empVO.asString("APOLICE"));
                        ordemCargaVO.setProperty("RESPONSAVELSEGURO", empVO.asString("RESPONSAVELSEGURO"));
                    }

                    // Creates one document per group, using the route-level freight and toll
                    // rates.
                    BigDecimal nuNota = gerarCteNfse(ordemCargaVO, roteiroVO, notasAgrupadas, aliquota, aliquotaPedagio, 0, null, null, null);

                    // Substitute value: an optional percentage is applied first (1000 at 10% gives
                    // 100), the result is raised to VLRMINFRETEEMPRESA if below it, then
                    // VLRTAXACTE is added.
                    if (valorCteSub.doubleValue() > 0.0D) {
                        BigDecimal percSobreValor = roteiroVO.asBigDecimalOrZero("PERCVLRFRETESUB");
                        BigDecimal novoVlrFrete = valorCteSub;
                        if (percSobreValor.doubleValue() > 0.0D) {
                            novoVlrFrete = valorCteSub.multiply(percSobreValor).divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX);
                        }
                        if (novoVlrFrete.doubleValue() < roteiroVO.asDouble("VLRMINFRETEEMPRESA")) {
                            novoVlrFrete = roteiroVO.asBigDecimal("VLRMINFRETEEMPRESA");
                        }
                        if (roteiroVO.asDouble("VLRTAXACTE") > 0.0D) {
                            novoVlrFrete = novoVlrFrete.add(roteiroVO.asBigDecimal("VLRTAXACTE"));
                        }
                        // The recipient comes from the route, otherwise from the notes. A later
                        // note is accepted when either its CODPARCENT or its CODPARCDEST matches
                        // the recipient already found.
                        if (codParcDest == null) {
                            codParcDest = roteiroVO.asBigDecimalOrZero("CODPARCDEST");
                            if (codParcDest.intValue() == 0) {
                                for (DynamicVO notaVO : notasAgrupadas) {
                                    if (notaVO.asBigDecimal("CODPARCDEST") == null) {
                                        throw new Exception(String.format("Não será possível gerar o CT-e, não foi localizado o parceiro destinatário para a nota %s.", notaVO.asBigDecimal("NUMNOTA")));
                                    }
                                    if (codParcDest.intValue() == 0) {
                                        codParcDest = notaVO.asBigDecimalOrZero("CODPARCDEST");
                                    } else if ((!(codParcDest.equals(notaVO.asBigDecimalOrZero("CODPARCENT")))) && (!(codParcDest.equals(notaVO.asBigDecimalOrZero("CODPARCDEST"))))) {
                                        throw new Exception("Não será possível gerar o CT-e/NFs-e, pois localizamos mais de um destinatário para as notas.");
                                    }
                                }
                            }
                        }
                        // The TDE surcharge is a percentage of the new value, with VLRMINTAXATDE
                        // as a floor. It applies only when the recipient partner has USATDE set to
                        // "S".
                        if ((roteiroVO.asDouble("TAXATDE") > 0.0D) && (codParcDest != null)) {
                            DynamicVO parcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] { codParcDest });
                            if ("S".equals(parcVO.asString("USATDE"))) {
                                BigDecimal vlrTaxa = novoVlrFrete.multiply(roteiroVO.asBigDecimal("TAXATDE"), BigDecimalUtil.MATH_CTX).divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX);
                                if (vlrTaxa.doubleValue() < roteiroVO.asDouble("VLRMINTAXATDE")) {
                                    vlrTaxa = roteiroVO.asBigDecimal("VLRMINTAXATDE");
                                }
                                novoVlrFrete = novoVlrFrete.add(vlrTaxa);
                            }
                        }
                        // Overwrites the value of the document just generated with the substitute
                        // value.
                        alterarValorCte(nuNota, novoVlrFrete, null, roteiroVO);
                    }

                    cteGerado.add(nuNota);
                }
            }

            // The response holds the document number when exactly one was generated, and the count
            // otherwise, including 0 when there were no notes.
            if (cteGerado.size() == 1) {
                XMLUtils.setAttibuteValue(ctx.getBodyElement(), "nuNota", cteGerado.iterator().next());
            } else {
                XMLUtils.setAttibuteValue(ctx.getBodyElement(), "qtdGerado", cteGerado.size());
            }
        } finally {
            // The session is closed even when validation throws or the request is cancelled.
            JapeSession.close(hnd);
        }
    }

}
