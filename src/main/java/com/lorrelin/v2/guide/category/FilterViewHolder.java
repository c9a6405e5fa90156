/*
 * Holds one filter row and sets its look from an item. Margin and background tell parents from
 * children, and a check box shows the name and checked state. An arrow icon appears for parents
 * when expanding is enabled. On each bind the adapter calls updateViews, then bind and bindExpand.
 */
package com.lorrelin.v2.guide.category;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrelin.R;
import com.lorrelin.bitmap.BitmapUtils;
import com.lorrelin.bitmap.GetRecyclableBitmap;

public class FilterViewHolder extends RecyclerView.ViewHolder {
    final String TAG = FilterViewHolder.class.getSimpleName();
    RelativeLayout itemFrame;
    CheckBox check;
    Context mContext;
    RelativeLayout background;
    ImageView expand;

    public FilterViewHolder(final View v, Context context) {
        super(v);
        itemFrame = v.findViewById(R.id.frame);
        check = v.findViewById(R.id.check);
        mContext = context;
        background = v.findViewById(R.id.background);
        expand = v.findViewById(R.id.expand);
    }

    /**
     * Both branches set the margin, the colour and the icon, because a recycled row keeps the
     * values of its last item. A null item leaves the row as it was.
     */
    public void updateViews(Type item, boolean noExpand) {
        if(item != null) {
            check.setChecked(item.isChecked());
            check.setText(item.getName());
            // The params object is changed in place and set back with setLayoutParams so that the
            // new margin is applied.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) check.getLayoutParams();
            if(!item.isParent()) {
                // Children are indented 25dp on home_bg. Parents are indented 10dp on white.
                int px = (int) BitmapUtils.convertDpToPixel(mContext, 25);
                layoutParams.leftMargin = px;
                background.setBackgroundColor(ContextCompat.getColor(mContext, R.color.home_bg));
            }else {
                int px = (int) BitmapUtils.convertDpToPixel(mContext, 10);
                layoutParams.leftMargin = px;
                background.setBackgroundColor(ContextCompat.getColor(mContext, R.color.white));
            }
            check.setLayoutParams(layoutParams);

            // When noExpand is false, the icon is hidden on every row. The adapter passes true
            // only when it holds an expand listener.
            if(!noExpand) {
                expand.setVisibility(View.GONE);
            }else {
                if(item.isParent()) {
                    expand.setVisibility(View.VISIBLE);
                    // An expanded parent shows the up arrow and a collapsed one shows the down
                    // arrow. Child rows hide the icon.
                    if(item.isExpand()) {
                        expand.setImageBitmap(GetRecyclableBitmap.img_catch(mContext, R.drawable.button_list_up_off));
                    }else {
                        expand.setImageBitmap(GetRecyclableBitmap.img_catch(mContext, R.drawable.button_list_down_off));
                    }
                }else {
                    expand.setVisibility(View.GONE);
                }
            }
        }
    }

    public static FilterViewHolder newInstance(View parent, Context context) {
        return new FilterViewHolder(parent, context);
    }

    public void bind(final Type item, final FilterRecyclerAdapter.OnItemClickListener listener) {
        // The handler covers the whole row frame. It is set even when listener is null, and then
        // taps do nothing.
        itemFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onItemClick(item);
                }
            }
        });
    }

    public void bindExpand(final Type item, final FilterRecyclerAdapter.OnItemClickListener listener) {
        // The arrow has its own handler, so a tap on it goes to this listener and not to the row
        // listener.
        expand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onItemClick(item);
                }
            }
        });
    }
}
