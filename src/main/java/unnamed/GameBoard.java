/*
 * Runs a tile-chaining puzzle board: a grid of Tile objects, plus a parallel marks grid that
 * records which cells the current move has picked. update(keys) drives a state machine each frame:
 * state 0 resets and waits for the opening drop, state 1 handles play, and state 2 shows the
 * result and waits for a key. In state 1 the player moves a wrapping cursor, selects a tile and
 * steers a chain through matching neighbours; chains of three or more are removed, columns
 * collapse, and spawnTile refills one empty cell per frame before a deadlock scan can end the
 * game. Grid, geometry, cursor and images are static, so only one board exists at a time. The
 * constructor must run before loadAssets, which walks the tiles, and dispose clears all of it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameBoard
{

  private static int offsetX;
  private static int offsetY;
  private static int pixelWidth;
  private static int pixelHeight;
  private static int rowCount;
  private static int colCount;
  private static int cellSize;
  /**
   * Horizontal spacing between columns is cellSize plus 2, while rows are spaced by cellSize
   * alone.
   */
  private static int cellStride;
  public int mode;
  public boolean needInit;
  /**
   * 0 while the board drops in or is reset, 1 while playing, 2 once the game has ended.
   */
  public int state;
  private int elapsedSeconds;
  private long lastTickTime;
  /**
   * Score in mode 0; in mode 1 a countdown that starts at 60, loses 1 per second and is topped up
   * by clears.
   */
  private int points;
  /**
   * Lags behind points by at most one step per frame, so the HUD bar and number climb gradually.
   */
  private int displayedPoints;
  public static int cursorCol;
  public static int cursorRow;
  private static Tile[][] tiles;
  /**
   * -1 for an unpicked cell and 1 for a cell in the current chain or blast; cells above 0 get a
   * highlight behind the tile.
   */
  private static int[][] marks;
  private int baseKind;
  private int maxKind;
  /**
   * Number of wildcard (kind 8) tiles on the board; spawnTile creates no new ones while it is 4 or
   * more.
   */
  private int specialCount;
  private boolean checkDeadlock;
  private boolean selecting;
  private int matchSize;
  private long lastMoveTime;
  /**
   * Kind being chained: 8 until the chain reaches its first real tile, and 9 when a blast tile was
   * picked.
   */
  private int selectedKind;
  private boolean needRefill;
  /**
   * Column that gets a kind-9 tile on the next refill, or -1 for none.
   */
  private int bonusCol;
  /**
   * Tiles spawned so far per column in the current refill, used to stack new tiles higher above
   * the board.
   */
  private int[] fillCounts;
  public String message;
  public int messageX;
  public int messageHeight;
  private static Image tileSheet;
  private static AnimatedSprite effectAnim;
  /**
   * (col, row) pairs of the last removed cells, where the effect animation plays; null when no
   * effect is running.
   */
  private int[][] clearedCells;
  private static Image plusIcon;
  private static int iconWidth;
  private static int iconHeight;
  /**
   * Three popup slots of five ints each: x, y, points shown, horizontal wobble offset and wobble
   * direction.
   */
  private int[][] popups;
  private int popupIndex;

  public GameBoard(int mode, int offX, int offY, int rows, int cols, int size)
  {
    this.mode = mode;
    offsetX = offX;
    offsetY = offY;
    rowCount = rows;
    colCount = cols;
    cellSize = size;
    cellStride = size + 2;
    // initTiles reads offsetX, offsetY, cellSize and cellStride, so those must be set before this
    // call.
    initTiles();
    needInit = true;
    state = 0;
    pixelWidth = colCount * cellStride;
    pixelHeight = rowCount * cellSize;
    popups = new int[3][5];
    // Filling with -1 keeps empty slots hidden, because drawPopups only draws a slot whose points
    // entry is above 0.
    fillArray(popups, -1);
    popupIndex = 0;
    state = 0;
  }

  public static int getOffsetX()
  {
    return offsetX;
  }

  public static int getOffsetY()
  {
    return offsetY;
  }

  public static int getPixelWidth()
  {
    return pixelWidth;
  }

  public static int getPixelHeight()
  {
    return pixelHeight;
  }

  /**
   * Builds a full grid and starts each tile above the board by its distance from the bottom row.
   * With 8 rows, row 0 starts at -8*cellSize and row 7 at -cellSize; moveTo then gives each tile
   * its resting y.
   */
  private void initTiles()
  {
    tiles = new Tile[rowCount][colCount];
    marks = new int[rowCount][colCount];
    fillArray(marks, -1);
    baseKind = 0;
    maxKind = 3;
    // Ten entries, one per tile kind index from 0 to 9, read by spawnTile.
    Tile.poppedColors = new int[10];
    for (int i = 0; i < tiles.length; i++)
    {
      for (int j = 0; j < tiles[i].length; j++)
      {
        tiles[i][j] = new Tile(baseKind, maxKind, offsetX + j * cellStride + 1, -((tiles.length - i) * cellSize));
        tiles[i][j].moveTo(offsetY + i * cellSize);
      }
    }
  }

  /**
   * Runs on the first state-0 update after construction; clearing needInit sends later updates to
   * the wait-for-drop branch.
   */
  private void resetGame()
  {
    baseKind = 0;
    maxKind = 3;
    cursorCol = 0;
    cursorRow = 0;
    selecting = false;
    matchSize = 0;
    clearedCells = (int[][])null;
    needRefill = false;
    bonusCol = -1;
    fillCounts = new int[colCount];
    elapsedSeconds = 0;
    lastTickTime = GameCanvas.currentTime;
    needInit = false;
    checkDeadlock = false;
    state = 0;
    // Mode 1 starts with a full 60-point countdown, which is also the cap removeMatched keeps.
    points = mode == 0 ? 0 : 60;
    displayedPoints = points;
    showMessage(32);
    GameCanvas.sound.play((byte)1, false);
  }

  /**
   * Adds a second only once more than 1000 ms have passed since the last tick. Each tick restarts
   * from the current time, so any lateness is not carried over.
   */
  private void updateTimer()
  {
    if (GameCanvas.currentTime - lastTickTime > 1000L)
    {
      elapsedSeconds += 1;
      lastTickTime = GameCanvas.currentTime;
      updateTier();
      if (mode == 1)
      {
        points -= 1;
        // displayedPoints drops together with points so the countdown bar does not lag when it
        // shrinks.
        displayedPoints -= 1;
        // The game ends only when the countdown goes below zero, one second after it reaches 0.
        if (points < 0)
        {
          showMessage(33);
          state = 2;
          GameCanvas.sound.stop();
          GameCanvas.sound.play((byte)2, false);
          clearMarks();
        }
        if (points < 11) {
          GameCanvas.vibrate(200);
        }
      }
    }
    if (displayedPoints < points) {
      displayedPoints += 1;
    }
  }

  /**
   * Widens the range of kinds new tiles draw from as play time passes. Exact equality works
   * because elapsedSeconds rises by one per tick, so each threshold fires once.
   */
  private void updateTier()
  {
    switch (elapsedSeconds)
    {
    case 50: 
      maxKind = 4;
      break;
    case 150: 
      maxKind = 5;
      break;
    case 270: 
      maxKind = 6;
      break;
    case 400: 
      maxKind = 7;
    }
  }

  public final void update(int keys)
  {
    switch (state)
    {
    case 0: 
      if (needInit) {
        resetGame();
      } else {
        // The top-left tile starts highest, and its coming to rest is taken as the signal that the
        // opening drop is over.
        if (tiles[0][0].atRest) {
          state = 1;
        }
        Loader.load(1);
      }
      break;
    case 1: 
      handleKeys(keys);
      break;
    case 2: 
      if (message == null) {
        // Keys are read only after the end banner has slid off, so the player first sees the
        // result.
        if ((keys & 0xC010) > 0) {
          // Mode 0 reports its score; mode 1 reports how long the player survived.
          GameCanvas.result = mode == 0 ? points : elapsedSeconds;
          GameCanvas.resultPending = true;
          GameCanvas.nextScreen = 1;
          // After dispose the static grid and images are null, so a new GameBoard and a loadAssets
          // call are needed before this board code runs again.
          dispose();
        }
      }
      break;
    }
  }

  private void handleKeys(int keys)
  {
    int time;

    // The exit mask is checked before the timer, so asking to exit does not use up a second of
    // play.
    if ((keys & 0x8000) > 0)
    {
      GameCanvas.exitRequested = true;
      return;
    }

    updateTimer();
    // Set only when spawnTile finds no empty cell, so the scan always sees a full grid.
    if (checkDeadlock)
    {
      if (isDeadlocked())
      {
        state = 2;
        clearMarks();
        showMessage(34);
        GameCanvas.sound.stop();
        GameCanvas.sound.play((byte)2, false);
      }
      checkDeadlock = false;
    }
    if (selecting)
    {
      // A blast tile needs no steering. Every other kind follows direction keys until the chain
      // ends.
      if (selectedKind != 9)
      {
        moveSelection(keys);
      }
      else
      {
        // Marks the blast area, counts every marked cell as the match size, and removes them all
        // in the same frame.
        markConnected(cursorRow, cursorCol);
        matchSize = 0;
        for (time = 0; time < rowCount; time = time + 1)
        {
          for (int deadlock = 0; deadlock < colCount; deadlock = deadlock + 1) {
            if (marks[time][deadlock] > -1) {
              matchSize += 1;
            }
          }
        }
        GameCanvas.sound.play((byte)5, false);
        GameCanvas.vibrate(400);
        removeMatched();

        selecting = false;
      }

    }
    else if ((keys & 0x1002) > 0)
    {
      cursorRow -= 1;
      if (cursorRow < 0) {
        cursorRow = (tiles.length - 1);
      }
    }
    else
    {
      if ((keys & 0x2080) > 0)
      {
        cursorRow += 1;
        if (cursorRow >= rowCount) {
          cursorRow = 0;
        }
      } else {
        if ((keys & 0x408) > 0)
        {
          cursorCol -= 1;
          if (cursorCol < 0) {
            cursorCol = (colCount - 1);
          }
        } else {
          if ((keys & 0x820) > 0)
          {
            cursorCol += 1;
            if (cursorCol >= colCount) {
              cursorCol = 0;
            }
          } else if (((keys & 0x4010) > 0) && 
            (tiles[cursorRow][cursorCol] != null))
            selectTile();
        }
      }
    }
    // Refilling runs alongside normal input, one cell per frame, until spawnTile reports a full
    // board.
    if (needRefill) {
      spawnTile();
    }
  }

  /**
   * A tile still falling cannot start a chain. The picked tile counts as the first link.
   */
  private void selectTile()
  {
    if (!tiles[cursorRow][cursorCol].atRest) {
      return;
    }
    selecting = true;
    matchSize = 1;
    selectedKind = tiles[cursorRow][cursorCol].getColorIndex();
    marks[cursorRow][cursorCol] = 1;
    markMoveTime();
  }

  private void markMoveTime()
  {
    lastMoveTime = GameCanvas.currentTime;
  }

  /**
   * Moves the cursor one cell and tries to extend the chain there. Stepping off an edge wraps the
   * cursor but counts as a failed step. The chain ends on the confirm mask, after more than 1000
   * ms with no successful step, or on any failed step; it is removed only when it holds three or
   * more tiles and the last step succeeded, and otherwise every link is reset.
   */
  private void moveSelection(int keys)
  {
    boolean moved = true;

    if ((keys & 0x1002) > 0)
    {
      cursorRow -= 1;
      if (cursorRow < 0)
      {
        cursorRow = (tiles.length - 1);
        moved = false;
      }
      else
      {
        moved = trySwap(0);
      }
    }
    else if ((keys & 0x2080) > 0)
    {
      cursorRow += 1;
      if (cursorRow >= rowCount)
      {
        cursorRow = 0;
        moved = false;
      }
      else
      {
        moved = trySwap(1);
      }
    }
    else if ((keys & 0x408) > 0)
    {
      cursorCol -= 1;
      if (cursorCol < 0)
      {
        cursorCol = (tiles[0].length - 1);
        moved = false;
      }
      else
      {
        moved = trySwap(2);
      }
    }
    else if ((keys & 0x820) > 0)
    {
      cursorCol += 1;
      if (cursorCol >= colCount)
      {
        cursorCol = 0;
        moved = false;
      }
      else {
        moved = trySwap(3);
      }
    }
    // If no key was pressed, moved stays true, so an idle chain of three or more is removed once
    // the 1000 ms timeout passes.
    if (((keys & 0x4010) > 0) || (GameCanvas.currentTime - lastMoveTime > 1000L) || (!moved))
    {
      selecting = false;
      if ((isLargeMatch()) && (moved))
      {
        removeMatched();
        GameCanvas.sound.play((byte)4, false);
        GameCanvas.vibrate(200);
      }
      else
      {
        clearMarks();
        GameCanvas.sound.play((byte)3, false);
        GameCanvas.vibrate(50);
      }
    }
  }

  /**
   * Extends the chain into the cursor cell, arriving from the given direction (0 up, 1 down, 2
   * left, 3 right). The cell must hold a resting tile not already in the chain, so stepping back
   * onto the chain fails. The previous and new tiles each get a direction flag, and matchSize
   * grows only when the new tile accepts its flag.
   */
  private boolean trySwap(int direction)
  {
    boolean ok = true;

    if ((tiles[cursorRow][cursorCol] != null) && (tiles[cursorRow][cursorCol].atRest) && (marks[cursorRow][cursorCol] != 1))
    {
      // a wildcard selection (8) takes on the kind of the first real tile it reaches
      if (selectedKind == 8)
      {
        int gemKind = tiles[cursorRow][cursorCol].colorIndex;
        if (gemKind == 9) {
          return false;
        }
        selectedKind = gemKind;
      } else if ((tiles[cursorRow][cursorCol].colorIndex != 8) && (tiles[cursorRow][cursorCol].colorIndex != selectedKind))
      {
        return false;
      }

      tiles[cursorRow][cursorCol].getColorIndex();
      // The mark is set before the flag check, so a refused step leaves it marked; moveSelection
      // then clears it, because the step returns false.
      marks[cursorRow][cursorCol] = 1;
      switch (direction)
      {
      // The cursor has already moved, so the tile the chain came from sits one row below for an
      // upward step and one row above for a downward step.
      case 0: 
        tiles[cursorRow + 1][cursorCol].addDirection(1);
        ok = tiles[cursorRow][cursorCol].addDirection(2);
        break;
      case 1: 
        tiles[cursorRow - 1][cursorCol].addDirection(2);
        ok = tiles[cursorRow][cursorCol].addDirection(1);
        break;
      // For a rightward step the previous tile is one column to the left, and for a leftward step
      // one column to the right.
      case 3: 
        tiles[cursorRow][cursorCol - 1].addDirection(8);
        ok = tiles[cursorRow][cursorCol].addDirection(4);
        break;
      case 2: 
        tiles[cursorRow][cursorCol + 1].addDirection(4);
        ok = tiles[cursorRow][cursorCol].addDirection(8);
      }

      if (ok)
      {
        matchSize += 1;
        markMoveTime();
      }
      return ok;
    }
    return false;
  }

  /**
   * Marks a blast area of 13 cells: the centre, two cells in each straight direction and the four
   * diagonal neighbours, clipped to the board. Marking the centre first stops a neighbouring blast
   * tile from re-entering this one.
   */
  private void markConnected(int row, int col)
  {
    marks[row][col] = 1;
    if (col - 1 >= 0) {
      markTile(row, col - 1);
    }
    if (col - 2 >= 0) {
      markTile(row, col - 2);
    }
    if (col + 1 < colCount) {
      markTile(row, col + 1);
    }
    if (col + 2 < colCount) {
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
    if ((row - 1 >= 0) && (col - 1 >= 0)) {
      markTile(row - 1, col - 1);
    }
    if ((row + 1 < rowCount) && (col + 1 < colCount)) {
      markTile(row + 1, col + 1);
    }
    if ((row + 1 < rowCount) && (col - 1 >= 0)) {
      markTile(row + 1, col - 1);
    }
    if ((row - 1 >= 0) && (col + 1 < colCount))
      markTile(row - 1, col + 1);
  }

  /**
   * Adds one cell to a blast. An unmarked kind-9 tile sets off its own blast, so blast tiles
   * chain. The marks check lets each blast tile expand only once, which bounds the recursion.
   */
  private void markTile(int row, int col)
  {
    // An empty cell (still to be refilled) or a tile not yet at rest is left out of the blast.
    if (tiles[row][col] == null || !tiles[row][col].atRest) return;

    if ((tiles[row][col] != null) && (tiles[row][col].colorIndex == 9) && (marks[row][col] == -1)) {
      markConnected(row, col);
    } else {
      marks[row][col] = 1;
    }
  }

  /**
   * A chain needs at least three tiles to be removed.
   */
  private boolean isLargeMatch()
  {
    if (matchSize >= 3) {
      return true;
    }
    return false;
  }

  /**
   * Cancels a chain or blast by resetting each marked tile and unmarking its cell; empty cells are
   * only unmarked.
   */
  private static void clearMarks()
  {
    for (int i = 0; i < rowCount; i++)
    {
      for (int j = 0; j < colCount; j++)
      {
        if (marks[i][j] == 1)
        {
          if (tiles[i][j] != null) {
            tiles[i][j].reset();
          }
          marks[i][j] = -1;
        }
      }
    }
  }

  /**
   * Scores and removes every marked cell, then collapses each touched column. clearedCells is
   * sized by matchSize, so matchSize must equal the number of marked cells. Mode 0 chains score
   * (n-2)*n, so 3 tiles give 3 and 5 give 15. Mode 1 chains score (n-1)*(n/2) with integer
   * division, so 4 give 6 and 5 give 8, capped so the countdown stays at or below 60.
   */
  private void removeMatched()
  {
    clearedCells = new int[matchSize][2];
    int index = 0;

    if (matchSize > 15) {
      effectAnim.play(1);
    }
    // This local score shadows the field; this.points is the running total.
    int points = 0;

    if (selectedKind == 9)
    {
      points = matchSize;
      effectAnim.play(1);
    } else {
      if (mode == 0)
      {
        points = (matchSize - 2) * matchSize;
      }
      else
      {
        points = (matchSize - 1) * (matchSize / 2);
        if (points + this.points >= 60) {
          // Example: with 55 already held and a 5-tile chain worth 8, only 5 is added, leaving
          // exactly 60.
          points = 60 - this.points;
        }
      }
      effectAnim.play(0);
    }
    this.points += points;

    // The popup goes into the next slot in turn, replacing the oldest popup when all three are in
    // use.
    popups[popupIndex][0] = (offsetX + cursorCol * cellStride);
    popups[popupIndex][1] = (offsetY + cursorRow * cellSize);
    popups[popupIndex][2] = points;
    popupIndex++;
    if (popupIndex >= popups.length) {
      popupIndex = 0;
    }
    for (int col = 0; col < colCount; col++)
    {
      int counter = 0;
      for (int row = 0; row < rowCount; row++)
      {
        if (marks[row][col] == 1)
        {
          marks[row][col] = -1;

          // Removing a wildcard frees room for spawnTile to create another.
          if (tiles[row][col].colorIndex == 8) {
            specialCount -= 1;
          }
          tiles[row][col].release();
          tiles[row][col] = null;
          counter++;
          clearedCells[index][0] = col;
          clearedCells[index][1] = row;
          index++;
        }
      }
      if (counter > 0)
      {
        dropColumn(col);
        // A chain that removed four or more tiles from one column earns a blast tile in the
        // cursor's column. Blasts never earn one.
        if ((selectedKind != 9) && 
          (counter >= 4)) {
          bonusCol = cursorCol;
        }
      }
    }
    needRefill = true;
  }

  /**
   * Pulls tiles down into empty cells, scanning from the bottom. Each empty cell takes the nearest
   * tile above it, and that tile's target moves down by the rows it fell; a tile at row 2 falling
   * into row 5 gets its target raised by 3*cellSize. Empty cells left at the top are for
   * spawnTile.
   */
  private static void dropColumn(int col)
  {
    for (int row = rowCount - 1; row >= 0; row--)
    {
      if (tiles[row][col] == null)
      {
        for (int checkRow = row - 1; 
          (tiles[row][col] == null) && (checkRow >= 0); checkRow--)
        {
          if (tiles[checkRow][col] != null)
          {
            tiles[row][col] = tiles[checkRow][col];
            tiles[checkRow][col] = null;
            tiles[row][col].moveTo(tiles[row][col].targetY + (row - checkRow) * cellSize);
          }
        }
      }
    }
  }

  // fills one empty cell per call, bottom row first; a full board triggers the deadlock check
  private void spawnTile()
  {
    // Every new tile starts at least four cells above the board. The local name shadows the static
    // board origin, which is why the target below uses this.offsetY.
    int offsetY = cellSize * 4;

    for (int row = tiles.length - 1; row >= 0; row--)
    {
      for (int col = 0; col < tiles[row].length; col++)
      {
        if (tiles[row][col] == null)
        {
          fillCounts[col] += 1;
          if (bonusCol == col)
          {
            // Example: the third tile spawned in a column during one refill starts at -(3*cellSize
            // + 4*cellSize), above the two spawned before it.
            tiles[row][col] = new Tile(9, offsetX + col * cellStride + 1, -(fillCounts[col] * cellSize + offsetY));
            bonusCol = -1;
          } else if ((specialCount < 4) && (GameCanvas.randomRange(0, maxKind) == 1))
          {
            tiles[row][col] = new Tile(8, offsetX + col * cellStride + 1, -(fillCounts[col] * cellSize + offsetY));
            specialCount += 1;
          } else {
            tiles[row][col] = new Tile(baseKind, maxKind, offsetX + col * cellStride + 1, -(fillCounts[col] * cellSize + offsetY));
          }
          tiles[row][col].moveTo(this.offsetY + row * cellSize);
          // pop() is called on a new tile whenever its kind's poppedColors entry is below 1.
          if (Tile.poppedColors[tiles[row][col].colorIndex] < 1) {
            tiles[row][col].pop();
          }
          needRefill = true;
          return;
        }
      }
    }
    // The board is full, so per-column spawn heights restart and the deadlock scan is armed for
    // the next frame.
    fillCounts = new int[colCount];
    needRefill = false;
    checkDeadlock = true;
  }

  /**
   * Fills a rectangular or ragged int grid with one value; a null grid is left alone.
   */
  private static void fillArray(int[][] array, int value)
  {
    if (array == null) {
      return;
    }
    for (int row = 0; row < array.length; row++) {
      for (int col = 0; col < array[row].length; col++) {
        array[row][col] = value;
      }
    }
  }

  public final void render(Graphics g)
  {
    // Nothing is drawn until resetGame has run on the first update.
    if (needInit) return;
    switch (state)
    {
    case 0: 
      drawTiles(g);
      break;
    case 1: 
      drawTiles(g);
      drawCursor(g);
      drawPopups(g);

      // Mode 0 shows the score as a number; other modes show it as a bar.
      drawHud(g, true, true, this.mode != 0);

      if (clearedCells != null) {
        drawEffects(g);
      }
      break;
    case 2: 
      drawTiles(g);
      drawPopups(g);

      drawHud(g, true, false, false);

      if (clearedCells != null) {
        drawEffects(g);
      }
      if (message == null)
      {
        // Once the banner has gone, mode 0 shows the final score and other modes show the survival
        // time as m:ss; 125 seconds reads 2:05.
        if (mode == 0)
        {
          FontManager.useFont(2);
          GameCanvas.textFont.drawTextAt(g, GameCanvas.getText(40), GameCanvas.centerX, GameCanvas.centerY - FontManager.getHeight(), 1);

          FontManager.useFont(3);
          GameCanvas.textFont.drawTextAt(g, "" + points, GameCanvas.centerX, GameCanvas.centerY, 1);
        } else {
          FontManager.useFont(2);
          GameCanvas.textFont.drawTextAt(g, GameCanvas.getText(39), GameCanvas.centerX, GameCanvas.centerY - FontManager.getHeight(), 1);

          FontManager.useFont(3);
          int minutes = elapsedSeconds / 60;
          GameCanvas.textFont.drawTextAt(g, minutes + ":" + (elapsedSeconds % 60 < 10 ? "0" + elapsedSeconds % 60 : "" + elapsedSeconds % 60), GameCanvas.centerX, GameCanvas.centerY, 1);
        }
      }
    }

    // The banner is drawn last so it sits above the board in every state.
    if (message != null)
      drawBanner(g, 32995, 16763166, 16089120);
  }

  private void drawHud(Graphics g, boolean drawTimer, boolean drawScore, boolean drawStar)
  {
    if (drawTimer) {
      drawIcon(g, 4, 5, 114);
    }
    if (drawScore) {
      drawIcon(g, 0, 65, 115);

      if (drawStar)
      {
        // The clip reveals displayedPoints pixels of the bar, so a countdown of 45 shows 45
        // pixels. At 30 or less the bar uses icon 1 instead of icon 2.
        g.setClip(65, 115, displayedPoints, SpriteRegions.regions[0][3]);
        if (displayedPoints <= 30) {
          drawIcon(g, 1, 65, 115);
        } else {
          drawIcon(g, 2, 65, 115);
        }
        // The clip is reset to the full screen before anything else is drawn.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        drawIcon(g, 3, 54, 110);
      }
      else {
        GameCanvas.textFont.drawTextAt(g, "" + points, 65 + SpriteRegions.regions[0][2], 115 + GameCanvas.textFont.centerOffset(SpriteRegions.regions[0][3]), 1);
      }
    }
  }

  /**
   * Draws each mark highlight before its tile so the tile covers it. Tiles also advance their
   * animation here, once per render, and are told whether the cursor is on them.
   */
  private static void drawTiles(Graphics g)
  {
    for (int row = 0; row < tiles.length; row++)
    {
      for (int col = 0; col < tiles[row].length; col++)
      {
        if (marks[row][col] > 0) {
          drawIcon(g, 5, offsetX + col * cellStride + 1, offsetY + row * cellSize);
        }
        if (tiles[row][col] != null)
        {
          boolean cursor = (cursorRow == row) && (cursorCol == col);
          tiles[row][col].update(cursor);
          tiles[row][col].paint(g);
        }
      }
    }
  }

  private void drawCursor(Graphics g)
  {
    // Widens the border by one pixel per border colour on each side of the cell.
    int alpha = GameCanvas.borderColors.length - 1;

    // The cursor border is hidden while a chain is being steered.
    if (selecting) return;

    GameCanvas.drawBorder(g, offsetX + cursorCol * cellStride - alpha, offsetY + cursorRow * cellSize - alpha, cellStride + (alpha << 1), cellSize + (alpha << 1), GameCanvas.borderColors);
  }

  /**
   * Each live popup rises 3 pixels per frame and swings its x offset between -10 and +10. It is
   * freed once it rises more than its icon's height above the top of the screen.
   */
  private void drawPopups(Graphics g)
  {
    for (int i = 0; i < popups.length; i++) {
      if (popups[i][2] > 0)
      {
        g.drawImage(plusIcon, popups[i][0] + popups[i][3], popups[i][1], 0);
        GameCanvas.textFont.drawTextAt(g, "+" + popups[i][2], popups[i][0] + popups[i][3] + (iconWidth >> 1), popups[i][1] + (iconHeight >> 2), 1);
        if (popups[i][1] < -plusIcon.getHeight())
        {
          popups[i][0] = -1;
          popups[i][1] = -1;
          popups[i][2] = -1;
        } else {
          if (popups[i][4] > 0)
          {
            popups[i][3] += 1;
            if (popups[i][3] > 10) {
              popups[i][4] = -1;
            }
          } else if (popups[i][4] < 0)
          {
            popups[i][3] -= 1;
            if (popups[i][3] < -10) {
              popups[i][4] = 1;
            }
          }
          popups[i][1] -= 3;
        }
      }
    }
  }

  /**
   * One shared animation is painted at every removed cell and advanced once per frame. When it
   * ends, the cell list is dropped so the effect stops.
   */
  private void drawEffects(Graphics g)
  {
    for (int i = 0; i < clearedCells.length; i++)
    {
      effectAnim.x = (offsetX + clearedCells[i][0] * cellStride + 1);
      effectAnim.y = (offsetY + clearedCells[i][1] * cellSize);
      effectAnim.paint(g);
    }
    effectAnim.update();
    if (effectAnim.ended)
      clearedCells = (int[][])null;
  }

  /**
   * Needs the tile grid built by the constructor, and must run before play because removeMatched,
   * drawIcon and drawPopups use the images and animation it creates.
   */
  public static void loadAssets()
  {
    for (int row = 0; row < tiles.length; row++)
    {
      for (int col = 0; col < tiles[row].length; col++)
      {
        if (tiles[row][col] != null) {
          tiles[row][col].pop();
        }
      }
    }
    effectAnim = new AnimatedSprite(11, Strings.spriteNames[11] + ".png", Strings.spriteNames[11] + ".anu", -1, -1, Strings.spriteCount);

    effectAnim.start();

    tileSheet = GameCanvas.loadImage(Strings.spriteNames[13] + ".png");
    plusIcon = GameCanvas.loadImage(Strings.spriteNames[12] + ".png");
    iconWidth = plusIcon.getWidth();
    iconHeight = plusIcon.getHeight();
  }

  // true when no tile has enough matching (or wildcard) neighbours left to form a chain
  private static boolean isDeadlocked()
  {
    for (int row = 0; row < rowCount; row++)
    {
      for (int col = 0; col < colCount; col++)
      {
        int kind = tiles[row][col].colorIndex;
        int counter = 0;
        if ((kind == 9) || (kind == 10)) return false;
        if (kind == 8)
        {
          // Each missing neighbour gets its own negative sentinel, so off-board sides never match
          // each other or a real kind.
          int upKind = -1;
          int downKind = -2;
          int leftKind = -3;
          int rightKind = -4;
          if (row - 1 >= 0)
          {
            if (tiles[row - 1][col].colorIndex == 8) return false;
            upKind = tiles[row - 1][col].colorIndex;
          }
          if (row + 1 < tiles.length)
          {
            if (tiles[row + 1][col].colorIndex == 8) return false;
            downKind = tiles[row + 1][col].colorIndex;
          }
          if (col - 1 >= 0)
          {
            if (tiles[row][col - 1].colorIndex == 8) return false;
            leftKind = tiles[row][col - 1].colorIndex;
          }
          if (col + 1 < tiles[row].length)
          {
            if (tiles[row][col + 1].colorIndex == 8) return false;
            rightKind = tiles[row][col + 1].colorIndex;
          }
          // A wildcard can still start a chain when any two of its neighbours share a kind, for
          // example a left and a right neighbour of kind 2.
          if ((upKind == downKind) || (upKind == leftKind) || (upKind == rightKind) || (downKind == leftKind) || (downKind == rightKind) || (leftKind == rightKind)) {
            return false;
          }
        }
        else
        {
          if ((row - 1 >= 0) && ((tiles[row - 1][col].colorIndex == kind) || (tiles[row - 1][col].colorIndex == 8))) {
            counter++;
          }
          if ((row + 1 < tiles.length) && ((tiles[row + 1][col].colorIndex == kind) || (tiles[row + 1][col].colorIndex == 8))) {
            counter++;
          }
          if ((col - 1 >= 0) && ((tiles[row][col - 1].colorIndex == kind) || (tiles[row][col - 1].colorIndex == 8))) {
            counter++;
          }
          if ((col + 1 < tiles[row].length) && ((tiles[row][col + 1].colorIndex == kind) || (tiles[row][col + 1].colorIndex == 8))) {
            counter++;
          }
          // Two matching or wildcard neighbours are enough; a kind-3 tile with one kind-3
          // neighbour and one wildcard neighbour still has a move.
          if (counter >= 2) {
            return false;
          }
        }
      }
    }
    return true;
  }

  /**
   * Draws a sprite-sheet region and, for every index except 3, a mirrored copy (transform 2 is
   * Sprite.TRANS_MIRROR) just to its right, doubling the icon's width.
   */
  private static void drawIcon(Graphics g, int index, int x, int y)
  {
    g.drawRegion(tileSheet, SpriteRegions.regions[index][0], SpriteRegions.regions[index][1], SpriteRegions.regions[index][2], SpriteRegions.regions[index][3], 0, x, y, 0);

    if (index != 3) {
      g.drawRegion(tileSheet, SpriteRegions.regions[index][0], SpriteRegions.regions[index][1], SpriteRegions.regions[index][2], SpriteRegions.regions[index][3], 2, x + SpriteRegions.regions[index][2], y, 0);
    }
  }

  /**
   * Starts a banner at the right edge of the screen with zero height; drawBanner animates it from
   * there.
   */
  private void showMessage(int stringIndex)
  {
    message = GameCanvas.strings.get(stringIndex);
    FontManager.useFont(2);
    messageX = GameCanvas.screenWidth;
    messageHeight = 0;
  }

  /**
   * Animates the banner in three phases. It slides left 15 px per frame while growing 15 px per
   * frame until at least 40 (0, 15, 30, 45). It then holds at the centre until 2000 ms after it
   * started. Finally it moves left and shrinks 10 px per frame until its height is no longer
   * positive, and then clears the message.
   */
  private void drawBanner(Graphics g, int fillColor, int borderColor, int textColor)
  {
    if (messageX == GameCanvas.screenWidth) {
      GameCanvas.messageStartTime = GameCanvas.currentTime;
    }
    if (messageX > GameCanvas.centerX)
    {
      messageX -= 15;
      // Snapping to the centre is what lets the equality branch below run; without it the banner
      // would pass the centre and never pause.
      if (messageX < GameCanvas.centerX) {
        messageX = GameCanvas.centerX;
      }
      if (messageHeight < 40) messageHeight += 15;
    }
    else if (messageX == GameCanvas.centerX) {
      // The first 5-px step puts messageX below centre, so from the next frame the exit branch
      // runs.
      if (GameCanvas.currentTime - GameCanvas.messageStartTime > 2000L) messageX -= 5;
      if (messageHeight < 40) messageHeight += 15;
    }
    else
    {
      messageX -= 15;
      if (messageHeight > 0)
        messageHeight -= 10; else {
        message = null;

        // Switching back to font 3 undoes the font 2 chosen by showMessage.
        FontManager.useFont(3);
        return;
      }
    }

    int y = GameCanvas.centerY - (messageHeight >> 1);
    g.setClip(0, y, GameCanvas.screenWidth, messageHeight);
    g.setColor(fillColor);
    g.fillRect(0, y, GameCanvas.screenWidth, messageHeight);
    // The inner band is inset 2 px top and bottom, which leaves a 2-px edge in the fill colour.
    if (messageHeight > 4)
    {
      g.setColor(borderColor);
      g.setClip(0, y + 2, GameCanvas.screenWidth, messageHeight - 4);
      g.fillRect(0, y, GameCanvas.screenWidth, messageHeight);

      GameCanvas.drawPanel(g, borderColor, textColor, GameCanvas.centerX - 80, GameCanvas.centerY - 80, 160, GameCanvas.panelImage);

      GameCanvas.textFont.drawTextAt(g, message, messageX, GameCanvas.centerY - FontManager.getHalfHeight(), 1);
    }
  }

  /**
   * Releases every tile and drops the grid, marks, images, animation and popups.
   */
  public final void dispose()
  {
    marks = (int[][])null;

    if (tiles != null)
    {
      for (int row = 0; row < tiles.length; row++)
      {
        for (int col = 0; col < tiles[row].length; col++)
        {
          if (tiles[row][col] != null)
            tiles[row][col].release();
          tiles[row][col] = null;
        }
      }
    }
    tiles = (Tile[][])null;
    AnimatedSprite.releaseAll();
    Tile.poppedColors = null;
    popups = (int[][])null;
    plusIcon = null;
    clearedCells = (int[][])null;
    effectAnim = null;
    tileSheet = null;
    message = null;
  }
}
