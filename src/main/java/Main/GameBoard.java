/*
 * Runs one round of a tile-chaining puzzle on a grid of BubbleSprite tiles. The player moves a
 * cursor, picks a tile and steers through orthogonal neighbours of the same kind, where kind 8
 * matches any kind; a chain of three or more is removed and scored, and a picked kind-9 tile
 * blasts a cluster instead. update drives a state machine (0 while tiles drop in, 1 during play, 2
 * after the round ends), and paint draws what the state allows, so the host calls both each frame.
 * After a removal the column falls, spawnNewTile refills one cell per frame, and isDeadlocked then
 * decides whether any chain is still possible. Geometry, tiles and images are static and shared by
 * every instance, and loadResources needs the grid a constructor built.
 */
package Main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import kitUtils.SoundPlayer;
import kitUtils.TextRenderer;
import velnelix.EffectPlayer;

public final class GameBoard {

    /**
     * Only 0 and 1 are given meaning: 0 adds points to score, while 1 makes score a countdown that
     * starts at 60.
     */
    public int mode;
    /**
     * Static, so every GameBoard shares one layout and the latest constructor call sets it.
     */
    private static int boardX, boardY;
    private static int boardWidth, boardHeight;
    private static int rowCount, columnCount;
    private static int cellSize;
    /**
     * Horizontal pitch: each column is cellSize plus 4 pixels wide and tiles are drawn 2 pixels
     * in; rows use cellSize with no gap. Example: cellSize 20 puts tiles at boardX + 2, 26, 50.
     */
    private static int cellStride;
    /**
     * Set from construction until the first update runs startLevel; paint draws nothing while it
     * is set.
     */
    protected boolean initPending;
     /**
      * 0 while tiles drop into place, 1 during play, 2 once the round is over; update and paint
      * branch on it.
      */
     protected int state;
    /**
     * Counted up once per second of play; it drives the tile-kind thresholds and is the mode 1
     * result.
     */
    private int elapsedSeconds;
    private long lastTickTime;
    private int score;
    /**
     * Trails score by one per play frame so the panel catches up gradually; in mode 1 both drop
     * together each second.
     */
    private int displayedScore;
    /**
     * Both row and column wrap around at the board edges when moved.
     */
    protected static int cursorColumn, cursorRow;
    private static BubbleSprite[][] tiles;
    /**
     * Parallel to tiles: 1 marks a cell in the current chain or blast, -1 an unmarked cell;
     * paintTiles highlights any value above 0.
     */
    private static int[][] tileState;
    /**
     * Range handed to BubbleSprite for normal tiles; newTileType grows from 3 to 7 with play time
     * and is also the bound of the kind-8 spawn roll.
     */
    private int baseTileType, newTileType;
    /**
     * Kind-8 tiles added by spawnNewTile and not yet removed; spawning adds no more once it
     * reaches 4.
     */
    private int specialTileCount;
    /**
     * Set when a refill completes, so the next handleInput runs the deadlock check once.
     */
    private boolean pendingRefill;
    /**
     * True while a chain is being built; it hides the cursor and routes direction keys to
     * handleDragInput.
     */
    private boolean selecting;
    /**
     * Tiles in the current chain, or marked cells after a blast; it sizes effectPositions and sets
     * the gain.
     */
    private int selectionCount;
    /**
     * Restarted each time a tile joins the chain; a pause of over a second ends it.
     */
    private long selectStartTime;
    /**
     * Kind the chain must match; a chain started on kind 8 adopts the kind of the first other tile
     * it enters.
     */
    private int selectedTileType;
    /**
     * While true, handleInput spawns one new tile per call until no cell is empty.
     */
    private boolean fillPending;
    /**
     * Column where the next refill places a kind-9 tile, or -1 for none.
     */
    private int bonusColumn;
    /**
     * Tiles spawned so far per column in the current refill, used to stack new tiles ever higher
     * above the board.
     */
    private int[] dropCounts;
    /**
     * Banner text, or null when no banner is showing; the end of a round waits for it to become
     * null.
     */
    public String message;
    /**
     * Current x of the banner text; starts at the right screen edge and slides left.
     */
    public int messageX;
    /**
     * Band height, grown to 60 and shrunk back to 0 before the message clears.
     */
    public int messageHeight;
    private static Image tileSheet;
    private static EffectPlayer effectPlayer;
    /**
     * Column and row pairs of the latest removal, where the effect animation plays; null when no
     * effect runs.
     */
    private int[][] effectPositions;
    private static Image bonusImage;
    private static int bonusWidth;
    private static int bonusHeight;
    // each entry: x, y, value, horizontal offset, drift direction
    private int[][] popups;
    /**
     * Next popup slot to overwrite; the three slots are used in turn.
     */
    private int popupIndex;

    /**
     * Stores geometry and builds the tiles only; the level itself starts on the first update
     * because initPending is set.
     */
    public GameBoard(int mode, int x, int y, int rows, int columns, int size) {
        this.mode = mode;
        boardX = x;
        boardY = y;
        rowCount = rows;
        columnCount = columns;
        cellSize = size;
        cellStride = cellSize + 4;
        initTiles();
        initPending = true;
        specialTileCount = 0;
        // Width uses the stride and height the bare cell size, matching how tiles are placed.
        boardWidth = columnCount * cellStride;
        boardHeight = rowCount * cellSize;
        // An unused slot holds -1 as its value, which hides it, and -1 as its drift, which starts
        // a popup swaying left.
        popups = new int[3][5];
        fillMatrix(popups, -1);
        popupIndex = 0;
        state = 0;
    }

