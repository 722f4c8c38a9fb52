/*
 * Runs the play screen: loading a screen's data in steps, the per-frame update of drilling,
 * enemies, projectiles, pickups and rides along tracks, the drawing, the dialogue triggers and the
 * save record. advanceScreen fills the player, stage, enemies, itemData and altItemData over 22
 * calls. Then each frame updateGame runs updateFrame (blocks, enemy hits, collisions, pickups,
 * tracks), updateWave, the enemies, the player, the scroll and checkExits, while render paints the
 * map, HUD, enemies, projectiles, player and pickups. Short visual effects go through the static
 * effectQueue (addEffect, drawEffects), projectiles through effects, and drops through pickups.
 * Every method but the constructor first compares one integrityKey field with the matching
 * Guard.checks entry and returns early, with a default result, when they differ.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameScreen {
    // External dependencies
    GameCanvas canvas;
    /**
     * Holds the map, its objects and its hazards. Object rows are short arrays read by position:
     * [0] x, [1] y, [2] kind, [3] a frame or counter, [4] a side, [5] a state or counter, [6] hit
     * points for drillable kinds, and [7] and [8], which choose what a broken block drops. Several
     * methods here write into these rows in place.
     */
    TileMap stage;
    Player player;
    /**
     * Built by loadEnemies, with one Actor per enemyData row. Actors whose phase is -1 are
     * dormant: updateEnemies skips them until countEnemies wakes them. Screens 109 and 211 have a
     * single row, and the code for those screens addresses that enemy as enemies[0].
     */
    Actor[] enemies;
    int counter;

    byte mode;
    static byte pendingFlag;

    // Data arrays
    short[][] enemyData;           // definitions for enemies on current screen
    /**
     * Each row is one track made of 5-value groups: x, y, width, height and segment kind. Kinds 0
     * and 1 snap the rider's x, kinds 2 and 3 its y and facing, and -1 marks an end. The rows
     * shown finish with two -1 groups, so in a row of n groups the last segment that can be ridden
     * is n - 3.
     */
    short[][] itemData;            // track segments used by handleItems
    short[][] altItemData;         // track segments used by handleAltItems

    byte[] upgrades = {1, 1, 1, 1}; // one flag per map section: 1 while its hidden item is still present
    /**
     * Step 60 of advanceScreen copies upgrades[upgradeIndex] into the drop flag [8] of every
     * kind-0 object whose [7] is 6. Breaking such a block while the flag is 1 sets the entry to 0.
     * Since upgrades is written by saveGame and read by loadGame, a collected item stays gone
     * after a reload.
     */
    byte upgradeIndex; // index into upgrades for the current screen

    /**
     * Entries come from addEffectEntry as int[8]: [0] x, [1] y, [2] kind (44 and 51 are handled),
     * [3] -1 or 1, [4] speed added to x, [5] and [6] the hit box size, and [7] the animation
     * frame, 0 or 1. Step 5 of advanceScreen replaces the vector, so no projectile from the
     * previous screen carries over.
     */
    Vector effects; // active projectiles (types 44 and 51)
    int lastCode;

    // Current screen id
    short screen;

    /**
     * One generator shared through randomInt, for the health drop chance in updatePlatforms and
     * the boss hold time in updateCollisions.
     */
    static Random random;
    /**
     * Set when a block breaks or a ride along a track ends. drawEffects then jumps a running drill
     * effect (kind 6) to its empty last clip, and it clears this flag and flashing when that
     * effect is removed.
     */
    static boolean resetPending;
    static boolean flashing;      // true while the drill effect (type 6) is playing
    /**
     * Countdown for the missile exchange on screen 109. updateAttack lowers it on animFrame values
     * divisible by 10 while attacking is set, and a combo above 60 in updateEffectsList sets it to
     * 0. Once it is 0 or below, updateAttack tests projectiles against the boss, and drilling a
     * missile costs the player the boss's damage.
     */
    byte timer;

    /**
     * An enemy belongs to the current wave when its flag equals wave and its variant is not -1. It
     * belongs to the current phase when its variant also equals phase. countEnemies and updateWave
     * keep the counters below from these two tests.
     */
    byte phase;                   // current phase within a wave (starts at 0)
    byte wave;                    // current wave number (starts at 0)
    byte activeCount;             // number of enemies in current phase
    byte totalCount;              // total enemies in this wave
    byte killCount;               // enemies killed this phase
    byte defeatedCount;           // enemies killed this wave

    // Exits per level: groups of 11 values
    // (area x, area y, area width, area height, target screen, ..., spawn x, spawn y, ...)
    short[][] levelTable = {{620, 219, 24, 96, 101, 1, -20, 245, 0, 0, 0},
            {550, 245, 24, 98, 102, 2, -20, 315, 0, 0, 0, -20, 245, 24, 98, 100, 0, 660, 215, 1, 0, 0},
            {445, 315, 24, 50, 103, 3, 549, 603, 1, 0, 1, -12, 315, 24, 50, 101, 1, 585, 240, 1, 0, 0},
            {57, 194, 24, 24, 104, 4, 858, 431, 1, 0, 1, 554, 603, 24, 24, 102, 2, 490, 315, 1, 0, 0},
            {24, 146, 24, 24, 105, 5, 77, 482, 0, 0, 1, 864, 431, 24, 24, 103, 3, 57, 194, 0, 0, 1},
            {730, 482, 24, 24, 106, 6, 595, 554, 0, 0, 1, 720, 170, 24, 24, 107, 7, 672, 123, 1, 0, 1, 77, 194, 24, 24,
            108, 8, 218, 168, 0, 0, 1, 77, 482, 24, 24, 104, 4, 24, 146, 0, 0, 1},
            {68, 143, 24, 24, 105, 5, 77, 482, 0, 0, 1, 582, 554, 24, 24, 105, 5, 741, 482, 1, 0, 1},
            {146, 842, 24, 24, 106, 6, 582, 554, 0, 0, 1, 672, 123, 24, 24, 105, 5, 713, 170, 1, 0, 1},
            {461, 170, 24, 73, 109, 9, -20, 240, 0, 0, 0, 218, 168, 24, 24, 105, 5, 77, 194, 1, 0, 1},
            {605, 243, 24, 70, 110, 10, -20, 200, 0, 0, 0}, {214, 195, 60, 56, 111, 11, 132, 219, 0, 0, 0},
            {454, 197, 24, 144, 112, 0, 0, 0, 0, 0, 1}, {307, 252, 86, 34, 201, 13, 313, 24, 0, 0, 1},
            {-12, 223, 24, 216, 202, 14, 682, 264, 1, 0, 0},
            {24, 124, 24, 24, 203, 15, 140, 192, 1, 0, 1, 660, 264, 24, 54, 201, 13, -20, 223, 0, 0, 0, -12, 265, 24,
            99, 203, 15, 1234, 335, 1, 0, 0},
            {1220, 176, 24, 60, 204, 16, -20, 340, 0, 0, 0, 1212, 348, 24, 105, 202, 14, -20, 265, 0, 0, 0, 130, 192,
            24, 24, 202, 14, 24, 124, 0, 0, 1},
            {1174, 150, 24, 110, 205, 17, -20, 434, 0, 0, 0, 1056, 338, 24, 24, 207, 19, 96, 218, 0, 0, 1, -12, 340, 24,
            76, 203, 15, 1234, 168, 1, 0, 0},
            {494, 437, 24, 50, 206, 18, -20, 1179, 0, 0, 0, -12, 434, 24, 50, 204, 16, 1184, 145, 1, 0, 0},
            {120, 144, 24, 24, 204, 16, -20, 340, 0, 0, 0, -12, 1182, 24, 60, 205, 17, 514, 433, 1, 0, 0},
            {48, 830, 24, 24, 208, 20, 553, 24, 0, 0, 1}, {97, 48, 24, 24, 209, 21, 1392, 740, 0, 0, 1},
            {-12, 243, 24, 132, 210, 22, 778, 551, 1, 0, 0, 1392, 770, 24, 12, 208, 20, 97, 50, 0, 0, 1},
            {293, 270, 24, 134, 211, 23, -20, 240, 0, 0, 0, 775, 555, 24, 60, 209, 21, -20, 240, 0, 0, 0},
            {575, 240, 24, 144, 212, 0, 0, 0, 0, 0, 0}};

    byte level;                   // index into levelTable for current screen
    short[] savedPos = new short[4]; // [0]=spawn x, [1]=spawn y, [2]=exit index, [3]=level index
    int zero = 0;

    int ticks;
    boolean needsUpdate = true;   // enables stage.updateMovers() each frame

    /**
     * Picks the next text within the dialogue sequence that checkDialogueTriggers runs for the
     * current screen. advanceScreen and the last case of each sequence set it back to 0, and
     * updatePlatforms moves it from 0 to 1 on screen 105.
     */
    byte subState;                // dialogue trigger step
    /**
     * While set, updateAttack hides the countdown digits on animFrame values divisible by 3. It is
     * set when holdCounter or comboCount reaches 50, and cleared when a boss hold ends or when
     * comboCount first passes 60.
     */
    boolean blinking;
    byte holdCounter;
    /**
     * Set by checkHooks and by drilling a kind-1 block. updatePlatforms clears it when checkHooks
     * still holds the player and the player's body overlaps a block that has hp left.
     */
    boolean hooked;
    /**
     * Set when the player drills a standing kind-1 block while in type 26, 27 or 22.
     */
    boolean jumped;
    /**
     * Entries are int[8] from addParticle: [0] x, [1] y, [2] kind, [3] animation frame and [4]
     * direction. checkPickups removes them when collected.
     */
    Vector pickups = new Vector(); // types 18 (hidden item) and 24 (health)
    byte drillFrames;             // frame counter while drilling a type 6 block
    boolean paused;
    /**
     * Because it is a byte, it holds 110 but wraps to a negative value after 125 if advanceScreen
     * keeps being called after returning true. No step matches those values.
     */
    byte loadStep;                // loading step, advanced by 5 per call

/**
 * Byte state ids. The methods of this class compare and set GameCanvas states with literal numbers
 * (7, 10, 15) rather than with these names.
 */
public static final byte STATE_NONE = 0;
public static final byte STATE_TITLE = 1;
public static final byte STATE_LEVEL_SELECT = 2;
public static final byte STATE_PLAY = 3;
public static final byte STATE_PAUSE = 4;
public static final byte STATE_OVER = 5;
public static final byte STATE_CLEAR = 6;
public static final byte STATE_INTRO = 7;
public static final byte STATE_ENDING = 8;
public static final byte STATE_SAVE = 9;
public static final byte STATE_EXTRA = 10;
/**
 * Static queue of int[6] visual effects, laid out as [x, y, step, kind, direction, layer].
 * addEffect appends to it, drawEffects draws and advances each entry once per call, and step 5 of
 * advanceScreen empties it.
 */
public static Vector effectQueue;
    /**
     * Gates the countdown drawing and decrement in updateAttack. resetAttack clears it.
     */
    boolean attacking;
    /**
     * Set while the player's drill holds a kind-51 missile. It makes updateEffectsList move that
     * missile against its speed, back toward the boss, and lets updateCollisions test the boss's
     * catch. A boss hold ending, resetAttack, or timer 2 to 4 clear it.
     */
    boolean holding;
    /**
     * Limits effect 8 at the drill to the first frame of a hold. resetAttack clears it.
     */
    boolean hitOnce;
    /**
     * Static and capped at 127. Thresholds: 8 spawns effect 10, 50 sets blinking, and past 60 timer
     * is forced to 0.
     */
    static byte comboCount;
    /**
     * The segment at which the current ride on itemData began, or -1 while not riding. A value of
     * 0 means the ride began at the first segment and cursor moves forward; any other value starts
     * cursor at the last segment that can be ridden and moves it back. lastIndex holds cursor's
     * value at a junction, and activeRow is the row touched last.
     */
    int selectedIndex = -1;
    int lastIndex = -1;
    int cursor;
    /**
     * 0 while handleItems runs (player.visible true) and 1 while handleAltItems runs.
     */
    byte drawMode;
    byte activeRow;
    /**
     * These four fields do for altItemData in handleAltItems what selectedIndex, lastIndex, cursor
     * and activeRow do for itemData.
     */
    int selectedIndexAlt = -1;
    int lastIndexAlt = -1;
    int cursorAlt;
    byte activeRowAlt;

    // Savegame
    RecordStore saveStore;

    // Integrity check values, compared against Guard.checks
    public static int integrityKey0 = 37996;
    public static int integrityKey1 = 48726;
    public static int integrityKey2 = 25730;
    public static int integrityKey3 = 63065;
    public static int integrityKey4 = 60923;
    public static int integrityKey5 = 41811;
    public static int integrityKey6 = 10868;
    public static int integrityKey7 = 56453;

    static {
        // Both are static, so they are created once when the class loads and shared by every
        // instance. advanceScreen empties effectQueue on each screen change.
        random = new Random();
        effectQueue = new Vector();
    }

/**
 * GameCanvas.instance must exist before construction: canvas is copied from it, and the TileMap
 * takes the canvas's static screen size. The Player is built with a reference to this screen.
 */
public GameScreen() {
    canvas = GameCanvas.instance;
    stage = new TileMap(GameCanvas.screenWidth, GameCanvas.screenHeight);
    player = new Player(this);
}

/**
 * Forwards a key release to the player. When integrityKey5 differs from Guard.checks[5], the
 * release is dropped.
 */
public void onPlayerKeyReleased() {
    if (integrityKey5 != Guard.checks[5]) return;
    player.onKeyReleased();
}

/**
 * Forwards a key press to the player. A mismatch of integrityKey0 drops the press.
 */
public void onPlayerKey(int keyCode) {
    // Integrity check
    if (integrityKey0 != Guard.checks[0]) return;
    player.onKey(keyCode);
}

/**
 * Loads and initialises enemy instances for a given screen ID.
 * After calling this, {@link #enemies} is populated with instances.
 *
 * @param screen the screen ID to load enemies for
 */
