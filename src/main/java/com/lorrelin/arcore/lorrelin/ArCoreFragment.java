package com.lorrelin.arcore.lorrelin;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.ar.core.Session;
import com.google.ar.sceneform.ux.ArFragment;

/**
 * AR view of the AR screens that place their picture in front of the camera rather than on a
 * detected plane, so the plane search hint and plane drawing are left out.
 */
public class ArCoreFragment extends ArFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        getPlaneDiscoveryController().hide();
        getPlaneDiscoveryController().setInstructionView(null);
        getArSceneView().getPlaneRenderer().setEnabled(false);
        return view;
    }

    /**
     * The running ARCore session, or null before it is set up or when AR cannot run here.
     */
    public Session getArSession() {
        return getArSceneView() == null ? null : getArSceneView().getSession();
    }
}
