import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Exits, continue, dialogue, bosses, death, pause, the in-game menu and the endings, played.
 */
public class PlayThroughTest extends GameHarness
{
    static GameScreen world;
    static Player player;

    /**
     * A new game, then the screen with the player at x, y as exit record (row, exit) leaves him,
     * until play or a dialogue. Texts first to last are unshown; the dice are fixed.
     */
    static void arrive(int screen, int level, int x, int y, int row, int exit, int first, int last)
    {
        newGame();
        world = canvas.world;
        player = world.player;
        player.hp = player.maxHp;
        for (int i = 0; i < GameCanvas.gameTexts.length; i++)
            GameCanvas.gameTexts[i][1] = i >= first && i <= last ? "0" : "1";
        GameScreen.random = new Random(screen);
        world.savedPos = new short[] {(short) x, (short) y, (short) exit, (short) row};
        world.screen = (short) screen;
        world.level = (byte) level;
        GameCanvas.changeState(GameCanvas.stateFadeIn);
        for (int i = 0; i < 300 && state() != GameCanvas.stateDialogue
                && state() != GameCanvas.stateInGame; i++)
            frames(1);
    }

    static byte state()
    {
        return GameCanvas.currentState;
    }

    /** Screen 103, at its closed door to 104. */
    static void atDoor(int first, int last)
    {
        arrive(103, 3, 60, 192, 2, 0, first, last);
    }

    static void throughDoor()
    {
        press(GameCanvas.keyNum5);
        assertTrue(runUntil(GameCanvas.stateTransitionOut, 20) && runUntil(GameCanvas.stateInGame, 200));
    }

    static void walkRightUntil(byte until)
    {
        walkUntil(GameCanvas.keyRight, until);
    }

    static void walkLeftUntil(byte until)
    {
        walkUntil(GameCanvas.keyLeft, until);
    }

    static void walkUntil(int key, byte until)
    {
        canvas.keyPressed(key);
        assertTrue(runUntil(until, 200));
        canvas.keyReleased(key);
    }

    /** Main menu entry 1, into play. */
    static void continueGame()
    {
        toMainMenu();
        press(GameCanvas.keyDown);
        press(GameCanvas.keyFire);
        assertTrue(runUntil(GameCanvas.stateInGame, 200));
    }

    /** Fire and 5 move the dialogue on until play returns; returns the texts seen. */
    static String readDialogue()
    {
        String seen = "";
        for (int i = 0; i < 400 && state() == GameCanvas.stateDialogue; i++)
        {
            if (!seen.endsWith(" " + GameCanvas.currentTextId))
                seen += " " + GameCanvas.currentTextId;
            press(i % 2 == 0 ? GameCanvas.keyFire : GameCanvas.keyNum5);
        }
        return seen;
    }

    /** The shown flags of the texts. */
    static String shown(int... texts)
    {
        String flags = "";
        for (int i = 0; i < texts.length; i++)
            flags += GameCanvas.gameTexts[texts[i]][1];
        return flags;
    }

    /** Frames until the state comes after another, noting the states passed. */
    static String statesUntil(byte state, int limit)
    {
        String states = "";
        for (int i = 0; i < limit && (state() != state || states.lastIndexOf(' ') < 1); i++)
        {
            frames(1);
            if (!states.endsWith(" " + state()))
                states += " " + state();
        }
        return states;
    }

    @Test
    public void exitsCloseSaveAndLoadTheNextScreen()
    {
        // Screen 101's exit to 102 is an area: he walks into it, and onto 102.
        arrive(101, 1, 500, 245, 0, 0, 0, -1);
        canvas.keyPressed(GameCanvas.keyRight);
        assertEquals(" 7 15 1 14 16 7", statesUntil(GameCanvas.stateInGame, 200));
        canvas.keyReleased(GameCanvas.keyRight);
        assertEquals("102 2", world.screen + " " + world.level);
        assertTrue(world.loadGame());
        assertEquals(102, world.screen);

        // Screen 103's exit to 104 is a door: closed, it holds him; opened (5), he goes.
        atDoor(0, -1);
        frames(30);
        assertEquals(103, world.screen);
        press(GameCanvas.keyNum5);
        assertEquals(" 7 15 1 14 16 7", statesUntil(GameCanvas.stateInGame, 200));
        // Record 0 of row 3: at 858 on 104, facing left.
        assertEquals("104 858 true", world.screen + " " + player.posX + " " + player.active);

        // On 104's upper platform, she walks past the closed door to 105 and stays; back at it,
        // 5 opens it and she goes.
        arrive(104, 4, 80, 144, 3, 0, 0, -1);
        hold(GameCanvas.keyLeft, 40);
        assertEquals("104 0 144", world.screen + " " + player.posX + " " + player.posY);
        hold(GameCanvas.keyRight, 7);
        press(GameCanvas.keyNum5);
        assertEquals(" 7 15 1 14 16 7", statesUntil(GameCanvas.stateInGame, 200));
        assertEquals(105, world.screen);
    }

