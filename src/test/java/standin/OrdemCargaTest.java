/*
 * Exercises the OrdemCargaTMSSP service methods through Host.executar, feeding each one a request
 * file from stubs/exemplos/ or a temporary file written by requisicao. Every nested class builds
 * its own database from ordemcarga.sql once in @BeforeAll and then runs its steps by @Order. Later
 * steps rely on rows that earlier ones created or changed. Results are read back with
 * BancoExemplo.valor and compared numerically through comparar, and refusals are matched on the
 * message that erro returns. The sql command lets a step alter a row directly and restore it
 * afterwards.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
 * OrdemCargaTMSSP on the load orders, loading orders and CT-e of stubs/exemplos/ordemcarga.sql: trips
 * made of notes, CT-e and loading orders, their confirmation and cancellation, child load orders and
 * their manifests, and the rules that refuse them. Each group runs its steps in order on one database,
 * as the example's comment lists them.
 */
class OrdemCargaTest {

    /**
     * Folder of the example request files, which servico puts in front of every file name.
     */
    private static final String EX = "stubs/exemplos/";

    /**
     * Casts the read value to BigDecimal, so a query whose column is not already a BigDecimal,
     * such as COUNT(*), has to cast it to NUMERIC. The result is 0 when the values are equal, and
     * compareTo ignores scale, so 46.5 equals 46.50.
     */
    static int comparar(Object numero, String esperado) {
        return new BigDecimal(esperado).compareTo((BigDecimal) numero);
    }

    /**
     * Calls OrdemCargaTMSSP.metodo with the example file as the request and returns the service's
     * response text.
     */
    static String servico(String metodo, String arquivo) throws Exception {
        return Host.executar("service", "OrdemCargaTMSSP." + metodo, EX + arquivo);
    }

    /** The error message the host shows for the call. */
    static String erro(String metodo, String arquivo) {
        Exception erro = assertThrows(Exception.class, () -> servico(metodo, arquivo));
        return Host.mensagemErro(erro);
    }

    /** A request written for one error path only. */
    static String requisicao(String params) throws Exception {
        // Each request goes into its own temporary .xml file, deleted when the JVM exits. The
        // absolute path takes the place of an example file in the service command.
        Path arquivo = Files.createTempFile("ordemcarga-", ".xml");
        arquivo.toFile().deleteOnExit();
        Files.write(arquivo, ("<requestBody>" + params + "</requestBody>").getBytes(StandardCharsets.UTF_8));
        return arquivo.toAbsolutePath().toString();
    }

    /** A file of SQL for `sql`, written for one rule path only. */
    static String sql(String texto) throws Exception {
        // Same scheme for SQL text, which the sql command runs against the nested class's current
        // database.
        Path arquivo = Files.createTempFile("ordemcarga-", ".sql");
        arquivo.toFile().deleteOnExit();
        Files.write(arquivo, texto.getBytes(StandardCharsets.UTF_8));
        return arquivo.toAbsolutePath().toString();
    }

    @Nested
    @TestInstance(TestInstance.Lifecycle.PER_CLASS)
    @TestMethodOrder(MethodOrderer.OrderAnnotation.class)
    class ViagemDeNotas {

        @BeforeAll
        void banco() throws Exception {
            BancoExemplo.criar("ordemcarga.sql");
        }

