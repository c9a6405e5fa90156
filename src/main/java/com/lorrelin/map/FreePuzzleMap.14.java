package com.lorrelin.map;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorEventListener;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.lorrelin.R;
import com.lorrelin.bitmap.BitmapUtils;
import com.lorrelin.bitmap.GetRecyclableBitmap;
import com.lorrelin.gps.LocationUtils;
import com.lorrelin.object.CornerMapObject;
import com.lorrelin.object.EventView;
import com.lorrelin.object.ExhibitorsView;
import com.lorrelin.object.GameSpotDialog;
import com.lorrelin.object.MapMarkerObject;
import com.lorrelin.object.MapObject;
import com.lorrelin.object.PuzzleItem;
import com.lorrelin.object.PuzzleSearchView;
import com.lorrelin.object.StagePlayObject;
import com.lorrelin.parent.BeaconActivity;
import com.lorrelin.parent.ImmersiveActivity;
import com.lorrelin.sqlite.CallDBSQLMethod;
import com.lorrelin.utility.StaticVarRestore;
import com.lorrelin.utility.TextUtils;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Map screen for free puzzle play. GPS broadcasts move the user marker, detect arrival at stages
 * and may switch maps.
 */
public class FreePuzzleMap extends BeaconActivity implements SensorEventListener {

    EventView eventView;
    PuzzleSearchView mSearchView;
    ExhibitorsView mExhibitorsView;

    /**
     * -1 means no stage has been triggered yet.
     */
    static int lastStage = -1;
    int cornerMapCurrentId;

    PreviewPagerAdapter previewPagerAdapter;

    boolean noGpsSignal;
    Dialog locationHintDialog;

    float timeCounter;
    boolean repeatDetectFinishedSpot;
    boolean directTrigger;
    boolean puzzle;
    boolean onPause;
    boolean adViewOn;


    public class GPSResultReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            checkGpsEvent(intent);
            boolean serachViewVisibility = mSearchView != null && mSearchView.isSearchViewShowing();
            boolean exhibitorsViewVisibility = mExhibitorsView != null && mExhibitorsView.isExhibitorsViewShowing();
            boolean eventViewVisibility = eventView != null && eventView.isEventViewShowing();

            // Updates are dropped while an alert, ad view, event, search or exhibitors view is
            // showing, or when neither the GPS nor the network provider is enabled. A talk dialog
            // or storyboard only blocks when directTrigger is false.
            if (!(!alertOn && (directTrigger || !checkTalkDialogVisibility() && !checkStoryBoardVisibility())
                    && !adViewOn && !eventViewVisibility && !serachViewVisibility && !exhibitorsViewVisibility && (LocationUtils.checkGpsStatus(FreePuzzleMap.this) || LocationUtils.checkNetworkStatus(FreePuzzleMap.this))))
                return;

            Bundle bundle = intent.getBundleExtra("data");
            double gpsLat = bundle.getDouble("Lat", 0);
            double gpsLong = bundle.getDouble("Long", 0);
            bundle.getBoolean("provider_check");
            final int detectMarkerId = bundle.getInt("result", -1);

