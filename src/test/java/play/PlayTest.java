/*
 * Plays whole games through Phone on the key device: a timed game, an untimed game, pause, the
 * game over with name entry and ranking, and the phone pausing and resuming the MIDlet. Each test
 * reaches the board with toMainMenu and play. It then rigs the board by writing bubble types and
 * board fields such as currentScore, lastTime and clean, and plays chains with the keypad. The
 * private helpers poll board fields until the game is over, the board is refilled or the result
 * banner has closed. After the banner closes, toNameEntry presses 5 to reach the name entry.
 */
package play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.After;
import org.junit.Test;

/** Jobs 6 to 9 and 17: timed and untimed games, pause, game over with name entry, interruption. */
public class PlayTest {
    private Phone phone;

    @After
    public void stop() throws Exception {
        if (phone != null) phone.stop();
    }

    /**
     * Reads an int field of the board object passed in.
     */
    private int board(Object board, String field) throws Exception {
        return (Integer) phone.get(board, field);
    }

    /** Three bubbles of one colour on the bottom row, linked left to right. */
    private void playChainOfThree() throws Exception {
        // Bottom row 8, columns 0 to 2, get colour 2; the chain starts at (8, 0) and steps right
        // twice.
        for (int c = 0; c < 3; c++) phone.setType(8, c, 2);
        phone.chain(8, 0, '6', '6');
    }

    /**
     * gameState 2 is game over; play returns once it is 1.
     */
    private void waitGameOver(final Object board) throws Exception {
        Phone.waitFor("game over", () -> board(board, "gameState") == 2);
    }

    private void waitBoardFull(final Object board) throws Exception {
        // The refill is done only when every cell holds a bubble that reports isDone and the
        // board's refilling flag is off.
        Phone.waitFor("the refill", () -> {
            for (Object[] row : phone.bubbles())
                for (Object b : row)
                    if (b == null || !(Boolean) phone.call(b, "isDone")) return false;
            return !(Boolean) phone.get(board, "refilling");
        });
    }

    /** Waits for the result banner to leave, then goes on to the name entry. */
    private void leaveBoard(final Object board) throws Exception {
        // The result banner is the board's message; it must be gone before 5 reaches the name
        // entry.
        Phone.waitFor("the banner to close", () -> phone.get(board, "message") == null);
        phone.toNameEntry();
    }

    @Test
    public void timedGameDrainsRefillsWithChainsAndEndsWithTheTimeAsResult() throws Exception {
        phone = Phone.start(false);
        phone.toMainMenu(0, false);
        final Object board = phone.play(true);
        // In timed mode currentScore is the time bar; dropping under 60 shows it drains.
        Phone.waitFor("the time bar to drain", () -> board(board, "currentScore") < 60);
        phone.set(board, "lastTime", Long.MAX_VALUE / 2); // no second passes while the chain is played
        // The bar is set to 40 so the chain's gain is visible: 40 plus 2 gives the 42 asserted.
        phone.set(board, "currentScore", 40);
        playChainOfThree();
        assertEquals("a chain of 3 refills 2", 42, board(board, "currentScore"));
        // Lets seconds pass again, so with the bar at 0 the next tick ends the game.
        phone.set(board, "lastTime", 0L);

        phone.set(board, "currentScore", 0);
        waitGameOver(board);
        assertEquals(phone.text(36), phone.get(board, "message"));
        int seconds = board(board, "time");
        leaveBoard(board);
        assertEquals(seconds, phone.get(Phone.CANVAS, "finalScore"));
    }

    @Test
    public void untimedGameScoresChainsAndEndsWhenNoMoveIsLeft() throws Exception {
        phone = Phone.start(false);
        phone.toMainMenu(0, false);
        Object board = phone.play(false);
        playChainOfThree();
        // A chain of n scores (n-2)*n, here (3-2)*3 = 3.
        assertEquals("(3-2)*3", 3, board(board, "currentScore"));
        waitBoardFull(board);
        assertEquals("the board still has moves", 1, board(board, "gameState"));

        // Type 9 is the bomb; the empty cell above it stands for a cell not yet refilled when the
        // bomb goes off.
        phone.setType(8, 4, 9);
        phone.bubbles()[7][4] = null; // a cell the refill has not reached yet
        phone.moveCursor(8, 4);
        phone.key('5');
        // 3 from the chain plus 7 from the blast gives the 10 awaited here.
        Phone.waitFor("the bomb to clear the 7 bubbles around the empty cell", () -> board(board, "currentScore") == 10);
        waitBoardFull(board);

        phone.noMoveBoard();
        phone.set(board, "clean", true);
        waitGameOver(board);
        assertEquals(phone.text(37), phone.get(board, "message"));
        leaveBoard(board);
        assertEquals("3 for the chain and 7 for the blast", 10, phone.get(Phone.CANVAS, "finalScore"));
    }

