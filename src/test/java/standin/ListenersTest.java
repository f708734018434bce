/*
 * Tests four persistence listeners by saving rows through Host.executar and reading the stored
 * columns back with BancoExemplo.valor. All tests share one database, built once in banco from
 * four example SQL files. A successful save returns text in which the fields the listener filled
 * appear as NAME = value, so the tests search that text. A refused save throws, and
 * Host.mensagemErro pulls out the message the tests match.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.BancoExemplo.valor;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Persistence listeners reacting to `save` through the EntityFacade. */
class ListenersTest {

    /**
     * Runs once for the class, so every test here works on the same database loaded from these
     * four files.
     */
    @BeforeAll
    static void banco() throws Exception {
        BancoExemplo.criar("veiculo.sql", "gadget.sql", "historico-km.sql", "ordem-carga.sql");
    }

    @Test
    void veiculoRecebeTipoRodadoETipoCarroceria() throws Exception {
        // Only the codes CAV62 and 11 are given, so TIPOROD 03 and TIPOCAR 05 must come from the
        // listener, both in the returned text and in the stored row.
        String saida = Host.executar("save", "Veiculo", "PLACA=ABC1D23", "MARCAMODELO=SCANIA R450", "CODTIPRD=CAV62", "CODTIPCAR=11");
        assertTrue(saida.contains("TIPOROD = 03") && saida.contains("TIPOCAR = 05"), saida);
        assertEquals("03", valor("SELECT TIPOROD FROM TGFVEI WHERE PLACA = ?", "ABC1D23"));
        assertEquals("05", valor("SELECT TIPOCAR FROM TGFVEI WHERE PLACA = ?", "ABC1D23"));
    }

    @Test
    void gadgetInternoNaoPodeSerAlterado() throws Exception {
        // Row 1000000101 is refused, and the query after it checks that the refused save left the
        // stored title unchanged.
        Exception erro = assertThrows(Exception.class, () -> Host.executar("save", "Gadget", "NUGDG=1000000101", "TITULO=Novo título"));
        assertTrue(Host.mensagemErro(erro).startsWith("Componente de BI interno não pode ser alterado."), Host.mensagemErro(erro));
        assertEquals("Gadget interno de exemplo", valor("SELECT TITULO FROM TSIGDG WHERE NUGDG = 1000000101"));
    }

    @Test
    void historicoKmNumeradoPorVeiculoAtualizaOKmDoVeiculo() throws Exception {
        String primeiro = Host.executar("save", "TmsHistoricoKm", "CODVEICULO=601", "DHREFERENCIA=01/12/2026", "KM=100000");
        // Going from 100000 on 01/12 to 100800 on 05/12 is 800 km over 4 days, which gives the 200
        // expected in KMRODADODIA. SEQUENCIA counts per vehicle, 1 and then 2.
        String segundo = Host.executar("save", "TmsHistoricoKm", "CODVEICULO=601", "DHREFERENCIA=05/12/2026", "KM=100800");
        assertTrue(primeiro.contains("SEQUENCIA = 1") && segundo.contains("SEQUENCIA = 2"), primeiro + segundo);
        assertEquals(0, new java.math.BigDecimal("100800").compareTo((java.math.BigDecimal) valor("SELECT KMATUAL FROM TGFVEI WHERE CODVEICULO = 601")));
        assertEquals(0, new java.math.BigDecimal("200").compareTo((java.math.BigDecimal) valor("SELECT KMRODADODIA FROM TGFVEI WHERE CODVEICULO = 601")));
        // A reading below the last one, 90000 after 100800, is refused, and the message names that
        // last value.
        Exception erro = assertThrows(Exception.class, () -> Host.executar("save", "TmsHistoricoKm", "CODVEICULO=601", "DHREFERENCIA=06/12/2026", "KM=90000"));
        assertTrue(Host.mensagemErro(erro).contains("não pode ser inferior ao último Km registrado(100800)"), Host.mensagemErro(erro));
    }

    @Test
    void ordemCargaNumeradaPorEmpresaEPedagioPagBemExigeEixos() throws Exception {
        String primeira = Host.executar("save", "OrdemCarga", "CODEMP=1", "CODVEICULO=602");
        String segunda = Host.executar("save", "OrdemCarga", "CODEMP=1", "CODVEICULO=602");
        // Numbering restarts per CODEMP, so company 2's first order is 1 while company 1 is
        // already at 2.
        String outraEmpresa = Host.executar("save", "OrdemCarga", "CODEMP=2", "CODVEICULO=602");
        assertTrue(primeira.contains("ORDEMCARGA = 1") && segunda.contains("ORDEMCARGA = 2") && outraEmpresa.contains("ORDEMCARGA = 1"),
                primeira + segunda + outraEmpresa);
        // Adding CODROTA=10 brings in the axle rule, whose message sets the allowed range at 2 to
        // 9.
        Exception erro = assertThrows(Exception.class, () -> Host.executar("save", "OrdemCarga", "CODEMP=1", "CODVEICULO=602", "CODROTA=10"));
        assertEquals("Para Viagens o Nro de Eixos deve ser entre 2 e 9", Host.mensagemErro(erro));
        // The count is two, not three, because the refused save left no TGFORD row behind.
        assertEquals(2L, valor("SELECT COUNT(*) FROM TGFORD WHERE CODEMP = 1"));
    }
}
