/*
 * Shows native open-one, open-many and save dialogs through tinyfd and delivers the chosen paths
 * asynchronously. Each public method wraps its arguments in a Request. display picks the thread
 * and completes a future with tinyfd's raw string. invokeNativePicker marshals the filter patterns
 * on the LWJGL stack and calls tinyfd. A mapper then turns the raw string into an Optional path or
 * a list. A null or blank result, as for a cancelled dialog, becomes an empty Optional or list,
 * while an unparsable path fails the future.
 */
package com.quavolin.client.config;

import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.Minecraft;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

/// Native file dialogs backed by LWJGL's tinyfd bindings.
///
/// <p>On Windows and Linux the dialogs run on a background worker thread; on macOS they run on the client thread,
/// dispatched through {@link Minecraft#execute(Runnable)} when needed. The result is reported through a completable
/// future.
final class NativeFileDialogs {
    /**
     * A single thread, so dialogs requested off macOS run one at a time in submission order. The
     * thread is a daemon, so a waiting dialog task does not keep the JVM alive.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(runnable -> {
        final Thread thread = new Thread(runnable, "Shine native file dialog");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Read once when the class loads; a missing os.name becomes "", which counts as not macOS.
     */
    private static final boolean MACOS = isMacOperatingSystem(System.getProperty("os.name", ""));

    private NativeFileDialogs() {
    }

    static CompletableFuture<Optional<Path>> openFile(
            final String title,
            final Path initialLocation,
            final String filterDescription,
            final String... filterPatterns
    ) {
        return display(new Request(Action.OPEN_ONE, title, initialLocation, filterDescription, filterPatterns))
                .thenApply(NativeFileDialogs::singlePath);
    }

    static CompletableFuture<List<Path>> openFiles(
            final String title,
            final Path initialLocation,
            final String filterDescription,
            final String... filterPatterns
    ) {
        return display(new Request(Action.OPEN_MANY, title, initialLocation, filterDescription, filterPatterns))
                .thenApply(NativeFileDialogs::parseMultiplePaths);
    }

    static CompletableFuture<Optional<Path>> saveFile(
            final String title,
            final Path suggestedFile,
            final String filterDescription,
            final String... filterPatterns
    ) {
        return display(new Request(Action.SAVE, title, suggestedFile, filterDescription, filterPatterns))
                .thenApply(NativeFileDialogs::singlePath);
    }

    private static CompletableFuture<String> display(final Request request) {
        // Completed from whichever thread runs showDialog; callers must not assume it completes on
        // the client thread.
        final CompletableFuture<String> result = new CompletableFuture<>();
        final Runnable showDialog = () -> {
            try {
                result.complete(invokeNativePicker(request));
            } catch (Throwable exception) {
                result.completeExceptionally(exception);
            }
        };
        if (MACOS) {
            final Minecraft minecraft = Minecraft.getInstance();
            // Already on the client thread: the dialog runs inline and blocks that thread until it
            // closes, so the future is already complete when it is returned.
            if (minecraft.isSameThread()) {
                showDialog.run();
            } else {
                minecraft.execute(showDialog);
            }
        } else {
            WORKER.execute(showDialog);
        }
        return result;
    }

    private static String invokeNativePicker(final Request request) {
        // The pattern strings and pointer buffer are stack-allocated and released when this block
        // exits, so the tinyfd call has to happen inside it.
        try (MemoryStack memory = MemoryStack.stackPush()) {
            final PointerBuffer patterns = nativePatterns(memory, request.filterPatterns());
            final String initialLocation = request.initialLocation() == null
                    ? null
                    : request.initialLocation().toAbsolutePath().normalize().toString();
            // The switch expression covers every Action, so adding a constant without a matching
            // case will not compile. The only difference between OPEN_ONE and OPEN_MANY is the
            // final multi-select flag.
            return switch (request.action()) {
                case OPEN_ONE -> TinyFileDialogs.tinyfd_openFileDialog(
                        request.title(),
                        initialLocation,
                        patterns,
                        request.filterDescription(),
                        false
                );
                case OPEN_MANY -> TinyFileDialogs.tinyfd_openFileDialog(
                        request.title(),
                        initialLocation,
                        patterns,
                        request.filterDescription(),
                        true
                );
                case SAVE -> TinyFileDialogs.tinyfd_saveFileDialog(
                        request.title(),
                        initialLocation,
                        patterns,
                        request.filterDescription()
                );
            };
        }
    }

