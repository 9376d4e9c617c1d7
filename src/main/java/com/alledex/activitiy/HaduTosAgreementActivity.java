/*
 * Shows the terms-of-service acceptance screen with the action bar hidden and the terms link
 * underlined. The link opens the full terms on top of this screen. Agreeing records the viewed
 * flag in preferences, moves on to phone-number verification and closes this screen.
 */
package com.alledex.activitiy;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.alledex.R;
import com.alledex.app.HaduPreferences;

public class HaduTosAgreementActivity extends HaduBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hadu_tos_agreement);
		getActionBar().hide();
		underlineText((TextView) findViewById(R.id.termsOfServiceLinkTv));
		sendDataToGoogleAnalytics(getString(R.string.tos_accept_screen));
	}
	
	/**
	 * ORs the underline bit into the existing paint flags, so any flags already set on the view
	 * are kept.
	 */
	private void underlineText(TextView textView){
		textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.hadu_tos_agreement, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	public void termsOfServiceClickAction(View view){
		Intent intent = new Intent(getApplicationContext(), HaduTermsAndConditionsActivity.class);
		startActivity(intent);
	}
	
	public void agreeAndContinueBtnAction(View view){
		HaduPreferences.setTosViewedFlag(true);
		Intent intent = new Intent(this, HaduVerifyPhoneNoActivity.class);
		startActivity(intent);
		// Finishing here means back from the verification screen does not return to this one.
		finish();
	}
}
