/*
 * Drives the tyre-control services through Host.executar against the database built from the
 * pneus.sql example, then checks the results with SQL read back through BancoExemplo.valor. All
 * tests but the pop-up one rebuild the database themselves, either directly or through comprar, so
 * they share no rows. montar layers two position changes on top of comprar, so tests that need
 * mounted tyres call it instead of repeating the steps. The private helpers wrap service calls,
 * capture the message of an expected failure, and compare counts and decimal values.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.BancoExemplo.valor;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

/** Tyre control (ControlePneusSP, the tyre listeners, InformarNumerosFogo, ImportacaoDados) on stubs/exemplos/pneus.sql. */
class PneusTest {

    /**
     * Prefix put before every example file name passed to the services, so the tests name only the
     * file itself.
     */
    private static final String EX = "stubs/exemplos/";

    /**
     * Runs a ControlePneusSP method in service mode with the example file as its request and
     * returns the response text, which the tests search for attribute values.
     */
    private static String servico(String metodo, String exemplo) throws Exception {
        return Host.executar("service", "ControlePneusSP." + metodo, EX + exemplo);
    }

    /**
     * Expects the command to fail and returns the message Host extracts from the thrown exception;
     * if the command succeeds, assertThrows fails the test instead.
     */
    private static String erro(String... comando) {
        return Host.mensagemErro(assertThrows(Exception.class, () -> Host.executar(comando)));
    }

    private static long contar(String sql, Object... params) throws Exception {
        // Casting through Number lets a COUNT result become a long whatever integral type the
        // driver returns.
        return ((Number) valor(sql, params)).longValue();
    }

    private static void assertValor(String esperado, String sql, Object... params) throws Exception {
        // compareTo ignores scale where BigDecimal.equals would not, so a column holding 4.0000
        // matches the expected "4"; the SQL text serves as the failure message.
        assertEquals(0, new BigDecimal(esperado).compareTo((BigDecimal) valor(sql, params)), sql);
    }

    /** The example rows, the 4 fire numbers of note 900 and its confirmation. */
    private static void comprar() throws Exception {
        BancoExemplo.criar("pneus.sql");
        servico("gerarNumerosFogo", "pneus-gerar-numeros.xml");
        // Confirming the note is what turns the generated fire numbers into stock rows, so it must
        // follow generation.
        Host.executar("call", "helper.ControlePneusHelper.confirmaNota", "900");
    }

    /** After comprar: 501 and 502 onto axle 1, 503 onto axle 2 (501 already in place). */
    private static void montar() throws Exception {
        comprar();
        servico("mudarPosicao", "pneus-mudar-posicao.xml");
        servico("mudarPosicao", "pneus-mesma-posicao.xml");
    }

    @Test
    void popUpTrazOFormularioEOScriptDoItem() throws Exception {
        // No example database is created here; the assertions check that note 900 and item 1 reach
        // the script variables and that the script calls both fire-number services.
        String html = Host.executar("call", "action.InformarNumerosFogo.getPopUp", "900", "1");
        assertTrue(html.startsWith("<div class=\"popup\" title=\"Números de Fogo por Item\""), html);
        assertTrue(html.contains("id=\"nfNroInicial\"") && html.contains("var nuNota = 900;") && html.contains("var sequencia = 1;")
                && html.contains("ControlePneusSP.getUltimoNumerosFogo") && html.contains("ControlePneusSP.gerarNumerosFogo"), html);
    }

    @Test
    void numerosDeFogoEConfirmacaoDaCompraPoemOsPneusNoEstoque() throws Exception {
        BancoExemplo.criar("pneus.sql");
        // Before any purchase the suggested next fire number is 501; after four are confirmed it
        // becomes 505 (501 + 4).
        assertTrue(servico("getUltimoNumerosFogo", "pneus-vazio.xml").contains("nroInicial=\"501\""));
        servico("gerarNumerosFogo", "pneus-gerar-numeros.xml");
        assertEquals(4L, contar("SELECT COUNT(*) FROM TCFITEPNU WHERE NUNOTA = 900 AND NUMEROFOGO BETWEEN '501' AND '504'"));
        // Generation alone writes the item rows but leaves the reported stock at 1.
        assertTrue(servico("getInfoEstoque", "pneus-estoque.xml").contains("qtdEstoque=\"1.0000\""));

        Host.executar("call", "helper.ControlePneusHelper.confirmaNota", "900");
        // Confirmation puts the four tyres into location 101 as NOVO, so the reported stock rises
        // from 1 to 5 (1 + 4).
        assertEquals(4L, contar("SELECT COUNT(*) FROM TCFPNU WHERE NUNOTACPA = 900 AND STATUS = 'NOVO' AND ESTOQUE = 1 AND CODLOCAL = 101"));
        assertValor("4", "SELECT ESTOQUE FROM TGFEST WHERE CODLOCAL = 101 AND CONTROLE = 'NOVO'");
        assertValor("2000", "SELECT MIN(VLRPNEU) FROM TCFPNUVIDA WHERE NUNOTA = 900 AND CODVIDA = 1");
        assertEquals(4L, contar("SELECT COUNT(*) FROM TCFPNUHIS WHERE CODEVENTO = 1001 AND NUNOTAMOV = 900"));
        assertTrue(servico("getInfoEstoque", "pneus-estoque.xml").contains("qtdEstoque=\"5.0000\""));
        assertTrue(servico("getUltimoNumerosFogo", "pneus-vazio.xml").contains("nroInicial=\"505\""));
    }

