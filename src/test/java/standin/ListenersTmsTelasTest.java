/*
 * Drives save, delete and copy through Host.executar against TMS entities, then reads the effects
 * back with BancoExemplo.valor. It also renders screens with form and invokes public methods with
 * call. Each test rebuilds its own database with BancoExemplo.criar before anything else, so no
 * rows carry from one test to another. After an entity name, positional arguments name an existing
 * row by its key, while name=value arguments set fields. The erro and assertNumero helpers keep
 * the expected-failure and numeric checks short.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.BancoExemplo.valor;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

/**
 * The TMS persistence listeners (`save`, `delete`, `copy`), the TMS screens (`form`) and the public calls
 * (`call`), on the rows of stubs/exemplos/listeners-tms-*.sql and telas-ordem-carga.sql. Each test starts from
 * a fresh database with its example's rows.
 */
class ListenersTmsTelasTest {

    /**
     * Runs the command, requires it to throw, and returns only the host's error message, so
     * callers can match its start, its end or the whole text.
     */
    private static String erro(String... args) {
        Exception e = assertThrows(Exception.class, () -> Host.executar(args));
        return Host.mensagemErro(e);
    }

    /**
     * Compares as BigDecimal through the value's string form, so the column may come back as a
     * whole number or a decimal, and 7.97 still equals 7.970 because compareTo ignores scale.
     */
    private static void assertNumero(String esperado, String sql) throws Exception {
        Object lido = valor(sql);
        assertEquals(0, new BigDecimal(esperado).compareTo(new BigDecimal(String.valueOf(lido))), sql + ": " + lido);
    }

    // Freight tables: the weight band rule and the copies of a route and of a table

    @Test
    void faixaDePesoAceitaValorFixoOuPorKgNuncaOsDois() throws Exception {
        // Route 1 of table 1 already has weight bands. A new band that gives both VLRFIXO and
        // VLRPESO is refused.
        BancoExemplo.criar("listeners-tms-tabela-frete.sql");
        assertTrue(erro("save", "TmsFaixaPesoTabelaFrete", "CODTABELA=1", "SEQROTA=1", "LIMITEPESO=5000", "VLRFIXO=400", "VLRPESO=0.08")
                .startsWith("Não é permitodo informar o valor no campo 'Vlr Fixo'"));
        // Editing existing band 1 with only VLRPESO gets the same refusal.
        assertTrue(erro("save", "TmsFaixaPesoTabelaFrete", "CODTABELA=1", "SEQROTA=1", "SEQUENCIA=1", "VLRPESO=0.2")
                .startsWith("Não é permitodo informar o valor no campo 'Vlr Fixo'"));
        // With only VLRPESO the new band is accepted and numbered 3, after the bands already on
        // that route.
        String saida = Host.executar("save", "TmsFaixaPesoTabelaFrete", "CODTABELA=1", "SEQROTA=1", "LIMITEPESO=5000", "VLRPESO=0.08");
        assertTrue(saida.contains("SEQUENCIA = 3"), saida);
    }

    @Test
    void duplicarRotaCopiaFaixasEValoresAdicionais() throws Exception {
        BancoExemplo.criar("listeners-tms-tabela-frete.sql");
        // The positional 1 and 1 pick the source route, and CODCIDDEST is overridden on the copy,
        // which gets the next SEQROTA, 2. The counts below show that the weight bands, volume
        // bands and additional values were copied along with it.
        String saida = Host.executar("copy", "TmsRotasTabelaFrete", "1", "1", "CODCIDDEST=3304557");
        assertTrue(saida.contains("SEQROTA = 2"), saida);
        assertEquals(2L, valor("SELECT COUNT(*) FROM TMSTABFRETEPESO WHERE CODTABELA = 1 AND SEQROTA = 2"));
        assertEquals(1L, valor("SELECT COUNT(*) FROM TMSTABFRETEVOL WHERE CODTABELA = 1 AND SEQROTA = 2"));
        assertEquals(1L, valor("SELECT COUNT(*) FROM TMSTABFRETEVLRADIC WHERE CODTABELA = 1 AND SEQROTA = 2"));
    }