public void loadEnemies(int screen) {
    if (integrityKey4 != Guard.checks[4]) return;

    // Clean up previous enemy data
    enemies = null;
    enemyData = null;

    // Each row is 12 shorts handed as they are to Actor.loadState. A screen with no rows gets a
    // zero-length array, so enemies becomes an empty array, not null. A screen id that is not
    // listed leaves enemyData null, which leaves enemies null and prints the failure line.
    switch (screen) {
        case 100:
            enemyData = new short[0][];
            break;
        case 101:
            enemyData = new short[0][];
            break;
        case 102:
            enemyData = new short[0][];
            break;
        case 103:
            enemyData = new short[][]{
                    {320, 599, 0, 0, 165, 3, 0, 3, 0, 0, 0, -1},
                    {330, 336, 0, 0, 75, 3, 0, 3, 0, 0, 0, -1}
            };
            break;
        case 104:
            enemyData = new short[][]{
                    {539, 435, 0, 0, 60, 3, 0, 3, 0, 0, 0, -1},
                    {357, 435, 0, 0, 60, 3, 0, 3, 0, 0, 0, -1},
                    {720, 435, 0, 0, 55, 3, 0, 3, 0, 0, 0, -1},
                    {285, 312, 0, 0, 120, 3, 0, 3, 0, 0, 0, -1},
                    {460, 312, 0, 0, 50, 3, 0, 3, 0, 0, 0, -1}
            };
            break;
        case 105:
            enemyData = new short[][]{
                    {137, 483, 0, 0, 50, 3, 0, 3, 0, 0, 0, -1},
                    {180, 483, 0, 0, 50, 3, 0, 3, 0, 0, 0, -1},
                    {330, 458, 0, 0, 70, 3, 0, 3, 0, 0, 0, -1},
                    {675, 483, 0, 0, 60, 3, 0, 3, 0, 0, 0, -1},
                    {636, 168, 0, 0, 50, 3, 0, 3, 0, 0, 0, -1}
            };
            break;
        case 106:
            enemyData = new short[][]{
                    {566, 144, 0, 0, 20, 3, 0, 3, 0, 0, 0, -1},
                    {486, 144, 0, 0, 20, 3, 0, 3, 0, 0, 0, -1},
                    {377, 144, 0, 0, 30, 3, 0, 3, 0, 0, 0, -1}
            };
            break;
        case 107:
            enemyData = new short[][]{
                    {420, 578, 0, 0, 80, 3, 0, 3, 0, 0, 0, -1},
                    {480, 578, 0, 0, 100, 3, 0, 3, 0, 0, 0, -1},
                    {490, 578, 0, 0, 60, 3, 0, 3, 0, 0, 0, -1},
                    {285, 840, 1, 0, 130, 3, 0, 3, 0, 0, 0, -1}
            };
            break;
        case 108:
            enemyData = new short[][]{
                    {300, 170, 0, 0, 240, 3, 0, 3, -1, 220, 0, 0},
                    {320, 170, 0, 0, 240, 3, 0, 3, -1, 220, 0, 0},
                    {340, 170, 0, 0, 240, 3, 0, 3, -1, 220, 0, 0},
                    {100, 170, 0, 1, 220, 3, 3, 3, -1, 220, 0, 1},
                    {80, 170, 0, 1, 220, 3, 3, 3, -1, 220, 0, 1},
                    {60, 170, 0, 1, 220, 3, 3, 3, -1, 220, 0, 1},
                    {80, 170, 0, 1, 220, 3, 3, 3, -1, 220, 0, 2},
                    {60, 170, 0, 1, 220, 3, 3, 3, -1, 220, 0, 2},
                    {300, 170, 0, 0, 240, 3, 0, 3, -1, 220, 0, 2},
                    {320, 170, 0, 0, 240, 3, 0, 3, -1, 220, 0, 2}
            };
            break;
        case 109:
            enemyData = new short[][]{
                    {350, 239, 3, 0, 200, 30, 4, 4, -1, 184, 0, 0}
            };
            break;
        case 110:
            enemyData = new short[0][];
        case 111:
            enemyData = new short[0][];
            break;
        case 112:
            enemyData = new short[0][];
        case 200:
            enemyData = new short[0][];
            break;
        case 201:
            enemyData = new short[0][];
            break;
        case 202:
            enemyData = new short[][]{
                    {35, 264, 0, 0, 40, 3, 0, 3, 0, 0, 0, -1},
                    {140, 121, 0, 0, 130, 3, 0, 3, 0, 0, 0, -1},
                    {250, 121, 0, 0, 50, 3, 0, 3, 0, 0, 0, -1}
            };
            break;
        case 203:
            enemyData = new short[0][];
            break;
        case 204:
            enemyData = new short[][]{
                    {830, 336, 0, 0, 240, 3, 0, 3, -1, 730, 0, 0},
                    {850, 336, 0, 0, 240, 3, 0, 3, -1, 730, 0, 0},
                    {870, 336, 0, 0, 240, 3, 0, 3, -1, 730, 0, 0},
                    {830, 336, 0, 0, 240, 3, 0, 3, -1, 730, 0, 1},
                    {850, 336, 0, 0, 240, 3, 0, 3, -1, 730, 0, 1},
                    {870, 336, 0, 0, 240, 3, 0, 3, -1, 730, 0, 1},
                    {330, 168, 0, 0, 80, 3, 0, 3, 0, 0, 0, -1},
                    {610, 168, 0, 0, 130, 3, 0, 3, 0, 0, 0, -1}
            };
            break;
        case 205:
            enemyData = new short[0][];
            break;
        case 206:
            enemyData = new short[0][];
            break;
        case 207:
            enemyData = new short[][]{
                    {228, 214, 0, 0, 90, 3, 0, 3, 0, 0, 0, -1},
                    {520, 214, 0, 0, 90, 3, 0, 3, 0, 0, 0, -1},
                    {375, 214, 1, 0, 120, 3, 1, 3, 0, 0, 0, -1},
                    {400, 406, 0, 0, 110, 3, 0, 3, 0, 0, 0, -1},
                    {470, 406, 0, 0, 90, 3, 0, 3, 0, 0, 0, -1}
            };
            break;
        case 208:
            enemyData = new short[0][];
            break;
        case 209:
            enemyData = new short[0][];
            break;
        case 210:
            enemyData = new short[][]{
                    {500, 263, 0, 0, 240, 3, 0, 3, -1, 415, 0, 0},
                    {515, 263, 0, 0, 240, 3, 0, 3, -1, 415, 0, 0},
                    {530, 263, 0, 0, 240, 3, 0, 3, -1, 415, 0, 0},
                    {545, 263, 0, 0, 240, 3, 0, 3, -1, 415, 0, 0},
                    {335, 263, 0, 0, 240, 3, 3, 3, -1, 415, 0, 0},
                    {320, 263, 0, 0, 240, 3, 3, 3, -1, 415, 0, 0},
                    {305, 263, 0, 0, 240, 3, 3, 3, -1, 415, 0, 0},
                    {290, 263, 0, 0, 240, 3, 3, 3, -1, 415, 0, 0},
                    {500, 263, 0, 0, 240, 3, 0, 3, -1, 415, 0, 1},
                    {515, 263, 0, 0, 240, 3, 0, 3, -1, 415, 0, 1},
                    {530, 263, 0, 0, 240, 3, 0, 3, -1, 415, 0, 1},
                    {545, 263, 0, 0, 240, 3, 0, 3, -1, 415, 0, 1},
                    {560, 263, 1, 0, 240, 3, 1, 3, -1, 415, 0, 1},
                    {335, 263, 0, 0, 240, 3, 3, 3, -1, 415, 0, 1},
                    {320, 263, 0, 0, 240, 3, 3, 3, -1, 415, 0, 1},
                    {305, 263, 0, 0, 240, 3, 3, 3, -1, 415, 0, 1},
                    {290, 263, 0, 0, 240, 3, 3, 3, -1, 415, 0, 1},
                    {500, 263, 0, 0, 240, 3, 0, 3, -1, 415, 0, 2},
                    {515, 263, 0, 0, 240, 3, 0, 3, -1, 415, 0, 2},
                    {530, 263, 0, 0, 240, 3, 0, 3, -1, 415, 0, 2},
                    {545, 263, 1, 0, 240, 3, 1, 3, -1, 415, 0, 2},
                    {560, 263, 1, 0, 240, 3, 1, 3, -1, 415, 0, 2},
                    {335, 263, 0, 0, 240, 3, 3, 3, -1, 415, 0, 2},
                    {320, 263, 0, 0, 240, 3, 3, 3, -1, 415, 0, 2},
                    {305, 263, 0, 0, 240, 3, 3, 3, -1, 415, 0, 2},
                    {290, 263, 1, 0, 240, 3, 3, 3, -1, 415, 0, 2},
                    {275, 263, 1, 0, 240, 3, 3, 3, -1, 415, 0, 2}
            };
            break;
        case 211:
            enemyData = new short[][]{
                    {500, 240, 2, 0, 200, 30, 2, 4, 0, 100, 0, -1}
            };
            break;
        default:
            break;
    }

    // Instantiate enemy objects from the data arrays
    if (enemyData != null) {
        enemies = new Actor[enemyData.length];
        for (int i = 0; i < enemies.length; i++) {
            enemies[i] = new Actor(this);
            enemies[i].loadState(enemyData[i]);
        }
    } else {
        System.out.println("Load Enemy Data Fail");
    }

    // Clear temporary data reference
    enemyData = null;
}
/**
 * render calls this only on screen 109. It queues image 53 and, while attacking, draws timer with
 * drawNumber and lowers it on each animFrame divisible by 10, so a timer of 3 ends after three
 * such frames. Once timer is 0 or below, each projectile is tested against a 32-pixel-wide box
 * beside the boss (x + 20 when enemies[0].active, x - 40 otherwise). Projectiles outside that box,
 * and any projectile while the boss is in type 7, are removed, and each removal calls resetAttack.
 */
public void updateAttack() {
    if (integrityKey1 != Guard.checks[1]) return;
    
    SpriteRenderer.addImageSlot(53, 165, 240, 36, (byte)0, 25);
    
    if (attacking) {
        if (blinking) {
            // Blink: skip every third frame
            if (GameCanvas.animFrame % 3 != 0) {
                // While blinking, the digits are hidden on every third frame.
                drawNumber(timer, 206, 201, stage.animRects, 55, 26);
            }
        } else {
            drawNumber(timer, 206, 201, stage.animRects, 55, 26);
        }
        
        // Decrement timer every 10 frames
        if (GameCanvas.animFrame % 10 == 0) {
            timer--;
        }
    }
    
    if (timer <= 0) {
        // Iterate projectiles backwards for safe removal
        for (int i = effects.size() - 1; i >= 0; i--) {
            int[] projectile = (int[]) effects.elementAt(i);
            
            // Check intersection with the enemy
            if (SpriteRenderer.intersects(
                    enemies[0].posX + (enemies[0].active ? 20 : -40), 
                    enemies[0].posY, 
                    32, 
                    enemies[0].height, 
                    projectile[0], 
                    projectile[1], 
                    projectile[5], 
                    projectile[6])
                && enemies[0].type != 7) {
                
                // A hit counts only when timer is below 2 and the boss is already in type 17. Then
                // the boss is switched with changeAnimation(17), the projectile is removed, the
                // boss loses 5 hp and the exchange ends. In any other case a projectile inside the
                // box stays.
                if (timer < 2 && enemies[0].type == 17) {
                    enemies[0].changeAnimation((byte)17);
                    effects.removeElementAt(i);
                    enemies[0].hp -= 5;
                    resetAttack();
                }
            } else {
                effects.removeElementAt(i);
                resetAttack();
            }
        }
    }
}
/**
 * Queues one source clip of imageId, given as x, y, width and height bytes, on the given layer.
 * The 36 equals Graphics.LEFT | Graphics.BOTTOM, the value drawEffects passes explicitly in the
 * same argument position.
 */
public static void drawSprite(int imageId, int x, int y, byte[] rect, int layer) {
    if (integrityKey4 != Guard.checks[4]) return;
    
    SpriteRenderer.addImageSlotFromBytes(imageId, x, y, rect, 36, (byte)0, layer);
}

// Draws a number digit by digit, from the last digit leftwards
public static void drawNumber(int value, int x, int y, byte[][] rects, int imageId, int layer) {
    if (integrityKey7 != Guard.checks[7]) return;
    
    // Example: 42 drawn at x 206 places digit 2 at 206, then recurses with 4 at 206 minus the
    // width of digit 2's clip minus 10. A value of 0 draws a single 0, since 0 / 10 is not above
    // 0. value must not be negative, because value % 10 indexes rects.
    drawSprite(imageId, x, y, rects[value % 10], layer);
    if (value / 10 > 0) {
        drawNumber(value / 10, x - rects[value % 10][2] - 10, y, rects, imageId, layer);
    }
}

// Counts enemies in the current wave and phase
public void countEnemies() {
    if (integrityKey1 != Guard.checks[1]) return;
    
    activeCount = 0;
    totalCount = 0;
    
    // Both counts are rebuilt from zero on each call. Enemies with variant -1 never count. enemies
    // must be non-null here.
    for (int i = 0; i < enemies.length; i++) {
        if (enemies[i].flag == wave && enemies[i].variant != -1) {
            totalCount++;
            if (enemies[i].variant == phase) {
                activeCount++;
                // A dormant enemy (phase -1) of the current phase wakes when the player's x
                // reaches its extra and the player is within 4 px of it vertically; it gets phase
                // 0 and the camera locks. Example: extra 220 and enemy y 170: a player at x 225
                // and y 173 wakes it, and one at y 176 does not.
                if (player.posX >= enemies[i].extra
                    && enemies[i].phase == -1
                    && Math.abs(player.posY - enemies[i].posY) < 5) {
                    enemies[i].phase = 0;
                    stage.scrollLocked = true;
                }
            }
        }
    }
}

// Updates wave progression
public void updateWave() {
    if (integrityKey2 != Guard.checks[2]) return;
    
    // countEnemies runs first, so activeCount and totalCount describe this frame. It may also wake
    // enemies and lock the camera before the checks below.
    countEnemies();
    
    // The kill, phase and wave checks all sit inside this loop, so each runs once per enemy per
    // call, using the counts from the start of the call.
    for (int i = 0; i < enemies.length; i++) {
        // Mark defeated enemies from current phase
        if (enemies[i].variant != -1
            && enemies[i].flag == wave
            && enemies[i].variant == phase
            && enemies[i].hp <= 0
            && enemies[i].phase == 0) {
            // Moving phase from 0 to 1 marks the enemy as counted, so a dead enemy adds to
            // killCount and defeatedCount only once.
            enemies[i].phase = 1;
            killCount++;
            defeatedCount++;
        }
        
        // Advance to next phase if all enemies in current phase are dead
        if (killCount >= activeCount) {
            // Example: with activeCount 3, the third kill makes killCount 3, which resets it to 0
            // and moves phase on by one.
            killCount = 0;
            phase++;
        }
        
        // Advance to next wave if all enemies of the wave are dead and we're following the player
        if (defeatedCount >= totalCount && stage.scrollLocked) {
            // A wave only ends while the camera lock (scrollLocked) is on, and ending it releases
            // the lock.
            killCount = 0;
            defeatedCount = 0;
            phase = 0;
            wave++;
            stage.scrollLocked = false;
        }
        
        // Keep player within bounds while following
        if (stage.scrollLocked) {
            // While the camera is locked, the player stays between scrollX + 6 and scrollX + 164.
            // With scrollX 300, a player at x 470 is set back to 464 and one at x 303 is moved to
            // 306.
            if (player.posX >= TileMap.scrollX + 165) {
                player.posX = TileMap.scrollX + 164;
            }
            if (player.posX <= TileMap.scrollX + 5) {
                player.posX = TileMap.scrollX + 6;
            }
        }
    }
}

// Updates all enemies
public void updateEnemies() {
    if (integrityKey1 != Guard.checks[1]) return;
    if (enemies != null) {
        for (int i = 0; i < enemies.length; i++) {
            // Dormant enemies (phase -1) stay still. Enemies woken by countEnemies, and those
            // marked 1 by updateWave, keep getting update and then updateBehavior.
            if (enemies[i].phase != -1) {
                enemies[i].update();
                enemies[i].updateBehavior();
            }
        }
    }
}

// Renders all enemies
public void drawEnemies(Graphics g) {
    if (integrityKey4 != Guard.checks[4]) return;
    if (enemies != null) {
        // Unlike updateEnemies, this draws dormant enemies as well, so they can be seen before
        // they wake.
        for (int i = 0; i < enemies.length; i++) {
            enemies[i].render();
        }
    }
}

// Main rendering method
public void render(Graphics g, boolean drawHud) {
    // The work runs in this order: camera translate, map, dialogue checks, HUD, then in state 7
    // the enemies, projectiles, player and pickups, and the screen 109 countdown last.
    // drawEffectsList also moves projectiles through updateEffectsList, so projectile motion
    // happens here during drawing.
    if (integrityKey0 != Guard.checks[0]) return;
    
    // Translate to camera position
    g.translate(-TileMap.scrollX, -TileMap.scrollY);
    
    // Draw the tile map (background, objects, etc.)
    stage.paint(g);
    
    // The dialogue check runs during drawing. When startDialogue fires, it sets the canvas to
    // state 10, so the state 7 block below is skipped in that same call.
    checkDialogueTriggers();
    
    // HUD: player, health bar and upgrade icons
    if (drawHud) {
        player.render();
        
        // Health bar
        drawHealthBar(g, 
            TileMap.scrollX + 4, 
            TileMap.scrollY + 4
        );
        
        // Upgrade icons
        if (Player.upgradeLevel >= 1) {
            // The HUD shows two icons from image 19: a 10x10 clip at y + 31 from upgrade level 1,
            // and a 13x13 clip at y + 19 added from level 2. Both are on layer 502.
            SpriteRenderer.addClippedImageSlot(19, 
                TileMap.scrollX + 95, 
                TileMap.scrollY + 31, 
                13, 0, 10, 10, 36, (byte)0, 502);
        }
        if (Player.upgradeLevel >= 2) {
            SpriteRenderer.addClippedImageSlot(19, 
                TileMap.scrollX + 95, 
                TileMap.scrollY + 19, 
                0, 0, 13, 13, 36, (byte)0, 502);
        }
    }
    
    // Enemies, projectiles, player and pickups are queued only in canvas state 7. In other states
    // the map and HUD are still drawn.
    if (GameCanvas.currentState == 7) {
        drawEnemies(g);
        drawEffectsList();
        player.drawPlayer();
        animateParticles();
    }
    
    // Countdown HUD for screen 109
    if (screen == 109) {
        updateAttack();
    }
}

// Checks if player steps on an exit to change screen
public void checkExits() {
    if (integrityKey0 != Guard.checks[0]) return;
    // Exits work only in canvas state 7 and only when the player's type is not 7. For each exit of
    // levelTable[level], an overlapping player leaves unless a closed gate touches it. On boss
    // screens 109 and 211 the boss must also have no hp left.
    if (GameCanvas.currentState != 7) return;
    if (player.type != 7) {
        // Iterate through possible exits for the current level
        int exitCount = levelTable[level].length / 11;
        for (int i = 0; i < exitCount; i++) {
            if (SpriteRenderer.intersects(
                    player.posX,
                    player.posY,
                    player.width,
                    player.height,
                    levelTable[level][i * 11],     // exit area x
                    levelTable[level][i * 11 + 1], // exit area y
                    levelTable[level][i * 11 + 2], // exit area width
                    levelTable[level][i * 11 + 3]  // exit area height
            )) {
                // Check stage objects for blocking parts (e.g., doors)
                for (int j = 0; j < stage.objects.length; j++) {
                    short[] obj = stage.objects[j];
                    // A kind-3 gate is 33x33 and counts as open only while its [5] is 2. Here [8]
                    // is refreshed to 0 (open) or 1 (closed) before the touch test.
                    if (obj[2] == 3) {
                        if (obj[5] == 2) {
                            obj[8] = 0;
                        } else {
                            obj[8] = 1;
                        }
                        // If player is touching this blocker and it's active, abort exit
                        if (SpriteRenderer.intersects(player.posX, player.posY, player.width, player.height, obj[0], obj[1], 33, 33)
                                && obj[8] != 0) {
                            return;
                        }
                    }
                    if (obj[2] == 4) {
                        // Same for the larger part (86x56), state kept on the previous object
                        if (stage.objects[j - 1][5] == 2) {
                            stage.objects[j - 1][8] = 0;
                        } else {
                            stage.objects[j - 1][8] = 1;
                        }
                        if (SpriteRenderer.intersects(player.posX, player.posY, player.width, player.height, obj[0], obj[1], 86, 56)
                                && stage.objects[j - 1][8] != 0) {
                            return;
                        }
                    }
                }

                // Boss screens 109 / 211: exit only after the boss is defeated
                if (screen == 109 || screen == 211) {
                    // Riding states 37, 34 and 35 keep their state. In any other state the player
                    // is put in state 9 while inside the exit, even when the boss still stands and
                    // no exit happens.
                    if (player.type != 37 && player.type != 34 && player.type != 35) {
                        player.setState((byte) 9);
                    }
                    if (enemies[0].hp <= 0) {
                        // The order here matters: the exit index and the current level go to
                        // savedPos[2] and savedPos[3], the canvas moves to state 15, and then
                        // spawn x and y (values 6 and 7) and the target screen (value 4) are
                        // stored. level itself is not changed here.
                        savedPos[2] = (short) i;
                        savedPos[3] = level;
                        GameCanvas.changeState((byte) 15);
                        savedPos[0] = levelTable[level][i * 11 + 6];
                        savedPos[1] = levelTable[level][i * 11 + 7];
                        screen = levelTable[level][i * 11 + 4];
                    }
                } else {
                    // Normal exit
                    if (player.type != 37 && player.type != 34 && player.type != 35) {
                        player.setState((byte) 9);
                    }
                    // This is the same bookkeeping as the boss case, without the hp condition.
                    // Example: level 0's single exit sets screen to 101 and the spawn to (-20,
                    // 245).
                    savedPos[2] = (short) i;
                    savedPos[3] = level;
                    GameCanvas.changeState((byte) 15);
                    savedPos[0] = levelTable[level][i * 11 + 6];
                    savedPos[1] = levelTable[level][i * 11 + 7];
                    screen = levelTable[level][i * 11 + 4];
                }
            }
        }
    }
}

// Main game update loop
public void updateGame() {
    // Frame order: interactions (updateFrame) first, then waves, enemies, movers, player movement
    // and scroll. Exits come last so they see this frame's final position. TileMap.cameraX is 101
    // when the player is active and 75 otherwise.
    if (integrityKey2 != Guard.checks[2]) return;
    updateFrame();
    updateWave();
    if (player.active) {
        TileMap.cameraX = 101;
    } else {
        TileMap.cameraX = 75;
    }
    updateEnemies();
    if (needsUpdate) {
        stage.updateMovers();
    }
    player.update();
    player.updateAnimation();
    player.updateFlags();
    // The scroll follows the player's horizontal centre, posX + width / 2, and its y unchanged.
    stage.updateScroll(player, player.posX + player.width / 2, player.posY);
    checkExits();
}