    @Test
    public void saveRecordComesBackAsSaved() throws Exception
    {
        arrive(211, 23, -20, 240, 22, 0, 7, 7);
        player.hp = 77;
        world.upgrades = new byte[] {0, 1, 1, 0};
        world.saveGame();
        arrive(100, 0, -20, 240, 0, 0, 0, 99);
        world.upgrades = new byte[] {1, 1, 1, 1};
        assertTrue(world.loadGame());
        short[] at = world.savedPos;
        byte[] up = world.upgrades;
        assertEquals("211 23 77 -20 240 0 22 01 0110", world.screen + " " + world.level + " " + player.hp + " "
                + at[0] + " " + at[1] + " " + at[2] + " " + at[3] + " " + shown(7, 8) + " " + up[0] + up[1] + up[2] + up[3]);
    }

    @Test
    public void continueLoadsTheSavedScreenAndFlags() throws Exception
    {
        // No save yet: continue starts on screen 100.
        try
        {
            RecordStore.deleteRecordStore("save");
        }
        catch (Exception e)
        {
        }
        continueGame();
        assertEquals(100, canvas.world.screen);

        // Texts 12 and 13 shown, the first hidden item taken; the door exit saves.
        atDoor(14, 15);
        world.upgrades[0] = 0;
        throughDoor();
        // A new start of the game: its loading bar rebuilds the texts; items are in place.
        world.loadDialogue();
        world.upgrades = new byte[] {1, 1, 1, 1};
        continueGame();
        assertEquals("104 858", world.screen + " " + player.posX);
        assertEquals("110 0 1", shown(12, 13, 14) + " " + world.upgrades[0] + " " + Player.upgradeLevel);

        // 201's exit to 202 saves an arrival that walks in to the left out of 202's exit back to
        // 201; a continue after a new game, facing right, walks in as the exit did.
        arrive(201, 13, -20, 223, 14, 1, 0, -1);
        walkLeftUntil(GameCanvas.stateTransitionOut);
        assertTrue(runUntil(GameCanvas.stateInGame, 200));
        newGame();
        continueGame();
        frames(30);
        assertEquals("202 true true", world.screen + " " + (player.posX < 682 - 60) + " " + player.active);
    }

    @Test
    public void dialogueTypesTurnsPagesAndDoesNotComeBack()
    {
        // Screen 103's trigger at x 440 holds texts 12 (10 characters) and 13 (74: 13 lines).
        arrive(103, 3, 445, 603, 2, 0, 12, 13);
        assertEquals(12, GameCanvas.currentTextId);
        frames(6);
        assertTrue(GameCanvas.textReveal > 0 && GameCanvas.textReveal < 12);
        press(GameCanvas.keyFire);
        assertEquals(12, GameCanvas.textReveal);
        press(GameCanvas.keyFire);
        assertTrue(GameCanvas.textFinished);
        // A press before text 13 opens does not end it unseen.
        frames(3);
        press(GameCanvas.keyFire);
        assertEquals("13 0 false", GameCanvas.currentTextId + " " + GameCanvas.pageIndex + " " + GameCanvas.textFinished);
        frames(10);
        press(GameCanvas.keyNum5);
        press(GameCanvas.keyNum5);
        assertEquals(2, GameCanvas.pageIndex);
        readDialogue();
        assertEquals("11", shown(12, 13));

        world.savedPos = new short[] {445, 603, 0, 2};
        enterScreen(103, 3);
        frames(30);
        assertEquals(GameCanvas.stateInGame, state());

        // On 106 with both items of part one, texts 26 and 27 play, then play goes on; a death
        // there still closes into the game-over menu.
        arrive(106, 6, 595, 554, 5, 0, 26, 27);
        Player.upgradeLevel = 2;
        frames(2);
        assertEquals(" 26 27", readDialogue());
        assertEquals(GameCanvas.stateInGame, state());
        player.takeDamage(player.hp);
        assertEquals(" 7 15 8", statesUntil(GameCanvas.stateGameOverMenu, 100));
    }

