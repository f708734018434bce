/*
 * Runs the provider jobs through Host against a database rebuilt from a SQL script, then checks
 * each reply's text and the rows the job wrote. The jobs only accept calls in order: emit the
 * contract, pay the advance and the toll, ask about the balance and then pay it, confirm the
 * balance, and close the CIOT. No state survives between tests, so a test that needs a later step
 * first replays the earlier ones itself. Small helpers run a job, capture a failing job's message,
 * read one column of a hiring row, and compare decimals by value.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.BancoExemplo.valor;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Pamcard jobs (IntegracaoSP, FechamentoViagemTMSSP, OrdemCargaTMSSP) on the rows of
 * stubs/exemplos/pamcard.sql, against the provider stand-in. Each test starts from a fresh
 * database and runs the steps before its own.
 */
class PamcardTest {

    /**
     * Going by the assertions, this request drives hiring order 100, VIAGEM drives order 101 and
     * RECUSA drives order 102.
     */
    private static final String CONTRATO = "stubs/exemplos/pamcard-contrato.xml";
    private static final String ALTERAR = "stubs/exemplos/pamcard-alterar.xml";
    private static final String FECHAMENTO = "stubs/exemplos/pamcard-fechamento.xml";
    /**
     * Sending the closing with this file makes the balance job pay. The plain FECHAMENTO file only
     * gets back the confirmation question, and it is also the request for confirming and closing.
     */
    private static final String FECHAMENTO_PAGAR = "stubs/exemplos/pamcard-fechamento-pagar.xml";
    private static final String VIAGEM = "stubs/exemplos/pamcard-viagem.xml";
    private static final String RECUSA = "stubs/exemplos/pamcard-recusa.xml";

    @BeforeEach
    void banco() throws Exception {
        // Rebuilding the database before each test keeps the tests independent of run order. It
        // also explains why the contract id 7000001 shows up again in separate tests.
        BancoExemplo.criar("pamcard.sql");
    }

    private static String servico(String metodo, String arquivo) throws Exception {
        return Host.executar("service", metodo, arquivo);
    }

    private static String erro(String metodo, String arquivo) {
        // assertThrows fails the test if the job completes, so this helper also asserts that the
        // call was refused. The text returned is whatever Host.mensagemErro pulls out of the
        // exception.
        return Host.mensagemErro(assertThrows(Exception.class, () -> servico(metodo, arquivo)));
    }

    private static Object afretamento(String coluna, int ordemCarga) throws Exception {
        // The column name is pasted into the SQL, so callers pass only literal column names. The
        // order number is bound as a parameter, and company and carrier are both fixed at 1.
        return valor("SELECT " + coluna + " FROM TMSORDAFT WHERE CODEMP = 1 AND ORDEMCARGA = ? AND CODAFT = 1", ordemCarga);
    }

    private static void assertValor(String esperado, Object valor) {
        // compareTo ignores scale, so "150" matches a stored 150.00. The cast assumes the column
        // comes back as BigDecimal. The failure message prints the actual value.
        assertEquals(0, new BigDecimal(esperado).compareTo((BigDecimal) valor), String.valueOf(valor));
    }

    /** The hired trip up to the balance: contract issued, advance and toll paid. */
    private static void efetivarContrato() throws Exception {
        // The order of these calls matters: the advance and the toll can only be paid once the
        // contract is emitted.
        servico("IntegracaoSP.emitirContratoPamcard", CONTRATO);
        servico("IntegracaoSP.efetivarViagemPamcard", CONTRATO);
        servico("IntegracaoSP.efetivarPedagioPamcard", CONTRATO);
    }

    @Test
    void emitirContratoPamcardGravaContratoCiotEPedagioRoteirizado() throws Exception {
        String resposta = servico("IntegracaoSP.emitirContratoPamcard", CONTRATO);
        assertTrue(resposta.contains("Contrato de frete incluído com sucesso."), resposta);
        // The payment status moves CE after emission, CF after the advance, CR after the balance
        // and CEN after closing. These are the values asserted across the tests.
        assertEquals("CE", afretamento("STATUSPGTO", 100));
        assertEquals("000000012333", afretamento("NUCIOT", 100));
        assertEquals("7000001", valor("SELECT IDCONTRATO FROM TMSPGTOAFT WHERE CODIGO = 1"));
        // 420 km, 4 plazas, 7 axles at 4.90: the toll item 8 changed through atualizarItemFrete, with its order and title
        assertValor("137.20", afretamento("VLRPEDAGIO", 100));
        assertNotNull(valor("SELECT NUNOTA FROM TMSORDAFTITE WHERE ORDEMCARGA = 100 AND CODTIPCOB = 8"));
        assertValor("137.20", valor("SELECT F.VLRDESDOB FROM TGFFIN F JOIN TMSORDAFTITE I ON I.NUFIN = F.NUFIN WHERE I.ORDEMCARGA = 100 AND I.CODTIPCOB = 8"));
        // A second emission on the same hiring is refused, because the contract is already
        // recorded.
        assertEquals("Contrato já emitido para este afretamento.", erro("IntegracaoSP.emitirContratoPamcard", CONTRATO));
    }

