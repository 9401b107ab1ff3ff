/*
 * Lays out one child per adapter item in a vertical column and reports taps on those children by
 * item index. The children are built only inside setAdapter, so it must be called again to reflect
 * any adapter change.
 */
package cc.calravo.ui.appWidget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import java.util.HashMap;

/**
 * 自定义ListView，把适配器的所有条目纵向排列
 */
public class CustomListView extends LinearLayout implements View.OnClickListener {

	private int position;
	private Context context;
	public CustomListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		this.setOrientation(VERTICAL); 
	}

	public CustomListView(Context context) {
		this(context, null);
	}

	/**
	 * Maps each item view to its index so onClick can recover the tapped position.
	 */
	private HashMap<View, Integer> mapPos = new HashMap<View, Integer>();
	public void setAdapter(BaseAdapter adapter) {
		this.removeAllViews();
		mapPos.clear();
		int length = adapter.getCount();
		for (int i = 0; i < length; i++) {
			this.position = i;
			// Passing a null convertView asks the adapter for a fresh view for every item; nothing
			// is recycled.
			View view = adapter.getView(i, null, CustomListView.this);
			mapPos.put(view, position);
			view.setOnClickListener(CustomListView.this);
			this.addView(view);
		}
		
	}

	@Override
	public void onClick(View v) {
		if(onItemClickListener!=null){
			onItemClickListener.onItemClick(mapPos.get(v));
		}
	}
	
	private OnItemClickListener onItemClickListener;
	
	
	public interface OnItemClickListener{
		public void onItemClick(int position);
	}
	
	public void setOnItemClickListener(OnItemClickListener onItemClickListener){
		this.onItemClickListener = onItemClickListener;
	}
}
