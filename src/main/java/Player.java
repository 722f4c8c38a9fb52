/**
 * The hero. type holds the state id, score the step within it and active the facing (true faces
 * left). posY is the feet. visible is the drill's spin: true forward (key 1), false reverse
 * (key 3).
 *
 * States: 0 walking, 1 crouching, 5 jumping up, 6 jumping down, 7 dying, 9 standing, 10 standing
 * after the drill stops, 13 taking the hidden item, 14 and 38 walking onto a screen to the right
 * and to the left, 15 landing, 16 falling, 22 and 23 the spring jump up and down, 25 drilling
 * against something, 26 jumping with the drill on, 27 jumping off a hook, 28 hanging on a block or
 * lift by the drill, 29 drilling downward, 30 drilling upward, 34 riding a track up, 35 down, 37
 * sideways, 36 just off a track.
 */
public class Player extends Sprite
{
    /**
     * Holds all input while set. The player sets it where the walk onto a screen starts, and
     * GameCanvas clears it when the walk ends.
     */
    public static boolean blockInput;
    /**
     * Holds walking and jumping while the player rides a track.
     */
    public static boolean lockInput;
    /**
     * Lets TileMap.updateScroll follow the player sideways.
     */
    public static boolean scrollHorizontally;
    /**
     * Hidden items taken in the current part of the game, 0 to 2.
     */
    public static int upgradeLevel;

    GameScreen world;
    boolean drilling;
    /**
     * Set once the player is placed on a running game; GameCanvas clears it when a new game or a
     * new part starts, which then begins at the start of screen 100 or 200.
     */
    boolean placed;
    /**
     * Holds all input until lockTimer runs out.
     */
    boolean frozen;
    /**
     * The spin is in its last stretch: a press of 1 or 3 now renews it.
     */
    boolean renewable;
    /**
     * A walk key is held.
     */
    boolean moving;
    boolean hasSaved;
    /**
     * Renewals of the running spin, at most 2; each adds one to damage.
     */
    int spinRenewals;
    /**
     * Frames before the drill can start again after it stopped or a ride ended.
     */
    int lockTimer;
    /**
     * The frame of the body drawn, picked by updateAnimation from the state's step table.
     */
    int animIndex;
    /**
     * The drill tip, where GameScreen spawns the spark effect.
     */
    int effectX, effectY;
    /**
     * The state taken when placed on the next screen: a riding state carries over, any other
     * state becomes defaultState.
     */
    byte savedState = 9, defaultState = 9;

    /**
     * Frames of spin left; the last renewWindow frames may be renewed.
     */
    int spin;
    static final int spinFrames = 60, renewWindow = 20;
    /**
     * Vertical and horizontal speed while in the air.
     */
    int speedUp, speedAside;
    /**
     * Frames of spin the drill has turned on the block it drills in states 29 and 30.
     */
    int drillCount;
    /**
     * The item effect drawn by drawPlayer: position, motion, frames left and mirroring.
     */
    int effectItemX, effectItemY, effectItemDX, effectItemDY, effectItemFrames;
    boolean effectItemMirrored;

    public Player(GameScreen screen)
    {
        world = screen;
        width = 16;
        height = 40;
        maxHp = 150;
        hp = maxHp;
        damage = 1;
        type = 9;
    }

    /**
     * Sets the state and starts it from its first step, with the air speeds each jump starts
     * with. Every caller that changes the state goes through here.
     */
    public void setState(byte state)
    {
        score = 0;
        type = state;
        height = state == 1 || state == 29 ? 24 : 40;
        int forward = active ? -4 : 4;
        switch (state)
        {
            case 5:
            case 26:
                speedUp = -14;
                speedAside = forward;
                break;
            case 27:
                speedUp = -14;
                speedAside = -forward;
                break;
            case 22:
                // The spring throws the player away from the block, higher with each upgrade.
                speedUp = -16 - 2 * upgradeLevel;
                speedAside = -forward;
                break;
            case 16:
            case 36:
                speedUp = 0;
                speedAside = 0;
                break;
            case 30:
                speedAside = 0;
                break;
            case 34:
            case 35:
            case 37:
                lockInput = true;
                break;
        }
        savedState = state == 34 || state == 35 || state == 37 ? state : defaultState;
    }

