/*
 * Shows one user row, a round profile image and a name, inside a frame whose height is fixed at
 * 75dp. The adapter calls updateViews to fill the views with a user and bind to attach the click
 * listener, each time a row is bound.
 */
package com.lorrelin.v2.user;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrelin.R;
import com.lorrelin.bitmap.BitmapUtils;
import com.lorrelin.object.UserObject;
import com.lorrelin.utility.StaticVarRestore;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

class UserViewHolder extends RecyclerView.ViewHolder {

    final String TAG = "UserViewHolder";
    UserObject mUser;
    RelativeLayout itemFrame;
    CircleImageView userImageView;
    TextView nameTextView;

    public UserViewHolder(final View v, Context mContext) {
        super(v);
        itemFrame = v.findViewById(R.id.itemFrame);
        userImageView = v.findViewById(R.id.image);
        nameTextView = v.findViewById(R.id.name);
        setItemLayout(mContext);
    }

    public void updateViews(UserObject user, Context mContext) {
        mUser = user;

        // The profile image is loaded asynchronously from the user's image URL by Picasso into the
        // circular image view.
        Picasso.with(mContext).load(mUser.getUserImage()).into(userImageView);
        nameTextView.setText(mUser.getUserName());

    }

    /**
     * Sets the item frame to full parent width and a 75dp height converted to pixels; the shared
     * grid item size is computed first if it has not been computed yet (still -1).
     */
    private void setItemLayout(Context mContext) {
        if(StaticVarRestore.gridItemImgWidth == -1){
            BitmapUtils.getGridItemSize(mContext);
        }
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) BitmapUtils.convertDpToPixel(mContext,75));
        itemFrame.setLayoutParams(params);
    }

    public static UserViewHolder newInstance(View parent, Context mContext) {
        return new UserViewHolder(parent, mContext);
    }

    /**
     * The listener is set again on every bind, replacing the previous one, so a recycled row
     * reports the user it currently shows.
     */
    public void bind(final UserObject user, final UserRecyclerAdapter.OnItemClickListener listener) {
        itemFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) {
                    listener.onItemClick(user);
                }
            }
        });
    }
}
