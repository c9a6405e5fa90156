package com.google.ar.sceneform.ux;

import com.google.ar.sceneform.Node;

/** Stand-in for Sceneform's TransformableNode (Sceneform, a renderer, is not served here): a node that gestures may move and turn. */
public class TransformableNode extends Node {

    private final TransformationSystem transformationSystem;
    private final BaseTransformationController translationController = new BaseTransformationController();
    private final BaseTransformationController rotationController = new BaseTransformationController();

    public TransformableNode(TransformationSystem transformationSystem) {
        this.transformationSystem = transformationSystem;
    }

    public BaseTransformationController getTranslationController() {
        return translationController;
    }

    public BaseTransformationController getRotationController() {
        return rotationController;
    }
}
