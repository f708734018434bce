package br.com.meldaria.logistica.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Collection;
import org.jdom.Element;

/**
 * Serviços da ordem de carga.
 */
public class OrdemCargaTMSService {

	/**
	 * Cancela a ordem de carregamento. Somente será possível quando não estiver
	 * vinculada a Viagem.
	 * body: BigDecimal nuOrdem
	 * body: String observacao - Motivo de cancelamento
	 * 
	 * @throws Exception
	 */
	public void cancelarOrdemCarregamento() throws Exception {
		// Handles are null until opened so the finally block can close whatever was acquired even
		// if opening fails.
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			ServiceContext ctx = ServiceContext.getCurrent();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();

			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nuOrdem = XMLUtils.getAttributeAsBigDecimal(paramsElem, "nuOrdem");
			String observacao = XMLUtils.getContentChildAsString(paramsElem, "observacao");
			PersistentLocalEntity persistent = dwfEntityFacade.findEntityByPrimaryKey("TmsOrdemCarregamento",
					new Object[] { nuOrdem });
			DynamicVO ordemCarregVO = ((DynamicVO) persistent.getValueObject());
			// Cancelling twice is rejected so the first cancellation reason in OBSCANCEL is not
			// overwritten.
			if ("CANC".equals(ordemCarregVO.asString("STATUS"))) {
				throw new Exception("Ordem de carregamento já está cancelada.");
			}

			// Any TGFORD row pointing to this order means it is tied to a trip; the first one
			// found is reported and the cancellation stops.
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT CODEMP, ORDEMCARGA ");
			sql.appendSql("  FROM TGFORD ");
			sql.appendSql(" WHERE NUORDEM = ?");
			sql.addParameter(ordemCarregVO.asBigDecimal("NUORDEM"));

			ResultSet rs = sql.executeQuery();
			if (rs.next()) {
				throw new Exception(String.format(
						"Não será possível cancelar pois está sendo utilizada na Viagem da empresa %s e nro viagem %s.",
						rs.getBigDecimal("CODEMP"), rs.getBigDecimal("ORDEMCARGA")));
			}
			// Status and reason are written together in one value object update, only after both
			// checks passed.
			ordemCarregVO.setProperty("STATUS", "CANC");
			ordemCarregVO.setProperty("OBSCANCEL", observacao);

			persistent.setValueObject((EntityVO) ordemCarregVO);
		} finally {
			// Runs even when validation throws, releasing the JDBC session before the Jape session
			// that produced it.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Calcula valores do Afretamento.
	 * body: BigDecimal codEmp
	 * body: BigDecimal ordemCarga
	 * body: BigDecimal codAft
	 * 
	 * @throws Exception
	 */
	public void calcularValoresAfretamento() throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			ServiceContext ctx = ServiceContext.getCurrent();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			// The session is opened explicitly because the raw connection below is used directly
			// for the stored procedure call.
			jdbc.openSession();

			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
			BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");
			BigDecimal codAft = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codAft");
			// The logged user goes first in the procedure call, followed by the charter key in the
			// same order as its primary key.
			BigDecimal usuarioLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

			Connection conn = jdbc.getConnection();
			CallableStatement cstmt = conn.prepareCall("{call STP_CALCULA_VLRSAFRETAMENTOOC (?, ?, ?, ?, ?)}");
			cstmt.setBigDecimal(1, usuarioLogado);
			cstmt.setBigDecimal(2, codEmp);
			cstmt.setBigDecimal(3, ordemCarga);
			cstmt.setBigDecimal(4, codAft);
			// The fifth parameter returns the procedure's message, which is sent back unchanged as
			// "mensagem".
			cstmt.registerOutParameter(5, java.sql.Types.VARCHAR);
			cstmt.execute();

			XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "mensagem", cstmt.getString(5));
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Confirma o Afretamento.
	 * body: BigDecimal codEmp
	 * body: BigDecimal ordemCarga
	 * body: BigDecimal codAft
	 * 
	 * @throws Exception
	 */
	public void confirmarAfretamento() throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			ServiceContext ctx = ServiceContext.getCurrent();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
			BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");
			BigDecimal codAft = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codAft");

			PersistentLocalEntity persistentAfretamento = dwfEntityFacade.findEntityByPrimaryKey("TmsAfretamento",
					new Object[] { codEmp, ordemCarga, codAft });
			DynamicVO afretamentoVO = ((DynamicVO) persistentAfretamento.getValueObject());

