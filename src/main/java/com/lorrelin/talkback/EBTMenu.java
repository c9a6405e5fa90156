/*
 * Lists every stage of the current game from StaticVarRestore.gamePlayO and opens EBTInfo for the
 * tapped one. initialViews wires the leave button, feeds the stage list to TargetListAdapter and
 * maps a tapped row position back to the same list to pass that stage's spot key id. Each row
 * shows the stage name and a done or not-done icon chosen from its finish flag, and onCreate then
 * marks the whole view tree as important for accessibility.
 */
package com.lorrelin.talkback;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrelin.R;
import com.lorrelin.bitmap.GetRecyclableBitmap;
import com.lorrelin.object.StagePlayObject;
import com.lorrelin.parent.ImmersiveActivity;
import com.lorrelin.utility.StaticVarRestore;

import java.util.ArrayList;

public class EBTMenu extends ImmersiveActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ebt_menu);
		initialViews();
		
		setViewAndChildrenAccessibility(findViewById(R.id.basedRelative));
	}
	
	/**
	 * The view and each descendant, visited depth-first, are set important for accessibility.
	 */
	private void setViewAndChildrenAccessibility(View _view){
		
		_view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
		
		if(_view instanceof ViewGroup){
			ViewGroup group = (ViewGroup)_view;
			for(int i=0; i<group.getChildCount(); i++){
				View iv = group.getChildAt(i);
				
				setViewAndChildrenAccessibility(iv);
			}
		}
		
	}

	private void initialViews() {
		Button exit = (Button)findViewById(R.id.leave);
		exit.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		ListView list = (ListView) findViewById(R.id.list);
		// The same list feeds the adapter and the click handler, so row position 2 opens
		// spotList.get(2); the adapter copies the elements into displayList at construction.
		final ArrayList<StagePlayObject> spotList = StaticVarRestore.gamePlayO.getStageList();
		list.setAdapter(new TargetListAdapter(this, spotList));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(android.widget.AdapterView<?> arg0,
					View arg1, int arg2, long arg3) {
				StagePlayObject spot = spotList.get(arg2);
				if(spot == null) return;
				// Skips the launch when a tap arrives while this screen is already closing, for
				// example right after the leave button.
				if(!isFinishing()){
					Intent gotoSpotInfo = new Intent(EBTMenu.this, EBTInfo.class);
					gotoSpotInfo.putExtra("pageSource", "menu");
					gotoSpotInfo.putExtra("spot_key_id", spot.getSpotKeyId());
					startActivity(gotoSpotInfo);
				}
			}
		});

	}
	
	/**
	 * Adapter over displayList, a copy of the stage list taken in the constructor; targetList
	 * keeps the list that was passed in.
	 */
	class TargetListAdapter extends BaseAdapter {

		private LayoutInflater inflator;
		private Context mContext;
		ArrayList<StagePlayObject> targetList;
		ArrayList<StagePlayObject> displayList;

		public TargetListAdapter(Context context, ArrayList<StagePlayObject> targetList) {
			super();
			mContext = context;
			this.inflator = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.targetList = targetList;
			displayList = new ArrayList<StagePlayObject>();
			displayList.addAll(targetList);
		}

		@Override
		public int getCount() {
			return displayList.size();
		}
		
		public ArrayList<StagePlayObject> getList(){
			return displayList;
		}

		@Override
		public Object getItem(int position) {
			// Returns the boxed position, not the stage; the click handler reads the stage from
			// spotList instead.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// General ListView optimization code.
			MainListHolder holder = null;
			// New rows inflate the layout and cache their child views in a holder stored as the
			// tag; recycled rows reuse that holder instead of searching the views again.
			if (convertView == null) {
				holder = new MainListHolder();
				convertView = inflator.inflate(R.layout.view_ebt_menu_item, null);
				holder.icon = (ImageView) convertView
						.findViewById(R.id.icon);
				holder.name = (TextView) convertView
						.findViewById(R.id.name);
				convertView.setTag(holder);
			} else {
				holder = (MainListHolder) convertView.getTag();
			}
			holder.name.setText(displayList.get(position).getStageName());
			// Each bind sets both text and icon, so a recycled row never keeps the previous
			// stage's icon.
			if(displayList.get(position).getStageFinish()){
				holder.icon.setImageBitmap(GetRecyclableBitmap.img_catch(mContext,
						R.drawable.icon_vi_spot_done));
			}else {
				holder.icon.setImageBitmap(GetRecyclableBitmap.img_catch(mContext,
						R.drawable.icon_vi_spot));
			}
			return convertView;
		}

		class MainListHolder {
			private TextView name;
			private ImageView icon;
		}
	}

}
