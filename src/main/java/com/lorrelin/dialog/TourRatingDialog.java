/*
 * Builds a full-screen rating dialog with a five-star picker, a comment box capped at 300
 * characters, optional stay and leave buttons and an optional ad slot, then returns it unshown.
 * Both overloads of getTourRatingDialog inflate the same layout and wire the same listeners; the
 * second also pre-fills a comment and replays a tap on a star to restore an earlier rating. The
 * chosen star count lives as an Integer tag on the content view: star listeners write it and the
 * send button reads it for RatingMethod.onRating. Any exception during setup is swallowed, so
 * callers get null instead and must check before calling show().
 */
package com.lorrelin.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lorrelin.R;
import com.lorrelin.bitmap.GetRecyclableBitmap;

/**
 * Static helpers only; every piece of state lives in final locals captured by the anonymous
 * listeners of one dialog instance.
 */
public class TourRatingDialog {

    /**
     * Returns a dialog with no star chosen and an empty comment, or null when anything in the
     * setup throws. A null title keeps the layout's own text, a null stayRunnable hides the stay
     * button, and a null ratingRunnable makes the send button do nothing. The caller is expected
     * to call show() on the result.
     */
    public static Dialog getTourRatingDialog(final Context mContext, String title, final DialogButtonMethod leaveRunnable, final DialogButtonMethod stayRunnable, final RatingMethod ratingRunnable, DialogInterface.OnCancelListener cancelListener, View adView) {
        try {
            // The dialog is declared before the button listeners because they capture it in order
            // to cancel it when tapped.
            final Dialog dialog = new Dialog(mContext);
            LayoutInflater li = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View newView = li.inflate(R.layout.view_tour_rating_dialog, null);
            // Skipping a null title leaves whatever the layout defines, rather than clearing it.
            if (title != null){
                TextView titleView = newView.findViewById(R.id.title);
                titleView.setText(title);
            }
            Button btnStay = newView.findViewById(R.id.stay);
            btnStay.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // cancel() runs before the callback, so the cancel listener registered further
                    // down fires first and the stay callback runs after it.
                    dialog.cancel();
                    if (stayRunnable != null){
                        stayRunnable.onClick();
                    }
                }
            });
            // A null stay callback removes the button entirely with GONE, so it takes no space in
            // the layout; the leave button stays visible even when its callback is null.
            if (stayRunnable == null){
                btnStay.setVisibility(View.GONE);
            }
            Button btnLeave = newView.findViewById(R.id.leave);
            btnLeave.setTextColor(ContextCompat.getColor(mContext,R.color.gray14));
            btnLeave.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Same order as the stay button: the dialog is cancelled and the cancel
                    // listener runs, then the leave callback runs.
                    dialog.cancel();
                    if (leaveRunnable != null){
                        leaveRunnable.onClick();
                    }
                }
            });
            final View content = newView.findViewById(R.id.content);
            final TextView textLimit = content.findViewById(R.id.textLimit);
            final EditText comment = content.findViewById(R.id.comment);
            // The length filter caps typed or pasted input at 300 characters, so the counter below
            // can reach 300 but never exceed it.
            comment.setFilters(new InputFilter[] { new InputFilter.LengthFilter(300) });
            comment.addTextChangedListener(new TextWatcher() {

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                // Recomputes the counter after every edit, for example "42/300" in the normal
                // colour. Because the filter stops input at 300, the red branch is taken only when
                // the text is exactly 300 characters long.
                public void afterTextChanged(Editable s) {
                    int len = s.toString().length();
                    textLimit.setText(len+"/300");
                    if(len>=300){
                        textLimit.setTextColor(ContextCompat.getColor(mContext,R.color.light_red));
                    }else{
                        textLimit.setTextColor(ContextCompat.getColor(mContext,R.color.gray14));
                    }
                }
            });
            // Seeds the counter, because afterTextChanged runs only after the first edit.
            textLimit.setText("0/300");
            final Button send = newView.findViewById(R.id.rate);
            // Sending does not close the dialog; the rating callback decides what happens next.
            // The tag is unboxed from the Integer set on content, so it is 1 to 5 once any star
            // has been tapped.
            send.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (ratingRunnable != null){
                        ratingRunnable.onRating((int) content.getTag(),comment.getText().toString());
                    }
                }
            });
            // Send starts disabled and greyed, with the tag at 0, so onRating cannot receive 0
            // from a user tap; the first star tap enables it and turns it blue.
            send.setEnabled(false);
            send.setTextColor(ContextCompat.getColor(mContext,R.color.gray10));
            content.setTag(0);
            final ImageView rate1 = content.findViewById(R.id.rate1);
            final ImageView rate2 = content.findViewById(R.id.rate2);
            final ImageView rate3 = content.findViewById(R.id.rate3);
            final ImageView rate4 = content.findViewById(R.id.rate4);
            final ImageView rate5 = content.findViewById(R.id.rate5);
            // Each star listener stores its star count in the tag, shows star_01 on stars 1
            // through n and star_03 on the rest, and enables send. For example, tapping the third
            // star gives tag 3 with images 01, 01, 01, 03, 03. A later tap replaces the whole row,
            // so lowering the rating works too.
            rate1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    content.setTag(1);
                    rate1.setImageBitmap(GetRecyclableBitmap.img_catch(mContext,R.drawable.star_01));
                    rate2.setImageBitmap(GetRecyclableBitmap.img_catch(mContext,R.drawable.star_03));
                    rate3.setImageBitmap(GetRecyclableBitmap.img_catch(mContext,R.drawable.star_03));
                    rate4.setImageBitmap(GetRecyclableBitmap.img_catch(mContext,R.drawable.star_03));
                    rate5.setImageBitmap(GetRecyclableBitmap.img_catch(mContext,R.drawable.star_03));
                    send.setEnabled(true);
                    send.setTextColor(ContextCompat.getColor(mContext,R.color.blue));
                }
            });
            // Two stars: tag 2, star_01 on the first two and star_03 on stars three to five.
            rate2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    content.setTag(2);
                    rate1.setImageBitmap(GetRecyclableBitmap.img_catch(mContext,R.drawable.star_01));
                    rate2.setImageBitmap(GetRecyclableBitmap.img_catch(mContext,R.drawable.star_01));
                    rate3.setImageBitmap(GetRecyclableBitmap.img_catch(mContext,R.drawable.star_03));
                    rate4.setImageBitmap(GetRecyclableBitmap.img_catch(mContext,R.drawable.star_03));
                    rate5.setImageBitmap(GetRecyclableBitmap.img_catch(mContext,R.drawable.star_03));
                    send.setEnabled(true);
                    send.setTextColor(ContextCompat.getColor(mContext,R.color.blue));
                }
            });
            // Three stars: tag 3, star_01 on stars one to three and star_03 on the last two.
            rate3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    content.setTag(3);
                    rate1.setImageBitmap(GetRecyclableBitmap.img_catch(mContext,R.drawable.star_01));
                    rate2.setImageBitmap(GetRecyclableBitmap.img_catch(mContext,R.drawable.star_01));
                    rate3.setImageBitmap(GetRecyclableBitmap.img_catch(mContext,R.drawable.star_01));
                    rate4.setImageBitmap(GetRecyclableBitmap.img_catch(mContext,R.drawable.star_03));
                    rate5.setImageBitmap(GetRecyclableBitmap.img_catch(mContext,R.drawable.star_03));
                    send.setEnabled(true);
                    send.setTextColor(ContextCompat.getColor(mContext,R.color.blue));
                }
            });
            // Four stars: tag 4, only the fifth star keeps star_03.
            rate4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    content.setTag(4);
                    rate1.setImageBitmap(GetRecyclableBitmap.img_catch(mContext,R.drawable.star_01));
                    rate2.setImageBitmap(GetRecyclableBitmap.img_catch(mContext,R.drawable.star_01));
                    rate3.setImageBitmap(GetRecyclableBitmap.img_catch(mContext,R.drawable.star_01));
                    rate4.setImageBitmap(GetRecyclableBitmap.img_catch(mContext,R.drawable.star_01));
                    rate5.setImageBitmap(GetRecyclableBitmap.img_catch(mContext,R.drawable.star_03));
                    send.setEnabled(true);
                    send.setTextColor(ContextCompat.getColor(mContext,R.color.blue));
                }
            });
            // Five stars: tag 5 with star_01 on every star.
            rate5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    content.setTag(5);
                    rate1.setImageBitmap(GetRecyclableBitmap.img_catch(mContext,R.drawable.star_01));
                    rate2.setImageBitmap(GetRecyclableBitmap.img_catch(mContext,R.drawable.star_01));
                    rate3.setImageBitmap(GetRecyclableBitmap.img_catch(mContext,R.drawable.star_01));
                    rate4.setImageBitmap(GetRecyclableBitmap.img_catch(mContext,R.drawable.star_01));
                    rate5.setImageBitmap(GetRecyclableBitmap.img_catch(mContext,R.drawable.star_01));
                    send.setEnabled(true);
                    send.setTextColor(ContextCompat.getColor(mContext,R.color.blue));
                }
            });

            final RelativeLayout adFrame = newView.findViewById(R.id.adFrame);
            // The frame's layout children are cleared so only the supplied ad shows. The ad view
            // must not already have a parent, since addView then throws and the catch turns that
            // into a null return.
            if (adView != null){
                adFrame.removeAllViews();
                adFrame.addView(adView);
            }

            // Cancelling by back press, an outside tap, or either button all reach this listener;
            // a null listener is allowed.
            dialog.setOnCancelListener(cancelListener);
            // Removing the title must happen before setContentView, because the window rejects
            // feature requests once content is added.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(newView);
            // The transparent window background lets the inflated layout draw its own background
            // and shape.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Copying the current attributes keeps everything else the window already set,
            // changing only its size to fill the screen in both directions.
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setAttributes(layoutParams);
            return dialog;
        }catch (Exception e){}
        // Reached only when setup threw; the exception is discarded, so a null return is the sole
        // failure signal.
        return null;
    }

    /**
     * Same dialog as the first overload, but pre-filled with textComment and, when rating is 1 to
     * 5, with that star already chosen and send enabled. A rating of 0 or less, or above 5, leaves
     * no star selected and send disabled.
     */
    public static Dialog getTourRatingDialog(final Context mContext, String title, final DialogButtonMethod leaveRunnable, final DialogButtonMethod stayRunnable, final RatingMethod ratingRunnable, DialogInterface.OnCancelListener cancelListener, View adView, int rating, String textComment) {
        try {
            final Dialog dialog = new Dialog(mContext);
            LayoutInflater li = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View newView = li.inflate(R.layout.view_tour_rating_dialog, null);
            if (title != null){
                TextView titleView = (TextView) newView.findViewById(R.id.title);
                titleView.setText(title);
            }
            Button btnStay = (Button) newView.findViewById(R.id.stay);
            btnStay.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // The dialog is cancelled first, which fires the cancel listener, and only
                    // then does the stay callback run.
                    dialog.cancel();
                    if (stayRunnable != null){
                        stayRunnable.onClick();
                    }
                }
            });
            // With no stay callback the button is GONE, not merely invisible, so the remaining
            // buttons take its space.
            if (stayRunnable == null){
                btnStay.setVisibility(View.GONE);
            }
            Button btnLeave = (Button) newView.findViewById(R.id.leave);
            btnLeave.setTextColor(ContextCompat.getColor(mContext,R.color.gray14));
            btnLeave.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // The leave callback runs after cancellation, just as in the first overload.
                    dialog.cancel();
                    if (leaveRunnable != null){
                        leaveRunnable.onClick();
                    }
                }
            });
            final View content = newView.findViewById(R.id.content);
            final TextView textLimit = (TextView) content.findViewById(R.id.textLimit);
            final EditText comment = (EditText) content.findViewById(R.id.comment);
            // The 300-character cap also bounds what the counter listener below can report.
            comment.setFilters(new InputFilter[] { new InputFilter.LengthFilter(300) });
            comment.addTextChangedListener(new TextWatcher() {

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                // Runs for user edits and for the setText call below, so the counter shows the
                // pre-filled length, for example "120/300" for a 120-character comment.
                public void afterTextChanged(Editable s) {
                    int len = s.toString().length();
                    textLimit.setText(len+"/300");
                    if(len>=300){
                        textLimit.setTextColor(ContextCompat.getColor(mContext,R.color.light_red));
                    }else{
                        textLimit.setTextColor(ContextCompat.getColor(mContext,R.color.gray14));
                    }
                }
            });
            // Written before the comment is filled in, so the watcher's update from setText
            // overwrites this seed whenever it fires.
            textLimit.setText("0/300");
            // Placed after the watcher is attached so that pre-filling the comment also updates
            // the counter and its colour.
            comment.setText(textComment);
            final Button send = (Button) newView.findViewById(R.id.rate);
            send.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // The rating comes from the tag and the comment from the edit box at tap time,
                    // so edits made after restoring are included.
                    if (ratingRunnable != null){
                        ratingRunnable.onRating((int) content.getTag(),comment.getText().toString());
                    }
                }
            });
            // These defaults hold until a star is tapped or the restore step below replays one.
            send.setEnabled(false);
            send.setTextColor(ContextCompat.getColor(mContext,R.color.gray10));
            content.setTag(0);
            final ImageView rate1 = (ImageView) content.findViewById(R.id.rate1);
            final ImageView rate2 = (ImageView) content.findViewById(R.id.rate2);
            final ImageView rate3 = (ImageView) content.findViewById(R.id.rate3);
            final ImageView rate4 = (ImageView) content.findViewById(R.id.rate4);
            final ImageView rate5 = (ImageView) content.findViewById(R.id.rate5);
            // Listeners must be attached before the restore step, since performClick only has an
            // effect through them; each one fills stars up to its own count.
            rate1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    content.setTag(1);
                    rate1.setImageBitmap(GetRecyclableBitmap.img_catch(mContext,R.drawable.star_01));
                    rate2.setImageBitmap(GetRecyclableBitmap.img_catch(mContext,R.drawable.star_03));
                    rate3.setImageBitmap(GetRecyclableBitmap.img_catch(mContext,R.drawable.star_03));
                    rate4.setImageBitmap(GetRecyclableBitmap.img_catch(mContext,R.drawable.star_03));
                    rate5.setImageBitmap(GetRecyclableBitmap.img_catch(mContext,R.drawable.star_03));
                    send.setEnabled(true);
                    send.setTextColor(ContextCompat.getColor(mContext,R.color.blue));
                }
            });
            // Two stars chosen: tag 2, with star_01 on stars one and two and star_03 on the rest.
            rate2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    content.setTag(2);
                    rate1.setImageBitmap(GetRecyclableBitmap.img_catch(mContext,R.drawable.star_01));
                    rate2.setImageBitmap(GetRecyclableBitmap.img_catch(mContext,R.drawable.star_01));
                    rate3.setImageBitmap(GetRecyclableBitmap.img_catch(mContext,R.drawable.star_03));
                    rate4.setImageBitmap(GetRecyclableBitmap.img_catch(mContext,R.drawable.star_03));
                    rate5.setImageBitmap(GetRecyclableBitmap.img_catch(mContext,R.drawable.star_03));
                    send.setEnabled(true);
                    send.setTextColor(ContextCompat.getColor(mContext,R.color.blue));
                }
            });
            // Three stars chosen: tag 3, with star_03 on stars four and five.
            rate3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    content.setTag(3);
                    rate1.setImageBitmap(GetRecyclableBitmap.img_catch(mContext,R.drawable.star_01));
                    rate2.setImageBitmap(GetRecyclableBitmap.img_catch(mContext,R.drawable.star_01));
                    rate3.setImageBitmap(GetRecyclableBitmap.img_catch(mContext,R.drawable.star_01));
                    rate4.setImageBitmap(GetRecyclableBitmap.img_catch(mContext,R.drawable.star_03));
                    rate5.setImageBitmap(GetRecyclableBitmap.img_catch(mContext,R.drawable.star_03));
                    send.setEnabled(true);
                    send.setTextColor(ContextCompat.getColor(mContext,R.color.blue));
                }
            });
            // Four stars chosen: tag 4, with only star five left as star_03.
            rate4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    content.setTag(4);
                    rate1.setImageBitmap(GetRecyclableBitmap.img_catch(mContext,R.drawable.star_01));
                    rate2.setImageBitmap(GetRecyclableBitmap.img_catch(mContext,R.drawable.star_01));
                    rate3.setImageBitmap(GetRecyclableBitmap.img_catch(mContext,R.drawable.star_01));
                    rate4.setImageBitmap(GetRecyclableBitmap.img_catch(mContext,R.drawable.star_01));
                    rate5.setImageBitmap(GetRecyclableBitmap.img_catch(mContext,R.drawable.star_03));
                    send.setEnabled(true);
                    send.setTextColor(ContextCompat.getColor(mContext,R.color.blue));
                }
            });
            // All five stars chosen: tag 5, every image star_01, and send enabled.
            rate5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    content.setTag(5);
                    rate1.setImageBitmap(GetRecyclableBitmap.img_catch(mContext,R.drawable.star_01));
                    rate2.setImageBitmap(GetRecyclableBitmap.img_catch(mContext,R.drawable.star_01));
                    rate3.setImageBitmap(GetRecyclableBitmap.img_catch(mContext,R.drawable.star_01));
                    rate4.setImageBitmap(GetRecyclableBitmap.img_catch(mContext,R.drawable.star_01));
                    rate5.setImageBitmap(GetRecyclableBitmap.img_catch(mContext,R.drawable.star_01));
                    send.setEnabled(true);
                    send.setTextColor(ContextCompat.getColor(mContext,R.color.blue));
                }
            });
            // Restore the previously chosen rating by simulating a tap on its star
            if (rating > 0){
                // Replaying the click reuses the listener logic, so a restored rating of 4 sets
                // tag 4, fills four stars and enables send exactly as a tap would. With no default
                // case, values above 5 select nothing.
                switch (rating){
                    case 1:
                        rate1.performClick();
                        break;
                    case 2:
                        rate2.performClick();
                        break;
                    case 3:
                        rate3.performClick();
                        break;
                    case 4:
                        rate4.performClick();
                        break;
                    case 5:
                        rate5.performClick();
                        break;
                }
            }

            final RelativeLayout adFrame = (RelativeLayout) newView.findViewById(R.id.adFrame);
            // Same rule as the first overload: an ad view that is already attached elsewhere makes
            // addView throw, which ends in a null return.
            if (adView != null){
                adFrame.removeAllViews();
                adFrame.addView(adView);
            }

            dialog.setOnCancelListener(cancelListener);
            // The feature request must precede setContentView, or the window throws and the catch
            // yields null.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(newView);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            // Only width and height are overridden; all other copied window attributes stay as
            // they were.
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setAttributes(layoutParams);
            return dialog;
        }catch (Exception e){}
        // A null return means setup failed; the cause is not kept anywhere.
        return null;
    }

    /**
     * Receives the star count held in the tag and the current comment text. It is called from the
     * send button without closing the dialog, and can fire repeatedly if send is tapped more than
     * once.
     */
    public interface RatingMethod {
        public void onRating(int rating,String comment);
    }
    /**
     * Callback for the stay and leave buttons, invoked after the dialog has already been
     * cancelled.
     */
    public interface DialogButtonMethod {
        public void onClick();
    }

}
