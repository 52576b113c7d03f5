// Stand-in for Sodium's net.caffeinemc.mods.sodium.client.util.task.CancellationToken (not served): only the members this mod uses; inert.
package net.caffeinemc.mods.sodium.client.util.task;

/** Tells a running task whether it has been cancelled. */
public interface CancellationToken {
	boolean isCancelled();
}
