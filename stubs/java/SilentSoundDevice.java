/*
 * Gives Java Sound, through the MixerProvider service, a mixer whose output lines only keep time,
 * and only when no other loaded provider offers an output line.
 */
import java.util.ServiceLoader;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for a sound device, for machines without a sound card; test and run class paths only,
 * never the game's jar. A Java Sound mixer, registered in
 * META-INF/services/javax.sound.sampled.spi.MixerProvider, whose output lines take samples at the
 * pace a card would play them and discard them. Java's MIDI synthesizer, which MicroEmulator's
 * players use, needs such a line to open.
 */
public class SilentSoundDevice extends MixerProvider
{
    static final Mixer.Info info = new Mixer.Info("Silent sound device", "stubs",
            "Stand-in for a sound card: discards the samples", "1.0")
    {
    };
    static final Mixer mixer = new SilentMixer();
    static final Mixer.Info[] offered = offer();

    /**
     * Offers the mixer only where no other mixer has an output line, so a sound card keeps the
     * sound where there is one.
     */
    static Mixer.Info[] offer()
    {
        for (MixerProvider provider : ServiceLoader.load(MixerProvider.class))
            if (!(provider instanceof SilentSoundDevice))
                for (Mixer.Info other : provider.getMixerInfo())
                    if (provider.getMixer(other).isLineSupported(SilentMixer.outputInfo))
                        return new Mixer.Info[0];
        return new Mixer.Info[] {info};
    }

    public Mixer.Info[] getMixerInfo()
    {
        return offered;
    }

    public Mixer getMixer(Mixer.Info mixerInfo)
    {
        if (!info.equals(mixerInfo))
            throw new IllegalArgumentException("Not this provider's mixer: " + mixerInfo);
        return mixer;
    }

    /**
     * What the mixer and its lines share: no controls, no listeners, an open flag.
     */
    abstract static class SilentLineBase implements Line
    {
        boolean open;

        public boolean isOpen()
        {
            return open;
        }

        public Control[] getControls()
        {
            return new Control[0];
        }

        public boolean isControlSupported(Control.Type control)
        {
            return false;
        }

        public Control getControl(Control.Type control)
        {
            throw new IllegalArgumentException("No controls");
        }

        public void addLineListener(LineListener listener)
        {
        }

        public void removeLineListener(LineListener listener)
        {
        }
    }

    /**
     * Has output lines only, any number of them, in any format.
     */
    static class SilentMixer extends SilentLineBase implements Mixer
    {
        static final Line.Info outputInfo = new Line.Info(SourceDataLine.class);

        public Mixer.Info getMixerInfo()
        {
            return info;
        }

        public Line.Info[] getSourceLineInfo()
        {
            return new Line.Info[] {outputInfo};
        }

        public Line.Info[] getTargetLineInfo()
        {
            return new Line.Info[0];
        }

        public Line.Info[] getSourceLineInfo(Line.Info lineInfo)
        {
            return isLineSupported(lineInfo) ? getSourceLineInfo() : new Line.Info[0];
        }

        public Line.Info[] getTargetLineInfo(Line.Info lineInfo)
        {
            return new Line.Info[0];
        }

        public boolean isLineSupported(Line.Info lineInfo)
        {
            return outputInfo.matches(lineInfo);
        }

        public Line getLine(Line.Info lineInfo)
        {
            if (!isLineSupported(lineInfo))
                throw new IllegalArgumentException("Only output lines: " + lineInfo);
            return new SilentLine();
        }

        public int getMaxLines(Line.Info lineInfo)
        {
            return isLineSupported(lineInfo) ? AudioSystem.NOT_SPECIFIED : 0;
        }

        public Line[] getSourceLines()
        {
            return new Line[0];
        }

        public Line[] getTargetLines()
        {
            return new Line[0];
        }

        public void synchronize(Line[] lines, boolean maintainSync)
        {
            throw new IllegalArgumentException("No synchronization");
        }

        public void unsynchronize(Line[] lines)
        {
        }

        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync)
        {
            return false;
        }

        public Line.Info getLineInfo()
        {
            return new Line.Info(Mixer.class);
        }

        public void open()
        {
            open = true;
        }

        public void close()
        {
            open = false;
        }
    }

    /**
     * An output line: write waits as long as the samples would take to play, then drops them.
     */
    static class SilentLine extends SilentLineBase implements SourceDataLine
    {
        AudioFormat format = new AudioFormat(44100, 16, 2, true, false);
        int bufferSize;
        long framesWritten;
        boolean running;

        public void open(AudioFormat audioFormat, int size)
        {
            format = audioFormat;
            bufferSize = size > 0 ? size : bytesPerSecond() / 2;
            framesWritten = 0;
            open = true;
        }

        public void open(AudioFormat audioFormat)
        {
            open(audioFormat, AudioSystem.NOT_SPECIFIED);
        }

        public void open()
        {
            open(format);
        }

        public int write(byte[] b, int off, int len)
        {
            int frameSize = Math.max(format.getFrameSize(), 1);
            // A real SourceDataLine throws IllegalArgumentException when len is not a whole number
            // of frames. This stub instead drops the trailing partial frame, so with the default
            // 4-byte frames a len of 10 writes 8.
            len -= len % frameSize;
            framesWritten += len / frameSize;
            if (bytesPerSecond() > 0)
            {
                try
                {
                    Thread.sleep(len * 1000L / bytesPerSecond());
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                }
            }
            return len;
        }

        int bytesPerSecond()
        {
            return (int) (format.getFrameSize() * format.getFrameRate());
        }

        public void close()
        {
            open = false;
            running = false;
        }

        public void start()
        {
            running = true;
        }

        public void stop()
        {
            running = false;
        }

        public boolean isRunning()
        {
            return running;
        }

        public boolean isActive()
        {
            return running;
        }

        /**
         * A real line's drain blocks until its queued samples have played. Here write has already
         * slept for their play time, so nothing is queued and this returns at once.
         */
        public void drain()
        {
        }

        public void flush()
        {
        }

        public AudioFormat getFormat()
        {
            return format;
        }

        public int getBufferSize()
        {
            return bufferSize;
        }

        /**
         * This always reports the whole buffer, although write sleeps for the play time of any
         * length. After open() with the default format it is 176400 bytes a second halved, 88200.
         */
        public int available()
        {
            return bufferSize;
        }

        public int getFramePosition()
        {
            return (int) framesWritten;
        }

        public long getLongFramePosition()
        {
            return framesWritten;
        }

        public long getMicrosecondPosition()
        {
            return (long) (framesWritten * 1000000L / format.getFrameRate());
        }

        public float getLevel()
        {
            return AudioSystem.NOT_SPECIFIED;
        }

        public Line.Info getLineInfo()
        {
            return SilentMixer.outputInfo;
        }
    }
}
