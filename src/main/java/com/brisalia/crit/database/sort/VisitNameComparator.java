/*
 * Orders visits alphabetically by their store string, ignoring case, so names that differ only in
 * case compare as 0.
 */
package com.brisalia.crit.database.sort;

import com.brisalia.crit.database.model.Visit;

import java.util.Comparator;

public class VisitNameComparator implements Comparator<Visit> {
	@Override
	public int compare(Visit lhs, Visit rhs) {
		return lhs.store.compareToIgnoreCase(rhs.store);
	}
}
