/*
 * Checks how ShardingEnvironmentConstant turns a table name into the spare table key.
 */
package org.apache.shardingsphere.api.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class ShardingEnvironmentConstantTest {

    @Test
    void setTableSpareNameSetsTheSpareTableKeyFromTheYearAndMonth() {
        // A trailing yyyyMM suffix becomes the first second of that month, so "202303" gives
        // "2023-03-01 00:00:01".
        ShardingEnvironmentConstant.setTableSpareName("wf_request_202303");
        assertEquals("2023-03-01 00:00:01", ShardingEnvironmentConstant.getSpareTableKey().get());
        ShardingEnvironmentConstant.setTableSpareName("wf_request_201912");
        assertEquals("2019-12-01 00:00:01", ShardingEnvironmentConstant.getSpareTableKey().get());
        // A name without that suffix gives "oldTable".
        ShardingEnvironmentConstant.setTableSpareName("wf_request");
        assertEquals("oldTable", ShardingEnvironmentConstant.getSpareTableKey().get());
        // Removing the table name clears the key, so reading it returns null.
        ShardingEnvironmentConstant.removeTableSpareName();
        assertNull(ShardingEnvironmentConstant.getSpareTableKey().get());
    }
}
