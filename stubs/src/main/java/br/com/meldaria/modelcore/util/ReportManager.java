package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;

import java.math.BigDecimal;

/** Stand-in for the host's ReportManager: the report models registered in the host, by NURFE. */
public class ReportManager {

    private static final ReportManager instancia = new ReportManager();

    public static ReportManager getInstance() {
        return instancia;
    }

    public Report getReport(BigDecimal nuRfe, EntityFacade dwfEntityFacade) throws Exception {
        throw new UnsupportedOperationException("ReportManager.getReport(" + nuRfe
                + "): o cadastro de modelos de relatório do host ainda não está no stand-in.");
    }
}
