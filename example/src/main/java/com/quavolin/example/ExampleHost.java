/*
 * Runs the mod's entrypoints against a small built-in client and drives it from text commands.
 * boot puts the example mod folders on the class loader, registers missing ore blocks, runs the
 * main entrypoints, builds the host (window, GUI hooks, biome registry, resources) and runs the
 * client entrypoints. It then builds the overworld and fires command registration, client-started
 * and a resource reload before opening the title screen. main reads standard input line by line
 * into handle, which dispatches to tick, frame, the click/drag/key/type helpers and the world
 * edits, printing what each reports. The client, the cached instance and the two report counters
 * are shared by all of these calls.
 */
package com.quavolin.example;

import com.mojang.blaze3d.opengl.GlDevice;
import com.quavolin.api.ShineCompatibilityApi;
import com.quavolin.api.v2.ShineColoredLightContribution;
import com.quavolin.api.v2.ShineInteropApi;
import com.quavolin.api.v2.ShineInteropDiagnostic;
import com.quavolin.api.v2.ShineRuleStatus;
import com.quavolin.api.v2.ShineSelector;
import com.quavolin.api.v2.ShineWeatherContribution;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelTerrainRenderContext;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.GuiManager;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;

/**
 * The example host: it does the game's part and no more. It asks the loader stand-in for the
 * {@code main} and {@code client} entrypoints and runs them, builds the stand-in client with a
 * small world, fires client-started, runs a resource reload, shows the title screen, then reads
 * commands from standard input (see {@link #HELP}). Tests start the same host with {@link #boot}.
 */
public final class ExampleHost {
	/**
	 * Printed by the help command; each row names a word that handle's switch accepts, and handle
	 * also takes exit as a synonym for quit.
	 */
	public static final String HELP = """
		commands:
		  /COMMAND              run a client command (feedback and errors are printed)
		  tick N                run N client ticks, then print the particles and sounds they made and the live particles
		  frame [N]             run one (or N) frames: level render events, HUD and the open screen
		  run SECONDS           let real time pass: a tick and a frame every 50 ms, then print as tick does
		  screen                print the open screen and its widgets
		  click LABEL           click the widget with that label (or #N, its place in the screen list; or a part of its label or of the text drawn on it)
		  clickat X Y           click the screen at a point (GUI coordinates)
		  drag X1 Y1 X2 Y2      press at one point, drag to the other, release there
		  scroll X Y AMOUNT     turn the mouse wheel over a point (positive = up)
		  text                  print the text the open screen draws, each with its X,Y
		  type TEXT             type text into the focused widget
		  key NAME              press a key (ESCAPE, ENTER, TAB, BACKSPACE, UP, DOWN, LEFT, RIGHT, DELETE); ESCAPE in game opens the game menu
		  choose PATH[|PATH...] answer the open file picker (Import, Export) with these paths, or queue them for the next one;
		                        any other command cancels an open picker
		  clipboard             print the clipboard (what Copy Report, Copy Summary copied)
		  block X Y Z ID        set a block (e.g. block 0 64 0 minecraft:stone)
		  fill X1 Y1 Z1 X2 Y2 Z2 ID   set every block of a box (e.g. fill -40 64 -40 40 64 40 minecraft:sand)
		  config FIELD VALUE    set one effect setting (an ExperimentalConfig field, or a dotted path into one: cameraShake.enabled) and save it, as the settings screens do
		  biome ID              set the biome around the player (e.g. biome minecraft:desert)
		  weather clear|rain|thunder
		  time T                set the day time in ticks
		  player X Y Z          move the player
		  dimension ID          change dimension (minecraft:overworld, minecraft:the_nether, minecraft:the_end)
		  api report            print what the mod's API answers other mods (features, rules, contributions, diagnostics)
		  quit""";

	/** The vanilla biomes the small world knows; `biome ID` picks one of them. */
	public static final List<String> VANILLA_BIOMES = List.of("plains", "sunflower_plains", "snowy_plains", "ice_spikes", "desert",
		"swamp", "mangrove_swamp", "forest", "flower_forest", "birch_forest", "dark_forest", "pale_garden", "old_growth_birch_forest",
		"old_growth_pine_taiga", "old_growth_spruce_taiga", "taiga", "snowy_taiga", "savanna", "savanna_plateau", "windswept_hills",
		"windswept_gravelly_hills", "windswept_forest", "windswept_savanna", "jungle", "sparse_jungle", "bamboo_jungle", "badlands",
		"eroded_badlands", "wooded_badlands", "meadow", "cherry_grove", "grove", "snowy_slopes", "frozen_peaks", "jagged_peaks",
		"stony_peaks", "river", "frozen_river", "beach", "snowy_beach", "stony_shore", "warm_ocean", "lukewarm_ocean",
		"deep_lukewarm_ocean", "ocean", "deep_ocean", "cold_ocean", "deep_cold_ocean", "frozen_ocean", "deep_frozen_ocean",
		"mushroom_fields", "dripstone_caves", "lush_caves", "deep_dark", "nether_wastes", "warped_forest", "crimson_forest",
		"soul_sand_valley", "basalt_deltas", "the_end", "end_highlands", "end_midlands", "small_end_islands", "end_barrens");

	/** Vanilla ores the stand-in block list lacks; the bundled Shining Ores preset names them. */
	public static final List<String> VANILLA_ORES = List.of("coal_ore", "deepslate_coal_ore", "iron_ore", "deepslate_iron_ore",
		"copper_ore", "deepslate_copper_ore", "gold_ore", "deepslate_gold_ore", "redstone_ore", "deepslate_redstone_ore",
		"emerald_ore", "deepslate_emerald_ore", "lapis_ore", "deepslate_lapis_ore", "diamond_ore", "deepslate_diamond_ore",
		"nether_gold_ore", "nether_quartz_ore", "ancient_debris");

	/**
	 * Read by the constructor, which tags these IS_NETHER, and by climate, which treats them as
	 * dry.
	 */
	private static final List<String> NETHER_BIOMES = List.of("nether_wastes", "warped_forest", "crimson_forest", "soul_sand_valley", "basalt_deltas");

	/**
	 * Set by the first boot call and never cleared, so every later boot returns this same host.
	 */
	private static ExampleHost instance;
	/** The file picker stand-in's queue folder for this JVM (see stubs/bin/zenity). */
	private static final Path PICKER_QUEUE = Path.of(System.getenv().getOrDefault("TMPDIR", "/tmp"), "shine-zenity-" + ProcessHandle.current().pid());

	/**
	 * The client every helper acts on; setDimension replaces its level, player, camera entity and
	 * particle engine.
	 */
	public final Minecraft client;
	/**
	 * Filled by the command registration callback during boot; runCommand checks its root for the
	 * first word of each command.
	 */
	public final CommandDispatcher<FabricClientCommandSource> commands = new CommandDispatcher<>();
	/**
	 * Filled once in the constructor from VANILLA_BIOMES and shared by every ClientLevel that
	 * setDimension builds; the biome command looks names up here.
	 */
	public final MappedRegistry<Biome> biomes = new MappedRegistry<>(Registries.BIOME);
	/**
	 * Absolute game folder; packRoots lists its resourcepacks subfolder again on every reload.
	 */
	private final Path gameDir;
	/**
	 * Receives all printed output: command feedback, reload and draw failures, and the replies of
	 * handle.
	 */
	private final PrintStream out;
	/**
	 * How many entries of the current level's addedParticles report has already counted;
	 * setDimension resets it to 0 because the new level has its own list.
	 */
	private int reportedParticles;
	/**
	 * How many entries of the sound manager's played list report has already counted; setDimension
	 * sets it to the list's current size, since it does not replace the sound manager.
	 */
	private int reportedSounds;

