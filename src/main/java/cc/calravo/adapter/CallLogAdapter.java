package cc.calravo.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cc.calravo.R;
import cc.calravo.bean.Contact;
import cc.calravo.bean.LogGroup;
import cc.calravo.db.DalveRixDataBase;
import cc.calravo.ui.CallRecord;
import cc.calravo.ui.activity.ContactDetailActivity;
import cc.calravo.util.BitmapUtil;
import cc.calravo.util.Debug;
import cc.calravo.util.UIUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter over grouped call log rows. One LogGroup can stand for several calls, with one entry per
 * call in times and one id per call in ids. Rows checked in delete mode are kept in checkedGroups
 * until deleteChoiceItems or clearAllItems runs.
 */
public class CallLogAdapter extends CustomAdapter<LogGroup> {

	private final String TAG = CallLogAdapter.class.getSimpleName();
	private Context context;
	private List<LogGroup> list;
	private ListView listView;
	private CallRecord callRecord;

	private ArrayList<LogGroup> checkedGroups = new ArrayList<LogGroup>();
	/** 当前删除的状态 **/
	private boolean isDelete = false;

	public CallLogAdapter(List<LogGroup> list, Context context,
			CallRecord callRecord, ListView listView) {
		super(list);
		this.context = context;
		this.list = list;
		this.callRecord = callRecord;
		this.listView = listView;
	}

	@Override
	public int getCount() {
		// Every read and removal of list in this class locks the class object, so all such access
		// shares one lock.
		synchronized (CallLogAdapter.class) {
			return list != null ? list.size() : 0;
		}
	}

	@Override
	public Object getItem(int position) {
		synchronized (CallLogAdapter.class) {
			return list.get(position);
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new row view is inflated on every call and convertView is ignored, so nothing from an
		// earlier row carries over.
		convertView = LayoutInflater.from(context).inflate(
				R.layout.item_calllog, null);
		TextView tvNumber = (TextView) convertView
				.findViewById(R.id.tv_number);
		TextView tvStatus = (TextView) convertView
				.findViewById(R.id.tv_callstatus);

		// 添加的图片
		ImageView ivPic = (ImageView) convertView.findViewById(R.id.iv_pic);

		TextView tvDate = (TextView) convertView.findViewById(R.id.tv_date);
		ImageView ivArrow = (ImageView) convertView
				.findViewById(R.id.iv_arrow);

		ImageView ivHead = (ImageView) convertView
				.findViewById(R.id.iv_photo);
		final CheckBox cbChoice = (CheckBox) convertView
				.findViewById(R.id.cb_delete);

		final LogGroup logGroup = list.get(position);
		// 次数
		int count = logGroup.times.size();

		String name = logGroup.name;
		// A null or empty name falls back to the number.
		if (TextUtils.isEmpty(name)) {
			name = logGroup.number;
		}

		// 状态0和3显示为红色
		if (logGroup.status == 0
				|| logGroup.status == 3) {
			if (count > 1) {
				tvNumber.setText(Html.fromHtml("<font color=#FF0000>" + name
						+ "</font>" + "(" + count + ")"));
			} else {
				tvNumber.setText(Html.fromHtml("<font color=#FF0000>" + name
						+ "</font>"));
			}
		} else {
			if (count > 1) {
				tvNumber.setText(name + "(" + count + ")");
			} else {
				tvNumber.setText(name);
			}
		}
		tvStatus.setVisibility(View.VISIBLE);
		ivPic.setVisibility(View.GONE);

		// friend audio video
		if ("friend".equals(logGroup.type)) {
			tvStatus.setText("MEET+");
		} else if ("audio".equals(logGroup.type)) {
			tvStatus.setText("Voip");
		} else if ("video".equals(logGroup.type)) {
			tvStatus.setVisibility(View.GONE);
			ivPic.setVisibility(View.VISIBLE);
		}

		// date
		String date = UIUtils.dateToWeek(context, logGroup.date);
		// When dateToWeek returns "0", the last entry of times is shown instead of a day label.
		// times must not be empty here.
		if ("0".equals(date)) {
			if (logGroup.times != null) {
				tvDate.setText(logGroup.times.get(logGroup.times.size() - 1));
			}
		} else {
			tvDate.setText(date);
		}
		
		if (isDelete) {
			ivArrow.setVisibility(View.INVISIBLE);
			cbChoice.setVisibility(View.VISIBLE);

			// 选中状态监听
			cbChoice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// Restoring the tick below fires this too, so a group is added only once.
					if (isChecked) {
						if (!checkedGroups.contains(logGroup)) {
							checkedGroups.add(logGroup);
						}
					} else {
						checkedGroups.remove(logGroup);
					}
				}
			});

