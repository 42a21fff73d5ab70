/*
 * Drives WeaverShardingUpdateImpl against H2 in-memory databases. Each test builds a config map of
 * data-source keys that point at jdbc:h2:mem URLs, using its own name prefix so tests never share
 * a database. The test then calls the update API and checks the returned ShardingResult or queries
 * the databases directly. The instance caches connections between calls, and H2 drops an in-memory
 * database when its last connection closes, so closeAllConn after each test leaves nothing behind.
 */
package org.apache.shardingsphere.api.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class WeaverShardingUpdateImplTest {

    /**
     * H2 stores this unquoted name as T, which is why tableCount looks up 'T'.
     */
    private static final String CREATE = "CREATE TABLE t (id INT)";

    /**
     * JUnit 5 builds a new test instance per test method, so each test starts with an empty
     * connection cache.
     */
    private final WeaverShardingUpdateImpl update = new WeaverShardingUpdateImpl();

    /**
     * This releases the connections the instance cached, which also discards the in-memory
     * databases they kept alive.
     */
    @AfterEach
    void closeConnections() {
        update.closeAllConn();
    }

    /**
     * Writes the four keys a data source needs under one prefix, with the user always sa.
     */
    private static void putDataSource(Map<String, Object> config, String prefix, String url, String password) {
        config.put(prefix + ".driver-class-name", "org.h2.Driver");
        config.put(prefix + ".url", url);
        config.put(prefix + ".username", "sa");
        config.put(prefix + ".password", password);
    }

    /* sharding data sources ds0 .. ds<count-1> at jdbc:h2:mem:<db>_ds<n> */
    private static Map<String, Object> shardingConfig(String db, int count) {
        Map<String, Object> config = new HashMap<>();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            names.add("ds" + i);
            putDataSource(config, "weaver.datasource.ds" + i, "jdbc:h2:mem:" + db + "_ds" + i, "");
        }
        // For a count of 2 the names value is "ds0,ds1", matching the per-source key prefixes
        // above.
        config.put("weaver.datasource.names", String.join(",", names));
        return config;
    }

    /**
     * This reads column 1 of the first row, so it suits single-row queries such as COUNT(*).
     */
    private static long count(Connection connection, String sql) throws SQLException {
        try (ResultSet resultSet = connection.createStatement().executeQuery(sql)) {
            resultSet.next();
            return resultSet.getLong(1);
        }
    }

    /**
     * Opening a new connection creates an empty database when nothing else holds this URL, so a
     * result of 0 means the table was never made or its database was dropped.
     */
    private static long tableCount(String url) throws SQLException {
        try (Connection connection = DriverManager.getConnection(url, "sa", "")) {
            return count(connection, "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = 'T'");
        }
    }

    /**
     * The URLs are sorted so assertions do not depend on the order in which the data sources were
     * run.
     */
    private static List<String> urls(ShardingResult result) {
        List<String> urls = new ArrayList<>();
        for (ShardingSqlResult sqlResult : result.getShardingSqlResultList()) {
            urls.add(sqlResult.getDataSourceInfo());
        }
        Collections.sort(urls);
        return urls;
    }

    /**
     * Without the spare flag two names give 4. With it, two names give 1, adding a master-slave
     * rule gives 4, three names give 1 and a single name gives 4.
     */
    @Test
    void getShardingInfoIsOneOnlyForShardingOverSeveralDataSources() {
        Map<String, Object> config = shardingConfig("info", 2);
        assertEquals(4, update.getShardingInfo("flow", config));
        config.put("weaver.shardingspare.enabled", "true");
        assertEquals(1, update.getShardingInfo("flow", config));
        config.put("weaver.sharding.master-slave-rules.masterSlave0.masterDataSourceName", "ds0");
        assertEquals(4, update.getShardingInfo("flow", config));
        config.put("weaver.datasource.names", "ds0,ds1,ds2");
        assertEquals(1, update.getShardingInfo("flow", config));
        config.put("weaver.datasource.names", "ds0");
        assertEquals(4, update.getShardingInfo("flow", config));
    }

    /**
     * The tables are still visible because the instance's cached connections keep both databases
     * alive until the after-each close.
     */
    @Test
    void executeShardingSqlRunsOnEveryDataSource() throws Exception {
        ShardingResult result = update.executeShardingSql(CREATE, "flow", shardingConfig("run", 2), false);
        assertTrue(result.isSuccess());
        assertEquals(Arrays.asList("jdbc:h2:mem:run_ds0", "jdbc:h2:mem:run_ds1"), urls(result));
        assertEquals(1, tableCount("jdbc:h2:mem:run_ds0"));
        assertEquals(1, tableCount("jdbc:h2:mem:run_ds1"));
    }

    /**
     * With four sources and a master-slave rule, only ds0 and ds1 receive the statement.
     */
    @Test
    void executeShardingSqlWithMasterSlaveRunsOnTheFirstHalf() throws Exception {
        Map<String, Object> config = shardingConfig("half", 4);
        config.put("weaver.sharding.master-slave-rules.masterSlave0.masterDataSourceName", "ds0");
        ShardingResult result = update.executeShardingSql(CREATE, "flow", config, false);
        assertEquals(Arrays.asList("jdbc:h2:mem:half_ds0", "jdbc:h2:mem:half_ds1"), urls(result));
    }

    /**
     * A failing statement propagates as SQLException here instead of being recorded in the result,
     * unlike executeSyncSql.
     */
    @Test
    void executeShardingSqlThrowsAFailingStatement() {
        assertThrows(SQLException.class, () -> update.executeShardingSql("SELECT * FROM missing", "flow", shardingConfig("fail", 2), false));
    }

    @Test
    void executeShardingSqlTakesCredentialsFromTheMatchingSwitchEntryElseFromTheConfig() throws Exception {
        // ds1 has no switch entry, so its password must come from this config key.
        Map<String, Object> config = shardingConfig("switch", 2);
        config.put("weaver.datasource.ds1.password", "configPassword");
        HashMap<String, String> credentials = new HashMap<>();
        credentials.put("username", "admin");
        credentials.put("password", "switchPassword");
        Map<String, HashMap<String, String>> dBSwitchMap = new HashMap<>();
        // The key "switch_ds0" is the database part of ds0's URL, and its username and password
        // replace the config's.
        dBSwitchMap.put("switch_ds0", credentials);
        // each in-memory database keeps the credentials it was created with while these stay open
        try (Connection ds0 = DriverManager.getConnection("jdbc:h2:mem:switch_ds0", "admin", "switchPassword");
             Connection ds1 = DriverManager.getConnection("jdbc:h2:mem:switch_ds1", "sa", "configPassword")) {
            assertTrue(update.executeShardingSql(CREATE, "flow", config, false, dBSwitchMap).isSuccess());
        }
    }

    /**
     * Both statements run in order on each source, leaving one row in t on ds0 and one on ds1. The
     * trailing null is the extra argument that executeBatchShardingSql takes.
     */
    @Test
    void executeBatchShardingSqlRunsEveryStatementOnEveryDataSource() throws Exception {
        update.executeBatchShardingSql(Arrays.asList(CREATE, "INSERT INTO t VALUES (1)"), "flow", shardingConfig("batch", 2), false, null);
        for (String url : new String[]{"jdbc:h2:mem:batch_ds0", "jdbc:h2:mem:batch_ds1"}) {
            try (Connection connection = DriverManager.getConnection(url, "sa", "")) {
                assertEquals(1, count(connection, "SELECT COUNT(*) FROM t"));
            }
        }
    }

    /**
     * A missing key or "false" gives false, while "true" and "1" give true.
     */
    @Test
    void checkOpenSyncIsTrueForTrueOrOne() {
        Map<String, Object> config = new HashMap<>();
        assertFalse(update.checkOpenSync(config));
        config.put("dc.synchronous.enable", "false");
        assertFalse(update.checkOpenSync(config));
        config.put("dc.synchronous.enable", "true");
        assertTrue(update.checkOpenSync(config));
        config.put("dc.synchronous.enable", "1");
        assertTrue(update.checkOpenSync(config));
    }

    /**
     * spring.datasource.url marks the local database, and the one sync source ds1 points at a
     * different database, "<db>_a".
     */
    private static Map<String, Object> syncConfig(String db) {
        Map<String, Object> config = new HashMap<>();
        config.put("spring.datasource.url", "jdbc:h2:mem:" + db + "_local");
        putDataSource(config, "weaver.datasource.syncDatasource.ds1", "jdbc:h2:mem:" + db + "_a", "");
        return config;
    }

    /**
     * ds2 repeats the local URL, ds3 repeats ds1's URL, ds4 has no password and ds5's URL contains
     * 127.0.0.1. All four are skipped, so only sync_a and sync_b run.
     */
    @Test
    void executeSyncSqlSkipsLocalDuplicateIncompleteAndLoopbackDataSources() throws Exception {
        Map<String, Object> config = syncConfig("sync");
        String prefix = "weaver.datasource.syncDatasource.ds";
        putDataSource(config, prefix + "2", "jdbc:h2:mem:sync_local", "");
        putDataSource(config, prefix + "3", "jdbc:h2:mem:sync_a", "");
        putDataSource(config, prefix + "4", "jdbc:h2:mem:sync_incomplete", "");
        config.remove(prefix + "4.password");
        putDataSource(config, prefix + "5", "jdbc:h2:mem:127.0.0.1", "");
        putDataSource(config, prefix + "6", "jdbc:h2:mem:sync_b", "");
        ShardingResult result = update.executeSyncSql(CREATE, config);
        assertTrue(result.isSuccess());
        assertEquals(Arrays.asList("jdbc:h2:mem:sync_a", "jdbc:h2:mem:sync_b"), urls(result));
    }

    /**
     * A failing sync statement does not throw. Both the overall flag and the first entry are
     * false, and H2's message names the table in upper case.
     */
    @Test
    void executeSyncSqlReportsAFailingStatement() throws Exception {
        ShardingResult result = update.executeSyncSql("SELECT * FROM missing", syncConfig("syncFail"));
        assertFalse(result.isSuccess());
        ShardingSqlResult sqlResult = result.getShardingSqlResultList().get(0);
        assertFalse(sqlResult.isSuccess());
        assertTrue(sqlResult.getMsg().contains("MISSING"));
    }

    /**
     * The second call must reach its own config's database rather than reuse a connection cached
     * from the first call.
     */
    @Test
    void executeSyncSqlRunsOnTheDataSourceOfEachConfig() throws Exception {
        update.executeSyncSql(CREATE, syncConfig("syncFirst"));
        assertTrue(update.executeSyncSql(CREATE, syncConfig("syncSecond")).isSuccess());
        assertEquals(1, tableCount("jdbc:h2:mem:syncSecond_a"));
    }

    /**
     * System.out is captured across failing and succeeding sync calls, single and batch, and
     * restored in finally so later output is unaffected.
     */
    @Test
    void syncSqlKeepsPasswordsOutOfTheOutput() throws Exception {
        Map<String, Object> config = syncConfig("secret");
        config.put("weaver.datasource.syncDatasource.ds1.password", "secretPassword");
        // Pointing the local URL at secret_a makes ds1 equal to the local database, so the skip
        // path is also covered.
        Map<String, Object> local = new HashMap<>(config);
        local.put("spring.datasource.url", "jdbc:h2:mem:secret_a");
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            update.executeSyncSql("SELECT * FROM missing", config);
            update.executeBatchSyncSql(Collections.singletonList("SELECT * FROM missing"), config);
            update.executeSyncSql(CREATE, local);
            update.executeBatchSyncSql(Collections.singletonList(CREATE), local);
        } finally {
            System.setOut(out);
        }
        assertFalse(printed.toString().contains("secretPassword"));
    }

    @Test
    void executeBatchSyncSqlCommitsTheList() throws Exception {
        // Holding this connection first keeps batchSync_a alive and lets a separate session read
        // the row, which shows the batch was committed.
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:batchSync_a", "sa", "")) {
            ShardingResult result = update.executeBatchSyncSql(Arrays.asList(CREATE, "INSERT INTO t VALUES (1)"), syncConfig("batchSync"));
            assertTrue(result.isSuccess());
            assertEquals(1, count(connection, "SELECT COUNT(*) FROM t"));
        }
    }

    /**
     * A failing batch is reported in the result, with the table name in the message, rather than
     * thrown.
     */
    @Test
    void executeBatchSyncSqlReportsAFailingStatement() throws Exception {
        ShardingResult result = update.executeBatchSyncSql(Collections.singletonList("INSERT INTO missing VALUES (1)"), syncConfig("batchSyncFail"));
        assertFalse(result.isSuccess());
        assertTrue(result.getShardingSqlResultList().get(0).getMsg().contains("MISSING"));
    }

    /**
     * After closeAllConn returns true, none of the three databases has table t: closing the cached
     * connections discarded them, and tableCount then opens empty ones.
     */
    @Test
    void closeAllConnClosesTheCachedConnections() throws Exception {
        update.executeShardingSql(CREATE, "flow", shardingConfig("close", 2), false);
        update.executeSyncSql(CREATE, syncConfig("close"));
        assertTrue(update.closeAllConn());
        assertEquals(0, tableCount("jdbc:h2:mem:close_ds0"));
        assertEquals(0, tableCount("jdbc:h2:mem:close_ds1"));
        assertEquals(0, tableCount("jdbc:h2:mem:close_a"));
    }

    /**
     * INSERT, UPDATE and DELETE yield the table name and the tenant_key value in upper case, for
     * example 'abcdefghij' gives ABCDEFGHIJ. CREATE INDEX and CREATE TABLE are checked for the
     * table name only.
     */
    @Test
    void getInfoReadsTableNameAndTenantKey() {
        HashMap<String, String> insert = update.getInfo("INSERT INTO wf_request (id, tenant_key) VALUES (1, 'abcdefghij')");
        assertEquals("wf_request", insert.get("tableName"));
        assertEquals("ABCDEFGHIJ", insert.get("tenantKey"));
        HashMap<String, String> updated = update.getInfo("UPDATE wf_request SET id = 2 WHERE tenant_key = 'abcdefghij'");
        assertEquals("wf_request", updated.get("tableName"));
        assertEquals("ABCDEFGHIJ", updated.get("tenantKey"));
        HashMap<String, String> deleted = update.getInfo("DELETE FROM wf_request WHERE tenant_key = 'abcdefghij' AND id = 1");
        assertEquals("wf_request", deleted.get("tableName"));
        assertEquals("ABCDEFGHIJ", deleted.get("tenantKey"));
        assertEquals("wf_request", update.getInfo("CREATE INDEX idx_tenant ON wf_request (tenant_key)").get("tableName"));
        assertEquals("wf_request", update.getInfo("CREATE TABLE wf_request (id INT)").get("tableName"));
        // For this three-character value getTenantKey returns null.
        assertNull(update.getTenantKey("TENANT_KEY = 'ABC'"));
    }

    /**
     * A key listed in vipKeys maps to the vipMap entry whose list holds it. Any other key gets one
     * of commonDbs, and the same one on every call.
     */
    @Test
    void getDsNameGivesVipKeysTheirDataSourceAndOthersAFixedCommonOne() {
        Map<String, List<String>> vipMap = new HashMap<>();
        vipMap.put("vipDs", Collections.singletonList("vipKey"));
        List<String> vipKeys = Collections.singletonList("vipKey");
        List<String> commonDbs = Arrays.asList("ds0", "ds1");
        assertEquals("vipDs", update.getDsName("vipKey", vipMap, vipKeys, commonDbs));
        String dsName = update.getDsName("otherKey", vipMap, vipKeys, commonDbs);
        assertTrue(commonDbs.contains(dsName));
        assertEquals(dsName, update.getDsName("otherKey", vipMap, vipKeys, commonDbs));
    }
}
