/*
 * Robolectric tests that drive the board through MainActivity. Each starts a live game, rigs the
 * dice and piece positions, and then checks the moves offered, the steps pieces take, the sounds
 * played and the game-over dialog. The helpers work on the board's public fields: place puts a
 * piece where a move would leave it, settle fixes the dice value and calls advanceTurn, and
 * runUntil advances the main looper in 100 ms steps until a condition holds. Tones are counted
 * through ShadowToneGenerator by MainActivity's sound codes, and analytics by the log lines
 * FirebaseAnalytics writes.
 */
package com.artsoftgh.ghanaludo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.ToneGenerator;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import app.ludo.board.LudoBoardView;

import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.nativead.NativeAd;

import entity.PieceChoice;
import entity.PieceRef;

import game.GameSetup;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import model.Player;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToneGenerator;

import text.Decoder;

import ui.EventName;

// The game as MainActivity starts it: yellow (0) is the person, green, red and blue the computer.
@RunWith(RobolectricTestRunner.class)
public class LudoGameTest {

    private MainActivity activity;
    private LudoBoardView board;

    @Before
    public void startGame() {
        // setup() runs create, start and resume, so onCreate has already shown the inactive board;
        // onInactiveBoardTouch then replaces it with a game, and board is read afterwards so that
        // it holds the live one.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onInactiveBoardTouch();
        board = activity.board;
    }

    // --- the start

    @Test
    public void startShowsInactiveBoardAndATouchStartsAGame() {
        // A separate activity is built because startGame has already replaced its own inactive
        // board.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity fresh = controller.get();
        LudoBoardView inactive = fresh.board;
        assertFalse(inactive.drawEnabled);
        assertNull(inactive.overlayDrawables);
        tap(inactive, 10, 300);
        // The touch must build a new board rather than enable the old one.
        assertNotSame(inactive, fresh.board);
        assertTrue(fresh.board.drawEnabled);
        // The new board must also be the activity's content view, not only its field.
        assertSame(fresh.board, ((ViewGroup) fresh.findViewById(android.R.id.content)).getChildAt(0));
        for (Player player : fresh.board.players) {
            for (int position : player.positions) assertEquals(-1, position);
        }
        assertEquals(0, fresh.board.currentPlayer.index);
        assertEquals(4, fresh.board.stage);
        controller.pause().stop().destroy();
        // Destroying the activity must leave no redraw message with what 0 queued on the board's
        // handler.
        assertFalse(fresh.board.redrawHandler.hasMessages(0));
    }

    // --- rolling and the legal moves

    @Test
    public void tapOnOwnDiceBoxRollsThreeToSixTimesAndForcedSixLetsYardPiecesOut() {
        // With forceSix set the roll must land on 6, and the test expects the flag cleared
        // afterwards.
        activity.forceSix = true;
        // Only the tap on selectionRects[0] is expected to start a roll; the tap on
        // selectionRects[1] must leave the stage at 4.
        tap(board, board.selectionRects[1].centerX(), board.selectionRects[1].centerY());
        assertEquals(4, board.stage);
        tap(board, board.selectionRects[0].centerX(), board.selectionRects[0].centerY());
        assertEquals(9, board.stage);
        runUntil(() -> board.stage != 9);
        assertTrue(board.maxRolls >= 3 && board.maxRolls <= 6);
        // One roll tone per roll, so played(1) must equal maxRolls, which lies between 3 and 6.
        assertEquals(board.maxRolls, played(1));
        assertEquals(6, board.diceValue);
        assertFalse(activity.forceSix);
        // A six lets all four yard pieces go forward (group 0), and none may go backward (group
        // 1).
        assertEquals(List.of(0, 1, 2, 3), indices(0));
        assertEquals(List.of(), indices(1));
    }

    @Test
    public void withoutASixNoPieceLeavesTheYardAndTheTurnPasses() {
        // A 5 from the start leaves every piece in the yard with nowhere to go, so the turn passes
        // straight to green (1).
        settle(5);
        assertEquals(List.of(), indices(0));
        assertEquals(1, board.currentPlayer.index);
    }

