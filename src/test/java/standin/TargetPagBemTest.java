/*
 * Exercises two more provider integrations: routes, tolls, freight contracts, balance payments and
 * cancellations, through IntegracaoSP and FechamentoViagemTMSSP. The two top-level tests each
 * rebuild a database with a two-title balance variant and check that paying the balance
 * renegotiates both titles into one of 1920. Each nested class rebuilds its database once and runs
 * ordered steps in which route codes, CIOTs, voucher numbers and titles written early are read or
 * refused later. Numeric columns are compared through comparar, so scale differences never fail a
 * check.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.BancoExemplo.valor;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Target and PagBem, through the provider stand-in: routes, tolls, freight contracts, cancellations
 * and balance payments on the trips of stubs/exemplos/target.sql and pagbem.sql. Each group runs
 * its steps in order on one database, as the examples' comments list them.
 */
class TargetPagBemTest {

    /**
     * Prefix of every example request used below.
     */
    private static final String EX = "stubs/exemplos/";

    /**
     * Compares by value, ignoring scale: comparar(new BigDecimal("1081.00"), "1081") returns 0. A
     * column value that is not a BigDecimal throws ClassCastException, and a malformed expected
     * string throws NumberFormatException.
     */
    static int comparar(Object numero, String esperado) {
        return new BigDecimal(esperado).compareTo((BigDecimal) numero);
    }

    @Test
    void pagarSaldoCIOTTargetComDoisTitulosRenegociaEmUmEPaga() throws Exception {
        BancoExemplo.criar("target.sql", "target-saldo-dois-titulos.sql");
        // The contract for trip 2 must exist before its balance can be paid.
        Host.executar("service", "IntegracaoSP.emitirContratoTarget", EX + "target-viagem2.xml");
        String resposta = Host.executar("service", "FechamentoViagemTMSSP.pagarSaldoCIOTTarget", EX + "target-pagar-saldo-sim.xml");
        assertTrue(resposta.contains("Saldo CIOT pago."), resposta);
        assertEquals(0, comparar(valor(BancoExemplo.SALDO_RENEGOCIADO, 1), "1920"));
    }

    @Test
    void pagarSaldoCIOTPagbemComDoisTitulosRenegociaEmUmEPaga() throws Exception {
        BancoExemplo.criar("pagbem.sql", "pagbem-saldo-dois-titulos.sql");
        // The route must be created with the provider before the contract is issued, as steps 2
        // and 5 of PagBem do.
        Host.executar("service", "IntegracaoSP.criarRoteiroPagBem", EX + "pagbem-rota.xml");
        Host.executar("service", "IntegracaoSP.emiteContratoPagBem", EX + "pagbem-viagem1.xml");
        String resposta = Host.executar("service", "FechamentoViagemTMSSP.pagarSaldoCIOTPagbem", EX + "pagbem-pagar-saldo-sim.xml");
        assertTrue(resposta.contains("Saldo CIOT pago e financeiro baixado."), resposta);
        // Both providers' two-title variants end with a single renegotiated balance of 1920.
        assertEquals(0, comparar(valor(BancoExemplo.SALDO_RENEGOCIADO, 1), "1920"));
    }

    @Nested
    @TestInstance(TestInstance.Lifecycle.PER_CLASS)
    @TestMethodOrder(MethodOrderer.OrderAnnotation.class)
    class Target {

        @BeforeAll
        void banco() throws Exception {
            BancoExemplo.criar("target.sql");
        }

        @Test
        @Order(1)
        void cadastrarRoteiroTargetGravaIdEDistanciaNaRota() throws Exception {
            Host.executar("service", "IntegracaoSP.cadastrarRoteiroTarget", EX + "target-cadastrar-roteiro.xml");
            // Route 100 gets the provider's route id and distance; step 10 relies on this id to
            // refuse a second registration.
            assertEquals(0, comparar(valor("SELECT CODROTATARGET FROM TGFROT WHERE CODROTA = 100"), "768995"));
            assertEquals(0, comparar(valor("SELECT DISTANCIA FROM TGFROT WHERE CODROTA = 100"), "1081"));
        }

