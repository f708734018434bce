package br.com.meldaria.logistica.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.logistica.helper.OrdemCargaTMSHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import org.jdom.Element;

public class OrdemCargaTMSService {

	public void calculaValoresFrete() throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			ServiceContext ctx = ServiceContext.getCurrent();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			
			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nuPedido = XMLUtils.getAttributeAsBigDecimal(paramsElem, "nuPedido");
			BigDecimal sequencia = XMLUtils.getAttributeAsBigDecimal(paramsElem, "sequencia");
			BigDecimal codVeiculo = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codVeiculo");
			BigDecimal pesoTotal = XMLUtils.getAttributeAsBigDecimal(paramsElem, "pesoTotal");
			BigDecimal vlrFreteEmpresa = XMLUtils.getAttributeAsBigDecimal(paramsElem, "vlrFreteEmpresa");
			BigDecimal vlrMercadoria = XMLUtils.getAttributeAsBigDecimal(paramsElem, "vlrMercadoria");
			BigDecimal qtdM3 = XMLUtils.getAttributeAsBigDecimal(paramsElem, "qtdM3");
			BigDecimal qtdVolumes = XMLUtils.getAttributeAsBigDecimal(paramsElem, "qtdVolumes");
			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
			BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");
			BigDecimal distancia = XMLUtils.getAttributeAsBigDecimal(paramsElem, "distancia");
			BigDecimal codTipVei = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codTipVei");
			BigDecimal codRota = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codRota");
			BigDecimal vlrSeguro = BigDecimal.ZERO;
			BigDecimal codParcRem = null;
			BigDecimal vlrFreteMotorista = BigDecimal.ZERO;
			Collection<DynamicVO> notasViagem = new ArrayList<>();
			DynamicVO roteiroVO  = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsRoteiro", new Object[]{nuPedido, sequencia});
			DynamicVO ordemCargaVO = null;
			// The load order, its insurance, driver freight and notes are only read when both keys
			// are present. Otherwise insurance and driver freight stay zero, the note list stays
			// empty and ordemCargaVO is passed on as null.
			if (codEmp != null && ordemCarga != null) {
				ordemCargaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemCarga", new Object[]{codEmp, ordemCarga});
				vlrSeguro = ordemCargaVO.asBigDecimalOrZero("VLRSEGURO");
				codParcRem =  ordemCargaVO.asBigDecimal("CODPARCREM");
				// The driver freight comes from the linked loading order only when one is
				// referenced; otherwise it stays zero.
				if (ordemCargaVO.asBigDecimal("NUORDEM") != null) {
					DynamicVO ordemCarregamentoVO  = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsOrdemCarregamento", new Object[]{ordemCargaVO.asBigDecimal("NUORDEM")});
					vlrFreteMotorista = ordemCarregamentoVO.asBigDecimalOrZero("VLRFRETE");
				}
				
				notasViagem = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsNotas", "this.CODEMP = ? AND this.ORDEMCARGA = ?", new Object[]{codEmp, ordemCarga}));
			}
			
			Map<String, String> entregas = new HashMap<>();
			for (DynamicVO notaVO : notasViagem) {
				// Deliveries are counted as distinct sender-recipient pairs, so several notes
				// between the same two parties count once. A null code still forms a key, as the
				// text "null".
				String chave = notaVO.asBigDecimal("CODPARCREM") + "-" + notaVO.asBigDecimal("CODPARCDEST");
				entregas.put(chave, "");
			}

			Element valores = new Element("valores");
			XMLUtils.setAttibuteValue(valores, "VLRFRETE", OrdemCargaTMSHelper.getVlrFrete(dwfEntityFacade, roteiroVO, pesoTotal, null,
					vlrFreteEmpresa, vlrMercadoria, vlrFreteMotorista, qtdM3, vlrSeguro, codParcRem, qtdVolumes, distancia, null, codTipVei, notasViagem, entregas.size(), ordemCargaVO));
			XMLUtils.setAttibuteValue(valores, "VLRPEDAGIOTOT", getVlrPedagio(roteiroVO, codVeiculo, pesoTotal, null, null, null, null, null, codRota));
			XMLUtils.setAttibuteValue(valores, "VLRPEDAGIOTOTMOT", getVlrPedagioMotorista(roteiroVO, codVeiculo, pesoTotal, null, null, null, null, null, codRota));
			
