/*
 * Holds one row of the guide list: a fixed-height frame showing an image loaded by Picasso from
 * the game's medium URL, plus the game name. The adapter creates rows through newInstance, then
 * calls updateViews and bind each time a row is bound. As a result, a click always reports the
 * item that was bound most recently.
 */
package com.lorrelin.v2.guide;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrelin.R;
import com.lorrelin.bitmap.BitmapUtils;
import com.lorrelin.object.ArGame;
import com.lorrelin.utility.StaticVarRestore;
import com.squareup.picasso.Picasso;

class RecyclerGuideListViewHolder extends RecyclerView.ViewHolder{
    final String TAG="RecyclerGuideListViewHolder";
    RelativeLayout itemFrame;
    ImageView imageView;
    TextView nameTextView;
    /**
     * Set by updateViews; nothing in this class reads it.
     */
    ArGame guide;

    public RecyclerGuideListViewHolder(final View v, Context mContext) {
        super(v);

        itemFrame = v.findViewById(R.id.itemFrame);
        imageView = v.findViewById(R.id.image);
        nameTextView = v.findViewById(R.id.name);
        setItemLayout(mContext);
    }

    public void updateViews(ArGame mGuide, Context mContext) {
        guide = mGuide;
        Picasso.with(mContext).load(mGuide.urlMedium).into(imageView);
        nameTextView.setText(mGuide.name);
    }

    /**
     * BitmapUtils.getGridItemSize runs only while the shared width still holds -1. The row height
     * is a fixed 75 dp, converted to pixels, independent of that size.
     */
    private void setItemLayout(Context mContext) {
        if (StaticVarRestore.gridItemImgWidth == -1)
            BitmapUtils.getGridItemSize(mContext);
        itemFrame.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) BitmapUtils.convertDpToPixel(mContext, 75)));
    }

    public static RecyclerGuideListViewHolder newInstance(View parent, Context mContext) {
        return new RecyclerGuideListViewHolder(parent, mContext);
    }

    public void bind(final ArGame mGuide, final RecyclerGuideListAdapter.OnItemClickListener listener) {
        // Each bind installs a new listener over the previous one, so a recycled row reports its
        // current item rather than an old one.
        itemFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onItemClick(mGuide);
                }
            }
        });
    }
}
