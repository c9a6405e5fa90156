/*
 * Shows user comments with a name, date, comment text and a five-star rating, revealing them in
 * pages of 10 instead of all at once. The full list is held in mList, and mListDisplay holds the
 * part shown so far; size counts how many leading entries of mList have been copied across. The
 * three-argument constructor fills the first page, and each batchUpdate call appends the next page
 * and notifies the view. Every count, item and field lookup reads mListDisplay, never mList, so
 * only revealed comments can be shown or queried.
 */
package com.lorrelin.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrelin.R;
import com.lorrelin.bitmap.BitmapUtils;
import com.lorrelin.object.CommentObject;

import java.util.ArrayList;

public class CommentListAdapter extends BaseAdapter {
    public static final String TAG = "ArGameAdapter";

    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<CommentObject> mList;

    /**
     * Holds the revealed prefix of mList in the same order; it is created only by the
     * three-argument constructor.
     */
    public ArrayList<CommentObject> mListDisplay;
    /**
     * Number of mList entries copied into mListDisplay so far; batchUpdate resumes copying from
     * this index.
     */
    int size = 0;
    BatchData batchData;
    public interface BatchData{
        public void onBatch(int index);
    }

    public CommentListAdapter(Context context, ArrayList<CommentObject> list) {
        super();
        mContext = context;
        mList = list;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public CommentListAdapter(Context context, ArrayList<CommentObject> list, BatchData m) {
        super();
        mContext = context;
        mList = list;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        batchData = m;
        mListDisplay = new ArrayList<CommentObject>();
        // Copies at most the first 10 comments; a source list of 4 gives 4 displayed rows and size
        // 4.
        for(CommentObject object: mList){
            if(size < 10) {
                mListDisplay.add(object);
                size++;
            }else{
                break;
            }
        }
    }

    @Override
    public int getCount() {
        return mListDisplay.size();
    }

    @Override
    public Object getItem(int position) {
        return mListDisplay.get(position);
    }

    public int getRating(int position){
        return mListDisplay.get(position).rating;
    }

    public String getUserName(int position){
        return mListDisplay.get(position).userName;
    }

    public String getDate(int position){
        return mListDisplay.get(position).date;
    }

    public String getComment(int position){
        return mListDisplay.get(position).comment;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public boolean isEnabled(int position){
        return false;
    }

    @Override
    public View getView(int position, View convertView,
                        ViewGroup parent) {
        ViewHolder holder = null;
        if(convertView == null) {
            convertView = mInflater.inflate(R.layout.layout_comment_list_item, null);
            holder = new ViewHolder(convertView, mListDisplay.get(position));
            convertView.setTag(holder);
        }else {
            holder = (ViewHolder) convertView.getTag();
        }

        if(holder != null){
            holder.updateView(mListDisplay.get(position), position);
        }
        return convertView;
    }

    // Moves up to 10 more comments into the display list; returns true if a full batch was added
    public boolean batchUpdate() {
        // Copies until size reaches limit or mList runs out. With 25 comments and 10 shown, the
        // first call adds 10 and returns true; the next adds 5, leaves size at 25, below the limit
        // of 30, and returns false. When exactly 10 remain, the call returns true, and the
        // following call adds nothing and returns false.
        int limit = size + 10;
        while(size < limit){

            if(mList.size() > size){

                CommentObject object = mList.get(size);
                mListDisplay.add(object);
                size++;

            }else{

                break;

            }
        }

        notifyDataSetChanged();

        if(size < limit){
            return false;
        }else {
            return true;
        }
    }

    /**
     * Caches a row's views plus the fields of the comment it shows; the rating field is used up as
     * a countdown while the stars are drawn.
     */
    private class ViewHolder {
        View view;
        int rating;
        String userName;
        String date;
        String comment;

        TextView userText;
        TextView dateText;
        TextView commentText;
        ImageView star1;
        ImageView star2;
        ImageView star3;
        ImageView star4;
        ImageView star5;
        LinearLayout basedLinear;
        View commentTopDivider;
        public ViewHolder(View v, CommentObject object) {
            view = v;

            rating = object.rating;
            userName = object.userName;
            date = object.date;
            comment = object.comment;

            userText = (TextView) v.findViewById(R.id.commentUser);
            dateText = (TextView) v.findViewById(R.id.commentDate);
            commentText = (TextView) v.findViewById(R.id.commentComment);

            commentTopDivider = v.findViewById(R.id.commentTopDivider);
            // indexOf matches with equals, so only the first comment in the displayed list has its
            // top divider hidden; every later row shows one.
            if(mListDisplay.indexOf(object) != 0){
                commentTopDivider.setVisibility(View.VISIBLE);
            }else{
                commentTopDivider.setVisibility(View.GONE);
            }

            star1 = (ImageView) v.findViewById(R.id.commentGradeStar1);
            star2 = (ImageView) v.findViewById(R.id.commentGradeStar2);
            star3 = (ImageView) v.findViewById(R.id.commentGradeStar3);
            star4 = (ImageView) v.findViewById(R.id.commentGradeStar4);
            star5 = (ImageView) v.findViewById(R.id.commentGradeStar5);

            userText.setText(userName);
            dateText.setText(date);
            // The comment text is cleared when it is null, empty or contains the marker
            // "null_string"; otherwise it is shown as is.
            if(comment != null) {
                if(comment.length() > 0){
                    if(!comment.contains("null_string")) {
                        commentText.setText(comment);
                    }else{
                        commentText.setText(null);
                    }
                }else{
                    commentText.setText(null);
                }
            }else{
                commentText.setText(null);
            }

            basedLinear = (LinearLayout)v.findViewById(R.id.commentBasedLinear);

            rating = object.rating;
            // Row height is a fixed fraction of the display height, computed once at inflation;
            // for 1920 pixels, 1920 * 7 * 35 / 16 / 100 = 294 pixels.
            int heightPixels = BitmapUtils.getDisplayMetrics(mContext).heightPixels;
            basedLinear.setLayoutParams(new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    heightPixels * 7 * 35 / 16 / 100));
            // Each pass lights the star when the remaining rating is at least 1 and then counts it
            // down; a rating of 3 gives stars one to three filled and four and five empty, 0 or
            // less gives all five empty, and 5 or more gives all five filled.
            for (int i = 0; i < 5; i++) {
                String imageUri;
                if (rating >= 1) {
                    imageUri = "android.resource://com.lorrelin/drawable/star_01";
                } else {
                    imageUri = "android.resource://com.lorrelin/drawable/star_03";
                }
                switch (i) {
                    case 0:
                        setImageBitmapDrawableByUri(star1, imageUri);
                        break;
                    case 1:
                        setImageBitmapDrawableByUri(star2, imageUri);
                        break;
                    case 2:
                        setImageBitmapDrawableByUri(star3, imageUri);
                        break;
                    case 3:
                        setImageBitmapDrawableByUri(star4, imageUri);
                        break;
                    case 4:
                        setImageBitmapDrawableByUri(star5, imageUri);
                        break;
                }
                rating--;
            }
        }

        public void updateView(CommentObject object, int position) {

            rating = object.rating;
            userName = object.userName;
            date = object.date;
            comment = object.comment;

            // The divider is chosen again on rebind because a recycled row can move between the
            // first and a later position.
            if(mListDisplay.indexOf(object) != 0){
                commentTopDivider.setVisibility(View.VISIBLE);
            }else{
                commentTopDivider.setVisibility(View.GONE);
            }

            userText.setText(userName);
            dateText.setText(date);
            if(comment != null) {
                if(comment.length() > 0){
                    if(!comment.contains("null_string")) {
                        commentText.setText(comment);
                    }else{
                        commentText.setText(null);
                    }
                }else{
                    commentText.setText(null);
                }
            }else{
                commentText.setText(null);
            }



            for (int i = 0; i < 5; i++) {
                String imageUri;
                if (rating >= 1) {
                    imageUri = "android.resource://com.lorrelin/drawable/star_01";
                } else {
                    imageUri = "android.resource://com.lorrelin/drawable/star_03";
                }
                switch (i) {
                    case 0:
                        setImageBitmapDrawableByUri(star1, imageUri);
                        break;
                    case 1:
                        setImageBitmapDrawableByUri(star2, imageUri);
                        break;
                    case 2:
                        setImageBitmapDrawableByUri(star3, imageUri);
                        break;
                    case 3:
                        setImageBitmapDrawableByUri(star4, imageUri);
                        break;
                    case 4:
                        setImageBitmapDrawableByUri(star5, imageUri);
                        break;
                }
                rating--;
            }
        }

        private void setImageBitmapDrawableByUri(ImageView iv, String uri) {
            BitmapUtils.setBitmapDrawableByUri(iv, mContext, uri);
        }
    }
}
