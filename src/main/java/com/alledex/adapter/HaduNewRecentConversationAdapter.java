/*
 * Shows recent conversation partners, one row per user in the map's iteration order, with name,
 * handle, last message, verified mark and last chat time. A row is dimmed when the user cannot be
 * messaged, and the last message is tinted green when unread messages exist. Clear and delete taps
 * are forwarded with the row position to the hosting activity, which must implement
 * HaduRecentConversationListListener. Tapping the image opens that user's profile image in the
 * settings details screen.
 */
package com.alledex.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alledex.R;
import com.alledex.activitiy.HaduSettingsDetailsActivity;
import com.alledex.app.HaduConstants;
import com.alledex.model.HaduUser;
import com.alledex.ui.view.HaduRobotoMediumTextView;
import com.alledex.ui.view.HaduSmartCircularImageView;
import com.alledex.util.HaduUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class HaduNewRecentConversationAdapter extends BaseAdapter {

    /**
     * The insertion order of this map defines row order; getView indexes into a fresh copy of its
     * values.
     */
    private LinkedHashMap<String, HaduUser> recentMessageUsers;
    private Activity activity;
    private LayoutInflater inflater;

    public HaduNewRecentConversationAdapter(LinkedHashMap<String, HaduUser> recentConversations, Activity activity) {

        this.setRecentMessageUsers(recentConversations);
        this.activity = activity;

        // The inflater is fetched once here and reused for every row.
        this.inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return getRecentMessageUsers().size();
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
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        // Inflate the custom row layout from your XML.
        if (convertView == null) {

            convertView = inflater.inflate(R.layout.list_recent_conversation_row, parent, false);
            // create a new "Holder" with subviews
            holder = new ViewHolder();

            holder.frontView = (RelativeLayout) convertView.findViewById(R.id.frontView);
            holder.nameTv = (TextView) convertView.findViewById(R.id.recentUserInfoNameTv);
            holder.usernameTv = (TextView) convertView.findViewById(R.id.recentUserInfoUsernameTv);
            holder.messageTv = (TextView) convertView.findViewById(R.id.recentUserMessageTv);
            holder.profileImageIv = (HaduSmartCircularImageView) convertView.findViewById(R.id.recentUserIv);
            holder.clearBtn = (ImageButton) convertView.findViewById(R.id.recentClearBtn);
            holder.deleteButton = (ImageButton) convertView.findViewById(R.id.recentDeleteBtn);
            holder.verifiedIv = (ImageView) convertView.findViewById(R.id.recentUserVerifiedIv);
            holder.lastChatTime = (TextView) convertView.findViewById(R.id.lastChatTime);


            // Listeners are attached once per inflated row and read the position from the button
            // tag at click time, so a recycled row reports the position it currently shows.
            holder.clearBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The cast of activity below throws ClassCastException if the activity does
                    // not implement the listener interface.
                    int position = (Integer) view.getTag();

                    ((HaduRecentConversationListListener) activity).onClearButtonClicked(position);

                }
            });


            holder.deleteButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    int position = (Integer) view.getTag();

                    ((HaduRecentConversationListListener) activity).onDeleteButtonClicked(position);

                }
            });

            holder.profileImageIv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    Intent intent = new Intent(activity, HaduSettingsDetailsActivity.class);

                    intent.putExtra(HaduConstants.SELECTED_SETTINGS, HaduConstants.EDIT_IMAGE_FRAGMENT);
                    intent.putExtra(HaduConstants.VIEW_PROFILE_IMAGE, true);
                    // The user comes from the image tag set during binding, so the screen opens
                    // for the user the row currently shows.
                    intent.putExtra(HaduSettingsDetailsActivity.HADU_USER_KEY, (HaduUser) view.getTag());

                    activity.startActivity(intent);
                }
            });

            convertView.setTag(holder);

        } else {
            // recycle existing view
            holder = (ViewHolder) convertView.getTag();
        }

        // Values are copied into a list on every call because a LinkedHashMap has no index access,
        // so the cost per row grows with the map size.
        ArrayList<HaduUser> values = new ArrayList<HaduUser>(getRecentMessageUsers().values());
        HaduUser user = values.get(position);

        // Resets the fields a recycled row could carry over before the new user is bound.
        holder.messageTv.setText("");
        holder.usernameTv.setText("");
        holder.verifiedIv.setVisibility(View.INVISIBLE);

        // The placeholder is set first when the helper reports it is needed; setProfileImage below
        // then loads the user's image.
        if (HaduUtils.needToSetPlaceHolderImage(holder.profileImageIv, user)) {
            holder.profileImageIv.setImageResource(R.drawable.user_thumbnail);
        }

        if (user != null) {

            holder.nameTv.setText(user.getName());

            holder.usernameTv.setText("@" + user.getUsername());

            holder.messageTv.setText(user.getLast_message());

            // Users who can be messaged get a white row and a black medium-weight name; others get
            // a gray row, a light gray name and the default typeface.
            if(user.canSendMessage()){

                holder.frontView.setBackgroundColor(activity.getResources().getColor(R.color.white));
                holder.nameTv.setTextColor(activity.getResources().getColor(R.color.black));
                holder.nameTv.setTypeface(HaduRobotoMediumTextView.getMediumFont(activity), Typeface.NORMAL);
            } else {

                holder.frontView.setBackgroundColor(activity.getResources().getColor(R.color.recent_conversation_list_gray));
                holder.nameTv.setTextColor(activity.getResources().getColor(R.color.light_gray));
                holder.nameTv.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL), Typeface.NORMAL);

            }

            if(user.isHasUnReadMessages()){
                holder.messageTv.setTextColor(activity.getResources().getColor(R.color.hadu_green));
            } else {
                holder.messageTv.setTextColor(activity.getResources().getColor(R.color.light_gray));
            }

            setProfileImage(user, holder.profileImageIv);

            // The tags hold the adapter position, which the clear and delete listeners above read.
            holder.clearBtn.setTag(position);
            holder.deleteButton.setTag(position);
            holder.verifiedIv.setVisibility(View.INVISIBLE);

            if (user.isVerified()) {
                holder.verifiedIv.setVisibility(View.VISIBLE);
            }

            holder.profileImageIv.setTag(user);
        }

        // A last chat time of 0, or a null user, leaves the time text empty.
        if(user != null && user.getLastChatTime() != 0){
            holder.lastChatTime.setText(HaduUtils.timeAgo(user.getLastChatTime(),true));
        } else {
            holder.lastChatTime.setText("");
        }


        return convertView;
    }


    private void setProfileImage(HaduUser user, HaduSmartCircularImageView imagview) {
        HaduUtils.setProfileImage(user, imagview, true, false, activity, null);
    }

    public LinkedHashMap<String, HaduUser> getRecentMessageUsers() {
        return recentMessageUsers;
    }

    public void setRecentMessageUsers(LinkedHashMap<String, HaduUser> recentMessageUsers) {
        this.recentMessageUsers = recentMessageUsers;
    }

    private static class ViewHolder {
        TextView nameTv;
        TextView usernameTv;
        TextView messageTv;
        TextView lastChatTime;
        HaduSmartCircularImageView profileImageIv;
        ImageButton clearBtn;
        ImageButton deleteButton;
        ImageView verifiedIv;
        RelativeLayout frontView;
    }

    /**
     * Callbacks for the hosting activity. The index is the row position in getView's ordering of
     * recentMessageUsers.
     */
    public interface HaduRecentConversationListListener {

        void onDeleteButtonClicked(int index);

        void onClearButtonClicked(int index);

    }
}
