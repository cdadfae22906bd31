package com.amazonaws.services.s3;

/**
 * Stand-in for the AWS S3 client type; the local TransferUtility does the transfers.
 */
public interface AmazonS3 {
}