    public static int getBoardX() {
        return boardX;
    }

    public static int getBoardY() {
        return boardY;
    }

    public static int getBoardWidth() {
        return boardWidth;
    }

    public static int getBoardHeight() {
        return boardHeight;
    }

    /**
     * Creates a full grid whose tiles start stacked above the screen, row 0 highest: with 8 rows
     * and cellSize 20, row 0 starts at y -160 and row 7 at -20, each falling to boardY + row *
     * cellSize.
     */
    private void initTiles() {
        tiles = new BubbleSprite[rowCount][columnCount];
        tileState = new int[rowCount][columnCount];
        fillMatrix(tileState, -1);
        baseTileType = 0;
        newTileType = 3;
        // Fresh per-kind flags, consulted by spawnNewTile before it calls pop on a new tile.
        BubbleSprite.poppedFlags = new int[10];
        for (int row = 0; row < tiles.length; row++) {
            for (int col = 0; col < tiles[row].length; col++) {
                tiles[row][col] = new BubbleSprite(baseTileType, newTileType,
                        boardX + col * cellStride + 2,
                        -((tiles.length - row) * cellSize));
                tiles[row][col].setTargetY(boardY + row * cellSize);
            }
        }
    }

    /**
     * Resets per-round state; update calls it on the first frame after construction.
     */
    private void startLevel() {
        baseTileType = 0;
        newTileType = 3;
        cursorColumn = 0;
        cursorRow = 0;
        selecting = false;
        selectionCount = 0;
        effectPositions = (int[][]) null;
        fillPending = false;
        bonusColumn = -1;
        dropCounts = new int[columnCount];
        elapsedSeconds = 0;
        lastTickTime = GameCanvas.now;
        pendingRefill = false;
        initPending = false;
        state = 0;
        // Mode 1 begins with 60, which tickTimer lowers by one each second.
        score = (mode == 0) ? 0 : 60;
        displayedScore = score;
        // The opening banner slides in while the tiles are still falling.
        showMessage(32);
        GameCanvas.sound.selectSong((byte) 1, false);
    }

    private void tickTimer() {
        // lastTickTime restarts from the current frame, so any time over a second is dropped at
        // each tick.
        if (GameCanvas.now - lastTickTime > 1000L) {
            elapsedSeconds++;
            lastTickTime = GameCanvas.now;
            updateTileTypes();
            if (mode == 1) {
                score--;
                displayedScore--;
                // The round ends only once score goes below zero, so a score of 0 still gets one
                // more second.
                if (score < 0) {
                    showMessage(33);
                    state = 2;
                    GameCanvas.sound.stopAll();
                    GameCanvas.sound.selectSong((byte) 2, false);
                    // Clears any chain in progress so no tile stays marked on the final board.
                    resetMarkedTiles();
                }
                // Vibrates on every tick once ten or fewer remain, including the tick that ends
                // the round.
                if (score < 11) {
                    GameCanvas.vibrate(200);
                }
            }
        }
        // Counts up one per call: after a gain of 15 the panel needs 15 frames to catch up.
        if (displayedScore < score) {
            displayedScore++;
        }
    }

    /**
     * Widens the kind range at fixed play times: 50, 150, 270 and 400 seconds raise newTileType to
     * 4, 5, 6 and 7; each step happens once because elapsedSeconds rises by one at a time.
     */
    private void updateTileTypes() {
        switch (elapsedSeconds) {
            case 50:
                newTileType = 4;
                return;
            case 150:
                newTileType = 5;
                return;
            case 270:
                newTileType = 6;
                return;
            case 400:
                newTileType = 7;
            default:
                return;
        }
    }

    /**
     * Advances the state machine once per frame; keys is a bit mask of pressed keys tested against
     * the masks below.
     */
    final void update(int keys) {
        switch (state) {
            case 0:
                if (initPending) {
                    startLevel();
                    return;
                }
                // The top-left tile starts farthest above its target, and play begins once it has
                // settled.
                if (tiles[0][0].isSettled()) {
                    state = 1;
                }
                SoundPlayer.releaseSlot(1);
                return;
            case 1:
                handleInput(keys);
                return;
            case 2:
                // Waits for the end banner to clear; 49168 is the union of the masks 32768 and
                // 16400 tested in handleInput.
                if (message == null && (keys & 49168) > 0) {
                    // Hands back the result, points in mode 0 and seconds played otherwise, then
                    // frees the board.
                    GameCanvas.selectedLevel = (mode == 0) ?
                            score : elapsedSeconds;
                    GameCanvas.inputPending = true;
                    GameCanvas.inputState = 1;
                    dispose();
                }
            default:
        }
    }

