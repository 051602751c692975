package com.brisalia.crit.database.sort;

import com.brisalia.crit.database.model.Visit;

import java.util.Comparator;

public class VisitGeoComparator implements Comparator<Visit> {
	@Override
	public int compare(Visit lhs, Visit rhs) {
		int result = 1;
		// -1 marks a visit without a geo value; those go after the visits that have one,
		// and two of them compare as equal.
		if (lhs.geoSortField != -1) {
			if (rhs.geoSortField == -1)
				result = -1;
			else if (lhs.geoSortField > rhs.geoSortField)
				result = 1;
			else if (lhs.geoSortField < rhs.geoSortField)
				result = -1;
			else
				result = 0;
		}
		else if (rhs.geoSortField == -1)
			result = 0;
		return result;
	}
}
