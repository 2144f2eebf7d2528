package com.a9.cloudsearch.dynamodb.mock;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.services.dynamodb.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodb.model.AttributeValue;
import com.amazonaws.services.dynamodb.model.CreateTableRequest;
import com.amazonaws.services.dynamodb.model.CreateTableResult;
import com.amazonaws.services.dynamodb.model.DescribeTableRequest;
import com.amazonaws.services.dynamodb.model.DescribeTableResult;
import com.amazonaws.services.dynamodb.model.GetItemRequest;
import com.amazonaws.services.dynamodb.model.GetItemResult;
import com.amazonaws.services.dynamodb.model.Key;
import com.amazonaws.services.dynamodb.model.KeySchema;
import com.amazonaws.services.dynamodb.model.KeySchemaElement;
import com.amazonaws.services.dynamodb.model.ProvisionedThroughputDescription;
import com.amazonaws.services.dynamodb.model.PutItemRequest;
import com.amazonaws.services.dynamodb.model.PutItemResult;
import com.amazonaws.services.dynamodb.model.ResourceNotFoundException;
import com.amazonaws.services.dynamodb.model.ScanRequest;
import com.amazonaws.services.dynamodb.model.ScanResult;
import com.amazonaws.services.dynamodb.model.TableDescription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * <p>
 * This class mocks {@link com.amazonaws.services.dynamodb.AmazonDynamoDB} API.
 * 
 * <p>
 * For a given table name it stores the items in {@link java.util.TreeMap
 * TreeMap}. As {@link java.util.TreeMap TreeMap} provides an efficient means
 * for sorting and storing the key-value pairs in ascending order APIs which
 * rely on the assumption that items are stored in ascending order by a range
 * key within a table - <i>scan</i>, leverage on it.
 * 
 */
public class CustomDynamoDBMock extends AmazonDynamoDBClient {
	private static final Logger log = Logger.getLogger(CustomDynamoDBMock.class);
	public static final long DEFAULT_READ_CAPACITY_UNITS = 50L;

	/**
	 * Outer map is keyed by table name; each table maps the item's 'KEY' string to its attributes.
	 * Tables must be TreeMaps, because scan casts to TreeMap and relies on ascending key order.
	 */
	private final Map<String, Map<String, Map<String, AttributeValue>>> store = new TreeMap<String, Map<String, Map<String, AttributeValue>>>();

	/**
	 * A table counts as created only once it has an entry here. describeTable, scan and getItem
	 * check this map, but putItem does not.
	 */
	private final Map<String, KeySchema> schema = new HashMap<String, KeySchema>();

	public CustomDynamoDBMock(AWSCredentials credentials) {
		super(credentials);
	}

	public CustomDynamoDBMock() {
	}

	/**
	 * @param createTableRequest
	 * @return null; an already existing table is left unchanged
	 */
	@Override
	public CreateTableResult createTable(CreateTableRequest createTableRequest)
			throws AmazonServiceException, AmazonClientException {
		String tableName = createTableRequest.getTableName();
		// A repeated create keeps the first key schema and leaves stored items in place.
		if (schema.containsKey(tableName)) {
			return null;
		}
		log.debug("Creating table " + tableName);
		schema.put(tableName, createTableRequest.getKeySchema());
		return null;
	}

	/**
	 * 
	 * @param describeTableRequest
	 * @return {@link DescribeTableResult}
	 */
	@Override
	public DescribeTableResult describeTable(DescribeTableRequest describeTableRequest)
			throws AmazonServiceException, AmazonClientException {
		String tableName = describeTableRequest.getTableName();
		if (schema.get(tableName) == null) {
			throw new ResourceNotFoundException("Table " + tableName + " doesn't exist.");
		}
		DescribeTableResult result = new DescribeTableResult();
		TableDescription tableDescription = new TableDescription();
		tableDescription.setTableName(tableName);
		tableDescription.setKeySchema(schema.get(tableName));

		if (store.get(tableName) != null) {
			tableDescription.setItemCount(new Long(store.get(tableName).size()));
			// Each item is counted as 64 KiB, so 3 items give 196608 bytes.
			tableDescription.setTableSizeBytes(new Long(store.get(tableName).size() * 64 * 1024)); // rough
																									// estimate
		} else {
			tableDescription.setItemCount(0L);
			tableDescription.setTableSizeBytes(0L);
		}

		ProvisionedThroughputDescription ptDesc = new ProvisionedThroughputDescription();
		ptDesc.setReadCapacityUnits(DEFAULT_READ_CAPACITY_UNITS);
		tableDescription.setProvisionedThroughput(ptDesc);

		result.setTable(tableDescription);

		return result;
	}

