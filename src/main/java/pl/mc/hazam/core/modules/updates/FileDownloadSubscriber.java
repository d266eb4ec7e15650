/*
 * Streams an HTTP response body into a new file while counting the bytes and hashing them with
 * SHA-256. It completes with the path only when the count equals maximum exactly and the lowercase
 * hex digest equals expectedHash. Chunks are requested one at a time, the callbacks work under the
 * object lock, and they do nothing once the result is settled.
 */
package pl.mc.hazam.core.modules.updates;

import java.io.IOException;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Flow;

public final class FileDownloadSubscriber implements HttpResponse.BodySubscriber<Path> {
    private final CompletableFuture<Path> body = new CompletableFuture<>();
    private final Path path;
    private final FileChannel channel;
    /**
     * Serves both as the upper bound and as the exact size the body must have.
     */
    private final long maximum;
    private final String expectedHash;
    private final MessageDigest digest;
    private Flow.Subscription subscription;
    private long count;

    public FileDownloadSubscriber(Path path, long maximum, String expectedHash) throws IOException {
        this.path = path;
        this.maximum = maximum;
        this.expectedHash = expectedHash;
        // Limits run from 1 byte to 32 MiB and a symbolic link is refused; CREATE_NEW makes the
        // open fail if anything already exists at the path.
        if (maximum < 1 || maximum > 32L * 1024 * 1024 || Files.isSymbolicLink(path))
            throw new IOException("Invalid download limits/path");
        try { this.digest = MessageDigest.getInstance("SHA-256"); }
        catch (NoSuchAlgorithmException impossible) { throw new IOException(impossible); }
        this.channel = FileChannel.open(path, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
    }

    @Override public CompletionStage<Path> getBody() { return body; }
    @Override public synchronized void onSubscribe(Flow.Subscription value) {
        subscription = value;
        // If abort ran before the subscription arrived, the stream is cancelled instead of
        // started.
        if (body.isDone()) value.cancel(); else value.request(1);
    }
    @Override public synchronized void onNext(List<ByteBuffer> items) {
        if (body.isDone()) return;
        try {
            for (ByteBuffer item : items) {
                // Checked before adding, so count never passes maximum: with maximum 100 and count
                // 90, a 20-byte chunk is refused because 20 > 10.
                if (item.remaining() > maximum - count) throw new IOException("Artifact exceeds signed size");
                // The digest reads a read-only view, which leaves the chunk's position for the
                // write loop; that loop repeats until the channel has taken every byte.
                count += item.remaining(); digest.update(item.asReadOnlyBuffer());
                while (item.hasRemaining()) channel.write(item);
            }
            subscription.request(1);
        } catch (Exception failure) { abort(failure); }
    }
    @Override public synchronized void onComplete() {
        if (body.isDone()) return;
        try {
            // A short body fails here as well, for example 99 bytes against a maximum of 100; the
            // file is forced to disk before the body completes.
            if (count != maximum || !expectedHash.equals(HexFormat.of().formatHex(digest.digest())))
                throw new IOException("Artifact size/checksum mismatch");
            channel.force(true); channel.close(); body.complete(path);
        } catch (Exception failure) { abort(failure); }
    }
    @Override public void onError(Throwable failure) { abort(failure); }
    /**
     * Cancels the stream, closes the file and fails the body, after which onNext and onComplete
     * return early.
     */
    public synchronized void abort(Throwable failure) {
        if (subscription != null) subscription.cancel();
        try { channel.close(); } catch (IOException ignored) {}
        body.completeExceptionally(failure);
    }
}
