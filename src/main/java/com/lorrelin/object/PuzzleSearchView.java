/*
 * Builds a search panel over the stage list held in StaticVarRestore.gamePlayO, where the typed
 * text and a chosen map are passed to SearchListPuzzleAdapter.filterList and a label shows when
 * nothing matches. A TextWatcher on the input refilters on every change. The map frame opens a
 * lazily built popup whose selection goes through updateMap, which empties the text and reloads
 * the adapter. Both paths read currentMapIndex into mapList, whose first entry is an added "all"
 * map with id -1. The parent must be a FrameLayout, because its foreground is dimmed while the
 * popup shows.
 */
package com.lorrelin.object;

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
import com.lorrelin.adapter.SearchListPuzzleAdapter;
import com.lorrelin.bitmap.BitmapUtils;
import com.lorrelin.utility.StaticVarRestore;

import java.util.ArrayList;

public class PuzzleSearchView extends FrameLayout {

	Context mContext;
	public ListView searchResultList;
	public SearchListPuzzleAdapter mSearchAdapter;
	ImageView searchClose, searchClear, searchIcon;
	EditText searchInput;
	ArrayList<StagePlayObject> spotList;
	AdapterView.OnItemClickListener onItemClick;
	/**
	 * Last non-empty search text. The watcher sets it to null on every change and sets it again
	 * only when the text is non-empty.
	 */
	String filter;
	FrameLayout basedFrame;
	boolean mixGuide;

	int orientation;

	OnClickListener onSearchClose;

	TextView noSpot;

	View searchPanel;

	// map filter
	ArrayList<MapObject> mapList;
	View mapFrame;
	TextView mapName;

	View mMapPopupLayout;
	PopupWindow mMapPopupWindow;
	/**
	 * This is an index into mapList, not a map id. Index 0 is the "all" entry, so the watcher
	 * passes -1, meaning no map filter, until another map is picked.
	 */
	int currentMapIndex = 0;