    /**
     * Drops null and blank patterns. If none remain it returns null, so tinyfd applies no filter.
     * Example: {"*.json", " ", null} yields a buffer with one pointer.
     */
    private static PointerBuffer nativePatterns(final MemoryStack memory, final String[] requestedPatterns) {
        final String[] patterns = Arrays.stream(requestedPatterns == null ? new String[0] : requestedPatterns)
                .filter(candidate -> candidate != null && !candidate.isBlank())
                .toArray(String[]::new);
        if (patterns.length == 0)
            return null;
        final PointerBuffer pointers = memory.mallocPointer(patterns.length);
        for (final String pattern : patterns) {
            pointers.put(memory.UTF8(pattern));
        }
        // flip sets the limit to the number of pointers written and rewinds the position, so the
        // native side sees exactly those entries.
        return pointers.flip();
    }

    private static Optional<Path> singlePath(final String selection) {
        if (selection == null || selection.isBlank())
            return Optional.empty();
        try {
            return Optional.of(Path.of(selection).toAbsolutePath().normalize());
        } catch (InvalidPathException exception) {
            throw new IllegalArgumentException("Native file picker returned an invalid path.", exception);
        }
    }

    /**
     * Splits tinyfd's '|'-joined result; the -1 limit keeps empty trailing pieces, which are then
     * skipped as blank. It accepts two shapes. Example: "/a/dir|x.json|y.json", where /a/dir is an
     * existing directory, gives /a/dir/x.json and /a/dir/y.json. "/a/x.json|/a/y.json" is read as
     * two full paths. The returned list cannot be modified.
     */
    static List<Path> parseMultiplePaths(final String selection) {
        if (selection == null || selection.isBlank())
            return List.of();
        final String[] values = selection.split("\\|", -1);
        final List<Path> paths = new ArrayList<>(values.length);
        try {
            final Path first = Path.of(values[0]);
            // Checks the file system, so the first entry is treated as a base directory only when
            // it exists as a directory at parse time.
            if (values.length > 1 && Files.isDirectory(first)) {
                for (int index = 1; index < values.length; index++) {
                    if (!values[index].isBlank())
                        paths.add(first.resolve(values[index]).toAbsolutePath().normalize());
                }
                return List.copyOf(paths);
            }
            for (final String value : values) {
                if (!value.isBlank())
                    paths.add(Path.of(value).toAbsolutePath().normalize());
            }
        } catch (InvalidPathException exception) {
            throw new IllegalArgumentException("Native file picker returned an invalid path list.", exception);
        }
        return List.copyOf(paths);
    }

    static boolean isMacOperatingSystem(final String osName) {
        // Lower-cases with Locale.ROOT so the default locale's casing rules cannot change the
        // match; null gives false.
        return osName != null && osName.toLowerCase(Locale.ROOT).contains("mac");
    }

    private enum Action {
        OPEN_ONE,
        OPEN_MANY,
        SAVE
    }

    private record Request(
            Action action,
            String title,
            Path initialLocation,
            String filterDescription,
            String[] filterPatterns
    ) {
        /**
         * Null patterns become an empty array. The array is cloned here and again in the accessor,
         * so neither the caller nor a reader can change the stored patterns.
         */
        private Request {
            filterPatterns = filterPatterns == null ? new String[0] : filterPatterns.clone();
        }

        @Override
        public String[] filterPatterns() {
            return filterPatterns.clone();
        }
    }
}
