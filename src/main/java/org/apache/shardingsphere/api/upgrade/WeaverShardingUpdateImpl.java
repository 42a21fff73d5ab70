/*
 * Runs SQL statements on several JDBC data sources that are described in a flat serverConfig map
 * of property names to values. getShardingInfo and the executeShardingSql overloads read the same
 * data source list in weaver.datasource.names. They also apply the same master-slave halving rule,
 * so they agree on whether several targets exist. The sharding and sync executors send each
 * statement unchanged to every target. The single-statement executors reuse JDBC connections kept
 * in the instance's cacheMap until closeAllConn closes them. getInfo and getTenantKey parse SQL
 * text with JSqlParser to extract the table name and tenant key, and getDsName maps a key to a
 * data source name.
 */
package org.apache.shardingsphere.api.upgrade;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.create.index.CreateIndex;
import net.sf.jsqlparser.statement.create.table.CreateTable;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.update.Update;

import org.apache.commons.lang3.StringUtils;
import org.apache.shardingsphere.api.util.ShardingUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance owns its own cacheMap, so connection reuse only happens across calls made on the
 * same instance.
 */
public class WeaverShardingUpdateImpl implements WeaverShardingUpdate {

    private static final Logger logger = LoggerFactory.getLogger(WeaverShardingUpdateImpl.class);

    /**
     * Returns 0 without reading serverConfig.
     */
    @Override
    public int getShardingSql(Map<String, Object> serverConfig) {
        return 0;
    }

    /**
     * Returns null without parsing the SQL or reading serverConfig.
     */
    @Override
    public Map<String, ShardingTarget> getShardingSql(String sql, Map<String, Object> serverConfig) {
        return null;
    }

    /**
     * Type 1 needs enabled to be exactly "true" and at least two names. When a master data source
     * is configured it needs more than two. For example, "ds0,ds1" with no master gives 1,
     * "ds0,ds1" with a master gives 4, and "ds0,ds1,ds2,ds3" with a master gives 1.
     */
    @Override
    public int getShardingInfo(String serverName, Map<String, Object> serverConfig) {
        // 1: sharding enabled with several data sources, 0: config could not be read, 4: otherwise
        int type = 4;
        try {
            // The enabled flag is trimmed and compared case-sensitively, so "TRUE" or "yes" leaves
            // the type at 4.
            String enable = serverConfig.get("weaver.shardingspare.enabled") == null ? null : serverConfig.get("weaver.shardingspare.enabled").toString().trim();
            String dbStr = serverConfig.get("weaver.datasource.names") == null ? null : serverConfig.get("weaver.datasource.names").toString().trim();
            // Unlike the other two values this one is not trimmed, so a whitespace-only master
            // name still counts as configured.
            String masterSlave = serverConfig.get("weaver.sharding.master-slave-rules.masterSlave0.masterDataSourceName") == null ? null : serverConfig.get("weaver.sharding.master-slave-rules.masterSlave0.masterDataSourceName").toString();
            if (StringUtils.isNotEmpty(dbStr)) {
                // Names are split on commas without trimming each part; only the count matters
                // here.
                String[] split = dbStr.split(",");
                if (StringUtils.isNotEmpty(enable) && enable.equals("true") && split.length > 1) {
                    if (StringUtils.isNotEmpty(masterSlave)) {
                        // With a master configured, the executors use only the first half of the
                        // names as targets, so two names would leave just one target.
                        if (split.length > 2) {
                            type = 1;
                        }
                    } else {
                        type = 1;
                    }
                }
            }
        } catch (Exception e) {
            type = 0;
            e.printStackTrace();
        } finally {
            logger.info("getShardingInfo--->{}--->{}", type, serverConfig.get("weaver.shardingspare.enabled"));
        }

        return type;
    }

