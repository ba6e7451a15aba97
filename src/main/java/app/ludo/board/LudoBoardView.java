/*
 * Draws a four-player Ludo board on a 15 by 15 cell grid and runs each turn as a timed state
 * machine. advanceTurn is driven by StepHandler delays and by taps in onTouchEvent. The stage goes
 * from 4 to 9 (dice animation, then the legal-move search), to 1 (piece choice, with an optional
 * detour to 65365 for a direction), to 7 (one cell per step), and back to 4 for the next player.
 * Piece positions index into per-player routes in track, while occupants maps board cell ids to
 * the pieces standing there, so both must be updated together whenever a piece moves or is sent
 * home. RedrawHandler repaints about every 100 ms, and onDraw flips altPhase and flashState on
 * each frame to blink the current player's box and tint the pickable pieces.
 */
package app.ludo.board;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import api.GameConfig;
import api.GameHost;
import api.MoveGroup;

import com.artsoftgh.ghanaludo.MainActivity;
import com.artsoftgh.ghanaludo.R;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAdView;

import entity.Cell;
import entity.GameOverInfo;
import entity.Occupancy;
import entity.PieceChoice;
import entity.PieceRef;

import game.BoardPaths;
import game.ChoiceButtons;
import game.DirectionGroup;
import game.GameSetup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import model.Bounds;
import model.Player;
import model.Tracks;

import res.DiceFaces;
import res.LayoutIds;

import state.GameState;
import state.MoveSelector;
import state.Route;

import text.Decoder;

import ui.EventName;
import ui.GameOverPrompt;
import ui.ResultLabel;

/**
 * The host passed in must be a MainActivity, because advanceTurn, onTouchEvent and the sound calls
 * cast host to that class without checking.
 */
public final class LudoBoardView extends View {

    public Context appContext;
    public GameHost host;
    /**
     * Copied from the constructor's demo flag. When false, layoutBoard stops before it creates
     * pieces or starts the redraw loop, drawPlayerHomes does nothing, and every tap goes to the
     * host's onInactiveBoardTouch instead.
     */
    public boolean drawEnabled;
    /**
     * tapEnabled gates the dice-box tap and is cleared while a roll or a computer turn runs.
     * awaitingPick is true while a human must tap a piece or a direction. pieceFinished is set
     * when the moved piece reaches the last route index, and it suppresses the normal end-of-move
     * sound.
     */
    public Boolean tapEnabled, awaitingPick, pieceFinished;
    public Player currentPlayer;
    public ArrayList<Player> players;
    /**
     * diceValue is the face on screen, 1 to 6, and it is also the roll used by the move search.
     * altPhase and flashState each flip between 0 and 1 on every onDraw. moveDirection is +1 along
     * a route or -1 back along it.
     */
    public int rankTextSize, diceValue, altPhase, flashState, moveDirection;
    public Boolean gameOver;
    /**
     * Players in the order they completed. Each player's list index plus one is the rank number
     * that onDraw writes on that player's finish lane.
     */
    public ArrayList<Player> finishers;
    /**
     * playerIndices is filled with 0 to 3 in layoutBoard and serves as the loop set for both
     * players and pieces. finished is the setup's own array; 1 marks a player whose four pieces
     * are all home.
     */
    public int[] playerIndices, finished;
    /**
     * Cell ids number the grid row by row from 1, so id n sits at column (n-1)%15 and row
     * (n-1)/15; id 113 gives column 7, row 7, the centre. The lane pairs are the top-left and
     * bottom-right cells of each corner square and of its inner white square.
     */
    public int[][] colorLanes, finishLanes, pieceCells, homeCellIds, triangleIndices;
    /**
     * cellsById maps every id to its Cell. occupants maps a board cell id to the pieces that ended
     * a move there; a piece only passing over a cell in mid-move is never added.
     */
    public HashMap<Integer, Cell> cellsById;
    public HashMap<Integer, ArrayList<PieceRef>> occupants;
    /**
     * homeBounds are the dice boxes just outside the board's top and bottom edges, and yardBounds
     * frame the player pictures beside them.
     */
    public Bounds[] homeBounds, yardBounds;
    /**
     * Each rectangle is a dice box grown by half a cell on every side. It is both the tap target
     * for rolling and the frame that flashes for the current player.
     */
    public RectF[] selectionRects;
    public Paint whitePaint, borderPaint, basePaint0, basePaint1, basePaint2, basePaint3, altBasePaint0, altBasePaint1,
            altBasePaint2, altBasePaint3, yellowStrokePaint, redStrokePaint, bluePaint, greenPaint, stepLabelPaint,
            highlightPaint, yellowTextPaint, redTextPaint, hintTextPaint, blackTextPaint;
    public Paint[] basePaintArray, strokePaintArray;
    public ArrayList<Paint> playerPaints, altPlayerPaints;
    public ArrayList<Cell> cells;
    public Path[] arrowPaths;
    public RedrawHandler redrawHandler;
    /**
     * The only driver of timed turn steps. Each scheduleStep call replaces any step that is still
     * pending, so at most one step is ever queued.
     */
    public StepHandler delayHandler;

    public ChoiceButtons choiceRects;
    /**
     * Pixel size of one grid cell. It is derived from the screen size in layoutBoard and
     * multiplies every Cell coordinate when drawing and hit-testing.
     */
    public float cellWidth, cellHeight, rankStrokeWidth;
    public GameState gameState;
    /**
     * Holds the forward group (direction 1) at index 0 and the backward group (-1) at index 1. Its
     * hasForward and hasBackward flags are set by piece taps.
     */
    public MoveSelector selector;
    public Drawable[] homeDrawables;
    /**
     * Indexed [player][piece]. A drawable's bounds are the piece's on-screen position and the area
     * a tap must hit. Its colour filter marks the piece as pickable.
     */
    public Drawable[][] pieceImages;
    /**
     * The piece chosen for the current move. It stays null until a pick is made and goes back to
     * null in resetTurn.
     */
    public PieceChoice selectedPiece;
    /**
     * rollCount counts dice animation frames up to maxRolls, which is 3 to 6. pendingMoves is the
     * number of cells still to step in stage 7.
     */
    public int stage, rollCount, maxRolls, pendingMoves; //stages: 4: wait for roll; 9: rolling; 1: pick piece; 7: move; 65365: pick direction
    /**
     * Set when the move was rolled with a six. It keeps the same player on turn unless that player
     * has just finished.
     */
    public Boolean extraTurn;
    /**
     * One map per player, from face number 1 to 6 to a die drawable placed at that player's dice
     * box.
     */
    public ArrayList<HashMap<Integer, Drawable>> diceFaces;
    /**
     * Piece images drawn over the board, re-sorted by vertical centre before each redraw. It stays
     * null unless drawEnabled is set.
     */
    public ArrayList<Drawable> overlayDrawables;
    /**
     * Per-player routes of cell ids. A position of -1 means the yard, 1 is the start cell, and
     * track.length - 1 is the final index.
     */
    public Tracks track;

