/*
 * Drives OrdemCargaTMSSP and FechamentoViagemTMSSP through Host.executar with request files, then
 * checks both the text each call returns and the rows it leaves behind, read back with
 * BancoExemplo.valor. Afretamento and ChequesDoFechamento build their database once and run their
 * tests in @Order, so each test starts from the rows the one before it left. RegrasDoCalculo
 * rebuilds the database before every test and adjusts a few rows first. Recusas builds once and
 * expects refusals. The static helpers build the service name and file path, capture the host's
 * error message, and write one-off SQL or request files to temporary files.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.BancoExemplo.valor;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The hiring of a third-party vehicle (OrdemCargaTMSSP: its values by STP_CALCULA_VLRSAFRETAMENTOOC, confirmation,
 * freight letter, undo, advance cheques, driver advances) and the trip-closing cheques (FechamentoViagemTMSSP) on
 * stubs/exemplos/ordemcarga.sql, afretamento.sql and cheques.sql, as their comments list the steps; then the
 * procedure's tax rules (INSS cap, IRRF brackets) and the refusals.
 */
class AfretamentoChequesTest {

    /**
     * Folder of the example request and SQL files; the helpers resolve relative names against it.
     */
    private static final String EX = "stubs/exemplos/";

    /**
     * Returns 0 when the value read from the database equals the expected text, whatever the
     * scale, because compareTo ignores scale: "6000" matches 6000.00. A null or non-BigDecimal
     * argument throws instead of returning a result.
     */
    static int comparar(Object numero, String esperado) {
        return new BigDecimal(esperado).compareTo((BigDecimal) numero);
    }

    static String ordemCarga(String metodo, String arquivo) throws Exception {
        // Paths that start with "/", such as those from arquivo, are passed unchanged; any other
        // name is taken from EX.
        return Host.executar("service", "OrdemCargaTMSSP." + metodo, arquivo.startsWith("/") ? arquivo : EX + arquivo);
    }

    static String fechamento(String metodo, String arquivo) throws Exception {
        // Unlike ordemCarga, this always prefixes EX, so only files in the example folder can be
        // used here.
        return Host.executar("service", "FechamentoViagemTMSSP." + metodo, EX + arquivo);
    }

    static String erroOrdemCarga(String metodo, String arquivo) {
        // Fails the test if the call returns normally; otherwise the thrown exception goes to
        // Host.mensagemErro, which gives the text the host shows.
        return Host.mensagemErro(assertThrows(Exception.class, () -> ordemCarga(metodo, arquivo)));
    }

    static String erroFechamento(String metodo, String arquivo) {
        return Host.mensagemErro(assertThrows(Exception.class, () -> fechamento(metodo, arquivo)));
    }

    /** A file written for one rule path only. */
    static String arquivo(String sufixo, String texto) throws Exception {
        // Each call makes a new temporary file, removed when the JVM exits, and writes the text as
        // UTF-8. It returns the absolute path, so ordemCarga uses the file without the EX prefix.
        Path arquivo = Files.createTempFile("afretamento-", sufixo);
        arquivo.toFile().deleteOnExit();
        Files.write(arquivo, texto.getBytes(StandardCharsets.UTF_8));
        return arquivo.toAbsolutePath().toString();
    }

    static void sql(String texto) throws Exception {
        // Runs the given statements through the host's "sql" command, by way of a temporary file.
        Host.executar("sql", arquivo(".sql", texto));
    }

    static Object afretamento(String campo) throws Exception {
        // campo is pasted into the SELECT, so it must be a column name of TMSORDAFT; the row read
        // is always empresa 1, ordem de carga 10, afretamento 1.
        return valor("SELECT " + campo + " FROM TMSORDAFT WHERE CODEMP = 1 AND ORDEMCARGA = 10 AND CODAFT = 1");
    }

    @Nested
    @TestInstance(TestInstance.Lifecycle.PER_CLASS)
    @TestMethodOrder(MethodOrderer.OrderAnnotation.class)
    class Afretamento {

        /**
         * Built once for the group. Because of PER_CLASS and the order annotations, each test sees
         * what the earlier ones wrote, so a test cannot run alone or in a different order.
         */
        @BeforeAll
        void banco() throws Exception {
            BancoExemplo.criar("ordemcarga.sql", "afretamento.sql");
        }

