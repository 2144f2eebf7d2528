/*
 * Holds the inputs a DynamoDBRecordReader needs: configuration map, client, average item size,
 * approximate item count, read throughput and the optional start and end keys of a split. Values
 * must be set before the reader is constructed, since its constructor reads them once.
 */
package com.a9.cloudsearch.dynamodb.read;

import com.a9.cloudsearch.dynamodb.DynamoDBClient;
import com.amazon.dynamodb.key.DynamoDBCompositeKey;

import java.util.Map;

public class DynamoDBRecordReaderContext {
    private Map<String, String> conf;
    private DynamoDBClient client;
    private double averageItemSize = 0;
    private long approxItemCount = 0;
    /**
     * Defaults to 1; the reader uses it as the maximum read capacity and divides by it when
     * stretching the scan interval.
     */
    private long throughput = 1;
    /**
     * Null bounds mean the reader starts at the table's beginning, unless configuration gives a
     * start key, and reads to its end.
     */
    private DynamoDBCompositeKey startKey = null;
    private DynamoDBCompositeKey endKey = null;
    
    public double getAverageItemSize() {
        return averageItemSize;
    }
    public void setAverageItemSize(double averageItemSize) {
        this.averageItemSize = averageItemSize;
    }
    public Map<String, String> getConf() {
        return conf;
    }
    public void setConf(Map<String, String> conf) {
        this.conf = conf;
    }
    public DynamoDBClient getClient() {
        return client;
    }
    public void setClient(DynamoDBClient client) {
        this.client = client;
    }
    public long getApproxItemCount() {
        return approxItemCount;
    }
    public void setApproxItemCount(long approxItemCount) {
        this.approxItemCount = approxItemCount;
    }
    public long getThroughput() {
        return throughput;
    }
    public void setThroughput(long throughput) {
        this.throughput = throughput;
    }
    public DynamoDBCompositeKey getStartKey() {
        return startKey;
    }
    public void setStartKey(DynamoDBCompositeKey startKey) {
        this.startKey = startKey;
    }
    public DynamoDBCompositeKey getEndKey() {
        return endKey;
    }
    public void setEndKey(DynamoDBCompositeKey endKey) {
        this.endKey = endKey;
    }
}
