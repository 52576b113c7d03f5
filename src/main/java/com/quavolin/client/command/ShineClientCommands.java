/*
 * Registers the client-side /shine command tree through Fabric's client command API. Each leaf
 * calls a static start, stop, spawn or despawn method on a weather controller or renderer and
 * reports back with a feedback or error message. Leaves return 1 on success and 0 when a spawn
 * fails. It also watches commands the player sends and stops forced light rain whenever a vanilla
 * weather clear command goes out.
 */
package com.quavolin.client.command;

import com.quavolin.client.experimental.rainbow.RainbowRenderer;
import com.quavolin.client.experimental.weather.LightRainController;
import com.quavolin.client.experimental.weather.NetherStormController;
import com.quavolin.client.experimental.worldambience.VultureRenderer;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.Locale;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Client-only commands registered under /shine.
 */
public final class ShineClientCommands {
    private ShineClientCommands() {
    }

    public static void register() {
        // Tree: shine netherstorm start|stop, shine lightrain [start|stop], shine vulture
        // spawn|despawn and shine rainbow spawn|despawn.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) ->
            dispatcher.register(ClientCommands.literal("shine")
                .then(ClientCommands.literal("netherstorm")
                    .then(ClientCommands.literal("start")
                        .executes(context -> {
                            NetherStormController.startForced();
                            context.getSource().sendFeedback(
                                Component.literal("Shine Nether storm started.")
                            );
                            return 1;
                        }))
                    .then(ClientCommands.literal("stop")
                        .executes(context -> {
                            NetherStormController.stopForced();
                            context.getSource().sendFeedback(
                                Component.literal("Shine Nether storm stopped.")
                            );
                            return 1;
                        })))
                .then(lightRainCommand())
                .then(vultureCommand())
                .then(rainbowCommand())
        ));

        // The sent command is only inspected and is never changed or blocked, so the server still
        // runs the weather command.
        ClientSendMessageEvents.COMMAND.register(command -> {
            if (isClearWeatherCommand(command)) {
                LightRainController.stopForced();
            }
        });
    }

    /**
     * Matching ignores case and extra spacing: "/Weather  CLEAR now" becomes "weather  clear now",
     * splits into [weather, clear, now] and matches; "weather" alone has one token and does not
     * match.
     */
    private static boolean isClearWeatherCommand(String command) {
        if (command == null) {
            return false;
        }

        String normalized = command.strip().toLowerCase(Locale.ROOT);
        // The leading slash is optional, and spaces after it are removed, so "/ weather clear"
        // also matches.
        if (normalized.startsWith("/")) {
            normalized = normalized.substring(1).stripLeading();
        }

        // The input was stripped first, so the split never yields an empty first token.
        String[] arguments = normalized.split("\\s+");
        return arguments.length >= 2
            && (arguments[0].equals("weather") || arguments[0].equals("minecraft:weather"))
            && arguments[1].equals("clear");
    }

    private static LiteralArgumentBuilder<FabricClientCommandSource> lightRainCommand() {
        // A bare /shine lightrain does the same as /shine lightrain start.
        return ClientCommands.literal("lightrain")
            .executes(context -> startLightRain(context.getSource()))
            .then(ClientCommands.literal("start")
                .executes(context -> startLightRain(context.getSource())))
            .then(ClientCommands.literal("stop")
                .executes(context -> stopLightRain(context.getSource())));
    }

    private static int startLightRain(FabricClientCommandSource source) {
        LightRainController.startForced();
        source.sendFeedback(
            Component.literal("Shine Light Rain started. Use /shine lightrain stop to end it.")
        );
        return 1;
    }

    private static int stopLightRain(FabricClientCommandSource source) {
        LightRainController.stopForced();
        source.sendFeedback(Component.literal("Shine Light Rain stopped."));
        return 1;
    }

    private static LiteralArgumentBuilder<FabricClientCommandSource> rainbowCommand() {
        return ClientCommands.literal("rainbow")
            .then(ClientCommands.literal("spawn")
                .executes(context -> spawnRainbow(context.getSource())))
            .then(ClientCommands.literal("despawn")
                .executes(context -> despawnRainbow(context.getSource())));
    }

    private static LiteralArgumentBuilder<FabricClientCommandSource> vultureCommand() {
        return ClientCommands.literal("vulture")
            .then(ClientCommands.literal("spawn")
                .executes(context -> spawnVulture(context.getSource())))
            .then(ClientCommands.literal("despawn")
                .executes(context -> despawnVultures(context.getSource())));
    }

    private static int spawnVulture(FabricClientCommandSource source) {
        // A false return means nothing spawned; returning 0 reports the command as failed.
        if (!VultureRenderer.spawnForced(Minecraft.getInstance())) {
            source.sendError(Component.literal("A world must be loaded before spawning a Shine vulture."));
            return 0;
        }
        source.sendFeedback(
            Component.literal("Shine vulture spawned. Use /shine vulture despawn to remove active vultures.")
        );
        return 1;
    }

    private static int despawnVultures(FabricClientCommandSource source) {
        int removed = VultureRenderer.despawnAll();
        source.sendFeedback(
            Component.literal("Despawned " + removed + " Shine vulture" + (removed == 1 ? "." : "s."))
        );
        return 1;
    }

    private static int spawnRainbow(FabricClientCommandSource source) {
        if (!RainbowRenderer.spawnForced(Minecraft.getInstance())) {
            source.sendError(Component.literal("A world must be loaded before spawning a Shine rainbow."));
            return 0;
        }

        source.sendFeedback(
            Component.literal("Shine rainbow spawned. Use /shine rainbow despawn to remove it.")
        );
        return 1;
    }

    private static int despawnRainbow(FabricClientCommandSource source) {
        // The rainbow has no success check here, so the despawn message is always sent.
        RainbowRenderer.despawnForced(Minecraft.getInstance());
        source.sendFeedback(Component.literal("Shine rainbow despawned."));
        return 1;
    }
}
