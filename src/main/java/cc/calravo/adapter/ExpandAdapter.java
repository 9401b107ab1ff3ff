package cc.calravo.adapter;

import android.content.Context;
import android.view.View;

import java.util.List;

/**
 * Adapter for ExpandListView, which lays every row out at once. Rows are made with
 * getView(Context, int), without view recycling.
 */
public abstract class ExpandAdapter<T> {

	protected Context context;
	protected List<T> list;
	protected int resource;

	public ExpandAdapter(Context context, List<T> list, int resource) {
		this.context = context;
		this.list = list;
		this.resource = resource;
	}

	public int getCount() {
		return list != null ? list.size() : 0;
	}

	public T getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public abstract View getView(Context context, int position);
}
