package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.BancoExemplo.valor;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * SigaFácil and e-Frete through IntegracaoSP and FechamentoViagemTMSSP, against the provider
 * stand-in, on the rows of stubs/exemplos/sigafacil.sql and efrete.sql: each job in the order a
 * user runs them on one trip, and each provider's refusal.
 */
class SigaFacilEfreteTest {

    /**
     * Prefixes stubs/exemplos/ and returns the text Host.executar gives for the service call.
     */
    private static String servico(String metodo, String requisicao) throws Exception {
        return Host.executar("service", metodo, "stubs/exemplos/" + requisicao);
    }

    /**
     * assertThrows fails the test if the service returns normally; the thrown exception's message
     * is returned for exact comparison.
     */
    private static String erro(String metodo, String requisicao) {
        return Host.mensagemErro(assertThrows(Exception.class, () -> servico(metodo, requisicao)));
    }

    @Test
    void pagarSaldoCIOTEfreteComDoisTitulosBaixaORenegociado() throws Exception {
        // The variant script adds a second balance title on top of efrete.sql, and the contract
        // must be issued before the balance can be paid.
        BancoExemplo.criar("efrete.sql", "efrete-saldo-dois-titulos.sql");
        servico("IntegracaoSP.emiteContratoGratuitoEfrete", "efrete-viagem2.xml");
        assertTrue(servico("FechamentoViagemTMSSP.pagarSaldoCIOTEfrete", "efrete-fechamento-pagar.xml").contains("Saldo CIOT pago e financeiro baixado."));
        // The two balance titles are renegotiated into one of 2550, read through the shared
        // SALDO_RENEGOCIADO query with parameter 1, while original title 1312 stays open.
        assertEquals(0, new BigDecimal("2550").compareTo((BigDecimal) valor(BancoExemplo.SALDO_RENEGOCIADO, 1)));
        assertNull(valor("SELECT DHBAIXA FROM TGFFIN WHERE NUFIN = 1312"));
    }

    @Test
    void emiteContratoSigaFacilComAdiantamentoEmDepositoANomeComEComercial() throws Exception {
        // The deposit variant changes the advance's payment data; the contract must still be
        // generated with status CE.
        BancoExemplo.criar("sigafacil.sql", "sigafacil-deposito.sql");
        assertTrue(servico("IntegracaoSP.emiteContratoSigaFacil", "sigafacil.xml").contains("Contrato de frete gerado com sucesso."));
        assertEquals("CE", valor("SELECT STATUSPGTO FROM TMSORDAFT WHERE ORDEMCARGA = 1 AND CODAFT = 1"));
    }

    @Nested
    @TestInstance(TestInstance.Lifecycle.PER_CLASS)
    @TestMethodOrder(MethodOrderer.OrderAnnotation.class)
    class SigaFacil {

        @BeforeAll
        void banco() throws Exception {
            BancoExemplo.criar("sigafacil.sql");
        }

        @Test
        @Order(1)
        void emiteContratoGravaCiotEContrato() throws Exception {
            assertTrue(servico("IntegracaoSP.emiteContratoSigaFacil", "sigafacil.xml").contains("Contrato de frete gerado com sucesso."));
            assertEquals("CE", valor("SELECT STATUSPGTO FROM TMSORDAFT WHERE ORDEMCARGA = 1 AND CODAFT = 1"));
            // The CIOT is stored on the charter row and the contract id on the TMSPGTOAFT row of
            // type CS; step 3 cancels that same row.
            assertEquals("432100005001", valor("SELECT NUCIOT FROM TMSORDAFT WHERE ORDEMCARGA = 1 AND CODAFT = 1"));
            assertEquals("4321005001", valor("SELECT IDCONTRATO FROM TMSPGTOAFT WHERE TIPO = 'CS'"));
            // Issuing the contract also leaves a configuration text under TSIPAR key
            // HNZCONFSIGFAC.
            assertNotNull(valor("SELECT TEXTO FROM TSIPAR WHERE CHAVE = 'HNZCONFSIGFAC'"));
        }

        @Test
        @Order(2)
        void efetivarViagemBaixaOAdiantamento() throws Exception {
            assertTrue(servico("IntegracaoSP.efetivarViagemSigaFacil", "sigafacil.xml").contains("<efetivado><![CDATA[true]]></efetivado>"));
            // Confirming the trip moves the status from CE, set in step 1, to CF and writes off
            // advance title 1201.
            assertEquals("CF", valor("SELECT STATUSPGTO FROM TMSORDAFT WHERE ORDEMCARGA = 1 AND CODAFT = 1"));
            assertNotNull(valor("SELECT DHBAIXA FROM TGFFIN WHERE NUFIN = 1201"));
        }

