package com.alledex.model;

import android.app.Activity;

import com.alledex.fragment.HaduAlertDialogFragment;

/**
 * Everything needed to show an alert: the activity to show it on, title, message, button texts,
 * whether there is a cancel button, the id handed back to the listener, and the listener (null
 * when the buttons only dismiss the dialog).
 */
public class HaduAlertDialogData
{
	private Activity activity;

	private HaduAlertDialogFragment.DialogButtonClickListener listener;

	private String title;

	private String message;

	private String positiveButtonText;

	private String negativeButtonText;

	private boolean showCancelButton;

	private int id;

	public Activity getActivity()
	{
		return activity;
	}

	public void setActivity(Activity activity)
	{
		this.activity = activity;
	}

	public HaduAlertDialogFragment.DialogButtonClickListener getListener()
	{
		return listener;
	}

	public void setListener(HaduAlertDialogFragment.DialogButtonClickListener listener)
	{
		this.listener = listener;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	public String getPositiveButtonText()
	{
		return positiveButtonText;
	}

	public void setPositiveButtonText(String positiveButtonText)
	{
		this.positiveButtonText = positiveButtonText;
	}

	public String getNegativeButtonText()
	{
		return negativeButtonText;
	}

	public void setNegativeButtonText(String negativeButtonText)
	{
		this.negativeButtonText = negativeButtonText;
	}

	public boolean isShowCancelButton()
	{
		return showCancelButton;
	}

	public void setShowCancelButton(boolean showCancelButton)
	{
		this.showCancelButton = showCancelButton;
	}

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

}
