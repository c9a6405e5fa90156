package com.lorrelin.map;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import com.google.ar.core.ArCoreApk;
import com.lorrelin.R;
import com.lorrelin.arcore.augmentedimage.augmentedimage.SceneArActivity;
import com.lorrelin.bitmap.BitmapUtils;
import com.lorrelin.bitmap.GetRecyclableBitmap;
import com.lorrelin.dialog.SystemDialog;
import com.lorrelin.object.ConversationDialog;
import com.lorrelin.object.EventView;
import com.lorrelin.object.ExhibitorsView;
import com.lorrelin.object.GamePlayObject;
import com.lorrelin.object.MapMarkerObject;
import com.lorrelin.object.MapObject;
import com.lorrelin.object.SearchView;
import com.lorrelin.object.StagePlayObject;
import com.lorrelin.parent.BeaconActivity;
import com.lorrelin.parent.ImmersiveActivity;
import com.lorrelin.playgame.ARActivity;
import com.lorrelin.sqlite.CallDBSQLMethod;
import com.lorrelin.utility.PermissionUtils;
import com.lorrelin.utility.StaticVarRestore;
import com.lorrelin.v2.guide.ReportActivity;
import com.qozix.tileview.TileView;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class TreasureMixMap extends BeaconActivity implements SensorEventListener {

    TileView tileView;
    ConversationDialog talkDialog;
    FrameLayout basedFrame;
    boolean notice, otherActivity, onDestroy;
    boolean centerClick, adViewOn;

    View menu;

    View mMapPopupLayout, mMenuPopupLayout;
    View bgLocationMenu;
    PopupWindow mMapPopupWindow, mMenuPopupWindow;
    int mapIndex, currentMapIndex;
    boolean mapSwitch, mapSwitchStart;

    SearchView mSearchView;
    ExhibitorsView mExhibitorsView;
    EventView eventView;

    Dialog arNoticeDialog, permissionDialog, registerDialog;
    HashMap<Integer, PermissionUtils.PermissionListener> permissionListenerHashMap;

    int detectStage;

    /**
     * Shows the overflow menu 5dp left of and 44dp below point p, and dims basedFrame while it is
     * open. The layout and window are built on the first call and reused after that.
     */
    private void showMenuPopup(final Context context, Point p) {
        // The offset is 5dp converted to pixels and negated. At a density of 2 this gives -10px
        // across and 88px down.
        int popup_width = (int) BitmapUtils.convertDpToPixel(context, 5) * -1;
        int popup_height = (int) BitmapUtils.convertDpToPixel(context, 44);

        // On reuse only the background-location entry is refreshed. The signal item's visibility
        // is fixed when the layout is first built, so a later change to beacon has no effect.
        if (mMenuPopupWindow != null && mMenuPopupLayout != null) {
            updateBgLocationMenu();
            mMenuPopupWindow.showAtLocation(mMenuPopupLayout, Gravity.NO_GRAVITY, p.x + popup_width, p.y + popup_height);
        } else {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
            mMenuPopupLayout = layoutInflater.inflate(R.layout.view_menu_with_icon, null);

            setMenuItemClick(mMenuPopupLayout.findViewById(R.id.menu_signal));
            setMenuItemClick(mMenuPopupLayout.findViewById(R.id.menu_tutorial));
            setMenuItemClick(mMenuPopupLayout.findViewById(R.id.menu_report));
            setMenuItemClick(mMenuPopupLayout.findViewById(R.id.menu_rate));
            setMenuItemClick(mMenuPopupLayout.findViewById(R.id.menu_leave));

            ((ImageView) mMenuPopupLayout.findViewById(R.id.icon_signal)).setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_menu_bluetooth));
            ((ImageView) mMenuPopupLayout.findViewById(R.id.icon_tutorial)).setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_menu_manual));
            ((ImageView) mMenuPopupLayout.findViewById(R.id.icon_report)).setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_menu_report));
            ((ImageView) mMenuPopupLayout.findViewById(R.id.icon_rate)).setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_menu_rating));
            ((ImageView) mMenuPopupLayout.findViewById(R.id.icon_leave)).setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_menu_exit));

            // The signal entry is offered only when beacon is set.
            if (!beacon) {
                mMenuPopupLayout.findViewById(R.id.menu_signal).setVisibility(View.GONE);
            }

            mMenuPopupWindow = new PopupWindow(context);
            mMenuPopupWindow.setContentView(mMenuPopupLayout);
            mMenuPopupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            mMenuPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            mMenuPopupWindow.setFocusable(true);

            mMenuPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // Clears the dim applied when the popup was shown, so every dismissal path
                    // restores the frame.
                    basedFrame.getForeground().setAlpha(0);
                }
            });

            // A non-null background lets the focusable popup close on an outside touch.
            mMenuPopupWindow.setBackgroundDrawable(new BitmapDrawable());
            mMenuPopupWindow.showAtLocation(mMenuPopupLayout, Gravity.NO_GRAVITY, p.x + popup_width, p.y + popup_height);
        }

        // A foreground alpha of 128 is about half of the 255 maximum. basedFrame must have a
        // foreground drawable, or this call fails.
        basedFrame.getForeground().setAlpha(128);
    }

    /**
     * Does nothing while bgLocationMenu is null. Once background location is granted, the entry is
     * greyed out and disabled so it cannot be requested again.
     */
    private void updateBgLocationMenu() {
        if (bgLocationMenu == null) {
            return;
        }

        TextView text_title = bgLocationMenu.findViewById(R.id.title_bg_location);

        if (checkHasBackgroundLocationPermission()) {
            bgLocationMenu.setEnabled(false);
            bgLocationMenu.setAlpha(0.5f);
            text_title.setText(R.string.menu_map_bg_location_on);
        } else {
            bgLocationMenu.setEnabled(true);
            bgLocationMenu.setAlpha(1.0f);
            text_title.setText(R.string.menu_map_bg_location_off);
        }
    }

    /**
     * Every handled item closes the menu afterwards, including ids that fall to default.
     */
    private void setMenuItemClick(final View menuItem) {
        menuItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (menuItem.getId()) {
                    case R.id.menu_bg_location:
                        PermissionUtils.PermissionListener permissionListener = new PermissionUtils.PermissionListener() {
                            @Override
                            public void onPermissionGranted() {
                                checkBackgroundLocationPermission();
                            }
                        };

                        if (permissionListenerHashMap == null) {
                            permissionListenerHashMap = new HashMap<>();
                        }

                        // The listener is stored under request code 4, the same code passed to
                        // requestPermission. onRequestPermissionsResult looks it up by that code
                        // once everything is granted.
                        permissionListenerHashMap.put(4, permissionListener);

                        PermissionUtils.requestPermission(TreasureMixMap.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                getString(R.string.permission_request_guide), 4, permissionListener);

                        break;
                    case R.id.menu_tutorial:
                        if (talkDialog != null) {
                            talkDialog.initialTutorialView(true, null);
                        }
                        break;
                    case R.id.menu_signal:
                        initialSignalDialog();
                        break;
                    case R.id.menu_rate:
                        if (checkUserValid()) {
                            openRatingBoard();
                        } else {
                            // An earlier register dialog is cancelled first so two are never
                            // stacked.
                            if (registerDialog != null && registerDialog.isShowing()) {
                                registerDialog.cancel();
                            }
                            registerDialog = SystemDialog.registerCheckDialog(TreasureMixMap.this, null,
                                    new SystemDialog.SystemDialogMethod() {
                                        @Override
                                        public void systemDialogOnClick() {
                                            if (registerDialog != null) {
                                                registerDialog.cancel();
                                            }
                                        }
                                    }, new SystemDialog.SystemDialogMethod() {
                                        @Override
                                        public void systemDialogOnClick() {
                                            if (registerDialog != null) {
                                                registerDialog.cancel();
                                            }
                                        }
                                    });

                            if (registerDialog != null) {
                                registerDialog.show();
                            }
                        }
                        break;
                    case R.id.menu_report:
                        getGamePlayObject(new ImmersiveActivity.GamePlayObjectListener() {
                            @Override
                            public void onGameLoaded(GamePlayObject gamePlayObject) {
                                if (gamePlayObject == null) {
                                    return;
                                }

                                Intent goReport = new Intent(TreasureMixMap.this, ReportActivity.class);
                                goReport.putExtra("guide_id", gamePlayObject.getGameId());
                                startActivity(goReport);
                            }
                        });
                        break;
                    case R.id.menu_leave:
                        // The map is left without a rating prompt when a guide comment already
                        // exists or the user is not valid.
                        if (StaticVarRestore.hasGuideComment || !checkUserValid()) {
                            finishActivity();
                        } else {
                            leaveMapWithRating();
                        }
                        break;
                    default:
                        break;
                }
                mMenuPopupWindow.dismiss();
            }
        });

    }

    /**
     * 展示地图已有layer列表
     */
    private void showMapPopup(final Context context, Point p) {
        // Same 5dp-left, 44dp-down placement as the menu popup.
        int popup_width = (int) BitmapUtils.convertDpToPixel(context, 5) * -1;
        int popup_height = (int) BitmapUtils.convertDpToPixel(context, 44);

        if (mMapPopupWindow != null && mMapPopupLayout != null) {
            mMapPopupWindow.showAtLocation(mMapPopupLayout, Gravity.NO_GRAVITY, p.x + popup_width, p.y + popup_height);
        } else {
            // The map list is read only when the popup is first built. If it is null, nothing is
            // shown and the frame is not dimmed.
            ArrayList<MapObject> list = StaticVarRestore.gamePlayO.getMapArray();

            if (list == null) {
                return;
            }

            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
            mMapPopupLayout = layoutInflater.inflate(R.layout.view_map_popup, null);

            ListView mListView = mMapPopupLayout.findViewById(R.id.listView);
            mListView.setAdapter(new MapListAdapter(context, list));
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Picking the map already shown only closes the popup.
                    if (currentMapIndex != position) {
                        MapObject newMap = list.get(position);

                        if (newMap != null) {
                            updateMap(position);
                        }

                        currentMapIndex = position;
                    }

                    mMapPopupWindow.dismiss();
                }
            });

            // 设置popwindow显示的宽和高
            int pop_width = StaticVarRestore.screenWidth - (int) BitmapUtils.convertDpToPixel(context, 20);

            mMapPopupWindow = new PopupWindow(context);
            mMapPopupWindow.setContentView(mMapPopupLayout);
            mMapPopupWindow.setWidth(pop_width);
            mMapPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            mMapPopupWindow.setFocusable(true);

            mMapPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    basedFrame.getForeground().setAlpha(0);
                }
            });

            mMapPopupWindow.setBackgroundDrawable(new BitmapDrawable());
            mMapPopupWindow.showAtLocation(mMapPopupLayout, Gravity.NO_GRAVITY, p.x + popup_width, p.y + popup_height);
        }

        basedFrame.getForeground().setAlpha(128);
    }

    private void initialMapFilter() {
        int[] loc = new int[2];
        menu.getLocationOnScreen(loc);
        Point position = new Point();
        position.x = loc[0];
        position.y = loc[1];

        showMapPopup(this, position);
    }

    /**
     * mapSwitch is set at once, so later calls do nothing while it stays set. mapSwitchStart is
     * also set before executeMapSwitch, so the switch starts only once. Neither flag is cleared
     * here.
     */
    private void updateMap(int index) {
        if (StaticVarRestore.gamePlayO.getCurrentMapIndex() != index && !mapSwitch) {
            mapSwitch = true;

            if (!mapSwitchStart) {
                mapSwitchStart = true;
                StaticVarRestore.gamePlayO.setCurrentMapIndex(index);
                executeMapSwitch();
            }
        }
    }

    /**
     * Request codes: 4 is location, 1 is the AR camera and 0 is the QR camera. Code 3 is ignored
     * entirely. Any other code leaves tips null, so the settings dialog would have no message.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        String tips = null;

        switch (requestCode) {
            case 4:
                tips = getString(R.string.location_status_permission);
                break;
            case 1:
                tips = getString(R.string.permission_request_camera_ar);
                break;
            case 0:
                tips = getString(R.string.permission_request_camera_qr);
                break;
            case 3:
                return;
        }

        final String dialogText = tips;
        PermissionUtils.PermissionListener permissionListener = new PermissionUtils.PermissionListener() {
            @Override
            public void onPermissionGranted() {
                // The previous settings dialog is dismissed before a new one replaces the field.
                if (permissionDialog != null) {
                    permissionDialog.dismiss();
                }

                permissionDialog = SystemDialog.getDefaultDialogForm1(TreasureMixMap.this, getString(R.string.helpful_tips),
                        dialogText, getString(R.string.permission_setting), R.color.blue,
                        new SystemDialog.SystemDialogMethod() {
                            @Override
                            public void systemDialogOnClick() {
                                // To jump to app's setting window.
                                Intent intent = new Intent();
                                // The package URI of this app opens its own details page, where
                                // the user can grant the missing permission by hand.
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);
                            }
                        }, getString(R.string.cancel), null);

                if (permissionDialog != null) {
                    permissionDialog.show();
                }
            }
        };

        // Fetch returned permission(s)
        if (grantResults.length > 0) {
            boolean permit = true;

            // Traverse whole granted result to check if there has got any permissions missing
            for (int grantRes : grantResults) {
                if (grantRes == PackageManager.PERMISSION_DENIED) {
                    permit = false;
                    break;
                }
            }

            // Every result must be granted for the stored listener to run. The map must hold a
            // listener for each request code that can arrive here fully granted.
            if (permit) {
                if (permissionListenerHashMap == null) {
                    return;
                }

                permissionListenerHashMap.get(requestCode).onPermissionGranted();
            } else {
                // Despite its name, this listener only opens the settings dialog. Any denial leads
                // here.
                permissionListener.onPermissionGranted();
            }
        } else {
            // Go setting to request missing permissions.
            permissionListener.onPermissionGranted();
        }
    }

    /**
     * Asks for confirmation before opening AR. On confirm it logs the click, then launches either
     * the ARCore scene or the plain AR screen.
     */
    private void openARCamera(final StagePlayObject mStage) {
        if (arNoticeDialog != null) {
            arNoticeDialog.cancel();
        }

        arNoticeDialog = SystemDialog.getDefaultDialogForm1(this, getString(R.string.helpful_tips),
                getString(R.string.ar_use_notice), getString(R.string.confirm), R.color.blue,
                new SystemDialog.SystemDialogMethod() {
                    @Override
                    public void systemDialogOnClick() {
                        // record ar use action.
                        Runnable recordRunnable = new Runnable() {
                            @Override
                            public void run() {
                                ContentValues values = new ContentValues();
                                values.put("guide_id", StaticVarRestore.gamePlayO.getGameId());
                                values.put("spot_key_id", mStage.getSpotKeyId());
                                // A new SimpleDateFormat is made inside the runnable because
                                // instances are not safe to share across threads. The time is the
                                // device's local time.
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                values.put("time", sdf.format(new Date()));
                                values.put("type", "ar_click");

                                CallDBSQLMethod.InsertDataBaseData(TreasureMixMap.this, "user_behavior_record_data", values);
                            }
                        };

                        // The database insert runs on its own thread so the click is not blocked.
                        // The thread is not joined, so the AR screen starts whether or not the
                        // record has been written.
                        Thread recordThread = new Thread(recordRunnable);
                        recordThread.start();

                        // The ARCore scene is used only when the device supports it and the stage
                        // has both flags equal to 1. A null stage falls back to ARActivity.
                        boolean aRCoreEnable = arcoreSupport && mStage != null && mStage.getARCoreAugmentedCheck() == 1 && mStage.getSpotARAdvancedSwitch() == 1;

                        // These flags are set before leaving so this screen knows another activity
                        // was opened.
                        notice = false;
                        onDestroy = true;
                        otherActivity = true;

                        Intent goAR;
                        if (aRCoreEnable) {
                            goAR = new Intent(TreasureMixMap.this, SceneArActivity.class);

                            ArCoreApk.Availability availability = ArCoreApk.getInstance().checkAvailability(TreasureMixMap.this);
                            // When ARCore is missing or too old the user only gets a hint.
                            // SceneArActivity is still launched.
                            if (ArCoreApk.Availability.SUPPORTED_NOT_INSTALLED.equals(availability) || ArCoreApk.Availability.SUPPORTED_APK_TOO_OLD.equals(availability)) {
                                customToast(getApplicationContext(), R.string.arcore_install_hint, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            goAR = new Intent(TreasureMixMap.this, ARActivity.class);
                        }

                        // The extra is added only when the screen is in portrait.
                        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                            goAR.putExtra("orientation_reset", true);
                        }

                        // The extra carries detectStage, while the record above uses the stage's
                        // spot key.
                        goAR.putExtra("spot_key_id", detectStage);

                        // Request code 1 identifies the AR screen's result.
                        startActivityForResult(goAR, 1);
                    }
                }, null, null);

        if (arNoticeDialog != null) {
            arNoticeDialog.show();
        }
    }

    /**
     * The map switch is attempted first. Framing happens only if the shown map is still the
     * current one and no switch has started. Otherwise centerClick is left set.
     */
    private void centerToUserLocation() {
        centerClick = true;
        doManualMapSwitchByMarker(StaticVarRestore.gamePlayO.getCurrentUserMarkerId());

        if (mapIndex == StaticVarRestore.gamePlayO.getCurrentMapIndex() && !mapSwitchStart) {
            if (tileView != null && StaticVarRestore.gamePlayO.getCurrentUserMarkerId() != -1) {
                double markerLeft = -1;
                double markerTop = -1;

                // The first marker with the user's id wins.
                for (MapMarkerObject mapMarkerObject : StaticVarRestore.gamePlayO.getMap().getMapMarkerList()) {
                    if (StaticVarRestore.gamePlayO.getCurrentUserMarkerId() == mapMarkerObject.getMarkerId()) {
                        markerLeft = mapMarkerObject.getMarkerLeft();
                        markerTop = mapMarkerObject.getMarkerTop();
                        break;
                    }
                }

                // -1 is the "not found" value, so a marker placed exactly at -1 on either axis is
                // never framed.
                if (markerLeft != -1 && markerTop != -1) {
                    frameTo(markerLeft, markerTop);
                    centerClick = false;
                    return;
                }
            }

            centerClick = false;
        }
    }

    /**
     * Same flow as centerToUserLocation, but it uses the stored map position instead of a marker.
     * A null position or a -1 coordinate skips framing.
     */
    private void centerToUserLocationByPosition() {
        centerClick = true;
        doManualMapSwitchByLocation();

        if (mapIndex == StaticVarRestore.gamePlayO.getCurrentMapIndex() && !mapSwitchStart) {
            if (tileView != null) {
                double[] position = StaticVarRestore.gamePlayO.getCurrentUserMapPosition();

                if (position != null) {
                    double markerLeft = position[0];
                    double markerTop = position[1];

                    if (markerLeft != -1 && markerTop != -1) {
                        frameTo(markerLeft, markerTop);
                    }
                }
            }

            centerClick = false;
        }
    }

    private void initialPopViews() {
        // Conversation Dialog
        talkDialog = new ConversationDialog(this, false);
        talkDialog.setNavigatorShow(false);
        basedFrame.addView(talkDialog);
        talkDialog.setDialogShow(true, 2);
    }

    /**
     * Each back press closes only the topmost overlay, in this order. Only when none is open does
     * it leave the map, with a rating prompt unless a guide comment exists or the user is not
     * valid.
     */
    private void backAction() {
        boolean searching = mSearchView != null && mSearchView.isSearchViewShowing();
        boolean browsing = mExhibitorsView != null && mExhibitorsView.isExhibitorsViewShowing();

        if (searching) {
            hideSearchView();
        } else if (browsing) {
            hideExhibitorsView();
        } else if (adViewOn) {
            hideAdView();
        } else if (eventView != null && eventView.isEventViewShowing()) {
            hideEventView();
        } else if (talkDialog != null && talkDialog.isTutorialViewShowing()) {
            talkDialog.hideTutorialView();
        } else if (talkDialog != null && talkDialog.getDialogShowStatus()) {
            talkDialog.setDialogShow(true, 2);
        } else if (StaticVarRestore.hasGuideComment || !checkUserValid()) {
            finishActivity();
        } else {
            leaveMapWithRating();
        }
    }
}