    @Test
    void consultarValorPedagioPamcardMostraDistanciaEValor() throws Exception {
        String resposta = servico("IntegracaoSP.consultarValorPedagioPamcard", CONTRATO);
        assertTrue(resposta.contains("vlrPedagio=\"137.20\""), resposta);
        assertTrue(resposta.contains("Distância: 420"), resposta);
    }

    @Test
    void getResumoAlterarContratoPamcardNaoDeixaOsItens() throws Exception {
        servico("IntegracaoSP.emitirContratoPamcard", CONTRATO);
        String resposta = servico("IntegracaoSP.getResumoAlterarContratoPamcard", ALTERAR);
        // 3137.20 is the 3000.00 freight plus the 137.20 toll. The zero count that follows shows
        // the summary leaves no item 9 row behind, unlike alterarContratoPamcard.
        assertTrue(resposta.contains("<VLRLIQ><![CDATA[3137.20]]></VLRLIQ>"), resposta);
        assertEquals(0L, valor("SELECT COUNT(*) FROM TMSORDAFTITE WHERE ORDEMCARGA = 100 AND CODTIPCOB = 9"));
    }

    @Test
    void alterarContratoPamcardEnviaONovoItem() throws Exception {
        servico("IntegracaoSP.emitirContratoPamcard", CONTRATO);
        String resposta = servico("IntegracaoSP.alterarContratoPamcard", ALTERAR);
        assertTrue(resposta.contains("Valores do contrato 7000001 alterados: frete 3000.00, parcelas 3000.00, 1 item(ns)."), resposta);
        // assertValor compares by value, so "150" passes whatever scale the column stores.
        assertValor("150", valor("SELECT VALOR FROM TMSORDAFTITE WHERE ORDEMCARGA = 100 AND CODTIPCOB = 9"));
        assertValor("3137.20", afretamento("VLRLIQ", 100));
        assertEquals("CONFIRMADO", afretamento("STATUS", 100));
    }

    @Test
    void efetivarViagemPamcardPagaEBaixaOAdiantamento() throws Exception {
        servico("IntegracaoSP.emitirContratoPamcard", CONTRATO);
        String resposta = servico("IntegracaoSP.efetivarViagemPamcard", CONTRATO);
        assertTrue(resposta.contains("Pagamento efetuado na viagem 7000001: adiantamento."), resposta);
        assertEquals("CF", afretamento("STATUSPGTO", 100));
        assertNotNull(valor("SELECT DHBAIXA FROM TGFFIN WHERE NUFIN = 901"));
        // The advance title is settled with operation 1400. The balance title in
        // efetivarSaldoPamcardPagaEBaixaOSaldo is settled with 1401.
        assertValor("1400", valor("SELECT CODTIPOPERBAIXA FROM TGFFIN WHERE NUFIN = 901"));
        // already paid
        assertEquals("O afretamento deve estar com o contrato emitido.", erro("IntegracaoSP.efetivarViagemPamcard", CONTRATO));
    }

    @Test
    void efetivarPedagioPamcardGravaReciboEBaixaOPedagio() throws Exception {
        servico("IntegracaoSP.emitirContratoPamcard", CONTRATO);
        String resposta = servico("IntegracaoSP.efetivarPedagioPamcard", CONTRATO);
        assertTrue(resposta.contains("Pedágio da viagem 7000001 efetivado."), resposta);
        // The receipt number takes the contract id, and the toll supplier is recorded as partner
        // 50.
        assertEquals("7000001", afretamento("NRORECIBOPEDAG", 100));
        assertValor("50", afretamento("CODPARCFORN", 100));
        assertNotNull(valor("SELECT F.DHBAIXA FROM TGFFIN F JOIN TMSORDAFTITE I ON I.NUFIN = F.NUFIN WHERE I.ORDEMCARGA = 100 AND I.CODTIPCOB = 8"));
    }

