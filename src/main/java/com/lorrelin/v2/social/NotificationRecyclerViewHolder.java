/*
 * Holds and fills one notification row: a left image, an optional right image panel, the content
 * text, the time, and a background colour taken from the read status. The adapter builds holders
 * through newInstance, then calls updateViews and bind on each bind. updateViews resets the left
 * image to the loading icon, then uses the notification's type string to choose which images
 * Picasso loads.
 */
package com.lorrelin.v2.social;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrelin.R;
import com.lorrelin.bitmap.GetRecyclableBitmap;
import com.squareup.picasso.Picasso;

class NotificationRecyclerViewHolder extends RecyclerView.ViewHolder {

    View view;
    ImageView notificationLeftIV;
    View notificationRightIVLinear;
    ImageView notificationRightIV;
    TextView notificationContentTV;
    TextView notificationTimeText;
    /**
     * Type and read status of the last bound notification, refreshed by each updateViews.
     */
    String notificationType;
    RelativeLayout baseLayout;
    int updateStatus;

    final String TAG = "RecyclerGuideViewHolder";

    public NotificationRecyclerViewHolder(final View v, Context mContext) {
        super(v);
        view = v;
        notificationLeftIV = (ImageView) v.findViewById(R.id.notificationLeftImage);
        // Shows the loading icon until the first bind loads a real image.
        notificationLeftIV.setImageBitmap(GetRecyclableBitmap.img_catch(mContext, R.drawable.loading_icon));
        notificationRightIVLinear = view.findViewById(R.id.notificationRightImageLinear);
        notificationRightIV = (ImageView) view.findViewById(R.id.notificationRightImage);
        notificationContentTV = (TextView) view.findViewById(R.id.notificationContentText);
        notificationTimeText = (TextView) view.findViewById(R.id.notificationTimeText);
        baseLayout = (RelativeLayout) view.findViewById(R.id.notificationBaseRelative);
    }

    public void updateViews(Notification notiObj, final Context mContext) {
        notificationType = notiObj.getType();
        updateStatus = notiObj.getReadStatus();
        // Reset on every bind so a recycled row does not show the previous notification's image
        // while the new one loads.
        notificationLeftIV.setImageBitmap(GetRecyclableBitmap.img_catch(mContext, R.drawable.loading_icon));
        // Only 0 and 1 set a colour. Any other status keeps the background left by this view's
        // previous bind.
        if (updateStatus == 1){
            baseLayout.setBackgroundColor(mContext.getResources().getColor(android.R.color.white));
        }else if(updateStatus == 0){
            baseLayout.setBackgroundColor(mContext.getResources().getColor(R.color.comm_new));
        }
        String content = notiObj.getContent();
        String time = notiObj.getTime();
        notificationContentTV.setText(content);
        notificationTimeText.setText(time);
        switch (notificationType){
            // user_follow hides the right panel and loads only the left image.
            case "user_follow":
                notificationRightIVLinear.setVisibility(View.GONE);
                notificationContentTV.setText(content);
                Picasso.with(mContext).load(notiObj.getLeftImage()).resize(200, 0).noFade().into(notificationLeftIV);
                break;
            // guide_create, guide_comment and comment_reply all show the right panel, reset it to
            // the loading icon and load both images. Each image is scaled to 200 px wide with its
            // aspect ratio kept. Any other type leaves the right panel's visibility and image as
            // the previous bind set them.
            case "guide_create":
                notificationRightIVLinear.setVisibility(View.VISIBLE);
                notificationRightIV.setImageBitmap(GetRecyclableBitmap.img_catch(mContext, R.drawable.loading_icon));
                Picasso.with(mContext).load(notiObj.getLeftImage()).resize(200, 0).noFade().into(notificationLeftIV);
                Picasso.with(mContext).load(notiObj.getRightImage()).resize(200, 0).noFade().into(notificationRightIV);
                break;
            case "guide_comment":
                notificationRightIVLinear.setVisibility(View.VISIBLE);
                notificationRightIV.setImageBitmap(GetRecyclableBitmap.img_catch(mContext, R.drawable.loading_icon));
                Picasso.with(mContext).load(notiObj.getLeftImage()).resize(200, 0).noFade().into(notificationLeftIV);
                Picasso.with(mContext).load(notiObj.getRightImage()).resize(200, 0).noFade().into(notificationRightIV);
                break;
            case "comment_reply":
                notificationRightIVLinear.setVisibility(View.VISIBLE);
                notificationRightIV.setImageBitmap(GetRecyclableBitmap.img_catch(mContext, R.drawable.loading_icon));
                Picasso.with(mContext).load(notiObj.getLeftImage()).resize(200, 0).noFade().into(notificationLeftIV);
                Picasso.with(mContext).load(notiObj.getRightImage()).resize(200, 0).noFade().into(notificationRightIV);
                break;
        }

    }

    public static NotificationRecyclerViewHolder newInstance(View parent, Context mContext) {
        NotificationRecyclerViewHolder notificationRecyclerViewHolder = new NotificationRecyclerViewHolder(parent, mContext);
        return notificationRecyclerViewHolder;
    }

    /**
     * Registered again on every bind so a recycled row reports the notification it now shows. With
     * a null listener the click does nothing.
     */
    public void bind(final Notification Notification, final NotificationRecyclerAdapter.OnItemClickListener listener) {
        baseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onItemClick(Notification);
                }
            }
        });
    }

}