    /**
     * gameData must be a GameSetup. Its finished array is kept by reference, so marking a player
     * finished here also changes it in the setup object.
     */
    public LudoBoardView(Context context, GameHost host, GameConfig gameData, boolean demo) {
        super(context);
        this.host = host;
        gameState = new GameState(((GameSetup) gameData).playerSetup, ((GameSetup) gameData).finished);
        finished = ((GameSetup) gameData).finished;
        finishers = new ArrayList<>();
        players = gameState.players;
        drawEnabled = demo;
        gameOver = false;
        basePaintArray = new Paint[4];
        strokePaintArray = new Paint[4];
        cellsById = new HashMap<>();
        occupants = new HashMap<>();
        homeBounds = new Bounds[4];
        yardBounds = new Bounds[4];
        selectionRects = new RectF[4];
        colorLanes = new int[][]{{1, 81}, {10, 90}, {145, 225}, {136, 216}};
        finishLanes = new int[][]{{17, 65}, {26, 74}, {161, 209}, {152, 200}};
        // The yard spots for player 0 are ids 33, 35, 63 and 65, which are columns 2 and 4 of rows
        // 2 and 4 inside that player's corner square.
        pieceCells = new int[][]{{33, 35, 63, 65}, {42, 44, 72, 74}, {177, 179, 207, 209}, {168, 170, 198, 200}};
        pendingMoves = 0; moveDirection = 1;
        choiceRects = new ChoiceButtons();
        track = new Tracks();

        selector = new MoveSelector();
        int[][] paths = BoardPaths.paths;
        // For player 0 the outline runs from the top-left corner of cell 97 (column 6, row 6) to
        // the top-right corner of cell 141 (x 6, row 9), then to the centre of cell 113. This
        // gives the left triangle of the middle square.
        triangleIndices = new int[][]{{97, 141, 113}, {97, 99, 113}, {100, 144, 113}, {142, 144, 113}}; arrowPaths = new Path[4];
        // Player 0's coloured cells are 92 (column 1, row 6) followed by 107 to 111 (columns 1 to
        // 5 of row 7).
        homeCellIds = new int[][]{{92, 107, 108, 109, 110, 111}, {24, 23, 38, 53, 68, 83}, {134, 119, 118, 117, 116, 115},
                {202, 203, 188, 173, 158, 143}};
        playerPaints = new ArrayList<>(); altPlayerPaints = new ArrayList<>();
        homeDrawables = new Drawable[4]; pieceImages = new Drawable[4][4];
        // Each route gets one extra leading cell, so the shared length is paths[0].length plus
        // one.
        track.length = paths[0].length + 1;

        // each route starts with the entry cell taken from the path three places further on
        int entryPath = 3;
        for (int k = 0; k < paths.length; k++) {
            int[] route = new int[paths[k].length + 1];
            // Traced: route 0 takes paths[3][12], route 1 paths[0][12], route 2 paths[1][12] and
            // route 3 paths[2][12]. The copied path then fills index 1 onward, so route.cells[1]
            // is the path's first cell, where a piece enters on a six. Backward moves reach index
            // 0.
            route[0] = paths[entryPath % 4][12];
            for (int i = 0; i < paths[k].length; i++) {
                route[i + 1] = paths[k][i];
            }
            track.routes.add(new Route(route));
            entryPath++;
        }

        selectedPiece = null; cellWidth = 0f; cellHeight = 0f; rollCount = 0; maxRolls = 0;
        // The group order is fixed here. advanceTurn reads index 0 as forward and index 1 as
        // backward.
        selector.groups = Arrays.asList(new DirectionGroup(1), new DirectionGroup(-1)); selector.reset();
        diceValue = 1; flashState = 0; altPhase = 0; diceFaces = new ArrayList<>(); awaitingPick = false; tapEnabled = true;
        pieceFinished = false;
        rankStrokeWidth = 0f; rankTextSize = 0; delayHandler = new StepHandler(); redrawHandler = new RedrawHandler();
        stage = 4; appContext = context;
        // layoutBoard has to come last because it reads the tables, players and finished array set
        // above, and it may start the first computer turn.
        layoutBoard(demo);
    }

    /**
     * Matches players by index rather than by list position. It returns false if no player carries
     * the current index.
     */
    public final boolean isCurrentComputer() {
        for (Player player : players) {
            if (currentPlayer.index == player.index) {
                return player.computer;
            }
        }
        return false;
    }

