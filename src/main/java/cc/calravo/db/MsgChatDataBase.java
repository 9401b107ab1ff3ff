/*
 * Defines the app's local SQLite schema through SQLiteOpenHelper: when the database file is first
 * created, it builds four tables, callrecord, friend, message and chat. The constructor only
 * passes the name, cursor factory and version on to the helper. onUpgrade does nothing, so raising
 * the version leaves existing tables and their columns as they were.
 */
package cc.calravo.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MsgChatDataBase extends SQLiteOpenHelper {
	
	/*
	 * 消息表名
	 */
	private final String MESSAGE = "messge";
	private final String CHAT = "chat";
	
	
	public MsgChatDataBase(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		// The helper opens or creates the file lazily, so onCreate runs only when the file is
		// first created, not each time this object is constructed.
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {	
		String strMsg = "CREATE TABLE " + "message" + " (_id Integer primary key AUTOINCREMENT," +
																	"number VARCHAR(20)," +
																	"name VARCHAR(20)," +
																	"msg VARCHAR(255)," +
																	"date VARCHAR(60)," +
																	"type Integer," +
																	"direction Integer," + 
																	"msg_id VARCHAR(80)," +
																	"msg_status VARCHAR(10)," +
																	"msg_progress double," +
																	"msg_uuid VARCHAR(80),"+
																	"img_status VARCHAR(60)" + ")";
		
		String strChat = "CREATE TABLE " + CHAT + " (_id Integer primary key AUTOINCREMENT," +
																	"number VARCHAR(30)," +
																	"name VARCHAR(20)," +
																	"last_msg VARCHAR(255)," +
																	"last_date VARCHAR(20)," +
																	"search_section VARCHAR(40)" + ")";
		/*
		 * 新添加通话记录表
		 */
		String strCallRecord = "CREATE TABLE " +"callrecord"+ " (sort double primary key ," +
		                                                       	"number VARCHAR(20)," +
													                "direction VARCHAR(10)," +
													                "duration VARCHAR(20)," +
													                "time VARCHAR(20)," +
													                "date VARCHAR(20)," +
													                "status VARCHAR(20)," +
													                "calltype VARCHAR(8)" + ")";
		
		/*
		 * 新添加好友表
		 */
		String strFriend = "CREATE TABLE " +"friend"+ " (_id Integer primary key AUTOINCREMENT," +
		                                                       "number VARCHAR(20) ," +
													                "name VARCHAR(20)," +
													                "email VARCHAR(30)," +
													                "signature VARCHAR(255)," +
													                "devicetoken VARCHAR(80)," +
													                "isfavorite Integer," +
													                "headimguri VARCHAR(100)," +
													                "section_name VARCHAR(60)," +
													                "contact_id Integer," +
													                "search_section VARCHAR(40)" + ")";
		// callrecord keys rows by a double sort column without autoincrement, so callers supply
		// that key; friend has no unique constraint on number, so duplicate numbers can coexist.
		db.execSQL(strCallRecord);
		db.execSQL(strFriend);
		db.execSQL(strMsg);
		db.execSQL(strChat);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
