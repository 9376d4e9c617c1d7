/*
 * Three independent switches for how a notification is shown: sound, vibration and banner. No
 * constructor sets them, so each starts false, and nothing here forbids any combination.
 */
package com.alledex.model;

public class HaduNotificationData
{
	/**
	 * Each flag has its own getter and setter, and turning one on does not change the others.
	 */
	private boolean soundNotification;
	private boolean vibrateNotification;
	private boolean bannerNotification;

	public boolean isSoundNotification()
	{
		return soundNotification;
	}

	public void setSoundNotification(boolean soundNotification)
	{
		this.soundNotification = soundNotification;
	}

	public boolean isVibrateNotification()
	{
		return vibrateNotification;
	}

	public void setVibrateNotification(boolean vibrateNotification)
	{
		this.vibrateNotification = vibrateNotification;
	}

	public boolean isBannerNotification()
	{
		return bannerNotification;
	}

	public void setBannerNotification(boolean bannerNotification)
	{
		this.bannerNotification = bannerNotification;
	}

	@Override
	public String toString()
	{
		return "HaduNotificationData [soundNotification=" + soundNotification + ", vibrateNotification=" + vibrateNotification + ", bannerNotification="
				+ bannerNotification + "]";
	}

}
