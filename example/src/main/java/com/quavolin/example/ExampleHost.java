package com.quavolin.example;

import com.mojang.blaze3d.opengl.GlDevice;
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
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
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
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.Vec3;

/**
 * The example host: it does the game's part and no more. It asks the loader stand-in for the
 * {@code main} and {@code client} entrypoints and runs them, builds the stand-in client with a
 * small world, fires client-started, runs a resource reload, shows the title screen, then reads
 * commands from standard input (see {@link #HELP}). Tests start the same host with {@link #boot}.
 */
public final class ExampleHost {
	public static final String HELP = """
		commands:
		  /COMMAND              run a client command (feedback and errors are printed)
		  tick N                run N client ticks, then print the particles and sounds they made
		  frame                 run one frame's level render events and HUD
		  screen                print the open screen and its widgets
		  click LABEL           click the widget with that label
		  type TEXT             type text into the focused widget
		  key NAME              press a key (ESCAPE, ENTER, TAB, BACKSPACE, UP, DOWN, LEFT, RIGHT, DELETE)
		  block X Y Z ID        set a block (e.g. block 0 64 0 minecraft:stone)
		  biome ID              set the biome around the player (e.g. biome minecraft:desert)
		  weather clear|rain|thunder
		  time T                set the day time in ticks
		  player X Y Z          move the player
		  dimension ID          change dimension (minecraft:overworld, minecraft:the_nether, minecraft:the_end)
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

	private static ExampleHost instance;

	public final Minecraft client;
	public final CommandDispatcher<FabricClientCommandSource> commands = new CommandDispatcher<>();
	public final MappedRegistry<Biome> biomes = new MappedRegistry<>(Registries.BIOME);
	private final Path gameDir;
	private final PrintStream out;
	private int reportedParticles;
	private int reportedSounds;

	private ExampleHost(PrintStream out) {
		this.out = out;
		Path gameDir = Path.of(System.getProperty("fabric.gameDir", "run")).toAbsolutePath();
		this.gameDir = gameDir;
		System.setProperty("fabric.gameDir", gameDir.toString());
		try {
			Files.createDirectories(gameDir.resolve("resourcepacks"));
		} catch (java.io.IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
		RenderSystem.initRenderer(new GlDevice());
		this.client = new Minecraft(gameDir);
		this.client.setWindow(new Window(854, 480, 2.0));
		this.client.gui.resize(427, 240);
		this.client.gui.lifecycle = new GuiManager.ScreenLifecycle() {
			@Override
			public void init(Minecraft minecraft, Screen screen, int width, int height) {
				ScreenEvents.resetScreenEvents(screen);
				ScreenEvents.BEFORE_INIT.invoker().beforeInit(minecraft, screen, width, height);
				screen.init(minecraft, width, height);
				ScreenEvents.AFTER_INIT.invoker().afterInit(minecraft, screen, width, height);
			}

			@Override
			public void removed(Screen screen) {
				screen.removed();
				ScreenEvents.remove(screen).invoker().onRemove(screen);
			}
		};
		for (String name : VANILLA_BIOMES) {
			Holder.Reference<Biome> biome = this.biomes.register(ResourceKey.create(Registries.BIOME, Identifier.withDefaultNamespace(name)), new Biome());
			TagKey<Biome> dimensionTag = name.equals("nether_wastes") || name.endsWith("_delta") || name.endsWith("_forest") && name.contains("ed_")
				|| name.equals("soul_sand_valley") ? BiomeTags.IS_NETHER
				: name.startsWith("end_") || name.endsWith("_end") || name.equals("the_end") || name.equals("small_end_islands") ? BiomeTags.IS_END
				: BiomeTags.IS_OVERWORLD;
			this.biomes.bindTag(dimensionTag, biome.value());
			if (name.endsWith("ocean")) {
				this.biomes.bindTag(BiomeTags.IS_OCEAN, biome.value());
			}
		}
		ResourceManager resources = new MultiPackResourceManager(PackType.CLIENT_RESOURCES, packRoots(gameDir));
		this.client.setResourceManager(resources);
		this.client.setTextureManager(new TextureManager(resources));
		this.client.gameRenderer = new GameRenderer(new Camera(), 854, 480);
		this.client.levelRenderer = new LevelRenderer();
		setDimension(Level.OVERWORLD);
	}

	/**
	 * Starts the mod once per JVM, as the game would: main entrypoints, client entrypoints, the
	 * client and its world, client-started, a resource reload, and the title screen.
	 */
	public static synchronized ExampleHost boot(PrintStream out) {
		if (instance != null) {
			return instance;
		}
		Thread.currentThread().setContextClassLoader(withExampleMods());
		FabricLoader loader = FabricLoader.getInstance();
		for (ModInitializer main : loader.getEntrypoints("main", ModInitializer.class)) {
			main.onInitialize();
		}
		ExampleHost host = new ExampleHost(out);
		instance = host;
		for (ClientModInitializer clientMain : loader.getEntrypoints("client", ClientModInitializer.class)) {
			clientMain.onInitializeClient();
		}
		ClientCommandRegistrationCallback.EVENT.invoker().register(host.commands, CommandBuildContext.of(host.client.level.registryAccess()));
		ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(host.client);
		host.reloadResources();
		host.client.setScreen(new TitleScreen());
		return host;
	}

	/** The example mods beside this host (each folder under example/mods with a fabric.mod.json). */
	private static ClassLoader withExampleMods() {
		ClassLoader parent = ExampleHost.class.getClassLoader();
		Path mods = Path.of(System.getProperty("shine.exampleMods", "example/mods"));
		List<URL> urls = new ArrayList<>();
		if (Files.isDirectory(mods)) {
			try (var folders = Files.list(mods)) {
				for (Path folder : folders.sorted().toList()) {
					if (Files.isRegularFile(folder.resolve("fabric.mod.json"))) {
						urls.add(folder.toUri().toURL());
					}
				}
			} catch (java.io.IOException e) {
				throw new java.io.UncheckedIOException(e);
			}
		}
		return urls.isEmpty() ? parent : new URLClassLoader(urls.toArray(URL[]::new), parent);
	}

	/** The mod's own resources first, then every folder pack in the game's resourcepacks folder. */
	private static List<Path> packRoots(Path gameDir) {
		List<Path> roots = new ArrayList<>();
		try {
			roots.add(Path.of(com.quavolin.BloomMod.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
			try (var packs = Files.list(gameDir.resolve("resourcepacks"))) {
				packs.filter(Files::isDirectory).sorted().forEach(roots::add);
			}
		} catch (Exception e) {
			throw new IllegalStateException("Could not list resource packs", e);
		}
		return roots;
	}

	public void reloadResources() {
		ResourceManager resources = new MultiPackResourceManager(PackType.CLIENT_RESOURCES, packRoots(gameDir));
		client.setResourceManager(resources);
		try {
			ResourceManagerHelper.get(PackType.CLIENT_RESOURCES).reloadNow(resources);
		} catch (RuntimeException e) {
			// The game reports a failed reload and keeps running with what did load.
			out.println("resource reload failed: " + e);
		}
	}

	public void setDimension(ResourceKey<Level> dimension) {
		DimensionType type = dimension == Level.NETHER ? DimensionType.NETHER_DEFAULT
			: dimension == Level.END ? DimensionType.END_DEFAULT : DimensionType.OVERWORLD_DEFAULT;
		ClientLevel level = new ClientLevel(dimension, type, new RegistryAccess.ImmutableRegistryAccess(List.of(biomes)));
		ResourceKey<Biome> biome = dimension == Level.NETHER ? net.minecraft.world.level.biome.Biomes.NETHER_WASTES
			: dimension == Level.END ? net.minecraft.world.level.biome.Biomes.THE_END : net.minecraft.world.level.biome.Biomes.PLAINS;
		level.defaultBiome = biomes.get(biome).orElseThrow();
		level.dayTime = 6000L;
		int ground = dimension == Level.OVERWORLD ? 63 : 40;
		BlockState floor = dimension == Level.NETHER ? Blocks.NETHERRACK.defaultBlockState()
			: dimension == Level.END ? Blocks.END_STONE.defaultBlockState() : Blocks.GRASS_BLOCK.defaultBlockState();
		for (int x = -16; x < 16; x++) {
			for (int z = -16; z < 16; z++) {
				level.setBlock(new BlockPos(x, ground, z), floor, 3);
			}
		}
		LocalPlayer player = new LocalPlayer(level);
		player.setPos(0.5, ground + 1, 0.5);
		level.addEntity(player);
		client.level = level;
		client.player = player;
		client.cameraEntity = player;
		client.particleEngine = new ParticleEngine(level);
		reportedParticles = 0;
		reportedSounds = client.getSoundManager().played.size();
	}

	/** One client tick, in the game's order: start event, world and client state, end event. */
	public void tick() {
		ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(client);
		client.tick();
		if (client.level != null) {
			client.level.tick();
		}
		if (client.particleEngine != null) {
			client.particleEngine.tick();
		}
		client.getSoundManager().tick();
		if (client.gui.screen() != null) {
			client.gui.screen().tick();
		}
		ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
	}

	/** One frame: the level render events in frame order, then the HUD and the open screen. */
	public void frame() {
		LevelRenderState state = new LevelRenderState();
		PoseStack poseStack = new PoseStack();
		SubmitNodeCollector collector = new SubmitNodeCollector() {
			@Override
			public <S> void submitModel(Model<? super S> model, S modelState, PoseStack pose, RenderType renderType, int lightCoords,
				int overlayCoords, int tintColor, TextureAtlasSprite sprite, int outlineColor, ModelFeatureRenderer.CrumblingOverlay crumbling) {
			}

			@Override
			public void submitCustomGeometry(PoseStack pose, RenderType renderType, CustomGeometryRenderer renderer) {
			}
		};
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
		if (client.level != null) {
			LevelRenderEvents.START_MAIN.invoker().startMain(terrain);
			LevelRenderEvents.AFTER_OPAQUE_TERRAIN.invoker().afterOpaqueTerrain(terrain);
			LevelRenderEvents.COLLECT_SUBMITS.invoker().collectSubmits(main);
			LevelRenderEvents.AFTER_SOLID_FEATURES.invoker().afterSolidFeatures(main);
			LevelRenderEvents.BEFORE_TRANSLUCENT_TERRAIN.invoker().beforeTranslucentTerrain(main);
			LevelRenderEvents.AFTER_TRANSLUCENT_TERRAIN.invoker().afterTranslucentTerrain(main);
			LevelRenderEvents.AFTER_TRANSLUCENT_FEATURES.invoker().afterTranslucentFeatures(main);
			LevelRenderEvents.BEFORE_GIZMOS.invoker().beforeGizmos(main);
			LevelRenderEvents.END_MAIN.invoker().endMain(main);
			LevelRenderEvents.END_EXTRACTION.invoker().endExtraction(() -> state);
		}
		GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(client.gui.guiWidth(), client.gui.guiHeight());
		HudElementRegistry.renderAll(graphics, client.getDeltaTracker());
		Screen screen = client.gui.screen();
		if (screen != null) {
			ScreenEvents.beforeExtract(screen).invoker().beforeExtract(screen, graphics, 0, 0, 0.0F);
			screen.extractRenderStateWithTooltipAndSubtitles(graphics, 0, 0, 0.0F);
			ScreenEvents.afterExtract(screen).invoker().afterExtract(screen, graphics, 0, 0, 0.0F);
		}
	}

	/** Runs a client command as typed in chat, without the slash; returns false on an error. */
	public boolean runCommand(String command) {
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
		try {
			commands.execute(command, source);
			ok = true;
		} catch (CommandSyntaxException e) {
			out.println("error: " + e.getMessage());
			ok = false;
		}
		ClientSendMessageEvents.COMMAND.invoker().onSendCommandMessage(command);
		return ok;
	}

	/** Clicks the widget with that label on the open screen, through the screen's own mouse handling. */
	public boolean click(String label) {
		Screen screen = client.gui.screen();
		AbstractWidget widget = screen == null ? null : screen.findWidget(label);
		if (widget == null) {
			return false;
		}
		MouseButtonEvent event = new MouseButtonEvent(widget.getX() + widget.getWidth() / 2.0, widget.getY() + widget.getHeight() / 2.0, 0);
		if (!ScreenMouseEvents.allowMouseClick(screen).invoker().allowMouseClick(screen, event)) {
			return true;
		}
		boolean consumed = screen.mouseClicked(event, false);
		screen.mouseReleased(event);
		ScreenMouseEvents.afterMouseClick(screen).invoker().afterMouseClick(screen, event, consumed);
		return true;
	}

	public void type(String text) {
		Screen screen = client.gui.screen();
		if (screen != null) {
			text.codePoints().forEach(c -> screen.charTyped(new CharacterEvent(c, 0)));
		}
	}

	public boolean key(String name) {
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
		if (code < 0 || screen == null) {
			return false;
		}
		screen.keyPressed(new KeyEvent(code, 0, 0));
		return true;
	}

	/** The particles the mod spawned and the sounds it played since the last report. */
	public String report() {
		List<ClientLevel.AddedParticle> spawned = client.level == null ? List.of() : client.level.addedParticles;
		Map<String, Integer> particles = new TreeMap<>();
		for (ClientLevel.AddedParticle particle : spawned.subList(Math.min(reportedParticles, spawned.size()), spawned.size())) {
			particles.merge(String.valueOf(BuiltInRegistries.PARTICLE_TYPE.getKey(particle.options().getType())), 1, Integer::sum);
		}
		reportedParticles = spawned.size();
		List<SoundInstance> played = client.getSoundManager().played;
		Map<String, Integer> sounds = new TreeMap<>();
		for (SoundInstance sound : played.subList(Math.min(reportedSounds, played.size()), played.size())) {
			sounds.merge(String.valueOf(sound.getIdentifier()), 1, Integer::sum);
		}
		reportedSounds = played.size();
		int live = client.particleEngine == null ? 0 : client.particleEngine.getParticles().size();
		return "particles spawned: " + particles + "\nsounds played: " + sounds + "\nlive particles: " + live;
	}

	public String describeScreen() {
		Screen screen = client.gui.screen();
		if (screen == null) {
			return "no screen";
		}
		StringBuilder text = new StringBuilder(screen.getClass().getName() + " \"" + screen.getTitle().getString() + "\"");
		for (AbstractWidget widget : screen.renderables()) {
			if (widget.visible) {
				text.append("\n  [").append(widget.getClass().getSimpleName()).append("] ").append(widget.getMessage().getString())
					.append(widget.active ? "" : " (inactive)");
			}
		}
		return text.toString();
	}

	/** Runs one line of input; returns false when the host should stop. */
	public boolean handle(String line) {
		line = line.strip();
		if (line.isEmpty()) {
			return true;
		}
		if (line.startsWith("/")) {
			runCommand(line.substring(1));
			return true;
		}
		String[] words = line.split("\\s+", 2);
		String rest = words.length > 1 ? words[1] : "";
		String[] args = rest.isEmpty() ? new String[0] : rest.split("\\s+");
		try {
			switch (words[0].toLowerCase(Locale.ROOT)) {
				case "quit", "exit" -> {
					ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(client);
					return false;
				}
				case "help" -> out.println(HELP);
				case "tick" -> {
					int count = args.length > 0 ? Integer.parseInt(args[0]) : 1;
					for (int i = 0; i < count; i++) {
						tick();
					}
					out.println(report());
				}
				case "frame" -> {
					frame();
					out.println("frame rendered");
				}
				case "screen" -> out.println(describeScreen());
				case "click" -> out.println(click(rest) ? describeScreen() : "no widget labelled \"" + rest + "\"");
				case "type" -> {
					type(rest);
					out.println(describeScreen());
				}
				case "key" -> out.println(key(rest) ? describeScreen() : "unknown key or no screen");
				case "block" -> {
					BlockPos pos = new BlockPos(Integer.parseInt(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]));
					var block = BuiltInRegistries.BLOCK.getValue(Identifier.parse(args[3]));
					if (block == null) {
						out.println("unknown block " + args[3]);
					} else {
						client.level.setBlock(pos, block.defaultBlockState(), 3);
						out.println("block " + pos.toShortString() + " = " + args[3]);
					}
				}
				case "biome" -> {
					var biome = biomes.get(Identifier.parse(rest));
					if (biome.isEmpty()) {
						out.println("unknown biome " + rest);
					} else {
						client.level.defaultBiome = biome.get();
						client.level.biomes.clear();
						out.println("biome = " + rest);
					}
				}
				case "weather" -> {
					float rain = rest.equals("clear") ? 0.0F : 1.0F;
					float thunder = rest.equals("thunder") ? 1.0F : 0.0F;
					client.level.setRainLevel(rain);
					client.level.setThunderLevel(thunder);
					out.println("weather = " + rest);
				}
				case "time" -> {
					client.level.dayTime = Long.parseLong(rest);
					out.println("time = " + rest);
				}
				case "player" -> {
					client.player.setPos(new Vec3(Double.parseDouble(args[0]), Double.parseDouble(args[1]), Double.parseDouble(args[2])));
					out.println("player at " + client.player.position());
				}
				case "dimension" -> {
					Identifier id = Identifier.parse(rest);
					setDimension(ResourceKey.create(Registries.DIMENSION, id));
					out.println("dimension = " + id);
				}
				default -> out.println("unknown command; type help");
			}
		} catch (RuntimeException e) {
			out.println("error: " + e);
		}
		return true;
	}

	public static void main(String[] args) throws Exception {
		ExampleHost host = boot(System.out);
		System.out.println("registered particle types: " + BuiltInRegistries.PARTICLE_TYPE.keySet().stream()
			.filter(id -> id.getNamespace().equals("shine")).count()
			+ ", sound events: " + BuiltInRegistries.SOUND_EVENT.keySet().stream().filter(id -> id.getNamespace().equals("shine")).count());
		System.out.println("config folder: " + FabricLoader.getInstance().getConfigDir());
		System.out.println(host.describeScreen());
		System.out.println("type help for the commands");
		BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = input.readLine()) != null) {
			System.out.println("> " + line);
			if (!host.handle(line)) {
				break;
			}
		}
	}
}