    @Test
    void pagarSaldoCIOTPamcardPerguntaEDepoisAtualizaOContrato() throws Exception {
        efetivarContrato();
        // The same job, fed the FECHAMENTO file, only returns a confirmation with the amount in
        // Brazilian format (2.000,00 for 2000.00) and pays nothing.
        String pergunta = servico("FechamentoViagemTMSSP.pagarSaldoCIOTPamcard", FECHAMENTO);
        assertTrue(pergunta.contains("Será realizado o pagamento do saldo no Pamcard no valor de 2.000,00."), pergunta);
        String resposta = servico("FechamentoViagemTMSSP.pagarSaldoCIOTPamcard", FECHAMENTO_PAGAR);
        assertTrue(resposta.contains("Pagamento de Saldo CIOT efetivado."), resposta);
        // USAACESSOPGTOPAMCARD S: the balance is confirmed by efetivarSaldoPamcard
        assertEquals("F", valor("SELECT STATUS FROM TMSFECHVIAG WHERE CODFECHAMENTO = 1"));
        assertEquals("CF", afretamento("STATUSPGTO", 100));
        // Title 902 is still open at this point: paying the balance does not settle it, and only
        // the later confirmation step moves it forward.
        assertNull(valor("SELECT DHBAIXA FROM TGFFIN WHERE NUFIN = 902"));
    }

    @Test
    void pagarSaldoCIOTPamcardComPedagioPendenteRenegociaEmUmEPaga() throws Exception {
        servico("IntegracaoSP.emitirContratoPamcard", CONTRATO);
        servico("IntegracaoSP.efetivarViagemPamcard", CONTRATO);
        // the toll title is left unpaid: the balance gathers it (2000.00 + 137.20), above the gross freight
        String resposta = servico("FechamentoViagemTMSSP.pagarSaldoCIOTPamcard", FECHAMENTO_PAGAR);
        assertTrue(resposta.contains("Pagamento de Saldo CIOT efetivado."), resposta);
        resposta = servico("FechamentoViagemTMSSP.efetivarSaldoPamcard", FECHAMENTO);
        assertTrue(resposta.contains("Pagamento efetuado na viagem 7000001: saldo."), resposta);
        // SALDO_RENEGOCIADO is read for closing 1, where the balance and the unpaid toll were
        // merged into a single title.
        assertValor("2137.20", valor(BancoExemplo.SALDO_RENEGOCIADO, 1));
    }

    @Test
    void efetivarSaldoPamcardPagaEBaixaOSaldo() throws Exception {
        efetivarContrato();
        servico("FechamentoViagemTMSSP.pagarSaldoCIOTPamcard", FECHAMENTO_PAGAR);
        String resposta = servico("FechamentoViagemTMSSP.efetivarSaldoPamcard", FECHAMENTO);
        assertTrue(resposta.contains("Pagamento efetuado na viagem 7000001: saldo."), resposta);
        assertEquals("CR", afretamento("STATUSPGTO", 100));
        // Confirming the balance sets the closing to P, while the hiring moves to CR.
        assertEquals("P", valor("SELECT STATUS FROM TMSFECHVIAG WHERE CODFECHAMENTO = 1"));
        assertValor("1401", valor("SELECT CODTIPOPERBAIXA FROM TGFFIN WHERE NUFIN = 902"));
        // already paid
        assertEquals("Fechamento já esta com o saldo no Pamcard pago.", erro("FechamentoViagemTMSSP.pagarSaldoCIOTPamcard", FECHAMENTO_PAGAR));
    }

    @Test
    void encerrarContratoFretePamcardEncerraOCiot() throws Exception {
        efetivarContrato();
        servico("FechamentoViagemTMSSP.pagarSaldoCIOTPamcard", FECHAMENTO_PAGAR);
        servico("FechamentoViagemTMSSP.efetivarSaldoPamcard", FECHAMENTO);
        servico("FechamentoViagemTMSSP.encerrarContratoFretePamcard", FECHAMENTO);
        assertEquals("CEN", afretamento("STATUSPGTO", 100));
        // Closing the contract sets the closing to CE and the hiring to CEN, and a second close is
        // refused.
        assertEquals("CE", valor("SELECT STATUS FROM TMSFECHVIAG WHERE CODFECHAMENTO = 1"));
        assertEquals("Fechamento já esta com o contrato encerrado.", erro("FechamentoViagemTMSSP.encerrarContratoFretePamcard", FECHAMENTO));
    }

