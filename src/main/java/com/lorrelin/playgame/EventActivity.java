/*
 * Shows the finished events of the current game, newest first, and a detail panel for one event.
 * loadEventData reads the events from StaticVarRestore.gamePlayO and picks list mode or
 * direct-detail mode depending on whether the launching intent carries an event_id.
 * showEventObject fills the detail overlay, links it to the image pager and to EventPlayActivity,
 * and marks an unread event as read in memory, in the database and in the list colours. backAction
 * uses the viewEvent field and the overlay's visibility to decide whether back closes the overlay
 * or the activity.
 */
package com.lorrelin.playgame;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.lorrelin.R;
import com.lorrelin.bitmap.BitmapUtils;
import com.lorrelin.bitmap.ImagePagerActivity;
import com.lorrelin.object.EventObject;
import com.lorrelin.object.GamePlayObject;
import com.lorrelin.parent.ImmersiveActivity;
import com.lorrelin.sqlite.CallDBSQLMethod;
import com.lorrelin.utility.StaticVarRestore;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class EventActivity extends ImmersiveActivity {

    RelativeLayout basedRelative;
    RelativeLayout basedFrame;

    Toolbar mToolbar;
    TextView toolbarTitle;

    ListView eventListView;
    EventAdapter eventAdapter;

    View noEventView;

    View eventInfoView;

    View eventInfoDisplay;
    ImageView eventInfoImage;
    TextView eventInfoName;
    TextView eventInfoTime;
    TextView eventInfoContent;

    GamePlayObject mGame;
    /**
     * Non-null only when the intent's event_id matched an event; in that case back closes the
     * activity instead of returning to a list.
     */
    EventObject viewEvent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_event);

        initBackground();
        loadEventData();
    }

    @Override
    public boolean onSupportNavigateUp() {
        backAction();
        return super.onSupportNavigateUp();
    }

    @Override
    public void onBackPressed() {
        // The super call is omitted so that backAction alone decides between closing the detail
        // overlay and finishing.
        backAction();
    }

    private void backAction() {
        // In direct-detail mode there is no list behind the overlay, so back finishes.
        if(viewEvent != null) {
            finish();
        } else {
            if(eventInfoView.getVisibility() == View.VISIBLE) {
                eventInfoView.setVisibility(View.GONE);
                toolbarTitle.setText(R.string.puzzle_event);
            } else {
                finish();
            }
        }
    }

    private void initBackground() {
        basedRelative = (RelativeLayout) findViewById(R.id.basedRelative);
        basedFrame = (RelativeLayout) findViewById(R.id.basedFrame);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        mToolbar.getContext().setTheme(R.style.ToolbarTheme);
        mToolbar.setTitle("");
        toolbarTitle = (TextView) mToolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(R.string.puzzle_event);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        eventListView = (ListView) findViewById(R.id.eventListView);

        noEventView = findViewById(R.id.noEventView);

        eventInfoView = findViewById(R.id.eventInfoView);

        eventInfoDisplay = findViewById(R.id.eventInfoDisplay);
        eventInfoImage = (ImageView) findViewById(R.id.eventInfoImage);
        eventInfoName = (TextView) findViewById(R.id.eventInfoName);
        eventInfoTime = (TextView) findViewById(R.id.eventInfoTime);
        eventInfoContent = (TextView) findViewById(R.id.eventInfoContent);

        //set image view size
        BitmapUtils.getGridItemSize(this);
        int space = (int) BitmapUtils.convertDpToPixel(this, 40);
        // Java precedence computes space * 3 / 4 first. For example, if space is 120 px, 120 * 3 /
        // 4 = 90, and a screenWidth of 1080 gives an image height of 990.
        int imageHeight = StaticVarRestore.screenWidth - space * 3 / 4;
        FrameLayout.LayoutParams imageViewLayoutParam = (FrameLayout.LayoutParams) eventInfoImage.getLayoutParams();
        imageViewLayoutParam.height = imageHeight;
    }

    private void loadEventData() {
        String viewEventId = null;
        // Cleared before the scan so that only a match found in this load sets it.
        viewEvent = null;
        if(getIntent() != null && getIntent().hasExtra("event_id")) {
            viewEventId = getIntent().getStringExtra("event_id");
        }

        mGame = StaticVarRestore.gamePlayO;
        // Without the shared game object the method returns early and leaves the views as the
        // layout defines them.
        if(mGame == null)
            return;

        ArrayList<EventObject> eventObjectList = new ArrayList<EventObject>();
        if(mGame.getEventList() != null) {
            for (EventObject actItem : mGame.getEventList()) {
                // Only finished events are listed, but the id match below checks every event, so a
                // direct link can open an unfinished one.
                if (actItem.getIsFinish()) {
                    eventObjectList.add(actItem);
                }

                // With no event_id, viewEventId is null, equals returns false, and nothing is
                // matched.
                if(actItem.getId().equals(viewEventId)) {
                    viewEvent = actItem;
                }
            }
        }

        //sort
        Collections.sort(eventObjectList,new Comparator<EventObject>() {
            public int compare(EventObject o1, EventObject o2) {
                try {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date dateFirst = dateFormat.parse(o1.getTime());
                    Date dateSecond = dateFormat.parse(o2.getTime());
                    int compare = dateSecond.compareTo(dateFirst);
                    return compare;
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                return 0;
            }
        });

        // No event_id means list mode; an event_id means detail mode, and an unknown id shows the
        // empty view.
        if(viewEventId == null) {
            if (eventObjectList.size() > 0) {
                eventAdapter = new EventAdapter(this, eventObjectList);
                eventListView.setAdapter(eventAdapter);
                eventListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        EventObject viewObject = eventAdapter.getItem(position);
                        showEventObject(viewObject);
                    }
                });

                eventListView.setVisibility(View.VISIBLE);
                noEventView.setVisibility(View.GONE);
            } else {
                eventListView.setVisibility(View.GONE);
                noEventView.setVisibility(View.VISIBLE);
            }
        } else {
            if (viewEvent != null) {
                showEventObject(viewEvent);
            } else {
                eventListView.setVisibility(View.GONE);
                noEventView.setVisibility(View.VISIBLE);
            }
        }
    }

    class EventAdapter extends BaseAdapter {
        private Context mContext;
        private LayoutInflater inflator;
        List<EventObject> displayList;
        ArrayList<EventObject> originalList;

        /**
         * Binds EventObject rows to view_guide_event_list. displayList is the sorted list passed
         * in, so item positions match the sort order.
         */
        EventAdapter(Context context, List<EventObject> itemList) {
            mContext = context;
            inflator = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            displayList = itemList;
            originalList = new ArrayList<EventObject>();
            originalList.addAll(itemList);

        }

        @Override
        public int getCount() {
            return displayList.size();
        }

        @Override
        public EventObject getItem(int position) {
            return displayList.get(position);
        }

        @Override
        public long getItemId(int position){
            return position;
        }

        /**
         * Swaps both lists; the caller has to call notifyDataSetChanged for the rows to redraw.
         */
        public void setList(ArrayList<EventObject> itemList) {
            displayList = itemList;
            originalList = new ArrayList<EventObject>();
            originalList.addAll(itemList);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            MainListHolder holder;
            // The view holder is created only for newly inflated rows; recycled rows reuse the
            // holder stored in their tag.
            if (convertView == null) {
                holder = new MainListHolder();

                convertView = inflator.inflate(R.layout.view_guide_event_list, null);

                holder.image = (ImageView) convertView.findViewById(R.id.image);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.time = (TextView) convertView.findViewById(R.id.time);
                holder.basedFrame = convertView.findViewById(R.id.basedFrame);
                convertView.setTag(holder);
            } else {
                holder = (MainListHolder)convertView.getTag();
            }

            // Events with no image path load a bundled default image through Picasso.
            if(displayList.get(position).getImageFilepath() != null) {
                Picasso.with(mContext).load(displayList.get(position).getImageFilepath()).noFade().into(holder.image);
            } else {
                Picasso.with(mContext).load(R.drawable.image_event_list_default).noFade().into(holder.image);
            }
            holder.name.setText(displayList.get(position).getName());
            holder.time.setText(displayList.get(position).getTime());
            // Read events get a white background and unread ones the comm_new colour;
            // showEventObject refreshes this after marking an event read.
            if(displayList.get(position).getReadStatus()) {
                holder.basedFrame.setBackgroundColor(ContextCompat.getColor(mContext, R.color.white));
            } else {
                holder.basedFrame.setBackgroundColor(ContextCompat.getColor(mContext, R.color.comm_new));
            }

            return convertView;
        }

        class MainListHolder {
            private ImageView image;
            private TextView name;
            private TextView time;
            private View basedFrame;
        }
    }

    /**
     * Used by both list taps and direct links; the detail overlay covers the list until backAction
     * hides it.
     */
    private void showEventObject(final EventObject eventObject) {
        toolbarTitle.setText(R.string.event_information);
        if(eventObject.getImageFilepath() != null) {
            Glide.with(this).load(eventObject.getImageFilepath()).into(eventInfoImage);
            eventInfoImage.setVisibility(View.VISIBLE);
        } else {
            eventInfoImage.setVisibility(View.GONE);
        }
        // Opens the image pager with a one-element array holding this event's image, with type 0
        // and selected 0.
        eventInfoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EventActivity.this, ImagePagerActivity.class);
                intent.putExtra("type", 0);
                intent.putExtra("img", (new String[]{eventObject.getImageFilepath().toString()}));
                intent.putExtra("selected", 0);
                startActivity(intent);
            }
        });
        eventInfoName.setText(eventObject.getName());
        eventInfoTime.setText(eventObject.getTime());
        eventInfoContent.setText(eventObject.getContent());
        // Tapping the detail panel starts EventPlayActivity for this event and passes
        // event_notice_skip as true.
        eventInfoDisplay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EventActivity.this, EventPlayActivity.class);
                intent.putExtra("event_id", eventObject.getId());
                intent.putExtra("event_notice_skip", true);
                startActivity(intent);
            }
        });

        eventInfoView.setVisibility(View.VISIBLE);

        // Runs only for unread events, so viewing an event again writes nothing. The status is set
        // on the shown object and on the object that gamePlayO returns for the same id.
        if(!eventObject.getReadStatus()) {
            eventObject.setReadStatus(1);
            StaticVarRestore.gamePlayO.getEventById(eventObject.getId()).setReadStatus(1);

            //update db
            ContentValues whereValues = new ContentValues();
            whereValues.put("read_status", 1);
            // The row is matched by a condition built by joining the id text into the string, for
            // example id 7 gives "id = 7".
            String attendCondition = "id = "+eventObject.getId() ;
            CallDBSQLMethod.UpdateDataBaseData(this, whereValues, "guide_event_data", attendCondition);

            // The adapter is null in direct-detail mode; in list mode this refresh redraws the row
            // with its read colour.
            if(eventAdapter != null) {
                eventAdapter.notifyDataSetChanged();
            }
        }
    }
}
