/*
 * Shows a list of visits, each row with store name, address, a status-coloured bar, an optional
 * comment button, and either a distance or a time slot. The constructor picks one sort order for
 * the given list and sets the mode flags that getView then reads: time order in agenda mode,
 * distance order when a location is given, name order otherwise. Distances are computed once in
 * the constructor and kept in each visit's geoSortField, which both the comparator and the
 * distance text read. Tapping a row opens the form for that visit unless the visit is marked not
 * openable.
 */
package com.brisalia.crit.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brisalia.crit.Core;
import com.brisalia.crit.R;
import com.brisalia.crit.activities.FormActivity;
import com.brisalia.crit.database.model.Visit;
import com.brisalia.crit.database.sort.VisitGeoComparator;
import com.brisalia.crit.database.sort.VisitNameComparator;
import com.brisalia.crit.database.sort.VisitTimeComparator;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class VisitAdapter extends ArrayAdapter<Visit> {

    private Activity ctx;
    /**
     * Set only in the constructor's non-agenda branch when a location is given, so geoMode and
     * agendaMode are never both true.
     */
    private boolean geoMode=false;
    private boolean agendaMode=false;
    public List<Visit> visits;
    /**
     * One formatter shared by all rows; the pattern gives 24-hour hours and minutes, e.g. 14:05.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.FRANCE);
    
	public VisitAdapter(Context context, List<Visit> visits, Location loc, boolean agendaMode) {
		super(context, R.layout.adapter_visit, visits);
		this.ctx =(Activity) context;
		this.agendaMode=agendaMode;

		if (this.agendaMode == true) {
			// Showing visits sorted by time
			Collections.sort(visits, new VisitTimeComparator());
		} else {
			if (loc != null) {
				geoMode = true;
	            /* Sorting Visit by distance */
	            Location tmp = new Location("");
	            // Visits with a null or zero coordinate keep whatever geoSortField they already
	            // had; getView shows the unspecified-distance text when that value is -1.
	            for (Visit v : visits){
	            	/* Only visits with a latitude and a longitude set get a distance */
	            	if (v.latitude != null && v.longitude != null && v.latitude != 0 && v.longitude != 0) {
	            		tmp.setLatitude(v.latitude);
	            		tmp.setLongitude(v.longitude);
	            		v.geoSortField = tmp.distanceTo(loc);
	            	}
	            }
	            // Runs after every distance has been set, so the comparator compares final values.
	            Collections.sort(visits, new VisitGeoComparator());
			} else {
				// Showing visits sorted by name
				Collections.sort(visits, new VisitNameComparator());
			}
		}
		// Stored after sorting; it is the same list object given to super, so the base adapter
		// sees the sorted order too.
		this.visits=visits;
	}
    
    private static class ViewHolder {
        public TextView address_1;
        public TextView address_2;
        public ImageButton btn_comment;
        public ImageView btn_visit;
        public TextView geo;
        public TextView label;
        public LinearLayout root;
        public View statusbar;
    }
    
	@Override
	public View getView(int position, View rowView, ViewGroup parent) {
        
        /* Layout init */
        LayoutInflater inflater = ctx.getLayoutInflater();
        final Visit visit = this.visits.get(position);
        
        if (rowView == null) {
	        rowView = inflater.inflate(R.layout.adapter_visit, null);
	        ViewHolder viewHolder = new ViewHolder();
	        viewHolder.root = (LinearLayout) rowView.findViewById(R.id.adapter_visit_root);
	        viewHolder.label = (TextView) rowView.findViewById(R.id.adapter_visit_label);
	        viewHolder.address_1 = (TextView) rowView.findViewById(R.id.adapter_visit_address_1);
	        viewHolder.address_2 = (TextView) rowView.findViewById(R.id.adapter_visit_address_2);
	        viewHolder.btn_visit = (ImageView) rowView.findViewById(R.id.adapter_visit_img);
	        viewHolder.geo = (TextView) rowView.findViewById(R.id.adapter_visit_geoloc);
	        viewHolder.statusbar = rowView.findViewById(R.id.adapter_visit_status_bar);
	        viewHolder.btn_comment = (ImageButton) rowView.findViewById(R.id.adapter_visit_button_comment);
	        rowView.setTag(viewHolder);
        }
        ViewHolder holder = (ViewHolder) rowView.getTag();
        // Listeners are rebuilt on every call so a recycled row acts on the visit now at its
        // position.
        holder.btn_comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Core.getInstance(ctx).alert(ctx, getContext().getString(R.string.adapter_visit_comment), visit.comment);
            }
        });
       
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// A visit that can't be opened shows its own explanation as a short toast, and no
            	// screen is started.
            	if (!visit.openable) {
            		Toast.makeText(getContext().getApplicationContext(), visit.notOpenableText, Toast.LENGTH_SHORT).show();
            		return;
            	}
        		Intent i = new Intent(ctx, FormActivity.class);
				i.putExtra("visit_id", visit.id);
				ctx.overridePendingTransition(0,0);
				ctx.startActivity(i);
            }
        });

        /* Layout settings */
        int color = this.getStatusColorId(visit.status);
        // The status is first mapped to a colour resource id, then resolved to an actual colour
        // against the activity.
        holder.statusbar.setBackgroundColor(ContextCompat.getColor(this.ctx, color));
        holder.label.setText(visit.store);
        holder.address_1.setText(visit.zipcode+" - "+visit.city);
        holder.address_2.setText(visit.address);
        Core.colorizePictoInImageView(Color.BLACK,BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_action_forward),holder.btn_visit);
        // INVISIBLE, not GONE, keeps the button's space, so rows line up whether or not they carry
        // a comment.
        if (visit.comment == null || visit.comment.isEmpty()) holder.btn_comment.setVisibility(View.INVISIBLE);
        else holder.btn_comment.setVisibility(View.VISIBLE);
        
        if (geoMode == true) {
        	holder.geo.setVisibility(View.VISIBLE);
        	if (this.visits.get(position).geoSortField == -1.0F) {
        		holder.geo.setText(getContext().getString(R.string.distance_unspecified));
        	} else {
                // Rounded kilometres decide the unit: 1400 m rounds to 1 and is shown as 1400 in
                // the low unit, while 1600 m rounds to 2 and is shown as 2 in the high unit, so
                // the switch falls at 1500 m.
                if (Math.round(this.visits.get(position).geoSortField/1000) <= 1) holder.geo.setText(Math.round(this.visits.get(position).geoSortField)+" "+getContext().getString(R.string.distance_unit_low));
                else holder.geo.setText(Math.round(this.visits.get(position).geoSortField/1000)+" "+getContext().getString(R.string.distance_unit_high));
        	}
        } else {
        	holder.geo.setVisibility(View.INVISIBLE);
        }
        
        // In agenda mode the same text view that holds distances shows the time slot instead;
        // geoMode is false then, so the distance branch above has only hidden it.
        if (agendaMode == true) {
	        if (this.visits.get(position).time != null) {
	        	holder.geo.setVisibility(View.VISIBLE);
	        	// time is in seconds while Date takes milliseconds, so it is multiplied by 1000L,
	        	// which makes the product a long; e.g. 3600 becomes 3600000.
	        	String dateLabel = sdf.format(new Date(this.visits.get(position).time*1000L));
	        	if (this.visits.get(position).timeEnd != null) {
	        		// An end time, when present, goes on a second line under the start time.
	        		dateLabel=dateLabel.concat("\n"+sdf.format(new Date(this.visits.get(position).timeEnd*1000L)));
	        	}
	        	holder.geo.setText(dateLabel);
	        } else {
	        	holder.geo.setVisibility(View.INVISIBLE);
	        }
        }
        
		return rowView;
	}
	
	/**
	 * @param status
	 * @return the right color in function to the status value
	 */
	private int getStatusColorId(Integer status) {
		// Compares the status with each Visit status constant in turn and returns the colour of
		// the first match, or 0 when none matches.
		return status.equals(Visit.STATUS_FILL_READY) 		?	R.color.status_fill_ready 			:   
		       status.equals(Visit.STATUS_FILL_BEGAN) 		? 	R.color.status_fill_began 			: 	
		       status.equals(Visit.STATUS_COMPLETED) 		? 	R.color.status_completed 			: 	
		       status.equals(Visit.STATUS_SENDING) 			? 	R.color.status_sending 				: 	
		       status.equals(Visit.STATUS_SENDING_ERROR) 	? 	R.color.status_sending_error 		: 	
		       status.equals(Visit.STATUS_SENDING_IMG) 		? 	R.color.status_sending_img 			: 	
		       status.equals(Visit.STATUS_SENDING_IMG_ERROR)? 	R.color.status_sending_img_error 	: 	
		       status.equals(Visit.STATUS_SENT) 			? 	R.color.status_sent 				: 	0;
	}
	
	@Override
	public int getCount() {
		return visits.size();
	}
}
