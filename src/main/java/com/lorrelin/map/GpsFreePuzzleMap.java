package com.lorrelin.map;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lorrelin.R;
import com.lorrelin.gps.GPSService;
import com.lorrelin.object.StagePlayObject;
import com.lorrelin.utility.Constant;
import com.lorrelin.utility.StaticVarRestore;

import java.util.ArrayList;

/**
 * Free-order puzzle of an outdoor guide: FreePuzzleMap with the GPS map page (Constant.MAP_URL)
 * laid over its tile map, showing the stages on display and the player, whom GPSService moves with
 * markMove. GPSService reports the nearest stage, whose marker then takes FreePuzzleMap's usual
 * arrival path.
 */
public class GpsFreePuzzleMap extends FreePuzzleMap {

    public static WebView googleMapWebView;
    public static boolean webviewReady = false;

    WebView mapWebView;
    String shownMarkers = "";

    /**
     * GPSService reports on every fix, so stage changes (found, opened, answered) reach the page
     * within a report.
     */
    BroadcastReceiver markerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateMapMarkers();
        }
    };

    {
        // This GPSService branch moves GpsPuzzleMap.googleMapWebView, which is this class's, and
        // reports the position of the nearest stage in the stage list.
        gpsServiceType = GPSService.FROM_GPS_FREE_PUZZLE;
        gpsServiceSource = GPSService.FROM_GPS_FREE_PUZZLE;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The page lies over the tile map and under the map's controls.
        View tiles = findViewById(R.id.tileViewRelative);
        ViewGroup parent = (ViewGroup) tiles.getParent();
        mapWebView = new WebView(this);
        parent.addView(mapWebView, parent.indexOfChild(tiles) + 1,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        GpsMapActivity.loadMapPage(mapWebView, new Runnable() {
            @Override
            public void run() {
                googleMapWebView = mapWebView;
                webviewReady = true;
                shownMarkers = "";
                updateMapMarkers();
            }
        });
        LocalBroadcastManager.getInstance(this).registerReceiver(markerReceiver, new IntentFilter(Constant.STAGE_FILTER));
    }

    void updateMapMarkers() {
        if (!webviewReady || StaticVarRestore.gamePlayO == null) return;
        String markers = GpsMapActivity.stageMarkers(StaticVarRestore.gamePlayO.getStageList(), true);
        if (!markers.equals(shownMarkers)) {
            shownMarkers = markers;
            mapWebView.evaluateJavascript("setMarkers(" + markers + ")", null);
        }
    }

    /**
     * An outdoor puzzle has no tile map: the stages open for detection as FreePuzzleMap opens them
     * (addPuzzleMarker, without markers). FreePuzzleMap's arrival path keys a stage by its marker
     * id and indexes the stage list by its stage id: here they take their spot key ids and their
     * positions (the loader renumbers the stages of indoor guides only).
     */
    @Override
    void initialTileView(boolean first) {
        ArrayList<StagePlayObject> stageList = StaticVarRestore.gamePlayO.getStageList();
        for (StagePlayObject stage : stageList) {
            stage.setMarkerId(stage.getSpotKeyId());
            stage.setStageId(stageList.indexOf(stage));
        }
        addPuzzleMarker(null);
    }

    /** The page, not a tile map, shows the stages and the player. */
    @Override
    public void initialTileAction() {
    }

    /** No tile maps to switch between. */
    @Override
    public boolean doAutoMapSwitchByMarker(int markerId, boolean mapSame, PositioningAfterSwitch callback) {
        return false;
    }

    @Override
    public boolean doAutoMapSwitchByLocation(double longPos, double latPos, PositioningAfterSwitch callback) {
        return false;
    }

    @Override
    protected void setUserMarker(int userMarkerId) {
    }

    @Override
    protected void setUserMarker(double longPos, double latPos) {
    }

    @Override
    int toMarkerId(int stageIndex) {
        ArrayList<StagePlayObject> stageList = StaticVarRestore.gamePlayO.getStageList();
        return stageIndex >= 0 && stageIndex < stageList.size() ? stageList.get(stageIndex).getMarkerId() : -1;
    }

    @Override
    protected void onDestroy() {
        webviewReady = false;
        googleMapWebView = null;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(markerReceiver);
        if (mapWebView != null) mapWebView.destroy();
        super.onDestroy();
    }
}