    @Test
    void duplicarTabelaCopiaRotasEFaixas() throws Exception {
        BancoExemplo.criar("listeners-tms-tabela-frete.sql");
        // The new table's key is looked up by the overridden DESCRICAO and then passed as the
        // parameter of each count.
        Host.executar("copy", "TmsTabelaFreteDistribuicao", "1", "DESCRICAO=Cópia");
        Object nova = valor("SELECT CODTABELA FROM TMSTABFRETEDIST WHERE DESCRICAO = 'Cópia'");
        assertEquals(1L, valor("SELECT COUNT(*) FROM TMSTABFRETEROTA WHERE CODTABELA = ?", nova));
        assertEquals(2L, valor("SELECT COUNT(*) FROM TMSTABFRETEPESO WHERE CODTABELA = ?", nova));
        assertEquals(1L, valor("SELECT COUNT(*) FROM TMSTABFRETEVLRADIC WHERE CODTABELA = ?", nova));
    }

    // Orders and their routes

    @Test
    void roteiroComNotasOuViagensNaoPodeSerRemovido() throws Exception {
        BancoExemplo.criar("listeners-tms-pedido.sql");
        // Route 1 has notes and route 2 has trips, and each is refused with its own message. Route
        // 3 has neither, so it is deleted, leaving two routes on order 1.
        assertEquals("Não é permitido remover este roteiro pois existem notas vinculadas a ele.", erro("delete", "TmsRoteiro", "1", "1"));
        assertEquals("Não é permitido remover este roteiro pois existem viagens vinculadas a ele.", erro("delete", "TmsRoteiro", "1", "2"));
        Host.executar("delete", "TmsRoteiro", "1", "3");
        assertEquals(2L, valor("SELECT COUNT(*) FROM TMSPEDROT WHERE NUPED = 1"));
    }

    @Test
    void pedidoDuplicadoNaoLevaRoteirosSemAPropriedadeDeSessao() throws Exception {
        BancoExemplo.criar("listeners-tms-pedido.sql");
        // The copy becomes order 2 but carries no TMSPEDROT rows.
        String saida = Host.executar("copy", "TmsPedido", "1");
        assertTrue(saida.contains("NUPED = 2"), saida);
        assertEquals(0L, valor("SELECT COUNT(*) FROM TMSPEDROT WHERE NUPED = 2"));
    }

    // Settlement, freight letter, hiring and its items

    @Test
    void acertoVinculaAbastecimentosDoPeriodoEFechadoNaoMuda() throws Exception {
        BancoExemplo.criar("listeners-tms-acerto.sql");
        // Saving a settlement for driver 300 over 01/03 to 15/03/2025 links the fuel records of
        // that period. Exactly one is expected, with IDABT 1.
        Host.executar("save", "TmsAcertoViagem", "CODMOTORISTA=300", "DTINICIO=01/03/2025", "DTFINAL=15/03/2025");
        assertEquals(1L, valor("SELECT COUNT(*) FROM TMSACVABT"));
        assertNumero("1", "SELECT IDABT FROM TMSACVABT");
        // Settlement 10 is closed in the example, so both update and delete are refused.
        assertEquals("Não é possível alterar acerto fechado. Nro do acerto: 10", erro("save", "TmsAcertoViagem", "NUACERTO=10", "DTFINAL=31/03/2025"));
        assertEquals("Néo é possível remover acerto fechado.", erro("delete", "TmsAcertoViagem", "10"));
    }

    @Test
    void cartaFreteCalculaFreteQuebrasESaldo() throws Exception {
        BancoExemplo.criar("listeners-tms-acerto.sql");
        // The expected values agree with simple arithmetic: a freight of 24900 / 1000 × 80 = 1992
        // on the arrival weight, and a balance of 1992 − 500 advance − 100 − 7.97 = 1384.03.
        Host.executar("save", "TmsCartaFrete", "PESOSAIDA=25000", "PESOCHEGADA=24900", "VLRFRETEPPT=80", "PERCTOLERANCIA=0.2",
                "VLRMERCADORIA=50000", "VLRADIANTAMENTO=500");
        assertNumero("1992", "SELECT VLRFRETE FROM TMSCARTAFRETE");
        assertNumero("100", "SELECT VLRQUEBRAMERC FROM TMSCARTAFRETE");
        assertNumero("7.97", "SELECT VLRQUEBRAPESO FROM TMSCARTAFRETE");
        assertNumero("1384.03", "SELECT VLRSALDOFRETE FROM TMSCARTAFRETE");
        // Saved at departure, before the arrival weight is known.
        Host.executar("save", "TmsCartaFrete", "PESOSAIDA=25000", "VLRFRETEPPT=80", "VLRMERCADORIA=50000");
        // A count of two shows that the second letter was stored without PESOCHEGADA.
        assertEquals(2L, valor("SELECT COUNT(*) FROM TMSCARTAFRETE"));
    }

