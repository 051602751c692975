/*
 * Orders visits by ascending time and places visits without a time after all timed ones; two
 * untimed visits compare equal, so times 30, null, 10 sort as 10, 30, null.
 */
package com.brisalia.crit.database.sort;

import com.brisalia.crit.database.model.Visit;

import java.util.Comparator;

public class VisitTimeComparator implements Comparator<Visit> {
	@Override
	public int compare(Visit lhs, Visit rhs) {
		int result = 0;
		if (lhs.time != null || rhs.time != null) {
			if (lhs.time == null && rhs.time != null)
				result = 1;
			else if (lhs.time != null && rhs.time == null)
				result = -1;
			else if (lhs.time > rhs.time)
				result = 1;
			else if (lhs.time < rhs.time)
				result = -1;
		}
		return result;
	}
}
