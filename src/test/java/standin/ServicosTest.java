/*
 * Calls several service beans and one save through the host entry point, on one database loaded
 * once from three scripts. Each test checks either fragments of the returned text or rows read
 * back with BancoExemplo.valor. The gate-exit test first saves a gate entry so that efetuarSaida
 * has row 1 to act on.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.BancoExemplo.valor;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Service beans called as the host calls them: `service Bean.metodo ARQUIVO`. */
class ServicosTest {

    @BeforeAll
    static void banco() throws Exception {
        // All four tests share this database; only efetuarSaida writes to it, after its own save.
        BancoExemplo.criar("pedidos-info-parceiro.sql", "repom-operacoes.sql", "historico-km.sql");
    }

    @Test
    void getInfoParceiroDevolveDocumentoECidade() throws Exception {
        String resposta = Host.executar("service", "PedidosTMSSP.getInfoParceiro", "stubs/exemplos/pedidos-info-parceiro.xml");
        assertTrue(resposta.contains("11.222.333/0001-81"), resposta);
        assertTrue(resposta.contains("Campinas - SP"), resposta);
        // The partner's document, city and city code are each checked as separate substrings of
        // one response.
        assertTrue(resposta.contains("3509502"), resposta);
    }

    @Test
    void carregaOperacoesRepomTrazAsOperacoesDoProvedor() throws Exception {
        String resposta = Host.executar("service", "IntegracaoSP.carregaOperacoesRepom", "stubs/exemplos/repom-operacoes.xml");
        assertTrue(resposta.startsWith("<operacoes>"), resposta);
        assertTrue(resposta.contains("<operacao>"), resposta);
    }

    @Test
    void servicoSemParamsMostraAMensagemDoServico() {
        Exception erro = assertThrows(Exception.class, () -> Host.executar("service", "PedidosTMSSP.getInfoParceiro",
                "stubs/exemplos/pedidos-info-parceiro-sem-params.xml"));
        // A request without the params element fails before the service does any work, and the
        // message names the missing element.
        assertEquals("Elemento 'params' não informado.", Host.mensagemErro(erro));
    }

    @Test
    void efetuarSaidaMarcaASaidaDaPortaria() throws Exception {
        // Saving the gate entry also records a mileage row for vehicle 601 with ORIGEM 'P' and
        // CODORIGEM 1, which is the new control number.
        Host.executar("save", "TcfControlePortaria", "CODVEICULO=601", "KM=101000", "DHENT=10/12/2026 08:00:00");
        assertEquals(1L, valor("SELECT COUNT(*) FROM TMSVEIHKM WHERE CODVEICULO = 601 AND ORIGEM = 'P' AND CODORIGEM = 1"));
        String resposta = Host.executar("service", "ControlePortariaTCFSP.efetuarSaida", "stubs/exemplos/portaria-saida.xml");
        // efetuarSaida reports the control number it closed, which is 1, the row saved above.
        assertTrue(resposta.contains("<NUCONTROLE><![CDATA[1]]></NUCONTROLE>"), resposta);
        assertNotNull(valor("SELECT DHSAI FROM TCFCONTPORT WHERE NUCONTROLE = 1"));
        // compareTo accepts any scale of zero, such as 0 or 0.00, for the exit user code.
        assertEquals(0, java.math.BigDecimal.ZERO.compareTo((java.math.BigDecimal) valor("SELECT CODUSUSAI FROM TCFCONTPORT WHERE NUCONTROLE = 1")));
        Exception erro = assertThrows(Exception.class, () -> Host.executar("service", "ControlePortariaTCFSP.efetuarSaida",
                "stubs/exemplos/portaria-saida-sem-registro.xml"));
        // An unknown control number, 999, is refused with the entity name and the key in brackets.
        assertEquals("Registro de TcfControlePortaria não encontrado: [999]", Host.mensagemErro(erro));
    }
}
