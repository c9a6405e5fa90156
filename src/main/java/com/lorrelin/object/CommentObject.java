/*
 * Holds a user's rating and comment for a guide, with optional reply fields. The change flag
 * records whether setComment or setRating altered the values. parseToJSON outputs only the comment
 * and rating, under guide_comment_content and guide_comment_rank.
 */
package com.lorrelin.object;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentObject {

    /**
     * Package-private and only ever set to true; clearObject does not reset it.
     */
    boolean change = false;
    public int rating;
    public String comment, date, userName, userImage, replyName, replyDate, replyComment;
    public long userId;

    public CommentObject(){
        comment = "";
        rating = 0;
    }

    /**
     * Dates containing a hyphen keep the text before the first space, so "a-b c" becomes "a-b";
     * any other value, or null, becomes "-". Reply fields stay null here.
     */
    public CommentObject(int newRating, String newComment, String newDate, long newUserId, String newUserName, String newUserImage){
        this.rating = newRating;
        this.comment = newComment;
        if(newDate != null) {
            if(newDate.contains("-")) {
                this.date = newDate.split(" ")[0];
            }
            else {
                this.date = "-";
            }
        }
        else {
            this.date = "-";
        }
        this.userId = newUserId;
        this.userName = newUserName;
        this.userImage = newUserImage;
    }

    public CommentObject(int newRating, String newComment, String newDate, long newUserId, String newUserName, String newUserImage,
                         String newReplyName, String newReplyDate, String newReplyComment) {
        this.rating = newRating;
        this.comment = newComment;
        if(newDate != null) {
            if(newDate.contains("-")) {
                this.date = newDate.split(" ")[0];
            }
            else {
                this.date = "-";
            }
        }
        else {
            this.date = "-";
        }
        this.userId = newUserId;
        this.userName = newUserName;
        this.userImage = newUserImage;
        this.replyName = newReplyName;
        if(newReplyDate != null) {
            if(newReplyDate.contains("-")) {
                this.replyDate = newReplyDate.split(" ")[0];
            }
            else {
                this.replyDate = "-";
            }
        }
        else {
            this.replyDate = "-";
        }
        this.replyComment = newReplyComment;
    }

    public void setChange(){
        this.change = true;
    }

    public boolean getChange(){
        return this.change;
    }

    /**
     * Marks a change by comparing the raw argument with the current text: null to "x" and "x" to
     * null both mark it, while null to null does not. A null argument is stored as "", so a
     * current "" with a null argument also marks a change.
     */
    public void setComment(String newComment) {
        if(this.comment == null) {
            if(newComment != null){
                setChange();
            }
        }
        else if(!this.comment.equals(newComment)){
            setChange();
        }
        if (newComment != null) {
            this.comment = newComment;
        } else {
            this.comment = "";
        }
    }

    public void setRating(int newRating) {
        if(this.rating != newRating) setChange();
        this.rating = newRating;
    }

    /**
     * Resets only comment and rating; the change flag, date, user and reply fields keep their
     * values.
     */
    public void clearObject(){
        comment = "";
        rating = 0;
    }

    public JSONObject parseToJSON(){
        JSONObject json = new JSONObject();
        try {
            // This replaces a null comment in the object itself, not just in the output.
            if(comment == null){
                comment = "";
            }
            json.put("guide_comment_content", comment);
            json.put("guide_comment_rank", rating);
        } catch (JSONException e) {
            Log.e("Comment Object Error", "JSON Object Exception");
        }
        return json;
    }

}
