package br.com.meldaria.modelcore.comercial;

import java.math.BigDecimal;

/** Stand-in for the host's limit-release request raised by a rule: its event and description. */
public class LiberacaoSolicitada {

    private final BigDecimal evento;
    private final String descricao;

    public LiberacaoSolicitada(BigDecimal evento, String descricao) {
        this.evento = evento;
        this.descricao = descricao;
    }

    public BigDecimal getEvento() {
        return evento;
    }

    public String getDescricao() {
        return descricao;
    }
}
