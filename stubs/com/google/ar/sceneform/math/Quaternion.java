package com.google.ar.sceneform.math;

/** Stand-in for Sceneform's Quaternion (Sceneform, a renderer, is not served by any registry here): a rotation. */
public class Quaternion {
    public float x;
    public float y;
    public float z;
    public float w = 1;

    /** The rotation by the given degrees about the given axis (any length but 0). */
    public static Quaternion axisAngle(Vector3 axis, float degrees) {
        Quaternion q = new Quaternion();
        double half = Math.toRadians(degrees) / 2;
        double length = Math.sqrt(axis.x * axis.x + axis.y * axis.y + axis.z * axis.z);
        double s = length == 0 ? 0 : Math.sin(half) / length;
        q.x = (float) (axis.x * s);
        q.y = (float) (axis.y * s);
        q.z = (float) (axis.z * s);
        q.w = (float) Math.cos(half);
        return q;
    }
}
