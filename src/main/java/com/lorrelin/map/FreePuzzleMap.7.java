package com.lorrelin.map;
import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import com.lorrelin.R;
import com.lorrelin.bitmap.BitmapDecoderFile;
import com.lorrelin.bitmap.BitmapUtils;
import com.lorrelin.bitmap.GetRecyclableBitmap;
import com.lorrelin.dialog.SystemDialog;
import com.lorrelin.object.EventView;
import com.lorrelin.object.ExhibitorsView;
import com.lorrelin.object.GameSpotDialog;
import com.lorrelin.object.PuzzleSearchView;
import com.lorrelin.parent.BeaconActivity;
import com.lorrelin.playgame.CouponListActivity;
import com.lorrelin.utility.Constant;
import com.lorrelin.utility.PermissionUtils;
import com.lorrelin.utility.StaticVarRestore;
import com.lorrelin.v2.game.ARGalleryActivity;
import com.lorrelin.zxing.ScannerActivity;
import com.qozix.tileview.TileView;
import com.qozix.tileview.markers.MarkerEventListener;
import java.util.HashMap;

/**
 * Map screen for a free puzzle game. It shows the game's tiled map with puzzle markers and an
 * overlay of buttons for clues, backpack, QR scanning, coupons, exhibitors and a menu popup.
 */
public class FreePuzzleMap extends BeaconActivity implements SensorEventListener {

    RelativeLayout popFrame;

    Dialog tutorialDialog;
    ImageView titleTutorial;

    FrameLayout basedFrame;
    PopupWindow mMenuPopupWindow;
    View mMenuPopupLayout;
    View bgLocationMenu;
    Toolbar mToolbar;
    TextView toolbarTitle;
    View uiFrame, menu, search, titleFrame, noteBtn;
    TextView title;
    View gameQrScanBtn, gameCluesFrame, gameCluesBtn, gameBackpackFrame, gameBackpackBtn;
    TextView clueCountText, bpCountText;
    View sideTagCoupon, sideTagExhibitor;

    RelativeLayout tileViewRelative;
    TileView tileView;
    View onUserLocationClick;

    HashMap<Integer, PermissionUtils.PermissionListener> permissionListenerHashMap;

    boolean puzzle, otherActivity;
    private MarkerEventListener markerEventListener;
    boolean markerClicked;

    PuzzleSearchView mSearchView;


    GameSpotDialog gameSpotDialog;
    EventView eventView;
    ExhibitorsView mExhibitorsView;


    int clueCount;

