/*
 * Orders visits by ascending numeric status; statuses 2 and 5 give -1, equal statuses give 0.
 */
package com.brisalia.crit.database.sort;

import com.brisalia.crit.database.model.Visit;

import java.util.Comparator;

public class VisitStatusComparator implements Comparator<Visit> {
	@Override
	public int compare(Visit lhs, Visit rhs) {
		int result = (lhs.status.intValue() > rhs.status.intValue() ? 1 : (lhs.status.intValue() < rhs.status.intValue() ? -1 : 0));    
		return result;
	}
}
