/*
 * Exposes one SQLite database through a content provider, routing each URI via the static matcher
 * to the chat, message, callrecord or friend tables. onCreate opens a single writable database
 * that every later call shares, so no query, insert, delete or update works before it has run. A
 * message inserted for a number also creates or refreshes that number's chat row. Deleting
 * messages for a number removes the chat row once none are left. Writes notify observers of the
 * request URI, and chat-affecting writes also notify the shared chat URI.
 */
package cc.calravo.contentprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import cc.calravo.db.MsgChatDataBase;
import cc.calravo.util.Constants;
import cc.calravo.util.Debug;

import java.util.List;

public class ChatMsgProvider extends ContentProvider{
	/**
	 * Log tag passed to Debug on every branch.
	 */
	private final String TAG = ChatMsgProvider.class.getSimpleName();

	 /**
	 * calravo.db
	 * */
	private final String DBNAME = "calravo.db";
	/**
	 * Table names used by every query, insert, update and delete below; renaming one here
	 * retargets all routes for that table.
	 */
	private final String MESSAGE = "message";
	private final String CHAT = "chat";
	private final String CALLLOG = "callrecord";
	private final String CALLLOGGROUP = "callrecordgroup";
	private final String FRIEND = "friend";
	/**
	 * chat表数据库操作
	 * */
	private static final int CHAT_NUMBER = 2;
	/**
	 * Match codes only need to be distinct from each other and from UriMatcher.NO_MATCH; their
	 * numeric values carry no other meaning.
	 */
	private static final int CHAT_ = 6;
	private static final int CHATS = 5;
	
	/**
	 * message表数据库操作
	 * */
	private static final int MESSAGE_NUMBER = 22;
	private static final int MESSAGES = 23;
	private static final int MESSAGE_ = 3;
	private static final int MESSAGE_NUMBER_UUID = 7;
	private static final int MESSAGE_NUMBER_MSG = 8; 
	
	/**
	 * calllog表数据库操作
	 * */
	private static final int CALLLOG_ = 30;
	private static final int CALLLOG_NUMBER = 31;
	private static final int CALLLOG_ID = 32;
	private static final int CALLLOGS = 33;
	
	/**
	 * friend表数据库操作
	 * */
	private static final int FRIEND_ = 40;
	private static final int FRIENDS_ = 41;
	private static final int FRIEND_NUMBER = 42;
	private static final int FRIEND_FAVORITE = 43;
	private static final int FRIEND_UPLOAD = 44;
	/**
	 * Opened once in onCreate and reused by every call, so transactions in different methods run
	 * on this same handle.
	 */
	private SQLiteDatabase sqliteDatabase;
	/**
	 * Public base URI; insert and delete append "/chat/number/" to it to tell chat-list observers
	 * that chat rows changed.
	 */
	public static final String CHAT_URI = "content://cc.calravo.contentprovider.ChatMsgProvider";
	
