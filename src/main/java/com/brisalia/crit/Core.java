/*
 * Keeps one process-wide object that holds the application context, the DAO manager and the
 * sending process manager, and hands callers data reads, server calls, condition evaluation,
 * dialogs, location and settings through it. initInstance or getInstance must run first: the
 * constructor loads the debug flag, restores ApiManager and creates the other managers. Every
 * database read goes through query(), which turns an SQLException into a log line and a fallback
 * value. Location state is static: runPositionRoutine keeps currentPosition fresh, and
 * startLocationListener reports GPS fixes to one callback at a time. The picker dialogs turn the
 * user's choice into "yyyy-MM-dd", "HH:mm" or "yyyy-MM-dd HH:mm" text.
 */
package com.brisalia.crit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TimePicker;

import com.brisalia.crit.activities.CameraActivity;
import com.brisalia.crit.activities.HanddrawActivity;
import com.brisalia.crit.activities.LauncherActivity;
import com.brisalia.crit.activities.QrCodeActivity;
import com.brisalia.crit.activities.VisitsActivity;
import com.brisalia.crit.database.config.DBHelper;
import com.brisalia.crit.database.model.Campaign;
import com.brisalia.crit.database.model.Field;
import com.brisalia.crit.database.model.FieldValue;
import com.brisalia.crit.database.model.FileObject;
import com.brisalia.crit.database.model.ListItem;
import com.brisalia.crit.database.model.Node;
import com.brisalia.crit.database.model.User;
import com.brisalia.crit.database.model.Visit;
import com.brisalia.crit.fragments.LoaderFragment;
import com.brisalia.crit.interfaces.ConditionalCallback;
import com.brisalia.crit.interfaces.IApiCallback;
import com.brisalia.crit.interfaces.ICalendarCallback;
import com.brisalia.crit.interfaces.IGPSCallback;
import com.brisalia.crit.interfaces.ResetCallback;
import com.brisalia.crit.managers.ApiManager;
import com.brisalia.crit.managers.ConditionalManager;
import com.brisalia.crit.managers.ConfigManager;
import com.brisalia.crit.managers.DaoManager;
import com.brisalia.crit.managers.SendingProcessManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Process-wide entry point: data access through the DAOs, server calls through ApiManager,
 * conditions through ConditionalManager, dialogs, location and app-wide settings.
 */
public class Core {

	/** Base address of the survey server, ending in "/". */
	public static String API_URL = "http://localhost:8080/";
	public static String APP_PASSWORD = "crit2016";
	public static int APP_VERSION = 1;
	public static String APP_VERSION_NAME = "1.0";
	public static int REMOTE_VERSION = 0;
	public static Boolean DEBUG = false;
	public static int IMG_MAX_SIZE = 1024;
	public static int IMG_COMPRESSION = 80;
	/**
	 * Formats the full weekday name, day number, full month name and year, with the names in
	 * French.
	 */
	public static final SimpleDateFormat DATE_FORMAT_SIMPLE_WITH_DAY = new SimpleDateFormat("EEEE d MMMM yyyy", Locale.FRENCH);

	/**
	 * Stays null until the constructor runs, and is null again in a fresh process after a restart;
	 * checkCoreIntegrity relies on that.
	 */
	public static Core instance = null;
	public static LocationManager locationManager = null;

	private static final String TAG = "CRIT";
	/**
	 * Appended to only while DEBUG is on, and read only by sendDebugLog; both lock on this
	 * builder, so writes from several threads don't interleave.
	 */
	private static final StringBuilder debugLog = new StringBuilder();
	/**
	 * Written by both location listeners on the main looper; it holds whichever fix arrived last,
	 * from any provider.
	 */
	private static Location currentPosition = null;
	private static LocationListener positionListener = null;
	private static LocationListener gpsListener = null;

	private Context context;
	private DaoManager daoManager;
	private SendingProcessManager sendingProcessManager;

	private Core(Context ctx) {
		// The application context lives as long as the process, so the singleton does not keep a
		// finished Activity in memory; ctx is used only if it has none.
		context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
		// Assigned before the managers below are built, so getInstance already returns this object
		// while they are being set up.
		instance = this;
		// A missing setting comes back as null, and Boolean.TRUE.equals turns that into false.
		DEBUG = Boolean.TRUE.equals(ConfigManager.getConfigBoolean("debug"));
		daoManager = DaoManager.getInstance(context);
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		ApiManager.getInstance(context).restore();
		ConditionalManager.getInstance(context);
		sendingProcessManager = SendingProcessManager.getInstance(context);
	}

