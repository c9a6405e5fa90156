/*
 * A RecyclerView adapter that shows ArGame items with the view_guide_recycler layout and
 * RecyclerGuideListViewHolder. It reports ArGame.id as stable item ids. Loading more works as a
 * one-shot request: when the last row of a list sized at a multiple of 12 is bound, batchAvailable
 * is cleared and the batch listener is called. The flag is turned back on when setData replaces
 * the list or updateData appends to it.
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

public class RecyclerGuideListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    final String TAG="RecyclerGuideListAdapter";
    Context mContext;
    /**
     * Holds the constructor's list by reference, so updateData grows the caller's list; setData
     * swaps in a private copy.
     */
    private ArrayList<ArGame> mItemList;
    /**
     * Stops a second page request while the first is still outstanding.
     */
    boolean batchAvailable;
    private final OnItemClickListener clickListener;
    private final OnItemBatchListener batchListener;

    public interface OnItemClickListener {
        void onItemClick(ArGame gameObj);
    }

    public interface OnItemBatchListener {
        void onItemBatch(RecyclerGuideListAdapter adapter);
    }

    public RecyclerGuideListAdapter(ArrayList<ArGame> itemList, Context context, OnItemClickListener clickListener, OnItemBatchListener batchListener) {
        if (itemList == null)
            mItemList = new ArrayList<>();
        else
            mItemList = itemList;
        this.mContext = context;
        this.clickListener = clickListener;
        this.batchListener = batchListener;
        batchAvailable = true;
        setHasStableIds(true);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return RecyclerGuideListViewHolder.newInstance(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.view_guide_recycler, viewGroup, false),mContext);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        RecyclerGuideListViewHolder mainHolder = (RecyclerGuideListViewHolder) holder;
        final ArGame item = mItemList.get(position);

        mainHolder.updateViews(item, mContext);
        mainHolder.bind(item, clickListener);
        // Ask for the next batch once the last item of a full page of 12 is bound.
        if (batchAvailable&&batchListener != null && position==mItemList.size()-1&&mItemList.size()>0&&mItemList.size()%12==0) {
            setBatchAvailable(false);
            batchListener.onItemBatch(RecyclerGuideListAdapter.this);
        }
    }

    @Override
    public int getItemCount() {
        return mItemList == null ? 0 : mItemList.size();
    }

    /**
     * setHasStableIds(true) depends on these ids being unique across the list.
     */
    @Override
    public long getItemId(int position) {
        if (mItemList == null)
            return -1;
        else
            return mItemList.get(position).id;
    }

    /**
     * Calls the batch listener unconditionally; batchAvailable is neither checked nor cleared.
     */
    public void batchUpdate() {
        if (batchListener != null) {
            batchListener.onItemBatch(RecyclerGuideListAdapter.this);
        }
    }

    /**
     * The copy is always taken, since mItemList is non-null after construction; a null itemList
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
     * Adds a page after the existing items; a null itemList throws from addAll.
     */
    public void updateData(List itemList) {
        if (mItemList != null)
            mItemList.addAll(itemList);
        else
            mItemList = new ArrayList<>();

        notifyDataSetChanged();
        // Paging is re-enabled only once the new items are in place.
        setBatchAvailable(true);
    }

    public void setBatchAvailable(boolean b) {
        batchAvailable = b;
    }
}
