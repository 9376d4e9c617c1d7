package com.alledex.db;

import android.content.Context;

import com.alledex.R;
import com.alledex.app.HaduApp;
import com.alledex.log.HaduLog;
import com.alledex.messagequeue.HaduMessageStatusIntf;
import com.alledex.model.HaduApplicationMessageData;
import com.alledex.model.HaduMessage;
import com.alledex.model.HaduUser;
import com.alledex.thread.HaduDBWriteWorkerThread;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * The synchronized static methods share the class lock. Runnables handed to
 * HaduDBWriteWorkerThread run after the method returns and outside that lock, so those writes may
 * land after later direct writes such as markUserAsUnDeleted.
 */
public class HaduUserTableHelper {

	/**
	 * This is read once when the class loads and is used only to look up error strings.
	 */
	private static Context context = HaduApp.getSharedContext();

	/**
	 * Adds the user to the user table if it is not existing. Else marks the
	 * user as undeleted when requested. Afterwards updates the last chat
	 * timestamp of the user with the display time of the message.
	 * 
	 * @param haduUser
	 * @param markUserAsUnDeleted
	 * @param message
	 */
	public synchronized static void checkAndAddUserToUserTable(HaduUser haduUser,
			boolean markUserAsUnDeleted, HaduApplicationMessageData message) {
		// userExists returns false for a null user and on a query error, so both reach this
		// branch. A null user is skipped below.
		if (!userExists(haduUser)) {
			HaduDatabaseHelper databaseHelper = HaduApp.getSharedApplication()
					.getDatabaseHelper();
			// The returned database handle is not used here.
			databaseHelper.getWritableDatabase();
			if (haduUser != null) {
				try {
					Dao<HaduUser, Object> userDao = databaseHelper
							.getUserDao();
					userDao.create(haduUser);
				} catch (SQLException se) {
					HaduLog.e(getClassName(),
							context.getString(R.string.error_adding_user), se);
				}
			}
		} else {
			// Only a row already flagged deleted is reset. Resetting also clears
			// conversation_cleared.
			if (markUserAsUnDeleted && checkUserDeleted(haduUser)) {
				markUserAsUnDeleted(haduUser);
			}
		}
		// message must be non-null whenever haduUser is. The timestamp update runs on the calling
		// thread, inside this lock.
		if(haduUser!=null){
			updateLastChatTimestamp(haduUser,message.getDisplayTime());
		}

	}

