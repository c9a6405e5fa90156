/*
 * Feeds a RecyclerView list of Notification rows and asks for more in pages of 12. Each bind fills
 * a NotificationRecyclerViewHolder and wires its click. Binding the last row of a list whose size
 * is a multiple of 12 calls OnItemBatchListener once, and batching stays off until setData or
 * updateData delivers rows. Stable ids come from Notification.getId.
 */
package com.lorrelin.v2.social;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrelin.R;

import java.util.ArrayList;
import java.util.List;

public class NotificationRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    private ArrayList<Notification> mItemList;
    Context mContext;
    final String TAG = "NotificationRecyclerAdapter";
    private final OnItemClickListener clickListener;
    private final OnItemBatchListener batchListener;
    /**
     * Cleared when a page request fires and set again by setData and updateData, so only one
     * request is outstanding at a time.
     */
    boolean batchAvailable;

    public NotificationRecyclerAdapter(ArrayList<Notification> itemList, Context mContext, OnItemClickListener clickListener,  OnItemBatchListener batchListener){
        if(itemList == null){
            this.mItemList = new ArrayList<>();
        }else{
            // A non-null list is kept by reference, and updateData later appends into that same
            // list.
            this.mItemList = itemList;
        }
        this.mContext = mContext;
        this.clickListener = clickListener;
        this.batchListener = batchListener;
        this.batchAvailable = true;
        // RecyclerView then matches rows across notifyDataSetChanged by getItemId, so notification
        // ids must not repeat within the list.
        setHasStableIds(true);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return NotificationRecyclerViewHolder.newInstance(LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_notification_item, parent, false),mContext);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        NotificationRecyclerViewHolder holder = (NotificationRecyclerViewHolder) viewHolder;
        Notification object = mItemList.get(position);
        holder.updateViews(object, mContext);
        holder.bind(object, clickListener);
        // Request the next page once the last item of a full batch is shown
        if (this.batchAvailable && batchListener != null && position == mItemList.size() - 1 && mItemList.size() > 0 && mItemList.size() % 12 == 0) {
            // For example, 36 rows fire when position 35 is bound, since 36 % 12 == 0, while 30
            // rows never fire. The flag is cleared before the call so rebinding the last row
            // cannot request twice.
            setBatchAvailable(false);
            batchListener.onItemBatch(this);
        }

    }

    @Override
    public int getItemCount() {
        return mItemList == null? 0 : mItemList.size();
    }

    @Override
    public long getItemId(int position) {
        return mItemList == null? -1 :  mItemList.get(position).getId();
    }

    public interface OnItemClickListener {
        void onItemClick(Notification currentItem);
    }

    public interface OnItemBatchListener {
        void onItemBatch(NotificationRecyclerAdapter notificationRecyclerAdapter);
    }

    /**
     * Requests a page unconditionally, without checking or changing batchAvailable.
     */
    public void batchUpdate() {
        if (batchListener != null) {
            batchListener.onItemBatch(this);
        }
    }

    // Set data for the RecyclerView
    public void setData(List data) {
        if (mItemList != null) {
            // Replaces the rows with a copy of data.
            mItemList = new ArrayList<>(data);
        } else {
            mItemList = new ArrayList<>();
        }
        notifyDataSetChanged();
        setBatchAvailable(true);
    }

    // Update data for the RecyclerView
    public void updateData(List data) {
        if (mItemList != null) {
            mItemList.addAll(data);
        } else {
            mItemList = new ArrayList<>();
        }
        notifyDataSetChanged();
        setBatchAvailable(true);
    }

    public void setBatchAvailable(boolean batchAvailable) {
        this.batchAvailable = batchAvailable;
    }
}
