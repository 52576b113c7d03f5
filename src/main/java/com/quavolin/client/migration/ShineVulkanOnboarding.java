/*
 * Offers to switch to Minecraft's Vulkan renderer when the title screen appears, and if the player
 * accepts, stores and saves that renderer preference before showing a second prompt to quit now or
 * later. A static promptOpen flag stops maybeShow from opening a second prompt while one is up.
 * handleChoice clears that flag and marks the recommendation handled whichever answer is given.
 * The decision itself is the pure function shouldRecommend, kept apart from Minecraft state. Every
 * path that does not quit returns to the title screen that triggered the prompt.
 */
package com.quavolin.client.migration;

import com.quavolin.BloomMod;
import com.quavolin.client.config.ShineOnboardingConfig;
import com.quavolin.client.render.ShineRenderBackend;

import net.minecraft.client.Minecraft;
import net.minecraft.client.PreferredGraphicsApi;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;

/**
 * Shows a one-time suggestion on the title screen to switch to Minecraft's Vulkan renderer.
 * Accepting saves the renderer preference; it takes effect after Minecraft is restarted.
 */
public final class ShineVulkanOnboarding {
    /**
     * Set just before the prompt is shown and cleared in handleChoice.
     */
    private static boolean promptOpen;

    private ShineVulkanOnboarding() {
    }

    public static void maybeShow(Minecraft minecraft, Screen screen) {
        // Runs only for a TitleScreen; any other screen, a null client or options, or an open
        // prompt ends the call at once.
        if (promptOpen || minecraft == null || minecraft.options == null || !(screen instanceof TitleScreen)) return;
        PreferredGraphicsApi preferred = minecraft.options.preferredGraphicsBackend().get();
        if (!shouldRecommend(
                ShineOnboardingConfig.showVulkanRecommendationOnFirstRun(),
                ShineUpgradeMigration.isVulkanRecommendationHandled(),
                preferred,
                ShineRenderBackend.current()
        )) {
            return;
        }

        promptOpen = true;
        minecraft.setScreenAndShow(new ConfirmScreen(
                switchToVulkan -> handleChoice(minecraft, screen, switchToVulkan),
                Component.translatable("shine.vulkan_onboarding.title"),
                Component.translatable("shine.vulkan_onboarding.message"),
                Component.translatable("shine.vulkan_onboarding.enable"),
                Component.translatable("shine.vulkan_onboarding.keep_current")
        ));
    }

    /**
     * All four conditions must hold: for example, a preferred VULKAN setting suppresses the prompt
     * even when another backend is active, and so does an active Vulkan backend with any other
     * preference.
     */
    static boolean shouldRecommend(
            boolean configAllowsPrompt,
            boolean alreadyHandled,
            PreferredGraphicsApi preferred,
            ShineRenderBackend.Type activeBackend
    ) {
        return configAllowsPrompt
                && !alreadyHandled
                && preferred != PreferredGraphicsApi.VULKAN
                && activeBackend != ShineRenderBackend.Type.VULKAN;
    }

    private static void handleChoice(Minecraft minecraft, Screen returnScreen, boolean switchToVulkan) {
        // Marked handled before branching, so declining also stops later prompts.
        ShineUpgradeMigration.markVulkanRecommendationHandled();
        promptOpen = false;
        if (!switchToVulkan) {
            BloomMod.LOGGER.info("Shine Vulkan recommendation declined; keeping the current renderer preference.");
            minecraft.setScreenAndShow(returnScreen);
            return;
        }
        // The preference is set and then saved, so the choice outlasts a restart.
        minecraft.options.preferredGraphicsBackend().set(PreferredGraphicsApi.VULKAN);
        minecraft.options.save();
        BloomMod.LOGGER.info("Shine selected Minecraft's Vulkan renderer preference; restart required.");
        showRestartRequired(minecraft, returnScreen);
    }

    private static void showRestartRequired(Minecraft minecraft, Screen returnScreen) {
        minecraft.setScreenAndShow(new ConfirmScreen(
                quitNow -> {
                    // Quitting stops the client; otherwise the player goes back to the saved title
                    // screen.
                    if (quitNow) minecraft.stop();
                    else minecraft.setScreenAndShow(returnScreen);
                },
                Component.translatable("shine.vulkan_onboarding.restart_title"),
                Component.translatable("shine.vulkan_onboarding.restart_message"),
                Component.translatable("shine.vulkan_onboarding.quit_now"),
                Component.translatable("shine.vulkan_onboarding.restart_later")
        ));
    }
}
