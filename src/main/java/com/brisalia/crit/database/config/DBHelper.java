/*
 * Opens, creates, upgrades and resets the SQLite database crit.db through ORMLite, using one
 * shared helper for the process. The platform calls onCreate on a fresh file, which creates the
 * seven model tables. It calls onUpgrade when the stored version is lower, which either applies
 * ALTER TABLE steps or drops and recreates every table. onOpen turns on foreign keys for writable
 * connections so that the on delete cascade clauses in the model columns take effect.
 * resetDatabase and clearTable let callers wipe all data or a single table at runtime.
 */
package com.brisalia.crit.database.config;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.brisalia.crit.Core;
import com.brisalia.crit.R;
import com.brisalia.crit.database.model.Campaign;
import com.brisalia.crit.database.model.Field;
import com.brisalia.crit.database.model.FieldValue;
import com.brisalia.crit.database.model.ListItem;
import com.brisalia.crit.database.model.Node;
import com.brisalia.crit.database.model.User;
import com.brisalia.crit.database.model.Visit;
import com.brisalia.crit.managers.DaoManager;

public class DBHelper extends OrmLiteSqliteOpenHelper {

	// name of the database file
	public static final String DATABASE_NAME = "crit.db";

	// any time you make changes to your database objects, you may have to change the database version
	private static final int DATABASE_VERSION = 3;

	// singleton
	private static DBHelper instance = null;
	/**
	 * Context kept for Core logging and for deleting and reopening the database file in
	 * resetDatabase.
	 */
	private Context ctx = null;

	private DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);
		ctx = context;
	}

	/**
	 * Builds the helper on the first call only, so the context passed on any later call is ignored
	 * until resetDatabase clears the instance.
	 */
	public static DBHelper getInstance(Context ctx) {
		if (instance == null) {
			instance = new DBHelper(ctx);
		}

		return instance;
	}

	public void resetDatabase() {
		// The current connection source is closed before the file is deleted; a fresh database is
		// then opened, wrapped in a new AndroidConnectionSource and given empty tables.
		connectionSource.close();

		this.ctx.deleteDatabase(DATABASE_NAME);
		SQLiteDatabase db = this.ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
		this.connectionSource = new AndroidConnectionSource(db);

		this.createTables(this.connectionSource);

		// Clearing the singleton makes the next getInstance build a new helper instead of
		// returning this one.
		instance = null;
	}

	// create tables in database
	private void createTables(ConnectionSource c) {
		// An android SQLException aborts with a RuntimeException, while an ORMLite
		// java.sql.SQLException is only logged, leaving any tables already created in place.
		try {
			TableUtils.createTableIfNotExists(c, User.class);
			TableUtils.createTableIfNotExists(c, Campaign.class);
			TableUtils.createTableIfNotExists(c, Visit.class);
			TableUtils.createTableIfNotExists(c, Field.class);
			TableUtils.createTableIfNotExists(c, FieldValue.class);
			TableUtils.createTableIfNotExists(c, ListItem.class);
			TableUtils.createTableIfNotExists(c, Node.class);

			Core.getInstance(this.ctx).debug("[DBHelper] Database successfully created");
		} catch (SQLException e) {
			Core.getInstance(this.ctx).debug("[DBHelper] Unable to create database: " + e.getMessage());
			throw new RuntimeException(e);
		} catch (java.sql.SQLException e) {
			Core.getInstance(this.ctx).debug("[DBHelper] Unable to create database: " + e.getMessage());
			e.printStackTrace();
		}
	}

	// drops every table of the model
	private void removeTables(ConnectionSource c) {

		// Each table is dropped with ignoreErrors false, so the first failing drop skips the
		// remaining drops and is only logged.
		try {
			//Drop TABLE
			TableUtils.dropTable(connectionSource, Campaign.class, false);
			TableUtils.dropTable(connectionSource, User.class, false);
			TableUtils.dropTable(connectionSource, Visit.class, false);
			TableUtils.dropTable(connectionSource, Field.class, false);
			TableUtils.dropTable(connectionSource, FieldValue.class, false);
			TableUtils.dropTable(connectionSource, ListItem.class, false);
			TableUtils.dropTable(connectionSource, Node.class, false);

			Core.getInstance(ctx).debug("[DBHelper]>removeTables Database model DROP");

		} catch (java.sql.SQLException e) {
			Core.getInstance(ctx).debug("[DBHelper] Unable to remove tables: " + e.getMessage());
			e.printStackTrace();
		}
	}

	public void clearTable(Class<?> table) {
		try {
			// Deletes every row of the given model table but keeps its schema; a failure is logged
			// and printed, not thrown.
			TableUtils.clearTable(this.connectionSource, table);
			Core.getInstance(this.ctx).debug("[DBHelper] Table <" + table.getCanonicalName() + "> successfully cleared");
		} catch (java.sql.SQLException e) {
			Core.getInstance(this.ctx).debug("[DBHelper] Unable to clear table <" + table.getCanonicalName() + ">: " + e.getMessage());
			e.printStackTrace();
		}
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		// With foreign keys on, deleting a Visit or ListItem row cascades to the FieldValue rows
		// whose columns declare on delete cascade.
		if (!db.isReadOnly()) {
			db.execSQL("PRAGMA foreign_keys=ON;");
		}
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		createTables(connectionSource);
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {

		Core.getInstance(this.ctx).debug("[DBHelper]>onUpgrade Upgrading database");

		// Branches on the version the database had. Each step adds columns with defaults so existing
		// rows get a value, and falls through to the next step, so version 1 gets both. Any other
		// starting version drops and recreates every table, losing stored data.
		switch (oldVersion) {
			case 1:
				// Errors in this step are only printed, so the upgrade still goes on to the
				// version 2 columns even if an ALTER fails.
				try {
					DaoManager.getInstance(this.ctx).getVisitDao().executeRaw("ALTER TABLE `visit` ADD COLUMN openable SMALLINT DEFAULT 1;");
					DaoManager.getInstance(this.ctx).getVisitDao().executeRaw("ALTER TABLE `visit` ADD COLUMN notOpenableText VARCHAR DEFAULT '';");
					DaoManager.getInstance(this.ctx).getVisitDao().executeRaw("ALTER TABLE `visit` ADD COLUMN timeEnd BIGINT DEFAULT NULL;");
					DaoManager.getInstance(this.ctx).getFieldDao().executeRaw("ALTER TABLE `field` ADD COLUMN resolution INTEGER DEFAULT 0;");
				} catch (java.sql.SQLException e) {
					e.printStackTrace();
				}
			case 2:
				try {
					// Existing node rows get openedRows 0 and fieldValue rows a null itemId, which
					// FieldValue.itemId allows; errors are printed and the upgrade ends here.
					DaoManager.getInstance(this.ctx).getNodeDao().executeRaw("ALTER TABLE `node` ADD COLUMN openedRows SMALLINT DEFAULT 0;");
					DaoManager.getInstance(this.ctx).getFieldValueDao().executeRaw("ALTER TABLE `fieldValue` ADD COLUMN itemId VARCHAR DEFAULT null;");
				} catch (java.sql.SQLException e) {
					e.printStackTrace();
				}
				break;
			default:
				removeTables(connectionSource);
				createTables(connectionSource);
				break;
		}
	}
}