	/**
	 * Each call builds a new Core and replaces instance; getInstance does this only when instance
	 * is still null.
	 */
	public static void initInstance(Context ctx) {
		new Core(ctx);
	}

	/**
	 * With no instance yet and a null ctx, nothing is built and null is returned.
	 */
	public static Core getInstance(Context ctx) {
		if (instance == null && ctx != null) {
			initInstance(ctx);
		}
		return instance;
	}

	public Context getContext() {
		return context;
	}

	/**
	 * After a process restart the singleton is gone: the app restarts from LauncherActivity.
	 */
	public static boolean checkCoreIntegrity(Activity activity) {
		// Opens the launcher flagged with "is_restored" and finishes the caller; a false result
		// tells the caller to stop its own setup, as QrCodeActivity's onCreate does.
		if (instance == null) {
			Intent i = new Intent(activity, LauncherActivity.class);
			i.putExtra("is_restored", true);
			activity.startActivity(i);
			activity.finish();
			return false;
		}
		return true;
	}

	// ------------------------------------------------------------------
	// Data
	// ------------------------------------------------------------------

	public DaoManager getDaoManager() {
		return daoManager;
	}

	public void resetDaoManager() {
		// Reads DaoManager's current instance again, so later reads use whatever manager
		// DaoManager now holds.
		daoManager = DaoManager.getInstance(context);
	}

	public User getUser() {
		return ApiManager.getInstance(context).getUser();
	}

	/** A database read; a failure is logged and the caller gets the fallback. */
	private interface Query<T> {
		/**
		 * A separate interface is needed because a lambda cannot throw the checked SQLException
		 * through the standard functional interfaces.
		 */
		T run() throws SQLException;
	}

	/**
	 * The label names the method in the log line, and the fallback is handed back as is (an empty
	 * list, null or 0L); only SQLException is caught, so runtime exceptions still reach the
	 * caller.
	 */
	private <T> T query(String what, T fallback, Query<T> query) {
		try {
			return query.run();
		} catch (SQLException e) {
			debug("[Core]>" + what + " SQLException: " + e.getMessage());
			return fallback;
		}
	}

	public List<Campaign> getCampaigns() {
		// Only campaigns whose "activated" column is true are returned.
		return query("getCampaigns", new ArrayList<Campaign>(), () ->
			daoManager.getCampaignDao().queryBuilder().where().eq("activated", true).query());
	}

	public Campaign getCampaignById(String id) {
		return query("getCampaignById", null, () -> daoManager.getCampaignDao().queryForId(id));
	}

	/** Rows of the table, all of them when value is null, else those whose column equals it. */
	private <T> long count(Dao<T, String> dao, String column, Object value) throws SQLException {
		// With a null value no WHERE is added: getVisitsCount(null) counts every visit, while
		// getVisitsCount(true) counts only activated ones.
		QueryBuilder<T, String> qb = dao.queryBuilder();
		if (value != null) {
			qb.where().eq(column, value);
		}
		return qb.countOf();
	}

	public long getCampaignsCount(Boolean activated) {
		return query("getCampaignsCount", 0L, () -> count(daoManager.getCampaignDao(), "activated", activated));
	}

	public long getVisitsCount(Boolean activated) {
		return query("getVisitsCount", 0L, () -> count(daoManager.getVisitDao(), "activated", activated));
	}

	public long getVisitOnStatusCount(Integer status) {
		return query("getVisitOnStatusCount", 0L, () -> count(daoManager.getVisitDao(), "status", status));
	}

	public Visit getVisitById(String id) {
		return query("getVisitById", null, () -> daoManager.getVisitDao().queryForId(id));
	}

	public List<Visit> getAllVisitByCampaignId(String campaignId, Boolean activated) {
		return query("getAllVisitByCampaignId", new ArrayList<Visit>(), () -> {
			// SelectArg binds the id as a query parameter instead of writing it into the SQL text.
			Where<Visit, String> where = daoManager.getVisitDao().queryBuilder().where().eq("campaign_id", new SelectArg(campaignId));
			// A null activated returns the campaign's visits in both states.
			if (activated != null) {
				where.and().eq("activated", activated);
			}
			return where.query();
		});
	}

