/*
 * Blocks a rollback by making every file move fail, as if the installed JAR were locked, and hands
 * the blocked plan to the after-exit helper. The helper is launched from a separate JVM that then
 * exits. The test then waits for the helper's log to confirm that the old JAR was restored. The
 * plan, the backup and the installed JAR are written by hand first, so the journal starts from an
 * applied update.
 */
package pl.mc.hazam.core.modules.updates;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.Gson;

import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.mc.hazam.core.modules.discovery.InstalledProduct;

/** Job 11: a replacement blocked by a locked JAR is handed to the after-exit helper, which applies it once the JVM ended. */
class AfterExitLauncherTest {
    /**
     * Writes a minimal mod archive holding only fabric.mod.json with the given id and version, so
     * two versions give two different digests.
     */
    static Path jar(Path file, String version) throws Exception {
        try (var zip = new ZipOutputStream(Files.newOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("fabric.mod.json"));
            zip.write(("{\"id\":\"zz_test\",\"version\":\"" + version + "\"}").getBytes());
        }
        return file;
    }

    @Test void blockedRollbackIsAppliedAfterTheServerExits(@TempDir Path dir) throws Exception {
        Path root = dir.resolve("updates"), mods = Files.createDirectories(dir.resolve("mods")), target = jar(mods.resolve("zzt.jar"), "1.0.0-BETA.2");
        String old = UpdateFiles.sha256(jar(dir.resolve("old.jar"), "1.0.0-BETA.1")), current = UpdateFiles.sha256(target);
        Files.createDirectories(root.resolve("backups"));
        // The backup is named from the product code and the old digest, which is the oldSha
        // recorded in the plan below.
        Files.copy(dir.resolve("old.jar"), root.resolve("backups/ZZT-" + old + ".jar.backup"));
        Files.writeString(root.resolve("ZZT.json"), new Gson().toJson(new UpdateJournal.Plan("update", "ZZT", "zz_test", "zzt.jar",
                old, "1.0.0-BETA.1", "ZZT-" + current + ".bin", current, "BETA_002", null, "APPLIED", "")));
        // Every move throws AccessDeniedException, so the rollback cannot replace the JAR inside
        // this JVM.
        var journal = new UpdateJournal(root, mods, PublisherTrust.bundled(), (from, to) -> { throw new AccessDeniedException(to.toString()); });
        journal.rollback(new InstalledProduct("ZZT", "zz_test", "1.0.0-BETA.2", "BASIC"), target);
        assertEquals("BLOCKED", journal.apply("ZZT").state());
        var receipt = journal.deferred("ZZT", plan -> {}).orElseThrow();
        // Packs the directory holding the compiled core classes into core.jar for the helper's
        // classpath. Backslashes are turned into slashes because ZIP entry names use forward
        // slashes.
        Path classes = Path.of(UpdateJournal.class.getProtectionDomain().getCodeSource().getLocation().toURI()), core = dir.resolve("core.jar");
        try (var zip = new ZipOutputStream(Files.newOutputStream(core)); var files = Files.walk(classes)) {
            for (var file : files.filter(Files::isRegularFile).toList()) {
                zip.putNextEntry(new ZipEntry(classes.relativize(file).toString().replace('\\', '/')));
                Files.copy(file, zip);
            }
        }
        var gson = Path.of(Gson.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // The child JVM runs this class's main, passing the journal paths, the receipt's journal
        // digest and the two classpath entries.
        var server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
                AfterExitLauncherTest.class.getName(), root.toString(), mods.toString(), receipt.journalSha(), core.toString(), gson.toString()).inheritIO().start();
        assertEquals(0, server.waitFor());
        long exited = System.currentTimeMillis();
        var log = root.resolve("after-exit/helper.log");
        // Polls every 100 ms for up to 30 s, since the helper keeps running after the child JVM
        // has exited.
        for (long end = System.nanoTime() + 30_000_000_000L; !Files.exists(log) || !Files.readString(log).contains("helper finished"); Thread.sleep(100))
            assertTrue(System.nanoTime() < end, "helper did not finish");
        assertTrue(Files.readString(log).contains("product=ZZT applied: state=APPLIED"), Files.readString(log));
        assertEquals(old, UpdateFiles.sha256(target));
        // The child sleeps 2 s after launching the helper. A JAR replaced before the child exited
        // would therefore be stamped about 2 s before exit, while the 1 s margin allows for coarse
        // file timestamps.
        assertTrue(Files.getLastModifiedTime(target).toMillis() > exited - 1000, "replaced before the server exited");
    }

    /** The stopping server: hands the receipt to the helper, then takes 2 s to exit. */
    public static void main(String[] args) throws Exception {
        // Built with the three-argument constructor, so the failing mover from the test is not
        // used here.
        AfterExitLauncher.launch(new UpdateJournal(Path.of(args[0]), Path.of(args[1]), PublisherTrust.bundled()),
                List.of(new UpdateJournal.Deferred("ZZT", args[2])), Path.of(args[3]), Path.of(args[4]));
        Thread.sleep(2000);
    }
}
