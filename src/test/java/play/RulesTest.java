/*
 * Checks single game rules behind the menu and play tests: chain scoring and the capped time bar,
 * refused short or mixed chains, when the game-over scan ends a game, ranking insertion, multi-tap
 * name entry and the loading of each language's texts. Board tests rig cells through Phone.setType
 * and call game methods directly where playing by keys would be slow. endsWithNoMove sets clean,
 * lets one frame run and reports whether gameState became 2.
 */
package play;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.After;
import org.junit.Test;

/** The rules the jobs rest on: chain scoring and refill, refused chains, game end, ranking, multi-tap, languages. */
public class RulesTest {
    private Phone phone;

    @After
    public void stop() throws Exception {
        if (phone != null) phone.stop();
    }

    private int score(Object board) throws Exception {
        return (Integer) phone.get(board, "currentScore");
    }

    /**
     * Each call starts a new phone, so a test that needs a second game must stop the first phone
     * before starting another.
     */
    private Object untimedGame() throws Exception {
        phone = Phone.start(false);
        phone.toMainMenu(0, false);
        return phone.play(false);
    }

    /** Lets one frame of the board run and tells whether the game-over scan ended the game. */
    private boolean endsWithNoMove(Object board) throws Exception {
        // clean set true makes the board run its game-over scan; 300 ms leaves time for a frame.
        phone.set(board, "clean", true);
        Thread.sleep(300);
        return (Integer) phone.get(board, "gameState") == 2;
    }

    @Test
    public void longerChainsScoreMoreAndTheTimeBarRefillsOnlyToFull() throws Exception {
        Object board = untimedGame();
        // The path right, up, right links (8,0), (8,1), (7,1) and (7,2); '2' is up, as moveCursor
        // shows.
        int[][] cells = { { 8, 0 }, { 8, 1 }, { 7, 1 }, { 7, 2 } };
        for (int[] cell : cells) phone.setType(cell[0], cell[1], 1);
        phone.chain(8, 0, '6', '2', '6');
        assertEquals("(4-2)*4", 8, score(board));
        // Stopped before the second start, since only one game thread may run.
        phone.stop();

        phone = Phone.start(false);
        phone.toMainMenu(0, false);
        board = phone.play(true);
        phone.set(board, "lastTime", Long.MAX_VALUE / 2); // no second passes while the chain is played
        // 59 plus the 2 of a three-chain would be 61, but the bar stops at 60.
        phone.set(board, "currentScore", 59);
        for (int c = 0; c < 3; c++) phone.setType(8, c, 1);
        phone.chain(8, 0, '6', '6');
        assertEquals("a chain worth 2 fills a bar at 59 to 60", 60, score(board));
    }

    @Test
    public void shortAndMixedChainsDoNotPop() throws Exception {
        Object board = untimedGame();
        Object[][] bubbles = phone.bubbles();
        phone.setType(8, 0, 1);
        phone.setType(8, 1, 1);
        phone.setType(8, 2, 2);
        phone.chain(8, 0, '6');
        // The same bubble object still sits at (8,1), so nothing was popped.
        assertEquals("two bubbles score nothing", 0, score(board));
        assertEquals(bubbles[8][1], phone.bubbles()[8][1]);

        phone.moveCursor(8, 0);
        // '5' picks (8,0), the first '6' links the same colour and the second steps onto colour 2,
        // which ends the chain.
        phone.key('5', '6', '6');
        assertFalse("the step onto another colour ends the chain", (Boolean) phone.get(board, "chaining"));
        assertEquals(0, score(board));
        assertEquals(bubbles[8][2], phone.bubbles()[8][2]);
        for (int[] row : (int[][]) phone.get(Phone.BOARD, "bubbleFlags"))
            for (int flag : row) assertEquals("the chain is unmarked", -1, flag);
    }