	/**
	 * Private: only boot builds a host, after the main entrypoints and before the client ones.
	 */
	private ExampleHost(PrintStream out) {
		this.out = out;
		// Defaults to "run" under the working directory; the absolute form is written back to the
		// property so anything reading it later gets the same full path.
		Path gameDir = Path.of(System.getProperty("fabric.gameDir", "run")).toAbsolutePath();
		this.gameDir = gameDir;
		System.setProperty("fabric.gameDir", gameDir.toString());
		// The folder must exist before packRoots lists it, since Files.list throws on a missing
		// directory.
		try {
			Files.createDirectories(gameDir.resolve("resourcepacks"));
		} catch (java.io.IOException e) {
			// Startup cannot go on without the folder, so the failure is rethrown unchecked.
			throw new java.io.UncheckedIOException(e);
		}
		// The device reads shader text through shaderSource, which looks the client up at call
		// time, so it can be created before the client exists.
		RenderSystem.initRenderer(new GlDevice(ExampleHost::shaderSource));
		this.client = new Minecraft(gameDir);
		// A 1920x1080 window at scale 2.0 matches a 960x540 GUI, so the coordinates taken by
		// click, clickat, drag and scroll are half window pixels: GUI point (480, 270) is the
		// window's centre.
		this.client.setWindow(new Window(1920, 1080, 2.0));
		this.client.gui.resize(960, 540);
		// Replaces the GUI's screen lifecycle so screens get the Fabric screen events in the
		// game's order.
		this.client.gui.lifecycle = new GuiManager.ScreenLifecycle() {
			@Override
			public void init(Minecraft minecraft, Screen screen, int width, int height) {
				// Clears the screen's event lists before BEFORE_INIT, so listeners added during an
				// earlier init of the same screen do not pile up when it is opened again.
				ScreenEvents.resetScreenEvents(screen);
				ScreenEvents.BEFORE_INIT.invoker().beforeInit(minecraft, screen, width, height);
				// The screen builds its widgets between the two events, so AFTER_INIT listeners
				// can see and add to them.
				screen.init(minecraft, width, height);
				ScreenEvents.AFTER_INIT.invoker().afterInit(minecraft, screen, width, height);
			}

			@Override
			public void removed(Screen screen) {
				// The screen's own cleanup runs before the remove event, and ScreenEvents.remove
				// supplies that screen's listeners for it.
				screen.removed();
				ScreenEvents.remove(screen).invoker().onRemove(screen);
			}
		};
		// Registers each name with its climate and binds exactly one dimension tag: NETHER_BIOMES
		// give IS_NETHER, the end-style names IS_END, everything else IS_OVERWORLD. For example,
		// "end_highlands" starts with "end_" and gets IS_END, while "warm_ocean" gets
		// IS_OVERWORLD.
		for (String name : VANILLA_BIOMES) {
			Holder.Reference<Biome> biome = this.biomes.register(ResourceKey.create(Registries.BIOME, Identifier.withDefaultNamespace(name)), climate(name));
			TagKey<Biome> dimensionTag = NETHER_BIOMES.contains(name) ? BiomeTags.IS_NETHER
				: name.startsWith("end_") || name.endsWith("_end") || name.equals("the_end") || name.equals("small_end_islands") ? BiomeTags.IS_END
				: BiomeTags.IS_OVERWORLD;
			this.biomes.bindTag(dimensionTag, biome.value());
			// Every name ending in "ocean" also gets IS_OCEAN, so "deep_frozen_ocean" carries both
			// IS_OVERWORLD and IS_OCEAN.
			if (name.endsWith("ocean")) {
				this.biomes.bindTag(BiomeTags.IS_OCEAN, biome.value());
			}
			// A substring test, so "savanna", "savanna_plateau" and "windswept_savanna" all get
			// IS_SAVANNA.
			if (name.contains("savanna")) {
				this.biomes.bindTag(BiomeTags.IS_SAVANNA, biome.value());
			}
		}
		// The first resource manager, needed now so the texture manager has packs to read;
		// reloadResources later swaps in a fresh one.
		ResourceManager resources = new MultiPackResourceManager(PackType.CLIENT_RESOURCES, packRoots(gameDir));
		this.client.setResourceManager(resources);
		this.client.setTextureManager(new TextureManager(resources));
		// Built at window pixel size, not GUI size.
		this.client.gameRenderer = new GameRenderer(new Camera(), 1920, 1080);
		// A fresh level renderer with no level yet; setDimension supplies the level afterwards.
		this.client.levelRenderer = new LevelRenderer();
	}

	/** A shader file's text from the client's resources, as the game's shader manager keeps it; null when no pack holds it. */
	private static String shaderSource(Identifier file) {
		// Returns null when there is no client yet, no pack holds the file, or reading fails. A
		// null resource in try-with-resources is simply not closed, so the missing case needs no
		// separate branch. Lines are joined with "\n", so a trailing newline is dropped.
		Minecraft minecraft = Minecraft.getInstance();
		var resource = minecraft == null ? java.util.Optional.<net.minecraft.server.packs.resources.Resource>empty() : minecraft.getResourceManager().getResource(file);
		try (var reader = resource.isPresent() ? resource.get().openAsReader() : null) {
			return reader == null ? null : reader.lines().collect(java.util.stream.Collectors.joining("\n"));
		} catch (java.io.IOException e) {
			return null;
		}
	}

	/** A biome of the small world: dry ones (desert, badlands, savanna, Nether, End) never rain, snowy and frozen ones snow. */
	private static Biome climate(String name) {
		// Dry is tested first, so its constructor wins for any name that would also pass the cold
		// test. The three constructors differ only in their arguments; for example "desert" gives
		// Biome(false, 2.0F, 0.0F) and "frozen_river" gives Biome(true, 0.0F, 0.5F).
		boolean dry = name.contains("desert") || name.contains("badlands") || name.contains("savanna")
			|| NETHER_BIOMES.contains(name) || name.startsWith("end_") || name.equals("the_end") || name.equals("small_end_islands");
		// "_frozen_" catches frozen names in the middle, such as "deep_frozen_ocean"; names that
		// start with "frozen" are caught by startsWith.
		boolean cold = name.startsWith("snowy") || name.startsWith("frozen") || name.contains("_frozen_") || name.equals("ice_spikes")
			|| name.equals("grove") || name.equals("jagged_peaks");
		return dry ? new Biome(false, 2.0F, 0.0F) : cold ? new Biome(true, 0.0F, 0.5F) : new Biome();
	}

