/*
 * Renders one node of a visit form into a scrollable container and keeps it current as field
 * values change. A full render clears the container and runs a PrintTask that prints each child
 * node. It happens on resume while needToRefresh is set, or on lockFormEdit. Partial re-renders go
 * through reprintFormTree, which queues ReprintTasks keyed by field value id and lets one run at a
 * time, tracked by reprintTask; each finished task starts another queued one. onActivityResult
 * stores values returned by launched activities and asks FormActivity to reprint, and
 * onDestroyView cancels all pending work.
 */
package com.brisalia.crit.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brisalia.crit.Core;
import com.brisalia.crit.R;
import com.brisalia.crit.activities.FormActivity;
import com.brisalia.crit.database.model.FieldValue;
import com.brisalia.crit.database.model.Node;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** This page displays one node of a visit form. */
public class FormPageFragment extends Fragment {
	//Arguments
	private String node_id;
	private String parent_id;
	/**
	 * True until the tree has been printed for the current view; onDestroyView sets it back so the
	 * next onResume prints again.
	 */
	private Boolean needToRefresh = true;
	private Boolean printed = false;
	//Node
	private Node node = null;
	//Views
	private ImageView nextView;
	private ImageView previousView;
	private TextView titleView;	
	private ProgressBar loader;
	private ScrollView scrollView;
	private LinearLayout rootView;
	//Reprint
	private HashMap<String, ReprintTask> reprintTasks = new HashMap<String, ReprintTask>();
	/**
	 * The reprint holding the run slot, or null when none is running; new reprints execute at once
	 * only while it is null.
	 */
	private ReprintTask reprintTask = null;
	//Print
	private PrintTask printTask = new PrintTask();
	
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();		
		// Skips the print when the fragment is not visible or the tree is already current.
		if (isVisible() && needToRefresh)
			printFormTree();
	}

	@Override
	public void onDestroyView() {
		// Resets the state so the recreated view is printed from scratch, then cancels every
		// queued reprint and removes it through the iterator, which avoids a concurrent
		// modification of the map.
		needToRefresh = true;
		printed = false;
		reprintTask = null;
		Iterator<Map.Entry<String, ReprintTask>> iterator = reprintTasks.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, ReprintTask> entry = iterator.next();
			entry.getValue().cancel(true);
			iterator.remove();
		}
		printTask.cancel(true);
		super.onDestroyView();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);		
	}

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
		//Loading fragment arguments
		node_id = getArguments().getString("node_id", null);
		parent_id = getArguments().getString("parent_id", null);
		
		//Loading savedInstanceState
		if (savedInstanceState != null) {
			node_id = savedInstanceState.getString("node_id", null);
			parent_id = savedInstanceState.getString("parent_id", null);
		}
		
		View v = inflater.inflate(R.layout.fragment_form_page, null);
				
		//Loading views
		scrollView = (ScrollView)v.findViewById(R.id.activity_form_node_root_scroll);
		rootView = (LinearLayout)v.findViewById(R.id.activity_form_node_root);
		nextView = (ImageView)v.findViewById(R.id.activity_form_button_next);
		previousView = (ImageView)v.findViewById(R.id.activity_form_button_previous);
		titleView = (TextView)v.findViewById(R.id.activity_form_page_title);
		loader = (ProgressBar)v.findViewById(R.id.activity_form_page_loader);	

		//Hide keyboards when touching outside a field edittext.
		View.OnTouchListener saveOnTouchListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (!(v instanceof EditText) && getActivity().getCurrentFocus() instanceof EditText) {
						FormActivity.closeKeyboard(getActivity(), getActivity().getCurrentFocus().getWindowToken());						
						v.clearFocus();
					}					
				}
				// Returning false leaves the touch unconsumed, so the scroll view still scrolls.
				return false;
			}
		};
		rootView.setOnTouchListener(saveOnTouchListener);		
		scrollView.setOnTouchListener(saveOnTouchListener);
				    
		return v;
	}


    private void printFormTree() {
		// Cleared before printing so later resumes skip the print until onDestroyView sets the
		// flag again.
		needToRefresh = false;
		node = Core.getInstance(getActivity()).getNodeById(node_id);
    	//Empty tree
		rootView.removeAllViews();
    	//Parent name
		titleView.setText(node.label);
		
		previousView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((FormActivity)getActivity()).previous();
			}
		});
					
		nextView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((FormActivity)getActivity()).next();
			}
		}); 
		
		// A fresh task is created each time because an AsyncTask instance can be executed only
		// once.
		printTask = new PrintTask();
		printTask.execute();
		
	}
	
	public void goToView(String fieldvalueId) {
	}
	
	public void lockFormEdit() {
		printFormTree();		
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);		
		outState.putString("node_id", node_id);
		outState.putString("parent_id", parent_id);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		String contents;
		FieldValue fv;
		Core.getInstance(null).debug("[Form Page Fragment]> OnActivityResult");
		//Here we process the result from barcode scanning
		if (requestCode == 1) {
			if (resultCode == Activity.RESULT_OK) {				
				//Contents are equal to the barcode value
				contents = data.getStringExtra("result");
				fv = Core.getInstance(getActivity()).getFieldValueById(data.getStringExtra("fieldvalue_id"));
				fv.updateValue(contents);
				((FormActivity)getActivity()).reprintPage(fv);
			}
		} else if (requestCode == 2) {
			if (resultCode == Activity.RESULT_OK) {				
				contents = data.getStringExtra("result");
				fv = Core.getInstance(getActivity()).getFieldValueById(data.getStringExtra("fieldvalue_id"));
				fv.updateValue(contents);
				((FormActivity)getActivity()).reprintPage(fv);
			}
		} else if (requestCode == 3) {

			Core.getInstance(null).debug("[Form Page Fragment]> OnActivityResult photo");
			if (resultCode == Activity.RESULT_OK) {				
				contents = data.getStringExtra("result");
				Core.getInstance(null).debug("[Form Page Fragment]> OnActivityResult photo RESULT_OK");
				fv = Core.getInstance(getActivity()).getFieldValueById(data.getStringExtra("fieldvalue_id"));
				fv.updateValue(contents);
				((FormActivity)getActivity()).reprintPage(fv);
			}			
			
		}
	}
	
	private class PrintTask extends AsyncTask<Void, Void, Integer>{
		
		@Override
		protected Integer doInBackground(Void... nothing) {
			Integer result = null;
			// Iterates over a copy of the child list and prints each child into rootView; the
			// returned result is always null.
			ArrayList<Node> nodeChilds = new ArrayList<Node>(node.getChilds());
			
			for (int i = 0; i < nodeChilds.size(); i++) { 
				nodeChilds.get(i).print(getActivity(), rootView, null);
			}

			return result;
		}
		
		@Override
		protected void onPreExecute() {
			startLoading();
		}

		@Override
		protected void onPostExecute(Integer result) {
			printed = true;
			stopLoading();
		}
	}
	
	private class ReprintTask extends AsyncTask<FieldValue, Void, Integer>{
		public FieldValue fv;
		private boolean soft;
		
		public ReprintTask(FieldValue fv, boolean soft) {
			this.fv = fv;
			this.soft = soft;
		}
		
		@Override
		protected Integer doInBackground(FieldValue... fvs) {
			
			// With no view, the task cancels itself and queues a new reprint for the same field
			// value, which starts at once only if no task holds the slot.
			if (getView() == null) {
				cancel(true);
				reprintFormTree(fv, soft);
			} else {
				node_id = getArguments().getString("node_id", null);
				parent_id = getArguments().getString("parent_id", null);
				if (node == null)
					node = Core.getInstance(getActivity()).getNodeById(node_id);
				// rootView is looked up again from the current view, so the reprint targets the
				// view that exists now; a soft reprint passes null instead of the container.
				rootView = (LinearLayout)getView().findViewById(R.id.activity_form_node_root);
				node.reprint(getActivity(), fv, soft ? null : rootView, null);
			}
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			// Leaving the map marks this task as running; it claims the slot only if the slot is
			// free.
			reprintTasks.remove(fv != null ? fv.id : "ROOT");				
			if (reprintTask == null)
				reprintTask = this;
			
			startLoading();			
		}

		@Override
		protected void onCancelled(Integer result) {
			// A cancelled task never reaches onPostExecute; it frees the slot so that the next
			// reprint runs and starts the queued ones.
			reprintTask = null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			reprintTask = null;
			if (reprintTasks.size() > 0) {
				try {
					// Starts whichever queued task the HashMap iterator yields first, not
					// necessarily the oldest; execute throws IllegalStateException for a task
					// already started, and that is only logged.
					reprintTasks.entrySet().iterator().next().getValue().execute(); 
				} catch (java.lang.IllegalStateException e) {
					Core.getInstance(null).debug("[FormPageFragment][ReprintTask]>OnPostExecute IllegalStateException: "+e.getMessage());
				}
				
			} else {
				// Hides the loader after one second, unless a new reprint has claimed the slot by
				// then.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						if (reprintTask == null)
							stopLoading();
					}
				}, 1000);
			}
			
		}
	}

	public void startLoading() {
		loader.setVisibility(View.VISIBLE);
	}
	
	public void stopLoading() {
		loader.setVisibility(View.INVISIBLE);
	}
	
	public void reprintFormTree(FieldValue fv, boolean soft) {
		ReprintTask task = new ReprintTask(fv, soft);
		// Putting replaces any queued task for the same key, so repeated changes to one field
		// collapse into one reprint; three quick updates to field A leave one queued task for A.
		reprintTasks.put(fv != null ? fv.id : "ROOT", task);				
		if (reprintTask == null)
			task.execute(fv);
	}
	
}
