/*
 * Stores chat messages as HaduMessage rows through the ORMLite message DAO and keeps each user's
 * last-message and last-chat fields in step through HaduUserTableHelper. Most writes are wrapped
 * in a Runnable and handed to HaduDBWriteWorkerThread.runTask; checkAndAddSendMessage and
 * clearAllMessages write on the calling thread. Reads run on the caller's thread and turn rows
 * back into HaduApplicationMessageData. Every method fetches the shared HaduDatabaseHelper from
 * HaduApp and calls getWritableDatabase or getReadableDatabase before using the DAO. Status
 * updates only ever raise the stored status of a row, so late or repeated status events leave it
 * unchanged.
 */
package com.alledex.db;

import android.content.Context;

import com.alledex.R;
import com.alledex.app.HaduApp;
import com.alledex.log.HaduLog;
import com.alledex.manager.HaduNotificationManager;
import com.alledex.messagequeue.HaduMessageStatusIntf;
import com.alledex.model.HaduApplicationMessageData;
import com.alledex.model.HaduContent;
import com.alledex.model.HaduMessage;
import com.alledex.model.HaduUser;
import com.alledex.thread.HaduDBWriteWorkerThread;
import com.alledex.util.HaduMessageUtils;
import com.alledex.util.HaduUtils;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * The MSG_STATUS_* constants used unqualified below come from the implemented
 * HaduMessageStatusIntf.
 */
public class HaduMessageTableHelper implements HaduMessageStatusIntf {
    /**
     * Read once when the class is loaded and used only to look up error strings for log lines.
     */
    private static Context context = HaduApp.getSharedContext();

    /**
     * Only the hand-off to the write worker happens under this class lock; the work itself is
     * addMessage with the same arguments.
     */
    public static synchronized void addNewMessage(final HaduApplicationMessageData message, final HaduUser user,
                                                  final String username, final boolean checkIfAlreadyExists,
                                                  final boolean showInAppNotification) {
        HaduDBWriteWorkerThread.getInstance().runTask(new Runnable() {
            @Override
            public void run() {
                addMessage(message, user, username, checkIfAlreadyExists, showInAppNotification);
            }
        });
    }

    /**
     * Package-private and synchronized, and run both from the write worker and directly from
     * checkAndAddSendMessage on the caller's thread. Steps run in a fixed order: duplicate check,
     * the passed user's last-message fields, the timestamp guard, the stored user lookup,
     * notification, the user's last message, and finally the row insert.
     */
    static synchronized void addMessage(HaduApplicationMessageData message, HaduUser user,
                                        String username, boolean checkIfAlreadyExists, boolean showInAppNotification) {
        // A duplicate check only happens when asked for. messageAlreadyExists returns false after
        // an SQL error, so a failed lookup lets the insert go ahead.
        if (checkIfAlreadyExists && messageAlreadyExists(message)) {
            HaduLog.d(HaduMessageTableHelper.class.getName(),
                    "===Check for checkIfAlreadyExists or messageAlreadyExists failed!!===");
            return;
        }
        // The passed user object gets the message body and timestamp before it is offered to the
        // user table. It is treated as a pending outgoing message only when it is our own and its
        // status is MSG_STATUS_NOW_SEND.
        if (user != null) {
            user.setLast_message(message.getContent().getBody());
            user.setLastMessageTimestamp(message.getContent().getTimestamp());
            HaduUserTableHelper.checkAndAddUserToUserTable(user, message.isMyMessage()
                    && message.getStatus() == MSG_STATUS_NOW_SEND, message);
        }


        // A negative timestamp still updates the user above but stores no row and shows no
        // notification.
        if (message.getContent().getTimestamp() < 0) {
            return;
        }

        // The row is tied to the stored user found by username, not the user passed in. If no
        // stored user exists, nothing further happens: no notification, no last-message update and
        // no insert.
        HaduUser dbUser = HaduUserTableHelper.getUser(username);
        if (dbUser != null) {
            dbUser.setLastChatTime(message.getDisplayTime());
            HaduUserTableHelper.markUserAsUnDeleted(dbUser);
        } else {
            return;
        }

        // The sender profile is replaced with the stored user before the notification is built, so
        // the notification sees the table's copy of the user.
        if (showInAppNotification) {
            if (message != null && message.getContent() != null) {
                message.getContent().setSender_profile(dbUser);
            }
            HaduNotificationManager.getInstance().showNotification(message);
        }

        HaduUserTableHelper.updateUserLastMessage(dbUser.getUsername(), message);

        // The row is built from the message and the stored user, and create inserts it as a new
        // row.
        HaduMessage databaseMessage = new HaduMessage(message, dbUser);
        HaduLog.e(HaduMessageTableHelper.class.getName(), "" + message.getContent().getTimestamp());
        HaduDatabaseHelper dbHelper = HaduApp.getSharedApplication().getDatabaseHelper();
        dbHelper.getWritableDatabase();
        try {

            if (message != null) {
                dbHelper.getMessageDao().create(databaseMessage);
            }
        } catch (SQLException e) {
            HaduLog.e(HaduMessageTableHelper.class.getName(), context.getString(
                    R.string.error_adding_new_message), e);
        }
    }

