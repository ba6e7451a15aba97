package ui;

import com.artsoftgh.ghanaludo.MainActivity;

import entity.GameOverInfo;

// shows the game-over dialog again, without an ad, so that the player can start a new game
public final class GameOverPrompt implements Runnable {

    public final MainActivity activity;

    public GameOverPrompt(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // A null view gives a dialog with only the title and the button. The keys must match those
        // that MainActivity.onCreate puts.
        activity.showGameOver(null, new GameOverInfo(activity.texts.get(new String(new byte[]{})),
                activity.texts.get(new ResultLabel().toString())));
    }
}
