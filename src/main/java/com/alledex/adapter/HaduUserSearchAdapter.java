/*
 * Lists user search results from an ArrayList of HaduUser, showing the handle, name, verified mark
 * and last message for each. A null list yields zero rows, and getView skips binding for positions
 * past the end of the list, leaving that row's fields cleared. Tapping a profile image opens the
 * settings details screen to view the user stored in that image's tag.
 */
package com.alledex.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alledex.R;
import com.alledex.activitiy.HaduSettingsDetailsActivity;
import com.alledex.app.HaduConstants;
import com.alledex.model.HaduUser;
import com.alledex.ui.view.HaduSmartCircularImageView;
import com.alledex.util.HaduUtils;

import java.util.ArrayList;

public class HaduUserSearchAdapter extends BaseAdapter {

    /**
     * setSearchUsers only swaps this reference and sends no change notification from here.
     */
    private ArrayList<HaduUser> searchUsers;
    private Context context;

    /**
     * Caches the child views in the row tag. As a non-static inner class, each holder also
     * references the adapter.
     */
    private class ViewHolder {
        TextView userNameTv;
        TextView nameTv;
        TextView messageTv;
        HaduSmartCircularImageView profileImageIv;
        ImageView verifiedIv;
        RelativeLayout frontView;

    }

    public HaduUserSearchAdapter(ArrayList<HaduUser> searchUsers, Context context) {
        this.setSearchUsers(searchUsers);
        this.context = context;
    }

    @Override
    public int getCount() {
        return getSearchUsers() == null ? 0 : getSearchUsers().size();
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

        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ViewHolder holder = null;

        if (convertView == null) {
            convertView = li.inflate(R.layout.list_search_row, parent, false);

            // create a new "Holder" with subviews
            holder = new ViewHolder();

            holder.userNameTv = (TextView) convertView.findViewById(R.id.recentUserInfoUsernameTv);
            holder.nameTv = (TextView) convertView.findViewById(R.id.recentUserInfoNameTv);
            holder.profileImageIv = (HaduSmartCircularImageView) convertView.findViewById(R.id.recentUserIv);
            holder.verifiedIv = (ImageView) convertView.findViewById(R.id.recentUserVerifiedIv);
            holder.messageTv = (TextView) convertView.findViewById(R.id.recentUserMessageTv);
            holder.frontView = (RelativeLayout) convertView.findViewById(R.id.frontView);

            // The front layout handles no clicks itself; within the row, only the profile image
            // has its own handler.
            holder.frontView.setClickable(false);
            holder.frontView.setEnabled(false);

            // Created once per inflated row, the listener reads the user from the view tag at
            // click time, so a recycled row opens the user it currently shows.
            holder.profileImageIv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    Intent intent = new Intent(context, HaduSettingsDetailsActivity.class);

                    intent.putExtra(HaduConstants.SELECTED_SETTINGS, HaduConstants.EDIT_IMAGE_FRAGMENT);
                    intent.putExtra(HaduConstants.VIEW_PROFILE_IMAGE, true);
                    intent.putExtra(HaduSettingsDetailsActivity.HADU_USER_KEY, (HaduUser) view.getTag());

                    context.startActivity(intent);
                }
            });

            convertView.setTag(holder);

        } else {
            // recycle existing view
            holder = (ViewHolder) convertView.getTag();
        }

        // All text is cleared and the verified mark hidden first, so a recycled row or an
        // out-of-range position shows no stale data.
        holder.userNameTv.setText("");
        holder.nameTv.setText("");
        holder.verifiedIv.setVisibility(View.INVISIBLE);
        holder.messageTv.setText("");

        // Positions at or beyond the list size bind nothing and keep the cleared fields.
        if (position < searchUsers.size()) {
            HaduUser user = searchUsers.get(position);

            // The placeholder is set first when the helper reports it is needed; setProfileImage
            // below then loads the user's image.
            if (HaduUtils.needToSetPlaceHolderImage(holder.profileImageIv, user)) {
                holder.profileImageIv.setImageResource(R.drawable.user_thumbnail);
            }

            holder.userNameTv.setText("@" + user.getUsername());
            holder.nameTv.setText(user.getName());

            setProfileImage(user, holder.profileImageIv);
            if (user.isVerified()) {
                holder.verifiedIv.setVisibility(View.VISIBLE);
            }

            holder.messageTv.setText(user.getLast_message());
            // Stored for the image click listener above.
            holder.profileImageIv.setTag(user);

        }

        return convertView;
    }

    public ArrayList<HaduUser> getSearchUsers() {
        return searchUsers;
    }

    public void setSearchUsers(ArrayList<HaduUser> searchUsers) {
        this.searchUsers = searchUsers;
    }

    private void setProfileImage(HaduUser user, HaduSmartCircularImageView imagview) {
        HaduUtils.setProfileImage(user, imagview, true, false, context, null);
    }
}
