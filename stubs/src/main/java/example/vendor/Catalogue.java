// Stand-in for the HazaM vendor services' product catalogue (publisher releases, accounts library), written for the project: products read from a catalogue file, release jars built from it and signed with the stand-in publisher's key.
package example.vendor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class Catalogue {
    static final String KEY_ID = "standin-publisher";
    private static final List<String> STAGES = List.of("PRE-ALPHA", "ALPHA", "BETA", "RELEASE");
    private static final Pattern VERSION = Pattern.compile("(?:[0-9]+\\.)*([0-9]+)-(PRE-ALPHA|ALPHA|BETA|RELEASE)(?:\\.([0-9]+))?", Pattern.CASE_INSENSITIVE);

    record Product(String code, String name, String category, String description, String edition, List<Release> releases) {
        /** Lowercase name with runs of other characters than [a-z0-9] turned into "-". */
        String slug() {
            String slug = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-+|-+$", "");
            if (slug.length() > 100) slug = slug.substring(0, 100).replaceAll("-+$", "");
            return slug.isEmpty() ? code.toLowerCase(Locale.ROOT) : slug;
        }

        /** The newest release of this product for that engine and Minecraft version. */
        Optional<Release> newest(String engine, String minecraft) {
            if (!"FABRIC".equals(engine)) return Optional.empty();
            return releases.stream().filter(release -> release.minecraft().equals(minecraft))
                    .max(Comparator.comparingInt((Release release) -> STAGES.indexOf(release.stage())).thenComparingInt(Release::number));
        }
    }

    record Release(int id, String code, String edition, String category, String minecraft, String stage, int number,
                   String changelog, byte[] jar, String sha256, String signature) {
        String filename() { return code + "_FABRIC_MC-" + minecraft + "_" + stage + "_" + String.format(Locale.ROOT, "%03d", number) + ".jar"; }

        /** Exact bytes of SignedRelease.canonical(). */
        byte[] canonical() {
            return ("schema=hazam-release-v1\nkey_id=" + KEY_ID + "\nid=" + id + "\nproduct=" + code + "\nengine=FABRIC\nminecraft=" + minecraft
                    + "\nedition=" + edition + "\nstage=" + stage + "\nnumber=" + number + "\nfilename=" + filename()
                    + "\nsize_bytes=" + jar.length + "\nsha256=" + sha256 + "\n").getBytes(StandardCharsets.UTF_8);
        }

        JsonObject json() {
            JsonObject release = new JsonObject(), product = new JsonObject(), signed = new JsonObject();
            release.addProperty("id", id);
            product.addProperty("code", code); release.add("product", product);
            release.addProperty("engine", "FABRIC"); release.addProperty("minecraft", minecraft);
            release.addProperty("edition", edition); release.addProperty("stage", stage); release.addProperty("number", number);
            release.addProperty("filename", filename()); release.addProperty("size_bytes", jar.length); release.addProperty("sha256", sha256);
            signed.addProperty("algorithm", "Ed25519"); signed.addProperty("key_id", KEY_ID); signed.addProperty("value", signature);
            release.add("signature", signature == null ? null : signed);
            return release;
        }
    }

    final Map<String, Product> products = new TreeMap<>();
    final Map<Integer, Release> releases = new HashMap<>();

    private Catalogue() { }

    static Catalogue load(Path file, Path keyFile) throws IOException, GeneralSecurityException {
        if (!Files.isRegularFile(keyFile)) throw new IOException("Stand-in publisher key not found: " + keyFile + " (give --key FILE)");
        PrivateKey key = KeyFactory.getInstance("Ed25519").generatePrivate(new PKCS8EncodedKeySpec(
                Base64.getDecoder().decode(Files.readString(keyFile).strip())));
        JsonObject root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        List<String> minecraft = versions(root.getAsJsonArray("minecraft"), file);
        Catalogue catalogue = new Catalogue();
        JsonArray products = root.getAsJsonArray("products");
        Set<String> modIds = new HashSet<>();
        for (int index = 0; index < products.size(); index++) {
            JsonObject item = products.get(index).getAsJsonObject();
            String code = field(item, "code", "[A-Z][A-Z0-9]{1,15}", file), modId = field(item, "mod_id", "[a-z][a-z0-9_-]{1,63}", file);
            String name = field(item, "name", "[^\\p{Cntrl}]{1,160}", file), description = field(item, "description", "[^\\p{Cntrl}]{1,1000}", file);
            String category = field(item, "category", "free|paid|special|demo", file), edition = field(item, "edition", "BASIC|PRO", file);
            if (catalogue.products.containsKey(code) || !modIds.add(modId) || index > 98) throw invalid(file, "duplicate or too many products at " + code);
            List<Release> releases = new ArrayList<>();
            JsonArray versions = item.getAsJsonArray("versions");
            if (versions.size() > 999) throw invalid(file, "too many versions of " + code);
            for (int number = 0; number < versions.size(); number++) {
                JsonObject entry = versions.get(number).getAsJsonObject();
                String version = field(entry, "version", "[^\\p{Cntrl}]{1,64}", file);
                Matcher parsed = VERSION.matcher(version);
                int build = parsed.matches() ? Integer.parseInt(parsed.group(3) == null ? parsed.group(1) : parsed.group(3)) : 0;
                if (build < 1) throw invalid(file, code + " version " + version + " is not a release version");
                String changelog = entry.has("changelog") ? entry.get("changelog").getAsString() : "";
                if (changelog.length() > 8000 || changelog.codePoints().anyMatch(point -> point != '\n' && Character.isISOControl(point)))
                    throw invalid(file, code + " " + version + " changelog longer than 8000 characters or with control characters");
                JsonObject depends = entry.has("depends") ? entry.getAsJsonObject("depends") : new JsonObject();
                boolean signed = !entry.has("signed") || entry.get("signed").getAsBoolean();
                List<String> targets = entry.has("minecraft") ? versions(entry.getAsJsonArray("minecraft"), file) : minecraft;
                if (!minecraft.containsAll(targets)) throw invalid(file, code + " " + version + " targets a Minecraft version missing from \"minecraft\"");
                byte[] jar = jar(modId, version, name, depends, code, edition);
                String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(jar));
                for (String target : targets) {
                    int id = minecraft.indexOf(target) * 100_000 + (index + 1) * 1000 + number + 1;
                    Release release = new Release(id, code, edition, category, target, parsed.group(2).toUpperCase(Locale.ROOT), build,
                            changelog, jar, sha256, null);
                    if (signed) {
                        Signature signature = Signature.getInstance("Ed25519");
                        signature.initSign(key); signature.update(release.canonical());
                        release = new Release(id, code, edition, category, target, release.stage(), build, changelog, jar, sha256,
                                Base64.getEncoder().encodeToString(signature.sign()));
                    }
                    releases.add(release); catalogue.releases.put(id, release);
                }
            }
            catalogue.products.put(code, new Product(code, name, category, description, edition, List.copyOf(releases)));
        }
        return catalogue;
    }

    /** A zip whose one entry is the release's fabric.mod.json; fixed time and no compression so the bytes never change. */
    private static byte[] jar(String modId, String version, String name, JsonObject depends, String code, String edition) throws IOException {
        JsonObject descriptor = new JsonObject(), custom = new JsonObject(), product = new JsonObject();
        descriptor.addProperty("schemaVersion", 1); descriptor.addProperty("id", modId); descriptor.addProperty("version", version);
        descriptor.addProperty("name", name); descriptor.addProperty("environment", "*"); descriptor.add("depends", depends.deepCopy());
        product.addProperty("code", code); product.addProperty("edition", edition);
        custom.add("hazam_product", product); descriptor.add("custom", custom);
        byte[] content = VendorServer.GSON.toJson(descriptor).getBytes(StandardCharsets.UTF_8);
        CRC32 crc = new CRC32(); crc.update(content);
        ZipEntry entry = new ZipEntry("fabric.mod.json");
        entry.setMethod(ZipEntry.STORED); entry.setSize(content.length); entry.setCompressedSize(content.length); entry.setCrc(crc.getValue());
        entry.setTimeLocal(LocalDateTime.of(2025, 1, 1, 0, 0));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) { zip.putNextEntry(entry); zip.write(content); zip.closeEntry(); }
        return bytes.toByteArray();
    }

    private static List<String> versions(JsonArray array, Path file) throws IOException {
        List<String> result = new ArrayList<>();
        for (JsonElement value : array) {
            if (!value.getAsString().matches("[0-9][A-Za-z0-9.+_-]{0,63}") || result.contains(value.getAsString())) throw invalid(file, "bad minecraft " + value);
            result.add(value.getAsString());
        }
        return List.copyOf(result);
    }

    private static String field(JsonObject json, String name, String pattern, Path file) throws IOException {
        String value = json.has(name) ? json.get(name).getAsString() : "";
        if (!value.matches(pattern)) throw invalid(file, name + " \"" + value + "\"");
        return value;
    }

    private static IOException invalid(Path file, String detail) { return new IOException("Invalid catalogue " + file + ": " + detail); }
}
