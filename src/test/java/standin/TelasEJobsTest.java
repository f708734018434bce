/*
 * Runs a screen helper and two scheduled jobs through Host.executar against a database that
 * BancoExemplo builds from two SQL scripts, then checks either the printed output or the rows left
 * behind, read back with valor.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.BancoExemplo.valor;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A screen helper as the screen calls it (`form`) and a scheduled job (`job`). */
class TelasEJobsTest {

    @BeforeAll
    static void banco() throws Exception {
        // @BeforeAll runs once for the class, so all three tests share one database, and rows the
        // job tests change stay changed for whichever test runs next.
        BancoExemplo.criar("inicializacao.sql", "gestao-frotas.sql");
    }

    @Test
    void pneusDynaformHelperTiraOFiltroEEscondeCampos() throws Exception {
        String saida = Host.executar("form", "PneusDynaformHelper", "TcfItemPneu");
        assertTrue(saida.contains("usePersonalizedFilter=false"), saida);
        assertTrue(saida.contains("campos invisíveis: TCFITEPNU.NUNOTA, TCFITEPNU.SEQUENCIA, TCFITEPNU.CODPROD"), saida);
    }

    @Test
    void inicializacaoImportaOsComponentesERemoveOParametro() throws Exception {
        Host.executar("job", "InicializacaoSopLogisticaJob");
        // The counts are long literals because COUNT(*) comes back from valor as a Long, and a
        // boxed Integer would not equal it.
        assertEquals(0L, valor("SELECT COUNT(*) FROM TSIPAR WHERE CHAVE = 'EXECINISOPLOGIS'"));
        assertEquals("S", valor("SELECT ATIVO FROM TSIGDG WHERE NUGDG = 1000000002"));
        assertEquals(1L, valor("SELECT COUNT(*) FROM TSIGDG WHERE NUGDG = 1000000001"));
        assertEquals(1L, valor("SELECT COUNT(*) FROM TSIDSB WHERE NUDSB = 1000000001"));
        assertTrue((Long) valor("SELECT COUNT(*) FROM TMSTIPRD") > 0L);
    }

    @Test
    void gestaoFrotasComARotinaDesligadaNaoMudaNada() throws Exception {
        String saida = Host.executar("job", "GestaoFrotasJob");
        // The whole output is the failure message, so a failed check shows what the job printed.
        assertTrue(saida.contains("nenhuma tabela mudou") && !saida.contains("registrou um erro"), saida);
    }
}