    /**
     * One step of the turn state machine, called by StepHandler timeouts and by onTouchEvent. Each
     * stage either schedules its own next step through delayHandler or waits for a tap. While
     * MainActivity.running is false, a step that fires is dropped and no new one is scheduled.
     */
    public final void advanceTurn() {
        if (!MainActivity.running) return;
        switch (stage) {
            // Each call shows a new face until rollCount reaches maxRolls. The call after that
            // searches for legal moves with the face that was shown last.
            case 9:
                if (rollCount < maxRolls) {
                    rollCount++;
                    Random random = new Random();
                    // nextInt(7) + 1 gives 1 to 7, and 7 is folded into 6, so a six has two of the
                    // seven outcomes. The loop below draws again until the face differs from the
                    // one on screen, so every animation frame visibly changes.
                    int roll = random.nextInt(7) + 1;
                    if (roll > 6) roll = 6;
                    while (roll == diceValue) {
                        roll = random.nextInt(7) + 1;
                        if (roll > 6) roll = 6;
                    }
                    // On a human's last frame, the host's forceSix flag, if set, is consumed and
                    // the face becomes 6. This happens after the repeat check, so the face may
                    // match the previous one.
                    if (rollCount == maxRolls && !isCurrentComputer()) {
                        MainActivity activity = (MainActivity) host;
                        boolean forceSix = activity.forceSix;
                        if (forceSix) activity.forceSix = false;
                        if (forceSix) roll = 6;
                    }
                    diceValue = roll;
                    ((MainActivity) host).playSound(1);
                    delayHandler.scheduleStep(200);
                    return;
                } else {
                    selector.clearChoices();
                    // Built from every piece's route position, not from occupants. It maps a cell
                    // id to an Occupancy whose owner is the first player found there and whose
                    // count rises for each further piece of any owner. Any cell with two or more
                    // pieces is treated as a block below.
                    HashMap<Integer, Occupancy> locationOccupants = new HashMap<>();
                    for (Player player : players) {
                        for (int i : playerIndices) {
                            if (player.positions[i] != -1) {
                                int cell = track.route(player.index).cells[player.positions[i]];
                                Occupancy occupancy = locationOccupants.get(cell);
                                if (occupancy != null) {
                                    occupancy.count++;
                                } else {
                                    occupancy = new Occupancy(player.index);
                                }
                                locationOccupants.put(cell, occupancy);
                            }
                        }
                    }

                    int player = currentPlayer.index; Route playerTrack = track.route(player);
                    for (int i : playerIndices) {
                        int position = currentPlayer.positions[i];
                        // Leaving the yard needs a six. The start cell route.cells[1] must be
                        // empty, already held by the mover, or hold a single piece, which the move
                        // then sends home.
                        if (diceValue == 6 && position == -1) {
                            Occupancy startOccupancy = locationOccupants.get(playerTrack.cells[1]);
                            boolean legal = startOccupancy == null || startOccupancy.owner == player || startOccupancy.count == 1;
                            selector.addChoice(legal, 1, new PieceChoice(pieceImages[player][i], i));
                        } else if (position > -1 && position != track.length - 1) {
                            boolean legal;
                            // A forward move is offered only when the landing index stays inside
                            // the route. Cells are scanned one at a time, and a block stops the
                            // piece unless it is the landing cell and its recorded owner is the
                            // mover. Example: with a roll of 4, an opponent pair two cells ahead
                            // makes the move illegal, while the mover's own pair exactly four
                            // ahead allows it.
                            if (position + diceValue < track.length) {
                                legal = false;
                                for (int j = 1; j <= diceValue; j++) {
                                    Occupancy occupancy = locationOccupants.get(playerTrack.cells[position + j]);
                                    if (occupancy != null && occupancy.count > 1) {
                                        legal = j == diceValue && player == occupancy.owner; break;
                                    } else legal = true;
                                }
                                selector.addChoice(legal, 1, new PieceChoice(pieceImages[player][i], i));
                            }
                            if (position != playerTrack.cells[track.length - 1]) {
                                // Walks back from the cell behind the piece, wrapping from -1 to
                                // track.length - 7. Any block makes the move illegal, and the
                                // landing cell must hold exactly one opponent piece, so a backward
                                // move is always a capture. Example: a piece at 1 with a roll of 2
                                // checks index 0, then track.length - 7.
                                legal = true;
                                int backPosition = currentPlayer.positions[i] - 1;
                                for (int j = 1; j <= diceValue; j++) {
                                    if (backPosition == -1) backPosition = track.length - 7;
                                    Occupancy occupancy = locationOccupants.get(playerTrack.cells[backPosition]);
                                    if (occupancy != null && occupancy.count > 1) { legal = false; break; }
                                    if (j == diceValue) legal = occupancy != null && occupancy.count == 1 && occupancy.owner != player;
                                    backPosition--;
                                }
                                // The same piece drawable can be offered in both groups.
                                // onTouchEvent relies on this to detect when a direction must be
                                // asked for.
                                selector.addChoice(legal, -1, new PieceChoice(pieceImages[player][i], i));
                            }
                        }
                    }

                    boolean legalMoves = false;
                    Iterator<MoveGroup> iterator = selector.groups.iterator();
                    while (iterator.hasNext()) {
                        if (!iterator.next().isEmpty()) {
                            legalMoves = true;
                            break;
                        }
                    }
                    if (legalMoves) {
                        // The roll is kept in pendingMoves, and a six earns extraTurn. For a
                        // human, awaitingPick routes the next taps to piece picking instead of the
                        // dice box.
                        awaitingPick = !isCurrentComputer(); pendingMoves = diceValue; extraTurn = pendingMoves == 6;
                        stage = 1;
                        delayHandler.scheduleStep(300);
                        return;
                    } else {
                        if (diceValue == 6 && gameState.autoPlay) awaitingPick = false;
                        // With no legal move the turn passes at once. The next player then waits
                        // at stage 4, or, if it is a computer, is started by the scheduleNextTurn
                        // that follows.
                        advanceToNextPlayer();
                        resetTurn();
                        selector.reset();
                    }
                }
                if (isCurrentComputer()) scheduleNextTurn();
                break;
            case 65365:
                // StepHandler skips the step scheduled here for as long as stage stays 65365.
                // Progress comes from the direction tap in onTouchEvent, which changes the stage
                // and schedules again.
                delayHandler.scheduleStep(200);
                if (isCurrentComputer()) scheduleNextTurn();
                break;
            case 1:
                boolean auto = isCurrentComputer();
                MoveGroup forward = selector.groups.get(0);
                MoveGroup backward = selector.groups.get(1);
                // A choice is made automatically for a computer, or when exactly one choice exists
                // across both groups. If both groups hold choices, the backward pick is made last
                // and kept, with moveDirection -1. For a human with several choices, selectedPiece
                // stays null until a tap sets it and calls this case again.
                if (auto || (forward.choices().size() == 1 && backward.isEmpty()) ||
                        (backward.choices().size() == 1 && forward.isEmpty())) {
                    if (!forward.isEmpty()) { pickRandomSelection(forward.choices()); moveDirection = 1; }
                    if (!backward.isEmpty()) { pickRandomSelection(backward.choices()); moveDirection = -1; }
                    clearHighlights();
                }
                if (selectedPiece != null) {
                    awaitingPick = false; stage = 7;
                    delayHandler.scheduleStep(200);
                }
                break;
            case 7:
                // Stage 7 moves one cell per call, 300 ms apart, so the piece visibly walks. The
                // moved piece's image bounds are updated on every step.
                if (pendingMoves > 0) {
                    int player = currentPlayer.index; Route route = track.route(player);
                    int cur = currentPlayer.positions[selectedPiece.index];
                    // A six spent leaving the yard places the piece on route.cells[1] and uses up
                    // the whole roll, since pendingMoves is then set to zero.
                    if (pendingMoves == 6 && cur == -1) {
                        int start = route.cells[1];
                        ArrayList<PieceRef> startPieces;
                        if (occupants.containsKey(start)) {
                            startPieces = occupants.get(start);
                        } else {
                            startPieces = new ArrayList<>();
                        }

                        // Opponent entries on the start cell are sent home. Each gets position -1,
                        // its image goes back to its yard spot, and its entry is removed from the
                        // cell's list.
                        int i = 0;
                        while (i < startPieces.size()) {
                            int owner = startPieces.get(i).player;
                            if (owner != player) {
                                for (Player other : players) {
                                    if (other.index == owner) {
                                        for (int j : playerIndices) {
                                            if (other.positions[j] != -1) {
                                                if (start == track.route(owner).cells[other.positions[j]]) {
                                                    other.positions[startPieces.get(i).piece] = -1;
                                                    Cell cellPlace = cellsById.get(pieceCells[other.index][startPieces.get(i).piece]);
                                                    // The yard position is centred horizontally on the
                                                    // corner where the yard circle is drawn and raised
                                                    // by half a cell width. With a cellWidth of 70 the
                                                    // image is 105 px wide.
                                                    pieceImages[other.index][startPieces.get(i).piece].setBounds((int) (cellPlace.x * cellWidth - cellWidth * 3f / 4f), (int) (cellPlace.y * cellHeight - cellWidth * 3f / 4f - cellWidth / 2f),
                                                            (int) (cellPlace.x * cellWidth + cellWidth * 3f / 4f), (int) (cellPlace.y * cellHeight + cellHeight * 3f / 4f - cellWidth / 2f));
                                                    startPieces.remove(i);
                                                    ((MainActivity) host).playSound(4);
                                                    break;
                                                }
                                            }
                                        }
                                        break;
                                    }
                                }
                                // the same index is checked again after an opponent was sent home
                                continue;
                            }
                            i++;
                        }

                        // The entering piece is recorded both in positions, at index 1, and in the
                        // start cell's occupants list.
                        startPieces.add(new PieceRef(player, selectedPiece.index));
                        currentPlayer.positions[selectedPiece.index] = 1;
                        occupants.put(start, startPieces);
                        pendingMoves = 0;

                        Cell place = cellsById.get(start);
                        if (startPieces.size() > 1) {
                            stackPieces(place, startPieces);
                        } else {
                            // A lone piece is centred on the cell's horizontal middle and on its
                            // top edge. Shared cells go through stackPieces instead, so every
                            // piece stays visible.
                            pieceImages[player][selectedPiece.index].setBounds((int) (place.x * cellWidth - cellWidth * 3f / 4f + cellWidth / 2f), (int) (place.y * cellHeight - cellHeight * 3f / 4f),
                                    (int) (place.x * cellWidth + cellWidth * 3f / 4f + cellWidth / 2f), (int) (place.y * cellHeight + cellHeight * 3f / 4f));
                        }
                    } else if (!(cur == -1) || pendingMoves == 6) {
                        // One step in moveDirection. A backward step from index 0 wraps to
                        // track.length - 7, the same wrap the legality walk uses; a forward step
                        // from 10 goes to 11.
                        currentPlayer.positions[selectedPiece.index] = currentPlayer.positions[selectedPiece.index] == 0 && moveDirection == -1 ?
                                track.length - 7 : currentPlayer.positions[selectedPiece.index] + moveDirection;
                        // cur still holds the old index here, so the moving piece is removed from
                        // the cell it just left, and other pieces on that cell stay listed.
                        if (occupants.containsKey(route.cells[cur])) {
                            ArrayList<PieceRef> fromPieces = occupants.get(route.cells[cur]);
                            for (int i = 0; i < fromPieces.size(); ) {
                                if (fromPieces.get(i).player == currentPlayer.index &&
                                        fromPieces.get(i).piece == selectedPiece.index) fromPieces.remove(i); else i++;
                            }
                        }
                        cur = currentPlayer.positions[selectedPiece.index];
                        // Only the final step lands the piece. Opponents on the landing cell are
                        // sent home and the piece is added to occupants, while earlier steps only
                        // move the image. This is why occupants lists landing cells only.
                        if (pendingMoves == 1) {
                            int next = route.cells[cur];
                            ArrayList<PieceRef> pieces;
                            if (occupants.containsKey(next)) {
                                pieces = occupants.get(route.cells[cur]);
                                int i = 0;
                                while (i < pieces.size()) {
                                    // The opponent is looked up by list position, so players must
                                    // be ordered by index for the right player to be sent home.
                                    Player other = players.get(pieces.get(i).player);
                                    if (currentPlayer.index == pieces.get(i).player) { i++; continue; }
                                    other.positions[pieces.get(i).piece] = -1;
                                    Cell place = cellsById.get(pieceCells[other.index][pieces.get(i).piece]);
                                    pieceImages[other.index][pieces.get(i).piece].setBounds((int) (place.x * cellWidth - cellWidth * 3f / 4f), (int) (place.y * cellHeight - cellWidth * 3f / 4f - cellWidth / 2f),
                                            (int) (place.x * cellWidth + cellWidth * 3f / 4f), (int) (place.y * cellHeight + cellHeight * 3f / 4f - cellWidth / 2f));
                                    pieces.remove(i);

                                    ((MainActivity) host).playSound(4);
                                }
                            } else pieces = new ArrayList<>();
                            pieces.add(new PieceRef(player, selectedPiece.index));
                            occupants.put(route.cells[cur], pieces);
                            Cell place = cellsById.get(route.cells[currentPlayer.positions[selectedPiece.index]]);
                            if (pieces.size() > 1) {
                                stackPieces(place, pieces);
                            } else {
                                pieceImages[player][selectedPiece.index].setBounds((int) (place.x * cellWidth - cellWidth * 3f / 4f + cellWidth / 2f),
                                    (int) (place.y * cellHeight - cellWidth * 3f / 4f),
                                    (int) (place.x * cellWidth + cellWidth * 3f / 4f + cellWidth / 2f),
                                    (int) (place.y * cellHeight + cellHeight * 3f / 4f));
                            }
                        } else {
                            // Intermediate step: only the image moves. The cell passed over keeps
                            // no record of the piece.
                            Cell place = cellsById.get(route.cells[currentPlayer.positions[selectedPiece.index]]);
                            pieceImages[player][selectedPiece.index].setBounds((int) (place.x * cellWidth - cellWidth * 3f / 4f + cellWidth / 2f),
                                    (int) (place.y * cellHeight - cellWidth * 3f / 4f),
                                    (int) (place.x * cellWidth + cellWidth * 3f / 4f + cellWidth / 2f),
                                    (int) (place.y * cellHeight + cellHeight * 3f / 4f));
                        }
                        pendingMoves--;
                    } else {
                        // A yard piece without a six cannot move, so the remaining count is
                        // dropped.
                        pendingMoves = 0;
                    }
                    // Until the piece reaches the final index, another step is queued. After the
                    // last step pendingMoves is 0, and the next call falls through to the
                    // end-of-move code below.
                    if (currentPlayer.positions[selectedPiece.index] != track.length - 1) {
                        ((MainActivity) host).playSound(3);
                        delayHandler.scheduleStep(300);
                        return;
                    }
                    // Reaching the final index ends the stepping. After a six, one more timed step
                    // passes before the end-of-move handling; otherwise that handling runs in this
                    // same call.
                    pieceFinished = true;
                    ((MainActivity) host).playSound(5);
                    if (diceValue == 6) {
                        delayHandler.scheduleStep(300);
                        return;
                    }
                }
                if (!pieceFinished) ((MainActivity) host).playSound(2);
                // A player is done when all four pieces sit on the final index.
                boolean finish = true;
                for (int p : playerIndices) {
                    if (currentPlayer.positions[p] != track.length - 1) {
                        finish = false;
                    }
                }
                if (finish) {
                    finishers.add(currentPlayer);
                    finished[currentPlayer.index] = 1;
                    // The count covers all four entries, including players already marked finished
                    // in the setup passed to the constructor.
                    int count = 0;
                    for (int p : playerIndices) {
                        if (finished[p] == 1) {
                            count++;
                        }
                    }
                    // The game ends once three players are done, and the remaining player gets no
                    // rank.
                    if (count == 3) {
                        gameOver = true;
                        MainActivity ma = (MainActivity) host;
                        Bundle params = new Bundle();
                        // Logs an analytics event through the host and notifies the host through
                        // onGameEvent before the game-over screen is built.
                        params.putString(Decoder.decode(new String(new byte[]{19, 3, 12, 87, 62, 1, 0, 18, 27})), Decoder.decode(new String(new byte[]{})));
                        ma.firebaseAnalytics.logEvent(Decoder.decode(new EventName().toString()), params);
                        ma.onGameEvent(4532);
                        String headline = ma.texts.get(new String(new byte[]{})); String callToAction = ma.texts.get(new ResultLabel().toString());
                        // The headline and button text come from the host's texts map.
                        GameOverInfo info = new GameOverInfo(headline, callToAction);
                        // With ads disabled or no ad loaded, the game-over screen gets a null view
                        // and onGameOverShown is called. Otherwise a native ad layout is inflated,
                        // its asset views are registered, and they are filled from the ad.
                        if (ma.adsDisabled || ma.nativeAd == null) {
                            ma.showGameOver(null, info);
                            ma.onGameOverShown();
                        } else {
                            NativeAdView adView = (NativeAdView) ma.getLayoutInflater().inflate(LayoutIds.get(435234), null);
                            MediaView mediaView = adView.findViewById(R.id.ad_media);
                            View adHeadline = adView.findViewById(R.id.ad_headline);
                            View adBody = adView.findViewById(R.id.ad_body);
                            View adCallToAction = adView.findViewById(R.id.ad_call_to_action);
                            View adIcon = adView.findViewById(R.id.ad_app_icon);
                            View adStars = adView.findViewById(R.id.ad_stars);
                            View adAdvertiser = adView.findViewById(R.id.ad_advertiser);
                            adView.setMediaView(mediaView);
                            adView.setHeadlineView(adHeadline);
                            adView.setBodyView(adBody);
                            adView.setCallToActionView(adCallToAction);
                            adView.setIconView(adIcon);
                            adView.setStarRatingView(adStars);
                            adView.setAdvertiserView(adAdvertiser);

                            ((TextView) adView.getHeadlineView()).setText(ma.nativeAd.getHeadline());
                            adView.getMediaView().setMediaContent(ma.nativeAd.getMediaContent());
                            // Each optional asset is hidden when the ad lacks it and filled and
                            // shown when present. The icon uses GONE so it gives up its space,
                            // while the others use INVISIBLE and keep theirs.
                            if (ma.nativeAd.getBody() == null) {
                                adView.getBodyView().setVisibility(View.INVISIBLE);
                            } else {
                                adView.getBodyView().setVisibility(View.VISIBLE);
                                ((TextView) adView.getBodyView()).setText(ma.nativeAd.getBody());
                            }
                            if (ma.nativeAd.getCallToAction() == null) {
                                adView.getCallToActionView().setVisibility(View.INVISIBLE);
                            } else {
                                adView.getCallToActionView().setVisibility(View.VISIBLE);
                                ((Button) adView.getCallToActionView()).setText(ma.nativeAd.getCallToAction());
                            }
                            if (ma.nativeAd.getIcon() == null) {
                                adView.getIconView().setVisibility(View.GONE);
                            } else {
                                ((ImageView) adView.getIconView()).setImageDrawable(ma.nativeAd.getIcon().getDrawable());
                                adView.getIconView().setVisibility(View.VISIBLE);
                            }
                            if (ma.nativeAd.getStarRating() == null) {
                                adView.getStarRatingView().setVisibility(View.INVISIBLE);
                            } else {
                                ((RatingBar) adView.getStarRatingView()).setRating(ma.nativeAd.getStarRating().floatValue());
                                adView.getStarRatingView().setVisibility(View.VISIBLE);
                            }
                            if (ma.nativeAd.getAdvertiser() == null) {
                                adView.getAdvertiserView().setVisibility(View.INVISIBLE);
                            } else {
                                ((TextView) adView.getAdvertiserView()).setText(ma.nativeAd.getAdvertiser());
                                adView.getAdvertiserView().setVisibility(View.VISIBLE);
                            }
                            // The ad is attached only after every asset view has been registered
                            // and filled, and then the game-over screen is shown with it.
                            adView.setNativeAd(ma.nativeAd); ma.showGameOver(adView, info);
                        }
                    }
                }
                // A six keeps the same player unless that player has just finished all pieces.
                // Setting diceValue back to 6 makes the dice box show 6 until the next roll.
                if (extraTurn) {
                    if (finishers.contains(currentPlayer)) {
                        advanceToNextPlayer();
                    }
                    pieceFinished = false;
                    resetTurn();
                    diceValue = 6;
                } else {
                    advanceToNextPlayer();
                    resetTurn();
                }
                if (isCurrentComputer()) scheduleNextTurn();
                break;
            case 4:
                // maxRolls is 3 to 6 animation frames. The roll starts 300 ms after the tap.
                selector.reset(); maxRolls = new Random().nextInt(4) + 3; stage = 9; rollCount = 0;
                delayHandler.scheduleStep(300);
                break;
        }
    }

