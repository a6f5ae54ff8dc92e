package Main;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays one song at a time. schedule queues a request, and a later update call starts it.
 */
public final class SoundManager
{
    // <editor-fold defaultstate="collapsed" desc=" FIELDS ">
    private static int[] volumes =
    {
        0, 90
    };
    private static String[] songPaths =
    {
        "/snd_main.mid", "/snd_letsplay.mid", "/snd_gameover.mid", "/snd_group.mid", "/snd_wrong.mid", "/snd_explossion.mid"
    };
    private static int[] loadOnDemand =
    {
        1, 1, 1, 0, 0, 0
    };
    public static boolean enabled = true;
    /**
     * Starts at the last and loudest entry, 90.
     */
    private static int volumeIndex = volumes.length - 1;
    private static boolean pending;
    private static int songCount = songPaths.length;
    private static byte currentSong = -1; //No data
    private static byte nextSong = -1; //No data
    private static boolean looping;
    private static boolean nextLooping;
    private static long nextPlayTime;
            private static Player[] players;
            private static String[] mimeTypes;
    // </editor-fold>

    static
    {
        // <editor-fold defaultstate="collapsed" desc=" INIT ">
        mimeTypes = new String[]
        {
            "audio/midi", "audio/midi", "audio/midi", "audio/midi", "audio/midi", "audio/midi"
        };
        // Long.MAX_VALUE means nothing is scheduled, so update never reaches its play branch.
        nextPlayTime = Long.MAX_VALUE;

        players = new Player[songCount];
        // </editor-fold>
    }

    /**
     * players is static, so each new instance replaces the preloaded players.
     */
    public SoundManager()
    {
        createPlayers();
    }
    private void createPlayers()
    {
        // Songs with bit 0 of loadOnDemand set, the first three, get a player only when played. A
        // failed creation leaves its slot null, and update retries.
        for (int i = 0; i < songCount; i++)
        {
            //Bit 0 clear: the player is created up front
            if ((loadOnDemand[i] & 1) == 0)
            {
                try
                {
                    players[i] = Manager.createPlayer(this.getClass().getResourceAsStream(songPaths[i]), mimeTypes[i]);
                    players[i].realize();
                }
                catch (Exception e)
                {
                }
            }
            else
            {
                //Bit 0 set: the player is created when the song is played
                players[i] = null;
                nextPlayTime = Long.MAX_VALUE;
            }
        }
        pending = false;
    }

    /**
     * Plays the selected song according to the scheduled update.
     */
    final void update()
    {
        //Nothing to do while the canvas is hidden
        if (GameCanvas.hidden)
        {
            return;
        }

        long now = System.currentTimeMillis();

        // nextPlayTime is not reset after a song starts. Every later update re-enters here, and a
        // looping song is restarted once its player leaves STARTED.
        if (now >= nextPlayTime)
        {
            //Is music enabled and is there something to play?
            if (!enabled || !(pending || looping))
            {
                pending = false;
                return;
            }

            //The current song is still playing
            if ((currentSong != -1) && (players[currentSong] != null) && (players[currentSong].getState() == Player.STARTED))
            {
                pending = false;
                return;
            }

            if (pending)
            {
                //New song requested.
                if ((currentSong != -1) && ((loadOnDemand[currentSong] & 1) != 0))
                {
                    //Release the old on-demand player
                    try
                    {
                        players[currentSong].close();
                    }
                    catch (Exception e)
                    {
                    }
                    players[currentSong] = null;
                }

                //Now sets as current song the new song to be played
                currentSong = nextSong;
                looping = nextLooping;
            }

            try
            {
                //Create the player if there is none or stop/pause closed it
                if ((players[currentSong] == null) || (players[currentSong].getState() == Player.CLOSED))
                {
                    //Create player
                players[currentSong] = Manager.createPlayer(this.getClass().getResourceAsStream(songPaths[currentSong]), mimeTypes[currentSong]);
                }
                if (players[currentSong] != null)
                {
                    //Realize it unless it is already realized
                    if(players[currentSong].getState() != Player.REALIZED)
                    {
                        players[currentSong].realize();
                    }
                    //Set the volume and loop mode, then start the song
                    VolumeControl vc = (VolumeControl) (players[currentSong].getControl("VolumeControl"));
                    vc.setLevel(volumes[volumeIndex]);
                    // A loop count of -1 repeats forever, and 1 plays once.
                    players[currentSong].setLoopCount(looping ? -1 : 1);
                    players[currentSong].start();
                }         
            }
            catch (Exception e)
            {
            }
            //Reset flag
            pending = false;
        }
    }

    /**
     * Requests are dropped while disabled. The song starts on the next update because nextPlayTime
     * is set to now. A second call before that update overwrites the first.
     */
    static void schedule(byte requiredSong, boolean shouldLoop, int startAction)
    {
        if (enabled)
        {
            nextLooping = shouldLoop;
            //Sets playtime
            nextPlayTime = System.currentTimeMillis();
            //Next song is the required song
            nextSong = requiredSong;
            //Sets pending
            pending = true;
        }
    }

    static void stop()
    {
        // <editor-fold defaultstate="collapsed" desc=" STOP ">
        if (currentSong != -1)
        {
            pending = false;
            // Only on-demand slots are cleared. A preloaded slot keeps its closed player until
            // update replaces it.
            if ((players[currentSong] != null) && (players[currentSong].getState() != Player.REALIZED))
            {
                try
                {
                    players[currentSong].close();
                }
                finally
                {
                    if ((loadOnDemand[currentSong] & 1) != 0)
                    {
                        //Now set song to null
                        players[currentSong] = null;
                    }
                }
            }
            nextLooping = false;
            looping = false;
            nextPlayTime = Long.MAX_VALUE;
        }
        // </editor-fold>
    }

    /**
     * Unlike stop, this keeps looping and nextPlayTime, so a looping song starts again on the
     * first update after the canvas is shown.
     */
    static void pause()
    {
        // <editor-fold defaultstate="collapsed" desc=" PAUSE ">
        if (currentSong != -1)
        {
            pending = false;
            if ((players[currentSong] != null) && (players[currentSong].getState() != Player.REALIZED))
            {
                try
                {
                    players[currentSong].close();
                }
                finally
                {
                    if ((loadOnDemand[currentSong] & 1) != 0)
                    {
                        //Now set song to null
                        players[currentSong] = null;
                    }
                }
            }
        }
        // </editor-fold>
    }
}
