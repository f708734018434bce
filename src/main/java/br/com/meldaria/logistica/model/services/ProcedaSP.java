/*
 * Remote business interface for the file-generation bean; the result goes through the service
 * context.
 */
package br.com.meldaria.logistica.model.services;

import br.com.meldaria.ws.ServiceContext;

import javax.ejb.EJBObject;

public abstract interface ProcedaSP
  extends EJBObject
{
  public abstract void gerarArquivo(ServiceContext paramServiceContext);
}
