// Stand-in for com.amazonaws.services.s3.AmazonS3 of the AWS SDK for Android: Amazon S3 is not
// reachable here; see AmazonS3Client (buckets kept in memory).
package com.amazonaws.services.s3;

public interface AmazonS3 {
    /** Stores the bytes as the object key in bucketName, replacing an object of the same key. */
    void putObject(String bucketName, String key, byte[] content);

    boolean doesObjectExist(String bucketName, String key);

    /** The object's content as UTF-8 text, or null when there is no such object. */
    String getObjectAsString(String bucketName, String key);
}
