/*
 * Runs OrdemCargaTMSSP and CotacaoFreteSP services through Host.executar on request files, some
 * with uploaded files, then checks the response text and the TGFCAB, TGFITE and TMS rows the
 * services write. Each nested group builds its own database once from ordemcarga.sql, cte.sql and,
 * where needed, extra scripts. The groups marked @Order depend on earlier tests: the CT-e reads
 * and changes act on notes 1007 and 1008, which gerarCteNfse creates. The helpers resolve paths
 * under EX, capture the host's error message, write one-off files and read a single item column.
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
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Freight values, CT-e / NFS-e, the NF-e import for CT-e and the freight quote on the rows of
 * stubs/exemplos/ordemcarga.sql and cte.sql: the trip's and the driver's freight, a trip's CT-e and NFS-e with
 * their ICMS / ISS items, a CT-e per recipient, a CT-e's value changed, the CT-e loaded as its screen does,
 * an uploaded NF-e and a system NF-e read for a CT-e and imported, and quotes priced by
 * STP_CALCULA_VLRFRETE_TMS; then the freight and tax rules they rest on.
 */
class CteFreteTest {

    /**
     * Folder holding the example requests, SQL scripts and upload files.
     */
    private static final String EX = "stubs/exemplos/";

    /**
     * Compares by value and ignores scale, so "46.50" matches 46.5; a null or non-BigDecimal value
     * read from the database throws.
     */
    static int comparar(Object numero, String esperado) {
        return new BigDecimal(esperado).compareTo((BigDecimal) numero);
    }

    static String servico(String servico, String arquivo, String... uploads) throws Exception {
        // The arguments are "service", the service name, the request path, then each upload
        // unchanged; with one upload such as "NFE=..." the array has four entries.
        String[] args = new String[3 + uploads.length];
        args[0] = "service";
        args[1] = servico;
        // Absolute paths from arquivo pass unchanged; other names are read from EX.
        args[2] = arquivo.startsWith("/") ? arquivo : EX + arquivo;
        System.arraycopy(uploads, 0, args, 3, uploads.length);
        return Host.executar(args);
    }

    /** The error message the host shows for the call. */
    static String erro(String servico, String arquivo) {
        // Fails the test if the service returns normally; the caught exception becomes the host's
        // message.
        Exception erro = assertThrows(Exception.class, () -> servico(servico, arquivo));
        return Host.mensagemErro(erro);
    }

    /** A request or SQL file written for one rule path only. */
    static String arquivo(String sufixo, String texto) throws Exception {
        // Makes a new temporary file for each call, deleted when the JVM exits and written as
        // UTF-8; its absolute path lets servico skip the EX prefix.
        Path arquivo = Files.createTempFile("cte-", sufixo);
        arquivo.toFile().deleteOnExit();
        Files.write(arquivo, texto.getBytes(StandardCharsets.UTF_8));
        return arquivo.toAbsolutePath().toString();
    }

    static Object item(int nuNota, int codProd, String coluna) throws Exception {
        // Reads one column of the item for a product in a note. coluna is pasted into the SQL, and
        // a missing item gives null, which is how the tests assert that a tax item is absent.
        return valor("SELECT " + coluna + " FROM TGFITE WHERE NUNOTA = ? AND CODPROD = ?", nuNota, codProd);
    }

    @Nested
    @TestInstance(TestInstance.Lifecycle.PER_CLASS)
    @TestMethodOrder(MethodOrderer.OrderAnnotation.class)
    class ViagemECte {

        @BeforeAll
        void banco() throws Exception {
            // Built once; the ordered tests below share and change notes 1007 and 1008.
            BancoExemplo.criar("ordemcarga.sql", "cte.sql");
        }

        @Test
        @Order(1)
        void calculaValoresFreteSomaAsNotasPelaTabelaEPedagioPorEixo() throws Exception {
            String resposta = servico("OrdemCargaTMSSP.calculaValoresFrete", "cte-valores-frete.xml");
            // Only the start of VLRFRETE is matched, so its scale may vary. The trip's 1,940.00 is
            // later split as 1,620.00 to the CT-e and 320.00 to the NFS-e.
            assertTrue(resposta.contains("VLRFRETE=\"1940.0"), resposta);
            assertTrue(resposta.contains("VLRPEDAGIOTOT=\"46.50\""), resposta);
            // The toll totals differ for the company (46.50) and the driver (36.00).
            assertTrue(resposta.contains("VLRPEDAGIOTOTMOT=\"36.00\""), resposta);
        }

