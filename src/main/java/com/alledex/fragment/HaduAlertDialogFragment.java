package com.alledex.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.alledex.app.HaduConstants;
import com.alledex.model.HaduAlertDialogData;

/**
 * Alert with a title, a message, an OK button and an optional Cancel button, built from
 * HaduAlertDialogData. Each button closes the alert and reports the data's id to the listener,
 * when there is one.
 */
public class HaduAlertDialogFragment extends DialogFragment {

	/**
	 * Receives the button taps of the alert, with the id given in HaduAlertDialogData.
	 */
	public interface DialogButtonClickListener {
		void onClickOkButton(Dialog dialog, int id);

		void onClickCancelButton(Dialog dialog, int id);
	}

	/** Not kept across re-creation: a restored alert just closes on its buttons. **/
	private DialogButtonClickListener listener;

	/** Set when dismiss is called before the alert was shown, so a deferred show is dropped. **/
	private boolean dismissed;

	public HaduAlertDialogFragment() {
		// Empty constructor is required for DialogFragment
	}

	/**
	 * Builds the alert for the data: texts, id and cancel-button flag go into the arguments, the
	 * listener is set directly.
	 */
	public static HaduAlertDialogFragment newInstance(HaduAlertDialogData data) {
		HaduAlertDialogFragment fragment = new HaduAlertDialogFragment();
		Bundle args = new Bundle();
		args.putString(HaduConstants.ALERT_TITLE, data.getTitle());
		args.putString(HaduConstants.ALERT_MESSAGE, data.getMessage());
		args.putString(HaduConstants.ALERT_POSITIVE_BUTTON_TITLE, data.getPositiveButtonText());
		args.putString(HaduConstants.ALERT_NEGATIVE_BUTTON_TITLE, data.getNegativeButtonText());
		args.putInt(HaduConstants.ALERT_ID, data.getId());
		args.putBoolean(HaduConstants.ALERT_SHOW_CANCEL_BUTTON, data.isShowCancelButton());
		fragment.setArguments(args);
		fragment.setListener(data.getListener());
		return fragment;
	}

	public void setListener(DialogButtonClickListener listener) {
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments() != null ? getArguments() : new Bundle();
		final int id = args.getInt(HaduConstants.ALERT_ID);
		String positiveText = args.getString(HaduConstants.ALERT_POSITIVE_BUTTON_TITLE);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle(args.getString(HaduConstants.ALERT_TITLE))
				.setMessage(args.getString(HaduConstants.ALERT_MESSAGE));
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (listener != null) {
					listener.onClickOkButton((Dialog) dialog, id);
				}
			}
		};
		if (positiveText != null) {
			builder.setPositiveButton(positiveText, okListener);
		} else {
			builder.setPositiveButton(android.R.string.ok, okListener);
		}
		if (args.getBoolean(HaduConstants.ALERT_SHOW_CANCEL_BUTTON)) {
			String negativeText = args.getString(HaduConstants.ALERT_NEGATIVE_BUTTON_TITLE);
			DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (listener != null) {
						listener.onClickCancelButton((Dialog) dialog, id);
					}
				}
			};
			if (negativeText != null) {
				builder.setNegativeButton(negativeText, cancelListener);
			} else {
				builder.setNegativeButton(android.R.string.cancel, cancelListener);
			}
		}
		return builder.create();
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		if (!dismissed) {
			super.show(manager, tag);
		}
	}

	/**
	 * Closes the alert from any thread. An alert not shown yet (for example deferred until its
	 * activity resumes) is marked so that it is never shown.
	 */
	@Override
	public void dismiss() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					dismiss();
				}
			});
			return;
		}
		dismissed = true;
		// The manager is set as soon as show() is called, even before the add has run.
		if (getFragmentManager() != null) {
			dismissAllowingStateLoss();
		}
	}
}
