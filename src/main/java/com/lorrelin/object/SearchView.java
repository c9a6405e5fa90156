/*
 * Shows a search panel listing stages from StaticVarRestore.gamePlayO, narrowed first by a map
 * chosen in a popup and then by text typed into the input. updateMap replaces spotList with the
 * chosen map's stages and clears the input. Clearing or editing the input fires the TextWatcher,
 * which rebuilds the list adapter from spotList and records the text in filter. The map popup is
 * built on its first successful use and dims the parent frame while open. applyOrientationChanged
 * hides this instance and returns a new one with the same callbacks, visibility and filter text,
 * which the caller must put in its place.
 */
package com.lorrelin.object;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorrelin.R;
import com.lorrelin.adapter.SearchListAdapter;
import com.lorrelin.bitmap.BitmapUtils;
import com.lorrelin.utility.StaticVarRestore;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class SearchView extends FrameLayout {

	/**
	 * Position in the map popup's list of the map currently applied; 0 is the "all maps" entry put
	 * at the head of that list, which matches the updateMap(-1) done by the constructor.
	 */
	int currentMapIndex = 0;
	Context mContext;
	View searchPanel, mapFrame;
	EditText searchInput;
	/**
	 * spotList holds the stages of the current map selection; spotResultList holds the subset
	 * whose names contain the typed text.
	 */
	ArrayList<StagePlayObject> spotList, spotResultList;
	public ListView searchResultList;
	public SearchListAdapter mSearchAdapter;
	ImageView searchClose, searchIcon, searchClear;
	boolean mixGuide;
	/**
	 * Current non-empty search text, or null when the input is empty; applyOrientationChanged
	 * passes it to the new instance.
	 */
	String filter;
	int orientation;
	AdapterView.OnItemClickListener onItemClick;
	OnClickListener onSearchClose;
	TextView mapName;
	PopupWindow mMapPopupWindow;
	View mMapPopupLayout;
	FrameLayout basedFrame;

	@SuppressLint("ClickableViewAccessibility")
	public SearchView(Context context, final boolean mixGuide,
			final AdapterView.OnItemClickListener onItemClick, final OnClickListener onSearchClose,
			final int orientation, boolean show, String filter) {
		super(context);

		mContext = context;
		this.mixGuide = mixGuide;
		this.orientation = orientation;
		this.onItemClick = onItemClick;
		this.filter = filter;
		this.onSearchClose = onSearchClose;

		// Requires StaticVarRestore.gamePlayO to be set before construction.
		spotList = new ArrayList<StagePlayObject>(
				StaticVarRestore.gamePlayO.getStageList());

		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		searchPanel = inflater.inflate(R.layout.view_search_panel, null);
		searchClose = (ImageView) searchPanel.findViewById(R.id.searchClose);
		searchClose.setOnClickListener(onSearchClose);
		searchIcon = (ImageView) searchPanel.findViewById(R.id.searchIcon);
		searchClear = (ImageView) searchPanel.findViewById(R.id.searchClear);
		searchClear.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				clearSearchView();
			}
		});
		// Hidden until text is typed; the watcher later hides it with INVISIBLE instead.
		searchClear.setVisibility(View.GONE);
		searchInput = (EditText) searchPanel.findViewById(R.id.searchInput);
		searchInput.setHint(R.string.search_input_hint);
		searchInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Each edit detaches the old adapter and builds a new one rather than filtering
				// the existing one.
				searchResultList.setAdapter(null);
				SearchView.this.filter = null;

				if (s == null) {
					mSearchAdapter = new SearchListAdapter(mContext, spotList,
							mixGuide, SearchView.this.orientation);
					searchResultList.setAdapter(mSearchAdapter);
					searchClear.setVisibility(View.INVISIBLE);
				} else if (s.length() == 0) {
					mSearchAdapter = new SearchListAdapter(mContext, spotList,
							mixGuide, SearchView.this.orientation);
					searchResultList.setAdapter(mSearchAdapter);
					searchClear.setVisibility(View.INVISIBLE);
				} else {
					SearchView.this.filter = s.toString();
					searchClear.setVisibility(View.VISIBLE);
					spotResultList = new ArrayList<StagePlayObject>();

					// Matching is a case-sensitive substring test on the stage name; e.g. typing
					// "Hall" keeps "Main Hall" but drops "main hall".
					for (StagePlayObject spot : spotList) {
						if (spot.getStageName().contains(s.toString()))
							spotResultList.add(spot);
					}

					mSearchAdapter = new SearchListAdapter(mContext,
							spotResultList, mixGuide, SearchView.this.orientation);
					searchResultList.setAdapter(mSearchAdapter);
				}
				searchResultList.setOnItemClickListener(onItemClick);
				// Every branch above assigns mSearchAdapter, so this refreshes the adapter just
				// set on the list.
				mSearchAdapter.notifyDataSetChanged();
			}
		});

		mSearchAdapter = new SearchListAdapter(mContext, spotList, mixGuide,
				SearchView.this.orientation);
		// searchResultList must be assigned before updateMap and showSearchView below, because
		// both clear the input and so run the watcher, which uses it.
		searchResultList = (ListView) searchPanel
				.findViewById(R.id.searchResultList);
		searchResultList.setAdapter(mSearchAdapter);
		searchResultList.setOnItemClickListener(onItemClick);

		// map filter
		mapFrame = searchPanel.findViewById(R.id.mapFrame);
		mapName = (TextView) searchPanel.findViewById(R.id.mapName);

		// Starts with every stage listed and the "all" label shown.
		updateMap(-1);

		mapFrame.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				initialMapFilter();
			}
		});

		addView(searchPanel);

		if (show)
			showSearchView();
		else
			hideSearchView();

		// Uses the constructor argument, not the field, which the clears above have reset to null;
		// a null filter leaves the input empty, otherwise the watcher reapplies the saved search.
		searchInput.setText(filter);
	}

	/**
	 * The first call builds the popup; later calls reuse it and only show it at the new point.
	 */
	private void showMapPopup(final Context mContext, Point p) {
		int OFFSET_X = (int) BitmapUtils.convertDpToPixel(mContext, 10);
		int OFFSET_Y = (int) BitmapUtils.convertDpToPixel(mContext, 44);

		if (mMapPopupWindow != null && mMapPopupLayout != null) {
			mMapPopupWindow.showAtLocation(mMapPopupLayout, Gravity.NO_GRAVITY,
					p.x + OFFSET_X, p.y + OFFSET_Y);
		} else {

			// The parent must be a FrameLayout with a foreground drawable, which is dimmed while
			// the popup is open; with no parent yet, nothing is built or shown.
			if (basedFrame == null)
				basedFrame = (FrameLayout) getParent();

			if (basedFrame == null)
				return;

			final ArrayList<MapObject> list = new ArrayList<MapObject>(
					StaticVarRestore.gamePlayO.getMapArray());

			// Creating the PopupWindow
			LayoutInflater layoutInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mMapPopupLayout = layoutInflater.inflate(R.layout.view_map_popup, null);

			ListView listView = (ListView) mMapPopupLayout
					.findViewById(R.id.listView);

			// An "all maps" entry with id -1 goes at index 0, so list positions are one ahead of
			// getMapArray; picking it calls updateMap(-1).
			list.add(
					0,
					new MapObject(-1, mContext
							.getString(R.string.map_filter_all)));

			MapListAdapter mapAdapter = new MapListAdapter(mContext, list);
			listView.setAdapter(mapAdapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int index, long id) {
					// Picking the entry already applied only dismisses the popup.
					if (currentMapIndex != index) {
						MapObject mapObj = list.get(index);
						if (mapObj != null)
							updateMap(mapObj.getMapId());
						currentMapIndex = index;
					}
					mMapPopupWindow.dismiss();
				}
			});

			// Width is the stored screen width minus the pixel value for 20 dp.
			int popupWidth = StaticVarRestore.screenWidth
					- (int) BitmapUtils.convertDpToPixel(mContext, 20);

			mMapPopupWindow = new PopupWindow(mContext);
			mMapPopupWindow.setContentView(mMapPopupLayout);
			mMapPopupWindow.setWidth(popupWidth);
			mMapPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			mMapPopupWindow.setFocusable(true);
			mMapPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					// Undoes the dimming applied when the popup was shown.
					basedFrame.getForeground().setAlpha(0);
				}
			});

			mMapPopupWindow.setBackgroundDrawable(new BitmapDrawable());
			mMapPopupWindow.showAtLocation(mMapPopupLayout,
					Gravity.NO_GRAVITY, p.x + OFFSET_X, p.y + OFFSET_Y);
		}

		// dim the parent frame while the popup is shown
		basedFrame.getForeground().setAlpha(128);
	}

	private void initialMapFilter() {
		int[] location = new int[2];
		View button = mapFrame;
		// The map label's position on screen is the popup's anchor.
		button.getLocationOnScreen(location);

		// Get the anchor point for the popup
		Point p = new Point();
		p.x = location[0];
		p.y = location[1];

		showMapPopup(mContext, p);
	}

	/**
	 * index is a map id, not a list position; -1 selects all stages. The input is cleared first,
	 * so the watcher runs against the old spotList before this method replaces spotList and the
	 * adapter.
	 */
	private void updateMap(int index) {
		// filter map
		if (StaticVarRestore.gamePlayO == null)
			return;

		clearSearchView();
		ArrayList<MapObject> mapList = StaticVarRestore.gamePlayO.getMapArray();
		MapObject mapObj = null;
		if (mapList != null) {
			if (index != -1) {
				for (MapObject mapO : mapList) {
					if (mapO != null && mapO.getMapId() == index) {
						mapObj = mapO;
						break;
					}
				}

				// An unknown id leaves the label and list unchanged, though the input has already
				// been cleared.
				if (mapObj != null) {
					mapName.setText(mapObj.getMapName());
					ArrayList<StagePlayObject> filterList = new ArrayList<StagePlayObject>();
					ArrayList<StagePlayObject> list = new ArrayList<StagePlayObject>(
							StaticVarRestore.gamePlayO.getStageList());

					// A stage is kept when its marker id equals any marker on the map; the break
					// stops a stage being added twice when several markers share its id.
					for (StagePlayObject stageObj : list) {
						for (MapMarkerObject markerObj : mapObj.getMapMarkerList()) {
							if (markerObj.getMarkerId() == stageObj.getMarkerId()) {
								filterList.add(stageObj);
								break;
							}
						}
					}

					spotList = new ArrayList<StagePlayObject>(filterList);
					mSearchAdapter = new SearchListAdapter(mContext, spotList,
							mixGuide, this.orientation);
					searchResultList.setAdapter(mSearchAdapter);
				}
			} else {
				mapName.setText(R.string.map_filter_all);
				spotList = new ArrayList<StagePlayObject>(
						StaticVarRestore.gamePlayO.getStageList());
				mSearchAdapter = new SearchListAdapter(mContext, spotList,
						mixGuide, this.orientation);
				searchResultList.setAdapter(mSearchAdapter);
			}

			// The map selector is shown only when the game has a map array; without one the list
			// keeps its previous contents.
			mapFrame.setVisibility(View.VISIBLE);
		} else {
			mapFrame.setVisibility(View.GONE);
		}
	}

	/**
	 * Adapter for the popup's map list; it shares the list built in showMapPopup, so its positions
	 * are the indices the click listener reads.
	 */
	class MapListAdapter extends BaseAdapter {
		private LayoutInflater layoutInflater;
		final ArrayList<MapObject> items;
		private Context mContext;

		/* public constructor */
		public MapListAdapter(Context context, ArrayList<MapObject> list) {
			this.mContext = context;
			this.layoutInflater = (LayoutInflater) mContext.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			this.items = list;

		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the MapObject; the popup's listener looks entries
			// up in the shared list instead.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		class MainListHolder {
			private TextView name;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = null;
			MainListHolder holder = null;

			// Rows are inflated once and then reused, with the holder kept in the row's tag.
			if (convertView == null) {
				holder = new MainListHolder();
				rowView = this.layoutInflater.inflate(
						R.layout.view_map_list_item, null);

				holder.name = (TextView) rowView.findViewById(R.id.name);

				rowView.setTag(holder);
			} else {
				rowView = convertView;
				holder = (MainListHolder) rowView.getTag();
			}

			if (holder.name != null) {
				holder.name.setText(items.get(position).getMapName());
			}

			return rowView;
		}
	}

	public void clearSearchView() {
		if (searchInput != null)
			searchInput.setText("");
	}

	public void hideSearchView() {
		if (searchPanel != null) {
			searchPanel.setVisibility(GONE);
		}
	}

	public void showSearchView() {
		if (searchPanel != null) {
			searchPanel.setVisibility(VISIBLE);
			// Showing the panel always clears the previous search text and, through the watcher,
			// the filter field.
			clearSearchView();
		}
	}

	public boolean isSearchViewShowing() {
		if (searchPanel == null)
			return false;

		return (searchPanel.getVisibility() == View.VISIBLE) ? true : false;
	}

	public void onSearchViewDestroyed() {
		// Requires a view with id layoutSearchView inside this hierarchy.
		unbindDrawables(findViewById(R.id.layoutSearchView));

		System.gc();
	}

	/**
	 * Walks the tree depth-first, detaching each background's callback before removing the
	 * children of every group.
	 */
	private void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			// AdapterView subclasses such as ListView throw UnsupportedOperationException from
			// removeAllViews, so failures here are ignored.
			try {
				((ViewGroup) view).removeAllViews();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The map selection is not carried over: the new instance starts on all maps, and its text
	 * filter is applied to that full list.
	 */
	public SearchView applyOrientationChanged(int orientation) {
		boolean isSearch = isSearchViewShowing();
		if (isSearch)
			hideSearchView();

		return new SearchView(mContext, mixGuide, onItemClick, onSearchClose,
				orientation, isSearch, filter);
	}
}
