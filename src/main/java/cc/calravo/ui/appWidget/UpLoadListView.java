/*
 * A ListView with a footer row holding a progress bar and a text line. init inflates and appends
 * the footer, then showLoadDataTip and showNoData switch it between a loading state with a visible
 * spinner and an end-of-list state without one. Loading requests go through loadMore to the
 * registered OnLoadListener, while scroll offsets are only logged.
 */
package cc.calravo.ui.appWidget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cc.calravo.R;
import cc.calravo.adapter.CallLogAdapter;
import cc.calravo.listener.OnLoadListener;
import cc.calravo.util.Debug;

public class UpLoadListView extends ListView implements AbsListView.OnScrollListener {

	View footerView;
	private TextView tvFooterContent;
	private ProgressBar pb;
	/** 页面加载更多接口 **/
	private OnLoadListener onLoadListener;

	private int lastItem;

	/** 是否向上拉动 **/
	private boolean isDragUp;

	private final int perPage = 8;

	public UpLoadListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

	}

	public UpLoadListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public UpLoadListView(Context context) {
		super(context);

	}

	/**
	 * 初始化footer视图
	 */
	public void init(Context context) {
		// Must be called before showLoadDataTip or showNoData, which otherwise touch null views.
		// The footer is inflated without a parent and added to the end of the list.
		footerView = LayoutInflater.from(context).inflate(R.layout.item_call_footer,
				null);
		// Each call adds one more footer, so init belongs once per list.
		addFooterView(footerView);
		pb = (ProgressBar) footerView.findViewById(R.id.pb_bar);
		tvFooterContent = (TextView) footerView.findViewById(R.id.tv_footer);

	}

	/**
	 * 显示加载数据提示
	 */
	public void showLoadDataTip() {
		pb.setVisibility(View.VISIBLE);
		tvFooterContent.setText(R.string.load_more);
	}

	/**
	 * 显示没有数据提示
	 */
	public void showNoData() {
		pb.setVisibility(View.GONE);
		tvFooterContent.setText(R.string.no_more);
	}

	public void hideFooter() {
		if (footerView != null) {
			// Only requests a redraw; the footer stays attached and keeps its current contents.
			this.invalidate();
		}
	}

	/**
	 * 加载更多
	 */
	private void loadMore() {
		// Without a registered listener the request is dropped.
		if (onLoadListener != null) {
			onLoadListener.loadMore();
		}
	}

	public void setOnLoadListener(OnLoadListener onLoadListener) {
		this.onLoadListener = onLoadListener;
	}

	/**
	 * An overload rather than an override: it accepts only CallLogAdapter, and the inherited
	 * setAdapter(ListAdapter) remains callable.
	 */
	public void setAdapter(CallLogAdapter callLogAdapter) {
		super.setAdapter(callLogAdapter);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	/**
	 * 监听滚动状态
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		Debug.i("sddddddddddddddddddddddd", "   oldt="+oldt+" t="+t);
	}
}
