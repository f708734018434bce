/*
 * Builds a file from JSON records and stores it in the parent HTTP session. tipo selects which
 * entity each record loads: notes for CONEMB, financial entries for DOCCOB, call-center
 * occurrences for OCOREN. tipo and versao together pick one ProcedaHelper generator. The resulting
 * bytes are saved under a generated key, which the response returns as chaveArquivo. The Jape and
 * JDBC sessions are opened first and both are closed in finally.
 */
package br.com.meldaria.logistica.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.logistica.helper.ProcedaHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modulemgr.MGESession;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.SessionFile;
import com.meldaria.util.UIDGenerator;
import com.meldaria.util.XMLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;

import javax.servlet.http.HttpSession;

public class ProcedaService {
    public void gerarArquivo() throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            hnd = JapeSession.open();
            ServiceContext ctx = ServiceContext.getCurrent();

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            // The JDBC session is opened explicitly here; the finally block closes it before the
            // Jape session.
            jdbc.openSession();

            JsonObject requestBody = ctx.getJsonRequestBody();

            // These two values are read once and decide both the per-record lookup and which
            // generator runs.
            String tipo = JsonUtils.getString(requestBody, "tipo");
            String versao = JsonUtils.getString(requestBody, "versao");

            JsonArray records = JsonUtils.getJsonArray(requestBody, "records");
            // An empty records array is rejected before any entity lookup.
            if (records.size() == 0) {
                throw new Exception("Lista de registros vazia");
            }

            Collection<DynamicVO> linhas = new ArrayList<>();
            // Records are processed in order. Missing keys become zero. An unknown tipo adds
            // nothing here, and every branch below then throws for it.
            for (JsonObject record : JsonUtils.getJsonObjectList(records)) {
                if ("CONEMB".equals(tipo)) {
                    BigDecimal nuNota = JsonUtils.getBigDecimalOrZero(record, "NUNOTA");
                    DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);

                    linhas.add(cabVO);
                } else if ("DOCCOB".equals(tipo)) {
                    BigDecimal nuFin = JsonUtils.getBigDecimalOrZero(record, "NUFIN");
                    DynamicVO finVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", nuFin);

                    linhas.add(finVO);
                } else if ("OCOREN".equals(tipo)) {
                    BigDecimal codCal = JsonUtils.getBigDecimalOrZero(record, "CODCAL");
                    BigDecimal seqOcor = JsonUtils.getBigDecimalOrZero(record, "SEQOCOR");
                    // OCOREN rows have a composite key, CODCAL then SEQOCOR, passed as a
                    // two-element array in that order.
                    DynamicVO ocorrenciaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsOcorrenciasCallCenter", new Object[]{codCal, seqOcor});

                    linhas.add(ocorrenciaVO);
                }
            }

            ProcedaHelper procedaHelper = new ProcedaHelper();
            File arquivo;
            // Only versions "3.1" and "5.0" are accepted, each with one generator per tipo. Any
            // other value throws with that value in the message.
            if ("3.1".equals(versao)) {
                if ("CONEMB".equals(tipo)) {
                    arquivo = procedaHelper.gerarArquivoConemb31(linhas);
                } else if ("DOCCOB".equals(tipo)) {
                    arquivo = procedaHelper.gerarArquivoDoccob31(linhas);
                } else if ("OCOREN".equals(tipo)) {
                    arquivo = procedaHelper.gerarArquivoOcoren31(linhas);
                } else {
                    throw new Exception("Tipo não suportado: " + tipo);
                }
            } else if ("5.0".equals(versao)) {
                if ("CONEMB".equals(tipo)) {
                    arquivo = procedaHelper.gerarArquivoConemb50(linhas);
                } else if ("DOCCOB".equals(tipo)) {
                    arquivo = procedaHelper.gerarArquivoDoccob50(linhas);
                } else if ("OCOREN".equals(tipo)) {
                    arquivo = procedaHelper.gerarArquivoOcoren50(linhas);
                } else {
                    throw new Exception("Tipo não suportado: " + tipo);
                }
            } else {
                throw new Exception("Versão não suportada: " + versao);
            }

            // A zero-byte file counts as an error and is not stored.
            if (arquivo.length() == 0L) {
                throw new Exception("Arquivo gerado está vazio.");
            }

            // Unique key for this file in the session; the response body returns it as
            // chaveArquivo.
            String chaveArqSessao = "EDI" + UIDGenerator.getNextID();

            // The file is stored in the parent session from MGESession, not directly in the
            // request's own session.
            HttpSession session = MGESession.getSessaoPai(ctx.getHttpRequest().getSession());

            // The buffer is sized from the file length, cast to int.
            byte[] arquivoBytes = new byte[(int) arquivo.length()];
            FileInputStream fileInputStream = new FileInputStream(arquivo);

            fileInputStream.read(arquivoBytes);

            fileInputStream.close();

            // The file name and bytes are wrapped in a SessionFile, with null as the second
            // argument.
            session.setAttribute(chaveArqSessao,
                    SessionFile.createSessionFile(arquivo.getName(), null, arquivoBytes));

            XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "chaveArquivo", chaveArqSessao);
        } finally {
            // Both sessions are closed even when validation or generation throws, JDBC first and
            // then Jape.
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }
}
