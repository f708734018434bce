/*
 * Calls the route, toll and vehicle-composition services through the host entry point on one
 * database loaded once for the class. Accepted requests are checked against the text the service
 * returns. Refusals are checked through the erro helper, which requires an exception and returns
 * its message. No @Order is set, so the tests' run order is not fixed while they share the
 * database loaded in banco.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

/** Repom routes, tolls and the ANTT check of a vehicle composition, through `service Bean.metodo ARQUIVO`. */
class RepomRoteiroTest {

    @BeforeAll
    static void banco() throws Exception {
        BancoExemplo.criar("repom-operacoes.sql", "repom-roteiro.sql", "repom-roteiro-pedagio.sql", "repom-composicao.sql");
    }

    /**
     * Resolves the example file under stubs/exemplos/ and returns whatever text Host.executar
     * produces for the call.
     */
    private static String service(String metodo, String exemplo) throws Exception {
        return Host.executar("service", metodo, "stubs/exemplos/" + exemplo);
    }

    /**
     * assertThrows fails the test if the call returns normally; otherwise the thrown exception is
     * reduced to its message by Host.mensagemErro, so callers compare plain text.
     */
    private static String erro(String metodo, String exemplo) {
        return Host.mensagemErro(assertThrows(Exception.class, () -> service(metodo, exemplo)));
    }

    @Test
    void solicitarRoteiroRepomAceitoPelaRepom() throws Exception {
        String resposta = service("IntegracaoSP.solicitarRoteiroRepom", "repom-roteiro.xml");
        // An accepted request yields only the "(resposta vazia)" text; a refusal would throw
        // instead, as the Erros tests show.
        assertEquals("(resposta vazia)", resposta);
    }

    @Test
    void consultarRoteiroRepomListaOsPercursosComOPedagioPorEixo() throws Exception {
        String resposta = service("IntegracaoSP.consultarRoteiroRepom", "repom-roteiro.xml");
        assertTrue(resposta.startsWith("<roteiros>"), resposta);
        assertTrue(resposta.contains("<roteiro_codigo><![CDATA[950206902]]></roteiro_codigo>"), resposta);
        // Two toll rows are expected, and 66.04 is exactly twice 33.02.
        assertTrue(resposta.contains("<valor_pedagio><![CDATA[33.02]]></valor_pedagio>"), resposta);
        assertTrue(resposta.contains("<valor_pedagio><![CDATA[66.04]]></valor_pedagio>"), resposta);
    }

    @Test
    void consultarValorPedagioRepomConfereOPedagioDoAfretamento() throws Exception {
        String resposta = service("IntegracaoSP.consultarValorPedagioRepom", "repom-roteiro-pedagio.xml");
        // The toll configured for the charter matches the provider's figure, so the check passes
        // and returns no body.
        assertEquals("(resposta vazia)", resposta);
    }

    @Test
    void validarComposicaoRepomValidaContratadoVeiculoECarreta() throws Exception {
        String resposta = service("ComposicaoSP.validarComposicaoRepom", "repom-composicao.xml");
        // Each line of the returned text is checked separately: the overall status, then the
        // contracted party, then the vehicle and trailer.
        assertTrue(resposta.contains("Cadastro ANTT Concluído."), resposta);
        assertTrue(resposta.contains("Contratado validado ANTT: Sim"), resposta);
        assertTrue(resposta.contains("Contratado data validade: 31/12/2027"), resposta);
        assertTrue(resposta.contains("Veículo validado ANTT: Sim"), resposta);
        assertTrue(resposta.contains("Carreta validado ANTT: Sim"), resposta);
    }

    @Nested
    class Erros {

        @Test
        void rotaSemCodigoIbgeNaoChegaARepom() {
            // The missing IBGE code is caught before any provider call, so the message has no
            // "Retorno Repom" prefix.
            assertEquals("Código IBGE da Cidade Destino não configurada.",
                    erro("IntegracaoSP.solicitarRoteiroRepom", "repom-roteiro-sem-ibge.xml"));
        }

        @Test
        void repomRecusaPedagioSemEixos() {
            // Provider refusals come back prefixed with "Retorno Repom: " followed by the
            // provider's code and text.
            assertEquals("Retorno Repom: 3-Número de eixos não informado.",
                    erro("IntegracaoSP.consultarValorPedagioRepom", "repom-roteiro-pedagio-sem-eixos.xml"));
        }

        @Test
        void pedagioDiferenteDoDaRepom() {
            // Only the start is checked; the amounts use a comma as the decimal separator, and
            // 99,06 is three times the 33.02 seen in the route listing.
            assertTrue(erro("IntegracaoSP.consultarValorPedagioRepom", "repom-roteiro-pedagio-divergente.xml")
                    .startsWith("O valor do pedágio para esta Rota na Repom (99,06) é diferente do valor do pedágio configurado para este afretamento(80,00)."));
        }

        @Test
        void repomRecusaComposicaoSemRntrcNemMotorista() throws Exception {
            // A refused composition does not throw: the refusal is returned as text, so service is
            // used here rather than erro.
            String resposta = service("ComposicaoSP.validarComposicaoRepom", "repom-composicao-recusada.xml");
            assertTrue(resposta.contains("Cadastro ANTT Não Concluído."), resposta);
            assertTrue(resposta.contains("Erro contratado: 5-RNTRC do contratado não informado."), resposta);
            assertTrue(resposta.contains("Erro veículo: 5-RNTRC do veículo não informado."), resposta);
            // The "\n" means the provider's message starts on its own line after "Retorno Repom:".
            assertTrue(resposta.contains("Retorno Repom:\n3-Dados do motorista não informados (strXmlInMotorista)."), resposta);
        }
    }
}
