/*
 * Shows the details of one AR package named by the "code" intent extra, downloads its cover,
 * result images, scene images and optional voice file into a local folder, saves its info in a
 * local database table and then opens an AR reader activity. onCreate reads the storage permission
 * state and calls loadARInfo. loadARInfo checks the local database row and its files, fetches
 * fresh info through getARInfo, and then has showARInfo offer either a download or a direct start.
 * A download runs saveCoverFile first and then downloadARImages, which queues each file on a
 * one-thread executor so the files arrive in order. updateProgress drives the bar, and reaching
 * 100 writes the database row and calls startARCamera, while the shared cancelDownload flag stops
 * later writes and permission results are routed back to listeners stored by request code.
 */
package com.lorrelin.v2.ar;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.lorrelin.R;
import com.lorrelin.dialog.SystemDialog;
import com.lorrelin.file.FilesMkdir;
import com.lorrelin.network.ApiConnection;
import com.lorrelin.network.MySingleton;
import com.lorrelin.parent.ImmersiveActivity;
import com.lorrelin.sqlite.CallDBSQLMethod;
import com.lorrelin.utility.Constant;
import com.lorrelin.utility.PermissionUtils;
import com.lorrelin.utility.StaticVarRestore;
import com.lorrelin.utility.TextUtils;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/*
** 下載所需資料用的Loader
** 取得Info/圖片/語音
 */
public class ARLoader extends ImmersiveActivity {

    final String TAG = "ARLoader";

    /**
     * Whether both storage permissions are held. It is set in onCreate and set to true again when
     * request code 1 is fully granted, and loadARInfo counts local files as present only while it
     * is true.
     */
    boolean permissionGranted;

    //tool bar
    Toolbar mToolbar;
    TextView mToolbarTitle;

    //progress bar (download state)
    ProgressBar progressBar;
    /**
     * Percentage of the bar given to each non-cover file, since the cover always takes the first
     * 10 percent and the remaining 90 are split evenly across the file list.
     */
    double unitProgress;
    /**
     * Shows the percent text during a download, and a tap on it sets cancelDownload.
     */
    TextView fileProgress;

    //main content
    ImageView arCover;
    TextView arName, arAuthor, arSize, arIntro, arButton;

    //thread
    Thread getARInfo;
    /**
     * Worker that queues the per-file download tasks once the cover task has reported back.
     */
    Thread downloadAR;

    //handler & executor service & flag
    Handler handler = new Handler();
    /**
     * A single thread, so the cover task and every file task run one after another in the order
     * they were submitted. onDestroy shuts it down, and after that saveARFile and saveCoverFile
     * return without submitting anything.
     */
    ExecutorService executorService = Executors.newFixedThreadPool(1);
    /**
     * Set by the progress text tap or by a failed file download, and read by the download tasks
     * both before they start and after every chunk. downloadAllImages resets it to false at the
     * start of each download.
     */
    boolean cancelDownload = false;

    //Permission
    HashMap<Integer, PermissionUtils.PermissionListener> permissionListenerHashMap;
    /**
     * Kept so that a newer settings dialog can dismiss the one already on screen before it is
     * shown.
     */
    Dialog permissionDialog;

