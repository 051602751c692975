package com.brisalia.crit.interfaces;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Carries SyncService's progress and result back to the Receiver set by the caller.
 */
public class SyncResultReceiver extends ResultReceiver {

    private Receiver receiver;

    public SyncResultReceiver(Handler handler) {
        super(handler);
    }

    public void setReceiver(Receiver receiver) {
        this.receiver = receiver;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        if (receiver != null) {
            receiver.onReceiveResult(resultCode, resultData);
        }
    }
}
