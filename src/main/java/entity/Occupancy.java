/*
 * An owner index with a count that the constructor starts at one.
 */
package entity;

public final class Occupancy {

    public int owner, count;

    public Occupancy(int owner) {
        this.owner = owner; count = 1;
    }
}