        @Test
        @Order(1)
        void gerarViagemNotasCriaRotaEViagemComValoresDoPedidoEDoRoteiro() throws Exception {
            // Orders 1 and 2 of company 1 already exist, since steps 4 and 5 use them, so the new
            // trip is 3. It gets route 101 with three stops, city 20 second, and values from the
            // order and the route plan. Note 1002, the TMSCAL row and the TMSNOTAS rows are tied
            // to it.
            String resposta = servico("gerarViagemNotas", "ordemcarga-viagem-notas.xml");
            assertTrue(resposta.contains("ordemCarga=\"3\""), resposta);
            assertEquals("CAMPINAS-SP para CURITIBA-PR", valor("SELECT DESCRROTA FROM TGFROT WHERE CODROTA = 101"));
            // COUNT(*) is cast to NUMERIC because comparar expects a BigDecimal.
            assertEquals(0, comparar(valor("SELECT CAST(COUNT(*) AS NUMERIC) FROM TGFSEQ WHERE CODROTA = 101"), "3"));
            assertEquals(0, comparar(valor("SELECT CODCID FROM TGFSEQ WHERE CODROTA = 101 AND SEQUENCIA = 2"), "20"));
            assertEquals(0, comparar(valor("SELECT CODROTA FROM TGFORD WHERE CODEMP = 1 AND ORDEMCARGA = 3"), "101"));
            assertEquals(0, comparar(valor("SELECT CODPARCCLI FROM TGFORD WHERE CODEMP = 1 AND ORDEMCARGA = 3"), "500"));
            assertEquals(0, comparar(valor("SELECT VLRFRETEEMPRESA FROM TGFORD WHERE CODEMP = 1 AND ORDEMCARGA = 3"), "120"));
            assertEquals(0, comparar(valor("SELECT VLRFRETE FROM TGFORD WHERE CODEMP = 1 AND ORDEMCARGA = 3"), "3400"));
            assertEquals(0, comparar(valor("SELECT VLRSEGURO FROM TGFORD WHERE CODEMP = 1 AND ORDEMCARGA = 3"), "152"));
            assertEquals(0, comparar(valor("SELECT PESOTOTAL FROM TGFORD WHERE CODEMP = 1 AND ORDEMCARGA = 3"), "30000"));
            assertEquals(0, comparar(valor("SELECT CODPARCSEG FROM TGFORD WHERE CODEMP = 1 AND ORDEMCARGA = 3"), "541"));
            assertEquals(0, comparar(valor("SELECT ORDEMCARGA FROM TGFCAB WHERE NUNOTA = 1002"), "3"));
            assertEquals(0, comparar(valor("SELECT ORDEMCARGA FROM TMSCAL WHERE CODCAL = 1"), "3"));
            assertEquals(0, comparar(valor("SELECT SEQENTREGA FROM TMSNOTAS WHERE NROUNICO = 2"), "2"));
        }

        @Test
        @Order(2)
        void confirmarOrdemCargaConfirmaUmaVezSo() throws Exception {
            // A second confirmation of order 3 is refused, so this step must run after the one
            // that created the order.
            servico("confirmarOrdemCarga", "ordemcarga-confirmar.xml");
            assertEquals("CONFIRMADO", valor("SELECT STATUS FROM TGFORD WHERE CODEMP = 1 AND ORDEMCARGA = 3"));
            assertEquals("Viagem já está confirmada.", erro("confirmarOrdemCarga", "ordemcarga-confirmar.xml"));
        }

        @Test
        @Order(3)
        void getInfoSeguroDaOSeguroDoClienteOuDaEmpresa() throws Exception {
            // One request yields the client's insurer 541, the same CODPARCSEG stored on order 3
            // in step 1. The other request yields the company's insurer, 540.
            assertTrue(servico("getInfoSeguro", "ordemcarga-info-seguro.xml").contains("CODPARCSEG=\"541\" APOLICE=\"AP-2002\""));
            assertTrue(servico("getInfoSeguro", "ordemcarga-info-seguro-empresa.xml").contains("CODPARCSEG=\"540\" APOLICE=\"AP-1001\""));
        }

        @Test
        @Order(4)
        void cancelarOrdemCargaDesvinculaCteEVoltaAOrdemDeCarregamento() throws Exception {
            // Cancelling order 1 stores the reason text, clears ORDEMCARGA on CT-e note 1006, on
            // TMSNOTAS row 6 and on TMSCAL row 2, and returns loading order 3 to CONF.
            servico("cancelarOrdemCarga", "ordemcarga-cancelar.xml");
            assertEquals("CANCELADO", valor("SELECT STATUS FROM TGFORD WHERE CODEMP = 1 AND ORDEMCARGA = 1"));
            assertEquals("Carga transferida para outro veículo", valor("SELECT OBSCANCEL FROM TGFORD WHERE CODEMP = 1 AND ORDEMCARGA = 1"));
            assertNull(valor("SELECT ORDEMCARGA FROM TGFCAB WHERE NUNOTA = 1006"));
            assertNull(valor("SELECT ORDEMCARGA FROM TMSNOTAS WHERE NROUNICO = 6"));
            assertNull(valor("SELECT ORDEMCARGA FROM TMSCAL WHERE CODCAL = 2"));
            assertEquals("CONF", valor("SELECT STATUS FROM TMSORDCARREG WHERE NUORDEM = 3"));
        }