	/**
	 * @param putItemRequest
	 *            Makes use of {@link java.util.TreeMap TreeMap} for keeping
	 *            items in the store
	 * @return null
	 */
	@Override
	public PutItemResult putItem(PutItemRequest putItemRequest) throws AmazonServiceException,
			AmazonClientException {
		String tableName = putItemRequest.getTableName();

		/**
		 * Creating a key for this item in the TreeMap from the item's 'KEY'
		 * attribute.
		 */
		Map<String, AttributeValue> item = new HashMap<String, AttributeValue>(putItemRequest.getItem());
		String key = item.get("KEY").getS();

		/**
		 * The 'KEY' key-value pair is removed so that it is not returned with
		 * the item.
		 */
		item.remove("KEY");

		/**
		 * Retrieving the corresponding table from the store and putting the
		 * item with the above key into it.
		 */
		Map<String, Map<String, AttributeValue>> table = store.get(tableName);
		if (table == null) {
			// Created as a TreeMap so that scan can cast it and page in key order.
			table = new TreeMap<String, Map<String, AttributeValue>>();
			store.put(tableName, table);
		}
		
		// A second put with the same 'KEY' replaces the earlier item.
		table.put(key, item);
		
		log.debug("Put into " + tableName + " -> " + item);

		return null;
	}

	/**
	 * 
	 * @param getItemRequest
	 * @return A {@link GetItemResult} object of the table member that is
	 *         fetched for the given pair of HashKey - RangeKey
	 */
	@Override
	public GetItemResult getItem(GetItemRequest getItemRequest) throws AmazonServiceException,
			AmazonClientException {
		String tableName = getItemRequest.getTableName();

		String hashKey = getItemRequest.getKey().getHashKeyElement().getS();
		String rangeKey = null;
		// Throws IllegalArgumentException, not ResourceNotFoundException, for a table never
		// created. The range key is used only when both the schema and the request have one.
		if (getRangeKeyAttributeName(tableName) != null
				&& getItemRequest.getKey().getRangeKeyElement() != null) {
			AttributeValue rangeKeyElement = getItemRequest.getKey().getRangeKeyElement();
			rangeKey = rangeKeyElement.getS() != null ? rangeKeyElement.getS() : rangeKeyElement.getN();
		}

		log.debug("Getting from " + tableName + " -> " + hashKey + " RangeKey -> " + rangeKey);

		GetItemResult result = new GetItemResult();

		// Lookup matches attribute values, not the store key, so it walks the whole table.
		Map<String, AttributeValue> item = getRecord(tableName, hashKey, rangeKey);
		if (item != null) {
			// A copy is returned so callers cannot change the stored item. The capacity figure is
			// set only when an item is found.
			result.setItem(new HashMap<String, AttributeValue>(item));
			result.setConsumedCapacityUnits(10.0);
			log.debug("Returning " + result.getItem());
		}
		return result;
	}

