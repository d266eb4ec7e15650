/*
 * Keeps the process-wide selected language file name and notifies registered listeners each time
 * publish changes it to a new valid name.
 */
package pl.mc.hazam.core.api.localization;

import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class GlobalLanguage {
    private static volatile String selected = "PL_pl.yml";
    private static final CopyOnWriteArrayList<Consumer<String>> listeners = new CopyOnWriteArrayList<>();
    private GlobalLanguage() {}

    public static String selectedFile() { return selected; }
    public static AutoCloseable observe(Consumer<String> listener) {
        listeners.add(Objects.requireNonNull(listener));
        // Closing the returned handle removes one occurrence of the listener, so a listener
        // registered twice needs two closes.
        return () -> listeners.remove(listener);
    }
    public static void publish(String filename, Consumer<RuntimeException> failure) {
        // The name must start with a letter and be 2 to 64 characters before .yml, e.g. EN_us.yml
        // passes and 1.yml fails.
        if (!filename.matches("[A-Za-z][A-Za-z0-9_-]{1,63}\\.yml")) throw new IllegalArgumentException("Invalid global language");
        if (selected.equals(filename)) return;
        selected = filename;
        // Each listener's RuntimeException goes to failure, so one failing listener does not stop
        // the others.
        for (var listener : listeners) {
            try { listener.accept(filename); }
            catch (RuntimeException error) { failure.accept(error); }
        }
    }
}
