package br.com.meldaria.modelcore.util;

/** Stand-in for the host's CentralCertificacaoUtils: the session property that turns its certification rules off. */
public class CentralCertificacaoUtils {

    public static final String IGNORAR_REGRAS = "br.com.meldaria.modelcore.centralcertificacao.ignorarRegras";
}
