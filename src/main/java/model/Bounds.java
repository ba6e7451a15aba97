/*
 * A mutable rectangle held as its left, top, right and bottom float edges.
 */
package model;

public final class Bounds {

    public float left, top, right, bottom;

    public Bounds(float left, float top, float right, float bottom) {
        this.left = left; this.top = top; this.right = right; this.bottom = bottom;
    }
}
