/*
 * Describes one publisher release and rejects any field outside its allowed form at construction.
 * Every instance therefore has a well-formed product, hash, key id and signature, and a filename
 * that agrees with the other fields. canonical gives the exact bytes that PublisherTrust.verify
 * checks the signature against.
 */
package pl.mc.hazam.core.modules.updates;

import java.net.URI;
import java.nio.charset.StandardCharsets;

import pl.mc.hazam.core.modules.discovery.ReleaseVersion;

/** Publisher-authored release statement signed with Ed25519. */
public record SignedRelease(long id, String product, String engine, String minecraft,
        String edition, String stage, int number, String filename, long sizeBytes,
        String sha256, String keyId, String signature) {
    public SignedRelease {
        // Only engine FABRIC and the editions BASIC or PRO pass, the size cap matches the
        // downloader's 32 MiB, and the signature must be 88 Base64 characters ending in "==",
        // which is 64 bytes.
        if (id < 1 || product == null || !product.matches("[A-Z][A-Z0-9]{1,15}")
                || !"FABRIC".equals(engine) || minecraft == null || !minecraft.matches("[0-9][A-Za-z0-9.+_-]{0,63}")
                || !("BASIC".equals(edition) || "PRO".equals(edition))
                || number < 1 || sizeBytes < 1 || sizeBytes > 32L * 1024 * 1024
                || sha256 == null || !sha256.matches("[a-f0-9]{64}")
                || keyId == null || !keyId.matches("[a-z0-9-]{1,64}")
                || signature == null || !signature.matches("[A-Za-z0-9+/]{86}==")) {
            throw new IllegalArgumentException("Invalid signed release");
        }
        // Comparing the parsed stage's label with the raw string accepts only the exact label
        // spelling; the filename must be product, engine, MC- plus minecraft and the version
        // joined by underscores, ending in .jar.
        ReleaseVersion payloadVersion = new ReleaseVersion(ReleaseVersion.Stage.parse(stage), number);
        if (!payloadVersion.stage().label().equals(stage)
                || !filename.equals(product + "_" + engine + "_MC-"
                        + minecraft + "_" + payloadVersion + ".jar")) {
            throw new IllegalArgumentException("Invalid signed artifact filename");
        }
    }

    /**
     * Rebuilt from stage and number on each call.
     */
    public ReleaseVersion version() { return new ReleaseVersion(ReleaseVersion.Stage.parse(stage), number); }

    public URI downloadUrl() {
        // The URL depends on id alone.
        return URI.create("https://api.publisher.example/v1/download/?id=" + id);
    }

    /** Exact bytes covered by the Ed25519 signature. */
    public byte[] canonical() {
        // Fields come in a fixed order as key=value lines, each ending in a newline, encoded as
        // UTF-8, with signature left out; reordering or renaming any line makes every existing
        // signature fail.
        return ("schema=hazam-release-v1\n"
                + "key_id=" + keyId + "\n"
                + "id=" + id + "\n"
                + "product=" + product + "\n"
                + "engine=" + engine + "\n"
                + "minecraft=" + minecraft + "\n"
                + "edition=" + edition + "\n"
                + "stage=" + stage + "\n"
                + "number=" + number + "\n"
                + "filename=" + filename + "\n"
                + "size_bytes=" + sizeBytes + "\n"
                + "sha256=" + sha256 + "\n")
                .getBytes(StandardCharsets.UTF_8);
    }
}
