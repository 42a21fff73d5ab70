package org.apache.shardingsphere.api.util;

public class JobTaskTenantKeyThreadLocal {

    private static final ThreadLocal<String> Key_THREAD_LOCAL = new ThreadLocal<>();

    private static final ThreadLocal<String> LIMIT_THREAD_LOCAL = new ThreadLocal<>();

    public static ThreadLocal<String> getKeyThreadLocal() {
        return Key_THREAD_LOCAL;
    }

    public static ThreadLocal<String> getLimitThreadLocal() {
        return LIMIT_THREAD_LOCAL;
    }

}
