package com.lorrelin.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrelin.R;
import com.lorrelin.object.ChatObject;
import com.lorrelin.social.ChatActivity;
import com.lorrelin.utility.StaticVarRestore;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

/**
 * Messages of one conversation. The shared list holds the newest message first, as the server
 * pages come (each later page holds older messages and is appended); the list view shows them
 * the other way round, oldest at the top and newest at the bottom. Showing the top row asks
 * ChatActivity for the next, older page. The user's own messages (direction 0) are set on the
 * right side, with the signed-in user's nickname. Tapping a sender's picture opens that user
 * through the listener.
 */
public class ChatAdapter extends BaseAdapter {
    /**
     * Rows per server page: a list of at least batch * BATCH_SIZE rows means the pages so far
     * were full and another may follow.
     */
    private static final int BATCH_SIZE = 6;

    private final Context mContext;
    private final LayoutInflater mInflater;
    private final ArrayList<ChatObject> mList;
    private final ChatActivity.UserInfoListener userInfoListener;

    public ChatAdapter(Context context, ArrayList<ChatObject> list, ChatActivity.UserInfoListener userInfoListener) {
        this.mContext = context;
        this.mList = list;
        this.userInfoListener = userInfoListener;
        this.mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mList == null ? 0 : mList.size();
    }

    /**
     * The message shown at a list position (0 is the oldest shown).
     */
    @Override
    public ChatObject getItem(int position) {
        return mList.get(mList.size() - 1 - position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public String getMsg(int position) {
        return getItem(position).getText();
    }

    /**
     * Adds the newest message; it shows at the bottom.
     */
    public void addItem(ChatObject object) {
        mList.add(0, object);
        notifyDataSetChanged();
    }

    /**
     * Removes the newest message, the one addItem added last.
     */
    public void dropFirstItem() {
        if (mList != null && mList.size() > 0) {
            mList.remove(0);
            notifyDataSetChanged();
        }
    }

    public boolean isBatch(int batchCurrent) {
        return mList != null && mList.size() > 0 && mList.size() >= batchCurrent * BATCH_SIZE;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = mInflater.inflate(R.layout.chat_list_item, parent, false);
        }
        final ChatObject obj = getItem(position);

        LinearLayout baseLinear = (LinearLayout) view.findViewById(R.id.baseLinear);
        CircleImageView userImageView = (CircleImageView) view.findViewById(R.id.chatUserImage);
        TextView chatContentView = (TextView) view.findViewById(R.id.chatUserMessage);
        TextView userNameView = (TextView) view.findViewById(R.id.chatUserName);
        TextView chatTimeView = (TextView) view.findViewById(R.id.chatUserChatTime);

        boolean own = obj.getDirection() == 0;
        int side = own ? Gravity.RIGHT : Gravity.LEFT;
        baseLinear.setGravity(side);
        chatContentView.setGravity(side);
        userNameView.setGravity(side);
        chatTimeView.setGravity(side);

        chatContentView.setText(obj.getText());
        userNameView.setText(own && StaticVarRestore.userO != null ? StaticVarRestore.userO.getUserName() : obj.getName());
        chatTimeView.setText(obj.getTime());

        String image = obj.getUserImageUri();
        if (own && StaticVarRestore.userO != null
                && (image == null || image.contains("null_string"))) {
            image = StaticVarRestore.userO.getUserImageUri();
        }
        if (image != null && image.length() > 0 && !image.contains("null_string")) {
            Picasso.with(mContext)
                    .load(image)
                    .resize(200, 0)
                    .placeholder(R.drawable.loading_icon)
                    .noFade()
                    .into(userImageView);
        } else {
            userImageView.setImageResource(R.drawable.loading_icon);
        }
        userImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (userInfoListener != null) userInfoListener.onUserClick(obj.getId());
            }
        });

        // The oldest row coming into view asks for the page before it.
        if (position == 0) {
            ChatActivity.getChatDataBatch(mContext);
        }
        return view;
    }
}
