/*
 * Closes JDBC resources for callers that manage them by hand, in the order result set, statement,
 * connection, so each one is released before the object that produced it. Close failures are
 * logged through SLF4J and swallowed.
 */
package org.apache.shardingsphere.api.util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShardingUtils {

    private static final Logger logger = LoggerFactory.getLogger(ShardingUtils.class);

    /**
     * close each one that is not null, each on its own, and never throw
     */
    public static void closeAll(ResultSet resultSet, Statement statement, Connection connection) {
        close(resultSet);
        close(statement);
        close(connection);
    }

    /**
     * Taking AutoCloseable lets one helper serve all three types, and because each call has its
     * own try, a failure on one does not stop the later closes.
     */
    private static void close(AutoCloseable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception e) {
            logger.error("close error===>{}===>{}", closeable, e.toString());
        }
    }
}