    public void changeAnimation(byte state)
    {
        setState(state);
    }

    public void setAnimation(byte state)
    {
        setState(state);
    }

    /**
     * Ground states, where a walk, a crouch or a jump may start.
     */
    private boolean onGroundState()
    {
        return type == 0 || type == 9 || type == 10 || type == 15 || type == 25;
    }

    public void onKey(int keyCode)
    {
        if (blockInput || frozen || type == 7 || type == 13)
            return;
        switch (keyCode)
        {
            case GameCanvas.keyLeft:
            case GameCanvas.keyNum4:
            case GameCanvas.keyRight:
            case GameCanvas.keyNum6:
                boolean left = keyCode == GameCanvas.keyLeft || keyCode == GameCanvas.keyNum4;
                // Hanging on a hook, left and right change the side of it. A lift's hook
                // (GameScreen.checkHooks) places him by his facing. On a spring block he moves to
                // its other side, where the drill box (14 px ahead facing right, 26 px behind
                // facing left, 20 wide) keeps the same 4 px from the block: 92 px along.
                if (type == 28)
                {
                    if (world.jumped && active != left)
                        posX += left ? 92 : -92;
                    active = left;
                }
                else if (onGroundState() && !lockInput)
                {
                    active = left;
                    moving = true;
                    setState((byte) 0);
                }
                break;
            case GameCanvas.keyUp:
            case GameCanvas.keyNum2:
                if (type == 28)
                {
                    setState(world.jumped ? (byte) 22 : (byte) 27);
                    world.jumped = false;
                    world.hooked = false;
                }
                else if (drilling && (type == 5 || type == 6 || type == 16 || type == 22 || type == 23
                        || type == 26 || type == 27))
                {
                    setState((byte) 30);
                }
                else if ((onGroundState() || type == 1) && !lockInput)
                {
                    moving = false;
                    setState(drilling ? (byte) 26 : (byte) 5);
                }
                break;
            case GameCanvas.keyDown:
            case GameCanvas.keyNum8:
                if (onGroundState() && !lockInput)
                {
                    moving = false;
                    setState((byte) 1);
                }
                break;
            case GameCanvas.keyNum5:
                // Opens the door the player stands at; checkExits lets him through once it is open.
                int door = world.findCollidingEntity(this, 6);
                if (door != -1 && world.stage.objects[door][5] == TileMap.STATE_CLOSED)
                    world.stage.objects[door][5] = TileMap.STATE_OPENING;
                break;
            case GameCanvas.keyNum1:
            case GameCanvas.keyNum3:
                startDrill(keyCode == GameCanvas.keyNum1);
                break;
        }
    }

    /**
     * Starts the drill with the spin of the key, turns a running one to that spin, or renews it
     * when pressed again in the last stretch of its spin.
     */
    private void startDrill(boolean forward)
    {
        if (lockTimer > 0)
            return;
        if (!drilling)
        {
            drilling = true;
            spin = spinFrames;
            spinRenewals = 0;
            renewable = false;
        }
        else if (visible == forward && renewable)
        {
            spin = spinFrames;
            renewable = false;
            if (spinRenewals < 2)
                spinRenewals++;
        }
        visible = forward;
        damage = (short) (1 + upgradeLevel + spinRenewals);
        if (type == 1)
            setState((byte) 29);
    }

    /**
     * A key was released: a walk or a crouch ends.
     */
    public void onKeyReleased()
    {
        moving = false;
        if (type == 0 || type == 1)
            setState((byte) 9);
    }

    /**
     * True when the feet rest on a floor tile or on a standing block or gangway.
     */
    private boolean onFloor()
    {
        TileMap stage = world.stage;
        for (int x = posX + 2; x < posX + width; x += width - 5)
        {
            // A ledge (isSpecialTile) holds only at its top edge.
            if (!stage.isPassable(x, posY) && (posY % 24 == 0 || !stage.isSpecialTile(x, posY)))
                return true;
        }
        int index = world.findCollidingEntity(this, 0);
        return index != -1 && posY >= objectTop(stage.objects[index]);
    }

    /**
     * The top edge of an object row that the feet stand on. Rows hold their bottom edge in [1].
     */
    private static int objectTop(short[] object)
    {
        switch (object[2])
        {
            case 5:
                return object[1] - 24 - object[3] * 12;
            case 7:
                return object[1] - 48;
            case 8:
                return object[1] - 20;
            default:
                return object[1] - 24;
        }
    }

