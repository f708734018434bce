package br.com.meldaria.nfe;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host's SanNFe: the NF-e module, holding the signer of each company certificate.
 * setReStart asks for a fresh module: the next getInstance starts over with no signers loaded.
 */
public class SanNFe {

    private static SanNFe instancia;

    private final Map<String, AssinadorNFe> assinadores = new HashMap<String, AssinadorNFe>();

    private boolean reiniciar;

    private SanNFe() {
    }

    public static synchronized SanNFe getInstance() {
        if (instancia == null || instancia.reiniciar) {
            instancia = new SanNFe();
        }
        return instancia;
    }

    public void setReStart() {
        this.reiniciar = true;
    }

    synchronized AssinadorNFe getAssinador(String cgc) {
        AssinadorNFe assinador = assinadores.get(cgc);
        if (assinador == null) {
            assinador = new AssinadorNFe(cgc);
            assinadores.put(cgc, assinador);
        }
        return assinador;
    }
}
