/*
 * Streams items from a DynamoDB table, or from one key range of it, one at a time through
 * nextKeyValue, getCurrentKey and getCurrentValue. The constructor takes the client, table name,
 * throughput, item estimates and key bounds from a DynamoDBRecordReaderContext. An optional
 * configured start item is fetched once with getItem before paging begins. Each page comes from
 * scan, which continues from lastKey, spaces requests through verifyInterval, and lets the
 * IOPSController set the page limit from the capacity that pages consumed. hasItem takes buffered
 * items one by one and stops the split once a key passes endKey, while optional row-count and time
 * limits can end reading early.
 */
package com.a9.cloudsearch.dynamodb.read;

import com.a9.cloudsearch.dynamodb.DynamoDBClient;
import com.a9.cloudsearch.dynamodb.DynamoDBConstants;
import com.a9.cloudsearch.dynamodb.DynamoDBItem;
import com.amazon.dynamodb.DynamoDBUtil;
import com.amazon.dynamodb.IOPSController;
import com.amazon.dynamodb.key.DynamoDBCompositeKey;
import com.amazon.dynamodb.key.DynamoDBKey;
import com.amazonaws.services.dynamodb.model.AttributeValue;
import com.amazonaws.services.dynamodb.model.GetItemResult;
import com.amazonaws.services.dynamodb.model.Key;
import com.amazonaws.services.dynamodb.model.KeySchema;
import com.amazonaws.services.dynamodb.model.ScanResult;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class DynamoDBRecordReader {
    private static final Log log = LogFactory.getLog(DynamoDBRecordReader.class);
    protected DynamoDBClient client;
    protected String tableName;
    /**
     * Buffer for the current page; it is null until the first getItem or scan, and hasItem removes
     * from its head, so an empty list means the page is used up.
     */
    protected List<Map<String, AttributeValue>> items;
    /**
     * Start item parsed from configuration; nextKeyValue fetches it with getItem on the first call
     * and then clears it.
     */
    protected Key startKey;
    /**
     * Key the next scan continues from; a scan that returns null here means no more pages remain.
     */
    protected Key lastKey;
    /**
     * Inclusive upper bound of this reader's split, or null to read to the end of the table.
     */
    protected DynamoDBCompositeKey endKey;
    protected KeySchema schema;
    
    /**
     * Approximate item count used as the progress denominator; printProgress raises it once more
     * items than that have been read.
     */
    protected long totalItemCount;
    protected long readItemCount;    
    protected static final long PRINT_PROGRESS_INCREMENT = 10;
    /**
     * Read count at which the next progress line is logged; it moves up by ten each time.
     */
    protected long printProgressCount = PRINT_PROGRESS_INCREMENT;
    
    // Metrics fields
    protected long scanCount;
    private long initTime;
    protected long lastScanTime;
    protected static final long DEFAULT_SCAN_INTERVAL = 1000L;
    /**
     * Minimum milliseconds between requests, recomputed after each scan by updateIopsController.
     */
    protected long scanInterval = DEFAULT_SCAN_INTERVAL;
    protected static final long PRINT_COUNT_INCREMENT = 5;
    /**
     * Scan count that must be exceeded before the next scan summary is logged, so the first
     * summary comes before the seventh scan and then every five scans.
     */
    protected long nextPrintCount = PRINT_COUNT_INCREMENT;
    protected long maxReadCapacityUnits;
    protected double avgItemSize;
    
    /**
     * Sets the per-request item limit from the read throughput and average item size, and is
     * updated from the capacity each request consumed.
     */
    protected IOPSController iopsController;
    
    // Only used when dynamodb.max.map.tasks is 1
    // Used to limit the number of rows to read
    protected long rowsToRead = 0;
    // Used to limit the time to read the data
    private long timeToRead = 0;
    // Dynamo DB Util
    private final DynamoDBUtil util = new DynamoDBUtil();
    
    // Item read from DynamoDB
    private DynamoDBItem ddbItem;
    /**
     * Key of ddbItem, built from its attributes through the table's key schema.
     */
    private Key ddbKey;
    
    /**
     * 
     * Create a record reader from the given context
     * 
     */
    public DynamoDBRecordReader(DynamoDBRecordReaderContext context) {
        
        client = context.getClient();
        Map<String, String> conf = context.getConf();
        tableName = conf.get(DynamoDBConstants.INPUT_TABLE_NAME);
        avgItemSize = context.getAverageItemSize();
        totalItemCount = context.getApproxItemCount();
        maxReadCapacityUnits = context.getThroughput();
        // hasItem needs the key schema to build each item's key for the endKey comparison.
        schema = client.describeTable(tableName).getKeySchema();
        
        initTime = new DateTime(DateTimeZone.UTC).getMillis();
        lastScanTime = 0L;
        readItemCount = 0;
        scanCount = 0;
        printProgressCount = PRINT_PROGRESS_INCREMENT;
    
        iopsController = new IOPSController(maxReadCapacityUnits, avgItemSize, false);
        
        // Set the rowsToRead and timeToRead. 
        // These configs are only used if the total mappers are 1.  
        if ((conf.get(DynamoDBConstants.MAX_MAP_TASKS) != null) &&
                (Integer.parseInt(conf.get(DynamoDBConstants.MAX_MAP_TASKS)) == 1)) {
            if (conf.get(DynamoDBConstants.DDB_NUM_ROWS_TO_READ) != null) {
                this.rowsToRead = Long.parseLong(conf.get(DynamoDBConstants.DDB_NUM_ROWS_TO_READ));
                log.info("Rows to read = " + this.rowsToRead);
            }
            if (conf.get(DynamoDBConstants.DDB_TIME_TO_READ) != null) {
                this.timeToRead = Long.parseLong(conf.get(DynamoDBConstants.DDB_TIME_TO_READ));
                log.info("Time to read = " + this.timeToRead);
            }
        }
       
        extractStartKey(conf);
        // lastKey is always null at this point, so the context's start key becomes where the first
        // scan resumes; a configured start key later replaces it in getItem.
        if (null == lastKey && context.getStartKey() != null) {
            lastKey = context.getStartKey().getKey();
        }
        endKey = context.getEndKey();
        
        log.debug("Read Throughput: " + context.getThroughput() + 
                ", Approximate item count per mapper: " + totalItemCount +
                ", Number of items per scan: " + iopsController.getItemsPerSecond());
    }

    /**
     * Leaves every field unset; client, schema and the IOPS controller stay null unless assigned
     * elsewhere.
     */
    public DynamoDBRecordReader() {
    }

    /**
     * Builds startKey from the configured hash key value and type, adding a range element when a
     * range key type is configured; with no hash key value startKey stays null.
     */
    private void extractStartKey(Map<String, String> conf) {
        //Extract startKey
        String startHashKeyValue = conf.get(DynamoDBConstants.DDB_START_HASH_KEY);
        if (StringUtils.isNotEmpty(startHashKeyValue)) {
            String hashKeyType = conf.get(DynamoDBConstants.DDB_HASHKEY_TYPE);
            DynamoDBKey startHashKey = util.stringToDynamoDBKey(hashKeyType, startHashKeyValue);
            Key startKey = new Key();
            startKey.setHashKeyElement(startHashKey.getAttribute());
            
            String rangeKeyType = conf.get(DynamoDBConstants.DDB_RANGEKEY_TYPE);
            if(rangeKeyType != null) {
                String startRangeKeyValue = conf.get(DynamoDBConstants.DDB_START_RANGE_KEY);
                // A range-keyed table needs both parts of the key, so a missing range value fails
                // at construction.
                if(!StringUtils.isNotEmpty(startRangeKeyValue)){
                    throw new RuntimeException("DynamoDB table has rangeKey type as "+rangeKeyType+". But startRangeKey is not specified.");
                }
                DynamoDBKey startRangeKey = util.stringToDynamoDBKey(rangeKeyType, startRangeKeyValue);
                startKey.setRangeKeyElement(startRangeKey.getAttribute());
            }
            this.startKey = startKey;
        }
    }
    
    /**
     * @return true if a key/value pair was found
     */
    public boolean nextKeyValue() {
        // Limits are checked before any request, so reaching the row or time limit never triggers
        // another scan.
        if (this.rowsToRead > 0 && this.readItemCount >= this.rowsToRead) {
            return false;
        } else if (this.timeToRead > 0 && new DateTime(DateTimeZone.UTC).getMillis() - this.initTime >= this.timeToRead) {
            log.info("Completing DynamoDB read with " + this.readItemCount + " items as we've exceeded timeToRead: "+this.timeToRead+"ms.");
            return false;
        }
        
        // Runs only on the first call, so the configured start item is returned before the scan
        // that continues after it.
        if (startKey != null) {
            getItem();
        }
        
        // If the start item was found, items is already set and scanning waits until that item is
        // consumed.
        if (items == null) { // first request
            scan();
            return hasItem();
        }
        
        if (!hasItem()) {
            if (lastKey == null) { // end of data
                return false;
            }
            scan(); // fetch more data
            return hasItem();
        } else {
            return true;
        }
    }
    
    /**
     * Reads the single item at startKey, buffering it if present and charging one item against the
     * IOPS controller; whether or not it exists, scanning then resumes after that key.
     */
    protected void getItem() {
        lastScanTime = new DateTime(DateTimeZone.UTC).getMillis();
        GetItemResult res = client.getItem(tableName, startKey);
        if (res != null && res.getItem() != null) {
            iopsController.updateItemsPerSecond(1L, res.getConsumedCapacityUnits());
            if (items == null) {
                items = new LinkedList<Map<String, AttributeValue>>();
            }            
            items.add(res.getItem());
        }

        lastKey = startKey; // continue scanning after the start key
        startKey = null; // start only once
    }
    
    /**
     * Moves the head of the buffer into ddbItem and ddbKey; it returns false on an empty buffer or
     * when the key lies beyond endKey, which reports the split as finished.
     */
    private boolean hasItem() {
        if (items == null || items.isEmpty()) {
            return false;
        }
        
        Map<String, AttributeValue> item = items.get(0);
        items.remove(0);
        
        
        ddbItem = new DynamoDBItem();
        ddbItem.setItem(item);
        ddbKey = util.getKeyFromAttributes(item, schema);
        
        log.debug("Processing row: " + ddbKey);

        if (endKey != null) {
            if (endKey.isGreaterThanOrEqual(ddbKey)) {
                this.readItemCount++;
                // Print progress
                printProgress();
            } else {
                log.debug("Finished processing split");
                // Logs 100% on leaving the split.
                printProgessStatus(1,1);                
                return false;
            }
        } else {
            this.readItemCount++;
            printProgress();
        }
        
        return true;
    }

    /**
     * Logs the exact percentage when the row limit is reached, otherwise every ten items; with no
     * row limit, totalItemCount 15 and 20 items read, the total becomes 21 and 20*100/21 logs 95%.
     */
    private void printProgress() {
        if (this.rowsToRead != 0 && this.readItemCount == this.rowsToRead) {
            printProgessStatus(this.readItemCount, this.rowsToRead);            
        } else {
            if (this.readItemCount >= this.printProgressCount) {
                if (this.rowsToRead != 0) {
                    if (this.rowsToRead <= this.totalItemCount) {
                        printProgessStatus(this.readItemCount, this.rowsToRead);                        
                    } else {
                        // Keeps the estimate above the read count so progress stays under 100%.
                        if (this.readItemCount > this.totalItemCount) {
                            this.totalItemCount = this.readItemCount + 1;
                        }
                        printProgessStatus(this.readItemCount, this.totalItemCount);
                    }                
                } else {
                    if (this.readItemCount > this.totalItemCount) {
                        this.totalItemCount = this.readItemCount + 1;
                    }
                    printProgessStatus(this.readItemCount, this.totalItemCount);
                }
                
                this.printProgressCount += PRINT_PROGRESS_INCREMENT;
            }
        }
    }

    private void printProgessStatus(long readCount, long totalCount){
        // Integer percentage; a non-positive total is skipped, which avoids dividing by zero.
        if(totalCount > 0){
            log.info("Progress: "+readCount*100/totalCount+"%");
        }
    }
    
    /**
     * fetch data from DynamoDB using the specified scan configs
     */
    protected void scan() {
        ScanResult result = null;
        // Keeps scanning while pages come back empty and more of the split remains, so a call ends
        // with items buffered or with no data left.
        do {
            verifyInterval();           
            if (this.scanCount > this.nextPrintCount) {
                log.info("Read " + this.readItemCount + " items.");
                log.info("Executing DynamoDB scan starting at: " + this.lastKey);
                log.info("Updated Number of items per scan: " + iopsController.getItemsPerSecond());
                this.nextPrintCount += PRINT_COUNT_INCREMENT;
            }
            
            log.debug("Scanning with [" + this.lastKey + "," + iopsController.getItemsPerSecond() + "]");
            // The items-per-second value serves as the item limit for this page.
            result = client.scanTable(tableName, lastKey, iopsController.getItemsPerSecond());
            // Replaces the buffer rather than adding to it; callers scan only once the previous
            // buffer is empty.
            this.lastKey = result.getLastEvaluatedKey();
            this.items = result.getItems();
            this.scanCount++;
            
            // Missing counts are treated as zero before they reach the controller.
            if (result.getItems() != null) {
                int scannedCount = 0;
                if (result.getScannedCount() != null) {
                    scannedCount = result.getScannedCount();
                }
                double consumedCapUnits = 0;
                if (result.getConsumedCapacityUnits() != null) {
                    consumedCapUnits = result.getConsumedCapacityUnits();
                }
                updateIopsController(consumedCapUnits, scannedCount);
            }
        } while (verifyScanCondition());
    }

    /**
     * When a page consumed more capacity than the budget times the scanned items, the wait before
     * the next request stretches in proportion: 50 units with a budget of 10 and 2 scanned items
     * gives 50/10*1000 = 5000 ms; otherwise the wait returns to one second and the limit is
     * recalculated from the page's actual usage.
     */
    public void updateIopsController(double consumedCapUnits, int scannedCount) {
        if (consumedCapUnits > maxReadCapacityUnits * scannedCount) {
            // Per DynamoDB scan operation, return what the actual Capacity Unit
            // consumed to calculate sleep time
            this.scanInterval = (long) (consumedCapUnits / maxReadCapacityUnits * DEFAULT_SCAN_INTERVAL);
            iopsController.updateItemsPerSecond(avgItemSize);
        } else {
            this.scanInterval = DEFAULT_SCAN_INTERVAL;
            iopsController.updateItemsPerSecond(scannedCount, consumedCapUnits);
        }
    }
    
    /**
     * True when the last page yielded nothing, another page exists, and that page starts within
     * endKey.
     */
    private boolean verifyScanCondition() {
        return ((items == null || items.isEmpty()) && lastKey != null
                && (endKey == null || endKey.isGreaterThanOrEqual(lastKey)));
    }
    
    /**
     * Hands the previous request time and the current interval to DynamoDBUtil, then records now
     * as this request's time.
     */
    private void verifyInterval() {
        util.verifyInterval(lastScanTime, scanInterval);
        lastScanTime = new DateTime(DateTimeZone.UTC).getMillis();
    }

    /**
     * Both getters return the values set by the last successful hasItem, and null before the
     * first.
     */
    public Key getCurrentKey() {
        return ddbKey;
    }

    public DynamoDBItem getCurrentValue() {
        return ddbItem;
    }
}