    @Test
    void afretamentoRecusaViagemCanceladaEFormasDePagamentoIncompletas() throws Exception {
        BancoExemplo.criar("listeners-tms-acerto.sql");
        // Trip 2 is cancelled in the example. On open trip 3 the refusals come from the payment
        // checks: a deposit for the advance with only a bank code, and a card for the balance with
        // no other card fields.
        assertTrue(erro("save", "TmsAfretamento", "CODEMP=1", "ORDEMCARGA=2", "CODAFT=1").endsWith("Não é possível inserir afretamento para Viagem Cancelada."));
        assertTrue(erro("save", "TmsAfretamento", "CODEMP=1", "ORDEMCARGA=3", "CODAFT=1", "FORMAPGTOADIANT=D", "CODBCOADIANT=1")
                .startsWith("Foi indicado a forma de pagamento Depósito para o adiantamento."));
        assertTrue(erro("save", "TmsAfretamento", "CODEMP=1", "ORDEMCARGA=3", "CODAFT=1", "FORMAPGTOSALDO=C")
                .startsWith("Foi indicado a forma de pagamento Cartão para o saldo."));
        // Deleting the chartering of trip 3, keyed by company, trip and CODAFT, also removes its
        // items.
        Host.executar("delete", "TmsAfretamento", "1", "3", "1");
        assertEquals(0L, valor("SELECT COUNT(*) FROM TMSORDAFTITE WHERE ORDEMCARGA = 3"));
    }

    @Test
    void itensDeAfretamentoConfirmadoOuAutomaticoNaoMudam() throws Exception {
        BancoExemplo.criar("listeners-tms-acerto.sql");
        // Trip 1's chartering is confirmed, so its items cannot be added or changed. Item 2 there
        // has the automatic value type and is refused on delete.
        assertTrue(erro("save", "TmsItensAfretamento", "CODEMP=1", "ORDEMCARGA=1", "CODAFT=1", "CODTIPCOB=1", "TIPOVALOR=MANUAL", "VALOR=50")
                .endsWith("Não é possível alterar ou excluir afretamento confirmado."));
        assertTrue(erro("delete", "TmsItensAfretamento", "1", "1", "1", "2").endsWith("cujo tipo de valor é Automático."));
        // On trip 3 an existing item cannot switch CODTIPCOB, while a new manual item is accepted
        // and numbered 2.
        assertTrue(erro("save", "TmsItensAfretamento", "CODEMP=1", "ORDEMCARGA=3", "CODAFT=1", "SEQUENCIA=1", "CODTIPCOB=2")
                .endsWith("Não é possível alterar o campo 'Cód. Tipo Cobrança'."));
        String saida = Host.executar("save", "TmsItensAfretamento", "CODEMP=1", "ORDEMCARGA=3", "CODAFT=1", "CODTIPCOB=1", "TIPOVALOR=MANUAL", "VALOR=80");
        assertTrue(saida.contains("SEQUENCIA = 2"), saida);
    }

    // MDF-e: notes, manifest and closing event

    @Test
    void pesoDoManifestoSegueSuasNotas() throws Exception {
        BancoExemplo.criar("listeners-tms-mdfe.sql");
        // The manifest starts at 12000 from its notes. Adding note 5002 raises it to 20000, so
        // that note counts 8000, and deleting it returns the total to 12000.
        Host.executar("save", "Manifesto", "NUVIAG=1", "SEQMDFE=1", "DESCPROD=Soja");
        assertNumero("12000", "SELECT PESOBRUTOTOT FROM TGFMDFE");
        Host.executar("save", "NotasMDF", "NUVIAG=1", "SEQMDFE=1", "NUNOTA=5002");
        assertNumero("20000", "SELECT PESOBRUTOTOT FROM TGFMDFE");
        Host.executar("delete", "NotasMDF", "1", "1", "5002");
        assertNumero("12000", "SELECT PESOBRUTOTOT FROM TGFMDFE");
        // With TIPOUNDMDFE=PL in the configuration, the same note gives 18500 and unit '02'. The
        // configured unit therefore changes the weight the manifest totals.
        Host.executar("save", "TmsConfiguracao", "CODCONF=1", "TIPOUNDMDFE=PL");
        Host.executar("save", "NotasMDF", "NUVIAG=1", "SEQMDFE=1", "NUNOTA=5002");
        assertNumero("18500", "SELECT PESOBRUTOTOT FROM TGFMDFE");
        assertEquals("02", valor("SELECT UNMED FROM TGFMDFE"));
    }

