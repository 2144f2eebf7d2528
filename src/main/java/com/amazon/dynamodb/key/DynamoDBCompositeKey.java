package com.amazon.dynamodb.key;

import com.amazonaws.services.dynamodb.model.AttributeValue;
import com.amazonaws.services.dynamodb.model.Key;

import java.math.BigDecimal;

/**
 * A hash key and an optional range key, used as the bounds of a split.
 */
public class DynamoDBCompositeKey {

    private final DynamoDBKey hashKey;
    private final DynamoDBKey rangeKey;

    /**
     * @param rangeKey null for a table with only a hash key
     */
    public DynamoDBCompositeKey(DynamoDBKey hashKey, DynamoDBKey rangeKey) {
        this.hashKey = hashKey;
        this.rangeKey = rangeKey;
    }

    public Key getKey() {
        Key key = new Key(hashKey.getAttribute());
        if (rangeKey != null) {
            key.setRangeKeyElement(rangeKey.getAttribute());
        }
        return key;
    }

    /**
     * @return true when this key is at or after the other: hash values decide first, then range
     * values when both keys have one
     */
    public boolean isGreaterThanOrEqual(Key other) {
        int cmp = compare(hashKey.getAttribute(), other.getHashKeyElement());
        // Range values count only when both keys have one. A hash-only key thus equals any key
        // with the same hash.
        if (cmp == 0 && rangeKey != null && other.getRangeKeyElement() != null) {
            cmp = compare(rangeKey.getAttribute(), other.getRangeKeyElement());
        }
        return cmp >= 0;
    }

    private static int compare(AttributeValue a, AttributeValue b) {
        // Numbers compare by value: 900 < 1980, though "900" sorts after "1980" as text.
        if (a.getN() != null && b.getN() != null) {
            return new BigDecimal(a.getN()).compareTo(new BigDecimal(b.getN()));
        }
        // Otherwise both are compared as strings, by UTF-16 code units.
        return a.getS().compareTo(b.getS());
    }
}