    /**
     * get dbname
     */
    public String getDsName(String key, Map<String, List<String>> vipMap, List<String> vipKeyList, List<String> allCommonDbList) {
        // A key listed in vipKeyList is routed to the first vipMap entry whose list contains it.
        // Any other key, or a VIP key that no vipMap entry contains, falls through to hash
        // routing.
        HashSet<String> vipKeySet = new HashSet<>();
        vipKeySet.addAll(vipKeyList);
        if (vipKeySet.contains(key)) {
            for (Map.Entry<String, List<String>> entry : vipMap.entrySet()) {
                HashSet<String> hashSet = new HashSet<>();
                hashSet.addAll(entry.getValue());
                if (hashSet.contains(key)) {
                    return entry.getKey();
                }
            }
        }
        // allCommonDbList must be non-empty, since a size of zero makes the modulo throw
        // ArithmeticException. For example, "abc".hashCode() is 96354, and 96354 % 3 is 0, so with
        // three data sources it maps to the first one.
        int index = Math.abs(key.hashCode()) % allCommonDbList.size();
        return allCommonDbList.get(index);
    }


    /**
     * get tenantKey、tableName
     */
    public HashMap<String, String> getInfo(String sql) {
        // Both keys are always put in the finally block. After any failure the map still holds
        // tenantKey null and tableName "" unless a table name was already read.
        HashMap<String, String> hashMap = new HashMap<String, String>();

        String tenantKey = null;
        String tableName = "";
        Statement statement;
        try {
            // A parse failure jumps straight to the catch block, so unparsable SQL yields the
            // default values.
            statement = CCJSqlParserUtil.parse(sql);
            // The statement kind is the text before the first space. Text with no space makes
            // indexOf return -1, and substring then throws; the catch block handles it. A keyword
            // followed by a newline or tab produces a longer word, so only the CreateIndex and
            // CreateTable checks can still match.
            String sqlType = sql.substring(0, sql.indexOf(" "));

            if ("INSERT".equalsIgnoreCase(sqlType)) {
                boolean flag = false;

                Insert insert = (Insert) statement;
                Table table = insert.getTable();
                tableName = table.getName();

                List<Column> columns = insert.getColumns();
                // The loop leaves i at the position of tenant_key. flag is needed because when no
                // column matches, i ends equal to the column count.
                int i = 0;
                for (Column column : columns) {
                    if (column.getColumnName().equalsIgnoreCase("tenant_key")) {
                        flag = true;
                        break;
                    }
                    i++;
                }
                if (flag) {
                    // Only the first VALUES row is read, at the same position as the tenant_key
                    // column. For example, VALUES (1, 'abc') with tenant_key second gives "'abc'",
                    // which becomes "ABC".
                    ExpressionList itemsList = (ExpressionList) insert.getItemsList();
                    Expression expression = itemsList.getExpressions().get(i);
                    tenantKey = StringUtils.unwrap(expression.toString(), "'").toUpperCase();
                }
            } else if ("UPDATE".equalsIgnoreCase(sqlType)) {

                Update update = (Update) statement;
                // The table name is assigned before the WHERE clause is read, so a failure while
                // extracting the key still reports the table.
                tableName = update.getTable().getName();

                String whereStr = update.getWhere().toString();
                // The WHERE text is uppercased because getTenantKey searches for the uppercase
                // column name.
                tenantKey = getTenantKey(whereStr.trim().toUpperCase());
            } else if ("DELETE".equalsIgnoreCase(sqlType)) {

                Delete delete = (Delete) statement;
                tableName = delete.getTable().getName();

                String whereStr = delete.getWhere().toString();
                tenantKey = getTenantKey(whereStr.trim().toUpperCase());
            } else if (statement instanceof CreateIndex) {
                CreateIndex createIndex = (CreateIndex) statement;
                tableName = createIndex.getTable().getName();

            } else if (statement instanceof CreateTable) {
                CreateTable createTable = (CreateTable) statement;
                tableName = createTable.getTable().getName();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            hashMap.put("tenantKey", tenantKey);
            hashMap.put("tableName", tableName);
        }

        return hashMap;
    }

    /**
     * 获取tenantKey
     */
    public String getTenantKey(String whereStr) {
        // Expects an uppercased WHERE string and looks only at the first occurrence of
        // "TENANT_KEY", including inside a longer identifier. For example, "TENANT_KEY =
        // 'ABCDEFGHIJ' AND X = 1" becomes "'ABCDEFGHIJ' AND X = 1" after the cuts. The first space
        // is then at 12, and substring(1, 11) gives "ABCDEFGHIJ".
        String tenantKey = null;
        if (whereStr.contains("TENANT_KEY")) {
            int startIndex = whereStr.indexOf("TENANT_KEY");
            // The offset 10 is the length of "TENANT_KEY". The single substring(1) drops one
            // character, taken to be the comparison operator.
            whereStr = whereStr.substring(startIndex + 10).trim().substring(1).trim();
            int endIndex = whereStr.indexOf(" ");
            // When the value is the last token there is no following space, so the token runs to
            // the end of the string.
            if (endIndex < 0) {
                endIndex = whereStr.length();
            }
            // Drops the first and last characters of the token, which removes the surrounding
            // quotes.
            whereStr = whereStr.substring(1, endIndex - 1);
            //判断获取到的tenantKey符不符合格式
            int length = whereStr.length();
            // Any value whose length differs from ten gives null.
            if (length == 10) {
                tenantKey = whereStr;
            }
        }
        return tenantKey;
    }

    /**
     * Sends the same SQL to every selected data source. The first failure is recorded and
     * rethrown, so data sources not yet reached are skipped and the caller gets the exception
     * instead of the result.
     */
    @Override
    public ShardingResult executeShardingSql(String sql, String serverName, Map<String, Object> serverConfig, boolean isRollback) throws Exception {
        ShardingResult shardingResult = new ShardingResult();
        shardingResult.setSuccess(true);
        shardingResult.setSql(sql);
        shardingResult.setType(2);
        List<ShardingSqlResult> shardingSqlResultList = new ArrayList<>();
        shardingResult.setShardingSqlResultList(shardingSqlResultList);

        String dbStr = serverConfig.get("weaver.datasource.names") == null ? null : serverConfig.get("weaver.datasource.names").toString();
        String masterSlave = serverConfig.get("weaver.sharding.master-slave-rules.masterSlave0.masterDataSourceName") == null ? null : serverConfig.get("weaver.sharding.master-slave-rules.masterSlave0.masterDataSourceName").toString();

        // Passwords are not part of these two messages; only the name list and master name are
        // printed.
        System.out.println("executeShardingSql--->" + sql + "--->" + serverName + "--->" + dbStr + "--->" + masterSlave);
        logger.info("executeShardingSql--->{}--->{}--->{}--->{}", sql, serverName, dbStr, masterSlave);

        List<String> dsList = new ArrayList<>();    //所有ds
        HashMap<String, HashMap<String, String>> dsMap = new HashMap<>();
        List<String> allCommonDbList = new ArrayList<>();    //所有的common 数据源

        if (StringUtils.isNotEmpty(dbStr)) {
            String[] split = dbStr.trim().split(",");
            // Uses the same count rule as getShardingInfo but does not read
            // weaver.shardingspare.enabled. With too few names dsMap stays empty, and the result
            // has success true and no entries.
            if (split.length > 1 && (StringUtils.isEmpty(masterSlave) || split.length > 2)) {
                List<String> list = Arrays.asList(split);
                if (StringUtils.isEmpty(masterSlave)) {
                    dsList = list;
                } else {
                    // Only the first half of the names, rounded down, are targets.
                    // "ds0,ds1,ds2,ds3" gives ds0 and ds1, and five names give the first two.
                    int size = list.size() / 2;
                    for (int i = 0; i < size; i++) {
                        dsList.add(list.get(i));
                    }
                }
                for (String ds : dsList) {

                    // Each target needs all four properties. A missing one throws a
                    // NullPointerException here, before any SQL runs, because this loop has no try
                    // block.
                    String driver = serverConfig.get("weaver.datasource." + ds + ".driver-class-name").toString();
                    String url = serverConfig.get("weaver.datasource." + ds + ".url").toString();
                    String username = serverConfig.get("weaver.datasource." + ds + ".username").toString();
                    String password = serverConfig.get("weaver.datasource." + ds + ".password").toString();
                    HashMap<String, String> map = new HashMap<>();
                    map.put("driver", driver);
                    map.put("url", url);
                    map.put("username", username);
                    map.put("password", password);

                    // dsMap is a HashMap, so targets run in hash order rather than the configured
                    // order.
                    dsMap.put(ds, map);
                    allCommonDbList.add(ds);
                }
            }
        }

        for (Map.Entry<String, HashMap<String, String>> entry : dsMap.entrySet()) {
            // The key format serverName_ds is shared with the five-argument overload, so either
            // overload may reuse a connection the other opened.
            String key = serverName + "_" + entry.getKey();

            ShardingSqlResult shardingSqlResult = new ShardingSqlResult();
            Connection connection = null;
            java.sql.Statement statement = null;
            try {

                String driver = entry.getValue().get("driver");
                String url = entry.getValue().get("url");
                String userName = entry.getValue().get("username");
                String password = entry.getValue().get("password");
                //useCache
                if (cacheMap.get(key) != null && !cacheMap.get(key).isClosed()) {
                    logger.info("execute useCache executeShardingSql===>{}===>{}===>{}===>{}===>{}===>{}",
                            key, driver, url, userName, "******", sql);
                    connection = cacheMap.get(key);
                } else {
                    logger.info("execute executeShardingSql===>{}===>{}===>{}===>{}===>{}===>{}",
                            key, driver, url, userName, "******", sql);
                    Class.forName(driver);
                    connection = DriverManager.getConnection(url, userName, password);
                    cacheMap.put(key, connection);
                }

                // Success and SQL are recorded before execution; the catch block overrides success
                // if execute fails.
                shardingSqlResult.setSuccess(true);
                shardingSqlResult.setShardingSql(sql);
                shardingSqlResult.setDataSourceInfo(url);
                statement = connection.createStatement();
                // Any result set or update count returned by execute is not read.
                statement.execute(sql);

            } catch (Exception e) {
                shardingSqlResult.setSuccess(false);
                shardingResult.setSuccess(false);
                shardingSqlResult.setMsg(e.toString());
                throw e;
            } finally {
                // The entry is appended even on failure. Only the statement is passed to closeAll,
                // so the connection stays open in cacheMap for later calls.
                shardingSqlResultList.add(shardingSqlResult);
                ShardingUtils.closeAll(null, statement, null);
            }
        }

        return shardingResult;
    }

    /**
     * Behaves like the four-argument overload, except that credentials can come from dBSwitchMap
     * before falling back to the per-data-source properties.
     */
    @Override
    public ShardingResult executeShardingSql(String sql, String serverName, Map<String, Object> serverConfig,
                                             boolean isRollback, Map<String, HashMap<String, String>> dBSwitchMap) throws Exception {
        ShardingResult shardingResult = new ShardingResult();
        shardingResult.setSuccess(true);
        shardingResult.setSql(sql);
        shardingResult.setType(2);
        List<ShardingSqlResult> shardingSqlResultList = new ArrayList<>();
        shardingResult.setShardingSqlResultList(shardingSqlResultList);

        String dbStr = serverConfig.get("weaver.datasource.names") == null ? null : serverConfig.get("weaver.datasource.names").toString();
        String masterSlave = serverConfig.get("weaver.sharding.master-slave-rules.masterSlave0.masterDataSourceName") == null ? null : serverConfig.get("weaver.sharding.master-slave-rules.masterSlave0.masterDataSourceName").toString();

        System.out.println("executeShardingSql--->" + sql + "--->" + serverName + "--->" + dbStr + "--->" + masterSlave);
        logger.info("executeShardingSql--->{}--->{}--->{}--->{}", sql, serverName, dbStr, masterSlave);

        List<String> dsList = new ArrayList<>();    //所有ds
        HashMap<String, HashMap<String, String>> dsMap = new HashMap<>();
        List<String> allCommonDbList = new ArrayList<>();    //所有的common 数据源

        if (StringUtils.isNotEmpty(dbStr)) {
            String[] split = dbStr.trim().split(",");
            if (split.length > 1 && (StringUtils.isEmpty(masterSlave) || split.length > 2)) {
                List<String> list = Arrays.asList(split);
                if (StringUtils.isEmpty(masterSlave)) {
                    dsList = list;
                } else {
                    int size = list.size() / 2;
                    for (int i = 0; i < size; i++) {
                        dsList.add(list.get(i));
                    }
                }
                for (String ds : dsList) {

                    String driver = serverConfig.get("weaver.datasource." + ds + ".driver-class-name").toString();
                    String url = serverConfig.get("weaver.datasource." + ds + ".url").toString();

                    String username = "";
                    String password = "";
                    // Each dBSwitchMap key is trimmed and matched as a substring of the URL. When
                    // several keys match, the last one in HashMap iteration order supplies the
                    // credentials.
                    if (dBSwitchMap != null && dBSwitchMap.size() > 0) {
                        for (Map.Entry<String, HashMap<String, String>> entry : dBSwitchMap.entrySet()) {
                            String ip = entry.getKey().trim();
                            if (url.contains(ip)) {
                                username = entry.getValue().get("username");
                                password = entry.getValue().get("password");
                                logger.info("ip use dBSwitchMap===>{}===>{}===>{}", ip, username, "******");
                            }
                        }
                    }
                    // Username and password fall back independently, so a switch entry with only a
                    // username is paired with the configured password.
                    if (StringUtils.isEmpty(username)) {
                        username = serverConfig.get("weaver.datasource." + ds + ".username").toString();
                        logger.info("username isEmpty===>{}", username);
                    }
                    if (StringUtils.isEmpty(password)) {
                        password = serverConfig.get("weaver.datasource." + ds + ".password").toString();
                        logger.info("password isEmpty===>{}", "******");
                    }

                    HashMap<String, String> map = new HashMap<>();
                    map.put("driver", driver);
                    map.put("url", url);
                    map.put("username", username);
                    map.put("password", password);

                    dsMap.put(ds, map);
                    allCommonDbList.add(ds);
                }
            }
        }

        for (Map.Entry<String, HashMap<String, String>> entry : dsMap.entrySet()) {
            // Cached connections are keyed by name only, not by credentials, so a cached
            // connection opened with other credentials is reused.
            String key = serverName + "_" + entry.getKey();

            ShardingSqlResult shardingSqlResult = new ShardingSqlResult();
            Connection connection = null;
            java.sql.Statement statement = null;
            try {

                String driver = entry.getValue().get("driver");
                String url = entry.getValue().get("url");
                String userName = entry.getValue().get("username");
                String password = entry.getValue().get("password");
                //useCache
                if (cacheMap.get(key) != null && !cacheMap.get(key).isClosed()) {
                    logger.info("execute useCache executeShardingSql===>{}===>{}===>{}===>{}===>{}===>{}",
                            key, driver, url, userName, "******", sql);
                    connection = cacheMap.get(key);
                } else {
                    logger.info("execute executeShardingSql===>{}===>{}===>{}===>{}===>{}===>{}",
                            key, driver, url, userName, "******", sql);
                    Class.forName(driver);
                    connection = DriverManager.getConnection(url, userName, password);
                    cacheMap.put(key, connection);
                }

                shardingSqlResult.setSuccess(true);
                shardingSqlResult.setShardingSql(sql);
                shardingSqlResult.setDataSourceInfo(url);
                statement = connection.createStatement();
                statement.execute(sql);

            } catch (Exception e) {
                shardingSqlResult.setSuccess(false);
                shardingResult.setSuccess(false);
                shardingSqlResult.setMsg(e.toString());
                throw e;
            } finally {
                shardingSqlResultList.add(shardingSqlResult);
                ShardingUtils.closeAll(null, statement, null);
            }

        }

        return shardingResult;
    }

    /**
     * Runs the statements one by one in list order, each with its own routing and connection
     * lookup. It returns only the last statement's result, or null for an empty list, and stops at
     * the first statement that throws.
     */
    @Override
    public ShardingResult executeBatchShardingSql(List<String> sqlList, String serverName, Map<String, Object> serverConfig,
                                                  boolean isRollback, Map<String, HashMap<String, String>> dBSwitchMap) throws Exception {
        ShardingResult shardingResult = null;
        for (String sql : sqlList) {
            shardingResult = executeShardingSql(sql, serverName, serverConfig, isRollback, dBSwitchMap);
        }
        return shardingResult;
    }

    /**
     * Only "true" or "1", after trimming and compared case-sensitively, turns syncing on. Errors
     * are logged and give false.
     */
    @Override
    public boolean checkOpenSync(Map<String, Object> serverConfig) {
        boolean result = false;
        try {
            String enable = serverConfig.get("dc.synchronous.enable") == null ? null
                    : serverConfig.get("dc.synchronous.enable").toString().trim();
            if (StringUtils.isNotEmpty(enable) && (enable.equals("true") || enable.equals("1"))) {
                result = true;
            }
        } catch (Exception e) {
            logger.error("checkOpenSync error===>{}", e.toString());
        } finally {
            logger.info("checkOpenSync===>{}===>{}", result, serverConfig.get("dc.synchronous.enable"));
        }
        return result;
    }


    /* cached connections, keyed by data source */
    HashMap<String, Connection> cacheMap = new HashMap<>();

    /**
     * Each SQL failure is logged and recorded instead of thrown, so every remaining sync target is
     * still tried. The overall result reports false if any target failed. spring.datasource.url
     * must be set, or toString throws before any target is tried.
     */
    @Override
    public ShardingResult executeSyncSql(String sql, Map<String, Object> serverConfig) throws Exception {
        logger.info("executeSyncSql===>{}", sql);
        ShardingResult shardingResult = new ShardingResult();
        shardingResult.setSuccess(true);
        shardingResult.setSql(sql);
        shardingResult.setType(2);
        List<ShardingSqlResult> shardingSqlResultList = new ArrayList<>();
        shardingResult.setShardingSqlResultList(shardingSqlResultList);

        //本地实例url
        String masterUrl = serverConfig.get("spring.datasource.url").toString();

        //同步库
        HashMap<String, HashMap<String, String>> hashMap = new HashMap<>();      //同步库信息

        boolean flag = true;
        int index = 1;
        // Probes ds1, ds2, and so on, stopping at the first index with no URL, so a gap in the
        // numbering hides every later entry.
        while (flag) {
            String str = "ds" + index;
            System.out.println("executeSyncSql check===>" + str + "===>" + serverConfig.get("weaver.datasource.syncDatasource." + str + ".url"));
            logger.info("executeSyncSql check===>{}===>{}", str, serverConfig.get("weaver.datasource.syncDatasource." + str + ".url"));
            if (serverConfig.get("weaver.datasource.syncDatasource." + str + ".url") != null) {
                // The index advances before validation, so a rejected entry does not stop the
                // scan.
                index += 1;
                String url = serverConfig.get("weaver.datasource.syncDatasource." + str + ".url").toString();
                Object driver = serverConfig.get("weaver.datasource.syncDatasource." + str + ".driver-class-name");
                Object username = serverConfig.get("weaver.datasource.syncDatasource." + str + ".username");
                Object password = serverConfig.get("weaver.datasource.syncDatasource." + str + ".password");
                // Targets whose URL contains the local loopback host or equals the local instance
                // URL are skipped, as are entries missing a driver, username or password.
                if (!url.contains("127.0.0.1") && !url.equals(masterUrl) && driver != null && username != null && password != null) {
                    boolean enable = true;
                    // Duplicate URLs are dropped. Because scanning goes upward from ds1, the
                    // lowest-numbered entry for a URL is kept.
                    for (Map.Entry<String, HashMap<String, String>> entry : hashMap.entrySet()) {
                        if (entry.getValue().get("url").equals(url)) {
                            enable = false;
                        }
                    }
                    if (enable) {
                        logger.info("executeSyncSql pass===>{}===>{}===>{}===>{}===>{}", str, url, driver, username, "******");
                        HashMap<String, String> infoMap = new HashMap<>();
                        infoMap.put("url", url);
                        infoMap.put("driver", driver.toString());
                        infoMap.put("username", username.toString());
                        infoMap.put("password", password.toString());
                        hashMap.put(str, infoMap);
                    }
                } else {
                    System.out.println("executeSyncSql no pass===>" + str + "===>" + serverConfig.get("weaver.datasource.syncDatasource." + str + ".url"));
                    logger.info("executeSyncSql no pass===>{}===>{}", str, serverConfig.get("weaver.datasource.syncDatasource." + str + ".url"));
                }
            } else {
                flag = false;
            }
        }
        if (hashMap.size() == 0) {
            System.out.println("start executeSyncSql===>" + sql + "===>" + hashMap.size());
        }
        logger.info("start executeSyncSql===>{}===>{}", sql, hashMap.keySet());
        for (Map.Entry<String, HashMap<String, String>> entry : hashMap.entrySet()) {

            // The cache key combines the ds name, URL and username, so these connections never
            // collide with the serverName-based keys of the sharding executors.
            String key = entry.getKey() + "_" + entry.getValue().get("url") + "_" + entry.getValue().get("username");
            HashMap<String, String> mapValue = entry.getValue();
            ShardingSqlResult shardingSqlResult = new ShardingSqlResult();
            Connection connection = null;
            java.sql.Statement statement = null;
            try {
                String driver = entry.getValue().get("driver");
                String url = entry.getValue().get("url");
                String userName = entry.getValue().get("username");
                String password = entry.getValue().get("password");
                //useCache
                if (cacheMap.get(key) != null && !cacheMap.get(key).isClosed()) {
                    logger.info("execute useCache executeSyncSql===>{}===>{}===>{}===>{}===>{}===>{}",
                            key, driver, url, userName, "******", sql);
                    connection = cacheMap.get(key);
                } else {
                    logger.info("execute executeSyncSql===>{}===>{}===>{}===>{}===>{}===>{}",
                            key, driver, url, userName, "******", sql);
                    Class.forName(driver);
                    connection = DriverManager.getConnection(url, userName, password);
                    cacheMap.put(key, connection);
                }

                shardingSqlResult.setSuccess(true);
                shardingSqlResult.setShardingSql(sql);
                shardingSqlResult.setDataSourceInfo(url);
                statement = connection.createStatement();
                statement.execute(sql);

            } catch (Exception e) {
                shardingSqlResult.setSuccess(false);
                shardingResult.setSuccess(false);
                shardingSqlResult.setMsg(e.toString());
                // Errors are logged instead of rethrown, so the loop goes on to the other targets.
                System.out.println("executeSyncSql error===>" + key + "===>" + mapValue.get("url") + "===>" + sql + "===>" + e.toString());
                logger.error("executeSyncSql error===>{}===>{}===>{}===>{}", key, mapValue.get("url"), sql, e.toString());
            } finally {
                shardingSqlResultList.add(shardingSqlResult);
                ShardingUtils.closeAll(null, statement, null);
            }
        }

        return shardingResult;
    }

    /**
     * Closes every cached connection, logging each close failure without stopping, then empties
     * the cache. It always returns true because flag is never changed.
     */
    @Override
    public boolean closeAllConn() {
        boolean flag = true;
        System.out.println("closeAllConn===>" + cacheMap);
        logger.info("closeAllConn===>{}", cacheMap);
        for (Map.Entry<String, Connection> entry : cacheMap.entrySet()) {
            Connection conn = entry.getValue();
            try {
                conn.close();
            } catch (Exception e) {
                logger.error("closeAllConn error===>{}===>{}", entry.getKey(), e.toString());
            }
        }
        cacheMap.clear();
        return flag;
    }

    /**
     * Uses the same target discovery as executeSyncSql but bypasses cacheMap. It opens a new
     * connection per target and closes it afterwards. The result has no SQL set, only the list
     * outcome per target.
     */
    @Override
    public ShardingResult executeBatchSyncSql(List<String> sqlList, Map<String, Object> serverConfig) throws Exception {
        logger.info("executeBatchSyncSql===>{}", sqlList.size());
        ShardingResult shardingResult = new ShardingResult();
        shardingResult.setSuccess(true);
        shardingResult.setType(2);
        List<ShardingSqlResult> shardingSqlResultList = new ArrayList<>();
        shardingResult.setShardingSqlResultList(shardingSqlResultList);

        //本地实例url
        String masterUrl = serverConfig.get("spring.datasource.url").toString();

        //同步库
        HashMap<String, HashMap<String, String>> hashMap = new HashMap<>();      //同步库信息

        boolean flag = true;
        int index = 1;
        while (flag) {
            String str = "ds" + index;
            System.out.println("executeBatchSyncSql check===>" + str + "===>" + serverConfig.get("weaver.datasource.syncDatasource." + str + ".url"));
            logger.info("executeBatchSyncSql check===>{}===>{}", str, serverConfig.get("weaver.datasource.syncDatasource." + str + ".url"));
            if (serverConfig.get("weaver.datasource.syncDatasource." + str + ".url") != null) {
                index += 1;
                String url = serverConfig.get("weaver.datasource.syncDatasource." + str + ".url").toString();
                Object driver = serverConfig.get("weaver.datasource.syncDatasource." + str + ".driver-class-name");
                Object username = serverConfig.get("weaver.datasource.syncDatasource." + str + ".username");
                Object password = serverConfig.get("weaver.datasource.syncDatasource." + str + ".password");
                if (!url.contains("127.0.0.1") && !url.equals(masterUrl) && driver != null && username != null && password != null) {
                    boolean enable = true;
                    for (Map.Entry<String, HashMap<String, String>> entry : hashMap.entrySet()) {
                        if (entry.getValue().get("url").equals(url)) {
                            enable = false;
                        }
                    }
                    if (enable) {
                        logger.info("executeBatchSyncSql pass===>{}===>{}===>{}===>{}===>{}", str, url, driver, username, "******");
                        HashMap<String, String> infoMap = new HashMap<>();
                        infoMap.put("url", url);
                        infoMap.put("driver", driver.toString());
                        infoMap.put("username", username.toString());
                        infoMap.put("password", password.toString());
                        hashMap.put(str, infoMap);
                    }
                } else {
                    System.out.println("executeBatchSyncSql no pass===>" + str + "===>" + serverConfig.get("weaver.datasource.syncDatasource." + str + ".url"));
                    logger.info("executeBatchSyncSql no pass===>{}===>{}", str, serverConfig.get("weaver.datasource.syncDatasource." + str + ".url"));
                }
            } else {
                flag = false;
            }
        }
        if (hashMap.size() == 0) {
            System.out.println("start executeBatchSyncSql===>" + sqlList.size() + "===>" + hashMap.size());
        }
        logger.info("start executeBatchSyncSql===>{}===>{}", sqlList.size(), hashMap.keySet());
        for (Map.Entry<String, HashMap<String, String>> entry : hashMap.entrySet()) {

            // The key is just the ds name here and is used only in log messages.
            String key = entry.getKey();
            HashMap<String, String> mapValue = entry.getValue();
            ShardingSqlResult shardingSqlResult = new ShardingSqlResult();
            Connection connection = null;
            java.sql.Statement statement = null;
            try {
                String driver = entry.getValue().get("driver");
                String url = entry.getValue().get("url");
                String userName = entry.getValue().get("username");
                String password = entry.getValue().get("password");

                logger.info("execute executeBatchSyncSql===>{}===>{}===>{}===>{}===>{}===>{}",
                        key, driver, url, userName, "******", sqlList.size());
                Class.forName(driver);
                connection = DriverManager.getConnection(url, userName, password);
                // Turning off auto-commit makes each target apply the whole batch or none of it.
                // Targets already committed are not undone when a later target fails.
                connection.setAutoCommit(false);

                shardingSqlResult.setSuccess(true);
                shardingSqlResult.setDataSourceInfo(url);
                statement = connection.createStatement();
                for (String sql : sqlList) {
                    statement.addBatch(sql);
                }
                statement.executeBatch();
                connection.commit();

            } catch (Exception e) {
                shardingSqlResult.setSuccess(false);
                shardingResult.setSuccess(false);
                shardingSqlResult.setMsg(e.toString());
                // The connection is null when loading the driver or connecting failed, and then
                // there is nothing to roll back.
                if (connection != null) {
                    try {
                        connection.rollback();
                    } catch (Exception ex) {
                        logger.error("executeBatchSyncSql rollback error===>{}===>{}", key, ex.toString());
                    }
                }

                System.out.println("executeBatchSyncSql error===>" + key + "===>" + mapValue.get("url") + "===>" + sqlList.size() + "===>" + e.toString());
                logger.error("executeBatchSyncSql error===>{}===>{}===>{}===>{}", key, mapValue.get("url"), sqlList.size(), e.toString());
            } finally {
                shardingSqlResultList.add(shardingSqlResult);
                // The connection is passed to closeAll too, since it is not kept in cacheMap.
                ShardingUtils.closeAll(null, statement, connection);
            }
        }

        return shardingResult;
    }
}
