// Stand-in for Minecraft's net.minecraft.client.DeltaTracker (not served): only the members this mod uses.
package net.minecraft.client;

/** Frame timing: how far into the current tick the frame is, and how many ticks the frame took. */
public interface DeltaTracker {
	float getGameTimeDeltaTicks();

	float getGameTimeDeltaPartialTick(boolean runsNormally);

	float getRealtimeDeltaTicks();

	/** Held values a host sets each frame. */
	class Timer implements DeltaTracker {
		private float gameTimeDeltaTicks = 1.0F;
		private float partialTick;
		private float pausedPartialTick;
		private float realtimeDeltaTicks = 1.0F;

		@Override
		public float getGameTimeDeltaTicks() {
			return gameTimeDeltaTicks;
		}

		@Override
		public float getGameTimeDeltaPartialTick(boolean runsNormally) {
			return runsNormally ? partialTick : pausedPartialTick;
		}

		@Override
		public float getRealtimeDeltaTicks() {
			return realtimeDeltaTicks;
		}

		/** Sets the frame timing: ticks passed in game time and in real time, and the partial tick. */
		public void set(float gameTimeDeltaTicks, float realtimeDeltaTicks, float partialTick) {
			this.gameTimeDeltaTicks = gameTimeDeltaTicks;
			this.realtimeDeltaTicks = realtimeDeltaTicks;
			this.partialTick = partialTick;
		}
	}
}
