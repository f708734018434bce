/*
 * Each test rebuilds the database with BancoExemplo.criar, drives services, jobs, saves and
 * deletes through Host.executar, then reads results back with one-value queries. numero compares
 * numbers by value, so the scale of stored decimals does not matter. erro runs a command that must
 * fail and returns its message. executarSql edits configuration rows directly to reach other
 * branches. abrirOrdemServico builds the shared starting point of the service-order tests.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.BancoExemplo.valor;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.ConexaoBanco;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/**
 * Fleet control: service orders and their requisitions, the maintenance plans job, the fuelling app,
 * check-lists, gate entries and plans through their listeners, the default services import and the
 * fleet screens. Each test starts from a fresh database with its example rows.
 */
class FrotaTest {

    private static void numero(String esperado, String sql, Object... parametros) throws Exception {
        Object v = valor(sql, parametros);
        // compareTo ignores scale, so "160" matches 160.00. Reading through toString accepts both
        // Long counts and BigDecimal columns. A null result fails, with the query and value in the
        // message.
        assertTrue(v != null && new BigDecimal(esperado).compareTo(new BigDecimal(v.toString())) == 0, sql + ": " + v);
    }

    private static void executarSql(String sql) throws Exception {
        try (Connection con = ConexaoBanco.abrir(); Statement st = con.createStatement()) {
            st.executeUpdate(sql);
        }
    }

    private static String erro(String... comando) {
        // Fails the test if the command throws nothing, otherwise returns the message of what it
        // threw.
        return Host.mensagemErro(assertThrows(Exception.class, () -> Host.executar(comando)));
    }

    /** Order 1 of vehicle 611 with two services of workshop 801 and a part, as frota-os.sql says. */
    private static void abrirOrdemServico() throws Exception {
        // The fresh database makes this order NUOS 1. Its services total 350 and 2 x 80 = 160, and
        // the part's unit price, not given here, is filled in on save.
        BancoExemplo.criar("frota-os.sql");
        Host.executar("save", "TcfOrdemServico", "CODVEICULO=611", "CODEMP=1", "CODPARC=800", "KM=120500",
                "DATAINI=01/12/2026 08:00:00", "STATUS=A");
        Host.executar("save", "TcfServicos", "NUOS=1", "CODPROD=9001", "QTD=1", "VLRUNIT=350", "CODPARC=801", "CODCENCUS=10101");
        Host.executar("save", "TcfServicos", "NUOS=1", "CODPROD=9002", "QTD=2", "VLRUNIT=80", "CODPARC=801", "CODCENCUS=10102");
        Host.executar("save", "TcfProdutos", "NUOS=1", "CODPROD=9101", "QTDNEG=2");
    }

    // ---- OrdemServicoTCFSP --------------------------------------------------------------------

