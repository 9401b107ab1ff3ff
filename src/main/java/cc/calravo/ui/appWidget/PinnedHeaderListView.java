/*
 * A ListView that draws one extra header view over its rows without adding it as a child.
 * setPinnedHeaderView supplies the view, and onMeasure and onLayout size it and place it by hand.
 * configureHeaderView asks the adapter for the state at the first visible position, then moves,
 * fades or hides the header. dispatchDraw paints the header after the rows, so it covers them. The
 * flag mHeaderViewVisible carries the decision from configureHeaderView to the drawing step.
 */
package cc.calravo.ui.appWidget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView that draws a header view pinned over its top edge. The adapter, when it is a
 * PinnedHeaderAdapter, says for the first visible position whether the header is hidden, shown,
 * or being pushed up by the next section, and fills in its text.
 */
public class PinnedHeaderListView extends ListView {

	public interface PinnedHeaderAdapter {
		/** No header is drawn. */
		public static final int PINNED_HEADER_GONE = 0;
		/** The header is drawn at the top. */
		public static final int PINNED_HEADER_VISIBLE = 1;
		/** The position is the last of its section: the header moves up with that row. */
		public static final int PINNED_HEADER_PUSHED_UP = 2;

		/**
		 * Returns one of the three state constants for the given first visible position.
		 */
		public int getPinnedHeaderState(int position);

		/**
		 * Fills the header's content for the position; alpha ranges from 0 (transparent) to 255
		 * (opaque).
		 */
		public void configurePinnedHeader(View header, int position, int alpha);

		/** The list position where the named section starts, or -1. */
		public int getPositionForSectionName(String name);
	}

	private static final int MAX_ALPHA = 255;

	private PinnedHeaderAdapter mAdapter;
	private View mHeaderView;
	private boolean mHeaderViewVisible;
	private int mHeaderViewWidth;
	private int mHeaderViewHeight;

	public PinnedHeaderListView(Context context) {
		super(context);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setPinnedHeaderView(View view) {
		mHeaderView = view;
		if (mHeaderView != null) {
			// measureChild reads the header's layout params, so params are supplied when none are
			// set.
			if (mHeaderView.getLayoutParams() == null) {
				mHeaderView.setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT,
						AbsListView.LayoutParams.WRAP_CONTENT));
			}
			// A fading edge would show through under the pinned header.
			setFadingEdgeLength(0);
		}
		requestLayout();
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		// Any other adapter turns pinning off, because configureHeaderView then returns at once.
		mAdapter = adapter instanceof PinnedHeaderAdapter ? (PinnedHeaderAdapter) adapter : null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (mHeaderView != null) {
			// The header is not a child of the list, so it is measured here by hand with the
			// list's own specs.
			measureChild(mHeaderView, widthMeasureSpec, heightMeasureSpec);
			mHeaderViewWidth = mHeaderView.getMeasuredWidth();
			mHeaderViewHeight = mHeaderView.getMeasuredHeight();
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mHeaderView != null) {
			mHeaderView.layout(0, 0, mHeaderViewWidth, mHeaderViewHeight);
			// The header is placed again after every layout so that it matches the current first
			// row.
			configureHeaderView(getFirstVisiblePosition());
		}
	}

	/**
	 * Places the pinned header for the given first visible position. The adapter's scroll
	 * listener calls this on every scroll.
	 */
	public void configureHeaderView(int position) {
		if (mHeaderView == null || mAdapter == null) {
			return;
		}
		int state = mAdapter.getPinnedHeaderState(position);
		switch (state) {
		case PinnedHeaderAdapter.PINNED_HEADER_GONE:
			mHeaderViewVisible = false;
			break;
		case PinnedHeaderAdapter.PINNED_HEADER_VISIBLE:
			mAdapter.configurePinnedHeader(mHeaderView, position, MAX_ALPHA);
			// The header is laid out again only when it has moved, which avoids a layout pass on
			// every scroll.
			if (mHeaderView.getTop() != 0) {
				mHeaderView.layout(0, 0, mHeaderViewWidth, mHeaderViewHeight);
			}
			mHeaderViewVisible = true;
			break;
		case PinnedHeaderAdapter.PINNED_HEADER_PUSHED_UP:
			View firstView = getChildAt(0);
			int y = 0;
			int alpha = MAX_ALPHA;
			if (firstView != null) {
				// With an empty list there is no first child, so the header stays at 0 and fully
				// opaque.
				int bottom = firstView.getBottom();
				int headerHeight = mHeaderView.getHeight();
				// The header slides up with the last row of its section and fades as it goes.
				if (headerHeight > 0 && bottom < headerHeight) {
					y = bottom - headerHeight;
					// Example: a header 40 pixels tall and a row bottom at 30 give y = -10 and
					// alpha = 255 * 30 / 40 = 191 after integer division. A row bottom at 0 gives
					// y = -40 and alpha 0.
					alpha = MAX_ALPHA * (headerHeight + y) / headerHeight;
				}
			}
			mAdapter.configurePinnedHeader(mHeaderView, position, alpha);
			if (mHeaderView.getTop() != y) {
				mHeaderView.layout(0, y, mHeaderViewWidth, mHeaderViewHeight + y);
			}
			mHeaderViewVisible = true;
			break;
		default:
			// An unknown state leaves the previous visibility unchanged.
			break;
		}
		// Forces dispatchDraw to run again, so the new position, alpha or hidden state shows up.
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mHeaderViewVisible) {
			// The header is drawn last so it lies over the rows. The GONE state leaves the flag
			// false, and nothing is drawn.
			drawChild(canvas, mHeaderView, getDrawingTime());
		}
	}

	/**
	 * Scrolls to the first row of the named section; an unknown name leaves the list where it is.
	 */
	public void scollerToPos(String sectionName) {
		if (mAdapter == null) {
			return;
		}
		int position = mAdapter.getPositionForSectionName(sectionName);
		if (position >= 0) {
			setSelection(position);
		}
	}
}
