/*
 * Binds one conversation's messages to list rows. The caller's map is rekeyed by message content
 * id into messages, and its values are copied into messageList, which getView indexes by row
 * position. Each row shows the body, a status label for the local user's own messages, the
 * sender's profile image on the matching side, and a relative time. When an update grows the
 * message count, addToMessages raises hasNotDoneAnimation; the next binding of the last row slides
 * it in once and clears the flag. Tapping either profile image opens the settings details screen
 * on its image fragment.
 */
package com.alledex.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;

import com.alledex.R;
import com.alledex.activitiy.HaduSettingsDetailsActivity;
import com.alledex.app.HaduConstants;
import com.alledex.messagequeue.HaduMessageStatusIntf;
import com.alledex.model.HaduApplicationMessageData;
import com.alledex.model.HaduUser;
import com.alledex.ui.view.HaduRobotoMediumTextView;
import com.alledex.ui.view.HaduSmartCircularImageView;
import com.alledex.util.HaduUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The status constants compared in getView, such as MSG_STATUS_DELIVERED, are not declared here
 * and are inherited through HaduMessageStatusIntf.
 */
public class HaduConversationAdapter extends BaseAdapter implements HaduMessageStatusIntf{

    private static final String MESSAGE_STATUS_SENT = "Sent";
    private static final String MESSAGE_STATUS_DELIVERED = "Delivered";
    private static final String MESSAGE_STATUS_ERROR = "Not Sent";

    /**
     * Keyed by message content id in insertion order. getCount reports its size, and getView
     * treats its last index as the newest row.
     */
    private LinkedHashMap<String, HaduApplicationMessageData> messages = new LinkedHashMap<String, HaduApplicationMessageData>();

    /**
     * Positional copy of the caller's map values, rebuilt on each setMessages call with a non-null
     * map. getView reads row data from here, not from messages.
     */
    private List<HaduApplicationMessageData> messageList;
    private Context context;

    private HaduUser user;
    private HaduUser chatUser;
    private boolean unscrollable;

    /**
     * Set when the message count grows, and cleared after the last row has animated once.
     */
    private boolean hasNotDoneAnimation;

    public HaduConversationAdapter(LinkedHashMap<String, HaduApplicationMessageData> messages, Context context, HaduUser user, HaduUser chatUser) {
        setMessages(messages);
        this.context = context;
        setUser(user);
        setChatUser(chatUser);
    }

    public LinkedHashMap<String, HaduApplicationMessageData> getMessages() {
        return messages;
    }

    /**
     * Synchronized so that concurrent setMessages calls do not interleave the clear-and-refill of
     * messages. The size comparison that decides on animation runs inside addToMessages, before
     * messageList is replaced.
     */
    public synchronized void setMessages(LinkedHashMap<String, HaduApplicationMessageData> messages) {
        addToMessages(messages);

        if (messages != null) {
            this.messageList = new ArrayList<HaduApplicationMessageData>(messages.values());
        }
    }

    private void addToMessages(LinkedHashMap<String, HaduApplicationMessageData> messages) {

        // Captured before the clear so that the new size can be compared with what was held
        // before.
        int prevSize = this.messages.size();

        this.messages.clear();

        // A repeated content id overwrites the earlier entry but keeps its first position, so the
        // map can end up smaller than the input.
        List<HaduApplicationMessageData> values = new ArrayList<HaduApplicationMessageData>(
                messages.values());

        for (HaduApplicationMessageData message : values) {
            this.messages.put(message.getContent().get_id(), message);
        }

        int newSize = this.messages.size();

        //If no animation done for new message received, do the animation.
        if (newSize > prevSize) {
            // Worked cases: going from 0 to 1 message sets the flag, and so does 5 to 6, but 0 to
            // 5 does not, so a first bulk load is not animated. An equal or smaller size never
            // sets it.
            if (prevSize != 0 || newSize <= 1) {
                setHasNotDoneAnimation(true);
            }
        }
    }