// Loads all dialogue strings for the game
public void loadDialogue() {
    if (integrityKey1 != Guard.checks[1]) return; // integrity check
    // Each row is {text, shown flag, speaker tag}. Every flag starts as "0", and startDialogue
    // sets it to "1". saveGame and loadGame store each row's flag in row order.
    // checkDialogueTriggers and loadLevelData address rows by fixed index, up to 48, so inserting
    // or reordering rows changes which text a trigger shows and how an older save is read.
    GameCanvas.gameTexts = new String[][]{{"\u561f\u2026\u2026\u2026\u2026\u561f\u2026\u2026\u2026\u2026", "0", "\u767d"},
            {"\u683c\u96f7\uff1a\u201c\u5b89\u742a\uff0c\u661f\u94bb\u4f7f\u7528\u8fd8\u4e60\u60ef\u5417\uff1f\u5468\u56f4\u8fd9\u4e9b\u5899\u90fd\u662f\u5f88\u8106\u5f31\u7684\uff0c\u7528\u661f\u94bb\u628a\u8fd9\u4e9b\u5899\u5168\u7834\u574f\u6389\u5427\u3002\u201d",
            "0", "\u683c"},
            {"\u65cb\u8f6c\u661f\u94bb\u8fdb\u884c\u653b\u51fb\u53ef\u4ee5\u63091\u62163\u952e\uff0c\u5206\u522b\u662f\u987a\u94bb\u4e0e\u9006\u94bb\u3002\u5f53\u5f00\u59cb\u94bb\u7684\u65f6\u5019\u6709\u65cb\u8f6c\u69fd\uff0c\u65cb\u8f6c\u69fd\u7528\u5b8c\u540e\u5219\u661f\u94bb\u505c\u6b62,\u8fd8\u6709\u661f\u94bb\u4e5f\u53ef\u4ee5\u5f80\u4e0a\u548c\u5f80\u4e0b\u8fdb\u884c\u653b\u51fb\u3002",
            "0", "\u767d"}, {"\u561f\u2026\u2026\u2026\u2026\u561f\u2026\u2026\u2026\u2026", "0", "\u767d"},
            {"\u683c\u96f7\uff1a\u201c\u8fd9\u5c31\u662fZ\u7ec4\u7ec7\u7684\u81ea\u6211\u4fee\u590d\u88c5\u7532\u95f8\u95e8\u5417\uff1f\u4e0d\u6127\u662fZ\u7ec4\u7ec7\u7684\u57fa\u5730\u3002\u201d",
            "0", "\u683c"},
            {"\u5b89\u742a\u4e3d\u5a1c\uff1a\u201c\u90a3\u8fd9\u662f\u4ec0\u4e48\uff1f\u201d", "0", "\u5b89"},
            {"\u683c\u96f7\uff1a\u201c\u5c31\u7b97\u53d7\u5230\u653b\u51fb\u4e5f\u4f1a\u81ea\u6211\u4fee\u590d\u7684\u88c5\u7532\u7cfb\u7edf\u3002\u770b\u6765\u6211\u4eec\u7684\u661f\u94bb\u6682\u65f6\u4e0d\u80fd\u7a81\u7834\u8fd9\u4e2a\u95f8\u95e8\u3002\u53bb\u5468\u56f4\u770b\u770b\u5427\u3002\u201d",
            "0", "\u683c"}, {"\u561f\u2026\u2026\u2026\u2026\u561f\u2026\u2026\u2026\u2026", "0", "\u767d"},
            {"\u683c\u96f7\uff1a\u201c\u6ce8\u610f\u770b\u524d\u65b9\u3002\u662f\u9530\u91d1\u87ba\u4e1d\uff0c\u8fd9\u4e2a\u53ef\u4ee5\u52a0\u5f3a\u661f\u94bb\u7684\u529f\u6548\u3002\u201d",
            "0", "\u683c"},
            {"\u683c\u96f7\uff1a\u201c\u73b0\u5728\u661f\u94bb\u7684\u6027\u80fd\u5f97\u5230\u63d0\u5347\uff0c\u5c31\u53ef\u4ee5\u62e5\u6709\u6bd4\u95f8\u95e8\u66f4\u5feb\u901f\u5ea6\u548c\u529b\u91cf\uff0c\u5c06\u95f8\u95e8\u5728\u81ea\u6211\u4fee\u590d\u4e4b\u524d\u5c06\u5b83\u6467\u6bc1\u5427\u3002\u201d",
            "0", "\u683c"},
            {"\u5f53\u83b7\u5f97\u4e00\u4e2a\u9530\u91d1\u87ba\u4e1d\uff0c\u4eba\u7269\u6761\u65c1\u8fb9\u7684\u87ba\u4e1d\u5219\u4f1a\u589e\u52a0\u4e00\u4e2a\uff0c\u8fd9\u65f6\u661f\u94bb\u7684\u5a01\u529b\u5f97\u5230\u5927\u5e45\u5ea6\u7684\u63d0\u9ad8\u3002\u5728\u661f\u94bb\u65cb\u8f6c\u69fd\u7bad\u5934\u95ea\u4eae\u7684\u65f6\u5019\u518d\u6b21\u63091\u62163\u952e\uff0c\u5219\u661f\u94bb\u4f1a\u7ee7\u7eed\u65cb\u8f6c\u5e76\u4e14\u5a01\u529b\u66f4\u5927\u3002",
            "0", "\u767d"},
            {"\u683c\u96f7\uff1a\u201c\u5982\u679c\u5fd8\u8bb0\u4e86\u64cd\u4f5c\u65b9\u6cd5\u53ef\u4ee5\u67e5\u770b\u83dc\u5355\u7684\u5e2e\u52a9\u9009\u9879\u3002\u201d",
            "0", "\u683c"}, {"\u561f\u2026\u2026\u2026\u2026\u561f\u2026\u2026\u2026\u2026", "0", "\u767d"},
            {"\u683c\u96f7\uff1a\u201c\u8fd9\u91cc\u770b\u6765\u5df2\u7ecf\u88abZ\u7ec4\u7ec7\u5f7b\u5e95\u76d1\u7ba1\u4e86\uff0c\u91cc\u9762\u6709\u4ed6\u4eec\u7684\u5c0f\u578b\u673a\u5668\u4eba\uff0c\u5b89\u742a\u4f60\u8981\u7ecf\u5e38\u8f6c\u52a8\u4f60\u7684\u661f\u94bb\uff0c\u4fdd\u8bc1\u81ea\u5df1\u7684\u5b89\u5168\u3002\u5982\u679c\u4e0d\u5c0f\u5fc3\u53d7\u5230\u4f24\u5bb3\u53ef\u4ee5\u7528\u80fd\u91cf\u5757\u8fdb\u884c\u6cbb\u7597\u3002\u201d",
            "0", "\u683c"}, {"\u561f\u2026\u2026\u2026\u2026\u561f\u2026\u2026\u2026\u2026", "0", "\u767d"},
            {"\u683c\u96f7\uff1a\u201c\u524d\u65b9\u7684\u77f3\u5757\u770b\u6765\u7528\u4e86\u6211\u4eec\u7684\u878d\u5408\u5242\uff0c\u5373\u4f7f\u6211\u4eec\u661f\u94bb\u63d0\u5347\u4e86\u6027\u80fd\uff0c\u4f46\u770b\u6765\u8fd8\u662f\u7834\u574f\u4e0d\u4e86\u7684\u3002\u5b89\u742a\uff0c\u4f60\u8d70\u5176\u4ed6\u8def\u7ebf\u6bd4\u8f83\u597d\u3002\u201d",
            "0", "\u683c"}, {"\u561f\u2026\u2026\u2026\u2026\u561f\u2026\u2026\u2026\u2026", "0", "\u767d"},
            {"\u683c\u96f7\uff1a\u201c\u5b89\u742a\uff0c\u8fd9\u91cc\u597d\u8c61\u6709\u4e00\u4e9b\u5347\u964d\u8bbe\u65bd\uff0c\u524d\u65b9\u8fd9\u4e2a\u624b\u81c2\u5347\u964d\u5668\uff0c\u5f80\u63d2\u5ea7\u91cc\u63d2\u5165\u65cb\u8f6c\u7684\u661f\u94bb\u5c31\u53ef\u4ee5\u6293\u5230\u4ed6\u7684\u5347\u964d\u81c2\u8fdb\u884c\u79fb\u52a8\u4e86\u3002\u201d",
            "0", "\u683c"},
            {"\u5c06\u65cb\u8f6c\u7684\u661f\u94bb\u653e\u5165\u5347\u964d\u5668\u4e2d\uff0c\u7136\u540e\u6309\u65b9\u5411\u952e\u7684\u5de6\u53f3\u6309\u952e\u5c31\u53ef\u4ee5\u5207\u6362\u4eba\u7269\u5728\u5347\u964d\u5668\u5de6\u53f3\u4e24\u8fb9\u4f4d\u7f6e\u3002",
            "0", "\u767d"}, {"\u561f\u2026\u2026\u2026\u2026\u561f\u2026\u2026\u2026\u2026", "0", "\u767d"},
            {"\u683c\u96f7\uff1a\u201c\u5fae\u6ce2\u63a2\u6d4b\u5668\u611f\u5e94\u5230\u8fd9\u9644\u8fd1\u6709\u51fa\u53e3\uff0c\u7834\u574f\u95f8\u95e8\u901a\u8fc7\u8fd9\u91cc\u3002\u201d",
            "0", "\u683c"},
            {"\u5b89\u742a\u4e3d\u5a1c\uff1a\u201c\u8fd9\u4e2a\u95f8\u95e8\u81ea\u6211\u4fee\u590d\u80fd\u529b\u597d\u5f3a\uff0c\u6211\u6839\u672c\u65e0\u6cd5\u7834\u574f\u3002\u201d",
            "0", "\u5b89"},
            {"\u683c\u96f7\uff1a\u201c\u770b\u6765\u6211\u4eec\u7684\u661f\u94bb\u6027\u80fd\u4ecd\u7136\u4e0d\u591f\u5f3a\u5927\uff0c\u5b89\u742a\uff0c\u5728\u9644\u8fd1\u5bfb\u627e\u9530\u91d1\u9f7f\u8f6e\u3002\u201d",
            "0", "\u683c"}, {"\u561f\u2026\u2026\u2026\u2026\u561f\u2026\u2026\u2026\u2026", "0", "\u767d"},
            {"\u683c\u96f7\uff1a\u201c\u8fd9\u91cc\u662f\u68c9\u82b1\u94bb\u5757\uff0c\u5728\u8fd9\u4e2a\u94bb\u5757\u4e0a\u8ba9\u661f\u94bb\u65cb\u8f6c\uff0c\u8fd9\u6837\u5c31\u53ef\u4ee5\u4ea7\u751f\u53cd\u4f5c\u7528\u529b\uff0c\u53ef\u4ee5\u5f80\u540e\u8df3\u8dc3\u3002\u7528\u8fd9\u4e2a\u529b\u53ef\u4ee5\u8fbe\u5230\u666e\u901a\u8df3\u8dc3\u65e0\u6cd5\u8fbe\u5230\u7684\u5730\u65b9\u3002\u661f\u94bb\u7684\u6027\u80fd\u8d8a\u5f3a\u53cd\u4f5c\u7528\u529b\u5c31\u8d8a\u6253\uff0c\u8fd9\u6837\u8df3\u7684\u4f1a\u66f4\u8fdc\u3002\u201d",
            "0", "\u683c"},
            {"\u94bb\u5934\u65cb\u8f6c\u4e4b\u540e\u8df3\u5230\u68c9\u82b1\u94bb\u5757\uff0c\u65b9\u5411\u952e\u5de6\u53f3\u53ef\u4ee5\u5207\u6362\u4eba\u7269\u5728\u68c9\u82b1\u94bb\u5757\u7684\u5de6\u53f3\u65b9\u5411\uff0c\u4e4b\u540e\u6309\u4e0a\u5c31\u53ef\u4ee5\u8fdb\u884c\u8f83\u5927\u5e45\u5ea6\u7684\u8df3\u8dc3\u3002",
            "0", "\u767d"}, {"\u561f\u2026\u2026\u2026\u2026\u561f\u2026\u2026\u2026\u2026", "0", "\u767d"},
            {"\u683c\u96f7\uff1a\u201c\u88c5\u5907\u8fd9\u4e2a\u9530\u91d1\u9f7f\u8f6e\u5c06\u53ef\u4ee5\u628a\u661f\u94bb\u7684\u6027\u80fd\u63d0\u9ad8\u5230\u53ca\u81f3\u3002\u8fd9\u6837\u53ef\u4ee5\u8ba9\u661f\u94bb\u51fa\u73b0\u6025\u901f\u65cb\u8f6c\u3002\u5c31\u7b97\u518d\u575a\u786c\u7684\u95f8\u95e8\u90fd\u53ef\u4ee5\u7834\u574f\u6389\u3002\u8ba9Z\u7ec4\u7ec7\u77e5\u9053\u6211\u4eec\u7684\u5389\u5bb3\u5427\uff01\u201d",
            "0", "\u683c"}, {"\u561f\u2026\u2026\u2026\u2026\u561f\u2026\u2026\u2026\u2026", "0", "\u767d"},
            {"\u683c\u96f7\uff1a\u201c\u6211\u68c0\u6d4b\u5230\u878d\u5408\u5242\u5c31\u5728\u8fd9\u623f\u5c4b\u5185\uff0c\u4f46\u662f\u597d\u8c61\u6709\u8d85\u7ea7\u673a\u5668\u4eba\u770b\u5b88\u3002\u5b89\u742a\uff0c\u6ce8\u610f\u4e86\uff0c\u8fd9\u4e2a\u673a\u5668\u4eba\u5168\u8eab\u90fd\u6d82\u62b9\u4e86\u6211\u4eec\u7684\u5408\u91d1\u878d\u5408\u5242\uff0c\u6240\u4ee5\u7528\u5149\u94bb\u5934\u662f\u94bb\u4e0d\u5f00\u7684\u3002\u8d85\u7ea7\u673a\u5668\u4eba\u4f1a\u53d1\u5c04\u7535\u5b50\u5bfc\u5f39\uff0c\u661f\u94bb\u53ef\u4ee5\u5c06\u5bfc\u5f39\u53cd\u5f39\u56de\u53bb\uff0c\u5bfc\u5f39\u6709\u4e00\u5b9a\u7684\u7206\u70b8\u65f6\u65f6\u95f4\u5230\u4e86\u5982\u679c\u5728\u673a\u5668\u4eba\u8eab\u4e0a\u7206\u70b8,\u673a\u5668\u4eba\u5219\u5c06\u4f1a\u53d7\u5230\u4f24\u5bb3\u3002\u5b89\u742a\uff0c\u5c0f\u5fc3\u4e0d\u8981\u8ba9\u5bfc\u5f39\u70b8\u5230\u81ea\u5df1\uff01\u201d\u201d",
            "0", "\u767d"},
            {"\u5b89\u742a\u4e3d\u5a1c\uff1a\u201c\u660e\u767d\u4e86\uff0c\u8fd9\u4e2a\u592a\u7b80\u5355\uff0c\u770b\u6211\u600e\u4e48\u6253\u8d25\u8fd9\u4e2a\u5927\u5bb6\u4f19\u5427",
            "0", "\u5b89"},
            {"\u683c\u96f7\uff1a\u201c\u5bf9\u4e86\uff0c\u8fd8\u6709\u4e00\u70b9\u5f88\u91cd\u8981\uff0c\u7535\u5b50\u5bfc\u5f39\u5f88\u4e0d\u7a33\u5b9a\uff0c\u5c3d\u91cf\u4e0d\u8981\u8ba9\u7535\u5b50\u5bfc\u5f39\u505c\u5728\u81ea\u5df1\u8eab\u8fb9\u7684\u65f6\u5019\u592a\u957f\uff0c\u90a3\u4f1a\u5f88\u5371\u9669\u7684\uff01",
            "0", "\u683c"},
            {"\u673a\u5668\u4eba\u53d1\u5c04\u70b8\u5f39\u4e4b\u524d\uff0c\u5c4f\u5e55\u4f1a\u663e\u793a\u51fa\u70b8\u5f39\u7684\u989c\u8272\uff0c\u8fd9\u65f6\u5019\u9700\u8981\u6b63\u94bb\u4e0e\u53cd\u94bb\u6765\u5bf9\u51c6\u70b8\u5f39\uff0c\u5f53\u661f\u94bb\u9876\u5230\u70b8\u5f39\u540e\uff0c\u9700\u8981\u6309\u4e4b\u524d\u661f\u94bb\u7684\u53cd\u65b9\u5411\u6309\u952e\u5c06\u70b8\u5f39\u5f39\u51fa\uff0c\u5c4f\u5e55\u4f1a\u5012\u8ba1\u65f6\u65f6\u95f4\uff0c\u65f6\u95f4\u4e00\u5230\u70b8\u5f39\u4fbf\u4f1a\u7206\u70b8\u3002",
            "0", "\u767d"}, {"\u561f\u2026\u2026\u2026\u2026\u561f\u2026\u2026\u2026\u2026", "0", "\u767d"},
            {"\u683c\u96f7\uff1a\u201c\u8fd9\u91cc\u770b\u6765\u662f\u7279\u6b8a\u7684\u9636\u68af\uff0c\u4f1a\u4e0d\u505c\u7684\u9690\u5f62\uff0c\u8981\u8d81\u4ed6\u6ca1\u9690\u5f62\u4e4b\u524d\u8df3\u8fc7\u53bb\u3002\u201d",
            "0", "\u683c"}, {"\u561f\u2026\u2026\u2026\u2026\u561f\u2026\u2026\u2026\u2026", "0", "\u767d"},
            {"\u683c\u96f7\uff1a\u201c\u4e0d\u6127\u4e3aZ\u7ec4\u7ec7\uff0c\u9632\u8303\u771f\u662f\u4e25\u5bc6\uff0c\u8fd9\u4e2a\u87ba\u65cb\u901a\u9053\u666e\u901a\u60c5\u51b5\u4e0b\u662f\u901a\u884c\u4e0d\u4e86\u7684\u3002\u5b89\u742a\uff0c\u4f60\u9700\u8981\u901a\u8fc7\u63a7\u5236\u94bb\u5934\u7684\u6b63\u53cd\u8f6c\u901a\u8fc7\u5bf9\u5c31\u7ea2\u8272\u548c\u84dd\u8272\u7684\u87ba\u65cb\u901a\u9053\u3002\u201d",
            "0", "\u683c"}, {"\u561f\u2026\u2026\u2026\u2026\u561f\u2026\u2026\u2026\u2026", "0", "\u767d"},
            {"\u683c\u96f7\uff1a\u201c\u7cdf\u7cd5\uff0c\u770b\u6765Z\u7ec4\u7ec7\u5df2\u7ecf\u53d1\u73b0\u4e86\u6211\u4eec\uff0c\u5c45\u7136\u5728\u8fd9\u91cc\u653e\u7f6e\u4e86\u864e\u578b\u5766\u514b\uff0c\u5b89\u742a\uff0c\u4f60\u8981\u7279\u522b\u5c0f\u5fc3\u3002\u201d",
            "0", "\u683c"},
            {"\u5b89\u742a\u4e3d\u5a1c\uff1a\u201c\u770b\u6765\u8fd9\u4e2a\u5766\u514b\u4e5f\u6d82\u62b9\u4e86\u5408\u91d1\u878d\u5408\u5242\uff01\u201d",
            "0", "\u5b89"},
            {"\u683c\u96f7\uff1a\u201c\u662f\u7684\uff0c\u76f4\u63a5\u7528\u661f\u94bb\u53bb\u94bb\u662f\u4f24\u5bb3\u4e0d\u4e86\u4ed6\u7684\u3002\u63a2\u6d4b\u5668\u8868\u660e\u5b83\u7684\u5f31\u70b9\u662f\u4e2d\u95f4\u53d1\u5bfc\u5f39\u7684\u5730\u65b9\uff0c\u7528\u661f\u94bb\u5bf9\u51c6\u90a3\u91cc\u653b\u51fb\uff0c\u4f46\u662f\u8981\u5c0f\u5fc3\u4ed6\u53d1\u5c04\u7684\u5b50\u5f39\uff0c\u8fd9\u4e2a\u94bb\u5934\u662f\u65e0\u6cd5\u53bb\u62b5\u6321\u7684\u3002\u201d",
            "0", "\u683c"},
            {"\u5b89\u742a\u4e3d\u5a1c\uff1a\u201c\u6211\u4f1a\u5c0f\u5fc3\u7684\uff0c\u653e\u5fc3\u5427\uff01\u201d",
            "0", "\u5b89"},
            {"\u864e\u578b\u5766\u514b\u4f1a\u4e0d\u65ad\u7684\u53d1\u5c04\u5b50\u5f39\u6216\u51b2\u649e\u4ed6\u7684\u654c\u4eba\uff0c\u53ea\u6709\u5c06\u661f\u94bb\u5bf9\u51c6\u5bfc\u5f39\u53e3\uff0c\u624d\u4f1a\u4f7f\u864e\u578b\u5766\u514b\u906d\u53d7\u4f24\u5bb3\u3002",
            "0", "\u767d"},
            {"\u5b89\u742a\u4e3d\u5a1c\uff1a\u201c\u8fd9\u662f\u6211\u4eec\u5bb6\u65cf\u7684\u878d\u5408\u5242\uff0c\u7ec8\u4e8e\u7269\u5f52\u539f\u4e3b\u4e86\u3002\u201d",
            "0", "\u5b89"},
            {"\u683c\u96f7\uff1a\u201c\u5931\u53bb\u4e86\u878d\u5408\u5242\uff0cZ\u7ec4\u7ec7\u5c06\u518d\u5236\u9020\u4e0d\u4e86\u5408\u91d1\u578b\u673a\u5668\u4eba\u3002\u4efb\u52a1\u5b8c\u6210\u7684\u975e\u5e38\u6f02\u4eae\uff0c\u5b89\u742a\u8d76\u7d27\u64a4\u79bb\uff0c\u6211\u5df2\u7ecf\u5728\u535a\u7269\u9986\u5468\u56f4\u653e\u7f6e\u4e86\u70b8\u5f39\uff0cZ\u7ec4\u7ec7\u7684\u57fa\u5730\u5373\u5c06\u88ab\u6467\u6bc1\u3002\u201d",
            "0", "\u683c"}, {"\u561f\u2026\u2026\u2026\u2026\u561f\u2026\u2026\u2026\u2026", "0", "\u767d"},
            {"\u683c\u96f7\uff1a\u201c\u8fd9\u4e2a\u94c1\u677f\u95f8\u95e8\u4e0d\u80fd\u5f3a\u884c\u7834\u574f\uff0c\u4e0d\u7136\u8b66\u62a5\u4f1a\u54cd\u3002\u201d",
            "0", "\u683c"},
            {"\u5b89\u742a\u4e3d\u5a1c\uff1a\u201c\u90a3\u6211\u5e94\u8be5\u600e\u4e48\u505a\uff1f\u201d", "0",
            "\u5b89"},
            {"\u683c\u96f7\uff1a\u201c\u95f8\u95e8\u9644\u8fd1\u4e00\u5b9a\u4f1a\u6709\u4e00\u4e2a\u673a\u68b0\u5939\uff0c\u5c06\u661f\u94bb\u653e\u8fdb\u5165\uff0c\u7136\u540e\u53cd\u65cb\u8f6c\u6216\u6b63\u65cb\u8f6c\u4fbf\u53ef\u5c06\u95f8\u95e8\u5347\u8d77\u6216\u653e\u4e0b\u3002\u201d",
            "0", "\u683c"}};
}
/**
 * render calls this each time it runs. For the current screen, each trigger has a condition: an
 * area the player overlaps, an upgrade level, the player's type or the boss's state. While the
 * condition holds, subState picks the text, and startDialogue runs only if that text's flag is
 * "0". Because startDialogue flips the flag, each text shows once per save. The final case of each
 * sequence sets subState to 0 and returns the canvas to state 7, and all triggers on one screen
 * share subState.
 */
