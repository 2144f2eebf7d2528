package com.amazon.dynamodb;

import com.amazon.dynamodb.key.DynamoDBKey;
import com.amazonaws.services.dynamodb.model.AttributeValue;
import com.amazonaws.services.dynamodb.model.Key;
import com.amazonaws.services.dynamodb.model.KeySchema;

import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Helpers for building keys and pacing requests.
 */
public class DynamoDBUtil {

    /**
     * @param type  key type from the table's key schema, "S" or "N"
     * @param value key value as text
     */
    public DynamoDBKey stringToDynamoDBKey(String type, String value) {
        // Only S and N are accepted; B or null throws IllegalArgumentException. An N value is not
        // checked to be numeric.
        if ("S".equals(type)) {
            return new DynamoDBKey(new AttributeValue().withS(value));
        } else if ("N".equals(type)) {
            return new DynamoDBKey(new AttributeValue().withN(value));
        }
        throw new IllegalArgumentException("Unsupported DynamoDB key type: " + type);
    }

    public Key getKeyFromAttributes(Map<String, AttributeValue> item, KeySchema schema) {
        Key key = new Key(item.get(schema.getHashKeyElement().getAttributeName()));
        // A range element is set only when the schema has a range key. An attribute missing from
        // the item leaves that element null.
        if (schema.getRangeKeyElement() != null) {
            key.setRangeKeyElement(item.get(schema.getRangeKeyElement().getAttributeName()));
        }
        return key;
    }

    /**
     * Sleeps until interval milliseconds have passed since lastTime (UTC millis).
     */
    public void verifyInterval(long lastTime, long interval) {
        // Negative once the interval has passed, so no sleep. E.g. lastTime 1000, interval 500 and
        // now 1200 sleep 300 ms.
        long wait = lastTime + interval - new DateTime(DateTimeZone.UTC).getMillis();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early and keeps the flag set.
                Thread.currentThread().interrupt();
            }
        }
    }
}
