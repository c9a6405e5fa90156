/*
 * Binds chat entries to list rows: each row shows the sender's avatar, name, message text and
 * time, and its background is highlighted when the entry is marked as updated. The adapter keeps
 * one shared list that callers can append to, replace or read back. getView inflates a row once
 * and attaches a ViewHolder that binds the first entry; recycled rows are rebound through
 * updateView. The avatar is first loaded from a per-user PNG in the user folder; only when that
 * load fails is the remote image fetched, shown and written to that same file, so later binds find
 * it locally.
 */
package com.lorrelin.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrelin.R;
import com.lorrelin.bitmap.BitmapUtils;
import com.lorrelin.bitmap.GetRecyclableBitmap;
import com.lorrelin.file.FilesMkdir;
import com.lorrelin.object.ChatObject;
import com.lorrelin.utility.Constant;
import com.lorrelin.utility.StaticVarRestore;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class ChatListAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Backing list shared by reference with the caller and with getList(); positions in getView
     * index straight into it.
     */
    private ArrayList<ChatObject> mList;

    public ChatListAdapter(final Context context, final ArrayList<ChatObject> list) {
        super();
        mContext = context;
        mList = list;
        // The inflater comes from the given context, so rows use that context's theme and
        // resources.
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return mList.size();
    }

    /**
     * Appends in place but does not call notifyDataSetChanged, unlike addItem; the list view shows
     * the new rows only after a later notification.
     */
    public void combineList(ArrayList<ChatObject> list){
        mList.addAll(list);
    }

    /**
     * Replaces the backing reference without notifying the view.
     */
    public void setList(ArrayList<ChatObject> list){
        mList = list;
    }

    /**
     * Reports whether the list already holds at least batchCurrent pages of 6 entries; for example
     * batchCurrent 2 gives true for 12 entries and false for 11. A null or empty list always gives
     * false, and batchCurrent 0 gives true for any non-empty list.
     */
    public boolean isBatch(int batchCurrent){
        if(mList != null && mList.size() > 0 ) {
            if (mList.size() >= batchCurrent * 6) {
                return true;
            }
        }
        return false;
    }

    public Object getItem(final int position) {
        return mList.get(position);
    }

    /**
     * The id is just the position, so ids change when entries are inserted or removed ahead of a
     * row.
     */
    public long getItemId(final int position) {
        return position;
    }

    public void addItem(ChatObject object){
        mList.add(object);
        notifyDataSetChanged();
    }

    public void removeItem(ChatObject object){
        mList.remove(object);
        notifyDataSetChanged();
    }

    public ArrayList<ChatObject> getList(){
        return mList;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A new row gets its height fixed once in the ViewHolder constructor; recycled rows keep
        // that height and only have their content rebound.
        if(view == null){
            view = mInflater.inflate(R.layout.chat_list_item, null);
            view.setTag(new ViewHolder(view, mList.get(position)));
        }else {
            ViewHolder holder = (ViewHolder) view.getTag();
            if(holder != null){
                holder.updateView(mList.get(position), position, view);
            }
        }
        return view;
    }

    /**
     * Caches a row's child views and the Target of the pending remote avatar load, so the request
     * can be cancelled when the row is reused.
     */
    private class ViewHolder {
        View view;
        CircleImageView userImageView;
        TextView chatContentView;
        TextView userNameView;
        TextView chatTimeView;
        LinearLayout baseLinear;
        /**
         * Picasso keeps only a weak reference to a Target, so this field holds the remote load
         * alive until it finishes and lets updateView cancel it.
         */
        Target remoteTarget;

        public ViewHolder(View v, final ChatObject obj) {
            view = v;
            userImageView = (CircleImageView) v.findViewById(R.id.chatUserImage);
            // While screenHeight still holds -1, BitmapUtils.getGridItemSize is called before any
            // screen size is read.
            if(StaticVarRestore.screenHeight == -1){
                BitmapUtils.getGridItemSize(mContext);
            }

            // Try the cached local image first, fall back to the remote one and cache it
            Uri prevFile = Uri.parse("file://" + Constant.USER_FOLDER_PATH + "user_" + obj.getId() + "_image.png");
            // resize(200, 0) scales the image to 200 pixels wide and keeps its aspect ratio; the
            // placeholder shows until the local file loads or fails.
            Picasso.with(mContext)
                    .load(prevFile)
                    .resize(200, 0)
                    .placeholder(R.drawable.loading_icon)
                    .noFade()
                    .into(userImageView, new Callback() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onError() {
                            // Reached when the cached PNG is missing or unreadable; the remote
                            // image is then loaded into a Target instead of the view, so the
                            // bitmap can be saved as well as shown.
                            Picasso.with(mContext)
                                    .load(obj.getUserImageUri())
                                    .resize(200, 0)
                                    .placeholder(R.drawable.loading_icon)
                                    .noFade()
                                    .into(remoteTarget = new Target() {
                                        @Override
                                        public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                                            userImageView.setImageBitmap(bitmap);
                                            // Writes the bitmap under the same name the local load
                                            // reads, user_<id>_image.png, so the next bind of this
                                            // user hits the local file.
                                            FilesMkdir.mkdirsImagePathFile(bitmap, Constant.USER_FOLDER_PATH, "user_" + obj.getId() + "_image.png");
                                        }

                                        @Override
                                        public void onBitmapFailed(final Drawable errorDrawable) {

                                        }

                                        @Override
                                        public void onPrepareLoad(final Drawable placeHolderDrawable) {

                                        }
                                    });
                        }
                    });

            chatContentView = (TextView) view.findViewById(R.id.chatUserMessage);
            userNameView = (TextView) view.findViewById(R.id.chatUserName);
            chatTimeView = (TextView) view.findViewById(R.id.chatUserChatTime);
            chatContentView.setText(obj.getText());
            userNameView.setText(obj.getName());
            chatTimeView.setText(obj.getTime());
            baseLinear = (LinearLayout)view.findViewById(R.id.baseLinear);
            // An update status of exactly 1 gets the comm_new highlight color; every other value
            // gets white.
            if (obj.getUpdateStatus() == 1) {
                baseLinear.setBackgroundColor(mContext.getResources().getColor(R.color.comm_new));
            } else {
                baseLinear.setBackgroundColor(mContext.getResources().getColor(android.R.color.white));
            }
            setItemLayout(baseLinear);
        }

        public void updateView(final ChatObject obj, int position, View v) {
            // Cancels the remote load started for the row's previous entry, so a late bitmap
            // cannot be drawn on, or saved for, the wrong user after the row is reused.
            if (remoteTarget != null) {
                Picasso.with(mContext).cancelRequest(remoteTarget);
            }
            view = v;
            userImageView = (CircleImageView) v.findViewById(R.id.chatUserImage);
            if(StaticVarRestore.screenHeight == -1){
                BitmapUtils.getGridItemSize(mContext);
            }

            // Goes to the same local file path that the Picasso load below reads.
            GetRecyclableBitmap.img_catch(mContext,Uri.parse("file://" + Constant.USER_FOLDER_PATH + "user_" + obj.getId() + "_image.png"));
            Uri prevFile = Uri.parse("file://" + Constant.USER_FOLDER_PATH + "user_" + obj.getId() + "_image.png");
            Picasso.with(mContext)
                    .load(prevFile)
                    .resize(200, 0)
                    .placeholder(R.drawable.loading_icon)
                    .noFade()
                    .into(userImageView, new Callback() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onError() {
                            Picasso.with(mContext)
                                    .load(obj.getUserImageUri())
                                    .resize(200, 0)
                                    .placeholder(R.drawable.loading_icon)
                                    .noFade()
                                    .into(remoteTarget = new Target() {
                                        @Override
                                        public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                                            userImageView.setImageBitmap(bitmap);
                                            FilesMkdir.mkdirsImagePathFile(bitmap, Constant.USER_FOLDER_PATH, "user_" + obj.getId() + "_image.png");
                                        }

                                        @Override
                                        public void onBitmapFailed(final Drawable errorDrawable) {

                                        }

                                        @Override
                                        public void onPrepareLoad(final Drawable placeHolderDrawable) {

                                        }
                                    });
                        }
                    });

            chatContentView = (TextView) view.findViewById(R.id.chatUserMessage);
            userNameView = (TextView) view.findViewById(R.id.chatUserName);
            chatTimeView = (TextView) view.findViewById(R.id.chatUserChatTime);
            chatContentView.setText(obj.getText());
            userNameView.setText(obj.getName());
            chatTimeView.setText(obj.getTime());

            baseLinear = (LinearLayout)view.findViewById(R.id.baseLinear);
            if (obj.getUpdateStatus() == 1) {
                baseLinear.setBackgroundColor(mContext.getResources().getColor(R.color.comm_new));
            } else {
                baseLinear.setBackgroundColor(mContext.getResources().getColor(android.R.color.white));
            }
        }

        /**
         * Sets the row height to two ninths of the screen width, for example 1080 * 2 / 9 = 240
         * pixels; the width matches the parent.
         */
        private void setItemLayout(View view){
            if(StaticVarRestore.screenHeight == -1){
                BitmapUtils.getGridItemSize(mContext);
            }

            view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    StaticVarRestore.screenWidth * 2 / 9));
        }
    }
}
