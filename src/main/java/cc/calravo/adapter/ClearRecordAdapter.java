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
 * @Title ClearRecordAdapter
 * @Description Rows of the "clear records" settings group: labels only, without the on/off switch
 * of SetDalveRixAdapter. The caller handles clicks by position.
 */
public class ClearRecordAdapter extends BaseAdapter {

	private Context context;
	private String[] nameArr;

	public ClearRecordAdapter(Context context, String[] nameArr) {
		this.context = context;
		this.nameArr = nameArr;
	}

	@Override
	public int getCount() {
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
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;

		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_setbeechat, null);
			viewHolder.tv = (TextView) convertView.findViewById(R.id.tv_setbeechat_item_title);
			// The row shares the settings layout; its switch has no meaning here.
			Button btn = (Button) convertView.findViewById(R.id.btn_setbeechat_item);
			btn.setVisibility(View.GONE);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.tv.setText(nameArr[position]);
		return convertView;
	}

	static class ViewHolder {
		TextView tv;
	}
}
