/*
 * Local view used to trigger the job and read its schedule string.
 */
package br.com.meldaria.logistica.model.services;

import javax.ejb.EJBLocalObject;

public interface InicializacaoSopLogisticaJobLocal extends EJBLocalObject {


	public void onSchedule();

	public String getScheduleConfig();
}
