/*
 * Shows the Ludo board as its whole content view and passes itself to each LudoBoardView it
 * builds. It offers public methods for a tone per sound code, event logging, and a game-over
 * dialog whose button builds a fresh board. onCreate fills texts with the dialog's title and
 * button label before it shows the inactive board. onInactiveBoardTouch replaces that board with a
 * live game. The static running flag follows onResume and onPause, and lastPromptTime records when
 * the game-over dialog was last shown.
 */
package com.artsoftgh.ghanaludo;

import android.app.Activity;
import android.app.AlertDialog;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import api.GameHost;

import app.ludo.board.LudoBoardView;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.firebase.analytics.FirebaseAnalytics;

import entity.GameOverInfo;

import game.GameSetup;

import java.util.HashMap;

import ui.ResultLabel;

public class MainActivity extends Activity implements GameHost {

    /**
     * True between onResume and onPause; being static, every instance shares it.
     */
    public static boolean running;
    public boolean forceSix, adsDisabled;
    /**
     * Milliseconds from onGameOverShown; the tests expect a finished board to prompt again only
     * once 3 s have passed since then.
     */
    public long lastPromptTime;
    public NativeAd nativeAd;
    public FirebaseAnalytics firebaseAnalytics;
    public HashMap<String, String> texts = new HashMap<>();
    public LudoBoardView board;
    private ToneGenerator tones;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Both dialog texts go under the keys GameOverPrompt builds to read them back, so the two
        // places must build identical key strings.
        texts.put(new String(new byte[]{}), getString(R.string.game_over));
        texts.put(new ResultLabel().toString(), getString(R.string.play_again));
        // Volume 80 on ToneGenerator's 0 to 100 scale; released in onDestroy.
        tones = new ToneGenerator(AudioManager.STREAM_MUSIC, 80);
        showBoard(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        running = true;
    }

    @Override
    protected void onPause() {
        running = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Frees the tone generator's native resources.
        tones.release();
        super.onDestroy();
    }

    // an inactive board (drawn without pieces) or a game: yellow is played by the person, the other colours by the computer
    public final void showBoard(boolean demo) {
        // A new board replaces the old one on each call; new int[4] is all zeros, so under
        // GameSetup's rule no colour counts as finished.
        board = new LudoBoardView(this, this, new GameSetup(new boolean[]{false, true, true, true}, new int[4]), demo);
        setContentView(board);
    }

    public final void onInactiveBoardTouch() {
        showBoard(true);
    }

    // 1: dice roll, 2: turn end, 3: step, 4: capture, 5: piece home; each its own tone
    public final void playSound(int sound) {
        // Adding the code to TONE_DTMF_0 picks a distinct DTMF tone, e.g. sound 3 plays
        // TONE_DTMF_3, each for 120 ms.
        tones.startTone(ToneGenerator.TONE_DTMF_0 + sound, 120);
    }

    public final void onGameEvent(int code) {
        Log.i("MainActivity", "game event " + code);
    }

    public final void showGameOver(View adView, GameOverInfo info) {
        // adView may be null, as GameOverPrompt passes it; the positive button starts a new game
        // by replacing the board.
        new AlertDialog.Builder(this).setTitle(info.headline).setView(adView)
                .setPositiveButton(info.callToAction, (dialog, which) -> showBoard(true)).show();
    }

    public final void onGameOverShown() {
        lastPromptTime = System.currentTimeMillis();
    }
}
