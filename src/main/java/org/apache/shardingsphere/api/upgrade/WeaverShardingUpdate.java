/*
 * Declares the operations for computing sharding SQL and running it, single or batched, against a
 * named server using a configuration map. Execution can roll back, can take a per-key switch map,
 * and has a sync variant guarded by checkOpenSync. closeAllConn releases connections.
 */
package org.apache.shardingsphere.api.upgrade;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface WeaverShardingUpdate {
    public int getShardingSql(Map<String, Object> serverConfig);

    /**
     * Unlike the int-returning overload, this takes the SQL text and returns results keyed by
     * string as ShardingTarget values.
     */
    public Map<String, ShardingTarget> getShardingSql(String sql, Map<String, Object> serverConfig);

    public int getShardingInfo(String serverName, Map<String, Object> serverConfig);

    public ShardingResult executeShardingSql(String sql, String serverName, Map<String, Object> serverConfig, boolean isRollback) throws Exception;
    
    public ShardingResult executeShardingSql(String sql, String serverName, Map<String, Object> serverConfig, boolean isRollback,Map<String, HashMap<String, String>> dBSwitchMap) throws Exception;
    
    public ShardingResult executeBatchShardingSql(List<String> sqlList, String serverName, Map<String, Object> serverConfig, boolean isRollback, Map<String, HashMap<String, String>> dBSwitchMap) throws Exception;
    
    public boolean checkOpenSync(Map<String, Object> serverConfig);
    
    ShardingResult executeSyncSql(String sql, Map<String, Object> serverConfig) throws Exception;

    public boolean closeAllConn();

    public ShardingResult executeBatchSyncSql(List<String> sqlList, Map<String, Object> serverConfig) throws Exception;
}
