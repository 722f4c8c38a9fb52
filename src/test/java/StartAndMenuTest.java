import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartAndMenuTest extends GameHarness
{
    @Test
    public void startReachesMainMenu()
    {
        // The loop was stopped after its first frames, so the logo screens may still be showing.
        assertTrue(runUntil(GameCanvas.stateStory, 200));
        frames(15);
        assertEquals(0, GameCanvas.menuIndex);
    }
}
