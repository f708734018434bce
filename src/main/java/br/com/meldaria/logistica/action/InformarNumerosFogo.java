/*
 * Builds the markup for a 1000 by 400 pop-up, handing the note number and item sequence to its
 * script as named variables.
 */
package br.com.meldaria.logistica.action;

import java.math.BigDecimal;

public class InformarNumerosFogo {

    public static String getPopUp(BigDecimal nuNota, BigDecimal sequencia) throws Exception {
        ConstrutorPopUp construtor = new ConstrutorPopUp();

        construtor.setWidth(1000);
        construtor.setHeight(400);
        construtor.setTitle("Números de Fogo por Item");

        construtor.addVariable("nuNota", nuNota);
        construtor.addVariable("sequencia", sequencia);
        // getResourceAsStream resolves these relative names against this class's package, so both
        // templates must sit beside it.
        construtor.setJsFile(InformarNumerosFogo.class.getResourceAsStream("PopUpInformarNumerosFogo.js"));
        construtor.setHtmlFile(InformarNumerosFogo.class.getResourceAsStream("PopUpInformarNumerosFogo.html"));
        return construtor.builPopUp();
    }
}