    @Test
    public void pauseResumesOrLeavesToTheMenu() throws Exception {
        phone = Phone.start(false);
        phone.toMainMenu(0, false);
        Object board = phone.play(true);
        // LSK pauses; the 1.5 s sleep checks that the clock stands still.
        phone.key(Phone.LSK);
        assertTrue((Boolean) phone.get(Phone.CANVAS, "paused"));
        int seconds = board(board, "time");
        Thread.sleep(1500);
        assertEquals("no time passes in pause", seconds, board(board, "time"));
        phone.key('5');
        assertFalse((Boolean) phone.get(Phone.CANVAS, "paused"));

        // Pausing again, RSK leaves the game for the main menu.
        phone.key(Phone.LSK);
        phone.key(Phone.RSK);
        phone.waitMenu(1);
    }

    @Test
    public void gameOverAsksForANameAndSavesItInTheRanking() throws Exception {
        phone = Phone.start(false);
        phone.toMainMenu(0, false);
        Object board = phone.play(false);
        playChainOfThree();
        waitBoardFull(board);
        phone.endGame(board);
        phone.toNameEntry();
        // pauseApp during the name entry must leave paused false, so the typed name is not held
        // up.
        org.microemu.MIDletBridge.getMIDletAccess().pauseApp();
        assertFalse("the name entry does not pause", (Boolean) phone.get(Phone.CANVAS, "paused"));
        org.microemu.MIDletBridge.getMIDletAccess().startApp();

        // Two taps of '2' give B; the 1.6 s wait commits it, '3' starts D, CLEAR removes it and
        // '4' adds G, giving BG.
        phone.key('2', '2');
        Thread.sleep(1600);
        phone.key('3', Phone.CLEAR, '4');
        assertEquals("BG", phone.get(Phone.CANVAS, "typedText"));
        phone.key(Phone.LSK);
        Phone.waitFor("the game-over screen", () -> (Integer) phone.get(Phone.CANVAS, "subMode") == 2);
        // The untimed game fills table 0, and the chain's 3 points put BG first.
        assertEquals("BG", ((String[][]) phone.get(Phone.CANVAS, "rankNames"))[0][0]);
        assertEquals(3, ((int[][]) phone.get(Phone.CANVAS, "rankScores"))[0][0]);
        assertEquals(10, javax.microedition.rms.RecordStore.openRecordStore("BOBO_ranking", false).getNumRecords());
        phone.key('5');
        phone.waitMenu(1);
    }

    @Test
    public void thePhonePausesAndResumesTheGameAndTheMusic() throws Exception {
        phone = Phone.start(false);
        phone.toMainMenu(0, true);
        // Pausing the MIDlet hides the canvas and stops the music; after startApp the 200 ms sleep
        // gives the music time to start again.
        org.microemu.MIDletAccess access = org.microemu.MIDletBridge.getMIDletAccess();
        access.pauseApp();
        assertTrue((Boolean) phone.get(Phone.CANVAS, "hidden"));
        assertFalse("music stops", (Boolean) phone.get("Main.SoundManager", "looping"));
        access.startApp();
        assertFalse((Boolean) phone.get(Phone.CANVAS, "hidden"));
        Thread.sleep(200);
        assertTrue("music starts again", (Boolean) phone.get("Main.SoundManager", "looping"));
        phone.key('8');
        assertEquals("the menu still runs", 1, phone.get(phone.get(Phone.CANVAS, "menuList"), "selectedIndex"));
        // Brings the selection back to PLAY so play's '5' starts a game.
        phone.key('2');

        phone.play(true);
        // pauseApp during a game sets paused, and after startApp '5' resumes it.
        access.pauseApp();
        assertTrue("the game pauses", (Boolean) phone.get(Phone.CANVAS, "paused"));
        access.startApp();
        phone.key('5');
        assertFalse((Boolean) phone.get(Phone.CANVAS, "paused"));
    }
}
