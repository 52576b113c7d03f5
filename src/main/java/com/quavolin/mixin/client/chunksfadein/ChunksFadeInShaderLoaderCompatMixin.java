/*
 * Empty pseudo mixin on the named shader loader class, at priority 500 and with remapping off;
 * skipped if absent.
 */
package com.quavolin.mixin.client.chunksfadein;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.gl.shader.ShaderLoader", remap = false, priority = 500)
public abstract class ChunksFadeInShaderLoaderCompatMixin {
}
