/*
 * Draws a route between two map markers as red line segments. The constructor and setPath take the
 * route from the shared map's special-route cache if it has one, or else compute a shortest path
 * and store its marker ids in that cache. onDraw joins consecutive markers scaled to the canvas,
 * and clear switches to a mode that draws no lines.
 */
package com.lorrelin.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.view.View;

import com.lorrelin.map.RouteCompute;
import com.lorrelin.object.MapMarkerObject;
import com.lorrelin.utility.StaticVarRestore;

import java.util.ArrayList;
import java.util.List;

public class DrawView extends View {
	
	private static final String TAG = "DrawView";
	
	final int DrawLinesType = 0;
	final int ClearType = 1;
	int functionType = DrawLinesType;
	/**
	 * Markers in route order; this starts empty, so nothing is drawn if the map is null at
	 * construction.
	 */
	List<MapMarkerObject> path = new ArrayList<MapMarkerObject>();	
	
	public DrawView(Context context, int targetStart, int targetDestination) {		
		
		super(context);		
		
		// restore all marker selected default;
		if(StaticVarRestore.gamePlayO.getMap() != null){
			for(int i = 0; i < StaticVarRestore.gamePlayO.getMap().getMapMarkerList().size(); i++) {
				StaticVarRestore.gamePlayO.getMap().getMapMarkerList().get(i).clean();
			}
			
			// Got special route list from cache
			ArrayList<Integer> specialRouteList = StaticVarRestore.gamePlayO.getMap().getSpecialRoute(targetStart, targetDestination);
			
			// A non-empty cached id list is mapped back to marker objects in order; an id with no
			// matching marker is skipped, so the path can be shorter than the cached list.
			if(specialRouteList.size() > 0){
			
				path = new ArrayList<MapMarkerObject>();
				
				for(int i : specialRouteList){				
					for(MapMarkerObject m : StaticVarRestore.gamePlayO.getMap().getMapMarkerList()){
						if(m.getMarkerId() == i){
							path.add(m);
							break;
						}					
					}	
				}
				
			} else {		
			
				Log.d(TAG, Integer.toString(targetStart));
				Log.d(TAG, Integer.toString(targetDestination));
				
				// computeTargetPaths runs from the start marker before getShortestPathTo reads the
				// route to the destination.
				RouteCompute.computeTargetPaths(StaticVarRestore.gamePlayO.getMap().getMarkerObject(targetStart));
		        path = RouteCompute.getShortestPathTo(StaticVarRestore.gamePlayO.getMap().getMarkerObject(targetDestination));
		        
		        // update to special route cache		        
		        ArrayList<Integer> routeList = new ArrayList<>();
		        
		        // The ids are collected in path order, so a later cache hit rebuilds the same
		        // sequence.
		        for(MapMarkerObject m : path){	        	
		        	int id = m.getMarkerId();
		        	routeList.add(id);
		        }
		        
		        StaticVarRestore.gamePlayO.getMap().addSpecialRoute(routeList);     
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {

	    super.onDraw(canvas);
	    
	    switch(functionType){
	
		    case DrawLinesType:
			    int width = canvas.getWidth();
			    int height = canvas.getHeight();
		
			    Paint paint = new Paint();		    
		
			    // Starting at 1 gives one segment per consecutive pair: n markers draw n-1 lines,
			    // and 0 or 1 markers draw nothing.
			    for (int i = 1; i < path.size(); i++) {
			    	paint.setColor(Color.RED);
		            paint.setStrokeWidth(10);
		            // Marker left and top are fractions of the canvas, so on a 1000x800 canvas a
		            // marker at 0.25, 0.5 maps to pixel (250, 400).
		            canvas.drawLine((int)Math.round((width * path.get(i - 1).getMarkerLeft())), (int)Math.round((height * path.get(i - 1).getMarkerTop())), (int)Math.round((width * path.get(i).getMarkerLeft())), (int)Math.round((height * path.get(i).getMarkerTop())), paint);
			    }
			    
			    break;
			    
		    case ClearType:
		    	// No path lines are drawn in this mode, so the route disappears on the next draw.
		    	canvas.drawColor(Color.parseColor("#00000000"));
		    	
		    	break;
		    
	    }
	}
	
	public void clear(){		
		functionType = ClearType;
		invalidate();
	}
	
	/**
	 * Repeats the constructor's lookup, but a null map keeps the previous path, then switches back
	 * to line drawing and redraws.
	 */
	public void setPath(int targetStart, int targetDestination){
		
		if(StaticVarRestore.gamePlayO.getMap() != null){
														
			for(int i = 0; i < StaticVarRestore.gamePlayO.getMap().getMapMarkerList().size(); i++) {
				StaticVarRestore.gamePlayO.getMap().getMapMarkerList().get(i).clean();
			}		
			
			// Got special route list from cache
			ArrayList<Integer> specialRouteList = StaticVarRestore.gamePlayO.getMap().getSpecialRoute(targetStart, targetDestination);
			
			if(specialRouteList.size() > 0){
			
				path = new ArrayList<>();
				
				for(int i : specialRouteList){				
					for(MapMarkerObject m : StaticVarRestore.gamePlayO.getMap().getMapMarkerList()){
						if(m.getMarkerId() == i){
							path.add(m);
							break;
						}					
					}	
				}
				
			} else {
			
				RouteCompute.computeTargetPaths(StaticVarRestore.gamePlayO.getMap().getMarkerObject(targetStart));
			    path = RouteCompute.getShortestPathTo(StaticVarRestore.gamePlayO.getMap().getMarkerObject(targetDestination));
			    
		        // update to special route cache		        
		        ArrayList<Integer> routeList = new ArrayList<Integer>();
		        
		        for(MapMarkerObject m : path){	        	
		        	int id = m.getMarkerId();
		        	routeList.add(id);
		        }
		        
		        StaticVarRestore.gamePlayO.getMap().addSpecialRoute(routeList);   
			}
		}
		
		functionType = DrawLinesType;
		invalidate();
	}
}
