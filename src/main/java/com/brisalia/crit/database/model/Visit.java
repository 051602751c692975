/*
 * Persists a campaign visit and keeps it in step with JSON received for it, together with the
 * fields, nodes, field values and list items attached to it. merge picks one of three paths from
 * the node and the row's current state: an inactive update, a full rebuild while the visit is
 * still ready to fill, or a header-only refresh once filling has begun. updateStatus moves the
 * status and stamps its time, getValuesAsJsonString builds the outgoing payload from stored
 * values, and remove deactivates the row instead of deleting it.
 */
package com.brisalia.crit.database.model;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.brisalia.crit.Core;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.codehaus.jackson.JsonNode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable
public class Visit {
	/**
	 * Status codes rise in steps of 10 from ready-to-fill to sent. merge allows a full rebuild
	 * only at STATUS_FILL_READY, and it moves a realized visit to STATUS_SENT.
	 */
	public static Integer STATUS_FILL_READY = 0;
	public static Integer STATUS_FILL_BEGAN = 10;
	public static Integer STATUS_COMPLETED = 20;
	public static Integer STATUS_SENDING = 30;
	public static Integer STATUS_SENDING_ERROR = 40;
	public static Integer STATUS_SENDING_IMG = 50;
	public static Integer STATUS_SENDING_IMG_ERROR = 60;
	public static Integer STATUS_SENT = 70;
	@DatabaseField(id = true) public String id;
	@DatabaseField(canBeNull = false) public String sourceId;
	@DatabaseField(canBeNull = false) public Boolean activated;
	@DatabaseField(canBeNull = false) public String store;
	@DatabaseField(canBeNull = false) public String animator;
	@DatabaseField(canBeNull = false) public String address;
	@DatabaseField(canBeNull = false) public String zipcode;
	@DatabaseField(canBeNull = false) public String city;
	@DatabaseField(canBeNull = false) public Long date;
	@DatabaseField(canBeNull = true) public Long start;
	@DatabaseField(canBeNull = true) public Long end;
	@DatabaseField(canBeNull = true) public String daysNumber;
	@DatabaseField(canBeNull = true) public Long time;
	@DatabaseField(canBeNull = true) public Long timeEnd;
	@DatabaseField(canBeNull = true) public Double latitude;
	@DatabaseField(canBeNull = true) public Double longitude;
	@DatabaseField(canBeNull = true) public String comment;
	/**
	 * Not a database column, so it is -1 after every load and holds only an in-memory sort value.
	 */
	public float geoSortField = -1;
	@DatabaseField(canBeNull = true) public Integer status;
	@DatabaseField(canBeNull = true) public Long statusDate;
	@DatabaseField(canBeNull = true) public String storeCode;
	@ForeignCollectionField private ForeignCollection<Field> fields;
	@ForeignCollectionField private ForeignCollection<FieldValue> fieldValues;
	@ForeignCollectionField private ForeignCollection<ListItem> listItems;
	@ForeignCollectionField private ForeignCollection<Node> items;
	/**
	 * Auto-refreshed on query, so a visit read back already carries the campaign id that merge
	 * uses to rebuild a stored visit's id.
	 */
	@DatabaseField(columnName = "campaign_id", foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true) private Campaign campaign;
	@DatabaseField(canBeNull = false) public Boolean openable;
	@DatabaseField(canBeNull = true) public String notOpenableText;
	public ForeignCollection<ListItem> getListItems() { return listItems; }
	public ForeignCollection<FieldValue> getFieldValues() { return fieldValues; }
	public ForeignCollection<Field> getFields() { return fields; }
	public ForeignCollection<Node> getItems() { return items; }
	public Campaign getCampaign() { return campaign; }
	public void setCampaign(Campaign campaign) { this.campaign = campaign; }
	

