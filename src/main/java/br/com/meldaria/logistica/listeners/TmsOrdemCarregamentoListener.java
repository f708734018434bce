/*
 * Before an order record with these fields is inserted or updated, this listener can open approval
 * requests in two cases: when the chosen vehicle's registered type differs from the order's
 * vehicle type, and when the freight value is above the value computed for the route. It also
 * checks that a freight-table price exists for the order's vehicle type. Each request is a TGFFIN
 * row inserted through native SQL plus a LiberacaoLimite row keyed by the same NUFIN, which is
 * stored on the order in NUCHAVELIBTIPVEI or NUCHAVELIBMAXFRETE. Update and delete remove these
 * paired rows, and messages reach the client as events on the current ServiceContext.
 */
package br.com.meldaria.logistica.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.logistica.helper.OrdemCargaTMSHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;

import org.jdom.Element;

/**
 * Stateless apart from the serial id; every value it works with comes from the event's VO or from
 * lookups made during the call.
 */
public class TmsOrdemCarregamentoListener extends PersistenceEventAdapter {
	private static final long serialVersionUID = 1L;

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO)event.getVo();
		
		// Requests are raised before the type validation, so the confirmation question or a new
		// request comes before validarTipoVeiculo can reject the record.
		insereSolicitacaoLiberacao(vo);
		validarTipoVeiculo(vo);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO vo = (DynamicVO)event.getVo();
		ModifingFields modifing = event.getModifingFields();

		// A change of vehicle or vehicle type invalidates the earlier vehicle-type request, so
		// both rows sharing the key are deleted. Clearing NUCHAVELIBTIPVEI makes
		// insereSolicitacaoLiberacao below create a fresh request if the types still differ.
		if (modifing.isModifingAny("CODTIPVEI,CODVEICULO") && vo.asBigDecimal("NUCHAVELIBTIPVEI") != null) {
			dwfEntityFacade.removeByCriteria(new FinderWrapper("Financeiro", "this.NUFIN = ?", new Object[]{vo.asBigDecimal("NUCHAVELIBTIPVEI")}));
			dwfEntityFacade.removeByCriteria(new FinderWrapper("LiberacaoLimite", "this.NUCHAVE = ?", new Object[]{vo.asBigDecimal("NUCHAVELIBTIPVEI")}));
			vo.setProperty("NUCHAVELIBTIPVEI", null);
		}
		
		// VLRFRETE is also watched here because the maximum-freight comparison depends on it. For
		// example, raising the freight from 900 to 1100 drops the old request so the new value is
		// judged again.
		if (modifing.isModifingAny("CODTIPVEI,CODVEICULO,VLRFRETE") && vo.asBigDecimal("NUCHAVELIBMAXFRETE") != null) {
			dwfEntityFacade.removeByCriteria(new FinderWrapper("Financeiro", "this.NUFIN = ?", new Object[]{vo.asBigDecimal("NUCHAVELIBMAXFRETE")}));
			dwfEntityFacade.removeByCriteria(new FinderWrapper("LiberacaoLimite", "this.NUCHAVE = ?", new Object[]{vo.asBigDecimal("NUCHAVELIBMAXFRETE")}));
			vo.setProperty("NUCHAVELIBMAXFRETE", null);
		}
		
		insereSolicitacaoLiberacao(vo);
		validarTipoVeiculo(vo);
		
		// Set after the VO may have had its request keys cleared or filled during this update.
		modifing.setReavaliate(true);
	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO vo = (DynamicVO)event.getVo();
		
		// Each stored key removes its TGFFIN row and its LiberacaoLimite row; the VO itself is not
		// changed because the record is being deleted.
		if (vo.asBigDecimal("NUCHAVELIBTIPVEI") != null) {
			dwfEntityFacade.removeByCriteria(new FinderWrapper("Financeiro", "this.NUFIN = ?", new Object[]{vo.asBigDecimal("NUCHAVELIBTIPVEI")}));		
			dwfEntityFacade.removeByCriteria(new FinderWrapper("LiberacaoLimite", "this.NUCHAVE = ?", new Object[]{vo.asBigDecimal("NUCHAVELIBTIPVEI")}));
		}
		
		if (vo.asBigDecimal("NUCHAVELIBMAXFRETE") != null) {
			dwfEntityFacade.removeByCriteria(new FinderWrapper("Financeiro", "this.NUFIN = ?", new Object[]{vo.asBigDecimal("NUCHAVELIBMAXFRETE")}));		
			dwfEntityFacade.removeByCriteria(new FinderWrapper("LiberacaoLimite", "this.NUCHAVE = ?", new Object[]{vo.asBigDecimal("NUCHAVELIBMAXFRETE")}));
		}
	}
	
	/**
	 * Checks only when CODTIPVEI, NUPED and SEQROTEIRO are all set. A route with CALCULARPOR "TF"
	 * must name a CODTAB, and when that table's TIPOCALFRETE is "TV" or "TD", TmsTabelaPrecos
	 * needs at least one row for that table and vehicle type. A thrown Exception aborts the save,
	 * and other CALCULARPOR or TIPOCALFRETE values pass unchecked.
	 */
	private void validarTipoVeiculo(DynamicVO vo) throws Exception {
		if (vo.asBigDecimal("CODTIPVEI") != null && vo.asBigDecimal("NUPED") != null && vo.asBigDecimal("SEQROTEIRO") != null) {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			// The route is found by the composite key NUPED plus SEQROTEIRO.
			DynamicVO roteiroVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsRoteiro", new Object[]{vo.asBigDecimal("NUPED"), vo.asBigDecimal("SEQROTEIRO")});
			if ("TF".equals(roteiroVO.asString("CALCULARPOR"))) {
				if (roteiroVO.asBigDecimal("CODTAB") == null)
					throw new Exception("Roteiro configurado para calcular por Tabela de Frete, mas a tabela de frete não foi informada.");
				
				DynamicVO tabelaVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsTabelaFrete", roteiroVO.asBigDecimal("CODTAB"));
				if ("TV".equals(tabelaVO.asString("TIPOCALFRETE")) || "TD".equals(tabelaVO.asString("TIPOCALFRETE"))) {
					Collection<DynamicVO> valores = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsTabelaPrecos", "this.CODTAB = ? AND this.CODTIPVEI = ?", new Object[]{roteiroVO.asBigDecimal("CODTAB"), vo.asBigDecimal("CODTIPVEI")}));
					if (valores.size() == 0) {
						// The vehicle type is read only to build the error text, for example code
						// 3 followed by its DESCRICAO.
						DynamicVO tipoVeiculoVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsTipoVeiculo", vo.asBigDecimal("CODTIPVEI"));
						throw new Exception(String.format("Não foi localizado uma tabela de frete para o Tipo de Veículo '%s-%s'.", vo.asBigDecimal("CODTIPVEI"), tipoVeiculoVO.asString("DESCRICAO")));
					}
				}
			}
		}
	}

	/**
	 * Runs two independent checks on the same VO: a vehicle-type mismatch request and a
	 * maximum-freight request. For each one it creates a request when no key is stored, or reports
	 * a pending request when one is.
	 */
	private void insereSolicitacaoLiberacao(DynamicVO vo) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		if (vo.asBigDecimal("CODVEICULO") != null && vo.asBigDecimal("CODTIPVEI") != null) {
			DynamicVO veiculoVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", vo.asBigDecimal("CODVEICULO"));
			// TmsConfiguracao is read as the row with key 1 and supplies the event codes for both
			// kinds of request.
			DynamicVO configVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);
			
			boolean solicitaLibDiferencaTipoVeiculo = false;
			// Without NUPED and SEQROTEIRO the route flag stays false, so no vehicle-type request
			// is made.
			if (vo.asBigDecimal("NUPED") != null && vo.asBigDecimal("SEQROTEIRO") != null) {
				DynamicVO roteiroVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsRoteiro", new Object[]{vo.asBigDecimal("NUPED"), vo.asBigDecimal("SEQROTEIRO")});
				solicitaLibDiferencaTipoVeiculo = "S".equals(roteiroVO.asString("USALIBTIPVEI"));
			}
			
			// Example: a vehicle registered as type 2 on an order of type 5, with USALIBTIPVEI "S"
			// on the route, enters the request path. Equal types never do.
			if (veiculoVO.asInt("CODTIPVEI") != vo.asInt("CODTIPVEI") && solicitaLibDiferencaTipoVeiculo) {
				BigDecimal chaveLiberacao = vo.asBigDecimal("NUCHAVELIBTIPVEI");
				// A null key means no request exists yet. Otherwise the existing request is only
				// checked for its status.
				if (chaveLiberacao == null) {
					JdbcWrapper jdbc = null;
					try {
						jdbc = dwfEntityFacade.getJdbcWrapper();
						jdbc.openSession();
						
						// The save goes on only when the session property is true; the default is
						// false. Otherwise the client receives the question event and
						// ServiceCanceledException cancels the save before anything is inserted.
						boolean podeSolicitar = JapeSession.getPropertyAsBoolean("ordem.pode.solicitar.liberacao", Boolean.FALSE);
						if (!podeSolicitar) {
							Element pergunta = new Element("pergunta");
							pergunta.addContent("O Veículo informado é diferente do Tipo de Veículo da Ordem de Carregamento, será gerado uma solicitação de liberação.\n\nDeseja continuar?");
							ServiceContext.getCurrent().addClientEvent("me.handz.hnztms.ordem.pergunta", pergunta);
							throw new ServiceCanceledException();
						}
			
						// The logged-in user is recorded as the TGFFIN CODUSU and as the
						// requester.
						BigDecimal codUsuLogado = (BigDecimal)JapeSessionContext.getRequiredProperty("usuario_logado");
						
						// This is checked before any insert, so a missing event code leaves no
						// partial rows.
						if (configVO.asBigDecimal("EVENTOLIBORDTIPVEI") == null)
							throw new Exception("Para gerar a solicitação de liberação referente ao diferente tipo de veículo é necessário configurar o 'Evento Liberação Tipo Veículo Ordem. Carreg.' na tela de Configuração TMS.");
						
						JapeSession.putProperty("br.com.meldaria.fin.CompensacaoFinanceira", Boolean.TRUE);
						// One generated NUFIN becomes the TGFFIN key, the LiberacaoLimite NUCHAVE
						// and the key stored on the order.
						BigDecimal newNuFin = OrdemCargaTMSHelper.getId(jdbc, "TGFFIN", "NUFIN");
						
						NativeSql sqlFin = new NativeSql(jdbc);
						// The TGFFIN row carries zero cost centre, nature and value. NUMNOTA holds
						// the order's NUORDEM, CODPARC holds the vehicle's CODPARCPROPANTT, and
						// DTNEG and DHMOV are both today.
						sqlFin.appendSql(" INSERT INTO TGFFIN(NUFIN, CODEMP, CODCENCUS, CODNAT, NUMNOTA, DTNEG, DHMOV, CODPARC, VLRDESDOB, RECDESP, CODUSU, DTALTER) ");
						sqlFin.appendSql(" VALUES (:NUFIN, :CODEMP, 0, 0, :NUMNOTA, :DTNEG, :DTNEG, :CODPARC, 0, 0, :CODUSU, :DTALTER) ");
						sqlFin.setNamedParameter("NUFIN", newNuFin);
						sqlFin.setNamedParameter("CODEMP", vo.asBigDecimal("CODEMP"));
						sqlFin.setNamedParameter("NUMNOTA", vo.asBigDecimal("NUORDEM"));
						sqlFin.setNamedParameter("CODPARC", veiculoVO.asBigDecimal("CODPARCPROPANTT"));
						sqlFin.setNamedParameter("CODUSU", codUsuLogado);
						sqlFin.setNamedParameter("DTNEG", new Timestamp(TimeUtils.getToday()));
						sqlFin.setNamedParameter("DTALTER", TimeUtils.getNow());
						sqlFin.executeUpdate();
						
						// Because this runs in a before-event, the key is saved with the order
						// itself.
						vo.setProperty("NUCHAVELIBTIPVEI", newNuFin);
						
						DynamicVO liberacaoVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("LiberacaoLimite");
						liberacaoVO.setProperty("NUCHAVE", newNuFin);
						liberacaoVO.setProperty("TABELA", "TGFFIN");
						liberacaoVO.setProperty("EVENTO", configVO.asBigDecimal("EVENTOLIBORDTIPVEI"));
						liberacaoVO.setProperty("CODUSUSOLICIT", codUsuLogado);
						liberacaoVO.setProperty("DHSOLICIT", TimeUtils.getNow());
						
						// A limit and current value of 1 with 0 released marks the request as
						// pending. The check in the else branch treats it as released once
						// VLRLIBERADO reaches 1.
						liberacaoVO.setProperty("VLRLIMITE", BigDecimal.ONE);
						liberacaoVO.setProperty("VLRATUAL", BigDecimal.ONE);
						liberacaoVO.setProperty("VLRLIBERADO", BigDecimal.ZERO);
						liberacaoVO.setProperty("CODUSULIB", BigDecimal.ZERO);
						
						liberacaoVO.setProperty("OBSERVACAO", String.format("Liberação de veículo %s pois o tipo do veículo é diferente do tipo de veículo da ordem de carregamento.", veiculoVO.asString("PLACA").trim()));
						
						liberacaoVO.setProperty("PERCLIMITE", BigDecimal.ZERO);
						liberacaoVO.setProperty("SEQUENCIA", BigDecimal.ZERO);
						liberacaoVO.setProperty("REPROVADO", "N");
						liberacaoVO.setProperty("SUPLEMENTO", "N");
						liberacaoVO.setProperty("ANTECIPACAO", "N");
						liberacaoVO.setProperty("TRANSF", "N");
						liberacaoVO.setProperty("SEQCASCATA", BigDecimal.ZERO);
						liberacaoVO.setProperty("NUCLL", BigDecimal.ZERO);
						dwfEntityFacade.createEntity("LiberacaoLimite", (EntityVO)liberacaoVO);
						
						// The event is loaded only for its DESCRICAO in the confirmation message.
						DynamicVO eventoVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("ViewEventoLiberacao", configVO.asBigDecimal("EVENTOLIBORDTIPVEI"));
						adicionarMensagem(String.format("Solicitação de liberação '%s' realizada.", eventoVO.asString("DESCRICAO")));
					} finally {
						// The session is closed in finally, including when the question cancels
						// the save.
						JdbcWrapper.closeSession(jdbc);
					}
				} else {
					// The finder matches on the values this method writes on creation: the key,
					// TABELA TGFFIN, the configured event, and zero SEQUENCIA, SEQCASCATA and
					// NUCLL. Only the first match is inspected, and no match produces no message.
					Collection<DynamicVO> liberacoes = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("LiberacaoLimite", "this.NUCHAVE = ? AND this.TABELA = 'TGFFIN' AND this.EVENTO = ? AND this.SEQUENCIA = 0 AND this.SEQCASCATA = 0 AND this.NUCLL = 0", new Object[]{chaveLiberacao, configVO.asBigDecimal("EVENTOLIBORDTIPVEI")}));
					if (liberacoes.size() > 0) {
						DynamicVO liberacaoVO = (DynamicVO)liberacoes.iterator().next();
						if (liberacaoVO.asDouble("VLRLIBERADO") < 1.0)
							adicionarMensagem("Aguardando liberação de limites");
					}
				}
			}
		}
		
		// Independent of the vehicle-type branch; it runs whenever VLRFRETE is positive, even if
		// CODTIPVEI is null.
		if (vo.asDouble("VLRFRETE") > 0) {
			DynamicVO configVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);
			// The comparison is made only when VALVLRFRETEMOTMAX is "S" and the route and vehicle
			// are known.
			if ("S".equals(configVO.asString("VALVLRFRETEMOTMAX")) && vo.asBigDecimal("NUPED") != null && vo.asBigDecimal("SEQROTEIRO") != null && vo.asBigDecimal("CODVEICULO") != null) {
				DynamicVO veiculoVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", vo.asBigDecimal("CODVEICULO"));
				DynamicVO roteiroVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsRoteiro", new Object[]{vo.asBigDecimal("NUPED"), vo.asBigDecimal("SEQROTEIRO")});

				// The order itself is passed to the helper as the only item in the collection it
				// receives.
				Collection<DynamicVO> notas = new ArrayList<DynamicVO>();
				notas.add(vo);
				
				BigDecimal vlrFreteTabelaOrig = OrdemCargaTMSHelper.getVlrFreteMotorista(dwfEntityFacade, roteiroVO, vo.asBigDecimal("PESOSAIDA"), vo.asBigDecimal("DISTANCIA"), vo.asBigDecimal("CODVEICULO"), vo.asBigDecimal("CODTIPVEI"), notas);
				// A null result counts as zero and is rounded to 2 places. For example, 1049.996
				// becomes 1050.00, so a VLRFRETE of 1100 needs a request, and with a zero result
				// any positive freight does.
				vlrFreteTabelaOrig = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(vlrFreteTabelaOrig), 2);
				
				if (vlrFreteTabelaOrig.doubleValue() < vo.asDouble("VLRFRETE")) {
					BigDecimal chaveLiberacao = vo.asBigDecimal("NUCHAVELIBMAXFRETE");
					if (chaveLiberacao == null) {
						JdbcWrapper jdbc = null;
						try {
							jdbc = dwfEntityFacade.getJdbcWrapper();
							jdbc.openSession();
							BigDecimal codUsuLogado = (BigDecimal)JapeSessionContext.getRequiredProperty("usuario_logado");
							
							if (configVO.asBigDecimal("EVENTOLIBORDVLRMAX") == null)
								throw new Exception("Para gerar a solicitação de liberação referente ao diferente tipo de veículo é necessário configurar o 'Evento Liberação Máximo Vlr Frete Motorista' na tela de Configuração TMS.");

							// The driver is optional; without CODPARCMOT the name in OBSERVACAO is
							// empty.
							DynamicVO motoristaVO = vo.asBigDecimal("CODPARCMOT") == null ? null : (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", vo.asBigDecimal("CODPARCMOT"));
						
							JapeSession.putProperty("br.com.meldaria.fin.CompensacaoFinanceira", Boolean.TRUE);
							BigDecimal newNuFin = OrdemCargaTMSHelper.getId(jdbc, "TGFFIN", "NUFIN");
							
							NativeSql sqlFin = new NativeSql(jdbc);
							sqlFin.appendSql(" INSERT INTO TGFFIN(NUFIN, CODEMP, CODCENCUS, CODNAT, NUMNOTA, DTNEG, DHMOV, CODPARC, VLRDESDOB, RECDESP, CODUSU, DTALTER) ");
							sqlFin.appendSql(" VALUES (:NUFIN, :CODEMP, 0, 0, :NUMNOTA, :DTNEG, :DTNEG, :CODPARC, 0, 0, :CODUSU, :DTALTER) ");
							sqlFin.setNamedParameter("NUFIN", newNuFin);
							sqlFin.setNamedParameter("CODEMP", vo.asBigDecimal("CODEMP"));
							sqlFin.setNamedParameter("NUMNOTA", vo.asBigDecimal("NUORDEM"));
							sqlFin.setNamedParameter("CODPARC", veiculoVO.asBigDecimal("CODPARCPROPANTT"));
							sqlFin.setNamedParameter("CODUSU", codUsuLogado);
							sqlFin.setNamedParameter("DTNEG", new Timestamp(TimeUtils.getToday()));
							sqlFin.setNamedParameter("DTALTER", TimeUtils.getNow());
							sqlFin.executeUpdate();
							
							// Same pattern as the vehicle-type request: the new NUFIN is kept on
							// the order so later saves only check its status.
							vo.setProperty("NUCHAVELIBMAXFRETE", newNuFin);
							
							DynamicVO liberacaoVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("LiberacaoLimite");
							liberacaoVO.setProperty("NUCHAVE", newNuFin);
							liberacaoVO.setProperty("TABELA", "TGFFIN");
							liberacaoVO.setProperty("EVENTO", configVO.asBigDecimal("EVENTOLIBORDVLRMAX"));
							liberacaoVO.setProperty("CODUSUSOLICIT", codUsuLogado);
							liberacaoVO.setProperty("DHSOLICIT", TimeUtils.getNow());
							
							liberacaoVO.setProperty("VLRLIMITE", BigDecimal.ONE);
							liberacaoVO.setProperty("VLRATUAL", BigDecimal.ONE);
							liberacaoVO.setProperty("VLRLIBERADO", BigDecimal.ZERO);
							liberacaoVO.setProperty("CODUSULIB", BigDecimal.ZERO);
							
							// The note records the entered freight next to the computed limit,
							// formatted with toCurrency, plus the driver and the trimmed plate.
							liberacaoVO.setProperty("OBSERVACAO", String.format("Valor de frete (%s) maior do que o permitido (%s) para o motorista %s veículo %s.", vo.asBigDecimal("VLRFRETE"), BigDecimalUtil.toCurrency(vlrFreteTabelaOrig), motoristaVO == null ? "" : motoristaVO.asString("NOMEPARC"), veiculoVO.asString("PLACA").trim()));
							liberacaoVO.setProperty("PERCLIMITE", BigDecimal.ZERO);
							liberacaoVO.setProperty("SEQUENCIA", BigDecimal.ZERO);
							liberacaoVO.setProperty("REPROVADO", "N");
							liberacaoVO.setProperty("SUPLEMENTO", "N");
							liberacaoVO.setProperty("ANTECIPACAO", "N");
							liberacaoVO.setProperty("TRANSF", "N");
							liberacaoVO.setProperty("SEQCASCATA", BigDecimal.ZERO);
							liberacaoVO.setProperty("NUCLL", BigDecimal.ZERO);
							dwfEntityFacade.createEntity("LiberacaoLimite", (EntityVO)liberacaoVO);
							
							DynamicVO eventoVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("ViewEventoLiberacao", configVO.asBigDecimal("EVENTOLIBORDVLRMAX"));
							adicionarMensagem(String.format("Solicitação de liberação referente ao frete máximo '%s' realizada.", eventoVO.asString("DESCRICAO")));
						} finally {
							JdbcWrapper.closeSession(jdbc);
						}						
					} else {
						// Same status lookup as the vehicle-type branch, matched against the
						// EVENTOLIBORDVLRMAX event.
						Collection<DynamicVO> liberacoes = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("LiberacaoLimite", "this.NUCHAVE = ? AND this.TABELA = 'TGFFIN' AND this.EVENTO = ? AND this.SEQUENCIA = 0 AND this.SEQCASCATA = 0 AND this.NUCLL = 0", new Object[]{chaveLiberacao, configVO.asBigDecimal("EVENTOLIBORDVLRMAX")}));
						if (liberacoes.size() > 0) {
							DynamicVO liberacaoVO = (DynamicVO)liberacoes.iterator().next();
							if (liberacaoVO.asDouble("VLRLIBERADO") < 1.0)
								adicionarMensagem("Aguardando liberação de limites");
						}
					}
				}
			}
		}
	}
	
	/**
	 * Sends the text as a "mensagem" client event. Unlike the question in
	 * insereSolicitacaoLiberacao, it does not stop the save.
	 */
	private void adicionarMensagem(String msg) {
		Element mensagem = new Element("mensagem");
		mensagem.addContent(msg);
		ServiceContext.getCurrent().addClientEvent("me.handz.hnztms.ordem.mensagem", mensagem);
	}
}