    /**
     * Builds a row from the message and the given user and calls Dao.update, which matches the row
     * by its id and writes every mapped field. An SQL error is only logged.
     */
    public static synchronized void updateMessage(final HaduApplicationMessageData message, final HaduUser user) {
        HaduDBWriteWorkerThread.getInstance().runTask(new Runnable() {
            @Override
            public void run() {
                HaduMessage databaseMessage = new HaduMessage(message, user);
                HaduDatabaseHelper dbHelper = HaduApp.getSharedApplication().getDatabaseHelper();
                dbHelper.getWritableDatabase();

                try {
                    if (message != null) {
                        dbHelper.getMessageDao().update(databaseMessage);
                    }
                } catch (SQLException e) {
                    HaduLog.e(HaduMessageTableHelper.class.getName(), context.getString
                            (R.string.error_updating_message), e);
                }
            }
        });
    }

    /**
     * A null message returns before anything is queued. The username is resolved on the worker
     * from the message and isFrom.
     */
    public static synchronized void updateMessageStatus(final HaduApplicationMessageData message, final boolean isFrom) {
        if (message == null) return;
        HaduDBWriteWorkerThread.getInstance().runTask(new Runnable() {
            @Override
            public void run() {
                HaduDatabaseHelper dbHelper = HaduApp.getSharedApplication().getDatabaseHelper();
                dbHelper.getWritableDatabase();

                String username = HaduMessageUtils.getUserNameFromMessage(message, isFrom);

                // For an error status the row to change is the failed_message, not the content
                // itself. Its timestamp is moved to one past the last message's, e.g. last message
                // at 1000 gives 1001, so it sorts after that message. A negative last-message
                // timestamp leaves it unchanged.
                HaduContent messageContent;
                if (message.getStatus() == MSG_STATUS_ERROR) {
                    messageContent = message.getContent().getFailed_message();
                    if (messageContent != null && message.getContent().getLast_message() != null && message.getContent().
                            getLast_message().getTimestamp() >= 0)
                        messageContent.setTimestamp(message.getContent().getLast_message().getTimestamp() + 1);

                } else
                    messageContent = message.getContent();

                try {
                    // A null failed_message on an error status means no update runs at all.
                    if (messageContent != null) {
                        UpdateBuilder<HaduMessage, Object> updateBuilder = dbHelper.getMessageDao().updateBuilder();
                        Where<HaduMessage, Object> where = updateBuilder.where();
                        where.eq(HaduMessage.COLUMN_NAME_ID, messageContent.get_id());
                        // When no username came from the message, it is taken from the stored
                        // row's user. That username is used only for the last-message update after
                        // the row changes.
                        if (username == null) {
                            HaduMessage dbMessage = getMessageWith_Id(message.getContent().get_id());
                            if (dbMessage != null && dbMessage.getHaduUser() != null) {
                                username = dbMessage.getHaduUser().getUsername();
                            }
                        }
                        where.and().lt(HaduMessage.COLUMN_NAME_STATUS, message.getStatus());

                        // The where clause above matches the row id only while its stored status
                        // is lower than the incoming one. For example, a stored 3 and an incoming
                        // 2 or 3 match nothing, and updatedRows is 0.
                        updateBuilder.updateColumnValue(HaduMessage.COLUMN_NAME_STATUS, message.getStatus());
                        updateBuilder.updateColumnValue(HaduMessage.COLUMN_NAME_MY_MESSAGE, message.isMyMessage());
                        // Delivered updates keep the stored timestamp. Every other status writes
                        // the chosen content's timestamp.
                        if (message.getStatus() != MSG_STATUS_DELIVERED)
                            updateBuilder.updateColumnValue(HaduMessage.COLUMN_NAME_TIMESTAMP,
                                    messageContent.getTimestamp());

                        int updatedRows = updateBuilder.update();

                        // The user's last message follows only when a row really changed and the
                        // status is not delivered. Rejected or repeated updates leave the user
                        // table as it was.
                        if (updatedRows > 0 && message.getStatus() != MSG_STATUS_DELIVERED) {
                            HaduUserTableHelper.updateUserLastMessage(username, message);
                        }
                        HaduLog.e(HaduMessageTableHelper.class.getName(), "========updated======= " +
                                updatedRows + " " + message.getStatus());
                    }
                } catch (SQLException e) {
                    HaduLog.e(HaduMessageTableHelper.class.getName(), context.getString
                            (R.string.error_updating_message_status), e);
                }
            }
        });
    }

