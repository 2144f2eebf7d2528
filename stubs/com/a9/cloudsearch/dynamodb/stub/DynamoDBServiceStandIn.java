/*
 * Serves one table from a CustomDynamoDBMock over HTTPS, turning each X-Amz-Target and JSON body
 * into a mock call and its result back into JSON.
 */
package com.a9.cloudsearch.dynamodb.stub;

import com.a9.cloudsearch.dynamodb.mock.CustomDynamoDBMock;
import com.a9.cloudsearch.dynamodb.mock.DummyDynamoDBTable;
import com.amazonaws.services.dynamodb.model.AttributeValue;
import com.amazonaws.services.dynamodb.model.DescribeTableRequest;
import com.amazonaws.services.dynamodb.model.GetItemRequest;
import com.amazonaws.services.dynamodb.model.GetItemResult;
import com.amazonaws.services.dynamodb.model.Key;
import com.amazonaws.services.dynamodb.model.KeySchemaElement;
import com.amazonaws.services.dynamodb.model.ResourceNotFoundException;
import com.amazonaws.services.dynamodb.model.ScanRequest;
import com.amazonaws.services.dynamodb.model.ScanResult;
import com.amazonaws.services.dynamodb.model.TableDescription;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

/**
 * Stand-in for the DynamoDB service, for trying the library where DynamoDB can't be had: it serves
 * a CustomDynamoDBMock filled from a source file over HTTPS on 127.0.0.1 port 443, answering
 * DescribeTable, GetItem and Scan in the JSON protocol of API version 2011-12-05. Its certificate
 * is the one in the JVM's javax.net.ssl.keyStore. Not part of the library.
 */
public class DynamoDBServiceStandIn implements HttpHandler {

    public static final int PORT = 443;
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private final CustomDynamoDBMock mock;

    private DynamoDBServiceStandIn(CustomDynamoDBMock mock) {
        this.mock = mock;
    }

    /**
     * Usage: DynamoDBServiceStandIn tableName sourceFile
     */
    public static void main(String[] args) throws IOException {
        start(args[0], args[1]);
        System.out.println("DynamoDB stand-in serving table " + args[0] + " on 127.0.0.1:" + PORT);
    }

