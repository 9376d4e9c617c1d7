/*
 * Manages the app's SQLite database through ORMLite. It creates the user and message tables on
 * first open and adds columns when the schema version rises. DAOs for both entities are built on
 * first request and cached in fields, and the upgrade step uses the same getters. addUser and
 * getAllUsers wrap DAO calls and log SQL errors instead of throwing them.
 */
package com.alledex.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.alledex.R;
import com.alledex.app.HaduApp;
import com.alledex.log.HaduLog;
import com.alledex.model.HaduMessage;
import com.alledex.model.HaduUser;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;

public class HaduDatabaseHelper extends OrmLiteSqliteOpenHelper {

    public static final String DATABASE_NAME = "Hadu.db";
    /**
     * When this value exceeds the version stored in an existing database, the framework calls
     * onUpgrade with both numbers.
     */
    private static final int DATABASE_VERSION = 5;
    private Dao<HaduMessage, Object> messageDAO;
    private Dao<HaduUser, Object> userDAO;

    public HaduDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {

        try {
            TableUtils.createTable(connectionSource, HaduUser.class);
            // A creation error is only logged, so the database can open with one or both tables
            // missing.
            TableUtils.createTable(connectionSource, HaduMessage.class);
        } catch (SQLException exception) {
            HaduLog.e(getClass().getName(), HaduApp.getSharedContext().getString(R.string.error_creating_db_tables), exception);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // Version 4 to 5 adds new columns to the existing tables
        if (oldVersion == 4 && newVersion == 5) {
            // Only an upgrade from exactly 4 to exactly 5 runs this block; an upgrade from 3 to 5,
            // for example, adds no columns.
            try {
                messageDAO = getMessageDao();
                // Both statements share one try, so if this one fails the User column is not added
                // either.
                messageDAO.executeRaw("ALTER TABLE `Message` ADD COLUMN display_time LONG;");
                userDAO = getUserDao();
                userDAO.executeRaw("ALTER TABLE 'User' ADD COLUMN lastChatTime LONG");
            } catch (SQLException e) {
                HaduLog.e(getClass().getName(), "Error occurred while altering table", e);
            }
        }
    }

    /**
     * Built on the first call and cached, so later calls return the same DAO.
     */
    public Dao<HaduUser, Object> getUserDao() throws SQLException {
        if (userDAO == null) {
            userDAO = DaoManager.createDao(getConnectionSource(), HaduUser.class);
        }
        return userDAO;
    }

    public Dao<HaduMessage, Object> getMessageDao() throws SQLException {
        if (messageDAO == null) {
            messageDAO = DaoManager.createDao(getConnectionSource(), HaduMessage.class);
        }
        return messageDAO;
    }

    public void addUser(HaduUser user) {
        try {
            getUserDao().create(user);
        } catch (SQLException exception) {
            HaduLog.e(getClass().getName(), "Error while adding user to DB", exception);
        }
    }

    public ArrayList<HaduUser> getAllUsers() {
        // Stays null if the query throws, so callers get null rather than an empty list on error.
        ArrayList<HaduUser> users = null;
        try {
            users = (ArrayList<HaduUser>) getUserDao().queryForAll();
        } catch (SQLException exception) {
            HaduLog.e(getClass().getName(), "Error while fetching all users from DB!!", exception);
        }
        return users;
    }

}
