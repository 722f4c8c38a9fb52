/**
 * The hero. Smallest compiling form, replaced by the Player issue.
 */
public class Player extends Sprite
{
    public static boolean blockInput, lockInput, scrollHorizontally = true;
    public static int upgradeLevel;
    boolean drilling, stopped, frozen, moving, inputLocked, hasSaved;
    int jumpCount, lockTimer, animIndex, effectX, effectY;
    byte savedState, defaultState;
    GameScreen world;

    public Player(GameScreen screen)
    {
        world = screen;
        width = 16;
        height = 40;
        hp = speedY = 10;
        damage = 1;
    }

    public void setState(byte state) { type = state; score = 0; }
    public void changeAnimation(byte state) { setState(state); }
    public void setAnimation(byte state) { setState(state); }
    public void onKey(int keyCode) {}
    public void tick() {}
    public void update() {}
    public void updateAnimation() {}
    public void updateFlags() {}
    public void render() {}
    public void drawPlayer() {}
    public void takeDamage(int amount) { hp -= amount; }
    public void reset() {}
    public void loadStateById(int screen) {}
    public void spawnEffect(int x, int y, int type, boolean flip, int a, int b, int c, int d) {}
}