    /**
     * Each call creates a new TileView sized to the current game map and adds it to
     * tileViewRelative. The first flag only decides whether the view is framed to (0, 0)
     * afterwards.
     */
    private void initialTileView(final boolean first) {
        tileView = new TileView(this);
        // Map dimensions are truncated to whole pixels.
        tileView.setSize((int) StaticVarRestore.gamePlayO.getMap().getMapWidth(), (int) StaticVarRestore.gamePlayO.getMap().getMapHeight());
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        tileView.setLayoutParams(lp);
        tileView.setCacheEnabled(false);
        tileView.setTileDecoder(new BitmapDecoderFile());
        tileView.setDownsampleDecoder( new BitmapDecoderFile() );
        final String mapBasedPath = "file://" + Constant.IMAGE_FOLDER_PATH + StaticVarRestore.gamePlayO.getGameId() + Constant.MAP_LAYER_FOLDER_PATH + StaticVarRestore.gamePlayO.getMap().getMapId();
        // Four detail levels, each reading tiles from the matching size folder (1000, 500, 250,
        // 125), with tiles named by column and row. All levels share one downsample image.
        tileView.addDetailLevel( 1f,   	mapBasedPath + Constant.MAP_CROP_FOLDER_PATH + "1000/%col%_%row%.jpg" , 	mapBasedPath + Constant.MAP_DOWNSAMPLE_FOLDER_PATH + "downSample.jpg" );
        tileView.addDetailLevel( 0.5f,    mapBasedPath + Constant.MAP_CROP_FOLDER_PATH + "500/%col%_%row%.jpg" , 	mapBasedPath + Constant.MAP_DOWNSAMPLE_FOLDER_PATH + "downSample.jpg" );
        tileView.addDetailLevel( 0.25f,   mapBasedPath + Constant.MAP_CROP_FOLDER_PATH + "250/%col%_%row%.jpg" , 	mapBasedPath + Constant.MAP_DOWNSAMPLE_FOLDER_PATH + "downSample.jpg" );
        tileView.addDetailLevel( 0.125f,  mapBasedPath + Constant.MAP_CROP_FOLDER_PATH + "125/%col%_%row%.jpg" , 	mapBasedPath + Constant.MAP_DOWNSAMPLE_FOLDER_PATH + "downSample.jpg" );
        // Positions on this view are expressed as fractions of the map from 0 to 1, so markers
        // must be added after this call.
        tileView.defineRelativeBounds( 0 , 0 , 1 , 1 );
        // Anchors each marker by its horizontal center and bottom edge, so its tip sits on the
        // point.
        tileView.setMarkerAnchorPoints(-0.5f, -1.0f);
        tileView.addMarkerEventListener(markerEventListener);
        tileView.setScaleToFit( false );
        addPuzzleMarker(tileView);

        double width = StaticVarRestore.gamePlayO.getMap().getMapWidth();
        double height = StaticVarRestore.gamePlayO.getMap().getMapHeight();
        double widthHeightRatio = width / height;
        double screenRatio = (double) StaticVarRestore.screenWidth / StaticVarRestore.screenHeight;
        // smallest scale at which the whole map fits on screen, never above 1
        double minScaleLimit = widthHeightRatio < screenRatio ?
                (double) StaticVarRestore.screenHeight / height : (double) StaticVarRestore.screenWidth / width;
        minScaleLimit = minScaleLimit < 1 ? minScaleLimit : 1;
        // A maximum scale of 1 means full-resolution tiles. Zooming out stops once the whole map
        // fits.
        tileView.setScaleLimits(minScaleLimit, 1f);

        double initialScale;
        // Initial scale uses the opposite test to minScaleLimit, so the map fills the screen and
        // overflows on one axis. With a 4000x2000 map on a 1080x1920 screen, 2.0 > 0.5625 gives
        // 1920/2000 = 0.96, while minScaleLimit is 1080/4000 = 0.27.
        if(widthHeightRatio > screenRatio){
            initialScale = (double) StaticVarRestore.screenHeight / height;
        }else {
            initialScale = (double) StaticVarRestore.screenWidth / width;
        }

        // Clamps the scale to 0..1. A negative value only arises from negative map dimensions.
        if (initialScale < 0 ) {
            tileView.setScale(0);
        } else if (initialScale > 1) {
            tileView.setScale(1);
        } else {
            tileView.setScale(initialScale);
        }

        // Only the first build frames the view to (0, 0).
        if (first) {
            frameTo(0, 0);
        }
        tileViewRelative.addView(tileView);

        tileView.addTileViewEventListener(new TileView.TileViewEventListener() {
            @Override
            public void onScaleChanged(double scale) {

            }

            @Override
            public void onScrollChanged(int x, int y) {

            }

            @Override
            public void onRenderComplete(){

            }

            @Override
            public void onRenderStart() {

            }

            @Override
            public void onZoomStart(double zoom)
            {

            }

            @Override
            public void onZoomComplete(double zoom)
            {


            }
            @Override
            public void onPinch(int x, int y) {

            }

            @Override
            public void onPinchStart(int x, int y) {

            }

            @Override
            public void onPinchComplete(int x, int y) {
            }

            @Override
            public void onFingerDown(int x, int y) {
            }

            @Override
            public void onFingerUp(int x, int y) {
            }

            @Override
            public void onDrag(int x, int y) {

            }

            @Override
            public void onFlingComplete(int x, int y) {

            }

            @Override
            public void onFling(int startX, int startY, int velocityX, int velocityY) {

            }

            @Override
            public void onDoubleTap(int x, int y) {
            }


            @Override
            public void onTap(int x, int y) {
                // A tap that arrives while markerClicked is set is consumed and clears the flag,
                // so tapping a marker does not also toggle the overlay.
                if(markerClicked) {
                    markerClicked = false;
                }else {
                    if (uiFrame.getVisibility() != View.VISIBLE) {
                        showUIFrame();
                    } else {
                        hideUIFrame();
                    }
                }
            }



            @Override
            public void onDetailLevelChanged()
            {

            }
        });
    }