    /**
     * One play frame: timer, pending deadlock check, chain or cursor handling, then one refill
     * step; only the first matching key branch acts.
     */
    private void handleInput(int keys) {
        // Returns before the timer and refill steps for this frame.
        if ((keys & 32768) > 0) {
            GameCanvas.keyboardOpen = true;
            return;
        }
        tickTimer();
        // A refill has just finished, so every cell holds a tile, which isDeadlocked relies on
        // when it reads each kind.
        if (pendingRefill) {
            if (isDeadlocked()) {
                state = 2;
                resetMarkedTiles();
                showMessage(34);
                GameCanvas.sound.stopAll();
                GameCanvas.sound.selectSong((byte) 2, false);
            }
            pendingRefill = false;
        }
        if (selecting) {
            // A kind-9 pick blasts on the next frame instead of waiting for drag input.
            if (selectedTileType != 9) {
                handleDragInput(keys);
            } else {
                markCluster(cursorRow, cursorColumn);
                // Recounts from tileState because the blast can spread through other kind-9 tiles,
                // making the count of one from selectTile stale.
                selectionCount = 0;
                for (int row = 0; row < rowCount; row++) {
                    for (int col = 0; col < columnCount; col++) {
                        if (tileState[row][col] > -1) {
                            selectionCount++;
                        }
                    }
                }
                GameCanvas.sound.selectSong((byte) 5, false);
                GameCanvas.vibrate(400);
                removeSelectedTiles();
                selecting = false;
            }
        } else {
            // The cursor moves one cell and wraps to the opposite edge.
            if ((keys & 4098) > 0) {
                cursorRow--;
                if (cursorRow < 0) {
                    cursorRow = tiles.length - 1;
                }
            } else if ((keys & 8320) > 0) {
                cursorRow++;
                if (cursorRow >= rowCount) {
                    cursorRow = 0;
                }
            } else if ((keys & 1032) > 0) {
                cursorColumn--;
                if (cursorColumn < 0) {
                    cursorColumn = columnCount - 1;
                }
            } else if ((keys & 2080) > 0) {
                cursorColumn++;
                if (cursorColumn >= columnCount) {
                    cursorColumn = 0;
                }
            } else if ((keys & 16400) > 0 &&
                    tiles[cursorRow][cursorColumn] != null) {
                // Only a cell holding a tile can be picked; during a refill some cells are still
                // empty.
                selectTile();
            }
        }
        // Refill steps can run in the same frame as the removal that requested them.
        if (fillPending) {
            spawnNewTile();
        }
    }

    /**
     * Starts a chain on the cursor tile only if it has stopped moving; lock returns its kind,
     * which the chain must then match.
     */
    private void selectTile() {
        if (!tiles[cursorRow][cursorColumn].isSettled()) {
            return;
        }
        selecting = true;
        selectionCount = 1;
        selectedTileType = tiles[cursorRow][cursorColumn].lock();
        tileState[cursorRow][cursorColumn] = 1;
        markSelectTime();
    }

    private void markSelectTime() {
        selectStartTime = GameCanvas.now;
    }

    /**
     * Extends the chain one step in the pressed direction and decides when it ends. Crossing a
     * board edge wraps the cursor but sets moved to false, which ends the chain and resets it even
     * when it already holds three or more tiles.
     */
    private void handleDragInput(int keys) {
        boolean moved = true;
        if ((keys & 4098) > 0) {
            cursorRow--;
            if (cursorRow < 0) {
                cursorRow = tiles.length - 1;
                moved = false;
            } else {
                moved = trySwap(0);
            }
        } else if ((keys & 8320) > 0) {
            cursorRow++;
            if (cursorRow >= rowCount) {
                cursorRow = 0;
                moved = false;
            } else {
                moved = trySwap(1);
            }
        } else if ((keys & 1032) > 0) {
            cursorColumn--;
            if (cursorColumn < 0) {
                cursorColumn = tiles[0].length - 1;
                moved = false;
            } else {
                moved = trySwap(2);
            }
        } else if ((keys & 2080) > 0) {
            cursorColumn++;
            if (cursorColumn >= columnCount) {
                cursorColumn = 0;
                moved = false;
            } else {
                moved = trySwap(3);
            }
        }
        // With no direction pressed moved stays true, so the chain then ends only on the select
        // key or the one-second timeout.
        if ((keys & 16400) > 0 ||
                GameCanvas.now - selectStartTime > 1000L || !moved) {
            selecting = false;
            // Only a chain of three or more that ended on an accepted step is removed; anything
            // else unmarks every tile and plays the fail sound.
            if (isChainValid() && moved) {
                removeSelectedTiles();
                GameCanvas.sound.selectSong((byte) 4, false);
                GameCanvas.vibrate(200);
            } else {
                resetMarkedTiles();
                GameCanvas.sound.selectSong((byte) 3, false);
                GameCanvas.vibrate(50);
            }
        }
    }

