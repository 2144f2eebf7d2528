/*
 * Wraps an AWS SDK DynamoDB client so that describing a table, reading one item and scanning one
 * page each run as a Callable through a DynamoDBFibonacciRetryer, whose retry window is counted in
 * minutes. Either constructor sets up both the SDK client and the retryer. The configuration
 * constructor also sets the endpoint and limits the SDK's own error retries, beneath the retryer.
 * Callers use describeTable, getItem and scanTable, then call close, which shuts the SDK client
 * down.
 */
package com.a9.cloudsearch.dynamodb;

import com.amazon.dynamodb.exec.PrintCounter;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.services.dynamodb.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodb.model.DescribeTableRequest;
import com.amazonaws.services.dynamodb.model.DescribeTableResult;
import com.amazonaws.services.dynamodb.model.GetItemRequest;
import com.amazonaws.services.dynamodb.model.GetItemResult;
import com.amazonaws.services.dynamodb.model.Key;
import com.amazonaws.services.dynamodb.model.ScanRequest;
import com.amazonaws.services.dynamodb.model.ScanResult;
import com.amazonaws.services.dynamodb.model.TableDescription;

import java.util.concurrent.Callable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.Duration;

/**
 * Wrapper Class that wraps DynamoDB client calls. The class invokes DynamoDB APIs
 * through {@link DynamoDBFibonacciRetryer}, which runs each call with retries.
 */
public class DynamoDBClient {

    /**
     * The retryer is not final because initConfigurations replaces it after the configuration
     * constructor has assigned dynamoDB.
     */
    private static final Log log = LogFactory.getLog(DynamoDBClient.class);
    private final AmazonDynamoDBClient dynamoDB;
    private DynamoDBFibonacciRetryer retryer;

    /**
     * Uses the given SDK client as is, without setting its endpoint, with a retry window of
     * DEFAULT_RETRY_DURATION minutes (2).
     */
    public DynamoDBClient(AmazonDynamoDBClient client) {
        this.dynamoDB = client;
        retryer = new DynamoDBFibonacciRetryer(Duration.standardMinutes(
                DynamoDBClientConfiguration.DEFAULT_RETRY_DURATION));
    }

    public DynamoDBClient(DynamoDBClientConfiguration conf) {
        if (conf == null) {
            throw new IllegalArgumentException("DynamoDBClientConfiguration is null!");
        }
        // The SDK client retries an error at most DEFAULT_MAX_RETRY_ATTEMPTS (1) times on its own;
        // any longer recovery is left to the retryer built in initConfigurations.
        ClientConfiguration clientConfig = new ClientConfiguration().withMaxErrorRetry(DynamoDBConstants.DEFAULT_MAX_RETRY_ATTEMPTS);
        dynamoDB = new AmazonDynamoDBClient(conf.getAWSCredentials(), clientConfig);
        // Must run after dynamoDB is assigned, because it sets the endpoint on that client.
        initConfigurations(conf);
    }

    private void initConfigurations(DynamoDBClientConfiguration conf) {
        String endpoint = conf.getEndpoint();
        log.info("Connecting to DynamoDB endpoint [ " + endpoint + " ]");
        dynamoDB.setEndpoint(endpoint);
        // getRetryDuration is a count of minutes, so a value of 3 gives a three-minute retry
        // window.
        this.retryer = new DynamoDBFibonacciRetryer(Duration.standardMinutes(conf.getRetryDuration()));
    }

    /**
     * @param tableName Table to be described
     * @return a TableDescription representing the table. Throws a RuntimeException
     * when the table cannot be looked up
     */
    public TableDescription describeTable(final String tableName) {
        final DescribeTableRequest describeTablesRequest =
                new DescribeTableRequest().withTableName(tableName);
        // Any exception thrown while running the retried call is rethrown as a RuntimeException
        // that names the table, whereas getItem and scanTable let exceptions pass through
        // unwrapped.
        try {
            // Passes null as the retryer's second argument, while both read calls pass
            // PrintCounter.DynamoDBReadThrottle.
            return retryer.runWithRetry(new Callable<DescribeTableResult>() {
                @Override
                public DescribeTableResult call() {
                    DescribeTableResult result = dynamoDB.describeTable(describeTablesRequest);
                    log.debug("Describe Table Output: " + result);
                    return result;
                }
            }, null).getTable();
        } catch (Exception e) {
            throw new RuntimeException("Could not lookup Table " + tableName + " in DynamoDB.", e);
        }
    }

    /**
     * @param tableName Table to be queried
     * @param key       Key of the Item to be retrieved
     * @return Result containing the returned item
     */
    public GetItemResult getItem(final String tableName, final Key key) {
        final GetItemRequest getItemRequest = new GetItemRequest().withKey(key)
                .withTableName(tableName);
        // The request is built once, outside the Callable, so every retry sends the same table and
        // key.
        return retryer.runWithRetry(new Callable<GetItemResult>() {
            @Override
            public GetItemResult call() {
                log.debug("Executing DynanoDB Get Item: " + getItemRequest);
                return dynamoDB.getItem(getItemRequest);
            }
        }, PrintCounter.DynamoDBReadThrottle);
    }

    /**
     * @param tableName Table to be queried
     * @return Result containing the returned items
     */
    public ScanResult scanTable(final String tableName, final Key exclusiveStartKey,
                                final int limit) {
        // A null exclusiveStartKey starts at the beginning of the table; passing the last
        // evaluated key of a previous ScanResult continues from there, and limit caps the items
        // evaluated in this one page.
        final ScanRequest scanRequest = new ScanRequest(tableName).withExclusiveStartKey(exclusiveStartKey)
                .withLimit(limit);
        return retryer.runWithRetry(new Callable<ScanResult>() {
            @Override
            public ScanResult call() {
                log.debug("Executing DynamoDB Scan: " + scanRequest);
                return dynamoDB.scan(scanRequest);
            }
        }, PrintCounter.DynamoDBReadThrottle);
    }

    public void close() {
        // dynamoDB is null only when the first constructor was given null; after shutdown the SDK
        // client's resources are released and this instance should not be used again.
        if (dynamoDB != null) {
            dynamoDB.shutdown();
        }
    }
}