        @Test
        @Order(1)
        void getValorFreteMotoristaAfretamentoPorToneladaComAdiantamentoDoRoteiro() throws Exception {
            String resposta = ordemCarga("getValorFreteMotoristaAfretamento", "afretamento-valor-motorista.xml");
            // Expects a freight of 24,000.00, a toll of 93.00 and an advance of 6,000.00, matched
            // as one exact run of attributes.
            assertTrue(resposta.contains("vlrFrete=\"24000.00\" vlrPedagio=\"93.00\" vlrAdiant=\"6000.00\""), resposta);
        }

        @Test
        @Order(2)
        void calcularValoresAfretamentoGravaValoresEItensAutomaticos() throws Exception {
            String resposta = ordemCarga("calcularValoresAfretamento", "afretamento.xml");
            // 525.80 and 119.50 are 11% and 2.5% of the same 4,780.00.
            assertTrue(resposta.contains("INSS 525.80, IRRF 28.88, SEST/SENAT 119.50"), resposta);
            assertEquals("CALCULADO", afretamento("STATUS"));
            // Net value: 24,043.00 less the three taxes (674.18) gives 23,368.82.
            // pessoaJuridicaSemImpostos shows the same 24,043.00 when no tax is taken.
            assertEquals(0, comparar(afretamento("VLRLIQ"), "23368.82"));
            // The balance sits 6,093.00 below the net value, the same gap as in the tax-free case
            // (24,043.00 vs 17,950.00). That gap equals the 6,000.00 advance plus the 93.00 toll.
            assertEquals(0, comparar(afretamento("VLRSALDOFRETE"), "17275.82"));
            assertEquals(0, comparar(afretamento("BASEIRRF"), "2644.20"));
            // Six items are generated as automatic. The balance item (CODTIPCOB 3) carries the
            // same 17,275.82 as VLRSALDOFRETE.
            assertEquals(0, comparar(valor("SELECT CAST(COUNT(*) AS NUMERIC) FROM TMSORDAFTITE WHERE ORDEMCARGA = 10"
                    + " AND TIPOVALOR = 'AUTOMATICO'"), "6"));
            assertEquals(0, comparar(valor("SELECT VALOR FROM TMSORDAFTITE WHERE ORDEMCARGA = 10 AND CODTIPCOB = 3"), "17275.82"));
        }

        @Test
        @Order(3)
        void confirmarAfretamentoGeraPedidosETitulos() throws Exception {
            // Relies on the values the previous test calculated.
            String resposta = ordemCarga("confirmarAfretamento", "afretamento.xml");
            assertTrue(resposta.contains("<imprimeCartaFrete><![CDATA[S]]>"), resposta);
            assertEquals("CONFIRMADO", afretamento("STATUS"));
            // Expects two released purchase orders (TIPMOV 'O') for this afretamento.
            assertEquals(0, comparar(valor("SELECT CAST(COUNT(*) AS NUMERIC) FROM TGFCAB WHERE CODAFT = 1 AND ORDEMCARGA = 10"
                    + " AND TIPMOV = 'O' AND STATUSNOTA = 'L'"), "2"));
            // The advance item (CODTIPCOB 2) gets a title of 6,000.00, and the balance item's
            // title has RECDESP -1.
            assertEquals(0, comparar(valor("SELECT FIN.VLRDESDOB FROM TGFFIN FIN JOIN TMSORDAFTITE ITE ON ITE.NUFIN = FIN.NUFIN"
                    + " WHERE ITE.ORDEMCARGA = 10 AND ITE.CODTIPCOB = 2"), "6000"));
            assertEquals(0, comparar(valor("SELECT FIN.RECDESP FROM TGFFIN FIN JOIN TMSORDAFTITE ITE ON ITE.NUFIN = FIN.NUFIN"
                    + " WHERE ITE.ORDEMCARGA = 10 AND ITE.CODTIPCOB = 3"), "-1"));
        }

        @Test
        @Order(4)
        void marcarCartaFreteImpressa() throws Exception {
            ordemCarga("marcarCartaFreteImpressa", "afretamento.xml");
            // Marking the freight letter printed leaves payment status CFE.
            assertEquals("CFE", afretamento("STATUSPGTO"));
        }

