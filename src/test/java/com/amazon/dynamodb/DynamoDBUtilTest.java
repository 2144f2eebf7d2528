/*
 * Key type B, being neither S nor N, must raise IllegalArgumentException.
 */
package com.amazon.dynamodb;

import org.junit.Test;

public class DynamoDBUtilTest {

    @Test(expected = IllegalArgumentException.class)
    public void rejectsKeyTypesOtherThanStringAndNumber() {
        new DynamoDBUtil().stringToDynamoDBKey("B", "AQID");
    }
}
