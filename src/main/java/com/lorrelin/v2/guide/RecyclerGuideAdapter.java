/*
 * Feeds ArGame items into a RecyclerView, using the view_guide_grid layout and
 * RecyclerGuideViewHolder and passing listType through to each holder. Item ids come from
 * ArGame.id and are declared stable. Paging is a handshake: binding the last item of a list whose
 * size is a multiple of 12 clears batchAvailable and asks the batch listener once. setData or
 * updateData re-enables the request after the next page has been delivered.
 */
package com.lorrelin.v2.guide;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrelin.R;
import com.lorrelin.object.ArGame;

import java.util.ArrayList;
import java.util.List;

public class RecyclerGuideAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    final String TAG="RecyclerGuideAdapter";
    Context mContext;
    int listType;
    /**
     * Until setData is called, this is the very list passed to the constructor, so updateData
     * appends into the caller's list. setData replaces it with a copy.
     */
    private ArrayList<ArGame> mItemList;
    /**
     * Keeps a pending page request from being sent again while rows are rebound.
     */
    boolean batchAvailable;
    private final OnItemClickListener clickListener;
    private final OnItemBatchListener batchListener;

    public interface OnItemClickListener {
        void onItemClick(ArGame gameObj);
    }

    public interface OnItemBatchListener {
        void onItemBatch(RecyclerGuideAdapter adapter);
    }

    public RecyclerGuideAdapter(ArrayList<ArGame> itemList, Context context, OnItemClickListener clickListener, OnItemBatchListener batchListener, int listType) {
        if (itemList == null)
            mItemList = new ArrayList<>();
        else
            mItemList = itemList;
        this.mContext = context;
        this.clickListener = clickListener;
        this.batchListener = batchListener;
        this.listType=listType;
        batchAvailable = true;
        setHasStableIds(true);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return RecyclerGuideViewHolder.newInstance(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.view_guide_grid, viewGroup, false),mContext, listType);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        RecyclerGuideViewHolder mainHolder = (RecyclerGuideViewHolder) holder;
        final ArGame item = mItemList.get(position);

        mainHolder.updateViews(item, mContext);
        mainHolder.bind(item, clickListener);
        // Ask for the next batch once the last item of a full page of 12 is bound.
        if (batchAvailable&&batchListener != null && position==mItemList.size()-1&&mItemList.size()>0&&mItemList.size()%12==0) {
            setBatchAvailable(false);
            batchListener.onItemBatch(RecyclerGuideAdapter.this);
        }
    }

    @Override
    public int getItemCount() {
        return mItemList == null ? 0 : mItemList.size();
    }

    /**
     * Stable ids require each item's ArGame.id to be unique within the list.
     */
    @Override
    public long getItemId(int position) {
        if (mItemList == null)
            return -1;
        else
            return mItemList.get(position).id;
    }

    /**
     * Requests a batch directly, without checking or changing batchAvailable.
     */
    public void batchUpdate() {
        if (batchListener != null) {
            batchListener.onItemBatch(RecyclerGuideAdapter.this);
        }
    }

    /**
     * mItemList is never null after construction, so this always copies itemList; a null itemList
     * throws.
     */
    public void setData(List itemList) {
        if (mItemList != null)
            mItemList = new ArrayList<>(itemList);
        else
            mItemList = new ArrayList<>();

        notifyDataSetChanged();
        setBatchAvailable(true);
    }

    /**
     * Appends a page to the current list; a null itemList throws from addAll.
     */
    public void updateData(List itemList) {
        if (mItemList != null)
            mItemList.addAll(itemList);
        else
            mItemList = new ArrayList<>();

        notifyDataSetChanged();
        // Re-enables paging only after the refreshed list is in place.
        setBatchAvailable(true);
    }

    public void setBatchAvailable(boolean b) {
        batchAvailable = b;
    }
}
