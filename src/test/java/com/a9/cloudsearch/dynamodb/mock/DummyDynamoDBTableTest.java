/*
 * Loads the shipped employee file into a mock and reads Carol back. It checks that string, number,
 * string-set and number-set cells arrive typed, that Carol has no Salary or KEY attribute, and
 * that the table holds eight rows.
 */
package com.a9.cloudsearch.dynamodb.mock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.amazonaws.services.dynamodb.model.AttributeValue;
import com.amazonaws.services.dynamodb.model.GetItemRequest;
import com.amazonaws.services.dynamodb.model.Key;
import com.amazonaws.services.dynamodb.model.ScanRequest;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

public class DummyDynamoDBTableTest {

	@Test
	public void loadsEveryCellFormatOfTheShippedFile() throws IOException {
		CustomDynamoDBMock mock = new CustomDynamoDBMock();
		DummyDynamoDBTable.createDummyDynamoDBTable(mock, "Employees");

		Map<String, AttributeValue> carol = mock.getItem(new GetItemRequest("Employees",
				new Key(new AttributeValue().withS("Carol"), new AttributeValue().withN("1990")))).getItem();
		assertEquals("Marketing", carol.get("Department").getS());
		assertEquals("1990", carol.get("YOB").getN());
		assertEquals(Arrays.asList("Writing", "Design"), carol.get("Skills").getSS());
		assertEquals(Arrays.asList("2", "4"), carol.get("Ratings").getNS());
		assertFalse(carol.containsKey("Salary"));
		assertFalse(carol.containsKey("KEY"));
		// A limit of 100 is above the row count, so one page holds all eight.
		assertEquals(8, mock.scan(new ScanRequest("Employees").withLimit(100)).getItems().size());
	}
}
