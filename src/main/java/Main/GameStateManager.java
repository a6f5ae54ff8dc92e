/*
 * Loads and frees the images, fonts, songs and board that each numbered game state needs, keeping
 * the objects themselves in static fields of GameCanvas. releaseState frees whatever
 * GameCanvas.previousState loaded. advanceState loads the new state one step per call through the
 * shared step counter, so it has to be called repeatedly until it returns true. getProgress turns
 * that same counter into a percentage for a loading display, and pendingMusic carries the font
 * chosen in step 0 through to step 5.
 */
package Main;

import javax.microedition.lcdui.Image;
import kitUtils.TextRenderer;

public final class GameStateManager {

    /**
     * Current loading step, 0 to 5. advanceState moves it forward and getProgress reads it.
     */
    public static int step;
    /**
     * True only after a call that ran step 1, because every call to advanceState clears it first.
     */
    public static boolean waiting;

    /**
     * Font id that initState picks and step 5 selects. The value 1 means font 1, selected in step
     * 0, simply stays in use.
     */
    private static int pendingMusic;
    /**
     * Cleared when loading finishes; no code here assigns it.
     */
    public static javax.microedition.lcdui.Image loadedImage;

    /**
     * Aquí se liberan imagenes, sonidos y musica para el estado actual del juego
     */
    public static void releaseState() {
        freeStateResources(GameCanvas.previousState);
    }

    /**
     * Each case drops the references and fonts that the matching state's load steps created.
     * bottomBar is never nulled here, so it can survive from state 5 into state 7. States without
     * a case, such as 6, only get the gc call.
     */
    private static void freeStateResources(int STATE) {
        switch (STATE) {
            case 1:
                GameCanvas.bgImage = null;
                TextRenderer.unloadFont(1);
                break;
            case 2:
                TextRenderer.unloadFont(0);
                break;
            case 3:
                TextRenderer.unloadFont(0);
                TextRenderer.unloadFont(2);
                GameCanvas.bubbleImage = null;
                break;
            case 4:
                GameCanvas.menuBg = null;
                GameCanvas.infoBg = null;
                break;
            case 5:
                GameCanvas.bubbleImage = null;
                GameCanvas.overlayImage = null;
                GameCanvas.leftDecor = null;
                GameCanvas.rightDecor = null;
                GameCanvas.disposeCards();
                TextRenderer.unloadFont(0);
                GameCanvas.menu.resetSelection();
                GameCanvas.sound.stopAll();
                break;
            case 7:
                TextRenderer.unloadFont(3);
                GameCanvas.board.dispose();
                GameCanvas.board = null;
                GameCanvas.gameOverImage = null;
                GameCanvas.sound.stopAll();
                break;
        }
        System.gc();
    }

    /**
     * Se cargan imagenes, sonidos y musica para el estado actual del juego
     *
     */
    public static boolean advanceState(int slot) {
        boolean done = false;
        // Cleared on every call, so it is true only after a step-1 call and false after every
        // other step.
        waiting = false;
        // un paso de carga por llamada; el paso 5 termina y vuelve a 0
        switch (step) {
            case 0:
                TextRenderer.selectFont(1);
                if (GameCanvas.dialog != null) {
                    GameCanvas.releaseMedia();
                }
                // startThread runs whenever dialogType is not -1, whether or not a dialog existed.
                if (GameCanvas.dialogType != -1) {
                    GameCanvas.startThread();
                }
                initState(slot);
                break;
            case 1:
                waiting = true;
                break;
            case 2:
                collectGarbage(slot);
                break;
            case 3:
                loadStateAssets(slot);
                break;
            case 4:
                setStateAnimations(slot);
                break;
            // The final step resets step to 0 so the next load starts again from the beginning,
            // and it skips the increment below.
            case 5:
                step = 0;
                loadedImage = null;
                done = true;
                GameCanvas.loadFinished = true;
                // Example: slot 3 set pendingMusic to 2, so font 1 is unloaded and font 2
                // selected. For slots 1 and 4 font 1 stays.
                if (pendingMusic != 1) {
                    TextRenderer.unloadFont(1);
                    TextRenderer.selectFont(pendingMusic);
                }
                break;
        }

        // The calls return false for steps 0 to 4 and true on the sixth call.
        if (!done) {
            step++;
        }
        return done;
    }

