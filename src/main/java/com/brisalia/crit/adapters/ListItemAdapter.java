/*
 * Renders each item of a repeating list node as a numbered block, "N° 1", "N° 2" and so on. Each
 * block holds one copy of the list node's children. On each getView the row's child wrapper is
 * emptied, then every child node of the list prints itself into it and is given the row position.
 */
package com.brisalia.crit.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brisalia.crit.R;
import com.brisalia.crit.database.model.ListItem;
import com.brisalia.crit.database.model.Node;

import java.util.List;

public class ListItemAdapter extends ArrayAdapter<ListItem> {

    private List<ListItem> items;
    private Node list;
    private Activity ctx;
	
	public ListItemAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
	}

	public ListItemAdapter(Context activity, List<ListItem> items, Node node) {
		super(activity, R.layout.adapter_form_summary);
		this.ctx=(Activity) activity;
		this.items=items;
		list = node;
	}
    
    private static class ViewHolder {
        public TextView number;
    }
    
	@Override
	public View getView(final int position, View rowView, ViewGroup parent) {

        final ListItem item = this.items.get(position);
        ViewHolder viewHolder;
        
        /* Layout init */
        if (rowView == null) {
	        LayoutInflater inflater = this.ctx.getLayoutInflater();
	        rowView = inflater.inflate(R.layout.node_list, null);
	        viewHolder = new ViewHolder();
	        viewHolder.number = (TextView) rowView.findViewById(R.id.node_list_item_title);
	        rowView.setTag(viewHolder);
        }
        
        viewHolder = (ViewHolder) rowView.getTag();
        // Looked up on every call rather than kept in the holder, since the holder only stores the
        // number view.
        LinearLayout childWrapper = (LinearLayout) rowView.findViewById(R.id.node_list_item_child_wrapper);
        // Emptying first matters because rows are recycled: without it a reused row would keep the
        // children of the item it showed before and gain a second set on top.
        childWrapper.removeAllViews();
        // The index is zero-based, so index 0 shows as N° 1; the entity is the degree sign, turned
        // into text by Html.fromHtml.
        viewHolder.number.setText(Html.fromHtml("N&#176; "+(item.getIndex()+1)));
        
        for (int i = 0; i < list.getChildsArray().size(); i++) {
			Node n = list.getChildsArray().get(i);
			n.print(ctx, childWrapper, position);
		}
        
		return rowView;
	}
	
	@Override
	public int getCount() {
		return this.items.size();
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