	/**
	 * Starts the mod once per JVM, as the game would: main entrypoints, client entrypoints, the
	 * client and its world, client-started, a resource reload, and the title screen.
	 */
	public static synchronized ExampleHost boot(PrintStream out) {
		// A later call returns the first host and ignores its own out stream.
		if (instance != null) {
			return instance;
		}
		// Set before anything else, so the example mod folders are on the thread's context class
		// loader for the loader lookup and for every entrypoint run after it.
		Thread.currentThread().setContextClassLoader(withExampleMods());
		FabricLoader loader = FabricLoader.getInstance();
		// Ore blocks are registered before any entrypoint runs; an id already in the registry is
		// skipped so none is registered twice.
		for (String ore : VANILLA_ORES) {
			Identifier id = Identifier.withDefaultNamespace(ore);
			if (!BuiltInRegistries.BLOCK.containsKey(id)) {
				Registry.register(BuiltInRegistries.BLOCK, id, new Block(BlockBehaviour.Properties.of()));
			}
		}
		// Main entrypoints run with no host and no client yet, as in the game.
		for (ModInitializer main : loader.getEntrypoints("main", ModInitializer.class)) {
			main.onInitialize();
		}
		// The host, and with it the client, window and resources, exists only after the main
		// entrypoints and before the client entrypoints.
		ExampleHost host = new ExampleHost(out);
		instance = host;
		for (ClientModInitializer clientMain : loader.getEntrypoints("client", ClientModInitializer.class)) {
			clientMain.onInitializeClient();
		}
		// The world is built once the mod is initialised, so its chunk-load listeners see it.
		host.setDimension(Level.OVERWORLD);
		// Needs the level just built: CommandBuildContext takes its registry access, and
		// client.level is null before setDimension.
		ClientCommandRegistrationCallback.EVENT.invoker().register(host.commands, CommandBuildContext.of(host.client.level.registryAccess()));
		ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(host.client);
		// The reload runs after client-started, so reload listeners the mod registered in its
		// entrypoints take part.
		host.reloadResources();
		// Opening the title screen last fires the screen lifecycle hooks with everything above in
		// place.
		host.client.setScreen(new TitleScreen());
		return host;
	}

	/** The example mods beside this host (each folder under example/mods with a fabric.mod.json). */
	private static ClassLoader withExampleMods() {
		// Returns the host's own loader unchanged when the folder is missing or none of its
		// subfolders has a fabric.mod.json.
		ClassLoader parent = ExampleHost.class.getClassLoader();
		// The shine.exampleMods property overrides the default folder, which is relative to the
		// working directory.
		Path mods = Path.of(System.getProperty("shine.exampleMods", "example/mods"));
		List<URL> urls = new ArrayList<>();
		if (Files.isDirectory(mods)) {
			try (var folders = Files.list(mods)) {
				// Sorted by path, so the URL order, and with it which folder a class or resource
				// is found in first, does not depend on listing order.
				for (Path folder : folders.sorted().toList()) {
					if (Files.isRegularFile(folder.resolve("fabric.mod.json"))) {
						urls.add(folder.toUri().toURL());
					}
				}
			} catch (java.io.IOException e) {
				// A folder that exists but cannot be listed stops startup.
				throw new java.io.UncheckedIOException(e);
			}
		}
		return urls.isEmpty() ? parent : new URLClassLoader(urls.toArray(URL[]::new), parent);
	}

