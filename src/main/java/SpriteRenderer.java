/*
 * Loads PNG images from /images/, caches each with up to three flipped copies, and queues draw
 * commands for shapes, text and image regions in a ring of 300 slots held in parallel arrays,
 * which drawSlot later paints on a MIDP Graphics. Shape and image add methods first test the box
 * against the camera window built from TileMap.scrollX, TileMap.scrollY and the GameCanvas screen
 * size; text is never culled. Image ids fall into three ranges that drawImageSprite resolves
 * against three caches, and map frames must be loaded by loadMapImages or sliceImages before
 * getMapImage reads them. The collision helpers treat each y as a bottom edge.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 位图渲染器
 * 负责加载图片、管理图片缓存、提供基础图形绘制功能
 */
public final class SpriteRenderer {

    /** 渲染槽位数量 */
    public static final int SLOT_COUNT = 300;

    /**
     * 图片资源名称数组（共75张）:
     * big_door, boon, bosseffect, clamp, control, cp, direction, door1, door2, door3,
     * door4, enemy_0, enemy_1, enemy_2, enemy_boss, enemyhp, fireffect, gangway, gear, gear1,
     * gearBG, geareffect, hp, hp_full, hp_half, interface, jumpeffect, lift, loading, logo,
     * lv2door, lv3door, lvup, menu, mist, monternet, msgbox, obstruction, road-block, rock,
     * rockeffect, role, role1, scintilla, shot, spring, turn, turn_down, turn_up,
     * wait, boss2, shot2, bosseffect2, stopwatch, char, number, key, loadc, de,
     * md, mb, crack1, crack2, y1, y2, y3, y4, mr,
     * mc, mrh, kb0, kb1, kc, choose, sp
     */
    public static final String[] IMAGE_NAMES = {
        "big_door", "boon", "bosseffect", "clamp", "control", "cp", "direction", "door1", "door2", "door3",
        "door4", "enemy_0", "enemy_1", "enemy_2", "enemy_boss", "enemyhp", "fireffect", "gangway", "gear", "gear1",
        "gearBG", "geareffect", "hp", "hp_full", "hp_half", "interface", "jumpeffect", "lift", "loading", "logo",
        "lv2door", "lv3door", "lvup", "menu", "mist", "monternet", "msgbox", "obstruction", "road-block", "rock",
        "rockeffect", "role", "role1", "scintilla", "shot", "spring", "turn", "turn_down", "turn_up",
        "wait", "boss2", "shot2", "bosseffect2", "stopwatch", "char", "number", "key", "loadc", "de",
        "md", "mb", "crack1", "crack2", "y1", "y2", "y3", "y4", "mr",
        "mc", "mrh", "kb0", "kb1", "kc", "choose", "sp"
    };

    // 图片索引常量，对应 IMAGE_NAMES 下标
    public static final byte IMG_BIG_DOOR = 0, IMG_BOON = 1, IMG_BOSS_EFFECT = 2, IMG_CLAMP = 3, IMG_CONTROL = 4;
    /**
     * Each IMG value must equal its name's position in IMAGE_NAMES; inserting or removing a name
     * shifts every later constant out of step.
     */
    public static final byte IMG_CP = 5, IMG_DIRECTION = 6, IMG_DOOR1 = 7, IMG_DOOR2 = 8, IMG_DOOR3 = 9;
    public static final byte IMG_DOOR4 = 10, IMG_ENEMY_0 = 11, IMG_ENEMY_1 = 12, IMG_ENEMY_2 = 13, IMG_ENEMY_BOSS = 14;
    public static final byte IMG_ENEMY_HP = 15, IMG_FIRE_EFFECT = 16, IMG_GANGWAY = 17, IMG_GEAR = 18, IMG_GEAR1 = 19;
    public static final byte IMG_GEAR_BG = 20, IMG_GEAR_EFFECT = 21, IMG_HP = 22, IMG_HP_FULL = 23, IMG_HP_HALF = 24;
    public static final byte IMG_INTERFACE = 25, IMG_JUMP_EFFECT = 26, IMG_LIFT = 27, IMG_LOADING = 28,
           IMG_LV2_DOOR = 30, IMG_LV3_DOOR = 31, IMG_LVUP = 32, IMG_MENU = 33, IMG_MIST = 34;
    public static final byte IMG_MONTERNET = 35, IMG_MSGBOX = 36, IMG_OBSTRUCTION = 37, IMG_ROAD_BLOCK = 38, IMG_ROCK = 39;
    public static final byte IMG_ROCK_EFFECT = 40, IMG_ROLE = 41, IMG_ROLE1 = 42, IMG_SCINTILLA = 43, IMG_SHOT = 44;
    public static final byte IMG_SPRING = 45, IMG_TURN = 46, IMG_TURN_DOWN = 47, IMG_TURN_UP = 48, IMG_WAIT = 49;
    public static final byte IMG_BOSS2 = 50, IMG_SHOT2 = 51, IMG_BOSS_EFFECT2 = 52, IMG_STOPWATCH = 53, IMG_CHAR = 54;
    public static final byte IMG_NUMBER = 55, IMG_KEY = 56, IMG_LOADC = 57, IMG_DE = 58, IMG_MD = 59;
    public static final byte IMG_MB = 60, IMG_CRACK1 = 61, IMG_CRACK2 = 62, IMG_Y1 = 63, IMG_Y2 = 64;
    public static final byte IMG_Y3 = 65, IMG_Y4 = 66, IMG_MR = 67, IMG_MC = 68, IMG_MRH = 69;
    public static final byte IMG_KB0 = 70, IMG_KB1 = 71, IMG_KC = 72, IMG_CHOOSE = 73, IMG_SP = 74;