    @Test
    void encerramentoDoMdfeRegistraHistoricoPorOrdemDeCarga() throws Exception {
        BancoExemplo.criar("listeners-tms-mdfe.sql");
        // Event 110112 on manifest 1 of trip 1 writes history rows with status '6'. Two are
        // expected for manifest number 123.
        Host.executar("save", "EventoMDF", "NUVIAG=1", "SEQMDFE=1", "SEQEVE=1", "CODEVE=110112");
        assertEquals(2L, valor("SELECT COUNT(*) FROM TMSHISTMDFE WHERE STATUSMDFE = '6' AND NUMMDFE = 123"));
    }

    // Compositions and their CT-e

    @Test
    void composicaoRegistraHistoricoEKmDaCarretaQueSai() throws Exception {
        BancoExemplo.criar("listeners-tms-composicao.sql");
        // Driver 310 is refused with a message naming plate CMP1A10. Driver 300 is accepted and
        // copied to vehicle 700's CODMOTORISTA, and KMALTER1 is cleared once the change is stored.
        assertTrue(erro("save", "TmsComposicao", "CODVEICULO=700", "CODMOTPRINC=310").endsWith("associado ao veículo com a placa: CMP1A10"));
        Host.executar("save", "TmsComposicao", "CODVEICULO=700", "CODMOTPRINC=300", "CARRETA1=701", "KMALTER1=150000");
        assertNumero("300", "SELECT CODMOTORISTA FROM TGFVEI WHERE CODVEICULO = 700");
        assertNull(valor("SELECT KMALTER1 FROM TMSCMP WHERE CODVEICULO = 700"));
        // Swapping trailer 1 from 701 to 702 at 151200 records the trailer that leaves: 151200 −
        // 150000 = 1200 km in TMSVEIHKM with ORIGEM 'C' for vehicle 701.
        Host.executar("save", "TmsComposicao", "CODVEICULO=700", "CARRETA1=702", "KMALTER1=151200");
        assertEquals(4L, valor("SELECT COUNT(*) FROM TMSCMPHIST WHERE CODVEICULO = 700"));
        assertNumero("1200", "SELECT KM FROM TMSVEIHKM WHERE CODVEICULO = 701 AND ORIGEM = 'C'");
        // Changing trailer 1 again without KMALTER1 is refused.
        assertEquals("Para realizar a alteração da Carreta 1 é necessário informar o 'KM Alteração 1'.",
                erro("save", "TmsComposicao", "CODVEICULO=700", "CARRETA1=701"));
    }

    @Test
    void notaRecebeOMotoristaDaComposicao() throws Exception {
        BancoExemplo.criar("listeners-tms-composicao.sql");
        Host.executar("save", "TmsComposicao", "CODVEICULO=700", "CODMOTPRINC=300", "CARRETA1=701", "KMALTER1=150000");
        // Vehicle 701 is trailer 1 of composition 700, so the new note takes that composition's
        // driver, 300.
        String saida = Host.executar("save", "CabecalhoNota", "CODEMP=1", "CODVEICULO=701", "CODTIPOPER=10");
        assertTrue(saida.contains("CODMOTORISTA = 300"), saida);
    }

    @Test
    void cteNaComposicaoDaViagemAtualizaOsTotaisEBloqueiaARemocao() throws Exception {
        BancoExemplo.criar("listeners-tms-composicao.sql");
        // Linking CT-e 5001 sets the trip's PESOTOTAL to 12000, and linking 5002 gives company 2's
        // load order ORDEMCARGAPAI 1. A linked CT-e note cannot be deleted, but removing the link
        // clears its ORDEMCARGA.
        Host.executar("save", "TmsComposicaoCte", "CODEMP=1", "ORDEMCARGA=1", "NUNOTA=5001");
        assertNumero("12000", "SELECT PESOTOTAL FROM TGFORD WHERE CODEMP = 1 AND ORDEMCARGA = 1");
        Host.executar("save", "TmsComposicaoCte", "CODEMP=1", "ORDEMCARGA=1", "NUNOTA=5002");
        assertNumero("1", "SELECT ORDEMCARGAPAI FROM TGFORD WHERE CODEMP = 2");
        assertTrue(erro("delete", "CabecalhoNota", "5001").endsWith("vinculado na aba Composição da Viagem 1 da empresa 1."));
        Host.executar("delete", "TmsComposicaoCte", "1", "1", "5001");
        assertEquals(null, valor("SELECT ORDEMCARGA FROM TGFCAB WHERE NUNOTA = 5001"));
    }

