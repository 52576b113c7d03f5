/*
 * Starts Shine's client side once, then runs it through Fabric callbacks. It loads the configs and
 * the upgrade migration in a fixed order, registers particle providers and models, and hooks
 * static handlers to client ticks, chunk load and unload, resource reloads, screen init, client
 * start and stop, and the level render stages. Almost all state lives in the static managers,
 * spawners and renderers it calls; the only field here is the reload listener id. Each tick runs
 * interop, diagnostics, environment and weather first, then sounds, spawners, renderer ticks and
 * foliage. Each frame ends with Shine's post passes placed between the post phases of other mods.
 */
package com.quavolin.client;

import com.quavolin.BloomMod;
import com.quavolin.api.v2.ShinePostContext;
import com.quavolin.api.v2.ShinePostPhase;
import com.quavolin.client.ShineMasterToggle;
import com.quavolin.client.coloredlight.ColoredLightConfigManager;
import com.quavolin.client.coloredlight.ColoredLightRenderer;
import com.quavolin.client.command.ShineClientCommands;
import com.quavolin.client.compat.ShineCompatibilityManager;
import com.quavolin.client.compat.ShineInteropManager;
import com.quavolin.client.config.ShineInterfaceConfig;
import com.quavolin.client.config.ShineOnboardingConfig;
import com.quavolin.client.config.ShinePresetStateManager;
import com.quavolin.client.customparticles.CustomParticleManager;
import com.quavolin.client.customparticles.CustomParticleRuntime;
import com.quavolin.client.diagnostics.ShineFpsDiagnostics;
import com.quavolin.client.experimental.algae.SurfaceAlgaeFlecksRenderer;
import com.quavolin.client.experimental.amethyst.AmethystSparkleSpawner;
import com.quavolin.client.experimental.camera.CameraShakeController;
import com.quavolin.client.experimental.cavedust.CaveDustSpawner;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.experimental.desertdust.DesertDustParticle;
import com.quavolin.client.experimental.desertdust.DesertDustSpawner;
import com.quavolin.client.experimental.duckweedlitter.DuckweedLitterSpawner;
import com.quavolin.client.experimental.enddust.EndDustRenderer;
import com.quavolin.client.experimental.endportal.EndPortalEffectsRenderer;
import com.quavolin.client.experimental.endportal.EndPortalEyePlacementRenderer;
import com.quavolin.client.experimental.endportal.EndPortalGlowDustRenderer;
import com.quavolin.client.experimental.endportal.EndPortalLightRayRenderer;
import com.quavolin.client.experimental.endportal.EndPortalRisingBurstRenderer;
import com.quavolin.client.experimental.flowerlitter.FlowerLitterParticle;
import com.quavolin.client.experimental.flowerlitter.FlowerLitterSpawner;
import com.quavolin.client.experimental.fogfx.FogFxParticle;
import com.quavolin.client.experimental.fogfx.FogFxSpawner;
import com.quavolin.client.experimental.foliagesway.FoliageSwayController;
import com.quavolin.client.experimental.grassblades.GrassBladeInteractionController;
import com.quavolin.client.experimental.grassblades.GrassBladesModel;
import com.quavolin.client.experimental.groundlitter.InteractiveGroundLitterParticle;
import com.quavolin.client.experimental.groundlitter.InteractiveGroundLitterSpawner;
import com.quavolin.client.experimental.groundmist.GroundMistSpawner;
import com.quavolin.client.experimental.index.ClientSectionFeatureIndex;
import com.quavolin.client.experimental.jellyfish.JellyfishSpawner;
import com.quavolin.client.experimental.lavaparticles.LavaParticlesSpawner;
import com.quavolin.client.experimental.lavaplate.LavaPlateSpawner;
import com.quavolin.client.experimental.lavasteam.LavaSteamSpawner;
import com.quavolin.client.experimental.leaflitter.LeafLitterParticle;
import com.quavolin.client.experimental.leaflitter.LeafLitterSoundController;
import com.quavolin.client.experimental.leaflitter.LeafLitterSpawner;
import com.quavolin.client.experimental.lilypadlitter.LilyPadLitterSpawner;
import com.quavolin.client.experimental.mist.MistSpawner;
import com.quavolin.client.experimental.netherlavadust.NetherLavaDustRenderer;
import com.quavolin.client.experimental.netherrays.NetherRaysSpawner;
import com.quavolin.client.experimental.palegardendust.PaleGardenDustRenderer;
import com.quavolin.client.experimental.palegardeneyes.PaleGardenEyesRenderer;
import com.quavolin.client.experimental.plantshadows.PlantContactShadowModel;
import com.quavolin.client.experimental.rainbow.RainbowRenderer;
import com.quavolin.client.experimental.reactivewater.BoatSideWaveTrailRenderer;
import com.quavolin.client.experimental.reactivewater.BoatSplashSpawner;
import com.quavolin.client.experimental.reactivewater.BoatTrailSplashSpawner;
import com.quavolin.client.experimental.reactivewater.ReactiveWaterRenderer;
import com.quavolin.client.experimental.render.ExperimentalPostProcessor;
import com.quavolin.client.experimental.render.FoliagePixelWindRenderer;
import com.quavolin.client.experimental.render.ProceduralCloudVeilRenderer;
import com.quavolin.client.experimental.render.ShineCloudController;
import com.quavolin.client.experimental.render.ShineEnvironmentPipeline;
import com.quavolin.client.experimental.render.ShineWorldHazeMesh;
import com.quavolin.client.experimental.render.ShineWorldHazeRenderer;
import com.quavolin.client.experimental.render.SkyLightOcclusionRenderer;
import com.quavolin.client.experimental.render.WaterReflectionRenderer;
import com.quavolin.client.experimental.render.WorldSkyRules;
import com.quavolin.client.experimental.sculkdust.SculkDustRenderer;
import com.quavolin.client.experimental.sound.CicadaAmbientSoundHandler;
import com.quavolin.client.experimental.sound.DeepDarkAmbientSoundController;
import com.quavolin.client.experimental.sound.SurfaceMovementSoundMixer;
import com.quavolin.client.experimental.surfaceimprints.SurfaceImprintRenderer;
import com.quavolin.client.experimental.surfaceimprints.SurfaceImprintTracker;
import com.quavolin.client.experimental.tumbleweed.TumbleweedSpawner;
import com.quavolin.client.experimental.watercascade.WaterCascadeSpawner;
import com.quavolin.client.experimental.weather.BlockSideRainSpawner;
import com.quavolin.client.experimental.weather.CustomRainSpawner;
import com.quavolin.client.experimental.weather.DesertWindSoundController;
import com.quavolin.client.experimental.weather.LightRainBounceArcRenderer;
import com.quavolin.client.experimental.weather.LightRainController;
import com.quavolin.client.experimental.weather.LightRainSoundController;
import com.quavolin.client.experimental.weather.NetherStormController;
import com.quavolin.client.experimental.weather.NetherStormFireDustRenderer;
import com.quavolin.client.experimental.weather.NetherStormSoundController;
import com.quavolin.client.experimental.weather.RainPuddleSpawner;
import com.quavolin.client.experimental.weather.WeatherParticleSpawner;
import com.quavolin.client.experimental.worldambience.ButterflyHingedWingRenderer;
import com.quavolin.client.experimental.worldambience.VultureRenderer;
import com.quavolin.client.experimental.worldambience.WorldAmbienceEffectsSpawner;
import com.quavolin.client.experimental.worldambience.WorldAmbienceParticle;
import com.quavolin.client.menu.ShineMenuPanorama;
import com.quavolin.client.menu.ShineOptionsScreenButton;
import com.quavolin.client.menu.ShineTitleScreenButton;
import com.quavolin.client.migration.ShineUpgradeMigration;
import com.quavolin.client.migration.ShineUpgradeNotice;
import com.quavolin.client.migration.ShineVanillaDefaults;
import com.quavolin.client.migration.ShineVulkanOnboarding;
import com.quavolin.client.particle.ShineParticleAtlases;
import com.quavolin.client.render.BloomPostProcessor;
import com.quavolin.client.render.BloomSourceRenderer;
import com.quavolin.client.render.TerrainRenderContext;
import com.quavolin.client.resource.ShineResourceDefaults;
import com.quavolin.client.rimlight.config.RimLightConfigManager;
import com.quavolin.client.rimlight.render.RimLightMaskRenderer;
import com.quavolin.client.rimlight.render.RimLightRenderer;
import com.quavolin.client.shading.ShadingConfigManager;
import com.quavolin.client.shinepack.ShinePackManager;
import com.quavolin.client.config.BloomConfig;
import com.quavolin.client.config.BloomMaskConfig;
import com.quavolin.client.experimental.amethyst.AmethystSparkleParticle;
import com.quavolin.client.experimental.cavedust.CaveDustParticle;
import com.quavolin.client.experimental.chestbubbles.UnderwaterChestBubbleParticle;
import com.quavolin.client.experimental.duckweedlitter.DuckweedLitterParticle;
import com.quavolin.client.experimental.endportal.EndPortalEyePlacementParticle;
import com.quavolin.client.experimental.groundmist.GroundMistParticle;
import com.quavolin.client.experimental.jellyfish.JellyfishParticle;
import com.quavolin.client.experimental.lanterntorch.LanternTorchParticle;
import com.quavolin.client.experimental.lanterntorch.LanternTorchSmokeParticle;
import com.quavolin.client.experimental.lavaparticles.GlowingAshParticle;
import com.quavolin.client.experimental.lavaparticles.LavaDropletSplashParticle;
import com.quavolin.client.experimental.lavaparticles.LavaEmberParticle;
import com.quavolin.client.experimental.lavaparticles.LavaPopParticle;
import com.quavolin.client.experimental.lavaparticles.LavaSprayFlashParticle;
import com.quavolin.client.experimental.lavaparticles.LavaSprayParticle;
import com.quavolin.client.experimental.lavaplate.LavaPlateParticle;
import com.quavolin.client.experimental.lavasteam.LavaSteamParticle;
import com.quavolin.client.experimental.lilypadlitter.LilyPadLitterParticle;
import com.quavolin.client.experimental.mist.MistParticle;
import com.quavolin.client.experimental.netherrays.NetherRaysParticle;
import com.quavolin.client.experimental.reactivewater.BoatSplashParticle;
import com.quavolin.client.experimental.reactivewater.BoatTrailSplashParticle;
import com.quavolin.client.experimental.reactivewater.TrailerSplashBandParticle;
import com.quavolin.client.experimental.reactivewater.TrailerSplashParticle;
import com.quavolin.client.experimental.reactivewater.WaterSplashDropletParticle;
import com.quavolin.client.experimental.tumbleweed.TumbleweedParticle;
import com.quavolin.client.experimental.watercascade.WaterCascadeParticle;
import com.quavolin.client.experimental.weather.BlockSideRainParticle;
import com.quavolin.client.experimental.weather.CustomRainParticle;
import com.quavolin.client.experimental.weather.CustomRainSplashParticle;
import com.quavolin.client.experimental.weather.RainPuddleParticle;
import com.quavolin.client.experimental.weather.WeatherParticle;
import com.quavolin.client.migration.ShineUpgradeMigration.MigrationPlan;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * This is the client entrypoint. Fabric runs it once, after BloomMod.onInitialize, so every
 * particle type and sound event already sits in its registry here. The order of the calls below
 * matters: the upgrade migration looks at the config files before any config loads them, the
 * configs load before the preset state is applied, and every particle provider, atlas and model
 * plugin is registered before the first resource reload.
 */