    @Test
    public void boss109FallsToItsBouncedMissilesThenTheExitOpens()
    {
        arrive(109, 9, -20, 240, 8, 0, 28, 32);
        Actor boss = world.enemies[0];
        canvas.keyPressed(GameCanvas.keyRight);
        frames(60);
        canvas.keyReleased(GameCanvas.keyRight);
        assertEquals(" 28 29 30 31 32", readDialogue());

        // The drill on the boss's spin catches the missile; the other spin sends it back.
        boolean counted = false;
        for (int i = 0; i < 3000 && boss.hp > 0; i++)
        {
            int key = 0, match = boss.visible ? GameCanvas.keyNum1 : GameCanvas.keyNum3;
            if (!player.drilling || player.renewable)
                key = player.visible ? GameCanvas.keyNum1 : GameCanvas.keyNum3;
            if (world.attacking && (player.visible == boss.visible) == world.holding)
                key = world.holding ? GameCanvas.keyNum1 + GameCanvas.keyNum3 - match : match;
            counted |= world.attacking && world.timer < 15;
            if (key != 0)
                press(key);
            else
                frames(1);
        }
        assertTrue("the countdown ran", counted);
        assertTrue("the boss falls", boss.hp <= 0 && player.hp > 0);
        frames(10);
        assertEquals(-2, boss.phase);
        walkRightUntil(GameCanvas.stateTransitionOut);
        assertEquals(110, world.screen);
    }

    @Test
    public void aDeathDuringTheMissileLeavesNoCountdownAfterContinue() throws Exception
    {
        // A save at 109's entry; the boss met, its missile on its way, she dies and continues.
        arrive(109, 9, -20, 240, 8, 0, 28, 32);
        world.saveGame();
        walkRightUntil(GameCanvas.stateDialogue);
        readDialogue();
        assertTrue(runUntilAttack());
        player.takeDamage(player.hp);
        assertTrue(runUntil(GameCanvas.stateGameOverMenu, 100));
        press(GameCanvas.keyFire);
        assertTrue(runUntil(GameCanvas.stateInGame, 200));
        assertEquals("109 false", world.screen + " " + world.attacking);

        // Met again, the boss fires and the countdown runs.
        walkRightUntil(GameCanvas.stateDialogue);
        readDialogue();
        assertTrue(runUntilAttack());
        int timer = world.timer;
        frames(30);
        assertTrue(world.timer < timer && world.enemies[0].hp > 0);
    }

    static boolean runUntilAttack()
    {
        for (int i = 0; i < 600 && !world.attacking; i++)
            frames(1);
        return world.attacking;
    }

    @Test
    public void boss211IsHurtOnlyAtItsWeakSpotAndItsFallOpensTheExit()
    {
        arrive(211, 23, 560, 240, 22, 0, 37, 44);
        // Alive, the tank holds the exit shut.
        frames(10);
        assertEquals(211, world.screen);
        Actor tank = world.enemies[0];
        canvas.keyPressed(GameCanvas.keyLeft);
        frames(100);
        canvas.keyReleased(GameCanvas.keyLeft);
        assertEquals(" 37 38 39 40 41 42", readDialogue());
        // Drilled from behind, away from the weak spot in its front, it is not hurt.
        press(GameCanvas.keyNum1);
        tank.posX = 400;
        for (int i = 0; i < 40; i++)
        {
            player.posX = tank.posX + 62;
            frames(1);
        }
        assertEquals(30, tank.hp);

        // In front, facing it, the drill meets the weak spot when it fires; the player keeps to
        // its front while it stands, as walking with it would.
        player.active = false;
        for (int i = 0; i < 3000 && tank.hp > 0; i++)
        {
            if ((player.type == 9 || player.type == 10) && (tank.type == 9 || tank.type == 25))
                player.posX = tank.posX - 25;
            int hp = tank.hp;
            boolean struck = tank.type == 17;
            if (player.type == 28 && tank.type != 17)
                press(GameCanvas.keyUp);
            else if (!player.drilling || player.renewable)
                press(GameCanvas.keyNum1);
            else
                frames(1);
            assertTrue("hurt in the shake its weak spot starts", tank.hp == hp || struck || tank.type == 17);
        }
        assertTrue("the tank falls", tank.hp <= 0);
        frames(10);
        assertEquals(" 43 44", readDialogue());
        // The drill runs down, and a player hanging on the weak spot drops.
        frames(70);
        walkRightUntil(GameCanvas.stateTransitionOut);
        assertEquals(212, world.screen);
    }

