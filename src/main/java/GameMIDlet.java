import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts. startApp makes the one GameCanvas current and runs the frame loop:
 * GameCanvas has no loop of its own, so each repaint is one frame of logic and drawing.
 */
public class GameMIDlet extends MIDlet implements Runnable
{
    /**
     * Milliseconds per frame.
     */
    static final int frameTime = 60;
    static GameMIDlet instance;
    GameCanvas canvas;
    Thread loop;

    protected void startApp()
    {
        instance = this;
        if (canvas == null)
            canvas = new GameCanvas();
        Display.getDisplay(this).setCurrent(canvas);
        if (loop == null)
        {
            loop = new Thread(this);
            loop.start();
        }
    }

    public void run()
    {
        while (loop == Thread.currentThread())
        {
            long start = System.currentTimeMillis();
            canvas.repaint();
            canvas.serviceRepaints();
            long rest = frameTime - (System.currentTimeMillis() - start);
            try
            {
                Thread.sleep(rest > 0 ? rest : 1);
            }
            catch (InterruptedException e)
            {
            }
        }
    }

    /**
     * The host's pause stops the loop, then takes the canvas's hide path: its track pauses and
     * play goes to statePaused.
     */
    protected void pauseApp()
    {
        loop = null;
        canvas.hideNotify();
    }

    protected void destroyApp(boolean unconditional)
    {
        loop = null;
        SoundPlayer.stopAll();
    }

    /**
     * Ends the MIDlet; GameCanvas calls it when the leaving message has been shown.
     */
    public static void exitGame()
    {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
