/*
 * Shows one AR game's details, chosen by the "code" fragment argument, and handles getting its
 * files onto the device and opening an AR viewer. loadARInfo compares a local database record and
 * its image files on storage with info fetched from a server, and showARInfo then sets the action
 * button either to download or update, or to enter. Downloads run as tasks on a single-thread
 * executor: the cover first, then the result and scene images in that order. Each task reports
 * through updateProgress, which at 100% stores the record, refreshes the host's list and starts
 * the camera. The cancelDownload flag is shared between the UI and the download tasks, and the
 * button's click listener is replaced as the state moves between download, cancel and enter.
 */
package com.lorrelin.test.fragment;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.ar.core.ArCoreApk;
import com.google.ar.core.ArCoreApk.Availability;
import com.lorrelin.R;
import com.lorrelin.dialog.SystemDialog;
import com.lorrelin.file.FilesMkdir;
import com.lorrelin.network.ApiConnection;
import com.lorrelin.network.MySingleton;
import com.lorrelin.sqlite.CallDBSQLMethod;
import com.lorrelin.utility.Constant;
import com.lorrelin.utility.PermissionUtils;
import com.lorrelin.utility.StaticVarRestore;
import com.lorrelin.v2.ar.ARCoreSceneReader;
import com.lorrelin.v2.ar.ARImage;
import com.lorrelin.v2.ar.ARObject;
import com.lorrelin.v2.ar.ARReader;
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

/**
 * The host activity is cast to FragmentActivity for showProgress and initialARList. Storage
 * permission is asked before loading or downloading, and camera permission before either AR reader
 * activity is started.
 */
public class ARInfoFragment extends Fragment {
    Toolbar mToolbar;

    /**
     * Set once in onViewCreated by checkArCoreAvailability and read only by startARCamera to
     * choose between the two reader activities.
     */
    protected boolean arcoreSupport = false;
    /**
     * This text shows the percentage and also serves as the cancel control while a download runs.
     */
    TextView            fileProgress;
    TextView            arButton;
    ImageView           arCover;
    TextView            arName;
    TextView            arAuthor;
    TextView            arSize;
    TextView            arIntro;
    ProgressBar         progressBar;

    /**
     * The thread stored here only builds and queues a Volley request, so the network call itself
     * happens on Volley's threads, not on it.
     */
    Thread              getARInfo;
    Thread              downloadAR;

    /**
     * arObject holds the server data, or the stored record when the server call fails;
     * localArObject is the database record, null when the game was never stored, and that null
     * decides both the button text and insert versus update.
     */
    ARObject            arObject;
    ARObject            localArObject;

    /**
     * Share of the 90% image band for one image, written by downloadARImages before any image task
     * is submitted and read by every saveARFile task.
     */
    double              unitProgress;
    ProgressDialog progressDialog;
    /**
     * True only when both storage permissions are held; without it local files are not trusted and
     * the download path is always shown.
     */
    boolean             permissionGranted;
    Dialog permissionDialog;
    /**
     * Only key 1 is ever stored, so each checkPermission call replaces the previous pending
     * listener.
     */
    HashMap<Integer, PermissionUtils.PermissionListener> permissionListenerHashMap;
    /**
     * Used only to delay re-enabling the button by 500 ms after a cancel.
     */
    Handler handler = new Handler();
    /**
     * One worker thread means the cover and image tasks run strictly one after another in submit
     * order, so progress rises monotonically and index order matches file order.
     */
    ExecutorService executorService = Executors.newFixedThreadPool(1);
    /**
     * Written from the UI on a tap and from worker tasks on failure, and read by every task before
     * and during its transfer.
     */
    boolean             cancelDownload = false;

    /**
     * Receives exactly one of "success", "fail" or "error" from getARInfo.
     */
    interface InfoListener {
        void onInfoObtain(String result);
    }

    /**
     * Receives "success" or "fail"; downloadAllImages continues to the images either way.
     */
    interface CoverFileListener {
        void onCoverDownload(String result);
    }

