package br.com.meldaria.logistica.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.DefaultReferenceProxy;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.VOProperty;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import org.jdom.Element;

public class OrdemCargaTMSService {

	/**
	 * Property names listed here are never copied from the pedido or roteiro into the new ordem de
	 * carga; no line shown adds to the list, so as it stands every matching non-null property is
	 * copied.
	 */
	private static ArrayList<String> CAMPOS_NAO_COPIAR_OC = new ArrayList<String>();

	public void gerarViagemCte() throws Exception {

		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			ServiceContext ctx = ServiceContext.getCurrent();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal codVeiculo = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElem, "codVeiculo");
			BigDecimal cidOrigem = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElem, "cidOrigem");
			BigDecimal cidDestino = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElem, "cidDestino");
			Timestamp dtPrevEntrega = XMLUtils.getRequiredAttributeAsTimestamp(paramsElem, "dtPrevEntrega");
			BigDecimal codEmp = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElem, "codEmp");
			String tipoViagem = XMLUtils.getAttributeAsString(paramsElem, "tipoViagem");
			List<Element> ctesElem = paramsElem.getChildren("cte");

			BigDecimal codParc = null;
			BigDecimal codParcRem = null;
			BigDecimal codParcDest = null;
			BigDecimal codProdPrincipal = null;
			BigDecimal maiorPeso = BigDecimal.ZERO;
			BigDecimal qtdVolTotal = BigDecimal.ZERO;
			BigDecimal vlrSeguro = BigDecimal.ZERO;
			BigDecimal vlrFrete = BigDecimal.ZERO;
			BigDecimal vlrPedagio = BigDecimal.ZERO;
			BigDecimal nuPed = null;
			BigDecimal seqRoteiro = null;
			BigDecimal nuOrdem = null;

			boolean mesmoRemetente = true;
			boolean mesmoDestino = true;
			boolean mesmoParceiro = true;
			boolean mesmaOrdem = true;
			boolean mesmoPedido = true;
			boolean mesmaSequencia = true;

			// Recupero composicao do veiculo
			Collection<DynamicVO> composicoes = dwfEntityFacade
					.findByDynamicFinderAsVO(new FinderWrapper("TmsComposicao", "this.CODVEICULO = ?", new Object[] { codVeiculo }));
			// Only the first composition found for the vehicle is used; it must name a main driver
			// before anything is created.
			if (composicoes.size() == 0) {
				throw new Exception("Não foi localizado uma composição para este veículo.");
			}

			DynamicVO composicaoVO = composicoes.iterator().next();
			if (composicaoVO.asBigDecimal("CODMOTPRINC") == null) {
				throw new Exception("O motorista não foi informado na composição deste veículo.");
			}

			// Adiciona todas as notas do ctes em uma unica coleção
			Collection<DynamicVO> notasVO = new ArrayList<DynamicVO>();

			// Recupero configuracao do TMS
			DynamicVO configTmsVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);

			for (Element cteElem : ctesElem) {

				// Recupera o CTE e suas notas
				DynamicVO cteVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
						XMLUtils.getAttributeAsBigDecimal(cteElem, "nuNota"));

				Collection<DynamicVO> notas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsNotas", "this.NUNOTACTE = ?",
						new Object[] { cteVO.asBigDecimal("NUNOTA") }));

				for (DynamicVO notaVO : notas) {
					qtdVolTotal = qtdVolTotal.add(notaVO.asBigDecimalOrZero("QTDVOL"));

					// Keeps the product of the CT-e whose note has the largest PESOTOT; ties keep
					// the first one seen, and only a strictly heavier note replaces it, e.g.
					// weights 50, 80, 80 keep the CT-e of the first 80.
					if (maiorPeso.doubleValue() < notaVO.asDouble("PESOTOT")) {
						maiorPeso = notaVO.asBigDecimalOrZero("PESOTOT");
						codProdPrincipal = cteVO.asBigDecimal("CODPRODPRED");
					}
				}

				notasVO.addAll(notas);
				
				// The first CT-e sets the reference value and any later CT-e with a different one
				// clears the flag; a null on a later CT-e also clears it, while a null on the
				// first leaves the slot open for the next CT-e.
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
				
				// This walks the whole accumulated collection, not only the current CT-e's notes,
				// so notes from earlier CT-es are compared again on every pass; the flags still
				// end false as soon as any two notes differ.
				for (DynamicVO notaVO : notasVO) {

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
					
					if (nuOrdem == null) {
						nuOrdem = notaVO.asBigDecimal("NUORDEM");
					} else if (!nuOrdem.equals(notaVO.asBigDecimal("NUORDEM"))) {
						mesmaOrdem = false;
					}
				}

				// Recuperar valor do seguro
				vlrSeguro = vlrSeguro.add(BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("SUM(VLRTOT - VLRDESC - VLRREPRED + VLRSUBST + VLRIPI)", "TGFITE",
						"NUNOTA = ? AND CODPROD = ?", new Object[] { cteVO.asBigDecimal("NUNOTA"), configTmsVO.asBigDecimal("CODPRODSERVSEGURO") })));

				// Recuperar valor do Pedágio
				vlrPedagio = vlrPedagio.add(BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal(
						"SUM(VLRTOT - VLRDESC - VLRREPRED + VLRSUBST + VLRIPI)", "TGFITE", "NUNOTA = ? AND CODPROD = ?",
						new Object[] { cteVO.asBigDecimal("NUNOTA"), configTmsVO.asBigDecimal("CODPRODSERVPEDAGIO") })));

				// Recuperar valor do Frete
				vlrFrete = vlrFrete.add(BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("SUM(VLRTOT - VLRDESC - VLRREPRED + VLRSUBST + VLRIPI)", "TGFITE",
						"NUNOTA = ? AND CODPROD = ?", new Object[] { cteVO.asBigDecimal("NUNOTA"), configTmsVO.asBigDecimal("CODPRODSERVFRETE") })));

			}

			// criando ordem de carga
			DynamicVO ordemCargaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("OrdemCarga");
			ordemCargaVO.setProperty("CODEMP", codEmp);
			
			// With no CT-e elements nuPed stays null and the flag stays true, so the lookup runs
			// with a null key; every "mesmo" flag is only meaningful once at least one CT-e and
			// note were read.
			if (mesmoPedido) {
				DynamicVO pedidoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsPedido", new Object[] { nuPed });
				for (Iterator<VOProperty> ite = pedidoVO.iterator(); ite.hasNext();) {
					VOProperty prop = ite.next();
					String propName = prop.getName();
	
					// Reference proxies and null values are skipped so related entities are not
					// copied and a null never overwrites a default of the new VO; only properties
					// OrdemCarga also declares are copied.
					if (!(prop.getValue() instanceof DefaultReferenceProxy) && ordemCargaVO.containsProperty(propName) && prop.getValue() != null
							&& !CAMPOS_NAO_COPIAR_OC.contains(propName)) {
						ordemCargaVO.setProperty(propName, prop.getValue());
					}
				}
				// Set after the copy so the chosen pedido number wins over any NUPED taken from
				// the pedido VO.
				ordemCargaVO.setProperty("NUPED", nuPed);
			}
			
			if (mesmaSequencia) {
				// The roteiro key is pedido plus sequence, so this uses nuPed even when
				// mesmoPedido is false and the notes came from several pedidos.
				DynamicVO roteiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsRoteiro", new Object[] { nuPed, seqRoteiro });
				for (Iterator<VOProperty> ite = roteiroVO.iterator(); ite.hasNext();) {
					VOProperty prop = ite.next();
					String propName = prop.getName();
	
					if (!(prop.getValue() instanceof DefaultReferenceProxy) && ordemCargaVO.containsProperty(propName) && prop.getValue() != null
							&& !CAMPOS_NAO_COPIAR_OC.contains(propName)) {
						ordemCargaVO.setProperty(propName, prop.getValue());
					}
				}
				ordemCargaVO.setProperty("SEQROTEIRO", seqRoteiro);
			}
			
			if (mesmoParceiro) {
				ordemCargaVO.setProperty("CODPARCCLI", codParc);
			}
			
			if (mesmaOrdem) {
				ordemCargaVO.setProperty("NUORDEM", nuOrdem);
			}
			
			if (mesmoRemetente) {
				ordemCargaVO.setProperty("CODPARCREM", codParcRem);
			}
			
			if (mesmoDestino) {
				ordemCargaVO.setProperty("CODPARCDEST", codParcDest);
			}

			DynamicVO veiculoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", codVeiculo);
			ordemCargaVO.setProperty("CODVEICULO",codVeiculo);
			ordemCargaVO.setProperty("CODCENCUS", veiculoVO.asBigDecimal("CODCENCUS"));
			ordemCargaVO.setProperty("CODVEI1", composicaoVO.asBigDecimal("CARRETA1"));
			ordemCargaVO.setProperty("CODVEI2", composicaoVO.asBigDecimal("CARRETA2"));
			ordemCargaVO.setProperty("CODVEI3", composicaoVO.asBigDecimal("CARRETA3"));
			ordemCargaVO.setProperty("CODPARCMOTORISTA", composicaoVO.asBigDecimal("CODMOTPRINC"));
			ordemCargaVO.setProperty("CODPROD", codProdPrincipal);
			// Cannot be null in practice since the attribute is read as required, but the fallback
			// to now keeps the field filled.
			ordemCargaVO.setProperty("DHPREVCGD", dtPrevEntrega == null ? TimeUtils.getNow() : dtPrevEntrega);
			ordemCargaVO.setProperty("DHSAIDA", TimeUtils.getNow());
			ordemCargaVO.setProperty("QTDTOT", qtdVolTotal);
			ordemCargaVO.setProperty("VLRSEGURO", vlrSeguro);
			ordemCargaVO.setProperty("VLRPEDAGIOTOT",vlrPedagio);
			ordemCargaVO.setProperty("VLRFRETE", vlrFrete);
			ordemCargaVO.setProperty("STATUS", "INCLUSO");
			ordemCargaVO.setProperty("CODCIDORIGEM", cidOrigem);
			ordemCargaVO.setProperty("CODCIDDESTINO", cidDestino);
			ordemCargaVO.setProperty("TIPOVIAGEM", tipoViagem);
			
			// asInt yields zero when CODPARCCLI was not set, so insurance comes from the partner
			// only when all CT-es share one client.
			if (ordemCargaVO.asInt("CODPARCCLI") > 0) {
				DynamicVO parcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", ordemCargaVO.asBigDecimal("CODPARCCLI"));
				ordemCargaVO.setProperty("CODPARCSEG", parcVO.asBigDecimal("CODPARCSEG"));
				ordemCargaVO.setProperty("APOLICE", parcVO.asString("APOLICE"));
				ordemCargaVO.setProperty("RESPONSAVELSEGURO", parcVO.asString("RESPONSAVELSEGURO"));
			}

			// Falls back to the company's insurance data only when the partner gave no insurer, so
			// a partner insurer always takes precedence.
			if (ordemCargaVO.asBigDecimal("CODPARCSEG") == null && ordemCargaVO.asInt("CODEMP") > 0) {
				DynamicVO empVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", ordemCargaVO.asBigDecimal("CODEMP"));
				ordemCargaVO.setProperty("CODPARCSEG", empVO.asBigDecimal("CODPARCSEG"));
				ordemCargaVO.setProperty("APOLICE", empVO.asString("APOLICE"));
				ordemCargaVO.setProperty("RESPONSAVELSEGURO", empVO.asString("RESPONSAVELSEGURO"));
			}

			// The persisted VO is reread so ORDEMCARGA, assigned on creation, is available for the
			// links below.
			PersistentLocalEntity persistentOC = dwfEntityFacade.createEntity("OrdemCarga", (EntityVO) ordemCargaVO);
			ordemCargaVO = (DynamicVO) persistentOC.getValueObject();

			// Each CT-e is looked up again as a persistent entity, because the VOs read in the
			// first loop are detached copies.
			for (Element cteElem : ctesElem) {
	
				PersistentLocalEntity persistentCte = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota",
						XMLUtils.getAttributeAsBigDecimal(cteElem, "nuNota"));
				DynamicVO cteVO = (DynamicVO) persistentCte.getValueObject();

				// Atualizar o campo CODCENCUS com o centro de resultado do veículo
				cteVO.setProperty("CODCENCUS", veiculoVO.asBigDecimal("CODCENCUS"));
				persistentCte.setValueObject((EntityVO) cteVO);
	
				// Adicionar ordem de carga no CTE
				DynamicVO composicaoCteVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("TmsComposicaoCte");
				composicaoCteVO.setProperty("CODEMP", codEmp);
				composicaoCteVO.setProperty("ORDEMCARGA", ordemCargaVO.asBigDecimal("ORDEMCARGA"));
				composicaoCteVO.setProperty("NUNOTA", cteVO.asBigDecimal("NUNOTA"));
				dwfEntityFacade.createEntity("TmsComposicaoCte", (EntityVO) composicaoCteVO);
	
				Collection<PersistentLocalEntity> callCenter = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("TmsCallCenter", "this.NUNOTA = ?", new Object[] { cteVO.asBigDecimal("NUNOTA") }));
				
				// Adicionar ordem de carga no Call Center
				for (PersistentLocalEntity persistentLocal : callCenter) {
					DynamicVO callCenterVO = (DynamicVO) persistentLocal.getValueObject();
	
					callCenterVO.setProperty("ORDEMCARGA", ordemCargaVO.asBigDecimal("ORDEMCARGA"));
					// CODPARCPROPANTT is never set in this method, so it comes only from the
					// defaults, the pedido or roteiro copy, or creation.
					callCenterVO.setProperty("CODPARCANTT", ordemCargaVO.asBigDecimal("CODPARCPROPANTT"));
					callCenterVO.setProperty("CODMOTORISTA", ordemCargaVO.asBigDecimal("CODPARCMOTORISTA"));
					callCenterVO.setProperty("CODVEICULO", ordemCargaVO.asBigDecimal("CODVEICULO"));

					persistentLocal.setValueObject((EntityVO) callCenterVO);
				}
	
			}

			// Adicionando a ordem de carga nas notas
			for (DynamicVO notaVO : notasVO) {
				// Notes are reloaded by NROUNICO so the update writes to the stored row, not to
				// the VO collected earlier.
				PersistentLocalEntity persistentNota = dwfEntityFacade.findEntityByPrimaryKey("TmsNotas",
						notaVO.asBigDecimal("NROUNICO"));
				notaVO = (DynamicVO) persistentNota.getValueObject();
				notaVO.setProperty("CODEMP", ordemCargaVO.asBigDecimal("CODEMP"));
				notaVO.setProperty("ORDEMCARGA", ordemCargaVO.asBigDecimal("ORDEMCARGA"));

				persistentNota.setValueObject((EntityVO) notaVO);
			}

			// The company and the new ordem de carga number are returned in the response body to
			// the caller.
			XMLUtils.setAttibuteValue(ctx.getBodyElement(), "codEmp", ordemCargaVO.asBigDecimal("CODEMP"));
			XMLUtils.setAttibuteValue(ctx.getBodyElement(), "ordemCarga", ordemCargaVO.asBigDecimal("ORDEMCARGA"));

		} finally {
			// Closes the session on success and on every exception, including the validation
			// errors thrown above.
			JapeSession.close(hnd);
		}
	}
}
