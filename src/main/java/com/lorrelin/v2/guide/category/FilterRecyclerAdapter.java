/*
 * Shows filter items as a flat list in which parent rows can hide their children. The full list is
 * kept in mItemList. displayHandle derives displayList from it by dropping the children of
 * collapsed parents, and positions index into displayList. FilterViewHolder reports taps on a row
 * and taps on its arrow icon to two separate listeners. A change to an item's expand flag shows
 * only after setData rebuilds displayList.
 */
package com.lorrelin.v2.guide.category;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrelin.R;

import java.util.ArrayList;
import java.util.List;

public class FilterRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    final String TAG = FilterRecyclerAdapter.class.getSimpleName();
    private ArrayList<Type> mItemList, displayList;
    private final OnItemClickListener clickListener;
    private final OnItemClickListener expandListener;
    Context mContext;

    // Provide a suitable constructor (depends on the kind of dataset)
    public FilterRecyclerAdapter(ArrayList<Type> itemList, Context context, OnItemClickListener clickListener, OnItemClickListener expandListener) {
        if(itemList == null) {
            this.mItemList = new ArrayList<>();
        }else {
            this.mItemList = itemList;
        }
        this.mContext = context;
        this.clickListener = clickListener;
        this.expandListener = expandListener;
        displayHandle();
    }

    // Create new views (invoked by the layout manager)
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_type_filter, parent, false);
        return FilterViewHolder.newInstance(v, mContext);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FilterViewHolder viewHolder = (FilterViewHolder) holder;
        Type item = displayList.get(position);
        // Parent rows show the arrow icon only if an expand listener was given.
        viewHolder.updateViews(item, expandListener != null);
        // Listeners are set again on each bind, so a recycled row reports the item it shows now.
        viewHolder.bind(item, clickListener);
        viewHolder.bindExpand(item, expandListener);
    }

    @Override
    public int getItemCount() {
        return displayList == null ? 0 : displayList.size();
    }

    @Override
    public long getItemId(int position) {
        return displayList == null ? -1 : displayList.get(position).getId();
    }

    public interface OnItemClickListener {
        void onItemClick(Type item);
    }

    /**
     * Unlike the constructor, this copies the given list, so later changes to the caller's list
     * don't reach the adapter.
     */
    public void setData(List itemList) {
        if(itemList != null) {
            mItemList = new ArrayList<>(itemList);
        }else {
            mItemList = new ArrayList<>();
        }
        displayHandle();
        notifyDataSetChanged();
    }

    public ArrayList<Type> getmItemList() {
        return mItemList;
    }

    /**
     * For example, a collapsed parent with id 3 removes each non-parent item whose parent id is 3.
     * Parents always stay. No item class shown overrides equals, so remove drops that exact
     * instance.
     */
    private void displayHandle() {
        displayList = new ArrayList<>(mItemList);
        for (Type item : mItemList) {
            if(item.isParent() && !item.isExpand()) {
                ArrayList<Type> toRemove = new ArrayList<>();
                for (Type type : displayList) {
                    if(type.getParentId() == item.getId() && !type.isParent()) {
                        toRemove.add(type);
                    }
                }
                for (Type type : toRemove) {
                    displayList.remove(type);
                }
            }
        }
        notifyDataSetChanged();
    }
}