    /**
     * Builds the view and wires the first button action: ask for storage permission, then fetch
     * info with autoStart true, which downloads or enters depending on what loadARInfo finds.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.activity_ar_loader, container, false);
        mToolbar = view.findViewById(R.id.toolbar);

        // Hides toolbar.
        mToolbar.setVisibility(View.GONE);

        // Cancels downloading.
        fileProgress = view.findViewById(R.id.download_progress);
        // Only sets the flag; a running transfer notices it after its next 5 KiB chunk, and queued
        // tasks return as soon as they start.
        fileProgress.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cancelDownload = true;
            }
        });

        arButton = view.findViewById(R.id.arButton);
        arButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                checkPermission(new PermissionUtils.PermissionListener(){
                    public void onPermissionGranted() {
                        loadARInfo(true);
                    }
                });
            }
        });

        arCover = view.findViewById(R.id.arCover);
        arName = view.findViewById(R.id.arName);
        arAuthor = view.findViewById(R.id.arAuthor);
        arSize = view.findViewById(R.id.arSize);
        arIntro = view.findViewById(R.id.arIntro);

        progressBar = view.findViewById(R.id.progressBar);
        return view;
    }

    // androidx's Fragment calls it getActivity(); the calls in this class use this name.
    private android.app.Activity getLifecycleActivity() { return getActivity(); }

    /**
     * Runs the ARCore check and the permission check before loading, because loadARInfo reads
     * permissionGranted to decide whether local files count.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        checkArCoreAvailability(getLifecycleActivity());

        String [] permissionList = {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Only checks the current state; nothing is requested here, so a first visit without
        // permission shows the download button.
        permissionGranted = PermissionUtils.isPermissionGranted(getContext(), permissionList);

        // autoStart is false so the first load only shows the info and never starts a download or
        // the camera by itself.
        loadARInfo(false);
    }

    /**
     * Asks for both storage permissions with request code 1 and keeps the listener under the same
     * key so onRequestPermissionsResult can run it when all are granted.
     */
    private void checkPermission(PermissionUtils.PermissionListener permissionListener){
        if(permissionListenerHashMap == null) permissionListenerHashMap = new HashMap<>();
        permissionListenerHashMap.put(1, permissionListener);

        String [] permissionList = {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

        PermissionUtils.requestPermission(getLifecycleActivity(), permissionList, getString(R.string.permission_request_guide_data), 1, permissionListener);
    }

    /**
     * Code 1 is the storage request from checkPermission and code 2 the camera request from
     * startARCamera; the code only picks the refusal message and the listener key.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean allow = true;
        String refuseMsg = null;

        switch (requestCode){
            case 1:
                refuseMsg = getString(R.string.permission_request_guide_data);
                break;
            case 2:
                refuseMsg = getString(R.string.permission_request_camera_ar);
                break;
        }

        final String fRefuseMsg = refuseMsg;

        // Called on any denial or an empty result: replaces an open permissionDialog with one
        // showing the refusal message, whose confirm button opens this app's system settings page.
        PermissionUtils.PermissionListener grantedListener = new PermissionUtils.PermissionListener(){
            public void onPermissionGranted(){
                if(permissionDialog != null) permissionDialog.dismiss();

                permissionDialog = SystemDialog.getDefaultDialogForm1(getContext(), getString(R.string.helpful_tips), fRefuseMsg, getString(R.string.permission_setting), R.color.blue, new SystemDialog.SystemDialogMethod() {
                    public void systemDialogOnClick() {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", getContext().getPackageName(), null));
                        startActivity(intent);
                    }
                }, getString(R.string.cancel), null);

                if(permissionDialog != null) permissionDialog.show();
            }
        };

        // An empty grantResults array, as when the request is interrupted, is handled the same as
        // a denial.
        if(grantResults.length > 0){
            for(int i : grantResults){
                if(i == PackageManager.PERMISSION_DENIED){
                    allow = false;
                    break;
                }
            }

            // Set permissionGranted to true if permission is granted.
            if(allow) {
                permissionGranted = true;
                if(permissionListenerHashMap == null) return;
                // Runs the action the user asked for, such as loadARInfo(true), once every
                // requested permission is granted.
                permissionListenerHashMap.get(requestCode).onPermissionGranted();
            } else grantedListener.onPermissionGranted();
        } else grantedListener.onPermissionGranted();
    }


    /**
     * The three SUPPORTED states count as support even when ARCore is not installed or too old;
     * every other value, including the UNKNOWN ones, leaves arcoreSupport false.
     */
    public void checkArCoreAvailability(Context context) {
        Availability availability = ArCoreApk.getInstance().checkAvailability(context);

        switch (availability){
            case SUPPORTED_APK_TOO_OLD:
            case SUPPORTED_INSTALLED:
            case SUPPORTED_NOT_INSTALLED:
                arcoreSupport = true;
                break;
            default:
                arcoreSupport = false;
                break;
        }
    }

    // Checks camera permission and starts the AR reader.
    private void startARCamera() {
        final String [] permissionList = {Manifest.permission.CAMERA};

        // Request code 2 routes the result to the camera refusal message; arObject is read at
        // grant time, so the latest loaded game is the one opened.
        PermissionUtils.requestPermission(getLifecycleActivity(), permissionList, getString(R.string.permission_request_camera_ar), 2, new PermissionUtils.PermissionListener(){
            public void onPermissionGranted() {
                if(arObject == null) return;
                Intent intent = new Intent(getContext(), ARReader.class);

                // The scene reader is used only when ARCore is supported and the game asks for
                // scene detection with sceneCheck 1; any other value uses ARReader.
                if(arcoreSupport && arObject.sceneCheck == 1) {
                    intent = new Intent(getContext(), ARCoreSceneReader.class);
                }

                intent.putExtra("data", arObject);
                startActivity(intent);
            }
        });
    }

    /**
     * Called from executor threads, so all view work is posted to the UI thread; the fileProgress
     * null check skips updates before the view exists.
     */
    private void updateProgress(final int downloadProgress) {
        getLifecycleActivity().runOnUiThread(new Runnable() {
            public void run() {
                if(fileProgress != null){
                    // Reaching 100 happens only on the final chunk of the last image, or after the
                    // last image when its length is unknown, so this branch marks the whole
                    // download as finished.
                    if(downloadProgress >= 100) {
                        progressBar.setProgress(100);
                        fileProgress.setText("100% | " + getString(R.string.install_status));
                        arButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                checkPermission(new PermissionUtils.PermissionListener(){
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

                        // Inserts when no local record existed before the download, and updates
                        // the row with the same id otherwise.
                        updateDBArInfo(localArObject == null);

                        ((FragmentActivity)getLifecycleActivity()).initialARList();

                        startARCamera();
                    } else {
                        // Below 100 the bar and text are re-shown each time, since
                        // cancelDownload() or showARInfo may have hidden them.
                        progressBar.setProgress(downloadProgress);
                        fileProgress.setText(downloadProgress + "% | " + getString(R.string.download_cancel_status));

                        progressBar.setVisibility(View.VISIBLE);
                        fileProgress.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    // Gets AR game info from server or local storage.
    private void loadARInfo(final boolean autoStart) {
        // Without a "code" argument nothing is loaded and no progress is shown.
        final String ARCode;
        if(getArguments() != null && getArguments().containsKey("code")){
            ARCode = getArguments().getString("code");
        } else ARCode = null;

        // Terminates this method while ARCode is null.
        if(ARCode == null) return;

        localArObject = CallDBSQLMethod.getFastARData(getContext(), ARCode);
        // Local data counts as complete only when storage permission is held, a record exists, its
        // cover exists when it has a cover URL, and every result and scene image file exists under
        // the AR folder.
        boolean fileExist = permissionGranted && localArObject != null;

        // A record with an empty cover URL skips the cover check, since the default drawable is
        // shown instead.
        if(fileExist && localArObject.imageUrl != null && localArObject.imageUrl.length() > 0)
            fileExist = FilesMkdir.checkFileExist(Constant.AR_FOLDER_PATH + localArObject.getCoverFileName());

        if(fileExist) {
            for(ARImage arImage : localArObject.resultImages) {
                if(!FilesMkdir.checkFileExist(Constant.AR_FOLDER_PATH + arImage.fileName + "." + arImage.extension)){
                    fileExist = false;
                    break;
                }
            }
        }

        if(fileExist) {
            for(ARImage arImage : localArObject.sceneImages) {
                if(!FilesMkdir.checkFileExist(Constant.AR_FOLDER_PATH + arImage.fileName + "." + arImage.extension)){
                    fileExist = false;
                    break;
                }
            }
        }

        // Show the dialog of progress.
        showProgressDialog();

        // Copied into a final local so the callback sees the file check made before the request,
        // not a later value.
        final boolean fFileExist = fileExist;
        getARInfo(ARCode, new InfoListener() {
            public void onInfoObtain(final String result) {
                // The listener may be called off the main thread, and everything after this point
                // touches views. Nothing is shown once the fragment has left its activity.
                final android.app.Activity activity = getLifecycleActivity();
                if (activity == null) return;
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // Close the dialog of progress while obtaining AR information.
                        closeProgressDialog();

                        if ("success".equals(result)) {
                            // Missing record, missing files or no permission force the update
                            // path; otherwise only a newer server version does, so local version 2
                            // and server version 3 gives update true while both at 3 gives the
                            // enter button.
                            if (localArObject == null || !fFileExist || !permissionGranted) {
                                showARInfo(true, autoStart);
                            } else {
                                boolean update = arObject.version > localArObject.version;
                                showARInfo(update, autoStart);
                            }
                        } else {
                            // On "fail" or "error", a stored record takes the place of server
                            // data. Without storage permission, or with any local file missing,
                            // it still shows the download button.
                            if (localArObject != null) {
                                arObject = localArObject;
                                if (permissionGranted && fFileExist) showARInfo(false, autoStart);
                                else showARInfo(true, autoStart);
                            } else if ("fail".equals(result)) {
                                Toast.makeText(getContext(), R.string.no_search_result, Toast.LENGTH_LONG).show();
                            } else if ("error".equals(result)) {
                                Toast.makeText(getContext(), R.string.network_message, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
            }
        });
    }

    // Shows information of game.
    private void showARInfo(final boolean update, final boolean autoStart) {
        // Text fields come from arObject, which is the server data or the local record, depending
        // on how loadARInfo resolved.
        arName.setText(arObject.name);
        arAuthor.setText(arObject.author);
        arSize.setText(getString(R.string.info_file_size) + ": " + arObject.size);
        arIntro.setText(arObject.intro);

        if(update) {
            // The cover is loaded only while the view has no drawable, so a second call after a
            // download keeps the image already shown.
            if (arCover.getDrawable() == null) {
                if (arObject.imageUrl != null && arObject.imageUrl.length() > 0) {
                    Picasso.with(getContext()).load(arObject.imageUrl).noFade().into(arCover);
                } else {
                    Picasso.with(getContext()).load(R.drawable.image_quickar_default).noFade().into(arCover);
                }
            }

            // A stored record means an older or incomplete copy exists, hence update wording; the
            // click listener is left as it is, which still fetches info and downloads again.
            if (localArObject != null) arButton.setText(R.string.update_game);
            else arButton.setText(R.string.download_game);
            arButton.setBackgroundResource(R.drawable.on_fast_ar_get_click);

            // Only a button-triggered load downloads; the initial load from onViewCreated just
            // shows the button.
            if(autoStart) downloadAllImages();
        } else {
            if (arCover.getDrawable() == null) {
                if (arObject.imageUrl != null && arObject.imageUrl.length() > 0) {
                    // Reads the cover from the local AR folder, which loadARInfo checked when the
                    // record has a cover URL.
                    Uri uri = Uri.parse("file://" + Constant.AR_FOLDER_PATH + arObject.getCoverFileName());
                    Picasso.with(getContext()).load(uri).noFade().into(arCover);
                } else {
                    Picasso.with(getContext()).load(R.drawable.image_quickar_default).noFade().into(arCover);
                }
            }

            // From here the button skips fetching and goes straight to the camera permission and
            // reader.
            arButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    startARCamera();
                }
            });

            // Change the text and color of ARButton.
            arButton.setText(R.string.skip_login);
            arButton.setBackgroundResource(R.drawable.on_fast_ar_enter_click);

            progressBar.setVisibility(View.GONE);
            fileProgress.setVisibility(View.GONE);

            if(autoStart) startARCamera();
        }
    }

    // Saves or updates game information in DB.
    private void updateDBArInfo(boolean save) {
        // Column names match the server's JSON keys; the image lists are stored as the raw JSON
        // array strings kept on arObject.
        if(arObject != null) {
            ContentValues values = new ContentValues();
            values.put("id", arObject.id);
            values.put("code", arObject.code);
            values.put("name", arObject.name);
            values.put("version", arObject.version);
            values.put("author", arObject.author);
            values.put("size", arObject.size);
            values.put("intro", arObject.intro);
            values.put("image", arObject.imageUrl);
            values.put("image_scene_check", arObject.sceneCheck);
            values.put("image_scene_hint", arObject.sceneHint);
            values.put("result_image", arObject.resultImageJSON);
            values.put("image_scene_image", arObject.sceneImageJSON);

            if(save) {
                CallDBSQLMethod.InsertDataBaseData(getContext(), "fast_ar_data", values);
            } else {
                // The row is matched by the server id, which equals the stored record's id for the
                // same game.
                CallDBSQLMethod.UpdateDataBaseData(getContext(), values, "fast_ar_data", "id = " + arObject.id);
            }
        }
    }

    // Gets AR game information from server.
    private void getARInfo(final String code, final InfoListener infoListener) {
        // The thread is started and returns after queueing; the listener is called later from
        // Volley's callbacks.
        getARInfo = new Thread(new Runnable() {
            public void run() {
                // A value of -1 means no user is loaded in memory yet, so the stored token data is
                // read first to fill it.
                if (StaticVarRestore.tempUserId == -1) CallDBSQLMethod.getUserTokenData(getContext());

                ArrayList<NameValuePair> list = new ArrayList<>();
                // Sends -1 when no user object is present, so a request can be made without a
                // signed-in user.
                long userId = StaticVarRestore.userO != null ? StaticVarRestore.userO.getUserId() : -1;

                list.add(new BasicNameValuePair("user_id", Long.toString(userId)));
                list.add(new BasicNameValuePair("code", code));

                // user_id and code are added to the info URL as GET query parameters.
                final String url_with_data = ApiConnection.addGetDataToUrl("https://service.example/api/fastar/info", list);

                JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url_with_data, null, new Response.Listener<JSONObject>() {
                    public void onResponse(JSONObject response) {
                        try {
                            // Only RtnCode "S" counts as success; any other code gives "fail", and
                            // a missing key or wrong type throws into the catch and gives "error".
                            if("S".equals(response.getString("RtnCode"))) {
                                JSONObject jObj = response.getJSONObject("RtnData");

                                int id = jObj.getInt("id");
                                String code = jObj.getString("code");
                                int version = jObj.getInt("version");
                                String name = jObj.getString("name");
                                String author = jObj.getString("author");
                                String size = jObj.getString("size");
                                String intro = jObj.getString("intro");
                                String imageUrl = jObj.getString("image");
                                int sceneCheck = jObj.getInt("image_scene_check");
                                String sceneHint = jObj.getString("image_scene_hint");

                                JSONArray jResultImageArray = jObj.getJSONArray("result_image");
                                ArrayList<ARImage> resultImages = new ArrayList<>();

                                // Gets result images of AR.
                                for(int i = 0; i < jResultImageArray.length(); i++){
                                    JSONObject jResultImage = jResultImageArray.getJSONObject(i);

                                    int imageId = jResultImage.getInt("id");
                                    String url = jResultImage.getString("url");
                                    String extension = jResultImage.getString("extension");
                                    String type = jResultImage.getString("type");
                                    int order = jResultImage.getInt("order");

                                    resultImages.add(new ARImage(imageId, id, order, url, extension, type));
                                }

                                // Sorts result images by order ascending: for orders 3 and 1,
                                // t1.order - t0.order is -2, so 1 is returned and the image with
                                // order 3 is placed after the one with order 1.
                                Collections.sort(resultImages, new Comparator<ARImage>() {
                                    public int compare(ARImage t0, ARImage t1) {
                                        long value = t1.order - t0.order;

                                        if(value > 0) return -1;
                                        else if(value == 0) return 0;
                                        else return 1;
                                    }
                                });

                                // Scene images keep the order the server sent them in; only the
                                // result images are sorted.
                                JSONArray jSceneImageArray = jObj.getJSONArray("image_scene_image");
                                ArrayList<ARImage> sceneImages = new ArrayList<>();

                                // Gets scene images of AR.
                                for(int i = 0; i < jSceneImageArray.length(); i++){
                                    JSONObject jSceneImage = jSceneImageArray.getJSONObject(i);

                                    int imageId = jSceneImage.getInt("id");
                                    String url = jSceneImage.getString("url");
                                    String extension = jSceneImage.getString("extension");
                                    String type = jSceneImage.getString("type");
                                    int order = jSceneImage.getInt("order");

                                    ARImage arImage = new ARImage(imageId, id, order, url, extension, type);
                                    sceneImages.add(arImage);
                                }

                                // Creates AR information in ARObject.
                                arObject = new ARObject(id, code, version, name, author, size, intro, imageUrl, sceneCheck, sceneHint, resultImages, sceneImages);
                                // The raw arrays are kept as text so updateDBArInfo can store them
                                // unchanged.
                                arObject.setResultImageJSON(jObj.getString("result_image"));
                                arObject.setSceneImageJSON(jObj.getString("image_scene_image"));

                                // arObject is assigned before the listener runs, so the UI code in
                                // loadARInfo can read it right away.
                                infoListener.onInfoObtain("success");
                            } else infoListener.onInfoObtain("fail");
                        } catch (Exception e) {
                            e.printStackTrace();
                            infoListener.onInfoObtain("error");
                        }
                    }
                }, new Response.ErrorListener() {
                    public void onErrorResponse(VolleyError error) {
                        // A network or HTTP error is reported the same as a parse failure, which
                        // makes loadARInfo fall back to the local record or show the network
                        // message.
                        infoListener.onInfoObtain("error");
                    }
                });

                // The request goes through the shared Volley queue from MySingleton, not a queue
                // owned by this fragment.
                MySingleton.getInstance(getContext()).addToRequestQueue(req);
            }
        });

        getARInfo.start();
    }

    /**
     * Clears any earlier cancel so a new attempt is not skipped straight away.
     */
    private void downloadAllImages() {
        // Resets cancelDownload to false.
        cancelDownload = false;

        // The cover image will account for 10 % of 100%, then other images account for 90 % of 100%.
        final ArrayList<ARImage> allImages = new ArrayList<>();
        // Result images come first, then scene images; an image's position in this list is its
        // index in the progress formula.
        allImages.addAll(arObject.resultImages);
        allImages.addAll(arObject.sceneImages);

        // The cover runs first on the executor, and the image tasks are submitted only from its
        // callback, so the cover's 0 to 10 band always precedes the images' 10 to 100 band.
        saveCoverFile(arObject.imageUrl, Constant.AR_FOLDER_PATH, arObject.getCoverFileName(), new CoverFileListener() {
            public void onCoverDownload(String result) {
                getLifecycleActivity().runOnUiThread(new Runnable(){
                    public void run(){
                        // Runs on "fail" as well, so a missing or broken cover does not stop the
                        // images from downloading.
                        downloadARImages(allImages);
                    }
                });
            }
        });
    }

    /**
     * A short-lived thread that sets unitProgress and queues one executor task per image; the
     * transfers themselves run on the executor's single thread.
     */
    private void downloadARImages(final ArrayList<ARImage> arImages) {
        downloadAR = new Thread(new Runnable() {
            public void run() {
                // With 3 images unitProgress is 30, so the images cover 10 to 40, 40 to 70 and 70
                // to 100; with none the double division gives infinity and the loop submits
                // nothing.
                unitProgress = 90.0 / arImages.size();

                for(int i = 0; i < arImages.size(); i++) {
                    ARImage arImage = arImages.get(i);
                    // Files are named from the image's fileName and extension, the same names
                    // loadARInfo checks for.
                    saveARFile(i, arImage.url, Constant.AR_FOLDER_PATH, arImage.fileName + "." + arImage.extension);
                }
            }
        });

        downloadAR.start();
    }

    /**
     * Resets the UI after a cancel or a failure: hides progress, puts back the fetch-and-download
     * click action and disables the button briefly.
     */
    private void cancelDownload() {
        getLifecycleActivity().runOnUiThread(new Runnable() {
            public void run() {
                progressBar.setVisibility(View.GONE);
                fileProgress.setVisibility(View.GONE);

                // Disables the button for a moment.
                arButton.setEnabled(false);

                // Resets download function.
                arButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        checkPermission(new PermissionUtils.PermissionListener(){
                            public void onPermissionGranted() {
                                loadARInfo(true);
                            }
                        });
                    }
                });

                // After 500 ms the toast appears and the button is re-enabled unless the fragment
                // is being removed, since its views may no longer be in use.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        Toast.makeText(getContext(), R.string.download_cancel_msg, Toast.LENGTH_LONG).show();

                        // It is necessary to check the status of the fragment.
                        if(!isRemoving()) arButton.setEnabled(true);
                    }
                }, 500);
            }
        });
    }

    /**
     * index is the image's position in the combined list and drives its slice of the progress;
     * every task returns at once when a cancel is pending.
     */
    public void saveARFile(final int index, final String fileUrl, final String path, final String fileName) {
        // After onDestroy shuts the executor down, new submissions are skipped, since submitting
        // to a shut-down executor would be rejected.
        if(executorService.isShutdown()) return;
        executorService.submit(new Runnable() {
            public void run() {
                // Tasks already queued when a cancel happens end here without opening a
                // connection.
                if(cancelDownload) return;

                HttpURLConnection connection = null;
                File outputFile = null;
                FileOutputStream fileOutput = null;
                InputStream inputStream = null;
                try {
                    URL url = new URL(fileUrl);

                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    connection.connect();

                    File folder = new File(path);

                    if (!folder.exists()) {
                        boolean status = folder.mkdirs();
                        // If the folder cannot be created the task ends quietly with no progress
                        // and no cancel.
                        if(!status) return;
                    }

                    outputFile = new File(folder, fileName);
                    fileOutput = new FileOutputStream(outputFile);

                    inputStream = connection.getInputStream();
                    // getContentLength returns -1 when the server sends no length, which the
                    // progress formula below treats as an unknown fraction.
                    int totalSize = connection.getContentLength();
                    int downloadedSize = 0;

                    byte[] buffer = new byte[5 * 1024];
                    int bufferLength = 0;

                    // The first object account for 10 %, others account for 90 %.
                    while (!Thread.currentThread().isInterrupted() && (bufferLength = inputStream.read(buffer)) > 0) {
                        fileOutput.write(buffer, 0, bufferLength);
                        downloadedSize += bufferLength;

                        // With unitProgress 30, index 1 and half the bytes read, progress is 30 +
                        // 10 + 0.5 * 30 = 55; the last image fully read gives 60 + 10 + 30 = 100.
                        double progress = index * unitProgress + 10 + (totalSize > 0 ? (double)downloadedSize/totalSize : 0d) * unitProgress;
                        updateProgress((int) progress);

                        // The chunk just written is kept, but the loop stops and the UI is reset.
                        if(cancelDownload) {
                            cancelDownload();
                            break;
                        }
                    }

                    // Closing here flushes the file before the final progress report; the finally
                    // block's second close has no further effect.
                    fileOutput.close();
                    // Without a content length the image's whole share is reported when it ends.
                    if(totalSize <= 0 && !cancelDownload && !Thread.currentThread().isInterrupted()) {
                        updateProgress((int) (index * unitProgress + 10 + unitProgress));
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    // A bad image URL cancels the whole run so the remaining queued images are
                    // skipped.
                    cancelDownload = true;
                    cancelDownload();
                } catch (IOException e) {
                    e.printStackTrace();
                    // A partial file would later count as present, so it is removed. The queued
                    // images are skipped and the download button comes back.
                    if(outputFile != null) outputFile.delete();
                    cancelDownload = true;
                    cancelDownload();
                } finally {
                    try {
                        // Streams are closed and the connection dropped on every path, including
                        // the early return after a failed mkdirs.
                        if(fileOutput != null) fileOutput.close();
                        if(inputStream != null) inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if(connection != null) connection.disconnect();
                }
            }
        });
    }

    /**
     * Same transfer as saveARFile but always first in the queue; its progress runs only from 0 to
     * 10 and it reports to coverFileListener instead of cancelling on errors.
     */
    public void saveCoverFile(final String fileUrl, final String path, final String fileName, final CoverFileListener coverFileListener) {
        executorService.submit(new Runnable() {
            public void run() {
                if(cancelDownload) return;

                HttpURLConnection connection = null;
                File outputFile = null;
                FileOutputStream fileOutput = null;
                InputStream inputStream = null;
                try {
                    // An empty or null cover URL throws MalformedURLException here and ends in
                    // "fail", after which the images still download.
                    URL url = new URL(fileUrl);

                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    connection.connect();

                    File folder = new File(path);

                    if (!folder.exists()) {
                        boolean status = folder.mkdirs();
                        if(!status) return;
                    }

                    outputFile = new File(folder, fileName);
                    fileOutput = new FileOutputStream(outputFile);

                    inputStream = connection.getInputStream();
                    int totalSize = connection.getContentLength();
                    int downloadedSize = 0;

                    byte[] buffer = new byte[5 * 1024];
                    int bufferLength = 0;

                    // The first object account for 10 %, others account for 90 %.
                    while (!Thread.currentThread().isInterrupted() && (bufferLength = inputStream.read(buffer)) > 0) {
                        fileOutput.write(buffer, 0, bufferLength);
                        downloadedSize += bufferLength;

                        // For a 200 KB cover with 50 KB read, progress is 50 / 200 * 10 = 2.5,
                        // shown as 2; with an unknown length it stays at 0 until the images start.
                        double progress = totalSize > 0 ? (double)downloadedSize/totalSize * 10 : 0d;
                        updateProgress((int) progress);

                        if(cancelDownload) {
                            cancelDownload();
                            break;
                        }
                    }

                    fileOutput.close();

                    // Reports "success" even when the loop stopped on a cancel; the image tasks
                    // then return at once because the flag is still set.
                    if(coverFileListener != null) coverFileListener.onCoverDownload("success");
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    if(coverFileListener != null) coverFileListener.onCoverDownload("fail");
                } catch (IOException e) {
                    e.printStackTrace();
                    // A partial file would later count as present, so it is removed.
                    if(outputFile != null) outputFile.delete();
                    if(coverFileListener != null) coverFileListener.onCoverDownload("fail");
                } finally {
                    try {
                        if(fileOutput != null) fileOutput.close();
                        if(inputStream != null) inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if(connection != null) connection.disconnect();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdown() stops new tasks from being accepted but lets queued and running downloads
        // finish.
        executorService.shutdown();
    }

    // It avoids NullPointerException.
    public void showProgressDialog() {
        // Any exception is ignored, which covers both a detached fragment with a null activity and
        // a host that is not a FragmentActivity.
        try {
            ((FragmentActivity) getLifecycleActivity()).showProgress(true);
        } catch (Exception e) { }
    }

    // It avoids NullPointerException.
    public void closeProgressDialog() {
        try {
            ((FragmentActivity) getLifecycleActivity()).showProgress(false);
        } catch (Exception e) { }
    }

    /**
     * The window is made non-focusable before show() and the activity's system UI visibility is
     * copied after it, so the dialog appears with the same bar state; the flag is then cleared so
     * the dialog can take input.
     */
    public void showFullScreenDialog(Dialog dialog) {
        if(dialog == null) return;

        // Sets dialog without focus.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        // Show the dialog.
        dialog.show();

        // Sets the same view system as this activity does.
        dialog.getWindow().getDecorView().setSystemUiVisibility(getLifecycleActivity().getWindow().getDecorView().getSystemUiVisibility());

        // Clear the flag in the dialog.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }
}
