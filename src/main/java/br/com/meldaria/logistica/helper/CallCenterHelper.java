/*
 * Registers an approved CT-e in call center tables and later creates financial titles from its
 * occurrences. incluirCte copies the CT-e header into a TcfCallCenter row under a new SEQ. It also
 * opens an occurrence whose code comes from the TmsOcorrenciaCte row flagged PADRAO = 'S' and,
 * when a transport note exists, copies it into TcfNotasCteCallCenter. gerarAdiantamento and
 * gerarFinanceiro read an occurrence by (SEQ, ID) and use the TmsOcorrenciaCte settings of its
 * code to choose operation type, nature and partner, then write Financeiro rows through
 * incluirFinanceiro. When an advance yields both an expense and a revenue title, gravarAcertoFrete
 * joins them in one freight settlement.
 */
package br.com.meldaria.logistica.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.comercial.ComercialUtils;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;

import org.jdom.Element;

/**
 * Keeps no state besides the facade and JDBC wrapper given to the constructor, so every public
 * method reads and writes the database directly.
 */
public class CallCenterHelper {

	/**
	 * Used for every value-object lookup, default instance and entity creation in this class.
	 */
	private EntityFacade dwfEntityFacade;

	/**
	 * Every NativeSql query here runs on this wrapper; incluirCte closes its session in its
	 * finally block.
	 */
	private JdbcWrapper jdbc;

	public CallCenterHelper(EntityFacade dwfEntityFacade, JdbcWrapper jdbc) {

		this.dwfEntityFacade = dwfEntityFacade;
		this.jdbc = jdbc;
	}

	/**
	 * Registers note nuNota in the call center, using dtNow as the occurrence date and
	 * codUsuLogado as its user. It throws before any insert if the note is not an approved CT-e or
	 * is already registered, and throws after the loop if the header query returned no row.
	 */
	public void incluirCte(BigDecimal nuNota, BigDecimal codUsuLogado, Timestamp dtNow) throws Exception {

		// Accepts the note only with STATUSCTE 'A' or 'S' and STATUSNOTA 'L'; any other
		// combination, or an unknown NUNOTA, gives an empty result.
		Collection<DynamicVO> notasAprovadas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("CabecalhoNota", "this.NUNOTA = ? AND this.STATUSCTE IN ('A', 'S') AND this.STATUSNOTA = 'L'", new Object[] {nuNota}));

		if (notasAprovadas.isEmpty()) {
			throw new Exception("O Nro.Único informado, não é de um CT-e Aprovado ou não é um CT-e.\nFavor revisar o processo.");
		}

		// Blocks a second registration of the same note, matching TcfCallCenter by NUNOTA only.
		Collection<DynamicVO> callCenter = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TcfCallCenter", "this.NUNOTA = ?", new Object[] {nuNota}));

		if (!callCenter.isEmpty()) {
			throw new Exception("O Nro.Único informado já existe na rotina do Call Center.\nFavor revisar o processo.");
		}

		ResultSet rs = null;

		// Set to 1 once a row has been processed; the check after the loop relies on it.
		int count = 0;