			// The row view is new, so its check state is rebuilt from checkedGroups on each bind.
			if (checkedGroups.contains(logGroup)) {
				Debug.i(TAG, "选中 " + logGroup.ids.size());
				cbChoice.setChecked(true);
			} else {
				Debug.i(TAG, "取消选中");
				cbChoice.setChecked(false);
			}
		} else {
			ivArrow.setVisibility(View.VISIBLE);
			cbChoice.setVisibility(View.INVISIBLE);
			// Leaving delete mode unticks the box but does not clear checkedGroups.
			cbChoice.setChecked(false);
			ivArrow.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Debug.i(TAG, "进入话单详情页");
					Intent intent = new Intent(context,
							ContactDetailActivity.class);
					Bundle bundle = new Bundle();
					if (logGroup != null) {

						bundle.putSerializable("KEY_LOG", logGroup);

						// A friend entry carries the stored Contact looked up by number. Any other
						// type carries a bare Contact holding only the number in dalverixPhone.
						if ("friend".equals(logGroup.type)) {
							bundle.putSerializable("KEY_CONTACT", DalveRixDataBase.getDalveRixDataBase()
									.queryFriendByNumber(context.getContentResolver(), logGroup.number));
						} else {
							Contact contact = new Contact();
							contact.dalverixPhone = logGroup.number;
							bundle.putSerializable("KEY_CONTACT", contact);
						}

					}
					// Both extras travel inside one Bundle under KEY_CONTACT_BUNDLE.
					intent.putExtra("KEY_CONTACT_BUNDLE", bundle);
					context.startActivity(intent);
				}
			});
		}

		String img = UIUtils.convertImgUrl(logGroup.number);
		// The image URL is used as the view tag, so the async callback can find this row's
		// ImageView. If no view carries that tag any more, the callback does nothing.
		ivHead.setTag(img);
		Drawable drawable = BitmapUtil.getInstance().loadBitmap(img,
				new BitmapUtil.OnLoadBitmapListener() {

					@Override
					public void onLoadBitmap(String path, Drawable drawable) {
						ImageView imageView = (ImageView) listView.findViewWithTag(path);
						if (imageView == null) {
							return;
						}
						if (drawable != null) {
							imageView.setImageDrawable(drawable);
						} else {
							imageView.setImageResource(R.drawable.ic_def_pic);
						}

					}
				}, 1);

		// A drawable returned at once is shown now. Otherwise the default picture stays until the
		// callback fires.
		if (drawable != null) {
			ivHead.setImageDrawable(drawable);
		} else {
			ivHead.setImageResource(R.drawable.ic_def_pic);
		}

		return convertView;
	}

	class Holder {
		TextView tvNumber;
		TextView tvStatus;
		TextView tvDate;
		ImageView ivArrow;
		ImageView ivHead;
		CheckBox cbChoice;
		ImageView ivPic;
	}

	/**
	 * For each checked group, this deletes every call id from the database, then drops the group
	 * from list and tells callRecord on the UI thread, as it runs off it. checkedGroups is emptied
	 * afterwards. It does not call notifyDataSetChanged.
	 */
	public void deleteChoiceItems() {

		DalveRixDataBase dalveRixDataBase = DalveRixDataBase.getDalveRixDataBase();
		ContentResolver contentResolver = context.getContentResolver();
		for (final LogGroup log : checkedGroups) {
			for (String id : log.ids) {

				dalveRixDataBase.deleteCallLogsById(contentResolver, id);
			}
			listView.post(new Runnable() {
				@Override
				public void run() {
					synchronized (CallLogAdapter.class) {
						list.remove(log);
					}
					callRecord.doRemoveItem(log);
				}
			});
		}
		checkedGroups.clear();
	}

	/**
	 * This deletes all logs in the database, not only the rows held in list. It runs off the UI
	 * thread, so list is left to callRecord, which empties it on the UI thread.
	 */
	public void clearAllItems() {

		DalveRixDataBase.getDalveRixDataBase().deleteAllLogs(context.getContentResolver());
		checkedGroups.clear();
	}
	
	/** LogGroup为空判断 **/
	public boolean isDeleLogGroupEmpty(){
	   return checkedGroups == null || checkedGroups.isEmpty();
	}

	/** 当前删除的状态 **/
	public boolean isDeleteStatus() {
		return isDelete;
	}

	/** 显示选中的多选框 **/
	public void showDeleteStatus(boolean isDelete) {
		this.isDelete = isDelete;
		notifyDataSetChanged();
	}

}
