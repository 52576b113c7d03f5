// Stand-in for Minecraft's net.minecraft.client.Options (not served): only the members this mod uses.
package net.minecraft.client;

/** The game options: plain held values; {@link #save()} only counts (there is no options file here). */
public class Options {
	private final OptionInstance<Integer> fov = new OptionInstance<>("fov", 70);
	private final OptionInstance<Integer> renderDistance = new OptionInstance<>("renderDistance", 12);
	private final OptionInstance<Integer> cloudRange = new OptionInstance<>("cloudRange", 128);
	private final OptionInstance<Boolean> hideLightningFlash = new OptionInstance<>("hideLightningFlashes", false);
	private final OptionInstance<Boolean> vignette = new OptionInstance<>("vignette", true);
	private final OptionInstance<PreferredGraphicsApi> preferredGraphicsBackend = new OptionInstance<>("preferredGraphicsBackend", PreferredGraphicsApi.DEFAULT);
	private CameraType cameraType = CameraType.FIRST_PERSON;
	private CloudStatus cloudStatus = CloudStatus.FANCY;
	/** The server's view distance cap in chunks, or 0 for none. */
	public int serverRenderDistance;
	private int saveCount;

	public OptionInstance<Integer> fov() {
		return fov;
	}

	public OptionInstance<Integer> renderDistance() {
		return renderDistance;
	}

	public OptionInstance<Integer> cloudRange() {
		return cloudRange;
	}

	public OptionInstance<Boolean> hideLightningFlash() {
		return hideLightningFlash;
	}

	public OptionInstance<Boolean> vignette() {
		return vignette;
	}

	public OptionInstance<PreferredGraphicsApi> preferredGraphicsBackend() {
		return preferredGraphicsBackend;
	}

	/** The render distance in chunks, capped by the server's, if any. */
	public int getEffectiveRenderDistance() {
		int own = renderDistance.get();
		return serverRenderDistance > 0 ? Math.min(own, serverRenderDistance) : own;
	}

	public CameraType getCameraType() {
		return cameraType;
	}

	public CloudStatus getCloudStatus() {
		return cloudStatus;
	}

	public void save() {
		saveCount++;
	}
}
