/*
 * Draws a 4-by-3 phone dial pad on one View and reports key presses through OnKeyPadClickListener.
 * init sizes everything from the display metrics, loads the background and pressed-key bitmaps,
 * builds one hit Rect per key and measures each key's digit and letter text. onDraw then paints
 * the background, the highlight for chosePos and the labels. onTouchEvent hit-tests the down point
 * against the Rects, sets chosePos, plays a sound and sends the digit to the listener; for one key
 * it also schedules a delayed long-click callback that a 10 px move or the release cancels. Key
 * indices run row by row, so rects, nums, keyNums and keyWords share one index.
 */
package cc.calravo.ui.appWidget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import cc.calravo.R;
import cc.calravo.listener.OnKeyPadClickListener;
import cc.calravo.util.Debug;
import cc.calravo.util.PlaySoundPool;
import cc.calravo.util.UIUtils;

import java.util.ArrayList;
import java.util.List;

public class KeyPad extends View {
	private final String TAG = KeyPad.class.getSimpleName();
	public int screenWidth;
	public int screenHeight;
	public final int srcScreenWidth = 480;
	/**
	 * Reference height that the view height is scaled from in initData.
	 */
	public final float srcScreenHeight = 800f;
	public int viewHeight;
	private int bgHeight;
	public Bitmap btPress;
	public int btPressWidth;
	public int btPressHeight;
	private int bgWidth;
	private Bitmap btBackGround;
	public Paint btPaint;
	public int tabHeight;
	public int tabWidth;
	public int KEY_COUNTS = 12; // 0-11 共12个按键
	public int KEY_NUM_SIZE = 0; // 数字所占大小
	public int KEY_WORD_SIZE = 0; // 字母所占大小
	public int KEY_VALUE_SIZE = 0;
	public int ROWCOUNT = 4;
	public int COLCOUNT = 3;
	Rect bgDst;
	Rect bgSrc;
	public Rect pressSrc;
	public String[] keyNums = { "1", "2", "3", "4", "5", "6", "7", "8", "9",
			"*", "0", "#" };
	public String[] keyWords = { "", "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS",
			"TUV", "WXYZ", "", "", "" };
	public Num[] nums = new Num[KEY_COUNTS];

	public List<Rect> rects;
	/**
	 * Index of the key currently held down, or -1 when none; set on ACTION_DOWN, cleared on up or
	 * cancel, and read by onDraw to place the highlight.
	 */
	public int chosePos = -1;
	/**
	 * Down coordinates, kept so ACTION_MOVE can measure how far the finger has travelled.
	 */
	int x = 0, y = 0;
	private PlaySoundPool playSoundPool;
	public boolean isMove = false;
	public final int LONGCLICKTIME = 500;
	public LonClickRunnable longClickRunnable;
	/**
	 * Text sent to the listener when the long-click callback fires; cleared when a move or the
	 * release cancels it.
	 */
	public String preStr;
	public boolean isLongClick = false;
	public Paint keyNumPaint;
	public Paint keyWordPaint;
	public Paint keyPaint;
	public OnKeyPadClickListener onKeyPadClickListener;

	public KeyPad(Context context) {
		super(context);
		init(context);
	}

