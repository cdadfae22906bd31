package com.amazonaws.mobileconnectors.s3.transferutility;

import android.content.Context;

import com.amazonaws.services.s3.AmazonS3;

import java.io.File;

/**
 * Stand-in for the AWS S3 transfer utility: S3 can't be reached from this machine. A bucket is a
 * folder under the folder named by the system property "buckets.dir" (default "buckets", from
 * the working folder), and a key is a file path inside it. Downloads copy the key's file to the
 * given file, uploads the given file to the key.
 */
public class TransferUtility {

    public static final String BUCKETS_DIR_PROPERTY = "buckets.dir";

    private static int nextId = 1;

    public TransferUtility(AmazonS3 s3, Context context) {
    }

    public TransferObserver download(String bucket, String key, File file) {
        return new TransferObserver(nextId++, bucketFile(bucket, key), file);
    }

    public TransferObserver upload(String bucket, String key, File file) {
        return new TransferObserver(nextId++, file, bucketFile(bucket, key));
    }

    private static File bucketFile(String bucket, String key) {
        return new File(new File(System.getProperty(BUCKETS_DIR_PROPERTY, "buckets"), bucket), key);
    }
}