	/**
	 * The "*" wildcard matches exactly one path segment, so "message/number/5" and
	 * "message/number/5/uuid/x" resolve to different codes by segment count. A URI that fits no
	 * pattern returns NO_MATCH, and every method then falls to its default branch.
	 */
	private static UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static{
		sMatcher.addURI("cc.calravo.contentprovider.ChatMsgProvider", "chat", CHAT_);
		sMatcher.addURI("cc.calravo.contentprovider.ChatMsgProvider", "chat/number/*", CHAT_NUMBER);
		sMatcher.addURI("cc.calravo.contentprovider.ChatMsgProvider", "chats", CHATS);
		
		sMatcher.addURI("cc.calravo.contentprovider.ChatMsgProvider", "messages", MESSAGES);
		sMatcher.addURI("cc.calravo.contentprovider.ChatMsgProvider", "message", MESSAGE_);
		sMatcher.addURI("cc.calravo.contentprovider.ChatMsgProvider", "message/number/*", MESSAGE_NUMBER);
		sMatcher.addURI("cc.calravo.contentprovider.ChatMsgProvider", "message/number/*/uuid/*", MESSAGE_NUMBER_UUID);
		sMatcher.addURI("cc.calravo.contentprovider.ChatMsgProvider", "message/number/*/msgid/*", MESSAGE_NUMBER_MSG);
		
		sMatcher.addURI("cc.calravo.contentprovider.ChatMsgProvider", "calllog", CALLLOG_);
		sMatcher.addURI("cc.calravo.contentprovider.ChatMsgProvider", "calllogs", CALLLOGS);
		sMatcher.addURI("cc.calravo.contentprovider.ChatMsgProvider", "calllog/number/*", CALLLOG_NUMBER);
		sMatcher.addURI("cc.calravo.contentprovider.ChatMsgProvider", "calllog/id/*", CALLLOG_ID);
		
		sMatcher.addURI("cc.calravo.contentprovider.ChatMsgProvider", "friend", FRIEND_);
		sMatcher.addURI("cc.calravo.contentprovider.ChatMsgProvider", "friends", FRIENDS_);
		sMatcher.addURI("cc.calravo.contentprovider.ChatMsgProvider", "friend/number/*", FRIEND_NUMBER);
		sMatcher.addURI("cc.calravo.contentprovider.ChatMsgProvider", "friend/favorites/*", FRIEND_FAVORITE);
	}
	
	@Override
	public boolean onCreate() {
		// Database version is fixed at 1; any schema creation or upgrade logic lives in
		// MsgChatDataBase.
		MsgChatDataBase dbHelper = new MsgChatDataBase(getContext(), DBNAME, null, 1);
		sqliteDatabase = dbHelper.getWritableDatabase();
		return false;
	}

	/**
	 * Returns null for any URI the matcher does not recognise. Number and id routes read the value
	 * from path segment 2, for example "calllog/number/555" gives "555".
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		int flag = sMatcher.match(uri);
		Cursor cursor = null;
		String friendNumber = "";

		// andSelection lets a caller's selection be combined with a filter taken from the path.
		// For example, number "555" with selection "type=1" on CHAT_NUMBER builds number='555' and
		// type=1.
		String andSelection = "";
		if(TextUtils.isEmpty(selection)){
			andSelection = "";
		}else{
			andSelection = " and " + selection;
		}
		switch (flag) {
		case MESSAGES:

			cursor = sqliteDatabase.query(MESSAGE, projection, selection, selectionArgs, null, null, sortOrder);
			break;
	
		case CHATS:

			// The caller's sortOrder is ignored here; chats always come back newest first by
			// last_date.
			cursor = sqliteDatabase.query(CHAT, projection, selection, selectionArgs, null, null, "last_date DESC");
			break;	
			
		case CHAT_NUMBER:

			String chatnumber = uri.getPathSegments().get(2);
			Debug.i(TAG, "query field=2 number" + chatnumber);
			// Despite the chat route, this reads the message table, ordered by the sort column
			// ascending. sqlEscapeString wraps the number in single quotes and doubles any
			// embedded quote. selectionArgs can only fill "?" placeholders in the caller's own
			// selection.
			cursor = sqliteDatabase.query(MESSAGE, projection, "number=" + DatabaseUtils.sqlEscapeString(chatnumber) + andSelection, selectionArgs, null, null, "sort ASC");
			break;	
		
		case MESSAGE_NUMBER:

			String number = uri.getPathSegments().get(2);
			Debug.i(TAG, "query MESSAGE_NUMBER=" + MESSAGE_NUMBER + " number" + number);
			// The caller's selection and selectionArgs are ignored; only the number from the path
			// filters rows.
			cursor = sqliteDatabase.query(MESSAGE, projection, "number=?", new String[]{number}, null, null, sortOrder);
			break;
			
		case CALLLOGS:

			cursor = sqliteDatabase.query(CALLLOG, projection, selection, selectionArgs, null, null, sortOrder);
			break;	
			
		case CALLLOG_NUMBER:

			String logNumber = uri.getPathSegments().get(2);
			Debug.i(TAG, "query CALLLOG_NUMBER=" + logNumber);
			cursor = sqliteDatabase.query(CALLLOG, projection, "number=" + DatabaseUtils.sqlEscapeString(logNumber) + andSelection, selectionArgs, null, null, sortOrder);
			break;	
		case CALLLOG_ID:

			String logid = uri.getPathSegments().get(2);
			Debug.i(TAG, "query CALLLOG_ID=" + logid);
			// The id segment is matched against the sort column, not _id, so "calllog/id/7"
			// returns rows whose sort equals '7'.
			cursor = sqliteDatabase.query(CALLLOG, projection, "sort=" + DatabaseUtils.sqlEscapeString(logid) + andSelection, selectionArgs, null, null, sortOrder);
			break;		
		case FRIENDS_:
			/**
			 * 查询朋友
			 * */
			Debug.i(TAG, "query FRIENDS_=" + FRIENDS_);
			// Always ordered by _id descending, whatever sortOrder the caller passes.
			cursor = sqliteDatabase.query(FRIEND, projection, selection, selectionArgs, null, null, "_id DESC");
			break;	
			
