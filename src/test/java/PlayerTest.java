import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The hero in play, steered by the keys of the help text. Screen 100 has its floor at 240, a
 * block at x 96, a stack of blocks from x 168 and a step up to 216 at x 432.
 */
public class PlayerTest extends GameHarness
{
    Player player;
    GameScreen world;

    @Before
    public void playScreen100()
    {
        newGame();
        world = canvas.world;
        player = world.player;
        // Texts once shown do not come back: keep the dialogue out of these tests.
        for (int i = 0; i < GameCanvas.gameTexts.length; i++)
            GameCanvas.gameTexts[i][1] = "1";
    }

    void placeAt(int x, int y)
    {
        player.posX = x;
        player.posY = y;
        player.active = false;
        player.setState((byte) 9);
        frames(1);
    }

    @Test
    public void walksWhileHeldAndWallsStopHim()
    {
        placeAt(30, 240);
        canvas.keyPressed(GameCanvas.keyRight);
        frames(5);
        assertEquals(0, player.type);
        assertEquals(50, player.posX);
        canvas.keyReleased(GameCanvas.keyRight);
        frames(1);
        assertEquals(9, player.type);
        assertEquals(50, player.posX);

        hold(GameCanvas.keyNum4, 3);
        assertTrue(player.active);
        assertEquals(38, player.posX);

        // The block at x 96 stops him before it; so does the step of map tiles at x 432.
        hold(GameCanvas.keyRight, 30);
        assertTrue(player.posX + player.width < 96);
        placeAt(400, 240);
        hold(GameCanvas.keyNum6, 10);
        assertEquals(432 - player.width, player.posX);
    }

    @Test
    public void jumpsForwardAndLandsOnTheFloor()
    {
        placeAt(10, 240);
        press(GameCanvas.keyUp);
        assertEquals(5, player.type);
        frames(5);
        assertEquals(240 - 56, player.posY);
        assertTrue(runPlayerUntil((byte) 9, 40));
        assertEquals(240, player.posY);
        assertTrue(player.posX > 60);

        // From high in the air he falls onto the floor below.
        placeAt(40, 100);
        assertEquals(16, player.type);
        assertTrue(runPlayerUntil((byte) 9, 40));
        assertEquals(240, player.posY);
    }

    boolean runPlayerUntil(byte state, int limit)
    {
        for (int i = 0; i < limit && player.type != state; i++)
            frames(1);
        return player.type == state;
    }

    @Test
    public void crouchesWhileHeld()
    {
        placeAt(30, 240);
        canvas.keyPressed(GameCanvas.keyNum8);
        frames(2);
        assertEquals(1, player.type);
        assertEquals(24, player.height);
        canvas.keyReleased(GameCanvas.keyNum8);
        frames(1);
        assertEquals(9, player.type);
        assertEquals(40, player.height);
    }

    @Test
    public void drillsTheBlockToPieces()
    {
        short[] block = world.stage.objects[16];
        assertEquals(96, block[0]);
        placeAt(60, 240);
        press(GameCanvas.keyNum1);
        assertTrue(player.drilling);
        frames(3);
        assertEquals(25, player.type);
        frames(40);
        assertEquals(0, block[6]);
    }

    @Test
    public void drillsDownThroughTheBlockSheCrouchesOn()
    {
        short[] block = world.stage.objects[16];
        placeAt(104, 216);
        canvas.keyPressed(GameCanvas.keyNum8);
        frames(2);
        press(GameCanvas.keyNum1);
        assertEquals(29, player.type);
        frames(40);
        assertEquals(0, block[6]);
        assertTrue(runPlayerUntil((byte) 9, 40));
        assertEquals(240, player.posY);
    }

    @Test
    public void spinRunsDownAndIsRenewedInItsLastStretch()
    {
        placeAt(30, 240);
        press(GameCanvas.keyNum3);
        assertFalse(player.visible);
        // Too early: nothing is renewed.
        frames(10);
        press(GameCanvas.keyNum3);
        assertEquals(0, player.spinRenewals);
        frames(30);
        assertTrue(player.renewable);
        press(GameCanvas.keyNum3);
        assertEquals(1, player.spinRenewals);
        assertEquals(2 + Player.upgradeLevel, player.damage);
        frames(50);
        assertTrue(player.drilling);
        frames(15);
        assertFalse(player.drilling);
        // It cannot start again at once.
        press(GameCanvas.keyNum1);
        assertFalse(player.drilling);
    }

