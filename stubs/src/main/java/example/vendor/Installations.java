// Stand-in for the HazaM usage-statistics and bug-report services' request checks, written for the project: single-use challenge tokens, Ed25519 request signatures, installation keys bound on first use.
package example.vendor;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import example.vendor.VendorServer.Call;
import example.vendor.VendorServer.Refusal;

final class Installations {
    private static final long VALID_SECONDS = 300;
    private final byte[] secret = new byte[32];
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Long> used = new HashMap<>();
    private final Map<String, String> keys = new HashMap<>();
    private final Path keysFile;

    Installations(Path keysFile) throws IOException {
        this.keysFile = keysFile;
        random.nextBytes(secret);
        if (Files.isRegularFile(keysFile))
            JsonParser.parseString(Files.readString(keysFile)).getAsJsonObject().entrySet().forEach(entry -> keys.put(entry.getKey(), entry.getValue().getAsString()));
    }

    /** GET challenge/?installation=UUID → {"csrf":"epoch.nonce.hmac"}. */
    synchronized JsonObject challenge(Call call) {
        call.require("GET");
        String installation = call.query().getOrDefault("installation", "");
        if (!uuid(installation)) throw new Refusal(400, "invalid_installation");
        byte[] nonce = new byte[16]; random.nextBytes(nonce);
        String stamp = (System.currentTimeMillis() / 1000) + "." + HexFormat.of().formatHex(nonce);
        JsonObject answer = VendorServer.answer(); answer.addProperty("csrf", stamp + "." + mac(stamp, installation));
        return answer;
    }

    /** Checks a signed POST (JSON body, challenge token, signature, installation key) and returns its body. */
    synchronized JsonObject verify(Call call, String schema) throws IOException {
        call.require("POST");
        if (!call.header("Content-Type").startsWith("application/json")) throw new Refusal(415, "json_required");
        JsonObject body = call.json(415, "json_required");
        String installation = body.get("installation_id") instanceof JsonPrimitive value && value.isString() ? value.getAsString() : "";
        String csrf = call.header("X-Hazam-CSRF");
        long now = System.currentTimeMillis() / 1000;
        used.values().removeIf(expiry -> expiry < now);
        String[] parts = csrf.split("\\.");
        if (!csrf.matches("[0-9]{10}\\.[a-f0-9]{32}\\.[a-f0-9]{64}") || !uuid(installation) || used.containsKey(parts[1])
                || Long.parseLong(parts[0]) + VALID_SECONDS < now || Long.parseLong(parts[0]) > now + 5
                || !MessageDigest.isEqual(mac(parts[0] + "." + parts[1], installation).getBytes(StandardCharsets.US_ASCII), parts[2].getBytes(StandardCharsets.US_ASCII)))
            throw new Refusal(403, "invalid_csrf");
        used.put(parts[1], Long.parseLong(parts[0]) + VALID_SECONDS);
        String key = call.header("X-Hazam-Public-Key");
        try {
            byte[] raw = Base64.getDecoder().decode(key), prefix = HexFormat.of().parseHex("302a300506032b6570032100");
            if (raw.length != 32) throw new IllegalArgumentException("key length");
            byte[] encoded = Arrays.copyOf(prefix, prefix.length + 32);
            System.arraycopy(raw, 0, encoded, prefix.length, 32);
            Signature signature = Signature.getInstance("Ed25519");
            signature.initVerify(KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(encoded)));
            signature.update((schema + "\n" + csrf + "\n").getBytes(StandardCharsets.UTF_8));
            signature.update(call.body());
            if (!signature.verify(Base64.getDecoder().decode(call.header("X-Hazam-Signature")))) throw new GeneralSecurityException("signature");
        } catch (GeneralSecurityException | IllegalArgumentException invalid) {
            throw new Refusal(401, "unauthenticated_installation");
        }
        String bound = keys.putIfAbsent(installation, key);
        if (bound != null && !bound.equals(key)) throw new Refusal(409, "installation_key_conflict");
        if (bound == null) {
            JsonObject saved = new JsonObject();
            keys.forEach(saved::addProperty);
            Files.createDirectories(keysFile.getParent());
            Path temporary = keysFile.resolveSibling(keysFile.getFileName() + ".tmp");
            Files.writeString(temporary, VendorServer.GSON.toJson(saved));
            Files.move(temporary, keysFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        }
        return body;
    }

    static boolean uuid(String value) {
        try { return UUID.fromString(value).toString().equals(value); } catch (IllegalArgumentException invalid) { return false; }
    }

    private String mac(String stamp, String installation) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret, "HmacSHA256"));
            return HexFormat.of().formatHex(mac.doFinal((stamp + "." + installation).getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException impossible) {
            throw new IllegalStateException(impossible);
        }
    }
}