		case FRIEND_NUMBER:
			/**
			 * 查询朋友
			 * */
			friendNumber = uri.getPathSegments().get(2);
			Debug.i(TAG, "query FRIEND_NUMBER=" + friendNumber);
			cursor = sqliteDatabase.query(FRIEND, projection, "number=?", new String[]{friendNumber}, null, null, sortOrder);
			break;
			
		case FRIEND_FAVORITE:
			/**
			 * 查询收藏的朋友
			 * */
			String isFavorite = uri.getPathSegments().get(2);
			Debug.i(TAG, "query FRIEND_FAVORITE=" + friendNumber);
			// The path segment is bound as a string, so "friend/favorites/1" returns rows whose
			// isfavorite compares equal to "1".
			cursor = sqliteDatabase.query(FRIEND, projection, "isfavorite=?", new String[]{isFavorite}, null, null, sortOrder);
			break;
			
		case FRIEND_UPLOAD:
			Debug.i(TAG, "query FRIEND_FAVORITE=" + friendNumber);
			cursor = sqliteDatabase.query(FRIEND, new String[]{"name", "number"}, null, null, null, null, sortOrder);
			break;	
		
		default:
			break;
		}
		
		return cursor;
	}


	/**
	 * Always returns null rather than the new row's URI, and every branch discards the row id that
	 * SQLiteDatabase.insert returns.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {

		int flag = sMatcher.match(uri);
		switch (flag) {
		case MESSAGE_:

			Debug.i(TAG, "insert MESSAGE_=" + MESSAGE_);
		
			sqliteDatabase.insert(MESSAGE, null, values);
			break;
		case CHAT_:

			Debug.i(TAG, "insert CHAT_=" + CHAT_);
			sqliteDatabase.insert(CHAT, null, values);
			break;
			
		case CALLLOG_:

			Debug.i(TAG, "insert CALLLOG_=" + CALLLOG_);
			sqliteDatabase.insert(CALLLOG, null, values);
			break;
			
		// A number-scoped call-log URI is accepted for insert too; the number must already be in
		// values, because the path segment is not read.
		case CALLLOG_NUMBER:

			Debug.i(TAG, "insert CHAT_=" + CHAT_);
			sqliteDatabase.insert(CALLLOG, null, values);
			break;
			
		case FRIEND_:
			Debug.i(TAG, "insert FRIEND_=" + FRIEND_);
			sqliteDatabase.insert(FRIEND, null, values);
			break;
			
		// values must carry number, name, type, msg and date. It may also carry search_section,
		// which is only used when the chat row is first created.
		case MESSAGE_NUMBER:
			/**
			 * 做两件事，第1是插入或更新一条记录到chat表中，第2是插入一条记录到　message表中
			 * */
			Debug.i(TAG, "insert MESSAGE_=" + MESSAGE_NUMBER);
			Cursor chatCursor = null;
			try {
				chatCursor = sqliteDatabase.query(CHAT, new String[]{"number"}, "number=?", new String[]{values.getAsString("number")}, null, null, null);
				// When a chat row for the number already exists, its last_msg and last_date are
				// overwritten. This happens even if the incoming date is older than the stored
				// one.
				if(chatCursor != null && chatCursor.getCount() > 0){
					/**
					 * 更新
					 * */
					ContentValues contentVal = new ContentValues();
					contentVal.put("number", values.getAsString("number"));
					contentVal.put("name", values.getAsString("name"));
					// type "1" stores a fixed placeholder in last_msg instead of the message text,
					// so the chat list shows a marker for non-text messages.
					if("1".equals(values.getAsString("type"))){
						contentVal.put("last_msg", "[图片]");
					}else{
						contentVal.put("last_msg", values.getAsString("msg"));
					}
					contentVal.put("last_date", values.getAsString("date"));
					sqliteDatabase.update(CHAT, contentVal, "number=?", new String[]{values.getAsString("number")});
				}else{
					/**
					 * 没有记录
					 * */
					ContentValues contentVal = new ContentValues();
					contentVal.put("number", values.getAsString("number"));
					contentVal.put("name", values.getAsString("name"));
					if("1".equals(values.getAsString("type"))){
						contentVal.put("last_msg", "[图片]");
					}else{
						contentVal.put("last_msg", values.getAsString("msg"));
					}
					contentVal.put("last_date", values.getAsString("date"));
					// search_section is written only when the chat row is first created; an
					// existing row keeps its original value.
					contentVal.put("search_section", values.getAsString("search_section"));
					sqliteDatabase.insert(CHAT, null, contentVal);
				}
				
				// Removed after the chat row is written so that it is not stored in the message
				// row. This mutates the caller's ContentValues object.
				values.remove("search_section");
				sqliteDatabase.insert(MESSAGE, null, values);
				
			} catch (Exception e) {
				// An exception here is only printed, so the chat row may already have been written
				// while the message insert never ran. Neither write is in a transaction.
				e.printStackTrace();
			}finally{
				if(chatCursor != null){
					chatCursor.close();
				}
				
				// Runs in finally, so chat observers are notified even when the writes above
				// threw.
				Uri chatUri = Uri.parse(CHAT_URI + "/chat/number/");
				getContext().getContentResolver().notifyChange(chatUri, null);
			}
				
			break;
			
		default:
			break;
		}
		// Runs for every URI, including unmatched ones, after the switch.
		getContext().getContentResolver().notifyChange(uri, null);
		return null;
	}

	/**
	 * Always returns 0 regardless of how many rows were removed. andSelection is built but none of
	 * the branches below use it.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		
		int flag = sMatcher.match(uri);

		String andSelection = "";
		if(TextUtils.isEmpty(selection)){
			andSelection = "";
		}else{
			andSelection = "and" + selection;
		}
		switch (flag) {
		case CHATS:
			
			Debug.i(TAG, "delete CHATS ");
			// Clears every message and every chat row, ignoring selection and selectionArgs.
			try {
				sqliteDatabase.beginTransaction();
				sqliteDatabase.delete(MESSAGE, null, null);
				sqliteDatabase.delete(CHAT, null, null);
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				// The transaction is marked successful in finally, so endTransaction commits
				// whatever deletes completed.
				sqliteDatabase.setTransactionSuccessful();
				sqliteDatabase.endTransaction();
			}
			
			Uri chatUri = Uri.parse(CHAT_URI + "/chat/number/");
			getContext().getContentResolver().notifyChange(chatUri, null);
			break;
			
		case CHAT_NUMBER:
			
			// Removes the conversation's messages and its chat row together inside one
			// transaction.
			String number = uri.getPathSegments().get(2);
			Debug.i(TAG, "delete CHAT_NUMBER=" + CHAT_NUMBER + " number=" + number);
			try {
				
				/**
				 * 要事务
				 * */
				sqliteDatabase.beginTransaction();
				sqliteDatabase.delete(MESSAGE, "number=?", new String[]{number});
				sqliteDatabase.delete(CHAT, "number=?", new String[]{number});

			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				
				sqliteDatabase.setTransactionSuccessful();
				sqliteDatabase.endTransaction();
			}
			break;
			
		case MESSAGE_NUMBER_UUID:
			/**
			 * 根据uuid删除一条记录
			 * */
			String uuidNumber = "";
			String uuid = "";
			Cursor uuidCursor = null;
			try {
				// For "message/number/555/uuid/ab12", segments are [message, number, 555, uuid,
				// ab12], so index 2 gives the number and index 4 gives the uuid.
				List<String> segments = uri.getPathSegments();
				uuidNumber = segments.get(2);
				uuid = segments.get(4);
			
				Debug.i(TAG, "delete MESSAGE_NUMBER_UUID=" + uuid + " number=" + uuidNumber);
				
				// Locks on the interned "message" literal, so this delete and the msg_id delete
				// below cannot run at the same moment, even across provider instances.
				synchronized (MESSAGE) {
					sqliteDatabase.delete(MESSAGE, "number=? and msg_uuid=?", new String[]{uuidNumber, uuid});
				}
			
				// Counts the number's remaining messages after the delete. When none are left, the
				// chat row is dropped so the chat list no longer shows an empty conversation.
				uuidCursor = sqliteDatabase.query(MESSAGE, null, "number=?", new String[]{uuidNumber}, null, null, null);
				if(uuidCursor == null || uuidCursor.getCount() <= 0){
					sqliteDatabase.delete(CHAT, "number=?", new String[]{uuidNumber});
				}
			} catch (Exception e2) {
				
				e2.printStackTrace();
			}finally{
				if(uuidCursor != null){
					uuidCursor.close();
				}
			}
		
			break;
			
		// Same flow as the uuid branch, but the row is identified by the msg_id column taken from
		// segment 4.
		case MESSAGE_NUMBER_MSG:
			/**
			 * 根据msg_id删除一条记录
			 * */
			String msgidNumber = "";
			String msgid = "";
			Cursor msgidCursor = null;
			try {
				List<String> segments = uri.getPathSegments();
				msgidNumber = segments.get(2);
				msgid = segments.get(4);
			
				Debug.i(TAG, "delete MESSAGE_NUMBER_MSG=" + msgid + " number=" + msgidNumber);
				
				synchronized (MESSAGE) {
					sqliteDatabase.delete(MESSAGE, "number=? and msg_id=?", new String[]{msgidNumber, msgid});
				}
			
				msgidCursor = sqliteDatabase.query(MESSAGE, null, "number=?", new String[]{msgidNumber}, null, null, null);
				if(msgidCursor == null || msgidCursor.getCount() <= 0){
					sqliteDatabase.delete(CHAT, "number=?", new String[]{msgidNumber});
				}
			} catch (Exception e2) {
				
				e2.printStackTrace();
			}finally{
				if(msgidCursor != null){
					msgidCursor.close();
				}
			}
			
			break;
					
		case MESSAGE_NUMBER:
			
			String messageNumber = uri.getPathSegments().get(2);
			Debug.i(TAG, "delete CHAT_NUMBER=" + MESSAGE_NUMBER + " number=" + messageNumber);
			Cursor leftCursor = null;
			try {
				/**
				 * 要事务
				 * */
				sqliteDatabase.beginTransaction();
				sqliteDatabase.delete(MESSAGE, "number=?", new String[]{messageNumber});			
				// Re-queries inside the same transaction, so it sees the delete just made. When no
				// rows remain for the number, its chat row goes too.
				leftCursor = sqliteDatabase.query(MESSAGE, new String[]{"_id"}, "number=?", new String[]{messageNumber}, null, null, null);
				if(leftCursor == null || leftCursor.getCount() <= 0){
					sqliteDatabase.delete(CHAT, "number=?", new String[]{messageNumber});
				}

			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				
				if(leftCursor != null){
					leftCursor.close();
				}
				
				sqliteDatabase.setTransactionSuccessful();
				sqliteDatabase.endTransaction();
			}
			break;
			
		case CALLLOGS:
			
			Debug.i(TAG, "delete CALLLOG_="+ CALLLOG_);
			sqliteDatabase.delete(CALLLOG, selection, selectionArgs);
			// Sets a static flag in Constants so that other code can tell the call log was
			// cleared; nothing here resets it.
			Constants.ISCLEARED = true;
			
			break;
			
		case CALLLOG_NUMBER:
			
			String log_number = uri.getPathSegments().get(2);
			Debug.i(TAG, "delete CHAT_NUMBER=" + CALLLOG_NUMBER + " number=" + log_number);
			sqliteDatabase.delete(CALLLOG, "number=?", new String[]{log_number});
			break;
			
		case CALLLOG_ID:
			
			String sort = uri.getPathSegments().get(2);
			Debug.i(TAG, "delete CALLLOG_ID=" + CALLLOG_ID + " sort=" + sort);
			// Like the query route, the id segment is matched against the sort column.
			sqliteDatabase.delete(CALLLOG, "sort=?", new String[]{sort});
			break;
			
		case FRIEND_NUMBER:
			
			String friendNumber = uri.getPathSegments().get(2);
			Debug.i(TAG, "delete CHAT_NUMBER=" + MESSAGE_NUMBER + " number=" + friendNumber);
			sqliteDatabase.delete(FRIEND, "number=?", new String[]{friendNumber});
			break;
		
		default:
			break;
		}
		
		
		// Runs for every URI after the switch; CHATS has also notified the shared chat URI above.
		getContext().getContentResolver().notifyChange(uri, null);
		return 0;
	}

	/**
	 * Always returns 0, whatever the number of rows changed.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int flag = sMatcher.match(uri);
		Debug.i(TAG, "update uri="+uri + " field=" + flag);
		String andSelection = "";
		if(TextUtils.isEmpty(selection)){
			andSelection = "";
		}else{
			andSelection = "and" + selection;
		}
		
		switch(flag){
			case CHAT_NUMBER:
				
				String number = uri.getPathSegments().get(2);
				
				Debug.i(TAG, "update CHAT_NUMBER=" + CHAT_NUMBER + " number=" + number);
				// Only the chat row changes; messages for the number are left as they are.
				sqliteDatabase.update(CHAT, values, "number=?", new String[]{number});
				break;
				
			case MESSAGE_NUMBER_UUID:
				/**
				 * 根据msg_uuid更新
				 * */
				String uuidNumber = "";
				String uuid = "";
				try {
					List<String> segments = uri.getPathSegments();
					uuidNumber = segments.get(2);
					uuid = segments.get(4);
				
					Debug.i(TAG, "update MESSAGE_NUMBER_UUID=" + uuid + " number=" + uuidNumber);
					sqliteDatabase.update(MESSAGE, values, "number=? and msg_uuid=?", new String[]{uuidNumber, uuid});
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				break;
				
			case MESSAGE_NUMBER_MSG:
				/**
				 * 根据msg_id更新，number为"00"时只按msg_id更新
				 * */
				String msgidNumber = uri.getPathSegments().get(2);
				String msgid = uri.getPathSegments().get(4);

				Debug.i(TAG, "update MESSAGE_MSGID=" + MESSAGE_NUMBER + " msg_id=" + msgidNumber);
				// The number "00" widens the match to every message with that msg_id, whichever
				// number it belongs to. For example, "message/number/00/msgid/9" updates all rows
				// whose msg_id is 9.
				if("00".equals(msgidNumber)){
					sqliteDatabase.update(MESSAGE, values, "msg_id=?", new String[]{msgid});
				}else{
					sqliteDatabase.update(MESSAGE, values, "number=? and msg_id=?", new String[]{msgidNumber,msgid});
				}
				break;
			case MESSAGE_NUMBER:
				
				String messageNumber = uri.getPathSegments().get(2);
				
				Debug.i(TAG, "update MESSAGE_NUMBER=" + MESSAGE_NUMBER + " number=" + messageNumber);
				sqliteDatabase.update(MESSAGE, values, "number=?", new String[]{messageNumber});
				break;
				
			// Upsert: it updates the friend row when the number exists and otherwise inserts
			// values as given. The path number is not added to values, so values must contain
			// number for the new row to be found again later.
			case FRIEND_NUMBER:
				
				String friendNumber = uri.getPathSegments().get(2);
				Cursor friendCursor = null;
				try {
					sqliteDatabase.beginTransaction();
					friendCursor = sqliteDatabase.query(FRIEND, new String[]{"number"}, "number=?", new String[]{friendNumber}, null, null, null);
					// getCount is called without a null check; a null cursor would throw here and
					// be caught below.
					int size = friendCursor.getCount();
					if(size > 0){
						Debug.i(TAG, "update FRIEND_NUMBER=" + FRIEND_NUMBER + " number=" + friendNumber);
						sqliteDatabase.update(FRIEND, values, "number=?", new String[]{friendNumber});
					}else{
						Debug.i(TAG, "insert FRIEND_NUMBER=" + FRIEND_NUMBER + " number=" + friendNumber);
						sqliteDatabase.insert(FRIEND, null, values);
					}	
				} catch (Exception e2) {
					e2.printStackTrace();
				}finally{
					if(friendCursor != null){
						friendCursor.close();
					}
					// Runs in finally, so the update or insert is committed even if an exception
					// was caught.
					sqliteDatabase.setTransactionSuccessful();
					sqliteDatabase.endTransaction();
				}
				
				
				break;
				
			default:
				break;
		}

		// Notifies the request URI for every route, including unmatched ones. Unlike insert, it
		// never notifies the shared chat URI.
		getContext().getContentResolver().notifyChange(uri, null);
		return 0;
	}

	/**
	 * Returns a bare MIME prefix with no subtype. The "item" type goes to CHAT_, MESSAGE_,
	 * CHAT_NUMBER and MESSAGE_NUMBER, and every other URI, including unmatched ones, gets the
	 * "dir" type.
	 */
	@Override
	public String getType(Uri uri) {
		String types = "vnd.android.cursor.dir/";
		int  field = sMatcher.match(uri);
		switch (field) {
		case CHAT_:
			types = "vnd.android.cursor.item/";
			break;
			
		case MESSAGE_:
			types = "vnd.android.cursor.item/";
			break;
			
		case CHAT_NUMBER:
			types = "vnd.android.cursor.item/";
			break;
			
		case MESSAGE_NUMBER:
			types = "vnd.android.cursor.item/";
			break;	
			
		case MESSAGES:
			types = "vnd.android.cursor.dir/";
			break;

		case CHATS:
			types = "vnd.android.cursor.dir/";
			break;	
		
		case FRIEND_:
			types = "vnd.android.cursor.dir/";
			break;
			
		case FRIEND_NUMBER:
			types = "vnd.android.cursor.dir/";
			break;
			
		default:
			
			types = "vnd.android.cursor.dir/";
			break;
			
		}

		return types;
	}
}
