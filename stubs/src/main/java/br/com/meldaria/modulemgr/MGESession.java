package br.com.meldaria.modulemgr;

import javax.servlet.http.HttpSession;

/**
 * Stand-in for the host's MGESession: the parent (login) HTTP session of a screen's session. This
 * host opens no child sessions per screen, so every session is its own parent.
 */
public class MGESession {

    public static HttpSession getSessaoPai(HttpSession session) {
        return session;
    }
}