        @Test
        @Order(2)
        void calcularValorFreteMotoristaPelaFaixaDePesoDaTabelaDePrecos() throws Exception {
            String resposta = servico("OrdemCargaTMSSP.calcularValorFreteMotorista", "cte-frete-motorista.xml");
            assertTrue(resposta.contains("VLRFRETE=\"1690.00\""), resposta);
        }

        @Test
        @Order(3)
        void gerarCteNfseGeraCteComIcmsENfseComIss() throws Exception {
            // One trip yields two documents: 1007 (operation 2100) as the CT-e and 1008 (operation
            // 2200) as the NFS-e; note 21 is linked to 1007.
            String resposta = servico("OrdemCargaTMSSP.gerarCteNfse", "cte-gerar-viagem.xml");
            assertTrue(resposta.contains("qtdGerado=\"2\""), resposta);
            assertEquals(0, comparar(valor("SELECT NUNOTACTE FROM TMSNOTAS WHERE NROUNICO = 21"), "1007"));
            assertEquals(0, comparar(valor("SELECT CODTIPOPER FROM TGFCAB WHERE NUNOTA = 1007"), "2100"));
            assertEquals(0, comparar(item(1007, 900, "VLRTOT"), "1620"));
            assertEquals(0, comparar(item(1007, 902, "VLRTOT"), "46.50"));
            assertEquals(0, comparar(item(1007, 906, "VLRTOT"), "90"));
            assertEquals(0, comparar(item(1007, 900, "ALIQICMS"), "12"));
            // ICMS is taken on a grossed-up base: the items 1,620.00 + 46.50 + 90.00 = 1,756.50,
            // divided by 0.88, give 1,996.02, and 12% of that is 239.52.
            assertEquals(0, comparar(item(1007, 903, "VLRTOT"), "239.52"));
            assertEquals(0, comparar(valor("SELECT CODTIPOPER FROM TGFCAB WHERE NUNOTA = 1008"), "2200"));
            assertEquals(0, comparar(item(1008, 905, "VLRTOT"), "320"));
            // The NFS-e takes 5% ISS on its 320.00 freight, has a 19.47 item 904, and has no toll
            // item.
            assertEquals(0, comparar(item(1008, 905, "VLRISS"), "16"));
            assertEquals(0, comparar(item(1008, 904, "VLRTOT"), "19.47"));
            assertNull(item(1008, 902, "VLRTOT"));
            // Partner 511 is recorded as the driver of the CT-e.
            assertEquals(0, comparar(valor("SELECT CODPARC FROM TGFMOTCTE WHERE NUNOTA = 1007"), "511"));
        }

        @Test
        @Order(4)
        void getDadosCteDaOFreteDoItemDeServico() throws Exception {
            assertTrue(servico("OrdemCargaTMSSP.getDadosCte", "cte-dados.xml").contains("vlrFrete=\"1620.00\""));
        }

        @Test
        @Order(5)
        void alterarDadosCteReprecificaOFreteEOIcms() throws Exception {
            // Changing the freight to 1,800.00 reprices ICMS the same way: 1,936.50 / 0.88 =
            // 2,200.57, 12% of which is 264.07. The note total is then 1,936.50 + 264.07 =
            // 2,200.57, and the new value is written into the observation.
            assertTrue(servico("OrdemCargaTMSSP.alterarDadosCte", "cte-alterar.xml").contains("Valores atualizado."));
            assertTrue(servico("OrdemCargaTMSSP.getDadosCte", "cte-dados.xml").contains("vlrFrete=\"1800.00\""));
            assertEquals(0, comparar(item(1007, 903, "VLRTOT"), "264.07"));
            assertEquals(0, comparar(valor("SELECT VLRNOTA FROM TGFCAB WHERE NUNOTA = 1007"), "2200.57"));
            assertEquals("Frete negociado com o cliente: 1.800,00.", valor("SELECT OBSERVACAO FROM TGFCAB WHERE NUNOTA = 1007"));
        }

