/*
 * Lists the individual calls of one LogGroup, one row per entry in its times list, each with its
 * time and a duration or outcome text. times and durations are read at the same index, so
 * durations needs an entry for every time.
 */
package cc.calravo.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cc.calravo.R;
import cc.calravo.bean.LogGroup;
import cc.calravo.util.UIUtils;

public class LogTimeAdapter extends ExpandAdapter<String> {
	private LogGroup logGroup;

	public LogTimeAdapter(Activity activity, LogGroup logGroup) {
		super(activity, logGroup.times, 0);
		this.logGroup = logGroup;
	}

	@Override
	public int getCount() {
		return logGroup.times.size();
	}

	@Override
	public String getItem(int position) {
		return logGroup.times.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private CallHolder initView(View convertView) {
		CallHolder hodler = new CallHolder();
		hodler.callTime = (TextView) convertView.findViewById(R.id.tv_time);
		hodler.callDuration = (TextView) convertView
				.findViewById(R.id.tv_status);
		return hodler;
	}

	@Override
	public View getView(Context context, int position) {
		// A new row view is inflated on every call, with no reuse.
		View convertView = LayoutInflater.from(context).inflate(
				R.layout.item_calllog_content, null);
		CallHolder hodler = initView(convertView);
		if (logGroup != null) {
			hodler.callTime.setText(logGroup.times.get(position));
			String str = logGroup.durations.get(position);
			String cancel = context.getResources().getString(
					R.string.call_cancel);
			String failed = context.getResources().getString(R.string.call_failed);
			// Cancel and failed outcomes are shown as their stored text; any other value goes
			// through changeSecond2Min and is shown after the time_duration label and a colon.
			if (cancel.equals(str) || failed.equals(str))
			{
				hodler.callDuration.setText(logGroup.durations.get(position));
			}else
			{
				String duration = UIUtils.changeSecond2Min(logGroup.durations.get(position));
				hodler.callDuration.setText(context.getResources().getString(R.string.time_duration) +": "+ duration);
			}
			
			

		}
		return convertView;
	}

	class CallHolder {
		TextView callTime;
		TextView callDuration;
	}
}
