/*
 * Loads an image, or a blank note background when none is given, into a PhotoEditor canvas, lets
 * the user draw or erase with four sizes and eight colors, and saves the result as a JPEG.
 * onCreate reads the "data" bundle, then initialViews builds the canvas and wires every button,
 * and updateEditUI(0) enters draw mode. currentMode, sizeIndex and colorIndex are shared by
 * updateEditUI and the select methods, so a picked size and color carry across mode switches.
 * Saving goes into MediaStore under DCIM/Lorrelin on Android 10 and up outside puzzle mode, and
 * otherwise to a file path. Both routes end in a local "update_gallery" broadcast, RESULT_OK and
 * finish.
 */
package com.lorrelin.v2.game;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lorrelin.R;
import com.lorrelin.bitmap.BitmapUtils;
import com.lorrelin.bitmap.GetRecyclableBitmap;
import com.lorrelin.dialog.SystemDialog;
import com.lorrelin.file.FilesMkdir;
import com.lorrelin.parent.ImmersiveActivity;
import com.lorrelin.utility.Constant;
import com.lorrelin.utility.StaticVarRestore;
import com.lorrelin.utility.TextUtils;
import com.squareup.picasso.Picasso;

import ja.burhanrashid52.photoeditor.OnPhotoEditorListener;
import ja.burhanrashid52.photoeditor.OnSaveBitmap;
import ja.burhanrashid52.photoeditor.PhotoEditor;
import ja.burhanrashid52.photoeditor.PhotoEditorView;
import ja.burhanrashid52.photoeditor.ViewType;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class EditImageActivity extends ImmersiveActivity {

    /**
     * img is the raw "image" string from the bundle and imgUri is its parsed form. Both stay null
     * when no image was passed, which makes initialViews show the blank note and makes the
     * file-path save fall back to guideId or spotKeyId naming.
     */
    String img;
    Uri imgUri;
    /**
     * Zero means the key was absent, because the save code only uses these ids when they are
     * greater than zero.
     */
    long guideId = 0;
    int spotKeyId = 0;

    /**
     * Built in initialViews after the source image is set. The click handlers and size/color
     * setters check it for null before use.
     */
    PhotoEditor photoEditor;
    PhotoEditorView photoEditorView;

    /**
     * Holds the one dialog currently on screen. Each handler dismisses the old one before building
     * a new one, so these dialogs never stack.
     */
    Dialog customDialog;

    // 擴展按鈕
    ImageView undo;
    ImageView redo;
    ImageView draw;
    ImageView erase;
    ImageView clear;
    ImageView close;
    ImageView save;
    View controlPanel;
    View sizePanel;
    View size1;
    View size2;
    View size3;
    View size4;
    View colorPanel;
    View color1;
    View color2;
    View color3;
    View color4;
    View color5;
    View color6;
    View color7;
    View color8;
    View colorSelection1;
    View colorSelection2;
    View colorSelection3;
    View colorSelection4;
    View colorSelection5;
    View colorSelection6;
    View colorSelection7;
    View colorSelection8;

    /**
     * currentMode is -1 until updateEditUI runs. The size buttons test only MODE_DRAW and
     * MODE_ERASE, so they do nothing in that state. The two mode values are final with literal
     * initializers, which makes them constants that can serve as case labels in updateEditUI.
     */
    int currentMode = -1;
    final int MODE_DRAW = 0;
    final int MODE_ERASE = 1;

    /**
     * -1 means nothing has been picked yet. sizeIndex is shared by brush and eraser. For example,
     * picking index 2 (15 dp) while drawing and then tapping erase gives a 15 dp eraser.
     */
    int sizeIndex = -1;
    int colorIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set after super.onCreate but before setContentView, so the layout is inflated with the
        // fullscreen no-action-bar theme.
        setTheme(android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen);
        setContentView(R.layout.activity_edit_image);

        try {
            Intent intent = getIntent();
            // Returning here skips initialViews, leaving the bare layout with no listeners.
            if (intent == null) return;

            // Each key is read only when present, so missing keys keep the defaults of null, 0 and
            // 0.
            Bundle bundle = intent.getBundleExtra("data");
            if (bundle != null) {
                if (bundle.containsKey("image")) {
                    img = bundle.getString("image");
                    // An "image" key holding null leaves imgUri null, which is treated the same as
                    // no image.
                    if (img != null) imgUri = Uri.parse(img);
                }
                if (bundle.containsKey("guide_id")) guideId = bundle.getLong("guide_id");
                if (bundle.containsKey("spot_key_id")) spotKeyId = bundle.getInt("spot_key_id");
            }

            // initialViews must run before updateEditUI because updateEditUI dereferences
            // colorPanel, sizePanel, draw and erase. Any exception in this setup finishes the
            // activity rather than leaving a half-wired screen.
            initialViews();
            // Both indexes are still -1 here, so this selects size index 0 (5 dp) and color index
            // 0 (white).
            updateEditUI(0);    // default
            updateControlVisibility(true);
        } catch (Exception e) {
            e.printStackTrace();
            finishActivity();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only at creation, so the navigation bar is hidden again each
        // time the activity comes back to the foreground.
        BitmapUtils.hideNavigationBar(this);
    }

    @Override
    public void onBackPressed() {
        // Back does not finish directly. It opens the same abandon dialog as the close button, and
        // only its abandon action calls finishActivity.
        if (customDialog != null) customDialog.dismiss();
        customDialog = SystemDialog.getDefaultDialogForm2(
                this,
                getString(R.string.abandon_note_title),
                getString(R.string.abandon_note_content),
                getString(R.string.continue_edit),
                null,
                getString(R.string.abandon),
                R.color.default_dialog_red,
                new SystemDialog.SystemDialogMethod() {
                    @Override
                    public void systemDialogOnClick() {
                        finishActivity();
                    }
                });
        showFullScreenDialog(customDialog);
    }

    /**
     * Every exit path in this activity, including the save success callbacks, funnels through
     * here.
     */
    private void finishActivity() {
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private void initialViews() {
        // 繪圖區塊
        photoEditorView = findViewById(R.id.photoEditorView);
        // With an image URI the canvas shows that image. Otherwise it uses the note background
        // drawable scaled to the screen size stored in StaticVarRestore.
        if (imgUri != null) {
            photoEditorView.getSource().setImageURI(imgUri);
        } else {
            int maxWidth = StaticVarRestore.screenWidth;
            int maxHeight = StaticVarRestore.screenHeight;
            Bitmap bitmapImage = GetRecyclableBitmap.img_catch(this, R.drawable.image_bg_note);
            // Both width and height are given, so the bitmap is stretched to exactly the screen
            // size whatever its own aspect ratio.
            Bitmap scale = Bitmap.createScaledBitmap(bitmapImage, maxWidth, maxHeight, true);
            photoEditorView.getSource().setImageBitmap(scale);
            photoEditorView.getSource().setBackgroundResource(R.drawable.image_bg_note);
            photoEditorView.setBackgroundColor(ContextCompat.getColor(this, R.color.red));
        }

        // Built only after the source view has its image, so the editor wraps the final source.
        photoEditor = new PhotoEditor.Builder(this, photoEditorView)
                .build();

        photoEditor.setOnPhotoEditorListener(new OnPhotoEditorListener() {
            @Override
            public void onEditTextChangeListener(View rootView, String text, int colorCode) {

            }

            @Override
            public void onAddViewListener(ViewType viewType, int numberOfAddedViews) {
            }

            @Override
            public void onRemoveViewListener(ViewType viewType, int numberOfAddedViews) {
            }

            // The control panel is hidden while a view on the canvas is being changed and shown
            // again when the change stops, which keeps the buttons out of the way of the gesture.
            @Override
            public void onStartViewChangeListener(ViewType viewType) {
                updateControlVisibility(false);
            }

            @Override
            public void onStopViewChangeListener(ViewType viewType) {
                updateControlVisibility(true);
            }

            @Override
            public void onTouchSourceImage(android.view.MotionEvent event) {}
        });

        // 取得按鈕
        undo = findViewById(R.id.undo);
        undo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Undo and redo go through the editor's own history. No state in this activity
                // changes.
                if (photoEditor != null) photoEditor.undo();
            }
        });
        redo = findViewById(R.id.redo);
        redo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (photoEditor != null) photoEditor.redo();
            }
        });
        draw = findViewById(R.id.draw);
        draw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 0 and 1 here are the MODE_DRAW and MODE_ERASE values.
                updateEditUI(0);
            }
        });
        erase = findViewById(R.id.erase);
        erase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateEditUI(1);
            }
        });
        clear = findViewById(R.id.clear);
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (customDialog != null) customDialog.dismiss();
                // Clearing needs confirmation. Only the yes button runs clearAllViews, and the no
                // button gets a null callback.
                customDialog = SystemDialog.getDefaultDialogForm2(
                        EditImageActivity.this,
                        getString(R.string.helpful_tips),
                        getString(R.string.edit_clear),
                        getString(R.string.no),
                        null,
                        getString(R.string.yes),
                        R.color.default_dialog_red,
                        new SystemDialog.SystemDialogMethod() {
                            @Override
                            public void systemDialogOnClick() {
                                if (photoEditor != null) photoEditor.clearAllViews();
                            }
                        });
                showFullScreenDialog(customDialog);
            }
        });
        close = findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (customDialog != null) customDialog.dismiss();
                customDialog = SystemDialog.getDefaultDialogForm2(
                        EditImageActivity.this,
                        getString(R.string.abandon_note_title),
                        getString(R.string.abandon_note_content),
                        getString(R.string.continue_edit),
                        null,
                        getString(R.string.abandon),
                        R.color.default_dialog_red,
                        new SystemDialog.SystemDialogMethod() {
                            @Override
                            public void systemDialogOnClick() {
                                finishActivity();
                            }
                        });
                showFullScreenDialog(customDialog);
            }
        });
        save = findViewById(R.id.save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (customDialog != null) customDialog.dismiss();
                // Single-action dialog: the save button runs the callback below and continue_edit
                // has no callback.
                customDialog = SystemDialog.getDefaultDialogForm1(
                        EditImageActivity.this,
                        getString(R.string.save_note_title),
                        getString(R.string.save_note_content),
                        getString(R.string.save),
                        R.color.blue,
                        new SystemDialog.SystemDialogMethod() {
                            @Override
                            public void systemDialogOnClick() {
                                // The progress dialog opened here is closed in the success and
                                // failure callbacks of both save routes.
                                if (photoEditor == null) return;
                                showProgressDialog();
                                // The MediaStore route needs Android 10 (Q) or later and a game
                                // mode other than "puzzle". A null gamePlayO counts as not puzzle.
                                // Older devices and puzzle mode always take the file-path route
                                // below.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && (StaticVarRestore.gamePlayO == null || !StaticVarRestore.gamePlayO.getMode().equals("puzzle"))) {
                                    ContentResolver resolver = getContentResolver();
                                    // Returns the display name only when imgUri is one of the
                                    // app's own images under a "Lorrelin" folder. Otherwise it
                                    // returns null.
                                    String displayName = getImageDisplayName(resolver, imgUri);
                                    String filePath = null;
                                    String baseName = TextUtils.getBaseName(displayName);
                                    // A blank note, or an image from outside the app's folder, has
                                    // no name here, so it is named by the time, as in the file-path
                                    // branch.
                                    if (baseName == null) {
                                        baseName = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
                                    }
                                    // Tries baseName_1.jpg, baseName_2.jpg and so on until
                                    // checkFileExist reports no match. For example, with base
                                    // "trip" and trip_1.jpg and trip_2.jpg already saved, the
                                    // result is trip_3.jpg. Each attempt queries MediaStore again.
                                    int order = 0;
                                    while (filePath == null) {
                                        order++;
                                        String feedback = baseName + "_" + order + ".jpg";
                                        if (!checkFileExist(resolver, feedback)) {
                                            filePath = feedback;
                                        }
                                    }

                                    // Copied into a final local so the anonymous OnSaveBitmap
                                    // callback can capture it.
                                    final String finalFileName = filePath;

                                    // The editor renders the canvas to a bitmap and hands it to
                                    // onBitmapReady, where the MediaStore row is created and
                                    // written.
                                    photoEditor.saveAsBitmap(new OnSaveBitmap() {
                                        @Override
                                        public void onBitmapReady(Bitmap saveBitmap) {
                                            try {
                                                //指定我们想要存储文件的地址
                                                ContentValues contentValues = new ContentValues();
                                                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, finalFileName);
                                                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                                                // Must stay in step with the "Lorrelin" folder test
                                                // in checkFileExist and getImageDisplayName.
                                                // Otherwise new names are not checked against
                                                // earlier saves, and saved images are not found
                                                // again.
                                                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/Lorrelin/");
                                                ContentResolver resolver = getContentResolver();
                                                //得到文件的地址
                                                Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                                                //得到文件的输出流
                                                try (OutputStream outputStream = resolver.openOutputStream(uri)) {
                                                    //存储
                                                    saveBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                                                    outputStream.flush();
                                                }
                                            } catch (IOException e) {
                                                // On a write failure the progress dialog closes and
                                                // an error toast shows. The return skips the success
                                                // steps, so the activity stays open and the user can
                                                // try again.
                                                e.printStackTrace();
                                                onFailure(e);
                                                return;
                                            }
                                            // Runs only after the write succeeded. A local broadcast
                                            // reaches only receivers in this app process.
                                            // RESULT_OK is set before finish so the caller
                                            // receives it.
                                            closeProgressDialog();
                                            Toast.makeText(getApplicationContext(), R.string.edit_save_success, Toast.LENGTH_LONG).show();
                                            Intent intent = new Intent("update_gallery");
                                            LocalBroadcastManager.getInstance(EditImageActivity.this).sendBroadcast(intent);
                                            setResult(RESULT_OK);
                                            finishActivity();
                                        }

                                        // A helper called only from the catch above, not a library
                                        // callback. It leaves the activity open.
                                        public void onFailure(Exception e) {
                                            closeProgressDialog();
                                            Toast.makeText(getApplicationContext(), R.string.error_msg, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                } else {
                                    // File naming: with an image and spotKeyId > 0, the name is
                                    // spotKeyId_<yyyyMMddHHmmss>.jpg in the screenshot folder.
                                    // With an image and no spotKeyId, it is saved beside the
                                    // source with an _N suffix. With no image, guideId gives
                                    // G<guideId>_<timestamp>.jpg and otherwise spotKeyId gives
                                    // <spotKeyId>_<timestamp>.jpg.
                                    String filePath = null;
                                    if (img != null) {
                                        if (spotKeyId > 0) {
                                            String simpleDate = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
                                            filePath = Constant.SCREENSHOT_FOLDER_INNER_PATH + spotKeyId + "_" + simpleDate + ".jpg";
                                        } else {
                                            String name = TextUtils.getBaseName(img);
                                            int size = img.indexOf(name);
                                            String path = img.substring(0, size).replace("file://", "");
                                            String baseName = TextUtils.getBaseName(img);
                                            int order = 0;
                                            // Same numbering scheme as the MediaStore route, but
                                            // each candidate is checked as a file on disk through
                                            // FilesMkdir.checkFileExist.
                                            while (filePath == null) {
                                                order++;
                                                String feedback = path + baseName + "_" + order + ".jpg";
                                                if (!FilesMkdir.checkFileExist(feedback)) {
                                                    filePath = feedback;
                                                }
                                            }
                                        }
                                    } else if (guideId > 0) {
                                        String simpleDate = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
                                        filePath = Constant.SCREENSHOT_FOLDER_INNER_PATH + "G" + guideId + "_" + simpleDate + ".jpg";
                                    } else if (spotKeyId > 0) {
                                        String simpleDate = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
                                        filePath = Constant.SCREENSHOT_FOLDER_INNER_PATH + spotKeyId + "_" + simpleDate + ".jpg";
                                    }

                                    // Clears cached copies for the target URI before writing.
                                    // Picasso's invalidate drops its in-memory entry, so later
                                    // loads of that path read the new file rather than an old
                                    // bitmap.
                                    GetRecyclableBitmap.cleanTempImage(Uri.parse("file://" + filePath));
                                    Picasso.with(EditImageActivity.this).invalidate(Uri.parse("file://" + filePath));

                                    final String finalFilePath = filePath;

                                    // The editor writes the canvas straight to filePath. The
                                    // callbacks end the same way as in the MediaStore route.
                                    photoEditor.saveAsFile(filePath, new PhotoEditor.OnSaveListener() {
                                        @Override
                                        public void onSuccess(@NonNull String imagePath) {
                                            // The same closing sequence as the MediaStore success
                                            // path: toast, gallery broadcast, RESULT_OK, then
                                            // finish.
                                            closeProgressDialog();
                                            Toast.makeText(getApplicationContext(), R.string.edit_save_success, Toast.LENGTH_LONG).show();
                                            Intent intent = new Intent("update_gallery");
                                            LocalBroadcastManager.getInstance(EditImageActivity.this).sendBroadcast(intent);
                                            setResult(RESULT_OK);
                                            finishActivity();
                                        }

                                        @Override
                                        public void onFailure(@NonNull Exception exception) {
                                            closeProgressDialog();
                                            // Failure leaves the activity and the canvas open, so
                                            // the user can save again.
                                            Toast.makeText(getApplicationContext(), R.string.error_msg, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        },
                        getString(R.string.continue_edit),
                        null
                );
                showFullScreenDialog(customDialog);
            }
        });

        // 各種選單
        controlPanel = findViewById(R.id.controlPanel);
        // Each of the four size buttons passes index 0 to 3 and acts on whichever mode is current,
        // so one row of buttons serves both brush and eraser.
        sizePanel = findViewById(R.id.sizePanel);
        size1 = findViewById(R.id.draw1);
        size1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentMode == MODE_DRAW) {
                    selectDrawSize(0);
                } else if (currentMode == MODE_ERASE) {
                    selectEraseSize(0);
                }
            }
        });
        size2 = findViewById(R.id.draw2);
        size2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentMode == MODE_DRAW) {
                    selectDrawSize(1);
                } else if (currentMode == MODE_ERASE) {
                    selectEraseSize(1);
                }
            }
        });
        size3 = findViewById(R.id.draw3);
        size3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentMode == MODE_DRAW) {
                    selectDrawSize(2);
                } else if (currentMode == MODE_ERASE) {
                    selectEraseSize(2);
                }
            }
        });
        size4 = findViewById(R.id.draw4);
        size4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentMode == MODE_DRAW) {
                    selectDrawSize(3);
                } else if (currentMode == MODE_ERASE) {
                    selectEraseSize(3);
                }
            }
        });
        colorPanel = findViewById(R.id.colorPanel);
        // The eight color buttons pass index 0 to 7 (white, black, red, orange, yellow, green,
        // blue, purple). They set the brush color without changing mode, and their panel is
        // visible only in draw mode.
        color1 = findViewById(R.id.color1);
        color1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectDrawColor(0);
            }
        });
        color2 = findViewById(R.id.color2);
        color2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectDrawColor(1);
            }
        });
        color3 = findViewById(R.id.color3);
        color3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectDrawColor(2);
            }
        });
        color4 = findViewById(R.id.color4);
        color4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectDrawColor(3);
            }
        });
        color5 = findViewById(R.id.color5);
        color5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectDrawColor(4);
            }
        });
        color6 = findViewById(R.id.color6);
        color6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectDrawColor(5);
            }
        });
        color7 = findViewById(R.id.color7);
        color7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectDrawColor(6);
            }
        });
        color8 = findViewById(R.id.color8);
        color8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectDrawColor(7);
            }
        });
        // These marker views are shown over the chosen color, one at a time, by selectDrawColor.
        colorSelection1 = findViewById(R.id.color1_selection);
        colorSelection2 = findViewById(R.id.color2_selection);
        colorSelection3 = findViewById(R.id.color3_selection);
        colorSelection4 = findViewById(R.id.color4_selection);
        colorSelection5 = findViewById(R.id.color5_selection);
        colorSelection6 = findViewById(R.id.color6_selection);
        colorSelection7 = findViewById(R.id.color7_selection);
        colorSelection8 = findViewById(R.id.color8_selection);
    }

    /**
     * The null check covers editor callbacks arriving before controlPanel is assigned later in
     * initialViews. GONE also removes the panel from layout.
     */
    private void updateControlVisibility(boolean isVisible) {
        if (controlPanel != null) {
            if (isVisible) {
                controlPanel.setVisibility(View.VISIBLE);
            } else {
                controlPanel.setVisibility(View.GONE);
            }
        }
    }

    /**
     * First resets both panels and both tool icons to hidden or unselected, then turns on only
     * what MODE needs. A MODE other than 0 or 1 leaves both panels hidden, but it is still stored
     * in currentMode.
     */
    private void updateEditUI(int MODE) {
        colorPanel.setVisibility(View.GONE);
        sizePanel.setVisibility(View.GONE);
        draw.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.button_draw_brush_normal));
        erase.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.button_draw_eraser_normal));
        switch (MODE) {
            case MODE_DRAW:
                // 繪圖模式
                colorPanel.setVisibility(View.VISIBLE);
                sizePanel.setVisibility(View.VISIBLE);
                draw.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.button_draw_brush_selected));
                // Reapplies the last size, so if size index 3 was chosen while erasing, switching
                // back to draw gives a 20 dp brush.
                if (sizeIndex == -1) selectDrawSize(0);
                else selectDrawSize(sizeIndex);
                if (colorIndex == -1) selectDrawColor(0);
                else selectDrawColor(colorIndex);
                break;

            // Erase mode shows only the size panel. The color selection is left untouched, so it
            // returns with draw mode.
            case MODE_ERASE:
                // 清除模式
                sizePanel.setVisibility(View.VISIBLE);
                erase.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.button_draw_eraser_selected));
                if (sizeIndex == -1) selectEraseSize(0);
                else selectEraseSize(sizeIndex);
                break;

        }

        // Set after the switch. The select calls above do not read currentMode, and the size
        // buttons read it from here on.
        currentMode = MODE;
    }

    /**
     * Dims all four size buttons to 0.3 alpha, then restores full alpha on the chosen one. The
     * index maps to 5, 10, 15 or 20 dp, which is 5 × (index + 1). An index outside 0 to 3 leaves
     * every button dimmed and the brush unchanged, but it is still stored in sizeIndex.
     */
    private void selectDrawSize(int index) {
        size1.setAlpha(0.3f);
        size2.setAlpha(0.3f);
        size3.setAlpha(0.3f);
        size4.setAlpha(0.3f);
        switch (index) {
            case 0:
                size1.setAlpha(1f);
                setDrawSize(5);
                break;
            case 1:
                size2.setAlpha(1f);
                setDrawSize(10);
                break;
            case 2:
                size3.setAlpha(1f);
                setDrawSize(15);
                break;
            case 3:
                size4.setAlpha(1f);
                setDrawSize(20);
                break;
        }
        sizeIndex = index;
    }

    private void setDrawSize(int size) {
        // The dp value is passed through BitmapUtils.convertDpToPixel before it reaches the
        // editor's brush size.
        if (photoEditor != null) photoEditor.setBrushSize(BitmapUtils.convertDpToPixel(this, size));
    }

    /**
     * Hides all eight markers, then shows the one for index and applies the matching color
     * resource. As with sizes, an out-of-range index leaves nothing marked, yet colorIndex still
     * records it.
     */
    private void selectDrawColor(int index) {
        colorSelection1.setVisibility(View.GONE);
        colorSelection2.setVisibility(View.GONE);
        colorSelection3.setVisibility(View.GONE);
        colorSelection4.setVisibility(View.GONE);
        colorSelection5.setVisibility(View.GONE);
        colorSelection6.setVisibility(View.GONE);
        colorSelection7.setVisibility(View.GONE);
        colorSelection8.setVisibility(View.GONE);

        switch (index) {
            case 0:
                colorSelection1.setVisibility(View.VISIBLE);
                setDrawColor(R.color.white);
                break;
            case 1:
                colorSelection2.setVisibility(View.VISIBLE);
                setDrawColor(R.color.black);
                break;
            case 2:
                colorSelection3.setVisibility(View.VISIBLE);
                setDrawColor(R.color.draw_red);
                break;
            case 3:
                colorSelection4.setVisibility(View.VISIBLE);
                setDrawColor(R.color.draw_orange);
                break;
            case 4:
                colorSelection5.setVisibility(View.VISIBLE);
                setDrawColor(R.color.draw_yellow);
                break;
            case 5:
                colorSelection6.setVisibility(View.VISIBLE);
                setDrawColor(R.color.draw_green);
                break;
            case 6:
                colorSelection7.setVisibility(View.VISIBLE);
                setDrawColor(R.color.draw_blue);
                break;
            case 7:
                colorSelection8.setVisibility(View.VISIBLE);
                setDrawColor(R.color.draw_purple);
                break;
        }

        colorIndex = index;
    }

    private void setDrawColor(int color) {
        // The argument is a resource id, which ContextCompat.getColor resolves to the ARGB int the
        // editor expects.
        if (photoEditor != null) photoEditor.setBrushColor(ContextCompat.getColor(this, color));
    }

    /**
     * The same dimming and 5/10/15/20 dp mapping as selectDrawSize, but it sets the eraser size
     * and switches the editor into erasing.
     */
    private void selectEraseSize(int index) {
        size1.setAlpha(0.3f);
        size2.setAlpha(0.3f);
        size3.setAlpha(0.3f);
        size4.setAlpha(0.3f);
        switch (index) {
            case 0:
                size1.setAlpha(1f);
                setEraseSize(5);
                break;
            case 1:
                size2.setAlpha(1f);
                setEraseSize(10);
                break;
            case 2:
                size3.setAlpha(1f);
                setEraseSize(15);
                break;
            case 3:
                size4.setAlpha(1f);
                setEraseSize(20);
                break;
        }
        sizeIndex = index;
    }

    private void setEraseSize(int size) {
        if (photoEditor != null) {
            photoEditor.setBrushEraserSize(BitmapUtils.convertDpToPixel(this, size));
            // Called after every eraser size pick, so choosing a size in erase mode also turns
            // erasing on.
            photoEditor.brushEraser();
        }
    }

    @SuppressLint("Range")
    public String getFileName(Uri uri) {
        String result = null;
        if (uri.getScheme().equals("content")) {
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        }
        if (result == null) {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        return result;
    }

    /**
     * Reports a name as taken when any image whose RELATIVE_PATH contains "Lorrelin" has a display
     * name containing filePath. The match is by substring, so "xpic_1.jpg" also blocks
     * "pic_1.jpg". The query sorts newest first, but every row may be visited.
     */
    public boolean checkFileExist(ContentResolver resolver, String filePath) {
        // Lists every external image and scans them in Java rather than filtering in the query.
        // Each call is a full pass, repeated for every numbered candidate the save loop tries.
        Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {

                long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                String name = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
                String folder = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.RELATIVE_PATH));
                // Rows without a RELATIVE_PATH are skipped. The cursor is closed on this early
                // return and again after the loop, so neither exit leaves it open.
                if (folder != null && folder.contains("Lorrelin") && name.contains(filePath)) {
                    cursor.close();
                    return true;
                }

            }
        }
        if (cursor != null) cursor.close();
        return false;
    }

    /**
     * Rebuilds each Lorrelin image's content URI from its _ID and compares it with outUri,
     * returning the first matching display name. For example, outUri ".../images/media/42" matches
     * the row with _ID 42. A null outUri, a file URI, or an image from another folder gives null.
     */
    public String getImageDisplayName(ContentResolver resolver, Uri outUri) {
        String feedback = null;
        Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                String name = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
                String folder = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.RELATIVE_PATH));
                if (folder != null && folder.contains("Lorrelin")) {
                    Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                    // The comparison uses Uri.equals on the whole URI, so only a URI in the same
                    // form as EXTERNAL_CONTENT_URI plus the id can match.
                    if (outUri != null && uri != null && outUri.equals(uri)) {
                        feedback = name;
                        break;
                    }
                }
            }
        }

        if (cursor != null) cursor.close();
        return feedback;
    }
}