        @Test
        @Order(6)
        void alterarDadosCteDeNfseRefazOIssDoFrete() throws Exception {
            assertTrue(servico("OrdemCargaTMSSP.alterarDadosCte", "cte-alterar-nfse.xml").contains("Valores atualizado."));
            // For the NFS-e, the new freight becomes the ISS base of 400.00, giving 20.00 at 5%.
            assertEquals(0, comparar(item(1008, 905, "BASEISS"), "400"));
            assertEquals(0, comparar(item(1008, 905, "VLRISS"), "20"));
        }

        @Test
        @Order(7)
        void loadCabecalhoNotaSomaAsNotasDoCte() throws Exception {
            // Loads the note screen for 1007 and checks the totals summed from the notes linked to
            // the CT-e.
            String tela = Host.executar("load", "CabecalhoNota", "1007");
            assertTrue(tela.contains("VLRNOTAS = 45000.00"), tela);
            assertTrue(tela.contains("QTDVOL = 600"), tela);
            assertTrue(tela.contains("QTDM3 = 30"), tela);
        }
    }

    @Nested
    @TestInstance(TestInstance.Lifecycle.PER_CLASS)
    class CteDeNotas {

        @BeforeAll
        void banco() throws Exception {
            BancoExemplo.criar("ordemcarga.sql", "cte.sql");
        }

        @Test
        void gerarCteNotasGeraUmCtePorDestinatario() throws Exception {
            // One CT-e per recipient, picked out as notes above 1006: 600.00 for partner 502 and
            // 1,080.00 for partner 503, with an 18.60 toll on the first.
            String resposta = servico("OrdemCargaTMSSP.gerarCteNotas", "cte-gerar-notas.xml");
            assertTrue(resposta.contains("qtdGerado=\"2\""), resposta);
            Object cteSorocaba = valor("SELECT NUNOTA FROM TGFCAB WHERE CODPARCDEST = 502 AND NUNOTA > 1006");
            Object cteCuritiba = valor("SELECT NUNOTA FROM TGFCAB WHERE CODPARCDEST = 503 AND NUNOTA > 1006");
            assertEquals(0, comparar(item(((BigDecimal) cteSorocaba).intValue(), 900, "VLRTOT"), "600"));
            assertEquals(0, comparar(item(((BigDecimal) cteCuritiba).intValue(), 900, "VLRTOT"), "1080"));
            assertEquals(0, comparar(item(((BigDecimal) cteSorocaba).intValue(), 902, "VLRTOT"), "18.60"));
        }
    }

    @Nested
    @TestInstance(TestInstance.Lifecycle.PER_CLASS)
    class RateioPorValor {

        @BeforeAll
        void banco() throws Exception {
            // Adds cte-rateio-valor.sql to the usual scripts before the trip's documents are
            // generated.
            BancoExemplo.criar("ordemcarga.sql", "cte.sql", "cte-rateio-valor.sql");
        }

        @Test
        void gerarCteNfseRateiaOFretePeloValorDasNotasDeCadaDocumento() throws Exception {
            servico("OrdemCargaTMSSP.gerarCteNfse", "cte-gerar-viagem.xml");
            assertEquals(0, comparar(valor("SELECT NUNOTACTE FROM TMSNOTAS WHERE NROUNICO = 23"), "1007"));
            // With this data, the trip's freight of 3,020.00 is divided as 2,384.21 to the CT-e
            // and 635.79 to the NFS-e.
            assertEquals(0, comparar(item(1007, 900, "VLRTOT"), "2384.21"));
            assertEquals(0, comparar(item(1008, 905, "VLRTOT"), "635.79"));
        }
    }

    @Nested
    @TestInstance(TestInstance.Lifecycle.PER_CLASS)
    class FreteDeCadaRoteiro {

        @BeforeAll
        void banco() throws Exception {
            // Adds notes on two routes and a distribution-table freight for the driver.
            BancoExemplo.criar("ordemcarga.sql", "cte.sql", "cte-notas-dois-roteiros.sql", "cte-frete-motorista-tfd.sql");
        }

