/*
 * Keeps a vehicle composition (CODVEICULO with its principal and auxiliary drivers, CODPARCGESTOR
 * and the CARRETA1 to CARRETA3 slots) consistent as it is saved. Before insert and update it
 * rejects a driver or carreta already used by a composition. It then writes history rows for each
 * changed field, mirrors the principal driver and the carretas onto the Veiculo row, and, when a
 * carreta changes with a positive change KM, moves tire and carreta KM. Insert has no old row, so
 * a fresh default instance serves as the old values, and its history is written after the insert
 * rather than before.
 */
package br.com.meldaria.logistica.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.logistica.helper.ControlePneusHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;

public class TmsComposicaoListener extends PersistenceEventAdapter {

	private static final long serialVersionUID = 1L;

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		// With no stored row yet, a fresh default TmsComposicao instance is the baseline, so every
		// field set to something other than its default is checked as a change.
		DynamicVO oldVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().getDefaultValueObjectInstance("TmsComposicao");
		this.validarPlacaExistente(vo, oldVO);
	}

	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();			
		DynamicVO oldVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().getDefaultValueObjectInstance("TmsComposicao");
		// History is compared against the default instance here, so each tracked field that
		// differs from its default is logged, and the Veiculo row and tire KM are updated the same
		// way as on an update.
		this.insertirHistorico(vo, oldVO);
		// The row is already saved here, so the KM change fields cleared on vo are written back.
		PersistentLocalEntity persistentComposicao = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("TmsComposicao", vo.asBigDecimal("CODVEICULO"));
		DynamicVO composicaoVO = (DynamicVO) persistentComposicao.getValueObject();
		composicaoVO.setProperty("KMALTER1", vo.asBigDecimal("KMALTER1"));
		composicaoVO.setProperty("KMALTER2", vo.asBigDecimal("KMALTER2"));
		composicaoVO.setProperty("KMALTER3", vo.asBigDecimal("KMALTER3"));
		persistentComposicao.setValueObject((EntityVO) composicaoVO);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		DynamicVO oldVO = (DynamicVO) event.getOldVO();
		this.validarPlacaExistente(vo, oldVO);
		this.insertirHistorico(vo, oldVO);		
		// By this point insertirHistorico may have changed vo, since it clears KMALTER fields. The
		// event's modified fields are marked for re-evaluation after these steps.
		event.getModifingFields().setReavaliate(true);
	}

	/**
	 * For each tracked field whose integer value differs between vo and oldVO, logs the change
	 * through incluirHistorico. Principal driver and carreta changes are also copied onto the
	 * Veiculo row keyed by CODVEICULO. The configuration row with key 1 is read once and used only
	 * by the carreta KM checks.
	 */
	private void insertirHistorico(DynamicVO vo, DynamicVO oldVO) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();		
		BigDecimal codUsuLogado = (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado");
		DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TcfConfiguracao", BigDecimal.ONE);		
		
		if (vo.asInt("CODPARCGESTOR") != oldVO.asInt("CODPARCGESTOR")) {			
			this.incluirHistorico(vo, oldVO, "CODPARCGESTOR", vo.asTimestamp("DHGESTOR"), null, null, codUsuLogado);
		}

		if (vo.asInt("CODMOTPRINC") != oldVO.asInt("CODMOTPRINC")) {		
			this.incluirHistorico(vo, oldVO, "CODMOTPRINC", vo.asTimestamp("DHMOTPRINC"), null, null, codUsuLogado);
			
			// Only the principal driver is mirrored into Veiculo.CODMOTORISTA; the auxiliary
			// driver and CODPARCGESTOR get history only.
			PersistentLocalEntity persistentVeiculo = dwfEntityFacade.findEntityByPrimaryKey("Veiculo", vo.asBigDecimal("CODVEICULO"));
			DynamicVO veiculoVO = (DynamicVO) persistentVeiculo.getValueObject();
			veiculoVO.setProperty("CODMOTORISTA", vo.asBigDecimal("CODMOTPRINC"));
			persistentVeiculo.setValueObject((EntityVO) veiculoVO);
		}

		if (vo.asInt("CODMOTAUX") != oldVO.asInt("CODMOTAUX")) {		
			this.incluirHistorico(vo, oldVO, "CODMOTAUX", vo.asTimestamp("DHMOTAUX"), null, null, codUsuLogado);
		}

		if (vo.asInt("CARRETA1") != oldVO.asInt("CARRETA1")) {	
			PersistentLocalEntity persistentVeiculo = dwfEntityFacade.findEntityByPrimaryKey("Veiculo", vo.asBigDecimal("CODVEICULO"));
			DynamicVO veiculoVO = (DynamicVO) persistentVeiculo.getValueObject();

			// The change KM is mandatory when the configuration's USAVEICULOTERC is 'S' or the
			// vehicle's PROPRIO is 'S'. For example, PROPRIO 'S' with KMALTER1 empty aborts the
			// save before this carreta's history row is written.
			if (vo.asBigDecimal("KMALTER1") == null && ("S".equals(configVO.asString("USAVEICULOTERC")) || "S".equals(veiculoVO.asString("PROPRIO")) )) {
				throw new Exception("Para realizar a alteração da Carreta 1 é necessário informar o 'KM Alteração 1'.");
			}

			// KMALTER1 is stored in KM1 on the new link's 'V' row, the same column that
			// atualizaKmCarreta reads from TMSCMPHIST.
			this.incluirHistorico(vo, oldVO, "CARRETA1", vo.asTimestamp("DHCAR1"), "KM1", vo.asBigDecimal("KMALTER1"), codUsuLogado);

			// Tire and carreta KM are moved only for a positive change KM; otherwise the history
			// row and the new link are still recorded.
			if (vo.asDouble("KMALTER1") > 0) {
				this.atualizaKmPneus(vo, oldVO, "CARRETA1", "KMALTER1");
				this.atualizaKmCarreta(vo, oldVO, "CARRETA1", "KMALTER1", "DHCAR1", "KM1");
			}

			// Cleared so the value applies to this change only; afterInsert writes the cleared
			// value back to the stored row.
			vo.setProperty("KMALTER1", null);									
			// The Veiculo row mirrors each slot: CARRETA1 goes to CODVEI1, CARRETA2 to CODVEI2 and
			// CARRETA3 to CODVEI3.
			veiculoVO.setProperty("CODVEI1", vo.asBigDecimal("CARRETA1"));
			persistentVeiculo.setValueObject((EntityVO) veiculoVO);
		}

		// Same steps as the first slot, using KMALTER2, DHCAR2 and KM2.
		if (vo.asInt("CARRETA2") != oldVO.asInt("CARRETA2")) {
			PersistentLocalEntity persistentVeiculo = dwfEntityFacade.findEntityByPrimaryKey("Veiculo", vo.asBigDecimal("CODVEICULO"));
			DynamicVO veiculoVO = (DynamicVO) persistentVeiculo.getValueObject();

			if (vo.asBigDecimal("KMALTER2") == null && ("S".equals(configVO.asString("USAVEICULOTERC")) || "S".equals(veiculoVO.asString("PROPRIO")) ) ) {
				throw new Exception("Para realizar a alteração da Carreta 2 é necessário informar o 'KM Alteração 2'.");
			}

			this.incluirHistorico(vo, oldVO, "CARRETA2", vo.asTimestamp("DHCAR2"), "KM2", vo.asBigDecimal("KMALTER2"), codUsuLogado);

			if (vo.asDouble("KMALTER2") > 0) {
				this.atualizaKmPneus(vo, oldVO, "CARRETA2", "KMALTER2");	
				this.atualizaKmCarreta(vo, oldVO, "CARRETA2", "KMALTER2", "DHCAR2", "KM2");				
			}

			vo.setProperty("KMALTER2", null);	
			veiculoVO.setProperty("CODVEI2", vo.asBigDecimal("CARRETA2"));
			persistentVeiculo.setValueObject((EntityVO) veiculoVO);
		}

		// Same steps as the first slot, using KMALTER3, DHCAR3 and KM3.
		if (vo.asInt("CARRETA3") != oldVO.asInt("CARRETA3")) {
			PersistentLocalEntity persistentVeiculo = dwfEntityFacade.findEntityByPrimaryKey("Veiculo", vo.asBigDecimal("CODVEICULO"));
			DynamicVO veiculoVO = (DynamicVO) persistentVeiculo.getValueObject();

			if (vo.asBigDecimal("KMALTER3") == null && ("S".equals(configVO.asString("USAVEICULOTERC")) || "S".equals(veiculoVO.asString("PROPRIO")) )) {
				throw new Exception("Para realizar a alteração da Carreta 3 é necessário informar o 'KM Alteração 3'.");
			}

			this.incluirHistorico(vo, oldVO, "CARRETA3", vo.asTimestamp("DHCAR3"), "KM3", vo.asBigDecimal("KMALTER3"), codUsuLogado);

			if (vo.asDouble("KMALTER3") > 0) {
				this.atualizaKmPneus(vo, oldVO, "CARRETA3", "KMALTER3");	
				this.atualizaKmCarreta(vo, oldVO, "CARRETA3", "KMALTER3", "DHCAR3", "KM3");				
			}

			vo.setProperty("KMALTER3", null);
			veiculoVO.setProperty("CODVEI3", vo.asBigDecimal("CARRETA3"));
			persistentVeiculo.setValueObject((EntityVO) veiculoVO);
		}		
	}

	/**
	 * Runs when a carreta leaves the composition and records the KM it ran while linked. It
	 * subtracts the KM stored at its last link from the current change KM and creates a
	 * TmsHistoricoKm movement for the outgoing carreta. Nothing happens when the slot was empty
	 * before.
	 */
	private void atualizaKmCarreta(DynamicVO vo, DynamicVO oldVO, String campoVeiculo, String campoKm,
			String campoDtReferencia, String campoKmHistorico) throws Exception {
		
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		if (oldVO.asInt(campoVeiculo) > 0) {					
			BigDecimal kmAtual = vo.asBigDecimalOrZero(campoKm);
			BigDecimal kmVinculo= null;			
			// Dialect 1 takes the TOP 1 form; any other dialect takes the MAX of the KM column.
			Boolean isSQLServer = dwfEntityFacade.getJdbcWrapper().getDialect() == 1;
			JdbcWrapper jdbc = null;

			try {				
				jdbc = dwfEntityFacade.getJdbcWrapper();
				jdbc.openSession();
				NativeSql sql = new NativeSql(jdbc);

				if (isSQLServer) {
					sql.appendSql(" SELECT TOP 1 ").appendSql(campoKmHistorico);
				} else {
					sql.appendSql(" SELECT MAX(").appendSql(campoKmHistorico).appendSql(")");
				}

				// Reads rows of TIPO 'V' (the type incluirHistorico gives a newly linked value)
				// for this vehicle and the carreta leaving the slot.
				sql.appendSql(" FROM TMSCMPHIST");
				sql.appendSql(" WHERE TIPO = 'V'");
				sql.appendSql("   AND CODVEICULO = ?");
				sql.appendSql("   AND ").appendSql(campoVeiculo).appendSql(" = ?");
				// With TOP 1 this ordering selects the most recent link; the MAX branch takes none
				// (an aggregate ordered by another column is invalid SQL).
				if (isSQLServer) sql.appendSql(" ORDER BY DHALTER DESC");

				// Parameters follow placeholder order: the composition's vehicle first, then the
				// outgoing carreta.
				sql.addParameter(vo.asBigDecimal("CODVEICULO"));
				sql.addParameter(oldVO.asBigDecimal(campoVeiculo));

				ResultSet rs = sql.executeQuery();

				// With no row found, kmVinculo stays null and counts as zero below.
				if (rs.next()) {
					kmVinculo = rs.getBigDecimal(1);						
				}

				rs.close();

			} finally {
				JdbcWrapper.closeSession(jdbc);		   		
			}					

			// Example: a carreta linked at 10000 and unlinked with KMALTER1 12500 gives a movement
			// of 2500. With no link row found, the whole 12500 is used.
			BigDecimal kmDiferenca = kmAtual.subtract(BigDecimalUtil.getValueOrZero(kmVinculo));				

			//incluir movimento
			DynamicVO historicoMovimentoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("TmsHistoricoKm");
			// The movement belongs to the old carreta, with the composition's vehicle as
			// CODORIGEM. Without a date in the slot's DHCAR field, the current time is used.
			historicoMovimentoVO.setProperty("CODVEICULO", oldVO.asBigDecimal(campoVeiculo));
			historicoMovimentoVO.setProperty("ORIGEM", "C");
			historicoMovimentoVO.setProperty("KM", kmDiferenca);
			historicoMovimentoVO.setProperty("DHREFERENCIA", vo.asTimestamp(campoDtReferencia) == null ? TimeUtils.getNow() : vo.asTimestamp(campoDtReferencia));
			historicoMovimentoVO.setProperty("CODORIGEM", vo.asBigDecimal("CODVEICULO"));				
			dwfEntityFacade.createEntity("TmsHistoricoKm", (EntityVO) historicoMovimentoVO);							
		}	
	}

	/**
	 * Moves tire KM between carretas. Tires on the outgoing carreta go through
	 * ControlePneusHelper.setKMsPneu with the change KM and then have KMANT cleared. Tires on the
	 * incoming carreta get the change KM in KMANT. Spare tires are skipped in both passes.
	 */
	private void atualizaKmPneus(DynamicVO vo, DynamicVO oldVO, String campoVeiculo, String campoKm) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();		

		//remove o KM dos pneus relacionados do veículo/carreta antiga						
		if (oldVO.asInt(campoVeiculo) > 0) {
			DynamicVO veiculoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", new Object[] { oldVO.asBigDecimal(campoVeiculo) });
			String tipoRodado = veiculoVO.asString("CODTIPRD");
			Collection<PersistentLocalEntity> pneus = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("TcfCadastroPneu", "this.CODVEICULO = ?", new Object[]{oldVO.asBigDecimal(campoVeiculo)}));

			for (PersistentLocalEntity persistentPneu : pneus) {						
				DynamicVO pneuVO = (DynamicVO) persistentPneu.getValueObject();								

				//não zerar pneu de estepe
				FinderWrapper finderEixos = new FinderWrapper("TcfEixo", "this.CODTIPRD = ? AND this.NOMEEIXO = ?", new Object[] { tipoRodado, pneuVO.asString("NOMEEIXO") });
				Collection<DynamicVO> eixos = dwfEntityFacade.findByDynamicFinderAsVO(finderEixos);

				boolean isEstepe = false;

				if (eixos.size() > 0) {
					DynamicVO eixoVO = eixos.iterator().next();					
					isEstepe = "ES".equals(eixoVO.asString("TIPOEIXO")) || "ED".equals(eixoVO.asString("TIPOEIXO"));
				}

				if (!isEstepe) { 
					ControlePneusHelper.setKMsPneu(dwfEntityFacade, pneuVO, vo.asBigDecimal(campoKm));
					pneuVO.setProperty("KMANT", null);
					persistentPneu.setValueObject((EntityVO) pneuVO);
				}		
			}
		}		

		//Adiciona o KM para os pneus relacionados ao veículo/carreta selecionado
		if (vo.asInt(campoVeiculo) > 0) {
			DynamicVO veiculoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", new Object[] { vo.asBigDecimal(campoVeiculo) });
			String tipoRodado = veiculoVO.asString("CODTIPRD");
			Collection<PersistentLocalEntity> pneus = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("TcfCadastroPneu", "this.CODVEICULO = ?", new Object[]{vo.asBigDecimal(campoVeiculo)}));

			for (PersistentLocalEntity persistentPneu : pneus) {						
				DynamicVO pneuVO = (DynamicVO) persistentPneu.getValueObject();									

				//não alterar pneu de estepe
				FinderWrapper finderEixos = new FinderWrapper("TcfEixo", "this.CODTIPRD = ? AND this.NOMEEIXO = ?", new Object[] { tipoRodado, pneuVO.asString("NOMEEIXO") });
				Collection<DynamicVO> eixos = dwfEntityFacade.findByDynamicFinderAsVO(finderEixos);

				boolean isEstepe = false;

				if (eixos.size() > 0) {
					DynamicVO eixoVO = eixos.iterator().next();					
					isEstepe = "ES".equals(eixoVO.asString("TIPOEIXO")) || "ED".equals(eixoVO.asString("TIPOEIXO"));				
				}

				if (!isEstepe) {
					// The incoming carreta's tires keep this KMANT until the outgoing pass above
					// clears it when that carreta is later unlinked.
					pneuVO.setProperty("KMANT", vo.asBigDecimal(campoKm));										
					persistentPneu.setValueObject((EntityVO) pneuVO);					
				}				
			}
		}
	}

	/**
	 * Writes up to two TmsHistoricoComposicao rows for one field change: a 'D' row with the old
	 * value when it was above zero, and a 'V' row with the new value when it is above zero. Both
	 * rows share DHALTER (the given date or now), the user and the request fields taken from vo.
	 * Example: CARRETA1 from 7 to 9 gives 'D' 7 and 'V' 9; from 0 to 9 gives only the 'V' row;
	 * from 7 to 0 gives only the 'D' row.
	 */
	private void incluirHistorico(DynamicVO vo, DynamicVO oldVO, String campo, Timestamp data, String campoKm, BigDecimal kmAlteracao, BigDecimal codUsuLogado) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		if (oldVO.asInt(campo) > 0) {
			DynamicVO historicoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("TmsHistoricoComposicao");
			historicoVO.setProperty("CODVEICULO", vo.asBigDecimal("CODVEICULO"));
			historicoVO.setProperty(campo, oldVO.getProperty(campo));
			historicoVO.setProperty("DHALTER", data == null ? TimeUtils.getNow() : data);
			historicoVO.setProperty("CODUSU", codUsuLogado);
			historicoVO.setProperty("TIPO", "D");

			historicoVO.setProperty("ALTCHKLIST", vo.asString("ALTCHKLIST"));
			historicoVO.setProperty("CODPARCSOLIC", vo.asBigDecimal("CODPARCSOLIC"));
			historicoVO.setProperty("OBSSOLIC", vo.asString("OBSSOLIC"));

			dwfEntityFacade.createEntity("TmsHistoricoComposicao", (EntityVO) historicoVO);
		}

		if (vo.asInt(campo) > 0) {
			DynamicVO historicoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("TmsHistoricoComposicao");
			historicoVO.setProperty("CODVEICULO", vo.asBigDecimal("CODVEICULO"));
			historicoVO.setProperty(campo, vo.getProperty(campo));
			historicoVO.setProperty("DHALTER", data == null ? TimeUtils.getNow() : data);
			historicoVO.setProperty("CODUSU", codUsuLogado);
			historicoVO.setProperty("TIPO", "V");

			historicoVO.setProperty("ALTCHKLIST", vo.asString("ALTCHKLIST"));
			historicoVO.setProperty("CODPARCSOLIC", vo.asBigDecimal("CODPARCSOLIC"));
			historicoVO.setProperty("OBSSOLIC", vo.asString("OBSSOLIC"));

			// Only carreta changes pass a KM column, and the KM goes on the 'V' row alone.
			if (campoKm != null) {
				historicoVO.setProperty(campoKm, kmAlteracao);
			}

			dwfEntityFacade.createEntity("TmsHistoricoComposicao", (EntityVO) historicoVO);
		}
	}

	/**
	 * Rejects a newly set driver or carreta already in use. A driver may not appear as principal
	 * or auxiliary on any TmsComposicao row, and a carreta may not be any row's vehicle or sit in
	 * any of its three slots. Only values above zero that differ from oldVO are checked, and the
	 * error shows the first match's Veiculo.PLACA.
	 */
	private void validarPlacaExistente(DynamicVO vo, DynamicVO oldVO) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		if (vo.asInt("CODMOTPRINC") > 0 && vo.asInt("CODMOTPRINC") != oldVO.asInt("CODMOTPRINC")) {
			Collection<DynamicVO> composicoes = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsComposicao", "(this.CODMOTPRINC = ? OR this.CODMOTAUX = ?)", new Object[]{vo.asBigDecimal("CODMOTPRINC"), vo.asBigDecimal("CODMOTPRINC")}));

			if (composicoes.size() > 0) {
				DynamicVO composicaoVO = composicoes.iterator().next();
				throw new Exception("Não será possível alterar o 'Cód. Motorista Principal' pois o valor usado já está associado ao veículo com a placa: " + composicaoVO.asString("Veiculo.PLACA"));
			}
		}

		if (vo.asInt("CODMOTAUX") > 0 && vo.asInt("CODMOTAUX") != oldVO.asInt("CODMOTAUX")) {
			Collection<DynamicVO> composicoes = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsComposicao", "(this.CODMOTPRINC = ? OR this.CODMOTAUX = ?)", new Object[]{vo.asBigDecimal("CODMOTAUX"), vo.asBigDecimal("CODMOTAUX")}));

			if (composicoes.size() > 0) {
				DynamicVO composicaoVO = composicoes.iterator().next();
				throw new Exception("Não será possível alterar o 'Cód. Motorista Auxiliar' pois o valor usado já está associado ao veículo com a placa: " + composicaoVO.asString("Veiculo.PLACA"));
			}
		}

		if (vo.asInt("CARRETA1") > 0 && vo.asInt("CARRETA1") != oldVO.asInt("CARRETA1")) {
			Collection<DynamicVO> composicoes = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsComposicao", "(this.CODVEICULO = ? OR this.CARRETA1 = ? OR this.CARRETA2 = ? OR this.CARRETA3 = ?)", new Object[]{vo.asBigDecimal("CARRETA1"), vo.asBigDecimal("CARRETA1"), vo.asBigDecimal("CARRETA1"), vo.asBigDecimal("CARRETA1")}));

			if (composicoes.size() > 0) {
				DynamicVO composicaoVO = composicoes.iterator().next();
				throw new Exception("Não será possível alterar o Carreta 1' pois o valor usado já está associado ao veículo com a placa: " + composicaoVO.asString("Veiculo.PLACA"));
			}
		}

		if (vo.asInt("CARRETA2") > 0 && vo.asInt("CARRETA2") != oldVO.asInt("CARRETA2")) {
			Collection<DynamicVO> composicoes = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsComposicao", "(this.CODVEICULO = ? OR this.CARRETA1 = ? OR this.CARRETA2 = ? OR this.CARRETA3 = ?)", new Object[]{vo.asBigDecimal("CARRETA2"), vo.asBigDecimal("CARRETA2"), vo.asBigDecimal("CARRETA2"), vo.asBigDecimal("CARRETA2")}));

			if (composicoes.size() > 0) {
				DynamicVO composicaoVO = composicoes.iterator().next();
				throw new Exception("Não será possível alterar o Carreta 2' pois o valor usado já está associado ao veículo com a placa: " + composicaoVO.asString("Veiculo.PLACA"));
			}
		}

		if (vo.asInt("CARRETA3") > 0 && vo.asInt("CARRETA3") != oldVO.asInt("CARRETA3")) {
			Collection<DynamicVO> composicoes = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsComposicao", "(this.CODVEICULO = ? OR this.CARRETA1 = ? OR this.CARRETA2 = ? OR this.CARRETA3 = ?)", new Object[]{vo.asBigDecimal("CARRETA3"), vo.asBigDecimal("CARRETA3"), vo.asBigDecimal("CARRETA3"), vo.asBigDecimal("CARRETA3")}));

			if (composicoes.size() > 0) {
				DynamicVO composicaoVO = composicoes.iterator().next();
				throw new Exception("Não será possível alterar o Carreta 3' pois o valor usado já está associado ao veículo com a placa: " + composicaoVO.asString("Veiculo.PLACA"));
			}
		}
	}	
}