    @Test
    public void aWildcardBetweenTwoEqualBubblesOrABombKeepsTheGameGoing() throws Exception {
        Object board = untimedGame();
        // The pattern (r%2)*2+(c%2) gives rows 0,1,0,1… and 2,3,2,3…; at (1,1), type 8 sits
        // between two 2s at (1,0) and (1,2).
        phone.noMoveBoard();
        phone.setType(1, 1, 8);
        assertFalse(endsWithNoMove(board));
        phone.setType(1, 1, 3);
        phone.setType(4, 4, 9);
        assertFalse(endsWithNoMove(board));
        // Type 0 is what the pattern holds at (4,4), so the board has no move left again.
        phone.setType(4, 4, 0);
        assertEquals(true, endsWithNoMove(board));
    }

    @Test
    public void rankingInsertShiftsDownAndDropsTheLast() throws Exception {
        phone = Phone.start(false);
        phone.waitMenuOf(Phone.LANGUAGE, 0);
        Object canvas = phone.canvas();
        // An empty table holds zeros, and a score of 0 finds no slot.
        assertEquals("0 never enters an empty table", -1, phone.call(canvas, "findRankSlot", 0, 0));
        // Each higher score finds slot 0 and pushes the others down, so the table ends as 500 to
        // 100.
        for (int score = 100; score <= 500; score += 100) {
            int slot = (Integer) phone.call(canvas, "findRankSlot", 0, score);
            phone.call(Phone.CANVAS, "insertRank", 0, slot, score, "P" + score);
        }
        assertArrayEquals(new int[] { 500, 400, 300, 200, 100 }, ((int[][]) phone.get(Phone.CANVAS, "rankScores"))[0]);
        // An equal score goes below the one it ties; inserting at 3 moves 200 down and drops 100.
        assertEquals("a tie ranks below", 3, phone.call(canvas, "findRankSlot", 0, 300));
        phone.call(Phone.CANVAS, "insertRank", 0, 3, 300, "NEW");
        assertArrayEquals(new int[] { 500, 400, 300, 300, 200 }, ((int[][]) phone.get(Phone.CANVAS, "rankScores"))[0]);
        assertArrayEquals(new String[] { "P500", "P400", "P300", "NEW", "P200" },
                ((String[][]) phone.get(Phone.CANVAS, "rankNames"))[0]);
        // 200 now only ties the last row, and a slot below it would be outside the table.
        assertEquals(-1, phone.call(canvas, "findRankSlot", 0, 200));
        assertEquals("the other table is untouched", 0, ((int[][]) phone.get(Phone.CANVAS, "rankScores"))[1][0]);
    }

    @Test
    public void multiTapCyclesLettersAndClearDeletes() throws Exception {
        Object board = untimedGame();
        phone.set(board, "currentScore", 5);
        phone.endGame(board);
        phone.toNameEntry();
        // Four taps of '2' run A, B, C and wrap back to A.
        phone.key('2', '2', '2', '2');
        assertEquals("A, B, C, then A again", "A", phone.get(Phone.CANVAS, "typedText"));
        phone.key('1', '1');
        assertEquals("A1", phone.get(Phone.CANVAS, "typedText"));
        phone.key(Phone.CLEAR);
        assertEquals("A", phone.get(Phone.CANVAS, "typedText"));
        // A changed key commits the letter: A, D, G, J and M make five, '7' adds P as the sixth
        // and '9' overwrites it with W.
        phone.key('3', '4', '5', '6', '7', '9');
        assertEquals("six letters at most, the last is overwritten", "ADGJMW", phone.get(Phone.CANVAS, "typedText"));
    }

    @Test
    public void eachOfferedLanguageLoadsItsOwnTexts() throws Exception {
        phone = Phone.start(false);
        phone.waitMenuOf(Phone.LANGUAGE, 0);
        // Rows 0 to 5 of the language list in order.
        String[] files = { "EN", "ES", "FR", "IT", "PT", "BR" };
        Object menu = phone.get(Phone.CANVAS, "menuList");
        for (int row = 0; row < files.length; row++) {
            // Sets the selection directly and reloads, with no key presses between languages.
            phone.set(menu, "selectedIndex", row);
            phone.call(phone.canvas(), "reloadMenu");
            String[] lines = Phone.lines("/" + files[row] + "_main.txt");
            for (int i = 0; i < lines.length; i++) assertEquals(files[row] + " line " + i, lines[i], phone.text(i));
        }
    }
}
