/*
 * Supplies square picture cells for a grid. For each position, getView reuses or builds an
 * ImageView, asks Picasso for the ad's stored picture, falls back to its web address on error, and
 * then notes the ad in the record list the first time it is shown. The adapter owns that record
 * list: callers read it with getAdRecordList and begin a new one with resetAdRecordList. Resetting
 * replaces the list instead of clearing it, so a list already handed out keeps its entries. Cell
 * height is worked out from the screen width held in StaticVarRestore.
 */
package com.lorrelin.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lorrelin.R;
import com.lorrelin.bitmap.BitmapUtils;
import com.lorrelin.object.AdObject;
import com.lorrelin.utility.StaticVarRestore;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Grid of ad pictures (two columns in portrait, three otherwise), each taken from its stored
 * file or, failing that, from its address. Every ad shown is noted once, with the time it was
 * first shown, in the record list that the ad view stores as "view" records.
 */
public class AdListViewAdapter extends BaseAdapter {

    private final Context mContext;
    private final ArrayList<AdObject> adList;
    private final int orientation;
    /**
     * Not final because resetAdRecordList swaps in a fresh list; getView's duplicate check runs
     * contains against whichever list is current.
     */
    private ArrayList<AdObject> adRecordList = new ArrayList<>();

    public AdListViewAdapter(Context context, ArrayList<AdObject> adList, int orientation) {
        this.mContext = context;
        this.adList = adList;
        this.orientation = orientation;
    }

    public ArrayList<AdObject> getAdRecordList() {
        return adRecordList;
    }

    public void resetAdRecordList() {
        adRecordList = new ArrayList<>();
    }

    @Override
    public int getCount() {
        // A null ad list gives an empty grid instead of failing.
        return adList == null ? 0 : adList.size();
    }

    @Override
    public Object getItem(int position) {
        return adList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ImageView imageView;
        // Only a recycled ImageView is reused; any other recycled view is replaced by a new one.
        if (convertView instanceof ImageView) {
            imageView = (ImageView) convertView;
        } else {
            imageView = new ImageView(mContext);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Height is set once, when the view is built, so a reused view keeps the size it was
            // created with.
            imageView.setLayoutParams(new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, getItemSize()));
        }

        final AdObject ad = adList.get(position);
        Picasso.with(mContext)
                .load(ad.getImageUri())
                .placeholder(R.drawable.loading_icon)
                .fit()
                .centerCrop()
                .into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError() {
                        // The fallback runs only for a non-empty address; otherwise nothing
                        // further is loaded.
                        if (ad.getImageUrl() != null && ad.getImageUrl().length() > 0) {
                            Picasso.with(mContext).load(ad.getImageUrl()).fit().centerCrop().into(imageView);
                        }
                    }
                });

        // getView runs again whenever a cell scrolls back into view, so this check keeps one
        // record per ad until the next reset, and the record time stays the first showing.
        if (!adRecordList.contains(ad)) {
            // Local time formatted as year-month-day hour:minute:second.
            ad.setRecordTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            adRecordList.add(ad);
        }
        return imageView;
    }

    /**
     * Square cells sharing the screen width by the number of columns.
     */
    private int getItemSize() {
        // -1 marks a width not yet stored; getGridItemSize is called only for what it stores, and
        // its return value is ignored.
        if (StaticVarRestore.screenWidth == -1) {
            BitmapUtils.getGridItemSize(mContext);
        }
        int columns = orientation == Configuration.ORIENTATION_PORTRAIT ? 2 : 3;
        // Integer arithmetic; the margin grows by 15 px per 540 px of width. Example: width 1080
        // in portrait gives 1080/2 - 15*1080/540 = 540 - 30 = 510 px, and 360 - 30 = 330 px with
        // three columns.
        return StaticVarRestore.screenWidth / columns - 15 * StaticVarRestore.screenWidth / 540;
    }
}
