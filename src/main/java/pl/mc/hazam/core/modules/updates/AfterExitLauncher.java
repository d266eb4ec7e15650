package pl.mc.hazam.core.modules.updates;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Applies file operations that were blocked while the server JVM still held its JARs: a helper JVM
 * (JDK, Gson and this mod's classes only) waits for the server process to end, then applies each receipt.
 */
public final class AfterExitLauncher {
    private static final int ATTEMPTS = 5;

    private AfterExitLauncher() {}

    public static void launch(UpdateJournal journal, List<UpdateJournal.Deferred> receipts, Path coreJar, Path gsonJar) throws IOException {
        UpdateFiles.regular(coreJar); UpdateFiles.regular(gsonJar);
        Path folder = journal.root().resolve("after-exit"); UpdateFiles.directory(folder);
        Path log = folder.resolve("helper.log");
        if (Files.isSymbolicLink(log)) throw new IOException("Symlink helper log refused");
        Path java = Path.of(System.getProperty("java.home"), "bin", File.separatorChar == '\\' ? "java.exe" : "java");
        List<String> command = new ArrayList<>(List.of(java.toString(), "-Xmx64m", "-cp", coreJar.toAbsolutePath() + File.pathSeparator + gsonJar.toAbsolutePath(),
                AfterExitLauncher.class.getName(), Long.toString(ProcessHandle.current().pid()), journal.root().toString(), journal.mods().toString()));
        for (UpdateJournal.Deferred receipt : receipts) {
            if (!receipt.product().matches("[A-Z][A-Z0-9]{1,15}") || receipt.journalSha() == null || !receipt.journalSha().matches("[a-f0-9]{64}"))
                throw new IOException("Invalid deferred receipt");
            command.add(receipt.product()); command.add(receipt.journalSha());
        }
        new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(log.toFile())).start();
    }

    public static void main(String[] arguments) throws Exception {
        if (arguments.length < 5 || arguments.length % 2 == 0) { log("invalid helper arguments; nothing applied"); System.exit(2); }
        long pid = Long.parseLong(arguments[0]);
        Path root = Path.of(arguments[1]), mods = Path.of(arguments[2]);
        List<UpdateJournal.Deferred> receipts = new ArrayList<>();
        for (int index = 3; index < arguments.length; index += 2) receipts.add(new UpdateJournal.Deferred(arguments[index], arguments[index + 1]));
        log("helper started; waiting for server process " + pid + " to exit; products=" + receipts.stream().map(UpdateJournal.Deferred::product).toList());
        Optional<ProcessHandle> server = ProcessHandle.of(pid);
        if (server.isPresent()) server.get().onExit().join();
        log("server process " + pid + " has exited");
        UpdateJournal journal = new UpdateJournal(root, mods, PublisherTrust.bundled());
        for (UpdateJournal.Deferred receipt : receipts) {
            try {
                UpdateJournal.Deferred current = receipt;
                for (int attempt = 1; ; attempt++) {
                    Optional<UpdateJournal.Plan> result = journal.applyDeferred(current);
                    if (result.isEmpty()) { log("product=" + receipt.product() + " skipped: the update journal changed after the server stopped"); break; }
                    UpdateJournal.Plan plan = result.get();
                    // A file still locked right after the exit is retried with a fresh receipt of the state just written
                    Optional<UpdateJournal.Deferred> retry = attempt < ATTEMPTS && plan.state().equals("BLOCKED")
                            ? journal.deferred(receipt.product(), ignored -> {}) : Optional.empty();
                    if (retry.isEmpty()) {
                        log("product=" + receipt.product() + " " + (plan.state().equals("APPLIED") ? "applied" : "not applied") + ": state=" + plan.state() + " reason=" + plan.reason());
                        break;
                    }
                    log("product=" + receipt.product() + " attempt " + attempt + " blocked (" + plan.reason() + "); retrying");
                    Thread.sleep(2000L * attempt);
                    current = retry.get();
                }
            } catch (Exception failure) {
                log("product=" + receipt.product() + " failed: " + failure.getClass().getSimpleName() + ": " + failure.getMessage() + " (queue retained)");
            }
        }
        log("helper finished");
    }

    private static void log(String line) { System.out.println(Instant.now() + " " + line); System.out.flush(); }
}
