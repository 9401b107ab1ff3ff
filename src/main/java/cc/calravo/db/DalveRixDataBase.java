/*
 * Wraps call-log and friend reads and writes as ContentResolver queries, inserts, updates and
 * deletes on content URIs under the cc.calravo.contentprovider.ChatMsgProvider authority, with
 * path suffixes such as calllog, calllogs, friends, friend/number/<number> and friend/favorites/1.
 * Callers obtain one shared instance from getDalveRixDataBase. Cursor rows are mapped to CallLog
 * and Contact beans by fixed column index. Call-log methods and three friend queries lock on this
 * instance, while most other friend methods lock on the FRIEND string, so the two groups do not
 * exclude one another. Most methods catch and print exceptions and then return an empty list,
 * null, false or their initial value instead of throwing.
 */
package cc.calravo.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import cc.calravo.bean.CallLog;
import cc.calravo.bean.Contact;
import cc.calravo.util.Debug;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * beechat数据库操作类
 */
public class DalveRixDataBase{

    private final String TAG = DalveRixDataBase.class.getSimpleName();
	private final String DBNAME = "calravo.db" ;
	
    /**
     * The single shared instance, created on the first call to getDalveRixDataBase and then kept.
     */
    private static DalveRixDataBase instance = null;
    private SQLiteDatabase sqliteDatabase;
    
    /**
     * Used only as a lock object; being a string literal it is interned, so any other code that
     * synchronizes on the same "FRIEND" literal shares this lock.
     */
    private final String FRIEND = "FRIEND";
	
    private final int MAX_CALLLOG = 100;
    
    private DalveRixDataBase() {
    
    }
    
    /**
     * Lazily creates the instance on the first call; every later call returns that same object.
     */
    public static DalveRixDataBase getDalveRixDataBase() {
        if (instance == null) {
            instance = new DalveRixDataBase();
        }
        return instance;
    }
    
    /**
     * 插入通话记录
     * @param callLog 通话记录Bean
     */
    public void insertCallRecord(ContentResolver contentResolver, CallLog callLog) { 	
    	// Inserts use the singular calllog path, while queryCallLogs and deleteAllLogs use
    	// calllogs.
    	Uri callLogInsertUri = Uri.withAppendedPath(Uri.parse("content://cc.calravo.contentprovider.ChatMsgProvider"),"calllog");
		try{
			ContentValues values = new ContentValues();
			// callLog.id is stored in the sort column, the double primary key of the callrecord
			// table, and it is the value queryCallLogs orders by.
			values.put("sort", callLog.id);
			values.put("number", callLog.number);			
			values.put("direction", callLog.direction);
			values.put("duration", callLog.duration);
			values.put("time", callLog.time);
			values.put("date", callLog.date);
			values.put("status", callLog.status);
			values.put("calltype",callLog.callType);
	        Debug.i(TAG, "Insert number="+callLog.number+" direction="+callLog.direction+" duration="+callLog.duration+
					    " time="+callLog.time+" date="+callLog.date
					    +" status="+callLog.status+"callType"+callLog.callType);
			contentResolver.insert(callLogInsertUri, values);
		}catch(Exception e){
			// Any failure, a null callLog included, is printed and swallowed, so the caller cannot
			// tell whether the row was written.
			e.printStackTrace();
		}			
    }
    
