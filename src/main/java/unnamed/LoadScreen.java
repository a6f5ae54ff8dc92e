/*
 * Runs a screen transition as a series of small steps, so loading can be spread over several
 * calls. advance is called repeatedly with the target screen id. It walks a static step counter
 * through setup, a pause step, garbage collection, image loading and sprite loading, then reports
 * completion. reset frees what the current screen holds, and getProgress turns the step counter
 * into a percentage. All transition state lives in static fields here and on GameCanvas, so calls
 * for two targets must not interleave.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class LoadScreen {

    /**
     * Next step advance will run, from 0 to 5. It returns to 0 when a transition finishes, so each
     * transition takes six calls.
     */
    public static int stage;
    /**
     * Set only by the call that runs step 1 and cleared at the start of every call, so it is true
     * just between the second and third calls.
     */
    public static boolean pending;

    /**
     * Font index that enterStage picks for the target screen and that the final step applies.
     * Screens with no case in enterStage keep the previous value.
     */
    private static int nextStage;

    /**
     * Frees the resources of the screen GameCanvas reports as current, using the same screen ids
     * as advance.
     */
    public static void reset() {
        unloadStage(GameCanvas.currentStage);
    }

    // post logic
    private static void unloadStage(int i) {
        // Screen ids without a case free nothing but still trigger a collection.
        switch (i) {
            case 1: {
                GameCanvas.renroliaImage = null;
                TextFont.unloadFont(1);
                break;
            }
            case 2: {
                TextFont.unloadFont(0);
                break;
            }
            case 3: {
                TextFont.unloadFont(0);
                TextFont.unloadFont(2);
                GameCanvas.cloudImage = null;
                break;
            }
            case 4: {
                GameCanvas.splashImage = null;
                GameCanvas.logoImage = null;
                break;
            }
            case 5: {
                GameCanvas.cloudImage = null;
                TextFont.unloadFont(0);
                GameCanvas.menu.reset();
                GameCanvas.assets.clear();
                break;
            }
            case 7: {
                TextFont.unloadFont(3);
                GameCanvas.gameBoard.dispose();
                GameCanvas.gameBoard = null;
                GameCanvas.overlay = null;
                GameCanvas.assets.clear();
                break;
            }
        }
        System.gc();
    }

    // pre logic
    public static boolean advance(int i) {
        boolean z = false;
        // Cleared on every call, so pending reflects only the step just run.
        pending = false;
        switch (stage) {
            case 0:
                // Step 0 switches to font 1 for the loading display and silences audio before the
                // target screen's setup runs.
                TextFont.useFont(1);
                if (GameCanvas.musicPlayer != null) {
                    GameCanvas.releaseMusic();
                }
                if (GameCanvas.activeSound != -1) {
                    GameCanvas.stopSounds();
                }
                enterStage(i);
                break;
            case 1:
                pending = true;
                break;
            case 2:
                collectGarbage(i);
                break;
            case 3:
                loadStage(i);
                break;
            case 4:
                releaseSprites(i);
                break;
            case 5:
                stage = 0;
                z = true;
                GameCanvas.loadingDone = true;
                // Font 1 stays when the target uses it. Otherwise the loading font is dropped and
                // the target's font is enabled.
                if (nextStage != 1) {
                    TextFont.unloadFont(1);
                    TextFont.useFont(nextStage);
                    break;
                }
                break;
        }
        // Steps 0 to 4 move on by one. Step 5 has already reset the counter, so it must not be
        // incremented.
        if (!z) {
            stage++;
        }
        return z;
    }

    private static void loadStage(int i) {
        // An exception skips the rest of this screen's loads and the collection, but the
        // transition still proceeds to the next step.
        try {
            switch (i) {
                case 1: {
                    GameCanvas.renroliaImage = Image.createImage("/renrolia.png");
                    break;
                }
                case 3: {
                    GameCanvas.cloudImage = Image.createImage("/nubeNaranja.png");
                    break;
                }
                case 4: {
                    GameCanvas.splashImage = Image.createImage("/splash.png");
                    GameCanvas.logoImage = Image.createImage("/logo.png");
                    break;
                }
                case 5: {
                    GameCanvas.treesImage = GameCanvas.loadImage("/arboles.png");
                    GameCanvas.cloudImage = GameCanvas.loadImage("/nubeNaranja.png");
                    break;
                }
                case 7: {
                    // Nothing here clears the trees image, so a copy loaded for screen 5 is
                    // reused.
                    if (GameCanvas.treesImage == null) {
                        GameCanvas.treesImage = GameCanvas.loadImage("/arboles.png");
                    }
                    GameBoard.loadAssets();
                    break;
                }
            }
            System.gc();
        } catch (Exception ex) {
        }
    }

    private static void collectGarbage(int i) {
        try {
            System.gc();
        } catch (Exception ex) {
        }
    }

    private static void releaseSprites(int i) {
        try {
            // Loads sprites into GameCanvas.assets by index for screens 4, 5 and 7. Other screens
            // load none.
            switch (i) {
                case 4: {
                    GameCanvas.assets.loadSprite((byte) 0);
                    break;
                }
                case 5: {
                    GameCanvas.assets.loadSprite((byte) 0);
                    break;
                }
                case 7: {
                    GameCanvas.assets.loadSprite((byte) 1);
                    GameCanvas.assets.loadSprite((byte) 4);
                    GameCanvas.assets.loadSprite((byte) 5);
                    GameCanvas.assets.loadSprite((byte) 3);
                    break;
                }
            }
            System.gc();
        } catch (Exception ex) {
        }
    }

    // initialization code for stages
    private static void enterStage(int i) {
        switch (i) {
            case 1: {
                GameCanvas.stageStartTime = GameCanvas.timeMillis;
                break;
            }
            case 2: {
                nextStage = 0;
                break;
            }
            case 3: {
                GameCanvas.soundOn = false;
                nextStage = 2;
                break;
            }
            case 4: {
                nextStage = 1;
                break;
            }
            case 5: {
                GameCanvas.selectedLevel = 0;
                nextStage = 0;
                break;
            }
            case 7: {
                nextStage = 3;
                // The board cursor starts at the origin before the board is built from the shared
                // seed.
                GameCanvas.boardRow = 0;
                GameCanvas.boardCol = 0;
                GameCanvas.gameBoard = new GameBoard(GameCanvas.seed, 13, 5, 7, 6, 15);
                break;
            }
        }
        System.gc();
    }

    public static int getProgress() {
        // Maps steps 0 to 5 onto 0 to 100 percent. For example, step 3 gives 300 / 5 = 60, and
        // integer division keeps whole percents.
        return (stage * 100) / 5;
    }

    public static boolean isPersistent(int i) {
        // True only for screen ids 4, 5 and 7.
        switch (i) {
            case 4: {
                return true;
            }
            case 5: {
                return true;
            }
            case 7: {
                return true;
            }
        }
        return false;
    }

}