public class BloomModClient implements ClientModInitializer {

    /**
     * The id of the reload listener that refreshes resource-pack defaults, rules and presets. The
     * other listeners of this mod register their own ids.
     */
    public static final Identifier RESOURCE_RELOAD_ID =
        Identifier.fromNamespaceAndPath(BloomMod.MOD_ID, "client_resources");

    /**
     * The only wiring method of the client. Every handler it registers is a static method or a
     * lambda over static calls, so no instance state survives past this call.
     */
    @Override
    public void onInitializeClient() {
        // The plan depends on which config files exist at this point, so it is made before any
        // config is loaded (loading creates missing files).
        MigrationPlan migrationPlan = ShineUpgradeMigration.prepare();
        // The getters of the other configs read the master toggle, so it loads first.
        ShineMasterToggle.init();
        // BloomConfig must finish loading before applyAfterConfigLoad below, because the migration
        // copies the bloom sliders it has just read; moving this line after the migration step
        // would give it values that are not loaded yet.
        BloomConfig.init();
        BloomMaskConfig.init();
        ExperimentalConfigManager.init();
        RimLightConfigManager.init();
        ColoredLightConfigManager.init();
        ShadingConfigManager.init();
        ShineInterfaceConfig.init();
        ShineOnboardingConfig.init();
        CustomParticleManager.init();
        // The migration copies the loaded bloom sliders, so it runs before the preset state, which
        // keeps its writes as the first edit layer when no preset state was saved yet.
        ShineUpgradeMigration.applyAfterConfigLoad(migrationPlan);
        // Runs after both the config loads and the migration apply, so the preset state layers on
        // top of values the migration may already have written.
        ShinePresetStateManager.initAfterConfigLoad();
        ShineCompatibilityManager.init();
        // The sway controller is set up here and is later ticked once per client tick, near the
        // end of onClientTick.
        FoliageSwayController.init();

        // Atlases, packs, particle providers and model plugins must exist before the first
        // resource reload.
        ShineParticleAtlases.init();
        ShinePackManager.init();
        // Every particle provider is registered in this one call, before the reload listener and
        // the tick hook exist, so no spawner can tick while its particle type still lacks a
        // provider.
        registerParticleFactories();
        // Grass blades are set up before the chunk, reload and tick hooks that call
        // GrassBladesModel are registered further down.
        GrassBladesModel.init();
        PlantContactShadowModel.init();
        SurfaceImprintRenderer.init();

        // The post processor set up here receives the camera matrices at the end of each
        // extraction and draws in END_MAIN.
        ExperimentalPostProcessor.init();
        // The rim light renderer set up here draws in END_MAIN, right after bloom.
        RimLightRenderer.init();
        // Diagnostics get a clientTick call every tick and a beginFrame and endFrame pair that
        // wraps each main pass.
        ShineFpsDiagnostics.init();
        ShineClientCommands.register();

        // END_CLIENT_TICK fires after the vanilla client has finished its own tick, so every
        // controller in onClientTick sees the world state of the tick that just ran.
        ClientTickEvents.END_CLIENT_TICK.register(BloomModClient::onClientTick);
        // On chunk load the section feature index is updated first, then colored lights, grass
        // blade topology, and the leaf litter of that chunk column, addressed by its chunk x and
        // z.
        ClientChunkEvents.CHUNK_LOAD.register((level, chunk) -> {
            ClientSectionFeatureIndex.onChunkLoaded(level, chunk);
            ColoredLightRenderer.onChunkLoaded();
            GrassBladesModel.onChunkTopologyChanged();
            LeafLitterParticle.onChunkChanged(level, chunk.getPos().x(), chunk.getPos().z());
        });
        // Unload notifies the index, drops the grass blade data of that chunk column before
        // marking the grass topology changed, and tells leaf litter about the same column as on
        // load.
        ClientChunkEvents.CHUNK_UNLOAD.register((level, chunk) -> {
            ClientSectionFeatureIndex.onChunkUnloaded(level, chunk);
            GrassBladesModel.onChunkUnloaded(chunk.getPos().x(), chunk.getPos().z());
            GrassBladesModel.onChunkTopologyChanged();
            LeafLitterParticle.onChunkChanged(level, chunk.getPos().x(), chunk.getPos().z());
        });
        // A synchronous Fabric reload listener: onResourceManagerReload runs on each client
        // resource reload and hands the new manager to onResourceReload.
        ResourceManagerHelper.get(PackType.CLIENT_RESOURCES).registerReloadListener(new SimpleSynchronousResourceReloadListener() {
            @Override
            public Identifier getFabricId() {
                // Fabric identifies the listener by this id, so it must stay unique among reload
                // listeners.
                return RESOURCE_RELOAD_ID;
            }

            @Override
            public void onResourceManagerReload(ResourceManager manager) {
                onResourceReload(manager);
            }
        });
        // Runs after every screen initializes. Each button adder and the onboarding check receive
        // every screen. Only the mouse hook below is limited to the title screen.
        ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> {
            ShineTitleScreenButton.add(client, screen, scaledWidth, scaledHeight);
            ShineOptionsScreenButton.add(client, screen, scaledWidth, scaledHeight);
            ShineVulkanOnboarding.maybeShow(client, screen);
            if (screen instanceof TitleScreen) {
                // allowMouseClick lets a click through only when the callback returns true.
                // Negating mouseClicked means a click that the upgrade notice consumes never
                // reaches the title screen.
                ScreenMouseEvents.allowMouseClick(screen).register((clicked, event) -> !ShineUpgradeNotice.mouseClicked(clicked, event));
            }
        });
        // CLIENT_STARTED fires once, after the client has fully started, so the vanilla defaults
        // are applied only after every listener and config above is in place.
        ClientLifecycleEvents.CLIENT_STARTED.register(ShineVanillaDefaults::applyOnce);
        // On shutdown this releases resources held by the reflection, haze, panorama, colored
        // light and bloom source renderers, before the client goes away.
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
            WaterReflectionRenderer.shutdown();
            ShineWorldHazeMesh.close();
            ShineMenuPanorama.close();
            ColoredLightRenderer.shutdownVulkanResources();
            BloomSourceRenderer.close();
        });
        // Render hooks are registered last, after every renderer they call has been set up above.
        registerLevelRenderHooks();
        BloomMod.LOGGER.info("Shine client initialized");
    }

    /** Every particle type of BloomMod gets its provider here; a type without one cannot spawn. */
    private static void registerParticleFactories() {
        // The order of these calls does not matter here; each class only adds its own providers.
        // Every call must still run before the first resource reload.
        FogFxParticle.registerFactory();
        MistParticle.registerFactory();
        GroundMistParticle.registerFactory();
        DesertDustParticle.registerFactory();
        NetherRaysParticle.registerFactory();
        LavaSteamParticle.registerFactory();
        LavaEmberParticle.registerFactory();
        LavaPopParticle.registerFactories();
        LavaSprayParticle.registerFactory();
        LavaSprayFlashParticle.registerFactory();
        LavaDropletSplashParticle.registerFactory();
        GlowingAshParticle.registerFactory();
        CustomRainParticle.registerFactory();
        BlockSideRainParticle.registerFactory();
        CustomRainSplashParticle.registerFactory();
        RainPuddleParticle.registerFactory();
        BoatSplashParticle.registerFactory();
        BoatTrailSplashParticle.registerFactories();
        UnderwaterChestBubbleParticle.registerFactories();
        TrailerSplashParticle.registerFactories();
        TrailerSplashBandParticle.registerFactory();
        WaterSplashDropletParticle.registerFactory();
        WaterCascadeParticle.registerFactory();
        WeatherParticle.registerFactory();
        CaveDustParticle.registerFactory();
        AmethystSparkleParticle.registerFactory();
        LanternTorchParticle.registerFactories();
        LanternTorchSmokeParticle.registerFactory();
        JellyfishParticle.registerFactory();
        EndPortalEyePlacementParticle.registerFactory();
        WorldAmbienceParticle.registerFactories();
        TumbleweedParticle.registerFactory();
        LeafLitterParticle.registerFactory();
        FlowerLitterParticle.registerFactory();
        InteractiveGroundLitterParticle.registerFactories();
        LilyPadLitterParticle.registerFactory();
        LavaPlateParticle.registerFactory();
        DuckweedLitterParticle.registerFactory();
    }

    /**
     * One client tick. The interop snapshot is taken first because features gate on it; the
     * weather and camera controllers run before the sounds, spawners and renderers that read
     * their intensities.
     */
    private static void onClientTick(Minecraft client) {
        ShineInteropManager.clientTick();
        // A reload only requests these resets. They are carried out here at the start of the next
        // tick, before DesertDustSpawner, FlowerLitterSpawner and WorldAmbienceEffectsSpawner tick
        // further down, so those spawners never run against data from before the reload.
        DesertDustParticle.applyPendingResourceReloadReset();
        FlowerLitterParticle.applyPendingResourceReloadReset();
        WorldAmbienceParticle.applyPendingResourceReloadReset();

        ShineFpsDiagnostics.clientTick(client);
        // Runs before every controller, spawner and renderer below, so any of them that reads the
        // environment sees this tick's update.
        ShineEnvironmentPipeline.update(client);
        CustomParticleRuntime.tick(client);

        LightRainController.tick(client);
        NetherStormController.tick(client);
        CameraShakeController.tick(client);

        // The sound controllers follow the weather and camera controllers, so light rain and
        // nether storm sounds follow intensities that have already been updated this tick.
        LightRainSoundController.tick(client);
        NetherStormSoundController.tick(client);
        DesertWindSoundController.tick(client);
        LeafLitterSoundController.tick(client);
        CicadaAmbientSoundHandler.tick(client);
        DeepDarkAmbientSoundController.tick(client);
        SurfaceMovementSoundMixer.tick(client);

        // The spawners have no order among themselves here. All of them run after the controllers
        // and sounds, and before the renderer ticks.
        AmethystSparkleSpawner.tick(client);
        CaveDustSpawner.tick(client);
        DesertDustSpawner.tick(client);
        DuckweedLitterSpawner.tick(client);
        FlowerLitterSpawner.tick(client);
        FogFxSpawner.tick(client);
        InteractiveGroundLitterSpawner.tick(client);
        GroundMistSpawner.tick(client);
        JellyfishSpawner.tick(client);
        LavaParticlesSpawner.tick(client);
        LavaPlateSpawner.tick(client);
        LavaSteamSpawner.tick(client);
        LeafLitterSpawner.tick(client);
        LilyPadLitterSpawner.tick(client);
        MistSpawner.tick(client);
        NetherRaysSpawner.tick(client);
        BoatSplashSpawner.tick(client);
        BoatTrailSplashSpawner.tick(client);
        TumbleweedSpawner.tick(client);
        WaterCascadeSpawner.tick(client);
        BlockSideRainSpawner.tick(client);
        CustomRainSpawner.tick(client);
        RainPuddleSpawner.tick(client);
        WeatherParticleSpawner.tick(client);
        WorldAmbienceEffectsSpawner.tick(client);

        // These renderers advance their state once per tick; the same classes draw every frame in
        // renderTranslucentEffects, which is separate from the tick rate.
        SurfaceAlgaeFlecksRenderer.tick(client);
        EndDustRenderer.tick(client);
        EndPortalEyePlacementRenderer.tick(client);
        EndPortalGlowDustRenderer.tick(client);
        EndPortalLightRayRenderer.tick(client);
        EndPortalRisingBurstRenderer.tick(client);
        NetherLavaDustRenderer.tick(client);
        PaleGardenDustRenderer.tick(client);
        PaleGardenEyesRenderer.tick(client);
        RainbowRenderer.tick(client);
        BoatSideWaveTrailRenderer.tick(client);
        ReactiveWaterRenderer.tick(client);
        SculkDustRenderer.tick(client);
        SurfaceImprintRenderer.tick(client);
        SurfaceImprintTracker.tick(client);
        LightRainBounceArcRenderer.tick(client);
        NetherStormFireDustRenderer.tick(client);
        VultureRenderer.tick(client);

        // Foliage and grass update last in the tick, after every spawner and renderer.
        FoliageSwayController.tick(client);
        GrassBladeInteractionController.tick(client);
        GrassBladesModel.tick(client);
        PlantContactShadowModel.tick(client);
    }

    /** Runs after the client resources reload (packs added, removed or reordered). */
    private static void onResourceReload(ResourceManager manager) {
        // Resource defaults reload first, because the colored light manager is told right after
        // that the defaults changed and reads the new ones.
        ShineResourceDefaults.reload(manager);
        ColoredLightConfigManager.onResourceDefaultsChanged();
        // Interop rules and resource presets are read again from the new manager, so packs that
        // were added, removed or reordered take effect.
        ShineInteropManager.reloadResources(manager);
        ShinePresetStateManager.reloadResourcePresets(manager);
        GrassBladesModel.onResourceReload();
        // Marking these dirty only flags them. They rebuild later, when they next run, not inside
        // the reload.
        GrassBladeInteractionController.markDirty();
        FoliagePixelWindRenderer.markDirty();
        // The water reflection renderer gets another try after each reload, since the new
        // resources may be what it needs.
        WaterReflectionRenderer.retryAfterResourceReload();
        // These three requests pair with the applyPendingResourceReloadReset calls at the top of
        // onClientTick.
        DesertDustParticle.requestResourceReloadReset();
        FlowerLitterParticle.requestResourceReloadReset();
        WorldAmbienceParticle.requestResourceReloadReset();
    }

    /** The per-frame level hooks, in frame order. */
    private static void registerLevelRenderHooks() {
        // Extraction ends before anything of the frame is drawn, so the sky already sees this
        // frame's view rotation and projection.
        LevelRenderEvents.END_EXTRACTION.register(context -> {
            CameraRenderState camera = context.levelState().cameraRenderState;
            // Both renderers receive the same view rotation and projection of the frame being
            // extracted.
            ExperimentalPostProcessor.captureLevelRenderState(camera.viewRotationMatrix, camera.projectionMatrix);
            WaterReflectionRenderer.captureLevelRenderState(camera.viewRotationMatrix, camera.projectionMatrix);
        });
        LevelRenderEvents.START_MAIN.register(context -> {
            // The diagnostics frame opens here and closes at the end of END_MAIN, so each measured
            // frame spans the terrain, effects and all post passes.
            ShineFpsDiagnostics.beginFrame();
            WorldSkyRules.beginFrame();
            ShineCloudController.beginRenderFrame();
            FogFxParticle.prepareSkyOpacityUniform();
            BloomSourceRenderer.beginFrame();
            RimLightMaskRenderer.beginFrame();
            // Visible colored lights are worked out from this frame's context before any terrain
            // is drawn.
            ColoredLightRenderer.updateVisibleLights(context);
            // Sky-pass draws: they test no depth and write none, so they go before any terrain.
            ShineWorldHazeRenderer.render(Minecraft.getInstance());
            ProceduralCloudVeilRenderer.renderSkyPass(Minecraft.getInstance());
            // Terrain programs bound from here to the end of the terrain draws take the terrain uniforms.
            TerrainRenderContext.enterTerrainPass(false);
        });
        LevelRenderEvents.AFTER_OPAQUE_TERRAIN.register(context -> {
            TerrainRenderContext.exitTerrainPass();
            // Depth is captured right after the opaque terrain and before any translucent terrain
            // or water is drawn.
            BloomSourceRenderer.captureTerrainDepth();
        });
        // The rainbow submits its geometry in the submit collection stage instead of drawing at a
        // fixed point like the effects below.
        LevelRenderEvents.COLLECT_SUBMITS.register(RainbowRenderer::render);
        LevelRenderEvents.BEFORE_TRANSLUCENT_TERRAIN.register(context -> {
            // Opaque color is captured before the water reflection and the translucent terrain, so
            // neither of them is part of the capture.
            BloomSourceRenderer.captureOpaqueColor();
            WaterReflectionRenderer.render(context);
            // Submerged litter is drawn before the translucent terrain pass starts, so the water
            // drawn afterwards covers it.
            InteractiveGroundLitterParticle.renderSubmergedBeforeWater(context);
            TerrainRenderContext.enterTerrainPass(true);
        });
        LevelRenderEvents.AFTER_TRANSLUCENT_TERRAIN.register(context -> {
            TerrainRenderContext.exitTerrainPass();
            // Translucent effects are drawn only after the translucent pass has closed, so they
            // blend over both terrain and water.
            renderTranslucentEffects(context);
        });
        LevelRenderEvents.END_MAIN.register(context -> {
            // Post passes of other mods run around Shine's own passes, phase by phase.
            Minecraft client = Minecraft.getInstance();
            // One context holds the window size in pixels and the partial tick. All four post
            // phases of this frame share it.
            ShinePostContext postContext = new ShinePostContext(client.getWindow().getWidth(), client.getWindow().getHeight(),
                client.getDeltaTracker().getGameTimeDeltaPartialTick(false));
            // Post phases run in this order: BEFORE_SCENE_POST, then BEFORE_SHINE, then Shine's
            // bloom, rim light, sky light occlusion and experimental passes, then AFTER_SHINE,
            // then FINAL. Moving a Shine pass changes what the other mods' passes see.
            ShineInteropManager.runPostPasses(ShinePostPhase.BEFORE_SCENE_POST, postContext);
            ShineInteropManager.runPostPasses(ShinePostPhase.BEFORE_SHINE, postContext);
            BloomPostProcessor.renderIfEnabled(context);
            RimLightRenderer.renderIfEnabled(context);
            SkyLightOcclusionRenderer.renderIfNeeded();
            ExperimentalPostProcessor.renderIfEnabled();
            ShineInteropManager.runPostPasses(ShinePostPhase.AFTER_SHINE, postContext);
            ShineInteropManager.runPostPasses(ShinePostPhase.FINAL, postContext);
            // Closes the frame opened in START_MAIN, after the FINAL post phase, so the time of
            // other mods' post passes is counted too.
            ShineFpsDiagnostics.endFrame();
        });
    }

    /** The effects that draw translucent quads straight into the main target over terrain and water. */
    private static void renderTranslucentEffects(LevelRenderContext context) {
        // Each effect draws straight into the main target with translucent blending, so later
        // calls land over earlier ones. Changing the order changes how overlapping effects mix.
        CustomParticleRuntime.render(context);
        SurfaceAlgaeFlecksRenderer.render(context);
        EndDustRenderer.render(context);
        EndPortalEffectsRenderer.render(context);
        NetherLavaDustRenderer.render(context);
        PaleGardenDustRenderer.render(context);
        PaleGardenEyesRenderer.render(context);
        BoatSideWaveTrailRenderer.render(context);
        ReactiveWaterRenderer.render(context);
        SculkDustRenderer.render(context);
        SurfaceImprintRenderer.render(context);
        LightRainBounceArcRenderer.render(context);
        NetherStormFireDustRenderer.render(context);
        ButterflyHingedWingRenderer.render(context);
        VultureRenderer.render(context);
    }
}
