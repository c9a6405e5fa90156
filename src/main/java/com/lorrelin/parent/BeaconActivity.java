/*
 * Base activity for game screens. When the loaded game contains beacons, it switches Bluetooth on
 * and runs a repeating beacon scan through mHandler, and it stops that scan and switches Bluetooth
 * back off on destroy. onCreate makes sure StaticVarRestore.gamePlayO is loaded before setup, and
 * the scan loop keeps re-posting MSG_SCAN_IBEACON until stopScan is set by BluetoothStatusReceiver
 * or onDestroy. It also starts ClosingService while resumed, builds the user's map marker view,
 * posts an ongoing notification, and shows a signal-adjustment dialog whose value is saved under
 * "signal_adjust". Subclasses fill in the empty hooks onScanned, setUserMarker, sendViewToBack and
 * handleSignalAdjustment.
 */
package com.lorrelin.parent;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrelin.R;
import com.lorrelin.bitmap.BitmapUtils;
import com.lorrelin.bitmap.GetRecyclableBitmap;
import com.lorrelin.blescan.BeaconApp;
import com.lorrelin.blescan.BeaconConfig;
import com.lorrelin.blescan.BeaconData;
import com.lorrelin.blescan.BeaconScanManager;
import com.lorrelin.dialog.SystemDialog;
import com.lorrelin.object.GamePlayObject;
import com.lorrelin.service.ClosingService;
import com.lorrelin.utility.Constant;
import com.lorrelin.utility.PermissionUtils;
import com.lorrelin.utility.StaticVarRestore;
import com.lorrelin.view.CustomCircleView;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class BeaconActivity extends ImmersiveActivity implements BeaconScanManager.OnBeaconScan {

    /**
     * Value edited in the signal dialog; the picker buttons keep it within -20..20, and it is
     * written to "signal_adjust" when the dialog is confirmed.
     */
    int signalAdjustment = 0;
    public int signalAdjust = 99;

    public android.app.Notification.Builder mBuilder;
    public NotificationManager mNotificationManager;

    final String TAG = "BeaconActivity";
    protected BluetoothAdapter mBLEAdapter = BluetoothAdapter.getDefaultAdapter();
    final int REQ_ENABLE_BT = 2000;

    protected ArrayList<Integer> adjustInRecord;
    protected ArrayList<Integer> adjustOutRecord;
    /**
     * True while the signal dialog is showing; the dialog's second callback and the listener
     * classes reset it to false.
     */
    protected boolean alertOn = false;
    /**
     * Set from the game object in beaconActivityCreate; it gates the Bluetooth setup, the scan
     * restart in onResume and the teardown in onDestroy.
     */
    protected boolean beacon = false;
    int adjustCount = 0;

    protected FrameLayout userMarkerFrame;
    protected CircleImageView userMarkerImageView;
    protected ImageView userFrame;
    protected ImageView markerEffect;

    BeaconApp App = null;
    BeaconConfig Config_2 = null;
    BeaconScanManager miScanner = null;
    /**
     * Scan length passed as arg1 of the scan message. SCAN_DELAY is the gap before the next scan
     * message, 100 ms longer than the period; initialBeacon raises both on API 24+.
     */
    int SCAN_PERIOD = 1000;
    int SCAN_DELAY = 1100;
    final int MSG_SCAN_IBEACON = 1000;
    final int MSG_UPDATE_BEACON_LIST = 1001;
    final int MSG_STOP_SCAN_BEACON = 2001;

    Dialog signalDialog;
    View pickerView;
    TextView pickerValues;
    View pickerMinus;
    View pickerPlus;

    /**
     * Checked by the handler after each scan round: true sends a stop message, false schedules the
     * next round. It is set when Bluetooth turns off or the activity is destroyed, and cleared to
     * restart the scan.
     */
    boolean stopScan = false;

    Dialog signalWarning;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(StaticVarRestore.gamePlayO == null){
            getGamePlayObject(new GamePlayObjectListener() {
                @Override
                public void onGameLoaded(GamePlayObject _GamePlayO) {
                    if (StaticVarRestore.gamePlayO == null) {
                        finish();
                    } else {
                        beaconActivityCreate();
                    }
                }
            });
        }else{
            beaconActivityCreate();
        }
    }

    private void beaconActivityCreate(){
        beacon = StaticVarRestore.gamePlayO.containBeacons();
        if (beacon){
            // The receiver is registered before enable() so that the STATE_ON broadcast caused by
            // that call is delivered.
            registerReceiver(BluetoothStatusReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            try{
                if (!mBLEAdapter.isEnabled()) {
                    // False records that this activity switched Bluetooth on, so onDestroy
                    // switches it off again.
                    StaticVarRestore.userBluetoothSwitch = false;
                    mBLEAdapter.enable();
                }
            }catch (Exception e){
            }
        }
    }

    // check if the service is running
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Matches services by class name. From API 26 this list holds only the app's own services,
        // which is enough for ClosingService.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onResume(){

        // A scan that was stopped restarts here only when Bluetooth is on; initialBeacon builds a
        // new scanner and posts the first scan message.
        if (beacon){
            if(mBLEAdapter.isEnabled()){
                if(stopScan){
                    stopScan = false;
                    initialBeacon();
                }
            }
        }

        try{
            // Keeps exactly one start of ClosingService per resume cycle; onDestroy stops it.
            if (!isMyServiceRunning(ClosingService.class)) {
                Intent startMyIntent = new Intent(this, ClosingService.class );
                startService(startMyIntent);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (beacon){
            try{
                // Wrapped in try because unregisterReceiver throws if the receiver was never
                // registered, for example when the activity finished before beaconActivityCreate
                // ran.
                unregisterReceiver(BluetoothStatusReceiver);
            }catch (Exception e){
                Log.d(TAG, "unregister bluetooth status receiver error: "+e.toString());
            }

            // With the flag set, a scan message that is already queued still runs one more round
            // and then sends a stop instead of re-posting. The direct stop message below ends the
            // current scan.
            stopScan = true;
            Message.obtain(mHandler, MSG_STOP_SCAN_BEACON).sendToTarget();

            try{
                // Bluetooth is switched off only if beaconActivityCreate was the one that switched
                // it on.
                if (!StaticVarRestore.userBluetoothSwitch){
                    mBLEAdapter.disable();
                }
            }catch (Exception e){}
        }

        Intent stopIntent = new Intent(this, ClosingService.class );
        stopService(stopIntent);

    }

    protected void initialBeacon(){

        App = BeaconApp.getApp();
        Config_2 = BeaconApp.Config;

        // This activity is the scan callback, so results arrive in onScanned.
        miScanner = new BeaconScanManager(this, this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            SCAN_PERIOD = 6000; // 6 seconds
            SCAN_DELAY = 6100; // 6.1 seconds
        }

        // Period and delay travel in arg1 and arg2, and the handler copies them into each repeat.
        // For example, on API 30 each scan lasts 6000 ms and the next one is posted 6100 ms later.
        Message.obtain(mHandler, MSG_SCAN_IBEACON,  SCAN_PERIOD, SCAN_DELAY).sendToTarget();

    }

    /**
     * Shows or replaces the ongoing map notification. Tapping it reopens className; "Puzzle"
     * selects the puzzle tip text, and any other value selects the guide title.
     */
    protected void pushBeaconOngoingNotification(Class className, final String packageName) {

        int tittleID = R.string.game_in_progress;
        int contentID = R.string.resume_tips;

        // This branch always overwrites the defaults set just above, so a non-"Puzzle" value gets
        // the guide title with the general tip.
        if ("Puzzle".equals(packageName)) {
            tittleID = R.string.game_in_progress;
            contentID = R.string.resume_tips_puzzle;
        } else {
            contentID = R.string.resume_tips;
            tittleID = R.string.guide_in_progress;
        }
        this.mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels are needed from API 26 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.guide_in_progress);
            String channelID = "ch_map_bg_ongoing";
            int importance = NotificationManager.IMPORTANCE_DEFAULT; //Set the importance level
            NotificationChannel mChannel = new NotificationChannel(channelID, name, importance);
            // Passing a null sound makes the ongoing notification silent on this channel.
            mChannel.setSound(null, null);
            mNotificationManager.createNotificationChannel(mChannel);

            this.mBuilder = new android.app.Notification.Builder(this);

            this.mBuilder.setContentTitle(getString(tittleID))
                    .setContentText(getString(contentID))
                    .setSmallIcon(R.drawable.app_icon_white)
                    .setLargeIcon(GetRecyclableBitmap.img_catch(this, R.drawable.p_logo_rgb_color_tylpe01))
                    .setChannelId(channelID);

            Intent intent = new Intent(this, className);
            // SINGLE_TOP with CLEAR_TOP brings an existing instance of className forward instead
            // of stacking a new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent from
            // this method, so a tap opens the most recent className.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            this.mBuilder.setContentIntent(contentIntent);
            // Ongoing keeps the notification from being swiped away; auto-cancel removes it once
            // it is tapped.
            this.mBuilder.setOngoing(true);
            this.mBuilder.setAutoCancel(true);

            android.app.Notification notification = this.mBuilder.build();
            // The same ID is used on every call, so calling this again replaces the notification
            // rather than adding one.
            this.mNotificationManager.notify(Constant.NOTIFICATION_ID_MAP_GPS, notification);
        } else {
            this.mBuilder = new android.app.Notification.Builder(this);

            this.mBuilder.setContentTitle(getString(tittleID))
                    .setContentText(getString(contentID))
                    .setSmallIcon(R.drawable.app_icon_white)
                    .setLargeIcon(GetRecyclableBitmap.img_catch(this, R.drawable.p_logo_rgb_color_tylpe01));

            Intent intent = new Intent(this, className);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            this.mBuilder.setContentIntent(contentIntent);
            this.mBuilder.setOngoing(true);
            this.mBuilder.setAutoCancel(true);

            android.app.Notification notification = this.mBuilder.build();
            this.mNotificationManager.notify(Constant.NOTIFICATION_ID_MAP_GPS, notification);
        }
    }

    /**
     * The marker frame is built once on the first call; later calls only swap the frame image for
     * directionOn. Children are added as the light ring (35), then the frame (82), then the user
     * photo (40), so the photo is drawn on top.
     */
    protected void initialUserMarker(boolean directionOn){
        int width;

        boolean newFrame = userMarkerFrame == null;
        if (newFrame) {
            userMarkerFrame = new CustomCircleView(this, BitmapUtils.convertPixelToDp(this, 41));
            userMarkerFrame.setBackgroundResource(R.drawable.circle);
            // Starts hidden; making it and the photo visible is left to subclasses.
            userMarkerFrame.setVisibility(View.GONE);

            int markerEffectSize = (int) BitmapUtils.convertPixelToDp(this, 35);
            Bitmap markerEffect = GetRecyclableBitmap.img_catch(this, R.drawable.image_light_ring_blue);
            markerEffect = Bitmap.createScaledBitmap(markerEffect, markerEffectSize, markerEffectSize, false);

            this.markerEffect = new ImageView(this);
            this.markerEffect.setImageBitmap(markerEffect);
            this.markerEffect.setLayoutParams (new FrameLayout.LayoutParams(markerEffectSize, markerEffectSize, Gravity.CENTER));
            userMarkerFrame.addView(this.markerEffect);
        }

        width = (int) BitmapUtils.convertPixelToDp(this, 82);

        Bitmap frameBitmap;
        // Both branches scale their image to the same width; only the drawable differs, with a
        // direction pointer or a plain chosen circle.
        if (directionOn){
            frameBitmap = GetRecyclableBitmap.img_catch(this, R.drawable.marker_with_direction);
            if(newFrame){
                userFrame = new ImageView(this);
                userFrame.setLayoutParams (new FrameLayout.LayoutParams(width, width, Gravity.CENTER));
                userMarkerFrame.addView(userFrame);
            }
            userFrame.setImageBitmap(Bitmap.createScaledBitmap(frameBitmap, width, width, false));
        }else{
            frameBitmap = GetRecyclableBitmap.img_catch(this, R.drawable.chosen_circle);
            if(newFrame){
                userFrame = new ImageView(this);
                userFrame.setLayoutParams (new FrameLayout.LayoutParams(width, width, Gravity.CENTER));
                userMarkerFrame.addView(userFrame);
            }
            userFrame.setImageBitmap(Bitmap.createScaledBitmap(frameBitmap, width, width, false));
        }

        if (newFrame) {
            userMarkerImageView = new CircleImageView(this);
            userMarkerImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            userMarkerImageView.setVisibility(View.GONE);

            // width is reused here for the smaller photo size.
            width = (int) BitmapUtils.convertPixelToDp(this, 40);

            // A height of 0 makes Picasso keep the aspect ratio. The image loads asynchronously
            // into the view.
            Picasso.with(this)
                    .load(Uri.parse(Constant.USER_IMAGE_PATH))
                    .resize(width,0)
                    .noFade()
                    .into(userMarkerImageView);

            userMarkerImageView.setLayoutParams (new FrameLayout.LayoutParams(width, width, Gravity.CENTER));
            userMarkerFrame.addView(userMarkerImageView);

        }
    }

    /**
     * Empty hook; subclasses place the marker.
     */
    protected void setUserMarker(int markerId){
        // this function is override
    }

    // This function is override, for your new definition on the map.
    @Override
    public void onScanned(BeaconData iBeaconData) {

    }

    /**
     * Empty hook for subclasses.
     */
    public void sendViewToBack(final View child) {
    }

    private final BroadcastReceiver BluetoothStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    // Turning off ends the scan loop after its current round, through the
                    // handler's stopScan check.
                    case BluetoothAdapter.STATE_OFF:
                        stopScan = true;
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        stopScan = true;
                        break;
                    case BluetoothAdapter.STATE_ON:
                        // Restarts only a loop that was stopped. removeMessages clears any queued
                        // scan message first so that only one loop runs. The restart reuses
                        // miScanner, so initialBeacon must have run before this point.
                        if (stopScan){
                            stopScan = false;
                            mHandler.removeMessages(MSG_SCAN_IBEACON);
                            Message.obtain(mHandler, MSG_SCAN_IBEACON,  SCAN_PERIOD, SCAN_DELAY).sendToTarget();
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:

                        break;
                }
            }
        }
    };

    /**
     * Created during field initialisation on the UI thread, so its messages run on that thread's
     * looper.
     */
    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_SCAN_IBEACON:

                    int mScanPeriod = msg.arg1;
                    int mScanDelay = msg.arg2;

                    // Without fine location permission the scan is skipped, but the loop keeps
                    // re-posting, so scanning begins once permission is granted.
                    if (PermissionUtils.isPermissionGranted(BeaconActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION})){
                        miScanner.startScanBeacon(mScanPeriod);

                    }

                    if (stopScan){
                        Message.obtain(mHandler, MSG_STOP_SCAN_BEACON).sendToTarget();
                    }else{
                        // The message is copied because the original is recycled after
                        // handleMessage returns. The copy keeps what, arg1 and arg2.
                        Message msg2 = Message.obtain(msg);
                        mHandler.sendMessageDelayed(msg2, mScanDelay);
                    }

                    break;

                // No action is taken for this code.
                case MSG_UPDATE_BEACON_LIST:

                    break;
                case MSG_STOP_SCAN_BEACON:
                    // miScanner is null if initialBeacon never ran, for example when the activity
                    // is destroyed before a scan started.
                    try{
                        miScanner.stopScanBeacon();
                    }catch(NullPointerException e){

                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * The dialog and its picker wiring are built once. Every call reloads the saved value, clamps
     * it, and shows the dialog with alertOn set. The first callback saves signalAdjustment and the
     * second clears alertOn.
     */
    public void initialSignalDialog(){
        if (signalDialog == null){

            signalDialog = SystemDialog.systemSignalDialog(this, getString(R.string.signal_title), new SystemDialog.SystemDialogMethod() {
                @Override
                public void systemDialogOnClick() {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("signal_adjust", signalAdjustment);
                    editor.apply();
                }
            }, new SystemDialog.SystemDialogMethod() {
                @Override
                public void systemDialogOnClick() {
                    alertOn = false;
                }
            });
            pickerView = signalDialog.findViewById(R.id.sysMsgContent);
            pickerMinus = pickerView.findViewById(R.id.pickerMinus);
            pickerPlus = pickerView.findViewById(R.id.pickerPlus);
            pickerValues = (TextView) pickerView.findViewById(R.id.pickerValues);

            pickerMinus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // At a bound the value stays put but the text is still refreshed; for example,
                    // pressing minus at -20 shows -20 again.
                    if (signalAdjustment > -20){
                        signalAdjustment--;
                    }

                    pickerValues.setText(Integer.toString(signalAdjustment));
                }
            });

            pickerPlus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (signalAdjustment < 20){
                        signalAdjustment++;
                    }

                    pickerValues.setText(Integer.toString(signalAdjustment));
                }
            });

        }

        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        int adjust = sharedPref.getInt("signal_adjust", 0);

        // An out-of-range value resets to 0, not to the nearest bound; a saved 25 shows as 0.
        if(adjust > 20 || adjust < -20){
            adjust = 0;
        }

        signalAdjustment = adjust;

        pickerValues.setText(Integer.toString(adjust));

        // Always non-null by this point. Cancelling first closes a dialog that is already open
        // before it is shown again with the reloaded value.
        if (signalDialog !=null){
            signalDialog.cancel();
        }

        signalDialog.show();
        this.alertOn = true;
    }

    /**
     * Reads the same "signal_adjust" key with the same clamp as the dialog; for example, a stored
     * -30 returns 0.
     */
    public int getSignalAdjust(){

        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        int  adjust = sharedPref.getInt("signal_adjust", 0);

        if(adjust > 20 || adjust < -20){
            adjust = 0;
        }

        return adjust;
    }

    /**
     * Empty hook for subclasses.
     */
    public void handleSignalAdjustment(){

    }

}
