/*
 * Manages up to four MIDI players in static slots, each tagged with the song id it holds. loadSong
 * caches songs and evicts in round-robin order when the slots are full. selectSong only marks a
 * slot as pending, and updatePlayback, polled repeatedly, actually starts it. Creating an instance
 * resets the shared slot arrays, and stopAll closes every slot.
 */
package kitUtils;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import Main.GameCanvas;

public final class SoundPlayer {
    public static Player[] players;
    /**
     * Song id per slot; -1 marks an empty slot.
     */
    public static byte[] playerSongs;
    /**
     * Slot waiting to be started or kept running by updatePlayback; -1 means none.
     */
    public static byte activeSlot;
    public static boolean keepCurrent = false;
    /**
     * Next slot evicted once all four slots are full.
     */
    public static byte nextSlot = 0;
    public static long lastCheckTime;

    public SoundPlayer() {
        players = new Player[4];
        playerSongs = new byte[4];
        for (int i = 0; i < playerSongs.length; i++) {
            playerSongs[i] = -1;
        }
        activeSlot = -1;
        lastCheckTime = GameCanvas.now;
    }

    /**
     * Returns the slot already holding the song, otherwise the first empty slot, otherwise it
     * evicts nextSlot. Example: all slots full and nextSlot 3 means slot 3 is released and reused,
     * and nextSlot wraps to 0. A failed player creation returns -1 and leaves that slot empty.
     */
    public final int loadSong(byte song) {
        byte slot;
        InputStream is;
        slot = -1;
        for (int i = 0; i < playerSongs.length; i++) {
            if (playerSongs[i] == song) {
                return i;
            }
        }
        for (int i = 0; i < playerSongs.length && slot == -1; i++) {
            if (playerSongs[i] == -1) {
                slot = (byte) i;
            }
        }
        if (slot == -1) {
            try {
                releaseSlot(nextSlot);
                slot = nextSlot;
                nextSlot = (byte) (nextSlot + 1);
                if (nextSlot == 4) {
                    nextSlot = 0;
                }
            } catch (Exception e) {
                return -1;
            }
        }
        try {
            is = getClass().getResourceAsStream("/" + getSongFileName(song));
            players[slot] = Manager.createPlayer(is, "audio/midi");
            playerSongs[slot] = song;
            return slot;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Only MediaException is caught, so slot must be 0 to 3.
     */
    public static void releaseSlot(int slot) {
        try {
            if (players[slot] == null) {
                return;
            }
            // A running player is stopped before close.
            if (players[slot].getState() == Player.STARTED) {
                players[slot].stop();
            }
            players[slot].close();
            players[slot] = null;
            playerSongs[slot] = -1;
        } catch (MediaException exc) {
            exc.printStackTrace();
        }
    }

    public final void stopAll() {
        for (int i = 0; i < playerSongs.length; i++) {
            if (playerSongs[i] != -1) {
                releaseSlot(i);
            }
        }
        activeSlot = -1;
        System.gc();
    }

    /**
     * Does nothing while sound is off. A failed load makes activeSlot -1, so nothing plays.
     */
    public final void selectSong(byte song, boolean keep) {
        int slot;
        boolean found;

        if (!GameCanvas.soundOn) {
            return;
        }
        keepCurrent = keep;
        found = false;
        slot = 0;
        for (int i = 0; i < playerSongs.length && !found; i++) {
            if (playerSongs[i] == song) {
                found = true;
                slot = i;
            }
        }
        if (!found) {
            slot = loadSong(song);
        }
        activeSlot = (byte) slot;
    }

    /**
     * Stops and deallocates started players but keeps their slots and song ids. Only empty slots
     * are marked -1.
     */
    public static void deallocateAll() {
        for (int i = 0; i < players.length; ++i) {
            if (players[i] != null) {
                try {
                    if (players[i].getState() == Player.STARTED) {
                        players[i].stop();
                        players[i].deallocate();
                        players[i].deallocate();
                    }
                    continue;
                } catch (MediaException exc) {
                    exc.printStackTrace();
                    continue;
                }
            }
            playerSongs[i] = -1;
        }
        activeSlot = -1;
    }

    /**
     * Runs every call while a song is pending. Otherwise it runs every 200 ms and deallocates
     * prefetched players.
     */
    public static void updatePlayback() {
        // Skips only when less than 200 ms has passed and nothing is pending, so a pending song is
        // handled on every call.
        if (GameCanvas.now - lastCheckTime < 200L && activeSlot == -1) {
            return;
        }
        lastCheckTime = GameCanvas.now;
        try {
            if (activeSlot == -1) {
                for (int i = 0; i < players.length; i++) {
                    if (players[i] != null && players[i].getState() == Player.PREFETCHED) {
                        players[i].deallocate();
                    }
                }
            } else {
                for (int i = 0; i < players.length; i++) {
                    if (players[i] != null) {
                        try {
                            // Stops every started player except the active one when keepCurrent is
                            // set.
                            if (players[i].getState() == Player.STARTED && (!keepCurrent || (keepCurrent && i != activeSlot))) {
                                players[i].stop();
                                players[i].deallocate();
                                players[i].deallocate();
                            }
                        } catch (Exception exc) {
                            exc.printStackTrace();
                        }
                    }
                }
                // With keepCurrent, activeSlot is never cleared, so each poll restarts the song
                // once it stops, which makes it loop.
                if (keepCurrent && players[activeSlot].getState() != Player.STARTED) {
                    players[activeSlot].start();
                } else if (!keepCurrent) {
                    if (players[activeSlot].getState() == Player.STARTED) {
                        players[activeSlot].stop();
                        players[activeSlot].deallocate();
                        players[activeSlot].deallocate();
                    }
                    players[activeSlot].start();
                    activeSlot = -1;
                }
            }
        } catch (MediaException exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Maps song ids 0 to 5 to resource names. Any other id gives null.
     */
    private static String getSongFileName(byte songId) {
        switch (songId) {
            case 0:
                return "MainMenu.mid";
            case 1:
                return "LetsPlay.mid";
            case 2:
                return "GameOver.mid";
            case 3:
                return "Wrong.mid";
            case 4:
                return "GroupSelected.mid";
            case 5:
                return "BombExplocion.mid";
            default:
                return null;
        }
    }
}
