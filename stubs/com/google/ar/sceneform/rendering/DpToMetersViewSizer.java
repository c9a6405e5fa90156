package com.google.ar.sceneform.rendering;

/** Stand-in for Sceneform's DpToMetersViewSizer (Sceneform, a renderer, is not served here): how many dp of a view make one metre in the scene. */
public class DpToMetersViewSizer {

    private final int dpPerMeters;

    public DpToMetersViewSizer(int dpPerMeters) {
        this.dpPerMeters = dpPerMeters;
    }
}
