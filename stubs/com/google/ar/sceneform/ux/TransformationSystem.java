package com.google.ar.sceneform.ux;

/** Stand-in for Sceneform's TransformationSystem (Sceneform, a renderer, is not served here): what an ArFragment hands to the TransformableNodes it holds. */
public class TransformationSystem {
    TransformationSystem() {
    }
}
