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
	private final String TAG = ChatMsgProvider.class.getSimpleName();

	 /**
	 * calravo.db
	 * */
	private final String DBNAME = "calravo.db";
	private final String MESSAGE = "message";
	private final String CHAT = "chat";
	private final String CALLLOG = "callrecord";
	private final String CALLLOGGROUP = "callrecordgroup";
	private final String FRIEND = "friend";
	/**
	 * chat表数据库操作
	 * */
	private static final int CHAT_NUMBER = 2;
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
	private SQLiteDatabase sqliteDatabase;
	public static final String CHAT_URI = "content://cc.calravo.contentprovider.ChatMsgProvider";
	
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
		MsgChatDataBase MsgChatDataBasehelper = new MsgChatDataBase(getContext(), DBNAME, null, 1);
		sqliteDatabase = MsgChatDataBasehelper.getWritableDatabase();
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		int flag = sMatcher.match(uri);
		Cursor cursor = null;
		String flogNumber = "";

		String result = "";
		if(TextUtils.isEmpty(selection)){
			result = "";
		}else{
			result = " and " + selection;
		}
		switch (flag) {
		case MESSAGES:

			cursor = sqliteDatabase.query(MESSAGE, projection, selection, selectionArgs, null, null, sortOrder);
			break;
	
		case CHATS:

			cursor = sqliteDatabase.query(CHAT, projection, selection, selectionArgs, null, null, "last_date DESC");
			break;	
			
		case CHAT_NUMBER:

			String chatnumber = uri.getPathSegments().get(2);
			Debug.i(TAG, "query field=2 number" + chatnumber);
			cursor = sqliteDatabase.query(MESSAGE, projection, "number=" + DatabaseUtils.sqlEscapeString(chatnumber) + result, selectionArgs, null, null, "sort ASC");
			break;	
		
		case MESSAGE_NUMBER:

			String number = uri.getPathSegments().get(2);
			Debug.i(TAG, "query MESSAGE_NUMBER=" + MESSAGE_NUMBER + " number" + number);
			cursor = sqliteDatabase.query(MESSAGE, projection, "number=?", new String[]{number}, null, null, sortOrder);
			break;
			
		case CALLLOGS:

			cursor = sqliteDatabase.query(CALLLOG, projection, selection, selectionArgs, null, null, sortOrder);
			break;	
			
		case CALLLOG_NUMBER:

			String logNumber = uri.getPathSegments().get(2);
			Debug.i(TAG, "query CALLLOG_NUMBER=" + logNumber);
			cursor = sqliteDatabase.query(CALLLOG, projection, "number=" + DatabaseUtils.sqlEscapeString(logNumber) + result, selectionArgs, null, null, sortOrder);
			break;	
		case CALLLOG_ID:

			String logid = uri.getPathSegments().get(2);
			Debug.i(TAG, "query CALLLOG_ID=" + logid);
			cursor = sqliteDatabase.query(CALLLOG, projection, "sort=" + DatabaseUtils.sqlEscapeString(logid) + result, selectionArgs, null, null, sortOrder);
			break;		
		case FRIENDS_:
			/**
			 * 查询朋友
			 * */
			Debug.i(TAG, "query FRIENDS_=" + FRIENDS_);
			cursor = sqliteDatabase.query(FRIEND, projection, selection, selectionArgs, null, null, "_id DESC");
			break;	
			
		case FRIEND_NUMBER:
			/**
			 * 查询朋友
			 * */
			flogNumber = uri.getPathSegments().get(2);
			Debug.i(TAG, "query FRIEND_NUMBER=" + flogNumber);
			cursor = sqliteDatabase.query(FRIEND, projection, "number=?", new String[]{flogNumber}, null, null, sortOrder);
			break;
			
		case FRIEND_FAVORITE:
			/**
			 * 查询收藏的朋友
			 * */
			String favorno = uri.getPathSegments().get(2);
			Debug.i(TAG, "query FRIEND_FAVORITE=" + flogNumber);
			cursor = sqliteDatabase.query(FRIEND, projection, "isfavorite=?", new String[]{favorno}, null, null, sortOrder);
			break;
			
		case FRIEND_UPLOAD:
			Debug.i(TAG, "query FRIEND_FAVORITE=" + flogNumber);
			cursor = sqliteDatabase.query(FRIEND, new String[]{"name", "number"}, null, null, null, null, sortOrder);
			break;	
		
		default:
			break;
		}
		
		return cursor;
	}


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
			
		case CALLLOG_NUMBER:

			Debug.i(TAG, "insert CHAT_=" + CHAT_);
			sqliteDatabase.insert(CALLLOG, null, values);
			break;
			
		case FRIEND_:
			Debug.i(TAG, "insert FRIEND_=" + FRIEND_);
			sqliteDatabase.insert(FRIEND, null, values);
			break;
			
		case MESSAGE_NUMBER:
			/**
			 * 做两件事，第1是插入或更新一条记录到chat表中，第2是插入一条记录到　message表中
			 * */
			Debug.i(TAG, "insert MESSAGE_=" + MESSAGE_NUMBER);
			Cursor unreadCursor = null;
			try {
				unreadCursor = sqliteDatabase.query(CHAT, new String[]{"number"}, "number=?", new String[]{values.getAsString("number")}, null, null, null);
				if(unreadCursor != null && unreadCursor.getCount() > 0){
					/**
					 * 更新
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
					contentVal.put("search_section", values.getAsString("search_section"));
					sqliteDatabase.insert(CHAT, null, contentVal);
				}
				
				values.remove("search_section");
				sqliteDatabase.insert(MESSAGE, null, values);
				
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				if(unreadCursor != null){
					unreadCursor.close();
				}
				
				Uri uri_ = Uri.parse(CHAT_URI + "/chat/number/");
				getContext().getContentResolver().notifyChange(uri_, null);
			}
				
			break;
			
		default:
			break;
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		
		int flag = sMatcher.match(uri);

		String result = "";
		if(TextUtils.isEmpty(selection)){
			result = "";
		}else{
			result = "and" + selection;
		}
		switch (flag) {
		case CHATS:
			
			Debug.i(TAG, "delete CHATS ");
			try {
				sqliteDatabase.beginTransaction();
				sqliteDatabase.delete(MESSAGE, null, null);
				sqliteDatabase.delete(CHAT, null, null);
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				sqliteDatabase.setTransactionSuccessful();
				sqliteDatabase.endTransaction();
			}
			
			Uri uri_ = Uri.parse(CHAT_URI + "/chat/number/");
			getContext().getContentResolver().notifyChange(uri_, null);
			break;
			
		case CHAT_NUMBER:
			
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
			String number_ = "";
			String uuid = "";
			Cursor cursor_ = null;
			try {
				List<String> Segments = uri.getPathSegments();
				number_ = Segments.get(2);
				uuid = Segments.get(4);
			
				Debug.i(TAG, "delete MESSAGE_NUMBER_UUID=" + uuid + " number=" + number_);
				
				synchronized (MESSAGE) {
					sqliteDatabase.delete(MESSAGE, "number=? and msg_uuid=?", new String[]{number_, uuid});
				}
			
				cursor_ = sqliteDatabase.query(MESSAGE, null, "number=?", new String[]{number_}, null, null, null);
				if(cursor_ == null || cursor_.getCount() <= 0){
					sqliteDatabase.delete(CHAT, "number=?", new String[]{number_});
				}
			} catch (Exception e2) {
				
				e2.printStackTrace();
			}finally{
				if(cursor_ != null){
					cursor_.close();
				}
			}
		
			break;
			
		case MESSAGE_NUMBER_MSG:
			/**
			 * 根据msg_id删除一条记录
			 * */
			String number_1 = "";
			String msgid = "";
			Cursor cursor_1 = null;
			try {
				List<String> Segments = uri.getPathSegments();
				number_1 = Segments.get(2);
				msgid = Segments.get(4);
			
				Debug.i(TAG, "delete MESSAGE_NUMBER_MSG=" + msgid + " number=" + number_1);
				
				synchronized (MESSAGE) {
					sqliteDatabase.delete(MESSAGE, "number=? and msg_id=?", new String[]{number_1, msgid});
				}
			
				cursor_1 = sqliteDatabase.query(MESSAGE, null, "number=?", new String[]{number_1}, null, null, null);
				if(cursor_1 == null || cursor_1.getCount() <= 0){
					sqliteDatabase.delete(CHAT, "number=?", new String[]{number_1});
				}
			} catch (Exception e2) {
				
				e2.printStackTrace();
			}finally{
				if(cursor_1 != null){
					cursor_1.close();
				}
			}
			
			break;
					
		case MESSAGE_NUMBER:
			
			String unreadnume = uri.getPathSegments().get(2);
			Debug.i(TAG, "delete CHAT_NUMBER=" + MESSAGE_NUMBER + " number=" + unreadnume);
			Cursor mCursor = null;
			try {
				/**
				 * 要事务
				 * */
				sqliteDatabase.beginTransaction();
				sqliteDatabase.delete(MESSAGE, "number=?", new String[]{unreadnume});			
				mCursor = sqliteDatabase.query(MESSAGE, new String[]{"_id"}, "number=?", new String[]{unreadnume}, null, null, null);
				if(mCursor == null || mCursor.getCount() <= 0){
					sqliteDatabase.delete(CHAT, "number=?", new String[]{unreadnume});
				}

			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				
				if(mCursor != null){
					mCursor.close();
				}
				
				sqliteDatabase.setTransactionSuccessful();
				sqliteDatabase.endTransaction();
			}
			break;
			
		case CALLLOGS:
			
			Debug.i(TAG, "delete CALLLOG_="+ CALLLOG_);
			sqliteDatabase.delete(CALLLOG, selection, selectionArgs);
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
			sqliteDatabase.delete(CALLLOG, "sort=?", new String[]{sort});
			break;
			
		case FRIEND_NUMBER:
			
			String number_2 = uri.getPathSegments().get(2);
			Debug.i(TAG, "delete CHAT_NUMBER=" + MESSAGE_NUMBER + " number=" + number_2);
			sqliteDatabase.delete(FRIEND, "number=?", new String[]{number_2});
			break;
		
		default:
			break;
		}
		
		
		getContext().getContentResolver().notifyChange(uri, null);
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int flag = sMatcher.match(uri);
		Debug.i(TAG, "update uri="+uri + " field=" + flag);
		String result = "";
		if(TextUtils.isEmpty(selection)){
			result = "";
		}else{
			result = "and" + selection;
		}
		
		switch(flag){
			case CHAT_NUMBER:
				
				String number = uri.getPathSegments().get(2);
				
				Debug.i(TAG, "update CHAT_NUMBER=" + CHAT_NUMBER + " number=" + number);
				sqliteDatabase.update(CHAT, values, "number=?", new String[]{number});
				break;
				
			case MESSAGE_NUMBER_UUID:
				/**
				 * 根据msg_uuid更新
				 * */
				String number_ = "";
				String uuid = "";
				try {
					List<String> Segments = uri.getPathSegments();
					number_ = Segments.get(2);
					uuid = Segments.get(4);
				
					Debug.i(TAG, "update MESSAGE_NUMBER_UUID=" + uuid + " number=" + number_);
					sqliteDatabase.update(MESSAGE, values, "number=? and msg_uuid=?", new String[]{number_, uuid});
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				break;
				
			case MESSAGE_NUMBER_MSG:
				/**
				 * 根据msg_id更新，number为"00"时只按msg_id更新
				 * */
				String number_1 = uri.getPathSegments().get(2);
				String msgid = uri.getPathSegments().get(4);

				Debug.i(TAG, "update MESSAGE_MSGID=" + MESSAGE_NUMBER + " msg_id=" + number_1);
				if("00".equals(number_1)){
					sqliteDatabase.update(MESSAGE, values, "msg_id=?", new String[]{msgid});
				}else{
					sqliteDatabase.update(MESSAGE, values, "number=? and msg_id=?", new String[]{number_1,msgid});
				}
				break;
			case MESSAGE_NUMBER:
				
				String unreadnume = uri.getPathSegments().get(2);
				
				Debug.i(TAG, "update MESSAGE_NUMBER=" + MESSAGE_NUMBER + " number=" + unreadnume);
				sqliteDatabase.update(MESSAGE, values, "number=?", new String[]{unreadnume});
				break;
				
			case FRIEND_NUMBER:
				
				String flogNumber = uri.getPathSegments().get(2);
				Cursor mCursor = null;
				try {
					sqliteDatabase.beginTransaction();
					mCursor = sqliteDatabase.query(FRIEND, new String[]{"number"}, "number=?", new String[]{flogNumber}, null, null, null);
					int size = mCursor.getCount();
					if(size > 0){
						Debug.i(TAG, "update FRIEND_NUMBER=" + FRIEND_NUMBER + " number=" + flogNumber);
						sqliteDatabase.update(FRIEND, values, "number=?", new String[]{flogNumber});
					}else{
						Debug.i(TAG, "insert FRIEND_NUMBER=" + FRIEND_NUMBER + " number=" + flogNumber);
						sqliteDatabase.insert(FRIEND, null, values);
					}	
				} catch (Exception e2) {
					e2.printStackTrace();
				}finally{
					if(mCursor != null){
						mCursor.close();
					}
					sqliteDatabase.setTransactionSuccessful();
					sqliteDatabase.endTransaction();
				}
				
				
				break;
				
			default:
				break;
		}

		getContext().getContentResolver().notifyChange(uri, null);
		return 0;
	}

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
