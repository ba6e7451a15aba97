/*
 * A MoveGroup for one direction that holds its piece choices in a mutable list. choices() returns
 * that same list, not a copy, so MoveSelector.addChoice and clearChoices change the group in
 * place.
 */
package game;

import api.MoveGroup;

import entity.PieceChoice;

import java.util.ArrayList;
import java.util.List;

public final class DirectionGroup implements MoveGroup {

    public final int direction;
    public final ArrayList<PieceChoice> choices = new ArrayList<>();

    public DirectionGroup(int direction) {
        this.direction = direction;
    }

    @Override
    public final boolean isEmpty() {
        return choices.isEmpty();
    }

    @Override
    public final List<PieceChoice> choices() {
        return choices;
    }

    @Override
    public final int direction() {
        return direction;
    }
}
