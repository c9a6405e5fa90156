/*
 * Shows up to ten images in a RecyclerView, each in a fixed-width cell loaded through Picasso. The
 * constructor copies at most the first ten strings. onBindViewHolder reads them by position and
 * loads each one either as a web address or as a parsed Uri, depending on the constructor flag.
 * Taps on an image go to the onItemClick callback with that position.
 */
package com.lorrelin.adapter;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrelin.R;
import com.lorrelin.bitmap.BitmapUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class SpotImageAdapter extends RecyclerView.Adapter<SpotImageAdapter.ViewHolder>{
    final static public String TAG = "SpotImageAdapter";
    private Context mContext;
    private ArrayList<String> mList;
    private onItemClick onItemClick;
    private boolean typeUri=false;

    public SpotImageAdapter(Context context, ArrayList<String> list, onItemClick onItemClick, boolean  bool) {
        this.mContext = context;
        // Caps the shown items at ten: a list of 14 keeps indices 0 to 9, and a list of 3 keeps
        // all three.
        int end=10;
        if (list.size() < 10) {
            end = list.size();
        }

        // Copying the sublist into a new ArrayList means later changes to the caller's list do not
        // reach the adapter.
        this.mList = new ArrayList<>(list.subList(0, end));

        this.onItemClick = onItemClick;
        this.typeUri=bool;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Inflated without a parent, so the root's XML layout params are not applied;
        // onBindViewHolder sets the cell's size itself.
        View view = inflater.inflate(R.layout.view_spot_image, null);

        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public int getItemCount() {
        int count = 0;
        if (this.mList != null) {
            count = this.mList.size();
        }
        return count;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Marking the holder non-recyclable keeps RecyclerView from handing it to another
        // position.
        holder.setIsRecyclable(false);
        // holder.position starts at -1, so it is set only on the first bind.
        if (holder.position < 0) {
            holder.setPosition(position);
        }

        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onItemClick != null) {
                    // position is the value captured when this row was bound, and that is what the
                    // callback receives.
                    onItemClick.onClick(position);
                }
            }
        });

        if (mList != null && mList.size() > position) {
            try {
                String url = mList.get(position);
                // Both branches fix the height at 500 pixels, and width 0 lets Picasso scale the
                // width to keep the aspect ratio; any exception while starting the load is only
                // logged.
                if (!typeUri) {
                    Picasso.with(mContext).load(url).resize(0, 500).placeholder(R.drawable.loading_icon02).noFade().into(holder.imageView);
                }else{
                    Picasso.with(mContext).load(Uri.parse(url)).resize(0, 500).placeholder(R.drawable.loading_icon02).noFade().into(holder.imageView);

                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }

        // Each cell is 150 dp wide and fills the parent's height.
        int itemSize = (int) BitmapUtils.convertDpToPixel(mContext, 150);

        LinearLayout.LayoutParams lpCell = new LinearLayout.LayoutParams(itemSize, LinearLayout.LayoutParams.MATCH_PARENT);
        holder.v.setLayoutParams(lpCell);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        View v;
        int position = -1;

        ImageView imageView;

        public ViewHolder(View v) {
            super(v);
            this.v = v;

            imageView = (ImageView) v.findViewById(R.id.image);

        }

        public void setPosition(int pos) {
            this.position = pos;
        }


    }


    public interface onItemClick {
        void onClick(int position);
    }

}
