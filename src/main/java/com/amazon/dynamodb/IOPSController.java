package com.amazon.dynamodb;

/**
 * Works out how many items a scan may ask for so that reads stay within the given capacity units.
 */
public class IOPSController {

    private static final double CAPACITY_UNIT_BYTES = 1024;

    private final long capacityUnits;
    private final boolean consistentRead;
    private int itemsPerSecond;

    public IOPSController(long capacityUnits, double avgItemSize, boolean consistentRead) {
        this.capacityUnits = capacityUnits;
        this.consistentRead = consistentRead;
        updateItemsPerSecond(avgItemSize);
    }

    public int getItemsPerSecond() {
        return itemsPerSecond;
    }

    /**
     * Rates from what a request really consumed; left unchanged when either figure is missing.
     */
    public void updateItemsPerSecond(long itemCount, double consumedCapacityUnits) {
        if (itemCount > 0 && consumedCapacityUnits > 0) {
            // E.g. 10 units with 4 items consuming 2.0 units give 10*4/2 = 20 items.
            setItemsPerSecond(capacityUnits * itemCount / consumedCapacityUnits);
        }
    }

    /**
     * Rates from the item size: a unit reads 1 KiB, or twice that when eventually consistent.
     */
    public void updateItemsPerSecond(double avgItemSize) {
        double readsPerUnit = consistentRead ? 1 : 2;
        // Items under 1 KiB count as 1 KiB: 10 eventually consistent units at size 0 give
        // 10*2*1024/1024 = 20.
        setItemsPerSecond(capacityUnits * readsPerUnit * CAPACITY_UNIT_BYTES
                / Math.max(avgItemSize, CAPACITY_UNIT_BYTES));
    }

    private void setItemsPerSecond(double items) {
        // Never below 1, so a scan always asks for an item; the cast truncates 4.9 to 4.
        itemsPerSecond = (int) Math.max(1, items);
    }
}