	/**
	 * Updates the details of an existing user on the database write thread.
	 * The blocked status is only updated when requested.
	 * 
	 * @param haduUser
	 * @param updateBlockStatus
	 */
	public synchronized static void updateUser(final HaduUser haduUser,
			final boolean updateBlockStatus) {
		if (haduUser != null) {
			// The update runs later on the write worker. Each listed column is overwritten with
			// the user's current value, null included, on every row with this user_name. A missing
			// user changes no row.
			HaduDBWriteWorkerThread.getInstance().runTask(new Runnable() {
				@Override
				public void run() {
					HaduDatabaseHelper databaseHelper = HaduApp
							.getSharedApplication().getDatabaseHelper();
					databaseHelper.getWritableDatabase();

					try {
						Dao<HaduUser, Object> userDao = databaseHelper
								.getUserDao();
						UpdateBuilder<HaduUser, Object> updateBuilder = userDao
								.updateBuilder();
						updateBuilder.where().eq("user_name",
								haduUser.getUsername());

						updateBuilder.updateColumnValue(
								"name",
								haduUser.getName());
						updateBuilder.updateColumnValue(
								"email",
								haduUser.getEmail());
						updateBuilder.updateColumnValue(
								"email_verified",
								haduUser.isEmailVerified());
						updateBuilder.updateColumnValue("thumbnail_url",
								haduUser.getThumbnail());
						updateBuilder.updateColumnValue("image_url", haduUser.getImage());
						updateBuilder
								.updateColumnValue("verified", haduUser.isVerified());

						
						// is_blocked is left untouched unless the caller asks for it.
						if(updateBlockStatus){
							
							updateBuilder.updateColumnValue(
									"is_blocked",
									haduUser.isIs_blocked());
						}
						updateBuilder.update();

					} catch (SQLException se) {
						HaduLog.e(getClassName(), context
								.getString(R.string.error_updating_conversation_status),
								se);
					}

				}
			});
		}

	}
	/**
	 * Updates the last chat time of the given user.
	 * 
	 * @param haduUser
	 * @param time
	 */
	public synchronized static void updateLastChatTimestamp(final HaduUser haduUser,
								final long time) {

					// This runs on the calling thread, not the write worker. haduUser must be
					// non-null because its username is read directly.
					HaduDatabaseHelper databaseHelper = HaduApp
							.getSharedApplication().getDatabaseHelper();
					databaseHelper.getWritableDatabase();

					try {
						Dao<HaduUser, Object> userDao = databaseHelper
								.getUserDao();
						UpdateBuilder<HaduUser, Object> updateBuilder = userDao
								.updateBuilder();
						updateBuilder.where().eq("user_name",
								haduUser.getUsername());
						// The column name is lastChatTime exactly, unlike the snake_case names
						// elsewhere.
						updateBuilder.updateColumnValue("lastChatTime",
								time);
						updateBuilder.update();

					} catch (SQLException se) {
						HaduLog.e(getClassName(),
								"Error in updating last chat timestamp", se);
					}


	}
	/**
	 * Updates the last message time of the given user on the database write
	 * thread.
	 * 
	 * @param userName
	 * @param timeStamp
	 */
	public synchronized static void updateLastTimeStamp(final String userName,
			final long timeStamp) {

		HaduDBWriteWorkerThread.getInstance().runTask(new Runnable() {
			@Override
			public void run() {

				HaduDatabaseHelper databaseHelper = HaduApp
						.getSharedApplication().getDatabaseHelper();
				databaseHelper.getWritableDatabase();

				try {
					Dao<HaduUser, Object> userDao = databaseHelper.getUserDao();
					UpdateBuilder<HaduUser, Object> updateBuilder = userDao
							.updateBuilder();
					updateBuilder.where().eq(
							"user_name", userName);
					updateBuilder.updateColumnValue( "last_message_time",timeStamp); 
					updateBuilder.update();

				} catch (SQLException se) {
					HaduLog.e(getClassName(),
							"Error in updating last timestamp", se);
				}
			}
		});

	}

	/**
	 * Updates given users conversation status from "Canot chat" with him to
	 * "Can chat" and vice versa.
	 * 
	 * @param userName
	 *            : username of the user
	 * @param canSendMessage
	 *            : true if user can send messages and false if cannot.
	 */
	public synchronized static void updateConversationStatus(
			final String userName, final boolean canSendMessage) {
		
		// A null username queues nothing.
		if(userName!=null){
		HaduDBWriteWorkerThread.getInstance().runTask(new Runnable() {
			@Override
			public void run() {
				HaduDatabaseHelper databaseHelper = HaduApp
						.getSharedApplication().getDatabaseHelper();
				databaseHelper.getWritableDatabase();

				try {
					Dao<HaduUser, Object> userDao = databaseHelper
							.getUserDao();
					UpdateBuilder<HaduUser, Object> updateBuilder = userDao
							.updateBuilder();
					updateBuilder.where().eq(
							"user_name", userName);
					updateBuilder.updateColumnValue(
							"can_send_message",
							canSendMessage);
					updateBuilder.update();

				} catch (SQLException se) {
					HaduLog.e(getClassName(), context
							.getString(R.string.error_updating_conversation_status),
							se);
				}
			}
		});
		}
	}
	
