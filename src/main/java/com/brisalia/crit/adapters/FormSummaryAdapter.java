/*
 * Lists a form's pages, one row per page, with the page label and how many of its mandatory fields
 * are filled. The count is shown as "done / total", in green once done reaches the total and in
 * red before that. The pages are kept in a field, not given to the base adapter, so getCount and
 * getView read only that field.
 */
package com.brisalia.crit.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brisalia.crit.R;
import com.brisalia.crit.database.model.Node;

import java.util.ArrayList;
import java.util.List;

public class FormSummaryAdapter extends ArrayAdapter<Node> {

    private List<Node> pages;
    private Activity ctx;
    
	public FormSummaryAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
	}

	/**
	 * The pages are not handed to super; the overrides below supply both the row count and the
	 * rows from this.pages.
	 */
	public FormSummaryAdapter(FragmentActivity activity, ArrayList<Node> pages, String visit_id) {
		super(activity, R.layout.adapter_form_summary);
		this.ctx=activity;
		this.pages=pages;
	}
    
    private static class ViewHolder {
        public TextView completedLabel;
        public TextView pageTitle;
    }
    
	@Override
	public View getView(final int position, View rowView, ViewGroup parent) {
		
        
        /* Layout init */
        LayoutInflater inflater = ctx.getLayoutInflater();
        final Node page = this.pages.get(position);
        if (rowView == null) {
	        rowView = inflater.inflate(R.layout.adapter_form_summary, null);
	        ViewHolder viewHolder = new ViewHolder();
	        viewHolder.pageTitle = (TextView) rowView.findViewById(R.id.adapter_form_summary_page);
	        viewHolder.completedLabel = (TextView)  rowView.findViewById(R.id.adapter_form_summary_mandatory_completed_fields);
	        rowView.setTag(viewHolder);
        }
        
        if (page != null) {
        	ViewHolder holder = (ViewHolder)rowView.getTag();
        	holder.pageTitle.setText(page.label);
        	
        	// Both counts come ready on the page node; this adapter only displays and compares
        	// them.
        	int leftVal = page.mandatory_completed_fields;
        	int rightVal = page.mandatory_fields;
        	String count = leftVal+" / "+rightVal;
        	holder.completedLabel.setText(count);
        	// The >= test makes a page with no mandatory fields count as complete: 0 / 0 is green,
        	// 2 / 3 red, 3 / 3 green.
        	if (leftVal >= rightVal) {
        		holder.completedLabel.setTextColor(ContextCompat.getColor(this.getContext(), R.color.default_green));
        	} else {
        		holder.completedLabel.setTextColor(ContextCompat.getColor(this.getContext(), R.color.default_red));
        	}
        }
        
		return rowView;
	}
	
	@Override
	public int getCount() {
		return this.pages.size();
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
