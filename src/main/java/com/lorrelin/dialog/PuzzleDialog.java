/*
 * Builds the app's themed puzzle dialogs as static factories: each one inflates a layout, paints a
 * bitmap frame and a circular or plain icon, fills the title and body text, and wires one to three
 * buttons to caller-supplied callbacks. None of them shows what it builds; the caller gets an
 * unshown Dialog and must call show() on it. The hint dialog chains several of these: its hint
 * icon opens a warning dialog, whose confirm path opens a clue dialog and starts a background
 * thread that writes a "show_answer" record through CallDBSQLMethod. Button callbacks use the
 * three small interfaces declared here, which differ only in whether they carry typed text or the
 * dialog itself.
 */
package com.lorrelin.dialog;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.lorrelin.R;
import com.lorrelin.bitmap.GetRecyclableBitmap;
import com.lorrelin.bitmap.ImagePagerActivity;
import com.lorrelin.object.PuzzleItem;
import com.lorrelin.sqlite.CallDBSQLMethod;
import com.lorrelin.utility.StaticVarRestore;
import com.lorrelin.utility.TextUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Has no fields and keeps no state between calls; each factory call creates a new Dialog and a new
 * inflated view tree, so two calls never share views or listeners.
 */
public class PuzzleDialog {
    /**
     * Receives the raw text from GroupJoinDialog's input field each time its confirm button is
     * tapped; it may fire several times for one dialog because confirming does not close it.
     */
    public interface DialogInputMethod {
        void onDialogOnInput(String text);
    }

