/*
 * Subclass of Sceneform's ArFragment. It hides the plane-discovery hints, turns off plane
 * rendering, and sets up the ARCore session to track augmented images built from caller-supplied
 * URIs. setImageFiles and setAugmentedImageEnabled must be called before the session configuration
 * is requested, because getSessionConfiguration reads them at that time. ARCore availability
 * errors become a non-cancelable dialog that finishes the activity. An image-quality failure while
 * building the database shows a similar dialog and then rethrows.
 */
package com.lorrelin.v2.ar;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.ar.core.AugmentedImageDatabase;
import com.google.ar.core.Config;
import com.google.ar.core.Session;
import com.google.ar.core.exceptions.ImageInsufficientQualityException;
import com.google.ar.core.exceptions.UnavailableApkTooOldException;
import com.google.ar.core.exceptions.UnavailableArcoreNotInstalledException;
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException;
import com.google.ar.core.exceptions.UnavailableException;
import com.google.ar.core.exceptions.UnavailableSdkTooOldException;
import com.google.ar.core.exceptions.UnavailableUserDeclinedInstallationException;
import com.google.ar.sceneform.ux.ArFragment;
import com.lorrelin.R;
import com.lorrelin.arcore.augmentedimage.common.helpers.SnackbarHelper;
import com.lorrelin.bitmap.GetRecyclableBitmap;
import com.lorrelin.dialog.SystemDialog;

/** Variant of ArFragment that skips the plane discovery UI. */
public class ARCoreSceneFragment extends ArFragment {

    private static final String TAG = "ARCoreSceneFragment";
    private Session session;
    // Augmented image database name.
    private static final String SAMPLE_IMAGE_DATABASE = "sample_database.imgdb";
    /**
     * This is always true, so setupAugmentedImageDatabase always takes the imageFiles branch.
     */
    private static final boolean USE_FILE_IMAGE = true;
    /**
     * This is compared with the device's parsed GL ES version string. For example, "3.2" parses to
     * 3.2 and passes, while "2.0" fails.
     */
    private static final double MIN_OPENGL_VERSION = 3.0;
    /**
     * This defaults to true, so image tracking is on unless it is turned off before the config is
     * built.
     */
    boolean augmentedImageEnabled = true;

