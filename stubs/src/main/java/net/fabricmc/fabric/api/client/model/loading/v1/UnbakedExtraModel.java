// Stand-in for Fabric API's net.fabricmc.fabric.api.client.model.loading.v1.UnbakedExtraModel (not served): only the members this mod uses.
package net.fabricmc.fabric.api.client.model.loading.v1;

import net.minecraft.resources.Identifier;

/** An extra model before baking: the model file it is made from. */
public interface UnbakedExtraModel<T> {
	Identifier modelId();
}
