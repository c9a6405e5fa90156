/*
 * Shows a pageable list of ArGame entries in a RecyclerView and asks for the next page when the
 * last row of a full page of 12 is bound. The owner supplies a click listener and a batch
 * listener. After a batch request, only setData or updateData turn paging back on.
 */
package com.lorrelin.v2.user;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrelin.R;
import com.lorrelin.object.ArGame;

import java.util.ArrayList;
import java.util.List;

public class GuideHistoryAdapter
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    final String TAG = "GuideHistoryAdapter";

    Context mContext;
    private ArrayList<ArGame> mItemList;
    private final OnItemClickListener clickListener;
    private final OnItemBatchListener batchListener;
    /**
     * Prevents requesting the same page twice: it is cleared when a request goes out and set again
     * by setData or updateData.
     */
    boolean batchAvailable;

    public GuideHistoryAdapter(ArrayList<ArGame> itemList, Context context, OnItemClickListener listener, OnItemBatchListener batch) {

        if (itemList == null) mItemList = new ArrayList<>();
        else mItemList = itemList;
        mContext = context;
        clickListener = listener;
        batchListener = batch;
        batchAvailable = true;
        // Stable ids come from getItemId, which returns each game's id.
        setHasStableIds(true);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_guide_history_recycler, parent, false);
        return GuideHistoryViewHolder.newInstance(view, mContext);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        GuideHistoryViewHolder guideHolder = (GuideHistoryViewHolder) holder;

        ArGame quiz = mItemList.get(position);
        guideHolder.updateViews(quiz, mContext);
        guideHolder.bind(quiz, clickListener);

        // request the next batch when the last item of a full batch of 12 is shown
        if (batchAvailable && batchListener != null && position == mItemList.size() - 1) {
            // A size that is not a multiple of 12 means the last page was short, so nothing more
            // is requested: with 24 rows, binding position 23 triggers a request, while 20 rows
            // never do. The flag is cleared before the call so that rebinding the same row does
            // not request again.
            if (mItemList.size() > 0 && (mItemList.size() % 12) == 0) {
                setBatchAvailable(false);
                batchListener.onItemBatch(GuideHistoryAdapter.this);
            }
        }
    }

    @Override
    public int getItemCount() {

        return mItemList == null ? 0 : mItemList.size();
    }

    @Override
    public long getItemId(int position) {

        return mItemList == null ? -1 : mItemList.get(position).id;
    }

    /**
     * Calls the batch listener whatever the state of batchAvailable.
     */
    public void batchUpdate() {

        if (batchListener != null) {
            batchListener.onItemBatch(GuideHistoryAdapter.this);
        }
    }

    public void setData(List list) {

        // setData stores a copy of the given list, while updateData appends in place, so pages
        // added before any setData also go into the list the caller passed to the constructor.
        if (mItemList != null) mItemList = new ArrayList<>(list);
        else mItemList = new ArrayList<>();
        notifyDataSetChanged();
        setBatchAvailable(true);
    }

    public void updateData(List list) {

        if (mItemList != null) mItemList.addAll(list);
        else mItemList = new ArrayList<>();
        notifyDataSetChanged();
        setBatchAvailable(true);
    }

    public void setBatchAvailable(boolean b) {

        batchAvailable = b;
    }

    public interface OnItemClickListener {
        void onItemClick(ArGame item);
    }

    public interface OnItemBatchListener {
        void onItemBatch(GuideHistoryAdapter adapter);
    }
}
