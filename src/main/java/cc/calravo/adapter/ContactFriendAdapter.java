/*
 * Binds contacts to friend rows showing name, signature and head picture, reusing row views
 * through a Hold kept as the view's tag. The picture starts as the default and is replaced by a
 * drawable from BitmapUtil when one is ready at once or arrives later.
 */
package cc.calravo.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cc.calravo.R;
import cc.calravo.bean.Contact;
import cc.calravo.util.BitmapUtil;

import java.util.List;

public class ContactFriendAdapter extends CustomAdapter<Contact> {
	private List<Contact> contacts;
	private Context context;
	private ListView listView;

	public ContactFriendAdapter(List<Contact> contacts,
			Context context, ListView listView) {
		super(contacts);
		this.context = context;
		this.contacts = contacts;
		this.listView = listView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Hold holdRecord;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_friend, null);
			holdRecord = init(convertView);
			convertView.setTag(holdRecord);
		} else {
			holdRecord = (Hold) convertView.getTag();
		}
		Contact contact = contacts.get(position);

		holdRecord.name.setText(contact.name);
		holdRecord.singile.setText(contact.signature);
		// 设置默认图片
		holdRecord.ivPhoto.setTag(contact.headimguri);
		holdRecord.ivPhoto.setImageResource(R.drawable.ic_def_pic);
		Drawable drawable = BitmapUtil.getInstance().loadBitmap(
				contact.headimguri, new BitmapUtil.OnLoadBitmapListener() {
					@Override
					public void onLoadBitmap(String path, Drawable drawable) {
						// A late load reaches whichever row now carries this path as tag, falling
						// back to the default when the drawable is null; with no matching row the
						// result is dropped.
						ImageView view = (ImageView) listView
								.findViewWithTag(path);
						if (view == null) {
							return;
						}
						if (drawable != null) {
							view.setImageDrawable(drawable);
						} else {
							view.setImageResource(R.drawable.ic_def_pic);
						}

					}
				}, 1);

		if (drawable != null) {

			holdRecord.ivPhoto.setImageDrawable(drawable);
		}

		return convertView;
	}

	private Hold init(View convertView) {

		Hold mHoder = new Hold();
		mHoder.ivPhoto = (ImageView) convertView.findViewById(R.id.iv_photo);
		mHoder.name = (TextView) convertView.findViewById(R.id.tv_name);
		mHoder.singile = (TextView) convertView
				.findViewById(R.id.tv_signature);

		return mHoder;
	}

	class Hold {
		TextView name;
		ImageView ivPhoto;
		TextView singile;
	}

}
