/*
 * Receives the Uri of the file once a photo has been taken.
 */
package com.brisalia.crit.interfaces;

import android.net.Uri;

public interface IPhotoCallback {
	public void onSuccess(Uri file);
}
