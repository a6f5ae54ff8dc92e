/*
 * Runs one game board on a static 6x9 grid of Bubble objects. The canvas calls update each frame
 * to drive three states: wait for the opening drop, live play, then game over. render draws the
 * grid, HUD, popups, bursts and a sliding banner, and through Drawbubbles it is also what moves
 * the bubbles. pickBubble and moveBubble build a chain, and clearMarked scores it, removes it,
 * collapses columns and sets refilling. update then drops one new bubble per call and finally sets
 * clean so the no-moves scan runs. The constructor must precede loadAssets, which walks the grid.
 */
package Main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import kitUtils.TextRenderer;
import unnamed.Sprite;

public final class Board {

    /**
     * Layout is static, so every Board shares it and the static getters return the last
     * constructed board's values; boardWidth and boardHeight come out as 6*34 = 204 and 9*30 =
     * 270.
     */
    private static int boardX, boardY, boardWidth,
            boardHeight, rows, cols, cellHeight, cellWidth;
    private static final int EASY = 0;
    private static final int HARD = 1;
    /**
     * EASY scores chains with no clock; HARD drains the score once per second and ends the game
     * when it goes below zero.
     */
    private int mode;
    /**
     * True until the first update runs the per-game setup; render draws nothing while it is set.
     */
    private boolean justStarted;
    
    /**
     * SELECT waits for the opening drop to land, CONFIRM is live play, GAMEOVER waits for the
     * banner to finish and then for a confirm input.
     */
    private int gameState;
    private static final int SELECT = 0;
    private static final int CONFIRM = 1;
    private static final int GAMEOVER = 2;
    /**
     * Whole seconds counted in CONFIRM; in hard mode it becomes the final score and is shown as
     * m:ss.
     */
    private int time;
    private long lastTime;
    /**
     * currentScoreShown trails currentScore, rising by one per update so the HUD counts up; in
     * hard mode it is also the pixel width of the timer bar.
     */
    private int currentScore;
    private int currentScoreShown;
    /**
     * Cursor cell, column then row. Static so Drawbubbles can tell the bubble under it that it is
     * hovered.
     */
    private static int cursorX;
    private static int cursorY;
    /**
     * Cell under the latest tap while a chain is being built, compared with the cursor to choose
     * one step direction.
     */
    private static int pointerX;
    private static int pointerY;
    /**
     * Indexed [row][col]. A cell is null from the moment clearMarked removes or moves its bubble
     * until the refill reaches it.
     */
    private static Bubble[][] bubbles;
    /**
     * Parallel to bubbles: 1 marks a cell in the current chain or blast, -1 an unmarked one.
     */
    private static int[][] bubbleFlags;
    /**
     * Per column, how many bubbles the current refill has spawned; each one starts a further
     * cellHeight above the last.
     */
    private int[] spawnCounts;
    /**
     * Wildcards (type 8) on the board, raised at spawn and lowered in clearMarked.
     */
    private int wildcards;
    /**
     * True from pickBubble until the chain is cleared or cancelled.
     */
    private boolean chaining;
    /**
     * Column that gets a bomb (type 9) in the next refill, or -1 for none.
     */
    private int bombColumn;
    /**
     * Cells in the current chain or blast; clearMarked sizes burstCells from it.
     */
    private int tiles;
    /**
     * Frame time of the last pick or successful extension; a chain idle for over 1000 ms ends.
     */
    private long oldTime;
    /**
     * Type of the chain: the picked bubble's type, replaced by the first non-wildcard joined when
     * the pick was a wildcard.
     */
    private int type;
    /**
     * Set when a refill finishes so the next CONFIRM update checks for remaining moves, then
     * cleared.
     */
    private boolean clean;
    /**
     * Slot in scorePopups the next popup writes, cycling 0..2.
     */
    private int nextPopup;
    /**
     * Banner text; null when none is showing, which also gates the game-over screen and its input.
     */
    private String message;
    /**
     * bandHeight grows to 60 and shrinks back to 0 as the banner enters and leaves; messageX is
     * the text centre sliding from screenWidth leftward.
     */
    private int bandHeight, messageX;
    private static Image hudImage;
    private static Sprite burstAnimation;
    /**
     * Column and row of each cell cleared last, drawn with the shared burst sprite until it
     * finishes; null when no burst plays.
     */
    private int[][] burstCells;
    private static Image popupImage;
    private static int popupHeight;
    private static int popupWidth;
    /**
     * Three slots of {x, y, points, sway offset, sway direction}; a slot is drawn only while
     * points > 0.
     */
    private int[][] scorePopups;
    private int reset;
    /**
     * Upper colour bound for new bubbles, 3 at the start and raised with time.
     */
    private int maxColor;
    /**
     * True while cleared cells are still being refilled, one per update.
     */
    private boolean refilling;

    /**
     * gameMode is 0 easy or 1 hard. The grid is 6x9 cells of 34x30 px, so the board covers x
     * 18..222 and y 20..290.
     */
    public Board(int gameMode, int x, int y, int rowCount, int colCount, int rowHeight) {
        mode = gameMode;
        boardX = 18;
        boardY = 20;
        cols = 6;
        rows = 9;
        scorePopups = new int[3][5];
        // All five fields start at -1, so no popup shows and the first sway steps leftward.
        InitFlagVar(scorePopups, -1);
        nextPopup = 0;
        cellHeight = 30;
        cellWidth = 34;
        // InitTable reads boardX, boardY, rows, cols and cellHeight, so those must be set before
        // this call.
        InitTable();
        justStarted = true;
        wildcards = 0;
        boardWidth = cols * cellWidth;
        boardHeight = rows * cellHeight;
        // gameState 0 is SELECT; with justStarted set, the first update runs the game setup.
        gameState = 0;
    }

