/*
 * Mutable holder of a 2D position plus an angle; constructors zero any part not given, and the
 * copy constructor copies all three fields.
 */
package org.torravia.scene;

/**
 * A 2D pose
 */
public class Pose2D {
    public Pose2D() {}
    public Pose2D(Pose2D pose) {
        this(pose.x, pose.y, pose.angle);
    }
    public Pose2D(float x, float y) {
        this(x, y, 0);
    }
    public Pose2D(float angle) {
        this(0, 0, angle);
    }
    public Pose2D(float x, float y, float angle) {
        this.x = x; this.y = y; this.angle = angle;
    }
    public float x;
    public float y;
    public float angle;
}