    // 锚点参数（20=左上角 / 36=左下角）
    public static final int ANCHOR_TOP_LEFT = 20;
    /**
     * isOnScreen recognises only these two anchors and returns false for any other, so shape and
     * image add methods silently drop slots queued with other anchors.
     */
    public static final int ANCHOR_BOTTOM_LEFT = 36;

    /**
     * 图片缓存
     * [图片索引][翻转变换: 0=原图, 1=水平翻转, 2=水平+180°, 3=180°旋转]
     */
    private static Image[][] imageCache = new Image[IMAGE_NAMES.length][4];

    /**
     * 额外图片缓存，绘制时以 ID % 1000 索引（ID >= 1000）
     */
    private static Image[] largeImageCache = new Image[IMAGE_NAMES.length];

    /**
     * 地图图片缓存
     * [槽位索引][帧索引][翻转变换]
     */
    private static Image[][][] mapImageCache = new Image[5][][];

    // 图片翻转变换
    public static final byte FLIP_NONE = 0;          // 原图
    /**
     * Flip values index the second dimension of imageCache and the third of mapImageCache, and
     * tell drawImageSprite how to reflect the source rectangle. They differ from the MIDP
     * transform numbers handed to Image.createImage: FLIP_MIRROR is 1 here but the mirror
     * transform passed is 2.
     */
    public static final byte FLIP_MIRROR = 1;        // 水平翻转
    public static final byte FLIP_MIRROR_ROT180 = 2; // 水平+180°
    public static final byte FLIP_ROT180 = 3;        // 180°旋转

    // 绘制模式
    public static final byte DRAW_ROUND_RECT = 0;
    /**
     * A slotType other than 0 to 5 matches no case in drawSlot, so that slot draws nothing.
     */
    public static final byte DRAW_RECT = 1;
    public static final byte DRAW_ARC = 2;
    public static final byte DRAW_LINE = 3;
    public static final byte DRAW_TEXT = 4;
    /**
     * drawSlot switches on these values.
     */
    public static final byte DRAW_IMAGE = 5;

    /** 槽位总数 */
    public static final int MAX_SLOTS = SLOT_COUNT;

    /** 下一个可用槽位索引 */
    static int nextSlot = 0;
    /** 槽位遍历顺序 */
    public static int[] slotOrder = new int[MAX_SLOTS];
    /** 已加入遍历顺序的槽位数量 */
    public static short slotOrderCount = 0;

    // 屏幕槽位数据（300槽）
    static short[] srcX = new short[MAX_SLOTS];
    /**
     * Parallel arrays indexed by slot number. Each add method writes only the fields it takes
     * values for, so the remaining fields of a reused slot keep what its previous occupant left.
     */
    static short[] srcY = new short[MAX_SLOTS];
    static short[] srcWidth = new short[MAX_SLOTS];
    static short[] srcHeight = new short[MAX_SLOTS];
    static short[] posX = new short[MAX_SLOTS];
    static short[] posY = new short[MAX_SLOTS];
    /**
     * For DRAW_LINE, drawSlot passes shapeWidth and shapeHeight as the end point's x and y, not as
     * a size.
     */
    static short[] shapeWidth = new short[MAX_SLOTS];
    static short[] shapeHeight = new short[MAX_SLOTS];
    /**
     * For DRAW_ARC these hold the start angle and arc angle in degrees handed to fillArc or
     * drawArc, not corner sizes.
     */
    static short[] arcWidth = new short[MAX_SLOTS];
    static short[] arcHeight = new short[MAX_SLOTS];
    static short[] layer = new short[MAX_SLOTS];
    static short[] imageIndex = new short[MAX_SLOTS];
    static int[] anchor = new int[MAX_SLOTS];
    static byte[] flipFlag = new byte[MAX_SLOTS];
    static boolean[] slotFilled = new boolean[MAX_SLOTS];
    static int[] slotColor = new int[MAX_SLOTS];
    /**
     * drawSlot sets an entry to null once its text is drawn, dropping the reference to the string.
     */
    static String[] slotText = new String[MAX_SLOTS];
    static byte[] slotType = new byte[MAX_SLOTS];

