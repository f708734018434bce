/*
 * Runs a scheduled check over the active maintenance plans and the vehicles linked to them. It
 * picks the vehicles whose mileage, or the days since their last service order or inclusion date,
 * fall within the plan's tolerance. For each plan it then either opens service orders or only
 * lists the vehicles, and queues one HTML notification email per plan. onTime holds a named lock
 * and a low-priority session, and podeExecutar gates the run by a stored next-run date that
 * salvaProximaExecucao moves to tomorrow at the end. Candidates are grouped by plan number, then
 * each vehicle is kept only in its lowest-PRIOPLANO plans.
 */
package br.com.meldaria.logistica.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.core.JapeSession.TXBlock;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ResourceLock;
import com.meldaria.util.ResourceLock.LockHandle;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

import javax.ejb.FinderException;

/**
 * Stateless job; every run rebuilds its maps from the database, so no field but the constants
 * carries data between calls.
 */
public class GestaoFrotasJob {

	/**
	 * Name under which onTime takes its lock; the handle is released in the outer finally whether
	 * the run succeeds, returns early or fails.
	 */
	private static final String RESOURCE_LOCK_ID = "br.com.meldaria.logistica.model.services.GestaoFrotasJobBean";
	
	/**
	 * CHAVE of the ParametroSistema row, keyed together with a zero second part, that stores the
	 * next run time; podeExecutar reads it and salvaProximaExecucao writes it.
	 */
	private static final String CHAVE_EXECUCAO = "TCFEXECMANPREV";
	/**
	 * When the config's TIPOKMBASE equals this, the order lookups below filter by vehicle only,
	 * counting orders of every plan; otherwise they also filter by the plan's NUPLANO.
	 */
	private static final String TODA_OS = "T";
	
