package com.daltano.wdm.core.report.listener;

public interface ResultListener {
    /**
     * msWaitTime is the delay before the retry, in milliseconds.
     */
    void onRetry(int msWaitTime);
}
