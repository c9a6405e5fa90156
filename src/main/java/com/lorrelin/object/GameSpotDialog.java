/*
 * Builds a full-screen overlay that presents one game stage. It shows the stage's title and intro,
 * or in puzzle mode the puzzle question and a five-icon difficulty row. Below that sits a
 * horizontal strip of clue cards (AR, voice, extra link, video and spot images) plus note, hint,
 * solution and answer buttons. setStageInformation fills the view for a stage, and setPuzzleAnswer
 * wires the answer dialog. A typed answer is matched against answer-trigger events, the item's
 * answer and word packs, shown in a result dialog, and stored in the local puzzle_record_data
 * table before a background upload. A shared MediaPlayer drives the voice track, with Runnables on
 * one Handler that start playback and poll the seek bar, and StaticVarRestore.gamePlayO must be
 * set before any stage is bound.
 */
package com.lorrelin.object;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.lorrelin.R;
import com.lorrelin.bitmap.BitmapUtils;
import com.lorrelin.bitmap.GetRecyclableBitmap;
import com.lorrelin.bitmap.ImagePagerActivity;
import com.lorrelin.dialog.PuzzleDialog;
import com.lorrelin.network.MySingleton;
import com.lorrelin.playgame.EventPlayActivity;
import com.lorrelin.playgame.JournalActivity;
import com.lorrelin.playgame.SolvingContentActivity;
import com.lorrelin.settings.NotificationSettings;
import com.lorrelin.sqlite.CallDBSQLMethod;
import com.lorrelin.utility.SoundPlayer;
import com.lorrelin.utility.StaticVarRestore;
import com.lorrelin.utility.TextUtils;
import com.lorrelin.v2.game.ARGalleryActivity;
import com.lorrelin.v2.game.SoundPlayDialogFragment;
import com.lorrelin.web.WebViewActivity;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A FrameLayout that holds the inflated stage layout as its only child. show, hide and isShowing
 * work on that child, not on this view, so the container stays attached and keeps its size while
 * the content comes and goes.
 */
public class GameSpotDialog extends FrameLayout {

    /**
     * The stage from the latest setStageInformation call. The solution button, image clicks, video
     * opening and the voice log threads read it when they run, so it must be set before those are
     * tapped.
     */
    public StagePlayObject mStage;
    /**
     * Kept as given to setStageInformation; enterClick is also attached directly to the AR clue
     * card, so tapping that card runs the caller's handler.
     */
    public View.OnClickListener onSkipClick, onEnterClick;
    public String buttonText;
    Context context;
    /**
     * Root of the inflated layout. Its visibility is the single piece of state that show, hide and
     * isShowing share.
     */
    View v;
    FrameLayout basedFrame;
    /**
     * Shown when getTmAnswerStatus is false in puzzle mode; it opens the solution screen for
     * mStage.
     */
    MaterialButton checkSolution;
    /**
     * Shown when getTmAnswerStatus is true in puzzle mode; its click listener is set or cleared by
     * setPuzzleAnswer.
     */
    MaterialButton openAnswer;
    View stageClearStamp;
    ScrollView stageIntroScroll;
    View spotImageCard;
    ImageView spotImage;
    View playerFrame;
    TextView stageName, stageIntro;
    LinearLayout stageImgLinear;
    /**
     * Five icons that setStageInformation paints gray or red to show an item's difficulty from one
     * to five.
     */
    ImageView difficultyIcon1,difficultyIcon2,difficultyIcon3,difficultyIcon4,difficultyIcon5;
    View puzzleStory;
    View hintBtn, noteBtn;
    /**
     * noHint replaces hintScroll when a stage has no counted clue card, and the two are always
     * toggled together.
     */
    View noHint;
    HorizontalScrollView hintScroll;
    /**
     * Each of these is cancelled before a new one of the same kind is built, so this view keeps at
     * most one open dialog of each kind.
     */
    Dialog ansCorrectDialog, ansWrongDialog, hintDialog;
    /**
     * Item found for the stage in setPuzzleAnswer. The send handler reads its messages from this
     * field when tapped, so a later setPuzzleAnswer call changes what an already open answer
     * dialog uses.
     */
    PuzzleItem puzzleItem;
    Button play, pause, close;
    /**
     * Max is the track length in milliseconds, so progress values are positions in the track.
     */
    SeekBar sb;
    /**
     * Track length in milliseconds from mp.getDuration, used both as the seek bar max and for the
     * total time label.
     */
    int Duration;
    TextView currentTime, mediaName, totalTime;
    /**
     * Voice player, either created in initialSpotMediaPlayer or handed in through setMp. It is
     * released and set to null only in onGameSpotDialogDestroyed, and every user of it checks for
     * null first.
     */
    MediaPlayer mp;
    /**
     * True while a finger is down on the seek bar; updatesb then leaves the thumb alone so it does
     * not move under the user.
     */
    boolean sbPressed;
    /**
     * Set when the user drops the thumb exactly at the end of the track. updatesb skips progress
     * updates while it is true, and the completion listener clears it.
     */
    boolean end;
    public boolean preview;
    /**
     * Position the user picked, in milliseconds, shown once by updatesb before it reads the player
     * again; -1 means no seek is pending.
     */
    int mPosition = -1;
    /**
     * Set through setMp. When true, the resumed voice setup opens the player frame once and then
     * clears the flag.
     */
    boolean playerShow;
    Vibrator vib;
    /**
     * The current answer dialog; a new one is built on each open, and the previous one is
     * dismissed first.
     */
    Dialog answerDialog;
    SoundPlayDialogFragment soundPlayDialogFragment;
    /**
     * Spot image views from the last setStageInformation call, kept so onGameSpotDialogDestroyed
     * can drop their bitmaps.
     */
    ArrayList<ImageView> ivList;

    private String TAG = "GameSpotDialog";
    /**
     * When true, initialSpotMediaPlayer reuses the existing mp instead of creating a new one, and
     * clears the flag on that use.
     */
    boolean voiceResume = false;
    final int SOUND_TYPE_SPOT = 0;

    /**
     * Bound to the looper of the thread that builds the view, so start and updatesb run on that
     * thread, which is the UI thread when the view is built there.
     */
    Handler handler = new Handler();

