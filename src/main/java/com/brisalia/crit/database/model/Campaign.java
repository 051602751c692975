/*
 * Stores a campaign and rebuilds its visits from a server JSON node. When the node holds a visits
 * array, merge deletes every status 0 visit of this campaign together with its field values, list
 * items, nodes and fields. It then merges each incoming visit into a new or existing Visit,
 * calling the callback once per visit. Finally it removes sent visits that were missing from the
 * incoming list and are older than 15 days. A deactivated campaign is only updated, and its visits
 * are left alone.
 */
package com.brisalia.crit.database.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.brisalia.crit.Core;
import com.brisalia.crit.database.config.DBHelper;
import com.brisalia.crit.interfaces.IVisitCallback;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;

import org.codehaus.jackson.JsonNode;

@DatabaseTable
public class Campaign {

	@DatabaseField(id = true)
	public String id;
	
	@DatabaseField(canBeNull = false)
	public String label;
	
	@DatabaseField(canBeNull = false)
	public Boolean activated;

	@ForeignCollectionField
	private ForeignCollection<Visit> visits;

	public ForeignCollection<Visit> getVisits(){
		return this.visits;
	}

	public void merge(JsonNode node, IVisitCallback callback) throws SQLException{
		// The id and the activated flag are read before the branch, but label is read only for an
		// active campaign, so it must be present in that case.
		this.id = node.get("id").getValueAsText();
		this.activated = node.get("activated").getValueAsBoolean();

		Core.getInstance(null).debug("[Campaign]>Entering campaign merge");

		// Si la campagne est desactivee
		// Et deja existante, simple mise a jour
		if(!this.activated){
			// Only an update is issued, so a deactivated campaign never inserts a row.
			if(this.id != null) {
				Core.getInstance(null).debug("[Campaign]>updating not activated campaign");
				Core.getInstance(null).getDaoManager().getCampaignDao().update(this);
			}
		}
		// Sinon
		else{
			this.label = node.get("label").getValueAsText();

			Core.getInstance(null).getDaoManager().getCampaignDao().createOrUpdate(this);

			Core.getInstance(null).debug("[Campaign]>Create or update campaign");

			String delete_sql = "";
			String delete_nodes_sql = "";
			String delete_fieldvalue_sql = "";
			String delete_fields_sql = "";
			String delete_listitem_sql = "";

			ArrayList<String> ids = new ArrayList<String>();

			if(node.get("visits") != null && node.get("visits").isArray()){
				// merger toutes les visites
				SQLiteDatabase db = DBHelper.getInstance(null).getWritableDatabase();

				Object[] campaign_args = new Object[]{this.id};
				ArrayList<Object> node_args = new ArrayList<Object>();

				// The statements remove children before their visits: the field values of the
				// visits' list items, then the list items, then the fields, then the visits. Each
				// one is limited to status 0 visits of this campaign.
				delete_fieldvalue_sql = "DELETE FROM FieldValue WHERE listitem_id IN(SELECT id FROM ListItem WHERE visit_id IN(SELECT id FROM Visit WHERE status=0 AND campaign_id=?))";
				delete_listitem_sql = "DELETE FROM ListItem WHERE visit_id IN(SELECT id FROM Visit WHERE status=0 AND campaign_id=?)";
				delete_fields_sql = "DELETE FROM Field WHERE visit_id IN (SELECT id FROM Visit WHERE status=0 AND campaign_id=?)";
				delete_sql = "DELETE FROM Visit WHERE status=0 AND campaign_id=?";

				Cursor cursor = db.rawQuery("SELECT id FROM Visit WHERE status=0 AND campaign_id=?", new String[]{this.id});
				if (cursor.getCount() > 0) {
					// Node ids start with their visit id, so each visit adds one "id LIKE ?". For
					// example, visits "7-1" and "7-2" give "id LIKE ? OR id LIKE ?" with "7-1-%"
					// and "7-2-%".
					delete_nodes_sql = "DELETE FROM Node WHERE id LIKE ";
					for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
						delete_nodes_sql += "?";
						node_args.add(cursor.getString(cursor.getColumnIndex("id"))+"-%");
						if(!cursor.isLast()) delete_nodes_sql += " OR id LIKE ";
					}
				}
				cursor.close();

				// When this thread already holds the database lock, the statements run directly
				// within the caller's work, without opening a transaction or changing the foreign
				// key setting.
				if(db.isDbLockedByCurrentThread()){
					// delete simple
					db.execSQL(delete_fieldvalue_sql, campaign_args);
					db.execSQL(delete_listitem_sql, campaign_args);
					if(!delete_nodes_sql.isEmpty()) db.execSQL(delete_nodes_sql, node_args.toArray());
					db.execSQL(delete_fields_sql, campaign_args);
					db.execSQL(delete_sql, campaign_args);
					Core.getInstance(null).debug("[Campaign]>Delete sql (DB locked)");
				}
				else{
					db.execSQL("PRAGMA foreign_keys=OFF;");
					db.beginTransactionNonExclusive();
					try {
						db.execSQL(delete_fieldvalue_sql, campaign_args);
						db.execSQL(delete_listitem_sql, campaign_args);
						if(!delete_nodes_sql.isEmpty()) db.execSQL(delete_nodes_sql, node_args.toArray());
						db.execSQL(delete_fields_sql, campaign_args);
						db.setTransactionSuccessful();
						Core.getInstance(null).debug("[Campaign]>Delete sql (DB unlocked)");
					} catch(Exception e) {
						Core.getInstance(null).debug("[Campaign]>Error on delete : "+e.getMessage());
					} finally {
						db.endTransaction();
						db.execSQL("PRAGMA foreign_keys=ON;");
						db.beginTransactionNonExclusive();
						try {
							db.execSQL(delete_sql, campaign_args);
							db.setTransactionSuccessful();
						} catch(Exception e) {
							Core.getInstance(null).debug("[Campaign]>Error on delete : "+e.getMessage());
						} finally {
							db.endTransaction();
						}
					}
				}

				for(int i = 0; i < node.get("visits").size(); i++){
					JsonNode json_visit = node.get("visits").get(i);
					callback.onMerge();
					// Stored visit ids are the campaign id, a dash and the JSON id, so campaign
					// "7" with visit "3" looks up "7-3"; each id is kept in ids for the expiry
					// pass.
					Visit v = Core.getInstance(null).getVisitById(this.id+"-"+json_visit.get("id").getValueAsText());
					ids.add(this.id+"-"+json_visit.get("id").getValueAsText());

					if(v == null)
						v = new Visit();

					Core.getInstance(null).debug("[Campaign]> For visit "+v.id);
					v.merge(this, json_visit);
				}
			}

			ArrayList<Visit> full_list = new ArrayList<Visit>(Core.getInstance(null).getAllVisitByCampaignId(this.id, true));
			// Cutoff in seconds, fifteen days (1,296,000 seconds) before now: with now at
			// 2,000,000 seconds, the limit is 704,000.
			Long limit_time = (new Date().getTime() / 1000) - (15 * 24 * 60 * 60);
			for(int i = 0; i < full_list.size(); i++){
				// A visit is removed only if it is absent from the incoming list, has status sent
				// and has a status date older than the cutoff; visits without a status date are
				// kept. When the node had no visits array, ids is empty and every old sent visit
				// qualifies.
				if(!ids.contains(full_list.get(i).id) && full_list.get(i).status.equals(Visit.STATUS_SENT) && full_list.get(i).statusDate != null && full_list.get(i).statusDate < limit_time){
					Core.getInstance(null).debug("[Campaign] Visit  <"+full_list.get(i).id+"> has expired ("+full_list.get(i).statusDate+" / "+limit_time+")");
					full_list.get(i).remove();
				}
			}
		}
	}

	/**
	 * The row is kept and only activated becomes false.
	 */
	public void remove() throws SQLException {
		this.activated = false;
		Core.getInstance(null).getDaoManager().getCampaignDao().update(this);
	}
}