    public static HttpServer start(String tableName, String sourceFile) throws IOException {
        CustomDynamoDBMock mock = new CustomDynamoDBMock();
        DummyDynamoDBTable.createDummyDynamoDBTable(mock, tableName, sourceFile);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        try {
            server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        server.createContext("/", new DynamoDBServiceStandIn(mock));
        server.start();
        return server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // Unlike DynamoDB, requests are never checked for a signature.
        String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
        JsonNode request = MAPPER.readTree(exchange.getRequestBody());
        int status = 200;
        ObjectNode answer;
        try {
            answer = answer(target.substring(target.indexOf('.') + 1), request);
        } catch (ResourceNotFoundException e) {
            status = 400;
            answer = MAPPER.createObjectNode();
            answer.put("__type", "com.amazonaws.dynamodb.v20111205#ResourceNotFoundException");
            answer.put("message", e.getMessage());
        }
        byte[] body = MAPPER.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", "application/x-amz-json-1.0");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private ObjectNode answer(String call, JsonNode request) {
        // Only TableName, Key, Limit and ExclusiveStartKey are read; fields such as ConsistentRead
        // and AttributesToGet, which DynamoDB honours, are ignored.
        String tableName = request.get("TableName").asText();
        ObjectNode answer = MAPPER.createObjectNode();
        if ("DescribeTable".equals(call)) {
            TableDescription table = mock.describeTable(new DescribeTableRequest().withTableName(tableName)).getTable();
            ObjectNode description = answer.putObject("Table");
            description.put("TableName", table.getTableName());
            ObjectNode keySchema = description.putObject("KeySchema");
            putKeySchemaElement(keySchema, "HashKeyElement", table.getKeySchema().getHashKeyElement());
            putKeySchemaElement(keySchema, "RangeKeyElement", table.getKeySchema().getRangeKeyElement());
            description.put("ItemCount", table.getItemCount());
            description.put("TableSizeBytes", table.getTableSizeBytes());
            // Only ReadCapacityUnits is sent; DynamoDB also reports WriteCapacityUnits and
            // TableStatus.
            description.putObject("ProvisionedThroughput")
                    .put("ReadCapacityUnits", table.getProvisionedThroughput().getReadCapacityUnits());
        } else if ("GetItem".equals(call)) {
            GetItemResult result = mock.getItem(new GetItemRequest(tableName, toKey(request.get("Key"))));
            if (result.getItem() != null) {
                answer.put("Item", toJson(result.getItem()));
                answer.put("ConsumedCapacityUnits", result.getConsumedCapacityUnits());
            }
        } else if ("Scan".equals(call)) {
            ScanResult result = mock.scan(new ScanRequest(tableName).withLimit(request.has("Limit") ? request.get("Limit").asInt() : null)
                    .withExclusiveStartKey(toKey(request.get("ExclusiveStartKey"))));
            ArrayNode items = answer.putArray("Items");
            if (result.getItems() != null) {
                for (Map<String, AttributeValue> item : result.getItems()) {
                    items.add(toJson(item));
                }
            }
            // DynamoDB's Scan answer also carries ScannedCount and ConsumedCapacityUnits, which
            // are left out here.
            answer.put("Count", items.size());
            if (result.getLastEvaluatedKey() != null) {
                ObjectNode lastKey = answer.putObject("LastEvaluatedKey");
                lastKey.put("HashKeyElement", toJson(result.getLastEvaluatedKey().getHashKeyElement()));
                if (result.getLastEvaluatedKey().getRangeKeyElement() != null) {
                    lastKey.put("RangeKeyElement", toJson(result.getLastEvaluatedKey().getRangeKeyElement()));
                }
            }
        } else {
            // An unknown operation throws out of the handler instead of getting DynamoDB's 400
            // error reply.
            throw new UnsupportedOperationException("The stand-in does not answer " + call);
        }
        return answer;
    }

    private static void putKeySchemaElement(ObjectNode keySchema, String name, KeySchemaElement element) {
        if (element != null) {
            keySchema.putObject(name).put("AttributeName", element.getAttributeName())
                    .put("AttributeType", element.getAttributeType());
        }
    }

    private static Key toKey(JsonNode key) {
        if (key == null) {
            return null;
        }
        Key result = new Key(toAttribute(key.get("HashKeyElement")));
        if (key.has("RangeKeyElement")) {
            result.setRangeKeyElement(toAttribute(key.get("RangeKeyElement")));
        }
        return result;
    }

    private static AttributeValue toAttribute(JsonNode value) {
        return value.has("N") ? new AttributeValue().withN(value.get("N").asText())
                : new AttributeValue().withS(value.get("S").asText());
    }

    private static ObjectNode toJson(Map<String, AttributeValue> item) {
        ObjectNode json = MAPPER.createObjectNode();
        for (Map.Entry<String, AttributeValue> attribute : item.entrySet()) {
            json.put(attribute.getKey(), toJson(attribute.getValue()));
        }
        return json;
    }

    private static ObjectNode toJson(AttributeValue value) {
        ObjectNode json = MAPPER.createObjectNode();
        if (value.getS() != null) {
            json.put("S", value.getS());
        } else if (value.getN() != null) {
            json.put("N", value.getN());
        } else if (value.getSS() != null) {
            putAll(json.putArray("SS"), value.getSS());
        } else if (value.getNS() != null) {
            putAll(json.putArray("NS"), value.getNS());
        }
        return json;
    }

    private static void putAll(ArrayNode array, List<String> values) {
        for (String value : values) {
            array.add(value);
        }
    }
}
