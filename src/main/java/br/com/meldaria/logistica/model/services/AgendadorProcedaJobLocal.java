/*
 * Local EJB view exposing only the scheduled-job entry point onSchedule and the schedule string
 * from getScheduleConfig.
 */
package br.com.meldaria.logistica.model.services;

import javax.ejb.EJBLocalObject;

public interface AgendadorProcedaJobLocal extends EJBLocalObject {

	//##############################################
	// codigo especifico para o Scheduled Job
	//##############################################

	public void onSchedule();
	public String getScheduleConfig();

}