        @Test
        void gerarCteNotasDeDoisRoteirosPrecificaCadaUmPeloSeu() throws Exception {
            servico("OrdemCargaTMSSP.gerarCteNotas", "cte-notas-dois-roteiros.xml");
            // Notes 25 and 23 are on different routes, and each must be priced by its own: 570.00
            // and 1,080.00.
            Object cteRoteiro2 = valor("SELECT NUNOTACTE FROM TMSNOTAS WHERE NROUNICO = 25");
            Object cteRoteiro1 = valor("SELECT NUNOTACTE FROM TMSNOTAS WHERE NROUNICO = 23");
            assertEquals(0, comparar(item(((BigDecimal) cteRoteiro2).intValue(), 900, "VLRTOT"), "570"));
            assertEquals(0, comparar(item(((BigDecimal) cteRoteiro1).intValue(), 900, "VLRTOT"), "1080"));
        }

        @Test
        void calcularValorFreteMotoristaPelaTabelaDeDistribuicao() throws Exception {
            String resposta = servico("OrdemCargaTMSSP.calcularValorFreteMotorista", "cte-frete-motorista-tfd.xml");
            // The driver's freight from the distribution table is 1,836.00; its scale is not
            // matched.
            assertTrue(resposta.contains("VLRFRETE=\"1836.00"), resposta);
        }
    }

    @Nested
    @TestInstance(TestInstance.Lifecycle.PER_CLASS)
    @TestMethodOrder(MethodOrderer.OrderAnnotation.class)
    class ImportacaoNFe {

        @BeforeAll
        void banco() throws Exception {
            // The order matters: the last test deletes the import preferences, which the earlier
            // tests need.
            BancoExemplo.criar("ordemcarga.sql", "cte.sql");
        }

        @Test
        @Order(1)
        void processarNotaFiscalParaCteLeONfeEnviado() throws Exception {
            // The NF-e XML is passed as an extra NFE=path argument; the response carries its
            // access key, recipient partner, volume and product text.
            String resposta = servico("OrdemCargaTMSSP.processarNotaFiscalParaCte", "nfe-processar.xml",
                    "NFE=" + EX + "nfe-soja.xml");
            assertTrue(resposta.contains("<NCT_CHAVENFE>35260322333444000172550010000046011000046017</NCT_CHAVENFE>"), resposta);
            assertTrue(resposta.contains("<CODPARCDEST>503</CODPARCDEST>"), resposta);
            assertTrue(resposta.contains("<QTDM3>14</QTDM3>"), resposta);
            assertTrue(resposta.contains("SOJA EM GRAOS TIPO 2"), resposta);
        }

        @Test
        @Order(2)
        void processarNotaFiscalParaCteLeANotaDoSistema() throws Exception {
            // Without an upload, the request names a note that is already in the system.
            String resposta = servico("OrdemCargaTMSSP.processarNotaFiscalParaCte", "nfe-sistema.xml");
            assertTrue(resposta.contains("<NCT_NUMERO>880</NCT_NUMERO>"), resposta);
            assertTrue(resposta.contains("<CODPARCREMETENTE>505</CODPARCREMETENTE>"), resposta);
            assertTrue(resposta.contains("<QTDMEDPESOBRUTO>12050.0000</QTDMEDPESOBRUTO>"), resposta);
        }

        @Test
        @Order(3)
        void processarNotaFiscalParaCteLeUmArquivoNotfis() throws Exception {
            // A NOTFIS text file with two notes; the product quantity comes back as JSON inside
            // the response.
            String resposta = servico("OrdemCargaTMSSP.processarNotaFiscalParaCte", "nfe-notfis.xml",
                    "NOTFIS=" + EX + "nfe-notfis31.txt");
            assertTrue(resposta.contains("<NCT_NUMERO>4701</NCT_NUMERO>"), resposta);
            assertTrue(resposta.contains("<NCT_NUMERO>4702</NCT_NUMERO>"), resposta);
            assertTrue(resposta.contains("<CODVEICTRANSP>803</CODVEICTRANSP>"), resposta);
            assertTrue(resposta.contains("\"QTD\":250,"), resposta);
        }

