/*
 * Names one piece by player index and piece index; the tests add these to board occupant lists.
 */
package entity;

public final class PieceRef {

    public int player, piece;

    public PieceRef(int player, int piece) {
        this.player = player; this.piece = piece;
    }
}
