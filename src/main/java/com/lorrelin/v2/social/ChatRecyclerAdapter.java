/*
 * Feeds a RecyclerView list of ChatObject rows and asks for more rows in pages of 12. Each bind
 * fills a ChatRecyclerViewHolder and wires its click to the OnItemClickListener. Binding the last
 * row of a list whose size is a multiple of 12 calls OnItemBatchListener once. Further requests
 * stay blocked until setData or updateData loads rows and turns batching back on.
 */
package com.lorrelin.v2.social;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrelin.R;
import com.lorrelin.object.ChatObject;

import java.util.ArrayList;
import java.util.List;

public class ChatRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    private ArrayList<ChatObject> mItemList;
    Context mContext;
    final String TAG = "ChatRecyclerAdapter";
    private final OnItemClickListener clickListener;
    private final OnItemBatchListener batchListener;
    /**
     * Stops repeat page requests: cleared when a request fires, and set again whenever setData or
     * updateData delivers rows.
     */
    boolean batchAvailable;

    /**
     * A null list becomes an empty one, but a non-null list is kept by reference, so updateData
     * later appends into the caller's own list.
     */
    public ChatRecyclerAdapter(ArrayList<ChatObject> itemList, Context mContext, OnItemClickListener clickListener,  OnItemBatchListener batchListener){
        if(itemList == null){
            this.mItemList = new ArrayList<>();
        }else{
            this.mItemList = itemList;
        }
        this.mContext = mContext;
        this.clickListener = clickListener;
        this.batchListener = batchListener;
        this.batchAvailable = true;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return ChatRecyclerViewHolder.newInstance(LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_list_item, parent, false),mContext);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        ChatRecyclerViewHolder holder = (ChatRecyclerViewHolder) viewHolder;
        ChatObject object = mItemList.get(position);
        holder.updateViews(object, mContext);
        holder.bind(object, clickListener);
        // Request the next page once the last item of a full batch is shown
        if (this.batchAvailable && batchListener != null && position == mItemList.size() - 1 && mItemList.size() > 0 && mItemList.size() % 12 == 0) {
            // For example, with 24 rows, binding position 23 gives 24 % 12 == 0 and fires, while
            // with 20 rows nothing fires. Clearing the flag before the call keeps rebinds of the
            // last row from requesting again.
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
        void onItemClick(ChatObject currentItem);
    }

    public interface OnItemBatchListener {
        void onItemBatch(ChatRecyclerAdapter chatRecyclerAdapter);
    }

    /**
     * Asks for a page directly, without checking or changing the batchAvailable flag.
     */
    public void batchUpdate() {
        if (batchListener != null) {
            batchListener.onItemBatch(this);
        }
    }

    // Set data for the RecyclerView
    public void setData(List data) {
        if (mItemList != null) {
            // Copies into a fresh list, so the adapter no longer shares the caller's list.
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
