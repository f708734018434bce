package br.com.meldaria.modelcore.auth;

import java.math.BigDecimal;

/** Stand-in for the host's AuthenticationInfo: the logged-in user, bound to the calling thread while current. */
public class AuthenticationInfo {

    private static final ThreadLocal<AuthenticationInfo> atual = new ThreadLocal<AuthenticationInfo>();

    private final String name;
    private final BigDecimal userID;
    private final BigDecimal groupID;
    private final int sessionID;

    public AuthenticationInfo(String name, BigDecimal userID, BigDecimal groupID, int sessionID) {
        this.name = name;
        this.userID = userID;
        this.groupID = groupID;
        this.sessionID = sessionID;
    }

    public static AuthenticationInfo getCurrent() {
        return atual.get();
    }

    public void makeCurrent() {
        atual.set(this);
    }

    public static void unregistry() {
        atual.remove();
    }

    public BigDecimal getUserID() {
        return userID;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "AuthenticationInfo[" + name + ", usuário " + userID + ", grupo " + groupID + ", sessão " + sessionID + "]";
    }
}