public void checkDialogueTriggers() {
    if (integrityKey1 != Guard.checks[1]) return;
    
    switch (screen) {
        // Screen 100's sequence starts at subState 1. While subState is 0, nothing in this case
        // starts a dialogue.
        case 100:
            switch (subState) {
                case 1:
                    if (GameCanvas.gameTexts[0][1].equals("0")) {
                        startDialogue(0);
                    }
                    break;
                case 2:
                    if (GameCanvas.gameTexts[1][1].equals("0")) {
                        startDialogue(1);
                    }
                    break;
                case 3:
                    if (GameCanvas.gameTexts[2][1].equals("0")) {
                        startDialogue(2);
                    }
                    break;
                case 4:
                    subState = 0;
                    GameCanvas.changeState((byte)7);
                    break;
            }
            break;
            
        // Screen 102 has three triggers: the area at (160, 318) before the first upgrade and
        // outside types 5, 6, 26, 16, 22 and 23; the area at (285, 198), which starts only in
        // types 9, 10, 15, 0 or 1; and, anywhere, once upgrade level 1 is reached outside type 13.
        case 102:
            // Trigger for upgrade level 0
            if (SpriteRenderer.intersects(player.posX, player.posY, player.width, player.height, 160, 318, 24, 70)
                && player.type != 5 && player.type != 6 && player.type != 26
                && player.type != 16 && player.type != 22 && player.type != 23
                && Player.upgradeLevel == 0) {
                switch (subState) {
                    case 0:
                        if (GameCanvas.gameTexts[3][1].equals("0")) {
                            startDialogue(3);
                        }
                        break;
                    case 1:
                        if (GameCanvas.gameTexts[4][1].equals("0")) {
                            startDialogue(4);
                        }
                        break;
                    case 2:
                        if (GameCanvas.gameTexts[5][1].equals("0")) {
                            startDialogue(5);
                        }
                        break;
                    case 3:
                        if (GameCanvas.gameTexts[6][1].equals("0")) {
                            startDialogue(6);
                        }
                        break;
                    case 4:
                        subState = 0;
                        GameCanvas.changeState((byte)7);
                        break;
                }
            }
            if (SpriteRenderer.intersects(player.posX, player.posY, player.width, player.height, 285, 198, 50, 100)) {
                switch (subState) {
                    case 0:
                        if ((player.type == 9 || player.type == 10 || player.type == 15
                                || player.type == 0 || player.type == 1)
                                && GameCanvas.gameTexts[7][1].equals("0")) {
                            startDialogue(7);
                        }
                        break;
                    case 1:
                        if (GameCanvas.gameTexts[8][1].equals("0")) {
                            startDialogue(8);
                        }
                        break;
                    case 2:
                        subState = 0;
                        GameCanvas.changeState((byte)7);
                        break;
                }
            }
            // Trigger for upgrade level 1
            if (Player.upgradeLevel == 1 && player.type != 13) {
                switch (subState) {
                    case 0:
                        if ((player.type == 9 || player.type == 10 || player.type == 15
                                || player.type == 0 || player.type == 1)
                                && GameCanvas.gameTexts[9][1].equals("0")) {
                            startDialogue(9);
                        }
                        break;
                    case 1:
                        if (GameCanvas.gameTexts[10][1].equals("0")) {
                            startDialogue(10);
                        }
                        break;
                    case 2:
                        if (GameCanvas.gameTexts[11][1].equals("0")) {
                            startDialogue(11);
                        }
                        break;
                    case 3:
                        subState = 0;
                        GameCanvas.changeState((byte)7);
                        break;
                }
            }
            break;
            
        case 103:
            if (SpriteRenderer.intersects(player.posX, player.posY, player.width, player.height, 440, 610, 24, 80)) {
                switch (subState) {
                    case 0:
                        if (GameCanvas.gameTexts[12][1].equals("0")) {
                            startDialogue(12);
                        }
                        break;
                    case 1:
                        if (GameCanvas.gameTexts[13][1].equals("0")) {
                            startDialogue(13);
                        }
                        break;
                    case 2:
                        subState = 0;
                        GameCanvas.changeState((byte)7);
                        break;
                }
            }
            if (SpriteRenderer.intersects(player.posX, player.posY, player.width, player.height, 650, 468, 24, 100)) {
                switch (subState) {
                    case 0:
                        if (GameCanvas.gameTexts[14][1].equals("0")) {
                            startDialogue(14);
                        }
                        break;
                    case 1:
                        if (GameCanvas.gameTexts[15][1].equals("0")) {
                            startDialogue(15);
                        }
                        break;
                    case 2:
                        subState = 0;
                        GameCanvas.changeState((byte)7);
                        break;
                }
            }
            break;
            
        case 104:
            if (SpriteRenderer.intersects(player.posX, player.posY, player.width, player.height, 415, 320, 24, 180)) {
                switch (subState) {
                    case 0:
                        if (GameCanvas.gameTexts[16][1].equals("0")) {
                            startDialogue(16);
                        }
                        break;
                    case 1:
                        if (GameCanvas.gameTexts[17][1].equals("0")) {
                            startDialogue(17);
                        }
                        break;
                    case 2:
                        if (GameCanvas.gameTexts[18][1].equals("0")) {
                            startDialogue(18);
                        }
                        break;
                    case 3:
                        subState = 0;
                        GameCanvas.changeState((byte)7);
                        break;
                }
            }
            break;
            
        // The first sequence here starts at case 1. updatePlatforms sets subState to 1 on this
        // screen when the player stops drilling a kind-6 block that still has hp, so these texts
        // follow such an attempt while the player is inside the (280, 200) area below level 2.
        case 105:
            // Trigger for upgrade level <2
            if (SpriteRenderer.intersects(player.posX, player.posY, player.width, player.height, 280, 200, 24, 130)
                && Player.upgradeLevel < 2) {
                switch (subState) {
                    case 1:
                        if (GameCanvas.gameTexts[19][1].equals("0")) {
                            startDialogue(19);
                        }
                        break;
                    case 2:
                        if (GameCanvas.gameTexts[20][1].equals("0")) {
                            startDialogue(20);
                        }
                        break;
                    case 3:
                        if (GameCanvas.gameTexts[21][1].equals("0")) {
                            startDialogue(21);
                        }
                        break;
                    case 4:
                        if (GameCanvas.gameTexts[22][1].equals("0")) {
                            startDialogue(22);
                        }
                        break;
                    case 5:
                        subState = 0;
                        GameCanvas.changeState((byte)7);
                        break;
                }
            }
            if (SpriteRenderer.intersects(player.posX, player.posY, player.width, player.height, 305, 317, 24, 80)) {
                switch (subState) {
                    case 0:
                        if (GameCanvas.gameTexts[23][1].equals("0")) {
                            startDialogue(23);
                        }
                        break;
                    case 1:
                        if (GameCanvas.gameTexts[24][1].equals("0")) {
                            startDialogue(24);
                        }
                        break;
                    case 2:
                        if (GameCanvas.gameTexts[25][1].equals("0")) {
                            startDialogue(25);
                        }
                        break;
                    case 3:
                        subState = 0;
                        GameCanvas.changeState((byte)7);
                        break;
                }
            }
            break;
            
        // The second area reuses texts 23 to 25, the same texts as screen 105's second area.
        // Whichever screen shows them first marks them, so they appear only once between the two
        // screens.
        case 106:
            if (Player.upgradeLevel == 2 && player.type != 13) {
                switch (subState) {
                    case 0:
                        if (GameCanvas.gameTexts[26][1].equals("0")) {
                            startDialogue(26);
                        }
                        break;
                    case 1:
                        if (GameCanvas.gameTexts[27][1].equals("0")) {
                            startDialogue(27);
                        }
                        break;
                    case 2:
                        subState = 0;
                        GameCanvas.changeState((byte)7);
                        break;
                }
            }
            if (SpriteRenderer.intersects(player.posX, player.posY, player.width, player.height, 458, 314, 48, 110)
                && (player.type == 9 || player.type == 10)) {
                switch (subState) {
                    case 0:
                        if (GameCanvas.gameTexts[23][1].equals("0")) {
                            startDialogue(23);
                        }
                        break;
                    case 1:
                        if (GameCanvas.gameTexts[24][1].equals("0")) {
                            startDialogue(24);
                        }
                        break;
                    case 2:
                        if (GameCanvas.gameTexts[25][1].equals("0")) {
                            startDialogue(25);
                        }
                        break;
                    case 3:
                        subState = 0;
                        GameCanvas.changeState((byte)7);
                        break;
                }
            }
            break;
            
        // This sequence needs the boss in state 3 and awake (phase not -1).
        case 109:
            if (enemies[0].state == 3 && enemies[0].phase != -1) {
                switch (subState) {
                    case 0:
                        if (GameCanvas.gameTexts[28][1].equals("0")) {
                            startDialogue(28);
                        }
                        break;
                    case 1:
                        if (GameCanvas.gameTexts[29][1].equals("0")) {
                            startDialogue(29);
                        }
                        break;
                    case 2:
                        if (GameCanvas.gameTexts[30][1].equals("0")) {
                            startDialogue(30);
                        }
                        break;
                    case 3:
                        if (GameCanvas.gameTexts[31][1].equals("0")) {
                            startDialogue(31);
                        }
                        break;
                    case 4:
                        if (GameCanvas.gameTexts[32][1].equals("0")) {
                            startDialogue(32);
                        }
                        break;
                    case 5:
                        subState = 0;
                        GameCanvas.changeState((byte)7);
                        break;
                }
            }
            break;
            
        case 110:
            // Texts 45 to 48 run while the player overlaps the 24x148 strip at (100, 220).
            if (SpriteRenderer.intersects(player.posX, player.posY, player.width, player.height, 100, 220, 24, 148)) {
                switch (subState) {
                    case 0:
                        if (GameCanvas.gameTexts[45][1].equals("0")) {
                            startDialogue(45);
                        }
                        break;
                    case 1:
                        if (GameCanvas.gameTexts[46][1].equals("0")) {
                            startDialogue(46);
                        }
                        break;
                    case 2:
                        if (GameCanvas.gameTexts[47][1].equals("0")) {
                            startDialogue(47);
                        }
                        break;
                    case 3:
                        if (GameCanvas.gameTexts[48][1].equals("0")) {
                            startDialogue(48);
                        }
                        break;
                    case 4:
                        subState = 0;
                        GameCanvas.changeState((byte)7);
                        break;
                }
            }
            break;
            
        case 202:
            // The first area also needs the player facing active and in type 9, 10, 0 or 1. Text
            // 35 of the second area is marked shown by loadLevelData when screen 203 loads, so
            // after that, case 0 of the second sequence no longer starts a dialogue.
            if (SpriteRenderer.intersects(player.posX, player.posY, player.width, player.height, 530, 174, 24, 148)
                && player.active
                && (player.type == 9 || player.type == 10 || player.type == 0 || player.type == 1)) {
                switch (subState) {
                    case 0:
                        if (GameCanvas.gameTexts[33][1].equals("0")) {
                            startDialogue(33);
                        }
                        break;
                    case 1:
                        if (GameCanvas.gameTexts[34][1].equals("0")) {
                            startDialogue(34);
                        }
                        break;
                    case 2:
                        subState = 0;
                        GameCanvas.changeState((byte)7);
                        break;
                }
            }
            if (SpriteRenderer.intersects(player.posX, player.posY, player.width, player.height, 440, 270, 24, 70)) {
                switch (subState) {
                    case 0:
                        if (GameCanvas.gameTexts[35][1].equals("0")) {
                            startDialogue(35);
                        }
                        break;
                    case 1:
                        if (GameCanvas.gameTexts[36][1].equals("0")) {
                            startDialogue(36);
                        }
                        break;
                    case 2:
                        subState = 0;
                        GameCanvas.changeState((byte)7);
                        break;
                }
            }
            break;
            
        case 211:
            // The first sequence runs while the player is within 39 px of the boss horizontally.
            // The second runs once the boss has no hp left and its phase is -2.
            if (Math.abs(player.posX - enemies[0].posX) < 40) {
                switch (subState) {
                    case 0:
                        if (GameCanvas.gameTexts[37][1].equals("0")) {
                            startDialogue(37);
                        }
                        break;
                    case 1:
                        if (GameCanvas.gameTexts[38][1].equals("0")) {
                            startDialogue(38);
                        }
                        break;
                    case 2:
                        if (GameCanvas.gameTexts[39][1].equals("0")) {
                            startDialogue(39);
                        }
                        break;
                    case 3:
                        if (GameCanvas.gameTexts[40][1].equals("0")) {
                            startDialogue(40);
                        }
                        break;
                    case 4:
                        if (GameCanvas.gameTexts[41][1].equals("0")) {
                            startDialogue(41);
                        }
                        break;
                    case 5:
                        if (GameCanvas.gameTexts[42][1].equals("0")) {
                            startDialogue(42);
                        }
                        break;
                    case 6:
                        subState = 0;
                        GameCanvas.changeState((byte)7);
                        break;
                }
            }
            if (enemies[0].hp <= 0 && enemies[0].phase == -2) {
                switch (subState) {
                    case 0:
                        if (GameCanvas.gameTexts[43][1].equals("0")) {
                            startDialogue(43);
                        }
                        break;
                    case 1:
                        if (GameCanvas.gameTexts[44][1].equals("0")) {
                            startDialogue(44);
                        }
                        break;
                    case 2:
                        subState = 0;
                        GameCanvas.changeState((byte)7);
                        break;
                }
            }
            break;
    }
}
/**
 * Switches the canvas to state 10 with menu index 0 and text textIndex. It sets the text's flag to
 * "1" at once, so the trigger that called it does not start the same text again on later frames.
 */
