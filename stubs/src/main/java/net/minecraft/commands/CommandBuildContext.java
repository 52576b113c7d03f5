// Stand-in for Minecraft's net.minecraft.commands.CommandBuildContext (not served): only the members this mod uses.
package net.minecraft.commands;

import net.minecraft.core.RegistryAccess;

/** Registry lookups available while commands are built. */
public interface CommandBuildContext {
	RegistryAccess registryAccess();

	static CommandBuildContext of(RegistryAccess access) {
		return () -> access;
	}
}
