package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.sql.NativeSql;

import java.io.File;
import java.math.BigDecimal;

import net.sf.jasperreports.engine.JasperCompileManager;

/**
 * Stand-in for the host's ReportManager: the report models registered in the host, by NURFE (table
 * TSIRFE: the model's .jrxml file in the models directory, TSIPAR os.diretorio.modelos), compiled
 * with JasperReports.
 */
public class ReportManager {

    private static final ReportManager instancia = new ReportManager();

    public static ReportManager getInstance() {
        return instancia;
    }

    public Report getReport(BigDecimal nuRfe, EntityFacade dwfEntityFacade) throws Exception {
        String arquivo = NativeSql.getString("ARQUIVO", "TSIRFE", "NURFE = ?", new Object[] { nuRfe });
        if (arquivo == null) {
            throw new Exception("Relatório " + nuRfe + " não cadastrado.");
        }
        File modelo = ArquivoModeloUtils.getFile(arquivo);
        return new Report(JasperCompileManager.compileReport(modelo.getPath()));
    }
}