	/**
	 * Entry point for each tick. All exceptions are printed and swallowed here, so the declared
	 * MGEModelException never reaches the caller.
	 */
	public void onTime() throws MGEModelException {
		LockHandle lockHandle = null;
		try {
			lockHandle = ResourceLock.getLock(RESOURCE_LOCK_ID, true);

			SessionHandle hnd = null;
			ServiceContext sctx = null;
			try {
				hnd = JapeSession.open();
				hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
				
				// Returning here still runs both finally blocks, closing the session and releasing
				// the lock, and leaves the stored next-run date untouched.
				if(!podeExecutar(dwfEntityFacade))
					return;
				
				// Single configuration row with primary key 1; it supplies TIPOKMBASE for the
				// order lookups and HREXECPLAMAN for the next run time.
				DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TcfConfiguracao", BigDecimal.ONE);
				
				// Set on the session before abrirOS creates any order; nothing in this method
				// clears it, and the session is closed in the finally.
				JapeSession.putProperty("me.handz.inserindo.os.automaticamente", Boolean.TRUE);
				
				Collection<DynamicVO> manutencoes = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TcfPlanoManutencao", "this.ATIVO = 'S'"));
				// Plan number to the link rows of the vehicles due under that plan. Insertion
				// order is kept, so emails go out in the order the plans were found.
				Map<BigDecimal, Collection<DynamicVO>> planosAbrirOS = new LinkedHashMap<BigDecimal, Collection<DynamicVO>>();
				
				for(DynamicVO manutencaoVO : manutencoes) {
					// Km tolerance is KMHORIMETRO times PERCTOLERANCIA over 100, rounded to whole
					// units: an interval of 10.000 with 5% gives 500.
					BigDecimal toleranciaKm = BigDecimalUtil.getRounded(manutencaoVO.asBigDecimalOrZero("KMHORIMETRO").multiply(manutencaoVO.asBigDecimalOrZero("PERCTOLERANCIA")).divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX), 0);
					// Day tolerance from TEMPO the same way: 180 days with 10% gives 18.
					BigDecimal toleranciaTempo = BigDecimalUtil.getRounded(manutencaoVO.asBigDecimalOrZero("TEMPO").multiply(manutencaoVO.asBigDecimalOrZero("PERCTOLERANCIA")).divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX), 0);
					
					Collection<DynamicVO> veiculos = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TcfManutencaoVeiculo", "this.NUPLANO = ?", new Object[]{manutencaoVO.asBigDecimal("NUPLANO")}));
					
					for(DynamicVO veiculoPlanoVO : veiculos){
						DynamicVO veiculoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", veiculoPlanoVO.asBigDecimal("CODVEICULO"));
						
						// KMACUM is preferred. When its integer part is zero, KMATUAL is used
						// instead.
						BigDecimal kmAtual = veiculoVO.asBigDecimalOrZero("KMACUM");
						if(kmAtual.intValue() == 0)
							kmAtual = veiculoVO.asBigDecimalOrZero("KMATUAL");

						//Se o plano é por km ou km/tempo
						if("K".equals(manutencaoVO.asString("TIPO")) || "KT".equals(manutencaoVO.asString("TIPO"))){
							//Se a kilometragem está zerada, ignora o veículo
							if(kmAtual.intValue() == 0)
								continue;
							
							//Deve repetir
							if("S".equals(manutencaoVO.asString("REPETIR")) && manutencaoVO.asBigDecimalOrZero("KMHORIMETRO").signum() != 0){
								// Starts as the current km and becomes the distance since the last
								// order when an order km is found below.
								BigDecimal vlrControle = kmAtual;
								// In multiple mode kmOS stays null and only qtdOs is filled. In
								// the other mode qtdOs stays zero and only kmOS is filled, which
								// decides the branch taken further down.
								BigDecimal kmOS = null;
								BigDecimal qtdOs = BigDecimal.ZERO;
								// Nearest multiple of KMHORIMETRO to the current km, rounded to
								// whole units. Example: km 19.800 with interval 10.000 gives 1,98
								// rounded to 2, so 20.000. A repeating plan with KMHORIMETRO zero
								// never reaches this division, since the branch above skips it.
								BigDecimal multiploVlrControle = BigDecimalUtil.getRounded(vlrControle.divide(manutencaoVO.asBigDecimalOrZero("KMHORIMETRO"), BigDecimalUtil.MATH_CTX), 0).multiply(manutencaoVO.asBigDecimalOrZero("KMHORIMETRO"));
								
								//Repetir por múltiplo
								if("M".equals(manutencaoVO.asString("TIPOREP"))){
									// Counts orders strictly inside the window around the
									// multiple: multiple 20.000 with tolerance 500 counts orders
									// with KM between 19.500 and 20.500, ends excluded.
									if(TODA_OS.equals(configVO.asString("TIPOKMBASE"))){
										qtdOs = NativeSql.getBigDecimal("COUNT(1)", "TCFOSCAB", "CODVEICULO = ? AND KM > ? AND KM < ?", new Object[]{veiculoPlanoVO.asBigDecimal("CODVEICULO"), multiploVlrControle.subtract(toleranciaKm), multiploVlrControle.add(toleranciaKm)});
									}
									else{
										qtdOs = NativeSql.getBigDecimal("COUNT(1)", "TCFOSCAB", "NUPLANO = ? AND CODVEICULO = ? AND KM > ? AND KM < ?", new Object[]{veiculoPlanoVO.asBigDecimal("NUPLANO"), veiculoPlanoVO.asBigDecimal("CODVEICULO"), multiploVlrControle.subtract(toleranciaKm), multiploVlrControle.add(toleranciaKm)});
									}
								}
								else{
									if(TODA_OS.equals(configVO.asString("TIPOKMBASE"))){
										// Highest km of any order for the vehicle; null when it
										// has none, which getValueOrZero below treats as zero.
										kmOS = NativeSql.getBigDecimal("MAX(KM)", "TCFOSCAB", "CODVEICULO = ?", new Object[]{veiculoPlanoVO.asBigDecimal("CODVEICULO")});
									}
									else{
										kmOS = NativeSql.getBigDecimal("MAX(KM)", "TCFOSCAB", "NUPLANO = ? AND CODVEICULO = ?", new Object[]{veiculoPlanoVO.asBigDecimal("NUPLANO"), veiculoPlanoVO.asBigDecimal("CODVEICULO")});
									}
								}
								
								//Se o plano já foi criado O.S alguma vez
								if(BigDecimalUtil.getValueOrZero(kmOS).intValue() > 0){
									// Due when the distance since the last order is within
									// KMHORIMETRO plus or minus the tolerance. Example: last order
									// at 10.200 and km 20.000 give 9.800, inside 9.500 to 10.500,
									// so the vehicle is added.
									vlrControle = kmAtual.subtract(kmOS);
									//Se a diferença de KM entre controle e a última OS está dentro da tolerância
									if(vlrControle.intValue() >= manutencaoVO.asBigDecimalOrZero("KMHORIMETRO").subtract(toleranciaKm).intValue()
											&& vlrControle.intValue() <= manutencaoVO.asBigDecimalOrZero("KMHORIMETRO").add(toleranciaKm).intValue()){
										// Creates the plan's list on first use. The same idiom
										// repeats in every branch that marks a vehicle.
										Collection<DynamicVO> veiculosAbrirOS = planosAbrirOS.get(manutencaoVO.asBigDecimal("NUPLANO"));
										if(veiculosAbrirOS == null){
											veiculosAbrirOS = new ArrayList<DynamicVO>();
											planosAbrirOS.put(manutencaoVO.asBigDecimal("NUPLANO"), veiculosAbrirOS);
										}
										
										veiculosAbrirOS.add(veiculoPlanoVO);
									}
								}
								//Plano de manutenção não tem OS alguma gerada
								else{
									//Se não possuir OS para o TIPOREP e a diferença de KM entre controle e o múltiplo está dentro da tolerancia
									if(qtdOs.intValue() == 0
											&& vlrControle.intValue() >= multiploVlrControle.subtract(toleranciaKm).intValue()
											&& vlrControle.intValue() <= multiploVlrControle.add(toleranciaKm).intValue()){
										// Reached when no order km is known. The vehicle is due
										// only if no order sits near the multiple and the current
										// km is inside its window: km 19.800 against multiple
										// 20.000 and tolerance 500 qualifies.
										Collection<DynamicVO> veiculosAbrirOS = planosAbrirOS.get(manutencaoVO.asBigDecimal("NUPLANO"));
										if(veiculosAbrirOS == null){
											veiculosAbrirOS = new ArrayList<DynamicVO>();
											planosAbrirOS.put(manutencaoVO.asBigDecimal("NUPLANO"), veiculosAbrirOS);
										}
										
										veiculosAbrirOS.add(veiculoPlanoVO);
									}
								}
							}
							//Não repete
							else if(!"S".equals(manutencaoVO.asString("REPETIR"))){
								// Non-repeating plan: KMHORIMETRO is treated as an absolute km.
								// The vehicle is due when no order lies strictly inside
								// KMHORIMETRO plus or minus the tolerance and the current km is
								// inside that same range.
								BigDecimal qtdOs = null;
								
								//Se tem OS já gerada para essa mesma kilometragem
								if(TODA_OS.equals(configVO.asString("TIPOKMBASE"))){
									qtdOs = NativeSql.getBigDecimal("COUNT(1)", "TCFOSCAB", "CODVEICULO = ? AND KM > ? AND KM < ?", new Object[]{veiculoPlanoVO.asBigDecimal("CODVEICULO"), manutencaoVO.asBigDecimalOrZero("KMHORIMETRO").subtract(toleranciaKm), manutencaoVO.asBigDecimalOrZero("KMHORIMETRO").add(toleranciaKm)});
								}
								else{
									qtdOs = NativeSql.getBigDecimal("COUNT(1)", "TCFOSCAB", "NUPLANO = ? AND CODVEICULO = ? AND KM > ? AND KM < ?", new Object[]{veiculoPlanoVO.asBigDecimal("NUPLANO"), veiculoPlanoVO.asBigDecimal("CODVEICULO"), manutencaoVO.asBigDecimalOrZero("KMHORIMETRO").subtract(toleranciaKm), manutencaoVO.asBigDecimalOrZero("KMHORIMETRO").add(toleranciaKm)});
								}
								
								//Se não possuir O.S gerada anteriormente e a KM atual está dentro da tolerância da KM do plano
								if(BigDecimalUtil.getValueOrZero(qtdOs).intValue() == 0
										&& kmAtual.intValue() >= manutencaoVO.asBigDecimalOrZero("KMHORIMETRO").subtract(toleranciaKm).intValue()
										&& kmAtual.intValue() <= manutencaoVO.asBigDecimalOrZero("KMHORIMETRO").add(toleranciaKm).intValue()){
									Collection<DynamicVO> veiculosAbrirOS = planosAbrirOS.get(manutencaoVO.asBigDecimal("NUPLANO"));
									if(veiculosAbrirOS == null){
										veiculosAbrirOS = new ArrayList<DynamicVO>();
										planosAbrirOS.put(manutencaoVO.asBigDecimal("NUPLANO"), veiculosAbrirOS);
									}
									
									veiculosAbrirOS.add(veiculoPlanoVO);
								}
							}
						}
						
						//Se o plano é por tempo ou km/tempo
						if("T".equals(manutencaoVO.asString("TIPO")) || "KT".equals(manutencaoVO.asString("TIPO"))){
							// Base date is the link's inclusion date with the time cleared. If it
							// is null, a repeating plan can still use the last order date, but a
							// non-repeating plan skips the vehicle.
							Timestamp dataControle = veiculoPlanoVO.asTimestamp("DTINCLUSAO");
							if(dataControle != null)
								dataControle = TimeUtils.clearTime(dataControle);
							
							//Deve repetir
							if("S".equals(manutencaoVO.asString("REPETIR"))){
								Timestamp hoje = new Timestamp(TimeUtils.getToday());
								Timestamp maxDtOS = null;
								if(TODA_OS.equals(configVO.asString("TIPOKMBASE"))){
									// Latest opening date, as a date only, among the matching
									// orders; null when none exist.
									maxDtOS = NativeSql.getTimestamp("MAX(onlyDate(DTABERTURA))", "TCFOSCAB", "CODVEICULO = ?", new Object[]{veiculoPlanoVO.asBigDecimal("CODVEICULO")});
								}
								else{
									maxDtOS = NativeSql.getTimestamp("MAX(onlyDate(DTABERTURA))", "TCFOSCAB", "NUPLANO = ? AND CODVEICULO = ?", new Object[]{veiculoPlanoVO.asBigDecimal("NUPLANO"), veiculoPlanoVO.asBigDecimal("CODVEICULO")});
								}
								
								// A last order date, when one exists, replaces the inclusion date
								// as the base for the next due date.
								if(maxDtOS != null)
									dataControle = TimeUtils.clearTime(maxDtOS);
								
								if(dataControle != null){
									//Se a data de controle + tempo de recorrência do plano está dentro da tolerância de hoje
									dataControle = new Timestamp(TimeUtils.add(dataControle.getTime(), manutencaoVO.asInt("TEMPO"), Calendar.DATE));
									
									Timestamp toleranciaInicial = new Timestamp(TimeUtils.add(hoje.getTime(), (toleranciaTempo.intValue() * -1), Calendar.DATE));
									Timestamp toleranciaFinal = new Timestamp(TimeUtils.add(hoje.getTime(), toleranciaTempo.intValue(), Calendar.DATE));
									if(dataControle.compareTo(toleranciaInicial) >= 0 && dataControle.compareTo(toleranciaFinal) <= 0){
										Collection<DynamicVO> veiculosAbrirOS = planosAbrirOS.get(manutencaoVO.asBigDecimal("NUPLANO"));
										if(veiculosAbrirOS == null){
											veiculosAbrirOS = new ArrayList<DynamicVO>();
											planosAbrirOS.put(manutencaoVO.asBigDecimal("NUPLANO"), veiculosAbrirOS);
										}
										
										// A km/time plan may have added the vehicle by km already.
										if(!veiculosAbrirOS.contains(veiculoPlanoVO))
											veiculosAbrirOS.add(veiculoPlanoVO);
									}
								}
							}
							//Não deve repetir
							else{
								// Non-repeating time plan: any matching order opened up to today
								// blocks the vehicle, so it can be flagged only while that count
								// is zero.
								BigDecimal qtdOs = null;
								if(TODA_OS.equals(configVO.asString("TIPOKMBASE"))){
									qtdOs = NativeSql.getBigDecimal("COUNT(1)", "TCFOSCAB", "CODVEICULO = ? AND onlyDate(DTABERTURA) <= ?", new Object[]{veiculoPlanoVO.asBigDecimal("CODVEICULO"), new Timestamp(TimeUtils.getToday())});
								}
								else{
									qtdOs = NativeSql.getBigDecimal("COUNT(1)", "TCFOSCAB", "NUPLANO = ? AND CODVEICULO = ? AND onlyDate(DTABERTURA) <= ?", new Object[]{veiculoPlanoVO.asBigDecimal("NUPLANO"), veiculoPlanoVO.asBigDecimal("CODVEICULO"), new Timestamp(TimeUtils.getToday())});
								}
								
								Timestamp hoje = new Timestamp(TimeUtils.getToday());
								// Only the inclusion date serves as the base here, since no order
								// may exist yet.
								if(dataControle != null && BigDecimalUtil.getValueOrZero(qtdOs).intValue() == 0){
									//Se a data de controle + tempo de recorrência do plano está dentro da tolerância de hoje
									dataControle = new Timestamp(TimeUtils.add(dataControle.getTime(), manutencaoVO.asInt("TEMPO"), Calendar.DATE));
									
									Timestamp toleranciaInicial = new Timestamp(TimeUtils.add(hoje.getTime(), (toleranciaTempo.intValue() * -1), Calendar.DATE));
									Timestamp toleranciaFinal = new Timestamp(TimeUtils.add(hoje.getTime(), toleranciaTempo.intValue(), Calendar.DATE));
									if(dataControle.compareTo(toleranciaInicial) >= 0 && dataControle.compareTo(toleranciaFinal) <= 0){
										Collection<DynamicVO> veiculosAbrirOS = planosAbrirOS.get(manutencaoVO.asBigDecimal("NUPLANO"));
										if(veiculosAbrirOS == null){
											veiculosAbrirOS = new ArrayList<DynamicVO>();
											planosAbrirOS.put(manutencaoVO.asBigDecimal("NUPLANO"), veiculosAbrirOS);
										}
										
										// A km/time plan may have added the vehicle by km already.
										if(!veiculosAbrirOS.contains(veiculoPlanoVO))
											veiculosAbrirOS.add(veiculoPlanoVO);
									}
								}
							}
						}
					}
				}
				
				//Percorre os veículos salvando o planoVO que tem a menor prioridade
				//Caso algum veículo esteja em mais de um plano aberto
				Map<BigDecimal, Integer> menorPrioridadeVeiculo = new HashMap<BigDecimal, Integer>();
				// First pass: records each vehicle's smallest PRIOPLANO over all plans that
				// flagged it. An equal or smaller stored value is kept, so plans with priorities 2
				// and 1 leave 1.
				for(Entry<BigDecimal, Collection<DynamicVO>> entry : planosAbrirOS.entrySet()){
					DynamicVO manutencaoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TcfPlanoManutencao", entry.getKey());
					
					for(DynamicVO veiculoPlanoVO : entry.getValue()){
						if(menorPrioridadeVeiculo.containsKey(veiculoPlanoVO.asBigDecimal("CODVEICULO")) && menorPrioridadeVeiculo.get(veiculoPlanoVO.asBigDecimal("CODVEICULO")).intValue() <= manutencaoVO.asInt("PRIOPLANO"))
							continue;
						
						menorPrioridadeVeiculo.put(veiculoPlanoVO.asBigDecimal("CODVEICULO"), manutencaoVO.asInt("PRIOPLANO"));
					}
				}
				
				//Percorrer os planos abertos para enviar emails ou gerar OS de acordo com a prioridade(PRIOPLANO)
				for(Entry<BigDecimal, Collection<DynamicVO>> entry : planosAbrirOS.entrySet()){
					DynamicVO manutencaoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TcfPlanoManutencao", entry.getKey());
					// Declared outside the vehicle loop and set only when GERAAUTO is S; for other
					// plans it stays null, so the rows show only the plate.
					DynamicVO osVO = null;
					
					// One HTML message per plan. The header and table start are written before the
					// loop, so a plan whose vehicles are all skipped still sends a mail with an
					// empty table.
					StringBuffer strMensagem = new StringBuffer();
					strMensagem.append("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=windows-1252\"/></head>");
					if("S".equals(manutencaoVO.asString("GERAAUTO")))
						strMensagem.append("<body>Olá,<br/>segue as ordens de serviço abertas referente aos veículos que devem ter a manutenção realizada<br/><br/>");
					else
						strMensagem.append("<body>Olá,<br/>segue os veículos que devem ter a manutenção realizada<br/><br/>");
					strMensagem.append("<table border=\"1\"><tr><th colspan=\"6\"><p align=\"center\" style=\"font-size=20px;\">").append(manutencaoVO.asString("DESCRICAO")).append("</p></th></tr>");
					
					if("S".equals(manutencaoVO.asString("GERAAUTO")))
						strMensagem.append("<tr><td>Nro OS</td><td>Veículo</td></tr>");
					else
						strMensagem.append("<tr><td>Veículo</td></tr>");
						
					for(DynamicVO veiculoPlanoVO : entry.getValue()){
						// Skips vehicles whose lowest priority belongs to another plan. On a tie
						// the vehicle is processed in each plan with that priority. The lookup
						// cannot miss, because the first pass stored every vehicle in
						// planosAbrirOS.
						if(menorPrioridadeVeiculo.get(veiculoPlanoVO.asBigDecimal("CODVEICULO")).intValue() != manutencaoVO.asInt("PRIOPLANO"))
							continue;
	
						// abrirOS commits each order in its own transaction. An exception from it
						// is not caught in this loop, so it ends the run at the outer catch,
						// skipping the remaining plans and the next-run update.
						if("S".equals(manutencaoVO.asString("GERAAUTO")))
							osVO = abrirOS(hnd, dwfEntityFacade, veiculoPlanoVO);
	
						DynamicVO veiculoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", veiculoPlanoVO.asBigDecimal("CODVEICULO"));
						if(osVO != null)
							strMensagem.append("<tr><td>").append(osVO.asBigDecimal("NUOS")).append("</td><td>").append(veiculoVO.asString("PLACA")).append("</td></tr>");
						else
							strMensagem.append("<tr><td>").append(veiculoVO.asString("PLACA")).append("</td></tr>");
					}
					
					// EMAILNOTIFICACAO holds one or more addresses separated by semicolons; an
					// empty field sends nothing.
					if(StringUtils.isNotEmpty(manutencaoVO.asString("EMAILNOTIFICACAO"))){
						enviarEmails(hnd, dwfEntityFacade, manutencaoVO.asString("EMAILNOTIFICACAO"), "Aviso de geração de OS automática por plano de manutenção", strMensagem.toString());
					}
				}
				
				// Reached only when the whole pass succeeds. After a failure the stored date is
				// unchanged, so the next tick runs the check again.
				salvaProximaExecucao(hnd, dwfEntityFacade, configVO);
			} catch (Exception e) {
				// Errors inside the session are printed only; the finally still closes the
				// session.
				e.printStackTrace();
			} finally	{
				if(sctx != null)
					sctx.unregistry();
				
				
				AuthenticationInfo.unregistry();
				
				JapeSession.close(hnd);
			}
		}catch (Throwable e){
			// Also catches a failure to obtain the lock, in which case lockHandle stays null and
			// nothing is released.
			e.printStackTrace();
		}finally {
			if(lockHandle!=null)
				lockHandle.release();
		}
	}
	
	/**
	 * Creates one service order for the linked vehicle at its current km. It then adds a service
	 * row for each plan item with CODPROD and a product row for each item with CODPRODMANUTENCAO,
	 * all inside one transaction block, and returns the order VO.
	 */
	private DynamicVO abrirOS(final SessionHandle hnd, final EntityFacade dwfEntityFacade, final DynamicVO veiculoManVO) throws Exception{
		// One-entry holder that carries the created order out of the anonymous block, whose
		// captured locals must be final.
		final Map<String, Object> result = new HashMap<String, Object>();
		hnd.execWithTX(new TXBlock() {
			@Override
			public void doWithTx() throws Exception {
				// Shadows the outer handle; this block opens its own session and closes it in the
				// finally.
				SessionHandle hnd = null;
				try {
					hnd = JapeSession.open();
					
					DynamicVO veiculoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", veiculoManVO.asBigDecimal("CODVEICULO"));

					BigDecimal kmAtual = veiculoVO.asBigDecimalOrZero("KMACUM");
					if(kmAtual.intValue() == 0)
						kmAtual = veiculoVO.asBigDecimalOrZero("KMATUAL");

					BigDecimal codEmp = null;
					// CODEMP is filled only for an own vehicle whose CODPARC matches an existing
					// company code; in every other case it stays null.
					if("S".equals(veiculoVO.asString("PROPRIO")) && veiculoVO.asBigDecimal("CODPARC") != null){
						Collection<PersistentLocalEntity> empresas = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Empresa", "this.CODEMP = ?", new Object[]{veiculoVO.asBigDecimal("CODPARC")}));
						if(empresas.size() > 0)
							codEmp = veiculoVO.asBigDecimal("CODPARC");
					}

					DynamicVO osVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("TcfOrdemServico");
					osVO.setProperty("NUPLANO", veiculoManVO.asBigDecimal("NUPLANO"));
					osVO.setProperty("CODVEICULO", veiculoVO.asBigDecimal("CODVEICULO"));
					osVO.setProperty("CODEMP", codEmp);
					osVO.setProperty("CODCENCUS", veiculoVO.asBigDecimal("CODCENCUS"));
					osVO.setProperty("KM", kmAtual);
					osVO.setProperty("DTABERTURA", TimeUtils.getNow());
					osVO.setProperty("CODUSU", BigDecimal.ZERO);
					osVO.setProperty("DHALTER", TimeUtils.getNow());
					// Fixed status, type, maintenance and automatic-flag codes that every order
					// created by this job receives.
					osVO.setProperty("STATUS", "A");
					osVO.setProperty("TIPO", "I");
					osVO.setProperty("MANUTENCAO", "P");
					osVO.setProperty("AUTOMATICO", "S");
					
					dwfEntityFacade.createEntity("TcfOrdemServico", (EntityVO) osVO);
					
					Collection<DynamicVO> itensManutencao = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TcfManutencaoServico", "this.NUPLANO = ?", new Object[]{veiculoManVO.asBigDecimal("NUPLANO")}));
					for(DynamicVO itemVO : itensManutencao){
						if(itemVO.asBigDecimal("CODPROD") != null){
							DynamicVO osServVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("TcfServicos");
							// Links the service row through the NUOS read back from osVO after the
							// header was created.
							osServVO.setProperty("NUOS", osVO.asBigDecimal("NUOS"));
							osServVO.setProperty("CODPROD", itemVO.asBigDecimal("CODPROD"));
							osServVO.setProperty("QTD", BigDecimal.ONE);
							
							dwfEntityFacade.createEntity("TcfServicos", (EntityVO) osServVO);
						}
						
						if(itemVO.asBigDecimal("CODPRODMANUTENCAO") != null){
							DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", itemVO.asBigDecimal("CODPRODMANUTENCAO"));
							
							DynamicVO osProdVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("TcfProdutos");
							osProdVO.setProperty("NUOS", osVO.asBigDecimal("NUOS"));
							osProdVO.setProperty("CODPROD", itemVO.asBigDecimal("CODPRODMANUTENCAO"));
							// Quantity comes from the plan item and the unit from the product's
							// CODVOL; service rows always get quantity 1.
							osProdVO.setProperty("QTDNEG", itemVO.asBigDecimal("QTDNEG"));
							osProdVO.setProperty("CODVOL", produtoVO.asString("CODVOL"));

							dwfEntityFacade.createEntity("TcfProdutos", (EntityVO) osProdVO);
						}
					}
					
					result.put("OS", osVO);
				} finally {
					JapeSession.close(hnd);
				}
			}
		});

		return (DynamicVO) result.get("OS");
	}
	
	/**
	 * Splits the semicolon list into trimmed, non-empty addresses. The first becomes the queued
	 * message and each further one is added as an extra recipient of that message. Errors inside
	 * are printed and not rethrown, so a mail failure does not stop onTime.
	 */
	private void enviarEmails(final SessionHandle hnd, final EntityFacade dwfEntityFacade, final String strEmails, final String assunto, final String mensagem) throws Exception{
		final ArrayList<String> emails = new ArrayList<String>();
		for(String email : strEmails.split(";")){
			if(!StringUtils.isEmpty(email))
				emails.add(email.trim());
		}
		
		// With no valid address, no transaction is opened and nothing is queued.
		if(emails.size() > 0){
			hnd.execWithTX(new TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					SessionHandle hnd = null;
					try {
						hnd = JapeSession.open();
						
						BigDecimal codFila = null;
						for (int i = 0; i < emails.size(); i++) {
							String email = emails.get(i);
							// Only the first address creates the queue row; its CODFILA then links
							// the later recipients, so the order of the list matters.
							if (i == 0) {
								DynamicVO emailFilaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("MSDFilaMensagem");
								emailFilaVO.setProperty("ASSUNTO", assunto);
								// Stores the message as a char array after an ISO-8859-1 round
								// trip; characters outside Latin-1 come back as replacement
								// characters.
								emailFilaVO.setProperty("MENSAGEM",	new String(mensagem.getBytes("ISO-8859-1"), "ISO-8859-1").toCharArray());
								emailFilaVO.setProperty("EMAIL", email.trim());
								emailFilaVO.setProperty("CODUSUREMET", BigDecimal.ZERO);
								emailFilaVO.setProperty("TIPOENVIO", "E");
								emailFilaVO.setProperty("CODCON", BigDecimal.ZERO);
								emailFilaVO.setProperty("MAXTENTENVIO", BigDecimal.valueOf(3));
								emailFilaVO.setProperty("STATUS", "Pendente");

								PersistentLocalEntity emailEntity = dwfEntityFacade.createEntity("MSDFilaMensagem", (EntityVO) emailFilaVO);
								// Reads the VO back from the created entity to obtain the CODFILA
								// assigned on creation.
								emailFilaVO = (DynamicVO) emailEntity.getValueObject();

								codFila = emailFilaVO.asBigDecimal("CODFILA");
							} else {
								DynamicVO emailCCVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("MSDDestFilaMensagem");
								emailCCVO.setProperty("CODFILA", codFila);
								emailCCVO.setProperty("EMAIL", email.trim());

								dwfEntityFacade.createEntity("MSDDestFilaMensagem", (EntityVO) emailCCVO);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						JapeSession.close(hnd);
					}
				}
			});
		}
	}
	
	/**
	 * Returns false when the feature parameter is off. Otherwise it returns true when no next-run
	 * date is stored or the current time is past it.
	 */
	private boolean podeExecutar(EntityFacade dwfEntityFacade) throws Exception{
		boolean usaRotina = (boolean) MGECoreParameter.getParameter("hnztms.conf", "hnz.usa.rotina.gerar.os");
		if(!usaRotina) {	
			return false;
		}
		
        Timestamp proximaExecucao = null;
        
        try {
	        // Composite key of CHAVE and a zero second part, the same key salvaProximaExecucao
	        // writes.
	        DynamicVO parametroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ParametroSistema", new Object[]{CHAVE_EXECUCAO, BigDecimal.ZERO});
	        proximaExecucao = parametroVO.asTimestamp("DATA");
        } catch (FinderException e) {
        	//Não foi encontrado então deve prosseguir com as validações para executar na primeira vez ou agendar a próxima
        }
        
        //Se nunca executou antes ou se já passou do horário da próxima execução
	    if(proximaExecucao == null || (proximaExecucao != null && TimeUtils.getNow().after(proximaExecucao)))
	    	return true;
	    
	    return false;
	}
	
	/**
	 * Stores the next run as tomorrow at the configured time inside its own transaction, updating
	 * the parameter row or creating it on the first run.
	 */
	private void salvaProximaExecucao(final SessionHandle hnd, final EntityFacade dwfEntityFacade, final DynamicVO configVO) throws Exception{
		hnd.execWithTX(new TXBlock() {
			@Override
			public void doWithTx() throws Exception {
				SessionHandle hnd = null;
				try {
					hnd = JapeSession.open();
					
		        	// HREXECPLAMAN is an HHMM integer; zero falls back to 800, meaning 08:00.
		        	int horarioExecucao = configVO.asInt("HREXECPLAMAN");
		            if (horarioExecucao == 0) {
		                horarioExecucao = 800;
		            }
		            
		            // Splits HHMM into parts: 1430 gives hora 14 and minuto 30.
		            int hora = horarioExecucao / 100;
		            int minuto = horarioExecucao - (hora * 100);
		            Calendar cal = new GregorianCalendar();
		            cal.setTimeInMillis(System.currentTimeMillis());
		            cal.set(Calendar.MINUTE, minuto);
		            cal.set(Calendar.SECOND, 0);
		            cal.set(Calendar.MILLISECOND, 0);
		            cal.set(Calendar.HOUR_OF_DAY, hora);
		            // Always moves to the next day, so after a run podeExecutar returns false
		            // until that time tomorrow.
		            cal.add(Calendar.DATE, 1);
		            Timestamp horarioExec = new Timestamp(cal.getTimeInMillis());
		            
					PersistentLocalEntity persistent = null;
			        DynamicVO parametroVO = null;
			        try {
			        	persistent = dwfEntityFacade.findEntityByPrimaryKey("ParametroSistema", new Object[]{CHAVE_EXECUCAO, BigDecimal.ZERO});
			        	parametroVO = (DynamicVO) persistent.getValueObject();
			        } catch (FinderException f) {
			        	//Se não existir ainda registro como parâmetro do sistema deve criar para ser usado nas próximas execuções
			        	parametroVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ParametroSistema");
			        }
			        
			        parametroVO.setProperty("DATA", horarioExec);
			        // persistent is null only when the finder failed, so the default VO needs its
			        // key and descriptive fields before creation.
			        if(persistent == null){
			        	parametroVO.setProperty("CHAVE", CHAVE_EXECUCAO);
			        	parametroVO.setProperty("CODUSU", BigDecimal.ZERO);
			        	parametroVO.setProperty("DESCRICAO", "Parâmetro do sistema(não alterar)");
			        	parametroVO.setProperty("TIPO", "D");
			        	dwfEntityFacade.createEntity("ParametroSistema", (EntityVO) parametroVO);
			        }
			        else
			        	persistent.setValueObject((EntityVO) parametroVO);
		              
				} catch (Exception e) {
					// Printed and not rethrown; if saving fails the old date stays, and a later
					// tick can run the whole pass again.
					e.printStackTrace();
				} finally {
					JapeSession.close(hnd);
				}
			}
		});
	}
}