	/**
	 * Clears the last message and the last chat time of all users.
	 */
	synchronized static void clearUsersLastMessage(){
		

		HaduDBWriteWorkerThread.getInstance().runTask(new Runnable() {
            @Override
            public void run() {
		HaduDatabaseHelper databaseHelper = HaduApp.getSharedApplication()
				.getDatabaseHelper();
		databaseHelper.getWritableDatabase();

		try {
			Dao<HaduUser, Object> userDao = databaseHelper.getUserDao();
			UpdateBuilder<HaduUser, Object> updateBuilder = userDao
					.updateBuilder();
			// With no where clause, every row is changed. Storing "" rather than null keeps these
			// users out of getRecentChatUsers, which skips an empty last_message.
			updateBuilder.updateColumnValue( "last_message","");
			
			updateBuilder.updateColumnValue( "lastChatTime",0);
			updateBuilder.update();

		} catch (SQLException se) {
			HaduLog.e(getClassName(), context
					.getString(R.string.error_updating_conversation_status),
					se);
		}
            }
            });
		
	}

	/**
	 * Fetches users whose username or name starts with the search text, or
	 * the user with exactly that username when fetching a single user. Only
	 * users with a last message time older than the given timestamp (if any)
	 * that are not deleted are returned, up to limit records.
	 * 
	 * @param searchtext
	 * @param timestamp
	 * @param limit
	 * @param fetchSingleUser
	 * @return
	 */
	public synchronized static ArrayList<HaduUser> getUserWithSearchText(
			String searchtext, long timestamp, long limit,boolean fetchSingleUser) {
		HaduDatabaseHelper databaseHelper = HaduApp.getSharedApplication()
				.getDatabaseHelper();
		databaseHelper.getReadableDatabase();
		ArrayList<HaduUser> result = new ArrayList<HaduUser>();
		// A null search text returns an empty list, and so does a query error.
		if (searchtext != null) {
			try {
				Dao<HaduUser, Object> userDao = databaseHelper.getUserDao();
				QueryBuilder<HaduUser, Object> queryBuilder = userDao
						.queryBuilder();
				Where<HaduUser, Object> where = queryBuilder.where();
				// ORMLite applies the infix or()/and() calls left to right. The two prefix LIKEs
				// are therefore grouped before the AND filters. A % or _ inside searchtext also
				// acts as a wildcard.
				if (!fetchSingleUser) {
					where.like("user_name", searchtext
							+ "%");
					where.or();
					where.like("name", searchtext + "%");
				}
				else {
					where.eq("user_name", searchtext);
				}
				// A positive timestamp pages to rows strictly older than it, and 0 or less means
				// no upper bound. The ge 0 clause below always drops rows with a negative
				// last_message_time.
				if (timestamp > 0) {
					where.and();
					where.lt("last_message_time",
							timestamp);
				}
				where.and();
				where.ge("last_message_time",
						0L);
				where.and();
				where.not().eq("user_deleted", true);
				
				// Users without a last message time are listed first
				queryBuilder.orderByRaw(" CASE last_message_time WHEN 0 THEN 99999999999999 ELSE last_message_time END DESC");
				// The limit applies after the ordering. A time of 0 is ranked as 99999999999999,
				// so times 0, 5000 and 3000 come back in the order 0, 5000, 3000.
				queryBuilder.limit(limit);
				PreparedQuery<HaduUser> preparedQuery = queryBuilder.prepare();
				result = (ArrayList<HaduUser>) userDao.query(preparedQuery);
			} catch (SQLException se) {
				HaduLog.e(getClassName(),
						context.getString(R.string.error_fetching_user_details),
						se);
			}
		}
		return result;

	}

	/**
	 * Check whether the user exists in the user table.
	 * 
	 * @param haduUser
	 * @return true if a user with the same username exists
	 */
	public synchronized static boolean userExists(HaduUser haduUser) {
		HaduDatabaseHelper databaseHelper = HaduApp.getSharedApplication()
				.getDatabaseHelper();
		databaseHelper.getReadableDatabase();
		ArrayList<HaduUser> result = null;
		if (haduUser != null) {
			try {
				Dao<HaduUser, Object> userDao = databaseHelper.getUserDao();
				QueryBuilder<HaduUser, Object> queryBuilder = userDao
						.queryBuilder();
				queryBuilder.where().eq(
						"user_name",
						haduUser.getUsername());
				PreparedQuery<HaduUser> preparedQuery = queryBuilder.prepare();
				result = (ArrayList<HaduUser>) userDao.query(preparedQuery);
				// A query error reports false, the same as a missing user.
				if (result != null && (result.size() > 0)) {
					return true;
				}
			} catch (SQLException se) {
				HaduLog.e(getClassName(),
						context.getString(R.string.error_fetching_user_details),
						se);
			}
		}
		return false;
	}

