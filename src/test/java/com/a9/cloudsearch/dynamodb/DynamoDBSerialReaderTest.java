/*
 * Reads the Employees table end to end through DynamoDBSerialReader.getReader, over HTTPS to
 * DynamoDBServiceStandIn, which is started once for the class from a file of eight employee rows.
 * The tests cover a full read in key order with string and number sets intact, the row limit, a
 * start key, a missing table, and a start hash key given alone.
 */
package com.a9.cloudsearch.dynamodb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.a9.cloudsearch.dynamodb.read.DynamoDBRecordReader;
import com.a9.cloudsearch.dynamodb.stub.DynamoDBServiceStandIn;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.dynamodb.model.AttributeValue;
import com.amazonaws.services.dynamodb.model.ResourceNotFoundException;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs getReader against the stand-in service; surefire's argLine maps the endpoint to it.
 */
public class DynamoDBSerialReaderTest {

    /**
     * The handler in DynamoDBServiceStandIn never looks at request credentials, so dummy keys are
     * enough.
     */
    private static final AWSCredentials CREDS = new BasicAWSCredentials("dummy", "dummy");
    private static final String REGION = "us-east-1";
    private static final String TABLE = "Employees";
    /**
     * Shared by all the tests: started before the first and stopped after the last.
     */
    private static HttpServer service;

    @BeforeClass
    public static void startService() throws IOException {
        service = DynamoDBServiceStandIn.start(TABLE, "TestResources/EmployeeInfo_DynamoDB_table");
    }

    @AfterClass
    public static void stopService() {
        // A delay of 0 stops the server at once and frees its port.
        service.stop(0);
    }

    @Test
    public void readsWholeTableInOrderWithSetsIntact() {
        List<Map<String, AttributeValue>> items = read(
                DynamoDBSerialReader.getReader(CREDS, REGION, TABLE, null, null, 0, 0, 0));
        assertEquals(Arrays.asList("Alice", "Bob", "Carol", "David", "Emma", "Frank", "Grace", "Henry"), names(items));
        // Set attributes must survive the JSON round trip as SS and NS lists.
        assertEquals(Arrays.asList("Java", "SQL"), items.get(0).get("Skills").getSS());
        assertEquals(Arrays.asList("4", "5"), items.get(0).get("Ratings").getNS());
    }

    @Test
    public void rowsToReadStopsEarly() {
        assertEquals(Arrays.asList("Alice", "Bob"),
                names(read(DynamoDBSerialReader.getReader(CREDS, REGION, TABLE, null, null, 0, 2, 0))));
    }

    @Test
    public void startKeyBeginsAtThatItem() {
        assertEquals(Arrays.asList("Grace", "Henry"),
                names(read(DynamoDBSerialReader.getReader(CREDS, REGION, TABLE, "Grace", "1995", 0, 0, 0))));
    }

    @Test
    public void missingTableFailsWithoutRetrying() {
        // Timed to show that the lookup failure is not retried.
        long start = System.currentTimeMillis();
        try {
            DynamoDBSerialReader.getReader(CREDS, REGION, "Missing", null, null, 0, 0, 0);
            fail("getReader found a table that does not exist");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().startsWith("Could not lookup Table Missing"));
            assertTrue(e.getCause() instanceof ResourceNotFoundException);
        }
        // Retrying a lasting failure would take most of the 2-minute window.
        assertTrue(System.currentTimeMillis() - start < 10000);
    }

    @Test
    public void startHashKeyNeedsStartRangeKey() {
        try {
            // A start hash key without a range key is refused before any read, with a message
            // naming startRangeKey.
            DynamoDBSerialReader.getReader(CREDS, REGION, TABLE, "Grace", null, 0, 0, 0);
            fail("getReader started at a hash key without a range key");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("startRangeKey is not specified"));
        }
    }

    /**
     * Drains the reader, keeping only the item maps.
     */
    private static List<Map<String, AttributeValue>> read(DynamoDBRecordReader reader) {
        List<Map<String, AttributeValue>> items = new ArrayList<Map<String, AttributeValue>>();
        while (reader.nextKeyValue()) {
            items.add(reader.getCurrentValue().getItem());
        }
        return items;
    }

    /**
     * Turns items into their Name strings so that order can be compared.
     */
    private static List<String> names(List<Map<String, AttributeValue>> items) {
        List<String> names = new ArrayList<String>();
        for (Map<String, AttributeValue> item : items) {
            names.add(item.get("Name").getS());
        }
        return names;
    }
}
