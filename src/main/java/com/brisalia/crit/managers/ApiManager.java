/*
 * Sends the app's requests to the server API and keeps the logged-in user both in memory and in
 * the user table. Most public request methods check for a user, build an argument map and run an
 * ApiTask. The task posts a JSON body on a background thread, reads the returnValue and applies
 * any local change (save or delete the user, merge campaigns, record the remote version). Its
 * onPostExecute then turns the outcome into one IApiCallback call on the UI thread. Campaign
 * download goes through SyncService instead, and its progress and result come back through a
 * SyncResultReceiver. The user field, set by store, restore and unstore, decides which requests
 * may run and what identity each body carries.
 */
package com.brisalia.crit.managers;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;

import com.brisalia.crit.Core;
import com.brisalia.crit.activities.CampaignsActivity;
import com.brisalia.crit.database.model.Campaign;
import com.brisalia.crit.database.model.FileObject;
import com.brisalia.crit.database.model.User;
import com.brisalia.crit.database.model.Visit;
import com.brisalia.crit.interfaces.IApiCallback;
import com.brisalia.crit.interfaces.IVisitCallback;
import com.brisalia.crit.interfaces.Receiver;
import com.brisalia.crit.interfaces.SyncResultReceiver;
import com.brisalia.crit.services.SyncService;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiManager {
	/**
	 * Read timeout for every ApiTask connection: 3 * 60 * 1000 = 180000 ms.
	 */
	public static int API_CONFIG_TIMEOUT_SOCKET    = 3 * 60 * 1000; // 3mins
	/**
	 * Connect timeout, also 180000 ms. A request can wait up to three minutes to connect and three
	 * more for each read.
	 */
	public static int API_CONFIG_TIMEOUT_CONNECTION= 3 * 60 * 1000; // 3mins
	
	/**
	 * These codes are passed as errorCode to IApiCallback.onFail. The message comes from
	 * Core.convertApiErrorToString, except for API_ERR_CUSTOM, which carries the server's own
	 * text.
	 */
	public static int API_ERR_BAD_URI =   0;
	public static int API_ERR_NEED_LOGIN = 1;
	public static int API_ERR_UNABLE_TO_CONNECT = 2;
	public static int API_ERR_UNKNOWN_UUID = 3;
	public static int API_ERR_BAD_UUID = 4;
	public static int API_ERR_CUSTOM = 5;
	public static int API_ERR_HTTP = 6;
	
	/**
	 * Logged-in user, or null when there is none. resetUser, getCampaigns, setValues and
	 * storeImage fail without it. ApiTask copies its phone and names into every body except the
	 * one that sets them.
	 */
	private User user = null;
	
	// Singleton Pattern
	private static ApiManager instance = null;
	/**
	 * Creates the single instance on the first call. The constructor keeps no context, so later
	 * calls return the same object whatever context they pass.
	 */
	public static ApiManager getInstance(Context ctx) { 
		if (instance == null) {
			instance = new ApiManager(ctx);
        }
        return instance;
	}
	
	private ApiManager(Context ctx) {}
	
	public User getUser() {
		return user;
	}
	
	/**
	 * Names are encoded here and again when the whole JSON is posted. On success doInBackground
	 * decodes them before saving the user. The phone is sent as given.
	 */
	public void setUserInfos(IApiCallback callback, String firstname, String lastname, String phone) {
		// We set args
		HashMap<String, Object> args = new HashMap<String, Object>();
		args.put("phoneNumber", phone);
		args.put("firstName", Core.encodeValue(firstname));
		args.put("lastName", Core.encodeValue(lastname));
		
		// We create and call the ApiTask
		ApiTask task = new ApiTask(callback, ApiTask.ACTION_SET_USER_INFOS, args);
		try {
			task.execute(new URI(Core.API_URL + "set_user_infos"));
		} catch (URISyntaxException e) {
			Core.getInstance(null).debug("[ApiManager]>setUserInfos URISyntaxException: "+e.getMessage());
			e.printStackTrace();
			if (callback != null) callback.onFail(API_ERR_BAD_URI, Core.convertApiErrorToString(API_ERR_BAD_URI));
		}
	}
	
	/**
	 * Fails at once with API_ERR_NEED_LOGIN when no user is logged in. On success doInBackground
	 * deletes every stored user and clears the field.
	 */
	public void resetUser(IApiCallback callback) {
		if (user == null) {
			if (callback != null) callback.onFail(API_ERR_NEED_LOGIN, Core.convertApiErrorToString(API_ERR_NEED_LOGIN));
			return;
		}
		
		// We create and call the ApiTask
		ApiTask task = new ApiTask(callback, ApiTask.ACTION_RESET_USER, null);
		try {
			task.execute(new URI(Core.API_URL + "reset_user"));
		} catch (URISyntaxException e) {
			Core.getInstance(null).debug("[ApiManager]>resetUser URISyntaxException: "+e.getMessage());
			e.printStackTrace();
			if (callback != null) callback.onFail(API_ERR_BAD_URI, Core.convertApiErrorToString(API_ERR_BAD_URI));
		}
	}
	
	/**
	 * Needs no login. On success the server's data value goes to Core.setRemoteVersion.
	 */
	public void getRemoteVersion(IApiCallback callback) {
		// We create and call the ApiTask
		ApiTask task = new ApiTask(callback, ApiTask.ACTION_GET_REMOTE_VERSION, null);
		try {
			task.execute(new URI(Core.API_URL + "get_remote_version/android"));
		} catch (URISyntaxException e) {
			Core.getInstance(null).debug("[ApiManager]>resetUser URISyntaxException: "+e.getMessage());
			e.printStackTrace();
			if (callback != null) callback.onFail(API_ERR_BAD_URI, Core.convertApiErrorToString(API_ERR_BAD_URI));
		}
	}
	
	/**
	 * Runs the download through SyncService rather than ApiTask. The receiver's Handler is bound
	 * to the calling thread's looper, so results arrive on that thread.
	 */
	public void getCampaigns(final IApiCallback callback, final Context ctx) {
		if (user == null) {
			if (callback != null) callback.onFail(API_ERR_NEED_LOGIN, Core.convertApiErrorToString(API_ERR_NEED_LOGIN));
			return;
		}
		
		SyncResultReceiver mReceiver;
		mReceiver = new SyncResultReceiver(new Handler());
		mReceiver.setReceiver(new Receiver() {
			// Progress counter that starts at 1. With a total of 3, three running updates show
			// 1/3, 2/3 and 3/3.
			int cur = 1;
			@Override
			public void onReceiveResult(int resultCode, Bundle resultData) {
				try {
					// Forward the sync progress and result to the caller
					if (ctx instanceof CampaignsActivity) {
						if (resultCode == SyncService.STATUS_RUNNING) { // progress update
							int total = resultData.getInt("total");
							Core.updateLoader((FragmentActivity) ctx, cur++, total);
						} else if (resultCode == SyncService.STATUS_FINISHED) { // sync finished
							// Stored as the millisecond time divided by 1000, so in whole seconds.
							ConfigManager.setConfig("last_synchro", (new Date().getTime()/1000));
							callback.onSuccess();
						} else {
							// Any other status is a failure, and its code and message come from
							// the service's bundle.
							int errorCode = resultData.getInt("errorCode");
							String message = resultData.getString("message");
							callback.onFail(errorCode, message);
						}
					}
				} catch (Exception ex) {
					Core.getInstance(null).debug("[ApiManager][ApiTask]>doInBackground Exception: "+ex.getMessage());
					ex.printStackTrace();
				}
			}
		});
		
		Intent intent = new Intent(Intent.ACTION_SYNC, null, ctx, SyncService.class);
		intent.putExtra("url", Core.API_URL + "get_visites");
		intent.putExtra("receiver", mReceiver);
		intent.putExtra("requestId", 101);
		ctx.startService(intent);
	}
	
	/**
	 * Sends the visit's values as one JSON string under the key value. A JSONException while
	 * building that string is reported as API_ERR_BAD_URI, the same code as a bad address.
	 */
	public void setValues(IApiCallback callback, Visit visit) {
		if (user == null) {
			if (callback != null) callback.onFail(API_ERR_NEED_LOGIN, Core.convertApiErrorToString(API_ERR_NEED_LOGIN));
			return;
		}
		
		try {
			// We set args
			HashMap<String, Object> args = new HashMap<String, Object>();
			args.put("value", visit.getValuesAsJsonString());
			
			// We create and call the ApiTask
			ApiTask task = new ApiTask(callback, ApiTask.ACTION_SET_VALUES, args);
			task.execute(new URI(Core.API_URL + "set_reponses"));
		} catch (URISyntaxException e) {
			Core.getInstance(null).debug("[ApiManager]>setValues URISyntaxException: "+e.getMessage());
			e.printStackTrace();
			if (callback != null) callback.onFail(API_ERR_BAD_URI, Core.convertApiErrorToString(API_ERR_BAD_URI));
		} catch (JSONException e) {
			Core.getInstance(null).debug("[ApiManager]>setValues JSONException: "+e.getMessage());
			e.printStackTrace();
			if (callback != null) callback.onFail(API_ERR_BAD_URI, Core.convertApiErrorToString(API_ERR_BAD_URI));
		}
	}
	
	/**
	 * Sends the file object's JSON form under the key image, with the same login check and error
	 * mapping as setValues.
	 */
	public void storeImage(IApiCallback callback, FileObject fileObject) {
		if (user == null) {
			if (callback != null) callback.onFail(API_ERR_NEED_LOGIN, Core.convertApiErrorToString(API_ERR_NEED_LOGIN));
			return;
		}
		
		try {
			// We set args
			HashMap<String, Object> args = new HashMap<String, Object>();
			args.put("image", fileObject.toJSON());
			
			// We create and call the ApiTask
			ApiTask task = new ApiTask(callback, ApiTask.ACTION_STORE_FILE, args);
			task.execute(new URI(Core.API_URL + "store_image"));
		} catch (URISyntaxException e) {
			Core.getInstance(null).debug("[ApiManager]>storeImage URISyntaxException: "+e.getMessage());
			e.printStackTrace();
			if (callback != null) callback.onFail(API_ERR_BAD_URI, Core.convertApiErrorToString(API_ERR_BAD_URI));
		} catch (JSONException e) {
			Core.getInstance(null).debug("[ApiManager]>storeImage JSONException: "+e.getMessage());
			e.printStackTrace();
			if (callback != null) callback.onFail(API_ERR_BAD_URI, Core.convertApiErrorToString(API_ERR_BAD_URI));
		}
	}
	
	/**
	 * Writes the row first and only then replaces the field, so a SQLException leaves the previous
	 * user in memory.
	 */
	public void store(User u) throws SQLException {
		// Update database
		Core.getInstance(null).getDaoManager().getUserDao().createOrUpdate(u);
		// Update instance
		this.user = u;
	}
	
	/**
	 * Loads the first stored user, or null when the table is empty. On SQLException the field
	 * keeps its previous value.
	 */
	public void restore() {
		try {
			// Update instance
			this.user = Core.getInstance(null).getDaoManager().getUserDao().queryBuilder().queryForFirst();
		} catch (SQLException e) {
			Core.getInstance(null).debug("[ApiManager]>restore SQLException: "+e.getMessage());
		}
	}
	
	/**
	 * Deletes every user row and then clears the field. If the delete throws, the field keeps the
	 * old user.
	 */
	public void unstore() throws SQLException {
		// delete from database
		List<User> userlist = Core.getInstance(null).getDaoManager().getUserDao().queryBuilder().query();
		Core.getInstance(null).getDaoManager().getUserDao().delete(userlist);
		// reset instance
		this.user = null;
	}
	
	/**
	 * Unlike resetUser, this does not require a logged-in user. Without one, the body carries only
	 * the version and UUID.
	 */
	public void resetDatas(IApiCallback callback) {
		// We create and call the ApiTask
		ApiTask task = new ApiTask(callback, ApiTask.ACTION_RESET_DATAS, null);
		try {
			task.execute(new URI(Core.API_URL + "reset_datas"));
		} catch (URISyntaxException e) {
			Core.getInstance(null).debug("[ApiManager]>resetUser URISyntaxException: "+e.getMessage());
			e.printStackTrace();
			if (callback != null) callback.onFail(API_ERR_BAD_URI, Core.convertApiErrorToString(API_ERR_BAD_URI));
		}
	}
	
	/**
	 * Copies the whole stream into memory and turns it into text with the platform default
	 * charset.
	 */
	private String convertStreamToString(InputStream is) {
	    ByteArrayOutputStream oas = new ByteArrayOutputStream();
	    copyStream(is, oas);
	    String t = oas.toString();
	    try {
			oas.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	    return t;
	}

	/**
	 * Copies in 1024-byte chunks until read returns -1. Any exception stops the copy and keeps the
	 * bytes already written.
	 */
	private void copyStream(InputStream is, OutputStream os)
	{
	    final int buffer_size = 1024;
	    try
	    {
	        byte[] bytes = new byte[buffer_size];
            for (;;)
            {
                int count = is.read(bytes, 0, buffer_size);
                if (count == -1)
                    break;
                os.write(bytes, 0, count);
            }
	    }
	    catch (Exception ex) {
	    	ex.getMessage();
	    }
	}
	
	/**
	 * Runs one POST on a background thread and returns the server's returnValue, -1 for HTTP 500,
	 * or null for local failures. onPostExecute maps that result to a single callback on the UI
	 * thread.
	 */
	private class ApiTask extends AsyncTask<URI, Void, Integer> {
		private IApiCallback callback;
		/**
		 * Server text for code 0x0110. It stays empty when data is absent or not text, and onFail
		 * then gets an empty message.
		 */
		private String customError = "";
		/**
		 * Times in ms. DL is the span before campaign merging starts and PROCESS is the span after
		 * it.
		 */
		private long startDownloadTime;
		private long startProcessTime;
		
		public static final int ACTION_SET_USER_INFOS = 0;
		public static final int ACTION_RESET_USER = 1;
		public static final int ACTION_GET_CAMPAIGNS = 2;
		public static final int ACTION_GET_CAMPAIGNS_ZIPPED = 3;
		public static final int ACTION_STORE_FILE = 4;
		public static final int ACTION_SET_VALUES = 5;
		public static final int ACTION_GET_REMOTE_VERSION = 6;
		public static final int ACTION_RESET_DATAS = 7;
				
		/**
		 * Chooses which local follow-up doInBackground applies when the returnValue is 0.
		 */
		private int action;
		/**
		 * Used for progress updates and campaign lookup. It stays null unless setContext is
		 * called, and then no loader updates happen.
		 */
		private Context ctx;
		/**
		 * Extra body fields. May be null for requests that take no arguments.
		 */
		private HashMap<String, Object> args;
		
		public ApiTask(IApiCallback callback, int action, HashMap<String, Object> args) {
			super();
			this.callback = callback;
			this.action = action;
			this.args = args;
			this.ctx = null;
		}
		
		public void setContext(Context ctx) {
			this.ctx = ctx;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// With no callback nothing is logged or reported.
			if (callback != null) {
				long now = (new Date()).getTime();
				// Both start times are equal until campaign merging resets startProcessTime, so
				// for other actions DL is near 0 and PROCESS equals TOTAL. For example, merging
				// that starts at 800 ms and ends at 1300 ms gives DL=800ms and PROCESS=500ms.
				String log = " | DL="+(startProcessTime-startDownloadTime)+"ms | PROCESS="+(now-startProcessTime)+"ms | TOTAL="+(now-startDownloadTime);
				// null stands for every local failure: a connection or read error, a missing
				// returnValue, or a JSON or database error.
				if (result == null) { // Internal Error
					Core.getInstance(null).debug("[ApiManager][ApiTask]>onPostExecute Call failed because of internal error"+log);
					callback.onFail(API_ERR_UNABLE_TO_CONNECT, Core.convertApiErrorToString(API_ERR_UNABLE_TO_CONNECT));
				} else if (result.equals(-1)) { // HTTP 500
					Core.getInstance(null).debug("[ApiManager][ApiTask]>onPostExecute Call failed with error HTTP 500"+log);
					callback.onFail(API_ERR_HTTP, Core.convertApiErrorToString(API_ERR_HTTP));
				} else if (result.equals(0x0010)) { // Unknown UUID
					Core.getInstance(null).debug("[ApiManager][ApiTask]>onPostExecute Call failed with error 0x0010"+log);
					callback.onFail(API_ERR_UNKNOWN_UUID, Core.convertApiErrorToString(API_ERR_UNKNOWN_UUID));
				} else if (result.equals(0x0011)) { // Bad UUID
					Core.getInstance(null).debug("[ApiManager][ApiTask]>onPostExecute Call failed with error 0x0011"+log);
					callback.onFail(API_ERR_BAD_UUID, Core.convertApiErrorToString(API_ERR_BAD_UUID));
				} else if (result.equals(0x0110)) { // CUSTOM ERROR
					Core.getInstance(null).debug("[ApiManager][ApiTask]>onPostExecute Call failed with error 0x0110"+log);
					callback.onFail(API_ERR_CUSTOM, customError);
				} else {// SUCCESS
					Core.getInstance(null).debug("[ApiManager][ApiTask]>onPostExecute Call succeed"+log);
					callback.onSuccess();
				}
			}
		}
		
		@Override
		protected Integer doInBackground(URI... urls) {
			Integer result = null;
			// Both clocks start together. startProcessTime moves only when campaign merging
			// begins.
			startDownloadTime = (new Date()).getTime();
			startProcessTime = (new Date()).getTime();
			
			JSONObject json = new JSONObject();
			try {
				json.put("version", Core.APP_VERSION_NAME);
				json.put("UUID", Core.getUUID());
				
				// Identity fields are skipped for set_user_infos because that request brings the
				// new ones in args.
				if (action != ApiTask.ACTION_SET_USER_INFOS) {
					if (user != null) {
						json.put("phoneNumber", user.phone);
						json.put("firstName", Core.encodeValue(user.firstname));
						json.put("lastName", Core.encodeValue(user.lastname));
					}
				}
				
				// Args are added after the identity fields, so an argument with the same key
				// replaces them.
				if (args != null) {
					for (Map.Entry<String, Object> arg : args.entrySet()) {
						json.put(arg.getKey(), arg.getValue());
					}
				}
				
				URL url = urls[0].toURL();
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setReadTimeout(API_CONFIG_TIMEOUT_SOCKET);
				conn.setConnectTimeout(API_CONFIG_TIMEOUT_CONNECTION);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.connect();
				
				// The body is "data=" followed by the URL-encoded JSON text, as the form content type
				// requires, so "+", "&" and "%" reach the server as they are.
				OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
				wr.write("data="+Core.encodeValue(json.toString()));
				wr.close();

				Core.getInstance(null).debug("[ApiManager][ApiTask]>doInBackground Calling "+urls[0]);
				Core.getInstance(null).debug("[ApiManager][ApiTask]>doInBackground Call args = "+json.toString());
				
				// parse result in json
				JsonFactory jsonFactory = new JsonFactory();
				ObjectMapper objectMapper = new ObjectMapper();
				objectMapper.configure(org.codehaus.jackson.map.DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
				objectMapper.configure(org.codehaus.jackson.map.DeserializationConfig.Feature.FAIL_ON_NULL_FOR_PRIMITIVES, false);
				objectMapper.configure(org.codehaus.jackson.map.DeserializationConfig.Feature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT, true);
				
				String data = "";
				// HTTP 500 returns -1 before the body is read. Other error statuses of 400 and
				// above make getInputStream throw an IOException, which ends in null.
				int response = conn.getResponseCode();
				if (response == HttpURLConnection.HTTP_INTERNAL_ERROR)
					return -1;
				
			    // Both branches read the body line by line into one string and drop the line
			    // breaks.
			    if (action == ApiTask.ACTION_GET_CAMPAIGNS_ZIPPED) {
			    	Core.getInstance(null).debug("[ApiManager][ApiTask]>doInBackground zipped= true");
			    	BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			    	String line;
			    	while ((line = br.readLine()) != null) {
			    		data += line;
			    	}
			    } else {
			    	BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			    	String line;
			    	while ((line = br.readLine()) != null) {
			    		data += line;
			    	}
			    }
				
				JsonParser jp = jsonFactory.createJsonParser(data);
				JsonNode root = objectMapper.readTree(jp);
				
				// A body without a returnValue field is treated as an internal failure.
				if (root == null || root.get("returnValue") == null) {
					Core.getInstance(null).debug("[ApiManager][ApiTask]>doInBackground Unspecified returnValue");
					return null;
				} else {
					Core.getInstance(null).debug("[ApiManager][ApiTask]>doInBackground returnValue= "+root.get("returnValue").getValueAsText());
					result = root.get("returnValue").getValueAsInt();
					// Local effects are applied only when the returnValue is 0.
					if (result == 0) {
						if (action == ApiTask.ACTION_SET_USER_INFOS) {
							// The stored user always gets id 1, so createOrUpdate replaces the
							// same row each time.
							User u = new User();
							u.id = "1";
							u.firstname = Core.decodeValue(args.get("firstName").toString());
							u.lastname = Core.decodeValue(args.get("lastName").toString());
							u.phone = args.get("phoneNumber").toString();
							try {
								store(u);
							} catch (SQLException e) {
								// A database failure here turns a server success into an internal
								// error for the caller.
								return null;
							}
						} else if (action == ApiTask.ACTION_RESET_USER) {
							try {
								unstore();
							} catch (SQLException e) {
								Core.getInstance(null).debug("[ApiManager][ApiTask]>doInBackground SQLException: "+e.getMessage());
								return null;
							}	
						} else if (action == ApiTask.ACTION_GET_CAMPAIGNS || action == ApiTask.ACTION_GET_CAMPAIGNS_ZIPPED) {
							// The response is ignored when data is missing or not an array.
							// Otherwise each campaign's visits are first counted to get the
							// progress total.
							if (root.get("data") != null && root.get("data").isArray()) {
								ArrayList<String> ids = new ArrayList<String>();
								
								// get total for progress
								int i, total=0;
								for (i = 0; i < root.get("data").size(); i++) {
									JsonNode json_campaign = root.get("data").get(i);
									// For example, two campaigns with 4 and 6 visits give a total
									// of 10, and the onMerge calls then move the loader from 1/10
									// to 10/10.
									total += json_campaign.get("visits").size();
								}
								final int tot = total;
								
								IVisitCallback ivisit = new IVisitCallback() {
									int cur = 1;
									@Override
									public void onMerge() {
										try {
											// Update the progress loader of the caller
											if (ctx instanceof CampaignsActivity) {
												Core.updateLoader((FragmentActivity) ctx, cur++, tot);
											}
										} catch (Exception ex) {
											Core.getInstance(null).debug("[ApiManager][ApiTask]>doInBackground Exception: "+ex.getMessage());
											ex.printStackTrace();
										}
									}
								};
								
								startProcessTime = (new Date()).getTime();
								for (i = 0; i < root.get("data").size(); i++) {
									JsonNode json_campaign = root.get("data").get(i);
									// Merges into the stored campaign with this id, or into a new
									// one when none is found.
									Campaign c = Core.getInstance(ctx).getCampaignById(json_campaign.get("id").getValueAsText());
									ids.add(json_campaign.get("id").getValueAsText());
									if (c == null) {
										c = new Campaign();
									}
									c.merge(json_campaign, ivisit);
								} 
								
								// Recorded in whole seconds, only after every campaign has been
								// merged.
								ConfigManager.setConfig("last_synchro", (new Date().getTime()/1000));
							}
						} else if (action == ApiTask.ACTION_SET_VALUES) {

						} else if (action == ApiTask.ACTION_STORE_FILE) {

						} else if (action == ApiTask.ACTION_GET_REMOTE_VERSION) {
							// Reads the remote version number from data as an integer.
							Integer version = root.get("data").getValueAsInt();
							Core.setRemoteVersion(version);
						}
					} else if (result == 0x0110) {
						// Keeps the server's text so that onPostExecute can pass it on with
						// API_ERR_CUSTOM.
						if (root.get("data") != null && root.get("data").isTextual()) {
							customError = root.get("data").getValueAsText();
						}
					}
					return result;
				}
				
			} catch (JSONException e) {
				Core.getInstance(null).debug("[ApiManager][ApiTask]>doInBackground JSONException: "+e.getMessage());
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				// result is still null unless the returnValue was already parsed, so this normally
				// reports API_ERR_UNABLE_TO_CONNECT.
				return result;
			} catch (IllegalStateException e) {
				Core.getInstance(null).debug("[ApiManager][ApiTask]>doInBackground IllegalStateException: "+e.getMessage());
				e.printStackTrace();
			} catch (SQLException e) {
				Core.getInstance(null).debug("[ApiManager][ApiTask]>doInBackground SQLException: "+e.getMessage());
				e.printStackTrace();
			}

			return null;
		}
	}
}
