/*
 * Feeds a RecyclerView grid of GalleryObject pictures, binding each item to a GalleryViewHolder
 * that loads its picture and routes taps and long presses to the listeners given in the
 * constructor. setData replaces the list with a copy, updateData appends to it, and both redraw
 * every row. Selection is stored on the GalleryObjects themselves, so getSelectionList and
 * clearSelection work by walking the list. The holderRecyclable flag is passed to each holder on
 * bind and decides whether pictures are reloaded every time.
 */
package com.lorrelin.v2.game;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrelin.R;
import com.lorrelin.object.GalleryObject;

import java.util.ArrayList;
import java.util.List;

public class GalleryRecyclerAdapter
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    final String TAG = "GalleryRecyclerAdapter";
    /**
     * The constructor stores the caller's list itself, not a copy, and turns a null argument into
     * an empty list.
     */
    private ArrayList<GalleryObject> mItemList;
    Context mContext;
    private final OnItemClickListener clickListener;
    private final OnItemLongClickListener longClickListener;
    private final OnItemBatchListener batchListener;

    boolean batchAvailable;

    /**
     * When true, every bind reloads the picture; when false, a holder keeps a picture whose file
     * path has not changed.
     */
    boolean holderRecyclable;

    public GalleryRecyclerAdapter(ArrayList<GalleryObject> mItemList, Context mContext,
            OnItemClickListener clickListener, OnItemLongClickListener longClickListener,
                                  OnItemBatchListener batchListener) {
        if (mItemList == null) {
            this.mItemList = new ArrayList<>();
        } else {
            this.mItemList = mItemList;
        }
        this.mContext = mContext;
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        this.batchListener = batchListener;

        this.batchAvailable = true;
        this.holderRecyclable = true;

        /* Item ids are stable (see getItemId). */
        setHasStableIds(true);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        /* Inflate view and create a ViewHolder that uses the newly inflated view as a
         * parameter. */
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_gallery_recycler,
                parent, false);

        /* Pass the inflated view and the context to the view holder. */
        return GalleryViewHolder.newInstance(view, mContext);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates GalleryViewHolder instances.
        GalleryViewHolder recyclerHolder = (GalleryViewHolder) holder;

        /* Get the data at the holder's position in the dataset and use it to populate the holder. */
        final GalleryObject galleryObject = mItemList.get(holder.getAdapterPosition());

        // updateViews runs before bind, so the picture and selection mark are current before the
        // new listeners for this item are attached.
        recyclerHolder.updateViews(galleryObject, mContext, holderRecyclable);
        recyclerHolder.bind(galleryObject, clickListener, longClickListener);
    }

    @Override
    public int getItemCount() {
        if (mItemList != null) {
            return mItemList.size();
        } else {
            return 0;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Each position gets its own view type, so RecyclerView reuses a holder only for the same
        // position it showed before.
        return position;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it names a slot rather than a particular item.
        return position;
    }

    /**
     * Passes this adapter to the batch listener, and does nothing when none was given.
     */
    public void batchUpdate() {
        if (batchListener != null) {
            batchListener.onItemBatch(this);
        }
    }

    /**
     * Copies the incoming list, so later changes the caller makes to it do not reach the adapter.
     */
    public void setData(List data) {
        if(mItemList!=null) {
            mItemList = new ArrayList<>(data);
        } else {
            mItemList = new ArrayList<>();
        }
        notifyDataSetChanged();

        setBatchAvailable(true);
    }

    public void updateData(List data) {
        if(mItemList!=null) {
            // Appends in place, so a list that was handed to the constructor grows as well.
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

    public interface OnItemClickListener {
        void onItemClick(GalleryObject galleryObject);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(GalleryObject galleryObject);
    }

    public interface OnItemBatchListener {
        void onItemBatch(GalleryRecyclerAdapter adapter);
    }

    /**
     * Returns null rather than an empty list when nothing is selected, so callers must check for
     * null.
     */
    public ArrayList<GalleryObject> getSelectionList() {
        ArrayList<GalleryObject> selectedList = new ArrayList<>();
        if (mItemList != null) {
            for (GalleryObject galleryObject : mItemList) {
                if (galleryObject.isSelected()) {
                    selectedList.add(galleryObject);
                }
            }
        }
        if (selectedList.size() > 0 ) {
            return selectedList;
        } else {
            return null;
        }
    }

    public void clearSelection() {
        if (mItemList != null) {
            for (GalleryObject galleryObject : mItemList) {
                galleryObject.setSelected(false);
            }
            // Redraws every row so each holder hides its selection mark.
            notifyDataSetChanged();
        }
    }

    public void setHolderRecyclable(boolean recyclable) {
        this.holderRecyclable = recyclable;
    }

}
