/*
 * Persists engine state as a single JSON file. read treats a missing file as empty state. write
 * first fully writes and syncs a sibling file, then atomically renames it over the target, then
 * forces the directory. This way a reader sees either the old file or the new one, never a partial
 * write.
 */
package com.garvaro.repose;

import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

import org.json.JSONObject;

public final class StateFile implements Engine.Store {
    final Path path;

    StateFile(Path path) {
        this.path = path;
    }

    JSONObject read() throws Exception {
        try {
            return new JSONObject(new String(Files.readAllBytes(path), StandardCharsets.UTF_8));
        } catch (NoSuchFileException ignored) {
            return new JSONObject();
        }
    }

    @Override
    public void write(JSONObject state) throws Exception {
        // For a path named state.json, the temporary file is state.json.new in the same directory,
        // which keeps the rename on one filesystem.
        Path temporary = path.resolveSibling(path.getFileName() + ".new");
        try (FileOutputStream output = new FileOutputStream(temporary.toFile())) {
            output.write(state.toString().getBytes(StandardCharsets.UTF_8));
            // Flushes the bytes to storage before the rename so the file being moved into place is
            // complete.
            output.getFD().sync();
        }
        Files.move(temporary, path, StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING);
        try (FileChannel dir = FileChannel.open(path.toAbsolutePath().getParent(),
                StandardOpenOption.READ)) {
            // Forces the directory so the rename itself is recorded on storage.
            dir.force(true);
        }
    }
}
