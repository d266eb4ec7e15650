package pl.mc.hazam.core.modules.statistics;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.UUID;

import pl.mc.hazam.core.modules.updates.UpdateFiles;

/** Local statistics files: the installation identity and the preview of the latest usage report. */
public final class StatisticsStore {
    // Creation and first read are serialized, so no reader sees an identity file still being written.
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
                try {
                    UpdateFiles.createPrivate(file, UUID.randomUUID() + "\n");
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