        @Test
        @Order(5)
        void cancelarOrdemCargaRecusaAfretamentoConfirmado() throws Exception {
            // Order 2 has a confirmed chartering, so the cancel is refused and its status stays
            // INCLUSO.
            assertTrue(erro("cancelarOrdemCarga", "ordemcarga-cancelar-afretada.xml")
                    .startsWith("Não será possível cancelar a Viagem, pois existem afretamentos confirmados."));
            assertEquals("INCLUSO", valor("SELECT STATUS FROM TGFORD WHERE CODEMP = 1 AND ORDEMCARGA = 2"));
        }

        @Test
        @Order(6)
        void gerarViagemNotasExigeParametrosEComposicao() throws Exception {
            // One example lacks codGerRisco. The inline request for vehicle 802 carries every
            // attribute but finds no composition for that vehicle.
            assertEquals("Atributo 'codGerRisco' não informado.", erro("gerarViagemNotas", "ordemcarga-viagem-notas-sem-gerrisco.xml"));
            // Built inline because this failure needs only a vehicle without a composition.
            String semComposicao = requisicao("<params codEmp=\"1\" codVeiculo=\"802\" codTipoViagem=\"1\" codGerRisco=\"530\""
                    + " dtPrevisaoEntrega=\"05/03/2026\"><notas NROUNICO=\"5\" SEQENTREGA=\"1\"/></params>");
            Exception erro = assertThrows(Exception.class,
                    () -> Host.executar("service", "OrdemCargaTMSSP.gerarViagemNotas", semComposicao));
            assertEquals("Não foi localizado uma composição para este veículo.", Host.mensagemErro(erro));
        }
    }

    @Nested
    @TestInstance(TestInstance.Lifecycle.PER_CLASS)
    @TestMethodOrder(MethodOrderer.OrderAnnotation.class)
    class OrdemCarregamento {

        @BeforeAll
        void banco() throws Exception {
            BancoExemplo.criar("ordemcarga.sql");
        }

        @Test
        @Order(1)
        void atualizaOrdemCarregamentoVinculaAsNotas() throws Exception {
            // Linking sets NUORDEM 1 and NROCARGA 77 on note 4, and NUPED 1 on note 3.
            servico("atualizaOrdemCarregamento", "ordemcarga-carregamento-atualizar.xml");
            assertEquals(0, comparar(valor("SELECT NUORDEM FROM TMSNOTAS WHERE NROUNICO = 4"), "1"));
            assertEquals(0, comparar(valor("SELECT NROCARGA FROM TMSNOTAS WHERE NROUNICO = 4"), "77"));
            assertEquals(0, comparar(valor("SELECT NUPED FROM TMSNOTAS WHERE NROUNICO = 3"), "1"));
        }

        @Test
        @Order(2)
        void confirmarOrdemCarregamentoConfirmaUmaVezSo() throws Exception {
            // Loading order 1 goes to CONF, and repeating the same request is refused.
            servico("confirmarOrdemCarregamento", "ordemcarga-carregamento-confirmar.xml");
            assertEquals("CONF", valor("SELECT STATUS FROM TMSORDCARREG WHERE NUORDEM = 1"));
            assertEquals("Ordem de carregamento já confirmada.", erro("confirmarOrdemCarregamento", "ordemcarga-carregamento-confirmar.xml"));
        }

        @Test
        @Order(3)
        void confirmarOrdemCarregamentoRecusaLiberacaoPendente() {
            // This example's loading order still has a release request open, so confirmation stops
            // with this message.
            assertEquals("Ordem de carregamento possui solicitação de liberação pendente. Não será possível confirmar.",
                    erro("confirmarOrdemCarregamento", "ordemcarga-carregamento-confirmar-pendente.xml"));
        }

