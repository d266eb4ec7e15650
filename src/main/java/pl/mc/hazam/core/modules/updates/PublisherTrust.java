/*
 * Holds Ed25519 public keys by key id and checks release signatures against them. bundled builds
 * the set from a properties resource whose values are Base64 raw keys. verify looks up the
 * release's keyId and checks its signature over the release's canonical bytes. Every problem
 * surfaces as an IOException.
 */
package pl.mc.hazam.core.modules.updates;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;

/** Embedded publisher signing public keys. */
public final class PublisherTrust {
    private final Map<String, PublicKey> keys;

    /**
     * Map.copyOf copies the map, so later changes by the caller are not seen.
     */
    public PublisherTrust(Map<String, PublicKey> keys) { this.keys = Map.copyOf(keys); }

    public static PublisherTrust bundled() throws IOException {
        Properties values = new Properties();
        try (InputStream stream = PublisherTrust.class.getResourceAsStream("/hc/trust/publisher.properties")) {
            if (stream == null) throw new IOException("Missing publisher trust anchors");
            values.load(stream);
        }
        Map<String, PublicKey> loaded = new HashMap<>();
        // One bad Base64 value or rejected key fails the whole set rather than being skipped.
        try {
            for (String keyId : values.stringPropertyNames()) {
                byte[] raw = Base64.getDecoder().decode(values.getProperty(keyId));
                // Each value must decode to exactly 32 bytes; a fixed prefix is placed before them
                // so the result can be read as an X.509 encoded key.
                if (raw.length != 32) throw new GeneralSecurityException("Invalid publisher key");
                byte[] der = HexFormat.of().parseHex("302a300506032b6570032100");
                byte[] encoded = Arrays.copyOf(der, der.length + raw.length);
                System.arraycopy(raw, 0, encoded, der.length, raw.length);
                loaded.put(keyId, KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(encoded)));
            }
        } catch (GeneralSecurityException | IllegalArgumentException invalid) {
            throw new IOException("Invalid publisher trust anchors", invalid);
        }
        // A resource with no entries is refused.
        if (loaded.isEmpty()) throw new IOException("No publisher trust anchors");
        return new PublisherTrust(loaded);
    }

    public void verify(SignedRelease release) throws IOException {
        PublicKey key = keys.get(release.keyId());
        // An unknown key id is refused before any signature work.
        if (key == null) throw new IOException("Unknown publisher signing key");
        try {
            Signature signature = Signature.getInstance("Ed25519");
            signature.initVerify(key);
            signature.update(release.canonical());
            // Malformed Base64 in the signature is wrapped as a verification failure, like any
            // crypto error.
            if (!signature.verify(Base64.getDecoder().decode(release.signature())))
                throw new IOException("Invalid publisher signature");
        } catch (GeneralSecurityException | IllegalArgumentException invalid) {
            throw new IOException("Publisher signature verification failed", invalid);
        }
    }
}
