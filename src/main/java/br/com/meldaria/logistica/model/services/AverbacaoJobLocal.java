/*
 * Local EJB view limited to the scheduled-job entry point onSchedule and its schedule string from
 * getScheduleConfig.
 */
package br.com.meldaria.logistica.model.services;

import javax.ejb.EJBLocalObject;

public interface AverbacaoJobLocal extends EJBLocalObject {

	//##############################################
	// codigo especifico para o Scheduled Job
	//##############################################

	public void onSchedule();
	public String getScheduleConfig();

}
