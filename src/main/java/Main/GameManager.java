/*
 * Runs one round of a grid matching game on a MIDP canvas: bobos fall into a rows-by-columns grid,
 * the player steers a cursor, links matching neighbours into chains or fires a bomb, and cleared
 * cells are compacted and refilled. The caller invokes update with a key bitmask and then draw
 * each frame. update moves through an intro stage (0), play (1) and an end screen (2). In play,
 * after a menu-key check, it runs the timer, a one-shot no-moves check, cursor or chain input, and
 * then one refill step, in that order. The grid, cell states, cursor, geometry and images are
 * static and read directly by the static helpers, so only one round is live at a time; loadImages
 * must run after construction and before drawing, and unload releases everything.
 */
package Main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import velnelix.VelnelixSprite;

/**
 * Per-round state lives in instance fields, but the grid and its geometry are static fields shared
 * with the static draw, drop and release helpers, so constructing another instance replaces the
 * shared grid.
 */
public class GameManager
{
       /**
        * In points mode the score counts up from 0 by chain gains.
        */
       public static final int GAME_TYPE_POINTS                  = 0;        
       /**
        * In countdown mode the score is the seconds left. It starts at
        * COUNTER_CLOCKWISE_DEFAULT_TIME, loses one per tick and is topped up by chains, and the
        * final result is the number of seconds survived.
        */
       public static final int GAME_TYPE_COUNTERCLOCKWISE        = 1;    

       /**< The BOBOS types are in the set 0 - this. */
       public static final int COLOR_MIN_BOBO                    = 0;    

       /**< Initial maximum random bobo assigned to the grid. */
       public static final int COLOR_MAX_START_BOBO              = 3;
       
       /**< Maximum random bobo in the game. */
       public static final int COLOR_MAX_BOBO                    = 7;
       
       /**< Max multicolor bobos simultaneously on screen. */
       public static final int MAX_MULTICOLOR_BOBOS_ON_SCREEN    = 4;

       /**
        * When a single column loses at least this many cells in one chain, a bomb bobo (type 9) is
        * queued for the next refill; bomb blasts never queue one.
        */
       public static final int BOBOS_COLUMNS_NEED_TO_BOMB        = 4;
       
       /**< Time in seconds to complete the level. */
       public static final int COUNTER_CLOCKWISE_DEFAULT_TIME = 60;
       
       /**
        * Set by the constructor. cellWidth is four pixels wider than a bobo, so each bobo is drawn
        * two pixels in from its cell's left edge.
        */
       private static int gridPosX, gridPosY, gridWidth, gridHeight, rows, columns, cellHeight, cellWidth;
       
       public int gameType;                // The type of game.
       public boolean initGame;            // Flag to set the game initialization
       /**
        * Both update and draw switch on this value: 0 waits for the opening drop, 1 is play and 2
        * is the end screen.
        */
       public int currentGameState;
       
       /**
        * Drives updateDifficulty, and in countdown mode it is the result stored when the round
        * ends.
        */
       private int secondsElapsed;            // Elapsed time in seconds since level start.
       /**
        * A counted tick resets this to the current time rather than adding 1000. Each update
        * therefore counts at most one second however long the gap was, for example after the
        * in-game menu.
        */
       private long lastTickTime;            // The tick value.
       /**
        * score is the real value. displayedScore trails it upward by one per update for a counting
        * animation, and it also sets the pixel width of the countdown bar.
        */
       private int score, displayedScore;           //current score.
       
       // Grid
       public static int cursorColumn;        // Target player cursor column.
       /**
        * Wraps at the grid edges, so it stays in range. The static drawBobos reads it to flag the
        * bobo under the cursor.
        */
       public static int cursorRow;           // Target player cursor row.
       /**
        * A null cell is an exploded slot waiting for refill. Refilling makes the grid full again
        * before checkAvailableCombinations reads every cell.
        */
       private static Bobo[][] bobos;         // Matrix containing the bobos in play.
       /**
        * Recreated together with bobos in loadInitialBobos so both have the same dimensions.
        */
       private static int[][] cellStates;     // State of each matrix location: 1 selected, -1 free.

       /**
        * minBobo..maxBobo is the random type range for new ordinary bobos, and maxBobo grows over
        * time. multicolorCount tracks the type 8 bobos on the grid so that refills stay under
        * MAX_MULTICOLOR_BOBOS_ON_SCREEN.
        */
       private int minBobo, maxBobo, multicolorCount;
       private boolean checkCombinations;     // Flag to check the available combinations after the refill matrix.

       private boolean selecting;             // Flag indicating that the bobo is selected.
       /**
        * Counts the cells in the current chain. It also sizes explosionCells, so it must equal the
        * number of cells marked 1 when explodeSelection runs.
        */
       private int selectedCount;             // Amount of selected bobos.
       private long lastSelectTime;           // Last bobo selection date and time.
       /**
        * The type a chain must match, taken from its first bobo. A chain started on a multicolor
        * (8) adopts the type of the first non-bomb bobo added. A value of 9 sends selection down
        * the bomb blast path.
        */
       private int selectedType;

       /**
        * True while exploded cells are still being refilled; each play update adds one bobo until
        * no null cell remains.
        */
       private boolean refilling;
       /**
        * The column that receives a bomb on its next refill, or -1 when none is queued.
        */
       private int bombColumn;
       /**
        * Counts the bobos spawned in each column during the current refill pass. Later spawns in a
        * column start higher above the screen because of it.
        */
       private int[] columnDropCounts;

       /**
        * Banner text. It is non-null while the banner animates, which also blocks input on the end
        * screen, and drawMessageBanner clears it once the banner has closed.
        */
       public String message;
       /**
        * Banner animation state: the text x position, which slides in from the right edge, and the
        * banner height in pixels.
        */
       public int briefingMessagePosX, briefingMessageHeight;
       
       // HUD Image references pos array
       public static final int HUD_BAR = 0;
       /**
        * These indices and HUD_BAR are rows of Define.HUD_IMG_REFERENCES. Each row gives the
        * source x, y, width and height of one part of hudImage, as passed to drawRegion.
        */
       public static final int HUD_FILL_BAR_RED = 1;
       public static final int HUD_FILL_BAR_BLUE = 2;
       public static final int HUD_CLOCK = 3;
       public static final int HUD_SOFT_KEY = 4;
       public static final int HUD_BACK_SELECTION = 5;
       
       // Display resources
       private static Image hudImage;
       
       /**
        * A single sprite is shared by every exploding cell; drawExplosions moves it to each cell
        * in turn.
        */
       private static VelnelixSprite explosionSprite;
       /**
        * [column, row] pairs for the cells cleared by the last explosion, or null when no
        * explosion is showing.
        */
       private int[][] explosionCells; 
       