	/**
	 * @param scanRequest
	 * 
	 * @return Table members after the exclusive start key, limited to the
	 *         maximum number of items.
	 */
	@Override
	public ScanResult scan(ScanRequest scanRequest) throws AmazonServiceException,
			AmazonClientException {
		String tableName = scanRequest.getTableName();
		if (schema.get(tableName) == null) {
			throw new ResourceNotFoundException("Table " + tableName + " doesn't exist.");
		}
		// The loop below stops at this many items, so a limit of 0 or less returns an empty page
		// with no LastEvaluatedKey; no limit returns every item.
		int limit = scanRequest.getLimit() == null ? Integer.MAX_VALUE : scanRequest.getLimit();
		TreeMap<String, Map<String, AttributeValue>> table = (TreeMap<String, Map<String, AttributeValue>>) store
				.get(tableName);
		// The table was created but nothing has been put yet.
		if (table == null) {
			ScanResult result = new ScanResult();
			result.setCount(0);
			result.setScannedCount(0);
			result.setConsumedCapacityUnits(0D);
			return result;
		}

		Iterator<Entry<String, Map<String, AttributeValue>>> iter = null;
		String startKey = null;
		if (scanRequest.getExclusiveStartKey() != null) {
			// Rebuilds the store key in the "<hash>_<range>" form, e.g. "Ann" and 1980 give
			// "Ann_1980"; a start key without a range element gives the hash alone.
			startKey = scanRequest.getExclusiveStartKey().getHashKeyElement().getS();
			if (scanRequest.getExclusiveStartKey().getRangeKeyElement() != null)
				startKey += "_" + scanRequest.getExclusiveStartKey().getRangeKeyElement().getN();
			// An unknown start key restarts the scan from the first item instead of failing.
			if (table.containsKey(startKey)) {
				// tailMap includes the start key itself, which is why one entry is skipped.
				iter = table.tailMap(startKey).entrySet().iterator();
				if (iter.hasNext())
					iter.next(); // ignore the exclusive start key
			} else
				iter = table.entrySet().iterator();
		} else {
			iter = table.entrySet().iterator();
		}

		List<Map<String, AttributeValue>> ls = new ArrayList<Map<String, AttributeValue>>();
		Entry<String, Map<String, AttributeValue>> mapEntry;
		String lastKey = null; 
		// Order is string order of the store key, so "Bob_1990" follows "Ann_2000".
		while (ls.size() < limit && iter.hasNext()) {
			mapEntry = iter.next();
			ls.add(mapEntry.getValue());
			lastKey = mapEntry.getKey();
		}
		ScanResult result = new ScanResult();
		result.setItems(ls);
		result.setCount(ls.size());
		result.setScannedCount(ls.size());
		// Any non-empty page sets LastEvaluatedKey, including the final one. The next call then
		// returns an empty page with none set.
		if (lastKey != null) {
			// The key is split at its last underscore, e.g. "Ann_1980" gives S "Ann" and N "1980",
			// and a key with no underscore gets no range element.
			String[] lastEvalKeyPair = lastKey.split("_(?=[^_]*$)");
			Key lastEvaluatedKey = new Key();
			lastEvaluatedKey.setHashKeyElement(new AttributeValue().withS(lastEvalKeyPair[0]));
			if (lastEvalKeyPair.length == 2) {
				lastEvaluatedKey.setRangeKeyElement(new AttributeValue().withN(lastEvalKeyPair[1]));
			}
			result.setLastEvaluatedKey(lastEvaluatedKey);
		}
		return result;

	}

	/**
	 * Returns null when the table's schema has no range key. Throws if the table was never
	 * created.
	 */
	private String getRangeKeyAttributeName(String tableName) {
		if (schema.get(tableName) == null) {
			throw new IllegalArgumentException("Given table " + tableName + " doesn't exist.");
		}
		KeySchemaElement ele = schema.get(tableName).getRangeKeyElement();
		if (ele == null) {
			return null;
		}
		return ele.getAttributeName();
	}

	/**
	 * Implemented with an O(N) time: every row of the table is searched for a
	 * String attribute matching the hash key value and, if given, a String or
	 * Number attribute matching the range key value.
	 * 
	 */
	private Map<String, AttributeValue> getRecord(String tableName, String hashKeyValue,
			String rangeKeyValue) {
		Map<String, Map<String, AttributeValue>> table = store.get(tableName);
		if (table == null) {
			return null;
		}

		boolean hashKeyMatch = false;
		boolean rangeKeyMatch = false;
		Iterator<Entry<String, Map<String, AttributeValue>>> iter = table.entrySet().iterator();
		while (iter.hasNext()) {
			Entry<String, Map<String, AttributeValue>> next = iter.next();
			Map<String, AttributeValue> tableRow = next.getValue();
			Set<Entry<String, AttributeValue>> sets = tableRow.entrySet();
			for (Entry<String, AttributeValue> entry : sets) {
				if (entry.getValue().getS() != null
						&& entry.getValue().getS().equals(hashKeyValue)) {
					if (rangeKeyValue == null) {
						return tableRow;
					} else {
						hashKeyMatch = true; // remember the match and go on
												// checking for the range key
					}
				}
				if (rangeKeyValue != null && (rangeKeyValue.equals(entry.getValue().getS())
						|| rangeKeyValue.equals(entry.getValue().getN()))) {
					rangeKeyMatch = true;
				}
			}
			if (hashKeyMatch && rangeKeyMatch) {
				return tableRow;
			}
			// Reset for each row, so a hash match in one row cannot pair with a range match in
			// another.
			hashKeyMatch = false;
			rangeKeyMatch = false;
		}

		return null;
	}

}
