/*
 * Runs fleet service-order actions called as web services: reopening an order, finishing one of
 * its service rows, finishing the order itself, and generating requisition notes for its product
 * and service rows. Each public method opens a JapeSession, reads nuOS (and, for one service row,
 * sequencia) from the request's params element, and closes the session in finally. gerarRequisicao
 * reads configuration row 1 and then calls criarRequisicaoProdutos and criarRequisicaoServicos.
 * Each of these finds or creates, through criarCabecalho, a note for every unlinked row, adds the
 * row as an item and stores NUNOTA/SEQNOTA back on it. Afterwards gerarRequisicao rebuilds each
 * open note's apportionment and may confirm it. finalizarOS refuses to close an order while any
 * service row is not 'F', so finalizarServico must run on each row first.
 */
package br.com.meldaria.logistica.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.CentralFaturamento;
import br.com.meldaria.modelcore.comercial.ConfirmacaoNotaHelper;
import br.com.meldaria.modelcore.comercial.LiberacaoSolicitada;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;

public class OrdemServicoTCFService {
	
	/**
	 * Pattern dd/MM/yyyy HH:mm:ss; used only by criarCabecalho to format the operation type's
	 * DHALTER into DHTIPOPER.
	 */
	private final SimpleDateFormat frmDataHora = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	
	/**
	 * Marks the order as reopened ('R') and records the requesting user in CODUSUREABRE. It then
	 * sets every service row of the order to 'R', whatever status each row had; product rows are
	 * not touched.
	 */
	public void reabrirOS() throws Exception {
	    JapeSession.SessionHandle hnd = null;

	    try{
			hnd = JapeSession.open();
		    //Pega o contexto do serviço atual
	        ServiceContext ctx = ServiceContext.getCurrent();

			//Cria variavel para entity facade
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
	
			BigDecimal nuOS = XMLUtils.getAttributeAsBigDecimal(paramsElem, "nuOS");
			// The user ID comes from the authentication attached to the current service request,
			// not from the request body.
			BigDecimal usuarioLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
	
			//Busca a ordem de serviço através do número da OS para alterar o STATUS de Finalizada para Reaberta e o usuário
			PersistentLocalEntity persistentOrdemServico = dwfEntityFacade.findEntityByPrimaryKey("TcfOrdemServico", new Object[]{nuOS});
			DynamicVO ordemServicoVO = (DynamicVO) persistentOrdemServico.getValueObject();
			ordemServicoVO.setProperty("STATUS", "R");
			ordemServicoVO.setProperty("CODUSUREABRE", usuarioLogado);
			// The edited VO is handed back through setValueObject; this class saves every change
			// to a loaded entity this way.
			persistentOrdemServico.setValueObject((EntityVO) ordemServicoVO);
	
			//Busca na tabela de serviço todos os serviços da Ordem de serviço para alterar o STATUS de Finalizado para Reaberto
			Collection<PersistentLocalEntity> persistentServicoList = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("TcfServicos", "NUOS = ?", new Object[] { nuOS }));
	
			// Rows are found only by NUOS, so rows that were never finished are also set to 'R'.
			for (PersistentLocalEntity persistentServico : persistentServicoList) {
				DynamicVO servicosVO = (DynamicVO) persistentServico.getValueObject();
				servicosVO.setProperty("STATUS", "R");
				persistentServico.setValueObject((EntityVO) servicosVO);
			}
	    } finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Closes the order: it validates the service rows, sets STATUS 'F', DATAFIN and
	 * CODUSUFINALIZA, and then, when configured, writes the vehicle's meter reading into the
	 * TmsHistoricoKm history.
	 */
	public void finalizarOS() throws Exception {
	    JapeSession.SessionHandle hnd = null;
	    try{
	    	hnd = JapeSession.open();
		    //Pega o contexto do serviço atual
	        ServiceContext ctx = ServiceContext.getCurrent();
	
			//Cria variavel para entity facade
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nuOS = XMLUtils.getAttributeAsBigDecimal(paramsElem, "nuOS");
	
			//Verificar se todos os serviços estão finalizados antes de finalizar a OS
			FinderWrapper findWrapper = new FinderWrapper("TcfServicos", "(nullValue(this.STATUS, 'A') <> 'F' AND this.NUOS = ?)", new Object[] { nuOS });
			Collection<PersistentLocalEntity> servicosPersistent = dwfEntityFacade.findByDynamicFinder(findWrapper);
	
			// The check runs before the order is loaded or changed, so a refused close leaves the
			// order's fields as they were.
			if (servicosPersistent.size() > 0) {
				throw new Exception("Favor finalizar todos os serviços para fechar a OS!");
			}
	
			// One timestamp is taken per call and stored as the order's DATAFIN.
			Timestamp agora = new Timestamp(System.currentTimeMillis());
			BigDecimal usuarioLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			PersistentLocalEntity persistentOrdemServico = dwfEntityFacade.findEntityByPrimaryKey("TcfOrdemServico", new Object[]{nuOS});
			DynamicVO ordemServicoVO = (DynamicVO) persistentOrdemServico.getValueObject();
			ordemServicoVO.setProperty("STATUS", "F");
			ordemServicoVO.setProperty("DATAFIN", agora);
			ordemServicoVO.setProperty("CODUSUFINALIZA", usuarioLogado); //Salvar usuário que finalizou a OS
			persistentOrdemServico.setValueObject((EntityVO) ordemServicoVO);
			
			// Configuration is a single row with key 1. Meter history is written only when the
			// order has a vehicle and ATUALIZAKMVEIOS is 'C'.
			DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TcfConfiguracao", BigDecimal.ONE);
			
			if (ordemServicoVO.asBigDecimal("CODVEICULO") != null && "C".equals(configVO.asString("ATUALIZAKMVEIOS"))) {
				
				DynamicVO veiculoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", ordemServicoVO.asBigDecimal("CODVEICULO"));
				
				// TIPOAFERICAO selects the reading: 'K' requires KM > 0 and 'H' requires HORIMETRO
				// > 0. These exceptions are thrown after the order's VO was already set to 'F' in
				// this session.
				if ("K".equals(veiculoVO.asString("TIPOAFERICAO")) && ordemServicoVO.asDouble("KM") <= 0) {
					throw new Exception("Por favor informar o campo 'Quilometragem' com um valor maior do que zero.");
				}
		
				if ("H".equals(veiculoVO.asString("TIPOAFERICAO")) && ordemServicoVO.asDouble("HORIMETRO") <= 0) {
					throw new Exception("Por favor informar o campo 'Horímetro' com um valor maior do que zero.");
				}
				
				// Vehicles with any other TIPOAFERICAO close the order without touching the
				// history.
				if ("K".equals(veiculoVO.asString("TIPOAFERICAO")) || "H".equals(veiculoVO.asString("TIPOAFERICAO"))) {

					// History rows for orders are keyed by ORIGEM 'O' plus CODORIGEM = NUOS. If
					// one exists, the first found is updated, so closing the same order again
					// after a reopen overwrites its reading instead of adding a row.
					Collection<PersistentLocalEntity> historicos = dwfEntityFacade.findByDynamicFinder(new FinderWrapper(
							"TmsHistoricoKm", "this.ORIGEM = 'O' AND this.CODORIGEM = ?", 
							new Object[] {ordemServicoVO.asBigDecimal("NUOS")}));
					
					PersistentLocalEntity persistentHistorico = null;
					DynamicVO historicoMovimentoVO = null;
					
					if (historicos.size() == 0) {
						// A new history row starts from the entity's default values and only needs
						// its origin keys set here. The remaining fields are filled below for both
						// the new and the existing case.
						historicoMovimentoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("TmsHistoricoKm");
						historicoMovimentoVO.setProperty("ORIGEM", "O");
						historicoMovimentoVO.setProperty("CODORIGEM", ordemServicoVO.asBigDecimal("NUOS"));
					} else {
						persistentHistorico = (PersistentLocalEntity) historicos.iterator().next();
						historicoMovimentoVO = (DynamicVO) persistentHistorico.getValueObject();
					}
					
					historicoMovimentoVO.setProperty("CODVEICULO", ordemServicoVO.asBigDecimal("CODVEICULO"));
					// The reference time is the order's start time DATAINI, not the DATAFIN just
					// set.
					historicoMovimentoVO.setProperty("DHREFERENCIA", ordemServicoVO.asTimestamp("DATAINI"));
					// The KM column holds either kind of reading. Example: an 'H' vehicle whose
					// order has HORIMETRO 1520 gets KM = 1520.
					historicoMovimentoVO.setProperty("KM", "K".equals(veiculoVO.asString("TIPOAFERICAO")) ? ordemServicoVO.asBigDecimal("KM") : 
						ordemServicoVO.asBigDecimal("HORIMETRO"));
					
					// persistentHistorico is null only when no row was found above, so it decides
					// between create and update.
					if (persistentHistorico == null) {
						dwfEntityFacade.createEntity("TmsHistoricoKm", (EntityVO) historicoMovimentoVO);
					} else {
						persistentHistorico.setValueObject((EntityVO) historicoMovimentoVO);
					}
				}
			}
	    } finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Finishes one service row addressed by the composite key (nuOS, sequencia), setting STATUS
	 * 'F' and DATAFIN to now. The row's previous status is not checked.
	 */
	public void finalizarServico() throws Exception {
	    JapeSession.SessionHandle hnd = null;
	    try{
	    	hnd = JapeSession.open();
            //Pega o contexto do serviço atual
	        ServiceContext ctx = ServiceContext.getCurrent();

			//Cria variavel para entity facade
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nuOS = XMLUtils.getAttributeAsBigDecimal(paramsElem, "nuOS");
			BigDecimal sequencia = XMLUtils.getAttributeAsBigDecimal(paramsElem, "sequencia");

			Timestamp agora = new Timestamp(System.currentTimeMillis());
			PersistentLocalEntity persistentServicos = dwfEntityFacade.findEntityByPrimaryKey("TcfServicos", new Object[]{nuOS, sequencia});
			DynamicVO servicosVO = (DynamicVO) persistentServicos.getValueObject();
			servicosVO.setProperty("STATUS", "F");
			servicosVO.setProperty("DATAFIN", agora); //Persistiu data de finalização do serviço
			persistentServicos.setValueObject((EntityVO) servicosVO);
	    } finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Generates requisition notes for an order's unlinked product and service rows, then
	 * recomputes the apportionment of every open note tied to the order. It optionally confirms
	 * each note, and finally returns the note numbers as attributes of the response body.
	 */
	public void gerarRequisicao() throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
	    try {
		    hnd = JapeSession.open();
	        ServiceContext ctx = ServiceContext.getCurrent();

			//Cria variavel para entity facade
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			// The JDBC session backs every NativeSql query here and in the two helper methods.
			// finally closes it before the JapeSession.
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
	
			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nuOS = XMLUtils.getAttributeAsBigDecimal(paramsElem, "nuOS");
			BigDecimal usuarioLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
	
			DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TcfConfiguracao", BigDecimal.ONE);
	
			// All three configuration and order checks run before any note or item is created, so
			// a failure here leaves nothing half-built.
			if (configVO.asBigDecimal("CODTIPVENDAREQ") == null) {
				throw new Exception("Não será possível gerar a requisição. É necessário configurar um Tipo de Negociação para o requisição na tela 'Configuração' do Gestão de Frotas.");
			}
	
			if (configVO.asBigDecimal("CODTIPOPERREQ") == null) {
				throw new Exception("Não será possível gerar a requisição. É necessário configurar um Tipo de Operação para o requisição na tela 'Configuração' do Gestão de Frotas.");
			}
	
			DynamicVO ordemServicoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TcfOrdemServico", new Object[] { nuOS });
	
			if (ordemServicoVO.asBigDecimal("CODEMP") == null) {
				throw new Exception("Não será possível gerar a requisição. É necessário informar uma empresa dentro da Ordem de Serviço");
			}
	
			CACHelper cacHelper = new CACHelper();
			// The property is set in the session context before any CACHelper call below, so every
			// header and item insertion in this request runs with it present.
			JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);
			BigDecimal nuNota = null;
			BigDecimal nuNotaServico = null;
	
			// QUALTIPOREQOS: empty or 'A' generates both kinds, 'P' only products and 'S' only
			// services. Any other value generates neither, which ends in the "Nenhuma requisição
			// gerada" exception further down.
			if (StringUtils.isEmpty(configVO.asString("QUALTIPOREQOS")) || "A".equals(configVO.asString("QUALTIPOREQOS"))	|| "P".equals(configVO.asString("QUALTIPOREQOS"))) {
				nuNota = criarRequisicaoProdutos(dwfEntityFacade, jdbc, cacHelper, configVO, ordemServicoVO.asBigDecimal("NUOS"), usuarioLogado);
			}
	
			if (StringUtils.isEmpty(configVO.asString("QUALTIPOREQOS")) || "A".equals(configVO.asString("QUALTIPOREQOS")) || "S".equals(configVO.asString("QUALTIPOREQOS"))) {
				nuNotaServico = criarRequisicaoServicos(dwfEntityFacade, jdbc, cacHelper, configVO, ordemServicoVO.asBigDecimal("NUOS"), usuarioLogado);
			}
	
			// Collects every unconfirmed note (STATUSNOTA not 'L') linked to any product or
			// service row of the order, including notes created by earlier calls, not only those
			// created now.
			NativeSql sqlNotas = new NativeSql(jdbc);
			sqlNotas.appendSql(" SELECT DISTINCT C.NUNOTA ");
			sqlNotas.appendSql(" FROM TGFCAB C ");
			sqlNotas.appendSql(" WHERE C.STATUSNOTA <> 'L' ");
			sqlNotas.appendSql("   AND (EXISTS(SELECT 1 FROM TCFPRODOS P WHERE C.NUNOTA = P.NUNOTA AND P.NUOS = :NUOS) ");
			sqlNotas.appendSql("       OR ");
			sqlNotas.appendSql("        EXISTS(SELECT 1 FROM TCFSERVOS S WHERE C.NUNOTA = S.NUNOTA AND S.NUOS = :NUOS) ");
			sqlNotas.appendSql("       ) ");
			sqlNotas.setNamedParameter("NUOS", nuOS);
	
			ResultSet rs = sqlNotas.executeQuery();
	
			// A single rule bus is built once and passed to every confirmation in the loop below.
			BarramentoRegra barramento = BarramentoRegra.build(CentralFaturamento.class, "regrasConfirmacaoSilenciosa.xml",
					AuthenticationInfo.getCurrent());
	
			while (rs.next()) {
	
				BigDecimal nuNotaConf = rs.getBigDecimal(1);
				PersistentLocalEntity persistentCab = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", nuNotaConf);
				DynamicVO cabVO = (DynamicVO) persistentCab.getValueObject();
	
				NativeSql sqlRateio = new NativeSql(jdbc);
				// Groups the note's product and service rows by (cost center, nature), with null
				// mapped to 0, and sums VLRTOT per group. Rows with both fields null are left out.
				// Example: products (CC 10, nat 5, 100) and (CC 10, nat 5, 50) plus a service (CC
				// 20, null, 150) give groups (10, 5, 150) and (20, 0, 150).
				sqlRateio.appendSql(" SELECT nullValue(CODCENCUS, 0) AS CODCENCUS, nullValue(CODNAT, 0) AS CODNAT, SUM(nullValue(VLRTOT, 0)) AS VLRTOT FROM( ");
				sqlRateio.appendSql("    SELECT CODCENCUS, CODNAT, VLRTOT FROM TCFPRODOS WHERE NUNOTA = :NUNOTA AND (CODCENCUS IS NOT NULL OR CODNAT IS NOT NULL)");
				sqlRateio.appendSql("    UNION ALL");
				sqlRateio.appendSql("    SELECT CODCENCUS, CODNAT, VLRTOT FROM TCFSERVOS WHERE NUNOTA = :NUNOTA AND (CODCENCUS IS NOT NULL OR CODNAT IS NOT NULL)");
				sqlRateio.appendSql(" )A");
				sqlRateio.appendSql(" GROUP BY nullValue(CODCENCUS, 0), nullValue(CODNAT, 0)");
				sqlRateio.setNamedParameter("NUNOTA", nuNotaConf);
	
				ResultSet rsRateio = sqlRateio.executeQuery();
	
				Collection<Map<String, BigDecimal>> rateios = new ArrayList<Map<String, BigDecimal>>();
	
				while (rsRateio.next()) {
	
					Map<String, BigDecimal> map = new HashMap<String, BigDecimal>();
	
					map.put("CODCENCUS", rsRateio.getBigDecimal("CODCENCUS"));
					map.put("CODNAT", rsRateio.getBigDecimal("CODNAT"));
					map.put("VLRTOT", rsRateio.getBigDecimal("VLRTOT"));
	
					rateios.add(map);
				}
	
				rsRateio.close();
	
				// Earlier ORIGEM 'E' apportionment rows for this note are removed first, so
				// running the action again replaces the split instead of adding to it.
				Collection<PersistentLocalEntity> rateiosAnteriores = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("RateioRecDesp", "this.NUFIN = ? AND this.ORIGEM = 'E'", new Object[] { nuNotaConf }));
				for (PersistentLocalEntity rateioAnterior : rateiosAnteriores) {
					rateioAnterior.remove();
				}
	
				int index = 1;
				BigDecimal percRateioAcumulado = BigDecimal.ZERO;
	
				for (Map<String, BigDecimal> rateioMap : rateios) {
	
					// Each share is VLRTOT × 100 / VLRNOTA, rounded to 6 decimals. The last group
					// instead takes 100 minus the sum of the earlier shares, so the total is
					// exactly 100. Example: VLRNOTA 300 with three groups of 100 gives 33.333333,
					// 33.333333 and 33.333334. A single group always gets 100, even when its
					// VLRTOT is below VLRNOTA.
					BigDecimal percRateio = BigDecimalUtil.getRounded(rateioMap.get("VLRTOT")
							.multiply(BigDecimalUtil.CEM_VALUE).divide(cabVO.asBigDecimalOrZero("VLRNOTA"), BigDecimalUtil.MATH_CTX), 6);
	
					if (index == rateios.size()) {
						percRateio = BigDecimalUtil.CEM_VALUE.subtract(percRateioAcumulado);
					}
	
					percRateioAcumulado = percRateioAcumulado.add(percRateio);
	
					index++;
	
					DynamicVO rateioVeiculoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("RateioRecDesp");
	
					rateioVeiculoVO.setProperty("NUFIN", nuNotaConf);
					rateioVeiculoVO.setProperty("ORIGEM", "E");
					rateioVeiculoVO.setProperty("CODCENCUS", rateioMap.get("CODCENCUS"));
					rateioVeiculoVO.setProperty("CODNAT", rateioMap.get("CODNAT"));
					rateioVeiculoVO.setProperty("PERCRATEIO", percRateio);
	
					dwfEntityFacade.createEntity("RateioRecDesp", (EntityVO) rateioVeiculoVO);
				}
	
				// RATEADO is set only when at least one group exists; a note whose rows all lack
				// both cost center and nature keeps its previous flag.
				if (rateios.size() > 0) {
					cabVO.setProperty("RATEADO", "S");
					persistentCab.setValueObject((EntityVO) cabVO);
				}
	
				// CONFIRMAREQOS 'N' skips confirmation. 'S' confirms and rethrows any failure. Any
				// other value, including null, tries to confirm and only prints the failure.
				if (!"N".equals(configVO.asString("CONFIRMAREQOS"))) {
	
					try {
						PrePersistEntityState persistentConf = ConfirmacaoNotaHelper.confirmarNota(nuNotaConf,	barramento, true);
						DynamicVO notaVO = persistentConf.getNewVO();
	
						// A note still not 'L' after confirmation gets its bus errors and the
						// event of the first requested release joined by newlines into a single
						// message.
						if (!"L".equals(notaVO.asString("STATUSNOTA"))) {
	
							StringBuffer erros = new StringBuffer();
	
							if (!barramento.getErros().isEmpty()) {
								for (Exception e : barramento.getErros()) {
	
									if (erros.toString().length() > 0) {
										erros.append("\n");
									}
	
									erros.append(e.getMessage());
								}
							}
	
							Collection<LiberacaoSolicitada> liberacoes = barramento.getLiberacoesSolicitadas();
	
							if (liberacoes.size() > 0) {
	
								if (erros.toString().length() > 0) {
									erros.append("\n");
								}
	
								erros.append("Não foi possível confirmar a requisição. Solicitação de liberação gerada: " + ((LiberacaoSolicitada) liberacoes.iterator().next()).getEvento());
							}
	
							// The exception is raised only when there is a message, and it is
							// caught by the handler just below, which rethrows it only for 'S'.
							if (erros.toString().length() > 0) {
								throw new Exception("Mensagem ao tentar confirmar a nota: " + erros.toString());
							}
						}
	
					} catch (Exception e) {
						e.printStackTrace();
						if ("S".equals(configVO.asString("CONFIRMAREQOS"))) {
							throw e;
						}
					}
				}
			}
	
			rs.close();
	
			// Both helpers return null when they had no unlinked rows, or when their kind was not
			// selected above.
			if (nuNota == null && nuNotaServico == null) {
				throw new Exception("Nenhuma requisição gerada. Verifique.");
			}
	
			// nuNota is written in every case; nuNotaServico is added only when both notes exist
			// and differ, so a note shared by products and services is reported once.
			XMLUtils.setAttibuteValue(ctx.getBodyElement(), "nuNota", nuNota);
			
			if (nuNota != null && nuNotaServico != null && !nuNota.equals(nuNotaServico)) {
				XMLUtils.setAttibuteValue(ctx.getBodyElement(), "nuNotaServico", nuNotaServico);	
			}
        } finally {
        	JdbcWrapper.closeSession(jdbc);
        	JapeSession.close(hnd);
        }
	}
	
	/**
	 * Links each product row of the order that has neither NUNOTA nor SEQNOTA to a note and
	 * returns the last note number used, or null when there are no such rows. With a partner, the
	 * row reuses an open note that already holds a product of this order for that partner;
	 * otherwise the order-level rules below apply. If nothing is found, a new header is created
	 * with CODTIPOPERREQ.
	 */
	private BigDecimal criarRequisicaoProdutos(EntityFacade dwfEntityFacade, JdbcWrapper jdbc, CACHelper cacHelper, DynamicVO configVO, BigDecimal nuOS, BigDecimal usuarioLogado) throws Exception {
		Collection<PersistentLocalEntity> produtosOS = dwfEntityFacade.findByDynamicFinder(new FinderWrapper( "TcfProdutos", "this.NUOS = ? AND this.NUNOTA IS NULL AND this.SEQNOTA IS NULL", new Object[] { nuOS }));
		BigDecimal ultNuNota = null;
		
		for (PersistentLocalEntity produto : produtosOS) {
			
			DynamicVO prodOsVO = (DynamicVO) produto.getValueObject();
			// The order is re-read for every row, so a NUNOTA that criarCabecalho stored on the
			// order for an earlier row is picked up by the next row without a partner.
			DynamicVO ordemServicoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TcfOrdemServico", new Object[] { nuOS });
			BigDecimal nuNota = null;
			
			if (prodOsVO.asBigDecimal("CODPARC") != null) {
				
				NativeSql sqlProduto = new NativeSql(jdbc);
				sqlProduto.appendSql(" SELECT P.NUNOTA ");
				sqlProduto.appendSql(" FROM TCFPRODOS P ");
				sqlProduto.appendSql(" WHERE P.NUOS = :NUOS");
				sqlProduto.appendSql("   AND P.CODPARC = :CODPARC");
				sqlProduto.appendSql("   AND EXISTS(SELECT 1 FROM TGFCAB C WHERE C.NUNOTA = P.NUNOTA AND C.STATUSNOTA <> 'L') ");
				sqlProduto.setNamedParameter("NUOS", nuOS);
				sqlProduto.setNamedParameter("CODPARC", prodOsVO.asBigDecimal("CODPARC"));
				ResultSet rs = sqlProduto.executeQuery();
				
				// Only the first returned row is used, and the query has no ORDER BY, so which
				// note is picked when several match is not fixed.
				if (rs.next()) {
					nuNota = rs.getBigDecimal(1);
				}
			} else {
				
				// Without a partner, the row starts from the note stored on the OS, unless that note
				// is already confirmed. The queries below may replace it with another open note of this OS.
				nuNota = ordemServicoVO.asBigDecimal("NUNOTA");
				if (nuNota != null && "L".equals(((DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota)).asString("STATUSNOTA"))) {
					nuNota = null;
				}
				
				// A configured service operation type means the products look only at open notes
				// holding products of this order. Otherwise, with USAVARIASREQOS 'S', any open
				// note holding products or services of the order is taken.
				if (configVO.asBigDecimal("CODTIPOPERREQSERV") != null) {
				
					NativeSql sqlProduto  = new NativeSql(jdbc);
					sqlProduto.appendSql(" SELECT P.NUNOTA ");
					sqlProduto.appendSql(" FROM TCFPRODOS P ");
					sqlProduto.appendSql(" WHERE P.NUOS = :NUOS");
					sqlProduto.appendSql("   AND EXISTS(SELECT 1 FROM TGFCAB C WHERE C.NUNOTA = P.NUNOTA AND C.STATUSNOTA <> 'L') ");
					sqlProduto.setNamedParameter("NUOS", nuOS);
					ResultSet rs = sqlProduto.executeQuery();
					
					if (rs.next()) {
						nuNota = rs.getBigDecimal(1);
					}
					
					rs.close();
				
				} else if ("S".equals(configVO.asString("USAVARIASREQOS"))) {
					
					NativeSql sql = new NativeSql(jdbc);
					sql.appendSql(" SELECT DISTINCT NUNOTA FROM( ");
					sql.appendSql("    SELECT NUNOTA FROM TCFPRODOS WHERE NUOS = :NUOS");
					sql.appendSql("    UNION ALL");
					sql.appendSql("    SELECT NUNOTA FROM TCFSERVOS WHERE NUOS = :NUOS");
					sql.appendSql(" )A");
					sql.appendSql(" WHERE EXISTS(SELECT 1 FROM TGFCAB C WHERE C.NUNOTA = A.NUNOTA AND C.STATUSNOTA <> 'L') ");
					sql.setNamedParameter("NUOS", nuOS);
					ResultSet rs = sql.executeQuery();
					
					if (rs.next()) {
						nuNota = rs.getBigDecimal(1);
					}
				}
			}
			
			if (nuNota == null) {
				
				// A null CODPARC is passed as is; criarCabecalho then falls back to the order's
				// own partner.
				nuNota = criarCabecalho(dwfEntityFacade, cacHelper, configVO, ordemServicoVO, usuarioLogado, configVO.asBigDecimal("CODTIPOPERREQ"), prodOsVO.asBigDecimal("CODPARC"));
			}
			
			// The product is read from the Servico entity by the row's CODPROD; its CODPROD and,
			// as a fallback, its CODVOL go into the item.
			DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Servico", new Object[] { prodOsVO.asBigDecimal("CODPROD") });
			
			Element itemElem = new Element("item");
			XMLUtils.addContentElement(itemElem, "NUNOTA", nuNota);
			// An empty SEQUENCIA lets incluirAlterarItem add a new item rather than change an
			// existing one.
			XMLUtils.addContentElement(itemElem, "SEQUENCIA", "");
			XMLUtils.addContentElement(itemElem, "CODPROD", prodVO.asBigDecimal("CODPROD"));
			XMLUtils.addContentElement(itemElem, "QTDNEG", prodOsVO.asBigDecimalOrZero("QTDNEG"));
			XMLUtils.addContentElement(itemElem, "PERCDESC", BigDecimal.ZERO);
			XMLUtils.addContentElement(itemElem, "VLRDESC", BigDecimal.ZERO);
			XMLUtils.addContentElement(itemElem, "VLRUNIT", prodOsVO.asBigDecimalOrZero("VLRUNIT"));
			XMLUtils.addContentElement(itemElem, "VLRTOT", prodOsVO.asBigDecimalOrZero("VLRTOT"));
			
			if (StringUtils.isNotEmpty(prodOsVO.asString("CONTROLE"))) {
				XMLUtils.addContentElement(itemElem, "CONTROLE", prodOsVO.asString("CONTROLE"));
			}
			
			// asInt turns a missing CODLOCAL into 0, so no source location is sent.
			if (prodOsVO.asInt("CODLOCAL") != 0) {
				XMLUtils.addContentElement(itemElem, "CODLOCALORIG", prodOsVO.asBigDecimal("CODLOCAL"));
			}
			
			if (StringUtils.isNotEmpty(prodOsVO.asString("CODVOL"))) {
				XMLUtils.addContentElement(itemElem, "CODVOL", prodOsVO.asString("CODVOL"));
			} else {
				XMLUtils.addContentElement(itemElem, "CODVOL", prodVO.asString("CODVOL"));
			}
			
			Element itensElem = new Element("itens");
			itensElem.addContent(itemElem);
			// The item is sent alone in an itens element. The sequence of the new item is then
			// read from the first primary key the bus reports, at the position where ItemNota's
			// key descriptors name SEQUENCIA. Example: a key (NUNOTA, SEQUENCIA) with values
			// (4501, 3) gives sequencia 3.
			BarramentoRegra.DadosBarramento dadosBarramento = cacHelper.incluirAlterarItem(nuNota,	ServiceContext.getCurrent(), itensElem, false);
			EntityPropertyDescriptor[] fdsItem = dwfEntityFacade.getDAOInstance("ItemNota").getSQLProvider().getPkObjectUID().getFieldDescriptors();
			final Collection pksEnvolvidasItem = dadosBarramento.getPksEnvolvidas();
			final EntityPrimaryKey itemKey;
			BigDecimal sequencia = null;
			
			// Without reported keys, SEQNOTA is saved as null while NUNOTA is set. The row then no
			// longer matches the finder above, which needs both fields to be null.
			if (pksEnvolvidasItem != null && pksEnvolvidasItem.size() > 0) {
				itemKey = (EntityPrimaryKey) pksEnvolvidasItem.iterator().next();
				
				for (int i = 0; i < fdsItem.length; i++) {
					EntityPropertyDescriptor itemEntity = fdsItem[i];
					if ("SEQUENCIA".equals(itemEntity.getField().getName())) {
						sequencia = new BigDecimal(itemKey.getValues()[i].toString());
					}
				}
			}
			 
			prodOsVO.setProperty("NUNOTA", nuNota);
			prodOsVO.setProperty("SEQNOTA", sequencia);
			
			produto.setValueObject((EntityVO) prodOsVO);
			ultNuNota = nuNota;
		}
		
		return ultNuNota;
	}
	
	/**
	 * Does the same as criarRequisicaoProdutos for service rows, with these differences: quantity
	 * comes from QTD, CODVOL always comes from the product, and no source location is sent. A row
	 * without a partner starts from the order's NUNOTA without checking its STATUSNOTA. New
	 * headers use CODTIPOPERREQSERV.
	 */
	private BigDecimal criarRequisicaoServicos(EntityFacade dwfEntityFacade, JdbcWrapper jdbc, CACHelper cacHelper, DynamicVO configVO, BigDecimal nuOS, BigDecimal usuarioLogado) throws Exception {
		Collection<PersistentLocalEntity> servicosOS = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("TcfServicos", "this.NUOS = ? AND this.NUNOTA IS NULL AND this.SEQNOTA IS NULL", new Object[] { nuOS }));
		//Criar requisição de serviços
		BigDecimal ultNuNota = null;
		
		for (PersistentLocalEntity servico : servicosOS) {
			
			DynamicVO servicoOsVO = (DynamicVO) servico.getValueObject();
			DynamicVO ordemServicoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TcfOrdemServico", new Object[] { nuOS });
			BigDecimal nuNota = null;
			
			if (servicoOsVO.asBigDecimal("CODPARC") != null) {
				NativeSql sqlServico = new NativeSql(jdbc);
				sqlServico.appendSql(" SELECT S.NUNOTA ");
				sqlServico.appendSql(" FROM TCFSERVOS S ");
				sqlServico.appendSql(" WHERE NUOS = :NUOS");
				sqlServico.appendSql("   AND CODPARC = :CODPARC");
				sqlServico.appendSql("   AND EXISTS(SELECT 1 FROM TGFCAB C WHERE C.NUNOTA = S.NUNOTA AND C.STATUSNOTA <> 'L') ");
				sqlServico.setNamedParameter("NUOS", nuOS);
				sqlServico.setNamedParameter("CODPARC", servicoOsVO.asBigDecimal("CODPARC"));
				
				ResultSet rs = sqlServico.executeQuery();
				
				if (rs.next()) {
					nuNota = rs.getBigDecimal(1);
				}
				
				rs.close();
			} else {
				
				nuNota = ordemServicoVO.asBigDecimal("NUNOTA");
				
				// With a service operation type configured, a row without a partner looks only at
				// open notes holding services of this order. Otherwise, with USAVARIASREQOS 'S',
				// it takes any open note of the order's products or services.
				if (configVO.asBigDecimal("CODTIPOPERREQSERV") != null) {
					NativeSql sqlServico = new NativeSql(jdbc);
					sqlServico.appendSql(" SELECT S.NUNOTA ");
					sqlServico.appendSql(" FROM TCFSERVOS S ");
					sqlServico.appendSql(" WHERE NUOS = :NUOS");
					sqlServico.appendSql("   AND EXISTS(SELECT 1 FROM TGFCAB C WHERE C.NUNOTA = S.NUNOTA AND C.STATUSNOTA <> 'L') ");
					sqlServico.setNamedParameter("NUOS", nuOS);
					ResultSet rs = sqlServico.executeQuery();
					
					if (rs.next()) {
						nuNota = rs.getBigDecimal(1);
					}
					
					rs.close();
				} else if ("S".equals(configVO.asString("USAVARIASREQOS"))) {
					NativeSql sql = new NativeSql(jdbc);
					sql.appendSql(" SELECT DISTINCT NUNOTA FROM( ");
					sql.appendSql("    SELECT NUNOTA FROM TCFPRODOS WHERE NUOS = :NUOS");
					sql.appendSql("    UNION ALL");
					sql.appendSql("    SELECT NUNOTA FROM TCFSERVOS WHERE NUOS = :NUOS");
					sql.appendSql(" )A");
					sql.appendSql(" WHERE EXISTS(SELECT 1 FROM TGFCAB C WHERE C.NUNOTA = A.NUNOTA AND C.STATUSNOTA <> 'L') ");
					sql.setNamedParameter("NUOS", nuOS);
					
					ResultSet rs = sql.executeQuery();
					
					if (rs.next()) {
						nuNota = rs.getBigDecimal(1);
					}
				}
			}
			
			if (nuNota == null) {
				
				// Services use their own operation type, so with CODTIPOPERREQSERV set, products
				// and services of one order can end up on separate notes.
				nuNota = criarCabecalho(dwfEntityFacade, cacHelper, configVO, ordemServicoVO, usuarioLogado, 
						configVO.asBigDecimal("CODTIPOPERREQSERV"), servicoOsVO.asBigDecimal("CODPARC"));
			}
				
			DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Servico",	new Object[] {servicoOsVO.asBigDecimal("CODPROD")});
			
			Element itemElem = new Element("item");
			XMLUtils.addContentElement(itemElem, "NUNOTA", nuNota);
			XMLUtils.addContentElement(itemElem, "SEQUENCIA", "");
			XMLUtils.addContentElement(itemElem, "CODPROD", prodVO.asBigDecimal("CODPROD"));
			XMLUtils.addContentElement(itemElem, "CODVOL", prodVO.asString("CODVOL"));
			XMLUtils.addContentElement(itemElem, "QTDNEG", servicoOsVO.asBigDecimalOrZero("QTD"));
			XMLUtils.addContentElement(itemElem, "PERCDESC", BigDecimal.ZERO);
			XMLUtils.addContentElement(itemElem, "VLRDESC", BigDecimal.ZERO);
			XMLUtils.addContentElement(itemElem, "VLRUNIT", servicoOsVO.asBigDecimalOrZero("VLRUNIT"));
			XMLUtils.addContentElement(itemElem, "VLRTOT", servicoOsVO.asBigDecimalOrZero("VLRTOT"));
			
			if (StringUtils.isNotEmpty(servicoOsVO.asString("CONTROLE"))) {
				XMLUtils.addContentElement(itemElem, "CONTROLE", servicoOsVO.asString("CONTROLE"));
			}
			
			Element itensElem = new Element("itens");
			itensElem.addContent(itemElem);
			// As for products, the new item's SEQUENCIA is taken from the first reported key at
			// the position where ItemNota's key names that field.
			BarramentoRegra.DadosBarramento dadosBarramento = cacHelper.incluirAlterarItem(nuNota, ServiceContext.getCurrent(), itensElem, false);
			EntityPropertyDescriptor[] fdsItem = dwfEntityFacade.getDAOInstance("ItemNota").getSQLProvider().getPkObjectUID().getFieldDescriptors();
			final Collection pksEnvolvidasItem = dadosBarramento.getPksEnvolvidas();
			final EntityPrimaryKey itemKey;
			BigDecimal sequencia = null;
			
			if (pksEnvolvidasItem != null && pksEnvolvidasItem.size() > 0) {
				itemKey = (EntityPrimaryKey) pksEnvolvidasItem.iterator().next();
				
				for (int i = 0; i < fdsItem.length; i++) {
					EntityPropertyDescriptor itemEntity = fdsItem[i];
					if ("SEQUENCIA".equals(itemEntity.getField().getName())) {
						sequencia = new BigDecimal(itemKey.getValues()[i].toString());
					}
				}
			}
			
			servicoOsVO.setProperty("NUNOTA", nuNota);
			servicoOsVO.setProperty("SEQNOTA", sequencia);
			
			servico.setValueObject((EntityVO) servicoOsVO);
			ultNuNota = nuNota;
		}
		
		return ultNuNota;
	}
	
	/**
	 * Creates a note header for the order through CACHelper and returns its NUNOTA; it throws if
	 * no NUNOTA is found in the returned key. The negotiation type comes from configuration and
	 * the operation type from the caller. Company, partner, cost center, vehicle, project and KM
	 * come from the order, with the fallbacks below.
	 */
	private BigDecimal criarCabecalho(EntityFacade dwfEntityFacade, CACHelper cacHelper, DynamicVO configVO, DynamicVO ordemServicoVO, 
			BigDecimal usuarioLogado, BigDecimal codTipOper, BigDecimal codParc) throws Exception {
		
		SimpleDateFormat dhFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");
		
		Timestamp agora = new Timestamp(System.currentTimeMillis());
		BigDecimal nuNota = null;
		
		Collection<DynamicVO> negociacoes = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TipoNegociacao", "this.CODTIPVENDA = ? ", 
				new Object[] { configVO.asBigDecimal("CODTIPVENDAREQ") }));
		// The first negotiation type and the first operation type found are used. Their DHALTER is
		// sent as DHTIPVENDA/DHTIPOPER to identify the version of each type.
		DynamicVO negociacaoVO = (DynamicVO) negociacoes.iterator().next();
	
		Collection<DynamicVO> tipoOperacao = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ? ", 
				new Object[] { codTipOper }));
		DynamicVO topVO = (DynamicVO) tipoOperacao.iterator().next();
	
		Element elemCabecalho = new Element("Cabecalho");
		XMLUtils.addContentElement(elemCabecalho, "NUNOTA", "");
		XMLUtils.addContentElement(elemCabecalho, "CODEMP", ordemServicoVO.asBigDecimal("CODEMP"));
		// A partner from the row takes precedence; otherwise the order's CODPARC is used.
		XMLUtils.addContentElement(elemCabecalho, "CODPARC", codParc == null ? ordemServicoVO.asBigDecimal("CODPARC") : codParc);
		XMLUtils.addContentElement(elemCabecalho, "CODTIPOPER", topVO.asBigDecimal("CODTIPOPER"));
		XMLUtils.addContentElement(elemCabecalho, "DHTIPOPER", frmDataHora.format(topVO.asTimestamp("DHALTER")));//Exemplo: 17/02/2016 19:22:59
		XMLUtils.addContentElement(elemCabecalho, "SERIENOTA", "");
		XMLUtils.addContentElement(elemCabecalho, "CODTIPVENDA", negociacaoVO.asBigDecimal("CODTIPVENDA"));
		XMLUtils.addContentElement(elemCabecalho, "DHTIPVENDA", dhFormat.format(negociacaoVO.asTimestamp("DHALTER")));
		// The negotiation date is the current day, in dd/MM/yyyy format.
		XMLUtils.addContentElement(elemCabecalho, "DTNEG", dtFormat.format(agora));//Exemplo: 17/02/2016
		XMLUtils.addContentElement(elemCabecalho, "TIPMOV", topVO.asString("TIPMOV"));
		XMLUtils.addContentElement(elemCabecalho, "NUOSCAB", ordemServicoVO.asBigDecimal("NUOS"));
		XMLUtils.addContentElement(elemCabecalho, "CODUSU", usuarioLogado);
		XMLUtils.addContentElement(elemCabecalho, "CODCENCUS", ordemServicoVO.asBigDecimal("CODCENCUS"));
		XMLUtils.addContentElement(elemCabecalho, "CODVEICULO", ordemServicoVO.asBigDecimal("CODVEICULO"));
		// CODEMPNEGOC falls back to the order's CODEMP, and CODNAT falls back to the configured
		// CODNATREQ.
		XMLUtils.addContentElement(elemCabecalho, "CODEMPNEGOC", ordemServicoVO.asBigDecimal("CODEMPNEGOC") == null ? ordemServicoVO.asBigDecimal("CODEMP") : ordemServicoVO.asBigDecimal("CODEMPNEGOC"));
		XMLUtils.addContentElement(elemCabecalho, "CODNAT", ordemServicoVO.asBigDecimal("CODNAT") == null ? configVO.asBigDecimal("CODNATREQ") : ordemServicoVO.asBigDecimal("CODNAT"));
		XMLUtils.addContentElement(elemCabecalho, "CODPROJ", ordemServicoVO.asBigDecimal("CODPROJ"));
		XMLUtils.addContentElement(elemCabecalho, "KMVEICULO", ordemServicoVO.asBigDecimal("KM"));
		XMLUtils.addContentElement(elemCabecalho, "CIF_FOB", "S");
		
		BarramentoRegra barra = cacHelper.incluirAlterarCabecalho(ServiceContext.getCurrent(), elemCabecalho);
		// The new note number is read from the first key the bus reports, at the position where
		// the header DAO's key descriptors name NUNOTA.
		EntityPropertyDescriptor[] fds = barra.getState().getDao().getSQLProvider().getPkObjectUID().getFieldDescriptors();
		final Collection pksEnvolvidas = barra.getDadosBarramento().getPksEnvolvidas();
		EntityPrimaryKey cabKey = (EntityPrimaryKey) pksEnvolvidas.iterator().next();
		
		for (int i = 0; i < fds.length; i++) {
			EntityPropertyDescriptor cabEntity = fds[i];
			if ("NUNOTA".equals(cabEntity.getField().getName())) {
				nuNota = new BigDecimal(cabKey.getValues()[i].toString());
			}
		}
		
		if (nuNota != null) {
			
			// The note is stored on the order only when USAVARIASREQOS is not 'S'. That stored
			// value is what rows without a partner start from, so later rows of the same order
			// reuse this note.
			if (!"S".equals(configVO.asString("USAVARIASREQOS"))) {
				
				PersistentLocalEntity ordemServico = dwfEntityFacade.findEntityByPrimaryKey("TcfOrdemServico", 
						new Object[] { ordemServicoVO.asBigDecimal("NUOS") } );
				ordemServicoVO = (DynamicVO) ordemServico.getValueObject();
				ordemServicoVO.setProperty("NUNOTA", nuNota);
				ordemServico.setValueObject((EntityVO) ordemServicoVO);
			}
		} else {
			throw new Exception("Não foi possível gerar a requisição!");
		}
		
		return nuNota;
	}
}
