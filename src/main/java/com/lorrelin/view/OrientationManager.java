package com.lorrelin.view;

/**
 * Names of the four ways the screen can be turned.
 */
public class OrientationManager {

    public enum ScreenOrientation {
        PORTRAIT, LANDSCAPE, REVERSED_PORTRAIT, REVERSED_LANDSCAPE
    }
}
