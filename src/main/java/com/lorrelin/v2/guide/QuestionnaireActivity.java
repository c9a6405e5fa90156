/*
 * Runs a survey as a paged form. It loads a stored survey record by the id passed in the intent,
 * parses the record's JSON into Quest and Option objects, and shows an intro page followed by one
 * page per question. The navigation buttons call updatePageUI, which tears down and rebuilds the
 * answer widgets for the chosen page from those objects, so answers live in the model rather than
 * in the views. Text watchers and check listeners write each edit straight back into the current
 * Quest or Option and decide again whether the next button may be enabled. On the last page the
 * next button asks for confirmation. A background thread then builds one JSON answer record,
 * inserts it into a local database table and reports back through SubmitListener.
 */
package com.lorrelin.v2.guide;

import android.app.Dialog;
import android.content.ContentValues;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.lorrelin.R;
import com.lorrelin.bitmap.BitmapUtils;
import com.lorrelin.dialog.SystemDialog;
import com.lorrelin.object.SurveyObject;
import com.lorrelin.parent.ImmersiveActivity;
import com.lorrelin.sqlite.CallDBSQLMethod;
import com.lorrelin.thread.ServerUpdateStageVisitCountThread;
import com.lorrelin.utility.StaticVarRestore;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * showProgressDialog, closeProgressDialog and hideSoftKeyboard are not defined here and are
 * reached through ImmersiveActivity. They cover the submit progress and closing the keyboard when
 * an option's text box hides.
 */
public class QuestionnaireActivity extends ImmersiveActivity {
    final String TAG = "QuestionnaireActivity";
    Toolbar mToolbar;
    TextView toolbarTitle;
    TextView pageIndex, titleText, contentText, remarkText;
    EditText textFeedback, textFeedbackParagraph;
    View startBtn, buttonBar, formerBtn, nextBtn;
    TextView nextBtnText;

    RadioGroup singleList;
    LinearLayout multipleList;

    Dialog noticeDialog;

    SurveyObject surveyObject;
    /**
     * Questions in JSON order; page i (for i of 1 or more) shows questList.get(i - 1). It stays
     * null when the survey record has no data string.
     */
    ArrayList<Quest> questList;
    /**
     * Page currently shown, with 0 being the intro page; only updatePageUI assigns it, as its
     * final step.
     */
    int currentIndex = 0;
    /**
     * Index of the last page, equal to the number of questions, so with 3 questions the pages run
     * from 0 to 3. It is set only after every question has parsed, so on a first load that fails
     * it stays 0.
     */
    int maxIndex = 0;

    /**
     * Each holds the watcher attached to its field for the page now shown. It is kept so it can be
     * detached before the field is reused for another question.
     */
    TextWatcher textWatcher, textWatcherParagraph;

