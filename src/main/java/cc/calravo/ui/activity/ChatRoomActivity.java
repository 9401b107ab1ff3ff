/*
 * Shows the chat history with one contact, sends text through the SIP engine and pictures through
 * an RPC media upload, and records each sent message in the chat content provider. The list is
 * driven by the provider: sending inserts a row through MsgChatManager, MsgObserver re-queries
 * that number's messages into the shared msgs list, and the adapter is notified. Pictures come
 * from the camera (request 1001) or the gallery (request 1002); takePic or choicePic must first
 * set uuid, which onActivityResult then uses to name the copy under /CalraVo/headImage/ and the
 * uploaded resource. Delete mode shows a bottom bar as a separate window through WindowManager,
 * runs the deletion on a worker thread, and the main-thread handler refreshes the list afterwards.
 * The msgs list is touched by doRemoveItem and the observer under a lock on MessageAdapter.class.
 */
package cc.calravo.ui.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cc.calravo.R;
import cc.calravo.adapter.MessageAdapter;
import cc.calravo.bean.Contact;
import cc.calravo.bean.Msg;
import cc.calravo.db.MsgChatManager;
import cc.calravo.service.PhoneService;
import cc.calravo.service.RPCService;
import cc.calravo.util.BitmapUtil;
import cc.calravo.util.Constants;
import cc.calravo.util.Debug;
import cc.calravo.util.DialogUtil;
import cc.calravo.util.MethodUtil;
import cc.calravo.util.UIUtils;

import java.io.File;
import java.util.List;

import net.dalverix.rpc.DalveRixRPC;
import net.dalverix.rpc.ChatMediaResource;
import net.dalverix.rpc.impl.ChatMediaResourceImpl;

