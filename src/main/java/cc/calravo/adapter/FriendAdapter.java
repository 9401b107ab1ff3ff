/*
 * Binds contacts to friend rows with name, shortened signature and head picture, plus two tap
 * areas that start a voice call or a video call to the contact's dalverixPhone number. Row views
 * are reused through a Hold kept as the view's tag, and each bind sets new click listeners that
 * capture that row's contact. Pictures load through BitmapUtil by headimguri, which is also the
 * view tag used to find the row when a load finishes later.
 */
package cc.calravo.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cc.calravo.R;
import cc.calravo.bean.Contact;
import cc.calravo.service.PhoneService;
import cc.calravo.util.BitmapUtil;
import cc.calravo.util.Debug;
import cc.calravo.util.MethodUtil;

import java.util.List;

public class FriendAdapter extends CustomAdapter<Contact> {
	private final String TAG = FriendAdapter.class.getSimpleName();
	private List<Contact> contacts;
	private Context context;
	private ListView listView;

	public FriendAdapter(Context context, List<Contact> contacts,
			ListView listView) {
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

		final Contact c = contacts.get(position);
		holdRecord.tvName.setText(c.name);

		String strSintrue;
		// Signatures over twelve characters keep the first twelve plus an ellipsis, so a
		// 15-character signature becomes 12 characters and "...".
		if (c.signature.length() > 12) {
			strSintrue = c.signature.substring(0, 12);
			strSintrue += "...";
		} else {
			strSintrue = c.signature;
		}

		holdRecord.tvSingile.setText(strSintrue);

		// 设置默认图片
		holdRecord.imhead.setImageResource(R.drawable.ic_def_pic);
		Debug.e(TAG, "   position="+position+"   headimguri=" + c.headimguri);
		// The default picture is set before loading so a recycled row does not show the previous
		// contact while the new one loads; a late null drawable leaves that default.
		holdRecord.imhead.setTag(c.headimguri);
		Drawable drawable = BitmapUtil.getInstance().loadBitmap(c.headimguri,
				new BitmapUtil.OnLoadBitmapListener() {

					@Override
					public void onLoadBitmap(String path, Drawable drawable) {
						ImageView imageView = (ImageView) listView
								.findViewWithTag(path);
						if (imageView != null && drawable != null) {
							imageView.setImageDrawable(drawable);
							imageView.postInvalidate();
						}
					}
				}, 1);

		if (drawable != null) {
			holdRecord.imhead.setImageDrawable(drawable);
		}

		// Listeners are set again on each bind so they refer to the contact now shown in this row.
		holdRecord.layouyPic.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (c != null) {
					MethodUtil.goToCall(context, c.dalverixPhone, 22);
				}
			}
		});

		holdRecord.layouyVidPic.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (c != null) {
					String number = c.dalverixPhone;
					// The SIP call is placed before the video screen opens; if MakeCall throws,
					// the exception is printed and the screen is not opened.
					try {
						PhoneService.getSipEngine().MakeCall(number,true);
						MethodUtil.goToVedioCall(context, number, 36);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});

		return convertView;
	}

	private Hold init(View convertView) {

		Hold mHoder = new Hold();

		mHoder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
		mHoder.tvSingile = (TextView) convertView
				.findViewById(R.id.tv_signature);

		mHoder.imhead = (ImageView) convertView.findViewById(R.id.iv_photo);
		mHoder.layouyPic = (LinearLayout) convertView.findViewById(R.id.lv_pic);

		mHoder.layouyVidPic = (LinearLayout) convertView.findViewById(R.id.lv_vid_pic);
		return mHoder;
	}

	class Hold {
		TextView tvName;
		TextView tvSingile;
		ImageView imhead;
		LinearLayout layouyPic;
		LinearLayout layouyVidPic;
	}
}
