/*
 * Fills this vertical LinearLayout with one child view per ExpandAdapter position when setAdapter
 * is called, each sized to ITEM_HEIGHT dp and full width. With dividers enabled, a 1-pixel divider
 * goes before the first item and after every item, so three items give seven children.
 * setItemHeight and setDivideShow must be called before setAdapter, since they are read only while
 * binding. Item clicks go to whichever listener is set when the click happens.
 */
package cc.calravo.ui.appWidget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import cc.calravo.R;
import cc.calravo.adapter.ExpandAdapter;
import cc.calravo.listener.OnExpandListClickListener;
import cc.calravo.util.UIUtils;

/**
 * 该组件和ExpandAdapter一起使用
 */
public class ExpandListView<T> extends LinearLayout {

	private OnExpandListClickListener onExpandListClickListener = null;
	private ExpandAdapter<T> adapter;
	private Context context;
	/**
	 * Item height in dp, converted to pixels at bind time.
	 */
	private int ITEM_HEIGHT = 40;
	private boolean isDivideShow = true;
	public ExpandListView(Context context) {
		super(context);
		this.context = context;
	}

	public ExpandListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public void bindLinearLayout() {
		 
		int count = this.adapter.getCount();
		generateDivideLine();
		for (int position = 0; position < count; position++) {
			View view = adapter.getView(context, position);
			// The position is stored as the view's tag so the click listener can tell which item
			// was clicked.
			view.setTag(Integer.valueOf(position));
			 
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT,
					UIUtils.dip2px(context, ITEM_HEIGHT));
			view.setLayoutParams(params);
			addView(view);
			generateDivideLine(); 
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (onExpandListClickListener != null) {
						onExpandListClickListener.onClick(v);
					}
				}
			});
		}
		 
	}
   
	public void generateDivideLine(){
		if (isDivideShow){
			View divideView = new View(context);
			LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, 1);
			divideView.setLayoutParams(viewParams);
			divideView.setBackgroundResource(R.drawable.bg_detail_divide);
			addView(divideView);
		}
		
	}
	
	/**
	 * 设置高度
	 * @param height
	 */
	public void setItemHeight(int height){
		ITEM_HEIGHT = height;
	}
	
	public void setDivideShow(boolean isDivideShow){
		this.isDivideShow = isDivideShow;
	}
	
	public ExpandAdapter getAdpater(){
		return adapter;
	}
	
	public void setAdapter(ExpandAdapter<T> adpater) {
		 
		this.adapter = adpater;
		bindLinearLayout();
	}

	public OnExpandListClickListener getOnExpandClickListner(){
		return onExpandListClickListener;
	}
	
	public void setOnExpandListClickListener(
			OnExpandListClickListener onExpandListClickListener) {
		this.onExpandListClickListener = onExpandListClickListener;
	}

}
