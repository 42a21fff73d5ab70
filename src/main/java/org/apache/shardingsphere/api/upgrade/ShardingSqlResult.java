/*
 * Holds one data source's share of a run: whether its statement succeeded, the SQL sent, a
 * dataSourceInfo string that the tests compare with the JDBC URL, and a message that carries the
 * error text when it fails.
 */
package org.apache.shardingsphere.api.upgrade;

public class ShardingSqlResult {

    private boolean success;
    private String shardingSql;
    private String dataSourceInfo;
    private String msg;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getShardingSql() {
        return shardingSql;
    }

    public void setShardingSql(String shardingSql) {
        this.shardingSql = shardingSql;
    }

    public String getDataSourceInfo() {
        return dataSourceInfo;
    }

    public void setDataSourceInfo(String dataSourceInfo) {
        this.dataSourceInfo = dataSourceInfo;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
