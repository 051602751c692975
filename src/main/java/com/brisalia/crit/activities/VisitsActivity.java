/*
 * Lists the visits of one campaign, filtered by search text and by a status picked in a dialog,
 * and can attach the device's last location fix to the list. onCreate resolves the campaign from
 * the "campaign_id" intent extra, wires the buttons and fills the list once through search().
 * While the activity is resumed, a Handler loop rebuilds the list through refreshAdapter every
 * five seconds. search and refreshAdapter read the same shared state (campaign, search text,
 * current_status and the fix in here) and pass it to a new VisitAdapter each time.
 */
package com.brisalia.crit.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brisalia.crit.Core;
import com.brisalia.crit.R;
import com.brisalia.crit.adapters.VisitAdapter;
import com.brisalia.crit.database.model.Campaign;
import com.brisalia.crit.database.model.Visit;
import com.brisalia.crit.fragments.TopMenuFragment;
import com.brisalia.crit.interfaces.IGPSCallback;

import java.util.ArrayList;
import java.util.List;

public class VisitsActivity extends FragmentActivity
{
	/**
	 * Marker passed to searchVisits when the first dialog entry is chosen, in place of a Visit
	 * status.
	 */
	public static Integer   STATUS_ALL    = -1;

	private TopMenuFragment topMenu;
	private ImageButton     status_btn;
	private ImageButton     localize_btn;
	private EditText        search_bar;
	private VisitAdapter    vAdapter;
	private ListView        list;
	private TextView        noResult;

	// DIALOG
	private Integer         current_status       = STATUS_ALL;
	/**
	 * The committed dialog position, used to preselect the radio item and mapped to current_status
	 * on submit.
	 */
	private Integer         current_status_index = 0;
	/**
	 * Holds the pending choice while the dialog is open, so cancelling leaves the committed index
	 * and status unchanged.
	 */
	private Integer         current_status_index_tmp = 0;

	/**
	 * While true, refreshAdapter skips the rebuild so the list does not jump under the user's
	 * finger.
	 */
	private Boolean         scrolling            = false;

	private Campaign        campaign;
	/**
	 * Stays null until a location callback delivers a fix or a saved state restores one.
	 */
	private Location        here                 = null;

	private Handler         routine           = new Handler();
	private Runnable routine_runnable = new Runnable()
	{
		@Override
		public void run()
		{
			// refreshAdapter reposts this runnable itself, so a single post keeps the loop going
			// until removeCallbacks is called.
			refreshAdapter();
		}
	};

	// SAVE INSTANCE
	private static final String      CAMPAIGN_KEY_BUNDLE = "visit";
	/**
	 * The campaign is saved by id only and reloaded through Core on restore.
	 */
	private static final String      LOCATION_KEY_BUNDLE = "location";

	@Override
	protected  void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