    /**
     * Moves sideways one pixel at a time until a wall tile, a standing block or a side of the map
     * stops the body.
     */
    private void moveAside(int dx)
    {
        int step = dx > 0 ? 1 : -1;
        for (int i = 0; i != dx; i += step)
        {
            int edge = step > 0 ? posX + width : posX - 1;
            // The map's sides hold the player, except while he walks onto the screen from beyond.
            if ((edge < 0 || edge >= world.stage.tileCounts[0] * 24) && type != 14 && type != 38)
                return;
            if (!world.stage.canMoveTo(edge, posY - 1) || !world.stage.canMoveTo(edge, posY - height / 2)
                    || !world.stage.canMoveTo(edge, posY - height + 1))
                return;
            posX += step;
            if (world.findCollidingEntity(this, 1) != -1)
            {
                posX -= step;
                return;
            }
        }
    }

    /**
     * Moves up one pixel at a time until a ceiling tile or a block stops the head; returns false
     * when stopped.
     */
    private boolean moveUp(int dy)
    {
        for (int i = 0; i < dy; i++)
        {
            int head = posY - height - 1;
            if (!world.stage.canStep(posX + 2, head) || !world.stage.canStep(posX + width - 3, head))
                return false;
            posY--;
            if (world.findCollidingEntity(this, 2) != -1)
            {
                posY++;
                return false;
            }
        }
        return true;
    }

    /**
     * Falls up to dy pixels; returns true on landing.
     */
    private boolean moveDown(int dy)
    {
        for (int i = 0; i < dy; i++)
        {
            if (onFloor())
                return true;
            posY++;
        }
        return onFloor();
    }

    /**
     * Feet placed inside a floor tile, as a spawn point may put them, are lifted to its top.
     */
    private void liftOutOfFloor()
    {
        int foot = posX + width / 2;
        if (!world.stage.isPassable(foot, posY - 1) && !world.stage.isSpecialTile(foot, posY - 1))
            posY = (posY - 1) / 24 * 24;
    }

    /**
     * One frame of movement by state, against the map and the stage objects.
     */
    public void update()
    {
        // A walk ends once its key is let go, also when that happened outside play.
        if (type == 0 && !GameCanvas.keyHeld)
            onKeyReleased();
        switch (type)
        {
            case 0:
            case 14:
            case 38:
                moveAside(type == 14 ? 4 : type == 38 ? -4 : active ? -4 : 4);
                fallIfUnsupported();
                break;
            case 1:
            case 7:
            case 9:
            case 10:
            case 13:
            case 15:
            case 25:
                fallIfUnsupported();
                break;
            case 29:
                // Drilling down, the block under her holds her until it breaks.
                int below = world.findCollidingEntity(this, 3);
                drillObject(below);
                if (below == -1)
                    fallIfUnsupported();
                break;
            case 30:
                drillObject(world.findCollidingEntity(this, 4));
                updateAir();
                break;
            case 5:
            case 6:
            case 16:
            case 22:
            case 23:
            case 26:
            case 27:
            case 36:
                updateAir();
                break;
            case 34:
                posY -= 4;
                break;
            case 35:
                posY += 4;
                break;
            case 37:
                posX += active ? -4 : 4;
                break;
            case 28:
                // GameScreen holds the position on the hook; without the drill it lets go.
                if (!drilling)
                    setState((byte) 16);
                break;
        }
    }

    private void fallIfUnsupported()
    {
        liftOutOfFloor();
        if (!onFloor())
        {
            if (type == 14 || type == 38)
                moveDown(12);
            else if (type != 7)
                setState((byte) 16);
        }
    }

    /**
     * Air motion: the rise slows by 2 each frame and the fall speeds up to 12, with the sideways
     * speed the jump started with.
     */
    private void updateAir()
    {
        if (speedUp < 0)
        {
            if (!moveUp(-speedUp))
                speedUp = 0;
        }
        else
        {
            liftOutOfFloor();
            if (moveDown(speedUp))
            {
                if (type == 36)
                    lockInput = false;
                setState(type == 30 ? (byte) 9 : (byte) 15);
                return;
            }
        }
        if (speedAside != 0)
            moveAside(speedAside);
        speedUp = Math.min(speedUp + 2, 12);
        if (speedUp >= 0 && type == 5)
            type = 6;
        if (speedUp >= 0 && type == 22)
            type = 23;
    }

