package com.alledex.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.alledex.activitiy.HaduSMSConfirmationActivity;

/**
 * Reads incoming SMS while the pin confirmation screen is open and hands the sender and text to
 * that screen, which picks the pin out of it. Registering again while registered, and
 * unregistering while not registered, do nothing.
 */
public class HaduSMSBroadcastReceiver extends BroadcastReceiver {

	/**
	 * Above ordinary receivers, so the pin is read before other SMS apps handle the message.
	 */
	private static final int SMS_RECEIVER_PRIORITY = 999;

	private HaduSMSConfirmationActivity activity;
	private boolean isRegistered;

	public HaduSMSBroadcastReceiver(HaduSMSConfirmationActivity activity) {
		this.activity = activity;
	}

	public void registerSMSReceiver() {
		if (!isRegistered) {
			IntentFilter filter = new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
			filter.setPriority(SMS_RECEIVER_PRIORITY);
			activity.registerReceiver(this, filter);
			isRegistered = true;
		}
	}

	public void unRegisterSMSReceiver() {
		if (isRegistered) {
			activity.unregisterReceiver(this);
			isRegistered = false;
		}
	}

	/**
	 * A long SMS arrives in several parts; their bodies are joined in order and the sender of the
	 * first part is passed on.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		if (Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())) {
			// Null when the intent carries no PDUs.
			SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
			if (messages != null && messages.length > 0) {
				StringBuilder body = new StringBuilder();
				for (SmsMessage message : messages) {
					body.append(message.getMessageBody());
				}
				activity.smsCallBack(messages[0].getOriginatingAddress(), body.toString());
			}
		}
	}
}