    @Test
    void ordemServicoFinalizaAtualizaOKmEReabre() throws Exception {
        abrirOrdemServico();
        // Although saved with STATUS A, the order reads E once the services and the part are
        // added.
        assertEquals("E", valor("SELECT STATUS FROM TCFOSCAB WHERE NUOS = 1"));
        numero("160", "SELECT VLRTOT FROM TCFSERVOS WHERE NUOS = 1 AND SEQUENCIA = 2");
        numero("45.50", "SELECT VLRUNIT FROM TCFPRODOS WHERE NUOS = 1");

        // Closing is refused while either service is still open.
        assertEquals("Favor finalizar todos os serviços para fechar a OS!",
                erro("service", "OrdemServicoTCFSP.finalizarOS", "stubs/exemplos/frota-os.xml"));

        Host.executar("service", "OrdemServicoTCFSP.finalizarServico", "stubs/exemplos/frota-os-servico-1.xml");
        Host.executar("service", "OrdemServicoTCFSP.finalizarServico", "stubs/exemplos/frota-os-servico-2.xml");
        assertEquals(2L, valor("SELECT COUNT(*) FROM TCFSERVOS WHERE STATUS = 'F' AND DATAFIN IS NOT NULL"));
        Host.executar("service", "OrdemServicoTCFSP.finalizarOS", "stubs/exemplos/frota-os.xml");
        assertEquals("F", valor("SELECT STATUS FROM TCFOSCAB WHERE NUOS = 1"));
        // Closing records the order's km as a history row with origin O and copies it to the
        // vehicle's current km.
        numero("120500", "SELECT KM FROM TMSVEIHKM WHERE CODVEICULO = 611 AND ORIGEM = 'O' AND CODORIGEM = 1");
        numero("120500", "SELECT KMATUAL FROM TGFVEI WHERE CODVEICULO = 611");

        // A closed order refuses service changes. reabrirOS then sets the order and both services
        // to R.
        assertEquals("Não é permitido alterar nem excluir Serviços para OS fechada",
                erro("save", "TcfServicos", "NUOS=1", "CODPROD=9001", "QTD=1", "VLRUNIT=10"));

        Host.executar("service", "OrdemServicoTCFSP.reabrirOS", "stubs/exemplos/frota-os.xml");
        assertEquals("R", valor("SELECT STATUS FROM TCFOSCAB WHERE NUOS = 1"));
        assertEquals(2L, valor("SELECT COUNT(*) FROM TCFSERVOS WHERE NUOS = 1 AND STATUS = 'R'"));
    }

    @Test
    void gerarRequisicaoCriaAsNotasDePecasEServicosUmaVez() throws Exception {
        abrirOrdemServico();
        String resposta = Host.executar("service", "OrdemServicoTCFSP.gerarRequisicao", "stubs/exemplos/frota-os.xml");
        // Parts go to note 1 and services to note 2. The part note is 2 x 45.50 = 91. The service
        // note is 350 + 160 = 510 for workshop 801, split over two cost centres summing to 100
        // percent.
        assertEquals("<responseBody nuNota=\"1\" nuNotaServico=\"2\" />", resposta);
        assertEquals(2L, valor("SELECT COUNT(*) FROM TGFCAB WHERE NUOSCAB = 1 AND STATUSNOTA = 'L'"));
        numero("901", "SELECT CODTIPOPER FROM TGFCAB WHERE NUNOTA = 1");
        numero("800", "SELECT CODPARC FROM TGFCAB WHERE NUNOTA = 1");
        numero("91", "SELECT VLRNOTA FROM TGFCAB WHERE NUNOTA = 1");
        numero("801", "SELECT CODPARC FROM TGFCAB WHERE NUNOTA = 2");
        numero("510", "SELECT VLRNOTA FROM TGFCAB WHERE NUNOTA = 2");
        numero("100", "SELECT SUM(PERCRATEIO) FROM TGFRAT WHERE NUFIN = 2");
        assertEquals("S", valor("SELECT RATEADO FROM TGFCAB WHERE NUNOTA = 2"));
        assertEquals(0L, valor("SELECT COUNT(*) FROM TCFSERVOS WHERE NUNOTA IS NULL OR SEQNOTA IS NULL"));

        // A second call with nothing new produces no note and fails.
        assertEquals("Nenhuma requisição gerada. Verifique.",
                erro("service", "OrdemServicoTCFSP.gerarRequisicao", "stubs/exemplos/frota-os.xml"));
        assertEquals("Não é permitido alterar nem excluir produtos pois já existe requisição gerada.",
                erro("delete", "TcfProdutos", "1", "1"));
        // A part added later goes to a new note, not to the confirmed one the order points at.
        Host.executar("save", "TcfProdutos", "NUOS=1", "CODPROD=9101", "QTDNEG=1");
        // The later part becomes note 3 while confirmed note 2 keeps its 510.
        assertEquals("<responseBody nuNota=\"3\" />", Host.executar("service", "OrdemServicoTCFSP.gerarRequisicao", "stubs/exemplos/frota-os.xml"));
        numero("510", "SELECT VLRNOTA FROM TGFCAB WHERE NUNOTA = 2");
    }

