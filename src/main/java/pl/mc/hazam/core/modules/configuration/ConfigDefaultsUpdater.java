/*
 * Adds keys that exist in the bundled default YAML but are missing from the user's config file,
 * and removes statistics.local-preview. Existing values and comments are kept. update() composes
 * both documents into node trees, merges them in place, emits text and checks its size. It then
 * verifies the emitted text against a map-level merge of the parsed values. Only then does
 * persist() replace the file through a temporary file, a backup, two checks that the file on disk
 * is unchanged, and an atomic move. The returned list names each added dotted path plus a removal
 * marker; an empty list means nothing was written.
 */
package pl.mc.hazam.core.modules.configuration;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.snakeyaml.engine.v2.api.DumpSettings;
import org.snakeyaml.engine.v2.api.LoadSettings;
import org.snakeyaml.engine.v2.api.lowlevel.Compose;
import org.snakeyaml.engine.v2.api.lowlevel.Present;
import org.snakeyaml.engine.v2.api.lowlevel.Serialize;
import org.snakeyaml.engine.v2.nodes.MappingNode;
import org.snakeyaml.engine.v2.nodes.ScalarNode;

final class ConfigDefaultsUpdater {
    private ConfigDefaultsUpdater() {
    }

    static List<String> update(
            Path config, byte[] original, Map<?, ?> existing, String defaults) throws IOException {
        try {
            // Comments are parsed so they survive the re-dump. Aliases and duplicate keys are
            // refused, and the size cap matches CoreConfiguration.parse.
            var settings = LoadSettings.builder().setParseComments(true).setCodePointLimit(64 * 1024)
                    .setMaxAliasesForCollections(0).setAllowDuplicateKeys(false).build();
            var compose = new Compose(settings);
            // A non-mapping root or an empty document throws a runtime exception, which is
            // rethrown below as an IOException saying the original was retained.
            var target = (MappingNode) compose.composeString(
                    new String(original, StandardCharsets.UTF_8)).orElseThrow();
            var bundled = (MappingNode) compose.composeString(defaults).orElseThrow();
            var added = new ArrayList<String>();
            // Mutates target in place and appends each added dotted path to the list.
            merge(target, bundled, "", added);
            if (removeLocalPreview(target)) {
                added.add("removed:statistics.local-preview");
            }
            if (added.isEmpty()) {
                return List.of();
            }
            var dump = DumpSettings.builder().setDumpComments(true).setSplitLines(false)
                    .setBestLineBreak(new String(original, StandardCharsets.UTF_8).contains("\r\n")
                            ? "\r\n" : "\n").build();
            var text = new Present(dump).emitToString(new Serialize(dump).serializeOne(target).iterator());
            var updated = text.getBytes(StandardCharsets.UTF_8);
            // Same 64 KiB limit that CoreConfiguration.read enforces, so the written file can be
            // read back next time.
            if (updated.length > 64 * 1024) {
                throw new IOException("Updated configuration exceeds 64 KiB");
            }
            // The expected result keeps existing values, fills gaps from the defaults and drops
            // local-preview. Comparing it with a fresh parse of the emitted text catches any value
            // the node merge or serializer altered.
            var expected = merged(existing, CoreConfiguration.parse(defaults));
            if (expected.get("statistics") instanceof Map<?, ?> section) {
                section.remove("local-preview");
            }
            if (!expected.equals(CoreConfiguration.parse(text))) {
                throw new IOException("Configuration migration verification failed");
            }
            persist(config, original, updated);
            return List.copyOf(added);
        } catch (RuntimeException exception) {
            throw new IOException("Unable to merge configuration defaults; original retained", exception);
        }
    }

