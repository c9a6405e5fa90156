package com.google.ar.sceneform.ux;

import android.view.View;

/** Stand-in for Sceneform's PlaneDiscoveryController (Sceneform is not served here): shows or hides the view that tells the user to move the phone. */
public class PlaneDiscoveryController {

    private View instructionView;
    private boolean shown = true;

    PlaneDiscoveryController(View instructionView) {
        this.instructionView = instructionView;
    }

    public void hide() {
        shown = false;
        if (instructionView != null) instructionView.setVisibility(View.GONE);
    }

    public void setInstructionView(View view) {
        instructionView = view;
        if (view != null) view.setVisibility(shown ? View.VISIBLE : View.GONE);
    }
}