       private static Image bubbleImage;
       private static int bubbleWidth, bubbleHeight;
       /**
        * A ring of three score bubbles, each stored as [x, y, gain, horizontal wobble offset,
        * wobble direction]. bubbleIndex is the slot the next explosion overwrites.
        */
       private int[][] bubbles; private int bubbleIndex;

       /**
        * Geometry is set before loadInitialBobos because that call places the bobos from it;
        * gridWidth and gridHeight are computed afterwards and that call does not use them. The
        * round itself starts on the first update, because initGame is true.
        */
       public GameManager(int type, int cellsPosX, int cellsPosY, int numRows, int numColumns, int boboSize)
       {
                   this.gameType = type;
                   gridPosX = cellsPosX;
                   gridPosY = cellsPosY;
                   rows = numRows;
                   columns = numColumns;
                   cellHeight = boboSize;
                   cellWidth = boboSize + 4;
                   loadInitialBobos();
                   initGame = true;
                   multicolorCount = 0;
                   gridWidth = columns*cellWidth;
                   gridHeight = rows*cellHeight;
                   // Three slots of five ints. Filling them with -1 marks every slot free, since
                   // drawBubbles only shows gains above zero, and it also starts each wobble
                   // moving left.
                   bubbles = new int[3][5];
                   fillGrid(bubbles, -1);
                   bubbleIndex = 0;
                   currentGameState = 0;
       }
       
       public int getGridPosX()
       {
                   return gridPosX;
       }
       
       public int getGridPosY()
       {
                   return gridPosY;
       }
       
       public int getGridWidth()
       {
                   return gridWidth;
       }
       
       public int getGridHeight()
       {
                   return gridHeight;
       }

       /** Generates the different bobo for the game grid. */
       public void loadInitialBobos()
       {
                   // Reset the matrixes.
                   bobos = new Bobo[rows][columns];
                   cellStates = new int[rows][columns];
                   fillGrid(cellStates, -1);

                   minBobo = 0;
                   maxBobo = COLOR_MAX_START_BOBO;
                   // Fresh per-type counters, indexed by bobo type. refillOneBobo loads an image
                   // for a new bobo when its type's entry is below 1.
                   Bobo.poolImagesLoaded = new int[10];
                   
                   for(int i=0; i<bobos.length; i++)
                   {
                               for(int j=0; j<bobos[i].length; j++)
                               {
                                           // Each bobo starts above the screen, row i at -(rows -
                                           // i) cell heights, so row 0 starts highest; the next
                                           // call gives it its grid y as the fall target. With 8
                                           // rows and 30-pixel cells, row 0 starts at -240 and row
                                           // 7 at -30.
                                           bobos[i][j] = new Bobo(minBobo, maxBobo, gridPosX + (j*cellWidth) + 2, - ((bobos.length - i) * cellHeight));
                                           bobos[i][j].updateDownBoboReferences(gridPosY+i*cellHeight);
                               }
                   }
       }
       
       /** Initialize the counters and other elements of the game. */
       private void startGame()
       {
                   // Resets the round. update calls this once while initGame is set, and clearing
                   // that flag below stops it from running again.
                   minBobo = 0;
                   maxBobo = COLOR_MAX_START_BOBO;

                   cursorColumn = 0;
                   cursorRow = 0;
                   selecting = false;
                   selectedCount = 0;

                   explosionCells = null;
                   refilling = false;
                   bombColumn = -1;
                   // Sized by columns because refillOneBobo indexes it by column.
                   columnDropCounts = new int[columns];
                   secondsElapsed = 0;

                   // The one-second tick is measured from the start of the round, not from
                   // construction.
                   lastTickTime = MainManager.currentTime;
                   
                   initGame = false;
                   checkCombinations = false;
                   
                   currentGameState = 0;
                   
                   // In countdown mode the clock starts with COUNTER_CLOCKWISE_DEFAULT_TIME
                   // seconds.
                   score = (gameType == GAME_TYPE_POINTS)? 0 : COUNTER_CLOCKWISE_DEFAULT_TIME; 
                   displayedScore = score;
                   showMessage(32);
                   MainManager.Sound.playSound((byte) 1, false);
       }
       
       /**
        * Called once per play update. When more than 1000 ms have passed since the last tick, it
        * counts one second, applies difficulty and, in countdown mode, spends a second. The round
        * ends only when score drops below zero, so a clock at 0 still gets one more second: from 3
        * left, the ticks give 2, 1, 0, and then -1 ends the game.
        */
       private void updateTimer()
       {
                   if((MainManager.currentTime - lastTickTime) > 1000)
                   {
                               secondsElapsed++;
                               lastTickTime = MainManager.currentTime;
                               updateDifficulty();
                               if(gameType == GAME_TYPE_COUNTERCLOCKWISE)
                               {
                                           score--; 
                                           displayedScore--; 
                                           if(score < 0)
                                           {
                                                       showMessage(33);
                                                       currentGameState = 2;
                                                       MainManager.Sound.unloadAll();
                                                       MainManager.Sound.playSound((byte) 2, false);
                                                       releaseSelection();
                                           }
                                           // Vibrates on every tick with fewer than 11 seconds
                                           // left, including the tick that ends the round.
                                           if(score < 11)
                                           {
                                                       BoboLinkies_MIDlet.firExit_Canvas.vibrate(200);
                                           }
                               }                                 
                   }
                   // displayedScore only climbs here, one step per update, so a gain of 8 counts
                   // up over 8 updates. Decreases are applied directly in the tick above.
                   if(displayedScore < score)
                   {
                               displayedScore++;
                   }
       }

       /**
        * Raises the highest random type at fixed elapsed seconds. Matching exact values works
        * because secondsElapsed advances by exactly one per tick. Only bobos created afterwards
        * use the wider range; bobos already on the grid keep their types.
        */
       private void updateDifficulty()
       {
                   // Difficulty
                   switch (secondsElapsed)
                   {
                   case 50:
                               maxBobo = 4;
                               break;
                   case 150:
                               maxBobo = 5;
                               break;
                   case 270:
                               maxBobo = 6;
                               break;
                   case 400:
                               maxBobo = 7;
                               break;
                   } 
       }