    @Test
    public void stackOfTwoBlocksAForwardMoveThroughItButNotOntoOwnStack() {
        // Green stacks two pieces on yellow's step 7, and the roll is 3. Piece 0 (5 to 8) would
        // pass through that stack and is left out. Piece 3 (8 to 11) may land on yellow's own
        // pair. Pieces 1 and 2 (11 to 14) move freely, giving 1, 2, 3.
        place(1, 0, yellowCell(7)); place(1, 1, yellowCell(7));
        place(0, 0, yellowCell(5)); place(0, 3, yellowCell(8));
        place(0, 1, yellowCell(11)); place(0, 2, yellowCell(11));
        settle(3);
        assertEquals(List.of(1, 2, 3), indices(0));
    }

    @Test
    public void backwardIsLegalOnlyOntoOneSingleOpponentPiece() {
        // Rolling 2, piece 0 going back from step 1 reaches green's single piece on 51. Piece 1
        // would land on green's pair at 18, and piece 2 on the empty step 28, so only piece 0 may
        // go backward.
        place(0, 0, yellowCell(1)); place(1, 0, yellowCell(51));
        place(0, 1, yellowCell(20)); place(1, 1, yellowCell(18)); place(1, 2, yellowCell(18));
        place(0, 2, yellowCell(30));
        settle(2);
        assertEquals(List.of(0), indices(1));
    }

    // --- picking and moving

    @Test
    public void singleChoiceIsPickedByItselfWalksStepByStepAndCaptures() {
        // Yellow is on step 10 and green on 13, with a roll of 3. The only legal move is taken
        // without a tap and ends on 13.
        place(0, 0, yellowCell(10)); place(1, 0, yellowCell(13));
        settle(3);
        List<Integer> steps = new ArrayList<>();
        // Records each new position as the looper runs, so every intermediate step must show up.
        runUntil(() -> {
            int position = yellow().positions[0];
            if (steps.isEmpty() || steps.get(steps.size() - 1) != position) steps.add(position);
            return board.currentPlayer.index != 0;
        });
        assertEquals(List.of(10, 11, 12, 13), steps);
        // Three step tones, then one capture tone (4) that sends green's piece back to -1, and one
        // turn-end tone (2) before green's turn.
        assertEquals(3, played(3));
        assertEquals(-1, board.players.get(1).positions[0]);
        assertEquals(1, played(4));
        assertEquals(1, played(2));
        assertEquals(1, board.currentPlayer.index);
    }

    @Test
    public void pieceThatMayGoBothWaysAsksForTheDirection() {
        // Piece 0 may go forward 2 to step 3 or back 2 onto green's single piece on 51, while
        // piece 1 may only go forward; that is why tapping piece 0 leads to the direction
        // question.
        place(0, 0, yellowCell(1)); place(1, 0, yellowCell(51)); place(0, 1, yellowCell(20));
        settle(2);
        Rect piece = board.pieceImages[0][0].getBounds();
        tap(board, piece.centerX(), piece.centerY());
        assertEquals(65365, board.stage);
        board.draw(new Canvas(Bitmap.createBitmap(board.getResources().getDisplayMetrics().widthPixels,
                board.getResources().getDisplayMetrics().heightPixels, Bitmap.Config.ARGB_8888)));
        RectF backward = board.choiceRects.backward;
        tap(board, backward.centerX(), backward.centerY());
        runUntil(() -> board.currentPlayer.index != 0);
        // Going back 2 from step 1 ends on step 51, and the green piece there is captured.
        assertEquals(51, yellow().positions[0]);
        assertEquals(-1, board.players.get(1).positions[0]);
    }