    /**
     * Inflates the stage layout, looks up its views, loads the fixed icons and starts hidden.
     * Stage content only appears after setStageInformation, and the answer button only works after
     * setPuzzleAnswer.
     */
    public GameSpotDialog(Context c, final boolean tutorialShow) {
        super(c);
        context = c;
        LayoutInflater inflater = (LayoutInflater) c
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Match-parent on both axes so the overlay covers the parent it is added to.
        LayoutParams fl = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        setLayoutParams(fl);

        // Inflated with no parent, so the XML root's layout params are dropped; params are set by
        // hand before addView below.
        v = inflater.inflate(R.layout.view_game_spot_dialog, null);
        basedFrame = (FrameLayout) v.findViewById(R.id.conversationDialog);
        openAnswer = v.findViewById(R.id.openAnswer);
        checkSolution = v.findViewById(R.id.checkSolution);
        checkSolution.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tells local receivers of update_bp_count that a solution was opened, with -1 in
                // the solution extra, before the solution screen starts.
                Intent intent = new Intent("update_bp_count");
                intent.putExtra("solution",-1);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                // Reads mStage, so this works only after setStageInformation has set a stage.
                Intent i = new Intent(getContext(), SolvingContentActivity.class);
                i.putExtra("spot_key_id",mStage.getSpotKeyId());
                context.startActivity(i);
            }
        });
        stageClearStamp = v.findViewById(R.id.clearStageStamp);
        stageName = (TextView) v.findViewById(R.id.stageName);
        stageIntro = (TextView) v.findViewById(R.id.stageIntro);
        stageIntroScroll = v.findViewById(R.id.stageIntroScroll);
        // Starts the intro at the top; setStageInformation resets it again for each stage.
        stageIntroScroll.scrollTo(0, 0);
        stageImgLinear = v.findViewById(R.id.stageImgLinear);
        spotImage = v.findViewById(R.id.spotImg);
        spotImageCard = v.findViewById(R.id.spotImgCard);
        playerFrame = v.findViewById(R.id.playerFrame);

        difficultyIcon1 = v.findViewById(R.id.difficultyIcon1);
        difficultyIcon2 = v.findViewById(R.id.difficultyIcon2);
        difficultyIcon3 = v.findViewById(R.id.difficultyIcon3);
        difficultyIcon4 = v.findViewById(R.id.difficultyIcon4);
        difficultyIcon5 = v.findViewById(R.id.difficultyIcon5);

        ((ImageView) v.findViewById(R.id.icon_story)).setImageBitmap(GetRecyclableBitmap.img_catch(context, R.drawable.icon_stagestory));
        ((ImageView) v.findViewById(R.id.clearStageStamp)).setImageBitmap(GetRecyclableBitmap.img_catch(context, R.drawable.image_stamp_stageclear));
        ((ImageView) v.findViewById(R.id.noteIcon)).setImageBitmap(GetRecyclableBitmap.img_catch(context, R.drawable.icon_bottom_notes_black));
        ((ImageView) v.findViewById(R.id.hintIcon)).setImageBitmap(GetRecyclableBitmap.img_catch(context, R.drawable.icon_bottom_tips_black));


        puzzleStory = v.findViewById(R.id.puzzleStory);
        // Opens the journal screen; setStageInformation hides this entry in puzzle mode.
        puzzleStory.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(context, JournalActivity.class);
                context.startActivity(i);
            }
        });
        hintBtn = v.findViewById(R.id.hintBtn);
        noteBtn = v.findViewById(R.id.noteBtn);

        noHint = v.findViewById(R.id.noHint);
        hintScroll = v.findViewById(R.id.hintScroll);

        LinearLayout.LayoutParams flp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Match-parent params on the content so it fills this overlay once added.
        v.setLayoutParams(flp);
        addView(v);

        // Starts hidden; callers call show once a stage has been bound.
        hide();
    }

    public void show() {
        v.setVisibility(VISIBLE);
    }

    public void hide() {
        v.setVisibility(GONE);
    }

    /**
     * Reports the inner view's visibility, which is what show and hide change, not this
     * container's.
     */
    public boolean isShowing() {
        return v.getVisibility() == VISIBLE;
    }

    /**
     * Shorter form with no story callback, so a correct answer only runs hideToolbar and then
     * closes the answer dialog and this overlay.
     */
    public void setPuzzleAnswer(final StagePlayObject stageObj, final OnAnswerSend onSend, final OnAnswerSend hideKeyboard, final OnAnswerSend hideToolbar){
        setPuzzleAnswer(stageObj,onSend,null,hideKeyboard,hideToolbar);
    }

    /**
     * Binds the answer button for this stage's puzzle item. The button is cleared when the item
     * is null or has no answer. If stageObj is null, the previous listener is left in place.
     */
    public void setPuzzleAnswer(final StagePlayObject stageObj, final OnAnswerSend onSend, final OnAnswerSend onStory, final OnAnswerSend hideKeyboard, final OnAnswerSend hideToolbar){

        if (stageObj != null) {
            // Looks the item up by the stage's spot key in the current puzzle. The result is also
            // stored in the field, so the send handler reads the same item.
            PuzzleItem puzzleItem = StaticVarRestore.gamePlayO.getPuzzle().getItemBySpot(stageObj.getSpotKeyId());
            this.puzzleItem = puzzleItem;
            if (puzzleItem != null) {
                final String answer = puzzleItem.getAnswer();

                // The listener builds a fresh answer dialog on each tap and dismisses any previous
                // one first, so input typed into an earlier dialog is not carried over.
                if (answer != null && openAnswer != null) {
                    openAnswer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (answerDialog != null) {
                                answerDialog.dismiss();
                            }
                            answerDialog = new Dialog(context);
                            // Not cancellable by back or outside touch, so the close button or
                            // confirming a correct answer are the ways out.
                            answerDialog.setCancelable(false);
                            LayoutInflater inflater = (LayoutInflater) context
                                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            // A new layout on each open, so the edit field starts empty every
                            // time.
                            View answerView = inflater.inflate(R.layout.view_game_answer_dialog, null);
                            final EditText answerEdit = (EditText) answerView.findViewById(R.id.answerEdit);

                            answerView.findViewById(R.id.answerClose).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (answerDialog != null) {
                                        answerDialog.dismiss();
                                    }
                                }
                            });
                            final View answerSend = answerView.findViewById(R.id.answerSend);
                            answerSend.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Runs first so the keyboard is gone before a result dialog or
                                    // event screen appears.
                                    if (hideKeyboard != null) {
                                        hideKeyboard.onSend();
                                    }
                                    if (onSend != null && answerEdit != null && answerEdit.getText() != null) {
                                        // Defaults describe a wrong answer and the branches below
                                        // overwrite them. correct ends as correct, wrong or
                                        // wordpack_pass and is stored as that text, and match 1
                                        // means a record row is written.
                                        String correct = "wrong";
                                        int match = 0;
                                        String msg = GameSpotDialog.this.puzzleItem.getAnswerWrongMsg();
                                        String img = "";

                                        String title = "";
                                        // Runs before the answer comparison. A typed text that
                                        // matches an answer-trigger event finishes that event and
                                        // opens its screen, even when the text is also the puzzle
                                        // answer.
                                        EventObject e = checkAnswerEvent(stageObj.getSpotKeyId(), answerEdit.getText().toString().trim());

                                        // An exact, case-sensitive match after trimming both ends.
                                        // For example, answer ABC accepts '  ABC ' but not 'abc'.
                                        if (answer != null && answer.equals(answerEdit.getText().toString().trim())) {

                                            correct = "correct";
                                            match = 1;

                                            msg = GameSpotDialog.this.puzzleItem.getAnswerCorrectMsg();
                                            img = GameSpotDialog.this.puzzleItem.getAnswerCorrectImg();
                                            title = GameSpotDialog.this.puzzleItem.getAnswerCorrectTitle();
                                            // Removes the send listener so the same correct answer
                                            // cannot be sent and recorded twice from this dialog.
                                            answerSend.setOnClickListener(null);

                                            if (ansCorrectDialog != null) {
                                                ansCorrectDialog.cancel();
                                            }
                                            // Confirming runs onStory and hideToolbar if given,
                                            // then closes the answer dialog and hides this
                                            // overlay.
                                            ansCorrectDialog = PuzzleDialog.PuzzleCorrectDialog(context, title, msg, img, new PuzzleDialog.DialogMethod() {
                                                @Override
                                                public void dialogOnClick() {
                                                    if (onStory != null) {
                                                        onStory.onSend();
                                                    }
                                                    if (hideToolbar != null) {
                                                        hideToolbar.onSend();
                                                    }
                                                    answerDialog.dismiss();
                                                    GameSpotDialog.this.hide();
                                                }
                                            });
                                            ansCorrectDialog.setCancelable(false);
                                            ansCorrectDialog.show();

                                            SoundPlayer.playSound(R.raw.answer_correct);
                                        } else {
                                            // A wrong answer that matched an event gets no dialog
                                            // and no record here, because the event screen opened
                                            // by checkAnswerEvent takes over and match stays 0.
                                            if (e == null) {
                                                match = 1;
                                                msg = GameSpotDialog.this.puzzleItem.getAnswerWrongMsg();
                                                img = GameSpotDialog.this.puzzleItem.getAnswerWrongImg();
                                                title = GameSpotDialog.this.puzzleItem.getAnswerWrongTitle();
                                                boolean wordpack_expand = false;
                                                // Word packs give custom replies for specific inputs
                                                // to this item, and the first pack whose input
                                                // equals the text wins. The text is compared
                                                // untrimmed here, whereas the answer check trims it.
                                                // A pack of type 1 also clears the title, stores
                                                // wordpack_pass and skips the wrong-answer sound.
                                                ArrayList<PuzzleWordPack> wordPackList = StaticVarRestore.gamePlayO.getPuzzle().getWordPacks();
                                                if (wordPackList != null) {
                                                    for (PuzzleWordPack wpk : wordPackList) {
                                                        if (wpk != null && GameSpotDialog.this.puzzleItem.getId() == wpk.getPuzzleItemId()){
                                                            if (answerEdit.getText().toString().equals(wpk.getInput())) {
                                                                msg = wpk.getReply();
                                                                if (wpk.getType().equals("1")) {
                                                                    title = "";
                                                                    wordpack_expand = true;
                                                                    correct = "wordpack_pass";
                                                                }
                                                                break;
                                                            }
                                                        }
                                                    }
                                                }
                                                if (ansWrongDialog != null) {
                                                    ansWrongDialog.cancel();
                                                }
                                                // Built again on each wrong try, with the previous
                                                // one cancelled first so result dialogs do not
                                                // stack.
                                                ansWrongDialog = PuzzleDialog.PuzzleWrongDialog(context, title, msg, img, R.drawable.image_player_think);
                                                ansWrongDialog.show();
                                                if (!wordpack_expand) {
                                                    SoundPlayer.playSound(R.raw.answer_wrong);
                                                }
                                            }
                                        }

                                        // Reached for a correct answer, or a wrong one with no
                                        // matching event. The row is inserted on the click's own
                                        // thread.
                                        if (match > 0) {
                                            ContentValues cv = new ContentValues();
                                            cv.put("puzzle_id", GameSpotDialog.this.puzzleItem.getPuzzleId());
                                            cv.put("puzzle_item_id", GameSpotDialog.this.puzzleItem.getId());
                                            cv.put("guide_id", GameSpotDialog.this.puzzleItem.getGuideId());
                                            cv.put("spot_key_id", GameSpotDialog.this.puzzleItem.getSpotKeyId());
                                            // -1 stands for no user. If userO is empty,
                                            // getUserTokenData is called and userO is checked once
                                            // more before falling back to -1.
                                            long user_id = -1L;
                                            if (StaticVarRestore.userO != null) {
                                                user_id = StaticVarRestore.userO.getUserId();
                                            }else {
                                                CallDBSQLMethod.getUserTokenData(context);
                                                if (StaticVarRestore.userO != null) {
                                                    user_id = StaticVarRestore.userO.getUserId();
                                                }
                                            }
                                            cv.put("user_id", user_id);
                                            // Stores the untrimmed text as typed, even though the
                                            // comparison above used the trimmed form.
                                            cv.put("input_content", answerEdit.getText().toString());
                                            cv.put("correct_or_wrong", correct);
                                            // Local time formatted as year-month-day and
                                            // hours:minutes:seconds; the same pattern is used for
                                            // every record in this class.
                                            SimpleDateFormat dataFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                            String s_curDate = dataFormat.format(new Date());
                                            cv.put("time", s_curDate);
                                            cv.put("type", "answer_input");
                                            cv.put("app_local_token", TextUtils.getAppLocalToken());
                                            CallDBSQLMethod.InsertDataBaseData(context, "puzzle_record_data", cv);
                                            // Only a plain correct answer calls onSend. When no
                                            // event matched, pending puzzle and event records are
                                            // uploaded. When one did, saveEventRecord has already
                                            // started an event upload, and puzzle records wait for
                                            // a later upload.
                                            if (correct.equals("correct")) {
                                                onSend.onSend();
                                                if (e == null) {
                                                    uploadPuzzleRecord(null);
                                                    uploadGuideEventRecord(null);
                                                }
                                            }
                                        }
                                    }
                                }
                            });

                            // requestWindowFeature has to come before setContentView, or the
                            // dialog throws.
                            answerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            answerDialog.setContentView(answerView);
                            // Transparent window background so only the layout's own shape is
                            // visible.
                            answerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            answerDialog.show();
                        }
                    });
                }else {
                    // An item with no answer leaves the answer button with no action.
                    openAnswer.setOnClickListener(null);
                }
            } else if (openAnswer != null) {
                openAnswer.setOnClickListener(null);
            }
        }
    }

    /**
     * Uploads the current puzzle's pending records on a new thread. Rows are first marked with
     * upload -1, then read as one JSON body and posted as a raw string. Only rows marked -1 are
     * deleted, and only when the reply is exactly success. A null body from getPuzzleRecordData is
     * reported as success with no request.
     */
    private void uploadPuzzleRecord(final AfterRecordUpload au){
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Puzzle puzzle = StaticVarRestore.gamePlayO.getPuzzle();
                try {
                    ContentValues cv = new ContentValues();
                    cv.put("upload", -1);
                    // Marks the rows about to be sent, so the delete after a successful reply is
                    // limited to rows with upload -1.
                    CallDBSQLMethod.UpdateDataBaseData(context, cv, "puzzle_record_data", "puzzle_id = " + puzzle.getId());
                    final JSONObject obj = CallDBSQLMethod.getPuzzleRecordData(context,puzzle.getId());
                    if (obj != null) {
                        StringRequest jsonObjectRequest = new StringRequest(Request.Method.POST,"https://api.example/api/puzzle/record/update", new Response.Listener<String>() {

                            @Override
                            public void onResponse(String response) {
                                // Volley delivers replies on the main thread, so the delete runs
                                // on a new thread to keep database work off it.
                                new Thread(new Runnable() {

                                    @Override
                                    public void run() {
                                        boolean allSuccess = false;
                                        // Any reply other than the exact text success leaves the
                                        // rows in place and reports false.
                                        if (response.equals("success")){
                                            allSuccess = true;
                                            Log.i(TAG,"deletePuzzleRecord");
                                            CallDBSQLMethod.clearTableData(context,"puzzle_record_data"," WHERE puzzle_id = " + puzzle.getId() + " AND upload = -1 ");
                                        }
                                        if (au != null) {
                                            au.onUpload(allSuccess);
                                        }
                                    }
                                }).start();

                            }
                        }, new Response.ErrorListener() {

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (au != null) {
                                    au.onUpload(false);
                                }
                            }
                        })
                        {
                            // Sends the JSON text as the raw body of a StringRequest;
                            // String.getBytes uses the platform default charset.
                            @Override
                            public byte[] getBody() throws AuthFailureError {
                                return obj.toString().getBytes();
                            }

                            @Override
                            public String getBodyContentType() {
                                return "application/json";
                            }
                        };
                        MySingleton.getInstance(context).addToRequestQueue(jsonObjectRequest);
                    }else {
                        if (au != null) {
                            au.onUpload(true);
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    if (au != null) {
                        au.onUpload(false);
                    }
                }
            }
        }).start();

    }

    /**
     * Runs the same mark, send and delete cycle for pending event records, using the field
     * context. Success needs the JSON reply's RtnCode to equal S; anything else keeps the rows and
     * reports false.
     */
    private void uploadGuideEventRecord(final AfterRecordUpload au){
        new Thread(new Runnable() {
            @Override
            public void run() {
                final GamePlayObject gamePlayO = StaticVarRestore.gamePlayO;
                try {
                    ContentValues cv = new ContentValues();
                    cv.put("upload", -1);
                    CallDBSQLMethod.UpdateDataBaseData(context, cv, "guide_event_record_data", null);
                    final JSONObject obj = CallDBSQLMethod.getGuideEventRecordData(context);
                    if (obj != null) {
                        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,"https://api.example/api/guide/event/record/upload", obj, new Response.Listener<JSONObject>() {

                            @Override
                            public void onResponse(JSONObject response) {
                                new Thread(new Runnable() {

                                    @Override
                                    public void run() {
                                        try {
                                            // A reply without RtnCode throws a JSONException,
                                            // which the catch turns into a false result.
                                            if ("S".equals(response.getString("RtnCode"))) {
                                                Log.i(TAG, "deleteGuideEventRecord");
                                                CallDBSQLMethod.clearTableData(context, "guide_event_record_data", " WHERE upload = -1 ");
                                                if (au != null) {
                                                    au.onUpload(true);
                                                }
                                            } else {
                                                if (au != null) {
                                                    au.onUpload(false);
                                                }
                                            }
                                        }catch (Exception e){
                                            e.printStackTrace();
                                            if (au != null) {
                                                au.onUpload(false);
                                            }
                                        }
                                    }
                                }).start();



                            }
                        }, new Response.ErrorListener() {

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (au != null) {
                                    au.onUpload(false);
                                }
                            }
                        });
                        MySingleton.getInstance(context).addToRequestQueue(jsonObjectRequest);
                    }else {
                        if (au != null) {
                            au.onUpload(true);
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    if (au != null) {
                        au.onUpload(false);
                    }
                }
            }
        }).start();

    }

    public void setPuzzleStory(boolean visible){
        puzzleStory.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Drops the previous stage's clue cards so cards do not pile up across calls.
     */
    private void resetStageImageView() {
        stageImgLinear.removeAllViews();
    }

    /**
     * Fills the view for one stage and rebuilds its clue strip. Cards are added in a fixed order:
     * AR, voice, extra link, video, then one per spot image. In puzzle mode the title, question,
     * difficulty and hint button come from the puzzle item for this spot. A stage with video mode
     * 1 also opens its video at once.
     */
    public void setStageInformation(final StagePlayObject stage, View.OnClickListener skipClick, View.OnClickListener enterClick, String buttonStr, boolean preview) {
        mStage = stage;
        onSkipClick = skipClick;
        onEnterClick = enterClick;
        buttonText = buttonStr;
        this.preview = preview;

        // Rebound on each call so the gallery opens for this stage. The cast below needs an
        // Activity context, and a 0,0 transition turns off the animation.
        noteBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(context, ARGalleryActivity.class);
                i.putExtra("spot_key_id", stage.getSpotKeyId());
                i.putExtra("title", context.getString(R.string.puzzle_note));
                i.putExtra("message", context.getString(R.string.no_puzzle_note));
                context.startActivity(i);
                ((Activity)context).overridePendingTransition(0,0);
            }
        });

        resetStageImageView();
        stageName.setText(stage.getStageName());
        String introString = stage.getStageIntro();
        stageIntro.setText(introString);

        // The single spot image card is hidden; spot images go into the strip instead.
        spotImageCard.setVisibility(GONE);

        boolean isPuzzle = "puzzle".equals(StaticVarRestore.gamePlayO.getMode());

        if (isPuzzle) {
            setPuzzleStory(false);
            // When getTmAnswerStatus is true the answer button shows and the solution button and
            // cleared stamp hide; when false it is the reverse.
            if (stage.getTmAnswerStatus()){
                openAnswer.setVisibility(View.VISIBLE);
                checkSolution.setVisibility(View.GONE);
                stageClearStamp.setVisibility(View.GONE);

            }else {
                openAnswer.setVisibility(View.GONE);
                checkSolution.setVisibility(View.VISIBLE);
                stageClearStamp.setVisibility(View.VISIBLE);
            }

            // The item's title and question replace the stage name and intro set above. With no
            // item, the stage's own text stays.
            PuzzleItem item = StaticVarRestore.gamePlayO.getPuzzle().getItemBySpot(stage.getSpotKeyId());
            if (item != null) {
                stageName.setText(item.getTitle());
                // With getIsHtml equal to 1 the question is parsed as HTML in legacy mode; any
                // other value shows the plain question text.
                if (item.getIsHtml() == 1) {
                    stageIntro.setText(HtmlCompat.fromHtml(item.getQuestionHtml(), HtmlCompat.FROM_HTML_MODE_LEGACY));
                }else {
                    stageIntro.setText(item.getQuestion());
                }
                // All five icons are first reset to gray so a previous stage's red icons do not
                // linger, and then the first N turn red, capped at five. For example, difficulty 3
                // gives three red and two gray. A difficulty of 0 or less skips the block and
                // leaves the icons as they were.
                int difficulty = item.getDifficulty();
                if (difficulty > 0) {
                    difficultyIcon1.setImageBitmap(GetRecyclableBitmap.img_catch(context, R.drawable.icon_difficulty_gray));
                    difficultyIcon2.setImageBitmap(GetRecyclableBitmap.img_catch(context, R.drawable.icon_difficulty_gray));
                    difficultyIcon3.setImageBitmap(GetRecyclableBitmap.img_catch(context, R.drawable.icon_difficulty_gray));
                    difficultyIcon4.setImageBitmap(GetRecyclableBitmap.img_catch(context, R.drawable.icon_difficulty_gray));
                    difficultyIcon5.setImageBitmap(GetRecyclableBitmap.img_catch(context, R.drawable.icon_difficulty_gray));

                    if (difficulty >= 5) {
                        difficultyIcon1.setImageBitmap(GetRecyclableBitmap.img_catch(context, R.drawable.icon_difficulty_red));
                        difficultyIcon2.setImageBitmap(GetRecyclableBitmap.img_catch(context, R.drawable.icon_difficulty_red));
                        difficultyIcon3.setImageBitmap(GetRecyclableBitmap.img_catch(context, R.drawable.icon_difficulty_red));
                        difficultyIcon4.setImageBitmap(GetRecyclableBitmap.img_catch(context, R.drawable.icon_difficulty_red));
                        difficultyIcon5.setImageBitmap(GetRecyclableBitmap.img_catch(context, R.drawable.icon_difficulty_red));
                    }else if (difficulty >= 4) {
                        difficultyIcon1.setImageBitmap(GetRecyclableBitmap.img_catch(context, R.drawable.icon_difficulty_red));
                        difficultyIcon2.setImageBitmap(GetRecyclableBitmap.img_catch(context, R.drawable.icon_difficulty_red));
                        difficultyIcon3.setImageBitmap(GetRecyclableBitmap.img_catch(context, R.drawable.icon_difficulty_red));
                        difficultyIcon4.setImageBitmap(GetRecyclableBitmap.img_catch(context, R.drawable.icon_difficulty_red));
                    }else if (difficulty >= 3) {
                        difficultyIcon1.setImageBitmap(GetRecyclableBitmap.img_catch(context, R.drawable.icon_difficulty_red));
                        difficultyIcon2.setImageBitmap(GetRecyclableBitmap.img_catch(context, R.drawable.icon_difficulty_red));
                        difficultyIcon3.setImageBitmap(GetRecyclableBitmap.img_catch(context, R.drawable.icon_difficulty_red));
                    }else if (difficulty >= 2) {
                        difficultyIcon1.setImageBitmap(GetRecyclableBitmap.img_catch(context, R.drawable.icon_difficulty_red));
                        difficultyIcon2.setImageBitmap(GetRecyclableBitmap.img_catch(context, R.drawable.icon_difficulty_red));
                    }else if (difficulty >= 1) {
                        difficultyIcon1.setImageBitmap(GetRecyclableBitmap.img_catch(context, R.drawable.icon_difficulty_red));
                    }
                }
            }
        }


        // Card sizes: 60 by 80 dp for the AR and voice cards and 80 dp squares for the others,
        // with 5 dp side margins, a 1 dp stroke and 8 dp corners, all converted to pixels for this
        // screen.
        int linearPixels = (int) BitmapUtils.convertDpToPixel(context, 60);
        int previewPixels = (int) BitmapUtils.convertDpToPixel(context, 80);
        int lrPixels = (int) BitmapUtils.convertDpToPixel(context, 5);
        int strokeWidth = (int) BitmapUtils.convertDpToPixel(context, 1);
        int corner = (int) BitmapUtils.convertDpToPixel(context, 8);


        // Brings a new stage's intro back to the top after the text has changed.
        stageIntroScroll.scrollTo(0, 0);

        boolean stageVoiceCheck = stage.getStageVoiceCheck();
        // A negative count is treated as zero. Each image URI is built from its index as the file
        // name, so a count of 3 yields the names 0, 1 and 2.
        int imgCount = stage.getSpotImageCount();
        if (imgCount < 0) imgCount = 0;
        ArrayList<String> urlArray = new ArrayList<>();
        boolean hasImage = false;
        if (imgCount > 0 ) {
            hasImage = true;
        }
        for (int i = 0; i < imgCount; i++) {
            urlArray.add(stage.getStageImageUriByFileName(Integer.toString(i)).toString());
        }
        // One array shared by every image click so the pager can page through all of the stage's
        // images.
        String[] fUrlArray = new String[urlArray.size()];
        urlArray.toArray(fUrlArray);


        //AR按鈕
        if (stage.getStageRecognitionCheck()) {
            // The AR card counts toward hasImage, and tapping it runs the caller's enterClick.
            View arBtn = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_hint_item, null);
            arBtn.setLayoutParams(new FrameLayout.LayoutParams(linearPixels, previewPixels));
            MaterialCardView cardView = new MaterialCardView(context);
            LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(linearPixels, previewPixels);
            l.setMargins(lrPixels, 0, lrPixels, 0);
            cardView.setLayoutParams(l);
            cardView.setCardElevation(0);
            cardView.setElevation(0);
            cardView.setStrokeWidth(strokeWidth);
            cardView.setStrokeColor(ContextCompat.getColor(context, R.color.gray7));


            cardView.setRadius(corner);
            cardView.addView(arBtn);
            stageImgLinear.addView(cardView);
            hasImage = true;
            ((ImageView) arBtn.findViewById(R.id.image)).setImageBitmap(GetRecyclableBitmap.img_catch(context, R.drawable.button_clue_ar_normal));
            ((TextView) arBtn.findViewById(R.id.title)).setText(R.string.ar_clue);
            arBtn.setOnClickListener(enterClick);
        }
        //語音按鈕
        if (stageVoiceCheck) {

            // The voice card, like the extra link card below, leaves hasImage unchanged, so on
            // their own these cards do not replace the no-hint view with the strip.
            View voiceBtn = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_hint_item, null);
            voiceBtn.setLayoutParams(new FrameLayout.LayoutParams(linearPixels, previewPixels));
            MaterialCardView cardView = new MaterialCardView(context);
            LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(linearPixels, previewPixels);
            l.setMargins(lrPixels, 0, lrPixels, 0);
            cardView.setLayoutParams(l);
            cardView.setCardElevation(0);
            cardView.setElevation(0);
            cardView.setRadius(corner);
            cardView.setStrokeWidth(strokeWidth);
            cardView.setStrokeColor(ContextCompat.getColor(context, R.color.gray7));
            cardView.addView(voiceBtn);
            stageImgLinear.addView(cardView);
            ((ImageView) voiceBtn.findViewById(R.id.image)).setImageBitmap(GetRecyclableBitmap.img_catch(context, R.drawable.button_clue_voice_normal));
            ((TextView) voiceBtn.findViewById(R.id.title)).setText(R.string.voice_clue);

            // Opens a sound dialog fragment for the stage; the context has to be an
            // AppCompatActivity for the cast to work.
            voiceBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    soundPlayDialogFragment = SoundPlayDialogFragment.newInstance(stage);
                    soundPlayDialogFragment.show((((AppCompatActivity)context)).getSupportFragmentManager(), "sound_play_dialog_fragment");

                }
            });
        }
        //其他連結
        final String spotExtraId = stage.getSpotExtraLink();
        // Shown only for a non-empty extra link id, which is passed unchanged to the web view
        // screen under spot_video_id.
        if (spotExtraId != null && spotExtraId.length() > 0) {
            View youtubeContentView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_hint_mystery, null);
            youtubeContentView.setLayoutParams(new FrameLayout.LayoutParams(previewPixels, previewPixels));
            MaterialCardView cardView = new MaterialCardView(context);
            LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(previewPixels, previewPixels);
            l.setMargins(lrPixels, 0, lrPixels, 0);
            cardView.setLayoutParams(l);
            cardView.setCardElevation(0);
            cardView.setElevation(0);
            cardView.setRadius(corner);
            cardView.setStrokeWidth(strokeWidth);
            cardView.setStrokeColor(ContextCompat.getColor(context, R.color.gray7));
            cardView.addView(youtubeContentView);
            stageImgLinear.addView(cardView);
            ImageView localImage = (ImageView) youtubeContentView.findViewById(R.id.previewImage);
            View markImage = youtubeContentView.findViewById(R.id.markImage);
            // A loaded preview image also shows the mark overlay. With no preview, a default image
            // is loaded through Glide and the mark is hidden.
            Bitmap previewBitmap = GetRecyclableBitmap.img_catch(context,stage.getSpotExtraLinkImage());
            if (previewBitmap != null) {
                localImage.setImageBitmap(previewBitmap);
                markImage.setVisibility(VISIBLE);
            }else {
                Glide.with(context).load(R.drawable.image_clue_link_default).dontAnimate().into(localImage);
                markImage.setVisibility(GONE);
            }
            localImage.setFocusable(false);
            localImage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(context, WebViewActivity.class);
                    i.putExtra("spot_video_id", spotExtraId);
                    i.putExtra("title", context.getString(R.string.extra_hint));
                    i.putExtra("short_toolbar",true);
                    context.startActivity(i);
                }
            });
        }
        //影片連結
        boolean playVideo = stage.getSpotVideoMode() == 1;
        // For video mode 1, playVideo is passed as use_landscape on every open, and the video also
        // opens right away while the stage is being bound.
        if (stage.getVideoId()!=null && stage.getVideoId().length() > 0) {
            View youtubeContentView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_game_video, null);
            youtubeContentView.setLayoutParams(new FrameLayout.LayoutParams(previewPixels, previewPixels));
            MaterialCardView cardView = new MaterialCardView(context);
            LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(previewPixels, previewPixels);
            l.setMargins(lrPixels, 0, lrPixels, 0);
            cardView.setLayoutParams(l);
            cardView.setCardElevation(0);
            cardView.setElevation(0);
            cardView.setRadius(corner);
            cardView.setStrokeWidth(strokeWidth);
            cardView.setStrokeColor(ContextCompat.getColor(context, R.color.gray7));
            cardView.addView(youtubeContentView);
            stageImgLinear.addView(cardView);
            hasImage = true;
            ImageView localImage = (ImageView) youtubeContentView.findViewById(R.id.videoPreview);
            Bitmap previewBitmap = GetRecyclableBitmap.img_catch(context,stage.getVideoPreviewImgUri());
            // If the preview image does not load, the card keeps an empty image view but stays
            // clickable.
            if (previewBitmap != null) {
                localImage.setImageBitmap(previewBitmap);
            }
            localImage.setFocusable(false);
            localImage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                   openVideo(playVideo);
                }
            });
            if (playVideo) {
                openVideo(true);
            }
        }
        //景點圖檔
        int serialCount = 0;
        // A fresh list on each call, so image views from the previous stage are no longer tracked
        // for cleanup.
        ivList = new ArrayList<>();
        for (String iUrl :urlArray) {
            MaterialCardView imageCard = new MaterialCardView(context);
            LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(previewPixels, previewPixels);
            l.setMargins(lrPixels, 0, lrPixels, 0);
            imageCard.setLayoutParams(l);
            imageCard.setCardElevation(0);
            imageCard.setElevation(0);
            imageCard.setRadius(corner);
            imageCard.setStrokeWidth(strokeWidth);
            imageCard.setStrokeColor(ContextCompat.getColor(context, R.color.gray7));


            final ImageView localImage = new ImageView(context);
            FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(previewPixels, previewPixels);
            localImage.setLayoutParams(fl);
            localImage.setBackgroundColor(getResources().getColor(R.color.gray7));
            localImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

            hasImage = true;
            // Drops Picasso's cached copy of the URI before loading, so a file changed at the same
            // URI is read again.
            Picasso.with(context).invalidate(Uri.parse(iUrl));
            Picasso.with(context).load(Uri.parse(iUrl)).noFade().into(localImage);

            localImage.setFocusable(false);
            ivList.add(localImage);
            // Each listener keeps its own index, so the third image opens the pager at index 2
            // with all images available.
            final String[] finalFUrlArray = fUrlArray;
            final int serialCountInt = serialCount;
            localImage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, ImagePagerActivity.class);
                    intent.putExtra("type", 0);
                    intent.putExtra("img", finalFUrlArray);
                    intent.putExtra("selected", serialCountInt);
                    // In puzzle mode the pager also gets orientation_reset.
                    if (isPuzzle) {
                        intent.putExtra("orientation_reset", true);
                    }
                    // Reads mStage when tapped, which is the stage from the latest
                    // setStageInformation call.
                    intent.putExtra("spot_key_id",mStage.getSpotKeyId());
                    intent.putExtra("edit_image",true);
                    context.startActivity(intent);
                }
            });
            imageCard.addView(localImage);
            stageImgLinear.addView(imageCard);

            serialCount++;
        }

        // With no counted card the strip is hidden in favour of the no-hint view; otherwise the
        // strip scrolls back to its start and is shown.
        if (!hasImage) {
            hintScroll.setVisibility(GONE);
            noHint.setVisibility(VISIBLE);
        }else {
            hintScroll.scrollTo(0, 0);
            hintScroll.setVisibility(VISIBLE);
            noHint.setVisibility(GONE);
        }

        // The hint button is enabled only in puzzle mode, when getTmAnswerStatus is true and an
        // item exists; outside puzzle mode it is left as it was. While getAnsCount is 0 a warning
        // dialog comes first and confirming records the hint click. With a count above zero the
        // hint opens directly, with no record.
        if ("puzzle".equals(StaticVarRestore.gamePlayO.getMode())) {
            final PuzzleItem puzzleItem = StaticVarRestore.gamePlayO.getPuzzle().getItemBySpot(mStage.getSpotKeyId());



            if (!mStage.getTmAnswerStatus() || puzzleItem == null) {
                hintBtn.setAlpha(0.3f);
                hintBtn.setEnabled(false);
                hintBtn.setOnClickListener(null);
            }else {
                hintBtn.setAlpha(1.0f);
                hintBtn.setEnabled(true);
                hintBtn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (puzzleItem.getAnsCount() > 0) {
                            showPuzzleHint(puzzleItem,false);
                        }else {
                            if (hintDialog != null) {
                                hintDialog.cancel();
                            }
                            hintDialog = PuzzleDialog.DoubleChoiceDialog(context, context.getString(R.string.helpful_tips), context.getString(R.string.puzzle_hint_warning), R.drawable.image_stagetips_warning
                                    , context.getString(R.string.check_hint), R.color.default_dialog_red, new PuzzleDialog.DialogClickMethod() {
                                        @Override
                                        public void dialogOnClick(Dialog d) {
                                            showPuzzleHint(puzzleItem, true);
                                        }
                                    }, context.getString(R.string.think_again), R.color.gray14, null);
                            if (hintDialog != null) hintDialog.show();
                        }
                    }
                });
            }
        }
    }

    /**
     * Opens the video page and logs a video_click row on a new thread. The catch only covers
     * failures while starting the activity or the thread, and shows a network message on the UI
     * thread.
     */
    private void openVideo(final boolean playVideo) {
        try {
            Intent intent = new Intent(context, WebViewActivity.class);
            intent.putExtra("spot_video_id", mStage.getVideoId());
            intent.putExtra("type", "video");
            intent.putExtra("use_landscape", playVideo);
            intent.putExtra("title", context.getString(R.string.play_video));
            context.startActivity(intent);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ContentValues cv = new ContentValues();
                    cv.put("guide_id", StaticVarRestore.gamePlayO.getGameId());
                    cv.put("spot_key_id", mStage.getSpotKeyId());
                    SimpleDateFormat dataFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String s_curDate = dataFormat.format(new Date());
                    cv.put("time", s_curDate);
                    cv.put("type", "video_click");
                    CallDBSQLMethod.InsertDataBaseData(context, "user_behavior_record_data", cv);
                }
            }).start();
        } catch (final Exception e) {
            ((Activity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, R.string.network_message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Calls setAnsCount on the item, shows the hint dialog with the answer, and saves getAnsCount
     * to puzzle_item_data on the calling thread. With record true, an answer_hint_click row is
     * also inserted on a new thread; nothing is uploaded here.
     */
    private void showPuzzleHint(final PuzzleItem puzzleItem, boolean record) {
        puzzleItem.setAnsCount();
        String msg = puzzleItem.getAnswerHintMsg();
        String title = puzzleItem.getAnswerHintTitle();
        String img = puzzleItem.getAnswerHintImg();
        String answer = puzzleItem.getAnswer();

        if (hintDialog != null) {
            hintDialog.cancel();
        }
        hintDialog = PuzzleDialog.PuzzleHintDialog(context, title, msg, img, R.drawable.image_stagetips_default,answer,null,puzzleItem);
        hintDialog.show();

        ContentValues cv = new ContentValues();
        cv.put("answer_count", puzzleItem.getAnsCount());
        CallDBSQLMethod.UpdateDataBaseData(context,cv,"puzzle_item_data", "puzzle_item_id = " + puzzleItem.getId());

        if (record) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ContentValues cv = new ContentValues();
                    cv.put("puzzle_id", puzzleItem.getPuzzleId());
                    cv.put("puzzle_item_id", puzzleItem.getId());
                    cv.put("guide_id", puzzleItem.getGuideId());
                    cv.put("spot_key_id", puzzleItem.getSpotKeyId());
                    long user_id = -1L;
                    if (StaticVarRestore.userO != null) {
                        user_id = StaticVarRestore.userO.getUserId();
                    }else {
                        CallDBSQLMethod.getUserTokenData(context);
                        if (StaticVarRestore.userO != null) {
                            user_id = StaticVarRestore.userO.getUserId();
                        }
                    }
                    cv.put("user_id", user_id);
                    SimpleDateFormat dataFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String s_curDate = dataFormat.format(new Date());
                    cv.put("time", s_curDate);
                    cv.put("type", "answer_hint_click");
                    cv.put("app_local_token", TextUtils.getAppLocalToken());
                    CallDBSQLMethod.InsertDataBaseData(context, "puzzle_record_data", cv);
                }
            }).start();
        }
    }

    /**
     * Stops the player and prepares it again, because a stopped MediaPlayer cannot start until it
     * is prepared. Then it resets the buttons and logs STOP whenever a player exists, even if it
     * was not playing.
     */
    public void checkAndStopVoicePlaying(){
        if (mp != null) {
            mp.stop();
            try {
                mp.prepare();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (pause != null) {
                pause.setVisibility(GONE);
            }
            if (play !=null) {
                play.setVisibility(VISIBLE);
            }
            if (mStage != null) {
                final int spotKeyId = mStage.getSpotKeyId();
                final int guideId = mStage.getGameId();

                new Thread(new Runnable() {
                    public void run() {
                        SimpleDateFormat dataFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String s_curDate = dataFormat.format(new Date());
                        ContentValues cv = new ContentValues();
                        cv.put("guide_id", guideId);
                        cv.put("spot_key_id", spotKeyId);
                        cv.put("type", "STOP");
                        cv.put("time", s_curDate);
                        CallDBSQLMethod.InsertDataBaseData(context, "user_behavior_record_data", cv);
                    }
                }).start();
            }
        }
    }

    /**
     * Releases the player and clears image bitmaps and clue cards. With mp null, later start,
     * updatesb and pause callbacks do nothing.
     */
    public void onGameSpotDialogDestroyed(){
        if (mp != null) {
            mp.stop();
            mp.release();
            mp = null;
        }

        if (ivList != null) {
            for (ImageView iv : ivList) {
                if (iv != null) {
                    iv.setImageBitmap(null);
                }
            }
        }
        if (stageImgLinear != null) {
            stageImgLinear.removeAllViews();
        }
    }

    /**
     * Hands in a player created elsewhere. isPlaying is kept as playerShow, which decides whether
     * the player frame opens on resume.
     */
    public void setMp(MediaPlayer player,boolean isPlaying){
        mp = player;
        playerShow = isPlaying;
    }

    /**
     * Binds the player controls for a stage. If voiceResume is set, the existing mp is reused and
     * the bar, times and buttons are restored from its position. Otherwise a new player is created
     * from the stage's voice URI and auto-plays when isInterruptVoice is false and the auto_play
     * preference, true by default, is on.
     */
    public void initialSpotMediaPlayer(StagePlayObject stage, boolean isInterruptVoice) {
        end = false;
        play = (Button) v.findViewById(R.id.play);
        pause = (Button) v.findViewById(R.id.pause);
        close = v.findViewById(R.id.close);
        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (playerFrame != null) {
                    playerFrame.setVisibility(GONE);
                }
            }
        });
        play.setVisibility(VISIBLE);
        pause.setVisibility(GONE);

        sb = (SeekBar) v.findViewById(R.id.sb);
        sbPressed = false;

        // Returns false so the SeekBar still handles the touch itself; this only tracks whether a
        // finger is down.
        sb.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    sbPressed = true;
                }else if (event.getAction() == MotionEvent.ACTION_UP) {
                    sbPressed = false;
                }
                return false;
            }
        });
        currentTime = (TextView) v.findViewById(R.id.currentTime);
        totalTime = (TextView) v.findViewById(R.id.totalTime);

        mediaName = (TextView) v.findViewById(R.id.mediaName);
        mediaName.setText(stage.getStageName());
        if (voiceResume) {
            voiceResume = false;
            if (mp != null) {
                // Reads the player's live state; when it is already playing, start is posted again
                // below, which restarts the seek bar polling and logs another PLAY row.
                boolean isAlive = mp.isPlaying();
                boolean isPlaying = !isAlive;
                int position = mp.getCurrentPosition();

                play.setOnClickListener(playlis);
                pause.setOnClickListener(pauselis);
                sb.setOnSeekBarChangeListener(sbLis);
                Duration = mp.getDuration();


                sb.setMax(Duration);
                sb.setProgress(position);

                mp.setOnCompletionListener(compLis);
                // Minutes and leftover seconds from milliseconds. For example, 125000 ms gives
                // 02:05, and more than 99 minutes simply prints more digits.
                String time1 = String.format("%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(Duration),
                        TimeUnit.MILLISECONDS.toSeconds(Duration) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(Duration))
                );
                String time2 = String.format("%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(position),
                        TimeUnit.MILLISECONDS.toSeconds(position) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(position))
                );
                currentTime.setText(time2);
                totalTime.setText(time1);

                if (!isPlaying) {
                    handler.post(start);
                    play.setVisibility(GONE);
                    pause.setVisibility(VISIBLE);
                }else {
                    play.setVisibility(VISIBLE);
                    pause.setVisibility(GONE);
                }
                // Opens the player frame only once per setMp call, since the flag is cleared here.
                if (playerShow) {
                    playerShow = false;
                    playerFrame.setVisibility(VISIBLE);
                }
            }
        }else {
            // MediaPlayer.create returns an already prepared player, or null when the source
            // cannot be opened, in which case no listeners are bound.
            mp = MediaPlayer.create(context, Uri.parse(stage.getStageVoiceUri()));

            if (mp != null) {
                play.setOnClickListener(playlis);
                pause.setOnClickListener(pauselis);
                sb.setOnSeekBarChangeListener(sbLis);
                Duration = mp.getDuration();
                sb.setMax(Duration);
                sb.setProgress(0);

                mp.setOnCompletionListener(compLis);

                String time1 = String.format("%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(Duration),
                        TimeUnit.MILLISECONDS.toSeconds(Duration) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(Duration))
                );
                String time2 = String.format("%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(0),
                        TimeUnit.MILLISECONDS.toSeconds(0) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(0))
                );
                currentTime.setText(time2);
                totalTime.setText(time1);

                if (!isInterruptVoice) {
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
                    // Auto-play is skipped when the caller marks the voice as interrupted, and
                    // then the play button stays visible.
                    if (NotificationSettings.getBooleanPreferenceSettings(context, sharedPreferences, "auto_play", true)) {
                        handler.post(start);
                        play.setVisibility(GONE);
                        pause.setVisibility(VISIBLE);
                    }
                }

            }
        }
    }

    /**
     * Starts playback, begins seek bar polling and logs a PLAY row on a new thread. Posted through
     * the handler rather than called, so it runs on the handler's thread.
     */
    Runnable start = new Runnable() {

        @Override
        public void run() {
            if (mp != null) {
                mp.start();
                handler.post(updatesb);
                if (mStage != null) {
                    final int spotKeyId = mStage.getSpotKeyId();
                    final int guideId = mStage.getGameId();

                    new Thread(new Runnable() {
                        public void run() {
                            SimpleDateFormat dataFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            String s_curDate = dataFormat.format(new Date());
                            ContentValues cv = new ContentValues();
                            cv.put("guide_id", guideId);
                            cv.put("spot_key_id", spotKeyId);
                            cv.put("type", "PLAY");
                            cv.put("time", s_curDate);
                            CallDBSQLMethod.InsertDataBaseData(context, "user_behavior_record_data", cv);
                        }
                    }).start();
                }
            }
        }
    };

    /**
     * Polls while the player is playing and stops once it is paused or done, until start posts it
     * again. A pending mPosition is shown for one tick instead of the player's own position.
     */
    Runnable updatesb = new Runnable() {

        @Override
        public void run() {
            if (mp != null) {
                if ((mp.isPlaying())) {
                    // Skipped while the thumb is held or after a drop at the very end, but the
                    // loop keeps running.
                    if (!sbPressed && !end) {
                        if (mPosition >= 0) {
                            sb.setProgress(mPosition);
                            mPosition = -1;
                        }else {
                            mp.getCurrentPosition();
                            sb.setProgress(mp.getCurrentPosition());
                        }
                    }
                    // 300 ms between updates while playing.
                    handler.postDelayed(updatesb, 300);
                }
            }
        }
    };

    private OnClickListener playlis = new OnClickListener() {

        @Override
        public void onClick(View arg0) {
            handler.post(start);
            play.setVisibility(GONE);
            pause.setVisibility(VISIBLE);
        }
    };

    /**
     * Pausing ends the polling loop on its next tick, since isPlaying turns false, and logs a STOP
     * row.
     */
    private OnClickListener pauselis = new OnClickListener() {

        @Override
        public void onClick(View arg0) {
            if (mp != null) {
                mp.pause();
                pause.setVisibility(GONE);
                play.setVisibility(VISIBLE);
                if (mStage != null) {
                    final int spotKeyId = mStage.getSpotKeyId();
                    final int guideId = mStage.getGameId();

                    new Thread(new Runnable() {
                        public void run() {
                            SimpleDateFormat dataFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            String s_curDate = dataFormat.format(new Date());
                            ContentValues cv = new ContentValues();
                            cv.put("guide_id", guideId);
                            cv.put("spot_key_id", spotKeyId);
                            cv.put("type", "STOP");
                            cv.put("time", s_curDate);
                            CallDBSQLMethod.InsertDataBaseData(context, "user_behavior_record_data", cv);
                        }
                    }).start();
                }
            }
        }
    };

    private SeekBar.OnSeekBarChangeListener sbLis = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (mp != null) {
                int progress = seekBar.getProgress();
                Log.e("ReleaseSeekBar",Integer.toString(progress));
                // end is true only when the thumb lands exactly on the duration; with a 180000 ms
                // track, only a drop at 180000 sets it.
                end = progress == mp.getDuration();
                // Lets the next poll show the chosen position before the player reports it.
                mPosition = progress;
                mp.seekTo(seekBar.getProgress());
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        // Runs for user drags and for progress set in code alike, so polling keeps the current
        // time label in step with playback.
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
                String time1 = String.format("%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(progress),
                        TimeUnit.MILLISECONDS.toSeconds(progress) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(progress))
                );
                currentTime.setText(time1);
        }
    };

    /**
     * Rewinds to zero, resets the bar and buttons, clears any pending seek and the end flag, and
     * logs a STOP row.
     */
    private MediaPlayer.OnCompletionListener compLis = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            if (mediaPlayer != null) {
                mediaPlayer.seekTo(0);
                if (sb!=null) {
                    sb.setProgress(0);
                }
                pause.setVisibility(GONE);
                play.setVisibility(VISIBLE);

                mPosition = -1;

                if (end) {
                    end = false;
                }
                if (mStage != null) {
                    final int spotKeyId = mStage.getSpotKeyId();
                    final int guideId = mStage.getGameId();

                    new Thread(new Runnable() {
                        public void run() {
                            SimpleDateFormat dataFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            String s_curDate = dataFormat.format(new Date());
                            ContentValues cv = new ContentValues();
                            cv.put("guide_id", guideId);
                            cv.put("spot_key_id", spotKeyId);
                            cv.put("type", "STOP");
                            cv.put("time", s_curDate);
                            CallDBSQLMethod.InsertDataBaseData(context, "user_behavior_record_data", cv);
                        }
                    }).start();
                }
            }
        }
    };


    /**
     * Finds the event that the typed text triggers for this spot. An event qualifies when a
     * trigger_answer has this spot key and exactly this text, and it has no condition trigger or
     * any one condition trigger with all entries met. The first qualifying unfinished event wins,
     * and otherwise the first finished one is used. The chosen event goes through saveEventRecord
     * before being returned; null means no match.
     */
    private EventObject checkAnswerEvent(int spotKey, String input) {
        GamePlayObject g = StaticVarRestore.gamePlayO;
        EventObject notTmOpen = null;
        EventObject answerEvent = null;

        ArrayList<EventObject> eventList = g.getEventList();
        if (eventList != null) {
            for (EventObject e : eventList) {
                ArrayList<EventTriggerObject> triggerList = e.getEventTriggerList();

                boolean answer = false;
                if (triggerList != null) {
                    for (EventTriggerObject trigger : triggerList) {
                        if (trigger.getType().equals("trigger_answer")) {
                            // Trigger JSON that fails to parse is logged, and that trigger is
                            // skipped.
                            JSONObject obj = trigger.getValueJSONObject();
                            try {
                                String text = obj.getString("text");
                                int spotKeyId = obj.getInt("spot_key_id");
                                if (spotKey == spotKeyId && text.equals(input)) {
                                    answer = true;
                                    break;
                                }
                            }catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                        }
                    }
                }
                if (answer) {
                    // the event fires when it has no condition trigger or one whose conditions all hold
                    boolean trigger = false;
                    // Stays true only if the event has no condition trigger at all, which lets an
                    // answer match alone fire it.
                    boolean noTrigger = true;
                    for (EventTriggerObject t : triggerList) {
                        if (t.getType().equals("condition")) {
                            noTrigger = false;

                            JSONArray jAry = t.getValueJSONArray();
                            boolean allMet = true;
                            for (int i = 0; i < jAry.length(); i++) {
                                boolean triggered = false;
                                try {
                                    JSONObject obj = jAry.getJSONObject(i);
                                    String type = obj.getString("type");
                                    switch (type) {
                                        case "spot":
                                            // A spot entry is met when the before spot is not
                                            // finished and the after spot is showing with
                                            // getTmAnswerStatus false. A value of -1 skips that
                                            // side, and a key missing from the stage list fails
                                            // it. For example, before -1 and after 7 needs spot 7
                                            // showing with status false.
                                            int before = obj.getInt("before");
                                            int after = obj.getInt("after");
                                            ArrayList<StagePlayObject> stList = g.getStageList();
                                            boolean beforeMet = true;
                                            if (before != -1) {
                                                beforeMet = false;
                                                for (StagePlayObject st : stList) {
                                                    if (st.getSpotKeyId() == before) {
                                                        beforeMet = !st.getStageFinish();
                                                        break;
                                                    }
                                                }
                                            }
                                            boolean afterMet = true;
                                            if (after != -1) {
                                                afterMet = false;
                                                for (StagePlayObject st : stList) {
                                                    if (st.getSpotKeyId() == after) {
                                                        afterMet = st.getIsShowing() && (!st.getTmAnswerStatus());
                                                        break;
                                                    }
                                                }
                                            }
                                            triggered = beforeMet && afterMet;
                                            break;
                                        case "event":
                                            // An event entry needs the before event unfinished and
                                            // the after event finished. Ids are compared as
                                            // strings, -1 skips a side, and an unknown id fails
                                            // it.
                                            final String before2 = obj.getString("before");
                                            final String after2 = obj.getString("after");
                                            boolean trigger2 = true;
                                            boolean triggered2 = true;
                                            if (!before2.equals("-1")) {
                                                trigger2 = false;
                                                for (EventObject e2 : eventList) {
                                                    if (e2.getId().equals(before2)) {
                                                        trigger2 = !e2.getIsFinish();
                                                        break;
                                                    }
                                                }
                                            }
                                            if (!after2.equals("-1")) {
                                                triggered2 = false;
                                                for (EventObject e2 : eventList) {
                                                    if (e2.getId().equals(after2)) {
                                                        triggered2 = e2.getIsFinish();
                                                        break;
                                                    }
                                                }
                                            }
                                            triggered = triggered2 && trigger2;
                                            break;
                                    }
                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                }
                                if (!triggered) {
                                    allMet = false;
                                    break;
                                }
                            }
                            // One condition trigger with every entry met is enough; the remaining
                            // triggers are not checked.
                            if (allMet) {
                                trigger = true;
                                break;
                            }
                        }
                    }

                    // An unfinished event ends the search at once, while a finished one is only
                    // kept as a fallback if it is the first found.
                    if (noTrigger || trigger) {
                        if (e.getIsFinish()) {
                            if (notTmOpen == null) {
                                notTmOpen = e;
                            }
                        } else {
                            answerEvent = e;
                            break;
                        }
                    }
                }
            }
        }

        if (answerEvent != null) {
            saveEventRecord(answerEvent);
            return answerEvent;
        }else if (notTmOpen != null) {
            saveEventRecord(notTmOpen);
            return notTmOpen;
        }else {
            return null;
        }
    }

    /**
     * Opens the event screen and vibrates, then marks the event finished in guide_event_data and
     * adds a guide_event_record_data row. It also updates the in-memory event, broadcasts
     * update_bp_count with event 1 and starts an event upload. The database calls run on the
     * caller's thread, which for answers is the click handler.
     */
    private void saveEventRecord(EventObject e) {
        Log.e("Event", "ANSWER_TRIGGER");
        displayEventNotice(e);
        SimpleDateFormat dataFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String s_curDate = dataFormat.format(new Date());
        ContentValues cv = new ContentValues();
        cv.put("time", s_curDate);
        cv.put("is_finish", 1);
        CallDBSQLMethod.UpdateDataBaseData(context, cv,"guide_event_data","id = "+e.getId());
        // -1 stands for no user; unlike the puzzle records, no reload of the token data is tried
        // here.
        long user_id = -1L;
        if (StaticVarRestore.userO != null) {
            user_id = StaticVarRestore.userO.getUserId();
        }
        cv = new ContentValues();
        cv.put("user_id", user_id);
        cv.put("guide_id", e.getGuideId());
        cv.put("event_id", e.getId());
        cv.put("time", s_curDate);
        CallDBSQLMethod.InsertDataBaseData(context, "guide_event_record_data", cv);

        // Updating the in-memory event makes later checkAnswerEvent calls treat it as finished, so
        // it falls back to the finished-event path.
        e.setIsFinish(1);
        e.setTime(s_curDate);

        final Intent intent = new Intent("update_bp_count");
        intent.putExtra("event", 1);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        uploadGuideEventRecord(context,null);
    }

    private void initialVibrate() {
        vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * Opens the event screen and vibrates for 1000 ms. The trigger sound plays only when
     * getShowDialog is true.
     */
    private void displayEventNotice(final EventObject e) {
        Intent intent = new Intent(context, EventPlayActivity.class);
        intent.putExtra("event_id", e.getId());
        context.startActivity(intent);

        // The vibrator service is looked up on first use and then reused.
        if (vib == null) {
            initialVibrate();
        }
        if (vib != null) {
            vib.vibrate(1000);
        }

        if (e.getShowDialog()) {
            SoundPlayer.playSound(R.raw.notification_gps_trigger);
        }
    }

    /**
     * Same mark, send and delete cycle as the single-argument upload, but with the given context;
     * called by saveEventRecord after an answer event is stored.
     */
    private void uploadGuideEventRecord(final Context context, final AfterRecordUpload au){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ContentValues cv = new ContentValues();
                    cv.put("upload", -1);
                    CallDBSQLMethod.UpdateDataBaseData(context, cv, "guide_event_record_data", null);
                    final JSONObject obj = CallDBSQLMethod.getGuideEventRecordData(context);
                    if (obj != null) {
                        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,"https://api.example/api/guide/event/record/upload", obj, new Response.Listener<JSONObject>() {

                            @Override
                            public void onResponse(JSONObject response) {
                                new Thread(new Runnable() {

                                    @Override
                                    public void run() {
                                        try {
                                            // Only RtnCode S deletes the rows marked -1; any other
                                            // code, a missing code or a request error leaves them
                                            // for a later upload.
                                            if ("S".equals(response.getString("RtnCode"))) {
                                                Log.i(TAG, "deleteGuideEventRecord");
                                                CallDBSQLMethod.clearTableData(context, "guide_event_record_data", " WHERE upload = -1 ");
                                                if (au != null) {
                                                    au.onUpload(true);
                                                }
                                            } else {
                                                if (au != null) {
                                                    au.onUpload(false);
                                                }
                                            }
                                        }catch (Exception e){
                                            e.printStackTrace();
                                            if (au != null) {
                                                au.onUpload(false);
                                            }
                                        }
                                    }
                                }).start();



                            }
                        }, new Response.ErrorListener() {

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (au != null) {
                                    au.onUpload(false);
                                }
                            }
                        });
                        MySingleton.getInstance(context).addToRequestQueue(jsonObjectRequest);
                    }else {
                        if (au != null) {
                            au.onUpload(true);
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    if (au != null) {
                        au.onUpload(false);
                    }
                }
            }
        }).start();

    }

    public interface DialogFinishMethod{
        void afterDialogFinish();
    }

    /**
     * Callback for the upload methods. It may run on a background thread or on the main thread,
     * depending on where the attempt ended.
     */
    interface AfterRecordUpload{
        void onUpload(boolean isSuccess);
    }

    /**
     * Plain callback used in setPuzzleAnswer for onSend, onStory, hideKeyboard and hideToolbar;
     * any of the latter three may be null.
     */
    public interface OnAnswerSend{
        void onSend();
    }
}
