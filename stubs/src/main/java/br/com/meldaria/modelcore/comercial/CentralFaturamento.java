package br.com.meldaria.modelcore.comercial;

/**
 * Stand-in for the host's billing central (Central de Faturamento). The add-on only names it, as
 * the central a rule bus is built for (BarramentoRegra.build); confirming notes is done by
 * ConfirmacaoNotaHelper.
 */
public class CentralFaturamento {
}
