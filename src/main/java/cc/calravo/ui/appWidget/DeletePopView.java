/*
 * Shows a full-width delete bar at the bottom of the window through WindowManager and forwards
 * taps on its button to a DeletePopViewListener. The layout is inflated once in the constructor.
 * generateDeleteView attaches it and wires the button, and closeDelPopView detaches it. isShow
 * tracks whether the bar is currently attached.
 */
package cc.calravo.ui.appWidget;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import cc.calravo.R;
import cc.calravo.util.UIUtils;

public class DeletePopView {
	WindowManager wm;
	View popView = null;
	ImageButton ivDelete;
	private boolean isShow = false;
	private DeletePopViewListener delPopViewListener;

	public DeletePopView(Activity mActivity) {

		popView = LayoutInflater.from(mActivity).inflate(
				R.layout.pop_bottom_delete, null);

	}

	public void generateDeleteView(Context context) {
		if (wm == null)
			wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

		// Bar height is 50 dp converted to pixels. FLAG_NOT_FOCUSABLE leaves key input with the
		// window underneath.
		WindowManager.LayoutParams wlp = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT,
				UIUtils.dip2px(context,50),
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
						| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.RGBA_8888);

		wlp.gravity = Gravity.BOTTOM;

		wm.addView(popView, wlp);

		initDeleteBtn();

		isShow = true;
	}

	private void initDeleteBtn() {
		if (popView != null)
			ivDelete = (ImageButton) popView.findViewById(R.id.iv_delete);

		ivDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The listener is read at tap time, so it may be set before or after the bar is
				// shown.
				if (delPopViewListener != null)
					delPopViewListener.doDelete();
			}
		});
	}

	public boolean isShow() {
		return isShow;
	}

	public void closeDelPopView() {
		// Does nothing unless generateDeleteView has attached the bar and it has not been removed
		// since.
		if (wm != null && isShow == true) {

			wm.removeView(popView);
			isShow = false;
		}
	}

	public void setDeleteListener(DeletePopViewListener listener) {
		this.delPopViewListener = listener;
	}

	public interface DeletePopViewListener {
		public void doDelete();
	}
}