    // 位序号常量
    public static final byte BIT_0 = 0;
    public static final byte BIT_1 = 1;
    public static final byte BIT_2 = 2;
    public static final byte BIT_3 = 3;
    public static final byte BIT_4 = 4;
    public static final byte BIT_5 = 5;
    public static final byte BIT_6 = 6;
    public static final byte BIT_7 = 7;
    public static final byte BIT_8 = 8;
    public static final byte BIT_9 = 9;
    public static final byte BIT_10 = 10;
    public static final byte BIT_11 = 11;
    public static final byte BIT_12 = 12;
    public static final byte BIT_13 = 13;
    public static final byte BIT_14 = 14;
    public static final byte BIT_15 = 15;

    /**
     * 获取指定图片原图，首次访问时自动加载
     */
    public static Image getImage(int index) {
        // The first call for an index loads /images/<name>.png into column 0. A failed load stores
        // null, so the next call tries again. index must be 0 to 74 and its row must exist, which
        // the field initializer and reloadImages ensure.
        Image img = imageCache[index][FLIP_NONE];
        if (img == null) {
            imageCache[index][FLIP_NONE] = loadImage(IMAGE_NAMES[index]);
            img = imageCache[index][FLIP_NONE];
        }
        return img;
    }

    /**
     * 创建水平翻转图片
     */
    public static Image mirrorImage(Image src) {
        // 2 is the MIDP Sprite mirror transform, a left-right flip; FLIP_MIRROR itself has the
        // value 1.
        return Image.createImage(src, 0, 0, src.getWidth(), src.getHeight(), 2);
    }

    /**
     * 创建水平翻转+180°旋转图片
     */
    public static Image mirrorRot180Image(Image src) {
        // Transform 1 mirrors and turns 180 degrees, which together make a top-bottom flip, so
        // drawImageSprite adjusts only cy for this variant.
        return Image.createImage(src, 0, 0, src.getWidth(), src.getHeight(), 1);
    }

    /**
     * 创建180°旋转图片
     */
    public static Image rot180Image(Image src) {
        // Transform 3 turns the image 180 degrees, flipping both axes, so drawImageSprite adjusts
        // both cx and cy.
        return Image.createImage(src, 0, 0, src.getWidth(), src.getHeight(), 3);
    }

    /**
     * 获取指定变换的图片
     * @param imgId 图片索引
     * @param type 变换类型（0-3）
     */
    public static Image getTransformedImage(int imgId, int type) {
        // getImage runs first so the original is cached before any variant is derived from it.
        Image img = getImage(imgId);
        // Each variant is built once and kept in the row. type must be 0 to 3, since every row has
        // four entries.
        if (imageCache[imgId][type] == null) {
            switch (type) {
                case FLIP_NONE:
                    // Reached only when the original is still null after a failed load, so this
                    // returns null instead of a cached copy.
                    return img;
                case FLIP_MIRROR:
                    imageCache[imgId][type] = mirrorImage(img);
                    break;
                case FLIP_MIRROR_ROT180:
                    imageCache[imgId][type] = mirrorRot180Image(img);
                    break;
                case FLIP_ROT180:
                    imageCache[imgId][type] = rot180Image(img);
                    break;
                default:
                    break;
            }
        }
        return imageCache[imgId][type];
    }

    /**
     * 清空并重建所有缓存
     */
    public static void reloadImages() {
        // All three caches are dropped before System.gc so the collector can reclaim their images
        // before anything reloads; every image then loads again lazily on first use.
        imageCache = null;
        largeImageCache = null;
        mapImageCache = null;

        imageCache = new Image[IMAGE_NAMES.length][];
        largeImageCache = new Image[IMAGE_NAMES.length];
        // The map cache comes back with 8 slots, not the 5 of its initializer.
        mapImageCache = new Image[8][][];

        System.gc();

        // imageCache rows start null after the allocation above; this loop gives each a fresh
        // four-entry row, which getImage needs before indexing column 0.
        for (int i = 0; i < imageCache.length; i++) {
            clearImageSlot(i);
        }
    }

    /**
     * 地图图片ID编码：id % 300 = 帧索引，id / 300 = 槽位索引
     */
    public static Image getMapImage(int id, int flipType) {
        // Example: id 605 gives slot 2 and frame 5. The slot must have been filled first, and
        // flipType must be 0 to 3; variants 2 and 3 stay null for slices made with flip false.
        int slot = id / 300;
        int frame = id % 300;
        return mapImageCache[slot][frame][flipType];
    }

