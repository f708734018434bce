package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Stand-in for the host's rule bus (barramento de regras) of the commercial centrals: built for a
 * central, a rule file and a user, it carries what one operation produced: the state of the row
 * written, the keys involved, errors, limit releases requested and client events.
 */
public class BarramentoRegra {

    private final Class<?> central;
    private final String arquivoRegras;
    private final AuthenticationInfo autenticacao;
    private boolean validarSilencioso;
    private PrePersistEntityState state;
    private final DadosBarramento dadosBarramento = new DadosBarramento();

    private BarramentoRegra(Class<?> central, String arquivoRegras, AuthenticationInfo autenticacao) {
        this.central = central;
        this.arquivoRegras = arquivoRegras;
        this.autenticacao = autenticacao;
    }

    public static BarramentoRegra build(Class<?> central, String arquivoRegras, AuthenticationInfo autenticacao) {
        return new BarramentoRegra(central, arquivoRegras, autenticacao);
    }





    public void setValidarSilencioso(boolean validarSilencioso) {
        this.validarSilencioso = validarSilencioso;
    }

    /** The row the last operation wrote: its DAO and value object. */
    public PrePersistEntityState getState() {
        return state;
    }

    public void setState(PrePersistEntityState state) {
        this.state = state;
    }

    public DadosBarramento getDadosBarramento() {
        return dadosBarramento;
    }

    public Collection<Exception> getErros() {
        return dadosBarramento.getErros();
    }

    public Collection<LiberacaoSolicitada> getLiberacoesSolicitadas() {
        return dadosBarramento.getLiberacoesSolicitadas();
    }

    /** What an operation of the central produced. */
    public static class DadosBarramento {

        private final Collection<EntityPrimaryKey> pksEnvolvidas = new ArrayList<EntityPrimaryKey>();
        private final Collection<Exception> erros = new ArrayList<Exception>();
        private final Collection<LiberacaoSolicitada> liberacoesSolicitadas = new ArrayList<LiberacaoSolicitada>();
        private final Collection<ClientEvent> clientEvents = new ArrayList<ClientEvent>();

        /** The primary keys of the rows written, in the order written. */
        public Collection<EntityPrimaryKey> getPksEnvolvidas() {
            return pksEnvolvidas;
        }

        public Collection<Exception> getErros() {
            return erros;
        }

        public Collection<LiberacaoSolicitada> getLiberacoesSolicitadas() {
            return liberacoesSolicitadas;
        }

        public Collection<ClientEvent> getClientEvents() {
            return clientEvents;
        }
    }
}
