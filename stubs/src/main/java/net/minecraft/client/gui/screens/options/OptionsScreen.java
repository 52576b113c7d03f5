// Stand-in for Minecraft's net.minecraft.client.gui.screens.options.OptionsScreen (not served): only the members this mod uses.
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The options screen. It has no widgets of its own here; mods add theirs through screen events. */
public class OptionsScreen extends Screen {
	private final Screen lastScreen;
	private final Options options;

	public OptionsScreen(Screen lastScreen, Options options) {
		super(Component.translatable("options.title"));
		this.lastScreen = lastScreen;
		this.options = options;
	}

	@Override
	public void onClose() {
		if (minecraft != null) minecraft.gui.setScreen(lastScreen);
	}

	public Options options() {
		return options;
	}
}