        @Test
        @Order(4)
        void gerarViagemOrdemCarregamentoPrecificaAViagemPelasNotas() throws Exception {
            // Loading order 1, confirmed in step 2, produces load order 3 with status INCLUSO. Its
            // freight of 3240 for 27000 works out to 0.12 per unit of weight, the same rate as
            // 2160 for 18000 in ViagemDeNotasDoPedido, and both give tolls of 46.50 and 36.
            assertTrue(servico("gerarViagemOrdemCarregamento", "ordemcarga-carregamento-viagem.xml").contains("ordemCarga=\"3\""));
            assertEquals("INCLUSO", valor("SELECT STATUS FROM TGFORD WHERE CODEMP = 1 AND ORDEMCARGA = 3"));
            assertEquals(0, comparar(valor("SELECT NUORDEM FROM TGFORD WHERE CODEMP = 1 AND ORDEMCARGA = 3"), "1"));
            assertEquals(0, comparar(valor("SELECT VLRPEDAGIOTOT FROM TGFORD WHERE CODEMP = 1 AND ORDEMCARGA = 3"), "46.50"));
            assertEquals(0, comparar(valor("SELECT VLRPEDAGIOTOTMOT FROM TGFORD WHERE CODEMP = 1 AND ORDEMCARGA = 3"), "36"));
            assertEquals(0, comparar(valor("SELECT PESOTOTAL FROM TGFORD WHERE CODEMP = 1 AND ORDEMCARGA = 3"), "27000"));
            assertEquals(0, comparar(valor("SELECT VLRFRETE FROM TGFORD WHERE CODEMP = 1 AND ORDEMCARGA = 3"), "3240"));
            assertEquals(0, comparar(valor("SELECT ORDEMCARGA FROM TMSNOTAS WHERE NROUNICO = 3"), "3"));
        }

        @Test
        @Order(5)
        void gerarViagemOrdemCarregamentoRecusaOrdemJaUsadaOuNaoConfirmada() throws Exception {
            // The same request again is refused because loading order 1 already generated trip 3.
            // The inline loading order 2 was never confirmed.
            assertTrue(erro("gerarViagemOrdemCarregamento", "ordemcarga-carregamento-viagem.xml")
                    .contains("esta Ordem de Carregamento já gerou a viagem 3 da empresa 1."));
            Exception erro = assertThrows(Exception.class, () -> Host.executar("service", "OrdemCargaTMSSP.gerarViagemOrdemCarregamento",
                    requisicao("<params nuOrdem=\"2\" dtPrevEntrega=\"05/03/2026\"/>")));
            assertEquals("Ordem de carregamento não esta confirmada.", Host.mensagemErro(erro));
        }

        @Test
        @Order(6)
        void gerarOrdemCarregamentoCteSomaAsNotasDoCte() throws Exception {
            // The CT-e request creates loading order 5 with weight 15000, client 500 and CT-e 1003
            // linked.
            assertTrue(servico("gerarOrdemCarregamentoCte", "ordemcarga-carregamento-cte.xml").contains("nuOrdem=\"5\""));
            assertEquals(0, comparar(valor("SELECT PESOSAIDA FROM TMSORDCARREG WHERE NUORDEM = 5"), "15000"));
            assertEquals(0, comparar(valor("SELECT CODPARCCLI FROM TMSORDCARREG WHERE NUORDEM = 5"), "500"));
            assertEquals(0, comparar(valor("SELECT NUNOTA FROM TMSCTEORDCARREG WHERE NUORDEM = 5"), "1003"));
        }

        @Test
        @Order(7)
        void cancelarOrdemCarregamentoSoForaDeViagem() throws Exception {
            // Loading order 5 is cancelled once. A second cancel is refused, and so is one for a
            // loading order used by trip 3 of company 1, which step 4 created.
            servico("cancelarOrdemCarregamento", "ordemcarga-carregamento-cancelar.xml");
            assertEquals("CANC", valor("SELECT STATUS FROM TMSORDCARREG WHERE NUORDEM = 5"));
            assertEquals("Ordem de carregamento já está cancelada.", erro("cancelarOrdemCarregamento", "ordemcarga-carregamento-cancelar.xml"));
            assertEquals("Não será possível cancelar pois está sendo utilizada na Viagem da empresa 1 e nro viagem 3.",
                    erro("cancelarOrdemCarregamento", "ordemcarga-carregamento-cancelar-em-viagem.xml"));
        }

        @Test
        @Order(8)
        void confirmarOrdemCarregamentoComViagemIniciaAViagemInclusa() throws Exception {
            // Confirming loading order 4 with a trip request also creates load order 4 as INCLUSO,
            // with weight 24000 and driver partner 510.
            assertTrue(servico("confirmarOrdemCarregamento", "ordemcarga-carregamento-confirmar-viagem.xml").contains("ordemCarga=\"4\""));
            assertEquals("CONF", valor("SELECT STATUS FROM TMSORDCARREG WHERE NUORDEM = 4"));
            assertEquals("INCLUSO", valor("SELECT STATUS FROM TGFORD WHERE CODEMP = 1 AND ORDEMCARGA = 4"));
            assertEquals(0, comparar(valor("SELECT PESOTOTAL FROM TGFORD WHERE CODEMP = 1 AND ORDEMCARGA = 4"), "24000"));
            assertEquals(0, comparar(valor("SELECT CODPARCMOTORISTA FROM TGFORD WHERE CODEMP = 1 AND ORDEMCARGA = 4"), "510"));
        }
    }