       /**
        * Per-frame entry point taking a key bitmask. In the intro stage the first call starts the
        * round and later calls wait for the grid to land; play hands the keys to handleInput; the
        * end stage waits for the banner to finish and then for a confirm key.
        */
       public final void update(int keys)
       {
                       switch(currentGameState)
                       {
                       case 0:
                                   if(initGame)
                                   {
                                               startGame();
                                               return;   
                                   }
                                   // The top-left bobo starts highest in loadInitialBobos, and
                                   // play begins once it reports available.
                                   if(bobos[0][0].isAvailable())
                                   {
                                               currentGameState = 1;   
                                   }
                                   // Runs on every intro update, including the one that switches
                                   // to play.
                                   MainManager.Sound.unloadSound(1);
                                   return;
                                   
                       case 1:
                                   handleInput(keys);
                                   break;
                                   
                       case 2:
                                   // Keys are ignored until drawMessageBanner has finished and
                                   // cleared the end message.
                                   if(message != null)
                                   {   
                                               return;
                                   }
                                   if ((keys & 0xc010) > 0)
                                   {
                                               // Countdown rounds report the seconds survived as
                                               // the result, not the time left on the clock.
                                               MainManager.pointsOwned = (gameType == GAME_TYPE_POINTS)? score : secondsElapsed; 
                                               MainManager.chekQualified = true;
                                               MainManager.currentGamePlayState = 1;
                                               unload();
                                   }
       
                                   break;
                       }
       }
       
       /**
        * Play-stage update. The menu key returns before the timer runs, so the clock does not
        * advance on that update. After that come the timer, the one-shot no-moves check, cursor or
        * chain input, and one refill step.
        */
       private void handleInput(int keys)
       {
                   if ((keys & 0x8000) > 0)
                   {
                               MainManager.igmActived = true;
                               return;
                   }
                   
                   updateTimer();
                   
                   // Runs once on the first update after a refill pass completes. A true result
                   // means no move is left, which ends the round with the game-over message.
                   if(checkCombinations)
                   {
                               if(checkAvailableCombinations())
                               {
                                           currentGameState = 2;
                                           releaseSelection();
                                           showMessage(34);
                                           MainManager.Sound.unloadAll();
                                           MainManager.Sound.playSound((byte) 2, false);
                               }
                               checkCombinations = false;
                   }
                   
                   // selectCursorBobo sets selecting. A bomb (9) builds no chain: on the update
                   // after it is picked, its blast area is marked and exploded at once.
                   if(selecting)    // Check if the player has selected a bobo for explosion
                   {
                               if(selectedType != 9)
                               {
                                           handleSelectionInput(keys);
                               }
                               else
                               {
                                           // markConnected marks the blast area and any bombs
                                           // caught in it. The count below then sizes
                                           // explosionCells to exactly the marked cells.
                                           markConnected(cursorRow, cursorColumn);
                                           selectedCount = 0;
                                           for(int i=0; i<rows; i++)
                                           {
                                                       for(int j=0; j<columns; j++)
                                                       {
                                                                   // cellStates only ever holds 1 or -1, so this counts
                                                                   // the marked cells.
                                                                   if(cellStates[i][j] > -1)
                                                                   {
                                                                               selectedCount++;
                                                                   }
                                                       }
                                           }
                                           MainManager.Sound.playSound((byte) 5, false);
                                           BoboLinkies_MIDlet.firExit_Canvas.vibrate(400);
                                           explodeSelection();
                                           selecting = false;                                   
                               }
                   }
                   else    // Check that the player try to move the cursor a bobo
                   {
                               // Free cursor movement handles one key per update, in the order up,
                               // down, left, right, then select, and wraps at each edge.
                               if ((keys & 0x1002) > 0)// Up
                               {
                                           cursorRow--;
                                           if (cursorRow < 0)
                                           {
                                                       cursorRow = bobos.length - 1;
                                           }
                                           
                               }
                               else if ((keys & 0x2080) > 0)// Down
                               {
                                           cursorRow++;
                                           if (cursorRow >= rows)
                                           {
                                                       cursorRow = 0;
                                           }
                                           
                               }   
                               else if ((keys & 0x408) > 0)
                               {
                                           cursorColumn--;
                                           if (cursorColumn < 0)
                                           {
                                                       cursorColumn = columns - 1;
                                           }
                                           
                               }
                               else if ((keys & 0x820) > 0)
                               {
                                           cursorColumn++;
                                           if (cursorColumn >= columns)
                                           {
                                                       cursorColumn = 0;
                                           }
                                           
                               }
                               else if ((keys & 0x4010) > 0)
                               {
                                           // A null cell is still waiting for refill and cannot be
                                           // selected.
                                           if(bobos[cursorRow][cursorColumn] != null)
                                           {
                                                       selectCursorBobo();
                                           }
                               }
                   }
                   
                   // Refilling continues while the player moves or builds chains, one cell per
                   // update.
                   if(refilling)
                   {
                               refillOneBobo();
                   }
       }

       /**
        * Starts a chain on the cursor cell if its bobo is available and ignores the key otherwise.
        * The chain type is the value selectBobo returns. Marking the cell stops tryExtendSelection
        * from adding it a second time.
        */
       private void selectCursorBobo()
       {
                   if(!bobos[cursorRow][cursorColumn].isAvailable())
                   {
                               return;
                   }
                   selecting = true;
                   selectedCount = 1;
                   selectedType = bobos[cursorRow][cursorColumn].selectBobo();
                   cellStates[cursorRow][cursorColumn] = 1;
                   // Starts the one-second window for extending the chain.
                   resetSelectTime();
       }

       private void resetSelectTime()
       {
                   lastSelectTime = MainManager.currentTime;
       }

       /**
        * Chain-building input. A direction key moves the cursor and tries to add the new cell. The
        * chain ends on the select key, after a second with no successful extension, or on any
        * failed move. It explodes only if it has at least three cells and the last step did not
        * fail, so a blocked move releases the chain whatever its length.
        */
       private void handleSelectionInput(int keys)
       {
                   boolean moved = true;
                   
                   if ((keys & 0x1002) > 0)// Up
                   {
                               cursorRow--;
                               if (cursorRow < 0)
                               {
                                           // A wrapped move cannot join the chain, so leaving the
                                           // grid edge fails the move even though the cursor still
                                           // wraps.
                                           cursorRow = bobos.length - 1;
                                           moved = false;
                               }
                               else
                               {
                                           moved = tryExtendSelection(0);
                               }
                   }
                   else if ((keys & 0x2080) > 0)// Down
                   {
                               cursorRow++;
                               if (cursorRow >= rows)
                               {
                                           cursorRow = 0;
                                           moved = false;
                               }
                               else
                               {
                                           moved = tryExtendSelection(1);
                               }
                   }
                   else if ((keys & 0x408) > 0)
                   {
                               cursorColumn--;
                               if (cursorColumn < 0)
                               {
                                           cursorColumn = bobos[0].length - 1;
                                           moved = false;
                               }
                               else
                               {
                                           moved = tryExtendSelection(2);
                               }
                   }
                   else if ((keys & 0x820) > 0)
                   {
                               cursorColumn++;
                               if (cursorColumn >= columns)
                               {
                                           cursorColumn = 0;
                                           moved = false;
                               } 
                               else
                               {
                                           moved = tryExtendSelection(3);
                               }                     
                   }
                   
                   // With no key pressed, moved stays true, so a timeout with three or more linked
                   // cells explodes the chain.
                   if (((keys & 0x4010) > 0) || (MainManager.currentTime - lastSelectTime > 1000) ||(!moved))
                   {
                               selecting = false;
                               if (hasEnoughSelected() && moved)
                               {
                                           explodeSelection();
                                           MainManager.Sound.playSound((byte) 4, false);
                                           BoboLinkies_MIDlet.firExit_Canvas.vibrate(200);
                               }
                               else
                               {
                                           releaseSelection();
                                           MainManager.Sound.playSound((byte) 3, false);
                                           BoboLinkies_MIDlet.firExit_Canvas.vibrate(50);
                               }
                   } 
       }

