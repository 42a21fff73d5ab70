/*
 * Builds one config map with two sharding data sources (ds0, ds1), the spare flag, sync enabled
 * and a local URL, then calls the update API in order: info, sharding DDL, a batch insert, the
 * sync check and sync DDL. It then routes three tenants with ShardingTable and calls closeAllConn
 * last, because the instance keeps its connections open until then.
 */
package org.apache.shardingsphere.example;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.shardingsphere.api.shardingSql.ShardingTable;
import org.apache.shardingsphere.api.upgrade.ShardingResult;
import org.apache.shardingsphere.api.upgrade.ShardingSqlResult;
import org.apache.shardingsphere.api.upgrade.WeaverShardingUpdate;
import org.apache.shardingsphere.api.upgrade.WeaverShardingUpdateImpl;

/**
 * Plays the caller: runs SQL on two H2 in-memory sharding data sources and one sync data source,
 * then routes tenants to their sharded tables.
 */
public class ShardingUpdateExample {

    public static void main(String[] args) throws Exception {
        Map<String, Object> config = new HashMap<>();
        config.put("weaver.datasource.names", "ds0,ds1");
        // With this flag and two names, getShardingInfo returns 1, as the tests assert.
        config.put("weaver.shardingspare.enabled", "true");
        config.put("dc.synchronous.enable", "true");
        // The local URL is ds0's URL, so a sync source at that URL would be skipped. sync1 differs
        // and is used.
        config.put("spring.datasource.url", "jdbc:h2:mem:ds0");
        putDataSource(config, "weaver.datasource.ds0", "jdbc:h2:mem:ds0");
        putDataSource(config, "weaver.datasource.ds1", "jdbc:h2:mem:ds1");
        putDataSource(config, "weaver.datasource.syncDatasource.ds1", "jdbc:h2:mem:sync1");

        WeaverShardingUpdate update = new WeaverShardingUpdateImpl();
        System.out.println("getShardingInfo: " + update.getShardingInfo("flow", config));
        print("executeShardingSql", update.executeShardingSql("CREATE TABLE wf_request (id INT, tenant_key VARCHAR(10))", "flow", config, false));
        // Both inserts run on ds0 and on ds1, so each gets both rows.
        print("executeBatchShardingSql", update.executeBatchShardingSql(Arrays.asList(
                "INSERT INTO wf_request VALUES (1, 'tenant0001')", "INSERT INTO wf_request VALUES (2, 'tenant0002')"), "flow", config, false, null));
        System.out.println("checkOpenSync: " + update.checkOpenSync(config));
        print("executeSyncSql", update.executeSyncSql("CREATE TABLE wf_request (id INT, tenant_key VARCHAR(10))", config));

        ShardingTable shardingTable = new ShardingTable();
        // vipTenant1 routes to wf_request_9, and the other tenants route to one of wf_request_0 to
        // wf_request_3.
        shardingTable.init("true", "4", "vipTenant1:9", "wf_request");
        for (String tenantKey : new String[]{"vipTenant1", "tenant0001", "tenant0002"}) {
            System.out.println("getShardingShareTable " + tenantKey + ": " + shardingTable.getShardingShareTable(tenantKey, "wf_request"));
        }
        // Closing the cached connections also discards the H2 in-memory databases, since nothing
        // else holds them.
        System.out.println("closeAllConn: " + update.closeAllConn());
    }

    /**
     * Every source uses user sa with an empty password.
     */
    private static void putDataSource(Map<String, Object> config, String prefix, String url) {
        config.put(prefix + ".driver-class-name", "org.h2.Driver");
        config.put(prefix + ".url", url);
        config.put(prefix + ".username", "sa");
        config.put(prefix + ".password", "");
    }

    /**
     * Prints the overall flag, then one line per data source reached.
     */
    private static void print(String call, ShardingResult result) {
        System.out.println(call + ": success " + result.isSuccess());
        for (ShardingSqlResult sqlResult : result.getShardingSqlResultList()) {
            System.out.println("  " + sqlResult.getDataSourceInfo() + ": success " + sqlResult.isSuccess());
        }
    }
}
