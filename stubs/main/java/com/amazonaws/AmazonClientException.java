// Stand-in for the AWS SDK's com.amazonaws.AmazonClientException (the SDK is not served): the
// unchecked error the IoT client throws when a request cannot be made.
package com.amazonaws;

public class AmazonClientException extends RuntimeException {

    public AmazonClientException(String message) {
        super(message);
    }

    public AmazonClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
