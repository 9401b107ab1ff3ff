/*
 * Shows the user's name, signature, number line, head image and a completion bar, and switches
 * between that display and an edit form in the same layout. The constructor inflates the layout
 * and sizes the bar. initView binds the child views, and setHeadImage fills them from saved
 * preferences and a head image file. show refreshes the display from a MoreUserMsg. The edit
 * button and the head-image dialog forward to listeners that the host registers. motifyUserInfo
 * sends edited values through RPCService and opens waitDialog, which modify(success) closes before
 * it saves the name and signature.
 */
package cc.calravo.ui.appWidget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.calravo.R;
import cc.calravo.bean.MoreUserMsg;
import cc.calravo.preference.SettingSharedPreference;
import cc.calravo.service.RPCService;
import cc.calravo.ui.activity.SplashFirstAcitivity;
import cc.calravo.util.Constants;
import cc.calravo.util.Debug;
import cc.calravo.util.DialogUtil;
import cc.calravo.util.UIUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import net.dalverix.rpc.impl.UserInfoImpl;

/**
 * 底部用户信息列表中部局
 * 
 */
public class UserMessageView extends RelativeLayout {
    /**该通知的ID*/
    public static final int NOTIFICATION_ID = 11;
    /**
     * Kept for string resources, preferences and dialog creation in every later method.
     */
    private Context context;
    /**头像ImageView*/
    private ImageView ivHead;
    /**用户名*/
    private TextView tvName;
    /**个人签名*/
    private TextView tvSignature;
    /**编辑图片按钮*/
    private Button btnEdit;
    /**完成提示*/
    private TextView tvPro;
    /**完成百分比图片*/
    private ImageView ivPro;
    /**编辑布局*/
    private LinearLayout linear;
    /**编辑用户名*/
    private EditText etName;
    /**编辑签名*/
    private EditText etSignature;
    /**DalveRixID*/
    private TextView tvDalveRixID;
    /**点击头像提示*/
    private TextView tvHead;
    /**要设置的头像*/
    private Bitmap bitmap;
    /**
     * The three dialog buttons are looked up only when initDialog first builds the dialog, so they
     * stay null until the head image is clicked in edit mode.
     */
    private Button btnPhoto;
    private Button btnPicture;
    private Button btnHeadCancle;
    private Dialog dialog;

    /**百分比总长度*/
    private int progressWidth;
    /**百分比*/
    private int progress;
    private boolean isSetHeadImage;
    /**进度显示底部局*/
    private RelativeLayout relativePro;
    /**
     * Bound to the same view id as relativePro, so both fields refer to one view.
     */
    private RelativeLayout relative;
    /**完成百分比*/
    private TextView tvProgressText;
    /**编辑按钮点击事件*/
    private OnBtnEditClickListener onBtnEditClickListener;
    /**修改进度等待框*/
    public Dialog waitDialog;
    /**点击照相事件*/
    private OnPhotoListener onPhotoListener;
    /**点击相册查看事件*/
    private OnPictureViewListener onPictureViewListener;
    /**
     * Passes null attributes so that inflation and setup happen only in the two-argument
     * constructor.
     */
    public UserMessageView(Context context) {
        this(context, null);
    }