       /**
        * Adds the cell now under the cursor. Direction says how the cursor got there: 0 up, 1
        * down, 2 left, 3 right. The cell must hold an available bobo that is not already marked. A
        * chain started on a multicolor takes the new cell's type unless that is a bomb; any other
        * chain needs a match or a multicolor. If any of these checks fails, it returns false
        * without marking.
        */
       private boolean tryExtendSelection(int direction)
       {
                   boolean moved = true;
                   
                   if((bobos[cursorRow][cursorColumn] != null) && (bobos[cursorRow][cursorColumn].isAvailable()) && (cellStates[cursorRow][cursorColumn] != 1))
                   {
                               if(selectedType == 8)
                               {
                                           int newType;
                                           if((newType = bobos[cursorRow][cursorColumn].getType()) == 9)
                                           {
                                                       return false;
                                           }
                                           else
                                           {
                                                       selectedType = newType;
                                           }
                               }
                               else if((bobos[cursorRow][cursorColumn].getType() != 8) && (bobos[cursorRow][cursorColumn].getType() != selectedType))
                               {
                                           return false;
                               }
                               bobos[cursorRow][cursorColumn].selectBobo();
                               cellStates[cursorRow][cursorColumn] = 1;
                               // The previous cell is the neighbour opposite the move. It and the
                               // new cell get paired values: 1 and 2 for vertical moves, 4 and 8
                               // for horizontal ones. The index arithmetic stays in range because
                               // edge moves have already wrapped and failed before reaching this
                               // point.
                               switch (direction)
                               {
                               case 0:// Up
                                           bobos[cursorRow + 1][cursorColumn].setBoboHands(1);
                                           moved = bobos[cursorRow][cursorColumn].setBoboHands(2);                                      
                                           break;
                               case 1:// Down
                                           bobos[cursorRow - 1][cursorColumn].setBoboHands(2);
                                           moved = bobos[cursorRow][cursorColumn].setBoboHands(1);                                   
                                           break;
                               case 2:// Left
                                           bobos[cursorRow][cursorColumn + 1].setBoboHands(4);
                                           moved = bobos[cursorRow][cursorColumn].setBoboHands(8);                         
                                           break;
                               case 3:// Right
                                           bobos[cursorRow][cursorColumn - 1].setBoboHands(8);
                                           moved = bobos[cursorRow][cursorColumn].setBoboHands(4);
                                           break;                      
                               }
                               // Only a confirmed link counts toward hasEnoughSelected and
                               // restarts the timeout. On false the cell stays marked, but the
                               // chain then ends and releaseSelection unmarks it.
                               if(moved)
                               {
                                           selectedCount++;
                                           resetSelectTime();
                               }
                               return moved;
                   }
                   else
                   {
                               return false;
                   }
       }

       /**
        * Marks the bomb area around (row, column): up to two cells in each row and column
        * direction plus the four diagonal neighbours, which is 12 cells around the centre when
        * away from the edges. The centre is marked first, so markCell never re-enters it and each
        * chained bomb expands only once.
        */
       private void markConnected(int row, int column)
       {
                   cellStates[row][column] = 1;
                   if((column - 1 >= 0))
                   {
                               markCell(row,column - 1);
                   }
                   if ((column - 2 >= 0)){
                               markCell(row,column - 2);
                   }
                   if ((column + 1 < columns)){
                               markCell(row,column + 1);
                   }
                   if ((column + 2 < columns)){
                               markCell(row,column + 2);
                   }
                   if ((row - 1 >= 0)){
                               markCell(row - 1,column);
                   }
                   if ((row - 2 >= 0)){
                               markCell(row - 2,column);
                   }
                   if ((row + 1 < rows)){
                               markCell(row + 1,column);
                   }
                   if ((row + 2 < rows)){
                               markCell(row + 2,column);
                   }
                   if ((row - 1 >= 0) && (column - 1 >= 0)){
                               markCell(row - 1,column - 1);
                   }
                   if ((row + 1 < rows) && (column + 1 < columns)){
                               markCell(row + 1,column + 1);
                   }
                   if ((row + 1 < rows) && (column - 1 >= 0)){
                               markCell(row + 1,column - 1);
                   }
                   if ((row - 1 >= 0) && (column + 1 < columns)){
                               markCell(row - 1,column + 1);
                   }     
       }

       /**
        * Skips empty or unavailable cells. A bomb that is not yet marked spreads the blast with
        * its own area, so a bomb two cells away also fires; any other bobo is simply marked.
        */
       private void markCell(int row, int column)
       {
                   if(bobos[row][column] == null || !bobos[row][column].isAvailable())
                   {
                               return;
                   }
                   
                   if(bobos[row][column] != null && bobos[row][column].getType() == 9 && cellStates[row][column] == -1)
                   {
                               markConnected(row, column);
                   }
                   else
                   {
                               cellStates[row][column] = 1;
                   }
       }

       /**
        * Three linked cells is the smallest chain that explodes.
        */
       private boolean hasEnoughSelected()
       {
                   if(selectedCount >= 3)
                   {
                               return true;
                   }
                   return false;
       }

       /**
        * Clears every mark and releases the bobo in each marked cell. Used for cancelled chains
        * and at the end of a round.
        */
       private static void releaseSelection()
       {
                   for(int i=0; i<rows; i++)
                   {
                               for(int j=0; j<columns; j++)
                               {
                                           if(cellStates[i][j] == 1)
                                           {
                                                       if(bobos[i][j] != null)
                                                       {
                                                                   bobos[i][j].releaseBobo();       
                                                       }
                                                       cellStates[i][j] = -1;
                                           }
                               }
                   }
       }

