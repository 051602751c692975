/*
 * Shows a summary of one visit's form: a list of its pages with mandatory-field counts, and a
 * status area that offers submit, retry or a message depending on where the visit is in its
 * sending lifecycle. refresh() starts a RefreshTask that sums mandatory and completed mandatory
 * fields over the pages in the background. Back on the main thread it stores the totals, fills the
 * list and, once no other refresh is pending, calls refreshSendingProgress(). That method re-reads
 * the visit, picks the status display and re-posts itself every 2 s while the fragment is added.
 * The submit and retry paths put the visit into Core's priority list for sending.
 */
package com.brisalia.crit.fragments;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brisalia.crit.Core;
import com.brisalia.crit.R;
import com.brisalia.crit.activities.FormActivity;
import com.brisalia.crit.adapters.FormSummaryAdapter;
import com.brisalia.crit.database.model.Field;
import com.brisalia.crit.database.model.FieldValue;
import com.brisalia.crit.database.model.ListItem;
import com.brisalia.crit.database.model.Node;
import com.brisalia.crit.database.model.Visit;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Expects a "visit_id" argument and a hosting FormActivity, whose previous, goToPage,
 * startLoading, stopLoading and lockFormEdit methods it calls.
 */
public class FormSummaryFragment extends Fragment {

	/**
	 * Id of the visit shown, taken from the arguments, or from the saved state after recreation,
	 * and saved again in onSaveInstanceState.
	 */
	private String visit_id;
	/**
	 * Re-fetched from Core in each refreshSendingProgress call and in RefreshTask, so the click
	 * handlers act on the most recently loaded copy.
	 */
	private Visit visit;
	private ListView listView;
	private ImageView previousView;
	private TextView titleView;
	private Button submitView;
	private Button retryView;
	private TextView pleaseCompleteView;
	/**
	 * Totals across all pages, assigned only in RefreshTask.onPostExecute; refreshSendingProgress
	 * compares them, e.g. 5 completed of 5 mandatory allows submit.
	 */
	private Integer mandatory_fields;
	private Integer mandatory_completed_fields;
	/**
	 * Count of RefreshTask runs not yet finished: refresh() increments it and onPostExecute
	 * decrements it. With two overlapping refreshes, only the one that brings the count back to 0
	 * updates the status area and stops the loader.
	 */
	private Integer refresh_call_nb = 0;
	
