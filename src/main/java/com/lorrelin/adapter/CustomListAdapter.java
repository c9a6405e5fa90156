/*
 * Builds a checkbox list for a dialog: each row shows a text item, an optional icon to its left
 * and a checkbox that is on only for the row whose index equals selected. Rows are inflated once
 * and reused through a small holder that keeps the text and checkbox views.
 */
package com.lorrelin.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrelin.R;
import com.lorrelin.bitmap.GetRecyclableBitmap;

public class CustomListAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater inflator;
    final String[] items;
    final boolean withIcon;
    /**
     * Drawable resource ids matched to items by position; read only when withIcon is true, and it
     * then needs at least as many entries as items.
     */
    final int[] images;
    int selected;

    public CustomListAdapter(Context context, int[] images, String[] items, int selected, boolean withIcon) {
        super();
        mContext = context;
        inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.images = images;
        this.items = items;
        this.selected = selected;
        this.withIcon = withIcon;
    }

    @Override
    public int getCount() {
        return items.length;
    }

    public void setSelected(){
        // Toggles between index 0 and -1 (no row checked); any value other than 0, for example 3,
        // becomes 0.
        selected = selected == 0 ? -1:0;
    }

    public boolean getSelected(){
        return selected == 0 ? true:false;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, boxed as an Integer, not the item text.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        final MainListHolder holder;

        if (convertView == null) {
            holder = new MainListHolder();
            view = inflator.inflate(R.layout.layout_dialog_with_icon_checkbox, null);
            holder.name = (TextView)view.findViewById(R.id.text1);
            holder.image = (ImageView) view.findViewById(R.id.image1);

            view.setTag(holder);
        } else {
            view = convertView;
            holder = (MainListHolder)view.getTag();
        }

        holder.name.setText(items[position]);
        if(withIcon) {
            holder.name.setCompoundDrawablesWithIntrinsicBounds(images[position], 0, 0, 0);
            // Puts 12 dp between the icon and the text, converted to pixels for the display; at a
            // density of 2 that is 24 pixels.
            holder.name.setCompoundDrawablePadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f, mContext.getResources().getDisplayMetrics()));
        }
        // The checkbox state is set on every bind, so a recycled row never keeps a stale check
        // mark.
        if(selected == position){
            holder.image.setImageBitmap(GetRecyclableBitmap.img_catch(mContext, android.R.drawable.checkbox_on_background));
        }else{
            holder.image.setImageBitmap(GetRecyclableBitmap.img_catch(mContext, android.R.drawable.checkbox_off_background));
        }

        return view;


    }

    class MainListHolder {
        private TextView name;
        private ImageView image;
    }
}
