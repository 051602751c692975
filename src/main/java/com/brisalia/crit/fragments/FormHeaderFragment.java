/*
 * Shows the header page of a visit form: a list of the children of one node, rendered by
 * FormHeaderAdapter for the given visit, with a next arrow that hands navigation to FormActivity.
 * The node and visit ids come from the arguments, are overridden by saved state when the page is
 * recreated, and are written back in onSaveInstanceState under the same keys.
 */
package com.brisalia.crit.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brisalia.crit.Core;
import com.brisalia.crit.R;
import com.brisalia.crit.activities.FormActivity;
import com.brisalia.crit.adapters.FormHeaderAdapter;
import com.brisalia.crit.database.model.Node;

import java.util.ArrayList;

public class FormHeaderFragment extends Fragment {
	//Arguments
	private String node_id;
	private String visit_id;
	//Views
	private ListView listView;
	private ImageView nextView;
	private TextView titleView;
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
    
    @Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        
		//Loading fragment arguments
		node_id = getArguments().getString("node_id", null);
		visit_id = getArguments().getString("visit_id", null);
		
		//Loading savedInstanceState
		if (savedInstanceState != null) {
			// Saved values take precedence over the arguments, so a recreated page shows the same
			// node and visit.
			node_id = savedInstanceState.getString("node_id", null);
			visit_id = savedInstanceState.getString("visit_id", null);			
		}
		
		LinearLayout v = (LinearLayout) inflater.inflate(R.layout.fragment_form_header, null);
		
		//Loading data
		Node node = Core.getInstance(getActivity()).getNodeById(node_id);	
		
		//Loading views
		listView = (ListView)v.findViewById(R.id.activity_form_list);
		nextView = (ImageView)v.findViewById(R.id.activity_form_button_next);
		titleView = (TextView)v.findViewById(R.id.activity_form_page_title);
		
		//Setting views
		listView.setAdapter(new FormHeaderAdapter(getActivity(), new ArrayList<>(node.getChilds()), visit_id));
		titleView.setText(getResources().getString(R.string.activity_form_header_title));
		
		// Only the next arrow is wired; this page binds no previous button.
		nextView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((FormActivity)getActivity()).next();
			}
		});
		
		return v;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("node_id", node_id);
		outState.putString("visit_id", visit_id);
	}
}
