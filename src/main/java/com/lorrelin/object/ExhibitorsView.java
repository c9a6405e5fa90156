/*
 * A searchable exhibitor panel built in code from the view_search_panel layout. The constructor
 * copies the exhibitor list from StaticVarRestore.gamePlayO, wires the close, clear and row-click
 * handlers, and sets visibility. It then writes the saved filter into the input, which runs the
 * text watcher and builds the list to show. Each text change replaces the adapter, and row clicks
 * read from whichever adapter is current. On rotation, applyOrientationChanged returns a fresh
 * view that keeps the filter and visibility, for the caller to add in place of this one.
 */
package com.lorrelin.object;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.lorrelin.R;
import com.lorrelin.adapter.ExhibitorAdapter;
import com.lorrelin.utility.StaticVarRestore;

import java.util.ArrayList;

public class ExhibitorsView extends FrameLayout{

	Context mContext;
	
	View exhibitorPanel;
	ImageView exhibitorClose;
	ImageView exhibitorIcon;
	ImageView exhibitorClear;
	EditText exhibitorInput;
	
	
	public ListView exhibitorResultList;
	public ExhibitorAdapter mExhibitorAdapter;
    ArrayList<ExhibitorObject> exhibitorsList;
	ArrayList<ExhibitorObject> exhibitorsResultList;
    
	OnClickListener onExhibitorClose;
	onExhibitorClick onItemClick;
	
