package br.com.meldaria.sascomm;

import java.util.Collections;
import java.util.Map;

/** Stand-in for the host's SASComm, the licence server client. This licence server refuses everything. */
public class SASComm {

    /** Os produtos licenciados, por código: nenhum. */
    public static Map<String, Object> getLicensedProducts() {
        return Collections.emptyMap();
    }
}
