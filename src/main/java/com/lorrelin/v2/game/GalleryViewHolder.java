/*
 * Holds one gallery cell: a square image and a selection mark. updateViews loads the item's
 * picture with Picasso and remembers its file path, so that when holders are not recyclable, a
 * later bind with the same path and a drawable already in place skips the reload. bind attaches
 * tap and long-press listeners that hand the item to the adapter's listeners.
 */
package com.lorrelin.v2.game;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrelin.R;
import com.lorrelin.bitmap.BitmapUtils;
import com.lorrelin.object.GalleryObject;
import com.lorrelin.view.SquareImageView;
import com.squareup.picasso.Picasso;

class GalleryViewHolder extends RecyclerView.ViewHolder {
    final String TAG = "GalleryViewHolder";
    SquareImageView imageView;
    ImageView selectedIcon;
    /**
     * Item from the last updateViews call.
     */
    GalleryObject tGallery;
    /**
     * Path of the picture last requested, compared on the next bind to decide whether to reload.
     */
    String loadedFilePath;

    public GalleryViewHolder(final View v, Context mContext) {
        super(v);
        imageView = (SquareImageView) v.findViewById(R.id.image);
        selectedIcon = (ImageView) v.findViewById(R.id.selectedIcon);
    }

    /* Loads the item's picture and shows its selection state. */
    public void updateViews(GalleryObject mGallery, Context mContext, boolean holderRecyclable) {
        tGallery = mGallery;

        // Reload the picture when holders are recyclable, nothing has been loaded yet, or the item's picture changed
        if (holderRecyclable || imageView.getDrawable() == null
                || loadedFilePath == null || !loadedFilePath.equals(tGallery.getFilePath())) {
            // The path is recorded before loading; since the placeholder already sets a drawable,
            // a picture still loading also counts as loaded on the next bind.
            loadedFilePath = tGallery.getFilePath();
            // Width is 100dp in pixels and height 0, so Picasso keeps the aspect ratio; noFade
            // shows the picture without a fade-in.
            Picasso.with(mContext)
                    .load(Uri.parse(tGallery.getFilePath()))
                    .placeholder(R.drawable.image_default)
                    .resize((int) BitmapUtils.convertDpToPixel(mContext, 100),0)
                    .noFade()
                    .into(imageView);
        }

        // The mark is set on every bind, reloaded or not, so it always matches the item's current
        // selection.
        if (mGallery.isSelected()) {
            selectedIcon.setVisibility(View.VISIBLE);
        } else  {
            selectedIcon.setVisibility(View.GONE);
        }
    }


    public static GalleryViewHolder newInstance(View parent, Context mContext) {
        return new GalleryViewHolder(parent, mContext);
    }

    /* Attaches click and long-click listeners for the given item. */
    public void bind(final GalleryObject galleryObject, final GalleryRecyclerAdapter.OnItemClickListener clickListener,
                     final GalleryRecyclerAdapter.OnItemLongClickListener longClickListener) {
        imageView.setOnClickListener(null);
        // Both listeners capture this bind's item, so a reused holder reports the item it now
        // shows.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener != null ) {
                    clickListener.onItemClick(galleryObject);
                }
            }
        });
        imageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (longClickListener != null ) {
                    longClickListener.onItemLongClick(galleryObject);
                }
                // Returning true consumes the long press, so a tap is not also reported for it.
                return true;
            }
        });
    }
}
