/*
 * Checks CustomDynamoDBMock directly: an unlimited scan over the loaded Employees rows, a get that
 * matches a numeric range key, and paging one item at a time over a hash-only table. Each item
 * built here carries a KEY string beside its Name and YOB attributes.
 */
package com.a9.cloudsearch.dynamodb.mock;

import static org.junit.Assert.assertEquals;

import com.amazonaws.services.dynamodb.model.AttributeValue;
import com.amazonaws.services.dynamodb.model.CreateTableRequest;
import com.amazonaws.services.dynamodb.model.GetItemRequest;
import com.amazonaws.services.dynamodb.model.Key;
import com.amazonaws.services.dynamodb.model.KeySchema;
import com.amazonaws.services.dynamodb.model.KeySchemaElement;
import com.amazonaws.services.dynamodb.model.PutItemRequest;
import com.amazonaws.services.dynamodb.model.ScanRequest;
import com.amazonaws.services.dynamodb.model.ScanResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class CustomDynamoDBMockTest {

	@Test
	public void scanWithoutLimitReturnsEveryItem() throws IOException {
		CustomDynamoDBMock mock = new CustomDynamoDBMock();
		DummyDynamoDBTable.createDummyDynamoDBTable(mock, "Employees");
		// A scan without a limit returns all eight rows in one page.
		assertEquals(8, mock.scan(new ScanRequest("Employees")).getItems().size());
	}

	@Test
	public void getItemMatchesTheNumericRangeKey() throws IOException {
		CustomDynamoDBMock mock = new CustomDynamoDBMock();
		DummyDynamoDBTable.createDummyDynamoDBTable(mock, "Employees");
		// The lookup below, by hash Alice and range number 1999, must find this item with its YOB
		// of 1999.
		mock.putItem(new PutItemRequest("Employees", item("Alice_1999", "Alice")));
		Map<String, AttributeValue> alice = mock.getItem(new GetItemRequest("Employees",
				new Key(new AttributeValue().withS("Alice"), new AttributeValue().withN("1999")))).getItem();
		assertEquals("1999", alice.get("YOB").getN());
	}

	@Test
	public void scanPagesOnAfterKeysWithoutASingleUnderscore() {
		CustomDynamoDBMock mock = new CustomDynamoDBMock();
		// The table has only a hash key, on Name, so page keys have no range element.
		mock.createTable(new CreateTableRequest("People", new KeySchema(
				new KeySchemaElement().withAttributeName("Name").withAttributeType("S"))));
		// The keys hold zero, two and one underscores, and paging must still return all three, in
		// this order.
		for (String key : new String[] { "Ann", "Bob_Lee_1990", "Cy_1970" }) {
			mock.putItem(new PutItemRequest("People", item(key, key)));
		}
		List<String> names = new ArrayList<String>();
		Key lastKey = null;
		// The ten-page cap ends a loop that would never stop; after the first page, paging ends
		// once no last evaluated key comes back.
		for (int page = 0; page < 10 && (page == 0 || lastKey != null); page++) {
			// A limit of 1 makes each returned key the exclusive start of the next page.
			ScanResult result = mock.scan(new ScanRequest("People").withLimit(1).withExclusiveStartKey(lastKey));
			for (Map<String, AttributeValue> item : result.getItems()) {
				names.add(item.get("Name").getS());
			}
			lastKey = result.getLastEvaluatedKey();
		}
		assertEquals(Arrays.asList("Ann", "Bob_Lee_1990", "Cy_1970"), names);
	}

	/**
	 * Builds an item with the given KEY and Name strings and a fixed YOB of 1999.
	 */
	private static Map<String, AttributeValue> item(String key, String name) {
		Map<String, AttributeValue> item = new HashMap<String, AttributeValue>();
		item.put("KEY", new AttributeValue().withS(key));
		item.put("Name", new AttributeValue().withS(name));
		item.put("YOB", new AttributeValue().withN("1999"));
		return item;
	}
}
