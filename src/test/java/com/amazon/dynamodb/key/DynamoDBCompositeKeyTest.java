/*
 * Checks isGreaterThanOrEqual against an end key of Emma with 1980.
 */
package com.amazon.dynamodb.key;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amazonaws.services.dynamodb.model.AttributeValue;
import com.amazonaws.services.dynamodb.model.Key;

import org.junit.Test;

public class DynamoDBCompositeKeyTest {

    @Test
    public void comparesHashFirstThenRangeNumbersAsNumbers() {
        DynamoDBCompositeKey end = new DynamoDBCompositeKey(new DynamoDBKey(new AttributeValue().withS("Emma")),
                new DynamoDBKey(new AttributeValue().withN("1980")));
        // 900 sorts after 1980 as text but is smaller as a number, so ranges must compare
        // numerically.
        assertTrue(end.isGreaterThanOrEqual(key("Emma", "900")));
        assertTrue(end.isGreaterThanOrEqual(key("Emma", "1980")));
        assertFalse(end.isGreaterThanOrEqual(key("Emma", "1985")));
        // Hash values decide first: Alice before Emma passes whatever the range.
        assertTrue(end.isGreaterThanOrEqual(key("Alice", "2000")));
        assertFalse(end.isGreaterThanOrEqual(key("Frank", "1900")));
        // With no range on this key, only hashes are compared, so an equal hash passes.
        assertTrue(new DynamoDBCompositeKey(new DynamoDBKey(new AttributeValue().withS("Emma")), null)
                .isGreaterThanOrEqual(key("Emma", "2000")));
    }

    private static Key key(String hash, String range) {
        return new Key(new AttributeValue().withS(hash), new AttributeValue().withN(range));
    }
}