        @Test
        @Order(5)
        void desfazerConfirmacaoAfretamentoRemovePedidosETitulos() throws Exception {
            // Undo clears both status columns, deletes the orders, and deletes every title in
            // TGFFIN (the count over the whole table is 0). It also unlinks the items from their
            // orders.
            ordemCarga("desfazerConfirmacaoAfretamento", "afretamento.xml");
            assertNull(afretamento("STATUS"));
            assertNull(afretamento("STATUSPGTO"));
            assertNull(valor("SELECT NUNOTA FROM TGFCAB WHERE CODAFT = 1 AND ORDEMCARGA = 10"));
            assertEquals(0, comparar(valor("SELECT CAST(COUNT(*) AS NUMERIC) FROM TGFFIN"), "0"));
            assertNull(valor("SELECT MAX(NUNOTA) FROM TMSORDAFTITE WHERE ORDEMCARGA = 10"));
        }

        @Test
        @Order(6)
        void gerarFinanceirosChequesDivideOAdiantamento() throws Exception {
            // The undo above left the afretamento unconfirmed, so it is calculated and confirmed
            // again before the cheques.
            ordemCarga("calcularValoresAfretamento", "afretamento.xml");
            ordemCarga("confirmarAfretamento", "afretamento.xml");
            // A single cheque of 6,000.00 exceeds the 5,000.00 limit and is refused; the second
            // file splits the advance into two cheques of 3,000.00.
            assertEquals("Cheque 000103 de valor 6.000,00 maior do que o permitido 5.000,00.",
                    erroOrdemCarga("gerarFinanceirosCheques", "afretamento-cheques-acima-limite.xml"));
            String resposta = ordemCarga("gerarFinanceirosCheques", "afretamento-cheques.xml");
            assertTrue(resposta.contains("<financeiros>"), resposta);
            assertEquals(0, comparar(valor("SELECT CAST(COUNT(*) AS NUMERIC) FROM TMSORDAFTITE WHERE ORDEMCARGA = 10"
                    + " AND CODTIPCOB = 2 AND VALOR = 3000"), "2"));
            // Cheque number 000102 goes to partner 510, and title 000101 has title type 7.
            assertEquals("000102", valor("SELECT NOSSONUM FROM TGFFIN WHERE CODPARC = 510 AND VLRDESDOB = 3000"));
            assertEquals(0, comparar(valor("SELECT CODTIPTIT FROM TGFFIN WHERE NOSSONUM = '000101'"), "7"));
        }

        @Test
        @Order(7)
        void getFinanceiroChequeDaTituloProprietarioEMotorista() throws Exception {
            String resposta = ordemCarga("getFinanceiroCheque", "afretamento-cheque.xml");
            // The response carries the 3,000.00 title together with the owner and driver data.
            assertTrue(resposta.contains("VLRDESDOB=\"3000.00\""), resposta);
            assertTrue(resposta.contains("<proprietario>") && resposta.contains("PEDRO MOTORISTA"), resposta);
        }

        @Test
        @Order(8)
        void realizarAdiantamentoMotoristasPagaUmEGuardaOErroDoOutro() throws Exception {
            // One call for two drivers reports houveErro but still records the payment to partner
            // 510.
            String resposta = ordemCarga("realizarAdiantamentoMotoristas", "afretamento-adiantamento-motoristas.xml");
            assertTrue(resposta.contains("houveErro"), resposta);
            // Partner 510 ends with status S, a contract id, and an 800.00 title linked through
            // NUFINREC.
            assertEquals("S", valor("SELECT STATUS FROM TMSPGTOAFT WHERE CODPARC = 510"));
            assertTrue(((String) valor("SELECT IDCONTRATO FROM TMSPGTOAFT WHERE CODPARC = 510")).length() > 0);
            assertEquals(0, comparar(valor("SELECT VLRDESDOB FROM TGFFIN FIN JOIN TMSPGTOAFT P ON P.NUFINREC = FIN.NUFIN"
                    + " WHERE P.CODPARC = 510"), "800"));
            // Partner 511 ends with status E, keeps the card-not-found message on its row, and
            // gets no title.
            assertEquals("E", valor("SELECT STATUS FROM TMSPGTOAFT WHERE CODPARC = 511"));
            assertTrue(((String) valor("SELECT MENSAGEM FROM TMSPGTOAFT WHERE CODPARC = 511")).startsWith(
                    "Não foi localizado o nro do cartão"));
            assertNull(valor("SELECT NUFINREC FROM TMSPGTOAFT WHERE CODPARC = 511"));
        }

