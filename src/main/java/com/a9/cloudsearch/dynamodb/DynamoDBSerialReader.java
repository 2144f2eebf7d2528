package com.a9.cloudsearch.dynamodb;

import com.a9.cloudsearch.dynamodb.read.DynamoDBRecordReader;
import com.a9.cloudsearch.dynamodb.read.DynamoDBRecordReaderContext;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.services.dynamodb.model.TableDescription;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Performs data extraction from DynamoDB in one go.
 * The reader could be used in 2 modes.
 * 1. Entire Table Scan
 * 2. Range Scan - Specify one or more of the following parameters
 * a. Start Hash Key
 * b. Start RangeKey
 * c. Number of Rows to read
 * d. Maximum Time for which the read is allowed to run
 */
public class DynamoDBSerialReader {
    private static final Log log = LogFactory.getLog(DynamoDBSerialReader.class);

    /**
     * Method to get the reader to open an iterative connection.
     *
     * @param creds              Pass a {@link AWSCredentials} instance for performing secure mode
     *                           operations.
     * @param region             region of the DynamoDB table
     * @param tableName          name of the DynamoDB table to be read from
     * @param startHashKey       Scan Start point will be set to the Record with this hashKey.
     * @param startRangeKey      Scan Start point will be set to the Record starting from this
     *                           range key -
     *                           using this in conjunction with startHashKey will lead to Random
     *                           point in the Key Space
     * @param dynamodbReadPercent Percentage of Read units allocated for DynamoDB table to be used.
     *                            Values of zero or less fall back to
     *                            {@link DynamoDBConstants#DEFAULT_DYNAMODB_READ_PERCENT}
     * @param numOfRowsToRead    Number of Rows to Read from the table. Zero or less means no restrictions
     * @param timeToRead         Time for which reader should be active.
     *                           Zero or less means that Reader will not be time restricted
     * @return {@link DynamoDBRecordReader}
     * <p/>
     * <p/>
     * This method will attempt to setup a serial reader on the DynamoDB table
     * and read the data in a iterative fashion. In case of errors,
     * implementers are expected to handle reader re-creation with proper start
     * key and time allocation to derive determinism.
     */
    public static DynamoDBRecordReader getReader(AWSCredentials creds, String region, String tableName,
                                                 String startHashKey, String startRangeKey, float dynamodbReadPercent,
                                                 long numOfRowsToRead, long timeToRead) {

        // The region is used as given; a null region yields the text "null" in the host name
        // rather than an error.
        String endpoint = DynamoDBConstants.DYNAMODB_ENDPOINT_PREFIX + region
                + DynamoDBConstants.DYNAMODB_ENDPOINT_SUFFIX;
        // validate() in the configuration rejects bad credentials here, before any table lookup.
        DynamoDBClient client = new DynamoDBClient(new DynamoDBClientConfiguration(
                endpoint, creds));

        Map<String, String> conf = new HashMap<String, String>();
        // Limits of zero or less are left out of conf entirely, which the reader treats as
        // unrestricted.
        if (numOfRowsToRead > 0) {
            conf.put(DynamoDBConstants.DDB_NUM_ROWS_TO_READ, String.valueOf(numOfRowsToRead));
        }

        if (timeToRead > 0) {
            conf.put(DynamoDBConstants.DDB_TIME_TO_READ, String.valueOf(timeToRead));
        }

        // Start keys are only recorded when given; null means scan from the start of the table.
        if (startHashKey != null) {
            conf.put(DynamoDBConstants.DDB_START_HASH_KEY, startHashKey);
        }

        if (startRangeKey != null) {
            conf.put(DynamoDBConstants.DDB_START_RANGE_KEY, startRangeKey);
        }

        // Calls describeTable, so a missing table or exhausted retries surfaces here as a
        // RuntimeException, after the client is shut down.
        try {
            setInputTableDetails(tableName, dynamodbReadPercent, conf, client);
        } catch (RuntimeException e) {
            client.close();
            throw e;
        }

        // Hard Code that there is only one mapper in place
        conf.put(DynamoDBConstants.MAX_MAP_TASKS, String.valueOf(1));

        DynamoDBRecordReaderContext context = buildContext(conf, client);
        return new DynamoDBRecordReader(context);
    }

