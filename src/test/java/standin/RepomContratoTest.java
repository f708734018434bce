/*
 * Runs the freight-contract services of IntegracaoSP and FechamentoViagemTMSSP on example request
 * files and checks the database rows they leave. A fresh example database is built before each
 * test, so no test depends on another's contract; tests that need extra rows load a further SQL
 * script first. Most flows start with emiteContratoRepom, since authorisation, balance payment,
 * cancellation and interruption act on an emitted contract, and errosDoContrato shows what these
 * calls report when there is none.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.BancoExemplo.valor;

import br.com.meldaria.jape.dao.ConexaoBanco;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The Repom freight contract, from opening to balance payment, cancellation and interruption, on
 * the three hired trips of stubs/exemplos/repom-contrato.sql (a fresh database for each test).
 */
class RepomContratoTest {

    /**
     * Request files for the three hired trips; the assertions read them as load orders 1, 2 and 3.
     */
    private static final String TRIP1 = "stubs/exemplos/repom-contrato-1.xml";
    private static final String TRIP2 = "stubs/exemplos/repom-contrato-2.xml";
    private static final String TRIP3 = "stubs/exemplos/repom-contrato-3.xml";

    @BeforeEach
    void banco() throws Exception {
        // Rebuilding before each test keeps financial rows such as 5101 and 5102 unsettled at the
        // start.
        BancoExemplo.criar("repom-contrato.sql");
    }

    private static String servico(String metodo, String arquivo) throws Exception {
        // Method names passed here already carry their service class.
        return Host.executar("service", metodo, arquivo);
    }

    @Test
    void validarAberturaContratoRepomMostraAValidacao() throws Exception {
        String resposta = servico("IntegracaoSP.validarAberturaContratoRepom", TRIP1);
        assertTrue(resposta.contains("Contratado validado ANTT: Sim"), resposta);
        assertTrue(resposta.contains("Carreta validada ANTT: Sim"), resposta);
        // Validation only reports its findings; no payment row is written.
        assertEquals(0L, valor("SELECT COUNT(*) FROM TMSPGTOAFT"));
    }

    @Test
    void emiteContratoRepomGravaContratoECiotEBaixaOAdiantamento() throws Exception {
        servico("IntegracaoSP.emiteContratoRepom", TRIP1);
        // Emission stores the contract id on the order and on the payment row, plus a twelve-digit
        // CIOT that is the id with two leading zeros, and settles the advance 5101 while the
        // balance 5102 stays open.
        assertEquals("004321000001", valor("SELECT NUCIOT FROM TMSORDAFT WHERE ORDEMCARGA = 1"));
        assertEquals("4321000001", valor("SELECT IDCONTRATOPGTO FROM TMSORDAFT WHERE ORDEMCARGA = 1"));
        assertEquals("CE", valor("SELECT STATUSPGTO FROM TMSORDAFT WHERE ORDEMCARGA = 1"));
        assertEquals("4321000001", valor("SELECT IDCONTRATO FROM TMSPGTOAFT WHERE CODIGO = 1"));
        assertNotNull(valor("SELECT DHBAIXA FROM TGFFIN WHERE NUFIN = 5101"));
        assertNull(valor("SELECT DHBAIXA FROM TGFFIN WHERE NUFIN = 5102"));
    }

    @Test
    void autorizaPagamentoRepomAutorizaOContratoEmitido() throws Exception {
        servico("IntegracaoSP.emiteContratoRepom", TRIP1);
        // The expected text is the placeholder for an empty response, so trimming and comparing
        // confirms the call returned nothing.
        assertEquals("(resposta vazia)", servico("IntegracaoSP.autorizaPagamentoRepom", TRIP1).trim());
    }

    @Test
    void comprarPedagioCartaoRepomNaoRespondeNada() throws Exception {
        assertEquals("(resposta vazia)", servico("IntegracaoSP.comprarPedagioCartaoRepom", TRIP1).trim());
    }

