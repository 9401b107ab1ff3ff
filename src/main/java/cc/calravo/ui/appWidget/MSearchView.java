/*
 * A full-width dialog that searches a content provider as the user types and lists the matches,
 * handing the tapped row's cursor to a registered listener. Each text edit cancels the pending
 * MRunable and posts a new one 500 ms later; it sends a QUERY message to the handler, which starts
 * an asynchronous query through mQueryHandler. When a query completes, the previous adapter's
 * cursor is closed and a new MyCursorAdapter wraps the result. setSearType must run before a
 * query, because it picks the URI path, the filtered column and searchState, and searchState also
 * decides which columns bindView reads.
 */
package cc.calravo.ui.appWidget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds;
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
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cc.calravo.R;
import cc.calravo.ui.activity.CalraVoActivity;
import cc.calravo.util.Debug;
import cc.calravo.util.UIUtils;

import java.util.Locale;

public class MSearchView extends Dialog {
	private final String TAG = "MSearchView";
	private View view = null;
	private CalraVoActivity context;
	private ContentResolver cr;
	private AsyncQueryHandler mQueryHandler;
	private MyCursorAdapter myCurAdapter;
	private EditText etInput;
	private String selewhere = "";
	private Button btnCancel; // 取消按钮
	private OnSearchViewClickListener listener;
	private ListView lvSearch;
	/**
	 * Set by setSearType; it chooses the query branch in startQueray and the column indexes in
	 * bindView.
	 */
	SearchState searchState;
	/** 异步是否已经开始 */
	private boolean isSearch = false;
	/**
	 * Debounce delay: a query starts only after the text has been unchanged this long.
	 */
	private final long HALF_SECONDS = 500;
	private final int SEARCH = 3;
	private final int QUERY = 4;
	/**
	 * The delayed runnable still pending, kept so the next edit or the cancel button can remove
	 * it.
	 */
	private MRunable searchRunnable;
	private String searchCol;
	private String searchUrl;

	public MSearchView(Context context) {
		super(context);
		// Each constructor casts the Context to CalraVoActivity, so any other Context throws
		// ClassCastException here.
		this.context = (CalraVoActivity) context;
	}

	public MSearchView(Context context, int theme) {
		super(context, theme);
		this.context = (CalraVoActivity) context;
	}