    /**
     * Each non-null URI becomes one tracked image, named by its string form.
     */
    Uri[] imageFiles;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The check only shows an error; attaching continues on older devices.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            Log.e(TAG, "Sceneform requires Android N or later");
            SnackbarHelper.getInstance().showError(getLifecycleActivity(),"Sceneform requires Android N or later");
        }

        // The version string is parsed as a double, such as "3.0" becoming 3.0, for the comparison
        // below.
        String openGlVersionString = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .getDeviceConfigurationInfo()
                .getGlEsVersion();
        if (Double.parseDouble(openGlVersionString) < MIN_OPENGL_VERSION) {
            Log.e(TAG, "Sceneform requires OpenGL ES 3.0 or later");
            SnackbarHelper.getInstance().showError(getLifecycleActivity(),"Sceneform requires OpenGL ES 3.0 or later");
        }
    }

    @Override
    protected void handleSessionException(
            UnavailableException sessionException) {
        String message = null;
        // Not-installed, too-old APK and declined-install all share the install hint. Exception
        // types not listed here leave message null, and no dialog is shown.
        if (sessionException instanceof UnavailableArcoreNotInstalledException) {
            message = getString(R.string.arcore_install_hint);
        } else if (sessionException instanceof UnavailableApkTooOldException) {
            message = getString(R.string.arcore_install_hint);
        } else if (sessionException instanceof UnavailableSdkTooOldException) {
            message = getString(R.string.arcore_sdk_outdate_hint);
        } else if (sessionException instanceof UnavailableDeviceNotCompatibleException) {
            message = getString(R.string.arcore_incompatible_hint);
        } else if (sessionException instanceof UnavailableUserDeclinedInstallationException) {
            message = getString(R.string.arcore_install_hint);
        }
        if (message != null) {
            // The dialog's button finishes the host activity. setCancelable(false) leaves that
            // button as the only way out.
            Dialog dialog = SystemDialog.getDefaultDialogForm1(requireActivity(),getString(R.string.notice),message , getString(R.string.close), R.color.blue, new SystemDialog.SystemDialogMethod() {
                @Override
                public void systemDialogOnClick() {
                    requireActivity().finish();
                }
            },null,null);
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // super builds the view first, so the plane-discovery controller and scene view exist
        // before they are changed.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        getPlaneDiscoveryController().hide();
        getPlaneDiscoveryController().setInstructionView(null);
        // Detected planes are still tracked but are not drawn.
        getArSceneView().getPlaneRenderer().setEnabled(false);
        return view;
    }

    public void setAugmentedImageEnabled(boolean augmentedImageEnabled) {
        this.augmentedImageEnabled = augmentedImageEnabled;
    }

    // Configure the session, setting the desired options according to your usecase.
    @Override
    protected Config getSessionConfiguration(Session session) {
        Config config = super.getSessionConfiguration(session);
        // The session is stored before updateAugmentedImageDatabase runs, because that method
        // builds the database for this.session.
        this.session = session;
        updateAugmentedImageDatabase(config);
        config.setFocusMode(Config.FocusMode.AUTO);
        return config;
    }

    /**
     * This is public, but it uses the stored session, so getSessionConfiguration must already have
     * run.
     */
    public void updateAugmentedImageDatabase(Config config) {
        if (augmentedImageEnabled) {
            if (!setupAugmentedImageDatabase(config, session)) {
                SnackbarHelper.getInstance().showError(getLifecycleActivity(), "Could not setup augmented image database");
            }
        } else {
            // A null database turns augmented-image tracking off in this config.
            config.setAugmentedImageDatabase(null);
        }
    }

    public void setImageFiles(Uri[] imageFiles) {
        this.imageFiles = imageFiles;
    }

    private boolean setupAugmentedImageDatabase(Config config, Session session) {
        // getContext is null when the fragment is not attached, and in that case setup reports
        // failure.
        AssetManager assetManager = getContext() != null ? getContext().getAssets() : null;
        if (assetManager == null) {
            Log.e(TAG, "Context is null, cannot initialize image database.");
            return false;
        }

        // Build the database from the given image files.
        if (USE_FILE_IMAGE) {
            try {
                // A null array returns false, and the caller shows a snackbar. An empty array
                // installs an empty database and returns true.
                if (imageFiles == null) return false;
                AugmentedImageDatabase db = new AugmentedImageDatabase(session);
                for (int i = 0; i < imageFiles.length; i++) {
                    Uri imgUri = imageFiles[i];
                    if (imgUri != null) {
                        Bitmap bitmap = loadAugmentedImageBitmapByUri(imgUri);
                        String name = imgUri.toString();
                        if (bitmap != null) {
                            // The 0.1f argument is the image's physical width in meters. Using the
                            // URI string as the name lets a tracked image be matched back to its
                            // file. URIs whose bitmap fails to load are skipped without notice.
                            db.addImage(name, bitmap, 0.1f);
                        }
                    }
                }
                config.setAugmentedImageDatabase(db);
                return true;

            } catch (ImageInsufficientQualityException e) {
                // After the dialog, a new exception is thrown, so the caught exception's details
                // stop here.
                e.printStackTrace();
                Dialog dialog = SystemDialog.getDefaultDialogForm1(requireActivity(),getString(R.string.notice),getString(R.string.arcore_scene_image_quality_issue_hint) , getString(R.string.close), R.color.blue, new SystemDialog.SystemDialogMethod() {
                    @Override
                    public void systemDialogOnClick() {
                        requireActivity().finish();
                    }
                },null,null);
                dialog.setCancelable(false);
                dialog.show();
                throw new ImageInsufficientQualityException();
            }
        }

        // This is reached only when USE_FILE_IMAGE is false.
        return false;
    }

    private Bitmap loadAugmentedImageBitmapByUri(Uri uri) {
        // A null result makes the loop above skip this URI.
        return GetRecyclableBitmap.img_catch(getContext(), uri);
    }

}
