package game;

import api.GameConfig;

public final class GameSetup implements GameConfig {

    // playerSetup[p]: colour p is played by the computer; finished[p] == 1: colour p is not in the game
    public boolean[] playerSetup;
    public int[] finished;

    /**
     * Both arrays are kept as given, not copied.
     */
    public GameSetup(boolean[] playerSetup, int[] finished) {
        this.playerSetup = playerSetup; this.finished = finished;
    }
}
