package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.BancoExemplo.valor;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Persistence listeners reacting to `save` through the EntityFacade. */
class ListenersTest {

    @BeforeAll
    static void banco() throws Exception {
        BancoExemplo.criar("veiculo.sql", "gadget.sql");
    }

    @Test
    void veiculoRecebeTipoRodadoETipoCarroceria() throws Exception {
        String saida = Host.executar("save", "Veiculo", "PLACA=ABC1D23", "MARCAMODELO=SCANIA R450", "CODTIPRD=CAV62", "CODTIPCAR=11");
        assertTrue(saida.contains("TIPOROD = 03") && saida.contains("TIPOCAR = 05"), saida);
        assertEquals("03", valor("SELECT TIPOROD FROM TGFVEI WHERE PLACA = ?", "ABC1D23"));
        assertEquals("05", valor("SELECT TIPOCAR FROM TGFVEI WHERE PLACA = ?", "ABC1D23"));
    }

    @Test
    void gadgetInternoNaoPodeSerAlterado() throws Exception {
        Exception erro = assertThrows(Exception.class, () -> Host.executar("save", "Gadget", "NUGDG=1000000101", "TITULO=Novo título"));
        assertTrue(Host.mensagemErro(erro).startsWith("Componente de BI interno não pode ser alterado."), Host.mensagemErro(erro));
        assertEquals("Gadget interno de exemplo", valor("SELECT TITULO FROM TSIGDG WHERE NUGDG = 1000000101"));
    }
}