	/** The mod's own resources first, then every folder pack in the game's resourcepacks folder. */
	private static List<Path> packRoots(Path gameDir) {
		// Plain files such as zip archives are skipped; only directories count as packs.
		List<Path> roots = new ArrayList<>();
		try {
			// The code source location of the mod's main class, turned into a path; this is where
			// its bundled resources live.
			roots.add(Path.of(com.quavolin.BloomMod.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
			try (var packs = Files.list(gameDir.resolve("resourcepacks"))) {
				// Sorted by path, so pack order is the same on every reload.
				packs.filter(Files::isDirectory).sorted().forEach(roots::add);
			}
		} catch (Exception e) {
			// Any failure, from URI conversion to a missing resourcepacks folder, is rethrown as
			// an IllegalStateException.
			throw new IllegalStateException("Could not list resource packs", e);
		}
		return roots;
	}

	public void reloadResources() {
		// Lists the packs again, so packs added or removed since the last reload are picked up.
		ResourceManager resources = new MultiPackResourceManager(PackType.CLIENT_RESOURCES, packRoots(gameDir));
		client.setResourceManager(resources);
		((GlDevice) RenderSystem.getDevice()).clearPipelineCache();
		try {
			// The game's own listeners (the particle engine's sprites among them) run before the mods' ones.
			client.particleEngine.reload(resources);
			client.getSoundManager().reload(resources);
			ResourceManagerHelper.get(PackType.CLIENT_RESOURCES).reloadNow(resources);
		} catch (RuntimeException e) {
			// The game reports a failed reload and keeps running with what did load.
			out.println("resource reload failed: " + e);
		}
	}

	public void setDimension(ResourceKey<Level> dimension) {
		// Only the Nether and End keys get their own settings; any other key, including an unknown
		// one, gets the overworld type, plains and a grass floor.
		DimensionType type = dimension == Level.NETHER ? DimensionType.NETHER_DEFAULT
			: dimension == Level.END ? DimensionType.END_DEFAULT : DimensionType.OVERWORLD_DEFAULT;
		// A new level each call, whose registry access is the shared biomes registry.
		ClientLevel level = new ClientLevel(dimension, type, new RegistryAccess.ImmutableRegistryAccess(List.of(biomes)));
		ResourceKey<Biome> biome = dimension == Level.NETHER ? net.minecraft.world.level.biome.Biomes.NETHER_WASTES
			: dimension == Level.END ? net.minecraft.world.level.biome.Biomes.THE_END : net.minecraft.world.level.biome.Biomes.PLAINS;
		level.defaultBiome = biomes.get(biome).orElseThrow();
		// Every new level starts at day time 6000 ticks.
		level.dayTime = 6000L;
		// The floor is at y 63 in the overworld and y 40 elsewhere, and the player stands one
		// block above it.
		int ground = dimension == Level.OVERWORLD ? 63 : 40;
		BlockState floor = dimension == Level.NETHER ? Blocks.NETHERRACK.defaultBlockState()
			: dimension == Level.END ? Blocks.END_STONE.defaultBlockState() : Blocks.GRASS_BLOCK.defaultBlockState();
		// The 32x32 floor spans blocks -16 to 15 on x and z, exactly the four chunks -1..0 loaded
		// below, each 16 blocks wide.
		for (int x = -16; x < 16; x++) {
			for (int z = -16; z < 16; z++) {
				// Flag 3 is passed to setBlock for every floor block.
				level.setBlock(new BlockPos(x, ground, z), floor, 3);
			}
		}
		LocalPlayer player = new LocalPlayer(level);
		// Puts the player in the middle of block (0, ground + 1, 0).
		player.setPos(0.5, ground + 1, 0.5);
		level.addEntity(player);
		// The old level's chunks unload before the client switches levels; the new ones load once it has.
		ClientLevel oldLevel = client.level;
		if (oldLevel != null) {
			for (int chunkX = -1; chunkX <= 0; chunkX++) {
				for (int chunkZ = -1; chunkZ <= 0; chunkZ++) {
					// Asks without loading, so only chunks that are present are dropped and
					// reported; on the first call there is no old level at all.
					LevelChunk chunk = oldLevel.getChunkSource().getChunk(chunkX, chunkZ, ChunkStatus.FULL, false);
					if (chunk != null) {
						// Each chunk is dropped from the old level before CHUNK_UNLOAD fires for
						// it.
						oldLevel.getChunkSource().dropChunk(chunkX, chunkZ);
						ClientChunkEvents.CHUNK_UNLOAD.invoker().onChunkUnload(oldLevel, chunk);
					}
				}
			}
		}
		// Client level, player, camera entity and particle engine are all switched before any
		// chunk loads, so CHUNK_LOAD listeners see the new level as current.
		client.level = level;
		client.player = player;
		client.cameraEntity = player;
		// A new particle engine bound to the new level; particles from the old engine are not
		// carried over.
		client.particleEngine = new ParticleEngine(level);
		for (int chunkX = -1; chunkX <= 0; chunkX++) {
			for (int chunkZ = -1; chunkZ <= 0; chunkZ++) {
				LevelChunk chunk = new LevelChunk(level, new ChunkPos(chunkX, chunkZ));
				level.getChunkSource().putChunk(chunkX, chunkZ, chunk);
				ClientChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(level, chunk);
			}
		}
		// Starts the report window afresh for the new level without counting sounds already
		// played.
		reportedParticles = 0;
		reportedSounds = client.getSoundManager().played.size();
	}

	/** The game places the main camera at the camera entity's eyes every frame; a tick here stands after one. */
	private void followCamera() {
		// Does nothing when there is no level or camera entity; otherwise places the main camera
		// at the entity's eye position and rotation.
		var entity = client.cameraEntity;
		if (client.level != null && entity != null) {
			client.gameRenderer.mainCamera().setup(client.level, entity, entity.getEyePosition(), entity.getYRot(), entity.getXRot());
		}
	}

	/** One client tick, in the game's order: start event, world and client state, end event. */
	public void tick() {
		// The camera is placed before the tick events, so START_CLIENT_TICK listeners see this
		// tick's camera position.
		followCamera();
		ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(client);
		// Client state first, then the level, particles and sounds, each skipped when absent.
		client.tick();
		if (client.level != null) {
			client.level.tick();
		}
		if (client.particleEngine != null) {
			client.particleEngine.tick();
		}
		client.getSoundManager().tick();
		// The open screen ticks after the world, and END_CLIENT_TICK comes last of all.
		if (client.gui.screen() != null) {
			client.gui.screen().tick();
		}
		ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
	}

	/** One frame: the level render events in frame order, then the HUD and the open screen. */
	public void frame() {
		followCamera();
		// Fresh state and pose stack each frame, so nothing drawn in one frame carries into the
		// next.
		LevelRenderState state = new LevelRenderState();
		PoseStack poseStack = new PoseStack();
		// Submissions made during the frame go nowhere; the events run, but nothing is drawn from
		// them.
		SubmitNodeCollector collector = new SubmitNodeCollector() {
			@Override
			public <S> void submitModel(Model<? super S> model, S modelState, PoseStack pose, RenderType renderType, int lightCoords,
				int overlayCoords, int tintColor, TextureAtlasSprite sprite, int outlineColor, ModelFeatureRenderer.CrumblingOverlay crumbling) {
			}

			@Override
			public void submitCustomGeometry(PoseStack pose, RenderType renderType, CustomGeometryRenderer renderer) {
			}
		};
		// Terrain events see only the level state; the main events also get the pose stack and the
		// submit collector.
		LevelTerrainRenderContext terrain = () -> state;
		LevelRenderContext main = new LevelRenderContext() {
			@Override
			public LevelRenderState levelState() {
				return state;
			}

			@Override
			public PoseStack poseStack() {
				return poseStack;
			}

			@Override
			public SubmitNodeCollector submitNodeCollector() {
				return collector;
			}
		};
		// Level render events fire only while a level exists, but the HUD and screen below are
		// drawn either way.
		if (client.level != null) {
			// The game places the camera at the followed entity's eyes before the level renders.
			if (client.player != null) {
				// Uses the player here, while followCamera used the camera entity; setDimension
				// sets both to the same player.
				client.gameRenderer.mainCamera().setup(client.level, client.player, client.player.getEyePosition(),
					client.player.getYRot(), client.player.getXRot());
			}
			// The game extracts the frame's state, the camera's view rotation and projection among
			// it, before it draws anything of the frame.
			Camera camera = client.gameRenderer.mainCamera();
			// The view rotation is the camera rotation's conjugate, computed into a new quaternion
			// so the camera's own rotation is left unchanged.
			state.cameraRenderState.viewRotationMatrix.rotation(camera.rotation().conjugate(new Quaternionf()));
			// Field of view from the options, in degrees, is converted to radians; aspect is
			// 1920/1080, about 1.78; near plane 0.05; far plane is render distance times 64, so 12
			// chunks give 768.
			state.cameraRenderState.projectionMatrix.setPerspective((float) Math.toRadians(client.options.fov().get()),
				(float) client.getWindow().getWidth() / client.getWindow().getHeight(), 0.05F, client.options.getEffectiveRenderDistance() * 64.0F);
			// Extraction ends before the main pass, then the events fire in the game's frame
			// order, from START_MAIN through END_MAIN.
			LevelRenderEvents.END_EXTRACTION.invoker().endExtraction(() -> state);
			LevelRenderEvents.START_MAIN.invoker().startMain(terrain);
			LevelRenderEvents.AFTER_OPAQUE_TERRAIN.invoker().afterOpaqueTerrain(terrain);
			LevelRenderEvents.COLLECT_SUBMITS.invoker().collectSubmits(main);
			LevelRenderEvents.AFTER_SOLID_FEATURES.invoker().afterSolidFeatures(main);
			LevelRenderEvents.BEFORE_TRANSLUCENT_TERRAIN.invoker().beforeTranslucentTerrain(main);
			LevelRenderEvents.AFTER_TRANSLUCENT_TERRAIN.invoker().afterTranslucentTerrain(main);
			LevelRenderEvents.AFTER_TRANSLUCENT_FEATURES.invoker().afterTranslucentFeatures(main);
			LevelRenderEvents.BEFORE_GIZMOS.invoker().beforeGizmos(main);
			LevelRenderEvents.END_MAIN.invoker().endMain(main);
		}
		// Drawn at GUI size (960x540), the HUD first and the open screen over it.
		GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(client.gui.guiWidth(), client.gui.guiHeight());
		HudElementRegistry.renderAll(graphics, client.getDeltaTracker());
		Screen screen = client.gui.screen();
		if (screen != null) {
			// The screen is drawn with the mouse at (0, 0) and partial tick 0, between its own
			// before- and after-extract events.
			ScreenEvents.beforeExtract(screen).invoker().beforeExtract(screen, graphics, 0, 0, 0.0F);
			screen.extractRenderStateWithTooltipAndSubtitles(graphics, 0, 0, 0.0F);
			ScreenEvents.afterExtract(screen).invoker().afterExtract(screen, graphics, 0, 0, 0.0F);
		}
	}

	/** Runs a client command as typed in chat, without the slash; returns false on an error. */
	public boolean runCommand(String command) {
		// Routes command feedback and errors to out; getClient hands commands this host's client.
		FabricClientCommandSource source = new FabricClientCommandSource() {
			@Override
			public void sendFeedback(Component message) {
				out.println(message.getString());
			}

			@Override
			public void sendError(Component message) {
				out.println("error: " + message.getString());
			}

			@Override
			public Minecraft getClient() {
				return client;
			}
		};
		boolean ok;
		// Only the first word is looked up. If no command of that name is registered, the line
		// goes unexecuted to the COMMAND event and counts as success, for example "say hi" unless
		// the mod registered "say".
		if (commands.getRoot().getChild(command.split(" ", 2)[0]) == null) {
			// The game sends a command the client does not know to the server, unchanged.
			out.println("sent to the server: /" + command);
			ClientSendMessageEvents.COMMAND.invoker().onSendCommandMessage(command);
			return true;
		}
		try {
			// Only a CommandSyntaxException is caught here; other exceptions reach the caller,
			// which handle turns into a printed error.
			commands.execute(command, source);
			ok = true;
		} catch (CommandSyntaxException e) {
			out.println("error: " + e.getMessage());
			ok = false;
		}
		// The COMMAND event fires after execution whether it succeeded or failed on syntax.
		ClientSendMessageEvents.COMMAND.invoker().onSendCommandMessage(command);
		return ok;
	}

	/**
	 * Clicks the widget with that label on the open screen, through the screen's own mouse handling. The
	 * label is the widget's message, {@code #N} (its place in the {@code screen} list), or, for a widget
	 * that draws its label itself, the text the screen draws on it.
	 */
	public boolean click(String label) {
		Screen screen = client.gui.screen();
		// Lookup order: the screen's own findWidget, then #N, then an exact match on drawn text,
		// then a case-insensitive substring match.
		AbstractWidget widget = screen == null ? null : screen.findWidget(label);
		if (widget == null && screen != null) {
			// Only visible widgets count, in renderables order, so #N matches the numbering
			// printed by describeScreen.
			List<AbstractWidget> shown = screen.renderables().stream().filter(w -> w.visible).toList();
			if (label.matches("#\\d+")) {
				int index = Integer.parseInt(label.substring(1));
				// An index past the end, such as #7 with five widgets, gives no widget; a #N label
				// never falls through to the text search.
				widget = index < shown.size() ? shown.get(index) : null;
			} else {
				Map<AbstractWidget, String> drawn = drawnLabels(screen);
				for (AbstractWidget candidate : shown) {
					// An exact drawn label is found only on widgets with a blank message, since
					// drawnLabels covers only those.
					if (label.equals(drawn.get(candidate))) {
						widget = candidate;
						break;
					}
				}
				// Else the first widget whose message or drawn text contains the label, ignoring case.
				for (AbstractWidget candidate : shown) {
					// A widget's drawn text replaces its message when it has one. The widget ==
					// null test keeps the first hit and skips this loop entirely after an exact
					// match, so "save" picks the first widget whose text contains "Save".
					String text = drawn.getOrDefault(candidate, candidate.getMessage().getString());
					if (widget == null && text.toLowerCase(Locale.ROOT).contains(label.toLowerCase(Locale.ROOT))) {
						widget = candidate;
					}
				}
			}
		}
		if (widget == null) {
			return false;
		}
		// Clicks the centre: a widget at x 100 and width 200 is clicked at x 200.0.
		return clickAt(widget.getX() + widget.getWidth() / 2.0, widget.getY() + widget.getHeight() / 2.0);
	}

	/** A left click (press and release) at a point of the open screen. */
	public boolean clickAt(double x, double y) {
		Screen screen = client.gui.screen();
		// Returns false only when no screen is open; a click the allow event vetoes still returns
		// true.
		if (screen == null) {
			return false;
		}
		// Button 0 is the left button.
		MouseButtonEvent event = new MouseButtonEvent(x, y, 0);
		if (!ScreenMouseEvents.allowMouseClick(screen).invoker().allowMouseClick(screen, event)) {
			return true;
		}
		// Press and release share one point; the after-click event gets whether the press was
		// consumed, while the release result is ignored.
		boolean consumed = screen.mouseClicked(event, false);
		screen.mouseReleased(event);
		ScreenMouseEvents.afterMouseClick(screen).invoker().afterMouseClick(screen, event, consumed);
		return true;
	}

	/** Press at one point, drag in steps of at most 4 units to the other, release there. */
	public boolean drag(double x1, double y1, double x2, double y2) {
		Screen screen = client.gui.screen();
		if (screen == null) {
			return false;
		}
		// Unlike clickAt, the Fabric allow and after mouse events do not fire here, and the press
		// result is ignored.
		screen.mouseClicked(new MouseButtonEvent(x1, y1, 0), false);
		// Steps = ceil(largest axis distance / 4), at least 1. From (0,0) to (10,3): 10 / 4 = 2.5,
		// so 3 steps, at (3.33, 1), (6.67, 2) and (10, 3), each moving by (3.33, 1).
		int steps = Math.max(1, (int) Math.ceil(Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1)) / 4.0));
		double lastX = x1;
		double lastY = y1;
		for (int i = 1; i <= steps; i++) {
			// Points are computed from the start each step rather than by adding deltas, so the
			// last one lands exactly on (x2, y2).
			double x = x1 + (x2 - x1) * i / steps;
			double y = y1 + (y2 - y1) * i / steps;
			// The deltas are measured from the previous point, so they sum to the whole move.
			screen.mouseDragged(new MouseButtonEvent(x, y, 0), x - lastX, y - lastY);
			lastX = x;
			lastY = y;
		}
		// The release goes to whichever screen is open after the drag.
		client.gui.screen().mouseReleased(new MouseButtonEvent(x2, y2, 0));
		return true;
	}