    @Test
    void gerarRequisicaoDeNovoRefazORateioDaNotaNaoConfirmada() throws Exception {
        abrirOrdemServico();
        // With confirmation off, note 2 stays open. The second call adds the new 100 service to
        // it, 510 + 100 = 610. The split is rebuilt over the same two cost centres, still summing
        // to 100.
        executarSql("UPDATE TCFCONF SET CONFIRMAREQOS = 'N'");
        Host.executar("service", "OrdemServicoTCFSP.gerarRequisicao", "stubs/exemplos/frota-os.xml");
        Host.executar("save", "TcfServicos", "NUOS=1", "CODPROD=9001", "QTD=1", "VLRUNIT=100", "CODPARC=801", "CODCENCUS=10101");
        Host.executar("service", "OrdemServicoTCFSP.gerarRequisicao", "stubs/exemplos/frota-os.xml");
        numero("610", "SELECT VLRNOTA FROM TGFCAB WHERE NUNOTA = 2");
        assertEquals(2L, valor("SELECT COUNT(*) FROM TGFRAT WHERE NUFIN = 2"));
        numero("100", "SELECT SUM(PERCRATEIO) FROM TGFRAT WHERE NUFIN = 2");
    }

    @Test
    void gerarRequisicaoExigeATopDaConfiguracao() throws Exception {
        abrirOrdemServico();
        executarSql("UPDATE TCFCONF SET CODTIPOPERREQ = NULL");
        assertTrue(erro("service", "OrdemServicoTCFSP.gerarRequisicao", "stubs/exemplos/frota-os.xml")
                .startsWith("Não será possível gerar a requisição. É necessário configurar um Tipo de Operação"));
        // No TGFCAB row exists, so the refusal comes before any note is written.
        assertEquals(0L, valor("SELECT COUNT(*) FROM TGFCAB"));
    }

    // ---- GestaoFrotasJob and the plans ---------------------------------------------------------

    @Test
    void gestaoFrotasAbreAsOrdensDosPlanosVencidosUmaVez() throws Exception {
        BancoExemplo.criar("frota-planos.sql");
        String saida = Host.executar("job", "GestaoFrotasJob");
        assertFalse(saida.contains("registrou um erro"), saida);
        // The first run opens two automatic orders for the overdue plans 1 and 2, and none for
        // plan 3.
        assertEquals(2L, valor("SELECT COUNT(*) FROM TCFOSCAB WHERE AUTOMATICO = 'S' AND MANUTENCAO = 'P' AND STATUS = 'A'"));
        numero("101000", "SELECT KM FROM TCFOSCAB WHERE NUPLANO = 1 AND CODVEICULO = 701");
        assertEquals(1L, valor("SELECT COUNT(*) FROM TCFOSCAB WHERE NUPLANO = 2 AND CODVEICULO = 702"));
        assertEquals(0L, valor("SELECT COUNT(*) FROM TCFOSCAB WHERE NUPLANO = 3"));
        numero("9003", "SELECT S.CODPROD FROM TCFSERVOS S, TCFOSCAB O WHERE S.NUOS = O.NUOS AND O.NUPLANO = 2");
        numero("2", "SELECT P.QTDNEG FROM TCFPRODOS P, TCFOSCAB O WHERE P.NUOS = O.NUOS AND O.NUPLANO = 2");
        // Each opened order queues a pending e-mail to the fleet address, with a TMDDFM recipient
        // row for the workshop.
        assertEquals(2L, valor("SELECT COUNT(*) FROM TMDFMG WHERE EMAIL = 'frota@exemplo.com.br' AND STATUS = 'Pendente'"));
        assertEquals(2L, valor("SELECT COUNT(*) FROM TMDDFM WHERE EMAIL = 'oficina@exemplo.com.br'"));
        assertTrue(valor("SELECT DATA FROM TSIPAR WHERE CHAVE = 'TCFEXECMANPREV'").toString().endsWith("07:30:00.0"));

        // A second run changes nothing. Even with the last-run date moved back two days no order
        // is repeated, and the count stays at two.
        assertTrue(Host.executar("job", "GestaoFrotasJob").contains("nenhuma tabela mudou"));
        executarSql("UPDATE TSIPAR SET DATA = DATA - INTERVAL '2 days' WHERE CHAVE = 'TCFEXECMANPREV'");
        assertTrue(Host.executar("job", "GestaoFrotasJob").contains("nenhuma tabela mudou"));
        assertEquals(2L, valor("SELECT COUNT(*) FROM TCFOSCAB"));
    }

