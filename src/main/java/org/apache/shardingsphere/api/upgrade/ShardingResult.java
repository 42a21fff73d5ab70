/*
 * Carries the outcome of running SQL through the update API: an overall success flag, the SQL
 * text, an int type and one ShardingSqlResult per data source reached. It has plain getters and
 * setters with no checks.
 */
package org.apache.shardingsphere.api.upgrade;

import java.util.List;

public class ShardingResult {

    /**
     * As a boolean field it reads false until a setter runs.
     */
    private boolean success;
    private String sql;
    private int type;
    /**
     * This stays null until set, so callers that loop over it need a setter to have run first.
     */
    private List<ShardingSqlResult> shardingSqlResultList;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public List<ShardingSqlResult> getShardingSqlResultList() {
        return shardingSqlResultList;
    }

    public void setShardingSqlResultList(List<ShardingSqlResult> shardingSqlResultList) {
        this.shardingSqlResultList = shardingSqlResultList;
    }
}