public void startDialogue(int textIndex) {
    if (integrityKey7 != Guard.checks[7]) return;
    
    GameCanvas.menuIndex = 0;
    GameCanvas.currentState = 10;  // dialogue state
    GameCanvas.currentTextId = (byte)textIndex;
    // Mark the text as shown
    GameCanvas.gameTexts[GameCanvas.currentTextId][1] = "1";
}
/**
 * updateFrame calls this. For every enemy it applies contact damage and then scans all
 * projectiles; because the scan is nested in the enemy loop, it repeats once per enemy. A
 * projectile touching the player, unless the player is in type 7, costs enemies[i].damage, the
 * damage of the enemy the loop is on. The last block lets the boss catch and hold a kind-51
 * missile that comes back while holding is set.
 */
private void updateCollisions() {
    if (integrityKey7 != Guard.checks[7]) return;
    
    for (int i = 0; i < enemies.length; i++) {
        // Contact damage from enemy bodies
        if (SpriteRenderer.intersects(player.posX, player.posY,
                player.width, player.height,
                enemies[i].posX, enemies[i].posY,
                enemies[i].width, enemies[i].height)
            && enemies[i].type != 17
            && enemies[i].type != 7
            && player.type != 7) {
            // Enemies in type 17 or 7 deal no contact damage, and a player in type 7 takes none.
            player.takeDamage(enemies[i].damage);
        }
        
        // Projectiles hitting the player
        for (int j = effects.size() - 1; j >= 0; j--) {
            int[] projectile = (int[]) effects.elementAt(j);
            if (SpriteRenderer.intersects(player.posX, player.posY,
                    player.width, player.height,
                    projectile[0], projectile[1],
                    projectile[5], projectile[6])) {
                // All three branches below treat a hit the same way: the player takes damage, the
                // projectile is removed and resetAttack ends the exchange.
                if (player.type != 7) {
                    if (projectile[2] != 51) {
                        player.takeDamage(enemies[i].damage);
                        effects.removeElementAt(j);
                        resetAttack();
                    } else if (projectile[2] == 51 && !player.drilling) {
                        player.takeDamage(enemies[i].damage);
                        resetAttack();
                        effects.removeElementAt(j);
                    } else {
                        player.takeDamage(enemies[i].damage);
                        resetAttack();
                        effects.removeElementAt(j);
                    }
                }
            }
            
            // Missile (type 51) pushed back onto the boss
            if (projectile[2] == 51 && holding
                && SpriteRenderer.intersects(
                        enemies[0].posX + (enemies[0].active ? 20 : -40),
                        enemies[0].posY - 16, 20, 30,
                        projectile[0], projectile[1], 5, 5)
                && enemies[0].type != 7 && enemies[0].type != 5) {
                // With timer below 2 and the boss not yet in type 17, the missile explodes on the
                // boss: it loses 5 hp and the exchange ends. With timer above 4 the boss holds the
                // missile. At timer 2 to 4 the hold ends.
                if (timer < 2 && enemies[0].type != 17) {
                    // Explodes on the boss
                    enemies[0].changeAnimation((byte)17);
                    effects.removeElementAt(j);
                    enemies[i].hp -= 5;
                    resetAttack();
                } else if (timer > 4) {
                    // Boss holds the missile for a random time
                    if (holdCounter > randomInt(60)) {
                        // randomInt(60) is drawn fresh each frame (0 to 60), so a long hold is
                        // more likely to end, and it always ends once holdCounter passes 60.
                        // holdCounter therefore stays within 0 to 61.
                        holdCounter = 0;
                        blinking = false;
                        holding = false;
                    } else {
                        holdCounter++;
                        if (holdCounter >= 50) blinking = true;
                    }
                    // While held, the missile's x is pinned to the boss: x + 10 when it faces
                    // active, x - 30 otherwise. holdCounter is 0 at this point only on the frame a
                    // hold ends, so effect 8 appears at the boss once, at that moment.
                    projectile[0] = enemies[0].posX + (enemies[0].active ? 10 : -30);
                    if (holdCounter == 0) {
                        addEffect(enemies[0].posX + (enemies[0].active ? 20 : 35),
                                enemies[0].posY - 5, 8,
                                enemies[0].active ? 0 : 1, 30);
                    }
                } else {
                    holding = false;
                }
            }
        }
    }
}
/**
 * updateFrame calls this. For each enemy it first draws a status bar (state 2 always, state 3 once
 * awake). Then, while the player drills and the enemy has phase 0, it tests a 22x8 drill box at
 * (posX - 30 or posX + 18, posY - 13) against the enemy. On contact the enemy reacts by its state,
 * and it loses player.damage on each animFrame divisible by 4 while its type is 17. Without
 * contact, enemies in type 17 or 33 are set back to type 9.
 */
public void updateHitEnemies() {
    if (integrityKey1 != Guard.checks[1]) return;
    
    int attackOffset = player.active ? -30 : 18;
    
    for (int i = 0; i < enemies.length; i++) {
        // Draw status bar for enemy kinds 2 and 3
        if (enemies[i].state == 2 || (enemies[i].state == 3 && enemies[i].phase != -1)) {
            Actor.drawStatusBarAt(enemies[i], TileMap.scrollX, TileMap.scrollY);
        }
        
        // Drill attack check
        if (player.drilling && enemies[i].phase == 0) {
            // Check intersection with the drill hitbox
            if (SpriteRenderer.intersects(
                    player.posX + attackOffset, player.posY - 13, 22, 8,
                    enemies[i].posX, enemies[i].posY,
                    enemies[i].width, enemies[i].height)) {
                
                if (enemies[i].state != 2 && enemies[i].state != 3) {
                    Actor.drawStatusBar(enemies[i]);
                }
                
                // On contact the player enters type 25, except against a state-2 enemy. Enemies
                // whose state is neither 2 nor 3 get Actor.drawStatusBar instead.
                if (player.type != 25 && enemies[i].state != 2) {
                    player.setState((byte)25);
                }
                
                // Enemy reaction depends on its kind
                if (enemies[i].state == 0) {
                    if (enemies[i].type != 17 && enemies[i].type != 7) {
                        // On first contact, a state-0 enemy is pulled to the player's y and
                        // switched to 17.
                        enemies[i].posY = player.posY;
                        enemies[i].changeAnimation((byte)17);
                    }
                    if (enemies[i].type == 17 && GameCanvas.animFrame % 4 == 0) {
                        // Example: 40 hp and damage 5 need 8 hits, one per 4 animFrame steps, so
                        // about 32 steps of drilling.
                        enemies[i].hp -= player.damage;
                    }
                } else if (enemies[i].state == 1) {
                    // Facing each other: enemy blocks
                    if ((player.active && !enemies[i].active) || (!player.active && enemies[i].active)) {
                        if (enemies[i].type != 33 && enemies[i].type != 7) {
                            enemies[i].changeAnimation((byte)33);
                        }
                    } else {
                        if (enemies[i].type != 17 && enemies[i].type != 7) {
                            enemies[i].changeAnimation((byte)17);
                        }
                    }
                    if (enemies[i].type == 17 && GameCanvas.animFrame % 4 == 0) {
                        enemies[i].hp -= player.damage;
                    }
                } else if (enemies[i].state == 2) {
                    // Only the weak spot can be hit
                    if (enemies[i].type == 25 && enemies[i].type != 17 && enemies[i].type != 7) {
                        // A state-2 enemy can be hurt only while its type is 25, and only through
                        // an 8x17 spot at x + 0 (active) or x + 47 and y - 18. Touching that spot
                        // lifts the player 11 px and puts it in type 28.
                        if (SpriteRenderer.intersects(
                                player.posX + attackOffset, player.posY - 13, 22, 8,
                                enemies[i].posX + (enemies[i].active ? 0 : 47),
                                enemies[i].posY - 18, 8, 17)) {
                            if (player.type != 28) {
                                player.posY -= 11;
                                player.setState((byte)28);
                            }
                            enemies[i].changeAnimation((byte)17);
                        }
                    }
                    if (enemies[i].type == 17 && GameCanvas.animFrame % 4 == 0) {
                        enemies[i].hp -= player.damage;
                    }
                }
                
                // Spawn hit effects
                if ((enemies[i].type == 17 || enemies[i].type == 33) && enemies[i].type != 7) {
                    // A drill effect (kind 6) is queued only when none is flashing. Effect 0 is
                    // added as well when the player is in type 25 with score 4.
                    if (!flashing) {
                        addEffect(player.posX + (player.active ? 24 : -5),
                                player.posY, 6,
                                player.active ? 1 : 0, 25);
                    }
                    if (player.type == 25 && player.score == 4) {
                        addEffect(player.effectX, player.effectY - 13, 0,
                                player.active ? 1 : 0, 102);
                    }
                }
            } else {
                if (player.type == 25) {}
                if ((enemies[i].type == 17 || enemies[i].type == 33) && enemies[i].type != 7) {
                    enemies[i].changeAnimation((byte)9);
                }
            }
        }
    }
}
/**
 * updateFrame calls this unless the player is in type 29 or 30. It walks every stage object:
 * drillable kinds 0, 1, 5, 6 and 7 lose hp, push the player back or drop items, and a kind-2
 * socket moves the two objects after it. checkHooks is called within these tests and can move the
 * player and set hooked as a side effect. Object rows are changed in place.
 */
