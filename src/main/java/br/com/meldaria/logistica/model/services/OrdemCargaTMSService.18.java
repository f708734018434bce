package br.com.meldaria.logistica.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.List;
import org.jdom.Element;

/**
 * Service operations for freight orders and CT-e documents.
 */
public class OrdemCargaTMSService {

	/**
	 * Returns the single automatic series set up for the company's CT-e numbering, or an empty
	 * string when there is none or more than one.
	 */
	private String getSerieViagemTransporte(BigDecimal codEmp) throws Exception {
		JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
		ResultSet rs = null;
		String serie = "";
		NativeSql sql = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT SERIE FROM TGFNUM ");
			sql.appendSql("WHERE ARQUIVO = 'TGFMDFE'");
			sql.appendSql("AND CODEMP = :CODEMP ");
			sql.appendSql("AND AUTOMATICO = 'S'");
			sql.appendSql("AND CODMODDOC = 58");
			sql.appendSql("GROUP BY SERIE");
			sql.setNamedParameter("CODEMP", codEmp);
			rs = sql.executeQuery();
			if (rs.next()) {
				serie = rs.getString("SERIE");

				// More than one automatic series: no single series can be chosen
				if (rs.next()) {
					serie = "";
				}

			}
		} finally {
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(sql);
		}
		return serie;
	}
	
    /**
     * Builds one loading order from the CT-e list in the request, filling in totals and the fields
     * that every CT-e and note share, then links each CT-e to the new order and returns its
     * NUORDEM.
     */
    public void gerarOrdemCarregamentoCte() throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			ServiceContext ctx = ServiceContext.getCurrent();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
			BigDecimal cidOrigem = XMLUtils.getAttributeAsBigDecimal(paramsElem, "cidOrigem");
			BigDecimal cidDestino = XMLUtils.getAttributeAsBigDecimal(paramsElem, "cidDestino");
			Timestamp dtPrevColeta = XMLUtils.getAttributeAsTimestamp(paramsElem, "dtPrevColeta");

			List<Element> ctesElem = paramsElem.getChildren("cte");

			BigDecimal nuPed = null;
			BigDecimal seqRoteiro = null;
			BigDecimal codParc = null;
			BigDecimal codParcRem = null;
			BigDecimal codParcDest = null;

			BigDecimal codProdPrincipal = null;

			boolean mesmoRemetente = true;
			boolean mesmoDestino = true;
			boolean mesmoParceiro = true;
			boolean mesmoPedido = true;
			boolean mesmaSequencia = true;
			BigDecimal maiorPeso = BigDecimal.ZERO;

			BigDecimal qtdVolTotal = BigDecimal.ZERO;
			BigDecimal qtdPesoTotal = BigDecimal.ZERO;
			BigDecimal vlrNotaTotal = BigDecimal.ZERO;
			BigDecimal qtdM3Total = BigDecimal.ZERO;

			DynamicVO cteVO;
			DynamicVO notaVO;

			// With no cte elements the order is still created, with zero totals and without
			// product, partners, order or route sequence.
			for (Element cteElem : ctesElem) {
				cteVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
						XMLUtils.getAttributeAsBigDecimal(cteElem, "nuNota"));
				Collection<DynamicVO> notas = dwfEntityFacade.findByDynamicFinderAsVO(
						new FinderWrapper("TmsNotas", "this.NUNOTACTE = ?", new Object[]{cteVO.asBigDecimal("NUNOTA")}));

				for (DynamicVO nota : notas) {
					notaVO = nota;

					qtdVolTotal = qtdVolTotal.add(notaVO.asBigDecimalOrZero("QTDVOL"));
					qtdPesoTotal = qtdPesoTotal.add(notaVO.asBigDecimalOrZero("PESOTOT"));
					vlrNotaTotal = vlrNotaTotal.add(notaVO.asBigDecimalOrZero("VLRNOTA"));
					qtdM3Total = qtdM3Total.add(notaVO.asBigDecimalOrZero("QTDM3"));

					// Only a note heavier than every earlier one replaces the main product, so on
					// equal weights the first CT-e read wins. The product comes from the CT-e
					// header, not the note, so it is the same for every note of that CT-e.
					if (maiorPeso.doubleValue() < notaVO.asDouble("PESOTOT")) {
						maiorPeso = notaVO.asBigDecimalOrZero("PESOTOT");
						codProdPrincipal = cteVO.asBigDecimal("CODPRODPRED");
					}

					// The first note seen sets the reference order; any later note with a
					// different NUPED clears mesmoPedido and the order is left without NUPED. A
					// null NUPED on the first note makes the next note set the reference again.
					if (nuPed == null) {
						nuPed = notaVO.asBigDecimal("NUPED");
					} else if (!nuPed.equals(notaVO.asBigDecimal("NUPED"))) {
						mesmoPedido = false;
					}

					if (seqRoteiro == null) {
						seqRoteiro = notaVO.asBigDecimal("SEQROTEIRO");
					} else if (!seqRoteiro.equals(notaVO.asBigDecimal("SEQROTEIRO"))) {
						mesmaSequencia = false;
					}

				}

				// Remetente, destination and client partner are compared once per CT-e, not per
				// note; a field is copied to the order only when every CT-e carries the same
				// value.
				if (codParcRem == null) {
					codParcRem = cteVO.asBigDecimal("CODPARCREMETENTE");
				} else if (!codParcRem.equals(cteVO.asBigDecimal("CODPARCREMETENTE"))) {
					mesmoRemetente = false;
				}

				if (codParcDest == null) {
					codParcDest = cteVO.asBigDecimal("CODPARCDEST");
				} else if (!codParcDest.equals(cteVO.asBigDecimal("CODPARCDEST"))) {
					mesmoDestino = false;
				}

				if (codParc == null) {
					codParc = cteVO.asBigDecimal("CODPARC");
				} else if (!codParc.equals(cteVO.asBigDecimal("CODPARC"))) {
					mesmoParceiro = false;
				}

			}

			DynamicVO ordemVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("TmsOrdemCarregamento");
			ordemVO.setProperty("CODEMP", codEmp);
			ordemVO.setProperty("CODEMPNEGOC", codEmp);
			ordemVO.setProperty("CODCIDDESTINO", cidDestino);
			ordemVO.setProperty("CODCIDORIGEM", cidOrigem);
			ordemVO.setProperty("DHCOLETA", dtPrevColeta);
			ordemVO.setProperty("PESOSAIDA", qtdPesoTotal);
			ordemVO.setProperty("QUANTIDADESAIDA", qtdVolTotal);
			ordemVO.setProperty("CODPROD", codProdPrincipal);

			// Customizações
			if (ordemVO.containsProperty("AD_VLRMERCPROG"))
				ordemVO.setProperty("AD_VLRMERCPROG", vlrNotaTotal);
			if (ordemVO.containsProperty("AD_METCUBSAIDA"))
				ordemVO.setProperty("AD_METCUBSAIDA", qtdM3Total);
			if (ordemVO.containsProperty("AD_PESOPROGRAMADO"))
				ordemVO.setProperty("AD_PESOPROGRAMADO", qtdPesoTotal);

			if (mesmoParceiro) {
				ordemVO.setProperty("CODPARCCLI", codParc);
			}

			if (mesmoRemetente) {
				ordemVO.setProperty("CODPARCREM", codParcRem);
			}

			if (mesmoDestino) {
				ordemVO.setProperty("CODPARCDEST", codParcDest);
			}

			if (mesmoPedido) {
				ordemVO.setProperty("NUPED", nuPed);
			}

			if (mesmaSequencia) {
				ordemVO.setProperty("SEQROTEIRO", seqRoteiro);
			}

			PersistentLocalEntity persistentOrdem = dwfEntityFacade.createEntity("TmsOrdemCarregamento",
					(EntityVO) ordemVO);
			// The value object is read back after creation because NUORDEM is known only once the
			// entity is stored.
			ordemVO = (DynamicVO) persistentOrdem.getValueObject();

			// The links are created only after the order exists, since each one needs its NUORDEM.
			for (Element cteElem : ctesElem) {
				DynamicVO cteOrdemCargaVO = (DynamicVO) dwfEntityFacade
						.getDefaultValueObjectInstance("TmsCteOrdemCarregamento");
				cteOrdemCargaVO.setProperty("NUORDEM", ordemVO.asBigDecimal("NUORDEM"));
				cteOrdemCargaVO.setProperty("NUNOTA", XMLUtils.getAttributeAsBigDecimal(cteElem, "nuNota"));
				dwfEntityFacade.createEntity("TmsCteOrdemCarregamento", (EntityVO) cteOrdemCargaVO);
			}

			XMLUtils.setAttibuteValue(ctx.getBodyElement(), "nuOrdem", ordemVO.asBigDecimal("NUORDEM"));
		} finally {
			JapeSession.close(hnd);
		}
	}

    /**
     * Returns the freight value and the trimmed observation of a CT-e note. A null observation is
     * returned as an empty string.
     */
    public void getDadosCte() throws Exception {
		ServiceContext ctx = ServiceContext.getCurrent();
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimal(paramsElem, "nuNota");

			PersistentLocalEntity persistentNota = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota",
					new Object[]{ nuNota });
			DynamicVO notaVO = (DynamicVO) persistentNota.getValueObject();
			DynamicVO tipoOperacaoVO = notaVO.asDymamicVO("TipoOperacao");

			DynamicVO configTmsVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao",
					BigDecimal.ONE);

			// The ordered-freight service product is the default. It is replaced when the
			// operation type's CTE flag is N; only when CTE is not N does an NFSE flag of N pick
			// the NFS-e product.
			BigDecimal codServFrete = configTmsVO.asBigDecimal("CODPRODSERVFRETEPED");
			if ("N".equals(tipoOperacaoVO.asString("CTE"))) {
				codServFrete = configTmsVO.asBigDecimal("CODPRODSERVFRETE");
			} else if ("N".equals(tipoOperacaoVO.asString("NFSE"))) {
				codServFrete = configTmsVO.asBigDecimal("CODPRODSERVFRETENFSE");
			}

			// The freight is the net total of the note's items for that service product: for
			// example VLRTOT 100, VLRDESC 10, VLRREPRED 0, VLRSUBST 5 and VLRIPI 2 give 97. With
			// no matching items the sum is null and zero is returned.
			BigDecimal vlrFrete = BigDecimalUtil.getValueOrZero(
					NativeSql.getBigDecimal("SUM(VLRTOT - VLRDESC - VLRREPRED + VLRSUBST + VLRIPI)", "TGFITE",
							"NUNOTA = ? AND CODPROD = ?", new Object[]{ nuNota, codServFrete }));
			XMLUtils.setAttibuteValue(ctx.getBodyElement(), "vlrFrete", vlrFrete);
			XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "observacao",
					StringUtils.getNullAsEmpty(notaVO.asString("OBSERVACAO")).trim());

		} finally {
			JapeSession.close(hnd);
		}
	}

    /**
     * Updates the freight value and observation of a CT-e, using the route taken from the load
     * order's NUPED and SEQROTEIRO. A missing vlrFrete is read as zero.
     */
    public void alterarDadosCte() throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			ServiceContext ctx = ServiceContext.getCurrent();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
			BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");
			BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimal(paramsElem, "nuNota");
			BigDecimal vlrFrete = XMLUtils.getAttributeAsBigDecimalOrZero(paramsElem, "vlrFrete");
			String observacao = XMLUtils.getContentChildAsString(paramsElem, "observacao");

			// This session flag is set before the note is changed, so that the change runs within
			// that context.
			JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);

			DynamicVO ordemCargaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemCarga",
					new Object[]{ codEmp, ordemCarga });

			DynamicVO roteiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsRoteiro",
					new Object[]{ ordemCargaVO.asBigDecimal("NUPED"), ordemCargaVO.asBigDecimal("SEQROTEIRO") });

			alterarValorCte(nuNota, vlrFrete, observacao, roteiroVO);

			XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "mensagem", "Valores atualizado.");
		} finally {
			JapeSession.close(hnd);
		}
	}

    /**
     * Returns the insurer partner, policy and insurance responsible of a partner.
     */
    public void getInfoSeguro() throws Exception {
		ServiceContext ctx = ServiceContext.getCurrent();
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			BigDecimal codParc = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codParc");
			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");

			DynamicVO parcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", codParc);

			BigDecimal codParcSeg = parcVO.asBigDecimal("CODPARCSEG");
			String apolice = parcVO.asString("APOLICE");
			String responsavelSeguro = parcVO.asString("RESPONSAVELSEGURO");

			// Without partner insurance data, fall back to the company's
			if ((codParcSeg == null) && (codEmp != null)) {
				DynamicVO empVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", codEmp);
				codParcSeg = empVO.asBigDecimal("CODPARCSEG");
				apolice = empVO.asString("APOLICE");
				responsavelSeguro = empVO.asString("RESPONSAVELSEGURO");
			}

			XMLUtils.setAttibuteValue(ctx.getBodyElement(), "CODPARCSEG", codParcSeg);
			XMLUtils.setAttibuteValue(ctx.getBodyElement(), "APOLICE", apolice);
			XMLUtils.setAttibuteValue(ctx.getBodyElement(), "RESPONSAVELSEGURO", responsavelSeguro);
		} finally {
			JapeSession.close(hnd);
		}
	}

}
