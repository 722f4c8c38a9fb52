import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;

/**
 * Starts GameMIDlet once under MicroEmulator's device without a window (org.microemu.app.Headless),
 * stops its frame loop and then runs frames itself: each frame is one paint into an offscreen
 * 240x320 image, as the loop's repaint would do.
 */
public abstract class GameHarness
{
    static GameCanvas canvas;
    static Image screen;
    /**
     * The states the game passed on its way from the start to the main menu.
     */
    static String startStates = "";

    @BeforeClass
    public static void startGame() throws Exception
    {
        if (canvas != null)
            return;
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "GameMIDlet"});
        for (int i = 0; i < 200 && (GameMIDlet.instance == null || GameMIDlet.instance.loop == null); i++)
            Thread.sleep(20);
        GameMIDlet.instance.pauseApp();
        Thread.sleep(3 * GameMIDlet.frameTime);
        canvas = GameMIDlet.instance.canvas;
        screen = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        for (int i = 0; i < 300 && GameCanvas.currentState != GameCanvas.stateMainMenu; i++)
        {
            if (!startStates.endsWith(" " + GameCanvas.currentState))
                startStates += " " + GameCanvas.currentState;
            frames(1);
        }
        startStates += " " + GameCanvas.currentState;
    }

    static void frames(int count)
    {
        for (int i = 0; i < count; i++)
        {
            Graphics g = screen.getGraphics();
            canvas.paint(g);
        }
    }

    static void press(int keyCode)
    {
        canvas.keyPressed(keyCode);
        frames(1);
        canvas.keyReleased(keyCode);
        frames(1);
    }

    static void hold(int keyCode, int count)
    {
        canvas.keyPressed(keyCode);
        frames(count);
        canvas.keyReleased(keyCode);
        frames(1);
    }

    /**
     * Runs frames until the canvas reaches the state, at most limit frames; returns whether it did.
     */
    static boolean runUntil(byte state, int limit)
    {
        for (int i = 0; i < limit && GameCanvas.currentState != state; i++)
            frames(1);
        return GameCanvas.currentState == state;
    }

    /**
     * From wherever the game is, back to an opened main menu.
     */
    static void toMainMenu()
    {
        GameCanvas.changeState(GameCanvas.stateMainMenu);
        frames(15);
    }

    /**
     * Main menu entry 0, a new game on screen 100; Fire moves its opening dialogue on.
     */
    static void newGame()
    {
        toMainMenu();
        press(GameCanvas.keyFire);
        for (int i = 0; i < 600 && GameCanvas.currentState != GameCanvas.stateInGame; i++)
        {
            if (GameCanvas.currentState == GameCanvas.stateDialogue)
                press(GameCanvas.keyFire);
            else
                frames(1);
        }
        assertEquals("in play", GameCanvas.stateInGame, GameCanvas.currentState);
    }

    /**
     * Loads the screen through the fade-in, as a new game after the finish does for screen 200.
     */
    static void enterScreen(int screen, int level)
    {
        canvas.world.screen = (short) screen;
        canvas.world.level = (byte) level;
        GameCanvas.changeState(GameCanvas.stateFadeIn);
        assertTrue("in play on " + screen, runUntil(GameCanvas.stateInGame, 300));
    }
}
