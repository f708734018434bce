package br.com.meldaria.modelcore.util;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;

/** Stand-in for the host's Report: one compiled report model, filled with JasperReports. */
public class Report {

    private final JasperReport jasperReport;

    Report(JasperReport jasperReport) {
        this.jasperReport = jasperReport;
    }

    /** Preenche o relatório com a fonte de dados; a conexão fica disponível para as consultas e sub-relatórios. */
    public JasperPrint buildJasperPrint(Map<String, Object> parametros, JRDataSource dataSource, Connection connection) throws Exception {
        Map<String, Object> params = new HashMap<String, Object>(parametros);
        params.put(JRParameter.REPORT_CONNECTION, connection);
        return JasperFillManager.fillReport(jasperReport, params, dataSource);
    }
}