       /**
        * Scores, removes and compacts the marked cells. In points mode a chain gains (n-2)*n, so 3
        * cells give 3, 4 give 8 and 5 give 15. The gain goes into the next bubble slot at the
        * cursor. Each column is then cleared top to bottom, its cleared cells are logged for the
        * explosion animation, its remaining bobos drop, and refilling starts.
        */
       private void explodeSelection()
       {
                   int i, j;
                   
                   // Sized by selectedCount, so that count must include every marked cell for the
                   // ec index below to stay in range.
                   explosionCells = new int[selectedCount][2];
                   int ec = 0;
                   
                   // Large chains use animation 1, which bombs also use; smaller chains use 0.
                   if(selectedCount > 15)
                   {
                               explosionSprite.setAnimation(1);
                   }
                   
                   int gainPoints = 0;
                   
                   int cellsOnColumn;
                   if(selectedType == 9)
                   {
                               // A bomb blast earns one point per cleared cell in either mode,
                               // capped in countdown mode like a chain.
                               gainPoints = selectedCount;
                               explosionSprite.setAnimation(1);
                   }
                   else
                   {
                               if(gameType == GAME_TYPE_POINTS)
                               {
                                           gainPoints = (selectedCount-2) * selectedCount;
                               }
                               else
                               {
                                           // In countdown mode the gain is seconds: (n-1)*(n/2)
                                           // with integer division, so 3 bobos give 2, 4 give 6
                                           // and 5 give 8.
                                           gainPoints = (selectedCount-1) * (selectedCount/2);
                               }
                               // More than 15 bobos keep the big explosion set above.
                               if(selectedCount <= 15)
                               {
                                           explosionSprite.setAnimation(0);
                               }
                   }
                   // In countdown mode the cap keeps score at most COUNTER_CLOCKWISE_DEFAULT_TIME.
                   // With 55 left, a gain of 8 becomes 5. With 60 left the gain is 0, and
                   // drawBubbles shows no bubble.
                   if(gameType != GAME_TYPE_POINTS && gainPoints+score >= COUNTER_CLOCKWISE_DEFAULT_TIME)
                   {
                               gainPoints = COUNTER_CLOCKWISE_DEFAULT_TIME-score;
                   }
                   score += gainPoints;
                   // The bubble starts at the cursor's cell, which is where the chain ended or
                   // where the bomb was picked.
                   bubbles[bubbleIndex][0] = gridPosX + cursorColumn*cellWidth;
                   bubbles[bubbleIndex][1] = gridPosY + cursorRow*cellHeight;
                   bubbles[bubbleIndex][2] = gainPoints;
                   // The three slots form a ring, so a fourth explosion overwrites the oldest
                   // bubble even if it is still rising.
                   bubbleIndex++;
                   if(bubbleIndex >= bubbles.length)
                   {
                               bubbleIndex = 0;   
                   }
                   
                   for(j=0; j<columns; j++)
                   {
                               cellsOnColumn = 0;
                               for(i=0; i<rows; i++)
                               {
                                           if(cellStates[i][j] == 1)
                                           {
                                                       cellStates[i][j] = -1;
                                                       // Keeps multicolorCount in step with the grid so
                                                       // refills can spawn multicolors again.
                                                       if(bobos[i][j].getType() == 8)
                                                       {
                                                                   multicolorCount--;   
                                                       }
                                                       bobos[i][j].unload();
                                                       bobos[i][j] = null;
                                                       cellsOnColumn++;
                                                       explosionCells[ec][0] = j;
                                                       explosionCells[ec][1] = i;
                                                       ec++;   
                                           }
                               }
                               // Compacting moves a column's holes to its top, where refillOneBobo
                               // then fills them from the bottommost hole up.
                               if(cellsOnColumn > 0)
                               {
                                           dropColumn(j);
                                           // The bomb is queued for the cursor column, which is
                                           // not necessarily column j that lost the cells; any
                                           // later qualifying column in the same blast sets the
                                           // same value.
                                           if(selectedType != 9 && cellsOnColumn >= BOBOS_COLUMNS_NEED_TO_BOMB)
                                           {
                                                       bombColumn = cursorColumn;   
                                           }
                               }
                   }
                   refilling = true;
       }

       /**
        * Gravity for one column, scanning from the bottom: each empty cell takes the nearest bobo
        * above it, whose fall target moves down by the rows it dropped. In a 5-row column with
        * rows 3 and 4 empty, row 4 takes row 2, row 3 takes row 1 and row 2 takes row 0, leaving
        * rows 0 and 1 empty for refill.
        */
       private static void dropColumn(int column)
       {
                   int k;
                   for(int i=rows-1; i>=0; i--)
                   {
                               if(bobos[i][column] == null)
                               {
                                           k = i-1;
                                           // The search stops when the cell is filled or nothing
                                           // is left above it; in the second case every cell above
                                           // stays empty as well.
                                           while(bobos[i][column] == null && k >= 0)
                                           {
                                                       if(bobos[k][column] != null)
                                                       {
                                                                   bobos[i][column] = bobos[k][column];
                                                                   bobos[k][column] = null;
                                                                   bobos[i][column].updateDownBoboReferences(bobos[i][column].getPosY()+((i-k)*cellHeight));
                                                       }
                                                       else
                                                       {
                                                                   k--;       
                                                       }
                                           }
                               }
                   }
       }

       /**
        * Creates at most one bobo per call, in the first empty cell found scanning from the bottom
        * row up and from left to right. New bobos start above the screen, four cells up plus one
        * cell for each earlier spawn in that column during this pass. When no cell is empty the
        * pass ends: the counters reset and the next play update runs the no-moves check.
        */
       private void refillOneBobo()
       {
                   // With 30-pixel cells, the first refill in a column starts at y -150 and the
                   // second at -180.
                   int initialY = cellHeight * 4;
                   
                   for(int i=bobos.length-1; i>=0; i--)
                   {
                               for(int j=0; j<bobos[i].length; j++)
                               {
                                           if(bobos[i][j] == null)
                                           {
                                                       columnDropCounts[j]++;
                                                       // A queued bomb takes priority and is used up by the
                                                       // first empty cell found in its column.
                                                       if(bombColumn == j)
                                                       {
                                                                   bobos[i][j] = new Bobo(9, gridPosX + (j*cellWidth) + 2, -(columnDropCounts[j]*cellHeight+initialY));
                                                                   bombColumn = -1;
                                                       }
                                                       else if(multicolorCount < MAX_MULTICOLOR_BOBOS_ON_SCREEN && MainManager.RND(0, maxBobo) == 1)
                                                       {
                                                                   bobos[i][j] = new Bobo(8, gridPosX + (j*cellWidth) + 2, -(columnDropCounts[j]*cellHeight+initialY));
                                                                   multicolorCount++;   
                                                       }
                                                       else
                                                       {
                                                                   bobos[i][j] = new Bobo(minBobo, maxBobo, gridPosX + (j*cellWidth) + 2, -(columnDropCounts[j]*cellHeight+initialY));                      
                                                       }
                                                       bobos[i][j].updateDownBoboReferences(gridPosY+i*cellHeight);
                                                       if(Bobo.poolImagesLoaded[bobos[i][j].getType()] < 1)
                                                       {
                                                                   bobos[i][j].loadImage();
                                                       }
                                                       refilling = true;
                                                       return;
                                           }
                               }
                   }
                   columnDropCounts = new int[columns];
                   refilling = false;
                   checkCombinations = true;
       }

