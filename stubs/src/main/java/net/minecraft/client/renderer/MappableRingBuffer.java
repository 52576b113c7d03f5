// Stand-in for Minecraft's net.minecraft.client.renderer.MappableRingBuffer (not served): only the members this mod uses.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.RenderSystem;
import java.util.function.Supplier;

/** A small ring of equally sized buffers; one is current, {@link #rotate()} moves to the next. */
public class MappableRingBuffer implements AutoCloseable {
	private static final int BUFFER_COUNT = 3;
	private final GpuBuffer[] buffers = new GpuBuffer[BUFFER_COUNT];
	private final int size;
	private int current;

	public MappableRingBuffer(Supplier<String> label, int usage, int size) {
		this.size = size;
		for (int i = 0; i < BUFFER_COUNT; i++) {
			int index = i;
			Supplier<String> name = () -> label.get() + " #" + index;
			this.buffers[i] = RenderSystem.tryGetDevice() != null
					? RenderSystem.getDevice().createBuffer(name, usage, size)
					: new GpuBuffer(name.get(), usage, size);
		}
	}

	public int size() {
		return this.size;
	}

	public void rotate() {
		this.current = (this.current + 1) % BUFFER_COUNT;
	}

	@Override
	public void close() {
		for (GpuBuffer buffer : this.buffers) {
			buffer.close();
		}
	}
}
