package com.meldaria.util;

import java.util.UUID;

/** Stand-in for the host's UIDGenerator: unique ids for session keys and file names. */
public class UIDGenerator {

    /** A new id, unique across calls and JVMs (32 hexadecimal digits). */
    public static String getNextID() {
        return UUID.randomUUID().toString().replace("-", "").toUpperCase();
    }
}
