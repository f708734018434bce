/*
 * Computes two freight amounts for a load order: the amount paid to the vehicle's owner and the
 * freight charged by the company, plus a key generator. Both calculators read the decimal-place
 * count from the configuration record with key 1, then branch on a mode field of the route plan
 * record (roteiroVO). Depending on the mode, the amount comes from a rate stored on that record,
 * from one row of a price table filtered by distance, weight or vehicle type, or from a
 * distribution table. For the distribution table, getRotaFromNota or getRotaFromViagem picks a
 * single route row through a fixed cascade of origin/destination matches, and the route's type
 * chooses pricing by weight band, volume band, delivery-count band or a percentage of the note
 * value. getVlrFrete then applies apportionment, a minimum, fees, a destination surcharge and
 * insurance in that order, while getId is independent and asks a stored procedure for the next key
 * of a table.
 */
package br.com.meldaria.logistica.helper;

import static com.meldaria.util.BigDecimalUtil.CEM_VALUE;
import static com.meldaria.util.BigDecimalUtil.MATH_CTX;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Holds only static methods and no fields, so calls share no state; every lookup goes through the
 * EntityFacade passed by the caller and is repeated on each call.
 */
public class OrdemCargaTMSHelper {
	
	/**
	 * Delegates with no notes, so a route plan in the TFD mode fails here with the "notes not
	 * informed" exception; callers in that mode must use the overload that takes the notes.
	 */
	public static BigDecimal getVlrFreteMotorista(EntityFacade dwfEntityFacade, DynamicVO roteiroVO, BigDecimal pesoTotal, BigDecimal distancia, BigDecimal codVeiculo, BigDecimal codTipVei)  throws Exception {
		return getVlrFreteMotorista(dwfEntityFacade, roteiroVO, pesoTotal, distancia, codVeiculo, codTipVei, null);
	}
	
	/**
	 * Returns the owner's freight for one vehicle, chosen by CALCULARFRETEMOTPOR: TN, FI, TF or
	 * TFD; any other value returns zero. A vehicle flagged PROPRIO = S gets null rather than zero,
	 * so callers must tell "own vehicle" apart from "nothing priced". Results from TN and from the
	 * TF table with TIPOVLRFRETE TN or DI are rounded to the configured scale; FI and the TFD sum
	 * are returned as computed.
	 */
	public static BigDecimal getVlrFreteMotorista(EntityFacade dwfEntityFacade, DynamicVO roteiroVO, BigDecimal pesoTotal, BigDecimal distancia, BigDecimal codVeiculo, BigDecimal codTipVei, Collection<DynamicVO> notasRoteiro)  throws Exception {
		BigDecimal vlrFrete = BigDecimal.ZERO;
		// The configuration is read before the vehicle checks, so a missing configuration row
		// fails first; DECVLRFRETE is the rounding scale used below.
		DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);
		int qtdCasasDecimais = configVO.asInt("DECVLRFRETE");
		
		// The vehicle is mandatory because its owner decides which rate column applies.
		if (codVeiculo == null)
			throw new Exception("Para o c\u00e1clulo do frete motorista do ve\u00edculo deve ser informado.");
		DynamicVO veiculoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", codVeiculo);
		// The ANTT owner is checked before the PROPRIO flag, so an own vehicle with no
		// CODPARCPROPANTT still throws instead of returning null.
		if (veiculoVO.asBigDecimal("CODPARCPROPANTT") == null)
			throw new Exception(String.format("Para o c\u00e1clulo do frete o propriet\u00e1rio ANTT do ve\u00edculo deve ser informado para o ve\u00edculo %s-%s.", codVeiculo, veiculoVO.asString("PLACA")));
		else if ("S".equals(veiculoVO.asString("PROPRIO")))
			return null;
		