    /**
     * Adds the tile under the already moved cursor to the chain. dir is the move just made (0 up,
     * 1 down, 2 left, 3 right), so the previous tile is the neighbour on the opposite side.
     * Returns false, ending the chain, when the target is empty, still moving, already marked or
     * of a non-matching kind.
     */
    private boolean trySwap(int dir) {
        boolean swapped = true;
        if (tiles[cursorRow][cursorColumn] != null &&
                tiles[cursorRow][cursorColumn].isSettled() &&
                tileState[cursorRow][cursorColumn] != 1) {
            int newType;
            // A chain begun on kind 8 adopts the first kind it enters: 8 then 3 means every later
            // tile must be kind 3 or 8. Kind 9 cannot join it.
            if (selectedTileType == 8) {
                if ((newType = tiles[cursorRow][cursorColumn].getKind()) ==
                        9) {
                    return false;
                }
                selectedTileType = newType;
            } else if (tiles[cursorRow][cursorColumn].getKind() != 8 &&
                    tiles[cursorRow][cursorColumn].getKind() !=
                            selectedTileType) {
                // Otherwise the target must be kind 8 or the chain's kind.
                return false;
            }
            // Marked before the link is added; if addLink refuses, the caller's reset clears this
            // mark.
            tiles[cursorRow][cursorColumn].lock();
            tileState[cursorRow][cursorColumn] = 1;
            // Each of the two tiles gets the bit pointing at the other: 1 toward the row above, 2
            // toward the row below, 4 to the left, 8 to the right.
            switch (dir) {
                case 0:
                    tiles[cursorRow + 1][cursorColumn].addLink(1);
                    swapped = tiles[cursorRow][cursorColumn].addLink(2);
                    break;
                case 1:
                    tiles[cursorRow - 1][cursorColumn].addLink(2);
                    swapped = tiles[cursorRow][cursorColumn].addLink(1);
                    break;
                case 2:
                    tiles[cursorRow][cursorColumn + 1].addLink(4);
                    swapped = tiles[cursorRow][cursorColumn].addLink(8);
                    break;
                case 3:
                    tiles[cursorRow][cursorColumn - 1].addLink(8);
                    swapped = tiles[cursorRow][cursorColumn].addLink(4);
                    break;
                default:
                    break;
            }
            // Only the new tile's addLink result decides whether the step counts and restarts the
            // timeout.
            if (swapped) {
                selectionCount++;
                markSelectTime();
            }
            return swapped;
        }
        return false;
    }

    // marks the tiles within two cells in line and the diagonal neighbours; chained bombs spread further
    private void markCluster(int row, int col) {
        // Marked first so markTile's kind-9 test treats this cell as done, which ends the
        // recursion through neighbouring kind-9 tiles.
        tileState[row][col] = 1;
        // At a corner only six of the thirteen cells exist: (0, 0) covers itself, two cells to the
        // right, two below and (1, 1).
        if (col - 1 >= 0) {
            markTile(row, col - 1);
        }
        if (col - 2 >= 0) {
            markTile(row, col - 2);
        }
        if (col + 1 < columnCount) {
            markTile(row, col + 1);
        }
        if (col + 2 < columnCount) {
            markTile(row, col + 2);
        }
        if (row - 1 >= 0) {
            markTile(row - 1, col);
        }
        if (row - 2 >= 0) {
            markTile(row - 2, col);
        }
        if (row + 1 < rowCount) {
            markTile(row + 1, col);
        }
        if (row + 2 < rowCount) {
            markTile(row + 2, col);
        }
        if (row - 1 >= 0 && col - 1 >= 0) {
            markTile(row - 1, col - 1);
        }
        if (row + 1 < rowCount && col + 1 < columnCount) {
            markTile(row + 1, col + 1);
        }
        if (row + 1 < rowCount && col - 1 >= 0) {
            markTile(row + 1, col - 1);
        }
        if (row - 1 >= 0 && col + 1 < columnCount) {
            markTile(row - 1, col + 1);
        }
    }

    /**
     * Skips empty and moving cells; an unmarked kind-9 tile starts its own blast instead of just
     * being marked.
     */
    private void markTile(int row, int col) {
        if (tiles[row][col] == null || !tiles[row][col].isSettled()) {
            return;
        }
        if (tiles[row][col] != null &&
                tiles[row][col].getKind() == 9 && tileState[row][col] == -1) {
            markCluster(row, col);
            return;
        }
        tileState[row][col] = 1;
    }

    /**
     * Three is the minimum removable chain; a blast does not use this test.
     */
    private boolean isChainValid() {
        return selectionCount >= 3;
    }

    /**
     * Unmarks every marked cell and resets its sprite, undoing a refused chain or one cut off by
     * the round ending.
     */
    private static void resetMarkedTiles() {
        for (int row = 0; row < rowCount; row++) {
            for (int col = 0; col < columnCount; col++) {
                if (tileState[row][col] == 1) {
                    if (tiles[row][col] != null) {
                        tiles[row][col].reset();
                    }
                    tileState[row][col] = -1;
                }
            }
        }
    }

