/*
 * Narrows the draw buffers back to colour attachment 0 before and after the HUD is drawn, whenever
 * the main render target is bound. This way HUD drawing writes only the normal colour and leaves
 * the other attachments as the world pass left them.
 */
package com.quavolin.mixin.client;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Gui.class)
public abstract class GuiDrawBufferMixin {

	@Inject(method = "render", at = @At("HEAD"))
	private void shine$restoreMainColorDrawBufferBeforeHud(GuiGraphics guiGraphics, DeltaTracker deltaTracker, CallbackInfo ci) {
		shine$restoreMainColorDrawBuffer();
	}

	@Inject(method = "render", at = @At("RETURN"))
	private void shine$restoreMainColorDrawBufferAfterHud(GuiGraphics guiGraphics, DeltaTracker deltaTracker, CallbackInfo ci) {
		shine$restoreMainColorDrawBuffer();
	}

	private static void shine$restoreMainColorDrawBuffer() {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft == null || minecraft.getMainRenderTarget() == null) {
			return;
		}
		int boundFramebuffer = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
		// Only the main target's framebuffer is changed; any other bound framebuffer keeps its
		// draw buffers.
		if (boundFramebuffer == minecraft.getMainRenderTarget().frameBufferId) {
			GL20.glDrawBuffers(GL30.GL_COLOR_ATTACHMENT0);
		}
	}
}
