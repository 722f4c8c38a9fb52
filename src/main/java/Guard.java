/**
 * Integrity table. Slot N holds the value its caller compares: 0-7 GameScreen.integrityKey0..7,
 * 14-17 TileMap.GUARD_KEY14..17, 18 and 19 Actor.guardA and guardB. Slots no caller reads stay 0.
 * KEYS is the same table under the name TileMap reads.
 */
public final class Guard
{
    public static final int[] checks = {37996, 48726, 25730, 63065, 60923, 41811, 10868, 56453,
            0, 0, 0, 0, 0, 0, 40866, 52182, 30000, 29234, 28051, 55034};
    public static final int[] KEYS = checks;
}