		try {

			NativeSql queCte = new NativeSql(jdbc);
			// DISTINCT covers header columns only, so the LEFT JOIN on TGFNCT does not repeat the
			// header once per transport note row.
			queCte.appendSql("SELECT DISTINCT C.NUNOTA, C.NUMNOTA, C.ORDEMCARGA, C.CODPARCDEST, C.DTNEG, C.CODEMP, C.CODEMPNEGOC, C.DTPREVENT, C.CODPARCREMETENTE,");
			queCte.appendSql(" C.CODVEICULO, C.CODPARC, C.CHAVECTE");
			queCte.appendSql(" FROM TGFCAB C");
			queCte.appendSql(" LEFT JOIN TGFNCT N ON C.NUNOTA = N.NUNOTA");
			queCte.appendSql(" WHERE C.NUNOTA = :NUNOTA");
			queCte.setNamedParameter("NUNOTA", nuNota);
			rs = queCte.executeQuery();

			while (rs.next()) {

				Timestamp dtNeg = rs.getTimestamp("DTNEG");
				Timestamp dtPrevent = rs.getTimestamp("DTPREVENT");
				BigDecimal tempoViagem = BigDecimal.ZERO;

				// Travel time stays zero unless both dates exist; otherwise it is the TimeUtils
				// difference between the expected delivery date and the negotiation date.
				if (dtPrevent != null && dtNeg != null) {
					tempoViagem = BigDecimalUtil.valueOf(TimeUtils.getDifference(dtPrevent, dtNeg));
				}

				BigDecimal nuNotaCte = rs.getBigDecimal("NUNOTA");
				BigDecimal codEmp = rs.getBigDecimal("CODEMP");
				BigDecimal ordemCarga = rs.getBigDecimal("ORDEMCARGA");
				BigDecimal codParc = rs.getBigDecimal("CODPARC");
				BigDecimal codParcRemetente = rs.getBigDecimal("CODPARCREMETENTE");
				BigDecimal codParcDest = rs.getBigDecimal("CODPARCDEST");
				BigDecimal codVeiculo = rs.getBigDecimal("CODVEICULO");
				BigDecimal peso = BigDecimal.ZERO;

				// The driver comes from the load order keyed by company and ORDEMCARGA. That load
				// order must exist, because its value object is read directly; an empty driver
				// field yields zero.
				BigDecimal codParcMotOC = buildCodParcMotoristaOC(codEmp, ordemCarga);
				DynamicVO veiculoVO = buildVeiculoVO(codVeiculo);
				DynamicVO parceiroRemVO = buildParceiroVO(codParcRemetente);
				DynamicVO parceiroDestVO = buildParceiroVO(codParcDest);

				NativeSql queMaxSeq = new NativeSql(jdbc);
				queMaxSeq.appendSql(" SELECT MAX(SEQ)");
				queMaxSeq.appendSql(" FROM TCFCAL");

				ResultSet rsSet = queMaxSeq.executeQuery();

				// SEQ is MAX(SEQ)+1 over all of TCFCAL. With a maximum of 41 the row gets 42; on
				// an empty table MAX yields null, getValueOrZero turns it into 0 and SEQ starts at
				// 1. The same SEQ keys the occurrence and note rows below.
				BigDecimal seq = BigDecimal.ONE;
				if (rsSet.next()) {
					seq = BigDecimalUtil.getValueOrZero(rsSet.getBigDecimal(1)).add(seq);
				}

				// Weight is the sum of TGFNCT rows for this note and destination. When none match,
				// SUM returns null and PESO is stored as null rather than the zero default.
				NativeSql quePesoConhecimento = new NativeSql(jdbc);

				quePesoConhecimento.appendSql(" SELECT SUM(PESO)");
				quePesoConhecimento.appendSql(" FROM TGFNCT");
				quePesoConhecimento.appendSql(" WHERE NUNOTA = ?");
				quePesoConhecimento.appendSql(" AND CODPARCDEST = ?");

				quePesoConhecimento.addParameter(nuNotaCte);
				quePesoConhecimento.addParameter(codParcDest);
				
				ResultSet rsPesoCt = quePesoConhecimento.executeQuery();

				if (rsPesoCt.next()) {
					peso = rsPesoCt.getBigDecimal(1);
				}

				// The default instance supplies every column not set below; STATUS and STATUSFEC
				// both start as ABERTO.
				DynamicVO callCenterVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("TcfCallCenter");

				callCenterVO.setProperty("SEQ", seq);
				callCenterVO.setProperty("MANIFESTO", ordemCarga);
				callCenterVO.setProperty("CTE", rs.getBigDecimal("NUMNOTA"));
				callCenterVO.setProperty("CODDESTINATARIO", codParcDest);
				callCenterVO.setProperty("DTCTE", dtNeg);
				callCenterVO.setProperty("STATUS", "ABERTO");
				callCenterVO.setProperty("FILIAL", codEmp);
				callCenterVO.setProperty("UNIDADE", rs.getBigDecimal("CODEMPNEGOC"));
				callCenterVO.setProperty("DTNEG", dtNeg);
				callCenterVO.setProperty("DTPREVENT", dtPrevent);
				callCenterVO.setProperty("TEMPOVIAGEM", tempoViagem);
				callCenterVO.setProperty("CODPARCREMETENTE", codParcRemetente);
				callCenterVO.setProperty("CODPARCDESTINATARIO", codParcDest);
				callCenterVO.setProperty("CODCIDREM", parceiroRemVO.asBigDecimalOrZero("CODCID"));
				callCenterVO.setProperty("CODCIDDES", parceiroDestVO.asBigDecimalOrZero("CODCID"));
				callCenterVO.setProperty("CODPARCANTT", veiculoVO.asBigDecimalOrZero("CODPARCPROPANTT"));
				callCenterVO.setProperty("CODPARCMOTORISTA", codParcMotOC);
				callCenterVO.setProperty("CODVEICULO", codVeiculo);
				// PLACA receives the vehicle code, and gerarFinanceiro later reads PLACA as
				// CODVEICULO to find the vehicle's ANTT owner.
				callCenterVO.setProperty("PLACA", codVeiculo);
				callCenterVO.setProperty("CARRETA1", veiculoVO.asBigDecimalOrZero("CODVEI1"));
				callCenterVO.setProperty("CARRETA2", veiculoVO.asBigDecimalOrZero("CODVEI2"));
				callCenterVO.setProperty("PESO", peso);
				callCenterVO.setProperty("VALORDESCARGA", BigDecimal.ZERO);
				callCenterVO.setProperty("CHAVECTE", rs.getString("CHAVECTE"));
				callCenterVO.setProperty("CODPARCPAGADOR", codParc);
				callCenterVO.setProperty("NUNOTA", nuNotaCte);
				// The user is the lowest CODUSU linked to the paying partner, or null when no link
				// exists.
				callCenterVO.setProperty("CODUSU", buildCodUsuVincParc(codParc));
				callCenterVO.setProperty("NROPEDCLIENTE", "0");
				// RAIZCNPJ receives the paying partner's CGC_CPF formatted by StringUtils, so that
				// partner must exist.
				callCenterVO.setProperty("RAIZCNPJ", buildCgcCpfParceiro(codParc));
				callCenterVO.setProperty("STATUSFEC", "ABERTO");

				dwfEntityFacade.createEntity("TcfCallCenter", (EntityVO) callCenterVO);

				NativeSql queMaxId = new NativeSql(jdbc);
				queMaxId.appendSql(" SELECT MAX(ID)");
				queMaxId.appendSql(" FROM TCFCALOCO");

				ResultSet rsId = queMaxId.executeQuery();

				// The occurrence ID follows the same MAX+1 rule, but over the whole of TCFCALOCO
				// rather than per SEQ. The pair (SEQ, ID) is the key later passed to
				// gerarAdiantamento and gerarFinanceiro.
				BigDecimal ocorrID = BigDecimal.ONE;
				if (rsId.next()) {
					ocorrID = BigDecimalUtil.getValueOrZero(rsId.getBigDecimal(1)).add(ocorrID);
				}

				Collection<DynamicVO> ocorrenciasCte = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsOcorrenciaCte", "this.PADRAO = 'S'"));

				// Stays zero when no TmsOcorrenciaCte row is flagged PADRAO = 'S'; otherwise the
				// first one found is used.
				BigDecimal nuOcorrencia = BigDecimal.ZERO;

				if (!ocorrenciasCte.isEmpty()) {

					DynamicVO ocorrenciaCteVO = (DynamicVO) ocorrenciasCte.iterator().next();

					nuOcorrencia = ocorrenciaCteVO.asBigDecimalOrZero("NUOCOR");
				}

				DynamicVO ocorrenciasVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("TcfOcorrenciasCallCenter");

				ocorrenciasVO.setProperty("SEQ", seq);
				ocorrenciasVO.setProperty("ID", ocorrID);
				ocorrenciasVO.setProperty("CODOCORRENCIA", nuOcorrencia);
				ocorrenciasVO.setProperty("DTOCORRENCIA", dtNow);
				ocorrenciasVO.setProperty("CODVEICULO", codVeiculo);
				ocorrenciasVO.setProperty("CODPARCMOT", codParcMotOC);
				// The occurrence starts with SITUACAO 1, STATUS PENDENTE and FLAGPROC 0. It
				// carries the vehicle, driver and ANTT owner resolved above, which the financial
				// methods read back.
				ocorrenciasVO.setProperty("SITUACAO", "1");
				ocorrenciasVO.setProperty("CODUSU", codUsuLogado);
				ocorrenciasVO.setProperty("CODPARCANTT", veiculoVO.asBigDecimalOrZero("CODPARCPROPANTT"));
				ocorrenciasVO.setProperty("STATUS", "PENDENTE");
				ocorrenciasVO.setProperty("FLAGPROC", BigDecimal.ZERO);

				dwfEntityFacade.createEntity("TcfOcorrenciasCallCenter", (EntityVO) ocorrenciasVO);

				// Only the first transport note for this CT-e and destination is copied; when none
				// exists, no TcfNotasCteCallCenter row is created.
				Collection<DynamicVO> notaConhecimentoTransporte = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("NotaConhecimentoTransporte", "this.NUNOTA = ? AND this.CODPARCDEST = ?", new Object[] { nuNotaCte, codParcDest }));

				if (!notaConhecimentoTransporte.isEmpty()) {

					DynamicVO notaConhecimentoVO = (DynamicVO) notaConhecimentoTransporte.iterator().next();

					NativeSql queMaxIdNCte = new NativeSql(jdbc);
					queMaxIdNCte.appendSql(" SELECT MAX(ID)");
					queMaxIdNCte.appendSql(" FROM TCFCALNCTE");

					ResultSet rsIdNCte = queMaxIdNCte.executeQuery();

					// The ID is MAX(ID)+1 over TCFCALNCTE, computed the same way as the occurrence
					// ID.
					BigDecimal nCteID = BigDecimal.ONE;
					if (rsIdNCte.next()) {
						nCteID = BigDecimalUtil.getValueOrZero(rsIdNCte.getBigDecimal(1)).add(nCteID);
					}

					DynamicVO notaCteVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("TcfNotasCteCallCenter");

					notaCteVO.setProperty("SEQ", seq);
					notaCteVO.setProperty("ID", nCteID);
					notaCteVO.setProperty("NUMNOTA", notaConhecimentoVO.asBigDecimal("NUMERO"));
					notaCteVO.setProperty("DTNEG", notaConhecimentoVO.asTimestamp("DTEMISSAO"));
					notaCteVO.setProperty("PESO", notaConhecimentoVO.asBigDecimalOrZero("PESO"));
					notaCteVO.setProperty("NUNOTA", notaConhecimentoVO.asBigDecimal("NUNOTA"));
					notaCteVO.setProperty("CHAVECTE", notaConhecimentoVO.asString("CHAVENFE"));
					notaCteVO.setProperty("CODPARCDEST", notaConhecimentoVO.asString("CODPARCDEST"));

					dwfEntityFacade.createEntity("TcfNotasCteCallCenter", (EntityVO) notaCteVO);
				}
				count = 1;
			}

