package br.com.meldaria.nfe.util;

import org.jdom.Namespace;

/** Stand-in for the host's NF-e Constants: the XML namespaces of the NF-e and CT-e layouts. */
public class Constants {

    public static final Namespace NAMESPACE = Namespace.getNamespace("http://www.portalfiscal.inf.br/nfe");

    public static final Namespace NAMESPACE_CTE = Namespace.getNamespace("http://www.portalfiscal.inf.br/cte");
}