			// The trip is looked up with the keys stored on the charter, not the request values,
			// which are the same primary key here.
			DynamicVO ordemCargaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemCarga",
					new Object[] { afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA") });
			// Global TMS configuration is kept in the single row with key 1.
			DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao",
					BigDecimal.ONE);

			// Checks run in this order so the first blocking reason is reported: trip status,
			// charter calculated, any denied release, each pending release, partial release,
			// negative net value.
			if (!"CONFIRMADO".equals(ordemCargaVO.asString("STATUS"))) {
				throw new Exception("Só é possível confirmar o Afretamento em Viagem confirmada.");
			}

			if (!"CALCULADO".equals(afretamentoVO.asString("STATUS"))) {
				throw new Exception(
						"Afretamento ainda não está confirmado.\nUtilize a opção Calcular Valores antes de confirmar.");
			}

			// A denial in any of the three release fields blocks confirmation before the pending
			// and partial checks are considered.
			if ("NEGADO".equals(afretamentoVO.asString("STATUSLIBMAXFRETE"))
					|| "NEGADO".equals(afretamentoVO.asString("STATUSLIBADIANTAMENTO"))
					|| "NEGADO".equals(afretamentoVO.asString("STATUSLIBSEGAFT"))) {
				throw new Exception("Afretamento com liberação negada, não é possível confirmar.");
			}

			if ("AGUARDANDO".equals(afretamentoVO.asString("STATUSLIBMAXFRETE"))) {
				throw new Exception(
						"Afretamento aguardando liberação de valor máximo frete, efetue a liberação antes de confirmar.");
			}

			if ("AGUARDANDO".equals(afretamentoVO.asString("STATUSLIBADIANTAMENTO"))) {
				throw new Exception(
						"Afretamento aguardando liberação de valor máximo de adiantamento, efetue a liberação antes de confirmar.");
			}

			if ("AGUARDANDO".equals(afretamentoVO.asString("STATUSLIBSEGAFT"))) {
				throw new Exception(
						"Afretamento aguardando liberação do 2º afretamento, efetue a liberação antes de confirmar.");
			}

			if ("LIBERPARCI".equals(afretamentoVO.asString("STATUSLIBMAXFRETE"))
					|| "LIBERPARCI".equals(afretamentoVO.asString("STATUSLIBADIANTAMENTO"))
					|| "LIBERPARCI".equals(afretamentoVO.asString("STATUSLIBSEGAFT"))) {
				throw new Exception(
						"Afretamento com liberação parcial, efetue o ajuste e recalcule os valores antes de confirmar.");
			}

			// Zero net value is accepted; only negative values are rejected.
			if (afretamentoVO.asDouble("VLRLIQ") < 0) {
				throw new Exception("Não é permitido confirmar afretamento com Vlr Líquido menor do que zero.");
			}

			// CT-e/NFS-e validation is required unless the order has both NUPED and SEQROTEIRO and
			// that route carries AD_PERMITECONFAFTSEMCTE = 'S'; a missing flag column keeps the
			// validation on.
			boolean validarCTe = true;
			if (ordemCargaVO.asBigDecimal("NUPED") != null
					&& ordemCargaVO.asBigDecimal("SEQROTEIRO") != null) {
				DynamicVO roteiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsRoteiro",
						new Object[] { ordemCargaVO.asBigDecimal("NUPED"),
								ordemCargaVO.asBigDecimal("SEQROTEIRO") });