	/**
	 * Activated visits of the campaign whose store, code, address, zipcode or city holds the text
	 * (SQLite's LIKE ignores case); status VisitsActivity.STATUS_ALL means any status.
	 */
	public List<Visit> searchVisits(Campaign campaign, String text, int status) {
		return query("searchVisits", new ArrayList<Visit>(), () -> {
			Where<Visit, String> where = daoManager.getVisitDao().queryBuilder().where();
			where.eq("campaign_id", new SelectArg(campaign.id));
			where.eq("activated", true);
			// ORMLite's and(n) joins the last n clauses, so this counts them: with a status and a
			// non-empty text it ends at 4 (campaign, activated, status and the OR group, which
			// counts as one).
			int clauses = 2;
			if (status != VisitsActivity.STATUS_ALL) {
				where.eq("status", status);
				clauses++;
			}
			if (text != null && !text.isEmpty()) {
				// The text goes straight into a LIKE pattern, so any % or _ in it act as SQL
				// wildcards.
				String pattern = "%" + text + "%";
				where.or(
					where.like("store", new SelectArg(pattern)),
					where.like("storeCode", new SelectArg(pattern)),
					where.like("address", new SelectArg(pattern)),
					where.like("zipcode", new SelectArg(pattern)),
					where.like("city", new SelectArg(pattern))
				);
				clauses++;
			}
			return where.and(clauses).query();
		});
	}

	public List<Visit> getVisitsFromDate(Campaign campaign, Long date) {
		// Matches the stored "date" column exactly against the given value, for activated visits
		// of the campaign.
		return query("getVisitsFromDate", new ArrayList<Visit>(), () -> daoManager.getVisitDao().queryBuilder().where()
			.eq("campaign_id", new SelectArg(campaign.id)).and().eq("activated", true).and().eq("date", date).query());
	}

	public List<Visit> getAllVisitForStatusBetween(Integer lo, Integer hi, Boolean activated) {
		return query("getAllVisitForStatusBetween", new ArrayList<Visit>(), () -> {
			// SQL BETWEEN includes both bounds: lo 1 and hi 3 match statuses 1, 2 and 3.
			Where<Visit, String> where = daoManager.getVisitDao().queryBuilder().where().between("status", lo, hi);
			if (activated != null) {
				where.and().eq("activated", activated);
			}
			return where.query();
		});
	}

	public Field getFieldById(String id) {
		return query("getFieldById", null, () -> daoManager.getFieldDao().queryForId(id));
	}

	public Field getFieldByVisit(Visit visit, String fieldId) {
		// Field ids are made per visit: visit "v1" and field "f2" give the key "v1-f2".
		return getFieldById(visit.id + "-" + fieldId);
	}

	public List<Field> getFieldsByType(Visit visit, List<String> types) {
		return query("getFieldsByType", new ArrayList<Field>(), () -> daoManager.getFieldDao().queryBuilder().where()
			.eq("visit_id", new SelectArg(visit.id)).and().in("type", types.toArray()).query());
	}

	public FieldValue getFieldValueById(String id) {
		return query("getFieldValueById", null, () -> daoManager.getFieldValueDao().queryForId(id));
	}

	/**
	 * Non-empty values of the given fields, owned by the visit or by one of the list items.
	 */
	public List<FieldValue> getFieldValuesForStoreImage(Visit visit, List<String> listItemIds, List<String> fieldIds, Boolean stored) {
		return query("getFieldValuesForStoreImage", new ArrayList<FieldValue>(), () -> {
			// Four clauses are joined by and(4) below: the field id list, a non-empty value, the
			// stored flag, and the owner test.
			Where<FieldValue, String> where = daoManager.getFieldValueDao().queryBuilder().where();
			where.in("fieldId", fieldIds.toArray());
			where.ne("value", "");
			where.eq("stored", stored);
			// With no list items, the owner test is the visit alone, which avoids an IN with no
			// values.
			if (listItemIds.isEmpty()) {
				where.eq("visit_id", new SelectArg(visit.id));
			} else {
				where.or(where.eq("visit_id", new SelectArg(visit.id)), where.in("listitem_id", listItemIds.toArray()));
			}
			return where.and(4).query();
		});
	}

