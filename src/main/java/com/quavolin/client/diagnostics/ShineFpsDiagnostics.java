/*
 * Records frame pacing, CPU and GPU section timings, particle counts and spawn rates, operational
 * counters and scene context for one timed session, then writes a JSON report and a plain-text
 * summary to disk. A single volatile Session is created by start, startBloomArchitecture or
 * startFixValidation. beginFrame and clientTick move that session through its steps, and paired
 * scans alternate baseline and test legs. Test legs either swap in edited in-memory config copies
 * or answer the skip and suppress queries that render code calls. Every frame is kept with its leg
 * label, while counters, CPU timings and spawn counts are kept only from baseline legs. GPU
 * timestamp query pairs wait in a queue that beginFrame polls; when time runs out, config is
 * restored, the queue is drained or abandoned after a timeout, and a background task writes the
 * report and publishes it as the latest ReportView.
 */
package com.quavolin.client.diagnostics;

import com.quavolin.BloomMod;
import com.quavolin.client.config.BloomConfig;
import com.quavolin.client.customparticles.CustomParticleRuntime;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.experimental.foliagesway.FoliageSwayController;
import com.quavolin.client.experimental.render.ExperimentalPostProcessor;
import com.quavolin.client.render.BloomPostProcessor;
import com.quavolin.client.render.ShineRenderBackend;
import com.quavolin.client.render.TransientMeshArena;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.blaze3d.systems.DeviceInfo;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.sun.management.ThreadMXBean;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAccumulator;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL33C;

/**
 * Coordinates Shine's FPS diagnostics. It labels CPU and GPU timers at Shine's own boundaries, converts counted particle
 * spawns to rates, runs a paired isolation scan when requested, and writes a JSON report with a readable text summary.
 */
public final class ShineFpsDiagnostics {