    @Test
    public void sixLetsAPieceOutOntoItsOwnPieceAndGivesAnotherRoll() {
        // Piece 1 waits on step 1, so a 6 offers all four pieces; piece 0 leaves the yard onto
        // step 1, making an own stack of two there.
        place(0, 1, yellowCell(1));
        settle(6);
        assertEquals(List.of(0, 1, 2, 3), indices(0));
        Rect piece = board.pieceImages[0][0].getBounds();
        tap(board, piece.centerX(), piece.centerY());
        runUntil(() -> board.stage == 4);
        assertEquals(1, yellow().positions[0]);
        assertEquals(2, board.occupants.get(yellowCell(1)).size());
        // Yellow keeps the turn and the dice still shows 6, the extra roll a six earns.
        assertEquals(0, board.currentPlayer.index);
        assertEquals(6, board.diceValue);
    }

    @Test
    public void gameOfComputerPlayersOnlyRunsToItsEnd() {
        // A fresh board where the computer plays every colour, with green and blue marked
        // finished. The test expects one finisher at game over, with all its pieces on the last
        // route step, track.length - 1.
        board = new LudoBoardView(activity, activity, new GameSetup(new boolean[]{true, true, true, true}, new int[]{0, 1, 0, 1}), true);
        runUntil(() -> board.gameOver);
        assertEquals(1, board.finishers.size());
        for (int position : board.finishers.get(0).positions) assertEquals(board.track.length - 1, position);
    }

    @Test
    public void computerWithSeveralMovablePiecesPicksOneWhenAutoPlayIsOff() {
        board.gameState.autoPlay = false;
        board.currentPlayer = board.players.get(1);
        // Green's pieces sit at route steps 5 and 20 and roll 3; with autoPlay off, green still
        // moves by itself, so either piece moving (8, 20 or 5, 23) passes.
        place(1, 0, board.track.route(1).cells[5]); place(1, 1, board.track.route(1).cells[20]);
        settle(3);
        runUntil(() -> board.currentPlayer.index != 1);
        int[] green = board.players.get(1).positions;
        assertTrue(green[0] == 8 && green[1] == 20 || green[0] == 5 && green[1] == 23);
    }

    // --- finishing and game over

    @Test
    public void lastPieceHomeEndsTheGameAndItsDialogStartsANewOne() {
        playToGameOver();
        // One home tone (5), for yellow's last piece.
        assertEquals(1, played(5));
        // Yellow ends third after green and red, and its finished flag becomes 1.
        assertEquals(List.of(1, 2, 0), board.finishers.stream().map(p -> p.index).collect(Collectors.toList()));
        assertEquals(1, board.finished[0]);
        // The first analytics log line must carry the name Decoder gives for EventName, in the
        // format "event", the name, a space, then the params.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg.startsWith("event " + Decoder.decode(new EventName().toString()) + " "));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.game_over), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.play_again), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // onGameOverShown must have run within the last 3 s.
        assertTrue(System.currentTimeMillis() - activity.lastPromptTime < 3000);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // idle() runs whatever the click queued on the main looper before the new board is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(board, activity.board);
        // The old board must stop redrawing, and the new game starts with every piece back at -1.
        assertFalse(board.redrawHandler.hasMessages(0));
        assertTrue(activity.board.drawEnabled);
        assertEquals(-1, activity.board.players.get(0).positions[3]);
    }

    @Test
    public void touchOnFinishedBoardPromptsAtMostOnceInThreeSeconds() {
        playToGameOver();
        AlertDialog gameOver = ShadowAlertDialog.getLatestAlertDialog();
        // This touch falls inside the 3 s window, so no new dialog may appear.
        tap(board, 10, 300);
        assertSame(gameOver, ShadowAlertDialog.getLatestAlertDialog());
        // Moving lastPromptTime 5 s back opens the window, so the next touch shows a second
        // game-over dialog.
        activity.lastPromptTime -= 5000;
        tap(board, 10, 300);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(gameOver, prompt);
        assertEquals(activity.getString(R.string.game_over), shadowOf(prompt).getTitle().toString());
    }