    /**
     * 
     * @return 返回所有通话记录
     */
    public List<CallLog> queryCallLogs(ContentResolver contentResolver){
    	// Stays empty when there are no rows or the query fails, and holds the rows read so far if
    	// a failure happens partway through the loop.
    	List<CallLog> callLogs = new ArrayList<CallLog>();
    	Cursor cursor = null;
    	try {
			Uri calllogQueryUri = Uri.withAppendedPath(Uri.parse("content://cc.calravo.contentprovider.ChatMsgProvider"), "calllogs");
	    	// Only the query itself is serialized on this instance, the same lock the synchronized
	    	// delete methods hold; the cursor is read outside the lock.
	    	synchronized (this) {
	    		cursor = contentResolver.query(calllogQueryUri, null, null, null, "sort ASC");
			}
			int count = cursor.getCount();
			DecimalFormat df = new DecimalFormat("#.0");
	    	while(cursor.moveToNext()){
				CallLog callLog = null;
				// The sort key is read as a double and turned into text, so a stored 3 becomes
				// "3.0" in CallLog.id.
				String id = Double.toString(cursor.getDouble(0));
				// Indexes 1 to 7 assume the column order number, direction, duration, time, date,
				// status, calltype, the order in which the callrecord table declares them.
				String number = cursor.getString(1);
				String direction = cursor.getString(2);
				String duration = cursor.getString(3);
				String time = cursor.getString(4);
				String date = cursor.getString(5);
				String status = cursor.getString(6);
				String callType = cursor.getString(7);
				callLog = new CallLog(id,number,direction,duration,time,date,status,callType);
				Debug.i(TAG, "query number="+number+" direction="+direction+" duration="+duration+
						    " time="+time+" date="+date
						    +" status="+status+" callType="+callType);
				callLogs.add(callLog);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
	    	// Runs on both the normal and the failure path; the null check covers a query that
	    	// threw before cursor was assigned.
	    	if(cursor != null){
	        	cursor.close();
	        }
		}
    	return callLogs;
    }

    public synchronized void deleteCallLogsByNumber(ContentResolver contentResolver,String phoneNumber){		
		// Unlike most methods here, failures are not caught and reach the caller.
		Uri uri = Uri.withAppendedPath(Uri.parse("content://cc.calravo.contentprovider.ChatMsgProvider"),"calllog/number/"+phoneNumber);
		contentResolver.delete(uri, null, null);
	}
	
    public synchronized void deleteCallLogsById(ContentResolver contentResolver,String id){		
		// Matches rows through the calllog/id/ path; as with the number variant, exceptions
		// propagate.
		Uri uri = Uri.withAppendedPath(Uri.parse("content://cc.calravo.contentprovider.ChatMsgProvider"),"calllog/id/"+id);
		contentResolver.delete(uri, null, null);
	}
	
	/**
	 * 删除所有通话记录
	 */
    public synchronized void deleteAllLogs(ContentResolver contentResolver){
    	// Deletes through the calllogs path with no selection, so every row that path covers is
    	// removed.
    	Uri calllogQueryUri = Uri.withAppendedPath(Uri.parse("content://cc.calravo.contentprovider.ChatMsgProvider"), "calllogs");
    	contentResolver.delete(calllogQueryUri,null,null);
    }
    /**
     * 
     * @return List<Contact> 好友列表
     */
    public List<Contact> queryFriends(ContentResolver contentResolver){
    	Cursor cursor = null;
    	// Stays null when the cursor has no rows or the query fails, so callers must handle null
    	// rather than an empty list.
    	List<Contact> contacts = null;
    	try {
			Uri friendsQueryUri = Uri.withAppendedPath(Uri.parse("content://cc.calravo.contentprovider.ChatMsgProvider"), "friends");
	    	synchronized (this) {
	    		// Locks on this instance, not on FRIEND, so this read can overlap friend inserts
	    		// and updates that hold FRIEND.
	    		cursor = contentResolver.query(friendsQueryUri, null, null, null, null);
			}
			int count = cursor.getCount();
			if(count > 0){
				contacts = new ArrayList<Contact>();
			}
	    	while(cursor.moveToNext()){
				Contact contact = new Contact();
				// Index 0 (_id) is skipped; indexes 1 to 10 follow the friend table's order
				// number, name, email, signature, devicetoken, isfavorite, headimguri,
				// section_name, contact_id, search_section.
				contact.dalverixPhone = cursor.getString(1);
				contact.name = cursor.getString(2);
				contact.email = cursor.getString(3);
				contact.signature = cursor.getString(4);
				contact.devicetoken = cursor.getString(5);
				contact.isFavorite = cursor.getInt(6);
				contact.headimguri = cursor.getString(7);
				contact.sectionName = cursor.getString(8);
				contact.contactid = cursor.getLong(9);
				contact.searchSection = cursor.getString(10);
				contact.type = 1;
				Debug.i(TAG, "number="+contact.dalverixPhone+" name="+contact.name+" email="+contact.email+
						    " signature="+contact.signature+" devicetoken="+contact.devicetoken
						    +" headimguri="+contact.headimguri);
				contacts.add(contact);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
	    	if(cursor != null){
	        	cursor.close();
	        }
		}
    	return contacts;
    }
    public Contact queryFriendByNumber(ContentResolver contentResolver,String number){
    	
    	Cursor cursor = null;
    	// Stays null when nothing matches; the friend table puts no unique constraint on number,
    	// so several rows can match, and the loop keeps the last one.
    	Contact contact = null;
    	try {
			Uri uri = Uri.withAppendedPath(Uri.parse("content://cc.calravo.contentprovider.ChatMsgProvider"), "friend/number/"+number);
	    	synchronized (this) {
	    		cursor = contentResolver.query(uri, null, null, null, null);
			}
			int count = cursor.getCount();
	    	while(cursor.moveToNext()){
	    		contact = new Contact();
				contact.dalverixPhone = cursor.getString(1);
				contact.name = cursor.getString(2);
				contact.email = cursor.getString(3);
				contact.signature = cursor.getString(4);
				contact.devicetoken = cursor.getString(5);
				contact.isFavorite = cursor.getInt(6);
				contact.headimguri = cursor.getString(7);
				contact.sectionName = cursor.getString(8);
				contact.contactid = cursor.getInt(9);
				contact.searchSection = cursor.getString(10);
				contact.type = 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
	    		if(cursor != null){
	        		cursor.close();
	        	}
		}
    	return contact;
    }
    
    public String queryFriendNameByNumber(ContentResolver contentResolver,String number){
    	Cursor cursor = null;
    	String name = "";
    	try {
			Uri uri = Uri.withAppendedPath(Uri.parse("content://cc.calravo.contentprovider.ChatMsgProvider"), "friend/number/"+number);
	    	synchronized (this) {
	    		// Projects only the name column, so it sits at index 0; with several matches the
	    		// last row's name is returned, and with none or on failure the initial value is.
	    		cursor = contentResolver.query(uri, new String[]{"name"}, null, null, null);
			}
			int count = cursor.getCount();
	    	while(cursor.moveToNext()){
				name = cursor.getString(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
	    	if(cursor != null){
	        	cursor.close();
	        }
		}
    	return name;
    }
    public Cursor getFriendsCursor(ContentResolver contentResolver){
		// Returns the open cursor without reading it, so the caller owns it and must close it;
		// query failures propagate, and the lock here is FRIEND rather than the instance.
		Uri uri = Uri.withAppendedPath(Uri.parse("content://cc.calravo.contentprovider.ChatMsgProvider"), "friends");
		Cursor cursor;
		synchronized (FRIEND) {
			cursor = contentResolver.query(uri, null, null, null, null);
		}
		return cursor;
	}
    
    /**
     * isfavorite is not written here. updateFavorite and deleteFavorites set it.
     */
    public  void insertFriend(ContentResolver contentResolver,Contact contact){
		try {
			
			Uri uri = Uri.withAppendedPath(Uri.parse("content://cc.calravo.contentprovider.ChatMsgProvider"), "friend");
			// Fields are copied as they are, so null bean fields are stored as null values.
			ContentValues cv = new ContentValues();
			cv.put("number", contact.dalverixPhone);
			cv.put("name", contact.name);
			cv.put("email", contact.email);
			cv.put("signature", contact.signature);
			cv.put("devicetoken", contact.devicetoken);
			cv.put("headimguri", contact.headimguri);
			cv.put("section_name", contact.sectionName);
			cv.put("contact_id", contact.contactid);
			cv.put("search_section", contact.searchSection);
			Debug.i(TAG, "insertFriend number="+contact.dalverixPhone+" name="+contact.name+" email="+contact.email+
				    " signature="+contact.signature+" devicetoken="+contact.devicetoken
				    +" headimguri="+contact.headimguri+"contact_id="+contact.contactid);
			synchronized (FRIEND) {
				contentResolver.insert(uri, cv);
			}
			
		} catch (Exception e) {
			// Failures are printed and dropped; the caller cannot tell whether the row was added.
			e.printStackTrace();
		}
		
	}
    public  void insertFriend(ContentResolver contentResolver,List<Contact> contacts){
    	Cursor cursor = null;
		try {
			Uri uri = Uri.withAppendedPath(Uri.parse("content://cc.calravo.contentprovider.ChatMsgProvider"), "friend");
			// Each contact is inserted on its own, taking and releasing the FRIEND lock per row,
			// so other friend calls can interleave; if one insert throws, the loop stops and the
			// contacts already inserted stay. A null list throws at size() and is caught here.
			int size = contacts.size();
			for (int i = 0; i < size; i++) {
				Contact contact = contacts.get(i);
				ContentValues cv = new ContentValues();
				cv.put("number", contact.dalverixPhone);
				cv.put("name", contact.name);
				cv.put("email", contact.email);
				cv.put("signature", contact.signature);
				cv.put("devicetoken", contact.devicetoken);
				cv.put("headimguri", contact.headimguri);
				cv.put("section_name", contact.sectionName);
				cv.put("contact_id", contact.contactid);
				cv.put("search_section", contact.searchSection);
				
				Debug.i(TAG, "insertFriend number="+contact.dalverixPhone+" name="+contact.name+" email="+contact.email+
					    " signature="+contact.signature+" devicetoken="+contact.devicetoken
					    +" headimguri="+contact.headimguri);
				synchronized (FRIEND) {
					contentResolver.insert(uri, cv);
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(cursor != null){
				cursor.close();
			}
		}
	}
    public void updateOrInsertFriend(ContentResolver contentResolver,Contact contact){
    	
    	//更新字段
		try {
			// The row is matched by contact.dalverixPhone. Every column but isfavorite is
			// overwritten.
			Uri updateUri = Uri.withAppendedPath(Uri.parse("content://cc.calravo.contentprovider.ChatMsgProvider"), "friend/number/"+contact.dalverixPhone);
			ContentValues cv = new ContentValues();
			cv.put("number", contact.dalverixPhone);
			cv.put("name", contact.name);
			cv.put("email", contact.email);
			cv.put("signature", contact.signature);
			cv.put("devicetoken", contact.devicetoken);
			cv.put("headimguri", contact.headimguri);
			cv.put("section_name", contact.sectionName);
			cv.put("contact_id", contact.contactid);
			cv.put("search_section", contact.searchSection);
			// Only an update is sent, never an insert, so this call changes only rows that already
			// match the number.
			synchronized (FRIEND) {
				contentResolver.update(updateUri,cv, null, null);
			}
			Debug.i(TAG, " updateOrInsertFriend ");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
	}
	/**
	 * 根据号码判断好友是否存在
	 */
	public boolean isExistFriend(ContentResolver contentResolver,String number){
		
		Cursor cursor = null;
		try {
			Uri isExistFriendUri = Uri.withAppendedPath(Uri.parse("content://cc.calravo.contentprovider.ChatMsgProvider"), "friend/number/"+number);
			synchronized (FRIEND) {
				// Projects only number because just the row count matters; any match gives true,
				// while no match or a failure gives false.
				cursor = contentResolver.query(isExistFriendUri, new String[]{"number"}, null, null, null);
			}
			int numCount = cursor.getCount();
			if(numCount > 0){
				return true;
			}	
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(cursor != null){
				cursor.close();
			}
		}
		return false;
	}
	/**
	 * 获取好友号码列表
	 */
	public List<String> getFriendNumbers(ContentResolver contentResolver){
		List<String> friNumbers = null;
		Cursor cursor = null;
		try {
			Uri friendsQueryUri = Uri.withAppendedPath(Uri.parse("content://cc.calravo.contentprovider.ChatMsgProvider"), "friends");
			synchronized(FRIEND){
				cursor = contentResolver.query(friendsQueryUri, new String[]{"number"}, null, null, null);
			}
			int count = cursor.getCount();
			// The list is created only when rows exist, so zero friends or a failed query yields
			// null rather than an empty list.
			if(count > 0){
				friNumbers = new ArrayList<String>();
				/* 遍历结果集 */
				while(cursor.moveToNext()){
					friNumbers.add(cursor.getString(0));
				}	
			}
			Debug.i(TAG, " getFriendNumbers count="+count);
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(cursor != null){
				cursor.close();
			}
		}
		return friNumbers;
	}
	/**
	 * 更新好友
	 */
	public void updateFriendByNumber(ContentResolver contentResolver,String number,Contact contact){
		try {
			Debug.i(TAG, " updateFriendByNumber ");
			// Only email, signature, devicetoken, headimguri and section_name are changed.
			Uri updateUri = Uri.withAppendedPath(Uri.parse("content://cc.calravo.contentprovider.ChatMsgProvider"), "friend/number/"+number);
			ContentValues cv = new ContentValues();
			cv.put("email", contact.email);
			cv.put("signature", contact.signature);
			cv.put("devicetoken", contact.devicetoken);
			cv.put("headimguri", contact.headimguri);
			cv.put("section_name", contact.sectionName);
			// The row is found by the number argument, not by contact.dalverixPhone, and this
			// update runs without the FRIEND lock that the other friend writes take.
			contentResolver.update(updateUri,cv, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 从friend表中删除好友的信息
	 **/
	public void deleteFriendByNumber(ContentResolver contentResolver,String number){
		try {
			Debug.i(TAG, " deleteFavorites ");
			// Removes the whole friend row, favorite flag included, whereas deleteFavorites only
			// resets isfavorite and keeps the row.
			Uri deleteUri = Uri.withAppendedPath(Uri.parse("content://cc.calravo.contentprovider.ChatMsgProvider"), "friend/number/"+number);
	    	synchronized (FRIEND) {
	    		contentResolver.delete(deleteUri,null,null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    
  	}
    
	/**
	 * 从favorite列表中删除好友
	 */
	public void deleteFavorites(ContentResolver contentResolver,String number){
		try {
			Debug.i(TAG, " deleteFavorites ");
			Uri updateUri = Uri.withAppendedPath(Uri.parse("content://cc.calravo.contentprovider.ChatMsgProvider"), "friend/number/"+number);
			ContentValues cv = new ContentValues();
			// Sets isfavorite to 0 on the rows matching the number, the same change updateFavorite
			// makes when passed false.
			cv.put("isfavorite", 0);
	    	synchronized (FRIEND) {
	    		contentResolver.update(updateUri,cv,null,null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    
  	}
	/**
	 * 根据号码判断好友是否已经加入收藏夹
	 */
	public boolean isFavorites(ContentResolver contentResolver,String number){
		Cursor cursor = null;
		try {
			Uri favoriteUri = Uri.withAppendedPath(Uri.parse("content://cc.calravo.contentprovider.ChatMsgProvider"), "friend/number/"+number);
			synchronized(FRIEND){
				cursor = contentResolver.query(favoriteUri, new String[]{"isfavorite"}, null, null, null);
			}
			int count = cursor.getCount();
			if(count > 0){
				List<Contact> contacts = new ArrayList<Contact>();
			}
			int isfavorite = 0;
			// With several matches only the last row's flag counts, and the result is true only
			// when it equals exactly 1, so a stored 0 or 2, or no row at all, gives false.
			while(cursor.moveToNext()){
				isfavorite = cursor.getInt(0);
			}
			if(isfavorite == 1)
				return true;
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(cursor != null){
				cursor.close();
			}
		}
		return false;
	}
	/**
	 * 查询收藏的好友
	 */
	public List<Contact> queryFavorites(ContentResolver contentResolver){
		List<Contact> contacts = null;
		Cursor cursor = null;
		try {
			// The friend/favorites/1 path selects favorites; as with queryFriends, the result is
			// null when empty or on failure.
			Uri favoritesUri = Uri.withAppendedPath(Uri.parse("content://cc.calravo.contentprovider.ChatMsgProvider"), "friend/favorites/1");
			synchronized(FRIEND){
				cursor = contentResolver.query(favoritesUri, null, null, null, null);
			}
			int count = cursor.getCount();
			if(count > 0){
				contacts = new ArrayList<Contact>();
			}
			while(cursor.moveToNext()){
				Contact contact = new Contact();
				contact.dalverixPhone = cursor.getString(1);
				contact.name = cursor.getString(2);
				contact.email = cursor.getString(3);
				contact.signature = cursor.getString(4);
				contact.devicetoken = cursor.getString(5);
				contact.isFavorite = cursor.getInt(6);
				contact.headimguri = cursor.getString(7);
				contact.sectionName = cursor.getString(8);
				// Index 10 (search_section) is not read here, so searchSection keeps whatever new
				// Contact() set.
				contact.contactid = cursor.getInt(9);
				contact.type = 1;
				Debug.i(TAG, "number="+contact.dalverixPhone+" name="+contact.name+" email="+contact.email+
					    " signature="+contact.signature+" devicetoken="+contact.devicetoken
					    +" headimguri="+contact.headimguri);
				contacts.add(contact);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(cursor != null){
				cursor.close();
			}
		}
		return contacts;
		
	}
	
	public Cursor getFavoriteCursor(ContentResolver contentResolver){
		Debug.i(TAG, " getFavoriteCursor ");
		// Uses the same path as queryFavorites but hands the open cursor to the caller, who must
		// close it; failures propagate.
		Uri favoritesUri = Uri.withAppendedPath(Uri.parse("content://cc.calravo.contentprovider.ChatMsgProvider"), "friend/favorites/1");
		Cursor cursor;
		synchronized(FRIEND){
			cursor = contentResolver.query(favoritesUri, null, null, null, null);
		}
		return cursor;
	}
	
	/**
	 * 更新好友的收藏状态
	 */
	public void updateFavorite(ContentResolver contentResolver,String dalveRixPhone,boolean isFavorite){
		
		//更新字段
		try {
			Debug.i(TAG, " updateFavorite ");
			Uri favoriteUri = Uri.withAppendedPath(Uri.parse("content://cc.calravo.contentprovider.ChatMsgProvider"), "friend/number/"+dalveRixPhone);
			ContentValues cv = new ContentValues();
			// true maps to 1 and false to 0, matching the exact value that isFavorites tests for.
			if(isFavorite)
				cv.put("isfavorite", 1);
			else
				cv.put("isfavorite", 0);
			synchronized(FRIEND){
				contentResolver.update(favoriteUri,cv, null, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    
    
}