    /**
     * Steps to the next index modulo 4, skipping players whose finished entry is above zero. For
     * example, from 3 with player 0 finished it goes to 1. It uses players.get, so list order must
     * match player indices.
     */
    public final void advanceToNextPlayer() {
        while (true) {
            currentPlayer = players.get((currentPlayer.index + 1) % 4);
            if (finished[currentPlayer.index] <= 0) {
                break;
            }
        }
    }

    /**
     * Returns to waiting for a dice tap, with the face showing 1 and no piece chosen.
     */
    public final void resetTurn() {
        diceValue = 1; tapEnabled = true; selectedPiece = null; awaitingPick = false; stage = 4;
    }

    /**
     * Every offered piece is untinted before the groups are cleared. onDraw tints and untints only
     * listed pieces, so a piece dropped while tinted would otherwise stay tinted.
     */
    public final void clearHighlights() {
        for (MoveGroup group : selector.groups) {
            for (PieceChoice choice : group.choices()) {
                choice.drawable.clearColorFilter();
            }
        }
        selector.clearChoices();
    }

    /**
     * Picks uniformly at random. Callers pass only non-empty groups, so get never sees an empty
     * list.
     */
    public final void pickRandomSelection(List<PieceChoice> choices) {
        selectedPiece = choices.get(choices.size() > 1 ? new Random().nextInt(choices.size()) : 0);
    }