    /**
     * Returns a join-code dialog with a text field, a cancel button and a confirm button. Cancel
     * only closes the dialog. Confirm hands the current text to onInput and leaves the dialog
     * open, so the caller decides when to dismiss it, for example after the code has been checked.
     */
    public static Dialog GroupJoinDialog(final Context mContext, final DialogInputMethod onInput) {
        final Dialog dialog = new Dialog(mContext);

        final LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogView = inflater.inflate(R.layout.view_group_join_dialog, null);

        // The green frame is a decoded bitmap wrapped in a BitmapDrawable, not a layout drawable,
        // so the dialog's look is set here and not in the XML.
        dialogView.findViewById(R.id.dialogFrame).setBackground(new BitmapDrawable(mContext.getResources(), GetRecyclableBitmap.img_catch(mContext, R.drawable.image_game_dialog_green)));

        ImageView icon = dialogView.findViewById(R.id.icon);
        // Kept in a final local only for the icon; no other code here reads it after
        // setImageBitmap.
        final Bitmap iconBitmap = GetRecyclableBitmap.img_catch(mContext, R.drawable.image_player_teamcode);
        icon.setImageBitmap(iconBitmap);

        TextView title = dialogView.findViewById(R.id.sysMsgTitle);
        title.setText(R.string.join_code_msg);

        // The same view id that other layouts here use for body text is an EditText in this
        // layout, so it takes a hint rather than content.
        final EditText input = dialogView.findViewById(R.id.sysMsgContent);
        input.setHint(R.string.join_code_hint);

        // Buttons
        View leftButton = dialogView.findViewById(R.id.firstButton);
        TextView leftButtonText = dialogView.findViewById(R.id.firstButtonText);
        leftButtonText.setText(R.string.cancel);
        leftButtonText.setBackgroundColor(ContextCompat.getColor(mContext, R.color.default_dialog_light_green));
        // cancel() closes the dialog and runs any cancel listener the caller attached; no text is
        // delivered on this path.
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });

        View rightButton = dialogView.findViewById(R.id.secondButton);
        TextView rightButtonText = dialogView.findViewById(R.id.secondButtonText);
        rightButtonText.setText(R.string.confirm);
        rightButtonText.setTextColor(ContextCompat.getColor(mContext, R.color.gray14));
        // The confirm button has no dialog.cancel(), so tapping it twice calls onInput twice with
        // whatever the field holds at each tap.
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty field still reaches onInput as "", so any check for a blank code
                // belongs to the callback; a null onInput makes confirm do nothing at all.
                if (onInput != null && input.getText() != null)
                    onInput.onDialogOnInput(input.getText().toString());
            }
        });

        // Must come before setContentView: Android rejects window feature requests once content
        // has been added, so moving this line below the next one would throw.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogView);
        // A transparent window background lets the rounded bitmap frame show its own edges instead
        // of sitting on the default dialog panel.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return dialog;
    }

    /**
     * Returns the long hint dialog for a puzzle item. imgSrc is a URI string for the icon and
     * defaultSrc a drawable id used when it is null or fails to load. The hint icon's behaviour
     * depends on the arguments: a non-empty puzzleAnswer turns it into a reveal-answer path,
     * otherwise a non-null onNegativeClick turns it into a skip path, and with neither its
     * visibility is left as the layout sets it.
     */
    public static Dialog PuzzleHintDialog(final Context mContext, String title, String content, final String imgSrc, final int defaultSrc, final String puzzleAnswer, final DialogMethod onNegativeClick, final PuzzleItem clickItem) {
        final Dialog dialog = new Dialog(mContext);

        final LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogView = inflater.inflate(R.layout.view_long_location_hint_dialog, null);

        dialogView.findViewById(R.id.dialogFrame).setBackground(new BitmapDrawable(mContext.getResources(), GetRecyclableBitmap.img_catch(mContext, R.drawable.image_game_dialog_blue)));

        CircleImageView icon = dialogView.findViewById(R.id.icon);
        icon.setBackground(new BitmapDrawable(mContext.getResources(), GetRecyclableBitmap.img_catch(mContext, R.drawable.image_circle_blue_bg)));
        // Three outcomes for the icon: a loaded URI image that can be tapped to enlarge, a failed
        // load that falls back to defaultSrc, or no URI at all, which also uses defaultSrc; only
        // the first gets a click listener.
        if (imgSrc != null) {
            Uri uri = Uri.parse(imgSrc);
            // A null return from img_catch is the only failure signal this code checks; the
            // fallback icon is then not tappable.
            Bitmap bitmap = GetRecyclableBitmap.img_catch(mContext, uri);
            // 检查图片是否加载成功
            if (bitmap != null) {
                // 加载成功
                icon.setImageBitmap(bitmap);
                // Tapping the loaded image opens ImagePagerActivity on a one-element array holding
                // the original URI string, so the viewer reloads from imgSrc rather than reusing
                // this bitmap.
                icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(mContext, ImagePagerActivity.class);
                        // "selected" is 0 because the array built just below has exactly one
                        // entry, so index 0 is the only valid choice.
                        intent.putExtra("type", 0);
                        String[] imgGroup = {imgSrc};
                        intent.putExtra("img", imgGroup);
                        intent.putExtra("selected", 0);
                        mContext.startActivity(intent);
                    }
                });
            } else {
                // 加载失败
                icon.setImageBitmap(GetRecyclableBitmap.img_catch(mContext, defaultSrc));
            }
        } else {
            icon.setImageBitmap(GetRecyclableBitmap.img_catch(mContext, defaultSrc));
        }

        TextView titleTextView = dialogView.findViewById(R.id.sysMsgTitle);
        titleTextView.setText(title);
        TextView contentTextView = dialogView.findViewById(R.id.sysMsgContent);
        contentTextView.setText(content);

        // Hiding the second button frame leaves a single full-width "got it" button.
        View buttonFrame2 = dialogView.findViewById(R.id.buttonFrame2);
        buttonFrame2.setVisibility(View.GONE);

        View leftButton = dialogView.findViewById(R.id.firstButton);
        TextView leftButtonText = dialogView.findViewById(R.id.firstButtonText);
        leftButtonText.setText(R.string.i_got_it);
        leftButtonText.setBackgroundColor(ContextCompat.getColor(mContext, R.color.blue));
        // The only button here just cancels; neither callback is run from it.
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });

        // A null or empty answer string skips this branch, so an answer of "" falls through to the
        // skip branch when onNegativeClick is set.
        if (puzzleAnswer != null && puzzleAnswer.length() > 0) {
            View hintIcon = dialogView.findViewById(R.id.hintIcon);
            hintIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Disabling the icon first means a quick second tap cannot open another
                    // warning while this one is being built; this branch never re-enables it,
                    // since the hint dialog is dismissed on the next line anyway.
                    view.setEnabled(false);
                    // dismiss() rather than cancel() closes the hint dialog without running any
                    // cancel listener the caller may have attached.
                    dialog.dismiss();
                    String checkTitle = mContext.getString(R.string.warning_title);
                    String checkContent = mContext.getString(R.string.check_answer_warning);
                    String leftButtonText = mContext.getString(R.string.think_again);
                    String rightButtonText = mContext.getString(R.string.check_answer);

                    // PuzzleWarningDialog puts its positive argument on the second button and its
                    // negative argument on the first. Here the "think again" label is passed as
                    // positive, so it lands on the second button with an empty callback, and the
                    // "check answer" label is passed as negative, so it lands on the first button,
                    // whose callback below reveals the answer.
                    final Dialog checkDialog = PuzzleWarningDialog(mContext, checkTitle, checkContent, R.drawable.image_stagetips_warning, leftButtonText, new DialogMethod() {
                        @Override
                        public void dialogOnClick() {
                        }
                    }, rightButtonText, new DialogMethod() {
                        @Override
                        public void dialogOnClick() {
                            // The answer text becomes the clue dialog's body and showImgSrc is
                            // null, so its icon shows the default tip image and cannot be tapped.
                            String cDialogTitle = mContext.getString(R.string.check_answer);
                            String cDialogPositive = mContext.getString(R.string.got_it);
                            Bitmap clueBM = GetRecyclableBitmap.img_catch(mContext, R.drawable.image_stagetips_default);
                            Dialog cDialog = PuzzleClueDialog(mContext, cDialogTitle, puzzleAnswer, clueBM, null, cDialogPositive);
                            // PuzzleClueDialog always returns a new Dialog, so this null check
                            // never fails with the shown factory.
                            if (cDialog != null) cDialog.show();

                            // 紀錄查看解答紀錄並存入 database
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    ContentValues data = new ContentValues();
                                    // All four ids come from clickItem, so this path needs a
                                    // non-null PuzzleItem whenever an answer is supplied;
                                    // otherwise the thread fails here and no record is written.
                                    data.put("puzzle_item_id", clickItem.getId());
                                    data.put("puzzle_id", clickItem.getPuzzleId());
                                    data.put("guide_id", clickItem.getGuideId());
                                    data.put("spot_key_id", clickItem.getSpotKeyId());

                                    // -1 is stored when no user can be found even after the reload
                                    // below, so records for unknown users keep the column filled
                                    // rather than missing.
                                    long userId = -1;
                                    if (StaticVarRestore.userO != null) {
                                        userId = StaticVarRestore.userO.getUserId();
                                    } else {
                                        // Called only when the static user object is absent; the
                                        // code then re-reads StaticVarRestore.userO, relying on
                                        // this call to have filled it.
                                        CallDBSQLMethod.getUserTokenData(mContext);
                                        if (StaticVarRestore.userO != null) {
                                            userId = StaticVarRestore.userO.getUserId();
                                        }
                                    }
                                    data.put("user_id", userId);

                                    // HH is the 24-hour field, so a reveal at half past two in the
                                    // afternoon is stored as 14:30:00 for its time part; the
                                    // device's default time zone is used.
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    Date currentTime = new Date();
                                    String date = sdf.format(currentTime);
                                    data.put("time", date);

                                    // The type tag marks this row as an answer reveal, separating
                                    // it from other kinds of rows the same table may hold.
                                    data.put("type", "show_answer");

                                    // 輸入裝置 token
                                    String appToken = TextUtils.getAppLocalToken();
                                    data.put("app_local_token", appToken);

                                    // 存入資料庫
                                    CallDBSQLMethod.InsertDataBaseData(mContext, "puzzle_record_data", data);
                                }
                            }).start();
                        }
                    });
                    // Only the warning is shown here; the clue dialog appears later, and only if
                    // the user taps the button wired to reveal the answer.
                    if (checkDialog != null) checkDialog.show();
                }
            });
            // Made visible only after its listener is set, so the icon never appears without a tap
            // action on this path.
            hintIcon.setVisibility(View.VISIBLE);
        } else if (onNegativeClick != null) {
            // 沒有解答時，提示標誌改為提供跳過探索
            View hintIcon = dialogView.findViewById(R.id.hintIcon);
            hintIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Disabled so rapid taps do not stack warnings; unlike the answer branch, this
                    // one re-enables the icon once the warning is shown.
                    view.setEnabled(false);
                    dialog.dismiss();
                    String checkTitle = mContext.getString(R.string.warning_title);
                    String checkContent = mContext.getString(R.string.skip_explore_warning);
                    String leftButtonText = mContext.getString(R.string.search_again);
                    String rightButtonText = mContext.getString(R.string.skip_explore);

                    // Same argument swap as the answer branch: "search again" is passed as
                    // positive and lands on the second button with an empty callback, while "skip
                    // exploration" is passed as negative and lands on the first button, which runs
                    // onNegativeClick.
                    final Dialog checkDialog = PuzzleWarningDialog(mContext, checkTitle, checkContent, R.drawable.image_locationtips_warning, leftButtonText, new DialogMethod() {
                        @Override
                        public void dialogOnClick() {
                        }
                    }, rightButtonText, new DialogMethod() {
                        @Override
                        public void dialogOnClick() {
                            // The caller's skip action runs only after the user confirms in the
                            // warning, never straight from the hint icon.
                            onNegativeClick.dialogOnClick();
                        }
                    });
                    if (checkDialog != null) checkDialog.show();
                    // The hint dialog has already been dismissed, so re-enabling only matters if
                    // the caller shows the same dialog again.
                    view.setEnabled(true);
                }
            });
            hintIcon.setVisibility(View.VISIBLE);
        }

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogView);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return dialog;
    }

    /**
     * Returns the long hint layout with one "go forward" button. The icon follows the same URI,
     * fallback and tap-to-enlarge rules as PuzzleHintDialog.
     */
    public static Dialog PuzzleNextDialog(final Context mContext, String title, String content, final String imgSrc, final int defaultSrc, final DialogMethod onPositiveClick) {
        final Dialog dialog = new Dialog(mContext);

        final LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogView = inflater.inflate(R.layout.view_long_location_hint_dialog, null);

        dialogView.findViewById(R.id.dialogFrame).setBackground(new BitmapDrawable(mContext.getResources(), GetRecyclableBitmap.img_catch(mContext, R.drawable.image_game_dialog_blue)));

        CircleImageView icon = dialogView.findViewById(R.id.icon);
        icon.setBackground(new BitmapDrawable(mContext.getResources(), GetRecyclableBitmap.img_catch(mContext, R.drawable.image_circle_blue_bg)));
        if (imgSrc != null) {
            Uri uri = Uri.parse(imgSrc);
            Bitmap bitmap = GetRecyclableBitmap.img_catch(mContext, uri);
            // 檢查圖片是否加載成功
            if (bitmap != null) {
                // 加載成功
                icon.setImageBitmap(bitmap);
                icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(mContext, ImagePagerActivity.class);
                        intent.putExtra("type", 0);
                        String[] imgGroup = {imgSrc};
                        intent.putExtra("img", imgGroup);
                        intent.putExtra("selected", 0);
                        mContext.startActivity(intent);
                    }
                });
            } else {
                // 加載失敗
                icon.setImageBitmap(GetRecyclableBitmap.img_catch(mContext, defaultSrc));
            }
        } else {
            icon.setImageBitmap(GetRecyclableBitmap.img_catch(mContext, defaultSrc));
        }

        TextView titleTextView = dialogView.findViewById(R.id.sysMsgTitle);
        titleTextView.setText(title);
        TextView contentTextView = dialogView.findViewById(R.id.sysMsgContent);
        contentTextView.setText(content);

        View buttonFrame2 = dialogView.findViewById(R.id.buttonFrame2);
        buttonFrame2.setVisibility(View.GONE);

        View leftButton = dialogView.findViewById(R.id.firstButton);
        TextView leftButtonText = dialogView.findViewById(R.id.firstButtonText);
        leftButtonText.setText(R.string.puzzle_forward);
        leftButtonText.setBackgroundColor(ContextCompat.getColor(mContext, R.color.blue));
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancelled before the callback runs, so any dialog the callback opens appears
                // after this one has started closing; closing with the back key or by tapping
                // outside skips onPositiveClick.
                dialog.cancel();
                if (onPositiveClick != null) onPositiveClick.dialogOnClick();
            }
        });

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogView);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return dialog;
    }

    /**
     * Returns a red wrong-answer dialog on the shorter location-hint layout; it has one button
     * that only closes it, and no callback.
     */
    public static Dialog PuzzleWrongDialog(final Context mContext, String title, String content, final String imgSrc, final int defaultSrc) {
        final Dialog dialog = new Dialog(mContext);

        final LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogView = inflater.inflate(R.layout.view_location_hint_dialog, null);

        dialogView.findViewById(R.id.dialogFrame).setBackground(new BitmapDrawable(mContext.getResources(), GetRecyclableBitmap.img_catch(mContext, R.drawable.image_game_dialog_red)));

        CircleImageView icon = dialogView.findViewById(R.id.icon);
        icon.setBackground(new BitmapDrawable(mContext.getResources(), GetRecyclableBitmap.img_catch(mContext, R.drawable.image_circle_red_bg)));
        // Same three-way icon choice as the hint dialog: loaded URI image with tap-to-enlarge, or
        // defaultSrc on a null URI or a failed load.
        if (imgSrc != null) {
            Uri uri = Uri.parse(imgSrc);
            Bitmap bitmap = GetRecyclableBitmap.img_catch(mContext, uri);
            // 檢查圖片是否加載成功
            if (bitmap != null) {
                // 加載成功
                icon.setImageBitmap(bitmap);
                icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(mContext, ImagePagerActivity.class);
                        intent.putExtra("type", 0);
                        String[] imgGroup = {imgSrc};
                        intent.putExtra("img", imgGroup);
                        intent.putExtra("selected", 0);
                        mContext.startActivity(intent);
                    }
                });
            } else {
                // 加載失敗
                icon.setImageBitmap(GetRecyclableBitmap.img_catch(mContext, defaultSrc));
            }
        } else {
            icon.setImageBitmap(GetRecyclableBitmap.img_catch(mContext, defaultSrc));
        }

        TextView titleTextView = dialogView.findViewById(R.id.sysMsgTitle);
        titleTextView.setText(title);
        TextView contentTextView = dialogView.findViewById(R.id.sysMsgContent);
        contentTextView.setText(content);

        View buttonFrame2 = dialogView.findViewById(R.id.buttonFrame2);
        buttonFrame2.setVisibility(View.GONE);

        View leftButton = dialogView.findViewById(R.id.firstButton);
        TextView leftButtonText = dialogView.findViewById(R.id.firstButtonText);
        leftButtonText.setText(R.string.i_got_it);
        leftButtonText.setBackgroundColor(ContextCompat.getColor(mContext, R.color.default_dialog_red));
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogView);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return dialog;
    }

    /**
     * Returns the orange correct-answer dialog. Unlike the wrong and hint dialogs, it takes no
     * default image argument and falls back to a fixed stage-cleared drawable.
     */
    public static Dialog PuzzleCorrectDialog(final Context mContext, String title, String content, final String imgSrc, final DialogMethod onClose) {
        final Dialog dialog = new Dialog(mContext);

        final LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogView = inflater.inflate(R.layout.view_long_location_hint_dialog, null);

        dialogView.findViewById(R.id.dialogFrame).setBackground(new BitmapDrawable(mContext.getResources(), GetRecyclableBitmap.img_catch(mContext, R.drawable.image_game_dialog_orange)));

        CircleImageView icon = dialogView.findViewById(R.id.icon);
        icon.setBackground(new BitmapDrawable(mContext.getResources(), GetRecyclableBitmap.img_catch(mContext, R.drawable.image_circle_orange_bg)));
        if (imgSrc != null) {
            Uri uri = Uri.parse(imgSrc);
            Bitmap bitmap = GetRecyclableBitmap.img_catch(mContext, uri);
            // 檢查圖片是否加載成功
            if (bitmap != null) {
                // 加載成功
                icon.setImageBitmap(bitmap);
                icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(mContext, ImagePagerActivity.class);
                        intent.putExtra("type", 0);
                        String[] imgGroup = {imgSrc};
                        intent.putExtra("img", imgGroup);
                        intent.putExtra("selected", 0);
                        mContext.startActivity(intent);
                    }
                });
            } else {
                // 加載失敗
                icon.setImageBitmap(GetRecyclableBitmap.img_catch(mContext, R.drawable.image_stagecleared_default));
            }
        } else {
            icon.setImageBitmap(GetRecyclableBitmap.img_catch(mContext, R.drawable.image_stagecleared_default));
        }

        TextView titleTextView = dialogView.findViewById(R.id.sysMsgTitle);
        titleTextView.setText(title);
        TextView contentTextView = dialogView.findViewById(R.id.sysMsgContent);
        contentTextView.setText(content);

        View buttonFrame2 = dialogView.findViewById(R.id.buttonFrame2);
        buttonFrame2.setVisibility(View.GONE);

        View leftButton = dialogView.findViewById(R.id.firstButton);
        TextView leftButtonText = dialogView.findViewById(R.id.firstButtonText);
        leftButtonText.setText(R.string.i_got_it);
        leftButtonText.setBackgroundColor(ContextCompat.getColor(mContext, R.color.light_orange2));
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // onClose runs only from this button; closing with the back key or by tapping
                // outside does not call it, because no cancel listener is set.
                dialog.cancel();
                if (onClose != null) onClose.dialogOnClick();
            }
        });

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogView);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return dialog;
    }

    /**
     * Returns the green clue dialog from an already-decoded bitmap. showImgSrc is a separate URI
     * string used only for the enlarged view, and positive is the label of the only possible
     * button.
     */
    public static Dialog PuzzleClueDialog(final Context mContext, String title, String content, Bitmap imgSrc, final String showImgSrc, String positive) {
        final Dialog dialog = new Dialog(mContext);

        final LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogView = inflater.inflate(R.layout.view_location_hint_dialog, null);

        dialogView.findViewById(R.id.dialogFrame).setBackground(new BitmapDrawable(mContext.getResources(), GetRecyclableBitmap.img_catch(mContext, R.drawable.image_game_dialog_green)));

        CircleImageView icon = dialogView.findViewById(R.id.icon);
        icon.setBackground(new BitmapDrawable(mContext.getResources(), GetRecyclableBitmap.img_catch(mContext, R.drawable.image_circle_green_bg)));
        // A non-null bitmap is shown as is; tapping enlarges only when showImgSrc is also
        // non-empty, so a bitmap with a null or "" source is shown but not clickable.
        if (imgSrc != null) {
            icon.setImageBitmap(imgSrc);
            if (showImgSrc != null && showImgSrc.length() > 0) {
                icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(mContext, ImagePagerActivity.class);
                        intent.putExtra("type", 0);
                        String[] imgGroup = {showImgSrc};
                        intent.putExtra("img", imgGroup);
                        intent.putExtra("selected", 0);
                        mContext.startActivity(intent);
                    }
                });
            }
        } else {
            // With no bitmap the open-box drawable is used, and showImgSrc is ignored even if it
            // is set.
            Bitmap defaultBM = GetRecyclableBitmap.img_catch(mContext, R.drawable.image_boxopen);
            icon.setImageBitmap(defaultBM);
        }

        TextView titleTextView = dialogView.findViewById(R.id.sysMsgTitle);
        titleTextView.setText(title);
        TextView contentTextView = dialogView.findViewById(R.id.sysMsgContent);
        contentTextView.setText(content);

        View buttonFrame1 = dialogView.findViewById(R.id.buttonFrame1);
        // A null label hides the first frame, and the second is always hidden below, so the dialog
        // then has no buttons and can only be closed by the back key or an outside tap.
        if (positive == null) {
            buttonFrame1.setVisibility(View.GONE);
        } else {
            View leftButton = dialogView.findViewById(R.id.firstButton);
            TextView leftButtonText = dialogView.findViewById(R.id.firstButtonText);
            leftButtonText.setText(positive);
            leftButtonText.setBackgroundColor(ContextCompat.getColor(mContext, R.color.default_dialog_light_green));
            leftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.cancel();
                }
            });
        }

        // Hidden in both cases, so this dialog never has more than one button.
        View buttonFrame2 = dialogView.findViewById(R.id.buttonFrame2);
        buttonFrame2.setVisibility(View.GONE);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogView);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return dialog;
    }

    /**
     * Returns a red warning dialog with up to two buttons. The negative label and callback go on
     * the first button and the positive ones on the second; a null label hides that button's
     * frame, so passing both labels as null leaves no buttons.
     */
    public static Dialog PuzzleWarningDialog(final Context mContext, String title, String content, int imgSrc
            , String positive, final DialogMethod onPositiveClick, String negative, final DialogMethod onNegativeClick) {
        final Dialog dialog = new Dialog(mContext);

        final LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogView = inflater.inflate(R.layout.view_location_hint_dialog, null);

        dialogView.findViewById(R.id.dialogFrame).setBackground(new BitmapDrawable(mContext.getResources(), GetRecyclableBitmap.img_catch(mContext, R.drawable.image_game_dialog_red)));

        CircleImageView icon = dialogView.findViewById(R.id.icon);
        icon.setBackground(new BitmapDrawable(mContext.getResources(), GetRecyclableBitmap.img_catch(mContext, R.drawable.image_circle_red_bg)));
        // imgSrc here is a drawable resource id, not a URI, so there is no load-failure fallback
        // as in the dialogs above.
        icon.setImageBitmap(GetRecyclableBitmap.img_catch(mContext, imgSrc));

        TextView titleTextView = dialogView.findViewById(R.id.sysMsgTitle);
        titleTextView.setText(title);
        TextView contentTextView = dialogView.findViewById(R.id.sysMsgContent);
        contentTextView.setText(content);

        View buttonFrame1 = dialogView.findViewById(R.id.buttonFrame1);
        if (negative == null) {
            buttonFrame1.setVisibility(View.GONE);
        } else {
            View leftButton = dialogView.findViewById(R.id.firstButton);
            TextView leftButtonText = dialogView.findViewById(R.id.firstButtonText);
            leftButtonText.setText(negative);
            leftButtonText.setBackgroundColor(ContextCompat.getColor(mContext, R.color.default_dialog_red));
            leftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The negative path closes first and then runs the callback, so a dialog
                    // opened by onNegativeClick appears after this one has started closing.
                    dialog.cancel();
                    if (onNegativeClick != null) onNegativeClick.dialogOnClick();
                }
            });
        }

        View buttonFrame2 = dialogView.findViewById(R.id.buttonFrame2);
        if (positive == null) {
            buttonFrame2.setVisibility(View.GONE);
        } else {
            View rightButton = dialogView.findViewById(R.id.secondButton);
            TextView rightButtonText = dialogView.findViewById(R.id.secondButtonText);
            rightButtonText.setText(positive);
            rightButtonText.setTextColor(ContextCompat.getColor(mContext, R.color.gray14));
            rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The positive path runs the callback before closing, the reverse order of the
                    // negative button; a callback that reads this dialog's state still sees it
                    // open.
                    if (onPositiveClick != null) onPositiveClick.dialogOnClick();
                    dialog.cancel();
                }
            });
        }

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogView);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return dialog;
    }

    /**
     * Returns the leader's route-pick confirmation on its own layout with real Button views.
     * Confirm closes and then runs onClick; cancel only closes.
     */
    public static Dialog PuzzleRoutePickDialog(final Context mContext, DialogMethod onClick) {
        final Dialog dialog = new Dialog(mContext);

        final LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogView = inflater.inflate(R.layout.view_route_pick_dialog, null);

        dialogView.findViewById(R.id.dialogFrame).setBackground(new BitmapDrawable(mContext.getResources(), GetRecyclableBitmap.img_catch(mContext, R.drawable.image_game_dialog_red_01)));

        CircleImageView icon = dialogView.findViewById(R.id.icon);
        icon.setBackground(new BitmapDrawable(mContext.getResources(), GetRecyclableBitmap.img_catch(mContext, R.drawable.image_circle_red_bg)));
        icon.setImageBitmap(GetRecyclableBitmap.img_catch(mContext, R.drawable.image_dialog_warning_red));

        TextView titleTextView = dialogView.findViewById(R.id.title);
        titleTextView.setText(R.string.helpful_tips);
        TextView contentTextView = dialogView.findViewById(R.id.content);
        contentTextView.setText(R.string.leader_route_choose_hint);

        // This layout's buttons are Buttons with their own text, unlike the frame-plus-label pairs
        // used by the dialogs above.
        Button rightButton = dialogView.findViewById(R.id.positive);
        rightButton.setText(R.string.confirm);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                if (onClick != null) onClick.dialogOnClick();
            }
        });
        Button leftButton = dialogView.findViewById(R.id.negative);
        leftButton.setText(R.string.cancel);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogView);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return dialog;
    }

    /**
     * Returns the member's route-wait notice with a single confirm button that runs onClick and
     * then closes the dialog.
     */
    public static Dialog PuzzleRouteWaitDialog(final Context mContext, DialogMethod onClick) {
        final Dialog dialog = new Dialog(mContext);

        final LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogView = inflater.inflate(R.layout.view_route_wait_dialog, null);

        TextView titleTextView = dialogView.findViewById(R.id.title);
        titleTextView.setText(R.string.member_route_choose_title);
        TextView contentTextView = dialogView.findViewById(R.id.content);
        contentTextView.setText(R.string.member_route_choose_hint);

        Button rightButton = dialogView.findViewById(R.id.positive);
        rightButton.setText(R.string.confirm);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClick != null) onClick.dialogOnClick();
                dialog.cancel();
            }
        });

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogView);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // With cancelable off, the back key and outside taps do nothing, so the confirm button is
        // the only way this dialog closes.
        dialog.setCancelable(false);

        return dialog;
    }

    /**
     * Like DialogMethod, but the callback also receives the dialog whose button was tapped, for
     * callers that need to act on it before it closes.
     */
    public interface DialogClickMethod {
        void dialogOnClick(Dialog dialog);
    }

    /**
     * Returns a two-button choice dialog. Each label, colour and callback triple sets up one
     * button, and a null label hides that button's frame. Both callbacks run before the dialog is
     * cancelled and receive it as their argument.
     */
    public static Dialog DoubleChoiceDialog(final Context mContext, String title, String content, int imgSrc,
                                            String firstBtnText, int firstBtnColor, final DialogClickMethod onFirstBtnClick,
                                            String secondBtnText, int secondBtnColor, final DialogClickMethod onSecondBtnClick) {

        final Dialog dialog = new Dialog(mContext);

        final LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogView = inflater.inflate(R.layout.view_puzzle_double_choice_dialog, null);

        // Dialog 背景
        dialogView.findViewById(R.id.dialogFrame).setBackground(new BitmapDrawable(mContext.getResources(), GetRecyclableBitmap.img_catch(mContext, R.drawable.image_game_dialog_red_01)));

        // Dialog Icon 背景
        dialogView.findViewById(R.id.iconBgFrame).setBackgroundColor(ContextCompat.getColor(mContext, R.color.default_dialog_red));

        // Dialog Icon
        ImageView icon = dialogView.findViewById(R.id.iconView);
        // imgSrc is a drawable resource id loaded through Glide rather than img_catch, so this
        // icon is decoded and set asynchronously.
        Glide.with(mContext).load(imgSrc).into(icon);

        // Dialog Title
        TextView titleTextView = dialogView.findViewById(R.id.titleView);
        titleTextView.setText(title);

        // Dialog Content
        TextView contentTextView = dialogView.findViewById(R.id.contentView);
        contentTextView.setText(content);

        // Buttons
        View buttonFrame1 = dialogView.findViewById(R.id.buttonFrame1);
        if (firstBtnText == null) {
            buttonFrame1.setVisibility(View.GONE);
        } else {
            View leftButton = dialogView.findViewById(R.id.firstButton);
            TextView leftButtonText = dialogView.findViewById(R.id.firstButtonText);
            leftButtonText.setText(firstBtnText);
            // The two colours are applied differently: the first as the label's background, the
            // second below as its text colour. Both are resource ids passed to
            // ContextCompat.getColor, so a raw ARGB value would fail the resource lookup.
            leftButtonText.setBackgroundColor(ContextCompat.getColor(mContext, firstBtnColor));
            leftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The callback runs before cancel(), so it still gets an open dialog; a
                    // callback that dismisses it itself leaves the following cancel() with nothing
                    // left to close.
                    if (onFirstBtnClick != null) onFirstBtnClick.dialogOnClick(dialog);
                    dialog.cancel();
                }
            });
        }

        View buttonFrame2 = dialogView.findViewById(R.id.buttonFrame2);
        if (secondBtnText == null) {
            buttonFrame2.setVisibility(View.GONE);
        } else {
            View rightButton = dialogView.findViewById(R.id.secondButton);
            TextView rightButtonText = dialogView.findViewById(R.id.secondButtonText);
            rightButtonText.setText(secondBtnText);
            rightButtonText.setTextColor(ContextCompat.getColor(mContext, secondBtnColor));
            rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onSecondBtnClick != null) onSecondBtnClick.dialogOnClick(dialog);
                    dialog.cancel();
                }
            });
        }

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogView);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return dialog;
    }

    /**
     * Returns a three-button choice dialog on its own layout. It works like DoubleChoiceDialog,
     * except that it hides individual buttons rather than frames and applies all three colours as
     * text colour.
     */
    public static Dialog TripleChoiceDialog(final Context mContext, String title, String content, int imgSrc,
                                            String firstBtnText, int firstBtnColor, final DialogClickMethod onFirstBtnClick,
                                            String secondBtnText, int secondBtnColor, final DialogClickMethod onSecondBtnClick,
                                            String thirdBtnText, int thirdBtnColor, final DialogClickMethod onThirdBtnClick) {

        final Dialog dialog = new Dialog(mContext);

        final LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogView = inflater.inflate(R.layout.view_puzzle_triple_choice_dialog, null);

        // Dialog 背景
        dialogView.findViewById(R.id.dialogFrame).setBackground(new BitmapDrawable(mContext.getResources(), GetRecyclableBitmap.img_catch(mContext, R.drawable.image_game_dialog_red_02)));

        // Dialog Icon 背景
        dialogView.findViewById(R.id.iconBgFrame).setBackgroundColor(ContextCompat.getColor(mContext, R.color.default_dialog_red));

        // Dialog Icon
        ImageView icon = dialogView.findViewById(R.id.iconView);
        Glide.with(mContext).load(imgSrc).into(icon);

        // Dialog Title
        TextView titleTextView = dialogView.findViewById(R.id.titleView);
        titleTextView.setText(title);

        // Dialog Content
        TextView contentTextView = dialogView.findViewById(R.id.contentView);
        contentTextView.setText(content);

        // Buttons
        View leftButton = dialogView.findViewById(R.id.firstButton);
        // Visibility is set on the button itself in both branches, so a given label alone decides
        // whether that button shows, whatever the layout's default.
        if (firstBtnText == null) {
            leftButton.setVisibility(View.GONE);
        } else {
            leftButton.setVisibility(View.VISIBLE);
            TextView leftButtonText = dialogView.findViewById(R.id.firstButtonText);
            leftButtonText.setText(firstBtnText);
            leftButtonText.setTextColor(ContextCompat.getColor(mContext, firstBtnColor));
            leftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onFirstBtnClick != null) onFirstBtnClick.dialogOnClick(dialog);
                    dialog.cancel();
                }
            });
        }

        View middleButton = dialogView.findViewById(R.id.secondButton);
        if (secondBtnText == null) {
            middleButton.setVisibility(View.GONE);
        } else {
            middleButton.setVisibility(View.VISIBLE);
            TextView middleButtonText = dialogView.findViewById(R.id.secondButtonText);
            middleButtonText.setText(secondBtnText);
            middleButtonText.setTextColor(ContextCompat.getColor(mContext, secondBtnColor));
            middleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Like the others, the middle callback receives the dialog and runs before
                    // cancel().
                    if (onSecondBtnClick != null) onSecondBtnClick.dialogOnClick(dialog);
                    dialog.cancel();
                }
            });
        }

        View rightButton = dialogView.findViewById(R.id.thirdButton);
        if (thirdBtnText == null) {
            rightButton.setVisibility(View.GONE);
        } else {
            rightButton.setVisibility(View.VISIBLE);
            TextView rightButtonText = dialogView.findViewById(R.id.thirdButtonText);
            rightButtonText.setText(thirdBtnText);
            rightButtonText.setTextColor(ContextCompat.getColor(mContext, thirdBtnColor));
            rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onThirdBtnClick != null) onThirdBtnClick.dialogOnClick(dialog);
                    dialog.cancel();
                }
            });
        }

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogView);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return dialog;
    }

    /**
     * Plain no-argument callback used by most factories here; an empty implementation is how a
     * caller makes a button that only closes its dialog.
     */
    public interface DialogMethod {
        void dialogOnClick();
    }
}
