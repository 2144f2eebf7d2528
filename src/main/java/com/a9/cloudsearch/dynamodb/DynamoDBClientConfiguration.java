/*
 * Holds the endpoint, the AWS credentials and the retry window in minutes that a DynamoDB client
 * is built from, and rejects bad values as soon as a constructor runs. Each constructor assigns
 * all three fields and then calls validate, so an instance never holds an empty endpoint,
 * credentials with an empty access or secret key, or a retry duration that is not positive.
 */
package com.a9.cloudsearch.dynamodb;

import com.amazonaws.auth.AWSCredentials;

import org.apache.commons.lang.StringUtils;

/**
 * Specifies configurations for DynamoDB client.
 */
public class DynamoDBClientConfiguration {

    /**
     * Used only by the constructor that takes credentials alone.
     */
    private static final String DEFAULT_DYNAMODB_ENDPOINT = "https://dynamodb.us-east-1.amazonaws.com";
    /**
     * Minutes; DynamoDBClient also uses this when it is built from a bare SDK client.
     */
    public static final int DEFAULT_RETRY_DURATION = 2;

    private String endpoint;
    private AWSCredentials creds;
    private int retryDuration;

    public DynamoDBClientConfiguration(final AWSCredentials creds) {
        this.endpoint = DEFAULT_DYNAMODB_ENDPOINT;
        this.creds = creds;
        this.retryDuration = DEFAULT_RETRY_DURATION;
        validate();
    }

    public DynamoDBClientConfiguration(final String endpoint, final AWSCredentials creds) {
        this.endpoint = endpoint;
        this.creds = creds;
        this.retryDuration = DEFAULT_RETRY_DURATION;
        validate();
    }

    public DynamoDBClientConfiguration(final String endpoint, final AWSCredentials creds, final int retryDuration) {
        this.endpoint = endpoint;
        this.creds = creds;
        this.retryDuration = retryDuration;
        validate();
    }

    /**
     * The checks run in the order endpoint, credentials, retry duration, so the first bad value
     * decides the message; for example, retryDuration 0 with a valid endpoint and keys fails only
     * the last check.
     */
    private void validate() {
        if (StringUtils.isEmpty(endpoint)) {
            throw new IllegalArgumentException("DynamoDB endpoint cannot be empty.");
        }

        if ((creds == null) || (StringUtils.isEmpty(creds.getAWSAccessKeyId()))
                || (StringUtils.isEmpty(creds.getAWSSecretKey()))) {
            throw new IllegalArgumentException("AWS credentials cannot have empty keys.");
        }

        if (retryDuration <= 0) {
            throw new IllegalArgumentException("retryDuration should be a positive integer.");
        }
    }

    public String getEndpoint() {
        return endpoint;
    }

    public AWSCredentials getAWSCredentials() {
        return creds;
    }

    public int getRetryDuration() {
        return retryDuration;
    }
}
