/*
 * A group of piece choices that share one move direction; DirectionGroup implements it.
 */
package api;

import entity.PieceChoice;

import java.util.List;

public interface MoveGroup {

    boolean isEmpty();

    List<PieceChoice> choices();

    int direction();
}
