package com.quavolin.client.compat;

import com.quavolin.BloomMod;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Detects an active Iris shader pack. While one is active, Shine's bloom, experimental post, rim
 * light and water reflections stand down, since the pack replaces the pipelines they hook.
 *
 * <p>Iris is read without touching its classes: when the "iris" mod is loaded, its own settings
 * file (config/iris.properties, keys enableShaders and shaderPack) says whether a pack is in use.
 * Without Iris nothing is ever blocked.
 */
public final class IrisCompat {
    private static final String IRIS_MOD_ID = "iris";
    private static final String SETTINGS_FILE = "iris.properties";
    private static final String MESSAGE_PREFIX = "Shine bloom disabled: ";
    /**
     * The settings file is read again at most this often, and only when its modification time
     * changed, so per-frame callers stay cheap.
     */
    private static final long RECHECK_NANOS = 1_000_000_000L;

    private static Boolean irisLoaded;
    private static long lastCheckNanos;
    private static long lastModified = Long.MIN_VALUE;
    private static String activePack;
    private static boolean warnedReadFailure;

    private IrisCompat() {
    }

    /**
     * True while Iris is loaded and has a shader pack switched on.
     */
    public static synchronized boolean shouldDisableBloom() {
        return activeShaderPack() != null;
    }

    /**
     * The reason shown for the block, or null while nothing is blocked.
     */
    public static synchronized String disableMessage() {
        String pack = activeShaderPack();
        if (pack == null) {
            return null;
        }
        return MESSAGE_PREFIX + "Iris shader pack '" + pack + "' is active";
    }

    private static String activeShaderPack() {
        if (irisLoaded == null) {
            irisLoaded = FabricLoader.getInstance().isModLoaded(IRIS_MOD_ID);
        }
        if (!irisLoaded) {
            return null;
        }
        long now = System.nanoTime();
        if (lastCheckNanos != 0L && now - lastCheckNanos < RECHECK_NANOS) {
            return activePack;
        }
        lastCheckNanos = now;
        Path settings = FabricLoader.getInstance().getConfigDir().resolve(SETTINGS_FILE);
        try {
            if (!Files.isRegularFile(settings)) {
                // Iris writes the file on first start; until then it has no pack selected.
                lastModified = Long.MIN_VALUE;
                activePack = null;
                return null;
            }
            long modified = Files.getLastModifiedTime(settings).toMillis();
            if (modified == lastModified) {
                return activePack;
            }
            Properties properties = new Properties();
            try (Reader reader = Files.newBufferedReader(settings, StandardCharsets.ISO_8859_1)) {
                properties.load(reader);
            }
            lastModified = modified;
            activePack = parseActivePack(properties);
            warnedReadFailure = false;
        } catch (IOException | RuntimeException exception) {
            // An unreadable file keeps the last known answer.
            if (!warnedReadFailure) {
                BloomMod.LOGGER.warn("Shine could not read the Iris settings at '{}'.", settings, exception);
                warnedReadFailure = true;
            }
        }
        return activePack;
    }

    /**
     * Shaders count as on unless enableShaders is "false" (Iris's default is on), and a pack is in
     * use only when shaderPack names one.
     */
    private static String parseActivePack(Properties properties) {
        String enabled = properties.getProperty("enableShaders", "true").trim();
        if ("false".equalsIgnoreCase(enabled)) {
            return null;
        }
        String pack = properties.getProperty("shaderPack", "").trim();
        return pack.isEmpty() ? null : pack;
    }
}