    /**
     * Scores the marked cells, shows a popup at the cursor, removes the tiles, lets each affected
     * column fall and requests a refill. selectionCount must equal the number of marked cells,
     * since effectPositions is sized from it.
     */
    private void removeSelectedTiles() {
        effectPositions = new int[selectionCount][2];
        int effectCount = 0;
        if (selectionCount > 15) {
            effectPlayer.setAnimation(1);
        }
        int extra = 0;
        int gain;
        // A blast scores one per tile, while chains grow faster with length n. Mode 0 uses
        // (n-2)*n, so 3 tiles give 3 and 5 give 15; mode 1 uses (n-1)*(n/2) with integer division,
        // so 3 give 2, 4 give 6 and 5 give 8.
        if (selectedTileType == 9) {
            gain = selectionCount;
            effectPlayer.setAnimation(1);
        } else {
            if (mode == 0) {
                gain = (selectionCount - 2) * selectionCount;
            } else {
                gain = (selectionCount - 1) * (selectionCount / 2);
            }
            // More than 15 tiles keep the large animation set above.
            if (selectionCount <= 15) {
                effectPlayer.setAnimation(0);
            }
        }
        // In mode 1 a blast is capped like a chain, so score never exceeds 60.
        if (mode == 1 && gain + score >= 60) {
            gain = 60 - score;
        }
        score += gain;
        // The popup starts at the cursor cell, where the chain ended; its sway offset and
        // direction keep what the slot held before.
        popups[popupIndex][0] = boardX + cursorColumn * cellStride;
        popups[popupIndex][1] = boardY + cursorRow * cellSize;
        popups[popupIndex][2] = gain;
        popupIndex++;
        if (popupIndex >= popups.length) {
            popupIndex = 0;
        }
        // Columns are cleared left to right, each top to bottom, so effectPositions lists cells in
        // that order.
        for (int col = 0; col < columnCount; col++) {
            int removedInColumn = 0;
            for (int row = 0; row < rowCount; row++) {
                if (tileState[row][col] == 1) {
                    tileState[row][col] = -1;
                    // Keeps specialTileCount in step so spawnNewTile can add new kind-8 tiles.
                    if (tiles[row][col].getKind() == 8) {
                        specialTileCount--;
                    }
                    tiles[row][col].release();
                    tiles[row][col] = null;
                    removedInColumn++;
                    effectPositions[effectCount][0] = col;
                    effectPositions[effectCount][1] = row;
                    effectCount++;
                }
            }
            if (removedInColumn <= 0) continue;
            collapseColumn(col);
            // A chain that removed four or more cells in one column earns a kind-9 tile, placed in
            // the cursor's column at the next refill.
            if (selectedTileType == 9 || removedInColumn < 4) continue;
            bonusColumn = cursorColumn;
        }
        // handleInput starts refilling in the same frame.
        fillPending = true;
    }

    /**
     * Closes gaps from the bottom up: each empty cell takes the nearest tile above, whose target y
     * moves down by the distance so it animates the fall. Example: tiles in rows 0 and 1 over
     * empty rows 2 to 4 end in rows 4 and 3, each moved 3 cells, leaving rows 0 to 2 for
     * spawnNewTile.
     */
    private static void collapseColumn(int col) {
        for (int row = rowCount - 1; row >= 0; --row) {
            int above;
            if (tiles[row][col] != null) continue;
            // The loop stops as soon as this cell is filled, so only the nearest tile moves.
            for (above = row - 1; tiles[row][col] == null && above >= 0; --above) {
                if (tiles[above][col] == null) continue;
                tiles[row][col] = tiles[above][col];
                tiles[above][col] = null;
                tiles[row][col].setTargetY(tiles[row][col].getTargetY() +
                        (row - above) * cellSize);
            }
        }
    }

    // fills one empty cell per call; once none is left the board is checked for a deadlock
    private void spawnNewTile() {
        // Extra lift of four cells, and each further tile in a column starts one cell higher: with
        // cellSize 20 the first new tile in a column starts at y -100 and the second at -120.
        int offset = cellSize * 4;
        // Scans from the bottom row, left to right, and fills only the first empty cell found.
        for (int row = tiles.length - 1; row >= 0; row--) {
            for (int col = 0; col < tiles[row].length; col++) {
                if (tiles[row][col] == null) {
                    dropCounts[col]++;
                    // A pending kind-9 tile takes the first empty cell found in its column, then
                    // the flag clears.
                    if (bonusColumn == col) {
                        tiles[row][col] = new BubbleSprite(9,
                                boardX + col * cellStride + 2,
                                -(dropCounts[col] * cellSize + offset));
                        bonusColumn = -1;
                    } else if (specialTileCount < 4 &&
                            GameCanvas.randomInt(0, newTileType) == 1) {
                        // Reached only while fewer than four kind-8 tiles exist and randomInt
                        // returns 1; its range widens as newTileType grows.
                        tiles[row][col] = new BubbleSprite(8,
                                boardX + col * cellStride + 2,
                                -(dropCounts[col] * cellSize + offset));
                        specialTileCount++;
                    } else {
                        tiles[row][col] = new BubbleSprite(baseTileType, newTileType,
                                boardX + col * cellStride + 2,
                                -(dropCounts[col] * cellSize + offset));
                    }
                    tiles[row][col].setTargetY(boardY + row * cellSize);
                    if (BubbleSprite.poppedFlags[tiles[row][col].getKind()] < 1) {
                        tiles[row][col].pop();
                    }
                    fillPending = true;
                    return;
                }
            }
        }
        // Counts restart so the next refill's tiles again begin just above the offset.
        dropCounts = new int[columnCount];
        fillPending = false;
        pendingRefill = true;
    }

