/*
 * Before a record loads, adds totals computed from its NUNOTA: summed note value, weight and
 * volume count from TGFNCT, and summed cubic metres plus the greatest load number from TMSNOTAS.
 * Both queries share one JDBC wrapper inside a session that finally closes.
 */
package br.com.meldaria.logistica.dynaform;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.sql.ResultSet;
import java.util.ArrayList;

public class ForamcaoCargaCteCrudListener extends CRUDServiceListenerAdapter {

    private static final String FIELD_NAME_VLRNOTAS = "VLRNOTAS";
	private static final String FIELD_NAME_PESOTOT = "PESOBRUTO";
	private static final String FIELD_NAME_QTDVOL = "QTDVOL";
	private static final String FIELD_NAME_QTDM3 = "QTDM3";
	private static final String FIELD_NAME_NROCARGA = "NROCARGA";

	public ForamcaoCargaCteCrudListener() {
		// standAloneColumns is inherited from the adapter; it is filled with four of the five
		// property names that beforeLoadRecord sets.
		this.standAloneColumns = new ArrayList<>();
		this.standAloneColumns.add(FIELD_NAME_VLRNOTAS);
		this.standAloneColumns.add(FIELD_NAME_QTDVOL);
		this.standAloneColumns.add(FIELD_NAME_QTDM3);
		this.standAloneColumns.add(FIELD_NAME_NROCARGA);
		
	}

	@Override
	public void beforeLoadRecord(DynamicVO cabVO) throws Exception {
		
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try{
			
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			// Enabled before any setProperty call so the computed values can be attached as
			// transient properties.
			cabVO.setAceptTransientProperties(true);
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT SUM(VLRNOTA), SUM(PESO), SUM(QTDVOL)");
			sql.appendSql(" FROM TGFNCT ");
			sql.appendSql(" WHERE NUNOTA = ?");
			sql.addParameter(cabVO.asBigDecimal("NUNOTA"));
			ResultSet rs = sql.executeQuery();
			// An aggregate without GROUP BY yields one row even when no TGFNCT row matches, so the
			// properties are then set to null rather than skipped.
			if(rs.next()) {
				cabVO.setProperty(FIELD_NAME_VLRNOTAS, rs.getBigDecimal(1));
				cabVO.setProperty(FIELD_NAME_PESOTOT, rs.getBigDecimal(2));
				cabVO.setProperty(FIELD_NAME_QTDVOL, rs.getBigDecimal(3));
			}
			rs.close();
			sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT SUM(QTDM3), MAX(NROCARGA)");
			sql.appendSql(" FROM TMSNOTAS ");
			sql.appendSql(" WHERE NUNOTACTE = ?");
			sql.addParameter(cabVO.asBigDecimal("NUNOTA"));
			rs = sql.executeQuery();
			if(rs.next()) {
				cabVO.setProperty(FIELD_NAME_QTDM3, rs.getBigDecimal(1));
				// The load number is read as text; if several TMSNOTAS rows share the note, MAX
				// keeps the greatest.
				cabVO.setProperty(FIELD_NAME_NROCARGA, rs.getString(2));
			}
			rs.close();
			
		} catch(Exception e) {
			// Rethrows as a model exception; the finally block still closes the wrapper and
			// session.
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

}