    @Nested
    @TestInstance(TestInstance.Lifecycle.PER_CLASS)
    @TestMethodOrder(MethodOrderer.OrderAnnotation.class)
    class ViagemDeCteEFilhas {

        @BeforeAll
        void banco() throws Exception {
            BancoExemplo.criar("ordemcarga.sql");
        }

        @Test
        @Order(1)
        void gerarViagemCteCriaAFilhaDaOutraEmpresa() throws Exception {
            // From CT-e, company 1 gets load order 3 holding CT-e 1004. Company 2's order 1
            // becomes its child, holding CT-e 1005 with cost center 30102. Tolls of 100 and driver
            // partner 511 are set on order 3.
            assertTrue(servico("gerarViagemCte", "ordemcarga-viagem-cte.xml").contains("ordemCarga=\"3\""));
            assertEquals(0, comparar(valor("SELECT ORDEMCARGA FROM TGFCAB WHERE NUNOTA = 1004"), "3"));
            assertEquals(0, comparar(valor("SELECT ORDEMCARGAPAI FROM TGFORD WHERE CODEMP = 2 AND ORDEMCARGA = 1"), "3"));
            assertEquals(0, comparar(valor("SELECT ORDEMCARGA FROM TGFCAB WHERE NUNOTA = 1005"), "1"));
            assertEquals(0, comparar(valor("SELECT CODCENCUS FROM TGFCAB WHERE NUNOTA = 1005"), "30102"));
            assertEquals(0, comparar(valor("SELECT VLRPEDAGIOTOT FROM TGFORD WHERE CODEMP = 1 AND ORDEMCARGA = 3"), "100"));
            assertEquals(0, comparar(valor("SELECT CODPARCMOTORISTA FROM TGFORD WHERE CODEMP = 1 AND ORDEMCARGA = 3"), "511"));
        }

        @Test
        @Order(2)
        void vincularOrdemCargaFilhaGeraOManifestoDaFilha() throws Exception {
            // Linking the child sets its NUVIAG to 900, and that manifest lists note 1005 and
            // totals 11000.
            servico("vincularOrdemCargaFilha", "ordemcarga-filha-vincular.xml");
            assertEquals(0, comparar(valor("SELECT NUVIAG FROM TGFORD WHERE CODEMP = 2 AND ORDEMCARGA = 1"), "900"));
            assertEquals(0, comparar(valor("SELECT NUNOTA FROM TGFNMDF WHERE NUVIAG = 900"), "1005"));
            assertEquals(0, comparar(valor("SELECT PESOBRUTOTOT FROM TGFMDFE WHERE NUVIAG = 900"), "11000"));
        }

        @Test
        @Order(3)
        void criarManifestoOrdemCargaFilhaExigeCiotDeVeiculoDeTerceiro() throws Exception {
            // With EXIGECIOTTER=S, a third-party vehicle needs a CIOT for the MDF-e, so the call
            // is refused. The setting goes back to N so that later steps on this database are not
            // refused for the same reason.
            Host.executar("save", "TmsConfiguracao", "CODCONF=1", "EXIGECIOTTER=S");
            assertEquals("Para veículos de Terceiros é obrigatório o preenchimento do nro do CIOT para a geração MDF-e.",
                    erro("criarManifestoOrdemCargaFilha", "ordemcarga-filha-manifesto.xml"));
            Host.executar("save", "TmsConfiguracao", "CODCONF=1", "EXIGECIOTTER=N");
        }

        @Test
        @Order(4)
        void criarManifestoOrdemCargaFilhaNadaFazComCteNaoAutorizado() throws Exception {
            // With STATUSCTE 'E' on CT-e 1005, the call returns no nuViag and leaves NUVIAGFILHO
            // empty. The status is then set back to 'A' for the next step.
            Host.executar("sql", sql("UPDATE TGFCAB SET STATUSCTE = 'E' WHERE NUNOTA = 1005;"));
            String resposta = servico("criarManifestoOrdemCargaFilha", "ordemcarga-filha-manifesto.xml");
            assertFalse(resposta.contains("nuViag"), resposta);
            assertNull(valor("SELECT NUVIAGFILHO FROM TGFORD WHERE CODEMP = 1 AND ORDEMCARGA = 3"));
            Host.executar("sql", sql("UPDATE TGFCAB SET STATUSCTE = 'A' WHERE NUNOTA = 1005;"));
        }

