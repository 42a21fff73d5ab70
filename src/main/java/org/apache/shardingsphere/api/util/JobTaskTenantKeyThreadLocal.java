/*
 * Gives each thread its own tenant key and limit string, both null until set on that thread.
 */
package org.apache.shardingsphere.api.util;

public class JobTaskTenantKeyThreadLocal {

    private static final ThreadLocal<String> KEY_THREAD_LOCAL = new ThreadLocal<>();

    private static final ThreadLocal<String> LIMIT_THREAD_LOCAL = new ThreadLocal<>();

    public static ThreadLocal<String> getKeyThreadLocal() {
        return KEY_THREAD_LOCAL;
    }

    public static ThreadLocal<String> getLimitThreadLocal() {
        return LIMIT_THREAD_LOCAL;
    }

}
