// Stand-in for com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility of the AWS SDK
// for Android: S3 is not reachable here, so an upload reads the file and stores it in the
// in-memory bucket of the AmazonS3 stand-in it was built with.
package com.amazonaws.mobileconnectors.s3.transferutility;

import android.content.Context;

import com.amazonaws.services.s3.AmazonS3;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class TransferUtility {
    private static int nextId = 1;

    private final AmazonS3 s3;

    public TransferUtility(AmazonS3 s3, Context context) {
        if (s3 == null || context == null) {
            throw new IllegalArgumentException("s3 client and context are required");
        }
        this.s3 = s3;
    }

    /** Uploads the file as key in bucket; the returned observer reports COMPLETED or FAILED. */
    public TransferObserver upload(String bucket, String key, File file) {
        int id;
        synchronized (TransferUtility.class) {
            id = nextId++;
        }
        long total = file == null ? 0 : file.length();
        try {
            if (file == null) {
                throw new IllegalArgumentException("Invalid file: null");
            }
            byte[] content = Files.readAllBytes(file.toPath());
            s3.putObject(bucket, key, content);
            return new TransferObserver(id, content.length, content.length, TransferState.COMPLETED, null);
        } catch (IOException | RuntimeException e) {
            return new TransferObserver(id, 0, total, TransferState.FAILED, e);
        }
    }
}