            // Both coordinates being 0 counts as no signal. That is also what the bundle defaults
            // give when the extras are missing, so a fix at exactly 0,0 is handled the same way.
            if (gpsLat == 0 && gpsLong == 0) {
                noGpsSignal = true;
            } else {
                noGpsSignal = false;
                // Detection and positioning only happen once timeCounter has reached 10.
                if (timeCounter >= 10) {
                    final StagePlayObject detectedSpot = StaticVarRestore.gamePlayO.getStageByMarkerId(detectMarkerId);//目前偵測的Spot
                    int currentMarkerId = StaticVarRestore.gamePlayO.getCurrentUserMarkerId();//目前使用者的Marker id

                    final boolean currentMarker = currentMarkerId == detectMarkerId;

                    // In puzzle mode a known spot not flagged for detection is ignored completely,
                    // including map positioning.
                    if (puzzle && detectedSpot != null && !detectedSpot.getForDetection()) return;

                    // This is either run directly below or handed to an auto map switch. It reads
                    // currentMarker as captured before setCurrentUserMarkerId updates the stored
                    // marker id.
                    ImmersiveActivity.PositioningAfterSwitch positioningAfterSwitch = new ImmersiveActivity.PositioningAfterSwitch() {
                        @Override
                        public void onPositioning() {
                            final CornerMapObject corner = StaticVarRestore.gamePlayO.getMap().getCornerMapObject();

                            if (detectMarkerId != -1) {
                                if (!currentMarker)
                                    setUserMarker(detectMarkerId);
                            }
                            //Calculate GPS position
                            else if (corner != null) {
                                double lx0 = corner.getTopLeftLong(), ly0 = corner.getTopLeftLat();
                                double lx1 = corner.getTopRightLong(), ly1 = corner.getTopRightLat();
                                double lx2 = corner.getBottomLeftLong(), ly2 = corner.getBottomLeftLat();

                                double getPos[] = CornerPositioningUtils.getMapPosition(gpsLong, gpsLat, lx0, ly0, lx1, ly1, lx2, ly2);
                                double posX = getPos[0], posY = getPos[1];

                                // Only positions inside 0..1 on both axes move the marker. For
                                // example (0.5, 0.25) is accepted, while (1.2, 0.3) is dropped and
                                // the marker stays where it was.
                                if (posX >= 0 && posX <= 1 && posY >= 0 && posY <= 1) {

                                    StaticVarRestore.gamePlayO.setCurrentUserGpsPosition(gpsLong, gpsLat);
                                    // indexOf gives -1 if the current map is not in the map array.
                                    cornerMapCurrentId = StaticVarRestore.gamePlayO.getMapArray().indexOf(StaticVarRestore.gamePlayO.getMap());

                                    setUserMarker(posX, posY);
                                }
                            }
                        }
                    };

                    // -1 means the detected marker belongs to no known stage.
                    int currentSpotItem = -1;

                    StagePlayObject stage;
                    //Check if Player Arrived
                    if (detectMarkerId != -1 && (stage = StaticVarRestore.gamePlayO.getStageByMarkerId(detectMarkerId)) != null) {
                        // Exceptions from the activity check are swallowed so the arrival is still
                        // handled.
                        try {
                            if (StaticVarRestore.gamePlayO.getActivityList() != null) {
                                checkActivityStatus(stage.getActivityId(), stage.getStampId());
                            }
                        } catch (Exception e) {
                            // ignored
                        }

                        // currentSpotItem holds the stage id, but from here on it is used as an
                        // index into getStageList(), so stage ids must equal their positions in
                        // that list.
                        currentSpotItem = stage.getStageId();
                        StaticVarRestore.gamePlayO.setCurrentStage(currentSpotItem);
                    }


                    // Only a marker id different from the current one is processed, so staying at
                    // the same marker does not re-trigger arrival. The new id is stored and
                    // recorded whether or not the visit counts as an arrival.
                    if (detectMarkerId != -1 && !currentMarker) {
                        StaticVarRestore.gamePlayO.setCurrentUserMarkerId(detectMarkerId);

                        boolean trueArrive;

                        // While a talk dialog or storyboard is showing, an arrival only counts
                        // when directTrigger is set.
                        if (checkTalkDialogVisibility() || checkStoryBoardVisibility()) {
                            if (currentSpotItem != -1 && directTrigger) {
                                if (puzzle) {
                                    StagePlayObject stageFindTemplet = StaticVarRestore.gamePlayO.getStageByMarkerId(detectMarkerId);
                                    // In puzzle mode it counts if the answer status is set, the
                                    // stage is unfinished, or repeat detection is allowed. Outside
                                    // puzzle mode it counts unless the stage is finished and
                                    // repeats are not allowed.
                                    if (stageFindTemplet.getTmAnswerStatus() || !stageFindTemplet.getStageFinish() || repeatDetectFinishedSpot)
                                        trueArrive = true;
                                    else trueArrive = false;
                                } else {
                                    if (!(StaticVarRestore.gamePlayO.getStageList().get(currentSpotItem).getStageFinish() && !repeatDetectFinishedSpot))
                                        trueArrive = true;
                                    else trueArrive = false;
                                }
                            } else trueArrive = false;
                        } else {
                            if (currentSpotItem != -1) {
                                if (puzzle) {
                                    StagePlayObject stageFindTemplet = StaticVarRestore.gamePlayO.getStageByMarkerId(detectMarkerId);
                                    if (stageFindTemplet.getTmAnswerStatus() || !stageFindTemplet.getStageFinish() || repeatDetectFinishedSpot)
                                        trueArrive = true;
                                    else trueArrive = false;
                                } else {
                                    if (!(StaticVarRestore.gamePlayO.getStageList().get(currentSpotItem).getStageFinish() && !repeatDetectFinishedSpot))
                                        trueArrive = true;
                                    else trueArrive = false;
                                }
                            } else trueArrive = false;
                        }

                        saveMarkerRecord(detectMarkerId, -1, "gps");


                        // lastStage is static, so it is shared by every instance of this activity.
                        // A stage equal to it is not triggered again.
                        if (trueArrive && lastStage != currentSpotItem && currentSpotItem != -1) {
                            final StagePlayObject spot = StaticVarRestore.gamePlayO.getStageList().get(currentSpotItem);

                            if (puzzle && !spot.getForDetection()) return;

                            // First discovery of a puzzle spot: the spot is flagged as showing and
                            // answered, the answer status is stored as 1, and the preview list is
                            // refiltered so the spot appears. A location_first_arrived record is
                            // logged when the spot has a puzzle item.
                            if (puzzle && !spot.getStageFinish()) {
                                spot.setIsShowing(true);
                                spot.setTmAnswerStatus(true);

                                Context mContext = FreePuzzleMap.this;

                                ContentValues cv = new ContentValues();
                                cv.put("stage_answer_status", 1);
                                CallDBSQLMethod.UpdateDataBaseData(mContext, cv,
                                        "user_game_stage_record",
                                        "game_id = " + StaticVarRestore.gamePlayO.getGameId() + " AND spot_key_id = " + spot.getSpotKeyId());

                                previewPagerAdapter.filterShowingList();

                                //update puzzle record for puzzle detection
                                PuzzleItem dbObject = StaticVarRestore.gamePlayO.getPuzzle().getItemBySpot(spot.getSpotKeyId());
                                if (dbObject != null)
                                {
                                    ContentValues contentValues = new ContentValues();
                                    contentValues.put("puzzle_id", dbObject.getPuzzleId());
                                    contentValues.put("puzzle_item_id", dbObject.getId());
                                    contentValues.put("guide_id", dbObject.getGuideId());
                                    contentValues.put("spot_key_id", dbObject.getSpotKeyId());

                                    // The user id stays -1 if no user can be loaded even after
                                    // reading the token data.
                                    long userKey = -1;
                                    if (StaticVarRestore.userO != null) userKey = StaticVarRestore.userO.getUserId();
                                    else {
                                        CallDBSQLMethod.getUserTokenData(FreePuzzleMap.this);
                                        if (StaticVarRestore.userO != null)
                                            userKey = StaticVarRestore.userO.getUserId();
                                    }

                                    contentValues.put("user_id", userKey);
                                    // The time uses the device's default time zone.
                                    contentValues.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                                    contentValues.put("type", "location_first_arrived");
                                    contentValues.put("app_local_token", TextUtils.getAppLocalToken());

                                    CallDBSQLMethod.InsertDataBaseData(FreePuzzleMap.this, "puzzle_record_data", contentValues);
                                }

                                updateAnswer(spot,
                                        new GameSpotDialog.OnAnswerSend() {
                                            @Override
                                            public void onSend() {
                                                sendAnswer(spot);
                                            }
                                        },
                                        new GameSpotDialog.OnAnswerSend() {
                                            @Override
                                            public void onSend() {
                                                handleStory(spot);
                                            }
                                        });
                            }

                            if (onPause)
                                triggerBackgroundNotify();

                            // The finish flag passed here is read before the stage is marked
                            // finished a few lines below, so the dialog sees whether the stage had
                            // been finished before this arrival. Swapping the order would always
                            // pass true.
                            callStageDialog(currentSpotItem, 1, StaticVarRestore.gamePlayO.getStageList().get(currentSpotItem).getStageFinish());
                            updateSelectedMarker(false, spot.getMarkerId());

                            MapMarkerObject markerObject = StaticVarRestore.gamePlayO.getMap().getMarkerObject(spot.getMarkerId());
                            if (markerObject != null)
                                frameTo(markerObject.getMarkerLeft(), markerObject.getMarkerTop());

                            // -1 equals Activity.RESULT_OK.
                            onActivityResult(1, -1, null);

                            StaticVarRestore.gamePlayO.getStageList().get(currentSpotItem).setStageFinish(true);
                            setMapMarkerComplete(StaticVarRestore.gamePlayO.getCurrentStage());
                        }
                    }

                    //Auto Switch Map
                    boolean resultS = !(!currentMarker || detectMarkerId == -1) || doAutoMapSwitchByMarker(detectMarkerId, currentMarker, positioningAfterSwitch) || doAutoMapSwitchByLocation(gpsLong, gpsLat, positioningAfterSwitch);

                    // resultS is true straight away when the detected marker is already the
                    // current one, so nothing is switched or repositioned. Otherwise a
                    // marker-based switch is tried, then a location-based one. When either returns
                    // true, onPositioning is not called here; the callback goes to that method
                    // instead.
                    if (!resultS)
                        positioningAfterSwitch.onPositioning();
                }
            }
        }
    }

    public interface DialogFinishMethod {
        void afterDialogFinish();
    }

    interface AfterRecordUpload {
        void onUpload(boolean success);
    }

    interface EventListener {
        void onEventFinished();
    }

    interface CommentListener {
        void onComment(int starLong, String content);
    }

    private interface StoryBoardListener {
        void onShow();
        void onHide();
    }

    /**
     * list holds every stage and displayList the filtered subset that is paged. viewMap tracks
     * live pages by spot key id so they can be rebound in place.
     */
    class PreviewPagerAdapter extends PagerAdapter {

        Context context;

        @NonNull
        ArrayList<StagePlayObject> list;

        @NonNull
        ArrayList<StagePlayObject> displayList;

        HashMap<Integer, View> viewMap = new HashMap<>();

        public PreviewPagerAdapter(Context context, @NonNull ArrayList<StagePlayObject> list) {
            this.context = context;
            this.list = list;
            this.displayList = new ArrayList<>();
            displayList.addAll(list);

            filterShowingList();
        }

        @Override
        public int getCount() {
            return displayList.size();
        }

        public StagePlayObject getItem(int position) {
            if (displayList != null && displayList.size() > position) {
                return displayList.get(position);
            }
            return null;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
            // instantiateItem returns the page view itself as its key object.
            return o == view;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            //create item view
            View view = inflater.inflate(R.layout.view_preview_pager_puzzle, null);
            container.addView(view);

            StagePlayObject stage = displayList.get(position);
            updateViews(view, stage.getSpotKeyId());

            viewMap.put(stage.getSpotKeyId(), view);

            if (view == null) {
                return container;
            }

            return view;
        }

        private void updateViews(View view, int spotKeyId) {
            final StagePlayObject mStage = StaticVarRestore.gamePlayO.getStageByKeyId(spotKeyId);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view.findViewById(R.id.previewFrame);
            TextView stageName = (TextView) view.findViewById(R.id.name);
            ImageView img = (ImageView) view.findViewById(R.id.previewImg);
            ChipGroup chipGroup = (ChipGroup) view.findViewById(R.id.chipGroup);
            // A rebound page is cleared first so its chips are not added a second time.
            chipGroup.removeAllViewsInLayout();

            PuzzleItem puzzleItem = StaticVarRestore.gamePlayO.getPuzzle().getItemBySpot(mStage.getSpotKeyId());
            // A stage finished with its answer status still set counts as discovered but not
            // cleared, so it shows the second cover.
            boolean discovered = mStage.getStageFinish() || mStage.getTmAnswerStatus();
            boolean cleared = mStage.getStageFinish() && !mStage.getTmAnswerStatus();

            stageName.setText(mStage.getStageName());
            if (!discovered)
                img.setImageBitmap(GetRecyclableBitmap.img_catch(context, R.drawable.image_stagecover_01));
            else if (!cleared)
                img.setImageBitmap(GetRecyclableBitmap.img_catch(context, R.drawable.image_stagecover_02));
            else img.setImageBitmap(GetRecyclableBitmap.img_catch(context, R.drawable.image_stagecover_03));

            View.OnClickListener enterListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callStageDialog(mStage.getStageId(), 0, false);
                }
            };

            //define chip style
            final float iconSize = BitmapUtils.convertDpToPixel(context, 20);
            final int width = (int) BitmapUtils.convertDpToPixel(context, 80);
            final int height = (int) BitmapUtils.convertDpToPixel(context, 35);
            final int iconPadding = (int) BitmapUtils.convertDpToPixel(context, 8);


            final int strokeWidth = (int) BitmapUtils.convertDpToPixel(context, 1);

            //generate chip (hint button)
            Chip chipHint = (Chip) inflater.inflate(R.layout.view_keyword_button, null);
            chipHint.setMinWidth(width);
            chipHint.setHeight(height);
            chipHint.setEnsureMinTouchTargetSize(false);
            chipHint.setIconStartPadding(iconPadding);
            chipHint.setChipIconSize(iconSize);
            chipHint.setChipStrokeColorResource(R.color.gray7);
            chipHint.setText(R.string.find_location);
            chipHint.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateHint(mStage);
                    // The dialog is dismissed and shown again so it reappears with the hint just
                    // set by updateHint.
                    if (locationHintDialog != null) {
                        locationHintDialog.dismiss();
                        locationHintDialog.show();

                        // The click log is written on a separate thread so the database insert
                        // stays off the UI thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                ContentValues contentValues = new ContentValues();
                                contentValues.put("puzzle_item_id", puzzleItem.getId());
                                contentValues.put("puzzle_id", puzzleItem.getPuzzleId());
                                contentValues.put("guide_id", puzzleItem.getGuideId());
                                contentValues.put("spot_key_id", puzzleItem.getSpotKeyId());

                                long userKey = -1;
                                if (StaticVarRestore.userO != null) userKey = StaticVarRestore.userO.getUserId();
                                else {
                                    Context context = FreePuzzleMap.this;
                                    CallDBSQLMethod.getUserTokenData(context);
                                    if (StaticVarRestore.userO != null)
                                        userKey = StaticVarRestore.userO.getUserId();
                                }

                                contentValues.put("user_id", userKey);
                                contentValues.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                                contentValues.put("type", "location_hint_click");
                                contentValues.put("app_local_token", TextUtils.getAppLocalToken());

                                CallDBSQLMethod.InsertDataBaseData(FreePuzzleMap.this, "puzzle_record_data", contentValues);
                            }
                        }).start();
                    }
                }
            });

            if (!discovered) {
                chipHint.setChipIconResource(R.drawable.icon_compassloc_blue);
                chipHint.setTextColor(ContextCompat.getColor(FreePuzzleMap.this, R.color.blue));
            } else {
                chipHint.setChipIconResource(R.drawable.icon_compassloc_black);
                chipHint.setTextColor(ContextCompat.getColor(FreePuzzleMap.this, R.color.gray6));
            }
            chipGroup.addView(chipHint);

            //generate chip (stage detail enter button)
            Chip chipEnter = (Chip) inflater.inflate(R.layout.view_keyword_button, null);
            chipEnter.setMinWidth(width);
            chipEnter.setHeight(height);
            chipEnter.setEnsureMinTouchTargetSize(false);
            chipEnter.setIconStartPadding(iconPadding);
            chipEnter.setChipIconSize(iconSize);
            chipEnter.setChipStrokeColorResource(R.color.gray7);

            // Undiscovered stages get a disabled enter chip with no listener.
            if (!discovered) {
                chipEnter.setOnClickListener(null);
                chipEnter.setEnabled(false);
                chipEnter.setChipBackgroundColorResource(R.color.white);
                chipEnter.setChipIconResource(R.drawable.icon_enterstage_gray);
                chipEnter.setTextColor(ContextCompat.getColor(FreePuzzleMap.this, R.color.gray11));
                chipEnter.setText(R.string.undiscovered);
                chipEnter.setChipStrokeWidth(strokeWidth);
            } else {
                chipEnter.setOnClickListener(enterListener);
                chipEnter.setEnabled(true);

                if (!cleared) {
                    chipEnter.setChipBackgroundColorResource(R.color.blue);
                    chipEnter.setChipIconResource(R.drawable.icon_enterstage_white);
                    chipEnter.setTextColor(ContextCompat.getColor(FreePuzzleMap.this, R.color.white));
                    chipEnter.setText(R.string.enter);
                    chipEnter.setChipStrokeWidth(0);
                } else {
                    chipEnter.setChipBackgroundColorResource(R.color.white);
                    chipEnter.setChipIconResource(R.drawable.icon_stageclear_green);
                    chipEnter.setTextColor(ContextCompat.getColor(FreePuzzleMap.this, R.color.enter_clear));
                    chipEnter.setText(R.string.stage_cleared);
                    chipEnter.setChipStrokeWidth(strokeWidth);
                }
            }

            chipGroup.addView(chipEnter);
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // The page is dropped from viewMap so later refreshes do not rebind detached views.
            viewMap.remove(displayList.get(position).getSpotKeyId());
            container.removeView((View) object);
        }

        @Override
        public void notifyDataSetChanged() {
            // PagerAdapter keeps existing pages by default, so live pages are rebound here before
            // the pager is notified.
            for (Map.Entry<Integer, View> each : viewMap.entrySet()) {
                updateViews(each.getValue(), each.getKey());
            }

            super.notifyDataSetChanged();
        }

        public void filterShowingList() {
            // initialSpotList runs before the filter reads the showing and detection flags.
            FreePuzzleMap.this.initialSpotList();

            displayList.clear();
            for (StagePlayObject each : list) {
                // A stage is paged if it is showing or flagged for detection.
                if (each.getIsShowing() || each.getForDetection()) {
                    displayList.add(each);
                }
            }

            notifyDataSetChanged();
        }
    }

    class MapListAdapter extends BaseAdapter {
        private Context mContext;
        private LayoutInflater layoutInflater;
        final ArrayList<MapObject> items;

        public MapListAdapter(Context context, ArrayList<MapObject> items) {
            this.mContext = context;
            this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // getItem returns the position, not the MapObject.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            MainListHolder holder = null;
            // A new row view is inflated only when there is no recycled one, and the holder keeps
            // the name view on it.
            if (convertView == null) {
                holder = new MainListHolder();
                convertView = layoutInflater.inflate(R.layout.view_map_list_item, null);
                holder.name = (TextView) convertView.findViewById(R.id.name);

                convertView.setTag(holder);
            } else {
                holder = (MainListHolder) convertView.getTag();
            }
            if (holder.name != null) holder.name.setText(items.get(position).getMapName());

            return convertView;
        }

        class MainListHolder {
            private TextView name;
        }
    }
}
