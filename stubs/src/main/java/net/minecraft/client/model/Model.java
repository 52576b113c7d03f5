// Stand-in for Minecraft's net.minecraft.client.model.Model (not served): only the members this mod uses.
package net.minecraft.client.model;

/** An entity/block model posed from a render state of type S. */
public abstract class Model<S> {
}
