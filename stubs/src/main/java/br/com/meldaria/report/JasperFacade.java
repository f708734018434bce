package br.com.meldaria.report;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;

/**
 * Stand-in for the host's JasperFacade: compiles a main report and its subreports from .jrxml URLs
 * (each subreport to NAME.jasper in the temporary directory, where the main report finds it through
 * SUBREPORT_DIR) and fills it over the host's data source, giving the PDF.
 */
public class JasperFacade {

    /** O data source principal do host; é o único que este stand-in conhece. */
    private static final String DATA_SOURCE_HOST = "java:/MGEDS";

    private final String diretorioTemp;
    private final String dataSource;
    private URL mainReportUrl;
    private final List<URL> subReportUrls = new ArrayList<URL>();
    private JasperReport relatorioPrincipal;

    public JasperFacade(String diretorioTemp, String dataSource) {
        this.diretorioTemp = diretorioTemp;
        this.dataSource = dataSource;
    }

    public void setMainReportUrl(URL mainReportUrl) {
        this.mainReportUrl = mainReportUrl;
        this.relatorioPrincipal = null;
    }

    public void addSubReportUrl(URL subReportUrl) {
        this.subReportUrls.add(subReportUrl);
        this.relatorioPrincipal = null;
    }

    public byte[] buildPdf(Map<String, Object> parametros) throws Exception {
        if (!DATA_SOURCE_HOST.equals(dataSource)) {
            throw new UnsupportedOperationException("JasperFacade: o data source " + dataSource + " não existe no stand-in do host.");
        }
        JasperReport relatorio = compilar();
        JdbcWrapper jdbc = null;
        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();
            JasperPrint print = JasperFillManager.fillReport(relatorio, new HashMap<String, Object>(parametros), jdbc.getConnection());
            return JasperExportManager.exportReportToPdf(print);
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    private synchronized JasperReport compilar() throws Exception {
        if (relatorioPrincipal == null) {
            if (mainReportUrl == null) {
                throw new IllegalStateException("JasperFacade: relatório principal não informado.");
            }
            for (URL url : subReportUrls) {
                String nome = new File(url.getPath()).getName().replaceFirst("\\.jrxml$", "") + ".jasper";
                try (InputStream in = url.openStream(); OutputStream out = new FileOutputStream(new File(diretorioTemp, nome))) {
                    JasperCompileManager.compileReportToStream(in, out);
                }
            }
            try (InputStream in = mainReportUrl.openStream()) {
                relatorioPrincipal = JasperCompileManager.compileReport(in);
            }
        }
        return relatorioPrincipal;
    }
}