    @Override
    public int getCount() {
        return (messages == null) ? 0 : messages.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater li = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ViewHolder holder = null;

        // Only a freshly inflated row gets a new holder, the auto-link mask, initial images and
        // click listeners; recycled rows reuse all of these through the view tag.
        if (convertView == null) {

            convertView = li.inflate(R.layout.list_conversation_message_row, parent, false);

            holder = new ViewHolder();

            holder.messageContentTv = (HaduRobotoMediumTextView) convertView.findViewById(R.id.conversationCellMessageTv);
            holder.messageStatusTv = (HaduRobotoMediumTextView) convertView.findViewById(R.id.conversationCellMessageStatusTv);
            holder.chatUserIv = (HaduSmartCircularImageView) convertView.findViewById(R.id.conversationCellChatUserImageIv);
            holder.userIv = (HaduSmartCircularImageView) convertView.findViewById(R.id.conversationCellUserImageIv);
            holder.timeAgoTv = (HaduRobotoMediumTextView) convertView.findViewById(R.id.conversationCellTimeAgoTv);

            // Set once when a row is inflated; each later setText then links its text.
            holder.messageContentTv.setAutoLinkMask(Linkify.ALL);

            setProfileImage(getChatUser(), holder.chatUserIv);
            setProfileImage(getUser(), holder.userIv);

            // The user's own image opens the image edit fragment without a user extra.
            holder.userIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent intent = new Intent(context, HaduSettingsDetailsActivity.class);
                    intent.putExtra(HaduConstants.SELECTED_SETTINGS, HaduConstants.EDIT_IMAGE_FRAGMENT);
                    context.startActivity(intent);
                }
            });

            // The other user's image opens the same screen in view mode and passes chatUser as it
            // is at tap time.
            holder.chatUserIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent intent = new Intent(context, HaduSettingsDetailsActivity.class);
                    intent.putExtra(HaduConstants.SELECTED_SETTINGS, HaduConstants.EDIT_IMAGE_FRAGMENT);
                    intent.putExtra(HaduConstants.VIEW_PROFILE_IMAGE, true);
                    intent.putExtra(HaduSettingsDetailsActivity.HADU_USER_KEY, getChatUser());
                    context.startActivity(intent);
                }
            });

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Both texts are cleared before binding so that a recycled row never keeps the previous
        // message's body or status.
        holder.messageStatusTv.setText("");
        holder.messageContentTv.setText("");
        HaduApplicationMessageData messageItem = messageList.get(position);

        holder.messageContentTv.setText(messageItem.getContent().getBody());
        // The body color is reset on every bind because the error branch below grays it, and a
        // recycled view would otherwise keep that gray.
        holder.messageContentTv.setTextColor(context.getResources().getColor(R.color.chat_message_gray));

        // Own messages show the user's image and a status line. The other party's image is hidden
        // with INVISIBLE, so it still takes its place in the layout.
        if (messageItem.isMyMessage()) {

            setProfileImage(getUser(), holder.userIv);

            holder.chatUserIv.setVisibility(View.INVISIBLE);
            holder.userIv.setVisibility(View.VISIBLE);

            holder.messageStatusTv.setVisibility(View.VISIBLE);
            // Any status other than the three checked below leaves the label empty but visible.
            holder.messageStatusTv.setText("");

            // Status codes: 3 sent, 4 delivered, 2 failed
            if (messageItem.getStatus() == MSG_STATUS_SERVER_ACKNOWLEDGED) {
                holder.messageStatusTv.setText(MESSAGE_STATUS_SENT);
                holder.messageStatusTv.setTextColor(context.getResources().getColor(R.color.hadu_green));
            } else if (messageItem.getStatus() == MSG_STATUS_DELIVERED) {
                holder.messageStatusTv.setText(MESSAGE_STATUS_DELIVERED);
                holder.messageStatusTv.setTextColor(context.getResources().getColor(R.color.hadu_green));
            } else if (messageItem.getStatus() == MSG_STATUS_ERROR) {
                holder.messageStatusTv.setText(MESSAGE_STATUS_ERROR);
                holder.messageStatusTv.setTextColor(context.getResources().getColor(R.color.dark_red));
                holder.messageContentTv.setTextColor(context.getResources().getColor(R.color.gray));
            }
        } else {
            holder.chatUserIv.setVisibility(View.VISIBLE);
            holder.userIv.setVisibility(View.INVISIBLE);
            holder.messageStatusTv.setVisibility(View.INVISIBLE);
            setProfileImage(getChatUser(), holder.chatUserIv);
        }

        // Only the last row animates, and only while the flag is set. Clearing the flag afterwards
        // stops later rebinds of that row, such as during scrolling, from replaying the slide.
        if (position == messages.size() - 1 && isHasNotDoneAnimation()) {
            // Direction is 1 for own messages and 2 for received ones; chooseAnimation handles
            // only these two values and returns null for any other.
            int direction = messageItem.isMyMessage() ? 1 : 2;

            Animation anim = chooseAnimation(direction);
            // The 500 ms duration is set in code and replaces the duration from the animation
            // resource.
            anim.setDuration(500L);
            convertView.startAnimation(anim);

            setHasNotDoneAnimation(false);
        }

        // A display time of 0 means no time is set, so the time text is left empty.
        if(messageItem.getDisplayTime() != 0){
            holder.timeAgoTv.setText(HaduUtils.timeAgo(messageItem.getDisplayTime(), false));
        } else {
            holder.timeAgoTv.setText("");
        }

        return convertView;
    }

    /**
     * Caches the row's child views in the row tag so that getView avoids repeated findViewById
     * calls.
     */
    static class ViewHolder {

        HaduRobotoMediumTextView messageContentTv;
        HaduRobotoMediumTextView messageStatusTv;
        HaduSmartCircularImageView chatUserIv;
        HaduSmartCircularImageView userIv;
        HaduRobotoMediumTextView timeAgoTv;
    }

    private void setProfileImage(HaduUser user,
                                 HaduSmartCircularImageView imagview) {
        HaduUtils.setProfileImage(user, imagview, true, false, context, null);
    }

    public HaduUser getChatUser() {
        return chatUser;
    }

    public void setChatUser(HaduUser chatUser) {
        this.chatUser = chatUser;
    }

    public HaduUser getUser() {
        return user;
    }

    public void setUser(HaduUser user) {
        this.user = user;
    }

    // 1: own message slides in from the left, 2: other user's message from the right
    private Animation chooseAnimation(int direction) {
        Animation anim = null;
        switch (direction) {
            case 1:
                anim = AnimationUtils.loadAnimation(context, R.anim.push_left_in);
                break;
            case 2:
                anim = AnimationUtils.loadAnimation(context, R.anim.push_right_in);
                break;
        }

        return anim;
    }

    public boolean isUnscrollable() {
        return unscrollable;
    }

    public void setUnscrollable(boolean unscrollable) {
        this.unscrollable = unscrollable;
    }

    public boolean isHasNotDoneAnimation() {
        return hasNotDoneAnimation;
    }

    public void setHasNotDoneAnimation(boolean hasNotDoneAnimation) {
        this.hasNotDoneAnimation = hasNotDoneAnimation;
    }
}