	/**
	 * Pretty-printing Gson instance used both to write reports and to read them back into Report
	 * objects for listing.
	 */
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	/**
	 * Formats the report's creation instant in the system time zone for file names; the pattern
	 * uses only hyphens and an underscore as separators.
	 */
	private static final DateTimeFormatter FILE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss",
			Locale.ROOT).withZone(ZoneId.systemDefault());
	/**
	 * Reports live under the loader's config directory; writeReport creates the folders on first
	 * save, and recentReports returns an empty list while the folder is missing.
	 */
	private static final Path REPORT_DIR = FabricLoader.getInstance().getConfigDir().resolve("shine")
			.resolve("diagnostics");
	/**
	 * Upper bound on waiting for GPU query results after recording ends; both beginFrame and
	 * clientTick enforce it, so a report is still finished when frames stop arriving.
	 */
	private static final long GPU_FINALIZE_TIMEOUT_NANOS = 1_500_000_000L;
	/**
	 * How long a HUD notice stays visible after showNotice.
	 */
	private static final long HUD_NOTICE_NANOS = 6_000_000_000L;
	/**
	 * Spacing between scene context snapshots taken in beginFrame, so a 60 second recording yields
	 * about 60 ContextSamples.
	 */
	private static final long CONTEXT_SAMPLE_NANOS = 1_000_000_000L;
	/**
	 * Number of A-B-B-A trials per isolation phase; it is also the minimum repetition count a
	 * result needs before it can become a suspect or a recommendation.
	 */
	private static final int ISOLATION_REPETITIONS = 3;
	/**
	 * GPU sections starting with this prefix are the only ones beginGpu accepts during an
	 * architecture scan, and pollGpuQueries strips it to key the per-phase architecture timings.
	 */
	private static final String BLOOM_ARCHITECTURE_GPU_PREFIX = "Bloom architecture: ";
	/**
	 * Fixed keys under which beginFrame adds the shared arena metrics once per baseline frame, so
	 * their averages read as per-frame values; as records they merge with any equal key built
	 * elsewhere.
	 */
	private static final CounterKey TRANSIENT_UPLOADS = new CounterKey("Transient mesh uploads", "Shared arena",
			"uploads/frame");
	private static final CounterKey TRANSIENT_UPLOAD_BYTES = new CounterKey("Transient mesh upload bytes",
			"Shared arena", "bytes/frame");
	private static final CounterKey TRANSIENT_ACTIVE_BUFFERS = new CounterKey("Transient mesh buffers",
			"Shared arena", "buffers");
	private static final CounterKey TRANSIENT_CAPACITY_BYTES = new CounterKey("Transient mesh capacity",
			"Shared arena", "bytes");
	/**
	 * Probes are resolved once when the class loads; a particle class that cannot be found yields
	 * a probe that reports -1 and is skipped.
	 */
	private static final List<ParticleProbe> PARTICLE_PROBES = createParticleProbes();
	/**
	 * Null when the JVM cannot report per-thread allocation; captureRuntimeSnapshot then stores -1
	 * for allocated bytes.
	 */
	private static final ThreadMXBean THREAD_ALLOCATION_BEAN = createThreadAllocationBean();
	/**
	 * Null while idle and set back to null by finish. Every hook copies it into a local first, so
	 * one call sees a single session even if another thread replaces it.
	 */
	private static volatile Session session;
	/**
	 * Written by the background writer and the startup loader, read by UI callers through
	 * latestReport().
	 */
	private static volatile ReportView latestReport;
	/**
	 * Non-null while recommended settings are applied to the runtime without being saved; starting
	 * a recording is refused while it is set.
	 */
	private static volatile FixPreview fixPreview;
	/**
	 * HUD notice text and the nanoTime after which it is hidden; showNotice sets both together.
	 */
	private static volatile String notice = "";
	private static volatile long noticeUntil;
	/**
	 * Zero means no frame has started yet, so beginFrame skips producing a frame sample;
	 * startSession resets it so the first sample does not span time before the recording began.
	 */
	private static long lastFrameStart;
	/**
	 * Timestamp of the latest beginFrame, read by endFrame to time the whole world render on the
	 * CPU; zero means endFrame records nothing.
	 */
	private static long frameCpuStart;

	private ShineFpsDiagnostics() {}

	/**
	 * Adds the HUD element at the end of the HUD order and begins loading the newest saved report
	 * on a background task.
	 */
	public static void init() {
		HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("shine", "fps_diagnostics"),
				ShineFpsDiagnostics::renderHud);
		loadLatestReportAsync();
	}

	public static Path reportDirectory() { return REPORT_DIR; }

	/**
	 * Counts finalizing sessions as active, so previews and new recordings stay blocked until the
	 * report has been built.
	 */
	public static boolean isActive() {
		Session active = session;
		return active != null && !active.finished;
	}

	/**
	 * Excludes the finalizing phase, so hooks guarded by this stop sampling once the recording
	 * time is over.
	 */
	public static boolean isRecording() {
		Session active = session;
		return active != null && !active.finalizing && !active.finished;
	}

	public static boolean shouldRecordChunkDiagnostics() { return isRecording(); }
	public static boolean shouldTimeCpu() { return isRecording(); }

	/**
	 * Fraction of the requested duration elapsed, used for the HUD percentage; finalizing reports
	 * 1.0 while GPU results drain.
	 */
	public static double progress() {
		Session active = session;
		if (active == null) return 0.0D;
		if (active.finalizing) return 1.0D;
		// Example: 5 s into a 30 s recording gives 5/30 = 0.167; the clamp keeps 1.0 if a tick
		// arrives after the duration has passed.
		return Mth.clamp((double) (System.nanoTime() - active.startedNanos) / active.durationNanos, 0.0D, 1.0D);
	}

	public static String currentPhaseLabel() {
		Session active = session;
		if (active == null) return "Idle";
		if (active.finalizing) return "Finalizing report";
		return active.stepLabel();
	}

	public static Optional<ReportView> latestReport() { return Optional.ofNullable(latestReport); }
	public static boolean hasFixPreview() { return fixPreview != null; }

	public static String fixPreviewLabel() {
		FixPreview preview = fixPreview;
		return preview == null ? "" : preview.label;
	}

	public static Optional<ReportView> fixPreviewSourceReport() {
		FixPreview preview = fixPreview;
		return preview == null ? Optional.empty() : Optional.of(preview.sourceReport);
	}

	/**
	 * Applies the union of the given recommendations' setting changes to runtime config copies
	 * without saving, and remembers the originals so keepFixPreview or revertFixPreview can finish
	 * the preview.
	 */
	public static PreviewResult previewRecommendations(ReportView source, List<Recommendation> recommendations) {
		Minecraft minecraft = Minecraft.getInstance();
		// Refused while a session runs, without a loaded world, or with nothing to apply; the
		// returned message explains the refusal.
		if (isActive() || source == null || recommendations == null || recommendations.isEmpty()
				|| minecraft.level == null) return new PreviewResult(0, 0,
						"A world and at least one recommendation are required.");
		// An earlier preview is reverted first so that the originals captured below are the
		// persisted settings and not the earlier preview values.
		if (fixPreview != null) revertFixPreview();

		// Originals are kept for comparison and later revert; only the applied copies are edited
		// through reflection.
		BloomConfig.Data originalBloom = BloomConfig.copy();
		ExperimentalConfig originalExperimental = ExperimentalConfigManager.get();
		BloomConfig.Data appliedBloom = originalBloom.copy();
		ExperimentalConfig appliedExperimental = originalExperimental.copy();
		int applied = 0;
		int skipped = 0;
		// Changes are deduplicated by key and the first one wins: if two recommendations both
		// lower the same particle cap, the earlier recommendation's target is used.
		Map<String, SettingChange> uniqueChanges = new LinkedHashMap<>();
		for (Recommendation recommendation : recommendations) {
			for (SettingChange change : recommendation.changes) uniqueChanges.putIfAbsent(change.key, change);
		}
		// Each change is applied only if the original value still equals the value recorded in the
		// report; a mismatch counts as skipped.
		for (SettingChange change : uniqueChanges.values()) {
			if (applySettingChange(change, originalBloom, originalExperimental, appliedBloom, appliedExperimental))
				applied++;
			else skipped++;
		}
		// When nothing could be applied, no FixPreview is stored and the runtime config is left
		// untouched.
		if (applied == 0) return new PreviewResult(0, skipped,
				"No changes were applied because these settings no longer match the recording.");
		String label = recommendations.size() == 1 ? recommendations.get(0).label : "Combined suggested fixes";
		// The identity hash of the current level is stored so clientTick can revert the preview
		// once that world unloads or another one replaces it.
		fixPreview = new FixPreview(originalBloom, originalExperimental, appliedBloom, appliedExperimental,
				source, label, System.identityHashCode(minecraft.level));
		// Pushes the applied copies into the live Bloom config and the experimental preview, then
		// notifies the renderers.
		applyRuntimeConfig(appliedBloom, appliedExperimental);
		showNotice("Previewing " + label + "; changes are not saved");
		return new PreviewResult(applied, skipped, skipped == 0 ? "Preview applied without saving."
				: "Preview applied; " + skipped + " changed setting(s) were skipped.");
	}

	/**
	 * Persists both applied configs. It is refused while a session is active or finalizing,
	 * because that session still owns the runtime config until its restoreConfig runs.
	 */
	public static boolean keepFixPreview() {
		FixPreview preview = fixPreview;
		if (preview == null || isActive()) return false;
		BloomConfig.set(preview.appliedBloom.copy());
		BloomConfig.save();
		ExperimentalConfigManager.setAndSave(preview.appliedExperimental.copy());
		refreshRuntimeEffects();
		fixPreview = null;
		showNotice("Suggested performance changes saved");
		return true;
	}

	/**
	 * Bloom settings are set back from the stored original, while the experimental side drops its
	 * preview through resetPreview instead of writing the snapshot back.
	 */
	public static boolean revertFixPreview() {
		FixPreview preview = fixPreview;
		if (preview == null || isActive()) return false;
		BloomConfig.set(preview.originalBloom.copy());
		ExperimentalConfigManager.resetPreview();
		refreshRuntimeEffects();
		fixPreview = null;
		showNotice("Suggested performance preview reverted");
		return true;
	}

	/**
	 * Starts a passive recording whose baseline config is the preview itself. preserveFixPreview
	 * makes restoreConfig reapply the preview afterwards, and validationSource lets buildReport
	 * compare the result with the report the preview came from.
	 */
	public static boolean startFixValidation(int durationSeconds) {
		FixPreview preview = fixPreview;
		Minecraft minecraft = Minecraft.getInstance();
		if (preview == null || isActive() || minecraft.level == null || minecraft.player == null) return false;
		// Validation runs are limited to 10 to 120 s; a request for 200 s becomes 120.
		int safeDuration = Mth.clamp(durationSeconds, 10, 120);
		Session created = new Session(safeDuration, false, false, preview.appliedBloom.copy(),
				preview.appliedExperimental.copy(), preview.sourceReport, true);
		startSession(created, "Validating suggested performance fix");
		return true;
	}

	/**
	 * Lists saved JSON reports newest first by modification time. The limit is applied before
	 * parsing, so an unreadable file still uses a slot: with limit 1 and a corrupt newest file,
	 * the result is empty.
	 */
	public static List<ReportView> recentReports(int limit) {
		List<ReportView> reports = new ArrayList<>();
		// A missing report folder simply means no reports yet.
		if (!Files.isDirectory(REPORT_DIR)) return reports;
		// The directory stream is closed by try-with-resources, whether or not listing succeeds.
		try (Stream<Path> paths = Files.list(REPORT_DIR)) {
			paths.filter(path -> path.getFileName().toString().endsWith(".json"))
					.sorted(Comparator.comparingLong(ShineFpsDiagnostics::lastModified).reversed())
					.limit(Math.max(1, limit)).forEach(path -> readReportView(path).ifPresent(reports::add));
		} catch (IOException exception) {
			// Listing failures are only logged, and whatever was collected before the failure is
			// returned.
			BloomMod.LOGGER.warn("Could not list Shine FPS diagnostic reports.", exception);
		}
		return reports;
	}

	/**
	 * Starts either a passive recording or a paired A-B-B-A isolation scan. Isolation variants are applied to copies of
	 * the current configs and only previewed in memory.
	 */
	public static boolean start(int durationSeconds, boolean isolationScan) {
		// Refused during a fix preview so the scan's stored originals are never preview values
		// that restoreConfig would later reinstate.
		Minecraft minecraft = Minecraft.getInstance();
		if (isActive() || fixPreview != null || minecraft.level == null
				|| minecraft.player == null) return false;
		// Isolation scans need at least 30 s to spread their legs over the phases; a 20 s
		// isolation request becomes 30, and any request above 300 becomes 300.
		int safeDuration = Mth.clamp(durationSeconds, isolationScan ? 30 : 10, 300);
		// The current persisted values become the session's originals; each isolation leg edits
		// copies of them, and restoreConfig reinstates them at the end.
		Session created = new Session(safeDuration, isolationScan, false, BloomConfig.copy(),
				ExperimentalConfigManager.get(), null, false);
		startSession(created, "Shine FPS recording started");
		return true;
	}

	/**
	 * Starts the architecture-specific Bloom scan. Instead of the ordinary Shine comparison, it pairs measurement-only
	 * variants of Bloom's terrain attachments and post submission against a baseline; no setting is changed.
	 */
	public static boolean startBloomArchitecture(int durationSeconds) {
		// Requires Bloom to be enabled, since every architecture variant only changes Bloom render
		// paths.
		Minecraft minecraft = Minecraft.getInstance();
		BloomConfig.Data bloom = BloomConfig.copy();
		if (isActive() || fixPreview != null || minecraft.level == null
				|| minecraft.player == null || !bloom.enabled) return false;
		// The architecture scan has 5 test phases × 3 trials × 4 legs = 60 steps, so the 60 s
		// minimum gives each leg at least 1 s.
		int safeDuration = Mth.clamp(durationSeconds, 60, 300);
		Session created = new Session(safeDuration, false, true, bloom,
				ExperimentalConfigManager.get(), null, false);
		startSession(created, "Bloom architecture scan started");
		return true;
	}

	/**
	 * Publishes the session before applyStep(0) so the baseline config and its warm-up window
	 * belong to a session that hooks can already see; both frame clocks are reset so no timing
	 * spans the previous idle period.
	 */
	private static void startSession(Session created, String message) {
		session = created;
		lastFrameStart = 0L;
		frameCpuStart = 0L;
		created.applyStep(0);
		showNotice(message);
	}

	/**
	 * Ending early moves straight to finalizing; the report still states the requested duration,
	 * while its frame statistics cover only what was recorded.
	 */
	public static void stop() {
		Session active = session;
		if (active == null || active.finalizing || active.finished) return;
		beginFinalizing(active);
	}

	/**
	 * Per-tick driver. While idle it guards an open fix preview; during a session it ends
	 * recording when the world is gone or time is up, and it enforces the finalization timeout
	 * even if beginFrame has stopped being called.
	 */
	public static void clientTick(Minecraft minecraft) {
		Session active = session;
		if (active == null || active.finished) {
			FixPreview preview = fixPreview;
			// The preview is reverted when there is no world or a world with a different identity
			// hash, so unsaved settings do not carry into another world.
			if (preview != null && (minecraft == null || minecraft.level == null
					|| System.identityHashCode(minecraft.level) != preview.worldIdentity)) revertFixPreview();
			return;
		}
		long now = System.nanoTime();
		// Leaving the world ends the recording early, because frames without a level would not
		// describe the scene being measured.
		if (!active.finalizing && (minecraft == null || minecraft.level == null
				|| now - active.startedNanos >= active.durationNanos)) {
			beginFinalizing(active);
		}
		// If GPU results never arrive, the report is finished anyway after the timeout and the
		// outstanding queries are deleted in finish.
		if (active.finalizing && now - active.finalizingStartedNanos >= GPU_FINALIZE_TIMEOUT_NANOS) finish(active);
	}

	/**
	 * Isolation test legs suppress whole optional subsystems. Outside an isolation scan these return false.
	 */
	public static boolean skipExperimentalPostForIsolation() {
		// Polled by render code; true only during test legs of the experimental_post phase, whose
		// IsolationPhase action is a no-op because this query does the suppression.
		Session active = session;
		return active != null && active.isolationScan && active.isTest()
				&& "experimental_post".equals(active.phase().id);
	}

	public static boolean skipOrdinaryCloudsForIsolation() {
		Session active = session;
		return active != null && active.isolationScan && active.isTest()
				&& "ordinary_clouds".equals(active.phase().id);
	}

	/**
	 * The split-terrain B phases are measurement-only. They allow the Bloom scan to separate source-world work from
	 * everything else; they do not change a persisted terrain setting and are never active during a normal recording.
	 */
	public static boolean suppressSolidTerrainBloomForArchitecture() {
		// The combined phase answers true for both solid and cutout queries, which lets
		// buildBloomArchitectureSummary compare it against the two single-pass phases.
		Session active = session;
		if (active == null || !active.bloomArchitectureScan || !active.isTest()) return false;
		String id = active.phase().id;
		return "bloom_no_solid_mrt".equals(id) || "bloom_no_solid_cutout_mrt".equals(id);
	}

	public static boolean suppressCutoutTerrainBloomForArchitecture() {
		Session active = session;
		if (active == null || !active.bloomArchitectureScan || !active.isTest()) return false;
		String id = active.phase().id;
		return "bloom_no_cutout_mrt".equals(id) || "bloom_no_solid_cutout_mrt".equals(id);
	}

	/**
	 * True only in the B legs of bloom_no_post, where the whole Bloom post submission is skipped.
	 */
	public static boolean skipBloomPostForArchitecture() {
		Session active = session;
		return active != null && active.bloomArchitectureScan && active.isTest()
				&& "bloom_no_post".equals(active.phase().id);
	}

	/**
	 * True in the B legs of bloom_legacy_post; buildIsolationResults reverses the comparison for
	 * this phase so that the legacy path serves as the reference.
	 */
	public static boolean useLegacyBloomPostForArchitecture() {
		Session active = session;
		return active != null && active.bloomArchitectureScan && active.isTest()
				&& "bloom_legacy_post".equals(active.phase().id);
	}

	/**
	 * Detailed post-chain GPU timers are skipped during the Bloom architecture scan, which uses its own coarse timers.
	 */
	public static boolean shouldCollectDetailedPostGpuTimers() {
		// Also true while idle; only an architecture scan turns the detailed post-chain GPU timers
		// off.
		Session active = session;
		return active == null || !active.bloomArchitectureScan;
	}

	/**
	 * Same as isRecording but restricted to architecture scans; beginBloomArchitectureGpu uses it
	 * to return an inactive token at all other times.
	 */
	public static boolean isBloomArchitectureRecording() {
		Session active = session;
		return active != null && active.bloomArchitectureScan && !active.finalizing && !active.finished;
	}

	/**
	 * Spawns are only counted during baseline steps, so legs with a particle type disabled do not skew spawn rates.
	 */
	public static void recordParticleSpawn(Particle particle) {
		// Architecture scans do not count spawns, and neither do test legs, where a particle group
		// may be switched off.
		Session active = session;
		if (active == null || active.bloomArchitectureScan || active.finalizing || particle == null
				|| !active.isBaseline()) return;
		// Only the runtime class name is checked, so subclasses defined elsewhere are ignored even
		// if they extend a counted class.
		String className = particle.getClass().getName();
		// Only particle classes under com.quavolin.client are counted.
		if (!className.startsWith("com.quavolin.client.")) return;
		// Example: a class named LeafLitterParticle becomes "LeafLitter" and then "Leaf Litter"
		// through humanize.
		String label = humanize(particle.getClass().getSimpleName().replace("Particle", ""));
		// Counts accumulate for the whole session; summarizeSpawns later divides them by baseline
		// observation time.
		active.particleSpawns.merge(label, 1L, Long::sum);
	}

	/**
	 * Custom particle spawns use the same baseline-only rule and share the spawn map with built-in
	 * particles under a "Custom: " prefix.
	 */
	public static void recordCustomParticleSpawn(String name) {
		Session active = session;
		if (active == null || active.bloomArchitectureScan || active.finalizing
				|| !active.isBaseline()) return;
		// A null or blank name falls back to one generic label, so unnamed custom particles are
		// pooled together.
		String label = name != null && !name.isBlank() ? "Custom: " + name : "Custom particle";
		active.particleSpawns.merge(label, 1L, Long::sum);
	}

	/**
	 * Adds repeated rebuild work that would otherwise be invisible as a long-term average. These counters are not
	 * interpreted as measured FPS impact; they explain why CPU or GPU time was spent.
	 */
	public static void recordSectionInvalidation(String source) {
		// Each call adds one event under its source, so the counter's total is the number of
		// invalidations recorded during baseline legs.
		recordCounter("Section invalidations", source, "events", 1L);
	}

	/**
	 * Negative inputs are clamped to zero instead of being rejected, so every call still counts as
	 * a sample of queue depth and busy threads.
	 */
	public static void recordChunkQueueSample(int scheduledJobs, int busyThreads) {
		recordCounter("Chunk build queue depth", "Sodium", "jobs", Math.max(0, scheduledJobs));
		recordCounter("Chunk builder busy threads", "Sodium", "threads", Math.max(0, busyThreads));
	}

	/**
	 * Wait and build times are stored per job in microseconds through nanosToMicros, under a fixed
	 * source label.
	 */
	public static void recordChunkQueueWait(long nanos) {
		recordCounter("Chunk build queue wait", "Sodium", "microseconds/job", nanosToMicros(nanos));
	}

	public static void recordChunkBuildTime(long nanos) {
		recordCounter("Chunk build time", "Sodium", "microseconds/job", nanosToMicros(nanos));
	}

	/**
	 * The unit is per frame, so callers are expected to pass one accumulated upload time for each
	 * frame.
	 */
	public static void recordChunkUploadTime(long nanos) {
		recordCounter("Chunk upload time", "Sodium", "microseconds/frame", nanosToMicros(nanos));
	}

	/**
	 * Rounds down to whole microseconds but keeps any positive duration visible: 0 or less gives
	 * 0, 999 ns gives 1, 2,500 ns gives 2.
	 */
	private static long nanosToMicros(long nanos) {
		return nanos <= 0L ? 0L : Math.max(1L, nanos / 1_000L);
	}

	/**
	 * Every call counts one upload and adds its byte size; negative sizes are clamped to zero so
	 * the upload is still counted.
	 */
	public static void recordDynamicTextureUpload(String source, long bytes) {
		recordCounter("Dynamic texture uploads", source, "uploads", 1L);
		recordCounter("Dynamic texture upload bytes", source, "bytes", Math.max(0L, bytes));
	}

	/**
	 * A negative count is dropped entirely by recordCounter's value check, not clamped.
	 */
	public static void recordWorldStateLookups(String source, long count) {
		recordCounter("World state lookups", source, "lookups", count);
	}

	public static void recordGrassQuads(String source, long count) {
		recordCounter("Grass blade quads", source, "quads", count);
	}

	/**
	 * The category matches TRANSIENT_UPLOADS but the unit differs ("uploads" against
	 * "uploads/frame"), so the per-call and per-frame arena figures stay in separate rows.
	 */
	public static void recordTransientMeshUpload(String source, long bytes) {
		recordCounter("Transient mesh uploads", source, "uploads", 1L);
		recordCounter("Transient mesh upload bytes", source, "bytes", Math.max(0L, bytes));
	}

	/**
	 * A blank layer becomes "Unknown" here, before recordCounter's own "Unspecified" fallback
	 * could apply.
	 */
	public static void recordCloudMeshBuild(String layer, long bytes, long quads) {
		String source = layer == null || layer.isBlank() ? "Unknown" : layer;
		recordCounter("Cloud mesh rebuilds", source, "rebuilds", 1L);
		recordCounter("Cloud mesh upload bytes", source, "bytes", Math.max(0L, bytes));
		recordCounter("Cloud mesh quads", source, "quads", Math.max(0L, quads));
	}

	public static void recordActiveRenderTargets(String source, int count) {
		recordCounter("Active render targets", source, "targets", Math.max(0, count));
	}

	/**
	 * Common gate for the operational counters: only baseline legs of non-architecture sessions
	 * that are still recording, and only values of zero or more, are kept.
	 */
	private static void recordCounter(String category, String source, String unit, long value) {
		Session active = session;
		if (active == null || active.bloomArchitectureScan || active.finalizing || active.finished
				|| !active.isBaseline() || value < 0L) return;
		// Null or blank sources are pooled under one label, so they cannot create a separate row
		// per caller.
		String safeSource = source == null || source.isBlank() ? "Unspecified" : source;
		// Keys compare category, source and unit together, and the backing ConcurrentHashMap with
		// LongAdder counters lets record calls from several threads add without losing counts.
		active.counter(new CounterKey(category, safeSource, unit)).add(value);
	}

	/**
	 * Architecture-only geometry sampling. Unlike the other counters it has no baseline check, so
	 * its per-frame averages cover every leg of the scan.
	 */
	public static void recordBloomArchitectureGeometry(String pass, long visibleQuads, long sourceQuads,
			long sourceSections, long sourceRegions, long normalMeshBytes, long projectedSourceTailBytes,
			long projectedReplayCommands) {
		Session active = session;
		if (active == null || !active.bloomArchitectureScan || active.finalizing || active.finished) return;
		// A missing pass name is stored as "Unknown"; buildBloomGeometrySummary looks up only the
		// "Solid" and "Cutout" sources.
		String safePass = pass == null || pass.isBlank() ? "Unknown" : pass;
		active.counter(new CounterKey("Visible terrain quads", safePass, "quads/frame")).add(visibleQuads);
		active.counter(new CounterKey("Encoded Bloom source quads", safePass, "quads/frame")).add(sourceQuads);
		active.counter(new CounterKey("Encoded Bloom source sections", safePass, "sections/frame"))
				.add(sourceSections);
		active.counter(new CounterKey("Encoded Bloom source regions", safePass, "regions/frame"))
				.add(sourceRegions);
		active.counter(new CounterKey("Visible normal mesh bytes", safePass, "bytes/frame"))
				.add(normalMeshBytes);
		active.counter(new CounterKey("Projected source-tail bytes", safePass, "bytes/frame"))
				.add(projectedSourceTailBytes);
		active.counter(new CounterKey("Projected Bloom replay commands", safePass, "commands/frame"))
				.add(projectedReplayCommands);
	}

	/**
	 * Per-frame driver. The order of steps matters: resolve GPU queries, maybe finish, sample
	 * arena metrics, close the previous frame's sample, move to the next step, take context, and
	 * check for time-up.
	 */
	public static void beginFrame() {
		Session active = session;
		long now = System.nanoTime();
		// While idle the clock keeps advancing, though startSession resets it before any frame is
		// recorded.
		if (active == null || active.finished) {
			lastFrameStart = now;
			return;
		}
		// Polling before the finalizing check lets a queue emptied by this poll finish the report
		// on this same frame.
		pollGpuQueries(active);
		if (active.finalizing) {
			// During finalizing no frames are sampled; the report is built once every pending
			// query has resolved or the timeout has passed.
			if (active.pendingGpu.isEmpty() || now - active.finalizingStartedNanos >= GPU_FINALIZE_TIMEOUT_NANOS)
				finish(active);
			lastFrameStart = now;
			return;
		}
		// Arena metrics are read once per baseline frame, so each counter's average in the report
		// is a per-frame value.
		if (active.isBaseline() && !active.bloomArchitectureScan) {
			TransientMeshArena.Metrics arena = TransientMeshArena.metrics();
			active.counter(TRANSIENT_UPLOADS).add(arena.uploads());
			active.counter(TRANSIENT_UPLOAD_BYTES).add(arena.uploadedBytes());
			active.counter(TRANSIENT_ACTIVE_BUFFERS).add(arena.activeBuffers());
			active.counter(TRANSIENT_CAPACITY_BYTES).add(arena.capacityBytes());
		}
		// The first frame after startSession has no previous start, so it yields no sample.
		if (lastFrameStart != 0L) {
			// Nanoseconds to milliseconds: 16,666,667 ns gives about 16.67 ms.
			double frameMs = (now - lastFrameStart) / 1_000_000.0D;
			IsolationStep step = active.step();
			// The sample takes the step and warm-up flag that were set when this frame began,
			// because advancePhase has not yet run, so each frame belongs to the leg it started
			// in.
			active.frames.add(new FrameSample((now - active.startedNanos) / 1_000_000.0D, frameMs,
					active.samplePhase(), step.comparisonId(), step.trial(), now < active.phaseWarmupUntilNanos));
		}
		lastFrameStart = now;
		frameCpuStart = now;
		// May switch to the next step and apply its config, which starts that step's warm-up
		// window.
		active.advancePhase(now);
		// A context snapshot is taken at most once per CONTEXT_SAMPLE_NANOS; the first one is due
		// immediately because the constructor sets the next due time to the start time.
		if (now >= active.nextContextSampleNanos) {
			active.contextSamples.add(captureContext(active, now));
			active.nextContextSampleNanos = now + CONTEXT_SAMPLE_NANOS;
		}
		// Crossing the duration here ends recording without waiting for the next client tick.
		if (now - active.startedNanos >= active.durationNanos) beginFinalizing(active);
	}

	/**
	 * Adds the time from this frame's beginFrame to now as "World render CPU"; addTopTimedSuspect
	 * leaves this total out when choosing the largest CPU section.
	 */
	public static void endFrame() {
		Session active = session;
		if (active == null || active.finalizing || active.finished || frameCpuStart == 0L) return;
		if (active.isBaseline() && !active.bloomArchitectureScan) {
			active.cpu("World render CPU").add((System.nanoTime() - frameCpuStart) / 1_000_000.0D);
		}
	}

	/**
	 * Returns zero when no FPS recording is running, so the matching endCpu call records nothing. CPU section labels
	 * should identify their render path so different work is not merged into one statistic.
	 */
	public static long beginCpu(String section) {
		// The section name is not used here; the label is applied only in endCpu, so callers must
		// pass the same label to both.
		Session active = session;
		boolean fpsRecording = active != null && !active.bloomArchitectureScan && !active.finalizing && !active.finished;
		return fpsRecording ? System.nanoTime() : 0L;
	}

	public static void endCpu(String section, long startedNanos) {
		if (startedNanos == 0L) return;
		long elapsedNanos = System.nanoTime() - startedNanos;
		Session active = session;
		// Rendering can outlast the recording's final tick. Once an A-B scan is
		// finalizing, these buckets are closed even though the paced GPU queries
		// are still allowed to collect their results.
		if (active == null || active.bloomArchitectureScan || active.finalizing || active.finished) return;
		// The time counts only if the step current at the end is a baseline leg; a section that
		// crosses a leg boundary is judged by where it ends.
		if (active.isBaseline()) active.cpu(section).add(elapsedNanos / 1_000_000.0D);
	}

	/**
	 * Opens a GPU timestamp pair and returns a token for endGpu. Returns the shared inactive token
	 * when timing is unsupported, when recording is over, or when an architecture scan is running
	 * and the section lacks the architecture prefix.
	 */
	public static GpuToken beginGpu(String section) {
		Session active = session;
		if (active == null || active.finalizing || active.finished
				|| (active.bloomArchitectureScan && (section == null
						|| !section.startsWith(BLOOM_ARCHITECTURE_GPU_PREFIX)))
				|| !gpuTimersSupported()) return GpuToken.INACTIVE;
		try {
			// The start timestamp is written into a new query object now; its result is read later
			// in pollGpuQueries once the GPU has passed this point.
			int query = GL15C.glGenQueries();
			GL33C.glQueryCounter(query, GL33C.GL_TIMESTAMP);
			return new GpuToken(section, active.samplePhase(), query, true);
		} catch (RuntimeException exception) {
			// One failure turns off GPU timing for the rest of the session, because
			// gpuTimersSupported checks this flag.
			active.gpuTimersAvailable = false;
			return GpuToken.INACTIVE;
		}
	}

	/**
	 * Labels GPU timers used by the Bloom-only architecture scan. Its coarse frame timers have a separate
	 * namespace so they cannot be confused with the detailed post-chain timers used by the ordinary report.
	 */
	public static GpuToken beginBloomArchitectureGpu(String section) {
		// Prefixes the section so its results are routed into the architecture statistics, and
		// keeps these timers apart from the ordinary ones.
		if (!isBloomArchitectureRecording()) return GpuToken.INACTIVE;
		return beginGpu(BLOOM_ARCHITECTURE_GPU_PREFIX + section);
	}

	/**
	 * Finalizing is not checked here, so pairs opened before recording ended can still be closed
	 * and resolved while the report waits for GPU results.
	 */
	public static void endGpu(GpuToken token) {
		Session active = session;
		if (active == null || token == null || !token.active || active.finished
				|| !ShineRenderBackend.canUseRawOpenGl()) return;
		try {
			int endQuery = GL15C.glGenQueries();
			GL33C.glQueryCounter(endQuery, GL33C.GL_TIMESTAMP);
			// The phase is copied from the token, so the result is attributed to the leg in which
			// the timing began.
			active.pendingGpu.addLast(new PendingGpu(token.section, token.phase, token.startQuery, endQuery));
		} catch (RuntimeException exception) {
			// The orphaned start query is deleted when the end query cannot be created.
			GL15C.glDeleteQueries(token.startQuery);
			active.gpuTimersAvailable = false;
		}
	}

	/**
	 * Runs at most once per session. Config is restored at once, so test variants stop rendering
	 * while the queued GPU queries finish.
	 */
	private static void beginFinalizing(Session active) {
		if (active.finalizing) return;
		active.finalizing = true;
		active.finalizingStartedNanos = System.nanoTime();
		active.restoreConfig();
		showNotice("Shine FPS recording complete; finalizing report");
	}

	/**
	 * Deletes unresolved queries, builds the report from the session's data, releases the session
	 * and hands the file writing to a background task.
	 */
	private static void finish(Session active) {
		if (active.finished) return;
		// Queries are deleted only when raw OpenGL can still be called; otherwise the queue is
		// just emptied.
		while (!active.pendingGpu.isEmpty()) {
			PendingGpu pending = active.pendingGpu.removeFirst();
			if (ShineRenderBackend.canUseRawOpenGl()) {
				GL15C.glDeleteQueries(pending.startQuery);
				GL15C.glDeleteQueries(pending.endQuery);
			}
		}
		// Setting finished before building the report stops hooks from adding to the maps that
		// buildReport is reading.
		active.finished = true;
		Report report = buildReport(active);
		// Clearing the session here lets a new recording start while the previous report is still
		// being written.
		session = null;
		// runAsync without an executor uses the common fork-join pool, so disk writes stay off the
		// calling thread.
		CompletableFuture.runAsync(() -> writeReport(report));
	}

	/**
	 * Reads finished timestamp pairs from the front of the queue and converts end minus start into
	 * milliseconds.
	 */
	private static void pollGpuQueries(Session active) {
		// Without raw OpenGL the pending queries cannot be read or deleted, so they are dropped
		// and timing is turned off.
		if (!ShineRenderBackend.canUseRawOpenGl()) {
			active.pendingGpu.clear();
			active.gpuTimersAvailable = false;
			return;
		}
		while (!active.pendingGpu.isEmpty()) {
			PendingGpu pending = active.pendingGpu.peekFirst();
			// Stops at the first pair whose end result is not yet available, leaving it and every
			// later pair for a following frame.
			if (GL15C.glGetQueryObjecti(pending.endQuery, GL15C.GL_QUERY_RESULT_AVAILABLE) == 0) break;
			long start = GL33C.glGetQueryObjectui64(pending.startQuery, GL15C.GL_QUERY_RESULT);
			long end = GL33C.glGetQueryObjectui64(pending.endQuery, GL15C.GL_QUERY_RESULT);
			// Example: section "Bloom architecture: post" begun in phase bloom_no_post adds to key
			// (bloom_no_post, post).
			if (active.bloomArchitectureScan
					&& pending.section.startsWith(BLOOM_ARCHITECTURE_GPU_PREFIX)) {
				active.architectureGpu(pending.phase,
						pending.section.substring(BLOOM_ARCHITECTURE_GPU_PREFIX.length()))
						.add(Math.max(0L, end - start) / 1_000_000.0D);
			}
			// Only baseline timings enter the general GPU table. During an architecture scan,
			// baseline entries appear there under their full prefixed names.
			if ("baseline".equals(pending.phase)) {
				// Negative differences are clamped to zero, and nanoseconds are divided by
				// 1,000,000 to give milliseconds.
				active.gpu(pending.section).add(Math.max(0L, end - start) / 1_000_000.0D);
			}
			GL15C.glDeleteQueries(pending.startQuery);
			GL15C.glDeleteQueries(pending.endQuery);
			active.pendingGpu.removeFirst();
		}
	}

	/**
	 * Timestamp queries need an OpenGL 3.3 context or the ARB_timer_query extension.
	 */
	private static boolean gpuTimersSupported() {
		Session active = session;
		if (active == null || !active.gpuTimersAvailable || !ShineRenderBackend.canUseRawOpenGl()) return false;
		try {
			// Reading capabilities with no current context throws, which the catch below treats as
			// unsupported.
			return GL.getCapabilities().OpenGL33 || GL.getCapabilities().GL_ARB_timer_query;
		} catch (IllegalStateException exception) {
			// No current OpenGL capabilities: treat timers as unavailable.
			return false;
		}
	}

	/**
	 * Takes a snapshot of dimension, biome, weather, player position, live particle counts and JVM
	 * memory figures, and also feeds the particle-count statistics during baseline legs.
	 */
	private static ContextSample captureContext(Session active, long now) {
		Minecraft minecraft = Minecraft.getInstance();
		String dimension = "unknown";
		String biome = "unknown";
		String weather = "clear";
		int x = 0;
		int y = 0;
		int z = 0;
		// Without a world or player, the defaults stay: "unknown" names, clear weather and
		// position 0,0,0.
		if (minecraft.level != null && minecraft.player != null) {
			dimension = minecraft.level.dimension().identifier().toString();
			BlockPos pos = minecraft.player.blockPosition();
			x = pos.getX();
			y = pos.getY();
			z = pos.getZ();
			biome = minecraft.level.getBiome(pos).unwrapKey()
					.map(key -> key.identifier().toString()).orElse("unknown");
			// Thunder is checked first, because thundering weather also reports rain.
			weather = minecraft.level.isThundering() ? "thunder" : minecraft.level.isRaining() ? "rain" : "clear";
		}
		Map<String, Integer> particles = new LinkedHashMap<>();
		for (ParticleProbe probe : PARTICLE_PROBES) {
			int count = probe.count();
			// A probe that returns -1 could not be read and is left out of both the snapshot and
			// the statistics.
			if (count < 0) continue;
			particles.put(probe.label, count);
			// Counts taken about once per second in baseline legs give the average and maximum
			// particle counts in the report.
			if (active.isBaseline() && !active.bloomArchitectureScan) active.particle(probe.label).add(count);
		}
		for (Map.Entry<String, Integer> entry : CustomParticleRuntime.activeCountsByName().entrySet()) {
			String label = "Custom: " + entry.getKey();
			particles.put(label, entry.getValue());
			if (active.isBaseline() && !active.bloomArchitectureScan) active.particle(label).add(entry.getValue());
		}
		// The same snapshot routine provides the start figures at session creation and the end
		// figures in buildRuntimeSummary.
		RuntimeSnapshot runtime = captureRuntimeSnapshot();
		return new ContextSample((now - active.startedNanos) / 1_000_000.0D, active.samplePhase(), dimension,
				biome, weather, x, y, z, particles, runtime.heapUsedBytes, runtime.threadAllocatedBytes,
				runtime.gcCollections, runtime.gcTimeMs);
	}

	/**
	 * Fields are filled in order of dependency: isolation results come before the architecture
	 * summary, the suspects and the recommendations, which all read them.
	 */
	private static Report buildReport(Session active) {
		Report report = new Report();
		report.schemaVersion = 4;
		report.createdAt = Instant.now().toString();
		// Mode precedence: validation, then bloom_architecture, then isolation, then plain
		// recording.
		report.mode = active.validationSource != null ? "validation"
				: active.bloomArchitectureScan ? "bloom_architecture"
				: active.isolationScan ? "isolation" : "recording";
		report.requestedDurationSeconds = active.durationNanos / 1_000_000_000.0D;
		report.recordedFrames = active.frames.size();
		report.system = captureSystemInfo();
		// Paired scans summarize only baseline-leg frames as the headline figures; passive
		// recordings use every frame.
		report.frameSummary = summarizeFrames(active.frames, active.isPairedScan() ? "baseline" : null);
		report.cpuSections = summarizeStats(active.cpuStats);
		report.gpuSections = summarizeStats(active.gpuStats);
		report.particleCounts = summarizeStats(active.particleStats);
		report.runtime = buildRuntimeSummary(active);
		report.operationCounters = summarizeCounters(active.operationCounters);
		// Spawn rates use baseline time only. In a 60 s isolation scan half of the steps are
		// baseline, so 900 spawns give 900 / 30 s = 30 per second.
		report.particleSpawns = summarizeSpawns(active.particleSpawns, active.baselineObservationNanos() / 1_000_000_000.0D);
		// The session's lists are placed into the report directly, since the session is no longer
		// recording.
		report.contextSamples = active.contextSamples;
		report.frameSamples = active.frames;
		report.enabledEffects = enabledEffects(active.originalExperimental, active.originalBloom);
		report.configSnapshot = new LinkedHashMap<>();
		report.configSnapshot.put("bloom", active.originalBloom);
		report.configSnapshot.put("experimental", active.originalExperimental);
		report.isolationResults = buildIsolationResults(active);
		report.bloomArchitecture = buildBloomArchitectureSummary(active, report.isolationResults,
				report.operationCounters);
		report.suspects = rankSuspects(report);
		report.recommendations = buildRecommendations(report.isolationResults, active.originalBloom,
				active.originalExperimental);
		if (active.validationSource != null) {
			report.validation = buildValidation(active.validationSource, report.frameSummary);
		}
		return report;
	}

	/**
	 * "Before" comes from the source report and "after" from this recording. Average FPS going
	 * from 80 to 92 gives +12, and a negative P95 change means faster frames.
	 */
	private static ValidationSummary buildValidation(ReportView before, FrameSummary after) {
		ValidationSummary validation = new ValidationSummary();
		validation.beforeAverageFps = before.averageFps;
		validation.afterAverageFps = after.averageFps;
		validation.averageFpsChange = after.averageFps - before.averageFps;
		validation.beforeOnePercentLowFps = before.onePercentLowFps;
		validation.afterOnePercentLowFps = after.onePercentLowFps;
		validation.onePercentLowChange = after.onePercentLowFps - before.onePercentLowFps;
		validation.beforeP95FrameMs = before.p95FrameMs;
		validation.afterP95FrameMs = after.p95FrameMs;
		validation.p95FrameMsChange = after.p95FrameMs - before.p95FrameMs;
		return validation;
	}

	/**
	 * Collects machine and render settings for the report header; the raw OpenGL strings override
	 * the device vendor and renderer when they can be read.
	 */
	private static SystemInfo captureSystemInfo() {
		Minecraft minecraft = Minecraft.getInstance();
		SystemInfo info = new SystemInfo();
		info.minecraft = "26.2";
		info.java = System.getProperty("java.version", "unknown");
		info.operatingSystem = System.getProperty("os.name", "unknown") + " "
				+ System.getProperty("os.version", "");
		info.cpuThreads = Runtime.getRuntime().availableProcessors();
		// Window size in pixels formatted as width x height.
		info.window = minecraft.getWindow().getWidth() + "x" + minecraft.getWindow().getHeight();
		info.guiScale = minecraft.getWindow().getGuiScale();
		info.renderDistanceChunks = minecraft.options.renderDistance().get();
		// tryGetDevice can return null, leaving the device fields unset; an exception while
		// reading device details is recorded as renderer "Unavailable".
		GpuDevice device = RenderSystem.tryGetDevice();
		if (device != null) {
			try {
				DeviceInfo deviceInfo = device.getDeviceInfo();
				info.graphicsBackend = deviceInfo.backendName();
				info.gpuVendor = deviceInfo.vendorName();
				info.gpuRenderer = deviceInfo.name();
				info.graphicsDriver = deviceInfo.driverInfo();
			} catch (RuntimeException exception) {
				info.gpuRenderer = "Unavailable";
			}
		}
		if (ShineRenderBackend.canUseRawOpenGl()) {
			try {
				info.gpuVendor = GL11C.glGetString(GL11C.GL_VENDOR);
				info.gpuRenderer = GL11C.glGetString(GL11C.GL_RENDERER);
				info.openGl = GL11C.glGetString(GL11C.GL_VERSION);
			} catch (RuntimeException exception) {
				info.openGl = "Unavailable";
			}
		}
		return info;
	}

	private static ThreadMXBean createThreadAllocationBean() {
		java.lang.management.ThreadMXBean bean = ManagementFactory.getThreadMXBean();
		// Allocation tracking requires the com.sun.management subinterface and support for
		// per-thread allocated memory; otherwise the result is null.
		if (!(bean instanceof ThreadMXBean allocationBean)
				|| !allocationBean.isThreadAllocatedMemorySupported()) return null;
		try {
			// The JVM may refuse to enable allocation tracking; that RuntimeException yields null,
			// so callers never read an unusable bean.
			if (!allocationBean.isThreadAllocatedMemoryEnabled()) {
				allocationBean.setThreadAllocatedMemoryEnabled(true);
			}
			return allocationBean;
		} catch (RuntimeException exception) {
			return null;
		}
	}

	/**
	 * Current figures: heap in use, bytes allocated by the calling thread (-1 when unavailable),
	 * and totals of collection count and time across every garbage collector.
	 */
	private static RuntimeSnapshot captureRuntimeSnapshot() {
		Runtime runtime = Runtime.getRuntime();
		long allocated = THREAD_ALLOCATION_BEAN == null ? -1L
				: THREAD_ALLOCATION_BEAN.getThreadAllocatedBytes(Thread.currentThread().threadId());
		long gcCollections = 0L;
		long gcTimeMs = 0L;
		// Collectors report -1 when a value is undefined, so only values of zero or more are
		// added.
		for (GarbageCollectorMXBean collector : ManagementFactory.getGarbageCollectorMXBeans()) {
			long count = collector.getCollectionCount();
			long time = collector.getCollectionTime();
			if (count >= 0L) gcCollections += count;
			if (time >= 0L) gcTimeMs += time;
		}
		// Heap in use is total minus free memory of the current heap, not its maximum size.
		return new RuntimeSnapshot(runtime.totalMemory() - runtime.freeMemory(), allocated,
				gcCollections, gcTimeMs);
	}

	/**
	 * Compares the session's start snapshot with one taken now.
	 */
	private static RuntimeSummary buildRuntimeSummary(Session active) {
		RuntimeSnapshot end = captureRuntimeSnapshot();
		RuntimeSummary summary = new RuntimeSummary();
		summary.heapStartBytes = active.runtimeStart.heapUsedBytes;
		summary.heapEndBytes = end.heapUsedBytes;
		// The peak covers only the start, the end and the once-per-second context samples, so a
		// short spike between samples is not seen.
		summary.peakSampledHeapBytes = Math.max(summary.heapStartBytes, summary.heapEndBytes);
		for (ContextSample sample : active.contextSamples) {
			summary.peakSampledHeapBytes = Math.max(summary.peakSampledHeapBytes, sample.heapUsedBytes);
		}
		// Allocation figures are filled only when both readings exist and the end value is not
		// below the start.
		if (active.runtimeStart.threadAllocatedBytes >= 0L
				&& end.threadAllocatedBytes >= active.runtimeStart.threadAllocatedBytes) {
			summary.recordingThreadAllocatedBytes = end.threadAllocatedBytes
					- active.runtimeStart.threadAllocatedBytes;
			// Divided by the requested duration, not the elapsed time: 600 MiB over a 60 s request
			// gives 10 MiB per second; the 1.0E-6 floor prevents division by zero.
			summary.recordingThreadAllocationBytesPerSecond = summary.recordingThreadAllocatedBytes
					/ Math.max(1.0E-6D, active.durationNanos / 1_000_000_000.0D);
		}
		// Differences are clamped at zero, so a counter that went backwards shows no collections
		// instead of a negative number.
		summary.gcCollections = Math.max(0L, end.gcCollections - active.runtimeStart.gcCollections);
		summary.gcTimeMs = Math.max(0L, end.gcTimeMs - active.runtimeStart.gcTimeMs);
		return summary;
	}

	/**
	 * A null phase accepts every frame; otherwise only frames with that sample phase are kept.
	 */
	private static FrameSummary summarizeFrames(List<FrameSample> frames, String phase) {
		return summarizeFrames(frames, frame -> phase == null || phase.equals(frame.phase));
	}

	private static FrameSummary summarizeFrames(List<FrameSample> frames, Predicate<FrameSample> filter) {
		List<Double> values = frames.stream().filter(frame -> !frame.warmup && filter.test(frame))
				.map(frame -> frame.frameMs)
				.filter(value -> value > 0.0D && value < 1_000.0D).sorted().toList();
		FrameSummary summary = new FrameSummary();
		summary.samples = values.size();
		// An empty selection returns a summary with zero samples and zero values.
		if (values.isEmpty()) return summary;
		double sum = values.stream().mapToDouble(Double::doubleValue).sum();
		summary.averageFrameMs = sum / values.size();
		// FPS comes from the mean frame time, not from averaging per-frame FPS: frames of 10 and
		// 30 ms give a 20 ms mean and 50 FPS.
		summary.averageFps = summary.averageFrameMs <= 0.0D ? 0.0D : 1000.0D / summary.averageFrameMs;
		summary.medianFrameMs = percentile(values, 0.50D);
		summary.p95FrameMs = percentile(values, 0.95D);
		summary.p99FrameMs = percentile(values, 0.99D);
		// The one percent low is 1000 divided by the 99th percentile frame time: a p99 of 25 ms
		// gives 40 FPS.
		double onePercentFrame = percentile(values, 0.99D);
		summary.onePercentLowFps = onePercentFrame <= 0.0D ? 0.0D : 1000.0D / onePercentFrame;
		// Because the list is sorted, its last entry is the slowest kept frame.
		summary.worstFrameMs = values.get(values.size() - 1);
		return summary;
	}

	/**
	 * For each test phase and trial, compares the median frame time of the two baseline legs with
	 * the median of the two disabled legs, then averages across trials and attaches a 95%
	 * interval.
	 */
	private static List<IsolationResult> buildIsolationResults(Session active) {
		if (!active.isPairedScan()) return List.of();
		List<IsolationResult> results = new ArrayList<>();
		// Index 0 is the baseline phase, which has nothing to compare against.
		for (int i = 1; i < active.phases.size(); i++) {
			IsolationPhase phase = active.phases.get(i);
			List<Double> baselineMedians = new ArrayList<>(ISOLATION_REPETITIONS);
			List<Double> testMedians = new ArrayList<>(ISOLATION_REPETITIONS);
			List<Double> improvements = new ArrayList<>(ISOLATION_REPETITIONS);
			List<Double> fpsGains = new ArrayList<>(ISOLATION_REPETITIONS);
			int testSamples = 0;
			for (int trial = 0; trial < ISOLATION_REPETITIONS; trial++) {
				int trialIndex = trial;
				// Baseline frames carry the phase's id as comparisonId, so both A legs of this
				// trial are pooled into one baseline median.
				FrameSummary baseline = summarizeFrames(active.frames,
						frame -> "baseline".equals(frame.phase) && phase.id.equals(frame.comparisonId)
								&& frame.trial == trialIndex);
				FrameSummary measured = summarizeFrames(active.frames,
						frame -> phase.id.equals(frame.phase) && phase.id.equals(frame.comparisonId)
								&& frame.trial == trialIndex);
				// A trial without usable frames in either side is skipped, which lowers
				// repetitions and can lower the confidence tier.
				if (baseline.samples == 0 || measured.samples == 0
						|| baseline.medianFrameMs <= 0.0D || measured.medianFrameMs <= 0.0D) continue;
				// In the legacy phase the B legs run the old post runner, so the roles swap and
				// the improvement measures the current executor against the legacy one.
				boolean reverseLegacyComparison = "bloom_legacy_post".equals(phase.id);
				double referenceFrameMs = reverseLegacyComparison ? measured.medianFrameMs
						: baseline.medianFrameMs;
				double optimizedFrameMs = reverseLegacyComparison ? baseline.medianFrameMs
						: measured.medianFrameMs;
				baselineMedians.add(referenceFrameMs);
				testMedians.add(optimizedFrameMs);
				// Example: baseline 10 ms and test 8 ms give (10 − 8) / 10 × 100 = 20%
				// improvement.
				improvements.add((referenceFrameMs - optimizedFrameMs)
						/ referenceFrameMs * 100.0D);
				// For the same numbers, the gain is 1000/8 − 1000/10 = 125 − 100 = +25 FPS.
				fpsGains.add(1000.0D / optimizedFrameMs - 1000.0D / referenceFrameMs);
				testSamples += reverseLegacyComparison ? baseline.samples : measured.samples;
			}
			IsolationResult result = new IsolationResult();
			result.id = phase.id;
			result.label = phase.label;
			result.settingsPath = phase.settingsPath;
			result.baselineFrameMs = mean(baselineMedians);
			result.testFrameMs = mean(testMedians);
			result.improvementPercent = mean(improvements);
			result.estimatedFpsGain = mean(fpsGains);
			result.samples = testSamples;
			result.repetitions = improvements.size();
			// The interval is computed over the per-trial improvement percentages, not over
			// individual frames.
			double[] confidenceInterval = confidenceInterval95(improvements);
			result.confidenceLowPercent = confidenceInterval[0];
			result.confidenceHighPercent = confidenceInterval[1];
			// An interval that lies wholly above or wholly below zero counts as a clear effect in
			// either direction.
			boolean intervalExcludesZero = result.confidenceLowPercent > 0.0D
					|| result.confidenceHighPercent < 0.0D;
			// High needs all trials, at least 90 test frames and an interval that excludes zero;
			// medium needs all trials and at least 36 test frames; anything else is low.
			result.confidence = result.repetitions >= ISOLATION_REPETITIONS && testSamples >= 90
					&& intervalExcludesZero ? "high"
					: result.repetitions >= ISOLATION_REPETITIONS && testSamples >= 36 ? "medium" : "low";
			// Particle-heavy phases are capped at medium, since particles spawned in baseline legs
			// can stay alive into short disabled legs.
			if (phase.particleHeavy && "high".equals(result.confidence)) result.confidence = "medium";
			// %% prints a literal percent sign; the appended sentence depends on phase type,
			// checked in the order legacy, particle-heavy, architecture, ordinary.
			result.note = String.format(Locale.ROOT,
					"%d paired ABBA trial(s); 95%% confidence interval %.1f%% to %.1f%%.%s",
					result.repetitions, result.confidenceLowPercent, result.confidenceHighPercent,
					"bloom_legacy_post".equals(phase.id)
							? " The B legs restored Minecraft's generic post runner; values are normalized from legacy to the production direct executor."
							: phase.particleHeavy
							? " Long-lived particles may carry across a short disabled leg."
							: active.bloomArchitectureScan
									? " This was a measurement-only render-path variant; no setting changed."
									: " Settings were restored without being saved.");
			results.add(result);
		}
		// Results are sorted by improvement, largest first, so the text report and the suspect
		// ranking see the costliest group first.
		results.sort(Comparator.comparingDouble((IsolationResult result) -> result.improvementPercent)
				.reversed());
		return results;
	}

	/**
	 * Returns null outside architecture scans, so the report has no architecture section.
	 * Otherwise it turns the paired results into saved milliseconds and a build decision, adds
	 * geometry averages, and lists the coarse GPU timers for each phase.
	 */
	private static BloomArchitectureSummary buildBloomArchitectureSummary(Session active,
			List<IsolationResult> results, List<CounterSummary> counters) {
		if (!active.bloomArchitectureScan) return null;
		BloomArchitectureSummary summary = new BloomArchitectureSummary();
		summary.solidSavedMs = savedFrameMs(results, "bloom_no_solid_mrt");
		summary.cutoutSavedMs = savedFrameMs(results, "bloom_no_cutout_mrt");
		summary.solidAndCutoutSavedMs = savedFrameMs(results, "bloom_no_solid_cutout_mrt");
		summary.postSubmissionSavedMs = savedFrameMs(results, "bloom_no_post");

		// At 0.25 ms or more the replay is recommended and below 0.15 ms it is not; 0.20 ms falls
		// in the borderline branch.
		if (summary.solidAndCutoutSavedMs >= 0.25D) {
			summary.decision = String.format(Locale.ROOT,
					"Build the filtered Bloom-only terrain replay: removing solid and cutout MRT work saved %.3f ms, meeting the 0.25-0.30 ms implementation threshold.",
					summary.solidAndCutoutSavedMs);
		} else if (summary.solidAndCutoutSavedMs < 0.15D) {
			summary.decision = String.format(Locale.ROOT,
					"Do not build the invasive terrain replay yet: removing solid and cutout MRT work saved only %.3f ms. Prioritize the depth copies or post chain instead.",
					summary.solidAndCutoutSavedMs);
		} else {
			summary.decision = String.format(Locale.ROOT,
					"The terrain replay result is borderline at %.3f ms. Use the per-pass and geometry split before deciding whether the added architecture is worthwhile.",
					summary.solidAndCutoutSavedMs);
		}
		// Pass priority needs one pass to beat the other and cover at least 55% of the combined
		// saving: combined 0.40, cutout 0.30 and solid 0.10 give 0.30 ≥ 0.22, so cutout comes
		// first.
		if (summary.solidAndCutoutSavedMs > 0.0D
				&& summary.cutoutSavedMs > summary.solidSavedMs
				&& summary.cutoutSavedMs > 0.0D
				&& summary.cutoutSavedMs >= summary.solidAndCutoutSavedMs * 0.55D) {
			summary.passPriority = "Cutout terrain accounts for most of the measured terrain-source gain; implement a cutout-only replay first.";
		} else if (summary.solidAndCutoutSavedMs > 0.0D
				&& summary.solidSavedMs > summary.cutoutSavedMs
				&& summary.solidSavedMs > 0.0D
				&& summary.solidSavedMs >= summary.solidAndCutoutSavedMs * 0.55D) {
			summary.passPriority = "Solid terrain accounts for most of the measured terrain-source gain; implement solid replay first.";
		} else {
			summary.passPriority = "The gain is shared between solid and cutout terrain; a combined replay is the cleaner target.";
		}
		// Geometry counters are looked up under the sources "Solid" and "Cutout"; a pass recorded
		// under another name averages to zero.
		summary.geometry = List.of(buildBloomGeometrySummary(counters, "Solid"),
				buildBloomGeometrySummary(counters, "Cutout"));
		List<BloomArchitectureGpuMeasurement> gpu = new ArrayList<>();
		// Each (phase, component) pair becomes one measurement, sorted by phase and then component
		// so the text output is in a stable order.
		for (Map.Entry<PhaseMetricKey, Stats> entry : active.architectureGpuStats.entrySet()) {
			Stats stats = entry.getValue();
			BloomArchitectureGpuMeasurement measurement = new BloomArchitectureGpuMeasurement();
			measurement.phase = entry.getKey().phase;
			measurement.component = entry.getKey().component;
			measurement.samples = stats.count;
			measurement.averageMs = stats.average();
			measurement.worstMs = stats.maximum;
			gpu.add(measurement);
		}
		gpu.sort(Comparator.comparing((BloomArchitectureGpuMeasurement value) -> value.phase)
				.thenComparing(value -> value.component));
		summary.gpuMeasurements = List.copyOf(gpu);
		return summary;
	}

	/**
	 * Reference minus test frame time for one phase; a phase without a result yields 0, which
	 * falls into the "do not build" branch above.
	 */
	private static double savedFrameMs(List<IsolationResult> results, String id) {
		for (IsolationResult result : results) {
			if (id.equals(result.id)) return result.baselineFrameMs - result.testFrameMs;
		}
		return 0.0D;
	}

	/**
	 * sourceQuadPercent example: 50,000 visible quads and 2,000 encoded source quads give 4%.
	 */
	private static BloomArchitectureGeometrySummary buildBloomGeometrySummary(
			List<CounterSummary> counters, String pass) {
		BloomArchitectureGeometrySummary summary = new BloomArchitectureGeometrySummary();
		summary.pass = pass;
		summary.visibleQuads = counterAverage(counters, "Visible terrain quads", pass);
		summary.sourceQuads = counterAverage(counters, "Encoded Bloom source quads", pass);
		summary.sourceQuadPercent = summary.visibleQuads <= 0.0D ? 0.0D
				: summary.sourceQuads / summary.visibleQuads * 100.0D;
		summary.sourceSections = counterAverage(counters, "Encoded Bloom source sections", pass);
		summary.sourceRegions = counterAverage(counters, "Encoded Bloom source regions", pass);
		summary.normalMeshBytes = counterAverage(counters, "Visible normal mesh bytes", pass);
		summary.projectedSourceTailBytes = counterAverage(counters, "Projected source-tail bytes", pass);
		summary.projectedReplayCommands = counterAverage(counters, "Projected Bloom replay commands", pass);
		return summary;
	}

	/**
	 * Returns the per-call average of the matching counter, or 0 when no sample with that category
	 * and source was recorded.
	 */
	private static double counterAverage(List<CounterSummary> counters, String category, String source) {
		for (CounterSummary counter : counters) {
			if (category.equals(counter.category) && source.equals(counter.source)) return counter.average;
		}
		return 0.0D;
	}

	/**
	 * Suspects come first from isolation results that show a clear improvement, then from the
	 * single largest GPU and CPU sections. The list is sorted by score and cut to 8 entries.
	 */
	private static List<Suspect> rankSuspects(Report report) {
		List<Suspect> suspects = new ArrayList<>();
		for (IsolationResult result : report.isolationResults) {
			// Require a solid median improvement and a confidence interval that excludes zero; an absolute threshold alone could treat noise as a cause.
			if (result.repetitions >= ISOLATION_REPETITIONS && result.improvementPercent >= 2.0D
					&& result.confidenceLowPercent > 0.0D) {
				Suspect suspect = new Suspect();
				suspect.label = result.label;
				suspect.reason = String.format(Locale.ROOT,
						"Disabling this group improved median frame time by %.1f%% (about %+.1f FPS).",
						result.improvementPercent, result.estimatedFpsGain);
				suspect.settingsPath = result.settingsPath;
				suspect.confidence = result.confidence;
				// For isolation suspects the score is the improvement percent, while timed
				// suspects use their average milliseconds; both are sorted on the same field.
				suspect.score = result.improvementPercent;
				suspects.add(suspect);
			}
		}
		// A GPU section needs an average of at least 0.4 ms and a CPU section at least 0.2 ms; at
		// most one of each is added.
		addTopTimedSuspect(suspects, report.gpuSections, "GPU", 0.4D);
		addTopTimedSuspect(suspects, report.cpuSections, "CPU", 0.2D);
		// A placeholder suspect is added only when nothing qualified, so the list is never empty.
		if (suspects.isEmpty()) {
			Suspect suspect = new Suspect();
			suspect.label = "No single dominant Shine system found";
			suspect.reason = "Review frame spikes, particle counts, and the scene context in the detailed report.";
			suspect.settingsPath = "Shine > Performance";
			suspect.confidence = "low";
			suspects.add(suspect);
		}
		suspects.sort(Comparator.comparingDouble((Suspect suspect) -> suspect.score).reversed());
		return suspects.stream().limit(8).toList();
	}

	/**
	 * Turns each clearly costly isolation result into specific, milder setting values. The larger
	 * the improvement, the stronger the reduction, and a toggle is used only when a value cannot
	 * be lowered.
	 */
	private static List<Recommendation> buildRecommendations(List<IsolationResult> results,
			BloomConfig.Data bloom, ExperimentalConfig config) {
		List<Recommendation> recommendations = new ArrayList<>();
		for (IsolationResult result : results) {
			// Uses the same qualification gate as rankSuspects, so every recommendation
			// corresponds to a suspect from the same result.
			if (result.repetitions < ISOLATION_REPETITIONS || result.improvementPercent < 2.0D
					|| result.confidenceLowPercent <= 0.0D) continue;
			// Improvement of 15% or more scales settings to 0.50, 8% to 0.65, 4% to 0.75 and
			// anything lower to 0.85; a 10% result uses 0.65.
			double factor = result.improvementPercent >= 15.0D ? 0.50D
					: result.improvementPercent >= 8.0D ? 0.65D
							: result.improvementPercent >= 4.0D ? 0.75D : 0.85D;
			List<SettingChange> changes = new ArrayList<>();
			switch (result.id) {
				case "bloom": {
					// Blur passes drop by one with a floor of one; when only one pass remains, the
					// suggestion is to switch Bloom off instead.
					if (bloom.blurPassCount > 1) changes.add(numericChange("bloom.blurPassCount",
							"Bloom blur passes", bloom.blurPassCount,
							Math.max(1, bloom.blurPassCount - 1), 1, 4, true));
					else changes.add(booleanChange("bloom.enabled", "Bloom", true, false));
					break;
				}
				case "depth_of_field": {
					// Lowers the sample count when scaling gives something below the current
					// value, and otherwise suggests switching the effect off; the floor is 4 for
					// depth of field, 2 for motion blur and 8 for god rays.
					changes.add(sampleOrToggle("experimental.depthOfFieldSamples", "Depth of field samples",
							config.depthOfFieldSamples, 4, factor, "experimental.depthOfFieldEnabled", "Depth of field"));
					break;
				}
				case "motion_blur": {
					changes.add(sampleOrToggle("experimental.motionBlurSamples", "Motion blur samples",
							config.motionBlurSamples, 2, factor, "experimental.motionBlurEnabled", "Motion blur"));
					break;
				}
				case "god_rays": {
					changes.add(sampleOrToggle("experimental.godRaysSamples", "God ray samples",
							config.godRaysSamples, 8, factor, "experimental.godRaysEnabled", "God rays"));
					break;
				}
				// Only sub-effects that are currently on get a change, since switching off an
				// effect that is already off would be removed later anyway.
				case "heat_distortion": {
					if (config.heatHazeEnabled) changes.add(booleanChange("experimental.heatHazeEnabled",
							"Heat distortion", true, false));
					if (config.layeredAtmosphereEnabled) changes.add(booleanChange(
							"experimental.layeredAtmosphereEnabled", "Layered atmosphere", true, false));
					if (config.coldRefractionEnabled) changes.add(booleanChange(
							"experimental.coldRefractionEnabled", "Cold-air refraction", true, false));
					if (config.chromaticRefractionEnabled) changes.add(booleanChange(
							"experimental.chromaticRefractionEnabled", "Depth chromatic refraction", true, false));
					break;
				}
				case "vignette": {
					changes.add(booleanChange("experimental.vignetteEnabled", "Vignette", true, false));
					break;
				}
				case "atmosphere_post": {
					if (config.biomeFogEnabled) changes.add(booleanChange("experimental.biomeFogEnabled",
							"Biome fog", true, false));
					break;
				}
				case "atmospheric_particles": {
					// Each enabled atmospheric particle type gets a lower cap, and fog FX and mist
					// also get a lower density.
					if (config.fogFxEnabled) {
						changes.add(reducedIntChange("experimental.fogFxParticleCap",
								"Fog FX particle cap", config.fogFxParticleCap, factor, 32, 32));
						changes.add(reducedDoubleChange("experimental.fogFxDensity",
								"Fog FX density", config.fogFxDensity, factor, 0.05D));
					}
					if (config.mistEnabled) {
						changes.add(reducedIntChange("experimental.mistParticleCap",
								"Mist particle cap", config.mistParticleCap, factor, 32, 32));
						changes.add(reducedDoubleChange("experimental.mistDensity",
								"Mist density", config.mistDensity, factor, 0.05D));
					}
					if (config.desertDustEnabled) {
						changes.add(reducedIntChange("experimental.desertDustParticleCap",
								"Desert dust cap", config.desertDustParticleCap, factor, 32, 32));
					}
					if (config.netherRaysEnabled) {
						changes.add(reducedIntChange("experimental.netherRaysParticleCap",
								"Nether rays cap", config.netherRaysParticleCap, factor, 8, 8));
					}
					break;
				}
				case "weather_particles": {
					// Weather changes are added without checking whether the effects are on;
					// changes that leave a value unchanged are removed below.
					changes.add(reducedIntChange("experimental.weatherParticleCap",
							"Weather particle cap", config.weatherParticleCap, factor, 64, 32));
					changes.add(reducedIntChange("experimental.customRainParticleCap",
							"Rain particle cap", config.customRainParticleCap, factor, 64, 32));
					changes.add(reducedDoubleChange("experimental.customRainDensity",
							"Rain density", config.customRainDensity, factor, 0.05D));
					changes.add(reducedIntChange("experimental.customRainSurfaceSplashCap",
							"Rain splash cap", config.customRainSurfaceSplashCap, factor, 32, 16));
					break;
				}
				case "custom_particles": {
					changes.add(booleanChange("experimental.customParticlesEnabled",
							"Custom particles", true, false));
					break;
				}
				case "ground_litter": {
					if (config.leafLitterEnabled) {
						changes.add(reducedIntChange("experimental.leafLitterParticleCap",
								"Leaf litter cap", config.leafLitterParticleCap, factor, 32, 16));
						changes.add(reducedIntChange("experimental.leafLitterScanAttempts",
								"Leaf litter scan attempts", config.leafLitterScanAttempts, factor, 4, 2));
					}
					if (config.duckweedLitterEnabled) {
						changes.add(reducedIntChange("experimental.duckweedLitterParticleCap",
								"Duckweed cap", config.duckweedLitterParticleCap, factor, 64, 32));
						changes.add(reducedIntChange("experimental.duckweedLitterScanAttempts",
								"Duckweed scan attempts", config.duckweedLitterScanAttempts, factor, 8, 4));
					}
					break;
				}
				case "interactive_surfaces": {
					if (config.surfaceImprintsEnabled) changes.add(reducedIntChange(
							"experimental.surfaceImprintParticleCap", "Surface imprint cap",
							config.surfaceImprintParticleCap, factor, 32, 16));
					if (config.reactiveWaterEnabled) changes.add(reducedIntChange(
							"experimental.reactiveWaterCellCap", "Reactive water cells",
							config.reactiveWaterCellCap, factor, 32, 16));
					if (config.surfaceImprintWindStreaksEnabled) {
						changes.add(reducedDoubleChange("experimental.surfaceImprintWindStreakDensity",
								"Weather-line density", config.surfaceImprintWindStreakDensity, factor, 0.05D));
					}
					break;
				}
				case "water_cascades": {
					changes.add(reducedIntChange("experimental.waterCascadeParticleCap",
							"Cascade particle cap", config.waterCascadeParticleCap, factor, 32, 16));
					changes.add(reducedDoubleChange("experimental.waterCascadeDensity",
							"Cascade density", config.waterCascadeDensity, factor, 0.05D));
					// Scan columns use a step and floor of 1, so 5 columns at factor 0.75 become
					// round(3.75) = 4.
					changes.add(reducedIntChange("experimental.waterCascadeScanColumns",
							"Cascade scan columns", config.waterCascadeScanColumns, factor, 1, 1));
					break;
				}
				case "ambient_life": {
					changes.add(reducedIntChange("experimental.worldAmbienceImportParticleCap",
							"Ambient nature particle cap", config.worldAmbienceImportParticleCap, factor, 16, 8));
					changes.add(reducedIntChange("experimental.worldAmbienceBirdCap",
							"Bird cap", config.worldAmbienceBirdCap, factor, 4, 2));
					changes.add(reducedIntChange("experimental.worldAmbienceButterflyCap",
							"Butterfly cap", config.worldAmbienceButterflyCap, factor, 4, 2));
					changes.add(reducedIntChange("experimental.worldAmbienceWaterPollenCap",
							"Water pollen cap", config.worldAmbienceWaterPollenCap, factor, 64, 32));
					break;
				}
				case "foliage_wind": {
					changes.add(booleanChange("experimental.foliagePixelWindEnabled",
							"Foliage wind", true, false));
					break;
				}
				default: break;
			}
			// Drops changes that leave the value as it is, for example a cap already at its floor
			// of 32.
			changes.removeIf(SettingChange::sameValue);
			// A result whose changes were all no-ops produces no recommendation.
			if (changes.isEmpty()) continue;
			Recommendation recommendation = new Recommendation();
			recommendation.id = result.id;
			recommendation.label = result.label;
			recommendation.reason = String.format(Locale.ROOT,
					"Measured cost was about %+.1f FPS. These are conservative quality reductions, not an automatic disable unless the cost is fixed.",
					result.estimatedFpsGain);
			recommendation.settingsPath = result.settingsPath;
			recommendation.estimatedFpsGain = result.estimatedFpsGain;
			recommendation.confidence = result.confidence;
			recommendation.changes = changes;
			recommendations.add(recommendation);
		}
		return recommendations;
	}

	/**
	 * Example: 16 samples at factor 0.85 give round(13.6) = 14 < 16, so the count is lowered; 4
	 * samples with floor 4 stay at 4, so the toggle is suggested instead.
	 */
	private static SettingChange sampleOrToggle(String sampleKey, String sampleLabel, int current,
			int minimum, double factor, String toggleKey, String toggleLabel) {
		int suggested = Math.max(minimum, (int) Math.round(current * factor));
		return suggested < current
				? numericChange(sampleKey, sampleLabel, current, suggested, minimum,
						Math.max(current, minimum), true)
				: booleanChange(toggleKey, toggleLabel, true, false);
	}

	/**
	 * Rounds to a multiple of step with a floor of minimum: 200 at factor 0.65 with step 32 gives
	 * round(130/32) = 4, so 128; the min with current never suggests a higher value.
	 */
	private static SettingChange reducedIntChange(String key, String label, int current, double factor,
			int minimum, int step) {
		int suggested = Math.max(minimum, (int) Math.round(current * factor / step) * step);
		return numericChange(key, label, current, Math.min(current, suggested), minimum,
				Math.max(current, minimum), true);
	}

	/**
	 * Rounds to a multiple of step with a floor of zero: 0.8 at factor 0.75 with step 0.05 gives
	 * round(12) × 0.05, about 0.6.
	 */
	private static SettingChange reducedDoubleChange(String key, String label, double current,
			double factor, double step) {
		double suggested = Math.max(0.0D, Math.round(current * factor / step) * step);
		return numericChange(key, label, current, Math.min(current, suggested), 0.0D,
				Math.max(current, step), false);
	}

	/**
	 * The maximum is kept at least 1.0E-6 above the minimum, so the position helpers never divide
	 * by a zero range.
	 */
	private static SettingChange numericChange(String key, String label, double current, double suggested,
			double minimum, double maximum, boolean integer) {
		SettingChange change = new SettingChange();
		change.key = key;
		change.label = label;
		change.currentValue = current;
		change.suggestedValue = suggested;
		change.minimum = minimum;
		change.maximum = Math.max(minimum + 1.0E-6D, maximum);
		change.integer = integer;
		return change;
	}

	private static SettingChange booleanChange(String key, String label, boolean current, boolean suggested) {
		SettingChange change = new SettingChange();
		change.key = key;
		change.label = label;
		change.booleanSetting = true;
		change.currentBoolean = current;
		change.suggestedBoolean = suggested;
		return change;
	}

	/**
	 * Applies one keyed change to the matching applied config through reflection, but only when
	 * the original field still equals the value the recommendation was computed from.
	 */
	private static boolean applySettingChange(SettingChange change, BloomConfig.Data originalBloom,
			ExperimentalConfig originalExperimental, BloomConfig.Data appliedBloom,
			ExperimentalConfig appliedExperimental) {
		if (change == null || change.key == null) return false;
		// Keys have the form scope.field: "experimental.fogFxDensity" gives scope "experimental"
		// and field "fogFxDensity".
		int separator = change.key.indexOf('.');
		// Rejects keys with no dot, a leading dot or a trailing dot, such as "bloom.".
		if (separator <= 0 || separator >= change.key.length() - 1) return false;
		String scope = change.key.substring(0, separator);
		String fieldName = change.key.substring(separator + 1);
		Object original = "bloom".equals(scope) ? originalBloom
				: "experimental".equals(scope) ? originalExperimental : null;
		Object applied = "bloom".equals(scope) ? appliedBloom
				: "experimental".equals(scope) ? appliedExperimental : null;
		// Only the "bloom" and "experimental" scopes are recognised.
		if (original == null || applied == null) return false;
		try {
			// getField finds only public fields; a missing name throws NoSuchFieldException and is
			// reported as not applied.
			Field field = original.getClass().getField(fieldName);
			if (change.booleanSetting && field.getType() == boolean.class) {
				if (field.getBoolean(original) != change.currentBoolean) return false;
				field.setBoolean(applied, change.suggestedBoolean);
				return true;
			}
			if (field.getType() == int.class) {
				// Integer fields are compared after rounding the stored double, so a recorded
				// 128.0 matches a field value of 128.
				if (field.getInt(original) != (int) Math.round(change.currentValue)) return false;
				field.setInt(applied, (int) Math.round(change.suggestedValue));
				return true;
			}
			if (field.getType() == double.class) {
				// Double fields match within 1.0E-6 to absorb rounding in the stored values.
				if (Math.abs(field.getDouble(original) - change.currentValue) > 1.0E-6D) return false;
				field.setDouble(applied, change.suggestedValue);
				return true;
			}
		} catch (ReflectiveOperationException exception) {
			return false;
		}
		// Fields of any other type are left alone and reported as not applied.
		return false;
	}

	/**
	 * Bloom config is set directly, while the experimental config goes through preview so it is
	 * not persisted; renderers are then notified.
	 */
	private static void applyRuntimeConfig(BloomConfig.Data bloom, ExperimentalConfig experimental) {
		BloomConfig.set(bloom);
		ExperimentalConfigManager.preview(experimental);
		refreshRuntimeEffects();
	}

	/**
	 * Every runtime config change in this class ends here, so the post processors and foliage sway
	 * pick up new values before the next frame.
	 */
	private static void refreshRuntimeEffects() {
		BloomPostProcessor.onConfigSaved();
		ExperimentalPostProcessor.onConfigSaved();
		FoliageSwayController.onConfigPreviewChanged();
	}

	/**
	 * Adds at most one suspect: the largest qualifying timed section of the given kind.
	 */
	private static void addTopTimedSuspect(List<Suspect> suspects, List<MetricSummary> metrics, String kind,
			double thresholdMs) {
		// Metrics arrive sorted by average, largest first, from summarizeStats, so the first one
		// that passes the filters is the largest.
		MetricSummary metric = metrics.stream()
				.filter(candidate -> !"World render CPU".equals(candidate.name))
				.filter(candidate -> candidate.average >= thresholdMs)
				.filter(candidate -> suspects.stream().noneMatch(suspect -> suspect.label.equals(candidate.name)))
				.findFirst().orElse(null);
		if (metric == null) return;
		Suspect suspect = new Suspect();
		suspect.label = metric.name;
		suspect.reason = String.format(Locale.ROOT,
				"Largest measured Shine %s section: %.2f ms average, %.2f ms worst.", kind, metric.average,
				metric.maximum);
		suspect.settingsPath = settingsPathFor(metric.name);
		suspect.confidence = "measured";
		suspect.score = metric.average;
		suspects.add(suspect);
	}

	/**
	 * Chooses a settings path by keyword, and the first match wins: "Bloom post chain" maps to the
	 * Bloom path because "bloom" is checked before "post", and "Rain splashes" matches the weather
	 * check first.
	 */
	private static String settingsPathFor(String name) {
		String lower = name.toLowerCase(Locale.ROOT);
		if (lower.contains("weather") || lower.contains("rain")) return "Shine > Weather";
		if (lower.contains("mist") || lower.contains("fog") || lower.contains("dust") || lower.contains("ray"))
			return "Shine > Particles > Atmospheric Particles";
		if (lower.contains("litter") || lower.contains("imprint")) return "Shine > Interactive";
		if (lower.contains("cascade")) return "Shine > Interactive > Water Cascades";
		if (lower.contains("bloom")) return "Shine > Bloom";
		if (lower.contains("post")) return "Shine > Camera / Weather";
		return "Shine settings";
	}

	/**
	 * Turns each named Stats into count, average, maximum and total, sorted by average, largest
	 * first.
	 */
	private static List<MetricSummary> summarizeStats(Map<String, Stats> stats) {
		List<MetricSummary> metrics = new ArrayList<>();
		for (Map.Entry<String, Stats> entry : stats.entrySet()) {
			MetricSummary summary = new MetricSummary();
			summary.name = entry.getKey();
			summary.samples = entry.getValue().count;
			summary.average = entry.getValue().average();
			summary.maximum = entry.getValue().maximum;
			summary.total = entry.getValue().sum;
			metrics.add(summary);
		}
		metrics.sort(Comparator.comparingDouble((MetricSummary metric) -> metric.average).reversed());
		return metrics;
	}

	/**
	 * Average is total divided by calls: three samples totalling 30 give 10. Rows are sorted by
	 * category and then source.
	 */
	private static List<CounterSummary> summarizeCounters(Map<CounterKey, DiagnosticCounter> counters) {
		List<CounterSummary> summaries = new ArrayList<>();
		for (Map.Entry<CounterKey, DiagnosticCounter> entry : counters.entrySet()) {
			CounterKey key = entry.getKey();
			DiagnosticCounter counter = entry.getValue();
			CounterSummary summary = new CounterSummary();
			summary.category = key.category;
			summary.source = key.source;
			summary.unit = key.unit;
			summary.samples = counter.calls.sum();
			summary.total = counter.total.sum();
			summary.maximum = counter.maximum.get();
			summary.average = summary.samples == 0L ? 0.0D
					: (double) summary.total / summary.samples;
			summaries.add(summary);
		}
		summaries.sort(Comparator.comparing((CounterSummary summary) -> summary.category)
				.thenComparing(summary -> summary.source));
		return summaries;
	}

	/**
	 * Rates are count divided by baseline seconds, with zero seconds giving 0; rows are sorted by
	 * rate, highest first.
	 */
	private static List<SpawnSummary> summarizeSpawns(Map<String, Long> counts, double durationSeconds) {
		List<SpawnSummary> summaries = new ArrayList<>();
		for (Map.Entry<String, Long> entry : counts.entrySet()) {
			SpawnSummary summary = new SpawnSummary();
			summary.name = entry.getKey();
			summary.spawned = entry.getValue();
			summary.perSecond = durationSeconds <= 0.0D ? 0.0D : entry.getValue() / durationSeconds;
			summaries.add(summary);
		}
		summaries.sort(Comparator.comparingDouble((SpawnSummary summary) -> summary.perSecond).reversed());
		return summaries;
	}

	/**
	 * Lists enabled effects by reflection over public boolean fields whose names end in "Enabled":
	 * "fogFxEnabled" becomes "fog Fx". Bloom's flag is added by hand, and the list is sorted
	 * ignoring case.
	 */
	private static List<String> enabledEffects(ExperimentalConfig experimental, BloomConfig.Data bloom) {
		List<String> enabled = new ArrayList<>();
		if (bloom.enabled) enabled.add("Bloom");
		for (Field field : ExperimentalConfig.class.getFields()) {
			if (field.getType() != boolean.class || !field.getName().endsWith("Enabled")) continue;
			try {
				if (field.getBoolean(experimental)) enabled.add(humanize(
						field.getName().substring(0, field.getName().length() - "Enabled".length())));
			} catch (IllegalAccessException ignored) {}
		}
		enabled.sort(String::compareToIgnoreCase);
		return enabled;
	}

	/**
	 * Inserts a space before each capital that follows a lowercase letter or digit, and turns
	 * underscores into spaces: "LeafLitter" becomes "Leaf Litter".
	 */
	private static String humanize(String value) {
		return value.replaceAll("([a-z0-9])([A-Z])", "$1 $2").replace('_', ' ');
	}

	/**
	 * Nearest-rank percentile on a sorted list: 200 values at 0.95 give index ceil(190) − 1 = 189;
	 * a single value always yields index 0.
	 */
	private static double percentile(List<Double> sorted, double percentile) {
		if (sorted.isEmpty()) return 0.0D;
		int index = Mth.clamp((int) Math.ceil(percentile * sorted.size()) - 1, 0, sorted.size() - 1);
		return sorted.get(index);
	}

	private static double mean(List<Double> values) {
		return values.isEmpty() ? 0.0D : values.stream().mapToDouble(Double::doubleValue).average()
				.orElse(0.0D);
	}

	/**
	 * t-based 95% interval of the mean. For 5, 6 and 7: mean 6, sample deviation 1, standard error
	 * 0.577, margin 4.303 × 0.577 ≈ 2.48, so the interval is [3.52, 8.48].
	 */
	private static double[] confidenceInterval95(List<Double> values) {
		if (values.isEmpty()) return new double[] { 0.0D, 0.0D };
		double average = mean(values);
		// A single trial has no spread to measure, so the interval collapses to that value.
		if (values.size() == 1) return new double[] { average, average };
		double squaredError = 0.0D;
		for (double value : values) {
			double error = value - average;
			squaredError += error * error;
		}
		double standardError = Math.sqrt(squaredError / (values.size() - 1)) / Math.sqrt(values.size());
		double margin = studentTCritical95(values.size() - 1) * standardError;
		return new double[] { average - margin, average + margin };
	}

	/**
	 * Two-sided 95% Student t critical values for 1 to 9 degrees of freedom, with the normal value
	 * 1.960 used beyond that.
	 */
	private static double studentTCritical95(int degreesOfFreedom) {
		return switch (Math.max(1, degreesOfFreedom)) {
			case 1 -> 12.706D;
			case 2 -> 4.303D;
			case 3 -> 3.182D;
			case 4 -> 2.776D;
			case 5 -> 2.571D;
			case 6 -> 2.447D;
			case 7 -> 2.365D;
			case 8 -> 2.306D;
			case 9 -> 2.262D;
			default -> 1.960D;
		};
	}

	/**
	 * Runs on the background pool: writes the JSON, writes the text summary beside it, then
	 * publishes the view and a notice.
	 */
	private static void writeReport(Report report) {
		try {
			Files.createDirectories(REPORT_DIR);
			// createdAt holds Instant.toString output, so parsing it back gives the exact instant
			// that FILE_TIME formats.
			String base = "shine-fps-" + FILE_TIME.format(Instant.parse(report.createdAt));
			Path jsonPath = uniquePath(base, ".json");
			try (Writer writer = Files.newBufferedWriter(jsonPath)) {
				GSON.toJson(report, writer);
			}
			// The text name is derived from the final JSON name, so a suffixed "-2.json" gets a
			// matching "-2.txt".
			Path textPath = jsonPath.resolveSibling(
					jsonPath.getFileName().toString().replaceFirst("\\.json$", ".txt"));
			Files.writeString(textPath, readableReport(report));
			ReportView view = toView(report, jsonPath);
			// Set only after both files exist, so UI readers never get a view of a report that
			// failed to save.
			latestReport = view;
			showNotice("Shine FPS report saved: " + jsonPath.getFileName());
		} catch (IOException exception) {
			BloomMod.LOGGER.error("Failed to write Shine FPS diagnostic report.", exception);
			showNotice("Could not save Shine FPS report; see the game log");
		}
	}

	/**
	 * Builds the human-readable summary in a fixed order: headline figures, suspects, paired
	 * results, the architecture section when present, recommendations, validation, and then the
	 * detailed tables.
	 */
	private static String readableReport(Report report) {
		StringBuilder text = new StringBuilder();
		text.append("Shine FPS Diagnostics\n");
		text.append("Created: ").append(report.createdAt).append('\n');
		text.append("Mode: ").append(report.mode).append('\n');
		// %% prints a literal percent sign and %n a platform line separator.
		text.append(String.format(Locale.ROOT,
				"Average: %.1f FPS | 1%% low: %.1f FPS | P95: %.2f ms | Worst: %.2f ms%n%n",
				report.frameSummary.averageFps, report.frameSummary.onePercentLowFps,
				report.frameSummary.p95FrameMs, report.frameSummary.worstFrameMs));
		text.append("Likely causes\n");
		for (Suspect suspect : report.suspects) {
			text.append("- ").append(suspect.label).append(" [").append(suspect.confidence).append("]\n  ")
					.append(suspect.reason).append("\n  Settings: ").append(suspect.settingsPath).append('\n');
		}
		// The Bloom architecture scan measures render-path variants rather than toggleable effects,
		// so its paired results get their own heading.
		text.append(report.bloomArchitecture == null ? "\nIsolation results\n"
				: "\nBloom architecture A-B-B-A results\n");
		for (IsolationResult result : report.isolationResults) {
			// Saved time is shown as reference minus test, the same subtraction savedFrameMs uses.
			text.append(String.format(Locale.ROOT,
					"- %s: %.3f ms saved, %.1f%%, %+.1f FPS, 95%% CI [%.1f%%, %.1f%%] across %d trial(s) (%s confidence)%n",
					result.label, result.baselineFrameMs - result.testFrameMs,
					result.improvementPercent, result.estimatedFpsGain, result.confidenceLowPercent,
					result.confidenceHighPercent, result.repetitions, result.confidence));
		}
		if (report.bloomArchitecture != null) {
			BloomArchitectureSummary architecture = report.bloomArchitecture;
			text.append("\nBloom architecture decision\n- ").append(architecture.decision).append('\n');
			text.append("- ").append(architecture.passPriority).append('\n');
			text.append(String.format(Locale.ROOT,
					"- Saved frame time: solid %.3f ms | cutout %.3f ms | solid + cutout %.3f ms | complete post submission %.3f ms%n",
					architecture.solidSavedMs, architecture.cutoutSavedMs,
					architecture.solidAndCutoutSavedMs, architecture.postSubmissionSavedMs));
			text.append("\nBloom source geometry (scan averages)\n");
			for (BloomArchitectureGeometrySummary geometry : architecture.geometry) {
				// Byte averages are divided by 1024 × 1024 to show MiB.
				text.append(String.format(Locale.ROOT,
						"- %s: %,.0f visible quads, %,.0f encoded-source quads (%.3f%%), %.1f source sections, %.1f source regions, %.2f MiB normal mesh, %.2f MiB projected source tail, %.1f projected replay commands%n",
						geometry.pass, geometry.visibleQuads, geometry.sourceQuads,
						geometry.sourceQuadPercent, geometry.sourceSections, geometry.sourceRegions,
						geometry.normalMeshBytes / (1024.0D * 1024.0D),
						geometry.projectedSourceTailBytes / (1024.0D * 1024.0D),
						geometry.projectedReplayCommands));
			}
			text.append("\nBloom architecture coarse GPU timers\n");
			for (BloomArchitectureGpuMeasurement measurement : architecture.gpuMeasurements) {
				text.append(String.format(Locale.ROOT, "- %s / %s: %.3f ms average, %.3f ms worst (%d samples)%n",
						measurement.phase, measurement.component, measurement.averageMs,
						measurement.worstMs, measurement.samples));
			}
		}
		if (!report.recommendations.isEmpty()) {
			text.append("\nSuggested fixes\n");
			for (Recommendation recommendation : report.recommendations) {
				text.append("- ").append(recommendation.label).append(": ")
						.append(recommendation.reason).append('\n');
				for (SettingChange change : recommendation.changes) {
					text.append("  - ").append(change.label).append(": ")
							.append(change.currentText()).append(" -> ").append(change.suggestedText())
							.append('\n');
				}
			}
		}
		if (report.validation != null) {
			text.append(String.format(Locale.ROOT,
					"\nValidation comparison\n- Average FPS: %.1f -> %.1f (%+.1f)\n- 1%% low: %.1f -> %.1f (%+.1f)\n- P95 frame time: %.2f -> %.2f ms (%+.2f ms)\n",
					report.validation.beforeAverageFps, report.validation.afterAverageFps,
					report.validation.averageFpsChange, report.validation.beforeOnePercentLowFps,
					report.validation.afterOnePercentLowFps, report.validation.onePercentLowChange,
					report.validation.beforeP95FrameMs, report.validation.afterP95FrameMs,
					report.validation.p95FrameMsChange));
		}
		text.append("\nCPU sections (average / worst)\n");
		for (MetricSummary metric : report.cpuSections) {
			text.append(String.format(Locale.ROOT, "- %s: %.3f / %.3f ms%n", metric.name,
					metric.average, metric.maximum));
		}
		text.append("\nGPU sections (average / worst)\n");
		for (MetricSummary metric : report.gpuSections) {
			text.append(String.format(Locale.ROOT, "- %s: %.3f / %.3f ms%n", metric.name,
					metric.average, metric.maximum));
		}
		text.append("\nParticle counts (average / maximum)\n");
		for (MetricSummary metric : report.particleCounts) {
			text.append(String.format(Locale.ROOT, "- %s: %.1f / %.0f%n", metric.name, metric.average,
					metric.maximum));
		}
		text.append("\nParticle spawn rates\n");
		for (SpawnSummary summary : report.particleSpawns) {
			text.append(String.format(Locale.ROOT, "- %s: %.1f/sec (%d total)%n", summary.name,
					summary.perSecond, summary.spawned));
		}
		if (report.runtime != null) {
			text.append(String.format(Locale.ROOT,
					"\nRuntime allocation / GC\n- Recording-thread allocations: %.1f MiB (%.1f MiB/sec)\n- Sampled heap peak: %.1f MiB\n- GC: %d collection(s), %d ms%n",
					report.runtime.recordingThreadAllocatedBytes / (1024.0D * 1024.0D),
					report.runtime.recordingThreadAllocationBytesPerSecond / (1024.0D * 1024.0D),
					report.runtime.peakSampledHeapBytes / (1024.0D * 1024.0D),
					report.runtime.gcCollections, report.runtime.gcTimeMs));
		}
		if (!report.operationCounters.isEmpty()) {
			text.append("\nOperational counters\n");
			for (CounterSummary counter : report.operationCounters) {
				text.append(String.format(Locale.ROOT,
						"- %s / %s: %.1f average, %d maximum, %d total %s (%d sample(s))%n",
						counter.category, counter.source, counter.average, counter.maximum,
						counter.total, counter.unit, counter.samples));
			}
		}
		text.append("\nThe JSON file beside this report contains frame samples, scene context, enabled effects, and the complete Shine configuration snapshot.\n");
		return text.toString();
	}

	/**
	 * Tries base.json, then base-2.json, base-3.json and so on until a name is free; only the JSON
	 * path is checked.
	 */
	private static Path uniquePath(String base, String extension) {
		Path candidate = REPORT_DIR.resolve(base + extension);
		int suffix = 2;
		while (Files.exists(candidate)) candidate = REPORT_DIR.resolve(base + "-" + suffix++ + extension);
		return candidate;
	}

	/**
	 * Fills latestReport at startup on a background task; when no report exists it stays null.
	 */
	private static void loadLatestReportAsync() {
		CompletableFuture.runAsync(() -> {
			List<ReportView> reports = recentReports(1);
			if (!reports.isEmpty()) latestReport = reports.get(0);
		});
	}

	/**
	 * Any failure, including malformed JSON, yields empty, so one bad file does not break the
	 * listing.
	 */
	private static Optional<ReportView> readReportView(Path path) {
		try (Reader reader = Files.newBufferedReader(path)) {
			Report report = GSON.fromJson(reader, Report.class);
			return report == null ? Optional.empty() : Optional.of(toView(report, path));
		} catch (Exception exception) {
			return Optional.empty();
		}
	}

	/**
	 * Null-safe for JSON that lacks these fields: a missing frame summary gives zero figures and
	 * missing lists become empty lists.
	 */
	private static ReportView toView(Report report, Path path) {
		return new ReportView(path, report.createdAt, report.mode,
				report.frameSummary == null ? 0.0D : report.frameSummary.averageFps,
				report.frameSummary == null ? 0.0D : report.frameSummary.onePercentLowFps,
				report.frameSummary == null ? 0.0D : report.frameSummary.p95FrameMs,
				report.frameSummary == null ? 0.0D : report.frameSummary.worstFrameMs,
				report.suspects == null ? List.of() : List.copyOf(report.suspects),
				report.isolationResults == null ? List.of() : List.copyOf(report.isolationResults),
				report.recommendations == null ? List.of() : List.copyOf(report.recommendations),
				report.validation);
	}

	/**
	 * A file whose time cannot be read sorts as oldest.
	 */
	private static long lastModified(Path path) {
		try {
			return Files.getLastModifiedTime(path).toMillis();
		} catch (IOException exception) {
			return 0L;
		}
	}

	/**
	 * Draws a small panel in the top-left corner: recording status and step progress while a
	 * session exists, or the latest notice until it expires.
	 */
	private static void renderHud(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
		Session active = session;
		long now = System.nanoTime();
		// Nothing is drawn when there is no session and the notice is blank or expired.
		if (active == null && (notice.isBlank() || now >= noticeUntil)) return;
		Minecraft minecraft = Minecraft.getInstance();
		String primary = active == null ? notice
				: active.finalizing ? "Shine FPS Diagnostics: finalizing" : "Shine FPS Diagnostics: recording";
		// Remaining time is clamped at zero, so during finalizing it shows 0.0s next to 100%.
		String secondary = active == null ? "" : String.format(Locale.ROOT, "%s  |  %.0f%%  |  %.1fs remaining",
				active.stepLabel(), progress() * 100.0D,
				Math.max(0.0D, (active.durationNanos - (now - active.startedNanos)) / 1_000_000_000.0D));
		// The panel is as wide as the longer line plus 18 pixels of padding; it is 22 pixels high
		// for one line and 34 for two.
		int width = Math.max(minecraft.font.width(primary), minecraft.font.width(secondary)) + 18;
		int height = secondary.isBlank() ? 22 : 34;
		int x = 8;
		int y = 8;
		graphics.fill(x, y, x + width, y + height, 0xD90A111A);
		// The narrow accent bar uses one colour for a notice alone and another while a session
		// exists.
		graphics.fill(x, y, x + 3, y + height, active == null ? 0xFF73D7FF : 0xFF5ED9A6);
		graphics.text(minecraft.font, primary, x + 9, y + 7, 0xFFFFFFFF, false);
		if (!secondary.isBlank()) {
			graphics.text(minecraft.font, secondary, x + 9, y + 19, 0xFFB9C7D3, false);
		}
	}

	/**
	 * A new notice replaces the current one and restarts its display time.
	 */
	private static void showNotice(String message) {
		notice = message;
		noticeUntil = System.nanoTime() + HUD_NOTICE_NANOS;
	}

	/**
	 * Each probe names a particle or renderer class and the static no-argument method that returns
	 * its live count.
	 */
	private static List<ParticleProbe> createParticleProbes() {
		return List.of(
				ParticleProbe.of("Fog FX",
						"com.quavolin.client.experimental.fogfx.FogFxParticle", "activeCount"),
				ParticleProbe.of("Mist",
						"com.quavolin.client.experimental.mist.MistParticle", "activeCount"),
				ParticleProbe.of("Ground mist",
						"com.quavolin.client.experimental.groundmist.GroundMistParticle", "activeCount"),
				ParticleProbe.of("Desert dust",
						"com.quavolin.client.experimental.desertdust.DesertDustParticle", "activeCount"),
				ParticleProbe.of("Nether rays",
						"com.quavolin.client.experimental.netherrays.NetherRaysParticle", "activeCount"),
				ParticleProbe.of("Cave dust",
						"com.quavolin.client.experimental.cavedust.CaveDustParticle", "activeCount"),
				ParticleProbe.of("Lava steam",
						"com.quavolin.client.experimental.lavasteam.LavaSteamParticle", "activeCount"),
				ParticleProbe.of("Lava embers",
						"com.quavolin.client.experimental.lavaparticles.LavaEmberParticle", "activeCount"),
				ParticleProbe.of("Lava pops",
						"com.quavolin.client.experimental.lavaparticles.LavaPopParticle", "activeCount"),
				ParticleProbe.of("Glowing ash",
						"com.quavolin.client.experimental.lavaparticles.GlowingAshParticle", "activeCount"),
				ParticleProbe.of("Weather",
						"com.quavolin.client.experimental.weather.WeatherParticle", "activeCount"),
				ParticleProbe.of("Custom rain",
						"com.quavolin.client.experimental.weather.CustomRainParticle", "activeCount"),
				ParticleProbe.of("Rain splashes",
						"com.quavolin.client.experimental.weather.CustomRainSplashParticle", "activeCount"),
				ParticleProbe.of("Rain puddles",
						"com.quavolin.client.experimental.weather.RainPuddleParticle", "activeCount"),
				ParticleProbe.of("Water cascades",
						"com.quavolin.client.experimental.watercascade.WaterCascadeParticle", "activeCount"),
				ParticleProbe.of("Leaf litter",
						"com.quavolin.client.experimental.leaflitter.LeafLitterParticle", "activeCount"),
				ParticleProbe.of("Flower litter",
						"com.quavolin.client.experimental.flowerlitter.FlowerLitterParticle", "activeCount"),
				ParticleProbe.of("Lily pads",
						"com.quavolin.client.experimental.lilypadlitter.LilyPadLitterParticle", "activeCount"),
				ParticleProbe.of("Duckweed",
						"com.quavolin.client.experimental.duckweedlitter.DuckweedLitterParticle", "activeCount"),
				ParticleProbe.of("Ambient biome particles",
						"com.quavolin.client.experimental.worldambience.WorldAmbienceParticle", "activeCount"),
				ParticleProbe.of("Tumbleweeds",
						"com.quavolin.client.experimental.tumbleweed.TumbleweedParticle", "activeCount"),
				ParticleProbe.of("Custom particles",
						"com.quavolin.client.customparticles.CustomParticleRuntime", "activeCount"),
				ParticleProbe.of("Surface imprints",
						"com.quavolin.client.experimental.surfaceimprints.SurfaceImprintRenderer", "activeCount"));
	}

	/**
	 * Lightweight view of a saved or just-written report, holding the headline figures and lists
	 * that callers show and pass back to previewRecommendations.
	 */
	public record ReportView(Path path, String createdAt, String mode, double averageFps,
			double onePercentLowFps, double p95FrameMs, double worstFrameMs, List<Suspect> suspects,
			List<IsolationResult> isolationResults, List<Recommendation> recommendations,
			ValidationSummary validation) {}

	/**
	 * Result of a preview request: how many changes were applied, how many were skipped, and a
	 * message for the user.
	 */
	public record PreviewResult(int appliedChanges, int skippedChanges, String message) {}

	/**
	 * Everything needed to keep or revert a preview, plus the world identity that clientTick
	 * compares against the current level.
	 */
	private record FixPreview(BloomConfig.Data originalBloom, ExperimentalConfig originalExperimental,
			BloomConfig.Data appliedBloom, ExperimentalConfig appliedExperimental, ReportView sourceReport,
			String label, int worldIdentity) {}

	/**
	 * Opaque handle linking beginGpu to endGpu; it carries the section, the leg phase at begin and
	 * the start query name.
	 */
	public static final class GpuToken {
		/**
		 * Shared inactive token; its query name 0 is never read or deleted because endGpu returns
		 * early on inactive tokens.
		 */
		private static final GpuToken INACTIVE = new GpuToken("", "", 0, false);
		private final String section;
		private final String phase;
		private final int startQuery;
		private final boolean active;

		private GpuToken(String section, String phase, int startQuery, boolean active) {
			this.section = section;
			this.phase = phase;
			this.startQuery = startQuery;
			this.active = active;
		}
	}

	/**
	 * All mutable state of one recording: its step schedule, the original configs to restore, the
	 * collected samples and statistics, and the queue of pending GPU timings.
	 */
	private static final class Session {
		private final long startedNanos = System.nanoTime();
		private final long durationNanos;
		private final boolean isolationScan;
		private final boolean bloomArchitectureScan;
		private final BloomConfig.Data originalBloom;
		private final ExperimentalConfig originalExperimental;
		private final ReportView validationSource;
		private final boolean preserveFixPreview;
		private final List<IsolationPhase> phases;
		private final List<IsolationStep> steps;
		private final long stepDurationNanos;
		private final RuntimeSnapshot runtimeStart;
		private final List<FrameSample> frames = new ArrayList<>();
		private final List<ContextSample> contextSamples = new ArrayList<>();
		private final Map<String, Stats> cpuStats = new LinkedHashMap<>();
		private final Map<String, Stats> gpuStats = new LinkedHashMap<>();
		private final Map<PhaseMetricKey, Stats> architectureGpuStats = new LinkedHashMap<>();
		private final Map<String, Stats> particleStats = new LinkedHashMap<>();
		private final Map<String, Long> particleSpawns = new LinkedHashMap<>();
		private final Map<CounterKey, DiagnosticCounter> operationCounters = new ConcurrentHashMap<>();
		private final ArrayDeque<PendingGpu> pendingGpu = new ArrayDeque<>();
		/**
		 * Volatile because render-side queries read the current step while beginFrame advances it.
		 */
		private volatile int stepIndex;
		/**
		 * Variant last pushed to config; applyStep compares against it to avoid reapplying
		 * identical config between consecutive legs.
		 */
		private String appliedVariant = "";
		/**
		 * Frames that end before this time are flagged as warm-up and left out of every summary;
		 * zero disables the flag.
		 */
		private long phaseWarmupUntilNanos;
		private long nextContextSampleNanos;
		private long finalizingStartedNanos;
		private volatile boolean finalizing;
		private volatile boolean finished;
		/**
		 * Cleared for the rest of the session after any GPU query failure, or whenever raw OpenGL
		 * becomes unavailable.
		 */
		private boolean gpuTimersAvailable = true;

		private Session(int durationSeconds, boolean isolationScan, boolean bloomArchitectureScan,
				BloomConfig.Data bloom, ExperimentalConfig experimental,
				ReportView validationSource, boolean preserveFixPreview) {
			// Seconds multiplied by a long constant, so 300 s becomes 300,000,000,000 ns without
			// int overflow.
			this.durationNanos = durationSeconds * 1_000_000_000L;
			this.isolationScan = isolationScan;
			this.bloomArchitectureScan = bloomArchitectureScan;
			this.originalBloom = bloom;
			this.originalExperimental = experimental;
			this.validationSource = validationSource;
			this.preserveFixPreview = preserveFixPreview;
			// Architecture scans get their fixed measurement phases, isolation scans get one phase
			// per enabled subsystem, and every other recording gets just the baseline phase.
			this.phases = bloomArchitectureScan ? createBloomArchitecturePhases()
					: isolationScan ? createIsolationPhases(bloom, experimental) : List.of(IsolationPhase.baseline());
			// Paired scans expand the phases into A-B-B-A steps; passive recordings use one
			// baseline step that spans the whole duration.
			this.steps = isPairedScan() ? createIsolationSteps(phases)
					: List.of(IsolationStep.passive(phases.getFirst()));
			// Equal slices of the duration: 3 test phases give 36 steps, so a 60 s scan gives
			// steps of about 1.67 s; the floor of 1 ns prevents dividing by zero later.
			this.stepDurationNanos = Math.max(1L, durationNanos / steps.size());
			this.runtimeStart = captureRuntimeSnapshot();
			// Due at once, so the first beginFrame records a context snapshot.
			this.nextContextSampleNanos = startedNanos;
		}

		/**
		 * The index is clamped, so lookups stay valid even at the last step.
		 */
		private IsolationStep step() { return steps.get(Mth.clamp(stepIndex, 0, steps.size() - 1)); }
		private IsolationPhase phase() { return step().phase; }
		private boolean isBaseline() { return step().baseline; }
		private boolean isTest() { return !step().baseline; }
		private boolean isPairedScan() { return isolationScan || bloomArchitectureScan; }
		/**
		 * Baseline legs of any phase share the label "baseline"; test legs use their phase id,
		 * which the frame filters and GPU routing rely on.
		 */
		private String samplePhase() { return isBaseline() ? "baseline" : phase().id; }
		private String stepLabel() { return step().label(); }
		/**
		 * Stats are created on first use, so sections that never report do not appear in the
		 * report.
		 */
		private Stats cpu(String id) { return cpuStats.computeIfAbsent(id, ignored -> new Stats()); }
		private Stats gpu(String id) { return gpuStats.computeIfAbsent(id, ignored -> new Stats()); }
		private Stats architectureGpu(String phase, String component) {
			return architectureGpuStats.computeIfAbsent(new PhaseMetricKey(phase, component), ignored -> new Stats());
		}
		private Stats particle(String id) { return particleStats.computeIfAbsent(id, ignored -> new Stats()); }
		private DiagnosticCounter counter(CounterKey key) {
			return operationCounters.computeIfAbsent(key, ignored -> new DiagnosticCounter());
		}

		/**
		 * Chooses the step from elapsed time: with 1.67 s steps, 5 s elapsed gives index 2; later
		 * times stay on the last step.
		 */
		private void advancePhase(long now) {
			int target = Math.min(steps.size() - 1, (int) ((now - startedNanos) / stepDurationNanos));
			if (target != stepIndex) applyStep(target);
		}

		/**
		 * Moves to a step and, when its variant differs from the applied one, rebuilds config from
		 * the originals and starts a warm-up window.
		 */
		private void applyStep(int index) {
			stepIndex = Mth.clamp(index, 0, steps.size() - 1);
			IsolationStep step = step();
			String variant = step.baseline ? "baseline" : step.phase.id;
			// Consecutive legs with the same variant, such as the two disabled legs of a trial,
			// keep the current config and have no warm-up.
			if (variant.equals(appliedVariant)) {
				phaseWarmupUntilNanos = 0L;
				return;
			}
			// Architecture variants are answered through the query methods instead, so config is
			// never touched during those scans.
			if (!bloomArchitectureScan) {
				BloomConfig.Data bloom = originalBloom.copy();
				ExperimentalConfig experimental = originalExperimental.copy();
				// The phase action edits fresh copies of the originals, so one test leg's changes
				// never carry into the next leg.
				if (!step.baseline) step.phase.apply(bloom, experimental);
				applyRuntimeConfig(bloom, experimental);
			}
			appliedVariant = variant;
			// Frames right after a variant change are marked as warm-up and left out of the summaries.
			long warmup = Math.min(300_000_000L, Math.max(20_000_000L, stepDurationNanos / 8L));
			phaseWarmupUntilNanos = System.nanoTime() + warmup;
		}

		/**
		 * Time spent in baseline legs: half the steps in paired scans, and the whole duration for
		 * passive recordings; it is the denominator for spawn rates.
		 */
		private long baselineObservationNanos() {
			long baselineSteps = steps.stream().filter(IsolationStep::baseline).count();
			return Math.min(durationNanos, baselineSteps * stepDurationNanos);
		}

		/**
		 * A validation session puts its preview back afterwards; every other session reinstates
		 * the Bloom originals and drops any experimental preview.
		 */
		private void restoreConfig() {
			FixPreview preview = fixPreview;
			if (preserveFixPreview && preview != null) {
				applyRuntimeConfig(preview.appliedBloom.copy(), preview.appliedExperimental.copy());
				return;
			}
			BloomConfig.set(originalBloom.copy());
			ExperimentalConfigManager.resetPreview();
			refreshRuntimeEffects();
		}
	}

	/**
	 * Every architecture phase has a no-op action, because the variants are read by render code
	 * through the skip and suppress methods above.
	 */
	private static List<IsolationPhase> createBloomArchitecturePhases() {
		return List.of(IsolationPhase.baseline(),
				new IsolationPhase("bloom_legacy_post", "Persistent direct Bloom executor", "Diagnostic only",
						false, (b, e) -> {}),
				new IsolationPhase("bloom_no_solid_mrt", "Solid terrain Bloom attachment",
						"Diagnostic only", false, (b, e) -> {}),
				new IsolationPhase("bloom_no_cutout_mrt", "Cutout terrain Bloom attachment",
						"Diagnostic only", false, (b, e) -> {}),
				new IsolationPhase("bloom_no_solid_cutout_mrt", "Solid + cutout Bloom attachments",
						"Diagnostic only", false, (b, e) -> {}),
				new IsolationPhase("bloom_no_post", "Complete Bloom post submission",
						"Diagnostic only", false, (b, e) -> {}));
	}

	/**
	 * Adds a test phase only for subsystems that are currently on, so the scan spends no time on
	 * groups that could not affect frame time.
	 */
	private static List<IsolationPhase> createIsolationPhases(BloomConfig.Data bloom,
			ExperimentalConfig config) {
		List<IsolationPhase> phases = new ArrayList<>();
		phases.add(IsolationPhase.baseline());
		if (bloom.enabled) phases.add(new IsolationPhase("bloom", "Bloom", "Shine > Bloom", false,
				(b, e) -> b.enabled = false));
		// These two phases have no-op actions; skipExperimentalPostForIsolation and
		// skipOrdinaryCloudsForIsolation suppress the work during their test legs.
		if (config.enabled) phases.add(new IsolationPhase("experimental_post",
				"Entire experimental post pass", "Shine > Camera / Weather", false, (b, e) -> {}));
		if (config.cloudLayerEnabled) phases.add(new IsolationPhase("ordinary_clouds",
				"Ordinary cloud layers", "Shine > Sky > Clouds", false, (b, e) -> {}));
		if (config.cloudSecondLayerEnabled || config.cloudThirdLayerEnabled) {
			phases.add(new IsolationPhase("upper_cloud_layers", "Upper cloud layers",
					"Shine > Sky > Clouds", false, (b, e) -> {
						e.cloudSecondLayerEnabled = false;
						e.cloudThirdLayerEnabled = false;
					}));
		}
		if (config.cloudVeilEnabled) phases.add(new IsolationPhase("cloud_veil", "Cloud veil",
				"Shine > Sky > Clouds", false,
				(b, e) -> e.cloudVeilEnabled = false));
		if (config.depthOfFieldEnabled) phases.add(new IsolationPhase("depth_of_field",
				"Depth of field", "Shine > Camera > Depth of Field", false,
				(b, e) -> e.depthOfFieldEnabled = false));
		if (config.motionBlurEnabled) phases.add(new IsolationPhase("motion_blur", "Motion blur",
				"Shine > Camera > Motion Blur", false,
				(b, e) -> e.motionBlurEnabled = false));
		if (config.godRaysEnabled) phases.add(new IsolationPhase("god_rays", "God rays",
				"Shine > Weather > God Rays", false,
				(b, e) -> e.godRaysEnabled = false));
		if (config.heatHazeEnabled || config.layeredAtmosphereEnabled || config.coldRefractionEnabled
				|| config.chromaticRefractionEnabled) phases.add(new IsolationPhase("heat_distortion",
						"Distortion effects", "Shine > World > Distortion Effects", false, (b, e) -> {
							e.heatHazeEnabled = false;
							e.layeredAtmosphereEnabled = false;
							e.coldRefractionEnabled = false;
							e.chromaticRefractionEnabled = false;
						}));
		if (config.vignetteEnabled) phases.add(new IsolationPhase("vignette", "Vignette",
				"Shine > Camera > Vignette", false,
				(b, e) -> e.vignetteEnabled = false));
		if (config.biomeFogEnabled || config.gradientEnabled || config.wetWeatherEnabled
				|| config.underwaterPolishEnabled) phases.add(new IsolationPhase("atmosphere_post",
						"Atmosphere post effects", "Shine > World / Weather", false, (b, e) -> {
							e.biomeFogEnabled = false;
							e.gradientEnabled = false;
							e.wetWeatherEnabled = false;
							e.underwaterPolishEnabled = false;
						}));
		// The disable action also turns off lava steam, lava embers and glowing ash, which do not
		// themselves cause this phase to be added.
		if (config.fogFxEnabled || config.mistEnabled || config.groundMistEnabled
				|| config.desertDustEnabled || config.netherRaysEnabled || config.caveDustEnabled)
			phases.add(new IsolationPhase("atmospheric_particles", "Atmospheric particles",
					"Shine > Particles > Atmospheric Particles", true, (b, e) -> {
						e.fogFxEnabled = false; e.mistEnabled = false; e.groundMistEnabled = false;
						e.desertDustEnabled = false; e.netherRaysEnabled = false; e.caveDustEnabled = false;
						e.lavaSteamEnabled = false; e.lavaEmbersEnabled = false;
						e.glowingAshEnabled = false;
					}));
		// A rainType of 1 also adds this phase, and its test legs set rainType to 0.
		if (config.weatherParticlesEnabled || config.rainType == 1
				|| config.rainPuddlesEnabled) phases.add(new IsolationPhase("weather_particles",
						"Weather particles", "Shine > Weather", true, (b, e) -> {
							e.weatherParticlesEnabled = false; e.rainType = 0; e.rainPuddlesEnabled = false;
						}));
		if (config.customParticlesEnabled) phases.add(new IsolationPhase("custom_particles",
				"Custom particles", "Shine > Custom > Custom Particles", true,
				(b, e) -> e.customParticlesEnabled = false));
		if (config.leafLitterEnabled || config.flowerLitterEnabled || config.lilyPadLitterEnabled
				|| config.duckweedLitterEnabled) phases.add(new IsolationPhase("ground_litter",
						"Ground litter", "Shine > Interactive > Ground Litter", true, (b, e) -> {
							e.leafLitterEnabled = false; e.flowerLitterEnabled = false;
							e.lilyPadLitterEnabled = false; e.duckweedLitterEnabled = false;
							e.algaeFlecksEnabled = false;
						}));
		if (config.reactiveWaterEnabled || config.surfaceImprintsEnabled) {
			phases.add(new IsolationPhase("interactive_surfaces", "Interactive surfaces",
					"Shine > Interactive", false, (b, e) -> {
						e.reactiveWaterEnabled = false; e.surfaceImprintsEnabled = false;
					}));
		}
		if (config.waterCascadesEnabled) phases.add(new IsolationPhase("water_cascades",
				"Water cascades", "Shine > Interactive > Water Cascades", true,
				(b, e) -> e.waterCascadesEnabled = false));
		if (config.worldAmbienceImportEnabled || config.worldAmbienceTumbleweedsEnabled) {
			phases.add(new IsolationPhase("ambient_life", "Ambient nature and life",
					"Shine > Ambient Nature Effects", true, (b, e) -> {
						e.worldAmbienceImportEnabled = false;
						e.worldAmbienceTumbleweedsEnabled = false;
					}));
		}
		if (config.foliagePixelWindEnabled || config.interactiveFoliageSwayEnabled) {
			phases.add(new IsolationPhase("foliage_wind", "Foliage wind",
					"Shine > World > Foliage Wind", false, (b, e) -> {
						e.foliagePixelWindEnabled = false;
						e.interactiveFoliageSwayEnabled = false;
					}));
		}
		return phases;
	}

	/** Interleaves every removal of one subsystem with a restored run, so warm-up work cannot be attributed to only one side. */
	private static List<IsolationStep> createIsolationSteps(List<IsolationPhase> phases) {
		// With only a baseline phase there is nothing to pair, so the schedule falls back to one
		// passive step.
		if (phases.size() <= 1) return List.of(IsolationStep.passive(phases.getFirst()));
		// Capacity is test phases × trials × 4 legs, for example 3 × 3 × 4 = 36.
		List<IsolationStep> steps = new ArrayList<>((phases.size() - 1) * ISOLATION_REPETITIONS * 4);
		for (int phaseIndex = 1; phaseIndex < phases.size(); phaseIndex++) {
			IsolationPhase phase = phases.get(phaseIndex);
			for (int trial = 0; trial < ISOLATION_REPETITIONS; trial++) {
				// Leg order per trial is baseline, disabled, disabled, baseline, so slow drift
				// over time affects both sides equally.
				steps.add(new IsolationStep(phase, true, trial, 0));
				steps.add(new IsolationStep(phase, false, trial, 1));
				steps.add(new IsolationStep(phase, false, trial, 2));
				steps.add(new IsolationStep(phase, true, trial, 3));
			}
		}
		// The schedule is immutable once built.
		return List.copyOf(steps);
	}

	/**
	 * One entry of a scan schedule: a stable id matched by frame filters, recommendations and
	 * render queries; a display label; a settings path; a particle-heavy flag that caps
	 * confidence; and the config edit made during test legs.
	 */
	private record IsolationPhase(String id, String label, String settingsPath, boolean particleHeavy,
			IsolationAction action) {
		private static IsolationPhase baseline() {
			// The shared baseline phase edits nothing; its id "baseline" is the sentinel that
			// comparisonId and label check for.
			return new IsolationPhase("baseline", "Baseline", "Shine > Performance", false, (bloom, experimental) -> {});
		}

		private void apply(BloomConfig.Data bloom, ExperimentalConfig experimental) {
			action.apply(bloom, experimental);
		}
	}

	/**
	 * Edits the given config copies for a test leg; it is called only on copies made in applyStep.
	 */
	@FunctionalInterface
	private interface IsolationAction {
		void apply(BloomConfig.Data bloom, ExperimentalConfig experimental);
	}

	/**
	 * One scheduled leg; trial and leg are zero-based, and the baseline flag decides whether a
	 * phase's action applies.
	 */
	private record IsolationStep(IsolationPhase phase, boolean baseline, int trial, int leg) {
		private static IsolationStep passive(IsolationPhase baseline) {
			return new IsolationStep(baseline, true, 0, 0);
		}

		/**
		 * Passive steps have an empty comparison id, so their frames never match any isolation
		 * phase's filter.
		 */
		private String comparisonId() { return "baseline".equals(phase.id) ? "" : phase.id; }
		/**
		 * Example: the disabled leg of Bloom in the second trial reads "Bloom disabled (trial
		 * 2/3)".
		 */
		private String label() {
			if ("baseline".equals(phase.id)) return phase.label;
			return phase.label + (baseline ? " baseline" : " disabled") + " (trial " + (trial + 1)
					+ "/" + ISOLATION_REPETITIONS + ")";
		}
	}

	/**
	 * One once-per-second scene snapshot that is serialized into the report; elapsedMs counts from
	 * the session start.
	 */
	private record ContextSample(double elapsedMs, String phase, String dimension, String biome,
			String weather, int x, int y, int z, Map<String, Integer> particles, long heapUsedBytes,
			long threadAllocatedBytes, long gcCollections, long gcTimeMs) {}

	/**
	 * Running count, sum and maximum for non-negative samples, used for CPU, GPU and particle
	 * statistics.
	 */
	private static final class Stats {
		private long count;
		private double sum;
		private double maximum;

		private void add(double value) {
			// NaN, infinite and negative values are ignored, so a bad reading cannot distort the
			// sum or the count.
			if (!Double.isFinite(value) || value < 0.0D) return;
			count++;
			sum += value;
			maximum = Math.max(maximum, value);
		}

		private double average() { return count == 0L ? 0.0D : sum / count; }
	}

	/**
	 * Identity of an operational counter; category, source and unit must all match for samples to
	 * merge.
	 */
	private record CounterKey(String category, String source, String unit) {}

	/** Keys Bloom architecture GPU timings by sample phase and measured component. */
	private record PhaseMetricKey(String phase, String component) {}

	/**
	 * Thread-safe call count, total and maximum for integer samples.
	 */
	private static final class DiagnosticCounter {
		private final LongAdder calls = new LongAdder();
		private final LongAdder total = new LongAdder();
		/**
		 * The maximum starts at zero, so a counter whose samples are all zero reports 0.
		 */
		private final LongAccumulator maximum = new LongAccumulator(Long::max, 0L);

		private void add(long value) {
			calls.increment();
			total.add(value);
			maximum.accumulate(value);
		}
	}

	/**
	 * One frame interval: time since session start, duration in ms, leg label, comparison id,
	 * trial and warm-up flag, all serialized into the report.
	 */
	private record FrameSample(double elapsedMs, double frameMs, String phase, String comparisonId,
			int trial, boolean warmup) {}
	/**
	 * A started and ended timestamp pair waiting for its GPU results, carrying the label and phase
	 * it will be filed under.
	 */
	private record PendingGpu(String section, String phase, int startQuery, int endQuery) {}
	/**
	 * Point-in-time JVM memory and GC totals; threadAllocatedBytes is -1 when it cannot be
	 * measured.
	 */
	private record RuntimeSnapshot(long heapUsedBytes, long threadAllocatedBytes, long gcCollections,
			long gcTimeMs) {}

	/**
	 * Reflective reader of a static live-count method; a null method means the class or method was
	 * not found.
	 */
	private static final class ParticleProbe {
		private final String label;
		private final Method method;

		private ParticleProbe(String label, Method method) {
			this.label = label;
			this.method = method;
		}

		/**
		 * setAccessible lets non-public count methods be called; any reflection failure yields a
		 * probe that always reports -1.
		 */
		private static ParticleProbe of(String label, String className, String methodName) {
			try {
				Method method = Class.forName(className).getDeclaredMethod(methodName);
				method.setAccessible(true);
				return new ParticleProbe(label, method);
			} catch (ReflectiveOperationException exception) {
				return new ParticleProbe(label, null);
			}
		}

		/**
		 * invoke with a null target calls the static method; a failing call reports -1, which
		 * captureContext skips.
		 */
		private int count() {
			if (method == null) return -1;
			try { return ((Number) method.invoke(null)).intValue(); }
			catch (ReflectiveOperationException exception) { return -1; }
		}
	}

	/**
	 * Serialized shape of a saved report; Gson writes these private fields directly, and list
	 * defaults keep absent sections empty.
	 */
	private static final class Report {
		private int schemaVersion;
		private String createdAt;
		private String mode;
		private double requestedDurationSeconds;
		private int recordedFrames;
		private SystemInfo system;
		private FrameSummary frameSummary;
		private List<MetricSummary> cpuSections = List.of();
		private List<MetricSummary> gpuSections = List.of();
		private List<MetricSummary> particleCounts = List.of();
		private List<SpawnSummary> particleSpawns = List.of();
		private RuntimeSummary runtime;
		private List<CounterSummary> operationCounters = List.of();
		private List<ContextSample> contextSamples = List.of();
		private List<FrameSample> frameSamples = List.of();
		private List<String> enabledEffects = List.of();
		private Map<String, Object> configSnapshot = Map.of();
		private List<IsolationResult> isolationResults = List.of();
		private BloomArchitectureSummary bloomArchitecture;
		private List<Suspect> suspects = List.of();
		private List<Recommendation> recommendations = List.of();
		private ValidationSummary validation;
	}

	/**
	 * One ranked explanation of frame cost shown in the report and in the UI.
	 */
	public static final class Suspect {
		public String label = "";
		public String reason = "";
		public String settingsPath = "";
		public String confidence = "";
		/**
		 * Sort key for ranking: improvement percent for isolation suspects and average
		 * milliseconds for timed ones.
		 */
		public double score;
	}

	/**
	 * Paired-scan outcome for one phase; baselineFrameMs and testFrameMs are means of per-trial
	 * medians, in reversed roles for the legacy phase.
	 */
	public static final class IsolationResult {
		public String id = "";
		public String label = "";
		public String settingsPath = "";
		public double baselineFrameMs;
		public double testFrameMs;
		public double improvementPercent;
		public double estimatedFpsGain;
		public double confidenceLowPercent;
		public double confidenceHighPercent;
		public int samples;
		public int repetitions;
		public String confidence = "";
		public String note = "";
	}

	/**
	 * A group of suggested setting changes tied to one isolation result, which
	 * previewRecommendations can apply.
	 */
	public static final class Recommendation {
		public String id = "";
		public String label = "";
		public String reason = "";
		public String settingsPath = "";
		public double estimatedFpsGain;
		public String confidence = "";
		public List<SettingChange> changes = List.of();
	}

	/**
	 * One suggested edit. Key has the form scope.field used by applySettingChange, and either the
	 * boolean fields or the numeric ones are meaningful, depending on booleanSetting.
	 */
	public static final class SettingChange {
		public String key = "";
		public String label = "";
		public double currentValue;
		public double suggestedValue;
		public double minimum;
		/**
		 * Default range of 0 to 1 for changes built outside numericChange, which otherwise sets
		 * the range itself.
		 */
		public double maximum = 1.0D;
		public boolean integer;
		public boolean booleanSetting;
		public boolean currentBoolean;
		public boolean suggestedBoolean;

		/**
		 * Integer settings print rounded, boolean ones as ON or OFF, and decimals through
		 * formatDecimal.
		 */
		public String currentText() {
			return booleanSetting ? currentBoolean ? "ON" : "OFF"
					: integer ? Integer.toString((int) Math.round(currentValue)) : formatDecimal(currentValue);
		}

		public String suggestedText() {
			return booleanSetting ? suggestedBoolean ? "ON" : "OFF"
					: integer ? Integer.toString((int) Math.round(suggestedValue)) : formatDecimal(suggestedValue);
		}

		/**
		 * Position of the value within the range as a fraction from 0 to 1: current 128 with range
		 * 32 to 200 gives 96/168 ≈ 0.57.
		 */
		public double currentPosition() {
			return booleanSetting ? currentBoolean ? 1.0D : 0.0D
					: Mth.clamp((currentValue - minimum) / Math.max(1.0E-6D, maximum - minimum), 0.0D, 1.0D);
		}

		public double suggestedPosition() {
			return booleanSetting ? suggestedBoolean ? 1.0D : 0.0D
					: Mth.clamp((suggestedValue - minimum) / Math.max(1.0E-6D, maximum - minimum), 0.0D, 1.0D);
		}

		/**
		 * Used to remove changes that would not alter anything; doubles are compared within
		 * 1.0E-6.
		 */
		private boolean sameValue() {
			return booleanSetting ? currentBoolean == suggestedBoolean
					: Math.abs(currentValue - suggestedValue) < 1.0E-6D;
		}

		/**
		 * Values of 10 or more show one decimal and smaller ones two: 12.34 becomes "12.3" and 0.6
		 * becomes "0.60".
		 */
		private static String formatDecimal(double value) {
			return Math.abs(value) >= 10.0D ? String.format(Locale.ROOT, "%.1f", value)
					: String.format(Locale.ROOT, "%.2f", value);
		}
	}

	/**
	 * Before and after figures with their differences, where a positive FPS change and a negative
	 * P95 change both mean faster frames.
	 */
	public static final class ValidationSummary {
		public double beforeAverageFps;
		public double afterAverageFps;
		public double averageFpsChange;
		public double beforeOnePercentLowFps;
		public double afterOnePercentLowFps;
		public double onePercentLowChange;
		public double beforeP95FrameMs;
		public double afterP95FrameMs;
		public double p95FrameMsChange;
	}

	/**
	 * Architecture scan verdict: milliseconds saved by each measurement variant, the chosen
	 * decision and pass-priority texts, and the supporting geometry and GPU tables.
	 */
	private static final class BloomArchitectureSummary {
		private double solidSavedMs;
		private double cutoutSavedMs;
		private double solidAndCutoutSavedMs;
		private double postSubmissionSavedMs;
		private String decision = "";
		private String passPriority = "";
		private List<BloomArchitectureGeometrySummary> geometry = List.of();
		private List<BloomArchitectureGpuMeasurement> gpuMeasurements = List.of();
	}

	/**
	 * Per-pass geometry averages taken from the architecture counters, with bytes kept raw and
	 * converted to MiB only in the text report.
	 */
	private static final class BloomArchitectureGeometrySummary {
		private String pass = "";
		private double visibleQuads;
		private double sourceQuads;
		private double sourceQuadPercent;
		private double sourceSections;
		private double sourceRegions;
		private double normalMeshBytes;
		private double projectedSourceTailBytes;
		private double projectedReplayCommands;
	}

	/**
	 * Coarse GPU timing for one (phase, component) pair of the architecture scan.
	 */
	private static final class BloomArchitectureGpuMeasurement {
		private String phase = "";
		private String component = "";
		private long samples;
		private double averageMs;
		private double worstMs;
	}

	/**
	 * Aggregated operational counter in which average is total divided by samples.
	 */
	private static final class CounterSummary {
		private String category;
		private String source;
		private String unit;
		private long samples;
		private long total;
		private long maximum;
		private double average;
	}

	/**
	 * Machine and renderer details for the report; OpenGL fields stay null when raw OpenGL is
	 * unavailable.
	 */
	private static final class SystemInfo {
		private String minecraft; private String java; private String operatingSystem; private int cpuThreads;
		private String window; private double guiScale; private int renderDistanceChunks; private String gpuVendor;
		private String gpuRenderer; private String graphicsBackend; private String graphicsDriver; private String openGl;
	}

	/**
	 * Frame statistics after warm-up and outlier filtering; every field is zero when no frame
	 * qualified.
	 */
	private static final class FrameSummary {
		private int samples; private double averageFrameMs; private double averageFps; private double medianFrameMs;
		private double p95FrameMs; private double p99FrameMs; private double onePercentLowFps; private double worstFrameMs;
	}

	/**
	 * JVM memory and GC changes over the session; allocation fields stay zero when per-thread
	 * measurement was unavailable.
	 */
	private static final class RuntimeSummary {
		private long heapStartBytes;
		private long heapEndBytes;
		private long peakSampledHeapBytes;
		private long recordingThreadAllocatedBytes;
		private double recordingThreadAllocationBytesPerSecond;
		private long gcCollections;
		private long gcTimeMs;
	}

	/**
	 * Summary of one Stats entry as written to the report.
	 */
	private static final class MetricSummary {
		private String name; private long samples; private double average; private double maximum; private double total;
	}

	/**
	 * Total spawns for one particle label and its rate per baseline second.
	 */
	private static final class SpawnSummary {
		private String name; private long spawned; private double perSecond;
	}
}
