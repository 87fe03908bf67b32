package com.daltano.wdm.core.report.listener;

/**
 * Callbacks reporting completion, renaming, progress, index and range changes.
 */
public interface ProgressListener {
    void onCompleted();

    void onNameChanged(String name);

    void onProgressUpdate(float currentPart, int numberOfParts, int totalParts);

    void onIndexChanged(int index);

    void onRangeChanged(int index, android.support.v4.provider.DocumentFile value);
}
