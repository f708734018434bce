/*
 * Drives the toll-voucher services step by step on one shared database: import routes, price the
 * load order's route, buy the trip, print and fetch the receipt, cancel, and finally trigger
 * configuration and provider errors. @TestMethodOrder with @Order fixes the sequence, and later
 * steps rely on rows written by earlier ones, such as the purchase number stored in TGFORD. The
 * last step edits configuration rows in place and never restores them, so it must stay last.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.BancoExemplo.valor;

import br.com.meldaria.jape.dao.ConexaoBanco;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** IntegracaoSP's SemParar toll-voucher jobs on the rows of stubs/exemplos/semparar.sql, in the order a user runs them. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SemPararTest {

    /**
     * The same load-order request drives steps 2 to 7, so they all act on TGFORD row CODEMP 1,
     * ORDEMCARGA 1.
     */
    private static final String ORDEM = "stubs/exemplos/semparar-ordem.xml";

    @BeforeAll
    static void banco() throws Exception {
        // Static @BeforeAll builds the database once for the whole ordered sequence; no step
        // rebuilds it.
        BancoExemplo.criar("semparar.sql");
    }

    @Test
    @Order(1)
    void importarRotasCriaUmaRotaPorRotaDoProvedor() throws Exception {
        Host.executar("service", "IntegracaoSP.importarRotasSemParar", "stubs/exemplos/semparar-rotas.xml");
        // Three distinct provider codes means one TGFROT row per provider route, with no
        // duplicates.
        assertEquals(3L, valor("SELECT COUNT(DISTINCT AD_CODIGOSEMPARAR) FROM TGFROT"));
        assertEquals(new BigDecimal(2), valor("SELECT AD_CODIGOSEMPARAR FROM TGFROT WHERE CODROTA = 1"));
        assertEquals("Rota 3 do cliente transportadora", valor("SELECT AD_DESCRROTA FROM TGFROT WHERE AD_CODIGOSEMPARAR = 3"));
    }

    @Test
    @Order(2)
    void obterCustoRotaDaOrdemDeCarga() throws Exception {
        String resposta = Host.executar("service", "IntegracaoSP.obterCustoRotaSemParar", ORDEM);
        // Route 2, 3 axles (NEIXOSDEF): 3 * (5.35 + 6.00 + 6.65) = 54.00, halved by the add-on.
        assertTrue(resposta.contains("<valor><![CDATA[27.00]]></valor>"), resposta);
    }

    @Test
    @Order(3)
    void comprarViagemGuardaONumeroNaOrdemDeCarga() throws Exception {
        String resposta = Host.executar("service", "IntegracaoSP.comprarViagemSemParar", ORDEM);
        // The stored number is read back rather than fixed in the test, so the assertion ties the
        // response to whatever number the purchase wrote.
        Object numero = valor("SELECT AD_NUMCPAPEDAG FROM TGFORD WHERE CODEMP = 1 AND ORDEMCARGA = 1");
        assertTrue(resposta.contains("<numero><![CDATA[" + numero + "]]></numero>"), resposta);
        assertEquals("TG", valor("SELECT AD_DISPPEDAG FROM TGFORD WHERE CODEMP = 1 AND ORDEMCARGA = 1"));
        // A second purchase on the same order is refused because AD_NUMCPAPEDAG is already filled
        // from the call above.
        Exception erro = assertThrows(Exception.class, () -> Host.executar("service", "IntegracaoSP.comprarViagemSemParar", ORDEM));
        assertEquals("Viagem já possui Nro Recibo Pedágio.", Host.mensagemErro(erro));
    }

    @Test
    @Order(4)
    void imprimirReciboDaOEnderecoDoProvedor() throws Exception {
        String resposta = Host.executar("service", "IntegracaoSP.imprimirReciboSemParar", ORDEM);
        Object numero = valor("SELECT AD_NUMCPAPEDAG FROM TGFORD WHERE CODEMP = 1 AND ORDEMCARGA = 1");
        assertTrue(resposta.contains("imprimirValePedagioSTP.do"), resposta);
        // Uses the purchase number stored in step 3 as the trip identifier.
        assertTrue(resposta.contains("<viagem><![CDATA[" + numero + "]]></viagem>"), resposta);
    }

    @Test
    @Order(5)
    void obterReciboViagemDeixaOPdfNaSessao() throws Exception {
        String resposta = Host.executar("service", "IntegracaoSP.obterReciboViagem", ORDEM);
        // (?s) lets .* cross line breaks; the pattern requires a session entry whose byte count is
        // at least 1, so an empty PDF fails.
        assertTrue(resposta.matches("(?s).*sessão: \\w+ = SessionFile\\[reciboViagem.pdf, application/pdf, [1-9]\\d* bytes\\].*"), resposta);
        String xml = (String) valor("SELECT AD_XMLRECVIAGEM FROM TGFORD WHERE CODEMP = 1 AND ORDEMCARGA = 1");
        // The XML stored on the order keeps the receipt's toll plaza, plate and total.
        assertTrue(xml.contains("Praça 3 da rota 2") && xml.contains("<placa>BRA2E19</placa>") && xml.contains("<total>90.00</total>"), xml);
    }

    @Test
    @Order(6)
    void cancelarViagemLimpaORecibo() throws Exception {
        // Cancelling clears AD_XMLRECVIAGEM, which step 5 filled.
        Host.executar("service", "IntegracaoSP.cancelarViagemSemParar", ORDEM);
        assertNull(valor("SELECT AD_XMLRECVIAGEM FROM TGFORD WHERE CODEMP = 1 AND ORDEMCARGA = 1"));
        // A repeated cancel reaches the provider, and its refusal comes back prefixed with "Sem
        // Parar:".
        Exception erro = assertThrows(Exception.class, () -> Host.executar("service", "IntegracaoSP.cancelarViagemSemParar", ORDEM));
        assertEquals("Sem Parar: viagem cancelada.", Host.mensagemErro(erro));
    }

    @Test
    @Order(7)
    void errosDaConfiguracaoEDoProvedor() throws Exception {
        // Each change below stays in place for the checks after it; with NURFERECIBO null, the
        // receipt fetch fails on the missing report model before anything else.
        executar("UPDATE AD_TMSCONFSEMPARAR SET NURFERECIBO = NULL");
        Exception erro = assertThrows(Exception.class, () -> Host.executar("service", "IntegracaoSP.obterReciboViagem", ORDEM));
        assertEquals("Modelo do relatório de recibo, não informado nas configurações do Sem Parar", Host.mensagemErro(erro));

        // Clearing the stored number gets past the "já possui Nro Recibo" refusal from step 3, so
        // the purchase reaches the missing-partner check instead.
        executar("UPDATE TGFORD SET AD_NUMCPAPEDAG = NULL");
        executar("UPDATE AD_TMSCONFSEMPARAR SET CODPARC = NULL");
        erro = assertThrows(Exception.class, () -> Host.executar("service", "IntegracaoSP.comprarViagemSemParar", ORDEM));
        assertEquals("Parceiro não informado nas Configurações do Sem Parar. Verifique!", Host.mensagemErro(erro));

        executar("DELETE FROM TMSSTATUSSEMPR WHERE STATUS = 3");
        executar("UPDATE TGFROT SET AD_DESCRROTA = 'Rota 9 do cliente transportadora' WHERE CODROTA = 1");
        // With status 3 deleted from TMSSTATUSSEMPR, the cost query fails on that status before
        // returning a value.
        erro = assertThrows(Exception.class, () -> Host.executar("service", "IntegracaoSP.obterCustoRotaSemParar", ORDEM));
        assertEquals("Status 3, não encontrato nas configurações do SemParar.", Host.mensagemErro(erro));

        // The wrong-login script's changes persist, so the route import that follows is refused at
        // login by the provider.
        Host.executar("sql", "stubs/exemplos/semparar-login-errado.sql");
        erro = assertThrows(Exception.class, () -> Host.executar("service", "IntegracaoSP.importarRotasSemParar",
                "stubs/exemplos/semparar-rotas.xml"));
        assertEquals("Sem Parar: CNPJ, usuário ou senha inválidos.", Host.mensagemErro(erro));

        executar("UPDATE AD_TMSCONFSEMPARAR SET ATIVO = 'N'");
        // With ATIVO = 'N' the purchase returns an empty viagem element and writes nothing;
        // AD_NUMCPAPEDAG stays null from the update above.
        assertEquals("<viagem />", Host.executar("service", "IntegracaoSP.comprarViagemSemParar", ORDEM).trim());
        assertNull(valor("SELECT AD_NUMCPAPEDAG FROM TGFORD WHERE CODEMP = 1 AND ORDEMCARGA = 1"));
    }

    /**
     * Runs a single statement on a fresh connection; try-with-resources closes both the statement
     * and the connection even if executeUpdate throws.
     */
    private static void executar(String sql) throws Exception {
        try (Connection con = ConexaoBanco.abrir(); Statement st = con.createStatement()) {
            st.executeUpdate(sql);
        }
    }
}