        @Test
        @Order(9)
        void wrappersJsonDeGerarECancelarPedido() throws Exception {
            // The order of item 4 is sent as JSON to cancelarPedido, which must remove its TGFCAB
            // row.
            Object saldo = valor("SELECT NUNOTA FROM TMSORDAFTITE WHERE ORDEMCARGA = 10 AND SEQUENCIA = 4");
            ordemCarga("cancelarPedido", arquivo(".json", "{\"nuNota\": " + saldo + "}"));
            assertNull(valor("SELECT NUNOTA FROM TGFCAB WHERE NUNOTA = ?", saldo));
            // Unlinks item 4 so that gerarPedido is tried on it. The call is refused because the
            // item is automatic, and no order of 17,275.82 may appear.
            sql("UPDATE TMSORDAFTITE SET NUNOTA = NULL, NUFIN = NULL WHERE ORDEMCARGA = 10 AND SEQUENCIA = 4;");
            String erro = erroOrdemCarga("gerarPedido", "afretamento-gerar-pedido.json");
            assertTrue(erro.contains("itens de afretamento cujo tipo de valor é Automático"), erro);
            assertNull(valor("SELECT NUNOTA FROM TGFCAB WHERE VLRNOTA = 17275.82"));
        }
    }

    /** The taxes of STP_CALCULA_VLRSAFRETAMENTOOC: each case from fresh rows, changed for it. */
    @Nested
    class RegrasDoCalculo {

        @BeforeEach
        void banco() throws Exception {
            // Rebuilt before every test, so each rule starts from the same rows and the updates
            // below do not carry over to other tests.
            BancoExemplo.criar("ordemcarga.sql", "afretamento.sql");
        }

        @Test
        void inssLimitadoAoTetoDoMes() throws Exception {
            // With order 11 already holding 900.00 of INSS, this afretamento gets only 8.85, what
            // is left under a cap of 908.85.
            sql("UPDATE TMSORDAFT SET VLRINSS = 900 WHERE ORDEMCARGA = 11;");
            ordemCarga("calcularValoresAfretamento", "afretamento.xml");
            assertEquals(0, comparar(afretamento("VLRINSS"), "8.85"));
            // Order 11 is confirmed with the full 908.85, which leaves nothing, so the
            // recalculation gives 0. The status of order 10 is cleared as well before it is
            // recalculated.
            sql("UPDATE TMSORDAFT SET VLRINSS = 908.85, STATUS = NULL WHERE ORDEMCARGA IN (10, 11);"
                    + " UPDATE TMSORDAFT SET STATUS = 'CONFIRMADO' WHERE ORDEMCARGA = 11;");
            ordemCarga("calcularValoresAfretamento", "afretamento.xml");
            assertEquals(0, comparar(afretamento("VLRINSS"), "0"));
        }

        @Test
        void irrfIsentoNaPrimeiraFaixa() throws Exception {
            // Without order 11 the IRRF base drops from 2,644.20 in the main flow to 1,864.20 and
            // falls in the exempt bracket, while SEST/SENAT stays at 119.50.
            sql("DELETE FROM TMSORDAFT WHERE ORDEMCARGA = 11;");
            ordemCarga("calcularValoresAfretamento", "afretamento.xml");
            assertEquals(0, comparar(afretamento("BASEIRRF"), "1864.20"));
            assertEquals(0, comparar(afretamento("VLRIRRF"), "0"));
            assertEquals(0, comparar(afretamento("VLRSESTSENAT"), "119.50"));
        }

