/*
 * Fetches the privacy policy text on a background task once the host activity exists, then shows
 * it as HTML with clickable links, or a failure status if nothing came back. The loading view is
 * hidden in both cases.
 */
package cc.calravo.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cc.calravo.R;
import cc.calravo.ui.appWidget.LoadStatusView;
import cc.calravo.util.DataUtils;

/**
 * 商信使用条款
 * 
 * 
 */
public class PrivacyPolicyFragment extends Fragment {
	private LoadStatusView loading;
	private TextView tvPolicy;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_privacypolicy, null);
		initView(view);
		return view;
	}

	private void initView(View view) {
		loading = (LoadStatusView) view.findViewById(R.id.loading);
		tvPolicy = (TextView) view.findViewById(R.id.tv_privatepolicy);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Started here, after onCreateView, so the views found in initView already exist when the
		// result is applied.
		new GetHttpDataTask().execute();
	}

	private class GetHttpDataTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			return DataUtils.getPrivatePolicyContent();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			loading.hide();
			// A null result is the only failure checked; any non-null string, even an empty one,
			// is rendered.
			if (result == null) {
				loading.showLoadingFailStatus();
			} else {
				tvPolicy.setText(Html.fromHtml(result));
				tvPolicy.setMovementMethod(LinkMovementMethod.getInstance());
			}
		}

	}
}