    @Test
    void numerosDeFogoRecusados() throws Exception {
        BancoExemplo.criar("pneus.sql");
        // Fire number 500 already exists in the example stock, so generating from it is refused.
        assertEquals("Não será possível realizar a entrada no número de fogo 500, pois ele já existe no Estoque.",
                erro("service", "ControlePneusSP.gerarNumerosFogo", EX + "pneus-numero-em-estoque.xml"));
        // One fire number against a negotiated quantity of four makes confirmation fail, and the
        // note keeps status A.
        Host.executar("save", "TcfItemPneu", "NUNOTA=900", "SEQUENCIA=1", "NUMEROFOGO=501", "CODPROD=3001");
        assertTrue(erro("call", "helper.ControlePneusHelper.confirmaNota", "900")
                .startsWith("Quantidade negociada (4.0000) é diferente da quantidade de números de fogo (1) para o produto PNEU 295/80 R22.5."));
        assertEquals("A", valor("SELECT STATUSNOTA FROM TGFCAB WHERE NUNOTA = 900"));

        // comprar recreates the database, discarding the row saved above; once the note is
        // confirmed, adding fire numbers is refused.
        comprar();
        assertEquals("Não é possível incluir números de fogo para pedidos/notas confirmadas.",
                erro("save", "TcfItemPneu", "NUNOTA=900", "SEQUENCIA=1", "NUMEROFOGO=505", "CODPROD=3001"));
    }

    @Test
    void veiculoEMovimentosDosPneus() throws Exception {
        comprar();
        String vazio = servico("getInfoVeiculo", "pneus-veiculo.xml");
        // Before mounting, positions are listed without a tyre number, and the vehicle shows its
        // plate and 50000 km.
        assertTrue(vazio.contains("<pneu eixo=\"1\" posicao=\"D\" id=\"2\" />") && vazio.contains("placa=\"PNU-1A23\" km=\"50000\" selecionado=\"S\""), vazio);

        servico("mudarPosicao", "pneus-mudar-posicao.xml");
        servico("mudarPosicao", "pneus-mesma-posicao.xml");
        String montado = servico("getInfoVeiculo", "pneus-veiculo.xml");
        assertTrue(montado.contains("<pneu numero=\"501\" sulco=\"16.00\" eixo=\"1\" posicao=\"D\" id=\"2\" />")
                && montado.contains("<pneu numero=\"503\" sulco=\"16.00\" eixo=\"2\" posicao=\"EE\" id=\"1\" />"), montado);
        // The three mounts leave three transfer notes of operation 1302 with status L and cost
        // centre 30100, and three tyres at location 105 as USADO.
        assertEquals(3L, contar("SELECT COUNT(*) FROM TGFCAB WHERE CODTIPOPER = 1302 AND STATUSNOTA = 'L' AND CODCENCUS = 30100"));
        assertValor("3", "SELECT ESTOQUE FROM TGFEST WHERE CODLOCAL = 105 AND CONTROLE = 'USADO'");

        servico("registrarEvento", "pneus-evento.xml");
        servico("marcaPneusConferido", "pneus-conferido.xml");
        // The event and the check record km 52000 for the three mounted tyres and the vehicle;
        // tyre 2's life km reads 2000, which is 52000 less the 50000 the vehicle showed before.
        assertEquals(3L, contar("SELECT COUNT(*) FROM TCFPNUHIS WHERE OBSERVACAO = 'CONFERIDO.' AND KMRODADO = 52000"));
        assertValor("2000", "SELECT KM FROM TCFPNUVIDA WHERE NUPNEU = 2 AND CODVIDA = 1");
        assertValor("52000", "SELECT KMATUAL FROM TGFVEI WHERE CODVEICULO = 701");

        servico("colocarNoRecape", "pneus-recape.xml");
        servico("colocarNoEstoque", "pneus-estoque-volta.xml");
        servico("colocarNaSucataDescarte", "pneus-sucata.xml");
        // Only the location part of the concatenation is compared; coalescing the vehicle to '-'
        // keeps a null vehicle from making the whole string null.
        assertEquals("103", valor("SELECT CODLOCAL || ' ' || COALESCE(CODVEICULO::text, '-') FROM TCFPNU WHERE NUMEROFOGO = '502'").toString().split(" ")[0]);
        assertValor("4000", "SELECT KMACUM FROM TCFPNU WHERE NUMEROFOGO = '501'");
        assertEquals("77 RECAUCHUTADORA", valor("SELECT NRONF || ' ' || DESTINO FROM TCFPNUHIS WHERE NUPNEU = 3 AND CODEVENTO = 1005"));
        String estoque = servico("getInfoEstoque", "pneus-estoque.xml");
        assertTrue(estoque.contains("qtdEstoque=\"3.0000\" qtdRecape=\"0.0000\" qtdSucata=\"1.0000\""), estoque);
    }