	/**
	 * Get the user delete status
	 * 
	 * @param haduUser
	 * @return
	 */
	public synchronized static boolean checkUserDeleted(HaduUser haduUser) {
		HaduDatabaseHelper databaseHelper = HaduApp.getSharedApplication()
				.getDatabaseHelper();
		databaseHelper.getReadableDatabase();
		ArrayList<HaduUser> result = null;
		if (haduUser != null) {
			try {
				Dao<HaduUser, Object> userDao = databaseHelper.getUserDao();
				QueryBuilder<HaduUser, Object> queryBuilder = userDao
						.queryBuilder();
				queryBuilder.where().eq(
						"user_name",
						haduUser.getUsername());
				PreparedQuery<HaduUser> preparedQuery = queryBuilder.prepare();
				result = (ArrayList<HaduUser>) userDao.query(preparedQuery);
				if (result != null && result.size() > 0) {
					// Only the first row with this username is consulted. A missing user or a
					// query error reports not deleted.
					return result.get(0).isDeleted();
				}
			} catch (SQLException se) {
				HaduLog.e(getClassName(),
						"Error checking user delete status", se);
			}
		}
		return false;
	}

	/**
	 * Adds the given message together with its sender.
	 * 
	 * @param messageData
	 */
	public synchronized static void addUserToUserTableWithMessage(
			HaduApplicationMessageData messageData) {
		// The message content and its sender profile must be non-null, because the sender's
		// username is read directly.
		HaduMessageTableHelper.addMessage(messageData, messageData.getContent()
				.getSender_profile(), messageData.getContent()
				.getSender_profile().getUsername(), false, false);
	}

	/**
	 * Get user with details for a particular username
	 * 
	 * @param username
	 * @return
	 */
	public static HaduUser getUser(String username) {
		HaduDatabaseHelper databaseHelper = HaduApp.getSharedApplication()
				.getDatabaseHelper();
		databaseHelper.getReadableDatabase();
		ArrayList<HaduUser> result = null;
		if (username != null) {
			try {
				Dao<HaduUser, Object> userDao = databaseHelper.getUserDao();
				QueryBuilder<HaduUser, Object> queryBuilder = userDao
						.queryBuilder();
				queryBuilder.where().eq("user_name",
						username);
				PreparedQuery<HaduUser> preparedQuery = queryBuilder.prepare();
				result = (ArrayList<HaduUser>) userDao.query(preparedQuery);
				// The first matching row is returned. A null username, no match or an error gives
				// null.
				if (result != null && result.size() > 0) {
					return result.get(0);
				}
			} catch (SQLException se) {
				HaduLog.e(getClassName(),
						context.getString(R.string.error_fetching_user_details),
						se);
			}
		}
		return null;
	}

	/**
	 * Get all the users entries in the user table
	 * 
	 * @return ArrayList of HaduUser
	 */
	public static ArrayList<HaduUser> getAllUsers() {
		HaduDatabaseHelper databaseHelper = HaduApp.getSharedApplication()
				.getDatabaseHelper();
		databaseHelper.getReadableDatabase();
		ArrayList<HaduUser> result = null;
		try {
			Dao<HaduUser, Object> userDao = databaseHelper.getUserDao();
			// Unlike the other readers, this returns null on a query error.
			result = (ArrayList<HaduUser>) userDao.queryForAll();
		} catch (SQLException se) {
			HaduLog.e(getClassName(),
					context.getString(R.string.error_fetching_all_users), se);
		}
		return result;
	}