        @Test
        @Order(3)
        void cancelarViagemCancelaNoProvedor() throws Exception {
            assertTrue(servico("IntegracaoSP.cancelarViagemSigaFacil", "sigafacil.xml").contains("Cancelamento do contrato de frete realizado com sucesso."));
            // The cancellation is recorded on the payment row of type CS as VC.
            assertEquals("VC", valor("SELECT STATUSPGTO FROM TMSPGTOAFT WHERE TIPO = 'CS'"));
        }

        @Test
        @Order(4)
        void cartaoDesconhecidoMostraARecusaDoProvedor() {
            // The service's own sentence and the provider's message are joined by a line break,
            // and the provider text names the card and the holder's document.
            assertEquals("Não foi possível consultar o cartão.\nMensagem retornada pelo Siga Fácil: Cartão 1234 não encontrado para o portador 12345678909.",
                    erro("IntegracaoSP.emiteContratoSigaFacil", "sigafacil-cartao-desconhecido.xml"));
        }
    }

    @Nested
    @TestInstance(TestInstance.Lifecycle.PER_CLASS)
    @TestMethodOrder(MethodOrderer.OrderAnnotation.class)
    class Efrete {

        @BeforeAll
        void banco() throws Exception {
            BancoExemplo.criar("efrete.sql");
        }

        @Test
        @Order(1)
        void emiteContratoPagoGravaOCiotEBaixaOAdiantamento() throws Exception {
            assertTrue(servico("IntegracaoSP.emiteContratoPagoEfrete", "efrete-viagem1.xml").contains("CIOT Emitido. Financeiro(s) de adiantamento baixado(s)"));
            assertEquals("1122233300000001", valor("SELECT NUCIOT FROM TMSORDAFT WHERE ORDEMCARGA = 1"));
            assertEquals("CE", valor("SELECT STATUSPGTO FROM TMSORDAFT WHERE ORDEMCARGA = 1"));
            // Paid contract: title 1301 is the advance of trip 1 and is written off together with
            // issuing the CIOT.
            assertNotNull(valor("SELECT DHBAIXA FROM TGFFIN WHERE NUFIN = 1301"));
        }

        @Test
        @Order(2)
        void emiteContratoGratuitoGravaOCiot() throws Exception {
            assertTrue(servico("IntegracaoSP.emiteContratoGratuitoEfrete", "efrete-viagem2.xml").contains("CIOT Emitido."));
            // The free contract for trip 2 stores a CIOT only; its advance title 1311 is checked
            // when step 11 reverses it.
            assertEquals("1122233300000002", valor("SELECT NUCIOT FROM TMSORDAFT WHERE ORDEMCARGA = 2"));
        }

        @Test
        @Order(3)
        void consultarPedagioSomaAsPracasDaRota() throws Exception {
            // The sum of the route's plazas is returned as the valorPedagio attribute.
            assertTrue(servico("IntegracaoSP.consultarPedagioEfrete", "efrete-viagem1.xml").contains("valorPedagio=\"38.48\""));
        }

        @Test
        @Order(4)
        void emitirValePedagioGravaOValeEDeixaORecibo() throws Exception {
            String resposta = servico("IntegracaoSP.emitirValePedagioEfrete", "efrete-viagem1.xml");
            assertTrue(resposta.contains("SessionFile[Recibo.pdf"), resposta);
            // The voucher number and contract id are asserted exactly as written, and toll title
            // 1303 is written off in the same call.
            assertEquals("ABC1D23-000003-3848", valor("SELECT NRORECIBOPEDAG FROM TMSORDAFT WHERE ORDEMCARGA = 1"));
            assertEquals("P0000033848", valor("SELECT IDCONTRATO FROM TMSPGTOAFT WHERE TIPO = 'VPEF'"));
            assertNotNull(valor("SELECT DHBAIXA FROM TGFFIN WHERE NUFIN = 1303"));
        }

        @Test
        @Order(5)
        void obterReciboDeixaOPdfNaSessao() throws Exception {
            String resposta = servico("IntegracaoSP.obterReciboValePedagioEfrete", "efrete-viagem1.xml");
            // Needs the voucher from step 4; the PDF is left as a session file, here with content
            // type text/plain.
            assertTrue(resposta.contains("SessionFile[Recibo.pdf, text/plain, "), resposta);
        }