    @Test
    void movimentosRecusados() throws Exception {
        montar();
        assertEquals("Este pneu 502, já está colocado no veículo 701.", erro("service", "ControlePneusSP.mudarPosicao", EX + "pneus-ja-no-veiculo.xml"));
        assertEquals("Não foi localizado o pneu 999.", erro("service", "ControlePneusSP.mudarPosicao", EX + "pneus-inexistente.xml"));
        // Neither refused move leaves a history row for tyre 2 at the requested moment.
        assertEquals(0L, contar("SELECT COUNT(*) FROM TCFPNUHIS WHERE NUPNEU = 2 AND DHMOV = TIMESTAMP '2026-12-01 09:00:00'"));
    }

    @Test
    void historicoDeMovimentoSoSaiSemNotaEDesfazOKm() throws Exception {
        montar();
        servico("registrarEvento", "pneus-evento.xml");
        servico("marcaPneusConferido", "pneus-conferido.xml");
        // The history record keyed 2, 3 belongs to transfer note 901, so its deletion is refused;
        // deleting record 2, 5 succeeds and resets tyre 2's previous and accumulated km.
        assertEquals("Para remover este histórico será necessário remover a nota de transferência nro único 901",
                erro("delete", "TcfHistoricoMovimentPneu", "2", "3"));
        Host.executar("delete", "TcfHistoricoMovimentPneu", "2", "5");
        assertValor("51000", "SELECT KMANT FROM TCFPNU WHERE NUPNEU = 2");
        assertValor("1000", "SELECT KMACUM FROM TCFPNU WHERE NUPNEU = 2");
    }

    @Test
    void relatorioComESemNumerosDeFogo() throws Exception {
        montar();
        String com = servico("baixarRelatorio", "pneus-relatorio.xml");
        String sem = servico("baixarRelatorio", "pneus-relatorio-sem-numeros.xml");
        // The response carries a session key beginning with Conferencia_, and the stored file is a
        // PDF whose size has at least four digits; without fire numbers a PDF is still produced.
        assertTrue(com.matches("(?s)<responseBody chave=\"Conferencia_\\w+\" />\\s+sessão: Conferencia_\\w+ = SessionFile\\[Conferencia, application/pdf, \\d{4,} bytes\\].*"), com);
        assertTrue(sem.contains("SessionFile[Conferencia, application/pdf, "), sem);
    }

    @Test
    void importacaoDasTopsDePneus() throws Exception {
        // Uses the base database without the tyre example rows.
        BancoExemplo.criar();
        Host.executar("call", "helper.ImportacaoDados.importatTOPsPneus");
        // Five distinct operation codes after the first import and ten after the second, so
        // running it again adds new codes rather than reusing existing ones.
        assertEquals(5L, contar("SELECT COUNT(DISTINCT CODTIPOPER) FROM TGFTOP"));
        assertEquals("E", valor("SELECT TIPATUALPNEU FROM TGFTOP WHERE DESCROPER = 'GF - COMPRA - PNEUS'"));
        // Two imported operations join a layout row with the same movement type.
        assertEquals(2L, contar("SELECT COUNT(*) FROM TGFTOP T JOIN TGFLAYOUT L ON L.NULAYOUT = T.NULAYOUT AND L.TIPMOV = T.TIPMOV"));
        Host.executar("call", "helper.ImportacaoDados.importatTOPsPneus");
        assertEquals(10L, contar("SELECT COUNT(DISTINCT CODTIPOPER) FROM TGFTOP"));
    }
}