    @Test
    void gestaoFrotasAbreUmaOrdemDoPlanoPorKmETempoEPulaOPlanoSemIntervalo() throws Exception {
        // With the added plans, plan 4 opens one order for vehicle 704 and plan 5 opens none, so 2
        // + 1 = 3 orders.
        BancoExemplo.criar("frota-planos.sql", "frota-planos-km-tempo.sql");
        String saida = Host.executar("job", "GestaoFrotasJob");
        assertFalse(saida.contains("registrou um erro"), saida);
        assertEquals(1L, valor("SELECT COUNT(*) FROM TCFOSCAB WHERE NUPLANO = 4 AND CODVEICULO = 704"));
        assertEquals(0L, valor("SELECT COUNT(*) FROM TCFOSCAB WHERE NUPLANO = 5"));
        assertEquals(3L, valor("SELECT COUNT(*) FROM TCFOSCAB"));
    }

    @Test
    void ordemManualDeUmPlanoRecebeSeusItensEPlanoCopiadoLevaVeiculosEServicos() throws Exception {
        BancoExemplo.criar("frota-planos.sql");
        // A manual order naming plan 3 gets the plan's service and part, with its unit, copied in
        // on save.
        Host.executar("save", "TcfOrdemServico", "CODVEICULO=703", "NUPLANO=3", "MANUTENCAO=P", "STATUS=A", "KM=50000");
        numero("9001", "SELECT CODPROD FROM TCFSERVOS WHERE NUOS = 1");
        assertEquals("UN", valor("SELECT CODVOL FROM TCFPRODOS WHERE NUOS = 1 AND CODPROD = 9101"));

        // The plan screen's copy puts the source plan in the session; the copy gets its vehicles and items.
        JapeSession.SessionHandle hnd = JapeSession.open();
        try {
            JapeSession.putProperty("old.plano.manutencao.duplicando", BigDecimal.valueOf(2));
            Host.executar("save", "TcfPlanoManutencao", "DESCRICAO=Cópia do plano 2", "ATIVO=S", "TIPO=T", "TEMPO=30");
        } finally {
            JapeSession.close(hnd);
        }
        // The copy becomes plan 4 with plan 2's vehicle 702 and item 9102, while plan 2 keeps its
        // single vehicle.
        numero("702", "SELECT CODVEICULO FROM TCFMANVEI WHERE NUPLANO = 4");
        numero("9102", "SELECT CODPRODMANUTENCAO FROM TCFMANSERV WHERE NUPLANO = 4");
        assertEquals(1L, valor("SELECT COUNT(*) FROM TCFMANVEI WHERE NUPLANO = 2"));

        // Without the session property a new plan starts with no vehicles.
        Host.executar("save", "TcfPlanoManutencao", "DESCRICAO=Plano novo", "ATIVO=S", "TIPO=K", "KMHORIMETRO=50000");
        assertEquals(0L, valor("SELECT COUNT(*) FROM TCFMANVEI WHERE NUPLANO = 5"));
    }

    // ---- AppAbastecimentoSP ---------------------------------------------------------------------

