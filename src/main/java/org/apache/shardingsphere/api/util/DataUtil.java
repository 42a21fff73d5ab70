/*
 * Holds process-wide settings in static volatile fields: a SQL display flag and a list of router
 * entries.
 */
package org.apache.shardingsphere.api.util;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataUtil {

    public static volatile boolean sqlShow = false;

    public static volatile List<String> closeMasterSlaveRouterList = new ArrayList<>();

    private final static Logger logger = LoggerFactory.getLogger("sys.sharding.log");

    public List<String> getCloseMasterSlaveRouterList() {
        return closeMasterSlaveRouterList;
    }

    /**
     * Appends only entries not already present, so duplicates are skipped. The list is static, so
     * every instance reads and changes the same list.
     */
    public void setCloseMasterSlaveRouterList(List<String> list) {
        logger.info("closeMasterSlaveRouterList set------------->{}", list);
        for (String str : list) {
            if (!this.getCloseMasterSlaveRouterList().contains(str)) {
                this.getCloseMasterSlaveRouterList().add(str);
            }
        }
    }
}