        @Test
        @Order(5)
        void criarManifestoOrdemCargaFilhaCriaViagemMotoristaEManifestos() throws Exception {
            // With the CT-e at 'A', the call creates trip 901 with series "1" and stores it on
            // both the parent's NUVIAGFILHO and the child's NUVIAG. It also adds driver 511, the
            // partner set in step 1, and lists note 1005 in manifest 1.
            assertTrue(servico("criarManifestoOrdemCargaFilha", "ordemcarga-filha-manifesto.xml").contains("nuViag=\"901\""));
            assertEquals(0, comparar(valor("SELECT NUVIAGFILHO FROM TGFORD WHERE CODEMP = 1 AND ORDEMCARGA = 3"), "901"));
            assertEquals(0, comparar(valor("SELECT NUVIAG FROM TGFORD WHERE CODEMP = 2 AND ORDEMCARGA = 1"), "901"));
            assertEquals("1", valor("SELECT SERIE FROM TGFVIA WHERE NUVIAG = 901"));
            assertEquals(0, comparar(valor("SELECT CODPARC FROM TGFMOTMDF WHERE NUVIAG = 901"), "511"));
            assertEquals(0, comparar(valor("SELECT NUNOTA FROM TGFNMDF WHERE NUVIAG = 901 AND SEQMDFE = 1"), "1005"));
        }
    }

    @Nested
    @TestInstance(TestInstance.Lifecycle.PER_CLASS)
    @TestMethodOrder(MethodOrderer.OrderAnnotation.class)
    class ViagemDeNotasDoPedido {

        @BeforeAll
        void banco() throws Exception {
            BancoExemplo.criar("ordemcarga.sql");
        }

        @Test
        @Order(1)
        void gerarViagemCalculaFreteEPedagioPeloRoteiro() throws Exception {
            // The trip is priced by its route plan: 2160 for 18000 is 0.12 per unit of weight,
            // with tolls of 46.50 in total and 36 for the driver. Note 10 is tied to order 3.
            assertTrue(servico("gerarViagem", "ordemcarga-viagem.xml").contains("ordemCarga=\"3\""));
            assertEquals(0, comparar(valor("SELECT PESOTOTAL FROM TGFORD WHERE CODEMP = 1 AND ORDEMCARGA = 3"), "18000"));
            assertEquals(0, comparar(valor("SELECT VLRFRETE FROM TGFORD WHERE CODEMP = 1 AND ORDEMCARGA = 3"), "2160"));
            assertEquals(0, comparar(valor("SELECT VLRPEDAGIOTOT FROM TGFORD WHERE CODEMP = 1 AND ORDEMCARGA = 3"), "46.50"));
            assertEquals(0, comparar(valor("SELECT VLRPEDAGIOTOTMOT FROM TGFORD WHERE CODEMP = 1 AND ORDEMCARGA = 3"), "36"));
            assertEquals(0, comparar(valor("SELECT ORDEMCARGA FROM TMSNOTAS WHERE NROUNICO = 10"), "3"));
        }

        @Test
        @Order(2)
        void gerarViagemRecusaNotaSemPedido() {
            // Note 4511 in this request has no order, and that alone stops the whole trip.
            assertEquals("Não será possível gerar a viagem. Nota 4511 não possui pedido informado.",
                    erro("gerarViagem", "ordemcarga-viagem-sem-pedido.xml"));
        }
    }

    @Nested
    @TestInstance(TestInstance.Lifecycle.PER_CLASS)
    class Aprovacao {

        @BeforeAll
        void banco() throws Exception {
            BancoExemplo.criar("ordemcarga.sql");
        }

        @Test
        void solicitarAprovacaoSemModuloJavaConfigurado() {
            // With no HNZMODJAVASOLIC parameter set, approval stops with this message.
            assertEquals("Parâmetro HNZMODJAVASOLIC não informado: nenhum módulo Java para executar.",
                    erro("solicitarAprovacao", "ordemcarga-aprovacao.xml"));
        }
    }
}
