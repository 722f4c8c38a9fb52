/*
 * Drives the game through its start and main menu with the GameHarness helpers, and after each key
 * checks the static state GameCanvas exposes. It covers the start sequence, the cursor wrap, a new
 * game reaching its opening dialogue, help paging, the sound switch, the about screen and exit.
 * Each menu test begins with toMainMenu, and openMenuEntry reaches an entry only by counting
 * down-presses from entry 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The start and the main menu's screens: help, settings, about and exit.
 */
public class StartAndMenuTest extends GameHarness
{
    @Test
    public void startShowsLogosAndLoadingThenMainMenu()
    {
        // logos A, B, C, the loading bar (20), the splash (12), the main menu (2)
        assertEquals(" -3 -2 -1 20 12 2", startStates);
        assertNotNull(GameCanvas.gameTexts);
    }

    @Test
    public void menuCursorMovesAndWraps()
    {
        toMainMenu();
        // The menu has six entries, 0 to 5, and the cursor wraps both ways. From 0, up goes to 5
        // and down brings it back to 0. Two downs reach 2 and one up reaches 1.
        press(GameCanvas.keyUp);
        assertEquals(5, GameCanvas.menuIndex);
        press(GameCanvas.keyDown);
        assertEquals(0, GameCanvas.menuIndex);
        press(GameCanvas.keyDown);
        press(GameCanvas.keyDown);
        assertEquals(2, GameCanvas.menuIndex);
        press(GameCanvas.keyUp);
        assertEquals(1, GameCanvas.menuIndex);
    }

    @Test
    public void newGameLoadsScreen100WalksInAndPlaysTheOpening()
    {
        // The table as the loading bar builds it, every text unshown.
        canvas.world.loadDialogue();
        toMainMenu();
        press(GameCanvas.keyFire);
        assertEquals(GameCanvas.stateFadeIn, GameCanvas.currentState);
        assertTrue(runUntil(GameCanvas.stateTransitionIn, 60));
        assertEquals(100, canvas.world.screen);
        // The player starts off the left edge and walks in past x 25 before the dialogue opens.
        assertTrue(canvas.world.player.posX < 0);
        assertTrue(runUntil(GameCanvas.stateDialogue, 60));
        assertTrue(canvas.world.player.posX > 25);
        assertEquals(0, GameCanvas.currentTextId);
    }

    /**
     * The entry number equals the cursor index: 0 is a new game, 2 help, 3 settings, 4 about and 5
     * exit.
     */
    private static void openMenuEntry(int entry)
    {
        toMainMenu();
        for (int i = 0; i < entry; i++)
            press(GameCanvas.keyDown);
        press(GameCanvas.keyFire);
    }

    @Test
    public void helpTurnsPagesAndReturns()
    {
        openMenuEntry(2);
        assertEquals(GameCanvas.stateHelp, GameCanvas.currentState);
        press(GameCanvas.keyRight);
        assertEquals(1, GameCanvas.menuIndex);
        // Help pages don't wrap. Left from page 0 stays at 0, unlike the main menu cursor.
        press(GameCanvas.keyLeft);
        press(GameCanvas.keyLeft);
        assertEquals(0, GameCanvas.menuIndex);
        // Ten presses still stop at the last page. 33 lines at six a page make six pages, indices
        // 0 to 5.
        for (int i = 0; i < 10; i++)
            press(GameCanvas.keyRight);
        // 33 help lines, six a page
        assertEquals(5, GameCanvas.menuIndex);
        press(GameCanvas.keySoftRight);
        assertEquals(GameCanvas.stateMainMenu, GameCanvas.currentState);
    }

    @Test
    public void settingsSwitchSoundAndReturnToMainMenu()
    {
        openMenuEntry(3);
        assertEquals(GameCanvas.stateOptionsConfirm, GameCanvas.currentState);
        // Left turns the sound off and drops the player, and right turns it on and creates one.
        press(GameCanvas.keyLeft);
        assertTrue(canvas.soundOff);
        assertEquals(null, canvas.soundPlayer);
        press(GameCanvas.keyRight);
        assertFalse(canvas.soundOff);
        assertNotNull(canvas.soundPlayer);
        // Each screen returns with its own key: settings with soft left, help with soft right and
        // about with back.
        press(GameCanvas.keySoftLeft);
        assertEquals(GameCanvas.stateMainMenu, GameCanvas.currentState);
    }

    @Test
    public void aboutReturns()
    {
        openMenuEntry(4);
        assertEquals(GameCanvas.stateAbout, GameCanvas.currentState);
        press(GameCanvas.keyBack);
        assertEquals(GameCanvas.stateMainMenu, GameCanvas.currentState);
    }

    @Test
    public void exitShowsMessageThenEndsMidlet()
    {
        openMenuEntry(5);
        assertEquals(GameCanvas.stateExitScreen, GameCanvas.currentState);
        // press ran two frames of the message; it ends the MIDlet on its eighth
        frames(5);
        assertNotNull(MIDletBridge.getMIDletContext(GameMIDlet.instance));
        frames(1);
        assertNull(MIDletBridge.getMIDletContext(GameMIDlet.instance));
    }
}
