package com.brisalia.crit.interfaces;

import android.os.Bundle;

/**
 * Receives a result code and data bundle; ApiManager.getCampaigns uses it for SyncService progress
 * and results.
 */
public interface Receiver {
	public void onReceiveResult(int resultCode, Bundle resultData);
}