    /**
     * Values of a quest's "type" key in the survey JSON; updatePageUI and submitData switch on
     * them. Note pages only show text, and a type not listed here gets no answer widget and no
     * answer entry.
     */
    final String TYPE_NOTE = "Note";
    final String TYPE_TEXT = "Text";
    final String TYPE_PARAGRAPH = "Paragraph";
    final String TYPE_CHECKBOX = "CheckBox";
    /**
     * Worker started by submitData; each confirmed submit replaces it with a new thread.
     */
    Thread submitData;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_questionnaire);
        // Views must be bound before updatePageUI runs; loadData itself touches no views.
        initialViews();
        loadData();
        // loadData finishes the activity when no survey could be loaded
        if (surveyObject == null) {
            return;
        }
        // Every visit to the survey starts on the intro page.
        updatePageUI(0);
    }



    @Override
    protected void onPause() {
        super.onPause();

        // The upload worker is shared through StaticVarRestore and created here on first need. On
        // every pause it is asked to send an update for the cached user id.
        if (StaticVarRestore.recordUploadService == null)
            StaticVarRestore.recordUploadService = new ServerUpdateStageVisitCountThread(QuestionnaireActivity.this);
        if (StaticVarRestore.recordUploadService != null) {
            StaticVarRestore.recordUploadService.startOnPauseUpdateThread(StaticVarRestore.tempUserId);
        }

    }

    @Override
    public boolean onSupportNavigateUp() {
        // ask before leaving the survey
        if(noticeDialog!=null)
            noticeDialog.dismiss();
        // Any earlier dialog is dismissed first so that noticeDialog holds only one. In this
        // two-button dialog the no button is passed null as its action, and the yes button
        // finishes the activity without saving answers.
        noticeDialog = SystemDialog.getDefaultDialogForm2(QuestionnaireActivity.this, getString(R.string.warning_title),
                getString(R.string.survey_leave_warning), getString(R.string.no), null,
                getString(R.string.yes), R.color.default_dialog_red, new SystemDialog.SystemDialogMethod() {
                    @Override
                    public void systemDialogOnClick() {
                        finish();
                    }
                });
        noticeDialog.show();

        return super.onSupportNavigateUp();
    }

    /**
     * Binds the views and wires the three navigation buttons. Each button only moves within
     * 0..maxIndex, and on the last page the next button becomes the submit action.
     */
    private void initialViews() {
        // ToolBar
        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.blue));
        mToolbar.setTitle("");
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The up arrow is drawn as a cancel icon; pressing it goes through onSupportNavigateUp and
        // its leave warning.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.image_cancel);
        toolbarTitle = findViewById(R.id.toolbar_title);
        toolbarTitle.setText(R.string.questionnaire);
        pageIndex = findViewById(R.id.pageIndex);
        titleText = findViewById(R.id.title);
        contentText = findViewById(R.id.description);
        remarkText = findViewById(R.id.remark);
        textFeedback = findViewById(R.id.textFeedback);
        textFeedbackParagraph = findViewById(R.id.textFeedbackParagraph);
        // While the multi-line answer has focus, the parent is asked not to intercept touches, so
        // drags scroll the text inside the field rather than the surrounding layout. An
        // ACTION_SCROLL event hands interception back and is consumed. Returning false otherwise
        // leaves the normal EditText handling in place.
        textFeedbackParagraph.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (textFeedbackParagraph.hasFocus()) {
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                    if ((motionEvent.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_SCROLL) {
                        view.getParent().requestDisallowInterceptTouchEvent(false);
                        return true;
                    }
                }
                return false;
            }
        });
        startBtn = findViewById(R.id.startBtn);
        startBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This button is only visible on page 0. With no questions maxIndex is 0, so the
                // click does nothing.
                if(currentIndex+1 <= maxIndex)
                {
                    updatePageUI(currentIndex+1);
                }
            }
        });
        buttonBar = findViewById(R.id.buttonBar);
        formerBtn = findViewById(R.id.formerBtn);
        formerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Never moves below the intro page.
                if(currentIndex-1 >= 0)
                {
                    updatePageUI(currentIndex-1);
                }
            }
        });
        nextBtn = findViewById(R.id.nextBtn);
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On the last page (currentIndex == maxIndex) there is no further page, so the
                // click opens the submit confirmation instead.
                if(currentIndex+1 <= maxIndex)
                {
                    updatePageUI(currentIndex+1);
                }
                else //last question: confirm and save the answers
                {
                    //show warning dialog
                    submit();
                }
            }
        });
        nextBtnText = findViewById(R.id.nextBtnText);
        singleList = findViewById(R.id.singleList);
        multipleList = findViewById(R.id.multipleList);
    }

    /**
     * Shows page i. First every question-specific widget is hidden and the dynamic rows are
     * removed; then the branch for page 0, or for the question's type, fills in only what it
     * needs. Dynamic widgets are rebuilt on every visit and preloaded from the stored textValue
     * and selection, so moving back and forth keeps the answers.
     */
    private void updatePageUI(int i) {

        textFeedback.setVisibility(View.GONE);
        textFeedbackParagraph.setVisibility(View.GONE);
        singleList.setVisibility(View.GONE);
        singleList.removeAllViews();
        multipleList.setVisibility(View.GONE);
        multipleList.removeAllViews();
        remarkText.setVisibility(View.GONE);

        // Survey Start Page Content
        if (i == 0) {
            titleText.setText(surveyObject.getName());
            contentText.setText(surveyObject.getContent());

            startBtn.setVisibility(View.VISIBLE);
            buttonBar.setVisibility(View.GONE);
        }
        // Quest Page Content
        else {
            titleText.setText(surveyObject.getName());
            // Page numbers run one ahead of list positions because page 0 is the intro.
            Quest quest = questList.get(i-1);

            // Default for pages whose branch does not set the button: a required question starts
            // with next disabled until its branch checks the stored answer.
            nextBtn.setEnabled(quest.isNecessary != 1);
            switch (quest.type)
            {
                case TYPE_NOTE: {
                    //quest title & content
                    titleText.setText(quest.name);
                    contentText.setText(quest.content);
                    nextBtn.setEnabled(true);
                    break;
                }
                case TYPE_TEXT: {

                    //quest title
                    contentText.setText(quest.name);
                    // The old watcher still refers to the previous question. Detaching it before
                    // setText keeps the new question's text from being written into that
                    // question's textValue.
                    if(textWatcher != null)
                    {
                        textFeedback.removeTextChangedListener(textWatcher);
                        textWatcher = null;
                    }
                    // setText runs while no watcher is attached, so loading the stored value does
                    // not count as an edit.
                    textFeedback.setText(quest.textValue);
                    textFeedback.setSingleLine(true);
                    textFeedback.setVisibility(View.VISIBLE);


                    if(quest.isNecessary == 1)
                    {
                        String necessary = getString(R.string.answer_necessary);
                        remarkText.setText("("+necessary+")");
                        remarkText.setVisibility(View.VISIBLE);

                        // Reflects an answer entered earlier when the page is revisited; an empty
                        // or null value keeps next disabled.
                        if(quest.textValue != null && quest.textValue.length() > 0)
                        {
                            nextBtn.setEnabled(true);
                        }
                        else
                        {
                            nextBtn.setEnabled(false);
                        }
                    }

                    // Captures this page's quest. Every edit stores the full text and, for a
                    // required question, enables next only while the text is non-empty.
                    textWatcher = new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            if(editable != null) {
                                quest.setTextValue(editable.toString());

                                if (quest.isNecessary == 1) {
                                    if(editable.toString().length()>0)
                                    {
                                        nextBtn.setEnabled(true);
                                    }
                                    else
                                    {
                                        nextBtn.setEnabled(false);
                                    }
                                }
                            }
                        }
                    };
                    textFeedback.addTextChangedListener(textWatcher);
                    break;
                }
                case TYPE_PARAGRAPH:{
                    //quest title
                    contentText.setText(quest.name);
                    // Same detach-before-setText order as the Text branch, applied to the
                    // multi-line field and its own watcher.
                    if(textWatcherParagraph != null)
                    {
                        textFeedbackParagraph.removeTextChangedListener(textWatcherParagraph);
                        textWatcherParagraph = null;
                    }
                    textFeedbackParagraph.setText(quest.textValue);
                    textFeedbackParagraph.setSingleLine(false);
                    textFeedbackParagraph.setVisibility(View.VISIBLE);
                    if(quest.isNecessary == 1)
                    {
                        String necessary = getString(R.string.answer_necessary);
                        remarkText.setText("("+necessary+")");
                        remarkText.setVisibility(View.VISIBLE);
                        if(quest.textValue != null && quest.textValue.length() > 0)
                        {
                            nextBtn.setEnabled(true);
                        }
                        else
                        {
                            nextBtn.setEnabled(false);
                        }
                    }

                    // Mirrors the Text watcher for the paragraph field, storing into the same
                    // quest.textValue.
                    textWatcherParagraph = new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            if(editable != null) {
                                quest.setTextValue(editable.toString());

                                if (quest.isNecessary == 1) {
                                    if(editable.toString().length()>0)
                                    {
                                        nextBtn.setEnabled(true);
                                    }
                                    else
                                    {
                                        nextBtn.setEnabled(false);
                                    }
                                }
                            }
                        }
                    };
                    textFeedbackParagraph.addTextChangedListener(textWatcherParagraph);
                    break;
                }
                case TYPE_CHECKBOX:{
                    //title
                    contentText.setText(quest.name);

                    // A maxChoice of exactly 1 uses a RadioGroup, so the group itself unchecks the
                    // previous choice. Any other value, including 0 when max_choice is absent,
                    // uses independent checkboxes.
                    if(quest.maxChoice == 1)
                    {
                        //single-choice (radiobutton group)
                        singleList.clearCheck();
                        for (Option o : quest.options) {
                            RadioButton radioButton = new RadioButton(this);
                            radioButton.setText(o.name);
                            radioButton.setTextSize(18.0f);
                            radioButton.setTextColor(ContextCompat.getColor(QuestionnaireActivity.this, R.color.gray14));
                            // The RadioGroup tracks its buttons by view id, so each option's id
                            // serves as the button id.
                            radioButton.setId(o.id);
                            radioButton.setButtonDrawable(R.drawable.radiobutton_style);
                            radioButton.setPadding((int) BitmapUtils.convertDpToPixel(this, 15), (int) BitmapUtils.convertDpToPixel(this, 5), 0, (int) BitmapUtils.convertDpToPixel(this, 5));
                            radioButton.setLayoutParams(new RadioGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                            singleList.addView(radioButton);

                            final TextInputVisibilityListener fTextInputVisibilityListener;
                            // An option flagged with can_input_text gets a hidden text box placed
                            // right after its button; the box is shown while the option is
                            // selected.
                            if(o.canInputText == 1)
                            {
                                EditText editText = new EditText(this);
                                editText.setId(o.id);
                                editText.setSingleLine(true);
                                editText.setBackgroundResource(R.drawable.image_bg_textinputbox);
                                editText.setGravity(Gravity.TOP);
                                editText.setHint(R.string.content_input);
                                int padding = (int) BitmapUtils.convertDpToPixel(this,10);
                                editText.setPadding(padding, padding, padding, padding);
                                editText.setTextSize(18.0f);
                                RadioGroup.LayoutParams LP = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);
                                LP.setMargins((int) BitmapUtils.convertDpToPixel(this,5), (int) BitmapUtils.convertDpToPixel(this,5)
                                                , (int) BitmapUtils.convertDpToPixel(this,5), (int) BitmapUtils.convertDpToPixel(this,5));
                                editText.setLayoutParams(LP);
                                editText.setVisibility(View.GONE);
                                // Stores the typed text on the option itself, so it is kept
                                // whether or not the box is visible.
                                editText.addTextChangedListener(new TextWatcher() {
                                    @Override
                                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                    }

                                    @Override
                                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                                    }

                                    @Override
                                    public void afterTextChanged(Editable editable) {
                                        if (editable != null) {
                                            o.setTextValue(editable.toString());
                                        }
                                    }
                                });
                                singleList.addView(editText);

                                // Shows and focuses the box when its option is chosen. When the
                                // option is unchecked it hides the box, drops focus and closes the
                                // keyboard.
                                fTextInputVisibilityListener = new TextInputVisibilityListener() {
                                    @Override
                                    public void onTextVisibilityChanged(boolean b) {
                                        if(b)
                                        {
                                            editText.setVisibility(View.VISIBLE);
                                            editText.requestFocus();
                                        }
                                        else
                                        {
                                            editText.setVisibility(View.GONE);
                                            editText.clearFocus();
                                            hideSoftKeyboard();
                                        }
                                    }
                                };
                                // Filled after the watcher is attached, so the stored text is
                                // written back to the option unchanged.
                                editText.setText(o.textValue);
                            }
                            else
                            {
                                fTextInputVisibilityListener = null;
                            }
                            // When another button in the group is checked, the group unchecks this
                            // one and this listener runs with false. That hides its text box and
                            // clears the option's selection. For a required question it then
                            // checks again whether some option is selected.
                            radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                                    if(fTextInputVisibilityListener != null)
                                        fTextInputVisibilityListener.onTextVisibilityChanged(b);
                                    o.setSelection(b);

                                    if (quest.isNecessary == 1) {
                                        if (checkOptionsValid(quest)) {
                                            nextBtn.setEnabled(true);
                                        } else {
                                            nextBtn.setEnabled(false);
                                        }
                                    }
                                }
                            });
                            // Set after the listener is attached, so a restored selection also
                            // reveals its text box and updates the next button.
                            radioButton.setChecked(o.selection);
                        }
                        singleList.setVisibility(View.VISIBLE);

                        // A required single-choice question shows the remark and enables next only
                        // when an option is already selected.
                        if(quest.isNecessary == 1) {
                            String necessary = getString(R.string.answer_necessary);
                            remarkText.setText("(" + necessary + ")");
                            remarkText.setVisibility(View.VISIBLE);

                            if(checkOptionsValid(quest))
                            {
                                nextBtn.setEnabled(true);
                            }
                            else
                            {
                                nextBtn.setEnabled(false);
                            }
                        }

                    }
                    else
                    {
                        //multi-choice (checkbox group)
                        for (Option o : quest.options) {
                            // Multi-choice rows go into the plain LinearLayout; the text-box
                            // mechanism matches the single-choice branch.
                            CheckBox checkBox = new CheckBox(this);
                            checkBox.setText(o.name);
                            checkBox.setTextSize(18.0f);
                            checkBox.setTextColor(ContextCompat.getColor(QuestionnaireActivity.this, R.color.gray14));
                            checkBox.setId(o.id);
                            checkBox.setButtonDrawable(R.drawable.checkbox_style);
                            checkBox.setPadding((int) BitmapUtils.convertDpToPixel(this, 15), (int) BitmapUtils.convertDpToPixel(this, 5), 0, (int) BitmapUtils.convertDpToPixel(this, 5));
                            checkBox.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                            multipleList.addView(checkBox);

                            final TextInputVisibilityListener fTextInputVisibilityListener;
                            if(o.canInputText == 1)
                            {
                                EditText editText = new EditText(this);
                                editText.setId(o.id);
                                editText.setSingleLine(true);
                                editText.setBackgroundResource(R.drawable.image_bg_textinputbox);
                                editText.setGravity(Gravity.TOP);
                                editText.setHint(R.string.content_input);
                                int padding = (int) BitmapUtils.convertDpToPixel(this,10);
                                editText.setPadding(padding, padding, padding, padding);
                                editText.setTextSize(18.0f);
                                LinearLayout.LayoutParams LP = new LinearLayout.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);
                                LP.setMargins((int) BitmapUtils.convertDpToPixel(this,5), (int) BitmapUtils.convertDpToPixel(this,5)
                                        , (int) BitmapUtils.convertDpToPixel(this,5), (int) BitmapUtils.convertDpToPixel(this,5));
                                editText.setLayoutParams(LP);
                                editText.setVisibility(View.GONE);
                                editText.addTextChangedListener(new TextWatcher() {
                                    @Override
                                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                    }

                                    @Override
                                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                                    }

                                    @Override
                                    public void afterTextChanged(Editable editable) {
                                        if (editable != null) {
                                            o.setTextValue(editable.toString());
                                        }
                                    }
                                });
                                multipleList.addView(editText);

                                fTextInputVisibilityListener = new TextInputVisibilityListener() {
                                    @Override
                                    public void onTextVisibilityChanged(boolean selected) {
                                        if(selected)
                                        {
                                            editText.setVisibility(View.VISIBLE);
                                            editText.requestFocus();
                                        }
                                        else
                                        {
                                            editText.setVisibility(View.GONE);
                                            editText.clearFocus();
                                            hideSoftKeyboard();
                                        }
                                    }
                                };
                                editText.setText(o.textValue);
                            }
                            else
                            {
                                fTextInputVisibilityListener = null;
                            }

                            //skip the max choice limit while the saved selection is restored by setChecked
                            multiInitial = false;
                            // After the saved state is applied, checking a box when maxChoice > 0
                            // is refused if the count of already-selected options has reached
                            // maxChoice. For example, with maxChoice 2 and two boxes selected, a
                            // third click unchecks that box again. The count is taken before
                            // o.setSelection(b), so the box being checked is not included.
                            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                                    if(multiInitial && b && quest.maxChoice > 0 && checkOptionsMaxChoice(quest) == false)
                                    {
                                        //limit this choice
                                        compoundButton.setChecked(false);
                                        o.setSelection(false);
                                        return;
                                    }
                                    if(fTextInputVisibilityListener != null)
                                        fTextInputVisibilityListener.onTextVisibilityChanged(b);
                                    o.setSelection(b);

                                    // Unlike the single-choice branch, this runs for optional
                                    // questions too; checkOptionsValid returns true for them.
                                    if (checkOptionsValid(quest)) {
                                        nextBtn.setEnabled(true);
                                    } else {
                                        nextBtn.setEnabled(false);
                                    }
                                }
                            });
                            checkBox.setChecked(o.selection);
                            // Turns the limit back on for user clicks once this box's saved state
                            // has been applied.
                            multiInitial = true;
                        }
                        multipleList.setVisibility(View.VISIBLE);

                        // Builds a remark such as "(<answer_necessary>, <amount_answer_1> 3
                        // <amount_answer_2>)" for a required question limited to 3 choices. An
                        // optional question with no limit gets only the multi_answer text in
                        // parentheses.
                        String necessary = "";
                        if(quest.isNecessary == 1) {
                            necessary = getString(R.string.answer_necessary)+", ";

                            if(checkOptionsValid(quest))
                            {
                                nextBtn.setEnabled(true);
                            }
                            else
                            {
                                nextBtn.setEnabled(false);
                            }
                        }

                        String maxChoice = "";
                        if(quest.maxChoice > 0)
                        {
                            maxChoice = getString(R.string.amount_answer_1)+" "+quest.maxChoice+" "+getString(R.string.amount_answer_2);
                        }
                        else
                        {
                            maxChoice = getString(R.string.multi_answer);
                        }

                        String remark = necessary + maxChoice;

                        remarkText.setText("(" + remark + ")");
                        remarkText.setVisibility(View.VISIBLE);
                    }
                    break;
                }
            }

            startBtn.setVisibility(View.GONE);
            buttonBar.setVisibility(View.VISIBLE);
        }

        // The last question's page labels next as finish. With 3 questions that is page 3, shown
        // as "4/4".
        if((i+1) > maxIndex)
        {
            nextBtnText.setText(R.string.finish_survey);
        }
        else
        {
            nextBtnText.setText(R.string.next_quest);
        }
        pageIndex.setText((i+1)+"/"+(maxIndex+1));
        // Updated last, so the click handlers step from the page just drawn.
        currentIndex = i;
    }

    /**
     * Returns true when the question is optional or at least one of its options is selected. It
     * returns false for a null question, and for a required question whose options are null or all
     * unselected.
     */
    private boolean checkOptionsValid(Quest q)
    {
        boolean isValid = false;
        if(q != null)
        {
            if(q.isNecessary == 0)
            {
                isValid = true;
            }
            else
            {
                if(q.options != null)
                {
                    for(Option o:q.options)
                    {
                        if(o.selection)
                        {
                            isValid = true;
                            break;
                        }
                    }
                }
            }
        }

        return isValid;
    }

    /**
     * Gate for the max-choice check in the multi-choice listener: false while updatePageUI
     * restores a saved selection, true otherwise.
     */
    boolean multiInitial = false;
    /**
     * Returns true while another option may still be selected, and false once the number of
     * selected options is at least maxChoice. A maxChoice of 0 or less leaves the limit at 0, so
     * any count fails; the caller only asks when maxChoice is positive. A null question counts as
     * having room left.
     */
    private boolean checkOptionsMaxChoice(Quest q)
    {
        boolean isValid = true;
        if(q != null)
        {
            int maxChoice = 0;
            if(q.maxChoice > 0)
            {
                maxChoice = q.maxChoice;
            }

            int num = 0;
            if(q.options != null)
            {
                for(Option o:q.options)
                {
                    if(o.selection)
                    {
                        num++;
                    }
                }
            }

            if(num >= maxChoice)
            {
                isValid = false;
            }
        }
        return isValid;
    }

    /**
     * Asks for confirmation; on yes it shows a progress dialog and stores the answers. Success
     * shows the survey_submit_message toast and closes the survey. Failure shows the network
     * message and keeps the page open, so the user can confirm again.
     */
    private void submit() {

        //show warning dialog
        if(noticeDialog!=null)
            noticeDialog.dismiss();
        noticeDialog = SystemDialog.getDefaultDialogForm1(QuestionnaireActivity.this, getString(R.string.helpful_tips),
                getString(R.string.survey_finish_warning), getString(R.string.yes),
                R.color.blue, new SystemDialog.SystemDialogMethod() {
                    @Override
                    public void systemDialogOnClick() {
                       showProgressDialog();
                        // onSubmit arrives on the worker thread, so the toast and finish are
                        // posted to the UI thread.
                        submitData(new SubmitListener() {
                            @Override
                            public void onSubmit(final boolean isSuccess) {
                                closeProgressDialog();
                                QuestionnaireActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(isSuccess)
                                        {
                                            Toast.makeText(getApplicationContext(), R.string.survey_submit_message, Toast.LENGTH_LONG).show();
                                            finish();
                                        }
                                        else
                                        {
                                            Toast.makeText(getApplicationContext(), R.string.network_message, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                            }
                        });
                    }
                }, getString(R.string.no), null);
        noticeDialog.show();
    }


    /**
     * Builds one JSON answer record off the main thread and inserts it into the local
     * survey_answer_data table. The listener is called from that worker thread.
     */
    private void submitData(final SubmitListener listener)
    {
        submitData = new Thread(new Runnable() {
            @Override
            public void run() {
                long userId = StaticVarRestore.tempUserId;
                // A user id of 0 or less means none is cached yet. The id is read again from
                // StaticVarRestore after the token data has been loaded from the database.
                if(userId <= 0)
                {
                    //load the user id from the local database
                    CallDBSQLMethod.getUserTokenData(QuestionnaireActivity.this);
                    userId = StaticVarRestore.tempUserId;
                }

                //get now time str
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date date = new Date();
                String now = sdf.format(date);

                try {
                    JSONObject object = new JSONObject();
                    object.put("survey_id", surveyObject.getId());
                    object.put("guide_id", surveyObject.getGuideId());
                    object.put("user_id", userId);
                    object.put("time", now);

                    JSONArray quests = new JSONArray();

                    // Text and Paragraph questions give one entry each, even when empty. A
                    // CheckBox question gives one entry per selected option, carrying that
                    // option's typed text, which is empty when none was typed. Note questions and
                    // unknown types give no entry.
                    for(Quest q : questList)
                    {
                        switch (q.type)
                        {
                            case TYPE_TEXT:{
                                JSONObject obj = new JSONObject();
                                obj.put("quest_id", q.id);
                                obj.put("value", q.textValue);
                                quests.put(obj);
                                break;
                            }
                            case TYPE_PARAGRAPH:{
                                JSONObject obj = new JSONObject();
                                obj.put("quest_id", q.id);
                                obj.put("value", q.textValue);
                                quests.put(obj);
                                break;
                            }
                            case TYPE_CHECKBOX:{
                                for (Option o : q.options) {
                                    if (o.selection) {
                                        JSONObject obj = new JSONObject();
                                        obj.put("quest_id", q.id);
                                        obj.put("quest_option_id", o.id);
                                        obj.put("value", o.textValue);
                                        quests.put(obj);
                                    }
                                }
                                break;
                            }
                        }
                    }
                    object.put("quests", quests);

                    ContentValues values = new ContentValues();
                    values.put("data", object.toString());
                    CallDBSQLMethod.InsertDataBaseData(QuestionnaireActivity.this, "survey_answer_data", values);

                    // Success is reported once the insert call returns; only a JSON error reports
                    // failure.
                    if(listener != null)
                        listener.onSubmit(true);
                } catch (JSONException e) {
                    e.printStackTrace();
                    if(listener != null)
                        listener.onSubmit(false);
                }
            }
        });
        submitData.start();
    }

    /**
     * Reads the survey id from the intent, loads the stored record and parses its JSON data into
     * the name, the content and the question list. The activity finishes when the id is missing
     * (default -1) or no record is found; surveyObject is then null and onCreate stops.
     */
    private void loadData()
    {
        //get surveyId from Intent
        int id = getIntent().getIntExtra("id", -1);
        if(id < 0)
        {
            finish();
            return;
        }

        //get data from Database
        surveyObject = CallDBSQLMethod.getSurveyData(QuestionnaireActivity.this, id);
        if(surveyObject == null)
        {
            finish();
            return;
        }

        String data = surveyObject.getData();
        // With no data string the question list stays null and maxIndex stays 0, so only the intro
        // page is usable.
        if(data != null)
        {
            //parse JSONString to SurveyObject
            try {
                // Expected shape: id, name, content and a quests array. Each quest needs id, name,
                // content, type, is_necessary, order and an options array, while max_choice is
                // optional. A missing required key throws and ends parsing.
                JSONObject object = new JSONObject(data);

               int surveyId = object.getInt("id");
               String title = object.getString("name");
               String description = object.getString("content");
               surveyObject.setName(title);
                surveyObject.setContent(description);
               questList = new ArrayList<>();

               JSONArray questArr = object.getJSONArray("quests");
               for(int i=0; i<questArr.length(); i++)
               {
                   JSONObject qObj = questArr.getJSONObject(i);

                   int questId = qObj.getInt("id");
                   String qTitle = qObj.getString("name");
                   String qContent = qObj.getString("content");
                   String qType = qObj.getString("type"); //Note, CheckBox, Text, Paragraph
                   int maxChoice = 0;
                   // Any failure reading max_choice leaves 0, which the UI treats as no choice
                   // limit.
                   try {
                       maxChoice = qObj.getInt("max_choice");
                   }catch (Exception e){}
                   int necessary = qObj.getInt("is_necessary");
                   int order = qObj.getInt("order");

                   Quest quest = new Quest(questId, surveyId, qTitle, qContent, qType, maxChoice, necessary, order);

                   ArrayList<Option> options = new ArrayList<>();
                   JSONArray optionArr = qObj.getJSONArray("options");
                   if(optionArr != null && optionArr.length() > 0) {
                       for (int j = 0; j < optionArr.length(); j++) {
                           JSONObject oObj = optionArr.getJSONObject(j);
                           int optionId = oObj.getInt("id");
                           String oName = oObj.getString("name");
                           int canInputText = oObj.getInt("can_input_text");

                           // Options keep their JSON order, and each one starts unselected with
                           // empty text.
                           options.add(new Option(optionId, questId, surveyId, oName, canInputText));
                       }
                   }
                   quest.setOptions(options);
                   questList.add(quest);
               }
               // Reached only when every question has parsed. On a JSON error, questions already
               // added stay in the list, but maxIndex keeps its earlier value.
               maxIndex = questList.size();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Lets an option's check listener show or hide the text box created with it; it is null for
     * options without a box.
     */
    interface TextInputVisibilityListener
    {
        void onTextVisibilityChanged(boolean isVisibility);
    }

    /**
     * Called once per confirmed submit, from the worker thread; true after the answer record has
     * been inserted.
     */
    interface SubmitListener
    {
        void onSubmit(boolean isSuccess);
    }

    /**
     * One parsed question plus its answer state. textValue holds the typed answer for Text and
     * Paragraph questions and starts empty, and options holds the choices used by CheckBox
     * questions. An isNecessary value of 1 marks the question as required.
     */
    class Quest
    {
        private int id, surveyId;
        private String name, content;
        private String type; //Note, CheckBox, Text, Paragraph
        private int maxChoice;
        private int isNecessary;
        private int order;
        private ArrayList<Option> options;
        private String textValue;

        Quest(int id, int surveyId, String name, String content, String type, int maxChoice, int isNecessary, int order)
        {
            this.id = id;
            this.surveyId = surveyId;
            this.name = name;
            this.content = content;
            this.type = type;
            this.maxChoice = maxChoice;
            this.isNecessary = isNecessary;
            this.order = order;

            textValue = "";
        }
        public void setOptions(ArrayList<Option> options){
            this.options = options;
        }
        public void  setTextValue(String value){
            this.textValue = value;
        }
    }
    /**
     * One choice of a question. selection and textValue carry the user's answer and survive page
     * changes, because the widgets are rebuilt from them.
     */
    class Option
    {
        private int id, questId, surveyId;
        private String name;
        private int canInputText; //1:true, 0:false
        private String textValue;
        private boolean selection = false;

        Option(int id, int questId, int surveyId, String name, int canInput)
        {
            this.id = id;
            this.questId = questId;
            this.surveyId = surveyId;
            this.name = name;
            this.canInputText = canInput;

            textValue = "";
        }
        public void  setTextValue(String value){
            this.textValue = value;
        }
        public void setSelection(boolean selection) {
            this.selection = selection;
        }
    }
}
