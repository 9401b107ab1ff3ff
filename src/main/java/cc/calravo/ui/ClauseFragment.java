/*
 * Shows terms of service fetched over the network in the device's language and records the user's
 * agreement. init picks the text's address from the default locale's language and starts
 * GetClauseTask. The task hides the content block while downloading, then shows either the text or
 * a failure state on the loading view. Continue sets result code 12 and Constants.isAgreed before
 * finishing the activity; back goes through the activity's normal back handling.
 */
package cc.calravo.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.calravo.R;
import cc.calravo.ui.appWidget.LoadStatusView;
import cc.calravo.util.Constants;
import cc.calravo.util.DataUtils;
import cc.calravo.util.Debug;

import java.util.Locale;

public class ClauseFragment extends BaseFragment {
	private final String TAG = ClauseFragment.class.getSimpleName();
	private LinearLayout linear;
	private LoadStatusView loading;
	private Button btnBack;
	private Button btnContinue;
	private TextView tvClause;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_clause,null);
		init(view);
		return view;
	}

	private void init(View view){
		tvClause = (TextView) view.findViewById(R.id.tv_clause);
		Bundle bundle = getArguments();
		btnBack = (Button) view.findViewById(R.id.clause_btn_back);
		loading = (LoadStatusView) view.findViewById(R.id.loading);
		bundle.getString("USER_PHONE");
		bundle.getString("COUNTRY_ID");
		linear = (LinearLayout) view.findViewById(R.id.linear);
		btnContinue = (Button) view.findViewById(R.id.btn_clause_continue);
		btnContinue.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Debug.i(TAG, "点击继续按钮回到注册页面");
				// The result and the flag are set before finish() so the calling screen can read
				// both.
				getActivity().setResult(12);
				Constants.isAgreed = true;
				getActivity().finish();
				
				
			}
		});
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
				
			}
		});
		// getLanguage gives only the language code, so, for example, a zh_TW locale yields "zh"
		// and gets the cn text.
		String language = Locale.getDefault().getLanguage();
		Debug.e(TAG, "当前手机系统语言："+language);
		// Only en, zh and ja have a text. Any other language gets the English one.
		String url = "http://www.termshost.example/terms-of-service/en/terms.txt";
		if("en".equals(language)){
			url = "http://www.termshost.example/terms-of-service/en/terms.txt";
		}else if ("zh".equals(language)) {
			url = "http://www.termshost.example/terms-of-service/cn/terms.txt";
		}else if ("ja".equals(language)) {
			url = "http://www.termshost.example/terms-of-service/jp/terms.txt";
		}
		new GetClauseTask(url).execute();
	}
	/**
	 * 从网上获取clause的内容
	 *
	 */
	private class GetClauseTask extends AsyncTask<Void, Void, String>{
		/**
		 * Fetches the text with DataUtils.getWebContent on a background thread; the pre and post
		 * steps run on the UI thread.
		 */
		private String url;
		
		public GetClauseTask(String url){
			this.url = url;
		}
		

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			linear.setVisibility(View.GONE);
		}

		@Override
		protected String doInBackground(Void... params) {
			return DataUtils.getWebContent(url);
		}


		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			loading.hide();
			// isEmpty is true for both null and "", so a failed download and an empty file both
			// end in the fail status, and the content stays hidden.
			if(TextUtils.isEmpty(result)){
				loading.showLoadingFailStatus();
			}else{
				linear.setVisibility(View.VISIBLE);
				tvClause.setText(result);
				// LinkMovementMethod lets any link spans in the shown text handle taps and lets
				// the text scroll.
				tvClause.setMovementMethod(LinkMovementMethod.getInstance());
			}
		}
		
	}
}
