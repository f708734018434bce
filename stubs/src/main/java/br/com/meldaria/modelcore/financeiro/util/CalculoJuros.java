package br.com.meldaria.modelcore.financeiro.util;

/** Stand-in for the host's interest calculation of the financial module. */
public class CalculoJuros {

    /**
     * Interest on valor for the given days at taxa percent a day: simple (valor * taxa / 100 *
     * dias) or compound (valor * ((1 + taxa / 100) ^ dias - 1)).
     */
    public static double calculaJuros(double valor, int dias, double taxa, boolean jurosSimples) {
        double taxaDia = taxa / 100d;
        if (jurosSimples) {
            return valor * taxaDia * dias;
        }
        return valor * (Math.pow(1d + taxaDia, dias) - 1d);
    }
}