    @Test
    void pagarSaldoCIOTRepomPerguntaEDepoisQuitaOSaldo() throws Exception {
        servico("IntegracaoSP.emiteContratoRepom", TRIP1);
        // The first request only asks for confirmation, quoting the 1,750.00 balance and a
        // podePagar flag, and leaves 5102 open; the second request settles it, sets the closing to
        // P and the order status from CE to CR.
        String pergunta = servico("FechamentoViagemTMSSP.pagarSaldoCIOTRepom", "stubs/exemplos/repom-contrato-saldo.xml");
        assertTrue(pergunta.contains("saldo no Repom no valor de 1.750,00") && pergunta.contains("podePagar"), pergunta);
        assertNull(valor("SELECT DHBAIXA FROM TGFFIN WHERE NUFIN = 5102"));
        String resposta = servico("FechamentoViagemTMSSP.pagarSaldoCIOTRepom", "stubs/exemplos/repom-contrato-saldo-pagar.xml");
        assertTrue(resposta.contains("Contrato Quitado."), resposta);
        assertNotNull(valor("SELECT DHBAIXA FROM TGFFIN WHERE NUFIN = 5102"));
        assertEquals("P", valor("SELECT STATUS FROM TMSFECHVIAG WHERE CODFECHAMENTO = 1"));
        assertEquals("CR", valor("SELECT STATUSPGTO FROM TMSORDAFT WHERE ORDEMCARGA = 1"));
    }

    @Test
    void pagarSaldoCIOTRepomComDoisTitulosRenegociaEmUmEQuita() throws Exception {
        // The extra script gives the balance two titles; payment renegotiates them into one of
        // 1870 before settling.
        Host.executar("sql", "stubs/exemplos/repom-saldo-dois-titulos.sql");
        servico("IntegracaoSP.emiteContratoRepom", TRIP1);
        String resposta = servico("FechamentoViagemTMSSP.pagarSaldoCIOTRepom", "stubs/exemplos/repom-contrato-saldo-pagar.xml");
        assertTrue(resposta.contains("Contrato Quitado."), resposta);
        // compareTo ignores scale, so a stored 1870.00 still matches.
        assertEquals(0, new BigDecimal("1870").compareTo((BigDecimal) valor(BancoExemplo.SALDO_RENEGOCIADO, 1)));
        assertEquals("P", valor("SELECT STATUS FROM TMSFECHVIAG WHERE CODFECHAMENTO = 1"));
    }

    @Test
    void errosDaRepomCadaUmNaSuaLinha() throws Exception {
        Host.executar("sql", "stubs/exemplos/repom-contrato-erros.sql");
        // Validation lists each error on its own line in the response, while emission fails with
        // the errors joined by a line break in the exception message.
        String resposta = servico("IntegracaoSP.validarAberturaContratoRepom", "stubs/exemplos/repom-contrato-erros.xml");
        assertTrue(resposta.contains("Erro contratado: 7-CPF/CNPJ do contratado inválido: null\n"
                + "Erro operação: 7-Operação 999999 não cadastrada para o cliente 4321."), resposta);
        Exception erro = assertThrows(Exception.class, () -> servico("IntegracaoSP.emiteContratoRepom", "stubs/exemplos/repom-contrato-erros.xml"));
        assertEquals("Retorno Repom: 6-Operação 999999 não cadastrada para o cliente 4321.\n4-Campo contratado_cnpj_cpf não informado.",
                Host.mensagemErro(erro));
    }

    @Test
    void cancelarContratoRepomEstornaOAdiantamento() throws Exception {
        servico("IntegracaoSP.emiteContratoRepom", TRIP2);
        assertNotNull(valor("SELECT DHBAIXA FROM TGFFIN WHERE NUFIN = 5201"));
        // Cancelling reverses the advance: 5201 loses its settlement time and bank, the payment
        // row gets a cancellation time and the order status becomes CC.
        servico("IntegracaoSP.cancelarContratoRepom", TRIP2);
        assertEquals("CC", valor("SELECT STATUSPGTO FROM TMSORDAFT WHERE ORDEMCARGA = 2"));
        assertNotNull(valor("SELECT DHCANCELA FROM TMSPGTOAFT WHERE CODIGO = 1"));
        assertNull(valor("SELECT DHBAIXA FROM TGFFIN WHERE NUFIN = 5201"));
        assertNull(valor("SELECT NUBCO FROM TGFFIN WHERE NUFIN = 5201"));
    }

