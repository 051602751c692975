/*
 * Keeps one shared ORMLite database helper and gives out one data access object for each model
 * type. Each object is created on its first request and reused afterwards. It also exposes the
 * helper's connection source and lets callers create the database, clear given tables or reset the
 * whole database. The helper is obtained once in the constructor and released when this object is
 * finalized.
 */
package com.brisalia.crit.managers;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.brisalia.crit.database.config.DBHelper;
import com.brisalia.crit.database.model.Campaign;
import com.brisalia.crit.database.model.Field;
import com.brisalia.crit.database.model.FieldValue;
import com.brisalia.crit.database.model.ListItem;
import com.brisalia.crit.database.model.Node;
import com.brisalia.crit.database.model.User;
import com.brisalia.crit.database.model.Visit;

import java.sql.SQLException;

public class DaoManager {

    private static DaoManager instance = null;

    /**
     * Obtained from DBHelper.getInstance in the constructor; every Dao getter and table operation
     * goes through it.
     */
    private DBHelper helper;
    private Context ctx;

    private Dao<Campaign, String>   daoCampaign     = null;
    private Dao<Visit, String>      daoVisit        = null;
    private Dao<Field, String>      daoField        = null;
    private Dao<FieldValue, String> daoFieldValue   = null;
    private Dao<ListItem, String>   daoListItem     = null;
    private Dao<Node, String>       daoNode         = null;
    private Dao<User, String>       daoUser         = null;

    private DaoManager(Context ctx) {
        helper = DBHelper.getInstance(ctx);
        this.ctx = ctx;
    }

    /**
     * The first caller's context is used to build the helper; later arguments are ignored.
     */
    public static DaoManager getInstance(Context context) {
        if (instance == null) {
            instance = new DaoManager(context);
        }
        return instance;
    }

    public ConnectionSource getConnectionSource() {
        return helper.getConnectionSource();
    }

    /**
     * Only changes the context handed to the fresh instance that resetDatabase builds; the helper
     * keeps whatever it was built with.
     */
    public void setContext(Context context) {
        this.ctx = context;
    }

    /**
     * Releases the helper through OpenHelperManager when the collector finalizes this object;
     * nulling the field keeps a second run from releasing it again.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        if (helper != null) {
            OpenHelperManager.releaseHelper();
            helper = null;
        }
    }

    public void openDatabase() {
        helper.getWritableDatabase(); // To create database
    }

    /**
     * Clears each given model's table in turn; calling it with no classes does nothing.
     */
    public void eraseTables(Class<?> ...tables) {
        for (Class<?> table: tables) {
            helper.clearTable(table);
        }
    }

    /**
     * After the reset, the static instance is replaced by a new manager with no cached Daos, so
     * later getInstance calls use that one. This object keeps any Daos it had already cached. The
     * writable open then recreates the database.
     */
    public void resetDatabase() {
        helper.resetDatabase();
        instance = new DaoManager(ctx);
        helper.getWritableDatabase();
    }

    /**
     * The first successful call caches the Dao. If getDao throws, the field stays null and the
     * next call tries again. The other getters follow the same pattern.
     */
    public Dao<Campaign, String> getCampaignDao() throws SQLException {
        if (daoCampaign == null) {
            this.daoCampaign = helper.getDao(Campaign.class);
        }
        return this.daoCampaign;
    }

    public Dao<Visit, String> getVisitDao() throws SQLException {
        if (daoVisit == null) {
            this.daoVisit = helper.getDao(Visit.class);
        }
        return this.daoVisit;
    }

    public Dao<Field, String> getFieldDao() throws SQLException {
        if (daoField == null) {
            this.daoField = helper.getDao(Field.class);
        }
        return this.daoField;
    }

    public Dao<FieldValue, String> getFieldValueDao() throws SQLException {
        if (daoFieldValue == null) {
            this.daoFieldValue = this.helper.getDao(FieldValue.class);
        }
        return this.daoFieldValue;
    }

    public Dao<ListItem, String> getListItemDao() throws SQLException {
        if (daoListItem == null) {
            this.daoListItem = helper.getDao(ListItem.class);
        }
        return this.daoListItem;
    }

    public Dao<Node, String> getNodeDao() throws SQLException {
        if (daoNode == null) {
            this.daoNode = this.helper.getDao(Node.class);
        }
        return this.daoNode;
    }

    public Dao<User, String> getUserDao() throws SQLException {
        if (daoUser == null) {
            this.daoUser = helper.getDao(User.class);
        }
        return this.daoUser;
    }

}