    /**
     * Drills the block found below (29) or above (30): it loses damage every 10 frames of spin,
     * as updatePlatforms counts for blocks drilled sideways.
     */
    private void drillObject(int index)
    {
        if (index == -1)
            return;
        short[] block = world.stage.objects[index];
        if (++drillCount % 10 == 0)
        {
            block[6] -= damage;
            block[3]--;
            if (block[6] <= 0)
            {
                block[6] = 0;
                block[3] = 0;
                GameScreen.addEffect(block[0] + 10, block[1] - 5, 3, 0, 102);
            }
        }
        effectX = block[0] + 12;
        effectY = type == 29 ? block[1] - 12 : block[1];
    }

    /**
     * Steps the state's animation. Most states loop their step table; dying, landing, taking the
     * item and drilling against something end and move on.
     */
    public void updateAnimation()
    {
        switch (type)
        {
            case 0:
                dataA = new byte[]{1, 1, 2, 2, 3, 3, 4, 4};
                break;
            case 7:
                dataA = new byte[]{7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7};
                break;
            case 13:
                dataA = new byte[]{6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6};
                break;
            case 15:
                dataA = new byte[]{0, 0};
                break;
            case 25:
                dataA = new byte[]{0, 1, 0, 1, 0, 1, 0, 1};
                break;
            default:
                dataA = new byte[]{0, 0};
                break;
        }
        animIndex = dataA[score];
        if (type == 13 && score == 0)
        {
            upgradeLevel = Math.min(upgradeLevel + 1, 2);
            damage = (short) (1 + upgradeLevel + spinRenewals);
        }
        if (++score >= dataA.length)
        {
            switch (type)
            {
                case 7:
                    // The screen closes; with hp 0 GameCanvas leads to the game-over menu.
                    score = dataA.length - 1;
                    GameCanvas.changeState((byte) 15);
                    break;
                case 13:
                case 15:
                case 25:
                    setState((byte) 9);
                    break;
                default:
                    score = 0;
                    break;
            }
        }
    }

    /**
     * Counts the spin down, which stops the drill at 0, and the lock and item effect timers.
     */
    public void updateFlags()
    {
        if (drilling)
        {
            renewable = --spin <= renewWindow;
            if (spin <= 0)
            {
                drilling = false;
                renewable = false;
                spinRenewals = 0;
                lockTimer = 20;
                if (type == 25 || type == 29)
                    setState((byte) 10);
                else if (type == 30)
                    type = 6;
            }
        }
        if (lockTimer > 0)
            lockTimer--;
        else
            frozen = false;
        if (effectItemFrames > 0)
        {
            effectItemFrames--;
            effectItemX += effectItemDX;
            effectItemY += effectItemDY;
        }
    }

    public void takeDamage(int amount)
    {
        if (type == 7)
            return;
        hp -= amount;
        if (hp <= 0)
        {
            hp = 0;
            drilling = false;
            moving = false;
            scrollHorizontally = false;
            setState((byte) 7);
        }
    }

    /**
     * Clears what must not carry over to the next screen.
     */
    public void reset()
    {
        drilling = false;
        renewable = false;
        frozen = false;
        moving = false;
        lockInput = false;
        spinRenewals = 0;
        lockTimer = 0;
        spin = 0;
        drillCount = 0;
        effectItemFrames = 0;
    }

    /**
     * Places the player on a screen: at the spawn of the exit taken, facing as that exit's record
     * says, or at the start of screen 100 or 200 when a new game or part begins there.
     * upgradeLevel counts the hidden items taken in the screen's part of the game (upgrades 0 and
     * 1 for part one, 2 and 3 for part two).
     */
    public void loadStateById(int screen)
    {
        int first = screen < 200 ? 0 : 2;
        upgradeLevel = 0;
        for (int i = first; i < first + 2; i++)
        {
            if (world.upgrades[i] == 0)
                upgradeLevel++;
        }
        damage = (short) (1 + upgradeLevel);
        if (!placed && (screen == 100 || screen == 200))
        {
            world.savedPos[0] = (short) (screen == 100 ? -20 : 30);
            world.savedPos[1] = (short) (screen == 100 ? 240 : 216);
            // The walk onto the screen reads the arrival kind from this record: row 0, exit 0
            // walks in from the left.
            world.savedPos[2] = 0;
            world.savedPos[3] = 0;
            active = false;
        }
        else
            active = world.levelTable[world.savedPos[3]][world.savedPos[2] * 11 + 8] != 0;
        posX = world.savedPos[0];
        posY = world.savedPos[1];
        placed = true;
        setState(savedState);
        blockInput = true;
        scrollHorizontally = true;
    }

