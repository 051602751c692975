/*
 * Reports whether an API request succeeded, or gives its error code and message.
 */
package com.brisalia.crit.interfaces;

public interface IApiCallback {
	public void onSuccess();
	public void onFail(int errorCode, String message);
}
