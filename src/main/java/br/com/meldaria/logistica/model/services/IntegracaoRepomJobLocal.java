/*
 * Local view used to trigger the Repom job and read its schedule string.
 */
package br.com.meldaria.logistica.model.services;

import javax.ejb.EJBLocalObject;

public interface IntegracaoRepomJobLocal extends EJBLocalObject {


	public void onSchedule();

	public String getScheduleConfig();
}