    /**
     * A null or empty id returns before anything is queued. Like updateMessageStatus, the lt guard
     * only raises the status: rows already at or above socket-acknowledged keep theirs.
     */
    public static synchronized void updateMessageStatusAsSocketAcknowledged(final String _id) {
        if (_id == null || _id.isEmpty())
            return;
        HaduDBWriteWorkerThread.getInstance().runTask(new Runnable() {
            @Override
            public void run() {
                HaduDatabaseHelper dbHelper = HaduApp.getSharedApplication().getDatabaseHelper();
                dbHelper.getWritableDatabase();
                try {
                    UpdateBuilder<HaduMessage, Object> updateBuilder = dbHelper.getMessageDao().updateBuilder();
                    Where<HaduMessage, Object> where = updateBuilder.where();
                    where.eq(HaduMessage.COLUMN_NAME_ID, _id);
                    where.and().lt(HaduMessage.COLUMN_NAME_STATUS, MSG_STATUS_SOCKET_ACKNOWLEDGED);


                    updateBuilder.updateColumnValue(HaduMessage.COLUMN_NAME_STATUS, MSG_STATUS_SOCKET_ACKNOWLEDGED);
                    // The update count is not checked, so the log line below is written even when
                    // no row matched.
                    updateBuilder.update();
                    HaduLog.d(HaduMessageTableHelper.class.getName(), "Message status updated as socket acknowledged");
                } catch (SQLException e) {
                    HaduLog.e(HaduMessageTableHelper.class.getName(), context.getString
                            (R.string.error_updating_message_status), e);
                }
            }
        });
    }

