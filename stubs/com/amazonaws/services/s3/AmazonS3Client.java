// Stand-in for com.amazonaws.services.s3.AmazonS3Client of the AWS SDK for Android: Amazon S3 is
// not reachable here, so the buckets are kept in memory for the whole process (every client sees
// the same buckets, as every client of the real service would).
package com.amazonaws.services.s3;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class AmazonS3Client implements AmazonS3 {
    private static final Map<String, Map<String, byte[]>> BUCKETS = new HashMap<>();

    private final CognitoCachingCredentialsProvider credentialsProvider;

    public AmazonS3Client(CognitoCachingCredentialsProvider credentialsProvider) {
        if (credentialsProvider == null) {
            throw new IllegalArgumentException("credentials provider is required");
        }
        this.credentialsProvider = credentialsProvider;
    }

    @Override
    public void putObject(String bucketName, String key, byte[] content) {
        synchronized (BUCKETS) {
            Map<String, byte[]> bucket = BUCKETS.get(bucketName);
            if (bucket == null) {
                bucket = new HashMap<>();
                BUCKETS.put(bucketName, bucket);
            }
            bucket.put(key, content.clone());
        }
    }

    @Override
    public boolean doesObjectExist(String bucketName, String key) {
        synchronized (BUCKETS) {
            Map<String, byte[]> bucket = BUCKETS.get(bucketName);
            return bucket != null && bucket.containsKey(key);
        }
    }

    @Override
    public String getObjectAsString(String bucketName, String key) {
        // A missing object gives null here; the real client throws an AmazonS3Exception instead.
        synchronized (BUCKETS) {
            Map<String, byte[]> bucket = BUCKETS.get(bucketName);
            byte[] content = bucket == null ? null : bucket.get(key);
            return content == null ? null : new String(content, StandardCharsets.UTF_8);
        }
    }
}