    /**
     * The hidden item's effect, drawn by drawPlayer from the four lvup frames. kind is the pickup
     * kind; the effect plays its frames loops times, moving by dx and dy after delay frames.
     */
    public void spawnEffect(int x, int y, int kind, boolean mirrored, int loops, int dx, int dy, int delay)
    {
        effectItemX = x - 4;
        effectItemY = y - height;
        effectItemDX = dx;
        effectItemDY = dy;
        effectItemMirrored = mirrored;
        effectItemFrames = loops * 4 + delay;
    }

    /**
     * The body, from role (41) on foot and in the air, or role1 (42) while drilling, crouching,
     * hanging, riding or taking the item; and the spin gauge under the health bar.
     */
    public void render()
    {
        int image = 41;
        int frame = animIndex;
        switch (type)
        {
            case 1:
                image = 42;
                frame = 2;
                break;
            case 29:
                image = 42;
                frame = 3;
                break;
            case 28:
                image = 42;
                frame = 4;
                break;
            case 34:
            case 35:
            case 36:
            case 37:
                image = 42;
                frame = 5;
                break;
            case 13:
            case 25:
                image = 42;
                break;
            case 30:
                image = 42;
                frame = 7;
                break;
            case 5:
            case 22:
            case 26:
            case 27:
                frame = 5;
                break;
            case 6:
            case 16:
            case 23:
                frame = 6;
                break;
            default:
                if (drilling)
                {
                    image = 42;
                    frame = GameCanvas.animFrame % 2;
                }
                break;
        }
        SpriteRenderer.addClippedImageSlot(image, posX - 4, posY, frame * 24, 0, 24, 40, 36, active ? (byte) 1 : (byte) 0, 29);

        // The gauge shrinks with the spin; the arrow of the spin blinks while it may be renewed.
        if (drilling)
        {
            SpriteRenderer.addClippedImageSlot(4, TileMap.scrollX + 33, TileMap.scrollY + 21, 0, 0, 32 * spin / spinFrames, 4, 20, (byte) 0, 502);
            if (!renewable || GameCanvas.animFrame % 2 == 0)
                SpriteRenderer.addClippedImageSlot(6, TileMap.scrollX + 18, TileMap.scrollY + 17, visible ? 0 : 12, 0, 12, 12, 20, (byte) 0, 502);
        }
    }

    /**
     * The drill, to the side, below (29) or above (30), with its tip in effectX and effectY; the
     * item effect; and the hint spark of a door the player stands at.
     */
    public void drawPlayer()
    {
        if (drilling)
        {
            int frame = GameCanvas.animFrame % 4;
            if (type == 29)
            {
                SpriteRenderer.addClippedImageSlot(47, posX, posY + 24, frame * 16, 0, 16, 24, 36, (byte) 0, 30);
            }
            else if (type == 30)
            {
                SpriteRenderer.addClippedImageSlot(48, posX, posY - height, frame * 16, 0, 16, 24, 36, (byte) 0, 30);
            }
            else
            {
                effectX = active ? posX - 30 : posX + 40;
                effectY = posY - 9;
                SpriteRenderer.addClippedImageSlot(46, active ? posX - 30 : posX + 16, posY - 9, frame * 24, 0, 24, 16, 36, active ? (byte) 1 : (byte) 0, 30);
            }
        }
        if (effectItemFrames > 0)
        {
            SpriteRenderer.addClippedImageSlot(32, effectItemX, effectItemY, effectItemFrames % 4 * 24, 0, 24, 24, 36, effectItemMirrored ? (byte) 1 : (byte) 0, 31);
        }
        world.findCollidingEntity(this, 6);
    }
}
