/**
 * Music. Smallest compiling form, replaced by the music issue.
 */
public class SoundPlayer
{
    public void play(int track) {}
    public void pause(int track) {}
    public static void stopAll() {}
}
