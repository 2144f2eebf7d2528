/*
 * Checks that DynamoDBClientConfiguration refuses an empty endpoint, null credentials, an empty
 * access or secret key, and a zero retry duration.
 */
package com.a9.cloudsearch.dynamodb;

import static org.junit.Assert.fail;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;

import org.junit.Test;

public class DynamoDBClientConfigurationTest {

    private static final String ENDPOINT = "http://localhost";
    private static final AWSCredentials CREDS = new BasicAWSCredentials("access", "secret");

    @Test
    public void rejectsEmptyEndpointMissingKeysAndNoRetryWindow() {
        assertRejected("", CREDS, 2);
        assertRejected(ENDPOINT, null, 2);
        assertRejected(ENDPOINT, new BasicAWSCredentials("", "secret"), 2);
        assertRejected(ENDPOINT, new BasicAWSCredentials("access", ""), 2);
        assertRejected(ENDPOINT, CREDS, 0);
    }

    /**
     * Passes only if the constructor throws IllegalArgumentException. The AssertionError from fail
     * is not caught here, so accepted arguments fail the test.
     */
    private static void assertRejected(String endpoint, AWSCredentials creds, int retryDuration) {
        try {
            new DynamoDBClientConfiguration(endpoint, creds, retryDuration);
            fail("accepted endpoint [" + endpoint + "], retry duration " + retryDuration);
        } catch (IllegalArgumentException expected) {
        }
    }
}