        @Test
        void irrfNaFaixaDe15PorCentoMenosDependentes() throws Exception {
            // A freight of 40,000.00 raises INSS to 877.80 and IRRF to 85.39; one dependant on
            // partner 511 then brings IRRF down to zero.
            sql("DELETE FROM TMSORDAFT WHERE ORDEMCARGA = 11; UPDATE TMSORDAFT SET VLRFRTACERT = 40000 WHERE ORDEMCARGA = 10;");
            ordemCarga("calcularValoresAfretamento", "afretamento.xml");
            assertEquals(0, comparar(afretamento("VLRINSS"), "877.80"));
            assertEquals(0, comparar(afretamento("VLRIRRF"), "85.39"));
            sql("UPDATE TGFPAR SET QTDDEPENDENTES = 1 WHERE CODPARC = 511;");
            ordemCarga("calcularValoresAfretamento", "afretamento.xml");
            assertEquals(0, comparar(afretamento("VLRIRRF"), "0"));
        }

        @Test
        void irrfAbaixoDe10SoComGeraIrrfAcima10Desligado() throws Exception {
            // This freight gives an IRRF of 3.06. With the setting as seeded it becomes 0; only
            // with GERAIRRFACIMA10 = 'N' is it charged.
            sql("DELETE FROM TMSORDAFT WHERE ORDEMCARGA = 11; UPDATE TMSORDAFT SET VLRFRTACERT = 29587.18 WHERE ORDEMCARGA = 10;");
            ordemCarga("calcularValoresAfretamento", "afretamento.xml");
            assertEquals(0, comparar(afretamento("VLRIRRF"), "0"));
            sql("UPDATE TMSIMPOSTOAFT SET GERAIRRFACIMA10 = 'N';");
            ordemCarga("calcularValoresAfretamento", "afretamento.xml");
            assertEquals(0, comparar(afretamento("VLRIRRF"), "3.06"));
        }

        @Test
        void pessoaJuridicaSemImpostos() throws Exception {
            // With partner 511 as TIPPESSOA 'J', no tax is deducted: net value and balance keep
            // their full amounts and no CODTIPCOB 4 item is created.
            sql("UPDATE TGFPAR SET TIPPESSOA = 'J' WHERE CODPARC = 511;");
            ordemCarga("calcularValoresAfretamento", "afretamento.xml");
            assertEquals(0, comparar(afretamento("VLRINSS"), "0"));
            assertEquals(0, comparar(afretamento("VLRIRRF"), "0"));
            assertEquals(0, comparar(afretamento("VLRLIQ"), "24043"));
            assertEquals(0, comparar(afretamento("VLRSALDOFRETE"), "17950"));
            assertNull(valor("SELECT SEQUENCIA FROM TMSORDAFTITE WHERE ORDEMCARGA = 10 AND CODTIPCOB = 4"));
        }
    }

    @Nested
    @TestInstance(TestInstance.Lifecycle.PER_CLASS)
    class Recusas {

        @BeforeAll
        void banco() throws Exception {
            // Built once, and the tests run in no fixed order, so a test that changes rows must
            // leave them as the other tests expect.
            BancoExemplo.criar("ordemcarga.sql", "afretamento.sql");
        }

        @Test
        void calculoRecusado() throws Exception {
            // The first check uses an afretamento that is already confirmed; the second uses
            // afretamento code 9, which does not exist.
            assertTrue(erroOrdemCarga("calcularValoresAfretamento", "afretamento-confirmado.xml")
                    .contains("Afretamento confirmado. Desfaça a confirmação antes de calcular os valores."));
            String desconhecido = arquivo(".xml", "<params codEmp=\"1\" ordemCarga=\"10\" codAft=\"9\"/>");
            assertTrue(erroOrdemCarga("calcularValoresAfretamento", desconhecido).contains("Afretamento 9 da viagem 10 da empresa 1 não encontrado."));
            // An inclusion date in a month without a tax setup is refused. The next update moves
            // the date to a month that has a setup and marks order 11 as calculated but not
            // confirmed, which blocks a new calculation for the partner.
            sql("UPDATE TMSORDAFT SET DHINCLUSAOAFRETAMENTO = '2025-12-01' WHERE ORDEMCARGA = 10;");
            assertTrue(erroOrdemCarga("calcularValoresAfretamento", "afretamento.xml").contains("Não foi encontrado configuração dos impostos"));
            sql("UPDATE TMSORDAFT SET DHINCLUSAOAFRETAMENTO = '2026-03-05' WHERE ORDEMCARGA = 10;"
                    + " UPDATE TMSORDAFT SET STATUS = 'CALCULADO' WHERE ORDEMCARGA = 11;");
            assertTrue(erroOrdemCarga("calcularValoresAfretamento", "afretamento.xml")
                    .contains("Existem afretamentos calculados e não confirmados para parceiro neste mês."));
            // Leaves order 11 confirmed again for the other tests in this class.
            sql("UPDATE TMSORDAFT SET STATUS = 'CONFIRMADO' WHERE ORDEMCARGA = 11;");
        }

