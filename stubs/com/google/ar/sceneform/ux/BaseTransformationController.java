package com.google.ar.sceneform.ux;

/** Stand-in for Sceneform's gesture controllers of a TransformableNode (Sceneform is not served here): whether the gesture may move the node. */
public class BaseTransformationController {

    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