    public UserMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_usermessage, this, true);
        // The full bar width is the screen width less two 10dp margins converted by
        // UIUtils.dip2px; setWindowWidth can replace it later.
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        progressWidth = screenWidth - (UIUtils.dip2px(getContext(), 10) * 2);
        // Must follow the inflate call, because findViewById only finds children that have already
        // been inflated into this layout.
        initView();
    }

    private void initView() {
        ivHead = (ImageView) findViewById(R.id.iv_head);
        tvName = (TextView) findViewById(R.id.tv_user_name);
        tvSignature = (TextView) findViewById(R.id.tv_user_signature);
        btnEdit = (Button) findViewById(R.id.btn_edit);
        tvPro = (TextView) findViewById(R.id.tv_progress_message);
        relativePro = (RelativeLayout) findViewById(R.id.relative_pro);
        ivPro = (ImageView) findViewById(R.id.iv_progress);
        linear = (LinearLayout) findViewById(R.id.linear_edit);
        etName = (EditText) findViewById(R.id.et_name);
        etSignature = (EditText) findViewById(R.id.et_signature);
        tvDalveRixID = (TextView) findViewById(R.id.tv_user_bet_number);
        tvHead = (TextView) findViewById(R.id.tv_head);
        btnEdit.setOnClickListener(new OnEditBtnClickListener());
        relative = (RelativeLayout) findViewById(R.id.relative_pro);
        tvProgressText = (TextView) findViewById(R.id.tv_progress);
        // Runs last because it writes into the views bound just above.
        setHeadImage();
    }
    
    /**在服务回到后，设置用户信息*/
    public void show(MoreUserMsg entity) {
        // The score is 33 for a name, plus 34 for a signature that is set and differs from the
        // default text, before any image share is added.
        if (TextUtils.isEmpty(entity.username)) {
            tvName.setText("");
            progress = 0;
        } else {
            tvName.setText(entity.username);
            progress = 33;
        }
        if (TextUtils.isEmpty(entity.signature)) {
            tvSignature.setText(context.getString(R.string.sign_default));
        } else if (!context.getString(R.string.sign_default).equals(
                entity.signature)) {
            tvSignature.setText(entity.signature);
            progress += 34;
        }
        // Drops the first three characters of the number, so entity.number must be non-null and at
        // least three characters long or substring throws.
        String num = entity.number.substring(3);
        tvDalveRixID.setText("(MEET+:" + num + ")");
        // Without image data the bar shows only the text share, and the current head image is left
        // in place.
        if (entity.len == 0 || entity.imageData == null) {
            setProgressPercent(progress);
            return;
        }
        // Adds the image share: 67 becomes 100, 33 or 34 becomes 67, and any other value becomes 33.
        if (progress == 67) {
            progress = 100;
        } else if (progress == 33 || progress == 34) {
            progress = 67;
        } else {
            progress = 33;
        }
        setProgressPercent(progress);
        // The decode length comes from entity.len, so imageData must hold at least that many
        // bytes.
        int imageSize = (int) entity.len;
        isSetHeadImage = true;
        // Kept in the field so recycleBitmap can release it; BitmapFactory returns null for
        // undecodable bytes, which clears the ImageView.
        bitmap = BitmapFactory.decodeByteArray(entity.imageData, 0, imageSize);
        ivHead.setImageBitmap(bitmap);
    }
    
    /**
     * 设置头像
     */
    private void setHeadImage() {
        // Seeds the display from cached preferences before any service data arrives; each key
        // falls back to an empty string.
        SettingSharedPreference sp = SettingSharedPreference
                .getSharedPreferenceUtils();
        String name = sp.getDate(context, "USER_NAME", "");
        String singture = sp.getDate(context, "USER_SINGTURE", "");
        int pro = 0;
        Debug.e("MORE", "name=" + name + " singture=" + singture);
        if (!TextUtils.isEmpty(name)) {
            tvName.setText(name);
            pro = 33;
        } else {
            tvName.setText("");
        }
        if (!TextUtils.isEmpty(singture)) {
            tvSignature.setText(singture);
            pro += 34;
        } else {
            tvSignature.setText(context.getString(R.string.sign_default));
        }
        String num = sp.getDate(context, "USER_PHONE", "");
        tvDalveRixID.setText("(MEET+:" + num + ")");
        // The bar first shows the text share, for example 33 with a name but no signature, or 67
        // with both.
        setProgressPercent(pro);
        // When UIUtils.getSDPath gives null, the head image keeps its layout default and the bar
        // keeps the text share.
        File sdFile = UIUtils.getSDPath();
        if (sdFile != null) {
            File file = new File(sdFile, "/CalraVo/headImage/imageHead.png");
            if (file.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
                if (bitmap != null) {
                    ivHead.setImageBitmap(bitmap);
                    isSetHeadImage = true;
                    // A decodable saved image sets the bar to 100 whatever the name and signature
                    // scored.
                    setProgressPercent(100);
                } else {
                    ivHead.setImageResource(R.drawable.ic_def_pic);
                }
            } else {
                ivHead.setImageResource(R.drawable.ic_def_pic);
            }
        }
    }

    /**修改回调，成功时保存用户信息*/
    public void modify(boolean success) {
        // Closes the loading dialog opened by motifyUserInfo; clearing the field turns a repeated
        // call into a no-op for the dialog.
        if (waitDialog != null) {
            waitDialog.dismiss();
        }
        waitDialog = null;
        if (success) {
            // Reads the display views because motifyUserInfo already copied the edited values into
            // them before sending.
            String signture = tvSignature.getText().toString();
            String name = tvName.getText().toString();
            Debug.e("MORE", "modify  name=" + name + " signture=" + signture);
            SettingSharedPreference sp = SettingSharedPreference
                    .getSharedPreferenceUtils();
            sp.saveDate(context, "USER_NAME", name);
            if (!context.getString(R.string.sign_default).equals(
                    tvSignature.getText())) {
                sp.saveDate(context, "USER_SINGTURE", signture);
            }
        }
    }

    /**设置百分比总长*/
    public void setWindowWidth(int width) {
        // Only changes the width used by later setProgressPercent calls; the bar already drawn
        // keeps its size.
        this.progressWidth = width;
    }

    /**提示用户信息百分数设置*/
    private void setProgressPercent(int percent) {
        // Integer arithmetic truncates: with a 1020px bar and 67 percent, 1020 * 67 = 68340, and
        // 68340 / 100 = 683px.
        int width = (progressWidth * percent) / 100;
        // Fresh LayoutParams carry no positioning rules, so any rules set on ivPro in the layout
        // file are dropped.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                width, RelativeLayout.LayoutParams.WRAP_CONTENT);
        ivPro.setLayoutParams(params);
        tvProgressText.setText(context.getString(R.string.compelete) + percent
                + "%");
    }

    /**隐藏基本信息布局，显示编辑布局*/
    public void hideMessageLayout() {
        tvName.setVisibility(View.GONE);
        tvSignature.setVisibility(View.GONE);
        btnEdit.setVisibility(View.GONE);
        tvPro.setVisibility(View.GONE);
        relativePro.setVisibility(View.GONE);
        linear.setVisibility(View.VISIBLE);
        tvDalveRixID.setVisibility(View.GONE);
        tvHead.setVisibility(View.VISIBLE);
        // The head image takes clicks only in edit mode; showMessageLayout removes this listener
        // again.
        ivHead.setOnClickListener(new OnHeadImageClickListener());
        String name = tvName.getText().toString();
        String singnature = tvSignature.getText().toString();
        // Copies the displayed values into the edit fields and moves each cursor to the end of its
        // text.
        etName.setText(name);
        etSignature.setText(singnature);
        etName.setSelection(tvName.length());
        etSignature.setSelection(singnature.length());
    }

    /**反回基本布局*/
    public void showMessageLayout() {
        tvName.setVisibility(View.VISIBLE);
        tvSignature.setVisibility(View.VISIBLE);
        btnEdit.setVisibility(View.VISIBLE);
        tvPro.setVisibility(View.VISIBLE);
        relativePro.setVisibility(View.VISIBLE);
        ivHead.setOnClickListener(null);
        // INVISIBLE rather than GONE keeps the edit form's space in the layout while it is hidden.
        linear.setVisibility(View.INVISIBLE);
        tvDalveRixID.setVisibility(View.VISIBLE);
        tvHead.setVisibility(View.GONE);
    }
    
    /**检测提交的名称是否合法*/
    public boolean checkUserName() {
        if (etName != null) {
            String name = etName.getText().toString();
            if (!TextUtils.isEmpty(name)) {
                return true;
            }
        }
        return false;
    }

    /**修改用户信息*/
    public void motifyUserInfo(Bitmap bitmap) {
        String myNumber = "";
        myNumber = SettingSharedPreference.getSharedPreferenceUtils().getDate(
                context, "USER_PHONE", "");
        String deviceId = SettingSharedPreference.getSharedPreferenceUtils()
                .getDate(context, SplashFirstAcitivity.REG_ID, "");
        // The stored registration id is prefixed with Constants.DEVICE_PRIX to form the device
        // token.
        deviceId = Constants.DEVICE_PRIX + deviceId;
        try {
            String name = etName.getText().toString();
            String signture = etSignature.getText().toString();
            byte[] headImageData = null;
            UserInfoImpl userInfo = new UserInfoImpl();
            userInfo.setUserName(name);
            userInfo.setSignature(signture);
            int imageLen = 0;
            if (bitmap != null) {
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value of 100 is ignored by Bitmap.compress.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                headImageData = os.toByteArray();
                try {
                    os.close();
                    os = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                imageLen = headImageData == null ? 0 : headImageData.length;
                userInfo.setHeadImageData(headImageData);
                userInfo.setImageDataLen(imageLen);
            }
            userInfo.setAllowOfflineRequest(true);
            userInfo.setDeviceToken(deviceId);
            // The stored phone number is sent as both the email and the number.
            userInfo.setEmail(myNumber);
            userInfo.setNumber(myNumber);
            // The display is updated before the server answers; modify(true) later saves these
            // values.
            tvName.setText(name);
            tvSignature.setText(signture);
            // The score is not reset here. A name sets 33, a custom signature sets 67, and an
            // image adds 33. Name, signature and image give 67 + 33 = 100. When the name is empty,
            // the earlier value of progress is kept.
            if (!TextUtils.isEmpty(name)) {
                progress = 33;
            }
            if (TextUtils.isEmpty(signture)) {
                tvSignature.setText(context.getString(R.string.sign_default));
            } else if (!context.getString(R.string.sign_default).equals(
                    signture)) {
                progress = 67;
            }
            if (imageLen != 0) {
                progress += 33;
            }
            setProgressPercent(progress);
            // After the request is sent, a loading dialog is stored in waitDialog so that modify
            // can dismiss it.
            RPCService.instance().getDalveRixRPC()
                    .ChangeUserInfo(myNumber, userInfo);
            waitDialog = DialogUtil.showLoadingDialog(context);
            waitDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            UIUtils.showToast(context, getResources()
                    .getString(R.string.modify_f));
        }
    }

    /**设置头像*/
    public void setHeadBitmap(Bitmap bitmap) {
        ivHead.setImageBitmap(bitmap);
    }
    
    /**隐藏弹出框*/
    public void hideDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**初始化资源*/
    private void initDialog() {
        dialog = DialogUtil.initTakeAndPhoto(context, R.layout.view_dialog_head);
        btnPhoto = (Button) dialog.findViewById(R.id.btn_photo);
        btnPicture = (Button) dialog.findViewById(R.id.btn_picture);
        btnHeadCancle = (Button) dialog.findViewById(R.id.btn_image_cancle);
        OnDialogBtnClickListener dialogBtnListener = new OnDialogBtnClickListener();
        btnHeadCancle.setOnClickListener(dialogBtnListener);
        btnPicture.setOnClickListener(dialogBtnListener);
        btnPhoto.setOnClickListener(dialogBtnListener);
        dialog.show();
    }
    
    /**释放位图*/
    public void recycleBitmap(){
        if(bitmap!=null){
            bitmap.recycle();
        }
    }
    /**编辑图片按钮点击回调*/
    private class OnEditBtnClickListener implements OnClickListener {
        /**
         * The edit-button listener must be registered before the first click; otherwise this call
         * throws a NullPointerException.
         */
        public void onClick(View v) {
            hideMessageLayout();
            onBtnEditClickListener.onBtnEditClick();
        }
    }

    public void setOnBtnEditClickListener(OnBtnEditClickListener onBtnEditClickListener){
        this.onBtnEditClickListener=onBtnEditClickListener;
    }
    /**编辑用户信息回调*/
    public interface OnBtnEditClickListener {
        public void onBtnEditClick();
    }
    /**头像点击监听*/
    private class OnHeadImageClickListener implements OnClickListener {
        public void onClick(View v) {
            if (dialog == null) {
                initDialog();
            } else {
                dialog.show();
            }
        }
    }
    
    
    /**编辑界面头像点击监听*/
    private class OnDialogBtnClickListener implements OnClickListener {
        /**
         * Compares by identity against the dialog's buttons. The photo and picture listeners must
         * be set before their buttons are pressed.
         */
        public void onClick(View v) {
            if (v == btnPhoto) {
                onPhotoListener.onPhoto();
            } else if (v == btnPicture) {
                onPictureViewListener.onPictureView();
            } else if (v == btnHeadCancle) {
                hideDialog();
            }
        }

    }
    
    public void setOnPhotoListener(OnPhotoListener onPhotoListener){
        this.onPhotoListener=onPhotoListener;
    }
    /**拍照监听*/
    public interface OnPhotoListener{
        public void onPhoto();
    }
    public void setOnPictureViewListener(OnPictureViewListener onPictureViewListener){
        this.onPictureViewListener=onPictureViewListener;
    }
    /**查看相册监听*/
    public interface OnPictureViewListener{
        public void onPictureView();
    }
}
