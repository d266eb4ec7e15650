/*
 * Exercises signed release metadata, publisher key checks and the update journal's plan lifecycle
 * on real files in a temporary directory. Releases are built by reflection from a twelve-slot
 * argument array and signed with a key pair generated once per class load. They are verified
 * against a trust that knows only that key. The journal tests walk a plan through prepare, apply,
 * rollback and cancel. They also show how queued operations on related products block each other
 * and how a damaged journal file is refused.
 */
package pl.mc.hazam.core.modules.updates;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.*;
import java.security.*;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.*;
import java.util.zip.*;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import pl.mc.hazam.core.modules.discovery.InstalledProduct;
import pl.mc.hazam.core.modules.discovery.ReleaseVersion;

class UpdatesTest {
    /**
     * Created once per class load; TRUST maps the key id test-key to the public half of this key
     * pair.
     */
    static final KeyPair KEY = pair();
    static final PublisherTrust TRUST = new PublisherTrust(Map.of("test-key", KEY.getPublic()));
    @TempDir Path dir;

    static KeyPair pair() {
        try { return KeyPairGenerator.getInstance("Ed25519").generateKeyPair(); } catch (Exception e) { throw new AssertionError(e); }
    }

    /**
     * Slots follow the constructor order: a number, product, platform, game version, edition,
     * stage, build number, file name, size, digest, key id and signature. The last slot has the
     * length of a padded Base64 Ed25519 signature, so construction succeeds before signed()
     * replaces it.
     */
    static Object[] args(String product, String stage, byte[] jar, String key) throws Exception {
        return new Object[] {7L, product, "FABRIC", "1.21.11", "BASIC", stage, 2, product + "_FABRIC_MC-1.21.11_" + stage + "_002.jar",
                (long) jar.length, sha(jar), key, "A".repeat(86) + "=="};
    }

    /**
     * Calls the first declared constructor by reflection and unwraps InvocationTargetException, so
     * a validation failure reaches the caller with its own exception type.
     */
    static SignedRelease make(Object[] args) throws Exception {
        try { return (SignedRelease) SignedRelease.class.getDeclaredConstructors()[0].newInstance(args); }
        catch (InvocationTargetException e) { throw (Exception) e.getCause(); }
    }

    /**
     * Signs the canonical bytes of a release that still holds the placeholder signature, then
     * writes the real signature into args[11]. The caller's array is changed in place, and later
     * checks rely on that.
     */
    static SignedRelease signed(Object[] args, PrivateKey key) throws Exception {
        var signature = Signature.getInstance("Ed25519");
        signature.initSign(key);
        signature.update(make(args).canonical());
        args[11] = Base64.getEncoder().encodeToString(signature.sign());
        return make(args);
    }

    static SignedRelease release(String product, String stage, byte[] jar) throws Exception {
        return signed(args(product, stage, jar, "test-key"), KEY.getPrivate());
    }