       /**
        * Sets every element of a 2D int array to one value; a null array is ignored.
        */
       private static void fillGrid(int[][] grid, int value)
       {
                   if(grid == null)
                   {
                               return;   
                   }
                   for(int i=0; i<grid.length; i++)
                   {
                               for(int j=0; j<grid[i].length; j++)
                               {
                                           grid[i][j] = value;   
                               }
                   }
       }

       /**
        * Draws by stage, and draws nothing before startGame has run. The banner is drawn last, so
        * it covers the grid and HUD in every stage.
        */
       public void draw(Graphics g)
       {
                   if(initGame)
                   {
                               return;   
                   }
                   
                   switch (currentGameState)
                   {
                   case 0:
                               drawBobos(g);
                               break;
                   case 1:
                               drawBobos(g);
                               drawCursor(g);
                               drawBubbles(g);
                               drawPanels(g, true, true, (gameType != GAME_TYPE_POINTS));
                               if(explosionCells != null)
                               {
                                           drawExplosions(g);   
                               }
                               break;

                   case 2:
                               drawBobos(g);
                               drawBubbles(g);
                               // The end screen keeps the top soft-key part but hides the bottom
                               // bar.
                               drawPanels(g, true, false, false);
                               if(explosionCells != null)
                               {
                                           drawExplosions(g);   
                               }
                               if(message == null)
                               {
                                           if(gameType == GAME_TYPE_POINTS)
                                           {
                                                       MainManager.strManager.setCurrentFont(2);
                                                       MainManager.strManager.drawString(g, MainManager.getText(40), MainManager.SCR_WIDTH_HALF, (MainManager.SCR_HEIGTH_HALF-MainManager.strManager.getHeight()), 1);
                                                       MainManager.strManager.setCurrentFont(3);
                                                       MainManager.strManager.drawString(g, ""+score, MainManager.SCR_WIDTH_HALF, MainManager.SCR_HEIGTH_HALF, 1);
                                           }
                                           else
                                           {
                                                       MainManager.strManager.setCurrentFont(2);
                                                       MainManager.strManager.drawString(g, MainManager.getText(39), MainManager.SCR_WIDTH_HALF, (MainManager.SCR_HEIGTH_HALF-MainManager.strManager.getHeight()), 1);
                                                       MainManager.strManager.setCurrentFont(3);
                                                       // Shows elapsed seconds as minutes:seconds with
                                                       // two-digit seconds: 75 gives 1:15 and 9 gives 0:09.
                                                       int remainingTime = secondsElapsed/60;
                                                       int remainingSeconds = (remainingTime>0)?(secondsElapsed%60):secondsElapsed;
                                                       MainManager.strManager.drawString(g, ""+remainingTime+":"+((remainingSeconds<10)?("0"+remainingSeconds):(""+remainingSeconds)), MainManager.SCR_WIDTH_HALF, MainManager.SCR_HEIGTH_HALF, 1);   
                                           }
                               }
                               break;
                   }
                   if(message != null)
                   {
                               // Outline, fill and text colours, given as packed RGB ints.
                               drawMessageBanner(g, 32995, 16763166, 16089120);      
                   }
       }
       
       /**
        * Draws the HUD at fixed screen coordinates. The bottom panel is either a bar clipped to
        * displayedScore pixels wide with a clock icon, red at 30 or less and blue above, or the
        * numeric score centred on the bar.
        */
       private void drawPanels(Graphics g, boolean drawTopPanel, boolean drawBottomPanel, boolean scaleBottomPanel)
       {
                   if(drawTopPanel)
                   {
                               drawHudPart(g, HUD_SOFT_KEY, 10, 391);
                   }
                   if(drawBottomPanel)
                   {
                               drawHudPart(g, HUD_BAR, 148, 330);
                               if(scaleBottomPanel)
                               {
                                           // The clip width equals displayedScore, so in countdown
                                           // mode the fill shows one pixel per second left, up to
                                           // 60 pixels because explodeSelection caps score.
                                           g.setClip(148, 330, displayedScore, Define.HUD_IMG_REFERENCES[0][3]);
                                           if(displayedScore <= 30)
                                           {
                                                       drawHudPart(g, HUD_FILL_BAR_RED, 148, 330);
                                           }
                                           else
                                           {
                                                       drawHudPart(g, HUD_FILL_BAR_BLUE, 148, 330);   
                                           }
                                           // Restores a full-screen clip so the drawing that
                                           // follows is not cut to the bar.
                                           g.setClip(0,0,MainManager.SCR_WIDTH, MainManager.SCR_HEIGTH);
                                           drawHudPart(g, HUD_CLOCK, 133, 326);
                               }
                               else
                               {
                                           // 148 plus one part width is the seam between the bar
                                           // and its mirrored copy, which is the centre of the
                                           // bar.
                                           MainManager.strManager.drawString(g, ""+score, 148+Define.HUD_IMG_REFERENCES[0][2], 330+
                                                                                                                             MainManager.strManager.getCentreAlignHeightOnHeight(Define.HUD_IMG_REFERENCES[0][3]), 1);   
                               }       
                   }                                          
       }

       /**
        * Draws each cell: first a highlight under marked cells, then the bobo on top, with a flag
        * for whether the cursor is on it.
        */
       private static void drawBobos(Graphics g)
       {
                   for(int i=0; i<bobos.length; i++)
                   {
                               for(int j=0; j<bobos[i].length; j++)
                               {
                                           if(cellStates[i][j] > 0)
                                           {
                                                       drawHudPart(g, HUD_BACK_SELECTION, gridPosX + (j*cellWidth) + 2, gridPosY + (i*cellHeight));
                                           }
                                           if(bobos[i][j] != null)
                                           {
                                                       boolean inSelectionCursor = ((cursorRow == i) && (cursorColumn == j));
                                                       bobos[i][j].updateBoboSprite(inSelectionCursor);
                                                       bobos[i][j].draw(g);   
                                           }
                               }
                   }
       }
       
