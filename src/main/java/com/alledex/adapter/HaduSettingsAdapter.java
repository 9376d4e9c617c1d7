/*
 * Renders the settings menu from a list of HaduSettingsData and overrides the value text by fixed
 * position: the user's name at row 0, the username at row 1 and the contact sync time at row 4.
 * The user is reloaded from HaduPreferences on every getView. The text view showing row 4 is kept
 * in contactSyncTv, so setContactSyncTv can refresh the sync time later without rebinding the
 * list.
 */
package com.alledex.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alledex.R;
import com.alledex.app.HaduPreferences;
import com.alledex.model.HaduSettingsData;
import com.alledex.model.HaduUser;

import java.util.ArrayList;

import net.bradalin.android.timeago.TimeAgo;

public class HaduSettingsAdapter extends BaseAdapter {

    private ArrayList<HaduSettingsData> settingsList;
    private Activity activity;
    private HaduUser user;
    /**
     * The value text view currently showing row 4, or null.
     */
    private TextView contactSyncTv;

    public HaduSettingsAdapter(ArrayList<HaduSettingsData> settingsList, Activity activity) {
        this.settingsList = settingsList;
        this.activity = activity;
    }

    private void loadCurrentUser() {
        this.user = HaduPreferences.getUserData();
    }

    @Override
    public int getCount() {
        return settingsList.size();
    }

    @Override
    public Object getItem(int position) {
        return settingsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater li = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ViewHolder holder = null;
        // Reloaded on each bind so that rows 0 and 1 show the latest stored name and username.
        loadCurrentUser();

        if (convertView == null) {

            convertView = li.inflate(R.layout.list_settings_single_row, parent, false);

            holder = new ViewHolder();

            holder.contentTv = (TextView) convertView.findViewById(R.id.contentTv);
            holder.contentIv = (ImageView) convertView.findViewById(R.id.contentIconIv);
            holder.contentValueTv = (TextView) convertView.findViewById(R.id.contentValueTv);
            holder.detailsIv = (ImageView) convertView.findViewById(R.id.detailsIv);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.contentIv.setImageResource(settingsList.get(position).getContentImage());
        holder.contentTv.setText(settingsList.get(position).getContent());
        // This value from the settings data is overwritten below for rows 0, 1 and 4.
        holder.contentValueTv.setText(settingsList.get(position).getContentValue());

        // This must run before the switch, so that row 4 can claim the view again in the same pass
        // after it was cleared.
        if (contactSyncTv == holder.contentValueTv) {
            // This row's view, once row 4's, now shows another row.
            contactSyncTv = null;
        }
        switch (position) {

            case 0:
                holder.detailsIv.setVisibility(View.VISIBLE);
                holder.contentValueTv.setText(user.getName());
                break;

            case 1:
                // The username is prefixed with the at_symbol string resource, and the row shows
                // no details arrow.
                holder.contentValueTv.setText(activity.getString(R.string.at_symbol) + user.getUsername());
                holder.detailsIv.setVisibility(View.INVISIBLE);
                break;

            case 4:
                // The details arrow is shown and then hidden within this case, so row 4 ends with
                // it INVISIBLE.
                holder.detailsIv.setVisibility(View.VISIBLE);
                // Kept so that setContactSyncTv can update this text later.
                contactSyncTv = holder.contentValueTv;
                contactSyncTv.setText(getTimeAgoText());

                holder.detailsIv.setVisibility(View.INVISIBLE);
                break;

            case 6:
                holder.detailsIv.setVisibility(View.INVISIBLE);
                break;

            default:
                holder.detailsIv.setVisibility(View.VISIBLE);
                break;

        }

        return convertView;
    }

    /**
     * Safe to call from a background thread, because the text is set on the UI thread. Row 4
     * shows the time when it is bound; until then, and while its view shows another row,
     * contactSyncTv is null.
     */
    public void setContactSyncTv() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (contactSyncTv != null)
                    contactSyncTv.setText(getTimeAgoText());
            }
        });
    }

    private String getTimeAgoText() {

        String timeAgoText;
        // A stored timestamp of 0 means contacts were never synced, which is shown with the
        // not-synced string; otherwise TimeAgo formats the elapsed time.
        long lastSyncTimestamp = HaduPreferences.getContactLastSyncTimeStamp();

        if (lastSyncTimestamp == 0)
            timeAgoText = activity.getString(R.string.contact_not_synced_text);
        else
            timeAgoText = new TimeAgo(activity).timeAgo(lastSyncTimestamp);

        return timeAgoText;
    }

    static class ViewHolder {
        TextView contentTv;
        TextView contentValueTv;
        ImageView contentIv;
        ImageView detailsIv;
    }
}
