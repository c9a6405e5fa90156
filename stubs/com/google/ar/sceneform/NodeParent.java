package com.google.ar.sceneform;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Sceneform's NodeParent (Sceneform, a renderer, is not served here): a scene or node that holds nodes. */
public abstract class NodeParent {

    private final List<Node> children = new ArrayList<>();

    public void addChild(Node child) {
        if (child.parent == this) return;
        if (child.parent != null) child.parent.removeChild(child);
        children.add(child);
        child.parent = this;
    }

    public void removeChild(Node child) {
        if (children.remove(child)) child.parent = null;
    }
}
