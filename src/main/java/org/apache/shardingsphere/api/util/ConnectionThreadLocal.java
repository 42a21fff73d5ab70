/*
 * Exposes per-thread holders for a stack of result sets, a stack of prepared statements, a
 * connection and a string map. Only the ThreadLocal objects are returned, so callers set, read and
 * remove values themselves. None has an initial value, so get returns null until the thread sets
 * one.
 */
package org.apache.shardingsphere.api.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Stack;

public class ConnectionThreadLocal {
    private static final ThreadLocal<Stack<ResultSet>> STATEMENT_RESULT = new ThreadLocal<>();
    private static final ThreadLocal<Stack<PreparedStatement>> STATEMENT_PST = new ThreadLocal<>();
    private static final ThreadLocal<Connection> STATEMENT_CONN = new ThreadLocal<>();
    public static ThreadLocal<Stack<ResultSet>> getStatementResult() {
        return STATEMENT_RESULT;
    }

    public static ThreadLocal<Stack<PreparedStatement>> getStatementPst() {
        return STATEMENT_PST;
    }

    public static ThreadLocal<Connection> getStatementConn() {
        return STATEMENT_CONN;
    }


    /**
     * Per-thread string-to-string map, empty until a caller sets it on the current thread.
     */
    private static final ThreadLocal<HashMap<String, String>> SPARE_TABLE_THREAD_LOCAL = new ThreadLocal<>();

    public static ThreadLocal<HashMap<String, String>> getSpareTableThreadLocal() {
        return SPARE_TABLE_THREAD_LOCAL;
    }
}