	public PuzzleSearchView(final Context c, final boolean mixGuide,
			final AdapterView.OnItemClickListener onItemClick,
			final OnClickListener onSearchClose, final int orientation,
			boolean viewShowing, String lastFilter) {
		super(c);

		mContext = c;
		this.mixGuide = mixGuide;
		this.orientation = orientation;
		this.onItemClick = onItemClick;
		filter = lastFilter;
		this.onSearchClose = onSearchClose;
		spotList = new ArrayList<StagePlayObject>(
				StaticVarRestore.gamePlayO.getStageList());

		// Maps are optional. Without them mapList stays null, the watcher filters with -1 and
		// updateMap hides the map frame.
		if (StaticVarRestore.gamePlayO.getMapArray() != null) {
			// map
			mapList = new ArrayList<MapObject>(
					StaticVarRestore.gamePlayO.getMapArray());
			// Prepending the "all" entry shifts each real map up by one, so popup rows and
			// currentMapIndex line up with this list rather than with getMapArray().
			mapList.add(0,
					new MapObject(-1, mContext
							.getString(R.string.map_filter_all)));
		}
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		searchPanel = inflater.inflate(R.layout.view_search_panel, null);

		noSpot = (TextView) searchPanel.findViewById(R.id.noSpot);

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
		// It starts GONE, but the watcher toggles it between VISIBLE and INVISIBLE, so once text
		// has changed the hidden button still keeps its space.
		searchClear.setVisibility(View.GONE);

		searchInput = (EditText) searchPanel.findViewById(R.id.searchInput);
		searchInput.setHint(R.string.search_input_hint);
		searchInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				filter = null;

				// search filter
				if (s == null) {
					mSearchAdapter.filterList(
							mapList != null ? mapList.get(currentMapIndex)
									.getMapId() : -1, null);
					searchClear.setVisibility(View.INVISIBLE);
				} else {
					// An empty field takes the same path as a null one: only the current map's id
					// filters the list and the clear button hides.
					if (s.length() == 0) {
						mSearchAdapter.filterList(
								mapList != null ? mapList
										.get(currentMapIndex).getMapId() : -1,
								null);
						searchClear.setVisibility(View.INVISIBLE);
					} else {
						filter = s.toString();
						searchClear.setVisibility(View.VISIBLE);
						mSearchAdapter.filterList(
								mapList != null ? mapList
										.get(currentMapIndex).getMapId() : -1,
								s.toString());
					}
				}
				// After each filter, the caller's click listener is set again and the list is
				// refreshed, and the no-result label follows the adapter's new count.
				searchResultList.setOnItemClickListener(onItemClick);
				mSearchAdapter.notifyDataSetChanged();
				if (mSearchAdapter.getCount() == 0) {
					noSpot.setVisibility(View.VISIBLE);
				} else {
					noSpot.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}
		});

		// The adapter and list exist before updateMap(-1) below, because updateMap clears the
		// input, which fires the watcher that dereferences both.
		mSearchAdapter = new SearchListPuzzleAdapter(mContext, spotList);

		searchResultList = (ListView) searchPanel
				.findViewById(R.id.searchResultList);

		searchResultList.setAdapter(mSearchAdapter);
		searchResultList.setOnItemClickListener(onItemClick);

		// map
		mapFrame = searchPanel.findViewById(R.id.mapFrame);
		mapName = (TextView) searchPanel.findViewById(R.id.mapName);
		// Applies the "all" map, or hides the map frame when there are no maps, and empties the
		// input.
		updateMap(-1);
		mapFrame.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				initialMapFilter();
			}
		});

		addView(searchPanel);

		// showSearchView also clears the input, so the saved filter can only be restored after it.
		if (viewShowing)
			showSearchView();
		else
			hideSearchView();

		// Setting the saved text fires the watcher, which refilters with it and sets filter again.
		searchInput.setText(lastFilter);
	}

	/**
	 * Anchors the popup 10dp right of and 44dp below point p. The first call builds the window and
	 * its list, and later calls reshow the cached window. It shows nothing while the view has no
	 * parent or the game has no maps.
	 */
	private void showMapPopup(Context context, Point p) {

		int offsetX = (int) BitmapUtils.convertDpToPixel(context, 10);
		int offsetY = (int) BitmapUtils.convertDpToPixel(context, 44);

		if (mMapPopupWindow == null || mMapPopupLayout == null) {

			if (basedFrame == null) {
				// The parent is cached on first use and cast to FrameLayout, because its
				// foreground drawable serves as the dim layer.
				basedFrame = (FrameLayout) getParent();
			}

			if (basedFrame == null) {
				return;
			}

			if (mapList == null) {
				return;
			}

			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mMapPopupLayout = inflater.inflate(R.layout.view_map_popup, null);

			ListView listView = (ListView) mMapPopupLayout
					.findViewById(R.id.listView);
			MapListAdapter adapter = new MapListAdapter(context, mapList);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int index, long arg3) {
					// Picking the current row only dismisses the popup. For a new row, updateMap
					// runs before currentMapIndex changes, so the watcher fired by its clearing
					// still uses the old map, and updateMap's own filterList call then applies the
					// new one.
					if (currentMapIndex != index) {

						MapObject info = mapList.get(index);
						if (info != null) {
							updateMap(info.getMapId());
						}
						currentMapIndex = index;
					}
					mMapPopupWindow.dismiss();
				}
			});

			// On a 1080px-wide screen at density 3 this is 1080 - 60 = 1020px.
			int width = StaticVarRestore.screenWidth
					- (int) BitmapUtils.convertDpToPixel(context, 20);
			mMapPopupWindow = new PopupWindow(context);
			mMapPopupWindow.setContentView(mMapPopupLayout);
			mMapPopupWindow.setWidth(width);
			mMapPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			mMapPopupWindow.setFocusable(true);
			mMapPopupWindow
					.setOnDismissListener(new PopupWindow.OnDismissListener() {

						@Override
						public void onDismiss() {
							// Undoes the dimming applied at the end of showMapPopup.
							basedFrame.getForeground().setAlpha(0);
						}
					});
			mMapPopupWindow.setBackgroundDrawable(new BitmapDrawable());

			mMapPopupWindow.showAtLocation(mMapPopupLayout, Gravity.NO_GRAVITY,
					p.x + offsetX, p.y + offsetY);
		} else {
			mMapPopupWindow.showAtLocation(mMapPopupLayout, Gravity.NO_GRAVITY,
					p.x + offsetX, p.y + offsetY);
		}

		// Dims the parent's foreground to 128 of 255, about half opacity, on the first showing and
		// on each later one.
		basedFrame.getForeground().setAlpha(128);
	}

	private void initialMapFilter() {

		int[] location = new int[2];
		mapFrame.getLocationOnScreen(location);

		Point p = new Point();
		p.x = location[0];
		p.y = location[1];
		showMapPopup(mContext, p);
	}

	/**
	 * Lists map names for the popup. getItem and getItemId both return the position, so the click
	 * handler reads the MapObject from mapList by index.
	 */
	class MapListAdapter extends BaseAdapter {
		private LayoutInflater layoutInflater;
		private Context mContext;
		final ArrayList<MapObject> items;

		public MapListAdapter(Context context, ArrayList<MapObject> mapArray) {
			mContext = context;
			layoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			items = mapArray;
		}

		@Override
		public int getCount() {
			return items.size();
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
		public View getView(int position, View convertView, ViewGroup parent) {
			MainListHolder holder;
			// A recycled row keeps its TextView in the tag, so only new rows are inflated and
			// looked up.
			if (convertView == null) {
				holder = new MainListHolder();
				convertView = layoutInflater.inflate(
						R.layout.view_map_list_item, null);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				convertView.setTag(holder);
			} else {
				holder = (MainListHolder) convertView.getTag();
			}
			if (holder.name != null) {
				holder.name.setText(items.get(position).getMapName());
			}
			return convertView;
		}

		class MainListHolder {
			private TextView name;
		}
	}

	/**
	 * Takes a map id, not a list index, and always clears the search text first. For -1 it shows
	 * all stages. Another id is searched linearly in mapList and, if found, the adapter gets a
	 * fresh copy of the stage list filtered to that map. An unknown id changes nothing beyond the
	 * clearing.
	 */
	private void updateMap(int id) {
		if (StaticVarRestore.gamePlayO == null) {
			return;
		}
		clearSearchView();
		if (mapList != null) {
			// select map
			if (id != -1) {
				MapObject info = null;
				for (MapObject index : mapList) {
					if (index != null) {
						if (index.getMapId() == id) {
							info = index;
							break;
						}
					}
				}
				if (info != null) {
					mapName.setText(info.getMapName());
					spotList = new ArrayList<StagePlayObject>(
							StaticVarRestore.gamePlayO.getStageList());
					mSearchAdapter.setList(spotList);
					mSearchAdapter.filterList(info.getMapId(), null);
				}
			} else {
				mapName.setText(R.string.map_filter_all);
				spotList = new ArrayList<StagePlayObject>(
						StaticVarRestore.gamePlayO.getStageList());
				mSearchAdapter.setList(spotList);
				mSearchAdapter.filterList(-1, null);
			}
			mapFrame.setVisibility(VISIBLE);
		} else {
			mapFrame.setVisibility(GONE);
		}
		// Same no-result check the watcher does, here after the map filter.
		if (mSearchAdapter.getCount() == 0) {
			noSpot.setVisibility(View.VISIBLE);
		} else {
			noSpot.setVisibility(View.GONE);
		}
	}

	public void clearSearchView() {
		if (searchInput != null)
			searchInput.setText("");
	}

	public void hideSearchView() {
		if (searchPanel != null) {
			searchPanel.setVisibility(View.GONE);
		}
	}

	/**
	 * Showing also empties the input, which refilters to the current map alone.
	 */
	public void showSearchView() {
		if (searchPanel != null) {
			searchPanel.setVisibility(View.VISIBLE);
			clearSearchView();
		}
	}

	/**
	 * Only VISIBLE counts as showing, so GONE from hideSearchView and INVISIBLE both return false.
	 */
	public boolean isSearchViewShowing() {
		if (searchPanel == null) {
			return false;
		} else {
			if (searchPanel.getVisibility() == View.VISIBLE) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Looks up layoutSearchView inside this view, releases its drawables and children, then
	 * requests a garbage collection.
	 */
	public void onSearchViewDestroyed() {
		View v = findViewById(R.id.layoutSearchView);
		unbindDrawables(v);
		System.gc();
	}

	/**
	 * Walks the tree depth-first, clearing each background's callback so the drawable no longer
	 * refers to its view, and removing a group's children only after visiting them.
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
			// removeAllViews, and the catch keeps that from stopping the walk.
			try {
				((ViewGroup) view).removeAllViews();
			} catch (Exception e) {
			}
		}
	}

}
