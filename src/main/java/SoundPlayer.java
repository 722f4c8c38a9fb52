import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Music: track 0 is /music0.mid and track 1 is /music1.mid, each looping. GameCanvas calls play on
 * every frame, so a track is started only when it is not already playing. Player here is the
 * media player, not the game's hero.
 */
public class SoundPlayer
{
    /**
     * One player per track, shared by every SoundPlayer: GameCanvas drops its instance and makes a
     * new one, and stopAll must reach what any of them started. Null while a track has none.
     */
    static Player[] players = new Player[2];

    /**
     * Creates the players of the tracks that have none. A failure is printed and leaves that track
     * silent until the next SoundPlayer tries again.
     */
    public SoundPlayer()
    {
        for (int i = 0; i < players.length; i++)
        {
            if (players[i] == null)
            {
                try
                {
                    Player player = Manager.createPlayer(getClass().getResourceAsStream("/music" + i + ".mid"), "audio/midi");
                    player.setLoopCount(-1);
                    players[i] = player;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Starts the track unless it is playing, after stopping the other, so one plays at a time. A
     * player that fails to start is printed and dropped, so it is not tried again on every frame.
     */
    public void play(int track)
    {
        Player player = players[track];
        if (player != null && player.getState() != Player.STARTED)
        {
            stopAll();
            try
            {
                player.start();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                players[track] = null;
                player.close();
            }
        }
    }

    /**
     * Stops the track where it is; play resumes it from there.
     */
    public void pause(int track)
    {
        stop(players[track]);
    }

    /**
     * Stops every track that is playing. Static, as GameCanvas calls it after dropping its
     * SoundPlayer.
     */
    public static void stopAll()
    {
        for (int i = 0; i < players.length; i++)
            stop(players[i]);
    }

    private static void stop(Player player)
    {
        if (player != null && player.getState() == Player.STARTED)
        {
            try
            {
                player.stop();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
}