			// Reached with count 0 only when the header query returned no row, meaning nothing was
			// written.
			if (count == 0) {
				throw new Exception("Nenhum registro inserido!");
			}

		} finally {
			// Runs on success and on failure, ending the session of the wrapper given to the
			// constructor.
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Creates advance titles for occurrence (seq, id) and returns a retorno element with NUFINDESP
	 * and/or NUFINREC attributes. An unknown occurrence or occurrence code returns the element
	 * without attributes and writes nothing.
	 */
	public Element gerarAdiantamento(BigDecimal seq, BigDecimal id, BigDecimal codUsuLogado, Timestamp dtNow) throws Exception {

		Element xmlRetorno = new Element("retorno");

		DynamicVO ocorrCallCenterVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TcfOcorrenciasCallCenter", new Object[] {seq, id});

		if (ocorrCallCenterVO != null) {

			// The OrZero reads keep both partners non-null, so buildCodParcCall takes its
			// vehicle-type branch when the partner type is M.
			BigDecimal codParcMotorista = ocorrCallCenterVO.asBigDecimalOrZero("CODPARCMOT");
			BigDecimal codParcAntt = ocorrCallCenterVO.asBigDecimalOrZero("CODPARCANTT");

			DynamicVO veiculoVO = buildVeiculoVO(ocorrCallCenterVO.asBigDecimal("CODVEICULO"));

			BigDecimal codTipVeiculo = BigDecimal.ZERO;

			// A missing vehicle leaves the vehicle type at zero.
			if (veiculoVO != null) {
				codTipVeiculo = veiculoVO.asBigDecimalOrZero("CODTIPVEI");
			}

			BigDecimal nuOcorr = ocorrCallCenterVO.asBigDecimalOrZero("CODOCORRENCIA");

			DynamicVO ocorrCteVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsOcorrenciaCte", new Object[] {nuOcorr});

			if (ocorrCteVO != null) {

				BigDecimal nuFinDesp = BigDecimal.ZERO;
				BigDecimal nuFinRec = BigDecimal.ZERO;

				BigDecimal codTipOperRec = ocorrCteVO.asBigDecimal("CODTIPOPERREC");
				BigDecimal codTipOperDes = ocorrCteVO.asBigDecimal("CODTIPOPERDESP");
				BigDecimal codNatRec = ocorrCteVO.asBigDecimal("CODNATREC");
				BigDecimal codNatDesp = ocorrCteVO.asBigDecimal("CODNATDESP");

				String tipParcRec = ocorrCteVO.asString("TIPPARCREC");
				String tipParcDesp = ocorrCteVO.asString("TIPPARCDESP");

				String gerFinRec = ocorrCteVO.asString("GERFINREC");
				String gerFinDesp = ocorrCteVO.asString("GERFINDESP");

				// Every TcfCallCenter row with this SEQ is processed; incluirCte gives each row it
				// creates its own SEQ.
				Collection<DynamicVO> callCenter = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TcfCallCenter", "this.SEQ = ?", new Object[] {seq}));

				for (DynamicVO callCenterVO : callCenter) {

					BigDecimal codParcDes = BigDecimal.ZERO;
					BigDecimal codParcRec = BigDecimal.ZERO;

					// Both partners are resolved before the GERFIN flags are checked, so an
					// invalid TIPPARC on either side throws even when that side generates nothing.
					codParcDes = buildCodParcCall(tipParcDesp, callCenterVO, codTipVeiculo, codParcMotorista, codParcAntt);
					codParcRec = buildCodParcCall(tipParcRec, callCenterVO, codTipVeiculo, codParcMotorista, codParcAntt);

					if ("S".equals(gerFinDesp)) {

						if (codTipOperDes == null) {
							throw new Exception("Ocorrências do CT-e marcado para gerar financeiro de Despesa, mas não foi informado nenhuma TOP de Despesa.");
						}
						// -1 marks an expense title and 1 a revenue title in RECDESP. true makes
						// incluirFinanceiro mark the title as an advance with DESDOBDUPL ZZ.
						nuFinDesp = incluirFinanceiro(-1, codParcDes, codTipOperDes, codTipVeiculo, codNatDesp, codUsuLogado, seq, id, dtNow, callCenterVO, ocorrCallCenterVO, veiculoVO, true);
						// Set once per row, so with several rows the attribute ends up holding the
						// last title number.
						XMLUtils.setAttibuteValue(xmlRetorno, "NUFINDESP", nuFinDesp);
					}

					if ("S".equals(gerFinRec)) {

						if (codTipOperRec == null) {
							throw new Exception("Ocorrências do CT-e marcado para gerar financeiro de Receita, mas não foi informado nenhuma TOP de Receita.");
						}
						nuFinRec = incluirFinanceiro(1, codParcRec, codTipOperRec, codTipVeiculo, codNatRec, codUsuLogado, seq, id, dtNow, callCenterVO, ocorrCallCenterVO, veiculoVO, true);
						XMLUtils.setAttibuteValue(xmlRetorno, "NUFINREC", nuFinRec);
					}
				}
				// A settlement needs both titles: if only GERFINDESP is S, nuFinRec stays 0 and no
				// AcertoFrete is written. The values used are those left by the last loop pass.
				if (nuFinDesp.intValue() > 0 && nuFinRec.intValue() > 0) {
					gravarAcertoFrete(nuFinDesp, nuFinRec, codUsuLogado, dtNow);
				}
			}
		}
		return xmlRetorno;
	}

	/**
	 * Joins an expense title and a revenue title under one new settlement number. Sequence 1
	 * points at the expense title and sequence 2 at the revenue title, and both TGFFIN rows then
	 * get that number.
	 */
	private void gravarAcertoFrete(BigDecimal nuFinDesp, BigDecimal nuFinRec, BigDecimal codUsuarioLogado, Timestamp dataHoraAlteracao) throws Exception {
		
		DynamicVO acertoFreteVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("AcertoFrete");
		// ComercialUtils supplies the number, and both AcertoFrete rows share it.
		BigDecimal nuFree = ComercialUtils.getProximoNumeroAcertoFrete(dwfEntityFacade);
		
		acertoFreteVO.setProperty("NUACERTO", nuFree);
		acertoFreteVO.setProperty("SEQUENCIA", BigDecimal.ONE);
		acertoFreteVO.setProperty("TIPACERTO", "A");
		acertoFreteVO.setProperty("NUFIN", nuFinDesp);
		acertoFreteVO.setProperty("CODUSU", codUsuarioLogado);
		acertoFreteVO.setProperty("DHALTER", dataHoraAlteracao);

		dwfEntityFacade.createEntity("AcertoFrete", (EntityVO) acertoFreteVO);

		DynamicVO newAcertoFreteVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("AcertoFrete");

		// Copying the saved row keeps NUACERTO, TIPACERTO, user and time identical; only SEQUENCIA
		// and NUFIN are overridden next.
		ValueObjectManager.getSingleton().copyValueObject(acertoFreteVO, newAcertoFreteVO);

		newAcertoFreteVO.setProperty("SEQUENCIA", new BigDecimal(2));
		newAcertoFreteVO.setProperty("NUFIN", nuFinRec);

		dwfEntityFacade.createEntity("AcertoFrete", (EntityVO) newAcertoFreteVO);
		
		// Tags both titles with the settlement number. For example, settlement 15 sets NUCOMPENS
		// and NUMDUPL to 15 on the expense NUFIN and on the revenue NUFIN.
		NativeSql sqlUpdateFin = new NativeSql(jdbc);
		sqlUpdateFin.appendSql("UPDATE TGFFIN SET NUCOMPENS = :NUFRE, NUMDUPL = :NUFRE");
		sqlUpdateFin.appendSql(" WHERE NUFIN IN (:NUFIND, :NUFINR)");
		sqlUpdateFin.setNamedParameter("NUFRE", nuFree);
		sqlUpdateFin.setNamedParameter("NUFIND", nuFinDesp);
		sqlUpdateFin.setNamedParameter("NUFINR", nuFinRec);
		
		sqlUpdateFin.executeUpdate();
	}

	/**
	 * Creates one title for occurrence (seq, id). recDesp 1 selects the revenue settings of its
	 * occurrence code and any other value selects the expense settings; recDesp is also stored as
	 * RECDESP. isDesconto bills the paying partner instead of the vehicle side. Returns retorno
	 * with NUFIN, or without it when the occurrence does not exist.
	 */
	public Element gerarFinanceiro(int recDesp, BigDecimal seq, BigDecimal id, BigDecimal codUsuLogado, Timestamp dtNow, boolean isDesconto) throws Exception {

		Element xmlRetorno = new Element("retorno");

		DynamicVO ocorrCallCenterVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TcfOcorrenciasCallCenter", new Object[] {seq, id});

		if (ocorrCallCenterVO != null) {

			BigDecimal nuOcorr = ocorrCallCenterVO.asBigDecimal("CODOCORRENCIA");

			DynamicVO veiculoVO = buildVeiculoVO(ocorrCallCenterVO.asBigDecimal("CODVEICULO"));

			// Found by NUOCOR. If nothing matches, geraFin stays empty and the method throws
			// further down, after the partner has been resolved.
			Collection<DynamicVO> ocorrenciasCte = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsOcorrenciaCte", "this.NUOCOR = ?", new Object[] {nuOcorr}));

			BigDecimal codTipOperFin = BigDecimal.ZERO;
			BigDecimal codNat = BigDecimal.ZERO;

			String tipParc = "";
			String geraFin = "";
			
			boolean isReceita = (recDesp == 1);

			if (!ocorrenciasCte.isEmpty()) {

				DynamicVO ocorrenciaCteVO = (DynamicVO) ocorrenciasCte.iterator().next();

				if (isReceita) {
					tipParc = ocorrenciaCteVO.asString("TIPPARCREC");
					geraFin = ocorrenciaCteVO.asString("GERFINREC");
					codTipOperFin = ocorrenciaCteVO.asBigDecimal("CODTIPOPERREC");
					codNat = ocorrenciaCteVO.asBigDecimal("CODNATREC");

				} else {
					tipParc = ocorrenciaCteVO.asString("TIPPARCDESP");
					geraFin = ocorrenciaCteVO.asString("GERFINDESP");
					codTipOperFin = ocorrenciaCteVO.asBigDecimal("CODTIPOPERDESP");
					codNat = ocorrenciaCteVO.asBigDecimal("CODNATDESP");
				}
			}

			Collection<DynamicVO> callCenter = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TcfCallCenter", "this.SEQ = ?", new Object[] {seq}));

			// Expects a call center row for this SEQ; an empty result makes next() throw
			// NoSuchElementException.
			DynamicVO callCenterVO = (DynamicVO) callCenter.iterator().next();

			BigDecimal codParcCall = BigDecimal.ZERO;
			BigDecimal codTipVei = BigDecimal.ZERO;
			BigDecimal codParc = BigDecimal.ZERO;

			if (isDesconto) {

				// Discount titles go to the paying partner; a zero or missing payer aborts.
				codParcCall = callCenterVO.asBigDecimalOrZero("CODPARCPAGADOR");

				if (codParcCall.intValue() == 0) {
					throw new Exception("Parceiro Pagador não informado no Call Center.");
				}

			} else {

				// Looks up the vehicle stored in PLACA together with its ANTT owner partner; no
				// match leaves both type and partner at zero.
				NativeSql queCte = new NativeSql(jdbc);
				queCte.appendSql("SELECT PAR.CODPARC, VEI.CODTIPVEI");
				queCte.appendSql(" FROM TGFVEI VEI, TGFPAR PAR");
				queCte.appendSql(" WHERE VEI.CODVEICULO = :CODVEICULO");
				queCte.appendSql(" AND VEI.CODPARCPROPANTT = PAR.CODPARC");
				queCte.setNamedParameter("CODVEICULO", callCenterVO.asBigDecimal("PLACA"));

				ResultSet rs = queCte.executeQuery();

				if (rs.next()) {
					codTipVei = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("CODTIPVEI"));
					codParc = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("CODPARC"));
				}

				rs.close();

				// Vehicle type 1 applies the TIPPARC rule without vehicle data, so an M partner
				// comes from the call center's CODPARCMOTORISTA. Any other type bills the ANTT
				// owner: type 2 with owner 350 gives partner 350, and a missing vehicle gives
				// zero.
				if (codTipVei.intValue() == 1) {
					codParcCall = buildCodParcCall(tipParc, callCenterVO);
				} else {
					codParcCall = codParc;
				}
			}

			// Both branches require GERFIN S and an operation type. When the flag is not S, or no
			// configuration was found, the generic error is thrown.
			if (isReceita && "S".equals(geraFin)) {

				if (codTipOperFin == null) {
					throw new Exception("Ocorrências do CT-e marcado para gerar financeiro de Receita, mas não foi informado nenhuma TOP de Receita.");
				}
			} else if (!isReceita && "S".equals(geraFin)) {

				if (codTipOperFin == null) {
					throw new Exception("Ocorrências do CT-e marcado para gerar financeiro de Receita, mas não foi informado nenhuma TOP de Receita.");
				}

			} else {
				throw new Exception("Não foi possível gerar o financeiro, verifique se em Ocorrências do CTe, está marcado Gerar, e se possui a Top configurada.");
			}

			// isAdiantamento is false here, so DESDOBDUPL keeps its default.
			XMLUtils.setAttibuteValue(xmlRetorno, "NUFIN", incluirFinanceiro(recDesp, codParcCall, codTipOperFin, codTipVei, codNat, codUsuLogado, seq, id, dtNow, callCenterVO, ocorrCallCenterVO, veiculoVO, false));
		}

		return xmlRetorno;
	}

	/**
	 * Resolves the partner without vehicle data; for M this means the call center's
	 * CODPARCMOTORISTA.
	 */
	private BigDecimal buildCodParcCall(String tipParc, DynamicVO callCenterVO) throws Exception {

		return buildCodParcCall(tipParc, callCenterVO, null, null, null);
	}

	/**
	 * Maps TIPPARC to a partner of the call center row: R gives the sender, D gives
	 * CODDESTINATARIO, and M gives the driver or ANTT owner. Any other value, including null,
	 * throws. Example: type 1 with codParcMotorista 0 falls back to the call center's
	 * CODPARCMOTORISTA, while type 3 uses codParcAntt.
	 */
	private BigDecimal buildCodParcCall(String tipParc, DynamicVO callCenterVO, BigDecimal codTipVeiculo, BigDecimal codParcMotorista, BigDecimal codParcAntt) throws Exception {

		BigDecimal codParcCall = null;

		if ("R".equals(tipParc)) {

			codParcCall = callCenterVO.asBigDecimalOrZero("CODPARCREMETENTE");

			if (codParcCall.intValue() == 0) {
				throw new Exception("Parceiro Remetente não informado no Call Center.");
			}

		} else if ("D".equals(tipParc)) {

			codParcCall = callCenterVO.asBigDecimalOrZero("CODDESTINATARIO");

			if (codParcCall.intValue() == 0) {
				throw new Exception("Parceiro Destinatário não informado no Call Center.");
			}

		} else if ("M".equals(tipParc)) {

			if (codTipVeiculo != null && codTipVeiculo != null && codParcAntt != null) {

				if (codTipVeiculo.intValue() == 1) {

					codParcCall = (codParcMotorista.intValue() > 0) ? codParcMotorista : callCenterVO.asBigDecimal("CODPARCMOTORISTA");

				} else if (codTipVeiculo.intValue() == 2 || codTipVeiculo.intValue() == 3) {
					codParcCall = codParcAntt;
				}

			} else {

				codParcCall = callCenterVO.asBigDecimalOrZero("CODPARCMOTORISTA");
			}

			// A zero driver or owner is rejected the same way as a missing one.
			if (codParcCall.intValue() == 0) {
				throw new Exception("Parceiro Motorista não informado no Call Center.");
			}

		} else {
			throw new Exception("Parceiro não informado no Call Center.");
		}

		return codParcCall;
	}

	/**
	 * Writes one Financeiro row whose negotiation, movement, due, entry and change dates are all
	 * dtNow, and returns its NUFIN as read back from the persisted entity. The amount is the
	 * occurrence's VLRADIANTAMENTO. Company, note, load order and vehicle come from the call
	 * center row.
	 */
	private BigDecimal incluirFinanceiro(int recDesp, BigDecimal codParc, BigDecimal codTipoper, BigDecimal codTipVeiculo, BigDecimal codNat, BigDecimal codUsuLogado, BigDecimal seq, BigDecimal id, Timestamp dtNow, DynamicVO callCenterVO, DynamicVO ocorrCallCenterVO, DynamicVO veiculoVO, boolean isAdiantamento) throws Exception {

		NativeSql sqlNufin = new NativeSql(jdbc);
		sqlNufin.appendSql("SELECT MAX(NUFIN) FROM TGFFIN");
		ResultSet rsNufin = sqlNufin.executeQuery();

		// The next NUFIN is MAX(NUFIN)+1 over TGFFIN; for example 9000 becomes 9001, and an empty
		// table gives 1.
		BigDecimal nufin = BigDecimal.ONE;

		if (rsNufin.next()) {
			nufin = BigDecimalUtil.getValueOrZero(rsNufin.getBigDecimal(1)).add(nufin);
		}

		// Throws NoSuchElementException, before anything is written, when codTipoper has no
		// version up to dtNow.
		DynamicVO topVO = buildTopVO(codTipoper, dtNow);

		DynamicVO finVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Financeiro");

		finVO.setProperty("NUFIN", nufin);
		finVO.setProperty("CODEMP", callCenterVO.asBigDecimal("FILIAL"));
		finVO.setProperty("NUMNOTA", callCenterVO.asBigDecimal("CTE"));
		finVO.setProperty("SERIENOTA", "0");
		finVO.setProperty("DTNEG", dtNow);
		finVO.setProperty("DHMOV", dtNow);
		finVO.setProperty("DTVENCINIC", dtNow);
		finVO.setProperty("DTVENC", dtNow);
		finVO.setProperty("CODPARC", codParc);
		finVO.setProperty("CODTIPOPER", topVO.asBigDecimal("CODTIPOPER"));
		// Both fields come from the same TOP row, so DHTIPOPER names the version selected for
		// dtNow.
		finVO.setProperty("DHTIPOPER", topVO.asTimestamp("DHALTER"));
		// Requires a vehicle value object, because the cost center is read from it.
		finVO.setProperty("CODCENCUS", veiculoVO.asBigDecimal("CODCENCUS"));
		finVO.setProperty("CODTIPTIT", BigDecimalUtil.valueOf(2L));
		finVO.setProperty("CODCTABCOINT", BigDecimal.ZERO);
		finVO.setProperty("CODBCO", BigDecimal.ZERO);
		finVO.setProperty("HISTORICO", ocorrCallCenterVO.asString("OBSERVACAO"));
		finVO.setProperty("VLRDESDOB", ocorrCallCenterVO.asBigDecimalOrZero("VLRADIANTAMENTO"));
		finVO.setProperty("TIPMULTA", "1");
		finVO.setProperty("RECDESP", BigDecimalUtil.valueOf(recDesp));
		finVO.setProperty("PROVISAO", "N");
		finVO.setProperty("ORIGEM", "F");
		finVO.setProperty("TIPMARCCHEQ", "A");
		finVO.setProperty("DTENTSAI", dtNow);
		finVO.setProperty("DTALTER", dtNow);
		finVO.setProperty("ORDEMCARGA", callCenterVO.asBigDecimal("MANIFESTO"));
		finVO.setProperty("CODVEICULO", callCenterVO.asBigDecimal("CODVEICULO"));
		finVO.setProperty("CODUSU", codUsuLogado);
		finVO.setProperty("SEQ_OCORR", seq);
		finVO.setProperty("ID_OCORR", id);
		finVO.setProperty("CODNAT", codNat);
		
		// Only advances are marked with DESDOBDUPL ZZ.
		if(isAdiantamento) {
			finVO.setProperty("DESDOBDUPL", "ZZ");
		}
		
		PersistentLocalEntity persistent = dwfEntityFacade.createEntity("Financeiro", (EntityVO) finVO);

		// Reads back the stored value object, so the returned NUFIN reflects what the entity layer
		// saved.
		finVO = (DynamicVO) persistent.getValueObject();

		return finVO.asBigDecimal("NUFIN");
	}

	private DynamicVO buildParceiroVO(BigDecimal codParc) throws Exception {

		return (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] {codParc});
	}

	/**
	 * Shared by all three public methods for the ANTT owner, trailers, vehicle type and cost
	 * center.
	 */
	private DynamicVO buildVeiculoVO(BigDecimal codVeiculo) throws Exception {

		return (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", new Object[] {codVeiculo});
	}

	/**
	 * Returns the driver of load order (codEmp, ordemCarga), or zero when that field is empty.
	 */
	private BigDecimal buildCodParcMotoristaOC(BigDecimal codEmp, BigDecimal ordemCarga) throws Exception {

		DynamicVO ordemCargaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemCarga", new Object[] {codEmp, ordemCarga});

		return ordemCargaVO.asBigDecimalOrZero("CODPARCMOTORISTA");
	}

	private String buildCgcCpfParceiro(BigDecimal codParc) throws Exception {

		DynamicVO parceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] {codParc});

		return StringUtils.formataCgcCpf(parceiroVO.asString("CGC_CPF"));
	}

	/**
	 * Finds the lowest user linked to the partner through TCFPARCVINC and TCFVINCPARC. MIN without
	 * GROUP BY always returns one row, so the zero default is replaced, and the result is null
	 * when no link exists.
	 */
	private BigDecimal buildCodUsuVincParc(BigDecimal codParc) throws Exception {

		BigDecimal codUsu = BigDecimal.ZERO;

		NativeSql queUserVinc = new NativeSql(jdbc);

		queUserVinc.appendSql(" SELECT MIN(V.CODUSU)");
		queUserVinc.appendSql(" FROM TCFVINCPARC V");
		queUserVinc.appendSql(" INNER JOIN TCFPARCVINC P ON (P.ID = V.ID)");
		queUserVinc.appendSql(" WHERE P.CODPARC = ?");
		queUserVinc.addParameter(codParc);

		ResultSet rs = null;

		try {
			rs = queUserVinc.executeQuery();
			if (rs.next()) {
				codUsu = rs.getBigDecimal(1);
			}
		} finally {
			// Closes only the result set; the wrapper session stays open for the caller.
			JdbcUtils.closeResultSet(rs);
		}

		return codUsu;
	}
	
	// Busca a versão da TOP vigente na data informada
	private DynamicVO buildTopVO(BigDecimal codTipOper, Timestamp dtNow) throws Exception {
		
		// The subquery picks the latest DHALTER not after dtNow. With versions at t1 < t2 and
		// dtNow between them, t1 is chosen; a dtNow earlier than every version finds nothing.
		FinderWrapper finder = new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ? AND this.DHALTER = (SELECT MAX(T.DHALTER) FROM TGFTOP T WHERE T.CODTIPOPER = this.CODTIPOPER AND T.DHALTER <= ?) ", new Object[] {codTipOper, dtNow});		
		finder.setIgnoreEntityCriteria(true);
		Collection<DynamicVO> tops = dwfEntityFacade.findByDynamicFinderAsVO(finder);
		// Only the first row is used; an empty result throws NoSuchElementException.
		DynamicVO topVO = (DynamicVO) tops.iterator().next();
		
		return topVO;
	}
}