        @Test
        @Order(2)
        void consultarRoteiroTargetListaAsRotasComValor() throws Exception {
            String resposta = Host.executar("service", "IntegracaoSP.consultarRoteiroTarget", EX + "target-consultar-roteiro.xml");
            assertTrue(resposta.contains("<IdRotaCliente><![CDATA[514641]]></IdRotaCliente>"), resposta);
            // The listed route is checked by its client id and value; 139.20 is the listed value,
            // not the category toll from step 3.
            assertTrue(resposta.contains("<valor><![CDATA[139.20]]></valor>"), resposta);
        }

        @Test
        @Order(3)
        void consultarPedagioTargetDaOValorDaRotaNaCategoria() throws Exception {
            String resposta = Host.executar("service", "IntegracaoSP.consultarPedagioTarget", EX + "target-consultar-pedagio.xml");
            assertTrue(resposta.contains("nomeRota=\"Rota 768995\""), resposta);
            // The toll for the route in the request's category comes back as attributes, not CDATA
            // elements.
            assertTrue(resposta.contains("valorPedagio=\"118.50\""), resposta);
        }

        @Test
        @Order(4)
        void comprarPedagioCartaoTargetVinculaOValePedagio() throws Exception {
            String resposta = Host.executar("service", "IntegracaoSP.comprarPedagioCartaoTarget", EX + "target-viagem1.xml");
            assertTrue(resposta.contains("Vale pedágio 700001"), resposta);
            assertEquals("700001", valor("SELECT NRORECIBOPEDAG FROM TMSORDAFT WHERE ORDEMCARGA = 1"));
            // Buying the toll on the card links voucher 700001 to trip 1 and marks its payment row
            // with status S.
            assertEquals("S", valor("SELECT STATUS FROM TMSPGTOAFT WHERE IDCONTRATO = '700001'"));
        }

        @Test
        @Order(5)
        void confirmarCompraPedagioTargetBaixaOFinanceiroDoPedagio() throws Exception {
            String resposta = Host.executar("service", "IntegracaoSP.confirmarCompraPedagioTarget", EX + "target-viagem1.xml");
            assertTrue(resposta.contains("confirmada"), resposta);
            assertNotNull(valor("SELECT DHBAIXA FROM TGFFIN WHERE NUFIN = 5001"));
            // Confirmation writes off toll title 5001 with operation type 1301.
            assertEquals(0, comparar(valor("SELECT CODTIPOPERBAIXA FROM TGFFIN WHERE NUFIN = 5001"), "1301"));
        }

        @Test
        @Order(6)
        void baixarReciboPedagioTargetImprimeOPdf() throws Exception {
            Path pasta = Files.createTempDirectory("recibos");
            // The property sends printed files to a fresh temporary folder; the finally block
            // clears it so later prints are not redirected there.
            System.setProperty("meldaria.print.dir", pasta.toString());
            try {
                Host.executar("service", "IntegracaoSP.baixarReciboPedagioTarget", EX + "target-viagem1.xml");
            } finally {
                System.clearProperty("meldaria.print.dir");
            }
            File[] arquivos = pasta.toFile().listFiles();
            // Exactly one file is expected, so the folder must be new for each run.
            assertEquals(1, arquivos.length);
            // ISO-8859-1 maps every byte to one character, so the PDF header can be read from
            // binary content.
            assertTrue(new String(Files.readAllBytes(arquivos[0].toPath()), "ISO-8859-1").startsWith("%PDF-1.4"));
        }

        @Test
        @Order(7)
        void emitirContratoTargetGravaOCiotEBaixaOAdiantamento() throws Exception {
            Host.executar("service", "IntegracaoSP.emitirContratoTarget", EX + "target-viagem2.xml");
            // Issuing the contract for trip 2 stores the CIOT, sets status CE and writes off
            // advance title 5201.
            assertEquals("0000000000200020", valor("SELECT NUCIOT FROM TMSORDAFT WHERE ORDEMCARGA = 2"));
            assertEquals("CE", valor("SELECT STATUSPGTO FROM TMSORDAFT WHERE ORDEMCARGA = 2"));
            assertNotNull(valor("SELECT DHBAIXA FROM TGFFIN WHERE NUFIN = 5201"));
        }