    private static void setInputTableDetails(String tableName,
                                             float dynamodbReadPercent, Map<String, String> conf,
                                             DynamoDBClient client) {

        conf.put(DynamoDBConstants.INPUT_TABLE_NAME,
                tableName);
        TableDescription description = client.describeTable(tableName);
        log.debug("Table description for table " + tableName + " is "
                + description);

        String hashKeyType = description.getKeySchema().getHashKeyElement()
                .getAttributeType();
        conf.put(DynamoDBConstants.DDB_HASHKEY_TYPE, hashKeyType);

        // Tables with only a hash key have no range key element, so DDB_RANGEKEY_TYPE stays
        // absent.
        if (description.getKeySchema().getRangeKeyElement() != null) {
            String rangeKeyType = description.getKeySchema()
                    .getRangeKeyElement().getAttributeType();
            conf.put(DynamoDBConstants.DDB_RANGEKEY_TYPE, rangeKeyType);
        }

        long itemCount = description.getItemCount();
        long readTPS = description.getProvisionedThroughput()
                .getReadCapacityUnits();
        // Stays 0 for an empty table to avoid dividing by zero; e.g. 10,000 bytes over 40 items
        // gives 250.0.
        double averageItemSize = 0;
        if (itemCount > 0) {
            averageItemSize = (double) description.getTableSizeBytes()
                    / itemCount;
        }
        conf.put(DynamoDBConstants.AVG_ITEM_SIZE,
                String.valueOf(averageItemSize));
        conf.put(DynamoDBConstants.ITEM_COUNT, String.valueOf(itemCount));

        // If this value is zero or less, then throughput is set to default read
        // throughput percent.
        if (dynamodbReadPercent <= 0.0f) {
            // Integer arithmetic truncates: 20% of 12 units is 240 / 100 = 2.
            long defaultReadTPS = (DynamoDBConstants.DEFAULT_DYNAMODB_READ_PERCENT * readTPS) / 100;
            // Small tables would otherwise truncate to 0, e.g. 20% of 4 units, so a floor of 1
            // keeps reads going.
            if (defaultReadTPS < DynamoDBConstants.MIN_DYNAMODB_RCU_VALUE) {
                defaultReadTPS = DynamoDBConstants.MIN_DYNAMODB_RCU_VALUE;
            }

            log.info("Setting read throughput to 20% of value configured for the table: "
                    + defaultReadTPS);
            conf.put(DynamoDBConstants.READ_THROUGHPUT,
                    String.valueOf(defaultReadTPS));
        } else if (dynamodbReadPercent >= 100.0f) {
            // If this value is >= 100%, then allow the job to take all possible
            // read capacity units for that table
            if (readTPS < DynamoDBConstants.MIN_DYNAMODB_RCU_VALUE) {
                // Guards against a table reporting fewer than one read unit.
                readTPS = DynamoDBConstants.MIN_DYNAMODB_RCU_VALUE;
            }

            conf.put(DynamoDBConstants.READ_THROUGHPUT,
                    String.valueOf(readTPS));
            log.info("Setting read throughput to the maximum value configured for the table: "
                    + readTPS);
        } else {
            // Otherwise set it to the value indicated by the user
            long readThroughPut = (long) ((dynamodbReadPercent * readTPS) / 100);
            // Any percentage that truncates to 0, e.g. 5% of 10 units, is raised to 1.
            if (readThroughPut < DynamoDBConstants.MIN_DYNAMODB_RCU_VALUE) {
                readThroughPut = DynamoDBConstants.MIN_DYNAMODB_RCU_VALUE;
            }

            conf.put(DynamoDBConstants.READ_THROUGHPUT,
                    String.valueOf(readThroughPut));
        }

    }

    /**
     * Use a Context Builder Pattern to encapsulate all arguments into one class
     * There are some mandatory options, some defaults and few optional
     * parameters
     *
     * @param conf   Defines the Input Split Configuration
     * @param client The active DynamoDB Client, pointing to the correct endpoint.
     * @return {@link DynamoDBRecordReaderContext}
     */
    private static DynamoDBRecordReaderContext buildContext(
            Map<String, String> conf, DynamoDBClient client) {
        DynamoDBRecordReaderContext cont = new DynamoDBRecordReaderContext();

        // Following entities are mandatory for proper initialization of the
        // {@link RecordReader}
        if (conf.get(DynamoDBConstants.ITEM_COUNT) != null) {
            cont.setApproxItemCount(Long
                    .parseLong(conf.get(DynamoDBConstants.ITEM_COUNT)));
        }
        cont.setClient(client);
        // The reader receives the same map, including keys that are not copied into typed fields,
        // such as start keys and limits.
        cont.setConf(conf);

        // Following parameters have defaults
        if (conf.get(DynamoDBConstants.AVG_ITEM_SIZE) != null) {
            cont.setAverageItemSize(Double.parseDouble(conf
                    .get(DynamoDBConstants.AVG_ITEM_SIZE)));
        }
        if (conf.get(DynamoDBConstants.READ_THROUGHPUT) != null) {
            cont.setThroughput(Long.parseLong(conf
                    .get(DynamoDBConstants.READ_THROUGHPUT)));
        }

        return cont;
    }

}
