/*
 * Provides the Ed25519 key pair that identifies an installation, creating it and storing it in
 * authentication.json on first use. The file is JSON holding the installation id and Base64 public
 * and private key encodings. On POSIX file stores it is created new with owner-only permissions.
 * Every load reads the file back, checks it against the expected installation id and verifies a
 * test signature. sign and publicKey then supply the signature and key header that the HTTP client
 * sends.
 */
package pl.mc.hazam.core.modules.statistics;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Set;
import java.util.UUID;

public record StatisticsCredentials(UUID installation, KeyPair pair) {
	public static StatisticsCredentials load(Path directory, UUID installationId) throws Exception {
		Path file = directory.resolve("authentication.json");
		// With CREATE_NEW, if another process creates the file first, the
		// FileAlreadyExistsException is swallowed and both read the same file below.
		if (!Files.exists(file, LinkOption.NOFOLLOW_LINKS)) {
			KeyPair fresh = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
			JsonObject json = new JsonObject();
			json.addProperty("installation", installationId.toString());
			json.addProperty("public", Base64.getEncoder().encodeToString(fresh.getPublic().getEncoded()));
			json.addProperty("private", Base64.getEncoder().encodeToString(fresh.getPrivate().getEncoded()));
			Set<OpenOption> openOptions = Set.of(StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS);
			// On POSIX stores the file is created with owner read/write already set, rather than
			// narrowed afterwards; elsewhere default permissions apply.
			try (FileChannel channel = Files.getFileStore(directory).supportsFileAttributeView("posix")
				? FileChannel.open(file, openOptions, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")))
				: FileChannel.open(file, openOptions)) {
				ByteBuffer content = ByteBuffer.wrap(json.toString().getBytes(StandardCharsets.UTF_8));
				while (content.hasRemaining()) channel.write(content);
				// Forces content and metadata to disk before the file is read back.
				channel.force(true);
			} catch (FileAlreadyExistsException ignored) {
			}
		}
		// Rejects a link or non-regular file, whether it was just created or already there.
		if (Files.isSymbolicLink(file) || !Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
			throw new IOException("Invalid statistics authentication file");
		}
		byte[] raw;
		// Reading at most 2049 bytes detects a file over 2048 bytes without reading all of it.
		try (InputStream input = Files.newInputStream(file, LinkOption.NOFOLLOW_LINKS)) { raw = input.readNBytes(2049); }
		if (raw.length > 2048) throw new IOException("Statistics authentication file exceeds limit");
		JsonObject json = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8)).getAsJsonObject();
		// A file written for another installation id is refused rather than reused.
		if (!installationId.toString().equals(json.get("installation").getAsString())) throw new IOException("Statistics installation/key mismatch");
		KeyFactory factory = KeyFactory.getInstance("Ed25519");
		KeyPair loaded = new KeyPair(
			factory.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(json.get("public").getAsString()))),
			factory.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(json.get("private").getAsString())))
		);
		StatisticsCredentials credentials = new StatisticsCredentials(installationId, loaded);
		// Confirm the stored private key matches the stored public key
		Signature verifier = Signature.getInstance("Ed25519");
		verifier.initVerify(loaded.getPublic());
		verifier.update("hc-statistics-key-check".getBytes(StandardCharsets.UTF_8));
		// Signs fixed text with the loaded private key and verifies it with the loaded public key,
		// so keys from different pairs fail here.
		if (!verifier.verify(credentials.sign("hc-statistics-key-check"))) throw new IOException("Statistics key pair mismatch");
		return credentials;
	}

	/**
	 * A new Signature is created per call, so concurrent callers share no signing state.
	 */
	public byte[] sign(String canonicalRequest) throws GeneralSecurityException {
		Signature signature = Signature.getInstance("Ed25519");
		signature.initSign(pair.getPrivate());
		signature.update(canonicalRequest.getBytes(StandardCharsets.UTF_8));
		return signature.sign();
	}

	/**
	 * Returns the raw 32-byte key in Base64 after stripping the fixed encoding prefix. Any
	 * encoding whose length or prefix differs throws.
	 */
	public String publicKey() throws IOException {
		byte[] encoded = pair.getPublic().getEncoded();
		byte[] prefix = HexFormat.of().parseHex("302a300506032b6570032100");
		if (encoded.length != prefix.length + 32 || !Arrays.equals(prefix, Arrays.copyOf(encoded, prefix.length))) {
			throw new IOException("Unsupported statistics public key encoding");
		}
		return Base64.getEncoder().encodeToString(Arrays.copyOfRange(encoded, prefix.length, encoded.length));
	}
}