    @Test
    void incluirViagemPamcardECancelarViagemPamcard() throws Exception {
        String resposta = servico("IntegracaoSP.incluirViagemPamcard", VIAGEM);
        // A trip without a contract goes through a separate path: it is included with status VE,
        // whereas emitirContratoPamcard sets CE.
        assertTrue(resposta.contains("Viagem incluída com sucesso. Valor das parcelas: 500.00."), resposta);
        assertEquals("VE", afretamento("STATUSPGTO", 101));
        assertEquals("7000001", valor("SELECT IDCONTRATO FROM TMSPGTOAFT WHERE CODIGO = 1"));
        resposta = servico("IntegracaoSP.cancelarViagemPamcard", VIAGEM);
        assertTrue(resposta.contains("Viagem 7000001 cancelada com sucesso."), resposta);
        assertEquals("VC", afretamento("STATUSPGTO", 101));
        // Cancelling sets the status to VC and clears the hiring's link to its payment row.
        assertNull(afretamento("CODPGTO", 101));
    }

    @Test
    void efetivarViagemPamcardDeUmaViagemEmitida() throws Exception {
        servico("IntegracaoSP.incluirViagemPamcard", VIAGEM);
        servico("IntegracaoSP.efetivarViagemPamcard", VIAGEM);
        assertEquals("VF", afretamento("STATUSPGTO", 101));
        assertNotNull(valor("SELECT DHBAIXA FROM TGFFIN WHERE NUFIN = 903"));
        // Once the trip is effected (VF), cancelling it is refused.
        assertEquals("Viagem/contrato já está efetivado, não será possível cancelar.", erro("IntegracaoSP.cancelarViagemPamcard", VIAGEM));
    }

    @Test
    void recusasDoProvedorVoltamNaMensagem() throws Exception {
        // vehicle without RNTRC: emitirContratoPamcard shows Pamcard's description and writes nothing on the hiring
        String resposta = servico("IntegracaoSP.emitirContratoPamcard", RECUSA);
        assertTrue(resposta.contains("Não foi possível incluir o contrato do frete.\n\nMensagem retornada pelo Pamcard: "
                + "Campo obrigatório não informado: viagem.veiculo1.rntrc"), resposta);
        // Both columns stay null after the refusal, showing that nothing was written on hiring
        // 102.
        assertNull(afretamento("STATUSPGTO", 102));
        assertNull(afretamento("CODPGTO", 102));
        // a CIOT that is not the contract's (payment row 2: the refusal kept row 1)
        servico("IntegracaoSP.emitirContratoPamcard", CONTRATO);
        // Overwriting NUCIOT makes the cancellation send a CIOT the provider does not tie to the
        // trip. The status therefore stays CE.
        Host.executar("save", "TmsAfretamento", "CODEMP=1", "ORDEMCARGA=100", "CODAFT=1", "NUCIOT=999999999999");
        resposta = servico("IntegracaoSP.cancelarViagemPamcard", CONTRATO);
        assertTrue(resposta.contains("Mensagem retornada pelo Pamcard: O CIOT 999999999999 não pertence à viagem do cliente 2."), resposta);
        assertEquals("CE", afretamento("STATUSPGTO", 100));
    }

    @Test
    void favorecidoSemCartaoNemContaNaoEmiteContrato() throws Exception {
        // Removing the card record for partner 10 leaves the payee with neither a card nor an
        // account, so emission stops with this local message.
        Host.executar("delete", "TmsCartoesParceiro", "10", "1");
        assertEquals("Não foi localizado nenhum cartão Pamcard ou conta vinculado ao parceiro 10-Transportadora Proprietaria",
                erro("IntegracaoSP.emitirContratoPamcard", RECUSA));
    }

    @Test
    void pagarSaldoPamcardDaOrdemDeCargaNaoEstaDisponivel() {
        // This job answers with a fixed not-available error, whatever the request.
        assertEquals("Recurso ainda não disponível. Entrar em contato com Meldaria/Handz",
                erro("OrdemCargaTMSSP.pagarSaldoPamcard", "stubs/exemplos/pamcard-saldo-oc.xml"));
    }

    @Test
    void atualizarItemFreteChamadoDiretoLeOAfretamentoEORespeitaOItemAutomatico() throws Exception {
        servico("IntegracaoSP.emitirContratoPamcard", CONTRATO);
        String erro = erro("IntegracaoSP.atualizarItemFrete", "stubs/exemplos/pamcard-atualizar-item.json");
        // Calling the job directly is refused, because the toll item's value type is automatic.
        // The value checked next stays at the amount routed in at emission.
        assertTrue(erro.contains("itens de afretamento cujo tipo de valor é Automático"), erro);
        assertValor("137.20", valor("SELECT VALOR FROM TMSORDAFTITE WHERE ORDEMCARGA = 100 AND CODTIPCOB = 8"));
    }
}