    // Notes of a load order, the load order, the loading order, items and notes

    @Test
    void notasDaOrdemDeCargaSomamPesoValorEVolumes() throws Exception {
        BancoExemplo.criar("listeners-tms-notas.sql");
        // Two notes on trip 1 roll up to TGFORD: 40000 + 20000 = 60000 in value and 10 + 5 = 15
        // volumes. Both notes are tied to order 1, route 1.
        Host.executar("save", "TmsNotas", "CODEMP=1", "ORDEMCARGA=1", "NUMNOTA=4501", "PESOTOT=8000", "VLRNOTA=40000", "QTDVOL=10");
        Host.executar("save", "TmsNotas", "CODEMP=1", "ORDEMCARGA=1", "NUMNOTA=4502", "PESOTOT=4000", "VLRNOTA=20000", "QTDVOL=5");
        assertNumero("60000", "SELECT VLRMERCADORIA FROM TGFORD WHERE CODEMP = 1 AND ORDEMCARGA = 1");
        assertNumero("15", "SELECT QTDTOT FROM TGFORD WHERE CODEMP = 1 AND ORDEMCARGA = 1");
        assertEquals(2L, valor("SELECT COUNT(*) FROM TMSNOTAS WHERE NUPED = 1 AND SEQROTEIRO = 1"));
        // After trip 1 is deleted, no TMSNOTAS row still points at any trip.
        Host.executar("delete", "OrdemCarga", "1", "1");
        assertEquals(0L, valor("SELECT COUNT(*) FROM TMSNOTAS WHERE ORDEMCARGA IS NOT NULL"));
    }

    @Test
    void viagemNaOrdemDeCargaPreencheProdutoECepsDoMdfe() throws Exception {
        BancoExemplo.criar("listeners-tms-notas.sql");
        // Assigning trip 7 to load order 2 fills DESCPROD and CEPDESCAR of the trip's manifest.
        Host.executar("save", "OrdemCarga", "CODEMP=1", "ORDEMCARGA=2", "NUVIAG=7");
        assertEquals("SOJA EM GRAOS", valor("SELECT DESCPROD FROM TGFMDFE"));
        assertEquals("01001000", valor("SELECT CEPDESCAR FROM TGFMDFE"));
    }

    @Test
    void removerItemENotaDesfazVinculos() throws Exception {
        BancoExemplo.criar("listeners-tms-notas.sql");
        // Note 4502 is first tied to CT-e 5001. Deleting item 1 of 5001 empties TGFITERATV, and
        // deleting note 5001 clears the NUNOTACTE that pointed to it.
        Host.executar("save", "TmsNotas", "CODEMP=1", "ORDEMCARGA=1", "NUMNOTA=4502", "NUNOTACTE=5001");
        Host.executar("delete", "ItemNota", "5001", "1");
        assertEquals(0L, valor("SELECT COUNT(*) FROM TGFITERATV"));
        Host.executar("delete", "CabecalhoNota", "5001");
        assertEquals(null, valor("SELECT NUNOTACTE FROM TMSNOTAS"));
    }

    @Test
    void ordemDeCarregamentoPerguntaValidaTabelaETrocaDeVeiculoAnulaLiberacoes() throws Exception {
        BancoExemplo.criar("listeners-tms-notas.sql");
        // The first save returns a question about a release request but still stores the loading
        // order. Route 2 has no freight table for vehicle type 2, so the second save is refused.
        String pergunta = Host.executar("save", "TmsOrdemCarregamento", "NUPED=1", "SEQROTEIRO=1", "CODVEICULO=620", "CODTIPVEI=2");
        assertTrue(pergunta.contains("será gerado uma solicitação de liberação"), pergunta);
        assertEquals(1L, valor("SELECT COUNT(*) FROM TMSORDCARREG"));
        assertEquals("Não foi localizado uma tabela de frete para o Tipo de Veículo '2-Truck'.",
                erro("save", "TmsOrdemCarregamento", "NUPED=1", "SEQROTEIRO=2", "CODVEICULO=620", "CODTIPVEI=2"));
        // Changing the vehicle of loading order 50 removes the TSILIB and TGFFIN rows and clears
        // NUCHAVELIBTIPVEI.
        Host.executar("save", "TmsOrdemCarregamento", "NUORDEM=50", "CODVEICULO=621");
        assertEquals(0L, valor("SELECT COUNT(*) FROM TSILIB"));
        assertEquals(0L, valor("SELECT COUNT(*) FROM TGFFIN"));
        assertEquals(null, valor("SELECT NUCHAVELIBTIPVEI FROM TMSORDCARREG WHERE NUORDEM = 50"));
    }