public void updatePlatforms() {
    if (integrityKey3 != Guard.checks[3]) return;
    
    for (int i = 0; i < stage.objects.length; i++) {
        short[] platform = stage.objects[i];
        int attackOffset;
        
        // Drill hitbox offset depends on block type
        if (platform[2] != 1) {
            // The drill box is 20 wide, 14 high for kind 0 and 8 high otherwise, at posY - 13 and
            // at posX - 24 or + 24 (kind 1: - 26 or + 14). Blocks are 24x24, and kind 7 is 24x48.
            // Blocks already at 0 hp and drill contact that checkHooks claims are both skipped.
            attackOffset = player.active ? -24 : 24;
        } else {
            attackOffset = player.active ? -26 : 14;
        }
        
        // Drillable block types 0, 1, 5, 6, 7
        if (platform[2] == 0 || platform[2] == 1 || platform[2] == 5
            || platform[2] == 6 || platform[2] == 7) {
            if (SpriteRenderer.intersects(
                    player.posX + attackOffset, player.posY - 13, 20,
                    (platform[2] == 0 ? 14 : 8),
                    platform[0], platform[1], 24,
                    (platform[2] == 7 ? 48 : 24))
                && !checkHooks() && platform[6] > 0) {
                if (player.drilling) {
                    switch (platform[2]) {
                        case 0:
                        case 7:
                            // Kinds 0 and 7 count drilled frames in [5]. Every tenth frame costs
                            // player.damage hp and lowers frame [3]. Example: 3 hp with damage 1
                            // breaks on the 30th drilled frame.
                            if (++platform[5] % 10 == 0) {
                                platform[6] -= player.damage;
                                platform[3]--;
                            }
                            break;
                        case 1:
                            // Kind 1 loses no hp here. It hooks the player, sets [5] to -1 and
                            // advances [3], and queues effect 2 on frames 0, 5, 10 and 15.
                            hooked = true;
                            platform[5] = -1;
                            if (platform[3] == 0 || platform[3] == 10 || platform[3] == 5 || platform[3] == 15) {
                                addEffect(platform[0], platform[1], 2, player.active ? 1 : 0, 102);
                            }
                            platform[3]++;
                            break;
                        case 6:
                            if (platform[6] > 0) {
                                // drawHealthBar is called on every drilled frame while the block has
                                // hp.
                                stage.drawHealthBar(i);
                            }
                            // drillFrames is one counter for all type 6 blocks and resets
                            // whenever the drill stops on one. With [7] at 0 the block loses hp
                            // every 65 drilled frames, otherwise every 30. Example: hp 2 with
                            // damage 1 takes 130 or 60 frames.
                            if (++drillFrames % (platform[7] == 0 ? 65 : 30) == 0) {
                                platform[6] -= player.damage;
                                platform[3]--;
                            }
                            // When [7] is 0, [4] records the side the player faced while drilling:
                            // 1 for active, 0 otherwise.
                            if (platform[7] == 0) {
                                if (player.active) {
                                    platform[4] = 1;
                                    break;
                                }
                                platform[4] = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    
                    // A block that still has hp pushes the player out beside it. The state test
                    // below reads as (type not 26, 27 or 22) or type 28. Example: block x 100 and
                    // player width 20 give posX 146 (100 + 24 + 5 + 17) when facing active, and 58
                    // (100 - 25 - 17) otherwise.
                    if (platform[6] > 0) {
                        // Block still standing
                        if (player.type != 26 && player.type != 27 && player.type != 22 || player.type == 28) {
                            // Type 28 with score 0 is only placed: y at block y + 3 for kinds
                            // other than 0, and x beside the block.
                            if (player.type == 28 && player.score == 0) {
                                if (platform[2] != 0) player.posY = platform[1] + 3;
                                if (player.active) {
                                    player.posX = platform[0] + 24 + 5 + 17;
                                } else {
                                    player.posX = platform[0] - (player.width + 5) - 17;
                                }
                            } else {
                                // Types other than 28, 27, 25 and 29 are placed beside the block
                                // and enter type 25, except against kind 5.
                                if (player.type != 28 && player.type != 27 && player.type != 25 && player.type != 29) {
                                    if (player.active) {
                                        player.posX = platform[0] + 24 + 5 + 17;
                                    } else {
                                        player.posX = platform[0] - (player.width + 5) - 17;
                                    }
                                    if (platform[2] != 5) player.setState((byte)25);
                                }
                                if (!flashing && platform[2] != 5) {
                                    addEffect(player.posX + (player.active ? 24 : -5), player.posY,
                                            6, player.active ? 1 : 0, 25);
                                }
                                if (player.type == 25 && player.score == 4) {
                                    addEffect(player.effectX, player.effectY - 13, 0,
                                            player.active ? 1 : 0, 102);
                                }
                            }
                        } else {
                            // Types 26, 27 and 22 are placed beside the block and enter type 28
                            // (kind 5 excepted). A kind-1 block also sets jumped.
                            if (platform[2] != 0) player.posY = platform[1] + 3;
                            if (player.active) {
                                player.posX = platform[0] + 24 + 5 + 17;
                            } else {
                                player.posX = platform[0] - (player.width + 5) - 17;
                            }
                            if (platform[2] == 1) jumped = true;
                            if (platform[2] != 5) player.setState((byte)28);
                        }
                    } else {
                        // Block destroyed
                        platform[6] = 0;
                        // Hp is pinned at 0 and [8] chooses the drop. With [8] 0 or 2 the block
                        // explodes (effect 3), resetPending is set, and a health pickup (kind 24)
                        // appears when [7] is 8 or randomInt(100) returns 19, a 1 in 101 chance.
                        // Setting [8] to -1 makes the drop happen once.
                        if (platform[8] == 0 || platform[8] == 2) {
                            addEffect(platform[0] + 10, platform[1] - 5, 3, 0, 102);
                            resetPending = true;
                            if (randomInt(100) == 19 || platform[7] == 8 || platform[8] == 5) {
                                addParticle(platform[0] + 5, platform[1], 24, 0, 0);
                            }
                            platform[8] = -1;
                        }
                        // [8] 1 together with [7] 6 is the hidden item: it clears
                        // upgrades[upgradeIndex] and drops kind 18. Once that entry is 0, step 60
                        // of advanceScreen loads such a block with [8] 0, so later it breaks like
                        // an ordinary block.
                        if (platform[8] == 1 && platform[7] == 6) {
                            addEffect(platform[0] + 10, platform[1] - 3, 3, 0, 102);
                            resetPending = true;
                            upgrades[upgradeIndex] = 0;
                            addParticle(platform[0] + 5, platform[1], 18, 0, 0);
                            platform[8] = -1;
                        }
                        // A player in type 28 goes to type 16 when the block breaks, unless
                        // checkHooks finds a hook.
                        if (player.type == 28 && !checkHooks()) {
                            player.setState((byte)16);
                        }
                    }
                } else {
                    // Drill not running
                    if (player.type == 25) {
                        // Releasing the drill against a block while in type 25 freezes the player
                        // with lockTimer 20 and ends spin renewals.
                        player.renewable = false;
                        player.spinRenewals = 0;
                        player.renewable = false;
                        player.frozen = true;
                        player.lockTimer = 20;
                    }
                    if (player.type == 28) player.setState((byte)16);
                    attackOffset = 0;
                    
                    // While not drilled, a kind-1 block's frame [3] is capped at 2 and stepped
                    // down by one per call until it reaches 0.
                    if (platform[2] == 1) {
                        if (platform[3] > 2) platform[3] = 2;
                        platform[3]--;
                        if (platform[3] <= 0) platform[3] = 0;
                    }
                    // Type 6 block regenerates
                    if (platform[2] == 6 && platform[6] > 0) {
                        // A kind-6 block that is not being drilled and still has hp is restored to
                        // the full value kept in [5], with frame 3 and drillFrames 0, so breaking
                        // it takes one unbroken drill. On screen 105 this also moves dialogue step
                        // 0 to 1.
                        if (screen == 105 && subState == 0) subState = 1;
                        platform[6] = platform[5];
                        platform[3] = 3;
                        drillFrames = 0;
                    }
                }
            } else {
                // The hook is released into type 16 when checkHooks still holds the player and the
                // player's body, minus 8 px of height, overlaps a block with hp left.
                if (checkHooks()
                    && SpriteRenderer.intersects(
                        player.posX, player.posY,
                        player.width, player.height - 3 - 5,
                        platform[0], platform[1], 24, 24)
                    && platform[6] > 0) {
                    hooked = false;
                    player.setState((byte)16);
                }
                
                // Push the player out of the block sideways
                if (SpriteRenderer.intersects(
                        player.posX + (player.active ? -5 : 5), player.posY,
                        player.width, player.height / 2,
                        platform[0], platform[1], 24, 24)
                    && platform[6] > 0
                    && player.drilling
                    && findCollidingEntity(player, 0) == -1) {
                    // While drilling beside a block with hp left and not standing on one
                    // (findCollidingEntity with 0 gives -1), the player is moved to block x + 44
                    // or x - 20.
                    if (player.active) {
                        player.posX = platform[0] + 44;
                    } else {
                        player.posX = platform[0] - 20;
                    }
                }
                attackOffset = 0;
                if (platform[2] == 1) {
                    if (platform[3] > 2) platform[3] = 2;
                    platform[3]--;
                    if (platform[3] <= 0) platform[3] = 0;
                }
            }
        }
        
        // Type 2: drill socket driving the two following objects
        if (platform[2] == 2
            && SpriteRenderer.intersects(
                player.posX + attackOffset, player.posY - 13, 22, 8,
                platform[0], platform[1], 36, 26)
            && player.drilling
            && (platform[4] == 0 && !player.active || platform[4] == 1 && player.active)) {
            
            // Kind 2 is a socket, drilled from the side stored in [4] (0 needs the player not
            // active, 1 needs active), that runs a cycle in [5]. With player.visible, [5] becomes
            // 1: objects i + 2 and i + 1 move their frames [3] toward 5 and 0, and when i + 1
            // reaches 0, [5] is 2 and the player goes to type 10. With visible false, [5] becomes
            // 3 and the frames move back toward 0 and 14, then [5] is 0. Both following rows must
            // exist.
            if ((platform[5] == 0 || platform[5] == 1 || platform[5] == 3) && player.visible) {
                player.posX = platform[0] - 27;
                platform[3]++;
                if (player.type != 25) player.setState((byte)25);
                if (!flashing) {
                    addEffect(player.posX + (player.active ? 24 : -5), player.posY,
                            6, player.active ? 1 : 0, 25);
                }
                if (player.type == 25 && player.score == 4) {
                    addEffect(player.effectX, player.effectY - 13, 0,
                            player.active ? 1 : 0, 102);
                }
                platform[5] = 1;
            }
            if (platform[5] == 1) {
                // Example: object i + 1 at 14 steps down on each animFrame divisible by 3, so it
                // reaches 0 after 14 such frames, about 42 steps. Object i + 2 rises only on every
                // tenth frame and stops at 5.
                if (stage.objects[i + 2][3] < 5 && GameCanvas.animFrame % 10 == 0) {
                    stage.objects[i + 2][3]++;
                }
                if (stage.objects[i + 1][3] > 0 && GameCanvas.animFrame % 3 == 0) {
                    stage.objects[i + 1][3]--;
                }
                if (stage.objects[i + 1][3] <= 0) {
                    platform[3] = 0;
                    if (player.type == 25) player.setState((byte)10);
                    platform[5] = 2;
                }
            }
            if ((platform[5] == 2 || platform[5] == 1 || platform[5] == 3) && !player.visible) {
                player.posX = platform[0] - 27;
                platform[3]++;
                if (player.type != 25) player.setState((byte)25);
                if (!flashing) {
                    addEffect(player.posX + (player.active ? 24 : -5), player.posY,
                            6, player.active ? 1 : 0, 25);
                }
                if (player.type == 25 && player.score == 4) {
                    addEffect(player.effectX, player.effectY - 13, 0,
                            player.active ? 1 : 0, 102);
                }
                platform[5] = 3;
            }
            if (platform[5] == 3) {
                if (stage.objects[i + 2][3] > 0 && GameCanvas.animFrame % 10 == 0) {
                    stage.objects[i + 2][3]--;
                }
                if (stage.objects[i + 1][3] < 14 && GameCanvas.animFrame % 3 == 0) {
                    stage.objects[i + 1][3]++;
                }
                if (stage.objects[i + 1][3] >= 14) {
                    platform[3] = 0;
                    if (player.type == 25) player.setState((byte)10);
                    platform[5] = 0;
                }
            }
        }
    }
}
/**
 * Queues each pickup with a two-frame animation, toggling [3] between 0 and 1 on each call. Kind
 * 18 uses 16x16 clips of image 18 and kind 24 uses 15x15 clips of image 24, mirrored when [4] is
 * not 0. render calls this in canvas state 7, and other kinds are stored but not drawn here.
 */
public void animateParticles() {
    if (integrityKey1 != Guard.checks[1]) return;
    
    int count = pickups.size();
    for (int i = 0; i < count; i++) {
        int[] p = (int[]) pickups.elementAt(i);
        switch (p[2]) {
            case 18:
                p[3]++;
                p[3] %= 2;
                SpriteRenderer.addClippedImageSlot(18, p[0], p[1],
                        p[3] * 16, 0, 16, 16, 36,
                        p[4] == 0 ? (byte)0 : (byte)1, 28);
                break;
            case 24:  // health pickup
                p[3]++;
                p[3] %= 2;
                SpriteRenderer.addClippedImageSlot(24, p[0], p[1],
                        p[3] * 15, 0, 15, 15, 36,
                        p[4] == 0 ? (byte)0 : (byte)1, 28);
                break;
        }
    }
}
/**
 * Adds an int[8] pickup entry. checkPickups and animateParticles read [0] to [4], and the other
 * slots stay 0. updatePlatforms adds kinds 24 and 18 here when blocks break.
 */
public void addParticle(int x, int y, int type, int animFrame, int direction) {
    if (integrityKey7 != Guard.checks[7]) return;
    
    int[] p = new int[8];
    p[0] = x;
    p[1] = y;
    p[2] = type;
    p[3] = animFrame;
    p[4] = direction;
    pickups.addElement(p);
}
/**
 * While drilling, tests a 22x8 drill box at (posX - 30 or posX + 17, posY - 13) against each
 * hazard's 24x10 box at (x, y - 4). On the first hit it hooks the player (type 28, hooked) unless
 * the player is already in 28 or 27. Outside type 27 it snaps the player to hazard x + 35 (active)
 * or x - 22 and y + 9, then returns true. It returns false with no change when nothing is hit or
 * the integrity check fails.
 */
public boolean checkHooks() {
    if (integrityKey6 != Guard.checks[6]) return false;
    
    int attackOffset = player.active ? -30 : 17;
    
    for (int i = 0; i < stage.hazards.length; i++) {
        short[] hazard = stage.hazards[i];
        if (SpriteRenderer.intersects(
                player.posX + attackOffset, player.posY - 13, 22, 8,
                hazard[0], hazard[1] - 4, 24, 10) && player.drilling) {
            if (player.type != 28 && player.type != 27) {
                player.setState((byte)28);
                hooked = true;
            }
            if (player.drilling && player.type != 27) {
                player.posX = hazard[0] + (player.active ? 35 : -22);
                player.posY = hazard[1] + 9;
            }
            return true;
        }
    }
    return false;
}
/**
 * updateGame runs this first. Blocks are skipped while the player is in type 29 or 30. Enemy hits,
 * collisions and pickups follow in that order. Then player.visible picks which track set applies:
 * itemData through handleItems, or altItemData through handleAltItems, so only one set is handled
 * per call.
 */
public void updateFrame() {
    if (integrityKey3 != Guard.checks[3]) return;
    
    if (player.type != 29 && player.type != 30) {
        updatePlatforms();
    }
    updateHitEnemies();
    updateCollisions();
    checkPickups();
    
    if (player.visible) {
        handleItems(screen);
    } else {
        handleAltItems(screen);
    }
}
final void drawHealthBar(Graphics g, int x, int y) {
    // The filled width is 52 * hp / maxHp (checkPickups caps hp at maxHp). Example: hp 75 of 150
    // fills 26 px, while hp 2 of 150 rounds down to 0. maxHp must not be 0. The 1 px end cap sits
    // just right of the fill, on layer 501.
    if (integrityKey5 != Guard.checks[5]) return;
    
    // Background of health bar
    SpriteRenderer.addImageSlot(25, x, y, 20, (byte)0, 500);
    SpriteRenderer.addImageSlot(20, x + 80, y - 1, 20, (byte)0, 500);
    // Filled portion
    SpriteRenderer.addClippedImageSlot(22, x + 29, y + 9,
            3, 0, 52 * player.hp / player.maxHp, 6, 20, (byte)0, 500);
    // End cap of the filled portion
    SpriteRenderer.addClippedImageSlot(22, x + 29 + 52 * player.hp / player.maxHp,
            y + 9, 1, 0, 1, 6, 20, (byte)0, 501);
}
/**
 * Runs one loading step per call and returns true on the call that reaches 110, which is the 22nd
 * call from loadStep 0. loadStep is not reset here, so it must be 0 before each transition. Steps
 * 10 and 65 to 105 do nothing. Order matters: upgradeIndex (15) and stage.loadLevel (30) must both
 * come before step 60, which patches the loaded objects.
 */
public boolean advanceScreen() {
    if (integrityKey1 != Guard.checks[1]) return false;
    
    loadStep += 5;
    switch (loadStep) {
        // Step 5 drops the previous screen's effects and projectiles and resets animFrame, the
        // wave counters, the dialogue step, the camera lock and the ride state of both track sets,
        // so none of these carry over.
        case 5:
            // Initialize / reload screen data
            SpriteRenderer.reloadImages();
            effectQueue.removeAllElements();
            GameCanvas.animFrame = 0;
            effects = new Vector();
            resetAttack();
            subState = 0;
            wave = 0;
            phase = 0;
            wave = 0;
            stage.scrollLocked = false;
            activeCount = 0;
            totalCount = 0;
            activeRow = 0;
            activeRowAlt = 0;
            selectedIndex = -1;
            lastIndex = -1;
            selectedIndexAlt = -1;
            lastIndexAlt = -1;
            cursorAlt = 0;
            cursor = 0;
            break;
        // Screens 102, 106, 203 and 206 each own one entry of upgrades. Every other screen keeps
        // the previous upgradeIndex.
        case 15:
            switch (screen) {
                case 102: upgradeIndex = 0; break;
                case 106: upgradeIndex = 1; break;
                case 203: upgradeIndex = 2; break;
                case 206: upgradeIndex = 3; break;
            }
            break;
        case 20:
            // player.reset runs one step before loadStateById, so the per-screen state is applied
            // to a player that has been reset.
            player.reset();
            break;
        case 25:
            player.loadStateById(screen);
            break;
        case 30:
            stage.loadLevel(screen);
            break;
        case 35:
            loadEnemies(screen);
            break;
        case 40:
            loadLevelData(screen);
            break;
        case 45:
            // Steps 45 to 60 call SpriteRenderer.getImage for fixed image ids, a few ids per call.
            SpriteRenderer.getImage(41);
            SpriteRenderer.getImage(42);
            SpriteRenderer.getImage(46);
            SpriteRenderer.getImage(47);
            SpriteRenderer.getImage(48);
            SpriteRenderer.getImage(44);
            break;
        case 50:
            SpriteRenderer.getImage(6);
            SpriteRenderer.getImage(4);
            SpriteRenderer.getImage(1);
            SpriteRenderer.getImage(15);
            SpriteRenderer.getImage(20);
            break;
        case 55:
            SpriteRenderer.getImage(18);
            SpriteRenderer.getImage(19);
            SpriteRenderer.getImage(25);
            SpriteRenderer.getImage(43);
            SpriteRenderer.getImage(22);
            break;
        case 60:
            SpriteRenderer.getImage(26);
            // Each kind-0 object whose [7] is 6 takes the section's flag as [8]: 1 while the
            // hidden item is still there, 0 after it was taken.
            for (int i = 0; i < stage.objects.length; i++) {
                short[] obj = stage.objects[i];
                if (obj[2] == 0 && obj[7] == 6) {
                    obj[8] = upgrades[upgradeIndex];
                }
            }
            break;
        case 110:
            return true;  // end of transition
    }
    return false;
}

// Draw all active effects
public static void drawEffects(Graphics g) {
    // Draws every queued effect for one step and advances it, so an effect lasts frames.length
    // calls. For each type: rects are source clips (x, y, w, h); frames maps a step to a clip;
    // offsetX is the x offset for direction 0 and offsetXMirrored the x offset otherwise; offsetY
    // is the y offset. The offset arrays need at least frames.length entries. eff[3] must be 0 to
    // 10, and for type 6 Player.upgradeLevel must be 0 to 2; otherwise rects or frames stay null.
    if (integrityKey3 != Guard.checks[3]) return;
    
    for (int idx = 0; idx < effectQueue.size(); idx++) {
        int[] eff = (int[]) effectQueue.elementAt(idx);
        
        short[][] rects = null;
        byte[] frames = null;
        byte[] offsetX = null, offsetXMirrored = null, offsetY = null;
        int sprite = -1;
        
        switch (eff[3]) {
            case 0:
                rects = new short[][]{
                        {1, 0, 24, 32},
                        {26, 0, 20, 21},
                        {47, 0, 23, 30}
                };
                frames = new byte[]{0, 1, 1, 2};
                offsetX = new byte[]{27, 32, 32, 33};
                offsetXMirrored = new byte[]{-27, -27, -27, -27};
                offsetY = new byte[]{9, 3, 3, 1};
                sprite = 43;
                break;
            case 1:
                rects = new short[][]{
                        {0, 0, 28, 28},
                        {29, 0, 26, 22},
                        {56, 0, 16, 17},
                        {0, 28, 12, 12},
                        {13, 28, 8, 8},
                        {23, 28, 12, 12},
                        {36, 24, 12, 12},
                        {50, 22, 10, 10},
                        {50, 33, 10, 10}
                };
                frames = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8};
                offsetX = new byte[]{-9, -8, -3, -1, 1, -1, -2, 0, 0};
                offsetXMirrored = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
                offsetY = new byte[]{9, 6, 4, 1, -1, 1, 2, 1, -1};
                sprite = 21;
                break;
            case 2:
                rects = new short[][]{
                        {0, 0, 21, 20},
                        {44, 0, 20, 20},
                        {65, 2, 19, 22},
                        {23, 0, 19, 25}
                };
                frames = new byte[]{0, 1, 2, 3, 3};
                offsetX = new byte[]{0, 0, 0, 0, 0};
                offsetXMirrored = new byte[]{0, 0, 0, 0, 0};
                offsetY = new byte[]{0, 0, 0, 0, 0};
                sprite = 40;
                break;
            case 3:
                rects = new short[][]{
                        {0, 0, 16, 16},
                        {17, 0, 24, 25},
                        {42, 0, 32, 32},
                        {56, 32, 52, 45},
                        {0, 32, 56, 56}
                };
                frames = new byte[]{0, 1, 2, 3, 4};
                offsetX = new byte[]{-6, -10, -16, -19, -25};
                offsetXMirrored = new byte[]{0, 0, 0, 0, 0};
                offsetY = new byte[]{1, 4, 8, 10, 19};
                sprite = 1;
                break;
            case 4:
                rects = new short[][]{
                        {0, 0, 9, 14},
                        {10, 1, 21, 13},
                        {32, 1, 25, 13},
                        {0, 21, 27, 4}
                };
                frames = new byte[]{0, 1, 2, 3};
                offsetX = new byte[]{0, -6, -7, -8};
                offsetXMirrored = new byte[]{0, 0, 0, 0, 0};
                offsetY = new byte[]{0, 1, 1, 1, 1};
                sprite = 26;
                break;
            case 5:
                rects = new short[][]{
                        {0, 14, 8, 4},
                        {8, 14, 12, 5},
                        {20, 14, 18, 7},
                        {38, 14, 21, 5}
                };
                frames = new byte[]{0, 1, 2, 3};
                offsetX = new byte[]{0, 0, -5, -6};
                offsetXMirrored = new byte[]{0, 0, 0, 0};
                offsetY = new byte[]{0, 1, 2, 1};
                sprite = 26;
                break;
            case 6: {  // drill effect, length depends on upgrade level
                flashing = true;
                rects = new short[][]{
                        {0, 0, 6, 7},
                        {7, 0, 7, 12},
                        {15, 0, 6, 15},
                        {22, 0, 4, 16},
                        {26, 0, 27, 22},
                        {53, 0, 23, 23},
                        {76, 0, 15, 16},
                        {91, 0, 17, 20},
                        {0, 22, 21, 22},
                        {22, 23, 37, 22},
                        {60, 23, 45, 23},
                        {0, 45, 57, 23},
                        {57, 48, 51, 11},
                        {59, 61, 46, 6},
                        {0, 0, 0, 0}   // empty last frame
                };
                // The effect's length follows the upgrade level: 7 steps at level 0, 10 at level 1
                // and 16 at level 2, each ending on the empty clip 14.
                switch (Player.upgradeLevel) {
                    case 0:
                        frames = new byte[]{0, 1, 2, 3, 4, 5, 14};
                        break;
                    case 1:
                        frames = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 14};
                        break;
                    case 2:
                        frames = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 9, 10, 11, 12, 13, 14};
                        break;
                }
                // Jump to the last frame when a reset is pending
                if (resetPending) {
                    // With a reset pending, the step jumps to the empty last clip, which is drawn
                    // once. The step then reaches frames.length, the effect is removed, and
                    // resetPending and flashing are cleared.
                    eff[2] = frames.length - 1;
                }
                offsetX = new byte[]{0, 0, 1, 1, -20, -19, -8, -10,
                        -13, -25, -24, -36, -47, -45, -44, 0};
                offsetXMirrored = new byte[]{0, -1, -1, 0, -2, -2, -1, -2,
                        -2, -3, -4, -3, -1, -3, 5, 0};
                offsetY = new byte[]{0, 0, 0, 0, 0, 0, 0, 0,
                        0, 0, 0, 0, 0, 0, 0, 0};
                sprite = 16;
                break;
            }
            case 7:
                rects = new short[][]{
                        {0, 0, 48, 20},
                        {0, 21, 51, 22},
                        {0, 44, 70, 33},
                        {0, 77, 72, 34},
                        {29, 96, 43, 12}
                };
                frames = new byte[]{0, 0, 1, 1, 2, 2, 3, 3, 4, 4};
                offsetX = new byte[]{0, 0, -3, -3, -4, -4, -8, -8, 21, 21};
                offsetXMirrored = new byte[]{11, 11, 11, 11, 5, 5, -6, -6, -5, -5};
                offsetY = new byte[]{-21, -21, -21, -21, -16, -16, -11, -11, -19, -19};
                sprite = 2;
                break;
            case 8:
                rects = new short[][]{
                        {61, 0, 14, 31},
                        {75, 0, 29, 59},
                        {0, 42, 30, 64}
                };
                frames = new byte[]{0, 0, 0, 1, 1, 2, 2};
                offsetX = new byte[]{0, 0, 0, -9, -9, -7, -7};
                offsetXMirrored = new byte[]{1, 1, 1, -5, -5, -5, -5};
                offsetY = new byte[]{0, 0, 0, 14, 14, 17, 17};
                sprite = 52;
                break;
            case 9:
                rects = new short[][]{
                        {1, 1, 12, 14},
                        {21, 0, 15, 27},
                        {0, 17, 18, 23},
                        {40, 0, 17, 35}
                };
                frames = new byte[]{0, 1, 2, 3};
                offsetX = new byte[]{-10, -20, -30, -40};
                offsetXMirrored = new byte[]{12, 25, 38, 47};
                offsetY = new byte[]{-12, -6, -8, -3};
                sprite = 52;
                break;
            case 10:
                rects = new short[][]{
                        {31, 38, 12, 20},
                        {31, 59, 23, 39},
                        {55, 61, 31, 39},
                        {87, 60, 24, 43}
                };
                frames = new byte[]{0, 1, 2, 3};
                offsetX = new byte[]{0, -5, -9, -6};
                offsetXMirrored = new byte[]{0, -5, -9, -6};
                offsetY = new byte[]{0, 5, 5, 13};
                sprite = 52;
                break;
            default:
                break;
        }
        
        // Draw the effect using the calculated rectangle and offsets
        short[] rect = rects[frames[eff[2]]];
        // eff[4] 0 selects offsetX and any other value offsetXMirrored, and the same flag picks
        // renderer flip 0 or 1. Example: kind 3 at step 2 uses clip 2 (42, 0, 32, 32), drawn at x
        // - 16 and y + 8.
        int posX = eff[0] + (eff[4] == 0 ? offsetX[eff[2]] : offsetXMirrored[eff[2]]);
        int posY = eff[1] + offsetY[eff[2]];
        SpriteRenderer.addImageSlotFromShorts(sprite, posX, posY, rect,
                Graphics.LEFT | Graphics.BOTTOM,
                eff[4] == 0 ? (byte)0 : (byte)1,
                eff[5]);
        
        eff[2]++;
        if (eff[2] == frames.length) {
            effectQueue.removeElementAt(idx);
            // idx-- keeps the entry that slides into this index from being skipped.
            idx--;
            if (eff[3] == 6) {
                resetPending = false;
                flashing = false;
            }
        }
    }
}
/**
 * Queues a visual effect at step 0. kind picks the animation in drawEffects (0 to 10), direction 0
 * uses the normal x offsets, and layer goes to the renderer. The callers here check flashing
 * before they queue a drill effect (kind 6).
 */
