package com.amazonaws.services.s3;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;

/**
 * Stand-in for the AWS S3 client: the local TransferUtility does the transfers.
 */
public class AmazonS3Client implements AmazonS3 {

    public AmazonS3Client(CognitoCachingCredentialsProvider credentialsProvider) {
    }
}
