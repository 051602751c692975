package com.brisalia.crit.interfaces;

/**
 * Callers receive the evaluation result in both outcomes, including errors.
 */
public interface ConditionalCallback {
	public void onResult(boolean result);
	public void onError(boolean result, String message);
}