public static void addEffect(int x, int y, int type, int direction, int layer) {
    if (integrityKey5 != Guard.checks[5]) return;
    
    // Effect format: [x, y, frame, type, direction, layer]
    effectQueue.addElement(new int[]{x, y, 0, type, direction, layer});
}
/**
 * Appends a projectile to effects. speed is added to x on each updateEffectsList call, width and
 * height form the hit box, and frame is the starting animation frame, 0 or 1. mirror is stored as
 * -1, otherwise 1, and drawEffectsList flips the sprite only when [3] is 1, that is, when mirror
 * is false.
 */
public void addEffectEntry(int x, int y, int type, boolean mirror, int speed, int width, int height, int frame) {
    if (integrityKey5 != Guard.checks[5]) return;
    
    int[] entry = new int[8];
    entry[0] = x;
    entry[1] = y;
    entry[2] = type;
    entry[3] = mirror ? -1 : 1;
    entry[4] = speed;
    entry[5] = width;
    entry[6] = height;
    entry[7] = frame;
    effects.addElement(entry);
}
/**
 * Moves and prunes the projectiles first through updateEffectsList, then queues each one left.
 * Kind 44 is a 10x10 clip of image 44, and kind 51 is a 22x10 clip of image 51 whose row follows
 * enemies[0].visible. [7] picks the frame, and both kinds draw on layer 28.
 */
public void drawEffectsList() {
    if (integrityKey2 != Guard.checks[2]) return;
    
    updateEffectsList();
    int size = effects.size();
    for (int i = 0; i < size; i++) {
        int[] eff = (int[]) effects.elementAt(i);
        switch (eff[2]) {
            case 44: {
                byte[][] anim = new byte[][]{
                        {0, 0, 10, 10},
                        {10, 0, 10, 10}
                };
                SpriteRenderer.addImageSlotFromBytes(44, eff[0], eff[1],
                        anim[eff[7]], 36,
                        eff[3] == 1 ? (byte)1 : (byte)0, 28);
                break;
            }
            case 51: {
                // Frame row depends on the boss's spin direction
                byte[][] anim;
                // Type 51 picks its frame row from enemies[0].visible, so enemies[0] must exist
                // while a type 51 projectile is in the list.
                if (!enemies[0].visible) {
                    anim = new byte[][]{
                            {0, 0, 22, 10},
                            {23, 0, 22, 10}
                    };
                } else {
                    anim = new byte[][]{
                            {0, 11, 22, 10},
                            {23, 11, 22, 10}
                    };
                }
                SpriteRenderer.addImageSlotFromBytes(51, eff[0], eff[1],
                        anim[eff[7]], 36,
                        eff[3] == 1 ? (byte)1 : (byte)0, 28);
                break;
            }
        }
    }
}
/**
 * Ends a missile exchange by clearing attacking, holding, hitOnce and the shared comboCount. It
 * runs when a missile explodes, when updateAttack or updateCollisions remove a projectile, when a
 * kind-51 projectile leaves the list or runs out of time, and at load step 5.
 */
public void resetAttack() {
    if (integrityKey1 != Guard.checks[1]) return;
    attacking = false;
    holding = false;
    hitOnce = false;
    comboCount = 0;
}
/**
 * Moves each projectile by [4] and flips [7] between 0 and 1 on every call. A projectile leaves
 * the list when its x falls outside scrollX - screenWidth to scrollX + screenWidth + 50, or when
 * stage.canStep rejects its position. Example: scrollX 300 and screenWidth 240 keep x from 60 to
 * 590. Walking from the end lets removal happen inside the loop.
 */
public void updateEffectsList() {
    if (integrityKey1 != Guard.checks[1]) return;
    
    for (int i = effects.size() - 1; i >= 0; i--) {
        int[] eff = (int[]) effects.elementAt(i);
        
        switch (eff[2]) {
            case 44:
                eff[0] += eff[4];
                eff[7]++;
                eff[7] %= 2;
                // Keep while near the screen and not blocked
                if (eff[0] <= TileMap.scrollX + GameCanvas.screenWidth + 50
                    && eff[0] >= TileMap.scrollX - GameCanvas.screenWidth) {
                    if (!stage.canStep(eff[0], eff[1])) {
                        effects.removeElementAt(i);
                    }
                    break;
                }
                effects.removeElementAt(i);
                break;
                
            case 51: {
                int attackX = player.active ? -30 : 17;
                // Drill against the missile. If the drill spin matches the boss's hold (visible
                // with enemies[0].visible, or not visible without it), the missile stops, is held
                // (holding) and the combo builds. Otherwise it moves against its speed while
                // holding is set, back to the boss, and with its speed when it is not.
                if (player.drilling
                    && SpriteRenderer.intersects(player.posX + attackX,
                            player.posY - 13, 22, 8,
                            eff[0], eff[1], eff[5], eff[6])
                    && player.type != 7) {
                    // Drill spinning the same way as the boss holds the missile
                    if (player.visible && enemies[0].visible || !player.visible && !enemies[0].visible) {
                        if (!hitOnce) {
                            addEffect(player.posX + attackX, player.posY - 5, 8,
                                    player.active ? 0 : 1, 30);
                            hitOnce = true;
                        }
                        eff[0] += 0;
                        holding = true;
                        // Example: on the frame comboCount reaches 61, timer becomes 0 and
                        // blinking is cleared, then set again by the 50 threshold. The timer check
                        // below then resets the exchange and damages the player.
                        if (comboCount < 127) comboCount++;
                        if (comboCount == 8) {
                            addEffect(player.posX + (player.active ? -45 : 32), player.posY - 9, 10,
                                    player.active ? 0 : 1, 30);
                        }
                        if (comboCount > 60) {
                            timer = 0;
                            blinking = false;
                        }
                        if (comboCount >= 50) blinking = true;
                    } else if (holding) {
                        eff[0] -= eff[4];
                    } else {
                        eff[0] += eff[4];
                    }
                    // Running out of time while drilling the missile ends the exchange, and the
                    // player takes the boss's damage.
                    if (timer <= 0) {
                        resetAttack();
                        player.takeDamage(enemies[0].damage);
                    }
                } else if (holding) {
                    eff[0] -= eff[4];
                } else {
                    eff[0] += eff[4];
                }
                eff[7]++;
                eff[7] %= 2;
                if (eff[0] <= TileMap.scrollX + GameCanvas.screenWidth + 50
                    && eff[0] >= TileMap.scrollX - GameCanvas.screenWidth) {
                    if (!stage.canStep(eff[0], eff[1])) {
                        effects.removeElementAt(i);
                        resetAttack();
                    }
                    break;
                }
                // Leaving the range ends the exchange as well as removing the missile.
                resetAttack();
                effects.removeElementAt(i);
                break;
            }
        }
    }
}
/**
 * Each pickup uses a 16x16 box. Kind 18 can be taken only with the drill stopped. Touching it
 * while drilling stops the drill, freezes the player and sets type 10, leaving the pickup in
 * place. Without the drill, the player goes to type 13, the pickup is removed and spawnEffect is
 * called with kind 18. Walking from the end lets removeElementAt run during the loop.
 */
public void checkPickups() {
    if (integrityKey2 != Guard.checks[2]) return;
    
    for (int i = pickups.size() - 1; i >= 0; i--) {
        int[] pickup = (int[]) pickups.elementAt(i);
        if (SpriteRenderer.intersects(pickup[0], pickup[1], 16, 16,
                player.posX, player.posY, player.width, player.height)) {
            if (pickup[2] == 18) {
                if (player.drilling) {
                    player.setState((byte)10);
                    player.spinRenewals = 0;
                    player.renewable = false;
                    player.drilling = false;
                    player.frozen = true;
                } else {
                    player.setState((byte)13);
                    pickups.removeElementAt(i);
                    player.spawnEffect(player.posX, player.posY, 18,
                            false, 3, 0, 0, 0);
                }
            }
            // Health pickup (24)
            if (pickup[2] == 24) {
                // hp is capped at maxHp; for example, hp 120 with a maximum of 150 becomes 150,
                // not 170.
                player.hp += 50;
                if (player.hp >= player.maxHp) {
                    player.hp = player.maxHp;
                }
                pickups.removeElementAt(i);
            }
        }
    }
}
/**
 * Returns the index of the first stage object that matches collisionType for obj, or -1. For
 * drillable kinds (0, 1, 5, 6, 7) with hp left, the types test: 0, a 2 px strip 8 below obj
 * against the block top; 1 and 2, obj's body against the block; 3, a 12x8 box below obj, only in
 * player type 29; 4, a 12x8 box above obj against kind 0, only in type 30. Kind 3 answers
 * collisionType 6 in state 7, and kind 8 answers 0.
 */
public int findCollidingEntity(Sprite obj, int collisionType) {
    if (integrityKey2 != Guard.checks[2]) return 0; // note: returns 0 when the check fails, not -1
    
    for (int idx = 0; idx < stage.objects.length; idx++) {
        short[] entity = stage.objects[idx];
        boolean hit = false;
        
        switch (entity[2]) {
            case 0:
            case 1:
            case 5:
            case 6:
            case 7:
                if (collisionType == 0) {
                    // The probe's x shifts by 5 according to player.active, even when obj is
                    // another sprite. Example: a kind-5 block at y 300 with [3] 2 has its top box
                    // at 264 instead of 292.
                    hit = SpriteRenderer.intersects(
                            obj.posX + (player.active ? -5 : 5),
                            obj.posY + 8, obj.width, 2,
                            entity[0],
                            entity[2] == 5 ? entity[1] - entity[3] * 12 - 12 : entity[1] - 8,
                            24,
                            entity[2] == 7 ? 48 : 24
                    ) && entity[6] > 0 && player.type != 29 && player.type != 30;
                } else if (collisionType == 1) {
                    hit = SpriteRenderer.intersects(
                            obj.posX + (player.active ? -5 : 5),
                            obj.posY - 1, obj.width, obj.height,
                            entity[0], entity[1], 24,
                            entity[2] == 5 ? 24 + entity[3] * 12 :
                                    entity[2] == 7 ? 48 : 24
                    ) && entity[6] > 0 && player.type != 29 && player.type != 30 && player.type != 26;
                } else if (collisionType == 2) {
                    hit = SpriteRenderer.intersects(obj.posX, obj.posY - 1,
                            obj.width, obj.height - 2,
                            entity[0], entity[1], 24,
                            entity[2] == 7 ? 48 : 24
                    ) && entity[6] > 0 && player.type != 29 && player.type != 30;
                } else if (collisionType == 3) {
                    hit = entity[2] != 5 && entity[2] != 1 && SpriteRenderer.intersects(obj.posX + 4, obj.posY + 24,
                            12, 8, entity[0], entity[1], 24,
                            entity[2] == 7 ? 48 : 24
                    ) && entity[6] > 0 && player.type == 29 && player.type != 30;
                } else if (collisionType == 4) {
                    hit = entity[2] == 0 && SpriteRenderer.intersects(obj.posX + 4, obj.posY - 35,
                            12, 8, entity[0], entity[1], 24, 24
                    ) && entity[6] > 0 && player.type == 30 && player.type != 29;
                }
                if (hit) return idx;
                break;
                
            case 3:
                if (GameCanvas.currentState == 7
                    && SpriteRenderer.intersects(obj.posX, obj.posY,
                        obj.width, obj.height,
                        entity[0], entity[1], 33, 33)
                    && collisionType == 6) {
                    // A kind-3 object touched in state 7 with collisionType 6 draws a spark above
                    // it while [5] is 0. A [5] of 2 becomes 3 on an animFrame divisible by 10. The
                    // index is returned either way.
                    if (entity[5] == 0) {
                        drawSpark(entity[0] + 8, entity[1] - 60);
                    }
                    if (entity[5] == 2 && entity[5] != 3) {
                        if (GameCanvas.animFrame % 10 == 0) {
                            entity[5] = 3;
                        }
                    }
                    return idx;
                }
                break;
                
            case 8:
                if ((entity[5] == 0 || entity[5] == 1) && collisionType == 0) {
                    // Kind 8 is a row of [4] segments, each 24 px wide. While [5] is 0 or 1, obj's
                    // 4 px foot strip is tested against each segment's 24x12 top. Example: [4] 3
                    // at x 100 covers x 100 to 171.
                    for (int k = 0; k < entity[4]; k++) {
                        if (SpriteRenderer.intersects(obj.posX, obj.posY + 8,
                                obj.width, 4,
                                entity[0] + k * 24, entity[1] - 8, 24, 12)
                            && player.type != 29 && player.type != 30) {
                            return idx;
                        }
                    }
                }
                break;
        }
    }
    return -1;
}
/**
 * Draws two stacked 16x16 clips of image 56, the lower one taken from y 13 in the image, on layer
 * 30. The clips come from x 0 on animFrame values divisible by 3 and from x 15 otherwise.
 */
public void drawSpark(int x, int y) {
    if (integrityKey7 != Guard.checks[7]) return;
    
    if (GameCanvas.animFrame % 3 == 0) {
        SpriteRenderer.addClippedImageSlot(56, x, y, 0, 0, 16, 16, 20, (byte)0, 30);
        SpriteRenderer.addClippedImageSlot(56, x, y + 16, 0, 13, 16, 16, 20, (byte)0, 30);
    } else {
        SpriteRenderer.addClippedImageSlot(56, x, y, 15, 0, 16, 16, 20, (byte)0, 30);
        SpriteRenderer.addClippedImageSlot(56, x, y + 16, 15, 13, 16, 16, 20, (byte)0, 30);
    }
}
public void loadLevelData(int screen) {
    if (integrityKey0 != Guard.checks[0]) return;
    
    // Sets both track sets for the screen. Only screens 202, 203, 204, 206, 207, 208 and 209 have
    // rows. Example: screen 202's single row has 15 values in three groups, a kind-2 segment
    // 170x24 at (275, 240) and end markers at x 480 and 220, so n - 3 is 0 and one segment can be
    // ridden. An unlisted id leaves both arrays as they were.
    switch (screen) {
        case 100:
            itemData = new short[0][];
            altItemData = new short[0][];
            break;
        case 101:
            itemData = new short[0][];
            altItemData = new short[0][];
            break;
        case 102:
            itemData = new short[0][];
            altItemData = new short[0][];
            break;
        case 103:
            itemData = new short[0][];
            altItemData = new short[0][];
            break;
        case 104:
            itemData = new short[0][];
            altItemData = new short[0][];
            break;
        case 105:
            itemData = new short[0][];
            altItemData = new short[0][];
            break;
        case 106:
            itemData = new short[0][];
            altItemData = new short[0][];
            break;
        case 107:
            itemData = new short[0][];
            altItemData = new short[0][];
            break;
        case 108:
            itemData = new short[0][];
            altItemData = new short[0][];
            break;
        case 109:
            itemData = new short[0][];
            altItemData = new short[0][];
            break;
        case 110:
            itemData = new short[0][];
            altItemData = new short[0][];
            break;
        case 111:
            itemData = new short[0][];
            altItemData = new short[0][];
            break;
        case 112:
            itemData = new short[0][];
            altItemData = new short[0][];
            break;
        case 200:
            itemData = new short[0][];
            altItemData = new short[0][];
            break;
        case 201:
            itemData = new short[0][];
            altItemData = new short[0][];
            break;
        case 202:
            itemData = new short[][]{
                    {275, 240, 170, 24, 2, 480, 240, 24, 24, -1, 220, 240, 24, 24, -1}
            };
            altItemData = new short[0][];
            break;
        case 203:
            // Entering screen 203 marks text 35 as shown, which keeps case 0 of screen 202's
            // second trigger from starting afterwards.
            if (GameCanvas.gameTexts[35][1].equals("0")) {
                GameCanvas.gameTexts[35][1] = "1";
            }
            itemData = new short[][]{
                    {51, 720, 160, 24, 2, 48, 720, 24, 225, 0, 265, 720, 24, 24, -1, 48, 460, 24, 24, -1},
                    {580, 625, 24, 380, 0, 580, 266, 80, 24, 3, 580, 690, 24, 24, -1, 700, 266, 24, 24, -1},
                    {440, 120, 105, 24, 3, 365, 120, 24, 24, -1, 595, 120, 24, 24, -1},
                    {915, 120, 160, 24, 3, 835, 120, 24, 24, -1, 1110, 120, 24, 24, -1}
            };
            altItemData = new short[][]{
                    {240, 170, 120, 24, 3, 165, 170, 24, 24, -1, 400, 170, 24, 24, -1}
            };
            break;
        case 204:
            itemData = new short[][]{
                    {856, 118, 94, 24, 3, 944, 168, 24, 68, 1, 940, 168, 74, 24, 3, 792, 118, 24, 24, -1, 1070, 168, 24, 24, -1}
            };
            altItemData = new short[0][];
            break;
        case 205:
            itemData = new short[0][];
            altItemData = new short[0][];
            break;
        case 206:
            altItemData = new short[][]{
                    {280, 528, 64, 24, 3, 338, 520, 24, 270, 0, 220, 528, 24, 24, -1, 338, 220, 24, 24, -1}
            };
            itemData = new short[0][];
            break;
        case 207:
            itemData = new short[][]{
                    {26, 408, 78, 24, 2, 26, 502, 24, 118, 1, 26, 502, 70, 24, 3, 76, 574, 24, 92, 1, 76, 574, 92, 24, 3, 148, 694, 24, 142, 1, 50, 694, 116, 24, 2, 50, 864, 24, 190, 1, 120, 408, 24, 24, -1, 50, 900, 24, 24, -1}
            };
            altItemData = new short[][]{
                    {640, 120, 120, 24, 3, 750, 190, 24, 90, 1, 698, 190, 68, 24, 2, 698, 262, 24, 92, 1, 698, 262, 70, 24, 3, 750, 358, 24, 120, 1, 640, 358, 122, 24, 2, 595, 358, 24, 24, -1, 595, 120, 24, 24, -1}
            };
            break;
        case 208:
            itemData = new short[][]{
                    {553, 136, 24, 120, 1, 553, 170, 24, 24, -1, 553, -20, 24, 24, -1},
                    {96, 240, 174, 24, 2, 96, 240, 24, 240, 0, 315, 240, 24, 24, -1, 110, -20, 24, 24, -1}
            };
            altItemData = new short[0][];
            break;
        case 209:
            itemData = new short[][]{
                    {1250, 382, 24, 144, 1, 1202, 382, 64, 24, 2, 1202, 456, 24, 92, 1, 1202, 456, 92, 24, 3, 1272, 550, 24, 114, 1, 1272, 550, 94, 24, 3, 1348, 599, 24, 72, 1, 1348, 599, 68, 24, 3, 1394, 792, 24, 212, 1, 1248, 192, 24, 24, -1, 1394, 800, 24, 24, -1},
                    {760, 94, 140, 24, 2, 715, 94, 24, 24, -1, 932, 94, 24, 24, -1}
            };
            altItemData = new short[0][];
            break;
        case 210:
            itemData = new short[0][];
            altItemData = new short[0][];
            break;
        case 211:
            itemData = new short[0][];
            altItemData = new short[0][];
            break;
    }
}
/**
 * Lets the drill ride the tracks in itemData while player.visible is true. An 18x8 probe, moved
 * for types 29, 34, 35 and 37, is tested against every segment. The first rideable segment touched
 * while drilling fixes the entry point (selectedIndex) and cursor. Touching two rideable segments
 * at once moves cursor one segment. Touching the cursor's segment while drilling snaps the player
 * onto it and sets the ride state. Reaching an end marker, or stopping the drill, ends the ride.
 */
