/*
 * Runs a fixed 128x128 full-screen game shell on its own thread: the run loop reads the state
 * number, calls that state's update method, repaints synchronously, and paces frames to at least
 * 90 ms. Every screen change goes through changeScreen, which parks the loop in loading state 0
 * until LoadScreen reports the target ready, and paint switches on the same state to draw it. Key
 * events become bits through keyMask and are read once per frame by pollPressed or pollKeys.
 * Update and paint methods share static fields for the dialog, menu, fonts, texts and images.
 * Language, vibration and two five-slot ranking boards live in record stores, loaded on the first
 * splash frame and written again when the loop ends.
 */
package unnamed;

import Main.BoboLinkies_MIDlet;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Acts both as the Canvas that receives key and paint calls and as the Runnable whose loop drives
 * the states; nearly all fields are static, so every instance shares them.
 */
public final class GameCanvas extends Canvas
    implements  Runnable
{

    /**
     * Splash timing base in milliseconds: config and ranking load once a quarter of it (250 ms)
     * has passed and the splash leaves after the full 1000 ms, both measured from lastInputTime.
     */
    public static int  tickInterval=1000;

    /**
     * Set to 128 by the constructor rather than read from the device; all layout arithmetic in
     * this class uses these values.
     */
    public static int screenWidth,screenHeight;
    public static int centerX, centerY;

    public static int prevState;
    /**
     * Current screen: 0 loading, 1 splash, 2 language menu, 3 help, 4 intro, 5 game menu, 6 exit,
     * 7 grid; run and paint both switch on it.
     */
    public static int state;
    /**
     * Target of the pending loading phase; updateLoading copies it into state once
     * LoadScreen.advance reports completion.
     */
    public static int nextState;

    // for update loop
    public long       lastFrameTime = 0;

    public static     Menu menu=new  Menu();
    /**
     * Sub-screen inside state 5: 0 menu navigation, 1 and 3 a text page built by paintDialogMenu,
     * 4 the ranking list.
     */
    public static int menuSub;

    /**
     * Cached pixel widths of the last drawn soft-key labels; drawSubtitles measures again only
     * when the text differs from leftLabelText or rightLabelText, so each width must stay paired
     * with its text.
     */
    public static int leftLabelWidth;
    public static int rightLabelWidth;

    public static String leftLabelText="";
    public static String rightLabelText="";

    public static long lastEventTime;

    /**
     * -1 means no dialog bubble; 0 is the exit confirmation, 1 the dialog opened from options, 2
     * the site address, 3 the help text, as set by setDialogKind and handled by handleGameKeys.
     */
    public static int dialogKind=-1;
    public static int dialogHeight=-1;
    public static int dialogWidth=-1;
    /**
     * Text waiting to be laid out; drawDialogBubble turns it into a Dialog on a later paint and
     * then sets it back to null.
     */
    public static String pendingDialogText=null;
    public static Dialog dialog;

    /**
     * Also serves as the music-on flag: the 0x8000 soft key on the help screen sets it and queues
     * music through pendingLoad, the 0x10000 soft key clears it, and toggleSound flips it.
     */
    public static boolean inSettings;

    public static Loader   loader;
    /**
     * Set when help is left with music on; updateFade plays track 0 once and clears it.
     */
    public static boolean pendingLoad=false;

    public static boolean vibrateOn;

    public static int[] stageOrder;
    /**
     * Index into stageOrder for the current language; -1 until chosen in menu 0 or restored by
     * saveConfig, which stores it as one byte.
     */
    public static int  stageIndex;

    public static TextResources texts;

    public static FontManager fonts=new FontManager(1);

    public static Image backgroundImage;
    public static Image introImage;
    public static Image introBanner;
    public static Image cloudImage;
    public static Image arrowLeftImage;
    public static Image arrowUpImage;
    public static Image footerImage;
    public static Image gameOverImage;

    /**
     * Ring thickness passed as the spacing argument of drawRoundedBands.
     */
    public static int stripeHeight=8;

    /**
     * Lets static screens skip repainting: changeScreen sets it, and paintSplash, paintHelp and
     * paintLoading clear it once their content is complete.
     */
    public static boolean needRedraw;

    public static Grid grid;
    /**
     * Ranking board (0 or 1) that the grid session records to, chosen by menu items 21 and 20.
     */
    public static int   rankBoard;
    /**
     * Grid sub-phase: 0 playing, 1 entering a name for a new record, 2 showing the game-over
     * image.
     */
    public static int   gridPhase;
    public static int   lastScore;
    /**
     * Height of the name-entry panel, computed once when name entry starts.
     */
    public static int   panelHeight;
    /**
     * Ranking slot the new score takes, from findRankSlot; -1 means the score did not qualify.
     */
    public static int   insertIndex;

    /**
     * True on the first name-entry frame; updateGrid does the setup once and clears it, and
     * paintGrid draws nothing while it is set.
     */
    public static boolean entering;

    /**
     * Upper limit on the name length, checked by cycleLetter and by the caret in paintGrid.
     */
    public static int     maxNameLength=6;
    public static String  enteringScore;

    // T9-style keypad letter input
    public static int     lastKeyDigit;
    /**
     * Position in letterTable[lastKeyDigit] of the last letter typed; lastKeyDigit is -1 when no
     * letter is open for cycling.
     */
    public static int     letterIndex;
    /**
     * Row d holds the characters digit d cycles through, mostly ending with the digit itself; rows
     * differ in length, so wrapping uses each row's own length.
     */
    public static char[][] letterTable = {
        {'.',',','?','!','*','+','-'},   // 0
        {' ','1'},                       // 1
        {'A','B','C','2'},               // 2
        {'D','E','F','3'},               // 3
        {'G','H','I','4'},               // 4
        {'J','K','L','5'},               // 5
        {'M','N','O','6','\u00d1'},      // 6
        {'P','Q','R','S','7'},           // 7
        {'T','U','V','8'},               // 8
        {'W','X','Y','Z','9'}            // 9
    };

    /**
     * While set in grid phase 0, the help overlay is painted over the grid and keys only dismiss
     * it instead of reaching the grid.
     */
    public static boolean rankingOpen=false;

    /**
     * Indexed [board][slot], slot 0 the best; created by initRanking, filled by
     * rankingStore(false), and kept in descending order by findRankSlot with insertScore.
     */
    public static int[][]     rankScores;
    public static String[][]  rankNames;

    /**
     * Frame timestamp taken at the top of each loop pass and in frameLimit; timing checks compare
     * against it instead of reading the clock again.
     */
    public static long        now;
    /**
     * Shared timer: splash timing, the letter-cycle timeout and drawBlinkFrame all read and reset
     * it, so each can disturb the others.
     */
    public static long lastInputTime;

    public static int[] shadeColors;

    /**
     * Color offset that drawBlinkFrame advances every 100 ms to make its frame appear to move.
     */
    private static int blinkIndex;

    // bobbing offset
    public static int bobOffset=0;
    /**
     * bobOffset swings between -bobLimit and +bobLimit, one step per updateBob call.
     */
    public static int bobLimit=3;
    private static boolean bobUp=true;

    // keys pressed and being held
    public static int keyPressBits;

    // keys currently being held
    public static int keyHeldBits;
    /**
     * Key mask last set by a press and returned by pollKeys; updateKeyStateRelease clears it or
     * restores it to lastHeldBits.
     */
    public static int heldBits;

    /**
     * The held mask that a new directional press replaced, so releasing that press can fall back
     * to it; 0 when there is nothing to restore.
     */
    public static int lastHeldBits;

    /**
     * Mask returned by the previous pollPressed call, compared with lastPollTime to drop repeats
     * within 800 ms.
     */
    private static int lastPolled;

    public static long lastPollTime;

    /**
     * Time of the current hold, restarted by a fresh press and by pollKeys when the polled presses
     * match the held mask.
     */
    public static long lastHeldTime;

    /**
     * Makes updateSplash load config and ranking only once per run.
     */
    public static boolean firstRun;

    /**
     * Ranking board shown in the list, 0 or 1.
     */
    private int rankSelected;
    /**
     * Top y of the first ranking entry; 60 is the unscrolled position, and scrolling only moves it
     * upward in steps of 10.
     */
    private int scrollY;
    /**
     * Y reached by the last paintRanking pass; updateRanking allows scrolling down only while this
     * is below the visible area.
     */
    private int rankBottomY;

    static
    {
        int[] frameColors={14748941, 14763021, 10157880, 14763021, 14748941};
        int[] frameColorsGaps={10157880, -1, 10157880, 14748941, -1};
        int[] orangeColors={16760576, 16751616, 16766976};
        shadeColors=new int[]{1966335, 9437439, 13369599};
        int[] greyColors={9737364, 10993089, 10996432, 10993089, 9737364};
    }

    /**
     * Switches to full-screen mode and fixes the logical screen at 128 by 128, so centerX and
     * centerY are both 64 whatever size the device reports.
     */
    public GameCanvas()
    {
        setFullScreenMode(true);
        screenWidth=128;
        screenHeight=128;
        centerX=screenWidth>>1;
        centerY=screenHeight>>1;
    }

    private static int abs(int value)
    {
        if (value>=0)
        {
            return value;
        }
        return -value;
    }

    public static int calc(int a, int b)
    {
        return MathUtil.calc(a, b);
    }

    /**
     * Arithmetic shift, so negative odd values round toward minus infinity: half(-5) is -3.
     */
    private static int half(int value)
    {
        return value>>1;
    }

    private static int twice(int value)
    {
        return value<<1;
    }

    /**
     * run loops until state 6 and sleeps between frames, so it is started on a new thread rather
     * than run on the caller's.
     */
    public final void start()
    {
        Thread thread;
        (thread=new Thread(this)).start();
    }

    /**
     * Queues the splash behind the loading screen without resetting LoadScreen progress, marks no
     * language as chosen, and creates the Loader used for playback.
     */
    private void init()
    {
        changeScreen(1, false);

        stageIndex=-1;

        firstRun=true;

        initStageOrder();

        loader=new Loader();
    }

    /**
     * Identity mapping from menu position to language id; getLocaleCode reads
     * stageOrder[stageIndex], so reordering this array changes which file each menu entry loads.
     */
    private static void initStageOrder()
    {
        // language ids in menu order
        stageOrder=new int[7];

        stageOrder[0]=0;
        stageOrder[1]=1;
        stageOrder[2]=2;
        stageOrder[3]=3;
        stageOrder[4]=4;
        stageOrder[5]=5;
        stageOrder[6]=6;
    }

    /**
     * Builds the two-letter prefix of the text resource name; stageIndex must already be within
     * 0..6 or the array lookup throws. Example: stageIndex 3 gives "FR", so "/FR_main.txt" is
     * loaded. An id with no case leaves the prefix empty.
     */
    private static String getLocaleCode()
    {
        String code="";

        switch(stageOrder[stageIndex])
        {
            case 0: 
                code+="EN";
                break;
            case 1: 
                code+="DE";
                break;
            case 2: 
                code+="ES";
                break;
            case 3: 
                code+="FR";
                break;
            case 4: 
                code+="IT";
                break;
            case 5: 
                code+="PT";
                break;
            case 6: 
                code+="PO";
                break;
            case 7: 
                code+="RU";
                break;                  
        }
        
        return code;
    }

    /**
     * ORs the key's bit into keyPressBits so the next poll sees it even if the key is released
     * first, then updates the held-key bookkeeping.
     */
    public final void keyPressed(int keyCode)
    {
        keyPressBits|=keyMask(keyCode, true);
        updateKeyState();
    }

    /**
     * ANDs keyHeldBits with the key's own press bit, leaving at most that bit, then lets
     * updateKeyStateRelease decide whether an earlier held mask comes back.
     */
    public final void keyReleased(int keyCode)
    {
        keyHeldBits&=keyMask(keyCode, true);

        updateKeyStateRelease(keyMask(keyCode, true));
    }

    /**
     * Pads frames to 90 ms: if the previous call recorded 1000 and now is 1030, it sleeps 60 ms.
     * The first call only records the time, because lastFrameTime starts at 0.
     */
    private void frameLimit()
    {
        try
        {
            now=System.currentTimeMillis();
            if (lastFrameTime>0)
            {
                if (now<lastFrameTime+90)
                {
                    Thread.sleep((int)(90-(now-lastFrameTime)));
                }
            }
            lastFrameTime=now;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * One update per pass for the current state, then FontManager.releaseAll and Loader.update,
     * then repaint with serviceRepaints so paint runs before the next update and sees the state it
     * left. The grid state 7 runs without the 90 ms pacing; state 6 ends the loop.
     */
    public final void run()
    {
        init();

        boolean running=true;
        while (running)
        {

            now=System.currentTimeMillis();

            switch (state)
            {

                case 0:
                    updateLoading();
                    break;
                case 1:
                    updateSplash();
                    break;
                case 2:
                    updateMenu();
                    break;
                case 3:
                    updateHelp();
                    break;
                case 4:
                    updateFade();
                    break;
                case 5:
                    updateGame();
                    break;
                case 6:
                    running=false;
                    break;
                case 7:
                    updateGrid();
                    break;
            }

            FontManager.releaseAll();
            Loader.update();
            repaint();
            serviceRepaints();
            if (state!=7)
            {
                frameLimit();
            }

        }

        // Written after the loop so the language, vibration flag and ranking tables survive the
        // exit.
        saveConfig(true);
        rankingStore(true);

        BoboLinkies_MIDlet.firexitMidlet.notifyDestroyed();
    }

    public final void paint(Graphics g)
    {

        // Resets the clip to the logical screen, undoing any clip left by the previous paint;
        // state 6 paints nothing.
        g.setClip(0,0,screenWidth,screenHeight);

        switch (state)
        {
            case 0:
                paintLoading(g);
                break;
            case 1:
                paintSplash(g);
                break;
            case 2:
                paintMenu(g);
                break;
            case 3:
                paintHelp(g);
                break;
            case 4:
                paintIntro(g);
                break;
            case 5:
                paintGame(g);
                break;
            case 7:
                paintGrid(g);
                if (rankingOpen)
                {
                    paintHelpOverlay(g);
                }
                break;
        }
    }

    /**
     * prevState keeps the screen being left and nextState the target while state becomes 0.
     * visible=true restarts LoadScreen progress; init passes false. Resetting menuId to -1 makes
     * updateMenu and updateGame reopen their menu next frame, and paintMenu and paintGame draw
     * nothing until then.
     */
    private static void changeScreen(int toState, boolean visible)
    {
        prevState=state;
        state=0;
        nextState=toState;
        needRedraw=true;
        if (visible)
        {
            LoadScreen.reset();
        }
        menu.menuId=-1;
        menu.selectedIndex=-1;
    }

    /**
     * Same teardown as the end of clearDialog, without touching dialogKind, fonts or the cloud
     * image.
     */
    public static void releaseDialog()
    {
        if (dialog!=null)
        {     
            dialog.release();
        }
        dialog=null;
        System.gc();
    }    

    /**
     * Does nothing unless the vibration setting is on; the duration in milliseconds goes to the
     * MIDlet's display.
     */
    public static void vibrate(int ms)
    {
        if (vibrateOn)
        {
            BoboLinkies_MIDlet.midletDisplay.vibrate(ms);
        }
    }

    /**
     * Replaces any open dialog and swaps from font 0 to font 2 for dialog text. Only the text is
     * prepared here; drawDialogBubble builds the Dialog during paint. A kind outside 0..3 leaves
     * the previous pending text in place.
     */
    private static void setDialogKind(int kind)
    {
        if (dialog!=null)
        {
            dialog.release();
            dialog=null;
        }
        dialogKind=kind;
        FontManager.unload(0);
        FontManager.select(2);
        switch (kind)
        {
            case 0:
                pendingDialogText=getString(29);
                break;
            case 1:
                pendingDialogText=getString(30);
                break;
            case 2:
            {
                String site = "http://wap.publisher.example";
                // Shows the site address with its scheme prefix removed; openWebsite requests the
                // same address.
                pendingDialogText=site.substring("http://".length(),site.length());
            }
                break;
            case 3:
                pendingDialogText=getString(31);
                break;
        }
    }

    /**
     * Draws the current pending dialog bubble if any. Loads the cloud
     * image and builds the dialog on the first calls, then paints it.
     * Returns true if a dialog was drawn.
     */
    private static boolean drawDialogBubble(Graphics g)
    {
        if (dialogKind==-1)
        {
            return false;
        }
        FontManager.select(2);
        // The first call only loads the cloud and returns false, so the bubble appears on the next
        // paint; paintHelp keeps redrawing until it does.
        if (cloudImage==null)
        {
            cloudImage=loadImage("/nubeNaranja.png");
            return false;
        }            
        if (dialog==null && pendingDialogText!=null)
        {
            // The box is 108 wide with 10 px padding, so the text area is 98 wide at x = 64-54+5 =
            // 15. dialogHeight is the larger of cloud height+10 and text height+20: cloud 60 and
            // text 40 give 70; text 80 gives 100.
            dialogWidth=108;
            int txtHeightAllowed=fonts.getTextHeight(pendingDialogText,dialogWidth-10,0)+10;

            dialogHeight=cloudImage.getHeight()+10;
            if (txtHeightAllowed>dialogHeight)
            {
                dialogHeight=txtHeightAllowed+10;
            }
            dialog=new Dialog(fonts,centerX-half(dialogWidth)+half(10),centerY-half(txtHeightAllowed)+half(10),
                              dialogWidth-10, txtHeightAllowed,
                              0, 1, false,false);
            dialog.setText(pendingDialogText,false);
            pendingDialogText=null;
        }
        if (dialog==null)
        {
            return false;
        }      
        // Cloud centered on screen, raised by 5 px to match the padding of the text box.
        drawImage(g,cloudImage,centerX-half(cloudImage.getWidth()),centerY-half(cloudImage.getHeight()+10),0);

        dialog.paint(g);        
        return true;
    }

    /**
     * Routes up/down keys to the active dialog (if any).
     */
    private static void handleDialogKeys(int keys)
    {
        if (dialogKind==-1)
        {
            return;
        }
        // 0x1002 pairs raw direction code 1 with the 2 key and 0x2080 pairs raw code 2 with the 8
        // key, as assigned by keyMask.
        if ((keys&0x1002)>0)
        {
            dialog.scroll(1);
        } else
        {
            if ((keys&0x2080)>0)
            {
                dialog.scroll(0);
            }
        }
    }  

    /**
     * Dismisses the pending dialog bubble.
     */
    public static void clearDialog()
    {
        dialogKind=-1;
        dialogHeight=-1;
        pendingDialogText=null;
        // In state 5 the cloud is kept because paintBackground reads its height on every frame;
        // elsewhere it is dropped to free memory, while in state 5 font 2 is unloaded and font 0
        // reloaded for the menu.
        if (state!=5)
        {
            cloudImage=null;
        } else
        {
            FontManager.unload(2);
            FontManager.load(0);
        }
        if (dialog!=null)
        {
            dialog.release();
        }
        dialog=null;
        System.gc();
    }

    /**
     * Draws soft-key labels in font 1 at the bottom corners, each over a ring badge at least 29 px
     * wide (25 minimum plus 4); a null text skips that side. A 40 px label gives subw 44, ring at
     * x 4, text centered at 26. The caller's font is restored afterwards.
     */
    private static void drawSubtitles(Graphics g,String leftText, String rightText)
    {

        int oldIndex=FontManager.fontIndex;

        int fontHeightSub;

        FontManager.select(1);

        fontHeightSub=FontManager.getHeight()+4;
        // left label
        if (leftText!=null)
        {
            if (!leftText.equals(leftLabelText))
            {
                leftLabelText=leftText;
                leftLabelWidth=fonts.getTextWidth(leftText);
            }
            int subw=leftLabelWidth;
            if (subw<25)
            {
                subw=25;
            }
            subw+=4;
            drawRoundedBands(g,5542961,10079283,4,screenHeight-fontHeightSub+3, subw,  3);
            fonts.drawString(g,leftText,4+(subw>>1),screenHeight-(0+FontManager.getHeight()),Graphics.HCENTER);

        }
        // right label
        if (rightText!=null)
        {
            if (!rightText.equals(rightLabelText))
            {
                rightLabelText=rightText;
                rightLabelWidth=fonts.getTextWidth(rightText);
            }
            int subw=rightLabelWidth;
            if (subw<25)
            {
                subw=25;
            }
            subw+=4;
            drawRoundedBands(g,9179668,15213844,screenWidth-4-subw,
                             screenHeight-fontHeightSub+3, subw,3);

            fonts.drawString(g,rightText ,screenWidth-4-(subw>>1),screenHeight-(0+FontManager.getHeight()),Graphics.HCENTER);
        }
        if (oldIndex!=FontManager.fontIndex)
        {
            FontManager.select(oldIndex);
        }
    }

    // LOADING

    private void updateLoading()
    {
        boolean done=LoadScreen.advance(nextState);
        updateKeyStateRelease(pollPressed());

        if (done)
        {
            state=nextState;
        }
    }

    /**
     * Draws only for targets LoadScreen marks persistent. After the first complete draw, the clip
     * limits repainting to the 112x14 progress bar.
     */
    private static void paintLoading(Graphics g)
    {
        if (!needRedraw)
        {
            g.setClip(8, 106, 112, 14);
        }

        if (LoadScreen.isPersistent(nextState))
        {

            g.setColor(10617087);
            g.fillRect(0,0, screenWidth,screenHeight);

            drawRoundedBands(g,10617087,13369599, 0, half(78)-half(screenWidth), screenWidth,  stripeHeight);

            // The label, and the clearing of needRedraw, wait until font 1 is active, so the full
            // screen keeps repainting until then.
            if (FontManager.fontIndex==1)
            {
                fonts.drawString(g,getString(8),screenWidth>>1,108-
                              FontManager.getHeight()-5, Graphics.HCENTER);
                needRedraw=false;
            }
            g.setColor(16777215);

            g.fillRect(8, 106, 112, 14);

            g.setColor(14360634);
            g.setColor(4984857);
            g.fillRect(10,108,108,10);

            g.setColor(14360634);

            // Progress is a percentage; the clip limits the fill to that share of the 108 px bar,
            // so 50 gives 54 px.
            int p=LoadScreen.getProgress();
            g.setClip(10,108,p*108/100,10);
            g.fillRect(10,108,108,10);

            g.setColor(16552343);
            g.fillRect(10,110,108,6);
            g.setColor(16777215);
            g.fillRect(10,112,108,2);
        }
    }

    // SPLASH

    private void updateSplash()
    {
        if (firstRun && now-lastInputTime>=tickInterval>>2)
        {
            saveConfig(false);
            rankingStore(false);
            firstRun=false;
        } 
 
        if (now-lastInputTime>=tickInterval)
        {
            if (stageIndex==-1 && stageOrder.length>1)
            {
                stageIndex=0;
                texts=new TextResources("/"+getLocaleCode()+"_main.txt");
                changeScreen(2,true);               
                return;
            }
            if (stageIndex==-1)
            {
                stageIndex=0;
            }
            
            texts=new TextResources("/"+getLocaleCode()+"_main.txt");

            changeScreen(3,true);
        }
    }

    /**
     * Draws only while needRedraw is set, so the splash image is painted once per visit.
     */
    private static void paintSplash(Graphics g)
    {
        if (!needRedraw)
        {
            return;
        }

        g.setColor(16777215);
        g.fillRect(0,0,screenWidth,screenHeight);

        drawImageCentered(g,backgroundImage,0,0,screenWidth,screenHeight);
        
        needRedraw=false;
    }

    /**
     * Keys for the text pages (menuSub 1 and 3). Scroll keys do not clear heldBits, so the page
     * keeps scrolling while they are held; other keys go to updateKeyStateRelease, and the 0x10000
     * soft key also closes the page and returns to menu navigation with font 0.
     */
    private static void handleTitleKeys(int k)
    {
        if ((k&0x1002)>0)
        {
            dialog.scroll(1);
        } else
        {
            if ((k&0x2080)>0)
            {
                dialog.scroll(0);
            } else
            {
                updateKeyStateRelease(k);
            }
        }
        if ((k&0x10000)>0)
        {
            dialog.release();
            dialog=null;

            menuSub=0;
            FontManager.unload(2);
            FontManager.select(0);
        }
    }

    /**
     * Builds the page lazily on first paint: 108x80 centered, string 42 for menuSub 1 and 43
     * otherwise. handleTitleKeys releases it when the page closes, so the next page is built
     * fresh.
     */
    private static void paintDialogMenu(Graphics g)
    {
        if (dialog==null)
        {
            FontManager.unload(0);
            FontManager.select(2);
            dialog=new Dialog(fonts,centerX-half(108),
                              centerY-half(80),108,80, 5,
                              1, true,false);
            dialog.setBackgroundColor(16763166);

            dialog.borderColor=16089120;
            dialog.setText(getString(((menuSub==1)?
                                42:
                                43)),false);
        }
        dialog.paint(g);
    }

    // MENU

    private void updateMenu()
    {
        if (menu.menuId==-1)
        {
            menu.open(0);
            return;
        }
        
        int k = pollPressed();

        if ((k&0x1002)>0)
        {
            menu.move(0);
        } else
        {
            if ((k&0x2080)>0)
            {
                menu.move(1);
            } else
            {
                if ((k&0xc010)>0)
                {
                    loadLevel();
                    changeScreen(3,true);
                }
            }
        }
    }

    /**
     * Takes the menu cursor as the language index, reloads texts for it, refreshes the menu so its
     * labels come from the new texts, and saves the choice immediately.
     */
    private void loadLevel()
    {
        stageIndex=menu.selectedIndex;

        texts=new TextResources("/"+getLocaleCode()+"_main.txt");        

        menu.refresh();

        saveConfig(true);
    }

    private static void paintMenu(Graphics g)
    {
        // the menu is not built yet
        if (menu.menuId==-1)
        {
            return;
        }

        // A height of 0 means the menu has not been laid out since it was opened.
        if (menu.height==0)
        {
            menu.layout(10,0,0);
        }

        g.setColor(16763166);
        g.fillRect(0,0,screenWidth,screenHeight);  

        menu.paint(g,centerX,centerY-half(menu.height),
                Graphics.HCENTER,10,1,0, 0);
    }

    // HELP

    private void updateHelp()
    {
        int k = pollPressed();

        if (dialogKind==-1)
        {
            setDialogKind(3);
        } else
        {
            handleDialogKeys(k);
        }
        
        if ((k&0x8000)>0)
        {
            inSettings=true;
            changeScreen(4,true);
            pendingLoad=true;
        } else
        {
            if ((k&0x10000)>0)
            {
                inSettings=false;
                changeScreen(4,true);
            }
        }
    }

    /**
     * needRedraw stays true until drawDialogBubble reports the bubble drawn, which takes two
     * paints: one loads the cloud, the next builds and draws the dialog.
     */
    private void paintHelp(Graphics g)
    {
        if (!needRedraw)
        {
            return;
        }
        g.setColor(11065384);
        g.fillRect(0,0,screenWidth,screenHeight);

        drawRoundedBands(g,11065384,11790373, 0, centerY-centerX, screenWidth,  stripeHeight);

        boolean hasCloud=drawDialogBubble(g);

        drawSubtitles(g,getString(11),getString(12));

        needRedraw= (!hasCloud);
    }

    // intro screen: starts the music once and waits for fire
    private static void updateFade()
    {
        int k = pollPressed();

        if (pendingLoad)
        {
            loader.play((byte)0,false);
            pendingLoad=false;
        }
        // 0x4010 is raw code 5 or the 5 key.
        if ((k&0x4010)>0)
        {
            changeScreen(5,true);
        }
    }

    /**
     * Full-screen image, banner centered at y 5, and string 15 wrapped to 108 px, placed two text
     * lines plus 5 px above the bottom.
     */
    private static void paintIntro(Graphics g)
    {
        drawImage(g,introImage,0,0,0);
            
        drawImageCentered(g,introBanner,0,5,screenWidth);            
            
        fonts.drawParagraph(g,getString(15),centerX,screenHeight-twice(FontManager.getHeight())-5,
            Graphics.HCENTER,screenWidth-20,0);
    }

    // GAME MENU

    private void updateGame()
    {
        if (menu.menuId==-1)
        {
            menu.open(1);
            return;
        }
        loader.play((byte)0,true);
        
        int k =pollKeys();
    
        if (dialogKind!=-1)
        {
            updateKeyStateRelease(k);
            handleGameKeys(k);
        } else
        {
            switch (menuSub)
            {
                case 0:
                    updateKeyStateRelease(k);
                    if ((k&0x1002)>0)
                    {
                        menu.move(0);
                    } else
                    {
                        if ((k&0x2080)>0)
                        {
                            menu.move(1);
                        } else
                        {
                            if ((k&0xc010)>0)
                            {
                                switch (menu.menuId)
                                {
                                    case 0:
                                        loadLevel();
                                        menu.open(1);
                                        break;
                                    case 1:
                                        handleMenuSelect();
                                        break;
                                    case 2:
                                        handleLanguageSelect();
                                        break;
                                    case 3:
                                        handleSettingsSelect();
                                        break;
                                    case 4:
                                        handleOptionsSelect();
                                        break;
                                }
                            } else
                            {
                                if ((k&0x10000)>0)
                                {
                                    handleBackSelect();
                                }
                            }
                        }
                    }
                    break;
                case 1:
                case 3:
                    handleTitleKeys(k);
                    break;
                case 4:
                    updateRanking(k);
                    break;
            }
        }
    }

    /**
     * With a dialog open: scroll keys scroll it; confirm on the exit dialog ends the loop through
     * state 6 and on the site dialog opens the site; back closes the exit or site dialog, while
     * back on kind 1 reopens menu 4 before closing it. Confirm on kind 1 does nothing.
     */
    private void handleGameKeys(int k)
    {
        if ((k&0x1002)>0)
        {
            dialog.scroll(1);
        } else
        {
            if ((k&0x2080)>0)
            {
                dialog.scroll(0);
            }else
            {
                if ((k&0xc010)>0)
                {
                    switch (dialogKind)
                    {
                        case 0:
                            changeScreen(6,true);
                            break;

                        case 2:
                            openWebsite();
                            break;
                    }
                }else
                {
                    if ((k&0x10000)>0)
                    {
                        switch (dialogKind)
                        {
                            case 0:
                            case 2:
                                clearDialog();
                                break;
                            case 1:
                                menu.open(4);
                                clearDialog();
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Main menu items: 10 opens menu 2, whose items start the grid; 11 the settings menu 3; 12 the
     * options menu 4; 13 the site dialog; 14 the exit confirmation.
     */
    private void handleMenuSelect()
    {
        switch (menu.items[menu.selectedIndex])
        {
            case 10:
                menu.open(2);
                break;
            case 11:
                menu.open(3);
                break;
            case 12:
                menu.open(4);
                break;
            case 13:
                setDialogKind(2);
                break;
            case 14:
                setDialogKind(0);
                break;
        }
    }

    /**
     * Flips the music flag kept in inSettings: turning it off stops playback, turning it on plays
     * track 0 only when play is true. The menu is refreshed so its labels are rebuilt after the
     * change.
     */
    private static void toggleSound(boolean play)
    {
        if (inSettings)
        {
            inSettings=false;
            Loader.stop();
        } else
        {
            inSettings=true;
            if (play)
            {
                loader.play((byte)0,true);
            }
        }
        menu.refresh();
    }

    /**
     * A 200 ms pulse confirms that vibration was switched on; vibrate checks the new value, so
     * switching off gives no pulse.
     */
    private static void toggleVibrate()
    {
        vibrateOn=!vibrateOn;
        if (vibrateOn)
        {
             vibrate(200);
        }

        menu.refresh();
    }

    /**
     * Settings items: 25 music, 26 vibration, 27 reopens menu 0 to pick another language.
     */
    private void handleSettingsSelect()
    {
        switch (menu.items[menu.selectedIndex])
        {
            case 25:
                toggleSound(true);
                break;
            case 26:
                toggleVibrate();
                break;
            case 27:
                menu.open(0);
                break;
        }
    }

    /**
     * Items 20 and 21 pick ranking board 1 and 0 and start the grid in state 7; other items do
     * nothing.
     */
    private static void handleLanguageSelect()
    {
        switch (menu.items[menu.selectedIndex])
        {
            case 20:
                rankBoard=1;
                changeScreen(7, true);
                break;
            case 21:
                rankBoard=0;
                changeScreen(7, true);
                break;
        }
    }

    /**
     * Asks the platform to open the site, then exits through state 6. If the request throws, the
     * exception is dropped and the game menu stays as it was.
     */
    private static void openWebsite()
    {
        try
        {
            String site = "http://wap.publisher.example";
            BoboLinkies_MIDlet.firexitMidlet.platformRequest(site);
            changeScreen(6,true);
        } catch (Exception e)
        {
        }
    }

    /**
     * Item 30 opens the ranking list at board 0 with the scroll reset, 31 and 32 open text pages 1
     * and 3, and 33 the kind 1 dialog.
     */
    private void handleOptionsSelect()
    {
        switch (menu.items[menu.selectedIndex])
        {
            case 30:
                setScrollPos(0);
                menuSub=4;
                break;
            case 31:
                menuSub=1;
                break;
            case 32:
                menuSub=3;
                break;
            case 33:
                setDialogKind(1);
                break;
        }
    }

    /**
     * Back from menus 0, 2, 3 or 4 returns to menu 1; back on menu 1 asks for exit confirmation.
     */
    private void handleBackSelect()
    {
        switch (menu.menuId)
        {
            case 0:
            case 2:
            case 3:
            case 4:
                menu.open(1);
                break;

            case 1:
                setDialogKind(0);
                break;
        }
    }

    /**
     * Labels: exit dialog 11 and 12, site dialog 11 and 13, any other case outside menu 1 only
     * right 13, and menu 1 with no dialog only right 14. updateBob runs once per paint, so the
     * arrow bobbing follows the frame rate.
     */
    private void paintGame(Graphics g)
    {
        if (menu.menuId==-1)
        {
            return;
        }

        if (menu.height==0)
        {
            menu.layout(10,0,0);
        }

        if (dialogKind==-1)
        {
            switch (menuSub)
            {
                case 0:
                    paintBackground(g);
                    menu.paint(g,centerX,centerY-half(menu.height),
                               Graphics.HCENTER,10,1,0, 0);
                    break;
                case 1:
                case 3:
                    paintBackground(g);
                    paintDialogMenu(g);
                    break;
                case 4:
                    paintBackground(g);
                    paintRanking(g);
                    break;
            }
        } else
        {
            paintBackground(g);
            drawDialogBubble(g);
        }            
        
        if (dialogKind==0)
        {
            drawSubtitles(g,getString(11),getString(12));
        } else
        {
            if (dialogKind==2)
            {
                drawSubtitles(g,getString(11),getString(13));
            } else
            {
                if (menu.menuId!=1)
                {
                    drawSubtitles(g,null,getString(13));
                } else
                {
                    if (dialogKind==-1)
                    {
                        drawSubtitles(g,null,getString(14));
                    }
                }
            }                
        }
        updateBob();
    }

    /**
     * footerImage and cloudImage must be loaded before this runs, since their heights are read
     * directly; the cloud is drawn half above the top edge and the footer flush with the bottom.
     */
    private static void paintBackground(Graphics g)
    {
        g.setColor(4565471);
        g.fillRect(0, 0, screenWidth, screenHeight);

        drawRoundedBands(g,2264782,4565471, 0, half(screenHeight)-
                         half(screenWidth), screenWidth,  stripeHeight);

        drawImageCentered(g,footerImage,0,screenHeight-footerImage.getHeight(),screenWidth);     

        drawImageCentered(g,cloudImage,0,-half(cloudImage.getHeight()),screenWidth);
    }

    // GRID

    private void updateGrid()
    {
        int k = pollPressed();
        switch (gridPhase)
        {
            case 0:
                if (rankingOpen)
                {
                    if ((k&0x4010)>0)
                    {
                        rankingOpen=false;
                        FontManager.select(3);
                    } else
                    {
                        if ((k&0x10000)>0)
                        {
                            rankingOpen=false;
                            changeScreen(5,true);
                        }
                    }
                } else
                {
                    forwardKey(k);
                }
                break;
            case 1:
                if (entering)
                {
                    FontManager.unload(2);
                    FontManager.unload(3);
                    // A score that beats no slot skips name entry and goes straight to the
                    // game-over phase with track 2.
                    insertIndex=findRankSlot(rankBoard, lastScore);
                    if (insertIndex==-1)
                    {
                        gridPhase=2;
                        loader.play((byte)2,false);
                        footerImage=null;
                    } else
                    {
                        FontManager.select(1);
                        // Panel height is string 41 wrapped to 98 px plus one line for the name
                        // plus 4 px above and below: text 24 and font 12 give 44.
                        panelHeight=fonts.getTextHeight(getString(41),98,0);
                        panelHeight+=FontManager.getHeight();
                        panelHeight+=twice(4);

                        FontManager.load(0);
                        enteringScore="";
                        lastKeyDigit=-1;
                        letterIndex=0;
                        lastInputTime=now;
                    }
                    entering=false;
                } else
                {
                    int kd;
                    // A lone digit key types or cycles a letter; a mask with several keys is not a
                    // digit.
                    if ((kd=digitFor(k))!=-1)
                    {
                        cycleLetter(kd);
                    } else
                    {
                        // With no digit this frame, 1500 ms after the last keystroke the open
                        // letter is committed, so the next press of the same digit starts a new
                        // letter.
                        if (now-lastInputTime>1500
                           && lastKeyDigit!=-1)
                        {
                            letterIndex=0;
                            lastKeyDigit=-1;
                        }
                    }
                    // Confirm needs a non-empty name: the game-over phase starts with track 2, the
                    // score is inserted into the board, and both boards are saved.
                    if (!enteringScore.equals("") && (k&0x8000)>0)
                    {
                        gridPhase=2;
                        loader.play((byte)2,false);
                        footerImage=null;

                        FontManager.unload(3);

                        insertScore(rankBoard, insertIndex, lastScore,enteringScore);
                        rankingStore(true);
                        break;
                    } else
                    {
                        // Soft key 0x10000 deletes the last character and closes any open letter,
                        // so the next digit appends.
                        if ((k&0x10000)>0)
                        {
                            if (enteringScore.length()>0)
                            {
                                enteringScore=enteringScore.substring(0,enteringScore.length()-1);
                                lastKeyDigit=-1;
                                letterIndex=0;
                                lastInputTime=now;
                            }
                        }
                    }
                }
                break;
            case 2:
                // Any key returns to the game menu.
                if (k>0)
                {
                    changeScreen(5,true);
                }
                break;
        }
    }

    private static void forwardKey(int key)
    {
        grid.handleKey(key);
    }

    /**
     * Advances the letter selection for a digit code. Repeat presses of
     * the same digit within 1500 ms cycle through the letters attached
     * to it. Another digit, or the same one after the timeout, starts a
     * new letter.
     */
    private static void cycleLetter(int digit)
    {
        // not the same key, and the limit has been reached
        if (enteringScore.length()>=maxNameLength && lastKeyDigit!=digit)
        {
            return;
        }

        // Example: pressing 2 three times within 1500 ms gives "A", "B", "C"; a fourth press gives
        // "2" and a fifth wraps to "A". Pressing 3 next appends "D" as a new letter.
        if (lastKeyDigit==digit
                && (now-lastInputTime<=1500 ||
                    lastKeyDigit==-1))
        {
            // same key, cycle letter
            lastInputTime=now;

            lastKeyDigit=digit;
            ++letterIndex;

            if (letterIndex>= letterTable[digit].length)
            {
                letterIndex=0;
            }
            enteringScore=enteringScore.substring(0,enteringScore.length()-1);
            enteringScore=enteringScore+letterTable[digit][letterIndex];
        } else
        {
            // other key or timeout, write the first letter
            lastInputTime=now;
            lastKeyDigit=digit;
            letterIndex=0;
            enteringScore=enteringScore+letterTable[digit][letterIndex];
        }
    }

    /**
     * Phase 0 paints the outer band background, then a lighter one clipped to the grid rectangle,
     * the footer, the frame and the grid; with rankingOpen only the outer background and footer.
     * Phase 1 draws the name panel; phase 2 the game-over image.
     */
    private static void paintGrid(Graphics g)
    {
        String message;
        switch (gridPhase)
        {
            case 0:
                if (grid==null)
                {
                    return;
                }

                g.setColor(8903149);
                g.fillRect(0, 0, screenWidth, screenHeight);

                drawRoundedBands(g,5226459,8903149, 0, half(screenHeight)-
                                 half(screenWidth), screenWidth,  stripeHeight);

                if (!rankingOpen)
                {
                    g.setClip(Grid.getX(),Grid.getY(),Grid.getWidth(),Grid.getHeight());

                    g.setColor(10075126);
                    g.fillRect(0, 0, screenWidth, screenHeight);

                    drawRoundedBands(g,7842542,10075126,
                                     0, half(screenHeight)-half(screenWidth),
                                     screenWidth,  stripeHeight);

                    g.setClip(0,0,screenWidth,screenHeight);
                }

                drawImageCentered(g,footerImage,0,screenHeight-footerImage.getHeight(),screenWidth);     

                if (!rankingOpen)
                {
                    g.setColor(10855610);
                    g.drawRect(Grid.getX(),Grid.getY(),Grid.getWidth(),Grid.getHeight());
                }

                if (!rankingOpen)
                {   
                    grid.paint(g);
                }

                break;

            case 1:
                if (entering)
                {
                   return;
                }
                g.setColor(8903149);
                g.fillRect(0, 0, screenWidth, screenHeight);

                drawRoundedBands(g,5226459, 8903149,
                                 0, half(screenHeight)-half(screenWidth),
                                 screenWidth,  stripeHeight);

                // Clipping to the 98 px panel makes the second background fill show only inside
                // the panel.
                g.setClip(centerX-half(98),40,98,panelHeight);

                g.setColor(10075126);
                g.fillRect(0, 0, screenWidth, screenHeight);

                drawRoundedBands(g,7842542, 10075126,
                                 0, half(screenHeight)-half(screenWidth),
                                 screenWidth,  stripeHeight);

                g.setClip(0,0,screenWidth,screenHeight);
                g.setColor(10855610);
                g.drawRect(centerX-half(98),40,98,panelHeight);

                drawImageCentered(g,footerImage,0,screenHeight-footerImage.getHeight(),screenWidth);     

                FontManager.select(0);
                fonts.drawStyled(g,getString(38),
                          centerX,10,Graphics.HCENTER,1);

                FontManager.select(1);
                fonts.drawWrapped(g,getString(41),
                          centerX,44,Graphics.HCENTER,98,0);
                int enterY=44+fonts.getTextHeight(getString(41),98,0);
                message=enteringScore;

                // caret
                if (lastKeyDigit==-1
                        && enteringScore.length()<maxNameLength &&
                        ((now>>3)%2)>0)
                {
                    message=message+"-";
                }
                fonts.drawString(g,message,centerX,enterY,Graphics.HCENTER);

                // Both labels appear only once something has been typed, matching updateGrid,
                // which ignores confirm on an empty name.
                drawSubtitles(g,enteringScore.equals("")?null:getString(9),enteringScore.length()>0?getString(10):null);
                break;

            case 2:
                // Loaded on first use; the footer image was dropped when this phase began.
                if (gameOverImage ==null)
                {
                    gameOverImage =loadImage("/gameover.png");
                }
                g.drawImage(gameOverImage,
                                0,screenHeight-gameOverImage.getHeight(),0);
                break;
        }
    }

    /**
     * Paints a 100 px band across the middle, then clips to its inner 84 rows so the first color
     * remains as 8 px edges above and below; string 35 is centered in font 2.
     */
    private static void paintHelpOverlay(Graphics g)
    {
        g.setColor(32995);
        g.fillRect(0,centerY-50,screenWidth,100);

        g.setClip(0,centerY-50+8,screenWidth,84);

        g.setColor(16763166);
        g.fillRect(0,centerY-50,screenWidth,100);
        drawRoundedBands(g,16089120,16763166,
                centerX-50,
                centerY-50,
                100,  stripeHeight);

        g.setClip(0,0,screenWidth,screenHeight);

        FontManager.select(2);
        fonts.drawString(g,getString(35),centerX,centerY-FontManager.getCenterOffset(),Graphics.HCENTER);

        drawSubtitles(g,null,getString(14));
    }

    /**
     * texts must already be loaded, which updateSplash does before leaving the splash.
     */
    public static String getString(int id)
    {
        return texts.get(id);
    }

    /**
     * transform is a Sprite transform code; paintRanking uses 2 to mirror and 3 to rotate by 180
     * degrees. A null image draws the red placeholder.
     */
    public static void drawImageRegion(Graphics g,Image i,int x,int y,int transform, int anchor)
    {
        if (i==null)
        {
            drawPlaceholder(g,x,y);
        } else
        {
            g.drawRegion(i,0,0,i.getWidth(),i.getHeight(),
                         transform,x,y,anchor);
        }
    }

    public static void drawImage(Graphics g,Image i,int x,int y,int anchor)
    {
        if (i==null)
        {
            drawPlaceholder(g,x,y);
        } else
        {
            drawImageRegion(g,i,x,y,0,anchor);
        }
    }

    /**
     * Centers the image in the w by h box at x, y: a 100x40 image in a 128x128 box lands at 14,
     * 44.
     */
    private static void drawImageCentered(Graphics g,Image i,int x,int y,int w, int h)
    {
        if (i==null)
        {
            drawPlaceholder(g,x,y);
        } else
        {
            drawImage(g,i,x+(half(w)-(i.getWidth()>> 1 )),
                            y+(half(h)-(i.getHeight()>> 1 )),
                            0);
        }
    }

    /**
     * Centers horizontally only; y is the image's top edge.
     */
    private static void drawImageCentered(Graphics g,Image i,int x,int y,int w)
    {
        if (i==null)
        {
            drawPlaceholder(g,x,y);
        } else
        {
            drawImage(g,i,x+(half(w)-(i.getWidth()>> 1 )),
                            y,0);
        }
    }

    /**
     * Marks a missing image with a 20 px red square at the intended position, so a failed load
     * shows on screen instead of throwing.
     */
    private static void drawPlaceholder(Graphics g,int x,int y)
    {
        g.setColor(0xFF0000);
        g.fillRect(x,y,20,20);
    }

    /**
     * Draws concentric filled circles alternating between two colors.
     */
    public static void drawRoundedBands(Graphics g,int border,int background,
                                       int xl,int yl,int size,  int spacing)
    {
        int depth=spacing;
        int sideLen=size;
        int offset=0;
        int c=border;
        while (sideLen>half(size>>1))
        {
            g.setColor(c);
            g.fillArc(xl+offset,yl+offset,sideLen,sideLen,0,360);
            sideLen-=twice(depth);
            offset+=depth;
            c=(c==border?
               background:border);
        }
    }

    /**
     * Draws nested rectangles cycling through the given colors;
     * entries of -1 are skipped.
     */
    public static void drawBlinkFrame(Graphics g,int x,int y,int w,int h,int[] colors)
    {
        if (now-lastInputTime>100)
        {
            lastInputTime=System.currentTimeMillis();
            blinkIndex++;
            if (blinkIndex>=colors.length)
            {
                blinkIndex=0;
            }
        }

        for (int i=0;i<colors.length;i++)
        {
            blinkIndex++;
            if (blinkIndex>=colors.length)
            {
                blinkIndex=0;
            }
            if (colors[blinkIndex]!=-1)
            {
                g.setColor(colors[blinkIndex]);
                g.drawRect(x+i,y+i,
                           w-(i<<1),  h-(i<<1));
            }
        }
    }  
    
    /**
     * Walks 0, 1, 2, 3, then one call at 3 that only flips direction, down to -3, one flipping
     * call, and back up.
     */
    public static void updateBob()
    {
        if (bobUp)
        {
            if (bobOffset<bobLimit)
            {
                ++bobOffset;
            } else
            {
                bobUp=false;
            }
        } else
        {
            if (bobOffset>-bobLimit)
            {
                --bobOffset;
            } else
            {
                bobUp=true;
            }
        }
    }    
    
    /**
     * Returns null when the resource cannot be read; the draw helpers then show the red
     * placeholder.
     */
    public static Image loadImage(String path)
    {
        try
        {
            Image image;
            return (image=Image.createImage(path));
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Update the total state of the keys.
     */
    private static void updateKeyState()
    {
        // A press including a direction bit (0x408, 0x1002, 0x820 or 0x2080, each a raw direction
        // code paired with the 4, 2, 6 or 8 key) while something is held remembers the old mask in
        // lastHeldBits; any other press forgets it. heldBits then becomes exactly keyPressBits.
        if (heldBits!=0 && ((keyPressBits&0x408)>0 ||
                            (keyPressBits&0x1002)>0 ||
                            (keyPressBits&0x820)>0 ||
                            (keyPressBits&0x2080)>0
                           ))
        {
            lastHeldBits=heldBits;
        } else
        {
            lastHeldBits&=0;
        }
        heldBits&=0;
        heldBits|=keyPressBits;

        // lastHeldTime restarts only for a fresh press, not when a direction key is pressed over
        // one already held.
        if (lastHeldBits==0)
        {
            lastHeldTime=now;
        }
    }

    /**
     * Update the total state of the keys when a key is released.
     */
    private static void updateKeyStateRelease(int code)
    {
        // With nothing remembered, any release or call clears heldBits. A directional code that
        // overlaps heldBits restores the remembered mask, so letting go of the newer direction
        // falls back to the key still held; a directional code that does not overlap keeps
        // heldBits as it is. In every case lastHeldBits ends at 0.
        if (lastHeldBits==0)
        {
            heldBits&=0;
            return;
        } else
        {
            if ((code&0x408)>0 ||
                (code&0x1002)>0 ||
                (code&0x820)>0 ||
                (code&0x2080)>0
               )
            {
                if ((code&heldBits)>0)
                {
                    heldBits=lastHeldBits;
                } else
                {
                    lastHeldBits&=0;
                    return;
                }
            }
        }

        lastHeldBits&=0;
    }

    /**
     * Return the associated bit for a specified key code.
     */
    private static int keyMask(int keyCode, boolean pressed)
    {
        // softkeys
        if (abs(keyCode)==abs(6))
        {
            return pressed?32768:16744447;
        }
        if (abs(keyCode)==abs(7))
        {
            return pressed?65536:16711679;
        }
        // dircodes
        switch (abs(keyCode))
        {
            case 1:
                return pressed?4096:16773119;
            case 2:
                return pressed?8192:16769023;
            case 3:
                return pressed?1024:16776191;
            case 4:
                return pressed?2048:16775167;
            case 5:
                return pressed?16384:16760831;
            case Canvas.KEY_NUM0:
                return pressed?512:16776703;
            case Canvas.KEY_NUM1:
                return pressed?1:16777214;
            case Canvas.KEY_NUM2:
                return pressed?2:16777213;
            case Canvas.KEY_NUM3:
                return pressed?4:16777211;
            case Canvas.KEY_NUM4:
                return pressed?8:16777207;
            case Canvas.KEY_NUM5:
                return pressed?16:16777199;
            case Canvas.KEY_NUM6:
                return pressed?32:16777183;
            case Canvas.KEY_NUM7:
                return pressed?64:16777151;
            case Canvas.KEY_NUM8:
                return pressed?128:16777087;
            case Canvas.KEY_NUM9:
                return pressed?256:16776959;
            default:
                return 0;
        }
    }

    /**
     * Return a copy of last key bits, clearing the entry every time
     * it is read.
     */
    private static int consumeKeys()
    {
        // Only bits also set in keyHeldBits survive the read; all others are cleared, so each
        // press is reported once.
        int bits=keyPressBits;
        keyPressBits=(keyPressBits&keyHeldBits);
        return bits;
    }

    /**
     * Returns the current held keys.
     */
    private static int pollKeys()
    {
        int newButtons=consumeKeys();

        if ((heldBits==0 || now-lastHeldTime<=400)
                && heldBits==newButtons )
        {
            lastHeldTime=now;
        }
        return heldBits;
    }

    /**
     * Returns the current pressed keys; the same keys again within
     * 800 ms are ignored.
     */
    private static int pollPressed()
    {
        int newButtons=consumeKeys();
        // Example: 2 returned at 1000 ms makes a second 2 at 1300 come back as 0. That 0 becomes
        // lastPolled, so a third 2 at 1400 passes. Every call, even one returning 0, moves
        // lastPollTime.
        if (lastPolled==newButtons && now-lastPollTime<800)
        {
            newButtons=0;
        }
        lastPolled=newButtons;
        lastPollTime=now;
        return newButtons;
    }

    /**
     * Maps a keycode mask to the corresponding T9 digit (0-9), or
     * -1 if the key is not a digit.
     */
    private static int digitFor(int keyCode)
    {
        switch (keyCode)
        {
            case 1:
                return 1;
            case 2:
                return 2;
            case 4:
                return 3;
            case 8:
                return 4;
            case 16:
                 return 5;
            case 32:
                return 6;
            case 64:
                return 7;
            case 128:
                return 8;
            case 256:
                 return 9;
            case 512:
                return 0;
            default:
                 return -1;
        }
    }

    /**
     * save=true writes a 2-byte record (language index, vibration flag) over the first enumerated
     * record, or adds one. save=false reads it; any failure, such as an empty store on first
     * launch, writes the current values as a new record and returns false. stageIndex goes through
     * a byte, so -1 round-trips as -1.
     */
    private static boolean saveConfig(boolean save)
    {
        RecordStore s=null;
        RecordEnumeration re=null;

        try
        {
            byte[] temp=new byte[2];
            s=RecordStore.openRecordStore("BOBO_Config",true);
            re=s.enumerateRecords(null,null,false);

            if (save)
            {
                temp[0]=(byte)stageIndex;
                temp[1]=(byte)((vibrateOn)?1:0);

                if (re.hasNextElement())
                {
                    s.setRecord(re.nextRecordId(),temp,0,temp.length);
                } else
                {
                    s.addRecord(temp,0,temp.length);
                }
                return true;
            }else
            {
                try
                {
                    temp = s.getRecord(re.nextRecordId());
                    stageIndex= temp[0];
                    vibrateOn=(temp[1]!=0);
                    return true;
                }
                catch (Exception ex)
                {
                    // reset all stored data
                    re.reset();

                    // Closing and nulling before the nested save lets that call open the store on
                    // its own and keeps the finally block from closing it a second time.
                    if (re!=null)
                    {
                        re.destroy();
                        re = null;
                    }
                    if (s!= null)
                    {
                        try
                        {
                            s.closeRecordStore();
                        }
                        catch (RecordStoreException ex1)
                        {
                        }
                        s = null;
                    }
                    saveConfig(true);

                    return false;
                }
            }
        }
        catch (RecordStoreException e)
        {
            return false;
        }
        finally
        {
            if (re!=null)
            {
                re.destroy();
            }
            if (s!=null)
            {
                try
                {
                    s.closeRecordStore();
                }
                catch (RecordStoreException e)
                {
                }
            }
            System.gc();
        }
    }

    /**
     * Write deletes every record and adds ten: board 0 slots 0 to 4, then board 1. Each is the
     * name's default-charset bytes followed by the score as two big-endian bytes, so 300 becomes
     * 0x01, 0x2C and only the low 16 bits survive. Read fills slots from [1][4] back to [0][0] in
     * the enumeration's order.
     */
    private boolean rankingStore(boolean write)
    {
        RecordStore s=null;
        RecordEnumeration re=null;

        try
        {
            // Creates the tables with defaults on first use, so a failed read still leaves valid
            // names and scores to write back.
            if (rankNames==null) initRanking() ;

            s=RecordStore.openRecordStore("BOBO_ranking",true);
            re=s.enumerateRecords(null,null,false);

            if (write)
            {
                re.reset();
                int num=re.numRecords();
                for (int a=0;a<num;a++)
                {
                    s.deleteRecord(re.nextRecordId());
                }
                for (int section=0;section<2;++section)
                {
                    for (int j=0;j<5;++j)
                    {
                        int result=rankScores[section][j];
                        byte[] numbers = new byte[2];
                        numbers[0] = (byte) ((result & 0xFF00) >> 8);
                        numbers[1] = (byte) (result & 0xFF);

                        byte[] strBytes=rankNames[section][j].getBytes();

                        byte[] finalEntry=new byte[strBytes.length+numbers.length];

                        int cnt=0;
                        for (cnt=0;cnt<strBytes.length ;cnt++)
                        {
                            finalEntry[cnt]=strBytes[cnt];
                        }                    
                        finalEntry[cnt]=numbers[0];
                        finalEntry[cnt+1]=numbers[1];

                        s.addRecord(finalEntry,0,finalEntry.length);
                    }
                }
                return true;
            }else
            {
                byte[] byteVal;

                for (int i=1;i>=0;i--)
                {
                    for (int j=4;j>=0;--j)
                    {
                        try
                        {
                            byteVal  = s.getRecord(re.nextRecordId());

                            byte[] name2=new byte[byteVal.length-2];
                            byte[] intVal2=new byte[2];
                            int cnt=0;
                            for (cnt=0;cnt<name2.length;cnt++)
                            {
                                name2[cnt]=byteVal[cnt] ;
                            }                    

                            intVal2[0]=byteVal[cnt];
                            intVal2[1]=byteVal[cnt+1];

                            // Decoded as a whole, the inverse of the getBytes that saved it.
                            rankNames[i][j]=new String(name2);
                            // Masking each byte with 0xFF stops sign extension, so 0x01 and 0xC8
                            // give 456 rather than a negative value.
                            rankScores[i][j]=((intVal2[0]&0xFF) << 8) + (intVal2[1]&0xFF);
                        }
                        catch (Exception ex)
                        {
                            // reset all stored data
                            rankingStore(true);

                            re.reset();

                            if (re!=null)
                            {
                                re.destroy();
                                re = null;
                            }
                            if (s!= null)
                            {
                                try
                                {
                                    s.closeRecordStore();
                                }
                                catch (RecordStoreException ex1)
                                {
                                }
                                s = null;
                            }

                            return false;
                        }
                    }
                }
                return true;
            }
        } catch (RecordStoreException e)
        {
            return false;
        }
        finally
        {
            if (re!=null)
            {
                re.destroy();
            }
            if (s!=null)
            {
                try
                {
                    s.closeRecordStore();
                }
                catch (RecordStoreException e)
                {
                }
            }
            System.gc();
        }
    }

    /**
     * Two boards of five slots with names "---" and score 0, so an empty board accepts any
     * positive score; it also resets the ranking view to board 0.
     */
    private void initRanking()
    {
        rankScores=new int[2][5];

        rankNames=new String[2][5];
        
        for (int cntCard=0;cntCard<rankNames[0].length;cntCard++)
        {
            rankNames[0][cntCard]="---";
        }
        for (int cntCard=0;cntCard<rankNames[1].length;cntCard++)
        {
            rankNames[1][cntCard]="---";
        }    
        setScrollPos(0);
    }

    private void setScrollPos(int category)
    {
        rankSelected=category;
        scrollY=60;
    }

    /**
     * Scroll keys do not clear heldBits here, so pollKeys keeps returning them and the list moves
     * 10 px per frame until the key's release clears it. Scrolling up stops at 60; scrolling down
     * needs the last paint to have run past the bottom. Left or right switches boards and resets
     * the scroll; back frees the arrows and font 3 and returns to menu navigation.
     */
    private void updateRanking(int k)
    {
        if ((k&0x1002)>0)
        {
            if (scrollY<60)
            {
                scrollY+=10;
            }
        }  else
        {
            if ((k&0x2080)>0)
            {
                if (rankBottomY>screenHeight-20)
                {
                    scrollY-=10;
                }
            }  else
            {
                updateKeyStateRelease(k);
            }
        }
        
        if ((k&0x408)>0 || (k&0x820)>0)
        {
            setScrollPos((rankSelected==0)?1:0);    
        } else
        {
            if ((k&0x10000)>0)
            {
                arrowLeftImage=null;
                arrowUpImage=null;
                FontManager.unload(3);
                menuSub=0;
            }
        }
    }

    /**
     * The title is string 36 or 37 for board 0 or 1. Two arrows flank it, the right one mirrored,
     * bobbing in opposite directions; the vertical position comes from the value drawWrapped
     * returns.
     */
    private void paintRanking(Graphics g)
    {
        if (arrowLeftImage==null)
        {
            arrowLeftImage=loadImage("/menuArrows_left.png");
        }
        if (arrowUpImage==null)
        {
            arrowUpImage=loadImage("/menuArrows_up.png");
        }
        paintBackground(g);

        FontManager.select(0);

        int a=fonts.drawWrapped(g,(rankSelected==0?getString(36):
                                getString(37)),
                    centerX,8,Graphics.HCENTER,
                    screenWidth-twice(10),0);

        drawImageRegion(g,arrowLeftImage,10-arrowLeftImage.getWidth()+bobOffset,
                  8+half(a-8)-half(arrowLeftImage.getHeight()),0,0);

        drawImageRegion(g,arrowLeftImage,screenWidth-10-bobOffset,
                  8+half(a-8)-half(arrowLeftImage.getHeight()),2,0);

        rankBottomY=scrollY+5;

        // The up arrow appears only when the list has been scrolled away from its top position.
        if (scrollY<60)
        {
            drawImageRegion(g,arrowUpImage,centerX-half(arrowUpImage.getWidth()),
                  60-arrowUpImage.getHeight()-bobOffset,0,0);
        }
        g.setClip(10,60,
                  screenWidth-twice(10),screenHeight-20-60);

        // names and scores
        for (int j=0;j<rankNames[rankSelected].length && rankBottomY<=screenHeight-20;++j)
        {
            FontManager.select(0);
            fonts.drawStyled(g,rankNames[rankSelected][j],
                centerX,rankBottomY,Graphics.HCENTER,1);
            rankBottomY+=FontManager.getHeight();               
            FontManager.select(3);

            if (rankScores[rankSelected][j]>0)
            {
                if (rankSelected==0)
                {
                    fonts.drawString(g,""+rankScores[rankSelected][j],centerX,rankBottomY,Graphics.HCENTER);
                }else
                {
                    // Board 1 scores show as minutes and seconds: 125 gives 2:05 and 45 gives
                    // 0:45.
                    int neto_min=rankScores[rankSelected][j]/60;
                    int neto_seg=(neto_min>0)?rankScores[rankSelected][j]%60:rankScores[rankSelected][j];
                    fonts.drawString(g,""+neto_min+":"+(neto_seg<10?"0"+neto_seg:""+neto_seg),centerX,rankBottomY,Graphics.HCENTER);
                }                    
            }
            rankBottomY+=FontManager.getHeight()+10;
        }    

        g.setClip(0,0,screenWidth,screenHeight);
        // The down arrow, the up image rotated by 180 degrees, shows when entries remain below the
        // visible area.
        if (rankBottomY>screenHeight-20)
        {
            drawImageRegion(g,arrowUpImage,centerX-half(arrowUpImage.getWidth()),
                      screenHeight-20+bobOffset,3,0);
        }
    }

    /**
     * Returns the first slot whose score the new one beats; ties do not qualify. Board {500, 300,
     * 0, 0, 0} with 400 gives 1, and a score of 0 gives -1. Loads the tables first if they are
     * missing.
     */
    private int findRankSlot(int board, int score)
    {
        if (rankScores==null) rankingStore(false);
        for (int j=0;j<rankScores[board].length;++j)
        {
            if (score>rankScores[board][j])
            {
                return j;
            }
        }
        return -1;
    }

    /**
     * Shifts slots index..3 down by one, dropping slot 4, then writes the new entry: index 1 moves
     * [3] to [4], [2] to [3], [1] to [2], and fills [1].
     */
    private static void insertScore(int board, int index, int score,String name)
    {
        for (int j=4;j>index;--j)
        {
            rankScores[board][j]=rankScores[board][j-1];
            rankNames[board][j]=rankNames[board][j-1];
        }
        
        rankScores[board][index]=score;
        rankNames[board][index]=name;
    }
}