    /**
     * Sizes come from the display metrics, not from the view's own size. A 1080 by 2340 screen
     * gives cells of about 69.9 by 86.7 px. Rows start 4.5 cells down, so the board spans 4.5 to
     * 19.5 cell heights vertically. This method is re-entered from drawPlayerHomes as well as
     * called from the constructor.
     */
    public final void layoutBoard(boolean demo) {
        playerIndices = new int[4];
        Resources resources = getResources();
        rankStrokeWidth = resources.getDimension(R.dimen.ludo_rank_stroke_width);
        rankTextSize = resources.getDimensionPixelSize(R.dimen.ludo_rank_size);
        resources.getDimension(R.dimen.ludo_game_over_width);
        resources.getDimensionPixelSize(R.dimen.ludo_game_over_size);

        DisplayMetrics metrics = appContext.getResources().getDisplayMetrics();
        float height = metrics.heightPixels; float width = metrics.widthPixels;
        cellWidth = width / 15.45f; cellHeight = height / 27f;

        cells = new ArrayList<>(); int serial = 1;
        for (int r = 0; r < 15; r++) {
            for (int c = 0; c < 15; c++) {
                // serial equals r * 15 + c + 1, matching the id layout used by every table in the
                // constructor.
                Cell cell = new Cell(c, r + 4.5f); cells.add(cell);
                cellsById.put(serial, cell); serial++;
            }
        }

        for (int p = 0; p < 4; p++) {
            int[] trio = triangleIndices[p];
            Cell start = cellsById.get(trio[0]), end = cellsById.get(trio[1]), apex = cellsById.get(trio[2]);
            Path arrow = new Path(); arrow.setFillType(Path.FillType.EVEN_ODD);
            arrow.moveTo(start.x * cellWidth, start.y * cellHeight); arrow.lineTo(end.x * cellWidth + cellWidth, end.y * cellHeight);
            arrow.lineTo(apex.x * cellWidth + cellWidth / 2f, apex.y * cellHeight + cellHeight / 2f);
            arrow.lineTo(start.x * cellWidth, start.y * cellHeight); arrow.close();
            arrowPaths[p] = arrow; playerIndices[p] = p;
        }

        // Cells 4 and 12 are columns 3 and 11 of the top row, and 222 and 214 are columns 11 and 3
        // of the bottom row. Players 0 and 1 therefore get boxes 1.7 cell heights above the board,
        // and players 2 and 3 get boxes 1.7 below it.
        float yAbove = -1.7f * cellHeight, yBelow = cellHeight * 1.7f;
        Cell topLeft = cellsById.get(4), topRight = cellsById.get(12), bottomRight = cellsById.get(222), bottomLeft = cellsById.get(214);
        homeBounds[0] = new Bounds(topLeft.x * cellWidth, topLeft.y * cellHeight + yAbove, topLeft.x * cellWidth + cellWidth, topLeft.y * cellHeight + cellHeight + yAbove);
        homeBounds[1] = new Bounds(topRight.x * cellWidth, topRight.y * cellHeight + yAbove, topRight.x * cellWidth + cellWidth, topRight.y * cellHeight + cellHeight + yAbove);
        homeBounds[2] = new Bounds(bottomRight.x * cellWidth, bottomRight.y * cellHeight + yBelow, bottomRight.x * cellWidth + cellWidth, bottomRight.y * cellHeight + cellHeight + yBelow);
        homeBounds[3] = new Bounds(bottomLeft.x * cellWidth, bottomLeft.y * cellHeight + yBelow, bottomLeft.x * cellWidth + cellWidth, bottomLeft.y * cellHeight + cellHeight + yBelow);

        Drawable[][] faceImages = new Drawable[4][6];
        // Three passes over the players. The first loads six faces each, the second sizes them to
        // the dice box grown by a quarter cell, and the third maps face numbers 1 to 6 to them.
        // diceFaces receives one map per player in index order, so diceFaces.get(p).get(diceValue)
        // finds the face.
        for (int i = 0; i < 3; i++) {
            for (int j : playerIndices) {
                if (i == 0) {
                    for (int k = 0; k < 6; k++) {
                        faceImages[j][k] = appContext.getResources().getDrawable(DiceFaces.drawableIds[k]);
                    }
                } else if (i == 1) {
                    for (int k = 0; k < 6; k++) {
                        faceImages[j][k].setBounds((int) (homeBounds[j].left - cellWidth / 4f), (int) (homeBounds[j].top - cellHeight / 4f),
                                (int) (homeBounds[j].right + cellWidth / 4f), (int) (homeBounds[j].bottom + cellHeight / 4f));
                    }
                } else if (i == 2) {
                    HashMap<Integer, Drawable> faces = new HashMap<>();
                    for (int k = 0, l = 1; k < 6; k++, l++) {
                        faces.put(l, faceImages[j][k]);
                    }
                    diceFaces.add(faces);
                }
            }
        }

        // Cells 2, 14, 224 and 212 are columns 1 and 13 of the top and bottom rows, beside the
        // dice boxes.
        Cell s1 = cellsById.get(2), s2 = cellsById.get(14), s3 = cellsById.get(224), s4 = cellsById.get(212);
        yardBounds[0] = new Bounds(s1.x * cellWidth, s1.y * cellHeight + yAbove, s1.x * cellWidth + cellWidth, s1.y * cellHeight + cellHeight + yAbove);
        yardBounds[1] = new Bounds(s2.x * cellWidth, s2.y * cellHeight + yAbove, s2.x * cellWidth + cellWidth, s2.y * cellHeight + cellHeight + yAbove);
        yardBounds[2] = new Bounds(s3.x * cellWidth, s3.y * cellHeight + yBelow, s3.x * cellWidth + cellWidth, s3.y * cellHeight + cellHeight + yBelow);
        yardBounds[3] = new Bounds(s4.x * cellWidth, s4.y * cellHeight + yBelow, s4.x * cellWidth + cellWidth, s4.y * cellHeight + cellHeight + yBelow);
        // The home pictures can be loaded only now, because their bounds come from yardBounds.
        drawPlayerHomes(false, null);

        for (int p : playerIndices) {
            selectionRects[p] = new RectF(homeBounds[p].left - cellWidth / 2f, homeBounds[p].top - cellHeight / 2f,
                    homeBounds[p].right + cellWidth / 2f, homeBounds[p].bottom + cellHeight / 2f);
        }

        // The first player whose finished entry is 0 starts. At least one player must be
        // unfinished, or the get below fails.
        ArrayList<Integer> playersLeft = new ArrayList<>();
        for (int p : playerIndices) {
             if (finished[p] == 0) playersLeft.add(p);
        }
        currentPlayer = players.get(playersLeft.get(0));

        borderPaint = new Paint(); borderPaint.setStrokeWidth(1f);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.parseColor(Decoder.decode(new String(new byte[]{64, 88, 88, 25, 84, 69, 65}))));
        borderPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        whitePaint = new Paint(); whitePaint.setStrokeWidth(6f); whitePaint.setStyle(Paint.Style.FILL);
        whitePaint.setColor(Color.WHITE); whitePaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        basePaint0 = new Paint(); basePaint0.setStrokeWidth(6f); basePaint0.setStyle(Paint.Style.FILL);
        basePaint0.setColor(Color.parseColor(Decoder.decode(new String(new byte[]{}))));
        basePaint0.setFlags(Paint.ANTI_ALIAS_FLAG);

