package com.brisalia.crit.interfaces;

/**
 * Receives the text read from a scanned QR code.
 */
public interface QrCodeCallback {
	public void onResult(String code);
}
