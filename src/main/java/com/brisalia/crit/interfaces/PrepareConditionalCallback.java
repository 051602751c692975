package com.brisalia.crit.interfaces;

/**
 * Tells the caller, through one method, that a conditional has been prepared.
 */
public interface PrepareConditionalCallback {
	public void onConditionalPrepared();
}
