/*
 * Entry point of the MIDlet. The first start stores the display and the MIDlet in static fields,
 * creates the game canvas, starts its thread and shows it. Later starts only notify the canvas.
 * Pausing hides the canvas and pauses sound, and destroying stops sound and exits. While content
 * is loading, a debug form can replace the canvas until closeDebugScreen shows the canvas again.
 */
package Main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Main MIDlet class.
 *
 */
public class BoboLinkies_MIDlet extends MIDlet
{

    public static Display midletDisplay = null;

    public static MIDlet firexitMidlet;

    public static GameCanvas firExit_Canvas;

    public static boolean isPaused = false;

    public SoundManager sndManager;

    /**
     * Debug loading screen
     */
    public static javax.microedition.lcdui.Form errorScreen;

    public static void updateDebugScreen(String msg)
    {
        // The form is created and shown on the first message, so midletDisplay must already be set
        // by startApp.
        if (errorScreen == null)
        {
            errorScreen = new javax.microedition.lcdui.Form("Debug Loading");
            midletDisplay.setCurrent(errorScreen);
        }
        errorScreen.append(msg);
        errorScreen.append("\n");
    }

    public static void closeDebugScreen()
    {
        midletDisplay.setCurrent(firExit_Canvas);
        // The next updateDebugScreen call builds a fresh form.
        errorScreen = null;
    }

    public void initApp()
    {
    }

    public void startApp()
    {
        // midletDisplay is null only before the first start, so a resume after pauseApp reuses the
        // existing canvas and thread.
        if (midletDisplay == null)
        {
            SoundManager.pause();
            firexitMidlet = this;
            midletDisplay = Display.getDisplay(this);
            firExit_Canvas = new GameCanvas();
            firExit_Canvas.startThread();
            midletDisplay.setCurrent(firExit_Canvas);
        }
        else
        {
            firExit_Canvas.showNotify();
        }
    }

    public void pauseApp()
    {
        firExit_Canvas.hideNotify();
        SoundManager.pause();
    }

    public void destroyApp(boolean arg0)
    {
        SoundManager.stop();
        exit();
    }

    public void exit()
    {
        System.gc();
        notifyDestroyed();
    }

}
