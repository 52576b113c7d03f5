// Stand-in for Sodium's net.caffeinemc.mods.sodium.client.gui.VideoSettingsScreen (not served): only the members this mod uses; inert.
package net.caffeinemc.mods.sodium.client.gui;

/** Sodium's video settings screen (only its type is used). */
public class VideoSettingsScreen {
}