    /**
     * Static, so it returns the layout of the most recently constructed board.
     */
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
     * Each row starts above the screen at -(rows - i)*cellHeight, keeping the grid's order as it
     * falls. imageLoaded is indexed by bubble status during refill, so statuses must stay below 10.
     */
    private void InitTable() {
        // Allocates fresh grids, replacing any a previous Board left in the shared statics.
        bubbles = new Bubble[rows][cols];
        bubbleFlags = new int[rows][cols];
        InitFlagVar(bubbleFlags, -1);
        reset = 0;
        maxColor = 3;
        // A fresh array puts every type's count at 0, so refill calls loadImage for a type while
        // its count is 0 or less.
        Bubble.imageLoaded = new int[10];
        for (int i = 0; i < bubbles.length; i++) {
            for (int j = 0; j < bubbles[i].length; j++) {
                // With 9 rows of 30 px, row 0 starts at -270 and row 8 at -30; with target boardY
                // + i*30, every bubble has 290 px to fall.
                int startY = -((bubbles.length - i) * cellHeight);
                bubbles[i][j] = new Bubble(0, maxColor, boardX + j * cellWidth + 2, startY);
                bubbles[i][j].setTargetY(boardY + i * cellHeight);
            }
        }
    }

    /**
     * Advances the game one step per call by gameState. Within CONFIRM the order is pause check,
     * clock, score count-up, no-moves scan, chain input, then refill.
     */
    final void update() { 
        switch (gameState) {
            case SELECT:
                
                // Runs once per game: resets the counters, starts the clock from the current
                // frame, shows the opening banner and schedules a sound.
                if (justStarted) {
                    
                    reset = 0;
                    maxColor = 3;
                    cursorX = 0;
                    cursorY = 0;
                    chaining = false;
                    burstCells = null;
                    tiles = 0;
                    refilling = false;
                    bombColumn = -1;
                    spawnCounts = new int[cols];
                    time = 0;
                    lastTime = GameCanvas.frameTime;
                    justStarted = false;
                    clean = false;
                    gameState = SELECT;                    
                    // Hard mode starts full at 60, the same cap clearMarked enforces.
                    currentScore = mode == EASY ? 0 : 60;
                    currentScoreShown = currentScore;
                    showMessage(35);
                    SoundManager.schedule((byte) 1, false, 0);                   
                } else {
                    // All first-fill bubbles fall the same 290 px, so the top-left one landing is
                    // taken as the grid being ready.
                    if (bubbles[0][0].isDone()) {
                        gameState = CONFIRM;
                    }                  
                    
                }
                break;
            case CONFIRM:
                // Pausing skips the rest of this update. Because the clock adds one second per
                // update at most, a long pause costs at most one tick on return.
                if (GameCanvas.consumeKey(GameCanvas.KEY_LSK, true) || GameCanvas.isButtonTapped(GameCanvas.BUTTON_LEFT, true)) {
                    GameCanvas.paused = true;
                    break;
                }               
                // Runs once per elapsed second. time counts survived seconds, and maxColor rises at
                // 50, 150, 270 and 400 s. maxColor is the highest colour a new bubble can get and the
                // randomInt bound for wildcard spawns.
                if (GameCanvas.frameTime - lastTime > 1000) {
                    // lastTime is set to the current frame, not advanced by 1000, so each counted
                    // second is at least 1000 ms long.
                    time++;
                    lastTime = GameCanvas.frameTime;
                    switch (time) {
                        case 50:
                            maxColor = 4;
                            break;
                        case 150:
                            maxColor = 5;
                            break;
                        case 270:
                            maxColor = 6;
                            break;
                        case 400:
                            maxColor = 7;
                            break;
                    }
                    // Only hard mode spends the score as time.
                    if (mode == HARD) {
                        // Both values drop together, so the timer bar shrinks at once instead of
                        // trailing.
                        currentScore--;
                        currentScoreShown--;
                        if (currentScore < 0) {
                            showMessage(36);
                            gameState = GAMEOVER;
                            SoundManager.schedule((byte) 2, false, 0);
                            // Drops any chain in progress so no marks remain on the final board.
                            unmarkAll();
                        } 
                        // Vibrates every second once fewer than 11 points of time remain.
                        if (currentScore < 11) {                          
                            GameCanvas.vibrate(200);
                        }                      
                    }
                    
                }                
                
                if (currentScoreShown < currentScore) {
                    currentScoreShown++;
                }
                // clean is set only when a refill completes, so this scan runs once per settled
                // board.
                if (clean) {
                    // check for game over..
                    boolean end = true;
                    // The game ends when no cell can be the middle of a three-cell chain; the
                    // first cell that can stops the scan.
                    checkBoard:
                    for (int i = 0; i < rows; i++) {
                        for (int j = 0; j < cols; j++) {
                            int val = bubbles[i][j].getType();
                            // Any bomb or type 10 on the board means play can go on.
                            if (val == 9
                                    || val == 10) {
                                end = false;
                                break checkBoard;
                            }
                            if (val == 8) {
                                // Missing sides get four distinct negative values so they never
                                // equal each other in the pair test below.
                                int up = -1;
                                int down = -2;
                                int left = -3;
                                int right = -4;
                                if (i - 1 >= 0) {
                                    if (bubbles[i - 1][j].getType() == 8) {
                                        end = false;
                                        break checkBoard;
                                    }
                                    up = bubbles[i - 1][j].getType();
                                }
                                if (i + 1 < bubbles.length) {
                                    if (bubbles[i + 1][j].getType() == 8) {
                                        end = false;
                                        break checkBoard;
                                    }
                                    down = bubbles[i + 1][j].getType();
                                }
                                if (j - 1 >= 0) {
                                    if (bubbles[i][j - 1].getType() == 8) {
                                        end = false;
                                        break checkBoard;
                                    }
                                    left = bubbles[i][j - 1].getType();
                                }
                                if (j + 1 < bubbles[i].length) {
                                    if (bubbles[i][j + 1].getType() == 8) {
                                        end = false;
                                        break checkBoard;
                                    }
                                    right = bubbles[i][j + 1].getType();
                                }
                                // Any two neighbours of one type can chain through this wildcard,
                                // e.g. up and left both of type 2.
                                if (up == down || up == left || up == right
                                        || down == left || down == right || left == right) {
                                    end = false;
                                    break checkBoard;
                                }
                            } else {
                                // A plain cell needs two neighbours that match it or are
                                // wildcards; those two plus this cell make three.
                                int nbs = 0;
                                if (i - 1 >= 0) {
                                    if (bubbles[i - 1][j].getType() == val
                                            || bubbles[i - 1][j].getType() == 8) {
                                        nbs++;
                                    }
                                }
                                if (i + 1 < bubbles.length) {
                                    if (bubbles[i + 1][j].getType() == val
                                            || bubbles[i + 1][j].getType() == 8) {
                                        nbs++;
                                    }
                                }
                                if (j - 1 >= 0) {
                                    if (bubbles[i][j - 1].getType() == val
                                            || bubbles[i][j - 1].getType() == 8) {
                                        nbs++;
                                    }
                                }
                                if (j + 1 < bubbles[i].length) {
                                    if (bubbles[i][j + 1].getType() == val
                                            || bubbles[i][j + 1].getType() == 8) {
                                        nbs++;
                                    }
                                }
                                if (nbs >= 2) {
                                    end = false;
                                    break checkBoard;
                                }
                            }
                        }
                    }

                    if (end) {
                        gameState = GAMEOVER;
                        unmarkAll();
                        showMessage(37);                        
                        SoundManager.schedule((byte) 2, false, 0);
                    }
                    clean = false;
                }
                if (chaining) {
                    // A chain started on a bomb skips tracing and detonates on the next update.
                    if (type != 9) {
                        // Only one direction acts per update, in priority up, down, left, right;
                        // once a key check in a condition returns true, the later checks there are
                        // not consumed.
                        boolean canMove = true;
                        int tappedOutside = 0;
                        int leftXMove = 0;
                        int rightXMove = 0;
                        int downYMove = 0;
                        int upYMove = 0;
                        if (GameCanvas.hasPointer) {
                            // The tap becomes a cell and only its direction from the cursor is
                            // kept, so one step is taken per update even if the tap is several
                            // cells away; a tap off the board ends the chain.
                            if (GameCanvas.isTapIn(boardX, boardY, boardX + boardWidth, boardY + boardHeight, false, true)) {
                                pointerX = (GameCanvas.pointerX - boardX) / cellWidth;
                                pointerY = (GameCanvas.pointerY - boardY) / cellHeight;
                                if (pointerX < cursorX)
                                    leftXMove = 1;
                                if (pointerX > cursorX)
                                    rightXMove = 1;
                                if (pointerY < cursorY)
                                    upYMove = 1;
                                if (pointerY > cursorY)
                                    downYMove = 1;
                                
                            } else {
                                tappedOutside = 1;
                            }
                        }
                        // the cursor moves first, then the chain is extended to the new cell
                        if (!GameCanvas.consumeKey(GameCanvas.KEY_2, true) && !GameCanvas.consumeKey(GameCanvas.KEY_UP, true) && upYMove==0) {
                            if (!GameCanvas.consumeKey(GameCanvas.KEY_8, true) && !GameCanvas.consumeKey(GameCanvas.KEY_DOWN, true) && downYMove==0) {
                                if (!GameCanvas.consumeKey(GameCanvas.KEY_4, true) && !GameCanvas.consumeKey(GameCanvas.KEY_LEFT, true) && leftXMove==0) {
                                    if (!GameCanvas.consumeKey(GameCanvas.KEY_6, true) && !GameCanvas.consumeKey(GameCanvas.KEY_RIGHT, true) && rightXMove==0) {
                                    } else {
                                        // Stepping off an edge wraps the cursor to the far side
                                        // and sets canMove false, which cancels the chain below;
                                        // e.g. cursorX 5 moving right becomes 0.
                                        if (cursorX + 1 >= cols) {
                                            canMove = false;
                                            cursorX = 0;
                                        } else {
                                            cursorX++;
                                            canMove = moveBubble(3);
                                        }
                                    }
                                } else {
                                    if (cursorX - 1 < 0) {
                                        canMove = false;
                                        cursorX = bubbles[0].length - 1;
                                    } else {
                                        cursorX--;
                                        canMove = moveBubble(2);
                                    }
                                }
                            } else {
                                if (cursorY + 1 >= rows) {
                                    canMove = false;
                                    cursorY = 0;
                                } else {
                                    cursorY++;
                                    canMove = moveBubble(1);
                                }
                            }
                        } else {
                            if (cursorY - 1 < 0) {
                                canMove = false;
                                cursorY = bubbles.length - 1;
                            } else {
                                cursorY--;
                                canMove = moveBubble(0);
                            }
                        }
                        // The chain ends on 5 or fire, a tap off the board, over 1000 ms without
                        // an extension, or a rejected step.
                        if (GameCanvas.consumeKey(GameCanvas.KEY_5, true)
                                || GameCanvas.consumeKey(GameCanvas.KEY_FIRE,
                                true) || GameCanvas.frameTime - oldTime > 1000 ||
                                tappedOutside==1 || !canMove) {
                            chaining = false;
                            // Only a chain of 3 or more that ended without a rejected step is
                            // cleared; a rejected or edge step discards the whole chain even at 3
                            // or more tiles.
                            if (tiles >= 3 && canMove) {
                                clearMarked();
                                SoundManager.schedule((byte) 5, false, 0);
                                GameCanvas.vibrate(200);
                            } else {
                                unmarkAll();
                                SoundManager.schedule((byte) 4, false, 0);
                                GameCanvas.vibrate(50);
                            }
                            
                            GameCanvas.touchState = 0;
                            GameCanvas.lastPointerY = GameCanvas.pointerY;
                        }
                    } else {
                        // markBlast flags cells itself, so tiles is recounted from the flags
                        // before clearMarked sizes burstCells by it.
                        markBlast(cursorY, cursorX);
                        tiles = 0;
                        for (int i = 0; i < rows; i++) {
                            for (int j = 0; j < cols; j++) {
                                if (bubbleFlags[i][j] >= 0) {
                                    tiles++;
                                }
                            }
                        }
                        GameCanvas.vibrate(400);
                        clearMarked();
                        chaining = false;
                        SoundManager.schedule((byte) 5, false, 0);
                        GameCanvas.touchState = 0;
                    }
                } else {
                    if (GameCanvas.hasPointer) {
                        if (GameCanvas.isTapIn(boardX, boardY, boardX + boardWidth, boardY + boardHeight, false, true)) {
                            // Integer division maps the tap to a cell, e.g. x 90 gives (90-18)/34
                            // = 2.
                            cursorX = (GameCanvas.pointerX - boardX) / cellWidth;
                            cursorY = (GameCanvas.pointerY - boardY) / cellHeight;
                            if (bubbles[cursorY][cursorX] != null) {
                                pickBubble();
                            }
                        }
                    } else {
                        // Without a pointer the keypad moves the cursor one cell with wrap-around,
                        // and 5 or fire picks.
                        if (GameCanvas.consumeKey(GameCanvas.KEY_2, true) || GameCanvas.consumeKey(GameCanvas.KEY_UP, true)) {
                            if (cursorY - 1 < 0) {
                                cursorY = bubbles.length - 1;
                            } else {
                                cursorY--;
                            }
                        } else if (GameCanvas.consumeKey(GameCanvas.KEY_8, true) || GameCanvas.consumeKey(GameCanvas.KEY_DOWN, true)) {
                            if (cursorY + 1 >= rows) {
                                cursorY = 0;
                            } else {
                                cursorY++;
                            }
                        } else if (GameCanvas.consumeKey(GameCanvas.KEY_4, true) || GameCanvas.consumeKey(GameCanvas.KEY_LEFT, true)) {
                            if (cursorX - 1 < 0) {
                                cursorX = cols - 1;
                            } else {
                                cursorX--;
                            }
                        } else if (GameCanvas.consumeKey(GameCanvas.KEY_6, true) || GameCanvas.consumeKey(GameCanvas.KEY_RIGHT, true)) {
                            if (cursorX + 1 >= cols) {
                                cursorX = 0;
                            } else {
                                cursorX++;
                            }
                        } else if (GameCanvas.consumeKey(GameCanvas.KEY_5, true) || GameCanvas.consumeKey(GameCanvas.KEY_FIRE, true)) {
                            if (bubbles[cursorY][cursorX] != null) {
                                pickBubble();
                            }
                        }

                    }
                }
                if (refilling) {
                    // refill one empty cell per update, a bomb goes into the marked column
                    int bound = (cellHeight << 2);
                    // Rows are scanned bottom-up and the first empty cell found is filled before
                    // returning, so lower cells in a column get their bubble first.
                    for (int i = bubbles.length - 1; i >= 0; i--) {
                        for (int j = 0; j < bubbles[i].length; j++) {
                            if (bubbles[i][j] == null) {
                                // Start y is -(120 + 30*n) for the column's n-th spawn this pass:
                                // -150, then -180, so the new bubbles stay in order as they fall.
                                spawnCounts[j]++;
                                // The earned bomb goes in once, then bombColumn returns to -1.
                                if (bombColumn == j) {
                                    bubbles[i][j] = new Bubble(9, boardX + j * cellWidth + 2, -(bound + cellHeight * spawnCounts[j]));

                                    bombColumn = -1;
                                } else {
                                    // At most 4 wildcards exist at once. wildcards drops when a
                                    // wildcard is cleared in clearMarked.
                                    if (wildcards < 4 && GameCanvas.randomInt(0, maxColor) == 1) {
                                        bubbles[i][j] = new Bubble(8, boardX + j * cellWidth + 2, -(bound + cellHeight * spawnCounts[j]));

                                        wildcards++;
                                    } else {
                                        bubbles[i][j] = new Bubble(0, maxColor, boardX + j * cellWidth + 2, -(bound + cellHeight * spawnCounts[j]));

                                    }
                                }
                                bubbles[i][j].setTargetY(boardY + i * cellHeight);

                                // Loads the type's image if its count is not above 0.
                                if (Bubble.imageLoaded[bubbles[i][j].getType()] <= 0) {
                                    bubbles[i][j].loadImage();
                                }
                                refilling = true;
                                return;
                            }
                        }
                    }
                    // Reached only when no cell is empty: the counts reset for the next pass and
                    // clean triggers the no-moves scan.
                    spawnCounts = new int[cols];
                    refilling = false;
                    clean = true;                   
                }
                break;
            case GAMEOVER:
                // Input is ignored until the banner has finished and cleared message.
                if (message == null && (GameCanvas.consumeKey(GameCanvas.KEY_LSK, true)
                        || GameCanvas.consumeKey(GameCanvas.KEY_FIRE, true)
                        || GameCanvas.consumeKey(GameCanvas.KEY_5, true)
                        || GameCanvas.isButtonTapped(GameCanvas.BUTTON_LEFT, true))) {
                    // Easy reports points, hard reports seconds survived.
                    if (mode == EASY) {
                        GameCanvas.finalScore = currentScore;
                    } else {
                        GameCanvas.finalScore = time;
                    }
                    GameCanvas.loadDone = true;
                    GameCanvas.subMode = 1;

                    // dispose nulls the static grid and assets, so a new Board and loadAssets are
                    // needed before playing again.
                    dispose();
                }
        }
    }

