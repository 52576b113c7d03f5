/*
 * Draws the upgrade notice over the title screen: after any Screen finishes extracting its render
 * state with tooltips and subtitles, the hook checks the runtime type and passes only title
 * screens, with the mouse position, to the notice renderer.
 */
package com.quavolin.mixin.client;

import com.quavolin.client.migration.ShineUpgradeNotice;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Screen.class)
public abstract class ShineUpgradeNoticeScreenMixin {
    @Inject(method = "extractRenderStateWithTooltipAndSubtitles", at = @At("RETURN"))
    private void shine$renderUpgradeNotice(GuiGraphicsExtractor graphics,
                                           int mouseX,
                                           int mouseY,
                                           float partialTick,
                                           CallbackInfo ci) {
        // The hook sits on the base Screen class, so this check is what limits it to TitleScreen
        // and its subclasses.
        if (((Object) this) instanceof TitleScreen) {
            ShineUpgradeNotice.render((Screen) (Object) this, graphics, mouseX, mouseY);
        }
    }
}
