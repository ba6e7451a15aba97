/*
 * A player's path as an array of cell numbers, indexed by the piece position.
 */
package state;

public final class Route {

    public int[] cells;

    public Route(int[] cells) {
        this.cells = cells;
    }
}
