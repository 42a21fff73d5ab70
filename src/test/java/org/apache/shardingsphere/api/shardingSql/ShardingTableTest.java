/*
 * Checks tenant-to-table routing in ShardingTable, set up through init with a status flag, a shard
 * count, the VIP mapping "vipTenant1:9" and the base table wf_request.
 */
package org.apache.shardingsphere.api.shardingSql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ShardingTableTest {

    private static ShardingTable init(String status, String size) {
        ShardingTable shardingTable = new ShardingTable();
        shardingTable.init(status, size, "vipTenant1:9", "wf_request");
        return shardingTable;
    }

    /**
     * VIP tenants match without regard to case and go to wf_request_9. Twenty other tenants each
     * land on wf_request_0 to wf_request_3, and each gets the same table on a repeat call.
     * Together they use more than one table.
     */
    @Test
    void routesVipTenantsToTheirTableAndOthersOverTheShardedTables() {
        ShardingTable shardingTable = init("true", "4");
        assertEquals("wf_request_9", shardingTable.getShardingShareTable("VIPTENANT1", "wf_request"));
        assertEquals("wf_request_9", shardingTable.getShardingShareTable("viptenant1", "wf_request"));
        Set<String> tables = new HashSet<>();
        for (int i = 0; i < 20; i++) {
            String table = shardingTable.getShardingShareTable("tenant" + i, "wf_request");
            assertTrue(table.matches("wf_request_[0-3]"), table);
            assertEquals(table, shardingTable.getShardingShareTable("tenant" + i, "wf_request"));
            tables.add(table);
        }
        assertTrue(tables.size() > 1, tables.toString());
    }

    /**
     * The table name comes back unchanged when the status is "false", when the count is "1" or not
     * a number, when the tenant key is empty, or when the table is not the configured one.
     */
    @Test
    void leavesTheTableUnchangedWhenNotSharded() {
        assertEquals("wf_request", init("false", "4").getShardingShareTable("tenant1", "wf_request"));
        assertEquals("wf_request", init("true", "1").getShardingShareTable("tenant1", "wf_request"));
        assertEquals("wf_request", init("true", "four").getShardingShareTable("tenant1", "wf_request"));
        ShardingTable shardingTable = init("true", "4");
        assertEquals("wf_request", shardingTable.getShardingShareTable("", "wf_request"));
        assertEquals("wf_other", shardingTable.getShardingShareTable("tenant1", "wf_other"));
    }
}
