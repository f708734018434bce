/*
 * Drives the call-center, protocol, EDI file, order balance and plate-login services through
 * Host.executar commands, then checks each result with one-value queries. Tests run in @Order
 * sequence and share database state. Only the first test of each group (orders 1, 10, 20, 30 and
 * 40) rebuilds the database. Later tests rely on the rows and numbering the earlier ones leave, so
 * running one alone or reordering them breaks the expectations. The helpers read generated EDI
 * files as CRLF-terminated lines and compare only the first line of errors raised in the database.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.BancoExemplo.valor;

import br.com.meldaria.jape.dao.ConexaoBanco;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * CallCenterSP, PedidosTMSSP.getSaldoPedido, ProtocoloSP, ProcedaSP.gerarArquivo with AgendadorProcedaJob,
 * EntregaSP.loginPlaca and the call center's listeners, on the rows of stubs/exemplos (callcenter*, pedidos-saldo,
 * protocolo*, proceda*, entrega*), in the order a user runs them; each group starts from a fresh database.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CallCenterProcedaTest {

    /**
     * Orders 3 and 4 pass this request file unchanged to gerarAdiantamento and
     * gerarDescontoCliente.
     */
    private static final String OCORRENCIA = "stubs/exemplos/callcenter-ocorrencia.xml";

    // CallCenterSP

    @Test
    @Order(1)
    void incluirCteCriaORegistroComAOcorrenciaPadraoEANota() throws Exception {
        // Starts the call-center group on a fresh database. Orders 2 to 6 work on the record this
        // test creates.
        BancoExemplo.criar("callcenter.sql");
        Host.executar("service", "CallCenterSP.incluirCte", "stubs/exemplos/callcenter-incluir-cte.xml");
        // BigDecimal.equals also compares scale, so the expected weight must carry four decimals
        // to match the column.
        assertEquals(new BigDecimal("20000.0000"), valor("SELECT PESO FROM TCFCAL WHERE SEQ = 1 AND NUNOTA = 5001"));
        assertEquals(new BigDecimal(230), valor("SELECT CODPARCMOTORISTA FROM TCFCAL WHERE SEQ = 1"));
        assertEquals(new BigDecimal(3), valor("SELECT CODUSU FROM TCFCAL WHERE SEQ = 1"));
        assertEquals("04.252.011/0001-10", valor("SELECT RAIZCNPJ FROM TCFCAL WHERE SEQ = 1"));
        assertEquals(new BigDecimal(1), valor("SELECT CODOCORRENCIA FROM TCFCALOCO WHERE SEQ = 1 AND ID = 1"));
        assertEquals(new BigDecimal(45001), valor("SELECT NUMNOTA FROM TCFCALNCTE WHERE SEQ = 1"));
    }

    @Test
    @Order(2)
    void incluirCteRecusaCteRepetidoOuNaoAprovado() throws Exception {
        // The first request repeats order 1's request, so the record already exists and the
        // duplicate check fires.
        Exception erro = assertThrows(Exception.class,
                () -> Host.executar("service", "CallCenterSP.incluirCte", "stubs/exemplos/callcenter-incluir-cte.xml"));
        assertEquals("O Nro.Único informado já existe na rotina do Call Center.\nFavor revisar o processo.", Host.mensagemErro(erro));
        erro = assertThrows(Exception.class,
                () -> Host.executar("service", "CallCenterSP.incluirCte", "stubs/exemplos/callcenter-incluir-cte-rejeitado.xml"));
        assertEquals("O Nro.Único informado, não é de um CT-e Aprovado ou não é um CT-e.\nFavor revisar o processo.",
                Host.mensagemErro(erro));
    }

    @Test
    @Order(3)
    void gerarAdiantamentoCriaDespesaEReceitaNoMesmoAcerto() throws Exception {
        // Sets an advance of 350 on occurrence 1 of record 1 before the service is asked to
        // generate its titles.
        Host.executar("save", "TcfOcorrenciasCallCenter", "SEQ=1", "ID=1", "VLRADIANTAMENTO=350", "OBSERVACAO=Descarga");
        String resposta = Host.executar("service", "CallCenterSP.gerarAdiantamento", OCORRENCIA);
        // The expense and revenue titles take NUFIN 1 and 2, the first numbers in this group's
        // fresh database. Orders 4 and 5 therefore expect 3 and 4.
        assertEquals("<retorno NUFINDESP=\"1\" NUFINREC=\"2\" />", resposta.trim());
        // Expense charged to the load order's driver, revenue to the sender, both advances of 350.
        assertEquals(new BigDecimal(230), valor("SELECT CODPARC FROM TGFFIN WHERE NUFIN = 1 AND RECDESP = -1 AND DESDOBDUPL = 'ZZ'"));
        assertEquals(new BigDecimal(200), valor("SELECT CODPARC FROM TGFFIN WHERE NUFIN = 2 AND RECDESP = 1 AND CODTIPOPER = 1410"));
        assertEquals(new BigDecimal("350.00"), valor("SELECT VLRDESDOB FROM TGFFIN WHERE NUFIN = 2"));
        // Both titles are tied to settlement 1, one TGFACF row each, and share compensation 1.
        assertEquals(2L, valor("SELECT COUNT(*) FROM TGFACF WHERE NUACERTO = 1"));
        assertEquals(2L, valor("SELECT COUNT(*) FROM TGFFIN WHERE NUCOMPENS = 1 AND NUMDUPL = 1"));
    }

    @Test
    @Order(4)
    void gerarDescontoClienteCobraOPagador() throws Exception {
        // NUFIN 3 holds only because order 3 already used 1 and 2.
        assertEquals("<retorno NUFIN=\"3\" />", Host.executar("service", "CallCenterSP.gerarDescontoCliente", OCORRENCIA).trim());
        assertEquals(new BigDecimal(220), valor("SELECT CODPARC FROM TGFFIN WHERE NUFIN = 3 AND RECDESP = -1 AND CODTIPOPER = 1420"));
    }

    @Test
    @Order(5)
    void gerarFinanceiroDeReceitaCobraORemetente() throws Exception {
        assertEquals("<retorno NUFIN=\"4\" />",
                Host.executar("service", "CallCenterSP.gerarFinanceiro", "stubs/exemplos/callcenter-financeiro.xml").trim());
        assertEquals(new BigDecimal(200), valor("SELECT CODPARC FROM TGFFIN WHERE NUFIN = 4 AND RECDESP = 1 AND DESDOBDUPL IS NULL"));
    }

    @Test
    @Order(6)
    void gerarFinanceiroRecusaOcorrenciaQueNaoGeraOuSemTop() throws Exception {
        String requisicao = "stubs/exemplos/callcenter-financeiro-ocorrencia-2.xml";
        // Occurrence 2 saved with type 2 is refused with the general message. Re-saving it as type
        // 3 gives the message about the missing revenue TOP instead.
        Host.executar("save", "TcfOcorrenciasCallCenter", "SEQ=1", "ID=2", "CODOCORRENCIA=2", "CODVEICULO=600", "VLRADIANTAMENTO=80");
        Exception erro = assertThrows(Exception.class, () -> Host.executar("service", "CallCenterSP.gerarFinanceiro", requisicao));
        assertEquals("Não foi possível gerar o financeiro, verifique se em Ocorrências do CTe, está marcado Gerar, e se possui a Top configurada.",
                Host.mensagemErro(erro));
        Host.executar("save", "TcfOcorrenciasCallCenter", "SEQ=1", "ID=2", "CODOCORRENCIA=3");
        erro = assertThrows(Exception.class, () -> Host.executar("service", "CallCenterSP.gerarFinanceiro", requisicao));
        assertEquals("Ocorrências do CT-e marcado para gerar financeiro de Receita, mas não foi informado nenhuma TOP de Receita.",
                Host.mensagemErro(erro));
        // Still only the four titles of orders 3 to 5, so neither refusal wrote a title.
        assertEquals(4L, valor("SELECT COUNT(*) FROM TGFFIN"));
    }

    // Listeners of the call center and of the titles

    @Test
    @Order(10)
    void listenersProtegemTitulosPefEOcorrenciasComFinanceiro() throws Exception {
        // Fresh database for the listener group. Every refused change here must leave titles 900
        // and 901 and call center 10 in place for order 11.
        BancoExemplo.criar("callcenter.sql", "callcenter-listeners.sql");
        Exception erro = assertThrows(Exception.class, () -> Host.executar("save", "Financeiro", "NUFIN=900", "CODTIPTIT=2"));
        assertEquals("(TMS) Não é possível alterar financeiro com tipo de título PEF.", Host.mensagemErro(erro));
        erro = assertThrows(Exception.class, () -> Host.executar("delete", "TmsCallCenter", "10"));
        assertEquals("Não será possível remover o documento pois ele esta vinculado a uma Ocorrência que possui financeiro de Receita gerado. Call Center 10.",
                Host.mensagemErro(erro));
        erro = assertThrows(Exception.class,
                () -> Host.executar("save", "TmsOcorrenciasCallCenter", "CODCAL=10", "SEQOCOR=1", "VLROCORRENCIA=99"));
        assertEquals("Não é possível remover a ocorrência pois existem financeiros de receita ou despesa associado.", Host.mensagemErro(erro));
    }

    @Test
    @Order(11)
    void excluirTitulosDesligaAOcorrenciaELiberaOCallCenter() throws Exception {
        // Deleting revenue title 901 clears only NUFINREC, and the expense link lasts until 900 is
        // deleted. Only with both gone can call center 10 be deleted, the same delete that order
        // 10 saw refused.
        Host.executar("delete", "Financeiro", "901");
        assertNull(valor("SELECT NUFINREC FROM TMSCALOCO WHERE CODCAL = 10"));
        assertEquals(new BigDecimal(900), valor("SELECT NUFINDESP FROM TMSCALOCO WHERE CODCAL = 10"));
        Host.executar("delete", "Financeiro", "900");
        assertNull(valor("SELECT NUFINDESP FROM TMSCALOCO WHERE CODCAL = 10"));
        Host.executar("delete", "TmsCallCenter", "10");
        assertEquals(0L, valor("SELECT COUNT(*) FROM TMSCAL"));
    }

    // ProtocoloSP

    @Test
    @Order(20)
    void incluirCanhotoENotaExpedicao() throws Exception {
        // Protocol group. Each canhoto request adds one note to protocol 1, 5002 being the larger
        // of the two.
        BancoExemplo.criar("callcenter.sql", "protocolo.sql");
        Host.executar("service", "ProtocoloSP.incluirCanhoto", "stubs/exemplos/protocolo-canhoto-1.xml");
        Host.executar("service", "ProtocoloSP.incluirCanhoto", "stubs/exemplos/protocolo-canhoto-2.xml");
        assertEquals(new BigDecimal(5002), valor("SELECT MAX(NUNOTA) FROM TMSCANHOTO WHERE CODPROT = 1"));
        assertEquals(2L, valor("SELECT COUNT(*) FROM TMSCANHOTO WHERE CODPROT = 1"));
        Host.executar("service", "ProtocoloSP.incluirNotaExpedicao", "stubs/exemplos/protocolo-expedicao-1.xml");
        Host.executar("service", "ProtocoloSP.incluirNotaExpedicao", "stubs/exemplos/protocolo-expedicao-2.xml");
        assertEquals(2L, valor("SELECT COUNT(*) FROM TMSCONTEXPNFE WHERE NROREG = 70"));
    }

    @Test
    @Order(21)
    void protocoloRecusaChaveOuRegistroDesconhecidoERepetido() throws Exception {
        // These refusals are raised in the database procedure, so assertErroBanco compares only
        // their first line.
        assertErroBanco("Chave de CT-e 35250311222333000181570010000099991000099990 não encontrada.",
                "ProtocoloSP.incluirCanhoto", "stubs/exemplos/protocolo-canhoto-desconhecido.xml");
        assertErroBanco("Registro 71 do controle de expedição não encontrado.",
                "ProtocoloSP.incluirNotaExpedicao", "stubs/exemplos/protocolo-expedicao-registro-desconhecido.xml");
        // Re-sending order 20's requests must fail as duplicates, which keeps the two canhotos
        // counted below.
        assertErroBanco("Canhoto do CT-e 35250311222333000181570010000012341000012345 já incluído no protocolo 1.",
                "ProtocoloSP.incluirCanhoto", "stubs/exemplos/protocolo-canhoto-1.xml");
        assertErroBanco("Chave de NF-e 35250360701190000104550010000450011000450010 já incluída no registro 70 do controle de expedição.",
                "ProtocoloSP.incluirNotaExpedicao", "stubs/exemplos/protocolo-expedicao-1.xml");
        assertEquals(2L, valor("SELECT COUNT(*) FROM TMSCANHOTO"));
    }

    // ProcedaSP.gerarArquivo and AgendadorProcedaJob

    @Test
    @Order(30)
    void callCenterDoCteCopiaOCabecalhoEAOcorrenciaAEntrega() throws Exception {
        // Starts the EDI group. Orders 31 to 36 run on the call centers and occurrences saved
        // here.
        BancoExemplo.criar("callcenter.sql", "proceda.sql");
        // Saving with only NUNOTA fills driver and weight from the note. Saving an occurrence
        // copies its date to the record's DTENTREGA.
        Host.executar("save", "TmsCallCenter", "NUNOTA=5001");
        Host.executar("save", "TmsCallCenter", "NUNOTA=5002");
        Host.executar("save", "TmsOcorrenciasCallCenter", "CODCAL=1", "CODOCORRENCIA=1", "DTOCORRENCIA=11/03/2025 14:30:00");
        Host.executar("save", "TmsOcorrenciasCallCenter", "CODCAL=2", "CODOCORRENCIA=1", "DTOCORRENCIA=11/03/2025 16:10:00");
        assertEquals(new BigDecimal(230), valor("SELECT CODMOTORISTA FROM TMSCAL WHERE CODCAL = 1 AND NUNOTA = 5001"));
        assertEquals(new BigDecimal("5000.0000"), valor("SELECT PESO FROM TMSCAL WHERE CODCAL = 2"));
        assertEquals(Timestamp.valueOf("2025-03-11 16:10:00"), valor("SELECT DTENTREGA FROM TMSCAL WHERE CODCAL = 2"));
    }

    @Test
    @Order(31)
    void gerarArquivoConembDeDoisCte() throws Exception {
        // The service leaves the file in the session. baixado finds its path in the reply and
        // reads its lines.
        List<String> linhas = baixado(Host.executar("service", "ProcedaSP.gerarArquivo", "stubs/exemplos/proceda-conemb.json"));
        // Two CT-e give six lines, each exactly 680 characters wide.
        assertEquals(6, linhas.size());
        for (String linha : linhas) {
            assertEquals(680, linha.length(), linha);
        }
        // The lines are fixed-width, so only each record's leading fields are compared, with
        // startsWith.
        assertTrue(linhas.get(3).startsWith("322EXEMPLO CP1    1234        10032025F2000000"), linhas.get(3));
        assertTrue(linhas.get(4).startsWith("322EXEMPLO CP1    1235        10032025F0500000"), linhas.get(4));
        assertTrue(linhas.get(5).startsWith("3230002000000000435000 "), linhas.get(5));
    }

    @Test
    @Order(32)
    void gerarArquivoOcorenDeDoisCte() throws Exception {
        List<String> linhas = baixado(Host.executar("service", "ProcedaSP.gerarArquivo", "stubs/exemplos/proceda-ocoren.json"));
        assertEquals(6, linhas.size());
        for (String linha : linhas) {
            // OCOREN lines are fixed at 120 characters.
            assertEquals(120, linha.length(), linha);
        }
        assertTrue(linhas.get(3).startsWith("34260701190000104" + "1  45001   0111032025143000"), linhas.get(3));
        assertTrue(linhas.get(5).startsWith("34260701190000104" + "1  45003   0111032025161000"), linhas.get(5));
    }

    @Test
    @Order(33)
    void gerarArquivoRecusaListaVazia() throws Exception {
        Exception erro = assertThrows(Exception.class,
                () -> Host.executar("service", "ProcedaSP.gerarArquivo", "stubs/exemplos/proceda-vazio.json"));
        assertEquals("Lista de registros vazia", Host.mensagemErro(erro));
    }

    @Test
    @Order(34)
    void agendadorDevidoGravaOArquivoNaPastaEAProximaExecucao() throws Exception {
        // A new empty temp folder makes the single-file count below exact. Its path is written
        // into scheduler 1's DESTINOARQUIVO by plain string concatenation.
        Path pasta = Files.createTempDirectory("edi-proceda");
        executar("UPDATE TMSAGEPROC SET DESTINOARQUIVO = '" + pasta + "' WHERE CODAGEND = 1");
        Host.executar("job", "AgendadorProcedaJob");
        // STATUS S with a DHPROXEXEC later than now shows the run succeeded and was rescheduled.
        assertEquals("S", valor("SELECT STATUS FROM TMSAGEPROC WHERE CODAGEND = 1"));
        assertTrue(((Timestamp) valor("SELECT DHPROXEXEC FROM TMSAGEPROC WHERE CODAGEND = 1")).after(new Timestamp(System.currentTimeMillis())));
        File[] arquivos = pasta.toFile().listFiles();
        assertEquals(1, arquivos.length);
        List<String> linhas = linhas(arquivos[0].toPath());
        // Seven lines of 250 characters each are expected from the scheduled run.
        assertEquals(7, linhas.size());
        for (String linha : linhas) {
            assertEquals(250, linha.length(), linha);
        }
        assertTrue(linhas.get(6).startsWith("5490003 "), linhas.get(6));
    }

    @Test
    @Order(35)
    void agendadorComPastaInexistenteGuardaOErro() throws Exception {
        // The example file points scheduler 1 at a folder that does not exist. The run stores
        // status F and the message, yet still moves DHPROXEXEC forward.
        Host.executar("sql", "stubs/exemplos/proceda-pasta-inexistente.sql");
        Host.executar("job", "AgendadorProcedaJob");
        assertEquals("F", valor("SELECT STATUS FROM TMSAGEPROC WHERE CODAGEND = 1"));
        assertEquals("Diretório configurado não encontrado: /tmp/edi-proceda-inexistente", valor("SELECT LOGERRO FROM TMSAGEPROC WHERE CODAGEND = 1"));
        assertTrue(((Timestamp) valor("SELECT DHPROXEXEC FROM TMSAGEPROC WHERE CODAGEND = 1")).after(new Timestamp(System.currentTimeMillis())));
    }

    @Test
    @Order(36)
    void agendadorNovoCalculaAProximaExecucaoERecusaExpressaoInvalida() throws Exception {
        // The expression 0 30 6 * * ? lists seconds, minutes, hours, day of month, month and day
        // of week, and fires daily at 06:30. The expression with five fields below is refused.
        Host.executar("save", "TmsAgendadorProceda", "CODAGEND=2", "ATIVO=N", "TIPO=CONEMB", "VERSAO=3.1",
                "DESTINOARQUIVO=/tmp/edi-proceda", "EXPGATILHO=0 30 6 * * ?");
        Timestamp proxima = (Timestamp) valor("SELECT DHPROXEXEC FROM TMSAGEPROC WHERE CODAGEND = 2");
        // Timestamp.toString prints yyyy-mm-dd hh:mm:ss.f, so a 06:30 run ends in " 06:30:00.0".
        assertTrue(proxima.toString().endsWith(" 06:30:00.0") && proxima.after(new Timestamp(System.currentTimeMillis())), proxima.toString());
        Exception erro = assertThrows(Exception.class, () -> Host.executar("save", "TmsAgendadorProceda", "CODAGEND=3",
                "ATIVO=N", "TIPO=CONEMB", "VERSAO=3.1", "DESTINOARQUIVO=/tmp/edi-proceda", "EXPGATILHO=0 30 6 * *"));
        assertTrue(Host.mensagemErro(erro).startsWith("Expressão do gatilho inválida: 0 30 6 * *"), Host.mensagemErro(erro));
    }

    // PedidosTMSSP.getSaldoPedido and EntregaSP.loginPlaca

    @Test
    @Order(40)
    void saldoDoPedidoParcialmenteCarregado() throws Exception {
        BancoExemplo.criar("pedidos-saldo.sql");
        String resposta = Host.executar("service", "PedidosTMSSP.getSaldoPedido", "stubs/exemplos/pedidos-saldo.xml");
        // Worked totals: ordered 30, loaded on trips 12, so 30 - 12 = 18 missing. Unloaded load
        // orders cover 8 more, leaving 18 - 8 = 10.
        assertTrue(resposta.contains("<b>Totais em KG</b>\nPedido: 30.000\nCarregado Viagens: 12.000\nFaltante: 18.000\n"
                + "Ordens não carregadas: 8.000\nFaltante considerando ordens: 10.000"), resposta);
        assertTrue(resposta.contains("<b>Totais em quantidade</b>\nPedido: 30\nCarregado Viagens: 12\nFaltante: 18\n"
                + "Ordens não carregadas: 8\nFaltante considerando ordens: 10"), resposta);
    }

    @Test
    @Order(41)
    void loginPorPlaca() throws Exception {
        String resposta = Host.executar("service", "EntregaSP.loginPlaca", "stubs/exemplos/entrega-login.xml");
        assertTrue(resposta.contains("u=\"SUP\"") && resposta.contains("<v>30</v>"), resposta);
        Exception erro = assertThrows(Exception.class,
                () -> Host.executar("service", "EntregaSP.loginPlaca", "stubs/exemplos/entrega-login-senha-errada.xml"));
        assertEquals("Veículo ou Senha incorreto.", Host.mensagemErro(erro));
    }

    /** The procedure's own message is the first line the host shows (the database adds where it was raised). */
    private static void assertErroBanco(String mensagem, String servico, String requisicao) {
        // The expected text is the procedure's message prefixed with "ERROR: ". Later lines, which
        // say where it was raised, are ignored.
        Exception erro = assertThrows(Exception.class, () -> Host.executar("service", servico, requisicao));
        assertEquals("ERROR: " + mensagem, Host.mensagemErro(erro).split("\n")[0]);
    }

    /** The lines of the file the service left in the session, as the screen downloads it. */
    private static List<String> baixado(String resposta) throws Exception {
        // Captures everything after the arrow on a SessionFile[...] line of the reply as the file
        // path, trimmed of surrounding blanks.
        Matcher m = Pattern.compile("SessionFile\\[[^\\]]*\\] -> (.+)").matcher(resposta);
        assertTrue(m.find(), resposta);
        return linhas(Paths.get(m.group(1).trim()));
    }

    private static List<String> linhas(Path arquivo) throws Exception {
        String texto = new String(Files.readAllBytes(arquivo), StandardCharsets.UTF_8);
        // Every line, the last included, must end in CRLF. Cutting the final CRLF before splitting
        // avoids an empty trailing element, and limit -1 keeps empty lines in between, so
        // "A\r\nB\r\n" gives [A, B].
        assertTrue(texto.endsWith("\r\n"), arquivo.toString());
        return Arrays.asList(texto.substring(0, texto.length() - 2).split("\r\n", -1));
    }

    /**
     * Runs raw SQL on its own connection, used to point scheduler 1 at the temp folder.
     */
    private static void executar(String sql) throws Exception {
        try (Connection con = ConexaoBanco.abrir(); Statement st = con.createStatement()) {
            st.executeUpdate(sql);
        }
    }
}
