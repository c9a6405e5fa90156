package com.google.ar.sceneform.rendering;

/** Stand-in for Sceneform's PlaneRenderer (Sceneform, a renderer, is not served here): whether found planes would be drawn. */
public class PlaneRenderer {

    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