public class ChatRoomActivity extends BaseActivity implements View.OnClickListener {
    private final String TAG = ChatRoomActivity.class.getSimpleName();
    private ImageView btnEnter;
    private ImageView ivTakePic;
    private EditText etInputMsg;
    private Button btnShortMsg;
    private Button btnCall;
    private Button btnVideo;
    private TextView tvRoomName;
    private Button btnPic;
    private Button btnPhoto;
    private Button btnPicCancel;
    private Dialog takeDialog;
    private Button btnInfo;
    private Button btnEdit;
    private ListView lvChat;
    private MessageAdapter msgAdapter;
    private MsgObserver msgObserver;
    private Contact contact;
    private View headerView;
    private String targetNum;
    /**
     * Search text stored with every inserted message row: the contact's searchSection, or else the
     * display name joined to the phone with Constants.SEARCH_SPLID.
     */
    String searchSectoin;
    /**
     * Value of the CALLEDSTART extra, -1 when absent; 304 picks the shortmsg label in init.
     */
    private int openedFrom;
    /**
     * The observer clears and refills this same instance rather than assigning a new list, so the
     * adapter built from it in init keeps the instance it was given.
     */
    private List<Msg> msgs;
    public static final String IMAGE_UNSPECIFIED = "image/*";
    private final int TAKE_PICTURE_FROM_CARMER = 0x40;
    private Dialog tipDialog;
    /**
     * Camera output file on external storage named after uuid; set by takePic and read back in
     * onActivityResult for request 1001.
     */
    private File tempFile;
    private Dialog waitDialog;
    /**
     * Bytes of the last captured or picked picture as returned by BitmapUtil; null stops
     * onActivityResult before anything is stored or sent.
     */
    byte[] bytes;
    /**
     * Id from the RPC CreateUUID call that names both the stored image file and the uploaded media
     * resource, so it must be set before the camera or gallery result arrives.
     */
    private String uuid;
    File imgFile = null;
    /**
     * Bottom delete bar, inflated once in showDeleteView and then added to and removed from wm as
     * delete mode toggles.
     */
    View popView = null;
    View view;
    WindowManager wm;
    /**
     * Message code posted by the doDeleteItem worker thread once the adapter deletion has finished
     * or failed.
     */
    private final int DELETE_ITEMS = 0x14;
    ImageButton ivDelete;
    /**
     * Built in a field initialiser while the activity is constructed on the main thread, so
     * handleMessage runs there and may touch views that the worker thread must not.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DELETE_ITEMS:
                    if (waitDialog != null && waitDialog.isShowing()) {
                        waitDialog.dismiss();
                    }
                    if (msgAdapter != null) {
                        if (msgAdapter.getCount() > 0) {
                            lvChat.setSelection(msgAdapter.getCount() - 1);
                        }
                        msgAdapter.notifyDataSetChanged();
                    }
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        Debug.i(TAG, "ChatRoom");
        Intent intent = getIntent();
        openedFrom = intent.getIntExtra("CALLEDSTART", -1);
        contact = (Contact) intent.getSerializableExtra("SELECT_ITEM");
        targetNum = contact.dalverixPhone;

        init();
        msgObserver = new MsgObserver();
        getContentResolver().registerContentObserver(
                Uri.parse("content://cc.calravo.contentprovider.ChatMsgProvider/message/number/"),
                true, msgObserver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (msgObserver != null) {
            getContentResolver().unregisterContentObserver(msgObserver);
        }
    }

    /**
     * The header is added before setAdapter below, the order that older ListView versions require.
     */
    private void init() {
        lvChat = (ListView) findViewById(R.id.lv_chat);
        initHead();
        lvChat.addHeaderView(headerView);
        tvRoomName = (TextView) findViewById(R.id.tv_title);

        // Example: a contact with an empty name and phone P is titled P and gets searchSectoin P +
        // SEARCH_SPLID + P.
        if (contact != null) {
            String name = null;
            if (!TextUtils.isEmpty(contact.name)) {
                name = contact.name;
            } else {
                name = contact.dalverixPhone;
            }
            tvRoomName.setText(name);

            if (!TextUtils.isEmpty(contact.searchSection)) {
                searchSectoin = contact.searchSection;
            } else {
                searchSectoin = name + Constants.SEARCH_SPLID
                        + contact.dalverixPhone;
            }
        } else {
            searchSectoin = targetNum;
        }
        btnShortMsg = (Button) findViewById(R.id.btn_shortmsg);
        btnCall = (Button) findViewById(R.id.btn_free);
        btnVideo = (Button) findViewById(R.id.btn_free_video);
        btnEnter = (ImageView) findViewById(R.id.btn_enter);
        ivTakePic = (ImageView) findViewById(R.id.iv_takepic);
        etInputMsg = (EditText) findViewById(R.id.et_inputmsg);

        btnShortMsg.setOnClickListener(this);
        btnCall.setOnClickListener(this);
        btnVideo.setOnClickListener(this);
        etInputMsg.setOnClickListener(this);
        btnEnter.setOnClickListener(this);
        ivTakePic.setOnClickListener(this);
        // If the query returns null no adapter is set here, and MsgObserver creates one on the
        // first provider change.
        msgs = MsgChatManager.getInstance().queryAllMessageByNumber(
                getContentResolver(), contact.dalverixPhone);
        if (msgs != null) {
            msgAdapter = new MessageAdapter(ChatRoomActivity.this, msgs,
                    lvChat);
            lvChat.setAdapter(msgAdapter);
            // Scrolls to the newest message.
            lvChat.setSelection(msgAdapter.getCount() - 1);
        }

        if (openedFrom == 304) {
            btnShortMsg.setText(R.string.shortmsg);
        } else {
            btnShortMsg.setText(R.string.btn_back);
        }
    }

    /**
     * The header's info and edit buttons are both routed to onClick.
     */
    private void initHead() {
        headerView = LayoutInflater.from(this).inflate(
                R.layout.item_chatroom_header, null);
        btnInfo = (Button) headerView.findViewById(R.id.btn_info);
        btnEdit = (Button) headerView.findViewById(R.id.btn_edit);
        btnInfo.setOnClickListener(this);
        btnEdit.setOnClickListener(this);
    }

