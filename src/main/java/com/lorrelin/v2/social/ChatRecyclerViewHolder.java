/*
 * Holds and fills one chat row: the avatar, the message text, the sender name, the time and a
 * background colour that marks new entries. The adapter creates holders through newInstance, then
 * calls updateViews and bind on every bind. The avatar is read first from a cached PNG under
 * Constant.USER_FOLDER_PATH. If that fails, it is fetched from the object's remote URI and written
 * back to the same file, so later binds find it locally.
 */
package com.lorrelin.v2.social;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrelin.R;
import com.lorrelin.bitmap.BitmapUtils;
import com.lorrelin.file.FilesMkdir;
import com.lorrelin.object.ChatObject;
import com.lorrelin.utility.Constant;
import com.lorrelin.utility.StaticVarRestore;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import de.hdodenhof.circleimageview.CircleImageView;

class ChatRecyclerViewHolder extends RecyclerView.ViewHolder {

    View view;
    CircleImageView userImageView;
    TextView chatContentView;
    TextView userNameView;
    TextView chatTimeView;
    LinearLayout baseLinear;
    final String TAG = "RecyclerGuideViewHolder";
    /**
     * Strong reference to the current fallback Target, since Picasso holds Targets only weakly. It
     * also tells the target which request is still current for this recycled holder.
     */
    Target avatarTarget;

    public ChatRecyclerViewHolder(final View v, Context mContext) {
        super(v);
        view = v;
        userImageView = (CircleImageView) view.findViewById(R.id.chatUserImage);
        if (StaticVarRestore.screenHeight == -1) {
            BitmapUtils.getGridItemSize(mContext);
        }
        chatContentView = (TextView) view.findViewById(R.id.chatUserMessage);
        userNameView = (TextView) view.findViewById(R.id.chatUserName);
        chatTimeView = (TextView) view.findViewById(R.id.chatUserChatTime);
        baseLinear = (LinearLayout) view.findViewById(R.id.baseLinear);
        setItemLayout(mContext, baseLinear);
    }

    private void setItemLayout(Context mContext, View view) {
        if (StaticVarRestore.screenHeight == -1) {
            BitmapUtils.getGridItemSize(mContext);
        }
        // Row height is two ninths of StaticVarRestore.screenWidth, so a width of 1080 px gives
        // 240 px. The getGridItemSize call above runs first whenever screenHeight still holds -1.
        AbsListView.LayoutParams paramsArt = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, StaticVarRestore.screenWidth*2/9);
        view.setLayoutParams(paramsArt);
    }

    public void updateViews(final ChatObject obj, final Context mContext) {
        // Clearing the target first means any fallback load still pending from an earlier bind
        // fails the avatarTarget == this test, so it cannot paint over this row's avatar.
        avatarTarget = null;
        // Try the locally cached image first, fall back to the remote one and cache it
        Uri uri = Uri.parse("file://" + Constant.USER_FOLDER_PATH +"user_"+obj.getId() +"_image.png");
        Picasso.with(mContext)
                .load(uri)
                .resize(200, 0)
                .placeholder(R.drawable.loading_icon)
                .noFade()
                .into(userImageView, new Callback(){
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
                                .into(avatarTarget = new Target(){
                                    @Override
                                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                        if (avatarTarget == this) {
                                            userImageView.setImageBitmap(bitmap);
                                        }
                                        // The bitmap is saved even when this target is stale,
                                        // because it still belongs to obj's id.
                                        FilesMkdir.mkdirsImagePathFile(bitmap, Constant.USER_FOLDER_PATH,"user_"+obj.getId() +"_image.png");
                                    }
                                    @Override
                                    public void onBitmapFailed(Drawable errorDrawable) {
                                    }
                                    @Override
                                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                                    }
                                });
                    }
                });

        chatContentView.setText(obj.getText());
        userNameView.setText(obj.getName());
        chatTimeView.setText(obj.getTime());
        // An updateStatus of 1 gets the comm_new colour, and every other value resets to white, so
        // a recycled row never keeps an old highlight.
        if (obj.getUpdateStatus() == 1){
            baseLinear.setBackgroundColor(mContext.getResources().getColor(R.color.comm_new));
        }else {
            baseLinear.setBackgroundColor(mContext.getResources().getColor(android.R.color.white));
        }
    }

    public static ChatRecyclerViewHolder newInstance(View parent, Context mContext) {
        ChatRecyclerViewHolder chatRecyclerViewHolder = new ChatRecyclerViewHolder(parent, mContext);
        return chatRecyclerViewHolder;
    }

    /**
     * Rebinds the click each time, so a recycled row reports the object it now shows. A null
     * listener makes clicks do nothing.
     */
    public void bind(final ChatObject chatObject, final ChatRecyclerAdapter.OnItemClickListener listener) {
        baseLinear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onItemClick(chatObject);
                }
            }
        });
    }
}