public void handleItems(int screen) {
    if (integrityKey5 != Guard.checks[5]) return;
    
    byte overlapCount = 0;
    drawMode = 0;
    // The probe box is 18x8 at (posX + probeOffsetX, posY + probeOffsetY). States 29, 34, 35 and 37
    // move it.
    int probeOffsetX = player.active ? -30 : 17;
    int probeOffsetY = -13;
    
    // Special offsets for specific player states
    if (player.type == 29) {
        probeOffsetX = player.active ? -5 : -17;
        probeOffsetY = 20;
    }
    if (player.type == 34) {
        probeOffsetX = player.active ? -5 : -17;
        probeOffsetY = -5;
    }
    if (player.type == 35) {
        probeOffsetX = player.active ? -5 : -17;
        probeOffsetY = -13;
    }
    if (player.type == 37) {
        probeOffsetX = player.active ? 5 : 17;
    }
    if (player.type == 37) {
        probeOffsetX = player.active ? 5 : 17;
    }
    
    // Each track is a row of 5-value segments (x, y, width, height, segment type or -1 for an end)
    for (int rowIdx = 0; rowIdx < itemData.length; rowIdx++) {
        // overlapCount adds up overlapped riding segments over the whole call, not per row. The
        // movement and snapping blocks below run once per row inside this loop, and they always
        // use activeRow, never rowIdx.
        for (int segmentIdx = 0; segmentIdx < itemData[rowIdx].length / 5; segmentIdx++) {
            // Check intersection with the drill hitbox
            if (SpriteRenderer.intersects(
                    player.posX + probeOffsetX,
                    player.posY + probeOffsetY, 18, 8,
                    itemData[rowIdx][segmentIdx * 5],
                    itemData[rowIdx][segmentIdx * 5 + 1],
                    itemData[rowIdx][segmentIdx * 5 + 2],
                    itemData[rowIdx][segmentIdx * 5 + 3])) {
                
                activeRow = (byte)rowIdx;
                
                if (itemData[rowIdx][segmentIdx * 5 + 4] != -1) {
                    overlapCount++;
                    // Drill running and no entry point chosen yet
                    if (player.drilling && selectedIndex == -1) {
                        selectedIndex = segmentIdx;
                        if (selectedIndex == 0) {
                            cursor = 0;
                        } else {
                            // Entering at any segment other than 0 starts cursor at the last
                            // segment that can be ridden (n - 3) and rides backward. Example:
                            // screen 207's first row has 10 groups, so that start is 7.
                            cursor = itemData[rowIdx].length / 5 - 3;
                        }
                    }
                }
                
                // Reached a track end while riding: drop off
                if ((player.type == 37 || player.type == 34 || player.type == 35)
                    && itemData[activeRow][segmentIdx * 5 + 4] == -1
                    && player.drilling) {
                    // Touching an end marker while riding and drilling drops the ride: both
                    // indices go to -1, cursor and activeRow to 0, the drill and input lock go
                    // off, lockTimer becomes 20 and resetPending is set. The state becomes 9
                    // unless lastCode is 36.
                    selectedIndex = -1;
                    lastIndex = -1;
                    cursor = 0;
                    overlapCount = 0;
                    activeRow = 0;
                    player.spinRenewals = 0;
                    player.renewable = false;
                    player.frozen = false;
                    player.moving = false;
                    Player.lockInput = false;
                    player.lockTimer = 20;
                    player.drilling = false;
                    resetPending = true;
                    player.animIndex = 0;
                    if (lastCode != 36) {
                        player.setState((byte)9);
                    }
                }
            }
        }
        
        // Move along the track one segment per step
        if (overlapCount >= 2) {
            // lastIndex holds the cursor value from when the junction began, and cursor moves only
            // while it still equals that value. So cursor moves once, then waits until fewer than
            // two segments overlap and lastIndex clears (outside type 36). Rows of 3 or fewer
            // groups never step. Example: cursor 0 riding forward becomes 1 at the junction of
            // segments 0 and 1, clamped at n - 3.
            if (lastIndex == -1) {
                lastIndex = cursor;
            }
            if (itemData[activeRow].length / 5 > 3 && lastIndex == cursor) {
                if (selectedIndex == 0) {
                    cursor++;
                    if (cursor >= itemData[activeRow].length / 5 - 3) {
                        cursor = itemData[activeRow].length / 5 - 3;
                    }
                } else {
                    cursor--;
                    if (cursor <= 0) cursor = 0;
                }
            }
        } else if (player.type != 36) {
            overlapCount = 0;
            lastIndex = -1;
        }
        
        // Check if the drill hitbox touches the current segment
        boolean hitSelected = SpriteRenderer.intersects(
                player.posX + probeOffsetX,
                player.posY + probeOffsetY, 18, 8,
                itemData[activeRow][cursor * 5],
                itemData[activeRow][cursor * 5 + 1],
                itemData[activeRow][cursor * 5 + 2],
                itemData[activeRow][cursor * 5 + 3]);
        
        if (hitSelected && itemData[activeRow][cursor * 5 + 4] != -1) {
            if (player.drilling) {
                // Kinds 0 and 1 set x to segment x + 5. Riding forward, kind 0 gives state 34 and
                // kind 1 gives 35; riding backward the two are swapped.
                switch (itemData[activeRow][cursor * 5 + 4]) {
                    case 0:
                        player.posX = itemData[activeRow][cursor * 5] + 5;
                        if (player.type != 34 && selectedIndex == 0) {
                            player.setState((byte)34);
                        } else if (player.type != 35 && selectedIndex != 0) {
                            player.setState((byte)35);
                        }
                        break;
                    case 1:
                        player.posX = itemData[activeRow][cursor * 5] + 5;
                        if (player.type != 35 && selectedIndex == 0) {
                            player.setState((byte)35);
                        } else if (player.type != 34 && selectedIndex != 0) {
                            player.setState((byte)34);
                        }
                        break;
                    case 2:
                    case 3:
                        // Facing depends on segment type and travel direction
                        if ((itemData[activeRow][cursor * 5 + 4] == 2 && selectedIndex == 0)
                            || (itemData[activeRow][cursor * 5 + 4] == 3 && selectedIndex != 0)) {
                            // Facing changes only on rows with more than 3 groups: kind 2 forward
                            // or kind 3 backward faces active, and the other two cases face not
                            // active. y then snaps to the segment's y, in state 37.
                            if (itemData[activeRow].length / 5 > 3) {
                                player.active = true;
                            }
                        } else if ((itemData[activeRow][cursor * 5 + 4] == 2 && selectedIndex != 0)
                                || (itemData[activeRow][cursor * 5 + 4] == 3 && selectedIndex == 0)) {
                            if (itemData[activeRow].length / 5 > 3) {
                                player.active = false;
                            }
                        }
                        player.posY = itemData[activeRow][cursor * 5 + 1];
                        if (player.type != 37) {
                            player.setState((byte)37);
                        }
                        break;
                }
            } else if (player.type == 37 || player.type == 34 || player.type == 35) {
                // Drill stopped while riding: detach
                player.spinRenewals = 0;
                player.renewable = false;
                player.frozen = false;
                player.moving = false;
                player.lockTimer = 20;
                player.drilling = false;
                resetPending = true;
                player.animIndex = 0;
                player.setState((byte)36);
            }
        }
    }
}
/**
 * Runs the same ride logic as handleItems, on altItemData and while player.visible is false, using
 * selectedIndexAlt, lastIndexAlt, cursorAlt and activeRowAlt. For type 29 only the probe's y moves
 * here. Detaching by stopping the drill also clears Player.lockInput.
 */
public void handleAltItems(int screen) {
    if (integrityKey0 != Guard.checks[0]) return;
    
    drawMode = 1;
    byte overlapCount = 0;
    int probeOffsetX = player.active ? -30 : 17;
    int probeOffsetY = -13;
    
    if (player.type == 29) probeOffsetY = 20;
    if (player.type == 34) {
        probeOffsetX = player.active ? -5 : -17;
        probeOffsetY = -5;
    }
    if (player.type == 35) {
        probeOffsetX = player.active ? -5 : -17;
        probeOffsetY = -13;
    }
    if (player.type == 37) {
        probeOffsetX = player.active ? 5 : 17;
    }
    
    for (int rowIdx = 0; rowIdx < altItemData.length; rowIdx++) {
        for (int segmentIdx = 0; segmentIdx < altItemData[rowIdx].length / 5; segmentIdx++) {
            if (SpriteRenderer.intersects(
                    player.posX + probeOffsetX,
                    player.posY + probeOffsetY, 18, 8,
                    altItemData[rowIdx][segmentIdx * 5],
                    altItemData[rowIdx][segmentIdx * 5 + 1],
                    altItemData[rowIdx][segmentIdx * 5 + 2],
                    altItemData[rowIdx][segmentIdx * 5 + 3])) {
                
                activeRowAlt = (byte)rowIdx;
                if (altItemData[rowIdx][segmentIdx * 5 + 4] != -1) {
                    overlapCount++;
                    if (player.drilling && selectedIndexAlt == -1) {
                        selectedIndexAlt = segmentIdx;
                        if (selectedIndexAlt == 0) {
                            cursorAlt = 0;
                        } else {
                            cursorAlt = altItemData[rowIdx].length / 5 - 3;
                        }
                    }
                }
                
                if ((player.type == 37 || player.type == 34 || player.type == 35)
                    && altItemData[activeRowAlt][segmentIdx * 5 + 4] == -1
                    && player.drilling) {
                    selectedIndexAlt = -1;
                    lastIndexAlt = -1;
                    cursorAlt = 0;
                    overlapCount = 0;
                    player.spinRenewals = 0;
                    player.renewable = false;
                    player.drilling = false;
                    activeRowAlt = 0;
                    player.frozen = false;
                    player.moving = false;
                    Player.lockInput = false;
                    player.animIndex = 0;
                    player.lockTimer = 20;
                    resetPending = true;
                    if (lastCode != 36) {
                        player.setState((byte)9);
                    }
                }
            }
        }
        
        if (overlapCount >= 2) {
            if (lastIndexAlt == -1) {
                lastIndexAlt = cursorAlt;
            }
            if (altItemData[activeRowAlt].length / 5 > 3 && lastIndexAlt == cursorAlt) {
                if (selectedIndexAlt == 0) {
                    cursorAlt++;
                    if (cursorAlt >= altItemData[rowIdx].length / 5 - 3) {
                        cursorAlt = altItemData[rowIdx].length / 5 - 3;
                    }
                } else {
                    cursorAlt--;
                    if (cursorAlt <= 0) cursorAlt = 0;
                }
            }
        } else if (player.type != 36) {
            overlapCount = 0;
            lastIndexAlt = -1;
        }
        
        boolean hitSel = SpriteRenderer.intersects(
                player.posX + probeOffsetX,
                player.posY + probeOffsetY, 18, 8,
                altItemData[activeRowAlt][cursorAlt * 5],
                altItemData[rowIdx][cursorAlt * 5 + 1],
                altItemData[activeRowAlt][cursorAlt * 5 + 2],
                altItemData[rowIdx][cursorAlt * 5 + 3]);
        
        if (hitSel && altItemData[activeRowAlt][cursorAlt * 5 + 4] != -1) {
            if (player.drilling) {
                switch (altItemData[activeRowAlt][cursorAlt * 5 + 4]) {
                    case 0:
                        player.posX = altItemData[activeRowAlt][cursorAlt * 5] + 5;
                        if (player.type != 34 && selectedIndexAlt == 0) {
                            player.setState((byte)34);
                        } else if (player.type != 35 && selectedIndexAlt != 0) {
                            player.setState((byte)35);
                        }
                        break;
                    case 1:
                        player.posX = altItemData[activeRowAlt][cursorAlt * 5] + 5;
                        if (player.type != 35 && selectedIndexAlt == 0) {
                            player.setState((byte)35);
                        } else if (player.type != 34 && selectedIndexAlt != 0) {
                            player.setState((byte)34);
                        }
                        break;
                    case 2:
                    case 3:
                        // Facing depends on segment type and travel direction
                        if ((altItemData[activeRowAlt][cursorAlt * 5 + 4] == 2 && selectedIndexAlt == 0)
                            || (altItemData[activeRowAlt][cursorAlt * 5 + 4] == 3 && selectedIndexAlt != 0)) {
                            if (altItemData[activeRowAlt].length / 5 > 3) {
                                player.active = true;
                            }
                        } else if ((altItemData[activeRowAlt][cursorAlt * 5 + 4] == 2 && selectedIndexAlt != 0)
                                || (altItemData[activeRowAlt][cursorAlt * 5 + 4] == 3 && selectedIndexAlt == 0)) {
                            if (altItemData[activeRowAlt].length / 5 > 3) {
                                player.active = false;
                            }
                        }
                        player.posY = altItemData[activeRowAlt][cursorAlt * 5 + 1];
                        if (player.type != 37) {
                            player.setState((byte)37);
                        }
                        break;
                }
            } else if (player.type == 37 || player.type == 34 || player.type == 35) {
                player.spinRenewals = 0;
                player.renewable = false;
                player.frozen = false;
                player.moving = false;
                Player.lockInput = false;
                player.animIndex = 0;
                player.lockTimer = 20;
                player.drilling = false;
                resetPending = true;
                player.setState((byte)36);
            }
        }
    }
}
/**
 * Deletes the whole "save" record store. A failure, such as the RecordStoreNotFoundException
 * thrown when no store exists yet, is printed and ignored.
 */
private void deleteSave() {
    if (integrityKey0 != Guard.checks[0]) return;
    try {
        RecordStore.deleteRecordStore("save");
    } catch (Exception e) {
        e.printStackTrace();
    }
}
/**
 * Opens the "save" store, creating it when it is missing. On failure the error is printed and
 * saveStore keeps its previous value.
 */
private void openSave() {
    if (integrityKey5 != Guard.checks[5]) return;
    try {
        saveStore = RecordStore.openRecordStore("save", true);
    } catch (Exception e) {
        e.printStackTrace();
        System.out.println("OPEN ERROR!");
    }
}
/**
 * Deleting and reopening the store leaves a single record, which in a new store gets record id 1,
 * the id loadGame reads. The layout must match loadGame field for field: screen and level as
 * bytes, hp as a short, hasSaved, savedPos[0] to savedPos[3] as shorts, each dialogue flag as UTF,
 * then the four upgrades bytes. Errors from the streams or the store go to the caller.
 */
public void saveGame() throws Exception {
    if (integrityKey2 != Guard.checks[2]) return;
    
    deleteSave();
    openSave();
    
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    
    // Write save data
    dos.writeByte(screen);
    dos.writeByte(level);
    dos.writeShort(player.hp);
    dos.writeBoolean(player.hasSaved);
    dos.writeShort(savedPos[0]);
    dos.writeShort(savedPos[1]);
    dos.writeShort(savedPos[2]);
    dos.writeShort(savedPos[3]);
    
    // Write the shown flags of all dialogue texts
    for (int i = 0; i < GameCanvas.gameTexts.length; i++) {
        dos.writeUTF(GameCanvas.gameTexts[i][1]);
    }
    
    // Write hidden item flags
    for (int i = 0; i < upgrades.length; i++) {
        dos.writeByte(upgrades[i]);
    }
    
    byte[] data = baos.toByteArray();
    baos.close();
    dos.close();
    
    saveStore.addRecord(data, 0, data.length);
    saveStore.closeRecordStore();
}
/**
 * Reads record 1 in saveGame's order. Fields are assigned as they are read, so when reading fails
 * partway the values read so far stay changed; the store is then closed and false returned.
 * Returns true after a full read, and false when the integrity check fails.
 */
public boolean loadGame() {
    if (integrityKey1 != Guard.checks[1]) return false;
    
    openSave();
    try {
        ByteArrayInputStream bais = new ByteArrayInputStream(saveStore.getRecord(1));
        DataInputStream dis = new DataInputStream(bais);
        
        // Screen ids go above 127, so read the byte unsigned
        screen = (short) dis.readUnsignedByte();
        level = dis.readByte();
        player.hp = dis.readShort();
        player.hasSaved = dis.readBoolean();
        savedPos[0] = dis.readShort();
        savedPos[1] = dis.readShort();
        savedPos[2] = dis.readShort();
        savedPos[3] = dis.readShort();
        
        for (int i = 0; i < GameCanvas.gameTexts.length; i++) {
            GameCanvas.gameTexts[i][1] = dis.readUTF();
        }
        for (int i = 0; i < upgrades.length; i++) {
            upgrades[i] = dis.readByte();
        }
        
        bais.close();
        dis.close();
        saveStore.closeRecordStore();
        return true;
    } catch (Exception e) {
        try {
            saveStore.closeRecordStore();
        } catch (RecordStoreException ignored) {}
        e.printStackTrace();
        System.out.println("READ ERROR!");
        return false;
    }
}
/**
 * Returns a value from 0 to max inclusive: the absolute value of a random int, modulo max + 1.
 * Example: randomInt(60) gives 0 to 60, and randomInt(100) == 19 holds about once in 101 calls.
 * Returns 0 when the integrity check fails.
 */
public int randomInt(int max) {
    if (integrityKey0 != Guard.checks[0]) return 0;
    return Math.abs(random.nextInt()) % (max + 1);
}
}