				if (roteiroVO.containsProperty("AD_PERMITECONFAFTSEMCTE")
						&& "S".equals(roteiroVO.asString("AD_PERMITECONFAFTSEMCTE"))) {
					validarCTe = false;
				}
			}
			
			if (validarCTe) {
				// Accepts a CT-e whose STATUSCTE is 'A' or 'S', or one whose operation type is
				// configured in TMSCONFTOP for 'ROT' with USASEMCONF = 'S' or the CT-e itself
				// confirmed; one match for this company and trip is enough.
				Collection<DynamicVO> ctes = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ViewTmsCTe",
						"(this.STATUSCTE IN ('A', 'S') OR (EXISTS(SELECT 1 FROM TMSCONFTOP CONF WHERE CONF.TIPO = 'ROT' AND CONF.CODTIPOPER = this.CODTIPOPER AND (CONF.USASEMCONF = 'S' OR this.CONFIRMADA = 'S')))) AND this.CODEMP = ? AND this.ORDEMCARGA = ?",
						new Object[] { afretamentoVO.asBigDecimal("CODEMP"),
								afretamentoVO.asBigDecimal("ORDEMCARGA") }));
				if (ctes.size() == 0) {
					throw new Exception(
							"Não foi localizado CT-e/NFS-e aprovado para esta Viagem. Não será possível confirmar o Afretamento.");
				}
			}

			DynamicVO veiculoVO = ordemCargaVO.asDymamicVO("Veiculo");

			// Session flag read elsewhere; it is set before the order generation below and stays
			// on for the rest of this session.
			JapeSession.putProperty("nao.validar.tms", Boolean.TRUE);
			// Third-party vehicles always generate financials; an own vehicle (PROPRIO = 'S')
			// generates them only when the company whose CODEMP equals the vehicle's CODPARC
			// allows it via PERMTEAFTPROPRIO.
			boolean podeGerarFinanceiros = !"S".equals(veiculoVO.asString("PROPRIO"));

			if ("S".equals(veiculoVO.asString("PROPRIO"))) {
				BigDecimal codEmpVei = veiculoVO.asBigDecimal("CODPARC");
				Collection<DynamicVO> empresas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Empresa",
						"this.CODEMP = ?", new Object[] { codEmpVei }));
				// If no company matches, an own vehicle keeps podeGerarFinanceiros false and no
				// orders are generated on this branch.
				if (empresas.size() > 0) {
					DynamicVO empresaVO = empresas.iterator().next();
					podeGerarFinanceiros = "S".equals(empresaVO.asString("PERMTEAFTPROPRIO"));
				}
			}

			if (podeGerarFinanceiros) {
				if ("S".equals(configVO.asString("USACARTAFRETEAFT"))) {
					String tipoTransportador = ordemCargaVO.asString("TIPOTRANSPORTADOR");
					// With freight letters enabled, TAC must leave the letter number empty, while
					// any type other than TAC, CTC or ETCTAC must supply a non-zero one.
					if ("TAC".equals(tipoTransportador) && afretamentoVO.asBigDecimal("NUMCARTAFRETE") != null) {
						throw new Exception("Transportador TAC não pode preencher o campo 'Número Carta Frete'.");
					} else if (!"TAC".equals(tipoTransportador) && !"CTC".equals(tipoTransportador)
							&& !"ETCTAC".equals(tipoTransportador) && afretamentoVO.asInt("NUMCARTAFRETE") == 0) {
						throw new Exception(
								"Para confirmar, será necessário informar o 'Número Carta Frete' no Afretamento.");
					}

					// Tells the client to print the freight letter whenever a number is present,
					// independent of the transporter type.
					if (afretamentoVO.asBigDecimal("NUMCARTAFRETE") != null) {
						XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "imprimeCartaFrete", "S");
					}
				}

				Collection<PersistentLocalEntity> itensAfretamento = dwfEntityFacade.findByDynamicFinder(
						new FinderWrapper("TmsItensAfretamento",
								"this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.CODAFT = ?",
								new Object[] { afretamentoVO.asBigDecimal("CODEMP"),
										afretamentoVO.asBigDecimal("ORDEMCARGA"), afretamentoVO.asBigDecimal("CODAFT") }));

				for (PersistentLocalEntity itemAfretamento : itensAfretamento) {
					gerarPedido(afretamentoVO, itemAfretamento, veiculoVO, ordemCargaVO, configVO);
				}
			} else if ("S".equals(configVO.asString("USAPARCDIFAFT"))) {
				if (afretamentoVO.asBigDecimal("CODPARC") != null) {
					Collection<PersistentLocalEntity> itensAfretamento = dwfEntityFacade.findByDynamicFinder(
							new FinderWrapper("TmsItensAfretamento",
									"this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.CODAFT = ?",
									new Object[] { afretamentoVO.asBigDecimal("CODEMP"),
											afretamentoVO.asBigDecimal("ORDEMCARGA"),
											afretamentoVO.asBigDecimal("CODAFT") }));

					for (PersistentLocalEntity itemAfretamento : itensAfretamento) {
						gerarPedido(afretamentoVO, itemAfretamento, veiculoVO, ordemCargaVO, configVO);
					}
				}
			}

			// Reached only after every validation passed and all items produced their orders; any
			// exception earlier leaves the status unchanged.
			afretamentoVO.setProperty("STATUS", "CONFIRMADO");
			persistentAfretamento.setValueObject((EntityVO) afretamentoVO);

			XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "mensagem", "Afretamento confirmado.");
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

}
