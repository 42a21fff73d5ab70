/*
 * Routes a tenant key to a physical shard table name for one configured logical table. init builds
 * two things: a map of VIP tenant keys pinned to fixed suffixed tables, and a consistent-hash ring
 * over the generated suffixed table names. getShardingShareTable calls check to confirm that init
 * built a ring with more than one shard for the table. It then returns the VIP mapping if there is
 * one, and otherwise the ring's node for the upper-cased key. If init returned early or the size
 * could not be parsed, every lookup returns the shared table unchanged.
 */
package org.apache.shardingsphere.api.shardingSql;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShardingTable {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private Map<String, Integer> cacheSharding;
    private Map<String, ShardingConsistentHash<String>> cacheShardingHash;
    private Map<String, String> vipTenantKeyCache = new HashMap<>();

    public void init(String permissionDataShardingStatus, String permissionDataShardingSize, String permissionDataShardingTableVip, String permissionDataShardingTable) {
        // Sharding is only enabled when the status is exactly "true"; any other value leaves both
        // caches null, so check rejects every lookup.
        if (!"true".equals(permissionDataShardingStatus)) {
            return;
        }
        if (StringUtils.isEmpty(permissionDataShardingStatus) || StringUtils.isEmpty(permissionDataShardingSize)) {
            return;
        }
        // Entries have the form "KEY:suffix"; with table "t", the entry "abc:7" maps "ABC" to
        // "t_7". Entries that do not split into exactly two parts are skipped.
        String[] vipTables = permissionDataShardingTableVip.split(",");
        if (vipTables != null && vipTables.length > 0) {
            for (String vipTable : vipTables) {
                String[] strs = vipTable.split(":");
                if (strs != null && strs.length == 2) {
                    vipTenantKeyCache.put(strs[0].toUpperCase(), permissionDataShardingTable + "_" + strs[1]);
                }
            }
        }
        cacheSharding = new HashMap<>();
        Integer shardingSize = null;
        try {
            shardingSize = Integer.parseInt(permissionDataShardingSize);
            cacheSharding.put(permissionDataShardingTable, shardingSize);
        } catch (Exception e) {
            // Recording size 1 and returning before any ring is built makes check reject this
            // table, so lookups fall back to the shared table.
            cacheSharding.put(permissionDataShardingTable, 1);
            logger.warn("缓存分表数据异常,shardingTable: " + permissionDataShardingTable + ", shardingSize: " + permissionDataShardingSize, e);
            return;
        }
        Set<String> nodes = new HashSet<>();
        // Generates one node per shard; a size of 4 yields t_0, t_1, t_2 and t_3.
        for (int j = 0; j < shardingSize; j++) {
            nodes.add(permissionDataShardingTable + "_" + j);
        }
        ShardingConsistentHash<String> consistentHash = new ShardingConsistentHash<>(new ShardingHashFunction(), 3, nodes);

        // The size and ring maps are rebuilt on each init, so only the last table passed is
        // routed, while VIP entries accumulate across calls.
        cacheShardingHash = new HashMap<>();
        cacheShardingHash.put(permissionDataShardingTable, consistentHash);
    }

    public String getShardingShareTable(String tenantKey, String shareTable) {
        if (!check(tenantKey, shareTable)) {
            return shareTable;
        }

        // VIP租户的key以大写形式缓存
        tenantKey = tenantKey.toUpperCase();
        String shareTableAfter = vipTenantKeyCache.get(tenantKey);
        if (StringUtils.isNotEmpty(shareTableAfter)) {
            return shareTableAfter;
        }
        return cacheShardingHash.get(shareTable).get(tenantKey);
    }

    /**
     * Returns true only when both keys are non-empty, the table has a recorded size above 1 and a
     * ring exists for it.
     */
    private boolean check(String tenantKey, String shareTable) {
        if (StringUtils.isEmpty(tenantKey) || StringUtils.isEmpty(shareTable)) {
            return false;
        }
        if (cacheSharding == null || cacheSharding.isEmpty()) {
            return false;
        }
        Integer shardingSize = cacheSharding.get(shareTable);
        if (shardingSize == null || shardingSize <= 1) {
            return false;
        }
        if (cacheShardingHash == null || cacheShardingHash.isEmpty()) {
            return false;
        }
        ShardingConsistentHash shardingConsistentHash = cacheShardingHash.get(shareTable);
        if(shardingConsistentHash == null){
            return false;
        }
        return true;
    }


}
