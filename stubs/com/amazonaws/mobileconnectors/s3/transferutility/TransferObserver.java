// Stand-in for com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver of the AWS SDK
// for Android (S3 is not reachable here; see TransferUtility).
package com.amazonaws.mobileconnectors.s3.transferutility;

import android.os.Handler;
import android.os.Looper;

/**
 * Watches one transfer. The listener is told, on the main thread, the progress and the state the
 * transfer has reached (and the error when it failed), as the SDK reports them.
 */
public class TransferObserver {
    private final int id;
    private final long bytesTransferred;
    private final long bytesTotal;
    private final TransferState state;
    private final Exception error;

    TransferObserver(int id, long bytesTransferred, long bytesTotal, TransferState state, Exception error) {
        this.id = id;
        this.bytesTransferred = bytesTransferred;
        this.bytesTotal = bytesTotal;
        this.state = state;
        this.error = error;
    }

    /**
     * Replays the finished result once; the real observer reports each change while the transfer
     * runs.
     */
    public void setTransferListener(final TransferListener listener) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onProgressChanged(id, bytesTransferred, bytesTotal);
                if (error != null) {
                    listener.onError(id, error);
                }
                listener.onStateChanged(id, state);
            }
        });
    }

    public int getId() {
        return id;
    }

    public TransferState getState() {
        return state;
    }
}
