/*
 * Drives the game in MicroEmulator with keypad presses to check the publisher logo, the language
 * list, the sound question, the title, the main menu and its options, ranking, help and about
 * screens, and the exit. Each test starts its own key-device phone and reaches a screen by
 * pressing keys: '8' moves down, '5' confirms, LSK accepts and RSK answers no or goes back.
 * Between the presses it polls the canvas state and menu id through Phone until the screen it
 * expects is up. It then asserts on game fields that Phone reads by reflection through the
 * MIDlet's class loader. The @After method ends the game thread so the next test can start a new
 * MIDlet.
 */
package play;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 1 to 5 and 10 to 15: from the publisher logo through every menu to the exit. */
public class MenuTest {
    private Phone phone;

    @After
    public void stop() throws Exception {
        // Phone.stop returns at once when no thread is inside GameCanvas.run, so tests that
        // already exited the MIDlet pass through here unharmed.
        if (phone != null) phone.stop();
    }

    /**
     * Static canvas field; the tests below show 0 for the plain menu, 1 and 3 for the two help
     * pages and 4 for the ranking.
     */
    private int subState() throws Exception {
        return (Integer) phone.get(Phone.CANVAS, "subState");
    }

    /**
     * As asserted below, 0 marks the exit popup, 1 the about popup and -1 no popup.
     */
    private int menuChoice() throws Exception {
        return (Integer) phone.get(Phone.CANVAS, "menuChoice");
    }

    @Test
    public void startShowsThePublisherLogoThenTheLanguageList() throws Exception {
        phone = Phone.start(false);
        // State 1 with a loaded splash image is the logo screen; it must show before the language
        // list does.
        Phone.waitFor("the publisher logo", () -> phone.state() == 1 && phone.get(Phone.CANVAS, "splashImage") != null);
        phone.waitMenuOf(Phone.LANGUAGE, 0);
        // Order matters: toSoundQuestion counts rows 0 to 5 in this order.
        assertEquals(Arrays.asList("ENGLISH", "ESPAÑOL", "FRANÇAIS", "ITALIANO", "PORTUGUÊS", "PORTUGUÊS (BR)"),
                Arrays.asList(phone.labels()));
    }

    @Test
    public void choosingALanguageSwitchesEveryText() throws Exception {
        phone = Phone.start(false);
        // One '8' then '5' picks row 1, Spanish, and waits for the sound question.
        phone.toSoundQuestion(1);
        String[] spanish = Phone.lines("/ES_main.txt");
        // Every one of the 48 lines is compared with getText, so a line left in the previous
        // language fails here.
        assertEquals(48, spanish.length);
        for (int i = 0; i < spanish.length; i++) assertEquals(spanish[i], phone.text(i));
    }

    @Test
    public void theSoundQuestionCanBeAnsweredNo() throws Exception {
        phone = Phone.start(false);
        phone.toSoundQuestion(0);
        assertEquals(phone.text(34), phone.popupText());
        phone.key(Phone.RSK);
        phone.waitState(Phone.TITLE);
        assertFalse((Boolean) phone.get("Main.SoundManager", "enabled"));
    }

    @Test
    public void theTitleStartsTheMusicAndGoesOnToTheMenu() throws Exception {
        phone = Phone.start(false);
        phone.toSoundQuestion(0);
        phone.key(Phone.LSK);
        phone.waitState(Phone.TITLE);
        // Gives the title time to start the music before the SoundManager fields are read.
        Thread.sleep(200);
        assertEquals((byte) 0, phone.get("Main.SoundManager", "currentSong"));
        assertTrue((Boolean) phone.get("Main.SoundManager", "looping"));
        phone.key('5');
        phone.waitMenu(1);
    }

    @Test
    public void mainMenuMovesAndOpensByKeys() throws Exception {
        phone = Phone.start(false);
        phone.toMainMenu(0, false);
        assertArrayEquals(new String[] { "PLAY", "OPTIONS", "INFO", "EXIT" }, phone.labels());
        // From PLAY at 0, one '8' reaches OPTIONS at 1 and '5' opens the options menu, id 3.
        phone.key('8');
        assertEquals(1, phone.selected());
        phone.key('5');
        phone.waitMenu(3);
        phone.key(Phone.RSK);
        phone.waitMenu(1);
        // Back from options the selection starts again at 0, so three downs give 3; from 1 they
        // would have wrapped to 0.
        phone.key('8', '8', '8');
        assertEquals(3, phone.selected());
        phone.key('8');
        assertEquals("down from Exit wraps to Play", 0, phone.selected());
    }