    /**
     * Starts a chain only on a bubble that has finished moving; a falling bubble is ignored.
     */
    private void pickBubble() {
        if (!bubbles[cursorY][cursorX].isDone()) {
            return;
        }
        chaining = true;
        tiles = 1;
        // freeze returns the bubble's type, which becomes the chain type.
        type = bubbles[cursorY][cursorX].freeze();
        bubbleFlags[cursorY][cursorX] = 1;
        // Starts the 1000 ms idle window.
        oldTime = GameCanvas.frameTime;
    }

    /**
     * Extends the chain into the cell the cursor just moved to. direction is the step: 0 up, 1
     * down, 2 left, 3 right. The previous cell is the one opposite.
     */
    private boolean moveBubble(int direction) {
        boolean bCanMove = true;
        // A null, still moving or already chained cell rejects the step, which ends the chain in
        // update; this also stops a chain from crossing itself.
        if (bubbles[cursorY][cursorX] == null || !bubbles[cursorY][cursorX].isDone() || bubbleFlags[cursorY][cursorX] == 1) {
            return false;
        }
        // a chain started on a wildcard (8) takes the type of the next bubble, a bomb (9) can't join
        if (type == 8) {
            // If the target is also a wildcard, type stays 8 and the next cell decides.
            int valTarget = bubbles[cursorY][cursorX].getType();
            if (valTarget == 9) {
                return false;
            }
            type = valTarget;
        } else {
            // A plain chain accepts its own type or a wildcard; anything else, a bomb included, is
            // rejected.
            if (bubbles[cursorY][cursorX].getType() != 8) {
                if (bubbles[cursorY][cursorX].getType() != type) {
                    return false;
                }
            }
        }
        bubbles[cursorY][cursorX].freeze();

        bubbleFlags[cursorY][cursorX] = 1;
        // spx and spy locate the previous cell, opposite the step: after moving up the cursor row
        // was decremented, so the previous cell is at cursorY + 1.
        int spx = cursorX;
        int spy = cursorY;
        switch (direction) {
            case 0:
                spy = cursorY + 1;
                // The previous cell gets the bit toward the new cell and the new cell the bit
                // back: up sets 1 on the lower and 2 on the upper, left sets 4 on the right and 8
                // on the left. Only the new cell's applyFlag result is kept.
                bCanMove = bubbles[spy][spx].applyFlag(1);
                bCanMove = bubbles[cursorY][cursorX].applyFlag(2);
                break;
            case 1:
                spy = cursorY - 1;
                bCanMove = bubbles[spy][spx].applyFlag(2);
                bCanMove = bubbles[cursorY][cursorX].applyFlag(1);
                break;
            case 2:
                spx = cursorX + 1;
                bCanMove = bubbles[spy][spx].applyFlag(4);
                bCanMove = bubbles[cursorY][cursorX].applyFlag(8);
                break;
            case 3:
                spx = cursorX - 1;
                bCanMove = bubbles[spy][spx].applyFlag(8);
                bCanMove = bubbles[cursorY][cursorX].applyFlag(4);
                break;
        }
        // A successful step counts the tile and restarts the idle timer.
        if (bCanMove) {
            tiles++;
            oldTime = GameCanvas.frameTime;
        }
        return bCanMove;
    }

