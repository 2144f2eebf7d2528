package com.a9.cloudsearch.dynamodb.mock;

import com.amazonaws.services.dynamodb.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodb.model.AttributeValue;
import com.amazonaws.services.dynamodb.model.CreateTableRequest;
import com.amazonaws.services.dynamodb.model.KeySchema;
import com.amazonaws.services.dynamodb.model.KeySchemaElement;
import com.amazonaws.services.dynamodb.model.PutItemRequest;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Creates a dummy DynamoDB table and populates it with the items read from a
 * source file.
 * 
 * 
 */
public class DummyDynamoDBTable {

	/**
	 * Creates a dummy table from the source file "TestResources/EmployeeInfo_DynamoDB_table"
	 * @param client
	 * @param tableName
	 * @throws IOException
	 */
 	public static void createDummyDynamoDBTable(AmazonDynamoDBClient client, String tableName) throws IOException {
 		// The mock ignores a repeated create, so calling this twice adds the file's rows to the
 		// existing table.
 		createTable(client, tableName);
 		populateTable(tableName, client, "TestResources/EmployeeInfo_DynamoDB_table");
 	}

 	/**
 	 * Creates a dummy table from the given source file
 	 * @param client
 	 * @param tableName
 	 * @param sourceFile
 	 * @throws IOException
 	 */
 	public static void createDummyDynamoDBTable(AmazonDynamoDBClient client, String tableName, String sourceFile) throws IOException {
 		createTable(client, tableName);
 		populateTable(tableName, client, sourceFile);
 	}

	/**
	 * Name (String) is the hash key and YOB (Number) the range key. These are the two parts the
	 * mock's scan joins into its start key.
	 */
	private static void createTable(AmazonDynamoDBClient client, String tableName) {
		KeySchema schema = new KeySchema();
		
		//Hash key. Maps to the Name field.
		KeySchemaElement hashKeyElem = new KeySchemaElement()
				.withAttributeName("Name").withAttributeType("S");
		//Range key. Maps to the YOB field.
		KeySchemaElement rangeKeyElem = new KeySchemaElement()
			.withAttributeName("YOB").withAttributeType("N");
		
		schema.setHashKeyElement(hashKeyElem);
		schema.setRangeKeyElement(rangeKeyElem);
		
		client.createTable(new CreateTableRequest(tableName,schema));
	}
	
 	private static void populateTable(String tableName, AmazonDynamoDBClient client, String sourceFile) throws IOException {
		// Open the file
		FileInputStream fstream = new FileInputStream(sourceFile);
		DataInputStream in = new DataInputStream(fstream);
		BufferedReader br = new BufferedReader(new InputStreamReader(in));
		String strLine;

		/**
		 * The first line of the file is the header line which has the ||
		 * separated name of the attributes
		 */
		List<String> fields = new ArrayList<String>();
		// Reads only the header line. An empty file leaves no field names.
		while ((strLine = br.readLine()) != null) {
			// The pipes are escaped because split takes a regex and "|" means alternation.
			String[] fieldArray = strLine.split("\\|\\|");
			for (String field : fieldArray) {
				fields.add(field.trim());
			}
			break;
		}

		/**
		 * Reading the remaining lines which have the || separated values to be
		 * assigned to the corresponding attributes read from the first line of
		 * the file
		 */
		/**
		 * Format : <attribute-type>:<value><br>
		 * 'S' for String<br>
		 * 'N' for Number<br>
		 * 'SS' for Set of String type values, separated by , in the file<br>
		 * 'NS' for Set of Numbers, separated by , in the file<br>
		 * '-' for an attribute without value
		 */
		while ((strLine = br.readLine()) != null) {
			if(strLine.trim().equalsIgnoreCase("")){
				continue;
			}
			Map<String, AttributeValue> item = new HashMap<String, AttributeValue>();
			String[] elements = strLine.split("\\|\\|");
			// Columns map to header names by position. '-' and unparsed cells still advance i, and
			// a row with more cells than the header throws.
			int i = 0;
			for (String elem : elements) {
				if (!elem.trim().equals("-")) {
					// A cell must hold exactly one ':'. A value containing ':' or an unknown type
					// is dropped without error.
					String[] attrib = elem.trim().split(":");
					if (attrib.length == 2) {
						if (attrib[0].equals("S"))
							item.put(fields.get(i), new AttributeValue()
									.withS(attrib[1]));
						else if (attrib[0].equals("N"))
							item.put(fields.get(i), new AttributeValue()
									.withN(attrib[1]));

						else if (attrib[0].equals("SS")) {
							// Set cells are comma separated and trimmed, e.g. "SS:a, b" gives
							// ["a", "b"].
							String[] attribVals = attrib[1].split(",");
							List<String> attribValsList = new ArrayList<String>();
							for (String attribVal : attribVals) {
								attribValsList.add(attribVal.trim());
							}
							item.put(fields.get(i), new AttributeValue()
									.withSS(attribValsList));
						} else if (attrib[0].equals("NS")) {
							String[] attribVals = attrib[1].split(",");
							List<String> attribValsList = new ArrayList<String>();
							for (String attribVal : attribVals) {
								attribValsList.add(attribVal.trim());
							}
							item.put(fields.get(i), new AttributeValue()
									.withNS(attribValsList));
						}
					}
				}
				i++;
			}
			/**
			 * The 'KEY' attribute "<Name>_<YOB>" is used by the mock as the
			 * item's key in its store.
			 */
			item.put("KEY", new AttributeValue().withS(item.get("Name").getS() + "_" + item.get("YOB").getN()));

			PutItemRequest putItemReq = new PutItemRequest(tableName, item);
			client.putItem(putItemReq);
		}
		in.close();
	}
	
}