        @Test
        @Order(6)
        void cancelarValePedagioLimpaOValeEEstornaOFinanceiro() throws Exception {
            assertTrue(servico("IntegracaoSP.cancelarValePedagioEfrete", "efrete-cancelar-vale.xml").contains("Vale pedágio cancelado."));
            // Cancelling the voucher clears CODPGTOPED, records protocol CV000003 and reopens
            // title 1303 written off in step 4.
            assertNull(valor("SELECT CODPGTOPED FROM TMSORDAFT WHERE ORDEMCARGA = 1"));
            assertEquals("CV000003", valor("SELECT PROTOCOLOCAN FROM TMSPGTOAFT WHERE TIPO = 'VPEF'"));
            assertNull(valor("SELECT DHBAIXA FROM TGFFIN WHERE NUFIN = 1303"));
        }

        @Test
        @Order(7)
        void encerrarContratoGravaOProtocolo() throws Exception {
            servico("IntegracaoSP.encerrarContratoEfrete", "efrete-viagem1.xml");
            assertEquals("CR", valor("SELECT STATUSPGTO FROM TMSORDAFT WHERE ORDEMCARGA = 1"));
            // The closing protocol is "E" followed by the CIOT asserted in step 1.
            assertEquals("E1122233300000001", valor("SELECT PROTOCOLOENCE FROM TMSPGTOAFT WHERE CODIGO = 1"));
        }

        @Test
        @Order(8)
        void pagarSaldoContratoBaixaOSaldo() throws Exception {
            assertTrue(servico("IntegracaoSP.pagarSaldoContratoEfrete", "efrete-viagem1.xml").contains("Saldo CIOT pago e financeiro baixado."));
            // Balance title 1302 of trip 1 is written off after the contract was closed in step 7.
            assertNotNull(valor("SELECT DHBAIXA FROM TGFFIN WHERE NUFIN = 1302"));
        }

        @Test
        @Order(9)
        void pagarSaldoCiotDoFechamentoPerguntaEPagaComAResposta() throws Exception {
            // The first call only asks for confirmation, showing 2.400,00 in Brazilian format, and
            // leaves title 1312 open; the "-pagar" request is the confirmed form.
            assertTrue(servico("FechamentoViagemTMSSP.pagarSaldoCIOTEfrete", "efrete-fechamento.xml")
                    .contains("Será realizado o pagamento do saldo no e-Frete no valor de 2.400,00."));
            assertNull(valor("SELECT DHBAIXA FROM TGFFIN WHERE NUFIN = 1312"));
            servico("FechamentoViagemTMSSP.pagarSaldoCIOTEfrete", "efrete-fechamento-pagar.xml");
            assertNotNull(valor("SELECT DHBAIXA FROM TGFFIN WHERE NUFIN = 1312"));
            // A third call finds no open title, since 1312 was just written off, and is refused.
            assertEquals("Não será possível realizar o pagamento pelo e-Frete pois não foi encontrato financeiro pendente para realizar o pagamento.",
                    erro("FechamentoViagemTMSSP.pagarSaldoCIOTEfrete", "efrete-fechamento-pagar.xml"));
        }

        @Test
        @Order(10)
        void cancelaContratoSemMotivoMostraARecusaDoProvedor() throws Exception {
            // The provider refuses a cancel without a reason, and the status of trip 2 stays CE,
            // so step 11 can still cancel it.
            assertEquals("Campo obrigatório não informado: Motivo.", erro("IntegracaoSP.cancelaContratoEfrete", "efrete-viagem2.xml"));
            assertEquals("CE", valor("SELECT STATUSPGTO FROM TMSORDAFT WHERE ORDEMCARGA = 2"));
        }

        @Test
        @Order(11)
        void cancelaContratoCancelaEEstornaOAdiantamento() throws Exception {
            servico("IntegracaoSP.cancelaContratoEfrete", "efrete-cancelar-contrato.xml");
            assertEquals("CC", valor("SELECT STATUSPGTO FROM TMSORDAFT WHERE ORDEMCARGA = 2"));
            // The cancel protocol is "C" followed by trip 2's CIOT, and advance title 1311 is
            // reopened.
            assertEquals("C1122233300000002", valor("SELECT PROTOCOLOCAN FROM TMSPGTOAFT WHERE CODIGO = 2"));
            assertNull(valor("SELECT DHBAIXA FROM TGFFIN WHERE NUFIN = 1311"));
        }

        @Test
        @Order(12)
        void senhaErradaMostraARecusaDoLogin() throws Exception {
            // Runs last: after this script the login is refused, and the database is the one every
            // earlier step used.
            Host.executar("sql", "stubs/exemplos/efrete-senha-errada.sql");
            assertEquals("Falha ao realizar o login no e-Frete: Usuário ou senha inválidos.",
                    erro("IntegracaoSP.consultarPedagioEfrete", "efrete-viagem1.xml"));
        }
    }
}