    // marks the blast area around the bomb at (i, j)
    private void markBlast(int i, int j) {
        // Flags the centre first, so fillCell sees this bomb as marked. The area is every cell up
        // to 2 away in the row and column plus the 4 diagonal neighbours, 13 cells at most; at
        // corner (0,0) only 6 fit.
        bubbleFlags[i][j] = 1;
        if (j - 1 >= 0) {
            fillCell(i, j - 1);
        }
        if (j - 2 >= 0) {
            fillCell(i, j - 2);
        }
        if (j + 1 < cols) {
            fillCell(i, j + 1);
        }
        if (j + 2 < cols) {
            fillCell(i, j + 2);
        }
        if (i - 1 >= 0) {
            fillCell(i - 1, j);
        }
        if (i - 2 >= 0) {
            fillCell(i - 2, j);
        }
        if (i + 1 < rows) {
            fillCell(i + 1, j);
        }
        if (i + 2 < rows) {
            fillCell(i + 2, j);
        }
        if (i - 1 >= 0 && j - 1 >= 0) {
            fillCell(i - 1, j - 1);
        }
        if (i + 1 < rows && j + 1 < cols) {
            fillCell(i + 1, j + 1);
        }
        if (i + 1 < rows && j - 1 >= 0) {
            fillCell(i + 1, j - 1);
        }
        if (i - 1 >= 0 && j + 1 < cols) {
            fillCell(i - 1, j + 1);
        }
        
    }

