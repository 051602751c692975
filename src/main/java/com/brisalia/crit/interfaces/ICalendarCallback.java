/*
 * Receives a chosen date, passed in as a string.
 */
package com.brisalia.crit.interfaces;

public interface ICalendarCallback {
	public void dateReceived(String date);
}
