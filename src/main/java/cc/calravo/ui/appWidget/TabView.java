/*
 * Draws a five-column bottom tab bar as one custom view. init loads the icon pairs, labels and
 * badge bubble once, fixes pixel sizes from density and screen width, and builds the touch
 * rectangles. Each onDraw paints the background, shadow line and press highlight, then the icons
 * and labels, then the count badges. The badges must come last because they use icon positions
 * that drawItem records in the same pass. A tap (on ACTION_DOWN) or setChosePos changes chosePos
 * and redraws, while addMsgCount and addRecordCount raise the counters behind the badges on
 * columns 0 and 1.
 */
package cc.calravo.ui.appWidget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import cc.calravo.R;
import cc.calravo.listener.OnChangeListener;
import cc.calravo.util.Debug;
import cc.calravo.util.UIUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TabView extends View {

	
	
	private Context context;

	// 选项个数
	private int itemCounts = 5;
	// 整体高度
	private int wholeHeight = 50;
	
	/**
	 * Full bar height in px, converted from wholeHeight; it is both the wrap_content height and
	 * the bottom edge of every hit rectangle.
	 */
	private int tabHeight;
	/**
	 * One fifth of the screen width in px; integer division drops the remainder, so columns, hit
	 * rectangles and press highlight share this width and leftover pixels sit unclaimed at the
	 * right edge.
	 */
	private int tabWidth;
	/**
	 * Height in px of the area holding an icon and its label; init overwrites the 46 with its dp
	 * conversion, and the band left above it (tabHeight minus this) becomes itemTop.
	 */
	private int defaultHeight = 46;
	// top padding
	private int hPadding;

	// 布局图片的的高，宽
	private int btHeight;
	/**
	 * Natural size of the call-record icon; drawItem uses it as the source rectangle for all five
	 * icons, so the others are assumed to match it.
	 */
	private int btWidth;
	private int btMovHeight;

	// 缩放比例
	private int btScale;

	// 默认大小
	private int defBtHeight = 30;
	/**
	 * Replaced in loadBitmap by a width that keeps the call-record icon's aspect ratio at
	 * defBtHeight.
	 */
	private int defBtWidth = 30;


	// 底部的图标
	private Bitmap[] bitmaps;
	/**
	 * iconName and textWidth are indexed by column and sized for five, like bitmaps and the switch
	 * in drawBackGround, so itemCounts can't be raised on its own.
	 */
	private String[] iconName = new String[5];
	private Paint textPaint = new Paint();
	private int[] textWidth = new int[5];
	private int textHeight = 0;
	private final String TAG = TabView.class.getName();

	private int itemTop;
	/**
	 * Holds the font descent in px, subtracted in drawItem when turning a label's bottom into a
	 * baseline.
	 */
	private int textBaseLine = 0;

	// 背景图片
	private Bitmap bgBitamp;
	private int bgWidth;
	private int bgHeight;
	Paint bgPaint = new Paint();
	// 按下的图片
	private Bitmap btPress;

	private Paint iconPaint = new Paint();

	/**
	 * Extra px by which the background bitmap is drawn below tabHeight.
	 */
	private int pTop = 10;
	private int posTop = 4;

	// 消息，通话记录按钮所在位置

	private int msgItemLeft = 0;
	private int msgItemTop = 0;

	private int recItemLeft = 0;
	private int recItemTop = 0;

	// 消息，通话记录图标提示
	private Bitmap btTipIcon;
	private int tipWidth;

	private int tipHeight;
	// 消息，通话记录图标提示
	private Bitmap btTipMsg;

	private int msgCounts = 0;
	/**
	 * The count btTipMsg was last built for; drawTipIcon compares it with msgCounts so the badge
	 * is rebuilt only when the count changes.
	 */
	private int preMsgCounts = 0;

	private Bitmap btTipRecord;

	private int recordCounts = 0;
	private int preRecordCounts = 0;
	
	private Bitmap btMoveMes;

	/**
	 * Hit rectangles, one per column, filled once by generateItemRects; onTouchEvent reads them by
	 * column index.
	 */
	private List<Rect> rects = new ArrayList<Rect>();

	private Paint tipPaint = new Paint();
	/**
	 * Current badge text size in px; generateTipIcon lowers it for good whenever a text doesn't
	 * fit, so later badges keep the smaller size.
	 */
	private int tipPaintSize = 0;

	/**
	 * Selected column, starting at 2 (the contacts label); drawBackGround swaps that column's icon
	 * for its pressed variant and drawPress highlights it.
	 */
	private int chosePos = 2;
	private Bitmap[] btMes;
	private Bitmap[] btTalks;
	private Bitmap[] btCons;
	private Bitmap[] btTKeys;
	private Bitmap[] btMores;
	private Bitmap bgYy;

	private int yyHeight;

	private int yyWidth;

	private int tipScaleW;

	private int tipScaleH;

	private OnChangeListener onChangeListener;

	int screenWidth;
	int screenHeight;
	float scale;
	
	

	public TabView(Context context) {
		super(context);
		init(context);
	}

	public TabView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public TabView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * 初始化
	 * @param context
	 */
	private void init(Context context) {
		this.context = context;
		DisplayMetrics dm=context.getResources().getDisplayMetrics();
		screenWidth=dm.widthPixels;
		screenHeight=dm.heightPixels;
		// E.g. if dip2px yields 100 px here and 92 px for defaultHeight, itemTop is 8 px, the band
		// above the icons.
		tabHeight = UIUtils.dip2px(context, wholeHeight);
		tabWidth = screenWidth/5;
		defaultHeight = UIUtils.dip2px(context, 46);
		itemTop = tabHeight - defaultHeight;
		defBtHeight = UIUtils.dip2px(context, 30);
		defBtWidth = UIUtils.dip2px(context, 30);
		btMovHeight=tabHeight - defaultHeight -1;
		bgPaint.setAntiAlias(true);
		bgPaint.setDither(true);
		iconPaint.setAntiAlias(true);
		iconPaint.setDither(true);

		// Order matters: loadBitmap recalculates defBtWidth and sets tipHeight, and loadIconName
		// sizes its text from defaultHeight and defBtHeight set above.
		loadBitmap();
		loadIconName();
		// Needs tabWidth and tabHeight from above; it appends to rects, so it must run only once
		// per view.
		generateItemRects();

	}

	/**
	 * 记载图片
	 */
	private void loadBitmap() {
		bitmaps = new Bitmap[5];

		btMes = new  Bitmap[2];
		btTalks = new Bitmap[2];
		btCons = new Bitmap[2];
		btTKeys = new Bitmap[2];
		btMores = new Bitmap[2];
		
		btMes[0] = BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_mes);
		btMes[1] = BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_mes_p);
		
		btTalks[0] = BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_talk);
		btTalks[1] = BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_talk_p);
		
		btCons[0] = BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_con);
		btCons[1] = BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_con_p);
		
		btTKeys[0] = BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_tab_key);
		btTKeys[1] = BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_tab_key_p);
		
		btMores[0] = BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_more);
		btMores[1] = BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_more_p);
		
		// Every column starts on its normal icon; drawBackGround swaps in the pressed one for
		// chosePos before each draw.
		bitmaps[0] = btMes[0];
		bitmaps[1] = btTalks[0];
		bitmaps[2] = btCons[0];
		bitmaps[3] = btTKeys[0];
		bitmaps[4] = btMores[0];
		
		btWidth = bitmaps[1].getWidth();
		btHeight = bitmaps[1].getHeight();
		
		btScale = btHeight / btWidth;
		// Keeps the call-record icon's aspect ratio at the fixed height, e.g. a 48x60 px icon with
		// defBtHeight 60 gives 60 * 48 / 60 = 48 px.
		defBtWidth = defBtHeight * btWidth / btHeight;
		// 背景图片
		bgBitamp = BitmapFactory.decodeResource(getResources(),
				R.drawable.bg_top_bar);
		bgWidth= bgBitamp.getWidth();
		bgHeight= bgBitamp.getHeight();

		// 按下图片
		btPress = BitmapFactory.decodeResource(getResources(),
				R.drawable.tab_press);
		//移动的图标
		btMoveMes = BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_move);
		//条栏阴影
		bgYy=BitmapFactory.decodeResource(getResources(), R.drawable.bg_yinying);
		yyHeight=bgYy.getHeight();
		yyWidth=bgYy.getWidth();
		
		// 图标提示
		btTipIcon = BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_qipao);
		// Badges are square with a side of three quarters of the icon height, e.g. 60 * 3 / 4 = 45
		// px.
		tipHeight = defBtHeight * 3 / 4;
		
	}

	/**
	 * 加载图标名称
	 */
	private void loadIconName() {
		iconName[0] = context.getString(R.string.message_title);
		iconName[1] = context.getString(R.string.call_ticket_title);
		iconName[2] = context.getString(R.string.contact_title);
		iconName[3] = context.getString(R.string.phone_title);
		iconName[4] = context.getString(R.string.more_title);
		
		// Label size is what remains of the item area under the icon, less 4 px, e.g. 92 - 60 - 4
		// = 28 px; Chinese and Japanese use 3 px less, and any other language keeps the paint's
		// default size.
		int textSize = defaultHeight - defBtHeight-4;
		String loc=Locale.getDefault().getLanguage();
		Debug.i(TAG, "当前手机系统语言："+loc);
		if("en".equals(loc)){
			textPaint.setTextSize(textSize);
		}else if("zh".equals(loc)){
			textPaint.setTextSize(textSize-3);
		}else if("ja".equals(loc)){
			textPaint.setTextSize(textSize-3);
		}
		
		// Widths are measured after the size is set and let drawItem center each label in its
		// column.
		textWidth[0] = (int) textPaint.measureText(iconName[0]);
		textWidth[1] = (int) textPaint.measureText(iconName[1]);
		textWidth[2] = (int) textPaint.measureText(iconName[2]);
		textWidth[3] = (int) textPaint.measureText(iconName[3]);
		textWidth[4] = (int) textPaint.measureText(iconName[4]);
		
		textPaint.setColor(context.getResources().getColor(R.color.white));
		textPaint.setAntiAlias(true);
		Paint.FontMetrics fm = textPaint.getFontMetrics();
		// ascent is negative, so descent - ascent is the full line height.
		textHeight = (int) Math.ceil(fm.descent - fm.ascent);
		textBaseLine = (int) fm.descent;

		tipPaint.setAntiAlias(true);
		tipPaint.setColor(Color.WHITE);
		tipPaintSize = UIUtils.dip2px(context, 16);
		tipPaint.setTextSize(tipPaintSize);

	}
	
	@Override
	public void onDraw(Canvas canvas) {
		drawBackGround(canvas);
		drawItem(canvas);
		drawTipIcon(canvas);
	}

	/**
	 * 绘制背景
	 * @param canvas
	 */
	private void drawBackGround(Canvas canvas) {

		// Only chosePos shows its pressed icon; a value outside 0..4 leaves the icons from the
		// previous draw unchanged.
		switch (chosePos) {
		case 0:
			bitmaps[0] = btMes[1];
			bitmaps[1] = btTalks[0];
			bitmaps[2] = btCons[0];
			bitmaps[3] = btTKeys[0];
			bitmaps[4] = btMores[0];
			break;
		case 1:
			bitmaps[0] = btMes[0];
			bitmaps[1] = btTalks[1];
			bitmaps[2] = btCons[0];
			bitmaps[3] = btTKeys[0];
			bitmaps[4] = btMores[0];
			break;
		case 2:
			bitmaps[0] = btMes[0];
			bitmaps[1] = btTalks[0];
			bitmaps[2] = btCons[1];
			bitmaps[3] = btTKeys[0];
			bitmaps[4] = btMores[0];
			break;
		case 3:
			bitmaps[0] = btMes[0];
			bitmaps[1] = btTalks[0];
			bitmaps[2] = btCons[0];
			bitmaps[3] = btTKeys[1];
			bitmaps[4] = btMores[0];
			break;
		case 4:
			bitmaps[0] = btMes[0];
			bitmaps[1] = btTalks[0];
			bitmaps[2] = btCons[0];
			bitmaps[3] = btTKeys[0];
			bitmaps[4] = btMores[1];
			break;

		default:
			break;
		}
		Rect ySrc = new Rect(0, 0, yyWidth, yyHeight);
		// The shadow bitmap is squeezed into a 1 px line across the top edge.
		Rect yDst = new Rect(0, 0, screenWidth, 1);
		canvas.drawBitmap(bgYy, ySrc, yDst, bgPaint);
		Rect dst = new Rect(0, 0, screenWidth, tabHeight + pTop);
		Rect src = new Rect(0, 0, bgWidth,bgHeight);
		canvas.drawBitmap(bgBitamp, src, dst, bgPaint);
		// Drawn after the background so the highlight sits above it and below the icons drawn in
		// drawItem.
		drawPress(canvas, chosePos);
	}

	/**
	 * 绘制项目
	 * @param canvas
	 */
	private void drawItem(Canvas canvas) {
		for (int i = 0; i < itemCounts; i++) {
			Rect src = new Rect(0, 0, btWidth, btHeight);
			// Centers the icon-plus-label block inside defaultHeight, e.g. (92 - 60 - 24) / 2 = 4
			// px, then itemTop shifts it down to the bottom of the bar.
			int btTop = (defaultHeight - defBtHeight - textHeight) / 2;

			//按钮所在的位置
			int btLeft = (tabWidth - defBtWidth) / 2 + tabWidth * i;
			Rect dst = new Rect(btLeft, itemTop + btTop, btLeft + defBtWidth,
					btTop + defBtHeight + itemTop);
			canvas.drawBitmap(bitmaps[i], src, dst, iconPaint);
			if (i == 0) {
				//记录消息图标的位置
				msgItemLeft = btLeft + defBtWidth;
				msgItemTop = itemTop + btTop;
			}
			if (i == 1) {
				//记录通话记录图标的位置
				recItemLeft = btLeft + defBtWidth;
				recItemTop = itemTop + btTop;
			}
			//文字所在的位置
			int textLeft = (tabWidth - textWidth[i]) / 2 + tabWidth * i;
			// Baseline is the icon bottom plus one line height less the descent, raised 3 px; with
			// the numbers above and descent 6, 60 + 4 + 24 - 6 - 3 = 79, plus itemTop 8 gives 87.
			int textTop = defBtHeight + btTop + textHeight - textBaseLine - 3;

			canvas.drawText(iconName[i], textLeft, itemTop + textTop,
					textPaint);
		}
	}

	/**
	 * 记录消息数量
	 */
	public synchronized void  addMsgCount() {
		// The test reads the value before the increment, so 9 becomes 10, and from 10 on the
		// result is pinned at 11, which drawTipIcon shows as N.
		if (msgCounts++ >= 10) {
			msgCounts = 11;
		}
		invalidate();
	}

	
	/**
	 * 记录数量
	 */
	public synchronized void  addRecordCount() {
		// Same cap as addMsgCount: counts run 1..10, then stay at 11.
		if (recordCounts++ >= 10) {
			recordCounts = 11;
		}
		invalidate();
	}
	
	
	/**
	 * 绘制提示图标
	 * @param canvas
	 */
	private void drawTipIcon(Canvas canvas) {
		if (msgCounts != 0) {
			// Rebuild the badge only when the count differs from the one it was drawn for, so
			// repeated draws reuse one bitmap.
			if (msgCounts != preMsgCounts) {
				if (msgCounts == 11) {
					btTipMsg = generateTipIcon("N");
				} else {
					btTipMsg = generateTipIcon(msgCounts + "");
				}
				preMsgCounts = msgCounts;
			}
		} else {
			// After the count is cleared (a tap on column 0), the old badge is recycled once and
			// preMsgCounts reset so it isn't touched again.
			if (preMsgCounts != 0) {
				if (btTipMsg != null) {
					btTipMsg.recycle();
					btTipMsg = null;
				}
				preMsgCounts = 0;
			}
		}

		//绘制提示
		if (btTipMsg != null) {
			Rect msgSrc = new Rect(0, 0, btTipMsg.getWidth(), btTipMsg.getHeight());
			// Horizontally centered on the icon's right edge and top-aligned with the icon.
			int mLeft = msgItemLeft - btTipMsg.getWidth() / 2;
			int mTop = msgItemTop;
			Rect msgDst = new Rect(mLeft, mTop, mLeft + btTipMsg.getWidth(),
					mTop + btTipMsg.getHeight());
			canvas.drawBitmap(btTipMsg, msgSrc, msgDst, iconPaint);
		}

		if (recordCounts != 0) {
			if (recordCounts != preRecordCounts) {
				if (recordCounts == 11) {
					btTipRecord = generateTipIcon("N");
				} else {
					btTipRecord = generateTipIcon(recordCounts + "");
				}
				preRecordCounts = recordCounts;
			}
		} else {
			if (preRecordCounts != 0) {
				if (btTipRecord != null) {
					btTipRecord.recycle();
					btTipRecord = null;
				}
				preRecordCounts = 0;
			}

		}

		
		if (btTipRecord != null) {
			Rect msgSrc = new Rect(0, 0, btTipRecord.getWidth(), btTipRecord.getHeight());
			int mLeft = recItemLeft - btTipRecord.getWidth() / 2;
			// Uses msgItemTop; drawItem gives both icons the same top, so it equals recItemTop.
			int mTop = msgItemTop;
			Rect msgDst = new Rect(mLeft, mTop, mLeft + btTipRecord.getWidth(),
					mTop + btTipRecord.getHeight());
			canvas.drawBitmap(btTipRecord, msgSrc, msgDst, iconPaint);
		}
	}
	
	
	
	private List<Rect> generateItemRects() {

		// hPadding is never assigned in this class, so every rectangle spans from 0 down to
		// tabHeight.
		int top = hPadding;
		for (int i = 0; i < itemCounts; i++) {
			Rect rect = new Rect(tabWidth * i, top, tabWidth * (i + 1),
					tabHeight);
			rects.add(rect);
		}
		return rects;
	}

	/**
	 * 画出按下提示
	 * @param canvas
	 * @param pressPos
	 */
	private void drawPress(Canvas canvas, int pressPos) {
		// -1 means no highlight; otherwise the press bitmap is stretched over that column's full
		// width and tabHeight.
		if (pressPos != -1 && btPress != null ) {
			Rect src = new Rect(0, 0, btPress.getWidth(), btPress.getHeight());
			int left = tabWidth * pressPos;
			int top = 0;
			Rect dst = new Rect(left, top, tabWidth + left, tabHeight );
			canvas.drawBitmap(btPress, src, dst, bgPaint);
		}
		
	}

	/**
	 * 生成提示图片
	 * @param text
	 * @return
	 */
	private Bitmap generateTipIcon(String text) {

		while (true) {
			int tipTextWidth = (int) tipPaint.measureText(text);
			Debug.i("TabView", "  tipTextWidth=" + tipTextWidth + "  tipHeight="
					+ tipHeight);

			// Shrinks the text 1 px per pass until its width fits within the square; the loop
			// exits only through the return.
			if (tipTextWidth > tipHeight) {
				tipPaintSize -= 1;
				tipPaint.setTextSize(tipPaintSize);
			} else {
				Bitmap bgTipBt = Bitmap.createBitmap(tipHeight, tipHeight,
						Bitmap.Config.ARGB_8888);
				Canvas tipCanvas = new Canvas(bgTipBt);

				Rect src = new Rect(0, 0, btTipIcon.getWidth(),
						btTipIcon.getHeight());
				Rect dst = new Rect(0, 0, tipHeight, tipHeight);
				tipCanvas.drawBitmap(btTipIcon, src, dst, iconPaint);
				int left = (tipHeight - tipTextWidth) / 2;
				int tipTextHeight = (int) (tipPaint.descent() - tipPaint
						.ascent());
				// Baseline is the bottom of the vertically centered text box minus descent, e.g.
				// side 45, text height 20, descent 4 gives (45 - 20) / 2 + 20 - 4 = 28.
				int top = (int) ((tipHeight - tipTextHeight) / 2
						+ tipTextHeight - tipPaint.descent());
				tipPaint.setColor(Color.WHITE);
				tipCanvas.drawText(text, left, top, tipPaint);

				// The caller owns the bitmap; drawTipIcon recycles it when the count drops to 0.
				return bgTipBt;
			}

		}
	}

	public void setChosePos(int pos) {
		// Any int is stored; drawBackGround only swaps icons for 0..4, while drawPress highlights
		// any value except -1.
		chosePos = pos;
		invalidate();
	}

	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		// Selection changes on press, not release; other actions just fall through to the default
		// handling.
		case MotionEvent.ACTION_DOWN:
			int x = (int) event.getX();
			int y = (int) event.getY();
			for (int i = 0; i < itemCounts; i++) {
				Rect rect = rects.get(i);
				if (rect.contains(x, y)) {
					// Tapping the message or call-record column clears its counter, and the next
					// draw recycles that badge.
					chosePos = i;
					if (i == 0) {
						msgCounts = 0;
					}
					if (i == 1) {
						recordCounts = 0;
					}
					if (onChangeListener != null) {
						onChangeListener.changeTab(i);
					}
					postInvalidate();
					// Stops at the first matching column.
					break;
				}
			}
			break;

		default:
			break;
		}
		return super.onTouchEvent(event);
	}

	public void setOnChangeListener(OnChangeListener onChangeListener) {
		this.onChangeListener = onChangeListener;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);

		int width = measureWidth(widthMeasureSpec);
		int height = measureHeight(heightMeasureSpec);

		// setMeasuredDimension replaces whatever super.onMeasure stored, so the size comes only
		// from measureWidth and measureHeight.
		setMeasuredDimension(width, height);
	}

	/**
	 * 自定义控件的宽
	 * 
	 * @param widthMeasureSpec
	 * @return
	 */
	private int measureWidth(int widthMeasureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(widthMeasureSpec);
		int specSize = MeasureSpec.getSize(widthMeasureSpec);

		if (specMode == MeasureSpec.EXACTLY) {
			// 精确测量模式，设置的明确的数值，或是MATCH_PARENT
			result = specSize;

		} else {
			// 宽度设置成了wrap_content
			int width = screenWidth;
			// Under UNSPECIFIED the full screen width is returned uncapped.
			if (specMode == MeasureSpec.AT_MOST) {
				// 宽度取最小值,屏幕的宽度和父布局的测量值
				width = Math.min(width, specSize);
			}
			result = width;
		}

		return result;
	}

	/**
	 * 自定义控件高
	 * 
	 * @param heightMeasureSpec
	 * @return
	 */
	private int measureHeight(int heightMeasureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(heightMeasureSpec);
		int specSize = MeasureSpec.getSize(heightMeasureSpec);

		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		} else {
			// 高度设置成了wrap_content，默认取选项栏高度
			int height = tabHeight;
			// Under UNSPECIFIED the full tabHeight is returned uncapped.
			if (specMode == MeasureSpec.AT_MOST) {
				// 高度取最小值,选项栏的高度和父布局的测量值
				height = Math.min(height, specSize);
			}
			result = height;
		}

		return result;
	}

}
