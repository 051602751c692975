/*
 * Orders campaigns alphabetically by label, ignoring case, so "beta" and "Beta" compare equal.
 */
package com.brisalia.crit.database.sort;

import com.brisalia.crit.database.model.Campaign;

import java.util.Comparator;

public class CampaignNameComparator implements Comparator<Campaign> {
	@Override
	public int compare(Campaign lhs, Campaign rhs) {
		return lhs.label.compareToIgnoreCase(rhs.label);
	}
}