    /**
     * Runs on the caller's thread, not the write worker. It looks up the content id and then
     * either inserts or refreshes the existing row.
     */
    public static synchronized void checkAndAddSendMessage(HaduApplicationMessageData message) {
        if (message == null) return;
        HaduDatabaseHelper dbHelper = HaduApp.getSharedApplication().getDatabaseHelper();
        dbHelper.getReadableDatabase();
        try {

            Dao<HaduMessage, Object> dao = dbHelper.getMessageDao();
            QueryBuilder<HaduMessage, Object> queryBuilder = dao.queryBuilder();
            queryBuilder.where().eq(HaduMessage.COLUMN_NAME_ID,
                    message.getContent().get_id());
            PreparedQuery<HaduMessage> preparedQuery = queryBuilder.prepare();
            ArrayList<HaduMessage> dbmessages = (ArrayList<HaduMessage>)
                    dao.query(preparedQuery);

            // No row yet: it is inserted straight away with the recipient profile as the user. The
            // duplicate check is switched off because the lookup above just ran, and no
            // notification is shown.
            if (dbmessages == null || dbmessages.size() <= 0) {
                addMessage(message, message.getContent().getRecipient_profile(),
                        HaduMessageUtils.getUserNameFromMessage(message, false), false, false);
            } else {
                // Row already present: the user's last message is refreshed now, and the row's
                // timestamp and my-message flag are queued through updateTimeStamp.
                HaduUserTableHelper.updateUserLastMessage(
                        HaduMessageUtils.getUserNameFromMessage(
                                message, false), message);
                updateTimeStamp(message);
            }
        } catch (SQLException e) {
            HaduLog.e(HaduMessageTableHelper.class.getName(), context.getString
                    (R.string.error_checking_adding_new_message), e);
        }
    }

    /**
     * Looks up rows whose id column equals the content id. Any match counts, so duplicate rows
     * still give true.
     */
    private static boolean messageAlreadyExists(HaduApplicationMessageData message) {
        HaduDatabaseHelper dbHelper = HaduApp.getSharedApplication().getDatabaseHelper();
        dbHelper.getReadableDatabase();
        try {

            Dao<HaduMessage, Object> dao = dbHelper.getMessageDao();
            QueryBuilder<HaduMessage, Object> queryBuilder = dao.queryBuilder();
            queryBuilder.where().eq(HaduMessage.COLUMN_NAME_ID,
                    message.getContent().get_id());
            PreparedQuery<HaduMessage> preparedQuery = queryBuilder.prepare();
            ArrayList<HaduMessage> dbmessages = (ArrayList<HaduMessage>)
                    dao.query(preparedQuery);

            if (dbmessages == null || dbmessages.size() <= 0) {
                return false;
            } else {
                return true;
            }

        } catch (SQLException e) {
            HaduLog.e(HaduMessageTableHelper.class.getName(), context.getString
                    (R.string.error_checking_adding_new_message), e);
        }

        // Reached only after an SQL error, which is treated as not existing.
        return false;
    }

    /**
     * Returns the newest row for the user named by failed_message's "to", and writes that row's
     * text as the user's last message. Returns null when that user has no row, and after an SQL
     * error.
     */
    public static HaduMessage getMessage(HaduApplicationMessageData message) {
        HaduDatabaseHelper dbHelper = HaduApp.getSharedApplication().getDatabaseHelper();
        dbHelper.getReadableDatabase();
        HaduMessage haduMessage = null;
        try {
            HaduUser dbUser = HaduUserTableHelper.getUser(
                    message.getContent().getFailed_message().getTo());

            Dao<HaduMessage, Object> dao = dbHelper.getMessageDao();
            QueryBuilder<HaduMessage, Object> queryBuilder = dao.queryBuilder();
            queryBuilder.where().eq(HaduMessage.COLUMN_NAME_USER,
                    dbUser);
            // Descending timestamp order plus queryForFirst picks the highest timestamp. Rows with
            // equal timestamps come back in an unspecified order.
            queryBuilder.orderBy(HaduMessage.COLUMN_NAME_TIMESTAMP, false);
            PreparedQuery<HaduMessage> preparedQuery = queryBuilder.prepare();
            haduMessage = dao.queryForFirst(preparedQuery);
            if (haduMessage != null) {
                HaduUserTableHelper.updateLastMessageOfTheUser(dbUser.getUsername(),
                        haduMessage.getMessage());
            }
        } catch (SQLException e) {
            HaduLog.e(HaduMessageTableHelper.class.getName(), context.getString
                    (R.string.error_checking_adding_new_message), e);
        }
        return haduMessage;
    }


