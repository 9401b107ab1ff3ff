/*
 * Compound button that inflates a text-and-icon layout and swaps the icon, background and text
 * color while a finger is down. A tap toggles it between a normal look and a selected look, then
 * notifies the ClickListener. A press held 500 ms without moving more than 20 pixels fires the
 * view's long click instead. The touch handler, the delayed LongClickRun and the set...State
 * methods share the icon and color fields, so calling a state method also changes what later
 * touches show.
 */
package cc.calravo.ui.appWidget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.calravo.R;

public class CustomButton extends LinearLayout {
	private boolean isMove = false;
	TextView tvName;
	ImageView ivPic;
	int text_res, ic_press, ic_normal, bg_press, bg_normal,ic_gray;
	float textSize;
	private LongClickRun longClickRun;
	private final int LONGTIME = 500;
	/**
	 * Counts pending long-press checks. It rises on each down and falls when a check is cancelled
	 * or runs, so a check fires only when no newer one is still pending.
	 */
	private int clickCount = 0;

	private int x = 0;
	private int y = 0;
	/**
	 * Working copies read by touch handling. setPressState points icNormal and colorNormal at the
	 * pressed values, so the selected look survives release after a drag or long press.
	 */
	private int icPress;
	private int icNormal;
	private int bgPress;
	private int bgNormal;
	private int colorPress;
	private int colorNormal;
	private int bg_gray;
	private boolean isClick = false;
	/**
	 * Read by performClick: false means the next click shows the normal look, true the selected
	 * look. It starts false, so the first click shows normal and the second shows selected.
	 */
	private boolean isChange = false;
	/**
	 * When true, onTouchEvent ignores every event but still consumes it.
	 */
	private boolean isUnable = false;
	private boolean isLongClick = false;

	public CustomButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray array = context.obtainStyledAttributes(attrs,
				R.styleable.mybutton);
		text_res = array.getResourceId(R.styleable.mybutton_mb0_text,0);
		ic_press = array.getResourceId(R.styleable.mybutton_mb1_pressedIcon, 0);
		ic_normal = array.getResourceId(R.styleable.mybutton_mb2_normalIcon, 0);
		ic_gray = array.getResourceId(R.styleable.mybutton_mb3_grayIcon, 0);
		bg_press = array.getResourceId(R.styleable.mybutton_mb4_pressedBackground, 0);
		bg_normal = array.getResourceId(R.styleable.mybutton_mb5_normalBackground, 0);
		textSize = array.getDimension(R.styleable.mybutton_mb6_textSize, 0);
		icPress = ic_press;
		icNormal = ic_normal;
		colorPress = R.color.black;
		colorNormal = R.color.white;
		bgPress = bg_press;
		bgNormal = bg_normal;
		init(context);

	}

	public CustomButton(Context context) {
		super(context);
		colorPress = R.color.black;
		colorNormal = R.color.white;
		init(context);
	}

	public void init(Context context) {
		LayoutInflater.from(context).inflate(R.layout.layout_custom_btn, this);
		tvName = (TextView) findViewById(R.id.tv_mute);
		ivPic = (ImageView) findViewById(R.id.iv_mute);

		// A zero id means the text attribute was absent or the one-argument constructor was used,
		// so the label is hidden.
		if (text_res > 0) {
			tvName.setText(text_res);
			if (textSize > 0) {
				tvName.setTextSize(textSize);
			}
		} else {
			tvName.setVisibility(View.GONE);
		}
		ivPic.setImageResource(icNormal);
		setBackgroundResource(bgNormal);

	}

	public boolean onTouchEvent(MotionEvent event) {
		if (!isUnable) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				x = (int) event.getX();
				y = (int) event.getY();
				tvName.setTextColor(getResources().getColor(colorPress));
				ivPic.setImageResource(icPress);
				setBackgroundResource(bgPress);

				// Example: a down raises clickCount to 1. If no up or large move arrives within
				// 500 ms, LongClickRun lowers it to 0 and fires the long click.
				clickCount++;
				if (longClickRun == null) {
					longClickRun = new LongClickRun();
				}
				postDelayed(longClickRun, LONGTIME);

				break;
			case MotionEvent.ACTION_UP:
				// Released before the long press fired: the pending check is dropped and its count
				// undone. A new runnable is created on the next down.
				if (isLongClick == false) {

					if (longClickRun != null) {
						removeCallbacks(longClickRun);
						clickCount--;
						longClickRun = null;
					}

				}
				// A long press or drag only restores the released look. A plain tap goes through
				// performClick, which applies the toggled look itself.
				if (isLongClick || isMove) {

					tvName.setTextColor(getResources().getColor(colorNormal));
					ivPic.setImageResource(icNormal);
					setBackgroundResource(bgNormal);
				} else {
					performClick();
				}
				x = 0;
				y = 0;
				isMove = false;
				isLongClick = false;

				break;
			case MotionEvent.ACTION_MOVE:

				// Distance is measured from the down point, truncated to whole pixels. For
				// example, a down at (10,10) and a move to (31,10) exceeds 20 and counts as a
				// drag.
				if (Math.abs(event.getX() - x) > 20
						|| Math.abs(event.getY() - y) > 20) {
					isMove = true;

					if (longClickRun != null) {
						removeCallbacks(longClickRun);
						clickCount--;
						longClickRun = null;
					}

				}
				break;
			}
		}
		// Returns true in every case so the view keeps receiving the rest of the gesture, even
		// when disabled.
		return true;
	}

	public void setImageWAH() {
		if (ivPic != null) {
		    ivPic.setScaleType(ImageView.ScaleType.FIT_XY);
		}
	}

	@Override
	public boolean performClick() {
		if (isChange) {
			setPressState();
		} else {
			setNormalState();
		}

		isChange = !isChange;
		if (clickListener != null)
			clickListener.onclick();
		return true;
	}
	
	public void setPressState(){
		tvName.setTextColor(getResources().getColor(R.color.blue));
		ivPic.setImageResource(ic_press);
		setBackgroundResource(bg_press);
		
		icPress = ic_press;
		icNormal = ic_press;
		colorPress = R.color.blue;
		colorNormal = R.color.blue;
	}

	public void setNormalState() {
		tvName.setTextColor(getResources().getColor(R.color.white));
		ivPic.setImageResource(ic_normal);
		setBackgroundResource(bg_normal);
		
		icPress = ic_press;
		icNormal = ic_normal;
		colorPress = R.color.blue;
		colorNormal = R.color.white;
	}

	/**
	 * Shows the gray icon and leaves the background as it is; setUnable pairs this with isUnable
	 * so touches stop changing it.
	 */
	public void setUnableState() {
		tvName.setTextColor(getResources().getColor(R.color.white));
		ivPic.setImageResource(ic_gray);
		
		icPress = ic_press;
		icNormal = ic_normal;
		colorPress = R.color.blue;
		colorNormal = R.color.white;
	}

	class LongClickRun implements Runnable {

		@Override
		public void run() {
			clickCount--;
			// Fires only if no drag happened and this is the last outstanding check. Setting
			// isLongClick makes the coming up skip performClick.
			if (!isMove && clickCount <= 0) {
				performLongClick();
				isLongClick = true;
			}
		}

	}

	public void setUnable(boolean unable) {
		if (unable) {
			isUnable = true;
			setUnableState();
		} else {
			isUnable = false;
			setNormalState();
		}
	}

	public interface ClickListener {
		void onclick();
	}

	public ClickListener clickListener;

	public void setClickListener(ClickListener clickListener) {
		this.clickListener = clickListener;
	}
}