	/** Draws the open screen once and answers the text it drew on each widget whose own message is blank. */
	private Map<AbstractWidget, String> drawnLabels(Screen screen) {
		// Draws the screen once, then matches each drawn text against the widgets.
		GuiGraphicsExtractor graphics = drawScreen(screen);
		// Each text (two characters or more) goes to the blank widget holding its top-left corner whose middle
		// is nearest the text's middle (8 units high); on a tie, the last-added one.
		Map<AbstractWidget, List<String>> inside = new java.util.LinkedHashMap<>();
		for (GuiGraphicsExtractor.DrawnText text : graphics.drawnTextAt()) {
			// Texts under two characters after stripping, such as a single arrow, are skipped.
			if (text.text().strip().length() < 2) {
				continue;
			}
			AbstractWidget holder = null;
			double best = Double.MAX_VALUE;
			for (AbstractWidget widget : screen.renderables()) {
				// A text belongs to a widget if its x lies in [left, left+width) and its y in
				// [top, top+height-4], so it starts at least 4 units above the bottom edge; only
				// visible widgets with a blank message qualify.
				if (widget.visible && widget.getMessage().getString().isBlank()
					&& text.x() >= widget.getX() && text.x() < widget.getX() + widget.getWidth()
					&& text.y() >= widget.getY() && text.y() <= widget.getY() + widget.getHeight() - 4) {
					// Distance is from the text's middle (its y plus 4) to the widget's middle: a
					// text at y 26 in a widget from y 20 to 40 has middle 30, the same as the
					// widget's, so distance 0.
					double distance = Math.abs(text.y() + 4.0 - (widget.getY() + widget.getHeight() / 2.0));
					// `<=` makes the later widget in renderables win a tie, as the comment above
					// says.
					if (distance <= best) {
						best = distance;
						holder = widget;
					}
				}
			}
			if (holder != null) {
				List<String> texts = inside.computeIfAbsent(holder, w -> new ArrayList<>());
				// The same text drawn twice on one widget is kept once.
				if (!texts.contains(text.text())) {
					texts.add(text.text());
				}
			}
		}
		Map<AbstractWidget, String> labels = new java.util.HashMap<>();
		// Several texts on one widget are joined in draw order with " / ", for example "Bloom /
		// On".
		inside.forEach((widget, texts) -> labels.put(widget, String.join(" / ", texts)));
		return labels;
	}