	int orientation;
	String filter = null;
	public ExhibitorsView(Context mContext, int orientation, final String filter, boolean isShow, OnClickListener onExhibitorClose, onExhibitorClick onItemClick){
		super(mContext);
		this.mContext = mContext;
		this.orientation = orientation;
		
		this.filter = filter;
		
		this.onExhibitorClose = onExhibitorClose;
		this.onItemClick = onItemClick;
		
    	// Copies the list so that filtering never changes the shared game-play list; the copy is
    	// taken once, so later changes to that list are not seen here.
    	exhibitorsList = new ArrayList<ExhibitorObject>(StaticVarRestore.gamePlayO.getExhibitorList());
		
		LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		exhibitorPanel = inflater.inflate(R.layout.view_search_panel, null);
		
		exhibitorClose = (ImageView) exhibitorPanel.findViewById(R.id.searchClose);
		exhibitorClose.setOnClickListener(onExhibitorClose);

		exhibitorIcon = (ImageView) exhibitorPanel.findViewById(R.id.searchIcon);
		exhibitorClear = (ImageView) exhibitorPanel.findViewById(R.id.searchClear);
		exhibitorClear.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				clearExhibitorsView();
			}
		});
		// Starts as GONE, but the watcher later switches it between VISIBLE and INVISIBLE, so
		// after the first text change it keeps its space in the layout.
		exhibitorClear.setVisibility(View.GONE);
		
		exhibitorInput = (EditText) exhibitorPanel.findViewById(R.id.searchInput);
		exhibitorInput.setHint(R.string.exhibitor_search_hint);
		exhibitorInput.addTextChangedListener(new TextWatcher(){

			   public void afterTextChanged(Editable s) {

				   // Detaches the old adapter first; every branch below installs a new one.
				   exhibitorResultList.setAdapter(null);
				   
				   ExhibitorsView.this.filter = null;
				   // A null or empty query shows the full list and hides the clear button.
				   if(s == null){					   
					   mExhibitorAdapter = new ExhibitorAdapter(mContext, exhibitorsList);
					   exhibitorResultList.setAdapter(mExhibitorAdapter);		
						   
					   exhibitorClear.setVisibility(View.INVISIBLE);
				   }
				   else if(s.length() == 0){
					   mExhibitorAdapter = new ExhibitorAdapter(mContext, exhibitorsList);
					   exhibitorResultList.setAdapter(mExhibitorAdapter);
					   exhibitorClear.setVisibility(View.INVISIBLE);
				   }else{				   
					   ExhibitorsView.this.filter = s.toString();
					   exhibitorClear.setVisibility(View.VISIBLE);
					   exhibitorsResultList = new ArrayList<ExhibitorObject>();
 
					   // Matching exhibitors are listed under their region header
					   for(ExhibitorObject exhibitor : exhibitorsList){ 
						   if(!exhibitor.isRegion()){
							   // Case-insensitive substring match; for example, the query "ab"
							   // matches "Lab Tech".
							   if(exhibitor.getName().toLowerCase().contains(s.toString().toLowerCase())){
								   // Adds the first header with the same region once, ahead of
								   // this exhibitor. contains compares by identity, because equals
								   // is not overridden in ExhibitorObject. An exhibitor whose
								   // region has no header is still added, without a header.
								   for(ExhibitorObject exhibitor2 : exhibitorsList){
									   if(exhibitor2.isRegion() && exhibitor.getRegion().equals(exhibitor2.getRegion())){
										   if(!exhibitorsResultList.contains(exhibitor2))
											   exhibitorsResultList.add(exhibitor2);
										   break;
									   }
								   }
								   
								   exhibitorsResultList.add(exhibitor);
							   }
						   }
					   }

					   
					   mExhibitorAdapter = new ExhibitorAdapter(mContext, exhibitorsResultList);				   
					   exhibitorResultList.setAdapter(mExhibitorAdapter);
				   }
				   // Reached from every branch, since each branch assigns mExhibitorAdapter.
				   mExhibitorAdapter.notifyDataSetChanged(); 
			   }
			   public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			   }
			   public void onTextChanged(CharSequence s, int start,int before, int count) {
			   }
		});
		 
		mExhibitorAdapter = new ExhibitorAdapter(mContext, exhibitorsList);
		// Must be assigned before any setText on the input, because the watcher dereferences
		// exhibitorResultList; both setText paths below run after this line.
		exhibitorResultList = (ListView) exhibitorPanel.findViewById(R.id.searchResultList);
		exhibitorResultList.setAdapter(mExhibitorAdapter);
		exhibitorResultList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(onItemClick != null){
					// Reads from the adapter that is shown now, so position indexes into the
					// filtered list; region header rows are passed to the callback as well.
					ExhibitorObject info = (ExhibitorObject) mExhibitorAdapter.getItem(position);
					if(info != null){
						onItemClick.onClick(info);
					}
				}
			}
			
		});
		
		
		addView(exhibitorPanel);
		
		if(isShow){
			showExhibitorsView();
		}
		else{
			hideExhibitorsView();
		}

		// Uses the constructor parameter rather than the field, because the clear in
		// showExhibitorsView has already reset the field to null through the watcher; a null
		// filter shows as empty text.
		exhibitorInput.setText(filter);
	}
	
	/**
	 * Emptying the text fires the watcher, which restores the full list and hides the clear
	 * button.
	 */
	public void clearExhibitorsView(){
		

		if(exhibitorInput != null){
			exhibitorInput.setText("");	

		}
	}
	
	public void hideExhibitorsView(){
		if(exhibitorPanel != null){
			exhibitorPanel.setVisibility(View.GONE);
		}
	}
	
	public void showExhibitorsView(){
		if(exhibitorPanel != null){
			// Showing the panel always starts from an empty query.
			clearExhibitorsView();
			
			exhibitorPanel.setVisibility(View.VISIBLE);
		}
	}
	
	public boolean isExhibitorsViewShowing(){
		if(exhibitorPanel == null){
			return false;
		}
		// 0 is View.VISIBLE, so both INVISIBLE and GONE count as not showing.
		return exhibitorPanel.getVisibility() == 0;
	}
	
	public void onExhibitorsViewDestroyed(){
		// Detaches background drawable callbacks across the panel tree, empties its groups, then
		// asks for a garbage collection; the panel has no children afterwards.
		unbindDrawables(findViewById(R.id.layoutSearchView));
		System.gc();
	}
	
    /**
     * Recurses depth first, clearing children before emptying their parent; removal errors are
     * swallowed so that the other groups are still processed.
     */
    private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            try{
                ((ViewGroup) view).removeAllViews();
            }catch(Exception e){}
        }
    }
    
	public ExhibitorsView applyOrientationChanged(int orientation){
		// Reads visibility before hiding, because hideExhibitorsView sets GONE and the new view
		// must open in the same state.
		boolean isShow = exhibitorPanel.getVisibility() == 0;
		
		if(isShow){
			hideExhibitorsView();
		}
		
		// This view is only hidden, not removed; the caller adds the returned view and discards
		// this one.
		return new ExhibitorsView(mContext, orientation, filter, isShow, onExhibitorClose, onItemClick);
	}
	
	/**
	 * Callback for a tapped row; it can receive region headers as well as exhibitors.
	 */
	public interface onExhibitorClick{
		public void onClick(ExhibitorObject exhibitor);
	}
}
