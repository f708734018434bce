package br.com.meldaria.mgefin.model.services;

import br.com.meldaria.ws.ServiceContext;

import javax.ejb.EJBObject;

/**
 * Stand-in for the remote interface of the host's cheque-printing session bean
 * (mge/financeiro/ejb/session/ImpressaoChequeSP): builds the cheque print of the titles and
 * options found in the request body of the given ServiceContext.
 */
public interface ImpressaoChequeSP extends EJBObject {

    void buildImpressao(ServiceContext ctx) throws Exception;
}
