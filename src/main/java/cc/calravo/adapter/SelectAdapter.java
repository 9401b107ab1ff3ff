/*
 * Binds a list of Contact objects to rows of the item_friend layout, caching each row's views in a
 * Hold stored as the view tag so recycled rows skip findViewById. getView fills the name and
 * signature, then asks BitmapUtil for the head image keyed by headimguri. The ImageView carries
 * that same uri as its tag, and the load callback finds the image view in listView by tag. A late
 * image therefore reaches only a row whose tag still equals that uri, and a recycled row showing
 * another uri is skipped. The contacts field is the same list given to the superclass.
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
import cc.calravo.util.Debug;

import java.util.List;

public class SelectAdapter extends CustomAdapter<Contact> {

	private Context context;
	private List<Contact> contacts;
	private ListView listView;
	private final String TAG = SelectAdapter.class.getSimpleName();

	public SelectAdapter(List<Contact> list, Context context, ListView listView) {
		super(list);
		this.context = context;
		this.contacts = list;
		this.listView = listView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		Hold hold;
		if (convertView == null) {
			view = LayoutInflater.from(context).inflate(R.layout.item_friend,
					null);
			hold = init(view);
			view.setTag(hold);
		} else {
			view = convertView;
			hold = (Hold) view.getTag();
		}
		Contact contact = contacts.get(position);
		hold.tvName.setText(contact.name);
		// Only type 1 shows the signature line; any other type hides it, though the text is still
		// set.
		if (contact.type == 1) {
			hold.tvSingile.setVisibility(View.VISIBLE);
			hold.tvSingile.setText( contact.signature);
		} else {
			hold.tvSingile.setVisibility(View.GONE);
			hold.tvSingile.setText(contact.signature);
		}
		String tag = contact.headimguri;
		// The tag must be set before the load call so the callback's findViewWithTag can match
		// this row.
		hold.imhead.setTag(tag);
		Drawable drawable = getLoadBitmap(tag);
		if (drawable != null) {
			hold.imhead.setImageDrawable(drawable);
		} else {
			hold.imhead.setImageResource(R.drawable.ic_def_pic);
		}
		Debug.i(TAG, "getView   ");
		return view;
	}

	private Drawable getLoadBitmap(String headTag) {
		return BitmapUtil.getInstance().loadBitmap(headTag,
				new BitmapUtil.OnLoadBitmapListener() {

					@Override
					public void onLoadBitmap(String tag, Drawable drawable) {
						ImageView imageView = (ImageView) listView
								.findViewWithTag(tag);
						if (imageView != null) {
							if (drawable != null) {
								imageView.setImageDrawable(drawable);
							} else {
								imageView.setImageResource(R.drawable.ic_def_pic);
							}

						}
					}
				}, 1);
	}

	/**
	 * 加载VIEW
	 */
	private Hold init(View view) {
		Hold hold = new Hold();
		hold.tvName = (TextView) view.findViewById(R.id.tv_name);
		hold.tvSingile = (TextView) view.findViewById(R.id.tv_signature);
		hold.imhead = (ImageView) view.findViewById(R.id.iv_photo);
		return hold;
	}

	/**
	 * 用于存储
	 * 
	 */
	class Hold {
		ImageView imhead;
		TextView tvSingile;
		TextView tvName;

	}

}
