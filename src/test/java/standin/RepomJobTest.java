/*
 * Runs the scheduled reconciliation job once on a freshly built database and checks both outcomes.
 * On success, the contract's balance title and its withholding titles are written off and a
 * one-line summary is stored. On refusal, no title is written off and the provider's error text is
 * stored instead. Each test calls BancoExemplo.criar itself, so the two do not depend on which
 * runs first.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.BancoExemplo.valor;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;

/** The scheduled Repom reconciliation (`job IntegracaoRepomJob`) and Repom refusing it. */
class RepomJobTest {

    @Test
    void integracaoRepomBaixaOSaldoEAsRetencoesDoContrato() throws Exception {
        BancoExemplo.criar("repom-job.sql");
        String saida = Host.executar("job", "IntegracaoRepomJob");
        // TMSMSGREP going from 0 to 1 rows means exactly one summary row was written, and the
        // error line must be absent for the run to count as a success.
        assertTrue(saida.contains("TMSMSGREP: 0 -> 1 linhas") && !saida.contains("registrou um erro"), saida);
        // compareTo is used instead of equals so that a stored 5580 with a different scale, such
        // as 5580.0, still matches.
        assertEquals(0, new BigDecimal("5580.00").compareTo((BigDecimal) valor("SELECT VLRBAIXA FROM TGFFIN WHERE NUFIN = 802")));
        assertEquals(3L, valor("SELECT COUNT(*) FROM TGFFIN WHERE NUFIN IN (803, 804, 805) AND DHBAIXA IS NOT NULL AND CODTIPOPERBAIXA = 1400"));
        // The counts in the summary match the assertions above: 1 for the balance title 802 and 3
        // for titles 803, 804 and 805.
        assertEquals("Integração financeira processada. 1 titulo(s) baixado(s).; Integração contábil processada. 3 titulo(s) baixado(s).",
                valor("SELECT MENSAGEM FROM TMSMSGREP"));
        assertEquals(Timestamp.valueOf(LocalDate.now().plusDays(1).atStartOfDay()),
                valor("SELECT DATA FROM TSIPAR WHERE CHAVE = 'DTPROXEXECREPOM'"));
    }

    @Test
    void repomSemAssinaturaRecusaEOJobRegistraAMensagem() throws Exception {
        BancoExemplo.criar("repom-job.sql", "repom-job-sem-assinatura.sql");
        String saida = Host.executar("job", "IntegracaoRepomJob");
        assertTrue(saida.contains("o job registrou um erro: java.lang.Exception: 2-Assinatura digital não informada."), saida);
        // On refusal nothing is written off, so title 802 keeps a null DHBAIXA.
        assertNull(valor("SELECT DHBAIXA FROM TGFFIN WHERE NUFIN = 802"));
        String mensagem = (String) valor("SELECT MENSAGEM FROM TMSMSGREP");
        assertNotNull(mensagem);
        // The stored message keeps one entry per part, financial first and accounting second, and
        // each carries the same provider refusal.
        assertTrue(mensagem.startsWith("Integração financeira: 2-Assinatura digital não informada.")
                && mensagem.contains("Integração contábil: 2-Assinatura digital não informada."), mensagem);
        // The refused run still moves DTPROXEXECREPOM to the start of tomorrow, just as the
        // successful run does.
        assertEquals(Timestamp.valueOf(LocalDate.now().plusDays(1).atStartOfDay()),
                valor("SELECT DATA FROM TSIPAR WHERE CHAVE = 'DTPROXEXECREPOM'"));
    }
}
