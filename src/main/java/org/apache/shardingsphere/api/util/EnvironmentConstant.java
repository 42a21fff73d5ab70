/*
 * Process-wide string settings held as public static fields, all null until assigned.
 */
package org.apache.shardingsphere.api.util;

public class EnvironmentConstant {
    public static String LOCALHOST_IP;
    public static String OS_NAME;
    public static String SERVER_PORT;
    public static String DB_TYPE;
    public static String DS_NAME;
    public static String RUN_IP;
    public static String APPLICATIONNAME;
    public static String PRIMARYDBFILTERED;
    public static String SECONDARYDBMULTIPLE;
    public static String SENDPRIMARYDBFILTERED;
    public static String RECSECONDARYDBMULTIPLEQUEQE;

    /**
     * Private so the class is used only through its static fields.
     */
    private EnvironmentConstant() {
    }
}