    @Test
    void incluirAbastecimentoGravaMediaEKmUmaVez() throws Exception {
        BancoExemplo.criar("frota-abastecimento.sql");
        // The reply must report id 2 and carry no error.
        String resposta = Host.executar("service", "AppAbastecimentoSP.incluirAbastecimento", "stubs/exemplos/frota-abastecimento.json");
        assertTrue(resposta.contains("\"idAbt\": 2") && !resposta.contains("error"), resposta);
        numero("1000", "SELECT MEDIA FROM TCFABTITE WHERE IDABT = 1");
        numero("3", "SELECT MEDIA FROM TCFABTITE WHERE IDABT = 2");
        numero("101", "SELECT CODLOCAL FROM TCFABTITE WHERE IDABT = 2");
        assertEquals(2L, valor("SELECT COUNT(*) FROM TMSVEIHKM WHERE CODVEICULO = 621 AND ORIGEM = 'A'"));
        numero("200900", "SELECT KMATUAL FROM TGFVEI WHERE CODVEICULO = 621");
        assertEquals(13, ((byte[]) valor("SELECT APP_FOTO FROM TCFABT WHERE IDABT = 1")).length);

        String repetido = Host.executar("service", "AppAbastecimentoSP.incluirAbastecimento", "stubs/exemplos/frota-abastecimento.json");
        // Re-sending the same file answers once per fuelling, two in all, and adds no row.
        // Splitting with limit -1 counts matches as pieces minus one.
        assertEquals(2, repetido.split("Abastecimento já cadastrado!", -1).length - 1, repetido);
        assertEquals(2L, valor("SELECT COUNT(*) FROM TCFABT"));

        String invalidos = Host.executar("service", "AppAbastecimentoSP.incluirAbastecimento",
                "stubs/exemplos/frota-abastecimento-invalido.json");
        // Invalid station and driver are reported in the reply rather than thrown, and no row is
        // written.
        assertTrue(invalidos.contains("Posto inválido!") && invalidos.contains("Motorista inválido!"), invalidos);
        assertEquals(2L, valor("SELECT COUNT(*) FROM TCFABT"));

        // Changing km on fuelling 2 recomputes its average and updates its km history row. Once
        // NUNOTA is set, edits are refused.
        Host.executar("save", "TcfAbastecimento", "IDABT=2", "KM=201000");
        numero("3.33", "SELECT MEDIA FROM TCFABTITE WHERE IDABT = 2");
        numero("201000", "SELECT KM FROM TMSVEIHKM WHERE ORIGEM = 'A' AND CODORIGEM = 2");
        executarSql("UPDATE TCFABT SET NUNOTA = 99 WHERE IDABT = 2");
        assertEquals("Não é permitido alterações após a geração da requisição.",
                erro("save", "TcfAbastecimento", "IDABT=2", "KM=201100"));
    }

    @Test
    void loginAppParaNaLicencaSemGravarNada() throws Exception {
        BancoExemplo.criar("frota-abastecimento.sql");
        // The licence refusal comes before any ISSUELOG342 parameter is written.
        assertEquals("Modulo não autorizado!", erro("service", "AppAbastecimentoSP.loginApp", "stubs/exemplos/frota-login-app.json"));
        assertEquals(0L, valor("SELECT COUNT(*) FROM TSIPAR WHERE CHAVE LIKE 'ISSUELOG342%'"));
    }

    // ---- Check-lists, gate, non-conformities ----------------------------------------------------

    @Test
    void checklistEPortariaMantemOHistoricoDeKm() throws Exception {
        BancoExemplo.criar("frota-checklist.sql");
        // Checklist 1 and gate entry 1 each keep one km history row that follows their updates and
        // disappears when they are deleted.
        Host.executar("save", "TcfChecklist", "CODVEICULO=631", "KMVISTORIA=150000", "DTVISTORIA=02/12/2026 09:00:00");
        Host.executar("save", "TcfChecklist", "CODCHECKLIST=1", "KMVISTORIA=150200");
        numero("150200", "SELECT KM FROM TMSVEIHKM WHERE ORIGEM = 'CH' AND CODORIGEM = 1");
        Host.executar("delete", "TcfChecklist", "1");
        assertEquals(0L, valor("SELECT COUNT(*) FROM TMSVEIHKM"));

        Host.executar("save", "TcfControlePortaria", "CODVEICULO=631", "KM=150500", "DHENT=05/12/2026 08:00:00");
        Host.executar("save", "TcfControlePortaria", "NUCONTROLE=1", "KM=150600");
        numero("150600", "SELECT KM FROM TMSVEIHKM WHERE ORIGEM = 'P' AND CODORIGEM = 1");
        Host.executar("delete", "TcfControlePortaria", "1");
        assertEquals(0L, valor("SELECT COUNT(*) FROM TMSVEIHKM"));
    }

