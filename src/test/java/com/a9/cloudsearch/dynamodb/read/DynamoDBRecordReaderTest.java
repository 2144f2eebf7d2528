/*
 * Drives DynamoDBRecordReader over a mock holding the employee rows and checks that each row comes
 * once, in key order. It also covers the row limit, a start key given as text, and a split that
 * returns rows after its start key up to and including its end key. For every row, the current key
 * must equal its Name and YOB attributes.
 */
package com.a9.cloudsearch.dynamodb.read;

import static org.junit.Assert.assertEquals;

import com.a9.cloudsearch.dynamodb.DynamoDBClient;
import com.a9.cloudsearch.dynamodb.DynamoDBConstants;
import com.a9.cloudsearch.dynamodb.mock.CustomDynamoDBMock;
import com.a9.cloudsearch.dynamodb.mock.DummyDynamoDBTable;
import com.amazon.dynamodb.key.DynamoDBCompositeKey;
import com.amazon.dynamodb.key.DynamoDBKey;
import com.amazonaws.services.dynamodb.model.AttributeValue;
import com.amazonaws.services.dynamodb.model.Key;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class DynamoDBRecordReaderTest {

    private static final String TABLE = "Employees";

    @Test
    public void readsEveryRowOnceInKeyOrder() throws IOException {
        assertEquals(Arrays.asList("Alice", "Bob", "Carol", "David", "Emma", "Frank", "Grace", "Henry"),
                readNames(new DynamoDBRecordReader(context())));
    }

    @Test
    public void rowsToReadStopsEarly() throws IOException {
        assertEquals(Arrays.asList("Alice", "Bob"),
                readNames(new DynamoDBRecordReader(context(DynamoDBConstants.DDB_NUM_ROWS_TO_READ, "2"))));
    }

    @Test
    public void startKeyReturnsThatItemFirstThenTheRowsAfterIt() throws IOException {
        assertEquals(Arrays.asList("Grace", "Henry"), readNames(new DynamoDBRecordReader(context(
                DynamoDBConstants.DDB_START_HASH_KEY, "Grace", DynamoDBConstants.DDB_START_RANGE_KEY, "1995"))));
    }

    @Test
    public void splitReadsAfterStartKeyUpToAndIncludingEndKey() throws IOException {
        DynamoDBRecordReaderContext context = context();
        // A split's start key is exclusive and its end key inclusive: Bob is skipped, while David,
        // the end key, is kept.
        context.setStartKey(compositeKey("Bob", "1975"));
        context.setEndKey(compositeKey("David", "1968"));
        assertEquals(Arrays.asList("Carol", "David"), readNames(new DynamoDBRecordReader(context)));
    }

    /**
     * A context as DynamoDBSerialReader.getReader builds it for the mock's table.
     */
    private static DynamoDBRecordReaderContext context(String... confPairs) throws IOException {
        CustomDynamoDBMock mock = new CustomDynamoDBMock();
        DummyDynamoDBTable.createDummyDynamoDBTable(mock, TABLE);
        Map<String, String> conf = new HashMap<String, String>();
        conf.put(DynamoDBConstants.INPUT_TABLE_NAME, TABLE);
        // Hash type S and range type N match the table's Name and YOB keys.
        conf.put(DynamoDBConstants.DDB_HASHKEY_TYPE, "S");
        conf.put(DynamoDBConstants.DDB_RANGEKEY_TYPE, "N");
        conf.put(DynamoDBConstants.MAX_MAP_TASKS, "1");
        // Extra arguments come in name-value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < confPairs.length; i += 2) {
            conf.put(confPairs[i], confPairs[i + 1]);
        }
        DynamoDBRecordReaderContext context = new DynamoDBRecordReaderContext();
        context.setClient(new DynamoDBClient(mock));
        context.setConf(conf);
        context.setApproxItemCount(8);
        context.setAverageItemSize(64 * 1024);
        // Ten units with 64 KiB items are the figures IOPSControllerTest rates at a single item
        // per second.
        context.setThroughput(10);
        return context;
    }

    private static DynamoDBCompositeKey compositeKey(String name, String yob) {
        return new DynamoDBCompositeKey(new DynamoDBKey(new AttributeValue().withS(name)),
                new DynamoDBKey(new AttributeValue().withN(yob)));
    }

    /**
     * For each row, checks that the current key is built from the Name and YOB attributes before
     * collecting the name.
     */
    private static List<String> readNames(DynamoDBRecordReader reader) {
        List<String> names = new ArrayList<String>();
        while (reader.nextKeyValue()) {
            Map<String, AttributeValue> item = reader.getCurrentValue().getItem();
            Key key = reader.getCurrentKey();
            assertEquals(item.get("Name"), key.getHashKeyElement());
            assertEquals(item.get("YOB"), key.getRangeKeyElement());
            names.add(item.get("Name").getS());
        }
        return names;
    }
}
