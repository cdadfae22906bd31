package com.amazonaws.mobileconnectors.s3.transferutility;

/**
 * Stand-in for the AWS transfer states: the states the app checks.
 */
public enum TransferState {
    COMPLETED,
    FAILED,
    WAITING_FOR_NETWORK
}
