package com.google.ar.sceneform;

import android.content.Context;
import android.util.Log;
import android.view.Choreographer;
import android.view.SurfaceView;

import com.google.ar.core.Frame;
import com.google.ar.core.Session;
import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.sceneform.rendering.PlaneRenderer;

/**
 * Stand-in for Sceneform's ArSceneView (Sceneform, a renderer, is not served by any registry here).
 * It draws nothing. While resumed with an ARCore session it updates the session once per display
 * frame, keeps the latest ARCore frame (null when the update fails) and then calls the scene's
 * update listeners. Without a session there are no updates.
 */
public class ArSceneView extends SurfaceView {

    private static final String TAG = "ArSceneView";

    private final Scene scene = new Scene();
    private final PlaneRenderer planeRenderer = new PlaneRenderer();
    private Session session;
    private Frame arFrame;
    private boolean resumed;

    private final Choreographer.FrameCallback frameCallback = new Choreographer.FrameCallback() {
        @Override
        public void doFrame(long frameTimeNanos) {
            if (!resumed || session == null) return;
            try {
                arFrame = session.update();
            } catch (CameraNotAvailableException | RuntimeException e) {
                arFrame = null;
            }
            scene.dispatchUpdate(new FrameTime());
            Choreographer.getInstance().postFrameCallback(this);
        }
    };

    public ArSceneView(Context context) {
        super(context);
    }

    public void setupSession(Session session) {
        this.session = session;
    }

    public Session getSession() {
        return session;
    }

    public void resume() throws CameraNotAvailableException {
        if (resumed || session == null) return;
        session.resume();
        resumed = true;
        Choreographer.getInstance().postFrameCallback(frameCallback);
    }

    public void pause() {
        if (!resumed) return;
        resumed = false;
        Choreographer.getInstance().removeFrameCallback(frameCallback);
        session.pause();
    }

    public void destroy() {
        pause();
        if (session != null) {
            try {
                session.close();
            } catch (RuntimeException e) {
                Log.w(TAG, "closing the session failed", e);
            }
        }
        session = null;
        arFrame = null;
    }

    public Scene getScene() {
        return scene;
    }

    public Frame getArFrame() {
        return arFrame;
    }

    public PlaneRenderer getPlaneRenderer() {
        return planeRenderer;
    }
}
