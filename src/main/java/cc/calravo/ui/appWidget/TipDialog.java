/*
 * A message dialog with confirm and cancel buttons. The constructor inflates the layout and looks
 * up the views, so every setter works before show(). onClick serves both buttons.
 */
package cc.calravo.ui.appWidget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cc.calravo.R;

/**
 * Confirm/cancel dialog. Its views exist from construction, so the setters work before or after
 * show(). Either button closes the dialog and then calls its listener, if any.
 */
public class TipDialog extends Dialog implements View.OnClickListener {

	private TextView tvContent;
	private Button btnCancel;
	private Button btnConfirm;
	// Fully qualified: inside a Dialog the simple name OnCancelListener means
	// DialogInterface.OnCancelListener.
	private cc.calravo.listener.OnCancelListener cancelListener;
	private cc.calravo.listener.OnConfirmListener confirmListener;

	/**
	 * theme is the style resource handed to Dialog.
	 */
	public TipDialog(Context context, int theme) {
		super(context, theme);
		setContentView(R.layout.dialog_tip);
		tvContent = (TextView) findViewById(R.id.tv_tip_content);
		btnCancel = (Button) findViewById(R.id.btn_tip_cancel);
		btnConfirm = (Button) findViewById(R.id.btn_tip_confirm);
		btnCancel.setOnClickListener(this);
		// Only these two buttons are wired to onClick.
		btnConfirm.setOnClickListener(this);
	}

	public void setContent(String content) {
		tvContent.setText(content);
	}

	public void setCancelBtnName(String name) {
		btnCancel.setText(name);
	}

	public void setConfirmBtnName(String name) {
		btnConfirm.setText(name);
	}

	public void setCancelListener(cc.calravo.listener.OnCancelListener cancelListener) {
		this.cancelListener = cancelListener;
	}

	public void setConfirmListener(cc.calravo.listener.OnConfirmListener confirmListener) {
		this.confirmListener = confirmListener;
	}

	@Override
	public void onClick(View v) {
		// The dialog is already dismissed by the time either listener runs.
		dismiss();
		if (v == btnConfirm) {
			if (confirmListener != null) {
				confirmListener.doConfirm();
			}
		} else if (v == btnCancel) {
			if (cancelListener != null) {
				cancelListener.doCancel();
			}
		}
	}
}
