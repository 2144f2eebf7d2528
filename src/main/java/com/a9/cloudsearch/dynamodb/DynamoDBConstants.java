package com.a9.cloudsearch.dynamodb;

/**
 * List of configuration property names and defaults used by the DynamoDB reader.
 */

public class DynamoDBConstants {

    public static final String DYNAMODB_ENDPOINT_PREFIX = "https://dynamodb.";
    public static final String DYNAMODB_ENDPOINT_SUFFIX = ".amazonaws.com";

    // Name of the DynamoDB table to be queried
    public static final String INPUT_TABLE_NAME = "dynamodb.table.name";

    // Read provisioned throughput that can be consumed for this query.
    public static final String READ_THROUGHPUT = "dynamodb.throughput.read";

    // Used to specify the average size of an item in this table, in bytes.
    public static final String AVG_ITEM_SIZE = "dynamodb.item.average.size";

    // Number of items in DynamoDB table
    public static final String ITEM_COUNT = "dynamodb.item.count";

    // The maximum number of map tasks to be used for the M/R job.
    public static final String MAX_MAP_TASKS = "dynamodb.max.map.tasks";

    // Used to specify where in S3 to store the results of the DynamoDB query.
    public static final String S3_OUTPUT_LOCATION = "s3.output.location";

    /**
     * Specifies the number of rows to read in this session.
     */
    public static final String DDB_NUM_ROWS_TO_READ = "dynamodb.rows.to.read";

    /**
     * Maximum time to be used to query.
     */
    public static final String DDB_TIME_TO_READ = "dynamodb.time.to.read";

    /**
     * Starting point for scanning a region of DynamoDB table.
     */
    public static final String DDB_START_HASH_KEY = "dynamodb.start.hashKey";

    /**
     * Starting point for scanning a region of DynamoDB table.
     */
    public static final String DDB_START_RANGE_KEY = "dynamodb.start.rangeKey";

    /**
     * Type of the Hash Key that is used.
     */
    public static final String DDB_HASHKEY_TYPE = "dynamodb.hashKey.type";

    /**
     * Type of the Range Key that is used.
     */
    public static final String DDB_RANGEKEY_TYPE = "dynamodb.rangeKey.type";

    /**
     * Delimiter used for reading the Compound Hash and Range Keys
     */
    public static final String HASH_RANGE_KEYS_DELIMITER = "_";

    /*
	 * Constants for Defaults
	 */

    /**
     * Default percentage of read capacity units to be used for running the read job.
     */
    public static final long DEFAULT_DYNAMODB_READ_PERCENT = 20;

    /**
     * Minimum value of read capacity units either set or passed to client
     */
    public static final long MIN_DYNAMODB_RCU_VALUE = 1;

    /**
     * Number of time to retry DynamoDB specific exceptions
     */
    public static final int DEFAULT_MAX_RETRY_ATTEMPTS = 1;

    /**
     * Key size constraints as per DynamoDB guidelines.
     */
    public static final int HASH_KEY_VALUE_MAX_BYTES = 2048;
    /**
     * Limits are in bytes, not characters, so multi-byte text reaches them sooner.
     */
    public static final int RANGE_KEY_VALUE_MAX_BYTES = 1024;

}