        @Test
        @Order(8)
        void pagarSaldoCIOTTargetPerguntaEDepoisEncerra() throws Exception {
            // The first request only asks, showing 1.800,00, and leaves balance title 5202 open.
            String pergunta = Host.executar("service", "FechamentoViagemTMSSP.pagarSaldoCIOTTarget", EX + "target-pagar-saldo.xml");
            assertTrue(pergunta.contains("Será realizado o pagamento do saldo na Target no valor de 1.800,00."), pergunta);
            assertNull(valor("SELECT DHBAIXA FROM TGFFIN WHERE NUFIN = 5202"));
            String resposta = Host.executar("service", "FechamentoViagemTMSSP.pagarSaldoCIOTTarget", EX + "target-pagar-saldo-sim.xml");
            assertTrue(resposta.contains("Saldo CIOT pago."), resposta);
            // The closing protocol is "ENC" followed by the CIOT asserted in step 7, and payment
            // writes off 5202.
            assertEquals("ENC0000000000200020", valor("SELECT PROTOCOLOENCE FROM TMSPGTOAFT WHERE IDCONTRATO = '20'"));
            assertNotNull(valor("SELECT DHBAIXA FROM TGFFIN WHERE NUFIN = 5202"));
        }

        @Test
        @Order(9)
        void cancelarCompraPedagioECancelarContratoTarget() throws Exception {
            Host.executar("service", "IntegracaoSP.emitirContratoTarget", EX + "target-viagem3.xml");
            // Trip 3's contract also buys a toll voucher, 800003, which is cancelled first.
            assertEquals("800003", valor("SELECT NRORECIBOPEDAG FROM TMSORDAFT WHERE ORDEMCARGA = 3"));
            String resposta = Host.executar("service", "IntegracaoSP.cancelarCompraPedagioTarget", EX + "target-viagem3.xml");
            assertTrue(resposta.contains("800003 cancelada"), resposta);
            // Cancelling the purchase sets DHCANCELA on the voucher's payment row and unlinks it
            // from trip 3 by clearing CODPGTOPED.
            assertNotNull(valor("SELECT DHCANCELA FROM TMSPGTOAFT WHERE IDCONTRATO = '800003'"));
            assertNull(valor("SELECT CODPGTOPED FROM TMSORDAFT WHERE ORDEMCARGA = 3"));

            Host.executar("service", "IntegracaoSP.cancelarContratoTarget", EX + "target-viagem3.xml");
            assertEquals("CC", valor("SELECT STATUSPGTO FROM TMSORDAFT WHERE ORDEMCARGA = 3"));
            // The contract cancel protocol is "CAN" followed by a CIOT, and advance title 5301 is
            // reopened.
            assertEquals("CAN0000000000310031", valor("SELECT PROTOCOLOCAN FROM TMSPGTOAFT WHERE IDCONTRATO = '31'"));
            assertNull(valor("SELECT DHBAIXA FROM TGFFIN WHERE NUFIN = 5301"));
        }

        @Test
        @Order(10)
        void recusasDaTargetEDasValidacoes() {
            // The missing route name is refused by the provider and prefixed with "Retorno Target:
            // ".
            Exception erro = assertThrows(Exception.class, () -> Host.executar("service", "IntegracaoSP.cadastrarRoteiroTarget",
                    EX + "target-cadastrar-roteiro-sem-nome.xml"));
            assertEquals("Retorno Target: 2-NomeRoteiro não informado.", Host.mensagemErro(erro));
            // Same request as step 1, refused locally because route 100 already holds the provider
            // id.
            erro = assertThrows(Exception.class, () -> Host.executar("service", "IntegracaoSP.cadastrarRoteiroTarget",
                    EX + "target-cadastrar-roteiro.xml"));
            assertEquals("Rota já possui ID da target informado.", Host.mensagemErro(erro));
            // Same trip as step 7, refused because its contract was already issued.
            erro = assertThrows(Exception.class, () -> Host.executar("service", "IntegracaoSP.emitirContratoTarget",
                    EX + "target-viagem2.xml"));
            assertEquals("Contrato já emitido para este afretamento.", Host.mensagemErro(erro));
        }
    }

    @Nested
    @TestInstance(TestInstance.Lifecycle.PER_CLASS)
    @TestMethodOrder(MethodOrderer.OrderAnnotation.class)
    class PagBem {

