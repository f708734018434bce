package br.com.meldaria.mgefin.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/** Stand-in for the home interface of the host's cheque-printing session bean ImpressaoChequeSP. */
public interface ImpressaoChequeSPHome extends EJBHome {

    ImpressaoChequeSP create() throws CreateException, RemoteException;
}
