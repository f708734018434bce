package br.com.meldaria.modelcore.util;

/** Stand-in for the host's SASUtil: the licensed-product keys the add-on asks the licence server about. */
public class SASUtil {

    public static final String GESTAO_DE_PERFORMANCE_DO_PARCEIRO_W = "GESTAO_DE_PERFORMANCE_DO_PARCEIRO_W";

    public static final String WMS_G = "WMS_G";

    public static final String WMS_W = "WMS_W";
}
