package com.brisalia.crit.interfaces;

/**
 * Callers receive needGps in both outcomes, including errors.
 */
public interface ConditionalCallback {
	public void onResult(boolean needGps);
	public void onError(boolean needGps, String message);
}
