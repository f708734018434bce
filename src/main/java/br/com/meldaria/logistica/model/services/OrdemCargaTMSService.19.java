package br.com.meldaria.logistica.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import br.com.meldaria.modelcore.comercial.ClientEvent;
import br.com.meldaria.modelcore.comercial.LiberacaoSolicitada;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import org.jdom.Element;

public class OrdemCargaTMSService {

	private void alterarValorCte(BigDecimal nuNota, BigDecimal vlrFrete, String observacao, DynamicVO roteiroVO) throws Exception {
		//Vlr da nota
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		PersistentLocalEntity persistentNota = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[]{nuNota});
		DynamicVO notaVO = (DynamicVO)persistentNota.getValueObject();
		//verifica se é nfse
		DynamicVO tipoOperacaoVO = notaVO.asDymamicVO("TipoOperacao");
		// verifica se foi alterada a observação
		if( StringUtils.isNotEmpty(observacao) && !observacao.equals(notaVO.asString("OBSERVACAO")) ){
			// Stored trimmed, so the comparison above runs against the untrimmed input. A value
			// that differs only in surrounding spaces is written again.
			notaVO.setProperty("OBSERVACAO", observacao.trim());
			persistentNota.setValueObject((EntityVO) notaVO );
		}

		//Verifica se o vlr do frete esta diferente do original
		DynamicVO configTmsVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);
		BigDecimal codServFrete = configTmsVO.asBigDecimal("CODPRODSERVFRETEPED");
		if( "N".equals(tipoOperacaoVO.asString("CTE")) ){
			codServFrete = configTmsVO.asBigDecimal("CODPRODSERVFRETE");
		} else if( "N".equals(tipoOperacaoVO.asString("NFSE")) ){
			codServFrete = configTmsVO.asBigDecimal("CODPRODSERVFRETENFSE");
		}
		// Current freight as the summed net item value of the chosen freight service; if there is
		// no such item, the value is zero. The service code depends on the operation's CTE/NFSE
		// flags: the order default, then the CT-e service when CTE is "N", else the NFS-e service
		// when NFSE is "N".
		BigDecimal vlrFreteOrig = BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("SUM(VLRTOT - VLRDESC - VLRREPRED + VLRSUBST + VLRIPI)"
				, "TGFITE"
				, "NUNOTA = ? AND CODPROD = ?"
				, new Object[]{nuNota, codServFrete}));
		// Runs only when a positive freight differs from the current freight-item total. A zero,
		// negative or unchanged value leaves the items untouched; only the observation may change.
		if( vlrFrete.doubleValue() > 0 && !vlrFrete.equals(vlrFreteOrig) ){
			//Verifica se possui pedagio no cte
			BigDecimal vlrPedagio = BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("SUM(VLRTOT - VLRDESC - VLRREPRED + VLRSUBST + VLRIPI)"
					, "TGFITE"
					, "NUNOTA = ? AND CODPROD = ?"
					, new Object[]{nuNota, configTmsVO.asBigDecimal("CODPRODSERVPEDAGIO")}));

			// Calcula o valor do frete retirando o advalorem se ele já vier incluso
			if("S".equals(roteiroVO.asString("ADVALOREMINCLUSO"))){
				BigDecimal vlrAdValorem = BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("SUM(VLRTOT - VLRDESC - VLRREPRED + VLRSUBST + VLRIPI)"
						, "TGFITE"
						, "NUNOTA = ? AND CODPROD = ?"
						, new Object[]{nuNota, configTmsVO.asBigDecimal("CODPRODSERVADVALOREM")}));
				// When ad valorem is already included in the route price, the ad valorem item
				// value is subtracted here. This keeps it from being counted twice in the freight
				// unit price.
				vlrFrete = vlrFrete.subtract(vlrAdValorem);
			}

			CACHelper cacHelper = new CACHelper();

			// Altera o frete
			Collection<DynamicVO> itensServicoFrete = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemNota"
					, "this.NUNOTA = ? AND this.CODPROD = ?", new Object[]{nuNota, codServFrete}));
			if( itensServicoFrete.size() > 0 ){
				if( !"S".equals(roteiroVO.asString("ICMSINCLUSO")) ){
					//Remove o serviço do destaque do icms
					BigDecimal codServICMS = configTmsVO.asBigDecimal("CODPRODSERVICMS");
					if( codServICMS == null ){
						throw new Exception("Não será possível gerar o CT-e. É necessário configurar o 'Serviço Destacar ICMS' na tela 'Configuração' do TMS.");
					}
					// Removes the existing "destacar ICMS" item before the freight is changed. If
					// it were kept, the old tax would stay in VLRNOTA and be grossed up again
					// below.
					dwfEntityFacade.removeByCriteria(new FinderWrapper("ItemNota"
							, "this.NUNOTA = ? AND this.CODPROD = ?", new Object[]{nuNota, codServICMS}));
				}

				if( !"S".equals(roteiroVO.asString("ISSINCLUSO")) ){
					//Remove o serviço do destaque do iss
					BigDecimal codServISS = configTmsVO.asBigDecimal("CODPRODSERVISS");
					if( codServISS == null ){
						throw new Exception("Não será possível gerar o CT-e. É necessário configurar o 'Serviço Destacar ISS' na tela 'Configuração' do TMS.");
					}
					// Removes the existing "destacar ISS" item for the same reason. The configured
					// service must exist, otherwise the method throws before anything is removed.
					dwfEntityFacade.removeByCriteria(new FinderWrapper("ItemNota"
							, "this.NUNOTA = ? AND this.CODPROD = ?", new Object[]{nuNota, codServISS}));
				}

				// Only the first matching freight item is updated, to quantity 1 with unit price
				// vlrFrete. Any further items with the same service are left as they are.
				DynamicVO itemVO = (DynamicVO)itensServicoFrete.iterator().next();
				itemVO.setProperty("QTDNEG", BigDecimal.ONE);
				itemVO.setProperty("VLRUNIT", vlrFrete);
				CentralItemNota centralItemNota = new CentralItemNota();
				centralItemNota.recalcularValores("QTDNEG", "0", itemVO, nuNota);
				List<DynamicVO> itensToUpdate = new ArrayList<DynamicVO>();
				itensToUpdate.add(itemVO);
				BarramentoRegra.DadosBarramento dadosBarramento = cacHelper.incluirAlterarItem(nuNota, ServiceContext.getCurrent(), null,  false, itensToUpdate);
				Collection<Exception> erros = dadosBarramento.getErros();
				if( erros.size() > 0 ){
					throw new Exception("Não foi possível alterar o CT-e/NFS-e. Erro solicitado: " + erros.iterator().next());
				}

				// This runs only after the freight item has been saved, and the header is re-read
				// first. VLRNOTA must already reflect the new freight and the removal of the old
				// ICMS item, otherwise the tax would be computed on stale totals.
				if( !"S".equals(roteiroVO.asString("ICMSINCLUSO")) ){
					//Adiciona o ICMS
					BigDecimal codServICMS = configTmsVO.asBigDecimal("CODPRODSERVICMS");
					Element itensElem = new Element("itens");
					itensElem.setAttribute("ATUALIZACAO_ONLINE", "false");
					DynamicVO cabVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
					// Reloads the freight item by its SEQUENCIA, because ALIQICMS is only valid
					// after recalcularValores and incluirAlterarItem have run.
					itemVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[]{nuNota, itemVO.asBigDecimal("SEQUENCIA")});
					BigDecimal vlrNota = cabVO.asBigDecimalOrZero("VLRNOTA");
					BigDecimal aliquota = itemVO.asBigDecimalOrZero("ALIQICMS");
					// Deduz o valor do pedagio, se necessário
					if( "DEDUZIR".equals(roteiroVO.asString("PEDAGIOBASEICMS")) ){
						// With "DEDUZIR", the toll is taken out of the note value before the ICMS
						// gross-up.
						vlrNota = vlrNota.subtract(vlrPedagio);
					}
					// Grosses the note value up so the ICMS is computed "por dentro": total =
					// vlrNota / ((100 - aliquota) / 100). Example: vlrNota 880, aliquota 12 gives
					// 880 / 0.88 = 1000. An aliquota of 100 makes the divisor zero and the
					// division throws.
					BigDecimal vlrTotal = vlrNota.divide(BigDecimalUtil.CEM_VALUE.subtract(aliquota).divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX),BigDecimalUtil.MATH_CTX);
					// Applies the rate to the grossed-up total and rounds to 2 places. In the
					// example, 1000 * 0.12 = 120.00. A zero aliquota yields zero, and then no ICMS
					// item is added.
					vlrTotal = BigDecimalUtil.getRounded(vlrTotal.multiply(aliquota.divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX)), 2);
					if( vlrTotal.doubleValue() > 0 ){
						DynamicVO prodIcmsVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Servico", new Object[]{codServICMS});
						Element itemElem = new Element("item");
						XMLUtils.addContentElement(itemElem, "NUNOTA", nuNota);
						// An empty SEQUENCIA makes incluirAlterarItem insert a new item instead of
						// updating one.
						XMLUtils.addContentElement(itemElem, "SEQUENCIA", "");
						XMLUtils.addContentElement(itemElem, "CODPROD", codServICMS);
						XMLUtils.addContentElement(itemElem, "CODVOL", prodIcmsVO.asString("CODVOL"));
						XMLUtils.addContentElement(itemElem, "QTDNEG", BigDecimal.ONE);
						XMLUtils.addContentElement(itemElem, "PERCDESC", BigDecimal.ZERO);
						XMLUtils.addContentElement(itemElem, "VLRDESC", BigDecimal.ZERO);
						XMLUtils.addContentElement(itemElem, "VLRUNIT", BigDecimalUtil.getRounded(vlrTotal, prodIcmsVO.asInt("DECVLR")));
						XMLUtils.addContentElement(itemElem, "VLRTOT", BigDecimalUtil.getRounded(vlrTotal, prodIcmsVO.asInt("DECVLR")));
						// The tax value goes in VLRUNIT, VLRTOT and VLRICMS alike, each rounded to
						// the service's DECVLR decimals.
						XMLUtils.addContentElement(itemElem, "VLRICMS", BigDecimalUtil.getRounded(vlrTotal, prodIcmsVO.asInt("DECVLR")));
						itensElem.addContent(itemElem);

						dadosBarramento = cacHelper.incluirAlterarItem(nuNota, ServiceContext.getCurrent(), itensElem, false);
						erros = dadosBarramento.getErros();
						if( erros.size() > 0 ){
							// The first error from the rule bus is rethrown unchanged. Pending
							// releases or client events also abort the process, because the CT-e
							// cannot be finished without them.
							throw erros.iterator().next();
						}
						Collection<LiberacaoSolicitada> liberacoes = dadosBarramento.getLiberacoesSolicitadas();
						if( liberacoes.size() > 0 ){
							throw new Exception("Não foi possível gerar o CT-e. Solicitação de liberação gerada: " + ((LiberacaoSolicitada)liberacoes.iterator().next()).getDescricao());
						}
						Collection<ClientEvent> clientEvents = dadosBarramento.getClientEvents();
						if( clientEvents.size() > 0 ){
							throw new Exception("Não foi possível gerar o CT-e. Evento solicitado: " + ((ClientEvent)clientEvents.iterator().next()).getEventID());
						}
					}
				}

				// Se informou que deverá considerar o valor do pedágio na base do icms do frete
				if( StringUtils.getEmptyAsNull(roteiroVO.asString("PEDAGIOBASEICMS")) != null && vlrPedagio.doubleValue() != 0D ){
					//Localiza o serviço e altera a base do ICMS
					itensServicoFrete = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemNota"
							, "this.NUNOTA = ? AND this.CODPROD = ?", new Object[]{nuNota, codServFrete}));
					if( itensServicoFrete.size() > 0 ){
						itemVO = (DynamicVO)itensServicoFrete.iterator().next();
						BigDecimal novaBase = itemVO.asBigDecimal("BASEICMS");
						// With "SOMAR", the toll is added to the base unless a separate toll item
						// exists on the note. Any other non-empty value subtracts the toll.
						if( "SOMAR".equals(roteiroVO.asString("PEDAGIOBASEICMS")) ){
							//Se o serviço do pedagio tiver no ctr, não deve somar na base
							Collection<DynamicVO> itensPedagioFrete = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemNota"
									, "this.NUNOTA = ? AND this.CODPROD = ?", new Object[]{nuNota, configTmsVO.asBigDecimalOrZero("CODPRODSERVPEDAGIO")}));
							if( itensPedagioFrete.size() == 0 ){
								novaBase = novaBase.add(vlrPedagio);
							}
						} else {
							novaBase = novaBase.subtract(vlrPedagio);
						}
						// The base is clamped at zero, so subtracting the toll can never make it
						// negative.
						if( novaBase.doubleValue() < 0 ){
							novaBase = BigDecimal.ZERO;
						}
						// Recalculates and saves only when the base has actually changed, which
						// avoids an extra round trip through the rule bus.
						if( novaBase.doubleValue() != itemVO.asBigDecimal("BASEICMS").doubleValue() ){
							itemVO.setProperty("BASEICMS", novaBase);
							centralItemNota = new CentralItemNota();
							centralItemNota.recalcularValores("BASEICMS", "0", itemVO, nuNota);
							itensToUpdate = new ArrayList<DynamicVO>();
							itensToUpdate.add(itemVO);
							dadosBarramento = cacHelper.incluirAlterarItem(nuNota, ServiceContext.getCurrent(), null, false, itensToUpdate);
							erros = dadosBarramento.getErros();
							if( erros.size() > 0 ){
								throw new Exception("Não foi possível gerar o CT-e. Erro solicitado: " + erros.iterator().next());
							}
						}
					}
				}

				if( !"S".equals(roteiroVO.asString("ISSINCLUSO")) ){
					//Adiciona o iss
					Element itensElem = new Element("itens");
					itensElem.setAttribute("ATUALIZACAO_ONLINE", "false");

					DynamicVO cabVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
					Collection<DynamicVO> itensCte = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemNota"
							, "this.NUNOTA = ? AND nullValue(this.ALIQISS, 0) > 0", new Object[]{nuNota}));
					// Stays zero when no item has ALIQISS > 0. The guard below then skips adding
					// the ISS item, and no exception is raised.
					BigDecimal aliquota = BigDecimal.ZERO;
					if( itensCte.size() > 0 ){
						itemVO = (DynamicVO)itensCte.iterator().next();
						aliquota = itemVO.asBigDecimalOrZero("ALIQISS");
					}
					BigDecimal vlrNota = cabVO.asBigDecimalOrZero("VLRNOTA").add(cabVO.asBigDecimalOrZero("VLRISS"));
					// Same gross-up as for ICMS, but VLRISS is added back into the note value
					// first. Example: 950 + 0 at 5% gives 950 / 0.95 = 1000, and then 1000 * 0.05
					// = 50.00 further down.
					BigDecimal vlrTotal = vlrNota.divide(BigDecimalUtil.CEM_VALUE.subtract(aliquota).divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX),BigDecimalUtil.MATH_CTX);
					if( aliquota.doubleValue() > 0 && vlrTotal.doubleValue() > 0 ){
						BigDecimal codServISS = configTmsVO.asBigDecimal("CODPRODSERVISS");
						if( codServISS == null ){
							throw new Exception("Não será possível gerar o CT-e. É necessário configurar o 'Serviço Destacar ISS' na tela 'Configuração' do TMS.");
						}
						vlrTotal = BigDecimalUtil.getRounded(vlrTotal.multiply(aliquota.divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX)), 2);

						DynamicVO prodIssVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Servico", new Object[]{codServISS});

						Element itemElem = new Element("item");
						XMLUtils.addContentElement(itemElem, "NUNOTA", nuNota);
						XMLUtils.addContentElement(itemElem, "SEQUENCIA", "");
						XMLUtils.addContentElement(itemElem, "CODPROD", codServISS);
						XMLUtils.addContentElement(itemElem, "CODVOL", prodIssVO.asString("CODVOL"));
						XMLUtils.addContentElement(itemElem, "QTDNEG", BigDecimal.ONE);
						XMLUtils.addContentElement(itemElem, "PERCDESC", BigDecimal.ZERO);
						XMLUtils.addContentElement(itemElem, "VLRDESC", BigDecimal.ZERO);
						XMLUtils.addContentElement(itemElem, "VLRUNIT", BigDecimalUtil.getRounded(vlrTotal, prodIssVO.asInt("DECVLR")));
						XMLUtils.addContentElement(itemElem, "VLRTOT", BigDecimalUtil.getRounded(vlrTotal, prodIssVO.asInt("DECVLR")));
						XMLUtils.addContentElement(itemElem, "VLRICMS", BigDecimalUtil.getRounded(vlrTotal, prodIssVO.asInt("DECVLR")));
						itensElem.addContent(itemElem);

						dadosBarramento = cacHelper.incluirAlterarItem(nuNota, ServiceContext.getCurrent(), itensElem, false);
						erros = dadosBarramento.getErros();
						if( erros.size() > 0 ){
							throw erros.iterator().next();
						}
						Collection<LiberacaoSolicitada> liberacoes = dadosBarramento.getLiberacoesSolicitadas();
						if( liberacoes.size() > 0 ){
							throw new Exception("Não foi possível gerar o CT-e. Solicitação de liberação gerada: " + ((LiberacaoSolicitada)liberacoes.iterator().next()).getDescricao());
						}
						Collection<ClientEvent> clientEvents = dadosBarramento.getClientEvents();
						if( clientEvents.size() > 0 ){
							throw new Exception("Não foi possível gerar o CT-e. Evento solicitado: " + ((ClientEvent)clientEvents.iterator().next()).getEventID());
						}
					}
				}
			} else {
				// Fails when the note has no item of the configured freight service, because there
				// is nothing to reprice.
				throw new Exception("Não foi localizado serviço de transporte de frete para o ct-e/NFS-e selecionado.");
			}
		}
	}

	private class ItemData {

		BigDecimal codProd;
		BigDecimal qtdNeg;
		BigDecimal vlrUnit;
		BigDecimal vlrTot;
	}
}
