package com.google.ar.sceneform.ux;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.ar.core.ArCoreApk;
import com.google.ar.core.Config;
import com.google.ar.core.Session;
import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.core.exceptions.UnavailableApkTooOldException;
import com.google.ar.core.exceptions.UnavailableArcoreNotInstalledException;
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException;
import com.google.ar.core.exceptions.UnavailableException;
import com.google.ar.sceneform.ArSceneView;

/**
 * Stand-in for Sceneform's ArFragment (Sceneform, a renderer, is not served by any registry here).
 * Its view is an ArSceneView that draws nothing. On resume it asks ARCore (the real library) whether
 * AR can run here; when it can, it opens and configures a session (getSessionConfiguration) and runs
 * it while resumed. When it can't (ARCore missing or too old, device not able, or ARCore's native
 * part not loadable, as on a build machine), handleSessionException gets the reason once; by default
 * it shows a toast.
 */
public class ArFragment extends Fragment {

    private static final String TAG = "ArFragment";
    private static final int AVAILABILITY_TRIES = 25;
    private static final long AVAILABILITY_RETRY_MILLIS = 200;

    private ArSceneView arSceneView;
    private PlaneDiscoveryController planeDiscoveryController;
    private final TransformationSystem transformationSystem = new TransformationSystem();
    private int availabilityTries;
    private boolean sessionFailed;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(inflater.getContext());
        arSceneView = new ArSceneView(inflater.getContext());
        frame.addView(arSceneView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        planeDiscoveryController = new PlaneDiscoveryController(null);
        return frame;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (arSceneView.getSession() == null && !sessionFailed) initializeSession();
        resumeScene();
    }

    @Override
    public void onPause() {
        super.onPause();
        arSceneView.pause();
    }

    @Override
    public void onDestroyView() {
        arSceneView.destroy();
        super.onDestroyView();
    }

    private void initializeSession() {
        Session session;
        try {
            ArCoreApk.Availability availability = ArCoreApk.getInstance().checkAvailability(requireActivity());
            if (availability.isTransient() && ++availabilityTries < AVAILABILITY_TRIES) {
                // ARCore is still finding out; ask again shortly.
                arSceneView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isResumed() || arSceneView.getSession() != null || sessionFailed) return;
                        initializeSession();
                        resumeScene();
                    }
                }, AVAILABILITY_RETRY_MILLIS);
                return;
            }
            switch (availability) {
                case SUPPORTED_INSTALLED:
                    break;
                case SUPPORTED_APK_TOO_OLD:
                    throw new UnavailableApkTooOldException();
                case SUPPORTED_NOT_INSTALLED:
                    throw new UnavailableArcoreNotInstalledException();
                default:
                    throw new UnavailableDeviceNotCompatibleException();
            }
            session = new Session(requireActivity());
        } catch (UnavailableException e) {
            sessionFailed = true;
            handleSessionException(e);
            return;
        } catch (RuntimeException | LinkageError e) {
            sessionFailed = true;
            handleSessionException(new UnavailableDeviceNotCompatibleException(String.valueOf(e)));
            return;
        }
        session.configure(getSessionConfiguration(session));
        arSceneView.setupSession(session);
    }

    private void resumeScene() {
        try {
            arSceneView.resume();
        } catch (CameraNotAvailableException e) {
            Log.e(TAG, "camera not available", e);
            Toast.makeText(requireActivity(), "The camera is not available", Toast.LENGTH_LONG).show();
        }
    }

    protected void handleSessionException(UnavailableException sessionException) {
        Log.e(TAG, "AR is not available", sessionException);
        Toast.makeText(requireActivity(), "AR is not available on this device", Toast.LENGTH_LONG).show();
    }

    protected Config getSessionConfiguration(Session session) {
        Config config = new Config(session);
        config.setUpdateMode(Config.UpdateMode.LATEST_CAMERA_IMAGE);
        return config;
    }

    public ArSceneView getArSceneView() {
        return arSceneView;
    }

    public PlaneDiscoveryController getPlaneDiscoveryController() {
        return planeDiscoveryController;
    }

    public TransformationSystem getTransformationSystem() {
        return transformationSystem;
    }

    /** The activity the fragment is in; the app's subclass calls it by this name. */
    public FragmentActivity getLifecycleActivity() {
        return getActivity();
    }
}