        @BeforeAll
        void banco() throws Exception {
            BancoExemplo.criar("pagbem.sql");
        }

        @Test
        @Order(1)
        void buscaRoteiroPagBemListaAsRotasComValorPorEixo() throws Exception {
            String resposta = Host.executar("service", "IntegracaoSP.buscaRoteiroPagBem", EX + "pagbem-rota.xml");
            assertTrue(resposta.contains("<IDROTA><![CDATA[44361]]></IDROTA>"), resposta);
            // Each listed route carries its value per axle.
            assertTrue(resposta.contains("<VALOR><![CDATA[25.65]]></VALOR>"), resposta);
        }

        @Test
        @Order(2)
        void criarRoteiroPagBemGravaOCodigoNaRota() throws Exception {
            Host.executar("service", "IntegracaoSP.criarRoteiroPagBem", EX + "pagbem-rota.xml");
            // The created route's code is stored on route 200, which step 4's load order and step
            // 5's contract use.
            assertEquals(0, comparar(valor("SELECT CODROTAPAGBEM FROM TGFROT WHERE CODROTA = 200"), "28718"));
        }

        @Test
        @Order(3)
        void calcularPedagioPagBemPorEixoOuDaViagem() throws Exception {
            String rota = Host.executar("service", "IntegracaoSP.calcularPedagioPagBem", EX + "pagbem-rota.xml");
            // The route request gives the per-axle value 17.55, while the trip request gives
            // 105.30, exactly six times 17.55.
            assertTrue(rota.contains("<valor><![CDATA[17.55]]></valor>"), rota);
            String viagem = Host.executar("service", "IntegracaoSP.calcularPedagioPagBem", EX + "pagbem-viagem1.xml");
            assertTrue(viagem.contains("<valor><![CDATA[105.30]]></valor>"), viagem);
        }

        @Test
        @Order(4)
        void salvarOrdemCargaComRotaPagBemCalculaOPedagio() throws Exception {
            // The save creates load order 4, after the three trips of the fixture, on route 200
            // with vehicle 702.
            Host.executar("save", "OrdemCarga", "CODEMP=1", "CODVEICULO=702", "CODROTA=200");
            assertEquals(0, comparar(valor("SELECT VLRPEDAGIOTOT FROM TGFORD WHERE ORDEMCARGA = 4"), "105.30"));
            // VALORPEDAGIO is read as text, so it is parsed before comparing; VLRPEDAGIOTOT is
            // already numeric.
            assertEquals(0, comparar(new BigDecimal((String) valor("SELECT VALORPEDAGIO FROM TGFORD WHERE ORDEMCARGA = 4")), "17.55"));
            assertEquals(0, comparar(valor("SELECT CODPARCPEDAG FROM TGFORD WHERE ORDEMCARGA = 4"), "600"));
        }

        @Test
        @Order(5)
        void emiteContratoPagBemGravaOCiotEBaixaAdiantamentoEPedagio() throws Exception {
            Host.executar("service", "IntegracaoSP.emiteContratoPagBem", EX + "pagbem-viagem1.xml");
            assertEquals("0000010010113711", valor("SELECT NUCIOT FROM TMSORDAFT WHERE ORDEMCARGA = 1"));
            assertEquals("1001011", valor("SELECT NRORECIBOPEDAG FROM TGFORD WHERE ORDEMCARGA = 1"));
            // One call writes off both advance title 7001 and toll title 7003 of trip 1.
            assertNotNull(valor("SELECT DHBAIXA FROM TGFFIN WHERE NUFIN = 7001"));
            assertNotNull(valor("SELECT DHBAIXA FROM TGFFIN WHERE NUFIN = 7003"));
        }

