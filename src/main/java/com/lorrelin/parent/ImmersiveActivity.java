/*
 * Provides a base activity that other screens extend for shared behaviour. On creation it logs an
 * analytics event naming the activity and the current user, records whether ARCore is supported,
 * and marks the decor view as not important for accessibility. Several helpers read the static
 * StaticVarRestore fields for the user and game-play objects, and fall back to CallDBSQLMethod or
 * GuideDataLoader when those fields are empty. Background work runs either on a single-thread
 * executor that is shut down in onDestroy or on ad hoc threads, and results come back through
 * runOnUiThread or library callbacks. The registration and background-permission dialogs each live
 * in one field, and the old one is closed before a new one replaces it; the progress dialog is
 * dismissed and dropped in onPause.
 */
package com.lorrelin.parent;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.view.ViewCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.ar.core.ArCoreApk;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.lorrelin.R;
import com.lorrelin.dialog.SystemDialog;
import com.lorrelin.network.ApiConnection;
import com.lorrelin.network.MySingleton;
import com.lorrelin.object.GamePlayObject;
import com.lorrelin.object.UserObject;
import com.lorrelin.sqlite.CallDBSQLMethod;
import com.lorrelin.utility.Constant;
import com.lorrelin.utility.InfoUtils;
import com.lorrelin.utility.PermissionUtils;
import com.lorrelin.utility.SoundPlayer;
import com.lorrelin.utility.StaticVarRestore;
import com.lorrelin.v2.guide.GuideDataLoader;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ImmersiveActivity extends AppCompatActivity {
    /**
     * Single worker thread, so tasks from getGamePlayObject and forceGetGamePlayObject run one at
     * a time in submission order; after the shutdown in onDestroy, further execute calls are
     * rejected with RejectedExecutionException under the default policy.
     */
    ScheduledThreadPoolExecutor scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(1);
    /**
     * Set in onCreate by checkArCoreAvailability; it is also true when ARCore is supported but not
     * yet installed or out of date, so it reports device capability rather than readiness.
     */
    protected boolean arcoreSupport = false;
    /**
     * Holds the registration prompt from checkUserValidWithHint so that a repeat call can cancel
     * the one already on screen.
     */
    Dialog registerDialog;
    /**
     * -1 means no brightness has been saved; changeBrightness(true) stores the window's value
     * here, and changeBrightness(false) restores it only when it differs from -1.
     */
    private float startBrightness = -1;//Brightness Control
    /**
     * Background-location explanation dialog, replaced on each checkBackgroundLocationPermission
     * call after the previous one is dismissed.
     */
    Dialog bgPermissionDialog;
    /**
     * Created by showProgressDialog, closed by closeProgressDialog, and dismissed and cleared in
     * onPause so it does not outlive the visible activity.
     */
    ProgressDialog progressDialog;
    private FirebaseAnalytics mFirebaseAnalytics;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tracker must exist before logShowEvents runs, or the creation event would need the
        // lazy re-init path.
        initTracker();
        logShowEvents();
        checkArCoreAvailability(this);
        // IMPORTANT_FOR_ACCESSIBILITY_NO applies only to the decor view itself; its descendants
        // stay visible to accessibility services.
        ViewCompat.setImportantForAccessibility(getWindow().getDecorView(),
                 ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    private void initTracker(){
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    /**
     * Sends a "class_event" analytics event with the activity's local class name and the current
     * user; user_id is "-1" and user_name is empty when no user is in memory and the database
     * lookup leaves StaticVarRestore.userO null.
     */
    public void logShowEvents(){
        // Covers calls made before onCreate has set up the tracker.
        if(mFirebaseAnalytics==null){
            initTracker();
        }
        long userId = -1;
        String userName = "";
        String className = this.getLocalClassName();
        if(StaticVarRestore.userO!=null){
            userId = StaticVarRestore.userO.getUserId();
            userName = StaticVarRestore.userO.getUserName();
        }else{
            // Fills the static user field from the database if it can, which is why the field is
            // read again right after.
            CallDBSQLMethod.getUserTokenData(this);
            if(StaticVarRestore.userO!=null){
                userId = StaticVarRestore.userO.getUserId();
                userName = StaticVarRestore.userO.getUserName();
            }
        }
        if(mFirebaseAnalytics!=null) {
            Bundle data = new Bundle();
            data.putString("user_id", Long.toString(userId));
            data.putString("user_name", userName);
            data.putString("class_name", className);
            mFirebaseAnalytics.logEvent("class_event", data);
        }
    }

    @Override
    protected void onResume() {
        // Exceptions from sound setup are printed and swallowed so that super.onResume below
        // always runs; Android throws if an activity skips that call.
        try {
            if (SoundPlayer.getSoundPool() == null) {
                SoundPlayer.init(getApplicationContext());
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Tasks already queued still run after shutdown; only new submissions are refused.
        scheduledThreadPoolExecutor.shutdown();
        super.onDestroy();
    }
    /**
     * Walks the view tree depth-first, detaching each background drawable's callback so the
     * drawable no longer refers to its view, then empties every ViewGroup after its children have
     * been processed.
     */
    public void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            // AdapterView subclasses throw UnsupportedOperationException from removeAllViews, so
            // failures are ignored and the walk still finishes.
            try {
                ((ViewGroup) view).removeAllViews();
            }catch(Exception e){

            }
        }
    }
    /**
     * Returns true only for a loaded user whose isValid is not 0; isValid 0 also shows the
     * registration prompt and returns false, and a missing user returns false with no prompt.
     */
    public boolean checkUserValidWithHint() {
        UserObject user = getUserObject();
        if (user != null) {
            if (user.getIsValid() == 0) {
                // Cancelling the prompt already on screen keeps two prompts from stacking when
                // this is called repeatedly.
                if(registerDialog!=null && registerDialog.isShowing()){
                    registerDialog.cancel();
                }
                registerDialog = SystemDialog.registerCheckDialog(this,
                        null,
                        new SystemDialog.SystemDialogMethod(){
                            @Override
                            public void systemDialogOnClick() {
                                if(registerDialog!=null) {
                                    registerDialog.cancel();
                                }
                             }
                        },
                        new SystemDialog.SystemDialogMethod(){
                            @Override
                            public void systemDialogOnClick() {
                                if(registerDialog!=null) {
                                    registerDialog.cancel();
                                }
                            }
                        }
                );
                if(registerDialog!=null) {
                    registerDialog.show();
                }
                return false;
            }
            return true;
        }else{
            return false;
        }
    }
    /**
     * Same test as checkUserValidWithHint but with no UI; for example isValid 2 gives true and 0
     * gives false. getUserObject may still hit the database.
     */
    public boolean checkUserValid() {
        UserObject user = getUserObject();
        if (user != null) {
            if (user.getIsValid() == 0) {
                return false;
            }
            return true;
        }else{
            return false;
        }
    }

    /**
     * Maps the configuration locale to "zh" for the listed Chinese locales and to "en" for all
     * others; zh_TW gives "zh", while zh_HK or ja_JP fall through to "en", because equals compares
     * language, country, script and variant exactly.
     */
    public static String getRealTimeLocale(Context context){
        String locale = "en";
        Locale curLocale = context.getResources().getConfiguration().locale;
        if(curLocale.equals(Locale.TAIWAN )||
                curLocale.equals(Locale.CHINA) ||
                curLocale.equals(Locale.CHINESE) ||
                curLocale.equals(Locale.SIMPLIFIED_CHINESE)||
                curLocale.equals(Locale.TRADITIONAL_CHINESE)) {
            locale = "zh";
        }

        // Locale.forLanguageTag needs API 21; a locale carrying the Hant script is not equal to
        // Locale.TAIWAN, so it is matched separately here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Locale chinese = Locale.forLanguageTag("zh-Hant-TW");
            if(chinese.equals(curLocale)){
                locale = "zh";
            }
        }
        return locale;
    }


    //----------------------------------------------------------------------------------------------
    //Dialog
    //----------------------------------------------------------------------------------------------
    @Override
    protected void onPause() {
        super.onPause();
        if(progressDialog!=null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
        // Clearing the field means a closeProgressDialog call after pausing does nothing.
        progressDialog = null;
    }
    /**
     * Each call creates a new non-cancelable dialog, shows it through showFullScreenDialog, and
     * only then sets its layout; the field keeps only the newest dialog. A finishing activity is
     * skipped because showing a window for it can fail with a bad-token error.
     */
    public void showProgressDialog(){
        if(isFinishing()){return;}
        progressDialog = new ProgressDialog(this, R.style.PgDialogStyle);
        showFullScreenDialog(progressDialog);
        progressDialog.setCancelable(false);
        progressDialog.setContentView(R.layout.view_progress);
    }
    /**
     * Cancels only a dialog that is showing; does nothing while finishing or after onPause has
     * cleared the field.
     */
    public void closeProgressDialog(){
        if(isFinishing()){return;}
        if(progressDialog!=null && progressDialog.isShowing()){
            progressDialog.cancel();
        }
    }
    /**
     * Hides the keyboard tied to the activity's focused view; nothing happens when no view has
     * focus.
     */
    public void hideSoftKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
    /**
     * Same as hideSoftKeyboard but for the dialog's focused view; a null dialog or no focus leaves
     * the keyboard alone.
     */
    public void hideDialogSoftKeyboard(Dialog dialog) {
        if(dialog!=null) {
            View view = dialog.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }


    /**
     * Fetches the Firebase instance ID token and, on success, starts a thread that builds form
     * fields and queues a Volley POST through MySingleton. The activity-scoped listener is removed
     * if the activity stops before the token arrives.
     */
    public void sendUserToken() {
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(final InstanceIdResult instanceIdResult) {
                (new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String token = instanceIdResult.getToken();
                        long user_id = -1;
                        // With no user object, the temporary id in StaticVarRestore.tempUserId is
                        // sent instead.
                        if(StaticVarRestore.userO!=null) {
                            user_id = StaticVarRestore.userO.getUserId();
                        }else{
                            user_id = StaticVarRestore.tempUserId;
                        }
                        final String deviceId = getUniqueID(Long.toString(user_id));
                        ArrayList<NameValuePair> data = new ArrayList<NameValuePair>();
                        data.add(new BasicNameValuePair("user_id", Long.toString(user_id)));
                        data.add(new BasicNameValuePair("device_token", token));
                        data.add(new BasicNameValuePair("device_id", deviceId));
                        // The same identifier is sent under both device_id and new_device_id.
                        data.add(new BasicNameValuePair("new_device_id", deviceId));
                        data.add(new BasicNameValuePair("client_os", InfoUtils.getClientOS()));
                        final String postData = ApiConnection.convertPostData(data);
                        StringRequest stringRequest =
                                new StringRequest(Request.Method.POST,
                                        "https://app-server.example/api/fcm/mobile_device",
                                        new Response.Listener<String>() {
                                            @Override
                                            public void onResponse(String response) {
                                                // The response is only logged at error level with
                                                // the device id; failures are ignored by the empty
                                                // error listener below.
                                                Log.e("Token Update: " + deviceId, response);
                                            }
                                        },
                                        new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {

                                            }
                                        }
                                ) {
                                    // Overriding getBody sends postData as the raw body, encoded
                                    // with the platform default charset because getBytes is called
                                    // without one.
                                    @Override
                                    public byte[] getBody() throws AuthFailureError {
                                        return postData.getBytes();
                                    }
                                };
                        MySingleton.getInstance(ImmersiveActivity.this).addToRequestQueue(stringRequest);
                    }
                })).start();
            }
        });
    }
    /**
     * Picks an identifier in this order: the hardware serial unless it is null or "unknown", then
     * the wlan0 MAC address, then the given user id; for example, serial "unknown", no wlan0 and
     * user id "42" give "42".
     */
    public String getUniqueID(String userId) {
        String id = getSerialNumber();
        if (id != null && !"unknown".equals(id)) {
            return id;
        }
        id = getWifiMAC();
        if (id != null) {
            return id;
        }
        return userId;
    }
    /**
     * Any exception reading Build.SERIAL yields null, which makes getUniqueID move on to the MAC
     * address.
     */
    public String getSerialNumber() {
        try {
            return Build.SERIAL;
        } catch (Exception e) {
            return null;
        }
    }
    /**
     * Formats the wlan0 hardware address as upper-case hex pairs joined by colons; returns null
     * when no interface is named wlan0 (case-insensitive) or when enumeration throws.
     */
    public String getWifiMAC() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

                byte[] macBytes = nif.getHardwareAddress();
                // The first wlan0 without an address ends the search with null instead of checking
                // other interfaces.
                if (macBytes == null) {
                    return null;
                }

                StringBuilder res1 = new StringBuilder();
                for (byte b : macBytes) {
                    // Each byte is printed as two hex digits followed by a colon, and negative
                    // bytes print as unsigned, so bytes 0x0A and -1 build "0A:FF:".
                    res1.append(String.format("%02X:",b));
                }

                // Drops the final colon, turning "0A:FF:" into "0A:FF"; an empty address array
                // skips this and returns "".
                if (res1.length() > 0) {
                    res1.deleteCharAt(res1.length() - 1);
                }
                return res1.toString();
            }
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Starts Mobile Ads initialization and, once it completes, sets the request configuration and
     * loads a banner into adView. The view stays GONE until onAdLoaded reveals it, so a failed
     * load leaves no empty space.
     */
    public void initialBannerAd(final AdView adView){
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                List<String> testDeviceIds = new ArrayList<String>();
                testDeviceIds.add("E2480D2774EF487A59E07CA9DBAB2B9A");
                RequestConfiguration configuration =
                        new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
                // The configuration is applied before loadAd so that it covers this request.
                MobileAds.setRequestConfiguration(configuration);

                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            }
        });
        // These lines run at once, before initialization finishes, so the listener is attached
        // before any load result can arrive.
        adView.setVisibility(View.GONE);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // A finishing activity leaves the banner hidden.
                if (!isFinishing()) {
                    if(adView!=null) {
                        adView.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }


    //----------------------------------------------------------------------------------------------
    //Object
    //----------------------------------------------------------------------------------------------
    public void getGamePlayObject(final GamePlayObjectListener gamePlayObjectListener){
        // Hands the game-play object to the listener on the UI thread: the cached
        // StaticVarRestore.gamePlayO when present, otherwise the result of loading the guide
        // stored under "currentGuide" (default -1). The Thread wrapper is used only as a Runnable
        // and runs on the executor's single worker; a null listener makes the task do nothing.
        scheduledThreadPoolExecutor.execute(new Thread(new Runnable() {
            @Override
            public void run() {
                if (gamePlayObjectListener != null) {
                    if(StaticVarRestore.gamePlayO!=null){
                        ImmersiveActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                gamePlayObjectListener.onGameLoaded(StaticVarRestore.gamePlayO);
                            }
                        });
                    }else {
                        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ImmersiveActivity.this);
                        // The preference is read on the worker thread, but the loader itself is
                        // started on the UI thread.
                        final int gameId = settings.getInt("currentGuide", -1);
                        ImmersiveActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.e("GetGuide","Start");
                                GuideDataLoader guideDataLoader = new GuideDataLoader();
                                guideDataLoader.getGuideData(ImmersiveActivity.this, gameId, new GuideDataLoader.GuideResult() {
                                    @Override
                                    public void gotGuide(GamePlayObject gamePlayObj) {
                                        Log.e("GetGuide","Finish");
                                        // The listener gets the static field, not the gamePlayObj
                                        // argument, so it sees whatever StaticVarRestore.gamePlayO
                                        // holds when gotGuide fires.
                                        gamePlayObjectListener.onGameLoaded(StaticVarRestore.gamePlayO);
                                    }
                                });
                            }
                        });

                    }
                }
            }
        }));
    }

    public void forceGetGamePlayObject(final GamePlayObjectListener gamePlayObjectListener){
        // Same as the loading branch of getGamePlayObject, but it ignores any cached object and
        // always reloads.
        scheduledThreadPoolExecutor.execute(new Thread(new Runnable() {
            @Override
            public void run() {
                if (gamePlayObjectListener != null) {
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ImmersiveActivity.this);
                    final int gameId = settings.getInt("currentGuide", -1);
                    ImmersiveActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.e("GetGuide","Start");
                            GuideDataLoader guideDataLoader = new GuideDataLoader();
                            guideDataLoader.getGuideData(ImmersiveActivity.this, gameId, new GuideDataLoader.GuideResult() {
                                @Override
                                public void gotGuide(GamePlayObject gamePlayObj) {
                                    Log.e("GetGuide","Finish");
                                    gamePlayObjectListener.onGameLoaded(StaticVarRestore.gamePlayO);
                                }
                            });
                        }
                    });

                }
            }
        }));
    }

    public interface GamePlayObjectListener{
        void onGameLoaded(GamePlayObject gamePlayObject);
    }
    /**
     * Returns the in-memory user, loading it through CallDBSQLMethod when the static field is
     * empty; the result is null if that load leaves the field null, and later calls reuse the
     * field without touching the database.
     */
    public UserObject getUserObject(){
        UserObject user = StaticVarRestore.userO;
        if(user == null) {
            Log.e("GetUser","Start");
            CallDBSQLMethod.getUserTokenData(ImmersiveActivity.this);
            user = StaticVarRestore.userO;
            Log.e("GetUser","Finish");
        }
        return user;
    }

    public interface PositioningAfterSwitch{
        void onPositioning();
    }


    //----------------------------------------------------------------------------------------------
    //Interface
    //----------------------------------------------------------------------------------------------
    public interface DataMatchingMethod{
        void onDataResponse(String method);
    }

    //----------------------------------------------------------------------------------------------
    //ARCore
    //----------------------------------------------------------------------------------------------
    public void checkArCoreAvailability(Context context) {
        // The result is reduced to a yes or no: the three SUPPORTED_* states count as supported,
        // while UNSUPPORTED and UNKNOWN states, including a transient UNKNOWN_CHECKING on an early
        // call, give false.
        ArCoreApk.Availability availability = ArCoreApk.getInstance().checkAvailability(context);
        switch (availability) {
            case SUPPORTED_APK_TOO_OLD:
            case SUPPORTED_INSTALLED:
            case SUPPORTED_NOT_INSTALLED:
                arcoreSupport = true;
                break;
            default:
                arcoreSupport = false;
        }

    }

    /**
     * Shows a dialog that keeps the activity's system UI state: the window is made non-focusable
     * while show() attaches it, the activity's system UI visibility flags are copied onto the
     * dialog's decor view, and focus is then allowed again so the dialog can take input. A null
     * dialog is ignored.
     */
    public void showFullScreenDialog(Dialog dialog){
        if(dialog==null){
            return;
        }
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        dialog.show();
        dialog.getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility());
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    /**
     * True when touch exploration is on, or always when Constant.talkbackDebug is set, so with
     * that flag every caller takes its screen-reader branch.
     */
    public boolean isExploreByTouchEnabled() {
        AccessibilityManager manager = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);
        manager.isEnabled();
        final boolean exploreEnabled = manager.isTouchExplorationEnabled();
        return Constant.talkbackDebug?true:exploreEnabled;
    }

    /**
     * With true, saves the current window brightness and forces full brightness (1 on the 0 to 1
     * scale); with false, puts the saved value back. Calling true twice saves 1 the second time,
     * so a later restore keeps full brightness.
     */
    public void changeBrightness(boolean bright) {
        if (bright) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            startBrightness = params.screenBrightness;
            params.screenBrightness = 1;
            getWindow().setAttributes(params);
        }else{
            if (startBrightness != -1) {
                WindowManager.LayoutParams params = getWindow().getAttributes();
                params.screenBrightness = startBrightness;
                getWindow().setAttributes(params);
            }
        }
    }

    /**
     * Builds, but does not show, a toast from the custom layout, placed at the bottom and raised
     * 200 pixels, with text from a string resource; the caller must call show().
     */
    public Toast customToast(Context mContext,int stringId,int length){
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.view_custom_toast, null);

        TextView text = (TextView) layout.findViewById(R.id.text);
        text.setText(stringId);

        // The toast uses the application context, while the layout is inflated from the context
        // that was passed in.
        Toast toast = new Toast(mContext.getApplicationContext());
        toast.setGravity(Gravity.BOTTOM, 0, 200);
        toast.setDuration(length);
        toast.setView(layout);
        return toast;
    }

    /**
     * Same as the resource overload, but with literal text.
     */
    public Toast customToast(Context mContext,String string,int length){
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.view_custom_toast, null);

        TextView text = (TextView) layout.findViewById(R.id.text);
        text.setText(string);

        Toast toast = new Toast(mContext.getApplicationContext());
        toast.setGravity(Gravity.BOTTOM, 0, 200);
        toast.setDuration(length);
        toast.setView(layout);
        return toast;
    }

    public boolean checkHasBackgroundLocationPermission() {
        // True below Android 10, where there is no separate background location permission, or
        // when that permission has been granted.
        return Build.VERSION.SDK_INT <  Build.VERSION_CODES.Q
                || PermissionUtils.isPermissionGranted(this, new String[]{
                Manifest.permission.ACCESS_BACKGROUND_LOCATION});
    }
    /**
     * Returns whether background location is granted (always true below Android 10). When it is
     * not granted, shows an explanation dialog whose button either requests the permission or
     * opens the app's settings page. The return value is the state before the user answers.
     */
    public boolean checkBackgroundLocationPermission() {
        if (Build.VERSION.SDK_INT <  Build.VERSION_CODES.Q) {
            return true;
        }
        //Background location permission is required
        boolean hasBackgroundLocationPermission = PermissionUtils.isPermissionGranted(this, new String[]{
                Manifest.permission.ACCESS_BACKGROUND_LOCATION});

        if(!hasBackgroundLocationPermission){
            //顯示背景位置權限需要給予的說明
            boolean showBackgroundPermission = true;
            // On Android 11 and later the rationale flag picks the path; on Android 10 it stays
            // true, so the in-app request is always used there.
            if(Build.VERSION.SDK_INT >=  Build.VERSION_CODES.R){
                showBackgroundPermission= shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            }
            if(showBackgroundPermission) {
                // Posted to the UI thread, so this branch may be reached from a background thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (bgPermissionDialog != null) {
                            bgPermissionDialog.dismiss();
                        }
                        bgPermissionDialog = SystemDialog.getDefaultDialogForm1(ImmersiveActivity.this,
                                getString(R.string.helpful_tips),
                                getString(R.string.permission_request_guide_background_location),
                                getString(R.string.permission_setting),
                                R.color.blue,
                                new SystemDialog.SystemDialogMethod() {
                                    @Override
                                    public void systemDialogOnClick() {
                                        // Request code 3 identifies this request when its result
                                        // reaches onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(
                                                ImmersiveActivity.this,
                                                new String[]{
                                                        Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                                                3);
                                    }
                                },
                                getString(R.string.cancel),
                                null);
                        if (bgPermissionDialog != null) {
                            bgPermissionDialog.show();
                        }
                    }
                });
            }else{
                // This branch builds and shows the dialog on the calling thread, so the caller
                // must be on the main thread.
                if(bgPermissionDialog!=null){
                    bgPermissionDialog.dismiss();
                }
                bgPermissionDialog = SystemDialog.getDefaultDialogForm1(ImmersiveActivity.this,
                        getString(R.string.helpful_tips),
                        getString(R.string.permission_request_guide_background_location),
                        getString(R.string.permission_setting),
                        R.color.blue,
                        new SystemDialog.SystemDialogMethod() {
                            @Override
                            public void systemDialogOnClick() {
                                // Opens the app's system details page, where the user can grant
                                // the permission by hand.
                                Intent intent = new Intent( );
                                intent.setAction( Settings.ACTION_APPLICATION_DETAILS_SETTINGS );
                                intent.setData( Uri.fromParts( "package", getPackageName(), null  ) );
                                startActivity( intent );
                            }
                        },
                        getString(R.string.cancel),
                        null);
                if(bgPermissionDialog!=null) {
                    bgPermissionDialog.show();
                }
            }
        }
        return hasBackgroundLocationPermission;
    }
}