	/**
	 * Make the conversation cleared flag true and clear the last message
	 * 
	 * @param haduUser
	 */
	public static void markUserAsConversationCleared(final HaduUser haduUser) {
		HaduDBWriteWorkerThread.getInstance().runTask(new Runnable() {
			@Override
			public void run() {
				HaduDatabaseHelper databaseHelper = HaduApp
						.getSharedApplication().getDatabaseHelper();
				databaseHelper.getWritableDatabase();
				// A null user still queues a task, which then does nothing.
				if (haduUser != null) {
					try {
						Dao<HaduUser, Object> userDao = databaseHelper
								.getUserDao();
						UpdateBuilder<HaduUser, Object> updateBuilder = userDao
								.updateBuilder();
						updateBuilder.where().eq(
								"user_name",
								haduUser.getUsername());
						updateBuilder.updateColumnValue(
								"conversation_cleared", true);
						// This is the same reset as clearUsersLastMessage, limited to one user, so
						// the user also drops out of getRecentChatUsers.
						updateBuilder.updateColumnValue( "last_message","");
						updateBuilder.updateColumnValue( "lastChatTime",0);
						updateBuilder.update();
					} catch (SQLException se) {
						HaduLog.e(
								getClassName(),
								context.getString(R.string.error_marking_conversation_cleared),
								se);
					}
				}
			}
		});

	}

	/**
	 * Make the user deleted flag true
	 * 
	 * @param haduUser
	 */
	public static void markUserAsDeleted(final HaduUser haduUser) {
		HaduDBWriteWorkerThread.getInstance().runTask(new Runnable() {
			@Override
			public void run() {
				HaduDatabaseHelper databaseHelper = HaduApp
						.getSharedApplication().getDatabaseHelper();
				databaseHelper.getWritableDatabase();
				if (haduUser != null) {
					try {
						Dao<HaduUser, Object> userDao = databaseHelper
								.getUserDao();
						UpdateBuilder<HaduUser, Object> updateBuilder = userDao
								.updateBuilder();
						updateBuilder.where().eq(
								"user_name",
								haduUser.getUsername());
						// Deleting keeps the row, so userExists stays true. getUserWithSearchText
						// filters these rows by user_deleted.
						updateBuilder.updateColumnValue(
								"conversation_cleared", true);
						updateBuilder.updateColumnValue(
								"user_deleted", true);
						updateBuilder.update();
					} catch (SQLException se) {
						HaduLog.e(
								getClassName(),
								context.getString(R.string.error_marking_user_as_deleted),
								se);
					}
				}
			}
		});

	}

	/**
	 * Make the user deleted flag false
	 * 
	 * @param haduUser
	 */
	public synchronized static void markUserAsUnDeleted(HaduUser haduUser) {
		// This runs immediately on the caller's thread, so a markUserAsDeleted still queued on the
		// worker can land after it.
		HaduDatabaseHelper databaseHelper = HaduApp.getSharedApplication()
				.getDatabaseHelper();
		databaseHelper.getWritableDatabase();
		if (haduUser != null) {
			try {
				Dao<HaduUser, Object> userDao = databaseHelper.getUserDao();
				UpdateBuilder<HaduUser, Object> updateBuilder = userDao
						.updateBuilder();
				updateBuilder.where().eq(
						"user_name",
						haduUser.getUsername());
				updateBuilder.updateColumnValue(
						"conversation_cleared", false);
				updateBuilder.updateColumnValue(
						"user_deleted", false);
				updateBuilder.update();
			} catch (SQLException se) {
				HaduLog.e(getClassName(),
						context.getString(R.string.error_marking_user_as_deleted),
						se);
			}
		}
	}
	/**
	 * Clear all record from user table
	 */
	public synchronized static void clearAllContacts() {
		HaduDatabaseHelper databaseHelper = HaduApp.getSharedApplication()
				.getDatabaseHelper();
		databaseHelper.getWritableDatabase();
		try {
			// This removes every row of the user table, synchronously.
			TableUtils.clearTable(databaseHelper.getConnectionSource(),
					HaduUser.class);
		} catch (SQLException se) {
			HaduLog.e(getClassName(),
					context.getString(R.string.error_clearing_contacts), se);
		}

	}
	