        basePaint1 = new Paint(); basePaint1.setStrokeWidth(6f); basePaint1.setStyle(Paint.Style.FILL);
        basePaint1.setColor(Color.parseColor(Decoder.decode(new String(new byte[]{}))));
        basePaint1.setFlags(Paint.ANTI_ALIAS_FLAG);

        basePaint2 = new Paint(); basePaint2.setStrokeWidth(6f); basePaint2.setStyle(Paint.Style.FILL);
        basePaint2.setColor(Color.parseColor(Decoder.decode(new String(new byte[]{}))));
        basePaint2.setFlags(Paint.ANTI_ALIAS_FLAG);

        basePaint3 = new Paint(); basePaint3.setStrokeWidth(6f); basePaint3.setStyle(Paint.Style.FILL);
        basePaint3.setColor(Color.parseColor(Decoder.decode(new String(new byte[]{}))));
        basePaint3.setFlags(Paint.ANTI_ALIAS_FLAG);

        // Index 2 receives basePaint3 and index 3 receives basePaint2. altPlayerPaints uses the
        // same order, so each player alternates between a matching pair.
        playerPaints.add(basePaint0); playerPaints.add(basePaint1); playerPaints.add(basePaint3);
        playerPaints.add(basePaint2);

        altBasePaint0 = new Paint(); altBasePaint0.setStrokeWidth(6); altBasePaint0.setStyle(Paint.Style.FILL);
        altBasePaint0.setColor(Color.parseColor(Decoder.decode(new String(new byte[]{64, 41, 43, 106, 87, 66, 68}))));
        altBasePaint0.setFlags(Paint.ANTI_ALIAS_FLAG);

        altBasePaint1 = new Paint(); altBasePaint1.setStrokeWidth(6); altBasePaint1.setStyle(Paint.Style.FILL);
        altBasePaint1.setColor(Color.parseColor(Decoder.decode(new String(new byte[]{}))));
        altBasePaint1.setFlags(Paint.ANTI_ALIAS_FLAG);

        altBasePaint2 = new Paint(); altBasePaint2.setStrokeWidth(6); altBasePaint2.setStyle(Paint.Style.FILL);
        altBasePaint2.setColor(Color.parseColor(Decoder.decode(new String(new byte[]{}))));
        altBasePaint2.setFlags(Paint.ANTI_ALIAS_FLAG);

        altBasePaint3 = new Paint(); altBasePaint3.setStrokeWidth(6); altBasePaint3.setStyle(Paint.Style.FILL);
        altBasePaint3.setColor(Color.parseColor(Decoder.decode(new String(new byte[]{}))));
        altBasePaint3.setFlags(Paint.ANTI_ALIAS_FLAG);

        altPlayerPaints.add(altBasePaint0); altPlayerPaints.add(altBasePaint1);
        altPlayerPaints.add(altBasePaint3); altPlayerPaints.add(altBasePaint2);

        basePaintArray[0] = basePaint0; basePaintArray[1] = basePaint1; basePaintArray[2] = basePaint2;
        basePaintArray[3] = basePaint3;

        yellowStrokePaint = new Paint(); yellowStrokePaint.setStrokeWidth(6);
        yellowStrokePaint.setStyle(Paint.Style.STROKE); yellowStrokePaint.setColor(Color.YELLOW);
        yellowStrokePaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        greenPaint = new Paint(); greenPaint.setStrokeWidth(6);
        greenPaint.setStyle(Paint.Style.STROKE); greenPaint.setColor(Color.GREEN);
        greenPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        bluePaint = new Paint(); bluePaint.setStrokeWidth(6);
        bluePaint.setStyle(Paint.Style.STROKE); bluePaint.setColor(Color.BLUE);
        bluePaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        redStrokePaint = new Paint(); redStrokePaint.setStrokeWidth(6);
        redStrokePaint.setStyle(Paint.Style.STROKE); redStrokePaint.setColor(Color.RED);
        redStrokePaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        strokePaintArray[0] = yellowStrokePaint; strokePaintArray[1] = greenPaint;
        strokePaintArray[2] = bluePaint; strokePaintArray[3] = redStrokePaint;

        highlightPaint = new Paint(); highlightPaint.setColor(
                Color.parseColor(Decoder.decode(new String(new byte[]{})))
        );
        highlightPaint.setStyle(Paint.Style.FILL); highlightPaint.setTextSize(24f);
        highlightPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        yellowTextPaint = new Paint(); yellowTextPaint.setStrokeWidth(4f); yellowTextPaint.setColor(Color.YELLOW);
        yellowTextPaint.setStyle(Paint.Style.FILL_AND_STROKE); yellowTextPaint.setTextSize(24f);
        yellowTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        redTextPaint = new Paint(); redTextPaint.setStrokeWidth(4f); redTextPaint.setColor(Color.RED);
        redTextPaint.setStyle(Paint.Style.FILL_AND_STROKE); redTextPaint.setTextSize(24f);
        redTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        hintTextPaint = new Paint(); hintTextPaint.setStrokeWidth(1f); hintTextPaint.setColor(
                Color.parseColor(Decoder.decode(new String(new byte[]{64, 91, 95, 26, 83, 70, 70})))
        );
        hintTextPaint.setStyle(Paint.Style.STROKE); hintTextPaint.setTextSize(8f); hintTextPaint.setFlags(
                Paint.ANTI_ALIAS_FLAG
        );

        blackTextPaint = new Paint(); blackTextPaint.setStrokeWidth(3f); blackTextPaint.setColor(Color.BLACK);
        blackTextPaint.setStyle(Paint.Style.STROKE); blackTextPaint.setTextSize(20f);
        blackTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        // Used for the finishing-rank numbers. Its stroke width and text size come from the
        // dimension resources read at the top of this method.
        stepLabelPaint = new Paint();stepLabelPaint.setStrokeWidth(rankStrokeWidth);
        stepLabelPaint.setColor(Color.parseColor(Decoder.decode(new String(new byte[]{}))));
        stepLabelPaint.setStyle(Paint.Style.STROKE); stepLabelPaint.setTextSize(rankTextSize);
        stepLabelPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        // Without drawEnabled the board has no pieces and no redraw loop.
        if (!demo) return;
        overlayDrawables = new ArrayList<>();

