/*
 * Holds and fills the views of one guide history row: a name, plus a type label whose text and
 * colour depend on the game's mode. The constructor sets the row height to 75dp. The adapter calls
 * updateViews and then bind for each position, so a reused holder shows and reports its current
 * game.
 */
package com.lorrelin.v2.user;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrelin.R;
import com.lorrelin.bitmap.BitmapUtils;
import com.lorrelin.object.ArGame;
import com.lorrelin.utility.StaticVarRestore;

class GuideHistoryViewHolder
        extends RecyclerView.ViewHolder {

    final String TAG = "GuideHistoryViewHolder";

    RelativeLayout itemFrame;
    TextView typeTextView;
    TextView nameTextView;

    ArGame game;

    public GuideHistoryViewHolder(final View itemView, Context context) {
        super(itemView);

        itemFrame = itemView.findViewById(R.id.itemFrame);
        typeTextView = itemView.findViewById(R.id.type);
        nameTextView = itemView.findViewById(R.id.name);

        setItemLayout(context);
    }

    public void updateViews(ArGame spot, Context context) {

        game = spot;

        nameTextView.setText(spot.name);

        String text = "";
        // Resource ids are never -1, so -1 here means that no mode matched.
        int color = -1;
        if (spot.mode != null) {
            if ("puzzle".equals(spot.mode)) {
                color = R.color.green;
                text = context.getString(R.string.content_choose_game_text);
            } else if ("guide".equals(spot.mode)) {
                color = R.color.brown;
                text = context.getString(R.string.guide);
            }
        }

        typeTextView.setText(text);
        // unknown modes have no label colour
        if (color != -1) {
            typeTextView.setBackgroundColor(ContextCompat.getColor(context, color));
        } else {
            // Clearing the background matters because holders are reused; without it, a row with
            // an unknown mode would keep the colour of the game it showed before.
            typeTextView.setBackgroundResource(0);
        }
    }

    private void setItemLayout(Context context) {

        // getGridItemSize is called only while StaticVarRestore.gridItemImgWidth is still -1; this
        // row's own layout does not use the result and is a full-width frame 75dp tall.
        if (StaticVarRestore.gridItemImgWidth == -1) {
            BitmapUtils.getGridItemSize(context);
        }

        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        // 75dp is converted to pixels for the current screen density.
        float height = BitmapUtils.convertDpToPixel(context, 75);
        ViewGroup.LayoutParams params = new AbsListView.LayoutParams(width, (int) height);
        itemFrame.setLayoutParams(params);
    }

    public static GuideHistoryViewHolder newInstance(View parent, Context context) {

        return new GuideHistoryViewHolder(parent, context);
    }

    public void bind(final ArGame item, final GuideHistoryAdapter.OnItemClickListener listener) {

        // Each bind sets a new listener in place of the previous one, so a tap reports the game
        // that was bound last rather than one from the holder's earlier use.
        itemFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(item);
                }
            }
        });
    }
}
