package com.a9.cloudsearch.dynamodb;

import com.amazonaws.services.dynamodb.model.AttributeValue;

import java.util.Map;

/**
 * The attributes of one DynamoDB item, as handed out by the reader.
 */
public class DynamoDBItem {

    /**
     * Null until setItem is called; the map is held as given, not copied.
     */
    private Map<String, AttributeValue> item;

    public Map<String, AttributeValue> getItem() {
        return item;
    }

    public void setItem(Map<String, AttributeValue> item) {
        this.item = item;
    }
}
