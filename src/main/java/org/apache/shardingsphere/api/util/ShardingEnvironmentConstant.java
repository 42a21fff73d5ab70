/*
 * Holds process-wide sharding settings as public static mutable fields with defaults, along with a
 * per-thread spare-table key. setTableSpareName turns a table name into a time string and stores
 * it in that thread local. removeTableSpareName clears it again. The maps and sets are plain
 * HashMap and HashSet instances shared by all threads.
 */
package org.apache.shardingsphere.api.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.shardingsphere.api.bean.SpareTableBean;

public class ShardingEnvironmentConstant {

    public static Boolean enableDDLByTenantKey = false;
    public static Boolean enableSyncOldTable = true;
    public static Boolean openMasterSlave = false;
    public static String moduleName = "flow";
    public static boolean enableSpareDS = false;
    public static boolean realEnableSpareTable = false;
    public static Integer enableSpareTable = 0;
    public static boolean enableCompareEnable = false;
    public static Integer archivingDSYearLimit = 0;
    public static Boolean enableFlowArchiving = false;
    public static HashMap<String, String> archivingMap = new HashMap<>();
    public static HashMap<String, DataSource> archivingDsMap = new HashMap<>();
    public static Integer delayTime = null;

    public static HashMap<String, SpareTableBean> spareTableMap = new HashMap<>();
    public static HashMap<String, String> historyMap = new HashMap<>();
    public static HashMap<String, String> historySpareTimeMap = new HashMap<>();

    public static Integer connSize = 0;
    public static String applicationName = "";

    public static String dbType = "mysql";
    public static String defaultAddKeyDS = "ds0";
    public static String allStr = "_all";


    public static String spareTime;
    public static Date spareTimeData = new Date();
    public static String spareCacheTime;
    public static String migrationTime;

    public static HashSet<String> shardingKeySet = new HashSet<>();
    public static HashSet<String> spareTableNameSet = new HashSet<>();
    public static HashMap<String, HashSet<String>> spareTableNameMap = new HashMap<>();

    public static boolean enableLimitTable = true;

    /**
     * Starts empty so the getter never returns null before a setter call.
     */
    private static Properties datasourceProps = new Properties();

    public static Properties getDatasourceProps() {
        return datasourceProps;
    }

    /**
     * Stores the caller's Properties object itself, so later changes the caller makes to it show
     * here.
     */
    public static void setDatasourceProps(Properties datasourceProps) {
        ShardingEnvironmentConstant.datasourceProps = datasourceProps;
    }

    /**
     * Per-thread value holding either the marker "oldTable" or a time string built by
     * setTableSpareName.
     */
    private static final ThreadLocal<String> SPARE_TABLE_KEY = new ThreadLocal<>();

    public static ThreadLocal<String> getSpareTableKey() {
        return SPARE_TABLE_KEY;
    }

    /**
     * The name is cut at whichever comes first of the first '1' and the first '2'. The next four
     * characters become the year and the rest become the month. So "t_YYYYMM" stores "YYYY-MM-01
     * 00:00:01".
     */
    public static void setTableSpareName(String tableName) {
        boolean enableSet = true;
        int index1 = tableName.indexOf("1");
        int index2 = tableName.indexOf("2");
        // A name containing neither digit is treated as the base table and gets the marker instead
        // of a time.
        if (index1 == -1 && index2 == -1) {
            enableSet = false;
            getSpareTableKey().set("oldTable");
        } else if (index1 == -1) {
            tableName = tableName.substring(tableName.indexOf("2"));
        } else if (index2 == -1) {
            tableName = tableName.substring(tableName.indexOf("1"));
        } else {
            if (index1 < index2) {
                tableName = tableName.substring(tableName.indexOf("1"));
            } else {
                tableName = tableName.substring(tableName.indexOf("2"));
            }
        }
        // Only names containing a '1' or '2' reach this step, so the substring holds the part
        // starting at that digit.
        if (enableSet) {
            String year = tableName.substring(0, 4);
            String month = tableName.substring(4);
            String time = year + "-" + month + "-01 00:00:01";
            getSpareTableKey().set(time);
        }
    }

    /**
     * Clearing the value keeps a reused thread from seeing a key left by earlier work.
     */
    public static void removeTableSpareName() {
        getSpareTableKey().remove();
    }


    public static boolean enableMonitorJDBC = false;
    public static HashMap<String, ArrayList<String>> enableMonitorJDBCMap = new HashMap<>();

}