    static void persist(Path config, byte[] original, byte[] updated) throws IOException {
        // Walks every ancestor of the absolute, normalized path, and any symbolic link aborts
        // before anything is created.
        for (var cursor = config.toAbsolutePath().normalize(); cursor != null; cursor = cursor.getParent()) {
            if (Files.isSymbolicLink(cursor)) {
                throw new IOException("Symlink in configuration path");
            }
        }
        var directory = config.getParent().resolve("config-backups");
        if (Files.isSymbolicLink(directory)) {
            throw new IOException("Symlink in configuration backup directory");
        }
        Files.createDirectories(directory);
        // The temporary file sits in the config's own directory so the final move can be atomic.
        var temporary = Files.createTempFile(config.getParent(), ".hc-config-", ".tmp");
        try {
            // When the file store supports POSIX, the config's permissions are copied to the
            // temporary file and the backup; otherwise platform defaults apply.
            var permissions = Files.getFileStore(config).supportsFileAttributeView("posix")
                    ? Files.getPosixFilePermissions(config) : null;
            if (permissions != null) {
                Files.setPosixFilePermissions(temporary, permissions);
            }
            write(temporary, updated);
            // If another writer changed the config since it was read, the upgrade stops and leaves
            // that file alone.
            if (!Arrays.equals(original, CoreConfiguration.read(config))) {
                throw new IOException("Configuration changed during upgrade");
            }
            // A random name keeps backups from colliding, and createFile fails rather than
            // overwrite an existing one.
            var backup = directory.resolve("config-" + UUID.randomUUID() + ".yml.bak");
            if (permissions == null) {
                Files.createFile(backup);
            } else {
                Files.createFile(backup, PosixFilePermissions.asFileAttribute(permissions));
            }
            write(backup, original);
            // Checked again just before the move to shorten the window for a concurrent edit.
            if (!Arrays.equals(original, CoreConfiguration.read(config))) {
                throw new IOException("Configuration changed during upgrade");
            }
            // Readers see either the old file or the new one, never a partial write.
            Files.move(temporary, config, StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the temporary path no longer exists, so this only cleans up
            // on failure.
            Files.deleteIfExists(temporary);
        }
    }

    /**
     * Only the first "statistics" key with a mapping value is examined; returns true only if a
     * "local-preview" entry was actually removed.
     */
    private static boolean removeLocalPreview(MappingNode root) {
        for (var tuple : root.getValue()) {
            if (tuple.getKeyNode() instanceof ScalarNode key && key.getValue().equals("statistics")
                    && tuple.getValueNode() instanceof MappingNode section) {
                return section.getValue().removeIf(child -> child.getKeyNode() instanceof ScalarNode scalar
                        && scalar.getValue().equals("local-preview"));
            }
        }
        return false;
    }

    private static void write(Path file, byte[] bytes) throws IOException {
        // The file must already exist because CREATE is not requested. The loop handles partial
        // writes, and force(true) flushes data and metadata before the caller continues.
        try (var channel = FileChannel.open(file, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
            var buffer = ByteBuffer.wrap(bytes);
            while (buffer.hasRemaining()) {
                channel.write(buffer);
            }
            channel.force(true);
        }
    }

    /**
     * Default keys are cast as scalars. A missing key gets the whole default tuple, comments
     * included, appended at the end of the target mapping. Recursion happens only when both sides
     * are mappings; otherwise the user's value wins, even with a different type. For example, a
     * missing updates.check-interval-minutes is appended inside updates and recorded as
     * "updates.check-interval-minutes".
     */
    private static void merge(MappingNode target, MappingNode defaults, String prefix, List<String> added) {
        for (var tuple : defaults.getValue()) {
            var key = ((ScalarNode) tuple.getKeyNode()).getValue();
            var path = prefix.isEmpty() ? key : prefix + "." + key;
            var current = target.getValue().stream().filter(child -> child.getKeyNode() instanceof ScalarNode scalar
                    && scalar.getValue().equals(key)).findFirst();
            if (current.isEmpty()) {
                target.getValue().add(tuple);
                added.add(path);
                continue;
            }
            if (current.get().getValueNode() instanceof MappingNode child
                    && tuple.getValueNode() instanceof MappingNode mapping) {
                merge(child, mapping, path, added);
            }
        }
    }

    /**
     * Plain-map mirror of merge: a copy of existing, with missing default keys added and recursion
     * only where both values are maps.
     */
    private static Map<Object, Object> merged(Map<?, ?> existing, Map<?, ?> defaults) {
        Map<Object, Object> result = new LinkedHashMap<>(existing);
        defaults.forEach((key, value) -> {
            if (!result.containsKey(key)) {
                result.put(key, value);
            } else if (result.get(key) instanceof Map<?, ?> child && value instanceof Map<?, ?> mapping) {
                result.put(key, merged(child, mapping));
            }
        });
        return result;
    }
}