    @Test
    public void gameOverWithANativeAdShowsTheFilledAdView() {
        // An anonymous NativeAd supplies every asset except the advertiser, whose null the test
        // expects to make its view INVISIBLE while the icon stays VISIBLE.
        activity.nativeAd = new NativeAd() {
            public String getHeadline() { return "Headline"; }
            public String getBody() { return "Body"; }
            public String getCallToAction() { return "Install"; }
            public Image getIcon() {
                return new Image() { public Drawable getDrawable() { return new ColorDrawable(0xff00ff00); } };
            }
            public Double getStarRating() { return 4.5; }
            public String getAdvertiser() { return null; }
            public MediaContent getMediaContent() { return null; }
        };
        playToGameOver();
        View ad = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals("Headline", ((TextView) ad.findViewById(R.id.ad_headline)).getText().toString());
        assertEquals("Body", ((TextView) ad.findViewById(R.id.ad_body)).getText().toString());
        assertEquals("Install", ((TextView) ad.findViewById(R.id.ad_call_to_action)).getText().toString());
        assertEquals(4.5f, ((RatingBar) ad.findViewById(R.id.ad_stars)).getRating(), 0f);
        assertEquals(View.VISIBLE, ad.findViewById(R.id.ad_app_icon).getVisibility());
        assertEquals(View.INVISIBLE, ad.findViewById(R.id.ad_advertiser).getVisibility());
        // Exactly one analytics event is logged for the game over.
        assertEquals(1, ShadowLog.getLogsForTag("FirebaseAnalytics").size());
    }

    // green and red have finished; yellow has three pieces home and its last one two steps away, and rolls a 2
    private void playToGameOver() {
        // Both the finished flags and the finishers list are filled here, and the test keeps them
        // in step.
        board.finished[1] = 1; board.finished[2] = 1;
        board.finishers.add(board.players.get(1)); board.finishers.add(board.players.get(2));
        for (int piece = 0; piece < 3; piece++) place(0, piece, yellowCell(57));
        // 55 plus the rolled 2 reaches 57, where the other three pieces already stand.
        place(0, 3, yellowCell(55));
        settle(2);
        runUntil(() -> board.gameOver);
    }

    private Player yellow() {
        return board.players.get(0);
    }

    private int yellowCell(int position) {
        return board.track.route(0).cells[position];
    }

    // puts a piece on a cell as a move would have left it there
    private void place(int player, int piece, int cell) {
        // Searches the player's route for the cell; a cell not on the route runs past the end and
        // throws ArrayIndexOutOfBoundsException.
        int[] cells = board.track.route(player).cells;
        int position = 0;
        while (cells[position] != cell) position++;
        board.players.get(player).positions[piece] = position;
        // Pieces on one cell share a list keyed by the cell, created for the first piece placed
        // there.
        board.occupants.computeIfAbsent(cell, c -> new ArrayList<>()).add(new PieceRef(player, piece));
    }

    // the current player's dice settles on value
    private void settle(int value) {
        // Sets the stage a dice tap leaves (9) and zeroes both roll counters, so advanceTurn takes
        // value as the settled roll.
        board.diceValue = value; board.stage = 9; board.rollCount = 0; board.maxRolls = 0;
        board.advanceTurn();
    }

    // the pieces that may move: group 0 forward, group 1 backward
    private List<Integer> indices(int group) {
        // Reads the selector's groups directly, so the list is what the board offered after the
        // last settle.
        return board.selector.groups.get(group).choices().stream().map((PieceChoice c) -> c.index).collect(Collectors.toList());
    }

    private static void tap(View view, float x, float y) {
        // Sends only ACTION_DOWN at event time 0, with no matching ACTION_UP.
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    private static long played(int sound) {
        // Sound code n is counted as TONE_DTMF_0 + n, as MainActivity.playSound plays it, over all
        // tones played so far in the test.
        return ShadowToneGenerator.getPlayedTones().stream().filter(t -> t.type() == ToneGenerator.TONE_DTMF_0 + sound).count();
    }

    private static void runUntil(BooleanSupplier done) {
        // At most 100000 steps of 100 ms, about 2.8 hours of looper time; if the condition still
        // fails after that, the assertion below fails.
        for (int i = 0; i < 100000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(done.getAsBoolean());
    }
}
