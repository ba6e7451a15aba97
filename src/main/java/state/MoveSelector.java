/*
 * Sorts legal piece choices into move groups by direction. addChoice drops an illegal choice and
 * adds a legal one to every group whose direction matches. reset empties all groups and clears
 * both direction flags. groups must be assigned before any call.
 */
package state;

import api.MoveGroup;

import entity.PieceChoice;

import java.util.List;

public final class MoveSelector {

    public List<MoveGroup> groups;
    public boolean hasForward, hasBackward;

    public final void addChoice(boolean legal, int direction, PieceChoice choice) {
        if (!legal) return;
        for (MoveGroup group : groups) {
            if (group.direction() == direction) group.choices().add(choice);
        }
    }

    public final void clearChoices() {
        for (MoveGroup group : groups) {
            group.choices().clear();
        }
    }

    public final void reset() {
        clearChoices();
        hasForward = false; hasBackward = false;
    }
}