    /**
     * Only edits the in-memory list, under the same lock the observer holds while refilling it;
     * the provider and the adapter are not touched here.
     */
    public void doRemoveItem(Msg msg) {
        synchronized (MessageAdapter.class) {
            if (msgs != null) {
                msgs.remove(msg);
            }
            return;
        }
    }

    public void refreshData() {

    }

    @Override
    public void onClick(View v) {
        // The photo, picture and cancel cases belong to the picture dialog, whose buttons are
        // bound to this listener in initTakePicDialog.
        switch (v.getId()) {
            case R.id.btn_shortmsg:
                // Both branches finish the activity; openedFrom only changes the label set in init.
                if (openedFrom == 304) {
                    goToShortMsg();
                } else {
                    goToShortMsg();
                }
                break;
            case R.id.btn_free:
                goToFreeCall();
                break;
            case R.id.btn_free_video:
                goToFreeVideoCall();
                break;
            case R.id.iv_takepic:
                initTakePicDialog();
                break;
            case R.id.btn_enter:
                sendMessage();
                break;
            case R.id.btn_edit:
                enditContact();
                break;
            case R.id.btn_info:
                goToContactInfo();
                break;
            case R.id.btn_photo:
                takePic();
                break;
            case R.id.btn_picture:
                choicePic();
                break;
            case R.id.btn_image_cancle:
                cancelTakeDailog();
                break;
            default:
                break;
        }
    }

    /**
     * A new dialog is built on every call and its three buttons are rebound; the reference is kept
     * so cancel, back and onActivityResult can dismiss it.
     */
    private void initTakePicDialog() {
        takeDialog = DialogUtil.initTakeAndPhoto(this,
                R.layout.view_dialog_head);
        btnPhoto = (Button) takeDialog.findViewById(R.id.btn_photo);
        btnPic = (Button) takeDialog.findViewById(R.id.btn_picture);
        btnPicCancel = (Button) takeDialog.findViewById(R.id.btn_image_cancle);
        btnPhoto.setOnClickListener(this);
        btnPic.setOnClickListener(this);
        btnPicCancel.setOnClickListener(this);
        takeDialog.show();
    }

    /**
     * Toggles delete mode based on whether the bottom bar is currently on screen.
     */
    private void enditContact() {
        if (isShown()) {
            closeDeleteView();
        } else {
            showDeleteView();
        }
    }

    // 拍照（方法一）
    private void takePic() {
        File sdDir = UIUtils.getSDPath();
        if (sdDir == null) {
            Toast.makeText(this, R.string.nosdcard, Toast.LENGTH_SHORT).show();

        } else {
            // A fresh uuid names the temp file, and onActivityResult reuses it for the stored
            // copy.
            DalveRixRPC rpc = RPCService.instance().getDalveRixRPC();
            uuid = rpc.CreateUUID();
            tempFile = new File(Environment.getExternalStorageDirectory(), uuid
                    + ".jpg");
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // EXTRA_OUTPUT makes the camera write the full image into tempFile rather than return
            // it in the result intent.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
            List<ResolveInfo> activities = getPackageManager().queryIntentActivities(
                    intent, 0);
            // The camera is launched when an activity resolves the intent.
            if (activities.size() > 0) {
                // Request code 1001 selects the camera branch in onActivityResult.
                startActivityForResult(intent, 1001);
            }
        }
    }

    // 从相册选择图片（方法二）
    private void choicePic() {
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                IMAGE_UNSPECIFIED);

        File sdDir = UIUtils.getSDPath();