	/**
	 * Main-thread handler that re-runs refreshSendingProgress every 2000 ms.
	 */
	private Handler routine = new Handler();

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
	@Override
    public void onResume() {
		super.onResume();
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = null;

		visit_id = this.getArguments().getString("visit_id", null);
		// Saved state takes precedence over the arguments when the fragment is recreated.
		if ( savedInstanceState != null) {
			visit_id = savedInstanceState.getString("visit_id", null);
		}
		visit = Core.getInstance(getActivity()).getVisitById(visit_id);
		// With an unknown id no layout is inflated, the fragment has no view and the view fields
		// below stay null.
		if (visit == null) {
			Core.getInstance(getActivity()).debug("[FormSummaryFragment] Incorrect visit_id given");
			return v;
		}

        // get views
        v = (LinearLayout) inflater.inflate(R.layout.fragment_form_summary, null);
		listView = (ListView) v.findViewById(R.id.activity_form_list);
		previousView = (ImageView) v.findViewById(R.id.activity_form_button_previous);
		titleView = (TextView) v.findViewById(R.id.activity_form_page_title);
		submitView = (Button) v.findViewById(R.id.activity_form_btn_submit);
		retryView = (Button) v.findViewById(R.id.activity_form_btn_retry);
		pleaseCompleteView = (TextView) v.findViewById(R.id.activity_form_please_complete_form);
		// display page title
		titleView.setText(getResources().getString(R.string.activity_form_results_title));

		// bind handlers
		previousView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((FormActivity) getActivity()).previous();
			}
		});

        return v;
    }

	/**
	 * Called by the host to reload the counts and page list; submit stays hidden until the task
	 * finishes and the status check decides again.
	 */
	public void refresh() {

		refresh_call_nb++;
		((FormActivity) getActivity()).startLoading(getResources().getString(R.string.loading));
		submitView.setVisibility(View.GONE);
		RefreshTask task = new RefreshTask();
		task.execute();
	}

	/**
	 * Picks one display per visit status. The submit branch is checked first, so a visit at or
	 * below STATUS_FILL_BEGAN with all mandatory fields done (e.g. 5 of 5) gets the button. With 4
	 * of 5, a FILL_READY or FILL_BEGAN visit falls through to the red please-complete text. A
	 * status that matches no branch leaves the views as they were.
	 */
	public void refreshSendingProgress() {

		visit = Core.getInstance(getActivity()).getVisitById(visit_id);
		if (visit == null) {
			Core.getInstance(getActivity()).debug("[FormSummaryFragment] Incorrect visit_id given");
			return;
		}

		// submit button - if status <= fill began and all mandatory fields completed
		if ( visit.status <= Visit.STATUS_FILL_BEGAN && mandatory_completed_fields >= mandatory_fields ) {
			pleaseCompleteView.setVisibility(View.GONE);
			retryView.setVisibility(View.GONE);
			submitView.setVisibility(View.VISIBLE);
			submitView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Marks the visit completed before queueing it, so it leaves the submit
					// branch. The immediate refreshSendingProgress call then shows the next text
					// without waiting for the 2 s tick.
					visit.updateStatus(Visit.STATUS_COMPLETED);
					boolean ok = Core.getInstance(getActivity()).addVisitToPriorityList(visit);
					if (ok) {
						Toast.makeText(getActivity(), getResources().getString(R.string.activity_form_submit_toast_sending), Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(getActivity(), getResources().getString(R.string.activity_form_submit_toast_error), Toast.LENGTH_LONG).show();
					}
					refreshSendingProgress();
					((FormActivity) getActivity()).lockFormEdit();
				}
			});

		}

		// info text - if mandatory fields not complete
		else if (visit.status.equals(Visit.STATUS_FILL_READY) || visit.status.equals(Visit.STATUS_FILL_BEGAN)) {
			pleaseCompleteView.setVisibility(View.VISIBLE);
			pleaseCompleteView.setTextColor(ContextCompat.getColor(getContext(), R.color.default_red));
			pleaseCompleteView.setText(R.string.activity_form_please_complete_form);
			retryView.setVisibility(View.GONE);
			submitView.setVisibility(View.GONE);
		}

		// info text - if completed status
		else if ( visit.status.equals(Visit.STATUS_COMPLETED)) {
			pleaseCompleteView.setVisibility(View.VISIBLE);
			submitView.setVisibility(View.GONE);
			retryView.setVisibility(View.GONE);
			pleaseCompleteView.setTextColor(ContextCompat.getColor(getContext(), R.color.default_green));
			pleaseCompleteView.setText(R.string.activity_form_sending_soon);
		}

		// info text - if sending status
		else if ( visit.status.equals(Visit.STATUS_SENDING)) {
			pleaseCompleteView.setVisibility(View.VISIBLE);
			submitView.setVisibility(View.GONE);
			retryView.setVisibility(View.GONE);
			pleaseCompleteView.setTextColor(ContextCompat.getColor(getContext(), R.color.default_green));
			pleaseCompleteView.setText(R.string.activity_form_sending_running);
		}

		// info text - if error status
		else if ( visit.status.equals(Visit.STATUS_SENDING_ERROR)) {
			pleaseCompleteView.setVisibility(View.VISIBLE);
			submitView.setVisibility(View.GONE);
			retryView.setVisibility(View.GONE);
			pleaseCompleteView.setTextColor(ContextCompat.getColor(getContext(), R.color.default_red));
			pleaseCompleteView.setText(R.string.activity_form_sending_error);
		}

		// info text - if sending images status
		else if (visit.status.equals(Visit.STATUS_SENDING_IMG)) {
			pleaseCompleteView.setVisibility(View.VISIBLE);
			submitView.setVisibility(View.GONE);
			retryView.setVisibility(View.GONE);
			pleaseCompleteView.setTextColor(ContextCompat.getColor(getContext(), R.color.default_green));
			pleaseCompleteView.setText(R.string.activity_form_sending_img_running);
		}

		// info text - if error sending images status
		else if (visit.status.equals(Visit.STATUS_SENDING_IMG_ERROR)) {
			pleaseCompleteView.setVisibility(View.VISIBLE);
			submitView.setVisibility(View.GONE);
			retryView.setVisibility(View.GONE);
			pleaseCompleteView.setTextColor(ContextCompat.getColor(getContext(), R.color.default_red));
			pleaseCompleteView.setText(R.string.activity_form_sending_img_error);
		}

		// info text and retry button - if sent status
		else if (visit.status.equals(Visit.STATUS_SENT)) {
			pleaseCompleteView.setVisibility(View.VISIBLE);
			submitView.setVisibility(View.GONE);
			retryView.setVisibility(View.VISIBLE);
			pleaseCompleteView.setTextColor(ContextCompat.getColor(getContext(), R.color.default_green));
			pleaseCompleteView.setText(R.string.activity_form_submit_success);
			// Retry is offered only once the visit is sent, and it asks for confirmation first;
			// only the positive button resends.
			retryView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Core.getInstance(getActivity()).confirm(
							getActivity(),
							getResources().getString(R.string.confirm),
							getResources().getString(R.string.activity_form_submit_retry_confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (which == DialogInterface.BUTTON_POSITIVE) {
										retryVisitSending();
										refreshSendingProgress();
									}
								}
							});
				}
			});
		}

		// re-fetch visit and conditions display routine
		routine.postDelayed(new Runnable() {
			public void run() {
				// isAdded ends the loop once the fragment is detached; every call to this method,
				// including those from the click handlers, posts one more delayed run.
				if (isAdded()) {
					refreshSendingProgress();
				}
			}
		}, 2000);
	}

	/**
	 * Resends an already sent visit. It resets the visit to STATUS_COMPLETED and clears the stored
	 * flag on the photo and hand-drawn field values that getFieldValuesForStoreImage returns for
	 * the visit's list items. It then queues the visit again and reports the outcome in a toast.
	 */
	public void retryVisitSending() {

		visit.updateStatus(Visit.STATUS_COMPLETED);

		// build a list of images to subscribe again for sending
		List<String> types = new ArrayList<>();
		types.add(Field.TYPE_PHOTO);
		types.add(Field.TYPE_HANDDRAW);
		// Photo and hand-drawing fields are matched to their values through each field's sourceId
		// together with the visit's list item ids.
		List<Field> photo_fields = Core.getInstance(getActivity()).getFieldsByType(visit, types);

		List<String> photo_fields_ids = new ArrayList<String>();
		List<String> listitems_ids = new ArrayList<String>();
		for (Field f: photo_fields) {
			photo_fields_ids.add(f.sourceId);
		}
		for (ListItem li: visit.getListItems()) {
			listitems_ids.add(li.id);
		}
		List<FieldValue> stored_fieldvalues = Core.getInstance(getActivity()).getFieldValuesForStoreImage(visit, listitems_ids, photo_fields_ids, true);

		// update images sending status for the stored images only
		for(FieldValue fv: stored_fieldvalues) {
			fv.stored = false;
			// Each value is updated on its own; an SQLException is logged and the loop goes on, so
			// one failed row leaves the others changed.
			try {
				Core.getInstance(getActivity()).getDaoManager().getFieldValueDao().update(fv);
			} catch (SQLException e) {
				Core.getInstance(getActivity()).debug("[FormSummaryFragment]>retryVisitSending SQLException: " + e.getMessage());
				e.printStackTrace();
			}
		}

		// push into sending queue
		boolean ok = Core.getInstance(getActivity()).addVisitToPriorityList(visit);
		if (ok) {
			Toast.makeText(getActivity(), getResources().getString(R.string.activity_form_submit_toast_sending), Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(getActivity(), getResources().getString(R.string.activity_form_submit_toast_error), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreateView, where it takes precedence over the arguments.
		outState.putString("visit_id", visit_id);
	}

	/**
	 * Counts mandatory fields per page off the main thread; the Integer result is unused, since
	 * doInBackground returns null.
	 */
	private class RefreshTask extends AsyncTask<Void, Void, Integer> {

		private ArrayList<Node> pages = new ArrayList<Node>();
		// Summed here and handed to the fragment in onPostExecute, on the main thread, so the 2 s
		// round never reads a count that is being summed.
		private int sum_mandatory_fields, sum_mandatory_completed_fields;

		@Override
		protected Integer doInBackground(Void... nothing) {

			visit = Core.getInstance(getActivity()).getVisitById(visit_id);
			sum_mandatory_fields = 0;
			sum_mandatory_completed_fields = 0;
			Node form;
			// Copies of the item and child collections are iterated by index.
			ArrayList<Node> nodes = new ArrayList<Node>(visit.getItems());
			for (int i = 0; i < nodes.size(); i++) {
				// Only the first form node that has children is counted; the break after its pages
				// ends the outer loop, so later forms add nothing.
				if (nodes.get(i).type.equals(Node.TYPE_FORM) && nodes.get(i).getChilds().size() > 0) {
					// count mandatory and completed mandatory fields on each page of the first form
					form = nodes.get(i);
					ArrayList<Node> childs = new ArrayList<Node>(form.getChilds());
					for (int x = 0; x < childs.size(); x++) {
						if (childs.get(x).type.equals(Node.TYPE_PAGE)) {
							int mf = childs.get(x).getMandatoryFieldsCount(getActivity(), null);
							int mcf = childs.get(x).getMandatoryCompletedFieldsCount(getActivity(), null);
							sum_mandatory_fields += mf;
							sum_mandatory_completed_fields += mcf;
							// Per-page counts are stored on each page node, and these nodes are
							// what the FormSummaryAdapter receives.
							childs.get(x).mandatory_fields = mf;
							childs.get(x).mandatory_completed_fields = mcf;
							pages.add(childs.get(x));
						}
					}
					break;
				}
			}

			return null;
		}

		/**
		 * Runs on the main thread before doInBackground and hides both buttons while the counts
		 * are stale.
		 */
		protected void onPreExecute() {
			retryView.setVisibility(View.GONE);
			submitView.setVisibility(View.GONE);
			((FormActivity) getActivity()).startLoading(getResources().getString(R.string.loading));
		}

		protected void onPostExecute(Integer result) {

			// Skipped when the fragment has left its activity; nothing below runs then, including
			// the counter decrement.
			if(getActivity() != null) {
				mandatory_fields = sum_mandatory_fields;
				mandatory_completed_fields = sum_mandatory_completed_fields;
				listView.setAdapter(new FormSummaryAdapter(getActivity(), pages, visit_id));
				// List positions start at 0 and goToPage is given pos + 1, so the first summary
				// row opens page 1.
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
						((FormActivity) getActivity()).goToPage(pos + 1);
					}
				});

				refresh_call_nb--;
				if ( refresh_call_nb == 0 ) {
					refreshSendingProgress();
					((FormActivity) getActivity()).stopLoading();
				}
			}

		}

	}

}
