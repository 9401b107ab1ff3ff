/*
 * Builds one row per UserPhone, inflating item_userphone afresh on each getView call with no view
 * reuse, and shows the phone's type and number. When the number set through setDalveRixNumber ends
 * with a phone's number, the app name replaces that phone's type, so the setter must be called
 * before rows are built. A null list entry leaves the inflated row's texts unset.
 */
package cc.calravo.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cc.calravo.R;
import cc.calravo.bean.UserPhone;

import java.util.List;

/**
 * 联系人详细信息phone适配器
 */
public class UserPhoneAdapter extends ExpandAdapter<UserPhone> {

	private List<UserPhone> list;
	/**
	 * Null or empty turns off the app-name substitution.
	 */
	private String dalveRixNumber;

	public UserPhoneAdapter(Activity context, List<UserPhone> list, int resouce) {
		super(context, list, resouce);
		this.list = list;
	}

	private Holder initView(View view) {
		Holder holder = new Holder();
		holder.phoneType = (TextView) view.findViewById(R.id.tv_phonetype);
		holder.phoneNumber = (TextView) view.findViewById(R.id.tv_phonenumber);
		return holder;
	}

	public void setDalveRixNumber(String dalveRixNumber) {
		this.dalveRixNumber = dalveRixNumber;
	}

	@Override
	public View getView(Context context, int position) {
		Holder hodler = null;
		View convertView = LayoutInflater.from(context).inflate(
				R.layout.item_userphone, null);
		hodler = initView(convertView);
		UserPhone phone = list.get(position);
		if (phone != null) {
			String number = phone.phoneNumber;
			String type = phone.type;
			// A phone number that ends the DalveRix number gets the app name as its type. For
			// example, "+1555123" ends with "555123".
			if (!TextUtils.isEmpty(dalveRixNumber)
					&& !TextUtils.isEmpty(number)
					&& dalveRixNumber.endsWith(number)) {
				type = context.getResources().getString(R.string.app_name);
			}
			hodler.phoneType.setText(type);
			hodler.phoneNumber.setText(number);
		}
		return convertView;
	}

	/**
	 * hodler
	 * 
	 */
	class Holder {
		TextView phoneType;
		TextView phoneNumber;
	}

}