		// The owner partner's AGREGADO and TIPPESSOA flags choose among the roteiro's rate columns
		// in the TN and FI modes.
		DynamicVO proprietarioAnttVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] { veiculoVO.asBigDecimal("CODPARCPROPANTT") });
		
		// A configured scale of zero is read as "not set" and replaced by 6, so results are never
		// rounded to whole units.
		if (qtdCasasDecimais == 0)
			qtdCasasDecimais = 6;
		// TN: the chosen rate is multiplied by pesoTotal / 1000 and rounded. Example: pesoTotal
		// 12500 and rate 80 give 12.5 × 80 = 1000, rounded to the configured scale.
		if ("TN".equals(roteiroVO.asString("CALCULARFRETEMOTPOR"))) {
			BigDecimal peso = BigDecimalUtil.getValueOrZero(pesoTotal).divide(BigDecimal.valueOf(1000), MATH_CTX);
			
			// Precedence is PROPRIO, then AGREGADO, then TIPPESSOA F or J; an owner matching none
			// of these leaves the rate at zero, so the product is zero.
			if ("S".equals(veiculoVO.asString("PROPRIO")))
				vlrFrete = roteiroVO.asBigDecimalOrZero("FRETEMOTPROPRIOMAX");
			else if ("S".equals(proprietarioAnttVO.asString("AGREGADO")))
				vlrFrete = roteiroVO.asBigDecimalOrZero("FRETEMOTAGREMAX");
			else if ("F".equals(proprietarioAnttVO.asString("TIPPESSOA"))) 
				vlrFrete = roteiroVO.asBigDecimalOrZero("FRETEMOTPFMAX");
			else if ("J".equals(proprietarioAnttVO.asString("TIPPESSOA"))) 
				vlrFrete = roteiroVO.asBigDecimalOrZero("FRETEMOTPJMAX");
				
			// getValueOrZero guards both factors, so a null rate or weight yields zero instead of
			// an exception.
			vlrFrete = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(vlrFrete).multiply(BigDecimalUtil.getValueOrZero(peso), MATH_CTX), qtdCasasDecimais);
		} else if ("FI".equals(roteiroVO.asString("CALCULARFRETEMOTPOR"))) {
			// FI uses the same column choice as TN, but the rate itself is the result, with no
			// weight factor and no rounding.
			if ("S".equals(veiculoVO.asString("PROPRIO")))
				vlrFrete = roteiroVO.asBigDecimalOrZero("FRETEMOTPROPRIOMAX");
			else if ("S".equals(proprietarioAnttVO.asString("AGREGADO")))
				vlrFrete = roteiroVO.asBigDecimalOrZero("FRETEMOTAGREMAX");
			else if ("F".equals(proprietarioAnttVO.asString("TIPPESSOA"))) 
				vlrFrete = roteiroVO.asBigDecimalOrZero("FRETEMOTPFMAX");
			else if ("J".equals(proprietarioAnttVO.asString("TIPPESSOA"))) 
				vlrFrete = roteiroVO.asBigDecimalOrZero("FRETEMOTPJMAX");
		} else if ("TF".equals(roteiroVO.asString("CALCULARFRETEMOTPOR"))) {
			// TF prices from the freight price table referenced by CODTAB; with no CODTAB the
			// result stays zero.
			if (roteiroVO.asBigDecimal("CODTAB") != null) {
				DynamicVO tabelaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsTabelaFrete", roteiroVO.asBigDecimal("CODTAB"));
				
				// The where clause and the params list are built in step, so each appended "?"
				// must be matched by one params.add in the same order.
				StringBuffer strWhere = new StringBuffer();
				Collection<Object> params = new ArrayList<Object>();
				strWhere.append("this.CODTAB = ? ");
				params.add(roteiroVO.asBigDecimal("CODTAB"));
				// TIPOCALFRETE D keeps rows whose DISTINI..DISTFIN range contains the distance,
				// with a null distance searched as 0.
				if ("D".equals(tabelaVO.asString("TIPOCALFRETE"))) {
					strWhere.append(" AND this.DISTINI <= ?");
					strWhere.append(" AND this.DISTFIN >= ?");
					params.add(BigDecimalUtil.getValueOrZero(distancia));
					params.add(BigDecimalUtil.getValueOrZero(distancia));
				} else if ("P".equals(tabelaVO.asString("TIPOCALFRETE"))) {
					strWhere.append(" AND this.PESOINI <= ?");
					strWhere.append(" AND this.PESOFIN >= ?");
					params.add(BigDecimalUtil.getValueOrZero(pesoTotal));
					params.add(BigDecimalUtil.getValueOrZero(pesoTotal));
				} else if ("PD".equals(tabelaVO.asString("TIPOCALFRETE"))) {
					strWhere.append(" AND this.DISTINI <= ?");
					strWhere.append(" AND this.DISTFIN >= ?");
					strWhere.append(" AND this.PESOINI <= ?");
					strWhere.append(" AND this.PESOFIN >= ?");
					params.add(BigDecimalUtil.getValueOrZero(distancia));
					params.add(BigDecimalUtil.getValueOrZero(distancia));
					params.add(BigDecimalUtil.getValueOrZero(pesoTotal));
					params.add(BigDecimalUtil.getValueOrZero(pesoTotal));
				} else if ("TV".equals(tabelaVO.asString("TIPOCALFRETE"))) {
					// TV accepts rows for the vehicle's own CODTIPVEI and, if given, codTipVei as
					// well. Example: vehicle type 3 and codTipVei 5 build "IN (?, ?)" with params
					// 3 and 5.
					strWhere.append(" AND this.CODTIPVEI IN (?");
					params.add(veiculoVO.asBigDecimal("CODTIPVEI"));
					if (codTipVei != null) {
						strWhere.append(", ?");
						params.add(codTipVei);
					}
					strWhere.append(")");
				} else if ("TD".equals(tabelaVO.asString("TIPOCALFRETE"))) {
					// TD combines the distance range with the same vehicle-type IN list as TV.
					strWhere.append(" AND this.DISTINI <= ? ");
					strWhere.append(" AND this.DISTFIN >= ? ");
					params.add(BigDecimalUtil.getValueOrZero(distancia));
					params.add(BigDecimalUtil.getValueOrZero(distancia));
					strWhere.append(" AND this.CODTIPVEI IN (?");
					params.add(veiculoVO.asBigDecimal("CODTIPVEI"));
					if (codTipVei != null) {
						strWhere.append(", ?");
						params.add(codTipVei);
					}
					strWhere.append(")");
				}
				// With an unrecognised TIPOCALFRETE, only the CODTAB filter applies, so any row of
				// the table can match.
				FinderWrapper finder = new FinderWrapper("TmsTabelaPrecos", strWhere.toString(), params.toArray());
				// Several rows may match; they are sorted by VLRFRETEMOT and only the first one is
				// used.
				finder.setOrderBy("VLRFRETEMOT");
				Collection<DynamicVO> valores = dwfEntityFacade.findByDynamicFinderAsVO(finder);
				// No matching price row leaves the result at zero with no exception.
				if (valores.size() > 0) {
					DynamicVO precoVO = (DynamicVO) valores.iterator().next();
					// TIPOVLRFRETE TN multiplies the row's rate by tons (pesoTotal / 1000), FI
					// takes the rate as is, and DI multiplies it by the distance. Example for DI:
					// rate 2.5 and distance 340 give 850, rounded to the scale.
					if ("TN".equals(tabelaVO.asString("TIPOVLRFRETE"))) {
						BigDecimal peso = BigDecimalUtil.getValueOrZero(pesoTotal).divide(BigDecimal.valueOf(1000), MATH_CTX);
						vlrFrete = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(precoVO.asBigDecimalOrZero("VLRFRETEMOT")).multiply(BigDecimalUtil.getValueOrZero(peso), MATH_CTX), qtdCasasDecimais);
					} else if ("FI".equals(tabelaVO.asString("TIPOVLRFRETE"))) {
						vlrFrete = precoVO.asBigDecimalOrZero("VLRFRETEMOT");
					} else if ("DI".equals(tabelaVO.asString("TIPOVLRFRETE"))) {
						vlrFrete = BigDecimalUtil.getRounded(precoVO.asBigDecimalOrZero("VLRFRETEMOT").multiply(BigDecimalUtil.getValueOrZero(distancia), MATH_CTX), qtdCasasDecimais);
					}
					// VLRADICIONAL is added in every case, so with an unrecognised TIPOVLRFRETE
					// the result is only the additional value.
					vlrFrete = vlrFrete.add(precoVO.asBigDecimalOrZero("VLRADICIONAL"));
				}
				
			}
		} else if ("TFD".equals(roteiroVO.asString("CALCULARFRETEMOTPOR"))) {
			// TFD uses a distribution table; with no CODTABFRETEMOTDIST the result stays zero.
			if (roteiroVO.asBigDecimal("CODTABFRETEMOTDIST") != null) {
				DynamicVO tabelaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsTabelaFreteDistribuicao", roteiroVO.asBigDecimal("CODTABFRETEMOTDIST"));
				// A table with STATUS B is refused before any note is priced.
				if ("B".equals(tabelaVO.asString("STATUS")))
					throw new Exception(String.format("Não será possível utilizar a tabela de frete %s, pois ela esta bloqueada.", roteiroVO.asBigDecimal("CODTABFRETEMOTDIST")));
				
				// At least one note is required, and the result is the sum of
				// getValorFreteMotoristaNota over all notes, each with its own route and minimum.
				if (notasRoteiro == null || notasRoteiro.size() == 0) {
					throw new Exception(String.format("Não será possível calcular o valor do frete pela tabela %s, pois não foram informadas as notas para o cálculo.", roteiroVO.asBigDecimal("CODTABFRETEMOTDIST")));
				} else {
					for (DynamicVO notaVO : notasRoteiro) {
						vlrFrete = vlrFrete.add(getValorFreteMotoristaNota(dwfEntityFacade, roteiroVO, tabelaVO, notaVO));
					}
				}
			}	
		}
		
		return vlrFrete;
	}
	
	/**
	 * Delegates with no notes; the TFD mode then fails when iterating the notes, and the Q
	 * apportionment cannot count them.
	 */
	public static BigDecimal getVlrFrete(EntityFacade dwfEntityFacade, DynamicVO roteiroVO, BigDecimal pesoTotal, BigDecimal pesoNotas, BigDecimal vlrFreteEmpresa, BigDecimal vlrMercadoria, BigDecimal vlrFreteMotorista, BigDecimal qtdM3, BigDecimal vlrSeguro, BigDecimal codParcDestino, BigDecimal qtdVolTotal, BigDecimal distancia, BigDecimal aliquota, BigDecimal codTipVei)  throws Exception {
		return getVlrFrete(dwfEntityFacade, roteiroVO, pesoTotal, pesoNotas, vlrFreteEmpresa, vlrMercadoria, vlrFreteMotorista, qtdM3, vlrSeguro, codParcDestino, qtdVolTotal, distancia, aliquota, codTipVei, null);
	}
	
	/**
	 * Delegates with zero deliveries and no load order, so this overload serves every mode except
	 * TFDV, which reads its route from the load order.
	 */
	public static BigDecimal getVlrFrete(EntityFacade dwfEntityFacade, DynamicVO roteiroVO, BigDecimal pesoTotal, BigDecimal pesoNotas, BigDecimal vlrFreteEmpresa, BigDecimal vlrMercadoria, BigDecimal vlrFreteMotorista, BigDecimal qtdM3, BigDecimal vlrSeguro, BigDecimal codParcDestino, BigDecimal qtdVolTotal, BigDecimal distancia, BigDecimal aliquota, BigDecimal codTipVei, Collection<DynamicVO> notasRoteiro)  throws Exception {
		return getVlrFrete(dwfEntityFacade, roteiroVO, pesoTotal, pesoNotas, vlrFreteEmpresa, vlrMercadoria, vlrFreteMotorista, qtdM3, vlrSeguro, codParcDestino, qtdVolTotal, distancia, aliquota, codTipVei, notasRoteiro, 0, null);
	}
	
	/**
	 * Computes the company freight in fixed stages: a base value from CALCULARPOR, an optional
	 * apportionment that may replace it, the roteiro minimum, a fixed fee, a percentage fee, the
	 * destination surcharge and finally insurance. Each stage works on the result of the previous
	 * one, so reordering them changes the amounts; for example, the percentage fee is charged on
	 * top of the minimum and the fixed fee.
	 */
	public static BigDecimal getVlrFrete(EntityFacade dwfEntityFacade, DynamicVO roteiroVO, BigDecimal pesoTotal, BigDecimal pesoNotas, BigDecimal vlrFreteEmpresa, BigDecimal vlrMercadoria, BigDecimal vlrFreteMotorista, BigDecimal qtdM3, BigDecimal vlrSeguro, BigDecimal codParcDestino, BigDecimal qtdVolTotal, BigDecimal distancia, BigDecimal aliquota, BigDecimal codTipVei, Collection<DynamicVO> notasRoteiro, int qtdEntregas, DynamicVO ordemCargaVO)  throws Exception {
		BigDecimal vlrFrete = BigDecimal.ZERO;
		DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);
		int qtdCasasDecimais = configVO.asInt("DECVLRFRETE");
		
		// Zero decimals in the configuration mean "not set" and become 6, as in the driver
		// calculation.
		if (qtdCasasDecimais == 0)
			qtdCasasDecimais = 6;
		// TN: vlrFreteEmpresa is a rate per 1000 weight units. Example: pesoTotal 8000 and rate
		// 120 give 8 × 120 = 960, rounded to the scale.
		if ("TN".equals(roteiroVO.asString("CALCULARPOR"))) {
			BigDecimal peso = BigDecimalUtil.getValueOrZero(pesoTotal).divide(BigDecimal.valueOf(1000), MATH_CTX);
			vlrFrete = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(vlrFreteEmpresa).multiply(BigDecimalUtil.getValueOrZero(peso), MATH_CTX), qtdCasasDecimais);
		} else if ("FI".equals(roteiroVO.asString("CALCULARPOR"))) {
			// FI takes the caller's value unchanged and unrounded.
			vlrFrete = BigDecimalUtil.getValueOrZero(vlrFreteEmpresa);
		} else if ("VM".equals(roteiroVO.asString("CALCULARPOR"))) {
			// VM treats vlrFreteEmpresa as a percentage of the goods value. Example: 50000 × 2 /
			// 100 = 1000.
			vlrFrete = BigDecimalUtil.getValueOrZero(vlrMercadoria).multiply(BigDecimalUtil.getValueOrZero(vlrFreteEmpresa), MATH_CTX).divide(CEM_VALUE, MATH_CTX);
		} else if ("M3".equals(roteiroVO.asString("CALCULARPOR"))) {
			// M3 and QV multiply the rate by the cubic quantity or by the volume count; neither is
			// rounded.
			vlrFrete = BigDecimalUtil.getValueOrZero(qtdM3).multiply(BigDecimalUtil.getValueOrZero(vlrFreteEmpresa), MATH_CTX);
		} else if ("QV".equals(roteiroVO.asString("CALCULARPOR"))) {
			vlrFrete = BigDecimalUtil.getValueOrZero(qtdVolTotal).multiply(BigDecimalUtil.getValueOrZero(vlrFreteEmpresa), MATH_CTX);
		} else if ("PV".equals(roteiroVO.asString("CALCULARPOR"))) {
			// PV reads its percentage from the roteiro's VLRFRETEEMPRESA field, not from the
			// vlrFreteEmpresa parameter, and requires it to be set.
			if (roteiroVO.asBigDecimal("VLRFRETEEMPRESA") == null)
				throw new Exception("Não foi configurado o % p/ valor frete Empresa no roteiro.");
			
			// PV marks the driver's rate up by the percentage, then multiplies by tons. Example:
			// driver rate 80 and 25% give 80 × 25 / 100 + 80 = 100; with pesoTotal 12000 that is
			// 100 × 12 = 1200.
			BigDecimal peso = BigDecimalUtil.getValueOrZero(pesoTotal).divide(BigDecimal.valueOf(1000), MATH_CTX);
			vlrFrete = BigDecimalUtil.getValueOrZero(vlrFreteMotorista).multiply(roteiroVO.asBigDecimal("VLRFRETEEMPRESA")).divide(CEM_VALUE, MATH_CTX);
			vlrFrete = vlrFrete.add(BigDecimalUtil.getValueOrZero(vlrFreteMotorista));
			vlrFrete = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(vlrFrete).multiply(BigDecimalUtil.getValueOrZero(peso), MATH_CTX), qtdCasasDecimais);
		} else if ("TF".equals(roteiroVO.asString("CALCULARPOR"))) {
			// TF mirrors the driver table lookup but reads VLRFRETEEMP. In P and PD the weight is
			// passed as given, without getValueOrZero.
			if (roteiroVO.asBigDecimal("CODTAB") != null) {
				DynamicVO tabelaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsTabelaFrete", roteiroVO.asBigDecimal("CODTAB"));
				
				StringBuffer strWhere = new StringBuffer();
				Collection<Object> params = new ArrayList<Object>();
				strWhere.append(" this.CODTAB = ? ");
				params.add(roteiroVO.asBigDecimal("CODTAB"));
				if ("D".equals(tabelaVO.asString("TIPOCALFRETE"))) {
					strWhere.append(" AND this.DISTINI <= ?");
					strWhere.append(" AND this.DISTFIN >= ?");
					params.add(BigDecimalUtil.getValueOrZero(distancia));
					params.add(BigDecimalUtil.getValueOrZero(distancia));
				} else if ("P".equals(tabelaVO.asString("TIPOCALFRETE"))) {
					strWhere.append(" AND this.PESOINI <= ?");
					strWhere.append(" AND this.PESOFIN >= ?");
					params.add(pesoTotal);
					params.add(pesoTotal);
				} else if ("PD".equals(tabelaVO.asString("TIPOCALFRETE"))) {
					strWhere.append(" AND this.DISTINI <= ?");
					strWhere.append(" AND this.DISTFIN >= ?");
					strWhere.append(" AND this.PESOINI <= ?");
					strWhere.append(" AND this.PESOFIN >= ?");
					params.add(BigDecimalUtil.getValueOrZero(distancia));
					params.add(BigDecimalUtil.getValueOrZero(distancia));
					params.add(pesoTotal);
					params.add(pesoTotal);
				} else if ("TV".equals(tabelaVO.asString("TIPOCALFRETE"))) {
					// Unlike the driver calculation, TV and TD here match only the codTipVei
					// argument exactly, which is therefore mandatory.
					if (codTipVei == null)
						throw new Exception("Tipo de calculo de frete por tipo de veículo, tipo de veículo deve ser informado.");
					strWhere.append(" AND this.CODTIPVEI = ?");
					params.add(codTipVei);
				} else if ("TD".equals(tabelaVO.asString("TIPOCALFRETE"))) {
					if (codTipVei == null)
						throw new Exception("Tipo de calculo de frete por tipo de veículo, tipo de veículo deve ser informado.");
					strWhere.append(" AND this.DISTINI <= ? ");
					strWhere.append(" AND this.DISTFIN >= ? ");
					strWhere.append(" AND this.CODTIPVEI = ?");
					params.add(BigDecimalUtil.getValueOrZero(distancia));
					params.add(BigDecimalUtil.getValueOrZero(distancia));
					params.add(codTipVei);
				}
				FinderWrapper finder = new FinderWrapper("TmsTabelaPrecos", strWhere.toString(), params.toArray());
				// Matching price rows are taken in SEQUENCIA order, and only the first is used.
				finder.setOrderBy("SEQUENCIA");
				Collection<DynamicVO> valores = dwfEntityFacade.findByDynamicFinderAsVO(finder);
				if (valores.size() > 0) {
					DynamicVO precoVO = (DynamicVO) valores.iterator().next();
					if ("TN".equals(tabelaVO.asString("TIPOVLRFRETE"))) {
						BigDecimal peso = BigDecimalUtil.getValueOrZero(pesoTotal).divide(BigDecimal.valueOf(1000), MATH_CTX);
						vlrFrete = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(precoVO.asBigDecimalOrZero("VLRFRETEEMP")).multiply(BigDecimalUtil.getValueOrZero(peso), MATH_CTX), qtdCasasDecimais);
					} else if ("FI".equals(tabelaVO.asString("TIPOVLRFRETE"))) {
						vlrFrete = precoVO.asBigDecimalOrZero("VLRFRETEEMP");
					} else if ("DI".equals(tabelaVO.asString("TIPOVLRFRETE"))) {
						vlrFrete = BigDecimalUtil.getRounded(precoVO.asBigDecimalOrZero("VLRFRETEEMP").multiply(BigDecimalUtil.getValueOrZero(distancia), MATH_CTX), qtdCasasDecimais);
					}
					// As in the driver calculation, VLRADICIONAL is added after the TIPOVLRFRETE
					// formula.
					vlrFrete = vlrFrete.add(precoVO.asBigDecimalOrZero("VLRADICIONAL"));
				}
				
			}
		} else if ("TFD".equals(roteiroVO.asString("CALCULARPOR")) || "TFDV".equals(roteiroVO.asString("CALCULARPOR"))) {
			// TFD prices each note separately; TFDV prices the whole trip once. Both use the
			// distribution table in CODTABFRETEDIST, and a blocked table (STATUS B) is refused.
			if (roteiroVO.asBigDecimal("CODTABFRETEDIST") != null) {
				DynamicVO tabelaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsTabelaFreteDistribuicao", roteiroVO.asBigDecimal("CODTABFRETEDIST"));
				if ("B".equals(tabelaVO.asString("STATUS")))
					throw new Exception(String.format("Não será possível utilizar a tabela de frete %s, pois ela esta bloqueada.", roteiroVO.asBigDecimal("CODTABFRETEDIST")));
				
				// CODTABELA from the distribution table is the key for both the route lookups and
				// the band lookups.
				BigDecimal codTabela = tabelaVO.asBigDecimal("CODTABELA");
				// TFDV finds one route from the load order's own origin and destination and prices
				// it with the caller's totals and delivery count.
				if ("TFDV".equals(roteiroVO.asString("CALCULARPOR"))) {
					DynamicVO rotaVO = getRotaFromViagem(dwfEntityFacade, codTabela, ordemCargaVO);
					vlrFrete = getValorFreteNota(dwfEntityFacade, roteiroVO, tabelaVO.asBigDecimal("CODTABELA"), vlrMercadoria, pesoTotal, qtdM3, rotaVO, qtdEntregas);
				} else {
					// TFD finds a route per note from its sender and receiver, prices the note
					// with its own value, weight and cubic quantity, and sums the results.
					for (DynamicVO notaVO : notasRoteiro) {
						DynamicVO rotaVO = getRotaFromNota(dwfEntityFacade, codTabela, roteiroVO, notaVO);
						
						BigDecimal pesoTotalNotas = BigDecimal.ZERO;
						// TIPOPESO LIQ selects the note's net weight, and any other value selects
						// PESOTOT; the weight is not divided by 1000 before the band lookup.
						if ("LIQ".equals(roteiroVO.asString("TIPOPESO"))) {
							pesoTotalNotas = pesoTotalNotas.add(notaVO.asBigDecimalOrZero("PESOLIQ"));
						} else {
							pesoTotalNotas = pesoTotalNotas.add(notaVO.asBigDecimalOrZero("PESOTOT"));
						}
						
						// These reassignments overwrite the parameters for each note; the goods
						// value is passed per note, so the V apportionment below still reads the
						// total that the caller gave.
						qtdEntregas = 1;
						qtdM3 = notaVO.asBigDecimalOrZero("QTDM3");
						vlrFrete = vlrFrete.add(getValorFreteNota(dwfEntityFacade, roteiroVO, codTabela, notaVO.asBigDecimalOrZero("VLRNOTA"), pesoTotalNotas, qtdM3, rotaVO, qtdEntregas));
					}
				}
			}	
		}
		
		// Apportionment applies only when both TIPRATFRETE and aliquota are set. P, V and Q
		// discard the computed base and use weight × rate, goods value × rate or note count ×
		// rate; E scales the base. Example for E: 1000 × 0.4 = 400.
		if (roteiroVO.asString("TIPRATFRETE") != null && aliquota != null) {
			if ("P".equals(roteiroVO.asString("TIPRATFRETE"))) {
				vlrFrete = pesoNotas.multiply(aliquota);
			} else if ("V".equals(roteiroVO.asString("TIPRATFRETE"))) {
				vlrFrete = vlrMercadoria.multiply(aliquota);
			} else if ("E".equals(roteiroVO.asString("TIPRATFRETE"))) {
				vlrFrete = vlrFrete.multiply(aliquota);
			} else if ("Q".equals(roteiroVO.asString("TIPRATFRETE"))) {
				vlrFrete = BigDecimal.valueOf(notasRoteiro.size()).multiply(aliquota);
			}
		}
		
		// The minimum is compared as doubles and, when it wins, replaces the value. Example: 350
		// with a minimum of 500 becomes 500.
		if (vlrFrete.doubleValue() < roteiroVO.asDouble("VLRMINFRETEEMPRESA")) {
			vlrFrete = roteiroVO.asBigDecimal("VLRMINFRETEEMPRESA");
		}
		
		// The fixed fee is added after the minimum, so it is always charged on top of it.
		if (roteiroVO.asDouble("VLRTAXACTE") > 0) {
			vlrFrete = vlrFrete.add(roteiroVO.asBigDecimal("VLRTAXACTE"));
		}
		
		// The percentage fee is charged on the value that already includes the fixed fee. Example:
		// 500 + 20 = 520; 5% of 520 is 26, giving 546.
		if (roteiroVO.asDouble("PERCTAXACTE") > 0) {
			BigDecimal vlrTaxa = vlrFrete.multiply(roteiroVO.asBigDecimal("PERCTAXACTE"), MATH_CTX).divide(CEM_VALUE, MATH_CTX);
			vlrFrete = vlrFrete.add(vlrTaxa);
		}
		
		// The surcharge requires a positive TAXATDE, a destination partner flagged USATDE = S, and
		// USAITEMCTETDE not set to S in the configuration. It has its own minimum. Example: 10% of
		// 546 is 54.6; with VLRMINTAXATDE 60, 60 is added.
		if (roteiroVO.asDouble("TAXATDE") > 0 && codParcDestino != null) {
			DynamicVO parcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] { codParcDestino });
			if ("S".equals(parcVO.asString("USATDE")) && !"S".equals(configVO.asString("USAITEMCTETDE"))) {
				BigDecimal vlrTaxa = vlrFrete.multiply(roteiroVO.asBigDecimal("TAXATDE"), MATH_CTX).divide(CEM_VALUE, MATH_CTX);
				if (vlrTaxa.doubleValue() < roteiroVO.asDouble("VLRMINTAXATDE"))
					vlrTaxa = roteiroVO.asBigDecimal("VLRMINTAXATDE");
				vlrFrete = vlrFrete.add(vlrTaxa);
			}
		}
		
		// Insurance is added last, and only when positive, so no earlier percentage applies to it.
		if (BigDecimalUtil.getValueOrZero(vlrSeguro).doubleValue() > 0)
			vlrFrete = vlrFrete.add(vlrSeguro);
		
		return vlrFrete;
	}
	
	/**
	 * Prices one note, or a whole trip, against a route row of the distribution table. The route's
	 * TIPO selects the formula: PERCVLRNF, FAIPE (weight bands), FAIVOL (volume bands), MAIPV (the
	 * higher of weight and volume) or FAIENT (delivery-count bands). The route's VLRFRETEMIN is
	 * applied to whatever results, so an unknown TIPO yields just that minimum.
	 */
	public static BigDecimal getValorFreteNota(EntityFacade dwfEntityFacade, DynamicVO roteiroVO, BigDecimal codTabela, BigDecimal vlrNota, BigDecimal pesoTotal, BigDecimal qtdM3, DynamicVO rotaVO, int qtdEntregas) throws Exception {
		BigDecimal vlrFrete = BigDecimal.ZERO;
		
		// PERCVLRNF charges a percentage of the note value. Example: 10000 × 1.5 / 100 = 150.
		if ("PERCVLRNF".equals(rotaVO.asString("TIPO"))) {
			vlrFrete = vlrNota.multiply(rotaVO.asBigDecimalOrZero("PERCVLRNOTA")).divide(CEM_VALUE, MATH_CTX);
		} else {
			BigDecimal vlrFretePeso = BigDecimal.ZERO;
			BigDecimal vlrFreteVolume = BigDecimal.ZERO;
			
			// The weight is used as given and matched to the ceiling band: the row with the
			// smallest LIMITEPESO not below it. Example: with bands 500 and 1000, a weight of 700
			// uses band 1000.
			if ("FAIPE".equals(rotaVO.asString("TIPO")) || "MAIPV".equals(rotaVO.asString("TIPO"))) {
				BigDecimal pesoKg = pesoTotal;
				
				Collection<DynamicVO> faixas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsFaixaPesoTabelaFrete", "this.CODTABELA = ? AND this.SEQROTA = ? AND this.LIMITEPESO = (SELECT MIN(P.LIMITEPESO) FROM TMSTABFRETEPESO P WHERE this.CODTABELA = P.CODTABELA AND this.SEQROTA = P.SEQROTA AND P.LIMITEPESO >= ?)", new Object[] {codTabela, rotaVO.asBigDecimalOrZero("SEQROTA"), pesoKg}));
				// When no band is high enough, the highest band below the weight is used, and the
				// part above its limit is charged at VLREXCEDENTEPESO. Example: limit 1000,
				// VLRPESO 0.25, excess 0.2 and weight 1500 give 1000 × 0.25 + 500 × 0.2 = 350.
				if (faixas.size() == 0) {
					faixas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsFaixaPesoTabelaFrete", "this.CODTABELA = ? AND this.SEQROTA = ? AND this.LIMITEPESO = (SELECT MAX(P.LIMITEPESO) FROM TMSTABFRETEPESO P WHERE this.CODTABELA = P.CODTABELA AND this.SEQROTA = P.SEQROTA AND P.LIMITEPESO <= ?)", new Object[] {codTabela, rotaVO.asBigDecimalOrZero("SEQROTA"), pesoKg}));
					if (faixas.size() > 0) {
						DynamicVO faixaVO = (DynamicVO) faixas.iterator().next();
						// A top band without a positive excess rate cannot price the overflow, so
						// the calculation stops with an exception.
						if (faixaVO.asDouble("VLREXCEDENTEPESO") > 0) {
							if (faixaVO.asDouble("VLRFIXO") > 0) {
								vlrFretePeso = faixaVO.asBigDecimalOrZero("VLRFIXO");
							} else if (faixaVO.asDouble("VLRPESO") > 0) {
								vlrFretePeso = faixaVO.asBigDecimalOrZero("LIMITEPESO").multiply(faixaVO.asBigDecimalOrZero("VLRPESO"));
							}
							vlrFretePeso = vlrFretePeso.add(faixaVO.asBigDecimal("VLREXCEDENTEPESO").multiply(pesoKg.subtract(faixaVO.asBigDecimalOrZero("LIMITEPESO"))));
						} else {
							throw new Exception(String.format("Não será possível calcular o valor do frete. Não foi localizado uma faixa de peso com excedente para a rota %s e tabela %s.", rotaVO.asBigDecimalOrZero("SEQROTA"), codTabela));
						}
					} else {
						// With no band at all, FAIPE throws, while MAIPV continues with a zero
						// weight value so the volume price can decide.
						if ("FAIPE".equals(rotaVO.asString("TIPO"))) {
							throw new Exception(String.format("Não será possível calcular o valor do frete. Não foi localizado uma faixa de peso para a rota %s e tabela %s.", rotaVO.asBigDecimalOrZero("SEQROTA"), codTabela));
						}
					}
				} else {
					// In the ceiling band, a positive VLRFIXO takes precedence; otherwise the
					// actual weight is multiplied by VLRPESO. Example: 700 × 0.3 = 210.
					DynamicVO faixaVO = (DynamicVO) faixas.iterator().next();
					if (faixaVO.asDouble("VLRFIXO") > 0) {
						vlrFretePeso = faixaVO.asBigDecimalOrZero("VLRFIXO");
					} else if (faixaVO.asDouble("VLRPESO") > 0) {
						vlrFretePeso = pesoKg.multiply(faixaVO.asBigDecimalOrZero("VLRPESO"));
					}
				}
				
				// When the roteiro names a client with a positive FATORM3KG and there is a cubic
				// quantity, qtdM3 × factor is priced as a weight on the ceiling band, and the
				// higher of the two weight prices is kept. Example: 2 × 300 = 600 as the converted
				// weight. No excess fallback applies here, so a converted weight above every band
				// adds nothing.
				if (roteiroVO.asBigDecimal("CODPARCCLI") != null) {
					DynamicVO clienteVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", roteiroVO.asBigDecimal("CODPARCCLI"));
					BigDecimal vlrFretePesoConvertido = BigDecimal.ZERO;
					if (clienteVO.asDouble("FATORM3KG") > 0 && qtdM3.doubleValue() > 0) {
						BigDecimal pesoConvertidoKg = qtdM3.multiply(clienteVO.asBigDecimalOrZero("FATORM3KG"));
						faixas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsFaixaPesoTabelaFrete", "this.CODTABELA = ? AND this.SEQROTA = ? AND this.LIMITEPESO = (SELECT MIN(P.LIMITEPESO) FROM TMSTABFRETEPESO P WHERE this.CODTABELA = P.CODTABELA AND this.SEQROTA = P.SEQROTA AND P.LIMITEPESO >= ?)", new Object[] {codTabela, rotaVO.asBigDecimalOrZero("SEQROTA"), pesoConvertidoKg}));
						if (faixas.size() > 0) {
							DynamicVO faixaVO = (DynamicVO) faixas.iterator().next();
							if (faixaVO.asDouble("VLRFIXO") > 0) {
								vlrFretePesoConvertido = faixaVO.asBigDecimalOrZero("VLRFIXO");
							} else if (faixaVO.asDouble("VLRPESO") > 0) {
								vlrFretePesoConvertido = pesoConvertidoKg.multiply(faixaVO.asBigDecimalOrZero("VLRPESO"));
							}
						}
					}
					if (vlrFretePesoConvertido.doubleValue() > vlrFretePeso.doubleValue())
						vlrFretePeso = vlrFretePesoConvertido;
				}
			}
			
			// The volume is qtdM3 / 1000, matched to the ceiling band. Example: 2500 becomes 2.5.
			if ("FAIVOL".equals(rotaVO.asString("TIPO")) || "MAIPV".equals(rotaVO.asString("TIPO"))) {
				BigDecimal qtdVolumes = qtdM3.divide(BigDecimal.valueOf(1000), MATH_CTX);
				
				Collection<DynamicVO> faixas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsFaixaVolumeTabelaFrete", "this.CODTABELA = ? AND this.SEQROTA = ? AND this.LIMITEVOL = (SELECT MIN(V.LIMITEVOL) FROM TMSTABFRETEVOL V WHERE this.CODTABELA = V.CODTABELA AND this.SEQROTA = V.SEQROTA AND V.LIMITEVOL >= ?)", new Object[] {codTabela, rotaVO.asBigDecimalOrZero("SEQROTA"), qtdVolumes}));
				// A missing volume band is fatal only for FAIVOL; MAIPV keeps a zero volume price
				// and falls back to the weight price.
				if (faixas.size() == 0) {
					if ("FAIVOL".equals(rotaVO.asString("TIPO"))) {
						throw new Exception(String.format("Não será possível calcular o valor do frete. Não foi localizado uma faixa de volume para a rota %s e tabela %s.", rotaVO.asBigDecimalOrZero("SEQROTA"), codTabela));
					}
				} 
	
				if (faixas.size() > 0) {
					DynamicVO faixaVO = (DynamicVO) faixas.iterator().next();
					if (faixaVO.asDouble("VLRFIXO") > 0) {
						vlrFreteVolume = faixaVO.asBigDecimalOrZero("VLRFIXO");
					} else if (faixaVO.asDouble("VLRVOL") > 0) {
						vlrFreteVolume = qtdVolumes.multiply(faixaVO.asBigDecimalOrZero("VLRVOL"));
					}
				}
			}
			
			// FAIENT uses the smallest LIMITEQTDENT not below qtdEntregas, so the zero passed by
			// the shorter overloads matches the lowest band. A band of TIPO FIXO gives a flat
			// VALOR, and PERCVLRNF gives that percentage of the note value.
			if ("FAIENT".equals(rotaVO.asString("TIPO"))) {
				Collection<DynamicVO> faixas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsFaixaQtdEntregas", "this.CODTABELA = ? AND this.SEQROTA = ? AND this.LIMITEQTDENT = (SELECT MIN(V.LIMITEQTDENT) FROM TMSTABFRETEQTDENT V WHERE this.CODTABELA = V.CODTABELA AND this.SEQROTA = V.SEQROTA AND V.LIMITEQTDENT >= ?)", new Object[] {codTabela, rotaVO.asBigDecimalOrZero("SEQROTA"), BigDecimal.valueOf(qtdEntregas)}));
				if (faixas.size() == 0) {
					throw new Exception(String.format("Não será possível calcular o valor do frete. Não foi localizado uma faixa de qtd de entregas para a rota %s e tabela %s.", rotaVO.asBigDecimalOrZero("SEQROTA"), codTabela));
				}
				
				DynamicVO faixaVO = (DynamicVO) faixas.iterator().next();
				if ("FIXO".equals(faixaVO.asString("TIPO"))) {
					vlrFrete = faixaVO.asBigDecimalOrZero("VALOR");
				} else if ("PERCVLRNF".equals(faixaVO.asString("TIPO"))) {
					vlrFrete = vlrNota.multiply(faixaVO.asBigDecimalOrZero("VALOR")).divide(CEM_VALUE, MATH_CTX);
				}
			}
			
			// Only MAIPV, FAIPE and FAIVOL overwrite vlrFrete here, so a FAIENT result computed
			// above is kept.
			if ("MAIPV".equals(rotaVO.asString("TIPO"))) {
				vlrFrete = vlrFretePeso;
				if (vlrFrete.doubleValue() < vlrFreteVolume.doubleValue()) {
					vlrFrete = vlrFreteVolume;
				}
			} else if ("FAIPE".equals(rotaVO.asString("TIPO"))) {
				vlrFrete = vlrFretePeso;
			} else if ("FAIVOL".equals(rotaVO.asString("TIPO"))) {
				vlrFrete = vlrFreteVolume;
			}
			
		}
		
		// The route minimum also applies to PERCVLRNF and FAIENT results, and to zero from an
		// unknown TIPO.
		if (vlrFrete.doubleValue() < rotaVO.asDouble("VLRFRETEMIN"))
			vlrFrete = rotaVO.asBigDecimalOrZero("VLRFRETEMIN");
		
		return vlrFrete;
	}
	
	
	/**
	 * Returns the single route of the distribution table that matches a note, trying 25 finders
	 * from the most specific to the least specific. Origin levels run from sender partner,
	 * sender's partner group, sender's city, a region containing that city, to the city's UF.
	 * Within each origin level, destination levels run in the same order for the receiver. The
	 * first finder with any result ends the search.
	 */
	public static DynamicVO getRotaFromNota(EntityFacade dwfEntityFacade, BigDecimal codTabela, DynamicVO roteiroVO, DynamicVO notaVO) throws Exception {
		// The sender is required because every origin level is derived from it, either directly or
		// through its city.
		BigDecimal codParcRemetente = notaVO.asBigDecimal("CODPARCREM");
		if (codParcRemetente == null)
			throw new Exception(String.format("Não será possível calcular o valor do frete. Não foi localizado o parceiro remetente para a nota %s.", notaVO.asBigDecimal("NUMNOTA")));
		// The sender's CODCID feeds the origin city, region and UF levels.
		DynamicVO parceiroRemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] {codParcRemetente});
		BigDecimal codCidRemetente = parceiroRemVO.asBigDecimal("CODCID");
		
		BigDecimal codParcDestinatario = notaVO.asBigDecimalOrZero("CODPARCDEST");
		if (codParcDestinatario == null)
			throw new Exception(String.format("Não será possível gerar o CT-e, não foi localizado o parceiro destinatário para a nota %s.", notaVO.asBigDecimal("NUMNOTA")));
		// The receiver's CODCID feeds the destination city, region and UF levels.
		DynamicVO parceiroDestVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] {codParcDestinatario});
		BigDecimal codCidDestinatario = parceiroDestVO.asBigDecimal("CODCID");

		// The origin is the sender partner itself.
		Collection<DynamicVO> rotasVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsRotasTabelaFrete", "this.CODTABELA = ? AND this.CODPARCORIG = ? AND this.CODPARCDEST = ?", new Object[] {codTabela, codParcRemetente, codParcDestinatario}));
		if (rotasVO.size() == 0) 
			rotasVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsRotasTabelaFrete", "this.CODTABELA = ? AND this.CODPARCORIG = ? AND EXISTS(SELECT 1 FROM TMSGRUPOPARCITE PAR WHERE PAR.CODGRUPO = this.CODGRUPODEST AND PAR.CODPARC = ?)", new Object[] {codTabela, codParcRemetente, codParcDestinatario}));
		if (rotasVO.size() == 0) 
			rotasVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsRotasTabelaFrete", "this.CODTABELA = ? AND this.CODPARCORIG = ? AND this.CODCIDDEST = ?", new Object[] {codTabela, codParcRemetente, codCidDestinatario}));
		if (rotasVO.size() == 0)
			rotasVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsRotasTabelaFrete", "this.CODTABELA = ? AND this.CODPARCORIG = ? AND EXISTS(SELECT 1 FROM TMSREGCID CID WHERE CID.CODREG = this.CODREGDEST AND CID.CODCID = ?)", new Object[] {codTabela, codParcRemetente, codCidDestinatario}));
		if (rotasVO.size() == 0)
			rotasVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsRotasTabelaFrete", "this.CODTABELA = ? AND this.CODPARCORIG = ? AND EXISTS(SELECT 1 FROM TSICID CID WHERE CID.UF = this.CODUFDEST AND CID.CODCID = ?)", new Object[] {codTabela, codParcRemetente, codCidDestinatario}));
		
		// The origin is a partner group containing the sender.
		if (rotasVO.size() == 0) 
			rotasVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsRotasTabelaFrete", "this.CODTABELA = ? AND EXISTS(SELECT 1 FROM TMSGRUPOPARCITE PAR WHERE PAR.CODGRUPO = this.CODGRUPOORIG AND PAR.CODPARC = ?) AND this.CODPARCDEST = ?", new Object[] {codTabela, codParcRemetente, codParcDestinatario}));
		if (rotasVO.size() == 0) 
			rotasVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsRotasTabelaFrete", "this.CODTABELA = ? AND EXISTS(SELECT 1 FROM TMSGRUPOPARCITE PAR WHERE PAR.CODGRUPO = this.CODGRUPOORIG AND PAR.CODPARC = ?) AND EXISTS(SELECT 1 FROM TMSGRUPOPARCITE PAR WHERE PAR.CODGRUPO = this.CODGRUPODEST AND PAR.CODPARC = ?)", new Object[] {codTabela, codParcRemetente, codParcDestinatario}));
		if (rotasVO.size() == 0)
			rotasVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsRotasTabelaFrete", "this.CODTABELA = ? AND EXISTS(SELECT 1 FROM TMSGRUPOPARCITE PAR WHERE PAR.CODGRUPO = this.CODGRUPOORIG AND PAR.CODPARC = ?) AND this.CODCIDDEST = ?", new Object[] {codTabela, codParcRemetente, codCidDestinatario}));
		if (rotasVO.size() == 0)
			rotasVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsRotasTabelaFrete", "this.CODTABELA = ? AND EXISTS(SELECT 1 FROM TMSGRUPOPARCITE PAR WHERE PAR.CODGRUPO = this.CODGRUPOORIG AND PAR.CODPARC = ?) AND EXISTS(SELECT 1 FROM TMSREGCID CID WHERE CID.CODREG = this.CODREGDEST AND CID.CODCID = ?)", new Object[] {codTabela, codParcRemetente, codCidDestinatario}));
		if (rotasVO.size() == 0)
			rotasVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsRotasTabelaFrete", "this.CODTABELA = ? AND EXISTS(SELECT 1 FROM TMSGRUPOPARCITE PAR WHERE PAR.CODGRUPO = this.CODGRUPOORIG AND PAR.CODPARC = ?) AND EXISTS(SELECT 1 FROM TSICID CID WHERE CID.UF = this.CODUFDEST AND CID.CODCID = ?)", new Object[] {codTabela, codParcRemetente, codCidDestinatario}));

		// The origin is the sender's city.
		if (rotasVO.size() == 0) 
			rotasVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsRotasTabelaFrete", "this.CODTABELA = ? AND this.CODCIDORIG = ? AND this.CODPARCDEST = ?", new Object[] {codTabela, codCidRemetente, codParcDestinatario}));
		if (rotasVO.size() == 0) 
			rotasVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsRotasTabelaFrete", "this.CODTABELA = ? AND this.CODCIDORIG = ? AND EXISTS(SELECT 1 FROM TMSGRUPOPARCITE PAR WHERE PAR.CODGRUPO = this.CODGRUPODEST AND PAR.CODPARC = ?)", new Object[] {codTabela, codCidRemetente, codParcDestinatario}));
		if (rotasVO.size() == 0)
			rotasVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsRotasTabelaFrete", "this.CODTABELA = ? AND this.CODCIDORIG = ? AND this.CODCIDDEST = ?", new Object[] {codTabela, codCidRemetente, codCidDestinatario}));
		if (rotasVO.size() == 0)
			rotasVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsRotasTabelaFrete", "this.CODTABELA = ? AND this.CODCIDORIG = ? AND EXISTS(SELECT 1 FROM TMSREGCID CID WHERE CID.CODREG = this.CODREGDEST AND CID.CODCID = ?)", new Object[] {codTabela, codCidRemetente, codCidDestinatario}));
		if (rotasVO.size() == 0) 
			rotasVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsRotasTabelaFrete", "this.CODTABELA = ? AND this.CODCIDORIG = ? AND EXISTS(SELECT 1 FROM TSICID CID WHERE CID.UF = this.CODUFDEST AND CID.CODCID = ?)", new Object[] {codTabela, codCidRemetente, codCidDestinatario}));

		// The origin is a region whose city list contains the sender's city.
		if (rotasVO.size() == 0) 
			rotasVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsRotasTabelaFrete", "this.CODTABELA = ? AND EXISTS(SELECT 1 FROM TMSREGCID CID WHERE CID.CODREG = this.CODREGORIG AND CID.CODCID = ?) AND this.CODPARCDEST = ?", new Object[] {codTabela, codCidRemetente, codParcDestinatario}));
		if (rotasVO.size() == 0) 
			rotasVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsRotasTabelaFrete", "this.CODTABELA = ? AND EXISTS(SELECT 1 FROM TMSREGCID CID WHERE CID.CODREG = this.CODREGORIG AND CID.CODCID = ?) AND EXISTS(SELECT 1 FROM TMSGRUPOPARCITE PAR WHERE PAR.CODGRUPO = this.CODGRUPODEST AND PAR.CODPARC = ?)", new Object[] {codTabela, codCidRemetente, codParcDestinatario}));
		if (rotasVO.size() == 0)
			rotasVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsRotasTabelaFrete", "this.CODTABELA = ? AND EXISTS(SELECT 1 FROM TMSREGCID CID WHERE CID.CODREG = this.CODREGORIG AND CID.CODCID = ?) AND this.CODCIDDEST = ?", new Object[] {codTabela, codCidRemetente, codCidDestinatario}));
		if (rotasVO.size() == 0) 
			rotasVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsRotasTabelaFrete", "this.CODTABELA = ? AND EXISTS(SELECT 1 FROM TMSREGCID CID WHERE CID.CODREG = this.CODREGORIG AND CID.CODCID = ?) AND EXISTS(SELECT 1 FROM TMSREGCID CID WHERE CID.CODREG = this.CODREGDEST AND CID.CODCID = ?)", new Object[] {codTabela, codCidRemetente, codCidDestinatario}));
		if (rotasVO.size() == 0) 
			rotasVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsRotasTabelaFrete", "this.CODTABELA = ? AND EXISTS(SELECT 1 FROM TMSREGCID CID WHERE CID.CODREG = this.CODREGORIG AND CID.CODCID = ?) AND EXISTS(SELECT 1 FROM TSICID CID WHERE CID.UF = this.CODUFDEST AND CID.CODCID = ?)", new Object[] {codTabela, codCidRemetente, codCidDestinatario}));
		
		// The origin is matched through the UF of the sender's city, in TSICID.
		if (rotasVO.size() == 0) 
			rotasVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsRotasTabelaFrete", "this.CODTABELA = ? AND EXISTS(SELECT 1 FROM TSICID CID WHERE CID.UF = this.CODUFORIG AND CID.CODCID = ?) AND this.CODPARCDEST = ?", new Object[] {codTabela, codCidRemetente, codParcDestinatario}));
		if (rotasVO.size() == 0) 
			rotasVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsRotasTabelaFrete", "this.CODTABELA = ? AND EXISTS(SELECT 1 FROM TSICID CID WHERE CID.UF = this.CODUFORIG AND CID.CODCID = ?) AND EXISTS(SELECT 1 FROM TMSGRUPOPARCITE PAR WHERE PAR.CODGRUPO = this.CODGRUPODEST AND PAR.CODPARC = ?)", new Object[] {codTabela, codCidRemetente, codParcDestinatario}));
		if (rotasVO.size() == 0) 
			rotasVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsRotasTabelaFrete", "this.CODTABELA = ? AND EXISTS(SELECT 1 FROM TSICID CID WHERE CID.UF = this.CODUFORIG AND CID.CODCID = ?) AND this.CODCIDDEST = ?", new Object[] {codTabela, codCidRemetente, codCidDestinatario}));
		if (rotasVO.size() == 0) 
			rotasVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsRotasTabelaFrete", "this.CODTABELA = ? AND EXISTS(SELECT 1 FROM TSICID CID WHERE CID.UF = this.CODUFORIG AND CID.CODCID = ?) AND EXISTS(SELECT 1 FROM TMSREGCID CID WHERE CID.CODREG = this.CODREGDEST AND CID.CODCID = ?)", new Object[] {codTabela, codCidRemetente, codCidDestinatario}));
		if (rotasVO.size() == 0) 
			rotasVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsRotasTabelaFrete", "this.CODTABELA = ? AND EXISTS(SELECT 1 FROM TSICID CID WHERE CID.UF = this.CODUFORIG AND CID.CODCID = ?) AND EXISTS(SELECT 1 FROM TSICID CID WHERE CID.UF = this.CODUFDEST AND CID.CODCID = ?)", new Object[] {codTabela, codCidRemetente, codCidDestinatario}));

		// Ambiguity at the first level that matches is an error, not resolved by picking one row,
		// so the table's data must keep one route per level.
		if (rotasVO.size() == 0) 
			throw new Exception(String.format("Não será possível calcular o valor do frete. Não foi localizado uma rota de frete para a nota %s e tabela %s.", notaVO.asBigDecimal("NUMNOTA"), codTabela));
		if (rotasVO.size() > 1)
			throw new Exception(String.format("Não será possível calcular o valor do frete. Foi localizado mais de uma rota de frete para a nota %s e tabela %s.", notaVO.asBigDecimal("NUMNOTA"), codTabela));
			
		DynamicVO rotaVO = (DynamicVO) rotasVO.iterator().next();
		return rotaVO;
	}
	
	/**
	 * Runs the same 25-step cascade as getRotaFromNota, but takes the origin/destination cities
	 * and partners straight from the load order, without loading partner records. A missing field
	 * becomes zero through asBigDecimalOrZero and is searched as such.
	 */
	public static DynamicVO getRotaFromViagem(EntityFacade dwfEntityFacade, BigDecimal codTabela, DynamicVO ordemCargaVO) throws Exception {
		BigDecimal codCidOrigem = ordemCargaVO.asBigDecimalOrZero("CODCIDORIGEM");
		BigDecimal codCidDestino = ordemCargaVO.asBigDecimalOrZero("CODCIDDESTINO");
		BigDecimal codParcRemetente = ordemCargaVO.asBigDecimalOrZero("CODPARCREM");
		BigDecimal codParcDestinatario = ordemCargaVO.asBigDecimalOrZero("CODPARCDEST");

		Collection<DynamicVO> rotasVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsRotasTabelaFrete", "this.CODTABELA = ? AND this.CODPARCORIG = ? AND this.CODPARCDEST = ?", new Object[] {codTabela, codParcRemetente, codParcDestinatario}));
		if (rotasVO.size() == 0) 
			rotasVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsRotasTabelaFrete", "this.CODTABELA = ? AND this.CODPARCORIG = ? AND EXISTS(SELECT 1 FROM TMSGRUPOPARCITE PAR WHERE PAR.CODGRUPO = this.CODGRUPODEST AND PAR.CODPARC = ?)", new Object[] {codTabela, codParcRemetente, codParcDestinatario}));
		if (rotasVO.size() == 0) 
			rotasVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsRotasTabelaFrete", "this.CODTABELA = ? AND this.CODPARCORIG = ? AND this.CODCIDDEST = ?", new Object[] {codTabela, codParcRemetente, codCidDestino}));
		if (rotasVO.size() == 0)
			rotasVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsRotasTabelaFrete", "this.CODTABELA = ? AND this.CODPARCORIG = ? AND EXISTS(SELECT 1 FROM TMSREGCID CID WHERE CID.CODREG = this.CODREGDEST AND CID.CODCID = ?)", new Object[] {codTabela, codParcRemetente, codCidDestino}));
		if (rotasVO.size() == 0)
			rotasVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsRotasTabelaFrete", "this.CODTABELA = ? AND this.CODPARCORIG = ? AND EXISTS(SELECT 1 FROM TSICID CID WHERE CID.UF = this.CODUFDEST AND CID.CODCID = ?)", new Object[] {codTabela, codParcRemetente, codCidDestino}));
		
		// The origin is a partner group containing the load order's sender.
		if (rotasVO.size() == 0) 
			rotasVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsRotasTabelaFrete", "this.CODTABELA = ? AND EXISTS(SELECT 1 FROM TMSGRUPOPARCITE PAR WHERE PAR.CODGRUPO = this.CODGRUPOORIG AND PAR.CODPARC = ?) AND this.CODPARCDEST = ?", new Object[] {codTabela, codParcRemetente, codParcDestinatario}));
		if (rotasVO.size() == 0) 
			rotasVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsRotasTabelaFrete", "this.CODTABELA = ? AND EXISTS(SELECT 1 FROM TMSGRUPOPARCITE PAR WHERE PAR.CODGRUPO = this.CODGRUPOORIG AND PAR.CODPARC = ?) AND EXISTS(SELECT 1 FROM TMSGRUPOPARCITE PAR WHERE PAR.CODGRUPO = this.CODGRUPODEST AND PAR.CODPARC = ?)", new Object[] {codTabela, codParcRemetente, codParcDestinatario}));
		if (rotasVO.size() == 0)
			rotasVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsRotasTabelaFrete", "this.CODTABELA = ? AND EXISTS(SELECT 1 FROM TMSGRUPOPARCITE PAR WHERE PAR.CODGRUPO = this.CODGRUPOORIG AND PAR.CODPARC = ?) AND this.CODCIDDEST = ?", new Object[] {codTabela, codParcRemetente, codCidDestino}));
		if (rotasVO.size() == 0)
			rotasVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsRotasTabelaFrete", "this.CODTABELA = ? AND EXISTS(SELECT 1 FROM TMSGRUPOPARCITE PAR WHERE PAR.CODGRUPO = this.CODGRUPOORIG AND PAR.CODPARC = ?) AND EXISTS(SELECT 1 FROM TMSREGCID CID WHERE CID.CODREG = this.CODREGDEST AND CID.CODCID = ?)", new Object[] {codTabela, codParcRemetente, codCidDestino}));
		if (rotasVO.size() == 0)
			rotasVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsRotasTabelaFrete", "this.CODTABELA = ? AND EXISTS(SELECT 1 FROM TMSGRUPOPARCITE PAR WHERE PAR.CODGRUPO = this.CODGRUPOORIG AND PAR.CODPARC = ?) AND EXISTS(SELECT 1 FROM TSICID CID WHERE CID.UF = this.CODUFDEST AND CID.CODCID = ?)", new Object[] {codTabela, codParcRemetente, codCidDestino}));

		// The origin is the load order's CODCIDORIGEM.
		if (rotasVO.size() == 0) 
			rotasVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsRotasTabelaFrete", "this.CODTABELA = ? AND this.CODCIDORIG = ? AND this.CODPARCDEST = ?", new Object[] {codTabela, codCidOrigem, codParcDestinatario}));
		if (rotasVO.size() == 0) 
			rotasVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsRotasTabelaFrete", "this.CODTABELA = ? AND this.CODCIDORIG = ? AND EXISTS(SELECT 1 FROM TMSGRUPOPARCITE PAR WHERE PAR.CODGRUPO = this.CODGRUPODEST AND PAR.CODPARC = ?)", new Object[] {codTabela, codCidOrigem, codParcDestinatario}));
		if (rotasVO.size() == 0)
			rotasVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsRotasTabelaFrete", "this.CODTABELA = ? AND this.CODCIDORIG = ? AND this.CODCIDDEST = ?", new Object[] {codTabela, codCidOrigem, codCidDestino}));
		if (rotasVO.size() == 0)
			rotasVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsRotasTabelaFrete", "this.CODTABELA = ? AND this.CODCIDORIG = ? AND EXISTS(SELECT 1 FROM TMSREGCID CID WHERE CID.CODREG = this.CODREGDEST AND CID.CODCID = ?)", new Object[] {codTabela, codCidOrigem, codCidDestino}));
		if (rotasVO.size() == 0) 
			rotasVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsRotasTabelaFrete", "this.CODTABELA = ? AND this.CODCIDORIG = ? AND EXISTS(SELECT 1 FROM TSICID CID WHERE CID.UF = this.CODUFDEST AND CID.CODCID = ?)", new Object[] {codTabela, codCidOrigem, codCidDestino}));

		// The origin is a region containing the origin city.
		if (rotasVO.size() == 0) 
			rotasVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsRotasTabelaFrete", "this.CODTABELA = ? AND EXISTS(SELECT 1 FROM TMSREGCID CID WHERE CID.CODREG = this.CODREGORIG AND CID.CODCID = ?) AND this.CODPARCDEST = ?", new Object[] {codTabela, codCidOrigem, codParcDestinatario}));
		if (rotasVO.size() == 0) 
			rotasVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsRotasTabelaFrete", "this.CODTABELA = ? AND EXISTS(SELECT 1 FROM TMSREGCID CID WHERE CID.CODREG = this.CODREGORIG AND CID.CODCID = ?) AND EXISTS(SELECT 1 FROM TMSGRUPOPARCITE PAR WHERE PAR.CODGRUPO = this.CODGRUPODEST AND PAR.CODPARC = ?)", new Object[] {codTabela, codCidOrigem, codParcDestinatario}));
		if (rotasVO.size() == 0)
			rotasVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsRotasTabelaFrete", "this.CODTABELA = ? AND EXISTS(SELECT 1 FROM TMSREGCID CID WHERE CID.CODREG = this.CODREGORIG AND CID.CODCID = ?) AND this.CODCIDDEST = ?", new Object[] {codTabela, codCidOrigem, codCidDestino}));
		if (rotasVO.size() == 0) 
			rotasVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsRotasTabelaFrete", "this.CODTABELA = ? AND EXISTS(SELECT 1 FROM TMSREGCID CID WHERE CID.CODREG = this.CODREGORIG AND CID.CODCID = ?) AND EXISTS(SELECT 1 FROM TMSREGCID CID WHERE CID.CODREG = this.CODREGDEST AND CID.CODCID = ?)", new Object[] {codTabela, codCidOrigem, codCidDestino}));
		if (rotasVO.size() == 0) 
			rotasVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsRotasTabelaFrete", "this.CODTABELA = ? AND EXISTS(SELECT 1 FROM TMSREGCID CID WHERE CID.CODREG = this.CODREGORIG AND CID.CODCID = ?) AND EXISTS(SELECT 1 FROM TSICID CID WHERE CID.UF = this.CODUFDEST AND CID.CODCID = ?)", new Object[] {codTabela, codCidOrigem, codCidDestino}));
		
		// The origin is the UF of the origin city.
		if (rotasVO.size() == 0) 
			rotasVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsRotasTabelaFrete", "this.CODTABELA = ? AND EXISTS(SELECT 1 FROM TSICID CID WHERE CID.UF = this.CODUFORIG AND CID.CODCID = ?) AND this.CODPARCDEST = ?", new Object[] {codTabela, codCidOrigem, codParcDestinatario}));
		if (rotasVO.size() == 0) 
			rotasVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsRotasTabelaFrete", "this.CODTABELA = ? AND EXISTS(SELECT 1 FROM TSICID CID WHERE CID.UF = this.CODUFORIG AND CID.CODCID = ?) AND EXISTS(SELECT 1 FROM TMSGRUPOPARCITE PAR WHERE PAR.CODGRUPO = this.CODGRUPODEST AND PAR.CODPARC = ?)", new Object[] {codTabela, codCidOrigem, codParcDestinatario}));
		if (rotasVO.size() == 0) 
			rotasVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsRotasTabelaFrete", "this.CODTABELA = ? AND EXISTS(SELECT 1 FROM TSICID CID WHERE CID.UF = this.CODUFORIG AND CID.CODCID = ?) AND this.CODCIDDEST = ?", new Object[] {codTabela, codCidOrigem, codCidDestino}));
		if (rotasVO.size() == 0) 
			rotasVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsRotasTabelaFrete", "this.CODTABELA = ? AND EXISTS(SELECT 1 FROM TSICID CID WHERE CID.UF = this.CODUFORIG AND CID.CODCID = ?) AND EXISTS(SELECT 1 FROM TMSREGCID CID WHERE CID.CODREG = this.CODREGDEST AND CID.CODCID = ?)", new Object[] {codTabela, codCidOrigem, codCidDestino}));
		if (rotasVO.size() == 0) 
			rotasVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsRotasTabelaFrete", "this.CODTABELA = ? AND EXISTS(SELECT 1 FROM TSICID CID WHERE CID.UF = this.CODUFORIG AND CID.CODCID = ?) AND EXISTS(SELECT 1 FROM TSICID CID WHERE CID.UF = this.CODUFDEST AND CID.CODCID = ?)", new Object[] {codTabela, codCidOrigem, codCidDestino}));

		// Errors name the trip as CODEMP-ORDEMCARGA, since there is no note number in this path.
		if (rotasVO.size() == 0) 
			throw new Exception(String.format("Não será possível calcular o valor do frete. Não foi localizado uma rota de frete para a viagem %s-%s e tabela %s.", ordemCargaVO.asBigDecimal("CODEMP"), ordemCargaVO.asBigDecimal("ORDEMCARGA"), codTabela));
		if (rotasVO.size() > 1)
			throw new Exception(String.format("Não será possível calcular o valor do frete. Foi localizado mais de uma rota de frete para a viagem %s-%s e tabela %s.", ordemCargaVO.asBigDecimal("CODEMP"), ordemCargaVO.asBigDecimal("ORDEMCARGA"), codTabela));
			
		DynamicVO rotaVO = (DynamicVO) rotasVO.iterator().next();
		return rotaVO;
	}
	
	/**
	 * Driver-side pricing of one note against its route. It differs from getValorFreteNota in
	 * several ways: the weight is divided by 1000, weight and volume bands are matched by floor
	 * (the largest limit not above the value), a missing band is fatal for MAIPV too, and it has
	 * no cubed-weight or delivery-count branches.
	 */
	private static BigDecimal getValorFreteMotoristaNota(EntityFacade dwfEntityFacade, DynamicVO roteiroVO, DynamicVO tabelaVO, DynamicVO notaVO) throws Exception {
		BigDecimal vlrFrete = BigDecimal.ZERO;
		DynamicVO rotaVO = getRotaFromNota(dwfEntityFacade, tabelaVO.asBigDecimal("CODTABELA"), roteiroVO, notaVO);
		
		if ("PERCVLRNF".equals(rotaVO.asString("TIPO"))) {
			vlrFrete = notaVO.asBigDecimalOrZero("VLRNOTA").multiply(rotaVO.asBigDecimalOrZero("PERCVLRNOTA")).divide(CEM_VALUE, MATH_CTX);
		} else {
			BigDecimal vlrFretePeso = BigDecimal.ZERO;
			BigDecimal vlrFreteVolume = BigDecimal.ZERO;
			
			if ("FAIPE".equals(rotaVO.asString("TIPO")) || "MAIPV".equals(rotaVO.asString("TIPO"))) {
				BigDecimal pesoKg = BigDecimal.ZERO;
				// A note carrying PESOSAIDA is priced by that value; otherwise the net or total
				// weight is used, as chosen by TIPOPESO. Example: PESOSAIDA 12000 gives 12.
				if (notaVO.containsProperty("PESOSAIDA")) {
					pesoKg = BigDecimalUtil.getValueOrZero(notaVO.asBigDecimalOrZero("PESOSAIDA")).divide(BigDecimal.valueOf(1000), MATH_CTX);
				} else {
					BigDecimal peso = null;
					if ("LIQ".equals(roteiroVO.asString("TIPOPESO"))) {
						peso = notaVO.asBigDecimal("PESOLIQ");
					} else {
						peso = notaVO.asBigDecimal("PESOTOT");
					}
					pesoKg = BigDecimalUtil.getValueOrZero(peso).divide(BigDecimal.valueOf(1000), MATH_CTX);
				}
				// Floor band lookup. Example: with bands 10 and 20, a weight of 12 matches band
				// 10.
				Collection<DynamicVO> faixas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsFaixaPesoTabelaFrete", "this.CODTABELA = ? AND this.SEQROTA = ? AND this.LIMITEPESO = (SELECT MAX(P.LIMITEPESO) FROM TMSTABFRETEPESO P WHERE this.CODTABELA = P.CODTABELA AND this.SEQROTA = P.SEQROTA AND P.LIMITEPESO <= ?)", new Object[] {tabelaVO.asBigDecimal("CODTABELA"), rotaVO.asBigDecimalOrZero("SEQROTA"), pesoKg}));
				if (faixas.size() == 0) {
					faixas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsFaixaPesoTabelaFrete", "this.CODTABELA = ? AND this.SEQROTA = ? AND this.LIMITEPESO = (SELECT MAX(P.LIMITEPESO) FROM TMSTABFRETEPESO P WHERE this.CODTABELA = P.CODTABELA AND this.SEQROTA = P.SEQROTA AND P.LIMITEPESO <= ?)", new Object[] {tabelaVO.asBigDecimal("CODTABELA"), rotaVO.asBigDecimalOrZero("SEQROTA"), pesoKg}));
					if (faixas.size() > 0) {
						DynamicVO faixaVO = (DynamicVO) faixas.iterator().next();
						if (faixaVO.asDouble("VLREXCEDENTEPESO") > 0) {
							if (faixaVO.asDouble("VLRFIXO") > 0) {
								vlrFretePeso = faixaVO.asBigDecimalOrZero("VLRFIXO");
							} else if (faixaVO.asDouble("VLRPESO") > 0) {
								vlrFretePeso = faixaVO.asBigDecimalOrZero("LIMITEPESO").multiply(faixaVO.asBigDecimalOrZero("VLRPESO"));
							}
							vlrFretePeso = vlrFretePeso.add(faixaVO.asBigDecimal("VLREXCEDENTEPESO").multiply(pesoKg.subtract(faixaVO.asBigDecimalOrZero("LIMITEPESO"))));
						} else {
							throw new Exception(String.format("Não será possível calcular o valor do frete. Não foi localizado uma faixa de peso com excedente para a rota %s e tabela %s.", rotaVO.asBigDecimalOrZero("SEQROTA"), tabelaVO.asBigDecimal("CODTABELA")));
						}
					} else {
						throw new Exception(String.format("Não será possível calcular o valor do frete. Não foi localizado uma faixa de peso para a rota %s e tabela %s.", rotaVO.asBigDecimalOrZero("SEQROTA"), tabelaVO.asBigDecimal("CODTABELA")));
					}
				}
				
				// A positive VLRFIXO wins; otherwise the weight is multiplied by VLRPESO. Example:
				// 12 × 50 = 600.
				DynamicVO faixaVO = (DynamicVO) faixas.iterator().next();
				if (faixaVO.asDouble("VLRFIXO") > 0) {
					vlrFretePeso = faixaVO.asBigDecimalOrZero("VLRFIXO");
				} else if (faixaVO.asDouble("VLRPESO") > 0) {
					vlrFretePeso = pesoKg.multiply(faixaVO.asBigDecimalOrZero("VLRPESO"));
				}
			}
			
			if ("FAIVOL".equals(rotaVO.asString("TIPO")) || "MAIPV".equals(rotaVO.asString("TIPO"))) {
				BigDecimal qtdVolume = BigDecimal.ZERO;
				// QUANTIDADESAIDA takes precedence over QTDM3, and the volume is not divided by
				// 1000.
				if (notaVO.containsProperty("QUANTIDADESAIDA")) {
					qtdVolume = notaVO.asBigDecimalOrZero("QUANTIDADESAIDA");
				} else {
					qtdVolume = notaVO.asBigDecimalOrZero("QTDM3");
				}
				
				// Floor volume band; when none exists, the calculation throws even for MAIPV.
				Collection<DynamicVO> faixas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsFaixaVolumeTabelaFrete", "this.CODTABELA = ? AND this.SEQROTA = ? AND this.LIMITEVOL = (SELECT MAX(V.LIMITEVOL) FROM TMSTABFRETEVOL V WHERE this.CODTABELA = V.CODTABELA AND this.SEQROTA = V.SEQROTA AND V.LIMITEVOL <= ?)", new Object[] {tabelaVO.asBigDecimal("CODTABELA"), rotaVO.asBigDecimalOrZero("SEQROTA"), qtdVolume}));
				if (faixas.size() == 0) {
					throw new Exception(String.format("Não será possível calcular o valor do frete. Não foi localizado uma faixa de volume para a rota %s e tabela %s.", rotaVO.asBigDecimalOrZero("SEQROTA"), tabelaVO.asBigDecimal("CODTABELA")));
				} 
	
				DynamicVO faixaVO = (DynamicVO) faixas.iterator().next();
				if (faixaVO.asDouble("VLRFIXO") > 0) {
					vlrFreteVolume = faixaVO.asBigDecimalOrZero("VLRFIXO");
				} else if (faixaVO.asDouble("VLRVOL") > 0) {
					vlrFreteVolume = qtdVolume.multiply(faixaVO.asBigDecimalOrZero("VLRVOL"));
				}
			}
			
			// MAIPV keeps the larger of the weight and volume prices, compared as doubles.
			if ("MAIPV".equals(rotaVO.asString("TIPO"))) {
				vlrFrete = vlrFretePeso;
				if (vlrFrete.doubleValue() < vlrFreteVolume.doubleValue()) {
					vlrFrete = vlrFreteVolume;
				}
			} else if ("FAIPE".equals(rotaVO.asString("TIPO"))) {
				vlrFrete = vlrFretePeso;
			} else if ("FAIVOL".equals(rotaVO.asString("TIPO"))) {
				vlrFrete = vlrFreteVolume;
			}
			
		}
		
		// The route minimum is applied to every TIPO, as in getValorFreteNota.
		if (vlrFrete.doubleValue() < rotaVO.asDouble("VLRFRETEMIN"))
			vlrFrete = rotaVO.asBigDecimalOrZero("VLRFRETEMIN");
		
		return vlrFrete;
	}
	
	/**
	 * Obtains the next key for nomeTabela/nomeCampo from the STP_KEYGEN_TGFNUM procedure on the
	 * wrapper's connection. Only the statement is closed here; the connection stays with the
	 * JdbcWrapper.
	 */
	public static BigDecimal getId(JdbcWrapper jdbc, String nomeTabela, String nomeCampo) throws Exception {
		Connection conn = jdbc.getConnection();
		CallableStatement cstmt = conn.prepareCall("{call STP_KEYGEN_TGFNUM(?,?,?,?,?,?)}");
		try {
		// The timeout comes from a system property, 120 seconds by default; a non-numeric value
		// throws NumberFormatException before the call runs, and the finally block still closes
		// the statement.
		int timeout = Integer.parseInt(System.getProperty("sw.stp.keygen.timeout.secs", "120"));
		
		// A timeout of zero or less is not set, leaving the driver's default.
		if (timeout > 0)
			cstmt.setQueryTimeout(timeout);
		// Positions 1 and 3 both receive the table name, and position 2 is fixed at 1.
		cstmt.setString(1, nomeTabela);
		cstmt.setBigDecimal(2, BigDecimal.ONE);
		cstmt.setString(3, nomeTabela);
		cstmt.setString(4, nomeCampo);
		// The session's sync-database property is sent as 1 or 0, defaulting to 0 when absent.
		cstmt.setInt(5, JapeSession.getPropertyAsBoolean("br.com.datasync.is.sync.database", Boolean.valueOf(false)).booleanValue() ? 1 : 0);
		// Position 6 is the only output, read back after execute.
		cstmt.registerOutParameter(6, Types.NUMERIC);
		cstmt.execute();
		
		BigDecimal result = cstmt.getBigDecimal(6);
		// The key is truncated to an integer through longValue. Example: 1234.7 becomes 1234. A
		// null output stays null.
		BigDecimal id = result == null ? null : BigDecimal.valueOf(result.longValue());
		
		return id;
		} finally {
			cstmt.close();
		}
	}
}
