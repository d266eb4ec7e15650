/*
 * Holds the current configuration, messages and language file list, and runs reload and edit
 * requests as tasks on a worker executor, one at a time. A request is refused with a failed future
 * when the instance is closed or another request is still running. The busy flag that enforces
 * this is cleared by the task itself or on rejection. Each run rereads config.yml, decodes it and
 * loads messages for its language; an edit also rewrites the YAML tree with comments kept,
 * verifies the output and persists it. Results are only returned, never installed; callers pass
 * them to publish to make them current.
 */
package pl.mc.hazam.core.modules.configuration;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import org.snakeyaml.engine.v2.api.DumpSettings;
import org.snakeyaml.engine.v2.api.LoadSettings;
import org.snakeyaml.engine.v2.api.lowlevel.Compose;
import org.snakeyaml.engine.v2.api.lowlevel.Present;
import org.snakeyaml.engine.v2.api.lowlevel.Serialize;
import org.snakeyaml.engine.v2.nodes.MappingNode;
import org.snakeyaml.engine.v2.nodes.Node;
import org.snakeyaml.engine.v2.nodes.NodeTuple;
import org.snakeyaml.engine.v2.nodes.ScalarNode;

import pl.mc.hazam.core.modules.concurrent.IdleWorker;
import pl.mc.hazam.core.modules.localization.CoreMessages;

public final class CoreSettings implements AutoCloseable {
    public record Loaded(CoreConfiguration configuration, CoreMessages messages, List<String> languages) {
        /**
         * List.copyOf detaches the record from the caller's list and rejects null entries.
         */
        public Loaded { languages = List.copyOf(languages); }
    }

    private final Path root;
    private final ExecutorService worker = IdleWorker.single("hc-settings", 1);
    /**
     * True from the moment a request is accepted until its task finishes or is rejected, so at
     * most one reload or edit is in flight.
     */
    private final AtomicBoolean busy = new AtomicBoolean();
    /**
     * Volatile so threads calling current() see the latest value written by publish.
     */
    private volatile Loaded current;
    private volatile boolean closed;

    public CoreSettings(Path root, CoreConfiguration configuration, CoreMessages messages) throws IOException {
        this.root = root;
        // Language files are listed up front, so a missing or unreadable languages directory fails
        // construction with IOException.
        this.current = new Loaded(configuration, messages, languages(root));
    }

    public Loaded current() { return current; }

    /** The existing messages object keeps its identity; only its contents are replaced. */
    public void publish(Loaded loaded) {
        current.messages().replaceWith(loaded.messages());
        // Configuration and language list come from the new value, while the messages slot keeps
        // the old object.
        current = new Loaded(loaded.configuration(), current.messages(), loaded.languages());
    }

    /**
     * A null setting makes the task only reread; the two empty strings are never consulted.
     */
    public CompletableFuture<Loaded> reload() { return operation(null, "", ""); }

    public CompletableFuture<Loaded> edit(CoreSetting setting, String value, String expectedCurrent) {
        setting.parse(value); // Invalid input is rejected before anything is queued.
        return operation(setting, value, expectedCurrent);
    }

    private CompletableFuture<Loaded> operation(CoreSetting setting, String value, String expectedCurrent) {
        // compareAndSet claims the flag atomically, so of two concurrent callers only one
        // proceeds. The other gets an immediate failed future rather than waiting.
        if (closed || !busy.compareAndSet(false, true)) {
            return CompletableFuture.failedFuture(new IOException("busy"));
        }
        CompletableFuture<Loaded> result = new CompletableFuture<>();
        try {
            worker.execute(() -> {
                Loaded loaded = null;
                Throwable failure = null;
                try {
                    Path config = root.resolve("config.yml");
                    byte[] original = CoreConfiguration.read(config);
                    String yaml = new String(original, StandardCharsets.UTF_8);
                    CoreConfiguration next = CoreConfiguration.decode(CoreConfiguration.parse(yaml));
                    // The language is validated before anything is published or written.
                    CoreMessages messages = CoreMessages.load(root, next.language());
                    // The edit runs only when expectedCurrent is empty or matches the value now on
                    // disk, and the new value differs. For example, with expectedCurrent "en" and
                    // "pl" on disk, nothing is written and the future completes normally with the
                    // file's current state.
                    if (setting != null && (expectedCurrent.isEmpty()
                            || setting.value(next).equals(expectedCurrent)) && !setting.value(next).equals(value)) {
                        yaml = editYaml(yaml, setting, value);
                        // Decoding and loading messages again makes an edit that yields an invalid
                        // configuration or an unknown language fail before persist is reached.
                        next = CoreConfiguration.decode(CoreConfiguration.parse(yaml));
                        messages = CoreMessages.load(root, next.language());
                        ConfigDefaultsUpdater.persist(config, original,
                                yaml.getBytes(StandardCharsets.UTF_8));
                    }
                    // Languages are listed again on every run, so files added since construction
                    // appear.
                    loaded = new Loaded(next, messages, languages(root));
                } catch (Exception exception) { failure = exception; }
                finally {
                    // The flag is cleared before completing the future, because completion can run
                    // dependent callbacks on this thread. A callback that starts another request
                    // would otherwise be refused as busy.
                    busy.set(false);
                    if (failure == null) result.complete(loaded); else result.completeExceptionally(failure);
                }
            });
        } catch (RejectedExecutionException exception) {
            // When the executor refuses the task, for example after shutdown, the flag must still
            // be released or every later request would fail.
            busy.set(false); result.completeExceptionally(exception);
        }
        return result;
    }