    /**
     * Sets every element of a possibly ragged matrix; a null matrix is ignored.
     */
    private static void fillMatrix(int[][] matrix, int value) {
        if (matrix == null) {
            return;
        }
        for (int row = 0; row < matrix.length; row++) {
            for (int col = 0; col < matrix[row].length; col++) {
                matrix[row][col] = value;
            }
        }
    }

    /**
     * Draws by state; the end-of-round case falls through, so in every state the banner is drawn
     * on top while a message is set.
     */
    public final void paint(Graphics graphics) {
        if (initPending) {
            return;
        }
        switch (state) {
            case 0:
                paintTiles(graphics);
                break;
            case 1:
                paintTiles(graphics);
                paintCursor(graphics);
                paintPopups(graphics);
                paintPanel(graphics, true, true, mode != 0);
                if (effectPositions != null) {
                    paintEffects(graphics);
                }
                break;
            case 2:
                paintTiles(graphics);
                paintPopups(graphics);
                paintPanel(graphics, true, false, false);
                if (effectPositions != null) {
                    paintEffects(graphics);
                }
                // The result appears only after the end banner has cleared.
                if (message == null) {
                    if (mode == 0) {
                        TextRenderer.selectFont(2);
                        GameCanvas.font.drawText(graphics,
                                GameCanvas.getText(40),
                                GameCanvas.centerX,
                                GameCanvas.centerY - TextRenderer.fontHeight(), 1);
                        TextRenderer.selectFont(3);
                        GameCanvas.font.drawText(graphics, "" + score,
                                GameCanvas.centerX,
                                GameCanvas.centerY, 1);
                        break;
                    }
                    TextRenderer.selectFont(2);
                    GameCanvas.font.drawText(graphics,
                            GameCanvas.getText(39),
                            GameCanvas.centerX,
                            GameCanvas.centerY - TextRenderer.fontHeight(), 1);
                    TextRenderer.selectFont(3);
                    // Either way seconds equals elapsedSeconds % 60: 125 seconds show 2:05 and 45
                    // seconds show 0:45.
                    int minutes = elapsedSeconds / 60;
                    int seconds = (minutes > 0) ?
                            (elapsedSeconds % 60) : elapsedSeconds;
                    GameCanvas.font.drawText(graphics, "" + minutes + ":" +
                            ((seconds < 10) ?
                                    ("0" + seconds) : ("" + seconds)), GameCanvas.centerX, GameCanvas.centerY, 1);
                }
            default:
        }
        if (message != null) {
            drawMessageBanner(graphics, 32995, 16763166, 16089120);
        }
    }

    /**
     * The header is region 4 at (10, 300) and the score panel region 0 at (165, 300), each with a
     * mirrored copy beside it. With showBar the score becomes a bar clipped to displayedScore
     * pixels wide, so in mode 1 it starts at 60 and shortens one pixel per second.
     */
    private void paintPanel(Graphics graphics, boolean showHeader, boolean showScore, boolean showBar) {
        if (showHeader) {
            drawSpriteRegion(graphics, 4, 10, 300);
        }
        if (showScore) {
            drawSpriteRegion(graphics, 0, 165, 300);
            if (showBar) {
                graphics.setClip(165, 300, displayedScore, SpriteData.regions[0][3]);
                // Region 1 at 30 or below, region 2 above, so the bar changes look at half the
                // starting 60.
                if (displayedScore <= 30) {
                    drawSpriteRegion(graphics, 1, 165, 300);
                } else {
                    drawSpriteRegion(graphics, 2, 165, 300);
                }
                // Clip restored to the full screen before region 3, which drawSpriteRegion draws
                // without a mirror.
                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                drawSpriteRegion(graphics, 3, 150, 296);
            } else {
                // Text is placed at 165 plus the region width, the seam between the region and its
                // mirror.
                GameCanvas.font.drawText(graphics, "" + score,
                        165 + SpriteData.regions[0][2],
                        300 + GameCanvas.font.verticalCenter(SpriteData.regions[0][3]), 1);
            }
        }
    }

    /**
     * Draws the highlight under each marked cell, then each tile; calling update from here
     * advances tile animation once per painted frame, with the cursor tile flagged.
     */
    private static void paintTiles(Graphics graphics) {
        for (int row = 0; row < tiles.length; row++) {
            for (int col = 0; col < tiles[row].length; col++) {
                if (tileState[row][col] > 0) {
                    drawSpriteRegion(graphics, 5, boardX + col * cellStride + 2, boardY + row * cellSize);
                }
                if (tiles[row][col] != null) {
                    boolean selected = (cursorRow == row && cursorColumn == col);
                    tiles[row][col].update(selected);
                    tiles[row][col].paint(graphics);
                }
            }
        }
    }

    /**
     * The border grows by colorPulse.length - 1 pixels on every side and spans the full stride; it
     * is hidden while a chain is being built.
     */
    private void paintCursor(Graphics graphics) {
        int inset = GameCanvas.colorPulse.length - 1;
        if (selecting) {
            return;
        }
        GameCanvas.drawPulseBorder(graphics,
                boardX + cursorColumn * cellStride - inset,
                boardY + cursorRow * cellSize - inset,
                cellStride + (inset << 1),
                cellSize + (inset << 1),
                GameCanvas.colorPulse);
    }