    /**
     * Matches the row by content id and overwrites its timestamp and my-message flag. The status
     * is left alone, and a null message queues a task that does nothing.
     */
    public static synchronized void updateTimeStamp(final HaduApplicationMessageData message) {
        HaduDBWriteWorkerThread.getInstance().runTask(new Runnable() {
            @Override
            public void run() {
                HaduDatabaseHelper dbHelper = HaduApp.getSharedApplication().getDatabaseHelper();
                dbHelper.getWritableDatabase();

                try {
                    if (message != null) {
                        UpdateBuilder<HaduMessage, Object> updateBuilder = dbHelper.getMessageDao().updateBuilder();
                        updateBuilder.where().eq(HaduMessage.COLUMN_NAME_ID, message.getContent().get_id());
                        updateBuilder.updateColumnValue(HaduMessage.COLUMN_NAME_TIMESTAMP,
                                message.getContent().getTimestamp());
                        updateBuilder.updateColumnValue(HaduMessage.COLUMN_NAME_MY_MESSAGE,
                                message.isMyMessage());
                        updateBuilder.update();
                    }
                } catch (SQLException e) {
                    HaduLog.e(HaduMessageTableHelper.class.getName(), context.getString
                            (R.string.error_updating_timestamp), e);
                }
            }
        });
    }

    /**
     * Pages through one user's conversation. The query yields up to limit rows newest first, and
     * the list is then passed through HaduUtils.getReversedMessageList before it is returned.
     */
    public static synchronized ArrayList<HaduApplicationMessageData> getAllMessagesOfUser(HaduUser
                                                                                                  user, long timestamp, long limit, boolean isFirstFetch) {
        HaduDatabaseHelper dbHelper = HaduApp.getSharedApplication().getDatabaseHelper();
        dbHelper.getReadableDatabase();
        ArrayList<HaduApplicationMessageData> messages = new ArrayList<HaduApplicationMessageData>();
        ArrayList<HaduMessage> dbMessages = null;

        try {

            Dao<HaduMessage, Object> dao = dbHelper.getMessageDao();
            QueryBuilder<HaduMessage, Object> queryBuilder = dao.queryBuilder();
            Where<HaduMessage, Object> where = queryBuilder.where();

            // The user is looked up again by username. An unknown user gives no query and an empty
            // list.
            HaduUser dbUser = HaduUserTableHelper.getUser(user.getUsername());
            if (dbUser != null) {
                where.eq(HaduMessage.COLUMN_NAME_USER,
                        dbUser);
                where.and().not().eq(HaduMessage.COLUMN_NAME_MESSAGE, "");
                // Later pages take only rows older than the cursor. For example, limit 20 and
                // timestamp 5000 return up to 20 rows below 5000, excluding timestamp 0. Rows with
                // an empty message body are never returned.
                if (!isFirstFetch)
                    where.and().lt(HaduMessage.COLUMN_NAME_TIMESTAMP, timestamp);
                // On the first page, unsent messages are ordered before the rest
                if (timestamp <= 0)
                    queryBuilder.orderByRaw(" CASE status WHEN 0 THEN 0 ELSE 1 END");
                else
                    where.and().not().eq(HaduMessage.COLUMN_NAME_TIMESTAMP, 0);
                // This sort is added after the unsent-first ordering on the first page, so it only
                // orders rows inside each of those two groups.
                queryBuilder.orderBy(HaduMessage.COLUMN_NAME_TIMESTAMP, false);
                queryBuilder.limit(limit);

                PreparedQuery<HaduMessage> preparedQuery = queryBuilder.prepare();

                dbMessages = (ArrayList<HaduMessage>) dao.query(preparedQuery);
            }
        } catch (SQLException e) {
            HaduLog.e(HaduMessageTableHelper.class.getName(), context.getString
                    (R.string.error_fetching_user_messages), e);
        }

        // dbMessages stays null when the user is unknown or the query fails, and the result is
        // then empty.
        if (dbMessages != null) {
            for (HaduMessage dbMessage : dbMessages) {
                HaduApplicationMessageData message = new HaduApplicationMessageData(dbMessage);
                messages.add(message);

            }
        }
        messages = HaduUtils.getReversedMessageList(messages);

        return messages;

    }

