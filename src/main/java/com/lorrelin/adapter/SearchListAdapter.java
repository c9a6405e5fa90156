/*
 * Lists stage spots in search results; each row shows the stage name, a status icon and an
 * optional map name. The constructor copies the data into spotList. For an indoor game it also
 * records, per position, the name and list index of the first map containing each spot's marker.
 * hasMix chooses containsMarkerWithNoBeacon instead of containsMarker for that check. mapNameArray
 * and mapIdArray are sized to and indexed by the constructor's data, while setList replaces only
 * spotList. getItemId returns the recorded map index rather than a row id.
 */
package com.lorrelin.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrelin.R;
import com.lorrelin.bitmap.GetRecyclableBitmap;
import com.lorrelin.object.MapObject;
import com.lorrelin.object.StagePlayObject;
import com.lorrelin.utility.StaticVarRestore;

import java.util.ArrayList;

public class SearchListAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater inflator;
	ArrayList<StagePlayObject> spotList;
	
	String[] mapNameArray;
	int[] mapIdArray;
	int orientation;

	public SearchListAdapter(Context context, ArrayList<StagePlayObject> datas, boolean hasMix, int orientation) {
		mContext = context;
		this.orientation = orientation;
		inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A copy, so later changes to datas do not change the rows.
		spotList = new ArrayList<StagePlayObject>(datas);
		
		// Spots with no matching map keep a null name and id 0, and a null name hides the location
		// text.
		mapNameArray = new String[datas.size()];
		mapIdArray = new int[datas.size()];
		// When the game is not indoor, nothing is filled in, so every row hides its location and
		// getItemId returns 0.
		if (StaticVarRestore.gamePlayO.getIndoor() > 0) {
			for (int i = 0; i < datas.size(); i++) {
				// A non-matching map falls through to continue and the next map is tried; the
				// break after a match stops the search, so the first matching map wins.
				for (MapObject nMap : StaticVarRestore.gamePlayO.getMapArray()) {
					if (!hasMix) { // Indoor
						if (nMap.containsMarker(datas.get(i).getMarkerId())) {
							mapNameArray[i] = nMap.getMapName();
							// Stores the map's position in the game's map list, which getItemId
							// returns later.
							mapIdArray[i] = StaticVarRestore.gamePlayO.getMapArray().indexOf(nMap);
						} else {
							continue;
						}
					} else { //Mix
						if (nMap.containsMarkerWithNoBeacon(datas.get(i).getMarkerId())) {
							mapNameArray[i] = nMap.getMapName();
							mapIdArray[i] = StaticVarRestore.gamePlayO.getMapArray().indexOf(nMap);
						} else {
							continue;
						}
					}
					break;
				}
			}
		}
	}

	@Override
	public int getCount() {
		return spotList.size();
	}

	public int getMarkerId(int number) {
		return spotList.get(number).getMarkerId();
	}
	
	/**
	 * Keeps the given list without copying it and redraws the rows.
	 */
	public void setList(ArrayList<StagePlayObject> tempList) {
		spotList = tempList;
		notifyDataSetChanged();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		// Map index for this position; 0 means either the first map or no match.
		return mapIdArray[position];
	}

	public int getSpotId(int number) {
		return spotList.get(number).getStageId();
	}
	
	public int getSpotKeyId(int number) {
		return spotList.get(number).getSpotKeyId();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MainListHolder holder;
		if (convertView == null) {
			convertView = inflator.inflate(R.layout.search_list_item, null);
			// The holder constructor binds the row, and updateView below binds the same data again
			// on this first pass.
			holder = new MainListHolder(convertView, spotList.get(position), mapNameArray[position]);
			convertView.setTag(holder);
		} else {
			holder = (MainListHolder) convertView.getTag();
		}
		// holder is null only if a recycled view had no tag.
		if (holder != null)
			holder.updateView(spotList.get(position), convertView, mapNameArray[position]);

		return convertView;
	}

	class MainListHolder {
		private TextView name;
		private TextView location;
		private ImageView icon;
		private RelativeLayout basedLinear;

		public MainListHolder(View v, StagePlayObject mSpot, String mapName) {
			name = (TextView) v.findViewById(R.id.name);
			name.setText(mSpot.getStageName());
			
			icon = (ImageView) v.findViewById(R.id.image);

			Bitmap setIcon = null;
			// AR recognition picks the AR icon pair and a finished stage picks the done variant,
			// giving four icons in all.
			if (mSpot.getStageRecognitionCheck()){
				if(mSpot.getStageFinish())
					setIcon = GetRecyclableBitmap.img_catch(mContext, R.drawable.map_location_ar_done_icon);
				else
					setIcon = GetRecyclableBitmap.img_catch(mContext, R.drawable.map_location_ar_icon);
			}else{
				if(mSpot.getStageFinish())
					setIcon = GetRecyclableBitmap.img_catch(mContext, R.drawable.map_location_done_icon);
				else
					setIcon = GetRecyclableBitmap.img_catch(mContext, R.drawable.map_location_icon);
			}
			
			icon.setImageBitmap(setIcon);
			
			location = (TextView) v.findViewById(R.id.location);
			if (mapName != null) {
				location.setText(mapName);
				location.setVisibility(View.VISIBLE);
			} else
				location.setVisibility(View.GONE);
		}

		/**
		 * Looks up the views again on each call rather than using the fields set by the
		 * constructor.
		 */
		public void updateView(StagePlayObject mSpot, View v, String mapName) {
			name = (TextView) v.findViewById(R.id.name);
			name.setText(mSpot.getStageName());
			
			icon = (ImageView) v.findViewById(R.id.image);

			Bitmap setIcon = null;
			if (mSpot.getStageRecognitionCheck()){
				if(mSpot.getStageFinish())
					setIcon = GetRecyclableBitmap.img_catch(mContext, R.drawable.map_location_ar_done_icon);
				else
					setIcon = GetRecyclableBitmap.img_catch(mContext, R.drawable.map_location_ar_icon);
			}else{
				if(mSpot.getStageFinish())
					setIcon = GetRecyclableBitmap.img_catch(mContext, R.drawable.map_location_done_icon);
				else
					setIcon = GetRecyclableBitmap.img_catch(mContext, R.drawable.map_location_icon);
			}
			
			icon.setImageBitmap(setIcon);
			
			location = (TextView) v.findViewById(R.id.location);
			// A null map name hides the location line instead of showing empty text.
			if (mapName != null) {
				location.setText(mapName);
				location.setVisibility(View.VISIBLE);
			} else
				location.setVisibility(View.GONE);
		}

	}
}