	public KeyPad(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);

	}

	public KeyPad(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Order matters: initData sets the sizes and paints that loadBitmap, initItemRects and
	 * generateNums all read.
	 */
	public void init(Context context) {
		initData(context);
		loadBitmap();
		initItemRects();
		generateNums();
	}

	public void initData(Context context) {
		playSoundPool = PlaySoundPool.getInstance(context);
		this.rects = new ArrayList<Rect>();
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		// Height scales with the screen against an 800 px reference, while width is the full
		// screen. For example, on 720x1280 hScale is 1.6, viewHeight 576, tabHeight 144 and
		// tabWidth 240, with 36 px digit text and 18 px letter text.
		float hScale = screenHeight / srcScreenHeight;
		viewHeight = (int) (360 * hScale);
		tabHeight = viewHeight / ROWCOUNT;
		tabWidth = screenWidth / COLCOUNT;
		KEY_NUM_SIZE = (int) (tabHeight * 0.25);
		KEY_WORD_SIZE = (int) (tabHeight * 0.125);
		KEY_VALUE_SIZE = UIUtils.dip2px(context, 16);

		this.btPaint = new Paint();
		btPaint.setAntiAlias(true);

		keyNumPaint = new Paint();
		keyNumPaint.setTextSize(KEY_NUM_SIZE);
		keyNumPaint.setFakeBoldText(true);
		keyNumPaint.setAntiAlias(true);

		keyWordPaint = new Paint();
		keyWordPaint.setTextSize(KEY_WORD_SIZE);
		keyWordPaint.setFakeBoldText(true);
		keyWordPaint.setAntiAlias(true);
		keyPaint = new Paint();
		keyPaint.setTextSize(KEY_VALUE_SIZE);
		keyPaint.setFakeBoldText(true);
		keyPaint.setAntiAlias(true);
		longClickRunnable = new LonClickRunnable();
	}

	public void loadBitmap() {
		// 载入背景
		btBackGround = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.bg_dial_gray);
		bgWidth = btBackGround.getWidth();
		bgHeight = btBackGround.getHeight();
		// The whole background bitmap is stretched over the full keypad area, whatever its own
		// aspect ratio.
		bgDst = new Rect(0, 0, screenWidth, viewHeight);
		bgSrc = new Rect(0, 0, bgWidth, bgHeight);
		// 载入按下状态图片
		btPress = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.ic_move);
		btPressWidth = btPress.getWidth();
		btPressHeight = btPress.getHeight();
		pressSrc = new Rect(0, 0, btPressWidth, btPressHeight);

	}

	/**
	 * This paint order puts the press highlight above the background and under the labels.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		drawBackGound(canvas);
		drawPress(canvas, chosePos);
		drawKey(canvas);
	}

	public void drawBackGound(Canvas canvas, Bitmap btBackGroundM) {
		canvas.drawBitmap(btBackGroundM, bgSrc, bgDst, btPaint);
	}

	public void drawBackGound(Canvas canvas) {
		canvas.drawBitmap(btBackGround, bgSrc, bgDst, btPaint);
	}

	class Num {
		String num;
		String word;
		int numHeight;
		int wordHeight;
		int btWidth;
		int btHeight;
		int numWidth;
		int wordWidth;
		Bitmap btIcon;
	}

	public void drawKey(Canvas canvas) {
		// Each label pair is centred in its cell. The digit block, the letter block and a 2 px gap
		// are centred vertically, and top is the bottom of the digit line. The letter bottom sits
		// 1 px lower, at top + wordHeight + 1. Subtracting descent turns these bottoms into text
		// baselines.
		for (int i = 0, length = ROWCOUNT; i < length; i++) {
			for (int j = 0, clength = COLCOUNT; j < clength; j++) {
				int index = j + COLCOUNT * i;
				Num num = nums[index];
				int numL = (tabWidth - num.numWidth) / 2 + tabWidth * j;
				int worL = (tabWidth - num.wordWidth) / 2 + tabWidth * j;
				int top = num.numHeight
						+ (tabHeight - num.numHeight - num.wordHeight - 2) / 2
						+ tabHeight * i;
				int worT = num.wordHeight + top + 1;

				canvas.drawText(num.num, numL, top
						- ((int) keyNumPaint.descent()), keyNumPaint);
				canvas.drawText(num.word, worL, worT
						- ((int) keyWordPaint.descent()), keyWordPaint);
			}
		}

	}

	public void drawPress(Canvas canvas, int pressPos) {
		Debug.i(TAG, "pressPos=" + pressPos + " btPress=" + (btPress != null));
		if (pressPos != -1 && btPress != null) {
			int rowCount = 0;
			int colCount = 0;
			// Turns the row-major index back into a cell, e.g. 7 gives row 2, column 1; index 0
			// stays at row 0, column 0.
			if (pressPos > 0) {
				rowCount = pressPos / COLCOUNT;
				colCount = pressPos % COLCOUNT;
			}
			int top = tabHeight * rowCount;
			int left = tabWidth * colCount;
			Rect dst = new Rect(left, top, left + tabWidth, top + tabHeight);
			canvas.drawBitmap(btPress, pressSrc, dst, btPaint);
		}
	}

	/**
	 * Builds the hit areas row by row, so rect k covers the key with index k = j + COLCOUNT * i,
	 * as in drawKey.
	 */
	public void initItemRects() {
		for (int i = 0, rowCount = ROWCOUNT; i < rowCount; i++) {
			int top = tabHeight * i;
			for (int j = 0, colCount = COLCOUNT; j < colCount; j++) {
				int left = tabWidth * j;
				Rect rect = new Rect(left, top, left + tabWidth, top
						+ tabHeight);
				this.rects.add(rect);
			}

		}
	}

	public void generateNums() {
		keyWordPaint.setColor(this.getResources().getColor(R.color.white));
		keyNumPaint.setColor(this.getResources().getColor(R.color.white));
		keyPaint.setColor(this.getResources().getColor(R.color.white));
		Paint.FontMetrics numFM = keyNumPaint.getFontMetrics();
		Paint.FontMetrics wordFM = keyWordPaint.getFontMetrics();
		// Line height runs from ascent to descent, rounded up, and is shared by every key of each
		// kind.
		int numHeight = (int) Math.ceil(numFM.descent - numFM.ascent);
		int wordHeight = (int) Math.ceil(wordFM.descent - wordFM.ascent);
		for (int i = 0; i < KEY_COUNTS; i++) {
			Num num = new Num();
			num.num = keyNums[i];
			num.word = keyWords[i];
			num.numHeight = numHeight;
			num.numWidth = (int) keyNumPaint.measureText(keyNums[i]);
			num.word = keyWords[i];
			num.wordWidth = (int) keyWordPaint.measureText(num.word);
			// Keys with no letters get zero letter height, so drawKey centres their digit alone in
			// the cell.
			if ("".equals(num.word) || "*".equals(num.word)) {
				num.wordHeight = 0;
			} else {
				num.wordHeight = wordHeight;
			}
			nums[i] = num;
		}
		// Key 1 has no letters but copies key 2's letter metrics, so its digit sits at the same
		// height as the other top-row digits.
		nums[0].wordHeight = nums[1].wordHeight;
		nums[0].wordWidth = nums[1].wordWidth;

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			x = (int) event.getX();
			y = (int) event.getY();
			// Tests keys in index order and takes the first Rect that holds the point; a touch
			// outside all of them falls through and still returns true below.
			for (int i = 0; i < KEY_COUNTS; i++) {
				Rect rect = this.rects.get(i);
				if (rect.contains(x, y)) {
					this.chosePos = i;
					// The sound played is chosen by the key index.
					playSoundPool.playSound(i);
					this.postInvalidate();
					if (null != onKeyPadClickListener)
						onKeyPadClickListener.onkeyPadClick(keyNums[i]);
					// For key index 10 (the "0" key), posts the long-click callback to fire after
					// LONGCLICKTIME ms, with preStr taken from that key's keyWords entry.
					if (i == 10 || i == 14) {
						preStr = keyWords[i];
						Debug.i("PAID", " " + preStr);
						if (longClickRunnable == null) {
							longClickRunnable = new LonClickRunnable();
						}
						postDelayed(longClickRunnable, LONGCLICKTIME);
					}
					// Returning true claims the gesture, so the later move and up events reach
					// this view.
					return true;
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:

			// Travel of 10 px or more on either axis from the down point counts as a move and
			// cancels a pending long click; isMove stays set until release.
			if (Math.abs(x - event.getX()) >= 10
					|| Math.abs(y - event.getY()) >= 10) {
				isMove = true;
				Debug.i("PAID", "ACTION MOVE isMove" + isMove);
			}
			if (isMove) {
				if (longClickRunnable != null) {
					removeCallbacks(longClickRunnable);
					preStr = "";
					Debug.i("PAID", "ACTION MOVE CANCEL=" + isMove);
				}
			}
			break;
		// Release or cancel clears the highlight and all gesture state. The runnable is set to
		// null and ACTION_DOWN builds a new one.
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL: {
			x = 0;
			y = 0;
			chosePos = -1;
			if (!isLongClick && longClickRunnable != null) {
				removeCallbacks(longClickRunnable);
				Debug.i("PAID", "ACTION MOVE isLongClick=" + isLongClick);
			}
			preStr = "";
			isLongClick = false;
			isMove = false;
			longClickRunnable = null;
			this.postInvalidate();
		}
			break;
		}
		return true;
	}

	/**
	 * Runs on the UI thread through postDelayed and hands preStr to the listener as if it were a
	 * key press.
	 */
	public void doLongClick() {
		Debug.i(TAG, "longCLick " + preStr);
		if (null != onKeyPadClickListener) {
			onKeyPadClickListener.onkeyPadClick(preStr);
		}
	}

	class LonClickRunnable implements Runnable {
		@Override
		public void run() {
			doLongClick();
		}
	}

	public void setOnkeyPadClickListener(OnKeyPadClickListener onKeyPadClickListener) {
		this.onKeyPadClickListener = onKeyPadClickListener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
		// The size set here replaces whatever super.onMeasure recorded.
		int width = measureWidth(widthMeasureSpec);
		int height = measureHeight(heightMeasureSpec);
		this.setMeasuredDimension(width, height);
	}

	/**
	 * EXACTLY takes the given size, AT_MOST caps screenWidth at it, and UNSPECIFIED uses
	 * screenWidth.
	 */
	private int measureWidth(int widthMeasureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(widthMeasureSpec);
		int specSize = MeasureSpec.getSize(widthMeasureSpec);
		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		} else {
			result = screenWidth;
			if (specMode == MeasureSpec.AT_MOST) {
				result = Math.min(result, specSize);
			}
		}
		return result;
	}

	/**
	 * Same rule as measureWidth, with viewHeight as the wanted size, e.g. a viewHeight of 576
	 * under AT_MOST 400 gives 400.
	 */
	private int measureHeight(int heightMeasureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(heightMeasureSpec);
		int specSize = MeasureSpec.getSize(heightMeasureSpec);
		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		} else {
			result = viewHeight;
			if (specMode == MeasureSpec.AT_MOST) {
				// Respect AT_MOST value if that was what is called for by
				// measureSpec
				result = Math.min(result, specSize);
			}
		}
		return result;
	}

}
