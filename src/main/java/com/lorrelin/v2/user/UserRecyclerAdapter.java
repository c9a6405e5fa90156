/*
 * Adapts a list of UserObject items to a RecyclerView and asks for more data in batches of 12.
 * When the last row of a list whose size is a non-zero multiple of 12 is bound, batching is
 * switched off and the batch listener is called; the owner then adds the new page with updateData,
 * which switches batching back on, or leaves it off when nothing more comes. Each row is a
 * UserViewHolder that shows the user and reports taps to the click listener.
 */
package com.lorrelin.v2.user;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrelin.R;
import com.lorrelin.object.UserObject;

import java.util.ArrayList;
import java.util.List;

public class UserRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    final String TAG = "UserRecyclerAdapter";
    private ArrayList<UserObject> mItemList;
    private final OnItemClickListener clickListener;
    private final OnItemBatchListener batchListener;
    Context mContext;

    /**
     * Guards against duplicate batch requests: false from the moment a batch is requested until
     * setData or updateData delivers data.
     */
    boolean batchAvailable;

    public interface OnItemClickListener {
        void onItemClick(UserObject item);
    }

    public interface OnItemBatchListener {
        void onItemBatch(UserRecyclerAdapter recyclerAdapter);
    }

    public UserRecyclerAdapter(ArrayList<UserObject> itemList, Context context, OnItemClickListener clickListener, OnItemBatchListener batchListener) {
        if(itemList == null) {
            mItemList = new ArrayList<>();
        } else {
            mItemList = itemList;
        }
        this.mContext = context;
        this.clickListener = clickListener;
        this.batchListener = batchListener;

        batchAvailable = true;

        // Stable ids come from getItemId, which uses each user's id, so the same user should not
        // appear twice in the list.
        setHasStableIds(true);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return UserViewHolder.newInstance(
            LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_user_recycler, parent, false), mContext);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        UserViewHolder holder = (UserViewHolder) viewHolder;
        UserObject data = mItemList.get(position);

        holder.updateViews(data, mContext);
        holder.bind(data, clickListener);

        // request the next batch of 12 when the last item of a full batch is shown
        if(batchAvailable && batchListener != null && position == mItemList.size() - 1) {
            if(mItemList.size() > 0 && mItemList.size() % 12 == 0) {
                setBatchAvailable(false);
                batchListener.onItemBatch(UserRecyclerAdapter.this);
            }
        }
    }

    @Override
    public int getItemCount() {
        if(mItemList == null)
            return 0;
        return mItemList.size();
    }

    @Override
    public long getItemId(int position) {
        return mItemList == null ? -1 : mItemList.get(position).getUserId();
    }

    /**
     * Requests a batch unconditionally, ignoring batchAvailable and the list size.
     */
    public void batchUpdate() {
        if(batchListener != null) {
            batchListener.onItemBatch(UserRecyclerAdapter.this);
        }
    }

    /**
     * Replaces the contents with a copy of the given list; the caller's list is not kept.
     */
    public void setData(List list) {
        if(mItemList != null) {
            mItemList = new ArrayList<>(list);
        } else {
            mItemList = new ArrayList<>();
        }
        notifyDataSetChanged();

        setBatchAvailable(true);
    }

    /**
     * Appends to the current list, so the order is earlier batches followed by the new one.
     */
    public void updateData(List list) {
        if(mItemList != null) {
            mItemList.addAll(list);
        } else {
            mItemList = new ArrayList<>();
        }
        notifyDataSetChanged();

        setBatchAvailable(true);
    }

    public void setBatchAvailable(boolean data) {
        batchAvailable = data;
    }
}
