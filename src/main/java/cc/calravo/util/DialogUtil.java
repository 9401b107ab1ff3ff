/*
 * Builds the app's dialogs and popups in two kinds: custom TipDialog and plain Dialog layouts
 * themed with app styles, and standard AlertDialog confirmations. generateDialog,
 * showLoadingDialog and the AlertDialog helpers show the dialog before returning it
 * (showConfirmDialog only with a non-null context). generateLoadingDialog, initTakeAndPhoto and
 * showMsPopupTip only build it and leave showing to the caller. Button texts come from
 * R.string.confirm and R.string.cancle unless the caller passes its own.
 */
package cc.calravo.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface.OnClickListener;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import cc.calravo.R;
import cc.calravo.listener.OnCancelListener;
import cc.calravo.listener.OnConfirmListener;
import cc.calravo.ui.appWidget.TipDialog;

public class DialogUtil {
  
	/*
	 * 通用提示框
	 */
	public static Dialog generateDialog(Context context,
			OnConfirmListener onConfirmListener,
			OnCancelListener onCancelListener) {

		// Shown first, then given its button texts and listeners; this variant sets no content
		// text, unlike the overload below.
		TipDialog tipDialog = new TipDialog(context, R.style.shareDialog);
		tipDialog.show();
		tipDialog.setCancelBtnName(context.getString(R.string.cancle));
		tipDialog.setConfirmBtnName(context.getString(R.string.confirm));
		tipDialog.setCancelListener(onCancelListener);
		tipDialog.setConfirmListener(onConfirmListener);
		return tipDialog;
	}
	
	/*
	 * 通用提示框
	 */
	public static Dialog generateDialog(Context context,
			OnConfirmListener onConfirmListener,
			OnCancelListener onCancelListener, String content) {

		TipDialog tipDialog = new TipDialog(context, R.style.shareDialog);
		tipDialog.show();
		tipDialog.setContent(content);
		tipDialog.setCancelBtnName(context.getString(R.string.cancle));
		tipDialog.setConfirmBtnName(context.getString(R.string.confirm));
		tipDialog.setCancelListener(onCancelListener);
		tipDialog.setConfirmListener(onConfirmListener);
		return tipDialog;
	}
	
	/*
	 * 创建等待框,样式跟一般提示框一样
	 */
	public static Dialog generateLoadingDialog(Context context){
		// Built but not shown; it uses the same shareDialog style as generateDialog, while
		// showLoadingDialog uses its own theme and layout and shows at once.
		Dialog dialog = new Dialog(context,R.style.shareDialog);
		dialog.setContentView(R.layout.dialog_waiting);
		return dialog;
	}
	
	/*
	 * 显示等待框
	 */
	public static Dialog showLoadingDialog(Context context){
		Dialog dialog = new Dialog(context, R.style.myLoadingDialogTheme);
		dialog.setContentView(R.layout.dialog_loading);
		dialog.show();
		return dialog;
	}
	
	/*
	 * 生成拍照选择框
	 */
	public static Dialog initTakeAndPhoto(Context context, int layout) {

		// 实例化底部Dialog
		Dialog dialog = new Dialog(context, R.style.headDialog);
		dialog.setContentView(layout);

		Window dialogWindow = dialog.getWindow();

		WindowManager.LayoutParams params = dialogWindow.getAttributes();
		dialogWindow.setGravity(Gravity.BOTTOM);
		// The context must be an Activity, otherwise this cast throws ClassCastException.
		Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
		params.width = display.getWidth(); // 宽度为屏幕宽度
		// Full screen width and 35% of the height, e.g. a 1920 px tall screen gives (int) 672.0 =
		// 672 px, anchored to the bottom edge by the gravity above.
		params.height = (int) (display.getHeight() * 0.35); // 高度为屏幕高度的0.35

		dialogWindow.setAttributes(params);

		return dialog;
	}
	
	/*
	 * 显示文字提示的弹窗
	 */
	public static PopupWindow showMsPopupTip(Context context,String ms){
		
		View convertView =  LayoutInflater.from(context).inflate(R.layout.item_popms,null);
		// Sized to its content and not yet displayed; the caller positions and shows it.
		PopupWindow popupWindow = new PopupWindow(convertView,LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		TextView tvMs = (TextView) convertView.findViewById(R.id.tv_msnum);
		tvMs.setText(ms);

		popupWindow.setTouchable(true);
		popupWindow.setBackgroundDrawable(null);
		// Not focusable, so the window underneath keeps input focus while the tip is up.
		popupWindow.setFocusable(false);
		
		return popupWindow;
	}
   
   /**
	 * Show information , Confirm and cancel Dialog
	 */
	public static Dialog showConfirmDialog(Context context, String title,
			String message, OnClickListener listener) {
	    Dialog dialog = null;
		// A null context yields null instead of a dialog, so callers must check the result before
		// using it.
		if (context != null) {
			// The cancel button has no listener; an AlertDialog button dismisses the dialog on
			// click anyway.
			Builder builder = new AlertDialog.Builder(context).setMessage(
					message).setPositiveButton(
					context.getString(R.string.confirm), listener).setNegativeButton(
					context.getString(R.string.cancle), null).setTitle(title).setMessage(
					message);
			dialog = builder.show();
		}
		return dialog;
	}
   
	/**
	 * show tip dialog
	 */
	public static Dialog showTipDialog(Context context,
			String title, String message) {
		// Needs a non-null context; only showConfirmDialog checks for null.
		Builder builder = new AlertDialog.Builder(context)
				.setMessage(message).setTitle(title)
				.setMessage(message).setPositiveButton(context.getString(R.string.confirm), null);
		return builder.show();
	}
   
	/**
	 * Information , Confirm and cancel Dialog
	 */
	public static Dialog showConfirmAndCancelDialog(Context context, String title,
			String message, OnClickListener listener) {
		Builder builder = new AlertDialog.Builder(context).setMessage(
				message).setPositiveButton(
				context.getString(R.string.confirm), listener).setNegativeButton(
				context.getString(R.string.cancle), null).setTitle(title);
		return builder.show();
	}
	
	/**
	 * Information dialog with custom positive and negative buttons
	 */
	public static Dialog showConfirmAndCancelDialog(Context context,String title, String tip, String posiStr,
			String negativeStr, OnClickListener positiveListener,  OnClickListener negativeListener) {
		// The caller supplies both button texts and listeners; a null listener on either button
		// just dismisses the dialog.
		Builder builder = new AlertDialog.Builder(context).setMessage(
				tip).setPositiveButton(
				posiStr, positiveListener).setNegativeButton(
				negativeStr, negativeListener).setTitle(title);
		return builder.show();
	}
	
}