	public MSearchView(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		this.context = (CalraVoActivity) context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pop_searcher_view);
		fullScreen();
		init();
	}

	/**
	 * Sizes the window to the full screen width and to the screen height minus the top of the
	 * activity's visible frame, so the dialog sits below the status bar; for example, a height of
	 * 1920 with frame.top 72 gives 1848.
	 */
	private void fullScreen() {
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		WindowManager.LayoutParams layp = getWindow().getAttributes();
		DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;
		Rect frame = new Rect();
		context.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		layp.width = screenWidth;
		layp.height = screenHeight - frame.top;
		layp.gravity = Gravity.TOP;
		layp.alpha = 1.0f;
		getWindow().setAttributes(layp);
	}

	/**
	 * Runs from onCreate after setContentView, since every view lookup here needs the inflated
	 * layout.
	 */
	public void init() {
		lvSearch = (ListView) findViewById(R.id.lv_search);
		btnCancel = (Button) findViewById(R.id.btn_cancel);
		etInput = (EditText) findViewById(R.id.et_input);
		etInput.setFocusable(true);
		etInput.setClickable(true);
		cr = context.getContentResolver();
		lvSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// CursorAdapter.getItem moves the shared cursor to the tapped row and returns it,
				// so the listener's cursor stays valid only until the next query result closes it.
				if (myCurAdapter != null) {
					Cursor cursor = (Cursor) myCurAdapter.getItem(position);
					if (listener != null) {
						listener.doClick(cursor);
					}
				}
			}
		});

		// onQueryComplete runs on the thread that created the handler, here the UI thread, so the
		// list adapter can be swapped directly; a null cursor leaves the current results shown.
		mQueryHandler = new AsyncQueryHandler(cr) {
			@Override
			@SuppressLint("NewApi")
			protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
				if (cursor != null) {
					try {
						int cursorCount = cursor.getCount();
						Debug.i(TAG, "cursorCount=" + cursorCount
								+ " lvSearch=" + (lvSearch == null));
						// The previous results' cursor is closed before the new results replace it.
						if (myCurAdapter != null && myCurAdapter.getCursor() != null)
							myCurAdapter.getCursor().close();
						myCurAdapter = new MyCursorAdapter(context, cursor);

						if (lvSearch != null)
							lvSearch.setAdapter(myCurAdapter);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		};

		etInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// 转成字符串
				Debug.i(TAG, "afterTextChanged s=" + s.toString());
				String strSearch = s.toString();
				strSearch = UIUtils.convertSql(strSearch);
				// Drops the search scheduled by the previous edit, so only the last edit within
				// the delay reaches the provider.
				if (isSearch && searchRunnable != null) {
					handler.removeCallbacks(searchRunnable);
					isSearch = false;
					searchRunnable = null;
				}
				// Empty input clears the list at once; the runnable is still posted, but MRunable
				// turns null into "" and startQueray ignores empty terms, so no query runs.
				if ("".equals(strSearch)) {
					strSearch = null;
					if (lvSearch != null)
						lvSearch.setAdapter(null);
				}

				searchRunnable = new MRunable(strSearch);
				handler.postDelayed(searchRunnable, HALF_SECONDS);
				isSearch = true;
			}
		});

		btnCancel.setVisibility(View.VISIBLE);
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String strSearch = etInput.getText().toString();
				Debug.i(TAG, "onClick s=" + strSearch);
				if (isSearch && searchRunnable != null) {
					handler.removeCallbacks(searchRunnable);
					searchRunnable = null;
				}
				closePopSearchView();
			}
		});

	}

	/**
	 * Type 0 searches chats, 1 friends, 2 phone contacts and 3 favourite friends; type 0 sets only
	 * the column and path, and any other value changes nothing.
	 */
	public void setSearType(int type) {
		switch (type) {
		case 0:
			searchCol = "search_section";
			searchUrl = "chats";
			break;
		case 1:
			searchState = SearchState.FRIEND;
			searchCol = "search_section";
			searchUrl = "friends";
			break;
		case 2:
			searchState = SearchState.CONTACT;
			searchUrl = "";
			break;
		case 3:
			searchState = SearchState.FAVORITE;
			// Adding " LIKE ?" in startQueray gives two placeholders, filled by "1" and the search
			// pattern.
			searchCol = "isfavorite=? AND search_section";
			searchUrl = "friends";
			break;
		default:
			break;
		}
	}

	/**
	 * Carries one search term to the handler; the term is lower-cased with the English locale, and
	 * a null or empty term stays "".
	 */
	class MRunable implements Runnable {
		private String strSearch = "";

		public MRunable(String strSearch) {
			if (!TextUtils.isEmpty(strSearch)) {
				this.strSearch = strSearch.toLowerCase(Locale.ENGLISH);
			}
		}

		@Override
		public void run() {
			Message msg = new Message();
			msg.what = QUERY;
			msg.obj = strSearch;
			handler.sendMessage(msg);
		}
	}

	/**
	 * Created without a Looper, so it runs on the thread that builds the dialog; clearing isSearch
	 * after starting a query stops the next edit from removing a runnable that already ran.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case QUERY:
				String strSearch = (String) msg.obj;
				startQueray(strSearch);
				isSearch = false;
				break;

			default:
				break;
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through closePopSearchView so the result cursor is closed before dismissing.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			closePopSearchView();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * For the term "ann" in FAVORITE mode the selection is "isfavorite=? AND search_section LIKE
	 * ?" with arguments {"1", "%ann%"}; CONTACT mode ignores uri and matches the phone sort key
	 * instead, and every branch uses token 0, no cookie and no sort order.
	 */
	private void startQueray(String strSearch) {
		Uri baseUri = Uri
				.parse("content://cc.calravo.contentprovider.ChatMsgProvider");
		Uri uri = Uri.withAppendedPath(baseUri, searchUrl);
		if (!TextUtils.isEmpty(strSearch)) {
			if (mQueryHandler != null) {
				if (searchState == SearchState.FAVORITE) {
					mQueryHandler.startQuery(0, null, uri, null, searchCol
							+ " LIKE ?", new String[] { "1",
							"%" + strSearch + "%" }, null);
				} else if (searchState == SearchState.CONTACT) {
					mQueryHandler.startQuery(
							0,
							null,
							CommonDataKinds.Phone.CONTENT_URI,
							PHONES_PROJECTION,
							CommonDataKinds.Phone.SORT_KEY_PRIMARY + " LIKE ?",
							new String[] { "%" + strSearch + "%" }, null);
				} else {
					mQueryHandler.startQuery(0, null, uri, null, searchCol
							+ " LIKE ?", new String[] { "%" + strSearch + "%" },
							null);
				}
			}
		}
	}

	// 关闭当前搜索界面
	public void closePopSearchView() {
		try {
			if (myCurAdapter != null) {
				Cursor cursor = myCurAdapter.getCursor();
				if (cursor != null) {
					cursor.close();
				}
			}
			myCurAdapter = null;
			if (lvSearch != null) {
				lvSearch.setAdapter(null);
			}

			etInput.setText("");
			this.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setOnSearchViewClistener(OnSearchViewClickListener listener) {
		this.listener = listener;
	}

	/**
	 * doClick receives the adapter's cursor already moved to the tapped row.
	 */
	public interface OnSearchViewClickListener {
		public void doClick(Cursor cursor);
	}

	enum SearchState {
		CHATMSG, FRIEND, CONTACT, FAVORITE
	}

	/**
	 * Inflates one item_friend row per result and fills its name and signature text from the
	 * current cursor row.
	 */
	public class MyCursorAdapter extends CursorAdapter {
		public MyCursorAdapter(Context context, Cursor c) {
			super(context, c);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			TextView tvName = (TextView) view.findViewById(R.id.tv_name);
			TextView tvSignature = (TextView) view
					.findViewById(R.id.tv_signature);
			// Columns are read by position: the name at index 2 and the signature at index 4, or for
			// contacts (PHONES_PROJECTION) the name at index 0 and the number at index 2.
			boolean isContact = searchState == SearchState.CONTACT;
			tvName.setText(cursor.getString(isContact ? 0 : 2));
			tvSignature.setText(cursor.getString(isContact ? 2 : 4));
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return LayoutInflater.from(context).inflate(
					R.layout.item_friend, parent, false);
		}
	}

	/**
	 * The column order matters: bindView reads the display name at index 0 and the number at index
	 * 2.
	 */
	String[] PHONES_PROJECTION = new String[] {
			CommonDataKinds.Phone.DISPLAY_NAME, CommonDataKinds.Phone.CONTACT_ID,
			CommonDataKinds.Phone.NUMBER, CommonDataKinds.Phone.SORT_KEY_PRIMARY, };

}