        // The first pass creates and places the pieces of all four players in their yards: player
        // 0 yellow, 1 green, 2 red and 3 blue. mutate gives each drawable its own state, so
        // tinting one piece leaves the others untouched. The second pass adds only unfinished
        // players' pieces to the overlay.
        for (int i = 0; i < 2; i++) {
            for (int j : playerIndices) {
                if (i == 0) {
                    pieceImages[0][j] = appContext.getResources().getDrawable(R.drawable.marker_yellow).mutate();
                    Cell yellowCell = cellsById.get(pieceCells[0][j]);
                    pieceImages[0][j].setBounds((int) (yellowCell.x * cellWidth - cellWidth * 3f / 4f), (int) (yellowCell.y * cellHeight - cellWidth * 3f / 4f - cellWidth / 2f),
                            (int) (yellowCell.x * cellWidth + cellWidth * 3f / 4f), (int) (yellowCell.y * cellHeight + cellHeight * 3f / 4f - cellWidth / 2f));

                    pieceImages[1][j] = appContext.getResources().getDrawable(R.drawable.marker_green).mutate();
                    Cell greenCell = cellsById.get(pieceCells[1][j]);
                    pieceImages[1][j].setBounds((int) (greenCell.x * cellWidth - cellWidth * 3f / 4f), (int) (greenCell.y * cellHeight - cellWidth * 3f / 4f - cellWidth / 2f),
                            (int) (greenCell.x * cellWidth + cellWidth * 3f / 4f), (int) (greenCell.y * cellHeight + cellHeight * 3f / 4f - cellWidth / 2f));

                    pieceImages[2][j] = appContext.getResources().getDrawable(R.drawable.marker_red).mutate();
                    Cell redCell = cellsById.get(pieceCells[2][j]);
                    pieceImages[2][j].setBounds((int) (redCell.x * cellWidth - cellWidth * 3f / 4f), (int) (redCell.y * cellHeight - cellWidth * 3f / 4f - cellWidth / 2f),
                            (int) (redCell.x * cellWidth + cellWidth * 3f / 4f), (int) (redCell.y * cellHeight + cellHeight * 3f / 4f - cellWidth / 2f));

                    pieceImages[3][j] = appContext.getResources().getDrawable(R.drawable.marker_blue).mutate();
                    Cell blueCell = cellsById.get(pieceCells[3][j]);
                    pieceImages[3][j].setBounds((int) (blueCell.x * cellWidth - cellWidth * 3f / 4f), (int) (blueCell.y * cellHeight - cellWidth * 3f / 4f - cellWidth / 2f),
                            (int) (blueCell.x * cellWidth + cellWidth * 3f / 4f), (int) (blueCell.y * cellHeight + cellHeight * 3f / 4f - cellWidth / 2f));
                } else if (finished[j] != 1) {
                    for (int k : playerIndices) {
                        overlayDrawables.add(pieceImages[j][k]);
                    }
                }
            }
        }

        // Starts the redraw loop. If the first player is a computer, its turn begins without a
        // tap.
        scheduleRedraw();
        if (isCurrentComputer()) { resetTurn(); scheduleNextTurn(); }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Cell cell;

        for (int i = 0; i < cells.size(); i++) {
            Cell cp = cells.get(i);
            canvas.drawRect(cp.x * cellWidth, cp.y * cellHeight, cp.x * cellWidth + cellWidth,
                    cp.y * cellHeight + cellHeight, whitePaint);
            canvas.drawRect(cp.x * cellWidth, cp.y * cellHeight, cp.x * cellWidth + cellWidth,
                    cp.y * cellHeight + cellHeight, borderPaint);
        }
        for (int p : playerIndices) {
            Paint playerPaint, yardPaint;
            Cell s1 = cellsById.get(colorLanes[p][0]), s2 = cellsById.get(colorLanes[p][1]);
            playerPaint = playerPaints.get(p);
            // The current player's corner square alternates between its two paints on alternate
            // frames. After game over every square keeps its base paint.
            yardPaint = gameOver || currentPlayer.index != p ? playerPaint : (altPhase == 0 ? playerPaints : altPlayerPaints).get(p);
            canvas.drawRect(s1.x * cellWidth, s1.y * cellHeight, s2.x * cellWidth + cellWidth,
                    s2.y * cellHeight + cellHeight, yardPaint);
            canvas.drawRect(s1.x * cellWidth, s1.y * cellHeight, s2.x * cellWidth + cellWidth,
                    s2.y * cellHeight + cellHeight, borderPaint);
        }
        for (int p : playerIndices) {
            Cell s1 = cellsById.get(finishLanes[p][0]), s2 = cellsById.get(finishLanes[p][1]);
            canvas.drawRect(s1.x * cellWidth, s1.y * cellHeight, s2.x * cellWidth + cellWidth,
                    s2.y * cellHeight + cellHeight, whitePaint);
            canvas.drawRect(s1.x * cellWidth, s1.y * cellHeight, s2.x * cellWidth + cellWidth,
                    s2.y * cellHeight + cellHeight, borderPaint);
        }
        for (int p : playerIndices) {
            for (int i = 0; i < 4; i++) {
                cell = cellsById.get(pieceCells[p][i]);
                // Yard circles are centred on the top-left corner of each spot cell, with a radius
                // of half a cell width.
                canvas.drawCircle(cell.x * cellWidth, cell.y * cellHeight, cellWidth / 2f, playerPaints.get(p));
                canvas.drawCircle(cell.x * cellWidth, cell.y * cellHeight, cellWidth / 2f, borderPaint);
            }
        }
        for (int p : playerIndices) {
            for (int i = 0; i < 6; i++) {
                cell = cellsById.get(homeCellIds[p][i]);
                canvas.drawRect(cell.x * cellWidth, cell.y * cellHeight, cell.x * cellWidth + cellWidth,
                        cell.y * cellHeight + cellHeight, playerPaints.get(p));
                canvas.drawRect(cell.x * cellWidth, cell.y * cellHeight, cell.x * cellWidth + cellWidth,
                        cell.y * cellHeight + cellHeight, borderPaint);
            }
        }
        for (int p : playerIndices) {
            canvas.drawPath(arrowPaths[p], playerPaints.get(p));
            canvas.drawPath(arrowPaths[p], borderPaint);
        }
        for (int p : playerIndices) {
            if (currentPlayer.index == p) {
                // The current player's box alternates between the highlight fill and white on
                // every frame.
                if (flashState == 0) {
                    canvas.drawRoundRect(selectionRects[p], 6f, 6f, highlightPaint);
                    flashState = 1;
                } else {
                    canvas.drawRoundRect(selectionRects[p], 6f, 6f, whitePaint);
                    flashState = 0;
                }
                canvas.drawRoundRect(selectionRects[p], 6f, 6f, borderPaint);

                // Both flags are set only by a piece tap that matched both groups. The two buttons
                // are drawn and their rectangles kept in choiceRects for hit-testing in
                // onTouchEvent.
                if (selector.hasBackward && selector.hasForward) {
                    // the two direction buttons go right of the dice box when there is room for them
                    RectF home = selectionRects[p];
                    float width = home.width();
                    // Example: a box 120 px wide with its left edge at 200 gives 360 > 200, so the
                    // buttons go right. Otherwise backward spans from left - 2w to left - w, with
                    // forward right after it, ending at the box's edge.
                    if (3f * width > home.left) {
                        choiceRects.backward = new RectF(home.right, home.top, home.right + width, home.bottom);
                        choiceRects.forward = new RectF(choiceRects.backward.right, home.top, width + choiceRects.backward.right, home.bottom);
                    } else {
                        choiceRects.backward = new RectF(home.left - width * 2f, home.top, home.left - width, home.bottom);
                        choiceRects.forward = new RectF(choiceRects.backward.right, home.top, width + choiceRects.backward.right, home.bottom);
                    }
                    // Trimming backward's right edge leaves a 2 px gap between the two buttons.
                    choiceRects.backward.right -= 2f;
                    Paint paint = new Paint();
                    paint.setColor(Color.BLACK);
                    paint.setStyle(Paint.Style.STROKE);
                    canvas.drawRect(choiceRects.backward, paint);
                    canvas.drawRect(choiceRects.forward, paint);
                    canvas.drawRoundRect(choiceRects.backward, 6f, 6f,
                            flashState == 1 ? highlightPaint : whitePaint);
                    canvas.drawRoundRect(choiceRects.forward, 6f, 6f,
                            flashState == 1 ? highlightPaint : whitePaint);
                    paint.setColor(Color.BLACK);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setTextSize(60f);
                    paint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText(Decoder.decode(new String(new byte[]{})), choiceRects.backward.centerX(), choiceRects.backward.centerY(), paint);
                    canvas.drawText(Decoder.decode(new String(new byte[]{})), choiceRects.forward.centerX(), choiceRects.forward.centerY(), paint);
                }
            }
            if (currentPlayer.index == p) {
                // The die face is drawn only in the current player's box.
                diceFaces.get(p).get(diceValue).draw(canvas);
            }
        }
        // Homes and pieces are drawn after the board, so they sit on top. The overlay order from
        // scheduleRedraw puts lower pieces over higher ones.
        drawPlayerHomes(true, canvas);
        if (overlayDrawables != null) {
            for (Drawable drawable : overlayDrawables) {
                drawable.draw(canvas);
            }
        }
        // On altPhase 0 frames the offered pieces get a multiply tint, and on other frames it is
        // cleared. The pieces were already drawn above, so each change shows on the next frame.
        int flashColor = Color.parseColor(Decoder.decode(new String(new byte[]{})));
        for (MoveGroup group : selector.groups) {
            for (PieceChoice choice : group.choices()) {
                if (altPhase == 0) {
                    choice.drawable.setColorFilter(flashColor, PorterDuff.Mode.MULTIPLY);
                } else {
                    choice.drawable.clearColorFilter();
                }
            }
        }
        // Flips 0 to 1 and 1 to 0.
        altPhase = altPhase == 0 ? 1 : (altPhase + 1) % 2;
        if (!finishers.isEmpty()) {
            int idx = 0;
            // Writes 1, 2, 3 in finishing order near the middle of each finisher's inner white
            // square. For player 0 the x value is (1 + 4 + 0.5) / 2 = 2.75 cell widths.
            while (idx < finishers.size()) {
                Cell s1 = cellsById.get(finishLanes[finishers.get(idx).index][0]),
                        s2 = cellsById.get(finishLanes[finishers.get(idx).index][1]);
                canvas.drawText(String.valueOf(++idx), ((s1.x * cellWidth) + (s2.x * cellWidth) + (cellWidth / 2f)) / 2f,
                        ((s1.y * cellHeight) + (s2.y * cellHeight) + (3f * cellHeight / 2f)) / 2f, stepLabelPaint);
            }
        }

    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        boolean turn = false;
        if (gameOver) {
            MainActivity activity = (MainActivity) host;
            // Elapsed time is cut to whole seconds before the test, so 3999 ms gives 3 and is
            // refused, while 4000 ms gives 4 and shows the prompt.
            long now = System.currentTimeMillis();
            // the game-over prompt is shown at most once every few seconds
            if ((now - activity.lastPromptTime) / 1000L > 3L) {
                activity.lastPromptTime = now;
                activity.runOnUiThread(new GameOverPrompt(activity));
            }
            return false;
        }

