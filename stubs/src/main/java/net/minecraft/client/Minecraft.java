// Stand-in for Minecraft's net.minecraft.client.Minecraft (not served): only the members this mod uses.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiManager;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.SoundManager;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;

/**
 * The client. A host creates the one instance ({@code new Minecraft(...)}), which {@link #getInstance()}
 * then returns, and fills the public fields it needs (level, player, gameRenderer, particleEngine, ...).
 * Nothing here renders, loads resources or talks to a server.
 */
public class Minecraft {
	private static Minecraft instance;

	public ClientLevel level;
	public LocalPlayer player;
	public GameRenderer gameRenderer;
	public LevelRenderer levelRenderer;
	public final LevelExtractor levelExtractor = new LevelExtractor();
	public ParticleEngine particleEngine;
	public Options options = new Options();
	public final Font font = new Font();
	public final KeyboardHandler keyboardHandler = new KeyboardHandler();
	public final GuiManager gui = new GuiManager(this);
	public HitResult hitResult;
	/** The entity the camera follows; when null, {@link #getCameraEntity()} answers the player. */
	public Entity cameraEntity;

	private final Thread thread;
	private final Queue<Runnable> tasks = new ArrayDeque<>();
	private final SoundManager soundManager = new SoundManager();
	private final DeltaTracker.Timer deltaTracker = new DeltaTracker.Timer();
	private Window window;
	private TextureManager textureManager;
	private ModelManager modelManager;
	private BlockColors blockColors = BlockColors.createDefault();
	private RenderTarget mainRenderTarget;
	private ResourceManager resourceManager;
	private Path gameDirectory;
	private boolean paused;
	private boolean running = true;
	private int resourceReloads;

	/** Creates the client on the current thread and makes it the one {@link #getInstance()} returns. */
	public Minecraft(Path gameDirectory) {
		this.gameDirectory = gameDirectory;
		this.thread = Thread.currentThread();
		instance = this;
	}

	public Minecraft() {
		this(Path.of("."));
	}

	public static Minecraft getInstance() {
		return instance;
	}

	public SoundManager getSoundManager() {
		return soundManager;
	}

	public DeltaTracker.Timer getDeltaTracker() {
		return deltaTracker;
	}

	public Entity getCameraEntity() {
		return cameraEntity != null ? cameraEntity : player;
	}

	public boolean isPaused() {
		return paused;
	}

	public Window getWindow() {
		return window;
	}

	public void setWindow(Window window) {
		this.window = window;
	}

	public TextureManager getTextureManager() {
		return textureManager;
	}

	public void setTextureManager(TextureManager textureManager) {
		this.textureManager = textureManager;
	}

	public ModelManager getModelManager() {
		return modelManager;
	}

	public BlockColors getBlockColors() {
		return blockColors;
	}

	public RenderTarget getMainRenderTarget() {
		return mainRenderTarget;
	}

	public ResourceManager getResourceManager() {
		return resourceManager;
	}

	public void setResourceManager(ResourceManager resourceManager) {
		this.resourceManager = resourceManager;
	}

	/** Opens a screen (null closes the current one); same as {@code gui.setScreen}. */
	public void setScreen(Screen screen) {
		gui.setScreen(screen);
	}

	/** Opens a screen; the window is not shown by this stand-in (there is none). */
	public void setScreenAndShow(Screen screen) {
		gui.setScreen(screen);
	}

	public Path getResourcePackDirectory() {
		return gameDirectory.resolve("resourcepacks");
	}

	/** Counts the request and runs the client reload listeners now over the current resources. */
	public CompletableFuture<Void> reloadResourcePacks() {
		resourceReloads++;
		if (resourceManager != null) {
			ResourceManagerHelper.get(PackType.CLIENT_RESOURCES).reloadNow(resourceManager);
		}
		return CompletableFuture.completedFuture(null);
	}

	/** How many times {@link #reloadResourcePacks()} was asked for. */
	public int getResourceReloadCount() {
		return resourceReloads;
	}

	public boolean isSameThread() {
		return Thread.currentThread() == thread;
	}

	/** Runs the task now on the client thread, else queues it for {@link #runTasks()}. */
	public void execute(Runnable task) {
		if (isSameThread()) {
			task.run();
		} else {
			synchronized (tasks) {
				tasks.add(task);
			}
		}
	}

	/** Runs the tasks queued from other threads (the host calls it on the client thread). */
	public void runTasks() {
		while (true) {
			Runnable task;
			synchronized (tasks) {
				task = tasks.poll();
			}
			if (task == null) return;
			task.run();
		}
	}

	/** A client tick: runs queued tasks (mixins hook here). */
	public void tick() {
		runTasks();
	}

	/** Starts an attack (left click); answers whether something was hit. Nothing is hit here. */
	public boolean startAttack() {
		return false;
	}

	public void stop() {
		running = false;
	}
}
