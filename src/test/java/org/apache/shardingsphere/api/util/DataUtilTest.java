/*
 * Checks that setCloseMasterSlaveRouterList appends names not already held, after the existing
 * defaults.
 */
package org.apache.shardingsphere.api.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class DataUtilTest {

    @Test
    void setCloseMasterSlaveRouterListAddsEachNameOnce() {
        DataUtil dataUtil = new DataUtil();
        List<String> expected = new ArrayList<>(dataUtil.getCloseMasterSlaveRouterList());
        expected.addAll(Arrays.asList("routerA", "routerB"));
        // routerA appears once even though it is passed twice, and the later call adds nothing
        // because routerB is already held.
        dataUtil.setCloseMasterSlaveRouterList(Arrays.asList("routerA", "routerB", "routerA"));
        dataUtil.setCloseMasterSlaveRouterList(Arrays.asList("routerB"));
        assertEquals(expected, dataUtil.getCloseMasterSlaveRouterList());
    }
}