       /**
        * Draws an animated box around the cursor cell, grown by margin pixels on every side. It is
        * hidden while a chain is being built.
        */
       public void drawCursor(Graphics g)
       {
                   int margin = MainManager.BOX_ANIMATED_COLORS_PURPLE.length-1;   
                   if(selecting)
                   {
                               return;   
                   }
                   MainManager.drawAnimatedBoxSelection(g, gridPosX + (cursorColumn*cellWidth)-margin, gridPosY + (cursorRow*cellHeight)-margin, cellWidth+(margin<<1), cellHeight+(margin<<1), MainManager.BOX_ANIMATED_COLORS_PURPLE);
       }
       
       /**
        * Draws and advances each bubble with a positive gain. It rises 3 pixels per draw and sways
        * sideways, reversing once the offset passes 10 or -10. When it is higher above the top
        * than the image height, its x, y and gain become -1, which frees the slot. The movement
        * happens in draw, so its speed follows the draw rate.
        */
       public void drawBubbles(Graphics g)
       {
                   for(int i=0; i<bubbles.length; i++)
                   {
                               if(bubbles[i][2] > 0)
                               {
                                           g.drawImage(bubbleImage, bubbles[i][0]+bubbles[i][3], bubbles[i][1], 0);
                                           MainManager.strManager.drawString(g, "+"+bubbles[i][2], bubbles[i][0]+bubbles[i][3]+(bubbleWidth>>1), bubbles[i][1]+(bubbleHeight>>2), 1);
                                           if(bubbles[i][1] < -bubbleImage.getHeight())
                                           {
                                                       bubbles[i][0] = -1;
                                                       bubbles[i][1] = -1;
                                                       bubbles[i][2] = -1;
                                           }
                                           else
                                           {
                                                       if(bubbles[i][4] > 0)
                                                       {
                                                                   bubbles[i][3]++;
                                                                   if(bubbles[i][3] > 10)
                                                                   {
                                                                               bubbles[i][4] = -1;   
                                                                   }
                                                       }
                                                       else if(bubbles[i][4] < 0)
                                                       {
                                                                   bubbles[i][3]--;
                                                                   if(bubbles[i][3] < -10)
                                                                   {
                                                                               bubbles[i][4] = 1;   
                                                                   }   
                                                       }
                                                       bubbles[i][1] -= 3;   
                                           }
                               }                                         
                   }
       }
       
       /**
        * All cells share one sprite frame: the sprite is placed and drawn at each cell, then
        * advanced once. When its loop finishes the list is set to null and the explosion stops
        * drawing.
        */
       public void drawExplosions(Graphics g)
       {
                   for(int i=0; i<explosionCells.length; i++)
                   {
                               explosionSprite.setDrawX(gridPosX + (explosionCells[i][0]*cellWidth) + 2);
                               explosionSprite.setDrawY(gridPosY + (explosionCells[i][1]*cellHeight));
                               explosionSprite.drawFrame(g);   
                   }
                   explosionSprite.update();
                   if(explosionSprite.loopFinished())
                   {
                               explosionCells = null;   
                   }
                   
       }

       /**
        * Needs the grid built by the constructor, because it loads each bobo's image. It also
        * creates the explosion sprite and loads the HUD and bubble images that draw relies on.
        */
       public static void loadImages()        
       {
                   for(int i=0; i<bobos.length; i++)
                   {
                               for(int j=0; j<bobos[i].length; j++)
                               {
                                           if(bobos[i][j] != null)
                                           {
                                                       bobos[i][j].loadImage();   
                                           }
                               }
                   }
                   explosionSprite = new VelnelixSprite(11, Res.SPRITES_PATHS[11]+".png", Res.SPRITES_PATHS[11]+".anu", -1, -1, Res.POOL_SIZE);
                   explosionSprite.loadPoolImage();
                   hudImage = MainManager.createImage(Res.SPRITES_PATHS[13]+".png");
                   bubbleImage = MainManager.createImage(Res.SPRITES_PATHS[12]+".png");
                   bubbleWidth = bubbleImage.getWidth();
                   bubbleHeight = bubbleImage.getHeight();
       }
     
       /**
        * Returns true only when no move is left. It reads every cell, so it needs a full grid,
        * which refillOneBobo guarantees before setting checkCombinations. Any bomb (9) or type 10
        * counts as a move, and so does any ordinary bobo with two or more orthogonal neighbours of
        * its own type or multicolor.
        */
       public boolean checkAvailableCombinations()
       {
                   for(int i=0; i<rows; i++)
                   {
                               for(int j=0; j<columns; j++)
                               {
                                           int connectedBobos = 0;
                                           int currentType = bobos[i][j].getType();
                                           if(currentType == 9 || currentType == 10)
                                           {
                                                       return false;
                                           }
                                           // A multicolor counts as a move when it touches another
                                           // multicolor or when any two of its neighbours share a
                                           // type, since it can link those two.
                                           if(currentType == 8)
                                           {
                                                       // Distinct defaults so missing neighbours never compare equal
                                                       int top, bottom, left, right;
                                                       top = -1;
                                                       bottom = -2;
                                                       left = -3;
                                                       right = -4;
                                                       // Top
                                                       if((i-1) >= 0)
                                                       {
                                                                   if(bobos[i-1][j].getType() == 8)
                                                                   {
                                                                               return false;
                                                                   }
                                                                   top = bobos[i-1][j].getType();   
                                                       }
                                                       // Bottom
                                                       if((i+1) < bobos.length)
                                                       {
                                                                   if(bobos[i+1][j].getType() == 8)
                                                                   {
                                                                               return false;
                                                                   }
                                                                   bottom = bobos[i+1][j].getType();
                                                       }
                                                       // Left
                                                       if((j-1) >= 0)
                                                       {
                                                                   if(bobos[i][j-1].getType() == 8)
                                                                   {
                                                                               return false;
                                                                   }
                                                                   left = bobos[i][j-1].getType();
                                                       }
                                                       // Right
                                                       if((j+1) < bobos[i].length)
                                                       {
                                                                   if(bobos[i][j+1].getType() == 8)
                                                                   {
                                                                               return false;
                                                                   }
                                                                   right = bobos[i][j+1].getType();
                                                       }
                                                       // If the left and right neighbours are both type 2,
                                                       // left == right holds and the three cells form a
                                                       // chain through the multicolor.
                                                       if(top == bottom || top == left || top == right || bottom == left || bottom == right || left == right)
                                                       {
                                                                   return false;   
                                                       }
                                           }
                                           else
                                           {
                                                       // Top
                                                       if(((i-1) >= 0) && (bobos[i-1][j].getType() == currentType || bobos[i-1][j].getType() == 8))
                                                       {
                                                                   ++connectedBobos;
                                                       }
                                                       // Bottom
                                                       if(((i+1) < bobos.length) && (bobos[i+1][j].getType() == currentType || bobos[i+1][j].getType() == 8))
                                                       {
                                                                   ++connectedBobos;
                                                       }
                                                       // Left
                                                       if(((j-1) >= 0) && (bobos[i][j-1].getType() == currentType || bobos[i][j-1].getType() == 8))
                                                       {
                                                                   ++connectedBobos;
                                                       }
                                                       // Right
                                                       if(((j+1) < bobos[i].length) && (bobos[i][j+1].getType() == currentType || bobos[i][j+1].getType() == 8))
                                                       {
                                                                   ++connectedBobos;
                                                       }
                                                       // Two matching neighbours plus this cell make three,
                                                       // the minimum that hasEnoughSelected accepts.
                                                       if(connectedBobos >= 2)
                                                       {
                                                                   return false;
                                                       }
                                           }
                               }
                   }
                   return true;
       }

