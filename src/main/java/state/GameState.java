/*
 * Builds one Player per playerSetup entry, with entry p as player p's computer flag; autoPlay
 * starts true.
 */
package state;

import java.util.ArrayList;

import model.Player;

public final class GameState {

    public ArrayList<Player> players = new ArrayList<>();
    public boolean autoPlay = true;

    public GameState(boolean[] playerSetup, int[] finished) {
        for (int p = 0; p < playerSetup.length; p++) {
            players.add(new Player(p, playerSetup[p]));
        }
    }
}