			ctx.getBodyElement().addContent(valores);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	public void calcularValorFreteMotorista() throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			ServiceContext ctx = ServiceContext.getCurrent();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			
			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nuPedido = XMLUtils.getAttributeAsBigDecimal(paramsElem, "nuPedido");
			BigDecimal sequencia = XMLUtils.getAttributeAsBigDecimal(paramsElem, "sequencia");
			BigDecimal codVeiculo = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codVeiculo");
			BigDecimal pesoTotal = XMLUtils.getAttributeAsBigDecimal(paramsElem, "pesoTotal");
			BigDecimal distancia = XMLUtils.getAttributeAsBigDecimal(paramsElem, "distancia");
			BigDecimal codTipVei = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codTipVei");
			BigDecimal nuOrdem = XMLUtils.getAttributeAsBigDecimal(paramsElem, "nuOrdem");
			DynamicVO roteiroVO  = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsRoteiro", new Object[]{nuPedido, sequencia});
			Collection<DynamicVO> notas = new ArrayList<>();
			// Without nuOrdem the helper receives an empty collection. With one, the loading order
			// record itself is passed as the only element.
			if (nuOrdem != null) {
				DynamicVO ordemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsOrdemCarregamento", new Object[]{nuOrdem});
				notas.add(ordemVO);
			}
			
			Element valores = new Element("valores");
			XMLUtils.setAttibuteValue(valores, "VLRFRETE", OrdemCargaTMSHelper.getVlrFreteMotorista(dwfEntityFacade, roteiroVO, pesoTotal, distancia, codVeiculo, codTipVei, notas));
			
			ctx.getBodyElement().addContent(valores);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	public void getValorFreteMotoristaAfretamento() throws Exception {
		ServiceContext ctx = ServiceContext.getCurrent();
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
			BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");
			BigDecimal vlrFreteMotorista = XMLUtils.getAttributeAsBigDecimal(paramsElem, "vlrFreteMotorista");
			
			DynamicVO ordemCargaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemCarga", new Object[]{codEmp, ordemCarga});
			// The roteiro is reached through the load order's NUPED and SEQROTEIRO, so the load
			// order must exist and point to a roteiro.
			DynamicVO roteiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsRoteiro", new Object[]{ordemCargaVO.asBigDecimal("NUPED"), ordemCargaVO.asBigDecimal("SEQROTEIRO")});
			BigDecimal pesoTotal = ordemCargaVO.asBigDecimalOrZero("PESOTOTAL");
			// The driver toll takes priority; the general toll total is the fallback when the
			// driver field is null, and zero when both are null.
			BigDecimal vlrPedagio = ordemCargaVO.asBigDecimal("VLRPEDAGIOTOTMOT");
			if (vlrPedagio == null) {
				vlrPedagio = ordemCargaVO.asBigDecimalOrZero("VLRPEDAGIOTOT");
			}
			
			if ("TN".equals(roteiroVO.asString("CALCULARFRETEMOTPOR"))) {
				// TN treats vlrFreteMotorista as a rate per 1000 units of weight, rounded to 2
				// places: 50 with PESOTOTAL 2500 gives 50 * 2.5 = 125.00. The TN path has no null
				// guard on vlrFreteMotorista, so a request without that attribute fails here.
				vlrFreteMotorista = BigDecimalUtil.getRounded(vlrFreteMotorista.multiply(pesoTotal.divide(BigDecimal.valueOf(1000), BigDecimalUtil.MATH_CTX)), 2);
			} else if ("TF".equals(roteiroVO.asString("CALCULARFRETEMOTPOR")) && (roteiroVO.asBigDecimal("CODTAB") != null)) {
				DynamicVO tabelaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsTabelaFrete", roteiroVO.asBigDecimal("CODTAB"));
				// With TF, the per-1000 scaling only applies when the roteiro's freight table is
				// itself of type TN. Any other table type returns the requested value unscaled.
				if ("TN".equals(tabelaVO.asString("TIPOVLRFRETE"))) {
					BigDecimal peso = BigDecimalUtil.getValueOrZero(pesoTotal).divide(BigDecimal.valueOf(1000), BigDecimalUtil.MATH_CTX);
					vlrFreteMotorista = BigDecimalUtil.getRounded(vlrFreteMotorista.multiply(BigDecimalUtil.getValueOrZero(peso), BigDecimalUtil.MATH_CTX), 2);				
				}
			}

			// The toll is taken out of the driver's freight when it is already included in it. The
			// subtraction uses VLRPEDAGIOTOT, not the driver toll returned as vlrPedagio, and the
			// result can go negative.
			if ("S".equals(roteiroVO.asString("PEDAGIOINCLUSOMOT"))) {
				vlrFreteMotorista = vlrFreteMotorista.subtract(ordemCargaVO.asBigDecimalOrZero("VLRPEDAGIOTOT"));
			}
			
			
			// The advance is a percentage of the freight after toll deduction, rounded to 2
			// places: 1000 with PERCADIANTAMENTO 30 gives 300.00. A missing percentage yields
			// zero.
			BigDecimal vlrAdiantamento = BigDecimalUtil.getRounded(vlrFreteMotorista.multiply(roteiroVO.asBigDecimalOrZero("PERCADIANTAMENTO").divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX)), 2);
			
