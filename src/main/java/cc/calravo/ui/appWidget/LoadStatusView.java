/*
 * A status row that inflates a layout holding a progress bar and a text, which callers switch
 * between loading, failed, empty and hidden states. The public flags isLoading, isEnd and
 * tempFailStatus record the last state set, for callers to read. The failure states turn the text
 * into a retry button that calls OnRetryLoadlistener.
 */
package cc.calravo.ui.appWidget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.calravo.R;

public class LoadStatusView extends RelativeLayout {
	TextView textView;
	ProgressBar progressBar = null;
	public boolean isLoading = false;
	public boolean isEnd = false;
	public boolean tempFailStatus;
	Context context;
	ViewGroup viewGroup;
	OnRetryLoadlistener onRetryLoadlistener;

	/**
	 * The (Context, AttributeSet) constructor, which this one calls, inflates the layout and sets
	 * textView, progressBar and context, and every show and hide method uses them.
	 */
	public LoadStatusView(Context context) {
		this(context, null);
	}

	/**
	 * Inflates loading_pre into this layout and finds the text and progress views that every state
	 * method updates.
	 */
	public LoadStatusView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		View v = ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.loading_pre, this);
		textView = (TextView) v.findViewById(R.id.load_more_textview);
		progressBar = (ProgressBar) v.findViewById(R.id.progressbar_loading);

	}

	public LoadStatusView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Shows both this view and the progress bar with the default loading text; isLoading tells
	 * callers a load is running.
	 */
	public void showLoadingStatus() {
		isLoading = true;
		this.setVisibility(VISIBLE);
		progressBar.setVisibility(VISIBLE);
		textView.setText(context.getString(R.string.loading_sataus_dealing));
		setVisibility(View.VISIBLE);
	}

	/**
	 * Unlike the no-argument form, leaves this view's own visibility unchanged.
	 */
	public void showLoadingStatus(String loadingText) {
		isLoading = true;
		progressBar.setVisibility(VISIBLE);
		textView.setVisibility(VISIBLE);
		textView.setText(loadingText);
	}

	/**
	 * Hides the progress bar and makes the text a retry button. The listener is read at click
	 * time, so one set later still gets the click.
	 */
	public void showLoadingFailStatus() {
		this.setVisibility(View.VISIBLE);
		isLoading = false;
		progressBar.setVisibility(View.GONE);
		textView.setText(context.getString(R.string.loading_sataus_fail));
		textView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (null != onRetryLoadlistener) {
					onRetryLoadlistener.onRetryLoad();
				}
			}
		});
	}

	/**
	 * Only a GONE view is made visible; an INVISIBLE one stays hidden.
	 */
	public void showLoadingShoppingCartEmpty() {
		isLoading = false;
		if (getVisibility() == GONE) {
			this.setVisibility(VISIBLE);
		}
		progressBar.setVisibility(View.GONE);
		textView.setText("购物车，为空！");
	}

	/**
	 * Does not change this view's visibility and, unlike the no-argument form, sets
	 * tempFailStatus.
	 */
	public void showLoadingFailStatus(String failText) {
		tempFailStatus = true;
		isLoading = false;
		progressBar.setVisibility(View.GONE);
		textView.setText(failText);
		textView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (null != onRetryLoadlistener) {
					onRetryLoadlistener.onRetryLoad();
				}
			}
		});
	}

	/**
	 * isEnd marks that no more data follows; the text keeps any retry click listener set by an
	 * earlier fail state.
	 */
	public void showEmptyStatus(String emptyText) {
		tempFailStatus = true;
		isLoading = false;
		isEnd = true;
		this.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
		textView.setText(emptyText);
	}

	public void showEmptyStatus() {
		this.setVisibility(View.VISIBLE);
		isLoading = false;
		isEnd = true;
		progressBar.setVisibility(View.GONE);
		textView.setText("暂无数据");
	}

	/**
	 * Blanks the content but leaves this view visible, so it still takes its layout space.
	 */
	public void hideEverything() {
		progressBar.setVisibility(View.GONE);
		textView.setText("");
	}

	public void hide() {
		this.setVisibility(View.GONE);
	}

	public void setOnRetryLoadlistener(OnRetryLoadlistener onRetryLoadlistener) {
		this.onRetryLoadlistener = onRetryLoadlistener;
	}

	/****** 重试的Listener ***********/
	public interface OnRetryLoadlistener {
		/**
		 * 重新加载view action
		 */
		abstract void onRetryLoad();

	}
}
