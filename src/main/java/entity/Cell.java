/*
 * A mutable board point held as float x and y coordinates.
 */
package entity;

public final class Cell {

    public float x, y;

    public Cell(float x, float y) {
        this.x = x; this.y = y;
    }
}
