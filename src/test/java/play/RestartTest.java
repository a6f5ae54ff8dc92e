/*
 * Runs the MIDlet twice over file-backed RMS in a fresh home folder, first changing the language,
 * vibration and both ranking tables, then restarting and reading them back. The first run stores
 * French, vibration on and three ranking entries, then leaves through the exit popup so everything
 * is saved. The second run must start from these stored values.
 */
package play;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Job 16: language, vibration and both ranking tables are kept in RMS across restarts. */
public class RestartTest {
    /**
     * A new empty folder for each test, so no earlier run's records are read.
     */
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    private Phone phone;

    @After
    public void stop() throws Exception {
        if (phone != null) phone.stop();
    }

    @Test
    public void settingsAndRankingAreKeptAcrossRestarts() throws Exception {
        // Must be set before Phone.start, so the file RMS of both runs lives in the temporary
        // folder.
        System.setProperty("user.home", home.getRoot().getPath());
        phone = Phone.start(false, "--rms", "file");
        // Row 2 is French; sound is answered no.
        phone.toMainMenu(2, false);
        phone.key('8', '5');
        phone.waitMenu(3);
        // '8','5' turns vibration on, then RSK goes back to the main menu.
        phone.key('8', '5', Phone.RSK);
        phone.waitMenu(1);
        // Arguments are mode, slot, score and name; the entries go into both tables.
        phone.call(Phone.CANVAS, "insertRank", 0, 0, 300, "ANA");
        phone.call(Phone.CANVAS, "insertRank", 1, 0, 125, "LUIS");
        phone.call(Phone.CANVAS, "insertRank", 1, 1, 61, "EVA");
        phone.call(phone.canvas(), "loadRanking", true); // as the name entry saves after insertRank
        // The expected tables are copied from the first run before it ends.
        String[][] names = (String[][]) phone.get(Phone.CANVAS, "rankNames");
        int[][] scores = (int[][]) phone.get(Phone.CANVAS, "rankScores");
        // RSK opens the exit popup and LSK confirms, which saves and ends the MIDlet.
        phone.key(Phone.RSK, Phone.LSK);
        Phone.waitEnded();

        phone = Phone.start(false, "--rms", "file");
        // With a language stored, the second run is awaited at the sound question rather than at
        // the language list.
        phone.waitState(Phone.SOUND);
        assertEquals("French is kept", Phone.lines("/FR_main.txt")[34], phone.text(34));
        assertTrue((Boolean) phone.get(Phone.CANVAS, "vibrateOn"));
        for (int mode = 0; mode < 2; mode++) {
            assertArrayEquals(names[mode], ((String[][]) phone.get(Phone.CANVAS, "rankNames"))[mode]);
            assertArrayEquals(scores[mode], ((int[][]) phone.get(Phone.CANVAS, "rankScores"))[mode]);
        }
    }
}