       /**
        * Copies the part's region from the HUD sheet. Every part except the clock is drawn as a
        * left half followed by its mirror, so its drawn width is twice the width in the table.
        */
       private static void drawHudPart(Graphics g, int hudPartID, int drawX, int drawY)
       {              
                   g.drawRegion(hudImage, Define.HUD_IMG_REFERENCES[hudPartID][0], Define.HUD_IMG_REFERENCES[hudPartID][1], Define.HUD_IMG_REFERENCES[hudPartID][2], Define.HUD_IMG_REFERENCES[hudPartID][3], 0, drawX, drawY, 0);
                   if(hudPartID != HUD_CLOCK)
                   {
                               // Mirrored copy completes the symmetric right half
                               g.drawRegion(hudImage, Define.HUD_IMG_REFERENCES[hudPartID][0], Define.HUD_IMG_REFERENCES[hudPartID][1], Define.HUD_IMG_REFERENCES[hudPartID][2], Define.HUD_IMG_REFERENCES[hudPartID][3], 2, drawX+Define.HUD_IMG_REFERENCES[hudPartID][2], drawY, 0);
                   }
       }
       
       /**
        * Starts the banner: text from the text buffer, the banner font, x at the right screen edge
        * and zero height. drawMessageBanner recognises the first frame by x being equal to the
        * screen width.
        */
       private void showMessage(int txtID)
       {
                   message = MainManager.txtBuff.getMainLine(txtID);
                   MainManager.strManager.setCurrentFont(2);
                   briefingMessagePosX = MainManager.SCR_WIDTH;
                   briefingMessageHeight = 0;      
       }
       
       /**
        * Animates the banner in three phases chosen by the text x. It slides in 15 pixels per draw
        * while the height opens by 15 up to 60. It holds at the centre until 3000 ms after the
        * first draw, so slide-in time counts toward the hold. It then slides off while the height
        * closes by 10 per draw, clearing message at zero; from 60 that takes seven draws.
        */
       private void drawMessageBanner(Graphics g, int outLineColor, int backColor, int textColor)
       {
                   if(briefingMessagePosX == MainManager.SCR_WIDTH)
                   {
                               MainManager.clockTimer = MainManager.currentTime;      
                   }
                   if(briefingMessagePosX > MainManager.SCR_WIDTH_HALF)
                   {
                               briefingMessagePosX-=15;
                               if(briefingMessagePosX < MainManager.SCR_WIDTH_HALF)
                               {
                                                       briefingMessagePosX = MainManager.SCR_WIDTH_HALF;   
                               }
                               if(briefingMessageHeight < 60)
                               {
                                                       briefingMessageHeight += 15;   
                               }
                   }
                   else if(briefingMessagePosX == MainManager.SCR_WIDTH_HALF)
                   {             
                               if(MainManager.currentTime-MainManager.clockTimer > 3000)
                               {
                                                       // One 5-pixel step moves x below the centre, which
                                                       // switches to the exit phase on the next draw.
                                                       briefingMessagePosX-=5;   
                               }  
                               if(briefingMessageHeight < 60)
                               {
                                                       briefingMessageHeight += 15;   
                               } 
                   }
                   else
                   {
                               briefingMessagePosX-=15;   
                               if(briefingMessageHeight <= 0)
                               {
                                                       message = null;
                                                       MainManager.strManager.setCurrentFont(3);
                                                       return;
                               }
                               else
                               {
                                                       briefingMessageHeight-=10;         
                               }
                   }
                   int posY = MainManager.SCR_HEIGTH_HALF - (briefingMessageHeight>>1);
                   
                   // Clips to the banner band and fills it with the outline colour. The inner fill
                   // is clipped 2 pixels in from the top and bottom, leaving the outline showing
                   // as edges. A banner 4 pixels high or less shows only the outline.
                   g.setClip(0, posY, MainManager.SCR_WIDTH, briefingMessageHeight);
                   g.setColor(outLineColor);
                   g.fillRect(0, posY, MainManager.SCR_WIDTH, briefingMessageHeight);
                   if(briefingMessageHeight > 4)
                   {
                               g.setColor(backColor);   
                               g.setClip(0, posY+2, MainManager.SCR_WIDTH, briefingMessageHeight-4);
                               g.fillRect(0, posY, MainManager.SCR_WIDTH, briefingMessageHeight);  
                               MainManager.drawFillRoundCircleRepeated(g, backColor, textColor, MainManager.SCR_WIDTH_HALF-120, 
                                                                                                                                                                        MainManager.SCR_HEIGTH_HALF-120, 240, MainManager.bandWidth);
                               MainManager.strManager.drawString(g, message, briefingMessagePosX, 
                                                                                                                                                                        MainManager.SCR_HEIGTH_HALF-MainManager.strManager.getHalfHeight(), 1);
                   }
       }
       
       /**
        * Ends the round: unloads every bobo and clears the shared sprite data, the image pool
        * counters, the images and the banner. The static grid is null afterwards, so
        * loadInitialBobos must rebuild it before draw or the static helpers run again.
        */
       public void unload()
       {
                   cellStates = null;
                   if(bobos != null)
                   {
                               for(int i=0; i<bobos.length; i++)
                               {
                                           for(int j=0; j<bobos[i].length; j++)
                                           {
                                                       if(bobos[i][j] != null)
                                                       {
                                                                   bobos[i][j].unload();   
                                                       }
                                                       bobos[i][j] = null;
                                           }
                               }
                   }
                   bobos = null;
                   VelnelixSprite.unloadSpriteData();
                   Bobo.poolImagesLoaded = null;
                   bubbles = null;
                   bubbleImage = null;
                   explosionCells = null;
                   explosionSprite = null;
                   hudImage = null;
                   message = null;
                   
       }
}