    // Screens, the dashboard and the public calls

    @Test
    void telaDaOrdemDeCargaIgnoraOParceiroDoAfretamentoSemUSAPARCDIFAFT() throws Exception {
        BancoExemplo.criar("telas-ordem-carga.sql");
        // By default the screen turns off the personalized filter and leaves TMSORDAFT.CODPARC
        // out. After USAPARCDIFAFT=N is saved, the column list includes it right after
        // TGFORD.CODDOCA.
        String com = Host.executar("form", "OrdemCargaDynaformHelperTms", "OrdemCarga");
        assertTrue(com.contains("usePersonalizedFilter=false") && !com.contains("TMSORDAFT.CODPARC"), com);
        Host.executar("save", "TmsConfiguracao", "CODCONF=1", "USAPARCDIFAFT=N");
        String sem = Host.executar("form", "OrdemCargaDynaformHelperTms", "OrdemCarga");
        assertTrue(sem.contains("TGFORD.CODDOCA, TMSORDAFT.CODPARC"), sem);
    }

    @Test
    void telasDeConfiguracaoPedidosERateio() throws Exception {
        // Called with no files, so these screens are built from the base database alone.
        BancoExemplo.criar();
        // The configuration screen hides the add and remove navigation buttons, the orders screen
        // turns off the personalized filter, and the apportionment screen lists two TGFITERATV key
        // fields as invisible.
        String configuracao = Host.executar("form", "ConfiguracaoTmsDynaformHelper", "TmsConfiguracao");
        assertTrue(configuracao.contains("useDBNavAddButton=false useDBNavRemoveButton=false"), configuracao);
        String pedidos = Host.executar("form", "PedidosDynaformHelper", "TmsPedido");
        assertTrue(pedidos.contains("usePersonalizedFilter=false"), pedidos);
        String rateio = Host.executar("form", "RateioDynaformHelper", "TmsRateioItemVeiculo");
        assertTrue(rateio.contains("campos invisíveis: TGFITERATV.NUNOTA, TGFITERATV.SEQUENCIA"), rateio);
    }

    @Test
    void dashboardInternoNaoPodeSerAlterado() throws Exception {
        BancoExemplo.criar("telas-ordem-carga.sql");
        // Row 1000000201 is refused for both save and delete, while row 201 updates normally.
        assertTrue(erro("save", "Dashboard", "NUDSB=1000000201", "TITULO=Novo").contains("Dashboard interno não pode ser alterado."));
        assertTrue(erro("delete", "Dashboard", "1000000201").contains("Dashboard interno não pode ser alterado."));
        Host.executar("save", "Dashboard", "NUDSB=201", "TITULO=Novo");
        assertEquals("Novo", valor("SELECT TITULO FROM TSIDSB WHERE NUDSB = 201"));
    }

    @Test
    void chamadasPublicasFormulaGadgetEDashboard() throws Exception {
        BancoExemplo.criar();
        // The formula text is evaluated, and its output, trimmed of whitespace, must be 3.
        assertEquals("3", Host.executar("call", "utils.RelatorioUtils.getResultadoFormula", "return 1+2;").trim());
        String gadget = Host.executar("call", "EmbeddedUtils.getEmbeddedGadget", "1000000001");
        assertTrue(gadget.contains("<gadget"), gadget);
        // The gadget and the dashboard are requested by id 1000000001, and the dashboard's root
        // element carries that id.
        String dashboard = Host.executar("call", "EmbeddedUtils.getEmdeddedDashboard", "1000000001");
        assertTrue(dashboard.startsWith("<dashboard id=\"1000000001\""), dashboard);
        assertFalse(dashboard.isEmpty());
    }
}
