package com.google.ar.sceneform;

import com.google.ar.sceneform.math.Quaternion;
import com.google.ar.sceneform.rendering.ViewRenderable;

/**
 * Stand-in for Sceneform's Node (Sceneform, a renderer, is not served by any registry here): a place
 * in the scene tree with what it shows and its rotation. The stand-in renders nothing.
 */
public class Node extends NodeParent {

    NodeParent parent;
    private ViewRenderable renderable;
    private Quaternion localRotation = new Quaternion();

    public void setParent(NodeParent newParent) {
        if (newParent != null) newParent.addChild(this);
        else if (parent != null) parent.removeChild(this);
    }

    public void setRenderable(ViewRenderable renderable) {
        this.renderable = renderable;
    }

    public void setLocalRotation(Quaternion rotation) {
        localRotation = rotation;
    }
}
