package org.apache.shardingsphere.api.upgrade;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface WeaverShardingUpdate {
    public int getShardingSql(Map<String, Object> params);

    public Map<String, ShardingTarget> getShardingSql(String type, Map<String, Object> params);

    public int getShardingInfo(String type, Map<String, Object> params);

    public ShardingResult executeShardingSql(String type, String sql, Map<String, Object> params, boolean isPrepare) throws Exception;
    
    public ShardingResult executeShardingSql(String type, String sql, Map<String, Object> params, boolean isPrepare,Map<String, HashMap<String, String>> oldTableSpareMap) throws Exception;
    
    public ShardingResult executeBatchShardingSql(List<String> sqls, String type, Map<String, Object> params, boolean isPrepare, Map<String, HashMap<String, String>> mapList) throws Exception;
    
    public boolean checkOpenSync(Map<String, Object> params);
    
    ShardingResult executeSyncSql(String sql, Map<String, Object> params) throws Exception;

    public boolean closeAllConn();

    public ShardingResult executeBatchSyncSql(List<String> sqls, Map<String, Object> params) throws Exception;
}
