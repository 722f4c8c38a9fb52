import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * Music through the game's own paths. Tracks really run on the silent sound device in stubs/.
 */
public class SoundTest extends GameHarness
{
    @Test
    public void playStartsTheScreensTrack() throws Exception
    {
        // Sound on, whatever an earlier test left.
        openSettings();
        press(GameCanvas.keyRight);
        press(GameCanvas.keySoftLeft);
        newGame();
        assertEquals("screen 100", 0, playing());
        // The silent tracks' clock moves in half-second ticks, and wraps after a minute.
        long time = SoundPlayer.players[0].getMediaTime();
        Thread.sleep(600);
        assertNotEquals("track 0 runs", time, SoundPlayer.players[0].getMediaTime());

        enterScreen(200, 12);
        assertEquals("screen 200", 1, playing());

        // A change of screen stops no track, so first stop what plays, as a pause does.
        SoundPlayer.stopAll();
        enterScreen(109, 9);
        frames(5);
        assertEquals("screen 109", -1, playing());
    }

    @Test
    public void soundOffAndPauseStopTheMusic() throws Exception
    {
        openSettings();
        press(GameCanvas.keyRight);
        assertEquals("sound on", 0, playing());
        press(GameCanvas.keyLeft);
        assertEquals("sound off", -1, playing());
        press(GameCanvas.keyRight);
        assertEquals("sound back on", 0, playing());
        press(GameCanvas.keySoftLeft);

        newGame();
        assertEquals("in play", 0, playing());
        press(GameCanvas.keySoftRight);
        assertEquals("paused", -1, playing());
        press(GameCanvas.keySoftRight);
        assertEquals("resumed", 0, playing());

        // The host's pause and start, as MicroEmulator's window makes them on minimise and restore.
        MIDletAccess host = MIDletBridge.getMIDletAccess(GameMIDlet.instance);
        host.pauseApp();
        Thread.sleep(3 * GameMIDlet.frameTime);
        assertEquals("minimised", GameCanvas.statePaused + " -1", GameCanvas.currentState + " " + playing());
        host.startApp();
        Thread.sleep(300);
        // The harness runs the frames itself again.
        GameMIDlet.instance.pauseApp();
        Thread.sleep(3 * GameMIDlet.frameTime);
        frames(3);
        assertEquals("restored", GameCanvas.statePaused + " -1", GameCanvas.currentState + " " + playing());
        press(GameCanvas.keySoftRight);
        assertEquals("played on", GameCanvas.stateInGame + " 0", GameCanvas.currentState + " " + playing());
    }

    /**
     * Main menu entry 3. Moving through the menu also sets screen 100.
     */
    static void openSettings()
    {
        toMainMenu();
        for (int i = 0; i < 3; i++)
            press(GameCanvas.keyDown);
        press(GameCanvas.keyFire);
        assertEquals(GameCanvas.stateOptionsConfirm, GameCanvas.currentState);
    }

    /**
     * The track whose player is started, or -1 for none.
     */
    static int playing()
    {
        for (int i = 0; i < SoundPlayer.players.length; i++)
            if (SoundPlayer.players[i] != null
                    && SoundPlayer.players[i].getState() == javax.microedition.media.Player.STARTED)
                return i;
        return -1;
    }
}
