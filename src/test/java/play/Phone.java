package play;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator as the phone does, plays it with keys and taps, and reads the
 * game's state through the MIDlet's own class loader.
 */
public final class Phone {
    public static final int LSK = -6, RSK = -7, CLEAR = -8;
    public static final int LANGUAGE = 2, SOUND = 3, TITLE = 4, MENU = 5, GAME = 7;
    public static final String CANVAS = "Main.GameCanvas", BOARD = "Main.Board";

    public final MIDlet midlet;

    private Phone(MIDlet midlet) {
        this.midlet = midlet;
    }

    /** Starts the game: on the key device (no pointer) or on a 240x320 touch screen. */
    public static Phone start(boolean touch, String... hostArgs) throws Exception {
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        List<String> args = new ArrayList<String>(Arrays.asList(hostArgs));
        args.addAll(touch ? Arrays.asList("--resizableDevice", "240", "320")
                : Arrays.asList("--device", "keydevice/device.xml"));
        args.add("Main.BoboLinkies_MIDlet");
        Headless.main(args.toArray(new String[0]));
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        if (midlet == null || midlet == before || !midlet.getClass().getName().equals("Main.BoboLinkies_MIDlet"))
            throw new AssertionError("the MIDlet did not start: " + midlet);
        return new Phone(midlet);
    }

