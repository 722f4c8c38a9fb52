import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The map files under src/main/resources: every screen loads as the game loads it, and the
 * player arriving on it ends up standing on ground.
 */
public class MapTest extends GameHarness
{
    /** Frames the player gets to fall and settle after the screen has loaded. */
    static final int SETTLE_FRAMES = 90;

    @Test
    public void everyScreenLoadsAndThePlayerStandsOnGround()
    {
        GameScreen world = canvas.world;
        for (int i = 0; i < 24; i++)
        {
            int screen = i < 12 ? 100 + i : 200 + i - 12;
            short[] arrival = arrival(world, screen);
            String name = "screen " + screen;

            world.screen = (short) screen;
            world.level = (byte) i;
            world.savedPos = arrival;
            world.loadStep = 0;
            // Twenty-two steps, as GameCanvas.drawLevelIntro calls it once a frame.
            int steps = 0;
            while (!world.advanceScreen())
                assertTrue(name + " finishes loading", ++steps < 100);
            world.loadStep = 0;

            TileMap stage = world.stage;
            assertEquals(name + " loaded", screen, stage.levelId);
            assertNotNull(name + " tiles", stage.tiles);
            assertEquals(name + " tile count", stage.tileCounts[0] * stage.tileCounts[1], stage.tiles.length);
            assertTrue(name + " at least one view wide", stage.tileCounts[0] * 24 >= 240);
            assertTrue(name + " at least one view high", stage.tileCounts[1] * 24 >= 320);
            assertTrue(name + " ground under the arrival point", groundBelow(stage, arrival[0], arrival[1]));

            for (int f = 0; f < SETTLE_FRAMES; f++)
                world.player.update();
            Player p = world.player;
            assertTrue(name + ": player at " + p.posX + "," + p.posY + " stands on ground",
                    onGround(world, p));
        }
    }

    @Test
    public void loadMapReadsTheFile()
    {
        // A map of its own, so the game's stage keeps its level.
        TileMap map = new TileMap(240, 320);

        // Screen 102: 22 x 14 tiles of 24 px, a floor at row 13, ledge steps at (5,11), (6,9), (7,7).
        map.loadMap("map1-2.dat");
        assertEquals(22, map.tileCounts[0]);
        assertEquals(14, map.tileCounts[1]);
        assertEquals(24, TileMap.tileWidth);
        assertEquals(24, TileMap.tileHeight);
        assertEquals(2, map.mapNames.length);
        assertEquals("solid", map.mapNames[0]);
        assertEquals("ledge", map.mapNames[1]);
        assertEquals(0, map.tileIds[0]);
        assertEquals(0x1401, map.tileIds[1]);

        byte floor = map.tiles[3 * 14 + 13];
        assertEquals(0, TileMap.getTileId(floor));
        assertEquals(0, TileMap.getTileFlags(floor));
        byte ledge = map.tiles[5 * 14 + 11];
        assertEquals(1, TileMap.getTileId(ledge));
        assertEquals(0, TileMap.getTileFlags(ledge));
        assertEquals(-1, map.tiles[3 * 14 + 12]);

        // A solid tile is floor, wall and ceiling; a ledge is only a floor; an empty cell is none.
        int x = 3 * 24 + 5, y = 13 * 24 + 5;
        assertFalse(map.isPassable(x, y));
        assertFalse(map.canMoveTo(x, y));
        assertFalse(map.canStep(x, y));
        assertFalse(map.isSpecialTile(x, y));
        x = 5 * 24 + 5;
        y = 11 * 24 + 5;
        assertFalse(map.isPassable(x, y));
        assertTrue(map.canMoveTo(x, y));
        assertTrue(map.canStep(x, y));
        assertTrue(map.isSpecialTile(x, y));
        y = 12 * 24 + 5;
        assertTrue(map.isPassable(x, y));
        assertTrue(map.canMoveTo(x, y));
        // Outside the map is open too.
        assertTrue(map.isPassable(-30, 0));
        assertTrue(map.isPassable(22 * 24 + 1, 13 * 24 + 5));
    }

    /**
     * savedPos as the game has it on arrival: spawn x, spawn y, the exit taken and the levelTable
     * row it belongs to. Screens 100 and 200 use their new-game starts.
     */
    static short[] arrival(GameScreen world, int screen)
    {
        if (screen == 100)
            return new short[] {-20, 240, 0, 0};
        if (screen == 200)
            return new short[] {30, 216, 0, 11};
        short[][] table = world.levelTable;
        for (int row = 0; row < table.length; row++)
            for (int e = 0; e < table[row].length / 11; e++)
                if (table[row][e * 11 + 4] == screen)
                    return new short[] {table[row][e * 11 + 6], table[row][e * 11 + 7], (short) e, (short) row};
        throw new AssertionError("no exit leads to screen " + screen);
    }

    /** A floor tile somewhere below the feet of a player placed at x, y. */
    static boolean groundBelow(TileMap stage, int x, int y)
    {
        for (int py = y; py < stage.tileCounts[1] * 24; py++)
            if (!stage.isPassable(x, py) || !stage.isPassable(x + 15, py))
                return true;
        return false;
    }

    /** A foot on a floor tile, or on a block. */
    static boolean onGround(GameScreen world, Player p)
    {
        TileMap stage = world.stage;
        return !stage.isPassable(p.posX, p.posY) || !stage.isPassable(p.posX + p.width - 1, p.posY)
                || world.findCollidingEntity(p, 0) != -1;
    }
}
