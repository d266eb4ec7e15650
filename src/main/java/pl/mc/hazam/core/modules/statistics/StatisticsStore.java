package pl.mc.hazam.core.modules.statistics;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Set;
import java.util.UUID;

import pl.mc.hazam.core.modules.updates.UpdateFiles;

/** Local statistics files: the installation identity and the preview of the latest usage report. */
public final class StatisticsStore {
    // Statistics and reports share one identity file, so its creation is serialized within the server.
    private static final Object IDENTITY = new Object();
    private final Path root;

    public StatisticsStore(Path root) throws IOException {
        this.root = root;
        UpdateFiles.directory(root);
    }

    public UUID identity() throws IOException {
        Path file = root.resolve("installation-id.txt");
        synchronized (IDENTITY) {
            if (!Files.exists(file, LinkOption.NOFOLLOW_LINKS)) {
                Set<OpenOption> options = Set.of(StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS);
                try (FileChannel channel = Files.getFileStore(root).supportsFileAttributeView("posix")
                        ? FileChannel.open(file, options, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")))
                        : FileChannel.open(file, options)) {
                    ByteBuffer content = ByteBuffer.wrap((UUID.randomUUID() + "\n").getBytes(StandardCharsets.UTF_8));
                    while (content.hasRemaining()) channel.write(content);
                    channel.force(true);
                } catch (FileAlreadyExistsException ignored) {
                }
            }
            UpdateFiles.regular(file);
            byte[] raw;
            try (InputStream input = Files.newInputStream(file, LinkOption.NOFOLLOW_LINKS)) { raw = input.readNBytes(65); }
            String text = new String(raw, StandardCharsets.UTF_8).strip();
            if (raw.length > 64 || !text.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"))
                throw new IOException("Invalid statistics installation identity");
            return UUID.fromString(text);
        }
    }

    public void latest(UsageSnapshot snapshot) throws IOException {
        UpdateFiles.atomicText(root.resolve("latest-usage.json"), snapshot.json());
    }
}
