/*
 * Runs the averbação job on example databases and reads back what it wrote: history rows,
 * protocols copied onto CT-e, cancellation and MDF-e records, and on refusal the returned XML,
 * queued e-mails and notices. Each test rebuilds the database with BancoExemplo.criar before the
 * job runs, so tests do not depend on each other.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.BancoExemplo.valor;

import org.junit.jupiter.api.Test;

/**
 * The scheduled averbação (`job AverbacaoJob`) through the insurer's stand-in on the documents of
 * stubs/exemplos/averbacao*.sql, and the insurer refusing a CT-e or the credentials.
 */
class AverbacaoTest {

    /**
     * The protocol expected for note 101 is this key with 01 appended.
     */
    private static final String CHAVE_101 = "35250311222333000181570010000001011000007073";

    @Test
    void averbacaoEnviaCTeCancelamentoEMDFeUmaVezSo() throws Exception {
        BancoExemplo.criar("averbacao.sql");
        String saida = Host.executar("job", "AverbacaoJob");
        // The job's output reports row counts per table. Here the single history row of the
        // example file grows to six.
        assertTrue(saida.contains("TMSAVERBHIST: 1 -> 6 linhas"), saida);
        // Leaving the pre-existing row CODIGO 1, SEQUENCIA 1 out of the count makes 5 match the
        // five rows added by the 1 -> 6 growth.
        assertEquals(5L, valor("SELECT COUNT(*) FROM TMSAVERBHIST WHERE SUCESSO = 'S' AND NOT (CODIGO = 1 AND SEQUENCIA = 1)"));
        assertEquals(CHAVE_101 + "01", valor("SELECT PROTOCOLO FROM TMSAVERBHIST WHERE NUNOTA = 101 AND TIPO = 'CTE'"));
        assertEquals("57001000000101", valor("SELECT NUMAVE FROM TGFSEG WHERE NUNOTA = 101"));
        assertEquals(2L, valor("SELECT COUNT(*) FROM TGFCAB WHERE AVERBADOTMS = 'S'"));
        assertEquals("35250311222333000181570010000001031000007213" + "02", valor("SELECT PROTOCCANAVERBA FROM TGFCAN WHERE NUNOTA = 103 AND AVERBADOTMSCANC = 'S'"));
        assertEquals("35250311222333000181580010000002011000014079" + "01", valor("SELECT PROTOCOLO FROM TGFMDFE WHERE NUVIAG = 1 AND AVERBADOTMS = 'S'"));
        assertEquals("35250311222333000181580010000002021000014149" + "11011201", valor("SELECT PROTOCOLO FROM TGFEMDF WHERE NUVIAG = 2 AND AVERBADOTMS = 'S'"));
        // A second run must change no table, which shows each document was sent only once.
        assertTrue(Host.executar("job", "AverbacaoJob").contains("nenhuma tabela mudou"));
        assertEquals(0L, valor("SELECT COUNT(*) FROM TSIAVI"));
    }

    @Test
    void averbacaoDeNFSeEPedidosECancelamentos() throws Exception {
        BancoExemplo.criar("averbacao.sql", "averbacao-nfse-pedido.sql");
        Host.executar("job", "AverbacaoJob");
        assertEquals(4L, valor("SELECT COUNT(*) FROM TMSAVERBHIST WHERE TIPO IN ('NFSE', 'CANNFSE', 'PED', 'CANPED') AND SUCESSO = 'S' AND SEQUENCIA > 12"));
        assertEquals("98000000000301", valor("SELECT NUMAVE FROM TGFSEG WHERE NUNOTA = 301"));
        assertEquals("112223330001819900200000040101", valor("SELECT PROTOCOLO FROM TMSAVERBHIST WHERE NUNOTA = 401 AND TIPO = 'PED'"));
        assertEquals(2L, valor("SELECT COUNT(*) FROM TGFCAN WHERE NUNOTA IN (302, 402) AND AVERBADOTMSCANC = 'S' AND PROTOCCANAVERBA IS NOT NULL"));
    }

    @Test
    void seguradoraRecusaCTeSemCargaERegistraOErroComEmailEAviso() throws Exception {
        BancoExemplo.criar("averbacao.sql", "averbacao-recusada.sql");
        Host.executar("job", "AverbacaoJob");
        // On refusal the insurer's answer is kept in XMLRETORNO while PROTOCOLO stays null.
        String retorno = (String) valor("SELECT XMLRETORNO FROM TMSAVERBHIST WHERE NUNOTA = 104");
        assertTrue(retorno.contains("<Descricao>Campo obrigatório não informado no XML: infCarga.</Descricao>"), retorno);
        assertNull(valor("SELECT PROTOCOLO FROM TMSAVERBHIST WHERE NUNOTA = 104"));
        // AVERBADOTMS becomes S even for the refused CT-e, yet NUMAVE stays empty.
        assertEquals("S", valor("SELECT AVERBADOTMS FROM TGFCAB WHERE NUNOTA = 104"));
        assertNull(valor("SELECT NUMAVE FROM TGFSEG WHERE NUNOTA = 104"));
        // The same text goes to the e-mail and the notice. The notice stores it with each line
        // break replaced by </br>.
        String mensagem = "Erro(s) durante a averbação do CT-e 104:\n003-Campo obrigatório não informado no XML: infCarga.";
        assertEquals(mensagem, valor("SELECT MENSAGEM FROM TMDFMG WHERE EMAIL = 'seguros@exemplo.com.br' AND ASSUNTO = 'Erro ao averbar CT-e'"));
        // The e-mail's recipient row is found in TMDDFM through the shared CODFILA.
        assertEquals("frota@exemplo.com.br", valor("SELECT D.EMAIL FROM TMDDFM D JOIN TMDFMG F ON F.CODFILA = D.CODFILA"));
        assertEquals(mensagem.replace("\n", "</br>"), valor("SELECT DESCRICAO FROM TSIAVI WHERE CODUSU = 0 AND TITULO = 'Erro ao averbar CT-e'"));
    }

    @Test
    void seguradoraRecusaCredenciaisEmCadaDocumento() throws Exception {
        BancoExemplo.criar("averbacao.sql", "averbacao-sem-senha.sql");
        Host.executar("job", "AverbacaoJob");
        // With the credentials refused, each of the five documents gets a history row with SUCESSO
        // null and code 001 in the reply, plus one notice.
        assertEquals(5L, valor("SELECT COUNT(*) FROM TMSAVERBHIST WHERE SUCESSO IS NULL AND XMLRETORNO LIKE '%<Codigo>001</Codigo>%'"));
        assertEquals(5L, valor("SELECT COUNT(*) FROM TSIAVI WHERE CODUSU = 0"));
        // Of those five failures, two queue an e-mail with the MDF-e subject.
        assertEquals(2L, valor("SELECT COUNT(*) FROM TMDFMG WHERE ASSUNTO = 'Erro ao averbar MDF-e'"));
        assertNull(valor("SELECT NUMAVE FROM TGFSEG WHERE NUNOTA = 101"));
        assertNull(valor("SELECT PROTOCOLO FROM TGFMDFE WHERE NUVIAG = 1"));
    }
}
