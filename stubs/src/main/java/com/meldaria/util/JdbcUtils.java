package com.meldaria.util;

import java.sql.ResultSet;
import java.sql.SQLException;

/** Stand-in for the host's JdbcUtils: quiet closing of JDBC resources. */
public class JdbcUtils {

    /** Closes the result set, ignoring null and any error on close. */
    public static void closeResultSet(ResultSet rs) {
        if (rs != null) {
            try {
                rs.close();
            } catch (SQLException e) {
                // closing quietly: nothing more to do with this result set
            }
        }
    }
}
