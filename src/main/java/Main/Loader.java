/*
 * Loads a screen one step per runStep call. Step 0 stops the popup, resets the menu, picks a font
 * and sets per-screen state. Step 2 collects garbage, and step 3 loads the screen's images. Step 5
 * finishes, sets step back to 0 and switches font. Each earlier call increments step. Progress
 * lives in the static step field, so one load must reach step 5 before another screen is loaded.
 */
package Main;

import kitUtils.TextRenderer;

/**
 * Loading routines, run one step per call
 *
 */
public final class Loader
{
    /**
     * Current step of loading progress
     */
    public static int step = 0;

    /**
     * Set while loading step 1 runs
     */
    public static boolean skipRequested = false;

    /**
     * Font selected once the destination screen is loaded
     */
    private static int screenFont;

    /**
     * Current image in loading progress
     */
    public static javax.microedition.lcdui.Image loadingImage;

    /**
     * Loading routines
     */
    public static boolean runStep(int screenID)
    {
        // Only step 5 sets this to true.
        boolean finished = false;

        // Cleared on every call, so skipRequested is true only between the return of step 1 and
        // the next call.
        skipRequested = false;

        switch (step)
        {
            case 0:
                //General initialization

                    TextRenderer.selectFont(1);

                    if (GameCanvas.popup != null)
                    {
                        GameCanvas.stopPopup();
                    }
                    
                    if (GameCanvas.menuChoice != -1)
                    {
                        GameCanvas.resetMenu();
                    }

                    // Screen IDs with no case here keep the screenFont from the previous load.
                    switch (screenID)
                    {
                        case 1:
                            // Entering screen 1 copies frameTime into lastFrameTime.
                            GameCanvas.lastFrameTime = GameCanvas.frameTime;
                            // The splash keeps font 1, which leaving it unloads.
                            screenFont = 1;
                            break;
                        case 2:
                            screenFont = 0;
                            break;
                        case 3:
                            // With enabled false, SoundManager.schedule ignores requests and
                            // update starts nothing.
                            SoundManager.enabled = false;
                            screenFont = 2;
                            break;
                        case 4:
                            screenFont = 1;
                            break;
                        case 5:
                            GameCanvas.subState = 0;
                            screenFont = 0;
                            break;
                        case 7:
                            screenFont = 3;
                            GameCanvas.subMode = 0;
                            GameCanvas.finalScore = 0;
                            //Sets level selection bubbles
                            GameCanvas.board = new Board(GameCanvas.mode, 18, 20, 9, 6, 30);
                            break;
                    }
                
                finished = false;

                System.gc();
                break;
            case 1:
                skipRequested = true;
                break;
            case 2:
                //Collect garbage
                try
                {
                    System.gc();
                }
                catch (Exception e)
                {

                }
                finished = false;
                break;
            case 3:
                try
                {
                    // Exceptions from image creation are swallowed. A missing resource leaves that
                    // image field as it was, and loading still moves on.
                    switch (screenID)
                    {
                        //Assets section
                        case 1:
                            GameCanvas.splashImage = javax.microedition.lcdui.Image.createImage(Res.IMG_RENROLIA);
                            break;
                        case 3:
                            GameCanvas.cloudImage = javax.microedition.lcdui.Image.createImage(Res.IMG_POPUP);
                            break;
                        case 4:
                            GameCanvas.backgroundImage = javax.microedition.lcdui.Image.createImage(Res.IMG_SPLASH);
                            GameCanvas.frameImage = javax.microedition.lcdui.Image.createImage(Res.IMG_TITLE_LOGO);
                            break;
                        case 5:
                            GameCanvas.bottomImage = GameCanvas.loadImage(Res.IMG_TREES);
                            GameCanvas.cloudImage = GameCanvas.loadImage(Res.IMG_POPUP);
                            GameCanvas.overlayImage = GameCanvas.loadImage(Res.IMG_DESTELLO);
                            GameCanvas.arrowLeftImage = GameCanvas.loadImage(Res.IMG_NUBE_1);
                            GameCanvas.arrowRightImage = GameCanvas.loadImage(Res.IMG_NUBE_2);
                            GameCanvas.initSprites();
                            break;
                        case 7:
                            // A bottomImage already loaded for screen 5 is reused.
                            if (GameCanvas.bottomImage == null)
                            {
                                GameCanvas.bottomImage = GameCanvas.loadImage(Res.IMG_TREES);
                            }
                            Board.loadAssets();
                            break;
                    }

                    //Force collection
                    System.gc();
                }
                catch (Exception e)
                {
                }
                finished = false;
                break;

            // Step 4 has no case and only increments step, so this step runs on the sixth call and
            // is the only one that returns true.
            case 5:
                //Loading complete; reset all in preparation to next loading
                step = 0;
                loadingImage = null;
                finished = true;
                GameCanvas.repaintNeeded = true;

                // Destination 1 keeps font 1 loaded. Any other destination unloads font 1 and
                // selects the font numbered like the destination (fonts 0..3).
                if (screenFont != 1)
                {
                    TextRenderer.unloadFont(1);
                    TextRenderer.selectFont(screenFont);
                }
                break;
        }

        if (!finished)
        {
            // Step 5 has already set step to 0, so it is skipped here.
            step++;
        }

        return finished;
    }
}
