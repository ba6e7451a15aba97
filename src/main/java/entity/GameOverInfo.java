/*
 * Title and button label for the game-over dialog, read by MainActivity.showGameOver.
 */
package entity;

public final class GameOverInfo {

    public String headline, callToAction;

    public GameOverInfo(String headline, String callToAction) {
        this.headline = headline; this.callToAction = callToAction;
    }
}
