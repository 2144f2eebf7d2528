package com.amazon.dynamodb.exec;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counters of events worth reporting, such as throttled DynamoDB reads.
 */
public enum PrintCounter {
    DynamoDBReadThrottle;

    /**
     * One count per constant for the whole JVM, never reset; readers compare before and after.
     */
    private final AtomicLong count = new AtomicLong();

    public void increment() {
        count.incrementAndGet();
    }

    public long getCount() {
        return count.get();
    }
}
