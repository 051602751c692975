/*
 * Holds one answer to a field, attached either directly to a visit or to a list item, and stores
 * it through ORMLite. merge and generate build the row and derive its id from the parent and the
 * field id. updateValue writes user edits and moves a ready visit into the began state, and toJSON
 * serializes the value for sending. Multi-value answers are kept as one string joined with "|",
 * and valueIsAnArray, set from whether the field is a checkbox, decides which form toJSON uses.
 */
package com.brisalia.crit.database.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.brisalia.crit.Core;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable
public class FieldValue {

	@DatabaseField(id = true)
	public String id;

	/**
	 * Both foreign columns cascade on delete, so this row is removed with its visit or list item
	 * when foreign keys are on.
	 */
	@DatabaseField(columnName = "visit_id", foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true, columnDefinition = "integer references Visit(id) on delete cascade")
	private Visit visit;

	@DatabaseField(columnName = "listitem_id", foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true, columnDefinition = "integer references ListItem(id) on delete cascade")
	private ListItem parent;

	@DatabaseField(canBeNull = false)
	public String fieldId;

	@DatabaseField(canBeNull = true)
	public String itemId;

	@DatabaseField(canBeNull = false)
	public String value;

	@DatabaseField(canBeNull = false)
	public Boolean disabled;

	@DatabaseField(canBeNull = false)
	public Boolean stored;

	@DatabaseField(canBeNull = false)
	public Boolean valueIsAnArray;

	public Visit getVisit(){
		return this.visit;
	}

	public void setVisit(Visit visit){
		this.visit = visit;
	}

	public ListItem getListItem(){
		return this.parent;
	}

	public void setListItem(ListItem listitem){
		this.parent = listitem;
	}

	/**
	 * Splits on "|" with limit -1 so that empty entries survive: "a||b" gives ["a","","b"] and
	 * "a|" gives ["a",""]. A null or empty value gives an empty list.
	 */
	public List<String> getValueAsArray(){
		List<String> list = new ArrayList<String>();

		if(this.value != null && !this.value.isEmpty())
			list = Arrays.asList(this.value.split("\\|", -1));

		return list;
	}

	/**
	 * Joins with "|" and no trailing separator, so ["a","b"] becomes "a|b" and an empty list
	 * becomes "". An element that contains "|" would come back split by getValueAsArray.
	 */
	public void setValueAsArray(List<String> list){
		String c = "";
		for(int i = 0; i < list.size(); i++){
			c += list.get(i)+(i != list.size()-1?"|":"");
		}
		this.value = c;
	}

	public void merge(Visit parentVisit, ListItem parentListItem, JsonNode node) throws SQLException {

		Core.getInstance(null).debug("[FieldValues]> Entering fieldvalue merge");

		this.visit = parentVisit;
		this.parent = parentListItem;

		// A null stored flag marks an object not loaded from the database, so stored and disabled
		// get their defaults; an existing row keeps its flags.
		if(this.stored == null){
			this.stored = false;
			this.disabled = false;
		}

		// The visit id is used when a visit is given, otherwise the list item id, so at least one
		// parent must be non-null; visit "7-3" with field "12" gives "7-3-12".
		this.id = ((this.visit != null ? this.visit.id : parent.id)+"-"+node.get("fieldId").getValueAsText());
		this.fieldId = node.get("fieldId").getValueAsText();
		this.itemId = null;

		if(node.has("itemId")){
			this.itemId = node.get("itemId").getValueAsText();
		}

		if(node.get("value") != null && node.get("value").isArray()){
			List<String> valuelist = new ArrayList<String>();
			for(int i = 0; i < node.get("value").size(); i++){
				valuelist.add(Core.decodeValue(node.get("value").get(i).getValueAsText()));
			}
			this.setValueAsArray(valuelist);
		} else {
			this.value = Core.decodeValue(node.get("value").getValueAsText());
		}

		Field f = this.getField();

		// The array flag follows the field type, not the JSON shape; when no field is found, the
		// value counts as a single string.
		if(f != null && f.type.equals(Field.TYPE_CHECKBOX)){
			this.valueIsAnArray = true;
		} else{
			this.valueIsAnArray = false;
		}

		Core.getInstance(null).debug("[Fieldvalue]> Leaving fieldvalue merge");

		Core.getInstance(null).getDaoManager().getFieldValueDao().createOrUpdate(this);
	}