        @Test
        @Order(6)
        void pagarSaldoCIOTPagbemPerguntaEDepoisQuita() throws Exception {
            String pergunta = Host.executar("service", "FechamentoViagemTMSSP.pagarSaldoCIOTPagbem", EX + "pagbem-pagar-saldo.xml");
            // First call asks and shows 1.800,00; the "-sim" request confirms and pays.
            assertTrue(pergunta.contains("Será realizado o pagamento do saldo na Pagbem no valor de 1.800,00."), pergunta);
            String resposta = Host.executar("service", "FechamentoViagemTMSSP.pagarSaldoCIOTPagbem", EX + "pagbem-pagar-saldo-sim.xml");
            assertTrue(resposta.contains("Saldo CIOT pago e financeiro baixado."), resposta);
            assertEquals("10010115", valor("SELECT IDENTREGADOC FROM TMSPGTOAFT WHERE IDCONTRATO = '1001011'"));
            // The confirmed payment records a delivery id on the contract row and writes off title
            // 7002 with operation type 1401.
            assertEquals(0, comparar(valor("SELECT CODTIPOPERBAIXA FROM TGFFIN WHERE NUFIN = 7002"), "1401"));
        }

        @Test
        @Order(7)
        void emitePedagioAvulsoPagBemECancelarPedagioAvulso() throws Exception {
            Host.executar("service", "IntegracaoSP.emitePedagioAvulsoPagBem", EX + "pagbem-viagem2.xml");
            assertEquals("1002012", valor("SELECT NRORECIBOPEDAG FROM TGFORD WHERE ORDEMCARGA = 2"));
            assertNotNull(valor("SELECT DHBAIXA FROM TGFFIN WHERE NUFIN = 7101"));
            // Cancelling the standalone toll reverses exactly what the emit wrote: it sets
            // DHCANCELA on the payment row, clears the receipt number and reopens title 7101.
            Host.executar("service", "IntegracaoSP.cancelarPedagioAvulso", EX + "pagbem-viagem2.xml");
            assertNotNull(valor("SELECT DHCANCELA FROM TMSPGTOAFT WHERE IDCONTRATO = '1002012'"));
            assertNull(valor("SELECT NRORECIBOPEDAG FROM TGFORD WHERE ORDEMCARGA = 2"));
            assertNull(valor("SELECT DHBAIXA FROM TGFFIN WHERE NUFIN = 7101"));
        }

        @Test
        @Order(8)
        void cancelarViagemPagBemCancelaOContratoEEstornaOAdiantamento() throws Exception {
            // Trip 3's contract is issued here so that it can be cancelled; its advance 7301 is
            // written off first.
            Host.executar("service", "IntegracaoSP.emiteContratoPagBem", EX + "pagbem-viagem3.xml");
            assertNotNull(valor("SELECT DHBAIXA FROM TGFFIN WHERE NUFIN = 7301"));
            Host.executar("service", "IntegracaoSP.cancelarViagemPagBem", EX + "pagbem-viagem3.xml");
            assertEquals("CC", valor("SELECT STATUSPGTO FROM TMSORDAFT WHERE ORDEMCARGA = 3"));
            assertNull(valor("SELECT NUCIOT FROM TMSORDAFT WHERE ORDEMCARGA = 3"));
            // The cancel sets CC, clears the CIOT and reopens advance 7301.
            assertNull(valor("SELECT DHBAIXA FROM TGFFIN WHERE NUFIN = 7301"));
        }

        @Test
        @Order(9)
        void recusasDaPagBemEDasValidacoes() {
            Exception erro = assertThrows(Exception.class, () -> Host.executar("service", "IntegracaoSP.criarRoteiroPagBem",
                    EX + "pagbem-rota-sem-nome.xml"));
            // Provider refusals are prefixed with "Mensagem retornada pela Pagbem: ".
            assertEquals("Mensagem retornada pela Pagbem: Campo obrigatório não informado: nomeRota.", Host.mensagemErro(erro));
            erro = assertThrows(Exception.class, () -> Host.executar("service", "IntegracaoSP.emiteContratoPagBem",
                    EX + "pagbem-viagem1.xml"));
            // Refused because step 5 already issued trip 1's contract.
            assertEquals("Não é possível emitir contrato, pois este afretamento já possui contrato emitido.", Host.mensagemErro(erro));
            erro = assertThrows(Exception.class, () -> Host.executar("service", "IntegracaoSP.cancelarViagemPagBem",
                    EX + "pagbem-viagem3.xml"));
            // Refused because step 8 already cancelled trip 3.
            assertEquals("Viagem/contrato já está cancelado, não será possível cancelar novamente.", Host.mensagemErro(erro));
        }
    }
}