    @Test
    void itensDoModeloTemOrdemUnicaENaoConformidadesRecebemPadroes() throws Exception {
        BancoExemplo.criar("frota-checklist.sql");
        Host.executar("save", "TcfItemCheckList", "CODMOD=1", "ORDEM=1");
        Host.executar("save", "TcfItemCheckList", "CODMOD=1", "ORDEM=2");
        // ORDEM must be unique within a model, both when inserting and when moving item 2. Model 2
        // may still reuse order 1.
        assertEquals("Ordem já utilizada em outro registro!", erro("save", "TcfItemCheckList", "CODMOD=1", "ORDEM=1"));
        assertEquals("Ordem já utilizada em outro registro!", erro("save", "TcfItemCheckList", "CODMOD=1", "CODITEM=2", "ORDEM=1"));
        Host.executar("save", "TcfItemCheckList", "CODMOD=2", "ORDEM=1");
        assertEquals(3L, valor("SELECT COUNT(*) FROM TCFITECHK"));

        // A QTDEPAD of 0 and an omitted QTDEPAD both end up as 1, and the service non-conformity
        // defaults to inactive.
        Host.executar("save", "TcfProdNaoConformCheckList", "CODMOD=1", "CODITEM=1", "CODPROD=9101", "QTDEPAD=0");
        Host.executar("save", "TcfServNaoConformCheckList", "CODMOD=1", "CODITEM=1", "CODPROD=9001");
        numero("1", "SELECT QTDEPAD FROM TCFPRODNCCHK");
        numero("1", "SELECT QTDEPAD FROM TCFSERVNCCHK");
        assertEquals("N", valor("SELECT ATIVO FROM TCFSERVNCCHK"));
    }

    // ---- Default services, screens --------------------------------------------------------------

    @Test
    void importatServicosGFCriaOVolumeUmaVez() throws Exception {
        BancoExemplo.criar("frota-servicos.sql");
        // Importing into group 5 adds ten SV services (TGFPRO 1 -> 11) and creates the SV unit. A
        // second run leaves TGFVOL untouched, so one unit remains.
        String primeira = Host.executar("call", "helper.ImportacaoDados.importatServicosGF", "5");
        assertTrue(primeira.contains("TGFPRO: 1 -> 11 linhas") && primeira.contains("TGFVOL: 0 -> 1 linhas"), primeira);
        assertEquals(10L, valor("SELECT COUNT(*) FROM TGFPRO WHERE CODGRUPOPROD = 5 AND CODVOL = 'SV' AND USOPROD = 'S'"));
        assertEquals(1L, valor("SELECT COUNT(*) FROM TGFPRO WHERE DESCRPROD = 'REVISÃO DOS FREIOS'"));
        String segunda = Host.executar("call", "helper.ImportacaoDados.importatServicosGF", "5");
        assertFalse(segunda.contains("TGFVOL"), segunda);
        assertEquals(1L, valor("SELECT COUNT(*) FROM TGFVOL WHERE CODVOL = 'SV'"));
    }

    @Test
    void telasDaFrotaMontamSuasBarras() throws Exception {
        // Initialises the database with no example files before building the screens.
        BancoExemplo.criar();
        String pneus = Host.executar("form", "CadastroPneusDynaformHelper", "TcfCadastroPneu");
        assertTrue(pneus.contains("usePersonalizedFilter=true useDBNavAddButton=false"), pneus);
        String configuracao = Host.executar("form", "ConfiguracaoGestaoDynaformHelper", "TcfConfiguracao");
        assertTrue(configuracao.contains("useDBNavAddButton=false useDBNavRemoveButton=false"), configuracao);
    }
}