    /**
     * 加载地图图片序列到指定缓存槽位
     */
    public static Image[] loadMapImages(String[] names, int mapId, int slot) {
        // Each name becomes /images/map<mapId>/<name>.png, stored with its three flipped variants
        // at the same index. A file that fails to load is logged and leaves its row null while the
        // remaining names still load.
        mapImageCache[slot] = null;
        mapImageCache[slot] = new Image[names.length][4];
        for (int i = 0; i < names.length; i++) {
            try {
                mapImageCache[slot][i][0] = Image.createImage((new StringBuffer()).append("/images/map").append(mapId).append("/").append(names[i]).append(".png").toString());
                mapImageCache[slot][i][1] = mirrorImage(mapImageCache[slot][i][0]);
                mapImageCache[slot][i][2] = mirrorRot180Image(mapImageCache[slot][i][0]);
                mapImageCache[slot][i][3] = rot180Image(mapImageCache[slot][i][0]);
            } catch (IOException ioexception) {
                ioexception.printStackTrace();
            }
        }
        // Always returns null; the frames are reached through getMapImage.
        return null;
    }

    /**
     * 创建空白图片
     */
    public static Image createBlankImage(int w, int h) {
        return Image.createImage(w, h);
    }

    /**
     * 从资源目录加载图片
     */
    public static Image loadImage(String name) {
        try {
            // Any exception, such as a missing resource, is caught here: the name is printed with
            // its stack trace and null is returned.
            return Image.createImage((new StringBuffer()).append("/images/").append(name).append(".png").toString());
        } catch (Exception e) {
            System.out.println((new StringBuffer()).append("imgName:").append(name).toString());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 清除指定图片槽位（所有变换），需重新调用getImage()加载
     */
    public static void clearImageSlot(int index) {
        // A fresh four-entry row drops the original and every flipped copy together. reloadImages
        // also relies on this to create the rows.
        imageCache[index] = null;
        imageCache[index] = new Image[4];
    }

    /**
     * 将源图片切割为多个子图存入地图缓存
     * [x, y, width, height]共len组
     */
    public static void sliceImages(int id, short[][] frames, int slot, boolean flip) {
        // frames[i] holds x, y, width and height within the source image, and frame i lands at
        // index i of the slot, so getMapImage(slot * 300 + i, flip) reaches it. getImage loads the
        // source once and returns the cached copy for later frames.
        mapImageCache[slot] = new Image[frames.length][4];
        for (int i = 0; i < frames.length; i++) {
            mapImageCache[slot][i][0] = Image.createImage(getImage(id), frames[i][0], frames[i][1], frames[i][2], frames[i][3], 0);
            mapImageCache[slot][i][1] = mirrorImage(mapImageCache[slot][i][0]);
            // Variants 0 and 1 are always built; 2 and 3 only here.
            if (flip) {
                mapImageCache[slot][i][2] = mirrorRot180Image(mapImageCache[slot][i][0]);
                mapImageCache[slot][i][3] = rot180Image(mapImageCache[slot][i][0]);
            }
        }
        // Clearing the source afterwards keeps only the slices in memory; the next getImage(id)
        // loads the full file again.
        clearImageSlot(id);
    }

    /**
     * 卸载指定ID列表之外的所有图片
     */
    public static void unloadImagesExcept(int[] keepIds) {
        // For each cached index, a linear scan of keepIds decides whether it stays. Ids outside 0
        // to 74 match nothing, duplicates are harmless, and an empty array clears every image.
        for (int i = 0; i < imageCache.length; i++) {
            boolean shouldClear = true;
            for (int j = 0; j < keepIds.length; j++) {
                if (keepIds[j] == i) {
                    shouldClear = false;
                    break;
                }
            }
            if (shouldClear) {
                clearImageSlot(i);
            }
        }
    }

    /**
     * 卸载指定ID列表之外的所有地图图片
     */
    public static void unloadMapImagesExcept(int[] keepIds) {
        // Same scan over map slots. A cleared slot becomes null, so getMapImage on it fails with a
        // NullPointerException until the slot is refilled.
        for (int i = 0; i < mapImageCache.length; i++) {
            boolean shouldClear = true;
            for (int j = 0; j < keepIds.length; j++) {
                if (keepIds[j] == i) {
                    shouldClear = false;
                    break;
                }
            }
            if (shouldClear) {
                mapImageCache[i] = null;
            }
        }
    }

    /**
     * Text slots skip isOnScreen, so they always take a slot. type is stored as given and drawSlot
     * draws text only when it is DRAW_TEXT; x and y are cast to short.
     */
    public static void addTextSlot(byte type, String text, int x, int y, int align, int color, int layer) {
        slotText[nextSlot] = text;
        slotType[nextSlot] = type;
        posX[nextSlot] = (short) x;
        posY[nextSlot] = (short) y;
        anchor[nextSlot] = align;
        slotColor[nextSlot] = color;
        SpriteRenderer.layer[nextSlot] = (short) layer;
        advanceSlot();
    }

    /**
     * Takes seven ring slots: six copies in outlineColor at offsets (+1,0), (-1,0), (+1,+1),
     * (-1,-1), (+1,-1) and (-1,+1) around the text, then one in color at (x, y).
     */
    public static void addTextSlotOutlined(byte type, String text, int x, int y, int align, int outlineColor, int color, int layer) {
        // 文字描边绘制
        slotText[nextSlot] = text;
        slotType[nextSlot] = type;
        posX[nextSlot] = (short) (x + 1);
        posY[nextSlot] = (short) y;
        anchor[nextSlot] = align;
        slotColor[nextSlot] = outlineColor;
        SpriteRenderer.layer[nextSlot] = (short) layer;
        advanceSlot();

        slotText[nextSlot] = text;
        slotType[nextSlot] = type;
        posX[nextSlot] = (short) (x - 1);
        posY[nextSlot] = (short) y;
        anchor[nextSlot] = align;
        slotColor[nextSlot] = outlineColor;
        SpriteRenderer.layer[nextSlot] = (short) layer;
        advanceSlot();

        slotText[nextSlot] = text;
        slotType[nextSlot] = type;
        posX[nextSlot] = (short) (x + 1);
        posY[nextSlot] = (short) (y + 1);
        anchor[nextSlot] = align;
        slotColor[nextSlot] = outlineColor;
        SpriteRenderer.layer[nextSlot] = (short) layer;
        advanceSlot();

        slotText[nextSlot] = text;
        slotType[nextSlot] = type;
        posX[nextSlot] = (short) (x - 1);
        posY[nextSlot] = (short) (y - 1);
        anchor[nextSlot] = align;
        slotColor[nextSlot] = outlineColor;
        SpriteRenderer.layer[nextSlot] = (short) layer;
        advanceSlot();

        slotText[nextSlot] = text;
        slotType[nextSlot] = type;
        posX[nextSlot] = (short) (x + 1);
        posY[nextSlot] = (short) (y - 1);
        anchor[nextSlot] = align;
        slotColor[nextSlot] = outlineColor;
        SpriteRenderer.layer[nextSlot] = (short) layer;
        advanceSlot();

        slotText[nextSlot] = text;
        slotType[nextSlot] = type;
        posX[nextSlot] = (short) (x - 1);
        posY[nextSlot] = (short) (y + 1);
        anchor[nextSlot] = align;
        slotColor[nextSlot] = outlineColor;
        SpriteRenderer.layer[nextSlot] = (short) layer;
        advanceSlot();

        // The main copy is queued last, after all outline copies.
        slotText[nextSlot] = text;
        slotType[nextSlot] = type;
        posX[nextSlot] = (short) x;
        posY[nextSlot] = (short) y;
        anchor[nextSlot] = align;
        slotColor[nextSlot] = color;
        SpriteRenderer.layer[nextSlot] = (short) layer;
        advanceSlot();
    }

    /**
     * A shape that fails isOnScreen takes no slot. With type DRAW_ARC, drawSlot reads arcW and
     * arcH as start and arc angles; with DRAW_ROUND_RECT they are corner sizes.
     */
    public static void addFillableRoundRectSlot(byte type, int x, int y, int w, int h, int arcW, int arcH, boolean fill, int align, int color, int layer) {
        if (isOnScreen(x, y, w, h, align)) {
            slotType[nextSlot] = type;
            posX[nextSlot] = (short) x;
            posY[nextSlot] = (short) y;
            shapeWidth[nextSlot] = (short) w;
            shapeHeight[nextSlot] = (short) h;
            arcWidth[nextSlot] = (short) arcW;
            arcHeight[nextSlot] = (short) arcH;
            slotFilled[nextSlot] = fill;
            anchor[nextSlot] = align;
            slotColor[nextSlot] = color;
            SpriteRenderer.layer[nextSlot] = (short) layer;
            advanceSlot();
        }
    }

    /**
     * fill picks fillRect or drawRect in drawSlot when type is DRAW_RECT.
     */
    public static void addFillableRectSlot(byte type, int x, int y, int w, int h, boolean fill, int align, int color, int layer) {
        if (isOnScreen(x, y, w, h, align)) {
            slotType[nextSlot] = type;
            posX[nextSlot] = (short) x;
            posY[nextSlot] = (short) y;
            shapeWidth[nextSlot] = (short) w;
            shapeHeight[nextSlot] = (short) h;
            anchor[nextSlot] = align;
            slotColor[nextSlot] = color;
            slotFilled[nextSlot] = fill;
            SpriteRenderer.layer[nextSlot] = (short) layer;
            advanceSlot();
        }
    }

    public static void addRectSlot(byte type, int x, int y, int w, int h, int align, int color, int layer) {
        if (isOnScreen(x, y, w, h, align)) {
            slotType[nextSlot] = type;
            posX[nextSlot] = (short) x;
            posY[nextSlot] = (short) y;
            shapeWidth[nextSlot] = (short) w;
            shapeHeight[nextSlot] = (short) h;
            anchor[nextSlot] = align;
            slotColor[nextSlot] = color;
            SpriteRenderer.layer[nextSlot] = (short) layer;
            advanceSlot();
        }
    }

    /**
     * Culls with the full image size, loading the image if needed, and records the whole image as
     * the source rectangle. Because imageId goes through getImage, it must be below 75 here even
     * though drawImageSprite accepts larger ids.
     */
    public static void addImageSlot(int imageId, int x, int y, int align, byte flip, int layer) {
        if (isOnScreen(x, y, getImage(imageId).getWidth(), getImage(imageId).getHeight(), align)) {
            imageIndex[nextSlot] = (short) imageId;
            posX[nextSlot] = (short) x;
            posY[nextSlot] = (short) y;
            srcX[nextSlot] = 0;
            srcY[nextSlot] = 0;
            srcWidth[nextSlot] = (short) getImage(imageId).getWidth();
            srcHeight[nextSlot] = (short) getImage(imageId).getHeight();
            anchor[nextSlot] = align;
            flipFlag[nextSlot] = flip;
            SpriteRenderer.layer[nextSlot] = (short) layer;
            slotType[nextSlot] = DRAW_IMAGE;
            advanceSlot();
        }
    }

    /**
     * Culls with the clip size, not the image size; cx and cy are the top-left of the source
     * rectangle in the unflipped image. The image is not loaded here, so any id range
     * drawImageSprite accepts works.
     */
    public static void addClippedImageSlot(int imageId, int x, int y, int cx, int cy, int width, int height, int align, byte flip, int layer) {
        if (isOnScreen(x, y, width, height, align)) {
            imageIndex[nextSlot] = (short) imageId;
            posX[nextSlot] = (short) x;
            posY[nextSlot] = (short) y;
            srcX[nextSlot] = (short) cx;
            srcY[nextSlot] = (short) cy;
            srcWidth[nextSlot] = (short) width;
            srcHeight[nextSlot] = (short) height;
            anchor[nextSlot] = align;
            flipFlag[nextSlot] = flip;
            SpriteRenderer.layer[nextSlot] = (short) layer;
            slotType[nextSlot] = DRAW_IMAGE;
            advanceSlot();
        }
    }

    /**
     * data holds source x, y, width and height. Java bytes are signed, so each value must lie
     * between -128 and 127.
     */
    public static void addImageSlotFromBytes(int imageId, int x, int y, byte[] data, int align, byte flip, int layer) {
        if (isOnScreen(x, y, data[2], data[3], align)) {
            imageIndex[nextSlot] = (short) imageId;
            posX[nextSlot] = (short) x;
            posY[nextSlot] = (short) y;
            srcX[nextSlot] = data[0];
            srcY[nextSlot] = data[1];
            srcWidth[nextSlot] = data[2];
            srcHeight[nextSlot] = data[3];
            anchor[nextSlot] = align;
            flipFlag[nextSlot] = flip;
            SpriteRenderer.layer[nextSlot] = (short) layer;
            slotType[nextSlot] = DRAW_IMAGE;
            advanceSlot();
        }
    }

    /**
     * Same layout as the byte form, stored without a cast.
     */
    public static void addImageSlotFromShorts(int imageId, int x, int y, short[] data, int align, byte flip, int layer) {
        if (isOnScreen(x, y, data[2], data[3], align)) {
            imageIndex[nextSlot] = (short) imageId;
            posX[nextSlot] = (short) x;
            posY[nextSlot] = (short) y;
            srcX[nextSlot] = data[0];
            srcY[nextSlot] = data[1];
            srcWidth[nextSlot] = data[2];
            srcHeight[nextSlot] = data[3];
            anchor[nextSlot] = align;
            flipFlag[nextSlot] = flip;
            SpriteRenderer.layer[nextSlot] = (short) layer;
            slotType[nextSlot] = DRAW_IMAGE;
            advanceSlot();
        }
    }

    /**
     * Int entries are cast to short, so values outside the short range wrap.
     */
    public static void addImageSlotFromInts(int imageId, int x, int y, int[] data, int align, byte flip, int layer) {
        if (isOnScreen(x, y, data[2], data[3], align)) {
            imageIndex[nextSlot] = (short) imageId;
            posX[nextSlot] = (short) x;
            posY[nextSlot] = (short) y;
            srcX[nextSlot] = (short) data[0];
            srcY[nextSlot] = (short) data[1];
            srcWidth[nextSlot] = (short) data[2];
            srcHeight[nextSlot] = (short) data[3];
            anchor[nextSlot] = align;
            flipFlag[nextSlot] = flip;
            SpriteRenderer.layer[nextSlot] = (short) layer;
            slotType[nextSlot] = DRAW_IMAGE;
            advanceSlot();
        }
    }

    /**
     * imgId ranges: below 300 selects IMAGE_NAMES, 300..999 selects a map frame (id/300 slot,
     * id%300 frame), and 1000 and above selects largeImageCache[id % 1000], loaded from
     * IMAGE_NAMES on first use.
     */
    public static void drawImageSprite(Graphics g, int imgId, int x, int y, int cx, int cy, int w, int h, int align, int transform) {
        Image img;
        if (imgId >= 300) {
            if (imgId < 1000) {
                img = getMapImage(imgId, transform);
            } else {
                // Ids of 1000 and above load lazily from IMAGE_NAMES[id % 1000], e.g. 1041 uses
                // index 41. Only the original is cached, so for this range transform moves cx and
                // cy but the image is drawn unflipped.
                if (largeImageCache[imgId % 1000] == null)
                    largeImageCache[imgId % 1000] = loadImage(IMAGE_NAMES[imgId % 1000]);
                img = largeImageCache[imgId % 1000];
            }
        } else {
            img = getTransformedImage(imgId, transform);
        }
        // The source rectangle is given in unflipped coordinates, so its origin is reflected to
        // match the flipped image. Example: width 100, cx 10, w 20 under FLIP_MIRROR gives cx 100
        // - 30 = 70.
        switch (transform) {
            case FLIP_MIRROR:
                cx = img.getWidth() - (cx + w);
                break;
            case FLIP_MIRROR_ROT180:
                cy = img.getHeight() - (cy + h);
                break;
            case FLIP_ROT180:
                cx = img.getWidth() - (cx + w);
                cy = img.getHeight() - (cy + h);
                break;
        }
        // The clip is the w-by-h destination box placed by align, and the whole image is drawn
        // shifted by -cx, -cy so only the source rectangle shows. Any align other than these six
        // cases draws nothing.
        switch (align) {
            case 17:
                // 17 centres the box on x with its top at y; for x 50, w 20 the clip starts at 40.
                g.setClip(x - (w >>> 1), y, w, h);
                g.drawImage(img, x - cx - (w >>> 1), y - cy, Graphics.LEFT | Graphics.TOP);
                break;
            case 24:
                // 24 ends the box at x.
                g.setClip(x - w, y, w, h);
                g.drawImage(img, (x - cx) - w, y - cy, Graphics.LEFT | Graphics.TOP);
                break;
            case 3:
                // 3 centres the box on both axes.
                g.setClip(x - (w >>> 1), y - (h >>> 1), w, h);
                g.drawImage(img, x - cx - (w >>> 1), y - cy - (h >>> 1), Graphics.LEFT | Graphics.TOP);
                break;
            case 33:
                // 33 centres the box on x with its bottom at y.
                g.setClip(x - (w >>> 1), y - h, w, h);
                g.drawImage(img, x - cx - (w >>> 1), y - cy - h, Graphics.LEFT | Graphics.TOP);
                break;
            case 20:
                g.setClip(x, y, w, h);
                g.drawImage(img, x - cx, y - cy, Graphics.LEFT | Graphics.TOP);
                break;
            case 36:
                // 36 puts the box's bottom-left at (x, y).
                g.setClip(x, y - h, w, h);
                g.drawImage(img, x - cx, y - cy - h, Graphics.LEFT | Graphics.TOP);
                break;
        }
        // The clip is then reset to a screen-sized window at the scroll offset, so later drawing
        // on g is not held inside this sprite's box.
        g.setClip(TileMap.scrollX, TileMap.scrollY, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * 判断矩形区域是否在屏幕内
     */
    public static final boolean isOnScreen(int x, int y, int w, int h, int anchor) {
        // Positions are in world space; subtracting the scroll gives screen space. The comparisons
        // are strict, so a box that only touches a screen edge counts as off screen. Example:
        // scrollX 100, screen width 240, x 90, w 20 gives -10 > -20, so the box is visible.
        switch (anchor) {
            case ANCHOR_TOP_LEFT:
                // 左上角锚点
                if (x - TileMap.scrollX > -w && x - TileMap.scrollX < GameCanvas.screenWidth && y - TileMap.scrollY > -h && y - TileMap.scrollY < GameCanvas.screenHeight) {
                    return true;
                }
                break;
            case ANCHOR_BOTTOM_LEFT:
                // 左下角锚点
                if (x - TileMap.scrollX > -w && x - TileMap.scrollX < GameCanvas.screenWidth && y - TileMap.scrollY > 0 && y - TileMap.scrollY < GameCanvas.screenHeight + h) {
                    return true;
                }
                break;
        }
        return false;
    }

    public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Both y values are bottom edges and become top edges here. The <= tests let boxes that
        // share an edge intersect. Example: (0, 10, 5, 5) spans y 5 to 10 and (5, 20, 5, 10) spans
        // y 10 to 20; they touch at x 5 and y 10, so the result is true.
        y1 -= h1;
        y2 -= h2;
        if (x1 <= x2 + w2 && x2 <= x1 + w1 && y1 <= y2 + h2 && y2 <= y1 + h1) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean collides(Sprite sprite1, Sprite sprite2) {
        // posY goes in as the y argument, so it is read as each sprite's bottom edge.
        if (intersects(sprite1.posX, sprite1.posY, sprite1.width, sprite1.height, sprite2.posX, sprite2.posY, sprite2.width, sprite2.height)) {
            return true;
        } else {
            return false;
        }
    }

    public static void drawText(Graphics g, String text, int x, int y, int align, int color) {
        g.setColor(color);
        g.drawString(text, x, y, align);
    }

    private static void advanceSlot() {
        // Logs the slot just filled, then moves on. nextSlot wraps to 0 after slot 299, reusing
        // the oldest slot, while slotOrderCount only grows here.
        slotOrder[slotOrderCount++] = nextSlot;
        if (++nextSlot == MAX_SLOTS) {
            nextSlot = 0;
        }
    }

    public static void drawSlot(Graphics g, int slot) {
        int topY;
        switch (slotType[slot]) {
            case DRAW_ROUND_RECT:
                topY = posY[slot];
                // Any anchor other than top-left is read as bottom-left: y is the bottom edge and
                // the height is subtracted. For y 100 and height 30 drawing starts at y 70.
                if (anchor[slot] != ANCHOR_TOP_LEFT) {
                    topY = posY[slot] - shapeHeight[slot];
                }
                g.setColor(slotColor[slot]);
                if (slotFilled[slot]) {
                    g.fillRoundRect(posX[slot], topY, shapeWidth[slot], shapeHeight[slot], arcWidth[slot], arcHeight[slot]);
                } else {
                    g.drawRoundRect(posX[slot], topY, shapeWidth[slot], shapeHeight[slot], arcWidth[slot], arcHeight[slot]);
                }
                break;
            case DRAW_RECT:
                topY = posY[slot];
                if (anchor[slot] != ANCHOR_TOP_LEFT) {
                    topY = posY[slot] - shapeHeight[slot];
                }
                g.setColor(slotColor[slot]);
                if (slotFilled[slot]) {
                    g.fillRect(posX[slot], topY, shapeWidth[slot], shapeHeight[slot]);
                } else {
                    g.drawRect(posX[slot], topY, shapeWidth[slot], shapeHeight[slot]);
                }
                break;
            case DRAW_ARC:
                topY = posY[slot];
                if (anchor[slot] != ANCHOR_TOP_LEFT) {
                    topY = posY[slot] - shapeHeight[slot];
                }
                g.setColor(slotColor[slot]);
                if (slotFilled[slot]) {
                    g.fillArc(posX[slot], topY, shapeWidth[slot], shapeHeight[slot], arcWidth[slot], arcHeight[slot]);
                } else {
                    g.drawArc(posX[slot], topY, shapeWidth[slot], shapeHeight[slot], arcWidth[slot], arcHeight[slot]);
                }
                break;
            case DRAW_LINE:
                g.setColor(slotColor[slot]);
                // Draws from (posX, posY) to (shapeWidth, shapeHeight) as absolute coordinates.
                g.drawLine(posX[slot], posY[slot], shapeWidth[slot], shapeHeight[slot]);
                break;
            case DRAW_TEXT:
                SpriteRenderer.drawText(g, slotText[slot], posX[slot], posY[slot], anchor[slot], slotColor[slot]);
                slotText[slot] = null;
                break;
            case DRAW_IMAGE:
                // flipFlag goes in as transform, so it selects both the cached variant and the
                // rectangle reflection.
                drawImageSprite(g, imageIndex[slot], posX[slot], posY[slot], srcX[slot], srcY[slot], srcWidth[slot], srcHeight[slot], anchor[slot], flipFlag[slot]);
                break;
        }
    }

    public static boolean isBitSet(short value, byte bit) {
        // Shifts right arithmetically, then masks the lowest bit. Example: value 5, bit 2 gives (5
        // >> 2) & 1 = 1, so true. For bit 15 a negative short gives true, since sign extension
        // keeps that bit set.
        return ((value >> bit & 1) == 1);
    }

}
