/*
 * Runs one background sync: it builds a JSON request from the current user and the app version,
 * POSTs it form-encoded to the URL in the intent's "url" extra, parses the JSON reply with Jackson
 * and merges each returned campaign into local data. The caller hears back only through the
 * ResultReceiver passed as the "receiver" extra. It gets STATUS_RUNNING with a "total" visit count
 * whenever a merge calls back, then a final status from raiseResult. raiseResult reads the
 * receiver and both timestamps, so onHandleIntent sets them first.
 */
package com.brisalia.crit.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.brisalia.crit.Core;
import com.brisalia.crit.database.model.Campaign;
import com.brisalia.crit.interfaces.IVisitCallback;
import com.brisalia.crit.managers.ApiManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncService extends IntentService {

	/**
	 * The Constant STATUS_RUNNING.
	 */
	public static final int STATUS_RUNNING = 0;
	
	/**
	 * The Constant STATUS_FINISHED.
	 */
	public static final int STATUS_FINISHED = 1;
	
	/**
	 * The Constant STATUS_ERROR.
	 */
	public static final int STATUS_ERROR = 2;
	
	/** The receiver. */
	private ResultReceiver receiver;
	
	/** The custom error. */
	private String customError = "";
	
	/** The start download and start process times. */
	private long startDownloadTime, startProcessTime;
	
	/**
	 * Instantiates a new sync service.
	 */
	public SyncService() {
		// IntentService uses this name for its worker thread.
		super(SyncService.class.getName());
	}
	
	/**
	 * Instantiates a new sync service.
	 *
	 * @param name the name
	 */
	public SyncService(String name) {
		super(name);
	}
	
	/**
	 * Raise result.
	 *
	 * @param result the result
	 */
	public void raiseResult(Integer result){
		Bundle bundle = new Bundle();
		long currentTime = new Date().getTime();
		// Both timestamps start equal, and startProcessTime moves only once campaign data is
		// counted. So DL covers the request and reading, or stays near 0 when no campaigns arrive.
		// Example: download start 1000, process reset 1400, now 1500 gives DL=400ms,
		// PROCESS=100ms, TOTAL=500.
		String additional_infos = " | DL="+(startProcessTime - startDownloadTime)+"ms | PROCESS="+(currentTime-startProcessTime)+"ms | TOTAL="+(currentTime-startDownloadTime);
		// Null marks an internal failure: offline, an unspecified returnValue, or most caught
		// exceptions. All of them are reported as unable to connect.
		if(result == null){
			Core.getInstance(null).debug("[SyncService]>onPostExecute Call failed because of internal error" + additional_infos);
			bundle.putInt("errorCode", ApiManager.API_ERR_UNABLE_TO_CONNECT);
			bundle.putString("message", Core.convertApiErrorToString(ApiManager.API_ERR_UNABLE_TO_CONNECT));
			receiver.send(SyncService.STATUS_ERROR, bundle);
		}else if(result.equals(-1)){
			// -1 comes from an HTTP 500 response or a ConnectException.
			Core.getInstance(null).debug("[SyncService]>onPostExecute Call failed with error HTTP 500" + additional_infos);
			bundle.putInt("errorCode", ApiManager.API_ERR_HTTP);
			bundle.putString("message", Core.convertApiErrorToString(ApiManager.API_ERR_HTTP));
			receiver.send(SyncService.STATUS_ERROR, bundle);
		}else if(result.equals(0x0010)){
			Core.getInstance(null).debug("[SyncService]>onPostExecute Call failed with error 0x0010" + additional_infos);
			bundle.putInt("errorCode", ApiManager.API_ERR_UNKNOWN_UUID);
			bundle.putString("message", Core.convertApiErrorToString(ApiManager.API_ERR_UNKNOWN_UUID));
			receiver.send(SyncService.STATUS_ERROR, bundle);
		}else if(result.equals(0x0011)){
			Core.getInstance(null).debug("[SyncService]>onPostExecute Call failed with error 0x0011" + additional_infos);
			bundle.putInt("errorCode", ApiManager.API_ERR_BAD_UUID);
			bundle.putString("message", Core.convertApiErrorToString(ApiManager.API_ERR_BAD_UUID));
			receiver.send(SyncService.STATUS_ERROR, bundle);
		}else if(result.equals(0x0110)){
			Core.getInstance(null).debug("[SyncService]>onPostExecute Call failed with error 0x0110" + additional_infos);
			// customError is set in onHandleIntent only when the reply's data is text. Otherwise
			// it keeps its previous value, which is empty at first.
			bundle.putInt("errorCode", ApiManager.API_ERR_CUSTOM);
			bundle.putString("message", customError);
			receiver.send(SyncService.STATUS_ERROR, bundle);		
		}else{
			// Any other non-null code, including 0 and codes not matched above, is reported as
			// success with an empty bundle.
			Core.getInstance(null).debug("[SyncService]>onPostExecute Call succeed" + additional_infos);
			receiver.send(SyncService.STATUS_FINISHED, bundle);
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent workIntent) {
		// Read first because every later exit calls raiseResult, which sends through this
		// receiver.
		receiver = (ResultReceiver) workIntent.getParcelableExtra("receiver");
		startDownloadTime = new Date().getTime();
		startProcessTime = new Date().getTime();
		String msgResponse;
		JSONObject json = new JSONObject();
		try {
			json.put("version", Core.APP_VERSION_NAME);
			// First and last names pass through Core.encodeValue; the other fields go in as they
			// are.
			json.put("UUID", Core.getUUID());
			json.put("phoneNumber", Core.getInstance(null).getUser().phone);
			json.put("firstName", Core.encodeValue(Core.getInstance(null).getUser().firstname));
			json.put("lastName", Core.encodeValue(Core.getInstance(null).getUser().lastname));
			json.put("zipped", true);
			
			 ConnectivityManager cm =
			        (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
			 
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			// A null active network counts as offline.
			boolean isConnected = activeNetwork != null &&
			                      activeNetwork.isConnectedOrConnecting();
			
			// Create a URL for the desired page
			URL url = new URL(workIntent.getStringExtra("url"));

			
			// openConnection does not contact the server, so configuring it before the offline
			// check costs no network traffic.
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(ApiManager.API_CONFIG_TIMEOUT_SOCKET);
			conn.setConnectTimeout(ApiManager.API_CONFIG_TIMEOUT_CONNECTION);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");

			
			// Offline ends the work here, reported as the null internal-error case.
			if(!isConnected) {
				raiseResult(null);
				return ;
			}
			
			// Sending data
			conn.connect();
			OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
			// The whole JSON request is encoded and sent as a single form field named "data".
			wr.write("data=" + Core.encodeValue(json.toString()));

			wr.close();

			Core.getInstance(null).debug("[SyncService]>doInBackground Calling " + url);
			Core.getInstance(null).debug("[SyncService]>doInBackground Call args = " + json.toString());
			
			msgResponse = "";
			Integer returnValue = null;
			JsonFactory f = new JsonFactory();
			ObjectMapper mapper =  new ObjectMapper();
			// Unknown fields, nulls for primitives and empty strings are tolerated, so the parse
			// fails less often on loose replies.
			mapper.configure(org.codehaus.jackson.map.DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			mapper.configure(org.codehaus.jackson.map.DeserializationConfig.Feature.FAIL_ON_NULL_FOR_PRIMITIVES, false);
			mapper.configure(org.codehaus.jackson.map.DeserializationConfig.Feature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT, true);
			
			// Get the response
			BufferedReader rd ;
			String line = "";
			
			int responseCode = conn.getResponseCode();
			// Only 500 gets its own result. Other error codes make getInputStream throw an
			// IOException, which ends up as the null result.
			if(responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR){
				raiseResult(-1);
				return ;
			}
			
			if( json.has("zipped")){
				Core.getInstance(null).debug("[ApiManager][ApiTask]>doInBackground zipped= true");
				// Lines are joined with no separator, which leaves JSON content intact.
				rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				while ((line = rd.readLine()) != null) {
					msgResponse += line;
				}
			}else{
				Core.getInstance(null).debug("[ApiManager][ApiTask]>doInBackground zipped= true");
				rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				while ((line = rd.readLine()) != null) {
					msgResponse += line;
				}
			}
			
			JsonParser jp = f.createJsonParser(msgResponse);
			JsonNode root = mapper.readTree(jp);

			// Without a returnValue, returnValue stays null and the call is reported as an
			// internal error.
			if(root == null || root.get("returnValue") == null){
				Core.getInstance(null).debug("[SyncService]>doInBackground Unspecified returnValue");
			}else{
				Core.getInstance(null).debug("[SyncService]>doInBackground returnValue= " + root.get("returnValue").getValueAsText());
				returnValue = root.get("returnValue").getValueAsInt();

				if(returnValue.equals(0)){
					if(root.get("data") != null && root.get("data").isArray()){
						List<Campaign> campaigns = new ArrayList<Campaign>();
						// Count all visits first so progress can report the total
						int total = 0;
						// This first pass adds up every campaign's "visits" array so that each
						// progress message carries the full total. Example: campaigns with 3 and 4
						// visits give total 7.
						for (int i = 0; i < root.get("data").size(); i++) {
							JsonNode json_campaign = root.get("data").get(i);
							total += json_campaign.get("visits").size();
						}
						// Resetting here counts the parse and counting pass as download time.
						startProcessTime = new Date().getTime();
						// The anonymous callback can only capture a final local, so total is
						// copied into t.
						final int t = total;
						IVisitCallback ivisit = new IVisitCallback() {
							@Override
							public void onMerge() {
								// Each callback sends only the fixed total, not a running count.
								Bundle bundle = new Bundle();
								bundle.putInt("total", t);
								receiver.send(SyncService.STATUS_RUNNING, bundle);
							}
						};
						for (int i = 0; i < root.get("data").size(); i++) {
							JsonNode json_campaign = root.get("data").get(i);
							// Looking up by id means an existing campaign is updated in place;
							// only unknown ids get a new Campaign.
							Campaign newCampaign = Core.getInstance(null).getCampaignById(json_campaign.get("id").getValueAsText());
							if(newCampaign == null) {
								newCampaign = new Campaign();
							}
							newCampaign.merge(json_campaign, ivisit);
						}
						returnValue = 0;
					}
				}else if(returnValue.equals(0x0110)){
					if(root.get("data") != null && root.get("data").isTextual()){
						customError = root.get("data").getValueAsText();
					}
				}
			}

			// A success code whose data is missing or not an array still reaches here and is
			// reported as success.
			raiseResult(returnValue);
		} catch (JSONException e1) {
			Core.getInstance(null).debug("[SyncService]>doInBackground JSONException: " + e1.getMessage());
			raiseResult(null);
		} catch (UnsupportedEncodingException e) {
			Core.getInstance(null).debug("[SyncService]>doInBackground UnsupportedEncodingException: " + e.getMessage());
			raiseResult(null);
		} catch (final ConnectException e) {
			// ConnectException must be caught before IOException, its superclass. It gets the same
			// -1 result as HTTP 500.
			Core.getInstance(null).debug("[SyncService]>doInBackground JSONException: " + e.getMessage());
			raiseResult(-1);
		} catch (final IOException e) {
			Core.getInstance(null).debug("[SyncService]>doInBackground IOException: " + e.getMessage());
			raiseResult(null);
		} catch (final IllegalStateException e) {
			Core.getInstance(null).debug("[SyncService]>doInBackground IllegalStateException: " + e.getMessage());
			raiseResult(null);
		}  catch (final SQLException e) {
			// Raised by the campaign lookup or merge, which are the only steps here that touch the
			// database.
			Core.getInstance(null).debug("[SyncService]>doInBackground SQLException: " + e.getMessage());
			raiseResult(null);
		}
	}


}