			Element valores = new Element("valores");
			XMLUtils.setAttibuteValue(valores, "vlrFrete", vlrFreteMotorista);
			XMLUtils.setAttibuteValue(valores, "vlrPedagio", vlrPedagio);
			XMLUtils.setAttibuteValue(valores, "vlrAdiant", vlrAdiantamento);
			ctx.getBodyElement().addContent(valores);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Computes the company toll from CALCULOPEDAGIO unless vlrPedagioCalc is given, then
	 * optionally apportions it. An unknown or null mode yields zero.
	 */
	private BigDecimal getVlrPedagio(DynamicVO roteiroVO, BigDecimal codVeiculo, BigDecimal pesoTotal, BigDecimal pesoNotas, BigDecimal vlrMercadoria, BigDecimal vlrFrete, BigDecimal vlrPedagioCalc, BigDecimal indicePedagio, BigDecimal codRota) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		BigDecimal vlrPedagio = BigDecimal.ZERO;
		if (vlrPedagioCalc == null) {
			// EIXO: the per-axle value times the vehicle's axle count, so the vehicle must be
			// given and have axles configured. A route with a positive per-axle value overrides
			// the roteiro value.
			if ("EIXO".equals(roteiroVO.asString("CALCULOPEDAGIO"))) {
				if (codVeiculo == null) {
					throw new Exception("O veículo precisa ser informado para que o valor do pedágio possa ser calculado.");
				}
				DynamicVO veiculoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", new Object[]{codVeiculo});
				if (veiculoVO.asInt("NUMEIXOS") == 0) {
					throw new Exception(String.format("Veículo %s-%s sem Número de eixos configurado.", codVeiculo, veiculoVO.asString("MARCAPLACA")));
				}
				BigDecimal nroEixos = veiculoVO.asBigDecimalOrZero("NUMEIXOS");
				BigDecimal vlrPedagioEixo = roteiroVO.asBigDecimalOrZero("VALORPEDAGIO");
				if (codRota != null) {
					DynamicVO rotaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Rota", codRota);
					if (rotaVO.asDouble("VLRPEDAGIOEIXO") > 0) {
						vlrPedagioEixo = rotaVO.asBigDecimalOrZero("VLRPEDAGIOEIXO");
					}
				}
				vlrPedagio = vlrPedagioEixo.multiply(nroEixos, BigDecimalUtil.MATH_CTX);
			} else if ("FIXO".equals(roteiroVO.asString("CALCULOPEDAGIO"))) {
				vlrPedagio = roteiroVO.asBigDecimalOrZero("VALORPEDAGIO");
			} else if ("TN".equals(roteiroVO.asString("CALCULOPEDAGIO"))) {
				// TN: VALORPEDAGIO per 1000 units of weight, so 2500 gives VALORPEDAGIO * 2.5.
				// pesoTotal must not be null here.
				vlrPedagio = roteiroVO.asBigDecimalOrZero("VALORPEDAGIO").multiply((pesoTotal.divide(BigDecimal.valueOf(1000), BigDecimalUtil.MATH_CTX)));
			} else if ("FR100".equals(roteiroVO.asString("CALCULOPEDAGIO"))) {
				// FR100: the value per fraction of 100, with the fraction rounded to a whole
				// number: 250 gives 2.5, rounded to 2 or 3 depending on BigDecimalUtil.getRounded.
				BigDecimal fracao = BigDecimalUtil.getRounded(pesoTotal.divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX), 0);
				vlrPedagio = roteiroVO.asBigDecimalOrZero("VALORPEDAGIO").multiply(fracao);
			}
		} else {
			vlrPedagio = vlrPedagioCalc;
		}
		
		//Atribuir o ratéio do pedágio.
		if ((roteiroVO.asString("TIPRATPEDAG") != null) && (indicePedagio != null)) {
			if ("P".equals(roteiroVO.asString("TIPRATPEDAG"))) {
				vlrPedagio = pesoNotas.multiply(indicePedagio);
			} else if ("V".equals(roteiroVO.asString("TIPRATPEDAG"))) {
				vlrPedagio = vlrMercadoria.multiply(indicePedagio);
			} else if ("E".equals(roteiroVO.asString("TIPRATPEDAG"))) {
				vlrPedagio = vlrPedagio.multiply(indicePedagio);
			}
		}
		
		return vlrPedagio;
	}
	
	/**
	 * Same as getVlrPedagio but driven by the driver fields (CALCULOPEDAGIOMOT, VALORPEDAGIOMOT),
	 * with no apportioning step.
	 */
	private BigDecimal getVlrPedagioMotorista(DynamicVO roteiroVO, BigDecimal codVeiculo, BigDecimal pesoTotal, BigDecimal pesoNotas, BigDecimal vlrMercadoria, BigDecimal vlrFrete, BigDecimal vlrPedagioCalc, BigDecimal indicePedagio, BigDecimal codRota) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		BigDecimal vlrPedagio = BigDecimal.ZERO;
		if (vlrPedagioCalc == null) {
			if ("EIXO".equals(roteiroVO.asString("CALCULOPEDAGIOMOT"))) {
				if (codVeiculo == null) {
					throw new Exception("O veículo precisa ser informado para que o valor do pedágio possa ser calculado.");
				}
				DynamicVO veiculoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", new Object[]{codVeiculo});
				if (veiculoVO.asInt("NUMEIXOS") == 0) {
					throw new Exception(String.format("Veículo %s-%s sem Número de eixos configurado.", codVeiculo, veiculoVO.asString("MARCAPLACA")));
				}
				BigDecimal nroEixos = veiculoVO.asBigDecimalOrZero("NUMEIXOS");
				BigDecimal vlrPedagioEixo = roteiroVO.asBigDecimalOrZero("VALORPEDAGIOMOT");
				if (codRota != null) {
					DynamicVO rotaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Rota", codRota);
					if (rotaVO.asDouble("VLRPEDAGIOEIXO") > 0) {
						vlrPedagioEixo = rotaVO.asBigDecimalOrZero("VLRPEDAGIOEIXO");
					}
				}
				vlrPedagio = vlrPedagioEixo.multiply(nroEixos, BigDecimalUtil.MATH_CTX);
			} else if ("FIXO".equals(roteiroVO.asString("CALCULOPEDAGIOMOT"))) {
				vlrPedagio = roteiroVO.asBigDecimalOrZero("VALORPEDAGIOMOT");
			} else if ("TN".equals(roteiroVO.asString("CALCULOPEDAGIOMOT"))) {
				vlrPedagio = roteiroVO.asBigDecimalOrZero("VALORPEDAGIOMOT").multiply((pesoTotal.divide(BigDecimal.valueOf(1000), BigDecimalUtil.MATH_CTX)));
			} else if ("FR100".equals(roteiroVO.asString("CALCULOPEDAGIOMOT"))) {
				BigDecimal fracao = BigDecimalUtil.getRounded(pesoTotal.divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX), 0);
				vlrPedagio = roteiroVO.asBigDecimalOrZero("VALORPEDAGIOMOT").multiply(fracao);
			}
		} else {
			vlrPedagio = vlrPedagioCalc;
		}
		
		return vlrPedagio;
	}
	
	/**
	 * The per-delivery surcharge comes either from a tiered table, as a percentage of freight, or
	 * as a fixed value per delivery beyond a free count.
	 */
	private BigDecimal getVlrAdicionalEntrega(DynamicVO roteiroVO, int qtdEntregas, BigDecimal pesoTotal, BigDecimal vlrMercadoria, BigDecimal aliquota, BigDecimal vlrFrete) throws Exception {
		BigDecimal vlrAdicional = BigDecimal.ZERO;
		if ("S".equals(roteiroVO.asString("USATABADICENTREGA"))) {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			// The tier chosen is the one with the smallest limit that is still at least
			// qtdEntregas. If none is large enough, no row is returned and the surcharge stays
			// zero.
			Collection<DynamicVO> faixas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper(
					"TmsFaixasAdicionalEntrega", 
					"this.NUPED = ? AND this.SEQROTEIRO = ? AND this.LIMQTDENTREGAS = (SELECT MIN(P.LIMQTDENTREGAS) FROM TMSFAIXAADICENTREGA P WHERE this.NUPED = P.NUPED AND this.SEQROTEIRO = P.SEQROTEIRO AND P.LIMQTDENTREGAS >= ?)", 
					new Object[]{roteiroVO.asBigDecimal("NUPED"), roteiroVO.asBigDecimal("SEQUENCIA"), qtdEntregas}));
			if (faixas.size() > 0) {
				DynamicVO faixaVO = faixas.iterator().next();
				vlrAdicional = faixaVO.asBigDecimalOrZero("PERCVALOR").multiply(BigDecimalUtil.getValueOrZero(vlrFrete)).divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX);
			}
		} else {
			if ((roteiroVO.asDouble("VLRADICENT") > 0) && (roteiroVO.asDouble("ADICENTAPOSENTR") < qtdEntregas)) {
				// Only deliveries above ADICENTAPOSENTR are charged: 7 deliveries, 5 free and a
				// value of 10 give (7 - 5) * 10 = 20.
				vlrAdicional = BigDecimal.valueOf(qtdEntregas).subtract(roteiroVO.asBigDecimalOrZero("ADICENTAPOSENTR")).multiply(roteiroVO.asBigDecimalOrZero("VLRADICENT"));
			}
		}
		
		//Atribuir o ratéio do adicional de entrega.
		if ((roteiroVO.asString("TIPRATADICENT") != null) && (aliquota != null)) {
			if ("P".equals(roteiroVO.asString("TIPRATADICENT"))) {
				vlrAdicional = pesoTotal.multiply(aliquota);
			} else if ("V".equals(roteiroVO.asString("TIPRATADICENT"))) {
				vlrAdicional = vlrMercadoria.multiply(aliquota);
			}
		}
		
		return vlrAdicional;
	}
	
	/**
	 * A fixed insurance value takes precedence. Otherwise a percentage of the merchandise value is
	 * used, with a minimum floor: 10000 at rate 0.5 gives 50, raised to VLRMINSEGUROEMP if that is
	 * higher.
	 */
	private BigDecimal getVlrSeguro(DynamicVO roteiroVO, int qtdEntregas, BigDecimal pesoNotas, BigDecimal vlrMercadoria, BigDecimal aliquota, BigDecimal vlrFrete) {
		BigDecimal vlrSeguro = BigDecimal.ZERO;
		if (roteiroVO.asDouble("VLRSEGUROEMP") > 0) {
			vlrSeguro = roteiroVO.asBigDecimalOrZero("VLRSEGUROEMP");
		} else if (roteiroVO.asDouble("TAXASEGUROEMP") > 0) {
			BigDecimal vlrTaxaSeguro = vlrMercadoria.multiply(roteiroVO.asBigDecimal("TAXASEGUROEMP"), BigDecimalUtil.MATH_CTX).divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX);
			
			if (vlrTaxaSeguro.doubleValue() < roteiroVO.asDouble("VLRMINSEGUROEMP")) {
				vlrTaxaSeguro = roteiroVO.asBigDecimalOrZero("VLRMINSEGUROEMP");
			}
			vlrSeguro = vlrTaxaSeguro;
		}
		//Atribuir o ratéio do seguro da empresa.
		if ((roteiroVO.asString("TIPRATSEGUROEMP") != null) && (aliquota != null)) {
			if ("P".equals(roteiroVO.asString("TIPRATSEGUROEMP"))) {
				vlrSeguro = pesoNotas.multiply(aliquota);
			} else if ("V".equals(roteiroVO.asString("TIPRATSEGUROEMP"))) {
				vlrSeguro = vlrMercadoria.multiply(aliquota);
			} else if ("E".equals(roteiroVO.asString("TIPRATSEGUROEMP"))) {
				vlrSeguro = vlrSeguro.multiply(aliquota);
			}
		}
		
		return vlrSeguro;
	}
}