    /**
     * Each popup with a value above 0 draws its image and +value, rises 3 pixels per frame and
     * sways: the offset moves one pixel per frame until it passes 10 or -10, then reverses.
     */
    private void paintPopups(Graphics graphics) {
        for (int index = 0; index < popups.length; index++) {
            if (popups[index][2] <= 0) continue;
            graphics.drawImage(bonusImage, popups[index][0] + popups[index][3],
                    popups[index][1], 0);
            GameCanvas.font.drawText(graphics, "+" + popups[index][2],
                    popups[index][0] + popups[index][3] + (bonusWidth >> 1),
                    popups[index][1] + (bonusHeight >> 2), 1);
            // Checked after drawing, so a popup's last frame is still shown before its slot is
            // freed.
            if (popups[index][1] < -bonusImage.getHeight()) {
                popups[index][0] = -1;
                popups[index][1] = -1;
                popups[index][2] = -1;
                continue;
            }
            if (popups[index][4] > 0) {
                popups[index][3]++;
                if (popups[index][3] > 10) {
                    popups[index][4] = -1;
                }
            } else if (popups[index][4] < 0) {
                popups[index][3]--;
                if (popups[index][3] < -10) {
                    popups[index][4] = 1;
                }
            }
            popups[index][1] -= 3;
        }
    }

    /**
     * One EffectPlayer serves all removed cells: it is moved to each and painted, then advanced
     * one frame, so every cell shows the same frame. When it finishes the positions are dropped
     * and paint stops calling this.
     */
    private void paintEffects(Graphics graphics) {
        for (int index = 0; index < effectPositions.length; index++) {
            effectPlayer.setX(boardX +
                    effectPositions[index][0] * cellStride + 2);
            effectPlayer.setY(boardY + effectPositions[index][1] * cellSize);
            effectPlayer.paint(graphics);
        }
        effectPlayer.nextFrame();
        if (effectPlayer.isFinished()) {
            effectPositions = (int[][]) null;
        }
    }

    /**
     * Static, but it walks the tile grid, so a constructor must have run first; it calls pop on
     * each tile, builds the effect player from sprite path 11 and loads images 13 and 12.
     */
    static void loadResources() {
        for (int row = 0; row < tiles.length; row++) {
            for (int col = 0; col < tiles[row].length; col++) {
                if (tiles[row][col] != null) {
                    tiles[row][col].pop();
                }
            }
        }
        effectPlayer = new EffectPlayer(11,
                SpriteAssets.spritePaths[11] + ".png",
                SpriteAssets.spritePaths[11] + ".anu",
                -1, -1,
                SpriteAssets.spriteCount);
        effectPlayer.load();
        tileSheet = GameCanvas.loadImage(SpriteAssets.spritePaths[13] + ".png");
        bonusImage = GameCanvas.loadImage(SpriteAssets.spritePaths[12] + ".png");
        // Size cached for centring the popup text in paintPopups.
        bonusWidth = bonusImage.getWidth();
        bonusHeight = bonusImage.getHeight();
    }