    /**
     * Edits the composed YAML node tree rather than the decoded map, so comments and key order
     * survive. It then checks that the re-emitted text differs from the original only at the
     * edited key.
     */
    @SuppressWarnings("unchecked")
    private static String editYaml(String yaml, CoreSetting setting, String value) throws IOException {
        // Comments are parsed so they can be emitted again. Input is capped at 64K code points,
        // duplicate keys are rejected and aliases are disallowed.
        LoadSettings settings = LoadSettings.builder().setParseComments(true).setCodePointLimit(64 * 1024)
                .setAllowDuplicateKeys(false).setMaxAliasesForCollections(0).build();
        Compose compose = new Compose(settings);
        MappingNode document = (MappingNode) compose.composeString(yaml).orElseThrow();
        // A dotted path such as "a.b.c" walks sections "a" then "b", and "c" is the key set inside
        // the last one.
        String[] segments = setting.path.split("\\.");
        MappingNode section = document;
        for (int index = 0; index < segments.length - 1; index++) {
            String segment = segments[index];
            Optional<NodeTuple> tuple = section.getValue().stream()
                    .filter(candidate -> ((ScalarNode) candidate.getKeyNode()).getValue().equals(segment))
                    .findFirst();
            // A missing intermediate section is built by composing "segment: {}" and appending its
            // key/value pair at the end of the current mapping.
            if (tuple.isEmpty()) {
                MappingNode created = (MappingNode) compose.composeString(segment + ": {}\n").orElseThrow();
                section.getValue().add(created.getValue().getFirst());
                tuple = Optional.of(section.getValue().getLast());
            }
            if (!(tuple.get().getValueNode() instanceof MappingNode nextSection)) {
                throw new IOException("Invalid configuration section");
            }
            section = nextSection;
        }
        String key = segments[segments.length - 1];
        // The value is written as raw YAML text after the key, so YAML resolution, not quoting,
        // decides its scalar type.
        MappingNode updatedValue = (MappingNode) compose.composeString(key + ": " + value + "\n").orElseThrow();
        NodeTuple replacement = updatedValue.getValue().getFirst();
        int index = -1;
        for (int candidate = 0; candidate < section.getValue().size(); candidate++) {
            if (((ScalarNode) section.getValue().get(candidate).getKeyNode()).getValue().equals(key)) index = candidate;
        }
        if (index < 0) section.getValue().add(replacement);
        else {
            NodeTuple old = section.getValue().get(index);
            Node oldValue = old.getValueNode(), newValue = replacement.getValueNode();
            // Comments move from the old value node to the new one, and the original key node is
            // reused below, so comments on either side of the line stay in place.
            newValue.setBlockComments(oldValue.getBlockComments());
            newValue.setInLineComments(oldValue.getInLineComments());
            newValue.setEndComments(oldValue.getEndComments());
            section.getValue().set(index, new NodeTuple(old.getKeyNode(), newValue));
        }
        DumpSettings dumpSettings = DumpSettings.builder().setDumpComments(true).setSplitLines(false)
                .setBestLineBreak(yaml.contains("\r\n") ? "\r\n" : "\n").build();
        String result = new Present(dumpSettings).emitToString(new Serialize(dumpSettings).serializeOne(document).iterator());
        if (result.getBytes(StandardCharsets.UTF_8).length > 64 * 1024) {
            throw new IOException("Updated configuration exceeds 64 KiB");
        }
        // Verification parses the original into maps and applies the expected change with
        // setting.parse. It then requires the parsed output to equal that map exactly, so any lost
        // key or changed type elsewhere fails the edit.
        Map<Object, Object> expected = (Map<Object, Object>) CoreConfiguration.parse(yaml);
        Map<Object, Object> expectedSection = expected;
        for (int level = 0; level < segments.length - 1; level++) {
            expectedSection = (Map<Object, Object>) expectedSection
                    .computeIfAbsent(segments[level], ignored -> new LinkedHashMap<>());
        }
        expectedSection.put(key, setting.parse(value));
        if (!expected.equals(CoreConfiguration.parse(result))) {
            throw new IOException("Configuration edit verification failed");
        }
        return result;
    }

    /**
     * Keeps regular, non-symlink files whose names start with a letter and have 2 to 64 characters
     * before ".yml". It returns them sorted and capped at 64; "en.yml" passes, "e.yml" does not.
     */
    private static List<String> languages(Path root) throws IOException {
        try (Stream<Path> files = Files.list(root.resolve("languages"))) {
            return files.filter(path -> !Files.isSymbolicLink(path) && Files.isRegularFile(path))
                    .map(path -> path.getFileName().toString())
                    .filter(name -> name.matches("[A-Za-z][A-Za-z0-9_-]{1,63}\\.yml"))
                    .sorted().limit(64).toList();
        }
    }

    /**
     * New requests fail once closed is set; shutdown does not interrupt a task already running.
     */
    @Override public void close() { closed = true; worker.shutdown(); }
}
