/*
 * Scans any barcode text and returns it as a coupon code for a guide. onCreate reads guide_id from
 * the launching intent and finishes with an error toast if it is absent. Each decoded text is
 * handled one second later on a Timer thread. Non-empty text goes in a Bundle under "data" with
 * the guide id and returns with Constant.COUPON_SCAN_RESULT; empty text just reopens scanning. The
 * isScanning flag keeps one decode in flight, and lifecycle, torch and key handling follow the
 * same pattern as CaptureActivity.
 */
package com.lorrelin.zxing;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CompoundBarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.lorrelin.R;
import com.lorrelin.parent.ImmersiveActivity;
import com.lorrelin.utility.Constant;
import com.lorrelin.utility.StaticVarRestore;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CouponScan extends ImmersiveActivity
        implements
        DecoratedBarcodeView.TorchListener
{

    private CompoundBarcodeView barcodeView;

    Toolbar mToolbar;
    View titleLayout;
    LinearLayout titleLorrelinIcon;
    TextView toolbarTitle;
    TextView statusView;
    ImageView torchSwitch;
    /**
     * Set on the first accepted decode and cleared only when the text was empty, so frames are
     * dropped while one is handled or after a coupon is delivered.
     */
    boolean isScanning = false;
    private BarcodeCallback callback = new BarcodeCallback() {
        @Override
        public void barcodeResult(final BarcodeResult result) {
            if (!isScanning) {
                isScanning = true;
                showProgressDialog();
                final Timer scanTimer = new Timer();
                // run executes on the Timer thread one second after the decode, while the progress
                // dialog covers the wait.
                scanTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Cancelling first lets the Timer thread end once this single task
                        // returns.
                        scanTimer.cancel();
                        String resultText = result.getText();
                        boolean cantFindResult = true;
                        // Any non-empty text counts as a coupon, with no format check.
                        if (null!= resultText && resultText.length() > 0) {
                            cantFindResult = false;
                            Intent requestGameIntent = new Intent();
                            Bundle requestGameBundle = new Bundle();
                            // onCreate finishes the activity when the id is -1, so a delivered
                            // coupon carries the id the caller passed.
                            requestGameBundle.putInt("guide_id", gameId);
                            requestGameBundle.putString("coupon_code", resultText);
                            requestGameIntent.putExtra("data", requestGameBundle);
                            // Set before finishing so the caller receives it; empty text gives no
                            // toast and no RESULT_CANCELED.
                            setResult(Constant.COUPON_SCAN_RESULT, requestGameIntent);
                            finishActivity();
                        }

                        closeProgressDialog();
                        // Scanning continues unless a result was delivered
                        if (cantFindResult)
                            isScanning = false;
                    }
                }, 1000);


            }
        }


        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.continuous_scan);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle("");
        setSupportActionBar(mToolbar);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbarTitle.setText(R.string.qr_scanner);

        barcodeView = (CompoundBarcodeView) findViewById(R.id.barcode_scanner);
        // Continuous mode reports each decoded frame to callback.
        barcodeView.decodeContinuous(callback);
        barcodeView.getStatusView().setTextAppearance(this, android.R.style.TextAppearance_Medium);
        // Square framing rectangle sized to the screen width from StaticVarRestore.
        int squreSize = StaticVarRestore.screenWidth;
        barcodeView.getBarcodeView().setFramingRectSize(new com.journeyapps.barcodescanner.Size(squreSize, squreSize));
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) barcodeView.getStatusView().getLayoutParams();
        params.setMargins(0, 0, 0, 50);
        barcodeView.getStatusView().setLayoutParams(params);
        // Moves the library's prompt into the layout's statusView and blanks the library copy.
        statusView = (TextView) findViewById(R.id.statusView);
        statusView.setText(barcodeView.getStatusView().getText().toString());
        barcodeView.getStatusView().setText("");

        barcodeView.setTorchListener(this);
        torchSwitch = (ImageView)findViewById(R.id.torchSwitch);
        // The switch is shown and clickable only when the device declares a camera flash.
        if (hasTorch()) {
            torchSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isTorchOn) {

                        if (hasTorch())
                            barcodeView.setTorchOff();
                    } else {

                        if (hasTorch())
                            barcodeView.setTorchOn();

                    }
                }
            });
            torchSwitch.setVisibility(View.VISIBLE);
        }else
            torchSwitch.setVisibility(View.GONE);

        if (getIntent()!=null)
        {
            // guide_id defaults to -1 when absent, the value that aborts the scan.
            gameId = getIntent().getIntExtra("guide_id",-1);
        }
        // Finishing inside onCreate skips onResume, so the camera is never started.
        if (gameId == -1) {
            Toast.makeText(getApplicationContext(),R.string.error_msg, Toast.LENGTH_LONG).show();
            finishActivity();
        }

    }
    /**
     * The initializer runs at construction, before onCreate, so the -1 check sees either the
     * intent value or this default.
     */
    int gameId = -1;
    @Override
    public boolean onSupportNavigateUp() {
        finishActivity();
        return super.onSupportNavigateUp();
    }

    /**
     * Ends the activity without an exit animation.
     */
    private void finishActivity() {
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPause so the camera runs only while the activity is resumed.
        barcodeView.resume();
    }
    @Override
    public void onBackPressed(){
        // Back always reports RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED);
        finishActivity();
    }

    @Override
    protected void onPause() {
        super.onPause();
        barcodeView.pause();
    }

    /**
     * The View parameter lets a layout bind this as a click handler.
     */
    public void pause(View view) {
        barcodeView.pause();
    }

    public void resume(View view) {
        barcodeView.resume();
    }

    public void triggerScan(View view) {
        // One-shot decode into the same callback, still gated by isScanning.
        barcodeView.decodeSingle(callback);
    }

    boolean debugReady = false;

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // A long press of Back toggles debugReady, and arming starts a timer that clears it after
        // three seconds; returning true consumes the event.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (debugReady)
                debugReady = false;
            else {
                debugReady = true;
                final Timer debugTimer = new Timer();
                debugTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        debugTimer.cancel();
                        debugReady = false;
                    }
                }, 3000);
            }
            return true;
        }
        return super.onKeyLongPress(keyCode, event);

    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The scanner view gets keys first; unhandled keys fall through to the default handling.
        return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public void onTorchOn() {
        // Keeps isTorchOn and the icon matching the flash, which the click handler reads to
        // toggle.
        isTorchOn = true;
        torchSwitch.setBackgroundResource(R.drawable.on_flash_on_click);
    }

    @Override
    public void onTorchOff() {
        isTorchOn = false;
        torchSwitch.setBackgroundResource(R.drawable.on_flash_off_click);
    }
    boolean isTorchOn = false;
    public boolean hasTorch()
    {
        // True when the device declares a camera flash.
        return getApplication().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }
    public interface DataMatchingMethod {
        void afterMatching(String theDataToMatch);
    }

}
