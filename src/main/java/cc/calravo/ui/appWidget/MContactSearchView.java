/*
 * A full-width dialog that filters an in-memory list of contacts as the user types and hands a
 * tapped match to a listener. onCreate sizes the window to the screen area below the status bar,
 * then wires up the views. setData supplies or replaces the list and reruns the current query.
 * Each text change builds a fresh adapter over the matches. The fields contacts and adapter are
 * shared by the text watcher, setData and the row click handler. Cancel and Back both clear the
 * input before dismissing, so the next show() starts empty.
 */
package cc.calravo.ui.appWidget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cc.calravo.R;
import cc.calravo.adapter.CustomAdapter;
import cc.calravo.bean.Contact;
import cc.calravo.util.Debug;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Full-width search dialog over the phone contacts already loaded by the contacts tab. Typed text
 * is lowercased and matched anywhere in Contact.searchSection (name, number and, for Chinese,
 * pinyin), so no provider is queried.
 */
public class MContactSearchView extends Dialog {
	private final String TAG = "MContactSearchView";
	/**
	 * The constructor's context is kept because the Dialog's own context is a theme wrapper; only
	 * this one can be tested for Activity in fullScreen.
	 */
	private Context context;
	private EditText etInput;
	private Button btnCancel; // 取消按钮
	private ListView lvSearch;
	private OnSearchViewClickListener listener;
	/** All contacts that can be found; null until they are loaded. */
	private List<Contact> contacts;
	/**
	 * Adapter over the current matches, or null when the list is cleared; the row click handler
	 * reads the tapped contact from it.
	 */
	private ContactAdapter adapter;

	public MContactSearchView(Context context, int theme) {
		super(context, theme);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pop_searcher_view);
		// init must run after setContentView, because it looks the views up in that layout.
		fullScreen();
		init();
	}

	private void fullScreen() {
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		WindowManager.LayoutParams layp = getWindow().getAttributes();
		DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
		Rect frame = new Rect();
		// Only an Activity has a decor view whose visible frame gives the status bar height.
		if (context instanceof Activity) {
			((Activity) context).getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		}
		layp.width = dm.widthPixels;
		// Example: a screen 1920 pixels tall with a 72-pixel status bar gives frame.top 72, so the
		// dialog is 1848 tall. Without an Activity the frame stays empty, top is 0 and the full
		// height is used.
		layp.height = dm.heightPixels - frame.top;
		layp.gravity = Gravity.TOP;
		layp.alpha = 1.0f;
		getWindow().setAttributes(layp);
	}

	private void init() {
		lvSearch = (ListView) findViewById(R.id.lv_search);
		btnCancel = (Button) findViewById(R.id.btn_cancel);
		etInput = (EditText) findViewById(R.id.et_input);
		etInput.setFocusable(true);
		etInput.setClickable(true);

		lvSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// adapter is null while the query is empty, so a click that arrives after the list
				// was cleared does nothing.
				if (adapter != null && listener != null) {
					listener.doClick((Contact) adapter.getItem(position));
				}
			}
		});

		etInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				Debug.i(TAG, "afterTextChanged s=" + s.toString());
				// setText("") in closePopSearchView also lands here, and the empty text clears the
				// list.
				search(s.toString());
			}
		});

		btnCancel.setVisibility(View.VISIBLE);
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				closePopSearchView();
			}
		});
	}

	/**
	 * Shows the contacts whose searchSection contains the text; empty text clears the list.
	 */
	private void search(String strSearch) {
		if (lvSearch == null) {
			return;
		}
		// An empty query shows nothing rather than every contact, and so does a search made before
		// setData has supplied the list.
		if (TextUtils.isEmpty(strSearch) || contacts == null) {
			adapter = null;
			lvSearch.setAdapter(null);
			return;
		}
		// Locale.ENGLISH keeps case mapping the same on every device; for example, "Ann" always
		// becomes "ann", whatever the default locale.
		String key = strSearch.toLowerCase(Locale.ENGLISH);
		List<Contact> result = new ArrayList<Contact>();
		// A linear scan that keeps the order of contacts; it costs one contains() call per contact
		// on every keystroke.
		for (Contact contact : contacts) {
			if (contact.searchSection != null && contact.searchSection.contains(key)) {
				result.add(contact);
			}
		}
		// A new adapter is built for every query, so no state carries over from the previous
		// results.
		adapter = new ContactAdapter(result);
		lvSearch.setAdapter(adapter);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back goes through the same path as Cancel, so the text is cleared here too.
			closePopSearchView();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// 关闭当前搜索界面
	private void closePopSearchView() {
		// Clearing the text also clears the list for the next show().
		etInput.setText("");
		dismiss();
	}

	/**
	 * The contacts to search; null while they are still loading. A search already on screen is
	 * run again over the new list.
	 */
	public void setData(List<Contact> contacts) {
		this.contacts = contacts;
		// etInput is null until onCreate has run; in that case the first search happens when the
		// user types.
		if (etInput != null) {
			search(etInput.getText().toString());
		}
	}

	public void setOnSearchViewClistener(OnSearchViewClickListener listener) {
		this.listener = listener;
	}

	/**
	 * Receives the contact of the tapped result row.
	 */
	public interface OnSearchViewClickListener {
		public void doClick(Contact contact);
	}

	private class ContactAdapter extends CustomAdapter<Contact> {

		ContactAdapter(List<Contact> list) {
			super(list);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Hiding the call views and setting the default photo happen only when a row is
			// inflated; a recycled row already carries these changes.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.item_friend, parent, false);
				// Search results carry no call buttons; a tap opens the contact.
				convertView.findViewById(R.id.lv_pic).setVisibility(View.GONE);
				convertView.findViewById(R.id.lv_vid_pic).setVisibility(View.GONE);
				convertView.findViewById(R.id.iv_little_line).setVisibility(View.GONE);
				((ImageView) convertView.findViewById(R.id.iv_photo))
						.setImageResource(R.drawable.ic_def_pic);
			}
			// The name and number are set on every call, because a recycled row still shows
			// another contact's text.
			Contact contact = (Contact) getItem(position);
			TextView tvName = (TextView) convertView.findViewById(R.id.tv_name);
			TextView tvSignature = (TextView) convertView.findViewById(R.id.tv_signature);
			tvName.setText(contact.name);
			// The number tells apart contacts of the same name.
			tvSignature.setVisibility(View.VISIBLE);
			tvSignature.setText(contact.mobliePhone);
			return convertView;
		}
	}
}
