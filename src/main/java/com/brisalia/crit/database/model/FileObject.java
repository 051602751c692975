/*
 * Plain holder of a visit id, field id, file URI and file data; toJSON copies all four public
 * fields into a JSON object under the same names.
 */
package com.brisalia.crit.database.model;

import org.json.JSONException;
import org.json.JSONObject;

public class FileObject {
	
	public String visitId;
	public String fieldId;
	public String fileURI;
	public String fileData;
	
	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		
		json.put("visitId", this.visitId);
		json.put("fieldId", this.fieldId);
		json.put("fileURI", this.fileURI);
		json.put("fileData", this.fileData);
		
		return json;
	}
	
}
