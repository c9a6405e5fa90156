/*
 * Builds Android Dialog objects for messages, news, ads, text input, sign-up prompts, prizes,
 * coupons and tutorials, with one static factory per style. Each factory returns its dialog
 * unshown, so the caller decides when to call show(). Every factory follows one order: create the
 * Dialog on the given Context, inflate a layout with no parent, fill its title, text and buttons,
 * and attach click listeners that call an optional callback. It then requests no title bar, sets
 * the content view and makes the window background transparent. Some factories write flags to the
 * "setting" SharedPreferences file from a check box, and several catch any exception and return
 * null instead.
 */
package com.lorrelin.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;

import com.lorrelin.R;
import com.lorrelin.bitmap.GetRecyclableBitmap;
import com.lorrelin.settings.RegisterActivity;
import com.lorrelin.utility.StaticVarRestore;
import com.squareup.picasso.Picasso;

import java.util.Calendar;

/**
 * Holds only static factories and callback interfaces and keeps no state between calls. Each call
 * builds a new Dialog whose listeners capture that call's arguments.
 */
public class SystemDialog {
    /**
     * Callback for a button press that carries no data. Every factory checks it for null before
     * calling it, so null is always allowed.
     */
    public interface SystemDialogMethod{ void systemDialogOnClick(); }
    /**
     * Callback that receives the EditText contents as a String when a confirm or redeem button is
     * pressed. The input factories call it without closing the dialog.
     */
    public interface SystemDialogInputMethod{ void systemDialogOnInput(String input); }
    /**
     * Callback form that passes an int amount to the click handler.
     */
    public interface SystemDialogAmountMethod{ void systemDialogOnClick(int amount); }