    static String sha(byte[] bytes) throws Exception { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)); }

    /**
     * The extra text is spliced inside the JSON object, so it must begin with a comma.
     */
    static byte[] jar(String id, String version, String extra) throws IOException {
        var bytes = new ByteArrayOutputStream();
        try (var zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("fabric.mod.json"));
            zip.write(("{\"id\":\"" + id + "\",\"version\":\"" + version + "\"" + extra + "}").getBytes());
        }
        return bytes.toByteArray();
    }

    Path put(String name, byte[] bytes) throws IOException { return Files.write(dir.resolve(name), bytes); }

    static InstalledProduct hmm(String version) { return new InstalledProduct("HMM", "hmm", version, "BASIC"); }

    /**
     * Checks only the start of the message.
     */
    static void refused(String start, Executable call) {
        var message = assertThrows(IOException.class, call).getMessage();
        assertTrue(message.startsWith(start), message);
    }

    @Test void signedReleaseRefusalsAndPublisherTrust() throws Exception {
        var a = args("HMM", "BETA", new byte[10], "test-key");
        // Each pair is a slot and a value that breaks one field rule: an unpadded build number in
        // the file name, an upper-case digest, an unpadded signature, an unknown edition, another
        // platform, a lower-case stage, and build zero.
        for (var change : new Object[][] {{7, "HMM_FABRIC_MC-1.21.11_BETA_2.jar"}, {9, "A".repeat(64)}, {11, "A".repeat(88)}, {4, "GOLD"}, {2, "FORGE"}, {5, "beta"}, {6, 0}}) {
            var copy = a.clone();
            copy[(int) change[0]] = change[1];
            assertThrows(IllegalArgumentException.class, () -> make(copy), Arrays.toString(change));
        }
        // This call also stores a valid signature in a, so the clones below start out correctly
        // signed.
        TRUST.verify(signed(a, KEY.getPrivate()));
        // Changing the leading number or the size keeps the release well formed, but it no longer
        // matches the signed bytes.
        for (var change : new Object[][] {{0, 8L}, {8, 11L}}) {
            var copy = a.clone();
            copy[(int) change[0]] = change[1];
            refused("Invalid publisher signature", () -> TRUST.verify(make(copy)));
        }
        var unknown = a.clone();
        unknown[10] = "other-key";
        refused("Unknown publisher signing key", () -> TRUST.verify(make(unknown)));
        refused("Invalid publisher signature", () -> TRUST.verify(signed(a.clone(), pair().getPrivate())));
        // A private key read from the project's test files; the bundled trust accepts it under the
        // key id used on the next line.
        var standin = KeyFactory.getInstance("Ed25519").generatePrivate(new PKCS8EncodedKeySpec(
                Base64.getDecoder().decode(Files.readString(Path.of("stubs/vendor/publisher-private.key")).trim())));
        PublisherTrust.bundled().verify(signed(args("HMM", "BETA", new byte[10], "standin-publisher"), standin));
        // a still carries the test-key signature, and the bundled trust does not know that key.
        refused("Unknown publisher signing key", () -> PublisherTrust.bundled().verify(make(a)));
    }

    @Test void journalRefusalsBlockedPlansAndUnsignedRollback() throws Exception {
        // Both journals share one directory; untrusting has no keys, so it shows which steps
        // succeed without any signature check passing.
        var journal = new UpdateJournal(dir.resolve("updates"), dir.resolve("mods"), TRUST);
        var untrusting = new UpdateJournal(dir.resolve("updates"), dir.resolve("mods"), new PublisherTrust(Map.of()));
        var oldJar = jar("hmm", "1.0.0-BETA.1", "");
        var newJar = jar("hmm", "1.0.0-BETA.2", "");
        var current = put("mods/hmm.jar", oldJar);
        var download = put("download.bin", newJar);
        var release = release("HMM", "BETA", newJar);
        var beta1 = hmm("1.0.0-BETA.1");
        // The installed BETA.2 equals the release version, and a PRO install of BETA.1 is refused
        // with the same message.
        refused("Not a newer", () -> journal.prepare(hmm("1.0.0-BETA.2"), current, download, release));
        refused("Not a newer", () -> journal.prepare(new InstalledProduct("HMM", "hmm", "1.0.0-BETA.1", "PRO"), current, download, release));
        // The installed path given here is the .bin download, not a JAR under mods.
        refused("Product is not a regular JAR", () -> journal.prepare(beta1, download, download, release));
        // The release describes the old JAR's size and digest, so the BETA.2 download fails the
        // comparison.
        refused("Downloaded artifact integrity", () -> journal.prepare(beta1, current, download, release("HMM", "BETA", oldJar)));
        var otherJar = jar("other", "1.0.0-BETA.2", "");
        // Size and digest match here, but the JAR's mod id is other rather than hmm.
        refused("Artifact metadata mismatch", () -> journal.prepare(beta1, current, put("other.bin", otherJar), release("HMM", "BETA", otherJar)));
        assertEquals("PREPARED", journal.prepare(beta1, current, download, release).state());
        assertTrue(journal.pending("HMM"));
        refused("A prepared update already exists", () -> journal.prepare(beta1, current, download, release));
        // Apply checks the signature again with the journal's own trust, so the keyless journal
        // blocks the plan and the installed JAR stays unchanged.
        assertEquals("BLOCKED", untrusting.apply("HMM").state());
        assertArrayEquals(oldJar, Files.readAllBytes(current));
        assertEquals("APPLIED", journal.apply("HMM").state());
        assertEquals(Map.of(), journal.pendingPlans());
        // Rollback succeeds with the keyless journal, so it does not need a publisher signature.
        assertEquals("rollback", untrusting.rollback(hmm("1.0.0-BETA.2"), current).operation());
        assertEquals("APPLIED", untrusting.apply("HMM").state());
        assertArrayEquals(oldJar, Files.readAllBytes(current));
        refused("No applied update", () -> journal.rollback(beta1, current));
        journal.prepare(beta1, current, download, release);
        // Editing the installed JAR after prepare changes its digest, so apply blocks and the plan
        // stays pending until it is cancelled.
        Files.write(current, jar("hmm", "1.0.0-BETA.1", ",\"name\":\"edited\""));
        var blocked = journal.apply("HMM");
        assertEquals(List.of("BLOCKED", "IOException: Installed JAR changed after approval"), List.of(blocked.state(), blocked.reason()));
        assertTrue(journal.pending("HMM"));
        journal.cancel("HMM");
        assertFalse(journal.pending("HMM"));
        refused("No prepared update", () -> journal.cancel("HMM"));
    }

    @Test void queueRulesInvalidJournalsAndJarMetadata() throws Exception {
        var journal = new UpdateJournal(dir.resolve("updates"), dir.resolve("mods"), TRUST);
        var core = put("mods/hc.jar", jar("hazam_core", "1.0.0-BETA.1", ""));
        // The product whose mod id is hazam_core cannot be uninstalled.
        refused("required-product", () -> journal.uninstall(new InstalledProduct("HC", "hazam_core", "1.0.0-BETA.1", "BASIC"), core));
        var hwe = new InstalledProduct("HWE", "hwe", "1.0.0-RELEASE.1", "PRO");
        var hweJar = put("mods/hwe.jar", jar("hwe", "1.0.0-RELEASE.1", ""));
        // The expected digest differs from the file's digest, so the removal is refused.
        refused("Installed JAR changed after approval", () -> journal.uninstall(hwe, hweJar, "0".repeat(64)));
        journal.uninstall(hwe, hweJar, sha(Files.readAllBytes(hweJar)));

        var current = put("mods/hmm.jar", jar("hmm", "1.0.0-BETA.1", ""));
        // This BETA.2 depends on hwe, and the HAB JAR below breaks hwe; either relation ties the
        // operation to the queued HWE removal.
        var dependent = jar("hmm", "1.0.0-BETA.2", ",\"depends\":{\"hwe\":\"*\"}");
        var download = put("download.bin", dependent);
        var breaking = jar("hab", "1.0.0-RELEASE.2", ",\"breaks\":{\"hwe\":\"*\"}");
        var hab = new InstalledProduct("HAB", "hab", "1.0.0-RELEASE.2", "BASIC");
        var habFile = put("hab.bin", breaking);
        var queued = "Related product operation is already queued: ";
        refused(queued + "HWE", () -> journal.prepare(hmm("1.0.0-BETA.1"), current, download, release("HMM", "BETA", dependent)));
        refused(queued + "HWE", () -> journal.install(hab, habFile, release("HAB", "RELEASE", breaking)));
        // Once HWE is cancelled both operations can queue, and the HMM plan in turn blocks
        // removing HWE.
        journal.cancel("HWE");
        journal.prepare(hmm("1.0.0-BETA.1"), current, download, release("HMM", "BETA", dependent));
        refused(queued + "HMM", () -> journal.uninstall(hwe, hweJar));
        journal.install(hab, habFile, release("HAB", "RELEASE", breaking));
        assertEquals(Set.of("HAB", "HMM"), journal.pendingPlans().keySet());
        assertEquals("APPLIED", journal.apply("HAB").state());
        // An applied install writes the JAR into mods under the release's file name.
        assertArrayEquals(breaking, Files.readAllBytes(dir.resolve("mods/HAB_FABRIC_MC-1.21.11_RELEASE_002.jar")));
        refused("target-exists", () -> journal.install(hab, habFile, release("HAB", "RELEASE", breaking)));

        var file = dir.resolve("updates/HAB.json");
        var valid = Files.readString(file);
        // The corruptions are: the first product code swapped, an unknown state, an unknown
        // operation, and 64 extra characters in front of the old digest. Each one makes read fail.
        for (var bad : List.of(valid.replaceFirst("HAB", "HMM"), valid.replace("APPLIED", "DONE"), valid.replace("\"install", "\"upgrade"),
                valid.replace("oldSha\":\"", "oldSha\":\"" + "a".repeat(64)))) {
            Files.writeString(file, bad);
            assertThrows(IOException.class, () -> journal.read("HAB"), bad);
        }
        // The last corrupt HAB.json stays on disk, so listing all plans fails too.
        assertThrows(IOException.class, journal::pendingPlans);

        var beta2 = new ReleaseVersion(ReleaseVersion.Stage.BETA, 2);
        // Passes when both the id and the version match the JAR; a different id or build number
        // throws.
        UpdateFiles.jarMetadata(download, "hmm", beta2);
        assertThrows(IOException.class, () -> UpdateFiles.jarMetadata(download, "hwe", beta2));
        assertThrows(IOException.class, () -> UpdateFiles.jarMetadata(download, "hmm", new ReleaseVersion(ReleaseVersion.Stage.BETA, 3)));
    }
}
