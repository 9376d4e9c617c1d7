/*
 * Shows an in-app banner for an incoming message as one shared RelativeLayout built on the
 * application context. getInstance inflates the layout once. setupMessageValues then fills in the
 * sender's picture, name and message body and stores the message and listener. The banner's own
 * click handlers forward taps to that listener. Closing the banner removes the view from the
 * WindowManager, and a failure there is only logged, before the listener is told.
 */
package com.alledex.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alledex.R;
import com.alledex.app.HaduApp;
import com.alledex.log.HaduLog;
import com.alledex.model.HaduApplicationMessageData;
import com.alledex.model.HaduUser;
import com.alledex.util.HaduUtils;

public class HaduNotificationView extends RelativeLayout {

    /**
     * Built from the application context rather than an activity, so this one view is reused for
     * every message.
     */
    private static HaduNotificationView sharedInstance;
    private Context context;
    public ImageView notificationThumbnailIv;
    public TextView notificationNameTV;
    public TextView notificationMessageTv;
    public ImageButton notificationCloseButton;
    /**
     * Set only by setupMessageValues and read by both click handlers; while it is null, the close
     * button still removes the view and a tap on the body does nothing.
     */
    private HaduNotificationBannerViewListener listener;
    private HaduApplicationMessageData message;

    private HaduNotificationView(Context context) {
        super(context);
        this.context = context;
        LayoutInflater layoutInflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.message_notofication_layout, this, true);
        notificationThumbnailIv = (ImageView) findViewById(R.id.notificationThumbnailIv);
        notificationNameTV = (TextView) findViewById(R.id.notificationNameTv);
        notificationMessageTv = (TextView) findViewById(R.id.notificationMessageTv);
        notificationCloseButton = (ImageButton) findViewById(R.id.notificationCloseBtn);
        notificationCloseButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    WindowManager windowManger =
                            (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                    // removeView throws if the view is not attached to this window manager; the
                    // exception is caught so the listener below still runs.
                    windowManger.removeView(HaduNotificationView.this);
                } catch (Exception e) {
                    HaduLog.e(getClassName(), "Issue while showing inApp banner", e);
                }
                if (listener != null) {
                    listener.onNotificationCloseBtnClicked(HaduNotificationView.this);
                }
            }

        });

        // Taps anywhere on the banner except the close button, which handles its own clicks, reach
        // onNotificationViewClicked.
        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onNotificationViewClicked(HaduNotificationView.this);
                }
            }
        });
    }

    /**
     * Synchronized so that two first calls cannot both inflate a view.
     */
    public static synchronized HaduNotificationView getInstance() {
        if (sharedInstance == null) {
            sharedInstance =
                    new HaduNotificationView(HaduApp.getSharedApplication().getApplicationContext());
        }
        return sharedInstance;
    }

    /**
     * Restores an empty name and body and the unknown-profile image, so nothing from the previous
     * message stays visible, even when the new message is rejected.
     */
    private void clearValues() {
        notificationNameTV.setText("");
        notificationMessageTv.setText("");
        notificationThumbnailIv.setImageResource(R.drawable.edit_profile_unknown);
    }

    public synchronized void setupMessageValues(HaduApplicationMessageData message,
            HaduNotificationBannerViewListener listener) {
        clearValues();
        // A null message or null content leaves the banner blank but keeps the previously stored
        // message and listener.
        if (message == null || message.getContent() == null) {
            return;
        }
        this.message = message;
        this.listener = listener;
        HaduUser user = message.getContent().getSender_profile();
        // Without a sender profile, a generic name is shown and the thumbnail keeps the
        // placeholder set by clearValues.
        if (user != null) {
            HaduUtils.setProfileImage(user, notificationThumbnailIv, true, false, context, null);
            notificationNameTV.setText(user.getName());
            notificationMessageTv.setText(message.getContent().getBody());
        } else {
            notificationNameTV.setText("Hadu User");
            notificationMessageTv.setText(message.getContent().getBody());
        }
    }

    public HaduApplicationMessageData getMessage() {
        return message;
    }

    /**
     * Replaces the stored message without changing the displayed text or the listener.
     */
    public void setMessage(HaduApplicationMessageData message) {
        this.message = message;
    }

    public static interface NotificationMessageListener {

        /**
         * This method is called when the user clicks on the notification close icon.
         * 
         * @param view
         * @param closeButton
         */
        public void onClickedNotificationCloseBotton(HaduNotificationView view,
                ImageButton closeButton);

    }
    
    /**
     * Both callbacks receive the banner itself, so a listener can call getMessage to learn which
     * message was tapped or dismissed.
     */
    public static interface HaduNotificationBannerViewListener {
        public void onNotificationViewClicked(HaduNotificationView view);
        
        public void onNotificationCloseBtnClicked(HaduNotificationView view);
    }
    
    private String getClassName() {
        return this.getClass().getName();
    }
}