    /**
     * True only if no cell could start a chain of three. Any kind-9 or kind-10 tile counts as a
     * move. Any other tile counts when two or more neighbours match its kind or are kind 8, since
     * it could be the middle of a chain. Every cell must hold a tile.
     */
    private static boolean isDeadlocked() {
        for (int row = 0; row < rowCount; row++) {
            for (int col = 0; col < columnCount; col++) {
                int kind = tiles[row][col].getKind();
                int matches = 0;
                if (kind == 9 || kind == 10) {
                    return false;
                }
                if (kind == 8) {
                    // A kind-8 tile counts when a neighbour is kind 8 or two neighbours share a
                    // kind; distinct sentinels keep missing edge neighbours from matching one
                    // another.
                    int upKind = -1, downKind = -2, leftKind = -3, rightKind = -4;
                    if (row - 1 >= 0) {
                        if (tiles[row - 1][col].getKind() == 8) {
                            return false;
                        }
                        upKind = tiles[row - 1][col].getKind();
                    }
                    if (row + 1 < tiles.length) {
                        if (tiles[row + 1][col].getKind() == 8) {
                            return false;
                        }
                        downKind = tiles[row + 1][col].getKind();
                    }
                    if (col - 1 >= 0) {
                        if (tiles[row][col - 1].getKind() == 8) {
                            return false;
                        }
                        leftKind = tiles[row][col - 1].getKind();
                    }
                    if (col + 1 < tiles[row].length) {
                        if (tiles[row][col + 1].getKind() == 8) {
                            return false;
                        }
                        rightKind = tiles[row][col + 1].getKind();
                    }
                    if (upKind == downKind || upKind == leftKind ||
                            upKind == rightKind || downKind == leftKind ||
                            downKind == rightKind || leftKind == rightKind) {
                        return false;
                    }
                    continue;
                }
                if (row - 1 >= 0 &&
                        (tiles[row - 1][col].getKind() == kind ||
                                tiles[row - 1][col].getKind() == 8)) {
                    matches++;
                }
                if (row + 1 < tiles.length &&
                        (tiles[row + 1][col].getKind() == kind ||
                                tiles[row + 1][col].getKind() == 8)) {
                    matches++;
                }
                if (col - 1 >= 0 &&
                        (tiles[row][col - 1].getKind() == kind ||
                                tiles[row][col - 1].getKind() == 8)) {
                    matches++;
                }
                if (col + 1 < tiles[row].length &&
                        (tiles[row][col + 1].getKind() == kind ||
                                tiles[row][col + 1].getKind() == 8)) {
                    matches++;
                }
                // Example: a kind-3 tile with a kind-3 tile above and a kind-8 tile to its right
                // gives 2, a chain of three through it.
                if (matches >= 2) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Draws a region of the tile sheet at (x, y) and, except for region 3, a mirrored copy
     * (transform 2, Sprite.TRANS_MIRROR) right beside it, so the graphic is twice the region
     * width.
     */
    private static void drawSpriteRegion(Graphics graphics, int index, int x, int y) {
        graphics.drawRegion(tileSheet,
                SpriteData.regions[index][0],
                SpriteData.regions[index][1],
                SpriteData.regions[index][2],
                SpriteData.regions[index][3],
                0, x, y, 0);
        if (index != 3) {
            graphics.drawRegion(tileSheet,
                    SpriteData.regions[index][0],
                    SpriteData.regions[index][1],
                    SpriteData.regions[index][2],
                    SpriteData.regions[index][3],
                    2, x + SpriteData.regions[index][2], y, 0);
        }
    }

    /**
     * Starts a banner at the right screen edge with zero height, so drawMessageBanner slides it
     * in.
     */
    private void showMessage(int id) {
        message = GameCanvas.textBundle.getString(id);
        // Font 2 stays selected until the banner ends, when drawMessageBanner selects font 3.
        TextRenderer.selectFont(2);
        messageX = GameCanvas.screenWidth;
        messageHeight = 0;
    }

    /**
     * Animates the banner in three phases keyed on messageX: slide 15 pixels per frame to centerX
     * while the band grows 15 per frame to 60; hold until 2000 ms after the first frame, then step
     * 5 left; then slide 15 per frame while the band shrinks 10 per frame, clearing message at 0.
     */
    private void drawMessageBanner(Graphics graphics, int backColor, int bandColor, int circleColor) {
        // The first frame records the start time read by the hold check below.
        if (messageX == GameCanvas.screenWidth) {
            GameCanvas.timerBase = GameCanvas.now;
        }
        if (messageX > GameCanvas.centerX) {
            messageX -= 15;
            if (messageX < GameCanvas.centerX) {
                messageX = GameCanvas.centerX;
            }
            if (messageHeight < 60) {
                messageHeight += 15;
            }
        } else if (messageX == GameCanvas.centerX) {
            // Once messageX steps below centerX, the next frame takes the closing branch.
            if (GameCanvas.now - GameCanvas.timerBase > 2000L) {
                messageX -= 5;
            }
            if (messageHeight < 60) {
                messageHeight += 15;
            }
        } else {
            messageX -= 15;
            // From 60 the band takes six frames to shrink to 0, and the following frame clears
            // message.
            if (messageHeight <= 0) {
                message = null;
                TextRenderer.selectFont(3);
                return;
            } else {
                messageHeight -= 10;
            }
        }
        int bannerY = GameCanvas.centerY - (messageHeight >> 1);
        graphics.setClip(0, bannerY, GameCanvas.screenWidth, messageHeight);
        graphics.setColor(backColor);
        graphics.fillRect(0, bannerY, GameCanvas.screenWidth, messageHeight);
        // The inner band is clipped 2 pixels in, leaving backColor as a thin edge above and below.
        if (messageHeight > 4) {
            graphics.setColor(bandColor);
            graphics.setClip(0, bannerY + 2, GameCanvas.screenWidth, messageHeight - 4);
            graphics.fillRect(0, bannerY, GameCanvas.screenWidth, messageHeight);
            GameCanvas.drawCircles(graphics, bandColor, circleColor,
                    GameCanvas.centerX - 120, GameCanvas.centerY - 120,
                    240, GameCanvas.gradientStep);
            GameCanvas.font.drawText(graphics, message, messageX,
                    GameCanvas.centerY - TextRenderer.halfFontHeight(), 1);
            return;
        }
    }

    /**
     * Drops the grid, images and effect player; the static tiles and tileState stay null until
     * another GameBoard is constructed. Each remaining sprite gets release, as removed tiles do.
     */
    public final void dispose() {
        tileState = (int[][]) null;
        if (tiles != null) {
            for (int row = 0; row < tiles.length; row++) {
                for (int col = 0; col < tiles[row].length; col++) {
                    if (tiles[row][col] != null) {
                        tiles[row][col].release();
                    }
                    tiles[row][col] = null;
                }
            }
        }
        tiles = (BubbleSprite[][]) null;
        EffectPlayer.releaseAll();
        BubbleSprite.poppedFlags = null;
        popups = (int[][]) null;
        bonusImage = null;
        effectPositions = (int[][]) null;
        effectPlayer = null;
        tileSheet = null;
        message = null;
    }
}