	/**
	 * When the status changes, it sets the status, stamps statusDate in whole seconds (1234567 ms
	 * gives 1234) and updates the row. Returns false only when that update throws an SQLException,
	 * which is logged rather than passed on.
	 */
	public boolean updateStatus(Integer newStatus) {
		boolean result = true;
		try {
			if (this.status == newStatus) {
			} else {
				status = newStatus;
				statusDate = System.currentTimeMillis()/1000L;
				Core.getInstance(null).getDaoManager().getVisitDao().update(this);
			}
		} catch (SQLException e) {
			result = false;
			Core.getInstance(null).debug("[Visit]>updateStatus SQLException: "+e.getMessage());
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * The node is final because the anonymous batch tasks below read it. The id is always the
	 * campaign id, a dash and the node's id, so a source visit maps to one row per campaign.
	 */
	public void merge(final Campaign parent, final JsonNode node) throws SQLException {
		Boolean mActivated = node.get("activated").getValueAsBoolean();
		Core.getInstance(null).debug("[Visit]> Entering Visit merge");
		// An inactive visit is written only when this instance already has an id, so a new
		// inactive visit is never created. Only the id and the activated flag change, and all
		// filled data stays.
		if (!mActivated) {
			if (this.id != null) {
				this.id = campaign.id+"-"+node.get("id").getValueAsText();
				this.activated = node.get("activated").getValueAsBoolean();
				Core.getInstance(null).debug("[Visit]> Updating not activated visit");
				Core.getInstance(null).getDaoManager().getVisitDao().createOrUpdate(this);
			}
		}
		else {
			if (mActivated && this.id != null) {
			}
			// An existing realized visit gets its flags refreshed and moves to STATUS_SENT. That
			// leaves status off STATUS_FILL_READY, so the check below sends it down the
			// header-only branch.
			if (node.has("realized") && node.get("realized").getValueAsBoolean() && this.id != null) {
				this.id = campaign.id+"-"+node.get("id").getValueAsText();
				this.activated = node.get("activated").getValueAsBoolean();
				this.openable = !node.has("openable") || node.get("openable").getValueAsBoolean();
				this.notOpenableText = node.has("notOpenableText")?node.get("notOpenableText").getTextValue():"";
				updateStatus(STATUS_SENT);
				Core.getInstance(null).debug("[Visit]> Realized visit");
				Core.getInstance(null).getDaoManager().getVisitDao().createOrUpdate(this);
			}
			// A fresh instance has no id and a null status, so it is marked ready here; without
			// this, the equals call below would throw on null.
			if (this.id == null) {
				this.status = STATUS_FILL_READY;
				this.statusDate = null;
			}
			// In a full rebuild every header field comes from the node, so all keys other than
			// timeEnd, openable and notOpenableText must be present. A missing openable counts as
			// true, a missing notOpenableText becomes an empty string and a missing timeEnd
			// becomes null.
			if (this.status.equals(STATUS_FILL_READY)) {
				this.campaign = parent;
				this.id = this.campaign.id+"-"+node.get("id").getValueAsText();
				this.sourceId = node.get("id").getValueAsText();
				this.activated = node.get("activated").getValueAsBoolean();
				this.store = node.get("store").getValueAsText();
				this.storeCode = node.get("storeCode").getValueAsText();
				this.animator = node.get("animator").getValueAsText();
				this.address = node.get("address").getValueAsText();
				this.zipcode = node.get("zipcode").getValueAsText();
				this.city = node.get("city").getValueAsText();
				this.date = Core.dateToLong(node.get("date").getValueAsText());
				this.start = Core.dateToLong(node.get("start").getValueAsText());
				this.end = Core.dateToLong(node.get("end").getValueAsText());
				this.daysNumber = node.get("daysNumber").getValueAsText();
				this.time = Core.timeToLong(node.get("time").getValueAsText());
				this.timeEnd = node.has("timeEnd")?Core.timeToLong(node.get("timeEnd").getValueAsText()):null;
				this.latitude = node.get("latitude").getValueAsDouble();
				this.longitude = node.get("longitude").getValueAsDouble();
				this.comment = node.get("comment").getTextValue();
				this.openable = !node.has("openable") || node.get("openable").getValueAsBoolean();
				this.notOpenableText = node.has("notOpenableText")?node.get("notOpenableText").getTextValue():"";
				Core.getInstance(null).debug("[Visit]> creating visit");
				if (node.has("realized") && node.get("realized").getValueAsBoolean()) {
					updateStatus(STATUS_SENT);
				}
				// The visit row is saved before the child batches, which build new children rather
				// than looking them up.
				Core.getInstance(null).getDaoManager().getVisitDao().createOrUpdate(this);
				try {
					// Each child kind runs as a batch on its own DAO. Any exception is caught
					// below and only logged, so the saved header stays even if a child merge fails
					// partway.
					Core.getInstance(null).getDaoManager().getFieldDao().callBatchTasks(new Callable<Void>() {
						public Void call() throws SQLException {
							Core.getInstance(null).debug("[Visit]> Merging field");
							if (node.get("fields") != null && node.get("fields").isArray()) {
								for (int i = 0; i < node.get("fields").size(); i++) {
									JsonNode json_field = node.get("fields").get(i);
									Field f = new Field();
									f.merge(Visit.this, json_field);
								}
							}
							return null;
						}
					});
					Core.getInstance(null).getDaoManager().getNodeDao().callBatchTasks(new Callable<Void>() {
						public Void call() throws SQLException {
							Core.getInstance(null).debug("[Visit]> Merging nodes");
							if (node.get("items") != null && node.get("items").isArray()) {
								for (int i = 0; i < node.get("items").size(); i++) {
									JsonNode json_item = node.get("items").get(i);
									Node n = new Node();
									n.merge(Visit.this, null, json_item, i);
								}
							}
							return null;
						}
					});
					Core.getInstance(null).getDaoManager().getFieldValueDao().callBatchTasks(new Callable<Void>() {
						public Void call() throws SQLException {
							Core.getInstance(null).debug("[Visit]> Merging fieldValues");
							if (node.get("values") != null && node.get("values").get("fieldValues") != null && node.get("values").get("fieldValues").isArray()) {
								for (int i = 0; i < node.get("values").get("fieldValues").size(); i++) {
									JsonNode json_fieldvalues = node.get("values").get("fieldValues").get(i);
									FieldValue fv = new FieldValue();
									fv.merge(Visit.this, null, json_fieldvalues);
								}
							}
							return null;
						}
					});
					Core.getInstance(null).getDaoManager().getListItemDao().callBatchTasks(new Callable<Void>() {
						public Void call() throws SQLException {
							Core.getInstance(null).debug("[Visit]> Merging listItem");
							if (node.get("values") != null && node.get("values").get("listItems") != null && node.get("values").get("listItems").isArray()) {
								// Counts per listId so each item gets an index within its own
								// list: listIds A, B, A yield 0, 0, 1. ListItem builds its id from
								// that index, and getIndex parses it back.
								HashMap<String, Integer> index_stack = new HashMap<String, Integer>();
								for (int i = 0; i < node.get("values").get("listItems").size(); i++) {
									JsonNode json_listItems = node.get("values").get("listItems").get(i);
									String id = json_listItems.get("listId").getValueAsText();
									if (index_stack.get(id) == null) {
										index_stack.put(id, 0);
									} else {
										index_stack.put(id, index_stack.get(id)+1);
									}
									ListItem li = new ListItem();
									li.merge(Visit.this, null, index_stack.get(id), json_listItems);
								}
							}
							return null;
						}
					});
					
				} catch (Exception e) {
					Core.getInstance(null).debug("[Visit]>merge Exception: "+e.getMessage());
					e.printStackTrace();
				}
			} else {
				// Header-only refresh once filling has begun: the same header fields are
				// overwritten, but only stored values are touched.
				this.campaign = parent;
				this.id = this.campaign.id+"-"+node.get("id").getValueAsText();
				this.sourceId = node.get("id").getValueAsText();
				this.activated = node.get("activated").getValueAsBoolean();
				this.store = node.get("store").getValueAsText();
				this.storeCode = node.get("storeCode").getValueAsText();
				this.animator = node.get("animator").getValueAsText();
				this.address = node.get("address").getValueAsText();
				this.zipcode = node.get("zipcode").getValueAsText();
				this.city = node.get("city").getValueAsText();
				this.date = Core.dateToLong(node.get("date").getValueAsText());
				this.start = Core.dateToLong(node.get("start").getValueAsText());
				this.end = Core.dateToLong(node.get("end").getValueAsText());
				this.daysNumber = node.get("daysNumber").getValueAsText();
				this.time = Core.timeToLong(node.get("time").getValueAsText());
				this.timeEnd = node.has("timeEnd")?Core.timeToLong(node.get("timeEnd").getValueAsText()):null;
				this.latitude = node.get("latitude").getValueAsDouble();
				this.longitude = node.get("longitude").getValueAsDouble();
				this.comment = node.get("comment").getTextValue();
				this.openable = !node.has("openable") || node.get("openable").getValueAsBoolean();
				this.notOpenableText = node.has("notOpenableText")?node.get("notOpenableText").getTextValue():"";
				Core.getInstance(null).debug("[Visit]> updating header only");
				Core.getInstance(null).getDaoManager().getVisitDao().createOrUpdate(this);
				try {
					Core.getInstance(null).getDaoManager().getFieldValueDao().callBatchTasks(new Callable<Void>() {
						public Void call() throws SQLException {
							if (node.get("values") != null && node.get("values").get("fieldValues") != null && node.get("values").get("fieldValues").isArray()) {
								for (int i = 0; i < node.get("values").get("fieldValues").size(); i++) {
									JsonNode json_fieldvalues = node.get("values").get("fieldValues").get(i);
									// Visit id, a dash and the field id, matching the key ListItem
									// uses to look up its own values.
									String fieldvalue_id = Visit.this.id+"-"+json_fieldvalues.get("fieldId").getValueAsText();
									FieldValue fv = Core.getInstance(null).getFieldValueById(fieldvalue_id);
									// A value with no stored row is skipped. Of the values found,
									// only those whose fieldId starts with "h" are overwritten
									// from the node, and every other value keeps what it holds.
									if (fv != null) {
										if (fv.fieldId.substring(0, 1).equals("h")) {
											fv.merge(Visit.this, null, json_fieldvalues);
										}
									}
								}
							}
							return null;
						}
					});
				} catch (Exception e) {
					Core.getInstance(null).debug("[Visit]>merge header Exception: "+e.getMessage());
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Returns an object, not a string, holding the source id rather than the composite id, the
	 * campaign id, a fixed COMPLETED status, and the field values and list items. Nested list
	 * items are merged with no visit set, so they are absent from this collection.
	 */
	public JSONObject getValuesAsJsonString() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", this.sourceId);
		json.put("campaignId", getCampaign().id);
		json.put("status", "COMPLETED");
		
		JSONArray json_fieldValues = new JSONArray();
		for (FieldValue fv : getFieldValues()) {
			json_fieldValues.put(fv.toJSON());
		}
		json.put("fieldValues", json_fieldValues);
		
		JSONArray json_listItems = new JSONArray();
		for (ListItem li : getListItems()) {
			json_listItems.put(li.toJSON());
		}
		json.put("listItems", json_listItems);
		
		
		return json;
	}
	/**
	 * Soft removal: the row and its children stay, and only activated is set to false in the
	 * database.
	 */
	public void remove() throws SQLException {
		this.activated = false;
		Core.getInstance(null).getDaoManager().getVisitDao().update(this);
	}
}