    private static void collectGarbage(int slot) {
        try {
            System.gc();
        } catch (Exception e) {
        }
    }

    /**
     * A failed image load jumps to the empty catch and skips the rest of its case. For slot 4, if
     * splash.png fails then infoBg is never loaded.
     */
    private static void loadStateAssets(int slot) {
        try {
            switch (slot) {
                case 1:
                    GameCanvas.bgImage = Image.createImage("/renrolia.png");
                    break;
                case 3:
                    GameCanvas.bubbleImage = Image.createImage("/nubeNaranja.png");
                    break;
                case 4:
                    GameCanvas.menuBg = Image.createImage("/splash.png");
                    GameCanvas.infoBg = Image.createImage("/logo.png");
                    break;
                case 5:
                    GameCanvas.bottomBar = GameCanvas.loadImage("/arboles.png");
                    GameCanvas.bubbleImage = GameCanvas.loadImage("/nubeNaranja.png");
                    GameCanvas.overlayImage = GameCanvas.loadImage("/destello.png");
                    GameCanvas.leftDecor = GameCanvas.loadImage("/nube1.png");
                    GameCanvas.rightDecor = GameCanvas.loadImage("/nube2.png");
                    GameCanvas.initCards();
                    break;
                case 7:
                    // bottomBar may still be set from state 5, because freeing state 5 does not
                    // clear it.
                    if (GameCanvas.bottomBar == null) {
                        GameCanvas.bottomBar = GameCanvas.loadImage("/arboles.png");
                    }
                    GameBoard.loadResources();
                    break;
            }
            System.gc();
        } catch (Exception ex) {
        }
    }

    /**
     * Preloads the state's songs into SoundPlayer slots. Slot 7 asks for four songs, which is
     * exactly as many slots as SoundPlayer has.
     */
    private static void setStateAnimations(int slot) {
        try {
            switch (slot) {
                case 4:
                    GameCanvas.sound.loadSong((byte) 0);
                    break;
                case 5:
                    GameCanvas.sound.loadSong((byte) 0);
                    break;
                case 7:
                    GameCanvas.sound.loadSong((byte) 1);
                    GameCanvas.sound.loadSong((byte) 4);
                    GameCanvas.sound.loadSong((byte) 5);
                    GameCanvas.sound.loadSong((byte) 3);
                    break;
            }
            System.gc();
        } catch (Exception ex) {
        }

    }

    /**
     * Step 0 work: sets per-state flags, records the font for step 5 and, for slot 7, builds the
     * board that GameBoard.loadResources and freeing state 7 later depend on.
     */
    private static void initState(int slot) {

        switch (slot) {
            case 1:
                GameCanvas.lastTapTime = GameCanvas.now;
                // State 1 keeps font 1, which freeing state 1 unloads.
                pendingMusic = 1;
                break;
            case 2:
                pendingMusic = 0;
                break;
            case 3:
                GameCanvas.soundOn = false;
                pendingMusic = 2;
                break;
            case 4:
                pendingMusic = 1;
                break;
            case 5:
                GameCanvas.menuMode = 0;
                pendingMusic = 0;
                break;
            case 7:
                pendingMusic = 3;
                GameCanvas.inputState = 0;
                GameCanvas.selectedLevel = 0;
                GameCanvas.board = new GameBoard(GameCanvas.boardData, 18, 20, 9, 6, 30);
                break;
        }
        System.gc();
    }

    /**
     * Example: step 3 gives 60 and step 5 gives 100. Once step 5 runs, step is 0 again and the
     * result is 0.
     */
    public static int getProgress() {
        return (step * 100) / 5;
    }

    /**
     * True only for slots 4, 5 and 7. Every other slot, including unlisted ones, gives false.
     */
    public static boolean isPersistentState(int slot) {
        switch (slot) {
            case 1:
            case 2:
            case 3:
                return false;
            case 4:
                return true;
            case 5:
                return true;
            case 7:
                return true;
            default:
                return false;
        }
    }

}
