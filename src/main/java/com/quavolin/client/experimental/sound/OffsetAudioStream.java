/*
 * Wraps an audio stream so playback begins a given number of seconds in. The constructor turns the
 * offset into a byte count of whole frames. The first read then discards that many bytes from the
 * delegate before returning real data.
 */
package com.quavolin.client.experimental.sound;

import java.io.IOException;
import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.sounds.AudioStream;

public final class OffsetAudioStream implements AudioStream {
    /**
     * Upper limit for one discarding read, 256 KiB.
     */
    private static final int MAX_SKIP_CHUNK_BYTES = 262_144;

    private final AudioStream delegate;
    private long pendingSkipBytes;

    public OffsetAudioStream(AudioStream delegate, double startOffsetSeconds) {
        this.delegate = delegate;
        AudioFormat format = delegate.getFormat();
        int frameSize = Math.max(1, format.getFrameSize());
        double frameRate = format.getFrameRate() > 0.0F ? format.getFrameRate() : format.getSampleRate();
        // Negative offsets become 0, and a rate of 0 or less falls back to the sample rate. For
        // example, 1.5 s at 44100 frames per second with 4-byte frames gives 66150 frames, or
        // 264600 bytes.
        long framesToSkip = Math.max(0L, (long) Math.floor(Math.max(0.0, startOffsetSeconds) * Math.max(1.0, frameRate)));
        this.pendingSkipBytes = framesToSkip * frameSize;
    }

    @Override
    public AudioFormat getFormat() {
        return delegate.getFormat();
    }

    @Override
    public ByteBuffer read(int size) throws IOException {
        skipPendingFrames();
        return delegate.read(size);
    }

    private void skipPendingFrames() throws IOException {
        if (pendingSkipBytes <= 0L) {
            return;
        }

        int frameSize = Math.max(1, getFormat().getFrameSize());
        while (pendingSkipBytes > 0L) {
            int requested = (int) Math.min(pendingSkipBytes, MAX_SKIP_CHUNK_BYTES);
            // Rounds the request down to whole frames. A remainder smaller than one frame still
            // reads one frame.
            requested -= requested % frameSize;
            if (requested <= 0) {
                requested = frameSize;
            }

            ByteBuffer skipped = delegate.read(requested);
            int decodedBytes = skipped.remaining();
            // An empty read is taken as end of stream. Skipping ends, and the caller's read goes
            // straight to the delegate.
            if (decodedBytes <= 0) {
                pendingSkipBytes = 0L;
                return;
            }

            // Subtracts the bytes actually returned, which may differ from the request, and never
            // lets the count drop below 0.
            pendingSkipBytes = Math.max(0L, pendingSkipBytes - decodedBytes);
        }
    }

    @Override
    public void close() throws IOException {
        delegate.close();
    }
}