    @Test
    public void deathClosesIntoTheGameOverMenu()
    {
        atDoor(0, -1);
        throughDoor();
        player.takeDamage(player.hp);
        assertEquals(" 7 15 8", statesUntil(GameCanvas.stateGameOverMenu, 100));
        // The cursor wraps over the three entries drawn.
        press(GameCanvas.keyUp);
        assertEquals(2, GameCanvas.menuIndex);
        press(GameCanvas.keyDown);
        assertEquals(0, GameCanvas.menuIndex);
        press(GameCanvas.keyFire);
        assertTrue(runUntil(GameCanvas.stateInGame, 200));
        assertEquals("104 150", world.screen + " " + player.hp);

        player.takeDamage(player.hp);
        assertTrue(runUntil(GameCanvas.stateGameOverMenu, 100));
        press(GameCanvas.keyDown);
        press(GameCanvas.keyFire);
        assertEquals(GameCanvas.stateMainMenu + " 150", state() + " " + player.hp);

        GameCanvas.changeState(GameCanvas.stateGameOverMenu);
        press(GameCanvas.keyUp);
        press(GameCanvas.keyFire);
        // The leaving message, which ends the MIDlet on its eighth frame (StartAndMenuTest).
        assertEquals(GameCanvas.stateExitScreen, state());
        toMainMenu();
    }

    @Test
    public void rightSoftKeyAndHidingPause() throws Exception
    {
        atDoor(0, -1);
        press(GameCanvas.keySoftRight);
        int x = player.posX;
        press(GameCanvas.keyRight);
        assertEquals(GameCanvas.statePaused + " " + x, state() + " " + player.posX);
        press(GameCanvas.keySoftRight);
        assertEquals(GameCanvas.stateInGame, state());

        canvas.hideNotify();
        assertEquals(GameCanvas.statePaused, state());
        // showNotify's repaint draws a game frame, then the pause; a host still running the
        // MIDlet paints it on its own thread, so that paint is waited out.
        canvas.showNotify();
        Thread.sleep(300);
        frames(3);
        assertEquals(GameCanvas.statePaused, state());
        press(GameCanvas.keySoftRight);
        assertTrue(canvas.running && state() == GameCanvas.stateInGame);
    }

    @Test
    public void leftSoftKeyOpensTheInGameMenu()
    {
        atDoor(0, -1);
        press(GameCanvas.keySoftLeft);
        assertEquals(GameCanvas.stateGameMenu, state());
        frames(14);
        press(GameCanvas.keyFire);
        assertEquals(GameCanvas.stateInGame, state());
        // Help (5), settings (4) and about (6) return to the menu (3); its last entry leaves.
        press(GameCanvas.keySoftLeft);
        frames(14);
        String opened = "";
        for (int entry = 1; entry <= 3; entry++)
        {
            for (int i = 0; i < entry; i++)
                press(GameCanvas.keyDown);
            press(GameCanvas.keyFire);
            opened += state();
            press(GameCanvas.keySoftRight);
            opened += state();
        }
        assertEquals("534363", opened);
        press(GameCanvas.keyUp);
        press(GameCanvas.keyFire);
        assertEquals(GameCanvas.stateMainMenu, state());
    }

    @Test
    public void partOneEndsIntoPartTwoAndPartTwoIntoTheStory()
    {
        arrive(111, 11, 440, 197, 10, 0, 0, -1);
        canvas.keyPressed(GameCanvas.keyRight);
        assertEquals(" 15 21 1 14 16 7", statesUntil(GameCanvas.stateInGame, 200));
        canvas.keyReleased(GameCanvas.keyRight);
        assertEquals("200 12", world.screen + " " + world.level);
        // The closing page is no screen to continue on: continue still plays.
        continueGame();

        arrive(211, 23, 560, 240, 22, 0, 0, -1);
        world.enemies[0].hp = 0;
        frames(10);
        assertEquals(" 15 18", statesUntil(GameCanvas.stateStoryScreen, 40));
        frames(61);
        assertEquals(2, canvas.storyPage);
        assertEquals(" 18 2", statesUntil(GameCanvas.stateMainMenu, 100));
    }
}
