/*
 * Called once per merged visit; ApiManager uses it to move the sync progress loader forward.
 */
package com.brisalia.crit.interfaces;

public interface IVisitCallback {
	public void onMerge();
}
