/*
 * Stores one entry of a list, owned by either a visit or a parent list item, and rebuilds it with
 * its field values and nested list items from JSON. merge derives the id from the owner's id, the
 * listId and an index. It saves the row, then recurses into the children, reusing stored rows
 * found under the ids they will take. getIndex reads the index back from the id, and toJSON writes
 * the entry out.
 */
package com.brisalia.crit.database.model;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.brisalia.crit.Core;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable
public class ListItem {
	@DatabaseField(id = true) public String id;
	@DatabaseField(canBeNull = false) public String listId;
	
	/**
	 * Not persisted; getIndex fills it lazily from the id's last segment.
	 */
	private Integer index = null;
	@ForeignCollectionField private ForeignCollection<FieldValue> fieldValues;
	@ForeignCollectionField private ForeignCollection<ListItem> listItems;
	@DatabaseField(columnName = "visit_id", columnDefinition = "integer references Visit(id) on delete cascade", foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
	private Visit visit;
	@DatabaseField(columnName = "listitem_id", columnDefinition = "integer references ListItem(id) on delete cascade", foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
	private ListItem parent;

	public Visit getVisit() { return visit; }
	public void setVisit(Visit visit) { this.visit = visit; }
	public ListItem getListItem() { return parent; }
	public void setListItem(ListItem listitem) { this.parent = listitem; }
	public ForeignCollection<ListItem> getListItems() { return listItems; }
	public ForeignCollection<FieldValue> getFieldValues() { return fieldValues; }
	public void merge(final Visit parentVisit, final ListItem parentListItem, final Integer index, JsonNode node) throws SQLException {
		Core.getInstance(null).debug("[ListItem]> Entering listitem merge");
		this.visit = parentVisit;
		this.parent = parentListItem;
		// parentVisit or parentListItem must be non-null, and the visit wins. For example, visit
		// id 5-12, listId A and index 1 give 5-12-A-1, and a child at position 0 with listId B
		// gives 5-12-A-1-B-0.
		this.id = (this.visit != null ? this.visit.id : this.parent.id)+"-"+node.get("listId").getValueAsText()+"-"+index;
		this.listId = node.get("listId").getValueAsText();
		// Saved before the children, so the rows merged below point at a stored entry.
		Core.getInstance(null).getDaoManager().getListItemDao().createOrUpdate(this);
		if (node.get("fieldValues") != null && node.get("fieldValues").isArray()) {
			for (int i = 0; i < node.get("fieldValues").size(); i++) {
				JsonNode json_fieldvalues = node.get("fieldValues").get(i);
				// Reuses the value stored under this id, a dash and the field id, or starts a new
				// one.
				FieldValue fv = Core.getInstance(null).getFieldValueById(id+"-"+json_fieldvalues.get("fieldId").getValueAsText());
				if (fv == null) {
					fv = new FieldValue();
				}
				fv.merge(null, this, json_fieldvalues);
			}
		}
		if (node.get("listItems") != null && node.get("listItems").isArray()) {
			for (int i = 0; i < node.get("listItems").size(); i++) {
				JsonNode json_listItems = node.get("listItems").get(i);
				// The index here is the raw array position, the same one passed to merge, so the
				// lookup key matches the id the child will compute.
				ListItem li = Core.getInstance(null).getListItemById(id+"-"+json_listItems.get("listId").getValueAsText()+"-"+i);
				if (li == null) {
					li = new ListItem();
				}
				li.merge(null, this, i, json_listItems);
			}
		}
		Core.getInstance(null).debug("[ListItem]> Entering listitem merge");
	}
	public Integer getIndex() {
		if (index == null) {
			// Parses the last dash-separated part, so 5-12-A-1 gives 1; a non-numeric last part
			// throws NumberFormatException.
			List<String> cut = Arrays.asList(id.split("\\-"));
			if (cut.size() > 0) {
				index = Integer.valueOf(cut.get(cut.size()-1));
			} else {
				index = 0;
			}
		}
		return index;
	}
	/**
	 * Writes listId and field values only; nested list items are not included.
	 */
	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("listId", listId);
		JSONArray json_fieldValues = new JSONArray();
		for (FieldValue fv : getFieldValues()) {
			json_fieldValues.put(fv.toJSON());
		}
		json.put("fieldValues", json_fieldValues);
		return json;
	}
}
