package com.amazonaws.mobileconnectors.s3.transferutility;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in for the AWS transfer observer: the copy runs once a listener is attached, on the
 * attaching thread, and the listener hears of its progress and end state on the main thread.
 */
public class TransferObserver {

    private final int id;
    private final File from;
    private final File to;

    TransferObserver(int id, File from, File to) {
        this.id = id;
        this.from = from;
        this.to = to;
    }

    public void setTransferListener(final TransferListener listener) {
        Handler mainThread = new Handler(Looper.getMainLooper());
        try {
            to.getAbsoluteFile().getParentFile().mkdirs();
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            final long length = to.length();
            mainThread.post(new Runnable() {
                @Override
                public void run() {
                    listener.onProgressChanged(id, length, length);
                    listener.onStateChanged(id, TransferState.COMPLETED);
                }
            });
        } catch (final IOException e) {
            mainThread.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(id, e);
                    listener.onStateChanged(id, TransferState.FAILED);
                }
            });
        }
    }
}