	public Field getField(){
		Visit visit = (this.visit != null ? this.visit : this.parent.getVisit());
		return Core.getInstance(null).getFieldByVisit(visit, this.fieldId);
	}

	public String getFieldValueFilename(){
		String filename = "";
		Visit visit = (this.visit != null ? this.visit : this.parent.getVisit());
		Core.getInstance(null).getFieldByVisit(visit, this.fieldId);
		// Store 5, source 10 and field 12 give "5-10-12"; under list 4 at index 2 the name becomes
		// "5-10-12-4-2".
		filename += visit.store+"-";
		filename += visit.sourceId+"-";
		filename += this.fieldId;

		if(this.parent != null){
			filename += "-"+ this.parent.listId;
			filename += "-"+ this.parent.getIndex();
		}

		return filename;
	}

	public void updateValue(String value){
		try {
			// Nothing is written, and the visit status is left as it is, when the new value equals
			// the stored one.
			if(!this.value.equals(value)) {
				this.disabled = false;
				this.value = value;
				Core.getInstance(null).getDaoManager().getFieldValueDao().update(this);
				this.updateVisitStatus();
			}
		} catch (SQLException e) {
			Core.getInstance(null).debug("[FieldValue]>updateValue SQLException: "+e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Unlike the string form, this always writes and re-enables the value, even when the list is
	 * unchanged.
	 */
	public void updateValue(List<String> value){
		this.disabled = false;
		this.setValueAsArray(value);

		try {
			Core.getInstance(null).getDaoManager().getFieldValueDao().update(this);
			this.updateVisitStatus();
		} catch (SQLException e) {
			Core.getInstance(null).debug("[FieldValue]>updateValue SQLException: "+e.getMessage());
			e.printStackTrace();
		}
	}

	private void updateVisitStatus(){
		Visit parentVisit = this.visit;

		if(parentVisit == null && this.parent != null){
			parentVisit = this.parent.getVisit();
		}

		if(parentVisit != null){
			// Only a visit in the fill-ready state moves to fill-began; any other status is left
			// alone.
			if(parentVisit.status.equals(Visit.STATUS_FILL_READY)){
				parentVisit.updateStatus(Visit.STATUS_FILL_BEGAN);
			}
		}
	}

	public static FieldValue generate(Field field, Visit parentVisit, ListItem parentListItem) throws SQLException {

		FieldValue generated = new FieldValue();

		generated.visit = parentVisit;
		generated.parent = parentListItem;

		generated.stored = false;
		generated.disabled = false;
		generated.id = ((generated.visit != null ? generated.visit.id : generated.parent.id) + "-" + field.sourceId);
		generated.fieldId = field.sourceId;
		generated.value = "";

		if (field.type.equals(Field.TYPE_CHECKBOX)) {
			generated.valueIsAnArray = true;
		} else {
			generated.valueIsAnArray = false;
		}

		Core.getInstance(null).getDaoManager().getFieldValueDao().createOrUpdate(generated);

		return generated;
	}

	public void refresh(){
		try {
			Core.getInstance(null).getDaoManager().getFieldValueDao().refresh(this);
		} catch (SQLException e) {
			Core.getInstance(null).debug("[FieldValue]>refresh SQLException: "+e.getMessage());
			e.printStackTrace();
		}
	}

	public JSONObject toJSON() throws JSONException{
		JSONObject json = new JSONObject();

		json.put("fieldId", this.fieldId);

		if(this.itemId != null) json.put("itemId", this.itemId);

		// A disabled value is sent as an empty array or an empty string, so the field id is still
		// reported without its content.
		if(this.valueIsAnArray){
			List<String> values = this.getValueAsArray();
			JSONArray json_values = new JSONArray();
			if(!this.disabled){
				for(String v:values){
					json_values.put(Core.encodeValue(v));
				}
			}
			json.put("value", json_values);
		}
		else{
			json.put("value", this.disabled ? "" : Core.encodeValue(this.value));
		}

		return json;
	}
}
