package br.com.meldaria.acaoagendada;

import java.text.ParseException;
import java.util.Date;

import org.quartz.CronExpression;

/** Stand-in for the host's ScheduledActionsUtils: checks the trigger expression of a scheduled action. */
public class ScheduledActionsUtils {

    /** Tipo "C": expressão cron do Quartz, que precisa ter uma próxima execução. */
    public static void validateTriggerExpression(String expressao, String tipo) throws Exception {
        if (!"C".equals(tipo)) {
            throw new UnsupportedOperationException("ScheduledActionsUtils.validateTriggerExpression: tipo de gatilho '"
                    + tipo + "' não é validado pelo stand-in do host.");
        }
        if (expressao == null || expressao.trim().isEmpty()) {
            throw new Exception("Expressão do gatilho não informada.");
        }
        CronExpression cron;
        try {
            cron = new CronExpression(expressao);
        } catch (ParseException e) {
            throw new Exception("Expressão do gatilho inválida: " + expressao + " (" + e.getMessage() + ")");
        }
        if (cron.getNextValidTimeAfter(new Date()) == null) {
            throw new Exception("Expressão do gatilho sem próxima execução: " + expressao);
        }
    }
}
