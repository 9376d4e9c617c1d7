package com.alledex.activitiy;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.alledex.R;
import com.alledex.app.HaduApp;
import com.alledex.app.HaduConstants;
import com.alledex.app.HaduForeground;
import com.alledex.app.HaduPreferences;
import com.alledex.asyncTask.HaduLaunchFromBackgroundCheckTask;
import com.alledex.broadcastreceiver.HaduConnectivityReceiver;
import com.alledex.broadcastreceiver.HaduWebSocketConnectionReceiver;
import com.alledex.fragment.HaduAlertDialogFragment;
import com.alledex.helper.HaduNotificationHelper;
import com.alledex.listener.HaduNetworkListener;
import com.alledex.listener.HaduWebSocketConnectionListener;
import com.alledex.log.HaduLog;
import com.alledex.manager.HaduNotificationManager;
import com.alledex.service.HaduWebSocketService;
import com.alledex.socketimpl.HaduApplicationLayerHandlerImpl;
import com.alledex.socketimpl.HaduWebSocketConnection;
import com.alledex.thread.HaduChatTimeRefreshScheduler;
import com.alledex.thread.HaduThreadPool;
import com.alledex.util.HaduUtils;

import java.io.IOException;

/**
 * This activity class is the base reference activity for all activities declared.
 *
 */
public class HaduBaseActivity extends Activity implements HaduWebSocketConnectionListener,HaduNetworkListener,HaduForeground.Listener  {
	
	public static final String EXTRA_MESSAGE = "message";
    /**
     * Request code for the Play Services error dialog; the dialog's result comes back to
     * onActivityResult with this value.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /** reference variable for GCM receiver**/
    private GoogleCloudMessaging gcm;
    
    /** reference variable for registered device **/
    protected String regid;
    
    /**Reference variable for connection monitoring.**/
	protected HaduWebSocketConnectionReceiver receiver;
	
	/** Connectivity receiver for network availability checks **/
	protected HaduConnectivityReceiver connectivityReceiver;
	
	/** Dialog window **/
	private HaduAlertDialogFragment dialogFragment;
	
	/** Dialog fragment manager **/
	private FragmentManager fragmentManager;
	