    /**
     * Returns every row in table order. After an SQL error it returns an empty list, because
     * dbMessages starts out empty.
     */
    public static synchronized ArrayList<HaduApplicationMessageData> getAllMessages() {
        HaduDatabaseHelper dbHelper = HaduApp.getSharedApplication().getDatabaseHelper();
        dbHelper.getReadableDatabase();
        ArrayList<HaduApplicationMessageData> messages = new ArrayList<HaduApplicationMessageData>();
        ArrayList<HaduMessage> dbMessages = new ArrayList<HaduMessage>();

        try {

            dbHelper.getMessageDao();
            dbMessages = (ArrayList<HaduMessage>) dbHelper.getMessageDao().queryForAll();
        } catch (SQLException e) {
            HaduLog.e(HaduMessageTableHelper.class.getName(), context.getString
                    (R.string.error_fetching_all_messages), e);
        }

        for (HaduMessage dbMessage : dbMessages) {
            HaduApplicationMessageData message = new HaduApplicationMessageData(dbMessage);
            messages.add(message);
        }
        return messages;

    }


    /**
     * One row per user, the user's newest, newest first. Rows whose sender profile has no
     * non-blank username are dropped.
     */
    public static synchronized ArrayList<HaduApplicationMessageData> getUsersLastMessages() {
        HaduDatabaseHelper dbHelper = HaduApp.getSharedApplication().getDatabaseHelper();
        dbHelper.getReadableDatabase();
        ArrayList<HaduApplicationMessageData> messages = new ArrayList<HaduApplicationMessageData>();
        ArrayList<HaduMessage> dbMessages = new ArrayList<HaduMessage>();

        try {

            Dao<HaduMessage, Object> dao = dbHelper.getMessageDao();
            QueryBuilder<HaduMessage, Object> queryBuilder = dao.queryBuilder();
            queryBuilder.orderBy(HaduMessage.COLUMN_NAME_TIMESTAMP, false);
            // Grouping alone would keep any one row of each user, so only the newest rows are
            // grouped.
            queryBuilder.where().raw("timestamp = (SELECT MAX(newest.timestamp) FROM Message AS newest"
                    + " WHERE newest.user = Message.user)");
            // The raw condition runs before grouping. If two rows of one user share the highest
            // timestamp, both pass it and the grouping keeps only one of them.
            queryBuilder.groupBy(HaduMessage.COLUMN_NAME_USER);
            PreparedQuery<HaduMessage> preparedQuery = queryBuilder.prepare();

            dbMessages = (ArrayList<HaduMessage>) dao.query(preparedQuery);
        } catch (SQLException e) {
            HaduLog.e(HaduMessageTableHelper.class.getName(), context.getString
                    (R.string.error_fetching_last_message), e);
        }

        // The username filter runs in Java on the converted messages, so dropped rows still count
        // toward what the query read.
        for (HaduMessage dbMessage : dbMessages) {
            HaduApplicationMessageData message = new HaduApplicationMessageData(dbMessage);
            if (message.getContent().getSender_profile() != null && message.getContent()
                    .getSender_profile().getUsername() != null && !message.getContent
                    ().getSender_profile().getUsername().trim().equals("")) {
                messages.add(message);
            }

        }
        return messages;

    }