        @Test
        void confirmacaoRecusada() throws Exception {
            // The refusals are checked in this sequence: release of the maximum freight still
            // pending, not yet confirmed for order 10, undo of an unconfirmed afretamento, release
            // denied, and finally no approved CT-e/NFS-e.
            assertEquals("Afretamento aguardando liberação de valor máximo frete, efetue a liberação antes de confirmar.",
                    erroOrdemCarga("confirmarAfretamento", "afretamento-liberacao-pendente.xml"));
            assertTrue(erroOrdemCarga("confirmarAfretamento", "afretamento.xml").startsWith("Afretamento ainda não está confirmado."));
            assertEquals("Só é possível desfazer afretamentos confirmados.",
                    erroOrdemCarga("desfazerConfirmacaoAfretamento", "afretamento.xml"));
            sql("UPDATE TMSORDAFT SET STATUSLIBMAXFRETE = 'NEGADO' WHERE ORDEMCARGA = 12;");
            assertEquals("Afretamento com liberação negada, não é possível confirmar.",
                    erroOrdemCarga("confirmarAfretamento", "afretamento-liberacao-pendente.xml"));
            // Clears the release status and makes note 1012 unapproved, with STATUSNOTA 'A' and no
            // CT-e status, so the next refusal comes from the missing approved CT-e/NFS-e.
            sql("UPDATE TMSORDAFT SET STATUSLIBMAXFRETE = NULL WHERE ORDEMCARGA = 12; UPDATE TGFCAB SET STATUSCTE = NULL,"
                    + " STATUSNOTA = 'A' WHERE NUNOTA = 1012;");
            assertTrue(erroOrdemCarga("confirmarAfretamento", "afretamento-liberacao-pendente.xml")
                    .startsWith("Não foi localizado CT-e/NFS-e aprovado para esta Viagem."));
        }

        @Test
        void chequesDoAdiantamentoRecusados() throws Exception {
            // Sequence 1 is not an advance item, so issuing a cheque from it is refused; sequence
            // 99 has no item at all.
            String manual = arquivo(".xml", "<params codEmp=\"1\" ordemCarga=\"10\" codAft=\"1\" sequencia=\"1\">"
                    + "<financeiro nossoNum=\"1\" codParc=\"511\" vlrDesdob=\"100\"/></params>");
            assertEquals("Utilize um item de adiantamento para realizar a emissão do cheque.", erroOrdemCarga("gerarFinanceirosCheques", manual));
            String inexistente = arquivo(".xml", "<params codEmp=\"1\" ordemCarga=\"10\" codAft=\"1\" sequencia=\"99\"/>");
            assertEquals("Item de afretamento não encontrado.", erroOrdemCarga("getFinanceiroCheque", inexistente));
        }
    }

    @Nested
    @TestInstance(TestInstance.Lifecycle.PER_CLASS)
    @TestMethodOrder(MethodOrderer.OrderAnnotation.class)
    class ChequesDoFechamento {

        @BeforeAll
        void banco() throws Exception {
            // Adds cheques.sql on top of the afretamento rows; as in Afretamento, the ordered
            // tests share state.
            BancoExemplo.criar("ordemcarga.sql", "afretamento.sql", "cheques.sql");
        }

