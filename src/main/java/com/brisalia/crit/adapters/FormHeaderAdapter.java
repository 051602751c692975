/*
 * Lists a form's header for one visit: the first row shows the visit's reference, and each further
 * row shows a child node's field label with the value stored for it. Row positions are shifted by
 * one against the child list, which is why getCount adds one and getView reads child position-1.
 * Field and value are looked up through Core with keys built from the visit id and the node's
 * field id.
 */
package com.brisalia.crit.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brisalia.crit.Core;
import com.brisalia.crit.R;
import com.brisalia.crit.database.model.Field;
import com.brisalia.crit.database.model.FieldValue;
import com.brisalia.crit.database.model.Node;
import com.brisalia.crit.database.model.Visit;

import java.util.List;

public class FormHeaderAdapter extends ArrayAdapter<Node> {

    private List<Node> childs;
    private Activity ctx;
    /**
     * Prefix of every field and field value key, and the id used to fetch the visit for the
     * reference row.
     */
    private String visit_id;
    
	public FormHeaderAdapter(Context context, List<Node> childs, String visit_id) {
		super(context, R.layout.adapter_form_header, childs);
		this.ctx=(Activity) context;
		this.childs=childs;
		this.visit_id=visit_id;
	}
    
    private static class ViewHolder {
        public TextView value;
        public TextView key;
    }
    
	@Override
	public View getView(int position, View rowView, ViewGroup parent) { 
        
        /* Layout init */
        LayoutInflater inflater = ctx.getLayoutInflater();
        if (rowView == null) {
	        rowView = inflater.inflate(R.layout.adapter_form_header, null);
	        ViewHolder viewHolder = new ViewHolder();
	        viewHolder.key = (TextView) rowView.findViewById(R.id.adapter_form_header_key);
	        viewHolder.value = (TextView) rowView.findViewById(R.id.adapter_form_header_value);
	        rowView.setTag(viewHolder);
        }
	  
        /* @ Child fields */
        if (position != 0) {
	        // Position 1 maps to the first child, so the last position, equal to childs.size(),
	        // maps to the last child.
	        final Node node = this.childs.get(position-1);
	        
	        /* We find corresponding field/fieldvalue */
	        final Field field = Core.getInstance(this.getContext()).getFieldById(this.visit_id+"-"+node.fieldId);
	        final FieldValue fieldvalue = Core.getInstance(this.getContext()).getFieldValueById(this.visit_id+"-"+node.fieldId);
	        
	        // If either lookup finds nothing, the row's texts are cleared, so a recycled row shows
	        // nothing of the node it showed before.
	        ViewHolder holder = (ViewHolder)rowView.getTag();
	        if (field != null && fieldvalue != null) {
	        	holder.key.setText(field.label);
	        	holder.value.setText(fieldvalue.value);
	        } else {
	        	holder.key.setText("");
	        	holder.value.setText("");
	        }
        /* @ Visit reference */
        } else {
        	ViewHolder holder = (ViewHolder)rowView.getTag();
        	// The visit is fetched again each time the reference row is drawn; its sourceId is
        	// shown as the value under a fixed key label taken from resources.
        	Visit v = Core.getInstance(this.ctx).getVisitById(this.visit_id);
        	holder.key.setText(R.string.activity_form_header_reference);
        	holder.value.setText(v.sourceId);
        }

		return rowView;
	}
	
	@Override
	public int getCount() {
		/* +1 for #ref */
		return this.childs.size()+1;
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
