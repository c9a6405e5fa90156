/*
 * Lists exhibitors and the regions that group them. A region row shows the region name in white on
 * the region's own background color, while an exhibitor row shows its name on white, in black for
 * type 0 or in blue next to a location icon for any other type. A holder caches each row's views;
 * the constructor also fixes the panel weights and row height, and updateView redraws text, color
 * and icon whenever a row is bound. getItemId and getSpotId expose an entry's ids by position for
 * click handling.
 */
package com.lorrelin.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrelin.R;
import com.lorrelin.bitmap.GetRecyclableBitmap;
import com.lorrelin.object.ExhibitorObject;
import com.lorrelin.utility.StaticVarRestore;

import java.util.ArrayList;

public class ExhibitorAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater inflator;
    ArrayList<ExhibitorObject> exhibitorList;

    public ExhibitorAdapter(Context context, ArrayList<ExhibitorObject> displayList) {
        super();
        mContext = context;
        inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The constructor copies the given list, so later changes to the caller's list do not
        // reach the adapter; setList instead keeps the reference it is given and notifies the
        // view.
        exhibitorList = new ArrayList<ExhibitorObject>(displayList);
    }

    @Override
    public int getCount() {
        return exhibitorList.size();
    }

    public void setList(ArrayList<ExhibitorObject> displayList){
        exhibitorList = displayList;
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions return null here instead of throwing, unlike getItemId and
        // getSpotId.
        if(exhibitorList != null && exhibitorList.size() > position) {
            return exhibitorList.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Uses the exhibitor's own id, not the position, as the row id.
        return exhibitorList.get(position).getId();
    }

    public int getSpotId(int position) {
        return exhibitorList.get(position).getSpotKeyId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        MainListHolder holder;

        if (convertView == null) {
            view = inflator.inflate(R.layout.exhibitor_list_item, null);
            holder = new MainListHolder(view, exhibitorList.get(position));
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (MainListHolder)view.getTag();
        }
        // A freshly created holder has already drawn its entry; updateView repeats the binding,
        // and it is what redraws a recycled row for its new entry.
        if(holder != null){
            holder.updateView(exhibitorList.get(position), view);
        }

        return view;
    }

    class MainListHolder {
        private TextView name;
        private ImageView icon;
        private View locationPanel, namePanel;
        private LinearLayout basedLinear;

        public MainListHolder(View v, ExhibitorObject object){
            name = (TextView)v.findViewById(R.id.name);
            icon = (ImageView)v.findViewById(R.id.image);
            locationPanel = v.findViewById(R.id.locationPanel);
            // Sets the location and name panel weights to 7 and 100 inside their LinearLayout, so
            // they share the row's spare width roughly 7 to 100; this happens once, at inflation.
            LinearLayout.LayoutParams locationParam = (LinearLayout.LayoutParams)locationPanel.getLayoutParams();
            locationParam.weight = 7f;
            locationPanel.setLayoutParams(locationParam);
            namePanel = v.findViewById(R.id.namePanel);
            LinearLayout.LayoutParams nameParam = (LinearLayout.LayoutParams)namePanel.getLayoutParams();
            nameParam.weight = 100f;
            namePanel.setLayoutParams(nameParam);

            Bitmap iconBmp = null;
            // The background is white unless the entry is a region, and a region without a color
            // falls back to black.
            String regionColor = "#FFFFFF";
            if(object.isRegion()){
                regionColor = object.getRegionColor();
                if(regionColor == null){
                    regionColor = "#000000";
                }
                name.setTextColor(mContext.getResources().getColor(android.R.color.white));
                name.setText(object.getRegion());
            }else{
                name.setText(object.getName());
                // Type 0 exhibitors get black text and no icon; every other type gets blue text
                // and the location icon.
                if(object.getType() == 0){
                    name.setTextColor(mContext.getResources().getColor(android.R.color.black));
                }else{
                    iconBmp = GetRecyclableBitmap.img_catch(mContext, R.drawable.map_location_icon);
                    name.setTextColor(mContext.getResources().getColor(R.color.blue));
                }
            }
            // A null bitmap clears the icon, so region rows and type 0 rows show none.
            icon.setImageBitmap(iconBmp);
            basedLinear = (LinearLayout)v.findViewById(R.id.basedLinear);
            // Color.parseColor throws IllegalArgumentException when the string is not a color it
            // can parse, so a region color must be in a format like #RRGGBB.
            basedLinear.setBackgroundColor(Color.parseColor(regionColor));

            // The row height is 7/96 of the screen height, for example 1920 * 7 / 96 = 140 pixels;
            // recycled rows keep it.
            basedLinear.setLayoutParams(new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    StaticVarRestore.screenHeight * 7 /96));
        }

        public void updateView(ExhibitorObject object, View v){
            // The views are looked up again from the row being bound instead of reusing the cached
            // references.
            name = (TextView)v.findViewById(R.id.name);
            icon = (ImageView)v.findViewById(R.id.image);
            basedLinear = (LinearLayout)v.findViewById(R.id.basedLinear);

            Bitmap iconBmp = null;
            String regionColor = "#FFFFFF";
            if(object.isRegion()){
                regionColor = object.getRegionColor();
                if(regionColor == null){
                    regionColor = "#000000";
                }
                name.setTextColor(mContext.getResources().getColor(android.R.color.white));
                name.setText(object.getRegion());
            }else{
                name.setText(object.getName());
                if(object.getType() == 0){
                    name.setTextColor(mContext.getResources().getColor(android.R.color.black));
                }else{
                    iconBmp = GetRecyclableBitmap.img_catch(mContext, R.drawable.map_location_icon);
                    name.setTextColor(mContext.getResources().getColor(R.color.blue));
                }
            }
            icon.setImageBitmap(iconBmp);

            // The background is set on every bind so a recycled row loses the previous region's
            // color.
            basedLinear.setBackgroundColor(Color.parseColor(regionColor));

        }


    }
}
