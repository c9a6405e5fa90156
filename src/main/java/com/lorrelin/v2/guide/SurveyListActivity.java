/*
 * Lists the surveys for the guide named by the guide_id extra and opens the one the user taps.
 * loadData gets the rows from CallDBSQLMethod, fills each SurveyObject's name, content, type and
 * url from its JSON data string, then binds them to a ListView through SurveyAdapter. openSurvey
 * routes by type to the questionnaire screen or a web view. When exactly one survey exists, it
 * opens at once and this screen closes.
 */
package com.lorrelin.v2.guide;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.lorrelin.R;
import com.lorrelin.bitmap.GetRecyclableBitmap;
import com.lorrelin.object.SurveyObject;
import com.lorrelin.parent.ImmersiveActivity;
import com.lorrelin.sqlite.CallDBSQLMethod;
import com.lorrelin.thread.ServerUpdateStageVisitCountThread;
import com.lorrelin.utility.StaticVarRestore;
import com.lorrelin.web.WebViewActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SurveyListActivity extends ImmersiveActivity {

    private static final String TAG = SurveyListActivity.class.getSimpleName();

    Toolbar mToolbar;
    TextView toolbarTitle;

    ListView surveyListView;

    /**
     * Shared with the adapter, which displays this same list, so ListView positions index it
     * directly.
     */
    ArrayList<SurveyObject> surveyList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_survey_list);

        initialViews();
        loadData();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The upload service sits in a static holder, so it is created on the first pause and
        // reused afterwards; each pause starts its update for the stored user id.
        if(StaticVarRestore.recordUploadService == null) StaticVarRestore.recordUploadService = new ServerUpdateStageVisitCountThread(this);
        if(StaticVarRestore.recordUploadService != null) StaticVarRestore.recordUploadService.startOnPauseUpdateThread(StaticVarRestore.tempUserId);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return super.onSupportNavigateUp();
    }

    private void initialViews(){
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.blue));
        mToolbar.setTitle("");
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.image_cancel);

        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbarTitle.setText(R.string.questionnaire);

        surveyListView = (ListView) findViewById(R.id.surveyListView);
    }

    private void loadData(){
        int guideId = getIntent().getIntExtra("guide_id", -1);
        // A missing extra yields -1, so any negative id closes the screen.
        if(guideId < 0) {
            finish();
            return;
        }

        surveyList = CallDBSQLMethod.getSurveyListData(this, guideId);
        // Null data closes the screen; an empty list stays open with no rows.
        if(surveyList == null){
            finish();
            return;
        }

        for(SurveyObject object : surveyList){
            String jsonData = object.getData();

            if(jsonData != null) {
                try {
                    JSONObject obj = new JSONObject(jsonData);
                    // getString throws if any key is missing, and all four reads come before the
                    // setters, so an entry is updated fully or not at all; the error is printed
                    // and the loop moves on.
                    String name = obj.getString("name");
                    String content = obj.getString("content");
                    String type = obj.getString("type");
                    String url = obj.getString("url");

                    object.setName(name);
                    object.setContent(content);
                    object.setType(type);
                    object.setUrl(url);
                } catch(JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        SurveyAdapter adapter = new SurveyAdapter(surveyList);
        surveyListView.setAdapter(adapter);
        surveyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // The click position maps one to one onto surveyList, since the adapter shows that
                // list in order.
                openSurvey(position);
            }
        });

        // A single survey is opened directly
        if(surveyList != null && surveyList.size() == 1) {
            // Finishing right after starting the survey takes this list out of the back stack, so
            // leaving the survey skips it.
            openSurvey(0);
            finish();
        }
    }

    private void openSurvey(int position){
        SurveyObject object = surveyList.get(position);

        if(object != null){
            // The literal comes first, so a null type, as after a failed parse, matches neither
            // branch and the tap does nothing; other types are ignored too.
            if("Custom".equals(object.getType())){
                Intent intent = new Intent(this, QuestionnaireActivity.class);
                intent.putExtra("id", object.getId());
                startActivity(intent);
            } else if("Url".equals(object.getType())) {
                // A missing target activity is caught and ignored, leaving the list on screen.
                try {
                    Intent intent = new Intent(this, WebViewActivity.class);
                    // The survey URL is passed under the spot_video_id key, alongside back_handle
                    // false and the questionnaire title.
                    intent.putExtra("spot_video_id", object.getUrl());
                    intent.putExtra("back_handle", false);
                    intent.putExtra("title", getString(R.string.questionnaire));
                    startActivity(intent);
                } catch (ActivityNotFoundException ae) {
                }
            }
        }
    }

    class SurveyAdapter extends BaseAdapter {

        private LayoutInflater inflator = (LayoutInflater) SurveyListActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ArrayList<SurveyObject> originalList;
        List<SurveyObject> displayList;

        SurveyAdapter(List<SurveyObject> itemList) {
            this.displayList = itemList;
            // originalList is a separate copy taken here, while displayList is the caller's list
            // itself.
            this.originalList = new ArrayList<>();
            this.originalList.addAll(itemList);
        }

        @Override
        public int getCount() {
            return displayList.size();
        }

        @Override
        public SurveyObject getItem(int position) {
            return displayList.get(position);
        }

        /**
         * Replaces the shown list and retakes the copy like the constructor; it does not notify
         * the ListView itself.
         */
        public void setList(ArrayList<SurveyObject> itemList) {
            this.displayList = itemList;
            this.originalList = new ArrayList<>();
            this.originalList.addAll(itemList);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View modifiedRow = convertView;
            MainListHolder holder;

            // Rows are inflated only when no recycled view is offered; the holder keeps the three
            // child lookups in the row's tag for reuse.
            if (modifiedRow == null) {
                holder = new MainListHolder();
                modifiedRow = inflator.inflate(R.layout.view_survey_list, null);

                holder.name = (TextView) modifiedRow.findViewById(R.id.name);
                holder.iconTitle = (ImageView) modifiedRow.findViewById(R.id.iconTitle);
                holder.iconArrow = (ImageView) modifiedRow.findViewById(R.id.iconArrow);

                modifiedRow.setTag(holder);
            } else {
                holder = (MainListHolder) modifiedRow.getTag();
            }

            // Bound on every call, recycled or new, so a reused row never keeps the previous
            // survey's name.
            holder.name.setText(displayList.get(position).getName());
            holder.iconTitle.setImageBitmap(GetRecyclableBitmap.img_catch(SurveyListActivity.this, R.drawable.icon_title));
            holder.iconArrow.setImageBitmap(GetRecyclableBitmap.img_catch(SurveyListActivity.this, R.drawable.icon_arrow_right_grey));

            return modifiedRow;
        }

        class MainListHolder {
            TextView name;
            ImageView iconTitle;
            ImageView iconArrow;
        }
    }
}
