/*
 * Draws and drives a 5-row, 3-column dial pad: twelve text keys (digits, star, hash with their
 * letter groups) and a bottom row of three icon keys (add contact, call, delete). The init method
 * sets the grid constants, then computes sizes and paints, loads bitmaps, builds the hit
 * rectangles and builds the per-key Num records, in that order, because each step reads what the
 * previous one produced. onDraw paints the background, dividers, pressed-key highlight and key
 * contents from this shared state. onTouchEvent maps a touch to a key index, reports the key to
 * the listener, and arms a delayed long-press for "0" and delete.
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

import cc.calravo.R;
import cc.calravo.listener.OnKeyPadClickListener;
import cc.calravo.util.Debug;
import cc.calravo.util.PlaySoundPool;
import cc.calravo.util.UIUtils;

import java.util.ArrayList;

public class DialKeyPad extends KeyPad{
	private final String TAG = DialKeyPad.class.getSimpleName();
	Rect bgDst;
	Rect bgSrc;
	private Bitmap btBottom;
	private Bitmap btBackGroundM;

	private Bitmap[] bitmaps;
	private Bitmap bitmapDH;	  
	private Bitmap bitmapDV;	
	
	private Rect[] iconSrcs;
	
	private PlaySoundPool playSoundPool;

	/**
	 * Gap in pixels between neighbouring keys; each key's left or top is its index times tab size
	 * plus index times this gap.
	 */
	private int divide;
 
 
	public DialKeyPad(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);

	}

	public DialKeyPad(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public DialKeyPad(Context context) {
		super(context);
		init(context);
	}
	public void init(Context context){

	        playSoundPool = PlaySoundPool.getInstance(context);
		// These must be set before initItemRects and generateNums, which loop over them; keys are
		// indexed row-major as column + 3 * row.
		KEY_COUNTS = 15;
		ROWCOUNT = 5;
		COLCOUNT = 3;


		keyNums = new String[] { "1", "2", "3", "4", "5", "6", "7", "8", "9",
				"*", "0", "#","A", "C", "D"};
		keyWords = new String[] { "", "ABC", "DEF", "GHI", "JKL", "MNO",
				"PQRS", "TUV", "WXYZ", "", "+", "","ADD",context.getString(R.string.dail_btn),"DELETE" };

		nums = new Num[KEY_COUNTS];
		initData(context);
		loadBitmap();
		initItemRects();
		generateNums();
		longClickRunnable = new LonClickRunnable();

	}
	private final int LONGCLICKTIME = 500;
	private LonClickRunnable longClickRunnable ;
	private boolean isLongClick = false;

 
	 
	public void initData(Context context) {
		rects = new ArrayList<Rect>();
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		linePaintBack = new Paint();
		linePaintBack.setStrokeWidth(2f);
		linePaintBack.setAntiAlias(true);
		linePaintBack.setColor(android.graphics.Color.BLACK);
		linePaintGray = new Paint();
		linePaintGray.setStrokeWidth(1f);
		linePaintGray.setAntiAlias(true);
		// Heights scale from an 800-pixel-tall reference: on a 800x480 screen viewHeight is 453,
		// tabHeight is (453 - 8) / 4 = 111 and tabWidth is (480 - 4) / 3 = 158.
		float hScale = screenHeight / 800f;
		viewHeight = (int) (453*hScale);
		 
		divide = 2;
		tabHeight = (viewHeight - divide * 4) / 4;
		tabWidth = (screenWidth - divide * 2) / 3;

		// The first height holds four text rows; one more tabHeight is added for the icon row,
		// giving 564 in the example above.
		viewHeight = viewHeight + tabHeight;
		// Text sizes follow key height and are already in pixels. With tabHeight 224, they are 56
		// and 24.
		KEY_NUM_SIZE = (int) (0.25 * tabHeight);
		KEY_WORD_SIZE = (int) (0.1111111111111111 * tabHeight);
		KEY_VALUE_SIZE  = UIUtils.dip2px(context, 16);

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

	}
	
	public void loadBitmap(){
		super.loadBitmap();
		 btBottom = BitmapFactory.decodeResource(getResources(),
				R.drawable.bg_dial_btn);
		btBackGroundM = BitmapFactory.decodeResource(getResources(),
				R.drawable.bg_dial_btn);
		bitmaps = new Bitmap[3];
		bitmaps[0] = BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_addcontact);
		bitmaps[1] = BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_call);
		bitmaps[2] = BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_deletenumber);
		bitmapDH = BitmapFactory.decodeResource(getResources(),
				R.drawable.bg_key_divide_h);
		
		bitmapDV = BitmapFactory.decodeResource(getResources(),
				R.drawable.bg_key_divide_v);
		iconSrcs = new Rect[3];
		iconSrcs[0] = new Rect(0, 0, bitmaps[0].getWidth(), bitmaps[0].getHeight());
		iconSrcs[1] = new Rect(0, 0, bitmaps[1].getWidth(), bitmaps[1].getHeight());
		iconSrcs[2] = new Rect(0, 0, bitmaps[2].getWidth(), bitmaps[2].getHeight());
	}
	 
	
	 public void drawBackGound(Canvas canvas){
		super.drawBackGound(canvas,btBackGroundM);
		Rect scr = new Rect(0,0,btBottom.getWidth(),btBottom.getHeight());
		// The bottom-row background is stretched across the last tabHeight band, two pixels past
		// each edge, and the call background then covers the middle column of that band.
		Rect dst = new Rect(0, viewHeight - tabHeight-2, screenWidth, viewHeight+2);
		canvas.drawBitmap(btBottom, scr,dst, btPaint);
		Rect call = new Rect(tabWidth+2, viewHeight - tabHeight-2, tabWidth*2+2, viewHeight+2);
		Bitmap btCall = BitmapFactory.decodeResource(getResources(),
				R.drawable.btn_call_background);
		canvas.drawBitmap(btCall,scr,call,btPaint);
	}
	@Override
	protected void onDraw(Canvas canvas) {
		drawBackGound(canvas);
		drawLines(canvas);
		drawPress(canvas, chosePos);
		drawKey(canvas);
	}

 
	private Paint linePaintBack;
	private Paint linePaintGray;
	private void drawLines(Canvas canvas) {

		linePaintBack.setStrokeWidth(1f);
 		// Horizontal divider tops are tabHeight * i plus (i - 1) gaps, e.g. 0, 111 and 224 for i =
 		// 0..2; i = 5 is instead pinned to the bottom edge of the view.
 		for (int i = 0; i < ROWCOUNT + 2; i++) {
			int hTop = tabHeight * i + Math.max((i - 1) * divide , 0);
			Rect src = new Rect(0, 0, bitmapDH.getWidth(), bitmapDH.getHeight());
			if (i==5){
				Rect dst = new Rect(0,  viewHeight-2,
						screenWidth, viewHeight );
				canvas.drawBitmap(bitmapDH, src, dst, linePaintBack);
			}else{
				Rect dst = new Rect(0,  hTop,
						screenWidth, divide + hTop);
				canvas.drawBitmap(bitmapDH, src, dst, linePaintBack);
			}
			
		}
 		// Only the inner column boundaries get vertical dividers, at 158 and 318 in the example,
 		// spanning the full height.
 		for (int i = 1; i < COLCOUNT ; i++) {
			int sLeft = tabWidth * i + Math.max((i - 1) * divide , 0);
			Rect src = new Rect(0, 0, bitmapDV.getWidth(), bitmapDV.getHeight());
			Rect dst = new Rect(sLeft, 0, divide + sLeft, viewHeight);
			canvas.drawBitmap(bitmapDV, src, dst, linePaintBack);
		 
		}

	}

 
 
	public void drawKey(Canvas canvas) {

		for (int i = 0; i < ROWCOUNT; i++) {
			for (int j = 0; j < COLCOUNT; j++) {
				int index = j + COLCOUNT * i;
				Num num = nums[index];
				// Rows 0 to 3 hold text keys; row 4 holds icon keys, whose icon source rectangle
				// is chosen by column because column j of that row is key 12 + j.
				if (i <= 3) {
					int numL = (tabWidth - num.numWidth) / 2 + tabWidth * j
							+ divide * j;
					int worL = (tabWidth - num.wordWidth) / 2 + tabWidth * j
							+ divide * j;
					// The number and word block (plus a 2-pixel spacing) is centred in the key;
					// top is the bottom of the number line, so subtracting descent gives its
					// baseline, and the word sits directly below it.
					int top = num.numHeight + (tabHeight - num.numHeight - num.wordHeight-2) / 2
							+ tabHeight * i + divide * i;
					int worT = num.wordHeight + top+1;
 					canvas.drawText(num.num, numL,
							top - (int) keyNumPaint.descent(), keyNumPaint);
					canvas.drawText(num.word, worL,
							worT - (int) keyWordPaint.descent(), keyWordPaint);
				} else {
					Rect dst = new Rect();
					Rect iconSrc = iconSrcs[j];
					// The call key draws its icon and label side by side, centred together as one
					// block in the middle column.
					if (i==ROWCOUNT-1 && j==1){
						int left = (tabWidth-num.btWidth - num.wordWidth) / 2
								+ tabWidth * j + divide * j;
						int worL = left+num.btWidth;
						int top = (tabHeight - num.btHeight)/ 2 + tabHeight * i
								+ divide * i;
						int worT= num.wordHeight + (tabHeight -num.wordHeight)/2
								+ tabHeight*i+divide*i;
						canvas.drawText(num.word, worL,
								worT - (int) keyPaint.descent(), keyPaint);
						dst.set(left, top, num.btWidth + left, num.btHeight + top);
					}
					else{
						int left = (tabWidth-num.btWidth) / 2
								+ tabWidth * j + divide * j;
						int top = (tabHeight - num.btHeight)/ 2 + tabHeight * i
								+ divide * i;
						dst.set(left, top, num.btWidth + left, num.btHeight + top);
					}
					canvas.drawBitmap(num.btIcon, iconSrc, dst, btPaint);
				}

			}
		}

	}
 
	public void drawPress(Canvas canvas, int pressPos) {
		Debug.i(TAG, "pressPos=" + pressPos+ " btPress=" + (btPress != null));
		if (pressPos == -1 || btPress == null) {
			return;
		}
		int rowCount = 0;
		int colCount = 0;
		// Row and column come from division by the column count, e.g. pressPos 7 gives row 2,
		// column 1, drawn at left 160 and top 226 in the example; 0 keeps row 0, column 0.
		if (pressPos > 0) {
			rowCount = pressPos / COLCOUNT;
			colCount = pressPos % COLCOUNT;
		}
		int top = tabHeight * rowCount + divide * rowCount;
		int left = tabWidth * colCount + divide * colCount;
		Rect dst = new Rect(left, top, tabWidth + left, tabHeight + top);
		canvas.drawBitmap(btPress, pressSrc, dst, btPaint);
	}

 
	/**
	 * Builds the 15 hit rectangles in the same row-major order as nums, so rects.get(i) is key i;
	 * the gaps between rectangles belong to no key.
	 */
	public void initItemRects() {
		for (int i = 0; i < ROWCOUNT; i++) {
			int top = tabHeight * i + divide * i;
			for (int j = 0; j < COLCOUNT; j++) {
				int left = tabWidth * j + divide * j;
				Rect rect = new Rect(left, top, tabWidth + left, tabHeight + top);
				rects.add(rect);
			}

		}

	}

 
	/**
	 * 计算宽度时使用各自的画笔来计算
	 */
	public void generateNums() {

		 
		keyWordPaint.setColor(getResources().getColor(R.color.lightgray));
		keyNumPaint.setColor(getResources().getColor(R.color.darkgray));
		keyPaint.setColor(getResources().getColor(R.color.white));
		Paint.FontMetrics numFM = keyNumPaint.getFontMetrics();
		Paint.FontMetrics wordFM = keyWordPaint.getFontMetrics();
		int numHeight = (int) Math.ceil(numFM.descent - numFM.ascent);
		int wordHeight = (int) Math.ceil(wordFM.descent - wordFM.ascent);
		for (int i = 0; i < KEY_COUNTS; i++) {
			
			// Indices 0 to 11 are text keys measured with their own paints; widths are truncated
			// to whole pixels.
			if (i <= 11) {
				Num num = new Num();

				num.num = keyNums[i];
				num.word = keyWords[i];
				num.numHeight = numHeight;
				num.numWidth = (int) keyNumPaint.measureText(keyNums[i]);
				String keyWord = keyWords[i];
				 
				num.word = keyWord;
				num.wordWidth = (int) keyWordPaint.measureText(keyWord);
				// A key with no letter group gets zero word height, so drawKey centres its number
				// alone.
				if ("".equals(num.word) || "*".equals(num.word)) {
					num.wordHeight = 0;
				} else {
					num.wordHeight = wordHeight;
				}
				nums[i] = num;
			} else{
				Num num = new Num();
				// Only the call key, index 13, gets a text label, measured with keyPaint; indices
				// 12 to 14 take bitmaps[0..2] as icons.
				if (i==13){
					num.word =	keyWords[i];
					num.wordWidth = (int) keyPaint.measureText(num.word);
					Paint.FontMetrics keyFm = keyPaint.getFontMetrics();
					num.wordHeight = (int) Math.ceil(keyFm.descent - keyFm.ascent);
				}
				num.btIcon = bitmaps[ i-12];
				num.btHeight = num.btIcon.getHeight();
				num.btWidth = num.btIcon.getWidth();
				nums[i] = num;
					
			}
		}
		// Key 1 borrows the word size of key 2, so its digit sits at the same height as the rest
		// of the top row even though its word is empty.
		nums[0].wordHeight = nums[1].wordHeight;
		nums[0].wordWidth = nums[1].wordWidth;
	}

 
	int x = 0;
	int y = 0;

	/**
	 * 点击事件：先判断触摸的区域，正确点击区域，则设置chosePos = 数字索引
	 * 
	 * @param event
	 * @return boolean
	 */
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		// The first rectangle containing the down point becomes the pressed key; a point in a gap
		// selects nothing.
		case MotionEvent.ACTION_DOWN:
			x = (int) event.getX(); 
			y = (int) event.getY(); 
			for (int i = 0; i < KEY_COUNTS; i++) {
				Rect rect = rects.get(i);
				if (rect.contains(x, y)) {
					chosePos = i;
					postInvalidate();
					if ( i<12 ){
						 
						 // Sounds are played for the twelve text keys only, using the key index as
						 // the sound index.
						 playSoundPool.playSound(i);
					}
					if (onKeyPadClickListener != null) {
						// The listener gets keyNums[i], so the icon keys report "A", "C" and "D".
						onKeyPadClickListener.onkeyPadClick(keyNums[i]);
					}
					// Keys "0" and delete arm a long press after 500 ms, with preStr set to "+" or
					// "DELETE" as the value doLongClick later reports.
					if (i==10 || i== 14 ){
						preStr = keyWords[i];
						Debug.i("PAID", " "+preStr);
						if (longClickRunnable==null){
							longClickRunnable = new LonClickRunnable();
						}
						postDelayed(longClickRunnable, LONGCLICKTIME);
						 
					}
					
					break;
				}
			}

			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			x = 0;
			y = 0;
			chosePos = -1;
			// A pending long press is cancelled unless it already fired; clearing the runnable
			// makes the next qualifying down post a fresh one.
			if (!isLongClick && longClickRunnable!=null ){
				removeCallbacks(longClickRunnable);
				Debug.i("PAID", "ACTION MOVE isLongClick="+isLongClick);
			}
			preStr = "";
			isLongClick =false;
			isMove =false;
			longClickRunnable = null;
			postInvalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			// Moving 10 pixels or more from the down point on either axis cancels the pending long
			// press and clears its value.
			if (Math.abs(x-event.getX())>=10 || Math.abs(y-event.getY())>=10 ){
				isMove = true;
				Debug.i("PAID", "ACTION MOVE isMove"+isMove+" X="+x+" Y="+y );
				
			}
			if (isMove && longClickRunnable!=null ){
				removeCallbacks(longClickRunnable);
				preStr = "";
				Debug.i("PAID", "ACTION MOVE CANCEL="+isMove);
			}
			 
			break;
		default:
 
			break;
		}
		// Returning true for every action keeps the rest of the gesture coming to this view.
		return true;
	}
 
	/**
	 * Reports the value stored in preStr on the down event, which is empty if the press was
	 * released or moved first.
	 */
	public void doLongClick(){
		Debug.i("PAID", "longCLick "+preStr);
		if (onKeyPadClickListener != null) {
			onKeyPadClickListener.onkeyPadClick(preStr);
		}
		 
	}
 
 
	public void setOnkeyPadClickListener(OnKeyPadClickListener onKeyPadClickListener) {
		super.setOnkeyPadClickListener(onKeyPadClickListener);
	}

	 
	

}