    @Test
    public void hangsOnLiftsAndJumpsFromSpringBlocks()
    {
        // Screen 104's second lift carries him while the drill holds it.
        world.savedPos = new short[] {858, 431, 0, 3};
        enterScreen(104, 4);
        short[] lift = world.stage.hazards[1];
        press(GameCanvas.keyNum1);
        placeAt(lift[0] - 30, lift[1] + 9);
        frames(10);
        assertEquals(28, player.type);
        assertEquals(lift[1] + 9, player.posY);

        // Screen 105's spring block at (288, 288): hooked by a jump with the drill on, left moves
        // him to its other side, and up throws him away from it, higher than a jump.
        world.savedPos = new short[] {77, 482, 0, 4};
        enterScreen(105, 5);
        placeAt(250, 312);
        press(GameCanvas.keyNum1);
        press(GameCanvas.keyUp);
        assertEquals(28, player.type);
        press(GameCanvas.keyLeft);
        assertEquals(342, player.posX);
        press(GameCanvas.keyUp);
        int top = player.posY;
        for (int i = 0; i < 20 && player.type != 9; i++)
        {
            frames(1);
            top = Math.min(top, player.posY);
        }
        assertTrue(291 - top > 56);
        assertTrue(player.posX > 342);
    }

    @Test
    public void ridesADrillTrackToItsEnd()
    {
        // Screen 202's track runs from x 275 to its end at 480, 24 px under y 240.
        world.savedPos = new short[] {682, 264, 0, 13};
        enterScreen(202, 14);
        placeAt(300, 264);
        press(GameCanvas.keyNum1);
        press(GameCanvas.keyUp);
        assertEquals(37, player.type);
        assertEquals(240, player.posY);
        assertTrue(runPlayerUntil((byte) 9, 60));
        assertFalse(player.drilling);
        assertTrue(player.posX > 440);
    }

    @Test
    public void enemiesHurtAndPickupsHeal()
    {
        world.savedPos = new short[] {549, 603, 0, 2};
        enterScreen(103, 3);
        Actor enemy = world.enemies[0];
        placeAt(enemy.posX, enemy.posY);
        assertTrue(player.hp < player.maxHp);

        placeAt(549, 603);
        player.hp = 60;
        world.addParticle(player.posX, player.posY, 24, 0, 0);
        frames(1);
        assertEquals(110, player.hp);
        player.hp = 140;
        world.addParticle(player.posX, player.posY, 24, 0, 0);
        frames(1);
        assertEquals(player.maxHp, player.hp);
    }

    @Test
    public void hiddenItemUpgradesTheDrill()
    {
        world.upgrades = new byte[] {1, 1, 1, 1};
        world.savedPos = new short[] {-20, 315, 0, 1};
        enterScreen(102, 2);
        assertEquals(0, Player.upgradeLevel);
        // The block at (312, 192) holds the hidden item; its floor is at 192.
        placeAt(270, 192);
        press(GameCanvas.keyNum1);
        frames(40);
        assertEquals(0, world.upgrades[0]);
        hold(GameCanvas.keyRight, 20);
        assertTrue(runPlayerUntil((byte) 9, 40));
        assertEquals(1, Player.upgradeLevel);
        assertEquals(2, player.damage);
    }

    @Test
    public void upgradeLevelCountsTheItemsOfTheScreensPart() throws Exception
    {
        world.upgrades = new byte[] {0, 0, 1, 1};
        world.savedPos = new short[] {77, 482, 0, 4};
        enterScreen(105, 5);
        assertEquals(2, Player.upgradeLevel);
        world.savedPos = new short[] {30, 216, 0, 11};
        enterScreen(200, 12);
        assertEquals(0, Player.upgradeLevel);

        // Continue from a save on screen 104 with one item of part one taken.
        world.upgrades = new byte[] {1, 0, 0, 0};
        world.screen = 104;
        world.level = 4;
        world.savedPos = new short[] {858, 431, 0, 3};
        world.saveGame();
        world.upgrades = new byte[] {1, 1, 1, 1};
        toMainMenu();
        press(GameCanvas.keyDown);
        press(GameCanvas.keyFire);
        assertTrue(runUntil(GameCanvas.stateInGame, 300));
        assertEquals(104, world.screen);
        assertEquals(1, Player.upgradeLevel);
    }

    @Test
    public void diesIntoTheGameOverMenu()
    {
        player.takeDamage(player.hp);
        assertEquals(7, player.type);
        assertEquals(0, player.hp);
        assertTrue(runUntil(GameCanvas.stateGameOverMenu, 60));
    }
}
