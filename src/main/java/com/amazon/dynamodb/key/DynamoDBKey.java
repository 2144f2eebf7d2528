/*
 * Holds one key attribute as given; DynamoDBUtil builds it from text, and DynamoDBCompositeKey
 * pairs and compares two of them.
 */
package com.amazon.dynamodb.key;

import com.amazonaws.services.dynamodb.model.AttributeValue;

/**
 * One key attribute of a DynamoDB item.
 */
public class DynamoDBKey {

    private final AttributeValue attribute;

    public DynamoDBKey(AttributeValue attribute) {
        this.attribute = attribute;
    }

    public AttributeValue getAttribute() {
        return attribute;
    }
}
