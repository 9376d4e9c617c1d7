package com.alledex.activitiy;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.alledex.R;

/**
 * Shows the full terms and conditions, opened from the terms link on the agreement screen. The
 * back arrow in the action bar closes it.
 */
public class HaduTermsAndConditionsActivity extends HaduBaseActivity {

	private static final String MIME_TYPE = "text/html";
	private static final String ENCODING = "utf-8";

	private WebView termsAndConditionWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_terms_and_conditions);
		termsAndConditionWebView = (WebView) findViewById(R.id.termsAndConditionwebView);
		// The terms text is HTML held in the string resource, so no network is needed to show it.
		termsAndConditionWebView.loadDataWithBaseURL(null,
				getString(R.string.terms_and_conditions), MIME_TYPE, ENCODING, null);
		sendDataToGoogleAnalytics(getString(R.string.tos_screen));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.terms_and_conditions, menu);
		// The base class sets up the action bar from here.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void setUpActionBar(ActionBar actionBar) {
		super.setUpActionBar(actionBar);
		final TextView headingTv = (TextView) actionBar.getCustomView().findViewById(R.id.headingTv);
		headingTv.setVisibility(View.VISIBLE);
		headingTv.setText(getString(R.string.title_activity_terms_and_conditions));
	}
}