		// If the check fails, no layout or listeners are set up at all.
		if (Core.checkCoreIntegrity(this))
		{
			setContentView(R.layout.activity_visits);

			Core.getInstance(this);

			// Get campaign ID
			String campaign_id = getIntent().getStringExtra("campaign_id");
			if (campaign_id != null)
				campaign = Core.getInstance(this).getCampaignById(campaign_id);

			// Both a missing extra and an unknown id end here; the return keeps the view setup
			// below from running without a campaign.
			if (campaign == null)
			{
				Core.getInstance(this).debug("[VisitActivity] Incorrect campaign_id given");
				finish();
				return;
			}

			topMenu = (TopMenuFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_top_menu);
			topMenu.setTitle(campaign.label);

			noResult = (TextView) findViewById(R.id.activity_visits_no_result);

			list = (ListView) findViewById(R.id.activity_visits_list);

			// This uses the unfiltered visit count; the search() call at the end of onCreate sets
			// visibility again from the filtered result.
			if (campaign.getVisits().size() >= 1)
			{
				noResult.setVisibility(View.GONE);
				list.setVisibility(View.VISIBLE);
			}
			else
			{
				noResult.setVisibility(View.VISIBLE);
				list.setVisibility(View.GONE);
			}

			search_bar = (EditText) findViewById(R.id.activity_visits_search_text);

			status_btn = (ImageButton) findViewById(R.id.activity_visits_search_status);
			status_btn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					selectStatus();
				}
			});

			localize_btn = (ImageButton) findViewById(R.id.activity_visits_search_localize);
			localize_btn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					showGPSDisabledAlertToUser();
				}
			});

			ImageView search_btn = (ImageView) findViewById(R.id.activity_visits_search_button);

			search_btn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					search();
				}
			});

			search_bar.setOnKeyListener(new View.OnKeyListener()
			{
				public boolean onKey(View v, int keyCode, KeyEvent event)
				{
					// Only key-down is handled, so Enter starts one search instead of two. Other
					// keys return false so the EditText still receives typed characters.
					if (event.getAction() == KeyEvent.ACTION_DOWN)
					{
						switch (keyCode)
						{
							case KeyEvent.KEYCODE_ENTER:
							{
								search();
								return true;
							}
							default:
								break;
						}
					}
					return false;
				}
			});

			list.setOnScrollListener(new AbsListView.OnScrollListener()
			{
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState)
				{
					// Touch scrolls and flings both count as scrolling; only the idle state clears
					// the flag.
					if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)
						scrolling = true;
					else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING)
						scrolling = true;
					else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
						scrolling = false;
				}
				
				@Override
				public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) { }
			});

			// First fill uses the current search text and STATUS_ALL.
			search();
		}
	}

	@Override
	public void  onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

		// Runs after onCreate and replaces the campaign loaded from the intent with the saved one.
		campaign = Core.getInstance(this).getCampaignById(savedInstanceState.getString(CAMPAIGN_KEY_BUNDLE));

		// getParcelable yields null when onSaveInstanceState skipped the key because no fix
		// existed.
		here = (Location) savedInstanceState.getParcelable(LOCATION_KEY_BUNDLE);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// Only non-null values are written, so a restore can find either key absent.
		if (here != null)
			savedInstanceState.putParcelable(LOCATION_KEY_BUNDLE, here);
		
		if (campaign != null)
			savedInstanceState.putString(CAMPAIGN_KEY_BUNDLE, campaign.id);

		super.onSaveInstanceState(savedInstanceState);
	}

	private void showGPSDisabledAlertToUser()
	{
		// With GPS off, the user only gets a dialog that can open the location settings, and no
		// search runs. After returning from the settings, the button must be tapped again.
		if (Core.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) == false)
		{
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setMessage(R.string.error_gps_disabled)
			.setCancelable(false)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivity(callGPSSettingIntent);
				}
			});
			alertDialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.cancel();
				}
			});
			AlertDialog alert = alertDialogBuilder.create();
			alert.show();
		}
		else
			searchWithLocation();
	}

	public void  refreshAdapter()
	{
		if (scrolling == false)
		{
			// Records the first visible row and its pixel offset so the new adapter can be
			// scrolled back to the same place. On an empty list getChildAt(0) is null and the
			// offset falls back to 0.
			int lastViewedPosition = list.getFirstVisiblePosition();
			View v = list.getChildAt(0);
			int topOffset = (v == null) ? 0 : v.getTop();

			List<Visit> visits = Core.getInstance(this).searchVisits(campaign, search_bar.getText().toString(), current_status);

			// A fresh adapter is built on each tick so that it picks up the latest value of here.
			vAdapter = new VisitAdapter(this, new ArrayList<Visit>(visits), here, false);
			list.setAdapter(vAdapter);

			list.setSelectionFromTop(lastViewedPosition, topOffset);
			
			if (visits.size() >= 1)
			{
				noResult.setVisibility(View.GONE);
				list.setVisibility(View.VISIBLE);
			}
			else
			{
				noResult.setVisibility(View.VISIBLE);
				list.setVisibility(View.GONE);
			}
		}
		// Reposts whether or not the rebuild was skipped, so the loop keeps running through a
		// scroll. onPause and finish remove pending runs.
		routine.postDelayed(routine_runnable, 5000);
	}

	public void  searchWithLocation()
	{
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard before the location request starts.
		imm.hideSoftInputFromWindow(search_bar.getWindowToken(), 0);

		// The icon shows the searching state until one of the callbacks below switches it to
		// found.
		localize_btn.setImageResource(R.drawable.ic_action_location_searching);
		Core.startLocationListener(new IGPSCallback()
		{
			@Override
			public void onLocationUpdated(Location old, Location here)
			{
				localize_btn.setImageResource(R.drawable.ic_action_location_found);
				VisitsActivity.this.here = here;
				Core.stopLocationListener();
			}

			@Override
			public void onFirstLocationFound(Location here)
			{
				localize_btn.setImageResource(R.drawable.ic_action_location_found);
				VisitsActivity.this.here = here;
				Core.stopLocationListener();
				refreshAdapter();
			}

			@Override
			public void onLocationSucceed(Location here)
			{
				localize_btn.setImageResource(R.drawable.ic_action_location_found);
				VisitsActivity.this.here = here;
				Core.stopLocationListener();
				refreshAdapter();
			}
		}, true);
	}

	/**
	 * Does the same rebuild as refreshAdapter but ignores the scrolling flag and does not
	 * reschedule. It runs only on user actions and on the first fill.
	 */
	public void  search()
	{
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(search_bar.getWindowToken(), 0);

		int lastViewedPosition = list.getFirstVisiblePosition();
		View v = list.getChildAt(0);
		int topOffset = (v == null) ? 0 : v.getTop();

		List<Visit> visits = Core.getInstance(this).searchVisits(campaign, search_bar.getText().toString(), current_status);

		vAdapter = new VisitAdapter(this, new ArrayList<Visit>(visits), here, false);
		list.setAdapter(vAdapter);

		list.setSelectionFromTop(lastViewedPosition, topOffset);

		if (visits.size() >= 1)
		{
			noResult.setVisibility(View.GONE);
			list.setVisibility(View.VISIBLE);
		}
		else
		{
			noResult.setVisibility(View.VISIBLE);
			list.setVisibility(View.GONE);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// The loop starts one second after resume, and only when the core check passes.
		if (Core.checkCoreIntegrity(this))
			routine.postDelayed(routine_runnable, 1000);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Stops the loop while the activity is not in the foreground.
		routine.removeCallbacks(routine_runnable);
	}

	@Override
	public void  finish()
	{
		super.finish();
		// Called after super.finish so the reverse slide replaces the default exit animation.
		this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		routine.removeCallbacks(routine_runnable);
	}

	private void selectStatus()
	{
		// Resets the pending choice to the committed one, so a choice left from a cancelled dialog
		// is not applied later.
		current_status_index_tmp = current_status_index;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.activity_visits_status_dialog_title);
		// The position of each entry must match the case numbers in the submit handler. For
		// example, "completed" is at index 3 and maps to Visit.STATUS_COMPLETED.
		CharSequence choiceList[] = {
			getResources().getString(R.string.activity_visits_status_all),
			getResources().getString(R.string.activity_visits_status_fill_ready),
			getResources().getString(R.string.activity_visits_status_fill_began),
			getResources().getString(R.string.activity_visits_status_completed),
			getResources().getString(R.string.activity_visits_status_sending_values),
			getResources().getString(R.string.activity_visits_status_sending_values_error),
			getResources().getString(R.string.activity_visits_status_sending_images),
			getResources().getString(R.string.activity_visits_status_sending_images_error),
			getResources().getString(R.string.activity_visits_status_sent)
		};

		builder.setSingleChoiceItems(choiceList, current_status_index, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Only records the tap; nothing changes until submit.
				current_status_index_tmp = which;
			}
		})
		.setCancelable(true)
		.setPositiveButton(getResources().getString(R.string.submit), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				current_status_index = current_status_index_tmp;
				// Picking position 0 sets STATUS_ALL, and position 4 ("sending values") sets
				// Visit.STATUS_SENDING. Any position outside 0 to 8 leaves current_status as it
				// was.
				switch (current_status_index)
				{
					case 0:
						current_status = STATUS_ALL;
						break;

					case 1:
						current_status = Visit.STATUS_FILL_READY;
						break;

					case 2:
						current_status = Visit.STATUS_FILL_BEGAN;
						break;

					case 3:
						current_status = Visit.STATUS_COMPLETED;
						break;

					case 4:
						current_status = Visit.STATUS_SENDING;
						break;

					case 5:
						current_status = Visit.STATUS_SENDING_ERROR;
						break;

					case 6:
						current_status = Visit.STATUS_SENDING_IMG;
						break;

					case 7:
						current_status = Visit.STATUS_SENDING_IMG_ERROR;
						break;

					case 8:
						current_status = Visit.STATUS_SENT;
						break;

					default:
						break;
				}
				// Applies the new status filter at once instead of waiting for the next periodic
				// refresh.
				search();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}
}
