// Stand-in for Minecraft's net.minecraft.client.sounds.ChannelAccess (not served): only the members this mod uses.
package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.Channel;
import java.util.function.Consumer;

/** Hands out audio channels. Work on a channel runs at once (there is no sound thread here). */
public class ChannelAccess {
	private int nextSource = 1;

	public ChannelHandle createHandle() {
		return new ChannelHandle(new Channel(nextSource++));
	}

	/** One channel playing one sound. */
	public static class ChannelHandle {
		private Channel channel;
		private boolean stopped;

		public ChannelHandle(Channel channel) {
			this.channel = channel;
		}

		public boolean isStopped() {
			return stopped;
		}

		/** Runs the task on the channel, if it is still there. */
		public void execute(Consumer<Channel> task) {
			if (channel != null) task.accept(channel);
		}

		/** Stops and destroys the channel. */
		public void release() {
			stopped = true;
			if (channel != null) {
				channel.destroy();
				channel = null;
			}
		}
	}
}