        // Folder for the stored copies, created ahead of time; a failed mkdirs is only printed and
        // the picker still opens.
        String myPath = sdDir.getPath() + "/CalraVo/headImage/";
        DalveRixRPC rpc = RPCService.instance().getDalveRixRPC();
        if (rpc == null) {
            Debug.e("ChatRoomActivity", "rpc 无效！");
        } else {
            // Set before picking so the result handler can name the copy with it.
            uuid = rpc.CreateUUID();
            File imagePath = new File(myPath);
            if (!imagePath.exists()) {
                if (imagePath.mkdirs()) {
                    System.out.println("imagePath: " + myPath);
                } else {
                    System.out.println("路径创建失败");
                }
            }

            List<ResolveInfo> activities = getPackageManager()
                    .queryIntentActivities(intent, 0);
            // With more than one matching gallery app a chooser is shown; otherwise the intent
            // starts directly, both with request code 1002.
            if (activities.size() > 1) {
                startActivityForResult(Intent.createChooser(intent, "Open with"), 1002);
            } else {
                startActivityForResult(intent, 1002);
            }

        }
    }

    /**
     * Dropping the reference makes the next picture click build a fresh dialog.
     */
    private void cancelTakeDailog() {
        if (takeDialog != null && takeDialog.isShowing()) {
            takeDialog.dismiss();
            takeDialog = null;
        }
    }

    // 选择头像，拍照
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Debug.i(TAG, "onActivityResult resultCode=" + resultCode);
        if (resultCode == RESULT_OK) {
            // 如果照相成功
            if (requestCode == 1001) {

                if (tempFile != null && tempFile.exists()) {

                    Debug.i(TAG, "onActivityResult 拍照="
                            + tempFile.toString());
                }

                // The copy goes under the external storage folder /CalraVo/headImage/, created if
                // missing.
                File file = new File(Environment.getExternalStorageDirectory(),
                        "/CalraVo/headImage/");

                if (file != null && !file.exists()) {
                    file.mkdirs();
                }

                imgFile = new File(file, uuid + ".jpg");

                // Bytes are produced from the captured file with imgFile as the second argument; a
                // null result is handled after the branch.
                bytes = BitmapUtil.getInstance().getBytesFromFile(tempFile,
                        imgFile);

            } else if (requestCode == 1002) {
                // No result intent means there is no picked image, so nothing is stored or sent.
                if (data == null) {
                    return;
                }
                Cursor cursor = null;
                try {
                    Uri selectedImage = data.getData();
                    String path = selectedImage.getPath();
                    String filePath = null;
                    // file: URIs carry the path directly; other URIs are resolved through the
                    // MediaStore DATA column.
                    if ("file".equals(selectedImage.getScheme())) {
                        filePath = path;
                    } else {
                        String[] filePathColumn = { MediaStore.Images.Media.DATA };
                        cursor = getContentResolver()
                                .query(selectedImage, filePathColumn, null,
                                        null, null);
                        cursor.moveToFirst();

                        int columnIndex = cursor
                                .getColumnIndex(filePathColumn[0]);
                        filePath = cursor.getString(columnIndex);
                    }

                    File picRPath = new File(filePath);
                    File file = new File(
                            Environment.getExternalStorageDirectory(),
                            "/CalraVo/headImage/");

                    if (file != null && !file.exists()) {
                        file.mkdirs();
                    }

                    imgFile = new File(file, uuid + ".jpg");

                    bytes = BitmapUtil.getInstance().getBytesFromFile(picRPath,
                            imgFile);

                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
            // A picture that could not be read is neither stored nor sent.
            if (bytes == null) {
                return;
            }
            // Stored path is relative to external storage and matches imgFile, e.g.
            // /CalraVo/headImage/<uuid>.jpg.
            String imagePath = "/CalraVo/headImage/" + uuid + ".jpg";
            String date = UIUtils.formatCurrentData();
            Msg msg = new Msg(contact.dalverixPhone, contact.name, imagePath,
                    date, 1, 1, "", "", 0.0, uuid, "0");
            // The row is inserted before the upload, and sendPicMessage swallows its own errors,
            // so the picture appears in the list whether or not the upload succeeds.
            MsgChatManager.getInstance().insertMsg(getContentResolver(), msg,
                    searchSectoin);

            sendPicMessage(contact.dalverixPhone, bytes, date);

            // The dialog is only dismissed after a successful result.
            if (takeDialog != null && takeDialog.isShowing()) {
                takeDialog.dismiss();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (takeDialog != null && takeDialog.isShowing()) {
                takeDialog.dismiss();
                takeDialog = null;
            } else {
                finish();
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Finishing returns to the previous screen; the caller's openedFrom does not change this.
     */
    private void goToShortMsg() {
        finish();
    }

    private void goToFreeCall() {
        String peer_caller = contact.dalverixPhone;
        MethodUtil.goToCall(this, peer_caller, 22);
    }

    /**
     * If MakeCall throws, the video screen is never opened, since that call comes second in the
     * try block.
     */
    private void goToFreeVideoCall() {
        String peer_caller = contact.dalverixPhone;
        try {
            PhoneService.getSipEngine().MakeCall(peer_caller, true);
            MethodUtil.goToVedioCall(this, peer_caller, 36);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * ContactDetailActivity hands the KEY_CONTACT_BUNDLE bundle to its fragment as arguments, so
     * the contact arrives there under KEY_CONTACT.
     */
    private void goToContactInfo() {
        Intent intent = new Intent(this, ContactDetailActivity.class);
        Bundle data = new Bundle();
        data.putSerializable("KEY_CONTACT", contact);
        intent.putExtra("KEY_CONTACT_BUNDLE", data);
        startActivity(intent);
    }

    /**
     * Input is cleared before the length check, so an empty send just clears the box. The id
     * returned by SendTextMessage is stored in the inserted row, and the observer then displays
     * it.
     */
    public void sendMessage() {
        String strMsg = null;
        if (etInputMsg != null) {
            strMsg = etInputMsg.getText().toString();
        }
        etInputMsg.setText("");
        if (strMsg != null && strMsg.length() != 0) {
            String msgId = PhoneService.getSipEngine().SendTextMessage(
                    targetNum, strMsg);
            String date = UIUtils.formatCurrentData();
            Debug.i(TAG, " targetNum=" + targetNum + "   msg= " + msgId);

            Msg msg = new Msg(contact.dalverixPhone, contact.name, strMsg, date,
                    0, 1, msgId, "0", 0.0, msgId, "0");

            MsgChatManager.getInstance().insertMsg(getContentResolver(), msg,
                    searchSectoin);
        }
    }

    /**
     * Uploads through PutMediaResource under the field uuid, not a parameter. The date keeps
     * everything before its last space, e.g. "d t" becomes "d". A date with no space makes
     * substring throw, and the catch then skips the upload.
     */
    public void sendPicMessage(String number, byte[] bytes, String date) {
        try {
            DalveRixRPC bcRpc = RPCService.instance().getDalveRixRPC();
            ChatMediaResource media_resource = new ChatMediaResourceImpl();
            String newDate = date.substring(0, date.lastIndexOf(" "));
            media_resource.setDate(newDate);
            media_resource.setUUID(uuid);
            media_resource.setType(0);
            media_resource.setImageData(bytes);
            bcRpc.PutMediaResource(number, uuid, newDate, media_resource);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds popView as a full-width window 50dp high at the bottom of the screen. It is not
     * focusable, so key events such as back still reach the activity. popView must not already be
     * attached, which showDeleteView checks.
     */
    private void generateDeleteView() {
        if (wm == null) {
            wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        }
        WindowManager.LayoutParams wlp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                UIUtils.dip2px(this, 50.0F), WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.RGBA_8888);
        wlp.gravity = Gravity.BOTTOM;
        wm.addView(popView, wlp);

        initDeleteBtn();
    }

    /**
     * The listener is set again each time the bar is shown. Confirming shows the loading dialog,
     * starts the background delete and closes the bar at once; the list refresh comes later
     * through the handler.
     */
    private void initDeleteBtn() {
        if (popView != null) {
            ivDelete = (ImageButton) popView.findViewById(R.id.iv_delete);
        }
        ivDelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                tipDialog = DialogUtil.showConfirmAndCancelDialog(
                        ChatRoomActivity.this,
                        null,
                        getResources().getString(
                                R.string.tipdelete),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                if (tipDialog != null) {
                                    tipDialog.dismiss();
                                }
                                // The loading dialog is created once and reused; the handler
                                // dismisses it on DELETE_ITEMS.
                                if (waitDialog == null) {
                                    waitDialog = DialogUtil
                                            .showLoadingDialog(ChatRoomActivity.this);
                                }
                                waitDialog.show();

                                doDeleteItem();

                                closeDeleteView();
                            }
                        });

            }
        });

    }

    /**
     * deleteChoiceItems runs off the UI thread. DELETE_ITEMS is posted whether it returns or
     * throws, so the loading dialog is dismissed in both cases.
     */
    public void doDeleteItem() {
        new Thread() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.what = DELETE_ITEMS;
                try {
                    if (msgAdapter != null) {
                        msgAdapter.deleteChoiceItems();
                    }
                    handler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendMessage(msg);
                }

            }
        }.start();
    }

    /**
     * Puts the adapter in delete status and attaches the bar; the isShown check keeps it from
     * being added twice.
     */
    public void showDeleteView() {

        if (msgAdapter != null) {
            msgAdapter.showDeleteStatus(true);
        }

        if (popView == null) {
            popView = LayoutInflater.from(this).inflate(
                    R.layout.pop_bottom_delete, null);
        }

        if (!popView.isShown()) {
            generateDeleteView();
        }

    }

    /**
     * True only when popView exists and View.isShown reports it attached and visible.
     */
    public boolean isShown() {
        boolean isShown = false;
        if (popView != null) {
            isShown = popView.isShown();
        }
        return isShown;
    }

    /**
     * Leaves delete status unconditionally, but removes the window only while it is shown. popView
     * is kept for the next showDeleteView.
     */
    public void closeDeleteView() {
        if (msgAdapter != null) {
            msgAdapter.showDeleteStatus(false);
        }
        if (isShown()) {
            if (wm == null) {
                wm = (WindowManager) this
                        .getSystemService(Context.WINDOW_SERVICE);
            }
            if (popView != null) {
                wm.removeView(popView);
            }
        }
    }

    /**
     * The Handler is created in the constructor, called from onCreate on the main thread, so
     * onChange is delivered there and may update views.
     */
    class MsgObserver extends ContentObserver {

        public MsgObserver() {
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            Debug.i(TAG, "onChange(boolean selfChange, Uri uri) ");
            List<Msg> newMsg = MsgChatManager.getInstance()
                    .queryAllMessageByNumber(getContentResolver(),
                            contact.dalverixPhone);
            synchronized (MessageAdapter.class) {
                if (msgs != null) {
                    msgs.clear();
                    msgs.addAll(newMsg);
                }
                if (msgAdapter == null) {
                    msgAdapter = new MessageAdapter(ChatRoomActivity.this,
                            msgs, lvChat);
                    lvChat.setAdapter(msgAdapter);
                    if (msgAdapter.getCount() > 0) {
                        lvChat.setSelection(msgAdapter.getCount() - 1);
                    }
                }
            }
            msgAdapter.notifyDataSetChanged();
        }

        @SuppressLint("NewApi")
        @Override
        public void onChange(boolean selfChange) {
            onChange(selfChange, null);
        }

    }

    /**
     * Repeats the camera tail of onActivityResult on its own thread: it reads the bytes, inserts
     * the row and uploads.
     */
    class SendThread extends Thread {
        @Override
        public void run() {

            bytes = BitmapUtil.getInstance().getBytesFromFile(tempFile,
                    imgFile);

            String imagePath = "/CalraVo/headImage/" + uuid + ".jpg";
            String date = UIUtils.formatCurrentData();
            Msg msg = new Msg(contact.dalverixPhone, contact.name, imagePath,
                    date, 1, 1, "", "", 0.0, uuid, "0");
            MsgChatManager.getInstance().insertMsg(getContentResolver(), msg,
                    searchSectoin);

            sendPicMessage(contact.dalverixPhone, bytes, date);
        }
    }

}
