/*
 * Shows one row per entry of nameArr, each with a title and a button whose background is ic_on or
 * ic_off from the onOrOff entry at the same index. The adapter keeps the caller's arrays, so
 * changing onOrOff and refreshing the list changes the buttons. Button clicks go, with the row
 * position, to the listener set through setOnItemBtnClickListener.
 */
package cc.calravo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import cc.calravo.R;

/**
 * @Title SetDalveRixAdapter
 * @Description (系统设置适配器)
 */
public class SetDalveRixAdapter extends BaseAdapter {

	private Context context;
	private String[] nameArr;
	private boolean onOrOff[];
	private OnItemBtnClickListener onItemBtnClickListener;

	public SetDalveRixAdapter(Context context, String[] nameArr, boolean[] onOrOff) {
		this.context = context;
		this.nameArr = nameArr;
		this.onOrOff = onOrOff;
	}

	@Override
	public int getCount() {
		// The count comes from nameArr alone, so onOrOff must be at least as long or getView
		// throws ArrayIndexOutOfBoundsException.
		return nameArr.length;
	}

	@Override
	public Object getItem(int position) {
		return nameArr[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;

		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_setbeechat, null);
			viewHolder.tv = (TextView) convertView.findViewById(R.id.tv_setbeechat_item_title);
			viewHolder.btn = (Button) convertView.findViewById(R.id.btn_setbeechat_item);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		setBackGroundByBoolean(onOrOff[position],viewHolder.btn);
		viewHolder.tv.setText(nameArr[position]);

		// A new listener is set on every bind so a recycled button reports its current position;
		// the listener must be set before any click, since a null one throws NullPointerException.
		viewHolder.btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onItemBtnClickListener.onItemBtnClick(v, position);
			}
		});
		return convertView;
	}

	public interface OnItemBtnClickListener {
		void onItemBtnClick(View view, int pos);
	}

	public void setOnItemBtnClickListener(OnItemBtnClickListener onItemBtnClickListener) {
		this.onItemBtnClickListener = onItemBtnClickListener;
	}

	static class ViewHolder {
		TextView tv;
		Button btn;
	}

	private void setBackGroundByBoolean(boolean isOn, View view) {
		if(isOn){
			view.setBackgroundResource(R.drawable.ic_on);
		}else{
			view.setBackgroundResource(R.drawable.ic_off);
		}
	}

}