    /**
     * INVISIBLE rather than GONE keeps the overlay's layout space, so toggling it does not shift
     * other views.
     */
    private void hideUIFrame () {
        startFadeOutAnimation(uiFrame);
        uiFrame.setVisibility(View.INVISIBLE);
    }

    private void showUIFrame() {
        startFadeInAnimation(uiFrame);
        uiFrame.setVisibility(View.VISIBLE);
    }

    /**
     * 300 ms overrides the platform's default fade duration. Fade-out below uses the same value.
     */
    private void startFadeInAnimation(final View releasingCell) {
        Animation fadeInAnimation = AnimationUtils.loadAnimation(this , android.R.anim.fade_in);
        fadeInAnimation.setDuration(300);
        releasingCell.setAnimation(fadeInAnimation);
        releasingCell.animate();
    }

    private void startFadeOutAnimation(final View releasingCell) {
        Animation fadeOutAnimation = AnimationUtils.loadAnimation(this , android.R.anim.fade_out);
        fadeOutAnimation.setDuration(300);
        releasingCell.setAnimation(fadeOutAnimation);
        releasingCell.animate();
    }

    private void initialViews() {
        basedFrame = (FrameLayout) findViewById(R.id.basedFrame);
        Drawable foreground = basedFrame.getForeground();
        // Starts with the foreground overlay fully transparent. The layout must give basedFrame a
        // foreground drawable, or this call fails.
        foreground.setAlpha(0);  // 0-255
        popFrame = (RelativeLayout) findViewById(R.id.popFrame);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        mToolbar.getContext().setTheme(R.style.ToolbarTheme);
        mToolbar.setTitle(""); //use toolbar title instead of actionbar title
        setSupportActionBar(mToolbar);
        final ActionBar ab = getSupportActionBar();
        // Not null here, because setSupportActionBar was called just above.
        ab.setDisplayHomeAsUpEnabled(true);

        toolbarTitle = (TextView) mToolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setTextColor(ContextCompat.getColor(this, R.color.gray14));
        toolbarTitle.setText(R.string.stage);
        titleTutorial = (ImageView) mToolbar.findViewById(R.id.rtBtn);
        titleTutorial.setImageBitmap(GetRecyclableBitmap.img_catch(this , R.drawable.icon_appbar_questionmark_black));
        titleTutorial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTutorial();
            }
        });
        titleTutorial.setVisibility(View.VISIBLE);

        uiFrame = findViewById(R.id.uiFrame);

        menu = findViewById(R.id.menu);
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int[] location = new int[2];
                v.getLocationOnScreen(location);
                Point anchorPoint = new Point();
                anchorPoint.x = location[0];
                anchorPoint.y = location[1];
                showMenuPopup(FreePuzzleMap.this, anchorPoint);
            }
        });

        search = findViewById(R.id.search);
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The search view is built on first use. Later taps only show it again.
                if(mSearchView == null) {
                    initialSearchView();
                }else {
                    mSearchView.showSearchView();
                }
            }
        });
        // The long-press options menu exists only when Constant.stageDebug is set.
        if(Constant.stageDebug){
            search.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    openOptionsMenu();
                    return true;
                }
            });
        }
        title = (TextView) findViewById(R.id.title);
        titleFrame = findViewById(R.id.titleFrame);
        titleFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initialMapFilter();
            }
        });

        tileViewRelative = (RelativeLayout) findViewById(R.id.tileViewRelative);

        onUserLocationClick = findViewById(R.id.onUserLocationClick);
        onUserLocationClick.setVisibility(View.GONE);
        onUserLocationClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                double[] location = StaticVarRestore.gamePlayO.getCurrentUserGpsPosition();
                // A GPS fix counts only when both coordinates are non-negative. Otherwise the
                // user's marker is used, where -1 means none. With neither, only a toast is shown.
                if(location != null && location[0] >= 0 && location[1] >= 0) {
                    centerToUserLocationByPosition();
                }else if(StaticVarRestore.gamePlayO.getCurrentUserMarkerId() != -1) {
                    centerToUserLocation();
                }else {
                    Toast.makeText(getApplicationContext(), R.string.location_not_available, Toast.LENGTH_SHORT).show();
                }
            }
        });
        noteBtn = findViewById(R.id.noteFrame);
        noteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent_gallery = new Intent(FreePuzzleMap.this , ARGalleryActivity.class);
                intent_gallery.putExtra("guide_id", StaticVarRestore.gamePlayO.getGameId());
                intent_gallery.putExtra("title", getString(R.string.puzzle_note));
                intent_gallery.putExtra("message", getString(R.string.no_puzzle_note));
                startActivity(intent_gallery);
                // Switches to the gallery without a transition animation.
                overridePendingTransition(0, 0);
            }
        });
        // Clue views are looked up and wired only when the game has an activity list. Otherwise
        // gameCluesFrame and gameCluesBtn stay null.
        if(StaticVarRestore.gamePlayO.getActivityList() != null) {
            gameCluesFrame = findViewById(R.id.gameCluesFrame);
            gameCluesBtn = findViewById(R.id.gameCluesBtn);
            gameCluesBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Event view and spot dialog are both created on first use. In puzzle mode,
                    // opening clues also resets the unread clue count to 0.
                    if (eventView == null) {
                        initialEvent(true);
                    }else {
                        eventView.showEventView(FreePuzzleMap.this);
                    }
                    if (gameSpotDialog == null) {
                        initialPopViews();
                    }
                    if(puzzle){
                        clueCount = 0;
                        showClueCount();
                    }
                }
                });
            gameCluesFrame.setVisibility(View.VISIBLE);
        }

        clueCountText = (TextView) findViewById(R.id.clueCount);
        // Runs whether or not the clues frame was set up above.
        showClueCount();

        if(StaticVarRestore.gamePlayO.getHasGuideCoupon()) {
            sideTagCoupon = findViewById(R.id.tileFirstSideTag);
            sideTagCoupon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Marks that this screen is being left for another activity. The scanner path
                    // sets the same flag.
                    otherActivity = true;
                    startActivity(new Intent(FreePuzzleMap.this, CouponListActivity.class));
                }
            });
            sideTagCoupon.setVisibility(View.VISIBLE);
        }

        if(StaticVarRestore.gamePlayO.getExhibitorList() != null) {
            sideTagExhibitor = findViewById(R.id.tileThirdSideTag);
            sideTagExhibitor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mExhibitorsView == null) {
                        initialExhibitorsView();
                    }else {
                        mExhibitorsView.showExhibitorsView();
                    }
                    if (gameSpotDialog == null) {
                        initialPopViews();
                    }
                }
            });
            sideTagExhibitor.setVisibility(View.VISIBLE);
        }

        gameQrScanBtn = findViewById(R.id.qrScanFrame);
        gameQrScanBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PermissionUtils.PermissionListener permissionListener =new PermissionUtils.PermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        otherActivity = true;
                        // 101 identifies the scanner's result when it comes back to this activity.
                        startActivityForResult(new Intent(FreePuzzleMap.this, ScannerActivity.class), 101);
                    }
                };
                // Key 0 is the same request code passed to requestPermission, so the permission
                // result can be routed back to this listener. Each tap replaces the previous
                // listener under that key.
                if (permissionListenerHashMap == null) {
                    permissionListenerHashMap = new HashMap<Integer, PermissionUtils.PermissionListener>();
                }
                permissionListenerHashMap.put(0 , permissionListener);
                PermissionUtils.requestPermission(
                        FreePuzzleMap.this,
                        new String[]{Manifest.permission.CAMERA},
                        getString(R.string.permission_request_camera_qr),
                        0, permissionListener);
            }
        });

        gameBackpackFrame = findViewById(R.id.gameBackpackFrame);
        gameBackpackBtn = findViewById(R.id.gameBackpackBtn);
        gameBackpackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               showBackpack();
            }
        });

        bpCountText = (TextView) findViewById(R.id.bpCount);

    }

    private void showTutorial() {

        // Dismisses any earlier tutorial first, so at most one is open. SystemDialog may return
        // null, in which case nothing is shown.
        if(tutorialDialog != null) {
            tutorialDialog.dismiss();
        }
        tutorialDialog = SystemDialog.systemTutorialDialog(this,  R.drawable.image_tips_stage, getString(R.string.game_spot_tutorial), null);
        if(tutorialDialog != null) {
            tutorialDialog.show();
        }
    }

    private void showMenuPopup(final Context context, Point p) {
        // Places the popup 5dp left of and 44dp below the menu button's on-screen position. At
        // density 3 these are -15px and 132px.
        int OFFSET_X = (int) BitmapUtils.convertDpToPixel(context,5) * -1;
        int OFFSET_Y = (int) BitmapUtils.convertDpToPixel(context,44);
        // The popup is inflated and wired only on the first open. Later opens reuse it and just
        // refresh the background-location item, which does nothing while bgLocationMenu is null.
        if(mMenuPopupWindow != null && mMenuPopupLayout != null) {
            updateBgLocationMenu();
            mMenuPopupWindow.showAtLocation(mMenuPopupLayout, Gravity.NO_GRAVITY, p.x + OFFSET_X, p.y + OFFSET_Y);
        }else {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
            mMenuPopupLayout = layoutInflater.inflate(R.layout.view_menu_with_icon, null);
            mMenuPopupLayout.findViewById(R.id.menu_rank).setVisibility(View.VISIBLE);
            mMenuPopupLayout.findViewById(R.id.menu_team).setVisibility(View.VISIBLE);
            setMenuItemClick(mMenuPopupLayout.findViewById(R.id.menu_rank));
            setMenuItemClick(mMenuPopupLayout.findViewById(R.id.menu_team));
            setMenuItemClick(mMenuPopupLayout.findViewById(R.id.menu_signal));
            setMenuItemClick(mMenuPopupLayout.findViewById(R.id.menu_tutorial));
            setMenuItemClick(mMenuPopupLayout.findViewById(R.id.menu_report));
            setMenuItemClick(mMenuPopupLayout.findViewById(R.id.menu_rate));
            setMenuItemClick(mMenuPopupLayout.findViewById(R.id.menu_leave));
            ((ImageView) mMenuPopupLayout.findViewById(R.id.icon_rank)).setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_menu_gamerank));
            ((ImageView) mMenuPopupLayout.findViewById(R.id.icon_team)).setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_menu_teamscore));
            ((ImageView) mMenuPopupLayout.findViewById(R.id.icon_signal)).setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_menu_bluetooth));
            ((ImageView) mMenuPopupLayout.findViewById(R.id.icon_tutorial)).setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_menu_manual));
            ((ImageView) mMenuPopupLayout.findViewById(R.id.icon_report)).setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_menu_report));
            ((ImageView) mMenuPopupLayout.findViewById(R.id.icon_rate)).setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_menu_rating));
            ((ImageView) mMenuPopupLayout.findViewById(R.id.icon_leave)).setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_menu_exit));
            ((TextView) mMenuPopupLayout.findViewById(R.id.title_rate)).setText(R.string.menu_map_rate_game);
            ((TextView) mMenuPopupLayout.findViewById(R.id.title_leave)).setText(R.string.menu_map_leave_game);
            mMenuPopupWindow = new PopupWindow(context);
            mMenuPopupWindow.setContentView(mMenuPopupLayout);
            mMenuPopupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            mMenuPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            // Focusable lets Back and outside taps close the popup.
            mMenuPopupWindow.setFocusable(true);
            mMenuPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    Drawable foreground = basedFrame.getForeground();
                    foreground.setAlpha(0);
                }
            });
            // Without a background drawable, taps outside may not dismiss the popup, and then
            // onDismiss would not clear the dim.
            mMenuPopupWindow.setBackgroundDrawable(new BitmapDrawable());
            mMenuPopupWindow.showAtLocation(mMenuPopupLayout, Gravity.NO_GRAVITY, p.x + OFFSET_X, p.y + OFFSET_Y);
        }
        // Dims the content behind the popup to half opacity in both branches. Only the dismiss
        // listener sets it back to 0.
        Drawable foreground = basedFrame.getForeground();
        foreground.setAlpha(128);  // 0-255
    }

    private void updateBgLocationMenu() {
        if(bgLocationMenu == null){
            return;
        }
        TextView titleBgLocation = (TextView) bgLocationMenu.findViewById(R.id.title_bg_location);
        // Once background location is granted, the item is disabled and drawn at half opacity,
        // since there is nothing left to enable.
        if(checkHasBackgroundLocationPermission()){
            bgLocationMenu.setEnabled(false);
            bgLocationMenu.setAlpha(0.5F);
            titleBgLocation.setText(R.string.menu_map_bg_location_on);
        }else {
            bgLocationMenu.setEnabled(true);
            bgLocationMenu.setAlpha(1F);
            titleBgLocation.setText(R.string.menu_map_bg_location_off);
        }
    }
}
