/*
 * Checks the items-per-second figures that IOPSController derives from capacity, item size and
 * measured use.
 */
package com.amazon.dynamodb;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IOPSControllerTest {

    @Test
    public void scanLimitFollowsCapacityItemSizeAndConsumption() {
        // A size of 0 is raised to 1 KiB, and eventual reads double each unit: 10*2*1024/1024 =
        // 20.
        assertEquals(20, new IOPSController(10, 0, false).getItemsPerSecond());
        // Consistent reads of 2 KiB items: 10*1*1024/2048 = 5.
        assertEquals(5, new IOPSController(10, 2048, true).getItemsPerSecond());

        IOPSController controller = new IOPSController(10, 64 * 1024, false);
        assertEquals(1, controller.getItemsPerSecond());
        // Measured use: 10 units * 4 items / 2.0 consumed = 20; zero figures then leave it
        // unchanged.
        controller.updateItemsPerSecond(4, 2.0);
        assertEquals(20, controller.getItemsPerSecond());
        controller.updateItemsPerSecond(0, 0.0);
        assertEquals(20, controller.getItemsPerSecond());
        controller.updateItemsPerSecond(4096.0);
        assertEquals(5, controller.getItemsPerSecond());
    }
}