    /**
     * Deletes every row whose user column equals the given user. The user's own last-message
     * fields are not touched here.
     */
    public static synchronized void clearAllConversationOfUser(final HaduUser user) {
        HaduDBWriteWorkerThread.getInstance().runTask(new Runnable() {
            @Override
            public void run() {
                HaduDatabaseHelper dbHelper = HaduApp.getSharedApplication().getDatabaseHelper();
                dbHelper.getWritableDatabase();

                try {

                    DeleteBuilder<HaduMessage, Object> deleteBuilder = dbHelper.getMessageDao()
                            .deleteBuilder();
                    deleteBuilder.where().eq(HaduMessage.COLUMN_NAME_USER, user);
                    deleteBuilder.delete();
                } catch (SQLException e) {
                    HaduLog.e(HaduMessageTableHelper.class.getName(), context.getString(
                            R.string.error_clear_conversation), e);
                }
            }
        });
    }


    /**
     * Package-private, and used by the status update and delete tasks to load a row by its id.
     * Returns the first match, or null when there is none or after an SQL error.
     */
    static synchronized HaduMessage getMessageWith_Id(String _id) {
        HaduDatabaseHelper dbHelper = HaduApp.getSharedApplication().getDatabaseHelper();
        dbHelper.getReadableDatabase();
        ArrayList<HaduMessage> dbMessages = new ArrayList<HaduMessage>();
        HaduMessage dbMessage = null;

        try {

            Dao<HaduMessage, Object> dao = dbHelper.getMessageDao();
            QueryBuilder<HaduMessage, Object> queryBuilder = dao.queryBuilder();
            queryBuilder.where().eq(HaduMessage.COLUMN_NAME_ID,
                    _id);
            PreparedQuery<HaduMessage> preparedQuery = queryBuilder.prepare();
            dbMessages = (ArrayList<HaduMessage>) dao.query(preparedQuery);
        } catch (SQLException e) {
            HaduLog.e(HaduMessageTableHelper.class.getName(), context.getString
                    (R.string.error_fetching_messages_with_cmid), e);
        }

        if (dbMessages != null && dbMessages.size() > 0) {
            dbMessage = dbMessages.get(0);
        }
        return dbMessage;
    }

    /**
     * Runs on the caller's thread. The table is emptied first and the users' last messages cleared
     * second; an SQL error in clearTable skips the second step.
     */
    public static synchronized void clearAllMessages() {
        HaduDatabaseHelper dbHelper = HaduApp.getSharedApplication().getDatabaseHelper();
        dbHelper.getWritableDatabase();

        try {

            TableUtils.clearTable(dbHelper.getConnectionSource(), HaduMessage.class);
            HaduUserTableHelper.clearUsersLastMessage();
        } catch (SQLException e) {
            HaduLog.e(HaduMessageTableHelper.class.getName(), context.getString(
                    R.string.error_clearing_all_messages), e);
        }
    }


    /**
     * Returns our own rows whose status is still MSG_STATUS_NOW_SEND. A row drops out of this set
     * once a status update raises it. After an SQL error the list is empty.
     */
    public static synchronized ArrayList<HaduApplicationMessageData> getAllNotSentMessages() {
        HaduDatabaseHelper dbHelper = HaduApp.getSharedApplication().getDatabaseHelper();
        dbHelper.getReadableDatabase();
        ArrayList<HaduApplicationMessageData> messages = new ArrayList<HaduApplicationMessageData>();
        ArrayList<HaduMessage> dbMessages = new ArrayList<HaduMessage>();

        try {

            Dao<HaduMessage, Object> dao = dbHelper.getMessageDao();
            QueryBuilder<HaduMessage, Object> queryBuilder = dao.queryBuilder();
            Where<HaduMessage, Object> where = queryBuilder.where();
            where.eq(HaduMessage.COLUMN_NAME_STATUS, MSG_STATUS_NOW_SEND);
            where.and().eq(HaduMessage.COLUMN_NAME_MY_MESSAGE, true);
            PreparedQuery<HaduMessage> preparedQuery = queryBuilder.prepare();
            dbMessages = (ArrayList<HaduMessage>) dao.query(preparedQuery);
        } catch (SQLException e) {
            HaduLog.e(HaduMessageTableHelper.class.getName(), context.getString
                    (R.string.error_fetching_not_sent_messages), e);
        }

        for (HaduMessage dbMessage : dbMessages) {
            HaduApplicationMessageData message = new HaduApplicationMessageData(dbMessage);
            messages.add(message);
        }

        return messages;
    }

