/*
 * Shows each campaign as a row with its label and two buttons, one opening the agenda and one
 * opening the visits for that campaign. The constructor sorts the given list by name once. getView
 * and getCount then read that same sorted list, and the click handlers reach it through the
 * campaign each row captures, so positions on screen follow name order. Both buttons hand the
 * campaign id to the next screen under the "campaign_id" extra.
 */
package com.brisalia.crit.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brisalia.crit.R;
import com.brisalia.crit.activities.AgendaActivity;
import com.brisalia.crit.activities.VisitsActivity;
import com.brisalia.crit.database.model.Campaign;
import com.brisalia.crit.database.sort.CampaignNameComparator;

import java.util.Collections;
import java.util.List;

public class CampaignAdapter extends ArrayAdapter<Campaign> {

    private List<Campaign> campaigns;
    private Activity ctx;
    
	public CampaignAdapter(Context context, List<Campaign> campaigns) {
		super(context, R.layout.adapter_campaign, campaigns);
		this.ctx =(Activity) context;
		// The list passed to super is this same object, so sorting it in place here also reorders
		// what the base adapter holds, and the caller's list ends up sorted too.
		this.campaigns=campaigns;
		
		// We sort campaigns list alphabetically
		Collections.sort(this.campaigns, new CampaignNameComparator());
	}
    
    private static class ViewHolder {
        public View btn_agenda;
        public View btn_visits;
        public TextView label;
    }
    
	/**
	 * This function is called every time an element of listview is drawn on screen
	 * It fills layout data to show
	 */
	@Override
	public View getView(int position, View rowView, ViewGroup parent) { 
        ViewHolder viewHolder;
        final Campaign campaign = campaigns.get(position);
        
        /* Layout init */
        if (rowView == null) {
	        LayoutInflater inflater = ctx.getLayoutInflater();
	        rowView = inflater.inflate(R.layout.adapter_campaign, null);
	        viewHolder = new ViewHolder();
	        viewHolder.label = (TextView) rowView.findViewById(R.id.adapter_campaign_label);
	        viewHolder.btn_agenda = rowView.findViewById(R.id.adapter_campaign_button_agenda);
	        viewHolder.btn_visits = rowView.findViewById(R.id.adapter_campaign_button_visits);
	        rowView.setTag(viewHolder);
        }

        // Read back for both freshly inflated and recycled rows, since the holder was stored as
        // the view's tag when the row was first built.
        viewHolder = (ViewHolder) rowView.getTag();
        viewHolder.label.setText(campaign.label);
        // Listeners are set again on every call, even for recycled rows, so a click uses the
        // campaign now at this position and not the one the row showed before.
        viewHolder.btn_agenda.setOnClickListener(new View.OnClickListener() {  
            @Override
            public void onClick(View v) {
        		Intent i = new Intent(ctx, AgendaActivity.class);
        		i.putExtra("campaign_id", campaign.id);
        		ctx.startActivity(i);
        		// Passing 0 for both animations right after startActivity makes the switch to the
        		// next screen happen without a transition.
        		ctx.overridePendingTransition(0,0);
            }}
        );
        viewHolder.btn_visits.setOnClickListener(new View.OnClickListener() {  
            @Override
            public void onClick(View v) {
        		Intent i = new Intent(ctx, VisitsActivity.class);
        		i.putExtra("campaign_id", campaign.id);
        		ctx.startActivity(i);
        		ctx.overridePendingTransition(0,0);
            }}
        );
		return rowView;
	}
	
	@Override
	public int getCount() {
		return campaigns.size();
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
    }
}
