/*
 * Wraps the chat message content provider so callers can store, read, update and delete messages
 * and chat summaries without building URIs themselves. Each provider method builds a URI from one
 * fixed authority plus a path naming the chat number and, where needed, a message uuid or msg id,
 * then makes a single ContentResolver call. getInstance hands out one shared instance, and the
 * synchronized methods lock on it, so those calls run one at a time. Each provider method catches
 * any exception and only prints its stack trace, so callers see a failure only as a null, empty or
 * partial result, or as a silent no-op.
 */
package cc.calravo.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import cc.calravo.bean.ChatMessage;
import cc.calravo.bean.Msg;
import cc.calravo.util.Debug;

import java.util.ArrayList;
import java.util.List;

public class MsgChatManager {
    private final String TAG = MsgChatManager.class.getSimpleName();

    /**
     * Created on the first getInstance call and kept in this static field afterwards.
     */
    private static MsgChatManager instance;

    /**
     * Private so that instances only come from getInstance.
     */
    private MsgChatManager() {

    }

    public static MsgChatManager getInstance() {
        if (instance == null) {
            instance = new MsgChatManager();
        }
        return instance;
    }

    /**
     * Inserts one row at the number-scoped message URI. The column names written here (img_status,
     * msg_id, msg_status, msg_progress) are the ones the update methods below change later, and
     * the put order matches the positions the query methods read back.
     */
    public synchronized void insertMsg(ContentResolver contentResolver, Msg msg, String searchSection) {
        Uri messageInserUri = Uri.withAppendedPath(Uri.parse("content://cc.calravo.contentprovider.ChatMsgProvider"), "message/number/" + msg.number);
        try {
            ContentValues contentVal = new ContentValues();
            contentVal.put("number", msg.number);
            contentVal.put("name", msg.name);
            contentVal.put("msg", msg.content);
            contentVal.put("date", msg.date);
            contentVal.put("type", msg.type);
            contentVal.put("direction", msg.direction);
            contentVal.put("msg_id", msg.messageId);
            contentVal.put("msg_status", msg.msgStatus);
            contentVal.put("msg_progress", msg.msgProgress);
            contentVal.put("msg_uuid", msg.msgUUID);
            contentVal.put("img_status", msg.imgStatus);
            contentVal.put("search_section", searchSection);
            contentResolver.insert(messageInserUri, contentVal);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns each row of the chats URI into a ChatMessage. The list is created only when the cursor
     * has rows, so an empty provider yields null rather than an empty list, and a read error
     * yields null or the rows read so far; callers must check for null.
     */
    public synchronized List<ChatMessage> queryAllChats(ContentResolver contentResolver) {
        Uri chatQueryUri = Uri.withAppendedPath(Uri.parse("content://cc.calravo.contentprovider.ChatMsgProvider"), "chats");
        Cursor cursor = null;
        List<ChatMessage> chatMsgs = null;
        try {
            cursor = contentResolver.query(chatQueryUri, null, null, null, null);
            int size = cursor.getCount();
            if (cursor != null && size > 0) {
                chatMsgs = new ArrayList<ChatMessage>();
            }
            // Puts the cursor on the first row before the loop. The loop then advances once per
            // row, so it runs exactly getCount times: with 3 chats it reads rows 0, 1 and 2.
            if (!cursor.isFirst()) {
                cursor.moveToFirst();
            }
            Debug.i(TAG," number moveToFirst="+cursor.moveToFirst());
            for (int i = 0; i < size; i++) {
                // Columns are read by position from 1 to 5, and index 0 is skipped. The provider's
                // chats columns must therefore keep this order to fill number, name, last message,
                // last date and search section correctly.
                String number = cursor.getString(1);
                String name = cursor.getString(2);
                String last_msg = cursor.getString(3);
                String last_date = cursor.getString(4);
                String searchSection = cursor.getString(5);
                ChatMessage chatMsg = new ChatMessage(number, name, last_msg, last_date,searchSection);

                chatMsgs.add(chatMsg);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return chatMsgs;
    }


    /**
     * Returns the messages stored under number, in the provider's default order. The list is
     * created only after the query returns. A failing query gives null, a chat with no rows gives
     * an empty list, and an error partway through gives the messages read so far.
     */
    public List<Msg> queryAllMessageByNumber(ContentResolver contentResolver, String number) {
        List<Msg> msgs = null;

        Uri messageQueryUri = Uri.withAppendedPath(Uri.parse("content://cc.calravo.contentprovider.ChatMsgProvider"), "message/number/" + number);
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(messageQueryUri, null, null, null, null);
            msgs = new ArrayList<Msg>();
            // A fresh cursor sits before the first row, so moveToNext alone visits each row once.
            // No separate moveToFirst is needed.
            while (cursor.moveToNext()) {
                // Positions 1 to 11 are read in the same order as the keys insertMsg writes, from
                // number through img_status. The provider's column order must match, or fields
                // land in the wrong Msg slots.
                String num = cursor.getString(1);
                String name = cursor.getString(2);
                String strMsg = cursor.getString(3);
                String date = cursor.getString(4);
                int type = cursor.getInt(5);
                int direction = cursor.getInt(6);
                String msgId =cursor.getString(7);
                String msgStatus =cursor.getString(8);
                double msgProgress =cursor.getDouble(9);
                String uuid =cursor.getString(10);
                String imgStatus =cursor.getString(11);
                Debug.i(TAG,"queryAllMessageByNumber num="+num+"  status="+msgStatus+"  uuid="+uuid);

                Msg msg = new Msg(num, name, strMsg, date, type,direction,msgId,msgStatus,msgProgress,uuid,imgStatus);

                msgs.add(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return msgs;
    }

    /**
     * Queries the number's messages sorted by date descending and converts only the first row. The
     * result is the newest message, or null when the chat has no rows or the query fails.
     */
    public Msg queryLastMessageByNumber(ContentResolver contentResolver, String number) {
        Uri messageQueryUri = Uri.withAppendedPath(Uri.parse("content://cc.calravo.contentprovider.ChatMsgProvider"), "message/number/" + number);
        Msg msg = null;
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(messageQueryUri, null, null, null, "date DESC");
            // Do we have anything for this chat? If so, get last message for
            // this chat!
            if (cursor.moveToFirst()) {
                String name = cursor.getString(2);
                String strMsg = cursor.getString(3);
                String date = cursor.getString(4);
                int type = cursor.getInt(5);
                int direction = cursor.getInt(6);
                String msgId =cursor.getString(7);
                String msgStatus =cursor.getString(8);
                double msgProgress =cursor.getDouble(9);
                String uuid =cursor.getString(10);
                String imgStatus =cursor.getString(11);
                // The number argument is passed through instead of reading column 1, so the
                // returned Msg carries exactly what the caller asked for.
                msg = new Msg(number, name, strMsg, date, type,direction,msgId,msgStatus,msgProgress,uuid,imgStatus);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return msg;
    }

    /**
     * Sets img_status and msg_id together on the row the path names by chat number and uuid.
     * updatePicMessageReceiveStatus makes the same call but leaves msg_id unchanged.
     */
    public synchronized void updatePicMessageReceive(ContentResolver contentResolver, String number, String uuid, String status, String messageid) {
        Uri messageUpdateUri = Uri.withAppendedPath(Uri.parse("content://cc.calravo.contentprovider.ChatMsgProvider"), "message/number/" + number + "/uuid/"+uuid);

        try {
            ContentValues initialValues = new ContentValues();
            initialValues.put("img_status", status);
            initialValues.put("msg_id",messageid);
            contentResolver.update(messageUpdateUri, initialValues, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void updatePicMessageReceiveStatus(ContentResolver contentResolver, String number, String uuid, String status) {
        Uri messageUpdateUri = Uri.withAppendedPath(Uri.parse("content://cc.calravo.contentprovider.ChatMsgProvider"), "message/number/" + number + "/uuid/"+uuid);

        try {
            ContentValues initialValues = new ContentValues();
            initialValues.put("img_status", status);
            contentResolver.update(messageUpdateUri, initialValues, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the uuid-based updates, this path puts the msg id after a fixed number segment.
     * Callers therefore need only msgId to change msg_status.
     */
    public synchronized void updateMessageSendStatus(ContentResolver contentResolver, String msgId, String status) {
        Uri messageUpdateUri = Uri.withAppendedPath(Uri.parse("content://cc.calravo.contentprovider.ChatMsgProvider"), "message/number/00/msgid/" + msgId);
        try {
            ContentValues initialValues = new ContentValues();
            Debug.e(TAG,"aaaaaaaaaaaaaaaaaaaaaaaa    msgId="+msgId+" status="+status);
            initialValues.put("msg_status", status);
            contentResolver.update(messageUpdateUri, initialValues, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores progress as msg_progress. The query methods read that column back with getDouble at
     * position 9.
     */
    public void updateMessageSendImagePro(ContentResolver contentResolver, String number, String uuid, double progress) {
        Uri messageUpdateUri = Uri.withAppendedPath(Uri.parse("content://cc.calravo.contentprovider.ChatMsgProvider"), "message/number/" + number + "/uuid/"+uuid);

        try {
            ContentValues initialValues = new ContentValues();
            initialValues.put("msg_progress", progress);
            contentResolver.update(messageUpdateUri, initialValues, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The delete paths mirror the update paths: chat number plus msgid here, and chat number plus
     * uuid in deleteMsgByUUId.
     */
    public void deleteMsgByMsgId(ContentResolver contentResolver, String number, String msgid) {
        Uri deleteUri = Uri.withAppendedPath(Uri.parse("content://cc.calravo.contentprovider.ChatMsgProvider"), "message/number/" + number + "/msgid/" + msgid);
        try {
            contentResolver.delete(deleteUri, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void deleteMsgByUUId(ContentResolver contentResolver, String number, String uuid) {
        Uri deleteUri = Uri.withAppendedPath(Uri.parse("content://cc.calravo.contentprovider.ChatMsgProvider"), "message/number/" + number + "/uuid/" + uuid);
        try {
            contentResolver.delete(deleteUri, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the singular chat path with a number. deleteChats instead sends a delete with no
     * selection to the plural chats path, which is the same path queryAllChats reads.
     */
    public void deleteChatByNumber(ContentResolver resolver, String number) {
        Uri deleteUri = Uri.withAppendedPath(Uri.parse("content://cc.calravo.contentprovider.ChatMsgProvider"), "chat/number/" + number);
        try {
            resolver.delete(deleteUri, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void deleteChats(ContentResolver resolver) {
        Uri deleteUri = Uri.withAppendedPath(Uri.parse("content://cc.calravo.contentprovider.ChatMsgProvider"), "chats");
        try {
            resolver.delete(deleteUri, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