        @Test
        @Order(4)
        void importarNFeIncluiANotaESeusItensNaViagem() throws Exception {
            // Imports note number 4601 into trip 10 and order 2, together with its two items.
            servico("OrdemCargaTMSSP.importarNFe", "nfe-importar.xml");
            Object nroUnico = valor("SELECT NROUNICO FROM TMSNOTAS WHERE NUMNOTA = 4601");
            assertEquals(0, comparar(valor("SELECT ORDEMCARGA FROM TMSNOTAS WHERE NROUNICO = ?", nroUnico), "10"));
            assertEquals(0, comparar(valor("SELECT NUPED FROM TMSNOTAS WHERE NROUNICO = ?", nroUnico), "2"));
            assertEquals(0, comparar(valor("SELECT CAST(COUNT(*) AS NUMERIC) FROM TMSITENSNOTA WHERE NROUNICO = ?", nroUnico), "2"));
        }

        @Test
        @Order(5)
        void semPreferenciasAImportacaoERecusada() throws Exception {
            // Emptying TSICONFREC removes the import preferences, so reading a note is refused.
            // This test runs last because nothing restores the table.
            Host.executar("sql", arquivo(".sql", "DELETE FROM TSICONFREC;"));
            assertEquals("Não foi localizado a configuração das preferências para a importação das notas.",
                    erro("OrdemCargaTMSSP.processarNotaFiscalParaCte", "nfe-sistema.xml"));
        }
    }

    @Nested
    @TestInstance(TestInstance.Lifecycle.PER_CLASS)
    @TestMethodOrder(MethodOrderer.OrderAnnotation.class)
    class Cotacao {

        @BeforeAll
        void banco() throws Exception {
            BancoExemplo.criar("ordemcarga.sql", "cte.sql");
        }

        @Test
        @Order(1)
        void calcularValorFretePorFaixaDePesoEAdValorem() throws Exception {
            // Quotes for 8 t and 34 t give 860.00 and 2,820.00.
            assertTrue(servico("CotacaoFreteSP.calcularValorFrete", "cotacao-frete-8t.xml").contains("<vlrFrete>860.00</vlrFrete>"));
            assertTrue(servico("CotacaoFreteSP.calcularValorFrete", "cotacao-frete-34t.xml").contains("<vlrFrete>2820.00</vlrFrete>"));
        }

        @Test
        @Order(2)
        void calcularValorFreteSemPesoERecusado() {
            // A quote without the goods value and the weight is refused.
            assertTrue(erro("CotacaoFreteSP.calcularValorFrete", "cotacao-frete-sem-peso.xml")
                    .contains("Informe o valor da mercadoria e o peso para calcular o frete."));
        }

        @Test
        @Order(3)
        void gerarPedidoCopiaOPedidoModeloESeuRoteiro() throws Exception {
            // The generated order 4 takes the 8 t weight and the 860.00 quote as company freight,
            // with freight table 1 and destination city 20 on its route.
            assertTrue(servico("CotacaoFreteSP.gerarPedido", "cotacao-pedido.xml").contains("<nuPed>4</nuPed>"));
            assertEquals(0, comparar(valor("SELECT PESO FROM TMSPED WHERE NUPED = 4"), "8000"));
            assertEquals(0, comparar(valor("SELECT CODTABFRETEDIST FROM TMSPEDROT WHERE NUPED = 4 AND SEQUENCIA = 1"), "1"));
            assertEquals(0, comparar(valor("SELECT CODCIDDESTINO FROM TMSPEDROT WHERE NUPED = 4 AND SEQUENCIA = 1"), "20"));
            assertEquals(0, comparar(valor("SELECT VLRFRETEEMPRESA FROM TMSPEDROT WHERE NUPED = 4 AND SEQUENCIA = 1"), "860"));
        }

        @Test
        @Order(4)
        void enviarEmailEnfileiraUmaMensagemPorEndereco() throws Exception {
            // Each address gets one pending message, so two rows are expected.
            servico("CotacaoFreteSP.enviarEmail", "cotacao-email.xml");
            assertEquals(0, comparar(valor("SELECT CAST(COUNT(*) AS NUMERIC) FROM TMDFMG WHERE STATUS = 'Pendente'"), "2"));
            assertEquals("logistica@cereaisbeta.com.br", valor("SELECT MAX(EMAIL) FROM TMDFMG"));
        }
    }

