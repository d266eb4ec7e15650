package pl.mc.hazam.core.modules.diagnostics;

import java.util.List;

/** Data supplied by each server platform; only the engine is mandatory. */
public interface DiagnosticsPlatform {
    String engine();
    default String name() { return null; }
    default String version() { return null; }
    default Extensions extensions() { return null; }

    record Extension(String id, String version) {}

    /**
     * total may exceed items.size() when only part is listed; List.copyOf rejects null items.
     */
    record Extensions(String kind, int total, List<Extension> items) {
        public Extensions { items = List.copyOf(items); }
    }
}
