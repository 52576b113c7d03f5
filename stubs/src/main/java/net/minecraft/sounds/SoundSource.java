// Stand-in for Minecraft's net.minecraft.sounds.SoundSource (not served): only the members this mod uses.
package net.minecraft.sounds;

/** The volume category a sound plays in. */
public enum SoundSource {
	MASTER("master"),
	MUSIC("music"),
	RECORDS("record"),
	WEATHER("weather"),
	BLOCKS("block"),
	HOSTILE("hostile"),
	NEUTRAL("neutral"),
	PLAYERS("player"),
	AMBIENT("ambient"),
	VOICE("voice"),
	UI("ui");

	private final String name;

	SoundSource(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}
}