	public List<FieldValue> getAllImageFieldValues() {
		return query("getAllImageFieldValues", new ArrayList<FieldValue>(), () -> {
			List<FieldValue> result = new ArrayList<>();
			// The type check runs in Java after every non-empty value is loaded; SQL's "<>" also
			// leaves out rows whose value is NULL.
			for (FieldValue fv : daoManager.getFieldValueDao().queryBuilder().where().ne("value", "").query()) {
				Field f = fv.getField();
				if (f != null && (f.type.equals(Field.TYPE_PHOTO) || f.type.equals(Field.TYPE_HANDDRAW))) {
					result.add(fv);
				}
			}
			return result;
		});
	}

	public ListItem getListItemById(String id) {
		return query("getListItemById", null, () -> daoManager.getListItemDao().queryForId(id));
	}

	/**
	 * Rows of a list in row order; a null argument is not filtered on.
	 */
	public List<ListItem> getListItemsFromParams(String visitId, String parentListItemId, String listId) {
		return query("getListItemsFromParams", new ArrayList<ListItem>(), () -> {
			QueryBuilder<ListItem, String> qb = daoManager.getListItemDao().queryBuilder();
			Where<ListItem, String> where = qb.where();
			// Counts the filters given: with more than one they are joined by and(clauses), with
			// one it stands alone, and with none the builder is queried directly because the Where
			// holds no clause.
			int clauses = 0;
			if (visitId != null) {
				where.eq("visit_id", new SelectArg(visitId));
				clauses++;
			}
			if (parentListItemId != null) {
				where.eq("listitem_id", new SelectArg(parentListItemId));
				clauses++;
			}
			if (listId != null) {
				where.eq("listId", new SelectArg(listId));
				clauses++;
			}
			if (clauses > 1) {
				where.and(clauses);
			}
			// Copied into a new list so that it can be sorted in place.
			List<ListItem> items = new ArrayList<>(clauses > 0 ? where.query() : qb.query());
			Collections.sort(items, new Comparator<ListItem>() {
				@Override
				public int compare(ListItem a, ListItem b) {
					// Sorted by ascending getIndex(), which gives the row order the list is shown
					// in.
					return a.getIndex().compareTo(b.getIndex());
				}
			});
			return items;
		});
	}

	public Node getNodeById(String id) {
		return query("getNodeById", null, () -> daoManager.getNodeDao().queryForId(id));
	}

	// ------------------------------------------------------------------
	// Server
	// ------------------------------------------------------------------

	public void login(IApiCallback callback, String firstname, String lastname, String phone) {
		ApiManager.getInstance(context).setUserInfos(callback, firstname, lastname, phone);
	}

	public void logout(IApiCallback callback) {
		ApiManager.getInstance(context).resetUser(callback);
	}

	public void updateCampaigns(IApiCallback callback, Context ctx) {
		ApiManager.getInstance(context).getCampaigns(callback, ctx);
	}

	public void setValues(IApiCallback callback, Visit visit) {
		ApiManager.getInstance(context).setValues(callback, visit);
	}

	public void storeImage(IApiCallback callback, FileObject fileObject) {
		ApiManager.getInstance(context).storeImage(callback, fileObject);
	}

	public void resetDatas(IApiCallback callback) {
		ApiManager.getInstance(context).resetDatas(callback);
	}

	public void getRemoteVersion(IApiCallback callback) {
		ApiManager.getInstance(context).getRemoteVersion(callback);
	}

	public static void setRemoteVersion(int version) {
		REMOTE_VERSION = version;
	}

