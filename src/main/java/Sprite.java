/**
 * 精灵抽象基类
 */
public abstract class Sprite {

    // 精灵类型常量
    public static final byte KIND_0  = 0;
    public static final byte KIND_1  = 1;
    public static final byte KIND_2  = 2;
    public static final byte KIND_3  = 3;
    public static final byte KIND_4  = 4;
    public static final byte KIND_5  = 5;
    public static final byte KIND_6  = 6;
    public static final byte KIND_7  = 7;
    public static final byte KIND_9  = 9;
    public static final byte KIND_10 = 10;
    public static final byte KIND_11 = 11;
    public static final byte KIND_12 = 12;
    public static final byte KIND_13 = 13;
    public static final byte KIND_14 = 14;
    public static final byte KIND_15 = 15;
    public static final byte KIND_16 = 16;
    public static final byte KIND_17 = 17;
    public static final byte KIND_18 = 18;
    public static final byte KIND_19 = 19;
    public static final byte KIND_20 = 20;
    public static final byte KIND_21 = 21;
    public static final byte KIND_22 = 22;
    public static final byte KIND_23 = 23;
    public static final byte KIND_24 = 24;
    public static final byte KIND_25 = 25;
    public static final byte KIND_26 = 26;
    public static final byte KIND_27 = 27;
    public static final byte KIND_28 = 28;
    public static final byte KIND_29 = 29;
    public static final byte KIND_30 = 30;
    public static final byte KIND_31 = 31;
    public static final byte KIND_32 = 32;
    public static final byte KIND_33 = 33;
    public static final byte KIND_34 = 34;
    public static final byte KIND_35 = 35;
    public static final byte KIND_36 = 36;
    public static final byte KIND_37 = 37;
    public static final byte KIND_38 = 38;

    /**
     * type is a plain byte, so any value fits, including the KIND constants above; nothing in this
     * class checks it.
     */
    public byte type;           // 精灵类型ID
    /**
     * SpriteRenderer.collides reads posX as the left edge and posY as the bottom edge, because
     * intersects subtracts height from the y value. With posY 100 and height 30 the collision box
     * spans y 70 to 100.
     */
    public int posX;
    public int posY;
    /**
     * width and height size the collision box; intersects compares with <=, so two sprites whose
     * boxes only share an edge already collide.
     */
    public int width;
    public int height;

    byte flagA;
    byte flagB;

    public short hp;
    public short speedX;
    public short maxHp;
    public short frame;
    public short damage;
    public short lifetime;
    public boolean active;

    public byte direction;

    public int score;
    public byte[] dataA;
    public byte[] dataB;
    public byte[] dataC;

    public short timer;
    public short delay;
    public byte state;

    public boolean visible;

    /**
     * Both methods are abstract with no arguments, so each concrete subclass must supply them; no
     * shared behavior exists here, and render, unlike SpriteRenderer.drawSlot, receives no
     * Graphics.
     */
    public abstract void update();

    public abstract void render();
}
