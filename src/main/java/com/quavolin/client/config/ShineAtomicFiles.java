package com.quavolin.client.config;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

/**
 * Crash-safe UTF-8 file IO for Shine's config files. A write goes to a temporary file in the
 * target's folder, is flushed to disk and then moved over the target in one atomic step, after
 * the previous content has been kept as {@code <name>.bak}. A read falls back to that backup when
 * the primary file is missing, unreadable or parses to nothing, and puts the backup back in place,
 * so the next write keeps it as the backup instead of the broken primary.
 */
public final class ShineAtomicFiles {
    private static final String BACKUP_SUFFIX = ".bak";

    @FunctionalInterface
    public interface ReaderFunction<T> {
        T apply(Reader reader) throws IOException;
    }

    @FunctionalInterface
    public interface WriterAction {
        void write(Writer writer) throws IOException;
    }

    private ShineAtomicFiles() {
    }

    /** The backup sits next to the file: {@code shine.json} → {@code shine.json.bak}. */
    public static Path backupPath(Path path) {
        Path fileName = path.getFileName();
        return path.resolveSibling((fileName == null ? "config" : fileName.toString()) + BACKUP_SUFFIX);
    }

    /**
     * Writes the whole content or nothing. The previous primary (if any) becomes the backup
     * before the new content replaces it, so one older generation always survives.
     */
    public static void writeUtf8(Path path, WriterAction action) throws IOException {
        Path target = path.toAbsolutePath().normalize();
        Path parent = target.getParent();
        if (parent == null) {
            throw new IOException("Config path has no parent folder: " + target);
        }
        Files.createDirectories(parent);
        Path temporary = Files.createTempFile(parent, "." + target.getFileName() + "-", ".tmp");
        try {
            try (BufferedWriter writer = Files.newBufferedWriter(temporary, StandardCharsets.UTF_8,
                    StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
                action.write(writer);
            }
            force(temporary);
            if (Files.isRegularFile(target)) {
                copyAtomically(target, backupPath(target));
            }
            move(temporary, target);
            temporary = null;
        } finally {
            if (temporary != null) {
                Files.deleteIfExists(temporary);
            }
        }
    }

    /**
     * Reads the primary file; if it is missing, fails to read or yields null, the backup is read
     * instead and copied over the primary. The primary's failure is thrown (with the backup's
     * attached) when neither works. A primary that yields null with no backup present returns null.
     */
    public static <T> T readUtf8WithBackup(Path path, ReaderFunction<T> function) throws IOException {
        Path primary = path.toAbsolutePath().normalize();
        Path backup = backupPath(primary);
        IOException primaryFailure = null;
        RuntimeException primaryRuntimeFailure = null;
        if (Files.isRegularFile(primary)) {
            try {
                T value = read(primary, function);
                if (value != null || !Files.isRegularFile(backup)) {
                    return value;
                }
            } catch (IOException exception) {
                primaryFailure = exception;
            } catch (RuntimeException exception) {
                primaryRuntimeFailure = exception;
            }
        } else {
            primaryFailure = new NoSuchFileException(primary.toString());
        }
        if (Files.isRegularFile(backup)) {
            try {
                T value = read(backup, function);
                copyAtomically(backup, primary);
                return value;
            } catch (IOException | RuntimeException backupFailure) {
                if (primaryFailure != null) {
                    primaryFailure.addSuppressed(backupFailure);
                } else if (primaryRuntimeFailure != null) {
                    primaryRuntimeFailure.addSuppressed(backupFailure);
                } else {
                    throw backupFailure;
                }
            }
        }
        if (primaryRuntimeFailure != null) {
            throw primaryRuntimeFailure;
        }
        throw primaryFailure;
    }

    /** Promotes the backup to primary (atomically); the backup itself is kept. */
    public static void restoreFromBackup(Path path) throws IOException {
        Path primary = path.toAbsolutePath().normalize();
        Path backup = backupPath(primary);
        if (!Files.isRegularFile(backup)) {
            throw new NoSuchFileException(backup.toString());
        }
        copyAtomically(backup, primary);
    }

    private static <T> T read(Path file, ReaderFunction<T> function) throws IOException {
        try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return function.apply(reader);
        }
    }

    private static void copyAtomically(Path source, Path target) throws IOException {
        Path parent = target.getParent();
        Path temporary = Files.createTempFile(parent, "." + target.getFileName() + "-", ".tmp");
        try {
            Files.copy(source, temporary, StandardCopyOption.REPLACE_EXISTING);
            force(temporary);
            move(temporary, target);
            temporary = null;
        } finally {
            if (temporary != null) {
                Files.deleteIfExists(temporary);
            }
        }
    }

    private static void force(Path file) throws IOException {
        try (FileChannel channel = FileChannel.open(file, StandardOpenOption.WRITE)) {
            channel.force(true);
        }
    }

    private static void move(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException exception) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
