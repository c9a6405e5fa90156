/*
 * Search list for puzzle-style stages that can be filtered. spotList holds every candidate and
 * displayList the rows shown. filterList rebuilds displayList from spotList by visibility, name
 * substring and map, then redraws. Map names are cached once per spot key from every stage of the
 * current game, while getItemId searches the maps on each call. setList replaces only spotList, so
 * new data appears only after the next filterList.
 */
package com.lorrelin.adapter;

import android.content.Context;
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
import java.util.HashMap;

public class SearchListPuzzleAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater inflator;
	ArrayList<StagePlayObject> spotList;
	ArrayList<StagePlayObject> displayList;
	HashMap<Integer, String> mapNameMap;

	public SearchListPuzzleAdapter(Context context, ArrayList<StagePlayObject> datas) {
		mContext = context;
		inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A copy, so the caller's list can change without changing the candidates.
		spotList = new ArrayList<StagePlayObject>(datas);
		
		displayList = new ArrayList<StagePlayObject>();
		// Until filterList runs, every spot is shown, including ones that are neither showing nor
		// for detection.
		displayList.addAll(spotList);
		
		mapNameMap = new HashMap<Integer, String>();

		if (StaticVarRestore.gamePlayO.getMapArray() != null) {
			// Walks the game's full stage list, not just datas. The first stage seen for a spot
			// key decides that key's map name, from the first map that contains its marker.
			for (StagePlayObject nStage : StaticVarRestore.gamePlayO.getStageList()) {
				if(!mapNameMap.containsKey(nStage.getSpotKeyId())){
					for (MapObject Map : StaticVarRestore.gamePlayO.getMapArray()) {
						// If no map contains the marker, the key stays absent and get returns
						// null, which hides the location text.
						if (Map.containsMarker(nStage.getMarkerId())) {
							mapNameMap.put(nStage.getSpotKeyId(), Map.getMapName());
							break;
						}
					}
				}
			}
		} else {
			// With no maps at all, each key maps to null, so every row hides its location.
			for (StagePlayObject nStage : StaticVarRestore.gamePlayO.getStageList()) {
				if(!mapNameMap.containsKey(nStage.getSpotKeyId()))
					mapNameMap.put(nStage.getSpotKeyId(), null);
			}
		}
	}

	@Override
	public int getCount() {
		return displayList.size();
	}

	public int getMarkerId(int number) {
		return displayList.get(number).getMarkerId();
	}
	
	public void setList(ArrayList<StagePlayObject> tempList) {
		spotList = tempList;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		// Returns the list index of the first map containing this row's marker, or -1 if there are
		// no maps or none contain it.
		if (StaticVarRestore.gamePlayO.getMapArray() != null) {
			StagePlayObject nStage = displayList.get(position);
			for (MapObject Map : StaticVarRestore.gamePlayO.getMapArray()) {
				if (Map.containsMarker(nStage.getMarkerId())) {
					return StaticVarRestore.gamePlayO.getMapArray().indexOf(Map);
				}
			}
		}
		return -1;
	}

	public int getSpotId(int number) {
		return displayList.get(number).getStageId();
	}
	
	public int getSpotKeyId(int number) {
		return displayList.get(number).getSpotKeyId();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MainListHolder holder;
		if (convertView == null) {
			convertView = inflator.inflate(R.layout.search_list_item, null);
			// The map name is looked up by spot key, so stages sharing a key show the same name.
			holder = new MainListHolder(convertView, displayList.get(position), mapNameMap.get(displayList.get(position).getSpotKeyId()));
			convertView.setTag(holder);
		} else {
			holder = (MainListHolder) convertView.getTag();
		}
		if (holder != null)
			holder.updateView(displayList.get(position), convertView, mapNameMap.get(displayList.get(position).getSpotKeyId()));

		return convertView;
	}

	public void filterList(int mapId, String search){
		displayList.clear();
		
		// A null or whitespace-only search means no name filter. Otherwise the substring test
		// below uses the search text untrimmed and is case-sensitive.
		boolean filtering = (search!=null && search.trim().length()>0);
		for(StagePlayObject mspot: spotList){
			// Only spots that are showing or used for detection can appear.
			if(mspot.getIsShowing() || mspot.getForDetection()){
				if(filtering && !mspot.getStageName().contains(search))
					continue;
				// A mapId of -1 means every map; any other id must match a map known to
				// getMapById.
				if(mapId==-1)
					displayList.add(mspot);
				else{
					if(StaticVarRestore.gamePlayO.getMapById(mapId).containsMarker(mspot.getMarkerId()))
						displayList.add(mspot);
				}
			}
		}
		
		// Redraws with the rebuilt displayList, which may be empty.
		notifyDataSetChanged();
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

			int ResId = 0;
			
			boolean isCompleted = mSpot.getStageFinish();
			
			// A true answer status takes the normal marker whether or not the stage is finished;
			// otherwise unfinished stages get the unknown marker and finished ones the cleared
			// marker.
			if (mSpot.getTmAnswerStatus())
				ResId = R.drawable.marker_stage_normal;
			else if (!isCompleted)
				ResId = R.drawable.marker_stageunknown_normal;
			else
				ResId = R.drawable.marker_stagecleared_normal;

			icon.setImageBitmap(GetRecyclableBitmap.img_catch(mContext, ResId));
			
			location = (TextView) v.findViewById(R.id.location);
			if (mapName != null) {
				location.setText(mapName);
				location.setVisibility(View.VISIBLE);
			} else
				location.setVisibility(View.GONE);
		}

		/**
		 * Repeats the constructor's binding, looking the views up again, so a recycled row shows
		 * the new stage.
		 */
		public void updateView(StagePlayObject mSpot, View v, String mapName) {
			name = (TextView) v.findViewById(R.id.name);
			name.setText(mSpot.getStageName());
			
			icon = (ImageView) v.findViewById(R.id.image);

			int ResId = 0;

			boolean isCompleted = mSpot.getStageFinish();
			
			if (mSpot.getTmAnswerStatus())
				ResId = R.drawable.marker_stage_normal;
			else if (!isCompleted)
				ResId = R.drawable.marker_stageunknown_normal;
			else
				ResId = R.drawable.marker_stagecleared_normal;
			
			icon.setImageBitmap(GetRecyclableBitmap.img_catch(mContext, ResId));
			
			location = (TextView) v.findViewById(R.id.location);
			if (mapName != null) {
				location.setText(mapName);
				location.setVisibility(View.VISIBLE);
			} else
				location.setVisibility(View.GONE);
		}

	}
}