    private void fillCell(int i, int j) {
        // cell is empty (the refill has not reached it) or still animating, we can't consider it
        if (bubbles[i][j] == null || !bubbles[i][j].isDone()) {
            return;
        }
        // Only an unflagged bomb recurses, so each bomb detonates once and bombs next to each
        // other can't loop.
        if (bubbles[i][j] != null && bubbles[i][j].getType() == 9
                && bubbleFlags[i][j] == -1) {
            markBlast(i, j);
        } else {
            bubbleFlags[i][j] = 1;
        }
    }

    /**
     * Clears only cells flagged 1 and resets their bubbles from the frozen state; cells at -1 are
     * untouched.
     */
    private static void unmarkAll() {
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                if (bubbleFlags[i][j] == 1) {
                    if (bubbles[i][j] != null) {
                        bubbles[i][j].reset();
                    }
                    bubbleFlags[i][j] = -1;
                }
            }
        }
    }

    /**
     * Scores the marked cells, removes them and collapses each column. tiles must equal the number
     * of cells flagged 1, since burstCells is sized by it.
     */
    private void clearMarked() {
        burstCells = new int[tiles][2];
        int count = 0;
        // More than 15 tiles selects burst frame 1, the large burst.
        if (tiles > 15) {
            burstAnimation.setFrame(1);
        }
        
        int temp;
        // A bomb scores 1 per tile. In easy mode a chain scores (t-2)*t, so 3 tiles give 3 and 5
        // give 15. In hard mode it scores (t-1)*(t/2) with integer division, so 3 give 2 and 5
        // give 8. In hard mode both are capped so the score never goes past 60.
        if (type == 9) {
            temp = tiles;
            burstAnimation.setFrame(1);
        } else {
            if (mode == EASY) {
                temp = (tiles - 2) * tiles;
            } else {
               temp = (tiles - 1) * (tiles / 2);                              
            }
            // More than 15 tiles keep the large burst set above.
            if (tiles <= 15) {
                burstAnimation.setFrame(0);
            }
        }
        // For example at 55 points an 8-point chain is cut to 5, reaching exactly 60.
        if (mode != EASY && temp + currentScore >= 60) {
            temp = 60 - currentScore;
        }
        currentScore += temp;
        // Records a "+points" popup in slot nextPopup. The slot index cycles 0..2, so a fourth popup
        // overwrites the oldest.
        scorePopups[nextPopup][0] = boardX + cursorX * cellWidth;
        scorePopups[nextPopup][1] = boardY + cursorY * cellHeight;
        scorePopups[nextPopup][2] = temp;
        nextPopup++;
        if (nextPopup >= scorePopups.length) {
            nextPopup = 0;
        }
        
        
        // Each column is handled on its own: remove its marked cells, then let the rest drop.
        for (int j = 0; j < cols; j++) {
            int valid = 0;
            for (int i = 0; i < rows; i++) {
                if (bubbleFlags[i][j] == 1) {
                    bubbleFlags[i][j] = -1;
                    if (bubbles[i][j].getType() == 8) {
                        wildcards--;
                    }
                    bubbles[i][j].release();
                    bubbles[i][j] = null;
                    valid++;
                    // Stored column first, row second, the order drawBursts reads.
                    burstCells[count][0] = j;
                    burstCells[count][1] = i;
                    count++;
                }
            }
            
            if (valid > 0) {
                // Bottom-up, each empty cell takes the nearest bubble above it, which then targets
                // the lower row; e.g. clearing rows 7 and 8 moves row 6 down by (8-6)*30 = 60 px.
                // The empties end up at the top for the refill.
                for (int i = rows - 1; i >= 0; i--) {
                    if (bubbles[i][j] == null) {
                        int k = i - 1;
                        while (bubbles[i][j] == null && k >= 0) {
                            if (bubbles[k][j] != null) {
                                bubbles[i][j] = bubbles[k][j];
                                bubbles[k][j] = null;
                                bubbles[i][j].setTargetY(
                                        bubbles[i][j].getTargetY()
                                        + ((i - k) * cellHeight));
                            }
                            k--;
                        }
                    }
                }
                
                // A non-bomb clear that takes 4 or more cells out of one column queues a bomb in
                // the cursor's column; bomb blasts never earn one.
                if (type != 9) {                    
                    if (valid >= 4) {                        
                        bombColumn = cursorX;
                    }
                }
            }
        }
        // The next update starts filling the emptied cells.
        refilling = true;
    }

    /**
     * Every element is set to -1; a null array is ignored.
     */
    private static void InitFlagVar(int[][] vars, int var) {
        if (vars == null) {
            return;
        }
        for (int i = 0; i < vars.length; i++) {
            for (int j = 0; j < vars[i].length; j++) {
                vars[i][j] = -1;
            }
        }
    }

    /**
     * Draws by gameState, then the banner on top. Bubble motion and burst frames advance here, so
     * falls and refills only progress while this runs.
     */
    public final void render(Graphics g) {
        if (justStarted) {            
            return;
        }
        switch (gameState) {
            case CONFIRM:
                Drawbubbles(g);
                // Pointer devices show no keypad cursor.
                if (!GameCanvas.hasPointer) {
                    // The blinking cursor frame is widened by colorsD.length-1 on each side, and
                    // hidden while a chain is being built.
                    int inset = GameCanvas.colorsD.length - 1;
                    if (!chaining) {
                        GameCanvas.drawBlink(g,
                                boardX + (cursorX * cellWidth) - inset,
                                boardY + (cursorY * cellHeight) - inset,
                                cellWidth + (inset << 1),
                                cellHeight + (inset << 1), GameCanvas.colorsD);
                    }
                }
                drawPopups(g);
                // The timer bar shows only in hard mode; otherwise the score text is drawn.
                drawBars(g, true, true, mode != EASY);
                if (burstCells != null) {
                    drawBursts(g);
                }
                break;
            case GAMEOVER:
                Drawbubbles(g);
                drawPopups(g);
                drawBars(g, true, false, false);               
                if (burstCells != null) {
                    drawBursts(g);
                }
                // The result screen appears once the game-over banner is gone.
                if (message == null) {
                    if (mode != EASY) {                        
                        
                        TextRenderer.selectFont(2);
                        GameCanvas.font.drawText(g, GameCanvas.getText(
                                42), GameCanvas.centerX,
                                GameCanvas.centerY
                                - TextRenderer.fontHeight(),
                                Graphics.HCENTER);
                        
                        
                        TextRenderer.selectFont(3);
                        
                        // Formats seconds as m:ss, e.g. 125 gives 2:05 and 45 gives 0:45.
                        int s = time;
                        int m = 0;
                        m = time / 60;
                        if (m > 0) {
                            s = time % 60;
                        }
                        
                        GameCanvas.font.drawText(g, "" + m + ":"
                                + (s < 10 ? "0" + s : "" + s),
                                GameCanvas.centerX, GameCanvas.centerY,
                                Graphics.HCENTER);
                    } else {
                        
                        TextRenderer.selectFont(2);
                        GameCanvas.font.drawText(g, GameCanvas.getText(
                                43), GameCanvas.centerX,
                                GameCanvas.centerY
                                - TextRenderer.fontHeight(),
                                Graphics.HCENTER);
                        
                        
                        TextRenderer.selectFont(3);
                        
                        GameCanvas.font.drawText(g, "" + currentScore,
                                GameCanvas.centerX, GameCanvas.centerY,
                                Graphics.HCENTER);                       
                    }
                }
                break;
            case SELECT:
                Drawbubbles(g);
                break;
        }
        if (message != null) {
            int curColor = 0xf58020;
            int text_color = 0xffc91e;
            int line_color = 0x80e3;
            // First banner frame: records when the slide began; the centre hold measures 2000 ms
            // from here.
            if (messageX == GameCanvas.screenWidth) {
                GameCanvas.frameTimeMs = GameCanvas.frameTime;
            }
            // Enter: 15 px per frame toward the centre, clamped there, while the band grows by 15
            // to 60 in four frames.
            if (messageX > GameCanvas.centerX) {
                
                messageX -= 15;
                if (messageX < GameCanvas.centerX) {
                    messageX = GameCanvas.centerX;
                }
                
                if (bandHeight < 60) {
                    bandHeight += 15;
                }
            } else if (messageX == GameCanvas.centerX) {
                // Holds at the centre until 2000 ms after entry began; the 5 px nudge moves it
                // past centre into the exit branch.
                if (GameCanvas.frameTime - GameCanvas.frameTimeMs > 2000) {
                    messageX -= 5;
                }
                
                if (bandHeight < 60) {
                    bandHeight += 15;
                }
            } else {
                
                // Exit: slides on left 15 px per frame while the band shrinks 10 per frame; once
                // it is 0 the banner is cleared and font 3 restored.
                messageX -= 15;
                if (bandHeight <= 0) {
                    message = null;
                    TextRenderer.selectFont(3);
                    return;
                }
                
                bandHeight -= 10;
            }
            // The band is bandHeight px tall, centred on centerY. The text colour fills it inset 2 px
            // top and bottom.
            int dymY = GameCanvas.centerY - (bandHeight >> 1);
            
            // The outer colour fills the band and the inner colour refills it 2 px in from top and
            // bottom, leaving a 2 px stripe on each edge.
            g.setClip(0, dymY, GameCanvas.screenWidth, bandHeight);
            g.setColor(line_color);
            g.fillRect(0, dymY, GameCanvas.screenWidth, bandHeight);
            if (bandHeight > 4) {
                g.setColor(text_color);
                
                g.setClip(0, dymY + 2, GameCanvas.screenWidth, bandHeight - 4);
                g.fillRect(0, dymY, GameCanvas.screenWidth, bandHeight);
                // The circles and text are clipped to the inner band, so they appear only inside
                // it.
                GameCanvas.drawCircles(g, text_color, curColor,
                        GameCanvas.centerX - 120, GameCanvas.centerY - 120,
                        240, GameCanvas.ringWidth);
                
                GameCanvas.font.drawText(g, message, messageX,
                        GameCanvas.centerY - TextRenderer.halfFontHeight(),
                        Graphics.HCENTER);
            }
        }
    }

    /**
     * Region 4 always draws at (10, 300); bBack adds region 0 at (165, 300) and then either the
     * timer bar or the score.
     */
    private void drawBars(Graphics graphics, boolean bTitle, boolean bBack, boolean timed) {
        drawHudRegion(graphics, 4, 10, 300);  
        if (bBack) {
            drawHudRegion(graphics, 0, 165, 300);                

            if (timed) {
                // The clip width is currentScoreShown, so the bar is as many px wide as the score,
                // at most 60; it switches to region 2 above 30.
                graphics.setClip(165, 300, currentScoreShown, SpriteData.regions[0][3]);
                if (currentScoreShown <= 30) {
                    drawHudRegion(graphics, 1, 165, 300);                                        
                } else {
                    drawHudRegion(graphics, 2, 165, 300);                    
                }
                // The clip is restored first so region 3 at (150, 296) isn't cut by the bar's
                // clip.
                graphics.setClip(0, 0, GameCanvas.screenWidth,
                        GameCanvas.screenHeight);
                drawHudRegion(graphics, 3, 150, 296);
            } else {
                // Region 0 is drawn with its mirrored copy, making it twice its width, so 165 +
                // width is its centre.
                GameCanvas.font.drawText(graphics, "" + currentScore, 165 + SpriteData.regions[0][2],
                        300 + GameCanvas.font.verticalCenter(SpriteData.regions[0][3]), Graphics.HCENTER);
            }
        }
    }

    /**
     * Each call also advances every bubble's animation via update, passing true for the cursor
     * cell; a chain highlight is drawn under flagged cells.
     */
    private static void Drawbubbles(Graphics g) {
        for (int i = 0; i < bubbles.length; i++) {
            for (int j = 0; j < bubbles[i].length; j++) {
                if (bubbleFlags[i][j] > 0) {
                    drawHudRegion(g, 5, boardX + j * cellWidth + 2, boardY + i * cellHeight);
                }
                if (bubbles[i][j] != null) {
                    boolean bHover = cursorY == i && cursorX == j;
                    bubbles[i][j].update(bHover);
                    bubbles[i][j].paint(g);
                }
            }
        }
    }
   
    /**
     * Popups rise 3 px per frame and sway between offsets -10 and 10 by one px a frame; a popup is
     * freed once it is higher above the top than its image height.
     */
    private void drawPopups(Graphics graphics) {
        for (int j = 0; j < scorePopups.length; j++) {
            if (scorePopups[j][2] > 0) {
                graphics.drawImage(popupImage, scorePopups[j][0]
                        + scorePopups[j][3], scorePopups[j][1], 0);
                GameCanvas.font.drawText(graphics, ("+" + scorePopups[j][2]),
                        scorePopups[j][0] + scorePopups[j][3]
                        + (popupWidth >> 1), scorePopups[j][1]
                        + (popupHeight >> 2), Graphics.HCENTER);

                if (scorePopups[j][1] < -popupImage.getHeight()) {
                    scorePopups[j][0] = -1;
                    scorePopups[j][1] = -1;
                    scorePopups[j][2] = -1;
                } else {                    
                    // Direction 1 moves right until the offset passes 10, then -1 moves left until
                    // it passes -10.
                    if (scorePopups[j][4] > 0) {
                        scorePopups[j][3]++;
                        if (scorePopups[j][3] > 10) {
                            scorePopups[j][4] = -1;
                        }
                    } else if (scorePopups[j][4] < 0) {
                        scorePopups[j][3]--;
                        if (scorePopups[j][3] < -10) {
                            scorePopups[j][4] = 1;
                        }
                    }                   
                    scorePopups[j][1] -= 3;
                }
            }
        }
    }

    /**
     * All burst cells share one sprite, so every burst shows the same frame.
     */
    private void drawBursts(Graphics graphics) {
        for (int j = 0; j < burstCells.length; j++) {
            burstAnimation.setX(boardX + burstCells[j][0] * cellWidth + 2);
            burstAnimation.setY(boardY + burstCells[j][1] * cellHeight);
            burstAnimation.draw(graphics);
        }
        // One shared sprite draws every burst and advances once per frame. Clearing burstCells ends
        // the bursts.
        burstAnimation.advance();
        if (burstAnimation.isFinished()) {
            burstCells = null;
        }
    }

    /**
     * Releases each bubble and clears the sprite pool, then nulls the shared static grid and
     * assets; the layout statics keep their values.
     */
    public final void dispose() {
        bubbleFlags = null;
        if (bubbles != null) {
            for (int i = 0; i < bubbles.length; i++) {
                for (int j = 0; j < bubbles[i].length; j++) {
                    if (bubbles[i][j] != null) {
                        bubbles[i][j].release();
                    }
                    bubbles[i][j] = null;
                }
            }
        }
        bubbles = null;
        Sprite.clearPool();
        Bubble.imageLoaded = null;
        scorePopups = null;
        popupImage = null;
        burstCells = null;
        burstAnimation = null;
        hudImage = null;
        message = null;
    }

    /**
     * Requires the grid from a constructed Board, since it loads each bubble's image; it also
     * loads the burst sprite, HUD and popup images and caches the popup size.
     */
    static void loadAssets() {
        for (int i = 0; i < bubbles.length; i++) {
            for (int j = 0; j < bubbles[i].length; j++) {
                if (bubbles[i][j] != null) {
                    bubbles[i][j].loadImage();
                }
            }
        }
        burstAnimation = new Sprite(Res.PATH_ID_EXPLOSION, ImageNames.names[Res.PATH_ID_EXPLOSION] + ".png", ImageNames.names[Res.PATH_ID_EXPLOSION] + ".anu", -1, -1, ImageNames.nameCount);
        burstAnimation.reset();
        hudImage = GameCanvas.loadImage(ImageNames.names[Res.PATH_ID_HUD] + ".png");
        popupImage = GameCanvas.loadImage(ImageNames.names[Res.PATH_ID_BUBLE] + ".png");
        popupWidth = popupImage.getWidth();
        popupHeight = popupImage.getHeight();
    }

    /**
     * Draws a region, then, except for region 3, a horizontally mirrored copy right after it
     * (transform 2 is the mirror), so the shape is twice the region width.
     */
    private static void drawHudRegion(Graphics g, int reg, int x, int y) {
        g.drawRegion(hudImage, SpriteData.regions[reg][0],
                SpriteData.regions[reg][1], SpriteData.regions[reg][2],
                SpriteData.regions[reg][3], 0, x, y, 0);
        if (reg != 3) {
            g.drawRegion(hudImage, SpriteData.regions[reg][0],
                    SpriteData.regions[reg][1], SpriteData.regions[reg][2],
                    SpriteData.regions[reg][3], 2, x
                    + SpriteData.regions[reg][2], y, 0);
        }
    }

    /**
     * Starts the banner off the right edge with no band; render animates it in and out and clears
     * it.
     */
    private void showMessage(int text) {
        message = GameCanvas.textBundle.getString(text);
        TextRenderer.selectFont(2);
        messageX = GameCanvas.screenWidth;
        bandHeight = 0;
    }
}