    /**
     * Package info as last received from the server, or the local copy when the server call does
     * not succeed. It is the object shown, downloaded, stored and passed to the reader.
     */
    ARObject arObject;
    /**
     * Copy read from the local database by loadARInfo, or null when there is no row yet. Null
     * means the database write will be an insert and the button will read download instead of
     * update.
     */
    ARObject localArObject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ar_loader);

        // Views must be bound before loadARInfo, because its result callback writes to them.
        initialViews();
        //before load ar info
        permissionGranted = PermissionUtils.isPermissionGranted(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE});
        // With autoStart false, the first load only shows the info, and downloading or starting AR
        // waits for a button tap.
        loadARInfo(false);
    }

    @Override
    protected void onDestroy() {
        // shutdownNow interrupts the running download task, whose read loop checks the interrupt
        // flag and stops. Later submissions are then skipped by the isShutdown checks.
        executorService.shutdownNow();
        super.onDestroy();
    }

    /**
     * Stores the listener under key 1, which replaces any earlier one, so that
     * onRequestPermissionsResult can run it once both storage permissions are granted under
     * request code 1.
     */
    private void checkPermission(PermissionUtils.PermissionListener permissionListener) {
        if(permissionListenerHashMap == null) {
            permissionListenerHashMap = new HashMap<>();
        }
        permissionListenerHashMap.put(1, permissionListener);
        String message = getString(R.string.permission_request_guide_data);
        PermissionUtils.requestPermission(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                message, 1, permissionListener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        final String permissionMsg;
        switch (requestCode) {
            case 1:
                permissionMsg = getString(R.string.permission_request_guide_data);
                break;
            case 2:
                permissionMsg = getString(R.string.permission_request_camera_ar);
                break;
            default:
                permissionMsg = null;
                break;
        }

        // shows a dialog that leads to the app settings when permissions are refused
        final PermissionUtils.PermissionListener defaultListener = new PermissionUtils.PermissionListener() {
            @Override
            public void onPermissionGranted() {
                if(permissionDialog != null) { permissionDialog.dismiss(); }
                permissionDialog = SystemDialog.getDefaultDialogForm1(ARLoader.this, getString(R.string.helpful_tips),
                        permissionMsg, getString(R.string.permission_setting), R.color.blue,
                        new SystemDialog.SystemDialogMethod() {
                            @Override
                            public void systemDialogOnClick() {
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                // Builds a package-scheme Uri for this app, so the settings screen
                                // opens on this app's own details page, where permissions can be
                                // turned on by hand.
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);
                            }
                        }, getString(R.string.cancel), null);
                if(permissionDialog != null) { permissionDialog.show(); }
            }
        };

        // One denied entry counts as a refusal of the whole request, so if read access is granted
        // but write access is denied, the settings dialog is still shown.
        if(grantResults.length > 0) {
            boolean permissionDenied = false;
            for(int result : grantResults) {
                if(result == PackageManager.PERMISSION_DENIED) {
                    permissionDenied = true;
                    break;
                }
            }
            if(permissionDenied) {
                defaultListener.onPermissionGranted();
            } else {
                // A full grant of request code 1 sets permissionGranted; any full grant then runs
                // the listener stored under its code. Keys 1 and 2 are stored in this class.
                if(requestCode == 1) {
                    this.permissionGranted = true;
                }
                // Without a stored listener map there is nothing to resume, so a full grant only
                // updates permissionGranted.
                if(permissionListenerHashMap == null) { return; }
                PermissionUtils.PermissionListener listener = permissionListenerHashMap.get(requestCode);
                if(listener != null) {
                    listener.onPermissionGranted();
                }
            }
        } else {
            defaultListener.onPermissionGranted();

        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // 設定結束當前的 activity
        this.finish();
        return super.onSupportNavigateUp();
    }

    /**
     * Binds the views and sets up the toolbar with a back arrow. The first arButton listener asks
     * for storage access and then calls loadARInfo(true), which refetches the info and starts a
     * download or the AR camera right away. updateProgress, showARInfo and cancelDownload later
     * replace this listener.
     */
    private void initialViews() {

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle("");
        mToolbarTitle = (TextView)mToolbar.findViewById(R.id.toolbar_title);
        mToolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.zxing_transparent));
        setSupportActionBar(mToolbar);

        // setSupportActionBar has just installed the toolbar, so getSupportActionBar returns it
        // here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.icon_appbar_back_white);

        fileProgress = (TextView)findViewById(R.id.download_progress);
        // A tap only raises the flag. The running download task notices it after its next chunk
        // and calls cancelDownload(), and any task still waiting in the queue returns as soon as
        // it starts.
        fileProgress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelDownload = true;
            }
        });

        arButton = (TextView)findViewById(R.id.arButton);
        arButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkPermission(new PermissionUtils.PermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        loadARInfo(true);
                    }
                });
            }
        });

        arCover = (ImageView)findViewById(R.id.arCover);
        arName = (TextView)findViewById(R.id.arName);
        arAuthor = (TextView)findViewById(R.id.arAuthor);
        arSize = (TextView)findViewById(R.id.arSize);
        arIntro = (TextView)findViewById(R.id.arIntro);

        progressBar = (ProgressBar)findViewById(R.id.progressBar);

    }

    /**
     * Asks for the camera permission with request code 2, so a full grant reaches cameraListener
     * through onRequestPermissionsResult. The listener passes the current arObject to the chosen
     * reader under the "data" extra.
     */
    private void startARCamera() {

        final PermissionUtils.PermissionListener cameraListener = new PermissionUtils.PermissionListener() {
            @Override
            public void onPermissionGranted() {
                // Without loaded info there is nothing to pass, so a tap made before any info
                // arrives opens nothing.
                if (arObject == null) { return; }
                Intent intent = new Intent(ARLoader.this, ARReader.class);

                // AR 設定
                // 支援 ARCore 並且設定場景辨識時才使用 ARCore
                if (!arcoreSupport || arObject.sceneCheck != 1) {
                    // 強制使用圖片識別
                    intent = new Intent(ARLoader.this, ARReader.class);
                } else {
                    // 使用ARCore
                    intent = new Intent(ARLoader.this, ARCoreSceneReader.class);
                }

                // AR 跳轉
                intent.putExtra("data", arObject);

                startActivity(intent);
            }
        };
        if(permissionListenerHashMap == null) {
            permissionListenerHashMap = new HashMap<>();
        }
        // Key 2 matches the request code passed below, so the result callback finds this listener.
        permissionListenerHashMap.put(2, cameraListener);
        PermissionUtils.requestPermission(ARLoader.this, new String[]{Manifest.permission.CAMERA}, getString(R.string.permission_request_camera_ar), 2, cameraListener);

    }

    /**
     * Download tasks run on the executor thread, so every view change is posted to the UI thread.
     * When the value is below 100, the percent and the cancel hint are shown. When it is 100 or
     * more, the screen switches to its finished state: the button is re-enabled and rewired to
     * start the camera, the bar is hidden, the database row is written and the AR camera starts
     * without a tap.
     */
    private void updateProgress(final int downloadProgress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Skips the update if the progress text view has not been bound.
                if(fileProgress != null) {
                    if(downloadProgress >= 100) {
                        progressBar.setProgress(100);
                        arButton.setEnabled(true);
                        fileProgress.setText("100% | " + getString(R.string.install_status));

                        arButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                checkPermission(new PermissionUtils.PermissionListener() {
                                    @Override
                                    public void onPermissionGranted() {
                                        startARCamera();
                                    }
                                });
                            }
                        });
                        arButton.setText(R.string.skip_login);
                        arButton.setBackgroundResource(R.drawable.on_fast_ar_enter_click);

                        progressBar.setVisibility(View.GONE);
                        fileProgress.setVisibility(View.GONE);

                        // No local row means the package is new, so the row is inserted; otherwise
                        // the existing row is updated by id.
                        boolean insert = localArObject == null;
                        updateDBArInfo(insert);

                        startARCamera();
                    } else {
                        progressBar.setProgress(downloadProgress);
                        // Example: with three files, each gets 30 percent; halfway through the
                        // file at index 2, the value is 30*2 + 10 + 15 = 85, shown as "85% | "
                        // followed by the cancel hint.
                        fileProgress.setText(downloadProgress + "% | " + getString(R.string.download_cancel_status));
                        progressBar.setVisibility(View.VISIBLE);
                        fileProgress.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    /**
     * Reads the "code" extra and closes the screen when it is missing. It then loads the local row
     * and decides whether its files are usable before asking the server for current info, and the
     * server's answer together with that file check chooses between a ready screen and a download
     * screen.
     */
    private void loadARInfo(final boolean autoStart) {

        String code = null;

        if (getIntent() != null) {
            if (getIntent().hasExtra("code")) {
                code = getIntent().getStringExtra("code");
            }
        }

        if (code == null) {
            this.finish();
            return;
        }

        //check have exist data
        localArObject = CallDBSQLMethod.getFastARData(this, code);
        // Local files are trusted only when storage access is held and a database row exists. Each
        // check below can turn this back to false.
        boolean fileExist = permissionGranted && localArObject!=null;
        // The labelled block lets the first missing file end every remaining check at once, with
        // fileExist left false. The cover is checked only when it has a URL, each result and scene
        // image is always checked, and the voice file is checked only when one is set.
        loadFile:
        if (fileExist) {
            //check cover file
            if (localArObject.imageUrl != null && localArObject.imageUrl.length() > 0) {
                fileExist = FilesMkdir.checkFileExist(Constant.AR_FOLDER_PATH + localArObject.getCoverFileName());
                if (!fileExist) {
                    break loadFile;
                }
            }
            //check result image file
            for (ARImage i : localArObject.resultImages) {
                fileExist = FilesMkdir.checkFileExist(Constant.AR_FOLDER_PATH + i.fileName + "." + i.extension);
                if (!fileExist) {
                    break loadFile;
                }
            }
            //check scene image file
            for (ARImage i : localArObject.sceneImages) {
                fileExist = FilesMkdir.checkFileExist(Constant.AR_FOLDER_PATH + i.fileName + "." + i.extension);
                if (!fileExist) {
                    break loadFile;
                }
            }
            //check ar voice
            if (localArObject.arVoice != null) {
                fileExist = FilesMkdir.checkFileExist(Constant.AR_FOLDER_PATH + localArObject.arVoice.fileName + "." + localArObject.arVoice.extension);
                if (!fileExist) {
                    break loadFile;
                }
            }
        }

        // The progress dialog stays up until the info callback closes it, before the result is
        // handled.
        showProgressDialog();
        // Copied into a final variable so that the anonymous callback can read it.
        final boolean fileExists = fileExist;
        getARInfo(code, new InfoListener() {
            @Override
            public void onInfoObtain(final String result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        closeProgressDialog();
                        if ("success".equals(result)) {
                            boolean insert = localArObject == null;
                            // With a local row, all files present and storage access held, a
                            // download is offered only when the server version is newer. For
                            // example, server 3 against local 2 shows an update, while 2 against 2
                            // shows the package as ready.
                            if (!insert && fileExists && permissionGranted) {
                                boolean update = arObject.version > localArObject.version;
                                showARInfo(update, autoStart);
                            } else {
                                boolean update = true;
                                showARInfo(update, autoStart);
                            }
                        } else
                        if(localArObject != null) {
                            arObject = localArObject;
                            if(fileExists) {
                                showARInfo(false, autoStart);
                            } else {
                                showARInfo(true, autoStart);
                            }
                        } else
                        if ("fail".equals(result)) {
                            Toast.makeText(getApplicationContext(), R.string.no_search_result, Toast.LENGTH_LONG).show();
                            finish();
                        } else if ("error".equals(result)) {
                            Toast.makeText(getApplicationContext(), R.string.network_message, Toast.LENGTH_LONG).show();
                            finish();
                        }
                    }
                });
            }
        });
    }

    /**
     * Fills the text fields from arObject in both cases, and loads the cover only when the
     * ImageView is still empty, so a second call keeps the first image. With update true, the
     * cover comes from the remote URL or a default drawable, the button reads update or download,
     * and autoStart begins the download. With update false, the cover comes from the local file,
     * the button is rewired to start the camera, the progress views are hidden and autoStart opens
     * the camera.
     */
    private void showARInfo(boolean update, boolean autoStart) {
        //首頁資訊
        arName.setText(arObject.name);
        arAuthor.setText(arObject.author);
        arSize.setText(getString(R.string.info_file_size) + ": " + arObject.size);
        arIntro.setText(arObject.intro);

        if(update) {
            if(arCover.getDrawable() == null) {
                if (arObject.imageUrl != null && arObject.imageUrl.length() > 0) {
                    Picasso.with(ARLoader.this).load(arObject.imageUrl).noFade().into(arCover);
                } else {
                    Picasso.with(ARLoader.this).load(R.drawable.image_quickar_default).noFade().into(arCover);
                }
            }
            if (localArObject != null) {
                arButton.setText(R.string.update_game);
            } else {
                arButton.setText(R.string.download_game);
            }

            arButton.setBackgroundResource(R.drawable.on_fast_ar_get_click);

            if(autoStart) {
                //start download images
                downloadAllImages();
            }
        } else {
            if(arCover.getDrawable() == null) {
                if(arObject.imageUrl != null && arObject.imageUrl.length() > 0) {
                    // The file path matches the one saveCoverFile writes: AR_FOLDER_PATH followed
                    // by getCoverFileName().
                    Uri uri = Uri.parse("file://" + Constant.AR_FOLDER_PATH + arObject.getCoverFileName());
                    Picasso.with(this).load(uri).noFade().into(arCover);
                } else {
                    Picasso.with(this).load(R.drawable.image_quickar_default).noFade().into(arCover);
                }
            }

            arButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startARCamera();
                }
            });
            arButton.setText(R.string.skip_login);
            arButton.setBackgroundResource(R.drawable.on_fast_ar_enter_click);

            progressBar.setVisibility(View.GONE);
            fileProgress.setVisibility(View.GONE);

            if(autoStart) {
                //start loader ar activity
                startARCamera();
            }
        }
    }

    /**
     * Copies arObject into the "fast_ar_data" table, including the raw JSON text received for the
     * result images, scene images and voice. It inserts when asked to, and otherwise updates the
     * row whose id matches. It does nothing when arObject is null.
     */
    private void updateDBArInfo(boolean insert) {
        if(this.arObject != null) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("id", arObject.id);
            contentValues.put("code", arObject.code);
            contentValues.put("name", arObject.name);
            contentValues.put("version", arObject.version);
            contentValues.put("author", arObject.author);
            contentValues.put("size", arObject.size);
            contentValues.put("intro", arObject.intro);
            contentValues.put("image", arObject.imageUrl);
            // 加入是否使用場景辨識
            contentValues.put("image_scene_check", arObject.sceneCheck);
            contentValues.put("image_scene_hint", arObject.sceneHint);

            contentValues.put("result_image", arObject.resultImageJSON);
            contentValues.put("image_scene_image", arObject.sceneImageJSON);
            contentValues.put("voice", arObject.voiceJSON);

            if(insert) {
                CallDBSQLMethod.InsertDataBaseData(ARLoader.this, "fast_ar_data", contentValues);
            } else {
                CallDBSQLMethod.UpdateDataBaseData(ARLoader.this, contentValues, "fast_ar_data", "id = " + arObject.id);
            }
        }
    }

    /**
     * Receives "success", "fail" or "error" from getARInfo, which is what loadARInfo's callback
     * branches on.
     */
    interface InfoListener {
        void onInfoObtain(String result);
    }

    /**
     * Runs on a new thread, which builds a GET URL carrying user_id and code and then queues a
     * Volley JsonObjectRequest through the shared queue. The response is parsed on another new
     * thread. An RtnCode of "S" builds arObject and reports "success", any other RtnCode reports
     * "fail", and any exception while parsing, such as a missing key or a wrong type, reports
     * "error". A Volley error also reports "error".
     */
    private void getARInfo(final String code, final InfoListener infoListener) {
        getARInfo = new Thread(new Runnable() {
            @Override
            public void run() {
                // When tempUserId is -1, getUserTokenData is called before userO is read.
                if (StaticVarRestore.tempUserId == -1L) {
                    CallDBSQLMethod.getUserTokenData(ARLoader.this);
                }

                ArrayList<NameValuePair> params = new ArrayList<>();

                // user_id is sent as -1 when there is no userO.
                long userId = -1;
                if (StaticVarRestore.userO != null) {
                    userId = StaticVarRestore.userO.getUserId();
                }

                //Url
                params.add(new BasicNameValuePair("user_id", Long.toString(userId)));
                params.add(new BasicNameValuePair("code", code));

                String dataUrl = ApiConnection.addGetDataToUrl("https://arapp.example/api/fastar/info", params);
                JsonObjectRequest JObjRequest = new JsonObjectRequest(Request.Method.GET, dataUrl, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {

                        // The JSON parsing runs off the callback thread, and each outcome is
                        // posted back through runOnUiThread before the listener is called.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONObject JData = response;
                                    // The RtnCode value "S" is the only one that leads to parsing.
                                    // Any other value reports "fail", and a missing RtnCode key
                                    // throws, which reports "error".
                                    if ("S".equals(JData.getString("RtnCode"))) {
                                        JSONObject arData = JData.getJSONObject("RtnData");
                                        //BaseInfo
                                        int id = arData.getInt("id");
                                        final String code = arData.getString("code");
                                        int version = arData.getInt("version");
                                        final String name = arData.getString("name");
                                        final String author = arData.getString("author");
                                        final String size = arData.getString("size");
                                        final String intro = arData.getString("intro");
                                        final String coverUrl = arData.getString("image");
                                        // 场景识别
                                        final int sceneCheck = arData.getInt("image_scene_check");
                                        final String sceneHint = arData.getString("image_scene_hint");

                                        //Result Images
                                        JSONArray resultImagesArray = arData.getJSONArray("result_image");
                                        final ArrayList<ARImage> resultImages = new ArrayList<>();
                                        if (resultImagesArray.length() > 0) {
                                            for (int i = 0; i < resultImagesArray.length(); ++i) {
                                                JSONObject o = resultImagesArray.getJSONObject(i);
                                                int imageId = o.getInt("id");
                                                String url = o.getString("url");
                                                String ext = o.getString("extension");
                                                String type = o.getString("type");
                                                int order = o.getInt("order");
                                                ARImage i_ = new ARImage(imageId, id, order, url, ext, type);
                                                resultImages.add(i_);
                                            }
                                            //資訊順序排序(少->大)
                                            Collections.sort(resultImages, new Comparator<ARImage>() {
                                                @Override
                                                public int compare(ARImage arImage, ARImage t1) {
                                                    long difference = t1.order - arImage.order;
                                                    if (difference > 0) {
                                                        return -1;
                                                    } else if (difference == 0) {
                                                        return 0;
                                                    }
                                                    return 1;
                                                }
                                            });
                                        }

                                        //Scene Images
                                        JSONArray sceneImagesArray = arData.getJSONArray("image_scene_image");
                                        // Scene images keep the order in which the server listed
                                        // them, and no sort is applied.
                                        final ArrayList<ARImage> sceneImages = new ArrayList<>();
                                        if (sceneImagesArray.length() > 0) {
                                            for (int i = 0; i < sceneImagesArray.length(); ++i) {
                                                JSONObject o = sceneImagesArray.getJSONObject(i);
                                                int imageId = o.getInt("id");
                                                String url = o.getString("url");
                                                String ext = o.getString("extension");
                                                String type = o.getString("type");
                                                int order = o.getInt("order");
                                                ARImage i_ = new ARImage(imageId, id, order, url, ext, type);
                                                sceneImages.add(i_);
                                            }
                                        }

                                        final ARImage arVoice;
                                        // AR 語音
                                        if (TextUtils.isValidJSONObject(arData.getString("voice"))) {
                                            JSONObject o = arData.getJSONObject("voice");
                                            int audioId = o.getInt("id");
                                            String url = o.getString("url");
                                            String ext = o.getString("extension");
                                            String type = o.getString("type");
                                            int order = o.getInt("order");
                                            arVoice = new ARImage(audioId, id, order, url, ext, type);
                                        } else {
                                            arVoice = null;
                                        }

                                        // arObject is set on this worker thread before "success"
                                        // is posted, so the UI callback already sees the new
                                        // object.
                                        arObject = new ARObject(id, code, version, name, author, size, intro, coverUrl,
                                                sceneCheck, sceneHint, resultImages, sceneImages);
                                        // The raw JSON strings are kept so that updateDBArInfo can
                                        // store them unchanged.
                                        arObject.setResultImageJSON(arData.getString("result_image"));
                                        arObject.setSceneImageJSON(arData.getString("image_scene_image"));
                                        arObject.setArVoice(arVoice);
                                        arObject.setVoiceJSON(arData.getString("voice"));

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                infoListener.onInfoObtain("success");
                                            }
                                        });

                                    } else {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                infoListener.onInfoObtain("fail");
                                            }
                                        });
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            infoListener.onInfoObtain("error");
                                        }
                                    });
                                }
                            }
                        }).start();

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        infoListener.onInfoObtain("error");
                    }
                });
                MySingleton.getInstance(ARLoader.this).addToRequestQueue(JObjRequest);
            }
        });
        getARInfo.start();
    }

    /**
     * Resets the cancel flag and disables the button for the duration of the download. It then
     * gathers the result images, scene images and voice into a single list, whose index sets each
     * file's progress slot. The cover is queued first, and once it reports back, whatever the
     * result, the remaining files are queued.
     */
    private void downloadAllImages() {
        cancelDownload = false;
        arButton.setEnabled(false);
        final ArrayList<ARImage> allImages = new ArrayList<ARImage>();
        allImages.addAll(arObject.resultImages);
        allImages.addAll(arObject.sceneImages);
        if (arObject.arVoice != null) {
            allImages.add(arObject.arVoice);
        }

        //cover file
        saveCoverFile(arObject.imageUrl, Constant.AR_FOLDER_PATH, arObject.getCoverFileName(), new CoverFileListener() {
            @Override
            public void onCoverDownload(String result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        downloadARImages(allImages);
                    }
                });
            }
        });
    }

    /**
     * Submits one saveARFile task per list entry from a separate thread. Because the executor has
     * one thread, the tasks run in list order after the cover task.
     */
    private void downloadARImages(final ArrayList<ARImage> allImages) {
        downloadAR = new Thread(new Runnable() {
            @Override
            public void run() {
                // Example: with four files, each gets 22.5 percent, so the file at index 1 covers
                // the range from 32.5 to 55.
                ARLoader.this.unitProgress = 90d / allImages.size();
                for (int i = 0; i < allImages.size(); ++i) {
                    ARImage image = allImages.get(i);
                    saveARFile(i, image.url, Constant.AR_FOLDER_PATH, image.fileName + "." + image.extension);
                }
            }
        });
        downloadAR.start();
    }

    /**
     * Called from download tasks when the flag is seen set, or when a file fails. It hides the
     * progress views and rewires the button to ask for storage access again and reload the info
     * with autoStart. After 500 ms it shows the cancelled message and re-enables the button,
     * unless the activity is finishing. Files already written stay on disk, and the database row
     * is written only when progress reaches 100.
     */
    private void cancelDownload() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
                fileProgress.setVisibility(View.GONE);
                arButton.setEnabled(false);
                arButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        checkPermission(new PermissionUtils.PermissionListener() {
                            @Override
                            public void onPermissionGranted() {
                                loadARInfo(true);
                            }
                        });
                    }
                });
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), R.string.download_cancel_msg, Toast.LENGTH_LONG).show();
                        if (!isFinishing()) {
                            arButton.setEnabled(true);
                        }
                    }
                }, 500);
            }
        });
    }

    /**
     * Runs one file download on the executor. A task that starts after cancellation returns at
     * once, so the rest of the queue drains without downloading anything. It creates the folder if
     * needed, then streams the body in 5 KB chunks into fileName, replacing any existing file, and
     * reports progress after each chunk. A malformed URL or an IO error raises the cancel flag and
     * calls cancelDownload(), so no later file in the queue is downloaded.
     */
    public void saveARFile(final int imageIndex, final String fileUrl, final String path, final String fileName) {
        if (executorService.isShutdown()) { return; }
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                if (cancelDownload) {
                    return;
                }
                try {
                    URL url = new URL(fileUrl);
                    HttpURLConnection c = (HttpURLConnection) url.openConnection();
                    c.setRequestMethod("GET");
                    c.connect();

                    File fileFolder = new File(path);
                    if(!fileFolder.exists()) {
                        boolean s = fileFolder.mkdirs();
                        if(!s) { return; }
                    }

                    File file = new File(fileFolder, fileName);
                    try (FileOutputStream fos = new FileOutputStream(file);
                         InputStream is = c.getInputStream()) {

                        // The content length is -1 when the server does not send one. In that case
                        // each chunk adds nothing within this file's share.
                        int TotalLength = c.getContentLength();
                        int len1;
                        int len2 = 0;

                        byte[] buffer = new byte[5 * 1024];
                        // The loop ends at end of stream, or when shutdownNow has interrupted the
                        // thread.
                        while (!Thread.currentThread().isInterrupted() && (len1 = is.read(buffer)) > 0) {
                            fos.write(buffer, 0, len1);
                            len2 += len1;

                            //update progress (file download done)
                            double decimal = TotalLength > 0 ? (unitProgress * len2) / TotalLength : 0d;
                            // The 10 is the cover's share. Example: with two files of 45 percent
                            // each, the file at index 1 with 1000 of 2000 bytes written gives 45 +
                            // 10 + 22.5 = 77.5, shown as 77, and its last chunk gives 45 + 10 + 45
                            // = 100, which triggers completion.
                            double progress = (unitProgress * imageIndex) + 10d + decimal;

                            updateProgress((int) progress);
                            if (cancelDownload) {
                                cancelDownload();
                                break;
                            }
                        }
                        fos.close();
                        // Without a content length the file's whole share is reported when it ends.
                        if (TotalLength <= 0 && !cancelDownload && !Thread.currentThread().isInterrupted()) {
                            updateProgress((int) ((unitProgress * imageIndex) + 10d + unitProgress));
                        }
                    } finally {
                        c.disconnect();
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    cancelDownload = true;
                    cancelDownload();
                } catch (IOException e) {
                    e.printStackTrace();
                    cancelDownload = true;
                    cancelDownload();
                }
            }
        });
    }

    /**
     * Downloads the cover the same way as saveARFile, but maps the whole file onto 0 to 10
     * percent. It reports "success" once the stream has ended, including when a cancel stopped it,
     * and "fail" on a URL or IO error. A failure does not raise the cancel flag, so the other
     * files still download afterwards.
     */
    public void saveCoverFile(final String fileUrl, final String path, final String fileName, final CoverFileListener coverFileListener) {
        if (executorService.isShutdown()) { return; }
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                if (cancelDownload) {
                    return;
                }
                try {
                    URL url = new URL(fileUrl);
                    HttpURLConnection c = (HttpURLConnection) url.openConnection();
                    c.setRequestMethod("GET");
                    c.connect();

                    File fileFolder = new File(path);
                    if(!fileFolder.exists()) {
                        boolean s = fileFolder.mkdirs();
                        if(!s) { return; }
                    }

                    File file = new File(fileFolder, fileName);
                    try (FileOutputStream fos = new FileOutputStream(file);
                         InputStream is = c.getInputStream()) {

                        int TotalLength = c.getContentLength();
                        int len1;
                        int len2 = 0;

                        byte[] buffer = new byte[5 * 1024];
                        while (!Thread.currentThread().isInterrupted() && (len1 = is.read(buffer)) > 0) {
                            fos.write(buffer, 0, len1);
                            len2 += len1;

                            //cover file every time is 10%!!!
                            //update progress (file download done)
                            double progress = TotalLength > 0 ? (10d * len2) / TotalLength : 0d;

                            updateProgress((int) progress);
                            if (cancelDownload) {
                                cancelDownload();
                                break;
                            }
                        }

                        fos.close();
                    } finally {
                        c.disconnect();
                    }
                    if(coverFileListener != null) {
                        coverFileListener.onCoverDownload("success");
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    if(coverFileListener != null) {
                        coverFileListener.onCoverDownload("fail");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if(coverFileListener != null) {
                        coverFileListener.onCoverDownload("fail");
                    }
                }
            }
        });
    }

    /**
     * Called on the executor thread with "success" or "fail", which is why the implementation in
     * downloadAllImages posts its work to the UI thread.
     */
    interface CoverFileListener {
        void onCoverDownload(String result);
    }

}