	/**
	 * Get the users with a last message, optionally restricted to one
	 * username, most recent first
	 * @param timesatmp
	 * @param limit
	 * @param searchKeyWorld
	 * @return
	 */
	public synchronized static ArrayList<HaduUser> getRecentChatUsers(
			long timesatmp, int limit, String searchKeyWorld) {
		HaduDatabaseHelper databaseHelper = HaduApp.getSharedApplication()
				.getDatabaseHelper();
		databaseHelper.getReadableDatabase();
		ArrayList<HaduUser> users = new ArrayList<HaduUser>();
		try {
			Dao<HaduUser, Object> userDao = databaseHelper.getUserDao();
			QueryBuilder<HaduUser, Object> queryBuilder = userDao
					.queryBuilder();
			// Rows whose last_message is "" or NULL are both left out, since NOT (NULL = '') is
			// not true in SQL.
			Where<HaduUser, Object> where = queryBuilder.where();
			where.not().eq("last_message", "");
			// Blank or whitespace-only keywords are ignored. A non-blank keyword is matched
			// exactly against user_name, untrimmed.
			if (searchKeyWorld != null && searchKeyWorld.trim().length() > 0) {
				where.and().eq("user_name", searchKeyWorld);

			}
			queryBuilder.orderBy("last_message_time", false);
			queryBuilder.orderByRaw("last_message_time== 0");
			PreparedQuery<HaduUser> preparedQuery = queryBuilder.prepare();
			// A query error returns an empty list.
			users = (ArrayList<HaduUser>) userDao.query(preparedQuery);
		} catch (SQLException se) {
			HaduLog.e(getClassName(),
					context.getString(R.string.error_fetching_user_details),
					se);
		}
		return users;

	}
	
	/**
	 * Update the last message in user table
	 * 
	 * @param userName
	 * @param messageData
	 */
	synchronized static void updateUserLastMessage(
			String userName, HaduApplicationMessageData messageData) {
		HaduDatabaseHelper databaseHelper = HaduApp.getSharedApplication()
				.getDatabaseHelper();
		databaseHelper.getWritableDatabase();
		if (userName != null) {
			try {
				Dao<HaduUser, Object> userDao = databaseHelper.getUserDao();
				UpdateBuilder<HaduUser, Object> updateBuilder = userDao
						.updateBuilder();
				Where<HaduUser, Object> where = updateBuilder.where();
				where.eq("user_name", userName);
				// Status 2 takes the failed-message branch, which changes only can_send_message
				// and last_message_time. Status 0 skips the time guard and always overwrites. Any
				// other status updates only when the stored last_message_time is not newer: with
				// 5000 stored, an incoming 4000 changes no row and an incoming 5000 does.
				if (messageData.getStatus() != HaduMessageStatusIntf.MSG_STATUS_ERROR) {
					// Only update when the message is not older than the stored last message time
					if(messageData.getStatus() != HaduMessageStatusIntf.MSG_STATUS_NOW_SEND){
					where.and();
					where.le("last_message_time",
							messageData.getContent().getTimestamp());
					
					HaduLog.i(getClassName(), "==yyy===le=====:  "+messageData.getContent().getTimestamp()+"  "+messageData.getContent().getBody()+" "+messageData.getStatus());
					}
					String message = messageData.getContent()
							.getBody();
					// A message without a body falls back to the stored message with the same _id.
					// If neither has text, last_message keeps its old value while the send flag,
					// time and unread flag still change.
					if (message == null) {
						HaduMessage localMessage = HaduMessageTableHelper
								.getMessageWith_Id(messageData
										.getContent()
										.get_id());
						if (localMessage != null) {
							message = localMessage.getMessage();
						}
					}
					if (message != null) {
						// Single quotes are doubled before storing, so it's becomes it''s.
						// updateLastMessageOfTheUser does the same.
						message = message.replaceAll("'", "''");
						
						updateBuilder.updateColumnValue(
								"last_message", message);
					}
					updateBuilder.updateColumnValue(
							"can_send_message", !messageData
									.isMyMessage());

					updateBuilder
							.updateColumnValue(
									"last_message_time",
									messageData
											.getContent()
											.getTimestamp());
					updateBuilder
							.updateColumnValue(
									"has_unread_messages",
									messageData
											.isUnread());
				} else {
					// A blocked failed message always allows sending again
					if (messageData.isBlocked()) {
						updateBuilder.updateColumnValue(
								"can_send_message",
								true);
					} else {
						updateBuilder.updateColumnValue(
								"can_send_message",
								!messageData.isMyMessage());
					}
					// Only update when the failed message is not older than the stored last message time
					where.and();
					where.le(
							"last_message_time",
							messageData.getContent().getFailed_message()
									.getTimestamp());
					updateBuilder
							.updateColumnValue(
									"last_message_time",
									messageData.getContent().getFailed_message()
											.getTimestamp());

				}
				// This is the number of rows changed: 0 when no row has this user_name or when the
				// time guard rejected the message.
				int updatedRows = updateBuilder.update();
				HaduLog.i(getClassName(), "==yyy===userUpdate=====:  "+messageData.getContent().getTimestamp()+"  "+messageData.getContent().getBody()+" "+updatedRows);
			} catch (SQLException se) {
				HaduLog.e(getClassName(),
						context.getString(R.string.error_marking_user_as_deleted),
						se);
			}
		}

	}
	
