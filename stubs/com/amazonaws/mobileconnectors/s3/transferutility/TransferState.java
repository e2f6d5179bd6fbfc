// Stand-in for com.amazonaws.mobileconnectors.s3.transferutility.TransferState of the AWS SDK for
// Android (S3 is not reachable here; see TransferUtility).
package com.amazonaws.mobileconnectors.s3.transferutility;

/**
 * Fewer values than the SDK's enum, which also has paused and canceled.
 */
public enum TransferState {
    WAITING,
    IN_PROGRESS,
    COMPLETED,
    FAILED
}