	public void downloadRemoteVersion(Activity activity, int version) {
		// For version 5 this opens API_URL + "download/android/5" in whatever app handles
		// ACTION_VIEW.
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(API_URL + "download/android/" + version));
		activity.startActivity(i);
	}

	public boolean addVisitToPriorityList(Visit visit) {
		// Returns false only when the sending manager is missing; otherwise the visit is queued as
		// a priority and the queue is checked at once.
		if (sendingProcessManager == null) {
			return false;
		}
		sendingProcessManager.addToPriority(visit);
		sendingProcessManager.check();
		return true;
	}

	public static String convertApiErrorToString(int errorCode) {
		// Any code not matched below falls back to error_internal; with no instance there is no
		// context to read strings from, so "" is returned.
		int res = R.string.error_internal;
		if (errorCode == ApiManager.API_ERR_NEED_LOGIN) res = R.string.error_need_login;
		else if (errorCode == ApiManager.API_ERR_UNABLE_TO_CONNECT) res = R.string.error_internet_required;
		else if (errorCode == ApiManager.API_ERR_UNKNOWN_UUID) res = R.string.error_unknown_uuid;
		else if (errorCode == ApiManager.API_ERR_BAD_UUID) res = R.string.error_bad_uuid;
		else if (errorCode == ApiManager.API_ERR_HTTP) res = R.string.error_bad_http_code;
		return instance == null ? "" : instance.context.getString(res);
	}

	// ------------------------------------------------------------------
	// Conditions
	// ------------------------------------------------------------------

	/**
	 * The evaluator's WebView lives on the main thread, so the call is posted there.
	 */
	public void conditionEvaluation(final Context ctx, final String key, final JSONObject json, final String formula, final ConditionalCallback callback) {
		// Posting makes the evaluation run later on the main thread even when called from it, so
		// the callback always fires after this method has returned.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				ConditionalManager.getInstance(ctx).evaluate(key, json, formula, callback);
			}
		});
	}

	public Boolean getEvaluationLastResult(String key) {
		return ConditionalManager.getInstance(context).getLastResult(key);
	}

	public void flushLastResultsCache() {
		ConditionalManager.getInstance(context).flushLastResultCache();
	}

	public FieldValue getEvaluatedFieldValue(String fieldId, ListItem listItem) {
		return ConditionalManager.getInstance(context).getFV(fieldId, listItem);
	}

	public void setEvaluatedFieldValue(String fieldId, ListItem listItem, FieldValue fv) {
		ConditionalManager.getInstance(context).setFV(fieldId, listItem, fv);
	}

	// ------------------------------------------------------------------
	// Dialogs
	// ------------------------------------------------------------------

	public void alert(Activity activity, String title, String message) {
		// A null listener on OK only closes the dialog.
		new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
			.setPositiveButton(android.R.string.ok, null).show();
	}

	public void confirm(Activity activity, String title, String message, DialogInterface.OnClickListener listener) {
		// Both buttons call the same listener; its which argument (BUTTON_POSITIVE or
		// BUTTON_NEGATIVE) tells the answers apart.
		new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
			.setPositiveButton(R.string.yes, listener).setNegativeButton(R.string.no, listener).show();
	}

	private static final SimpleDateFormat FORMAT_DATE = new SimpleDateFormat("yyyy-MM-dd", Locale.FRENCH);
	private static final SimpleDateFormat FORMAT_TIME = new SimpleDateFormat("HH:mm", Locale.FRENCH);
	private static final SimpleDateFormat FORMAT_DATETIME = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.FRENCH);

	/**
	 * Only ParseException is caught, so text must not be null; a failed parse leaves the calendar
	 * on the current date and time.
	 */
	private static Calendar parseOrNow(SimpleDateFormat format, String text) {
		Calendar c = Calendar.getInstance();
		try {
			c.setTime(format.parse(text));
		} catch (ParseException e) {
			// an empty or foreign text leaves the picker on now
		}
		return c;
	}

	public void askForDate(Context ctx, String current, final ICalendarCallback callback) {
		// The picker starts on the parsed date, or today; only year, month and day are replaced
		// before formatting.
		final Calendar c = parseOrNow(FORMAT_DATE, current);
		new DatePickerDialog(ctx, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {
				// The picker's month is zero-based, like Calendar's, so it is passed on unchanged.
				c.set(year, month, day);
				callback.dateReceived(FORMAT_DATE.format(c.getTime()));
			}
		}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
	}

	/** A time picker seeded from "HH:mm" text that hands back the chosen time as "HH:mm". */
	private static TimePickerDialog hourMinutePicker(Context ctx, String current, final ICalendarCallback callback, boolean is24h) {
		// Only the hour and minute of the parsed calendar seed the picker.
		Calendar c = parseOrNow(FORMAT_TIME, current);
		return new TimePickerDialog(ctx, new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hour, int minute) {
				// %02d pads to two digits: hour 9 and minute 5 give "09:05".
				callback.dateReceived(String.format(Locale.FRENCH, "%02d:%02d", hour, minute));
			}
		}, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), is24h);
	}

	public void askForTime(Context ctx, String current, ICalendarCallback callback, boolean is24h) {
		hourMinutePicker(ctx, current, callback, is24h).show();
	}

	/**
	 * A date picker, then a time picker for the same value.
	 */
	public void askForDateTime(final Context ctx, String current, final ICalendarCallback callback) {
		// The time picker opens only after a date is set, and the callback fires only after both
		// are chosen; cancelling either dialog delivers nothing.
		final Calendar c = parseOrNow(FORMAT_DATETIME, current);
		new DatePickerDialog(ctx, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {
				c.set(year, month, day);
				new TimePickerDialog(ctx, new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hour, int minute) {
						// The same calendar carries the chosen date, so these two sets complete
						// the value that is formatted.
						c.set(Calendar.HOUR_OF_DAY, hour);
						c.set(Calendar.MINUTE, minute);
						callback.dateReceived(FORMAT_DATETIME.format(c.getTime()));
					}
				}, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true).show();
			}
		}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
	}

	/**
	 * A duration is hours and minutes, "HH:mm".
	 */
	public void askForDuration(Context ctx, String current, ICalendarCallback callback) {
		// Empty text starts the picker at "00:00" rather than at the current time; current must
		// not be null, and durations always use the 24-hour picker.
		TimePickerDialog dialog = hourMinutePicker(ctx, current.isEmpty() ? "00:00" : current, callback, true);
		dialog.setTitle(R.string.activity_form_duration_tips);
		dialog.show();
	}

	public void askForResetCode(final Activity activity, final ResetCallback callback) {
		final EditText input = new EditText(activity);
		new AlertDialog.Builder(activity)
			.setTitle(R.string.activity_settings_data_reset)
			.setMessage(R.string.activity_settings_data_reset_alert)
			.setView(input)
			.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The typed text must equal APP_PASSWORD exactly; otherwise an error alert is
					// shown, and the dialog closes in both cases.
					if (input.getText().toString().equals(APP_PASSWORD)) {
						callback.onCodeAccepted();
					} else {
						alert(activity, activity.getString(R.string.error_title), activity.getString(R.string.activity_launcher_error));
					}
				}
			})
			.setNegativeButton(R.string.cancel, null)
			.show();
	}

	/**
	 * The started activity gets the field value's id; request codes 1 (code scan), 2 (drawing) and
	 * 3 (photo) let the caller's onActivityResult tell the results apart.
	 */
	private void startForField(Activity activity, Class<?> cls, FieldValue fieldValue, int requestCode) {
		Intent i = new Intent(activity, cls);
		i.putExtra("fieldvalue_id", fieldValue.id);
		activity.startActivityForResult(i, requestCode);
	}

	public void askForQrCode(Activity activity, FieldValue fieldValue) {
		startForField(activity, QrCodeActivity.class, fieldValue, 1);
	}

	public void askForHanddraw(Activity activity, FieldValue fieldValue) {
		startForField(activity, HanddrawActivity.class, fieldValue, 2);
	}

	public void askForPhoto(Activity activity, FieldValue fieldValue) {
		startForField(activity, CameraActivity.class, fieldValue, 3);
	}

	public static void updateLoader(final FragmentActivity activity, final int current, final int total) {
		// runOnUiThread lets worker threads report progress; nothing happens if the loader
		// fragment is not in the layout.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LoaderFragment loader = (LoaderFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_loader);
				if (loader != null) {
					loader.updateText(current, total);
				}
			}
		});
	}

	public static void colorizePictoInImageView(int color, Bitmap picto, ImageView view) {
		// A new bitmap is drawn so the original picto is left unchanged; SRC_IN keeps the picto's
		// alpha and replaces its colour with the given one.
		Bitmap tinted = Bitmap.createBitmap(picto.getWidth(), picto.getHeight(), Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
		new Canvas(tinted).drawBitmap(picto, 0, 0, paint);
		view.setImageBitmap(tinted);
	}

	// ------------------------------------------------------------------
	// Location
	// ------------------------------------------------------------------

	/**
	 * Keeps listening to every provider so that getCurrentPosition has the newest fix.
	 */
	public static void runPositionRoutine() {
		// Registers at most one position listener, and does nothing before the constructor has set
		// locationManager.
		if (locationManager == null || positionListener != null) {
			return;
		}
		positionListener = new SimpleLocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				currentPosition = location;
			}
		};
		try {
			// Only providers enabled at this moment are listened to, each at most every 10000 ms
			// with no minimum distance.
			for (String provider : locationManager.getProviders(true)) {
				locationManager.requestLocationUpdates(provider, 10000, 0, positionListener, Looper.getMainLooper());
			}
		} catch (SecurityException e) {
			// Thrown when the location permission has not been granted.
			debug("[Core]>runPositionRoutine SecurityException: " + e.getMessage());
		}
	}

	public Location getCurrentPosition() {
		return currentPosition;
	}

	/**
	 * With useKnown, a position already known is handed on at once through onLocationSucceed.
	 * Otherwise the first GPS fix goes to onFirstLocationFound and later ones to
	 * onLocationUpdated.
	 */
	public static void startLocationListener(final IGPSCallback callback, boolean useKnown) {
		// With useKnown and a known fix, the fix is handed on and no GPS listener is started, so
		// neither onFirstLocationFound nor onLocationUpdated is called.
		if (useKnown && currentPosition != null) {
			callback.onLocationSucceed(currentPosition);
			return;
		}
		// Removes any earlier GPS listener, so only the newest callback gets fixes.
		stopLocationListener();
		gpsListener = new SimpleLocationListener() {
			// Held per listener, so each new start reports its first fix through
			// onFirstLocationFound again.
			Location last = null;

			@Override
			public void onLocationChanged(Location location) {
				Location old = last;
				last = location;
				currentPosition = location;
				if (old == null) {
					callback.onFirstLocationFound(location);
				} else {
					callback.onLocationUpdated(old, location);
				}
			}
		};
		try {
			// A zero time and distance ask for every GPS fix the provider produces.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsListener, Looper.getMainLooper());
		} catch (SecurityException e) {
			debug("[Core]>startLocationListener SecurityException: " + e.getMessage());
		}
	}

	public static void stopLocationListener() {
		if (gpsListener != null && locationManager != null) {
			locationManager.removeUpdates(gpsListener);
		}
		// Cleared even when there is no manager to unregister from.
		gpsListener = null;
	}

	/**
	 * Empty bodies let the anonymous listeners above override only onLocationChanged.
	 */
	private abstract static class SimpleLocationListener implements LocationListener {
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	}

	// ------------------------------------------------------------------
	// Settings, log and helpers
	// ------------------------------------------------------------------

	public static void setDebug(boolean debug) {
		// Saved first so the choice survives a restart, then applied to this process.
		ConfigManager.setConfig("debug", debug);
		DEBUG = debug;
	}

	public static void debug(String message) {
		// Always written to logcat; kept in memory only while DEBUG is on, each line starting with
		// the Date's toString().
		Log.d(TAG, message);
		if (DEBUG) {
			synchronized (debugLog) {
				debugLog.append(new Date()).append(' ').append(message).append('\n');
			}
		}
	}

	public void sendDebugLog(Activity activity) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.log_send));
		synchronized (debugLog) {
			// The log text is copied under the lock, so lines added during the send are not
			// half-included.
			send.putExtra(Intent.EXTRA_TEXT, debugLog.toString());
		}
		activity.startActivity(Intent.createChooser(send, activity.getString(R.string.log_send_method)));
	}

	/**
	 * A random id made on first use and kept in the settings.
	 */
	public static String getUUID() {
		// Null means no id has been made yet; storing it makes every later call return the same
		// id.
		String uuid = ConfigManager.getConfigString("uuid");
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			ConfigManager.setConfig("uuid", uuid);
		}
		return uuid;
	}

	public static String encodeValue(String value) {
		try {
			// Form URL encoding: "a b" becomes "a+b"; if the charset is unsupported the value is
			// returned unchanged.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	public static String decodeValue(String value) {
		try {
			// Malformed escapes such as "%zz" throw IllegalArgumentException, and the input is
			// then returned as is.
			return URLDecoder.decode(value, "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			return value;
		}
	}

	private static Long parseSeconds(String pattern, String text) {
		try {
			// A new formatter is made per call; milliseconds are cut off by the integer division,
			// and null or unparsable text gives null.
			return new SimpleDateFormat(pattern, Locale.FRENCH).parse(text).getTime() / 1000L;
		} catch (ParseException | NullPointerException e) {
			return null;
		}
	}

	/** Server date "yyyy-MM-dd" to epoch seconds at local midnight. */
	public static Long dateToLong(String date) {
		return parseSeconds("yyyy-MM-dd", date);
	}

	/** "HH:mm" to epoch seconds of that time on 1970-01-01, local time. */
	public static Long timeToLong(String time) {
		return parseSeconds("HH:mm", time);
	}

	public static long getDBSize() {
		// Size of the database file in bytes; File.length() gives 0 when the file does not exist.
		return instance == null ? 0 : instance.context.getDatabasePath(DBHelper.DATABASE_NAME).length();
	}
}