	private GuiGraphicsExtractor drawScreen(Screen screen) {
		// A fresh GUI-sized target, so the text list holds only this one draw.
		GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(client.gui.guiWidth(), client.gui.guiHeight());
		try {
			// The mouse is placed at (-1, -1), off the screen, with partial tick 0.
			screen.extractRenderStateWithTooltipAndSubtitles(graphics, -1, -1, 0.0F);
		} catch (RuntimeException e) {
			// A failed draw is printed, and the text drawn up to that point is still returned.
			out.println("screen draw failed: " + e);
		}
		return graphics;
	}

	/** The text the open screen draws, one draw a line, each after its GUI position. */
	public String screenText() {
		Screen screen = client.gui.screen();
		if (screen == null) {
			return "no screen";
		}
		// Text drawn one character at a time (typed-out titles) is joined back into one line.
		StringBuilder text = new StringBuilder();
		// Tracks whether the previous draw was one character long.
		boolean inRun = false;
		for (GuiGraphicsExtractor.DrawnText drawn : drawScreen(screen).drawnTextAt()) {
			// A one-character draw that follows another one continues the same line without its
			// own position. A first single character, or any longer draw, starts a new line, so
			// draws of "H" at (10,5), "i" and "!" print as "10,5  Hi!".
			boolean single = drawn.text().length() == 1;
			if (!(single && inRun)) {
				if (!text.isEmpty()) {
					text.append('\n');
				}
				// Positions are rounded to whole units.
				text.append(Math.round(drawn.x())).append(',').append(Math.round(drawn.y())).append("  ");
			}
			text.append(drawn.text());
			inRun = single;
		}
		return text.toString();
	}

	public void type(String text) {
		// Code points rather than chars, so a character outside the basic plane is sent as one
		// event; with no screen the text is dropped.
		Screen screen = client.gui.screen();
		if (screen != null) {
			text.codePoints().forEach(c -> screen.charTyped(new CharacterEvent(c, 0)));
		}
	}

	public boolean key(String name) {
		// Names are case-insensitive, and ESC and RETURN are accepted as aliases; anything else
		// maps to -1.
		int code = switch (name.toUpperCase(Locale.ROOT)) {
			case "ESCAPE", "ESC" -> 256;
			case "ENTER", "RETURN" -> 257;
			case "TAB" -> 258;
			case "BACKSPACE" -> 259;
			case "DELETE" -> 261;
			case "RIGHT" -> 262;
			case "LEFT" -> 263;
			case "DOWN" -> 264;
			case "UP" -> 265;
			default -> -1;
		};
		Screen screen = client.gui.screen();
		// Escape with no screen open but a level present opens the pause screen instead of sending
		// a key.
		if (code == 256 && screen == null && client.level != null) {
			// In game, Escape opens the game menu.
			client.gui.setScreen(new net.minecraft.client.gui.screens.PauseScreen(true));
			return true;
		}
		// Returns false for an unknown name, or for a known key other than in-game Escape while no
		// screen is open.
		if (code < 0 || screen == null) {
			return false;
		}
		// Sent with scan code and modifiers 0, so no Shift or Ctrl variant can be pressed.
		screen.keyPressed(new KeyEvent(code, 0, 0));
		return true;
	}

	/** The particles the mod spawned and the sounds it played since the last report. */
	public String report() {
		// With no level, the particle list is empty and nothing is counted.
		List<ClientLevel.AddedParticle> spawned = client.level == null ? List.of() : client.level.addedParticles;
		Map<String, Integer> particles = new TreeMap<>();
		// Only entries added since the last call are counted: with the counter at 5 and 8 entries
		// now, entries 5 to 7 are counted. Math.min keeps the start in range if the list is
		// shorter than the counter.
		for (ClientLevel.AddedParticle particle : spawned.subList(Math.min(reportedParticles, spawned.size()), spawned.size())) {
			// Counts by particle type id; the TreeMap prints the ids sorted.
			particles.merge(String.valueOf(BuiltInRegistries.PARTICLE_TYPE.getKey(particle.options().getType())), 1, Integer::sum);
		}
		// Both counters move to the current list ends, so the next report starts from here.
		reportedParticles = spawned.size();
		List<SoundInstance> played = client.getSoundManager().played;
		Map<String, Integer> sounds = new TreeMap<>();
		for (SoundInstance sound : played.subList(Math.min(reportedSounds, played.size()), played.size())) {
			sounds.merge(String.valueOf(sound.getIdentifier()), 1, Integer::sum);
		}
		reportedSounds = played.size();
		// Live particles are those in the current engine now, not only ones spawned since the last
		// report.
		int live = client.particleEngine == null ? 0 : client.particleEngine.getParticles().size();
		return "particles spawned: " + particles + "\nsounds played: " + sounds + "\nlive particles: " + live
			+ "\ncustom particles alive: " + com.quavolin.client.customparticles.CustomParticleRuntime.activeCountsByName();
	}

	public String describeScreen() {
		// Replies "no screen" when nothing is open, as screenText does.
		Screen screen = client.gui.screen();
		if (screen == null) {
			return "no screen";
		}
		// The first line is the screen's class name and its title in quotes.
		StringBuilder text = new StringBuilder(screen.getClass().getName() + " \"" + screen.getTitle().getString() + "\"");
		// Draws the screen once to find labels for widgets that draw their own text.
		Map<AbstractWidget, String> drawn = drawnLabels(screen);
		int index = 0;
		// Numbers only visible widgets from #0, which is the same numbering click uses for #N.
		for (AbstractWidget widget : screen.renderables()) {
			if (widget.visible) {
				String message = widget.getMessage().getString();
				// A blank message with drawn text is shown in braces, such as {Bloom / On}; a
				// disabled widget is marked (inactive).
				text.append("\n  #").append(index++).append(" [").append(widget.getClass().getSimpleName()).append("] ")
					.append(message.isBlank() && drawn.containsKey(widget) ? "{" + drawn.get(widget) + "}" : message)
					.append(widget.active ? "" : " (inactive)");
			}
		}
		return text.toString();
	}