    /** The freight rules of STP_CALCULA_VLRFRETE_TMS and the tax step that the CT-e rests on. */
    @Nested
    @TestInstance(TestInstance.Lifecycle.PER_CLASS)
    @TestMethodOrder(MethodOrderer.OrderAnnotation.class)
    class Regras {

        @BeforeAll
        void banco() throws Exception {
            BancoExemplo.criar("ordemcarga.sql", "cte.sql");
        }

        /**
         * Origin attributes shared by the inline requests; the trailing space separates them from
         * the attribute that follows.
         */
        static final String ORIGEM = "codParcOrig=\"501\" vlrMercadoria=\"20000\" ";

        @Test
        @Order(1)
        void rotaDoEstadoCobraOMaiorEntrePesoEVolume() throws Exception {
            // 8 t at 0.06 = 480.00; 20 m3 (0.02 on the volume scale) at 30,000 = 600.00; ad valorem 40.00 -> 50.00
            String resposta = servico("CotacaoFreteSP.calcularValorFrete",
                    arquivo(".xml", "<params " + ORIGEM + "codParcDest=\"502\" peso=\"8000\" m3=\"20\"/>"));
            assertTrue(resposta.contains("<vlrFrete>650.00</vlrFrete>"), resposta);
        }

        @Test
        @Order(2)
        void abaixoDoMinimoDaRotaValeOMinimo() throws Exception {
            // Campinas -> Curitiba 2 t at 0.10 = 200.00, minimum 800.00; ad valorem 50.00
            String resposta = servico("CotacaoFreteSP.calcularValorFrete",
                    arquivo(".xml", "<params " + ORIGEM + "codCidDest=\"20\" peso=\"2000\"/>"));
            assertTrue(resposta.contains("<vlrFrete>850.00</vlrFrete>"), resposta);
        }

        @Test
        @Order(3)
        void semRotaNaTabelaERecusado() throws Exception {
            // Table 1 has no route from city 20 to city 10.
            String erro = erro("CotacaoFreteSP.calcularValorFrete",
                    arquivo(".xml", "<params codCidOrig=\"20\" codCidDest=\"10\" vlrMercadoria=\"1000\" peso=\"1000\"/>"));
            assertTrue(erro.contains("Não foi localizado uma rota de frete para a cotação e tabela 1."), erro);
        }

        @Test
        @Order(4)
        void tabelaBloqueadaERecusada() throws Exception {
            // Blocks table 1, and unblocks it at the end so the later tests in this group find it
            // active again.
            Host.executar("sql", arquivo(".sql", "UPDATE TMSTABFRETEDIST SET STATUS = 'B' WHERE CODTABELA = 1;"));
            String erro = erro("CotacaoFreteSP.calcularValorFrete", "cotacao-frete-8t.xml");
            assertTrue(erro.contains("Não será possível utilizar a tabela de frete 1, pois ela esta bloqueada."), erro);
            Host.executar("sql", arquivo(".sql", "UPDATE TMSTABFRETEDIST SET STATUS = 'A' WHERE CODTABELA = 1;"));
        }

        @Test
        @Order(5)
        void semAliquotaDoEstadoOCteNaoTemItemDeIcms() throws Exception {
            // With no ICMS rate for any state, the CT-e for note 23 has no ICMS rate on item 900
            // and no item 903; the newest note is taken as the CT-e.
            Host.executar("sql", arquivo(".sql", "UPDATE TSIUFS SET ALIQICMS = NULL;"));
            servico("OrdemCargaTMSSP.gerarCteNotas", arquivo(".xml", "<params codVeiculo=\"803\"><nota nroUnico=\"23\"/></params>"));
            Object cte = valor("SELECT MAX(NUNOTA) FROM TGFCAB");
            assertNull(item(((BigDecimal) cte).intValue(), 900, "ALIQICMS"));
            assertNull(item(((BigDecimal) cte).intValue(), 903, "VLRTOT"));
            assertEquals(0, comparar(valor("SELECT VLRNOTA FROM TGFCAB WHERE NUNOTA = ?", cte), "1186.50"));
        }
    }
}