    @Test
    void interromperContratoRepomGravaOProtocolo() throws Exception {
        servico("IntegracaoSP.emiteContratoRepom", TRIP3);
        String resposta = servico("IntegracaoSP.interromperContratoRepom", TRIP3);
        // The interruption protocol is the contract id with a -2 suffix, echoed in the response
        // and stored on the payment row.
        assertTrue(resposta.contains("Protocolo: 4321000001-2"), resposta);
        assertEquals("CI", valor("SELECT STATUSPGTO FROM TMSORDAFT WHERE ORDEMCARGA = 3"));
        assertEquals("4321000001-2", valor("SELECT PROTOCOLOINTERRUP FROM TMSPGTOAFT WHERE CODIGO = 1"));
    }

    @Test
    void errosDoContrato() throws Exception {
        // Repom refuses without signature; the payment row written before the call stays.
        Host.executar("sql", "stubs/exemplos/repom-contrato-sem-assinatura.sql");
        Exception erro = assertThrows(Exception.class, () -> servico("IntegracaoSP.emiteContratoRepom", TRIP1));
        assertEquals("Retorno Repom: 2-Assinatura digital não informada.", Host.mensagemErro(erro));
        assertEquals(1L, valor("SELECT COUNT(*) FROM TMSPGTOAFT WHERE TIPO = 'CR' AND ORDEMCARGA = 1"));
        // The payment row is kept, yet the order's CODPGTO stays null, so the two are left
        // unlinked.
        assertNull(valor("SELECT CODPGTO FROM TMSORDAFT WHERE ORDEMCARGA = 1"));

        // No contract yet: nothing to authorize, cancel or interrupt.
        erro = assertThrows(Exception.class, () -> servico("IntegracaoSP.autorizaPagamentoRepom", TRIP2));
        // Authorising and cancelling without a contract both fail with the same message.
        assertEquals("Afretamento sem número de contrato, não será possível cancelar.", Host.mensagemErro(erro));
        erro = assertThrows(Exception.class, () -> servico("IntegracaoSP.cancelarContratoRepom", TRIP2));
        assertEquals("Afretamento sem número de contrato, não será possível cancelar.", Host.mensagemErro(erro));
    }

    @Test
    void errosDoSaldo() throws Exception {
        servico("IntegracaoSP.emiteContratoRepom", TRIP1);
        Exception erro = assertThrows(Exception.class, () -> servico("IntegracaoSP.emiteContratoRepom", TRIP1));
        // A second emission for the same trip is refused; the balance is then paid once, and
        // paying it again is refused too.
        assertEquals("Não é possível emitir contrato, pois este afretamento já possui contrato emitido.", Host.mensagemErro(erro));
        servico("FechamentoViagemTMSSP.pagarSaldoCIOTRepom", "stubs/exemplos/repom-contrato-saldo-pagar.xml");
        erro = assertThrows(Exception.class, () -> servico("FechamentoViagemTMSSP.pagarSaldoCIOTRepom",
                "stubs/exemplos/repom-contrato-saldo-pagar.xml"));
        assertEquals("Fechamento já está com o saldo pago.", Host.mensagemErro(erro));
    }

    @Test
    void saldoSemFinanceiroPendente() throws Exception {
        servico("IntegracaoSP.emiteContratoRepom", TRIP1);
        try (Connection con = ConexaoBanco.abrir(); Statement st = con.createStatement()) {
            // Settling 5102 directly by SQL leaves no pending title, so the balance payment has
            // nothing left to pay.
            st.executeUpdate("UPDATE TGFFIN SET DHBAIXA = NOW(), VLRBAIXA = VLRDESDOB WHERE NUFIN = 5102");
        }
        Exception erro = assertThrows(Exception.class, () -> servico("FechamentoViagemTMSSP.pagarSaldoCIOTRepom",
                "stubs/exemplos/repom-contrato-saldo-pagar.xml"));
        assertEquals("Não será possível realizar o pagamento pelo Repom pois não foi encontrato financeiro pendente para realizar o pagamento.",
                Host.mensagemErro(erro));
    }
}
