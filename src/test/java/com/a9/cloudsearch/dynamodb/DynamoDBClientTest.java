/*
 * Runs DynamoDBClient against CustomDynamoDBMock subclasses whose first calls fail, checking which
 * failures are retried and which add to the DynamoDBReadThrottle counter. It also checks that a
 * missing table fails fast, and the last test drives DynamoDBFibonacciRetryer on its own. Counter
 * checks compare with a count read just before the call, because PrintCounter values are shared by
 * the whole JVM and other tests may have raised them.
 */
package com.a9.cloudsearch.dynamodb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.a9.cloudsearch.dynamodb.mock.CustomDynamoDBMock;
import com.a9.cloudsearch.dynamodb.mock.DummyDynamoDBTable;
import com.amazon.dynamodb.exec.PrintCounter;
import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.dynamodb.model.AttributeValue;
import com.amazonaws.services.dynamodb.model.GetItemRequest;
import com.amazonaws.services.dynamodb.model.GetItemResult;
import com.amazonaws.services.dynamodb.model.Key;
import com.amazonaws.services.dynamodb.model.ProvisionedThroughputExceededException;
import com.amazonaws.services.dynamodb.model.ResourceNotFoundException;
import com.amazonaws.services.dynamodb.model.ScanRequest;
import com.amazonaws.services.dynamodb.model.ScanResult;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.joda.time.Duration;
import org.junit.Test;

public class DynamoDBClientTest {

    private static final String TABLE = "Employees";

    @Test
    public void throttledReadIsRetriedAndCounted() throws IOException {
        CustomDynamoDBMock mock = new CustomDynamoDBMock() {
            // Counts calls to this mock only, so the first two fail and the third reaches the
            // loaded rows.
            private int calls;

            @Override
            public GetItemResult getItem(GetItemRequest request) {
                calls++;
                if (calls == 1) {
                    // The two throttle forms that isRetryable accepts: this typed exception, and
                    // below it a plain service exception carrying the ThrottlingException error
                    // code.
                    throw new ProvisionedThroughputExceededException("slow down");
                } else if (calls == 2) {
                    AmazonServiceException throttled = new AmazonServiceException("slow down");
                    throttled.setErrorCode("ThrottlingException");
                    throw throttled;
                }
                return super.getItem(request);
            }
        };
        // Loads the employee rows so that the third try can find Bob.
        DummyDynamoDBTable.createDummyDynamoDBTable(mock, TABLE);
        long before = PrintCounter.DynamoDBReadThrottle.getCount();

        GetItemResult result = new DynamoDBClient(mock).getItem(TABLE,
                new Key(new AttributeValue().withS("Bob"), new AttributeValue().withN("1975")));

        assertEquals("Sales", result.getItem().get("Department").getS());
        // Both throttled tries are counted, hence before + 2.
        assertEquals(before + 2, PrintCounter.DynamoDBReadThrottle.getCount());
    }

    @Test
    public void serverErrorAndLostAnswerAreRetriedUncounted() throws IOException {
        CustomDynamoDBMock mock = new CustomDynamoDBMock() {
            private int calls;

            @Override
            public ScanResult scan(ScanRequest request) {
                calls++;
                if (calls == 1) {
                    AmazonServiceException serverError = new AmazonServiceException("unavailable");
                    // Retried because 503 is a 5xx status; the client exception on the next call
                    // stands for a lost connection. Neither one is a throttle.
                    serverError.setStatusCode(503);
                    throw serverError;
                } else if (calls == 2) {
                    throw new AmazonClientException("connection reset");
                }
                return super.scan(request);
            }
        };
        DummyDynamoDBTable.createDummyDynamoDBTable(mock, TABLE);
        long before = PrintCounter.DynamoDBReadThrottle.getCount();

        ScanResult result = new DynamoDBClient(mock).scanTable(TABLE, null, 3);

        assertEquals(3, result.getItems().size());
        // The count is unchanged: server and connection failures are retried without being counted
        // as throttles.
        assertEquals(before, PrintCounter.DynamoDBReadThrottle.getCount());
    }

    @Test
    public void missingTableFailsAtOnce() {
        // No table is created on this mock, so looking up Missing has to fail.
        DynamoDBClient client = new DynamoDBClient(new CustomDynamoDBMock());
        long start = System.currentTimeMillis();
        try {
            client.describeTable("Missing");
            fail("describeTable found a table that does not exist");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().startsWith("Could not lookup Table Missing"));
            assertTrue(e.getCause() instanceof ResourceNotFoundException);
        }
        // The one-second bound checks that the failure came back without a retry wait, whose first
        // step alone is a second.
        assertTrue(System.currentTimeMillis() - start < 1000);
    }

    @Test
    public void retryerGivesUpWhenTheFirstWaitOutlastsItsWindow() {
        // An array, so that the anonymous Callable can change the count.
        final int[] calls = {0};
        try {
            // The 500 ms window is shorter than the first 1 s wait, so the throttle is rethrown
            // after one try. Being unchecked, it arrives unwrapped; the null counter is allowed.
            new DynamoDBFibonacciRetryer(Duration.millis(500)).runWithRetry(new Callable<Object>() {
                @Override
                public Object call() {
                    calls[0]++;
                    throw new ProvisionedThroughputExceededException("slow down");
                }
            }, null);
            fail("the retryer answered a call that always fails");
        } catch (ProvisionedThroughputExceededException expected) {
            assertEquals(1, calls[0]);
        }
    }
}
