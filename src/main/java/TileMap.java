/*
 * Holds one level's tile grid, object table and moving-hazard paths, answers per-tile collision
 * queries, and draws the level. loadLevel reads the map resource through loadMap, has
 * SpriteRenderer load the tile images named in it, builds the object and hazard tables and
 * converts object tile coordinates to pixels. Each frame, updateScroll moves the shared scroll
 * toward a target, updateMovers steps the hazards, and paint copies the visible tiles from a
 * wrap-around buffer before handing objects and hazards to SpriteRenderer. View size, tile size,
 * scroll and camera offset are static, so all instances share them; every method except the
 * constructor first checks a guard key.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
   /**
    * Kind codes stored in column 2 of each objects row and switched on in drawEntities; rows of
    * kind 7 are also moved half a tile right by scaleObjects.
    */
   public static final byte OBJECT_BLOCK = 0;
   public static final byte OBJECT_SPINNER = 1;
   public static final byte OBJECT_CYCLER = 2;
   public static final byte OBJECT_DOOR = 3;
   public static final byte OBJECT_GATE = 4;
   public static final byte OBJECT_BARS = 4;
   public static final byte OBJECT_LIFT = 5;
   public static final byte OBJECT_COLUMN = 5;
   public static final byte OBJECT_TALL_BLOCK = 6;
   public static final byte OBJECT_PILLAR = 7;
   public static final byte OBJECT_SPIKES = 8;
   /**
    * Heading codes stored at index 4 of a hazard row and in the fifth slot of each waypoint;
    * updateMovers moves 3 pixels per call in the heading and swaps UP with DOWN and LEFT with
    * RIGHT when a hazard turns back.
    */
   public static final byte DIR_UP = 0;
   public static final byte DIR_DOWN = 1;
   public static final byte DIR_LEFT = 2;
   public static final byte DIR_RIGHT = 3;
   static final int ORIGIN = 0;
   /**
    * Viewport size in pixels, set by the constructor; it sizes the tile buffer and bounds the
    * visible-range loops.
    */
   static int viewWidth;
   static int viewHeight;
   /**
    * Tile size in pixels; initBuffer sets 24 and loadMap then overwrites both with the values
    * stored in the map file.
    */
   static byte tileWidth;
   static byte tileHeight;
   /**
    * Map size in tiles: [0] is columns and [1] is rows, both read as unsigned bytes by loadMap, so
    * each lies in 0 to 255.
    */
   int[] tileCounts;
   /**
    * Property mask per tile id, read from the map file and indexed by the low six bits of a tile
    * byte; bits 0, 10, 11 and 12 drive isSpecialTile, canMoveTo, isPassable and canStep.
    */
   short[] tileIds;
   /**
    * Image names read from the map file, one per tile id, passed to SpriteRenderer.loadMapImages
    * by loadLevel.
    */
   String[] mapNames;
   /**
    * Top-left of the view in map pixels; updateScroll keeps it between 0 and the map size minus
    * the view size.
    */
   static int scrollX;
   static int scrollY;
   short mapTilesX;
   short mapTilesY;
   byte levelFlag;
   /**
    * Tile bytes stored column by column, index = column * rows + row; the low six bits are the
    * tile id, bits 6 and 7 are draw flags, and -1 marks an empty cell.
    */
   byte[] tiles;
   short levelId;
   /**
    * One row per level object, in tile units until scaleObjects turns them into pixels: [0] x, [1]
    * y, [2] kind, [3] animation frame or step, [4] mirror flag (piece count for kind 8), [5]
    * state, [6] health or rest period, [7] variant or hold period.
    */
   short[][] objects;
   /**
    * Moving hazards in pixel coordinates, laid out as described at updateMovers; an empty array
    * means the level has none.
    */
   short[][] hazards;
   byte[][] animRects;
   static int cameraX;
   static int cameraY;
   /**
    * When set, updateScroll leaves scrollX untouched while still following vertically.
    */
   boolean scrollLocked;
   public static final byte STATE_LIMIT = 8;
   /**
    * Values of an object's [5] slot; doors step between them in drawEntities, while bars and lift
    * segments read the state of the row that controls them.
    */
   public static final byte STATE_CLOSED = 0;
   public static final byte STATE_OPENING = 1;
   public static final byte STATE_OPEN = 2;
   public static final byte STATE_CLOSING = 3;
   /**
    * Animation counter shared by all hazards, kept in 0 to 2 by drawHazards.
    */
   int hazardFrame;
   static final byte LAST_STATE = 3;
   /**
    * Off-screen image holding a tile grid slightly larger than the view, written at wrapped
    * positions by renderTiles and copied out by renderView.
    */
   Image buffer;
   int bufferWidth;
   int bufferHeight;
   /**
    * When true, renderView redraws the whole visible range into the buffer instead of only newly
    * exposed columns and rows; loadLevel and initBuffer set it.
    */
   boolean dirty;
   /**
    * Tile range currently held in the buffer, inclusive at both ends; renderView compares it with
    * the new visible range to find which columns and rows still need drawing.
    */
   int cachedTileX;
   int cachedTileY;
   int cachedEndX;
   int cachedEndY;
   // Integrity keys compared against Guard.KEYS; on a mismatch the methods do nothing.
   public static int GUARD_KEY14 = 40866;
   public static int GUARD_KEY15 = 52182;
   public static int GUARD_KEY16 = 30000;
   public static int GUARD_KEY17 = 29234;

   static {
      // A cameraY of 160 keeps the followed point 160 pixels below the top of the view. cameraX is
      // set by GameScreen.updateGame to where the followed point sits from the left edge.
      cameraY = 160;
   }

   /**
    * Drops the tile grid and requests garbage collection; until another map is loaded, canMoveTo,
    * isPassable and canStep see a null grid and return true.
    */
   public void releaseTiles() {
      if (GUARD_KEY14 != Guard.KEYS[14]) {
         return;
      }
      this.tiles = null;
      System.gc();
   }

   /**
    * Stores the view size in the shared static fields, resets the scroll and creates the tile
    * buffer; tileCounts gets its two slots, columns then rows, which loadMap fills later.
    */
   public TileMap(int width, int height) {
      this.tileCounts = new int[2];
      viewWidth = width;
      viewHeight = height;
      setScroll(0, 0);
      this.initBuffer();
   }

   public static void setScroll(int x, int y) {
      if (GUARD_KEY14 != Guard.KEYS[14]) {
         return;
      }
      scrollX = x;
      scrollY = y;
   }

   /**
    * Level ids in the 100s use image set 0 and those in the 200s set 1 in loadMapImages; loadMap
    * must run before it because it fills mapNames. Object rows are written here in tile units and
    * converted by scaleObjects at the end, while hazard rows are already in pixels.
    */
   public void loadLevel(int level) {
      if (GUARD_KEY15 != Guard.KEYS[15]) {
         return;
      }
      // Dropping the old grid first and marking the buffer dirty makes the next renderView redraw
      // every visible tile from the new map.
      this.releaseTiles();
      this.objects = null;
      this.dirty = true;
      this.levelId = (short)level;
      this.levelFlag = 0;
      switch (this.levelId) {
         case 100:
            this.loadMap("map1-0.dat");
            SpriteRenderer.loadMapImages(this.mapNames, 0, 1);
            // Each row here is {column, row, kind, frame, mirror, state, [6], [7], [8]}; for
            // example {7, 10, 0, 2, 0, 3, 3, 3, 0} is a kind-0 block at tile (7, 10) drawn from
            // variant 3 frames starting at frame 2, which scaleObjects moves to pixel (168, 240).
            this.objects = new short[][]{{7, 10, 0, 2, 0, 3, 3, 3, 0}, {7, 9, 0, 2, 0, 3, 3, 3, 0}, {7, 8, 0, 2, 0, 3, 3, 3, 0}, {7, 7, 0, 2, 0, 3, 3, 3, 0}, {8, 9, 0, 2, 0, 3, 3, 3, 0}, {8, 7, 0, 2, 0, 3, 3, 3, 0}, {8, 8, 0, 2, 0, 3, 3, 3, 0}, {8, 10, 0, 2, 0, 3, 3, 3, 0}, {22, 9, 0, 2, 0, 3, 3, 4, 0}, {23, 9, 0, 2, 0, 3, 3, 4, 0}, {22, 8, 0, 2, 0, 3, 3, 4, 0}, {23, 8, 0, 2, 0, 3, 3, 4, 0}, {22, 7, 0, 2, 0, 3, 3, 4, 0}, {23, 7, 0, 2, 0, 3, 3, 4, 0}, {22, 6, 0, 2, 0, 3, 3, 4, 0}, {23, 6, 0, 2, 0, 3, 3, 4, 0}, {4, 10, 0, 2, 0, 3, 3, 3, 0}};
            this.hazards = new short[0][];
            break;
         case 101:
            this.loadMap("map1-1.dat");
            SpriteRenderer.loadMapImages(this.mapNames, 0, 1);
            this.objects = new short[][]{{10, 10, 0, 2, 0, 3, 3, 2, 0}, {10, 9, 0, 2, 0, 3, 3, 2, 0}, {10, 8, 0, 2, 0, 3, 3, 2, 0}, {10, 7, 0, 2, 0, 3, 3, 2, 0}, {14, 10, 0, 2, 0, 3, 3, 2, 0}, {14, 9, 0, 2, 0, 3, 3, 2, 0}, {14, 8, 0, 2, 0, 3, 3, 2, 0}, {14, 7, 0, 2, 0, 3, 3, 2, 0}, {18, 10, 0, 2, 0, 3, 3, 2, 0}, {18, 9, 0, 2, 0, 3, 3, 2, 0}, {18, 8, 0, 2, 0, 3, 3, 2, 0}, {18, 7, 0, 2, 0, 3, 3, 2, 0}};
            this.hazards = new short[0][];
            break;
         case 102:
            this.loadMap("map1-2.dat");
            SpriteRenderer.loadMapImages(this.mapNames, 0, 1);
            this.objects = new short[][]{{9, 13, 6, 3, 0, 3, 3, 1, 0}, {13, 8, 0, 2, 0, 3, 3, 6, 1}, {8, 7, 0, 2, 0, 3, 3, 4, 0}};
            this.hazards = new short[0][];
            break;
         case 103:
            this.loadMap("map1-3.dat");
            SpriteRenderer.loadMapImages(this.mapNames, 0, 1);
            this.objects = new short[][]{{15, 19, 0, 2, 0, 3, 3, 8, 0}, {10, 14, 0, 2, 0, 3, 3, 3, 0}, {10, 13, 0, 2, 0, 3, 3, 3, 0}, {10, 12, 0, 2, 0, 3, 3, 3, 0}, {12, 8, 0, 2, 0, 3, 3, 3, 0}, {12, 7, 0, 2, 0, 3, 3, 3, 0}, {12, 6, 0, 2, 0, 3, 3, 3, 0}, {12, 5, 0, 2, 0, 3, 3, 3, 0}, {13, 8, 0, 2, 0, 3, 3, 3, 0}, {13, 7, 0, 2, 0, 3, 3, 3, 0}, {13, 6, 0, 2, 0, 3, 3, 3, 0}, {13, 5, 0, 2, 0, 3, 3, 3, 0}, {18, 17, 0, 2, 0, 3, 3, 3, 0}, {18, 16, 0, 2, 0, 3, 3, 3, 0}, {23, 25, 3, 27, 0, 3, 0, 0, 0}, {2, 8, 3, 0, 0, 0, 0, 0, 0}};
            this.hazards = new short[0][];
            break;
         case 104:
            this.loadMap("map1-4.dat");
            SpriteRenderer.loadMapImages(this.mapNames, 0, 1);
            this.objects = new short[][]{{32, 18, 7, 2, 0, 3, 3, 4, 0}, {26, 18, 7, 2, 0, 3, 3, 4, 0}, {11, 18, 7, 2, 0, 3, 3, 4, 0}, {5, 17, 0, 2, 0, 3, 3, 4, 0}, {5, 16, 0, 2, 0, 3, 3, 4, 0}, {4, 16, 0, 2, 0, 3, 3, 4, 0}, {4, 15, 0, 2, 0, 3, 3, 4, 0}, {3, 16, 0, 2, 0, 3, 3, 4, 0}, {3, 15, 0, 2, 0, 3, 3, 4, 0}, {2, 15, 0, 2, 0, 3, 3, 4, 0}, {7, 5, 0, 2, 0, 3, 3, 4, 0}, {8, 5, 0, 2, 0, 3, 3, 4, 0}, {7, 6, 0, 2, 0, 3, 3, 4, 0}, {8, 6, 0, 2, 0, 3, 3, 4, 0}, {1, 6, 3, 0, 0, 0, 0, 0, 0}, {36, 18, 3, 27, 0, 3, 0, 0, 0}};
            // Each hazard row starts with x, y, offset 0, direction 0 and a heading, then
            // waypoints; the first row climbs from (650, 190) to y 128, turns left (heading 2) to
            // x 408, and the -1 in the last heading slot ends the path, where the hazard turns
            // back.
            this.hazards = new short[][]{{650, 190, 0, 0, 0, 650, 190, 0, 0, 0, 650, 128, 0, 0, 2, 408, 128, 0, 0, -1}, {480, 275, 0, 0, 0, 480, 275, 0, 0, 0, 480, 180, 0, 0, 3, 620, 180, 0, 0, -1}};
            break;
         case 105:
            this.loadMap("map1-5.dat");
            SpriteRenderer.loadMapImages(this.mapNames, 0, 1);
            this.objects = new short[][]{{20, 17, 0, 2, 0, 3, 3, 4, 0}, {20, 16, 0, 2, 0, 3, 3, 4, 0}, {12, 12, 1, 2, 0, 3, 3, 4, 0}, {22, 12, 0, 2, 0, 3, 3, 4, 0}, {7, 13, 0, 2, 0, 3, 3, 8, 0}, {10, 8, 6, 2, 0, 3, 3, 0, 0}, {3, 20, 3, 27, 0, 3, 0, 0, 0}, {30, 20, 3, 0, 0, 0, 0, 0, 0}, {3, 8, 3, 0, 0, 0, 0, 0, 0}, {30, 7, 3, 0, 0, 0, 0, 0, 0}};
            this.hazards = new short[0][];
            break;
         case 106:
            this.loadMap("map1-6.dat");
            SpriteRenderer.loadMapImages(this.mapNames, 0, 1);
            this.objects = new short[][]{{22, 23, 0, 2, 0, 3, 3, 3, 0}, {22, 22, 0, 2, 0, 3, 3, 3, 0}, {22, 21, 0, 2, 0, 3, 3, 3, 0}, {22, 20, 0, 2, 0, 3, 3, 3, 0}, {29, 23, 0, 2, 0, 3, 3, 3, 0}, {29, 22, 0, 2, 0, 3, 3, 3, 0}, {29, 21, 0, 2, 0, 3, 3, 3, 0}, {29, 20, 0, 2, 0, 3, 3, 3, 0}, {26, 17, 0, 2, 0, 3, 3, 3, 0}, {26, 16, 0, 2, 0, 3, 3, 3, 0}, {25, 17, 0, 2, 0, 3, 3, 3, 0}, {31, 6, 0, 2, 0, 3, 3, 3, 0}, {31, 5, 0, 2, 0, 3, 3, 3, 0}, {24, 6, 0, 2, 0, 3, 3, 3, 0}, {24, 5, 0, 2, 0, 3, 3, 3, 0}, {24, 4, 0, 2, 0, 3, 3, 3, 0}, {21, 6, 0, 2, 0, 3, 3, 3, 0}, {21, 5, 0, 2, 0, 3, 3, 3, 0}, {21, 4, 0, 2, 0, 3, 3, 3, 0}, {18, 6, 0, 2, 0, 3, 3, 3, 0}, {18, 5, 0, 2, 0, 3, 3, 3, 0}, {18, 4, 0, 2, 0, 3, 3, 3, 0}, {9, 6, 0, 2, 0, 3, 3, 3, 0}, {9, 5, 0, 2, 0, 3, 3, 3, 0}, {10, 6, 0, 2, 0, 3, 3, 3, 0}, {10, 5, 0, 2, 0, 3, 3, 3, 0}, {11, 6, 0, 2, 0, 3, 3, 3, 0}, {11, 5, 0, 2, 0, 3, 3, 3, 0}, {12, 6, 0, 2, 0, 3, 3, 3, 0}, {12, 5, 0, 2, 0, 3, 3, 3, 0}, {30, 6, 0, 2, 0, 3, 3, 6, 1}, {13, 11, 0, 2, 0, 3, 3, 3, 0}, {30, 11, 0, 2, 0, 3, 3, 3, 0}, {25, 10, 1, 2, 0, 3, 3, 4, 0}, {16, 10, 1, 2, 0, 3, 3, 4, 0}, {36, 6, 1, 2, 0, 3, 3, 4, 0}, {24, 23, 3, 27, 0, 3, 0, 0, 0}, {3, 6, 3, 0, 0, 0, 0, 0, 0}};
            this.hazards = new short[][]{{760, 520, 0, 0, 0, 760, 520, 0, 0, 0, 760, 365, 0, 0, 2, 720, 365, 0, 0, -1}};
            break;
         case 107:
            this.loadMap("map1-7.dat");
            SpriteRenderer.loadMapImages(this.mapNames, 0, 1);
            this.objects = new short[][]{{26, 5, 6, 3, 0, 3, 3, 0, 0}, {9, 7, 0, 2, 0, 3, 3, 3, 0}, {11, 8, 0, 2, 0, 3, 3, 3, 0}, {9, 9, 0, 2, 0, 3, 3, 3, 0}, {11, 10, 0, 2, 0, 3, 3, 3, 0}, {11, 13, 0, 2, 0, 3, 3, 3, 0}, {12, 13, 0, 2, 0, 3, 3, 3, 0}, {13, 13, 0, 2, 0, 3, 3, 3, 0}, {21, 13, 0, 2, 0, 3, 3, 3, 0}, {23, 14, 0, 2, 0, 3, 3, 8, 0}, {21, 15, 0, 2, 0, 3, 3, 3, 0}, {23, 16, 0, 2, 0, 3, 3, 3, 0}, {21, 17, 0, 2, 0, 3, 3, 3, 0}, {9, 27, 0, 2, 0, 3, 3, 3, 0}, {9, 29, 0, 2, 0, 3, 3, 3, 0}, {11, 30, 0, 2, 0, 3, 3, 3, 0}, {11, 28, 0, 2, 0, 3, 3, 3, 0}, {28, 5, 3, 27, 0, 3, 0, 0, 0}, {6, 35, 3, 0, 0, 0, 0, 0, 0}};
            this.hazards = new short[0][];
            break;
         case 108:
            this.loadMap("map1-8.dat");
            SpriteRenderer.loadMapImages(this.mapNames, 0, 1);
            this.objects = new short[][]{{17, 7, 0, 2, 0, 3, 3, 8, 0}, {9, 7, 3, 27, 0, 3, 0, 0, 0}};
            this.hazards = new short[0][];
            break;
         case 109:
            this.loadMap("map1-9.dat");
            SpriteRenderer.loadMapImages(this.mapNames, 0, 1);
            this.objects = new short[][]{{19, 6, 0, 2, 0, 3, 3, 6, 5}};
            this.hazards = new short[0][];
            // Ten 8-by-14 source rectangles in two rows of five, each given as {x, y, width,
            // height}; only this level assigns them in loadLevel.
            this.animRects = new byte[][]{{0, 0, 8, 14}, {8, 0, 8, 14}, {16, 0, 8, 14}, {24, 0, 8, 14}, {32, 0, 8, 14}, {0, 14, 8, 14}, {8, 14, 8, 14}, {16, 14, 8, 14}, {24, 14, 8, 14}, {32, 14, 8, 14}};
            break;
         case 110:
            this.loadMap("map1-10.dat");
            SpriteRenderer.loadMapImages(this.mapNames, 0, 1);
            // The kind-4 row at index 1 and the kind-5 row at index 2 both read the state of the
            // kind-2 row at index 0, since drawEntities looks one and two rows back for them.
            this.objects = new short[][]{{15, 8, 2, 0, 0, 0, 0, 0, 0}, {8, 8, 4, 0, 0, 0, 0, 0, 0}, {0, 0, 5, 0, 0, 0, 1, 0, 0}};
            this.hazards = new short[0][];
            break;
         case 111:
            this.loadMap("map1-11.dat");
            SpriteRenderer.loadMapImages(this.mapNames, 0, 1);
            this.objects = new short[][]{{9, 9, 2, 0, 0, 2, 0, 0, 0}, {4, 9, 4, 0, 0, 0, 0, 0, 0}, {12, 8, 5, 5, 0, 0, 1, 0, 0}};
            this.hazards = new short[0][];
            break;
         case 200:
            this.loadMap("map2-0.dat");
            SpriteRenderer.loadMapImages(this.mapNames, 1, 1);
            this.objects = new short[0][];
            this.hazards = new short[0][];
            break;
         case 201:
            this.loadMap("map2-1.dat");
            SpriteRenderer.loadMapImages(this.mapNames, 1, 1);
            this.objects = new short[0][];
            this.hazards = new short[0][];
            break;
         case 202:
            this.loadMap("map2-2.dat");
            SpriteRenderer.loadMapImages(this.mapNames, 1, 1);
            // Kind-8 rows use [4] as the piece count, [6] as the rest period and [7] as the hold
            // period, counted in GameCanvas.animFrame; {19, 6, 8, 0, 2, 0, 100, 30, 0} is two
            // pieces that rise on multiples of 100 and fall after the next multiple of 30.
            this.objects = new short[][]{{13, 5, 0, 2, 0, 3, 3, 1, 0}, {15, 5, 0, 2, 0, 3, 3, 1, 0}, {19, 6, 8, 0, 2, 0, 100, 30, 0}, {4, 11, 6, 3, 0, 3, 3, 1, 0}, {1, 5, 3, 0, 0, 0, 0, 1, 0}};
            this.hazards = new short[0][];
            break;
         case 203:
            this.loadMap("map2-3.dat");
            SpriteRenderer.loadMapImages(this.mapNames, 1, 1);
            this.objects = new short[][]{{13, 30, 0, 2, 0, 3, 3, 1, 0}, {12, 30, 0, 2, 0, 3, 3, 1, 0}, {5, 21, 0, 2, 0, 3, 3, 1, 0}, {6, 21, 0, 2, 0, 3, 3, 6, 1}, {6, 20, 0, 2, 0, 3, 3, 1, 0}, {12, 22, 0, 2, 0, 3, 3, 1, 0}, {13, 22, 0, 2, 0, 3, 3, 1, 0}, {8, 15, 0, 2, 0, 3, 3, 1, 0}, {10, 15, 0, 2, 0, 3, 3, 1, 0}, {12, 15, 0, 2, 0, 3, 3, 1, 0}, {32, 14, 0, 2, 0, 3, 3, 1, 0}, {34, 14, 0, 2, 0, 3, 3, 1, 0}, {36, 14, 0, 2, 0, 3, 3, 1, 0}, {38, 14, 0, 2, 0, 3, 3, 1, 0}, {5, 8, 3, 27, 0, 3, 0, 1, 0}, {14, 6, 8, 0, 2, 0, 60, 30, 0}, {44, 14, 3, 0, 0, 0, 0, 1, 0}};
            this.hazards = new short[0][];
            break;
         case 204:
            this.loadMap("map2-4.dat");
            SpriteRenderer.loadMapImages(this.mapNames, 1, 1);
            this.objects = new short[][]{{10, 14, 6, 3, 0, 3, 3, 0, 0}, {11, 7, 6, 3, 0, 3, 3, 1, 0}, {2, 11, 1, 2, 0, 3, 3, 1, 0}, {6, 12, 1, 2, 0, 3, 3, 1, 0}, {6, 10, 1, 2, 0, 3, 3, 1, 0}, {2, 9, 1, 3, 0, 3, 3, 1, 0}, {6, 8, 1, 3, 0, 3, 3, 1, 0}, {2, 7, 1, 3, 0, 3, 3, 1, 0}, {6, 6, 1, 3, 0, 3, 3, 1, 0}, {16, 14, 0, 2, 0, 3, 3, 1, 0}, {16, 13, 0, 2, 0, 3, 3, 1, 0}, {17, 14, 0, 2, 0, 3, 3, 1, 0}, {17, 13, 0, 2, 0, 3, 3, 1, 0}, {17, 7, 0, 2, 0, 3, 3, 1, 0}, {18, 7, 0, 2, 0, 3, 3, 1, 0}};
            this.hazards = new short[0][];
            break;
         case 205:
            this.loadMap("map2-5.dat");
            SpriteRenderer.loadMapImages(this.mapNames, 1, 1);
            this.objects = new short[][]{{9, 12, 1, 2, 0, 3, 3, 1, 0}, {11, 7, 0, 2, 0, 3, 3, 3, 0}, {12, 7, 0, 2, 0, 3, 3, 8, 0}, {13, 7, 0, 2, 0, 3, 3, 3, 0}, {12, 6, 0, 2, 0, 3, 3, 3, 0}, {15, 12, 0, 2, 0, 3, 3, 3, 0}, {16, 12, 0, 2, 0, 3, 3, 3, 0}, {17, 12, 0, 2, 0, 3, 3, 3, 0}, {17, 11, 0, 2, 0, 3, 3, 3, 0}};
            this.hazards = new short[][]{{310, 410, 0, 0, 0, 310, 410, 0, 0, 0, 310, 268, 0, 0, 2, 270, 268, 0, 0, 0, 270, 248, 0, 0, 3, 386, 248, 0, 0, -1}, {125, 300, 0, 0, 0, 125, 300, 0, 0, 0, 125, 183, 0, 0, -1}, {150, 200, 0, 0, 0, 150, 200, 0, 0, 0, 150, 145, 0, 0, 3, 200, 145, 0, 0, -1}};
            break;
         case 206:
            this.loadMap("map2-6.dat");
            SpriteRenderer.loadMapImages(this.mapNames, 1, 1);
            this.objects = new short[][]{{10, 49, 0, 2, 0, 3, 3, 3, 0}, {9, 49, 0, 2, 0, 3, 3, 3, 0}, {10, 48, 0, 2, 0, 3, 3, 3, 0}, {9, 48, 0, 2, 0, 3, 3, 3, 0}, {1, 24, 0, 2, 0, 3, 3, 6, 1}, {2, 24, 0, 2, 0, 3, 3, 3, 0}, {1, 23, 0, 2, 0, 3, 3, 3, 0}, {2, 23, 0, 2, 0, 3, 3, 3, 0}, {10, 22, 0, 2, 0, 3, 3, 3, 0}, {1, 11, 0, 2, 0, 3, 3, 3, 0}, {1, 10, 0, 2, 0, 3, 3, 3, 0}, {10, 11, 0, 2, 0, 3, 3, 3, 0}, {5, 6, 3, 0, 0, 0, 0, 1, 0}};
            this.hazards = new short[][]{{150, 1150, 0, 0, 0, 150, 1150, 0, 0, 0, 150, 1060, 0, 0, -1}, {140, 925, 0, 0, 0, 140, 925, 0, 0, 0, 140, 820, 0, 0, -1}, {130, 600, 0, 0, 3, 130, 600, 0, 0, 3, 200, 600, 0, 0, 0, 200, 500, 0, 0, -1}, {60, 500, 0, 0, 3, 60, 500, 0, 0, 3, 190, 500, 0, 0, 0, 190, 440, 0, 0, 2, 100, 440, 0, 0, 0, 100, 220, 0, 0, -1}};
            break;
         case 207:
            this.loadMap("map2-7.dat");
            SpriteRenderer.loadMapImages(this.mapNames, 1, 1);
            this.objects = new short[][]{{21, 17, 0, 2, 0, 3, 3, 2, 0}, {21, 16, 0, 2, 0, 3, 3, 2, 0}, {21, 15, 0, 2, 0, 3, 3, 2, 0}, {10, 15, 0, 2, 0, 3, 3, 2, 0}, {10, 17, 0, 2, 0, 3, 3, 2, 0}, {10, 16, 0, 2, 0, 3, 3, 2, 0}, {5, 4, 0, 2, 1, 3, 3, 8, 0}, {11, 7, 0, 2, 0, 3, 3, 3, 0}, {11, 6, 0, 2, 0, 3, 3, 3, 0}, {15, 7, 0, 2, 0, 3, 3, 3, 0}, {19, 7, 0, 2, 0, 3, 3, 3, 0}};
            this.hazards = new short[0][];
            break;
         case 208:
            this.loadMap("map2-8.dat");
            SpriteRenderer.loadMapImages(this.mapNames, 1, 1);
            this.objects = new short[][]{{14, 9, 1, 2, 0, 3, 3, 3, 0}};
            this.hazards = new short[][]{{430, 270, 0, 0, 0, 430, 270, 0, 0, 0, 430, 190, 0, 0, 3, 510, 190, 0, 0, 1, 510, 220, 0, 0, -1}};
            break;
         case 209:
            this.loadMap("map2-9.dat");
            SpriteRenderer.loadMapImages(this.mapNames, 1, 1);
            this.objects = new short[][]{{24, 7, 8, 0, 2, 0, 100, 30, 0}, {21, 7, 8, 0, 2, 0, 110, 35, 0}, {19, 5, 1, 2, 0, 3, 3, 1, 0}, {44, 5, 1, 2, 0, 3, 3, 1, 0}, {40, 6, 8, 0, 2, 0, 100, 30, 0}};
            this.hazards = new short[][]{{680, 216, 0, 0, 0, 680, 216, 0, 0, 0, 680, 140, 0, 0, 2, 635, 140, 0, 0, -1}, {370, 135, 0, 0, 0, 370, 135, 0, 0, 0, 370, 60, 0, 0, -1}, {1150, 210, 0, 0, 0, 1150, 210, 0, 0, 0, 1150, 110, 0, 0, -1}};
            break;
         case 210:
            this.loadMap("map2-10.dat");
            SpriteRenderer.loadMapImages(this.mapNames, 1, 1);
            this.objects = new short[][]{{25, 23, 0, 2, 0, 3, 3, 3, 0}, {26, 23, 0, 2, 0, 3, 3, 3, 0}, {25, 22, 0, 2, 0, 3, 3, 3, 0}, {26, 22, 0, 2, 0, 3, 3, 3, 0}, {26, 23, 0, 2, 0, 3, 3, 3, 0}, {24, 18, 0, 2, 0, 3, 3, 3, 0}, {11, 18, 0, 2, 0, 3, 3, 3, 0}, {11, 17, 0, 2, 0, 3, 3, 3, 0}, {12, 18, 0, 2, 0, 3, 3, 3, 0}, {14, 8, 0, 2, 0, 3, 3, 3, 0}, {14, 7, 0, 2, 0, 3, 3, 3, 0}, {18, 6, 0, 2, 0, 3, 3, 3, 0}, {25, 6, 0, 2, 0, 3, 3, 8, 0}, {18, 18, 8, 0, 2, 0, 100, 30, 0}, {9, 11, 6, 3, 0, 3, 3, 0, 0}};
            this.hazards = new short[][]{{425, 530, 0, 0, 0, 425, 530, 0, 0, 0, 425, 465, 0, 0, 2, 400, 465, 0, 0, 0, 400, 410, 0, 0, -1}, {395, 405, 0, 0, 0, 395, 405, 0, 0, 0, 395, 344, 0, 0, 2, 330, 344, 0, 0, -1}, {120, 480, 0, 0, 0, 120, 480, 0, 0, 0, 120, 354, 0, 0, 3, 235, 354, 0, 0, 0, 235, 332, 0, 0, -1}, {200, 350, 0, 0, 2, 200, 350, 0, 0, 2, 105, 350, 0, 0, 0, 105, 210, 0, 0, -1}};
            break;
         case 211:
            this.loadMap("map2-11.dat");
            SpriteRenderer.loadMapImages(this.mapNames, 1, 1);
            this.objects = new short[0][];
            this.hazards = new short[0][];
      }

      // Runs after objects is built; rows are converted in place, so they must be scaled exactly
      // once per load.
      this.scaleObjects();
   }

   /**
    * Converts tile coordinates to pixels with a fixed factor of 24 rather than tileWidth; kind-7
    * rows also move right by half a tile. Example: {32, 18, 7, ...} becomes x 32 * 24 + 12 = 780
    * and y 18 * 24 = 432, and any result above 32767 would wrap in the short cast.
    */
   public void scaleObjects() {
      if (GUARD_KEY17 != Guard.KEYS[17]) {
         return;
      }

      for (int index = 0; index < this.objects.length; ++index) {
         this.objects[index][1] = (short)(this.objects[index][1] * 24);
         if (this.objects[index][2] != 7) {
            this.objects[index][0] = (short)(this.objects[index][0] * 24);
         } else {
            this.objects[index][0] = (short)(this.objects[index][0] * 24);
            this.objects[index][0] = (short)(this.objects[index][0] + 12);
         }
      }
   }

   /**
    * Hands the visible tiles to SpriteRenderer one at a time instead of through the buffer, as
    * image 300 + tile id with the tile's flag bits. start is the cell index of the top-left
    * visible tile in the column-major grid, so scroll (48, 24) with 20 rows gives 2 * 20 + 1 = 41,
    * and each column walks down rows + 2 cells.
    */
   public void drawTileObjects() {
      if (GUARD_KEY17 != Guard.KEYS[17]) {
         return;
      }
      int start = scrollX / tileWidth * this.tileCounts[1] + scrollY / tileHeight;
      int columns = viewWidth / tileWidth + 2;
      int rows = viewHeight / tileHeight + 2;

      for (int column = 0; column < columns; ++column) {
         for (int cell = start + column * this.tileCounts[1]; cell < start + column * this.tileCounts[1] + rows; ++cell) {
            // The range test skips cells past either end of the array, and -1 marks an empty cell.
            if (cell < this.tiles.length && cell >= 0 && this.tiles[cell] != -1) {
               // cell / rows gives the column and cell % rows the row, each multiplied by the tile
               // size to get a pixel position.
               SpriteRenderer.addClippedImageSlot(300 + getTileId(this.tiles[cell]), cell / this.tileCounts[1] * tileHeight, cell % this.tileCounts[1] * tileWidth, 0, 0, tileWidth, tileHeight, 20, (byte)getTileFlags(this.tiles[cell]), 20);
            }
         }
      }

   }

   /**
    * Uses the shared scroll position; tiles are drawn to g through the buffer, while objects and
    * hazards are passed to SpriteRenderer by drawEntities.
    */
   public void paint(Graphics g) {
      if (GUARD_KEY15 != Guard.KEYS[15]) {
         return;
      }
      this.renderView(g, scrollX, scrollY);
      this.drawEntities();
   }

   /**
    * Returns the scroll that puts x at cameraX from the left edge, limited to 0 and the map width
    * in pixels minus the screen width. Example with 40 columns of 24 (960 pixels), screen 240 and
    * cameraX 120: x 100 gives 0, x 500 gives 380, and x 900 gives min(780, 720) = 720.
    */
   public int clampScrollX(int x) {
      if (GUARD_KEY15 != Guard.KEYS[15]) {
         return 0;
      }
      return (short)Math.min((short)Math.max((short)(x - cameraX), 0), this.tileCounts[0] * tileWidth - GameCanvas.screenWidth);
   }

   /**
    * Same as clampScrollX on the vertical axis; with cameraY 160, 30 rows (720 pixels) and screen
    * height 320, y 600 gives min(440, 400) = 400.
    */
   public int clampScrollY(int y) {
      if (GUARD_KEY15 != Guard.KEYS[15]) {
         return 0;
      }
      return (short)Math.min((short)Math.max((short)(y - cameraY), 0), this.tileCounts[1] * tileHeight - GameCanvas.screenHeight);
   }

   /**
    * The horizontal scroll follows only when Player.scrollHorizontally is set and scrollLocked is
    * not. Distant targets are approached by 8 pixels per call horizontally and 16 vertically, and
    * the scroll snaps once within 8. Example: a vertical gap of 100 closes by 16 for six calls,
    * leaving 4, then snaps.
    */
   public void updateScroll(Player player, int targetX, int targetY) {
      if (GUARD_KEY15 != Guard.KEYS[15]) {
         return;
      }
      // With the lock set, horizontal following and its clamping are skipped, so scrollX keeps its
      // value.
      if (Player.scrollHorizontally && !this.scrollLocked) {
         if (Math.abs(targetX - scrollX - cameraX) > 8) {
            // The outer test already ensures the gap exceeds 8, so this branch only chooses the
            // sign of the step.
            if (targetX - scrollX - cameraX >= 8) {
               scrollX += 8;
            } else {
               scrollX -= 8;
            }
         } else {
            // Snapping within 8 lands exactly on the target, so later calls make no further
            // horizontal steps until the target moves.
            scrollX = (short)(targetX - cameraX);
         }

         // Clamping keeps the view inside the map; 40 columns of 24 with a 240-pixel view caps
         // scrollX at 720.
         scrollX = (short)Math.max(scrollX, 0);
         scrollX = (short)Math.min(scrollX, this.tileCounts[0] * tileWidth - viewWidth);
      }

      // Vertical steps of 16 can overshoot: a gap of 10 moves 16 to a gap of -6, which the next
      // call snaps.
      if (Math.abs(targetY - scrollY - cameraY) > 8) {
         if (targetY - scrollY - cameraY >= 8) {
            scrollY += 16;
         } else {
            scrollY -= 16;
         }
      } else {
         scrollY = (short)(targetY - cameraY);
      }

      scrollY = (short)Math.max(scrollY, 0);
      // A map shorter than the view makes this upper bound negative, and the min then wins over
      // the 0 from the line above.
      scrollY = (short)Math.min(scrollY, this.tileCounts[1] * tileHeight - viewHeight);
   }

   /**
    * Looks up the tile under pixel (x, y) and its mask in tileIds; positions outside the map or on
    * empty cells count as open, and a tile blocks only when bit 10 of its mask is clear. With no
    * grid loaded the answer is true.
    */
   public boolean canMoveTo(int x, int y) {
      if (GUARD_KEY14 != Guard.KEYS[14]) {
         return false;
      }
      if (this.tiles == null) {
         return true;
      } else {
         if (this.tileAt(x, y) != -1 && !SpriteRenderer.isBitSet(this.tileIds[getTileId(this.tileAt(x, y))], (byte)10)) {
            return false;
         }

         return true;
      }
   }

   /**
    * Same test as canMoveTo, using bit 11 of the tile's property mask.
    */
   public final boolean isPassable(int x, int y) {
      if (GUARD_KEY16 != Guard.KEYS[16]) {
         return false;
      }
      if (this.tiles == null) {
         return true;
      } else {
         if (this.tileAt(x, y) != -1 && !SpriteRenderer.isBitSet(this.tileIds[getTileId(this.tileAt(x, y))], (byte)11)) {
            return false;
         }

         return true;
      }
   }

   /**
    * Same test as canMoveTo, using bit 12 of the tile's property mask.
    */
   public boolean canStep(int x, int y) {
      if (GUARD_KEY14 != Guard.KEYS[14]) {
         return false;
      }
      if (this.tiles == null) {
         return true;
      } else {
         if (this.tileAt(x, y) != -1 && !SpriteRenderer.isBitSet(this.tileIds[getTileId(this.tileAt(x, y))], (byte)12)) {
            return false;
         }

         return true;
      }
   }

   /**
    * True only for a tile inside the map whose mask has bit 0 set; outside the map or on an empty
    * cell it is false, the opposite default from the three tests above.
    */
   public boolean isSpecialTile(int x, int y) {
      if (GUARD_KEY14 != Guard.KEYS[14]) {
         return false;
      } else {
         return this.tileAt(x, y) != -1 && SpriteRenderer.isBitSet(this.tileIds[getTileId(this.tileAt(x, y))], (byte)0);
      }
   }

   /**
    * Converts pixels to a cell with integer division and reads the column-major grid. Example with
    * 24-pixel tiles and 20 rows: (50, 30) is column 2, row 1, index 2 * 20 + 1 = 41. Division
    * truncates toward zero, so -23 to -1 still map to column or row 0; anything outside returns
    * -1, the same value an empty cell holds.
    */
   private byte tileAt(int x, int y) {
      if (GUARD_KEY16 != Guard.KEYS[16]) {
         return 0;
      }
      int column = x / tileWidth;
      int row = y / tileHeight;
      if (column >= 0 && column < this.tileCounts[0] && row >= 0 && row < this.tileCounts[1]) {
         return this.tiles[column * this.tileCounts[1] + row];
      } else {
         return -1;
      }
   }

   /**
    * Bits 6 and 7 of the tile byte. Example: tile byte -123 (binary 10000101) gives id 5 from
    * getTileId and flags 2 here, since -123 >> 6 is -2 and -2 & 3 is 2.
    */
   public static int getTileFlags(int tile) {
      if (GUARD_KEY17 != Guard.KEYS[17]) {
         return 0;
      }
      return tile >> 6 & 3;
   }

   /**
    * Bit 6 of the tile: shifting left 1 and then right 7 brings bit 6 to bit 0, so 0x40 becomes
    * 0x80 and then 1.
    */
   public static int getTileBit(int tile) {
      if (GUARD_KEY15 != Guard.KEYS[15]) {
         return 0;
      }
      return tile << 1 >> 7 & 1;
   }

   /**
    * Maps -128 to -1 onto 128 to 255 so sizes above 127 read correctly; -56 becomes 200.
    */
   static int unsignedByte(byte value) {
      if (GUARD_KEY17 != Guard.KEYS[17]) {
         return 0;
      }
      int result = value;
      if (value < 0) {
         result += 256;
      }

      return result;
   }

   /**
    * Tiles one background image across the view for parallax: the offset moves at speed percent of
    * scrollX, is advanced by whole widths until the first copy starts within one width left of
    * scrollX, and viewWidth / width + 2 copies are drawn. Example: scrollX 500, speed 50, width
    * 120 starts at 250, steps to 370 and 490, and draws 4 copies from 490 covering 500 to 740.
    */
   public static void drawBackground(int imageId, int y, int speed, int layer) {
      if (GUARD_KEY15 != Guard.KEYS[15]) {
         return;
      }
      int width = SpriteRenderer.getImage(imageId).getWidth();
      int height = SpriteRenderer.getImage(imageId).getHeight();
      int count = viewWidth / width + 2;

      int offset;
      // advance the parallax offset until it lies within one image width of the scroll position
      for (offset = scrollX * speed * 10 / 1000; scrollX - offset >= width; offset += width) {
      }

      for (int piece = 0; piece < count; ++piece) {
         SpriteRenderer.addClippedImageSlot(imageId, offset + piece * width, y, 0, 0, width, height, 20, (byte)0, layer);
      }

   }

   /**
    * Draws one image at map positions given as {x, y} or {x, y, repeat}, with repeat copies side
    * by side; the layout is chosen from the first row alone. Rows must be sorted by x, because the
    * loop stops at the first one that starts right of the view, and rows ending left of scrollX
    * are skipped.
    */
   public void drawTileRow(int imageId, short[][] positions, boolean flag, int layer) {
      if (GUARD_KEY14 != Guard.KEYS[14]) {
         return;
      }
      int start = 0;
      short width = (short)SpriteRenderer.getImage(imageId).getWidth();
      short height = (short)SpriteRenderer.getImage(imageId).getHeight();
      int index = 0;

      while (index < positions.length) {
         byte repeat;
         if (positions[0].length == 2) {
            repeat = 1;
         } else {
            repeat = (byte)positions[index][2];
         }

         if (positions[index][0] > scrollX + viewWidth) {
            break;
         }

         // Example: x 100, width 40 and repeat 3 span 100 to 220, so the row is drawn for any
         // scrollX up to 220.
         if (positions[index][0] + width * repeat >= scrollX) {
            for (int piece = 0; piece < repeat; ++piece) {
               SpriteRenderer.addClippedImageSlot(imageId, positions[index][0] + piece * width, positions[index][1], 0, 0, width, height, 36, (byte)0, layer);
            }
         }

         ++index;
      }

   }

   /**
    * Like drawTileRow without repeats, with each position multiplied by scale; rows must be sorted
    * by scaled x because the first one past the right edge ends the loop. Example: position (10,
    * 4) with scale 24 is drawn at (240, 96).
    */
   public void drawSpriteRow(int imageId, short[][] positions, boolean flag, int layer, int scale) {
      if (GUARD_KEY14 != Guard.KEYS[14]) {
         return;
      }
      short width = (short)SpriteRenderer.getImage(imageId).getWidth();
      short height = (short)SpriteRenderer.getImage(imageId).getHeight();

      int index = 0;
      while (index < positions.length) {
         int x = positions[index][0] * scale;
         int y = positions[index][1] * scale;
         if (x > scrollX + viewWidth) {
            break;
         }

         if (x + width >= scrollX) {
            SpriteRenderer.addClippedImageSlot(imageId, x, y, 0, 0, width, height, 20, (byte)0, layer);
         }

         ++index;
      }
   }

   /**
    * Reads the map resource in this order: columns and rows as unsigned bytes, tile width and
    * height as signed bytes, columns * rows tile bytes in column-major order, a short entry count,
    * then per entry a name prefixed by its length byte and a short property mask. An IOException
    * is printed and leaves whatever was read so far; the stream is closed in every case.
    */
   public void loadMap(String fileName) {
      if (GUARD_KEY14 != Guard.KEYS[14]) {
         return;
      }
      this.tiles = null;
      this.tileIds = null;
      DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(fileName));

      try {
         this.tileCounts[0] = unsignedByte(stream.readByte());
         this.tileCounts[1] = unsignedByte(stream.readByte());
         // These overwrite the shared tile size that initBuffer set, while the buffer keeps the
         // size it was created with.
         tileWidth = stream.readByte();
         tileHeight = stream.readByte();
         this.tiles = new byte[this.tileCounts[0] * this.tileCounts[1]];
         stream.readFully(this.tiles);
         short count = stream.readShort();
         this.mapNames = new String[count];
         this.tileIds = new short[count];

         for (int index = 0; index < count; ++index) {
            // The length byte is read signed, so a name can be at most 127 bytes long.
            byte[] nameBytes = new byte[stream.readByte()];
            stream.readFully(nameBytes);
            this.mapNames[index] = new String(nameBytes);
            this.tileIds[index] = stream.readShort();
         }
      } catch (IOException e) {
         e.printStackTrace();
      } finally {
         try {
            stream.close();
         } catch (IOException e) {
         }
      }

   }

   /**
    * Draws the hazards, then each object by its kind code, and advances animations whose state
    * lives in the rows themselves: doors step their [3] opening amount and kind 8 cycles through
    * its phases. Kinds 0, 6 and 7 are drawn only while [6] is positive, and a negative [6] is
    * reset to 0. Kinds 4 and 5 read the state of the row one and two places earlier, so those rows
    * must come after their controller.
    */
   public void drawEntities() {
      if (GUARD_KEY15 != Guard.KEYS[15]) {
         return;
      }
      this.drawHazards();
      short[][] frames = null;

      for (int index = 0; index < this.objects.length; ++index) {
         short x = this.objects[index][0];
         short y = this.objects[index][1];
         byte kind = (byte)this.objects[index][2];
         byte frame = (byte)this.objects[index][3];
         byte mirrored = (byte)this.objects[index][4];
         byte variant = (byte)this.objects[index][7];
         switch (kind) {
            case 0:
               // Variants 0 to 8 pick three source rectangles in image 37, and [3] indexes them,
               // so callers must keep it between 0 and 2.
               switch (variant) {
                  case 0:
                     frames = new short[][]{{48, 0, 24, 24}, {24, 0, 24, 24}, {0, 0, 24, 24}};
                     break;
                  case 1:
                     frames = new short[][]{{48, 25, 24, 24}, {24, 25, 24, 24}, {0, 25, 24, 24}};
                     break;
                  case 2:
                     frames = new short[][]{{48, 48, 24, 24}, {24, 48, 24, 24}, {0, 48, 24, 24}};
                     break;
                  case 3:
                     frames = new short[][]{{48, 72, 24, 24}, {24, 72, 24, 24}, {0, 72, 24, 24}};
                     break;
                  case 4:
                     frames = new short[][]{{48, 97, 24, 24}, {24, 97, 24, 24}, {0, 97, 24, 24}};
                     break;
                  case 5:
                     frames = new short[][]{{48, 168, 24, 24}, {24, 168, 24, 24}, {0, 168, 24, 24}};
                     break;
                  case 6:
                     frames = new short[][]{{144, 168, 24, 24}, {144, 144, 24, 24}, {144, 120, 24, 24}};
                     break;
                  case 7:
                     frames = new short[][]{{120, 168, 24, 24}, {96, 168, 24, 24}, {72, 168, 24, 24}};
                     break;
                  case 8:
                     frames = new short[][]{{72, 150, 23, 18}, {26, 148, 21, 20}, {1, 144, 22, 24}};
               }

               if (this.objects[index][6] <= 0) {
                  this.objects[index][6] = 0;
               } else {
                  if (this.objects[index][3] <= 0) {
                     this.objects[index][3] = 0;
                  }

                  SpriteRenderer.addImageSlotFromShorts(37, x, y, frames[this.objects[index][3]], 36, mirrored == 1 ? (byte)1 : (byte)0, 31);
               }
               break;
            case 1: {
               frames = new short[][]{{0, 0, 24, 24}, {24, 0, 24, 24}, {48, 0, 24, 24}, {72, 0, 27, 28}, {99, 0, 28, 26}};
               // frameMap turns a step of 0 to 20 in [3] into one of five frames, with offsetsX
               // and offsetsY nudging the larger frames by a pixel; step 4 draws frame 3 (27 by
               // 28) one pixel higher. A step of 21 or more is reset to 10 before use.
               byte[] frameMap = new byte[]{0, 1, 2, 4, 3, 3, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 3, 3, 4, 4, 4};
               byte[] offsetsX = new byte[]{0, 0, 0, -1, 0, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, 0, -1, -1, -1};
               byte[] offsetsY = new byte[]{0, 0, 0, 0, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, -1, 0, 0, 0};
               if (this.objects[index][3] >= frameMap.length) {
                  this.objects[index][3] = 10;
               }

               SpriteRenderer.addImageSlotFromShorts(45, x + offsetsX[this.objects[index][3]], y + offsetsY[this.objects[index][3]], frames[frameMap[this.objects[index][3]]], 36, mirrored == 1 ? (byte)1 : (byte)0, 31);
               break;
            }
            case 2:
               frames = new short[][]{{0, 0, 36, 26}, {36, 0, 36, 26}, {0, 26, 36, 26}, {36, 27, 36, 25}};
               // Wraps the stored frame in place, so it keeps cycling through the four frames as
               // the caller advances it.
               this.objects[index][3] %= frames.length;
               SpriteRenderer.addImageSlotFromShorts(3, x, y, frames[this.objects[index][3]], 36, mirrored == 1 ? (byte)1 : (byte)0, 31);
               break;
            case 3:
               switch (variant) {
                  case 0:
                     // Variants 0 to 3 draw a 33-by-33 frame from images 7 to 10; the moving parts
                     // drawn below come from the same image, right of x 33.
                     SpriteRenderer.addClippedImageSlot(7, x, y, 0, 0, 33, 33, 36, mirrored == 1 ? (byte)1 : (byte)0, 20);
                     break;
                  case 1:
                     SpriteRenderer.addClippedImageSlot(8, x, y, 0, 0, 33, 33, 36, mirrored == 1 ? (byte)1 : (byte)0, 20);
                     break;
                  case 2:
                     SpriteRenderer.addClippedImageSlot(9, x, y, 0, 0, 33, 33, 36, mirrored == 1 ? (byte)1 : (byte)0, 20);
                     break;
                  case 3:
                     SpriteRenderer.addClippedImageSlot(10, x, y, 0, 0, 33, 33, 36, mirrored == 1 ? (byte)1 : (byte)0, 20);
                     break;
                  default:
                     break;
               }

               // Door leaves are drawn and animated only in GameCanvas state 7; in any other state
               // only the frame is drawn and the row's state and step stay as they are.
               if (GameCanvas.currentState != 7) {
                  continue;
               }

               switch (this.objects[index][5]) {
                  case STATE_CLOSED:
                     switch (variant) {
                        case 0:
                           // Closed variant 0 draws two 17-pixel halves, one rising 13 pixels
                           // above y and one starting at y.
                           SpriteRenderer.addClippedImageSlot(7, x + 2, y - 13, 34, 0, 29, 17, 36, mirrored == 1 ? (byte)1 : (byte)0, 20);
                           SpriteRenderer.addClippedImageSlot(7, x + 2, y, 34, 17, 29, 17, 36, mirrored == 1 ? (byte)1 : (byte)0, 20);
                           continue;
                        case 1:
                           SpriteRenderer.addClippedImageSlot(8, x + 4, y, 33, 6, 13, 27, 36, mirrored == 1 ? (byte)1 : (byte)0, 20);
                           SpriteRenderer.addClippedImageSlot(8, x + 17, y, 47, 6, 13, 27, 36, mirrored == 1 ? (byte)1 : (byte)0, 20);
                           continue;
                        case 2:
                           SpriteRenderer.addClippedImageSlot(9, x + 4, y, 34, 7, 25, 27, 36, mirrored == 1 ? (byte)1 : (byte)0, 20);
                           continue;
                        case 3:
                           SpriteRenderer.addClippedImageSlot(10, x + 4, y, 34, 7, 25, 27, 36, mirrored == 1 ? (byte)1 : (byte)0, 20);
                           continue;
                        default:
                           continue;
                     }
                  case STATE_OPENING:
                  case STATE_CLOSING:
                     switch (variant) {
                        case 0:
                           // Variant 0 opens 2 pixels per frame up to 17: steps 2, 4 ... 16, then
                           // 18 clamps to 17 on the ninth frame and the state becomes OPEN;
                           // closing counts back to 0 and CLOSED. The top half slides up while
                           // both halves shrink by the step.
                           if (this.objects[index][5] == STATE_OPENING) {
                              this.objects[index][3] += 2;
                              if (this.objects[index][3] >= 17) {
                                 this.objects[index][3] = 17;
                                 this.objects[index][5] = STATE_OPEN;
                              }
                           } else if (this.objects[index][5] == STATE_CLOSING) {
                              this.objects[index][3] -= 2;
                              if (this.objects[index][3] <= 0) {
                                 this.objects[index][3] = 0;
                                 this.objects[index][5] = STATE_CLOSED;
                              }
                           }

                           SpriteRenderer.addClippedImageSlot(7, x + 2, y - 13 - this.objects[index][3], 34, 0 + this.objects[index][3], 29, 17 - this.objects[index][3], 36, mirrored == 1 ? (byte)1 : (byte)0, 20);
                           SpriteRenderer.addClippedImageSlot(7, x + 2, y, 34, 17, 29, 17 - this.objects[index][3], 36, mirrored == 1 ? (byte)1 : (byte)0, 20);
                           continue;
                        case 1:
                           // Variant 1 opens sideways: each 13-pixel half narrows by the step and
                           // the right half also moves right by it, until 14 clamps to 13 on the
                           // seventh frame.
                           if (this.objects[index][5] == STATE_OPENING) {
                              this.objects[index][3] += 2;
                              if (this.objects[index][3] >= 13) {
                                 this.objects[index][3] = 13;
                                 this.objects[index][5] = STATE_OPEN;
                              }
                           } else if (this.objects[index][5] == STATE_CLOSING) {
                              this.objects[index][3] -= 2;
                              if (this.objects[index][3] <= 0) {
                                 this.objects[index][3] = 0;
                                 this.objects[index][5] = STATE_CLOSED;
                              }
                           }

                           SpriteRenderer.addClippedImageSlot(8, x + 4, y, 33, 6, 13 - this.objects[index][3], 27, 36, mirrored == 1 ? (byte)1 : (byte)0, 20);
                           SpriteRenderer.addClippedImageSlot(8, x + 17 + this.objects[index][3], y, 47, 6, 13 - this.objects[index][3], 27, 36, mirrored == 1 ? (byte)1 : (byte)0, 20);
                           continue;
                        case 2:
                        case 3:
                           // Variants 2 and 3 lift a single 27-pixel leaf 4 pixels per frame; 28
                           // on the seventh frame clamps to 27.
                           if (this.objects[index][5] == STATE_OPENING) {
                              this.objects[index][3] += 4;
                              if (this.objects[index][3] >= 27) {
                                 this.objects[index][3] = 27;
                                 this.objects[index][5] = STATE_OPEN;
                              }
                           } else if (this.objects[index][5] == STATE_CLOSING) {
                              this.objects[index][3] -= 4;
                              if (this.objects[index][3] <= 0) {
                                 this.objects[index][3] = 0;
                                 this.objects[index][5] = STATE_CLOSED;
                              }
                           }

                           // Variant 2 draws image 9 and variant 3 image 10.
                           SpriteRenderer.addClippedImageSlot(variant == 2 ? 9 : 10, x + 4, y - this.objects[index][3], 34, 7 + this.objects[index][3], 25, 27 - this.objects[index][3], 36, mirrored == 1 ? (byte)1 : (byte)0, 20);
                           continue;
                        default:
                           continue;
                     }
                  default:
                     continue;
               }
            case 4:
               // Draws the 96-by-63 frame from image 0, then the bars as 4-pixel strips starting
               // 52 pixels above y and going down.
               SpriteRenderer.addClippedImageSlot(0, x, y, 0, 0, 96, 63, 36, (byte)0, 20);

               // the bars follow the state of the preceding object
               switch (this.objects[index - 1][5]) {
                  case STATE_CLOSED:
                     // A closed controller resets the count to the full 14 bars, 56 pixels; while
                     // opening or closing the count in [3] is drawn as it stands, and nothing here
                     // changes it. An open controller draws no bars.
                     this.objects[index][3] = 14;

                     for (int bar = 0; bar < this.objects[index][3]; ++bar) {
                        SpriteRenderer.addClippedImageSlot(0, x + 5, y - 52 + bar * 4, 5, 64, 86, 4, 36, (byte)0, 20);
                     }
                     break;
                  case STATE_OPENING:
                     for (int bar = 0; bar < this.objects[index][3]; ++bar) {
                        SpriteRenderer.addClippedImageSlot(0, x + 5, y - 52 + bar * 4, 5, 64, 86, 4, 36, (byte)0, 20);
                     }
                     break;
                  case STATE_CLOSING:
                     for (int bar = 0; bar < this.objects[index][3]; ++bar) {
                        SpriteRenderer.addClippedImageSlot(0, x + 5, y - 52 + bar * 4, 5, 64, 86, 4, 36, (byte)0, 20);
                     }
                     break;
                  default:
                     break;
               }
               break;
            case 5:
               // the segments follow the state of the object two entries back
               switch (this.objects[index - 2][5]) {
                  case STATE_CLOSED:
                     // A closed controller hides the segments, open shows 5, and opening or
                     // closing shows whatever count [3] holds. Each 12-pixel segment stacks upward
                     // from y and the 24-pixel cap sits above the last one, so open gives segments
                     // from y up to y - 48 and the cap at y - 60.
                     this.objects[index][3] = 0;
                     break;
                  case STATE_OPENING:
                     for (int segment = 0; segment < this.objects[index][3]; ++segment) {
                        SpriteRenderer.addClippedImageSlot(38, x, y - segment * 12, 24, 0, 24, 12, 36, (byte)0, 20);
                     }
                     break;
                  case STATE_OPEN:
                     this.objects[index][3] = 5;

                     for (int segment = 0; segment < this.objects[index][3]; ++segment) {
                        SpriteRenderer.addClippedImageSlot(38, x, y - segment * 12, 24, 0, 24, 12, 36, (byte)0, 20);
                     }
                     break;
                  case STATE_CLOSING:
                     for (int segment = 0; segment < this.objects[index][3]; ++segment) {
                        SpriteRenderer.addClippedImageSlot(38, x, y - segment * 12, 24, 0, 24, 12, 36, (byte)0, 20);
                     }
               }

               SpriteRenderer.addClippedImageSlot(38, x, y - this.objects[index][3] * 12, 0, 0, 24, 24, 36, (byte)0, 20);
               break;
            case 6: {
               int imageId = 0;
               switch (variant) {
                  case 0:
                     // Variant 0 uses image 31 and variant 1 image 30, each with four frames
                     // narrowing from 34 to 24 pixels wide.
                     frames = new short[][]{{82, 0, 34, 48}, {52, 0, 30, 48}, {24, 0, 28, 48}, {0, 0, 24, 48}};
                     imageId = 31;
                     break;
                  case 1:
                     frames = new short[][]{{82, 0, 34, 48}, {52, 0, 30, 48}, {24, 0, 24, 48}, {0, 0, 24, 48}};
                     imageId = 30;
               }

               if (this.objects[index][6] <= 0) {
                  this.objects[index][6] = 0;
               } else {
                  if (this.objects[index][3] <= 0) {
                     this.objects[index][3] = 0;
                  }

                  // When mirrored, frames 0 to 3 are shifted left by 3, 2, 1 and 0 pixels;
                  // unmirrored they stay at x.
                  byte[] shifts = new byte[]{-3, -2, -1, 0};
                  SpriteRenderer.addImageSlotFromShorts(imageId, x + (mirrored == 1 ? shifts[this.objects[index][3]] : 0), y, frames[this.objects[index][3]], 36, mirrored == 1 ? (byte)1 : (byte)0, 31);
               }
               break;
            }
            case 7:
               // Three 24-by-48 frames from image 39, ordered right to left in the sheet.
               frames = new short[][]{{48, 0, 24, 48}, {24, 0, 24, 48}, {0, 0, 24, 48}};
               if (this.objects[index][6] <= 0) {
                  this.objects[index][6] = 0;
               } else {
                  if (this.objects[index][3] <= 0) {
                     this.objects[index][3] = 0;
                  }

                  SpriteRenderer.addImageSlotFromShorts(39, x, y, frames[this.objects[index][3]], 36, mirrored == 1 ? (byte)1 : (byte)0, 31);
               }
               break;
            case 8:
               frames = new short[][]{{0, 0, 24, 16}, {24, 0, 24, 16}, {0, 16, 24, 16}, {24, 16, 24, 16}};

               // Draws [4] pieces 24 pixels apart with the frame chosen by phase [5]: 0 lowered
               // (frame 0), 1 rising, 2 falling, 3 raised (frame 3); phases 1 and 2 map the step
               // [3] through nine entries, three per frame.
               for (int piece = 0; piece < this.objects[index][4]; ++piece) {
                  byte[] risingFrames = new byte[]{1, 1, 1, 2, 2, 2, 3, 3, 3};
                  byte[] fallingFrames = new byte[]{3, 3, 3, 2, 2, 2, 1, 1, 1};
                  switch (this.objects[index][5]) {
                     case 0:
                        SpriteRenderer.addImageSlotFromShorts(17, x + piece * 24, y, frames[0], 36, (byte)0, 28);
                        break;
                     case 1:
                        SpriteRenderer.addImageSlotFromShorts(17, x + piece * 24, y, frames[risingFrames[this.objects[index][3]]], 36, (byte)0, 28);
                        break;
                     case 2:
                        SpriteRenderer.addImageSlotFromShorts(17, x + piece * 24, y, frames[fallingFrames[this.objects[index][3]]], 36, (byte)0, 28);
                        break;
                     case 3:
                        SpriteRenderer.addImageSlotFromShorts(17, x + piece * 24, y, frames[3], 36, (byte)0, 28);
                        break;
                     default:
                        continue;
                  }
               }

               byte[] sequence;
               // Advances the phase after drawing: 0 waits until GameCanvas.animFrame is a
               // multiple of [6], then 1 counts [3] up to 9 and goes to 3, 3 waits for a multiple
               // of [7], then 2 counts to 9 and returns to 0. A zero in [6] or [7] makes the
               // modulo throw ArithmeticException.
               switch (this.objects[index][5]) {
                  case 0:
                     if (GameCanvas.animFrame % this.objects[index][6] != 0) {
                        continue;
                     }

                     this.objects[index][5] = 1;
                     this.objects[index][3] = 0;
                     continue;
                  case 1:
                     sequence = new byte[]{1, 1, 1, 2, 2, 2, 3, 3, 3};
                     ++this.objects[index][3];
                     if (this.objects[index][3] >= sequence.length) {
                        this.objects[index][5] = 3;
                        this.objects[index][3] = 0;
                     }
                     continue;
                  case 2:
                     sequence = new byte[]{3, 3, 3, 2, 2, 2, 1, 1, 1};
                     ++this.objects[index][3];
                     if (this.objects[index][3] >= sequence.length) {
                        this.objects[index][5] = 0;
                     }
                     continue;
                  case 3:
                     if (GameCanvas.animFrame % this.objects[index][7] != 0) {
                        continue;
                     }

                     // Falls into default, which moves on to the next row; [3] is still 0 from the
                     // end of phase 1, so the fall starts at its first entry.
                     this.objects[index][5] = 2;
                  default:
                     continue;
               }
         }
      }
   }

   /**
    * Draws every hazard at its current pixel position with image 27; hazardFrame advances once per
    * call, so all hazards share one frame and cycle through the first three rectangles.
    */
   public void drawHazards() {
      if (GUARD_KEY15 != Guard.KEYS[15]) {
         return;
      }
      byte[][] frames = new byte[][]{{0, 0, 24, 16}, {0, 16, 24, 16}, {24, 16, 24, 16}, {31, 9, 6, 6}, {31, 0, 8, 8}};
      ++this.hazardFrame;
      this.hazardFrame %= 3;

      for (int index = 0; index < this.hazards.length; ++index) {
         SpriteRenderer.addImageSlotFromBytes(27, this.hazards[index][0], this.hazards[index][1], frames[this.hazardFrame], 36, (byte)0, 29);
      }
   }

   // Each hazard row holds x, y, path offset, path direction and heading, followed by waypoints of five values.
   public void updateMovers() {
      if (GUARD_KEY17 != Guard.KEYS[17]) {
         return;
      }
      // Each call moves every hazard 3 pixels along its heading toward the waypoint at offset [2].
      // Reaching it while going forward ([3] = 0) advances the offset by 5 and takes that
      // waypoint's heading; going back ([3] = -1) drops the offset by 5 and takes the reverse of
      // that waypoint's heading. A -1 heading marks the last waypoint, where the direction turns
      // backward, and offset 0, the row's own x and y, turns it forward again.
      for (int index = 0; index < this.hazards.length; ++index) {
         // At the last waypoint, step back one waypoint and head the reverse way from how that
         // waypoint was left, marking the direction as backward.
         if (this.hazards[index][this.hazards[index][2] + 4] == -1 && this.hazards[index][1] == this.hazards[index][this.hazards[index][2] + 1] && this.hazards[index][0] == this.hazards[index][this.hazards[index][2]]) {
            this.hazards[index][2] -= 5;
            this.hazards[index][4] = this.hazards[index][this.hazards[index][2] + 4];
            switch (this.hazards[index][4]) {
               case DIR_UP:
                  this.hazards[index][4] = DIR_DOWN;
                  break;
               case DIR_DOWN:
                  this.hazards[index][4] = DIR_UP;
                  break;
               case DIR_LEFT:
                  this.hazards[index][4] = DIR_RIGHT;
                  break;
               case DIR_RIGHT:
                  this.hazards[index][4] = DIR_LEFT;
            }

            this.hazards[index][3] = -1;
         }

         // Offset 0 compares the row's position with itself, so the test always holds there and
         // forces the forward direction.
         if (this.hazards[index][2] == 0 && this.hazards[index][1] == this.hazards[index][this.hazards[index][2] + 1] && this.hazards[index][0] == this.hazards[index][this.hazards[index][2]]) {
            this.hazards[index][3] = 0;
         }

         // Rounds the target waypoint down to a multiple of 3 so that 3-pixel steps from a
         // multiple-of-3 start hit it exactly; at offset 0 this rounds the position itself,
         // turning (650, 190) into (648, 189).
         this.hazards[index][this.hazards[index][2] + 1] = (short)(this.hazards[index][this.hazards[index][2] + 1] / 3 * 3);
         this.hazards[index][this.hazards[index][2]] = (short)(this.hazards[index][this.hazards[index][2]] / 3 * 3);
         if (this.hazards[index][1] == this.hazards[index][this.hazards[index][2] + 1] && this.hazards[index][0] == this.hazards[index][this.hazards[index][2]]) {
            if (this.hazards[index][3] == 0) {
               // From offset 0 the first target becomes offset 10, headed as waypoint 5 is left;
               // the first level-104 row then climbs from y 189 to 126 in 21 steps.
               if (this.hazards[index][2] == 0) {
                  this.hazards[index][2] += 5;
               }

               this.hazards[index][4] = this.hazards[index][this.hazards[index][2] + 4];
               this.hazards[index][2] += 5;
            } else {
               this.hazards[index][2] -= 5;
               switch (this.hazards[index][this.hazards[index][2] + 4]) {
                  case DIR_UP:
                     this.hazards[index][4] = DIR_DOWN;
                     break;
                  case DIR_DOWN:
                     this.hazards[index][4] = DIR_UP;
                     break;
                  case DIR_LEFT:
                     this.hazards[index][4] = DIR_RIGHT;
                     break;
                  case DIR_RIGHT:
                     this.hazards[index][4] = DIR_LEFT;
               }
            }
         }

         // Moves 3 pixels per call along the heading; any other value leaves the hazard in place.
         switch (this.hazards[index][4]) {
            case DIR_UP:
               this.hazards[index][1] = (short)(this.hazards[index][1] - 3);
               break;
            case DIR_DOWN:
               this.hazards[index][1] = (short)(this.hazards[index][1] + 3);
               break;
            case DIR_LEFT:
               this.hazards[index][0] = (short)(this.hazards[index][0] - 3);
               break;
            case DIR_RIGHT:
               this.hazards[index][0] = (short)(this.hazards[index][0] + 3);
         }
      }

   }

   /**
    * Draws above object [index]: a left cap at x - 4, three 5-pixel middle pieces covering x to x
    * + 14, a right cap at x + 15, all 30 pixels above y, then one pip per point of [6] at layer 61
    * over the frame's 60. pips has three entries, so [6] must stay between 0 and 3.
    */
   public void drawHealthBar(int index) {
      if (GUARD_KEY14 != Guard.KEYS[14]) {
         return;
      }
      byte[][] pips = new byte[][]{{10, 8, 5, 4}, {0, 8, 5, 4}, {5, 8, 5, 4}};
      short[] object = this.objects[index];
      SpriteRenderer.addClippedImageSlot(15, object[0] - 4, object[1] - 30, 0, 0, 5, 8, 36, (byte)0, 60);
      SpriteRenderer.addClippedImageSlot(15, object[0] + 15, object[1] - 30, 10, 0, 5, 8, 36, (byte)0, 60);

      for (int segment = 0; segment < 3; ++segment) {
         SpriteRenderer.addClippedImageSlot(15, object[0] + segment * 5, object[1] - 30, 5, 0, 5, 8, 36, (byte)0, 60);
      }

      for (int pip = 0; pip < object[6]; ++pip) {
         SpriteRenderer.addImageSlotFromBytes(15, object[0] + pip * 5, object[1] - 30 - 2, pips[pip], 36, (byte)0, 61);
      }

   }

   /**
    * Low six bits, so a map can use tile ids 0 to 63; an empty cell's -1 gives 63, and callers
    * check for -1 before using the id.
    */
   public static int getTileId(int tile) {
      if (GUARD_KEY16 != Guard.KEYS[16]) {
         return 0;
      }
      return tile & 63;
   }

   /**
    * Creates the buffer only once, with the tile size forced to 24: the view rounded down to whole
    * tiles plus two tiles in each direction. Example: a 240 by 320 view gives 240 + 48 = 288 by
    * 312 + 48 = 360.
    */
   void initBuffer() {
      if (GUARD_KEY15 != Guard.KEYS[15]) {
         return;
      }
      if (this.buffer == null) {
         this.dirty = true;
         tileWidth = 24;
         tileHeight = 24;
         this.bufferWidth = viewWidth - viewWidth % tileWidth + tileWidth * 2;
         this.bufferHeight = viewHeight - viewHeight % tileHeight + tileHeight * 2;
         this.buffer = Image.createImage(this.bufferWidth, this.bufferHeight);
      }

   }

   /**
    * Copies a width by height region from buffer position (srcX, srcY) to view position (destX,
    * destY), both offset by the shared scroll so g works in map pixels; the image is placed so
    * srcX lands on the destination, the clip cuts away the rest, and the final clip restores the
    * whole view for later drawing.
    */
   void drawBufferRegion(Graphics g, int srcX, int srcY, int width, int height, int destX, int destY) {
      if (GUARD_KEY17 != Guard.KEYS[17]) {
         return;
      }
      g.setClip(destX + scrollX, destY + scrollY, width, height);
      g.drawImage(this.buffer, destX + scrollX - srcX, destY + scrollY - srcY, 20);
      g.setClip(scrollX, scrollY, viewWidth, viewHeight);
   }

   // The buffer is used as a wrap-around tile cache; only newly exposed columns and rows are redrawn.
   void renderView(Graphics g, int x, int y) {
      if (GUARD_KEY15 != Guard.KEYS[15]) {
         return;
      } else {
         Graphics bufferGraphics = this.buffer.getGraphics();
         // Visible tile range, inclusive; the extra tile covers a partly shown column or row.
         // Example: x 100 with 24-pixel tiles and a 240-pixel view gives columns 4 to 15.
         int startCol = x / tileWidth;
         int endCol = startCol + viewWidth / tileWidth + 1;
         int startRow = y / tileHeight;
         int endRow = startRow + viewHeight / tileHeight + 1;
         if (this.dirty) {
            this.dirty = false;
            this.renderTiles(bufferGraphics, startCol, startRow, endCol, endRow);
            this.cachedTileX = startCol;
            this.cachedTileY = startRow;
            this.cachedEndX = endCol;
            this.cachedEndY = endRow;
         }

         // When the view moved right, only columns after the old end are drawn (cached 4 to 15,
         // new 5 to 16 draws column 16); when it moved left, columns from the new start to just
         // before the old one. The buffer holds exactly as many columns as this range, 12 for a
         // 240 view, so new columns overwrite the ones that just left.
         if (this.cachedTileX != startCol) {
            int from;
            int to;
            if (this.cachedTileX < startCol) {
               from = this.cachedEndX + 1;
               to = endCol;
            } else {
               from = startCol;
               to = this.cachedTileX - 1;
            }

            this.renderTiles(bufferGraphics, from, startRow, to, endRow);
            this.cachedTileX = startCol;
            this.cachedEndX = endCol;
         }

         if (this.cachedTileY != startRow) {
            int from;
            int to;
            if (this.cachedTileY < startRow) {
               from = this.cachedEndY + 1;
               to = endRow;
            } else {
               from = startRow;
               to = this.cachedTileY - 1;
            }

            this.renderTiles(bufferGraphics, startCol, from, endCol, to);
            this.cachedTileY = startRow;
            this.cachedEndY = endRow;
         }

         // Buffer positions wrap, so the view's top-left sits at x % bufferWidth; if the right or
         // bottom edge wraps past the buffer end, the view is copied in two pieces, or four when
         // both wrap. Example: bufferWidth 288, view 240, x 200 gives srcX 200 and wrapX 440 % 288
         // = 152, so 88 pixels from buffer x 200 go to view x 0 and 152 from buffer x 0 go to view
         // x 88.
         int srcX = x % this.bufferWidth;
         int srcY = y % this.bufferHeight;
         int wrapX = (x + viewWidth) % this.bufferWidth;
         int wrapY = (y + viewHeight) % this.bufferHeight;
         if (wrapX > srcX) {
            if (wrapY > srcY) {
               this.drawBufferRegion(g, srcX, srcY, viewWidth, viewHeight, 0, 0);
            } else {
               this.drawBufferRegion(g, srcX, srcY, viewWidth, viewHeight - wrapY, 0, 0);
               this.drawBufferRegion(g, srcX, 0, viewWidth, wrapY, 0, viewHeight - wrapY);
            }
         } else if (wrapY > srcY) {
            this.drawBufferRegion(g, srcX, srcY, viewWidth - wrapX, viewHeight, 0, 0);
            this.drawBufferRegion(g, 0, srcY, wrapX, viewHeight, viewWidth - wrapX, 0);
         } else {
            this.drawBufferRegion(g, srcX, srcY, viewWidth - wrapX, viewHeight - wrapY, 0, 0);
            this.drawBufferRegion(g, srcX, 0, viewWidth - wrapX, wrapY, 0, viewHeight - wrapY);
            this.drawBufferRegion(g, 0, srcY, wrapX, viewHeight - wrapY, viewWidth - wrapX, 0);
            this.drawBufferRegion(g, 0, 0, wrapX, wrapY, viewWidth - wrapX, viewHeight - wrapY);
         }

      }
   }

   /**
    * Draws the tiles of an inclusive range into the buffer at wrapped positions: column c goes to
    * c * tileWidth % bufferWidth, so column 13 lands at 312 % 288 = 24. Cells outside the map or
    * empty are filled black, clearing whatever that buffer spot held before.
    */
   void renderTiles(Graphics g, int startCol, int startRow, int endCol, int endRow) {
      if (GUARD_KEY16 != Guard.KEYS[16]) {
         return;
      }
      int bufferY = startRow * tileHeight % this.bufferHeight;

      for (int row = startRow; row <= endRow; ++row) {
         int bufferX = startCol * tileWidth % this.bufferWidth;

         for (int col = startCol; col <= endCol; ++col) {
            byte tile = this.tileAt(col * tileWidth, row * tileHeight);
            int tileId = getTileId(tile);
            int flags = getTileFlags(tile);
            if (tile != -1) {
               g.setClip(bufferX, bufferY, tileWidth, tileHeight);
               // Tile images use ids 300 + tile id, the same numbering drawTileObjects uses, drawn
               // with the tile's flag bits.
               SpriteRenderer.drawImageSprite(g, 300 + tileId, bufferX, bufferY, 0, 0, tileWidth, tileHeight, 20, flags);
               g.setClip(scrollX, scrollY, GameCanvas.screenWidth, GameCanvas.screenHeight);
            } else {
               g.setClip(bufferX, bufferY, tileWidth, tileHeight);
               g.setColor(0);
               g.fillRect(bufferX, bufferY, tileWidth, tileHeight);
               g.setClip(scrollX, scrollY, GameCanvas.screenWidth, GameCanvas.screenHeight);
            }

            // Stepping and wrapping one tile at a time keeps the position equal to the modulo used
            // for the starting column.
            bufferX += tileWidth;
            if (bufferX >= this.bufferWidth) {
               bufferX -= this.bufferWidth;
            }
         }

         bufferY += tileHeight;
         if (bufferY >= this.bufferHeight) {
            bufferY -= this.bufferHeight;
         }
      }
   }
}
