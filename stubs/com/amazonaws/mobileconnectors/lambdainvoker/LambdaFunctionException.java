package com.amazonaws.mobileconnectors.lambdainvoker;

/**
 * Stand-in for the AWS Lambda invoker's error: the function could not be reached or failed.
 */
public class LambdaFunctionException extends RuntimeException {

    private final String details;

    public LambdaFunctionException(String message, String details) {
        super(message);
        this.details = details;
    }

    public String getDetails() {
        return details;
    }
}
