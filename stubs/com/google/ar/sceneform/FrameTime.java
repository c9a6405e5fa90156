package com.google.ar.sceneform;

/** Stand-in for Sceneform's FrameTime (Sceneform, a renderer, is not served here): passed to each update of the scene. */
public class FrameTime {
    FrameTime() {
    }
}
