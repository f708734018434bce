/*
 * Remote business interface for the order bean; each method takes a ServiceContext and returns
 * nothing.
 */
package br.com.meldaria.logistica.model.services;

import br.com.meldaria.ws.ServiceContext;

import javax.ejb.EJBObject;

public abstract interface PedidosTMSSP
        extends EJBObject {
    public abstract void getInfoParceiro(ServiceContext paramServiceContext);

    public abstract void getSaldoPedido(ServiceContext paramServiceContext);
}