    /**
     * The user's last message is first pointed at content's last_message, or the conversation is
     * marked cleared. Then the failed_message row is deleted, only while its status is exactly 1.
     * Without a failed_message nothing changes.
     */
    public static synchronized void deleteMessage(final HaduApplicationMessageData message) {
        // Returns before queuing when the message, its content or its failed_message is null.
        if (message == null || message.getContent() == null || message.getContent().getFailed_message() == null)
            return;

        HaduDBWriteWorkerThread.getInstance().runTask(new Runnable() {
            @Override
            public void run() {
                HaduDatabaseHelper dbHelper = HaduApp.getSharedApplication().getDatabaseHelper();
                dbHelper.getWritableDatabase();
                // The user is resolved before the delete so their last-message fields can be moved
                // off the row being removed.
                HaduUser user = HaduUserTableHelper.getUser(HaduMessageUtils.getUserNameFromMessage(message, false));

                HaduMessage lastDbMessage = null;
                // Any exception here, including one from a null last_message, leaves lastDbMessage
                // null and so takes the conversation-cleared branch below.
                try {
                    lastDbMessage = getMessageWith_Id(message.getContent().getLast_message().get_id());
                } catch (Exception e) {

                }
                if (lastDbMessage != null) {
                    HaduApplicationMessageData lastMessage = new HaduApplicationMessageData(lastDbMessage);
                    if (lastMessage != null && lastMessage.getContent() != null) {
                        HaduUserTableHelper.updateUserLastMessage(user.getUsername(), lastMessage);
                    } else {
                        HaduUserTableHelper.markUserAsConversationCleared(user);
                    }
                } else {
                    HaduUserTableHelper.markUserAsConversationCleared(user);
                }

                try {

                    // The user table changes even when this delete matches no row, for example
                    // when the failed_message's status is not socket-acknowledged.
                    DeleteBuilder<HaduMessage, Object> deleteBuilder = dbHelper.getMessageDao().deleteBuilder();
                    Where<HaduMessage, Object> where = deleteBuilder.where();
                    where.eq(HaduMessage.COLUMN_NAME_ID, message.getContent().getFailed_message().get_id());
                    where.and().eq(HaduMessage.COLUMN_NAME_STATUS, MSG_STATUS_SOCKET_ACKNOWLEDGED);
                    deleteBuilder.delete();
                } catch (SQLException e) {
                    HaduLog.e(HaduMessageTableHelper.class.getName(), context.getString
                            (R.string.error_deleting_message), e);
                }
            }
        });
    }

    /**
     * Deletes the failed_message row whatever its status, if there is one, and leaves the user's
     * last message untouched.
     */
    public static synchronized void deleteMessageAsUserDeleted(final HaduApplicationMessageData message) {
        // Same null checks as deleteMessage, made before anything is queued.
        if (message == null || message.getContent() == null || message.getContent().getFailed_message() == null)
            return;

        HaduDBWriteWorkerThread.getInstance().runTask(new Runnable() {
            @Override
            public void run() {
                HaduDatabaseHelper dbHelper = HaduApp.getSharedApplication().getDatabaseHelper();
                dbHelper.getWritableDatabase();

                try {

                    // Only the id is matched here, unlike deleteMessage, which also requires
                    // socket-acknowledged status.
                    DeleteBuilder<HaduMessage, Object> deleteBuilder = dbHelper.getMessageDao().deleteBuilder();
                    Where<HaduMessage, Object> where = deleteBuilder.where();
                    where.eq(HaduMessage.COLUMN_NAME_ID, message.getContent().getFailed_message().get_id());
                    deleteBuilder.delete();
                } catch (SQLException e) {
                    HaduLog.e(HaduMessageTableHelper.class.getName(), context.getString
                            (R.string.error_deleting_message), e);
                }
            }
        });
    }
}
