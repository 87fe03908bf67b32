package com.daltano.wdm.core.report.listener;

public interface ResultListener {
    /**
     * itemId is the item that finished, failed or was cancelled.
     */
    void onItemFinished(int itemId);
}
