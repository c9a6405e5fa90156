/*
 * Walks the user through authoring one stage of a game: a camera step that captures a scene photo
 * and stores the GPS position and device orientation with it, a stage information step with name,
 * intro, image and voice, and, in advanced mode, a recognition result step with content-type
 * sub-pages. All step layouts are inflated into one frame up front; showViewMethod shows one and
 * sets the instruction and next button, while closeViewMethod decides whether the current step may
 * be left. Stage data is read from and written to the static StaticVarRestore.gameO stage list at
 * currentStageListPosition. onPause hands that stage to an async save task whenever saveToDBCheck
 * is true.
 */
package com.lorrelin.creategame;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lorrelin.R;
import com.lorrelin.asynctask.DBCheckTempDataAsyntask;
import com.lorrelin.asynctask.DBCreateTempDataAsyntask;
import com.lorrelin.asynctask.DBDeleteStageTempDataAsyntask;
import com.lorrelin.asynctask.DBDeleteStageVoiceRecordAsyntask;
import com.lorrelin.asynctask.DBGetTempDataAsyntask;
import com.lorrelin.asynctask.DBSaveTempDataAsyntask;
import com.lorrelin.asynctask.TempDataFilesMkdirAsyntask;
import com.lorrelin.bitmap.BitmapUtils;
import com.lorrelin.bitmap.GetBitmapFromImageCapture;
import com.lorrelin.bitmap.GetBitmapFromUrl;
import com.lorrelin.bitmap.GetRecyclableBitmap;
import com.lorrelin.dialog.TwoChooseDialog;
import com.lorrelin.gps.GPSService;
import com.lorrelin.object.AutoResizeTextView;
import com.lorrelin.object.GameObject;
import com.lorrelin.object.MyPlayingButton;
import com.lorrelin.object.MyRecordButton;
import com.lorrelin.object.PopButton;
import com.lorrelin.object.StageObject;
import com.lorrelin.parent.ImmersiveActivity;
import com.lorrelin.utility.Constant;
import com.lorrelin.utility.ImageCaptureUriPath;
import com.lorrelin.utility.MediaVoicePlayer;
import com.lorrelin.utility.MediaVoiceRecorder;
import com.lorrelin.utility.StaticVarRestore;
import com.lorrelin.utility.TextUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity is its own surface callback and sensor listener: initialCamera registers it on the
 * preview holder and resumeSensorEvent registers it for the accelerometer and magnetic field, so
 * the camera and orientation code below is driven by those system callbacks rather than called
 * directly.
 */