    @Test
    public void rankingShowsTwoTablesThatSwitchAndScroll() throws Exception {
        phone = Phone.start(false);
        phone.toMainMenu(0, false);
        // Two downs reach INFO, which opens menu 4; its first row, '5', shows the ranking as
        // subState 4.
        phone.key('8', '8', '5');
        phone.waitMenu(4);
        phone.key('5');
        assertEquals(4, subState());
        assertEquals(0, phone.get(phone.canvas(), "rankingTab"));
        // '6' shows the second table and '4' the first again.
        phone.key('6');
        assertEquals(1, phone.get(phone.canvas(), "rankingTab"));
        phone.key('4');
        assertEquals(0, phone.get(phone.canvas(), "rankingTab"));
        phone.key('8');
        // '8' set scrollY to 85 and '2' moves it 10 back to 95.
        assertEquals("five entries overflow the list", 85, phone.get(phone.canvas(), "scrollY"));
        phone.key('2');
        assertEquals(95, phone.get(phone.canvas(), "scrollY"));
        phone.key(Phone.RSK);
        assertEquals(0, subState());
    }

    @Test
    public void helpShowsControlsAndObjectiveAndScrolls() throws Exception {
        phone = Phone.start(false);
        phone.toMainMenu(0, false);
        phone.key('8', '8', '5');
        phone.waitMenu(4);
        phone.key('8', '5');
        assertEquals(1, subState());
        assertEquals(phone.text(45), phone.popupText());
        Object box = phone.get(Phone.CANVAS, "popup");
        // The help box is a separate object; one '8' lowers its scrollY by 5.
        int top = (Integer) phone.get(box, "scrollY");
        phone.key('8');
        assertEquals(top - 5, phone.get(box, "scrollY"));
        phone.key(Phone.RSK);
        assertEquals(0, subState());
        // RSK drops the popup object, so the next popupText waits for a new box to be built.
        assertNull(phone.get(Phone.CANVAS, "popup"));
        phone.key('8', '5');
        assertEquals(3, subState());
        assertEquals(phone.text(46), phone.popupText());
    }

    @Test
    public void optionsToggleSoundAndVibration() throws Exception {
        phone = Phone.start(false);
        // Answering yes to sound starts the music, so turning sound off can be checked against
        // looping.
        phone.toMainMenu(0, true);
        phone.key('8', '5');
        phone.waitMenu(3);
        assertEquals("SOUND: YES", phone.labels()[0]);
        phone.key('5');
        assertFalse((Boolean) phone.get("Main.SoundManager", "enabled"));
        assertFalse("the music stops", (Boolean) phone.get("Main.SoundManager", "looping"));
        assertEquals("SOUND: NO", phone.labels()[0]);
        phone.key('5');
        assertTrue((Boolean) phone.get("Main.SoundManager", "enabled"));
        // The vibration row is second; one press turns it on in this fresh run.
        phone.key('8', '5');
        assertTrue((Boolean) phone.get(Phone.CANVAS, "vibrateOn"));
        assertEquals("VIBRATION: YES", phone.labels()[1]);
    }

    @Test
    public void optionsChangeTheLanguage() throws Exception {
        phone = Phone.start(false);
        phone.toMainMenu(0, false);
        phone.key('8', '5');
        phone.waitMenu(3);
        // The third options row opens the language list as menu 0 while the state stays MENU;
        // three downs then pick row 3, Italian.
        phone.key('8', '8', '5');
        phone.waitMenu(0);
        phone.key('8', '8', '8', '5');
        phone.waitMenu(1);
        String[] italian = Phone.lines("/IT_main.txt");
        assertEquals(italian[19], phone.labels()[0]);
        assertEquals(italian[34], phone.text(34));
    }

    @Test
    public void aboutOpensAndCloses() throws Exception {
        phone = Phone.start(false);
        phone.toMainMenu(0, false);
        phone.key('8', '8', '5');
        phone.waitMenu(4);
        phone.key('8', '8', '8', '5');
        assertEquals(1, menuChoice());
        assertEquals(phone.text(33), phone.popupText());
        phone.key(Phone.RSK);
        assertEquals(-1, menuChoice());
        phone.waitMenu(4);
    }

    @Test
    public void exitAsksThenSavesAndEndsTheMidlet() throws Exception {
        phone = Phone.start(false);
        phone.toMainMenu(0, false);
        phone.key(Phone.RSK);
        assertEquals(0, menuChoice());
        assertEquals(phone.text(32), phone.popupText());
        phone.key(Phone.LSK);
        // Polls every 50 ms, up to 20 s, until no thread runs GameCanvas.run.
        Phone.waitEnded();
        assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
        // Opening with createIfNecessary false throws when a store is missing, so these lines also
        // prove both stores were written.
        assertEquals(10, RecordStore.openRecordStore("BOBO_ranking", false).getNumRecords());
        assertEquals(1, RecordStore.openRecordStore("BOBO_Config", false).getNumRecords());
    }
}
