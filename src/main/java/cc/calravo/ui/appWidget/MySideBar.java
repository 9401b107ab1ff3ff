/*
 * A vertical letter index drawn as a narrow strip; touching or dragging over a letter scrolls the
 * attached PinnedHeaderListView to that section and highlights the letter. init derives the bar
 * height from the screen height, setSections measures the letter slot size and the gap between
 * slots, and drawSections lays letters out top to bottom while recording each slot's hit rectangle
 * in posRects. onTouchEvent maps touch points back to those rectangles. setCountry must come
 * before setSections, since initSection reads isCountry and secHeight, and setListView must be
 * called before any touch lands on a letter.
 */
package cc.calravo.ui.appWidget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import cc.calravo.R;
import cc.calravo.util.UIUtils;

import java.util.ArrayList;

public class MySideBar extends View {
	private Context context;
	private float height;
	/**
	 * Only its ratio to the screen height is used to scale the bar; with heightPixels 1920 and a
	 * density of 2, moreH is 320, itemHeight 555, and secHeight is 1920/875*555, about 1217.
	 */
	private int defHeight = 875;
	private boolean isCountry;
	private PinnedHeaderListView listView;
	private int itemHeight;
	public MySideBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public MySideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MySideBar(Context context) {
		super(context);
		init(context);
	}

	private String[] sections;
	private boolean isTouch = false;
	int sectionWidth;
	int width;
	/**
	 * Despite the name, this is the vertical gap between one letter slot and the next.
	 */
	int perWidth;// 每个字母之间的宽度
	/**
	 * Total bar height, reported by onMeasure and used to spread the letters.
	 */
	private int secHeight;
	Paint sectinPaint;
	int topPading = 10;
	int leftPading = 10;

	private ArrayList<PosRect> posRects = new ArrayList<PosRect>();
	private int pressIndex = -1;

	public void setSections(String[] sections) {
		this.sections = sections;
		initSection();

	}

	public void setListView(PinnedHeaderListView listView) {
		this.listView = listView;
	}

	private void init(Context context) {
		this.context = context;
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		height = dm.heightPixels;
		int moreH = UIUtils.dip2px(context, 160);//除了listview上还有其他显示内容
		itemHeight = defHeight - moreH;
		secHeight = (int) ((height / defHeight) * itemHeight);
	}

	public void setCountry() {
		secHeight = (int) height;
		isCountry = true;
	}

	private float scale;

	private void initSection() {
		sectinPaint = new Paint();
		if (sections != null) {
			int len = sections.length;
			sectinPaint.setTextSize(20);
			// The width of "W" at text size 20 serves as both the width and the height of each
			// letter slot.
			sectionWidth = (int) sectinPaint.measureText("W");
			int sectionHeight = sectionWidth * len;
			if (isCountry) {
				perWidth = (secHeight - 520 - topPading * 2) / 29;
			} else {
				// The leftover height is split into len-1 gaps; a single section has none. For
				// example, secHeight 866, letter size 19 and 27 sections give (866-513-20)/26
				// = 12 px.
				perWidth = (secHeight - sectionWidth * len - topPading * 2)
						/ Math.max(len - 1, 1);
			}

			width = sectionWidth + leftPading * 2;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Rect rect = new Rect();
		// Restricts drawing, including the gray pressed background, to the bar's own width.
		rect.set(0, 0, width, getHeight());
		canvas.clipRect(rect);
		if (isTouch) {
			canvas.drawColor(getResources().getColor(R.color.gray));
		}
		drawSections(canvas);
	}

	private void drawSections(Canvas canvas) {
		if (sections != null) {
			int len = sections.length;
			int x = leftPading;
			int top = topPading;
			sectinPaint.setColor(Color.WHITE);
			sectinPaint.setAntiAlias(true);
			sectinPaint.setTextAlign(Paint.Align.LEFT);

			for (int i = 0; i < len; i++) {
				// Rectangles are added only until there is one per section, so hit-testing follows
				// the layout of the first draw; each slot spans from top to top+sectionWidth, and
				// touches in the gaps between slots match nothing.
				if (posRects != null && posRects.size() < len) {
					synchronized (this) {
						Rect rect = new Rect(0, top, width, sectionWidth + top);
						posRects.add(new PosRect(rect, i));
					}
				}
				if (pressIndex == i) {
					sectinPaint.setColor(Color.GREEN);
					canvas.drawText(sections[i], x, sectionWidth + top,
							sectinPaint);
				} else {
					sectinPaint.setColor(Color.WHITE);
					canvas.drawText(sections[i], x, sectionWidth + top,
							sectinPaint);
				}
				// With a letter size of 19 and a gap of 12, slot tops go 10, 41, 72 and so on.
				top += perWidth + sectionWidth;
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Replaces the parent's measurement with the bar width and secHeight, whatever the layout
		// asked for.
		setMeasuredDimension(width, secHeight);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int X = (int) event.getX();
		int Y = (int) event.getY();
		isTouch = true;
		// Returning true for every action keeps MOVE and UP events coming to this view; a drag
		// into a gap sets pressIndex to -1, clearing the highlight without scrolling.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			pressIndex = findViewPressIndex(X, Y);
			if (pressIndex != -1) {
				listView.scollerToPos(sections[pressIndex]);
			}
			Log.i("sdfdsfdsfsdf", "ACTION_DOWN " + pressIndex);
			break;
		case MotionEvent.ACTION_MOVE:
			pressIndex = findViewPressIndex(X, Y);
			Log.i("sdfdsfdsfsdf", "ACTION_MOVE " + pressIndex);
			if (pressIndex != -1) {
				listView.scollerToPos(sections[pressIndex]);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			isTouch = false;
			pressIndex = -1;
			break;
		}
		invalidate();
		return true;
	}

	/**
	 * Linear scan that returns the first rectangle containing the point, or -1 when none does.
	 */
	private int findViewPressIndex(int x, int y) {
		for (PosRect posRect : posRects) {
			if (posRect.rect.contains(x, y)) {
				return posRect.pos;
			}
		}
		return -1;
	}

	/**
	 * Pairs a letter slot's hit rectangle with its index in sections.
	 */
	class PosRect {
		public PosRect(Rect rect, int pos) {
			this.rect = rect;
			this.pos = pos;
		}

		public final Rect rect;
		public final int pos;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		return super.dispatchTouchEvent(event);
	}

}