	/** Notification Manager**/
	private HaduNotificationManager notificationManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onDestroy removes this listener again, so keep the two calls paired.
		HaduForeground.get().addListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		ActionBar actionBar = this.getActionBar();
		// setUpActionBar dereferences the action bar, so the activity theme must provide one.
		setUpActionBar(actionBar);
		return super.onCreateOptionsMenu(menu);
	}
	
	
	/**
	 * Method to send data to google analytics
	 */
	public void sendDataToGoogleAnalytics(final String screenName) {
		
		// The analytics hit is sent on a pool thread so callers such as onCreate do not wait on
		// it.
		HaduThreadPool.getInstance().runTask(new Runnable() {
			
			@Override
			public void run() {
				final HaduApp application = (HaduApp) getApplication();
				Tracker t = application.getTracker(HaduApp.TrackerName.APP_TRACKER);
				t.setScreenName(screenName);
				t.send(new HitBuilders.AppViewBuilder().build());
			}
		});
	}

	/**
	 * Method to set up the action bar
	 */
	protected void setUpActionBar(ActionBar actionBar) {
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		// setDisplayOptions replaces every display flag, leaving only DISPLAY_SHOW_CUSTOM set,
		// whatever the calls above set.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.actionbar);
		// These casts need R.layout.actionbar to contain these ids with exactly these view types.
		final RelativeLayout parentView = (RelativeLayout) actionBar
				.getCustomView().findViewById(R.id.backIvParentRl);
		ImageView backIv = (ImageView) actionBar.getCustomView()
				.findViewById(R.id.backIv);
		LinearLayout layoutWithSubHeading = (LinearLayout) actionBar
				.getCustomView().findViewById(R.id.headingSubHeadingLl);
		LinearLayout layoutWithHeadingOnly = (LinearLayout) actionBar
				.getCustomView().findViewById(R.id.headingOnlyLl);
		layoutWithHeadingOnly.setVisibility(View.VISIBLE);
		// INVISIBLE rather than GONE, so the subheading layout still takes up its space.
		layoutWithSubHeading.setVisibility(View.INVISIBLE);
		backIv.setBackgroundResource(R.drawable.back_btn);
		//increase clickable area
		HaduUtils.increaseClickableAreaForButton(parentView, backIv);
		backIv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish(); 
				// The animation is applied after finish(), in the same order as onBackPressed, so
				// both exits look alike.
				executeTransitionAnimation();
			}
		});
	}
	
	/**
	 * Method to excecute back button transition animation
	 */
	private void executeTransitionAnimation(){
		if(isBackAnimationNeeded()){
			HaduUtils.animateBackScreenTransition(this);
		}
	}
	
	/**
	 * Method to determine whether back screen transition animation is needed or not
	 */
	private boolean isBackAnimationNeeded(){
		
		// Activities listed here exit without the custom back animation; add new ones here to
		// exclude them too.
		return !(this instanceof HaduNewRecentConversationActivity) && !(this instanceof HaduVerifyPhoneNoActivity) && !(this instanceof HaduSMSConfirmationActivity)
				&& !(this instanceof HaduSignUpActivity) && !(this instanceof HaduTosAgreementActivity);
	}
	
	/**
	 * Method to be executed on back pressed
	 */
	@Override
	public void onBackPressed(){
		 super.onBackPressed();
		 executeTransitionAnimation();
	}
	
		
	/**
	 * Method to initialize GCM push notification service
	 */
	protected void initGCMPushNotification(){
		// Check device for Play Services APK. If check succeeds, proceed with
        //  GCM registration.
		Context context = getApplicationContext();
        if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(this);
            regid = HaduPreferences.getRegistrationId(context);

            // Registration only runs when no id is stored, so an install registers once until the
            // stored id is cleared.
            if (regid.isEmpty()) {
                registerInBackground();
            }
        } else {
        	HaduLog.i(getClass().getName(), "No valid Google Play Services APK found.");
        }
	}
	
	@Override
	protected void onStart() {
		//dismiss all messages banner notification
		HaduNotificationHelper.removeAllNotifications();
		super.onStart();
		// Runs once per return from background: the stale connecting flag is reset, the launch
		// flag is cleared, then the service may be started.
		if(HaduApp.getSharedApplication().isLaunchFromBackground()){
			HaduWebSocketConnection.getInstance().setSocketConnecting(false);
			HaduApp.getSharedApplication().setLaunchFromBackground(false);
			checkAndStartHaduWebSocketService();
		}
	}

    @Override
	protected void onResume() {
		super.onResume();	
		notificationManager = HaduNotificationManager.getInstance();
		//set Running Activity in Notification Manager
		HaduNotificationManager.getInstance().setRunningActivity(this);
		// Set true on every resume and false on every pause, so it follows the visible activity.
		HaduApp.setIsAppForeground(true);
		bindNetworkAvailabiltyReceiver();		
		/**subscribe for web socket connection changes **/
		registerWebSocketConnectionReceiver();
		/**set current activity in the application class **/
		HaduApp.getSharedApplication().setCurrentActivity(this);
		// A dialog deferred by setDialogFragmentParams is shown on the next resume, then both
		// references are cleared so it shows only once.
		if(dialogFragment != null && fragmentManager != null){
			dialogFragment.show(fragmentManager, "alert");
			dialogFragment = null;
			fragmentManager = null;
		}
	}
    
    /**
     * Method invoked when activity goes to background
     */
    protected void onPause(){
    	//close curently displaying banner notification
    	HaduNotificationManager.getInstance().closeNotificationBanner();
    	//Remove running activity in Notification Manager
		HaduNotificationManager.getInstance().setRunningActivity(null);
    	HaduApp.setIsAppForeground(false);
    	// unregisterReceiver throws IllegalArgumentException for a receiver that is not
    	// registered, so this relies on onResume having run first.
    	unRegisterWebSocketConnectionReceiver();
    	unbindNetworkAvailabiltyReceiver();
    	super.onPause();
    }
		
	/**
	 * Set dialog fragment parameters
	 * @param dialogFragment
	 * @param fragmentManager
	 */
	public void setDialogFragmentParams(HaduAlertDialogFragment dialogFragment,FragmentManager fragmentManager){
		this.dialogFragment = dialogFragment;
		this.fragmentManager = fragmentManager;
	}
	
	/**
	 * Checks whether the app was sent to background when the activity stops
	 * without finishing; otherwise closes the banner for the recent conversation screen.
	 */
	@Override
	protected void onStop(){
		super.onStop();
		// Only a stop without finishing can mean the app left the foreground; the task checks that
		// off the main thread.
		if (!isFinishing()) {
			//check launch from background
			new HaduLaunchFromBackgroundCheckTask(
					HaduApp.getSharedApplication().getApplicationContext(),
					HaduBaseActivity.this).execute();
		}
		//Workaround code  for passing Recents Activity during notification banner dismiss.
		else if(this instanceof HaduNewRecentConversationActivity){
			// The recents screen is set as running again just for closeNotificationBanner, then
			// cleared, the state onPause left behind.
			HaduNotificationManager.getInstance().setRunningActivity(this);
	    	HaduNotificationManager.getInstance().closeNotificationBanner();
	    	//Remove running activity in Notification Manager
			HaduNotificationManager.getInstance().setRunningActivity(null);
		}

	}
		
    @Override
	protected void onDestroy() {
		super.onDestroy();
		HaduForeground.get().removeListener(this);
	}

	/**
	 * Method to bind the network availability broadcast receiver
	 */
	private void bindNetworkAvailabiltyReceiver(){
		 // A new receiver is created on each resume; onPause unbinds this latest instance.
		 connectivityReceiver = new HaduConnectivityReceiver();
		 connectivityReceiver.bind(this,this);
	}
	
	/**
	 * Method to unbind the network availability broadcast receiver
	 */
	private void unbindNetworkAvailabiltyReceiver(){
		// Guards a pause that happens without a prior bind.
		if(connectivityReceiver != null){
			connectivityReceiver.unbind(this);
		}
	}



	 /**
     * Method to register the web socket connection receiver when the activity goes to foreground.
     */
    private void registerWebSocketConnectionReceiver(){
    	 IntentFilter filter = new IntentFilter(HaduConstants.WEBSOCKET_CONNETCION_BROADCAST_INTENT);
         // Created once and reused across every later resume.
         if(receiver == null){
        	 receiver = new HaduWebSocketConnectionReceiver(this); 
         }
         registerReceiver(receiver, filter);	
    }
    
    /**
     * Method to un register the web socket connection receiver when the activity goes to background.
     */
    private void unRegisterWebSocketConnectionReceiver(){
    	 unregisterReceiver(receiver);    	
    }
	
	/**
     * Method to acknowledge that the Socket connection is opened
     */
    @Override
    public void onSocketConnectionOpen() {
    }
	    
    @Override
    public void onSocketConnectionClosed(){
    	HaduApplicationLayerHandlerImpl.getInstance().onSocketConnectionClosed();
    }  
    
    /**
     * Method to be invoked when network is available.
     * Does not establish a socket connection.
     */
	@Override
	public void onNetworkAvailable() {
		//Check if the connection is CONNECTED, then return w/o establishing a new socket connection
		if(!HaduWebSocketConnection.getInstance().isConnected()){
		}
		else{
			return;
		}
	}
	
	/**
	 * Method to be invoked when network is unavailable. 
	 * Change the isConnecting variable in HaduWebSocketConnection to false.
	 */
	@Override
	public void onNetworkUnavailable() {
		HaduLog.e(getClass().getName(), "=====Network Unavailable=====\nGoing to disconnect the socket.");
		// Only the connecting flag is reset here; no disconnect call is made.
		HaduWebSocketConnection.getInstance().setSocketConnecting(false);	
	}
	
	/**
	 * Method to be invoked when the app comes back to foreground. 
	 * Connects the web socket and starts the chat time refresh scheduler.
	 */
	@Override
	public void onBecameForeground() {
		HaduLog.e(getClass().getName(), "===========App is in Foreground!!!!!!====================");
		// Connects on every app-wide return to foreground; the scheduler started here is stopped
		// in onBecameBackground.
		HaduWebSocketConnection.getInstance().connect();
		//App is in foreground so start chat time screen refresh scheduler
	    HaduChatTimeRefreshScheduler.getInstance().startScheduler();
	}
	
	/**
	 * Method to be invoked when the app goes to back ground. 
	 * Stops the chat time refresh scheduler.
	 */
	@Override
	public void onBecameBackground() {
		HaduLog.e(getClass().getName(), "===========App is in Background!!!!!!====================");
		 //App is in background so stop chat time screen refresh scheduler
	    HaduChatTimeRefreshScheduler.getInstance().stopScheduler();
	}

    /**
     * Check the device to make sure it has the Google Play Services APK. 
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            // A recoverable error shows the resolution dialog but still returns false, so GCM
            // setup is skipped until the next initGCMPushNotification call.
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
            	HaduLog.i(getClass().getName(), "This device is not supported.");
                return false;
            }
            return false;
        }
        return true;
    }

    /**
     * Registers the application with GCM servers asynchronously.
     */
    private void registerInBackground() {
        // register() is a blocking network call, so it runs in doInBackground.
        new AsyncTask<Void,Void,String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg;
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
                    }
                    regid = gcm.register(HaduConstants.SENDER_ID);
                    msg = "Device registered, registration ID=" + regid;

                    sendRegistrationIdToBackend();

                    // Persist the regID - no need to register again.
                    HaduPreferences.storeRegistrationId(getApplicationContext(), regid);   
                } catch (IOException ex) {
                    // The message goes only to onPostExecute, which ignores it.
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
            }
        }.execute();
    }
    
    /**
     * Method to send regId to server; currently does nothing.
     */
    private void sendRegistrationIdToBackend(){
    }
    
    /**
     * @return
     * Method to determine the session and redirect activity. 
     */
    protected boolean checkSessionAndDStartLoginActivity(){
    	 boolean needTofinish = false;
    // A null token or one that is blank after trimming counts as no session.
    if (null == HaduPreferences.getSessionToken() || 0 >= HaduPreferences.getSessionToken().trim().length()) {
		Intent intent = new Intent();
    	intent.setClass(this, HaduVerifyPhoneNoActivity.class);
    	//clears all the activity in stack and directly start 
    	//login activity
    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    	startActivity(intent);
    	finish();
    	needTofinish = true;
    	 }
    // A true result tells the caller this activity is already finishing and it should skip the
    // rest of its setup.
    return needTofinish;
    }
    
    /**
     * Method to start the web-socket service in background
     */
    private void checkAndStartHaduWebSocketService(){
    	new AsyncTask<Void,Boolean,Boolean>(){

			@Override
			protected Boolean doInBackground(Void... params) {
				// The service is started only if it is not running yet, a non-blank token exists
				// and sign-up is complete; the running-service check and preference reads stay off
				// the main thread.
				return !isHaduWebServiceConnectionRunning()&& HaduPreferences.getSessionToken() != null
						&& HaduPreferences.getSessionToken().trim().length() > 0
						&& HaduPreferences.isSignUpCompleted();
			}

			@Override
			protected void onPostExecute(Boolean needToStartService) {
				if(needToStartService){
					Intent serviceIntent = new Intent(HaduBaseActivity.this, HaduWebSocketService.class);
					// startService is called from onPostExecute, which runs on the main thread.
					startService(serviceIntent);
				}
				super.onPostExecute(needToStartService);
			}
    		
    	}.execute();  
    }
    
    /**
     * Stop the web-socket service
     */
    protected void stopHaduWebSocketService(){
    	if(isHaduWebServiceConnectionRunning()){
    		Intent serviceIntent = new Intent(this, HaduWebSocketService.class);
			stopService(serviceIntent);
    	}
    }
  
    /**
     * Method to check if web socket is running
     * @return
     */
    private boolean isHaduWebServiceConnectionRunning(){
    	ActivityManager manager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service; a match is made by class name.
        for (ActivityManager.RunningServiceInfo service: manager.getRunningServices(Integer.MAX_VALUE)){
          if (HaduWebSocketService.class.getName().equals(service.service.getClassName())){
        	 return true;
          }
        }
        
        return false;
    }
    
    
}