    /**
     * Builds the two-button dialog on view_default_dialog_form_1, where the right button's text
     * gets a background colour from rightBtnColorResource. A null or empty title falls back to the
     * helpful_tips string. A null button string hides that button's whole frame with GONE and
     * leaves it without a listener. In that case its colour resource is never read, so 0 may be
     * passed together with a null right string. Each shown button runs its callback first and then
     * cancels the dialog.
     */
    @SuppressWarnings("all")
    public static Dialog getDefaultDialogForm1(
            Context mContext,
            String titleStr, String contentStr,
            String rightBtnStr, int rightBtnColorResource, SystemDialogMethod onRightBtnClick,
            String leftBtnStr, SystemDialogMethod onLeftBtnClick){
        final Dialog dialog = new Dialog(mContext);
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the layout_width and layout_height of the XML root element
        // are not applied to it.
        View contentView =  inflater.inflate(R.layout.view_default_dialog_form_1, null);
        TextView title = contentView.findViewById(R.id.title);
        if (titleStr == null || titleStr.length() == 0)
            title.setText(R.string.helpful_tips);
        else title.setText(titleStr);
        TextView content = contentView.findViewById(R.id.content);
        content.setText(contentStr);

        View rightBtn = contentView.findViewById(R.id.rightBtn);
        TextView rightBtnText = contentView.findViewById(R.id.rightBtnText);
        View rightFrame = contentView.findViewById(R.id.rightFrame);
        // Text, colour and listener are all set inside this branch. Frame visibility is set
        // explicitly in both branches, so the layout's default visibility never decides whether
        // the button shows.
        if(rightBtnStr != null){
            rightBtnText.setText(rightBtnStr);
            rightBtnText.setBackgroundColor(mContext.getResources().getColor(rightBtnColorResource));
            rightBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The callback runs before cancel, so it still sees the dialog open. cancel()
                    // also fires any OnCancelListener the caller attached to the returned Dialog.
                    if(onRightBtnClick != null) onRightBtnClick.systemDialogOnClick();
                    dialog.cancel();
                }
            });
            rightFrame.setVisibility(View.VISIBLE);
        }else rightFrame.setVisibility(View.GONE);

        View leftBtn = contentView.findViewById(R.id.leftBtn);
        TextView leftBtnText = contentView.findViewById(R.id.leftBtnText);
        View leftFrame = contentView.findViewById(R.id.leftFrame);
        if(leftBtnStr != null){
            leftBtnText.setText(leftBtnStr);
            leftBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(onLeftBtnClick != null) onLeftBtnClick.systemDialogOnClick();
                    dialog.cancel();
                }
            });
            leftFrame.setVisibility(View.VISIBLE);
        }else leftFrame.setVisibility(View.GONE);

        // requestWindowFeature must come before setContentView, because Android throws if a window
        // feature is requested after content has been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(contentView);
        // ColorDrawable(0) is fully transparent, so the window's default frame background is
        // replaced and only the inflated layout's own drawing is visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        return dialog;
    }

    /**
     * Same as getDefaultDialogForm1, but it uses view_default_dialog_form_2 and applies the colour
     * resource to the left button's text background instead of the right. The same null rules
     * apply, so leftBtnColorResource is read only when leftBtnStr is non-null.
     */
    @SuppressWarnings("all")
    public static Dialog getDefaultDialogForm2(
            Context mContext,
            String titleStr, String contentStr,
            String rightBtnStr, SystemDialogMethod onRightBtnClick,
            String leftBtnStr, int leftBtnColorResource, SystemDialogMethod onLeftBtnClick){
        final Dialog dialog = new Dialog(mContext);
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView =  inflater.inflate(R.layout.view_default_dialog_form_2, null);
        TextView title = contentView.findViewById(R.id.title);
        // Here both empty and null titles use the default text, unlike the factories below, which
        // hide the title only when it is null.
        if (titleStr == null || titleStr.length() == 0)
            title.setText(R.string.helpful_tips);
        else title.setText(titleStr);
        TextView content = contentView.findViewById(R.id.content);
        content.setText(contentStr);

        View rightBtn = contentView.findViewById(R.id.rightBtn);
        TextView rightBtnText = contentView.findViewById(R.id.rightBtnText);
        View rightFrame = contentView.findViewById(R.id.rightFrame);
        if(rightBtnStr != null){
            rightBtnText.setText(rightBtnStr);
            rightBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(onRightBtnClick != null) onRightBtnClick.systemDialogOnClick();
                    dialog.cancel();
                }
            });
            rightFrame.setVisibility(View.VISIBLE);
        }else rightFrame.setVisibility(View.GONE);

        View leftBtn = contentView.findViewById(R.id.leftBtn);
        TextView leftBtnText = contentView.findViewById(R.id.leftBtnText);
        View leftFrame = contentView.findViewById(R.id.leftFrame);
        if(leftBtnStr != null){
            leftBtnText.setText(leftBtnStr);
            leftBtnText.setBackgroundColor(mContext.getResources().getColor(leftBtnColorResource));
            leftBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(onLeftBtnClick != null) onLeftBtnClick.systemDialogOnClick();
                    dialog.cancel();
                }
            });
            leftFrame.setVisibility(View.VISIBLE);
        }else leftFrame.setVisibility(View.GONE);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(contentView);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        return dialog;
    }

    /**
     * Builds the message dialog from view_sys_msg_dialog with up to two text buttons whose text
     * colours come from colour resources. A null title removes the title view with GONE, while an
     * empty title still shows an empty view. A null button string hides that Button, leaves it
     * without a listener and skips its colour lookup. Otherwise a press runs the optional callback
     * and then cancels.
     */
    @SuppressWarnings("all")
    public static Dialog systemMessageDialog(
            Context mContext,
            String titleStr, String contentStr,
            String positiveStr, int positiveStrColorResource, SystemDialogMethod onPositiveClick,
            String negativeStr, int negativeStrColorResource, SystemDialogMethod onNegativeClick){
        final Dialog dialog = new Dialog(mContext);
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView =  inflater.inflate(R.layout.view_sys_msg_dialog, null);
        TextView title = contentView.findViewById(R.id.sysMsgTitle);
        if (titleStr == null)
            title.setVisibility(View.GONE);
        else{
            title.setVisibility(View.VISIBLE);
            title.setText(titleStr);
        }
        TextView content = contentView.findViewById(R.id.sysMsgContent);
        content.setText(contentStr);

        Button positive = contentView.findViewById(R.id.sysMsgPositive);
        if(positiveStr != null){
            positive.setText(positiveStr);
            // Only the text colour is themed here, whereas the form factories colour the button
            // background.
            positive.setTextColor(mContext.getResources().getColor(positiveStrColorResource));
            positive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(onPositiveClick != null) onPositiveClick.systemDialogOnClick();
                    dialog.cancel();
                }
            });
        }else positive.setVisibility(View.GONE);

        Button negative = contentView.findViewById(R.id.sysMsgNegative);
        if(negativeStr != null){
            negative.setText(negativeStr);
            negative.setTextColor(mContext.getResources().getColor(negativeStrColorResource));
            negative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(onNegativeClick != null) onNegativeClick.systemDialogOnClick();
                    dialog.cancel();
                }
            });
        }else negative.setVisibility(View.GONE);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(contentView);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        return dialog;
    }

    /**
     * Builds a full-window news dialog with an optional remote image, a forward button, a close
     * button and a check box that records today's date in preferences. Any exception during
     * construction is printed and becomes a null return, so callers must check the result before
     * calling show().
     */
    @SuppressWarnings("all")
    public static Dialog systemNewsDialog(
            final Context mContext,
            String titleStr, String descriptionStr, String imageUrl,
            final SystemDialogMethod targetForward){
        // Everything below sits in one try, so a missing view id or a failing call makes the whole
        // factory return null rather than a partly built dialog.
        try{
            final Dialog dialog = new Dialog(mContext);
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rawView =  inflater.inflate(R.layout.view_sys_news_dialog, null);

            ImageView image = rawView.findViewById(R.id.sysNewsImage);
            // Picasso loads the image asynchronously and decodes it at 480 by 480 pixels. A null
            // or empty URL skips the request and leaves the layout's own image. The null check on
            // image lets a layout without sysNewsImage still build.
            if(image != null && imageUrl != null && imageUrl.length() > 0)
                Picasso.with(mContext).load(imageUrl).resize(480, 480).noFade().into(image);

            TextView title = rawView.findViewById(R.id.sysMsgTitle);
            title.setScrollbarFadingEnabled(true);
            if (titleStr == null)
                title.setVisibility(View.GONE);
            else{
                title.setVisibility(View.VISIBLE);
                title.setText(titleStr);
            }
            TextView description = rawView.findViewById(R.id.sysMsgContent);
            description.setText(descriptionStr);

            Button forward = rawView.findViewById(R.id.sysMsgPositive);
            // Forward runs the optional callback first and then cancels, like the form factories.
            forward.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(targetForward != null)
                        targetForward.systemDialogOnClick();
                    dialog.cancel();
                }
            });

            // Close runs no callback; it only cancels.
            Button cancel = rawView.findViewById(R.id.sysMsgNegative);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }
            });

            CheckBox checkBox = rawView.findViewById(R.id.newsCheckBox);
            // Each toggle writes the current month and day of month to the "setting" file under
            // news_display_month and news_display_date. Calendar.MONTH is zero-based, so a tick on
            // 5 March stores month 2 and date 5. Unticking writes -1 to both, a value no Calendar
            // month or day can take, so the cleared record never equals a real date.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SharedPreferences settings = mContext.getSharedPreferences("setting", Context.MODE_PRIVATE);
                    Calendar calendar = Calendar.getInstance();
                    int month = calendar.get(Calendar.MONTH);
                    int date = calendar.get(Calendar.DATE);
                    if(isChecked){
                        SharedPreferences.Editor dialogRecordEditor = settings.edit();
                        dialogRecordEditor.putInt("news_display_month", month);
                        dialogRecordEditor.putInt("news_display_date", date);
                        // apply() writes to disk in the background but updates the in-memory
                        // preferences at once, so later reads in this process see the new values
                        // immediately.
                        dialogRecordEditor.apply();
                    }
                    else {
                        SharedPreferences.Editor dialogRecordEditor = settings.edit();
                        dialogRecordEditor.putInt("news_display_month", -1);
                        dialogRecordEditor.putInt("news_display_date", -1);
                        dialogRecordEditor.apply();
                    }
                }
            });

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(rawView);
            // The window attributes are read, changed and written back after setContentView.
            // MATCH_PARENT in both directions makes the window fill the space available to it.
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setAttributes(params);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            return dialog;
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds a square ad dialog on sys_ad_dialog that shows a bitmap fetched through
     * GetRecyclableBitmap.img_catch for the parsed URL, along with a title, a description and a
     * close button. Any exception, including one from parsing the URL or fetching the image, is
     * printed and yields null.
     */
    @SuppressWarnings("all")
    public static Dialog systemAdDialog(
            final Context mContext,
            String titleStr, String descriptionStr, String imageUrl){
        try{
            final Dialog dialog = new Dialog(mContext);
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rawView =  inflater.inflate(R.layout.sys_ad_dialog, null);

            ImageView image = rawView.findViewById(R.id.sysNewsImage);
            Bitmap img_data = GetRecyclableBitmap.img_catch(mContext, Uri.parse(imageUrl));
            // A null bitmap leaves the image view with whatever the layout set.
            if(img_data!= null) image.setImageBitmap(img_data);

            TextView title = rawView.findViewById(R.id.sysMsgTitle);
            if (titleStr == null)
                title.setVisibility(View.GONE);
            else{
                title.setVisibility(View.VISIBLE);
                title.setText(titleStr);
            }
            TextView description = rawView.findViewById(R.id.sysMsgContent);
            description.setText(descriptionStr);

            Button cancel = rawView.findViewById(R.id.sysMsgNegative);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }
            });

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(rawView);
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            // Both sides use StaticVarRestore.screenWidth, so a value of 1080 gives a 1080 by 1080
            // window.
            params.width = StaticVarRestore.screenWidth;
            params.height = StaticVarRestore.screenWidth;
            dialog.getWindow().setAttributes(params);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            return dialog;
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reuses the sys_ad_dialog layout to show a drawable resource image, a title, a description,
     * one configurable button and a visible check box that controls the guide_start_tips_display
     * flag. buttonStringColor must be a colour resource id, because ContextCompat.getColor
     * resolves it. Exceptions are printed and yield null.
     */
    @SuppressWarnings("all")
    public static Dialog systemImageTextDialog(
            final Context mContext,
            String titleStr, String descriptionStr, String buttonString, int buttonStringColor,
            int imageId, final SystemDialogMethod systemDialogMethod) {
        try {
            final Dialog dialog = new Dialog(mContext);
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rawView = inflater.inflate(R.layout.sys_ad_dialog, null);

            ImageView image = rawView.findViewById(R.id.sysNewsImage);
            // FIT_CENTER scales the whole image inside the view while keeping its aspect ratio, so
            // nothing is cropped.
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            Bitmap img_data = GetRecyclableBitmap.img_catch(mContext, imageId);
            if(img_data!= null) image.setImageBitmap(img_data);

            TextView title = rawView.findViewById(R.id.sysMsgTitle);
            // Gives the title an opaque white background, independent of what the shared layout
            // draws behind it.
            title.setBackgroundColor(Color.WHITE);
            if (titleStr == null)
                title.setVisibility(View.GONE);
            else {
                title.setVisibility(View.VISIBLE);
                title.setText(titleStr);
            }
            TextView description = rawView.findViewById(R.id.sysMsgContent);
            description.setText(descriptionStr);

            Button cancel = rawView.findViewById(R.id.sysMsgNegative);
            cancel.setText(buttonString);
            cancel.setTextColor(ContextCompat.getColor(mContext, buttonStringColor));
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Here the dialog is cancelled before the callback runs, which is the reverse
                    // of the form factories.
                    dialog.cancel();
                    if(systemDialogMethod != null)
                        systemDialogMethod.systemDialogOnClick();
                }
            });

            TextView tag = rawView.findViewById(R.id.tag);
            // INVISIBLE hides the tag but keeps its space in the layout, so the surrounding views
            // do not shift as they would with GONE.
            tag.setVisibility(View.INVISIBLE);

            CheckBox checkBox = rawView.findViewById(R.id.displayCheckBox);
            // The stored flag is the inverse of the box: ticking writes guide_start_tips_display
            // as false and unticking writes true. Nothing is written until the user toggles the
            // box, so an untouched box leaves the preference as it was.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SharedPreferences setting = mContext.getSharedPreferences("setting", Context.MODE_PRIVATE);
                    if(isChecked){
                        SharedPreferences.Editor editor = setting.edit();
                        editor.putBoolean("guide_start_tips_display", false);
                        editor.apply();
                    }else{
                        SharedPreferences.Editor editor = setting.edit();
                        editor.putBoolean("guide_start_tips_display", true);
                        editor.apply();
                    }
                }
            });
            // Made VISIBLE explicitly rather than relying on the shared layout's default.
            checkBox.setVisibility(View.VISIBLE);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(rawView);
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.width = StaticVarRestore.screenWidth;
            params.height = StaticVarRestore.screenWidth;
            dialog.getWindow().setAttributes(params);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            return dialog;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds a free-text input dialog on view_sys_input_dialog with fixed confirm and cancel
     * labels. A null title or content removes that view with GONE. Confirm hands the current text
     * to the callback but does not close the dialog, so the caller must dismiss it, for example
     * after validating the input. Cancel only closes it.
     */
    @SuppressWarnings("all")
    public static Dialog SystemInputDialog(
            final Context mContext, String titleStr, String contentStr, final SystemDialogInputMethod onPositiveClick){
        final Dialog dialog = new Dialog(mContext);
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView =  inflater.inflate(R.layout.view_sys_input_dialog, null);
        TextView title = contentView.findViewById(R.id.sysMsgTitle);
        if (titleStr == null)
            title.setVisibility(View.GONE);
        else{
            title.setVisibility(View.VISIBLE);
            title.setText(titleStr);
        }
        TextView content = contentView.findViewById(R.id.sysMsgContent);
        if (contentStr == null)
            content .setVisibility(View.GONE);
        else{
            content .setVisibility(View.VISIBLE);
            content.setText(contentStr);
        }
        final EditText input = contentView.findViewById(R.id.sysMsgEdit);

        Button positive = contentView.findViewById(R.id.sysMsgPositive);
        positive.setText(R.string.confirm);
        // The confirm text is blue from the colour resource, while the cancel button keeps the
        // layout's colour.
        positive.setTextColor(ContextCompat.getColor(mContext, R.color.blue));
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onPositiveClick != null && input.getText() != null)
                    onPositiveClick.systemDialogOnInput(input.getText().toString());
            }
        });

        Button negative = contentView.findViewById(R.id.sysMsgNegative);
        negative.setText(R.string.cancel);

        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(contentView);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        return dialog;
    }

    /**
     * Builds the styled input dialog on view_default_dialog_form_input. It has an optional title
     * and content, an EditText with an optional hint and prefilled text, a right confirm button
     * and a left cancel button. A null rightBtnStr keeps the layout's own label. Confirm passes
     * the text to the callback without closing; the left button only cancels.
     */
    @SuppressWarnings("all")
    public static Dialog getDefaultInputDialog(
            final Context mContext,
            String titleStr, String contentStr, String placeHolder, String contentHintStr,
            String rightBtnStr, final SystemDialogInputMethod onPositiveClick){
        final Dialog dialog = new Dialog(mContext);
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView =  inflater.inflate(R.layout.view_default_dialog_form_input, null);

        TextView title = contentView.findViewById(R.id.title);
        if (titleStr == null)
            title.setVisibility(View.GONE);
        else{
            title.setVisibility(View.VISIBLE);
            title.setText(titleStr);
        }

        TextView content = contentView.findViewById(R.id.content);
        if (contentStr == null)
            content .setVisibility(View.GONE);
        else{
            content .setVisibility(View.VISIBLE);
            content.setText(contentStr);
        }

        final EditText input = contentView.findViewById(R.id.inputEdit);
        // The hint shows only while the field is empty, so with a non-null placeHolder it stays
        // hidden until the user clears the text.
        if(contentHintStr != null) input.setHint(contentHintStr);
        // The text is set before the watcher below is attached, so the watcher does not run for
        // it. The confirm button starts in the state the layout gives it, and only the first edit
        // applies the enable rule.
        if(placeHolder != null) input.setText(placeHolder);

        final View rightBtn = contentView.findViewById(R.id.rightBtn);
        TextView rightBtnText = contentView.findViewById(R.id.rightBtnText);
        if(rightBtnStr != null) rightBtnText.setText(rightBtnStr);

        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field still reaches the callback as an empty string whenever the button
                // is enabled at that moment.
                if(onPositiveClick != null && input.getText() != null)
                    onPositiveClick.systemDialogOnInput(input.getText().toString());
            }
        });

        View leftBtn = contentView.findViewById(R.id.leftBtn);
        leftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        // The confirm button is only enabled while the input is non-empty
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // Example: typing "a" enables the button and colours the text background blue;
                // deleting back to "" disables it and turns the background gray11.
                if(s != null && s.toString().length() > 0) {
                    rightBtn.setEnabled(true);
                    rightBtnText.setBackgroundColor(ContextCompat.getColor(mContext, R.color.blue));
                }
                else {
                    rightBtn.setEnabled(false);
                    rightBtnText.setBackgroundColor(ContextCompat.getColor(mContext, R.color.gray11));
                }
            }
        });

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(contentView);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        return dialog;
    }

    /**
     * Builds a redeem dialog on view_sys_code_redeem_dialog whose input is prefilled with code and
     * shows redeem_input_hint when empty. The positive label comes from the argument, and pressing
     * it passes the text to the callback without closing the dialog. Cancel closes it. A null
     * title or content hides that view.
     */
    @SuppressWarnings("all")
    public static Dialog SystemCodeRedeemDialog(
            Context mContext, String code, String titleStr, String contentStr,
            String positive, final SystemDialogInputMethod onPositiveClick){
        final Dialog dialog = new Dialog(mContext);
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView =  inflater.inflate(R.layout.view_sys_code_redeem_dialog, null);
        TextView title = contentView.findViewById(R.id.sysMsgTitle);
        if (titleStr == null)
            title.setVisibility(View.GONE);
        else{
            title.setVisibility(View.VISIBLE);
            title.setText(titleStr);
        }
        TextView content = contentView.findViewById(R.id.sysMsgContent);
        if (contentStr == null)
            content .setVisibility(View.GONE);
        else{
            content .setVisibility(View.VISIBLE);
            content.setText(contentStr);
        }
        final EditText input = contentView.findViewById(R.id.sysMsgInput);
        input.setHint(R.string.redeem_input_hint);
        // Because a non-empty code fills the field, the hint stays hidden until the user clears
        // it.
        input.setText(code);
        Button positiveBtn = contentView.findViewById(R.id.sysMsgPositive);
        positiveBtn.setText(positive);
        positiveBtn.setTextColor(ContextCompat.getColor(mContext, R.color.blue));
        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onPositiveClick != null && input.getText() != null)
                    onPositiveClick.systemDialogOnInput(input.getText().toString());
            }
        });
        Button negative = contentView.findViewById(R.id.sysMsgNegative);
        negative.setText(R.string.cancel);
        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(contentView);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        return dialog;
    }

    /**
     * Builds a yes/no prompt on the form_1 layout that sends the user to RegisterActivity. The
     * content defaults to register_hint and is replaced when contentStr is non-null. Neither
     * button cancels the dialog, and setCancelable(false) blocks the back key and outside touches.
     * It therefore stays open until the caller dismisses it, for example from one of the two
     * callbacks.
     */
    @SuppressWarnings("all")
    public static Dialog registerCheckDialog(final Context mContext, String contentStr, final SystemDialogMethod onRightBtnClick, final SystemDialogMethod onLeftBtnClick){
        final Dialog dialog = new Dialog(mContext);
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView =  inflater.inflate(R.layout.view_default_dialog_form_1, null);
        TextView title = contentView.findViewById(R.id.title);
        title.setText(R.string.helpful_tips);
        TextView content = contentView.findViewById(R.id.content);
        content.setText(R.string.register_hint);
        if(contentStr != null)
            content.setText(contentStr);

        View rightBtn = contentView.findViewById(R.id.rightBtn);
        TextView rightBtnText = contentView.findViewById(R.id.rightBtnText);
        View rightFrame = contentView.findViewById(R.id.rightFrame);
        rightBtnText.setText(R.string.yes);
        rightBtnText.setBackgroundColor(mContext.getResources().getColor(R.color.blue));
        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback runs before the activity starts, and the dialog is left open behind
                // the new activity.
                if(onRightBtnClick != null) onRightBtnClick.systemDialogOnClick();
                Intent loginForm = new Intent(mContext, RegisterActivity.class);
                mContext.startActivity(loginForm);
            }
        });
        rightFrame.setVisibility(View.VISIBLE);

        View leftBtn = contentView.findViewById(R.id.leftBtn);
        TextView leftBtnText = contentView.findViewById(R.id.leftBtnText);
        View leftFrame = contentView.findViewById(R.id.leftFrame);
        leftBtnText.setText(R.string.no);
        leftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onLeftBtnClick != null) onLeftBtnClick.systemDialogOnClick();
            }
        });
        leftFrame.setVisibility(View.VISIBLE);

        // With cancelable set to false, only an explicit dismiss or cancel call closes the dialog.
        dialog.setCancelable(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(contentView);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        return dialog;
    }

    /**
     * Builds a two-button confirmation on sys_signal_dialog with the given text as its
     * always-visible title. Positive cancels first and then runs onPositive; negative only
     * cancels. Exceptions are printed and yield null.
     */
    @SuppressWarnings("all")
    public static Dialog systemSignalDialog(
            final Context mContext, final String title, final SystemDialogMethod onPositive){
        try{
            final Dialog dialog = new Dialog(mContext);
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout =  inflater.inflate(R.layout.sys_signal_dialog, null);

            TextView Title = layout.findViewById(R.id.sysMsgTitle);
            Title.setVisibility(View.VISIBLE);
            Title.setText(title);

            Button positiveBtn = layout.findViewById(R.id.sysMsgPositive);
            positiveBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                    if(onPositive != null)
                        onPositive.systemDialogOnClick();
                }
            });

            Button negativeBtn = layout.findViewById(R.id.sysMsgNegative);
            negativeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }
            });

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(layout);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            return dialog;
        }catch (Exception e){ e.printStackTrace(); return null; }
    }

    /**
     * Same layout and title as the three-argument overload, plus onClose, which runs after either
     * button. Positive runs onPositive and then onClose, so one press with both set triggers two
     * callbacks in that order. Negative cancels and runs only onClose. The back key or an outside
     * touch runs neither callback, because no cancel listener is set here.
     */
    public static Dialog systemSignalDialog(
            final Context mContext, final String title,
            final SystemDialogMethod onPositive, final SystemDialogMethod onClose){
        try{
            final Dialog dialog = new Dialog(mContext);
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout =  inflater.inflate(R.layout.sys_signal_dialog, null);

            TextView Title = layout.findViewById(R.id.sysMsgTitle);
            Title.setVisibility(View.VISIBLE);
            Title.setText(title);

            Button positiveBtn = layout.findViewById(R.id.sysMsgPositive);
            positiveBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                    if(onPositive != null)
                        onPositive.systemDialogOnClick();
                    // onClose runs after onPositive, which makes it the last step of either
                    // button.
                    if(onClose != null)
                        onClose.systemDialogOnClick();
                }
            });

            Button negativeBtn = layout.findViewById(R.id.sysMsgNegative);
            negativeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                    if(onClose != null)
                        onClose.systemDialogOnClick();
                }
            });

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(layout);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            return dialog;
        }catch (Exception e){ e.printStackTrace(); return null; }
    }

    /**
     * Builds a prize notice on sys_prize_notice_dialog with a title, a description and positive
     * and negative buttons, each of which cancels first and then runs its callback. With
     * showCancel false, the negative button is removed with GONE; its listener stays attached but
     * the view cannot be pressed. Any exception is printed and yields null.
     */
    @SuppressWarnings("all")
    public static Dialog systemPrizeNoticeDialog(
            final Context mContext, String titleStr, String descriptionStr, final SystemDialogMethod onPositive, final SystemDialogMethod onNegative, boolean showCancel){
        try{
            final Dialog dialog = new Dialog(mContext);
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rawView =  inflater.inflate(R.layout.sys_prize_notice_dialog, null);
            TextView title = rawView.findViewById(R.id.sysMsgTitle);
            if (titleStr == null)
                title.setVisibility(View.GONE);
            else{
                title.setVisibility(View.VISIBLE);
                title.setText(titleStr);
            }
            TextView description = rawView.findViewById(R.id.sysMsgContent);
            description.setText(descriptionStr);

            Button negative = rawView.findViewById(R.id.btnNegative);
            negative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                    if(onNegative != null)
                        onNegative.systemDialogOnClick();
                }
            });

            if(!showCancel) negative.setVisibility(View.GONE);

            Button positive = rawView.findViewById(R.id.btnPositive);
            positive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                    if (onPositive != null)
                        onPositive.systemDialogOnClick();
                }
            });
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(rawView);
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            // The width follows StaticVarRestore.screenWidth and the height wraps the content, so
            // the window's height follows the description length instead of being fixed square as
            // in the ad dialog.
            params.width = StaticVarRestore.screenWidth;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setAttributes(params);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            return dialog;
        }catch (Exception e){ e.printStackTrace(); return null; }
    }

    /**
     * Builds a prize dialog on sys_prize_dialog with a title, a description, an optional remote
     * image and one closing button. Exceptions are printed and yield null.
     */
    @SuppressWarnings("all")
    public static Dialog systemPrizeDialog(
            final Context mContext, String titleStr, String descriptionStr, String image){
        try{
            final Dialog dialog = new Dialog(mContext);
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rawView =  inflater.inflate(R.layout.sys_prize_dialog, null);
            TextView title = rawView.findViewById(R.id.sysMsgTitle);
            if (titleStr == null)
                title.setVisibility(View.GONE);
            else{
                title.setVisibility(View.VISIBLE);
                title.setText(titleStr);
            }
            TextView description = rawView.findViewById(R.id.sysMsgContent);
            description.setText(descriptionStr);

            ImageView img = rawView.findViewById(R.id.image);
            if(image != null) {
                // resize(300, 0) sets the width to 300 and lets Picasso derive the height from the
                // aspect ratio, so a 600 by 400 image is decoded at 300 by 200. The placeholder
                // shows until loading finishes, and noFade skips the fade-in.
                Picasso.with(mContext).load(image)
                        .resize(300, 0)
                        .placeholder(R.drawable.guidance_loading_icon_with_bg)
                        .noFade()
                        .into(img);
            }
            else img.setVisibility(View.GONE);

            // The only button is btnPositive, and pressing it just cancels the dialog.
            Button negative = rawView.findViewById(R.id.btnPositive);
            negative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }
            });
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(rawView);
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.width = StaticVarRestore.screenWidth;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setAttributes(params);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            return dialog;
        }catch (Exception e){ e.printStackTrace(); return null; }
    }

    /**
     * Builds a coupon dialog on view_sys_coupon_dialog with a fixed title and hint text, an input
     * field and three buttons. Redeem passes the typed text to onInput and leaves the dialog open.
     * Scan runs onScan and then closes it. Cancel only closes it.
     */
    @SuppressWarnings("all")
    public static Dialog SystemCouponDialog(
            Context mContext, final SystemDialogInputMethod onInput, final SystemDialogMethod onScan){
        final Dialog dialog = new Dialog(mContext);
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView =  inflater.inflate(R.layout.view_sys_coupon_dialog, null);
        TextView title = contentView.findViewById(R.id.sysMsgTitle);
        title.setVisibility(View.VISIBLE);
        title.setText(R.string.get_coupon);

        TextView content = contentView.findViewById(R.id.sysMsgContent);
        content .setVisibility(View.VISIBLE);
        content.setText(mContext.getString(R.string.coupon_hint));

        final EditText input = contentView.findViewById(R.id.sysMsgInput);
        Button couponBtn = contentView.findViewById(R.id.sysMsgCoupon);
        couponBtn.setText(R.string.redeem);
        couponBtn.setTextColor(ContextCompat.getColor(mContext, R.color.blue));
        couponBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onInput != null && input.getText() != null)
                    onInput.systemDialogOnInput(input.getText().toString());
            }
        });
        Button scanBtn = contentView.findViewById(R.id.sysMsgScan);
        scanBtn.setText(R.string.scan);
        scanBtn.setTextColor(ContextCompat.getColor(mContext, R.color.gray8));
        scanBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onScan != null) onScan.systemDialogOnClick();
                dialog.cancel();
            }
        });
        Button cancelBtn = contentView.findViewById(R.id.sysMsgCancel);
        cancelBtn.setText(R.string.cancel);
        cancelBtn.setTextColor(ContextCompat.getColor(mContext, R.color.gray8));
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(contentView);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        return dialog;
    }

    /**
     * Builds a tutorial card on view_tutorial_dialog with a drawable resource image loaded through
     * GetRecyclableBitmap.img_catch, HTML-formatted content, and one button that runs the callback
     * and then cancels. Unlike the image factories above, no exception is caught here.
     */
    @SuppressWarnings("all")
    public static Dialog systemTutorialDialog(Context mContext, int image, String content, final SystemDialogMethod onPositiveClick){
        final Dialog dialog = new Dialog(mContext);
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rawView =  inflater.inflate(R.layout.view_tutorial_dialog, null);

        ImageView imageView = rawView.findViewById(R.id.image);
        imageView.setImageBitmap(GetRecyclableBitmap.img_catch(mContext, image));

        TextView contentView = rawView.findViewById(R.id.content);
        // FROM_HTML_MODE_LEGACY separates block elements such as paragraphs with two newlines, so
        // inline tags like bold or line breaks in content are rendered as styled text.
        contentView.setText(HtmlCompat.fromHtml(content, HtmlCompat.FROM_HTML_MODE_LEGACY));

        Button okBtn = rawView.findViewById(R.id.button);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onPositiveClick != null) onPositiveClick.systemDialogOnClick();
                dialog.cancel();
            }
        });

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(rawView);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        return dialog;
    }
}