	/** What the mod's API answers other mods now: features, active rules, contributions and diagnostics. */
	public String apiReport() {
		// A header with both API versions, the mod version and the number of interop features.
		StringBuilder text = new StringBuilder("API v" + ShineCompatibilityApi.apiVersion() + " and v" + ShineInteropApi.apiVersion()
			+ ", shine " + ShineCompatibilityApi.shineVersion() + ", features: " + ShineInteropApi.features().size());
		text.append("\nrules:");
		for (ShineRuleStatus rule : ShineInteropApi.rules()) {
			// The selector is printed only for non-global rules, after "where".
			text.append("\n  ").append(rule.ownerId()).append(' ').append(rule.ruleId()).append(": ").append(rule.mode()).append(' ')
				.append(rule.feature()).append(rule.selector().global() ? "" : " where " + selectorText(rule.selector()))
				.append(" (").append(rule.source()).append(": ").append(rule.reason()).append(')');
		}
		text.append("\ncolored lights:");
		for (ShineColoredLightContribution light : ShineInteropApi.coloredLightDefinitions()) {
			// The colour is printed as six upper-case hex digits, radius to one decimal and
			// intensity to two; Locale.ROOT keeps the decimal point a dot.
			text.append("\n  ").append(light.ownerId()).append(' ').append(light.contributionId()).append(": ")
				.append(selectorText(light.selector())).append(String.format(Locale.ROOT, " color #%06X radius %.1f intensity %.2f",
					light.light().color(), light.light().radius(), light.light().intensity()));
		}
		text.append("\nweather:");
		for (ShineWeatherContribution weather : ShineInteropApi.weatherStates()) {
			// Each weather provider is listed with its priority, weather type and rain, thunder
			// and wind to two decimals.
			text.append("\n  ").append(weather.ownerId()).append(' ').append(weather.providerId()).append(" (priority ")
				.append(weather.priority()).append(String.format(Locale.ROOT, "): %s rain %.2f thunder %.2f wind %.2f",
					weather.state().weatherType(), weather.state().rain(), weather.state().thunder(), weather.state().wind()));
		}
		text.append("\ndiagnostics:");
		for (ShineInteropDiagnostic diagnostic : ShineInteropApi.diagnostics()) {
			text.append("\n  ").append(diagnostic.severity()).append(' ').append(diagnostic.ownerId()).append(" [")
				.append(diagnostic.source()).append("] ").append(diagnostic.message());
		}
		// Ends with the compatibility API's own diagnostic report, stripped of surrounding
		// whitespace.
		return text.append('\n').append(ShineCompatibilityApi.diagnosticReport().strip()).toString();
	}

	private static String selectorText(ShineSelector selector) {
		// Each non-empty set is copied into a TreeSet so it prints sorted, in the order
		// dimensions, biomes, blocks; a selector with all three empty prints "other content".
		List<String> parts = new ArrayList<>();
		if (!selector.dimensions().isEmpty()) parts.add("dimensions " + new TreeSet<>(selector.dimensions()));
		if (!selector.biomes().isEmpty()) parts.add("biomes " + new TreeSet<>(selector.biomes()));
		if (!selector.blocks().isEmpty()) parts.add("blocks " + new TreeSet<>(selector.blocks()));
		return parts.isEmpty() ? "other content" : String.join(", ", parts);
	}

	/**
	 * Sets one field of the effect settings through the mod's config API (copy, change, setAndSave); a
	 * dotted path (cameraShake.enabled) reaches into nested settings.
	 */
	public String setEffectSetting(String field, String value) {
		// Works on a copy, so nothing is saved unless every reflective step succeeds.
		com.quavolin.client.experimental.config.ExperimentalConfig config =
			com.quavolin.client.experimental.config.ExperimentalConfigManager.get().copy();
		try {
			Object owner = config;
			// Each dotted part but the last reads a public field to reach the object that owns the
			// target: for "cameraShake.enabled", the owner becomes config.cameraShake and the
			// target is its field enabled.
			String[] path = field.split("\\.");
			for (int i = 0; i < path.length - 1; i++) {
				owner = owner.getClass().getField(path[i]).get(owner);
			}
			// getField finds only public fields, so a private one fails here and the error is
			// returned as text.
			java.lang.reflect.Field target = owner.getClass().getField(path[path.length - 1]);
			Class<?> type = target.getType();
			// Primitive types are parsed from the text and any other type is given the string
			// itself. Boolean.parseBoolean gives false for anything but "true" in any case, so
			// "yes" sets false.
			target.set(owner, type == boolean.class ? Boolean.parseBoolean(value) : type == int.class ? Integer.parseInt(value)
				: type == long.class ? Long.parseLong(value) : type == float.class ? Float.parseFloat(value)
				: type == double.class ? Double.parseDouble(value) : value);
		} catch (ReflectiveOperationException | RuntimeException e) {
			// A bad path, unparsable number or mismatched field type is reported as "cannot set",
			// and the config is not saved.
			return "cannot set " + field + ": " + e;
		}
		// The changed copy goes through setAndSave, the same route the settings screens use.
		com.quavolin.client.experimental.config.ExperimentalConfigManager.setAndSave(config);
		return field + " = " + value;
	}