public class CreateFrame extends ImmersiveActivity implements SurfaceHolder.Callback,
        SensorEventListener{

    private static String TAG = "CreateFrame";

    // save current view position
    public static int currentView = -1;

    // total steps
    private final static int STEPS_GAME = 0;
    /**
     * initialCreateSteps builds layouts and pop buttons only for STEPS_STAGE, and onNextClick acts
     * only when currentFlow equals STEPS_STAGE.
     */
    private final static int STEPS_STAGE = 1;

    //just for temp data
    public static int currentStageListPosition = -1;
    /**
     * Read in onCreate, initialCreateSteps and onBackPressed, so it must be set before the
     * activity starts: -1 loads saved temp data into the views, 0 starts plain, 1 shows the
     * new/continue overlay with saving off, 2 appends a fresh stage to the game, and 3 pushes the
     * stage already in memory without starting GPS. Like currentStageListPosition above, it is
     * static and outlives this activity instance.
     */
    public static int startType = -1;

    // the header and view layout
    LinearLayout mHeaderbar;
    /**
     * stepLayout holds the pop buttons; includeLayout holds every inflated step layout at the same
     * time, and showViewMethod makes one of them visible.
     */
    LinearLayout stepLayout;
    FrameLayout includeLayout;
    View contentAdvanceButtonView;
    View contentConfirmButtonView;

    // layout button list
    HashMap<Integer, View> viewsList;
    /**
     * Keys are the view IDs the buttons lead to: 0 and 2 exist after initialStageCreateSteps,
     * while 1 exists only between addRecognitionStep and removeRecognitionStep. Any get(1)
     * therefore has to be tied to Constant.createGameRecognitionResult being true, as
     * updateCompletedSteps does.
     */
    HashMap<Integer, PopButton> stepButtonList;

    // store current button/flow
    int currentButton = -1;
    /**
     * currentFlow records which flow initialCreateSteps built. currentButton, declared just above,
     * is the step whose pop button onNextClick and closeViewMethod consult; showing views 3 and 4
     * does not change it, so it keeps the value from the last view 0, 1 or 2 shown.
     */
    int currentFlow = -1;

    // Handler for camera take photo
    Handler uiMessageHandler = new Handler() {
        // The handler is created with the activity on the main thread, so both the preview task
        // posted in surfaceChanged and message 0 run on the UI thread.
        @Override
        public void handleMessage(final Message msg) {
            // Message 0 comes only from the preview task in surfaceChanged, after startPreview
            // has returned. Only then is the shutter allowed again and the wait image swapped for
            // the shot image.
            if (msg.what == 0) {
                cameraWaitImage.setVisibility(View.GONE);
                cameraShotTakenImage.setVisibility(View.VISIBLE);
                takenImageComplete = true;
            }
            super.handleMessage(msg);
        }
    };

    // top bar view
    ImageView create_title_advance_switch;
    ImageView create_title_lorrelin_icon;
    LinearLayout createTitleLinear;
    LinearLayout titleTextMargin;
    ImageView create_title_gps;
    AutoResizeTextView create_title_text;
    TextView instructionText;

    // create next button
    ImageView createNextButton;
    TextView createNextButtonText;

    /**
     * Overlay with the new and continue buttons. While it is visible, onBackPressed finishes at
     * once with saving turned off instead of walking back through the steps.
     */
    LinearLayout createTempDataEntranceView;

    View createNewButtonView;
    View createContinueButtonView;

    Button createNewButton;
    Button createContinueButton;

    /**
     * Gate for the save in onPause. It is static, so onCreate resets it; it is turned off while an
     * external gallery or camera activity is in front, so the pause caused by leaving for it does
     * not write, when handing off to another activity after temp data was loaded or deleted, and
     * while the new/continue overlay waits for a choice.
     */
    static boolean saveToDBCheck = true;


    /***********************************************************************************************/
    /*******************            1. Create New Stage Step             *********************/
    /***********************************************************************************************/

    FrameLayout cameraPreviewFrame;
    ImageView cameraPreviewIV;

    Button advanceButton;
    Button confirmButton;

    // camera layout
    Camera myCamera;					// the camera
    SurfaceView cameraSurface;			// the real time camera capture view
    SurfaceHolder previewSurfaceHolder; // the view holder of real time camera
    FrameLayout cameraSurfaceFrame;		// parent for the camera surface

    /**
     * Shutter gate read by onShotTaken: cleared when takePicture is called and on each surface
     * change, and set again when the JPEG has been written, when the preview task posts message 0,
     * or when either camera layout is popped.
     */
    boolean takenImageComplete = true;
    /**
     * True while the live preview is shown and no photo has been accepted; false once
     * popCameraReviewLayout shows the stored scene photo. onPause and onResume only stop and
     * restart sensors and GPS while it is true, and showViewMethod(0) enables next only when it is
     * false.
     */
    boolean cameraOpen = true;

    ImageView cameraWaitImage; 			// "back" for the camera takes photo
    ImageView cameraShotTakenImage;		// "flash" for the camera takes photo

    /**
     * Set only after startPreview succeeds in the surfaceChanged task and cleared in
     * surfaceDestroyed, so a later surface change knows it must stop the running preview before
     * pointing the camera at the new holder.
     */
    boolean previewing = false;

    /**
     * All three are built in initialCamera; onShotTaken passes them to takePicture, and only the
     * JPEG one does any work.
     */
    Camera.ShutterCallback shutterCallback; 	// handle the shutter sound
    Camera.PictureCallback rawPictureCallback; // handle the raw picture data
    Camera.PictureCallback jpegPictureCallback;// handle the photo been taken

    View onNextButtonView;

    /***********************************************************************************************/
    /*******************            2. Create Recognition Result      *********************/
    /***********************************************************************************************/

    FrameLayout recResultPreviewLinear;
    FrameLayout recResultAfterSelectFrame;
    LinearLayout recResultPreSelectLinear;
    ImageView recResultPreviewIV;
    ImageView recResultSelectedIV;
    EditText recResultTextEdit;
    ImageView recResultImageSelectButton;

    /**
     * Each flag is true while its picker panel is shown and no image is selected. The recognition
     * and content flags start true because nothing is chosen yet; the stage flag starts false,
     * which lets name and intro alone enable next until the re-choose button sets it to true.
     */
    boolean chooseRecImageOpen = true;
    boolean chooseStageImageOpen = false;
    boolean chooseContentOneImageOpen = true;

    /***********************************************************************************************/
    /*******************            3. Create Stage Information         *********************/
    /***********************************************************************************************/
    EditText stageNameEdit;
    EditText stageIntroEdit;
    CheckBox moreInteractCheckBox;

    ImageView stageImageView;
    FrameLayout stageImageShowView;
    View selectImageView;
    ImageView stageImageReChooseButton;

    Button stageIntroClear;

    /***********************************************************************************************/
    /*******************            5. Create Content Type (One)         *********************/
    /***********************************************************************************************/
    EditText stageContentEdit;
    FrameLayout contentOneImageShowView;
    ImageView contentOneImage;
    ImageView contentOneImageReChooseButton;
    View selectContentOneImageView;
    Button stageContentClear;

    /***********************************************************************************************/
    /*******************            6. Create Voice                      *********************/
    /***********************************************************************************************/
    MyPlayingButton stagePlayingButton;
    MyRecordButton stageRecordButton;

    /**
     * Recorder and player are created anew for each recording and each playback; the record and
     * play buttons disable each other so the one file is not recorded and played at the same time.
     */
    MediaVoiceRecorder voiceRecorder;
    MediaVoicePlayer voicePlayer;
    Dialog voiceSelectionDialog;

    /***********************************************************************************************/
    /*******************            7. Other values                      *********************/
    /***********************************************************************************************/
    private SensorManager mSensorManager = null; 	// sensor manager
    private Sensor mSensor;					 		// sensor
    private Sensor aSensor;					 		// sensor
    /**
     * Latest raw readings; onSensorChanged replaces each array with the event's own values array,
     * and both feed getRotationMatrix, so until each sensor has reported once the missing one
     * stays all zeros.
     */
    float[] accelerometerValues = new float[3];
    float[] magneticFieldValues = new float[3];
    /**
     * Orientation in degrees, copied into the stage when the shutter is pressed.
     * initialSensorManager sets -1.0 as a marker of no reading, and onSensorChanged only
     * overwrites a component whose radian value is not exactly zero.
     */
    public static double orientationX;
    public static double orientationY;
    public static double orientationZ;

    /**
     * Latest fix from the GPS broadcast. They hold -1.0 after initialGPSCapture and 0 after
     * stopGPSCapture, and onShotTaken refuses to shoot on either pair.
     */
    public static double gpsLong;
    public static double gpsLat;
    /**
     * Position captured at the moment of the shot; onShotTaken copies gpsLong and gpsLat here and
     * into the stage.
     */
    public static double gpsLongSaved;
    public static double gpsLatSaved;
    /**
     * Result text of the last broadcast; onShotTaken needs it to contain "success", and MyReceiver
     * picks the icon and instruction from it.
     */
    public String gpsResult = "";

    MyReceiver gpsReceiver;
    /**
     * Guards resumeGPSCapture and stopGPSCapture so the receiver is registered and the service
     * started only once until stopped, and unregistered only while registered.
     */
    boolean isGPSRunning = false;

    /**
     * Flipped between 0 and 1 every 500 ms by the task from initTimer; timer is cancelled in
     * onDestroy.
     */
    private int textFlashCount = 0;
    private Timer timer;


    /***********************************************************************************************/
    /*******************            8. Constant Values                   *********************/
    /***********************************************************************************************/
    public final int PHOTO_PICKED_WITH_DATA = 1000;

    /***********************************************************************************************/
    /*******************              9. Instruction Values              *********************/
    /***********************************************************************************************/
    private int currentInstruction = -1; // save the current instruction

    /**
     * currentInstruction is updated by every setInstructionText call; tempInstruction holds a copy
     * taken by duplicateInstruction so restoreInstruction can put that text back later.
     */
    private int tempInstruction = -1; // use for "advance options"

    /**
     * Sets the layout, builds the stage flow and then branches on startType; the order matters
     * because initialCreateSteps looks up createTempDataEntranceView and every other view the
     * branches use.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_frame);

        // The flag is static and may still be false from an earlier instance that handed off or
        // was cancelled, so saving is turned back on first.
        saveToDBCheck = true;

        // set header bar
        stepLayout = (LinearLayout) findViewById(R.id.stepButtonLayout);
        includeLayout = (FrameLayout) findViewById(R.id.includeStepLayout);
        mHeaderbar = (LinearLayout) findViewById(R.id.title_view);
        setTitleText(R.string.title_create_place);

        // start with the stage flow
        initialCreateSteps(STEPS_STAGE);

        // startType -1 fetches the stored temp data; its callback dismisses the task's progress
        // dialog, hides the overlay and fills every step from the loaded stage. The fetch is
        // asynchronous, so the views show their empty defaults until it returns.
        if(startType == -1){
            new DBGetTempDataAsyntask(CreateFrame.this , new DBGetTempDataAsyntask.GetGameTempDataMethod() {
                @Override
                public void afterGetTempData(String result) {
                    //資料下載結束
                    DBGetTempDataAsyntask.progressDialog.dismiss();
                    saveToDBCheck = true;
                    createTempDataEntranceView.setVisibility(View.GONE);
                    pushDataToView();
                }
            });
        }
        if(startType == 0){
            // just create game
            createTempDataEntranceView.setVisibility(View.GONE);
        }else if(startType == 1){
            // let the user choose between new and continue
            saveToDBCheck = false;
            // Saving stays off until the user picks new or continue, so pausing with the overlay
            // up writes nothing.
            createTempDataEntranceView.setVisibility(View.VISIBLE);
        }else if(startType == 2){
            // has just create game, need to save the temp and show GameReview
            createTempDataEntranceView.setVisibility(View.GONE);
            // give new id
            StaticVarRestore.stageO = new StageObject();
            // The new stage takes the id GameObject.getLastStageId returns and is appended to the
            // game, and currentStageListPosition is derived from that id so all later reads and
            // writes target this stage. The temp record is then created with argument 2 and its
            // result is not acted on.
            StaticVarRestore.stageO.setStageId(GameObject.getLastStageId());
            StaticVarRestore.gameO.addCompletedStage(StaticVarRestore.stageO);

            currentStageListPosition = StageObject.transferStageIdToStageListPosition(StaticVarRestore.stageO.getStageId());

            new DBCreateTempDataAsyntask(CreateFrame.this , new DBCreateTempDataAsyntask.CreateGameTempDataMethod() {
                @Override
                public void afterCreateTempData(String result) {
                }
            } , 2);
        }else if(startType == 3){
            // just create stage, need to save temp and show Stage Summary
            createTempDataEntranceView.setVisibility(View.GONE);
            // startType 3 edits a stage already held in memory, so its data is pushed straight
            // into the views; initialCreateSteps did not start GPS for this case.
            pushDataToView();
        }
    }

    /**
     * Looks the text view up inside the header bar rather than in the whole window.
     */
    void setTitleText(int textResId){
        TextView textView = (TextView)mHeaderbar.findViewById(R.id.title_text);
        textView.setText(textResId);
    }

    /*
    *
    * Input: stepTpe, the step's type
    *
    * Description: Initialize each step's information (type, layout, button, ...)
    *
    * Output: no retuern value
     */
    public void initialCreateSteps(int stepType){

        // Rebuilds the whole step UI: old views and maps are cleared, new maps created, layouts
        // and pop buttons added, then view 0 is shown. showViewMethod iterates both maps, so it
        // must run only after they are recreated and filled.
        currentFlow = stepType;	// set the current flow's type

        cleanAllStepsAndViews(); // clean/recyle all old stop/buttons

        viewsList = new HashMap<Integer, View>();			// reset the new view list
        stepButtonList = new HashMap<Integer, PopButton>(); 	// reset the new pop button list

        if(stepType == STEPS_STAGE){
            initialStageCreateSteps();	// initial stage flow
        }

        currentButton = 0; // set the current start button to 0
        showViewMethod(0);	// start showing the first layout

        // No GPS is requested for startType 3; every other start type starts the service here,
        // which needs the gpsReceiver created by initialGPSCapture inside initialStageCreateSteps.
        if(startType!= 3){
            resumeGPSCapture();	// start to get GPS (long and Lat)
        }
    }

    /*
    * Input: no input
    *
    * Description: clean/recycle all steps and views information
    *
    * Output: no return value
     */
    public void cleanAllStepsAndViews(){
        stepLayout.removeAllViews();
        includeLayout.removeAllViews();

        // The maps are nulled and currentView reset to -1, so both maps must be rebuilt before any
        // code reads them, as initialCreateSteps does next.
        stepButtonList = null; // clean the hashmap
        viewsList = null; // clean the hashmap

        currentButton = -1;
        currentView = -1;
    }

    /*
    *
    * Input: no Input
    *
    * Description: add layouts into view list; add step buttons into button list; initial all buttons;
    *
    * Output: no return value
     */
    public void initialStageCreateSteps(){

        // close the recognition result
        Constant.createGameRecognitionResult = false;

        // add layout into view list; add step buttons into button list
        addNewLayout(R.layout.layout_stage_camera 		, 0 ); // layout_stage_camera
        // The key given to each layout is the view ID used by showViewMethod, closeViewMethod and
        // currentView; layouts 3 and 4 are the content-type picker and the single-text content
        // page, reached through the advance button on page 1.
        addNewLayout(R.layout.layout_recognition_result , 1 ); // layout_recognition_result for optional
        addNewLayout(R.layout.layout_stage_information  , 2 ); // layout_stage_information
        addNewLayout(R.layout.layout_content_type 		, 3 ); // layout_content_type
        addNewLayout(R.layout.layout_content_type_text_one , 4 ); // layout_content_type_text_one

        // Only steps 0 and 2 get pop buttons here; the button for step 1 is appended by
        // addRecognitionStep, so it lands after step 2 in stepLayout.
        addNewPopButton(R.string.created_step_recognization_scene   	, 0 );
        addNewPopButton(R.string.created_step_stage_information   	, 2 );

        // The information step starts with setClick(false); closeViewMethod case 0 and
        // updateCompletedSteps call setClick(true) on it once a scene photo exists.
        stepButtonList.get(0).setClick(true);
        stepButtonList.get(2).setClick(false);

        // set next button here: layout_stage_camera, layout_recognition_result, layout_stage_information
        createNextButton = (ImageView) findViewById(R.id.createNextButton );	// use "createNextButton"
        // These lookups succeed only because the step layouts were already added to includeLayout;
        // findViewById searches the whole content view, so ids inside the inflated layouts are
        // found here.
        createNextButtonText = (TextView) findViewById(R.id.createNextButtonText);

        createTempDataEntranceView = (LinearLayout) findViewById(R.id.createTempDataEntranceView);
        createNewButtonView = findViewById(R.id.createNewButton);
        createContinueButtonView = findViewById(R.id.createContinueButton);

        // Both overlay buttons reuse one included layout, so the shared id createContentButton is
        // looked up inside each including view to tell them apart.
        createNewButton = (Button) createNewButtonView.findViewById(R.id.createContentButton);
        createNewButton.setText(R.string.new_create);
        createNewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starting over replaces the game with a single stage of id 0 and points
                // currentStageListPosition at it, then creates the temp record with argument 1.
                // The overlay is hidden only when the result contains "success"; any other result
                // leaves it up for another try.
                saveToDBCheck = true;
                // create a new temp data
                StaticVarRestore.gameO = new GameObject();
                // give new id
                StaticVarRestore.stageO = new StageObject();
                StaticVarRestore.stageO.setStageId(0);
                StaticVarRestore.gameO.addCompletedStage(StaticVarRestore.stageO);
                currentStageListPosition = StageObject.transferStageIdToStageListPosition(0);
                new DBCreateTempDataAsyntask(CreateFrame.this , new DBCreateTempDataAsyntask.CreateGameTempDataMethod() {
                    @Override
                    public void afterCreateTempData(String result) {
                        if(result.contains("success")){
                            createTempDataEntranceView.setVisibility(View.GONE);
                        }
                    }
                } , 1);
            }
        });

        createContinueButton = (Button) createContinueButtonView.findViewById(R.id.createContentButton);
        createContinueButton.setText(R.string.continue_string);
        createContinueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // start to download temp data
                new DBGetTempDataAsyntask(CreateFrame.this , new DBGetTempDataAsyntask.GetGameTempDataMethod() {
                    // Routing depends on currentView after the fetch: 5 resumes at the game review
                    // and 6 at the game information activity, both with saving off so the
                    // finishing pause does not overwrite the loaded record; any other value
                    // resumes here with saving on.
                    @Override
                    public void afterGetTempData(String result) {
                        //資料下載結束
                        DBGetTempDataAsyntask.progressDialog.dismiss();
                        // 看現在是要怎樣呈現

                        if(currentView == 5){
                            saveToDBCheck = false;
                            Intent intent = new Intent(CreateFrame.this, GameReviewActivity.class);
                            startActivity(intent);
                            finish();
                        }else if(currentView == 6) {
                            saveToDBCheck = false;
                            Intent intent = new Intent(CreateFrame.this, GameInformationActivity.class);
                            startActivity(intent);
                            finish();
                        }else {
                            saveToDBCheck = true;
                            createTempDataEntranceView.setVisibility(View.GONE);
                            pushDataToView();
                        }
                    }
                });

            }
        });

        create_title_lorrelin_icon = (ImageView) findViewById(R.id.menu_lorrelin_icon);
        createTitleLinear = (LinearLayout) findViewById(R.id.title_lorrelin_icon);
        titleTextMargin = (LinearLayout) findViewById(R.id.titleTextMargin);
        create_title_text = (AutoResizeTextView) findViewById(R.id.title_text);
        create_title_gps = (ImageView) findViewById(R.id.create_title_gps);
        instructionText = (TextView) findViewById(R.id.instructionText);
        instructionText.setSelected(true);

        // the advanced mode switch
        create_title_advance_switch = (ImageView) findViewById(R.id.create_advance_switch);
        create_title_advance_switch.setVisibility(View.VISIBLE);
        create_title_advance_switch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The switch toggles advanced mode. When leaving it while the recognition result
                // page is open, that page is first swapped for stage information, because
                // removeRecognitionStep deletes the pop button keyed to it.
                if(Constant.createGameRecognitionResult){
                    // now in advanced mode, changed to setNormalMode();

                    if(currentView == 1){
                        closeViewMethod(currentView , 1); // this time can close, no need to check
                        showViewMethod(2);
                    }
                    removeRecognitionStep();
                }else{
                    // now in normal mode, changed to setAdvancedMode();
                    addRecognitionStep();
                }
            }
        });

        cameraSurface = (SurfaceView) findViewById(R.id.cameraSurface);
        // A tap on the live preview runs one autofocus pass; the callback cancels it so the next
        // tap starts fresh.
        cameraSurface.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                myCamera.autoFocus(new Camera.AutoFocusCallback() {

                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        myCamera.cancelAutoFocus();
                    }
                });
            }
        });

        cameraSurfaceFrame = (FrameLayout)findViewById(R.id.cameraSurfaceLayout);
        cameraPreviewFrame = (FrameLayout)findViewById(R.id.cameraPreviewLayout);
        cameraPreviewIV = (ImageView) findViewById(R.id.previewImageView);
        // the view show when camera is waiting
        cameraWaitImage = (ImageView)findViewById(R.id.cameraWaitImage);
        // The wait image stays until the preview task posts message 0, which hides it and shows
        // cameraShotTakenImage.
        cameraWaitImage.setImageBitmap(GetRecyclableBitmap.img_catch(this,R.drawable.welcome_screen_default));
        // the view show after take photo
        cameraShotTakenImage = (ImageView)findViewById(R.id.cameraShotTakenImage);

        // initialCamera only registers this activity on the surface holder and builds the picture
        // callbacks; the camera itself is opened in surfaceCreated and previewed in
        // surfaceChanged.
        initialCamera(); // initial the Camera Capture used objects

        // Sensor listeners start now so orientation is available before the first shot.
        initialSensorManager();
        resumeSensorEvent();

        // Creates the receiver and markers only; the GPS service is started by resumeGPSCapture
        // back in initialCreateSteps, which does nothing while gpsReceiver is null.
        initialGPSCapture();

        /***********************************************************************************************/
        /*******************            2. Create Recognition Result      *********************/
        /***********************************************************************************************/

        recResultAfterSelectFrame = (FrameLayout)findViewById(R.id.recResultAfterSelectLayout);
        recResultPreSelectLinear = (LinearLayout)findViewById(R.id.recResultPreSelectLayout);
        recResultPreviewLinear = (FrameLayout)findViewById(R.id.recResultPreviewLayout);
        recResultPreviewIV = (ImageView)findViewById(R.id.recResultPreviewImageView);
        recResultSelectedIV = (ImageView)findViewById(R.id.recResultSelectedImage);
        recResultTextEdit = (EditText)findViewById(R.id.recResultTextEdit);
        recResultImageSelectButton = (ImageView)findViewById(R.id.recResultImageSelectButton);

        moreInteractCheckBox = (CheckBox)findViewById(R.id.moreInteractCheckBox);
        // The checkbox writes stageContentCheck straight into the current stage. It starts
        // unclickable and becomes clickable only after the confirm button or restored data set the
        // content check.
        moreInteractCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(moreInteractCheckBox.isChecked()){
                    // 此關卡有多元遊戲互動

                    StaticVarRestore.gameO.getStageList().get(currentStageListPosition).setStageContentCheck(true);
                }else{
                    // 此關卡沒有多元互動遊戲 Or 因為要進階選項，故暫時拿掉關卡類型選項

                    StaticVarRestore.gameO.getStageList().get(currentStageListPosition).setStageContentCheck(false);
                }
            }
        });
        moreInteractCheckBox.setClickable(false);

        // The assignment also stores the including view in contentAdvanceButtonView. The advance
        // button starts grey and unclickable until popRecResultReviewLayout shows a chosen
        // recognition result.
        advanceButton = (Button) (contentAdvanceButtonView = findViewById(R.id.advanceButtonView)).findViewById(R.id.createContentButton);
        advanceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 下一步進階選項，讓使用者選擇關卡類型

                onAdvanceClick();
            }
        });
        advanceButton.setText(R.string.advance);
        setContentAdvanceButtonClickable(false);

        confirmButton = (Button) (contentConfirmButtonView = findViewById(R.id.contentTypeConfirmButton)).findViewById(R.id.createContentButton);
        // Confirming on the single-text page fixes the content type to 1 and returns to the
        // recognition result page; closeViewMethod case 4 has no checks, so the move always
        // happens.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 目前只有這一個互動關卡類型，所以自動設定
                // 設定為在此關卡增加One Text
                StaticVarRestore.gameO.getStageList().get(currentStageListPosition).setStageContentCheck(true);
                StaticVarRestore.gameO.getStageList().get(currentStageListPosition).setStageContentType(1);

                moreInteractCheckBox.setChecked(true);
                moreInteractCheckBox.setClickable(true);
                closeViewMethod(4 , 0);
                showViewMethod(1);
            }
        });
        confirmButton.setText(R.string.confirm);

        /***********************************************************************************************/
        /*******************            3. Create Stage Information         *********************/
        /***********************************************************************************************/
        stageNameEdit = (EditText)findViewById(R.id.stageNameEdit);
        // The name and intro watchers mirror each other: each tests its own text, the other field
        // and the stage image flag, so the next button reflects all three whichever field changed
        // last. The changed field only needs a length above zero, while the other field must have
        // non-space content according to TextUtils.
        stageNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // next is allowed only when name and intro are filled and the stage image is chosen
                if(s.length() > 0 && TextUtils.isEditTextContentNoSpaceExist(stageIntroEdit) && !chooseStageImageOpen){
                    setNextButtonViewClickable(true);
                }else{
                    setNextButtonViewClickable(false);
                }
            }
        });

        stageIntroEdit = (EditText)findViewById(R.id.stageIntroEdit);
        stageIntroEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // next is allowed only when name and intro are filled and the stage image is chosen
                if(s.length() > 0 && TextUtils.isEditTextContentNoSpaceExist(stageNameEdit) && !chooseStageImageOpen){
                    setNextButtonViewClickable(true);
                }else{
                    setNextButtonViewClickable(false);
                }
            }
        });
        // Touching the intro while it still holds the default placeholder clears it so typing
        // starts from empty; returning false lets the EditText's own touch handling still run.
        stageIntroEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if(stageIntroEdit.getText().toString().equals(getString(R.string.stage_dialog_intro_default))){
                    stageIntroEdit.getText().clear();
                }

                return false;
            }
        });
        // use "createNextButton"

        stageImageView = (ImageView) findViewById(R.id.stage_img);

        selectImageView = findViewById(R.id.select_image_view);
        stageImageShowView = (FrameLayout)findViewById(R.id.stageImageShowView);
        stageImageReChooseButton = (ImageView) findViewById(R.id.stageImageReChooseButton);
        // Re-choosing the stage image swaps the shown image for the picker panel and blocks next
        // until one of the picker actions calls popStageImageView.
        stageImageReChooseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // select a new image or use default

                stageImageShowView.setVisibility(View.GONE);
                selectImageView.setVisibility(View.VISIBLE);

                chooseStageImageOpen = true;
                setNextButtonViewClickable(false); // 尋找圖片中，不能按下一步
            }
        });

        TextUtils.setEditTextInputLimit(stageNameEdit, 50);
        TextUtils.setEditTextInputLimit(stageIntroEdit, 1000);

        /***********************************************************************************************/
        /*******************            5. Create Content Type (One)         *********************/
        /***********************************************************************************************/
        stageContentEdit = (EditText)findViewById(R.id.stageContentEdit);
        stageContentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // recheck whether the content text or image is set
                checkContentDataComplete();
            }
        });

        contentOneImageShowView = (FrameLayout)findViewById(R.id.contentOneImageShowView);
        contentOneImage = (ImageView) findViewById(R.id.contentOneImage);
        contentOneImageReChooseButton = (ImageView) findViewById(R.id.contentOneImageReChooseButton);
        selectContentOneImageView = findViewById(R.id.selectContentOneImageView);
        // Re-choosing sets the flag back to true; checkContentDataComplete then resets the stored
        // content image to NULL_URI, so confirm stays enabled only if content text remains.
        contentOneImageReChooseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // select a new image

                contentOneImageShowView.setVisibility(View.GONE);
                selectContentOneImageView.setVisibility(View.VISIBLE);

                chooseContentOneImageOpen = true; // should reset

                // 查看要不要設定
                checkContentDataComplete();
            }
        });


        setNextButtonViewClickable(false); // 拍完照片之前不能按下一步

        /***********************************************************************************************/
        /*******************            6. Create Voice                      *********************/
        /***********************************************************************************************/
        stageRecordButton = (MyRecordButton)findViewById(R.id.stageRecordButton);
        // Playback is disabled until a recording succeeds or restored data reports a voice.
        stagePlayingButton = (MyPlayingButton)findViewById(R.id.stagePlayingButton);
        stagePlayingButton.setEnabled(false);
        // 創造設定步驟中的選項
        final String[] items = {
                getString(R.string.voice_start_record) ,
                getString(R.string.voice_clean_record) ,
                getString(R.string.voice_cancel_record)};
        // The dialog items' indexes match the switch below: 0 starts, 1 deletes the stored voice,
        // 2 just closes. A click while recording skips the dialog and stops instead.
        stageRecordButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (stageRecordButton.isWorking()){
                    // soon finish voice record; a recording that failed is not kept as the voice
                    boolean recorded = voiceRecorder.stopRecord();
                    // The toast and the stage's voice flag both follow stopRecord's result, so a
                    // failed stop leaves playback disabled.
                    Toast.makeText(getApplicationContext(), recorded ? R.string.voice_finish_record : R.string.voice_record_failed, Toast.LENGTH_SHORT).show();
                    StaticVarRestore.gameO.getStageList().get(currentStageListPosition).setStageVoiceCheck(recorded);

                    stageRecordButton.setRecordWorking(false);// turn to record off
                    stagePlayingButton.setEnabled(recorded);

                }else{
                    // cancel, start or clean voice record

                    AlertDialog.Builder builder = new AlertDialog.Builder(CreateFrame.this);
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                // The recorder gets TEMP_IMAGE_FOLDER_PATH plus the stage id as
                                // its folder and voiceRecord.mp3 as its name; for stage id 3 the
                                // stored voice URI becomes TEMP_IMAGE_FOLDER_PATH followed by
                                // 3/voiceRecord.mp3, the same path the play button opens.
                                case 0:
                                    // start record voice
                                    voiceRecorder = new MediaVoiceRecorder(Constant.TEMP_IMAGE_FOLDER_PATH + StaticVarRestore.gameO.getStageList().get(currentStageListPosition).getStageId(),"voiceRecord.mp3");
                                    // If recording cannot start, the toast is shown and the
                                    // stage's voice flag and URI are left unchanged.
                                    if (!voiceRecorder.startRecord()) {
                                        Toast.makeText(getApplicationContext(), R.string.voice_record_failed, Toast.LENGTH_SHORT).show();
                                        dialog.dismiss();
                                        break;
                                    }
                                    // The voice flag is set to true as recording begins; stopping
                                    // later overwrites it with whether the recording actually
                                    // succeeded.
                                    StaticVarRestore.gameO.getStageList().get(currentStageListPosition).setStageVoiceCheck(true);
                                    StaticVarRestore.gameO.getStageList().get(currentStageListPosition).setStageVoiceUri(Constant.TEMP_IMAGE_FOLDER_PATH + StaticVarRestore.gameO.getStageList().get(currentStageListPosition).getStageId() + "/voiceRecord.mp3");

                                    stageRecordButton.setRecordWorking(true);//turn to record on
                                    stagePlayingButton.setEnabled(false);

                                    dialog.dismiss();
                                    break;
                                case 1:
                                    // clean voice record
                                    // check if there are any voice in data base
                                    new DBDeleteStageVoiceRecordAsyntask(CreateFrame.this, new DBDeleteStageVoiceRecordAsyntask.DBDeleteStageVoiceRecordMethod() {
                                        // Clearing waits for the database delete; only then are
                                        // the flag and URI reset, using the string null_string as
                                        // the empty marker read elsewhere in this class.
                                        @Override
                                        public void afterDBDeleteStageVoiceRecord(String result) {
                                            DBDeleteStageVoiceRecordAsyntask.progressDialog.dismiss();

                                            StaticVarRestore.gameO.getStageList().get(currentStageListPosition).setStageVoiceCheck(false);
                                            StaticVarRestore.gameO.getStageList().get(currentStageListPosition).setStageVoiceUri("null_string");

                                            Toast.makeText(getApplicationContext(), R.string.voice_clean_finish_record, Toast.LENGTH_SHORT).show();
                                            stagePlayingButton.setEnabled(false);
                                        }
                                    }, StaticVarRestore.gameO.getStageList().get(currentStageListPosition).getStageId());

                                    dialog.dismiss();
                                    break;
                                case 2:
                                    // cancel
                                    dialog.dismiss();
                                    break;
                                default:
                                    break;
                            }
                        }
                    });

                    voiceSelectionDialog = builder.create();
                    if (!voiceSelectionDialog.isShowing()) {
                        voiceSelectionDialog.show();
                    }
                }
            }
        });

        stagePlayingButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A click while playing stops playback; otherwise a new player opens the stage's
                // voiceRecord.mp3, and the completion listener restores both buttons when the file
                // ends on its own. Recording stays disabled for the whole playback.
                if (stagePlayingButton.isPlaying()){
                    // voice playing is already on now, need to turn off
                    voicePlayer.stopPlay();
                    stagePlayingButton.setRecordPlaying(false);
                    stageRecordButton.setEnabled(true);

                }else{
                    voicePlayer = new MediaVoicePlayer(Constant.TEMP_IMAGE_FOLDER_PATH + StaticVarRestore.gameO.getStageList().get(currentStageListPosition).getStageId() + "/voiceRecord.mp3", CreateFrame.this);
                    voicePlayer.setFinishHandler(new MediaPlayer.OnCompletionListener() {

                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            stagePlayingButton.setRecordPlaying(false);
                            stageRecordButton.setEnabled(true);
                        }
                    });
                    voicePlayer.startPlay();
                    stagePlayingButton.setRecordPlaying(true);
                    stageRecordButton.setEnabled(false);
                }
            }
        });
    }

    /**
     * Marks the stage image as chosen, shows the image stored in the stage, and enables next only
     * when name and intro also have content. It never disables next, so callers that need the
     * button locked do that themselves.
     */
    public void popStageImageView(){
        chooseStageImageOpen =  false; // finish choose stage image;
        stageImageShowView.setVisibility(View.VISIBLE);
        selectImageView.setVisibility(View.GONE);
        stageImageView.setImageBitmap(GetRecyclableBitmap.img_catch(this, StaticVarRestore.gameO.getStageList().get(currentStageListPosition).getStageImageUri()));
        // 確認是否下一步能夠前進
        if(TextUtils.isEditTextContentNoSpaceExist(stageNameEdit) && TextUtils.isEditTextContentNoSpaceExist(stageIntroEdit) && !chooseStageImageOpen){
            setNextButtonViewClickable(true);
        }
    }

    /**
     * Same as popStageImageView for the single-text content image; instead of the next button it
     * updates the confirm button through checkContentDataComplete.
     */
    public void popContentOneImageView(){
        chooseContentOneImageOpen =  false; // finish choose stage content 1 image;
        contentOneImageShowView.setVisibility(View.VISIBLE);
        selectContentOneImageView.setVisibility(View.GONE);
        contentOneImage.setImageBitmap(GetRecyclableBitmap.img_catch(this, StaticVarRestore.gameO.getStageList().get(currentStageListPosition).getStageContentOneImageUri()));
        // 確認是否下一步能夠前進
        checkContentDataComplete();
    }

    /*
     *
     * Input: LayoutID, which view layout to be added
     *
     * Description: add a new layout into "includeStepLayout"
     *
     * Output: no return value
     */
    public void addNewLayout(int LayoutID , int KeyValue){

        // Inflating with a null root means the root element's layout attributes are not applied;
        // addView then gives the view default FrameLayout parameters. A repeated key replaces the
        // map entry, but the earlier view stays inside includeLayout.
        final LayoutInflater inflater = (LayoutInflater) CreateFrame.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View inflaterView = inflater.inflate(LayoutID , null);
        viewsList.put(KeyValue , inflaterView);
        includeLayout.addView(inflaterView);
    }

    /*
     *
     * Input: StringID, the pop button's text; viewLayoutId, who is the pop button's associate layout
     *
     * Description: add a new step pops in the UI
     *
     * Output: no return value
     */
    public void addNewPopButton(int stringID , final int viewLayoutID){

        // Clicking a pop button for another view closes the current one with moving type 1 and
        // shows the target whatever closeViewMethod returns; clicking the button of the view
        // already shown does nothing.
        PopButton nextButton = new PopButton(this, getString(stringID), new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                if(currentView != viewLayoutID){
                    closeViewMethod(currentView , 1); // this time can close, no need to check
                    showViewMethod(viewLayoutID);
                }
            }
        }, 1);
        stepButtonList.put(viewLayoutID, nextButton);

        // A zero height with weight 1 shares the leftover height equally in a vertical stepLayout:
        // two buttons get half each, three a third each.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0);
        lp.weight = 1;
        stepButtonList.get(viewLayoutID).setLayoutParams(lp);
        stepLayout.addView(stepButtonList.get(viewLayoutID));
    }

    /*
     *
     * Input: viewLyoutID, which view layout to show
     *
     * Description: 1. show the specific view layout; 2. hide the others; 3. because the specific layout have changed
     * 					you need: 3-1 set the instruction text in top
     * 							  3-2 set the next button
     * 							  3-3 set if the pop button show the pop view
     *
     * Output: no return value
     */
    public void showViewMethod(int viewLayoutID){

        // Each case that shows a step view sets currentView before the next-button helpers run,
        // because setNextButtonViewClickable and checkContentDataComplete branch on currentView.
        switch (viewLayoutID){

            case 0:
                // set the instruction text in top
                create_title_gps.setVisibility(View.VISIBLE);
                setInstructionText(R.string.create_step1_tip1);

                currentView = viewLayoutID;
                currentButton = viewLayoutID;
                createNextButton.setVisibility(View.VISIBLE);
                // cameraOpen false means a scene photo has been accepted, so next is enabled and
                // the instruction switches to the second tip.
                if(!cameraOpen){
                    // now the camera is offering a preview
                    setNextButtonViewClickable(true);

                    setInstructionText(R.string.create_step1_tip2);
                }else{
                    setNextButtonViewClickable(false);
                }
                break;
            case 1:
                currentView = viewLayoutID;
                currentButton = viewLayoutID;

                createNextButton.setVisibility(View.VISIBLE);
                // Next is allowed on the recognition result page only after an image has been
                // picked.
                if(!chooseRecImageOpen){
                    setNextButtonViewClickable(true);

                    setInstructionText(R.string.create_step2_tip2);
                }else{
                    setNextButtonViewClickable(false);

                    setInstructionText(R.string.create_step2_tip1);
                }
                break;
            case 2:
                // set the instruction text in top
                setInstructionText(R.string.create_step3_tip1);

                currentView = viewLayoutID;
                currentButton = viewLayoutID;
                createNextButton.setVisibility(View.VISIBLE);
                // Stage information is the last step in normal mode, so the next button gets the
                // complete-style background.
                createNextButton.setBackgroundResource(R.drawable.create_complete_button_click);

                if(TextUtils.isEditTextContentNoSpaceExist(stageNameEdit) && TextUtils.isEditTextContentNoSpaceExist(stageIntroEdit) && !chooseStageImageOpen){
                    setNextButtonViewClickable(true);
                }else{
                    setNextButtonViewClickable(false);
                }
                break;
            // Pages 3 and 4 hang off step 1: the next button is hidden, its label cleared and
            // currentButton left alone; moving on goes through their own buttons and the title
            // back area set up below.
            case 3:
                // set the instruction text in top
                setInstructionText(R.string.create_step2_tip3);

                currentView = viewLayoutID;
                createNextButton.setVisibility(View.GONE);
                createNextButtonText.setText(null);
                break;
            case 4:
                // set the instruction text in top
                setInstructionText(R.string.create_step2_tip3);

                currentView = viewLayoutID;
                createNextButton.setVisibility(View.GONE);
                createNextButtonText.setText(null);
                // This runs after currentView is set to 4, since checkContentDataComplete does
                // nothing on any other view.
                checkContentDataComplete();
                break;
            default:
                break;
        }
        // 調整layout

        // switch the view layout
        for (Map.Entry<Integer, View> entry : viewsList.entrySet()) {
            Integer key = entry.getKey();
            View value = entry.getValue();
            // Every step view is hidden and only the one whose key matches is shown; an ID without
            // an entry, such as 5, leaves all of them hidden.
            value.setVisibility(View.GONE);
            if(key == viewLayoutID)
                value.setVisibility(View.VISIBLE);
        }

        // switch the pop button
        for (Map.Entry<Integer, PopButton> entry : stepButtonList.entrySet()) {

            // Only the button keyed to the shown view is raised; pages 3 and 4 have no button, so
            // none is raised there.
            Integer key = entry.getKey();
            PopButton value = entry.getValue();
            if(key == viewLayoutID)
                value.setPopButtonShowTop(true);
            else
                value.setPopButtonShowTop(false);
        }

        // On pages 3 and 4 the title icon area becomes a back button with the same targets as
        // onBackPressed: 3 goes back to 1 and 4 back to 3. Elsewhere the listener and background
        // are removed and the title margin returns.
        if(viewLayoutID == 3 || viewLayoutID == 4){
            create_title_lorrelin_icon.setVisibility(View.VISIBLE);
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 設定上個頁面位置
                    if(currentView == 3){
                        if(closeViewMethod(3 , 2)){
                            showViewMethod(1);
                        }
                    }else if(currentView == 4){
                        if(closeViewMethod(4 , 2)){
                            showViewMethod(3);
                        }
                    }
                }
            };
            createTitleLinear.setOnClickListener(clickListener);
            titleTextMargin.setVisibility(View.GONE);
            createTitleLinear.setBackgroundResource(R.drawable.on_blue_back_button_click);
        }else{
            create_title_lorrelin_icon.setVisibility(View.GONE);
            titleTextMargin.setVisibility(View.VISIBLE);
            createTitleLinear.setOnClickListener(null);
            createTitleLinear.setBackgroundDrawable(null);
        }
    }

    /*
     *
     * Input: StepID, which view layout to close; MovingType, 0:next; 1:show; 2:back;
     *
     * Description: 1. check if you should close the view ; 2. set the current button is finished;
     *
     * Output: boolean, if can close return true;
     */
    public boolean closeViewMethod(int viewLayoutID , int movingType){
        // Returns false in exactly three places to keep the user on a step: case 0 when unfinished
        // with no scene photo or the preview still live, case 1 on a next move without a result
        // image, and case 2 on a next move with empty name or intro. Every other path returns
        // true, often after marking the step's pop button finished.
        switch (viewLayoutID){
            case 0:
                // A finished camera step reopened for a retake is put back to review of the stored
                // photo and the camera released on leaving; if no retake was started, the camera
                // is not touched here.
                if(stepButtonList.get(currentButton).getFinishStatus()){
                    // check each condition is OK or not
                    if(cameraOpen){
                        popCameraReviewLayout(); // the layout back to preview
                        // remove the camera, when leave the step
                        myCamera.release();
                        myCamera = null;
                    }
                }else{
                    // The first completion needs a stored scene photo and the live preview closed,
                    // so a next move from the camera step only succeeds after the JPEG callback
                    // has run popCameraReviewLayout.
                    if( StaticVarRestore.gameO.getStageList().get(currentStageListPosition).getRecognitionSceneUri().equals(Constant.NULL_URI) || cameraOpen){
                        // check current stage soon close,the condition is not OK

                        return false;
                    }else{
                        // Completing the camera step unlocks stage information and seeds its intro
                        // with the default placeholder, which the intro touch listener clears.
                        stepButtonList.get(currentButton).onStepFinished(this);
                        stepButtonList.get(2).setClick(true); // set step_information be could pop

                        stageIntroEdit.setText(R.string.stage_dialog_intro_default);

                        // remove the camera, when leave the step
                        myCamera.release();
                        myCamera = null;
                    }
                }
                // The GPS icon belongs to the camera step, so it is hidden whenever that step is
                // left without being refused.
                create_title_gps.setVisibility(View.GONE);
                break;
            case 1:
                // If the recognition result was already finished but its picker is open, leaving
                // restores the review of the stored result image. An unfinished step blocks only
                // next moves; back and pop-button moves leave it unfinished.
                if(stepButtonList.get(currentButton).getFinishStatus()){
                    // check each condition is OK or not
                    if(chooseRecImageOpen){
                        popRecResultReviewLayout();
                    }
                }else{
                    // 對關卡辨識的結果確認
                    if(movingType == 0){// create next move
                        if( StaticVarRestore.gameO.getStageList().get(currentStageListPosition).getRecognitionResultUri().equals(Constant.NULL_URI)){
                            // check current stage soon close,the condition is not OK

                            return false;
                        }else{
                            stepButtonList.get(currentButton).onStepFinished(this);

                        }
                    }
                }
                break;
            case 2: // 設定關卡資訊
                // A finished information step redisplays the stored stage image on leaving.
                // Finishing it the first time needs content in name and intro; in advanced mode it
                // also unlocks the recognition result button.
                if(stepButtonList.get(currentButton).getFinishStatus()){
                    popStageImageView();
                }else{
                    if(TextUtils.isEditTextContentNoSpaceExist(stageNameEdit) && TextUtils.isEditTextContentNoSpaceExist(stageIntroEdit)){
                        // check current stage soon close,the condition is OK

                        stepButtonList.get(currentButton).onStepFinished(this);
                        if(Constant.createGameRecognitionResult){
                            stepButtonList.get(1).setClick(true); // if true, set the stage_recognize be could pop
                        }
                        popStageImageView();

                    }else{
                        // With empty fields a next move is refused, while any other move discards
                        // the edits by reloading name, intro, image and voice state from the stage
                        // through pushStaticVarToView(2).
                        if(movingType == 0){
                            // close step method what if you close distinctly
                            // go back to camera is belongs to this situation

                            return false;
                        }else{
                            // return a original configure of this step:stage_information
                            pushStaticVarToView(2);
                        }
                    }
                }

                break;
            case 3:
                break;
            case 4:
                break;
            default:
                break;
        }

        return true;
    }

    /**
     * Next-button handler: it first asks closeViewMethod to accept the current step with moving
     * type 0, then chooses where to go. An accepted camera step leads to stage information; from
     * there advanced mode continues to the recognition result, and normal mode ends at the game
     * review.
     */
    public void onNextClick(View view){
        // 這個函數要做的 1是確認動作，2是帶頁面動作
        if(currentFlow == STEPS_STAGE){
            // the stage step
            // 如果現在是x步驟，並判斷能否前往下一步
            // 要做的事情 1.確認動作 2.換頁

            switch (currentButton){
                case 0: // recognition scene finished
                    if(closeViewMethod(currentButton , 0)){
                        showViewMethod(2);
                    }
                    break;
                case 1: // recognition result finished
                    if(closeViewMethod(1, 0)) {
                        // currentView is set to 5 before finishing, so the save in onPause, which
                        // passes currentView, records 5, and the continue paths in this class
                        // treat 5 as resuming at the game review.
                        currentView = 5;
                        // close the last step, 表示遊戲結束排
                        StaticVarRestore.gameO.getStageList().get(currentStageListPosition).setIsComplete(true);
                        // start the GameReviewActivity
                        Intent intent = new Intent(CreateFrame.this, GameReviewActivity.class);
                        startActivity(intent);
                        finish();
                    }
                    break;
                case 2: // stage information finished
                    if(closeViewMethod(2 , 0)) {
                        if (Constant.createGameRecognitionResult) {
                            // call next step show recognition result
                            showViewMethod(1);
                        } else {
                            currentView = 5;
                            // start the GameReviewActivity
                            Intent intent = new Intent(CreateFrame.this, GameReviewActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Rebuilds the pop buttons' finished and clickable states from the stored stage and the
     * current edit texts; it is called after restoring data and after switching modes. Step 1's
     * button is touched only while advanced mode is on, because it exists only then.
     */
    public void updateCompletedSteps(){
        if( !StaticVarRestore.gameO.getStageList().get(currentStageListPosition).getRecognitionSceneUri().equals(Constant.NULL_URI)){
            // 關卡掃描圖片有製作好
            stepButtonList.get(0).onStepFinished(this);
            stepButtonList.get(0).setClick(true); // set stage_recognize be could pop
            stepButtonList.get(2).setClick(true); // set stage_information be could pop
        }

        // 關卡辨識結果
        if(Constant.createGameRecognitionResult){
            // 此關卡辨識結果需要被製作
            if( !StaticVarRestore.gameO.getStageList().get(currentStageListPosition).getRecognitionResultUri().equals(Constant.NULL_URI)){
                // 關卡辨識結果有被製作
                stepButtonList.get(1).onStepFinished(this);

                if(stepButtonList.get(2).getFinishStatus()){
                    stepButtonList.get(1).onStepFinished(this); // set recognize_result be completed
                }
            }
        }

        // 基本關卡資訊
        if(TextUtils.isEditTextContentNoSpaceExist(stageNameEdit) && TextUtils.isEditTextContentNoSpaceExist(stageIntroEdit)){
            // check current stage soon close,the condition is OK

            stepButtonList.get(2).onStepFinished(this);
            if(Constant.createGameRecognitionResult)
                stepButtonList.get(1).setClick(true); // if true, set the stage_recognize be could pop
        }
    }

    /**
     * Drops the GPS receiver so later capture calls skip their work, cancels the flash timer and
     * releases any camera still held; sensor listeners are unregistered in onPause and when a
     * photo is reviewed.
     */
    @Override
    protected void onDestroy() {
        destroySensorEvent();
        destroyGPSCapture();
        if(timer != null){
            timer.cancel();
            timer = null;
        }
        if(myCamera != null){
            myCamera.release();
            myCamera = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // A recording in progress is stopped so the file is closed and the stage's voice flag
        // matches whether it succeeded; playback is stopped too. Both happen before the save below
        // so the saved voice state is final.
        if(voiceRecorder != null && stageRecordButton.isWorking()){
            // stop and clean record voice
            boolean recorded = voiceRecorder.stopRecord();
            StaticVarRestore.gameO.getStageList().get(currentStageListPosition).setStageVoiceCheck(recorded);
            stageRecordButton.setRecordWorking(false);
            stagePlayingButton.setEnabled(recorded);
        }
        if(voicePlayer != null && stagePlayingButton.isPlaying()){
            // stop and clean play voice
            voicePlayer.stopPlay();
            stagePlayingButton.setRecordPlaying(false);
            stageRecordButton.setEnabled(true);
        }

        // Sensors and GPS run only while the live preview is up; after a photo,
        // popCameraReviewLayout has already stopped them.
        if(cameraOpen){
            stopSensorEvent();
            stopGPSCapture();
        }

        // Saving comes last so it captures the voice state settled above; it is skipped while
        // saveToDBCheck is off, for example while the gallery or camera app is in front.
        if(saveToDBCheck){
            putDataToDB();
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        // Only a live preview needs position and orientation, so both are restarted only while
        // cameraOpen is true.
        if(cameraOpen){
            resumeGPSCapture();
            resumeSensorEvent();
        }

        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // With the overlay hidden, pages 3 and 4 step back as the title back area does; any other
        // page leaves the stage editor.
        if(createTempDataEntranceView.getVisibility() != View.VISIBLE){
            if(currentView == 3){
                if(closeViewMethod(3 , 2)){
                    showViewMethod(1);
                }
            }else if(currentView == 4){
                if(closeViewMethod(4 , 2)){
                    showViewMethod(3);
                }
            }else{
                // When the game has other stages, or a stored stage is being edited, leaving goes
                // to the game review; a stage without a scene photo is first deleted from the
                // database and the list, with saving off so it is not written back, while a stage
                // with a photo keeps saving on.
                if(StaticVarRestore.gameO.getStageList().size() > 1 || startType == 3){
                    if(StaticVarRestore.gameO.getStageList().get(currentStageListPosition).getRecognitionSceneUri().equals(Constant.NULL_URI)){
                        new DBDeleteStageTempDataAsyntask(CreateFrame.this , new DBDeleteStageTempDataAsyntask.DeleteTempStageDataMethod() {
                            @Override
                            public void afterDeleteTempStageData(String result) {
                                // remove is given the int position, so the entry at
                                // currentStageListPosition is dropped by index.
                                StaticVarRestore.gameO.getStageList().remove(currentStageListPosition);
                                currentView = 5;
                                saveToDBCheck = false;
                                // start the GameReviewActivity
                                Intent intent = new Intent(CreateFrame.this, GameReviewActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        } , currentStageListPosition);
                    }else{
                        // start the GameReviewActivity
                        currentView = 5;
                        Intent intent = new Intent(CreateFrame.this, GameReviewActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }else{
                    // For a lone stage the user confirms leaving; the temp data is deleted with
                    // position -1 only if no scene photo was taken, otherwise the activity
                    // finishes and onPause saves the progress when saving is on.
                    TwoChooseDialog.callDialogWithTitle(CreateFrame.this, getString(R.string.helpful_tips) , getString(R.string.my_game_create_leave) , new TwoChooseDialog.TwoChooseDialogMethod() {
                        @Override
                        public void TwoChooseDialogOnPositiveClick() {
                            if(StaticVarRestore.gameO.getStageList().get(0).getRecognitionSceneUri().equals(Constant.NULL_URI)){
                                new DBDeleteStageTempDataAsyntask(CreateFrame.this , new DBDeleteStageTempDataAsyntask.DeleteTempStageDataMethod() {
                                    @Override
                                    public void afterDeleteTempStageData(String result) {
                                        saveToDBCheck = false;
                                        finish();
                                    }
                                } , -1);
                            }else{
                                finish();
                            }
                        }

                        @Override
                        public void TwoChooseDialogOnNegativeClick() {

                        }
                    }).show();
                }
            }
        }else{
            // finish only schedules the activity to close, so turning saving off right after it
            // still takes effect before onPause runs.
            finish();
            saveToDBCheck = false;
        }
    }

    /***********************************************************************************************/
    /*******************            1. Create New Stage Step             *********************/
    /***********************************************************************************************/

    /*
     * Input: none
     *
     * Description: initial the camera object
     *
     * Output: no return value
     */
    public void initialCamera(){

        getWindow().setFormat(PixelFormat.UNKNOWN);
        // Registering this activity as the holder's callback is what later opens the camera and
        // starts the preview through surfaceCreated and surfaceChanged.
        previewSurfaceHolder = cameraSurface.getHolder();
        previewSurfaceHolder.addCallback(this);
        previewSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        // The shutter and raw callbacks do nothing; takePicture still receives them, and the JPEG
        // callback does the work.
        shutterCallback = new Camera.ShutterCallback(){

            @Override
            public void onShutter() {
            }
        };

        rawPictureCallback = new Camera.PictureCallback(){

            @Override
            public void onPictureTaken(byte[] arg0, Camera arg1) {
            }
        };

        jpegPictureCallback = new Camera.PictureCallback(){

            @Override
            public void onPictureTaken(byte[] data, Camera arg1)
            {
                // set camera option
                BitmapFactory.Options opt = new BitmapFactory.Options();
                // Decoding happens twice: the first pass with inJustDecodeBounds only fills in the
                // image size, calculateInSampleSize turns that into a reduction factor aimed at
                // 640 by 640, and the second pass decodes the reduced bitmap. With a factor of 4,
                // a 2592 by 1944 JPEG decodes to 648 by 486.
                opt.inJustDecodeBounds = true;	// get decode (數字上的)information only
                BitmapFactory.decodeByteArray(data, 0, data.length,opt); // get decode (數字上的) information only

                opt.inSampleSize = GetBitmapFromUrl.calculateInSampleSize(opt, 640, 640);

                opt.inJustDecodeBounds = false;	// set decode with real bitmap associate object
                // create the file in local file system
                new TempDataFilesMkdirAsyntask(CreateFrame.this, new TempDataFilesMkdirAsyntask.FilesMkdirMethod() {
                    // The reduced bitmap, the stage id and the name tempSceneImage go to
                    // TempDataFilesMkdirAsyntask; its result string is parsed as the URI stored as
                    // the recognition scene.
                    @Override
                    public void afterFilesMkdir(String result) {
                        StaticVarRestore.gameO.getStageList().get(currentStageListPosition).setRecognitionSceneUri(Uri.parse(result));
                        GetRecyclableBitmap.cleanTempImage(Uri.parse(result)); // clean the last image (in the same Uri, avoid to be cached)

                        // The stage image defaults to the scene photo only while it is still
                        // NULL_URI, so an image picked earlier is kept.
                        if(StaticVarRestore.gameO.getStageList().get(currentStageListPosition).getStageImageUri().equals(Constant.NULL_URI)){
                            StaticVarRestore.gameO.getStageList().get(currentStageListPosition).setStageImageUri(Uri.parse(result));
                        }

                        // Once the image exists, the shutter is re-enabled, the stage image view
                        // refreshed, the camera layout switched to review, and position and
                        // orientation capture stopped.
                        takenImageComplete = true;

                        popStageImageView();

                        popCameraReviewLayout();

                        stopGPSCapture();
                        stopSensorEvent();
                    }
                } , StaticVarRestore.gameO.getStageList().get(currentStageListPosition).getStageId() , BitmapFactory.decodeByteArray(data, 0, data.length,opt) , "tempSceneImage");

            }
        };
    }

    /*
     * Input: none
     *
     * Description: the layout change from "preview" to "camera_on"
     *
     * Output: no return value
     */
    public void popCameraPreviewLayout(){

        // Retake: re-enables the shutter and marks the preview live, restarts sensors and GPS,
        // swaps the review image for the surface and restarts the preview, reopening the camera if
        // it was released. Errors from setPreviewDisplay or startPreview are swallowed, and next
        // is locked until another photo is accepted.
        takenImageComplete = true;
        cameraOpen = true;

        resumeSensorEvent();
        resumeGPSCapture();

        cameraSurfaceFrame.setVisibility(View.VISIBLE);
        cameraPreviewFrame.setVisibility(View.GONE);

        if(myCamera == null)
            myCamera = Camera.open(); // open the camera

        try {
            myCamera.setPreviewDisplay(previewSurfaceHolder);
            myCamera.startPreview();
        } catch (Exception e) {
        } // open the preview animation
        setNextButtonViewClickable(false);
    }

    /*
     * Input: none
     *
     * Description: the layout change from "camera_on" to "preview",
     * 				and you need to show the photo data you store before
     *
     * Output: no return value
     */
    public void popCameraReviewLayout(){

        setInstructionText(R.string.create_step1_tip2);

        cameraOpen = false;

        takenImageComplete = true;

        stopGPSCapture(); // after taken picture ,stop the GPS
        stopSensorEvent();

        // When the camera was released, it is reopened here before stopPreview is called;
        // closeViewMethod case 0 releases it again when the step is left.
        if(myCamera == null)
            myCamera = Camera.open(); // open the camera

        setNextButtonViewClickable(true);

        myCamera.stopPreview(); // close the preview animation

        cameraSurfaceFrame.setVisibility(View.GONE);
        cameraPreviewFrame.setVisibility(View.VISIBLE);

        // The scene photo is shown in the camera review image and also set as the background of
        // the recognition result preview, so both steps show the same picture.
        BitmapUtils.setBitmapDrawableByUri(cameraPreviewIV, this, StaticVarRestore.gameO.getStageList().get(currentStageListPosition).getRecognitionSceneUri().toString());

        recResultPreviewLinear.setBackgroundDrawable(new BitmapDrawable(GetRecyclableBitmap.img_catch(this, StaticVarRestore.gameO.getStageList().get(currentStageListPosition).getRecognitionSceneUri())));
    }

    /*
     * Method: onShotTaken (for camera actions button)
     *
     * Description: let the camera take a photo
     *
     * Output: no return value
     */
    public void onShotTaken(View view){
        // take a shot

        if (takenImageComplete	== true) // 這一張照片有拍照完成，才可以再繼續下一步拍照喔
        {
            // A shot is refused while the position still holds the -1 or 0 sentinels or lacks a
            // "success" result, and while no game object exists.
            if((gpsLong == 0.0 && gpsLat == 0.0) || (gpsLong == -1.0 && gpsLat == -1.0) || !gpsResult.contains("success") || StaticVarRestore.gameO == null){
                Toast.makeText(this,getString(R.string.gps_not_available), Toast.LENGTH_SHORT).show();
            }else{
                // Position and orientation are copied into the stage when the shutter is pressed,
                // before the picture arrives. Clearing takenImageComplete makes further presses do
                // nothing until the JPEG callback or a retake sets it again.
                gpsLongSaved = gpsLong;
                gpsLatSaved = gpsLat;
                StaticVarRestore.gameO.getStageList().get(currentStageListPosition).changeStageLocation(gpsLongSaved, gpsLatSaved);
                StaticVarRestore.gameO.getStageList().get(currentStageListPosition).changeStageOrientation(orientationX, orientationY,orientationZ);

                takenImageComplete = false;
                myCamera.takePicture(shutterCallback, rawPictureCallback,jpegPictureCallback);
            }
        }
    }

    /*
     * Method: onReShotTaken (for camera actions button)
     *
     * Description: means you are unsatisfied the photo this time,
     * 				and use, let you re-show the real time preview.
     *
     * Output: no return value
     */
    public void onReShotTaken(View view){

        // Returns to the live preview; the stored scene URI stays until a new photo replaces it.
        popCameraPreviewLayout(); // the layout back to preview
    }

    /*
     * Description: for "SurfaceHolder.Callback" ; use for camera animation purposes; this is not a "MyCameraSurfaceView
     *
     * Output: no return value
     */
    @Override
    public void surfaceChanged(final SurfaceHolder surfaceholder,
                               int format, int w, int h) {
        // The shutter stays blocked from every surface change until the preview task posts
        // message 0. Off view 0 no task is started, so the flag stays false until
        // popCameraPreviewLayout or popCameraReviewLayout sets it again.
        takenImageComplete = false;
        if(currentView == 0){
            if(previewing){
                // A preview from an earlier surface change is stopped first, so the posted task
                // can rebind the holder and restart it.
                myCamera.stopPreview();
                previewing = false;
            }

            // The preview is started in a task posted to the UI thread; it skips a camera that was
            // released meanwhile, and the handler message is used to touch views.
            uiMessageHandler.post(new Runnable(){
                @Override
                public void run(){
                    if(myCamera == null){
                        return;
                    }
                    try {
                        myCamera.setPreviewDisplay(surfaceholder);
                        myCamera.startPreview();
                        previewing = true;

                        Message message = new Message();
                        message.what = 0;
                        uiMessageHandler.sendMessage(message);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /*
     * Description: for "SurfaceHolder.Callback" ; use for camera animation purposes; this is not a "MyCameraSurfaceView
     *
     * Output: no return value
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Off the camera step the camera stays closed; popCameraPreviewLayout opens it when a
        // retake is requested.
        if(currentView == 0 && myCamera == null){
            myCamera = Camera.open(); // opened before surfaceChanged() starts the preview
        }
    }

    /*
     * Description: for "SurfaceHolder.Callback" ; use for camera animation purposes; this is not a "MyCameraSurfaceView
     *
     * Output: no return value
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Losing the surface, as when the activity goes to the background, stops and releases the
        // camera and clears previewing so the next surfaceChanged does not stop a released camera.
        if(myCamera != null){
            myCamera.stopPreview();
            myCamera.release();
            myCamera = null;
            previewing = false;
        }
    }


    /***********************************************************************************************/
    /*******************            Sensor and GPS                       *********************/
    /***********************************************************************************************/

    /*
     * Input: none
     *
     * Description: initial the sensor manager and reset the orientation
     *
     * Output: no return value
     */
    public void initialSensorManager(){

        // Only fetches the manager; listeners are registered in resumeSensorEvent.
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE); // 取得螢幕感應器

        // 如果對於這些感測器沒有資料則會代表感測器沒有被觸發過
        // 當被觸發時，就要來看看是否需要存資料
        orientationX = -1.0;
        orientationY = -1.0;
        orientationZ = -1.0;
    }

    /*
     * Input: none
     *
     * Description: register the accelerometer and magnetic field listeners
     *
     * Output: no return value
     */
    public void resumeSensorEvent(){

        // The null check makes calls after destroySensorEvent do nothing. Both sensors use the
        // fastest rate, and each event recomputes the orientation.
        if(mSensorManager != null){
            aSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

            mSensorManager.registerListener(this, aSensor, SensorManager.SENSOR_DELAY_FASTEST);
            mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_FASTEST);
        }
    }

    /*
     * Input: none
     *
     * Description: unregister the sensor listeners
     *
     * Output: no return value
     */
    public void stopSensorEvent(){

        if(mSensorManager != null){
            // unregisterListener(this) removes the activity from every sensor at once; an
            // IllegalArgumentException from it is ignored.
            try{
                mSensorManager.unregisterListener(this);// 解除偵測＆釋放電池
            }catch (IllegalArgumentException e){

            }
        }
    }

    /*
     * Description: for "SensorEventListener" ; use for sensor purposes
     *
     * Output: no return value
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /*
     * Description: for "SensorEventListener" ; use for sensor purposes
     *
     * Output: no return value
     */
    @Override
    public void onSensorChanged(SensorEvent event) {

        // Each event updates only its own sensor's array and then the orientation is rebuilt from
        // both, so one sensor's new reading is combined with the other's last one.
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
            magneticFieldValues = event.values;
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
            accelerometerValues = event.values;

        // compute the device orientation (in degrees) from both sensors
        float[] values = new float[3];
        float[] rotationMatrix = new float[9];
        // getRotationMatrix combines gravity and magnetic field into a rotation matrix, and
        // getOrientation turns it into azimuth, pitch and roll in radians; a value of pi over 2
        // becomes 90 degrees after toDegrees.
        SensorManager.getRotationMatrix(rotationMatrix, null, accelerometerValues, magneticFieldValues);
        SensorManager.getOrientation(rotationMatrix, values);
        float azimuth = (float) Math.toDegrees(values[0]);
        float pitch = (float) Math.toDegrees(values[1]);
        float roll = (float) Math.toDegrees(values[2]);

        // A component that is exactly 0 radians is not stored, so the -1.0 marker survives until a
        // non-zero reading arrives.
        if(values[0] != 0.0f)
            orientationX = azimuth;
        if(values[1] != 0.0f)
            orientationY = pitch;
        if(values[2] != 0.0f)
            orientationZ = roll;
    }

    /*
     * Input: none
     *
     * Description: release the sensor manager
     *
     * Output: no return value
     */
    public void destroySensorEvent(){
        // Only drops the manager reference; resumeSensorEvent and stopSensorEvent then do nothing.
        mSensorManager = null;
    }

    /*
     * Input: none
     *
     * Description: initial the GPS call back object
     *
     * Output: no return value
     */
    public void initialGPSCapture(){

        // Creates the receiver and sets every coordinate to the -1.0 marker that onShotTaken
        // refuses, shows the GPS-off icon with the loading text, and starts the flash timer.
        gpsReceiver = new MyReceiver();

        gpsLong = -1.0;
        gpsLat = -1.0;

        gpsLongSaved = -1.0;
        gpsLatSaved = -1.0;

        create_title_gps.setImageResource(R.drawable.gps_off);
        setInstructionText(R.string.gps_loading);

        initTimer();
    }

    /*
     * Input: none
     *
     * Description: start to get the GPS call back
     *
     * Output: no return value
     */
    public void resumeGPSCapture(){

        // The receiver listens for local broadcasts with action myFilter, and
        // GPSService.service_type is set to 1 before the service is started.
        if(gpsReceiver != null  && !isGPSRunning){
            // for registering LocalBroadcastManager object
            IntentFilter intentFilter = new IntentFilter("myFilter");// register service
            LocalBroadcastManager.getInstance(CreateFrame.this).registerReceiver(gpsReceiver, intentFilter);

            GPSService.service_type = 1;
            startService(new Intent(this, GPSService.class));

            isGPSRunning = true;
        }

        // The icon and loading text are reset on every call, even when the service was already
        // running.
        create_title_gps.setImageResource(R.drawable.gps_off);
        setInstructionText(R.string.gps_loading);
    }

    /*
     * Input: none
     *
     * Description: suspend the GPS call back
     *
     * Output: no return value
     */
    public void stopGPSCapture(){

        // Stopping zeroes gpsLat and gpsLong, which onShotTaken refuses, so a shot after a restart
        // waits for a fresh broadcast.
        if(gpsReceiver != null  && isGPSRunning){

            stopService(new Intent(this, GPSService.class));
            LocalBroadcastManager.getInstance(this).unregisterReceiver(gpsReceiver); // for unregistering LocalBroadcastManager object

            isGPSRunning = false;

            gpsLat = 0;
            gpsLong = 0;
        }

        create_title_gps.setImageResource(R.drawable.gps_off);
    }

    /*
     * Input: none
     *
     * Description: release the GPS call back object
     *
     * Output: no return value
     */
    public void destroyGPSCapture(){
        // Dropping the receiver makes later resumeGPSCapture and stopGPSCapture calls skip their
        // work.
        gpsReceiver = null;
    }

    // for gps icon flash
    private void initTimer() {
        // The timer thread only posts to the UI thread, where the count changes: 1 at the first
        // tick, 0 at the second, and so on.
        TimerTask timertask = new TimerTask(){

            @Override
            public void run() {
                runOnUiThread(new Runnable(){ // Runnable

                    @Override
                    public void run() {
                        if(textFlashCount == 0){
                            textFlashCount++;
                        }else{
                            textFlashCount = 0;
                        }
                    }
                });
            }
        };

        timer = new Timer();
        // First run after 1 ms, then every 500 ms until onDestroy cancels the timer.
        timer.schedule(timertask, 1, 500);
    }
    /***********************************************************************************************/
    /*******************            3. Create Stage Information         *********************/
    /***********************************************************************************************/
    public void setEditTextInput(){

        // Copies the edit texts into the stage before saving, using the string null_string as the
        // empty marker. Result text and content text become null_string when their fields have no
        // non-space content, while name and intro keep whatever is already stored.
        StaticVarRestore.gameO.getStageList().get(currentStageListPosition).setRecResultText(TextUtils.isEditTextContentNoSpaceExist(recResultTextEdit)? recResultTextEdit.getText().toString() : "null_string");
        String tempC = (StaticVarRestore.gameO.getStageList().get(currentStageListPosition).getStageName().equals("null_string"))? "null_string" : StaticVarRestore.gameO.getStageList().get(currentStageListPosition).getStageName();
        StaticVarRestore.gameO.getStageList().get(currentStageListPosition).setStageName(TextUtils.isEditTextContentNoSpaceExist(stageNameEdit)? stageNameEdit.getText().toString() : tempC);

        tempC = (StaticVarRestore.gameO.getStageList().get(currentStageListPosition).getStageIntro().equals("null_string"))? "null_string" : StaticVarRestore.gameO.getStageList().get(currentStageListPosition).getStageIntro();
        StaticVarRestore.gameO.getStageList().get(currentStageListPosition).setStageIntro(TextUtils.isEditTextContentNoSpaceExist(stageIntroEdit)? stageIntroEdit.getText().toString() : tempC);

        StaticVarRestore.gameO.getStageList().get(currentStageListPosition).setStageContentText(TextUtils.isEditTextContentNoSpaceExist(stageContentEdit) ? stageContentEdit.getText().toString() : "null_string");
    }

    public void doPickPhotoFromGallery(){
        try{
            // Launch picker to choose a photo
            saveToDBCheck = false; // 不要自動做儲存
            // Saving is switched off while the picker is in front; onActivityResult switches it
            // back on for any result.
            final Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);

        } catch (final ActivityNotFoundException e) {

        }
    }

    public void doImageCaptureFromCamera(){
        saveToDBCheck = false; // 不要自動做儲存

        // 強制釋放照相機的使用
        if(myCamera != null){
            // The activity's camera is released before the capture starts; the target folder comes
            // from the stage id and the current view, the same pair onActivityResult uses to find
            // the file.
            myCamera.release();
            myCamera = null;
        }

        GetBitmapFromImageCapture.getBitmapFromImageCapture(CreateFrame.this , ImageCaptureUriPath.getFolderPath(StaticVarRestore.gameO.getStageList().get(currentStageListPosition).getStageId() , currentView));
    }

    @Override
    public void onActivityResult(int requestCode , int resultCode , Intent data) {

        // A cancelled or failed result turns saving back on and returns.
        if(resultCode != Activity.RESULT_OK) {
            saveToDBCheck = true;
            return;
        }
        // The gallery result stores the picked URI for the current view, and request code 2 stores
        // the captured file's folder path; views 0 and 3 store nothing.
        switch (requestCode){
            case PHOTO_PICKED_WITH_DATA:
                Uri result = data.getData();

                if(currentView == 1){
                    StaticVarRestore.gameO.getStageList().get(currentStageListPosition).setRecognitionResultUri(result);
                }else if(currentView == 2){
                    StaticVarRestore.gameO.getStageList().get(currentStageListPosition).setStageImageUri(result);
                }else if(currentView == 4){
                    StaticVarRestore.gameO.getStageList().get(currentStageListPosition).setStageContentOneImageUri(result);
                }

                afterSelectImageAction();
                break;
            case 2:
                // 圖片已拍好
                if(currentView == 1){
                    String targetFolderPath = ImageCaptureUriPath.getTrueFolderPath(StaticVarRestore.gameO.getStageList().get(currentStageListPosition).getStageId() , currentView);
                    GetRecyclableBitmap.cleanTempImage(Uri.parse(targetFolderPath)); // clean the last image (in the same Uri, avoid to be cached)
                    StaticVarRestore.gameO.getStageList().get(currentStageListPosition).setRecognitionResultUri(Uri.parse(targetFolderPath));

                }else if(currentView == 2){
                    String targetFolderPath = ImageCaptureUriPath.getTrueFolderPath(StaticVarRestore.gameO.getStageList().get(currentStageListPosition).getStageId() , currentView);
                    GetRecyclableBitmap.cleanTempImage(Uri.parse(targetFolderPath)); // clean the last image (in the same Uri, avoid to be cached)
                    StaticVarRestore.gameO.getStageList().get(currentStageListPosition).setStageImageUri(Uri.parse(targetFolderPath));
                }else if(currentView == 4){
                    String targetFolderPath = ImageCaptureUriPath.getTrueFolderPath(StaticVarRestore.gameO.getStageList().get(currentStageListPosition).getStageId() , currentView);
                    GetRecyclableBitmap.cleanTempImage(Uri.parse(targetFolderPath)); // clean the last image (in the same Uri, avoid to be cached)
                    StaticVarRestore.gameO.getStageList().get(currentStageListPosition).setStageContentOneImageUri(Uri.parse(targetFolderPath));
                }
                afterTakePhotoAction();
                break;
        }
        // Saving is turned back on after an OK result as well.
        saveToDBCheck = true;
    }

    /*
     * Input: none
     *
     * Description: 從相簿選出照片成功之後要做的動作
     *
     * Output: no return value
     */
    public void afterSelectImageAction(){
        // Refreshes the page the image was chosen for, covering the same three views as
        // onActivityResult and doing nothing on others.
        if(currentView == 1){
            popRecResultReviewLayout();
        }else if(currentView == 2){
            popStageImageView();
        }else if(currentView == 4){
            popContentOneImageView();
        }
    }

    /*
     * Input: none
     *
     * Description: 從相機照相成功之後要做的動作
     *
     * Output: no return value
     */
    public void afterTakePhotoAction(){
        if(currentView == 1){
            popRecResultReviewLayout();
        }else if(currentView == 2){
            popStageImageView();
        }else if(currentView == 4){
            popContentOneImageView();
        }
    }

    /*
     * Input: none
     *
     * Description: 從相簿選出照片成功之後要做的動作
     *
     * Output: no return value
     */
    public void popRecResultReviewLayout(){

        // Switches the recognition result page from picker to review: shows the chosen image,
        // attaches the re-choose handler that reverses this, and enables both next and the advance
        // button.
        setInstructionText(R.string.create_step2_tip2);

        chooseRecImageOpen = false;

        recResultPreSelectLinear.setVisibility(View.GONE);
        recResultAfterSelectFrame.setVisibility(View.VISIBLE);

        recResultSelectedIV.setImageBitmap(GetRecyclableBitmap.img_catch(this, StaticVarRestore.gameO.getStageList().get(currentStageListPosition).getRecognitionResultUri()));
        recResultImageSelectButton.setVisibility(View.VISIBLE);
        recResultImageSelectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // select a new image

                recResultPreSelectLinear.setVisibility(View.VISIBLE);
                recResultAfterSelectFrame.setVisibility(View.GONE);
                recResultSelectedIV.setImageBitmap(null);
                recResultImageSelectButton.setVisibility(View.GONE);
                chooseRecImageOpen = true;
                setNextButtonViewClickable(false); // 尋找圖片中，不能按下一步
            }
        });

        setNextButtonViewClickable(true);
        setContentAdvanceButtonClickable(true);
    }

    /***********************************************************************************************/
    /*******************            4. Create Content Type               *********************/
    /***********************************************************************************************/

    /*
     * Input: none
     *
     * Description: 由想簿中選取圖片
     *
     * Output: no return value
     */
    public void onImageSelectPickFromGalleryClick(View v){
        doPickPhotoFromGallery();
    }

    /*
     * Input: none
     *
     * Description: 由相機中拍攝照片
     *
     * Output: no return value
     */
    public void onImageSelectTakeFromCameraClick(View v){
        doImageCaptureFromCamera();
    }

    /*
     *
     * Input: none
     *
     * Description: 不由相簿和相機中選擇圖片，直接由預設資源中選一張圖片
     *
     * Output: no return value
     */
    public void onImageSelectFromDefaultClick(View v){
        // select drawable default image

        Uri result;
        // Views 1 and 4 fall back to the app icon drawable as a resource URI.
        if(currentView == 1){
            result = Uri.parse("android.resource://com.lorrelin/drawable/icon");
            StaticVarRestore.gameO.getStageList().get(currentStageListPosition).setRecognitionResultUri(result);
            popRecResultReviewLayout();
        }else if(currentView == 2){
            // the stage image falls back to the recognition scene image
            StaticVarRestore.gameO.getStageList().get(currentStageListPosition).setStageImageUri(StaticVarRestore.gameO.getStageList().get(currentStageListPosition).getRecognitionSceneUri());

            popStageImageView();
        }else if(currentView == 4){
            result = Uri.parse("android.resource://com.lorrelin/drawable/icon");

            StaticVarRestore.gameO.getStageList().get(currentStageListPosition).setStageContentOneImageUri(result);

            popContentOneImageView();
        }
    }

	/*
     * Input: none
     *
     * Description: tells you photo choose is finished, prepare move to next layout
     *
     * Output: no return value
     */
    public void onAdvanceClick(){
        // show layout chooseStageTypeLayout to let user choose the stage type

        if(StaticVarRestore.gameO.getStageList().get(currentStageListPosition).getStageContentCheck()){
            // soon into the stage type checking
            if(StaticVarRestore.gameO.getStageList().get(currentStageListPosition).getStageContentType() == 1){
                // means you have chosen advanced options,
                // and contact type is single text, need to go to this layout
                if(closeViewMethod(1 , 2)){
                    // A content check with type 1 goes straight to the single-text page; a check
                    // with any other type leaves the page unchanged. closeViewMethod(1, 2) returns
                    // true because step 1 checks only moving type 0.
                    showViewMethod(4);
                }
            }
        }else{
            // no content type yet, go to choose the stage type
            if(closeViewMethod(1 , 2)){
                // Without a content check, the content-type picker on page 3 is shown first.
                showViewMethod(3);
            }
        }
    }

    /***********************************************************************************************/
    /*******************            5. Create Content Type (One)         *********************/
    /***********************************************************************************************/

    /*
     * Input: none
     *
     * Description: when user select content type item, single text
     *
     * Output: no return value
     */
    public void onContentTypeTextClick(View v){
        // Case 3 of closeViewMethod has no checks, so this always moves to page 4.
        if(closeViewMethod(3 , 2)){
            // close step method what if you close distinctly

            showViewMethod(4);
        }
    }

    /***********************************************************************************************/
    /*******************                     6. DB Update                  *********************/
    /***********************************************************************************************/
    public void putDataToDB(){
        // Copies the edit texts into the stage, recomputes the completion flag from
        // checkStageIsComplete, then saves the stage at currentStageListPosition together with
        // currentView; the result of the save is ignored.
        setEditTextInput();

        if(StaticVarRestore.gameO.getStageList().get(currentStageListPosition).checkStageIsComplete()){
            StaticVarRestore.gameO.getStageList().get(currentStageListPosition).setIsComplete(true);
        }else{
            StaticVarRestore.gameO.getStageList().get(currentStageListPosition).setIsComplete(false);
        }

        new DBSaveTempDataAsyntask(CreateFrame.this , new DBSaveTempDataAsyntask.SaveGameTempDataMethod() {
            @Override
            public void afterSaveTempData(String result) {
                // do nothing
            }
        } , currentStageListPosition , currentView , 0);
    }

    /**
     * Static setter so code outside this class can change currentView.
     */
    public static void setCurrentView(int currentStep){
        try {
            currentView = currentStep;
        }catch (Exception e){
            Log.e(TAG, e.toString()+"\b"+currentStep);
        }
    }

    private void checkTempData(){
        // On stored temp data the user chooses between continuing, which fetches the data and
        // routes by currentView like the overlay's continue button, and starting over; with no
        // stored data a new game with stage 0 is created directly, and the create task's result is
        // not acted on.
        new DBCheckTempDataAsyntask(CreateFrame.this, new DBCheckTempDataAsyntask.CheckGameTempDataMethod() {
            @Override
            public void afterCheckTempData(String result) {

                DBCheckTempDataAsyntask.progressDialog.dismiss();

                if(result.contains("success")){
                    TwoChooseDialog.callDialogWithTitleAndButton(CreateFrame.this, getString(R.string.helpful_tips), getString(R.string.temp_data_text), getString(R.string.continue_string) ,getString(R.string.new_create) , new TwoChooseDialog.TwoChooseDialogMethod() {
                        @Override
                        public void TwoChooseDialogOnPositiveClick() {
                            // start to download temp data
                            new DBGetTempDataAsyntask(CreateFrame.this , new DBGetTempDataAsyntask.GetGameTempDataMethod() {
                                @Override
                                public void afterGetTempData(String result) {
                                    //資料下載結束

                                    if(currentView == 5){
                                        saveToDBCheck = false;
                                        Intent intent = new Intent(CreateFrame.this, GameReviewActivity.class);
                                        startActivity(intent);
                                        finish();
                                    }else if(currentView == 6) {
                                        saveToDBCheck = false;
                                        Intent intent = new Intent(CreateFrame.this, GameInformationActivity.class);
                                        startActivity(intent);
                                        finish();
                                    }else {
                                        pushDataToView();
                                    }
                                }
                            });
                        }

                        @Override
                        public void TwoChooseDialogOnNegativeClick() {
                            // create a new temp data
                            StaticVarRestore.gameO = new GameObject();
                            // give new id
                            StaticVarRestore.stageO = new StageObject();
                            StaticVarRestore.stageO.setStageId(0);
                            StaticVarRestore.gameO.addCompletedStage(StaticVarRestore.stageO);
                            currentStageListPosition = StageObject.transferStageIdToStageListPosition(0);
                            new DBCreateTempDataAsyntask(CreateFrame.this , new DBCreateTempDataAsyntask.CreateGameTempDataMethod() {
                                @Override
                                public void afterCreateTempData(String result) {
                                    if(result.contains("success")){

                                    }
                                }
                            } , 1);
                        }
                    } , true).show();
                }else{
                    // create a new temp data
                    StaticVarRestore.gameO = new GameObject();
                    // give new id
                    StaticVarRestore.stageO = new StageObject();
                    StaticVarRestore.stageO.setStageId(0);
                    StaticVarRestore.gameO.addCompletedStage(StaticVarRestore.stageO);
                    currentStageListPosition = StageObject.transferStageIdToStageListPosition(0);
                    new DBCreateTempDataAsyntask(CreateFrame.this , new DBCreateTempDataAsyntask.CreateGameTempDataMethod() {
                        @Override
                        public void afterCreateTempData(String result) {
                            if(result.contains("success")){

                            }
                        }
                    } , 1);
                }
            }
        });
    }

    /**
     * Fills every step from the stored stage and then shows the step in currentView. Page 2 is
     * pushed last, just before updateCompletedSteps, because that method reads the name and intro
     * edits and step 1's push may already have run it through addRecognitionStep.
     */
    private void pushDataToView(){
        pushStaticVarToView(0);
        pushStaticVarToView(1);
        pushStaticVarToView(3);
        pushStaticVarToView(4);
        pushStaticVarToView(2);

        updateCompletedSteps(); // 調整步驟按鈕

        create_title_gps.setVisibility(View.GONE);
        showViewMethod(currentView);
    }

    // theView是要呈現哪一個頁面的物件
    private void pushStaticVarToView(int theView){
        switch (theView){
            case 0:
                // A stored scene photo means the camera step shows its review; otherwise the live
                // preview is started, which also opens the camera if needed.
                if(!StaticVarRestore.gameO.getStageList().get(currentStageListPosition).getRecognitionSceneUri().equals(Constant.NULL_URI)){
                    // 如果有關卡掃描圖片，那就算是拍好照片了
                    popCameraReviewLayout();
                }else{
                    popCameraPreviewLayout();
                }
                break;
            // The result image, result text and content check are restored, and a stored
            // recognition check turns advanced mode on by adding step 1's pop button.
            case 1:
                // recognition result
                if(!StaticVarRestore.gameO.getStageList().get(currentStageListPosition).getRecognitionResultUri().equals(Constant.NULL_URI)){
                    popRecResultReviewLayout();
                }

                if(!StaticVarRestore.gameO.getStageList().get(currentStageListPosition).getResultText().contains("null_string")){
                    recResultTextEdit.setText(StaticVarRestore.gameO.getStageList().get(currentStageListPosition).getResultText());
                }

                if(StaticVarRestore.gameO.getStageList().get(currentStageListPosition).getStageContentCheck()){
                    moreInteractCheckBox.setChecked(true);
                    moreInteractCheckBox.setClickable(true);
                    setContentAdvanceButtonClickable(true);
                }

                if(StaticVarRestore.gameO.getStageList().get(currentStageListPosition).getStageRecognitionCheck()){
                    addRecognitionStep();
                }
                break;
            // The intro is reset to the default placeholder before any stored intro replaces it,
            // and the stage image is shown from the stored URI whether or not one was picked.
            case 2:
                // set stage infomation
                stageIntroEdit.setText(R.string.stage_dialog_intro_default);

                if(!StaticVarRestore.gameO.getStageList().get(currentStageListPosition).getStageName().contains("null_string")){
                    stageNameEdit.setText(StaticVarRestore.gameO.getStageList().get(currentStageListPosition).getStageName());
                }

                if(!StaticVarRestore.gameO.getStageList().get(currentStageListPosition).getStageIntro().contains("null_string")){
                    stageIntroEdit.setText(StaticVarRestore.gameO.getStageList().get(currentStageListPosition).getStageIntro());
                }

                popStageImageView();

                if(StaticVarRestore.gameO.getStageList().get(currentStageListPosition).getStageVoiceCheck()){
                    stagePlayingButton.setEnabled(true);
                }
                break;
            case 3:
                break;
            case 4:
                // Content text and image come back from the stage; without a stored image the
                // picker panel is shown instead.
                if(!StaticVarRestore.gameO.getStageList().get(currentStageListPosition).getStageContentText().contains("null_string")){
                    stageContentEdit.setText(StaticVarRestore.gameO.getStageList().get(currentStageListPosition).getStageContentText());
                }

                if(!StaticVarRestore.gameO.getStageList().get(currentStageListPosition).getStageContentOneImageUri().equals(Constant.NULL_URI)){
                    popContentOneImageView();
                }else{
                    contentOneImageShowView.setVisibility(View.GONE);
                    selectContentOneImageView.setVisibility(View.VISIBLE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Grey text marks the disabled state; clickability and colour change together.
     */
    public void setContentAdvanceButtonClickable(boolean clickable){
        if(clickable){
            advanceButton.setTextColor(getResources().getColor(R.color.content_button_text_color));
            advanceButton.setClickable(true);
        }else{
            advanceButton.setTextColor(getResources().getColor(R.color.gray));
            advanceButton.setClickable(false);
        }
    }

    public void setContentConfirmButtonClickable(boolean clickable){
        if(clickable){
            confirmButton.setTextColor(getResources().getColor(R.color.content_button_text_color));
            confirmButton.setClickable(true);
        }else{
            confirmButton.setTextColor(getResources().getColor(R.color.gray));
            confirmButton.setClickable(false);
        }
    }

    /**
     * Runs only on page 4. An open picker means no content image, so the stored image URI is reset
     * to NULL_URI; text with non-space content is stored; confirm is enabled when text or an image
     * exists, so an empty text with a picked image still enables it.
     */
    public void checkContentDataComplete(){
        // 確認完整性
        if(currentView == 4){
            if(chooseContentOneImageOpen){
                StaticVarRestore.gameO.getStageList().get(currentStageListPosition).setStageContentOneImageUri(Constant.NULL_URI);
            }

            if(TextUtils.isEditTextContentNoSpaceExist(stageContentEdit)){
                StaticVarRestore.gameO.getStageList().get(currentStageListPosition).setStageContentText(stageContentEdit.getText().toString());
            }

            if(!TextUtils.isEditTextContentNoSpaceExist(stageContentEdit) && StaticVarRestore.gameO.getStageList().get(currentStageListPosition).getStageContentOneImageUri().equals(Constant.NULL_URI)){
                // 內文和圖片都是空白的，則不能開啟下一步
                setContentConfirmButtonClickable(false);
            }else{
                setContentConfirmButtonClickable(true);
            }
        }
    }

    /**
     * Both states label the button save; the enabled image is the complete-style one on page 2 and
     * the next-style one elsewhere, while the disabled state uses the lock image on every page.
     */
    public void setNextButtonViewClickable(boolean clickable){
        if(clickable == true){
            if(currentView == 2){
                createNextButton = (ImageView) findViewById(R.id.createNextButton);
                createNextButtonText.setText(R.string.save);
                createNextButtonText.setTextColor(getResources().getColor(R.color.light_blue));
                createNextButton.setImageResource(R.drawable.create_complete_button_click);
                createNextButton.setClickable(true);
            }else {
                createNextButtonText.setText(R.string.save);
                createNextButtonText.setTextColor(getResources().getColor(R.color.light_blue));
                createNextButton.setImageResource(R.drawable.create_next_button_click);
                createNextButton.setClickable(true);
            }
        }else{
            if(currentView == 2){
                createNextButtonText.setText(R.string.save);
                createNextButtonText.setTextColor(getResources().getColor(R.color.gray));
                createNextButton.setImageResource(R.drawable.buttonbg02_lock);
                createNextButton.setClickable(false);
            }else {
                createNextButtonText.setText(R.string.save);
                createNextButtonText.setTextColor(getResources().getColor(R.color.gray));
                createNextButton.setImageResource(R.drawable.buttonbg02_lock);
                createNextButton.setClickable(false);
            }
        }
    }

    public void setInstructionText(int stringID){
        // -1 clears the text instead of looking up a string resource, and the value is kept in
        // currentInstruction either way.
        if(stringID == -1)
            instructionText.setText(null);
        else
            instructionText.setText(stringID);
        currentInstruction = stringID;
    }

    public void duplicateInstruction(){
        // Pairs with restoreInstruction to put back an instruction after a temporary one has been
        // shown.
        tempInstruction = currentInstruction;
    }

    public void restoreInstruction(){
        currentInstruction = tempInstruction;
        setInstructionText(currentInstruction);
    }

    public void addRecognitionStep(){
        // The mode flag is set before updateCompletedSteps, which only touches step 1's button
        // while the flag is on; the new button starts with setClick(false) and may be unlocked
        // there at once. The choice is stored in the stage so restoring the data re-enters
        // advanced mode.
        Constant.createGameRecognitionResult = true;
        addNewPopButton(R.string.created_step_recognization_result   	, 1 );
        stepButtonList.get(1).setClick(false);

        updateCompletedSteps();

        create_title_advance_switch.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.switch_advanced_mode));

        StaticVarRestore.gameO.getStageList().get(currentStageListPosition).setStageRecognitionCheck(true);
    }

    public void removeRecognitionStep(){
        // The flag is cleared before updateCompletedSteps, so that method no longer looks up the
        // button removed here.
        Constant.createGameRecognitionResult = false;
        stepLayout.removeView(stepButtonList.get(1));
        stepButtonList.remove(1);

        updateCompletedSteps();

        create_title_advance_switch.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.switch_normal_mode));

        StaticVarRestore.gameO.getStageList().get(currentStageListPosition).setStageRecognitionCheck(false);
    }

    /***********************************************************************************************/
    /********************                     7. GPS System                 *********************/
    /***********************************************************************************************/
    public class MyReceiver extends BroadcastReceiver{

        /**
         * Reads the bundle extra data with keys Long, Lat and result. A 0,0 position shows GPS as
         * unavailable whatever the result says; otherwise a success result turns the icon on and
         * restores the first camera tip, and a fail result shows the gps_repeat instruction.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle bundle = intent.getBundleExtra("data");

            gpsLong = bundle.getDouble("Long");
            gpsLat = bundle.getDouble("Lat");
            gpsResult = bundle.getString("result");

            if(gpsLong == 0 && gpsLat == 0){
                create_title_gps.setImageResource(R.drawable.gps_off);
                setInstructionText(R.string.gps_not_available);
            }else if(gpsResult.contains("success")){
                create_title_gps.setImageResource(R.drawable.gps_on);
                setInstructionText(R.string.create_step1_tip1);
            }else if(gpsResult.contains("fail")){
                create_title_gps.setImageResource(R.drawable.gps_off);
                setInstructionText(R.string.gps_repeat);
            }
        }

    }
}
