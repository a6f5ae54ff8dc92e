/*
 * Drives the game on a touch-enabled phone through the Phone helpers. One test taps a main-menu
 * row and waits for the menu to change. The other plays a short chain, ends the game, and types a
 * name with on-screen key taps, soft keys and a digit key. The After hook stops whichever phone
 * the test started.
 */
package play;

import static org.junit.Assert.assertEquals;


import org.junit.After;
import org.junit.Test;

/** Jobs 5 and 9 on a touch screen: the menu by taps, the board by swipes, the name by the on-screen keyboard. */
public class TouchTest {
    private Phone phone;

    @After
    public void stop() throws Exception {
        // The phone stays null if Phone.start failed, so there is nothing to stop.
        if (phone != null) phone.stop();
    }

    @Test
    public void mainMenuOpensAnItemByTouch() throws Exception {
        phone = Phone.start(true);
        phone.toMainMenu(0, false);
        Object menu = phone.get(Phone.CANVAS, "menuList");
        int height = (Integer) phone.get(menu, "scrollOffset");
        // The menu is centred on y=160 and the value read is treated as its height, split into
        // four rows, so the tap hits the middle of the third row: for a height of 200, top is 60,
        // a row is 50 and the tap lands at y=185.
        int top = 160 - (height >> 1), row = height / 4;
        phone.tap(120, top + 2 * row + row / 2);
        phone.waitMenu(4);
    }

    @Test
    public void nameEntryTypesWithTheOnScreenKeyboard() throws Exception {
        phone = Phone.start(true);
        phone.toMainMenu(0, false);
        final Object board = phone.play(false);
        for (int c = 0; c < 3; c++) phone.setType(8, c, 0);
        phone.swipe(35, 275, 69, 275, 103, 275);
        Phone.waitFor("the chain to pop", () -> (Integer) phone.get(board, "currentScore") == 3);
        Phone.waitFor("the refill", () -> !(Boolean) phone.get(board, "refilling"));
        phone.endGame(board);
        phone.tap(30, 300);
        Phone.waitFor("the on-screen keyboard", () -> phone.get(phone.canvas(), "textInput") != null);
        phone.tap(18, 205);
        phone.tap(41, 205);
        phone.tap(64, 260);
        assertEquals("QWX", phone.get(Phone.CANVAS, "typedText"));
        phone.tap(210, 305);
        assertEquals("the right soft key deletes", "QW", phone.get(Phone.CANVAS, "typedText"));
        phone.tap(18, 251);
        assertEquals("the bottom edge of a second-row key", "QWA", phone.get(Phone.CANVAS, "typedText"));
        phone.key('9');
        phone.tap(18, 205);
        phone.key('9');
        // Each '9' press adds a fresh W rather than cycling the Q that was just tapped, giving
        // QWA, then W, Q, W.
        assertEquals("a digit after an on-screen letter starts a new letter", "QWAWQW", phone.get(Phone.CANVAS, "typedText"));
        phone.tap(30, 305);
        Phone.waitFor("the game-over screen", () -> (Integer) phone.get(Phone.CANVAS, "subMode") == 2);
        assertEquals("QWAWQW", ((String[][]) phone.get(Phone.CANVAS, "rankNames"))[0][0]);
    }
}
