/*
 * Fills a grid with country or city tiles, each showing a name in the current locale over a
 * background image loaded with Picasso. Each new tile is sized from the grid dimensions in
 * StaticVarRestore. If an image URL fails to load, the tile shows a solid color picked by position
 * from an 11-color cycle. Entries with no URL show a bundled drawable instead.
 */
package com.lorrelin.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrelin.R;
import com.lorrelin.gps.LocationUtils;
import com.lorrelin.object.CityObject;
import com.lorrelin.object.CountryObject;
import com.lorrelin.utility.StaticVarRestore;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class RegionAdapter extends BaseAdapter {
	private LayoutInflater inflator;
	private Context mContext;
	final CountryObject[] regions;

	public RegionAdapter(Context context, CountryObject[] types) {
		mContext = context;
		inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		regions = types;
	}

	@Override
	public int getCount() {
		return regions.length;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		MainListHolder holder;
		if (convertView == null) {
			holder = new MainListHolder();
			v = inflator.inflate(R.layout.layout_type_item, null);
			
			// Set only when a tile is inflated; recycled tiles keep the size they got then.
			v.setLayoutParams(new AbsListView.LayoutParams(StaticVarRestore.gridItemWidth, StaticVarRestore.gridItemHeight));
			
			holder.name = (TextView) v.findViewById(R.id.typeText);
			holder.bgImage = (ImageView) v.findViewById(R.id.typeImage);
			v.setTag(holder);
		} else {
			holder = (MainListHolder) convertView.getTag();
		}

		// Index 0 picks the base name, 3 picks the Jp name, and any other value falls back to the
		// Eng name.
		final int languageIndex = LocationUtils.getCurrentLocale();
		String regionName = "";
		if (regions[position].isCountry()) {
			regionName = (languageIndex == 0) ? regions[position].getCountryName() : ((languageIndex == 3) ? regions[position].getCountryNameJp() : regions[position].getCountryNameEng());
		} else {
			// Entries whose isCountry is false are cast to CityObject, so they must be CityObject
			// instances or the cast throws ClassCastException.
			regionName = (languageIndex == 0) ? ((CityObject) regions[position]).getCityName() : ((languageIndex == 3) ? ((CityObject) regions[position]).getCityNameJp() : ((CityObject) regions[position]).getCityNameEng());
		}

		holder.name.setText(regionName);
		final String mImage = regions[position].getImage();
		// A null or empty URL goes to the bundled image branch.
		if (mImage != null && mImage.length() > 0) {
			// Final copy so the anonymous callback can reach this row's holder.
			final MainListHolder mHolder = holder;
			// A height of 0 tells Picasso to scale to 400 pixels wide and keep the aspect ratio;
			// the placeholder shows while loading.
			Picasso.with(mContext).load(mImage).resize(400, 0).placeholder(R.drawable.guidance_loading_icon_with_bg).noFade().into(holder.bgImage, new Callback() {

				@Override
				public void onError() {
					// Clearing the bitmap removes the placeholder so the position color shows
					// through.
					mHolder.bgImage.setBackgroundColor(getIndexBgColor(position));
					mHolder.bgImage.setImageBitmap(null);
				}

				@Override
				public void onSuccess() {
				}

			});
		} else {
			Picasso.with(mContext).load(R.drawable.image_nearby).resize(400, 0).placeholder(R.drawable.guidance_loading_icon_with_bg).noFade().into(holder.bgImage);
		}

		return v;
	}

	class MainListHolder {
		private TextView name;
		private ImageView bgImage;
	}
	
	/**
	 * For a non-negative index, index % 11 + 1 is always in 1..11, so the default case is reached
	 * only for a negative index. Example: index 13 gives 13 % 11 + 1 = 3, which is #33BAB1.
	 */
	private int getIndexBgColor(int index) {
		String colorString = "";
		switch ((index % 11) + 1) {
		case 1:
			colorString = "#BED53F";
			break;
		case 2:
			colorString = "#61C46E";
			break;
		case 3:
			colorString = "#33BAB1";
			break;
		case 4:
			colorString = "#54BCE8";
			break;
		case 5:
			colorString = "#338DC9";
			break;
		case 6:
			colorString = "#8557A7";
			break;
		case 7:
			colorString = "#B1337D";
			break;
		case 8:
			colorString = "#DD437B";
			break;
		case 9:
			colorString = "#F14950";
			break;
		case 10:
			colorString = "#F47B50";
			break;
		case 11:
			colorString = "#FFB94D";
			break;
		default:
			colorString = "#000000";
			break;
		}
		return Color.parseColor(colorString);
	}
}
