package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Service beans called as the host calls them: `service Bean.metodo ARQUIVO`. */
class ServicosTest {

    @BeforeAll
    static void banco() throws Exception {
        BancoExemplo.criar("pedidos-info-parceiro.sql", "repom-operacoes.sql");
    }

    @Test
    void getInfoParceiroDevolveDocumentoECidade() throws Exception {
        String resposta = Host.executar("service", "PedidosTMSSP.getInfoParceiro", "stubs/exemplos/pedidos-info-parceiro.xml");
        assertTrue(resposta.contains("11.222.333/0001-81"), resposta);
        assertTrue(resposta.contains("Campinas - SP"), resposta);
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
        assertEquals("Elemento 'params' não informado.", Host.mensagemErro(erro));
    }
}
