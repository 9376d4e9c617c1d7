/*
 * onCreateView reads the stored preference into notificationData and paints the three switches
 * from it. Each tap changes that one shared object: onClick picks the flag from the view id, flips
 * it, writes the whole object back and repaints all three switches. Taps on any other view return
 * before anything is stored.
 */
package com.alledex.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alledex.R;
import com.alledex.activitiy.HaduSettingsDetailsActivity;
import com.alledex.app.HaduPreferences;
import com.alledex.model.HaduNotificationData;

/**
 * Banner, sound and vibrate switches for incoming-message alerts. Each tap flips one switch and
 * stores the whole notification preference at once.
 */
public class HaduNotificationsSettingsFragment extends Fragment implements View.OnClickListener {

	private ImageView bannerRadioButton;
	private ImageView soundRadioButton;
	private ImageView vibrateRadioButton;
	/**
	 * Never null here: HaduApp writes the defaults when the app starts.
	 */
	private HaduNotificationData notificationData;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_notifications, container, false);
		setHeader();
		initViews(view);
		// Must come after initViews and before setUpValuesToViews, which reads both the image
		// views and this object.
		notificationData = HaduPreferences.getNotificationPreference();
		setUpValuesToViews();
		((HaduSettingsDetailsActivity) getActivity())
				.sendDataToGoogleAnalytics(getString(R.string.notification_settings_screen));
		return view;
	}

	private void setHeader() {
		TextView headerTv = (TextView) getActivity().getActionBar().getCustomView()
				.findViewById(R.id.headingTv);
		headerTv.setText(getString(R.string.settings_notifications));
	}

	/**
	 * A row's label and its switch both flip the switch.
	 */
	private void initViews(View view) {
		TextView bannerTv = (TextView) view.findViewById(R.id.bannerTv);
		TextView soundTv = (TextView) view.findViewById(R.id.soundTv);
		TextView vibrateTv = (TextView) view.findViewById(R.id.vibrateTv);
		bannerTv.setText(getString(R.string.notify_via_banner));
		soundTv.setText(getString(R.string.notify_via_sound));
		vibrateTv.setText(getString(R.string.notify_via_vibration));
		bannerRadioButton = (ImageView) view.findViewById(R.id.bannerRadioButton);
		soundRadioButton = (ImageView) view.findViewById(R.id.soundRadioButton);
		vibrateRadioButton = (ImageView) view.findViewById(R.id.vibrateRadioButton);
		bannerTv.setOnClickListener(this);
		soundTv.setOnClickListener(this);
		vibrateTv.setOnClickListener(this);
		bannerRadioButton.setOnClickListener(this);
		soundRadioButton.setOnClickListener(this);
		vibrateRadioButton.setOnClickListener(this);
	}

	private void setUpValuesToViews() {
		// Repaints every switch from the object, not just the tapped one, so the screen always
		// matches what was stored.
		setSwitchImage(bannerRadioButton, notificationData.isBannerNotification());
		setSwitchImage(soundRadioButton, notificationData.isSoundNotification());
		setSwitchImage(vibrateRadioButton, notificationData.isVibrateNotification());
	}

	private void setSwitchImage(ImageView switchIv, boolean isOn) {
		// The image is the only on or off indicator; no checked state is kept on the view.
		switchIv.setImageResource(isOn ? R.drawable.on_icon : R.drawable.off_icon);
	}

	@Override
	public void onClick(View v) {
		// Each label shares its switch's case by falling through, so both flip the same flag. For
		// example, with banner on, a tap on bannerTv sets it to false, stores it, and the repaint
		// shows off_icon.
		switch (v.getId()) {
		case R.id.bannerTv:
		case R.id.bannerRadioButton:
			notificationData.setBannerNotification(!notificationData.isBannerNotification());
			break;
		case R.id.soundTv:
		case R.id.soundRadioButton:
			notificationData.setSoundNotification(!notificationData.isSoundNotification());
			break;
		case R.id.vibrateTv:
		case R.id.vibrateRadioButton:
			notificationData.setVibrateNotification(!notificationData.isVibrateNotification());
			break;
		default:
			// Returns rather than breaking, so an unknown view neither writes the preference nor
			// repaints.
			return;
		}
		// The whole object is written, so the two untouched flags are stored again unchanged.
		HaduPreferences.setNotificationPreference(notificationData);
		setUpValuesToViews();
	}
}
