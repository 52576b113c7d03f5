package com.quavolin.client.render;

import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Locale;

import org.lwjgl.opengl.GL;

/**
 * Tells which graphics backend Minecraft's device runs on, so code that issues raw OpenGL calls
 * can stay off the Vulkan backend.
 */
public final class ShineRenderBackend {
    /**
     * Set once a device exists. The backend of a running game never changes, so it is detected
     * only once.
     */
    private static volatile Type detected;

    private ShineRenderBackend() {
    }

    public static Type current() {
        Type type = detected;
        if (type != null) {
            return type;
        }
        GpuDevice device = RenderSystem.tryGetDevice();
        // Before the device is created the answer is not cached, so a later call can detect it.
        if (device == null) {
            return Type.UNKNOWN;
        }
        type = classify(device);
        detected = type;
        return type;
    }

    public static boolean isOpenGl() {
        return current() == Type.OPENGL;
    }

    public static boolean isVulkan() {
        return current() == Type.VULKAN;
    }

    /**
     * True only on the OpenGL backend and on a thread with a current GL context, so GL11/GL30
     * calls behind this check cannot hit a missing context. Without LWJGL's OpenGL binding (its
     * native library does not load) there is no raw OpenGL either.
     */
    public static boolean canUseRawOpenGl() {
        if (!isOpenGl()) {
            return false;
        }
        try {
            GL.getCapabilities();
            return true;
        } catch (IllegalStateException | LinkageError noContext) {
            return false;
        }
    }

    private static Type classify(GpuDevice device) {
        String name;
        try {
            name = device.getDeviceInfo().backendName();
        } catch (RuntimeException exception) {
            return Type.UNKNOWN;
        }
        if (name == null) {
            return Type.UNKNOWN;
        }
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.contains("vulkan")) {
            return Type.VULKAN;
        }
        if (lower.contains("opengl") || lower.contains("gl")) {
            return Type.OPENGL;
        }
        return Type.UNKNOWN;
    }

    public enum Type {
        OPENGL,
        VULKAN,
        UNKNOWN
    }
}
