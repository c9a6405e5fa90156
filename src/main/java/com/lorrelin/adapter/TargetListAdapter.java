/*
 * Lists stage entries in a ListView, showing only those whose getIsShowing() is true and
 * highlighting one selected row. targetList holds every entry, and filterShowingList rebuilds
 * displayList from it. getCount, getView and setSelected all work on displayList indices. Each row
 * shows the stage name and an icon chosen from clear state, AR flag and selection. When showAr is
 * false, the icon comes from answer state, clear state and selection instead. Row height is
 * computed from the screen height kept in StaticVarRestore.
 */
package com.lorrelin.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrelin.R;
import com.lorrelin.bitmap.BitmapUtils;
import com.lorrelin.bitmap.GetRecyclableBitmap;
import com.lorrelin.object.StagePlayObject;
import com.lorrelin.utility.StaticVarRestore;

import java.util.ArrayList;

public class TargetListAdapter extends BaseAdapter {
    private LayoutInflater inflator;
    ArrayList<StagePlayObject> targetList;
    ArrayList<StagePlayObject> displayList;//for filter showing flow

    private Context mContext;
    /**
     * Index into displayList of the highlighted row, or -1 for none.
     */
    int selected = -1;
    int orientation;
    boolean showAr = true;

    public TargetListAdapter(Context context, ArrayList<StagePlayObject> targetList) {
        mContext = context;
        inflator = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.targetList = targetList;
        displayList = new ArrayList<>();
        displayList.addAll(targetList);//copy for filling
        selected = -1;
        orientation = context.getResources().getConfiguration().orientation;
        //for filter showing flow
        filterShowingList();
    }

    public TargetListAdapter(Context context, ArrayList<StagePlayObject> targetList, boolean showAr) {
        this(context, targetList);
        this.showAr = showAr;
    }

    @Override
    public int getCount() {
        return displayList.size();
    }

    public ArrayList<StagePlayObject> getList() {
        return displayList;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not the entry; callers get entries through getList().
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public int getSelected() {
        return selected;
    }

    /**
     * Matches on stage id, not index: the row whose getStageId equals stageId becomes selected,
     * and the last match wins if ids repeat. With no match, selected keeps its old value.
     */
    public void setSelected(int stageId) {
        if (stageId == -1) {
            selected = -1;
            notifyDataSetChanged();
        } else {
            for (StagePlayObject obj : displayList) {
                if (obj.getStageId() == stageId) {
                    selected = displayList.indexOf(obj);
                    notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MainListHolder holder;
        if (convertView == null) {
            holder = new MainListHolder();
            // The layout is chosen only when a row is first inflated: a positive indoor value
            // gives view_targetlist_item, otherwise the wide variant. Recycled rows keep whichever
            // layout they were built with.
            if (StaticVarRestore.gamePlayO.getIndoor() > 0) {
                convertView = inflator.inflate(R.layout.view_targetlist_item, null);
                holder.baseLinear = (LinearLayout) convertView.findViewById(R.id.baseLinear);
            } else {
                convertView = inflator.inflate(R.layout.view_targetlist_item_wide, null);

                holder.baseLinear = (LinearLayout) convertView.findViewById(R.id.baseLinear);
            }
            holder.name = (TextView) convertView.findViewById(R.id.mapSummaryBar);
            holder.image = (ImageView) convertView.findViewById(R.id.targetSpotTypeIcon);
            convertView.setTag(holder);
        } else {
            holder = (MainListHolder) convertView.getTag();
        }
        holder.name.setText(displayList.get(position).getStageName());
        boolean isStgClear = displayList.get(position).getStageFinish();

        if (showAr) {
            boolean isArStg = displayList.get(position).getStageRecognitionCheck();

            //default
            if (isStgClear) {
                int iconId = R.drawable.map_location_done_icon;
                if (isArStg && showAr) {
                    iconId = R.drawable.map_location_ar_done_icon;
                }
                holder.image.setImageBitmap(GetRecyclableBitmap.img_catch(mContext, iconId));
            } else {
                int iconId = R.drawable.map_location_icon;
                if (isArStg && showAr) {
                    iconId = R.drawable.map_location_ar_icon;
                }
                holder.image.setImageBitmap(GetRecyclableBitmap.img_catch(mContext, iconId));
            }

            // A selected row turns orange, and its icon is replaced by a chosen icon that reflects
            // only clear state, dropping the AR variant.
            if (selected == position) {
                //set stage name to orange
                holder.name.setTextColor(mContext.getResources().getColor(R.color.orange));

                //set icon to selected
                if (isStgClear) {
                    holder.image.setImageBitmap(GetRecyclableBitmap.img_catch(mContext, R.drawable.map_location_chosen_done_icon));
                } else {
                    holder.image.setImageBitmap(GetRecyclableBitmap.img_catch(mContext, R.drawable.map_location_chosen_icon));
                }
            } else {
                // Unselected rows must reset the color, because a recycled view may still carry
                // the orange.
                holder.name.setTextColor(mContext.getResources().getColor(R.color.gray6));
            }
        } else {
            boolean isAnswe = displayList.get(position).getTmAnswerStatus();

            // Answered status outranks clear state: answered gives the stage marker, otherwise an
            // uncleared stage gives the unknown marker, otherwise the cleared marker. Selection
            // picks between the chosen and normal sets.
            if (selected == position) {
                int icon = R.drawable.marker_stagecleared_chosen;
                if (isAnswe) {
                    icon = R.drawable.marker_stage_chosen;
                } else if (!isStgClear) {
                    icon = R.drawable.marker_stageunknown_chosen;
                }
                holder.image.setImageBitmap(GetRecyclableBitmap.img_catch(mContext, icon));

            } else {
                int icon = R.drawable.marker_stagecleared_normal;
                if (isAnswe) {
                    icon = R.drawable.marker_stage_normal;
                } else if (!isStgClear) {
                    icon = R.drawable.marker_stageunknown_normal;
                }
                holder.image.setImageBitmap(GetRecyclableBitmap.img_catch(mContext, icon));
            }
        }
        setItemLayout(holder.baseLinear);
        return convertView;
    }

    private void setItemLayout(View convertView) {
        // getGridItemSize is called first when either stored screen dimension is still -1.
        if (StaticVarRestore.screenWidth == -1 || StaticVarRestore.screenHeight == -1) {
            BitmapUtils.getGridItemSize(mContext);
        }
        int screenH = StaticVarRestore.screenHeight;
        // Height is screenH * 7 / 96 * 80 / 85 with integer division at each step; for a height of
        // 1920 that is 13440 / 96 = 140, then 11200 / 85 = 131 pixels.
        convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, screenH * 7 / 96 * 80 / 85));
    }

    public void applyOrientationChanged(int orientation) {
        // Only stores the new value and asks the list to redraw its rows.
        this.orientation = orientation;
        notifyDataSetChanged();
    }

    public void filterShowingList() {
        // Rebuilds from the full list each time, so entries whose showing flag changed are picked
        // up; selected is not adjusted and still holds its previous index.
        this.displayList.clear();
        for (StagePlayObject obj : targetList) {
            if (obj.getIsShowing()) {
                this.displayList.add(obj);
            }
        }
        notifyDataSetChanged();
    }

    class MainListHolder {
        private LinearLayout baseLinear;
        private TextView name;
        private ImageView image;
    }
}
