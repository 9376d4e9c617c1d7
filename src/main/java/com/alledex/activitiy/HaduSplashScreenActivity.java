package com.alledex.activitiy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import com.alledex.R;
import com.alledex.app.HaduPreferences;
import com.alledex.log.HaduLog;
import com.alledex.util.HaduUtils;

/**
 * Launch screen. After SPLASH_TIME (1000 ms) it routes to the conversations screen or to sign-up.
 */
public class HaduSplashScreenActivity extends Activity {

	protected void onCreate(Bundle savedInstanceState) {
		
		setContentView(R.layout.activity_splash);

		// The delay runs on a background thread, and navigation is posted back to the UI thread.
		Thread thread = new Thread() {
			public void run() {
				try {
					sleep(SPLASH_TIME);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// If the session is valid, then start the recent conversation activity
							if (checkIfSessionValid() && checkIfSignUpCompleted()) {
								startRecentConversationActivity();
							} else {
								HaduPreferences.setSessionToken("");
								startSignUpProcess();
							}
						}
					});
				} catch (InterruptedException exception) {
					HaduLog.e(getClass().getName(),
							getString(R.string.thread_interrupted_exception), exception);
				}
			}
		};
		thread.start();

		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	private static final int SPLASH_TIME = 1000;

	/**
	 * Method to start the sign up process
	 */
	private void startSignUpProcess() {
		Intent intent = new Intent();

		// The terms screen is shown until it has been viewed once, after which phone verification
		// is shown instead.
		if(HaduPreferences.isTosViewed()) {
			intent.setClass(this, HaduVerifyPhoneNoActivity.class);
		} else {
			intent.setClass(this, HaduTosAgreementActivity.class);
		}

		startActivity(intent);
		// Finished so that Back does not return to the splash screen.
		finish();
	}

	/**
	 * Check if the user session is still valid
	 * 
	 * @return Whether the session is valid
	 */
	private boolean checkIfSessionValid() {
		String sessionToken = HaduPreferences.getSessionToken();
		return sessionToken != null && !sessionToken.equalsIgnoreCase("");
	}

	/**
	 * Check if the user sign up completed
	 *
	 * @return Whether the signup is completed for the user
	 */
	private boolean checkIfSignUpCompleted() {
		return HaduPreferences.isSignUpCompleted();
	}

	/**
	 * Start the recent conversation activity
	 */
	private void startRecentConversationActivity() {
		HaduUtils.startRecentConverstaion(this);
		finish();
	}

}