	/**
	 * Answers the open desktop file picker (stubs/bin/zenity, through its queue folder): with paths it
	 * chooses them, with "" it cancels. With no picker open, paths stay queued for the next one. Answers
	 * whether a picker took them; the mod's result then runs on the client thread.
	 */
	private boolean answerPicker(String paths) {
		// "open" is a marker for an open picker; "answer" is the file the picker takes and
		// deletes.
		Path open = PICKER_QUEUE.resolve("open");
		Path answer = PICKER_QUEUE.resolve("answer");
		// Without the queue folder nothing is written. A cancel (empty paths) is sent only while a
		// picker is open, so it is never queued for a later one.
		if (!Files.isDirectory(PICKER_QUEUE) || (paths.isEmpty() && !Files.exists(open))) {
			return false;
		}
		try {
			// Written to a temporary name and moved atomically, so a picker never reads a
			// half-written answer; an older queued answer is replaced.
			Path written = Files.writeString(PICKER_QUEUE.resolve("answer.tmp"), paths);
			Files.move(written, answer, java.nio.file.StandardCopyOption.ATOMIC_MOVE, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			// A picker opening now takes it at once; one that is open takes it within 50 ms.
			for (int i = 0; i < 40 && Files.exists(answer); i++) {
				Thread.sleep(50L);
			}
			// Still present means no picker took it: the answer stays queued and false is
			// returned.
			if (Files.exists(answer)) {
				return false;
			}
			// The extra 300 ms lets the mod's result reach the client's task queue before runTasks
			// drains it.
			Thread.sleep(300L);
		} catch (java.io.IOException e) {
			throw new java.io.UncheckedIOException(e);
		} catch (InterruptedException e) {
			// An interruption restores the flag; the tasks still run and true is returned.
			Thread.currentThread().interrupt();
		}
		client.runTasks();
		return true;
	}

	/** Runs one line of input; returns false when the host should stop. */
	public boolean handle(String line) {
		// Blank lines are ignored, and a leading slash sends the rest to runCommand.
		line = line.strip();
		if (line.isEmpty()) {
			return true;
		}
		if (line.startsWith("/")) {
			runCommand(line.substring(1));
			return true;
		}
		// words holds the command word and the rest of the line; rest is also split on whitespace
		// into args for commands that take numbers.
		String[] words = line.split("\\s+", 2);
		String rest = words.length > 1 ? words[1] : "";
		String[] args = rest.isEmpty() ? new String[0] : rest.split("\\s+");
		// Any command but choose first cancels an open picker, as the help text says.
		if (!words[0].equalsIgnoreCase("choose")) {
			answerPicker("");
		}
		// Remembers how many platform open requests were made before this command, so only the new
		// ones are printed below.
		int openedBefore = net.minecraft.util.Util.OS.OPENED.size();
		// Runtime failures, such as a bad number, a missing argument or no level, are printed as
		// errors; the host keeps going.
		try {
			switch (words[0].toLowerCase(Locale.ROOT)) {
				case "quit", "exit" -> {
					// Quit and exit are the only ways to get false, which stops main's loop;
					// CLIENT_STOPPING fires first.
					ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(client);
					return false;
				}
				case "help" -> out.println(HELP);
				case "tick" -> {
					// With no number it runs one tick; "tick 0" runs none but still prints the
					// report.
					int count = args.length > 0 ? Integer.parseInt(args[0]) : 1;
					for (int i = 0; i < count; i++) {
						tick();
					}
					out.println(report());
				}
				case "frame" -> {
					int count = args.length > 0 ? Integer.parseInt(args[0]) : 1;
					for (int i = 0; i < count; i++) {
						frame();
					}
					out.println(count == 1 ? "frame rendered" : count + " frames rendered");
				}
				case "run" -> {
					// Real time passes as in the game: 20 ticks a second, a frame after each tick.
					long end = System.nanoTime() + (long) (Double.parseDouble(rest) * 1.0E9);
					while (System.nanoTime() < end) {
						tick();
						frame();
						try {
							Thread.sleep(50L);
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
							// An interruption ends the run early and keeps the flag set.
							break;
						}
					}
					out.println(report());
				}
				case "screen" -> out.println(describeScreen());
				// Uses the whole rest of the line, so labels may contain spaces.
				case "click" -> out.println(click(rest) ? describeScreen() : "no widget labelled \"" + rest + "\"");
				case "clickat" -> out.println(clickAt(Double.parseDouble(args[0]), Double.parseDouble(args[1])) ? describeScreen() : "no screen");
				case "drag" -> out.println(drag(Double.parseDouble(args[0]), Double.parseDouble(args[1]), Double.parseDouble(args[2]),
					Double.parseDouble(args[3])) ? describeScreen() : "no screen");
				case "scroll" -> {
					Screen screen = client.gui.screen();
					if (screen != null) {
						// Scrolls vertically only: the horizontal amount is 0.
						screen.mouseScrolled(Double.parseDouble(args[0]), Double.parseDouble(args[1]), 0.0, Double.parseDouble(args[2]));
					}
					out.println(describeScreen());
				}
				case "text" -> out.println(screenText());
				case "type" -> {
					type(rest);
					out.println(describeScreen());
				}
				case "key" -> out.println(key(rest) ? describeScreen() : "unknown key or no screen");
				case "block" -> {
					BlockPos pos = new BlockPos(Integer.parseInt(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]));
					// Unknown block ids are reported instead of being set.
					var block = BuiltInRegistries.BLOCK.getValue(Identifier.parse(args[3]));
					if (block == null) {
						out.println("unknown block " + args[3]);
					} else {
						// The block is placed with flag 3, as the floor is in setDimension.
						client.level.setBlock(pos, block.defaultBlockState(), 3);
						out.println("block " + pos.toShortString() + " = " + args[3]);
					}
				}
				case "fill" -> {
					var block = BuiltInRegistries.BLOCK.getValue(Identifier.parse(args[6]));
					int[] c = new int[6];
					for (int i = 0; i < 6; i++) {
						c[i] = Integer.parseInt(args[i]);
					}
					// Both corners are included: "fill -40 64 -40 40 64 40" sets 81 x 1 x 81 =
					// 6561 blocks.
					for (BlockPos pos : BlockPos.betweenClosed(c[0], c[1], c[2], c[3], c[4], c[5])) {
						// immutable() gives each setBlock its own position object instead of the
						// one the iteration moves along.
						client.level.setBlock(pos.immutable(), block.defaultBlockState(), 3);
					}
					out.println("filled " + args[6]);
				}
				case "config" -> out.println(setEffectSetting(args[0], args[1]));
				case "biome" -> {
					// Only biomes registered from VANILLA_BIOMES are found.
					var biome = biomes.get(Identifier.parse(rest));
					if (biome.isEmpty()) {
						out.println("unknown biome " + rest);
					} else {
						// Sets the default biome and clears the level's biomes map.
						client.level.defaultBiome = biome.get();
						client.level.biomes.clear();
						out.println("biome = " + rest);
					}
				}
				case "weather" -> {
					// Any word other than clear gives full rain and only "thunder" adds thunder,
					// so "weather snow" sets rain 1 and thunder 0.
					float rain = rest.equals("clear") ? 0.0F : 1.0F;
					float thunder = rest.equals("thunder") ? 1.0F : 0.0F;
					client.level.setRainLevel(rain);
					client.level.setThunderLevel(thunder);
					out.println("weather = " + rest);
				}
				case "time" -> {
					// The value is taken as given, with no wrapping to one day.
					client.level.dayTime = Long.parseLong(rest);
					out.println("time = " + rest);
				}
				case "player" -> {
					client.player.setPos(new Vec3(Double.parseDouble(args[0]), Double.parseDouble(args[1]), Double.parseDouble(args[2])));
					out.println("player at " + client.player.position());
				}
				case "dimension" -> {
					Identifier id = Identifier.parse(rest);
					// Any id is accepted; one other than the Nether or End gets the overworld
					// settings of setDimension.
					setDimension(ResourceKey.create(Registries.DIMENSION, id));
					out.println("dimension = " + id);
				}
				case "api" -> out.println(rest.equals("report") ? apiReport() : "usage: api report");
				// The whole rest of the line, '|' separators included, is handed to the picker as
				// one string.
				case "choose" -> out.println(rest.isEmpty() ? "usage: choose PATH[|PATH...]" : answerPicker(rest) ? describeScreen()
					: "queued for the next file picker: " + rest);
				case "clipboard" -> out.println(client.keyboardHandler.getClipboard());
				default -> out.println("unknown command; type help");
			}
		} catch (RuntimeException e) {
			out.println("error: " + e);
		}
		// What the mod asked the platform to open (links, folders); the stand-in launches nothing.
		List<String> opened = net.minecraft.util.Util.OS.OPENED;
		for (int i = openedBefore; i < opened.size(); i++) {
			out.println("opened " + opened.get(i));
		}
		return true;
	}

	/**
	 * The queue folder is created before boot so the mod's first picker can find it; deleteOnExit
	 * removes it only if it is empty by then.
	 */
	public static void main(String[] args) throws Exception {
		// The folder where the desktop file picker stand-in (stubs/bin/zenity) finds this JVM's answers.
		Files.createDirectories(PICKER_QUEUE);
		PICKER_QUEUE.toFile().deleteOnExit();
		// Prints how many particle types and sound events were registered in the "shine"
		// namespace, then the config folder and the opening screen.
		ExampleHost host = boot(System.out);
		System.out.println("registered particle types: " + BuiltInRegistries.PARTICLE_TYPE.keySet().stream()
			.filter(id -> id.getNamespace().equals("shine")).count()
			+ ", sound events: " + BuiltInRegistries.SOUND_EVENT.keySet().stream().filter(id -> id.getNamespace().equals("shine")).count());
		System.out.println("config folder: " + FabricLoader.getInstance().getConfigDir());
		System.out.println(host.describeScreen());
		System.out.println("type help for the commands");
		BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		// Each line is echoed with "> " before its output, so the transcript shows the command
		// beside its reply.
		while ((line = input.readLine()) != null) {
			System.out.println("> " + line);
			if (!host.handle(line)) {
				break;
			}
		}
		// At end of input or quit, an open picker is cancelled and any answer still queued is
		// deleted, so no picker takes it after the host is gone.
		host.answerPicker("");
		Files.deleteIfExists(PICKER_QUEUE.resolve("answer"));
	}
}