        @Test
        @Order(1)
        void getFinanceirosChequeFechamentoSomaOsTitulosEmAberto() throws Exception {
            // Open titles 9101 and 9102 add up to 4,250.00, the same as the two cheques printed
            // next: 2,500.00 + 1,750.00.
            String resposta = fechamento("getFinanceirosChequeFechamento", "cheques-fechamento.xml");
            assertTrue(resposta.contains("vlrFechamento=\"4250.00\""), resposta);
            assertTrue(resposta.contains("NUFIN=\"9101\"") && resposta.contains("NUFIN=\"9102\""), resposta);
        }

        @Test
        @Order(2)
        void imprimirChequesFechamentoRenegociaImprimeEBaixa() throws Exception {
            // Prints cheque 000201 for 2,500.00 and a second cheque for 1,750.00. Titles 9103 and
            // 9104 carry the write-off for the cheques, and 9101 ends with RECDESP 0.
            String resposta = fechamento("imprimirChequesFechamento", "cheques-imprimir.xml");
            assertTrue(resposta.contains("<cheque numero=\"000201\" data=\"12/03/2026\" valor=\"2500.00\""), resposta);
            assertTrue(resposta.contains("Pague-se por este cheque a quantia de R$ 1.750,00 a PEDRO MOTORISTA"), resposta);
            assertEquals(0, comparar(valor("SELECT VLRBAIXA FROM TGFFIN WHERE NUFIN = 9103"), "2500"));
            assertEquals(0, comparar(valor("SELECT CODTIPOPERBAIXA FROM TGFFIN WHERE NUFIN = 9104"), "1700"));
            assertEquals(0, comparar(valor("SELECT RECDESP FROM TGFFIN WHERE NUFIN = 9101"), "0"));
        }

        @Test
        @Order(3)
        void reimprimirChequeAposLiberacao() throws Exception {
            // Reprinting needs a release. The first call stops with a question to the user, the
            // call that gives a reason files the request, and until cheques-liberar.sql approves
            // it the call says the request is not yet approved.
            assertTrue(fechamento("reimprimirCheque", "cheques-reimprimir.xml").startsWith("Cancelado com uma pergunta ao usuário:"));
            assertTrue(fechamento("reimprimirCheque", "cheques-reimprimir-motivo.xml").contains("Solicitação de liberação realizada."));
            assertTrue(fechamento("reimprimirCheque", "cheques-reimprimir.xml").contains("ainda não foi aprovada"));
            Host.executar("sql", EX + "cheques-liberar.sql");
            String resposta = fechamento("reimprimirCheque", "cheques-reimprimir.xml");
            // After the approved reprint, the cheque shows as not written off and title 9103 no
            // longer holds the release key.
            assertTrue(resposta.contains("numero=\"000201\"") && resposta.contains("baixado=\"N\""), resposta);
            assertNull(valor("SELECT NUCHAVELIBREIMPCH FROM TGFFIN WHERE NUFIN = 9103"));
        }

        @Test
        @Order(4)
        void cancelarChequeAposLiberacaoEstornaABaixa() throws Exception {
            // The cancel reason is stored on title 9104 when the release is requested. After
            // approval, the cancel removes the write-off date and the bank.
            assertTrue(fechamento("cancelarCheque", "cheques-cancelar-motivo.xml").contains("Solicitação de liberação realizada."));
            assertEquals("Cheque extraviado", valor("SELECT MOTIVOCANCHEQ FROM TGFFIN WHERE NUFIN = 9104"));
            Host.executar("sql", EX + "cheques-liberar.sql");
            fechamento("cancelarCheque", "cheques-cancelar.xml");
            assertNull(valor("SELECT DHBAIXA FROM TGFFIN WHERE NUFIN = 9104"));
            assertNull(valor("SELECT NUBCO FROM TGFFIN WHERE NUFIN = 9104"));
        }

        @Test
        @Order(5)
        void recusas() throws Exception {
            // A trip that is still open cannot issue cheques, and a cheque can be cancelled only
            // on a title that is already written off.
            assertEquals("Viagem ainda não esta fehada. Realize o fechamento da viagem para emitir o cheque.",
                    erroFechamento("getFinanceirosChequeFechamento", "cheques-fechamento-aberto.xml"));
            assertEquals("Financeiro não está baixado. Utilize a opção de emitir cheque.",
                    erroFechamento("cancelarCheque", "cheques-cancelar-nao-baixado.xml"));
        }
    }
}