	/**
	 * Update last message of the user
	 * 
	 * @param userName
	 * @param lastMessage
	 */
	public synchronized static void updateLastMessageOfTheUser(
			String userName, String lastMessage) {

			HaduDatabaseHelper databaseHelper = HaduApp
					.getSharedApplication().getDatabaseHelper();
			databaseHelper.getWritableDatabase();
			// A null or empty message leaves the row unchanged. userName is not checked for null.
			if (lastMessage != null && !lastMessage.isEmpty()) {
				try {
					Dao<HaduUser, Object> userDao = databaseHelper
							.getUserDao();
					UpdateBuilder<HaduUser, Object> updateBuilder = userDao
							.updateBuilder();
					updateBuilder.where().eq(
							"user_name", userName);
					if (lastMessage != null) {
						lastMessage = lastMessage.replaceAll("'", "''");
						updateBuilder.updateColumnValue(
								"last_message", lastMessage);
						updateBuilder.update();
					}
				} catch (SQLException se) {
					HaduLog.e(getClassName(),
							"Error in updating last message", se);
				}
			}
	}

	/**
	 * If the user has recieved messages which are not yet read, mark the unread 
	 * message as true after message is recieved and mark it as unread as false after
	 *  user goes to the user details screen 
	 * 
	 * @param userName
	 * @param hasUnReadMessages
	 */
	public synchronized static void setuserHasUnreadMessage(final String userName,
			final boolean hasUnReadMessages) {
		HaduDBWriteWorkerThread.getInstance().runTask(new Runnable() {
			@Override
			public void run() {
				HaduDatabaseHelper databaseHelper = HaduApp
						.getSharedApplication().getDatabaseHelper();
				databaseHelper.getWritableDatabase();
				// A null username still queues a task, which then does nothing.
				if (userName != null) {
					try {
						Dao<HaduUser, Object> userDao = databaseHelper
								.getUserDao();
						UpdateBuilder<HaduUser, Object> updateBuilder = userDao
								.updateBuilder();
						Where<HaduUser, Object> where = updateBuilder
								.where();
						where.eq("user_name",
								userName);
						updateBuilder.updateColumnValue(
								"has_unread_messages",
								hasUnReadMessages);
						updateBuilder.update();
					} catch (SQLException se) {
						HaduLog.e(
								getClassName(),
								context.getString(R.string.error_marking_user_as_deleted),
								se);
					}
				}
			}
		});

	}



	/**
	 * The log tag is the fully qualified class name.
	 */
	private static String getClassName() {
		return HaduUserTableHelper.class.getName();

	}

}
