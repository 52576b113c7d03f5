// Stand-in for Minecraft's net.minecraft.client.sounds.AudioStream (not served): only the members this mod uses.
package net.minecraft.client.sounds;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import javax.sound.sampled.AudioFormat;

/** Decoded audio read in chunks. */
public interface AudioStream extends Closeable {
	AudioFormat getFormat();

	/** Up to {@code size} bytes of decoded audio; an empty buffer at the end. */
	ByteBuffer read(int size) throws IOException;
}
