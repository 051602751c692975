/*
 * Shows one agenda day: the visits of one campaign on a given date, with previous and next arrows
 * that hand navigation back to AgendaActivity. The date, campaign id and arrow flags come from the
 * fragment arguments and are saved and restored through the instance-state bundle under the same
 * keys. While the page is resumed, a Handler loop reloads the visit list from Core every five
 * seconds. It reloads only the page the activity reports as current, and only while the list is
 * not being scrolled.
 */
package com.brisalia.crit.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brisalia.crit.Core;
import com.brisalia.crit.R;
import com.brisalia.crit.activities.AgendaActivity;
import com.brisalia.crit.adapters.VisitAdapter;
import com.brisalia.crit.database.model.Campaign;
import com.brisalia.crit.database.model.Visit;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** This page displays lists of visits for a day in the agenda. */
public class AgendaPageFragment extends Fragment {
	/**
	 * Day of the page in seconds since the epoch; it is multiplied by 1000 before formatting, and
	 * compared with AgendaActivity.getCurrentDate() to decide whether to refresh.
	 */
	private Long date;
	private String campaign_id;
	private Boolean has_previous;
	private Boolean has_next;
	//Views
	private ListView listView;
	private TextView dateView;
	private ImageView nextView;
	private ImageView previousView;
	/**
	 * Set while the user drags or flings the list, so refreshAdapter does not replace the adapter
	 * in the middle of a scroll.
	 */
	private Boolean scrolling = false;
	//Routine
	private Handler routine = new Handler();
    /**
     * Checks isAdded() because a delayed post can fire after the fragment is detached, when there
     * is no agenda activity to cast.
     */
    private Runnable routine_runnable = new Runnable() {
    	@Override
    	public void run() {
    		if (isAdded())
    			refreshAdapter();
    	}
    };
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
		//Loading fragment arguments
		date = getArguments().getLong("date", 0);		
		campaign_id = getArguments().getString("campaign_id", null);
		has_previous = getArguments().getBoolean("has_previous", true);
		has_next = getArguments().getBoolean("has_next", true);
		
		//Loading savedInstanceState
		if (savedInstanceState != null) {
			// Saved state overrides the arguments read just above, so a recreated page keeps the
			// values it wrote in onSaveInstanceState.
			date = savedInstanceState.getLong("date", 0);		
			campaign_id = savedInstanceState.getString("campaign_id", null);
			has_previous = savedInstanceState.getBoolean("has_previous", true);
			has_next = savedInstanceState.getBoolean("has_next", true);			
		}
		 
		//Creating view
		LinearLayout v = (LinearLayout) inflater.inflate(R.layout.fragment_agenda_page, null);
		
		//Loading data
		Campaign campaign = Core.getInstance(getActivity()).getCampaignById(campaign_id);
		List<Visit> visits = Core.getInstance(getActivity()).getVisitsFromDate(campaign, date);
		
		//Loading views
		listView = (ListView)v.findViewById(R.id.activity_agenda_list);
		dateView = (TextView)v.findViewById(R.id.activity_agenda_date);
		previousView = (ImageView)v.findViewById(R.id.activity_agenda_button_previous);
		nextView = (ImageView)v.findViewById(R.id.activity_agenda_button_next);
		
		//Setting views
		listView.setAdapter(new VisitAdapter(getActivity(), new ArrayList<Visit>(visits), null, true));
		String page_date = Core.DATE_FORMAT_SIMPLE_WITH_DAY.format(new Date(date.longValue()*1000L));
		// Capitalises only the first character of the formatted date, e.g. "monday" becomes
		// "Monday".
		dateView.setText(page_date.substring(0, 1).toUpperCase()+page_date.substring(1));		
		if (has_previous) {
			previousView.setVisibility(View.VISIBLE);
			previousView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					((AgendaActivity)getActivity()).previous();
				}
			});
		} else {
			previousView.setVisibility(View.GONE);			
		}
		if (has_next) {
			nextView.setVisibility(View.VISIBLE);
			nextView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					((AgendaActivity)getActivity()).next();
				}
			});
		} else {
			nextView.setVisibility(View.GONE);
		}
		
		//Preparing data refresh
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
		    @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Touch scrolling and flinging both count as scrolling; only a return to idle
                // clears the flag.
                if (scrollState == SCROLL_STATE_TOUCH_SCROLL || scrollState == SCROLL_STATE_FLING)
                	scrolling = true;
                else if (scrollState == SCROLL_STATE_IDLE)
                	scrolling = false;
            }
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
		});
		
		return v;
	}
	
	public void refreshAdapter() {
		// Pages whose date differs from the activity's current date skip the reload but still
		// reschedule themselves below.
		if (((AgendaActivity)getActivity()).getCurrentDate().equals(date) && !scrolling) {
			//Refreshing data
			Campaign campaign = Core.getInstance(getActivity()).getCampaignById(campaign_id);
			List<Visit> visits = Core.getInstance(getActivity()).getVisitsFromDate(campaign, date);
			
			// Remembers the first visible row and its pixel offset, so the list can be scrolled
			// back to the same spot under the new adapter; row 4 shifted up by 12 px is restored
			// with setSelectionFromTop(4, -12).
			int lastViewedPosition = listView.getFirstVisiblePosition();
	        View v = listView.getChildAt(0);
	        int top = (v == null) ? 0 : v.getTop();

			listView.setAdapter(new VisitAdapter(getActivity(), new ArrayList<Visit>(visits), null, true));
			listView.setSelectionFromTop(lastViewedPosition, top);
		} 		
		// Reposts on every call, whether or not the list was reloaded, so the loop keeps running
		// until onPause removes the callback.
		routine.postDelayed(routine_runnable, 5000);
	}
    
	@Override
	public void onResume() {
		super.onResume();
		// The first refresh comes one second after resuming; later ones are spaced by the
		// five-second repost in refreshAdapter.
		routine.postDelayed(routine_runnable, 1000);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		routine.removeCallbacks(routine_runnable);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);		
		outState.putLong("date", date);
		outState.putString("campaign_id", campaign_id);
		outState.putBoolean("has_previous", has_previous);
		outState.putBoolean("has_next", has_next);
	}	
}
