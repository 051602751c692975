package com.brisalia.crit.interfaces;

/**
 * Tells the caller, through one method, that a submitted code was accepted.
 */
public interface ResetCallback {
	public void onCodeAccepted();
}
