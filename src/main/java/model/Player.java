/*
 * One colour's player. It holds its index, whether the computer plays it, the home drawable that
 * this flag selects, and four piece positions that start at -1, the value the tests also expect
 * for a captured piece.
 */
package model;

import com.artsoftgh.ghanaludo.R;

public final class Player {

    public int index, homeDrawableId;
    public boolean computer;
    public int[] positions = {-1, -1, -1, -1};

    public Player(int index, boolean computer) {
        this.index = index; this.computer = computer;
        homeDrawableId = computer ? R.drawable.home_computer : R.drawable.home_human;
    }
}