    public Class<?> type(String name) throws Exception {
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    public Object get(String cls, String name) throws Exception {
        return field(type(cls), name).get(null);
    }

    public Object get(Object obj, String name) throws Exception {
        return field(obj.getClass(), name).get(obj);
    }

    public void set(String cls, String name, Object value) throws Exception {
        field(type(cls), name).set(null, value);
    }

    public void set(Object obj, String name, Object value) throws Exception {
        field(obj.getClass(), name).set(obj, value);
    }

    /** Calls a method by name and argument count; a String target names a class for a static call. */
    public Object call(Object target, String name, Object... args) throws Exception {
        Class<?> c = target instanceof String ? type((String) target) : target.getClass();
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(target instanceof String ? null : target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    public Object canvas() throws Exception {
        return get("Main.BoboLinkies_MIDlet", "firExit_Canvas");
    }

    public int state() throws Exception {
        return (Integer) get(CANVAS, "state");
    }

    public int menuId() throws Exception {
        return (Integer) get(get(CANVAS, "menuList"), "menuId");
    }

    public String text(int line) throws Exception {
        return (String) call(CANVAS, "getText", line);
    }

    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    public void waitState(final int state) throws Exception {
        waitFor("state " + state, () -> state() == state);
    }

    public void waitMenu(final int menuId) throws Exception {
        waitFor("menu " + menuId, () -> state() == MENU && menuId() == menuId);
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and holds a key for two frames, as the game polls keys once a frame. */
    public void key(int... codes) throws Exception {
        for (int code : codes) {
            display().keyPressed(code);
            Thread.sleep(100);
            display().keyReleased(code);
            Thread.sleep(100);
        }
    }

    public void tap(int x, int y) throws Exception {
        swipe(x, y);
    }

    /** Touches the first point, drags through the others and lifts the finger at the last one. */
    public void swipe(int... xy) throws Exception {
        display().pointerPressed(xy[0], xy[1]);
        Thread.sleep(150);
        for (int i = 2; i < xy.length; i += 2) {
            display().pointerDragged(xy[i], xy[i + 1]);
            Thread.sleep(150);
        }
        display().pointerReleased(xy[xy.length - 2], xy[xy.length - 1]);
        Thread.sleep(150);
    }

    /** The lines of a string table as the jar holds it. */
    public static String[] lines(String path) throws Exception {
        java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(
                Phone.class.getResourceAsStream(path), "UTF-8"));
        List<String> lines = new ArrayList<String>();
        for (String line; (line = in.readLine()) != null;) lines.add(line);
        in.close();
        return lines.toArray(new String[0]);
    }

    public String[] labels() throws Exception {
        return (String[]) get(get(CANVAS, "menuList"), "itemLabels");
    }

    public int selected() throws Exception {
        return (Integer) get(get(CANVAS, "menuList"), "selectedIndex");
    }

    /** Text of the popup or help box once paint has built it. */
    public String popupText() throws Exception {
        waitFor("the popup", () -> get(CANVAS, "popup") != null);
        return get(get(CANVAS, "popup"), "text").toString();
    }

    /** First run: picks a language row (0 EN .. 5 BR), answers the sound question and passes the title. */
    public void toMainMenu(int languageRow, boolean sound) throws Exception {
        toSoundQuestion(languageRow);
        Thread.sleep(200);
        key(sound ? LSK : RSK);
        waitState(TITLE);
        key('5');
        waitMenu(1);
    }

    /** Language list -> the given row, until the sound question shows. */
    public void toSoundQuestion(int languageRow) throws Exception {
        waitMenuOf(LANGUAGE, 0);
        for (int i = 0; i < languageRow; i++) key('8');
        key('5');
        waitState(SOUND);
    }

    public void waitMenuOf(final int state, final int menuId) throws Exception {
        waitFor("menu " + menuId + " in state " + state, () -> state() == state && menuId() == menuId);
    }

    /** Main menu -> Play -> with time (mode 1) or without (mode 0), until the bubbles have landed. */
    public Object play(boolean withTime) throws Exception {
        key('5');
        waitMenu(2);
        if (!withTime) key('8');
        key('5');
        waitState(GAME);
        final Object board = get(CANVAS, "board");
        waitFor("the board to settle", () -> (Integer) get(board, "gameState") == 1 && get(board, "message") == null);
        return board;
    }

    public Object[][] bubbles() throws Exception {
        return (Object[][]) get(BOARD, "bubbles");
    }

    public void setType(int row, int col, int type) throws Exception {
        set(bubbles()[row][col], "type", type);
    }

    /** Moves the board cursor from where it is to (row, col) with the keypad. */
    public void moveCursor(int row, int col) throws Exception {
        while ((Integer) get(BOARD, "cursorY") > row) key('2');
        while ((Integer) get(BOARD, "cursorY") < row) key('8');
        while ((Integer) get(BOARD, "cursorX") > col) key('4');
        while ((Integer) get(BOARD, "cursorX") < col) key('6');
    }

    /** Picks the bubble at (row, col), steps along the keypad directions given, then confirms with 5. */
    public void chain(int row, int col, char... steps) throws Exception {
        moveCursor(row, col);
        key('5');
        for (char step : steps) key(step);
        key('5');
        Thread.sleep(300);
    }

    /** Lays the board out so that no cell has a move left: colours 0..3 where no two neighbours match. */
    public void noMoveBoard() throws Exception {
        Object[][] b = bubbles();
        for (int r = 0; r < b.length; r++)
            for (int c = 0; c < b[r].length; c++) setType(r, c, (r % 2) * 2 + (c % 2));
    }

    /** Leaves no move on the board, lets the game-over scan run and waits for the result banner to close. */
    public void endGame(final Object board) throws Exception {
        noMoveBoard();
        set(board, "clean", true);
        waitFor("the game-over banner to close", () -> (Integer) get(board, "gameState") == 2 && get(board, "message") == null);
    }

    /** After the game-over banner: 5 goes on to the name entry. */
    public void toNameEntry() throws Exception {
        key('5');
        waitFor("the name entry", () -> (Integer) get(CANVAS, "subMode") == 1 && !(Boolean) get(CANVAS, "loadDone"));
    }

    /** Ends the game thread the way the exit popup does, and waits until it has saved and stopped. */
    public void stop() throws Exception {
        if (!running()) return;
        set(CANVAS, "nextState", 6);
        set(CANVAS, "state", 6);
        waitEnded();
    }

    public static void waitEnded() throws Exception {
        waitFor("the game thread to end", () -> !running());
    }

    public static boolean running() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement e : stack)
                if (e.getClassName().equals("Main.GameCanvas") && e.getMethodName().equals("run")) return true;
        return false;
    }
}
