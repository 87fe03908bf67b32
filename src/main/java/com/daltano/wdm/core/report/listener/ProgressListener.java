package com.daltano.wdm.core.report.listener;

/**
 * Callbacks of a part join: start, progress, the joined file, failure and cancellation.
 */
public interface ProgressListener {
    void onCancelled();

    void onFailed(String message);

    void onProgressUpdate(float progress, int joinedCount, int partCount);

    void onStarted(int partCount);

    void onJoined(int joinedCount, android.support.v4.provider.DocumentFile joinedFile);
}
