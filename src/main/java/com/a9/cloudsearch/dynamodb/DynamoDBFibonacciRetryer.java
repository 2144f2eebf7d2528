/*
 * Wraps one call in a loop in which each failure is sorted by isRetryable, which also bumps the
 * given counter for throttles. A retryable failure sleeps and tries again as long as the wait fits
 * before a deadline fixed when runWithRetry starts. Unchecked exceptions leave as thrown, and
 * checked ones leave wrapped in a RuntimeException.
 */
package com.a9.cloudsearch.dynamodb;

import com.amazon.dynamodb.exec.PrintCounter;
import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.dynamodb.model.ProvisionedThroughputExceededException;

import java.util.concurrent.Callable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.Duration;

/**
 * Runs a call, retrying throttled, server-side and connection failures after waits of 1, 1, 2,
 * 3, 5 ... seconds, as long as the next try starts within the retry window.
 */
public class DynamoDBFibonacciRetryer {

    private static final Log log = LogFactory.getLog(DynamoDBFibonacciRetryer.class);
    private final Duration retryPeriod;

    public DynamoDBFibonacciRetryer(Duration retryPeriod) {
        this.retryPeriod = retryPeriod;
    }

    /**
     * @param counter counts throttled tries; may be null
     */
    public <T> T runWithRetry(Callable<T> call, PrintCounter counter) {
        // The window counts from the first try, so time spent inside slow failing calls uses it up
        // too, not only the sleeps.
        long deadline = System.currentTimeMillis() + retryPeriod.getMillis();
        long waitSeconds = 1;
        long nextWaitSeconds = 1;
        while (true) {
            try {
                return call.call();
            } catch (Exception e) {
                // Gives up when the sleep would end past the deadline. With a 500 ms window, the
                // first 1 s wait already does, so the call runs only once.
                if (!isRetryable(e, counter)
                        || System.currentTimeMillis() + waitSeconds * 1000 > deadline) {
                    throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
                }
                log.warn("Retrying in " + waitSeconds + "s after: " + e.getMessage());
                try {
                    Thread.sleep(waitSeconds * 1000);
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag so the caller can still see it, then gives up
                    // with the last call failure as the cause.
                    Thread.currentThread().interrupt();
                    throw new RuntimeException(e);
                }
                // Advances the Fibonacci pair: starting from (1, 1), the waits run 1, 1, 2, 3, 5
                // seconds.
                long sum = waitSeconds + nextWaitSeconds;
                waitSeconds = nextWaitSeconds;
                nextWaitSeconds = sum;
            }
        }
    }

    /**
     * Throttles are retried and counted, other service errors only with a 5xx status, and
     * client-side failures such as lost connections always. The service check must stay ahead of
     * the client one, because AmazonServiceException is a subclass of AmazonClientException and
     * would otherwise always be retried.
     */
    private boolean isRetryable(Exception e, PrintCounter counter) {
        if (e instanceof ProvisionedThroughputExceededException || (e instanceof AmazonServiceException
                && "ThrottlingException".equals(((AmazonServiceException) e).getErrorCode()))) {
            if (counter != null) {
                counter.increment();
            }
            return true;
        }
        if (e instanceof AmazonServiceException) {
            return ((AmazonServiceException) e).getStatusCode() >= 500;
        }
        return e instanceof AmazonClientException;
    }
}