        if (!drawEnabled) {
            ((MainActivity) host).onInactiveBoardTouch();
            return false;
        }

        if (awaitingPick) {
            // A tap in the forward button gives 1, in backward gives -1, and anywhere else gives
            // 0, which is ignored. A hit returns to stage 1 with the groups reset; selectedPiece
            // is already set there, so the next step goes to stage 7.
            if (65365 == stage) {
                int direction = ((choiceRects.forward == null || !choiceRects.forward.contains(x, y)) ?
                        (choiceRects.backward == null || !choiceRects.backward.contains(x, y)) ? 0 : -1 : 1);
                moveDirection = direction;
                if (direction == 0) return false;
                stage = 1;
                selector.reset(); delayHandler.scheduleStep(200);
                return false;
            }
            // Taps are tested against each offered piece's current image bounds in both groups. A
            // piece offered in both matches twice and sets both flags, so the stage becomes 65365
            // and a direction is asked for. The backward match, found last, is kept until then.
            PieceChoice pick = null;
            for (MoveGroup group : selector.groups) {
                for (PieceChoice choice : group.choices()) {
                    if (choice.drawable.getBounds().contains((int) x, (int) y)) {
                        choice.direction = group.direction();
                        int direction = group.direction();
                        if (direction == -1) {
                            selector.hasBackward = true;
                        } else if (direction == 1) {
                            selector.hasForward = true;
                        }
                        pick = choice;
                    }
                }
            }
            boolean picked = pick != null;
            if (picked) {
                selectedPiece = pick;
                moveDirection = pick.direction;
            }
            if (picked) {
                clearHighlights();
                if (selector.hasBackward && selector.hasForward) stage = 65365;
            }

            turn = picked;
        } else if (tapEnabled && selectionRects[currentPlayer.index].contains(x, y)) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP:
                    synchronized (tapEnabled) {
                        tapEnabled = false;
                    }
                    turn = true;
            }
        }
        // advanceTurn runs only after a pick or a dice tap.
        if (turn) advanceTurn(); return false;
    }

    /**
     * Orders drawables by vertical centre. After sorting, pieces lower on screen are drawn later
     * and appear in front.
     */
    public final class BoundsComparator implements Comparator<Drawable> {
        @Override
        public int compare(Drawable d1, Drawable d2) {
            Rect b1 = d1.getBounds(), b2 = d2.getBounds();
            return b1.centerY() - b2.centerY();
        }
    }

    /**
     * With draw false it loads the home pictures and sizes them half a cell larger than yardBounds
     * on each side; with draw true it draws them. Finished players are skipped. If a picture is
     * missing while drawing, layoutBoard runs again and the rest are skipped for that frame.
     */
    public final void drawPlayerHomes(boolean draw, Canvas canvas) {
        if (!drawEnabled) return;
        for (int pi : playerIndices) {
            if (finished[pi] != 1) {
                if (draw) {
                    try {
                        homeDrawables[pi].draw(canvas);
                    } catch (NullPointerException exc) {
                        layoutBoard(drawEnabled);
                        return;
                    }
                } else {
                    homeDrawables[pi] = appContext.getResources().getDrawable(players.get(pi).homeDrawableId);
                    homeDrawables[pi].setBounds((int) (yardBounds[pi].left - cellWidth / 2f),
                            (int) (yardBounds[pi].top - cellHeight / 2f), (int) (yardBounds[pi].right + cellWidth / 2f),
                            (int) (yardBounds[pi].bottom + cellHeight / 2f));
                }
            }
        }
    }

    /**
     * Re-sorting on every cycle keeps the front-to-back order right as pieces move. Removing
     * queued messages first keeps a single pending redraw.
     */
    public final void scheduleRedraw() {
        Collections.sort(overlayDrawables, new BoundsComparator());
        redrawHandler.removeMessages(0);
        redrawHandler.sendMessageDelayed(redrawHandler.obtainMessage(0), 100);
    }

    @Override
    protected final void onDetachedFromWindow() {
        // Stops the redraw loop so it no longer runs once the view is off screen.
        redrawHandler.removeMessages(0);
        super.onDetachedFromWindow();
    }

    /**
     * Does nothing after game over. The 500 ms delay paces computer turns, and disabling taps
     * keeps a human from tapping the dice box meanwhile.
     */
    public final void scheduleNextTurn() {
        if (gameOver) return;
        delayHandler.scheduleStep(500);
        tapEnabled = false;
    }

    /**
     * Starts from the lone-piece position and shifts each listed piece a further tenth of a cell
     * down and right, beginning at one tenth. With a cellWidth of 70, three pieces are offset 7,
     * 14 and 21 px.
     */
    public final void stackPieces(Cell cell, ArrayList<PieceRef> pieces) {
        float extra = 0f;
        for (PieceRef ref : pieces) {
            extra += cellWidth / 10f;
            pieceImages[ref.player][ref.piece].setBounds((int) (cell.x * cellWidth - cellWidth * 3f / 4f + cellWidth / 2f + extra), (int) (cell.y * cellHeight - cellHeight * 3f / 4f + extra),
                    (int) (cell.x * cellWidth + cellWidth * 3f / 4f + cellWidth / 2f + extra), (int) (cell.y * cellHeight + cellHeight * 3f / 4f + extra));
        }
    }

    public final class StepHandler extends Handler {

        @Override
        public final void handleMessage(Message msg) {
            // Steps are dropped while a direction is awaited. The direction tap moves the stage on
            // and schedules a fresh step.
            if (stage != 65365) advanceTurn();
        }

        /**
         * Any queued step is removed first, so a new delay replaces an older one instead of adding
         * a second step.
         */
        public final void scheduleStep(long delay) {
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delay);
        }
    }

    public final class RedrawHandler extends Handler {

        /**
         * Invalidates and re-posts itself, repainting about every 100 ms until
         * onDetachedFromWindow removes the message.
         */
        @Override
        public final void handleMessage(Message msg) {
            invalidate();
            scheduleRedraw();
        }
    }
}
